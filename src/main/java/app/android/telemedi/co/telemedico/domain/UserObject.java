/*
 * Holds one user's profile, rating, payment ids, currency and spoken languages as public fields.
 * The default constructor fills in empty strings, -1 ids and rating, and currency "USD", and
 * hasLanguage checks the language list.
 */
package app.android.telemedi.co.telemedico.domain;

import java.util.ArrayList;
import java.util.Date;

public class UserObject {
  
	public int id;
	public String name;
	public String title;
	public java.util.Date birth;
	public String type;
	public int type_id;
	public int rating;
	public String avatar;
	public boolean isEmployed;
	public String stripe_id;
	public String stripe_card_id;
	public String stripe_subscription_id;
	public String currency;
	public Boolean stripe_subscription_active;
	/**
	 * Neither constructor sets this, so every instance starts with an empty list that callers
	 * fill.
	 */
	public ArrayList<String> languages = new ArrayList<String>();

	public UserObject() {
		this.id = -1;
		this.name = "";
		this.title = "";
		// With no known birth date, the time of construction is used.
		this.birth = new Date();
		this.type = "";
		this.type_id = -1;
		this.avatar = "";
		this.rating = -1;
		this.isEmployed = false;
		this.stripe_id = "";
		this.stripe_card_id = "";
		this.stripe_subscription_id = "";
		this.stripe_subscription_active = false;
		this.currency = "USD";
	}
	
	public UserObject(int id, String name, String title, Date birth, String type, int type_id, String avatar, int rating, boolean isEmployed, String stripe_id, String stripe_card_id, String stripe_subscription_id, Boolean stripe_subscription_active, String currency) {
		this.id = id;
		this.name = name;
		this.title = title;
		this.birth = birth;
		this.type = type;
		this.type_id = type_id;
		this.avatar = avatar;
		this.rating = rating;
		this.isEmployed = isEmployed;
		this.stripe_id = stripe_id;
		this.stripe_card_id = stripe_card_id;
		this.stripe_subscription_id = stripe_subscription_id;
		this.stripe_subscription_active = stripe_subscription_active;
		this.currency = currency;
	}

	public int getId() {
		return this.id;
	}
	
	/**
	 * Exact, case-sensitive match; an empty list gives false.
	 */
	public boolean hasLanguage(String lang)
	{
		for(String s : languages)
		{
			if(s.equals(lang))
			{
				return true;
			}
		}
		return false;
	}
	
}
