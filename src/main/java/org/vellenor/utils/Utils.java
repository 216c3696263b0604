/*
 * Stateless helpers that ask an Android system service or the environment at call time and return
 * its answer unchanged, caching nothing, plus the first-start dialog.
 */
package org.vellenor.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import java.net.URLConnection;

import org.vellenor.R;

public class Utils {
	public static boolean isExternalStorageMount(Context context) {
		// The context is not used. A read-only mount counts as not mounted, because only
		// MEDIA_MOUNTED matches.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network the NetworkInfo is null, and that is reported as offline.
		return info != null && info.isConnected();
	}

	/**
	 * @return the display size: x is the width, y the height
	 */
	public static Point getDispSize(Context context) {
		Point size = new Point();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
		return size;
	}

	public static String getMimeType(String path) {
		// The type is guessed from the file name's extension alone; an unknown extension gives
		// null.
		return URLConnection.guessContentTypeFromName(path);
	}

	public static String getCarrier(Context context) {
		return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
	}

	/**
	 * The dialog shown on the first launch, telling how the app works.
	 */
	public static void openFirstStartDialog(Activity activity, int page) {
		// page is not used. The OK button has no listener, so tapping it only closes the dialog.
		new AlertDialog.Builder(activity)
				.setTitle(R.string.label_title_first_start)
				.setMessage(R.string.label_message_first_start)
				.setPositiveButton(R.string.label_ok, null)
				.show();
	}
}
