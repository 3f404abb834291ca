/*
 * Forwards deep-link URIs that reach the running Unity activity to the GameController object as a
 * string.
 */
package jp.co.obnonix.Nobu201X;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class GetURLParam extends UnityPlayerActivity
{
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		getURLParam(intent);
	}
 
	private void getURLParam(Intent i)
	{
		Uri uri = i.getData();
		// Only intents delivered through onNewIntent are checked, with a case-sensitive prefix
		// test on the whole URI.
		if (uri != null && uri.toString().startsWith("Nobu201X"))
		{
			Log.d("Unity",uri.toString());
			UnityPlayer.UnitySendMessage("GameController","OnGetURLParam",uri.toString());
		}
	}
}
