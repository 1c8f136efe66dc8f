package com.unity3d.player;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for Unity's player, which is not served: a plain view made from the activity. No engine
 * runs in it; its settings are empty, so the callers' defaults apply.
 */
public class UnityPlayer extends FrameLayout
{
	private final Bundle settings = new Bundle();

	public UnityPlayer(Context context)
	{
		super(context);
	}

	public Bundle getSettings()
	{
		return settings;
	}

	public void init(int glesMode, boolean option)
	{
	}

	public View getView()
	{
		return this;
	}

	/**
	 * Does nothing here; Unity's resumes its engine.
	 */
	public void resume()
	{
	}
}
