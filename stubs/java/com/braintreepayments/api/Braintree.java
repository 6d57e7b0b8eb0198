// Stand-in for the Braintree Android SDK v1 (not served by any registry): the client side of the
// billing service, which turns card details into a payment method nonce. It answers unpaid:
// tokenize gives no nonce, unless a test has supplied one through setNonceForTests.
package com.braintreepayments.api;

import android.content.Context;

import com.braintreepayments.api.models.CardBuilder;

import java.util.ArrayList;
import java.util.List;

public class Braintree {

    public interface PaymentMethodNonceListener {
        void onPaymentMethodNonce(String paymentMethodNonce);
    }

    private static String nonceForTests;

    private final List<PaymentMethodNonceListener> listeners = new ArrayList<PaymentMethodNonceListener>();

    private Braintree() {
    }

    public static Braintree getInstance(Context context, String clientToken) {
        return new Braintree();
    }

    /**
     * For tests only: the nonce that tokenize hands to the listeners (null: none, as unpaid).
     * Nothing in the app calls this.
     */
    public static synchronized void setNonceForTests(String nonce) {
        nonceForTests = nonce;
    }

    public synchronized void addListener(PaymentMethodNonceListener listener) {
        listeners.add(listener);
    }

    /**
     * Unpaid: the listeners get no nonce, unless a test has set one.
     */
    public void tokenize(CardBuilder cardBuilder) {
        String nonce;
        List<PaymentMethodNonceListener> targets;
        synchronized (Braintree.class) {
            nonce = nonceForTests;
        }
        if (nonce == null) {
            return;
        }
        synchronized (this) {
            targets = new ArrayList<PaymentMethodNonceListener>(listeners);
        }
        for (PaymentMethodNonceListener listener : targets) {
            listener.onPaymentMethodNonce(nonce);
        }
    }
}
