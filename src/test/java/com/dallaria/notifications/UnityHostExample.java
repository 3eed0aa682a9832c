/*
 * Drives the plug-in the way a Unity host would and prints what happens. Registration runs through
 * a paused AsyncTask executor that is drained by hand. Pushes reuse GcmBroadcastReceiverTest.push,
 * so each one is fully delivered before the next starts. The output comes from the
 * NotificationManager's active list and from the UnityPlayer log tag.
 */
package com.dallaria.notifications;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Does Unity's part, and no more, for a run of the plug-in: starts the game's activity, registers
 * as a game script would, pushes messages of each kind, taps the newest notification, and prints
 * what the game received and what was shown. An example, not a test: it asserts nothing.
 * Run it with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	@Test
	public void run() {
		ActivityController<Notifications> game = Robolectric.buildActivity(Notifications.class).setup();
		Context app = game.get().getApplicationContext();
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		// The Play services check only looks for this package, so registration goes ahead instead
		// of showing the error dialog.
		shadowOf(app.getPackageManager()).installPackage(playServices);

		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		Notifications.registerDevice("123456789");
		// The queued registration task runs first. Idling the main looper then delivers its
		// result, which stores the id and sends OnRegister. The reset puts the default executor
		// back.
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowPausedAsyncTask.reset();

		// Neither stacking push sets notificationType, so both share id 1. The second push's
		// bigTitle "Your guild" becomes the stack's expanded title, and its number is 2.
		GcmBroadcastReceiverTest.push(app, "message_type", "gcm", "title", "Guild", "message", "Ana joined", "notificationAction", "guild");
		GcmBroadcastReceiverTest.push(app, "message_type", "gcm", "title", "Guild", "message", "Bo joined", "bigTitle", "Your guild", "notificationAction", "guild");
		// Non-stacking pushes take ids 2 and 3 in a fresh run, each keeping its own action.
		GcmBroadcastReceiverTest.push(app, "message_type", "gcm", "notificationType", "nonStacking", "title", "Gift", "message", "50 gems", "notificationAction", "gift:1");
		GcmBroadcastReceiverTest.push(app, "message_type", "gcm", "notificationType", "nonStacking", "title", "Gift", "message", "A sword", "notificationAction", "gift:2");
		// A send_error push shows nothing, so it needs no title or message.
		GcmBroadcastReceiverTest.push(app, "message_type", "send_error");
		GcmBroadcastReceiverTest.push(app, "message_type", "gcm", "notificationType", "singleNotification", "title", "Energy", "message", "Energy is full", "notificationAction", "play");

		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		System.out.println("Notifications shown:");
		for (StatusBarNotification posted : manager.getActiveNotifications()) {
			Notification shown = posted.getNotification();
			// String.valueOf prints "null" for a notification without big text, where calling
			// replace on null would throw. Turning newlines into " / " keeps each notification on
			// one line.
			System.out.println("  id " + posted.getId() + ": " + shown.extras.getCharSequence(Notification.EXTRA_TITLE)
					+ " | " + shown.extras.getCharSequence(Notification.EXTRA_TEXT) + " | number " + shown.number
					+ " | big text " + String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)).replace("\n", " / "));
		}

		// Id 0 holds the single "Energy" notification, so tapping it should send its action
		// "play".
		Notification newest = shadowOf(manager).getNotification(0);
		game.newIntent(shadowOf(newest.contentIntent).getSavedIntent());
		// A tap clears every notification, as the tap test in GcmBroadcastReceiverTest expects, so
		// this should print 0.
		System.out.println("Notifications left after the tap: " + manager.getActiveNotifications().length);

		System.out.println("The game received:");
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
			System.out.println("  " + item.msg);
		}
	}
}
