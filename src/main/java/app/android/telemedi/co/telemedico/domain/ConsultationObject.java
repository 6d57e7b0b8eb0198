/*
 * Holds one consultation as a Serializable record, with integer status codes from -3 to 4 and
 * their localized labels. The labels are read from App.res() once, when the class is initialized,
 * so the class must first be loaded after the app's resources are available. getLabel turns a
 * status code into an index by subtracting statusOffset. The avatar Uris are transient:
 * writeObject and readObject write and read them as strings after the default fields, and the
 * static writeUris and readUri helpers are shared with SignalObject.
 */
package app.android.telemedi.co.telemedico.domain;

import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;

import app.android.telemedi.co.telemedico.R;
import app.android.telemedi.co.telemedico.api.Guard;
import app.android.telemedi.co.telemedico.application.App;
import app.android.telemedi.co.telemedico.user.Types;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ConsultationObject implements Serializable {
	protected static String LOGTAG = "ConsultationObject";
	
	public String session_id;
	public int status;
	public int ended_by_doctor;
	public String patient_name;
	public boolean is_canceled;
	public int doctor_id;
	public Types.Enumeration type;
	public Date date;
	public Date start_time;
	public int payment_status;
	public int id;
	public String symptoms;
	public String patient_email;
	public int ended_by_patient;
	public int specialization_id;
	public int patient_id;
	public String token;
	public float price;
	public String currency;
	public String lang;
	public String payment_type;
	public String payment_time;
	public String chat_type;
	public String hash;
	
	public static final int STATUS_MISSED = -3;
	public static final int STATUS_NO_DOCTOR = -2;
	public static final int STATUS_CANCELED = -1;
	public static final int STATUS_AWAITING_DOCTOR = 0;
	public static final int STATUS_AWAITING_PAYMENT = 1;
	public static final int STATUS_PAID = 2;
	public static final int STATUS_STARTED = 3;
	public static final int STATUS_COMPLETED = 4;
	
	/**
	 * Equal to the lowest status, so status - statusOffset is an array index: STATUS_PAID gives 2
	 * - (-3) = 5, the sixth label.
	 */
	public static int statusOffset = STATUS_MISSED;
	
	/**
	 * The order must match StatusLabel entry for entry, lowest code first.
	 */
	public static final int[] Status = new int[] { 
		STATUS_MISSED, 
		STATUS_NO_DOCTOR, 
		STATUS_CANCELED, 
		STATUS_AWAITING_DOCTOR, 
		STATUS_AWAITING_PAYMENT, 
		STATUS_PAID, 
		STATUS_STARTED, 
		STATUS_COMPLETED 
	};
	
	/**
	 * Read during class initialization, before StatusLabel below uses it.
	 */
	static Resources res = App.res();
	
	/**
	 * Entry i is the label for Status[i]; reordering either array makes getLabel return the wrong
	 * text.
	 */
	public static final String[] StatusLabel = new String[] { 
		res.getString(R.string.consultation_status_missed),
		res.getString(R.string.consultation_status_no_doctor),
		res.getString(R.string.consultation_status_canceled),
		res.getString(R.string.consultation_status_awaiting_doctor),
		res.getString(R.string.consultation_status_awaiting_payment),
		res.getString(R.string.consultation_status_paid),
		res.getString(R.string.consultation_status_started),
		res.getString(R.string.consultation_status_completed)
	};
	
	/**
	 * Codes outside -3..4 fall outside the array: 5 gives index 8 and -4 gives -1, both caught,
	 * logged at debug level and answered with "".
	 */
	public static String getLabel(int status) {
		try {
			return StatusLabel[status - statusOffset];	
		} catch (ArrayIndexOutOfBoundsException e) {
			Log.d(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
		}
		return "";
	}
	
	public List<AttachmentObject> attachments;

	/**
	 * Uri is not Serializable: the avatar links are written and read back as strings.
	 */
	public transient Uri patient_avatar_100;
	public transient Uri patient_avatar_300;
	public transient Uri doctor_avatar_100;
	public transient Uri doctor_avatar_300;

	/**
	 * The four Uris follow the default fields in a fixed order that readObject must read back in
	 * the same order, or the avatars swap.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		writeUris(out, patient_avatar_100, patient_avatar_300, doctor_avatar_100, doctor_avatar_300);
	}

	/**
	 * The default fields come first, then the four Uris in the order writeObject wrote them.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		patient_avatar_100 = readUri(in);
		patient_avatar_300 = readUri(in);
		doctor_avatar_100 = readUri(in);
		doctor_avatar_300 = readUri(in);
	}

	/**
	 * A null Uri is written as a null object so readUri can restore null instead of parsing text.
	 */
	static void writeUris(ObjectOutputStream out, Uri... uris) throws IOException {
		for (Uri uri : uris) {
			out.writeObject(uri == null ? null : uri.toString());
		}
	}

	/**
	 * Expects a String or null at this point in the stream, as writeUris writes them.
	 */
	static Uri readUri(ObjectInputStream in) throws IOException, ClassNotFoundException {
		String link = (String) in.readObject();
		return link == null ? null : Uri.parse(link);
	}
	
	/**
	 * Fills every field so nothing is null except the four avatars: status awaiting doctor, date
	 * and start_time set to the time of construction, postpaid, and an empty attachments list.
	 */
	public ConsultationObject() {
		
		this.session_id = "";
		this.status = STATUS_AWAITING_DOCTOR;
		this.ended_by_doctor = 0;
		this.patient_name = "";
		this.is_canceled = false;
		this.doctor_id = 0;
		this.type = Types.Enumeration.PATIENT;
		this.date = new Date();
		this.start_time = new Date();
		this.payment_status = 0;
		this.id = 0;
		this.symptoms = "";
		this.patient_email = "";
		this.ended_by_patient = 0;
		this.specialization_id = 0;
		this.patient_id = 0;
		this.token = "";
		this.price = 0.0f;
		this.currency = "USD";
		this.lang = "en";
		this.payment_type = "stripe";
		this.payment_time = POSTPAID;
		this.chat_type = "video";
		this.hash = "";
		this.patient_avatar_100 = null;
		this.patient_avatar_300 = null;
		this.doctor_avatar_100 = null;
		this.doctor_avatar_300 = null;
		attachments = new ArrayList<AttachmentObject>();
	}
	
	/**
	 * is_canceled is a Boolean unboxed on assignment, so passing null throws NullPointerException;
	 * attachments always start empty, whatever the other arguments are.
	 */
	public ConsultationObject(String session_id, int status,
			int ended_by_doctor, String patient_name, Boolean is_canceled,
			int doctor_id, Types.Enumeration type, Date date, 
			Date start_time, int payment_status,
			int id, String symptoms, String patient_email,
			int ended_by_patient, int specialization_id, int patient_id,
			String token, float price, String currency, String lang,
			String payment_type, String payment_time, String chat_type, String hash, 
			Uri avatar100, Uri avatar300, Uri doctor100, Uri doctor300) {
		super();
		this.session_id = session_id;
		this.status = status;
		this.ended_by_doctor = ended_by_doctor;
		this.patient_name = patient_name;
		this.is_canceled = is_canceled;
		this.doctor_id = doctor_id;
		this.type = type;
		this.date = date;
		this.start_time = start_time;
		this.payment_status = payment_status;
		this.id = id;
		this.symptoms = symptoms;
		this.patient_email = patient_email;
		this.ended_by_patient = ended_by_patient;
		this.specialization_id = specialization_id;
		this.patient_id = patient_id;
		this.token = token;
		this.price = price;
		this.currency = currency;
		this.lang = lang;
		this.payment_type = payment_type;
		this.payment_time = payment_time;
		this.chat_type = chat_type;
		this.hash = hash;
		this.patient_avatar_100 = avatar100;
		this.patient_avatar_300 = avatar300;
		this.doctor_avatar_100 = doctor100;
		this.doctor_avatar_300 = doctor300;
		attachments = new ArrayList<AttachmentObject>();
	}

	public int getId() {
		return id;
	}

	/**
	 * The values payment_time takes; the default constructor picks POSTPAID.
	 */
	public static final String PREPAID = "pre";
	public static final String POSTPAID = "post";
	
}
