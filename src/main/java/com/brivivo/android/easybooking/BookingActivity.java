/*
 * Collects a taxi booking: it shows the pickup and dropoff addresses from the order held by
 * EBController, prefills the passenger name and phone, lets the user pick a pickup time, and lets
 * them choose driver and vehicle attributes. The attribute lists are fetched by background tasks
 * only when EBController has none cached. Each list is shown as a multi-choice dialog, and the
 * confirmed positions are kept in two index lists. BookingTask reads those positions against the
 * cached lists when it builds the JSON request, so they refer to list order. On success the order
 * receives its ids, and the screen moves to tracking or back to main.
 */
package com.brivivo.android.easybooking;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.tallavel.android.easybooking.R;
import com.brivivo.android.easybooking.common.Helper;
import com.brivivo.android.easybooking.common.Order;
import com.brivivo.android.easybooking.data.AttributesResponse;
import com.brivivo.android.easybooking.data.BookRideResponse;
import com.brivivo.android.easybooking.data.EBAttribute;
import com.brivivo.android.easybooking.data.EBUser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONObject;

public class BookingActivity extends Activity {
	private View mBookingView;
	private View mProgressView;
	private TextView mPickupAddress;
	private TextView mDropoffAddress;
	private EditText mPassengerName;
	private EditText mPassengerPhone;
	private EditText mNote;
	private Spinner mPassengers;
	private Button mPickupTime;
	private Button mDropoffButton;
	private Button mClearButton;
	/**
	 * Positions in EBController's cached driver attribute list that the user confirmed with OK;
	 * the dialog replaces this list as a whole, and BookingTask reads it.
	 */
	private ArrayList<Integer> mIndexDriverAttributes = new ArrayList<Integer>();
	/**
	 * Positions in the cached vehicle attribute list, kept in the same way as
	 * mIndexDriverAttributes.
	 */
	private ArrayList<Integer> mIndexVehicleAttributes = new ArrayList<Integer>();
	/**
	 * Non-null while a booking request runs; bookTaxi ignores OK clicks until onPostExecute sets
	 * it back to null.
	 */
	private BookingTask mTask = null;
	
	/**
	 * Binds the views and wires every button, then fills the form from the shared order and the
	 * stored user.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.booking);
		
		mBookingView = findViewById(R.id.booking_form);
		mProgressView = findViewById(R.id.progressbar);
		mPickupAddress = (TextView)findViewById(R.id.pickup_address);
		mDropoffAddress = (TextView)findViewById(R.id.dropoff_address);
		mPassengerName = (EditText)findViewById(R.id.passenger_name);
		mPassengerPhone = (EditText)findViewById(R.id.passenger_phone);
		mNote = (EditText)findViewById(R.id.note);
		mPassengers = (Spinner)findViewById(R.id.passenger_count);
		mPickupTime = (Button)findViewById(R.id.time_button);
		mPickupTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Defaults to now, so the picker opens at the current time when the button text
				// cannot be parsed; the ParseException is ignored for that reason.
				Date time = new Date();
				try {
					time = Helper.getInstance().parseDate(mPickupTime.getText().toString());
				} catch (ParseException e) { }
				final Calendar calendar = Calendar.getInstance();
			    calendar.setTime(time);
			    // The final true asks for a 24-hour picker. The chosen hour and minute go into the
			    // same calendar, which keeps its date, and the button shows the result through
			    // Helper.formatTime; BookingTask later splits that text at the colon.
			    TimePickerDialog dialog = new TimePickerDialog(BookingActivity.this, 
						new TimePickerDialog.OnTimeSetListener() {
							@Override
							public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
								calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
								calendar.set(Calendar.MINUTE, minute);
								mPickupTime.setText(Helper.getInstance().formatTime(calendar.getTime()));
							}
						}, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
				dialog.show();
			}
		});
		mClearButton = (Button)findViewById(R.id.clear_button);
		mClearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears only the dropoff part of the order: the location becomes null and the
				// text fields become empty strings, then the order is stored back. Nothing happens
				// when there is no order yet.
				Order order = EBController.getInstance().getOrder();
	            if (order != null) {
	                order.setDropoffLocation(null);
	                order.setDropoffAddress("");
	                order.setDropoffCity("");
	                order.setDropoffState("");
	                order.setDropoffZipcode("");
	                order.setDropoffCountry("");
	                mDropoffAddress.setText("");
	                EBController.getInstance().setOrder(order);
	            }
			}
		});
		mDropoffButton = (Button)findViewById(R.id.dropoff_button);
		mDropoffButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the location picker; onResume reloads the order and shows the chosen
				// dropoff when this screen returns.
				Helper.getInstance().startActivity(BookingActivity.this, LocationActivity.class, false, null);
			}
		});
		Button okButton = (Button)findViewById(R.id.ok_button);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bookTaxi();
			}
		});
		Button cancelButton = (Button)findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelRequest();
			}
		});
		Button driverButton = (Button)findViewById(R.id.driver_button);
		driverButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadDriverAttributes();
			}
		});
		Button vehicleButton = (Button)findViewById(R.id.vehicle_button);
		vehicleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadVehicleAttributes();
			}
		});
		
		// Address text is street, city, state and zipcode joined by Helper.concatenateStrings; the
		// country is not shown.
		Order order = EBController.getInstance().getOrder();
		if (order != null) {
			mPickupAddress.setText(Helper.getInstance().concatenateStrings(order.getPickupAddress(), order.getPickupCity(), order.getPickupState(), order.getPickupZipcode()));
			mDropoffAddress.setText(Helper.getInstance().concatenateStrings(order.getDropoffAddress(), order.getDropoffCity(), order.getDropoffState(), order.getDropoffZipcode()));
		}
		EBUser user = EBController.getInstance().getUserInfo();
		if (user != null) {
			mPassengerName.setText(user.name);
		}
		// A stored user phone wins; only when it is missing or empty is the device line number
		// from TelephonyManager used. Both sources may leave the field empty, and bookTaxi then
		// rejects the form.
		if (user != null && !TextUtils.isEmpty(user.phone)) {
			mPassengerPhone.setText(user.phone);
		} else {
			TelephonyManager mgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
			if (mgr != null && !TextUtils.isEmpty(mgr.getLine1Number())) {
				mPassengerPhone.setText(mgr.getLine1Number());
			}
		}
	}
	
	@Override
	protected void onResume() {
        super.onResume();
        // refresh the addresses after picking up the dropoff location.
		Order order = EBController.getInstance().getOrder();
		if (order != null) {
			mPickupAddress.setText(Helper.getInstance().concatenateStrings(order.getPickupAddress(), order.getPickupCity(), order.getPickupState(), order.getPickupZipcode()));
			mDropoffAddress.setText(Helper.getInstance().concatenateStrings(order.getDropoffAddress(), order.getDropoffCity(), order.getDropoffState(), order.getDropoffZipcode()));
		}
	}
	
	/**
	 * Left empty, so the back key does nothing on this screen; the cancel button leaves it and
	 * also drops the order.
	 */
	@Override
	public void onBackPressed() {
	}
	
	/**
	 * Consumes the back key and routes it to the empty onBackPressed; all other keys keep the
	 * default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
     * User cancels this request => Back to main screen
     */
    private void cancelRequest() {
        // Hides the soft keyboard first, but only if a view currently holds focus.
        if (getCurrentFocus() != null) {
        	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        	imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }

    	// Dropping the shared order means the next booking starts without the current addresses or
    	// ids.
    	EBController.getInstance().setOrder(null);
    	Helper.getInstance().startActivity(this, MainActivity.class, true, null);
    }
	
	/**
     * Book a taxi
     */
    private void bookTaxi() {
    	// Only one booking runs at a time: while mTask is set, further OK clicks do nothing.
    	if (mTask == null) {
            if (getCurrentFocus() != null) {
            	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            	imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }

            // An empty passenger name shows a message and stops before the phone is checked, so
            // one click reports at most one of the two problems.
            if (mPassengerName.getText().toString().length() <= 0) {
            	Helper.getInstance().showMessage(this, R.string.invalid_passenger_name);
            	return;
            }
            
            // reset errors
            mPassengerPhone.setError(null);
            // store values at the time of the request
            String phone = mPassengerPhone.getText().toString();

            boolean cancel = false;
            View focusView = null;
            // The phone must be non-empty and contain only digits. For example, "5550100" passes,
            // while "+1 555" or "555-0100" is marked invalid on the field, which then takes focus.
            if (TextUtils.isEmpty(phone)) {
                mPassengerPhone.setError(getString(R.string.error_field_required));
                focusView = mPassengerPhone;
                cancel = true;
            } else if (!Pattern.matches("^[0-9]+$", phone)) {
            	mPassengerPhone.setError(getString(R.string.error_invalid_phone));
            	focusView = mPassengerPhone;
                cancel = true;
            }
            if (cancel) {
                // There was an error; focus the form field with the error.
                focusView.requestFocus();
            } else {
            	if (mPassengerPhone.getText().toString().length() <= 0) {
            		Helper.getInstance().showMessage(this, R.string.invalid_passenger_phone);
            	} else {
            		// book the ride
            		mTask = new BookingTask();
            		// Starts the background booking; doInBackground reads the fields again itself
            		// rather than using the phone captured above.
            		mTask.execute((Void) null);
            	}
            }
    	}
    }
    
    /**
     * Uses the cached driver attributes when there are any. A missing or empty cache starts a
     * fetch, and that fetch's onPostExecute opens the same dialog.
     */
    private void loadDriverAttributes() {
    	if (getCurrentFocus() != null) {
        	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        	imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    	List<EBAttribute> attributes = EBController.getInstance().getDriverAttributes();
		if (attributes != null && attributes.size() > 0) {
			selectDriverAttributes(attributes);
		} else {
			GetDriverAttributesTask task = new GetDriverAttributesTask();
            task.execute((Void) null);
		}
	}
	
	/**
	 * Shows a multi-choice dialog of attribute names with the positions already in
	 * mIndexDriverAttributes pre-checked. Changes go to a working copy, so Cancel leaves the saved
	 * selection as it was and OK replaces it. Example: with saved [0, 2], the user unchecks 2 and
	 * checks 1; the copy becomes [0, 1], and OK stores that.
	 */
	private void selectDriverAttributes(List<EBAttribute> attributes) {
		if (attributes != null && attributes.size() > 0) {
			final ArrayList<Integer> tempSelections = new ArrayList<Integer>();
			String[] list = new String[attributes.size()];
			boolean[] checkedItems = new boolean[attributes.size()];
			for (int i = 0; i < attributes.size(); i++) {
				EBAttribute attribute = attributes.get(i);
				list[i] = attribute.name;
				checkedItems[i] = mIndexDriverAttributes.contains(i);
				if (checkedItems[i]) tempSelections.add(i);
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(BookingActivity.this);
			builder.setTitle(R.string.select_driver_attributes);
			builder.setMultiChoiceItems(list, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					if (isChecked) {
						tempSelections.add(which);
					} else if (tempSelections.contains(which)) {
						// Integer.valueOf makes this call remove(Object), which deletes the value
						// which; a bare int would call remove(int) and delete by position instead.
						tempSelections.remove(Integer.valueOf(which));
					}
				}
			});
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					// Replaces the saved positions with the working list built in this dialog.
					mIndexDriverAttributes = tempSelections;
				}
			});
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}
    
    /**
     * Fetches the driver attribute list under a modal progress dialog and caches it in
     * EBController. doInBackground returns 0 on success and the server's error code when the
     * server reports one. It returns -1 when the status is not 200, the body cannot be parsed, or
     * the request fails. For non-zero results, mErrorMessage carries the text that onPostExecute
     * shows.
     */
    private class GetDriverAttributesTask extends AsyncTask<Void, Void, Integer> {
    	private final static String TAG = "GetDriverAttributesTask";
    	private ProgressDialog mWaitingDialog;
    	private String mErrorMessage = "";
    	
    	@Override
		protected void onPreExecute() {
    		super.onPreExecute();
    		mWaitingDialog = new ProgressDialog(BookingActivity.this);
    		mWaitingDialog.setMessage(BookingActivity.this.getResources().getString(R.string.loading));
    		// Neither back nor a tap outside closes this dialog, so the user waits until
    		// onPostExecute dismisses it.
    		mWaitingDialog.setCancelable(false);
    		mWaitingDialog.setCanceledOnTouchOutside(false);
    		mWaitingDialog.show();
    	}
		
		@Override
		protected Integer doInBackground(Void... params) {
        	try {
				// prepare the JSON request.
				JSONObject jsonObj = new JSONObject();
				// The request identifies the user by the token, id and email held in EBController.
				jsonObj.put("token", EBController.getInstance().getToken());
		    	jsonObj.put("user_id", EBController.getInstance().getUserID());
		    	jsonObj.put("email", EBController.getInstance().getUsername());
				StringEntity entityRequest = new StringEntity(jsonObj.toString(), HTTP.UTF_8);
				// send the request to the server.
	    		HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost("https://api.example/reservation/v1/driverattributes");
				httppost.setHeader(HTTP.CONTENT_TYPE, "application/json");
				httppost.setEntity(entityRequest);
				HttpResponse response = httpclient.execute(httppost);
				// check for the status code.
				StatusLine statusLine = response.getStatusLine();
				// Only a 200 reply reads the body; any other status records the reason phrase and
				// falls through to return -1.
				if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
					InputStream content = entity.getContent();
					try {
						// read the JSON response.
						Reader reader = new InputStreamReader(content);
						// Convert JSON to Java.
				        GsonBuilder gsonBuilder = new GsonBuilder();
				        Gson gson = gsonBuilder.create();
				        AttributesResponse responseJson = gson.fromJson(reader, AttributesResponse.class);
				        // An error value of 0 means success; any other value is returned as is,
				        // together with the server's message.
				        if (responseJson.error == 0) {
				        	// store the list of attributes.
				        	EBController.getInstance().setDriverAttributes(responseJson.attributes);
				        	return 0;
				        } else {
				        	mErrorMessage = responseJson.message;
				        	return responseJson.error;
				        }
					} catch (Exception ex) {
						// A parse failure records the exception text and falls through to return
						// -1; the finally block closes the stream on every path.
						Log.e(TAG, "Failed to parse JSON due to: " + ex);
						mErrorMessage = ex.getLocalizedMessage();
					} finally {
						content.close();
					}
				} else {
					Log.e(TAG, "Server responded with status code: " + statusLine.getStatusCode());
					mErrorMessage = statusLine.getReasonPhrase();
				}
			} catch (Exception ex) {
				// Covers failures in building the JSON or sending the request, for example no
				// network, and reports them with the connect_failed text.
				Log.e(TAG, "Failed to send HTTP POST request due to: " + ex);
				mErrorMessage = BookingActivity.this.getResources().getString(R.string.connect_failed);
			}
			return -1;
        }
		
		/**
		 * Decides by the cache, not by the result. If attributes are now cached, the selection
		 * dialog opens. Otherwise a 0 result means the server sent an empty list and shows
		 * no_attributes, and any other result shows the stored error.
		 */
		@Override
		protected void onPostExecute(final Integer result) {
			super.onPostExecute(result);
			mWaitingDialog.dismiss();
			BookingActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					List<EBAttribute> attributes = EBController.getInstance().getDriverAttributes();
			    	if (attributes != null && attributes.size() > 0) {
			    		selectDriverAttributes(attributes);
			    	} else {
			    		AlertDialog.Builder builder = new AlertDialog.Builder(BookingActivity.this);
						builder.setMessage(result == 0 ? getString(R.string.no_attributes) : mErrorMessage);
						builder.setCancelable(false);
						builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						builder.create().show();
			    	}
				}
			});
		}
	}
	
	/**
	 * Same flow as loadDriverAttributes, but for the vehicle attribute cache and its fetch task.
	 */
	private void loadVehicleAttributes() {
    	if (getCurrentFocus() != null) {
        	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        	imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    	List<EBAttribute> attributes = EBController.getInstance().getVehicleAttributes();
		if (attributes != null && attributes.size() > 0) {
			selectVehicleAttributes(attributes);
		} else {
			GetVehicleAttributesTask task = new GetVehicleAttributesTask();
            task.execute((Void) null);
		}
	}
	
    /**
     * Same dialog logic as selectDriverAttributes: pre-checks from mIndexVehicleAttributes, edits
     * a working copy, and OK replaces the saved positions.
     */
    private void selectVehicleAttributes(List<EBAttribute> attributes) {
		if (attributes != null && attributes.size() > 0) {
			final ArrayList<Integer> tempSelections = new ArrayList<Integer>();
			String[] list = new String[attributes.size()];
			boolean[] checkedItems = new boolean[attributes.size()];
			for (int i = 0; i < attributes.size(); i++) {
				EBAttribute attribute = attributes.get(i);
				list[i] = attribute.name;
				checkedItems[i] = mIndexVehicleAttributes.contains(i);
				if (checkedItems[i]) tempSelections.add(i);
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(BookingActivity.this);
			builder.setTitle(R.string.select_vehicle_attributes);
			builder.setMultiChoiceItems(list, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					if (isChecked) {
						tempSelections.add(which);
					} else if (tempSelections.contains(which)) {
						// Integer.valueOf selects remove(Object) so that the value, not the
						// position, is deleted.
						tempSelections.remove(Integer.valueOf(which));
					}
				}
			});
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					mIndexVehicleAttributes = tempSelections;
				}
			});
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}
	
    /**
     * Mirror of GetDriverAttributesTask that calls the vehicleattributes endpoint and caches the
     * result with setVehicleAttributes; it uses the same return codes: 0, the server's error code,
     * or -1.
     */
    private class GetVehicleAttributesTask extends AsyncTask<Void, Void, Integer> {
    	private final static String TAG = "GetVehicleAttributesTask";
    	private ProgressDialog mWaitingDialog;
    	private String mErrorMessage = "";
    	
    	@Override
		protected void onPreExecute() {
    		super.onPreExecute();
    		mWaitingDialog = new ProgressDialog(BookingActivity.this);
    		mWaitingDialog.setMessage(BookingActivity.this.getResources().getString(R.string.loading));
    		mWaitingDialog.setCancelable(false);
    		mWaitingDialog.setCanceledOnTouchOutside(false);
    		mWaitingDialog.show();
    	}
		
		@Override
		protected Integer doInBackground(Void... params) {
        	try {
				// prepare the JSON request.
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("token", EBController.getInstance().getToken());
		    	jsonObj.put("user_id", EBController.getInstance().getUserID());
		    	jsonObj.put("email", EBController.getInstance().getUsername());
				StringEntity entityRequest = new StringEntity(jsonObj.toString(), HTTP.UTF_8);
				// send the request to the server.
	    		HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost("https://api.example/reservation/v1/vehicleattributes");
				httppost.setHeader(HTTP.CONTENT_TYPE, "application/json");
				httppost.setEntity(entityRequest);
				HttpResponse response = httpclient.execute(httppost);
				// check for the status code.
				StatusLine statusLine = response.getStatusLine();
				if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
					InputStream content = entity.getContent();
					try {
						// read the JSON response.
						Reader reader = new InputStreamReader(content);
						// Convert JSON to Java.
				        GsonBuilder gsonBuilder = new GsonBuilder();
				        Gson gson = gsonBuilder.create();
				        AttributesResponse responseJson = gson.fromJson(reader, AttributesResponse.class);
				        // An error value of 0 stores the list; any other value is returned with
				        // the server's message.
				        if (responseJson.error == 0) {
				        	// store the list of attributes.
				        	EBController.getInstance().setVehicleAttributes(responseJson.attributes);
				        	return 0;
				        } else {
				        	mErrorMessage = responseJson.message;
				        	return responseJson.error;
				        }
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
			} catch (Exception ex) {
				Log.e(TAG, "Failed to send HTTP POST request due to: " + ex);
				mErrorMessage = BookingActivity.this.getResources().getString(R.string.connect_failed);
			}
			return -1;
        }
		
		@Override
		protected void onPostExecute(final Integer result) {
			super.onPostExecute(result);
			mWaitingDialog.dismiss();
			BookingActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Same decision as the driver task: a non-empty cache opens the dialog,
					// otherwise no_attributes for result 0 or the error text.
					List<EBAttribute> attributes = EBController.getInstance().getVehicleAttributes();
			    	if (attributes != null && attributes.size() > 0) {
			    		selectVehicleAttributes(attributes);
			    	} else {
			    		AlertDialog.Builder builder = new AlertDialog.Builder(BookingActivity.this);
						builder.setMessage(result == 0 ? getString(R.string.no_attributes) : mErrorMessage);
						builder.setCancelable(false);
						builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						builder.create().show();
			    	}
				}
			});
		}
	}
    
    /**
     * Represents an asynchronous task that books a ride on the server.
     */
    public class BookingTask extends AsyncTask<Void, Void, Integer> {
    	/**
    	 * Posts the whole form and the shared order as one JSON request, then reports through
    	 * onPostExecute.
    	 */
    	private final static String TAG = "BookingTask";
    	/**
    	 * Parsed server reply; it is set only when the status is 200 and parsing succeeds, and
    	 * onPostExecute reads it only when the result is 0.
    	 */
    	private BookRideResponse mResponse;
        private String mErrorMessage;
        
        @Override
        protected void onPreExecute() {
        	super.onPreExecute();
        	// Hides the form behind the progress view for as long as the request runs.
        	mBookingView.setVisibility(View.GONE);
            mProgressView.setVisibility(View.VISIBLE);
        }
        
        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            mBookingView.setVisibility(View.VISIBLE);
        	mProgressView.setVisibility(View.GONE);
            // Clearing mTask lets bookTaxi start a new request, for example after a failure.
            mTask = null;
            
            if (result == 0) {
                // A positive order_id moves to tracking; a successful reply without one returns to
                // the main screen.
                if (mResponse.order_id > 0) {
                    Helper.getInstance().startActivity(BookingActivity.this, TrackingActivity.class, true, null);
                } else {
                    Helper.getInstance().startActivity(BookingActivity.this, MainActivity.class, true, null);
                }
            } else {
                // Shows the error text collected in doInBackground.
                Helper.getInstance().showMessage(BookingActivity.this, mErrorMessage);
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
        	try {
        		Order order = EBController.getInstance().getOrder();
        		Calendar calendar = Calendar.getInstance();
        		// parse the time first.
        		String sTime = mPickupTime.getText().toString();
        		// The button text is expected as H:MM or HH:MM; without a colon no time is parsed.
        		// Example: at 18:00, "07:15" gives today at 07:15, which is before now, so a day
        		// is added and the pickup becomes tomorrow at 07:15. "19:30" stays today.
        		int nPos = sTime.indexOf(':');
        		if (nPos >= 0) {
	        		// Integer.valueOf throws on non-digit text; the outer catch reports that with
	        		// the connect_failed text.
	        		int nHour = Integer.valueOf(sTime.substring(0, nPos));
	        		int nMin = Integer.valueOf(sTime.substring(nPos + 1));
	        		calendar.set(Calendar.HOUR_OF_DAY, nHour);
	        		calendar.set(Calendar.MINUTE, nMin);
	        		// Seconds and milliseconds are set to zero, so both the comparison with now
	        		// and the time sent are exact to the minute.
	        		calendar.set(Calendar.SECOND, 0);
	        		calendar.set(Calendar.MILLISECOND, 0);
	        		if (calendar.getTime().before(new Date())) {
	        			calendar.add(Calendar.DAY_OF_MONTH, 1);
	        		}
        		}
    			// prepare the JSON request.
    			JSONObject jsonObj = new JSONObject();
    			jsonObj.put("token", EBController.getInstance().getToken());
    			jsonObj.put("email", EBController.getInstance().getUsername());
    			jsonObj.put("user_id", EBController.getInstance().getUserID());
    			jsonObj.put("passenger_name", mPassengerName.getText().toString());
    			jsonObj.put("passenger_phone", mPassengerPhone.getText().toString());
    			// The text of the spinner's selected item is sent as the passenger count.
    			jsonObj.put("passenger_count", mPassengers.getSelectedItem().toString());
    			// pick up address.
    			jsonObj.put("pickup_address1", order.getPickupAddress());
    			jsonObj.put("pickup_address2", "");
    			jsonObj.put("pickup_city", order.getPickupCity());
    			jsonObj.put("pickup_state", order.getPickupState());
    			jsonObj.put("pickup_zipcode", order.getPickupZipcode());
    			jsonObj.put("pickup_country", order.getPickupCountry());
    			// With org.json, putting null removes the key, so a missing location sends no
    			// coordinates; a present one sends both as strings.
    			if (order.getPickupLocation() == null) {
    				jsonObj.put("pickup_latitude", null);
        			jsonObj.put("pickup_longitude", null);
    			} else {
    				jsonObj.put("pickup_latitude", String.valueOf(order.getPickupLocation().latitude));
        			jsonObj.put("pickup_longitude", String.valueOf(order.getPickupLocation().longitude));
    			}
    			// drop off address.
    			jsonObj.put("dropoff_address1", order.getDropoffAddress());
    			jsonObj.put("dropoff_address2", "");
    			jsonObj.put("dropoff_city", order.getDropoffCity());
    			jsonObj.put("dropoff_state", order.getDropoffState());
    			jsonObj.put("dropoff_zipcode", order.getDropoffZipcode());
    			jsonObj.put("dropoff_country", order.getDropoffCountry());
    			if (order.getDropoffLocation() == null) {
    				jsonObj.put("dropoff_latitude", null);
        			jsonObj.put("dropoff_longitude", null);
    			} else {
    				jsonObj.put("dropoff_latitude", String.valueOf(order.getDropoffLocation().latitude));
        			jsonObj.put("dropoff_longitude", String.valueOf(order.getDropoffLocation().longitude));
    			}
        		
        		// pickup_time is left out when no time was parsed; otherwise Helper.formatDateTime
        		// writes the full date and time, including a day rolled forward above.
        		if (nPos < 0) {
        			jsonObj.put("pickup_time", null);
        		} else {
        			jsonObj.put("pickup_time", Helper.getInstance().formatDateTime(calendar.getTime()));
        		}
        		jsonObj.put("note", mNote.getText().toString());
        		jsonObj.put("system_name", "ANDROID");
        		// store selected driver attributes.
        		List<EBAttribute> attributes = EBController.getInstance().getDriverAttributes();
        		JSONArray jsonArray = new JSONArray();
        		// Each saved position is checked against the current cached list, and positions
        		// outside it are skipped. Only the id and name of each chosen attribute are sent,
        		// and an empty array is sent when nothing is chosen or the cache is empty.
        		if (attributes != null && attributes.size() > 0) {
        			for (int i = 0; i < mIndexDriverAttributes.size(); i++) {
        				int nIndex = mIndexDriverAttributes.get(i);
        				if (nIndex >= 0 && nIndex < attributes.size()) {
        					EBAttribute attribute = attributes.get(nIndex);
        					JSONObject objAttribute = new JSONObject();
        					objAttribute.put("id", attribute.id);
        					objAttribute.put("name", attribute.name);
        					jsonArray.put(objAttribute);
        				}
        			}
        		}
        		jsonObj.put("driver_attributes", jsonArray);
        		// store selected vehicle attributes.
        		attributes = EBController.getInstance().getVehicleAttributes();
        		jsonArray = new JSONArray();
        		// Same position check and id-and-name output for the vehicle attributes.
        		if (attributes != null && attributes.size() > 0) {
        			for (int i = 0; i < mIndexVehicleAttributes.size(); i++) {
        				int nIndex = mIndexVehicleAttributes.get(i);
        				if (nIndex >= 0 && nIndex < attributes.size()) {
        					EBAttribute attribute = attributes.get(nIndex);
        					JSONObject objAttribute = new JSONObject();
        					objAttribute.put("id", attribute.id);
        					objAttribute.put("name", attribute.name);
        					jsonArray.put(objAttribute);
        				}
        			}
        		}
        		jsonObj.put("vehicle_attributes", jsonArray);
    			
    			StringEntity entityRequest = new StringEntity(jsonObj.toString(), HTTP.UTF_8);
    			// send the request to the server.
        		HttpClient httpclient = new DefaultHttpClient();
    			HttpPost httppost = new HttpPost("https://api.example/reservation/v1/bookride");
    			httppost.setHeader(HTTP.CONTENT_TYPE, "application/json");
    			httppost.setEntity(entityRequest);
    			HttpResponse response = httpclient.execute(httppost);
    			// check for the status code.
    			StatusLine statusLine = response.getStatusLine();
    			// Only a 200 reply is parsed; any other status reports a fixed message and returns
    			// -1.
    			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
					InputStream content = entity.getContent();
					try {
						// read the JSON response.
						Reader reader = new InputStreamReader(content);
						// Convert JSON to Java.
				        Gson gson = new GsonBuilder().create();
				        mResponse = gson.fromJson(reader, BookRideResponse.class);
				        if (mResponse.error == 0) {
				        	// On success the server's order and reservation ids are stored on the
				        	// order returned by EBController.
				        	order.setOrderID(mResponse.order_id);
				        	order.setReservationID(mResponse.reservation_id);
				        } else {
				        	Log.e(TAG, "Error: " + mResponse.message);
				        	mErrorMessage = mResponse.message;
				        }
				        // Returns the server's error code, 0 on success, so onPostExecute shows
				        // mErrorMessage for any non-zero value.
				        return mResponse.error;
					} catch (Exception ex) {
						Log.e(TAG, "Failed to parse JSON due to: " + ex);
						mErrorMessage = ex.getLocalizedMessage();
					} finally {
						content.close();
					}
    			} else {
    				Log.e(TAG, "Server responded with status code: " + statusLine.getStatusCode());
    				mErrorMessage = "Failed to communicate to the server";
    			}
    		} catch (Exception e) {
    			// Any other exception in this method, including a time that fails to parse, is
    			// reported with the connect_failed text and returns -1.
    			Log.e(TAG, e.toString());
    			mErrorMessage = BookingActivity.this.getResources().getString(R.string.connect_failed);
    		}
    		return -1;
        }
    }
}
