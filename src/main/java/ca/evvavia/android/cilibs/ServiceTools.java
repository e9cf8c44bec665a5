/*
 * Checks whether a service is running by walking every service ActivityManager reports, using
 * Integer.MAX_VALUE so the list is not capped.
 */
package ca.evvavia.android.cilibs;

import android.app.ActivityManager;
import android.content.Context;

public class ServiceTools 
{
	public static String LOG_TAG = ServiceTools.class.getName();

	
	public static boolean isServiceRunning(String className, Context context) 
	{       
	    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE); 
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) 
	    { 
	        // Compared to the service's full class name, so a short name without its package never
	        // matches.
	        if (service.service.getClassName().equals(className)) 
	        { 
	            return true; 
	        }
	    } 
	    return false;
	}
	
	public static boolean startService(String className, Context context)
	{
		return true;
	}
}
