/*
 * Wraps the app's server calls behind one shared HTTP client owned by a singleton that is rebuilt
 * after it is closed. Each public request method builds a map with a "url" entry and, where
 * needed, a "methodParams" list of name/value pairs or a multipart "entity". It hands the map to a
 * new APIJSONAsyncGet or APIJSONAsyncPost bound to the shared client, then blocks on get() until
 * the background task finishes. login() is different: it builds its own POST with a Basic
 * authorization header and parses the body into a JSONObject itself. Exceptions caught around a
 * request are logged, and the caller gets a default ServerResponse, or null from login().
 */
package app.android.telemedi.co.telemedico.api;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import app.android.telemedi.co.telemedico.BuildConfig;
import app.android.telemedi.co.telemedico.api.async.APIJSONAsyncGet;
import app.android.telemedi.co.telemedico.api.async.APIJSONAsyncPost;
import app.android.telemedi.co.telemedico.api.async.ServerResponse;
import app.android.telemedi.co.telemedico.application.App;
import app.android.telemedi.co.telemedico.user.Preferences;
import app.android.telemedi.co.telemedico.user.Types;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for connecting with the server
 * Using the singleton pattern
 * Available methods represents the making requests to the server
 */

public class API
{
    /**
     * Both timeouts are in milliseconds, so each is 10 seconds. The connection timeout limits how
     * long opening a socket may take, and the socket timeout limits each wait for data once
     * connected.
     */
    public static final int TIMEOUT_CONNECTION = 10000;
    public static final int TIMEOUT_SOCKET = 10000;

    /**
     * Tag for Log output. Several methods declare a local LOGTAG that shadows this one, so their
     * failures are logged under a method-specific tag such as "API.log".
     */
    private static final String LOGTAG = "API";

    /**
     * Holder idiom: this nested class, and with it the first API and its client, is initialised
     * only when getInstance() first touches it. The field is not final because close() clears it
     * and getInstance() refills it.
     */
    private static class SingletonHolder
    {
        private static API instance = new API();
    }

    /**
     * Synchronized, so threads calling this right after close() share one new instance and client.
     */
    public static synchronized API getInstance() {
        // A null here means close() ran earlier. A new API replaces it, bringing a new client and
        // a new connection pool.
        if(SingletonHolder.instance == null)
            SingletonHolder.instance = new API();
        return SingletonHolder.instance;
    }

    /**
     * Shorthand that goes through the synchronized getInstance(), so it also gets a rebuilt
     * instance after close().
     */
    public static API i() { return getInstance(); }

    /**
     * The single client that every request in this class runs through. It is created in the
     * constructor and shut down only by close(). Because concurrent background tasks share it, its
     * connection manager has to allow overlapping requests.
     */
    private DefaultHttpClient client = null;

    /**
     * Private, so instances come only through getInstance(). The parameters built here apply to
     * every request made with the resulting client.
     */
    private API()
    {
        // Set the timeouts
        HttpParams httpParameters = new BasicHttpParams();
        // Applied to the client's default parameters, so no request method needs to set timeouts
        // itself.
        HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_CONNECTION);
        HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_SOCKET);

        // and the rest of setting up
        HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);

        // Only two schemes are registered: plain sockets for http on port 80 and SSL sockets for
        // https on 443. A URL with any other scheme has nothing registered, so the client cannot
        // open a connection for it.
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
        // BrowserCompatHostnameVerifier matches certificate host names the way browsers do,
        // including wildcard certificates. It is set on the factory before that factory is
        // registered for https.
        socketFactory.setHostnameVerifier(new BrowserCompatHostnameVerifier());
        schemeRegistry.register(new Scheme("https", socketFactory, 443));

        // ThreadSafeClientConnManager pools connections, so several AsyncTasks using this client
        // can each hold a connection at the same time. A single-connection manager would refuse a
        // second request while the first is still open.
        ClientConnectionManager cm = new ThreadSafeClientConnManager(httpParameters, schemeRegistry);
        client = new DefaultHttpClient(cm, httpParameters);
    }

    /**
     * Lets code outside this class reuse the same client and connection pool. After close(), a
     * reference obtained earlier still points at the old client, whose connection manager has been
     * shut down.
     */
    public DefaultHttpClient getClient() { return client; }

    /**
     * Drops the singleton reference and shuts down the client's pooled connections; the next
     * getInstance() builds a new client.
     */
    public void close() {
        // The singleton reference is cleared before shutdown so the next getInstance() builds a
        // replacement. Requests still running on this client can fail once its pooled connections
        // are closed.
        SingletonHolder.instance = null;
        client.getConnectionManager().shutdown();
    }

    /**
     * Synchronous login POST, called only from the background task in login(). It returns null
     * whenever one of the catches below fires, so login() must cope with a null response.
     */
    private HttpResponse _login(String name, String pass) {
        HttpPost post = new HttpPost(URLs.login());
        HttpResponse response = null;
        try {

            // Builds the "Authorization: Basic" header directly from the credentials, encoded as
            // UTF-8. The false argument makes it a server header rather than a proxy header.
            // Sending it up front means the request does not wait for a 401 challenge.
            Header basicHeader = BasicScheme.authenticate(
                    new UsernamePasswordCredentials(name, pass),
                    "UTF-8", false);

            post.addHeader(basicHeader);

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

            // These pairs go out as a URL-encoded form body: rememberMe=true, the device model,
            // and the app's version name.
            nameValuePairs.add(new BasicNameValuePair("rememberMe", Boolean.toString(true)));
            nameValuePairs.add(new BasicNameValuePair("device", android.os.Build.MODEL));
            nameValuePairs.add(new BasicNameValuePair("app_version", BuildConfig.VERSION_NAME));

            post.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            response = client.execute(post);

        } catch (ClientProtocolException e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        } catch (UnsupportedEncodingException e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        } catch (IOException e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        } catch(Exception e) {
            // Any other exception is logged under the generic tag "Exception" without its stack
            // trace, and the method still returns null.
            Log.e("Exception", Guard.g(e.getLocalizedMessage()));
        }
        return response;
    }

    /**
     * Blocks the calling thread until the background login finishes. It returns the parsed JSON
     * body, or null if the request, the stream read, or the parse fails, or if waiting on the task
     * fails.
     */
    public JSONObject login(String name, String pass) {
        JSONObject result = null;
        // A new anonymous task is created for each call because an AsyncTask instance may be
        // executed only once.
        AsyncTask<String,Void,JSONObject> task = new AsyncTask<String, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(String... params) {
                // is stays null unless a response with an entity came back; json stays null unless
                // parsing succeeds.
                InputStream is = null;
                JSONObject json = null;
                try {
                    // If _login() returns null, calling getEntity() on it throws
                    // NullPointerException. Catching that leaves is null, so the parse step is
                    // skipped.
                    try {
                        is = _login(params[0], params[1]).getEntity().getContent();
                    }
                    catch(NullPointerException e) {
                        Log.e("NullPointerException", Guard.g(e.getLocalizedMessage()));
                    }
                    catch(RuntimeException e) {
                        Log.e("RuntimeException", Guard.g(e.getLocalizedMessage()));
                    }
                    if(is != null) {
                        // If the read fails, the error is logged and parsing is still attempted on
                        // whatever str holds. Any JSONException leaves json null.
                        String str = "";
                        try {
                            str = Utils.convertInputStreamToString2(is);
                        }
                        catch(IOException e) {
                            Log.e("JSON", Guard.g(e.getLocalizedMessage()), e);
                        }
                        try {
                            json = new JSONObject(str);
                        }
                        catch(JSONException e) {
                            Log.e("JSON", Guard.g(e.getLocalizedMessage()), e);
                        }
                    }

                } catch(IOException e) {
                    Log.e("InputStream", Guard.g(e.getLocalizedMessage()), e);
                }
                catch(Exception e) {
                    Log.e("Exception", Guard.g(e.getLocalizedMessage()), e);
                }

                return json;
            }
        };
        try {
            // THREAD_POOL_EXECUTOR lets login run in parallel instead of waiting behind other
            // AsyncTasks on the serial executor that execute() uses. The credentials arrive in
            // doInBackground as params[0] and params[1].
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, name, pass);
            // get() waits for doInBackground and returns its JSONObject, which may be null.
            result = task.get();
        }
        catch(IllegalStateException e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        } catch (InterruptedException e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        } catch (ExecutionException e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        }


        return result;
    }

    /**
     * GET to the keep-alive URL. The map carries only "url"; there is no "methodParams" key at
     * all.
     */
    public ServerResponse keepAlive() {
        // Preset to an empty ServerResponse so the caller gets a non-null object even if the task
        // throws or the wait is interrupted. Every request method below follows the same pattern.
        ServerResponse result = new ServerResponse();
        // A new task is needed for every call: running an AsyncTask a second time throws
        // IllegalStateException.
        APIJSONAsyncGet task = new APIJSONAsyncGet(client);

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("url", URLs.keepAlive());

        try {
            // execute() queues the task on the default executor, and get() then blocks the calling
            // thread until the request completes or fails.
            task.execute(params);
            result = task.get();
        }
        catch(IllegalStateException e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        } catch (InterruptedException e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        } catch (ExecutionException e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        } catch(Exception e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        }

        return result;
    }

    /**
     * Shared by the doctor and patient history calls, which differ only in URL. A negative limit
     * or offset (callers use -1) leaves that parameter out, while zero is sent. notCanceledFlag
     * must be non-null, because length() is read before the try; an empty string omits
     * not-canceled. Example: limit 20, offset -1 and flag "1" send limit=20 and not-canceled=1.
     */
    private ServerResponse getConsultationsHistory(String url, int id, int limit, int offset, String notCanceledFlag)
    {
        ServerResponse result = new ServerResponse();

        APIJSONAsyncGet task = new APIJSONAsyncGet(client);

        HashMap<String, Object> params = new HashMap<String, Object>();

        List<BasicNameValuePair> methodParams = new ArrayList<BasicNameValuePair>();
        if(limit > -1)
            methodParams.add(new BasicNameValuePair("limit", Integer.toString(limit)));
        if(offset > -1)
            methodParams.add(new BasicNameValuePair("offset", Integer.toString(offset)));
        if(notCanceledFlag.length() > 0)
            methodParams.add(new BasicNameValuePair("not-canceled", notCanceledFlag));

        params.put("methodParams", methodParams);
        params.put("url", url);

        try {
            task.execute(params);
            result = task.get();
        }
        catch(IllegalStateException e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        } catch (InterruptedException e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        } catch (ExecutionException e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        } catch (Exception e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        }

        return result;
    }

    /**
     * The hash is appended to the base URL exactly as given. An empty methodParams list is still
     * put in the map, unlike the calls that leave that key out.
     */
    public ServerResponse getConsultation(String hash) {
        ServerResponse result = new ServerResponse();
        APIJSONAsyncGet task = new APIJSONAsyncGet(client);
        HashMap<String, Object> params = new HashMap<String, Object>();
        List<BasicNameValuePair> methodParams = new ArrayList<BasicNameValuePair>();
        params.put("methodParams", methodParams);
        params.put("url", URLs.getConsultation()+hash);
        try {
            task.execute(params);
            result = task.get();
        }
        catch(IllegalStateException e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        } catch (InterruptedException e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        } catch (ExecutionException e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        } catch (Exception e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        }

        return result;
    }

    public ServerResponse getDoctorConsultationsHistory(int doctorID, int limit, int offset, String notCanceledFlag)
    {
        // Doctor variant: the same parameter rules as getConsultationsHistory, with the doctor
        // history URL.
        return getConsultationsHistory(URLs.doctorConsultationsHistory(), doctorID, limit, offset, notCanceledFlag);
    }

    public ServerResponse getUserConsultationsHistory(int patientID, int limit, int offset, String notCanceledFlag)
    {
        // Patient variant: the same parameter rules, with the user history URL.
        return getConsultationsHistory(URLs.userConsultationsHistory(), patientID, limit, offset, notCanceledFlag);
    }

    /**
     * limit and offset follow the history calls' rule: a negative value omits the parameter. Only
     * three exception types are caught here, so any other runtime exception from execute() or
     * get() reaches the caller.
     */
    public ServerResponse getConsultationChat(String hash, int limit, int offset)
    {
        ServerResponse result = new ServerResponse();

        APIJSONAsyncGet task = new APIJSONAsyncGet(client);

        HashMap<String, Object> params = new HashMap<String, Object>();

        List<BasicNameValuePair> methodParams = new ArrayList<BasicNameValuePair>();
        if(limit > -1)
            methodParams.add(new BasicNameValuePair("limit", Integer.toString(limit)));
        if(offset > -1)
            methodParams.add(new BasicNameValuePair("offset", Integer.toString(offset)));

        params.put("methodParams", methodParams);
        // The consultation hash becomes the tail of the chat URL path.
        params.put("url", URLs.consultationChat()+hash);

        try {
            task.execute(params);
            result = task.get();
        }
        catch(IllegalStateException e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        } catch (InterruptedException e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        } catch (ExecutionException e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        }

        return result;
    }

    /**
     * onlineFlag must be non-null because it is read before the try; an empty string omits online.
     * type is always sent as its enum ordinal, so reordering the constants of Types.Enumeration
     * changes the number the server receives. For example, the third constant sends type=2.
     */
    public ServerResponse getSpecialists(int limit, int offset, String onlineFlag, Types.Enumeration type)
    {
        ServerResponse result = new ServerResponse();

        APIJSONAsyncGet task = new APIJSONAsyncGet(client);

        HashMap<String, Object> params = new HashMap<String, Object>();

        List<BasicNameValuePair> methodParams = new ArrayList<BasicNameValuePair>();
        if(limit > -1)
            methodParams.add(new BasicNameValuePair("limit", Integer.toString(limit)));
        if(offset > -1)
            methodParams.add(new BasicNameValuePair("offset", Integer.toString(offset)));
        if(onlineFlag.length() > 0)
            methodParams.add(new BasicNameValuePair("online", onlineFlag));
        methodParams.add(new BasicNameValuePair("type", Integer.toString(type.ordinal())));

        params.put("methodParams", methodParams);
        params.put("url", URLs.specialists());

        try {
            task.execute(params);
            result = task.get();
        }
        catch(IllegalStateException e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        } catch (InterruptedException e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        } catch (ExecutionException e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        } catch (Exception e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        }

        return result;
    }

    /**
     * Plain GET with no parameters. The result is the empty default if the wait fails.
     */
    public ServerResponse getDoctorTypes()
    {
        ServerResponse result = new ServerResponse();

        APIJSONAsyncGet task = new APIJSONAsyncGet(client);

        HashMap<String, Object> params = new HashMap<String, Object>();

        params.put("url", URLs.doctorTypes());

        try {
            task.execute(params);
            result = task.get();
        }
        catch(IllegalStateException e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        } catch (InterruptedException e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        } catch (ExecutionException e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        } catch (Exception e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        }
        return result;
    }

    /**
     * POSTs all eleven fields on every call, with no filtering of empty values; user_type is sent
     * as its decimal string. Compare updateProfile, which leaves out empty fields.
     */
    public ServerResponse register(String email, String firstname, String lastname, int user_type, String password, String verifyPassword, String rulesFlag, String birth_year, String birth_month, String birth_day, String sex)
    {
        ServerResponse result = new ServerResponse();
        APIJSONAsyncPost task = new APIJSONAsyncPost(client);

        HashMap<String, Object> params = new HashMap<String, Object>();

        List<BasicNameValuePair> methodParams = new ArrayList<BasicNameValuePair>();
        methodParams.add(new BasicNameValuePair("email", email));
        methodParams.add(new BasicNameValuePair("firstname", firstname));
        methodParams.add(new BasicNameValuePair("lastname", lastname));
        methodParams.add(new BasicNameValuePair("user_type", Integer.toString(user_type)));
        methodParams.add(new BasicNameValuePair("password", password));
        methodParams.add(new BasicNameValuePair("verifyPassword", verifyPassword));
        methodParams.add(new BasicNameValuePair("rules", rulesFlag));
        methodParams.add(new BasicNameValuePair("sex", sex));
        methodParams.add(new BasicNameValuePair("birth_year", birth_year));
        methodParams.add(new BasicNameValuePair("birth_month", birth_month));
        methodParams.add(new BasicNameValuePair("birth_day", birth_day));
        params.put("methodParams", methodParams);

        params.put("url", URLs.register());

        try {
            task.execute(params);
            result = task.get();
        }
        catch(IllegalStateException e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        } catch (InterruptedException e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        } catch (ExecutionException e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        } catch (Exception e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        }

        return result;
    }

    /**
     * POSTs the current language from Utils.getLang() as lang and returns the server's reply with
     * the credentials.
     */
    public ServerResponse getBrainTreeCredentials()
    {
        ServerResponse result = new ServerResponse();
        APIJSONAsyncPost task = new APIJSONAsyncPost(client);

        HashMap<String, Object> params = new HashMap<String, Object>();

        List<BasicNameValuePair> methodParams = new ArrayList<BasicNameValuePair>();
        methodParams.add(new BasicNameValuePair("lang", Utils.getLang()));
        params.put("methodParams", methodParams);

        params.put("url", URLs.brainTreeCredentials());

        try {
            task.execute(params);
            result = task.get();
        }
        catch(IllegalStateException e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        } catch (InterruptedException e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        } catch (ExecutionException e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        } catch (Exception e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        }

        return result;
    }

    /**
     * The page number is appended as text to the subpage URL: page 3 gives the base URL followed
     * by "3".
     */
    public ServerResponse getRegisterSubpage(int page)
    {
        ServerResponse result = new ServerResponse();
        APIJSONAsyncGet task = new APIJSONAsyncGet(client);

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("url", URLs.registerSubpage()+page);

        try {
            task.execute(params);
            result = task.get();
        }
        catch(IllegalStateException e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        } catch (InterruptedException e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        } catch (ExecutionException e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        } catch (Exception e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        }

        return result;
    }

    /**
     * Plain GET to the FAQ URL with no parameters.
     */
    public ServerResponse getFaq()
    {
        ServerResponse result = new ServerResponse();
        APIJSONAsyncGet task = new APIJSONAsyncGet(client);

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("url", URLs.getFaq());

        try {
            task.execute(params);
            result = task.get();
        }
        catch(IllegalStateException e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        } catch (InterruptedException e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        } catch (ExecutionException e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        } catch (Exception e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        }

        return result;
    }

    /**
     * Sends only the fields the caller supplies. Text fields are skipped when null or empty, and
     * user_type when null or negative. The four payment identifiers are skipped only when null, so
     * an empty string is still sent. Example: firstname "Ann" and user_type 0, with everything
     * else null, sends just firstname=Ann and user_type=0.
     */
    public ServerResponse updateProfile(String email, String firstname, String lastname, Integer user_type, String password, String verifyPassword, String rulesFlag, String rules_2Flag, String newsFlag, String stripe_id, String stripe_card_id, String stripe_subscription_id, String stripe_plan_id)
    // parameters could be null or empty
    {
        ServerResponse result = new ServerResponse();
        APIJSONAsyncPost task = new APIJSONAsyncPost(client);

        HashMap<String, Object> params = new HashMap<String, Object>();

        List<BasicNameValuePair> methodParams = new ArrayList<BasicNameValuePair>();

        if(email != null && !email.isEmpty())
            methodParams.add(new BasicNameValuePair("email", email));
        if(firstname != null && !firstname.isEmpty())
            methodParams.add(new BasicNameValuePair("firstname", firstname));
        if(lastname != null && !lastname.isEmpty())
            methodParams.add(new BasicNameValuePair("lastname", lastname));
        // The null check comes first so that intValue() is never called on a null Integer.
        if(user_type != null && user_type.intValue() > -1)
            methodParams.add(new BasicNameValuePair("user_type", Integer.toString(user_type)));
        if(password != null && !password.isEmpty())
            methodParams.add(new BasicNameValuePair("password", password));
        if(verifyPassword != null && !verifyPassword.isEmpty())
            methodParams.add(new BasicNameValuePair("verifyPassword", verifyPassword));
        if(rulesFlag != null && !rulesFlag.isEmpty())
            methodParams.add(new BasicNameValuePair("rules", rulesFlag));
        if(rules_2Flag != null && !rules_2Flag.isEmpty())
            methodParams.add(new BasicNameValuePair("rules-2", rules_2Flag));
        if(newsFlag != null && !newsFlag.isEmpty())
            methodParams.add(new BasicNameValuePair("news", newsFlag));
        // A null check only: an empty stripe_id passes and goes out as an empty value. The same
        // holds for the three payment ids below.
        if(stripe_id != null)
            methodParams.add(new BasicNameValuePair("stripe_id", stripe_id));
        if(stripe_card_id != null)
            methodParams.add(new BasicNameValuePair("stripe_card_id", stripe_card_id));
        if(stripe_subscription_id != null)
            methodParams.add(new BasicNameValuePair("stripe_subscription_id", stripe_subscription_id));
        // This value is sent under the key plan_id, not stripe_plan_id.
        if(stripe_plan_id != null)
            methodParams.add(new BasicNameValuePair("plan_id", stripe_plan_id));

        params.put("methodParams", methodParams);
        params.put("url", URLs.updateProfile());

        try {
            task.execute(params);
            result = task.get();
        }
        catch(IllegalStateException e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        } catch (InterruptedException e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        } catch (ExecutionException e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        } catch (Exception e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        }

        return result;
    }

    /**
     * All three fields are always POSTed as given. Any comparison of password and verifyPassword
     * is left to the server.
     */
    public ServerResponse changePassword(String oldPassword, String password, String verifyPassword)
    {
        ServerResponse result = new ServerResponse();
        APIJSONAsyncPost task = new APIJSONAsyncPost(client);

        HashMap<String, Object> params = new HashMap<String, Object>();

        List<BasicNameValuePair> methodParams = new ArrayList<BasicNameValuePair>();
        methodParams.add(new BasicNameValuePair("oldPassword", oldPassword));
        methodParams.add(new BasicNameValuePair("password", password));
        methodParams.add(new BasicNameValuePair("verifyPassword", verifyPassword));
        params.put("methodParams", methodParams);

        params.put("url", URLs.changePassword());

        try {
            task.execute(params);
            result = task.get();
        }
        catch(IllegalStateException e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        } catch (InterruptedException e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        } catch (ExecutionException e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        } catch (Exception e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        }

        return result;
    }

    /**
     * GET with the alert id appended to the URL path, for example id 42 gives the base URL
     * followed by "42".
     */
    public ServerResponse markAlertViewed(int id)
    {
        ServerResponse result = new ServerResponse();
        APIJSONAsyncGet task = new APIJSONAsyncGet(client);

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("url", URLs.markAlertViewed()+id);

        try {
            task.execute(params);
            result = task.get();
        }
        catch(IllegalStateException e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        } catch (InterruptedException e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        } catch (ExecutionException e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        } catch (Exception e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        }

        return result;
    }

    /**
     * A null id sends an empty parameter list. Otherwise id goes out as its decimal string.
     */
    public ServerResponse getUser(Integer id)
    // id could be null
    {
        ServerResponse result = new ServerResponse();
        APIJSONAsyncGet task = new APIJSONAsyncGet(client);

        HashMap<String, Object> params = new HashMap<String, Object>();

        List<BasicNameValuePair> methodParams = new ArrayList<BasicNameValuePair>();
        if(id != null)
            methodParams.add(new BasicNameValuePair("id", Integer.toString(id)));
        params.put("methodParams", methodParams);
        params.put("url", URLs.getUser());

        try {
            task.execute(params);
            result = task.get();
        }
        catch(IllegalStateException e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        } catch (InterruptedException e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        } catch (ExecutionException e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        } catch (Exception e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        }

        return result;
    }

    /**
     * specialization_id is sent as a decimal string. lang is read from Preferences.getLanguage()
     * at call time, not taken from a parameter.
     */
    public ServerResponse createConsultationBySpecialization(int id, String chatType, String patientType) {
        ServerResponse result = new ServerResponse();

        APIJSONAsyncPost task = new APIJSONAsyncPost(client);

        HashMap<String, Object> params = new HashMap<String, Object>();

        List<BasicNameValuePair> methodParams = new ArrayList<BasicNameValuePair>();
        methodParams.add(new BasicNameValuePair("specialization_id", Integer.toString(id)));
        methodParams.add(new BasicNameValuePair("lang", Preferences.getLanguage()));
        methodParams.add(new BasicNameValuePair("chat_type", chatType));
        methodParams.add(new BasicNameValuePair("patient_type", patientType));
        params.put("methodParams", methodParams);

        params.put("url", URLs.createConsultationBySpecialization());

        try {
            task.execute(params);
            result = task.get();
        }
        catch(IllegalStateException e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        } catch (InterruptedException e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        } catch (ExecutionException e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        } catch (Exception e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        }

        return result;
    }

    /**
     * Uses the enum's ordinal as specialization_id, so the order of constants in Types.Enumeration
     * must line up with the server's ids. The first constant sends 0.
     */
    public ServerResponse createConsultationBySpecialization(Types.Enumeration type, String chatType, String patientType)
    {
        return createConsultationBySpecialization(type.ordinal(), chatType, patientType);
    }

    public ServerResponse createConsultationBySymptoms(String symptoms, String chatType, String patientType)
    {
        // Defaults doctors to "employed" and passes null for both specialization_id and language.
        return createConsultationBySymptoms(symptoms, "employed", null, chatType, patientType, null);
    }

    public ServerResponse createConsultationBySymptoms(String symptoms, String doctors, String chatType, String patientType)
    {
        // Keeps the caller's doctors value and passes null for specialization_id and language.
        return createConsultationBySymptoms(symptoms, doctors, null, chatType, patientType, null);
    }

    /**
     * symptoms, lang, chat_type and patient_type are always POSTed. specialization_id is added
     * only when it is non-null.
     */
    public ServerResponse createConsultationBySymptoms(String symptoms, String doctors, Integer specialization_id, String chatType, String patienType, String language)
    {
        ServerResponse result = new ServerResponse();
        APIJSONAsyncPost task = new APIJSONAsyncPost(client);

        HashMap<String, Object> params = new HashMap<String, Object>();

        List<BasicNameValuePair> methodParams = new ArrayList<BasicNameValuePair>();
        methodParams.add(new BasicNameValuePair("symptoms", symptoms));
        methodParams.add(new BasicNameValuePair("lang", Preferences.getLanguage()));
        methodParams.add(new BasicNameValuePair("chat_type", chatType));
        methodParams.add(new BasicNameValuePair("patient_type", patienType));
        if(specialization_id != null)
        {
            methodParams.add(new BasicNameValuePair("specialization_id", String.valueOf(specialization_id)));
        }


        params.put("methodParams", methodParams);

        // doctors is appended to the URL right after URLs.doctors. Java string concatenation turns
        // a null doctors into the text "null" in the path.
        params.put("url", URLs.createConsultationBySymptoms()+URLs.doctors+doctors);

        try {
            task.execute(params);
            result = task.get();
        }
        catch(IllegalStateException e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        } catch (InterruptedException e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        } catch (ExecutionException e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        } catch (Exception e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        }

        return result;
    }

    public ServerResponse sendConsultRequest(String hash, int iteration)
    {
        // Neither a doctor nor a specialization: -1 for both makes the main overload leave those
        // parameters out.
        return sendConsultRequest(hash, iteration, -1, -1);
    }

    public ServerResponse sendConsultRequest(String hash, int iteration, int specId)
    {
        // Passes -1 for the doctor only, so just specialization_id is added.
        return sendConsultRequest(hash, iteration, -1, specId);
    }
    /**
     * i carries the iteration on every call. docId and specialization_id are added only when they
     * are not -1; any other negative value is still sent. Example: (hash, 2, -1, 7) sends i=2 and
     * specialization_id=7.
     */
    public ServerResponse sendConsultRequest(String hash, int iteration, int docId, int specId)
    {
        ServerResponse result = new ServerResponse();
        APIJSONAsyncGet task = new APIJSONAsyncGet(client);

        HashMap<String, Object> params = new HashMap<String, Object>();

        List<BasicNameValuePair> methodParams = new ArrayList<BasicNameValuePair>();
        methodParams.add(new BasicNameValuePair("i", String.valueOf(iteration)));
        if(docId != -1)
        {
            methodParams.add(new BasicNameValuePair("docId", String.valueOf(docId)));
        }
        if(specId != -1)
        {
            methodParams.add(new BasicNameValuePair("specialization_id", String.valueOf(specId)));
        }
        params.put("methodParams", methodParams);

        params.put("url", URLs.sendConsultRequest()+hash);

        try {
            task.execute(params);
            result = task.get();
        }
        catch(IllegalStateException e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        } catch (InterruptedException e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        } catch (ExecutionException e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        } catch (Exception e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        }

        return result;
    }

    /**
     * GET with the consultation hash appended to the accept URL and no query parameters.
     */
    public ServerResponse acceptConsultation(String hash)
    {
        ServerResponse result = new ServerResponse();
        APIJSONAsyncGet task = new APIJSONAsyncGet(client);

        HashMap<String, Object> params = new HashMap<String, Object>();

        params.put("url", URLs.acceptConsultation()+hash);

        try {
            task.execute(params);
            result = task.get();
        }
        catch(IllegalStateException e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        } catch (InterruptedException e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        } catch (ExecutionException e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        } catch (Exception e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        }

        return result;
    }

    /**
     * The URL comes from String.format, with the id and the status passed as the two string
     * arguments to the format that URLs supplies. An empty methodParams list is included.
     */
    @Deprecated
    public ServerResponse setConsultationStatus(int consultation_id, int status)
    {
        ServerResponse result = new ServerResponse();
        APIJSONAsyncGet task = new APIJSONAsyncGet(client);

        HashMap<String, Object> params = new HashMap<String, Object>();

        List<BasicNameValuePair> methodParams = new ArrayList<BasicNameValuePair>();
        params.put("methodParams", methodParams);
        params.put("url", String.format(URLs.setConsultationStatusFormat(), Integer.toString(consultation_id), Integer.toString(status)));

        try {
            task.execute(params);
            result = task.get();
        }
        catch(IllegalStateException e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        } catch (InterruptedException e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        } catch (ExecutionException e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        } catch (Exception e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        }

        return result;
    }

    /**
     * GET with the hash appended to the start URL. The result is the empty default on any caught
     * failure.
     */
    public ServerResponse startConsultation(String hash)
    {
        ServerResponse result = new ServerResponse();
        APIJSONAsyncGet task = new APIJSONAsyncGet(client);

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("url", URLs.startConsultation()+hash);

        try {
            task.execute(params);
            result = task.get();
        }
        catch(IllegalStateException e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        } catch (InterruptedException e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        } catch (ExecutionException e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        } catch (Exception e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        }

        return result;
    }

    /**
     * One catch clause for every Exception; the empty default result is returned on any failure.
     */
    public ServerResponse cancelConsultation(String hash)
    {
        ServerResponse result = new ServerResponse();
        APIJSONAsyncGet task = new APIJSONAsyncGet(client);

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("url", URLs.cancelConsultation()+hash);

        try {
            task.execute(params);
            result = task.get();
        }
        catch(Exception e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        }

        return result;
    }

    /**
     * Same shape as cancelConsultation, but with the end URL and the hash appended.
     */
    public ServerResponse endConsultation(String hash)
    {
        ServerResponse result = new ServerResponse();
        APIJSONAsyncGet task = new APIJSONAsyncGet(client);

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("url", URLs.endConsultation()+hash);

        try {
            task.execute(params);
            result = task.get();
        }
        catch(Exception e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        }

        return result;
    }

    /**
     * The consultation id goes into the URL path, and the message is POSTed as the single form
     * field.
     */
    public ServerResponse logChat(int consultation_id, String message)
    {
        ServerResponse result = new ServerResponse();
        APIJSONAsyncPost task = new APIJSONAsyncPost(client);

        HashMap<String, Object> params = new HashMap<String, Object>();

        List<BasicNameValuePair> methodParams = new ArrayList<BasicNameValuePair>();
        methodParams.add(new BasicNameValuePair("message", message));
        params.put("methodParams", methodParams);

        params.put("url", URLs.logChat()+consultation_id);

        try {
            task.execute(params);
            result = task.get();
        }
        catch(IllegalStateException e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        } catch (InterruptedException e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        } catch (ExecutionException e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        } catch (Exception e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        }

        return result;
    }

    /**
     * POSTs category and message. The local LOGTAG shadows the class one, so failures here are
     * logged as "API.log".
     */
    public ServerResponse log(String category, String message)
    {
        final String LOGTAG = "API.log";
        ServerResponse result = new ServerResponse();
        APIJSONAsyncPost task = new APIJSONAsyncPost(client);

        HashMap<String, Object> params = new HashMap<String, Object>();

        List<BasicNameValuePair> methodParams = new ArrayList<BasicNameValuePair>();
        methodParams.add(new BasicNameValuePair("category", category));
        methodParams.add(new BasicNameValuePair("message", message));
        params.put("methodParams", methodParams);

        params.put("url", URLs.log());

        try {
            task.execute(params);
            result = task.get();
        }
        catch(IllegalStateException e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        } catch (InterruptedException e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        } catch (ExecutionException e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        } catch (Exception e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        }

        return result;
    }

    public ServerResponse log(String message)
    {
        // Uses the fixed category "android".
        return log("android", message);
    }

    /**
     * Builds the report from the log preamble, a newline and the stack trace. If building it
     * throws, message stays empty and an empty report is still posted.
     */
    public ServerResponse log(Throwable throwable)
    {
        final String LOGTAG = "API.log";
        String message = "";
        try {
            message = Utils.getLogPreamble() + "\n" + Utils.getStackTrace(throwable);
        }
        catch(Exception e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        }
        return log(message);
    }

    public ServerResponse log(Throwable throwable, String comment)
    {
        final String LOGTAG = "API.log";
        String message = "";
        try {
            // Same as log(Throwable), plus a blank line, a "comment:" header and the caller's
            // comment appended after the stack trace.
            message = Utils.getLogPreamble() + "\n" + Utils.getStackTrace(throwable) + "\n\ncomment: \n" + comment;
        }
        catch(Exception e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        }
        return log(message);
    }

    /**
     * GET with the access token appended to the URL path. It also sends the same device model and
     * app version values that login() posts. Unlike login(), it returns a ServerResponse rather
     * than a JSONObject.
     */
    public ServerResponse loginByFacebook(String accessToken) {
        final String LOGTAG = "API.loginByFacebook";
        ServerResponse result = new ServerResponse();
        APIJSONAsyncGet task = new APIJSONAsyncGet(client);

        HashMap<String, Object> params = new HashMap<String, Object>();

        List<BasicNameValuePair> methodParams = new ArrayList<BasicNameValuePair>();
        methodParams.add(new BasicNameValuePair("device", android.os.Build.MODEL));
        methodParams.add(new BasicNameValuePair("app_version", BuildConfig.VERSION_NAME));
        params.put("methodParams", methodParams);

        params.put("url", URLs.loginByFacebook()+accessToken);

        try {
            task.execute(params);
            result = task.get();
        }
        catch(IllegalStateException e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        } catch (InterruptedException e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        } catch (ExecutionException e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        } catch (Exception e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        }

        return result;
    }

    /**
     * Loads the image behind uri, encodes it as PNG, and POSTs it as a single multipart part.
     * Failures to load produce an empty part instead of stopping the upload.
     */
    public ServerResponse sendAvatar(Uri uri)
    {
        final String LOGTAG = "API.sendAvatar";
        ServerResponse result = new ServerResponse();
        APIJSONAsyncPost task = new APIJSONAsyncPost(client);
        HashMap<String, Object> params = new HashMap<String, Object>();
        Bitmap bitmap = null;
        try {
            App app = App.getInstance();
            // With no App instance, no bitmap is loaded, and the code continues with a null
            // bitmap.
            if(app != null)
                bitmap = MediaStore.Images.Media.getBitmap(app.getContentResolver(), uri);
        }
        catch (IOException e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // When no bitmap was loaded, the stream stays empty and a zero-length avatar part is still
        // uploaded.
        if(bitmap != null)
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] byteArray = stream.toByteArray();
        // BROWSER_COMPATIBLE mode writes only the part's name and file name in its headers. The
        // single binary part is named avatar, labelled image/jpeg, and given the file name
        // avatar.jpg.
        HttpEntity entity = MultipartEntityBuilder.create().setMode(HttpMultipartMode.BROWSER_COMPATIBLE).addBinaryBody("avatar", byteArray, ContentType.create("image/jpeg"), "avatar.jpg").build();
        // The multipart body goes to the task under "entity", alongside an empty methodParams
        // list.
        params.put("entity", entity);
        List<BasicNameValuePair> methodParams = new ArrayList<BasicNameValuePair>();
        params.put("methodParams", methodParams);
        params.put("url", URLs.avatar());

        try {
            task.execute(params);
            result = task.get();
        }
        catch(Exception e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        }

        return result;
    }

    /**
     * A null path makes new File throw NullPointerException. That is logged, and the overload
     * below is then called with a null file.
     */
    public ServerResponse sendFile(String hash, String path)
    {
        File file = null;
        try{
            file = new File(path);
        }
        catch(Exception e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        }
        return sendFile(hash, file);
    }

    public ServerResponse sendFile(String hash, File file)
    {
        final String LOGTAG = "API.sendFile";
        ServerResponse result = new ServerResponse();
        APIJSONAsyncPost task = new APIJSONAsyncPost(client);
        HashMap<String, Object> params = new HashMap<String, Object>();

        // Built outside the try, so any exception from building the part reaches the caller. The
        // file goes in one part named qqfile, which takes its file name from the File.
        HttpEntity entity = MultipartEntityBuilder.create().setMode(HttpMultipartMode.BROWSER_COMPATIBLE).addBinaryBody("qqfile", file).build();

        params.put("entity", entity);

        List<BasicNameValuePair> methodParams = new ArrayList<BasicNameValuePair>();
        params.put("methodParams", methodParams);
        // The consultation hash is appended to the upload URL, so the file is attached to that
        // consultation's path.
        params.put("url", URLs.uploadFile()+hash);
        try {
            task.execute(params);
            result = task.get();
        }
        catch(Exception e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        }

        return result;
    }

    /**
     * Plain GET to the online URL with no parameters.
     */
    public ServerResponse getOnline() {
        ServerResponse result = new ServerResponse();
        APIJSONAsyncGet task = new APIJSONAsyncGet(client);

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("url", URLs.getOnline());

        try {
            task.execute(params);
            result = task.get();
        }
        catch(Exception e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        }

        return result;
    }

    /**
     * GET to the fixed URL from URLs.deletePaymentMethod() with no parameters in the map.
     */
    public ServerResponse deletePaymentMethod(String token) {
        ServerResponse result = new ServerResponse();
        APIJSONAsyncGet task = new APIJSONAsyncGet(client);

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("url", URLs.deletePaymentMethod());

        try {
            task.execute(params);
            result = task.get();
        }
        catch(Exception e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        }

        return result;
    }

    /**
     * GET to the fixed URL from URLs.cancelSubscription() with no parameters in the map.
     */
    public ServerResponse deleteSubscription(String token) {
        ServerResponse result = new ServerResponse();
        APIJSONAsyncGet task = new APIJSONAsyncGet(client);

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("url", URLs.cancelSubscription());

        try {
            task.execute(params);
            result = task.get();
        }
        catch(Exception e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        }

        return result;
    }

    /**
     * Plain GET for the plans URL. The empty default is returned if the task fails.
     */
    public ServerResponse getPlans() {
        ServerResponse result = new ServerResponse();
        APIJSONAsyncGet task = new APIJSONAsyncGet(client);

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("url", URLs.getPlans());

        try {
            task.execute(params);
            result = task.get();
        }
        catch(Exception e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        }

        return result;
    }

    /**
     * Plain GET for the consultation price URL, following the same blocking pattern as the calls
     * above.
     */
    public ServerResponse getConsultPrice() {
        ServerResponse result = new ServerResponse();
        APIJSONAsyncGet task = new APIJSONAsyncGet(client);

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("url", URLs.getConsultPrice());

        try {
            task.execute(params);
            result = task.get();
        }
        catch(Exception e) {
            Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
        }

        return result;
    }
}
