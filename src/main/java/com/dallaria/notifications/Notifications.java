package com.dallaria.notifications;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.IOException;

/**
 * Unity activity that registers the device with GCM and clears notification state; the static
 * fields are shared with calls coming from Unity.
 */
public class Notifications extends UnityPlayerActivity {

	public static final String NOTIFICATION_ID = ".notificationId";
	public static final String NOTIFICATION_NUMBER = ".notificationNumber";
	public static final String NOTIFICATION_BODY = ".notificationBody";
	
	public static final int NOTIFICATION_IDSINGLE = 0;
	public static final int NOTIFICATION_IDSTACK = 1;
	
	public static String packageName;
	
	private static String regid;

	// Chave do ID de registro do GCM nas preferências
	public static final String PROPERTY_REG_ID = ".registration_id";

	// Popriedade de acesso para o código de versão do aplicativo, o aplicativo
	// é recriado usando um ID de registro GCM
	private static final String PROPERTY_APP_VERSION = ".appVersion";

	// Código da solicitação
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	// Tag usada no logcat
	private static final String TAG = "Notifications";

	private static Activity activity;

	private static Context context;
	
    static GoogleCloudMessaging gcm;
	/**
	 * Verifica se o Google Play Services está disponível no dispositivo.
	 * 
	 */
	private static boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i(TAG, "This device is not supported.");
				activity.finish();
			}
			return false;
		}
		return true;
	}

	/**
	 * @return Código do versão do aplicativo.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Nunca deve acontecer
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * @return SharedPreferences utilizadas para armazenar o registro de ID e a
	 *         versão do aplicativo.
	 */
	private static SharedPreferences getGcmPreferences(Context context) {
		return context.getSharedPreferences(
				Notifications.class.getSimpleName(), Context.MODE_PRIVATE);
	}

	/**
	 * Obtém ID de registro atual para o aplicativo. Se o resultado é vazio,
	 * chame registerDevice()
	 * 
	 * @return o ID de registro atual ou uma cadeia vazia, se não houver um
	 *         ainda.
	 */
	private static String getRegistrationId(Context context) {
		final SharedPreferences gcmPreferences = getGcmPreferences(context);
		// The keys are prefixed with the package name, the same prefix the receiver uses in this
		// preferences file.
		String registrationId = gcmPreferences.getString(activity.getPackageName() + PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			Log.i(TAG, "Registration not found.");
			return "";
		}

		// Verifica se a versão do aplicativo foi alterado.
		int registeredVersion = gcmPreferences.getInt(activity
				.getPackageName() + PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		// A stored id from another app version is treated as missing, so an upgrade registers
		// again.
		if (registeredVersion != currentVersion) {
			Log.i(TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * Registra o dispositivo no GCM e armazena o ID de registro.
	 * 
	 * 
	 * @param senderId
	 *            ID do projeto.
	 */
	public static void registerDevice(final String senderId) {
		
		// Runs first and sets activity and context itself, so the checks below can use them.
		resetNotificationPrefs();

		// Must be set before checkPlayServices, which reads both fields.
		activity = UnityPlayer.currentActivity;
		context = activity.getApplicationContext();
		
        packageName = context.getPackageName();

		// Verifique o dispositivo para a instalação do Google Play Services.
		if (checkPlayServices()) {
			
			gcm = GoogleCloudMessaging.getInstance(context);
			regid = getRegistrationId(context);
			if (regid.isEmpty()) {
				registerInBackground(senderId);
			} else {
				UnityPlayer.UnitySendMessage("NotificationHandler",
						"OnRegister", regid);
			}
		} else {
			Log.i(TAG, "No valid Google Play Services APK found.");
		}
	}

	/**
	 * Registra nos servidores GCM em segundo plano e armazena o ID de
	 * registro localmente.
	 * 
	 */
	private static void registerInBackground(final String senderId) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(context);
					}

					// Blocking network call, which is why it runs on the AsyncTask thread.
					regid = gcm.register(senderId);

					msg = "Device registered, registration ID=" + regid;
					// UnitySendMessage is posted to the main looper rather than called from the
					// background thread.
					new Handler(context.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							UnityPlayer.UnitySendMessage("NotificationHandler", "OnRegister", regid);
						}
					});

					sendRegistrationIdToBackend(regid);

					// Persista o regID localmente para que não seja preciso
					// registrá-lo novamente.
					storeRegistrationId(context, regid);
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
			}
		}.execute(null, null, null);
	}

	/**
	 * Zera o contador e o texto das notificações e cancela as notificações
	 * exibidas.
	 * 
	 */
	public static void resetNotificationPrefs(){
		activity = UnityPlayer.currentActivity;
		context = activity.getApplicationContext();
		
        packageName = context.getPackageName();
		
		SharedPreferences settings = context.getSharedPreferences(Notifications.class.getSimpleName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // 1 matches the receiver's default, so the next stacked message again counts from 1.
        editor.putInt(packageName+NOTIFICATION_NUMBER, 1);
        editor.putString(packageName+NOTIFICATION_BODY, "");
        editor.commit();
        
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        
        notificationManager.cancel(NOTIFICATION_IDSTACK);
        notificationManager.cancel(NOTIFICATION_IDSINGLE);
        
        // The id counter itself is not reset, so later non-stacking ids keep growing and this loop
        // cancels every id from 2 up to the last one posted.
        int currentID = settings.getInt(packageName+NOTIFICATION_ID, 1);
        if(currentID > 1){
			for (int i = NOTIFICATION_IDSTACK+1; i <= currentID; i++) {
				notificationManager.cancel(i);
	        }
        }
	}

	/**
	 * Ponto para enviar o ID de registro ao servidor; sem implementação.
	 * 
	 * @param regId
	 *            ID de registro do dispositivo a partir do GCM
	 */
	private static void sendRegistrationIdToBackend(String regId) {

	}

	/**
	 * Armazena o ID de registro e a versão do aplicativo no
	 * SharedPreferences.
	 * 
	 */
	private static void storeRegistrationId(Context context, String regId) {
		final SharedPreferences gcmPreferences = getGcmPreferences(context);
		int appVersion = getAppVersion(context);
		Log.i(TAG, "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = gcmPreferences.edit();

		editor.putString(activity.getPackageName() + PROPERTY_REG_ID, regId);
		editor.putInt(activity.getPackageName() + PROPERTY_APP_VERSION,
				appVersion);
		editor.commit();
	}
	
	@Override
    public void onNewIntent(Intent intent) {
		// Opening the app from a notification clears all shown notifications and the stack before
		// passing the action to Unity.
		resetNotificationPrefs();
		UnityPlayer.UnitySendMessage("NotificationHandler", "OnClick", intent.getStringExtra("notificationAction"));
	}

}
