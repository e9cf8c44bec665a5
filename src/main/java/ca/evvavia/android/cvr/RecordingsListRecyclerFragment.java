/*
 * Lists recordings in a RecyclerView fed by a CursorLoader over the recordings table of
 * CvrContentProvider, with a CvrMediaController bar that plays them through a MediaPlayer shared
 * with MediaPlayingFragment. onActivityCreated builds the player, reads the filter and sort
 * preferences, attaches the adapter and starts loader LOADER_ID. onCreateLoader turns those
 * preferences into a where clause and sort order, and reload re-reads them and restarts the same
 * loader. Options menu items open list-wide dialogs through CvrDialogFragment. Context menu items
 * act on the row held in cursorPosition and currentAudio, which onCreateContextMenu and
 * playAudioAtPosition set.
 */
package ca.evvavia.android.cvr;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import ca.evvavia.android.cilibs.billing.IabManager;
import ca.evvavia.android.cvr.data.CvrContentProvider;
import ca.evvavia.android.cvr.data.CvrController;
import ca.evvavia.android.cvr.data.CvrSQLiteHelper;
import ca.evvavia.android.cvr.view.CvrMediaController;

import java.io.File;

public class RecordingsListRecyclerFragment extends MediaPlayingFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    // This is the Adapter being used to display the list's data.
    RecyclerAdapter mAdapter;

    private Context mContext;
    /**
     * Holds one of the CvrConstants filter values; FILTER_ALL, the default, produces no where
     * clause and so every recording.
     */
    int filter = CvrConstants.FILTER_ALL;
    /**
     * When true the list is sorted oldest modified_date first; the stored default of false gives
     * newest first.
     */
    boolean ascending;
    RecyclerView recyclerView = null;
    Cursor mCursor = null;
    /**
     * The same id is used by initLoader and restartLoader, so reload replaces the loader created
     * in onActivityCreated rather than adding a second one.
     */
    public static final int LOADER_ID = 1001;

    long selected_id = -1;

    SharedPreferences prefs = null;

    CvrController controller = null;
    CvrMediaController mediaController = null;
    EditText renameDialogView = null;
    /**
     * Cursor row used by the context menu actions and playback; -1 until a row has been chosen.
     */
    private int cursorPosition = -1;
    /**
     * Snapshot of the row at cursorPosition; shareCurrentAudio reads its file path, so it must be
     * set before sharing.
     */
    private AudioObject currentAudio;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // With no container the fragment builds no view hierarchy.
        if (container == null) {
            return null;
        }
        View v = inflater.inflate(R.layout.recordings_list, container, false);
        return v;
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mContext = getActivity();

        View rootView = getView();

        // The completion listener clears the inherited isPlaying flag when a recording plays to
        // its end; the same player is handed to the media controller below so both drive one
        // instance.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                isPlaying = false;
            }
        });
        prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        controller = new CvrController(mContext);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.main_recycler_view);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(layoutManager);

        // The same preference keys are re-read in reload and onCreateLoader, so later changes to
        // them reach the query.
        filter = prefs.getInt("preference_filter", CvrConstants.FILTER_ALL);
        ascending = prefs.getBoolean("preference_sort", false);

        mediaController = (CvrMediaController)rootView.findViewById(R.id.media_controller);
        mediaController.setMediaPlayer(mediaPlayer);

        mAdapter = new RecyclerAdapter();
        recyclerView.setAdapter(mAdapter);

        // Prepare the loader. Either re-connect with an existing one,
        // or start a new one.
        getLoaderManager().initLoader(LOADER_ID, savedInstanceState, this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.list_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The purchase item is removed each time the menu is prepared if the app is the pro build
        // or already unlocked.
        if (CvrUtils.isProApp(getActivity()) || CvrUtils.isUnlocked(getActivity())){
            menu.removeItem(R.id.menu_gopro);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        int itemid = item.getItemId();
        // Stays -1 for items handled directly (settings, purchase), which skips the dialog step
        // below. -1L is passed as the record id because these dialogs act on the whole list.
        int dialog_id = -1;
        if (itemid == R.id.menu_filter) {
            dialog_id = CvrConstants.DIALOG_FILTER;
        } else if (itemid == R.id.menu_sort_order) {
            dialog_id = CvrConstants.DIALOG_SORT_ORDER;
        } else if (itemid == R.id.menu_delete_all) {
            dialog_id = CvrConstants.DIALOG_DELETE_ALL;
        } else if (itemid == R.id.menu_settings) {
            ((CvrNavDrawer)getActivity()).navigationMenuPositionSelected(3);
        } else if (itemid == R.id.menu_gopro) {
            // Starts the billing purchase flow for the "unlock.cvr.pro" item with request code
            // 10114 and returns without showing a dialog.
            IabManager.getBillingManager(getActivity()).launchPurchaseFlow("unlock.cvr.pro", 10114);
            return true;
        }
        if (dialog_id != -1) {
            // The fragment passes itself, the dialog type and -1L, since filter, sort order and
            // delete-all apply to the whole list.
            CvrDialogFragment dialogFragment = CvrDialogFragment.newInstance(this, dialog_id, -1L);
            dialogFragment.show(getFragmentManager(), "");
            return true;
        }
        // Reached by settings as well as unknown items, because settings leaves dialog_id at -1
        // after switching the drawer position.
        return false;
    }

    @Override
    public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        ((Activity)mContext).getMenuInflater().inflate(R.menu.list_context_menu, menu);
        // The menu position is stored so that onContextItemSelected and the share action work on
        // the same row after the menu closes.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        cursorPosition = info.position;
        currentAudio = getObjectAtPosition(mCursor, cursorPosition);
    }

    @Override
    public boolean onContextItemSelected (MenuItem item) {
        super.onContextItemSelected(item);
        int dialog_id = -1;
        int itemid = item.getItemId();
        // The rename and delete dialogs get the _id of the row the context menu was opened for.
        int oPosition = mCursor.getPosition();
        // Moving to the chosen row and back leaves mCursor where other readers expect it.
        mCursor.moveToPosition(cursorPosition);
        long _id = mCursor.getLong(mCursor.getColumnIndex("_id"));
        mCursor.moveToPosition(oPosition);
        // Play and share act at once; rename and delete go through a dialog given the row _id read
        // above.
        if (itemid == R.id.menu_play) {
            playAudioAtPosition(cursorPosition);
        } else if (itemid == R.id.menu_share) {
            shareCurrentAudio();
        } else if (itemid == R.id.menu_rename) {
            dialog_id = CvrConstants.DIALOG_RENAME;
        } else if (itemid == R.id.menu_delete) {
            dialog_id = CvrConstants.DIALOG_DELETE;
        }
        if (dialog_id != -1) {
            CvrDialogFragment dialogFragment = CvrDialogFragment.newInstance(this, dialog_id, _id);
            dialogFragment.show(getFragmentManager(), "");
        }
        // Every context item is reported as handled, including ones that matched no branch.
        return true;
    }

    /**
     * Sends the recording as an audio/mp4 stream through a chooser, using the file Uri built from
     * currentAudio.
     */
    private void shareCurrentAudio(){
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("audio/mp4");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Voice recording from Call + Voice Recorder");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "Listen to this recording I made on my Android phone with the \"Call + Voice Recorder\" app.");
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(currentAudio.getFilePath())));
        startActivity(Intent.createChooser(shareIntent, "Share this recording"));
    }

    /**
     * Same share intent as shareCurrentAudio, but typed application/zip and streaming the given
     * file.
     */
    private void shareZipFile(File zipFile){
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("application/zip");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Voice recording from Call + Voice Recorder");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "Listen to this recording I made on my Android phone with the \"Call + Voice Recorder\" app.");
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(zipFile));
        startActivity(Intent.createChooser(shareIntent, "Share this recording"));
    }

    /**
     * Re-reads the preferences, then restartLoader discards the old loader so onCreateLoader
     * builds a new query with the current filter and order.
     */
    public void reload() {
        filter = prefs.getInt("preference_filter", CvrConstants.FILTER_ALL);
        ascending = prefs.getBoolean("preference_sort", false);
        getLoaderManager().restartLoader(LOADER_ID, getArguments(), this);
    }

    /**
     * Reads one row into an AudioObject by column name, moving the cursor to position and back so
     * the caller's position is kept.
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
     * Records the selection, hands the row to the media controller and toggles pause or resume on
     * it.
     */
    private void playAudioAtPosition(int pos) {
        cursorPosition = pos;
        currentAudio = getObjectAtPosition(mCursor, cursorPosition);
        mediaController.updateAudioObject(currentAudio);
        mediaController.doPauseResume();
        // For example a TYPE_CALL row with preference_warn_settings false shows
        // DIALOG_WARN_SETTINGS on every play until that preference becomes true.
        if (currentAudio.getType() == AudioObject.TYPE_CALL && !prefs.getBoolean("preference_warn_settings", false)) {
            CvrDialogFragment dialogFragment = CvrDialogFragment.newInstance(this, CvrConstants.DIALOG_WARN_SETTINGS, -1L);
            dialogFragment.show(getFragmentManager(), "");
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Reading the preferences here as well means a restarted loader always sees their current
        // values.
        filter = prefs.getInt("preference_filter", CvrConstants.FILTER_ALL);
        ascending = prefs.getBoolean("preference_sort", false);
        // Now create and return a CursorLoader that will take care of
        // creating a Cursor for the data being displayed.
        String where = null;
        String order = ascending ? "modified_date ASC" : "modified_date DESC";
        // For example FILTER_CALL gives where "type = " plus TYPE_CALL; FILTER_ALL leaves where
        // null, so all rows come back ordered by order.
        if (filter == CvrConstants.FILTER_CALL) {
            where = "type = " + AudioObject.TYPE_CALL;
        } else if (filter == CvrConstants.FILTER_VOICE) {
            where = "type = " + AudioObject.TYPE_VOICE;
        }
        Uri uri = CvrContentProvider.UriForTable(CvrSQLiteHelper.RECORDINGS);
        // A null projection selects every column and no selection arguments are needed because the
        // type value is already in the where string.
        return new CursorLoader(mContext, uri, null, where, null, order);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed.
    }

    // Create adapter for the recycler view

    class RecyclerAdapter extends RecyclerView.Adapter<RecyclerViewHolder> {

        /**
         * Inflates one recordings_list_card per holder; the holder caches its child views for
         * binding.
         */
        @Override
        public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recordings_list_card, parent, false);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            RecyclerViewHolder vh = new RecyclerViewHolder(v);
            return vh;
        }

        /*
         Data bind...
         */
        @Override
        public void onBindViewHolder(RecyclerViewHolder holder, int position) {
            ImageView imageView = holder.imageView;
            TextView tvPrimary = holder.tvPrimary;
            TextView tvSecondaryView = holder.tvSecondary;
            TextView tvDurationView = holder.tvDuration;

            tvPrimary.setText("Some Text");
        }
        @Override
        public int getItemCount() {
            return 0;
        }

    }

    /**
     * Looks up the image and three text views once per card so binding does not repeat
     * findViewById; position starts at -1.
     */
    class RecyclerViewHolder extends RecyclerView.ViewHolder {

        private ImageView imageView;
        private TextView tvPrimary;
        private TextView tvSecondary;
        private TextView tvDuration;
        private int position;

        public RecyclerViewHolder(View v) {
            super(v);
            imageView = (ImageView) v.findViewById(R.id.imageView);
            tvPrimary = (TextView) v.findViewById(R.id.tvPrimary);
            tvSecondary = (TextView) v.findViewById(R.id.tvSecondary);
            tvDuration = (TextView) v.findViewById(R.id.tvDuration);
            position = -1;
        }
    }

}
