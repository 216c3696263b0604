// Stand-in for Google Cloud Messaging (Play services), which is not served here: no push service
// is reachable, so register() fails as the real one does offline; getMessageType() reads the
// "message_type" extra of a received intent, where none means a normal message.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private static final GoogleCloudMessaging sInstance = new GoogleCloudMessaging();

	public static GoogleCloudMessaging getInstance(Context context) {
		return sInstance;
	}

	public String register(String... senderIds) throws IOException {
		throw new IOException("SERVICE_NOT_AVAILABLE");
	}

	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}
}
