// Stand-in for Google Cloud Messaging (Play services), which is not served here: register()
// answers a registration id of its own making (random letters and digits), as a reachable push
// service does; getMessageType() reads the "message_type" extra of a received intent, where none
// means a normal message.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.security.SecureRandom;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private static final GoogleCloudMessaging sInstance = new GoogleCloudMessaging();
	private static final String ID_CHARACTERS =
			"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private final SecureRandom random = new SecureRandom();

	public static GoogleCloudMessaging getInstance(Context context) {
		return sInstance;
	}

	/**
	 * Ignores the sender ids and never throws, unlike the library's register(), which contacts the
	 * service and throws IOException on failure.
	 */
	public String register(String... senderIds) throws IOException {
		StringBuilder id = new StringBuilder();
		for (int i = 0; i < 140; i++) {
			id.append(ID_CHARACTERS.charAt(random.nextInt(ID_CHARACTERS.length())));
		}
		return id.toString();
	}

	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}
}
