/*
 * Carries one chat message's sender, text, role and optional download link. isPicture decides
 * whether the link points to an image by opening a connection on an AsyncTask, reading the
 * Content-Type header, and waiting for that result on the calling thread.
 */
package app.android.telemedi.co.telemedico.domain;

import android.os.AsyncTask;
import android.util.Log;

import io.sff.utils.Guard;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class MessageObject{

  public String type;
  public String name;
  public String text;
  public String role;
  public String filename;
  public String download_url;
  public String hash;
  /**
   * Taken from the runtime class, so a subclass logs under its own name.
   */
  private final String LOGTAG = this.getClass().getName();
  public int userId;

    public MessageObject(String type, String name, String text, String role, String hash, int userId)
  {
    this.type = type;
    this.name = name;
    this.text = text;
    this.role = role;
    this.hash = hash;
    this.userId = userId;
  }

  /**
   * Every string becomes empty and userId -1; filename and download_url stay null.
   */
  public MessageObject()
  {
    this("", "", "", "", "", -1);
  }

  // Blocks until the Content-Type of download_url has been checked in the background
  public boolean isPicture(){
	    boolean isPicture = false;

      try{
          AsyncTask<Void, Void, Boolean> checker = new AsyncTask<Void, Void, Boolean>() {
              @Override
              protected Boolean doInBackground(Void... params) {
                  boolean isPicture = false;

                  try {
                      URL url = new URL(download_url);
                      URLConnection connection = url.openConnection();
                      connection.connect();
                      String contentType = connection.getHeaderField("Content-Type");
                      // Only a Content-Type starting with "image/" counts; a missing header counts
                      // as not a picture.
                      isPicture = contentType != null && contentType.startsWith("image/");
                      // Only HTTP connections have a disconnect to call.
                      if (connection instanceof HttpURLConnection) {
                          ((HttpURLConnection) connection).disconnect();
                      }
                  } catch (IOException e) {
                      // A null or malformed download_url also ends here, since
                      // MalformedURLException is an IOException, and the answer stays false.
                      e.printStackTrace();
                  }

                  return isPicture;
              }
          };

          // get() waits for the background result; an interruption or a failed task is logged and
          // gives false.
          isPicture = checker.execute().get();
      }catch (Exception e){
          Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
      }

      return isPicture;
  }
}
