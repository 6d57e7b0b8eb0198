// Stand-in for the old Stripe Android SDK (not served by any registry): its compat AsyncTask, a
// task class of its own beside android.os.AsyncTask. Its tasks run one after another on a
// background thread of their own, so a task may start an android.os.AsyncTask and wait for it
// (as the app's API calls do); onPreExecute and onPostExecute run on the main thread.
package com.stripe.android.compat;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public abstract class AsyncTask<Params, Progress, Result> {

    private static final ExecutorService SERIAL = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "compat AsyncTask");
            t.setDaemon(true);
            return t;
        }
    });

    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    /**
     * Call on the main thread.
     */
    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> execute(final Params... params) {
        // This stub does not refuse a second run of the same task, unlike android.os.AsyncTask,
        // which throws IllegalStateException.
        onPreExecute();
        final Handler main = new Handler(Looper.getMainLooper());
        SERIAL.execute(new Runnable() {
            @Override
            public void run() {
                final Result result = doInBackground(params);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                    }
                });
            }
        });
        return this;
    }
}
