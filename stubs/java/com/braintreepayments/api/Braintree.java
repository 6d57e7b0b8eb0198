// Stand-in for the Braintree Android SDK v1 (not served by any registry): the client side of the
// billing service, which turns card details into a payment method nonce. It answers unpaid:
// tokenize gives no nonce, so no listener is ever called.
package com.braintreepayments.api;

import android.content.Context;

import com.braintreepayments.api.models.CardBuilder;

public class Braintree {

    public interface PaymentMethodNonceListener {
        void onPaymentMethodNonce(String paymentMethodNonce);
    }

    private Braintree() {
    }

    public static Braintree getInstance(Context context, String clientToken) {
        return new Braintree();
    }

    /**
     * Dropped here, while the SDK keeps listeners to call with a nonce.
     */
    public void addListener(PaymentMethodNonceListener listener) {
    }

    /**
     * Unpaid: the listeners get no nonce.
     */
    public void tokenize(CardBuilder cardBuilder) {
    }
}
