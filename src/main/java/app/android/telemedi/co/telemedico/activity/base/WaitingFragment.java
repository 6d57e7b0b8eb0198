/*
 * Fragment base that toggles a helper overlay holding a loading spinner and an information text.
 * initView must bind the three views first; until then every toggle does nothing, because null
 * views are skipped. Each visibility change is posted to the host activity's UI thread, so callers
 * may be on background threads. A fragment with no activity ignores the calls.
 */
package app.android.telemedi.co.telemedico.activity.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.android.telemedi.co.telemedico.R;

public class WaitingFragment extends BaseFragment {
    FrameLayout layoutListHelpers = null;
    TextView textListInformation = null;
    ProgressBar spinnerListLoading = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);

    }

    /**
     * A null view leaves the fields unchanged; ids missing from the layout leave their field null.
     */
    protected void initView(View view) {
        if (view != null) {
            layoutListHelpers = (FrameLayout) view.findViewById(R.id.layoutListHelpers);
            textListInformation = (TextView) view.findViewById(R.id.textListInformation);
            spinnerListLoading = (ProgressBar) view.findViewById(R.id.spinnerListLoading);
        }
    }

    @Override
    public void onFragmentClick(View tappedView) {

    }


    /**
     * runOnUiThread applies the change at once on the UI thread and queues it from any other
     * thread.
     */
    private void setViewVisibility(final View view, final int visibility) {
        final Activity act = getActivity();
        if (act != null && view != null) {
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    view.setVisibility(visibility);
                }
            });

        }

    }

    public void showWaitingSpinner(boolean show) {
        // The information text is hidden first; together with showEmptyMessage hiding the spinner,
        // the spinner and text never show at the same time.
        setViewVisibility(textListInformation, View.GONE);

        if (show) {
            setViewVisibility(layoutListHelpers, View.VISIBLE);
            setViewVisibility(spinnerListLoading, View.VISIBLE);
        } else {
            setViewVisibility(spinnerListLoading, View.GONE);
            setViewVisibility(layoutListHelpers, View.GONE);
        }
    }

    public void showEmptyMessage(boolean show) {
        setViewVisibility(spinnerListLoading, View.GONE);
        if (show) {
            setViewVisibility(layoutListHelpers, View.VISIBLE);
            setViewVisibility(textListInformation, View.VISIBLE);
        } else {
            setViewVisibility(textListInformation, View.GONE);
            setViewVisibility(layoutListHelpers, View.GONE);
        }
    }

    /**
     * Sets the text and toggles visibility in one UI-thread task. The nested posts run immediately
     * because they are already on that thread.
     */
    public void showEmptyMessage(final String message, final boolean show) {
        // A detached fragment has no activity and nothing to show.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (textListInformation != null)
                    textListInformation.setText(message);

                showEmptyMessage(show);
            }
        });
    }

    /**
     * Hides all three views, whichever one was showing.
     */
    public void hideLayoutWaitingHelper() {
        setViewVisibility(textListInformation, View.GONE);
        setViewVisibility(spinnerListLoading, View.GONE);
        setViewVisibility(layoutListHelpers, View.GONE);
    }


}
