/*
 * Fetches one JSON object over HTTP. Both public methods build a request and hand it to execute,
 * which runs it and parses the whole response body as one JSON object. Any exception from
 * building, sending or parsing is caught in the public method, so callers get either a JSONObject
 * or null.
 */
package com.rennenia.applib.a4u;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Fetches a JSON object over HTTP: a GET of one URL, or a form POST of name/value pairs. Returns
 * null on any failure.
 */
public class JSONParser {

	private static final String USER_AGENT = "APPLIB/APPS 4 YOU";

	public JSONParser() {
	}

	public JSONObject getJSONFromUrl(String url) {
		try {
			return execute(new HttpGet(url));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * paramNames and paramValues are read pairwise by index. If paramValues is shorter than
	 * paramNames, the loop throws inside the try and the method returns null.
	 */
	public JSONObject getJSONFromUrl(String url, String[] paramNames, String[] paramValues) {
		try {
			HttpPost httpPost = new HttpPost(url);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(paramNames.length);
			for (int i = 0; i < paramNames.length; i++) {
				nameValuePairs.add(new BasicNameValuePair(paramNames[i], paramValues[i]));
			}
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			return execute(httpPost);
		} catch (Exception e) {
			return null;
		}
	}

	private JSONObject execute(HttpUriRequest request) throws Exception {
		DefaultHttpClient httpclient = new DefaultHttpClient();
		httpclient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, USER_AGENT);
		try {
			HttpResponse response = httpclient.execute(request);
			return new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
		} finally {
			// A new client is made for each call and its connection manager is shut down in
			// finally, so connections are closed even when the request or the JSON parsing throws.
			httpclient.getConnectionManager().shutdown();
		}
	}

}
