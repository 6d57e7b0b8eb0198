package app.android.telemedi.co.telemedico.util;

import android.os.AsyncTask;
import android.util.Log;

import app.android.telemedi.co.telemedico.api.Guard;
import app.android.telemedi.co.telemedico.application.App;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Downloads files asynchronously
 */
public class AsyncFileDownload extends AsyncTask <String , Void , File> {

    private DefaultHttpClient client = null;

    /**
     * Default constructor
     * @param client    http client
     */
    public AsyncFileDownload(DefaultHttpClient client) {
        this.client = client;
    }

    /**
     * Reads file bytes
     * @param params    string array with values of url address of file to download
     * @return          file object that was processed
     */
    @Override
    protected File doInBackground(String... params) {
        File f = null;
        try {
            // Only the first URL is used; with no arguments the exception is caught and null is
            // returned.
            String _url = params[0];

            HttpGet get = new HttpGet(_url);
            HttpResponse response = client.execute(get);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                // The returned length is unused; the copy runs until the end of the stream.
                entity.getContentLength();
                BufferedInputStream bis = new BufferedInputStream(entity.getContent());
                // The file name is everything after the last slash, so a URL ending in "/" gives
                // an empty name, and any query string is kept in it.
                String fileName = _url.substring(_url.lastIndexOf('/') + 1, _url.length());
                // An existing cache file with the same name is overwritten.
                f = new File(App.i().getCacheDir(), fileName);
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f));
                int inByte;
                while ((inByte = bis.read()) != -1) {
                    bos.write(inByte);
                }
                // Streams are not closed on failure, and a partly written file is still returned
                // once f has been set.
                bis.close();
                bos.close();
            }

        } catch (Exception ex) {
            Log.e(this.getClass().getName(), Guard.g(ex.getLocalizedMessage()), ex);
        }

        // Null when the request fails before the file is created or the response has no entity.
        return f;
    }

}
