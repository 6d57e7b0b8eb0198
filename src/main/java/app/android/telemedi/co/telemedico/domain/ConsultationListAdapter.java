/*
 * Turns a list of consultations into list rows that show a counterpart name, a status label, a
 * date and a round avatar. getView reuses row views through a ViewHolder stored as each view's
 * tag, so child lookups happen only when a row is inflated. Whether the patient's or the doctor's
 * side is shown depends on User.i().isSpecialist(). A doctor is fetched through API.i() and
 * JSONParser only the first time their id appears, then kept in docMap for as long as the adapter
 * lives.
 */
package app.android.telemedi.co.telemedico.domain;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.android.telemedi.co.telemedico.R;
import app.android.telemedi.co.telemedico.api.API;
import app.android.telemedi.co.telemedico.application.App;
import app.android.telemedi.co.telemedico.user.User;
import app.android.telemedi.co.telemedico.util.JSONParser;
import app.android.telemedi.co.telemedico.util.graphics.picasso.CircleTransform;

import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;

public class ConsultationListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<ConsultationObject> objects;
	private int layoutResID;
	private int iconResID;
	private int labelDescriptionResID;
	private int labelStatusResID;
	private int labelDateResID;
	private Context context;

	/**
	 * Doctors keyed by doctor_id, filled lazily in getView and never cleared, so repeated rows for
	 * one doctor make one request per adapter.
	 */
	HashMap<Integer,UserObject> docMap;
	
	public ConsultationListAdapter(Context context, List<ConsultationObject> objects, int layoutResID, int iconResID,
			int labelDescriptionResID, int labelStatusResID, int labelDateResID) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.objects = objects;
		this.layoutResID = layoutResID;
		this.iconResID = iconResID;
		this.labelDescriptionResID = labelDescriptionResID;
		this.labelStatusResID = labelStatusResID;
		this.labelDateResID = labelDateResID;
		
		docMap = new HashMap<>();
	}

	@Override
	public int getCount() {
		return objects.size();
	}

	@Override
	public Object getItem(int position) {
		return objects.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when items are added or removed.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {

		ViewHolder holder;

		ConsultationObject object = objects.get(position);
		
		// A row is inflated only when there is no recycled view to reuse; otherwise the holder
		// comes back from the view's tag.
		if (view == null) {
			holder = new ViewHolder();
			// With no parent passed, the layout's root layout attributes are not applied.
			view = inflater.inflate(layoutResID, null);
			holder.icon = (ImageView) view.findViewById(iconResID);
			holder.labelDescription = (TextView) view.findViewById(labelDescriptionResID);
			holder.labelStatus = (TextView) view.findViewById(labelStatusResID);
			holder.labelDate = (TextView) view.findViewById(labelDateResID);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		if(object != null) {
			// Dates print as zero-padded year-month-day.
			final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

			String name;
			
			// Specialists see the patient name; everyone else sees the doctor's title and name
			// joined by a space.
			if(User.i().isSpecialist()) {
				name = object.patient_name;
			} else {
				UserObject doc;
				if(docMap.containsKey(object.doctor_id)) {
					doc = docMap.get(object.doctor_id);
				} else {
					// On a cache miss the doctor is fetched by id, parsed and stored, so later
					// rows with the same doctor_id skip the request.
					doc = JSONParser.getUser(API.i().getUser(object.doctor_id).getJsonObject());
					docMap.put(object.doctor_id, doc);
				}
				name = doc.title + " " + doc.name;
			}
			
			// An empty name falls back to the localized guest label.
			if(name.length() == 0) {
				name = App.res().getString(R.string.guest);
			}
			
			// Unknown status codes give an empty label rather than an exception.
			String status = ConsultationObject.getLabel(object.status);
			String date = "";
			
			// A null date leaves an empty string, so a recycled row does not keep the previous
			// row's date.
			if(object.date != null) {
				date = sdf.format(object.date);
			}

			// fill holder
			holder.labelDescription.setText(name);
			holder.labelStatus.setText(status);
			holder.labelDate.setText(date);

			Uri avatar;
			
			// The avatar side matches the name side chosen above.
			if(User.i().isSpecialist()) {
				avatar = object.patient_avatar_300;
			} else {
				avatar = object.doctor_avatar_300;
			}

			// With no avatar the default image replaces what a recycled row last loaded.
			if(avatar != null && !avatar.toString().isEmpty()) {
				// Picasso shows the default image until the load finishes, scales the image to the
				// view and applies CircleTransform.
				Picasso.with(context).load(avatar)
				.placeholder(R.drawable.default_profile_image_round)
				.fit()
				.transform(new CircleTransform(Color.WHITE, 1.0f))
				.into(holder.icon);
			} else {
				// Cancelling keeps a still-pending load from an earlier use of this view from
				// overwriting the default image.
				Picasso.with(context).cancelRequest(holder.icon);
				holder.icon.setImageResource(R.drawable.default_profile_image_round);
			}
		}

		return view;
	}

	/**
	 * Holds the four child views found at inflation so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		public ImageView icon;
		public TextView labelDescription;
		public TextView labelStatus;
		public TextView labelDate;
	}

}
