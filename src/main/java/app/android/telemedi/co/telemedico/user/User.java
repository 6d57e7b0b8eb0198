package app.android.telemedi.co.telemedico.user;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.util.Log;

import app.android.telemedi.co.telemedico.api.API;
import app.android.telemedi.co.telemedico.api.Guard;
import app.android.telemedi.co.telemedico.api.Utils;
import app.android.telemedi.co.telemedico.api.async.ServerResponse;
import app.android.telemedi.co.telemedico.application.App;
import app.android.telemedi.co.telemedico.domain.ConsultationObject;
import app.android.telemedi.co.telemedico.domain.SignalObject;
import app.android.telemedi.co.telemedico.domain.UserObject;
import app.android.telemedi.co.telemedico.util.JSONParser;

import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper entity for working with users
 */
public class User {

    private static final int API_KEY = 0;
    private static final String API_SECRET = "YOUR_API_SECRET";

    private static final String LOGTAG = User.class.getName();

    private String userName = "";
    private boolean authenticated = false;
    private JSONObject json = null;
    private UserObject object = null;
    private String session = "";
    private String token = "";
    ConsultationHelper consultationHelper = null;
    SignalObject signal = null;
    private long lastUpdate = 0L;

    /**
     * Value for admin type
     */
    public static int TYPE_ADMIN = 0;

    /**
     * Value for patient type
     */
    public static int TYPE_PATIENT = 1;

    /**
     * Holds the current user instance
     */
    private static class SingletonHolder {
        private static User instance = null;
    }

    /**
     * Let's keep it short
     */
    public static User i() {
        return getInstance();
    }

    /**
     * Gets instance or logs in if it's not logged in already
     *
     * @return  user singleton
     */
    public static User getInstance() {
        // If auto-login does not run, for example offline or without saved credentials, the
        // instance stays null and null is returned.
        if (SingletonHolder.instance == null)
            User.login();
        return SingletonHolder.instance;
    }

    protected User() {
    }

    /**
     * checks if it need to reauthenticate
     */
    public boolean isAuthenticated() {
        return this.authenticated;
    }

    /**
     * Performs login with autologin params if preferences availability and connectivity checked
     *
     */
    public static User login() {
        try {
            // establish if there is a connection
            boolean isConnected = false;
            ConnectivityManager connec = null;
            try {
                // Connectivity lookup failures are logged and treated as offline, so login quietly
                // gives up instead of throwing.
                connec = (ConnectivityManager) App.i().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo in = connec.getActiveNetworkInfo();
                if (in != null && in.isConnectedOrConnecting()) isConnected = true;
                else isConnected = false;
            } catch (Exception ex) {
                Log.i(LOGTAG, Guard.g(ex.getLocalizedMessage()), ex);
            }
            // read values
            if (isConnected && Preferences.readAutologin() && Preferences.hasCredentials()) {
                CredentialsObject credentials = Preferences.readCredentials();
                String login = credentials.getUserName();
                String password = credentials.getPassword();
                return User.login(login, password);
            }

        } catch (Exception ex) {
            Log.e(LOGTAG, Guard.g(ex.getLocalizedMessage()), ex);
            API.i().log(Utils.getLogPreamble() + "\n" + Utils.getStackTrace(ex));
        }
        return null;
    }

    /**
     * Performs login with user credentials provided
     *
     * @param userName  user email
     * @param password   user password
     */
    public static User login(String userName, String password) {
        // The singleton is replaced before the request, so callers see a fresh, unauthenticated
        // user while the login is still running.
        SingletonHolder.instance = new User();
        SingletonHolder.instance.userName = userName;
        SingletonHolder.instance.json = API.i().login(userName, password);
        SingletonHolder.instance.object = JSONParser.getUser(SingletonHolder.instance.json);
        // Authentication rests only on the response's "success" flag and defaults to false when
        // the flag or the JSON is absent.
        SingletonHolder.instance.authenticated = Guard.g(SingletonHolder.instance.json).optBoolean("success", false);
        SingletonHolder.instance.consultationHelper = new ConsultationHelper();
        return i();
    }

    /**
     * Performs login with facebooks token obtained
     *
     * @param accessToken   access user token from the facebook api
     * @return          current user
     */
    public static User login(String accessToken) {
        SingletonHolder.instance = new User();
        SingletonHolder.instance.json = API.i().loginByFacebook(accessToken).getJsonObject();
        SingletonHolder.instance.object = JSONParser.getUser(SingletonHolder.instance.json);
        // JSONParser.getUser gives an empty object when the response holds no user, so a rejected
        // token leaves the name empty and the user unauthenticated.
        SingletonHolder.instance.userName = SingletonHolder.instance.object.name;
        SingletonHolder.instance.authenticated = Guard.g(SingletonHolder.instance.json).optBoolean("success", false);
        SingletonHolder.instance.consultationHelper = new ConsultationHelper();
        return i();
    }

    /**
     * Getting username
     *
     * @return      username of current user
     */
    public String getUserName() {
        return this.userName;
    }

    /**
     * Getting type
     *
     * @return      integer representing type of current user
     */
    public int getType() {
        // Returns -1 when the JSON is null or has no data.type_id, so neither isClient nor
        // isSpecialist holds.
        int result = -1;
        try {
            result = json.getJSONObject("data").getInt("type_id");
        } catch (Exception ex) {
            Log.d("User.getType()", Guard.g(ex.getLocalizedMessage()), ex);
        }
        return result;
    }

    /**
     * Checks if user is of very specific type
     *
     * @return  true or false based on user type
     */
    public boolean isClient() {
        return this.getType() == TYPE_PATIENT;
    }

    /**
     * Checks if user is of custom type
     *
     * @return      true or false based on user type
     */
    public boolean isSpecialist() {
        // Every type above patient counts, in step with the enum order from DOCTOR on.
        return this.getType() > TYPE_PATIENT;
    }

    /**
     * Gets current user's name as string
     *
     * @return      user name
     */
    public String getName() {
        String result = "User";
        try {
            // A login that got no answer leaves json null; the default name stays then.
            result = Guard.g(json).getJSONObject("data").getString("name");
        } catch (JSONException ex) {
            Log.e("JSON", Guard.g(ex.getLocalizedMessage()));
        }
        return result;
    }

    /**
     * Api key helper
     *
     * @return      integer value for app key
     */
    public int getAPIKey() {
        return API_KEY;
    }

    /**
     * Gets application secret
     *
     * @return      string with application secret lock
     */
    public String getSecret() {
        return API_SECRET;
    }

    /**
     * Gets current session
     *
     * @return          current user session
     */
    public String getSession() {
        return this.session;
    }

    /**
     * Sets new session
     *
     * @param session   string with new user session
     */
    public void setSession(String session) {
        this.session = session;
    }

    /**
     * Sets new token
     *
     * @param token   string with new basic token
     */
    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Gets basic token
     *
     * @return      string representing current basic token
     */
    public String getToken() {
        return this.token;
    }

    /**
     * Getting current consultation helper
     *
     * @return      current consultation helper
     */
    public ConsultationHelper getConsultation() {
        return this.consultationHelper;
    }

    /**
     * Represents real time signal as object
     *
     * @param signal      latest signal from stream
     */
    public void setSignal(SignalObject signal) {
        this.signal = signal;
    }

    /**
     * Gets last signal from stream
     *
     * @return     latest signal associated with private stream
     */
    public SignalObject getSignal() {
        return this.signal;
    }

    /**
     * Gets user object
     *
     * @return  userObject
     */
    public UserObject getObject() {
        return this.object;
    }

    /**
     * Refreshes server user cache
     */
    private void refreshUserObject() {
        long now = SystemClock.uptimeMillis();
        // Asks the server at most once every 20 seconds of uptime; the timestamp moves forward
        // even when the request fails, so failed attempts are throttled too.
        if (now - this.lastUpdate > 20000) {
            lastUpdate = now;
            ServerResponse sr = API.getInstance().getUser(null);
            try {
                if (sr.getHttpResponse().getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    this.object = JSONParser.getUser(sr.getJsonObject());
                }
            } catch (NullPointerException ex) {
                Log.e(LOGTAG, Guard.g(ex.getLocalizedMessage()));
            }

        }
    }

    /**
     * Gets customer id
     *
     * @return    string value for stripe customer id
     */
    public String getCustomerID() {
        this.refreshUserObject();
        // Needs a non-null object; only the field value goes through Guard.
        return Guard.g(this.getObject().stripe_id);
    }

    /**
     * Gets card id
     *
     * @return    string value for stripe card id
     */
    public String getCardID() {
        this.refreshUserObject();
        return Guard.g(this.getObject().stripe_card_id);
    }

    /**
     * Gets subscription id
     *
     * @return    string value for stripe subscription id
     */
    public String getSubscriptionID() {
        this.refreshUserObject();
        return Guard.g(this.getObject().stripe_subscription_id);
    }

    /**
     * Detect if user have active stripe subscription
     *
     * @return    true if user has active stripe subscription nad false otherwise
     */
    public boolean hasActiveSubscription() {
        this.refreshUserObject();
        return Guard.g(this.getObject().stripe_subscription_active);
    }

    /**
     * Sets new object for caching purposes
     *
     * @param object new object to be cached
     */
    public void setObject(UserObject object) {
        this.object = object;
    }

    /**
     * Gets currency for current user
     *
     * @return currency according to current user preferences
     */
    public String getCurrency() {
        this.refreshUserObject();
        return Guard.g(this.getObject().currency);
    }


    /**
     * Detects current consultation and compares last status
     *
     * @return active flag if consultation is currently running
     */
    public boolean hasActiveConsultation(){
        ServerResponse sr = null;
        final API api = API.getInstance();
        final Preferences p = new Preferences(this.userName);
        // Only a consultation hash stored for this user name leads to a server request.
        if (api != null && p.hasConsultHash()){
            sr = api.getConsultation(p.readConsultHash());
            this.getConsultation().setCurrent(JSONParser.getConsultation(sr.getJsonObject()));
        }
        if (sr != null){
            ConsultationObject co  = JSONParser.getConsultation(sr.getJsonObject());
            // Statuses 1 and 3 count as active; anything else clears the current consultation and
            // the stored hash.
            if (co.status == ConsultationObject.STATUS_AWAITING_PAYMENT || co.status == ConsultationObject.STATUS_STARTED) {
                return true;
            }
            this.getConsultation().setCurrent(null);
            p.removeConsultHash();
        }
        return false;
    }

    /**
     * Detects if there is scheduled or running consultation at the moment
     *
     * @return          result of last response check
     */
    public boolean hasPendingConsultation() throws NullPointerException{
        final API api = API.getInstance();

        boolean result = false;
        ServerResponse sr = null;
        if (api != null){
            // Queries only when a current consultation is known, by its hash.
            sr = (this.getConsultation() != null && this.getConsultation().getCurrent() != null) ?
                    api.getConsultation(this.getConsultation().getCurrent().hash) : null;
        }
        if (sr != null){
            final ConsultationObject co = JSONParser.getConsultation(sr.getJsonObject());
            // compose result
            result = co.status != ConsultationObject.STATUS_CANCELED && co.status != ConsultationObject.STATUS_COMPLETED;
        }
        return result;
    }

}
