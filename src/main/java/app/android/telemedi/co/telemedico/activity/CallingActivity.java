/*
 * Shows the incoming-call screen for a specialist, filled from the signal held by the current
 * user, and rings according to the device ringer mode. In silent mode it does nothing, in vibrate
 * mode it runs a looping vibration, and in normal mode it plays the default ringtone on the ring
 * stream with audio focus. Accepting marks the call as taken in the push service, stops ringing,
 * stores the signal's hash as the user session and asks the API to accept the consultation.
 * Dropping stops ringing and finishes the screen. disableCalling is the shared teardown, reached
 * from accept, drop, focused pause and destroy, and repeated calls find the player already null.
 */
package app.android.telemedi.co.telemedico.activity;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.android.telemedi.co.telemedico.R;
import app.android.telemedi.co.telemedico.activity.base.BaseActivity;
import app.android.telemedi.co.telemedico.api.API;
import app.android.telemedi.co.telemedico.api.Guard;
import app.android.telemedi.co.telemedico.application.App;
import app.android.telemedi.co.telemedico.domain.SignalObject;
import app.android.telemedi.co.telemedico.service.PushService;
import app.android.telemedi.co.telemedico.user.User;
import app.android.telemedi.co.telemedico.util.graphics.picasso.CircleTransform;

import com.squareup.picasso.Picasso;

import java.io.IOException;

public class CallingActivity extends BaseActivity implements
        AudioManager.OnAudioFocusChangeListener {
    /**
     * Resources are read once, when the class loads, from the application.
     */
    private static Resources res = App.res();

    private MediaPlayer player;
    private AudioManager manager = null;
    private Vibrator vibrator = null;
    /**
     * The ring stream is used throughout: for volume keys, soloing, the focus request and the
     * player's stream type.
     */
    int stream = AudioManager.STREAM_RING;
    private SignalObject signal;
    /**
     * Set when the call is accepted so that onPause keeps the screen open. It is cleared again in
     * onResume.
     */
    private boolean isReceiveCallPressed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analyticsDescrition = "Specialist view for receiving Patient call";

        setUpLayout();
        setUpSound();
        // Clears any earlier accept flag so this screen starts as not accepted. onAcceptCall sets
        // the flag again.
        if (PushService.i() != null) {
            PushService.i().clearCallAcceptedByThisInstance();
        }
    }

    private void setUpLayout() {
        // Any failure while building the layout is logged locally and sent through api.log. The
        // screen is left only partly filled.
        try {
            User user = User.i();
            if (user != null)
                this.signal = user.getSignal();
            // The name stays empty when there is no signal. A signal with an empty name shows the
            // guest string instead.
            String name = "";
            if (signal != null) {
                if (!signal.name.isEmpty()) {
                    name = signal.name;
                } else {
                    name = res.getString(R.string.guest);
                }
            }

            setContentView(R.layout.activity_calling);
            TextView textViewPatientName = (TextView) this
                    .findViewById(R.id.labelPatientName);
            textViewPatientName.setText(name);
            textViewPatientName.setGravity(Gravity.CENTER);

            TextView textViewSymptoms = (TextView) this
                    .findViewById(R.id.labelSymptoms);
            // The symptoms row is hidden when the text is null or empty.
            if (signal != null && signal.symptoms != null && !signal.symptoms.isEmpty()) {
                textViewSymptoms.setText(signal.symptoms);
            } else {
                ((LinearLayout) this.findViewById(R.id.layoutSympoms))
                        .setVisibility(View.GONE);
            }

            ImageView imageProfile = (ImageView) this
                    .findViewById(R.id.imageProfile);
            Uri patient_avatar_300 = null;
            if (signal != null) {
                patient_avatar_300 = signal.patient_avatar_300;
            }
            // The avatar is loaded only for a non-empty URI. Otherwise the layout's own image
            // stays, and the placeholder shows while a load is in progress.
            if (patient_avatar_300 != null
                    && !patient_avatar_300.toString().isEmpty()) {
                Picasso
                        .with(this)
                        .load(signal.patient_avatar_300)
                        .placeholder(R.drawable.default_profile_image_round)
                        .fit().transform(new CircleTransform(Color.WHITE, 4f))
                        .into(imageProfile);
            }

            View image = this.findViewById(R.id.imageAccept);
            // The accept image runs the vibrate animation for as long as the screen is shown.
            Animation anim = AnimationUtils
                    .loadAnimation(this, R.anim.vibrate);
            image.startAnimation(anim);

        } catch (Exception e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
            if (api != null) {
                api.log(e);
            }
        }
    }

    private void setUpSound() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Only these three modes are handled. In silent mode vibrator and manager stay null, so
        // disableCalling only frees the player.
        switch (am.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                Log.i("CallingActivity", "Silent mode");
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                Log.i("CallingActivity", "Vibrate mode");
                // Each value is doubled into a long for Vibrator.vibrate, so 100 becomes 200 ms
                // and 30 becomes 60 ms. The first entry is the wait before the first pulse, and
                // after that the entries alternate between on and off.
                int[] intPattern = {100, 30, 100, 30, 100, 200, 200, 30, 200,
                        30, 200, 200, 100, 30, 100, 30, 100};
                long[] pattern = new long[intPattern.length];
                for (int i = 0; i < intPattern.length; i++) {
                    pattern[i] = intPattern[i] * 2;
                }

                vibrator = ((Vibrator) getApplicationContext().getSystemService(
                        VIBRATOR_SERVICE));
                // Repeat index 0 loops the whole pattern until disableCalling cancels it.
                vibrator.vibrate(pattern, 0);

                break;
            case AudioManager.RINGER_MODE_NORMAL:
                Log.i("CallingActivity", "Normal mode");
                // The volume keys adjust the ring stream while this screen is shown.
                setVolumeControlStream(stream);
                manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                // Soloing and the focus request are undone in disableCalling. That cleanup runs
                // only when no vibrator was set, which holds because the two modes are exclusive.
                manager.setStreamSolo(stream, true);
                int result = manager.requestAudioFocus(this, stream,
                        AudioManager.AUDIOFOCUS_GAIN);
                // A denied focus request is only logged. The ringtone is still prepared and
                // played.
                if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    API.getInstance().log(
                            "Could not get AUDIOFOCUS in "
                                    + CallingActivity.class.getName());
                }
                // Playback starts only if prepare succeeded.
                if (initMediaPlayer() && player != null) {
                    player.start();
                }
                break;
        }
    }

    /**
     * Reuses the existing player or creates one, then sets the default ringtone URI, looping and
     * full volume, and prepares it synchronously. On an IOException it returns false and leaves
     * the player created but unprepared.
     */
    private boolean initMediaPlayer() {
        if (player == null) {
            player = new MediaPlayer();
        }

        player.setAudioStreamType(stream);
        try {
            player.setDataSource(getApplicationContext(),
                    Settings.System.DEFAULT_RINGTONE_URI);
            player.setLooping(true);
            player.setVolume(1.0f, 1.0f);
            player.prepare();
        } catch (IOException e) {
            Log.e(getClass().getName(), Guard.g(e.getLocalizedMessage()));
            return false;
        }
        return true;
    }

    private void stopAndFreeMediaPlayer() {
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            // The player is released and nulled so that later calls do nothing and initMediaPlayer
            // builds a fresh one.
            player.release();
            player = null;
        }
    }

    /**
     * The accept flag is set before teardown, so the onPause that follows leaves the screen open.
     * Without a hash, ringing stops and the screen stays as it is.
     */
    public void onAcceptCall(View view) {
        if (PushService.i() != null) {
            PushService.i().setCallAcceptedByThisInstance();
        }
        this.isReceiveCallPressed = true;
        disableCalling();
        if (signal != null && signal.hash != null && !signal.hash.isEmpty()) {
            startWaiting();
            if (user != null) {
                user.setSession(signal.hash);
            }

            if (api != null) {
                api.acceptConsultation(signal.hash);
            }
        }
    }

    public void onDropCall(View view) {
        disableCalling();
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the call is ringing.
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning to the screen means the call has not been accepted in this pass.
        this.isReceiveCallPressed = false;
    }

    @Override
    protected void onPause() {
        // Reacts only when the window still has focus. If focus is already gone, the ringing
        // stops in onDestroy.
        if (hasWindowFocus()) {
            disableCalling();
            // After an accept the screen is kept so the waiting state can continue.
            if (!isReceiveCallPressed) {
                finish();
            }
        }
        super.onPause();
    }

    private void disableCalling() {
        stopAndFreeMediaPlayer();
        // Vibrator and manager are set by different ringer modes, so only one of the two branches
        // applies.
        if (vibrator != null) {
            vibrator.cancel();
        } else if (manager != null) {
            manager.setStreamSolo(stream, false);
            manager.abandonAudioFocus(this);
        }
    }

    @Override
    protected void onDestroy() {
        // The screen may close without losing focus first (taken elsewhere, canceled), so the
        // ringing stops here too.
        disableCalling();
        stopWaiting();
        super.onDestroy();
    }

    @Override
    public void onAttachedToWindow() {

        // The same bits are passed as value and mask, so only these flags change.
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * From {@link AudioManager.OnAudioFocusChangeListener}
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        // Ducking drops the volume to 10% and a transient loss pauses playback. A permanent loss
        // releases the player, and a gain rebuilds or resumes it and restores full volume.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (player != null && player.isPlaying()) {
                    player.setVolume(0.1f, 0.1f);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (player != null && player.isPlaying()) {
                    player.pause();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                if (player != null) {
                    if (player.isPlaying()) {
                        player.stop();
                    }
                    player.release();
                    player = null;
                }
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                // resume playback
                if (player == null) {
                    // After a LOSS the player is rebuilt and started again.
                    if (initMediaPlayer()) {
                        player.start();
                    }
                } else if (!player.isPlaying()) {
                    player.start();
                }
                player.setVolume(1.0f, 1.0f);
                break;
        }
    }
}
