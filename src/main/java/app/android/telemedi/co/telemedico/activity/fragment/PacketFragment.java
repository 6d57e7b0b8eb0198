/*
 * Shows the signed-in user's subscription in a list of at most one row and lets a long press
 * cancel it. listRefreshRunnable runs on a new thread from onResume and from onEventMainThread. It
 * looks the subscription up through BraintreeHelper, refills subscriptionList (the list the
 * adapter reads) and posts notifyDataSetChanged to the UI thread. Cancelling runs in an AsyncTask
 * that goes through BraintreeHelper and the API, reloads the user and posts a
 * FragmentRefreshRequest, which triggers a fresh load. onCreateView must run before onResume,
 * since refresh and the runnable use the views and list it creates.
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
import app.android.telemedi.co.telemedico.activity.payments.AddSubscriptionActivity;
import app.android.telemedi.co.telemedico.activity.payments.utils.SubscriptionListAdapter;
import app.android.telemedi.co.telemedico.api.API;
import app.android.telemedi.co.telemedico.api.Guard;
import app.android.telemedi.co.telemedico.api.async.ServerResponse;
import app.android.telemedi.co.telemedico.application.App;
import app.android.telemedi.co.telemedico.domain.ConsultPriceObject;
import app.android.telemedi.co.telemedico.user.User;
import app.android.telemedi.co.telemedico.util.JSONParser;
import app.android.telemedi.co.telemedico.util.ShowcaseViews;
import app.android.telemedi.co.telemedico.util.payments.BraintreeHelper;

import com.braintreegateway.Subscription;
import com.stripe.Stripe;
import com.stripe.android.compat.AsyncTask;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Subscription section fragment.
 */
public class PacketFragment extends WaitingFragment {

    public PacketFragment() {
        super();

        LOGTAG = "CreditCardListActivity";
    }

    private Button button;
    private ListView listView;

    /**
     * Shared by the adapter, the loading thread and the removal task; each load clears it and adds
     * at most one subscription.
     */
    private List<Subscription> subscriptionList = null;
    private SubscriptionListAdapter subscriptionListAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_packet, container,
                false);

        listView = (ListView) view.findViewById(R.id.listView);
        button = (Button) view.findViewById(R.id.buttonAddSubscription);
        // Global Stripe variable
        Stripe.apiKey = getResources().getString(R.string.stripe_publishable_key);

        subscriptionList = new ArrayList<>();

        // The adapter reads subscriptionList directly, so list changes appear only after
        // notifyDataSetChanged; its price object is set on each load.
        subscriptionListAdapter = new SubscriptionListAdapter(getActivity(),
                subscriptionList, R.layout.listview_element_plan, R.id.textName, R.id.textAmount, R.id.textDescription, null);

        listView.setAdapter(subscriptionListAdapter);
        listView.setOnItemLongClickListener(new SubscriptionListLongClickListener());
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
     * Runnable asking cloud for the subscription list.
     */
    Runnable listRefreshRunnable = new Runnable() {

        // A valid subscription is added and the waiting layout hidden. If none is found but the
        // user still has a card or subscription ID, the waiting layout is hidden over an empty
        // list. With neither ID set, the empty-list message is shown. If
        // BraintreeHelper.getInstance returns null the list keeps its old contents, yet the
        // adapter is still notified.
        @Override
        public void run() {
            try {
                Subscription sub = null;
                // The spinner appears only when nothing is listed yet and a subscription is
                // expected, so a reload over an existing row does not show it.
                if (subscriptionList.size() == 0 && !User.i().getSubscriptionID().isEmpty()) {
                    showWaitingSpinner(true);
                }

                BraintreeHelper braintreeHelper = BraintreeHelper.getInstance(User.i().getCustomerID());
                // Fetched before the helper check; if the request or parsing throws, the catch
                // below logs it and the list keeps its old contents.
                ConsultPriceObject cpo = ConsultPriceObject.parse(API.i().getConsultPrice().getJsonObject());
                if (braintreeHelper != null) {

                    // Loads the customer only when the helper lacks a valid one; the second check
                    // below covers a retrieve that still leaves none, in which case sub stays
                    // null.
                    if (!braintreeHelper.hasValidCustomer()) {
                        braintreeHelper.retriveCustomer(User.i().getCustomerID());
                    }

                    if (braintreeHelper.hasValidCustomer()) {
                        String subscriptionToken = User.i().getSubscriptionID();
                        if (braintreeHelper.hasValidSubscription(subscriptionToken)) {
                            sub = braintreeHelper.getSubscription(subscriptionToken);
                        }
                    }

                    if (subscriptionListAdapter != null) {
                        subscriptionListAdapter.setPriceObject(cpo);
                    }

                    // Example: card ID set, subscription ID empty and no subscription found gives
                    // an empty list with no message; both IDs empty gives the message.
                    subscriptionList.clear();
                    if (sub != null) {
                        hideLayoutWaitingHelper();

                        subscriptionList.add(sub);
                    } else if (!User.i().getCardID().isEmpty() || !User.i().getSubscriptionID().isEmpty()) {
                        hideLayoutWaitingHelper();
                    } else {
                        showEmptyMessage(App.i().getResources().getString(R.string.subscription_list_empty), true);
                    }

                }
            } catch (Exception exc) {
                Log.e(LOGTAG, Guard.g(exc.getLocalizedMessage()), exc);
            }  finally {
                // If the fragment has been detached, getActivity() returns null and the resulting
                // exception is logged here instead of escaping the thread.
                try {
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            subscriptionListAdapter.notifyDataSetChanged();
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
    private class SubscriptionListLongClickListener implements AdapterView.OnItemLongClickListener {

        /**
         * Cancels the long-pressed subscription off the main thread while the activity shows its
         * waiting state, and returns false so the long click is reported as not consumed.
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

                        Subscription sub = subscriptionList.get(position);

                        BraintreeHelper braintreeHelper = BraintreeHelper.getInstance(User.i().getCustomerID());
                        if (braintreeHelper != null) {
                            // Cancels through Braintree first, then through
                            // API.i().deleteSubscription; an exception at any step skips every
                            // later one, including the list removal.
                            braintreeHelper.removeSubscription(sub.getId());
                        }
                        ServerResponse serverResponse = API.i().deleteSubscription(sub.getId());

                        serverResponse.getJsonObject().optBoolean("success", false);

                        // The returned profile replaces the User object, whose card and
                        // subscription IDs refresh and the next load read.
                        ServerResponse updateUserResponse = API.i().updateProfile(null, null, null, null, null, null, null, null, null, null, null, "", "");
                        User.i().setObject(JSONParser.getUser(updateUserResponse.getJsonObject()));

                        subscriptionList.remove(sub);
                        // Subscribers hosted by CompositeUserAccountActivity, this fragment
                        // included when hosted there, answer on the main thread with refresh and a
                        // new load.
                        EventBus.getDefault().post(new FragmentRefreshRequest(CompositeUserAccountActivity.class));

                    } catch (Exception exc) {
                        Log.e(LOGTAG, Guard.g(exc.getLocalizedMessage()), exc);
                    }

                    return null;
                }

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
     * The new subscription shows up after the next load, which onResume starts when this fragment
     * comes back into view.
     */
    public void onAddSubscription(final View view) {
        Intent intent = new Intent(getActivity(), AddSubscriptionActivity.class);
        startActivity(intent);
    }

    /**
     * The add button shows only when a card is on file and no subscription exists: a card ID with
     * an empty subscription ID gives VISIBLE, and an empty card ID gives GONE.
     */
    public void refresh() {
        button.setVisibility(!User.i().getCardID().isEmpty() && User.i().getSubscriptionID().isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onFragmentClick(View view) {
        super.onFragmentClick(view);

        switch (view.getId()) {
            case R.id.buttonAddSubscription:
                onAddSubscription(view);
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
                    .addView(new ShowcaseViews.ViewProperties(R.id.buttonAddSubscription,
                            res.getString(R.string.guide_add_subscription_button_title),
                            res.getString(R.string.guide_add_subscription_description)))
                    .setDisableGuidedView()
                    .show();
        }
        if (subscriptionList.size() > 0) {
            new ShowcaseViews.Builder(getActivity())
                    .setStyle(R.style.CustomShowcaseTheme)
                    .addView(new ShowcaseViews.ViewProperties(R.id.listview_element_plan,
                            res.getString(R.string.guide_subscribe_plan_list_title),
                            res.getString(R.string.guide_subscribe_plan_list_description)))
                    .setDisableGuidedView()
                    .show();
        }
    }
}
