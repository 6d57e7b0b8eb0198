/*
 * Declares one method that returns a text description used for analytics.
 */
package app.android.telemedi.co.telemedico.activity.base;

public interface AnalyticsDescriptionInterface {

	String getAnalyticsDescription();

}
