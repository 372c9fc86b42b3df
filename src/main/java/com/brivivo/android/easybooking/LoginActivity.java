/*
 * Signs a user in with email and password. The fields are filled from the saved credentials and
 * then from the "username" and "password" extras (RegisterActivity passes a new account's). With
 * saved credentials the screen signs in at once, unless the "auto_login" extra is false (after a
 * logout). UserLoginTask posts the credentials, stores the token, user id and user info in
 * EBController, saves the credentials, starts the message polling and opens BookingActivity when
 * an order is waiting, MainActivity otherwise. Back goes to MainActivity.
 */
package com.brivivo.android.easybooking;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.tallavel.android.easybooking.R;
import com.brivivo.android.easybooking.common.Helper;
import com.brivivo.android.easybooking.common.SettingService;
import com.brivivo.android.easybooking.data.LoginResponse;
import com.brivivo.android.easybooking.data.UserInfoResponse;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class LoginActivity extends Activity {

	private EditText mEmailView;
	private EditText mPasswordView;
	private View mLoginView;
	private View mProgressView;
	/**
	 * Non-null only while a sign-in request is in flight; login() uses this to ignore repeat taps.
	 */
	private UserLoginTask mTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		mLoginView = findViewById(R.id.login_form);
		mProgressView = findViewById(R.id.progressbar);

		mEmailView = (EditText) findViewById(R.id.email);
		mPasswordView = (EditText) findViewById(R.id.password);

		Button btn = (Button) findViewById(R.id.login_button);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});

		btn = (Button) findViewById(R.id.register_button);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Helper.getInstance().startActivity(LoginActivity.this, RegisterActivity.class, true, null);
			}
		});

		btn = (Button) findViewById(R.id.forgot_button);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Helper.getInstance().startActivity(LoginActivity.this, ForgotActivity.class, true, null);
			}
		});

		String username = SettingService.getInstance(this).getString("username", "");
		String password = SettingService.getInstance(this).getString("password", "");
		boolean autoLogin = !TextUtils.isEmpty(username) && !TextUtils.isEmpty(password);
		mEmailView.setText(username);
		mPasswordView.setText(password);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("username")) {
				mEmailView.setText(extras.getString("username"));
				mPasswordView.setText(extras.getString("password"));
			}
			autoLogin = autoLogin && extras.getBoolean("auto_login", true);
		}

		if (autoLogin) {
			login();
		}
	}

	@Override
	public void onBackPressed() {
		Helper.getInstance().startActivity(this, MainActivity.class, true, null);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Checks the email, then the password, as RegisterActivity does, stopping at the first failure
	 * with the error and the focus on that field.
	 */
	private boolean isValid() {
		boolean result = false;

		mEmailView.setError(null);
		mPasswordView.setError(null);

		if (TextUtils.isEmpty(mEmailView.getText())) {
			mEmailView.setError(getString(R.string.error_field_required));
			mEmailView.requestFocus();
		} else if (!mEmailView.getText().toString().contains("@")) {
			mEmailView.setError(getString(R.string.error_invalid_email));
			mEmailView.requestFocus();
		} else if (TextUtils.isEmpty(mPasswordView.getText()) || mPasswordView.getText().length() < 6) {
			mPasswordView.setError(getString(R.string.error_invalid_password));
			mPasswordView.requestFocus();
		} else {
			result = true;
		}

		return result;
	}

	private void login() {
		if (mTask == null && isValid()) {
			mTask = new UserLoginTask(mEmailView.getText().toString(), mPasswordView.getText().toString());
			mTask.execute((Void) null);
		}
	}

	/**
	 * doInBackground returns 0 once both the sign-in and the user info succeed, the server's error
	 * code when either is rejected, or -1 for an HTTP, transport or parsing failure; mErrorMessage
	 * is set on every non-zero path.
	 */
	public class UserLoginTask extends AsyncTask<Void, Void, Integer> {
		private static final String TAG = "UserLoginTask";
		private final String mEmail;
		private final String mPassword;
		private String mErrorMessage;

		UserLoginTask(String email, String password) {
			mEmail = email;
			mPassword = password;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mLoginView.setVisibility(View.GONE);
			mProgressView.setVisibility(View.VISIBLE);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("email", mEmail);
				jsonObj.put("password", mPassword);

				LoginResponse loginResponse = post("https://api.example/user/v1/login", jsonObj, LoginResponse.class);
				if (loginResponse == null) {
					return -1;
				}
				if (loginResponse.error != 0) {
					Log.e(TAG, "Error: " + loginResponse.message);
					mErrorMessage = loginResponse.message;
					return loginResponse.error;
				}
				EBController.getInstance().setToken(loginResponse.token);
				EBController.getInstance().setUsername(mEmail);
				EBController.getInstance().setUserID(loginResponse.id);

				jsonObj = new JSONObject();
				jsonObj.put("email", mEmail);
				jsonObj.put("user_id", EBController.getInstance().getUserID());
				jsonObj.put("token", EBController.getInstance().getToken());

				UserInfoResponse infoResponse = post("https://api.example/user/v1/info", jsonObj, UserInfoResponse.class);
				if (infoResponse == null) {
					return -1;
				}
				if (infoResponse.error != 0) {
					Log.e(TAG, "Error: " + infoResponse.message);
					mErrorMessage = infoResponse.message;
					return infoResponse.error;
				}
				EBController.getInstance().setUserInfo(infoResponse.user);
				return 0;
			} catch (Exception ex) {
				Log.e(TAG, "Failed to send HTTP POST request due to: " + ex);
				mErrorMessage = getResources().getString(R.string.connect_failed);
			}
			return -1;
		}

		/**
		 * Posts the JSON body and parses the reply; null, with mErrorMessage set, when the server
		 * does not answer with status 200.
		 */
		private <T> T post(String url, JSONObject jsonObj, Class<T> type) throws Exception {
			StringEntity entityRequest = new StringEntity(jsonObj.toString(), "UTF-8");
			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(url);
			post.setHeader("Content-Type", "application/json");
			post.setEntity(entityRequest);

			HttpResponse response = client.execute(post);
			StatusLine statusLine = response.getStatusLine();
			if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
				Log.e(TAG, "Server responded with status code: " + statusLine.getStatusCode());
				mErrorMessage = statusLine.getReasonPhrase();
				return null;
			}
			InputStream content = response.getEntity().getContent();
			try {
				Reader reader = new InputStreamReader(content);
				Gson gson = new GsonBuilder().create();
				return gson.fromJson(reader, type);
			} finally {
				content.close();
			}
		}

		@Override
		protected void onPostExecute(final Integer result) {
			super.onPostExecute(result);
			mLoginView.setVisibility(View.VISIBLE);
			mProgressView.setVisibility(View.GONE);
			mTask = null;

			if (result == 0) {
				SettingService.getInstance(LoginActivity.this).putString("username", mEmail);
				SettingService.getInstance(LoginActivity.this).putString("password", mPassword);
				EBController.getInstance().startMessageProcess(getApplicationContext());
				if (EBController.getInstance().getOrder() != null) {
					Helper.getInstance().startActivity(LoginActivity.this, BookingActivity.class, true, null);
				} else {
					Helper.getInstance().startActivity(LoginActivity.this, MainActivity.class, true, null);
				}
			} else {
				Helper.getInstance().showMessage(LoginActivity.this, mErrorMessage);
			}
		}
	}
}
