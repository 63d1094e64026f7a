package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's player activity: Unity's engine is not rebuilt here. A plain
 * Activity, so that UnityLauncherActivity can be started and run.
 */
public class UnityPlayerActivity extends Activity {
}
