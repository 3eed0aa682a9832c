// Stand-in for Unity's com.unity3d.player.UnityPlayer (the engine is not rebuilt here): only the
// members this plug-in calls. The game brings the real class.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	/** Logs the message that Unity would hand to a game object, as object.method(message). */
	public static void UnitySendMessage(String object, String method, String message) {
		// This only logs under the tag UnityPlayer. Unity passes the message to the named game
		// object instead.
		Log.i("UnityPlayer", object + "." + method + "(" + message + ")");
	}
}
