/*
 * Instance wrapper that passes an Activity and share requests straight through to the static
 * methods of BxShare.
 */
package LanveRo;

import android.app.Activity;

import com.galvenor.BxShare;

public class LanveRo_2
{

	public void Initialize(final Activity aActivity)
	{
		BxShare.Initialize(aActivity);
	}

	public void Share(final String subject, final String message)
	{
		BxShare.Share(subject, message);
	}

}
