/*
 * Collects who the consultation is for, sex, age, language, consultation type and symptoms,
 * restoring these from per-user Preferences on resume and writing them back on pause. While the
 * screen is visible, a WorkerThread built with 5000L runs GetOnlieDoctorsRunnable, which asks the
 * server how many doctors are online and writes the count into a text view. createConsultation
 * reads that count back from the view to decide between requesting a consultation and offering to
 * notify the user. The static patient_type, chat_type and symptoms fields hold the chosen values,
 * and a static thread polls once a second until a doctor appears.
 */
package app.android.telemedi.co.telemedico.activity.fragment;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.android.telemedi.co.telemedico.R;
import app.android.telemedi.co.telemedico.activity.CompositeCreateConsultationActivity;
import app.android.telemedi.co.telemedico.activity.FreeConsultationInfoActivity;
import app.android.telemedi.co.telemedico.activity.base.BaseActionBarActivity;
import app.android.telemedi.co.telemedico.activity.base.BaseFragment;
import app.android.telemedi.co.telemedico.activity.payments.AddCreditCardActivity;
import app.android.telemedi.co.telemedico.api.API;
import app.android.telemedi.co.telemedico.api.Guard;
import app.android.telemedi.co.telemedico.api.Utils;
import app.android.telemedi.co.telemedico.api.async.ServerResponse;
import app.android.telemedi.co.telemedico.application.App;
import app.android.telemedi.co.telemedico.domain.ConsultationObject;
import app.android.telemedi.co.telemedico.user.Preferences;
import app.android.telemedi.co.telemedico.user.User;
import app.android.telemedi.co.telemedico.util.JSONParser;
import app.android.telemedi.co.telemedico.util.ShowcaseViews;

import io.sff.utils.WorkerThread;

import org.json.JSONObject;

public class ConfigureConsultationFragment extends BaseFragment {
    /**
     * Set by casting getActivity() in onCreateView, so the host must be a
     * CompositeCreateConsultationActivity or the cast throws ClassCastException.
     */
    CompositeCreateConsultationActivity activity;
    private Spinner spinnerPacient;
    private Spinner spinnerSex;
    private Spinner spinnerLanguage;
    private Spinner spinnerConsultationType;
    private EditText editAge;
    private EditText editSymptoms;
    private TextView textDoctorsOnlineNumber;
    /**
     * Null until the first setupActivity; replaced by a new instance each time the language
     * selection fires, and stopped in onPause.
     */
    private WorkerThread onlieDoctorsThread;
    User user;

    /**
     * Static, so the values are shared by every instance and outlive the fragment;
     * getConsultationConfig leaves the previous value untouched when a spinner position is outside
     * 0..2.
     */
    public static String patient_type = "";
    public static String chat_type = "";
    public static String symptoms = "";

    /**
     * Non-null while the notification poll runs; promptUserForNotification checks it so only one
     * poll starts, and the runnable's finally block resets it.
     */
    private static Thread onlineDoctorNotificationThread = null;
    /**
     * A fixed id means each new notify call replaces the earlier notification rather than stacking
     * another.
     */
    private static int notificationId = 8332;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set here because the worker runnables log with LOGTAG.
        LOGTAG = this.getClass().getName();
        user = User.getInstance();
        View view = inflater.inflate(R.layout.fragment_configure_consultation, container, false);
        spinnerPacient = (Spinner) view.findViewById(R.id.spinnerPacient);
        spinnerSex = (Spinner) view.findViewById(R.id.spinnerSex);
        spinnerLanguage = (Spinner) view.findViewById(R.id.spinnerLanguage);
        spinnerConsultationType = (Spinner) view.findViewById(R.id.spinnerConsultationType);
        editAge = (EditText) view.findViewById(R.id.editAge);
        textDoctorsOnlineNumber = (TextView) view.findViewById(R.id.textDoctorsOnlineNumber);
        editSymptoms = (EditText) view.findViewById(R.id.editSymptoms);
        activity = (CompositeCreateConsultationActivity) getActivity();
        return view;
    }

    @Override
    public void showGuide() {
        // A single showcase step anchored on the screen title.
        ShowcaseViews.ViewProperties consultationParameters = new ShowcaseViews.ViewProperties(R.id.textTitleConfigureConsultation,
                getResources().getString(R.string.guide_consultationParameters_title),
                getResources().getString((R.string.guide_consultationParameters_description)));

        new ShowcaseViews.Builder(activity)
                .setStyle(R.style.CustomShowcaseTheme)
                .addView(consultationParameters)
                .setDisableGuidedView()
                .show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // setupActivity runs before showGuide so the fields are restored and polling has started
        // when the guide appears.
        setupActivity();
        showGuide();
    }

    @Override
    public void onPause() {
        // Saving comes before stopping the poller so the current spinner and age values are stored
        // even if the stop call fails.
        savePatientCard();
        // The same WorkerThread instance is kept, and setupActivity resumes it with doWork on the
        // next onResume.
        onlieDoctorsThread.gracefullStop();
        super.onPause();
    }

    private void setupActivity() {
        // Preferences are keyed by user name, so each account restores its own selections.
        final Preferences prefs = new Preferences(user.getUserName());
        spinnerPacient.setSelection(prefs.readPatient());
        // The language is stored as a code; Utils.getLangId turns it into a spinner index here,
        // and Utils.getLangCode turns it back when saving.
        spinnerLanguage.setSelection(Utils.getLangId(prefs.readLanguage()));
        spinnerSex.setSelection(prefs.readSex());
        spinnerConsultationType.setSelection(prefs.readConsultationType());
        editAge.setText(prefs.readAge());
        spinnerLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String lang = Utils.getLangCode(spinnerLanguage.getSelectedItemPosition());
                prefs.saveLanguage(lang);
                // Resetting to "0" makes createConsultation treat doctors as unavailable until the
                // poll for the new language reports a count.
                textDoctorsOnlineNumber.setText("0");
                if(onlieDoctorsThread == null) {
                    onlieDoctorsThread = new WorkerThread(new GetOnlieDoctorsRunnable(), 5000L);
                    onlieDoctorsThread.start();
                }
                else{
                    // The old poller is stopped before a new one starts, so two threads never race
                    // to overwrite the count.
                    onlieDoctorsThread.forcedStop();
                    onlieDoctorsThread = new WorkerThread(new GetOnlieDoctorsRunnable(), 5000L);
                    onlieDoctorsThread.start();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                //Do nothing
            }
        });
        // The first resume creates the poller; later resumes reuse the instance stopped in
        // onPause.
        if(onlieDoctorsThread == null) {
            onlieDoctorsThread = new WorkerThread(new GetOnlieDoctorsRunnable(), 5000L);
            onlieDoctorsThread.start();
        }else{
            onlieDoctorsThread.doWork();
        }

    }

    /**
     * Spinner selections are saved as positions, not values, so reordering spinner entries changes
     * the meaning of values already saved.
     */
    private void savePatientCard() {
        final Preferences prefs = new Preferences(user.getUserName());
        // Lang

        String lang = Utils.getLangCode(spinnerLanguage.getSelectedItemPosition());
        prefs.saveLanguage(lang);
        // Sex
        int sex = spinnerSex.getSelectedItemPosition();
        prefs.saveSex(sex);
        // Age
        String age = editAge.getText().toString();
        prefs.saveAge(age);
        // Patient
        int subject = spinnerPacient.getSelectedItemPosition();
        prefs.savePatient(subject);
        // Consultation Type
        int consultationType = spinnerConsultationType.getSelectedItemPosition();
        prefs.saveConsultationType(consultationType);
    }

    /**
     * Maps spinner positions to the strings sent to the API; for example, consultation type
     * position 1 gives chat_type "audio".
     */
    private void getConsultationConfig() {
        switch (spinnerPacient.getSelectedItemPosition()) {
            case 0: //patient me
                patient_type = "me";
                break;
            case 1: //patient his/her child
                patient_type = "child";
                break;
            case 2: //patient other
                patient_type = "other";
                break;
            default:
        }

        switch (spinnerConsultationType.getSelectedItemPosition()) {
            case 0:  //consultation video
                chat_type = "video";
                break;
            case 1: //consultation audio-chat
                chat_type = "audio";
                break;
            case 2: //consultation chat
                chat_type = "chat";
                break;
            default:
        }
    }

    /**
     * Checks if user have credit card or subscription
     *
     * @return False if user don't have both, true otherwise
     */
   private boolean alertIsNotRequired(){
       // Reads the User.i() singleton, not the user field; a null user or empty ids count as
       // having neither.
       User user = User.i();

       if (user != null && ((user.getCardID() != null && !user.getCardID().isEmpty())   //user has credit card
               || (user.getSubscriptionID() != null && !user.getSubscriptionID().isEmpty()))){ //user has subscription

           return true;
       }

       return false;
   }



    private void onButtonFastConsultation() {
        // Decision order: a user eligible for a free consultation who has not yet opted in sees
        // the info screen first, then users with a card or subscription go to the price step, and
        // everyone else gets the card dialog.
        final Preferences prefs = activity.getPreferences();
        if(activity.canHaveFreeConsultation() && prefs != null && !prefs.hasUserWantsFreeConsultation()){
            Intent intent = new Intent(getActivity(), FreeConsultationInfoActivity.class);
            startActivity(intent);
        }
        else if (  alertIsNotRequired()){
            // User has card or subscription, show consultation price.
            activity.showConsultationPrice();
        }
        else{
            // OK opens AddCreditCardActivity; Cancel just dismisses the dialog.
            new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.progressDialog_base)).setIcon(R.mipmap.ic_launcher)
                    .setTitle(R.string.confirm_credit_card_not_configured_title)
                    .setMessage(R.string.confirm_credit_card_not_configured_message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(getActivity(), AddCreditCardActivity.class);
                            startActivity(intent);
                        }

                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //nothing
                        }
                    }).create().show();
        }
    }

    @Override
    public void onFragmentClick(View view) {
        switch (view.getId()) {
            case R.id.buttonNavigationBack:
                activity.onBackPressed();
                break;
            case R.id.buttonFastConsultation:
                onButtonFastConsultation();
                break;
            default:
                ((BaseActionBarActivity) getActivity()).stopWaiting();
                break;
        }
    }

    public void createConsultation(View view) {
        // The gate is the text last written by the poller: "3" proceeds, while "0" leads to the
        // notification offer.
        if(Integer.parseInt(textDoctorsOnlineNumber.getText().toString()) > 0) {

            // Saving and mapping come first so the static fields reflect the current spinners
            // before the request is built.
            savePatientCard();
            getConsultationConfig();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editAge.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(editSymptoms.getWindowToken(), 0);
            // symptoms keeps its previous static value if editSymptoms is null.
            if (editSymptoms != null) {
                symptoms = editSymptoms.getText().toString();
            }
            // A null JSON object in the response is treated as a failed request, and the user is
            // asked to try again later.
            JSONObject jconsultation = API.i().createConsultationBySymptoms(symptoms, chat_type, patient_type).getJsonObject();
            if (jconsultation == null) {
                Utils.promptDialog(getString(R.string.requesting_consultation_failed_try_again_later));
            } else {
                ConsultationObject consultation = JSONParser.getConsultation(jconsultation);
                // The parsed consultation is handed to the host with the arguments 1 and -1.
                activity.setupConsultationRequest(consultation, 1, -1);
            }
        }else{
            promptUserForNotification();
        }
    }

    private void promptUserForNotification(){
        // If a poll is already running, the user only sees the "no specialists" message and no
        // second thread is started.
        if(onlineDoctorNotificationThread == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.progressDialog_base));
            builder.setTitle(R.string.no_specialists_are_available_title);
            builder.setMessage(R.string.doctors_online_notification_question);

            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onlineDoctorNotificationThread = new Thread(onlineDoctorNotificationRunnable);
                    onlineDoctorNotificationThread.start();

                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.create().show();
        }else{
            Utils.promptDialog(getString(R.string.no_specialists_are_available_title));
        }
    }

    // Polls for online doctors until one appears, then notifies the user.
    private Runnable onlineDoctorNotificationRunnable = new Runnable() {


        @Override
        public void run() {
            // Starting at null forces at least one request; the loop ends once the "data" object
            // has one key or more.
            Integer  number = null;
            try {
                while (number == null || number <= 0) {
                    synchronized (this) {
                        // Each request waits one second first, so a poll that finds a doctor at
                        // once still takes about a second.
                        Thread.sleep(1000);
                    }
                    final ServerResponse sr = API.i().getOnline();
                    // The count is the number of keys in "data"; a missing key or null body
                    // throws, which ends the poll through the catch block.
                    JSONObject jsonObject = sr.getJsonObject().getJSONObject("data");
                    number = jsonObject.length();
                    if (number > 0) {
                        final Resources res = App.i().getResources();
                        // With no foreground activity the user gets a system notification that
                        // reopens the consultation screen; otherwise a dialog is posted on the UI
                        // thread.
                        if (App.i().getCurrentActivity() == null) {
                            Intent resultIntent = new Intent(App.i().getApplicationContext(), CompositeCreateConsultationActivity.class);
                            // FLAG_CLEAR_TOP makes an existing CompositeCreateConsultationActivity
                            // in the task come to the top rather than another copy being stacked
                            // on it.
                            resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            PendingIntent resultPendingIntent =
                                    PendingIntent.getActivity(App.i().getApplicationContext(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(App.i().getApplicationContext())
                                    .setSmallIcon(R.mipmap.ic_launcher)
                                    .setContentTitle(res.getString(R.string.app_name))
                                    .setContentText(res.getString(R.string.doctors_online_notification))
                                    .setAutoCancel(true)
                                    .setContentIntent(resultPendingIntent)
                                    .setSound(RingtoneManager.getActualDefaultRingtoneUri(App.i().getApplicationContext(), RingtoneManager.TYPE_NOTIFICATION));

                            // Uses the fragment's activity field for the system service, not the
                            // application context used above.
                            NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                            notificationManager.notify(notificationId, notificationBuilder.build());
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Utils.promptDialog(res.getString(R.string.doctors_online_notification));
                                }
                            });
                        }
                    }
                }
            }catch(Exception ex){
                Log.i(LOGTAG, Guard.g(ex.getLocalizedMessage()),ex);

            }finally{
                // Clearing the static field in finally, after success or failure, lets a later
                // prompt start a new poll.
                onlineDoctorNotificationThread = null;
            }
        }
    };




    /**
     * Each run makes one server query and posts the number of keys in "data" to the count view;
     * any failure posts "0".
     */
    private class GetOnlieDoctorsRunnable implements Runnable{

        String value = null;
        final String failback = "0";
        @Override
        public void run() {
            try {
                try{
                    final ServerResponse sr = API.i().getOnline();
                    JSONObject number = sr.getJsonObject().getJSONObject("data");
                    value = String.valueOf(number.length());
                    Log.d("Online" ,value);
                }catch(Exception ex){
                    value = failback;
                }
            } finally {
                try {
                    // If the fragment has been detached, getActivity() returns null; the resulting
                    // exception is caught and logged, and the view is not updated.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            textDoctorsOnlineNumber.setText(value);
                        }
                    });
                } catch (Exception ex) {
                    Log.e(LOGTAG, Guard.g(ex.getLocalizedMessage()), ex);
                }
            }

        }
    }

}
