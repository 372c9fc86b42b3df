/*
 * Displays one advertisement image fetched from a remote service and keeps replacing it on a timer
 * while the view is attached. The constructor inflates the layout and starts a LoadAdsTask. That
 * task posts the user's credentials and the previous ad id, stores the parsed reply in mResponse,
 * then loads the image with Picasso on the UI thread and reschedules itself through mHandler.
 * Tapping the image sends a ClickAdsTask report and opens the ad's link in a browser.
 */
package com.brivivo.android.easybooking;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tallavel.android.easybooking.R;
import com.brivivo.android.easybooking.data.BaseResponse;
import com.brivivo.android.easybooking.data.EBAdsResponse;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.picasso.Picasso;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class AdsView extends LinearLayout{
    /**
     * Fallback delay of 60000 ms before loading again after a failed or unusable reply.
     */
    private static final int SLIDESHOW_INTERVAL = 1000*60; // 1 minute
	/**
	 * Last reply from the get endpoint; written on the task's background thread, read on the UI
	 * thread by the click listener and the image runnable.
	 */
	private EBAdsResponse mResponse = null;
    /**
     * Token sent for users who are not logged in; nothing in this class assigns it, so it stays
     * the empty string.
     */
    private String mToken="";
    private ImageView mAdsView;
    private Handler mHandler = new Handler();
	/**
	 * Each run starts a fresh LoadAdsTask, since an AsyncTask instance can execute only once; an
	 * exception while starting it is dropped, and then no further load is scheduled.
	 */
	private Runnable mSlideShowProcess = new Runnable(){
	    @Override
	    public void run() {
	    	try{
	    		LoadAdsTask task = new LoadAdsTask();
	            task.execute((Void)null);
	    	}catch(Exception er){}
	    }
	};
	public AdsView(Context context){
	    this(context, null);    
	}
	public AdsView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    LayoutInflater inflater = (LayoutInflater)context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
	    inflater.inflate(R.layout.ads,
	        this,
	        true);
	    // The ads layout must have an ImageView as its first child for this cast to hold.
	    mAdsView = (ImageView)getChildAt(0); 
	    mAdsView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Taps before the first reply arrives, or on an ad with an empty link, do nothing.
				if(mResponse!=null){
					if(!TextUtils.isEmpty(mResponse.link)){
						// The click report runs in the background and is not waited for; the
						// browser opens whether or not the report succeeds.
						ClickAdsTask task = new ClickAdsTask(mResponse.id);
			            task.execute((Void)null);
			            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mResponse.link));
			            getContext().startActivity(browserIntent);
					}
				}
			}
	    });
	    // The first load starts as soon as the view is constructed, before it is attached to a
	    // window.
	    loadAds();
	}
	@Override
	protected void onDetachedFromWindow(){
		super.onDetachedFromWindow();
		// Nulling both fields is the stop signal: the tasks return early when both are null, and
		// onPostExecute reschedules only when both are non-null.
		mHandler = null;
		mSlideShowProcess = null;
	}
	private void loadAds(){
        LoadAdsTask task = new LoadAdsTask();
        task.execute((Void)null);
	}
    /**
     * Reports a tap on one ad to the click endpoint; its result is the reply's error field, or -1
     * on any failure, and nothing reads it.
     */
    private class ClickAdsTask extends AsyncTask<Void, Void, Integer> {
        private static final String TAG = "ClickAdsTask";
        private long mAdsID = 0;
        ClickAdsTask(long adsID){
        	mAdsID = adsID;
        }
        @Override
        protected Integer doInBackground(Void... voids) {
            try{
	        	// Once the view is detached the request is skipped, mResponse is cleared and 7 is
	        	// returned.
	        	if(mHandler== null && mSlideShowProcess==null){
	            	mResponse = null;
	            	return 7; 
	        	}	        	
                JSONObject jsonObj = new JSONObject();
                // Logged-in users send their id and token from EBController; anonymous users send
                // id 0 with mToken.
                if(EBController.getInstance().isLogin()){
                	jsonObj.put("user_id", EBController.getInstance().getUserID());
                	jsonObj.put("token", EBController.getInstance().getToken());
                }else{
                    jsonObj.put("user_id", 0);
                	jsonObj.put("token", mToken);                	
                }
                jsonObj.put("ads_id",mAdsID);
                // Build fields are joined as Name=value pairs separated by semicolons, ending with
                // the OS release and no trailing separator.
                String deviceInfo= "Manufacturer=" + android.os.Build.MANUFACTURER + ";" +
                        "Model=" + android.os.Build.MODEL + ";" +
                        "Product=" + android.os.Build.PRODUCT + ";" +
                        "Brand=" + android.os.Build.BRAND + ";" +
                        "Device=" + android.os.Build.DEVICE + ";" +
                        "ID=" + android.os.Build.ID + ";" +
                        "Serial=" + android.os.Build.SERIAL + ";" +
                        "Hardware=" + android.os.Build.HARDWARE + ";" +
                        "Board=" + android.os.Build.BOARD + ";" +
                        "CPU_ABI=" + android.os.Build.CPU_ABI + ";" +
                        "CPU_ABI2=" + android.os.Build.CPU_ABI2 + ";" +
                        "Display=" + android.os.Build.DISPLAY + ";" +
                        "Bootloader=" + android.os.Build.BOOTLOADER + ";" +
                        "FingerPrint=" + android.os.Build.FINGERPRINT + ";" +
                        "OS=" + android.os.Build.VERSION.RELEASE;
                jsonObj.put("info",deviceInfo);

                StringEntity entityRequest = new StringEntity(jsonObj.toString(),"UTF-8");
                HttpClient client = new DefaultHttpClient();
                HttpPost post = new HttpPost("https://api.example/ads/v1/click");
                post.setHeader("Content-Type","application/json");
                post.setEntity(entityRequest);
                HttpResponse response = client.execute(post);
                StatusLine statusLine = response.getStatusLine();
                // Only HTTP 200 is parsed; any other status is logged and falls through to -1.
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    HttpEntity entityResponse = response.getEntity();
                    InputStream content = entityResponse.getContent();
                    try {
                        // Read the server response and attempt to parse it as JSON
                        Reader reader = new InputStreamReader(content);
	                    GsonBuilder gsonBuilder = new GsonBuilder();
	                    Gson gson = gsonBuilder.create();
	                    BaseResponse responseJson = gson.fromJson(reader, BaseResponse.class);
                        return responseJson.error;
                    } catch (Exception ex) {
                        Log.e(TAG, "Failed to parse JSON due to: " + ex);
                    } finally {
                        content.close();
                    }
                } else {
                    Log.e(TAG, "Server responded with status code: " + statusLine.getStatusCode());
                }
            } catch(Exception ex) {
                Log.e(TAG, "Failed to send HTTP POST request due to: " + ex);
            }  
            return -1;
        }

        @Override
        protected void onPostExecute(final Integer result) {

        }
    }
    /**
     * Fetches the next ad description; returns the reply's error field, where 0 means success, or
     * -1 after any failure, and onPostExecute schedules the next round.
     */
    private class LoadAdsTask extends AsyncTask<Void, Void, Integer> {
        private static final String TAG = "LoadAdsTask";
        private String mErrorMessage="";

        @Override
        protected Integer doInBackground(Void... voids) {
            try{
	        	if(mHandler== null && mSlideShowProcess==null){
	            	mResponse = null;
	            	return 7; 
	        	}
                JSONObject jsonObj = new JSONObject();
                if(EBController.getInstance().isLogin()){
                	jsonObj.put("user_id", EBController.getInstance().getUserID());
                	jsonObj.put("token", EBController.getInstance().getToken());
                }else{
                    jsonObj.put("user_id", 0);
                	jsonObj.put("token", mToken);                	
                }
                // The held ad's id is sent only when positive; the first request, with mResponse
                // still null, omits ads_id.
                if(mResponse!=null)
            		if(mResponse.id>0){
            			jsonObj.put("ads_id",mResponse.id);
            		}
                StringEntity entityRequest = new StringEntity(jsonObj.toString(),"UTF-8");
                HttpClient client = new DefaultHttpClient();
                HttpPost post = new HttpPost("https://api.example/ads/v1/get");
                post.setHeader("Content-Type","application/json");
                post.setEntity(entityRequest);
                HttpResponse response = client.execute(post);
                StatusLine statusLine = response.getStatusLine();
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    HttpEntity entityResponse = response.getEntity();
                    InputStream content = entityResponse.getContent();
                    try {
                        // Read the server response and attempt to parse it as JSON
                        Reader reader = new InputStreamReader(content);
	                    GsonBuilder gsonBuilder = new GsonBuilder();
	                    Gson gson = gsonBuilder.create();
	                    // mResponse is replaced before error is read, so a reply with a nonzero
	                    // error still overwrites the previous ad; if Gson returns null, reading
	                    // error throws and the task returns -1 with mResponse null.
	                    mResponse = gson.fromJson(reader, EBAdsResponse.class);
                        return mResponse.error;
                    } catch (Exception ex) {
                        Log.e(TAG, "Failed to parse JSON due to: " + ex);
                        mErrorMessage = ex.getLocalizedMessage();
                    } finally {
                        content.close();
                    }
                } else {
                    Log.e(TAG, "Server responded with status code: " + statusLine.getStatusCode());
                    mErrorMessage = statusLine.getReasonPhrase();
                }
            } catch(Exception ex) {
                Log.e(TAG, "Failed to send HTTP POST request due to: " + ex);
                mErrorMessage = getResources().getString(R.string.connect_failed); 
            }  
            return -1;
        }

        @Override
        protected void onPostExecute(final Integer result) {
	        // The image is shown only for error 0 with a positive image id; any other outcome
	        // retries after SLIDESHOW_INTERVAL, provided the view is still attached.
	        if(result==0&&mResponse!=null&&mResponse.image_id>0){
	    		 AdsView.this.post(new Runnable() {
	                    @Override
	                    public void run() {
	        				String urlImage = "http://api.example/ads/v1/getadsimage?id="+ mResponse.image_id;
		    		        Picasso.with(getContext()).load(urlImage).into(mAdsView);
		    		        // The next load waits duration seconds, e.g. 15 gives 15000 ms; with a
		    		        // duration of 0 or less nothing further is scheduled and the current
		    		        // ad stays up.
		    		        if(mHandler!= null && mSlideShowProcess!=null){
		    		        	if(mResponse.duration>0){
		    		        		mHandler.postDelayed(mSlideShowProcess, mResponse.duration*1000);
		    		        	}
			        		}
	                    }
	            });	        		
	        }else if(mHandler!= null && mSlideShowProcess!=null){
        		mHandler.postDelayed(mSlideShowProcess, SLIDESHOW_INTERVAL);
        	}
        }
    }
}
