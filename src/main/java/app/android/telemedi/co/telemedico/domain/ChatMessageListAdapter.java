/*
 * Feeds a chat ListView with messages in arrival order, choosing one of three row layouts per
 * message: patient, doctor or picture. The add methods append to one list and, for doctor and
 * picture messages, record the new index in a position set; getItemViewType looks the index up in
 * those sets, and getView maps the result onto Type by ordinal to inflate and fill the row. Text
 * rows show the message text, or its download_url when the text is empty, beside a circular
 * avatar; picture rows load download_url into a rounded image and open it in a viewer when tapped.
 */
package app.android.telemedi.co.telemedico.domain;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.android.telemedi.co.telemedico.R;
import app.android.telemedi.co.telemedico.api.Guard;
import app.android.telemedi.co.telemedico.util.graphics.picasso.CircleTransform;
import app.android.telemedi.co.telemedico.util.graphics.picasso.RoundedTransformation;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

public class ChatMessageListAdapter extends BaseAdapter
{
	private final int VIEW_TYPE_COUNT = 3; // patient, doctor, or picture

	/**
	 * Only appended to, or cleared together with the two sets, which keeps the positions recorded
	 * in them pointing at the right messages.
	 */
	private List<MessageObject> messages = new LinkedList<>();
	private Context context;
	private LayoutInflater mInflater;
	private Uri patientAvatar;
	private Uri doctorAvatar;
	// Positions of doctor messages and pictures in the message list
	private TreeSet<Integer> doctorMessagesSet = new TreeSet<>();
	private TreeSet<Integer> picturesSet = new TreeSet<>();

	/**
	 * Ordinals must stay 0, 1, 2 in this order, since getView turns getItemViewType's integer into
	 * a Type by ordinal.
	 */
	enum Type
	{
		MESSAGE_PATIENT, MESSAGE_DOCTOR, MESSAGE_PICTURE;
	}

	public ChatMessageListAdapter( Context context, Uri patientAvatar, Uri doctorAvatar )
	{
		this.context = context;
		this.patientAvatar = patientAvatar;
		this.doctorAvatar = doctorAvatar;
		this.mInflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
	}

	/**
	 * Removes all elements from list
	 */
	public void removeAllMessages()
	{
		this.messages.clear();
		// The sets are cleared with the list; otherwise stale indices would give later messages at
		// those positions the doctor or picture layout.
		this.doctorMessagesSet.clear();
		this.picturesSet.clear();
		this.notifyDataSetChanged();
	}

	/**
	 * Adds a message shown with the patient layout
	 * @param newMessage typed message
	 */
	public void addPatientMessage( MessageObject newMessage )
	{
		// Patient messages record no position: any index found in neither set is drawn as a
		// patient row.
		this.messages.add( newMessage );
		this.notifyDataSetChanged();
	}

	/**
	 * Adds a message shown with the doctor layout
	 * @param newMessage received message
	 */
	public void addDoctorMessage( MessageObject newMessage )
	{
		this.messages.add( newMessage );
		// The index is taken after adding, so the fourth message gets 3.
		this.doctorMessagesSet.add( this.messages.size() - 1 );
		this.notifyDataSetChanged();
	}

	/**
	 * Adds a picture message
	 * @param newMessage the received picture
	 */
	public void addPicture( MessageObject newMessage )
	{
		this.messages.add( newMessage );
		this.picturesSet.add( this.messages.size() - 1 );
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return messages.size();
	}

	@Override
	public Object getItem( int position )
	{
		return messages.get( position );
	}

	@Override
	public long getItemId( int position )
	{
		return position;
	}

	@Override
	public int getViewTypeCount()
	{
		return VIEW_TYPE_COUNT;
	}

	@Override
	public int getItemViewType( int position )
	{
		// An index found in neither set stays 0, the patient type.
		int type = 0;

		if( this.doctorMessagesSet.contains( position ) )
		{
			type = 1;
		}
		else if( this.picturesSet.contains( position ) )
		{
			type = 2;
		}

		return type;
	}

	@Override
	public View getView( final int position, View convertView, ViewGroup parent )
	{
		ViewHolder holder;
		final Type type = Type.values()[getItemViewType( position )];

		// Check if there's already a view to recycle if not we build a new one and put it in the ViewHolder
		if( convertView == null )
		{
			holder = new ViewHolder();

			switch( type )
			{
				case MESSAGE_PATIENT:
					convertView = mInflater.inflate( R.layout.listview_element_patient_message, null );
					holder.message = (TextView) convertView.findViewById( R.id.chat_message );
					holder.image = (ImageView) convertView.findViewById( R.id.person_photo );
					break;

				case MESSAGE_DOCTOR:
					convertView = mInflater.inflate( R.layout.listview_element_doctor_message, null );
					holder.message = (TextView) convertView.findViewById( R.id.chat_message );
					holder.image = (ImageView) convertView.findViewById( R.id.person_photo );
					break;

				case MESSAGE_PICTURE:
					convertView = mInflater.inflate( R.layout.listview_element_picture_message, null );
					holder.image = (ImageView) convertView.findViewById( R.id.chat_picture );
					// The listener reads the position the row is bound to now, kept in its holder.
					convertView.setOnClickListener( new View.OnClickListener()
					{
						@Override
						public void onClick( View v )
						{
							try
							{
								// v.getTag() is this row's holder, whose position getView rewrites
								// on each bind, so a tap opens the message the row currently
								// shows; a bad or missing URL is only logged.
								Uri uri = Uri.parse( messages.get( ( (ViewHolder) v.getTag() ).position ).download_url );
								Intent i = new Intent( Intent.ACTION_VIEW, uri );
								context.startActivity( i );
							}
							catch( Exception e )
							{
								Log.e( "LOGTAG", Guard.g(e.getLocalizedMessage()) );
							}

						}
					} );
					break;
			}
			convertView.setTag( holder );
		}
		else
		{
			// ListView only hands back views of the same view type, so a recycled view already has
			// this type's layout and holder.
			holder = (ViewHolder) convertView.getTag();
		}
		// Updated on every bind, recycled rows included.
		holder.position = position;

		// Let's fill those views with content
		String message = messages.get( position ).text;
		String download = messages.get( position ).download_url;
		// Empty text falls back to download_url, so an attachment message without text shows its
		// link.
		String text = message.isEmpty() ? download : message;

		switch( type )
		{
			case MESSAGE_PATIENT:
				holder.message.setText( text );
				Picasso.with( context ).load( patientAvatar ).transform( new CircleTransform() ).into( holder.image );
				break;

			case MESSAGE_DOCTOR:
				holder.message.setText( text );
				Picasso.with( context ).load( doctorAvatar ).transform( new CircleTransform() ).into( holder.image );
				break;

			case MESSAGE_PICTURE:
				// Looked up on each bind; Picasso's callback hides it once the image loads or
				// fails, and on failure the download_button drawable is shown instead.
				final ProgressBar pb = (ProgressBar) convertView.findViewById( R.id.progressBarPicture );
				Picasso.with( context ).load( messages.get( position ).download_url ).error( R.drawable.download_button ).transform( new RoundedTransformation( dpToPx( 8 ), dpToPx( 8 ) ) ).into( holder.image, new Callback()
				{
					@Override
					public void onSuccess()
					{
						pb.setVisibility( View.INVISIBLE );
					}

					@Override
					public void onError()
					{
						pb.setVisibility( View.INVISIBLE );
					}
				} );
				break;
		}

		return convertView;
	}

	public int dpToPx( int dp )
	{
		double screenDensity = this.context.getResources().getDisplayMetrics().density;
		// The cast truncates toward zero: 8 dp at density 1.5 gives 12 px, at density 2.75 gives
		// 22 px.
		return (int) ( dp * screenDensity );
	}

	private class ViewHolder
	{
		public TextView message;
		public ImageView image;
		public int position;
	}
}
