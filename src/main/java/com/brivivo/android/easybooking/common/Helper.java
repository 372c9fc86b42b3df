package com.brivivo.android.easybooking.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shared helpers for the screens: starting activities, showing messages and formatting dates,
 * statuses, money and route values.
 */
public class Helper {
	private static final String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
	private static final String DATE_FORMAT = "yyyy-MM-dd";
	private static final String TIME_FORMAT = "HH:mm";
	private static final double METERS_PER_MILE = 1609.344;

	private static Helper _instance = null;

	/**
	 * Get instance
	 * 
	 * @return instance
	 */
	public static Helper getInstance() {
		if (_instance == null) {
			_instance = new Helper();
		}
		return _instance;
	}

	/**
	 * Starts an activity with the given extras (none when null), finishing the current one when
	 * finish is true.
	 */
	public void startActivity(Activity from, Class<?> to, boolean finish, Bundle extras) {
		Intent intent = new Intent(from, to);
		if (extras != null) {
			intent.putExtras(extras);
		}
		from.startActivity(intent);
		if (finish) {
			from.finish();
		}
	}

	public void showMessage(Activity activity, int messageId) {
		showMessage(activity, activity.getResources().getString(messageId));
	}

	/**
	 * Shows the message in a dialog with an OK button.
	 */
	public void showMessage(Activity activity, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(message);
		builder.setCancelable(true);
		builder.setPositiveButton(android.R.string.ok, null);
		builder.create().show();
	}

	/**
	 * Joins the parts that are neither null nor empty with ", "; "" when none is left.
	 */
	public String concatenateStrings(String... parts) {
		StringBuilder builder = new StringBuilder();
		for (String part : parts) {
			if (part != null && part.length() > 0) {
				if (builder.length() > 0) {
					builder.append(", ");
				}
				builder.append(part);
			}
		}
		return builder.toString();
	}

	public String formatDateTime(Date date) {
		return new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US).format(date);
	}

	public Date parseDateTime(String text) throws ParseException {
		return new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US).parse(text);
	}

	public String formatDate(Date date) {
		return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date);
	}

	public Date parseDate(String text) throws ParseException {
		// the pickup time button shows HH:mm (formatTime), a birthday yyyy-MM-dd
		SimpleDateFormat format = new SimpleDateFormat(text.contains(":") ? TIME_FORMAT : DATE_FORMAT, Locale.US);
		format.setLenient(false);
		return format.parse(text);
	}

	public String formatTime(Date date) {
		return new SimpleDateFormat(TIME_FORMAT, Locale.US).format(date);
	}

	/**
	 * The status text before its first ':', all of it when there is none, "" for null.
	 */
	public String formatOrderStatus(String status) {
		if (status == null) {
			return "";
		}
		int index = status.indexOf(':');
		return index < 0 ? status : status.substring(0, index);
	}

	/**
	 * Money with the dollar sign and two decimals: 12.5 gives "$12.50".
	 */
	public String formatFullCurrency(double value) {
		return NumberFormat.getCurrencyInstance(Locale.US).format(value);
	}

	public double toMiles(double meters) {
		return meters / METERS_PER_MILE;
	}

	public double toMinutes(double seconds) {
		return seconds / 60;
	}

	/**
	 * Miles with at most one decimal: 0.84 gives "0.8 mi".
	 */
	public String formatDistance(double miles) {
		return formatNumber(miles) + " mi";
	}

	/**
	 * A number with at most one decimal: 4.0 gives "4", 4.52 gives "4.5".
	 */
	public String formatNumber(double value) {
		return new DecimalFormat("0.#", new DecimalFormatSymbols(Locale.US)).format(value);
	}
}
