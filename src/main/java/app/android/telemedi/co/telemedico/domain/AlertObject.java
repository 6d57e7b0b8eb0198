package app.android.telemedi.co.telemedico.domain;

import android.content.res.Resources;

import app.android.telemedi.co.telemedico.R;
import app.android.telemedi.co.telemedico.application.App;

import java.io.Serializable;
import java.util.Date;

@Deprecated
public class AlertObject implements Serializable
{
	/**
	 * Labels are read from resources once, when the class is loaded, so App.res() must be
	 * available by then.
	 */
	static Resources res = App.res();
	/**
	 * Indexed by Type ordinal; index 0 is the empty label for NONE.
	 */
	static public String[] TypeLabels = { "", res.getString( R.string.consultation_request ), res.getString( R.string.consultation_accepted ), res.getString( R.string.consultation_rejected ), res.getString( R.string.consultation_awaiting_payment ),
				res.getString( R.string.consultation_later ), res.getString( R.string.consultation_paid ), res.getString( R.string.consultation_canceled ), res.getString( R.string.consultation_end_by_patient ),
				res.getString( R.string.consultation_end_by_doctor ), res.getString( R.string.consultation_awaiting_doctor )
	};

	static public enum Type
	{
		NONE, REQUEST, ACCEPTED, REJECTED, AWAITING_PAYMENT, LATER, PAID, CANCELED, END_BY_PATIENT, END_BY_DOCTOR, AWAITING_DOCTOR
	}

	public String message;
	public int id;
	public ConsultationObject consultation;
	public int object_id;
	public Date created_at;
	public boolean viewed;
	public int user_id;
	public Type type;

	/**
	 * Constructor
	 *
	 * @param message Alert Message
	 * @param id Alert id
	 * @param consultation Consultation this alert refers to
	 * @param object_id Alert object
	 * @param created_at Date creation
	 * @param viewed Viewed or not
	 * @param user_id Related user
	 * @param type type
	 */
	public AlertObject( String message, int id, ConsultationObject consultation, int object_id, Date created_at, boolean viewed, int user_id, Type type )
	{
		this.message = message;
		this.id = id;
		this.consultation = consultation;
		this.object_id = object_id;
		this.created_at = created_at;
		this.viewed = viewed;
		this.user_id = user_id;
		this.type = type;
	}

	/**
	 * Default constructor
	 */
	public AlertObject()
	{
		this.message = "";
		this.id = 0;
		this.consultation = null;
		this.object_id = 0;
		this.created_at = null;
		this.viewed = false;
		this.user_id = 0;
		this.type = Type.NONE;
	}

	@Override
	public int hashCode()
	{
		// Combines type and id. Example: with a type hash of 10 and id 3, (10 + 66) * 5 + 3 = 383.
		// equals is not overridden.
		return ( ( this.type.hashCode() + 66 ) * 5 ) + this.id;
	}
}
