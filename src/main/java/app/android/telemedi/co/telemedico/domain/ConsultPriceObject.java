/*
 * Holds consultation pricing read from JSON by Gson, which fills the private fields by matching
 * their names to JSON keys such as payment_type and consults_limit. The boolean helpers classify
 * the result: subscription when payment_type is "subscription", unlimited when consults_limit is
 * "unlimited", and hasData when either a subscription has both a limit and a used count or a price
 * comes with a currency. consults_limit stays a string because it may hold either a count or that
 * literal.
 */
package app.android.telemedi.co.telemedico.domain;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import org.json.JSONObject;

public class ConsultPriceObject
{
	private final static String USER_HAS_SUBSCRIPTION_LITERAL = "subscription";
	private final static String UNLIMITED_SUBSCRIPTIONS_LITERAL = "unlimited";

	private Float price = null;
	private String currency = null;
	private String payment_type = null;
	private String consults_limit = null;
	private Integer used_consults = null;
	private Boolean is_free;

	private boolean consultLimitIsANumber()
	{
		boolean result = false;

		try
		{
			// Throws for null, "unlimited" or any other non-integer text, which the catch turns
			// into false; "12" passes and gives true.
			Integer.parseInt( this.consults_limit );

			if( this.consults_limit != null && !this.consults_limit.trim().isEmpty() && !this.consults_limit.trim().equals( "null" ) )
			{
				result = true;
			}
		}
		catch( Exception e )
		{
			result = false;
		}

		return result;
	}

	public Float getPrice()
	{
		return price;
	}

	public void setPrice( Float price )
	{
		this.price = price;
	}

	public String getCurrency()
	{
		return currency;
	}

	public void setCurrency( String currency )
	{
		this.currency = currency;
	}

	public String getPaymentType()
	{
		return payment_type;
	}

	public void setPaymentType( String payment_type )
	{
		this.payment_type = payment_type;
	}

	public String getConsultsLimitString()
	{
		return consults_limit;
	}

	public Integer getConsultsLimitNumber()
	{
		Integer limit = null;

		if( this.consultLimitIsANumber() )
		{
			// Null means the limit is not a number, such as "unlimited" or an unset value.
			limit = Integer.parseInt( this.consults_limit );
		}

		return limit;
	}

	public void setConsultsLimit( String consults_limit )
	{
		this.consults_limit = consults_limit;
	}

	public Integer getUsedConsults()
	{
		return used_consults;
	}

	public void setUsedConsults( Integer used_consults )
	{
		this.used_consults = used_consults;
	}

	public static ConsultPriceObject parse( String jsonString )
	{
		ConsultPriceObject object;

		try
		{
			// Malformed JSON logs the input and gives null; Gson also returns null for a null or
			// empty string.
			object = (new Gson()).fromJson( jsonString, ConsultPriceObject.class );
		}
		catch( JsonSyntaxException jse )
		{
			Log.d( ConsultPriceObject.class.getName() + ".parse(String jsonString)", "\"" + jsonString + "\"" );

			object = null;
		}
		return object;
	}

	public static ConsultPriceObject parse( JSONObject json )
	{
		ConsultPriceObject consultPriceObject = null;

		if( json != null )
		{
			consultPriceObject = ConsultPriceObject.parse( json.toString() );
		}

		return consultPriceObject;
	}

	public boolean isSubscription()
	{
		boolean result = false;

		if( this.payment_type != null && this.payment_type.equals( ConsultPriceObject.USER_HAS_SUBSCRIPTION_LITERAL ) )
		{
			result = true;
		}

		return result;
	}

	public boolean hasUnlimitedSubscriptions()
	{
		boolean result = false;

		if( this.consults_limit != null && this.consults_limit.equals( ConsultPriceObject.UNLIMITED_SUBSCRIPTIONS_LITERAL ) )
		{
			result = true;
		}

		return result;
	}

	public boolean isEmpty()
	{
		// is_free is not checked here, so an object with only is_free set still counts as empty.
		return this.price == null &&
					this.currency == null &&
					this.payment_type == null &&
					this.consults_limit == null &&
					this.used_consults == null;
	}

	public boolean hasData()
	{
		return (ConsultPriceObject.USER_HAS_SUBSCRIPTION_LITERAL.equals( this.payment_type ) && this.consults_limit != null && this.used_consults != null) ||
					(this.price != null && this.currency != null);
	}

	public Boolean isFree()
	{
		// A missing is_free, which Gson leaves null, counts as not free.
		return this.is_free != null && this.is_free;
	}
}
