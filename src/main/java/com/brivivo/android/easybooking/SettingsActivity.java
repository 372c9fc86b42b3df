/*
 * Lets the user edit two notification preferences, whether to be told when a ride is assigned and
 * a distance value, stored through SettingService under "notify_assign" and "notify_distance".
 * onCreate loads the current values into the form. Save validates the distance as a float, writes
 * both values and closes; cancel and back close without writing anything.
 */
package com.brivivo.android.easybooking;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.tallavel.android.easybooking.R;
import com.brivivo.android.easybooking.common.Helper;
import com.brivivo.android.easybooking.common.SettingService;

public class SettingsActivity extends Activity {

	private EditText mNotifyDistance;
	private CheckBox mNotifyAssign;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.settings);
        
        mNotifyAssign = (CheckBox)findViewById(R.id.notify_assign);
        mNotifyDistance = (EditText)findViewById(R.id.notify_distance);
        
        Button saveButton = (Button)findViewById(R.id.save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				saveSettings();
			}
		});
        
        Button cancelButton = (Button)findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				onBackPressed();				
			}
		});
        
        // The defaults are true and 1.0 when nothing has been saved yet, so the field shows "1.0"
        // on first use.
        loadSettings();
	}
    
	@Override
	public void onBackPressed() {
		// The soft keyboard is hidden only when some view has focus, since the window token comes
		// from that view.
		if (this.getCurrentFocus() != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(this.getCurrentFocus()
					.getWindowToken(), 0);
		}
		finish();
	}
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

    private void loadSettings() {
    	mNotifyAssign.setChecked(SettingService.getInstance(this).getBoolean("notify_assign", true));
		mNotifyDistance.setText( String.valueOf( SettingService.getInstance(this).getFloat("notify_distance", 1.0f)));
    }
    
    private void saveSettings() {
    	// Nothing is written unless the distance parses, so a bad entry never overwrites the
    	// stored value.
    	if(checkInputs()) {
    		if (this.getCurrentFocus() != null) {
    			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    			imm.hideSoftInputFromWindow(this.getCurrentFocus()
    					.getWindowToken(), 0);
    		}
    		
    		// This parse cannot throw, because checkInputs has just accepted the same text.
    		float dist = Float.valueOf(mNotifyDistance.getText().toString());
    		SettingService.getInstance(this).putFloat("notify_distance", dist);
    		SettingService.getInstance(this).putBoolean("notify_assign", mNotifyAssign.isChecked());
    		finish();
    	}
    }
    
    private boolean checkInputs() {
    	boolean result = true;
    	
    	try {
    		// Empty text or text like "abc" throws and is reported to the user; a value such as
    		// "2.5" passes.
    		Float.parseFloat(mNotifyDistance.getText().toString());
    	}
    	catch(Exception ex) {
    		result = false;
    		Helper.getInstance().showMessage(this, R.string.invalid_distance);
    	}
    	
		return result;
	}

}
