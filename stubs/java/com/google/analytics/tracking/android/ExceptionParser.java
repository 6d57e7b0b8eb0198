// Stand-in for Google Analytics v3 for Android (not served by any registry): turns an uncaught
// exception into the description an exception report carries.
package com.google.analytics.tracking.android;

public interface ExceptionParser {
    String getDescription(String threadName, Throwable throwable);
}
