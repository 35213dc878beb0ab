// Stand-in for the Unity engine's player class: the engine is not rebuilt here. It only writes
// each message that Unity would receive to Android's log, under the tag "Unity".
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

    public static void UnitySendMessage(String object, String method, String message) {
        Log.i("Unity", "UnitySendMessage " + object + "." + method + ": " + message);
    }
}
