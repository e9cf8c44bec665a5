/*
 * Lets the user choose between recording every call and recording only the numbers in the app's
 * contacts table, and manage that list. A checkbox writes record_all_calls, the key
 * CvrUtils.shouldRecordCallForNumber reads. While that setting is on, updateLayout hides the list
 * and the add button. A CursorLoader over the contacts table, sorted by name, feeds
 * RecordListAdapter through onLoadFinished, which also keeps the cursor in mCursor for item
 * clicks. Adding, deleting and per-item actions open CvrDialogFragment dialogs, and the options
 * menu also offers settings and an unlock purchase.
 */
package ca.evvavia.android.cvr;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ca.evvavia.android.cilibs.billing.IabManager;
import ca.evvavia.android.cvr.data.CvrContentProvider;
import ca.evvavia.android.cvr.data.CvrSQLiteHelper;

public class RecordNumbersFragment extends Fragment implements  LoaderManager.LoaderCallbacks<Cursor> {
	
	public static final String LOG_TAG = "RecordNumbersFragment";
	
	/**
	 * Identifies this fragment's only loader in its LoaderManager.
	 */
	private static final int LOADER_ID = 1234;

    private Activity mActivity = null;

    private ListView listView = null;

    private RecordListAdapter mAdapter = null;
    
    SharedPreferences prefs = null;
    
    /**
     * The same cursor the adapter shows. It is null before the first load and after a reset, and
     * clicks are ignored while it is null.
     */
    Cursor mCursor = null;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	public static RecordNumbersFragment newInstance() {
        RecordNumbersFragment frag = new RecordNumbersFragment();
        Bundle args = new Bundle();
        frag.setArguments(args);
        return frag;
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) {
            // No containing frame, so the view hierarchy would never be displayed.
            return null;
        }
        View view = inflater.inflate(R.layout.record_list, container, false);
        return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        mActivity = this.getActivity();
		// prefs must be set here, before updateLayout and the checkbox listener read it.
		prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);    	
		View rootView = getView();
		final CheckBox cb = (CheckBox)rootView.findViewById(R.id.record_checkbox);
		
    	listView = (ListView)rootView.findViewById(R.id.listView);
    	
        float scale = getResources().getDisplayMetrics().density;
        // Adds 10dp of left padding in pixels, rounded to nearest: at density 2.0, 10 * 2.0 + 0.5
        // = 20.5, which truncates to 20.
        cb.setPadding(cb.getPaddingLeft() + (int)(10.0f * scale + 0.5f),  cb.getPaddingTop(), cb.getPaddingRight(), cb.getPaddingBottom());

    	
    	cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                        boolean isChecked) {
                    // apply updates the in-memory preferences at once, so updateLayout reads the
                    // new value right away.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("record_all_calls", isChecked);
                    editor.apply();
                    updateLayout();
                }
        });
    	
    	// setChecked fires the listener only when the state changes, so updateLayout is also
    	// called directly to cover an unchanged box.
    	boolean recordAllCalls = prefs.getBoolean("record_all_calls", true);
    	cb.setChecked(recordAllCalls);
    	updateLayout();
    	
        RelativeLayout emptyView = (RelativeLayout)rootView.findViewById(android.R.id.empty);
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int pos, long id) {

				if (mCursor != null) {
					// The cursor is moved to the clicked row and then put back, so the adapter's
					// cursor position is left as it was.
					int oPos = mCursor.getPosition();
					mCursor.moveToPosition(pos);
					String name = mCursor.getString(mCursor.getColumnIndex("name"));
					String number = mCursor.getString(mCursor.getColumnIndex("number"));
					long _id = mCursor.getLong(mCursor.getColumnIndex("_id"));
					showOptionsForItem(_id, name, number);
					mCursor.moveToPosition(oPos);
				}
			}		        	
        });
        
    	FloatingActionButton addButton =(FloatingActionButton)rootView.findViewById(R.id.fab);
    	addButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showAddNumberDialog();
			}
		});     	
	  // The adapter must exist before the loader is initialized; when data is
	  // ready onLoadFinished swaps the cursor into the adapter.
	  mAdapter = new RecordListAdapter(mActivity, null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
	  listView.setFastScrollEnabled(true);
	  listView.setAdapter(mAdapter);
      // Passes the empty bundle from newInstance; onCreateLoader does not read it.
      getLoaderManager().initLoader(LOADER_ID, getArguments(), this);
	}
	
	private void updateLayout() {
		// Needs the view to exist. It is called only from onActivityCreated and the checkbox
		// listener, both after onCreateView.
		FloatingActionButton fab = (FloatingActionButton)getView().findViewById(R.id.fab);
		boolean recordAllCalls = prefs.getBoolean("record_all_calls", true);
    	if (recordAllCalls) {
    		listView.setVisibility(View.GONE);
    		fab.setVisibility(View.GONE);
    	}
    	else {
    		listView.setVisibility(View.VISIBLE);
    		fab.setVisibility(View.VISIBLE);
    	}
	}
	
	private void showOptionsForItem(long id, String name, String number) {

		int dialog_id = CvrConstants.DIALOG_SELECT_CONTACT;
		
		CvrDialogFragment dialogFragment = 
	            CvrDialogFragment.newInstance(this, dialog_id, id, null, name, number);
	        dialogFragment.show(getFragmentManager(), "");
	}
	
	@Override
	public void onDestroy() {

		super.onDestroy();
	}


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.contacts_menu, menu);
    }
    
	@Override 
	public void onPrepareOptionsMenu(Menu menu) {
    	// Removes the purchase item once the pro package is running or the unlock flag is set.
    	if(CvrUtils.isProApp(this.getActivity())	|| CvrUtils.isUnlocked(this.getActivity())) {
    		menu.removeItem(R.id.menu_gopro);
    	}
	    super.onPrepareOptionsMenu(menu);
	} 

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for the four handled items and false otherwise, so the activity can still
        // handle other items.
        int itemid = item.getItemId();
        if (itemid == R.id.menu_add_number) {
            showAddNumberDialog();
        } else if (itemid == R.id.menu_delete_contacts) {
            showDeleteContacts();
        }
        else if (itemid == R.id.menu_settings) {
        	((CvrNavDrawer)getActivity()).navigationMenuPositionSelected(CvrNavDrawer.mPositionSettingsFragment);
        }
        else if (itemid == R.id.menu_gopro) {
        	IabManager.getBillingManager(getActivity()).launchPurchaseFlow("unlock.cvr.pro", 10114);
        }
        else
            return false;
        return true;
    }

    private void showAddNumberDialog() {
        int dialog_id = CvrConstants.DIALOG_ADD_NUMBER;
        CvrDialogFragment dialogFragment = 
            CvrDialogFragment.newInstance(this, dialog_id, -1L);
        dialogFragment.show(getFragmentManager(), "");
    }
    
    private void showDeleteContacts() {
        int dialog_id = CvrConstants.DIALOG_DELETE_CONTACTS;
        CvrDialogFragment dialogFragment = 
            CvrDialogFragment.newInstance(this, dialog_id, -1L);
        dialogFragment.show(getFragmentManager(), "");
    }
    

	@Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// the cursor loaded here is handed to the adapter in onLoadFinished
        Uri uri = CvrContentProvider.UriForTable(CvrSQLiteHelper.CONTACTS);
    	// A null projection returns all columns and no selection returns every row; rows are
    	// ordered by the name column.
    	return new CursorLoader(getActivity(), uri
    			, null
    			, null, null, "name");
    }
    
	@Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // swapCursor does not close the old cursor; the loader owns its cursors and closes them
        // itself.
        mAdapter.swapCursor(cursor);
        mCursor = cursor;
    }
    
	@Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null); // This should clear the list view of data
        // The old cursor may be closed after a reset, so click handling must stop using it too.
        mCursor = null;
    }


	/**
	 * Fills each row with the name, number and number_type columns. FLAG_REGISTER_CONTENT_OBSERVER
	 * makes the adapter watch the cursor for content changes.
	 */
	class RecordListAdapter extends CursorAdapter {

		LayoutInflater mInflater;

		public RecordListAdapter(Context context, Cursor c, int flags) {
			super(context, c, flags);
			mInflater = LayoutInflater.from(context);
		}
	
		@Override
		public void bindView(View view, Context context, Cursor c) {
				TextView nameTv = (TextView)view.findViewById(R.id.nameTv);
				TextView typeTv = (TextView)view.findViewById(R.id.typeTv);
				TextView numberTv = (TextView)view.findViewById(R.id.numberTv);
				
				String name = c.getString(c.getColumnIndex("name"));
				String number = c.getString(c.getColumnIndex("number"));
				String type = c.getString(c.getColumnIndex("number_type"));
				nameTv.setText(name);
				numberTv.setText(number);
				typeTv.setText(type);
			}

		@Override
		public View newView(Context context, Cursor c, ViewGroup parent) {
				// newView only inflates the row. Recycled rows skip it and go straight to
				// bindView, so all data setting must stay in bindView.
				final View view = mInflater.inflate(R.layout.record_list_item, null);
				return view;
			}
	}
}
