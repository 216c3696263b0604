/*
 * Handles the intents forwarded by NewGcmBroadcastReceiver on the IntentService worker thread.
 * Send-error, deleted and ordinary message types are logged with their extras. For an ordinary
 * message, the optional version-range and language extras decide whether to post a notification.
 * The "intent" and "view" extras choose what a tap opens and which notification slot is used.
 * Every path ends by releasing the receiver's wake lock.
 */
package org.vellenor;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.List;

import org.vellenor.utils.Logger;

public class NewGcmIntentService extends IntentService {
	private static final String TAG = "NewGcmIntentService";

	public NewGcmIntentService() {
		super("NewGcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		// With empty extras nothing is shown, but the wake lock is still released below.
		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			/**
			 * Filter messages based on message type. Since it is likely that
			 * GCM will be extended in the future with new message types, just
			 * ignore any message types you're not interested in, or that you
			 * don't recognize.
			 **/

			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
				Logger.d(TAG, new StringBuilder().append("messageType: ").append(messageType)
						.append(",body:").append(extras.toString()).toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
				Logger.d(TAG, new StringBuilder().append("messageType: ").append(messageType)
						.append(",body:").append(extras.toString()).toString());

			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				Logger.d(TAG,
						new StringBuilder().append("messageType: ").append(messageType)
								.append(",body:").append(extras.toString())
								.toString());

				// The versionName is parsed as a float, so "1.5" gives 1.5. If the package is not
				// found the value stays 0, and 0 switches off both version checks.
				float installedVersion = 0.0F;
				try {
					installedVersion = Float.valueOf(getPackageManager().getPackageInfo(
							getPackageName(), PackageManager.GET_META_DATA).versionName).floatValue();
				} catch (PackageManager.NameNotFoundException e) {
				}
				
				// This value comes from "v_name_up". Absent or empty leaves it at 0, which means
				// no lower bound.
				float minVersion = 0.0F;
				if (intent.hasExtra("v_name_up")
						&& !intent.getStringExtra("v_name_up").isEmpty())
					minVersion = Float
							.valueOf(intent.getStringExtra("v_name_up"))
							.floatValue();

				// This value comes from "v_name_down". Absent or empty leaves it at 0, which means
				// no upper bound.
				float maxVersion = 0.0F;
				if (intent.hasExtra("v_name_down")
						&& !intent.getStringExtra("v_name_down").isEmpty())
					maxVersion = Float.valueOf(
							intent.getStringExtra("v_name_down")).floatValue();

				// Each bound passes if it is 0, if the installed version is 0, or if the installed
				// version lies inside it. With min 1.2 and max 2.0, installed 1.5 is shown and
				// installed 2.1 is dropped.
				if (((minVersion == 0.0F) || (installedVersion == 0.0F) || (minVersion <= installedVersion))
						&& ((maxVersion == 0.0F) || (installedVersion == 0.0F) || (maxVersion >= installedVersion))) {
					String lang = "";
					if (intent.hasExtra("lang")
							&& !intent.getStringExtra("lang").isEmpty()) {
						lang = intent.getStringExtra("lang");
					}

					// A notification is posted only when "lang" is non-empty. "0" passes only with
					// a Japanese locale, "1" only with a non-Japanese locale, and any other value
					// passes everywhere. An empty or absent "lang" shows nothing.
					if (!((lang.equals(""))
							|| ((lang.equals("0")) && (!getResources().getConfiguration().locale.getLanguage().toLowerCase()
									.equals("ja")))
							|| ((lang.equals("1")) && (getResources().getConfiguration().locale.getLanguage().toLowerCase()
									.equals("ja"))))) {
						Intent notificationIntent;
						int notificationId = 0;
						// A "intent" URI opens with ACTION_VIEW in slot 1. A "view" value opens
						// MainActivity with that extra in slot 2. Anything else opens MainActivity
						// in slot 0. A later message of the same kind replaces the earlier
						// notification.
						if (intent.hasExtra("intent")
								&& !intent.getStringExtra("intent").isEmpty()) {
							Uri uri = Uri.parse(intent.getStringExtra("intent"));
							notificationIntent = new Intent(Intent.ACTION_VIEW, uri);
							notificationId = 1;
						} else if (intent.hasExtra("view")
								&& !intent.getStringExtra("view").isEmpty()) {
							notificationIntent = new Intent(this, MainActivity.class);
							notificationIntent.putExtra("view",
									intent.getStringExtra("view"));
							notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
							notificationId = 2;
						} else {
							notificationIntent = new Intent(this, MainActivity.class);
						}

						String contentText = "";
						if (intent.hasExtra("message")
								&& !intent.getStringExtra("message").isEmpty()) {
							contentText = intent.getStringExtra("message");
						}

						// This fixed title is used when no "title" extra is given.
						String title = "Phantom"; 
						if (intent.hasExtra("title")
								&& !intent.getStringExtra("title").isEmpty()) {
							title = intent.getStringExtra("title");
						}

						// The ticker falls back to the message body unless "tickertext" is set.
						String tickerText = contentText;
						if (intent.hasExtra("tickertext")
								&& !intent.getStringExtra("tickertext")
										.isEmpty()) {
							tickerText = intent.getStringExtra("tickertext");
						}

						NotificationManager nmanager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

						// The request code is the notification slot, so each slot keeps its own
						// PendingIntent and its own extras.
						PendingIntent pi = PendingIntent
								.getActivity(this, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
						
						// The launcher icon is decoded again for every notification and used as
						// the large icon.
						Bitmap bm = BitmapFactory.decodeResource(
								getResources(),
								R.drawable.ic_launcher);
						
						NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(this);
						nBuilder.setContentIntent(pi);// タッチしたら発火するやつ
						nBuilder.setTicker(tickerText);
						nBuilder.setSmallIcon(R.drawable.ic_notification_small);// アイコン
						nBuilder.setContentTitle(title);// タイトル
						nBuilder.setContentText(contentText);// 本文
						nBuilder.setLargeIcon(bm);
						nBuilder.setWhen(System.currentTimeMillis());
						
						nBuilder.setDefaults(Notification.DEFAULT_LIGHTS
								| Notification.DEFAULT_SOUND
								 | Notification.DEFAULT_VIBRATE);
				
                       // Auto-cancel removes the notification when it is tapped.
                       nBuilder.setAutoCancel(true);
                       nmanager.notify(notificationId, nBuilder.build());
					}
				}
			}
		}

		// This call releases the wake lock taken by startWakefulService, whichever branch ran.
		NewGcmBroadcastReceiver.completeWakefulIntent(intent);
	}
	
	/**
	 * Returns true when a running process named after this package has foreground importance.
	 */
	private boolean checkRunningAppProcess() {
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> processInfoList = am.getRunningAppProcesses();
	
		for (RunningAppProcessInfo info : processInfoList) {
			if (info.processName.equals(getPackageName()) && info.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true ;
			}
		}
		return false;
	}
}
