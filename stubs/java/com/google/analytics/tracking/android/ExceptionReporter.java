// Stand-in for Google Analytics v3 for Android (not served by any registry): the uncaught
// exception handler that reports crashes. It sends nothing: it keeps its parser and passes each
// exception on to the handler it replaced.
package com.google.analytics.tracking.android;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler originalHandler;
    private ExceptionParser exceptionParser;

    public ExceptionReporter(Thread.UncaughtExceptionHandler originalHandler) {
        this.originalHandler = originalHandler;
    }

    public void setExceptionParser(ExceptionParser exceptionParser) {
        this.exceptionParser = exceptionParser;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // Unlike the SDK, this sends no crash hit first.
        if (originalHandler != null) {
            originalHandler.uncaughtException(thread, throwable);
        }
    }
}
