/*
 * Runs an HTTP GET on a background thread through the injected client and returns the raw response
 * together with its JSON-parsed body in a ServerResponse. The caller passes one map: its "url"
 * entry is the address, and its optional "methodParams" entry, an ArrayList of name/value pairs,
 * is encoded by Utils into the query string.
 */
package app.android.telemedi.co.telemedico.api.async;

import android.os.AsyncTask;
import android.util.Log;

import app.android.telemedi.co.telemedico.api.Guard;
import app.android.telemedi.co.telemedico.api.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class APIJSONAsyncGet extends AsyncTask<HashMap<String, Object>, Void, ServerResponse> {
	private static final String LOGTAG = "APIJSONAsyncGet";
	
	private DefaultHttpClient client = null;

	public APIJSONAsyncGet(DefaultHttpClient client) {
		super();
		this.client = client;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected ServerResponse doInBackground(HashMap<String, Object>... params) {
		// Only params[0] is read. The cast happens outside the try, so a value that is not an
		// ArrayList throws instead of being logged.
		List<BasicNameValuePair> methodParams = (ArrayList<BasicNameValuePair>) params[0].get("methodParams");
		String url = (String) params[0].get("url");
		
		// Without parameters the URL is used unchanged. With them, a "?" and the encoded pairs are
		// appended.
		if(methodParams != null)
		{
			url += "?" + Utils.createAndEncodeParameters(methodParams);
		}
		
		HttpGet get = new HttpGet(url);
		
		HttpResponse response = null;
		JSONObject result = null;
		
		// Failures are only logged. The ServerResponse then holds a null response if execute
		// failed, or a response with a null JSON object if parsing failed.
		try{
			response = this.client.execute(get);
			result = Utils.convertInputStreamToJSONObject(response.getEntity().getContent());	
		}catch(Exception e){
			Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
		}

		return new ServerResponse(response, result);
	}
}
