/*
 * Shows the plans available to the current Braintree customer and subscribes the user to the one
 * tapped. Each onResume starts a plain thread that runs listRefreshRunnable. That runnable loads
 * the customer if needed, fetches the plans, sorts them by price, and refills planList on the UI
 * thread, where the adapter is then notified. A tap runs an AsyncTask that adds the subscription
 * with the user's stored card ID. It writes the subscription and plan IDs to the profile and posts
 * a FragmentRefreshRequest for CompositeUserAccountActivity. The screen then closes, clearing the
 * free-consultation preference that AddCreditCardActivity uses to route users here.
 */
package app.android.telemedi.co.telemedico.activity.payments;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.android.telemedi.co.telemedico.R;
import app.android.telemedi.co.telemedico.activity.CompositeUserAccountActivity;
import app.android.telemedi.co.telemedico.activity.base.BaseActivity;
import app.android.telemedi.co.telemedico.activity.fragment.utils.FragmentRefreshRequest;
import app.android.telemedi.co.telemedico.activity.payments.utils.PlanListAdapter;
import app.android.telemedi.co.telemedico.api.API;
import app.android.telemedi.co.telemedico.api.Guard;
import app.android.telemedi.co.telemedico.api.Utils;
import app.android.telemedi.co.telemedico.api.async.ServerResponse;
import app.android.telemedi.co.telemedico.application.App;
import app.android.telemedi.co.telemedico.domain.PlanObject;
import app.android.telemedi.co.telemedico.user.User;
import app.android.telemedi.co.telemedico.util.JSONParser;
import app.android.telemedi.co.telemedico.util.payments.BraintreeHelper;

import com.stripe.Stripe;
import com.stripe.android.compat.AsyncTask;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AddSubscriptionActivity extends BaseActivity {

    private ListView listView = null;
    private PlanListAdapter planListAdapter = null;

    private List<PlanObject> planList = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOGTAG = "AddSubscriptionActivity";
        analyticsDescrition = "User add subscription view";
        Stripe.apiKey = this.getResources().getString(R.string.stripe_publishable_key);
        this.setContentView(R.layout.activity_add_subscription);
        this.listView = (ListView) this.findViewById(R.id.listView);
        // The list is refilled in place with clear then addAll rather than reassigned, so the
        // object given to the adapter stays the one that holds the plans.
        this.planList = new ArrayList<PlanObject>();

        this.planListAdapter = new PlanListAdapter(this,
                this.planList,
                R.layout.listview_element_plan,
                R.id.textName,
                R.id.textAmount,
                R.id.textDescription,
                prefs);
        this.listView.setAdapter(this.planListAdapter);
        this.listView.setOnItemClickListener(new PlanListItemClickListener());
    }


    @Override
    protected void onResume() {
        super.onResume();
        this.startWaiting();
        // Plans reload on every resume, including returns from other screens. The finally block of
        // the runnable ends the waiting state started here.
        new Thread(this.listRefreshRunnable).start();
    }

    Runnable listRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                BraintreeHelper braintreeHelper = BraintreeHelper.getInstance(User.i().getCustomerID());
                if (braintreeHelper != null) {
                    AddSubscriptionActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AddSubscriptionActivity.this.startWaiting();
                        }
                    });
                    // The customer is fetched only when the helper lacks a valid one. If it is
                    // still not valid afterwards, plans stays null and planList keeps its previous
                    // contents.
                    if (!braintreeHelper.hasValidCustomer()) {
                        braintreeHelper.retriveCustomer(User.i().getCustomerID());
                    }
                    List<PlanObject> plans = null;
                    if (braintreeHelper.hasValidCustomer()) {
                        plans = braintreeHelper.getPlans();
                    }

                    if (plans != null) {
                        // The sort is ascending by price parsed as a float, so 9.99 comes before
                        // 19.99 even though the strings would order the other way. A price that
                        // fails to parse makes its pair compare as equal.
                        Collections.sort(plans,
                                new Comparator<PlanObject>() {
                                    @Override
                                    public int compare(PlanObject lhs, PlanObject rhs) {
                                        int result = 0;
                                        try {
                                            Float ilhs = Float.parseFloat(lhs.price);
                                            Float irhs = Float.parseFloat(rhs.price);

                                            result = ilhs.compareTo(irhs);
                                        } catch (Exception e) {
                                            //simply eat it
                                        }
                                        return result;
                                    }
                                });
                        // Cleared and filled on the UI thread; the adapter is told after, in finally.
                        final List<PlanObject> sortedPlans = plans;
                        AddSubscriptionActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AddSubscriptionActivity.this.planList.clear();
                                AddSubscriptionActivity.this.planList.addAll(sortedPlans);
                            }
                        });
                    }
                }
            } catch (Exception e) {
                Log.e(AddSubscriptionActivity.this.LOGTAG, Guard.g(e.getLocalizedMessage()), e);
            } finally {
                // finally runs whether the plans were loaded, absent, or an exception was caught,
                // so the adapter refresh and stopWaiting are posted in each case. Being posted
                // later from the same thread, this runnable runs after the list update on the UI
                // thread.
                try {
                    AddSubscriptionActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AddSubscriptionActivity.this.planListAdapter.notifyDataSetChanged();
                            AddSubscriptionActivity.this.stopWaiting();
                        }
                    });
                } catch (Exception e) {
                    Log.e(AddSubscriptionActivity.this.LOGTAG, Guard.g(e.getLocalizedMessage()), e);
                }
            }
        }
    };

    /**
     * Subscribes the user to the tapped plan in the background and then leaves the screen,
     * whatever the outcome.
     */
    private class PlanListItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    AddSubscriptionActivity.this.startWaiting();
                }

                @Override
                protected String doInBackground(Void... params) {
                    // A null result means success. Any failure returns the generic error text,
                    // which onPostExecute shows.
                    String result = null;
                    String error = App.i().getResources().getString(R.string.subscription_add_error_generic);
                    try {
                        // position is used directly as an index into planList, the list given to
                        // the adapter.
                        PlanObject plan = AddSubscriptionActivity.this.planList.get(position);
                        String planId = plan.getId();
                        // merchant account id is derived from the plan's currency
                        String subId = BraintreeHelper.getInstance(User.i().getCustomerID()).addSubscription(User.i().getCardID(), "telemedi" + plan.getCurrencyIsoCode().toUpperCase(), planId);
                        // For a plan whose currency code is eur, the merchant account passed above
                        // is telemediEUR. A null subscription ID becomes the generic error. The
                        // profile is updated only on success, with the subscription and plan IDs
                        // in the last two positions.
                        if (subId != null) {
                            ServerResponse sr = API.i().updateProfile(null, null, null, null, null, null, null, null, null, null, null, subId, planId);
                            User.i().setObject(JSONParser.getUser(sr.getJsonObject()));
                        } else {
                            result = error;
                        }
                        // This is posted after both success and a null subscription ID. It is
                        // skipped when an exception is thrown earlier in the try block.
                        EventBus.getDefault().post(new FragmentRefreshRequest(CompositeUserAccountActivity.class));//Informs the higher level in view hierarchy about the user status change
                    } catch (Exception e) {
                        Log.e(AddSubscriptionActivity.this.LOGTAG, Guard.g(e.getLocalizedMessage()), e);
                        result = error;
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(String aString) {
                    super.onPostExecute(aString);
                    AddSubscriptionActivity.this.stopWaiting();
                    // Only a non-empty error text is shown; success shows no message.
                    if (aString != null && !aString.isEmpty()){
                        Utils.prompt(aString);
                    }
                    // The screen closes whether or not the subscription succeeded. When the
                    // free-consultation flag is set, it is cleared first, so a later card addition
                    // no longer routes straight here, and the activity finishes; otherwise
                    // onBackPressed is used.
                    if (AddSubscriptionActivity.this.prefs.readUserWantsFreeConsultation()) {
                        AddSubscriptionActivity.this.prefs.saveUserWantsFreeConsultation(false);
                        AddSubscriptionActivity.this.finish();
                    } else {
                        AddSubscriptionActivity.this.onBackPressed();
                    }
                }
            };
            task.execute();
        }
    }
}
