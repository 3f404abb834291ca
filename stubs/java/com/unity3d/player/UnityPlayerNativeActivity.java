/*
 * Stand-in for Unity's native player activity (the Unity engine is not rebuilt here).
 */
package com.unity3d.player;

public class UnityPlayerNativeActivity extends UnityPlayerActivity {
}
