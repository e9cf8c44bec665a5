/*
 * Shows a dialog that lists every phone number from the system contacts provider, sorted by
 * display name, and saves the numbers the user ticks into the app's own contacts table. In
 * onActivityCreated the fragment starts a CursorLoader, and onLoadFinished hands the phone cursor
 * to both mCursor and the list adapter. Each onResume re-reads the saved table into checkedMap, so
 * numbers already stored show as ticked. Row taps and checkbox clicks both go through toggleCheck,
 * which edits checkedMap. The Add button bulk-inserts the map's contacts and closes the dialog.
 */
package ca.evvavia.android.cvr;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.AsyncQueryHandler;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Implements the loader callbacks itself, so the phone cursor arrives in onLoadFinished and
 * onLoaderReset below.
 */
public class ContactsDialogFragment extends DialogFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	public static final String LOG_TAG = "ContactsDialogFragment"; //$NON-NLS-1$

	/**
	 * Identifies this fragment's single loader to initLoader; only the one loader uses it.
	 */
	private static final int LOADER_ID = 1;

	SharedPreferences prefs;

	/**
	 * Cached in onActivityCreated; addSelectedNumbers and CheckAllTask use it to reach the content
	 * resolver.
	 */
	Activity mActivity;

	ListView listView;

	/**
	 * Selected contacts keyed by stripped number, so numbers that strip to the same key share one
	 * entry; having a key is what "checked" means everywhere in this class.
	 */
	HashMap<String, Contact> checkedMap;
	/**
	 * Same cursor the adapter holds; the loader owns and closes it, so this class only reads it.
	 */
	private Cursor mCursor;

	ContactsCursorAdapter contactsAdapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(LOG_TAG, "On Create"); //$NON-NLS-1$
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.i(LOG_TAG, "On Attach"); //$NON-NLS-1$
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i(LOG_TAG, "On CREATE VIEW");

		// Inflate the main fragment
		View rootView = inflater.inflate(R.layout.select_contact_list,
				container, false);

		// Set the title of the dialog fragment
		getDialog().setTitle(getString(R.string.add_contacts));

		listView = (ListView) rootView.findViewById(android.R.id.list);
		// Button to add numbers
		Button addBtn = (Button) rootView.findViewById(R.id.btn_add);
		addBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Inserts before dismissing, while the fragment still has its activity and
				// adapter.
				addSelectedNumbers();
				// dismiss dialogfragment
				dismiss();
			}
		});

		// handling the cancel button
		Button cancelBtn = (Button) rootView.findViewById(R.id.btn_cancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// dismiss dialogfragment
				dismiss();
			}
		});

		// Starts with no cursor; onLoadFinished swaps one in.
		contactsAdapter = new ContactsCursorAdapter(getActivity(), null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

		listView.setFastScrollEnabled(true);
		listView.setAdapter(contactsAdapter);

		// Row position equals cursor position because the adapter maps rows one-to-one to cursor
		// rows.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				toggleCheck(pos, view);
			}
		});

		return rootView;
	}

	// function to update the database with the selected contacts
	private void addSelectedNumbers() {
		// Builds one row per map entry, storing both the raw and stripped number with enabled set
		// to 1; an empty map gives an empty array to bulkInsert.
		List<ContentValues> valuesList = new Vector<ContentValues>();
		for (Contact c : checkedMap.values()) {
			// get the contact number
			String number = c.getNumber();
			String strippedNumber = CvrUtils.stripPhoneNumber(number);

			// create the content values
			ContentValues values = new ContentValues();
			values.put("number", number);
			values.put("number_stripped",
					strippedNumber);
			values.put("name", c.getName());
			values.put("enabled", 1);

			valuesList.add(values);
		}

		// add the contacts to the database
		Uri uri = CvrContentProvider
				.UriForTable(CvrSQLiteHelper.CONTACTS);

		// The count returned is whatever the provider reports as inserted, and it is only logged.
		int added = mActivity.getContentResolver().bulkInsert(uri,
				valuesList.toArray(new ContentValues[valuesList.size()]));
		Log.i(LOG_TAG, added + " rows added"); //$NON-NLS-1$

		// Notify data set changed to update view in background that
		// dialog is saved
		contactsAdapter.notifyDataSetChanged();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(LOG_TAG, "On Resume"); //$NON-NLS-1$

		// Runs on every resume, so the ticks follow the saved table even after it changed
		// elsewhere.
		loadSavedContacts();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActivity = getActivity();
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Created before the loader starts so that bindView and toggleCheck find a map; bindView
		// still guards against null.
		checkedMap = new HashMap<String, Contact>();
		// Initialize the loader
		getLoaderManager().initLoader(LOADER_ID, getArguments(), this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.contacts_menu, menu);
	}

	/**
	 * AsyncQueryHandler runs the query off the main thread and delivers onQueryComplete back on
	 * the thread that created it; the token 0 and null cookie are not read, and the null
	 * projection returns all columns for Contact(cursor).
	 */
	private void loadSavedContacts() {
		Uri uri = CvrContentProvider
				.UriForTable(CvrSQLiteHelper.CONTACTS);

		new AsyncQueryHandler(getActivity().getContentResolver()) {

			@Override
			protected void onQueryComplete(int token, Object cookie,
					Cursor cursor) {
				// Rebuilds the map from the table, which also drops ticks made since the last
				// save.
				checkedMap.clear();
				cursor.moveToFirst();
				// adding each checked contact to the hashmap of selected contacts
				while (!cursor.isAfterLast()) {
					// Keys come from the stored number_stripped column, matching the keys
					// toggleCheck builds with stripPhoneNumber.
					String strippedNumber = cursor
							.getString(cursor
									.getColumnIndex("number_stripped"));
					Contact contact = new Contact(cursor);
					checkedMap.put(strippedNumber, contact);
					cursor.moveToNext();
				}

				// close cursor
				if (cursor != null) {
					cursor.close();
				}
				// notify data set changed to update listview
				contactsAdapter.notifyDataSetChanged();
			}

		}.startQuery(0, null, uri, null, null, null, null);

	}

	/**
	 * Moves the shared cursor to the tapped row to read it, then restores the old position so the
	 * adapter's cursor is left where it was. A number missing from checkedMap is added as a new
	 * Contact and checked; a present one is removed and unchecked.
	 */
	public void toggleCheck(int pos, View view) {
		if (mCursor != null && !mCursor.isClosed()) {
			Cursor c = mCursor;
			int oPos = c.getPosition();
			mCursor.moveToPosition(pos);

			// Get the checkbox to toggle
			CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkContact);

			// Get the contact number
			String number = c.getString(c
					.getColumnIndex(Phone.NUMBER));
			String strippedNumber = CvrUtils.stripPhoneNumber(number);
			Contact contact = checkedMap.get(strippedNumber);
			boolean check;
			if (contact == null) {
				String name = c.getString(c
						.getColumnIndex(Phone.DISPLAY_NAME_PRIMARY));
				int typeId = c.getInt(c.getColumnIndex(Phone.TYPE));

				String type;
				// Same label mapping as bindView; any type not listed, such as TYPE_OTHER, becomes
				// "Other:".
				if (typeId == Phone.TYPE_MOBILE) {
					type = "Mobile:"; //$NON-NLS-1$
				} else if (typeId == Phone.TYPE_HOME) {
					type = "Home:"; //$NON-NLS-1$
				} else if (typeId == Phone.TYPE_WORK) {
					type = "Work:"; //$NON-NLS-1$
				} else if (typeId == Phone.TYPE_PAGER) {
					type = "Pager:"; //$NON-NLS-1$
				} else if (typeId == Phone.TYPE_CUSTOM) {
					type = "Custom:"; //$NON-NLS-1$
				} else if (typeId == Phone.TYPE_WORK_MOBILE) {
					type = "Work Mobile:"; //$NON-NLS-1$
				} else if (typeId == Phone.TYPE_WORK_PAGER) {
					type = "Work Pager:"; //$NON-NLS-1$
				} else if (typeId == Phone.TYPE_CAR) {
					type = "Car:"; //$NON-NLS-1$
				} else if (typeId == Phone.TYPE_MAIN) {
					type = "Main:"; //$NON-NLS-1$
				} else {
					type = "Other:"; //$NON-NLS-1$
				}
				checkedMap.put(strippedNumber, new Contact(name, number, type,
						strippedNumber));
				check = true;
			} else {
				checkedMap.remove(strippedNumber);
				check = false;
			}

			// Ticks the visible box at once; notifyDataSetChanged then rebinds all visible rows
			// from checkedMap.
			checkBox.setChecked(check);
			contactsAdapter.notifyDataSetChanged();
			c.moveToPosition(oPos);
		} else {
			Log.w(LOG_TAG, "Cursor is already closed"); //$NON-NLS-1$
		}
	}

	/**
	 * Changes only the checkbox, not checkedMap, so the next rebind resets it from the map.
	 */
	public void checkPosition(int pos, View view) {
		// Get the checkbox
		CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkContact);
		checkBox.setChecked(true);
	}

	public void uncheckPosition(int pos, View view) {
		CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkContact);
		checkBox.setChecked(false);
	}

	/**
	 * Loader id and args are ignored; the projection adds the thumbnail URI that bindView needs,
	 * and rows are sorted by primary display name.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Create a new CursorLoader with the following query parameters.
		return new CursorLoader(getActivity(), Phone.CONTENT_URI,
				new String[] {
						Phone._ID,
						Phone.DISPLAY_NAME_PRIMARY,
						Phone.TYPE,
						Phone.NUMBER,
						Phone.PHOTO_THUMBNAIL_URI }, null, null,
				Phone.DISPLAY_NAME_PRIMARY);
	}

	/**
	 * Keeping mCursor identical to the adapter's cursor is what makes toggleCheck's positions
	 * match the rows on screen.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Swap the new cursor in. (The framework will take care of closing the
		// old cursor once we return.)
		mCursor = data;
		contactsAdapter.swapCursor(data);
	}

	/**
	 * mCursor keeps its reference here; toggleCheck's isClosed test is what stops it being read
	 * after the loader closes it.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// This is called when the last Cursor provided to onLoadFinished()
		// above is about to be closed. We need to make sure we are no
		// longer using it.
		contactsAdapter.swapCursor(null);
	}

	/**
	 * Sets no arguments, so getArguments() passed to initLoader is null.
	 */
	public static ContactsDialogFragment newInstance() {
		ContactsDialogFragment f = new ContactsDialogFragment();

		return f;
	}

	// Saves the checked contacts to the database in the background
	class CheckAllTask extends AsyncTask<Void, Integer, Void> {

		/**
		 * Runs on a worker thread; each Contact's name and number go into the row, while
		 * number_stripped comes from mCursor's current row.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			List<ContentValues> valuesList = new Vector<ContentValues>();

			for (Contact c : checkedMap.values()) {
				// get the contact number
				String number = mCursor.getString(mCursor
						.getColumnIndex(Phone.NUMBER));
				String strippedNumber = CvrUtils.stripPhoneNumber(number);

				// create the content values
				ContentValues values = new ContentValues();
				values.put("number", c.getNumber());
				values.put("number_stripped",
						strippedNumber);
				values.put("name", c.getName());
				values.put("enabled", 1);

				valuesList.add(values);
			}

			// add the contacts to the database
			Uri uri = CvrContentProvider
					.UriForTable(CvrSQLiteHelper.CONTACTS);

			int added = mActivity.getContentResolver().bulkInsert(uri,
					valuesList.toArray(new ContentValues[valuesList.size()]));
			Log.i(LOG_TAG, added + " rows added"); //$NON-NLS-1$
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the main thread, where the adapter may be touched.
			contactsAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * newView only inflates the row layout; bindView fills every field each time, so recycled rows
	 * show the current cursor row.
	 */
	class ContactsCursorAdapter extends CursorAdapter {

		LayoutInflater mInflater;

		public ContactsCursorAdapter(Context context, Cursor c, int flags) {
			super(context, c, flags);
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public void bindView(final View view, Context context, Cursor c) {
			// Captured as final so the click listener toggles the row this view is bound to now.
			final int pos = c.getPosition();
			// Getting references to the Views
			final ImageView contactImageView = (ImageView) view
					.findViewById(R.id.imageView);
			final TextView nameTv = (TextView) view.findViewById(R.id.nameTv);
			TextView typeTv = (TextView) view.findViewById(R.id.typeTv);
			TextView numberTv = (TextView) view.findViewById(R.id.numberTv);
			CheckBox checkBox = (CheckBox) view
					.findViewById(R.id.checkContact);

			// Getting the name and number of the contact
			String name = c.getString(c
					.getColumnIndex(Phone.DISPLAY_NAME_PRIMARY));
			String number = c.getString(c
					.getColumnIndex(Phone.NUMBER));

			int type = c.getInt(c.getColumnIndex(Phone.TYPE));
			final String imageThumbUri = c.getString(c
					.getColumnIndex(Phone.PHOTO_THUMBNAIL_URI));
			if (type == Phone.TYPE_MOBILE) {
				typeTv.setText("Mobile:"); //$NON-NLS-1$
			} else if (type == Phone.TYPE_HOME) {
				typeTv.setText("Home:"); //$NON-NLS-1$
			} else if (type == Phone.TYPE_WORK) {
				typeTv.setText("Work:"); //$NON-NLS-1$
			} else if (type == Phone.TYPE_PAGER) {
				typeTv.setText("Pager:"); //$NON-NLS-1$
			} else if (type == Phone.TYPE_CUSTOM) {
				typeTv.setText("Custom:"); //$NON-NLS-1$
			} else if (type == Phone.TYPE_WORK_MOBILE) {
				typeTv.setText("Work Mobile:"); //$NON-NLS-1$
			} else if (type == Phone.TYPE_WORK_PAGER) {
				typeTv.setText("Work Pager:"); //$NON-NLS-1$
			} else if (type == Phone.TYPE_CAR) {
				typeTv.setText("Car:"); //$NON-NLS-1$
			} else if (type == Phone.TYPE_MAIN) {
				typeTv.setText("Main:"); //$NON-NLS-1$
			} else {
				typeTv.setText("Other:"); //$NON-NLS-1$
			}

			// The thumbnail is decoded while binding; a missing URI or an IOException leaves the
			// bitmap null, and the user_bg placeholder is shown instead.
			Bitmap imageBitmap = null;
			try {
				if (imageThumbUri != null) { // contact photo uri exists
					imageBitmap = MediaStore.Images.Media
							.getBitmap(getActivity().getContentResolver(),
									Uri.parse(imageThumbUri));

				} else {
					Log.w(LOG_TAG, "No Image Thumb: ---------------"); //$NON-NLS-1$
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (imageBitmap != null) {
				contactImageView.setImageBitmap(imageBitmap);
			} else {
				contactImageView.setImageResource(R.drawable.user_bg);
			}

			nameTv.setText(name);
			numberTv.setText(number);

			// check to see if the contact has already been selected
			boolean checked = false;
			// Derives the tick from checkedMap rather than the checkbox, because a recycled view
			// still carries the previous row's state.
			String strippedNumber = CvrUtils.stripPhoneNumber(number);
			if (strippedNumber != null && checkedMap != null
					&& checkedMap.get(strippedNumber) != null) {
				checked = true;
			}
			checkBox.setChecked(checked);

			// Replaced on every bind so a recycled view never toggles its old position.
			checkBox.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					toggleCheck(pos, view);
				}
			}); // End onClickListeners
		}

		/**
		 * Reads the contact's full photo blob from its Photo sub-directory and returns null when
		 * the query gives no cursor, no row or a null blob; the finally closes the cursor even on
		 * the early return.
		 */
		public InputStream openContactPhotoInputStream(long contactId) {
			Uri contactUri = ContentUris.withAppendedId(
					ContactsContract.Contacts.CONTENT_URI, contactId);
			Uri photoUri = Uri.withAppendedPath(contactUri,
					ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

			Cursor cursor = getActivity().getContentResolver().query(photoUri,
					new String[] { ContactsContract.Contacts.Photo.PHOTO },
					null, null, null);

			if (cursor == null)
				return null;

			try {
				if (cursor.moveToFirst()) {
					byte[] data = cursor.getBlob(0);
					if (data != null)
						return new ByteArrayInputStream(data);
				}
			} finally {
				cursor.close();
			}
			return null;
		}

		@Override
		public View newView(Context context, Cursor c, ViewGroup parent) {
			// Inflated without a parent, so the root's layout params are not applied from the
			// list.
			View view = mInflater.inflate(R.layout.contacts_list_item, null);
			return view;
		}

	}

}
