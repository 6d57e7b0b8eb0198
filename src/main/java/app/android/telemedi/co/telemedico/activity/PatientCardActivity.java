package app.android.telemedi.co.telemedico.activity;

import android.os.Bundle;
import android.view.View;

import app.android.telemedi.co.telemedico.R;
import app.android.telemedi.co.telemedico.activity.base.BaseActionBarActivity;
import app.android.telemedi.co.telemedico.activity.base.GenericClickInterface;
import app.android.telemedi.co.telemedico.activity.fragment.PatientCardFragment;

/**
 * Hosts PatientCardFragment and passes layout click handlers on to it.
 */
public class PatientCardActivity extends BaseActionBarActivity implements GenericClickInterface {

    PatientCardFragment patientCardFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analyticsDescrition = "User profile view";
        setContentView(R.layout.activity_patient_card);
        patientCardFragment = new PatientCardFragment();
        // After recreation the saved fragment is restored by the manager, so adding again would
        // stack a second copy; the restored one is kept in the field instead.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, patientCardFragment).commit();
        } else {
            patientCardFragment = (PatientCardFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        }
    }

    @Override
    public void onFragmentClick(View v) {
        if (patientCardFragment != null) {
            patientCardFragment.onFragmentClick(v);
        }
    }
}
