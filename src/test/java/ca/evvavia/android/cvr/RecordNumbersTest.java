/*
 * Robolectric tests drive the numbers screen, where the user turns off recording of all calls and
 * keeps a list of numbers to record. Numbers are picked from contacts, picked from the call log or
 * typed in. setUp fills the contacts and call log providers with fixed rows through
 * DeviceProvider, opens the screen and keeps its ListView. The helpers open the add dialog from
 * the floating button, choose items in a dialog and tap list rows. They wait until an adapter
 * reports a given row count before populating child views, because lists fill in later than the
 * action that changes them. Saved numbers are read back from the CONTACTS table ordered by name.
 */
package ca.evvavia.android.cvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import ca.evvavia.android.cvr.data.CvrController;
import ca.evvavia.android.cvr.data.CvrSQLiteHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** Job 6, the numbers to record. */
@RunWith(RobolectricTestRunner.class)
public class RecordNumbersTest {

    private CvrNavDrawer main;
    private ListView numbers;

    @Before
    public void setUp() {
        AppHost.install();
        // Three contacts whose numbers are formatted differently (dashes, parentheses, spaces), so
        // the picker and the stripped forms can be checked.
        DeviceProvider.serve(ContactsContract.AUTHORITY,
                new String[] { Phone._ID, Phone.DISPLAY_NAME_PRIMARY, Phone.TYPE, Phone.NUMBER, Phone.PHOTO_THUMBNAIL_URI },
                new Object[] { 1, "Ann", Phone.TYPE_MOBILE, "555-123-4567", null },
                new Object[] { 2, "Bob", Phone.TYPE_HOME, "(555) 222-3333", null },
                new Object[] { 3, "Cid", Phone.TYPE_WORK, "555 444 5555", null });
        // Two call log entries: a number with no cached name, and a missed call whose number
        // matches the second contact's.
        DeviceProvider.serve(CallLog.AUTHORITY,
                new String[] { CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NUMBER_TYPE,
                        CallLog.Calls.CACHED_NAME, CallLog.Calls.TYPE, CallLog.Calls.DATE },
                new Object[] { 1, "5559876543", null, null, CallLog.Calls.INCOMING_TYPE, 2000L },
                new Object[] { 2, "555-222-3333", "1", "Bob", CallLog.Calls.MISSED_TYPE, 1000L });
        main = AppHost.mainScreen();
        AppHost.choose(main, R.id.nav_contacts);
        numbers = (ListView) main.findViewById(R.id.listView);
    }

    private List<ContentValues> saved() {
        // Ordering by name keeps row indexes stable for the asserts.
        return AppHost.rows(CvrSQLiteHelper.CONTACTS, "name");
    }

    private void shows(final int count) {
        // Waits until the adapter exists and holds exactly count rows, then has Robolectric create
        // the child views so getChildAt can be used.
        AppHost.until(() -> numbers.getAdapter() != null && numbers.getAdapter().getCount() == count);
        shadowOf(numbers).populateItems();
    }

    private AlertDialog choose(AlertDialog dialog, int item) {
        // Clicking an item can open another dialog, so the looper is idled before the latest
        // dialog is returned.
        shadowOf(dialog).clickOnItem(item);
        AppHost.idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private AlertDialog addNumberDialog() {
        AppHost.tap(main.findViewById(R.id.fab));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Opens a picker from dialog 11 and waits for its rows. */
    private ListView picker(int item, final int rows) {
        choose(addNumberDialog(), item);
        // The picker is a DialogFragment found by its tag; its list sits in the dialog's own view,
        // not in the activity's.
        DialogFragment picker = (DialogFragment) main.getFragmentManager().findFragmentByTag("my-dialog-tag");
        final ListView list = (ListView) picker.getDialog().findViewById(android.R.id.list);
        AppHost.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        shadowOf(list).populateItems();
        return list;
    }

    private static boolean ticked(ListView list, int position) {
        // The tick is read from the row's checkbox, so the row must already be populated.
        return ((CheckBox) list.getChildAt(position).findViewById(R.id.checkContact)).isChecked();
    }

    private void tapRow(ListView list, int position) {
        // The position is passed as the row id as well.
        list.performItemClick(list.getChildAt(position), position, position);
        AppHost.idle();
    }

    @Test
    public void recordAllCheckboxShowsTheListAndAddsFromEverySource() {
        CheckBox recordAll = (CheckBox) main.findViewById(R.id.record_checkbox);
        // Recording all calls starts on, which hides both the list and the add button; unticking
        // it saves record_all_calls as false and shows both.
        assertTrue(recordAll.isChecked());
        assertEquals(View.GONE, numbers.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.fab).getVisibility());
        AppHost.tap(recordAll);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("record_all_calls", true));
        assertEquals(View.VISIBLE, numbers.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.fab).getVisibility());

        // Item 0 of the add dialog opens the contacts picker with three rows; the third row is
        // tapped twice, so it ends unticked and only the first contact is added.
        ListView contacts = picker(0, 3);
        tapRow(contacts, 0);
        tapRow(contacts, 2);
        tapRow(contacts, 2);
        assertTrue(ticked(contacts, 0));
        assertFalse(ticked(contacts, 2));
        AppHost.tap(((View) contacts.getParent()).findViewById(R.id.btn_add));
        shows(1);
        assertEquals("Ann", ((TextView) numbers.getChildAt(0).findViewById(R.id.nameTv)).getText().toString());

        // Item 1 opens the call log picker with two rows; an entry with no cached name shows its
        // number where a name would be.
        ListView callLog = picker(1, 2);
        assertEquals("5559876543", ((TextView) callLog.getChildAt(0).findViewById(R.id.nameTv)).getText().toString());
        tapRow(callLog, 0);
        AppHost.tap(((View) callLog.getParent()).findViewById(R.id.btn_add));
        shows(2);

        // Item 2 is a form for typing a number and a name.
        AlertDialog typed = choose(addNumberDialog(), 2);
        View form = shadowOf(typed).getView();
        ((EditText) form.findViewById(R.id.editText1)).setText(" 1 (555) 777-8888 ");
        ((EditText) form.findViewById(R.id.editText2)).setText("Dee");
        AppHost.tap(typed.getButton(DialogInterface.BUTTON_POSITIVE));
        shows(3);
        // Ordered by name, the call log entry, named by its number, sorts before the contact
        // because digits sort before letters, and the typed entry comes third.
        List<ContentValues> rows = saved();
        assertEquals("5559876543", rows.get(0).getAsString("name"));
        assertEquals("5559876543", rows.get(0).getAsString("number_stripped"));
        assertEquals("Ann", rows.get(1).getAsString("name"));
        assertEquals("5551234567", rows.get(1).getAsString("number_stripped"));
        // The typed number is kept as entered minus its outer spaces, while number_stripped keeps
        // only digits and drops the leading 1.
        assertEquals("1 (555) 777-8888", rows.get(2).getAsString("number"));
        assertEquals("5557778888", rows.get(2).getAsString("number_stripped"));
    }

    @Test
    public void savedNumbersShowTickedInTheContactsPicker() {
        // The saved number uses spaces where the contact uses dashes, so the picker can only tick
        // the row by comparing the stripped forms.
        new CvrController(main).addNumber("Ann", "555 123 4567");
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("record_all_calls", false).commit();
        final ListView contacts = picker(0, 3);
        // Ticks are applied after the rows appear, so the rows are repopulated until the first one
        // shows ticked.
        AppHost.until(() -> {
            shadowOf(contacts).populateItems();
            return ticked(contacts, 0);
        });
        assertFalse(ticked(contacts, 1));
        // Adding with the already saved contact still ticked leaves one saved row, not two.
        AppHost.tap(((View) contacts.getParent()).findViewById(R.id.btn_add));
        assertEquals(1, saved().size());
    }

    @Test
    public void aNumbersDialogEditsRemovesCallsAndDeleteAllEmpties() {
        CvrController controller = new CvrController(main);
        controller.addNumber("Ann", "555-123-4567");
        controller.addNumber("Bob", "555-222-3333");
        // Record-all starts on, so this tap turns it off and shows the list.
        AppHost.tap(main.findViewById(R.id.record_checkbox));
        shows(2);

        // Tapping a saved row opens its menu: item 0 edits, 1 removes and 2 dials.
        tapRow(numbers, 0);
        AlertDialog edit = choose(ShadowAlertDialog.getLatestAlertDialog(), 0);
        View form = shadowOf(edit).getView();
        assertEquals("555-123-4567", ((EditText) form.findViewById(R.id.editText1)).getText().toString());
        ((EditText) form.findViewById(R.id.editText2)).setText("Anna");
        ((EditText) form.findViewById(R.id.editText1)).setText("555-123-0000");
        AppHost.tap(edit.getButton(DialogInterface.BUTTON_POSITIVE));
        // The edit saves the new stripped number; the row stays first because its new name still
        // sorts first.
        assertEquals("5551230000", saved().get(0).getAsString("number_stripped"));

        tapRow(numbers, 1);
        choose(ShadowAlertDialog.getLatestAlertDialog(), 2);
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // Dialing passes the number as saved, dashes included, in a tel: URI.
        assertEquals("tel:555-222-3333", dial.getDataString());

        tapRow(numbers, 1);
        AlertDialog remove = choose(ShadowAlertDialog.getLatestAlertDialog(), 1);
        // The confirmation title is Remove followed by the row's name.
        assertEquals("Remove Bob", shadowOf(remove).getTitle().toString());
        AppHost.tap(remove.getButton(DialogInterface.BUTTON_POSITIVE));
        shows(1);
        assertEquals("Anna", saved().get(0).getAsString("name"));

        // Delete all asks for confirmation, then empties both the list and the table.
        shadowOf(main).clickMenuItem(R.id.menu_delete_contacts);
        AppHost.idle();
        AppHost.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        shows(0);
        assertEquals(0, saved().size());
    }
}
