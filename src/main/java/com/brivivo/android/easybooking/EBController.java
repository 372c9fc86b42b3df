/*
 * A single shared controller holds the login session (token, username, user ID, user info), the
 * selected order, and cached message, order and attribute lists. It also runs a message polling
 * loop: startMessageProcess posts a runnable on a main-looper handler, and the runnable starts a
 * LoadMessagesTask. That task's onPostExecute puts new messages in front of the cache, posts a
 * notification for an unread one, reports status codes to an optional UI handler, and reschedules
 * itself every 20 seconds. The menu helpers show items by login state and send clicks to
 * activities, to logout or to exit. UserLogoutTask clears the session on success, then either ends
 * the process or opens the login screen.
 */
package com.brivivo.android.easybooking;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.tallavel.android.easybooking.R;
import com.brivivo.android.easybooking.common.Helper;
import com.brivivo.android.easybooking.common.Order;
import com.brivivo.android.easybooking.data.BaseResponse;
import com.brivivo.android.easybooking.data.EBAttribute;
import com.brivivo.android.easybooking.data.EBBaseOrder;
import com.brivivo.android.easybooking.data.EBMessage;
import com.brivivo.android.easybooking.data.EBUser;
import com.brivivo.android.easybooking.data.MessageListResponse;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Date;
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

public class EBController {
	// message status
	public final static int MESSAGE_LOADING = 1;
	/**
	 * These codes go to the push handler as the message's what value. LOADING is sent before each
	 * request, NEW only when a fetch returned at least one message, and LOADED after every fetch,
	 * whether it succeeded or not.
	 */
	public final static int MESSAGE_LOADED = 2;
	public final static int MESSAGE_NEW = 3;
	/**
	 * Created on the first getInstance call and reused afterwards, so every screen shares one
	 * session and one set of caches.
	 */
	private static EBController _instance = null;
	// time interval (in ms) to check if there is new message on server
	private final static int MESSAGE_INTERVAL = 20000;
	// current login info
	private String mToken = "";
	/**
	 * Username and user ID are sent with the token in every message and logout request; a
	 * successful logout resets them to empty and 0.
	 */
	private String mUsername = "";
	private long mUserID = 0;
	// selected order
	private Order mOrder = null;
	// current user info
	private EBUser mUserInfo = null;
	// current context
	private Context mContext = null;
	// driver attributes
	private List<EBAttribute> mDriverAttributes = null;
	// vehicle attributes
	private List<EBAttribute> mVehicleAttributes = null;
	// message list
	private volatile List<EBMessage> mMessages = null;
	// order list
	private volatile List<EBBaseOrder> mOrders = null;
	// handler to load messages in background; on the main thread, whichever thread creates this
	private volatile Handler mHandler = new Handler(Looper.getMainLooper());
	// handler to update UI with the message loading status
	private volatile Handler mMessagePushHandler = null;

	// handle load messages process in background
	private Runnable mLoadMessagesProcess = new Runnable() {
		@Override
		public void run() {
			try {
				// A null handler means an exit path has run, so no further task is started and the
				// polling loop ends.
				if (mHandler != null) {
					LoadMessagesTask task = new LoadMessagesTask();
					// An AsyncTask instance can only be executed once, so each poll builds a new
					// one. Because the runnable runs on the main looper, onPreExecute and
					// onPostExecute also run on the main thread.
					task.execute((Void) null);
				}
			} catch (Exception e) {
			}
		}
	};

	// last time message was sent
	private Date mLastMessageTime = null;

	/**
	 * Get instance
	 * 
	 * @return instance
	 */
	public static EBController getInstance() {
		if (_instance == null) {
			_instance = new EBController();
		}
		return _instance;
	}

	/**
	 * Removing before posting leaves at most one pending poll, however often this is called. A
	 * delay of 0 starts the first fetch on the next pass of the main loop, and the stored context
	 * is later used for notifications and error strings.
	 */
	public void startMessageProcess(Context context) {
		mContext = context;
		mHandler.removeCallbacks(mLoadMessagesProcess);
		mHandler.postDelayed(mLoadMessagesProcess, 0);
	}

	/**
	 * Get token string
	 * 
	 * @return token
	 */
	public String getToken() {
		return mToken;
	}

	/**
	 * Set token string
	 * 
	 * @param token
	 */
	public void setToken(String token) {
		this.mToken = token;
	}

	/**
	 * Get username
	 * 
	 * @return username (email)
	 */
	public String getUsername() {
		return mUsername;
	}

	/**
	 * Set username
	 * 
	 * @param username
	 *            (email)
	 */
	public void setUsername(String username) {
		this.mUsername = username;
	}

	/**
	 * Get user ID
	 * 
	 * @return user ID
	 */
	public long getUserID() {
		return mUserID;
	}

	/**
	 * Set user ID
	 * 
	 * @param userID
	 */
	public void setUserID(long userID) {
		this.mUserID = userID;
	}

	/**
	 * Get user information
	 * 
	 * @return user information
	 */
	public EBUser getUserInfo() {
		return mUserInfo;
	}

	/**
	 * Set user information
	 * 
	 * @param userInfo
	 */
	public void setUserInfo(EBUser userInfo) {
		this.mUserInfo = userInfo;
	}

	/**
	 * Get order
	 * 
	 * @return order
	 */
	public Order getOrder() {
		return mOrder;
	}

	/**
	 * Set order
	 * 
	 * @param order
	 */
	public void setOrder(Order order) {
		this.mOrder = order;
	}

	/**
	 * Get messages
	 * 
	 * @return messages
	 */
	public List<EBMessage> getMessages() {
		return mMessages;
	}

	/**
	 * Set messages
	 * 
	 * @param messages
	 */
	public void setMessages(List<EBMessage> messages) {
		this.mMessages = messages;
	}

	/**
	 * Get orders
	 * 
	 * @return orders
	 */
	public List<EBBaseOrder> getOrders() {
		return mOrders;
	}

	/**
	 * Set orders
	 * 
	 * @param orders
	 */
	public void setOrders(List<EBBaseOrder> orders) {
		this.mOrders = orders;
	}

	/**
	 * Get driver attributes
	 * 
	 * @return list driver attributes
	 */
	public List<EBAttribute> getDriverAttributes() {
		return mDriverAttributes;
	}

	/**
	 * Set driver attributes
	 * 
	 * @param attributes
	 */
	public void setDriverAttributes(List<EBAttribute> attributes) {
		this.mDriverAttributes = attributes;
	}

	/**
	 * Get vehicle attributes
	 * 
	 * @return list vehicle attributes
	 */
	public List<EBAttribute> getVehicleAttributes() {
		return mVehicleAttributes;
	}

	/**
	 * Set vehicle attributes
	 * 
	 * @param attributes
	 */
	public void setVehicleAttributes(List<EBAttribute> attributes) {
		this.mVehicleAttributes = attributes;
	}

	/**
	 * Passing null stops status codes from being sent; the task checks for null before each send.
	 */
	public synchronized void setMessagePushHandler(Handler handler) {
		mMessagePushHandler = handler;
	}

	/**
	 * Check if login or not
	 * 
	 * @return true if a token is set
	 */
	public boolean isLogin() {
		// This is the only login test in the class: a null or empty token counts as logged out.
		// The menu visibility and the exit dialog both depend on it.
		return mToken != null && mToken.length() > 0;
	}

	private class LoadMessagesTask extends AsyncTask<Void, Void, Integer> {
		private final static String TAG = "LoadMessagesTask";
		/**
		 * Holds the parsed body so onPostExecute can read its messages; it stays null when the
		 * request or the parse fails.
		 */
		private MessageListResponse mResponse = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mMessagePushHandler != null) {
				mMessagePushHandler.obtainMessage(MESSAGE_LOADING)
						.sendToTarget();
			}
		}

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("email", mUsername);
				jsonObj.put("user_id", mUserID);
				jsonObj.put("token", mToken);
				// After the first successful fetch, only messages newer than the last known
				// sent_time are requested. It is null on the first run and after logout, so the
				// full list is requested then.
				if (mLastMessageTime != null) {
					jsonObj.put("last_time", Helper.getInstance()
							.formatDateTime(mLastMessageTime));
				}

				StringEntity entityRequest = new StringEntity(
						jsonObj.toString(), "UTF-8");
				HttpClient client = new DefaultHttpClient();
				String url = "https://ebooking.example/message/v1/list";
				HttpPost post = new HttpPost(url);
				post.setHeader("Content-Type", "application/json");
				post.setEntity(entityRequest);

				Log.d(TAG, "Messages - doing");

				HttpResponse response = client.execute(post);

				Log.d(TAG, "Messages - response");

				StatusLine statusLine = response.getStatusLine();
				// Only a 200 response body is parsed; any other status is logged and falls through
				// to -1.
				if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
					InputStream content = entity.getContent();
					try {
						Reader reader = new InputStreamReader(content);
						GsonBuilder gsonBuilder = new GsonBuilder();
						Gson gson = gsonBuilder.create();
						mResponse = gson.fromJson(reader,
								MessageListResponse.class);
						// Returns the server's error field, where 0 means success. Any parse
						// failure, including a null result from Gson, ends in the catch below and
						// then returns -1.
						return mResponse.error;
					} catch (Exception ex) {
						Log.e(TAG, "Failed to parse JSON due to: " + ex);
					} finally {
						content.close();
					}
				} else {
					Log.e(TAG, "Server responded with status code: "
							+ statusLine.getStatusCode());
				}
			} catch (Exception ex) {
				Log.e(TAG, "Failed to send HTTP POST request due to: " + ex);
			}
			// -1 covers every transport, status and parse failure; onPostExecute treats any
			// nonzero result as no new data.
			return -1;
		}

		@Override
		protected void onPostExecute(final Integer result) {
			super.onPostExecute(result);
			Log.d(TAG, "Messages - done");
			// Testing result == 0 first short-circuits the check, so mResponse, which is null on
			// failure, is never dereferenced.
			if ((result == 0) && (mResponse.messages != null)
					&& (mResponse.messages.size() > 0)) {
				try {
					// Element 0 is taken as the newest message, and its sent_time becomes the next
					// last_time. If parsing fails, the previous value is kept.
					mLastMessageTime = Helper.getInstance().parseDateTime(
							mResponse.messages.get(0).sent_time);
				} catch (Exception e) {
				}

				if (mMessages != null && mMessages.size() > 0) {
					// The new batch is put in front so the cache stays newest first. For example,
					// a cache of [m5, m4] and a response of [m7, m6] gives [m7, m6, m5, m4]. When
					// the cache is empty or null, the response list itself becomes the cache, and
					// later batches are added into it.
					mMessages.addAll(0, mResponse.messages);
				} else {
					mMessages = mResponse.messages;
				}

				// new message
				boolean newMessage = false;
				String content = "";
				// Only the first unread message in the batch is used, and its content becomes the
				// notification text. One notification is posted however many messages are unread.
				for (EBMessage msg : mResponse.messages) {
					if (msg.is_read == false) {
						newMessage = true;
						content = msg.content;
						break;
					}
				}
				if (newMessage && mContext != null) {
					// show notification
					try {
						Uri soundUri = RingtoneManager
								.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
						// The notification uses the default notification sound. The vibrate
						// pattern waits 1000 ms, then alternates 1000 ms of vibration with 1000 ms
						// pauses. Issuing with the fixed id 0 replaces any earlier notification
						// instead of stacking a new one.
						Notification notification = new Notification.Builder(
								mContext).setContentText(content)
								.setSmallIcon(R.drawable.ic_launcher)
								.setSound(soundUri)
								.setVibrate(new long[] { 1000, 1000, 1000, 1000, 1000 }).build();

						// Get an instance of the NotificationManager service
						NotificationManager notificationManager = (NotificationManager) mContext
								.getSystemService(Context.NOTIFICATION_SERVICE);

						// Build the notification and issues it with
						// notification manager.
						notificationManager.notify(0, notification);
					} catch (Exception e) {
					}
				}

				// update UI
				if (mMessagePushHandler != null) {
					// On a fetch that returned messages, the handler receives NEW first and then
					// LOADED.
					mMessagePushHandler.obtainMessage(MESSAGE_NEW)
							.sendToTarget();
				}
			}

			if (mMessagePushHandler != null) {
				mMessagePushHandler.obtainMessage(MESSAGE_LOADED)
						.sendToTarget();
			}

			// next load
			if (mHandler != null) {
				// The next poll is scheduled 20000 ms after this fetch finishes, not after it
				// started. Removing first keeps a single pending run even if startMessageProcess
				// also posted one.
				mHandler.removeCallbacks(mLoadMessagesProcess);
				mHandler.postDelayed(mLoadMessagesProcess, MESSAGE_INTERVAL);
			}
		}
	}

	/**
	 * Show menu
	 * 
	 * @param activity
	 * @param menu
	 * @return
	 */
	public boolean showMenu(Activity activity, Menu menu) {
		// Visibility is recomputed each time the menu is built: register and login when logged
		// out, the account items when logged in. History is always hidden, and the exit item is
		// left as inflated.
		activity.getMenuInflater().inflate(R.menu.main, menu);
		menu.findItem(R.id.menu_create).setVisible(!isLogin());
		menu.findItem(R.id.menu_login).setVisible(!isLogin());
		menu.findItem(R.id.menu_logout).setVisible(isLogin());
		menu.findItem(R.id.menu_history).setVisible(false);
		menu.findItem(R.id.menu_messages).setVisible(isLogin());
		menu.findItem(R.id.menu_orders).setVisible(isLogin());
		menu.findItem(R.id.menu_new_order).setVisible(isLogin());
		menu.findItem(R.id.menu_user_info).setVisible(isLogin());
		menu.findItem(R.id.menu_settings).setVisible(isLogin());
		return true;
	}

	/**
	 * Click menu
	 * 
	 * @param activity
	 * @param item
	 * @return
	 */
	public boolean clickMenu(final Activity activity, MenuItem item) {
		// Returns true for every item, including IDs with no case, so the event is always consumed
		// here.
		int id = item.getItemId();
		switch (id) {
		case R.id.menu_create:
			Helper.getInstance().startActivity(activity,
					RegisterActivity.class, true, null);
			break;
		case R.id.menu_login:
			Helper.getInstance().startActivity(activity, LoginActivity.class,
					true, null);
			break;
		case R.id.menu_logout:
			// Logout without exit opens the login screen once the server confirms.
			logout(activity, false);
			break;
		case R.id.menu_history:
			Helper.getInstance().startActivity(activity,
					HistoryActivity.class, true, null);
			break;
		case R.id.menu_new_order:
			Helper.getInstance().startActivity(activity, MainActivity.class,
					true, null);
			break;
		case R.id.menu_orders:
			Helper.getInstance().startActivity(activity, OrdersActivity.class,
					true, null);
			break;
		case R.id.menu_messages:
			Helper.getInstance().startActivity(activity,
					MessagesActivity.class, false, null);
			break;
		case R.id.menu_user_info:
			Helper.getInstance().startActivity(activity, UserInfoActivity.class,
					false, null);
			break;
		case R.id.menu_settings:
			Helper.getInstance().startActivity(activity, SettingsActivity.class,
					false, null);
			break;
		case R.id.menu_exit:
			exit(activity);
			break;
		}
		return true;
	}

	/**
	 * Exit application
	 * 
	 * @param activity
	 */
	private void exit(final Activity activity) {
		// Asks for confirmation before ending the process.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(R.string.confirm_exit);
		builder.setCancelable(true);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// When logged in, exiting waits on UserLogoutTask, which ends the process
						// only if the server confirms the logout. Otherwise a toast is shown and
						// the app stays open.
						if (isLogin()) {
							// logout if login
							logout(activity, true);
						} else {
							// Clearing the handler stops the poll loop from starting another task
							// before System.exit ends the process.
							mHandler = null;
							activity.finishFromChild(activity);
							System.exit(0);
						}
					}
				});
		builder.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Logout
	 * 
	 * @param activity
	 */
	private void logout(Activity activity, boolean exit) {
		// The current credentials are copied into the task, so the request uses the values from
		// the moment of the click.
		UserLogoutTask task = new UserLogoutTask(activity, mUsername, mToken,
				mUserID, exit);
		task.execute((Void) null);
	}

	// task to logout
	private class UserLogoutTask extends AsyncTask<Void, Void, Integer> {
		private final static String TAG = "UserLogoutTask";
		private final String mEmail;
		/**
		 * These fields have the same names as the outer token and user ID, so inside the task they
		 * mean the copies. The outer session is reached through EBController.getInstance().
		 */
		private final String mToken;
		private final long mUserID;
		private Activity mActivity;
		private ProgressDialog mWaitingDialog;
		private boolean mExit;
		/**
		 * Filled on each failure path and shown as a toast in onPostExecute.
		 */
		private String mErrorMessage = "";

		UserLogoutTask(Activity activity, String email, String token,
				long userID, boolean exit) {
			mEmail = email;
			mToken = token;
			mActivity = activity;
			mUserID = userID;
			mExit = exit;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A non-cancelable dialog blocks input until the request finishes and onPostExecute
			// dismisses it.
			mWaitingDialog = new ProgressDialog(mActivity);
			mWaitingDialog.setCancelable(false);
			mWaitingDialog.setCanceledOnTouchOutside(false);
			mWaitingDialog.show();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("email", mEmail);
				jsonObj.put("user_id", mUserID);
				jsonObj.put("token", mToken);

				StringEntity entityRequest = new StringEntity(
						jsonObj.toString(), "UTF-8");
				HttpClient client = new DefaultHttpClient();
				String url = "https://ebooking.example/user/v1/logout";
				HttpPost post = new HttpPost(url);
				post.setHeader("Content-Type", "application/json");
				post.setEntity(entityRequest);

				// Send data to server
				HttpResponse response = client.execute(post);

				// Get response status code
				StatusLine statusLine = response.getStatusLine();
				if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
					InputStream content = entity.getContent();
					try {
						Reader reader = new InputStreamReader(content);
						GsonBuilder gsonBuilder = new GsonBuilder();
						Gson gson = gsonBuilder.create();
						BaseResponse responseJson = gson.fromJson(reader,
								BaseResponse.class);

						// On success the session is cleared through the shared instance.
						// mLastMessageTime is reset too, so the next login fetches the full
						// message list. The selected order, orders and attribute lists are not
						// cleared.
						if (responseJson.error == 0) {
							// reset information
							EBController.getInstance().setToken("");
							EBController.getInstance().setUsername("");
							EBController.getInstance().setUserID(0);
							EBController.getInstance().setUserInfo(null);
							EBController.getInstance().setMessages(null);
							mLastMessageTime = null;
							return 0;
						} else {
							// logout failed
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
					Log.e(TAG, "Server responded with status code: "
							+ statusLine.getStatusCode());
					// The HTTP reason phrase becomes the toast text.
					mErrorMessage = statusLine.getReasonPhrase();
				}
			} catch (Exception ex) {
				Log.e(TAG, "Failed to send HTTP POST request due to: " + ex);
				// Uses the context stored by startMessageProcess to look up the connection-failure
				// text.
				mErrorMessage = mContext.getResources().getString(
						R.string.connect_failed);
			}
			return -1;
		}

		@Override
		protected void onPostExecute(final Integer result) {
			super.onPostExecute(result);
			mWaitingDialog.dismiss();
			// A result of 0 either ends the process or opens the login screen with auto_login set
			// to false; any other result only shows the error.
			if (result == 0) {
				if (mExit) {
					mActivity.finishFromChild(mActivity);
					mHandler = null;
					System.exit(0);
				} else {
					Bundle extras = new Bundle();
					extras.putBoolean("auto_login", false);
					Helper.getInstance().startActivity(mActivity,
							LoginActivity.class, true, extras);
				}
			} else {
				Toast.makeText(mActivity, mErrorMessage, Toast.LENGTH_LONG)
						.show();
			}
		}
	}
}
