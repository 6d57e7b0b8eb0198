/*
 * Shows one intro page whose layout comes from the fragment arguments, with fragment_intro as the
 * default. Pressing Accept writes a firstRun flag to the "prefs" SharedPreferences, opens
 * LoginActivity and finishes the host. Callers can set the info text and the Accept button's
 * visibility.
 */
package app.android.telemedi.co.telemedico.activity.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.android.telemedi.co.telemedico.R;
import app.android.telemedi.co.telemedico.activity.CompositeIntroActivity;
import app.android.telemedi.co.telemedico.activity.LoginActivity;
import app.android.telemedi.co.telemedico.activity.base.BaseFragment;

public class IntroFragment extends BaseFragment {

    private static final String LAYOUT_KEY = "layout";

    CompositeIntroActivity activity;
    TextView labelInfo;
    View buttonAccept;
    String information;
    boolean showAcceptButton = true;

    /**
     * Use this factory and not the constructor: onCreateView reads the layout from getArguments(),
     * which is null if no arguments were set.
     */
    public static IntroFragment newInstance(int layoutResource) {
        IntroFragment myFragment = new IntroFragment();

        Bundle args = new Bundle();
        args.putInt(LAYOUT_KEY, layoutResource);
        myFragment.setArguments(args);

        return myFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGTAG = this.getClass().getName();
        // getInt falls back to fragment_intro only when the key is missing from the arguments
        // Bundle.
        View view = inflater.inflate(getArguments().getInt(LAYOUT_KEY, R.layout.fragment_intro), container, false);
        labelInfo = (TextView) view.findViewById(R.id.labelInfo);
        buttonAccept = view.findViewById(R.id.buttonAccept);
        activity = (CompositeIntroActivity) getActivity();
        return view;
    }

    @Override
    public void showGuide() {
        //nothing is to be shown
    }


    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onFragmentClick(View view) {
        switch (view.getId()) {
            case R.id.buttonAccept:
                onAccept(view);
                break;
            default:
                break;
        }

    }

    public void onAccept(View view) {
        // The "prefs" file is private to the app; apply() commits to memory at once and writes to
        // disk in the background.
        final SharedPreferences settings = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);

        final SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("firstRun", true);
        editor.apply();

        final Intent intent = new Intent(activity, LoginActivity.class);
        startActivity(intent);
        // Finishing the host takes the intro out of the back stack, so Back from login does not
        // return here.
        getActivity().finish();
    }

    /**
     * The text is kept in information but is applied only if labelInfo already exists.
     */
    public void setInformation(String information) {
        this.information = information;
        if(labelInfo != null) {
            labelInfo.setText(information);
        }
    }

    /**
     * Like setInformation, this changes visibility only once the view exists; false hides the
     * button with GONE, so it takes no layout space.
     */
    public void showAcceptButton(boolean show) {
        this.showAcceptButton = show;
        if(showAcceptButton && buttonAccept != null){
            buttonAccept.setVisibility(View.VISIBLE);
        }else if(buttonAccept != null){
            buttonAccept.setVisibility(View.GONE);
        }
    }
}
