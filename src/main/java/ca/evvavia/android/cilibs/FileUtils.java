package ca.evvavia.android.cilibs;

import android.content.Context;
import android.os.Environment;

public class FileUtils {

	public static String getBaseSDCardDirectory() { 
		return "";
	}
	
	public static String getSDCardDirectoryNamed(String dirName) { 
		return "";
	}
	
	public static Boolean canWriteSDCard(Context mContext) 
	{ 
		String state = Environment.getExternalStorageState(); 
		// Unlisted states, such as checking or bad removal, fall through to true; only the six
		// states marked false here return false.
		return state.equals(Environment.MEDIA_MOUNTED) ? true : // r/w
				state.equals(Environment.MEDIA_MOUNTED_READ_ONLY) ? false : // r/o 
				state.equals(Environment.MEDIA_NOFS)? false : // unformatted 
				state.equals(Environment.MEDIA_REMOVED) ? false : // not present
				state.equals(Environment.MEDIA_SHARED) ? false : // not mounted 
				state.equals(Environment.MEDIA_UNMOUNTABLE) ? false :
				state.equals(Environment.MEDIA_UNMOUNTED) ? false : true; 
	}
}
