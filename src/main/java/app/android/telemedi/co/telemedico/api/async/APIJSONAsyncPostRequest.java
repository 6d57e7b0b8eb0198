/*
 * Sends an HTTP POST on a background thread using only the URL and the name/value pairs from the
 * map argument, which Utils.addParameters puts on the request, with no separate body entity. The
 * response and its JSON-parsed body come back together in a ServerResponse.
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
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class APIJSONAsyncPostRequest extends AsyncTask<HashMap<String, Object>, Void, ServerResponse> {
	/**
	 * Shares its log tag with APIJSONAsyncPost, so log lines from both tasks appear under the same
	 * name.
	 */
	private static final String LOGTAG = "APIJSONAsyncPost";
	
	private DefaultHttpClient client = null;

	public APIJSONAsyncPostRequest(DefaultHttpClient client) {
		super();
		this.client = client;
	}


	@SuppressWarnings("unchecked")
	@Override
	protected ServerResponse doInBackground(HashMap<String, Object>... params) {
		List<BasicNameValuePair> methodParams = (ArrayList<BasicNameValuePair>) params[0].get("methodParams");
		String url = (String) params[0].get("url");
		
		HttpPost post = new HttpPost(url);
		Utils.addParameters(post, methodParams);
		
		HttpResponse response = null;
		JSONObject result = null;
		
		// Failures are only logged. Callers must check the ServerResponse for a null HttpResponse
		// (the request failed) or a null JSON object (the body was not parsed).
		try{
			response = this.client.execute(post);
			result = Utils.convertInputStreamToJSONObject(response.getEntity().getContent());	
		}catch(Exception e){
			Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
		}

		return new ServerResponse(response, result);
	}

}
