/*
 * Manages one payment customer's cards and subscriptions through the Braintree server gateway and
 * the Android client SDK, and loads subscription plans from the app's API. The gateway is built
 * lazily, once, from stored credentials or credentials fetched from the API. Helpers are kept per
 * customer id, but the payment-method, card and subscription caches are static and shared by all
 * of them. Every mutating call finishes by calling retriveCustomer, which reloads the customer and
 * rebuilds those caches.
 */
package app.android.telemedi.co.telemedico.util.payments;

import android.util.Log;

import app.android.telemedi.co.telemedico.api.API;
import app.android.telemedi.co.telemedico.api.Guard;
import app.android.telemedi.co.telemedico.api.async.ServerResponse;
import app.android.telemedi.co.telemedico.application.App;
import app.android.telemedi.co.telemedico.domain.BrainTreeCredentialsObject;
import app.android.telemedi.co.telemedico.domain.PlanObject;
import app.android.telemedi.co.telemedico.user.Preferences;
import app.android.telemedi.co.telemedico.util.JSONParser;

import com.braintreegateway.BraintreeGateway;
import com.braintreegateway.ClientTokenRequest;
import com.braintreegateway.CreditCard;
import com.braintreegateway.Customer;
import com.braintreegateway.CustomerSearchRequest;
import com.braintreegateway.Environment;
import com.braintreegateway.PaymentMethod;
import com.braintreegateway.PaymentMethodRequest;
import com.braintreegateway.ResourceCollection;
import com.braintreegateway.Result;
import com.braintreegateway.Subscription;
import com.braintreegateway.SubscriptionRequest;
import com.braintreepayments.api.Braintree;
import com.braintreepayments.api.models.CardBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BraintreeHelper {

    protected String LOGTAG = "BraintreeHelper";

    /**
     * Customer id to helper; created on the first getInstance call and filled only by
     * retriveCustomer when a customer is found.
     */
    private static HashMap<String, BraintreeHelper> instances = null;

    /**
     * Static caches keyed by payment-method token, card token and subscription id, shared by every
     * helper, so the last customer loaded decides what they hold.
     */
    private static HashMap<String, PaymentMethod> paymentMethods = new HashMap<>();

    private static HashMap<String, CreditCard> creditCards = new HashMap<>();

    private static HashMap<String, Subscription> subscriptions = new HashMap<>();

    /**
     * Plan id to plan, filled by getPlans; stays null until the first getPlans call.
     */
    private HashMap<String, PlanObject> plans;

    private Customer customer = null;

    private static BraintreeGateway _gateway;

    private BraintreeHelper(){} // CREATE AN INSTNACE WITHOUT INITIALIZATION (SINGLETON)

    private BraintreeHelper(String customerID){
    }

    public static BraintreeGateway getGateway(){
        // The gateway is built once and reused; credentials changed after that have no effect on
        // it.
        if(_gateway == null){
            BrainTreeCredentialsObject brainTreeCredentialsObject = Preferences.getBrainTreeCredentials();
            // Stored credentials are used unless absent or the merchant id is empty; only then is
            // the API asked for them.
            if(brainTreeCredentialsObject == null || brainTreeCredentialsObject.getMarchantId().isEmpty()){
                ServerResponse serverResponse = API.i().getBrainTreeCredentials();
                brainTreeCredentialsObject = JSONParser.getBrainTreeCredentials(serverResponse.getJsonObject());
            }

            // Always targets the production environment.
            _gateway = new BraintreeGateway(
                    Environment.PRODUCTION,
                    brainTreeCredentialsObject.getMarchantId(),
                    brainTreeCredentialsObject.getPublicKey(),
                    brainTreeCredentialsObject.getPrivateKey()
            );
        }
        return _gateway;
    }

    public static BraintreeHelper getInstance(String customerID){
        if(instances == null)
            instances = new HashMap<>();
        // GET AN INSTANCE IF APPROPRIATE
        if(!instances.containsKey(customerID) || instances.get(customerID) == null){
            // The new helper is stored by retriveCustomer only when the customer exists, so the
            // lookup below yields null when the customer is not found or the search fails.
            BraintreeHelper bh = new BraintreeHelper();
            // RETRIEVE CUSTOMER
            bh.retriveCustomer(customerID);
        }
        return instances.get(customerID);
    }

    public static BraintreeHelper i(String customerID){
        return getInstance(customerID);
    }

    /**
     * Searches the gateway by customer id, registers this helper, then rebuilds the payment-method
     * and card caches from the customer's payment methods. Returns true only if the whole pass
     * completes; when no customer is found, reading its payment methods throws, the exception is
     * logged, and the result is false.
     */
    public boolean retriveCustomer(String customerID){
        boolean status = false;
        try {

            // Retrieve the customer by id
            CustomerSearchRequest customerSearchRequest =
                    new CustomerSearchRequest().id().is(customerID);

            ResourceCollection<Customer> customers =
                    BraintreeHelper.getGateway().customer().search(customerSearchRequest);

            // Takes the first match when the search reports any results.
            if (customers.getMaximumSize() > 0)
                customer = customers.getFirst();

            // An existing entry for the id is kept, so a second helper for the same customer is
            // not registered.
            if(customer != null)
                if(!instances.containsKey(customerID))
                    instances.put(customerID, this);

            // Cache the payment methods for easy access for app
            paymentMethods.clear();
            creditCards.clear();
            // Subscriptions are collected only from credit cards, and that map is not cleared
            // here, so entries from earlier loads remain.
            for(PaymentMethod pm : customer.getPaymentMethods()){
                paymentMethods.put(pm.getToken(), pm);
                // The inner try lets one failing payment method be logged while the others are
                // still cached.
                try {
                    if(pm instanceof CreditCard){
                        CreditCard cc = (CreditCard) pm;
                        creditCards.put(cc.getToken(), cc);
                        for(Subscription s : cc.getSubscriptions()){
                            subscriptions.put(s.getId(), s);
                        }
                    }
                }catch(Exception e){
                    Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
                }
            }
            status = true;
        }catch(Exception e){

            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        }
        return status;
    }

    public boolean hasValidCustomer(){
        return customer != null;
    }

    public Customer getCustomer(){
        return customer;
    }

    /**
     * Produces a client token tied to the customer, which the client SDK needs before it can
     * tokenize a card.
     */
    private String getClientToken(String aCustomerId) {
        // NEEDED ?
        BraintreeHelper.getGateway().clientToken().generate();
        ClientTokenRequest clientTokenRequest = new ClientTokenRequest()
                .customerId(aCustomerId);

        return BraintreeHelper.getGateway().clientToken().generate(clientTokenRequest);
    }

    /**
     * True only when the token is cached with a non-null value.
     */
    public boolean hasValidPaymentMethod(String token){
        return paymentMethods.containsKey(token) && paymentMethods.get(token) != null;
    }

    public PaymentMethod getPaymentMethod(String token){
        return paymentMethods.get(token);
    }

    public boolean hasValidCreditCard(String token){
        return creditCards.containsKey(token) && creditCards.get(token) != null;
    }

    public CreditCard getCreditCard(String token){
        return creditCards.get(token);
    }

    /**
     * Written by the nonce listener and read by the wait loop in addCreditCard.
     */
    String nonce = null;

    /**
     * Set by the timer thread in addCreditCard once 30 seconds have passed.
     */
    boolean addCreditCardTimeout;

    /**
     * Tokenizes the card on the device to get a nonce, then creates the payment method on the
     * server with the card details and that nonce. Returns the new token, or null if any step
     * throws. The caches are reloaded either way.
     */
    public String addCreditCard(
            String number,
            String expirationMonth,
            String expirationYear,
            String cvc,
            String cardholderName,
            String postalCode,
            String streetAddress){
        String token = null;
        // Spaces are stripped, so "4111 1111 1111 1111" is sent as "4111111111111111".
        String s = number.replace(" ","");
        try{
            String clientToken = getClientToken(customer.getId());
            Braintree braintree = Braintree.getInstance(App.i().getApplicationContext(), clientToken);
            braintree.addListener(new Braintree.PaymentMethodNonceListener() {
                @Override
                public void onPaymentMethodNonce(String paymentMethodNonce) {
                    // Keep the nonce for the payment method request below
                    nonce = paymentMethodNonce;
                }
            });
            CardBuilder cardBuilder = new CardBuilder()
                    .cardNumber(s)
                    .expirationMonth(expirationMonth)
                    .expirationYear(expirationYear)
                    .cvv(cvc);
            // Tokenizing is asynchronous; the nonce arrives later through the listener registered
            // above.
            braintree.tokenize(cardBuilder);

            addCreditCardTimeout = false;
            // OPERATE THREAD AND TIMEOUT HERE
            (new Thread(new Runnable(){
                @Override
                public void run(){
                    // Waits 30000 ms on the Runnable's own monitor; nothing in this class notifies
                    // it, so the wait lasts the full 30 seconds unless the thread is interrupted.
                    synchronized (this){
                        try{
                            wait(30000);
                            addCreditCardTimeout = true;
                        }catch(InterruptedException ie){
                            Log.i(LOGTAG, Guard.g(ie.getLocalizedMessage()), ie);
                        }
                    }
                }
            })).start();

            // Spins until the nonce arrives or the timer thread sets the timeout flag.
            while(nonce == null && !addCreditCardTimeout){
                //hard pause .. @TODO Work with threads and timeout
            }

            // Sends the nonce along with the card details and billing address; the nonce is null
            // if the wait ended by timeout.
            PaymentMethodRequest request = new PaymentMethodRequest()
                    .customerId(customer.getId())
                    .number(s)
                    .expirationMonth(expirationMonth)
                    .expirationYear(expirationYear)
                    .cvv(cvc)
                    .cardholderName(cardholderName)
                    .billingAddress()
                        .postalCode(postalCode)
                        .streetAddress(streetAddress)
                        .done()
                    .paymentMethodNonce(nonce);

            Result<? extends PaymentMethod> result = BraintreeHelper.getGateway()
                    .paymentMethod().create(request);

            token = result.getTarget().getToken();

        }catch(Exception e){
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        }

        retriveCustomer(customer.getId());

        // token returned for naming in app
        return token;
    }

    /**
     * Deletion errors are logged and dropped; the caches are reloaded either way.
     */
    public void removeCreditCard(String token){
        try{
            BraintreeHelper.getGateway()
                    .paymentMethod()
                    .delete(token);
        }catch(Exception e){
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        }
        retriveCustomer(customer.getId());
    }

    public boolean hasValidSubscription(String token){
        return subscriptions.containsKey(token) && subscriptions.get(token) != null;
    }

    public Subscription getSubscription(String token){
        return subscriptions.get(token);
    }

    /**
     * Creates a subscription for the plan, charged to the given payment method under the given
     * merchant account. Returns the new subscription id, or null if the call throws.
     */
    public String addSubscription(String paymentMethodToken, String merchantAccountId, String planId){
        String token = null;
        try{
            SubscriptionRequest request = new SubscriptionRequest()
                    .paymentMethodToken(paymentMethodToken)
                    .merchantAccountId(merchantAccountId)
                    .planId(planId);

            Result<? extends Subscription> result = BraintreeHelper.getGateway()
                    .subscription().create(request);

            token = result.getTarget().getId();
        }catch(Exception e){
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        }

        retriveCustomer(customer.getId());

        // token returned for naming in app
        return token;
    }

    /**
     * Errors are logged and dropped; the caches are reloaded either way.
     */
    public void removeSubscription(String token){
        try{

            BraintreeHelper.getGateway()
                    .subscription()
                    .delete(customer.getId(), token);
        }catch(Exception e){
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        }
        retriveCustomer(customer.getId());
    }

    /**
     * Fetches the plans from the API and adds any unseen ids to the plan map; an id already
     * present keeps its first object. The returned list is built from the map, so when the fetch
     * fails the previously cached plans come back, in HashMap order.
     */
    public List<PlanObject> getPlans(){
        List<PlanObject> result = new ArrayList<>();
        if(plans == null){
            plans = new HashMap<>();
        }
        try{

            ServerResponse sr = API.i().getPlans();
            List<PlanObject> resultplans = JSONParser.getPlans(sr.getJsonObject());
            result.addAll(resultplans);

            for(PlanObject p : resultplans) {
                if(!plans.containsKey(p.getId())){
                    plans.put(p.getId(), p);
                }
            }
        }catch(Exception e){
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        }

        result = new ArrayList<>(plans.values());

        return result;
    }

    public PlanObject getPlan(String id){
        PlanObject result = null;
        // Fetches only when no getPlans call has run yet; after a failed first fetch the map is
        // empty but non-null, so later lookups do not fetch again.
        if(plans == null){
            getPlans();
        }
        // Unknown ids give null.
        if((plans != null) && (plans.containsKey(id))){
            result = plans.get(id);
        }

        return result;
    }
}
