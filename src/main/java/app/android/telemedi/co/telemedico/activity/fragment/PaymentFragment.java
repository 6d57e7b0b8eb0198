/*
 * Shows the user's credit card in a list of at most one row and lets a long press remove it.
 * listRefreshRunnable runs on a new thread from onResume and from onEventMainThread. It looks the
 * card up through BraintreeHelper by the user's card ID, refills cardList (the list the adapter
 * reads) and notifies the adapter on the UI thread. A long press removes the card through
 * BraintreeHelper and the API in an AsyncTask, reloads the user and posts a FragmentRefreshRequest
 * that triggers a reload. Views and cardList come from onCreateView, which must run before
 * onResume.
 */
package app.android.telemedi.co.telemedico.activity.fragment;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import app.android.telemedi.co.telemedico.R;
import app.android.telemedi.co.telemedico.activity.CompositeUserAccountActivity;
import app.android.telemedi.co.telemedico.activity.base.BaseActionBarActivity;
import app.android.telemedi.co.telemedico.activity.base.WaitingFragment;
import app.android.telemedi.co.telemedico.activity.fragment.utils.FragmentRefreshRequest;
import app.android.telemedi.co.telemedico.activity.payments.AddCreditCardActivity;
import app.android.telemedi.co.telemedico.activity.payments.utils.CreditCardListAdapter;
import app.android.telemedi.co.telemedico.api.API;
import app.android.telemedi.co.telemedico.api.Guard;
import app.android.telemedi.co.telemedico.api.async.ServerResponse;
import app.android.telemedi.co.telemedico.application.App;
import app.android.telemedi.co.telemedico.user.User;
import app.android.telemedi.co.telemedico.util.JSONParser;
import app.android.telemedi.co.telemedico.util.ShowcaseViews;
import app.android.telemedi.co.telemedico.util.payments.BraintreeHelper;

import com.braintreegateway.CreditCard;
import com.stripe.Stripe;
import com.stripe.android.compat.AsyncTask;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Credit card section fragment.
 */
public class PaymentFragment extends WaitingFragment {

    public PaymentFragment() {
        super();

        LOGTAG = PaymentFragment.class.getSimpleName();
    }

    private Button button;
    private ListView listView;

    /**
     * Shared by the adapter, the loading thread and the removal task; each load clears it and adds
     * at most one card.
     */
    private List<CreditCard> cardList = null;
    private CreditCardListAdapter creditCardListAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payment, container,
                false);

        listView = (ListView) view.findViewById(R.id.listView);
        button = (Button) view.findViewById(R.id.buttonAddCard);
        // Global Stripe variable
        Stripe.apiKey = getResources().getString(R.string.stripe_publishable_key);

        cardList = new ArrayList<CreditCard>();

        // The adapter reads cardList directly, so list changes appear only after
        // notifyDataSetChanged.
        creditCardListAdapter = new CreditCardListAdapter(getActivity(),
                cardList, R.layout.listview_element_credit_card, R.id.textName, R.id.textViewDate, null);

        listView.setAdapter(creditCardListAdapter);
        listView.setOnItemLongClickListener(new CreditCardListLongClickListener());
        // A tap only clears any checked row and asks for a relayout; removal happens only on long
        // press.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(final AdapterView<?> av, final View v, int pos, final long id) {
                listView.clearChoices();
                listView.requestLayout();
            }
        });

        super.initView(view);

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Registers before the first load so the FragmentRefreshRequest posted after a removal
        // reaches onEventMainThread; onPause undoes this.
        EventBus.getDefault().register(this);
        this.refresh();
        new Thread(listRefreshRunnable).start();
    }

    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    /**
     * Runnable asking cloud for CreditCard list.
     */
    Runnable listRefreshRunnable = new Runnable() {

        // A found card is added and the waiting layout hidden. If none is found while a card ID is
        // set, the empty-list message is shown. An empty card ID leaves the list cleared, with no
        // message and the waiting layout untouched. If BraintreeHelper.getInstance returns null
        // the list keeps its old contents, yet the adapter is still notified.
        @Override
        public void run() {
            try {

                // The spinner appears only when nothing is listed yet and a card is expected, so a
                // reload over an existing row does not show it.
                if (cardList.size() == 0 && !User.i().getCardID().isEmpty()) {
                    showWaitingSpinner(true);
                }

                BraintreeHelper braintreeHelper = BraintreeHelper.getInstance(User.i().getCustomerID());
                if (braintreeHelper != null) {

                    // Loads the customer only when the helper lacks a valid one; the second check
                    // below covers a retrieve that still leaves none, in which case cc stays null.
                    if (!braintreeHelper.hasValidCustomer()) {
                        braintreeHelper.retriveCustomer(User.i().getCustomerID());
                    }

                    CreditCard cc = null;
                    if (braintreeHelper.hasValidCustomer()) {
                        String cardToken = User.i().getCardID();
                        if (braintreeHelper.hasValidPaymentMethod(cardToken)) {
                            cc = braintreeHelper.getCreditCard(cardToken);
                        }
                    }

                    cardList.clear();
                    if (cc != null) {
                        hideLayoutWaitingHelper();

                        cardList.add(cc);
                    } else if (!User.i().getCardID().isEmpty()) {
                        // Example: a card ID whose payment method is not valid for the customer
                        // shows the empty-list message, while an empty card ID leaves the list
                        // empty without it.
                        showEmptyMessage(App.i().getResources().getString(R.string.credit_card_list_empty), true);
                    }

                }
            } catch (Exception exc) {
                Log.e(LOGTAG, Guard.g(exc.getLocalizedMessage()), exc);
            }  finally {
                try {
                    // If the fragment has been detached, getActivity() returns null and the
                    // resulting exception is logged here instead of escaping the thread.
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            creditCardListAdapter.notifyDataSetChanged();
                        }
                    });
                } catch(Exception exc) {
                    Log.e(LOGTAG, Guard.g(exc.getLocalizedMessage()), exc);
                }
            }
        }
    };

    /**
     * Long click on element to remove element.
     */
    private class CreditCardListLongClickListener implements AdapterView.OnItemLongClickListener {

        /**
         * Removes the long-pressed card off the main thread while the activity shows its waiting
         * state, and returns false so the long click is reported as not consumed.
         */
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position,
                                       long id) {
            AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();

                    // The parent activity is a BaseActionBarActivity, so it can be told to start waiting.
                    ((BaseActionBarActivity)(getActivity())).startWaiting();
                }

                @Override protected String doInBackground(Void... params) {
                    try {

                        // position is the row index at the time of the long press; it is read from
                        // cardList only when the task runs.
                        CreditCard card = cardList.get(position);

                        BraintreeHelper braintreeHelper = BraintreeHelper.getInstance(User.i().getCustomerID());
                        // Removes through Braintree first, then through
                        // API.i().deletePaymentMethod with the same token; an exception at any
                        // step skips every later one, including the list removal.
                        braintreeHelper.removeCreditCard(card.getToken());

                        ServerResponse serverResponse = API.i().deletePaymentMethod(card.getToken());

                        serverResponse.getJsonObject().optBoolean("success", false);

                        // The returned profile replaces the User object, whose card ID refresh and
                        // the next load read.
                        ServerResponse updateUserResponse = API.i().updateProfile(null, null, null, null, null, null, null, null, null, null, "", "", "");
                        User.i().setObject(JSONParser.getUser(updateUserResponse.getJsonObject()));

                        cardList.remove(card);
                        // Subscribers hosted by CompositeUserAccountActivity, this fragment
                        // included when hosted there, answer on the main thread with refresh and a
                        // new load.
                        EventBus.getDefault().post(new FragmentRefreshRequest(CompositeUserAccountActivity.class));

                    } catch (Exception exc) {
                        Log.e(LOGTAG, Guard.g(exc.getLocalizedMessage()), exc);
                    }

                    return null;
                }

                // Runs on the UI thread after doInBackground, which always returns null.
                @Override protected void onPostExecute(String result) {
                    super.onPostExecute(result);

                    // The parent activity is a BaseActionBarActivity, so it can be told to stop waiting.
                    ((BaseActionBarActivity) (getActivity())).stopWaiting();

                    if (result != null && !result.isEmpty()) {

                    }
                }
            };
            task.execute();

            return false;
        }
    }


    /**
     * The new card shows up after the next load, which onResume starts when this fragment comes
     * back into view.
     */
    public void onAddCard(final View view) {
        Intent intent = new Intent(getActivity(), AddCreditCardActivity.class);
        startActivity(intent);
    }

    public void refresh() {
        // The add button shows only when no card is on file: an empty card ID gives VISIBLE, and
        // any card ID gives GONE.
        button.setVisibility(!User.i().getCardID().isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onFragmentClick(View view) {
        super.onFragmentClick(view);

        switch (view.getId()) {
            case R.id.buttonAddCard:
                onAddCard(view);
                break;

            default:
                break;
        }
    }

    public void onEventMainThread(FragmentRefreshRequest event) {
        // Reacts only when the event names the class of the activity hosting this fragment, so
        // requests aimed at other screens are ignored.
        if (getActivity().getClass().equals(event.getType())){
            refresh();
            new Thread(listRefreshRunnable).start();
        }
    }

    @Override
    public void showGuide() {
        Resources res = getActivity().getResources();
        // Relies on the visibility last set by refresh, so the button guide appears only when
        // adding is possible; the list guide below can follow it.
        if (button.getVisibility() == View.VISIBLE) {
            new ShowcaseViews.Builder(getActivity())
                    .setStyle(R.style.CustomShowcaseTheme)
                    .addView(new ShowcaseViews.ViewProperties(R.id.buttonAddCard,
                            res.getString(R.string.guide_add_credit_card_button_title),
                            res.getString(R.string.guide_add_credit_card_button_description)))
                    .setDisableGuidedView()
                    .show();
        }
        if (cardList.size() > 0) {
            new ShowcaseViews.Builder(getActivity())
                    .setStyle(R.style.CustomShowcaseTheme)
                    .addView(new ShowcaseViews.ViewProperties(R.id.listview_element_credit_card,
                            res.getString(R.string.guide_credit_card_list_title),
                            res.getString(R.string.guide_credit_card_list_description)))
                    .setDisableGuidedView()
                    .show();
        }
    }
}
