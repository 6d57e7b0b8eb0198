package app.android.telemedi.co.telemedico.user;

/**
 * User name and password pair as stored by Preferences.
 */
public class CredentialsObject {

    /**
     * Set only in the constructor. There are no setters, so a change needs a new object.
     */
    private String userName;
    private String password;

    public CredentialsObject(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }
}
