// Stand-in for the Braintree Android SDK v1 (not served by any registry): the card details given
// to Braintree.tokenize through its chained builder calls; as billing answers unpaid, nothing
// reads them.
package com.braintreepayments.api.models;

public class CardBuilder {

    public CardBuilder cardNumber(String cardNumber) {
        return this;
    }

    public CardBuilder expirationMonth(String expirationMonth) {
        return this;
    }

    public CardBuilder expirationYear(String expirationYear) {
        return this;
    }

    public CardBuilder cvv(String cvv) {
        return this;
    }
}
