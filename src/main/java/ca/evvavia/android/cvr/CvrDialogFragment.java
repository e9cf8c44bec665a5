/*
 * Builds and shows one of many dialogs for a call recording app, chosen by an integer type. The
 * static factories store the type, an item id, an optional name and number, and an optional
 * recording list in the fragment arguments, and onCreate reads them back. onCreateDialog then
 * branches on the type to build an AlertDialog whose buttons call a CvrController, write default
 * shared preferences, open further dialogs or start a purchase flow. The controller is created in
 * onActivityCreated, and only the click handlers use it. The sort and filter choices save their
 * setting and then ask the creating fragment to reload.
 */
package ca.evvavia.android.cvr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import ca.evvavia.android.cilibs.billing.IabManager;
import ca.evvavia.android.cilibs.util.zip.ZipFilesTask;
import ca.evvavia.android.cilibs.util.zip.ZipFilesTaskDelegate;
import ca.evvavia.android.cvr.data.CvrContentProvider;
import ca.evvavia.android.cvr.data.CvrController;
import ca.evvavia.android.cvr.data.CvrSQLiteHelper;
import ca.evvavia.android.cvr.utils.FileUtils;
import ca.evvavia.android.cvr.utils.ShareUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CvrDialogFragment extends DialogFragment {
    public static final String LOG_TAG = "CvrDialogFragment";
    /**
     * The fragment that opened this dialog. reload uses it, and the add number and contact dialogs
     * pass this instance on as the creator of the dialogs they open.
     */
    Fragment fragment;
    /**
     * Dialog type, compared against the CvrConstants DIALOG values in onCreateDialog; it also
     * decides which arguments each branch reads.
     */
    int type;
    /**
     * Row id of the recording or contact the dialog acts on. The list factory sets it to -4 and
     * newInstance(int) sets it to -1, so those dialogs do not point at a real row.
     */
    long item_id;

    /**
     * Recordings for the delete multiple and zip branches. Only the list factory supplies them,
     * and the zip branch reads their size without a null check.
     */
    List<AudioObject> audioObjects;

    SharedPreferences prefs;
    protected Object listener = null;
    /**
     * Kept from onActivityCreated so the zip callbacks and the failure toast have a context to
     * use.
     */
    private Activity mActivity = null;
    /**
     * True when the sort order is ascending. The sort dialog shows it as checked index 0 and
     * descending as index 1.
     */
    boolean ascending;
    /**
     * Holds the dialog built by the last onCreateDialog call and stays null until then.
     */
    Dialog dialog = null;
    CvrController controller = null;
    /**
     * Index into the filter_types array, stored with the same value under preference_filter.
     */
    int filter = CvrConstants.FILTER_ALL;

    /**
     * Recordings here are identified by the list, so the item id is fixed at -4 and no name or
     * number is stored.
     */
    static CvrDialogFragment newInstance(Fragment fragment, int type, List<AudioObject> list) {
        return newInstance(fragment, type, -4L, list, null, null);
    }

    /**
     * Chains through the four-argument form with a null name, so data1 and data2 both end up null.
     */
    static CvrDialogFragment newInstance(Fragment fragment, int type, long _id) {
        return newInstance(fragment, type, _id, null);
    }

    static CvrDialogFragment newInstance(Fragment fragment, int type, long _id, String name) {
        return newInstance(fragment, type, _id, null, name, null);
    }

    /**
     * Type, name, number, item_id and audioObjects go into the arguments and survive recreation of
     * the fragment; fragment is a plain field set only on this instance.
     */
    static CvrDialogFragment newInstance(Fragment fragment, int type, long _id, List<AudioObject> list, String name, String number) {
        Log.i(LOG_TAG, "NEW INSTANCE");
        CvrDialogFragment f = new CvrDialogFragment();

        // Supply num input as an argument.
        Bundle args = new Bundle();
        args.putInt("num", type);
        args.putString("data1", name);
        args.putString("data2", number);
        args.putLong("item_id", _id);
        if (list != null) {
            // Copied into an ArrayList because Bundle takes only that type for parcelable lists.
            // AudioObject must therefore be Parcelable.
            args.putParcelableArrayList("audioObjects", new ArrayList<AudioObject>(list));
        }
        f.setArguments(args);
        // The creating fragment cannot go into a Bundle, so a recreated dialog has it as null.
        f.fragment = fragment;
        f.type = type;
        f.item_id = _id;
        f.audioObjects = list;
        return f;
    }

    /**
     * No creating fragment is given, so reload does nothing for dialogs made this way.
     */
    static CvrDialogFragment newInstance(int num) {
        return newInstance(null, num, -1);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The activity, preferences and controller are only set once the fragment is attached to a
        // running activity. The click handlers that use them run after this point.
        mActivity = getActivity();
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        controller = new CvrController(mActivity);
        // Defaults to FILTER_ALL and descending order when the settings have never been saved.
        filter = prefs.getInt("preference_filter", CvrConstants.FILTER_ALL);
        ascending = prefs.getBoolean("preference_sort", false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The type, item and recordings are read back from the arguments so that a recreated
        // fragment builds the same dialog.
        type = getArguments().getInt("num");
        item_id = getArguments().getLong("item_id");
        // Null unless the list factory stored a list.
        audioObjects = getArguments().getParcelableArrayList("audioObjects");

        // Applies a fixed full-screen theme to every dialog type.
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Black);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The preferences and the filter and sort values are read here again so the dialog can be
        // built even when onActivityCreated has not run yet.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        filter = prefs.getInt("preference_filter", CvrConstants.FILTER_ALL);
        ascending = prefs.getBoolean("preference_sort", false);

        if (type == CvrConstants.DIALOG_RENAME) {
            // Create an EditText view to get user input
            final EditText renameDialogView = new EditText(getActivity());
            // The box is pre-filled with the stored title, or left empty if no recording row
            // matches.
            final String currentTitle = getTitleForId(item_id);
            dialog = new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.rename)).setView(renameDialogView).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String newTitle = renameDialogView.getText().toString();
                    // An empty entry is ignored, so a blank title never reaches the controller.
                    // Cancel and OK both close the dialog.
                    if (newTitle != null && !newTitle.equals("")) {
                        controller.renameRecording(item_id, newTitle);
                    }
                }
            }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create();
            // The text is set after create. This works because the dialog keeps this same EditText
            // instance.
            renameDialogView.setText(currentTitle);
        } else if (type == CvrConstants.DIALOG_DELETE_MULTIPLE) {
            dialog = new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.delete_files)).setMessage(getString(R.string.delete_multiple_recordings)).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Deletes every recording in the list that came from the arguments, so the
                    // list survives recreation.
                    controller.deleteMultipleRecordings(audioObjects);
                }
            }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // User cancelled the dialog
                }
            }).create();
        } else if (type == CvrConstants.DIALOG_ZIP_MULTIPLE) {
            final EditText editText = new EditText(getActivity());
            editText.setMaxLines(1);
            // As with rename, the box is pre-filled with the title looked up for item_id.
            final String currentTitle = getTitleForId(item_id);
            dialog = new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.zip_and_export)).setMessage(getString(R.string.zip_prompt)).setView(editText).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    FileUtils fileUtils = new FileUtils(getActivity());
                    String zipFileName = editText.getText().toString().trim();
                    // A blank entry, including one made only of spaces, is replaced by a generated
                    // unique name starting with cvr.
                    if (zipFileName == null || zipFileName.equals("")) {
                        zipFileName = fileUtils.getUniqueFileNameWithPrefix("cvr");
                    }

                    // A trailing .zip is stripped because the extension is passed separately
                    // below. For example, "calls.zip" becomes "calls".
                    if (zipFileName.endsWith(".zip")) {
                        zipFileName = zipFileName.substring(0, zipFileName.lastIndexOf(".zip"));
                    }

                    // The progress dialog is shown before the task starts. It is dismissed in
                    // either delegate callback or in the catch block.
                    final ProgressDialog progress = new ProgressDialog(getActivity());
                    progress.setTitle(getText(R.string.wait_a_sec));
                    progress.setMessage(getText(R.string.compressing));
                    progress.show();
                    try {
                        // If this throws IOException, no task is started and the catch block
                        // removes the progress dialog and shows a failure toast.
                        File zipFile = fileUtils.getFileWithNameAndExtension(zipFileName, ".zip");

                        ZipFilesTask zipFilesTask = new ZipFilesTask();
                        zipFilesTask.setOutputFile(zipFile);
                        zipFilesTask.setDelegate(new ZipFilesTaskDelegate() {
                            @Override
                            public void zipFileTaskComplete(File file) {
                                // The progress dialog is dismissed on both completion and
                                // cancellation; only completion goes on to share the file.
                                if (progress != null) {
                                    progress.dismiss();
                                }

                                ShareUtils.shareFile(file, "application/zip", mActivity);
                            }

                            @Override
                            public void zipFileTaskCancelled() {
                                if (progress != null) {
                                    progress.dismiss();
                                }
                            }
                        });

                        // Files are gathered in list order from each AudioObject. This branch
                        // therefore needs a dialog made by the list factory.
                        File[] files = new File[audioObjects.size()];
                        for (int i = 0; i < audioObjects.size(); i++) {
                            AudioObject audioObject = audioObjects.get(i);
                            files[i] = audioObject.getFile();
                        }

                        // The outcome is reported through the delegate set above. Sharing the zip
                        // with MIME type application/zip happens only on completion.
                        zipFilesTask.execute(files);
                    } catch (IOException e) {
                        e.printStackTrace();
                        progress.dismiss();
                        Toast.makeText(mActivity, R.string.zip_failed, Toast.LENGTH_LONG).show();
                    }
                }
            }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create();
            // The zip name box is pre-filled with the looked-up title, which may be empty.
            editText.setText(currentTitle);
        } else if (type == CvrConstants.DIALOG_DELETE) {
            dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.delete).setMessage(R.string.delete_this_recording).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Deletes the single recording named by item_id.
                    controller.deleteRecording(item_id);
                }
            }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // User cancelled the dialog
                    dialog.dismiss();
                }
            }).create();
        } else if (type == CvrConstants.DIALOG_SORT_ORDER) {
            // The checked item comes from ascending: index 0 when ascending, 1 when descending.
            dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.sort_order).setSingleChoiceItems(R.array.sort_order, ascending ? 0 : 1, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    // Only item 0 means ascending, so picking index 1 stores false under
                    // preference_sort.
                    ascending = item == 0;
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("preference_sort", ascending);
                    // apply writes in the background. The dialog is closed before the creating
                    // list is asked to reload.
                    editor.apply();
                    dialog.dismiss();
                    reload();
                }
            }).create();
        } else if (type == CvrConstants.DIALOG_FILTER) {
            // The stored filter value is used directly as the checked index.
            dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.show_only).setSingleChoiceItems(R.array.filter_types, filter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    // The chosen index is saved as the filter. For example, picking the third
                    // entry stores 2 under preference_filter.
                    filter = item;
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("preference_filter", filter);
                    editor.apply();
                    dialog.dismiss();
                    reload();
                }
            }).create();
        } else if (type == CvrConstants.DIALOG_DELETE_ALL) {
            dialog = new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.delete_all)).setMessage(R.string.confirm_delete_recordings).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Runs only after the user confirms. No is the only button that does nothing
                    // beyond closing.
                    controller.deleteAllRecordings();
                }
            }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // User cancelled the dialog
                    dialog.dismiss();
                }
            }).create();
        } else if (type == CvrConstants.DIALOG_DELETE_CONTACTS) {
            dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.delete_all).setMessage(R.string.confirm_delete_numbers).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Removes every stored contact number through the controller.
                    controller.deleteAllContacts();
                }
            }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // User cancelled the dialog
                    dialog.dismiss();
                }
            }).create();
        } else if (type == CvrConstants.DIALOG_WARN_SETTINGS) {
            // This dialog has only an OK button, so the flag is set only when OK is pressed.
            dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.settings).setMessage(R.string.change_audio_source).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    SharedPreferences.Editor editor = prefs.edit();
                    // Records under preference_warn_settings that the audio source warning was
                    // acknowledged.
                    editor.putBoolean("preference_warn_settings", true);
                    editor.apply();
                }
            }).create();
        } else if (type == CvrConstants.DIALOG_CALL_SERVICE) {
            dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.enable_call_recordings).setMessage(getString(R.string.call_service_warn)).setPositiveButton(R.string.enable, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Enable turns call_service on and leaves check_call_service as it was.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("call_service", true);
                    editor.apply();
                }
            }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    SharedPreferences.Editor editor = prefs.edit();
                    // Declining turns the service off and also sets check_call_service to false.
                    editor.putBoolean("call_service", false);
                    editor.putBoolean("check_call_service", false);
                    editor.apply();
                }
            }).create();
        } else if (type == CvrConstants.DIALOG_ADD_NUMBER) {
            // The list positions map to picking from contacts, picking from the call log, or
            // typing a number.
            dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.add_number).setItems(R.array.add_number, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    switch (item) {
                        case 0:
                            showSelectContactDialog();
                            break;
                        case 1:
                            showCallLogDialog();
                            break;

                        case 2:
                            // The manual entry dialog gets this instance as its creator and
                            // carries item_id along.
                            CvrDialogFragment dialogFragment = CvrDialogFragment.newInstance(CvrDialogFragment.this, CvrConstants.DIALOG_ENTER_NUMBER, item_id);
                            dialogFragment.show(getFragmentManager(), "");
                            break;

                    }
                }
            }).create();
        } else if (type == CvrConstants.DIALOG_ENTER_NUMBER) {
            final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            final View view = inflater.inflate(R.layout.enter_number, null);
            final EditText numberText = (EditText) view.findViewById(R.id.editText1);
            final EditText nameText = (EditText) view.findViewById(R.id.editText2);

            // The title is the passed-in name if there is one, otherwise the default prompt.
            String name = getArguments().getString("data1");
            String title = getString(R.string.enter_number_name);
            if (name != null) {
                title = name;
            }
            dialog = new AlertDialog.Builder(getActivity()).setTitle(title).setView(view).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Both fields are trimmed before the name and number are handed to addNumber.
                    controller.addNumber(nameText.getText().toString().trim(), numberText.getText().toString().trim());
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // User cancelled the dialog
                }
            }).create();
        } else if (type == CvrConstants.DIALOG_EDIT_NUMBER) {
            final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            final View view = inflater.inflate(R.layout.enter_number, null);
            final EditText numberText = (EditText) view.findViewById(R.id.editText1);
            final EditText nameText = (EditText) view.findViewById(R.id.editText2);
            // The edit form is pre-filled from data1 and data2, which the select contact dialog
            // passes in.
            String name = getArguments().getString("data1");
            String number = getArguments().getString("data2");
            numberText.setText(number);
            nameText.setText(name);
            dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.enter_number_name).setView(view).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Updates the contact row named by item_id with the current field text.
                    controller.editContact(item_id, nameText.getText().toString(), numberText.getText().toString());
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // User cancelled the dialog
                }
            }).create();
        } else if (type == CvrConstants.DIALOG_SELECT_CONTACT) {
            final String name = getArguments().getString("data1");
            final String number = getArguments().getString("data2");

            // A missing name falls back to the edit string as the title.
            String title = name;
            if (name == null) {
                title = getString(R.string.edit);
            }
            dialog = new AlertDialog.Builder(getActivity()).setTitle(title).setItems(R.array.contact_selected, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    switch (item) {
                        case 0:
                            showEditContactDialog(name, number);
                            break;
                        case 1:
                            // The delete confirmation gets the same id, name and number so it can
                            // show the name and remove the right row.
                            CvrDialogFragment dialogFragment = CvrDialogFragment.newInstance(CvrDialogFragment.this, CvrConstants.DIALOG_DELETE_NUMBER, item_id, null, name, number);
                            dialogFragment.show(getFragmentManager(), "");
                            break;
                        case 2:
                            Intent callIntent = new Intent(Intent.ACTION_DIAL);
                            // ACTION_DIAL with a tel: URI opens the dialer with the number filled
                            // in but does not place the call.
                            callIntent.setData(Uri.parse("tel:" + number));
                            getActivity().startActivity(callIntent);
                            break;
                    }
                }
            }).create();
        } else if (type == CvrConstants.DIALOG_DELETE_NUMBER) {
            String name = getArguments().getString("data1");
            // 2131099715 is the string resource shown before the contact name
            dialog = new AlertDialog.Builder(getActivity()).setTitle(getString(2131099715) + " " + name).setMessage(R.string.confirm_remove_number).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Removal happens only on OK. Cancel leaves the contact in place.
                    deleteNumber();
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // User cancelled the dialog
                }
            }).create();
        } else if (type == CvrConstants.DIALOG_GOPRO) {
            dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.get_full_app).setMessage(getString(R.string.dialog_unlock_app)).setPositiveButton(R.string.unlock, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Both upgrade dialogs start the same purchase flow with the same product and
                    // request code. They differ only in message and decline label.
                    IabManager.getBillingManager(getActivity()).launchPurchaseFlow("unlock.cvr.pro", 10114);
                }
            }).setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            }).create();
        } else if (type == CvrConstants.DIALOG_TRIAL_EXPIRED) {
            dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.get_full_app).setMessage(getString(R.string.dialog_trial_expired)).setPositiveButton(R.string.unlock, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // This branch matches the upgrade dialog above apart from its message and
                    // decline label.
                    IabManager.getBillingManager(getActivity()).launchPurchaseFlow("unlock.cvr.pro", 10114);
                }
            }).setNegativeButton(R.string.maybe_later, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            }).create();
        }
        // If type matches no branch, the field's current value is returned, which is null on a
        // first call.
        return dialog;
    }

    private void deleteNumber() {
        // Removes the contact row named by item_id. Only the delete number dialog's OK button
        // calls this.
        controller.deleteContact(item_id);
    }

    /**
     * Types 7 and 8 call this, and the cast holds only when the creating fragment is a
     * RecordingListFragment. A dialog recreated after a rotation has none; the list then reads the
     * stored setting when it next loads.
     */
    protected void reload() {
        if (fragment != null) {
            ((RecordingListFragment) fragment).reload();
        }
    }

    private void showSelectContactDialog() {
        ContactsDialogFragment contactsDialog = ContactsDialogFragment.newInstance();
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // show commits the transaction itself. The contacts picker and the call log picker both
        // use the same tag.
        contactsDialog.show(ft, "my-dialog-tag");
    }

    private void showCallLogDialog() {
        CallLogDialogFragment callLogDialog = CallLogDialogFragment.newInstance();
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The call log picker is shown the same way as the contacts picker.
        callLogDialog.show(ft, "my-dialog-tag");
    }

    private void showEditContactDialog(String name, String number) {
        // The edit dialog gets the same item_id as this dialog, along with the name and number to
        // pre-fill.
        CvrDialogFragment dialogFragment = CvrDialogFragment.newInstance(CvrDialogFragment.this, CvrConstants.DIALOG_EDIT_NUMBER, item_id, null, name, number);
        dialogFragment.show(getFragmentManager(), "");
    }

    /**
     * Returns the title of the recording row with this id, or an empty string when the cursor is
     * null or has no rows.
     */
    private String getTitleForId(long _id) {
        String title = "";
        Uri uri = CvrContentProvider.UriForTable(CvrSQLiteHelper.RECORDINGS);
        String[] projection = new String[] { "title" };
        // The id goes straight into the selection. For example, id 12 gives "_id = 12".
        String where = "_id = " + _id;
        ContentResolver resolver = getActivity().getContentResolver();
        Cursor cursor = resolver.query(uri, projection, where, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            // Only the first matching row is read.
            cursor.moveToFirst();
            title = cursor.getString(cursor.getColumnIndex("title"));
        }
        // The cursor is closed whether or not a row was found.
        if (cursor != null) {
            cursor.close();
        }
        return title;
    }
}
