/*
 * Persists app state in one private SharedPreferences file. Static methods handle device-wide
 * entries such as login credentials, autologin flags, the user role and Braintree credentials. An
 * instance bound to a user key reads and writes per-user entries such as settings, avatar,
 * consultation data and language. Every key joins a prefix and a name with a dot, and instance
 * keys add a further dot plus the user key. Credentials go through encode before storage and
 * decode on reading, and convertToSecurePassword moves a value from the older key into that
 * encoded form. Most writes use apply and land asynchronously, while the credential migration and
 * the language copy use commit.
 */
package app.android.telemedi.co.telemedico.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import app.android.telemedi.co.telemedico.api.Guard;
import app.android.telemedi.co.telemedico.api.Utils;
import app.android.telemedi.co.telemedico.application.App;
import app.android.telemedi.co.telemedico.domain.BrainTreeCredentialsObject;

import com.google.gson.Gson;

public class Preferences {
    /**
     * Serves both as the preferences file name and as the root of every key.
     */
    private static final String BASE = "app.android.telemedi.co.telemedico";
    private static final String _CREDENTIALS = "credentials_ohnoes_again";
    private static final String _CREDENTIALS_old = "credentials";
    private static final String _AUTOLOGIN = "autologin";
    private static final String _USER_ROLE = "user_role";
    private static final String _FACEBOOK_AUTOLOGIN = "facebook_autologin";
    private static final String _SETTINGS = "settings";
    public static final String _EMAIL = "email";
    public static final String _CREDITCARDNUMBER = "creditcardnumber";
    public static final String _HEIGHT = "height";
    public static final String _WEIGHT = "weight";

    public static final String _AVATAR_URL = "avatar_url";
    public static final String _AVATAR_IMAGE = "avatar_image";
    public static final String _CONSULT_REQUEST_TIMEOUT = "consult_request_timeout";
    public static final String _CONSULT_REQUEST_ITERATION = "consult_request_iteration";
    public static final String _CREDITCARD = "credit_card";
    public static final String _CARD_HOLDER = "card_holder";
    public static final String _CARD_NUMBER = "card_number";
    public static final String _CARD_EXP_MONTH = "card_exp_month";
    public static final String _CARD_EXP_YEAR = "card_exp_year";
    public static final String _CARD_CVC = "card_cvc";
    public static final String _CONSULT_HASH = "consult_hash";
    public static final String _LANG = "lang";
    public static final String _BT_CRED = "bt_cred";
    public static final String _LANG_T = "lang_t";
    public static final String _SEX = "sex";
    public static final String _AGE = "age";
    public static final String _PATIENT = "patient";
    public static final String _CONSULTATION_TYPE = "consultation_type";
    public static final String _USER_WANTS_FREE_CONSULTATION = "free_consult";

    /**
     * Joins a prefix and a name with a dot; for example, BASE and _AUTOLOGIN give
     * app.android.telemedi.co.telemedico.autologin.
     */
    private static final String keyformat = "%s.%s";

    public static final String CREDENTIALS_old = String.format(keyformat, BASE, Preferences._CREDENTIALS_old);
    public static final String CREDENTIALS = String.format(keyformat, BASE, Preferences._CREDENTIALS);
    public static final String AUTOLOGIN = String.format(keyformat, BASE, Preferences._AUTOLOGIN);
    public static final String USER_ROLE = String.format(keyformat, BASE, Preferences._USER_ROLE);
    public static final String FACEBOOK_AUTOLOGIN = String.format(keyformat, BASE, Preferences._FACEBOOK_AUTOLOGIN);
    public static final String SETTINGS = String.format(keyformat, BASE, Preferences._SETTINGS);
    /**
     * Settings keys nest one level deeper under SETTINGS, for example
     * app.android.telemedi.co.telemedico.settings.email, before an instance appends its user
     * suffix.
     */
    public static final String EMAIL = String.format(keyformat, SETTINGS, Preferences._EMAIL);
    public static final String CREDITCARDNUMBER = String.format(keyformat, SETTINGS, Preferences._CREDITCARDNUMBER);
    public static final String HEIGHT = String.format(keyformat, SETTINGS, Preferences._HEIGHT);
    public static final String WEIGHT = String.format(keyformat, SETTINGS, Preferences._WEIGHT);

    public static final String AVATAR_URL = String.format(keyformat, BASE, Preferences._AVATAR_URL);
    public static final String AVATAR_IMAGE = String.format(keyformat, BASE, Preferences._AVATAR_IMAGE);
    public static final String CONSULT_REQUEST_TIMEOUT = String.format(keyformat, BASE, Preferences._CONSULT_REQUEST_TIMEOUT);
    public static final String CONSULT_REQUEST_ITERATION = String.format(keyformat, BASE, Preferences._CONSULT_REQUEST_ITERATION);
    public static final String CREDITCARD = String.format(keyformat, BASE, Preferences._CREDITCARD);
    /**
     * Card keys nest under CREDITCARD the same way, for example
     * app.android.telemedi.co.telemedico.credit_card.card_cvc.
     */
    public static final String CARD_HOLDER = String.format(keyformat, CREDITCARD, Preferences._CARD_HOLDER);
    public static final String CARD_NUMBER = String.format(keyformat, CREDITCARD, Preferences._CARD_NUMBER);
    public static final String CARD_EXP_MONTH = String.format(keyformat, CREDITCARD, Preferences._CARD_EXP_MONTH);
    public static final String CARD_EXP_YEAR = String.format(keyformat, CREDITCARD, Preferences._CARD_EXP_YEAR);
    public static final String CARD_CVC = String.format(keyformat, CREDITCARD, Preferences._CARD_CVC);
    public static final String CONSULT_HASH = String.format(keyformat, BASE, Preferences._CONSULT_HASH);
    public static final String LANG = String.format(keyformat, BASE, Preferences._LANG);
    public static final String BT_CRED = String.format(keyformat, BASE, Preferences._BT_CRED);
    public static final String LANG_T = String.format(keyformat, BASE, Preferences._LANG_T);
    public static final String SEX = String.format(keyformat, BASE, Preferences._SEX);
    public static final String AGE = String.format(keyformat, BASE, Preferences._AGE);
    public static final String PATIENT = String.format(keyformat, BASE, Preferences._PATIENT);
    public static final String CONSULTATION_TYPE = String.format(keyformat, BASE, Preferences._CONSULTATION_TYPE);
    public static final String USER_WANTS_FREE_CONSULTATION = String.format(keyformat, BASE, Preferences._USER_WANTS_FREE_CONSULTATION);

    /**
     * Opens the file through App.i() on every call. All static and instance accessors share this
     * single file, so per-user entries stay apart only through the instance suffix.
     */
    private static SharedPreferences getPref() {
        return App.i().getSharedPreferences(BASE, Context.MODE_PRIVATE);
    }

    /**
     * Runs only when the old key exists. Its value is encoded and stored under CREDENTIALS, and
     * the old key is removed, all in one synchronous commit. A second call therefore finds nothing
     * to migrate and leaves the stored credentials as they are.
     */
    public static void convertToSecurePassword() {
        SharedPreferences prefs = getPref();
        if (prefs.contains(CREDENTIALS_old)) {
            String pw = prefs.getString(CREDENTIALS_old, ":");
            SharedPreferences.Editor edit = prefs.edit();
            edit.remove(CREDENTIALS_old).putString(CREDENTIALS, encode(pw)).commit();
        }
    }

    /**
     * This constant's Base64 form is spliced in between the two encoding passes. encode and decode
     * must use the same value, or stored credentials no longer read back.
     */
    private final static  String _CAT = "_seemsLegit_2409873028936328965893265";
    /**
     * Encodes in two passes. First the input is Base64-encoded and the Base64 form of _CAT is
     * appended; then that whole string is Base64-encoded again. The DEFAULT flag inserts line
     * breaks, which decode tolerates because it rebuilds the suffix with the same flags before
     * removing it.
     */
    private static String encode(String c) {
        String tmp = "Og==";//":" in base64
        try {
            String encoded = Base64.encodeToString(c.getBytes(), Base64.DEFAULT);
            String cat = Base64.encodeToString(_CAT.getBytes(), 0, _CAT.length(), Base64.DEFAULT);
            encoded = encoded + cat;
            tmp = Base64.encodeToString(encoded.getBytes(), 0, encoded.length(), Base64.DEFAULT);
        } catch (IllegalArgumentException k) {
            /* keeps the encoded empty credentials */
        }
        return tmp;
    }

    /**
     * Undoes encode in reverse order: it decodes the outer layer, removes the rebuilt suffix, then
     * decodes what remains.
     */
    private static String decode(String c) {
        try {
            String cat = Base64.encodeToString(_CAT.getBytes(), 0, _CAT.length(), Base64.DEFAULT);
            String temp = new String(Base64.decode(c.getBytes(), 0, c.length(), Base64.DEFAULT));
            temp = temp.replace(cat, "");
            temp = new String(Base64.decode(temp.getBytes(), 0, temp.length(), Base64.DEFAULT));
            return temp;
        } catch (Exception e) {
            // Any failure, including a null argument or invalid Base64, yields a single colon,
            // which readCredentials turns into an empty user name and password.
            return new String(":");
        }
    }

    /**
     * Joins user and password with a colon before encoding, so c must hold at least two elements,
     * and null entries are stored as the text null. A colon inside the user name shifts the split
     * when the value is read back. A colon in the password survives, because readCredentials
     * splits at most once.
     */
    private static void saveCredentials(String[] c) {
        SharedPreferences.Editor editor = getPref().edit();
        String tmp = String.format("%s:%s", c[0], c[1]);
        tmp = Preferences.encode(tmp);
        editor.putString(Preferences.CREDENTIALS, tmp);
        editor.apply();
    }


    public static void saveCredentials(String user, String password) {
        String credentials[] = {user, password};
        Preferences.saveCredentials(credentials);
    }

    public static CredentialsObject readCredentials() {
        // A missing entry falls back to a lone colon before decoding.
        String cc = getPref().getString(CREDENTIALS, ":");
        //Secure Credentials
        cc = Preferences.decode(cc);
        CredentialsObject co;
        try {
            // The limit of 2 splits at the first colon only, so "u1:p:w" gives user u1 and
            // password p:w. Text without a colon yields one element, so tArr[1] throws and the
            // catch returns empty credentials.
            String[] tArr = cc.split(":", 2);
            co = new CredentialsObject(tArr[0], tArr[1]);
        } catch (Exception e) {
            Log.v("Preferences", "mailformed credetnials\n" + Guard.g(e.getLocalizedMessage()));
            co = new CredentialsObject("", "");
        }
        return co;
    }

    /**
     * Checks only that the entry is present; an entry that fails to decode still counts.
     */
    public static boolean hasCredentials() {
        return getPref().contains(CREDENTIALS);
    }

    public static void saveAutologin(boolean check) {
        SharedPreferences.Editor editor = getPref().edit();
        editor.putBoolean(Preferences.AUTOLOGIN, check);
        editor.apply();
    }

    public static boolean readAutologin() {
        return getPref().getBoolean(Preferences.AUTOLOGIN, false);
    }

    public static boolean hasAutologin() {
        return getPref().contains(Preferences.AUTOLOGIN);
    }


    public static void saveUserRole(int role) {
        SharedPreferences.Editor editor = getPref().edit();
        editor.putInt(Preferences.USER_ROLE, role);
        editor.apply();
    }

    public static int readUserRole() {
        // Returns -1 when no role was saved; BootReceiver compares this value against
        // User.TYPE_PATIENT.
        return getPref().getInt(Preferences.USER_ROLE, -1);
    }

    public static boolean hasUserRole() {
        return getPref().contains(Preferences.USER_ROLE);
    }

    public static void removeUserRole() {
        SharedPreferences.Editor editor = getPref().edit();
        editor.remove(Preferences.USER_ROLE);
        editor.apply();
    }


    public static void saveFacebookAutologin(boolean check) {
        SharedPreferences.Editor editor = getPref().edit();
        editor.putBoolean(Preferences.FACEBOOK_AUTOLOGIN, check);
        editor.apply();
    }

    public static boolean readFacebookAutologin() {
        return getPref().getBoolean(Preferences.FACEBOOK_AUTOLOGIN, false);
    }

    public static boolean hasFacebookAutologin() {
        return getPref().contains(Preferences.FACEBOOK_AUTOLOGIN);
    }

    /**
     * Instance state: the shared file, plus the user suffix that every per-user key ends with.
     */
    SharedPreferences pref = null;

    private String key = null;


    /**
     * Prefixes the key with a dot, so new Preferences("u1") stores its email under
     * app.android.telemedi.co.telemedico.settings.email.u1. A null key becomes the suffix .null.
     */
    public Preferences(String key) {
        this.pref = Preferences.getPref();
        this.key = "." + key;
    }


    public void saveSettings(Settings s) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(Preferences.EMAIL + key, s.getEmail());
        // Only the card number's last four digits are kept on the device.
        String number = Guard.g(s.getCreditCardNumber());
        // For example, "4111111111111111" is stored as "1111". A value of four characters or fewer
        // is stored whole, because the start index is clamped at 0.
        editor.putString(Preferences.CREDITCARDNUMBER + key, number.substring(Math.max(0, number.length() - 4)));
        editor.putFloat(Preferences.HEIGHT + key, s.getHeight());
        editor.putFloat(Preferences.WEIGHT + key, s.getWeight());
        editor.apply();
    }

    /**
     * Absent entries come back as empty strings, and as -1f for height and weight, which marks
     * them as unset.
     */
    public Settings readSettings() {
        Settings s = new Settings();

        s.setEmail(pref.getString(Preferences.EMAIL + key, ""));
        s.setCreditCardNumber(pref.getString(Preferences.CREDITCARDNUMBER + key, ""));
        s.setHeight(pref.getFloat(Preferences.HEIGHT + key, -1f));
        s.setWeight(pref.getFloat(Preferences.WEIGHT + key, -1f));

        return s;
    }

    public boolean hasSettings() {
        // True only when all four entries exist; saveSettings writes all four together.
        return pref.contains(Preferences.EMAIL + key) &&
                pref.contains(Preferences.CREDITCARDNUMBER + key) &&
                pref.contains(Preferences.HEIGHT + key) &&
                pref.contains(Preferences.WEIGHT + key);
    }


    public void saveSpecialistSettings(SpecialistSettings s) {
        SharedPreferences.Editor editor = pref.edit();
        // Uses the same EMAIL key as saveSettings, so for one user key the patient email and the
        // specialist email are a single entry.
        editor.putString(Preferences.EMAIL + key, s.getEmail());
        editor.apply();
    }

    public SpecialistSettings readSpecialistSettings() {
        SpecialistSettings s = new SpecialistSettings();

        s.setEmail(pref.getString(Preferences.EMAIL + key, ""));

        return s;
    }

    public boolean hasSpecialistSettings() {
        return pref.contains(Preferences.EMAIL + key);
    }


    public boolean hasAvatar() {
        // Requires both the URL entry and the image path entry; either one alone reports false.
        return pref.contains(Preferences.AVATAR_URL + key) && pref.contains(Preferences.AVATAR_IMAGE + key);
    }

    public void saveAvatarUrl(String url) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(Preferences.AVATAR_URL + key, url);
        editor.apply();
    }

    public String readAvatarUrl() {
        return pref.getString(Preferences.AVATAR_URL + key, "");
    }


    public void saveAvatarImage(String path) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(Preferences.AVATAR_IMAGE + key, path);
        editor.apply();
    }

    public String readAvatarImage() {
        return pref.getString(Preferences.AVATAR_IMAGE + key, "");
    }


    @Deprecated
    public void saveConsultRequestTimeout(long ticks) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(Preferences.CONSULT_REQUEST_TIMEOUT + key, ticks);
        editor.apply();
    }

    @Deprecated
    public long readConsultRequestTimeout() {
        return pref.getLong(Preferences.CONSULT_REQUEST_TIMEOUT + key, 0);
    }

    @Deprecated
    public void removeConsultRequestTimeout() {
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(Preferences.CONSULT_REQUEST_TIMEOUT + key);
        editor.apply();
    }

    public void saveConsultRequestIteration(int iteration) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(Preferences.CONSULT_REQUEST_ITERATION + key, iteration);
        editor.apply();
    }

    public int readConsultRequestIteration() {
        // Defaults to 1 when absent, so after removeConsultRequestIteration the count starts again
        // at one.
        return pref.getInt(Preferences.CONSULT_REQUEST_ITERATION + key, 1);
    }

    public void removeConsultRequestIteration() {
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(Preferences.CONSULT_REQUEST_ITERATION + key);
        editor.apply();
    }

    public boolean hasConsultHash() {
        return pref.contains(Preferences.CONSULT_HASH + key);
    }

    public void saveConsultHash(String hash) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(Preferences.CONSULT_HASH + key, hash);
        editor.apply();
    }

    public void removeConsultHash() {
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(Preferences.CONSULT_HASH + key);
        editor.apply();
    }

    public String readConsultHash() {
        return pref.getString(Preferences.CONSULT_HASH + key, "");
    }

    private void removeKey(String key) {
        // Appends this instance's suffix to the given prefix, matching how the save methods build
        // keys; this.key is needed because the parameter shadows the field.
        pref.edit().remove(key + this.key).apply();
    }

    public boolean hasLanguage() {
        // This check has a side effect. It copies the stored language, or Utils.getLang() when
        // none is stored, into the shared LANG_T entry, and only then reports whether a per-user
        // language exists.
        saveDefaultLanguage(pref.getString(Preferences.LANG + key, Utils.getLang()));
        return pref.contains(Preferences.LANG + key);
    }

    public void saveLanguage(String l) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(Preferences.LANG + key, l);
        editor.apply();
        // Store Language for Translations
        saveDefaultLanguage(l);
    }

    // Stores the language under a user-independent key
    private void saveDefaultLanguage(String l) {
        // LANG_T has no user suffix and is written with commit. It therefore holds the last
        // language handled by any instance and is on disk when this returns.
        pref.edit().putString(Preferences.LANG_T, l).commit();
    }

    public String readLanguage() {
        String l;
        // Tests whether an autologin entry exists at all, not its value, so a saved false still
        // reads the per-user language.
        if (!hasAutologin())
            l = Utils.getLang();
        else
            l = pref.getString(Preferences.LANG + key, Utils.getLang()).toLowerCase();

        saveDefaultLanguage(l);
        Log.d("LANG", "Lang=" + l);
        return l;
    }

    public void removeLanguage() {
        // Removes only the per-user entry; the shared LANG_T copy keeps its last value.
        removeKey(Preferences.LANG);
    }

    public static BrainTreeCredentialsObject getBrainTreeCredentials()
    {
        String json = getPref().getString(BT_CRED, "");
        // A missing or empty JSON entry returns null, so callers must check the result before use.
        if(json.isEmpty()) {
            return null;
        }
        else {
            Gson gson = new Gson();
            return gson.fromJson(json, BrainTreeCredentialsObject.class);
        }
    }

    public static void saveBrainTreeCredentials(BrainTreeCredentialsObject btCreds)
    {
        // A null argument is ignored and leaves any JSON stored earlier in place.
        if(btCreds != null) {
            Gson gson = new Gson();
            String json = gson.toJson(btCreds);
            SharedPreferences.Editor editor = getPref().edit();
            editor.putString(BT_CRED, json);
            editor.apply();
        }
    }

    /**
     * Safe retrieval of language either for logged in or non logged in users.
     */
    public static String getLanguage() {
        String lang;
        // Logged out (autologin off) counts as not logged in, as no user may be in memory then.
        if(!readAutologin())
        {
            lang = Utils.getLang();
        } else {
            // The per-user language is keyed by the in-memory user's name, so this branch needs
            // User.getInstance() to hold the logged-in user.
            Preferences p = new Preferences(User.getInstance().getUserName());
            lang = p.readLanguage();
        }
        return lang;
    }

    public void saveSex(int sex) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(Preferences.SEX + key, sex);
        editor.apply();
    }

    public int readSex() {
        // Returns 0 when no value was saved, as do readPatient and readConsultationType.
        return pref.getInt(Preferences.SEX + key, 0);
    }

    public void removeSex() {
        removeKey(Preferences.SEX);
    }

    public void saveAge(String age) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(Preferences.AGE + key, age);
        editor.apply();
    }

    public String readAge() {
        // Returns an empty string when no age was saved; the age is stored as text, not as a
        // number.
        return pref.getString(Preferences.AGE + key, "");
    }

    public void removeAge() {
        removeKey(Preferences.AGE);
    }

    public void savePatient(int patient) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(Preferences.PATIENT + key, patient);
        editor.apply();
    }

    public int readPatient() {
        return pref.getInt(Preferences.PATIENT + key, 0);
    }

    public void removePatient() {
        removeKey(Preferences.PATIENT);
    }

    public void saveConsultationType(int consultationType) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(Preferences.CONSULTATION_TYPE + key, consultationType);
        editor.apply();
    }

    public int readConsultationType() {
        return pref.getInt(Preferences.CONSULTATION_TYPE + key, 0);
    }

    public void removeConsultationType() {
        removeKey(Preferences.CONSULTATION_TYPE);
    }

    public void saveUserWantsFreeConsultation(boolean userWantsFreeConsultation) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(Preferences.USER_WANTS_FREE_CONSULTATION + key, userWantsFreeConsultation);
        editor.apply();
    }

    public boolean readUserWantsFreeConsultation() {
        // Returns false when absent. Use hasUserWantsFreeConsultation to tell a stored false from
        // a missing entry.
        return pref.getBoolean(Preferences.USER_WANTS_FREE_CONSULTATION + key, false);
    }

    public boolean hasUserWantsFreeConsultation() {
        return pref.contains(Preferences.USER_WANTS_FREE_CONSULTATION + key);
    }

    public void removeUserWantsFreeConsultation() {
        removeKey(Preferences.USER_WANTS_FREE_CONSULTATION);
    }
}
