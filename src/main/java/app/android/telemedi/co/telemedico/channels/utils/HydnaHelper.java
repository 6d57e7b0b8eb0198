package app.android.telemedi.co.telemedico.channels.utils;

import android.util.Log;

import app.android.telemedi.co.telemedico.api.API;
import app.android.telemedi.co.telemedico.api.Guard;
import app.android.telemedi.co.telemedico.channels.HydnaChannel;
import app.android.telemedi.co.telemedico.domain.AliveObject;
import app.android.telemedi.co.telemedico.domain.MessageObject;
import app.android.telemedi.co.telemedico.user.User;
import app.android.telemedi.co.telemedico.util.JSONParser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper functions for the Hydna Channel
 */
public class HydnaHelper
{
	private final static String LOGTAG = HydnaHelper.class.getName();

	/**
	 * Sends the user_connected message to other participants in the consultation, on a background thread
	 *
	 * @param channel Hydna channel instance to send messages through
	 */
	public static void sendConnectedMessage( final HydnaChannel channel )
	{
		// Building the message reads the shared User state, so it runs off the calling thread; the
		// caller is not told whether the send succeeded.
		Thread t = new Thread( new Runnable()
		{
			@Override
			public void run()
			{
				Log.i( LOGTAG, "Connected to hydna, sending message" );

				JSONObject jConnectData;
				JSONObject jSend = new JSONObject();

				try
				{
					boolean is_specialist = User.i().isSpecialist();

					String uname = User.i().getName();
					int uid;

					// Specialists are identified by the consultation's doctor_id and shown with
					// their title, patients by patient_id without one.
					if( is_specialist )
					{
						uname = User.i().getObject().title + " " + uname;

						uid = User.i().getConsultation().getCurrent().doctor_id;
					}
					else
					{
						uid = User.i().getConsultation().getCurrent().patient_id;
					}

					// Reads isSpecialist again instead of reusing is_specialist, so both must
					// agree for uid and urole to match.
					String uRole = User.i().isSpecialist() ? "doctor" : "patient";

					jConnectData = new JSONObject();
					jConnectData.put( "hash", User.i().getConsultation().getCurrent().hash );
					// uid is sent as a string, not a number.
					jConnectData.put( "uid", Integer.toString( uid ) );
					jConnectData.put( "uname", uname );
					jConnectData.put( "urole", uRole );

					jSend.put( "type", "user_connected" );
					jSend.put( "data", jConnectData );

					// A null channel is not an error: the payload is built and then dropped.
					if( channel != null )
					{
						channel.gracefullEmit( jSend.toString() );
					}
				}
				catch( JSONException e )
				{
					Log.e( LOGTAG, Guard.g(e.getLocalizedMessage()), e );
				}
				catch( NullPointerException npe )
				{
					String nullField = "";

					if( User.i() == null )
					{
						nullField = "User.i() is null";
					}
					else if( User.i().getConsultation() == null )
					{
						nullField = "User.i().getConsultation() is null";
					}
					else if( User.i().getConsultation().getCurrent() == null )
					{
						nullField = "User.i().getConsultation().getCurrent() is null";
					}

					Log.e( LOGTAG + ".sendConnectedMessage", Guard.g(npe.getLocalizedMessage()) + "\n" + nullField, npe );
					API.i().log( npe, nullField );
				}
				catch( Exception e )
				{
					Log.e( LOGTAG, Guard.g(e.getLocalizedMessage()), e );
				}
			}
		} );
		t.start();
	}

	/**
	 * Sends the user_disconnected message to other participants in the consultation
	 *
	 * @param channel Hydna channel instance to send messages through
	 */
	public static void sendDisconnectingMessage( HydnaChannel channel )
	{
		// Runs on the caller's thread, unlike sendConnectedMessage, and reports nothing through
		// API.i().log on failure.
		Log.i( LOGTAG, "Sending disconnecting message" );

		JSONObject jConnectData;
		JSONObject jSend = new JSONObject();

		try
		{
			boolean is_specialist = User.i().isSpecialist();

			String uname = User.i().getName();
			int uid;

			if( is_specialist )
			{
				uname = User.i().getObject().title + " " + uname;

				uid = User.i().getConsultation().getCurrent().doctor_id;
			}
			else
			{
				uid = User.i().getConsultation().getCurrent().patient_id;
			}

			String uRole = User.i().isSpecialist() ? "doctor" : "patient";

			jConnectData = new JSONObject();
			jConnectData.put( "hash", User.i().getConsultation().getCurrent().hash );
			jConnectData.put( "uid", Integer.toString( uid ) );
			jConnectData.put( "uname", uname );
			jConnectData.put( "urole", uRole );

			// Same payload as user_connected; only the type differs.
			jSend.put( "type", "user_disconnected" );
			jSend.put( "data", jConnectData );

			if( channel != null )
			{
				channel.gracefullEmit( jSend.toString() );
			}
		}
		catch( JSONException e )
		{
			Log.e( LOGTAG, Guard.g(e.getLocalizedMessage()), e );
		}
		catch( Exception e )
		{
			Log.e( LOGTAG, Guard.g(e.getLocalizedMessage()), e );
		}
	}

	/**
	 * Send the keep alive message to other participants in the consultation
	 *
	 * @param channel Hydna channel instance to send messages through
	 *
	 * @return AliveObject
	 */
	public static AliveObject sendKeepAlive( HydnaChannel channel )
	{
		// The timestamp, device and user id are captured when the object is created, before the
		// JSON is built.
		AliveObject keepAliveObject = new AliveObject();

		JSONObject jData;
		JSONObject jSend = new JSONObject();

		try
		{
			jData = new JSONObject();
			jData.put( "time", keepAliveObject.time );
			jData.put( "device", keepAliveObject.device );
			jData.put( "userId", keepAliveObject.userId );

			jSend.put( "type", "keep_alive" );
			jSend.put( "data", jData );

			// The keep-alive is registered with the channel before it is sent; uses gracefullSend
			// rather than gracefullEmit.
			if( channel != null )
			{
				channel.addKeepAliveHashElement( keepAliveObject );
				channel.gracefullSend( jSend.toString() );
			}
		}
		catch( JSONException e )
		{
			Log.e( LOGTAG, Guard.g(e.getLocalizedMessage()), e );
		}

		// Returned even when JSON building failed or the channel is null, so callers cannot tell
		// from it whether anything was sent.
		return keepAliveObject;
	}

	/**
	 * Send a chat message to the doctor/patient and all others connected to the channel
	 *
	 * @param channel Hydna channel instance to send message through
	 * @param text Message to send
	 *
	 * @return MessageObject that was created.
	 */
	public static MessageObject sendChatMessage( HydnaChannel channel, final String text )
	{
		final MessageObject mMessageObject = new MessageObject();

		// Unlike the other senders, these User.i() calls are outside any try, so a missing user
		// throws to the caller.
		String name = User.i().getName();
		final String role = User.i().isClient() ? "patient" : "doctor";

		if( User.i().isSpecialist() )
		{
			name = User.i().getObject().title + " " + name;
		}

		// The returned object is filled first, as the frame is built from it; it stays filled even
		// if the JSON send fails.
		mMessageObject.name = name;
		mMessageObject.role = role;
		mMessageObject.text = text;
		mMessageObject.type = "chat_msg";

		try
		{
			// Name and text are url-encoded by JSONParser.parse, as JSONParser.getMessage decodes them.
			JSONObject jSend = JSONParser.parse( mMessageObject );
			jSend.getJSONObject( "data" ).put( "urole", role );

			// No null check here, unlike the other senders: a null channel throws
			// NullPointerException.
			channel.gracefullEmit( jSend.toString() );
		}
		catch( JSONException e )
		{
			Log.e( LOGTAG, Guard.g(e.getLocalizedMessage()), e );
		}

		// Chat logging runs on its own thread; its failure does not affect the message already
		// emitted or the returned object.
		Thread t = new Thread( new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					API.i().logChat( User.i().getConsultation().getCurrent().id, text );
				}
				catch( Exception ex )
				{
					String nullField = "";

					if( User.i() == null )
					{
						nullField = "User.i() is null";
					}
					else if( User.i().getConsultation() == null )
					{
						nullField = "User.i().getConsultation() is null";
					}
					else if( User.i().getConsultation().getCurrent() == null )
					{
						nullField = "User.i().getConsultation().getCurrent() is null";
					}

					Log.e( LOGTAG, Guard.g(ex.getLocalizedMessage()) + "\n" + nullField, ex );
					API.i().log( ex, nullField );
				}
			}
		} );
		t.start();

		return mMessageObject;
	}
}
