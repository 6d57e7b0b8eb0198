// Stand-in for the old Stripe Android SDK (not served by any registry): the card model that
// holds a card form's values and checks them (number, expiry date, CVC).
package com.stripe.android.model;

import java.util.Calendar;

public class Card {
    private final String number;
    private final Integer expMonth;
    private final Integer expYear;
    private final String cvc;
    private String name;
    private final String addressLine1;
    private final String addressZip;

    /**
     * The number is kept without the spaces and dashes a form puts in it.
     */
    public Card(String number, Integer expMonth, Integer expYear, String cvc, String name,
                String addressLine1, String addressLine2, String addressCity, String addressState,
                String addressZip, String addressCountry) {
        this.number = number == null ? null : number.replace(" ", "").replace("-", "");
        this.expMonth = expMonth;
        this.expYear = expYear;
        this.cvc = cvc == null ? null : cvc.trim();
        this.name = name;
        this.addressLine1 = addressLine1;
        // addressLine2, addressCity, addressState and addressCountry are dropped in this stub,
        // unlike the Stripe Card, which keeps every field.
        this.addressZip = addressZip;
    }

    /**
     * True when the number, the expiry date and the CVC are all valid.
     */
    public boolean validateCard() {
        return validNumber() && validExpiryDate() && validCVC();
    }

    /**
     * 12 to 19 digits passing the Luhn checksum.
     */
    private boolean validNumber() {
        if (number == null || !number.matches("[0-9]{12,19}")) {
            return false;
        }
        int sum = 0;
        boolean twice = false;
        for (int i = number.length() - 1; i >= 0; i--) {
            int digit = number.charAt(i) - '0';
            if (twice) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
            twice = !twice;
        }
        return sum % 10 == 0;
    }

    /**
     * Month 1 to 12, year of 2 or 4 digits, not before the current month.
     */
    private boolean validExpiryDate() {
        if (expMonth == null || expYear == null || expMonth < 1 || expMonth > 12 || expYear < 0) {
            return false;
        }
        int year = expYear < 100 ? 2000 + expYear : expYear;
        if (year > 9999) {
            return false;
        }
        Calendar now = Calendar.getInstance();
        int thisYear = now.get(Calendar.YEAR);
        int thisMonth = now.get(Calendar.MONTH) + 1;
        return year > thisYear || (year == thisYear && expMonth >= thisMonth);
    }

    /**
     * 3 or 4 digits.
     */
    private boolean validCVC() {
        return cvc != null && cvc.matches("[0-9]{3,4}");
    }

    public String getNumber() {
        return number;
    }

    public Integer getExpMonth() {
        return expMonth;
    }

    public Integer getExpYear() {
        return expYear;
    }

    public String getCVC() {
        return cvc;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddressLine1() {
        return addressLine1;
    }

    public String getAddressZip() {
        return addressZip;
    }
}
