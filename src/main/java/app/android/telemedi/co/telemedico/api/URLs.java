/*
 * Builds the server endpoint URLs by appending fixed path segments to a base read from string
 * resources. The API and web bases are resource format strings filled with the language from
 * Preferences on every call, so URLs follow a language change. Many segments end in "/", "/id/",
 * "/hash/" or "/code/" so an identifier can follow. The Hydna channel addresses at the end are
 * built once, when the class is first loaded, so App.i() must already return the application by
 * then.
 */
package app.android.telemedi.co.telemedico.api;

import app.android.telemedi.co.telemedico.R;
import app.android.telemedi.co.telemedico.application.App;
import app.android.telemedi.co.telemedico.user.Preferences;

/**
 * Contains URL generators
 */

public class URLs {

    //region Constants

    private static final String _login="login" ,
            _keepAlive="keepAlive/",_specialists="getSpecialists/",
            _doctorTypes="getDoctorTypes",_register="register",_registerSubpage="getSubpage/id/",_avatar="avatar",
            _updateProfile="updateProfile",_changePassword="changePassword",_markAlertViewed="alertViewed/id/",
            _getUser="getUser/",_acceptConsultation="acceptConsultation/hash/",_cancelConsultation="cancelConsultation/hash/",
            _log="log",_startConsultation="startConsultation/code/", _cancelSubscription="cancelSubscription",
            _endConsultation="endConsultation/code/", _createConsultationBySpecialization="createConsultation/",
            _createConsultationBySymptoms="createConsultation/", _getPlans="getPlans", _getConsultPrice="getConsultPrice",
            sendConsultRequest = "sendConsultRequest/hash/",_getBraintreeCredentials="GetBraintreeCredentials",
            _getAlerts="getAlerts", _getToken="getToken/", _setConsultationStatusP1="setConsultationStatus/id/",
            _setConsultationStatusParam="%s", _setConsultationStatusP2="/status/", _getFaq="getFaq",
            _file="upload/hash/", _logChat = "chat/id/", _by="/by/", _deletePaymentMethod="deletePaymentMethod",
            _getOnline = "getOnlinedoctors", _consultationChat="getConsultationChat/hash/",
            _getConsultation="getConsultation/hash/", _userConsultationsHistory="getUserConsultationsHistory/"
            , _createAlert="createAlert", _doctorConsultationsHistory="getDoctorConsultationsHistory/";

    public static String doctors="doctors/";

    //region Private/protected

    private static String base()
    {
        // The resource is used as a format pattern with the language code as its one argument; a
        // pattern without a placeholder would simply drop it.
        String base=App.i().getResources().getString(R.string.release_url);
        String lang = Preferences.getLanguage();
        return String.format( base, lang);

    }

    private static String webBase()
    {
        // Same scheme as base(), but from the web resource; only passwordRecovery uses it.
        String base=App.i().getResources().getString(R.string.web_release_url);
        String lang = Preferences.getLanguage();
        return String.format( base, lang);
    }

    private static String baseProdHydna()
    {
        // The Hydna bases take no language.
        return App.i().getResources().getString(R.string.hydna_release_url);
    }

    private static String baseDevHydna()
    {
        return App.i().getResources().getString(R.string.hydna_debug_url);
    }

    public static String hydnaConsultantsChannel()
    {
        // Returns the value fixed at class load; a later change to the resources does not alter
        // it.
        return _consultants;
    }

    public static String hydnaConsulChannel()
    {
        return _consult;
    }

    //endregion

    //region Public

    public static String doctorConsultationsHistory() {
        // Ends with "/", ready for a further segment.
        return base() + _doctorConsultationsHistory;
    }

    public static String userConsultationsHistory() {
        return base() + _userConsultationsHistory;
    }

    public static String consultationChat() {
        return base() + _consultationChat;
    }

    public static String getToken() {
        return base() + _getToken;
    }

    public static String login() {
        return base() + _login;
    }

    public static String specialists() {
        return base() + _specialists;
    }

    public static String doctorTypes() {
        return base() + _doctorTypes;
    }

    public static String register() {
        return base() + _register;
    }

    public static String registerSubpage() {
        return base() +_registerSubpage;
    }

    public static String updateProfile() {
        return base() + _updateProfile;
    }

    public static String changePassword() { return base() + _changePassword; }

    public static String passwordRecovery() {
        // The path comes from a localizable string resource rather than a constant.
        String passwordRecoveryLabel = App.i().getResources().getString(R.string.passwordRecovery);
        return webBase() + passwordRecoveryLabel;
    }

    public static String markAlertViewed() {
        return base() +_markAlertViewed;
    }

    public static String getUser() {
        return base() + _getUser;
    }

    public static String createConsultationBySpecialization() {
        // Both consultation builders return the same URL, since both their segments are
        // "createConsultation/".
        return base() + _createConsultationBySpecialization;
    }

    public static String createConsultationBySymptoms() {
        return base() + _createConsultationBySymptoms;
    }

    public static String sendConsultRequest() {
        // Uses the constant without a leading underscore; it gives base +
        // "sendConsultRequest/hash/".
        return base() + URLs.sendConsultRequest;
    }

    public static String getAlerts() {
        return base() + _getAlerts;
    }

    /**
     * The consultation hash follows "hash/"; startConsultation and endConsultation take a code
     * after "code/" the same way.
     */
    public static String acceptConsultation() {
        return base() +_acceptConsultation;
    }

    public static String startConsultation() {
        return base() +_startConsultation;
    }

    public static String cancelConsultation() {
        return base() +_cancelConsultation;
    }

    public static String endConsultation() {
        return base() +_endConsultation;
    }

    public static String createAlert() { return  base() + _createAlert; }

    public static String setConsultationStatusFormat() {
        // Yields base + "setConsultationStatus/id/%s/status/%s", to be filled with String.format;
        // with id 42 and status 3 it ends in "setConsultationStatus/id/42/status/3". A "%" left in
        // the base would also be read as a format token.
        return base() + _setConsultationStatusP1 + URLs._setConsultationStatusParam + _setConsultationStatusP2 + URLs._setConsultationStatusParam;
    }

    public static String logChat() {
        // Gives base + "chat/id/".
        return base() +_logChat;
    }


    public static String log() {
        return base() + _log;
    }

    public  static String _loginBy()
    {
        // Gives base + "login/by/", the prefix for provider logins.
        return URLs.login() + URLs._by;
    }

    public static String _facebook(){
        return "facebook/accessToken/";
    }

    public static String loginByFacebook()
    {
        // Gives base + "login/by/facebook/accessToken/", ending in a slash so a token can follow.
        return URLs._loginBy() + URLs._facebook();
    }

    public static String keepAlive()
    {
        return base() +_keepAlive;
    }

    static public String avatar()
    {
        return base() + URLs._avatar;
    }

    public static String getConsultation() {
        return base() + _getConsultation;
    }

    /**
     * Built on "upload/hash/", so a hash follows.
     */
    public static String uploadFile() { return base() + URLs._file;}

    public static String getOnline() { return base() + URLs._getOnline;}

    public static String deletePaymentMethod() {
        return base() + _deletePaymentMethod;
    }

    public static String cancelSubscription() {
        return base() + _cancelSubscription;
    }

    public static String getFaq() {
        return base() + _getFaq;
    }

    public static String getPlans() { return base() + _getPlans; }

    public static String getConsultPrice() {
        return base() + _getConsultPrice;
    }

    public static String brainTreeCredentials() {return base() + URLs._getBraintreeCredentials;}

    //endregion

    private static final String
            _consultantsDev = baseDevHydna() + "/consultants",
            _consultants = baseProdHydna() + "/consultants",
            _consultDev = baseDevHydna() + "/consult/",
            _consult = baseProdHydna() + "/consult/";
    //endregion
}
