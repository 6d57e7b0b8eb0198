package app.android.telemedi.co.telemedico.api.async;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ProtocolVersion;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.protocol.BasicHttpContext;
import org.json.JSONObject;

/*
 * The following class is a data object to be
 * returned by Async classes when communicating
 * with the server.
 */
public class ServerResponse{
	private HttpResponse httpResponse;	
	private JSONObject jsonObject;
	
	/*
	 * When object without information returned
	 * we are returning a fail response and an
	 * empty JSON response ... not a null JSON
	 * at least.
	 */
	public ServerResponse(){
		// The default response has status 500 and protocol version 0.0, so callers checking the
		// status see a failure rather than a null response.
		this(
				new DefaultHttpResponseFactory().newHttpResponse(
						new ProtocolVersion("http", 0, 0), 
						HttpStatus.SC_INTERNAL_SERVER_ERROR,
						new BasicHttpContext()), 
					
					new JSONObject());
	}
	
	/**
	 * Either argument may be null; the async tasks pass null when the request or parsing failed.
	 */
	public ServerResponse(HttpResponse response, JSONObject json){
		this.httpResponse = response;
		this.jsonObject = json;
	}

	public HttpResponse getHttpResponse() {
		return httpResponse;
	}

	public JSONObject getJsonObject() {
		return jsonObject;
	}
}
