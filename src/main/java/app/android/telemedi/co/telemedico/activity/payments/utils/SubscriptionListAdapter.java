/*
 * Shows the customer's Braintree subscriptions, one row per subscription. Each row has the plan
 * name, the price in the user's currency and an optional description of consult usage and renewal.
 * The plan name comes from the BraintreeHelper instance for the current user's customer ID. The
 * description needs a ConsultPriceObject passed to setPriceObject; until one is set, every row
 * hides it. getView runs inside a try block, so any failure is logged and the row is returned as
 * far as it was filled.
 */
package app.android.telemedi.co.telemedico.activity.payments.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.android.telemedi.co.telemedico.R;
import app.android.telemedi.co.telemedico.api.Guard;
import app.android.telemedi.co.telemedico.domain.ConsultPriceObject;
import app.android.telemedi.co.telemedico.domain.PlanObject;
import app.android.telemedi.co.telemedico.user.Preferences;
import app.android.telemedi.co.telemedico.user.User;
import app.android.telemedi.co.telemedico.util.payments.BraintreeHelper;

import com.braintreegateway.Subscription;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class SubscriptionListAdapter extends BaseAdapter
{
    //region Data members
    protected static final String LOGTAG = "SubscriptionListAdapter";

    private List<Subscription> subscriptionList;
    private LayoutInflater inflater;
    private Context context;

    private Preferences prefs;
    /**
     * Shared by all rows: every description shows the same usage counts, and only the renewal date
     * differs per subscription.
     */
    private ConsultPriceObject priceObject;

    int viewLayoutID;
    int numberResourceID;
    int amountResourceID;
    int descriptionResourceID;

    //endregion

    //region Constructor

    public SubscriptionListAdapter(Context context, List<Subscription> subscriptionList, int viewLayoutID, int numberResourceID, int amountResourceID, int descriptionResourceID, Preferences prefs) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.subscriptionList = subscriptionList;
        this.viewLayoutID = viewLayoutID;
        this.numberResourceID = numberResourceID;
        this.amountResourceID = amountResourceID;
        this.descriptionResourceID = descriptionResourceID;
        this.prefs = prefs;
    }

    //endregion

    //region Getters & setters

    public void setPriceObject(ConsultPriceObject priceObject)
    {
        // Rows already shown keep their old description until the list view binds them again.
        this.priceObject = priceObject;
    }

    //endregion

    //region Overriden methods from BaseAdapter

    @Override
    public int getCount() {
        return subscriptionList.size();
    }

    @Override
    public Object getItem(int position) {
        return subscriptionList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The ID is the row position, not a subscription ID.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            ViewHolder holder;
            final Subscription subscription = subscriptionList.get(position);
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(viewLayoutID, null);

                // The view named by numberResourceID receives the plan name, not a number.
                holder.name = (TextView) convertView.findViewById(numberResourceID);
                holder.amount = (TextView) convertView.findViewById(amountResourceID);
                holder.description = (TextView) convertView.findViewById(descriptionResourceID);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String name = "";
            // The name stays empty when no helper is returned or the subscription's plan ID
            // resolves to no plan.
            BraintreeHelper bh = BraintreeHelper.getInstance(User.i().getCustomerID());
            PlanObject p = null;
            if (bh != null)
            {
                p = bh.getPlan(subscription.getPlanId());
            }
            if (p != null)
            {
                name = p.getName();
            }
            holder.name.setText(name);
            // The currency comes from the user, not the subscription; a price of 19.00 with
            // currency "eur" reads "19.00 EUR".
            holder.amount.setText(subscription.getPrice() + " " + User.i().getCurrency().toUpperCase());

            String desc = "";
            if (priceObject != null)
            {
                desc = getDescription(priceObject, subscription.getNextBillingDate());
            }
            if (desc != null && !desc.isEmpty())
            {
                // Every hyphen becomes an en dash, as in the plan list.
                desc=desc.replaceAll("-", "\u2013");
                try {
                    if (holder.description.getVisibility() != View.VISIBLE) {
                        holder.description.setVisibility(View.VISIBLE);
                    }
                    holder.description.setText(desc);
                }catch (Exception e)
                {
                }
            }
            else
            {
                // As with plans, a recycled row keeps no old text.
                holder.description.setVisibility(View.GONE);
            }
        }catch (Exception e)
        {
            // Guard.g gives Log.e an empty string when the exception has no message.
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()));
        }
        return convertView;
    }

    //endregion

    //region Private

    private String getDescription(ConsultPriceObject cpo, Calendar renews)
    {
        // Stays empty for a price object that is not a subscription, which makes getView hide the
        // description line.
        String desc = "";
        Resources res = context.getResources();
        // Renewal dates print as day.month.year with a two-digit day and month and a four-digit
        // year.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");

        if (cpo.isSubscription())
        {
            if (cpo.hasUnlimitedSubscriptions())
            {
                // The unlimited text gets the used count twice: once as a value and once, through
                // Guard.g, to choose the plural of the visits word, so a null count picks the
                // plural form for zero.
                desc += String.format(res.getString(R.string.subsctiptions_used_unlimited)
                        , cpo.getUsedConsults()
                        , res.getQuantityString(R.plurals.e_visits, Guard.g(cpo.getUsedConsults())));
            }
            else {
                // The limited text shows the used count and the limit string, but the plural is
                // chosen by the numeric limit, so with 2 used of 5 the word agrees with 5.
                desc += String.format(res.getString(R.string.subsctiptions_used_limited)
                        , cpo.getUsedConsults(), cpo.getConsultsLimitString()
                        , res.getQuantityString(R.plurals.e_visits_of, Guard.g(cpo.getConsultsLimitNumber())));
            }
            // A null renewal date throws here and is swallowed, and the line break goes with it.
            try {
                desc += "\n" + String.format(res.getString(R.string.subsctiption_renews), sdf.format(renews.getTime()));
            }catch (Exception e)
            {
                //no renewal date available
            }
        }
        return desc;
    }

    //endregion



    //region Private class

    private class ViewHolder {
        TextView amount, name, description;
    }

    //endregion
}
