/*
 * Shows a specialist account screen with two push toggles, alert and notification, plus a history
 * button. The activity hosts one PlaceholderFragment, shows the user's name, holds a wake lock
 * while started, and forwards view clicks to the fragment, which dispatches them by view id. The
 * toggle states are rebuilt from the PushService singleton and a ConnectivityMonitor by
 * refreshAlarmButtons. It sets the checked states first, then enabled state and visibility, then
 * stops any pending wait, and it runs on resume, on each HydnaStatusEvent from EventBus, and after
 * toggles. Toggling notifications starts a spinner and a 15-second CountDownTimer, which ends
 * early when a status event triggers a refresh or the fragment pauses.
 */
package app.android.telemedi.co.telemedico.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import app.android.telemedi.co.telemedico.R;
import app.android.telemedi.co.telemedico.activity.base.BaseAccountFragment;
import app.android.telemedi.co.telemedico.activity.base.BaseActionBarActivity;
import app.android.telemedi.co.telemedico.activity.base.BaseCompositeAccountActivity;
import app.android.telemedi.co.telemedico.activity.base.BaseFragment;
import app.android.telemedi.co.telemedico.activity.base.GenericClickInterface;
import app.android.telemedi.co.telemedico.activity.base.GuidableViewInterface;
import app.android.telemedi.co.telemedico.api.API;
import app.android.telemedi.co.telemedico.api.Guard;
import app.android.telemedi.co.telemedico.api.Utils;
import app.android.telemedi.co.telemedico.application.App;
import app.android.telemedi.co.telemedico.domain.UserObject;
import app.android.telemedi.co.telemedico.service.PushService;
import app.android.telemedi.co.telemedico.service.events.HydnaStatusEvent;
import app.android.telemedi.co.telemedico.service.utils.WakeLockManager;
import app.android.telemedi.co.telemedico.user.User;
import app.android.telemedi.co.telemedico.util.ShowcaseViews;
import app.android.telemedi.co.telemedico.util.graphics.picasso.CircleTransform;

import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import io.sff.utils.monitor.connectivity.ConnectivityMonitor;

import java.util.List;

public class CompositeSpecialistAccountActivity extends BaseCompositeAccountActivity implements GenericClickInterface,
        GuidableViewInterface {

    /**
     * Receives every forwarded click. After recreation it is the PlaceholderFragment that the
     * fragment manager restored.
     */
    BaseFragment fragment;

    private TextView labelName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOGTAG = CompositeSpecialistAccountActivity.class.getName();
        analyticsDescrition = "Specialist account view";
        setContentView(R.layout.activity_composite_specialist_account);

        labelName = (TextView) findViewById(R.id.textName);

        // On recreation the manager has already restored the fragment, so it is reused instead of
        // adding a second copy; if several match, the last one is kept.
        if (savedInstanceState != null) {
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            for (Fragment gettedFragment : fragments) {
                if (gettedFragment instanceof PlaceholderFragment) {
                    fragment = (BaseFragment) gettedFragment;
                }
            }
        }

        // A newly made fragment is added to the container only on first creation, when there is no
        // saved state.
        if (fragment == null) {
            fragment = new PlaceholderFragment();

            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
                getSupportFragmentManager().executePendingTransactions();
            }
        }

        UserObject uo = null;
        if (user != null) {
            uo = user.getObject();
        }
        if (uo != null) {
            // A missing name shows as an empty label.
            labelName.setText((uo.name != null) ? uo.name : "");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Acquired in onStart and released in onStop, so the lock is held only while the screen is
        // started. The two calls must stay balanced.
        WakeLockManager.acquireWakeLock(this);
    }

    @Override
    protected void onStop() {
        WakeLockManager.releaseWakeLock(this);
        super.onStop();
    }

    @Override
    public void onFragmentClick(View view) {
        // Non-null once onCreate has run, since onCreate either finds a fragment or makes one.
        this.fragment.onFragmentClick(view);
    }

    @Override
    public void showGuide() {
        Resources res = getResources();
        // Points the guide at the history button. The fragment calls this from its onResume
        // through a GuidableViewInterface cast, so the hosting activity must implement that
        // interface.
        new ShowcaseViews.Builder(this).setStyle(R.style.CustomShowcaseTheme).addView(
                new ShowcaseViews.ViewProperties(R.id.buttonHistory, res.getString(R.string.guide_history_button_title),
                        res.getString(R.string.guide_history_button_description))).show();
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends BaseAccountFragment {

        ToggleButton toggleAlertButton;
        ToggleButton toggleNotificationButton;
        ImageView imageProfile;

        RelativeLayout notificationLayout;

        ConnectivityManager conManager;
        ConnectivityMonitor monitor;

        /**
         * Non-null only while a notification toggle is waiting for the service; cancelWaiting and
         * onPause reset it to null.
         */
        CountDownTimer timer = null;

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_composite_specialist_account, container, false);

            initViews(view);

            // Taken from the application context, so it does not hold the activity.
            conManager = (ConnectivityManager) getActivity().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

            User user = User.getInstance();

            String avatar = "";
            if (user != null) {
                if (user.getObject() != null) {
                    avatar = user.getObject().avatar;
                }
            }

            // An avatar is loaded only when the URL is non-empty, cropped to a circle with a white
            // 4.0 border. Otherwise the layout's default image stays.
            if (avatar != null && !avatar.isEmpty()) {
                Picasso.with(getActivity()).load(avatar).placeholder(R.drawable.default_profile_image_round).fit()
                        .transform(new CircleTransform(Color.WHITE, 4.0f)).into(imageProfile);
            }

            setupConnectivityMonitor();

            return view;
        }

        private void initViews(View view) {
            // Each view is looked up only while its field is still null.
            if (toggleAlertButton == null) {
                toggleAlertButton = (ToggleButton) view.findViewById(R.id.toggleAlarm);
            }
            if (toggleNotificationButton == null) {
                toggleNotificationButton = (ToggleButton) view.findViewById(R.id.toggleNotification);
            }
            if (notificationLayout == null) {
                notificationLayout = (RelativeLayout) view.findViewById(R.id.notificationLayout);
            }
            if (imageProfile == null) {
                imageProfile = (ImageView) view.findViewById(R.id.imageProfile);
            }
        }

        private void setupConnectivityMonitor() {
            if (monitor == null) {
                monitor = new ConnectivityMonitor(getActivity());
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            Log.i(LOGTAG, "onResume");

            // Status events arrive only between onResume and onPause. Registering again without
            // unregistering is rejected by EventBus, so the pair must stay matched.
            EventBus.getDefault().register(this);

            refreshAlarmButtons();

            ((GuidableViewInterface) getActivity()).showGuide();
        }

        @Override
        public void onPause() {
            super.onPause();

            EventBus.getDefault().unregister(this);
            // The timeout would end on a screen that is gone; onResume refreshes the buttons.
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }

        // Event Bus
        @SuppressWarnings("static-method")
        public void onEventMainThread(HydnaStatusEvent event) {
            // EventBus calls this method by its name on the main thread. Any HydnaStatusEvent
            // refreshes the buttons, which also ends a pending wait.
            Log.i(LOGTAG, "onMessage - HydnaStatusEvent");

            refreshAlarmButtons();
        }

        /**
         * The order is required: enableDisableAlarmButtons reads the alert button's checked state,
         * so the checked states must be set first.
         */
        public void refreshAlarmButtons() {
            Log.i(LOGTAG, "Refreshing alarm buttons");
            checkUncheckAlarmButtons();
            enableDisableAlarmButtons();
            cancelWaiting();
        }

        private void cancelWaiting() {
            Log.i(LOGTAG, "Cancelling waiting (timer and spinner)");
            if (timer != null) {
                timer.cancel();
                timer = null;
            }

            // stopWaiting is posted to the UI thread, and getActivity() must be non-null at that
            // point.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((BaseActionBarActivity) getActivity()).stopWaiting();
                }
            });
        }

        private void checkUncheckAlarmButtons() {
            Log.i(LOGTAG, "Checking/unchecking alarm buttons");
            try {
                // The alert shows as checked only when the device is on mobile data or Wi-Fi and
                // the service reports alerts enabled. When offline it is shown unchecked whatever
                // the service state.
                boolean deviceIsConnected = false;
                if (monitor != null) {
                    deviceIsConnected = (monitor.isDataTransferConnected() || monitor.isWifiConnected());
                }

                if (deviceIsConnected) {
                    Log.i(LOGTAG, "Device is connected to network");
                    toggleAlertButton.setChecked((PushService.i() != null && PushService.i().isAlertEnabled()));
                }
                else {
                    toggleAlertButton.setChecked(false);
                }
                Log.i(LOGTAG, "toggleAlertButton checked: " + toggleAlertButton.isChecked());

                // The notification state mirrors isListening() and is not gated on connectivity.
                toggleNotificationButton.setChecked((PushService.i() != null && PushService.i().isListening()));

                Log.i(LOGTAG, "toggleNotificationButton checked: " + toggleNotificationButton.isChecked());
            }
            catch (Exception e) {
                // Any failure records which references were null, logs it locally and reports it
                // through API.i().log, and the buttons keep their previous state.
                String s = "";
                s += "monitor is null?: " + String.valueOf(monitor == null);
                s += "\ntoggleAlertButton is null?: " + String.valueOf(toggleAlertButton == null);
                s += "\ntoggleNotificationButton is null?: " + String.valueOf(toggleNotificationButton == null);
                s += "\nPushService.i() is null?: " + String.valueOf(PushService.i() == null);
                Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()) + "\n" + s, e);
                API.i().log(e, s);
            }
        }

        private void enableDisableAlarmButtons() {
            Log.i(LOGTAG, "Enable/disable alarm buttons");
            try {
                // With alerts on, the notification row is hidden and disabled. With alerts off, it
                // is shown and enabled.
                if (toggleAlertButton.isChecked()) {
                    Log.i(LOGTAG, "Alert button is checked, no need to display notification button, disable it and make it gone");
                    toggleNotificationButton.setEnabled(false);
                    notificationLayout.setVisibility(View.GONE);
                }
                else {
                    Log.i(LOGTAG, "Alert button is not checked, enable and display notification button");

                    toggleNotificationButton.setEnabled(true);
                    notificationLayout.setVisibility(View.VISIBLE);
                }
            }
            catch (Exception e) {
                String s = "";
                s += "monitor is null?: " + String.valueOf(monitor == null);
                s += "\ntoggleAlertButton is null?: " + String.valueOf(toggleAlertButton == null);
                s += "\ntoggleNotificationButton is null?: " + String.valueOf(toggleNotificationButton == null);
                s += "\nnotificationLayout is null?: " + String.valueOf(notificationLayout == null);
                Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()) + "\n" + s, e);
                API.i().log(e, s);
            }
        }

        public void onToggleAlert(View view) {
            Log.i(LOGTAG, "onToggleAlert");
            boolean deviceIsConnected = false;
            if (monitor != null) {
                deviceIsConnected = (monitor.isDataTransferConnected() || monitor.isWifiConnected());
            }

            // Example: online, alert off and not listening, so enableAlert(true) is followed by
            // onToggleNotification(null), which starts listening and shows the spinner. If the
            // service is already listening, only a refresh runs.
            if (deviceIsConnected) {
                // Until the push service has started, the buttons just show its state again.
                if (PushService.i() == null) {
                    refreshAlarmButtons();
                    return;
                }
                if (PushService.i().isAlertEnabled()) {
                    PushService.i().enableAlert(false);
                    refreshAlarmButtons();
                }
                else {
                    PushService.i().enableAlert(true);
                    if (!PushService.i().isListening()) {
                        onToggleNotification(null);
                    }
                    else {
                        refreshAlarmButtons();
                    }
                }
            }
            else {
                refreshAlarmButtons();
                Utils.promptDialog(getString(R.string.internet_disconnected_title), getString(R.string.internet_disconnected_message));
            }
        }

        public void onToggleNotification(View view) {
            Log.i(LOGTAG, "onToggleNotification");
            // Refreshing first also cancels any earlier timer, so the wait below starts a fresh
            // 15-second timeout.
            refreshAlarmButtons();

            boolean deviceIsConnected = false;
            if (monitor != null) {
                deviceIsConnected = (monitor.isDataTransferConnected() || monitor.isWifiConnected());
            }

            if (deviceIsConnected) {
                // Until the push service has started, there is nothing to toggle.
                if (PushService.i() == null) {
                    return;
                }
                // The spinner stays up until a status event refreshes the buttons or the timer
                // finishes. The wait is skipped when the fragment is detached.
                if (getActivity() != null) {
                    ((BaseActionBarActivity) getActivity()).startWaiting();
                    waitForUserConnectFor(15);
                }

                // Flips the listening state, then clears any alert notification already shown.
                if (PushService.i().isListening()) {
                    PushService.i().closeListener();
                }
                else {
                    PushService.i().startListeningToAlerts();
                }
                PushService.i().alertsNotificationCancel();
            }
            else {
                Utils.promptDialog(getString(R.string.internet_disconnected_title), getString(R.string.internet_disconnected_message));
            }
        }

        private void waitForUserConnectFor(final long seconds) {
            // The timer is created on the UI thread of the app's current activity. With no current
            // activity, no timer starts.
            Activity activity = App.i().getCurrentActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Only one timer runs at a time, so a call while one is pending keeps the
                        // existing timeout.
                        if (timer == null) {
                            // Example: seconds = 15 gives 15000 ms with 1000 ms ticks. Only
                            // onFinish does any work.
                            timer = new CountDownTimer(seconds * 1000, 1000) {

                                @Override
                                public void onTick(long millisUntilFinished) {
                                    // Unused
                                }

                                @Override
                                public void onFinish() {
                                    ((BaseActionBarActivity) getActivity()).stopWaiting();
                                    Toast.makeText(getActivity(), getString(R.string.internet_disconnected_title), Toast.LENGTH_LONG)
                                            .show();
                                    refreshAlarmButtons();
                                }
                            };

                            timer.start();
                        }
                    }
                });
            }
        }

        public void onHistory(View view) {

            // History opens only when the device is online; otherwise the disconnected dialog is
            // shown.
            boolean deviceIsConnected = false;
            if (monitor != null) {
                deviceIsConnected = (monitor.isDataTransferConnected() || monitor.isWifiConnected());
            }

            if (deviceIsConnected) {
                Intent intent = new Intent(getActivity(), HistoryActivity.class);
                startActivity(intent);
            }
            else {
                Utils.promptDialog(getString(R.string.internet_disconnected_title), getString(R.string.internet_disconnected_message));
            }
        }

        @Override
        public void onFragmentClick(View view) {
            // The base class handles the click first, then the view id picks the action; unknown
            // ids are ignored.
            super.onFragmentClick(view);
            switch (view.getId()) {
            case R.id.buttonHistory:
                onHistory(view);
                break;
            case R.id.toggleAlarm:
                onToggleAlert(view);
                break;
            case R.id.toggleNotification:
                onToggleNotification(view);
                break;
            default:
                break;
            }
        }
    }
}
