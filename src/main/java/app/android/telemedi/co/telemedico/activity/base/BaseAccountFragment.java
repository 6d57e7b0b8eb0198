package app.android.telemedi.co.telemedico.activity.base;

import android.view.View;

/**
 * Empty defaults for the guide and click hooks, so account screens override only what they use.
 */
public class BaseAccountFragment extends BaseFragment {

	
	
	@Override
	public void showGuide() {
		// to implement in subclasses
	}

	@Override
	public void onFragmentClick(View tappedView) {
		// to implement in subclasses
	}


}
