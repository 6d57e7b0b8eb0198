package app.android.telemedi.co.telemedico.util;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import app.android.telemedi.co.telemedico.api.Guard;
import app.android.telemedi.co.telemedico.application.App;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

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
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try {
            // Only the first URL is used; with no arguments the exception is caught and null is
            // returned.
            String url = params[0];

            HttpGet get = new HttpGet(url);
            HttpResponse response = client.execute(get);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                // The returned length is unused; the copy runs until the end of the stream.
                entity.getContentLength();
                bis = new BufferedInputStream(entity.getContent());
                // The file name is the last segment of the URL's path, without any query string.
                String fileName = Uri.parse(url).getLastPathSegment();
                // An existing cache file with the same name is overwritten.
                f = new File(App.i().getCacheDir(), fileName);
                bos = new BufferedOutputStream(new FileOutputStream(f));
                int inByte;
                while ((inByte = bis.read()) != -1) {
                    bos.write(inByte);
                }
                bis.close();
                bos.close();
            }

        } catch (Exception ex) {
            Log.e(this.getClass().getName(), Guard.g(ex.getLocalizedMessage()), ex);
            // A partly written file is no download: the streams are closed and null is returned.
            f = null;
            try {
                if (bis != null) bis.close();
                if (bos != null) bos.close();
            } catch (IOException e) {
                Log.e(this.getClass().getName(), Guard.g(e.getLocalizedMessage()), e);
            }
        }

        // Null when the request or the copy fails, or the response has no entity.
        return f;
    }

}
