// Stand-in for the old Stripe Android SDK (not served by any registry): its compat AsyncTask,
// which here hands everything on to android.os.AsyncTask (doInBackground, onPreExecute,
// onPostExecute, execute, ...).
package com.stripe.android.compat;

public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
