/*
 * Lets the user choose the app language between two codes: spinner position 1 means "pl" and any
 * other position means "en". On resume it selects the saved language for the current user name, or
 * Utils.getLang() if none is saved, and on pause it writes the selection back. showGuide
 * highlights the spinner with a single showcase step.
 */
package app.android.telemedi.co.telemedico.activity.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import app.android.telemedi.co.telemedico.R;
import app.android.telemedi.co.telemedico.activity.base.BaseFragment;
import app.android.telemedi.co.telemedico.api.Utils;
import app.android.telemedi.co.telemedico.user.Preferences;
import app.android.telemedi.co.telemedico.user.User;
import app.android.telemedi.co.telemedico.util.ShowcaseViews;

public class LanguageFragment extends BaseFragment {

    private Spinner spinner;

    @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_language, container, false);
        spinner = (Spinner) view.findViewById(R.id.spinnerLanguage);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        final Preferences prefs = new Preferences(User.i().getUserName());
        String lng;
        if (!prefs.hasLanguage()) {
            lng = Utils.getLang();
        } else {
            lng = prefs.readLanguage();
        }
        // Any code other than "pl" maps to position 0, so a device language such as "de" selects
        // the first entry and is saved as "en" on pause.
        int lang = 0;
        if (lng.equals("pl")) {
            lang = 1;
        }

        // The selection is set only when it differs from the current one.
        if (spinner.getSelectedItemPosition() != lang) {
            spinner.setSelection(lang);
        }
    }
    @Override
    public void onPause() {
        saveLanguage();
        super.onPause();
    }
    private void saveLanguage() {
        final Preferences prefs = new Preferences(User.i().getUserName());
        String lang;
        // This is the reverse of the mapping in onResume and must stay consistent with it and with
        // the order of the spinner entries.
        switch (spinner.getSelectedItemPosition()) {
            case 1:
                lang = "pl";
                break;
            default:
                lang = "en";
                break;
        }
        prefs.saveLanguage(lang);
    }
    //**********************************************************************************************
    // LISTENERS
    //**********************************************************************************************
    @Override
    public void onFragmentClick(View view) {
    }

    @Override
    public void showGuide() {
        // Uses getActivity(), so this must be called while the fragment is attached.
        final Resources res = getActivity().getResources();

        final ShowcaseViews.ViewProperties languageSpinner = new ShowcaseViews.ViewProperties(R.id.spinnerLanguage,
                res.getString(R.string.guide_language_spinner_title),
                res.getString(R.string.guide_language_spinner_description));

        new ShowcaseViews.Builder(getActivity())
                .setStyle(R.style.CustomShowcaseTheme)
                .addView(languageSpinner)
                .setDisableGuidedView()
                .show();
    }
}
