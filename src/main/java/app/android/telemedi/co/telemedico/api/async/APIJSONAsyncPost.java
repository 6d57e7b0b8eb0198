/*
 * Runs an HTTP POST on a background thread through the injected client and returns the response
 * with its body parsed as JSON in a ServerResponse. The single map argument supplies "url" and
 * "methodParams", which Utils.addParameters attaches to the request. It may also supply an
 * "entity" that is set as the request body.
 */
package app.android.telemedi.co.telemedico.api.async;

import android.os.AsyncTask;
import android.util.Log;

import app.android.telemedi.co.telemedico.api.Guard;
import app.android.telemedi.co.telemedico.api.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class APIJSONAsyncPost extends AsyncTask<HashMap<String, Object>, Void, ServerResponse> {
	private static final String LOGTAG = "APIJSONAsyncPost";
	
	private DefaultHttpClient client = null;

	public APIJSONAsyncPost(DefaultHttpClient client) {
		super();
		this.client = client;
	}


	@SuppressWarnings("unchecked")
	@Override
	protected ServerResponse doInBackground(HashMap<String, Object>... params) {
		List<BasicNameValuePair> methodParams = (ArrayList<BasicNameValuePair>) params[0].get("methodParams");
		HttpEntity entity = (HttpEntity) params[0].get("entity");
		String url = (String) params[0].get("url");
		
		HttpPost post = new HttpPost(url);
		Utils.addParameters(post, methodParams);
		
		// When no entity is given, setEntity is skipped, so the request keeps whatever
		// Utils.addParameters put on it. A given entity replaces any body already set.
		if(entity != null){
			post.setEntity(entity);
		}
		
		HttpResponse response = null;
		JSONObject result = null;
		
		// Errors are logged rather than thrown. The result then carries a null response or a null
		// JSON object, depending on which step failed.
		try{
			response = this.client.execute(post);
			result = Utils.convertInputStreamToJSONObject(response.getEntity().getContent());	
		}catch(Exception e){
			Log.e(LOGTAG, Guard.g(e.getLocalizedMessage()), e);
		}

		return new ServerResponse(response, result);
	}

}
