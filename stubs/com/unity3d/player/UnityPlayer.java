// Stand-in for the Unity engine's UnityPlayer, which no registry serves and which is not rebuilt:
// only the two members that the plug-in calls. Unity sets currentActivity; a message that Unity
// would hand to a game object's script is written to the log instead, where a reader can see it.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnityPlayer", gameObject + "." + method + ": " + message);
    }
}
