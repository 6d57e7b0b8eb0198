package app.android.telemedi.co.telemedico.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import app.android.telemedi.co.telemedico.BuildConfig;
import app.android.telemedi.co.telemedico.R;
import app.android.telemedi.co.telemedico.application.App;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared helpers: dialogs and toasts on the current activity, language codes, log texts and the
 * request and response conversions of the API tasks.
 */
public class Utils {

    private static final String LOGTAG = "Utils";

    /**
     * Languages in the order of the language spinners: position 0 is English, 1 is Polish.
     */
    private static final String[] LANGS = {"en", "pl"};

    //region Dialogs and toasts

    public static void promptDialog(String message) {
        promptDialog(null, message);
    }

    /**
     * Shown on the current activity's UI thread, so it may be called from any thread; nothing is
     * shown while no activity is current.
     */
    public static void promptDialog(final String title, final String message) {
        final Activity activity = App.i().getCurrentActivity();
        if (activity == null) {
            Log.w(LOGTAG, "No activity to show: " + message);
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog dialog = promptDialog(title, message, activity.getString(R.string.ok), null, activity);
                // A finishing activity cannot show the dialog, so the message is dropped.
                if (!activity.isFinishing()) {
                    dialog.show();
                }
            }
        });
    }

    /**
     * Builds the dialog without showing it; a null listener just closes it and a null context
     * means the current activity.
     */
    public static AlertDialog promptDialog(String title, String message, String button, DialogInterface.OnClickListener listener, Context context) {
        if (context == null) {
            context = App.i().getCurrentActivity();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.progressDialog_base));
        if (title != null) {
            builder.setTitle(title);
        }
        return builder.setMessage(message)
                .setIcon(R.mipmap.ic_launcher)
                .setPositiveButton(button, listener)
                .create();
    }

    public static void prompt(String message) {
        prompt(message, Toast.LENGTH_LONG);
    }

    /**
     * Runs on the current activity's UI thread, so it may be called from any thread. Nothing is
     * shown while no activity is current.
     */
    public static void prompt(final String message, final int duration) {
        final Activity activity = App.i().getCurrentActivity();
        if (activity == null) {
            Log.w(LOGTAG, "No activity to show: " + message);
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, duration).show();
            }
        });
    }

    //endregion

    //region Language

    /**
     * The device language, e.g. "en".
     */
    public static String getLang() {
        // Lower-cased so it can be compared with the codes in LANGS.
        return Locale.getDefault().getLanguage().toLowerCase();
    }

    public static String getLangCode(int position) {
        // Position 0, negative and out-of-range positions all give "en". For example, 1 gives "pl"
        // and 5 gives "en".
        return (position > 0 && position < LANGS.length) ? LANGS[position] : LANGS[0];
    }

    /**
     * Unknown codes and null map to position 0, English.
     */
    public static int getLangId(String code) {
        for (int i = 0; i < LANGS.length; i++) {
            if (LANGS[i].equals(code)) {
                return i;
            }
        }
        return 0;
    }

    //endregion

    //region Logging

    /**
     * Describes the device and the app; the same text for every call on one device.
     */
    public static String getLogPreamble() {
        return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                + " (SDK " + Build.VERSION.SDK_INT + "), app " + BuildConfig.VERSION_NAME
                + " (" + BuildConfig.VERSION_CODE + ")";
    }

    /**
     * The whole trace, including causes, as printStackTrace writes it.
     */
    public static String getStackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    //endregion

    //region Requests and responses

    public static String convertInputStreamToString2(InputStream inputStream) throws IOException {
        // All bytes are collected before decoding. A UTF-8 character split across two buffer reads
        // is therefore not broken.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        try {
            while ((read = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            // The stream is closed even when a read fails.
            inputStream.close();
        }
        return out.toString("UTF-8");
    }

    public static JSONObject convertInputStreamToJSONObject(InputStream inputStream) throws IOException, JSONException {
        // The whole body must be one JSON object. An empty body or an array throws JSONException.
        return new JSONObject(convertInputStreamToString2(inputStream));
    }

    /**
     * Sends the parameters as a UTF-8 form body; null parameters leave the request as it is.
     */
    public static void addParameters(HttpPost post, List<BasicNameValuePair> params) {
        if (params == null) {
            return;
        }
        try {
            // Java always supports UTF-8, so the catch is not expected to run. If it did, the post
            // would go without a body.
            post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        }
    }

    public static String createAndEncodeParameters(List<BasicNameValuePair> params) {
        // Form encoding as a query string. For example, a space becomes "+" and "&" becomes "%26".
        return URLEncodedUtils.format(params, "UTF-8");
    }

    //endregion

    //region Files

    /**
     * The file system path of a picked file: file URIs as they are, others through the media
     * store.
     */
    public static String getPath(Context context, Uri uri) {
        // equalsIgnoreCase also returns false for a null scheme.
        if (uri != null && "file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return getRealPathFromURI(context, uri);
    }

    /**
     * Looks the URI up in its content provider; falls back to the URI's own path.
     */
    public static String getRealPathFromURI(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // The result when the provider has no usable DATA value or the query fails.
        String path = uri.getPath();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                // getColumnIndex gives -1 for a missing column. A null value keeps the URI path.
                if (column > -1 && cursor.getString(column) != null) {
                    path = cursor.getString(column);
                }
            }
        } catch (Exception e) {
            // A provider may refuse the query. The URI path is then returned.
            Log.w(LOGTAG, Guard.g(e.getLocalizedMessage()));
        } finally {
            if (cursor != null) {
                // The cursor is closed on every path, including after a failed query.
                cursor.close();
            }
        }
        return path;
    }

    //endregion
}
