/*
 * Holds one consultation signal as a Serializable value, with its type, chat type, symptoms,
 * sender name, hash, doctor and specialization ids, iteration and patient avatars. equals and
 * hashCode use only type, iteration and hash. The avatar Uris are transient and are written and
 * read back as strings through ConsultationObject's helpers.
 */
package app.android.telemedi.co.telemedico.domain;

import android.net.Uri;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SignalObject implements Serializable {
	
	/**
	 * chat_type is the second argument and symptoms the third, the reverse of their field order.
	 */
	public SignalObject(String type, String chat_type, String symptoms, String name,
			String hash, String language, String docType, String categories,
			int docId, int iteration, int specId,
			Uri avatar100, Uri avatar300) {
		this.type = type;
		this.symptoms = symptoms;
		this.chat_type = chat_type;
		this.name = name;
		this.hash = hash;
		this.docType = docType;
		this.categories = categories;
		this.docId = docId;
		this.iteration = iteration;
		this.specId = specId;
		this.patient_avatar_100 = avatar100;
		this.patient_avatar_300 = avatar300;
		this.language = language;
	}
	
	/**
	 * Copies every field except specId and the two avatars, which keep this object's values.
	 */
	public void update(SignalObject s) {
		this.type = s.type;
		this.symptoms = s.symptoms;
		this.chat_type = s.chat_type;
		this.name = s.name;
		this.hash = s.hash;
		this.docType = s.docType;
		this.categories = s.categories;
		this.docId = s.docId;
		this.iteration = s.iteration;
		this.language = s.language;
	}

	public String type;
	public String symptoms;
	public String chat_type;
	public String name;
	public String hash;
	public String docType;
	public String categories;
	public int docId;
	public int iteration;
	public int specId;
	/**
	 * Uri is not Serializable: the avatar links are written and read back as strings.
	 */
	public transient Uri patient_avatar_100;
	public transient Uri patient_avatar_300;
	public String language;

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		// The two Uris follow the default fields; readObject reads them in the same order.
		ConsultationObject.writeUris(out, patient_avatar_100, patient_avatar_300);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		patient_avatar_100 = ConsultationObject.readUri(in);
		patient_avatar_300 = ConsultationObject.readUri(in);
	}
	
	public SignalObject() {
		// Strings start empty, the three ids -1, and both avatars null.
		this("", "", "", "", "", "", "", "", -1, -1, -1, null, null);		
	}
	
	@Override
	public boolean equals(Object other) {
		if(this == other) return true;
		if(other instanceof SignalObject) {
			SignalObject so = (SignalObject) other;
			// Compares only type, iteration and hash; a null type or hash on the other object
			// throws NullPointerException.
			return (so.type.equals(this.type) && so.iteration == this.iteration && so.hash.equals(this.hash));
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		// Mixes the same three fields as equals, so equal signals always get equal hash codes.
		int hash = this.type.hashCode() + 39;
		hash = 8 * hash + this.iteration;
		hash = 9 * hash + this.hash.hashCode();
		return hash;
	}
}
