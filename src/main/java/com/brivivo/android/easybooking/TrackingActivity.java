/*
 * Shows a booked ride on a map and keeps its details current by polling a booking web service. A
 * runnable posted to a Handler drives the loop. While the order summary string is still empty, it
 * runs OrderInfoTask, which fetches the full order, builds the summary and reposts the runnable.
 * After that, each run starts TrackingTask, which appends driver, vehicle, status and fare to the
 * summary, moves the vehicle marker and reposts itself every UPDATE_INTERVAL. The current Order is
 * held by the EBController singleton; every task reads it and the tasks write it back after a
 * fetch. A server result of 5 from either poll stops the loop and offers a rating dialog, which
 * leads back to MainActivity.
 */
package com.brivivo.android.easybooking;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.tallavel.android.easybooking.R;
import com.brivivo.android.easybooking.common.GoogleMapsHelper;
import com.brivivo.android.easybooking.common.Helper;
import com.brivivo.android.easybooking.common.Order;
import com.brivivo.android.easybooking.common.SettingService;
import com.brivivo.android.easybooking.data.BaseResponse;
import com.brivivo.android.easybooking.data.EBAttribute;
import com.brivivo.android.easybooking.data.EBFullOrder;
import com.brivivo.android.easybooking.data.EBTrackingRecord;
import com.brivivo.android.easybooking.data.OrderInfoResponse;
import com.brivivo.android.easybooking.data.Route;
import com.brivivo.android.easybooking.data.TrackingResponse;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class TrackingActivity extends FragmentActivity implements LocationListener {
	/**
	 * Delay between tracking polls, after both success and failure: 15 * 1000 = 15000 ms, or 15
	 * seconds. OrderInfoTask reposts after a fixed 10 ms instead, unless the reply held no order.
	 */
	private static final int UPDATE_INTERVAL = 15 * 1000; // milliseconds
	
	private View						mTrackingView = null;
	private TextView					mDistanceView = null;
	private TextView					mDurationView = null;
	private TextView					mOrderInfoView = null;
	private Button						mCancelButton = null;
	private Button						mMessageButton = null;
	private Button						mPayButton = null;
	private GoogleMap					mGoogleMap = null;
	private LocationManager 			mLocationManager = null;
	private Location					mLocation = null;
	private Marker						mMeMarker = null;
	private Marker						mVehicleMarker = null;
	private EBFullOrder					mOrderInfo = null;
	/**
	 * Order text built by OrderInfoTask, without the status, fare or tip lines. An empty value
	 * means the order info has not loaded yet, and the polling runnable tests exactly that to pick
	 * its task. TrackingTask appends per-poll details to a local copy, so repeated polls never
	 * stack duplicate lines in this field.
	 */
	private String						mOrderSummary = "";
	
	/**
	 * Set once the driver-near notification has been shown, and cleared when the route distance
	 * rises above the threshold again. The notification therefore fires once per approach rather
	 * than on every poll.
	 */
	private boolean						mIsNotify = false;
	/**
	 * Fare and tip parsed from the third and fourth colon-separated fields of a DROPPED OFF
	 * status. pay() hands them to PaymentActivity. Each is reset to 0.0 when its field cannot be
	 * parsed as a number.
	 */
	private double						mFare = 0.0;
	private double						mTip = 0.0;
	
	/**
	 * Created on the main thread during activity construction, so the posted runnable runs on the
	 * UI thread, which is where AsyncTask.execute is called.
	 */
	private Handler						mHandler = new Handler();
	/**
	 * One poll step. Each task's onPostExecute reposts this runnable, so as long as only that path
	 * posts it, one request is in flight at a time. An exception thrown while starting a task is
	 * swallowed, and then nothing reposts, so the loop stops.
	 */
	private Runnable					mUpdatingProcess = new Runnable() {
		public void run() {
			// a task that ends after onDestroy reposts this; the loop ends with the activity
			if (isDestroyed()) {
				return;
			}
			try {
				if (TextUtils.isEmpty(mOrderSummary)) {
					OrderInfoTask orderInfoTask = new OrderInfoTask();
					orderInfoTask.execute((Void)null);
				} else {
					TrackingTask trackingTask = new TrackingTask();
					trackingTask.execute((Void)null);
				}
			} catch (Exception ex) {
				
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView, or Android throws; it
		// enables the title-bar spinner that TrackingTask switches on and off.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.tracking);
		
		mTrackingView = findViewById(R.id.tracking_view);
		mDistanceView = (TextView) findViewById(R.id.distance);
		mDurationView = (TextView) findViewById(R.id.duration);
		// The distance/duration panel stays hidden until DistanceDurationTask returns at least one
		// route.
		mTrackingView.setVisibility(TextView.GONE);
		mOrderInfoView = (TextView) findViewById(R.id.order_info);
		
		// Every marker, camera and clear call in this class goes through this one map instance.
		mGoogleMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView)).getMap();
		
		ImageButton locationButton = (ImageButton) findViewById(R.id.current_location_button);
		locationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				moveToLocation();
			}
		});
		mCancelButton = (Button) findViewById(R.id.cancel_button);
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelOrder();
			}
		});
		// The cancel, message and pay buttons all start hidden; each poll result sets their
		// visibility from the status, the driver id and the fare.
		mCancelButton.setVisibility(View.GONE);
		mMessageButton = (Button) findViewById(R.id.message_button);
		mMessageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMessage();
			}
		});
		mMessageButton.setVisibility(View.GONE);
		mPayButton = (Button) findViewById(R.id.pay_button);
		mPayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pay();
			}
		});
		mPayButton.setVisibility(View.GONE);

		mLocationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		Criteria appCriteria = new Criteria();
		appCriteria.setPowerRequirement(Criteria.POWER_MEDIUM);
		appCriteria.setAccuracy(Criteria.ACCURACY_FINE);
		// Picks the best enabled provider for fine accuracy at medium power. Minimums of 0 ms and
		// 0 m deliver every fix to onLocationChanged.
		String bestProvider = mLocationManager.getBestProvider(appCriteria, true);
		if (bestProvider != null) {
			mLocationManager.requestLocationUpdates(bestProvider, 0, 0, this);
		}
		// The warning appears if either the GPS or the network provider is off, so both must be on
		// to skip it. OK opens the system location settings, and touching outside does not dismiss
		// the dialog.
		if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
			!mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			AlertDialog.Builder warningAlert = new AlertDialog.Builder(this);
			warningAlert.setTitle(R.string.no_location_services);
			warningAlert.setMessage(R.string.prompt_location_services);
			warningAlert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent gpsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(gpsIntent);
				}
			});
			AlertDialog confirmDialog = warningAlert.create();
			confirmDialog.setCanceledOnTouchOutside(false);
			confirmDialog.show();
		}
		
		mGoogleMap.clear();
		
		// Starts the loop at once; the first run goes to OrderInfoTask because mOrderSummary is
		// still empty.
		mHandler.postDelayed(mUpdatingProcess, 0);
	}
	
	@Override
	protected void onDestroy() {
		// Removes any pending poll so the runnable is not run again from the queue once the
		// activity is gone.
		mHandler.removeCallbacks(mUpdatingProcess);
		mLocationManager.removeUpdates(this);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return EBController.getInstance().showMenu(this, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return EBController.getInstance().clickMenu(this, item);
	}
	
	/**
	 * Back is swallowed, so this screen is left only through the menu or the flows below that
	 * start another activity.
	 */
	@Override
	public void onBackPressed() {
		// prevent the back button functionality
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Returning true marks the back key as consumed, so the system does not also act on it;
		// every other key gets the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
			result = true;
		}else {
			result = super.onKeyDown(keyCode, event);	
		}
		return result ;
	}
	
	@Override
	public void onLocationChanged(Location location) {
		mLocation = location;
	}
	
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
	
	@Override
	public void onProviderEnabled(String provider) {
		
	}
	
	@Override
	public void onProviderDisabled(String provider) {
		
	}
	
	/**
	 * Asks for confirmation before starting CancelOrderTask. The result is only shown as a
	 * message, and the polling loop keeps running, so the next poll shows the new status.
	 */
	private void cancelOrder() {
		AlertDialog.Builder warningAlert = new AlertDialog.Builder(this);
		warningAlert.setMessage(R.string.confirm_cancel_order);
		warningAlert.setCancelable(true);
		warningAlert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				//CANCEL_ORDER via web service
				(new CancelOrderTask()).execute((Void)null);
			}
		});
		warningAlert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog confirmAlert = warningAlert.create();
		confirmAlert.show();
	}
	
	/**
	 * Posts token, user id, email, order id and reservation id as JSON to the cancel endpoint. It
	 * returns 0 when the server's error field is 0, the server's error code otherwise, 7 when
	 * there is no current order, and -1 on an HTTP or parse failure. For the last case it keeps a
	 * readable message for onPostExecute.
	 */
	private class CancelOrderTask extends AsyncTask<Void, Void, Integer> {
		private static final String TAG = "CancelOrderTask";
		
		private ProgressDialog						mWaitingDialog;
		private String								mErrorMessage = "";
		
		protected void onPreExecute() {
			super.onPreExecute();
			this.mWaitingDialog = new ProgressDialog(TrackingActivity.this);
			this.mWaitingDialog.setMessage(TrackingActivity.this.getResources().getString(R.string.sending));
			this.mWaitingDialog.setCancelable(false);
			this.mWaitingDialog.setCanceledOnTouchOutside(false);
			this.mWaitingDialog.show();
		}
		
		protected Integer doInBackground(Void... params) {
			try {
				Order order = EBController.getInstance().getOrder();
				if (order == null) {
					return 7;
				}
				
				String url = "https://booking-api.example/reservation/v1/cancelride";
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("token", EBController.getInstance().getToken());
				jsonObj.put("user_id", EBController.getInstance().getUserID());
				jsonObj.put("email", EBController.getInstance().getUsername());
				jsonObj.put("order_id", order.getOrderID());
				jsonObj.put("reservation_id", order.getReservationID());
				StringEntity entityRequest = new StringEntity(jsonObj.toString(), "UTF-8");
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(url);
				httpPost.setHeader("Content-Type", "application/json");
				httpPost.setEntity(entityRequest);
				HttpResponse response = httpClient.execute(httpPost);
				StatusLine status = response.getStatusLine();
				// Only an HTTP 200 body is parsed as JSON; any other status keeps its reason
				// phrase as the message.
				if (status.getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
					InputStream content = entity.getContent();
					try {
						Reader reader = new InputStreamReader(content);
						GsonBuilder gsonBuilder = new GsonBuilder();
						Gson gson = gsonBuilder.create();
						BaseResponse responseJson = gson.fromJson(reader, BaseResponse.class);
						if (responseJson.error == 0) {
							return 0;
						} else {
							this.mErrorMessage = responseJson.message;
							return responseJson.error;
						}
					} catch (Exception ex) {
						Log.e(TAG, "Failed to parse JSON due to: " + ex);
						this.mErrorMessage = ex.getLocalizedMessage();
					} finally {
						content.close();
					}
				} else {
					Log.e(TAG, "Server responded with status code: " + status.getStatusCode());
					this.mErrorMessage = status.getReasonPhrase();
				}
			} catch (Exception ex) {
				Log.e(TAG, "Failed to send HTTP POST request due to: " + ex);
				// Any exception outside the parse block, such as building the JSON or the network
				// call, is reported with the generic connect_failed string.
				this.mErrorMessage = TrackingActivity.this.getResources().getString(R.string.connect_failed);
			}
			return -1;
		}
		
		protected void onPostExecute(final Integer success) {
			super.onPostExecute(success);
			this.mWaitingDialog.dismiss();
			// For result 7, mErrorMessage was never set, so the initial empty string is what gets
			// shown.
			if (success == 0) {
				Helper.getInstance().showMessage(TrackingActivity.this, R.string.request_sent);
			} else {
				Helper.getInstance().showMessage(TrackingActivity.this, this.mErrorMessage);
			}
		}
	}
	
	/**
	 * Rating dialog that cannot be cancelled. The star value is truncated to an int, so 3.5 stars
	 * becomes 3. A rating of 0 skips the server, clears the current order and returns to
	 * MainActivity.
	 */
	private void rateOrder() {
		LayoutInflater inflater = LayoutInflater.from(this);
		final View viewRate = inflater.inflate(R.layout.rating,	null);

		AlertDialog.Builder rateAlert = new AlertDialog.Builder(this);
		rateAlert.setMessage(R.string.rate);
		rateAlert.setView(viewRate);
		rateAlert.setCancelable(false);

		// Both views come from the inflated rating layout; the OK listener reads them only when
		// pressed.
		final RatingBar ratingBar = (RatingBar)viewRate.findViewById(R.id.rating);
		final EditText commentView = (EditText)viewRate.findViewById(R.id.comment);
	
		rateAlert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				int rate = (int)ratingBar.getRating();
				if (rate > 0) {
					String comment = commentView.getText().toString();
					(new RateOrderTask(rate, comment)).execute((Void)null);
				} else {
					EBController.getInstance().setOrder(null);
					Helper.getInstance().startActivity(TrackingActivity.this, MainActivity.class, true, null);
				}
			}
		});

		AlertDialog rateDialog = rateAlert.create();
		rateDialog.show();
	}
	
	/**
	 * Same request and response pattern as CancelOrderTask, with rating and comment added to the
	 * JSON body. On success it clears the shared order and goes to MainActivity; otherwise it
	 * shows the error and the dialog flow ends.
	 */
	private class RateOrderTask extends AsyncTask<Void, Void, Integer> {
		private static final String TAG = "RateOrderTask";
		
		private ProgressDialog						mWaitingDialog;
		private String								mErrorMessage = "";
		private int									mRating = 0;
		private String								mComment = "";
		
		RateOrderTask(int rating, String comment) {
			this.mRating = rating;
			this.mComment = comment;
		}
		
		protected void onPreExecute() {
			super.onPreExecute();
			this.mWaitingDialog = new ProgressDialog(TrackingActivity.this);
			this.mWaitingDialog.setMessage(TrackingActivity.this.getResources().getString(R.string.saving));
			this.mWaitingDialog.setCancelable(false);
			this.mWaitingDialog.setCanceledOnTouchOutside(false);
			this.mWaitingDialog.show();
		}
		
		protected Integer doInBackground(Void... params) {
			try {
				Order order = EBController.getInstance().getOrder();
				if (order == null) {
					return 7;
				}
				
				String url = "https://booking-api.example/reservation/v1/rate";
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("token", EBController.getInstance().getToken());
				jsonObj.put("user_id", EBController.getInstance().getUserID());
				jsonObj.put("email", EBController.getInstance().getUsername());
				jsonObj.put("order_id", order.getOrderID());
				jsonObj.put("reservation_id", order.getReservationID());
				jsonObj.put("rating", this.mRating);
				jsonObj.put("comment", this.mComment);
				StringEntity entityRequest = new StringEntity(jsonObj.toString(), "UTF-8");
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(url);
				httpPost.setHeader("Content-Type", "application/json");
				httpPost.setEntity(entityRequest);
				HttpResponse response = httpClient.execute(httpPost);
				StatusLine status = response.getStatusLine();
				if (status.getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
					InputStream content = entity.getContent();
					try {
						Reader reader = new InputStreamReader(content);
						GsonBuilder gsonBuilder = new GsonBuilder();
						Gson gson = gsonBuilder.create();
						BaseResponse responseJson = gson.fromJson(reader, BaseResponse.class);
						if (responseJson.error == 0) {
							return 0;
						} else {
							this.mErrorMessage = responseJson.message;
							return responseJson.error;
						}
					} catch (Exception ex) {
						Log.e(TAG, "Failed to parse JSON due to: " + ex);
						this.mErrorMessage = ex.getLocalizedMessage();
					} finally {
						content.close();
					}
				} else {
					Log.e(TAG, "Server responded with status code: " + status.getStatusCode());
					this.mErrorMessage = status.getReasonPhrase();
				}
			} catch (Exception ex) {
				Log.e(TAG, "Failed to send HTTP POST request due to: " + ex);
				this.mErrorMessage = TrackingActivity.this.getResources().getString(R.string.connect_failed);
			}
			return -1;
		}
		
		@Override
		protected void onPostExecute(final Integer success) {
			super.onPostExecute(success);
			this.mWaitingDialog.dismiss();
			if (success == 0) {
				// onPostExecute already runs on the UI thread, so this only defers clearing the
				// order and navigating to a later message on the same thread.
				TrackingActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						EBController.getInstance().setOrder(null);
						Helper.getInstance().startActivity(TrackingActivity.this, MainActivity.class, true, null);
					}
				});
			} else {
				Helper.getInstance().showMessage(TrackingActivity.this, this.mErrorMessage);
			}
		}
	}
	
	/**
	 * The positive button gets a null listener here only so the builder creates it. It is replaced
	 * in onShow with a listener that does not dismiss by itself, which lets empty input be
	 * rejected while the dialog stays open.
	 */
	private void sendMessage() {
		AlertDialog.Builder sendMsgAlert = new AlertDialog.Builder(this);
		sendMsgAlert.setTitle(R.string.title_send_message);
	
		// Set up the input
		final EditText input = new EditText(this);
		// Specify the type of input expected
		input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		sendMsgAlert.setView(input);
		sendMsgAlert.setCancelable(false);
		sendMsgAlert.setPositiveButton(android.R.string.ok, null);
		sendMsgAlert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		final AlertDialog dialog = sendMsgAlert.create();
		// Override the onClick to do custom validation in ALERT
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
		    @Override
		    public void onShow(DialogInterface targetDialog) {
		        // getButton returns the button only once the dialog has been shown, which is why
		        // the replacement listener is attached in onShow.
		        Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		        if (okButton != null) {
		        	okButton.setOnClickListener(new View.OnClickListener() {
		                @Override
		                public void onClick(View view) {
		                	// Whitespace-only input is rejected through trim(), but the untrimmed
		                	// text is what gets sent.
		                	if (TextUtils.isEmpty(input.getText().toString().trim())) {
		                		Helper.getInstance().showMessage(TrackingActivity.this, R.string.invalid_message);
		                	} else {
		                		Order order = EBController.getInstance().getOrder();
		        				// With no current order, nothing is sent and the dialog stays
		        				// open.
		        				if (order != null) {
		        					SendMessageTask messageTask = new SendMessageTask(input.getText().toString(), order.getDriverID());
			        				messageTask.execute((Void)null);
		        					dialog.dismiss();
		        				}
		                	}
		                }
		        	});
		        }
		    }
		});
		dialog.show();
	}
	
	/**
	 * Opens MessagesActivity with the driver id, but only when there is a current order and its
	 * driver id is positive; otherwise the tap does nothing.
	 */
	private void showMessage() {
		Order order = EBController.getInstance().getOrder();
		if (order != null) {
			if (order.getDriverID() > 0) {
				Bundle bundle = new Bundle();
				bundle.putLong("driver_id", order.getDriverID());
				Helper.getInstance().startActivity(this, MessagesActivity.class, false, bundle);
			}
		}
	}
	
	/**
	 * Posts token, user id, email, driver id and message text. Unlike the other tasks it does not
	 * read the current order, so it never returns 7. The result codes are otherwise the same as
	 * CancelOrderTask.
	 */
	public class SendMessageTask extends AsyncTask<Void, Void, Integer> {
		private static final String TAG = "SendMessageTask";
		
		private ProgressDialog						mWaitingDialog;
		private String								mErrorMessage = "";
		private String								mMessage = "";
		private long								mDriverID = 0;
		
		SendMessageTask(String message, long driverID) {
			this.mMessage = message;
			this.mDriverID = driverID;
		}
		
		protected void onPreExecute() {
			super.onPreExecute();
			this.mWaitingDialog = new ProgressDialog(TrackingActivity.this);
			this.mWaitingDialog.setMessage(TrackingActivity.this.getResources().getString(R.string.sending));
			this.mWaitingDialog.setCancelable(false);
			this.mWaitingDialog.setCanceledOnTouchOutside(false);
			this.mWaitingDialog.show();
		}
		
		protected Integer doInBackground(Void... params) {
			try {
				String url = "https://booking-api.example/reservation/v1/message";
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("token", EBController.getInstance().getToken());
				jsonObj.put("user_id", EBController.getInstance().getUserID());
				jsonObj.put("email", EBController.getInstance().getUsername());
				jsonObj.put("driver_id", this.mDriverID);
				jsonObj.put("message", this.mMessage);
				StringEntity entityRequest = new StringEntity(jsonObj.toString(), "UTF-8");
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(url);
				httpPost.setHeader("Content-Type", "application/json");
				httpPost.setEntity(entityRequest);
				HttpResponse response = httpClient.execute(httpPost);
				StatusLine status = response.getStatusLine();
				if (status.getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
					InputStream content = entity.getContent();
					try {
						Reader reader = new InputStreamReader(content);
						GsonBuilder gsonBuilder = new GsonBuilder();
						Gson gson = gsonBuilder.create();
						BaseResponse responseJson = gson.fromJson(reader, BaseResponse.class);
						if (responseJson.error == 0) {
							return 0;
						} else {
							this.mErrorMessage = responseJson.message;
							return responseJson.error;
						}
					} catch (Exception ex) {
						Log.e(TAG, "Failed to parse JSON due to: " + ex);
						this.mErrorMessage = ex.getLocalizedMessage();
					} finally {
						content.close();
					}
				} else {
					Log.e(TAG, "Server responded with status code: " + status.getStatusCode());
					this.mErrorMessage = status.getReasonPhrase();
				}
			} catch (Exception ex) {
				Log.e(TAG, "Failed to send HTTP POST request due to: " + ex);
				this.mErrorMessage = TrackingActivity.this.getResources().getString(R.string.connect_failed);
			}
			return -1;
		}
		
		protected void onPostExecute(final Integer success) {
			super.onPostExecute(success);
			this.mWaitingDialog.dismiss();
			if (success == 0) {
				Helper.getInstance().showMessage(TrackingActivity.this, R.string.message_sent);
			} else {
				Helper.getInstance().showMessage(TrackingActivity.this, this.mErrorMessage);
			}
		}
	}
	
	/**
	 * Passes the fare and tip parsed by the last poll under the keys FARE and TIP.
	 */
	private void pay() {
		Bundle bundle = new Bundle();
		bundle.putDouble("FARE", this.mFare);
		bundle.putDouble("TIP", this.mTip);
		Helper.getInstance().startActivity(this, PaymentActivity.class, true, bundle);
	}
	
	/**
	 * Fetches the full order, copies its ids, name, phone and driver id back into the shared
	 * Order, and stores it in mOrderInfo. onPostExecute then builds the summary, sets the buttons
	 * and places the pickup marker. It uses a modal dialog, so input is blocked until the first
	 * load finishes.
	 */
	private class OrderInfoTask extends AsyncTask<Void, Void, Integer> {
		private static final String TAG = "OrderInfoTask";
		
		private ProgressDialog						mWaitingDialog;
		private String								mErrorMessage = "";
		
		protected void onPreExecute() {
			super.onPreExecute();
			this.mWaitingDialog = new ProgressDialog(TrackingActivity.this);
			this.mWaitingDialog.setMessage(TrackingActivity.this.getResources().getString(R.string.loading));
			this.mWaitingDialog.setCancelable(false);
			this.mWaitingDialog.setCanceledOnTouchOutside(false);
			this.mWaitingDialog.show();
		}
		
		protected Integer doInBackground(Void... params) {
			try {
				Order order = EBController.getInstance().getOrder();
				if (order == null) {
					return 7;
				}
				
				String url = "https://booking-api.example/reservation/v1/rideinfo";
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("token", EBController.getInstance().getToken());
				jsonObj.put("user_id", EBController.getInstance().getUserID());
				jsonObj.put("email", EBController.getInstance().getUsername());
				jsonObj.put("order_id", order.getOrderID());
				jsonObj.put("reservation_id", order.getReservationID());
				StringEntity entityRequest = new StringEntity(jsonObj.toString(), "UTF-8");
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(url);
				httpPost.setHeader("Content-Type", "application/json");
				httpPost.setEntity(entityRequest);
				HttpResponse response = httpClient.execute(httpPost);
				StatusLine status = response.getStatusLine();
				if (status.getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
					InputStream content = entity.getContent();
					try {
						Reader reader = new InputStreamReader(content);
						GsonBuilder gsonBuilder = new GsonBuilder();
						Gson gson = gsonBuilder.create();
						OrderInfoResponse responseJson = gson.fromJson(reader, OrderInfoResponse.class);
						if (responseJson.error == 0) {
							// An error of 0 with no order object still returns 0.
							if (responseJson.order != null) {
								order.setOrderID(responseJson.order.order_id);
								order.setReservationID(responseJson.order.reservation_id);
								order.setName(responseJson.order.passenger_name);
								order.setPhone(responseJson.order.passenger_phone);
								order.setDriverID(responseJson.order.driver_id);
								EBController.getInstance().setOrder(order);
								TrackingActivity.this.mOrderInfo = responseJson.order;
							}
							return 0;
						} else {
							this.mErrorMessage = responseJson.message;
							return responseJson.error;
						}
					} catch (Exception ex) {
						Log.e(TAG, "Failed to parse JSON due to: " + ex);
						this.mErrorMessage = ex.getLocalizedMessage();
					} finally {
						content.close();
					}
				} else {
					Log.e(TAG, "Server responded with status code: " + status.getStatusCode());
					this.mErrorMessage = status.getReasonPhrase();
				}
			} catch (Exception ex) {
				Log.e(TAG, "Failed to send HTTP POST request due to: " + ex);
				this.mErrorMessage = TrackingActivity.this.getResources().getString(R.string.connect_failed);
			}
			return -1;
		}
		
		@Override
		protected void onPostExecute(final Integer nResult) {
			super.onPostExecute(nResult);
			this.mWaitingDialog.dismiss();
			if (nResult == 0 && mOrderInfo == null) {
				// no order in the reply yet: ask again after the normal interval
				mHandler.postDelayed(mUpdatingProcess, UPDATE_INTERVAL);
			} else if (nResult == 0) {
				TrackingActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						String orderInfo = "";
						// Shows the order number when it is positive, otherwise the reservation
						// number. TrackingTask later looks for this "Reservation #: " prefix to
						// swap in the order number.
						if (mOrderInfo.order_id > 0) {
							orderInfo += "Order #: " + mOrderInfo.order_id;
						} else {
							orderInfo += "Reservation #: " + mOrderInfo.reservation_id;
						}
						if (!TextUtils.isEmpty(mOrderInfo.passenger_name)) {
							orderInfo += "\nName: " + mOrderInfo.passenger_name;
						}
						if (!TextUtils.isEmpty(mOrderInfo.passenger_phone)) {
							orderInfo += "\nPhone: " + mOrderInfo.passenger_phone;
						}
						// Joins the address parts through Helper. When the result is empty it
						// falls back to raw coordinates, which %f prints with six decimals, for
						// example Lat=40.712800, Lng=-74.006000.
						String addrString = Helper.getInstance().concatenateStrings(mOrderInfo.pickup_address1, mOrderInfo.pickup_address2, mOrderInfo.pickup_city, mOrderInfo.pickup_state, mOrderInfo.pickup_zipcode);
						if (addrString.length() > 0) {
							orderInfo += "\nPickup Address: " + addrString;
						} else {
							if (mOrderInfo.pickup_location != null) {
								orderInfo += "\nPickup Address: " + String.format("Lat=%f, Lng=%f", mOrderInfo.pickup_location.latitude, mOrderInfo.pickup_location.longitude);
							}
						}
						addrString = Helper.getInstance().concatenateStrings(mOrderInfo.dropoff_address1, mOrderInfo.dropoff_address2, mOrderInfo.dropoff_city, mOrderInfo.dropoff_state, mOrderInfo.dropoff_zipcode);
						if (addrString.length() > 0) {
							orderInfo += "\nDropoff Address: " + addrString;
						} else {
							if (mOrderInfo.dropoff_location != null) {
								orderInfo += "\nDropoff Address: " + String.format("Lat=%f, Lng=%f", mOrderInfo.dropoff_location.latitude, mOrderInfo.dropoff_location.longitude);
							}
						}
						// An empty pickup time is shown as NOW; otherwise the T between the date
						// and time parts is replaced by a space.
						if (TextUtils.isEmpty(mOrderInfo.pickup_time)) {
							orderInfo += "\nPickup Time: NOW";
						} else {
							orderInfo += "\nPickup Time: " + mOrderInfo.pickup_time.replace('T', ' ');
						}
						orderInfo += "\n# of Passengers: " + mOrderInfo.passenger_count;
						if (mOrderInfo.driver_attributes != null) {
							if (mOrderInfo.driver_attributes.size() > 0) {
								String driverAttributes = "";
								// Joins attribute names with commas: names A, B and C give "A, B,
								// C", because the separator is added only once the string is
								// non-empty.
								for (EBAttribute attr : mOrderInfo.driver_attributes) {
									if (!TextUtils.isEmpty(driverAttributes)) {
										driverAttributes += ", ";
									}
									driverAttributes += attr.name;
								}
								orderInfo += "\nDriver Attr.: " + driverAttributes;
							}
						}
						if (mOrderInfo.vehicle_attributes != null) {
							if (mOrderInfo.vehicle_attributes.size() > 0) {
								String vehicleAttributes = "";
								for (EBAttribute attr : mOrderInfo.vehicle_attributes) {
									if (!TextUtils.isEmpty(vehicleAttributes)) {
										vehicleAttributes += ", ";
									}
									vehicleAttributes += attr.name;
								}
								orderInfo += "\nVehicle Attr.: " + vehicleAttributes;
							}
						}
						if (!TextUtils.isEmpty(mOrderInfo.note)) {
							orderInfo += "\nNote: " + mOrderInfo.note;
						}
						// The summary is saved before the status, fare and tip lines are added, so
						// those are rebuilt fresh on every poll.
						mOrderSummary = orderInfo;
						
						String orderStatus = Helper.getInstance().formatOrderStatus(mOrderInfo.status);
						if (orderStatus.length() > 0) {
							orderInfo += "\nStatus: " + orderStatus;
						}
						if (mOrderInfo.driver_id > 0) {
							mMessageButton.setVisibility(View.VISIBLE);
						} else {
							mMessageButton.setVisibility(View.GONE);
						}
						// Cancel is offered only while the formatted status starts with UNASSIGN
						// or ASSIGN. startsWith("ASSIGN") does not match "UNASSIGN", which is why
						// both tests are needed.
						if (orderStatus.startsWith("UNASSIGN") || orderStatus.startsWith("ASSIGN")) {
							mCancelButton.setVisibility(View.VISIBLE);
						} else {
							mCancelButton.setVisibility(View.GONE);
						}
						
						// The raw status is split on colons. For example, "DROPPED
						// OFF:a:12.50:2.00" gives four parts: fare 12.50 from index 2 and tip 2.00
						// from index 3. The pay button is shown only for a positive fare, and this
						// branch never hides it.
						if (mOrderInfo.status.startsWith("DROPPED OFF:")) {
							String[] statusParts = mOrderInfo.status.split(":");
							if (statusParts.length > 2) {
								try {
									mFare = Double.valueOf(statusParts[2]);
									if (mFare > 0.0) {
										orderInfo += "\nFARE: " + Helper.getInstance().formatFullCurrency(mFare);
										mPayButton.setVisibility(View.VISIBLE);
									}
								} catch (Exception ex) {
									mFare = 0.0;
								}
							}
							if (statusParts.length > 3) {
								try {
									mTip = Double.valueOf(statusParts[3]);
									if (mTip > 0.0) {
										orderInfo += "\nTIP: " + Helper.getInstance().formatFullCurrency(mTip);
									}
								} catch (Exception ex) {
									mTip = 0.0;
								}
							}
						} else { 
							mPayButton.setVisibility(View.GONE);
						}
						
						mOrderInfoView.setText(orderInfo);
						
						// The pickup location becomes the user marker, and the camera zooms to
						// five levels below the map's maximum around it.
						if (mOrderInfo.pickup_location != null) {
							LatLng me = new LatLng(mOrderInfo.pickup_location.latitude, mOrderInfo.pickup_location.longitude);
							if (mMeMarker == null) {
								mMeMarker = mGoogleMap.addMarker(new MarkerOptions()
									.position(me)
									.icon(BitmapDescriptorFactory.fromResource(R.drawable.user)));
							} else {
								mMeMarker.setPosition(me);
							}
							CameraUpdate camera = CameraUpdateFactory.newLatLngZoom(me, (mGoogleMap.getMaxZoomLevel() - 5.0f));
							mGoogleMap.stopAnimation();
							mGoogleMap.animateCamera(camera);
						}
						
						// get tracking info shortly
						mHandler.postDelayed(mUpdatingProcess, 10);
					}
				});
			} else if (nResult == 5) {
				// Result 5 offers the rating dialog only if an order still exists. No repost
				// happens on this path, so the polling loop ends here.
				if (EBController.getInstance().getOrder() != null) {
					TrackingActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							AlertDialog.Builder promptAlert = new AlertDialog.Builder(TrackingActivity.this);
							promptAlert.setMessage(R.string.prompt_rate);
							promptAlert.setCancelable(false);
							promptAlert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
									EBController.getInstance().setOrder(null);
									Helper.getInstance().startActivity(TrackingActivity.this, MainActivity.class, true, null);
								}
							});
							promptAlert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
									rateOrder();
								}
							});
							AlertDialog promptDialog = promptAlert.create();
							promptDialog.show();
						}
					});
				}
			} else {
				// Any other result shows the error and retries the order-info fetch after 10 ms.
				// Because mOrderSummary is still empty, the next run repeats OrderInfoTask.
				Helper.getInstance().showMessage(TrackingActivity.this, this.mErrorMessage);
				// on error, retry shortly
				mHandler.postDelayed(mUpdatingProcess, 10);
			}
		}
	}
	
	/**
	 * Uses the title-bar spinner instead of a modal dialog because it runs every UPDATE_INTERVAL.
	 * On success it keeps the record for onPostExecute and returns 0. Failure codes match the
	 * other tasks.
	 */
	private class TrackingTask extends AsyncTask<Void, Void, Integer> {
		private static final String TAG = "TrackingTask";
		
		private EBTrackingRecord					mTrackingRecord;
		private String								mErrorMessage = "";
		
		protected void onPreExecute() {
			super.onPreExecute();
			setProgressBarIndeterminateVisibility(true);
		}
		
		protected Integer doInBackground(Void... params) {
			try {
				Order order = EBController.getInstance().getOrder();
				if (order == null) {
					return 7;
				}
				
				String url = "https://booking-api.example/reservation/v1/track";

				JSONObject jsonObj = new JSONObject();
				jsonObj.put("token", EBController.getInstance().getToken());
				jsonObj.put("user_id", EBController.getInstance().getUserID());
				jsonObj.put("email", EBController.getInstance().getUsername());
				jsonObj.put("order_id", order.getOrderID());
				jsonObj.put("reservation_id", order.getReservationID());
				StringEntity entityRequest = new StringEntity(jsonObj.toString(), "UTF-8");
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(url);
				httpPost.setHeader("Content-Type", "application/json");
				httpPost.setEntity(entityRequest);
				HttpResponse response = httpClient.execute(httpPost);
				StatusLine status = response.getStatusLine();
				if (status.getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
					InputStream content = entity.getContent();
					try {
						Reader reader = new InputStreamReader(content);
						GsonBuilder gsonBuilder = new GsonBuilder();
						Gson gson = gsonBuilder.create();
						TrackingResponse responseJson = gson.fromJson(reader, TrackingResponse.class);
						if (responseJson.error == 0) {
							this.mTrackingRecord = responseJson.trackingRecord;
							// When only a reservation is known, the order id is taken from the
							// record at once, so the next request carries it.
							if (mTrackingRecord != null && order.getReservationID() > 0 && order.getOrderID() <= 0) {
								order.setOrderID(mTrackingRecord.order_id);
							}
							return 0;
						} else {
							this.mErrorMessage = responseJson.message;
							return responseJson.error;
						}
					} catch (Exception ex) {
						Log.e(TAG, "Failed to parse JSON due to: " + ex);
						this.mErrorMessage = ex.getLocalizedMessage();
					} finally {
						content.close();
					}
				} else {
					Log.e(TAG, "Server responded with status code: " + status.getStatusCode());
					this.mErrorMessage = status.getReasonPhrase();
				}
			} catch (Exception ex) {
				Log.e(TAG, "Failed to send HTTP POST request due to: " + ex);
				this.mErrorMessage = TrackingActivity.this.getResources().getString(R.string.connect_failed);
			}
			return -1;
		}
		
		@Override
		protected void onPostExecute(final Integer nResult) {
			super.onPostExecute(nResult);
			setProgressBarIndeterminateVisibility(false);
			if (nResult == 0) {
				
				// A 0 result with no record only waits another interval before polling again.
				if (this.mTrackingRecord != null) {
					TrackingActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						String orderInfo = mOrderSummary;
						// case when order is paid with card, we might use reservation # to view order
						if ((mTrackingRecord.reservation_id > 0) && (mTrackingRecord.order_id > 0) && orderInfo.startsWith("Reservation")) {
							// Turns, for example, "Reservation #: 55" into "Order #: 901" and
							// stores the change, so later polls start from the order-number form
							// and the swap happens once.
							orderInfo = orderInfo.replace("Reservation #: " + mTrackingRecord.reservation_id, "Order #: " + mTrackingRecord.order_id);
							mOrderSummary = orderInfo;
						}
						if (mTrackingRecord.driver_id > 0) {
							mMessageButton.setVisibility(View.VISIBLE);
						} else {
							mMessageButton.setVisibility(View.GONE);
						}
						if (!TextUtils.isEmpty(mTrackingRecord.driver_name)) {
							orderInfo += "\nDriver: " + mTrackingRecord.driver_name;
						}
						if (!TextUtils.isEmpty(mTrackingRecord.vehicle_id)) {
							orderInfo += "\nVehicle: " + mTrackingRecord.vehicle_id;
						}
						
						// The same UNASSIGN/ASSIGN test and DROPPED OFF parsing as OrderInfoTask
						// are repeated here against the tracking record's status.
						String orderStatus = Helper.getInstance().formatOrderStatus(mTrackingRecord.status);
						if (orderStatus.length() > 0) {
							orderInfo += "\nStatus: " + orderStatus;
						}
						
						if (orderStatus.startsWith("UNASSIGN") || orderStatus.startsWith("ASSIGN")) {
							mCancelButton.setVisibility(View.VISIBLE);
						} else {
							mCancelButton.setVisibility(View.GONE);
						}
						
						if (mTrackingRecord.status.startsWith("DROPPED OFF:")) {
							String[] statusParts = mTrackingRecord.status.split(":");
							if (statusParts.length > 2) {
								try {
									mFare = Double.valueOf(statusParts[2]);
									if (mFare > 0.0) {
										orderInfo += "\nFARE: " + Helper.getInstance().formatFullCurrency(mFare);
										mPayButton.setVisibility(View.VISIBLE);
									}
								} catch (Exception ex) {
									mFare = 0.0;
								}
							}
							if (statusParts.length > 3) {
								try {
									mTip = Double.valueOf(statusParts[3]);
									if (mTip > 0.0) {
										orderInfo += "\nTIP: " + Helper.getInstance().formatFullCurrency(mTip);
									}
								} catch (Exception ex) {
									mTip = 0.0;
								}
							}
						} else { 
							mPayButton.setVisibility(View.GONE);
						}
						
						mOrderInfoView.setText(orderInfo);
						
						Order order = EBController.getInstance().getOrder();
						if (order != null) {
							// Fires on the poll where the stored driver id first becomes positive.
							// Because the driver id is saved at the end of this run, later polls
							// do not repeat it. The notify_assign setting defaults to true, and
							// notification id 0 means a newer notification replaces an older one.
							if ((order.getDriverID() <= 0) && (mTrackingRecord.driver_id > 0)) {
								if (SettingService.getInstance(TrackingActivity.this).getBoolean("notify_assign", true)) {
									Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
									Notification notification = new Notification.Builder(TrackingActivity.this)
										.setContentTitle(TrackingActivity.this.getResources().getString(R.string.driver_assigned))
										.setSmallIcon(R.drawable.ic_launcher)
										.setSound(soundUri)
										.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
										.build();
									NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
									notificationManager.notify(0, notification);
								}
							}
						}
						
						// Update map
						
						if (mTrackingRecord.location != null) {
							LatLng vehiclePos = new LatLng(mTrackingRecord.location.latitude, mTrackingRecord.location.longitude);
							if (mVehicleMarker == null) {
								mVehicleMarker = mGoogleMap.addMarker(new MarkerOptions()
									.position(vehiclePos)
									.icon(BitmapDescriptorFactory.fromResource(R.drawable.taxi)));
							} else {
								mVehicleMarker.setPosition(vehiclePos);
							}
							// Once the status is past UNASSIGN/ASSIGN, the user marker is moved
							// onto the vehicle position, so the two markers overlap.
							if (!orderStatus.startsWith("UNASSIGN") && !orderStatus.startsWith("ASSIGN")) {
								if (mMeMarker != null) {
									mMeMarker.setPosition(vehiclePos);
								}
							}
							
							// While the status is ASSIGN, the route from the user marker, if any, to
							// the vehicle is fetched for the distance panel; otherwise the panel is
							// hidden.
							if (orderStatus.startsWith("ASSIGN") && mMeMarker != null) {
								DistanceDurationTask task = new DistanceDurationTask(mMeMarker.getPosition(), mVehicleMarker.getPosition()); 
								task.execute((Void)null);
							} else {
								mTrackingView.setVisibility(TextView.GONE);
							}
							
							CameraUpdate camera = CameraUpdateFactory.newLatLng(vehiclePos);
							mGoogleMap.stopAnimation();
							mGoogleMap.animateCamera(camera);
						}
						
						// Save order with updated order ID and driver ID
						order.setOrderID(mTrackingRecord.order_id);
						order.setDriverID(mTrackingRecord.driver_id);
						// Writing the driver id back into the shared order is what makes the
						// assignment check above see a positive id from the next poll on.
						EBController.getInstance().setOrder(order);
						
						// delay to get tracking info later after few seconds
						mHandler.postDelayed(mUpdatingProcess, UPDATE_INTERVAL);
					}
					});
				} else {
					// no tracking record yet
					mHandler.postDelayed(mUpdatingProcess, UPDATE_INTERVAL);
				}
			} else if (nResult == 5) {
				// Result 5 from tracking shows the same rating prompt. Nothing reposts the
				// runnable, so polling stops until the user answers.
				TrackingActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						AlertDialog.Builder promptAlert = new AlertDialog.Builder(TrackingActivity.this);
						promptAlert.setMessage(R.string.prompt_rate);
						promptAlert.setCancelable(false);
						promptAlert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								EBController.getInstance().setOrder(null);
								Helper.getInstance().startActivity(TrackingActivity.this, MainActivity.class, true, null);
							}
						});
						promptAlert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								rateOrder();
							}
						});
						AlertDialog promptDialog = promptAlert.create();
						promptDialog.show();
					}
				});
			} else {
				// Other failures show the error and keep polling at the normal interval, leaving
				// the order summary intact.
				Helper.getInstance().showMessage(TrackingActivity.this, this.mErrorMessage);
				// on error, retry to get tracking info later
				mHandler.postDelayed(mUpdatingProcess, UPDATE_INTERVAL);
			}
		}
	}
	
	/**
	 * Asks GoogleMapsHelper for routes between two points in the background. It shows the first
	 * route's distance in miles and duration in minutes, and raises the driver-near notification.
	 * Any exception leaves mRoutes null, which hides the panel.
	 */
	private class DistanceDurationTask extends AsyncTask<Void, Void, Void> {
		private LatLng 								mFrom;
		private LatLng								mTo;
		private List<Route>							mRoutes;
		
		DistanceDurationTask(LatLng from, LatLng to) {
			this.mFrom = from;
			this.mTo = to;
		}
		
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		protected Void doInBackground(Void... params) {
			try {
				this.mRoutes = GoogleMapsHelper.getInstance().getRoute(this.mFrom.latitude, this.mFrom.longitude, this.mTo.latitude, this.mTo.longitude);
			} catch (Exception ex) {
				ex.printStackTrace();
				this.mRoutes = null;
			}
			return null;
		}
		
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// onPostExecute already runs on the UI thread, so this only posts the view updates as
			// a later message.
			TrackingActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					if (mRoutes != null && mRoutes.size() > 0) {
						Route route = mRoutes.get(0);
						mDistanceView.setText(Helper.getInstance().formatDistance(Helper.getInstance().toMiles(route.getDistance())));
						mDurationView.setText(Helper.getInstance().formatNumber(Helper.getInstance().toMinutes(route.getDuration())));
						mTrackingView.setVisibility(TextView.VISIBLE);
						// The notify_distance setting defaults to 1.0 mile, and 0 or less turns
						// the alert off. For example, with 1.0 and a route of 0.8 miles,
						// notification 1 fires once and sets mIsNotify. A later route of 1.3 miles
						// clears the flag so that the next approach alerts again.
						float notifyDistance = SettingService.getInstance(TrackingActivity.this).getFloat("notify_distance", 1.0f);
						if (notifyDistance > 0) {
							if (mMeMarker != null) {
								if (Helper.getInstance().toMiles(route.getDistance()) <= notifyDistance) {
									if (!mIsNotify) {
										Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
										Notification notification = new Notification.Builder(TrackingActivity.this)
											.setContentTitle(TrackingActivity.this.getResources().getString(R.string.driver_near_you))
											.setSmallIcon(R.drawable.ic_launcher)
											.setSound(soundUri)
											.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
											.build();
										NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
										notificationManager.notify(1, notification);
										mIsNotify = true;
									}
								} else {
									mIsNotify = false;
								}
							}
						}
					} else {
						mTrackingView.setVisibility(TextView.GONE);
					}
				}
			});
		}
	}
	
	/**
	 * Centres on the user marker, which holds the pickup point or, after assignment, the vehicle
	 * position; it does not use the device location fix. Before the first marker exists it does
	 * nothing.
	 */
	private void moveToLocation() {
		if (mMeMarker != null) {
			CameraUpdate camera = CameraUpdateFactory.newLatLng(mMeMarker.getPosition());
			mGoogleMap.stopAnimation();
			mGoogleMap.animateCamera(camera);
		}
	}
}
