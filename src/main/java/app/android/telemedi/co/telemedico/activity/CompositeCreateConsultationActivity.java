/*
 * Runs the patient flow for requesting a consultation across three fragments held in a ViewFlipper
 * at fixed indices: configure, price and awaiting. After layout, the fragments are placed in their
 * tabs and the price fragment gets a text built from the server's consult price object.
 * setupConsultationRequest stores the session, token and current consultation on the user,
 * switches to the awaiting screen with a countdown, then sends the consult request at once if the
 * push service is already listening. Otherwise it starts the listener and sends on the first
 * HydnaStatusEvent delivered through EventBus. cancelConsultationRequest closes the listener, ends
 * the server consultation and clears the stored iteration.
 */
package app.android.telemedi.co.telemedico.activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.ViewFlipper;

import app.android.telemedi.co.telemedico.R;
import app.android.telemedi.co.telemedico.activity.base.BaseActionBarActivity;
import app.android.telemedi.co.telemedico.activity.base.GenericClickInterface;
import app.android.telemedi.co.telemedico.activity.fragment.AwaitingConsultationFragment;
import app.android.telemedi.co.telemedico.activity.fragment.ConfigureConsultationFragment;
import app.android.telemedi.co.telemedico.activity.fragment.ConsultationPriceFragment;
import app.android.telemedi.co.telemedico.api.API;
import app.android.telemedi.co.telemedico.api.Guard;
import app.android.telemedi.co.telemedico.api.Utils;
import app.android.telemedi.co.telemedico.domain.ConsultPriceObject;
import app.android.telemedi.co.telemedico.domain.ConsultationObject;
import app.android.telemedi.co.telemedico.service.PushService;
import app.android.telemedi.co.telemedico.service.events.HydnaStatusEvent;
import app.android.telemedi.co.telemedico.user.User;

import de.greenrobot.event.EventBus;

public class CompositeCreateConsultationActivity extends BaseActionBarActivity implements GenericClickInterface {
    /**
     * These are ViewFlipper child positions used by setDisplayedChild, getDisplayedChild and
     * onBackPressed.
     */
    public static final int CONFIGURE_FRAGMENT_INDEX = 0;
    public static final int PRICE_FRAGMENT_INDEX = 1;
    public static final int AWAITING_FRAGMENT_INDEX = 2;
    /**
     * 3 * 60 * 1000 = 180000 ms, or three minutes, is passed to the awaiting countdown.
     */
    public static final long AWAITING_TIMEOUT = 3 * 60 * 1000;
    private ViewFlipper viewFlipper;

    private ConfigureConsultationFragment configureConsultationFragment = null;
    private ConsultationPriceFragment consultationPriceFragment = null;
    private AwaitingConsultationFragment awaitingConsultationFragment = null;

    /**
     * Ensures the consult request is sent only once per listener start. The flag is reset when
     * listening starts and set when the request is sent, at once or on the first status event.
     */
    boolean didSendRequest = false;

    /**
     * Copies of the request hash and specialist id let onEvent send the request later.
     */
    String consultHash;
    int specId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.analyticsDescrition = "Patient view for configuring and making a consultation";
        LOGTAG = this.getClass().getName();
        setContentView(R.layout.activity_composite_create_consultation);

        this.viewFlipper = (ViewFlipper) this.findViewById(R.id.viewFlipper);

        this.configureConsultationFragment = new ConfigureConsultationFragment();
        this.consultationPriceFragment = new ConsultationPriceFragment();
        this.awaitingConsultationFragment = new AwaitingConsultationFragment();
        // Registers for HydnaStatusEvent. The matching unregister is in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction fT = fm.beginTransaction();

        fT.replace(R.id.tabCreate, this.configureConsultationFragment);
        fT.replace(R.id.tabPrice, this.consultationPriceFragment);
        fT.replace(R.id.tabAwait, this.awaitingConsultationFragment);
        fT.commit();
        // Runs the commit immediately so that the fragments are attached before setPriceText is
        // called below.
        fm.executePendingTransactions();

        String alertBarText = this.buildConsultationPriceNotification();
        // An empty text, either blank or the result of a failure, leaves the fragment's own text
        // unchanged.
        if (!alertBarText.trim().isEmpty() && this.consultationPriceFragment != null) {
            this.consultationPriceFragment.setPriceText(alertBarText);
        }
    }

    /**
     * Returns true only when the price parses and reports free. Any exception is logged at debug
     * level and the method gives false.
     */
    public boolean canHaveFreeConsultation() {
        boolean bFree = false;
        try {
            ConsultPriceObject cpo = ConsultPriceObject.parse(API.i().getConsultPrice().getJsonObject());
            bFree = cpo.isFree();
        } catch (Exception e) {
            Log.d(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        }
        return bFree;
    }

    /**
     * Picks one message for the price bar: free, unlimited subscription, limited with its usage,
     * limit reached with a cost, plain cost, or a default when there is no data.
     */
    private String buildConsultationPriceNotification() {
        String ret = "";

        try {
            ConsultPriceObject cpo = ConsultPriceObject.parse(API.i().getConsultPrice().getJsonObject().toString());
            Resources res = this.application.getResources();

            if (cpo.hasData()) {
                if (cpo.isSubscription()) {
                    if (this.canHaveFreeConsultation()) {
                        ret = res.getString(R.string.consultation_price_free);
                    } else if (cpo.hasUnlimitedSubscriptions()) {
                        // SUBS_UNLIMITED
                        ret = res.getString(R.string.consultation_price_subscription_unlimited);
                    } else {
                        // For example, a limit of 5 with 2 used gives the limited text with 5 and
                        // 2 inserted and ends with a period. With 5 used it falls to the
                        // limit-reached text.
                        if (cpo.getConsultsLimitNumber() > cpo.getUsedConsults()) {
                            // SUBS_LIMITED
                            ret = res.getString(R.string.consultation_price_subscription_limited_start) + cpo.getConsultsLimitNumber() +
                                    res.getString(R.string.consultation_price_subscription_limited_used) + cpo.getUsedConsults() + ".";
                        } else {
                            // SUBS_REACHED_LIMIT
                            ret = res.getString(R.string.consultation_price_subscription_limit_reached) + res.getString(R.string.consultation_price_cost) +
                                    String.format("%.2f", cpo.getPrice()) + " " + cpo.getCurrency();
                        }
                    }
                } else {
                    ret = res.getString(R.string.consultation_price_cost) + String.format("%.2f", cpo.getPrice()) + " " + cpo.getCurrency();
                }
            } else {
                ret = res.getString(R.string.consultation_price_default);
            }
        } catch (NullPointerException npe) {
            Log.e(this.LOGTAG, "consultation price object couldn't be obtained from server", npe);
        } catch (Exception e) {
            Log.e(this.LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        }

        return ret;
    }

    /**
     * Does nothing for a null consultation. The iteration is saved first because every send reads
     * it back from prefs.
     */
    public void setupConsultationRequest(ConsultationObject consultation, int iteration, int specId) {
        if (consultation != null) {
            prefs.saveConsultRequestIteration(iteration);

            if (this.awaitingConsultationFragment == null) {
                this.awaitingConsultationFragment = new AwaitingConsultationFragment();
            }
            // The calling layout is reset to null before the countdown starts over
            // AWAITING_TIMEOUT.
            this.awaitingConsultationFragment.setCallingLayout(null);
            this.awaitingConsultationFragment.startAnimatedCountdown(1.0f, AWAITING_TIMEOUT);

            if (this.user == null) {
                this.user = User.getInstance();
            }
            this.user.setSession(consultation.session_id);
            this.user.setToken(consultation.token);
            if (this.user.getConsultation() != null) {
                this.user.getConsultation().setCurrent(consultation);
            }

            String consultHash = "";
            if (this.user.getConsultation() != null && this.user.getConsultation().getCurrent() != null) {
                consultHash = this.user.getConsultation().getCurrent().hash;
            }

            // An empty hash cancels the request and shows a retry prompt without moving to the
            // awaiting screen.
            if (consultHash.equals("")) {
                this.cancelConsultationRequest();
                Utils.promptDialog(this.getApplicationContext().getString(R.string.requesting_consultation_failed_try_again_later));
            } else {

                // Switches to the awaiting screen only when it is not already shown, so the slide
                // animation does not replay.
                if (this.viewFlipper.getDisplayedChild() != this.AWAITING_FRAGMENT_INDEX) {
                    this.viewFlipper.setInAnimation(this, R.anim.slide_in_from_right);
                    this.viewFlipper.setOutAnimation(this, R.anim.slide_out_to_left);
                    this.viewFlipper.setDisplayedChild(this.AWAITING_FRAGMENT_INDEX);
                }
                // Falls back to the shared instance and then to a new PushService, so pushService
                // is non-null from here on.
                if (pushService == null) {
                    pushService = PushService.i();
                }
                if (pushService == null) {
                    pushService = new PushService();
                }
                // If already listening, the request goes out now. Otherwise the flag is cleared
                // and onEvent sends the request once the listener reports status.
                if (pushService.isListening()) {
                    didSendRequest = true;
                    API.getInstance().sendConsultRequest(consultHash, this.prefs.readConsultRequestIteration(), specId);
                } else {
                    didSendRequest = false;
                    pushService.startListeningForConsultAccept(consultHash);
                }
            }
            // The fields are assigned even when the hash was empty.
            this.consultHash = consultHash;
            this.specId = specId;
        }
    }

    /**
     * Called for each status event. The flag limits the send to once per listener start, and
     * events after that are ignored.
     */
    public void onEvent(HydnaStatusEvent event) {
        if (pushService.isListening() && !didSendRequest ) {
            Log.i(LOGTAG, "Connected to hydna, listening for consult accept");
            didSendRequest = true;
            API.getInstance().sendConsultRequest(consultHash, this.prefs.readConsultRequestIteration(), specId);
        }

    }

    public void showConsultationPrice() {
        if (this.viewFlipper.getDisplayedChild() != this.PRICE_FRAGMENT_INDEX) {
            this.viewFlipper.setInAnimation(this, R.anim.slide_in_from_right);
            this.viewFlipper.setOutAnimation(this, R.anim.slide_out_to_left);
            this.viewFlipper.setDisplayedChild(this.PRICE_FRAGMENT_INDEX);
        }
    }

    public void makeConsultation() {
        if (this.configureConsultationFragment != null) {
            // Passes null as the view to the configure fragment's createConsultation.
            this.configureConsultationFragment.createConsultation(null);
        }
    }

    /**
     * Cancels the push request, closes the listener and ends the consultation on the server, but
     * only for a non-empty current hash.
     */
    public void cancelConsultationRequest() {
        String consultHash = "";
        if (user != null && user.getConsultation() != null && user.getConsultation().getCurrent() != null) {
            consultHash = user.getConsultation().getCurrent().hash;
            if (!consultHash.equals("")) {
                if (this.pushService == null) {
                    this.pushService = PushService.getInstance();
                }
                this.pushService.cancelRequestConsulation(consultHash);
                this.pushService.closeListener();
                API.getInstance().endConsultation(consultHash);
            }
            // The current consultation is cleared whenever one exists, even when its hash was
            // empty.
            user.getConsultation().setCurrent(null);
        }
        // The stored iteration is removed even when there was no consultation.
        this.cleanConsultRequestIterations();
    }

    public void cleanConsultRequestIterations() {
        this.prefs.removeConsultRequestIteration();
    }

    public void returnToConfigureConsultationFragment() {
        if (this.viewFlipper.getDisplayedChild() != this.CONFIGURE_FRAGMENT_INDEX) {
            this.viewFlipper.setInAnimation(this, R.anim.slide_in_from_left);
            this.viewFlipper.setOutAnimation(this, R.anim.slide_out_to_right);
            this.viewFlipper.setDisplayedChild(this.CONFIGURE_FRAGMENT_INDEX);
        }
    }

    public int getIteration() {
        return this.prefs.readConsultRequestIteration();
    }

    @Override
    public void onFragmentClick(View view) {
        // Routes the click by the id of the child on screen. A missing fragment is recovered from
        // the FragmentManager, or created and committed in that tab, before the click is passed
        // on.
        switch (this.viewFlipper.getCurrentView().getId()) {
            case R.id.tabCreate:
                if (this.configureConsultationFragment == null) {
                    FragmentManager fm = this.getSupportFragmentManager();
                    Fragment f = fm.findFragmentById(R.id.tabCreate);
                    if (f != null && f instanceof ConfigureConsultationFragment) {
                        this.configureConsultationFragment = (ConfigureConsultationFragment) f;
                    } else {
                        this.configureConsultationFragment = new ConfigureConsultationFragment();
                        fm.beginTransaction().replace(R.id.tabCreate, this.configureConsultationFragment).commit();
                    }
                }

                this.configureConsultationFragment.onFragmentClick(view);
                break;
            case R.id.tabPrice:
                if (this.consultationPriceFragment == null) {
                    FragmentManager fm = this.getSupportFragmentManager();
                    Fragment f = fm.findFragmentById(R.id.tabPrice);
                    if (f != null && f instanceof ConsultationPriceFragment) {
                        this.consultationPriceFragment = (ConsultationPriceFragment) f;
                    } else {
                        this.consultationPriceFragment = new ConsultationPriceFragment();
                        fm.beginTransaction().replace(R.id.tabPrice, this.consultationPriceFragment).commit();
                    }
                }

                this.consultationPriceFragment.onFragmentClick(view);
                break;
            case R.id.tabAwait:
                if (this.awaitingConsultationFragment == null) {
                    FragmentManager fm = this.getSupportFragmentManager();
                    Fragment f = fm.findFragmentById(R.id.tabAwait);
                    if (f != null && f instanceof AwaitingConsultationFragment) {
                        this.awaitingConsultationFragment = (AwaitingConsultationFragment) f;
                    } else {
                        this.awaitingConsultationFragment = new AwaitingConsultationFragment();
                        fm.beginTransaction().replace(R.id.tabAwait, this.awaitingConsultationFragment).commit();
                    }
                }

                this.awaitingConsultationFragment.onFragmentClick(view);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The awaiting index has no case here, so Back is ignored while the awaiting screen shows.
        // On the price screen Back returns to configure.
        switch (this.viewFlipper.getDisplayedChild()) {
            case CONFIGURE_FRAGMENT_INDEX:
                super.onBackPressed();
                break;
            case PRICE_FRAGMENT_INDEX:
                this.returnToConfigureConsultationFragment();
                break;
        }
    }
}
