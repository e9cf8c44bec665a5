/*
 * Shows the stored recordings as a list filled by a content-provider query, and lets the user
 * play, share, rename or delete them, one at a time or as a batch. onActivityCreated reads the
 * filter and sort preferences, builds the cursor adapter and starts the loader. onCreateLoader
 * turns those preferences into a selection and sort order, and onLoadFinished hands the resulting
 * cursor to both the adapter and mCursor, which every position-based lookup reads later. A tap,
 * context menu or row popup turns a list position into an AudioObject through getObjectAtPosition,
 * stores it as currentAudio and passes it to the shared media controller, while rename, delete and
 * batch actions open a CvrDialogFragment. currentAudio is written into the fragment arguments on
 * pause and read back in onActivityCreated, so the controller reopens on the same recording.
 */
package ca.evvavia.android.cvr;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import ca.evvavia.android.cilibs.billing.IabManager;
import ca.evvavia.android.cvr.data.CvrContentProvider;
import ca.evvavia.android.cvr.data.CvrController;
import ca.evvavia.android.cvr.data.CvrSQLiteHelper;
import ca.evvavia.android.cvr.utils.ShareUtils;
import ca.evvavia.android.cvr.view.CvrMediaController;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Three roles are joined here: loader callbacks for the recordings cursor, the listener for
 * multi-row selection, and the controller delegate whose start and stop calls hide and show the
 * floating button.
 */
public class RecordingListFragment extends MediaPlayingFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        AbsListView.MultiChoiceModeListener, CvrMediaController.MediaControllerDelegate {
    /**
     * initLoader and restartLoader in reload both use this ID, so a reload replaces the same query
     * instead of starting a second one.
     */
    public final static int LOADER_ID = 1001;

    // 0 = all recordings, 1 = voice only, 2 = calls only
    int filter = CvrConstants.FILTER_ALL;
    /**
     * When true, rows sort by modified_date oldest first; it is read from "preference_sort", and
     * the default false gives newest first.
     */
    boolean ascending;
    RecordingListCursorAdapter mAdapter;
    ListView listView = null;
    /**
     * Holds the cursor last delivered by onLoadFinished and is null until the first load finishes;
     * every position lookup in this class reads it.
     */
    Cursor mCursor = null;
    long selected_id = -1;
    SharedPreferences prefs = null;
    CvrController controller = null;
    CvrMediaController mediaController = null;
    /**
     * Replaced with a new array in onCreateActionMode and with the list's checked positions in
     * onActionItemClicked.
     */
    SparseBooleanArray selectedIndexesArray;
    private Context mContext;
    private FloatingActionButton fab;
    /**
     * The recording loaded into the media controller; it is kept across pauses through the
     * fragment arguments.
     */
    private AudioObject currentAudio;
    /**
     * The list position last chosen by a tap, context menu or popup play; onContextItemSelected
     * reads it to find that row's _id, and it is -1 until one is chosen.
     */
    private int cursorPosition = -1;

    public RecordingListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            // We have no UI visible at the moment.
            return null;
        }

        View rootView = inflater.inflate(R.layout.recording_list, container, false);
        // An existing player is reused, as happens when this retained instance builds its view
        // again with its fields still set.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        } else {
            Log.e(LOG_TAG, "Using existing media player" + mediaPlayer);
        }

        // When playback ends, the floating button comes back and the inherited isPlaying flag is
        // cleared.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                showFab();
                isPlaying = false;
            }
        });
        mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                // Returning false reports info events as not handled.
                return false;
            }
        });


        fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switch to the recording screen and start recording right away
                ((RecordingFragment) ((CvrNavDrawer) getActivity()).navigationMenuPositionSelected(CvrNavDrawer.mPositionNewRecordingFragment)).setShouldStartRecording(true);
            }
        });
        listView = (ListView) rootView.findViewById(android.R.id.list);
        // In modal multi-choice mode a long press starts an action mode, which the
        // MultiChoiceModeListener methods below drive.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                playAudioAtPosition(pos);
            }
        });
        // The choice mode is set again, and returning false leaves the long press to the list's
        // own handling, which starts the selection mode.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
                return false;
            }
        });
        listView.setMultiChoiceModeListener(this);

        // The empty view shows whenever the adapter has no rows, for example when the filter
        // matches no recordings.
        TextView emptyView = (TextView) rootView.findViewById(android.R.id.empty);
        listView.setEmptyView(emptyView);

        // The controller is bound to the player and delegate only once, and later view rebuilds of
        // the retained instance keep the first one.
        if (mediaController == null) {
            mediaController = (CvrMediaController) rootView.findViewById(R.id.media_controller);
            mediaController.setMediaPlayer(mediaPlayer);
            mediaController.setDelegate(this);
            mediaController.updateView();
        } else {
            Log.e(LOG_TAG, "using existing mediaController");
        }
        // Retaining the instance keeps the player, controller and currentAudio fields alive across
        // activity recreation instead of building them again.
        setRetainInstance(true);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e(LOG_TAG, "****** Pausing: current audio = " + currentAudio);
        // Only when arguments exist, currentAudio goes into them under "currentAudio" and the
        // bundle is handed to the drawer activity under this class's name; onActivityCreated reads
        // the same key.
        Bundle args = getArguments();
        if (args != null) {
            args.putParcelable("currentAudio", currentAudio);
            CvrNavDrawer navDrawer = (CvrNavDrawer) getActivity();
            navDrawer.setFragmentBundle(this.getClass().getName(), args);
            Log.e(LOG_TAG, "****** New arguments now: " + getArguments());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // This runs before super.onActivityCreated and before mContext is set; if the arguments
        // lack the key, getParcelable gives null and that null is passed to the controller.
        Bundle arguments = this.getArguments();
        Log.e(LOG_TAG, "**** Activity created arguments = " + this.getArguments());
        if (arguments != null) {
            Log.e(LOG_TAG, "**** Activity created Before: currentAudio = " + currentAudio);
            currentAudio = arguments.getParcelable("currentAudio");
            Log.e(LOG_TAG, "**** Activity created After: currentAudio = " + currentAudio);
            mediaController.updateAudioObject(currentAudio);
        } else {
            Log.e(LOG_TAG, "Argumentd are null");
        }

        Log.d(LOG_TAG, "Activity created");
        super.onActivityCreated(savedInstanceState);
        mContext = getActivity();
        // The preferences, controller and adapter all need the activity context, which is only
        // taken here.
        prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        controller = new CvrController(mContext);
        filter = prefs.getInt("preference_filter", CvrConstants.FILTER_ALL);
        ascending = prefs.getBoolean("preference_sort", false);
        // On a first creation mCursor is still null, so the adapter starts empty until
        // onLoadFinished supplies rows.
        mAdapter = new RecordingListCursorAdapter(mContext, mCursor);
        listView.setAdapter(mAdapter);
        // initLoader reuses an existing loader with this ID and its last result; otherwise it
        // calls onCreateLoader.
        getLoaderManager().initLoader(LOADER_ID, savedInstanceState, this);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("currentAudio", currentAudio);
        Log.e(LOG_TAG, "Saving current state: " + outState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.list_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The upgrade item is removed for the pro build or once the app is unlocked, so the
        // purchase flow is reachable only from a locked free app.
        if (CvrUtils.isProApp(getActivity()) || CvrUtils.isUnlocked(getActivity())) {
            menu.removeItem(R.id.menu_gopro);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each menu id maps to a dialog id; settings navigates away and the purchase item returns
        // early, so only dialog choices report the item as handled, and settings returns false.
        super.onOptionsItemSelected(item);
        int itemid = item.getItemId();
        int dialog_id = -1;
        if (itemid == R.id.menu_filter) {
            dialog_id = CvrConstants.DIALOG_FILTER;
        } else if (itemid == R.id.menu_sort_order) {
            dialog_id = CvrConstants.DIALOG_SORT_ORDER;
        } else if (itemid == R.id.menu_delete_all) {
            dialog_id = CvrConstants.DIALOG_DELETE_ALL;
        } else if (itemid == R.id.menu_settings) {
            ((CvrNavDrawer) getActivity()).navigationMenuPositionSelected(CvrNavDrawer.mPositionSettingsFragment);
        } else if (itemid == R.id.menu_gopro) {
            IabManager.getBillingManager(getActivity()).launchPurchaseFlow("unlock.cvr.pro", 10114);
            return true;
        }
        boolean handled = false;
        if (dialog_id != -1) {
            // -1L is passed as the record id because these menu actions are not tied to one row.
            CvrDialogFragment dialogFragment = CvrDialogFragment.newInstance(this, dialog_id, -1L);
            dialogFragment.show(getFragmentManager(), "");
            handled = true;
        }
        return handled;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        ((Activity) mContext).getMenuInflater().inflate(R.menu.list_context_menu, menu);
        // Whichever way the menu opens, cursorPosition and currentAudio are set here before
        // onContextItemSelected uses them.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        if (info != null) {
            cursorPosition = info.position;
            Log.e(LOG_TAG, "Position = " + cursorPosition);
            currentAudio = getObjectAtPosition(mCursor, cursorPosition);
        } else {
            // A row's menu button gives no menu info; its tag holds the row's position.
            cursorPosition = (int) v.getTag();
            currentAudio = getObjectAtPosition(mCursor, cursorPosition);
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);

        int dialog_id = -1;
        int itemId = item.getItemId();
        // Reads the chosen row's _id, then restores the cursor's position.
        int oPosition = mCursor.getPosition();
        mCursor.moveToPosition(cursorPosition);
        long _id = mCursor.getLong(mCursor.getColumnIndex("_id"));
        mCursor.moveToPosition(oPosition);
        // Play uses cursorPosition, share uses the currentAudio set when the menu opened, and
        // rename and delete pass the row's _id to the dialog.
        if (itemId == R.id.menu_play) {
            playAudioAtPosition(cursorPosition);
        } else if (itemId == R.id.menu_share) {
            ShareUtils.shareFile(currentAudio.getFile(), currentAudio.getContentType(), mContext);
        } else if (itemId == R.id.menu_rename) {
            dialog_id = CvrConstants.DIALOG_RENAME;
        } else if (itemId == R.id.menu_delete) {
            dialog_id = CvrConstants.DIALOG_DELETE;
        }
        if (dialog_id != -1) {
            CvrDialogFragment dialogFragment = CvrDialogFragment.newInstance(this, dialog_id, _id);
            dialogFragment.show(getFragmentManager(), "");
        }
        // Returns true for every item, including ids that none of the branches match.
        return true;
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        // The title shows the count of checked rows; with three rows checked, number_selected is
        // formatted with 3.
        int numberSelected = listView.getCheckedItemCount();
        mode.setTitle(String.format(getString(R.string.number_selected), numberSelected));
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.recording_list_action_menu, menu);
        hideFab();
        selectedIndexesArray = new SparseBooleanArray();
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the framework the action menu was not changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Only send and delete close the action mode and report the click as handled; any other id
        // leaves the mode open and returns false.
        boolean shouldFinish = true;

        // The checked-positions array maps list positions to their checked state, and
        // getObjectsFromArray keeps only positions whose value is true.
        selectedIndexesArray = listView.getCheckedItemPositions();
        List<AudioObject> selectedObjects = getObjectsFromArray(selectedIndexesArray);
        Log.i(LOG_TAG, "SelectedObjects = %s" + selectedObjects);
        switch (item.getItemId()) {
            case R.id.menu_action_send:
                // The dialogs get AudioObjects already read from the cursor, not positions.
                showZipFilesDialog(selectedObjects);
                break;
            case R.id.menu_action_delete:
                showDeleteMultipleFilesDialog(selectedObjects);
                break;
            default:
                shouldFinish = false;
                break;
        }
        boolean handled = false;
        if (shouldFinish) {
            mode.finish();
            handled = true;
        }

        return handled;
    }

    private void showZipFilesDialog(List<AudioObject> selectedItems) {
        CvrDialogFragment dialogFragment = CvrDialogFragment.newInstance(this, CvrConstants.DIALOG_ZIP_MULTIPLE, selectedItems);
        dialogFragment.show(getFragmentManager(), "");
    }

    private void showDeleteMultipleFilesDialog(List<AudioObject> selectedItems) {
        CvrDialogFragment dialogFragment = CvrDialogFragment.newInstance(this, CvrConstants.DIALOG_DELETE_MULTIPLE, selectedItems);
        dialogFragment.show(getFragmentManager(), "");
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        selectedIndexesArray.clear();
        showFab();
    }

    /**
     * Reads the preferences again and restarts the loader; onCreateLoader also reads them, so the
     * new query uses the latest saved values.
     */
    public void reload() {
        filter = prefs.getInt("preference_filter", CvrConstants.FILTER_ALL);
        ascending = prefs.getBoolean("preference_sort", false);
        getLoaderManager().restartLoader(LOADER_ID, getArguments(), this);
    }

    /**
     * Walks every adapter position from 0 to count-1 and keeps the true ones; with positions 0 and
     * 2 checked in a four-row list, it returns two objects in list order.
     */
    private List<AudioObject> getObjectsFromArray(SparseBooleanArray array) {
        List<AudioObject> selectedObjects = new ArrayList<>();
        for (int i = 0; i < mAdapter.getCount(); i++) {
            if (array.get(i)) {
                selectedObjects.add(getObjectAtPosition(mCursor, i));
            }
        }
        return selectedObjects;
    }

    /**
     * Moves the shared cursor to one row, reads it, then moves it back so the adapter and other
     * readers keep their position; the position must be a valid row, since the move's result is
     * not checked.
     */
    private AudioObject getObjectAtPosition(Cursor cursor, int position) {
        int oPos = cursor.getPosition();
        cursor.moveToPosition(position);
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        String filepath = cursor.getString(cursor.getColumnIndex("fielpath"));
        String title = cursor.getString(cursor.getColumnIndex("title"));
        long duration = cursor.getLong(cursor.getColumnIndex("duration"));
        int type = cursor.getInt(cursor.getColumnIndex("type"));
        cursor.moveToPosition(oPos);
        return new AudioObject(id, title, filepath, duration, type);
    }

    /**
     * Loads the row into the controller and toggles play or pause; a call recording then shows the
     * settings warning until "preference_warn_settings" is true.
     */
    private void playAudioAtPosition(int pos) {
        cursorPosition = pos;
        currentAudio = getObjectAtPosition(mCursor, cursorPosition);
        mediaController.updateAudioObject(currentAudio);

        mediaController.doPauseResume();
        if (currentAudio.getType() == AudioObject.TYPE_CALL) {
            // The default of false means the warning shows until that preference is set to true.
            boolean showSettingsWarning = !prefs.getBoolean("preference_warn_settings", false);
            if (showSettingsWarning) {
                CvrDialogFragment dialogFragment = CvrDialogFragment.newInstance(this, CvrConstants.DIALOG_WARN_SETTINGS, -1L);
                dialogFragment.show(getFragmentManager(), "");
            }
        }
    }

    private void shareAudioFileAtPosition(int position) {
        // Reads a fresh object for the given position rather than using currentAudio, so the
        // popup's share does not depend on an earlier selection.
        AudioObject audioObject = getObjectAtPosition(mCursor, position);
        ShareUtils.shareFile(audioObject.getFile(), audioObject.getContentType(), mContext);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        filter = prefs.getInt("preference_filter", CvrConstants.FILTER_ALL);
        ascending = prefs.getBoolean("preference_sort", false);
        String selection = null;
        String sortOrder;
        if (ascending) {
            sortOrder = "modified_date ASC";
        } else {
            sortOrder = "modified_date DESC";
        }
        if (filter == CvrConstants.FILTER_CALL) {
            selection = "type = " + AudioObject.TYPE_CALL;
        } else if (filter == CvrConstants.FILTER_VOICE) {
            selection = "type = " + AudioObject.TYPE_VOICE;
        }
        Uri uri = CvrContentProvider.UriForTable(CvrSQLiteHelper.RECORDINGS);
        return new CursorLoader(mContext, uri, null, selection, null, sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The same cursor backs the adapter and mCursor, so positions read in lookups match the
        // rows the list shows.
        mAdapter.swapCursor(cursor);

        mCursor = cursor;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    @Override
    public void mediaStarted() {
        hideFab();
    }

    @Override
    public void mediaStopped() {
        showFab();
    }

    private void showFab() {
        // fab is null until onCreateView runs, and both helpers do nothing before then.
        if (fab != null) {
            fab.setVisibility(View.VISIBLE);
        }
    }

    private void hideFab() {
        if (fab != null) {
            // INVISIBLE keeps the button's layout space, unlike GONE.
            fab.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Cached in each row view's tag by newView, so bindView finds its child views without
     * searching the layout again.
     */
    private static class ViewHolder {
        TextView primaryTextView;
        TextView secondaryTextView;
        TextView durationTextView;
        ImageView imageView;
        ImageView contextMenuImageView;
        int position;

        void setPosition(int newPosition) {
            this.position = newPosition;
        }
    }

    /**
     * Passing false for autoRequery leaves content updates to the loader rather than to the
     * adapter.
     */
    class RecordingListCursorAdapter extends CursorAdapter {
        private LayoutInflater mInflater;
        private Context mContext;

        public RecordingListCursorAdapter(Context context, Cursor cursor) {
            super(context, cursor, false);
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = mInflater.inflate(R.layout.recordings_list_card, parent, false);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.primaryTextView = (TextView) view.findViewById(R.id.tvPrimary);
            viewHolder.secondaryTextView = (TextView) view.findViewById(R.id.tvSecondary);
            viewHolder.durationTextView = (TextView) view.findViewById(R.id.tvDuration);
            viewHolder.imageView = (ImageView) view.findViewById(R.id.imageView);
            viewHolder.contextMenuImageView = (ImageView) view.findViewById(R.id.context_menu_button);
            view.setTag(viewHolder);
            return view;
        }

        @Override
        public void bindView(View view, Context context, final Cursor c) {
            ViewHolder viewHolder = (ViewHolder) view.getTag();
            viewHolder.primaryTextView.setText(c.getString(c.getColumnIndex("title")));
            viewHolder.secondaryTextView.setText(getDateString(c));
            viewHolder.durationTextView.setText(getDurationString(c));
            viewHolder.imageView.setImageBitmap(getImageBitmap(c));
            // Row views are recycled, so the menu button's tag is set to the current position on
            // every bind; onCreateContextMenu and the popup click read it back.
            viewHolder.contextMenuImageView.setTag(c.getPosition());
            viewHolder.setPosition(c.getPosition());
            // Registering the button lets onCreateContextMenu handle it with no menu info; the
            // click listener set next replaces any earlier one on the recycled view.
            registerForContextMenu(viewHolder.contextMenuImageView);
            viewHolder.contextMenuImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int cPosition = (int) v.getTag();
                    Log.e(LOG_TAG, "Clicked " + cPosition);
                    PopupMenu popupMenu = new PopupMenu(getActivity(), v);
                    MenuInflater inflater = popupMenu.getMenuInflater();
                    inflater.inflate(R.menu.list_context_menu, popupMenu.getMenu());
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            int dialog_id = -1;
                            // Reads the _id of the tagged row, then restores the adapter cursor c
                            // that was captured when this row was bound.
                            int oPosition = c.getPosition();
                            c.moveToPosition(cPosition);
                            long _id = c.getLong(mCursor.getColumnIndex("_id"));
                            c.moveToPosition(oPosition);
                            // These are the same four actions as onContextItemSelected, but they
                            // use the tagged position directly, and only play updates
                            // cursorPosition.
                            switch (item.getItemId()) {
                                case R.id.menu_play:
                                    playAudioAtPosition(cPosition);
                                    break;
                                case R.id.menu_share:
                                    shareAudioFileAtPosition(cPosition);
                                    break;
                                case R.id.menu_rename:
                                    dialog_id = CvrConstants.DIALOG_RENAME;
                                    break;
                                case R.id.menu_delete:
                                    dialog_id = CvrConstants.DIALOG_DELETE;
                                    break;
                                default:
                                    break;
                            }
                            if (dialog_id != -1) {
                                CvrDialogFragment dialogFragment = CvrDialogFragment.newInstance(RecordingListFragment.this, dialog_id, _id);
                                dialogFragment.show(getFragmentManager(), "");
                            }
                            return true;
                        }
                    });
                    popupMenu.show();
                }
            });

        }

        /**
         * Parses the stored "yyyy-MM-dd HH:mm:ss" text and formats it as "MM/dd/yyyy hh:mm a"; on
         * a ParseException the stored string is returned unchanged.
         */
        private String getDateString(Cursor cursor) {
            String dateString = cursor.getString(cursor.getColumnIndex("modified_date"));
            SimpleDateFormat inDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String pattern = "MM/dd/yyyy hh:mm a";
            SimpleDateFormat outDateFormat = new SimpleDateFormat(pattern);
            try {
                dateString = outDateFormat.format(inDateFormat.parse(dateString));
            } catch (ParseException e) {
                Log.e(LOG_TAG, e.getLocalizedMessage());
                e.printStackTrace();
            }
            return dateString;
        }

        private String getDurationString(Cursor cursor) {
            // The stored duration is divided by 1000 and the remainder dropped; 3725000 gives 3725
            // seconds, which is 1 hour, 2 minutes and 5 seconds, shown as "01:02:05", while 125000
            // shows as "02:05".
            long durationInSecs = cursor.getLong(cursor.getColumnIndex("duration")) / 1000;

            // Hours are taken modulo 24, so 90000 seconds, which is 25 hours, shows an hours field
            // of 01.
            long hours = (durationInSecs / 3600) % 24;
            long mins = (durationInSecs / 60) % 60;
            long secs = durationInSecs % 60;
            // The hours field is added only for one hour or more.
            String value = String.format("%02d:%02d", mins, secs);
            if (hours >= 1) {
                value = String.format("%02d:%02d:%02d", hours, mins, secs);
            }
            return value;
        }

        private Bitmap getImageBitmap(Cursor cursor) {
            Bitmap bitmap;
            // Call rows get phone_bg and every other type gets microphone_bg, and the bitmap is
            // decoded again on each bind.
            int type = cursor.getInt(cursor.getColumnIndex("type"));
            if (type == AudioObject.TYPE_CALL) {
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.phone_bg);
            } else {
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.microphone_bg);
            }
            return bitmap;
        }
    }

}
