/*
 * Shows the device call log, newest first, as a checkable list in a dialog and adds the chosen
 * numbers to the app's contacts table. A CursorLoader started in onActivityCreated feeds
 * CallLogAdapter through onLoadFinished, which also keeps the cursor in mCursor for toggleCheck.
 * Row taps and checkbox taps both go through toggleCheck, which adds or removes an entry in
 * checkedMap keyed by stripped number; bindView reads that map to draw each box. The Add button
 * bulk-inserts every selected entry through the content resolver and then dismisses the dialog.
 */
package ca.evvavia.android.cvr;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ca.evvavia.android.cvr.data.CvrContentProvider;
import ca.evvavia.android.cvr.data.CvrSQLiteHelper;
import ca.evvavia.android.cvr.model.Contact;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class CallLogDialogFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	private static final String LOG_TAG = "CallLogDialogFragment";
	/**
	 * Identifies the call-log loader within this fragment's LoaderManager.
	 */
	private static final int LOADER_ID = 12345;
	
	/**
	 * The cursor the adapter is showing, used by toggleCheck to read the tapped row; null before
	 * the first load and after a reset.
	 */
	private Cursor mCursor;

	private Activity mActivity = null;

	CallLogAdapter mAdapter = null;
	ListView listView;
	SharedPreferences prefs;
	/**
	 * Selected call-log entries keyed by stripped number, so rows whose numbers strip to the same
	 * string share one selection and all show the same check state.
	 */
	HashMap<String, Contact> checkedMap;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(LOG_TAG, "On Create");

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.i(LOG_TAG, "On Attach");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i(LOG_TAG, "On CREATE VIEW");
		View rootView = inflater.inflate(R.layout.select_contact_list, container,
				false);
		getDialog().setTitle(getString(R.string.add_from_call_log));
		listView = (ListView) rootView.findViewById(android.R.id.list);
		Button addBtn = (Button) rootView.findViewById(R.id.btn_add);
		addBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addSelectedNumbers();
				dismiss();
			}
		});
		Button cancelBtn = (Button) rootView.findViewById(R.id.btn_cancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// Starts without a cursor; rows appear once onLoadFinished swaps one in.
		mAdapter = new CallLogAdapter(getActivity(), null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		listView.setFastScrollEnabled(true);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				toggleCheck(pos, view);
			}
		});

		return rootView;
	}


	/*
	 *  Takes all the checked contacts and adds them to the db
	 */
	private void addSelectedNumbers() {
		List<ContentValues> valuesList = new Vector<>();
		// HashMap order is unspecified, so the insert order need not follow the list order.
		for (Contact c : checkedMap.values()) {
			String number = c.getNumber();
			String strippedNumber = CvrUtils.stripPhoneNumber(number);

			ContentValues values = new ContentValues();
			values.put("number", c.getNumber());
			values.put("number_stripped", strippedNumber);
			// The name is the call log's cached name or, when that was missing, the number itself,
			// as chosen in toggleCheck.
			values.put("name", c.getName());
			values.put("enabled", 1);
			valuesList.add(values);

		}

		Uri uri = CvrContentProvider.UriForTable(CvrSQLiteHelper.CONTACTS);
		int added = mActivity.getContentResolver().bulkInsert(uri, valuesList.toArray(new ContentValues[valuesList.size()]));
		mAdapter.notifyDataSetChanged();
		Log.i(LOG_TAG, added + " rows added");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(LOG_TAG, "On Resume");
	}

	@Override
	public void onActivityCreated(Bundle bundle) {
		super.onActivityCreated(bundle);
		mActivity = getActivity();
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Selections start empty each time this runs; toggleCheck and addSelectedNumbers both need
		// the map to exist.
		checkedMap = new HashMap<>();
		// newInstance sets no arguments, so this passes null, which onCreateLoader ignores.
		getLoaderManager().initLoader(LOADER_ID, getArguments(), this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public void toggleCheck(int pos, View view) {
		if (mCursor != null && !mCursor.isClosed()) {
			Cursor c = mCursor;
			// The cursor is shared with the adapter, so its position is saved here and restored
			// after the row is read.
			int oPos = c.getPosition();
			c.moveToPosition(pos);

			CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkContact);
			String number = c.getString(c.getColumnIndex(CallLog.Calls.NUMBER));
			String strippedNumber = CvrUtils.stripPhoneNumber(number);
			Log.i(LOG_TAG, "[Number = " + number + "] -- [Stripped=" + strippedNumber + "]");

			// A present entry means the number is already selected, so the tap deselects it;
			// otherwise a Contact is built from this row.
			Contact contact = checkedMap.get(strippedNumber);

			if (contact == null) {

				String name = getNameOrNumberFromLog(c);
				String type = c.getString(c.getColumnIndex(CallLog.Calls.CACHED_NUMBER_TYPE));
				checkedMap.put(strippedNumber, new Contact(name, number, type, strippedNumber));
				// Setting the box explicitly keeps it equal to the map even when the CheckBox
				// already flipped itself on its own click.
				checkBox.setChecked(true);
			} else {
				checkedMap.remove(strippedNumber);
				checkBox.setChecked(false);
			}

			// Rebinding lets every other visible row with the same stripped number pick up the new
			// state.
			mAdapter.notifyDataSetChanged();
			c.moveToPosition(oPos);

		} else {
			// A null cursor, before the first load or after a reset, also lands here, so the tap
			// changes nothing.
			Log.w(LOG_TAG, "Cursor is already closed");
		}

	}

	/**
	 * Returns the cached contact name, falling back to the raw number when the call log has none,
	 * or null for a null or closed cursor.
	 */
	private String getNameOrNumberFromLog(Cursor c) {
		String result = null;
		if (c != null && !c.isClosed()) {
			result = c.getString(c.getColumnIndex(CallLog.Calls.CACHED_NAME));
			if (result == null) {
				result = c.getString(c.getColumnIndex(CallLog.Calls.NUMBER));
			}
		}
		return result;
	}

	class CallLogAdapter extends CursorAdapter {
		LayoutInflater mInflater;

		public CallLogAdapter(Context context, Cursor c, int flags) {
			super(context, c, flags);
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public void bindView(final View view, Context context, Cursor c) {
			// Captured for the checkbox listener; the listener is replaced on every bind, so a
			// recycled row never toggles the position it showed earlier.
			final int pos = c.getPosition();

			TextView nameTv = (TextView) view.findViewById(R.id.nameTv);
			TextView typeTv = (TextView) view.findViewById(R.id.typeTv);
			TextView numberTv = (TextView) view.findViewById(R.id.numberTv);
			ImageView image = (ImageView) view.findViewById(R.id.call_type_image);
			CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkContact);

			String name = c.getString(c.getColumnIndex(CallLog.Calls.CACHED_NAME));
			String number = c.getString(c.getColumnIndex(CallLog.Calls.NUMBER));
			String type = c.getString(c.getColumnIndex(CallLog.Calls.TYPE));
			String numberTypeString = c.getString(c.getColumnIndex(CallLog.Calls.CACHED_NUMBER_TYPE));

			// -1 matches none of the phone types below, so a row with no cached number type is
			// labelled Other:.
			int numberType = -1;
			if (name == null) {
				name = number;
			}
			if (numberTypeString!=null) {
				numberType = Integer.parseInt(numberTypeString);
			}


			nameTv.setText(name);
			numberTv.setText(number);
			typeTv.setText(type);

			// Incoming, outgoing and missed calls get their own icons; any other call type gets
			// the generic call icon.
			int callType = Integer.parseInt(type);
			if (callType == CallLog.Calls.INCOMING_TYPE) {
				image.setImageResource(android.R.drawable.sym_call_incoming);
			} else if (callType == CallLog.Calls.OUTGOING_TYPE) {
				image.setImageResource(android.R.drawable.sym_call_outgoing);
			} else if (callType == CallLog.Calls.MISSED_TYPE) {
				image.setImageResource(android.R.drawable.sym_call_missed);
			} else {
				image.setImageResource(android.R.drawable.sym_action_call);
			}


			if (numberType == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
				typeTv.setText("Mobile:");
			} else if (numberType == ContactsContract.CommonDataKinds.Phone.TYPE_HOME) {
				typeTv.setText("Home:");
			} else if (numberType == ContactsContract.CommonDataKinds.Phone.TYPE_WORK) {
				typeTv.setText("Work:");
			} else if (numberType == ContactsContract.CommonDataKinds.Phone.TYPE_PAGER) {
				typeTv.setText("Pager:");
			} else if (numberType == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {
				typeTv.setText("Custom:");
			} else if (numberType == ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE) {
				typeTv.setText("Work Mobile:");
			} else if (numberType == ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER) {
				typeTv.setText("Work Pager:");
			} else if (numberType == ContactsContract.CommonDataKinds.Phone.TYPE_CAR) {
				typeTv.setText("Car:");
			} else if (numberType == ContactsContract.CommonDataKinds.Phone.TYPE_MAIN) {
				typeTv.setText("Main:");
			} else {
				typeTv.setText("Other:");
			}

			// Recomputed from checkedMap on every bind because row views are recycled and would
			// otherwise keep another row's check.
			boolean checked = false;
			String strippedNumber = CvrUtils.stripPhoneNumber(number);
			if (strippedNumber != null && checkedMap != null && checkedMap.get(strippedNumber) != null) {
				checked = true;
			}

			checkBox.setChecked(checked);
			checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleCheck(pos, view);
				}
			});
		}

		@Override
		public View newView(Context context, Cursor c, ViewGroup parent) {
			return mInflater.inflate(R.layout.select_contact_list_item, null);
		}

	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Uri callLogUri = CallLog.Calls.CONTENT_URI;

		final String[] callLogProjection = {
				CallLog.Calls._ID,
				CallLog.Calls.NUMBER,
				CallLog.Calls.CACHED_NUMBER_TYPE,
				CallLog.Calls.CACHED_NAME,
				CallLog.Calls.TYPE,
				CallLog.Calls.DATE
		};

		// No selection, so every call-log entry is queried, sorted by date descending.
		return new CursorLoader(getActivity(), callLogUri, callLogProjection, null, null, CallLog.Calls.DATE + " DESC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
		// swapCursor does not close the old cursor, which the loader owns; storing it keeps
		// toggleCheck reading the same rows the list shows.
		mAdapter.swapCursor(cursor);
		mCursor = cursor;

	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) {
		// Both references are dropped because the loader is about to close the cursor.
		mAdapter.swapCursor(null);
		mCursor = null;
	}

	/**
	 * Static factory method that instantiates the fragment
	 */
	public static CallLogDialogFragment newInstance() {
		return new CallLogDialogFragment();
	}


}
