package com.dallaria.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GcmBroadcastReceiverTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	/** Delivers a GCM broadcast to the manifest's receiver and returns the result code it set. */
	static int push(Context app, String... keysAndValues) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
		for (int i = 0; i < keysAndValues.length; i += 2) {
			intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
		}
		final int[] result = {Activity.RESULT_CANCELED};
		app.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent received) {
				result[0] = getResultCode();
			}
		}, null, Activity.RESULT_CANCELED, null, null);
		shadowOf(Looper.getMainLooper()).idle();
		return result[0];
	}

	@Test
	public void pushedMessageBecomesNotification() {
		assertEquals(Activity.RESULT_OK, push(app, "message_type", "gcm", "notificationType", "singleNotification",
				"title", "Hello", "message", "World"));
		Notification shown = shadowOf(manager).getNotification(0);
		assertNotNull(shown);
		assertEquals("Hello", shadowOf(shown).getContentTitle());
		assertEquals("World", shadowOf(shown).getContentText());
	}
}
