package com.brivivo.android.easybooking;

import android.app.Activity;

/**
 * The ride history screen of the menu. EBController.showMenu always hides its item, so no user
 * reaches it; it has no history feature.
 */
public class HistoryActivity extends Activity {
}
