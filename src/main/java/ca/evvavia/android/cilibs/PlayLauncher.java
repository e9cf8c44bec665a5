package ca.evvavia.android.cilibs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class PlayLauncher {
	/**
	 * With no activity able to view the URI, startActivity throws ActivityNotFoundException; no
	 * NEW_TASK flag is set, so pass an Activity.
	 */
	public static void goToApp(Context context, String appurl)
	{
		Intent marketIntent = new Intent(Intent.ACTION_VIEW); // open Android
                                                             // Market in an
                                                             // "intent"
		marketIntent.setData(Uri.parse(appurl)); // specify the URI to open
                                                // (eg a URL to an Android
                                                // application
		context.startActivity(marketIntent);
	}
}
