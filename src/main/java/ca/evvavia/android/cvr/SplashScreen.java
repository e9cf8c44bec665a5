/*
 * Launch activity that sets up Crashlytics, shows the splash layout, computes a device id and then
 * routes the user according to start_type. Each route ends in one of three places: the terms
 * dialog, the license progress dialog via checkLicense, or CvrNavDrawer via startMainApp. Dialogs
 * are built by the managed onCreateDialog callback for the ids passed to showDialog. Accepting the
 * terms stores terms_accepted and opens the main screen, while declining simply finishes the
 * activity.
 */
package ca.evvavia.android.cvr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.UUID;

public class SplashScreen extends Activity {

    private static final String ANDROIDPIT_PUBLIC_KEY = "rO0ABXNyABRqYXZhLm1hdGguQmlnSW50ZWdlcoz8nx+pO/sdAwAGSQAIYml0Q291bnRJAAliaXRMZW5ndGhJABNmaXJzdE5vbnplcm9CeXRlTnVtSQAMbG93ZXN0U2V0Qml0SQAGc2lnbnVtWwAJbWFnbml0dWRldAACW0J4cgAQamF2YS5sYW5nLk51bWJlcoaslR0LlOCLAgAAeHD///////////////7////+AAAAAXVyAAJbQqzzF/gGCFTgAgAAeHAAAACAhOmAyXD7mUUKolyWB9iOnzDdUXmCHR1Ipy8RbMl9Gb2+1Bz4S1hm20u49ZBDORhfwHjjkahiOFp7yLV6Yb7nmTM1XuJ7y5XeMi2C54vX0FVXgndgVbbWl7v97Se+1D/twsQkv1B2awXeaqyWpGxxaLyk5llUq4aYuGw6Q8jVmY14c3EAfgAA///////////////+/////gAAAAF1cQB+AAQAAAADAQABeA==";
    private static final String GOOGLE_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEArFyEpHXYBKu7KMcRtivWUC9nYzPim+pUArcgeaRb1PTeRtbg/LkhzWX6QHuisuYsbjgmpx8wPmFqPNE2mUUd3c8XpnN4qMfbWKGT/LLDxQmBddzAcY1DDy0hlGhknGpgRerlxZ+FQcLbLKFBL6eb+7Y9IEeAOBmRPEkMOLrxHI4+6ZaeND2QNvHdQnp5JU5XNw2NgMPHIB5zU/dxBhs/4INttvAZ0xbM4QY/YkmTS8PKbEZFmP7/IDzzWtfz6HdICfFMU1WvEc3BXQtBDEehlHi6XEq7aFCJlQzkuQXFe9W0JJyWxLQhKUC4fwjQhh7OTBDgYKlpqs2MKTxEKMmNyQIDAQAB";

    /**
     * Possible values of start_type, which decides the route taken in onCreate.
     */
    private static final int START_UNLICENSED = 0;
    private static final int START_GOOGLEPLAY = 1;
    private static final int START_ANDROIDPIT = 2;

    private static final String LOG_TAG = "SplashScreen";
    /**
     * Read only in onCreate; starting at START_UNLICENSED sends the app down startUnlicensed.
     */
    private int start_type = START_UNLICENSED;

    private static final String PREFS_FILE 		= "ca.evvavia.android.autocall.secureprefs";
    private static final String LICENSE_VERIFIED= "LICENSE_VERIFIED";
    /**
     * Starts false, so both licensed routes call checkLicense first.
     */
    private boolean license_verified 		    = false;
    private static final String TERMS_ACCEPTED	= "TERMS_ACCEPTED";
    private boolean terms_accepted			    = false;
    private static final String TERMS_NOT_ACCEPTED = "TERMS_NOT_ACCEPTED";

    /**
     * Ids passed to showDialog and matched in onCreateDialog.
     */
    public static final int DIALOG_TERMS	= 1;
    public static final int DIALOG_LICENSE = 2;
    public static final int DIALOG_RETRY	= 3;
    public static final int DIALOG_GOTOPLAY= 4;

    private static final String KEY_TERMS	= "KEY_TERMS";
    private static final String KEY_LICENSE	= "KEY_LICENSE";


    private static final byte[] SALT = new byte[] {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    private TelephonyManager telephonyManager;

    private SharedPreferences prefs;

    private Dialog dialog;

    private Handler mHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //setup crashlytics
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.splashscreen);
        // Must be set before getDeviceUniqueId, which reads the telephony ids through it.
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        deviceId = getDeviceUniqueId();
        mHandler = new Handler();
        prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // terms_accepted is read from the default shared preferences, the same store saveAccept
        // writes to.
        terms_accepted = prefs.getBoolean("terms_accepted", false);

        if (start_type == START_GOOGLEPLAY) {
            startGoogleLicensed();
        } else if (start_type == START_ANDROIDPIT) {
            startAndroidPitLicensed();
        } else if (start_type == START_UNLICENSED) {
            startUnlicensed();
        }
    }

    /**
     * The terms dialog appears until the user accepts once; after that launch goes straight to the
     * main screen.
     */
    private void startUnlicensed() {
        if (!terms_accepted) {
            showDialog(DIALOG_TERMS);
        } else {
            startMainApp();
        }
    }

    /**
     * Checks in order: license, then terms, then the main screen.
     */
    private void startGoogleLicensed() {
        if (!license_verified) {
            checkLicense();
        } else if (!terms_accepted) {
            showDialog(DIALOG_TERMS);
        } else {
            startMainApp();
        }
    }

    private void startAndroidPitLicensed() {
        if (!license_verified) {
            checkLicense();
        } else if (!terms_accepted) {
            showDialog(DIALOG_TERMS);
        } else {
            startMainApp();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Starts from the R.string.terms text and tries the asset eula-<language>.txt, so a "de"
     * locale opens eula-de.txt; if that fails it tries eula-en.txt, and if no file opens the
     * string resource is returned.
     */
    private String readEulaFile() {
        String contents = getResources().getString(R.string.terms);
        StringBuilder builder = new StringBuilder();
        final String LANGUAGE = Locale.getDefault().getLanguage();
        String filename = String.format("eula-%s.txt", LANGUAGE);
        AssetManager am = getAssets();
        InputStream is = null;
        try {
            is = am.open(filename);
        } catch (IOException e) {
            filename = "eula-en.txt"; //if locale specific file doesn't exist, use English as default
            try {
                is = am.open(filename);
            } catch (IOException e1) {
            }
            e.printStackTrace();
        }
        if (is != null) {
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                String line;

                while ((line = br.readLine()) != null) {
                    // Each line gets the platform line separator back, since readLine strips it.
                    builder.append(line + System.getProperty("line.separator"));
                }
                br.close();
                // contents is replaced only after the whole file has been read; an IOException
                // while reading leaves the resource text.
                contents = builder.toString();
            } catch (IOException e) {
            }
        }
        return contents;
    }

    @Override
    public Dialog onCreateDialog(int id) {
        // Builds the dialog for the given id; an id with no case returns null. The platform calls
        // this the first time an id is shown and reuses the dialog afterwards.
        dialog = null;
        switch (id) {
            case DIALOG_TERMS:
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.terms_of_use)
                        .setMessage(readEulaFile())
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                // Saving before startMainApp means the next launch skips the terms
                                // dialog.
                                saveAccept();
                                startMainApp();
                            }
                        })
                        .setNegativeButton(R.string.decline, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                saveReject();
                                exitApp();
                            }
                        })
                        .create();
                break;
            case DIALOG_LICENSE:
                // Indeterminate progress dialog shown while the license is checked.
                dialog = new ProgressDialog(this);
                ProgressDialog pDialog = (ProgressDialog) dialog;
                pDialog.setIndeterminate(true);
                pDialog.setMessage("Checking license...");
                break;
            case DIALOG_RETRY:
                dialog = new AlertDialog.Builder(this)
                        .setTitle("Error")
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setMessage(getResources().getString(R.string.dialog_retry))
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                // Yes runs the license check again; No finishes the activity.
                                checkLicense();
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                exitApp();
                            }
                        })
                        .create();
                break;
            case DIALOG_GOTOPLAY:
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.buy_app)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setMessage(getResources().getString(R.string.buy_message))
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                // Opens the store page from R.string.app_url_free, then finishes
                                // this activity.
                                gotoPlay();
                                exitApp();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                exitApp();
                            }
                        })
                        .create();
                break;
        }
        return dialog;
    }

    private void checkLicense() {
        Log.i(LOG_TAG, "Checking Play license...");
        // Posting the call defers showDialog until the current callback, such as onCreate, has
        // returned.
        mHandler.post(new Runnable() {
            public void run() {
                showDialog(DIALOG_LICENSE);
            }
        });
    }

    private void gotoPlay() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String appUrl = getResources().getString(R.string.app_url_free);
        intent.setData(Uri.parse(appUrl));
        startActivity(intent);
    }

    String deviceId;

    private void startMainApp() {
        Intent intent = new Intent(getBaseContext(), CvrNavDrawer.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // finish() removes the splash screen, so Back from the main screen does not return here.
        startActivity(intent);
        finish();
    }

    private void exitApp() {
        finish();
    }

    private void saveLicenseVerified() {
    }

    private void saveAccept() {
        // commit writes the flag synchronously before the main screen starts.
        prefs.edit().putBoolean("terms_accepted", true).commit();
    }

    private void saveReject() {
    }

    public void displayResult(final String result){

    }

    /**
     * Return pseudo unique ID built from the telephony IDs and the Android ID
     * @return ID
     */
    private String getDeviceUniqueId() {
        // Concatenating with "" turns a null id into the text "null" so hashCode never fails.
        String tmDevice = ""+telephonyManager.getDeviceId();
        String tmSerial = ""+telephonyManager.getSimSerialNumber();
        String androidId = ""+Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // High bits are the Android id hash; low bits put the device id hash in the upper 32 bits
        // and OR in the SIM serial hash, e.g. hashes 1 and 2 give 0x0000000100000002.
        UUID deviceUuid = new UUID(androidId.hashCode(),
                ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
        String id = deviceUuid.toString();
        return id;
    }
}
