package com.google.firebase;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

/**
 * Stand-in for Firebase Unity's messaging activity, which is not served: an Activity whose
 * onCreate makes the Unity player.
 */
public class MessagingUnityPlayerActivity extends Activity
{
	protected UnityPlayer mUnityPlayer;

	/**
	 * Forwards no message intent, unlike Firebase's.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mUnityPlayer = new UnityPlayer(this);
	}
}
