package app.android.telemedi.co.telemedico.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.android.telemedi.co.telemedico.R;
import app.android.telemedi.co.telemedico.activity.base.BaseActivity;
import app.android.telemedi.co.telemedico.activity.dialogs.AttachmentsDialog;
import app.android.telemedi.co.telemedico.api.API;
import app.android.telemedi.co.telemedico.api.Guard;
import app.android.telemedi.co.telemedico.api.URLs;
import app.android.telemedi.co.telemedico.api.Utils;
import app.android.telemedi.co.telemedico.api.async.ServerResponse;
import app.android.telemedi.co.telemedico.application.App;
import app.android.telemedi.co.telemedico.channels.ChannelListener;
import app.android.telemedi.co.telemedico.channels.HydnaChannel;
import app.android.telemedi.co.telemedico.channels.utils.HydnaHelper;
import app.android.telemedi.co.telemedico.domain.ChatMessageListAdapter;
import app.android.telemedi.co.telemedico.domain.ConsultationObject;
import app.android.telemedi.co.telemedico.domain.MessageObject;
import app.android.telemedi.co.telemedico.opentok.MySubscriber;
import app.android.telemedi.co.telemedico.opentok.services.ClearNotificationService;
import app.android.telemedi.co.telemedico.service.PushService;
import app.android.telemedi.co.telemedico.service.utils.WakeLockManager;
import app.android.telemedi.co.telemedico.user.User;
import app.android.telemedi.co.telemedico.util.AcraHelper;
import app.android.telemedi.co.telemedico.util.JSONParser;

import com.hydna.ChannelEvent;
import com.hydna.ChannelException;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.stripe.android.compat.AsyncTask;

import io.sff.utils.monitor.connectivity.ConnectivityListener;
import io.sff.utils.monitor.connectivity.ConnectivityMonitor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Receives OpenTok callbacks itself: sessionConnect registers this activity as the session,
 * archive and stream-property listener, so onConnected, onStreamReceived, onStreamDropped and
 * onStreamHasVideoChanged run on session events.
 */
public class ConsultationActivity extends BaseActivity implements Session.ArchiveListener, Session.StreamPropertiesListener, Session.SessionListener {

    private static final String LOGTAG = ConsultationActivity.class.getName();


    /**
     * Built when the activity is created, so it posts to that thread's looper; setupOpenTokPubSub
     * uses it to attach the subscriber view after the current message has been handled.
     */
    protected Handler mHandler = new Handler();

    /**
     * Created once in sessionConnect and then reused; onPause and onResume pass the pause state on
     * to it, and it is disconnected in onStop when finishing and again in onDestroy.
     */
    private Session mSession;
    /**
     * Created and published in onConnected, so it stays null until the session has connected.
     */
    protected Publisher mPublisher;
    /**
     * Holds the most recently received stream's subscriber; set in onStreamReceived and cleared in
     * onStreamDropped when that stream leaves.
     */
    protected MySubscriber mSubscriber;

    /**
     * These three collections are kept in step: onStreamReceived adds the subscriber to each, and
     * onStreamDropped removes it from each, by its stream and by its connection id.
     */
    private ArrayList<MySubscriber> mSubscribers = new ArrayList<MySubscriber>();
    private HashMap<Stream, MySubscriber> mSubscriberStream = new HashMap<Stream, MySubscriber>();
    private HashMap<String, MySubscriber> mSubscriberConnection = new HashMap<String, MySubscriber>();
    /**
     * Lets the first onResume skip the session resume and the notification removal, because no
     * pause has happened yet.
     */
    private boolean resumeHasRun = false;

    private NotificationManager mNotificationManager;

    private NotificationCompat.Builder mNotifyBuilder;
    private ServiceConnection mConnection;
    /**
     * True while ClearNotificationService is bound; removeNotification unbinds only when it is
     * set, so one bind is never unbound twice.
     */
    private boolean mIsBound = false;

    private FrameLayout mPublisherViewContainer;

    private FrameLayout mSubscriberViewContainer;

    private ProgressBar progressBarConsultation;
    private TextView labelCountDownTimer;
    private ProgressBar chatProgressBarConsultation;
    private TextView chatLabelCountDownTimer;

    private ImageView buttonSpeaker;
    private ImageView buttonMicrophone;
    private ImageView buttonCamera;
    private ImageView buttonDisconnect;
    private ImageView buttonChat;

    private ImageView chatButtonSpeaker;
    private ImageView chatButtonMicrophone;
    private ImageView chatButtonChat;

    private RelativeLayout mChatViewContainer;
    private LinearLayout mControlsContainer;
    private TextView mPersonInfo;
    private ProgressBar mLoadingSub;

    /**
     * These defaults fit a video consultation; onCreate clears some of them for the audio and chat
     * types.
     */
    private boolean enableAudio = true;
    private boolean enableMicrophone = true;
    private boolean enableVideo = true;
    private boolean openChat = false;

    ChatMessageListAdapter mMessageListAdapter;
    ListView mMessageList;
    EditText mMessageEditText;

    private ConsultationObject consultation;
    /**
     * Consultation hash read from prefs by refreshConsultation; it names the Hydna channel and is
     * used for chat history and uploads, and it stays null until refreshConsultation reads it.
     */
    private String hash;

    /**
     * Timer that waits for the other party; null means no wait is running, which onStart and the
     * 'user_disconnected' branch check so that a second wait is not started.
     */
    CountDownTimer timer = null;
    
    /**
     * Window in milliseconds within which a second back press opens the end-call dialog.
     */
    private long backClickDelay = 1000;
    private boolean doubleBackToExitPressedOnce = false;

    AttachmentsDialog attachmentsDialog;

    Uri patientAvatar100, patientAvatar300, doctorAvatar100, doctorAvatar300;

    /**
     * Request code that onActivityResult matches to recognise the file picker's result.
     */
    static final int PICK_FILE_REQUEST = 1869;
    private static final int ANIMATION_DURATION = 3000;
    /**
     * Maximum of both progress bars and the number of equal steps the remaining consultation time
     * is split into.
     */
    private static final int STEPS = 1000;
    /**
     * Seconds to wait for the other party before the consultation is ended.
     */
    private static final int TIMEOUT_IN_SECONDS = 60;

    /**
     * Created once in setupConnectivityMonitor; started in onStart and stopped in onPause.
     */
    ConnectivityMonitor monitor;

    ViewGroup mPreview;

    private HydnaChannel channel;
    private ChannelListener listener;

    /**
     * Set when onCreate could not read the current consultation, so that onPostCreate leaves
     * instead of building the views.
     */
    private boolean onCreateHadError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(LOGTAG, "onCreate");
        super.onCreate(savedInstanceState);
        analyticsDescrition = "Consultation view";
        setContentView(R.layout.activity_consultation);
        // Clears the call-accepted mark in the push service, when that service exists, now that
        // the call screen is open.
        if(PushService.i() != null){
            PushService.i().clearCallAcceptedByThisInstance();
        }

        // Must run before the progress bars and labels below are reset, because it looks them up.
        initViews();

        //Reset the progress bar and set its maximum.
        progressBarConsultation.setProgress(0);
        progressBarConsultation.setMax(STEPS);

        labelCountDownTimer.setText(String.format(getString(R.string.countdownTimerFormat), 0, 0));

        //Reset the progress bar and set its maximum.
        chatProgressBarConsultation.setProgress(0);
        chatProgressBarConsultation.setMax(STEPS);

        chatLabelCountDownTimer.setText(String.format(getString(R.string.countdownTimerFormat), 0, 0));

        // The monitor must exist before the connection check below, and the listener must exist
        // before any setupHydnaChannel call, because a new channel takes the listener when it is
        // built.
        setupConnectivityMonitor();

        setupHydnaListener();
        // Loads fresh consultation data only when some connection is up; otherwise the
        // consultation already held by User is used.
        if(monitor.isWifiConnected() || monitor.isDataTransferConnected()){
            refreshConsultation();
        }

        onCreateHadError = false;
        try {
            // A missing current consultation or a null chat_type throws NullPointerException here,
            // which is caught below and marks the error.
            consultation = user.getConsultation().getCurrent();
            user.setSession(consultation.session_id);
            user.setToken(consultation.token);

            //Enable or disable media based on the session type.
            String chat_type = consultation.chat_type;
            // A video consultation keeps every media flag at its true default.
            if (chat_type.equals("video")) {
            }
            else if (chat_type.equals("audio")) {
                // Audio keeps both sound directions and only drops the camera.
                enableVideo = false;
            }
            else if (chat_type.equals("chat")) {
                // A text chat turns off all media and opens the chat view at start.
                enableVideo = false;
                enableAudio = false;
                enableMicrophone = false;
                openChat = true;
            }

            // These avatar URIs are handed to the chat adapter in onPostCreate.
            patientAvatar100 = consultation.patient_avatar_100;
            patientAvatar300 = consultation.patient_avatar_300;
            doctorAvatar100 = consultation.doctor_avatar_100;
            doctorAvatar300 = consultation.doctor_avatar_300;
        }
        catch (NullPointerException e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()));
            onCreateHadError = true;
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Leaves for the account screen when onCreate failed, because the adapter and views below
        // need a consultation.
        if (onCreateHadError) {
            quitConsultationActivity();
        }
        else {
            // The adapter is built here, after onCreate has loaded the patient and doctor avatars.
            mMessageListAdapter = new ChatMessageListAdapter(this, patientAvatar100, doctorAvatar100);
            mMessageList.setAdapter(mMessageListAdapter);
            setupActivityViews();
        }
    }

    /**
     * Looks up every view the activity works with; the fields stay null if the layout lacks an id.
     */
    private void initViews() {
        progressBarConsultation = (ProgressBar) findViewById(R.id.progressBarConsultation);
        labelCountDownTimer = (TextView) findViewById(R.id.labelCountDownTimer);

        chatProgressBarConsultation = (ProgressBar) findViewById(R.id.chatProgressBarConsultation);
        chatLabelCountDownTimer = (TextView) findViewById(R.id.chatLabelCountDownTimer);

        buttonSpeaker = (ImageView) findViewById(R.id.buttonSpeaker);
        buttonMicrophone = (ImageView) findViewById(R.id.buttonMicrophone);
        buttonCamera = (ImageView) findViewById(R.id.buttonCamera);
        buttonDisconnect = (ImageView) findViewById(R.id.buttonDisconnect);
        buttonChat = (ImageView) findViewById(R.id.buttonChat);

        chatButtonSpeaker = (ImageView) findViewById(R.id.chatButtonSpeaker);
        chatButtonMicrophone = (ImageView) findViewById(R.id.chatButtonMicrophone);
        chatButtonChat = (ImageView) findViewById(R.id.chatButtonChat);

        mLoadingSub = (ProgressBar) findViewById(R.id.loadingSpinner);

        mPublisherViewContainer = (FrameLayout)findViewById(R.id.publisherView);
        mSubscriberViewContainer = (FrameLayout)findViewById(R.id.subscriberView);

        mChatViewContainer = (RelativeLayout)findViewById(R.id.chatView);
        mControlsContainer = (LinearLayout)findViewById(R.id.controls);
        mMessageList = (ListView)findViewById(R.id.messageView);

        mMessageEditText = (EditText)findViewById(R.id.message);
        
        mPersonInfo = (TextView)findViewById(R.id.textPersonInfo);
    }

    /**
     * Wires the network monitor to the call: losing all connections drops the channel and warns
     * the user, and any other status change reloads the consultation and reconnects everything.
     */
    private void setupConnectivityMonitor() {
        Log.i(LOGTAG, "setupConnectivityMonitor");
        ConnectivityListener connectivityListener = new ConnectivityListener() {
            @Override
            public void statusChanged() {
                if(!monitor.isWifiConnected() && !monitor.isDataTransferConnected()){
                    // Drops the channel at once so the error handler does not keep retrying while
                    // offline.
                    forceCloseHydna();
                    showInternetDisconnectedDialog();
                }else {
                    // The order matters: refreshConsultation sets hash, setupHydnaChannel makes
                    // sure a channel exists, and only then can connectToHydna use both.
                    refreshConsultation();
                    setupHydnaChannel();
                    connectToHydna(hash);
                    sessionConnect();
                    setupOpenTokPubSub();
                }
            }
        };

        // Creates the monitor and adds the listener only once, so repeated calls do not register
        // duplicate listeners.
        if(monitor == null){
            monitor = new ConnectivityMonitor(this);
            monitor.addConnectivityListener(connectivityListener);
        }
    }

    /**
     * Reloads the consultation by the hash stored in prefs and makes it the current one, copying
     * its session id and token into the user for sessionConnect; it does nothing when prefs hold
     * no hash and shows a toast when offline.
     */
    private void refreshConsultation() {
        Log.i(LOGTAG, "refreshConsultation");
        if(prefs.hasConsultHash()){
            if(!monitor.isWifiConnected() && !monitor.isDataTransferConnected()){
                Toast.makeText(this, R.string.internet_disconnected_message, Toast.LENGTH_LONG).show();
            }else {
                hash = prefs.readConsultHash();
                // The call returns the response directly, so the calling thread waits for the
                // server.
                ServerResponse serverResponse = API.i().getConsultation(hash);
                consultation = JSONParser.getConsultation(serverResponse.getJsonObject());
                // Stored on User so that the rest of this screen, which reads getCurrent(), sees
                // the new data.
                User.i().getConsultation().setCurrent(consultation);

                user.setSession(consultation.session_id);
                user.setToken(consultation.token);
            }
        }
    }

    /**
     * Shapes the screen for the consultation type, picks the initial view and fills the title with
     * the other party's name.
     */
    private void setupActivityViews() {
        Log.i(LOGTAG, "setupActivityViews");

        // Fallback type used when the current consultation cannot be read below.
        String consultationType = "video";

        try {
            user = User.i();
            consultationType = user.getConsultation().getCurrent().chat_type;
        } catch (NullPointerException e) {
            // Works out which link of the user, consultation, current chain was null so that the
            // log says where the read failed.
            String reason = "";
            if(user == null){
                reason = "user is null";
            }else if(user.getConsultation() == null){
                reason = "user.getConsultation() is null";
            }else if(user.getConsultation().getCurrent() == null){
                reason = "user.getConsultation().getCurrent() is null";
            }

            Log.e(LOGTAG + ".setupActivityViews", Guard.g(e.getLocalizedMessage()) + "\n" + reason, e);
            API.i().log(e, reason);
        }

        // Audio and chat types have no camera to swap and no remote video to wait for, so the
        // camera button and the spinner are hidden.
        if (!consultationType.equals("video")) {
            buttonCamera.setVisibility(View.GONE);
            mLoadingSub.setVisibility(View.GONE);
        }

        // A chat consultation always opens the chat view and hides the media buttons inside it.
        if (consultationType.equals("chat")) {
            openChat = true;
            chatButtonChat.setVisibility(View.GONE);
            chatButtonSpeaker.setVisibility(View.GONE);
            chatButtonMicrophone.setVisibility(View.GONE);
        }

        //Set the buttons according to the enabled media.
        setupMultimediaButtons();

        // openChat was set from the chat type in onCreate or just above, and it decides which view
        // shows first.
        if (openChat) {
            openChatViews();
            closeMultimediaViews();
        }
        else {
            closeChatViews();
            openMultimediaViews();
        }

        String prefix = getResources().getText(R.string.consultation_with).toString() + " ";

        // A specialist sees the patient's name from the consultation; a client's title needs the
        // doctor's profile, which is fetched from the API by doctor_id.
        if (user.isSpecialist()) {
            mPersonInfo.setText(prefix + consultation.patient_name);
        }
        else {
            mPersonInfo.setText(prefix + JSONParser.getUser(API.i().getUser(consultation.doctor_id).getJsonObject()).name);
        }
    }

    /**
     * Keeps the speaker and microphone icons in the media controls and in the chat view matching
     * the enableAudio and enableMicrophone flags.
     */
    private void setupMultimediaButtons() {
        if (enableAudio) {
            buttonSpeaker.setImageResource(R.drawable.unmute_sub);
            chatButtonSpeaker.setImageResource(R.drawable.unmute_sub);
        }
        else {
            buttonSpeaker.setImageResource(R.drawable.mute_sub);
            chatButtonSpeaker.setImageResource(R.drawable.mute_sub);
        }

        if (enableMicrophone) {
            buttonMicrophone.setImageResource(R.drawable.unmute_pub);
            chatButtonMicrophone.setImageResource(R.drawable.unmute_pub);
        }
        else {
            buttonMicrophone.setImageResource(R.drawable.mute_pub);
            chatButtonMicrophone.setImageResource(R.drawable.mute_pub);
        }
    }

    /**
     * Shows the call view; the publisher container and the spinner are shown only when the camera
     * is in use.
     */
    private void openMultimediaViews(){
        mControlsContainer.setVisibility(View.VISIBLE);
        buttonDisconnect.setVisibility(View.VISIBLE);
        mSubscriberViewContainer.setVisibility(View.VISIBLE);
        if (enableVideo) {
            mPublisherViewContainer.setVisibility(View.VISIBLE);
            mLoadingSub.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the call view; the controls bar collapses with GONE while the other views stay
     * INVISIBLE and so keep their place in the layout.
     */
    private void closeMultimediaViews(){
        mControlsContainer.setVisibility(View.GONE);
        buttonDisconnect.setVisibility(View.INVISIBLE);
        mSubscriberViewContainer.setVisibility(View.INVISIBLE);
        if (enableVideo) {
            mPublisherViewContainer.setVisibility(View.INVISIBLE);
            mLoadingSub.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Setting openChat here also makes addChatMessage scroll to new messages instead of playing a
     * sound.
     */
    private void openChatViews(){
        openChat = true;
        mChatViewContainer.setVisibility(View.VISIBLE);
        scrollMyListViewToBottom();
    }

    /**
     * Clearing openChat makes new messages play the notification sound, and the keyboard is hidden
     * because the text field is no longer visible.
     */
    private void closeChatViews(){
        openChat = false;
        mChatViewContainer.setVisibility(View.INVISIBLE);
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mMessageEditText.getWindowToken(), 0);
    }

    /**
     * Holds a wake lock from start to stop so the screen stays on during the call.
     */
    @Override
    protected void onStart() {
        super.onStart();
        WakeLockManager.acquireWakeLock(this);

        if(monitor != null) monitor.start();

        // Starts the wait only when no wait is running and the other party has not yet been seen
        // on the channel.
        if(timer == null && !interlocutorConnected) waitForUserConnectFor(TIMEOUT_IN_SECONDS);
    }

    @Override
    public void onStop() {
        Log.i(LOGTAG, "On stop");
        super.onStop();
        WakeLockManager.releaseWakeLock(this);
        // The session is disconnected only when the activity is finishing, so the call continues
        // while the screen is merely in the background.
        if(isFinishing()) {
            if (mSession != null) {
                mSession.disconnect();
            }
        }
    }

    /**
     * Reverses createNotification: it unbinds the service and cancels the notification with the
     * same id that was posted.
     */
    private void removeNotification() {
        if (mIsBound) {
            unbindService(mConnection);
            mIsBound = false;
        }
        if (mNotificationManager != null) {
            mNotificationManager.cancel(ClearNotificationService.NOTIFICATION_ID);
        }
    }

    @Override
    public void onAttachedToWindow() {
        Log.i(LOGTAG, "On attached to window");
        // Lets the consultation show over the lock screen and turn the screen on, for instance
        // when a call arrives on a locked device.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                       WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    @Override
    public void onResume() {
        Log.i(LOGTAG, "On resume");
        super.onResume();
        // Runs on every resume so that the publisher and subscriber views are attached again and
        // follow the current media flags.
        setupOpenTokPubSub();

        // The first resume comes right after creation; later ones follow a pause, so the session
        // resumes and the notification posted in onPause is removed.
        if (!resumeHasRun) {
            resumeHasRun = true;
        } else {
            if (mSession != null) {
                mSession.onResume();
            }
            removeNotification();
        }
    }

    /**
     * Applies the media flags to any publisher and subscriber that already exist and attaches
     * their views; before onConnected and onStreamReceived both are null and only the posted task
     * runs, doing nothing.
     */
    public void setupOpenTokPubSub() {
        Log.i(LOGTAG, "setupOpenTokPubSub");
        if (mPublisher != null) {
            mPublisher.setPublishAudio(enableMicrophone);
            mPublisher.setPublishVideo(enableVideo);
            attachPublisherView(mPublisher);
        }

        if(mSubscriber != null){
            mSubscriber.setSubscribeToAudio(enableAudio);
        }

        // Attaching the subscriber view is posted with no delay, so it runs after the current
        // main-thread message has finished.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(mSubscriber != null ){
                    mSubscriber.setSubscribeToAudio(enableAudio);
                    attachSubscriberView(mSubscriber);
                }
            }
        }, 0);
    }

    /**
     * Shows the local camera preview full size in its container, only when the camera is in use.
     */
    public void attachPublisherView(Publisher publisher) {
        Log.i(LOGTAG, "attachPublisherView");
        if (enableVideo) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            // Clears the container first, because this runs from onConnected and from every
            // resume, and views would otherwise stack up.
            mPublisherViewContainer.removeAllViews();
            mPublisherViewContainer.addView(publisher.getView(), layoutParams);
            mPublisherViewContainer.setDrawingCacheEnabled(true);
            publisher.setStyle("STYLE_VIDEO_SCALE", "STYLE_VIDEO_FILL");
            publisher.getView().setOnClickListener(onViewClick);
        }
    }

    /**
     * Shows the remote video full size in its container when video is in use; any failure while
     * swapping the view is logged, not thrown.
     */
    public void attachSubscriberView(Subscriber subscriber) {
        Log.i(LOGTAG, "attachSubscriberView");
        if (enableVideo) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            try {
                mSubscriberViewContainer.removeAllViews();
                mSubscriberViewContainer.addView(subscriber.getView(), layoutParams);
                subscriber.setStyle("STYLE_VIDEO_SCALE", "STYLE_VIDEO_FILL");
                subscriber.getView().setOnClickListener(onViewClick);
            }catch(Exception e){
                Log.e(LOGTAG + ".attachSubscriberView", Guard.g(e.getLocalizedMessage()), e);
            }
        }
    }

    /**
     * Joins the OpenTok session named in the user's data; the session object is built once, with
     * the API key and session id that refreshConsultation or onCreate stored, and later calls
     * reconnect the same object.
     */
    private void sessionConnect() {
        Log.i(LOGTAG, "sessionConnect");
        if (mSession == null) {
            mSession = new Session(this, Integer.toString(user.getAPIKey()),
                    user.getSession());
        }
        mSession.setSessionListener(this);

        // Fetched here so that removeNotification can cancel the call notification even if the
        // service never connected.
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        try {
            // A failed connect, for example on a session that is already connected, is only
            // logged, so a reconnect attempt does not stop the activity.
            mSession.connect(User.i().getToken());
        } catch (Exception e) {
            Log.e(LOGTAG, "Couldn't connect to OpenTok session or already connected");
            e.printStackTrace();
        }
        mSession.setArchiveListener(this);
        mSession.setStreamPropertiesListener(this);
    }

    /**
     * True once a 'user_connected' message from the other role has been accepted and false again
     * after its 'user_disconnected'; onStart uses it to decide whether to wait.
     */
    boolean interlocutorConnected = false;

    /**
     * Builds the Hydna listener and keeps it in the listener field, where setupHydnaChannel picks
     * it up for each new channel.
     */
    private ChannelListener setupHydnaListener() {
        final String LOGTAG = ConsultationActivity.LOGTAG + ".setupHydnaListener";
        listener = new ChannelListener() {
            @Override
            public void onConnect(ChannelEvent channelEvent) {
                Log.i(LOGTAG, "on connect to hydna");
                // On joining, this side announces itself on the channel and reloads the whole chat
                // history.
                HydnaHelper.sendConnectedMessage(channel);
                refreshChatMessages();
            }

            @Override
            public void onMessage(ChannelEvent channelEvent) {
                Log.i(LOGTAG, "on channel event");
                JSONObject obj = null;
                try {
                    // Payloads that are not valid JSON leave obj null and are ignored below.
                    if (JSONParser.isJSONValid(channelEvent.getString())) {
                        obj = new JSONObject(channelEvent.getString());
                    } else {
                        Log.i(LOGTAG, "Is not JSON object");
                    }
                } catch (Exception e) {
                    Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
                }

                if (obj != null)
                {
                    // A missing type becomes "empty", which matches no branch below, so such
                    // messages are dropped.
                    String type = obj.optString("type", "empty");
                    MessageObject msg = JSONParser.getMessage(obj);
                    String jsonUserName = msg.name;
                    String jsonUserRole = msg.role;
                    // Messages without a sender name are ignored.
                    if (jsonUserName != null) {
                        if (type.equals("user_connected")) {
                            Log.i(LOGTAG, "user connected");

                            // Only the opposite role counts, and only while the wait timer runs
                            // and the other party is not yet marked connected, so a repeated
                            // 'user_connected' does not start the consultation twice.
                            if (((User.i().isSpecialist() && jsonUserRole.equals("patient")) ||
                                    (User.i().isClient() && jsonUserRole.equals("doctor")) ) &&
                                    ConsultationActivity.this.timer != null && !interlocutorConnected) {
                                ConsultationActivity.this.timer.cancel();
                                ConsultationActivity.this.timer = null;

                                interlocutorConnected = true;

                                // Announces this side back on the channel once the other party has
                                // been seen.
                                HydnaHelper.sendConnectedMessage(channel);

                                // Stopping the wait and starting the timers touch views, so they
                                // run on the main thread whatever thread delivers the message.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        stopWaiting();
                                        prepareConsultation();
                                    }
                                });
                            }

                        } else if (type.equals("chat_msg")) {
                            // Messages from the local role are skipped because onClickSend already
                            // added them to the list when they were sent.
                            String localRole = user.isClient() ? "patient" : "doctor";
                            if(!msg.role.equals(localRole)) presentMessage(msg);
                        }  else if (type.equals("consult_file")) {
                            // A new file is shown in the chat when it is open; otherwise only a
                            // toast tells the user that an attachment arrived.
                            if (openChat) {
                                presentMessage(msg);
                            }
                            else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(ConsultationActivity.this, R.string.new_attachment_available, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        } else if (type.equals("user_disconnected")) {
                            // When the other party leaves, the wait starts again, unless one is
                            // already running.
                            if ( (User.i().isSpecialist() && jsonUserRole.equals("patient")) ||
                                    (User.i().isClient() && jsonUserRole.equals("doctor"))) {
                                interlocutorConnected = false;
                                if(timer == null) waitForUserConnectFor(TIMEOUT_IN_SECONDS);
                            }
                        }else if(type.equals("consult_end")){
                            // The other side ended the consultation, so the channel and wait timer
                            // are closed and the current consultation is cleared before the dialog
                            // asks the user to leave.
                            channel.gracefullClose();
                            if (timer != null) {
                                timer.cancel();
                                timer = null;
                            }
                            user.getConsultation().setCurrent(null);

                            showClosedConsultDialog();
                        }
                    }
                }
            }

            @Override
            public void onClose() {
                Log.i(LOGTAG, "on Channel close");
            }

            @Override
            public void onEndSignal() {
                Log.i(LOGTAG, "on Hydna channel end signal");
            }

            @Override
            public void onError(ChannelException e) {
                Log.i(LOGTAG, "on Hydna channel error");
                // While offline nothing is retried here; the connectivity listener reconnects once
                // a connection returns.
                if(monitor == null || !monitor.isWifiConnected() && !monitor.isDataTransferConnected())
                    return;

                // After reporting the error the old channel is dropped, so that setupHydnaChannel
                // builds a new one before connecting again.
                AcraHelper.hydnaChannelException(e, monitor);
                forceCloseHydna();
                setupHydnaChannel();
                connectToHydna(hash);
            }
        };

        return listener;
    }

    /**
     * Tears the channel down at once; the listener is detached before the close, and the field is
     * nulled so that the next setupHydnaChannel creates a fresh channel.
     */
    private void forceCloseHydna() {
        Log.i(LOGTAG, "channel is null: " + String.valueOf(channel == null));
        if(channel != null){
            Log.i(LOGTAG, "Force close channel");
            channel.removeListeners();
            channel.forceClose();
        }
        Log.i(LOGTAG, "Null the channel");
        channel = null;
    }

    /**
     * Creates a channel only when none exists, so it can be called on every reconnect without
     * replacing a working channel.
     */
    private void setupHydnaChannel() {
        Log.i(LOGTAG, "setupHydnaChannel");
        Log.i(LOGTAG, "Channel is null: " + String.valueOf(channel == null));
        if(channel != null){
            Log.i(LOGTAG, "Already created, do not setup new channel");
        }else {
            Log.i(LOGTAG, "Setup new channel object and add listener to it");
            channel = new HydnaChannel(listener);
        }
    }

    /**
     * Joins the channel whose name is the consultation channel URL followed by the hash; channel
     * must already be set up, and a null or empty hash only shows a toast.
     */
    private void connectToHydna(String consultHash) {

        if(consultHash != null && !consultHash.isEmpty()) {
            channel.gracefullConnect(URLs.hydnaConsulChannel() + consultHash, 7);
        }else{
            Toast.makeText(this, application.getString(R.string.could_not_connect_to_chat), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts the consultation on the server when needed and runs the progress and countdown timers
     * until the consultation's end time.
     */
    private void prepareConsultation() {
        Log.i(LOGTAG, "prepareConsultation");

        long currentTime = Calendar.getInstance().getTimeInMillis();
        long end = 0;

        try {
            ServerResponse response = api.getConsultation(user.getConsultation().getCurrent().hash);

            ConsultationObject consultObject = JSONParser.getConsultation(response.getJsonObject());

            // The start call is made only when the consultation is neither started nor canceled;
            // otherwise the end time is read from the response just fetched.
            if (consultObject.status != ConsultationObject.STATUS_STARTED && consultObject.status != ConsultationObject.STATUS_CANCELED) {
                response = api.startConsultation(user.getConsultation().getCurrent().hash);
            }

            // The server's "end" is in seconds and is turned into milliseconds; without it the end
            // falls 870 seconds (840 plus 30) after now, and the same fallback is used when
            // anything above throws.
            end = response.getJsonObject().optLong("end", (currentTime / 1000) + 840 + 30) * 1000;
        } catch (Exception e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()));
            end = ((currentTime / 1000) + 840 + 30) * 1000;
        }

        // Splits the remaining time into STEPS ticks: with 870,000 ms left each step is 870 ms, so
        // 1000 increments fill the bar just as the time runs out.
        long stepInterval = (end - currentTime) / STEPS;

        // The timers are built only once, so a repeated 'user_connected' after a reconnect does
        // not start a second pair; onDestroy cancels them.
        if(progressBarTimer == null && countDownTimer == null) {
            progressBarTimer = new CountDownTimer(end - currentTime, stepInterval){
                @Override
                public void onTick(long millisUntilFinished) {
                    ConsultationActivity.this.progressBarConsultation.incrementProgressBy(1);
                    ConsultationActivity.this.chatProgressBarConsultation.incrementProgressBy(1);
                }

                @Override
                public void onFinish() {
                    // Fills both bars fully, in case the ticks fell short of STEPS.
                    progressBarConsultation.setProgress(STEPS);
                    chatProgressBarConsultation.setProgress(STEPS);
                }
            };

            ConsultationActivity.this.progressBarTimer.start();

            // Ticks once a second and shows the remaining time as minutes and seconds in both
            // labels.
            countDownTimer = new CountDownTimer(end - currentTime, 1000){
                @Override
                public void onTick(long millisUntilFinished) {
                    // The seconds are the remainder after whole minutes: for 125,000 ms that is 2
                    // minutes and 125 minus 120, so 5 seconds.
                    String times = String.format(ConsultationActivity.this.getString(R.string.countdownTimerFormat),
                            TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),
                            TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))
                    );

                    labelCountDownTimer.setText(times);
                    chatLabelCountDownTimer.setText(times);
                }

                @Override
                public void onFinish() {
                    labelCountDownTimer.setText(String.format(ConsultationActivity.this.getString(R.string.countdownTimerFormat), 0, 0));
                    chatLabelCountDownTimer.setText(String.format(ConsultationActivity.this.getString(R.string.countdownTimerFormat), 0, 0));
                }
            };

            countDownTimer.start();
        }
    }

    /**
     * Fetches the chat history from the API on the calling thread, then replaces the list's
     * contents on the main thread so that no message is shown twice.
     */
    private void refreshChatMessages() {
        final List<MessageObject> messages = JSONParser.getChatMessagesList(api.getConsultationChat(hash, -1, 0).getJsonObject());

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mMessageListAdapter.removeAllMessages();
                for(MessageObject msg : messages){
                    addChatMessage(msg);
                }
            }
        });
    }

    /**
     * Channel messages may not arrive on the main thread, so adding them to the list is moved onto
     * it.
     */
    private void presentMessage(final MessageObject msg) {
        Log.i(LOGTAG, "presentMessage");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                addChatMessage(msg);
            }
        });
    }

    /**
     * Adds one message to the list: picture files go in as pictures, and other messages go on the
     * patient or doctor side by role; after the list updates it either scrolls or plays a sound.
     */
    private void addChatMessage(MessageObject msg){
        Log.i(LOGTAG, "addChatMessage");
        if (msg.type.equals("consult_file") && msg.isPicture()) {
            mMessageListAdapter.addPicture(msg);
        }else{
            if(msg.role.equals("patient")) {
                mMessageListAdapter.addPatientMessage(msg);
            }else if(msg.role.equals("doctor")){
                mMessageListAdapter.addDoctorMessage(msg);
            }else if(msg.role.equals("")) {
                if(user.isClient()) {
                    mMessageListAdapter.addDoctorMessage(msg);
                }else{
                    mMessageListAdapter.addPatientMessage(msg);
                }
            }
        }
        mMessageList.invalidate();
        // Posted so that the scroll or sound happens after the list has taken in the new row.
        mMessageList.post(new Runnable() {
            @Override
            public void run() {
                // Scroll to the new message if the chat is open, otherwise play the notification sound
                if(openChat) {
                    ConsultationActivity.this.scrollMyListViewToBottom();
                }else{
                    Context context = ConsultationActivity.this;
                    // Plays the device's default notification sound, read from its file path,
                    // because a message arrived while the chat view was hidden.
                    final Uri uriSound = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
                    final String realPath = Utils.getRealPathFromURI(context, uriSound);

                    final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    final int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);

                    final SoundPool soundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
                    final int loadedNotification = soundPool.load(realPath, 1);

                    // SoundPool loads asynchronously, so playback starts from the load-complete
                    // callback, once, at the level read from the alarm stream.
                    soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                        @Override
                        public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                            soundPool.setVolume(loadedNotification, currentVolume, currentVolume);
                            soundPool.play(loadedNotification, currentVolume, currentVolume, 1, 0, 1f);
                        }
                    });
                }
            }
        });
    }

    /**
     * Shows a waiting indicator until the other party connects. If it does not connect
     * within the given number of seconds, the consultation is ended and the user is
     * taken back to the account screen.
     */
    private void waitForUserConnectFor(final long timeout) {
        // Builds and starts the timer on the main thread of whatever activity is current, because
        // CountDownTimer and the waiting indicator need a looper thread.
        Log.i(LOGTAG, "waitForUserConnectFor");
        App.i().getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String message = "";
                if(user.isSpecialist()){
                    message = getString(R.string.consultation_awaiting_patient);
                }else if(user.isClient()){
                    message = getString(R.string.consultation_awaiting_doctor);
                }

                startWaiting(message);

                // Fires once after timeout seconds; the one-second ticks do nothing.
                timer = new CountDownTimer(timeout * 1000, 1000){
                    @Override
                    public void onTick(long millisUntilFinished) {}

                    @Override
                    public void onFinish() {
                        //If the other party is not connected after timeout seconds
                        //then end the consultation.
                        stopWaiting();
                        Toast.makeText(getApplicationContext(), getString(R.string.consultation_canceled), Toast.LENGTH_LONG).show();
                        // Ends the consultation on the server and then returns to the account
                        // screen that matches the user's role.
                        endConsultation();
                        Intent intent;
                        if(user.isClient()){
                            intent = new Intent(application, CompositeUserAccountActivity.class);
                        }else{
                            intent = new Intent(application, CompositeSpecialistAccountActivity.class);
                        }
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                };

                timer.start();
            }
        });
    }

    /**
     * End the current consultation.
     * Cancels the wait timer, notifies the other party, closes the channel
     * to hydna, ends the consultation on the server and clears the stored
     * consultation.
     */
    private void endConsultation() {
        Log.i(LOGTAG, "endConsultation");
        // Cancelled first so that the wait timeout cannot fire after the consultation has ended.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        // The other party is told first, while the channel is still open.
        HydnaHelper.sendDisconnectingMessage(channel);
        if(channel != null) {
            channel.gracefullClose();
        }
        // The hash is read from prefs here and the same key is removed at the end, so a later
        // refreshConsultation finds nothing to reload.
        String hash = prefs.readConsultHash();
        api.endConsultation(hash);
        user.getConsultation().setCurrent(null);
        prefs.removeConsultHash();
    }

    /**
     * Tells the user that the other party ended the consultation; the dialog cannot be cancelled,
     * so its OK button, which clears the stored consultation and leaves, is the only way out.
     */
    public void showClosedConsultDialog(){
        Log.i(LOGTAG, "showClosedConsultDialog");
        App.i().getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String message = "";
                if(user.isSpecialist()){
                    message = getString(R.string.consultation_end_by_patient);
                }else if(user.isClient()){
                    message = getString(R.string.consultation_end_by_doctor);
                }

                // Built on the current activity, which may be a different screen from this one if
                // the message arrives while another screen is in front.
                new AlertDialog.Builder(new ContextThemeWrapper(App.i().getCurrentActivity(), R.style.progressDialog_base))
                        .setIcon(R.mipmap.ic_launcher)
                        .setTitle(R.string.confirm_consultation_exit_title)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (timer != null) {
                                    timer.cancel();
                                    timer = null;
                                }
                                user.getConsultation().setCurrent(null);
                                prefs.removeConsultHash();
                                quitConsultationActivity();
                            }
                        })
                        .create().show();
            }
        });
    }

    /**
     * Opens the account screen for the user's role; with CLEAR_TOP, if that screen is already in
     * the task, the activities above it, this one included, are closed.
     */
    private void quitConsultationActivity() {
        Intent intent;
        if(user.isClient()){
            intent = new Intent(application, CompositeUserAccountActivity.class);
        }else{
            intent = new Intent(application, CompositeSpecialistAccountActivity.class);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

    }

    /**
     * Stops watching the network, closes the attachments dialog, pauses the session and posts an
     * ongoing notification that leads back to the call.
     */
    @Override
    public void onPause() {
        Log.i(LOGTAG, "On pause");
        super.onPause();

        if(monitor != null) {
            monitor.stop();
        }

        if(attachmentsDialog != null){
            attachmentsDialog.dismiss();
        }

        if (mSession != null) {
            mSession.onPause();
        }
        createNotification();
    }
    
    /**
     * Builds an ongoing notification that returns to this screen, then binds
     * ClearNotificationService; the notification is posted only once the binding connects.
     */
    private void createNotification() {
        mNotifyBuilder = new NotificationCompat.Builder(this)
                .setContentTitle(getText(R.string.app_name))
                .setContentText(getText(R.string.return_to_consultation))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOngoing(true);

        Intent notificationIntent = new Intent(this, ConsultationActivity.class);
        // SINGLE_TOP with CLEAR_TOP brings back the existing instance of this screen instead of
        // starting another call screen.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        mNotifyBuilder.setContentIntent(contentIntent);
        if (mConnection == null) {
            mConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder binder) {
                    mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotificationManager.notify(ClearNotificationService.NOTIFICATION_ID, mNotifyBuilder.build());
                }
                @Override
                public void onServiceDisconnected(ComponentName className) {
                    mConnection = null;
                }
            };
        }
        // Binds only when not already bound, so repeated pauses do not stack bindings.
        if (!mIsBound) {
            Intent i = new Intent(this, ClearNotificationService.class);
            mIsBound = bindService(i, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Releases what the screen holds: the notification binding, the channel, all three timers and
     * the OpenTok session.
     */
    @Override
    public void onDestroy() {
        Log.i(LOGTAG, "On destroy");

        // Unbinds the notification service bound in onPause and removes the notification.
        removeNotification();

        if(channel != null) {
            if (channel.isConnected()) {
                // The disconnect message is sent only while a consultation is still current;
                // endConsultation and a 'consult_end' message both clear it first.
                if (user.getConsultation().getCurrent() != null) {
                    HydnaHelper.sendDisconnectingMessage(channel);
                }
                channel.gracefullClose();
            }
        }

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (progressBarTimer != null) {
            progressBarTimer.cancel();
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        //Disconnect the consultation session from OpenTok
        if (mSession != null) {
            mSession.disconnect();
        }

        super.onDestroy();
    }

    /**
     * A first back press shows a hint and arms a flag for backClickDelay; a second press inside
     * that second opens the end-call dialog.
     */
    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            onEndCall(null);
        }

        this.doubleBackToExitPressedOnce = true;
        Utils.prompt(getString(R.string.press_double_back_to_leave_consultation), Toast.LENGTH_SHORT);

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, backClickDelay);
    }

    /**
     * Toggles whether the other party's audio is heard and updates both speaker icons to match.
     */
    public void onMuteSubscriber(View v) {
        Log.i(LOGTAG, "On mute subscriber");
        enableAudio = !enableAudio;
        if (mSubscriber != null) {
            mSubscriber.setSubscribeToAudio(enableAudio);
        }

        if (enableAudio) {
            buttonSpeaker.setImageResource(R.drawable.unmute_sub);
            chatButtonSpeaker.setImageResource(R.drawable.unmute_sub);
        }
        else {
            buttonSpeaker.setImageResource(R.drawable.mute_sub);
            chatButtonSpeaker.setImageResource(R.drawable.mute_sub);
        }
    }

    /**
     * Toggles whether this side's microphone is sent and updates both microphone icons to match.
     */
    public void onMutePublisher(View v) {
        Log.i(LOGTAG, "On mute publisher");
        enableMicrophone = !enableMicrophone;
        if (mPublisher != null) {
            mPublisher.setPublishAudio(enableMicrophone);
        }
        if (enableMicrophone) {
            buttonMicrophone.setImageResource(R.drawable.unmute_pub);
            chatButtonMicrophone.setImageResource(R.drawable.unmute_pub);
        }
        else {
            buttonMicrophone.setImageResource(R.drawable.mute_pub);
            chatButtonMicrophone.setImageResource(R.drawable.mute_pub);
        }
    }

    /**
     * Switches between the device's cameras while a publisher exists.
     */
    public void onSwapCamera(View v) {
        Log.i(LOGTAG, "On swap camera");
        if (mPublisher != null) {
            mPublisher.swapCamera();
        }
    }

    /**
     * Asks for confirmation; OK ends the consultation on the server and leaves, and Cancel only
     * closes the dialog.
     */
    public void onEndCall(View v) {
        Log.i(LOGTAG, "On end call");
        new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.progressDialog_base))
            .setIcon(R.mipmap.ic_launcher)
            .setTitle(R.string.confirm_consultation_exit_title)
            .setMessage(R.string.confirm_consultation_exit_message)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int whichButton) {
                    //On end call, send a disconnecting message to the other person.
                    endConsultation();
                    quitConsultationActivity();
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int which) {
                }
            })
            .create()
            .show();

    }

    /**
     * Switches between the chat view and the call view.
     */
    public void onChatClick(View v) {
        Log.i(LOGTAG, "On chat click");
        if(!openChat){
            openChatViews();
            closeMultimediaViews();
        }else{
            closeChatViews();
            openMultimediaViews();
        }
    }

    /**
     * Opens the system picker for any openable file, but only while a connection is up; otherwise
     * it shows the disconnected dialog.
     */
    public void onAttachClick(View v) {
        Log.i(LOGTAG, "On attachment click");

        if(monitor != null && (monitor.isDataTransferConnected() || monitor.isWifiConnected())) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);

            startActivityForResult(intent, PICK_FILE_REQUEST);
        }else{
            showInternetDisconnectedDialog();
        }
    }

    /**
     * At most one disconnected dialog is open at a time: it is built only when this is null and
     * reset on dismiss.
     */
    AlertDialog dialog = null;

    private void showInternetDisconnectedDialog(){
        if(dialog == null) {
            dialog = Utils.promptDialog(getString(R.string.internet_disconnected_title), getString(R.string.internet_disconnected_message), "OK", null, null);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    dialog = null;
                }
            });

            dialog.show();
        }

    }

    /**
     * Uploads the file picked in onAttachClick for this consultation's hash in the background and
     * reports the outcome in a toast.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if(requestCode == PICK_FILE_REQUEST && resultCode == RESULT_OK) {
            AsyncTask<String, Void, JSONObject> task = new AsyncTask<String, Void, JSONObject>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    Toast.makeText(ConsultationActivity.this, R.string.attachment_sending, Toast.LENGTH_LONG).show();
                }

                @Override
                protected void onPostExecute(JSONObject result) {
                    super.onPostExecute(result);
                    // Only a "success" field equal to "true" counts as uploaded; a null result,
                    // which a failed request leaves behind, shows the failure toast.
                    if(result != null && result.optString("success").equals("true")){
                        Toast.makeText(ConsultationActivity.this, R.string.attachment_uploaded, Toast.LENGTH_LONG).show();
                    }else{
                        Toast.makeText(ConsultationActivity.this, R.string.attachment_upload_failed, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                protected JSONObject doInBackground(String... path) {
                    ServerResponse response;
                    JSONObject result = null;

                    try {
                        response = API.i().sendFile(hash, path[0]);
                        result = response.getJsonObject();
                    } catch (Exception e) {
                        Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()));
                    }

                    return result;
                }
            };

            // The picked content URI is turned into a file path before the upload task gets it.
            String path = Utils.getPath(this, data.getData());
            task.execute(path);
        }
    }

    /**
     * Reloads the consultation first so that the list shows files added since the screen opened,
     * then lists the attachments or reports that there are none.
     */
    public void onDownloadsClick(View v) {
        refreshConsultation();

        if (consultation.attachments.isEmpty()){
            Toast.makeText(this, R.string.no_attachments, Toast.LENGTH_LONG).show();
        }
        else {
            attachmentsDialog = new AttachmentsDialog(new ContextThemeWrapper(App.i().getCurrentActivity(), R.style.attachmentDialog), consultation.attachments);
            attachmentsDialog.show();

            // The cancel button is looked up only after show, which gives the dialog its content
            // view.
            Button dialogButton = (Button) attachmentsDialog.findViewById(R.id.buttonCancelAttachments);

            dialogButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    attachmentsDialog.dismiss();
                }
            });
        }

    }

    /**
     * Sends the typed text on the channel when it is connected and adds the returned message to
     * the list right away, since onMessage skips messages from the local role.
     */
    public void onClickSend(View v) {
        Log.i(LOGTAG, "Sending a chat message");

        if(channel != null && channel.isConnected()) {
            String messageText = mMessageEditText.getText().toString();
            MessageObject msg = HydnaHelper.sendChatMessage(channel, messageText);

            if (msg.role.equals("doctor")) {
                mMessageListAdapter.addDoctorMessage(msg);
            } else {
                mMessageListAdapter.addPatientMessage(msg);
            }
            scrollMyListViewToBottom();

            mMessageEditText.setText("");
        }else{
            showInternetDisconnectedDialog();
        }
    }

    /**
     * Posted so that the selection runs after the list has laid out its new rows; on an empty list
     * the index is -1.
     */
    private void scrollMyListViewToBottom() {
        mMessageList.post(new Runnable() {
            @Override
            public void run() {
                // Select the last row so it will scroll into view...
                mMessageList.setSelection(mMessageList.getCount() - 1);
            }
        });
    }

    private View.OnClickListener onViewClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mPublisher != null) {
            }
            if (mSubscriber != null) {
            }
        }
    };

    /**
     * Created once in prepareConsultation; the null checks there stop a second pair from starting,
     * and onDestroy cancels both.
     */
    CountDownTimer progressBarTimer = null;
    CountDownTimer countDownTimer = null;


    @Override
    public void onArchiveStarted(Session session, String id, String name) {
        Log.i(LOGTAG, "Archiving starts");
    }

    @Override
    public void onArchiveStopped(Session session, String id) {
        Log.i(LOGTAG, "Archiving stops");
    }

//    Stream property
    @Override
    public void onStreamHasAudioChanged(Session session, Stream stream, boolean isAudio) {
        Log.i(LOGTAG, "Stream audio changed");
    }

    /**
     * Hides the remote video view while the other side sends no video and the call view is shown,
     * and shows it otherwise; only the current subscriber's stream is checked.
     */
    @Override
    public void onStreamHasVideoChanged(Session session, Stream stream, boolean isVideo) {
        Log.i(LOGTAG, "Stream video changed");
        if ( mSubscriber != null && mSubscriber.getStream().getStreamId().equals(stream.getStreamId())) {
            if (!isVideo && !openChat) {
                mSubscriber.getView().setVisibility(View.GONE);
            }
            else {
                mSubscriber.getView().setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onStreamVideoDimensionsChanged(Session session, Stream stream, int width, int height) {
        Log.i(LOGTAG, "Stream video dimensions changed");
    }

    @Override
    public void onStreamVideoTypeChanged(Session session, Stream stream, Stream.StreamVideoType videoType) {
        Log.i(LOGTAG, "Stream video type changed");
    }

    /**
     * Converts density-independent pixels to pixels and truncates the result: at a density of 2.0,
     * 16 dp gives 32 px.
     */
    public int dpToPx(int dp) {
        Log.i(LOGTAG, "dp to px method");
        double screenDensity = this.getResources().getDisplayMetrics().density;
        return (int) (screenDensity * dp);
    }

    /**
     * Once connected, publishes this side's stream under the user's name with the current
     * microphone and camera flags and shows the local preview.
     */
    @Override
    public void onConnected(Session session) {
        Log.i(LOGTAG, "OpenTok on connected");

        mPublisher = new Publisher(this, User.i().getName());
        mPublisher.setPublishAudio(enableMicrophone);
        mPublisher.setPublishVideo(enableVideo);

        mSession.publish(mPublisher);

        attachPublisherView(mPublisher);
    }

    @Override
    public void onDisconnected(Session session) {
        Log.i(LOGTAG, "OpenTok on disconnected");
    }

    /**
     * Subscribes to each new remote stream, records it in all three collections and makes it the
     * current subscriber, so a later stream takes the view from an earlier one.
     */
    @Override
    public void onStreamReceived(Session session, Stream stream) {
        Log.i(LOGTAG, "OpenTok on stream received");
        mSubscriber = new MySubscriber(this, stream);

        // The user id is taken from the data attached to the remote connection.
        mSubscriber.setUserId(stream.getConnection().getData());
        mSubscriber.setSubscribeToAudio(enableAudio);

        mSession.subscribe(mSubscriber);
        mSubscribers.add(mSubscriber);
        mSubscriberStream.put(stream, mSubscriber);
        mSubscriberConnection.put(stream.getConnection().getConnectionId(), mSubscriber);

        attachSubscriberView(mSubscriber);

        try {
            // The spinner is shown for video consultations while the call view is showing; the
            // same null chain as in setupActivityViews is reported on failure.
            if(user.getConsultation().getCurrent().chat_type.equals("video") && !openChat) {
                mLoadingSub.setVisibility(View.VISIBLE);
            }
        }catch(Exception e){
            String reason = "";
            if(user == null){
                reason = "user is null";
            }else if(user.getConsultation() == null){
                reason = "user.getConsultation() is null";
            }else if(user.getConsultation().getCurrent() == null){
                reason = "user.getConsultation().getCurrent() is null";
            }else if(user.getConsultation().getCurrent().chat_type == null){
                reason = "user.getConsultation().getCurrent().chat_type is null";
            }
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()) + "\n" + reason, e);
            API.i().log(e, reason);
        }

        Log.e(LOGTAG, "\n" + mSubscriber.getName() + " has joined the chat");
    }

    @Override
    public void onStreamDropped(Session session, Stream stream) {
        Log.i(LOGTAG, "OpenTok on stream dropped");
        // Finds the subscriber by its stream and removes it from all three collections; the current
        // subscriber is cleared when it is the one that left.
        MySubscriber dropped = mSubscriberStream.get(stream);
        // A stream that was never subscribed here has no entry and is ignored.
        if (dropped != null) {
            mSubscribers.remove(dropped);
            mSubscriberStream.remove(stream);
            mSubscriberConnection.remove(stream.getConnection().getConnectionId());
            if (mSubscriber == dropped) {
                mSubscriber = null;
            }

            Log.e(LOGTAG, "\n" + dropped.getName() + " has left the chat");
        }
    }

    /**
     * Session errors are only logged; reconnecting is left to the connectivity listener.
     */
    @Override
    public void onError(Session session, OpentokError opentokError) {
        Log.i(LOGTAG, "OpenTok on error");
    }
}
