/*
 * Runs a two-step password reset. With only an email entered, it posts that email to the
 * forgot-password endpoint. With an email and a token, it opens a dialog that takes the new
 * password twice, checks it, then posts email, token and password to the reset endpoint. Both
 * requests run in AsyncTask inner classes that share the activity's form and progress views: the
 * form is hidden while a request runs and shown again when it finishes. The back key is consumed,
 * so the cancel button is the only way out of the screen.
 */
package com.brivivo.android.easybooking;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.tallavel.android.easybooking.R;
import com.brivivo.android.easybooking.common.Helper;
import com.brivivo.android.easybooking.data.BaseResponse;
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
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

/**
 * A screen that requests a password reset token by email and sets a new password with that token.
 */
public class ForgotActivity extends Activity {
	
	private EditText mEmailView;
	/**
	 * Whether this field is empty decides which of the two reset steps send performs.
	 */
	private EditText mTokenView;
	/**
	 * Hidden by each task's onPreExecute and shown again in onPostExecute, while mProgressView is
	 * toggled the opposite way.
	 */
	private View mForgotView;
	private View mProgressView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forgot);
		
		mForgotView = findViewById(R.id.forgot_form);
		mProgressView = findViewById(R.id.progressbar);
		
		mEmailView = (EditText) findViewById(R.id.email);
		mTokenView = (EditText) findViewById(R.id.token);
		
		Button cancelButton = (Button) findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLoginActivity();
			}
		});
		
		Button sendButton = (Button) findViewById(R.id.send_button);
		sendButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				send();
			}
		});
	}
	
	@Override
	public void onBackPressed() {
	    //Do nothing for disabling the button.
	}
	
	/**
	 * Consumes the back key by returning true after the empty onBackPressed; every other key gets
	 * default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
       if(( keyCode == KeyEvent.KEYCODE_BACK ))
       {
          onBackPressed();
          return true;
       }
       else
          return super.onKeyDown(keyCode, event);
	}

	/**
	 * Used both by the cancel button and by a successful password reset.
	 */
	private void showLoginActivity() {
		Helper.getInstance().startActivity(ForgotActivity.this, 
				LoginActivity.class, true, null);
	}

	/**
	 * The email must pass isValid before either step runs; an invalid email leaves an error on the
	 * field and sends nothing.
	 */
	private void send() {
		if (isValid()) {
			if (TextUtils.isEmpty(mTokenView.getText().toString())) {
				UserForgotTask forgotTask = new UserForgotTask(mEmailView.getText().toString());
				forgotTask.execute((Void) null);
			} else {
				LayoutInflater inflater = LayoutInflater.from(this);
				// The layout must contain the password and retype_password fields looked up below.
				View view = inflater.inflate(R.layout.password, null);

				final AlertDialog.Builder builder = new AlertDialog.Builder(
						this);
				builder.setMessage(R.string.title_password);
				builder.setView(view);
				builder.setCancelable(false);

				final EditText passwordField = (EditText) view
						.findViewById(R.id.password);
				final EditText retypePasswordField = (EditText) view
						.findViewById(R.id.retype_password);
				
				// No listener is given here so the dialog's default dismiss-on-click is not used;
				// onShow attaches the real handler, which keeps the dialog open when the input is
				// rejected.
				builder.setPositiveButton(android.R.string.ok, null);
				builder.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
				final AlertDialog dialog = builder.create();
				dialog.setOnShowListener(new DialogInterface.OnShowListener() {

					@Override
					public void onShow(DialogInterface dialogInterface) {
						// The dialog only creates its buttons during show(), so the positive
						// button is fetched in onShow rather than earlier.
						Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
						if (okButton != null) {
							okButton.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									// Checks run in order: either field empty, then length under
									// 6, then mismatch. For example, "abc12" typed twice fails the
									// length check, and "abcdef" against "abcdeg" fails the match
									// check.
									if (TextUtils.isEmpty(passwordField.getText().toString())
											|| TextUtils.isEmpty(retypePasswordField.getText().toString())) {
										Helper.getInstance().showMessage(ForgotActivity.this, 
												R.string.error_incorrect_password);
									} else if (passwordField.getText().toString().length() < 6) {
										Helper.getInstance().showMessage(ForgotActivity.this, 
												R.string.error_invalid_password);
									} else if (!passwordField.getText().toString().equals(
											retypePasswordField.getText().toString())) {
										Helper.getInstance().showMessage(ForgotActivity.this, 
												R.string.error_passwords_not_matched);
									} else {
										// Email and token are read from the form when OK is
										// pressed, not when send was called.
										UserPasswordTask passwordTask = new UserPasswordTask(
												mEmailView.getText().toString(), mTokenView.getText().toString(),
														passwordField.getText().toString());
										passwordTask.execute((Void) null);
										// Reached only after every check passes, so rejected input
										// leaves the dialog open for correction.
										dialog.dismiss();
									}
								}
							});
						}
					}
				});
				dialog.show();
			}
		}
	}

	/**
	 * Clears any earlier error first, then reports at most one problem. An entry like
	 * "user.example" gets the invalid-email error because the only format check is for an '@'.
	 */
	private boolean isValid() {
		boolean valid = false;
		
		mEmailView.setError(null);
		
		// Check for a valid email address.
		if (TextUtils.isEmpty(mEmailView.getText())) {
			mEmailView.setError(getString(R.string.error_field_required));
			mEmailView.requestFocus();
		} else if (!mEmailView.getText().toString().contains("@")) {
			mEmailView.setError(getString(R.string.error_invalid_email));
			mEmailView.requestFocus();
		} else {
			valid = true;
		}
		
		return valid;
	}

	/**
	 * Requests a reset email. doInBackground yields 0 on success, the server's error code, or -1
	 * for local failures, and fills mErrorMessage, which onPostExecute shows on the UI thread.
	 */
	public class UserForgotTask extends AsyncTask<Void, Void, Integer> {
		
		private static final String TAG = "UserForgotTask";
		
		/**
		 * Stays empty when the server reports a nonzero error without a message field.
		 */
		private String mErrorMessage = "";
		private String mEmail;
		
		UserForgotTask(String email) {
			mEmail = email;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mForgotView.setVisibility(View.GONE);
			mProgressView.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected void onPostExecute(final Integer result) {
			super.onPostExecute(result);
			mForgotView.setVisibility(View.VISIBLE);
			mProgressView.setVisibility(View.GONE);
			// Any nonzero result, whether a server code or -1, shows mErrorMessage instead of the
			// check-email prompt.
			if (result == 0) {
				Helper.getInstance().showMessage(ForgotActivity.this,
						R.string.please_check_email);
			} else {
				Helper.getInstance().showMessage(ForgotActivity.this,
						mErrorMessage);
			}
		}

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				// The request body is a JSON object with the single key "email", sent as UTF-8.
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("email", mEmail);
				
				StringEntity entityRequest = new StringEntity(jsonObj.toString(),
						HTTP.UTF_8);
				
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost("https://service.example/user/v1/forgotpassword");
				httpPost.setHeader("Content-Type", "application/json");
				httpPost.setEntity(entityRequest);
				
				HttpResponse response = httpClient.execute(httpPost);
				StatusLine statusLine = response.getStatusLine();
				// Only an HTTP 200 body is parsed; any other status reports the reason phrase and
				// returns -1.
				if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
					InputStream stream = entity.getContent();
					try {
						Reader reader = new InputStreamReader(stream);
						GsonBuilder builder = new GsonBuilder();
						Gson gson = builder.create();
						BaseResponse responseJson = gson.fromJson(reader,
								BaseResponse.class);
						// In the body, an error field of 0 means success; otherwise the server's
						// code and message are passed on.
						if (responseJson.error == 0) {
							return 0;
						} else {
							mErrorMessage = responseJson.message;
							return responseJson.error;
						}
					} catch (Exception ex) {
						Log.e(TAG, "Failed to parse JSON due to: " + ex);
						mErrorMessage = ex.getLocalizedMessage();
					} finally {
						// Runs after the returns above as well, so the stream is closed on every
						// parse outcome.
						stream.close();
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
			// Reached by every path that did not already return a server result.
			return -1;
		}
	}
	
	/**
	 * Sends the new password together with the email and token. It follows the same result codes
	 * and error-message flow as UserForgotTask; only the body, the endpoint and the success action
	 * differ.
	 */
	public class UserPasswordTask extends AsyncTask<Void, Void, Integer> {
		
		private static final String TAG = "UserPasswordTask";
		
		private String mErrorMessage;
		private String mEmail;
		private String mToken;
		private String mPassword;
		
		UserPasswordTask(String email, String token, String password) {
			mEmail = email;
			mToken = token;
			mPassword = password;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mForgotView.setVisibility(View.GONE);
			mProgressView.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected void onPostExecute(final Integer result) {
			super.onPostExecute(result);
			mForgotView.setVisibility(View.VISIBLE);
			mProgressView.setVisibility(View.GONE);
			// A successful reset leaves this screen for the login screen; failures keep the form
			// and show the error.
			if (result == 0) {
				showLoginActivity();
			} else {
				Helper.getInstance().showMessage(ForgotActivity.this,
						mErrorMessage);
			}
		}

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				// Unlike the first step, the body carries email, password and token together.
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("email", mEmail);
				jsonObj.put("password", mPassword);
				jsonObj.put("token", mToken);
				
				StringEntity entityRequest = new StringEntity(jsonObj.toString(),
						HTTP.UTF_8);
				
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost("https://service.example/user/v1/resetpassword");
				httpPost.setHeader("Content-Type", "application/json");
				httpPost.setEntity(entityRequest);
				
				HttpResponse response = httpClient.execute(httpPost);
				StatusLine statusLine = response.getStatusLine();
				// Only HTTP 200 is parsed, as in the first step; other statuses give the reason
				// phrase and -1.
				if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
					InputStream stream = entity.getContent();
					try {
						Reader reader = new InputStreamReader(stream);
						GsonBuilder builder = new GsonBuilder();
						Gson gson = builder.create();
						BaseResponse responseJson = gson.fromJson(reader,
								BaseResponse.class);
						// An error field of 0 means the reset was accepted; a nonzero code travels
						// to onPostExecute with the server's message.
						if (responseJson.error == 0) {
							return 0;
						} else {
							mErrorMessage = responseJson.message;
							return responseJson.error;
						}
					} catch (Exception ex) {
						Log.e(TAG, "Failed to parse JSON due to: " + ex);
						mErrorMessage = ex.getLocalizedMessage();
					} finally {
						stream.close();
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
	}
}
