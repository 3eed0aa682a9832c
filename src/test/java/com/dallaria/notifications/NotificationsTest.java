/*
 * Checks the plug-in's static entry points on a started Notifications activity: device
 * registration through Play services and GCM, and the reset of stacked notification state.
 * AsyncTask work is routed to a paused executor, so register runs the queued tasks and then the
 * main looper, and results arrive in that order. The game's replies are read from the UnityPlayer
 * log tag, where UnitySendMessage writes object.method(message). Stored state is read from the
 * "Notifications" preferences under keys prefixed by the package name.
 */
package com.dallaria.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
	/**
	 * Tasks wait here until runAll, so a test can check whether any background work was queued at
	 * all.
	 */
	private final PausedExecutorService background = new PausedExecutorService();
	private Context app;
	private SharedPreferences settings;
	private String key;

	@Before
	public void startGame() {
		app = Robolectric.buildActivity(Notifications.class).setup().get().getApplicationContext();
		settings = app.getSharedPreferences("Notifications", Context.MODE_PRIVATE);
		key = app.getPackageName();
		// The override is set for each test and undone in resetExecutor, so later tests get the
		// default executor back.
		ShadowPausedAsyncTask.overrideExecutor(background);
	}

	@After
	public void resetExecutor() {
		ShadowPausedAsyncTask.reset();
	}

	/**
	 * The Play services check only looks for an installed com.google.android.gms package; without
	 * this call it reports SERVICE_MISSING.
	 */
	private void installPlayServices() {
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		shadowOf(app.getPackageManager()).installPackage(playServices);
	}

	private void register(String senderId) {
		Notifications.registerDevice(senderId);
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<String> gameMessages() {
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
			messages.add(item.msg);
		}
		return messages;
	}

	@Test
	public void registerDeviceStoresTheIdAndTellsTheGame() {
		installPlayServices();
		register("1234");
		// The id is derived from the sender id and package name, so the test only checks that it
		// is non-empty and matches what the game was sent.
		String id = settings.getString(key + ".registration_id", "");
		assertFalse(id.isEmpty());
		assertEquals(1, settings.getInt(key + ".appVersion", 0));
		assertEquals("[NotificationHandler.OnRegister(" + id + ")]", gameMessages().toString());
	}

	@Test
	public void storedIdIsAnsweredAtOnceOnlyForThisVersion() {
		installPlayServices();
		settings.edit().putString(key + ".registration_id", "stored").putInt(key + ".appVersion", 1).commit();
		Notifications.registerDevice("1234");
		// A stored id with a matching appVersion is answered at once, without queueing any
		// background task.
		assertFalse(background.hasQueuedTasks());
		assertEquals("[NotificationHandler.OnRegister(stored)]", gameMessages().toString());

		// A stored version of 0 no longer matches, which forces a fresh registration that replaces
		// "stored".
		settings.edit().putInt(key + ".appVersion", 0).commit();
		register("1234");
		String id = settings.getString(key + ".registration_id", "");
		assertFalse(id.equals("stored"));
		assertEquals(1, settings.getInt(key + ".appVersion", 0));
		// Index 1 because the first log line came from the immediate answer above.
		assertEquals("NotificationHandler.OnRegister(" + id + ")", gameMessages().get(1));
	}

	@Test
	public void missingPlayServicesShowTheirErrorDialogAndStoreNothing() {
		// Play services are not installed here, so an error dialog is shown and registration stops
		// before storing anything.
		register("1234");
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(settings.contains(key + ".registration_id"));
		assertTrue(gameMessages().isEmpty());
	}

	@Test
	public void registrationErrorStoresNothingAndSendsNoOnRegister() {
		installPlayServices();
		// An empty sender id makes register throw IOException("INVALID_SENDER"), so no id is
		// stored and OnRegister is not sent.
		register("");
		assertFalse(settings.contains(key + ".registration_id"));
		assertTrue(gameMessages().isEmpty());
	}

	@Test
	public void resetRestartsTheStackAndCancelsEveryShownId() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Ids 0 to 5 are posted so the test can see which of them the reset cancels.
		for (int id = 0; id <= 5; id++) {
			manager.notify(id, new Notification());
		}
		settings.edit().putInt(key + ".notificationNumber", 4).putString(key + ".notificationBody", "b\na")
				.putInt(key + ".notificationId", 4).commit();

		Notifications.resetNotificationPrefs();

		assertEquals(1, settings.getInt(key + ".notificationNumber", 0));
		assertEquals("", settings.getString(key + ".notificationBody", null));
		// The reset keeps notificationId at 4; it restores only the stack count to 1 and clears
		// the body.
		assertEquals(4, settings.getInt(key + ".notificationId", 0));
		// Ids 0 up to the stored notificationId of 4 are cancelled, and id 5 above it stays.
		assertEquals(1, manager.getActiveNotifications().length);
		assertEquals(5, manager.getActiveNotifications()[0].getId());
	}
}
