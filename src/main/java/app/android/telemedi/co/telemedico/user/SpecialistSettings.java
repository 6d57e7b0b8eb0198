package app.android.telemedi.co.telemedico.user;

/**
 * Per-user settings of a specialist, stored by Preferences.
 */
public class SpecialistSettings {

    /**
     * Empty until set, so a fresh object gives no null.
     */
    private String email = "";

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
