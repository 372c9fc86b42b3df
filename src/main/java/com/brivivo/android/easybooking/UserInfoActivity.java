/*
 * Lets a signed-in user edit their profile (name, phone, gender, birthday), change their password
 * and forget a saved card, all from one screen. onCreate fills the form from the user held by
 * EBController and wires the buttons. save runs isValid and then UserUpdateTask. changePassword
 * opens a dialog whose OK button starts ChangePasswordTask. Both tasks post JSON on a background
 * thread and report back in onPostExecute on the UI thread. The password dialog is kept in mDialog
 * so the task can close it only after the server accepts the change.
 */
package com.brivivo.android.easybooking;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;

import com.tallavel.android.easybooking.R;
import com.brivivo.android.easybooking.common.Helper;
import com.brivivo.android.easybooking.common.SettingService;
import com.brivivo.android.easybooking.data.BaseResponse;
import com.brivivo.android.easybooking.data.EBUser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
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

/**
 * The form state lives only in the views. Both tasks read the EditTexts and radio buttons directly
 * instead of copying them first.
 */
public class UserInfoActivity extends Activity {
    private View mUserInfoView;
    private EditText mName;
    private EditText mEmailView;
    private EditText mPhoneView;
    private RadioButton mMaleView;
    private RadioButton mFemaleView;
    private Button mBirthdayView;
    private Button mChangePasswordView;
    private Button mClearCCView;

    /**
     * Holds the open change-password dialog, or null. changePassword sets it; Cancel and a
     * successful ChangePasswordTask clear it.
     */
    private AlertDialog mDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_info);

        mUserInfoView = findViewById(R.id.user_form);
        mName = (EditText)findViewById(R.id.name);
        mEmailView = (EditText) findViewById(R.id.email);
        mPhoneView = (EditText)findViewById(R.id.phone);
        mMaleView = (RadioButton)findViewById(R.id.male);
        mFemaleView = (RadioButton)findViewById(R.id.female);
        mBirthdayView = (Button)findViewById(R.id.birthday_button);
        // Opens a date picker seeded with the date on the button, so reopening the picker starts
        // from the last choice.
        mBirthdayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                // Falls back to today when Helper cannot parse the button text, for example when
                // it is empty after "none".
                Date date = new Date();
                try {
                    date = Helper.getInstance().parseDate(mBirthdayView.getText().toString());
                }catch (ParseException ex){
                    // keep the current date when the text is not a valid date
                }
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                DatePickerDialog dialog = new DatePickerDialog( UserInfoActivity.this, new DatePickerDialog.OnDateSetListener() {
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                // Writes the chosen day back into the same Calendar, so the fields
                                // not set by the picker (time of day) stay at their seeded values
                                // before formatting.
                                cal.set(year, monthOfYear, dayOfMonth);
                                mBirthdayView.setText(Helper.getInstance().formatDate(cal.getTime()));
                            }
                        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                dialog.show();
            }
        });
        // Clears the birthday. isValid then finds an empty string that does not parse, so save is
        // refused until a date is picked again.
        Button noneButton = (Button)findViewById(R.id.none_button);
        noneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBirthdayView.setText("");
            }
        });
        mChangePasswordView = (Button)findViewById(R.id.password_button);
        mChangePasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               changePassword();
            }
        });

        mClearCCView = (Button)findViewById(R.id.clear_button);
        mClearCCView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearCreditCard();
            }
        });

        Button cancel = (Button)findViewById(R.id.cancel_button);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        Button save = (Button)findViewById(R.id.save_button);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        // Defaults for a user with no stored profile: male preselected, password change and card
        // clearing hidden until the checks below show them.
        mMaleView.setChecked(true);
        mChangePasswordView.setVisibility(View.GONE);
        mClearCCView.setVisibility(View.GONE);

        // Only when EBController already holds a user is the form prefilled and password change
        // offered. The email comes from the stored username, not from the user object.
        EBUser user = EBController.getInstance().getUserInfo();
        if (user != null){
            mEmailView.setText(EBController.getInstance().getUsername());
            mName.setText(user.name);
            mPhoneView.setText(user.phone);
            mBirthdayView.setText(user.birthday);
            // Compared after upper-casing, so "m" or "M" selects male and any other value selects
            // female.
            if (user.gender.toUpperCase().equals("M"))
                mMaleView.setChecked(true);
            else
                mFemaleView.setChecked(true);
            mChangePasswordView.setVisibility(View.VISIBLE);
        }

        // When neither the profile nor the prior steps gave a phone, the device's own line number
        // fills the field if the telephony service reports one.
        if (TextUtils.isEmpty(mPhoneView.getText().toString())) {
            TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
            if (telephonyManager != null && !TextUtils.isEmpty(telephonyManager.getLine1Number())) {
                mPhoneView.setText(telephonyManager.getLine1Number());
            }
        }

        // The clear-card button appears only when a card number is saved under "card_number".
        String cc = SettingService.getInstance(this).getString("card_number", "");
        if (!TextUtils.isEmpty(cc)){
            mClearCCView.setVisibility(View.VISIBLE);
        }

        // Keeps the soft keyboard closed when the screen opens, even though an EditText takes
        // focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.
                SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onBackPressed() {
        hideKeyboard();
        finish();
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        boolean res = false;
        // Back is routed through onBackPressed so the keyboard is hidden before finish. Returning
        // true stops the default handling.
        switch (keycode){
            case KeyEvent.KEYCODE_BACK:
                onBackPressed();
                res = true;
                break;
            default:
                res = super.onKeyDown(keycode, e);
                break;
        }
        return res;
    }

    /**
     * Does nothing when no view has focus, because the window token is taken from the focused
     * view.
     */
    private void hideKeyboard(){
        if (getCurrentFocus() != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Checks fields in order and stops at the first failure: email, then phone, then gender, then
     * birthday. Only that field gets an error and focus, and true is returned only when every
     * check passes.
     */
    private boolean isValid(){
        boolean res = false;

        mEmailView.setError(null);
        if (TextUtils.isEmpty(mEmailView.getText())){
            mEmailView.setError(getString(R.string.error_field_required));
            mEmailView.requestFocus();
        }else if (!mEmailView.getText().toString().contains("@")) {
            mEmailView.setError(getString(R.string.error_invalid_email));
            mEmailView.requestFocus();
        }else {
            mPhoneView.setError(null);
            if (TextUtils.isEmpty(mPhoneView.getText().toString())){
                mPhoneView.setError(getString(R.string.error_field_required));
                mPhoneView.requestFocus();
            }
            else if (!Pattern.matches("^[0-9]+$", mPhoneView.getText().toString())){
                mPhoneView.setError(getString(R.string.error_invalid_phone));
                mPhoneView.requestFocus();
            }else if (!mMaleView.isChecked() && !mFemaleView.isChecked()){
                Helper.getInstance().showMessage(this, R.string.error_invalid_gender);
            }else{
                // Clears any old birthday error before reparsing, so a corrected date no longer
                // shows the previous message.
                mBirthdayView.setError(null);

                // validate the birthday
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    // Only the yyyy-MM-dd pattern is tried here, so the button text must use that
                    // form for the save to go ahead.
                    dateFormat.parse(mBirthdayView.getText().toString());
                    res = true;
                }catch(ParseException ex){
                    mBirthdayView.setError(getString(R.string.error_invalid_birthday));
                }

            }
        }

        return res;
    }

    /**
     * Starts the upload only after validation. The task shows its own progress dialog and finishes
     * the activity on success.
     */
    private void save(){
        hideKeyboard();
        if (isValid()){
            UserUpdateTask task = new UserUpdateTask();
            task.execute((Void)null);
        }
    }

    /**
     * Builds the password dialog from R.layout.change_password. It is not cancelable, so it closes
     * only through Cancel or a successful change.
     */
    private void changePassword(){
        hideKeyboard();
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.change_password, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(R.string.change_password);
        dialogBuilder.setView(view);
        dialogBuilder.setCancelable(false);

        final EditText oldPasswordField = (EditText)view.findViewById(R.id.old_password);
        final EditText newPasswordField = (EditText)view.findViewById(R.id.new_password);
        final EditText retypePasswordField = (EditText)view.findViewById(R.id.retype_password);

        // The OK button is given no listener here. Its real handler is attached in onShow below,
        // so a failed check leaves the dialog open.
        dialogBuilder.setPositiveButton(android.R.string.ok, null);
        dialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clears mDialog so a later ChangePasswordTask will not try to dismiss a dialog
                // that is already gone.
                dialog.cancel();
                mDialog = null;
            }
        });

        mDialog = dialogBuilder.create();
        // if we put the positive button event here, it will call dismiss.
        // to overcome this problem, we put an OnShowListener to the
        // newly created dialog
        mDialog.setOnShowListener(new DialogInterface.OnShowListener(){
            public void onShow(DialogInterface dialogInterface) {
                // getButton returns the button only once the dialog is shown, which is why the
                // lookup happens inside onShow.
                Button okButton = mDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                if (okButton != null) {
                    okButton.setOnClickListener(new View.OnClickListener(){
                        public void onClick(View view) {
                            // Checks run in order: old password present, both new fields present,
                            // new password at least 6 characters, then both new fields equal. For
                            // example "abc12" is refused as too short before the match is
                            // compared.
                            if (TextUtils.isEmpty(oldPasswordField.getText().toString())){
                                Helper.getInstance().showMessage(UserInfoActivity.this, R.string.invalid_old_password);
                            }else if (TextUtils.isEmpty(newPasswordField.getText().toString()) ||
                                    TextUtils.isEmpty(retypePasswordField.getText().toString())){
                                Helper.getInstance().showMessage(UserInfoActivity.this, R.string.error_incorrect_password);
                            }else if (newPasswordField.getText().toString().length() <6){
                                Helper.getInstance().showMessage(UserInfoActivity.this, R.string.error_invalid_password);
                            }else if (newPasswordField.getText().toString().equals(retypePasswordField.getText().toString())) {
                                // Takes the texts at click time. The dialog stays open while the
                                // task runs and is dismissed from onPostExecute on success.
                                ChangePasswordTask task = new ChangePasswordTask(oldPasswordField.getText().toString(), newPasswordField.getText().toString());
                                task.execute((Void)null);
                            }else{
                                Helper.getInstance().showMessage(UserInfoActivity.this, R.string.error_passwords_not_matched);
                            }
                        }
                    });
                }
            }
        });

        mDialog.show();
    }

    /**
     * Asks for confirmation before forgetting the card. Both stored card keys are removed together
     * so neither is left behind alone.
     */
    private void clearCreditCard(){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(R.string.prompt_clear_credit_card);
        dialogBuilder.setCancelable(true);

        dialogBuilder.setPositiveButton(android.R.string.ok,  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SettingService.getInstance(UserInfoActivity.this).remove("card_number");
                SettingService.getInstance(UserInfoActivity.this).remove("card_expiration");
            }
        });
        dialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        // A touch outside the dialog cancels it just like the Cancel button, and leaves the card
        // data untouched.
        AlertDialog dialog = dialogBuilder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Sends the edited profile and returns the server's error code. 0 means success, and -1 means
     * the request or the parsing failed before a code was read.
     */
    private class UserUpdateTask extends AsyncTask<Void, Void, Integer> {
        private static final String TAG = "UserUpdateTask";
        private ProgressDialog mWaitingDialog = null;
        private String mErrorMessage;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // A non-cancelable progress dialog blocks further input until onPostExecute dismisses
            // it.
            mWaitingDialog = new ProgressDialog(UserInfoActivity.this);
            mWaitingDialog.setMessage(getResources().getString(R.string.saving));
            mWaitingDialog.setCancelable(false);
            mWaitingDialog.setCanceledOnTouchOutside(false);
            mWaitingDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                // The token, user id and email come from EBController. Only name, phone, gender
                // and birthday come from the form.
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("token", EBController.getInstance().getToken());
                jsonObj.put("user_id", EBController.getInstance().getUserID());
                jsonObj.put("email", EBController.getInstance().getUsername());
                jsonObj.put("name", mName.getText().toString());
                jsonObj.put("phone", mPhoneView.getText().toString());
                // Gender is sent as "M" or "F" from the male radio alone, so any state other than
                // male checked is sent as "F".
                jsonObj.put("gender", (mMaleView.isChecked())?"M":"F");
                jsonObj.put("birthday", mBirthdayView.getText().toString());
                StringEntity entityRequest = new StringEntity(jsonObj.toString(), "UTF-8");

                // Request
                HttpClient client = new DefaultHttpClient();
                HttpPost post = new HttpPost("https://booking-service.example/user/v1/update");
                post.setHeader("Content-Type", "application/json");
                post.setEntity(entityRequest);
                // The request runs synchronously here on the background thread. Any network or
                // encoding exception falls to the outer catch and yields -1.
                HttpResponse response = client.execute(post);

                // Analyze the response
                StatusLine statusLine = response.getStatusLine();
                // Only HTTP 200 bodies are parsed. Any other status sets a fixed message and ends
                // at -1.
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    // parse the response
                    HttpEntity entity = response.getEntity();
                    InputStream content = entity.getContent();
                    try {
                        Reader reader = new InputStreamReader(content);
                        GsonBuilder gsonBuilder = new GsonBuilder();
                        Gson gson = gsonBuilder.create();
                        // The body is read as a BaseResponse, whose error field is the code
                        // returned and whose message is shown when that code is nonzero.
                        BaseResponse res = gson.fromJson(reader, BaseResponse.class);
                        if (res.error != 0) {
                            Log.e(TAG, "Error: " + res.message);
                            mErrorMessage = res.message;
                        }
                        return res.error;
                    }catch(Exception ex){
                        Log.e(TAG, "Failed to parse JSON due to: " + ex);
                        mErrorMessage = ex.getLocalizedMessage();
                    } finally {
                        content.close();
                    }
                }else{
                    // Status code is not SC_OK, there was an error
                    Log.e(TAG, "Server responded with status code: " + statusLine.getStatusCode());
                    mErrorMessage = "Failed to communicate to the server";
                }
            }catch(Exception ex){
                Log.e(TAG, ex.toString());
                mErrorMessage = ex.getLocalizedMessage();
            }
            // Reached only from the failure paths. mErrorMessage has been set on each of them.
            return -1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            // The progress dialog is always dismissed first, on success and failure alike.
            mWaitingDialog.dismiss();
            if (result == 0){
                // On success the in-memory user is updated to match what was sent, so other
                // screens see the new values without a reload. Then the activity closes.
                EBUser user = EBController.getInstance().getUserInfo();
                if (user != null){
                    user.name = mName.getText().toString();
                    user.phone = mPhoneView.getText().toString();
                    user.birthday = mBirthdayView.getText().toString();
                    if (mMaleView.isChecked())
                        user.gender = "M";
                    else
                        user.gender = "F";
                }
                // On failure the activity stays open and the saved message is shown instead, so
                // the user can retry.
                finish();
            }else
                Helper.getInstance().showMessage(UserInfoActivity.this, mErrorMessage);
        }
    }

    /**
     * Same request, response and error handling as UserUpdateTask, but it sends old and new
     * passwords and on success closes the password dialog instead of the activity.
     */
    public class ChangePasswordTask extends AsyncTask<Void, Void, Integer> {
        private static final String TAG = "ChangePasswordTask";
        private ProgressDialog mWaitingDialog = null;
        private String mErrorMessage;

        private String mOldPassword;
        private String mNewPassword;

        /**
         * The passwords are passed in rather than read from the dialog, so the values sent are
         * those checked at click time.
         */
        ChangePasswordTask(String oldPassword, String newPassword){
            mOldPassword = oldPassword;
            mNewPassword = newPassword;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mWaitingDialog = new ProgressDialog(UserInfoActivity.this);
            mWaitingDialog.setMessage(getResources().getString(R.string.saving));
            mWaitingDialog.setCancelable(false);
            mWaitingDialog.setCanceledOnTouchOutside(false);
            mWaitingDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("token", EBController.getInstance().getToken());
                jsonObj.put("user_id", EBController.getInstance().getUserID());
                jsonObj.put("email", EBController.getInstance().getUsername());
                // The old password goes to the server for checking. Nothing here compares it
                // locally.
                jsonObj.put("old_password", mOldPassword);
                jsonObj.put("new_password", mNewPassword);
                StringEntity entityRequest = new StringEntity(jsonObj.toString(), "UTF-8");

                // Request
                HttpClient client = new DefaultHttpClient();
                HttpPost post = new HttpPost("https://booking-service.example/user/v1/changepassword");
                post.setHeader("Content-Type", "application/json");
                post.setEntity(entityRequest);
                HttpResponse response = client.execute(post);

                // Analyze the response
                StatusLine statusLine = response.getStatusLine();
                // Only HTTP 200 bodies are parsed. Other statuses set a fixed message and return
                // -1, as in UserUpdateTask.
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    // parse the response
                    HttpEntity entity = response.getEntity();
                    InputStream content = entity.getContent();
                    try {
                        Reader reader = new InputStreamReader(content);
                        GsonBuilder gsonBuilder = new GsonBuilder();
                        Gson gson = gsonBuilder.create();
                        BaseResponse res = gson.fromJson(reader, BaseResponse.class);
                        if (res.error != 0) {
                            Log.e(TAG, "Error: " + res.message);
                            mErrorMessage = res.message;
                        }
                        // The server's code decides the outcome. A nonzero code keeps the dialog
                        // open and shows the server's message.
                        return res.error;
                    }catch(Exception ex){
                        Log.e(TAG, "Failed to parse JSON due to: " + ex);
                        mErrorMessage = ex.getLocalizedMessage();
                    } finally {
                        content.close();
                    }
                }else{
                    // Status code is not SC_OK, there was an error
                    Log.e(TAG, "Server responded with status code: " + statusLine.getStatusCode());
                    mErrorMessage = "Failed to communicate to the server";
                }
            }catch(Exception ex){
                Log.e(TAG, ex.toString());
                mErrorMessage = ex.getLocalizedMessage();
            }
            // Reached only when the request or the parsing failed. mErrorMessage has been set on
            // each of those paths.
            return -1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            // Closes the progress dialog before deciding, so a failure message is not hidden
            // behind it.
            mWaitingDialog.dismiss();
            if (result == 0){
                // mDialog may already be null if Cancel was pressed while the task ran. In that
                // case only the success message is shown.
                if (mDialog != null) {
                    mDialog.dismiss();
                    mDialog = null;
                }
                Helper.getInstance().showMessage(UserInfoActivity.this, R.string.change_password_successfully);
            }else
                Helper.getInstance().showMessage(UserInfoActivity.this, mErrorMessage);
        }
    }
}
