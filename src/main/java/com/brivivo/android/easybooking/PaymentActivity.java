/*
 * Pays the fare of a dropped-off ride. TrackingActivity passes the fare and tip as doubles under
 * "FARE" and "TIP". LoadAccountsTask fills the spinner with the user's payment accounts; the card
 * fields start from the card saved under "card_number" and "card_expiration". PaymentTask posts
 * the order ids, the amounts, the chosen account and the card; on success the card is saved and a
 * dialog shows the approval code, whose OK goes back to TrackingActivity. Back and cancel go back
 * to TrackingActivity without paying.
 */
package com.brivivo.android.easybooking;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.tallavel.android.easybooking.R;
import com.brivivo.android.easybooking.common.Helper;
import com.brivivo.android.easybooking.common.Order;
import com.brivivo.android.easybooking.common.SettingService;
import com.brivivo.android.easybooking.data.EBUserAccount;
import com.brivivo.android.easybooking.data.PaymentAccountsResponse;
import com.brivivo.android.easybooking.data.PaymentResponse;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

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

public class PaymentActivity extends Activity {

	private Spinner mAccountView;
	private EditText mCardNumberView;
	private EditText mCardExpirationView;
	/**
	 * Defaults to 0.0 when the screen is started without extras; PaymentTask reads both on its
	 * background thread and sends them as "amount" and "tip".
	 */
	private double mFare = 0.0;
	private double mTip = 0.0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.payment);

		// Without extras both amounts stay 0.0, so the labels show "$0.00" and a payment would
		// send zero amounts.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mFare = extras.getDouble("FARE", 0.0);
			mTip = extras.getDouble("TIP", 0.0);
		}

		((TextView) findViewById(R.id.fare)).setText(getString(R.string.payment_fare,
				Helper.getInstance().formatFullCurrency(mFare)));
		((TextView) findViewById(R.id.tip)).setText(getString(R.string.payment_tip,
				Helper.getInstance().formatFullCurrency(mTip)));

		mAccountView = (Spinner) findViewById(R.id.account);
		mCardNumberView = (EditText) findViewById(R.id.card_number);
		mCardExpirationView = (EditText) findViewById(R.id.card_expiration);
		// Prefilled with the card saved after the last approved payment, or empty before the first
		// one.
		mCardNumberView.setText(SettingService.getInstance(this).getString("card_number", ""));
		mCardExpirationView.setText(SettingService.getInstance(this).getString("card_expiration", ""));

		Button btn = (Button) findViewById(R.id.pay_button);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pay();
			}
		});

		btn = (Button) findViewById(R.id.cancel_button);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel takes the same path as the back key, so both leave this screen for
				// TrackingActivity without sending anything.
				onBackPressed();
			}
		});

		// The accounts load as soon as the screen opens. Until they arrive, or if the load fails,
		// the spinner has no items.
		LoadAccountsTask task = new LoadAccountsTask();
		task.execute((Void) null);
	}

	@Override
	public void onBackPressed() {
		showTrackingActivity();
	}

	/**
	 * Catching the back key here makes it call onBackPressed and return true, so the default back
	 * handling never runs.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void showTrackingActivity() {
		// The finish flag is true, so this screen is closed and removed from the back stack on its
		// way out.
		Helper.getInstance().startActivity(this, TrackingActivity.class, true, null);
	}

	/**
	 * Both card fields are required; the first empty one gets the error and the focus.
	 */
	private boolean isValid() {
		boolean result = false;

		mCardNumberView.setError(null);
		mCardExpirationView.setError(null);

		if (TextUtils.isEmpty(mCardNumberView.getText())) {
			mCardNumberView.setError(getString(R.string.error_field_required));
			mCardNumberView.requestFocus();
		} else if (TextUtils.isEmpty(mCardExpirationView.getText())) {
			mCardExpirationView.setError(getString(R.string.error_field_required));
			mCardExpirationView.requestFocus();
		} else {
			result = true;
		}

		return result;
	}

	private void pay() {
		if (isValid()) {
			// getSelectedItem gives null while the spinner has no adapter or the account list is
			// empty; account id 0 is then sent to the server.
			EBUserAccount account = (EBUserAccount) mAccountView.getSelectedItem();
			PaymentTask task = new PaymentTask(account != null ? account.id : 0,
					mCardNumberView.getText().toString(), mCardExpirationView.getText().toString());
			task.execute((Void) null);
		}
	}

	/**
	 * Loads the user's payment accounts into the spinner.
	 */
	private class LoadAccountsTask extends AsyncTask<Void, Void, Integer> {
		private static final String TAG = "LoadAccountsTask";
		/**
		 * Not cancelable, so the screen is blocked until onPostExecute dismisses the dialog, which
		 * it does for every result.
		 */
		private ProgressDialog mWaitingDialog;
		private PaymentAccountsResponse mResponse;
		/**
		 * Starts as "" and is set on every path that returns non-zero, so the message shown always
		 * matches the failure.
		 */
		private String mErrorMessage = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mWaitingDialog = new ProgressDialog(PaymentActivity.this);
			mWaitingDialog.setMessage(getResources().getString(R.string.loading));
			mWaitingDialog.setCancelable(false);
			mWaitingDialog.setCanceledOnTouchOutside(false);
			mWaitingDialog.show();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("email", EBController.getInstance().getUsername());
				jsonObj.put("user_id", EBController.getInstance().getUserID());
				jsonObj.put("token", EBController.getInstance().getToken());

				StringEntity entityRequest = new StringEntity(jsonObj.toString(), "UTF-8");
				HttpClient client = new DefaultHttpClient();
				HttpPost post = new HttpPost("https://api.example/payment/v1/accounts");
				post.setHeader("Content-Type", "application/json");
				post.setEntity(entityRequest);

				HttpResponse response = client.execute(post);
				StatusLine statusLine = response.getStatusLine();
				// Only an HTTP 200 reply is parsed. Any other status reports its reason phrase and
				// falls through to -1.
				if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
					InputStream content = entity.getContent();
					try {
						Reader reader = new InputStreamReader(content);
						Gson gson = new GsonBuilder().create();
						mResponse = gson.fromJson(reader, PaymentAccountsResponse.class);
						// A 200 reply can still carry a server error in its body. That code
						// becomes the task's result, and its message is shown to the user.
						if (mResponse.error != 0) {
							mErrorMessage = mResponse.message;
						}
						// Returning here still runs the finally block, so the reply stream is
						// closed on the success path too.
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
			} catch (Exception ex) {
				Log.e(TAG, "Failed to send HTTP POST request due to: " + ex);
				mErrorMessage = getResources().getString(R.string.connect_failed);
			}
			return -1;
		}

		@Override
		protected void onPostExecute(final Integer result) {
			super.onPostExecute(result);
			mWaitingDialog.dismiss();
			// A result of 0 does not guarantee a list. When accounts is null, the spinner is left
			// without an adapter.
			if (result == 0) {
				if (mResponse.accounts != null) {
					// ArrayAdapter shows each EBUserAccount using its toString.
					ArrayAdapter<EBUserAccount> adapter = new ArrayAdapter<EBUserAccount>(PaymentActivity.this,
							android.R.layout.simple_spinner_item, mResponse.accounts);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					mAccountView.setAdapter(adapter);
				}
			} else {
				Helper.getInstance().showMessage(PaymentActivity.this, mErrorMessage);
			}
		}
	}

	/**
	 * Pays the current order's fare and tip with the chosen account and card.
	 */
	private class PaymentTask extends AsyncTask<Void, Void, Integer> {
		private static final String TAG = "PaymentTask";
		/**
		 * Holds 0 when no account was selected in the spinner.
		 */
		private final long mAccountID;
		private final String mCardNumber;
		private final String mCardExpiration;
		private ProgressDialog mWaitingDialog;
		private String mApprovalCode = "";
		private String mErrorMessage = "";

		PaymentTask(long accountID, String cardNumber, String cardExpiration) {
			mAccountID = accountID;
			mCardNumber = cardNumber;
			mCardExpiration = cardExpiration;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mWaitingDialog = new ProgressDialog(PaymentActivity.this);
			mWaitingDialog.setMessage(getResources().getString(R.string.sending));
			mWaitingDialog.setCancelable(false);
			mWaitingDialog.setCanceledOnTouchOutside(false);
			mWaitingDialog.show();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				// The current order is read at send time. Its order and reservation ids tie the
				// payment to that ride.
				Order order = EBController.getInstance().getOrder();
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("email", EBController.getInstance().getUsername());
				jsonObj.put("user_id", EBController.getInstance().getUserID());
				jsonObj.put("token", EBController.getInstance().getToken());
				jsonObj.put("order_id", order.getOrderID());
				jsonObj.put("reservation_id", order.getReservationID());
				jsonObj.put("account_id", mAccountID);
				// Fare and tip come from the activity's fields, which onCreate set once from the
				// extras.
				jsonObj.put("amount", mFare);
				jsonObj.put("tip", mTip);
				jsonObj.put("card_number", mCardNumber);
				jsonObj.put("card_expiration", mCardExpiration);

				StringEntity entityRequest = new StringEntity(jsonObj.toString(), "UTF-8");
				HttpClient client = new DefaultHttpClient();
				HttpPost post = new HttpPost("https://api.example/payment/v1/pay");
				post.setHeader("Content-Type", "application/json");
				post.setEntity(entityRequest);

				HttpResponse response = client.execute(post);
				StatusLine statusLine = response.getStatusLine();
				if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
					InputStream content = entity.getContent();
					try {
						Reader reader = new InputStreamReader(content);
						Gson gson = new GsonBuilder().create();
						PaymentResponse responseJson = gson.fromJson(reader, PaymentResponse.class);
						// The approval code is kept only on success and the message only on
						// failure, so onPostExecute always has the text that fits the result.
						if (responseJson.error == 0) {
							mApprovalCode = responseJson.approval_code;
						} else {
							mErrorMessage = responseJson.message;
						}
						return responseJson.error;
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
				mErrorMessage = getResources().getString(R.string.connect_failed);
			}
			return -1;
		}

		@Override
		protected void onPostExecute(final Integer result) {
			super.onPostExecute(result);
			mWaitingDialog.dismiss();
			// The card is saved only after approval, so the next payment screen starts with it. A
			// failed payment leaves the saved values unchanged.
			if (result == 0) {
				SettingService.getInstance(PaymentActivity.this).putString("card_number", mCardNumber);
				SettingService.getInstance(PaymentActivity.this).putString("card_expiration", mCardExpiration);

				AlertDialog.Builder alert = new AlertDialog.Builder(PaymentActivity.this);
				alert.setMessage(getString(R.string.payment_approved, mApprovalCode));
				// The dialog cannot be cancelled, so OK is the only way out, and it returns to
				// TrackingActivity.
				alert.setCancelable(false);
				alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showTrackingActivity();
					}
				});
				alert.create().show();
			} else {
				// On failure the screen stays open with its fields, so the user can change the
				// card and tap pay again.
				Helper.getInstance().showMessage(PaymentActivity.this, mErrorMessage);
			}
		}
	}
}
