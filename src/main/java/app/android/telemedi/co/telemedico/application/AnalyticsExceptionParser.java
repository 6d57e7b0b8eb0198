/*
 * Builds the crash description that Google Analytics reports: the upper-cased device brand and the
 * model on the first line, then the thread name and the stack trace from Utils, e.g. "SAMSUNG
 * GT-I9300" followed by "Thread: main, Exception: ...".
 */
package app.android.telemedi.co.telemedico.application;

import android.os.Build;

import app.android.telemedi.co.telemedico.api.Utils;

import com.google.analytics.tracking.android.ExceptionParser;

public class AnalyticsExceptionParser implements ExceptionParser {

	@Override
	public String getDescription(String p_thread, Throwable p_throwable) {

		return Build.BRAND.toUpperCase() + " " + Build.MODEL  + "\n" + "Thread: " 
				+  p_thread + ", Exception: " + Utils.getStackTrace(p_throwable);
	}

}
