package app.android.telemedi.co.telemedico.activity.base;

import android.support.v4.app.Fragment;

/**
 * Base of the app's fragments: the hosting activity hands them clicks on their views and asks them
 * to show their guide.
 */
public abstract class BaseFragment extends Fragment implements GuidableViewInterface, GenericClickInterface {

    /**
     * getClass() gives the runtime class, so each subclass logs under its own name.
     */
    protected String LOGTAG = getClass().getSimpleName();

    /**
     * No guide unless a fragment has one.
     */
    @Override
    public void showGuide() {
    }
}
