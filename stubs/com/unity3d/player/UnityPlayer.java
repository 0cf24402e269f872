// Stand-in for Unity's own com.unity3d.player.UnityPlayer, which the Unity host supplies at run
// time. It holds only what the plug-in uses and is not packed into the plug-in's jar.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    /**
     * Only logs it; Unity's passes it to the game object.
     */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.d("Unity", gameObject + "," + methodName + "," + message);
    }
}
