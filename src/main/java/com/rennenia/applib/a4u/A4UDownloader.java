/*
 * Synchronises a local catalogue of app descriptions, ads, translations and promo images with a
 * remote server in the background. onHandleIntent reads the distribution type and calls update.
 * update syncs the host app's own record first, then the apps in its recommendation list, then the
 * front list, each through updateApp. Syncing the host record stores feature flags and timeouts in
 * shared preferences, which isAutoRecomEnabled and shouldGenerateRecom read later. For each other
 * app whose record changed, the server's image modification time is compared with the local
 * file's, and an ImageDownloader fetches and saves a newer picture.
 */
package com.rennenia.applib.a4u;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;

import com.rennenia.applib.logic.Settings;
import com.rennenia.applib.recom.RecomUpdater;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class A4UDownloader extends IntentService {
	public static final String url = "https://catalog.example/mobile/sync.php";
	public static final String imgMTime = "https://catalog.example/imgs/mtime.php";
	public static final String fa4upicMTime = "https://catalog.example/fa4u/mtime.php";
	public static final String imgs = "https://catalog.example/imgs/pic";
	public static final String fa4upic = "https://catalog.example/fa4u/pic";
	public static final String HOST_APP_ID = "hostAppId";
	public static final String TYPE_TAG = "type";
	public static final String RESULT_TAG = "result";
	
	public static final String IMGS_STORAGE = "apps4u";
	
	/**
	 * Bit mask for the auto-recommendation feature within the "Feat" preference value.
	 */
	private int FEATURE_AUTO_RECOM_ID = 0x01;
	/**
	 * Loaded lazily by getPrefs.
	 */
	private SharedPreferences prefs;
	
	public A4UDownloader() {
		super("A4UDownloader Service");
		
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent!=null){
		// A missing APP_TYPE extra means 0, the default platform.
		byte appType =intent.getByteExtra("APP_TYPE",(byte) 0);
		update(this,appType);
		Log.d("Starting Service","Start");
		}

	}
	
	/**
	 * Updates application list, advertisments and related icons 
	 * @param context
	 * @param type - is always 0 for google play market distributed app<br>
	 * but can be set by developer for another distribution channels 
	 */
	public void update(Context context,byte type){
		// The host record goes first because it writes "Feat", "AutoRecomTimeout" and
		// "UpdateDelay" to preferences, which the later steps read.
		updateApp(context, AppDescription.getIdFromPackage(context), type,true);
		int hostId = AppDescription.getIdFromPackage(context);
		updateOtherApps(context, hostId, type);
		// Front-list entries are keyed by the host id plus 4096, e.g. host id 12 reads the list
		// stored under 4108.
		int fa4u_host_id = AppDescription.getIdFromPackage(context)+4096;
		updateFrontA4U(context, fa4u_host_id, type);
		// Regeneration needs all three: the feature bit set, a network connection and the timeout
		// elapsed since the last generation.
		if(isAutoRecomEnabled() && Settings.isOnline(getApplicationContext()) && shouldGenerateRecom()){
			generateRecom();
		}
	}
	
	/**
	 * Downloads App description
	 * @param context
	 * @param id - Application id 
	 * @param type - is always 0 for google play market distributed app<br>
	 * but can be set by developer for another distribution channels
	 * @param hostApp 
	 * @return <b>true if sync process must be continued <br>
	 * 		<b>false</b> if sync should be stopped at this point
	 */
	private boolean updateApp(Context context,int id,byte type, boolean hostApp) {
		// The locally stored version is sent so the server can answer whether anything changed.
		int ver = A4UDatabase.getAppVersion(this, id);
		JSONParser jParser = new JSONParser();
		// Maps the type byte to a platform code: 0 gives GP, 1 gives SA, 2 gives AM, and any other
		// value keeps GP.
		String platform ="GP";
		switch(type){
		case 0 : 
			platform = "GP";
			break;
		case 1 : 
			platform = "SA";
			break;
		case 2:
			platform = "AM";
		}
		try{
			
		JSONObject json  = null;
		// The host app is identified by package name with myself=1, other apps by numeric id with
		// myself=0.
		if(hostApp)
			json = jParser.getJSONFromUrl(url, 
					new String[]{"Package","ver","myself","Platform"},
					new String[] {context.getPackageName()+"",ver+"","1",platform});
		else
			json = jParser.getJSONFromUrl(url, 
					new String[]{"appid","ver","myself","Platform"},
					new String[] {id+"",ver+"","0",platform});
		// A result type of 1 means new data follows; anything else ends the sync for this app. A
		// null reply throws here, and the catch below turns that into false.
		int type_result = json.getJSONObject(RESULT_TAG).getInt(TYPE_TAG);
		
		if(type_result == 1){
			JSONObject jAppDesc = json.getJSONObject(AppDescription.APP_TAG);
			AppDescription app = null;
			if(hostApp)
				app = AppDescription.myself(jAppDesc);
			else
				app = AppDescription.otherApp(jAppDesc);
			// The old row is deleted before the insert so each app keeps a single record.
			A4UDatabase.execSQL(context, app.getDeleteAppQuerry());
			A4UDatabase.insert(context, AppDescription.APPS_TABLE_NAME, app.getContentValues());
			if(hostApp){
				if(jAppDesc!=null){
					if(jAppDesc.has("Feat")){
						int feat = jAppDesc.getInt("Feat");
						getPrefs().edit().putInt("Feat", feat).commit();
						if(jAppDesc.has("AutoRecomTimeout")){
							// The server sends seconds, stored as milliseconds, e.g. 3600 becomes
							// 3600000; without the field the timeout resets to 86400000 ms, one
							// day.
							getPrefs().edit().putLong("AutoRecomTimeout", jAppDesc.getLong("AutoRecomTimeout")*1000).commit();
						}else{
							getPrefs().edit().putLong("AutoRecomTimeout", 86400000).commit();
						}
					}
					if(jAppDesc.has("UpdateDelay")){
						// Converted to milliseconds like the timeout above, and written only when
						// the server sends it.
						getPrefs().edit().putLong("UpdateDelay", jAppDesc.getLong("UpdateDelay")*1000).commit();
					}
				}


				if(json.has(AppDescription.ADS_TAG)){
					// Existing ads are replaced as a whole whenever the reply carries an ads
					// array; a malformed entry is logged and skipped without stopping the rest.
					A4UDatabase.execSQL(context, "DELETE FROM Advertisments");
					JSONArray ads = json.getJSONArray(AppDescription.ADS_TAG);
					
					for(int i=0;i<ads.length();i++){
					    try {
					    	A4UDatabase.insert(context, AppDescription.ADS_TABLE_NAME, 
									new AdProvider(ads.getJSONObject(i)).getContentValues());
					    } catch (JSONException ex) {
					        Log.e("Ads", "Error encoding ads: " + ex.getLocalizedMessage());
					    }
					}
				}
			}
			// Translations are replaced only when sent; the old rows are deleted after all entries
			// parse, so a parse failure leaves them in place.
			if(json.has(AppDescription.TRANSLATIONS_TAG)){
				JSONArray trans = json.getJSONArray(AppDescription.TRANSLATIONS_TAG);
				for(int i=0;i<trans.length();i++){
					app.addTranslations(trans.getJSONObject(i));
				}
				A4UDatabase.execSQL(context, app.getDeleteTranslationsQuerry());
				ContentValues[] cv = app.getTranslationcContentValues();
				if(cv!=null)
					A4UDatabase.insert(context, AppDescription.TRANSLATIONS_TABLE_NAME, cv);
				return true;
				
				}
			return true;
		}else{
			Log.d("Downloader ", "Nothing to update");
			return false;
		}
		}catch(Exception ex){
			// Any network, parse or database failure is logged and returned as false, so the
			// caller skips the image check for this app.
			Log.w("Downloader err", "Error durning download: " + ex.getLocalizedMessage());
			return false;
		}
		
		
	}
	
	
	private void updateOtherApps(Context context ,int hostId, byte type) {
		
		// The language code is the first two letters of the locale, upper-cased, e.g. en_US gives
		// EN.
		String prefLang = context.getResources().getConfiguration().locale.toString().substring(0, 2).toUpperCase();
		int[] ids=null;
		if(isAutoRecomEnabled()){
			// With auto-recommendation on, the saved recommendation string takes priority; strings
			// of two characters or fewer are treated as empty.
			String originalRecom = getPrefs().getString("APPSFORYOULIST", "");
			if(originalRecom.length()>2){
				ids = AppDescription.getIDs(originalRecom,hostId);
			}
		}
		// Falls back to the database list for this host and language when the preference gives no
		// ids.
		if(ids ==null || ids.length==0)
			ids = A4UDatabase.getApps4Ulist(context, hostId, prefLang);
		
		if(ids == null) 
			return;
		for(int id : ids){
			// Images are checked only for apps whose description the server reported as changed.
			boolean shouldDownload = updateApp(context, id, type, false);
			if(shouldDownload){
			JSONParser jParser = new JSONParser();
			JSONObject json = jParser.getJSONFromUrl(imgMTime, 
					new String[]{"AppId"},
					new String[] {id+""});
			long last_update = 0;
			// Long.MAX_VALUE forces a download when the server gives no usable mtime; a
			// last_update of 0 stands for no local file.
			long mtime = Long.MAX_VALUE;
			if(json!=null && json.has("mtime")){
				try {
					mtime = json.getLong("mtime");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				File mydir = context.getDir(IMGS_STORAGE, Context.MODE_PRIVATE); 
				File ff = new File(mydir,"pic" + id);
				// The file's modification time is compared directly with the server's mtime, and
				// the image is fetched only when the file is older.
				if(ff.exists())
					last_update = ff.lastModified();
			}
			if(last_update < mtime){
				Log.d("DownImg", "Downloadin");
				// Regular pictures are saved as PNG under pic<id>, with no screen-size scaling.
				new ImageDownloader(context, imgs, Bitmap.CompressFormat.PNG, id).execute();
			}else{
				Log.d("DownImg", "NOT");
			}
			}
		}
		
	}
	
	private void updateFrontA4U(Context context ,int fa4u_id, byte type) {
		
		String prefLang = context.getResources().getConfiguration().locale.toString().substring(0, 2).toUpperCase();
		// The front list comes only from the database, not from the recommendation preference.
		int[] ids = A4UDatabase.getApps4Ulist(context, fa4u_id, prefLang);
		
		if(ids == null) 
			return;
		for(int id : ids){
			boolean shouldDownload = updateApp(context, id, type, false);
			if(shouldDownload){
			// Front images use id + 4096 both in the request and the file name, e.g. app 7 becomes
			// pic4103, so they don't share the regular pic7 file.
			int img_id = id + 4096;
			JSONParser jParser = new JSONParser();
			JSONObject json = jParser.getJSONFromUrl(fa4upicMTime, 
					new String[]{"AppId"},
					new String[] {img_id+""});
			long last_update = 0;
			long mtime = Long.MAX_VALUE;
			if(json!=null && json.has("mtime")){
				try {
					mtime = json.getLong("mtime");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				File mydir = context.getDir(IMGS_STORAGE, Context.MODE_PRIVATE); 
				File ff = new File(mydir,"pic" + img_id);
				if(ff.exists())
					last_update = ff.lastModified();
			}
			if(last_update < mtime){
				Log.d("DownImg", "FA4U Downloadin");
				// Front pictures are JPEG and use the constructor that captures display metrics,
				// so tall images get scaled to the screen.
				new ImageDownloader(context, fa4upic, Bitmap.CompressFormat.JPEG, img_id,true).execute();
			}else{
				Log.d("DownImg", "NOT");
			}
			}
		}
		
	}
	
	/**
	 * Fetches one image over HTTP and writes it to the private IMGS_STORAGE directory as
	 * pic<appId>, all inside doInBackground.
	 */
	private static class ImageDownloader extends AsyncTask<Void, Void, Bitmap>{
		private Context mContext;
		private int appId;
		private Bitmap.CompressFormat format;
		private String dirURL;
		/**
		 * Set only by the front-list constructor; when non-null it enables the height cap in
		 * doInBackground.
		 */
		DisplayMetrics metr = null;
		public ImageDownloader(Context context, String dirURL, Bitmap.CompressFormat format, int appId) {
			mContext = context;
			this.appId = appId;
			this.dirURL = dirURL;
			this.format = format;
		}
		public ImageDownloader(Context context, String dirURL, Bitmap.CompressFormat format, int appId, boolean isFrontapp) {
			mContext = context;
			this.appId = appId;
			this.dirURL = dirURL;
			this.format = format;
			metr = mContext.getResources().getDisplayMetrics();
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap img = null;
			try {
			    DefaultHttpClient client = new DefaultHttpClient();
			    // The image URL is the directory URL with the id appended, e.g. .../pic plus 7
			    // gives .../pic7.
			    HttpGet get = new HttpGet(dirURL + appId);
			 
			    HttpResponse response = client.execute(get);
			    // Only a 200 reply is decoded; other statuses leave img null and nothing is
			    // written.
			    if (response.getStatusLine().getStatusCode() == 200) {
			        HttpEntity entity = response.getEntity();
 			        if (entity != null) {
			            InputStream inputStream = entity.getContent();
			            img = BitmapFactory.decodeStream(inputStream);
			            if (inputStream != null) inputStream.close(); 
			            entity.consumeContent();
			         // Images taller than the screen are scaled to screen height, keeping the
			         // aspect ratio, e.g. 1000x2000 on a 1280-pixel-high screen: ratio 0.5, result
			         // 640x1280.
			         if(metr !=null &&  img!=null && img.getHeight()>metr.heightPixels){
			        	 float asp = (float) img.getWidth() / img.getHeight();
			        	 int h = metr.heightPixels;
			        	 int w = (int) (h * asp);
			        	 img = Bitmap.createScaledBitmap(img, w, h, false);
			         }
			        }
	            
			    }
			} catch (ClientProtocolException e) {
			} catch (IOException e) {}catch(Exception e){}
			 // Network and decode failures are swallowed above, so a null img skips the write and
			 // keeps any existing file.
			 if(img!=null){
			        try{
			        		File mydir = mContext.getDir(IMGS_STORAGE, Context.MODE_PRIVATE); 
			        		//Getting a file within the dir.
			        		File ff =new File(mydir,"pic" + appId); ff.delete();
			        		File fileWithinMyDir = new File(mydir, "pic" + appId); 
			        		FileOutputStream out = new FileOutputStream(fileWithinMyDir);
			        		boolean written = false;
			        		try {
			        			written = img.compress(format, 100, out);
			        		} finally {
			        			out.close();
			        			if (!written)
			        				fileWithinMyDir.delete();
			        		}
			        } catch(Exception e){}
				    }
			return null;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
		}
	}

	
	private static Bitmap createScaledBitmapFromStream(InputStream s, int minimumDesiredBitmapWidth,
			int minimumDesiredBitmapHeight) {
		BufferedInputStream is = new BufferedInputStream(s, 32768);
		try {
			final BitmapFactory.Options decodeBitmapOptions = new BitmapFactory.Options();
			if (minimumDesiredBitmapWidth > 0 && minimumDesiredBitmapHeight > 0) {
				final BitmapFactory.Options decodeBoundsOptions = new BitmapFactory.Options();
				decodeBoundsOptions.inJustDecodeBounds = true;

				is.mark(32768);
				BitmapFactory.decodeStream(is, null, decodeBoundsOptions);
				is.reset();

				final int originalWidth = decodeBoundsOptions.outWidth;
				final int originalHeight = decodeBoundsOptions.outHeight;

				// sample down while staying at least as large as the desired size
				decodeBitmapOptions.inSampleSize = Math.max(1, Math.min(originalWidth / minimumDesiredBitmapWidth,
						originalHeight / minimumDesiredBitmapHeight));
			}

			return BitmapFactory.decodeStream(is, null, decodeBitmapOptions);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			try {
				is.close();
			} catch (IOException ignored) {
			}
		}
	}
	
	/**
	 * Loads preferences once and reuses them for later calls.
	 */
	private SharedPreferences getPrefs() {
		if (prefs == null) {
			prefs = Settings.getPrefs(this);
		}
		return prefs;
	}
	private boolean isAutoRecomEnabled() {
		// Bit 0 of Feat decides. The default 14 (binary 1110) has it clear, so the feature stays
		// off until the server sends a Feat with that bit set, e.g. 15.
		return (getPrefs().getInt("Feat", 14)&FEATURE_AUTO_RECOM_ID) == FEATURE_AUTO_RECOM_ID;
	}
	private boolean shouldGenerateRecom() {
		boolean result = false;
		if(isAutoRecomEnabled()){
			long now = System.currentTimeMillis();
			long last = getPrefs().getLong("LAST_RECOM_GENERATION", 0);
			// A missing timestamp reads as 0, so the first check after enabling counts as due.
			long deltaT = now - last;
			if(deltaT>getAutoRecomTimeut())
				result = true;
		}
		return result;
	}
	private long getAutoRecomTimeut() {
		return getPrefs().getLong("AutoRecomTimeout", 86400000);
	}

	private void generateRecom() {
		// The timestamp is written before RecomUpdater starts, so later runs within the timeout
		// skip generation.
		getPrefs().edit().putLong("LAST_RECOM_GENERATION", System.currentTimeMillis()).commit();
		startService(new Intent(this, RecomUpdater.class));
	}

}
