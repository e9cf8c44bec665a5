package ca.evvavia.android.cilibs.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import ca.evvavia.android.cilibs.StringUtils;

/**
 * This class manages billing on android. It is optimized to be used across
 * different activities from one application. It can not be used across two or more
 * processes. I.e., different applications or processes inside one application.
 * It is a singleton.
 *
 * Thread safety: It makes no claims to be thread safe.
 *
 */
public class IabManager implements IabHelper.OnIabSetupFinishedListener {
	private final String LOG_TAG = IabManager.class.getSimpleName();
	private static IabManager _sharedBillingManager = null;
	
	private IabHelper mHelper = null;
	private Activity mActivity = null;
	private SharedPreferences prefs;
	private IabHelper.OnIabPurchaseFinishedListener mIabPurchaseFinishedListener;
	private IabHelper.OnIabSetupFinishedListener mIabSetupFinishedListener;
	private IabHelper.QueryInventoryFinishedListener mIabQueryInventoryFinishedListener;
	private String purchasePayload;
	
	private boolean setupFinished = false;
	private boolean unlocked = false;
	
	private IabManager() {
		super();
	}
	
	
	/**
	 * Every call rebinds the shared instance to the given activity, so setup, purchases and alerts
	 * use whichever activity called last. The lock only guards creation.
	 */
	public static IabManager getBillingManager(Activity activity) {
		if (_sharedBillingManager == null) {
			synchronized(IabManager.class) {
				if (_sharedBillingManager == null) {
					_sharedBillingManager = new IabManager();
				}
			}
		}
		
		if (activity != _sharedBillingManager.mActivity) {
			_sharedBillingManager.mActivity = activity;
		}
		
		return _sharedBillingManager;
	}
	
	/**
	 * Set the setup listener first; the result is forwarded only if one is set when
	 * onIabSetupFinished runs.
	 */
	public void setup(String mKey) {
		prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
        mHelper = new IabHelper(mActivity, mKey);
        mHelper.startSetup(this);
	}
	
	/**
	 * Requires setup to have run. Each launch replaces the stored payload, so only the latest
	 * purchase can pass verifyDeveloperPayload.
	 */
	public String launchPurchaseFlow(String sku, int requestCode) {
		//Always launch the purchase with a random key.  We will verify this key returns in the return
		//results.
		purchasePayload = StringUtils.random(20);
		
		mHelper.launchPurchaseFlow(mActivity, sku, requestCode, mIabPurchaseFinishedListener, purchasePayload);
		
		//Returns the key.
		return purchasePayload;
	}
	
	public void queryInventory() {
		mHelper.queryInventoryAsync(true, mIabQueryInventoryFinishedListener);
	}
	
	/**
	 * Compares with the payload of the latest launch in this instance; after destroy a new
	 * instance holds none, so older purchases fail.
	 */
	public boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        return payload.equals(purchasePayload);
	}
	
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(LOG_TAG, "onActivityResult("
	               + requestCode + "," + resultCode + "," + data);
		boolean handled = false;
		// Before setup or after destroy the result is reported as unhandled.
		if (mHelper == null) return false;

		// Pass on the activity result to the helper for handling
		if (!(handled = mHelper.handleActivityResult(requestCode, resultCode, data)))
		{
			Log.w(LOG_TAG, "Failed to handle activity result");
		}
		else
		{
			Log.d(LOG_TAG, "onActivityResult handled by IabManager.");
		}
		return handled;
	}
	
	public boolean isSetupFinished() {
		return setupFinished;
	}
	
	public void destroy() {
		if (mHelper != null) {
		mHelper.dispose();
			mHelper = null;
		}
		// Clearing the singleton makes the next getBillingManager build a fresh manager with no
		// payload and setupFinished false.
		_sharedBillingManager = null;
	}
	
	void alert(String message) {
        // Uses the activity last passed to getBillingManager; call on the UI thread.
        AlertDialog.Builder bld = new AlertDialog.Builder(mActivity);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(LOG_TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }


	public void setIabPurchaseFinishedListener(
			IabHelper.OnIabPurchaseFinishedListener mIabPurchaseFinishedListener) {
		this.mIabPurchaseFinishedListener = mIabPurchaseFinishedListener;
	}


	public void setIabSetupFinishedListener(
			IabHelper.OnIabSetupFinishedListener mIabSetupFinishedListener) {
		this.mIabSetupFinishedListener = mIabSetupFinishedListener;
	}
	
	public void setIabQueryInventoryFinishedListener(
			IabHelper.QueryInventoryFinishedListener mIabQueryInventoryFinishedListener) {
		this.mIabQueryInventoryFinishedListener = mIabQueryInventoryFinishedListener;
	}


	/**
	 * Implementation of OnIabSetupFinishedListener.
	 * 
	 * Records a successful setup (response code 0) and forwards the result to the
	 * setup listener provided by external implementors.
	 */
	@Override
	public void onIabSetupFinished(IabResult result) {
		if (result != null && result.getResponse() == 0) setupFinished = true;
		if (mIabSetupFinishedListener != null) mIabSetupFinishedListener.onIabSetupFinished(result);
	}

}
