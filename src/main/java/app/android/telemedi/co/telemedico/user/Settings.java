/*
 * Holds a patient's email, card number, height and weight as plain fields with getters and
 * setters.
 */
package app.android.telemedi.co.telemedico.user;

/**
 * Per-user settings of a patient, stored by Preferences.
 */
public class Settings {

    private String email = "";
    private String creditCardNumber = "";
    /**
     * Height and weight stay at -1 until a value is set.
     */
    private float height = -1f;
    private float weight = -1f;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCreditCardNumber() {
        return creditCardNumber;
    }

    public void setCreditCardNumber(String creditCardNumber) {
        this.creditCardNumber = creditCardNumber;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public float getWeight() {
        return weight;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }
}
