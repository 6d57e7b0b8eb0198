/*
 * Holds a billing plan's settings as public fields with matching getters and no logic of its own.
 * Strings start empty, billingFrequency starts at 1 and the trial unit at "day", while the
 * optional Integers, timestamps and lists start null, meaning unset.
 */
package app.android.telemedi.co.telemedico.domain;

import java.util.Calendar;
import java.util.List;

public class PlanObject {

    public String id = "";
    public String merchantId = "";
    /**
     * A null Integer means unset; callers must check for null before unboxing.
     */
    public Integer billingDayOfMonth = null;
    public Integer billingFrequency = 1;
    public String currencyIsoCode = "";
    public String description = "";
    public String name = "";
    public Integer numberOfBillingCycles = null;
    /**
     * Kept as text exactly as received, not parsed into a number.
     */
    public String price = "";
    public Integer trialDuration = null;
    public String trialDurationUnit = "day";
    public Calendar createdAt = null;
    public Calendar updatedAt = null;
    /**
     * These lists start null rather than empty, so callers must check before iterating.
     */
    public List<Object> addOns = null;
    public List<Object> discounts = null;
    public List<Object> plans = null;

    public String getId() {
        return id;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public Integer getBillingDayOfMonth() {
        return billingDayOfMonth;
    }

    public Integer getBillingFrequency() {
        return billingFrequency;
    }

    public String getCurrencyIsoCode() {
        return currencyIsoCode;
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    public Integer getNumberOfBillingCycles() {
        return numberOfBillingCycles;
    }

    public String getPrice() {
        return price;
    }

    public Integer getTrialDuration() {
        return trialDuration;
    }

    public String getTrialDurationUnit() {
        return trialDurationUnit;
    }

    public Calendar getCreatedAt() {
        return createdAt;
    }

    public Calendar getUpdatedAt() {
        return updatedAt;
    }

    public List<Object> getAddOns() {
        return addOns;
    }

    public List<Object> getDiscounts() {
        return discounts;
    }

    public List<Object> getPlans() {
        return plans;
    }
}
