/*
 * Posts the metrics of one recommendation run to the reporting server on a background thread. The
 * constructor captures the method number, counts, duration, relevance statistics and the ranked
 * apps, and send() starts the task. doInBackground serialises them into one JSON object sent as
 * the form field "report"; the server's reply is read to the end but its content is not used.
 */
package com.rennenia.applib.recom;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedList;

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

public class RecomReport extends AsyncTask<Void, Void, Void>{

	private static String USER_AGENT = "APPLIB/APPS 4 YOU";
	private final String report_link = "https://reports.example/mobile/recom_report.php";
	/**
	 * As filled by RecomUpdater, found_to_rank counts positive-ranked apps outside the sampled
	 * profile, and found_not_installed counts positive-ranked apps whose package is not installed.
	 */
	private int method, found_to_rank, found_not_installed;
	/**
	 * Milliseconds from the start of onHandleIntent to the end of ranking, taken as a difference
	 * of System.currentTimeMillis values in RecomUpdater.
	 */
	private long duration;
	private float maxRelev, avgRelev, minRelev;
	private LinkedList<AppRank> appRank;

	public RecomReport(int method, int found_to_rank, int found_not_installed,
			long duration, float maxRelev, float avgRelev, float minRelev, LinkedList<AppRank> appRank) {
		super();
		this.appRank = new LinkedList<AppRank>();
		this.method = method;
		this.found_to_rank = found_to_rank;
		this.found_not_installed = found_not_installed;
		this.duration = duration;
		this.maxRelev = maxRelev;
		this.avgRelev = avgRelev;
		this.minRelev = minRelev;
		this.appRank = appRank;
	}
	
	
	/**
	 * Executes unconditionally, unlike ActionReport; as with any AsyncTask, each instance can run
	 * only once.
	 */
	public void send(){
		execute();
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		HttpClient httpclient = new DefaultHttpClient();
		try{
			// parametry do wysłania
			JSONObject report = new JSONObject();
			JSONObject json = new JSONObject();
			
			JSONArray array = new JSONArray();
			
			// Matching carries found_to_rank and NotInstalled carries found_not_installed, so the
			// server-side names differ from the field names.
			json.put("Method", method);
			json.put("Matching", found_to_rank);
			json.put("NotInstalled", found_not_installed);
			json.put("MinRelev", minRelev);
			json.put("AvgRelev", avgRelev);
			json.put("MaxRelev", maxRelev);
			json.put("Duration", duration);
			
			// A null or empty list, which the random method passes, omits "AppsRanks" entirely
			// instead of sending an empty array.
			if(appRank != null && appRank.size() > 0){
				for(AppRank app : appRank){
					JSONObject js = new JSONObject();
					js.put("AppId", app.AppId);
					js.put("Rank", app.rank);
					// MatchCnt is the size of the concept map, which after RecomUpdater's
					// retainAll equals the number of phrases the app shares with the user profile.
					js.put("MatchCnt", app.contepts.size());
					
					array.put(js);
				}
				json.put("AppsRanks", array);
			}
			
			report.put("report", json);
			
			// wysyłamy post
	        HttpPost httpPost = new HttpPost(report_link);
	        
	        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
	        
	        nameValuePairs.add(new BasicNameValuePair("report", report.toString()));
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			
    		httpclient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, USER_AGENT);
    		
    		HttpResponse response = httpclient.execute(httpPost);
            HttpEntity entity = response.getEntity();
            InputStream is = entity.getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            // The body is drained before the stream is closed, but nothing reads sb afterwards.
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            } 
            is.close();
            
		} catch (JSONException e) {
            
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Releases the client's connections whether or not the post succeeded.
            httpclient.getConnectionManager().shutdown();
        }
		return null;
	}

	
	
	
}
