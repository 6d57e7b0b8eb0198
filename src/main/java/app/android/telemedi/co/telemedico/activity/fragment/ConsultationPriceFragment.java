/*
 * Shows the consultation price inside CompositeCreateConsultationActivity and hands both
 * navigation choices back to it: Back returns to the configure step, and Accept asks the host to
 * make the consultation.
 */
package app.android.telemedi.co.telemedico.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.android.telemedi.co.telemedico.R;
import app.android.telemedi.co.telemedico.activity.CompositeCreateConsultationActivity;
import app.android.telemedi.co.telemedico.activity.base.BaseFragment;

/**
 * Displays the consultation price and lets the user accept it.
 *
 */
public class ConsultationPriceFragment extends  BaseFragment {

    CompositeCreateConsultationActivity activity;
    private TextView textPrice;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_consultation_price, container, false);
        // The host must be a CompositeCreateConsultationActivity, or this cast throws.
        activity = (CompositeCreateConsultationActivity) getActivity();
        textPrice = (TextView) view.findViewById(R.id.textPrice);

        return view;
    }


    @Override
    public void onFragmentClick(View view) {
        switch (view.getId()) {
            case R.id.buttonNavigationBack:
                activity.returnToConfigureConsultationFragment();
                break;
            case R.id.buttonAcceptConsultationPrice:
                activity.makeConsultation();
                break;
            default:
                break;
        }
    }

    /**
     * Ignored if called before onCreateView, because textPrice is still null then, so the price
     * must be set after the view exists.
     */
    public void setPriceText(String price){
        if(textPrice != null) {
            textPrice.setText(price);
        }
    }

}
