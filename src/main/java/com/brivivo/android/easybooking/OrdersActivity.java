/*
 * Shows the signed-in user's current rides in a list and lets the user open tracking for one of
 * them. A CurrentOrderTask posts the user's email, id and token as JSON, parses the reply with
 * Gson, and on success stores the orders in the EBController singleton. loadOrders then reads them
 * back from that singleton and binds them through OrdersAdapter. Each row's track button carries
 * its order as a view tag, turns it into an Order and hands it on through the controller before
 * opening TrackingActivity. The task runs once on creation and again on every refresh tap, and
 * back navigation never leaves this screen.
 */
package com.brivivo.android.easybooking;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.tallavel.android.easybooking.R;
import com.brivivo.android.easybooking.common.Helper;
import com.brivivo.android.easybooking.common.Order;
import com.brivivo.android.easybooking.data.CurrentRideResponse;
import com.brivivo.android.easybooking.data.EBBaseOrder;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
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

public class OrdersActivity extends Activity {
	/**
	 * Set in onCreate before the first task starts, so it is ready when onPostExecute calls
	 * loadOrders.
	 */
	private ListView mListView;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature has to be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.orders);
        
        Button btn = (Button)findViewById(R.id.refresh_button);
        btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new task is made for each tap because an AsyncTask instance can run only once;
				// the non-cancelable dialog it shows blocks further taps until it finishes.
				CurrentOrderTask task = new CurrentOrderTask();
				task.execute((Void)null);
			}        	
        });
        
        mListView = (ListView)findViewById(R.id.list);
        
        // Loads the list as soon as the screen opens, without waiting for a refresh tap.
        CurrentOrderTask task = new CurrentOrderTask();
        task.execute((Void)null);
        
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // The controller fills the shared menu, and its result is returned unchanged after the
        // item below is hidden.
        boolean result = EBController.getInstance().showMenu(this, menu);
        
        // Disable this menu item since we are in this screen
        menu.findItem(R.id.menu_orders).setVisible(false);
        return result;
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	return EBController.getInstance().clickMenu(this, item);
    }
    
    @Override
    public void onBackPressed() {
    	// Back navigation is disabled on this screen
    }
    
    /**
     * Catching the back key here sends it to the empty onBackPressed and returns true, so the
     * default handling that would finish the activity never runs.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
    
    /**
     * Result codes: 0 means the server reported success, a non-zero server error code is passed
     * through as is, and -1 means an HTTP, transport or parsing failure. mErrorMessage is written
     * in doInBackground and read in onPostExecute, which runs after it on the UI thread.
     */
    public class CurrentOrderTask extends AsyncTask<Void, Void, Integer> {
		private static final String TAG = "CurrentOrderTask";
		private ProgressDialog mWaitingDialog;
		private String mErrorMessage = "";
		
		public CurrentOrderTask() {
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Neither back nor an outside touch can cancel it, so the user cannot start another
			// request while this one runs.
			mWaitingDialog = new ProgressDialog(OrdersActivity.this);
			mWaitingDialog.setCancelable(false);
			mWaitingDialog.setCanceledOnTouchOutside(false);
			mWaitingDialog.show();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				// The body carries the credentials the controller holds, in the form
				// {"email":...,"user_id":...,"token":...}.
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("email", EBController.getInstance().getUsername());
				jsonObj.put("user_id", EBController.getInstance().getUserID());
				jsonObj.put("token", EBController.getInstance().getToken());

				// set up post data
				StringEntity entityRequest = new StringEntity(
						jsonObj.toString(), "UTF-8");

				HttpClient client = new DefaultHttpClient();
				HttpPost post = new HttpPost(
						"https://api.example/reservation/v1/currentrides");
				post.setHeader("Content-Type", "application/json");

				post.setEntity(entityRequest);

				final HttpResponse response = client.execute(post);
				final StatusLine statusLine = response.getStatusLine();
				// Only status 200 is parsed; any other status falls through to -1 with the
				// server's reason phrase as the message.
				if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
					final HttpEntity entity = response.getEntity();
					InputStream content = entity.getContent();

					try {
						Reader reader = new InputStreamReader(content);
						GsonBuilder gsonBuilder = new GsonBuilder();
						Gson gson = gsonBuilder.create();

						CurrentRideResponse responseJson = gson.fromJson(
								reader, CurrentRideResponse.class);

						if (responseJson.error == 0) {
							EBController.getInstance().setOrders(
									responseJson.orders);
							return 0;
						} else {
							// Server response error
							mErrorMessage = responseJson.message;
							return responseJson.error;
						}
					} catch (final Exception ex) {
						Log.e(TAG, "Failed to parse JSON due to: " + ex);
						mErrorMessage = ex.getLocalizedMessage();
					} finally {
						content.close();
					}
				} else {
					Log.e(TAG, "Server responded with status code: "
							+ statusLine.getStatusCode());
					mErrorMessage = statusLine.getReasonPhrase();
				}

			} catch (Exception ex) {
				Log.e(TAG, "Failed to send HTTP POST request due to: " + ex);
				mErrorMessage = getResources().getString(R.string.connect_failed);
			}

			return -1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			// Dismissed before branching so the dialog goes away on both success and failure.
			mWaitingDialog.dismiss();

			if (result == 0) {
				// success
				loadOrders();
			} else {
				Helper.getInstance().showMessage(OrdersActivity.this, mErrorMessage);
			}
		}
	}

    /**
     * Always sets a fresh adapter, so a null or empty order list clears any rows from an earlier
     * load.
     */
    private void loadOrders() {
    	if(EBController.getInstance().getOrders() != null && EBController.getInstance().getOrders().size() > 0) {
    		OrdersAdapter adapter = new OrdersAdapter(this, EBController.getInstance().getOrders());
        	mListView.setAdapter(adapter);
    	} else {
			// no orders so far
    		OrdersAdapter adapter = new OrdersAdapter(this, new ArrayList<EBBaseOrder>());
        	mListView.setAdapter(adapter);
		}
    }
    
    /**
     * Keeps its own reference to the list it was given so getView can index it directly by
     * position.
     */
    private class OrdersAdapter extends ArrayAdapter<EBBaseOrder> {

		private final Context mContext;
		private final List<EBBaseOrder> mOrders;

		public OrdersAdapter(Context context, List<EBBaseOrder> orders) {
			super(context, R.layout.order_item, orders);
			mContext = context;
			mOrders = orders;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Inflates a fresh row on every call, so nothing from a previously shown row carries
			// over.
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View rowView = inflater
					.inflate(R.layout.order_item, parent, false);
			
			// Current order/reservation object
			EBBaseOrder order = mOrders.get(position);
			
			TextView t = (TextView)rowView.findViewById(R.id.time);
			// Replacing 'T' with a space turns an ISO-style timestamp into a date and a time
			// separated by a space.
			if(t != null) t.setText(order.book_time.replace('T', ' '));
			
			t = (TextView)rowView.findViewById(R.id.order_info);
			if(t != null) {
				// A positive order_id marks a placed order; otherwise the reservation id is shown.
				// The pickup part is then appended, so order 12 with no pickup time reads "ORDER
				// #12 - NOW".
				if(order.order_id > 0) t.setText("ORDER #" + order.order_id);
				else t.setText("RESERVATION #" + order.reservation_id);
				if(TextUtils.isEmpty(order.pickup_time)) t.setText(t.getText().toString() + " - NOW");
				else t.setText(t.getText().toString() + " - " + order.pickup_time.replace('T', ' '));
			}
			
			t = (TextView)rowView.findViewById(R.id.pickup_address);
			if(t != null) t.setText(order.pickup_address);
			
			t = (TextView)rowView.findViewById(R.id.status);
			if(t != null) {				
				t.setText("STATUS: " + Helper.getInstance().formatOrderStatus(order.status));
			}
			
			Button b = (Button)rowView.findViewById(R.id.track_button);
			if(b != null) {
				// The tag ties the button to this row's order, so the click handler can tell which
				// order was tapped.
				b.setTag(order);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						EBBaseOrder ord = (EBBaseOrder)v.getTag();
						if(ord != null) {
							// Convert EBBaseOrder to Order
							Order o = new Order();
							o.setOrderID(ord.order_id);
							o.setReservationID(ord.reservation_id);
							o.setName(ord.passenger_name);
							o.setPhone(ord.passenger_phone);
							
							EBController.getInstance().setOrder(o);
							
							Helper.getInstance().startActivity(OrdersActivity.this, TrackingActivity.class, true, null);
						}
					}
				});
						
			}

			return rowView;
		}
	}
}
