/*
 * Adapts a caller-supplied list of AttachmentObject to list rows, taking the row layout and the
 * icon, title and description view ids as parameters, so one adapter can serve any layout that
 * holds those views. getView inflates a row once, caches its views in a ViewHolder stored as the
 * view's tag, and on every bind fills the title with uname and the description with filename. The
 * list is kept by reference, so changes made to it show after notifyDataSetChanged.
 */
package app.android.telemedi.co.telemedico.domain;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class AttachmentListAdapter extends BaseAdapter implements android.content.DialogInterface.OnClickListener
{
	private List<AttachmentObject> attachments;
	private LayoutInflater inflater;
	private Context context;

	private int layoutResId;
	private int iconResId;
	private int titleResId;
	private int descriptionResId;

	public AttachmentListAdapter( Context context, List<AttachmentObject> attachments, int layoutResId, int iconResId, int titleResId, int descriptionResId )
	{
		this.context = context;
		this.attachments = attachments;

		this.layoutResId = layoutResId;
		this.iconResId = iconResId;
		this.titleResId = titleResId;
		this.descriptionResId = descriptionResId;

		this.inflater = LayoutInflater.from( this.context );
	}

	@Override
	public int getCount()
	{
		return this.attachments.size();
	}

	@Override
	public Object getItem( int position )
	{
		return this.attachments.get( position );
	}

	@Override
	public long getItemId( int position )
	{
		// Ids are plain positions, so an item's id changes when items are inserted or removed
		// before it.
		return position;
	}

	@Override
	public void notifyDataSetChanged()
	{
		super.notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetInvalidated()
	{
		super.notifyDataSetInvalidated();
	}

	@Override
	public void onClick( DialogInterface dialogInterface, int which )
	{

	}

	@Override
	public View getView( int position, View convertView, ViewGroup parent )
	{
		ViewHolder viewHolder;
		AttachmentObject attachment = this.attachments.get( position );

		if( convertView == null )
		{
			viewHolder = new ViewHolder();

			// Inflated without a parent, so the layout's root layout parameters are not applied at
			// inflation.
			convertView = this.inflater.inflate( this.layoutResId, null );
			viewHolder.icon = ( ImageView ) convertView.findViewById( this.iconResId );
			viewHolder.labelDescription = ( TextView ) convertView.findViewById( this.descriptionResId );
			viewHolder.labelTitle = ( TextView ) convertView.findViewById( this.titleResId );

			convertView.setTag( viewHolder );
		}
		else
		{
			viewHolder = ( ViewHolder ) convertView.getTag();
		}

		// A null entry skips the text update, so the row keeps the texts it was last bound with.
		if( attachment != null )
		{
			viewHolder.labelTitle.setText( attachment.uname );
			viewHolder.labelDescription.setText( attachment.filename );
		}

		return convertView;
	}

	private class ViewHolder
	{
		public ImageView icon;
		public TextView labelTitle;
		public TextView labelDescription;
	}
}
