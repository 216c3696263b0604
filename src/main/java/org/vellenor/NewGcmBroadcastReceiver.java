/*
 * Points each received broadcast at NewGcmIntentService in this package and starts it as a wakeful
 * service, so the device stays awake while the service starts. The service must call
 * completeWakefulIntent to release that wake.
 */
package org.vellenor;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class NewGcmBroadcastReceiver extends WakefulBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// setComponent changes the received intent itself, so its extras reach the service
		// unchanged.
		ComponentName comp = new ComponentName(context.getPackageName(),
				NewGcmIntentService.class.getName());
		// Start the service, keeping the device awake while it is launching.
		startWakefulService(context, (intent.setComponent(comp)));
		setResultCode(Activity.RESULT_OK);
	}
}
