/*
 * Shows a list of subscription plans, one row per plan. Each row has the plan's name, its price
 * followed by the upper-cased currency code, and a description line that appears only when the
 * plan has one. Rows follow the same pattern as the card list: the caller names the layout and its
 * three text views. New rows are inflated with their views cached in a ViewHolder in the tag, and
 * recycled rows are only rebound. A private goBack helper treats the context as the hosting
 * BaseActivity.
 */
package app.android.telemedi.co.telemedico.activity.payments.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.android.telemedi.co.telemedico.activity.base.BaseActivity;
import app.android.telemedi.co.telemedico.domain.PlanObject;
import app.android.telemedi.co.telemedico.user.Preferences;

import java.util.List;

/**
 * Adapter displaying the list of plans
 */
public class PlanListAdapter extends BaseAdapter
{
    //region Data members
    protected static final String LOGTAG = "PlanListAdapter";

    private List<PlanObject> planList;
    private LayoutInflater inflater;
    private Context context;

    private Preferences prefs;

    /**
     * Row layout and its three TextView IDs, all supplied by the caller; a missing or non-TextView
     * ID makes getView fail.
     */
    int viewLayoutID;
    int nameResourceID;
    int amountResourceID;
    int descriptionResourceID;

    //endregion

    //region Constructor

    public PlanListAdapter(Context context, List<PlanObject> planList, int viewLayoutID, int nameResourceID, int amountResourceID, int descriptionResourceID, Preferences prefs) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.planList = planList;
        this.viewLayoutID = viewLayoutID;
        this.nameResourceID = nameResourceID;
        this.amountResourceID = amountResourceID;
        this.descriptionResourceID = descriptionResourceID;
        this.prefs = prefs;
    }

    //endregion

    //region Overriden methods from BaseAdapter

    @Override
    public int getCount() {
        return planList.size();
    }

    @Override
    public Object getItem(int position) {
        return planList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The ID is the row position, so it does not stay tied to one plan if the list is
        // reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        final PlanObject plan = planList.get(position);
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(viewLayoutID, null);

            holder.name = (TextView) convertView.findViewById(nameResourceID);
            holder.amount = (TextView) convertView.findViewById(amountResourceID);
            holder.description = (TextView) convertView.findViewById(descriptionResourceID);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.name.setText(plan.getName());
        // A price of 9.99 with currency code "usd" reads "9.99 USD"; a null currency code throws
        // here, since toUpperCase is called on it.
        holder.amount.setText(plan.getPrice() + " " + plan.getCurrencyIsoCode().toUpperCase());

        String desc = plan.getDescription();
        // The description view is shown only for a plan with a description, so a recycled row
        // keeps no old text.
        if (desc != null && !desc.isEmpty())
        {
            // replaceAll reads "-" as a pattern that matches only a literal hyphen, so "1-3
            // visits" becomes "1–3 visits" with an en dash.
            desc = desc.replaceAll("-", "\u2013");
            holder.description.setVisibility(View.VISIBLE);
            holder.description.setText(desc);
        }
        else
        {
            holder.description.setVisibility(View.GONE);
        }

        return convertView;
    }

    //endregion

    //region Private

    private void goBack()
    {
        ((BaseActivity)context).runOnUiThread(new Runnable()
        {
            // Runs on the UI thread because both calls touch the activity. Waiting is stopped
            // before going back. The cast throws ClassCastException if the adapter was built with
            // a context that is not a BaseActivity.
            @Override
            public void run() {
                ((BaseActivity)context).stopWaiting();
                ((BaseActivity)context).onBackPressed();
            }
        });
    }

    //endregion



    //region Private class

    private class ViewHolder {
        TextView amount, name, description;
    }

    //endregion
}
