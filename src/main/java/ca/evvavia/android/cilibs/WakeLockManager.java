/*
 * Holds named wake locks in a static map, one per name, so releaseLock frees the object
 * acquireLock took; release ignores its context and type.
 */
package ca.evvavia.android.cilibs;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class WakeLockManager {
	public static final String LOG_TAG = WakeLockManager.class.getName();
	// Locks kept by name so that releaseLock works on the lock taken by acquireLock.
	private static final Map<String, PowerManager.WakeLock> locks = new HashMap<String, PowerManager.WakeLock>();
	
	public static void acquireLock(Context appContext, int wakeLockType, String lockName) {
		PowerManager power = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = locks.get(lockName);
		// The type only matters the first time a name is seen; later calls reuse the stored lock.
		if (wl == null) {
			wl = power.newWakeLock(wakeLockType, lockName);
			locks.put(lockName, wl);
		}
		Log.d(LOG_TAG, "Acquiring wakeLock " + lockName);
		// Wake locks count references by default, so skipping acquire while held lets one release
		// free it.
		if (!wl.isHeld()) {
			wl.acquire();
			Log.d(LOG_TAG, "WakeLock acquired: " + lockName);
		}
		else
		{
			Log.d(LOG_TAG, "Wake lock already held");
		}
	}
	
	public static void releaseLock(Context appContext, int wakeLockType, String lockName) {
		PowerManager.WakeLock wl = locks.get(lockName);
		if (wl != null && wl.isHeld()) {
			wl.release();
		}
		else {
			Log.d(LOG_TAG, "WakeLock not currently held");
		}
	}
}
