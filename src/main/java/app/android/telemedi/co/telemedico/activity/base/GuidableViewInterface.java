package app.android.telemedi.co.telemedico.activity.base;

/**
 * Implemented by screens that can show an on-screen guide.
 */
public interface GuidableViewInterface {


	/**
	 * Used to present guides for the specific view.
	 */
	void showGuide();
}
