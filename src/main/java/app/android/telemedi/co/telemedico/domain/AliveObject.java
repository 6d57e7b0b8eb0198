/*
 * Captures one keep-alive snapshot when constructed: the current time in milliseconds, the text
 * Utils.getLogPreamble returns, and the signed-in user's id, or -1 when User.i() or its user
 * object is null. equals and hashCode both use exactly these three fields, so equal snapshots
 * always hash alike.
 */
package app.android.telemedi.co.telemedico.domain;

import app.android.telemedi.co.telemedico.api.Utils;
import app.android.telemedi.co.telemedico.user.User;

import java.util.Calendar;

public class AliveObject
{
	private final String LOGTAG = getClass().getName();

	public long time;
	public String device;
	public int userId;

	/**
	 * Default Constructor
	 */
	public AliveObject()
	{
		Calendar cal = Calendar.getInstance();

		this.time = cal.getTimeInMillis();
		this.device = Utils.getLogPreamble();

		if( User.i() != null && User.i().getObject() != null )
		{
			this.userId = User.i().getObject().id;
		}
		else
		{
			this.userId = -1;
		}
	}

	@Override
	public int hashCode()
	{
		int result = 7;

		// Each field is folded in with its own multiplier, so all three fields affect the hash.
		result = ( 3 * result ) + Long.valueOf( this.time ).hashCode();
		result = ( 2 * result ) + this.device.hashCode();
		result = ( 5 * result ) + this.userId;

		return result;
	}

	/**
	 * Equal when time, device and user id are the same.
	 */
	@Override
	public boolean equals( Object o )
	{
		boolean result = true;

		if( this == o )
		{
			result = true;
		}
		else if( o instanceof AliveObject )
		{
			AliveObject ao = ( AliveObject ) o;

			if( ao.time != this.time || !ao.device.equals( this.device ) || ao.userId != this.userId )
			{
				result = false;
			}
		}
		else
		{
			// Null and objects of other types are never equal, since instanceof fails for them.
			result = false;
		}

		return result;
	}

}
