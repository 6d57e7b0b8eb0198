/*
 * Shows the waiting screen for a consultation request as a circular progress bar that fills over a
 * countdown, then switches between the calling, try-again and call-failed layouts. The host
 * CompositeCreateConsultationActivity owns the request, and this fragment calls it to cancel the
 * request, clear its request iterations, start another request or return to the configure screen.
 * startAnimatedCountdown runs the animator. When the countdown runs out, the number of online
 * doctors picks the layout; a cancel from the disconnect button or from onStop routes back through
 * the activity instead. The activity and user fields are set in onCreateView, so the other methods
 * rely on the view having been created.
 */
package app.android.telemedi.co.telemedico.activity.fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.android.telemedi.co.telemedico.R;
import app.android.telemedi.co.telemedico.activity.CompositeCreateConsultationActivity;
import app.android.telemedi.co.telemedico.activity.base.BaseActionBarActivity;
import app.android.telemedi.co.telemedico.activity.base.BaseFragment;
import app.android.telemedi.co.telemedico.api.API;
import app.android.telemedi.co.telemedico.api.Utils;
import app.android.telemedi.co.telemedico.api.async.ServerResponse;
import app.android.telemedi.co.telemedico.domain.ConsultationObject;
import app.android.telemedi.co.telemedico.user.User;
import app.android.telemedi.co.telemedico.util.JSONParser;

import com.pascalwelsch.holocircularprogressbar.HoloCircularProgressBar;

import io.sff.utils.Guard;

import org.json.JSONException;
import org.json.JSONObject;

public class AwaitingConsultationFragment extends BaseFragment {

	// Declare ui elements
	HoloCircularProgressBar mHoloCircularProgressBar;
	TextView 				labelTitleOrDocName;
	TextView 				labelCallingInfo;
	Button   				buttonDisconnect;
	Button   				buttonExit;
	Button   				buttonRequestAgain;
	ObjectAnimator 			progressBarAnimator;
	// Set by a cancel, after which the animator still calls onAnimationEnd.
	boolean 				countdownCanceled;

	// Other variables
	User 					user;
	CompositeCreateConsultationActivity activity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// LOGTAG is set here for the error log in the countdown's end handler.
		LOGTAG = getClass().getName();
		user = User.getInstance();

		View view = inflater.inflate(R.layout.fragment_awaiting_consultation, container, false);

		labelTitleOrDocName = (TextView)view.findViewById(R.id.labelTitleOrDocName);
		labelCallingInfo = (TextView)view.findViewById(R.id.labelCallingInfo);
		buttonDisconnect = (Button)view.findViewById(R.id.buttonDisconnect);
		buttonExit = (Button)view.findViewById(R.id.buttonExit);
		buttonRequestAgain = (Button)view.findViewById(R.id.buttonRequestConsultAgain);
		mHoloCircularProgressBar = (HoloCircularProgressBar) view.findViewById(R.id.holoCircularProgressBar);

		// A white track sits behind a red progress arc.
		int secondaryColor = Color.rgb(255, 255, 255);
		mHoloCircularProgressBar.setProgressBackgroundColor(secondaryColor);
		int progressColor = Color.rgb(255, 0, 0);
		mHoloCircularProgressBar.setProgressColor(progressColor);
		activity = (CompositeCreateConsultationActivity)getActivity();

		return view;
	}
	
	@Override
	public void onStop() {
		// Disconnect from consultation if user still subscribed to it and it's not to be used
		// As active consultation
		if(user != null && !user.hasActiveConsultation()) {
			activity.cancelConsultationRequest();
		}

		// Cancelling here fires onAnimationCancel, which asks the activity to return to the
		// configure fragment; the end handler then does nothing.
		if(progressBarAnimator != null) {
			progressBarAnimator.cancel();
		}

		// Iterations are cleared on every stop, whether or not the request was cancelled above.
		activity.cleanConsultRequestIterations();

		super.onStop();
	}

	
	/**
	 * The animator and its listener are built only on the first call. Later calls reuse them, so
	 * their progressMax and maxDuration are ignored and the first call's target and duration apply
	 * again.
	 */
	public void startAnimatedCountdown(float progressMax, long maxDuration) {
		if (progressBarAnimator == null) {
			progressBarAnimator = ObjectAnimator.ofFloat(mHoloCircularProgressBar, "progress", progressMax);
			progressBarAnimator.setDuration(maxDuration);
			progressBarAnimator.addListener(new Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animation) {
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}

				// Runs on the UI thread and makes a blocking getOnline call before choosing the
				// layout, only when the countdown ran out rather than was cancelled.
				@Override
				public void onAnimationEnd(Animator animation) {
					if (countdownCanceled) {
						return;
					}
					API api = API.getInstance();
					Integer onlineDocsSize = null;

					// Check how many docs are available
                    if(api != null) {
						ServerResponse sr = api.getOnline();
						try {
							JSONObject jobj = sr.getJsonObject();
							// The count of online doctors is the number of keys in the data
							// object. A response without a data object, or with no JSON at all,
							// leaves the count null.
							JSONObject docs = jobj.getJSONObject("data");
							onlineDocsSize = docs.length();
						} catch(JSONException | NullPointerException e) {
							Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()));
						}
					}

					// For example, two keys in data give the try-again layout. An empty data
					// object, a null API or a failed parse gives the call-failed layout and clears
					// the request iterations.
					if(onlineDocsSize != null && onlineDocsSize > 0) {
						setTryAgainLayout();
					} else {
						setCallFailedLayout();
						activity.cleanConsultRequestIterations();
					}
				}

				@Override
				public void onAnimationCancel(Animator animation) {
					// The flag is set before the end callback that follows every cancel, so that
					// callback returns at once.
					countdownCanceled = true;
                    activity.returnToConfigureConsultationFragment();
				}
			});
		}
		// Resetting the bar to zero and clearing countdownCanceled means a countdown restarted
		// after a cancel fills from empty and still handles its end.
		mHoloCircularProgressBar.setMarkerProgress(0f);
		mHoloCircularProgressBar.setProgress(0f);
		countdownCanceled = false;
		progressBarAnimator.start();
	}

	@Override
	public void onFragmentClick(View view) {
		switch (view.getId()) {
			case R.id.buttonDisconnect:
				activity.cancelConsultationRequest();
				// Cancelling the animator triggers onAnimationCancel, which leads back to the
				// configure fragment, and no end handling.
				progressBarAnimator.cancel();
				break;
			case R.id.buttonExit:
				activity.cancelConsultationRequest();
				activity.returnToConfigureConsultationFragment();
				break;
			case R.id.buttonRequestConsultAgain:
				// onRequestConsultAgain does not use its view argument, so null is passed.
				onRequestConsultAgain(null);
				break;
			default:
				((BaseActionBarActivity) getActivity()).stopWaiting();
				break;
		}
	}

	/**
	 * Starts another request from the chat type, patient type and symptoms stored as static fields
	 * of ConfigureConsultationFragment, and refreshes the user. A pending consultation is reused;
	 * otherwise a new one is created from those fields. Either way the host sets it up with the
	 * next iteration number, so iteration 2 becomes 3.
	 */
	public void onRequestConsultAgain(View view) {
		String chat_type = ConfigureConsultationFragment.chat_type;
		String patient_type = ConfigureConsultationFragment.patient_type;
		String symptoms = ConfigureConsultationFragment.symptoms;
		user = User.getInstance();
		ConsultationObject consultation;
		JSONObject jconsultation = null;
		if (user.hasPendingConsultation()) {
			consultation = user.getConsultation().getCurrent();
			activity.setupConsultationRequest(
					consultation, activity.getIteration() + 1, -1);
		} else {
			API api = API.getInstance();
            if(api != null) {
				jconsultation = api.createConsultationBySymptoms(symptoms, chat_type,
						patient_type).getJsonObject();
			}
			// A null API leaves jconsultation null, so the user only sees the failure dialog and
			// no request is set up.
			if (jconsultation == null) {
				Utils.promptDialog(getString(R.string.requesting_consultation_failed_try_again_later));
			} else {
				consultation = JSONParser.getConsultation(jconsultation);
				activity.setupConsultationRequest(
						consultation, activity.getIteration() + 1, -1);
			}
		}
	}

	public void setCallingLayout(String doctorName) {
		// A non-empty doctor name is shown as the title; a missing name sets the waiting message.
		if(doctorName == null || doctorName.isEmpty()) {
			labelTitleOrDocName.setText(getResources().getString(R.string.created_consultation_request_waiting));
		} else {
			labelTitleOrDocName.setText(doctorName);
		}
		labelCallingInfo.setVisibility(View.VISIBLE);
		buttonRequestAgain.setVisibility(View.GONE);
		buttonDisconnect.setVisibility(View.VISIBLE);
		buttonExit.setVisibility(View.GONE);
	}

	/**
	 * Used when the countdown ends with doctors online, so the user can send the request again or
	 * leave.
	 */
	public void setTryAgainLayout() {
		labelTitleOrDocName.setText(getResources().getString(R.string.requesting_consultation_failed_try_again_later));
		labelCallingInfo.setVisibility(View.GONE);
		buttonRequestAgain.setVisibility(View.VISIBLE);
		buttonDisconnect.setVisibility(View.GONE);
		buttonExit.setVisibility(View.VISIBLE);
	}

	/**
	 * Used when no doctor is online or the count could not be read, leaving exit as the only
	 * button.
	 */
	public void setCallFailedLayout() {
		labelTitleOrDocName.setText(getResources().getString(R.string.no_specialists_are_available_message));
		labelCallingInfo.setVisibility(View.GONE);
		buttonRequestAgain.setVisibility(View.GONE);
		buttonDisconnect.setVisibility(View.GONE);
		buttonExit.setVisibility(View.VISIBLE);
	}

	@Override
	public void showGuide() {

	}
}
