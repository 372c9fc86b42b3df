/*
 * Shows the messages held by EBController in a list and lets the user open them, mark them read,
 * delete one or all, and send a message to a driver when the screen was started with a positive
 * driver_id extra. Each server action is an AsyncTask that posts a JSON body with token, user_id
 * and email, reads a BaseResponse with Gson, and returns 0 for success, the server's error code,
 * or -1 when the request or parsing fails. On success the delete tasks change the controller's
 * shared message list and call loadMessages to rebuild the adapter from it. The controller reports
 * loading progress and new messages through mHandler, which is registered in onCreate and cleared
 * in onDestroy.
 */
package com.brivivo.android.easybooking;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tallavel.android.easybooking.R;
import com.brivivo.android.easybooking.common.Helper;
import com.brivivo.android.easybooking.common.Order;
import com.brivivo.android.easybooking.data.BaseResponse;
import com.brivivo.android.easybooking.data.EBMessage;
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

public class MessagesActivity extends Activity 
{
	private Button mDeleteButton;
	private Button mMessageButton;
	private ListView mListView;
	/**
	 * Stays 0 when the intent carries no driver_id extra; only a value above 0 makes the
	 * send-message button visible.
	 */
	private long mDriverID = 0;
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the activity, the main
	 * thread, so handleMessage may touch views directly.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Message codes not listed here are ignored.
			switch (msg.what) 
			{
				case EBController.MESSAGE_LOADING:
				{
					// The title-bar spinner only appears because onCreate requested
					// FEATURE_INDETERMINATE_PROGRESS before setting the content view.
					MessagesActivity.this.setProgressBarIndeterminateVisibility(true);
					break;
				}
				case EBController.MESSAGE_LOADED:
				{
					MessagesActivity.this.setProgressBarIndeterminateVisibility(false);
					break;
				}
				case EBController.MESSAGE_NEW:
				{
					// A pushed new message rebuilds the list from the controller's current
					// messages instead of patching the existing adapter.
					loadMessages();
					break;
				}
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature must run before setContentView; calling it afterwards throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.messages);
		
		mMessageButton = (Button) findViewById(R.id.message_button);
		// A missing extra yields the default 0, which hides the message button in the else branch.
		mDriverID = getIntent().getLongExtra("driver_id", 0);
		if (mDriverID > 0)
		{
			mMessageButton.setVisibility(View.VISIBLE);
			mMessageButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					sendMessage();
				}
			});
		}
		else
		{
			mMessageButton.setVisibility(View.GONE);	
		}
		
		Button closeButton = (Button) findViewById(R.id.close_button);
		closeButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				onBackPressed();
			}
		});
		
		Button refreshButton = (Button) findViewById(R.id.refresh_button);
		refreshButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The refresh result is not handled here; the controller reports progress and new
				// messages back through mHandler.
				EBController.getInstance().startMessageProcess(getApplicationContext());
			}
		});
		
		mDeleteButton = (Button) findViewById(R.id.delete_button);
		mDeleteButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				deleteMessages();
			}
		});
		
		// loadMessages needs both mListView and mDeleteButton assigned, so it runs only after
		// every findViewById above, and the push handler is registered right after the first load.
		mListView = (ListView) findViewById(R.id.list);
		//--------------------------------------------------------------------------------------------------
		loadMessages();
		//--------------------------------------------------------------------------------------------------
		
		EBController.getInstance().setMessagePushHandler(mHandler);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Clearing the handler stops the controller from posting events to this destroyed activity
		// and its views.
		EBController.getInstance().setMessagePushHandler(null);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		boolean showed = EBController.getInstance().showMenu(this, menu);
		// The controller builds the shared menu; this screen hides only the messages item and
		// keeps the controller's return value.
		menu.findItem(R.id.menu_messages).setVisible(false);
		return showed;
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
	{
        return EBController.getInstance().clickMenu(this, item);
    }

	@Override
	public void onBackPressed() 
	{
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
	    // Back-key presses go through onBackPressed, which just finishes the activity, and are
	    // reported as consumed.
	    if (keyCode == KeyEvent.KEYCODE_BACK) 
	    {
	        onBackPressed();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	//--------------------------------------------------------------------------------------------------
	// Load all messages
	//--------------------------------------------------------------------------------------------------
	private void loadMessages()
	{
		// A null list and an empty list both take the else branch, so the delete-all button only
		// shows when there is something to delete.
		if((EBController.getInstance().getMessages() != null) && (EBController.getInstance().getMessages().size() > 0))
		{
			// The adapter wraps the controller's own list object, so later remove or clear calls
			// on that list followed by loadMessages keep the screen in step with the controller.
			MessagesAdapter adapter = new MessagesAdapter(this, EBController.getInstance().getMessages());
			mListView.setAdapter(adapter);
			mDeleteButton.setVisibility(View.VISIBLE);
		}
		else
		{
			// A fresh empty list gives the adapter a non-null backing list even when the
			// controller has none.
			mListView.setAdapter(new MessagesAdapter(this, new ArrayList<EBMessage>()));
			mDeleteButton.setVisibility(View.GONE);
		}
	}
	
	//--------------------------------------------------------------------------------------------------
	// Delete all messages
	//--------------------------------------------------------------------------------------------------
	private void deleteMessages()
	{
		// Alert to confirm delete messages
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.prompt_delete_messages);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				// The task shows a spinner, and only after the server answers with 0 does it clear
				// the controller's list and reload.
				DeleteMessagesTask task = new DeleteMessagesTask();
				task.execute((Void) null);
			}
		});
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.cancel();
			}
        });
        AlertDialog dialog = builder.create();
        dialog.show();
	}
	
	//--------------------------------------------------------------------------------------------------
	// Show dialog to send message to driver
	//--------------------------------------------------------------------------------------------------
	private void sendMessage()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.title_send_message);
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		builder.setView(input);
		builder.setCancelable(false);
		// The null listener is replaced in onShow; with the dialog's default handling the OK
		// button would close the dialog even for empty input.
		builder.setPositiveButton(android.R.string.ok, null);
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
			}
		});
		
		final AlertDialog dialog = builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
            @Override
            public void onShow(DialogInterface dialogIF) 
            {

                // getButton returns a button only once the dialog is shown, which is why this runs
                // in the OnShowListener; setting the button's own click listener keeps the dialog
                // open unless dismiss is called.
                Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                if (okButton != null)
                {
                    okButton.setOnClickListener(new View.OnClickListener() 
                    {
                        @Override
                        public void onClick(View v) 
                        {
                        	// The emptiness test uses the trimmed text: input of three spaces
                        	// trims to "" and shows invalid_message, while " hi " passes and is
                        	// sent untrimmed.
                        	if (TextUtils.isEmpty(input.getText().toString().trim()))
                        	{
                        		Helper.getInstance().showMessage(MessagesActivity.this, R.string.invalid_message);
                        	}
                        	else
                        	{
                        		// Current order
                            	Order order = EBController.getInstance().getOrder();
                            	// With no current order the click does nothing and the dialog
                            	// stays open.
                            	if(order != null)
                            	{
                                	// Send message to driver
    						    	SendMessageTask task = new SendMessageTask(input.getText().toString(), MessagesActivity.this.mDriverID);
    						    	task.execute((Void) null);
    				        		// The dialog is dismissed right after the task starts; the
    				        		// task's own progress dialog covers the wait.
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

	//-----------------------------------------------------------
	// Task to send message to driver
	//-----------------------------------------------------------
	public class SendMessageTask extends AsyncTask<Void, Void, Integer> 
	{
		private final static String TAG = "SendMessageTask";
		
		/**
		 * Created in onPreExecute and dismissed in onPostExecute, both on the UI thread.
		 */
		private ProgressDialog mWaitingDialog;
		private String mErrorMessage = "";
		private String mMessage = "";
		/**
		 * Shadows the activity's mDriverID; the value is captured when the task is built.
		 */
		private long mDriverID = 0;
		
		SendMessageTask(String message, long driverID)
		{
			this.mMessage = message;
			this.mDriverID = driverID;
		}
		
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			
			// show waiting dialog
			mWaitingDialog = new ProgressDialog(MessagesActivity.this);
			mWaitingDialog.setMessage(MessagesActivity.this.getResources().getString(R.string.sending));
			mWaitingDialog.setCancelable(false);
			mWaitingDialog.setCanceledOnTouchOutside(false);
			mWaitingDialog.show();
		}

		@Override
		protected Integer doInBackground(Void... params) 
		{
			try
			{
				// The request body combines the controller's session values with the target driver
				// and the raw message text.
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("token", EBController.getInstance().getToken());
				jsonObj.put("user_id", EBController.getInstance().getUserID());
				jsonObj.put("email", EBController.getInstance().getUsername());
				jsonObj.put("driver_id", mDriverID);
				jsonObj.put("message", mMessage);
                
		    	// POST JSON request
		    	StringEntity entityRequest = new StringEntity(jsonObj.toString(), "UTF-8");
		    	HttpClient httpClient = new DefaultHttpClient();
		    	HttpPost postRequest = new HttpPost("https://api.example/reservation/v1/message");
				postRequest.setHeader("Content-Type", "application/json");
				postRequest.setEntity(entityRequest);
				HttpResponse httpResponse = httpClient.execute(postRequest);
				
				// Parse the response
				StatusLine statusLine = httpResponse.getStatusLine();
				// Any status other than 200 skips parsing, keeps the reason phrase as the error
				// text and ends with -1.
				if (statusLine.getStatusCode() == HttpStatus.SC_OK)
				{
					HttpEntity entity = httpResponse.getEntity();
					InputStream stream = entity.getContent();
					try 
				    {
				        Reader reader = new InputStreamReader(stream);
				        GsonBuilder builder = new GsonBuilder();
				        Gson gson = builder.create();
				        
				        BaseResponse jsonResponse = gson.fromJson(reader, BaseResponse.class);
                        
				        // A server error code passes through unchanged with the server's text:
				        // error 3 returns 3 and onPostExecute shows the server's message.
				        if (jsonResponse.error == 0)
				        {
				        	return 0;
	                    }
				        else
				        {
				        	mErrorMessage = jsonResponse.message;
				        	return jsonResponse.error;
				        }
				    }
				    catch (Exception ex) 
				    {
				    	// Parse failures end with -1; this includes an empty body, for which Gson
				    	// returns null so reading the error field throws NullPointerException.
				    	Log.e(TAG, "Failed to parse JSON due to: " + ex);
				    	mErrorMessage = ex.getLocalizedMessage();
				    }
				    finally
				    {
				    	// The finally block runs even after a return above; if close throws, that
				    	// exception replaces the pending return and lands in the outer catch,
				    	// giving connect_failed and -1.
				    	stream.close();
				    }
				}
				else
				{
					Log.e(TAG, "Server responded with status code: " + statusLine.getStatusCode());
					mErrorMessage = statusLine.getReasonPhrase();
				}
			}
			catch(Exception ex)
			{
				Log.e(TAG, "Failed to send HTTP POST request due to: " + ex);
				// Network failures and errors building the JSON all map to the generic
				// connect_failed text.
				mErrorMessage = getResources().getString(R.string.connect_failed);
			}
			// Reached only when no return above completed, so -1 always marks a local failure, not
			// a server code.
			return -1;
		}

		@Override
		protected void onPostExecute(Integer errorCode) 
		{
			super.onPostExecute(errorCode);
			
			mWaitingDialog.dismiss();
			
			// Every nonzero result, whether a server code or -1, shows mErrorMessage.
			if (errorCode == 0)
			{
				Helper.getInstance().showMessage(MessagesActivity.this, R.string.message_sent);
			}
			else
			{
            	Helper.getInstance().showMessage(MessagesActivity.this, mErrorMessage);
			}
		}
	}
	
	//-----------------------------------------------------------
	// Class to show all messages
	//-----------------------------------------------------------
	private class MessagesAdapter extends ArrayAdapter<EBMessage> 
	{
		private final Context mContext;
		private final List<EBMessage> mMessages;

		public MessagesAdapter(Context context, List<EBMessage> messages) 
		{
			// The list is handed to ArrayAdapter and also kept in mMessages, so getView reads the
			// same list the adapter counts.
			super(context, R.layout.message_item, messages);
		
			this.mContext = context;
			this.mMessages = messages;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on each call and convertView is not used, so every row gets
            // listeners and tags bound to its own message.
            View rowView = inflater.inflate(R.layout.message_item, parent, false);
            
            EBMessage message = mMessages.get(position);
            // Set time
            TextView timeView = (TextView) rowView.findViewById(R.id.time);
            if(timeView != null)
            {
            	// Replaces each 'T' in the sent time with a space, so an ISO-style timestamp shows
            	// its date and time separated by a blank.
            	String time = message.sent_time.replace('T', ' ');
            	timeView.setText(time);
            }
            
            // Set order number and driver name
            TextView infoView = (TextView) rowView.findViewById(R.id.order_info);
            if(infoView != null)
            {
            	// For order 42 this shows "ORDER #42 - " followed by the driver name.
            	infoView.setText("ORDER #" + message.order_id + " - " + message.driver_name);  	
            }
            
            // Set content
            TextView contentView = (TextView) rowView.findViewById(R.id.content);
            if(contentView != null)
            {
            	contentView.setText(message.content);
            	// Unread messages show in bold; opening one switches it to normal in the
            	// read-button handler below.
            	contentView.setTypeface(null, message.is_read ? Typeface.NORMAL : Typeface.BOLD);
            }
            
            // Set read button
            Button readButton = (Button) rowView.findViewById(R.id.read_button);
            if(readButton != null)
            {
            	// The tag carries the row's message so the click handler gets it from the clicked
            	// view, not from the position.
            	readButton.setTag(message);
            	readButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						// The cast assumes the read button's direct parent is a LinearLayout that
						// also contains the content TextView; any other layout throws
						// ClassCastException here.
						LinearLayout parentView = (LinearLayout) v.getParent();
						EBMessage msg = (EBMessage) v.getTag();
						if(msg != null)
						{
							// open message
							AlertDialog.Builder builder = new AlertDialog.Builder(MessagesActivity.this);
							builder.setMessage(msg.content);
							builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
							{
								@Override
								public void onClick(DialogInterface dialog, int which) 
								{
									dialog.dismiss();
								}
							});
							builder.create().show();
							
							// send message read status to server
							if(msg.is_read == false)
							{
								msg.is_read = true;
								
								// update UI
								TextView contentView = (TextView) parentView.findViewById(R.id.content);
								if(contentView != null)
					            {
					            	contentView.setTypeface(null, Typeface.NORMAL);
					            }
								
								// send message to server
								ReadMessageTask task = new ReadMessageTask(msg);
								task.execute((Void) null);
							}
						}
					}
				});
            }
            
            // Set delete button
            Button deleteButton = (Button) rowView.findViewById(R.id.delete_button);
            if(deleteButton != null)
            {
            	deleteButton.setTag(message);
            	deleteButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						EBMessage msg = (EBMessage) v.getTag();
						if(msg != null)
						{
							// confirm delete
							AlertDialog.Builder builder = new AlertDialog.Builder(MessagesActivity.this);
							builder.setMessage(R.string.prompt_delete_message);
							builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									dialog.cancel();
								}
							});
							builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
							{
								@Override
								public void onClick(DialogInterface dialog, int which) 
								{
									dialog.dismiss();
                                  
									// Delete message
                                    DeleteMessageTask task = new DeleteMessageTask(msg);
									task.execute((Void) null);
								}
							});
							AlertDialog dialog = builder.create();
							dialog.show();
						}
					}
				});
            }
            
            return rowView;
		}
	}
	
	//-----------------------------------------------------------
	// Read specific message
	//-----------------------------------------------------------
	private class ReadMessageTask extends AsyncTask<Void, Void, Integer> 
	{
		private final static String TAG = "ReadMessageTask";
		
		private EBMessage mMessage = null;
		
		public ReadMessageTask(EBMessage message)
		{
			mMessage = message;
		}

		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Void... params) 
		{
			try 
            {
				// Same session fields as the other tasks plus the message id; there is no progress
				// dialog because marking read runs in the background.
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("email", EBController.getInstance().getUsername());
				jsonObj.put("user_id", EBController.getInstance().getUserID());
				jsonObj.put("token", EBController.getInstance().getToken());
				// message id
				jsonObj.put("id", mMessage.id);
            	
            	StringEntity entityRequest = new StringEntity(jsonObj.toString(), "UTF-8");
            	HttpClient httpClient = new DefaultHttpClient();
            	HttpPost postRequest = new HttpPost("https://api.example/message/v1/read");
    			postRequest.setHeader("Content-Type", "application/json");
    			postRequest.setEntity(entityRequest);
    			HttpResponse httpResponse = httpClient.execute(postRequest);
    			
    			// Parse the response
    			StatusLine statusLine = httpResponse.getStatusLine();
    			if (statusLine.getStatusCode() == HttpStatus.SC_OK)
    			{
    				HttpEntity entity = httpResponse.getEntity();
    				InputStream stream = entity.getContent();
    				try 
					{
                        Reader reader = new InputStreamReader(stream);
                        GsonBuilder builder = new GsonBuilder();
                        Gson gson = builder.create();
                        
                        BaseResponse jsonResponse = gson.fromJson(reader, BaseResponse.class);
                        
                        // Returns the server's code directly, 0 for success; a null response from
                        // an empty body throws and falls through to -1.
                        return jsonResponse.error;
					}
                    catch (Exception ex) 
					{
						Log.e(TAG, "Failed to parse JSON due to: " + ex);
					}
					finally
					{
						stream.close();
					}
    			}
    			else
    			{
    				Log.e(TAG, "Server responded with status code: " + statusLine.getStatusCode());
    			}
			}
			catch(Exception ex)
			{
				Log.e(TAG, "Failed to send HTTP POST request due to: " + ex);
			}
			
			return -1;
		}

		@Override
		protected void onPostExecute(Integer errorCode) 
		{
			super.onPostExecute(errorCode);
			
			if (errorCode == 0)
			{
			}
		}
	}
	
	//-----------------------------------------------------------
	// Task to delete specific message
	//-----------------------------------------------------------
	private class DeleteMessageTask extends AsyncTask<Void, Void, Integer> 
	{
		private final static String TAG = "DeleteMessageTask";
		
		private ProgressDialog mWaitingDialog;
		private String mErrorMessage = "";
		/**
		 * The same object is sent by id and later removed from the controller's list, so it must
		 * be the instance held in that list.
		 */
		private EBMessage mMessage = null;
		
		public DeleteMessageTask(EBMessage message)
		{
			mMessage = message;
		}

		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			
			// show waiting dialog
			mWaitingDialog = new ProgressDialog(MessagesActivity.this);
			mWaitingDialog.setCancelable(false);
			mWaitingDialog.setCanceledOnTouchOutside(false);
			mWaitingDialog.show();
		}

		@Override
		protected Integer doInBackground(Void... params) 
		{
			try 
            {
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("email", EBController.getInstance().getUsername());
				jsonObj.put("user_id", EBController.getInstance().getUserID());
				jsonObj.put("token", EBController.getInstance().getToken());
				
				// message id
				jsonObj.put("id", mMessage.id);
            	
            	StringEntity entityRequest = new StringEntity(jsonObj.toString(), "UTF-8");
            	HttpClient httpClient = new DefaultHttpClient();
            	HttpPost postRequest = new HttpPost("https://api.example/message/v1/delete");
    			postRequest.setHeader("Content-Type", "application/json");
    			postRequest.setEntity(entityRequest);
    			HttpResponse httpResponse = httpClient.execute(postRequest);
    			
    			// Parse the response
    			StatusLine statusLine = httpResponse.getStatusLine();
    			if (statusLine.getStatusCode() == HttpStatus.SC_OK)
    			{
    				HttpEntity entity = httpResponse.getEntity();
    				InputStream stream = entity.getContent();
    				try 
					{
                        Reader reader = new InputStreamReader(stream);
                        GsonBuilder builder = new GsonBuilder();
                        Gson gson = builder.create();
                        
                        BaseResponse jsonResponse = gson.fromJson(reader, BaseResponse.class);
                        
                        // The server code is returned as is; onPostExecute treats only 0 as
                        // success.
                        return jsonResponse.error;
					}
                    catch (Exception ex) 
					{
						Log.e(TAG, "Failed to parse JSON due to: " + ex);
						mErrorMessage = ex.getLocalizedMessage();
					}
					finally
					{
						stream.close();
					}
    			}
    			else
    			{
    				Log.e(TAG, "Server responded with status code: " + statusLine.getStatusCode());
    				mErrorMessage = statusLine.getReasonPhrase();
    			}
			}
			catch(Exception ex)
			{
				Log.e(TAG, "Failed to send HTTP POST request due to: " + ex);
				// Any exception while building or sending the request shows the generic
				// connect_failed text.
				mErrorMessage = getResources().getString(R.string.connect_failed);
			}
			
			return -1;
		}

		@Override
		protected void onPostExecute(Integer errorCode) 
		{
			super.onPostExecute(errorCode);
			
			mWaitingDialog.dismiss();
			
			if (errorCode == 0)
			{
				// onPostExecute already runs on the UI thread, so runOnUiThread executes the
				// runnable immediately.
				runOnUiThread(new Runnable() 
                {
					@Override
					public void run()
					{
						// List.remove(Object) matches with equals; the row's tag came from the
						// controller's list, so the same message is found. Removing the last one
						// leaves the list empty and loadMessages then hides the delete-all button.
						EBController.getInstance().getMessages().remove(mMessage);
						loadMessages();
					}
                });
			}
			else
			{
            	Helper.getInstance().showMessage(MessagesActivity.this, mErrorMessage);
			}
		}
	}
	
	//-----------------------------------------------------------
	// Task to delete all messages
	//-----------------------------------------------------------
	private class DeleteMessagesTask extends AsyncTask<Void, Void, Integer> 
	{
		private final static String TAG = "DeleteMessagesTask";
		
		private ProgressDialog mWaitingDialog;
		private String mErrorMessage = "";
		
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			
			// show waiting dialog
			mWaitingDialog = new ProgressDialog(MessagesActivity.this);
			mWaitingDialog.setCancelable(false);
			mWaitingDialog.setCanceledOnTouchOutside(false);
			mWaitingDialog.show();
		}

		@Override
		protected Integer doInBackground(Void... params) 
		{
			try 
            {
				JSONObject jsonObj = new JSONObject();
				// The delete-all request carries only the session fields, no message ids; the
				// server decides what counts as all.
				jsonObj.put("email", EBController.getInstance().getUsername());
				jsonObj.put("user_id", EBController.getInstance().getUserID());
				jsonObj.put("token", EBController.getInstance().getToken());
            	
            	StringEntity entityRequest = new StringEntity(jsonObj.toString(), "UTF-8");
            	HttpClient httpClient = new DefaultHttpClient();
            	HttpPost postRequest = new HttpPost("https://api.example/message/v1/deleteall");
    			postRequest.setHeader("Content-Type", "application/json");
    			postRequest.setEntity(entityRequest);
    			HttpResponse httpResponse = httpClient.execute(postRequest);
    			
    			// Parse the response
    			StatusLine statusLine = httpResponse.getStatusLine();
    			if (statusLine.getStatusCode() == HttpStatus.SC_OK)
    			{
    				HttpEntity entity = httpResponse.getEntity();
    				InputStream stream = entity.getContent();
    				try 
					{
                        Reader reader = new InputStreamReader(stream);
                        GsonBuilder builder = new GsonBuilder();
                        Gson gson = builder.create();
                        
                        BaseResponse jsonResponse = gson.fromJson(reader, BaseResponse.class);
                        
                        // As in the other tasks, 0 means success and any other code is passed to
                        // onPostExecute, which then shows mErrorMessage.
                        return jsonResponse.error;
					}
                    catch (Exception ex) 
					{
						Log.e(TAG, "Failed to parse JSON due to: " + ex);
						mErrorMessage = ex.getLocalizedMessage();
					}
					finally
					{
						stream.close();
					}
    			}
    			else
    			{
    				Log.e(TAG, "Server responded with status code: " + statusLine.getStatusCode());
    				mErrorMessage = statusLine.getReasonPhrase();
    			}
			}
			catch(Exception ex)
			{
				Log.e(TAG, "Failed to send HTTP POST request due to: " + ex);
				mErrorMessage = getResources().getString(R.string.connect_failed);
			}
			
			return -1;
		}

		@Override
		protected void onPostExecute(Integer errorCode) 
		{
			super.onPostExecute(errorCode);
			
			mWaitingDialog.dismiss();
			
			// The local list is only cleared on a 0 result, so a failed request leaves every
			// message on screen.
			if (errorCode == 0)
			{
				runOnUiThread(new Runnable() 
                {
					@Override
					public void run()
					{
						// This task starts only from the delete-all button, which loadMessages
						// shows only for a non-null, non-empty list.
						EBController.getInstance().getMessages().clear();
						// After clear, loadMessages takes its else branch: an empty adapter and a
						// hidden delete-all button.
						loadMessages();
					}
                });
			}
			else
			{
            	Helper.getInstance().showMessage(MessagesActivity.this, mErrorMessage);
			}
		}
	}
}
