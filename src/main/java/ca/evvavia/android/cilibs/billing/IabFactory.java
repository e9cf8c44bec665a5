/*
 * Shares one IabHelper with a count of holders: each get adds one, each dispose takes one, and at
 * zero the helper is disposed and cleared.
 */
package ca.evvavia.android.cilibs.billing;

import android.content.Context;

public class IabFactory {

	private static IabHelper mHelper = null;
	private static int holderCount = 0;
	
	public static IabHelper getSharedIabHelper(final Context context, final String base64EncodedPublicKey) {
		if (mHelper == null) {
			synchronized(IabFactory.class) {
			
				// Checked again under the lock so racing first callers create only one helper.
				if (mHelper == null) {
					holderCount = 0;
					mHelper = new IabHelper(context, base64EncodedPublicKey);
				}
			}
		}
		holderCount++;
		return mHelper;
	}
	
	public static boolean dispose() {
		boolean disposed = false;
		holderCount--;
		if ((holderCount == 0) && (mHelper != null)) {
			mHelper.dispose();
			mHelper = null;
			disposed = true;
		}
		return disposed;
	}
}
