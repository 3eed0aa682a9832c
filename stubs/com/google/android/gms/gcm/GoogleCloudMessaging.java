// Stand-in for Google Play services' com.google.android.gms.gcm.GoogleCloudMessaging and the GCM
// server behind it (neither can be had here): reads a pushed intent's message type and
// registers by deriving an id from the sender id and the package name.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	/** @return the intent's message_type extra, or null for a message without one. */
	public String getMessageType(Intent intent) {
		return intent.getStringExtra("message_type");
	}

	/**
	 * The id is derived locally, so the same sender and package always give the same id. The real
	 * method asks the GCM server over the network.
	 */
	public String register(String senderId) throws IOException {
		if (TextUtils.isEmpty(senderId)) {
			throw new IOException("INVALID_SENDER");
		}
		String key = senderId + "/" + context.getPackageName();
		return UUID.nameUUIDFromBytes(key.getBytes("UTF-8")).toString();
	}
}
