/*
 * Supplies list rows that each pair an icon resource with a title, taken from two parallel arrays
 * at the same position. The ArrayAdapter base is built from the titles, so the row count is the
 * title count. getView inflates the row layout only when no view is offered for reuse, and caches
 * that row's image and text views in a holder stored as the view's tag.
 */
package app.android.telemedi.co.telemedico.activity.fragment.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class TiteledImageArrayAdapter extends ArrayAdapter<String> {
    LayoutInflater inflater;
    int layoutResourceId;
    int imageLayoutResourceId;
    int textLayoutResourceId;
    Context mContext;
    Integer[] icons = null;
    String[] titles = null;
    /**
     * icons must hold at least as many entries as titles, because getView indexes both with the
     * same position. The three ids name the row layout and the image and text views inside it.
     */
    public TiteledImageArrayAdapter(Context context, int layoutResourceId, int imageResourceId, int textResourceId, Integer[] icons, String[] titles) {

        super(context, layoutResourceId, titles);
        inflater = LayoutInflater.from(context);
        this.layoutResourceId = layoutResourceId;
        this.imageLayoutResourceId = imageResourceId;
        this.textLayoutResourceId = textResourceId;
        this.mContext = context;
        this.icons = icons;
        this.titles = titles;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;
        // A null convertView means there is no row to reuse; otherwise its tag is the holder set
        // in this branch when that row was first built.
        if (convertView == null) {
            holder = new ViewHolder();
            v = inflater.inflate(layoutResourceId, parent, false);

            holder.imageViewIcon = (ImageView) v.findViewById(imageLayoutResourceId);
            holder.textViewName = (TextView) v.findViewById(textLayoutResourceId);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        holder.imageViewIcon.setImageResource(icons[position]);
        holder.textViewName.setText(titles[position]);

        return v;

    }

    private class ViewHolder {
        ImageView imageViewIcon;
        TextView textViewName;
    }
}
