/*
 * Declares one callback that receives the view tapped inside a fragment.
 */
package app.android.telemedi.co.telemedico.activity.base;

import android.view.View;

public interface GenericClickInterface {


	void onFragmentClick(View tappedView);
	
	
}
