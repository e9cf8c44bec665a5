/*
 * Hosts the app's main screen: a navigation drawer whose menu picks swap fragments into one
 * container, plus the settings, billing and upgrade-prompt logic around them. onCreate wires the
 * toolbar and drawer and shows the recording fragment. Depending on the CvrUtils variant checks,
 * it then clamps the duration preference, logs the trial time and starts the billing manager. The
 * billing setup callback queries inventory, and the inventory callback stores the unlock state in
 * preferences. Public methods expose titles, per-fragment argument bundles and preference
 * listeners for fragments to call. Default shared preferences hold most state, including usage
 * counters that decide, a few seconds after each resume, whether to offer the upgrade dialog once.
 */
package ca.evvavia.android.cvr;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import ca.evvavia.android.cilibs.StringUtils;
import ca.evvavia.android.cilibs.TrialChecker;
import ca.evvavia.android.cilibs.billing.IabHelper;
import ca.evvavia.android.cilibs.billing.IabManager;
import ca.evvavia.android.cilibs.billing.IabResult;
import ca.evvavia.android.cilibs.billing.Inventory;
import ca.evvavia.android.cilibs.billing.Purchase;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CvrNavDrawer extends AppCompatActivity implements Preference.OnPreferenceClickListener,
                                                               Preference.OnPreferenceChangeListener,
                                                               NavigationView.OnNavigationItemSelectedListener {
    public static final String LOG_TAG = "CvrNavDrawer";

    /**
     * Positions are zero-based indexes into the drawer menu and keys for getFragment. Share has a
     * position, but getFragment builds no fragment for it, so choosing it never replaces the
     * container.
     */
    public static final int mPositionNewRecordingFragment = 0;
    public static final int mPositionRecordingsFragment = 1;
    public static final int mPositionContactsFragment = 2;
    public static final int mPositionShareFragment = 3;
    public static final int mPositionSettingsFragment = 4;

    /**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;
    /**
     * Argument bundles keyed by fragment class name. getFragment attaches the stored bundle, the
     * same object each time, to every new instance of that class, so arguments carry over between
     * drawer switches.
     */
    private Map<String, Bundle> fragmentArgs;

    /**
     * Used to store the last screen title. For use in {@link #restoreActionBar()}.
     */
    private CharSequence mTitle;

    DrawerLayout mDrawer;
    NavigationView navigationView;
    //Paid features
    boolean purchaseable = false;
    String purchasePayload = null;
    IabManager billingManager = null;
    /**
     * Counts back presses made while the drawer is closed; see onBackPressed.
     */
    int backPressedCount = 0;
    SharedPreferences prefs = null;

    /**
     * Posted 4000 ms after each resume. It offers the upgrade dialog only for a locked free build
     * whose billing setup has finished.
     */
    private Runnable checkToShowDialogRunnable = new Runnable() {

        @Override
        public void run() {
            // Set first so that cancelHandlers in onPause knows the callback already fired and
            // skips removing it.
            handlerHasRun = true;
            if (CvrUtils.isFreeApp(CvrNavDrawer.this) && !CvrUtils.isUnlocked(CvrNavDrawer.this) && billingManager != null && billingManager.isSetupFinished()) {
                int callCounter = prefs.getInt("callCounter", 0);
                int voiceCounter = prefs.getInt("voiceCounter", 0);
                boolean dialogShown = prefs.getBoolean("preference_dialog_shown", false);

                // Example: callCounter 3 with voiceCounter 0 passes the test. The flag written
                // below then keeps the dialog from returning on later resumes, however high the
                // counters grow.
                if ((callCounter >= 3 || voiceCounter >= 3) && !dialogShown) {
                    showProDialog();
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("preference_dialog_shown", true);
                    editor.apply();
                }
            }
        }
    };

    private boolean handlerHasRun = false;
    private Handler checkToShowDialogHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_navigation_drawer_main);
        // Must exist before navigationMenuPositionSelected below, because getFragment reads it.
        fragmentArgs = new HashMap<>();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, mDrawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mDrawer.setDrawerListener(toggle);
        toggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        //By default, select the first item
        navigationView.getMenu().getItem(0).setChecked(true);

        // Looked up before checkCallService, which passes it to the call-service dialog.
        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getFragmentManager().findFragmentById(R.id.navigation_drawer);

        //Select new recording by default
        navigationMenuPositionSelected(mPositionNewRecordingFragment);
        if (CvrUtils.isLiteApp(this)) {
            checkTrial();
        }

        // Rewrites the max_duration preference on every launch while the free build is still
        // locked.
        if(CvrUtils.isFreeApp(this) && !CvrUtils.isUnlocked(this)){
            setFreeAppMaxDuration();
        }

        // Only lite and free variants create the billing manager here; otherwise billingManager
        // stays null, which the dialog runnable and destroyBillingManager check for.
        if (CvrUtils.isLiteApp(this) || CvrUtils.isFreeApp(this)) {
            setupBillingManager();
        }

        checkCallService();

        // One-time write of device-specific recording defaults, guarded by the flag that
        // setInitialPreferences itself sets.
        boolean hasSetRecordingPrefs = prefs.getBoolean("has_set_best_settings", false);
        if (!hasSetRecordingPrefs) {
            setInitialPreferences();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        checkAndShowProDialog();
    }

    /**
     * Each resume clears handlerHasRun and restarts the 4000 ms delay, so the check runs once per
     * resumed period if the activity stays in front that long.
     */
    private void checkAndShowProDialog() {
        handlerHasRun = false;
        checkToShowDialogHandler.postDelayed(checkToShowDialogRunnable, 4000);
    }

    @Override
    public void onDestroy() {
        destroyBillingManager();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Drops a pending dialog check so it does not fire after the activity leaves the
        // foreground.
        cancelHandlers();
        super.onPause();
    }

    private void cancelHandlers() {
        if (checkToShowDialogHandler != null && checkToShowDialogRunnable != null){
            if (!handlerHasRun) {
                checkToShowDialogHandler.removeCallbacks(checkToShowDialogRunnable);
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int position = -1;
        switch(item.getItemId()) {
            case R.id.nav_new_recording:
                position = mPositionNewRecordingFragment;
                break;
            case R.id.nav_recordings:
                position = mPositionRecordingsFragment;
                break;
            case R.id.nav_contacts:
                position = mPositionContactsFragment;
                break;
            case R.id.nav_share:
                // Share sends an intent instead of loading a fragment. Returning false leaves the
                // previously checked item highlighted.
                mDrawer.closeDrawer(GravityCompat.START);
                showShareAppIntent();
                return false;
            case R.id.nav_settings:
                position = mPositionSettingsFragment;
                break;
        }

        mDrawer.closeDrawer(GravityCompat.START);
        navigationMenuPositionSelected(position);
        return true;
    }

    /**
     * Checks the nav drawer menu item and actionbar element and changes the fragment
     * @param position - The integer value corresponding to the fragment to be loaded
     * @return the fragment that was shown, or null if none matches the position
     */
    public Fragment navigationMenuPositionSelected(int position) {
        Menu navMenu = navigationView.getMenu();
        // In-range positions check the menu item at that index, which relies on the menu order
        // matching the position constants.
        if (position < navMenu.size()) {
            navMenu.getItem(position).setChecked(true);
        } else {
            for(int i = 0; i < navMenu.size(); i++) {
                MenuItem item = navMenu.getItem(i);
                if (item.isChecked()) {
                    item.setChecked(false);
                }
            }
            // Positions beyond the menu size uncheck everything and check the settings item.
            MenuItem settings = navMenu.findItem(R.id.nav_settings);
            settings.setChecked(true);
        }

        FragmentManager fragmentManager = getFragmentManager();

        // Null for positions with no fragment, such as share. Then no transaction runs, the
        // container keeps its current fragment, and null is returned.
        Fragment frag = getFragment(position);
        if (frag != null) {
            fragmentManager.beginTransaction()
                    .replace(R.id.navigation_container, frag)
                    .commit();
        }
        return frag;
    }

    /**
     * Returns whatever fragment occupies the container, or null before the first transaction has
     * executed.
     */
    public Fragment getCurrentFragment() {
        return getFragmentManager().findFragmentById(R.id.navigation_container);
    }

    /**
     * ACTION_SEND with plain text lets any app that accepts shared text receive the store link.
     */
    public void showShareAppIntent() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        String appUrl = CvrUtils.getApplicationUrlString(this);
        sendIntent.putExtra(Intent.EXTRA_TEXT, String.format("Hey, check out this amazing app for recording phone calls: %s", appUrl));
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
    }

    /**
     * Section numbers are one-based here (1 is record, 4 is settings), unlike the zero-based
     * position constants. Any other number leaves mTitle unchanged.
     */
    public void onSectionAttached(int number) {
        switch (number) {
            case 1:
                mTitle = getString(R.string.nav_record);
                break;
            case 2:
                mTitle = getString(R.string.nav_recordings);
                break;
            case 3:
                mTitle = getString(R.string.nav_contacts);
                break;
            case 4:
                mTitle = getString(R.string.nav_settings);
                break;
        }
    }

    /**
     * Builds a fresh fragment for a drawer position and attaches its argument bundle. Returns null
     * for positions without a case, including mPositionShareFragment.
     */
    public Fragment getFragment(int position) {
        Fragment frag = null;

        switch (position) {
            case mPositionNewRecordingFragment:
                frag = Fragment.instantiate(this, RecordingFragment.class.getName());
                break;
            case mPositionRecordingsFragment:
                frag = Fragment.instantiate(this, RecordingListFragment.class.getName());
                break;
            case mPositionContactsFragment:
                frag = RecordNumbersFragment.newInstance();
                break;
            case mPositionSettingsFragment:
                frag = new CvrPreferenceFragment();
                break;
        }

        if (frag == null) {
            return null;
        }

        String fragmentClassName = frag.getClass().getName();
        Bundle args = fragmentArgs.get(fragmentClassName);
        // A class with no stored bundle gets an empty one, so the fragment always receives
        // non-null arguments.
        if (args == null) {
            args = new Bundle();
        } else {
            Log.e(LOG_TAG, "Using existing arguments: " + frag.getArguments());
        }
        frag.setArguments(args);
        return frag;
    }

    /**
     * Shows the title last stored by onSectionAttached; mTitle is null until that has run.
     */
    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(mTitle);
    }

    /**
     * Stores the bundle by reference, so later changes to it reach fragments that getFragment
     * creates afterwards.
     */
    public void setFragmentBundle(String fragmentClassName, Bundle bundle) {
        fragmentArgs.put(fragmentClassName, bundle);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings option is reported as unhandled; all other items go to the superclass.
        return id == R.id.action_settings ? false : super.onOptionsItemSelected(item);

    }

    @Override
    public void onBackPressed() {
        // An open drawer absorbs the press without counting it. Otherwise the first press shows a
        // hint and the second performs the normal back action. The count has no time limit and is
        // reset only on exit, so the second press may come at any later time.
        if (mDrawer.isDrawerOpen(GravityCompat.START)) {
            mDrawer.closeDrawer(GravityCompat.START);
        } else {

            backPressedCount += 1;
            if (backPressedCount < 2) {
                Toast.makeText(this, getString(R.string.press_back), Toast.LENGTH_LONG).show();
            } else {
                backPressedCount = 0;
                super.onBackPressed();
            }
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        // Matched keys open the store page, open the developer's apps page or start the purchase
        // flow. Returning false for any other key leaves the click to the preference itself.
        if(key.equals("rate")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(CvrUtils.getApplicationUrlString(this)));
            startActivity(intent);
        } else if(key.equals("more_apps")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(getResources().getString(R.string.ci_apps_url)));
            startActivity(intent);
        } else if (key.equals("")) {
            // Request code 10114 is the same one used by the other purchase launches in this
            // class.
            billingManager.launchPurchaseFlow("", 10114);
        } else {
            return false;
        }

        return true;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();
        if(key.equals("max_duration")){
            Log.i(LOG_TAG, "MAX  DURATION SET TO" + newValue + " ["+newValue.getClass().getName()+"]");
            try{
                int newMax = Integer.parseInt(newValue.toString());
                // For a locked free build, 0 or any value above 60000 is refused: "120000" is
                // refused, "30000" is accepted. Returning false makes the preference framework
                // discard the new value after the list is reset and the buy alert is shown.
                if(CvrUtils.isFreeApp(this) && !CvrUtils.isUnlocked(this) && (newMax > 60000 || newMax == 0)){
                    setFreeAppMaxDuration();
                    ListPreference lp = (ListPreference) preference;
                    lp.setValueIndex(1); // Indexes correspond to entries in preference xml file array
                    showBuyAlert(getResources().getString(R.string.duration_limited));
                    return false;
                }
            } catch(Exception e){
                // A non-numeric value lands here, is logged, and the change is still accepted
                // below.
                Log.e(LOG_TAG, e.getLocalizedMessage());
            }
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Pass on the activity result to the helper for handling
        billingManager = IabManager.getBillingManager(this);
        // The manager is fetched afresh and stored in the field. super runs only when a manager
        // exists and reports the result as not its own.
        if (billingManager != null && !billingManager.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the billing helper
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * If the call_service preference is off and check_call_service is on,
     * a dialog about the call service is shown.
     */
    private void checkCallService() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean call_service = prefs.getBoolean("call_service", true);
        boolean check_call_service = prefs.getBoolean("check_call_service", true);

        // Both preferences default to true, so the dialog appears only after call_service has been
        // turned off while check_call_service is still on.
        if (!call_service && check_call_service) {
            Log.w(LOG_TAG, "SHOULD SHOW NAVIGATION DRAWER FRAGMENT");
            CvrDialogFragment dialogFragment = CvrDialogFragment.newInstance(mNavigationDrawerFragment, CvrConstants.DIALOG_CALL_SERVICE, -1L);
            dialogFragment.show(getFragmentManager(), "");
        }
    }

    public void showProDialog() {
        Log.w(LOG_TAG, "Showing pro dialog");
        int dialog_id = CvrConstants.DIALOG_GOPRO;
        // The dialog needs a fragment in the container as its target. With none, nothing is shown,
        // yet the runnable still records the dialog as shown.
        Fragment currentFragment = getCurrentFragment();
        if (currentFragment != null) {
            CvrDialogFragment dialogFragment = CvrDialogFragment.newInstance(currentFragment, dialog_id, dialog_id);
            dialogFragment.show(getFragmentManager(), "");
        }
    }

    private void setFreeAppMaxDuration() {
        int newMax = 60000;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("max_duration", String.format("", Integer.valueOf(newMax)));
        editor.commit();
    }

    /**
     * Plain message dialog with one OK button that only dismisses it.
     */
    private void alert(String message){
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton(getString(R.string.ok), null);
        Log.d(LOG_TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

    /**
     * Message dialog whose unlock button starts the purchase flow; the maybe-later button only
     * dismisses it.
     */
    public void showBuyAlert(String message){
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNegativeButton(getString(R.string.maybe_later), null);
        bld.setPositiveButton(getString(R.string.unlock), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dInterface, int i){
                billingManager.launchPurchaseFlow("", 10114);
            }
        });

        Log.d(LOG_TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

    private void checkTrial() {
        TrialChecker trialChecker = new TrialChecker();
        long checkTrialTime = CvrUtils.checkTrialTime(getApplicationContext());

        // Integer division truncates to whole days: 216000000 ms, which is 2.5 days, gives 2. The
        // result is only logged.
        long days_left = checkTrialTime / (1000 * 60 * 60 * 24);

        Log.i(LOG_TAG, "Days left in trial = " + days_left);
    }

    /**
     * Listeners are registered before setup so that the setup result, and the inventory query it
     * starts, reach the callbacks below.
     */
    private void setupBillingManager() {
        billingManager = IabManager.getBillingManager(this);
        billingManager.setIabSetupFinishedListener(mIabSetupFinishedListener);
        billingManager.setIabPurchaseFinishedListener(mIabPurchaseFinishedListener);
        billingManager.setIabQueryInventoryFinishedListener(mGotInventoryListener);

        String base64Key = "";
        int seed = 31;
        base64Key = StringUtils.transform(base64Key, seed);

        billingManager.setup(base64Key);
    }

    private void destroyBillingManager() {
        if (billingManager != null) {
            billingManager.destroy();
        }
    }

    /**
     * On success, marks billing as available and goes straight on to an inventory query. Failure
     * only logs, so the stored unlock state stays as it was.
     */
    IabHelper.OnIabSetupFinishedListener mIabSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {

        public void onIabSetupFinished(IabResult result) {

            if (result.isSuccess()){
                purchaseable = true;
                billingManager.queryInventory();
                Log.i(LOG_TAG, "IabSetupFished with "
                        + "\nResult: " + result
                        + "\nMessage: "+result.getMessage());
            } else {
                Log.e(LOG_TAG, "Error setting up Iab"
                        + "\nResult: " + result
                        + "\nMessage: " + result.getMessage());
            }
        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mIabPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Every failure path returns before the success handling. Among failures, only responses 1
        // and 8 change the stored unlock state, setting it to false.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

            if (result.isFailure()) {

                if(result.getResponse() == 7){
                    // Re-read owned purchases so the unlock follows the verified inventory
                    billingManager.queryInventory();
                    alert(getResources().getString(R.string.purchase_already_owned));
                } else if (result.getResponse() == 1 || result.getResponse() == 8) {
                    CvrUtils.setUnlockedPurchasePreference(getBaseContext(), false);
                } else {
                    Log.e(LOG_TAG, "Purchase failed"
                            + "\nMessage: " + result.getMessage()
                            + "\nError Code: " + result + ")");
                    alert(getResources().getString(R.string.purchase_failed) + "\nError Code: " + result.getMessage());
                }

                return;
            } else {
                // Verify developer payload
                if (billingManager.verifyDeveloperPayload(purchase)) {

                    // Unlocks only after the payload check passes and the SKU matches the compared
                    // product id. Unlocking writes the preference, lifts the recording-time limit
                    // and confirms with an alert.
                    if (purchase.getSku().equals("")) {
                        CvrUtils.setUnlockedPurchasePreference(getBaseContext(), true);
                        CvrUtils.unlimitRecordingTime(getBaseContext());
                        alert(getResources().getString(R.string.unlock_successful));
                        Log.i(LOG_TAG, "Purchase Verified");
                    } else {
                        alert("Invalid Product purchase. Order Id: " + purchase.getOrderId());
                        Log.w(LOG_TAG, "Invalid Product ID");
                    }

                    Log.i(LOG_TAG, "IabPurchaseFinished "
                            + "\nResult: " + result
                            + "\nMessage: " + result.getMessage());
                }
                else {
                    Log.w(LOG_TAG, "Purchase payload verification failed: [ "+purchasePayload+" != "+purchase.getDeveloperPayload()+" ]");
                    alert("Unable to verify your purchase. Please try again. You will not be charged if you were billed initially.");
                }
            }
        }
    };

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // On each successful query, the inventory overwrites the stored unlock flag, so it follows
        // what the store reports rather than earlier local writes.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            if (result.isFailure()) {
                Log.e(LOG_TAG, "Could not query for purchases: " + result.getMessage());
                return;
            } else {
                boolean unlocked = inventory.hasPurchase("");
                CvrUtils.setUnlockedPurchasePreference(getBaseContext(), unlocked);
                CvrUtils.unlimitRecordingTime(getBaseContext());

                Intent intent = getIntent();
                // This intent extra lets a caller open the activity straight into checkout. The
                // flow is skipped when the inventory already shows the purchase.
                boolean launchPurchaseFlow = intent.getBooleanExtra("launch_purchase_flow", false);
                if (launchPurchaseFlow && !unlocked) {
                    Log.i(LOG_TAG, "Initiating automatic purchase flow");
                    billingManager.launchPurchaseFlow("", 10114);
                }
                Log.i(LOG_TAG, "Query inventory finished. App features unlocked =" + unlocked);
            }
        }
    };

    /**
     * Fills the audio source, format and encoder preferences from the CvrUtils best-choice
     * helpers. It also sets has_set_best_settings so onCreate does not repeat this; apply writes
     * asynchronously.
     */
    private void setInitialPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("audio_source_call", CvrUtils.getBestAudioSourceForCalls());
        editor.putString("audio_source", CvrUtils.getBestAudioSourceForVoice());
        editor.putString("output_format", CvrUtils.getBestOutputFormat());
        editor.putString("audio_encoder", CvrUtils.getBestAudioEncoder());
        editor.putBoolean("has_set_best_settings", true);
        editor.apply();
    }

    /**
     * Stores the initial trial date if none has been stored yet.
     */
    private void checkTrialPreferences() {
        Date now = new Date();

        String group = "pref_group_trial";

        SharedPreferences trialPrefs = getSharedPreferences(group, Context.MODE_PRIVATE);

        long initialDate = trialPrefs.getLong("", now.getTime());
        trialPrefs.edit().putLong("", initialDate).apply();
    }
}
