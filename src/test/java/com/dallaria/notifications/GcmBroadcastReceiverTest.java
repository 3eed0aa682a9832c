/*
 * Checks under Robolectric how pushed GCM broadcasts become notifications. push builds a RECEIVE
 * intent from key/value pairs, sends it as an ordered broadcast and drains the main looper. Each
 * test then reads what was posted through the NotificationManager shadow. The tests expect id 0
 * for single notifications, id 1 for the stack, and ids 2 and 3 for the first two non-stacking
 * ones. Stack state lives in the "Notifications" preferences under keys prefixed by the package
 * name. The tap test replays a notification's saved content intent into the game activity and
 * reads the game's replies from the UnityPlayer log tag.
 */
package com.dallaria.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GcmBroadcastReceiverTest {
	/**
	 * Robolectric gives each test a fresh application, so every test starts with no notifications
	 * and empty preferences; the id and count expectations below rely on that.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	/** Delivers a GCM broadcast to the manifest's receiver and returns the result code it set. */
	static int push(Context app, String... keysAndValues) {
		// This is the action GCM delivers, so the receiver the manifest registers for it picks the
		// intent up.
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
		// Arguments are key, value pairs: ("title", "Hello") becomes one extra. An odd count
		// throws on the last key, and a null value is stored as a null String extra.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
		}
		// A one-element array lets the anonymous receiver write back. It starts at
		// RESULT_CANCELED, so a broadcast that no receiver handled reads as cancelled.
		final int[] result = {Activity.RESULT_CANCELED};
		// In an ordered broadcast this final receiver runs after every other receiver and sees the
		// result code they left.
		app.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent received) {
				result[0] = getResultCode();
			}
		}, null, Activity.RESULT_CANCELED, null, null);
		// The broadcast waits on the paused main looper. Idling delivers it and runs the final
		// receiver; without this the result would still be RESULT_CANCELED.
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
		// A single notification is expected to carry a large icon as well as its title and text.
		assertNotNull(shown.getLargeIcon());
	}

	/**
	 * With no notificationType extra the message goes to the stack, which is read back from id 1.
	 * Leaving out bigTitle sends a null extra.
	 */
	private Notification stack(String message, String... bigTitle) {
		push(app, "message_type", "gcm", "title", "Stack", "message", message, "bigTitle", bigTitle.length > 0 ? bigTitle[0] : null);
		return shadowOf(manager).getNotification(1);
	}

	/**
	 * Extras hold CharSequences, possibly styled, so toString makes them comparable with
	 * assertEquals; a missing key stays null for assertNull.
	 */
	private static String extra(Notification notification, String key) {
		CharSequence value = notification.extras.getCharSequence(key);
		return value == null ? null : value.toString();
	}

	@Test
	public void stackCountsUpWithNewestLineOnTop() {
		Notification first = stack("a");
		assertEquals(1, first.number);
		// A stack of one has no expanded big text yet.
		assertNull(extra(first, Notification.EXTRA_BIG_TEXT));

		Notification second = stack("b");
		assertEquals(2, second.number);
		// Lines are joined newest first with a newline: "b" is pushed after "a", giving "b\na".
		assertEquals("b\na", extra(second, Notification.EXTRA_BIG_TEXT));
		assertEquals("2 new messages.", extra(second, Notification.EXTRA_SUMMARY_TEXT));
		assertEquals("New Messages", extra(second, Notification.EXTRA_TITLE_BIG));

		// An empty bigTitle falls back to "New Messages", the same as no bigTitle.
		assertEquals("New Messages", extra(stack("c", ""), Notification.EXTRA_TITLE_BIG));

		Notification fourth = stack("d", "Guild");
		assertEquals(4, fourth.number);
		assertEquals("d\nc\nb\na", extra(fourth, Notification.EXTRA_BIG_TEXT));
		assertEquals("4 new messages.", extra(fourth, Notification.EXTRA_SUMMARY_TEXT));
		assertEquals("Guild", extra(fourth, Notification.EXTRA_TITLE_BIG));
		// All four stacked messages share id 1, so only one notification is active.
		assertEquals(1, manager.getActiveNotifications().length);
	}

	@Test
	public void nonStackingMessagesEachKeepTheirOwnId() {
		push(app, "message_type", "gcm", "notificationType", "nonStacking", "title", "One", "message", "1");
		push(app, "message_type", "gcm", "notificationType", "nonStacking", "title", "Two", "message", "2");
		assertEquals(2, manager.getActiveNotifications().length);
		assertEquals("One", shadowOf(shadowOf(manager).getNotification(2)).getContentTitle());
		assertEquals("Two", shadowOf(shadowOf(manager).getNotification(3)).getContentTitle());
	}

	@Test
	public void singleReplacesTheLastAndLeavesTheStackAlone() {
		// Seeding a stack count of 3 shows that single notifications leave the stack counter and
		// body untouched.
		SharedPreferences settings = app.getSharedPreferences("Notifications", Context.MODE_PRIVATE);
		settings.edit().putInt(app.getPackageName() + ".notificationNumber", 3).commit();
		push(app, "message_type", "gcm", "notificationType", "singleNotification", "title", "Old", "message", "1");
		push(app, "message_type", "gcm", "notificationType", "singleNotification", "title", "New", "message", "2");
		assertEquals(1, manager.getActiveNotifications().length);
		assertEquals("New", shadowOf(shadowOf(manager).getNotification(0)).getContentTitle());
		assertEquals(3, settings.getInt(app.getPackageName() + ".notificationNumber", 0));
		assertEquals("", settings.getString(app.getPackageName() + ".notificationBody", ""));
	}

	@Test
	public void sendErrorDeletedAndUntypedMessagesPostNothing() {
		// The receiver still reports RESULT_OK for types it does not display. A message without
		// message_type gets a null type and also posts nothing.
		assertEquals(Activity.RESULT_OK, push(app, "message_type", "send_error", "title", "T", "message", "M"));
		assertEquals(Activity.RESULT_OK, push(app, "message_type", "deleted_messages", "title", "T", "message", "M"));
		assertEquals(Activity.RESULT_OK, push(app, "title", "T", "message", "M"));
		assertEquals(0, manager.getActiveNotifications().length);
	}

	@Test
	public void tapResetsAndSendsThatNotificationsAction() {
		// setup runs create, start and resume, so newIntent below reaches a running activity.
		ActivityController<Notifications> game = Robolectric.buildActivity(Notifications.class).setup();
		push(app, "message_type", "gcm", "notificationType", "nonStacking", "title", "T", "message", "1", "notificationAction", "first");
		push(app, "message_type", "gcm", "notificationType", "nonStacking", "title", "T", "message", "2", "notificationAction", "second");
		stack("a");

		// Id 2 is the first non-stacking notification, whose action is "first". getSavedIntent
		// returns the Intent its PendingIntent wraps.
		game.newIntent(shadowOf(shadowOf(manager).getNotification(2).contentIntent).getSavedIntent());

		assertEquals(0, manager.getActiveNotifications().length);
		// After the tap the stack count restarts, so the next stacked message is number 1 again.
		assertEquals(1, stack("b").number);
		// Nothing was registered in this test, so the click message is the first UnityPlayer log
		// line.
		assertEquals("NotificationHandler.OnClick(first)", ShadowLog.getLogsForTag("UnityPlayer").get(0).msg);
	}
}
