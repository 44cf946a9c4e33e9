/*
 * Sends the locally stored user actions to the reporting server on a background thread and deletes
 * them locally once the server confirms. The constructor loads the pending actions from
 * A4UDatabase, and send() starts the task only when there is something to send. doInBackground
 * then builds a JSON payload, posts it as a form field and checks the reply's "result" value
 * before clearing anything.
 */
package com.rennenia.applib.recom;

import android.content.Context;
import android.os.AsyncTask;

import com.rennenia.applib.a4u.A4UDatabase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActionReport extends AsyncTask<Void, Void, Void>{

	
	private static String USER_AGENT = "APPLIB/APPS 4 YOU";
	private final String report_link = "https://reports.example/mobile/action_report.php";
	
	private Context mContext;
	private Action [] actions;
	
	/**
	 * The pending actions are loaded here on the calling thread, so the payload is the array
	 * captured at construction and actions recorded later are not part of it.
	 */
	public ActionReport(Context c){
		mContext = c;
		actions = A4UDatabase.getActionReport(mContext);
	}
	
	
	/**
	 * An AsyncTask instance can be executed only once, so each report needs a new ActionReport;
	 * with no pending actions nothing is posted.
	 */
	public void send(){
		if(actions != null && actions.length > 0){
			execute();
		}
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		HttpClient httpclient = new DefaultHttpClient();
		try{
			// parametry do wysłania
			JSONObject report = new JSONObject();
			JSONObject json = new JSONObject();
			
			JSONArray array = new JSONArray();
			
			// The payload shape is {"report":{"actions":[{"Method","Action","Package"},...]}};
			// without actions, "report" holds an empty object.
			if(actions != null && actions.length > 0){
				for(Action app : actions){
					JSONObject js = new JSONObject();
					js.put("Method", app.method);
					js.put("Action", app.action);
					js.put("Package", app.packa);
					
					array.put(js);
				}
				json.put("actions", array);
			}
			report.put("report", json);
			
			// wysyłamy post
	        HttpPost httpPost = new HttpPost(report_link);
	        
	        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
	        
	        // The whole JSON string travels as the single url-encoded form field "report", not as
	        // a JSON request body.
	        nameValuePairs.add(new BasicNameValuePair("report", report.toString()));
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			
    		httpclient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, USER_AGENT);
    		
    		HttpResponse response = httpclient.execute(httpPost);
            HttpEntity entity = response.getEntity();
            InputStream is = entity.getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            } 
            is.close();
            
            String json_string = sb.toString();
            // Only a reply that parses to an object whose "result" equals 1 clears the stored
            // actions. Any other value, a non-JSON body (its JSONException is swallowed below) or
            // a network error leaves them in place for a later send.
            JSONObject output = new JSONObject(json_string);
            if(output != null && output.has("result"))
            	if(output.getInt("result") == 1)
            		A4UDatabase.clearReports(mContext); 
            
		} catch (JSONException e) {
            
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs after success and failure alike, so the client's connections are always
            // released.
            httpclient.getConnectionManager().shutdown();
        }
		return null;
	}
	
	
}
