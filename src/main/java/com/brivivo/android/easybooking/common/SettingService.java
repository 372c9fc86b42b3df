/*
 * Wraps the application's default SharedPreferences in one shared instance: getInstance hands out
 * the cached object, and the getters and putters read and write single keys through it. Each put
 * commits its own one-key edit before returning.
 */
package com.brivivo.android.easybooking.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings, kept in the application's default SharedPreferences; one instance per
 * application.
 */
public class SettingService {
	/**
	 * Cached instance, replaced whenever a caller's application context differs from the one it
	 * was built with.
	 */
	private static SettingService _instance = null;

	private final Context mContext;
	private final SharedPreferences mPreferences;

	private SettingService(Context context) {
		mContext = context;
		mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Get instance
	 * 
	 * @param context
	 * @return the instance of the context's application
	 */
	public static synchronized SettingService getInstance(Context context) {
		// Comparing by application context means activity contexts from the same app reuse the
		// instance, and only the application context is stored.
		Context appContext = context.getApplicationContext();
		if (_instance == null || _instance.mContext != appContext) {
			_instance = new SettingService(appContext);
		}
		return _instance;
	}

	public boolean getBoolean(String key, boolean defValue) {
		return mPreferences.getBoolean(key, defValue);
	}

	public float getFloat(String key, float defValue) {
		return mPreferences.getFloat(key, defValue);
	}

	public String getString(String key, String defValue) {
		return mPreferences.getString(key, defValue);
	}

	public void putBoolean(String key, boolean value) {
		// commit() writes synchronously on the calling thread, so a following get sees the value;
		// its boolean result is dropped.
		mPreferences.edit().putBoolean(key, value).commit();
	}

	public void putFloat(String key, float value) {
		mPreferences.edit().putFloat(key, value).commit();
	}

	public void putString(String key, String value) {
		mPreferences.edit().putString(key, value).commit();
	}

	public void remove(String key) {
		mPreferences.edit().remove(key).commit();
	}
}
