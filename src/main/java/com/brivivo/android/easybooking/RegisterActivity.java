/*
 * Collects name, email, password, phone and gender for a new account, checks them locally, and
 * posts them as JSON to the registration service. register() runs isValid, which stops at the
 * first failing field and marks it. Only after that does it start a UserRegisterTask, and a
 * non-null mTask blocks a second submission until the task's onPostExecute clears it. While the
 * task runs the form is hidden behind a progress view. On success a dialog sends the user to
 * LoginActivity with the email and password in a bundle; cancel and back go to login without a
 * bundle, and failures show the error message.
 */
package com.brivivo.android.easybooking;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import com.tallavel.android.easybooking.R;
import com.brivivo.android.easybooking.common.Helper;
import com.brivivo.android.easybooking.common.SettingService;
import com.brivivo.android.easybooking.data.RegisterResponse;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class RegisterActivity extends ActionBarActivity {
	
	/**
	 * The name is sent as entered; isValid never checks it, so it may be empty.
	 */
	private EditText mName;
	// UI references.
	private EditText mEmailView;
	private EditText mPasswordView;
	private EditText mRetypePasswordView;
	private EditText mPhoneView;
	private RadioButton mMaleView;
	private RadioButton mFemaleView;
	private View mProgressView;
	private View mRegisterView;
	/**
	 * Non-null only while a registration request is in flight; register() uses this to ignore
	 * repeat taps.
	 */
	private UserRegisterTask mTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.register);
		
		// Set up the register form.
		mRegisterView = findViewById(R.id.register_form);
		mProgressView = findViewById(R.id.progressbar);
		
		mName = (EditText) findViewById(R.id.name);
		mEmailView = (EditText) findViewById(R.id.email);
		mPasswordView = (EditText) findViewById(R.id.password);
		mRetypePasswordView = (EditText) findViewById(R.id.retype_password);
		mPhoneView = (EditText) findViewById(R.id.phone);
		mMaleView = (RadioButton) findViewById(R.id.male);
		mFemaleView = (RadioButton) findViewById(R.id.female);
		
		Button btn = (Button)findViewById(R.id.cancel_button);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showLoginActivity(null);				
			}
		});
		
		btn = (Button)findViewById(R.id.register_button);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				register();
			}
		});
		
		// Male is preselected, so the gender check in isValid only fails if neither radio button
		// ends up checked.
		mMaleView.setChecked(true);
		
	}
	
	@Override
    public void onBackPressed() {
		showLoginActivity(null);
    }
    
    /**
     * Routes the hardware back key to onBackPressed, which opens the login screen rather than just
     * finishing.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
    
    /**
     * A null bundle opens login with nothing passed; after a successful registration the bundle
     * carries the new credentials under "username" and "password".
     */
    private void showLoginActivity(Bundle bundle) {    	
		Helper.getInstance().startActivity(this, LoginActivity.class, true, bundle);
	}

	/**
	 * Checks the fields in a fixed order (email, password, retype, phone, gender) and stops at the
	 * first failure, putting the error and the focus on that field. It returns true only if every
	 * check passes. Each field's error is cleared only when the checks reach that field.
	 */
	private boolean isValid() {
		boolean result = false;
		
		// Check email
		// Reset errors.
		mEmailView.setError(null);

		if (TextUtils.isEmpty(mEmailView.getText())) {
			mEmailView.setError(getString(R.string.error_field_required));
			mEmailView.requestFocus();
			
		}
		else if(mEmailView.getText().toString().contains("@") == false) {
			// Very basic test
			mEmailView.setError(getString(R.string.error_invalid_email));
			mEmailView.requestFocus();
		}
		else {
			// Check password
			mPasswordView.setError(null);
			
			// Passwords shorter than six characters are rejected; for example "abc12", with five,
			// fails.
			if(TextUtils.isEmpty(mPasswordView.getText()) || mPasswordView.getText().length() < 6) {
				mPasswordView.setError(getString(R.string.error_invalid_password));
				mPasswordView.requestFocus();
			}
			else {
				mRetypePasswordView.setError(null);
				
				// Compared as exact strings, so a difference in case or a trailing space counts as
				// a mismatch.
				if (!mPasswordView.getText().toString().equals(mRetypePasswordView.getText().toString())) {
					mRetypePasswordView
							.setError(getString(R.string.error_passwords_not_matched));
					mRetypePasswordView.requestFocus();
				}
				else {
					// Check phone
					mPhoneView.setError(null);
					if(TextUtils.isEmpty(mPhoneView.getText().toString())) {
						mPhoneView.setError(getString(R.string.error_field_required));
						mPhoneView.requestFocus();
					}
					else if(Pattern.matches("^[0-9]+$", mPhoneView.getText().toString()) == false) {
						mPhoneView.setError(getString(R.string.error_invalid_phone));
						mPhoneView.requestFocus();
					}
					else {
						if(mMaleView.isChecked() == false && mFemaleView.isChecked() == false) {
							// This failure is reported as a message dialog rather than as an error
							// on a field.
							Helper.getInstance().showMessage(this, R.string.error_invalid_gender);
						}
						else {
							result = true;
						}
					}					
				}
			}
			
		}

		return result;
	}
	
	private void register() {
		// The null check runs first, so no validation is done and no errors appear while a request
		// is already running.
		if (mTask == null && isValid()) {
			String name = mName.getText().toString();
			String email = mEmailView.getText().toString();
			String password = mPasswordView.getText().toString();
			// The server receives "M" or "F", and female is assumed whenever male is not checked.
			String gender = mMaleView.isChecked() ? "M" : "F";
			String phone = mPhoneView.getText().toString();
			mTask = new UserRegisterTask(name, email, password, gender, phone);
			mTask.execute((Void) null);
		}
	}
	
	/**
	 * doInBackground returns 0 on success, the server's error code when it rejects the request, or
	 * -1 for an HTTP, transport or parsing failure. mErrorMessage is set on every non-zero path.
	 */
	public class UserRegisterTask extends AsyncTask<Void, Void, Integer> {
		private static final String TAG = "UserRegisterTask";
		/**
		 * Holds the submitted values so that onPostExecute's dialog can pass the email and
		 * password on to login.
		 */
		private String mFullname = "";
		private String mEmail = "";
		private String mPassword = "";
		private String mGender = "";
		private String mPhone = "";
		private String mErrorMessage;
		
		public UserRegisterTask(String name, String email, String password, String gender, String phone) {
			mFullname = name;
			mEmail = email;
			mPassword = password;
			mGender = gender;
			mPhone = phone;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Hiding the form while the request runs prevents edits and further register taps
			// until the result arrives.
			mRegisterView.setVisibility(View.GONE);
			mProgressView.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			mRegisterView.setVisibility(View.VISIBLE);
			mProgressView.setVisibility(View.GONE);
			
			// Removes any saved username and password from settings, whatever the result.
			SettingService.getInstance(RegisterActivity.this).remove("username");
			SettingService.getInstance(RegisterActivity.this).remove("password");
			
			// Cleared before either outcome is shown so the user can submit again after a failure.
			mTask = null;
			
			if(result == 0) {
				AlertDialog.Builder alert = new AlertDialog.Builder(RegisterActivity.this);
				alert.setMessage(R.string.success_register);
				// The dialog can only be left through OK, which always leads to login with the new
				// credentials.
				alert.setCancelable(false);
				alert.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Bundle bundle = new Bundle();
						bundle.putString("username", mEmail);
						bundle.putString("password", mPassword);
						
						showLoginActivity(bundle);
					}
				});
				
				alert.create().show();
			}
			else {
				Helper.getInstance().showMessage(RegisterActivity.this, mErrorMessage);
			}
		}

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("name", mFullname);
				jsonObj.put("email", mEmail);
				jsonObj.put("password", mPassword);
				jsonObj.put("gender", mGender);
				// Birthday is always sent as an empty string; the form has no field for it.
				jsonObj.put("birthday", "");
				jsonObj.put("phone", mPhone);
				
				// set up post data
		        StringEntity entityRequest = new StringEntity(jsonObj.toString(), "UTF-8");
		        
		        HttpClient client = new DefaultHttpClient();
		        HttpPost post = new HttpPost("https://api.example/user/v1/register");
		        post.setHeader("Content-Type", "application/json");
		        
		        post.setEntity(entityRequest);
		        
		        final HttpResponse response = client.execute(post);
		        final StatusLine statusLine = response.getStatusLine();
		        // Only status 200 is parsed; any other status returns -1 with a fixed message
		        // instead of the server's reason phrase.
		        if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
		            final HttpEntity entity = response.getEntity();		       
		            InputStream content = entity.getContent();
		            
		            try {
		            	Reader reader = new InputStreamReader(content);
		            	GsonBuilder gsonBuilder = new GsonBuilder();
		            	Gson gson = gsonBuilder.create();
		            	
		            	RegisterResponse res = gson.fromJson(reader, RegisterResponse.class);
		            	
		            	if(res.error != 0) {
		            		// Server error
		            		Log.e(TAG, "Error: " + res.message);
		            		mErrorMessage = res.message;
		            	}
		            	
		            	// Here 0 means the account was created; any other code has already been
		            	// recorded along with the server's message.
		            	return res.error;
		            }
		            catch(final Exception ex) {
		            	Log.e(TAG, "Failed to parse JSON due to: " + ex);
		            	mErrorMessage = ex.getLocalizedMessage();
		            }
		            finally {
		            	content.close();
		            }
		        }
		        else {
		        	Log.e(TAG, "Server responded with status code: " + statusLine.getStatusCode());
		        	mErrorMessage = "Failed to communicate to the server";
		        }
			}
			catch(Exception ex) {
				Log.e(TAG, ex.toString());
				mErrorMessage = ex.getLocalizedMessage();
			}
			
			return -1;
		}
		
	}
}
