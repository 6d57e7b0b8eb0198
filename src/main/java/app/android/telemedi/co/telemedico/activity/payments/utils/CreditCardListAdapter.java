/*
 * Shows a list of Braintree credit cards, one row per card, with the number masked down to its
 * last four digits and the expiry as month and year. The caller supplies the row layout and the
 * IDs of its two text views. getView inflates that layout for each new row and caches the text
 * views in a ViewHolder kept in the row's tag. On recycled rows it only rewrites the text. Item
 * IDs are list positions.
 */
package app.android.telemedi.co.telemedico.activity.payments.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.android.telemedi.co.telemedico.user.Preferences;

import com.braintreegateway.CreditCard;
import com.braintreegateway.PaymentMethod;

import java.util.List;

public class CreditCardListAdapter extends BaseAdapter
{
    //region Data members
    protected static final String LOGTAG = "CreditCardListAdapter";

    /**
     * Held as passed in and read on every getCount and getView call, so a change to it shows only
     * once the list view is told to refresh.
     */
    private List<CreditCard> cardList;
    private LayoutInflater inflater;
    private Context context;

    private Preferences prefs;

    /**
     * Layout inflated for each new row; it must contain TextViews with numberResourceID and
     * dateResourceID, or the casts and setText calls in getView fail.
     */
    int viewLayoutID;
    int numberResourceID;
    int dateResourceID;

    //endregion

    //region Constructor

    public CreditCardListAdapter(Context context, List<CreditCard> cardList, int viewLayoutID, int numberResourceID, int dateResourceID, Preferences prefs) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.cardList = cardList;
        this.viewLayoutID = viewLayoutID;
        this.numberResourceID = numberResourceID;
        this.dateResourceID = dateResourceID;
        this.prefs = prefs;
    }

    //endregion

    //region Overriden methods from BaseAdapter

    @Override
    public int getCount() {
        return cardList.size();
    }

    @Override
    public Object getItem(int position) {
        return cardList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The ID is the row position, so it does not stay tied to one card if the list changes
        // order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        final CreditCard card = cardList.get(position);
        if (convertView == null) {
            holder = new ViewHolder();
            // With a null parent the root layout parameters of the inflated row are not applied
            // from a parent.
            convertView = inflater.inflate(viewLayoutID, null);

            holder.card = card;

            holder.number = (TextView) convertView.findViewById(numberResourceID);
            holder.date = (TextView) convertView.findViewById(dateResourceID);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String last4 = card.getLast4();
        String month = card.getExpirationMonth();
        String year = card.getExpirationYear();

        // With last4 "1234" the row reads "**** **** **** 1234".
        holder.number.setText("**** **** **** " + last4);
        holder.date.setText(month + " / " + year);

        return convertView;
    }

    //endregion

    //region Private class

    private class ViewHolder {
        /**
         * Caches the row's views so a recycled row skips findViewById.
         */
        TextView number, date;
        PaymentMethod card;
    }

    //endregion

}
