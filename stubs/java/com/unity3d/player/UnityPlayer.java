// Stand-in for Unity's UnityPlayer (the engine is not to be had here): the current activity,
// and UnitySendMessage, which logs obj.method(msg) under the tag "Unity".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String obj, String method, String msg) {
        Log.i("Unity", obj + "." + method + "(" + msg + ")");
    }
}
