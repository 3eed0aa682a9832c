/*
 * Turns incoming GCM intents into Android notifications; for regular messages the
 * "notificationType" extra picks the style. "nonStacking" posts a separate notification under a
 * new, ever-growing id, and "singleNotification" replaces one fixed-id notification. Any other
 * value, including a missing one, updates a single stacking notification whose count and joined
 * body are kept in SharedPreferences. These values live in the preferences named after
 * Notifications, under keys prefixed with the package name, and
 * Notifications.resetNotificationPrefs resets them and cancels what is shown. Each tap delivers
 * the message's "notificationAction" extra to the launch activity.
 */
package com.dallaria.notifications;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmBroadcastReceiver extends BroadcastReceiver {
    public static final String TAG = "Notifications";
    NotificationCompat.Builder builder;

	/**
	 * Same suffixes as Notifications declares, so both classes read and write the same preference
	 * entries once the package name is prepended.
	 */
	public static final String NOTIFICATION_ID = ".notificationId";
	public static final String NOTIFICATION_NUMBER = ".notificationNumber";
	public static final String NOTIFICATION_BODY = ".notificationBody";
	
	/**
	 * Fixed notification ids; non-stacking ids start at 2 (stored default 1 plus one), so they
	 * never collide with these two.
	 */
	public static final int NOTIFICATION_IDSINGLE = 0;
	public static final int NOTIFICATION_IDSTACK = 1;
    
	private NotificationManager mNotificationManager;
	
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty() && messageType != null) {  // has effect of unparcelling Bundle
            /**
             * Filter messages based on message type. Using a switch statement,
             * it is bossible to determine whether this is a send error, deleted
             * message, or regular message.
             */
            switch (messageType) {
                // Send errors and deleted-message notices are ignored: no notification is posted.
                case GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR:
                    // Erro no envio da mensagem
                    break;
                case GoogleCloudMessaging.MESSAGE_TYPE_DELETED:
                    // Mensagem apagada
                    break;
                case GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE:
				//Lógica conforme o Tipo informado no JSON do servidor
				
				//Capturando o tipo do JSON, caso nulo, será enviado
				//Notificação de empilhamento como padrão
				String type = extras.getString("notificationType");
				
				// The null checks let a message without a type fall through to the stacking branch
				// below.
				if(type != null && type.equals("nonStacking")){
					sendNonStackingNotification(extras.getString("title"), extras.getString("message"), extras.getString("notificationAction"), context);
				} else if(type != null && type.equals("singleNotification")){
					sendSingleNotification(extras.getString("title"), extras.getString("message"), extras.getString("notificationAction"), context);
				} else {
					// Falls back to "New Messages" when the extra is absent or empty; it only
					// titles the expanded view of a stack of two or more.
					String bigTitle = "New Messages";
					if(extras.getString("bigTitle") != null){
						if(!extras.getString("bigTitle").isEmpty()){
							bigTitle = extras.getString("bigTitle");
						}
					}
					sendStackingNotification(extras.getString("title"), extras.getString("message"), bigTitle, extras.getString("notificationAction"), context);
				}
                
                Log.i(TAG, "Received: " + extras.toString());
                    break;
            }
        }

        // Libera o BroadcastReceiver
        setResultCode(Activity.RESULT_OK);
    }

	/**
	 * Uses id 0 both as the PendingIntent request code and as the notify id, so each call replaces
	 * the previous single notification. FLAG_UPDATE_CURRENT overwrites the stored action extra
	 * with the newest one. Unlike the stacking path, it updates no counter.
	 */
	private void sendSingleNotification(String title, String message, String action, Context context) {
        SharedPreferences settings = context.getSharedPreferences(Notifications.class.getSimpleName(), Context.MODE_PRIVATE);
        int id = NOTIFICATION_IDSINGLE;
		
		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The tap reopens the app's launch activity; SINGLE_TOP lets an already running instance
		// get onNewIntent, where the counters are reset and the message's action goes to the game.
		Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notificationIntent.putExtra("notificationAction", action);
		
		PendingIntent contentIntent = PendingIntent.getActivity(context, id, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// Capturando o nome do ícone
		Resources resources = context.getResources();
		// getIdentifier yields 0 when no drawable of that name exists, and getDrawable(0) then
		// throws, so the app must ship both notification_icon and notification_icon_big. The big
		// one must be a bitmap drawable for the cast below.
		int app_icon = resources.getIdentifier("notification_icon",
				"drawable", context.getPackageName());
		int app_icon_big = resources.getIdentifier(
			"notification_icon_big", "drawable",
			context.getPackageName());

        Bitmap largeIcon = ((BitmapDrawable) resources.getDrawable(app_icon_big)).getBitmap();
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
			context).setSmallIcon(app_icon)
								.setLargeIcon(largeIcon)
								.setContentTitle(title)
								.setContentText(message)
								.setNumber(1);
								
		builder.setContentIntent(contentIntent);
		
		Notification noti = builder.build();

        SharedPreferences.Editor editor = settings.edit();
        editor.commit();
		
		// Auto-cancel removes the notification from the shade once the user taps it.
		noti.flags |= Notification.FLAG_AUTO_CANCEL;
		mNotificationManager.notify(id, noti);
	}
	
	/**
	 * Keeps one notification (id 1) and grows it with each message. Example from a reset state:
	 * message "A" reads number 1 and body "", shows "A" and stores number 2 and body "A". Message
	 * "B" then shows number 2 with the expanded text "B\nA" and summary "2 new messages.", and
	 * stores 3.
	 */
	private void sendStackingNotification(String title, String message, String bigTitle, String action, Context context) {
        SharedPreferences settings = context.getSharedPreferences(Notifications.class.getSimpleName(), Context.MODE_PRIVATE);
        // Default 1 matches the value resetNotificationPrefs writes, so the first message after a
        // reset counts as one.
        int currentNumber = settings.getInt(context.getPackageName()+NOTIFICATION_NUMBER, 1);
        String currentBody = settings.getString(context.getPackageName()+NOTIFICATION_BODY, "");
        
        // Newest message goes on top of the accumulated body.
        if(!"".equals(currentBody)){
			currentBody = message + "\n" + currentBody;
        } else {
			currentBody = message;
        }
        
		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notificationIntent.putExtra("notificationAction", action);
		
		PendingIntent contentIntent = PendingIntent.getActivity(context, NOTIFICATION_IDSTACK, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// Capturando o nome do ícone
		Resources resources = context.getResources();
		int app_icon = resources.getIdentifier("notification_icon",
				"drawable", context.getPackageName());
		int app_icon_big = resources.getIdentifier(
			"notification_icon_big", "drawable",
			context.getPackageName());

        Bitmap largeIcon = ((BitmapDrawable) resources.getDrawable(app_icon_big)).getBitmap();
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
			context).setSmallIcon(app_icon)
								.setLargeIcon(largeIcon)
								.setContentTitle(title)
								.setContentText(message)
								.setNumber(currentNumber);
        // The expanded style is added only from the second message on; a lone message shows just
        // its title and text.
        if(currentNumber > 1){
			NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
			bigStyle.bigText(currentBody)
				.setSummaryText(currentNumber + " new messages.")
				.setBigContentTitle(bigTitle);
			builder.setStyle(bigStyle);
        }
								
		builder.setContentIntent(contentIntent);
		
		Notification noti = builder.build();
        

        // The counter is bumped after building, so the shown number includes this message and the
        // next call starts one higher.
        SharedPreferences.Editor editor = settings.edit();
        currentNumber += 1;
        editor.putInt(context.getPackageName()+NOTIFICATION_NUMBER, currentNumber);
        editor.putString(context.getPackageName()+NOTIFICATION_BODY, currentBody);
        editor.commit();
		
		noti.flags |= Notification.FLAG_AUTO_CANCEL;
		// Reusing id 1 replaces the earlier stacked notification rather than adding another.
		mNotificationManager.notify(NOTIFICATION_IDSTACK, noti);
	}
	
	/**
	 * Each call takes the stored id plus one, so the first gets 2, then 3, and so on. Using that
	 * id as the PendingIntent request code keeps a separate action extra per notification.
	 * resetNotificationPrefs does not reset this counter; it cancels ids 2 through the stored
	 * value.
	 */
	private void sendNonStackingNotification(String title, String message,
			String action, Context context) {
        SharedPreferences settings = context.getSharedPreferences(Notifications.class.getSimpleName(), Context.MODE_PRIVATE);
        int currentID = settings.getInt(context.getPackageName()+NOTIFICATION_ID, 1);
        int notificationID = currentID + 1;
		
		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notificationIntent.putExtra("notificationAction", action);
		
		PendingIntent contentIntent = PendingIntent.getActivity(context, notificationID, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// Capturando o nome do ícone
		Resources resources = context.getResources();
		int app_icon = resources.getIdentifier("notification_icon",
				"drawable", context.getPackageName());
		int app_icon_big = resources.getIdentifier(
			"notification_icon_big", "drawable",
			context.getPackageName());

        Bitmap largeIcon = ((BitmapDrawable) resources.getDrawable(app_icon_big)).getBitmap();
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
			context).setSmallIcon(app_icon)
								.setLargeIcon(largeIcon)
								.setContentTitle(title)
								.setContentText(message)
								.setNumber(1);
								
		builder.setContentIntent(contentIntent);
		
		Notification noti = builder.build();
        

        SharedPreferences.Editor editor = settings.edit();
        // Storing the id just used lets the next call go one higher and tells
        // resetNotificationPrefs how far to cancel.
        editor.putInt(context.getPackageName()+NOTIFICATION_ID, notificationID);
        editor.commit();
		
		noti.flags |= Notification.FLAG_AUTO_CANCEL;
		mNotificationManager.notify(notificationID, noti);
	}
}
