/*
 * Edits per-user patient settings (patient choice, sex, language and age), stored in Preferences
 * under the signed-in user's name. Each resume loads them into the views and shows the guide, and
 * each pause writes them back. Both the back and save buttons therefore just leave the screen and
 * rely on onPause to save.
 */
package app.android.telemedi.co.telemedico.activity.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import app.android.telemedi.co.telemedico.R;
import app.android.telemedi.co.telemedico.activity.base.BaseFragment;
import app.android.telemedi.co.telemedico.user.Preferences;
import app.android.telemedi.co.telemedico.user.User;
import app.android.telemedi.co.telemedico.util.ShowcaseViews;

public class PatientCardFragment extends BaseFragment {
	
	/**
	 * Cached in onCreateView for showGuide and the button handlers.
	 */
	private Activity activity;
	private Spinner spinnerPacient; private Spinner spinnerSex; private Spinner spinnerLanguage;
	private EditText editAge;
	private EditText editName; private EditText editEMail; private EditText editPassword;
	private EditText editPhoneNumber; private EditText editContactMailAddress;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_patient_card, container,
				false);
		
		 spinnerPacient = (Spinner) view.findViewById(R.id.spinnerPacient);
		 spinnerSex = (Spinner) view.findViewById(R.id.spinnerSex);
		 spinnerLanguage = (Spinner) view.findViewById(R.id.spinnerLanguage);
		 
		 editAge = (EditText) view.findViewById(R.id.editAge);
		 
		 editName = (EditText) view.findViewById(R.id.editName); 
		 editEMail= (EditText) view.findViewById(R.id.editEMail); 
		 editPassword = (EditText) view.findViewById(R.id.editPassword);
		 editPhoneNumber= (EditText) view.findViewById(R.id.editPhoneNumber); 
		 editContactMailAddress = (EditText) view.findViewById(R.id.editContactMailAddress);
		
		activity = this.getActivity();
		
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		setupActivity();
		showGuide();
	}

	@Override
	public void showGuide() {
        ShowcaseViews.ViewProperties patientCardViewProperties = new ShowcaseViews.ViewProperties(R.id.textTitlePatientCard, getResources().getString(R.string.guide_patientCard_title), getResources().getString(R.string.guide_patientCard_description));
        new ShowcaseViews.Builder(activity)
                .setStyle(R.style.CustomShowcaseTheme)
                .addView(patientCardViewProperties)
                .setDisableGuidedView()
                .show();
    }

	@Override
	public void onPause() {
		// Saving here covers every way of leaving the screen, including both buttons in
		// onFragmentClick.
		savePatientCard();
		
		super.onPause();
	}

	private void setupActivity() {
		User user = User.i();
		if (user != null) {
			// Preferences are keyed by user name, so each account keeps its own settings;
			// savePatientCard uses the same key.
			Preferences prefs = new Preferences(user.getUserName());

			spinnerPacient.setSelection(prefs.readPatient());
			
			// These positions must match saveLanguage, where 1 is "pl" and 0 is "en". Example:
			// stored "pl" selects 1, while "de" or any other value selects 0.
			final int LANG_EN = 0, LANG_PL = 1;
			int lang = LANG_EN;
			if (prefs.readLanguage().equals("pl")) {
				lang = LANG_PL;
			} else {
				lang = LANG_EN;
			}
			if (spinnerLanguage.getSelectedItemPosition() != lang) {
				spinnerLanguage.setSelection(lang);
			}
			
			spinnerSex.setSelection(prefs.readSex());
			// Age is kept as the text typed into the field, with no numeric check.
			editAge.setText(prefs.readAge());
			
			if (editName != null) {
				editName.setText(user.getName());
			} if (editEMail != null) {
			} if (editPassword != null) {
			} if (editPhoneNumber != null) {
			} if (editContactMailAddress != null) {
			}
		}
	}

	private void savePatientCard() {
		// With no user signed in there is nothing to save (setupActivity showed nothing either).
		if (User.i() == null) {
			return;
		}
		Preferences prefs = new Preferences(User.i().getUserName());
		
		saveLanguage(prefs);
		
		// Spinner positions are stored as ints, so reordering a spinner's entries changes what the
		// stored values mean.
		int sex = spinnerSex.getSelectedItemPosition();
		prefs.saveSex(sex);
		
		String age = editAge.getText().toString();
		prefs.saveAge(age);
		
		int subject = spinnerPacient.getSelectedItemPosition();
		prefs.savePatient(subject);
	}

	private void saveLanguage(Preferences prefs) {
		String lang;
		int selectedLanguageId = spinnerLanguage.getSelectedItemPosition();
		// Position 1 maps to "pl"; any other position, including -1 when nothing is selected, maps
		// to "en".
		switch (selectedLanguageId) {
		case 1: lang = "pl";
			break;
		default: lang = "en";
			break;
		}
		prefs.saveLanguage(lang);
	}

	@Override
	public void onFragmentClick(View view) {
		switch (view.getId()) {
		case R.id.buttonNavigationBack:
			if (activity != null) {
				activity.onBackPressed();
			}
			break;
		// Behaves like back, since saving is left to onPause.
		case R.id.buttonSave:
			if (activity != null) {
				activity.onBackPressed();
			}
			break;

		default:
			break;
		}
	}

}
