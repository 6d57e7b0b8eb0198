/*
 * Builds the account home screen. It inflates the layout, draws the user's avatar when one is set,
 * opens the quick consultation, patient card or history screen for the clicked button, and can
 * overlay a guide on those three buttons. Clicks arrive through onFragmentClick, which dispatches
 * by view id. onAttach requires the host activity to implement GenericClickInterface, and the
 * unknown-id branch also needs it to be a BaseActionBarActivity. userHadConsultations asks the
 * server for a single history entry to tell whether the user has any past consultation.
 */
package app.android.telemedi.co.telemedico.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.android.telemedi.co.telemedico.R;
import app.android.telemedi.co.telemedico.activity.CompositeCreateConsultationActivity;
import app.android.telemedi.co.telemedico.activity.HistoryActivity;
import app.android.telemedi.co.telemedico.activity.PatientCardActivity;
import app.android.telemedi.co.telemedico.activity.base.BaseAccountFragment;
import app.android.telemedi.co.telemedico.activity.base.BaseActionBarActivity;
import app.android.telemedi.co.telemedico.activity.base.GenericClickInterface;
import app.android.telemedi.co.telemedico.api.API;
import app.android.telemedi.co.telemedico.api.async.ServerResponse;
import app.android.telemedi.co.telemedico.application.App;
import app.android.telemedi.co.telemedico.domain.ConsultationObject;
import app.android.telemedi.co.telemedico.user.User;
import app.android.telemedi.co.telemedico.util.JSONParser;
import app.android.telemedi.co.telemedico.util.ShowcaseViews;
import app.android.telemedi.co.telemedico.util.graphics.picasso.CircleTransform;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.squareup.picasso.Picasso;

import java.util.List;

public class AccountMainFragment extends BaseAccountFragment {

    GenericClickInterface genericClickInterface = null;
    ImageView imageProfile;
    private ShowcaseView showcaseView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account_main, container, false);

        imageProfile = (ImageView) view.findViewById(R.id.imageProfile);

        // Both the user and its profile object may be null. In either case, or with an empty
        // avatar URL, Picasso is not called and the ImageView keeps what the layout gives it.
        User user = User.i();
        if (user != null) {
            String avatar = null;
            if (user.getObject() != null) {
                avatar = user.getObject().avatar;
            }

            if (avatar != null && !avatar.isEmpty()) {
                // fit() scales the image to the ImageView's bounds, so Picasso waits until the
                // view is laid out; the placeholder shows until the load finishes.
                Picasso.with(getActivity())
                        .load(avatar)
                        .placeholder(R.drawable.default_profile_image_round)
                        .fit()
                        .transform(new CircleTransform(Color.WHITE, 4f))
                        .into(imageProfile);
            }
        }

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Take the host Activity in use,
            // and set it as our OnClickInterface.
            // Will throw cast exception unless it implemented the interface
            genericClickInterface = (GenericClickInterface) activity;
        } catch (ClassCastException e) {
            // The rethrow replaces the bare cast failure with a message naming the host activity,
            // so a host without the interface fails as soon as the fragment is attached.
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onFragmentClick(View view) {
        super.onFragmentClick(view);
        switch (view.getId()) {
            case R.id.imageButtonQuickConsultation:
                onQuickConsultation(view);
                break;
            case R.id.buttonPacientCard:
                onPacientCard(view);
                break;
            case R.id.buttonHistory:
                onHistory(view);
                break;
            // Any other id only calls stopWaiting on the host. The cast would throw a
            // ClassCastException if the host is not a BaseActionBarActivity.
            default:
                ((BaseActionBarActivity) getActivity()).stopWaiting();
                break;
        }
    }

    public void onPacientCard(View view) {
        Intent intent = new Intent(getActivity(), PatientCardActivity.class);
        startActivity(intent);
    }

    public void onHistory(View view) {
        Intent intent = new Intent(getActivity(), HistoryActivity.class);
        startActivity(intent);
    }

    /**
     * Requests the first page of history with limit 1 and offset 0, so a single returned entry is
     * enough to answer true. Any exception is caught and reported as false, including a null user
     * or profile object, a failed request or unparsable JSON.
     */
    private boolean userHadConsultations() {
        boolean result = false;
        try {
            User user = User.i();
            // Expecting to return one result
            int limit = 1;
            int offset = 0;
            API api = API.i();
            ServerResponse response = api.getUserConsultationsHistory(user.getObject().getId(), limit, offset,
                    Boolean.toString(false));
            List<ConsultationObject> result_list = JSONParser.getHistoryList(response.getJsonObject());
            result = (result_list.size() > 0);
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * True exactly when userHadConsultations is false, so a failed lookup also counts as eligible.
     */
    private boolean canHaveFreeConsultation() {
        return !userHadConsultations();
    }

    public void onQuickConsultation(View view) {
        Intent intent = new Intent(getActivity(), CompositeCreateConsultationActivity.class);
        startActivity(intent);
    }

    @Override
    public void showGuide() {

        Resources res = getActivity().getResources();
        String callButtonTitle;
        String callButtonDescription;


        // The font scale comes from the application's configuration. At a scale of 1.0 or below,
        // the full title and description are used. At a larger scale such as 1.3, the alternative
        // title is shown with an empty description.
        if (App.i().getResources().getConfiguration().fontScale <= 1.0f) {
            callButtonTitle = res.getString(R.string.guide_call_button_title);
            callButtonDescription = res.getString(R.string.guide_call_button_description);
        } else {
            callButtonTitle = res.getString(R.string.guide_call_button_title_alternative);
            callButtonDescription = "";
        }

        new ShowcaseViews.Builder(getActivity())
                .setStyle(R.style.CustomShowcaseTheme)
                .addView(new ShowcaseViews.ViewProperties(R.id.imageButtonQuickConsultation, callButtonTitle, callButtonDescription))
                .addView(new ShowcaseViews.ViewProperties(R.id.buttonPacientCard, res.getString(R.string.guide_patient_card_button_title), res.getString(R.string.guide_patient_card_button_description)))
                .addView(new ShowcaseViews.ViewProperties(R.id.buttonHistory, res.getString(R.string.guide_history_button_title), res.getString(R.string.guide_history_button_description)))
                .setDisableGuidedView()
                .show();
    }
}
