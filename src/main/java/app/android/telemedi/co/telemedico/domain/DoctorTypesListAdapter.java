/*
 * Turns a list of doctor types into list rows that show the name, the price with its currency, and
 * an online or offline icon. Rows are recycled through a ViewHolder kept in each view's tag, and
 * the caller supplies the layout and child view ids.
 */
package app.android.telemedi.co.telemedico.domain;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.android.telemedi.co.telemedico.R;

import java.text.DecimalFormat;
import java.util.List;

public class DoctorTypesListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<DoctorTypesListElement> objects;
	
	/**
	 * Caller-supplied ids for the row layout and its two texts and icon, so any layout holding
	 * these views works.
	 */
	int listViewResID;
	int textViewResID;
	int textView2ResID;
	int statusIconID;
	
	public DoctorTypesListAdapter(Context context, List<DoctorTypesListElement> objects, int listViewResID, int textViewResID, int textView2ResID, int statusIconID) {
		inflater = LayoutInflater.from(context);
		this.objects = objects;
		this.listViewResID = listViewResID;
		this.textViewResID = textViewResID;
		this.textView2ResID = textView2ResID;
		this.statusIconID = statusIconID;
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
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {

		ViewHolder holder;

		DoctorTypesListElement doc = objects.get(position);
		
		if (view == null) {
			holder = new ViewHolder();

			view = inflater.inflate(listViewResID, null);
			holder.textView1 = (TextView) view.findViewById(textViewResID);
			holder.textView2 = (TextView) view.findViewById(textView2ResID);	
			
			holder.imageView = (ImageView) view.findViewById(statusIconID);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		holder.textView1.setText(doc.getName());
		
		// Prints at most two decimals and drops trailing zeros: 10.0 becomes "10", 12.5 stays
		// "12.5", and 3.456 rounds to "3.46", so a row reads e.g. "10 USD".
		DecimalFormat df = new DecimalFormat("#.##");
		
		holder.textView2.setText(df.format(doc.getPrice()) + " " + doc.getCurrency());
		
		// Each branch sets an image, so a recycled row never keeps the previous element's icon.
		if(doc.isAvailable()) {
			holder.imageView.setImageResource(R.drawable.icon_online);
		} else {
			holder.imageView.setImageResource(R.drawable.icon_offline);
		}
		
		return view;
	}

	private class ViewHolder {
		TextView textView1, textView2;
		ImageView imageView;
	}	
}
