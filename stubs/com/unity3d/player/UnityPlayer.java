// Stand-in for Unity's engine class, which the game supplies at run time: only the field the
// plug-in reads. Unity sets it to the game's activity.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
