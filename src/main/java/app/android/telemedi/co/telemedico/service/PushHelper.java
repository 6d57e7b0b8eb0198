/*
 * Turns consultation signals from a Hydna channel into screen changes and notifications.
 * handleSignal saves each signal through User.i().setSignal and then branches by role. For a
 * patient it saves the consultation hash, replies with a waiting_for_consult signal and opens the
 * consultation screen. For a specialist it shows the calling screen for matching requests, and
 * then moves on from that screen or closes it on accept or cancel. The owning PushService supplies
 * the pending request list, the listener shutdown and the accepted-by-this-instance check. One
 * notification builder, made in the constructor, is reused for the unresponded-alarms
 * notification.
 */
package app.android.telemedi.co.telemedico.service;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import app.android.telemedi.co.telemedico.R;
import app.android.telemedi.co.telemedico.activity.CallingActivity;
import app.android.telemedi.co.telemedico.activity.CompositeSpecialistAccountActivity;
import app.android.telemedi.co.telemedico.activity.ConsultationActivity;
import app.android.telemedi.co.telemedico.api.API;
import app.android.telemedi.co.telemedico.api.Guard;
import app.android.telemedi.co.telemedico.api.Utils;
import app.android.telemedi.co.telemedico.api.async.ServerResponse;
import app.android.telemedi.co.telemedico.application.App;
import app.android.telemedi.co.telemedico.channels.HydnaChannel;
import app.android.telemedi.co.telemedico.domain.ConsultationObject;
import app.android.telemedi.co.telemedico.domain.SignalObject;
import app.android.telemedi.co.telemedico.domain.UserObject;
import app.android.telemedi.co.telemedico.user.Preferences;
import app.android.telemedi.co.telemedico.user.User;
import app.android.telemedi.co.telemedico.util.JSONParser;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PushHelper {

    /**
     * App.res() runs once, when the class is initialised, and this copy supplies the builder's
     * title and text.
     */
    private static Resources res = App.res();

    /**
     * Both alertsNotification and alertsNotificationCancel use this id, so a cancel removes the
     * notification that was posted, and posting again replaces it rather than adding a second one.
     */
    int notificationId = 7332;
    private PushService pushService;
    private NotificationCompat.Builder builder;

    public PushHelper(PushService pushService) {
        this.pushService = pushService;
        // The icon, title and text set here stay for the life of this helper; alertsNotification
        // adds sound, vibration and a tap target to the same builder before each build.
        builder = new NotificationCompat.Builder(App.i().getApplicationContext())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(res.getString(R.string.app_name))
                .setContentText(res.getString(R.string.unresponded_alarms));
        API.i();
    }

    /**
     * Plays the default notification ringtone through a SoundPool with one voice. SoundPool.load
     * is asynchronous, so playback is started from the load-complete listener and not right after
     * load. The notification stream volume read beforehand is passed to both channels.
     */
    private void soundNotification(){
        Uri uriSound = RingtoneManager.getActualDefaultRingtoneUri(pushService, RingtoneManager.TYPE_NOTIFICATION);
        // SoundPool.load(String, int) takes a file path, so the ringtone URI is turned into one
        // first.
        String soundPath = Utils.getRealPathFromURI(pushService.getApplicationContext(), uriSound);

        final AudioManager audio = (AudioManager) pushService.getSystemService(Context.AUDIO_SERVICE);
        final int currentVolume = audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION);

        SoundPool soundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
        final int loadedNotification = soundPool.load(soundPath, 1);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                soundPool.setVolume(loadedNotification, currentVolume, currentVolume);
                soundPool.play(loadedNotification, currentVolume, currentVolume, 1, 0, 1);
            }
        });
    }

    /**
     * True only while CallingActivity is in front; false when no activity is current.
     */
    private boolean isCallingActivity(){
        Activity activity = App.i().getCurrentActivity();
        return activity != null && activity.getClass().equals(CallingActivity.class);
    }

    /**
     * With no activity in front this returns false even when a consultation is current, so the
     * calling screen can still be launched in that case.
     */
    private boolean callingActivityIsNotDesired(){
        Activity activity = App.i().getCurrentActivity();
        return activity != null && (activity.getClass().equals(CallingActivity.class)
                || activity.getClass().equals(ConsultationActivity.class)
                || User.i().getConsultation().getCurrent() != null);
    }

    /**
     * Suppresses the alarms notification and the pending-signals dialog while a call or
     * consultation screen is in front; false when no activity is current.
     */
    private boolean notificationIsNotDesired(){
        Activity activity = App.i().getCurrentActivity();
        return activity != null && (activity.getClass().equals(ConsultationActivity.class)
                || activity.getClass().equals(CallingActivity.class));
    }

    /**
     * The signal is saved as the user's latest signal before any branching, and later steps read
     * the hash back from there. The patient and specialist branches are separate ifs, so a user
     * for whom both role checks are true goes through both.
     */
    protected void handleSignal(HydnaChannel channel, SignalObject signal){
        // This local Resources shadows the static field for the rest of the method.
        Resources res = App.i().getResources();

        final User user = User.i();
        user.setSignal(signal);

        // Patient side
        if(user.isClient()) {
            // Only an accept whose hash matches the patient's current consultation counts; an
            // accept for any other consultation is ignored here.
            if(signal.type.equals("consult_accept")
                    && signal.hash.equals(user.getConsultation().getCurrent().hash)){
                Preferences preferences = new Preferences(User.i().getUserName());
                // The signal stored by setSignal above is this one, so this hash equals
                // signal.hash.
                String hash = User.i().getSignal().hash;
                preferences.saveConsultHash(hash);

                // notify patient that the consultation was accepted
                Utils.prompt(res.getString(R.string.user_consultation_accepted));

                // now send a "waiting_for_consult" signal to the specialist
                sendWaitingForConsultMessageTo(channel);
            }
            // No hash is compared for this signal type, so any waiting_for_consult received on the
            // patient side opens the consultation screen.
            if (signal.type.equals("waiting_for_consult")) {
                pushService.closeListener();
                // Activity launch must run on the UI thread. With no current activity the
                // consultation opens in a new task, as the calling screen does.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Activity activity = App.i().getCurrentActivity();
                        Intent intent = new Intent(App.i(), ConsultationActivity.class);
                        if (activity == null) {
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            App.i().startActivity(intent);
                        } else {
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            activity.startActivity(intent);
                        }
                    }
                });
            }
        }

        // Specialist side
        if(user.isSpecialist()) {
            // A request is offered only to specialists who list the requested language; otherwise
            // handleSignal returns at once.
            if (signal.type.equals("consult_request")) {
                UserObject userObject = user.getObject();
                if(!userObject.hasLanguage(signal.language))
                    return;
                // A request matches when it names this specialist's type or this doctor directly.
                // For example, specId 3 reaches every specialist whose type_id is 3, whatever
                // docId says.
                if(signal.specId == userObject.type_id || signal.docId == userObject.getId()){
                    if(!callingActivityIsNotDesired())
                        requestCallActivity();
                }else
                if(signal.specId == -1 && signal.docId == -1){
                    if(!callingActivityIsNotDesired())
                        requestCallActivity();
                }
            }
            else if (signal.type.equals("consult_accept")) {
                // Only the instance that accepted the call opens the consultation; on every other
                // instance showing the call screen (another doctor's, or this doctor's other
                // device) the call screen is closed.
                if(isCallingActivity()){
                    if(signal.docId == user.getObject().getId() && pushService.isCallAcceptedByThisInstance()){
                        Preferences preferences = new Preferences(User.i().getUserName());
                        String hash = User.i().getSignal().hash;
                        preferences.saveConsultHash(hash);

                        // get info of selected request to populate consultation
                        ServerResponse sr = API.i().getConsultation(hash);
                        ConsultationObject consultationObject = JSONParser.getConsultation(sr.getJsonObject());
                        User.i().getConsultation().setCurrent(consultationObject);

                        // launch ConsultationActivity
                        App.i().getCurrentActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(App.i().getApplicationContext(), ConsultationActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                App.i().getCurrentActivity().startActivity(intent);
                            }
                        });
                    }else{
                        Activity activity = App.i().getCurrentActivity();
                        activity.finish();
                    }
                }
            }
            else if (signal.type.equals("consult_canceled")) {
                // A cancel changes something only while the calling screen is in front.
                if(isCallingActivity()) {
                    Activity activity = App.i().getCurrentActivity();
                    activity.finish();
                }
            }
        }
    }

    /**
     * Only the dialog itself is posted to the UI thread; the list, the activity check and the
     * message are computed on the caller's thread.
     */
    public void showRequestSignalsDialog(){

        // Check if specialist has signals pending for display then show them
        // Since this call is from asynchronous context, must run on UI context
        if (User.i().isSpecialist()) {
            final List<SignalObject> listSignals = pushService.getRequestSignals();

            // The dialog shows the count of pending signals, for example "...: 3" for three. It
            // needs a screen in front; without one the signals stay pending.
            final Activity activity = App.i().getCurrentActivity();
            if(!listSignals.isEmpty() && activity != null && !notificationIsNotDesired()) {

                final String message = App.i().getResources().getString(R.string.unresponded_alarms) + ": " + listSignals.size();

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Utils.promptDialog(message);
                    }
                });

                // The pending signals are shown in the dialog, so the unresponded alarms notification is removed
                pushService.alertsNotificationCancel();
            }
        }
    }

    /**
     * Sends a waiting_for_consult signal for the current consultation on the given channel.
     */
    private void sendWaitingForConsultMessageTo(HydnaChannel channel) {
        Log.i(PushHelper.class.getSimpleName(), "Sending wait_for_consult message");

        // Builds {"type":"waiting_for_consult","hash":…,"data":{"uid":…,"uname":…}}. The hash and
        // uid come from the current consultation, which the consult_accept branch has already
        // matched by hash before calling this.
        JSONObject root = new JSONObject();
        JSONObject data;
        try {
            data = new JSONObject();
            data.put("uid", User.i().getConsultation().getCurrent().patient_id);
            data.put("uname", User.i().getName());

            root.put("type", "waiting_for_consult");
            root.put("hash", User.i().getConsultation().getCurrent().hash);

            root.put("data", data);

            // If building the JSON throws, nothing is sent and the exception is only logged.
            channel.gracefullEmit(root.toString());

        } catch (JSONException e) {
            Log.e(this.getClass().getSimpleName(), Guard.g(e.getLocalizedMessage()), e);
        }
    }

    private boolean isCurrentActivityConsultationActivity() {
        // True when ConsultationActivity is the screen in front, read through the service's app
        // field rather than App.i().
        return pushService.app.getCurrentActivity().getClass().equals(ConsultationActivity.class);
    }

    public void requestCallActivity(){
        // Launch the call activity in a new task
        Intent i = new Intent(App.i().getApplicationContext(), CallingActivity.class);
        // The start goes through the application context, which has no task of its own, so
        // NEW_TASK is needed; CLEAR_TOP clears activities above an existing CallingActivity in
        // that task.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        pushService.getApplication().startActivity(i);
    }

    /**
     * Posts or refreshes the unresponded-alarms notification unless a call or consultation screen
     * is in front; tapping it opens CompositeSpecialistAccountActivity.
     */
    public void alertsNotification(){
        if(!notificationIsNotDesired()){
            Intent resultIntent = new Intent(App.i().getApplicationContext(), CompositeSpecialistAccountActivity.class);

            resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Sound Preferences
            builder.setSound(RingtoneManager.getActualDefaultRingtoneUri(pushService, RingtoneManager.TYPE_NOTIFICATION));

            // Android reads a vibration array as alternating off and on times in milliseconds,
            // starting with an off time. Each value is doubled, so the first entries become 200
            // off, 60 on, 200 off.
            int[] ipattern = {100,30,100,30,100,200,200,30,200,30,200,200,100,30,100,30,100};
            long[] pattern = new long[ipattern.length];
            for(int i=0; i<ipattern.length; i++) {
                pattern[i] = ipattern[i] * 2;
            }
            builder.setVibrate(pattern);

            // Request code 0 with FLAG_UPDATE_CURRENT makes each call reuse the same PendingIntent
            // and update its extras from the new intent.
            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(App.i().getApplicationContext(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(resultPendingIntent);
            NotificationManager mNotifyMgr =
                    (NotificationManager) App.i().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

            mNotifyMgr.notify(notificationId, builder.build()); // post / Update
        }
    }

    /**
     * Cancelling an id with nothing posted has no effect, so this can be called whether or not the
     * notification is showing.
     */
    public void alertsNotificationCancel(){
        NotificationManager mNotifyMgr =
                (NotificationManager) App.i().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.cancel(notificationId);
    }
}
