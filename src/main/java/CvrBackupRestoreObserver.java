/*
 * Restore observer that ignores per-package progress and the final error code, passing only the
 * starting package count to RestoreObserver.
 */
import android.app.backup.RestoreObserver;

public class CvrBackupRestoreObserver extends RestoreObserver {

	@Override
	public void onUpdate(int nowBeingRestored, String currentPackage) {
	}
	
	 @Override 
	 	public void restoreStarting(int numPackages) {
		 	super.restoreStarting(numPackages);
	 	} 
	 
	 @Override 
	 	public void restoreFinished(int error) { 
	 }
}
