/*
 * Base activity built on BaseReferencedActivity. In onCreate it restores the user from stored
 * credentials when none is in memory, builds per-user preferences and fetches the push and API
 * singletons. After creation it moves to the consultation screen when the user has an active
 * consultation. The application and LOGTAG fields it uses are inherited from the superclass.
 */
package app.android.telemedi.co.telemedico.activity.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.android.telemedi.co.telemedico.activity.ConsultationActivity;
import app.android.telemedi.co.telemedico.api.API;
import app.android.telemedi.co.telemedico.service.PushService;
import app.android.telemedi.co.telemedico.user.CredentialsObject;
import app.android.telemedi.co.telemedico.user.Preferences;
import app.android.telemedi.co.telemedico.user.User;

public class BaseActivity extends BaseReferencedActivity implements AnalyticsDescriptionInterface {

	protected API api;
	protected PushService pushService;
	protected Preferences prefs;
	protected User user;
	protected String analyticsDescrition;

	@Override
	public String getAnalyticsDescription() {
		return analyticsDescrition;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LOGTAG = "BaseReferencedActivity";
		analyticsDescrition = getClass().getName();

		user = User.i();
		if (user == null) {
			CredentialsObject cred = Preferences.readCredentials();
			user = User.login(cred.getUserName(), cred.getPassword());
		}

		String userName = "";
		if (user != null) {
			userName = user.getUserName();
		}
		prefs = new Preferences(userName); 
		pushService = PushService.getInstance();
		api = API.getInstance();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		returnToConsultIfNecessary();
	}

	public void returnToConsultIfNecessary() {
		try {
			// A null user throws and the exception is swallowed, so no redirect happens.
			if (user.hasActiveConsultation() &&
					!(application.getCurrentActivity() instanceof ConsultationActivity)) {
				startConsultationActivity();
			}
		} catch (NullPointerException w) {

		}
	}

	private void startConsultationActivity() {
		// Launches from the current activity on its UI thread. FLAG_ACTIVITY_CLEAR_TOP means that
		// if a consultation screen is already in the task, the activities above it are closed.
		if (application != null && application.getCurrentActivity() != null) {
			application.getCurrentActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(application.getApplicationContext(), ConsultationActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); //Clear history stack
					application.getCurrentActivity().startActivity(intent);
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		pushService = PushService.getInstance();
		if (pushService != null) {
			pushService.getHelper().showRequestSignalsDialog();
		}
	}

	/**
	 * Target for a back-button view's click; behaves the same as the system back key.
	 */
	public void onBackButton(View v) {
		onBackPressed();
	}

}
