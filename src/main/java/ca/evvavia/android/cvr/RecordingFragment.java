/*
 * Shows the recording screen and drives a separately running recording service through
 * CvrRecorderInterface: the record button starts or stops recording, a chronometer counts from the
 * service's start time, and a background task polls the recording's amplitude into a visualizer.
 * onActivityCreated starts the service, and onResume binds to it. onServiceConnected stores the
 * interface, refreshes the screen and runs any recording that was asked for before the connection
 * existed. update() re-reads the service state into the timer, the button and the amplitude
 * polling. It runs on resume, on connect, after a polling task ends, and 750 ms after each call
 * state change.
 */
package ca.evvavia.android.cvr;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.Toast;

import ca.evvavia.android.cilibs.ServiceTools;
import ca.evvavia.android.cilibs.billing.IabManager;
import ca.evvavia.android.cvr.service.CvrRecorderInterface;
import ca.evvavia.android.cvr.service.CvrRecordingService;

import com.pheelicks.visualizer.VisualizerView;
import com.pheelicks.visualizer.renderer.BarGraphRenderer;
import com.pheelicks.visualizer.renderer.CircleBarRenderer;
import com.pheelicks.visualizer.renderer.CircleRenderer;
import com.pheelicks.visualizer.renderer.LineRenderer;

import java.io.File;
import java.nio.ByteBuffer;

public class RecordingFragment extends MediaPlayingFragment implements RecordingUI  {
	static final String LOG_TAG = "RecordingFragment";
	
	private Chronometer timer;
	private ImageButton mRecButton;	

	private TelephonyManager telephonyManager;
	private PhoneStateListener phoneStateListener;

	File audioFile = null;
	String audioFileTitle = "Covert Recording";

	SharedPreferences prefs = null;

	private CvrRecorderInterface recordingInterface;
	/**
	 * Set when startRecording is called before the service connects, or by
	 * setShouldStartRecording; it is used once, by startAutomaticRecordingIfNeeded.
	 */
	private boolean shouldStartRecording;
	private AmplitudeTask amplitudeTask = null;
	private VisualizerView mVisualizerView;

	private Intent serviceIntent = null;
	RemoteServiceConnection mConnection;
	/**
	 * Holds the result of bindService, so repeated onResume/onPause cycles bind and unbind at most
	 * once each.
	 */
	boolean mBound = false;
	Context mContext;

	/**
	 * Called from onServiceConnected, when recordingInterface is already set, so startRecording
	 * really starts rather than deferring again; clearing the flag keeps a later reconnect from
	 * starting a second recording.
	 */
	private void startAutomaticRecordingIfNeeded() {
		if (shouldStartRecording) {
			startRecording();
			shouldStartRecording = false;
		}		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setHasOptionsMenu(true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.i(LOG_TAG, "Activity created");
		
		mContext = getActivity();
		prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

		final View rootView = getView();

		// Refresh the UI shortly after the call state changes
		telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		phoneStateListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				// The Handler uses the looper of the thread that delivers the callback, and the UI
				// re-reads the service state 750 ms after the change rather than at the moment of
				// it.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						update();                                                    
					}
				}, 750);
			}
		};
		// This registration is undone only in onDestroy, so call state changes keep triggering
		// update() while the fragment is paused.
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);


		timer = (Chronometer)rootView.findViewById(R.id.timer);
		Typeface tf = Typeface.createFromAsset(getActivity().getAssets(),
				"digital-7 (mono).ttf");
		timer.setTypeface(tf);

		mRecButton = (ImageButton) rootView.findViewById(R.id.btn_record);
		mRecButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Lite builds whose trial has expired and which are not unlocked get the dialog
				// instead of a toggle; the button image is refreshed in every branch.
				if (CvrUtils.isLiteApp(mContext) && CvrUtils.trialIsExpired(mContext) && !CvrUtils.isUnlocked(mContext)) {
					showTrialExpiredDialog();
				} else if (isRecording()) {
					stopRecording();
				} else {
					startRecording();
				}
				// If the service is not yet connected, startRecording only sets the deferred flag
				// and this call leaves the image unchanged, because updateRecordButton does
				// nothing without an interface.
				updateRecordButton();
			}
		});

		mVisualizerView = (VisualizerView) rootView.findViewById(R.id.visualizerView);
		addCircleBarRenderer();
		addCircleRenderer();		

		// The same intent is used for startService, bindService and stopService; the service is
		// started before any bind, so unbinding in onPause does not by itself end it.
		serviceIntent = new Intent(mContext.getApplicationContext(), CvrRecordingService.class);
		serviceIntent.setAction("start");
		serviceIntent.putExtra("activity_extra", "value");
		startServiceIfNotRunning();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) {
			return null;
		}
		return inflater.inflate(R.layout.new_recording, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!mBound) {
			bindService();
		}
		update();
	}

	@Override
	public void onPause() {
		// Unbinds only while the service is running and bound; otherwise the connection and mBound
		// are left as they are.
		if (serviceIsRunning() && mBound) {
			unbindService();
		}
		// Each pause cancels the polling and blanks the visualizer; the update() in onResume
		// restarts polling if the service is still recording.
		stopAmplitudeTask();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		Log.i(LOG_TAG, "Destroying RecordingFragment");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.home_menu, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		if (CvrUtils.isProApp(getActivity()) || CvrUtils.isUnlocked(getActivity())) {
			menu.removeItem(R.id.menu_gopro);
		}
		super.onPrepareOptionsMenu(menu);
	}

	public void showProDialog() {
		Log.w(LOG_TAG, "Showing pro dialog");
		int dialog_id = CvrConstants.DIALOG_GOPRO;
		CvrDialogFragment dialogFragment = CvrDialogFragment.newInstance(this, dialog_id, dialog_id);
		dialogFragment.show(getFragmentManager(), "");
	}
	
	public void showTrialExpiredDialog() {
		Log.w(LOG_TAG, "Showing pro dialog");
		int dialog_id = CvrConstants.DIALOG_TRIAL_EXPIRED;
		CvrDialogFragment dialogFragment = CvrDialogFragment.newInstance(this, dialog_id, dialog_id);
		dialogFragment.show(getFragmentManager(), "");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		boolean handled = false;
		int dialog_id = -1;
		int itemid = item.getItemId();
		// Settings navigation falls through and returns false; the purchase branch returns true at
		// once.
		if (itemid == R.id.menu_settings) {
			((CvrNavDrawer)getActivity()).navigationMenuPositionSelected(CvrNavDrawer.mPositionSettingsFragment);
		} else if (itemid == R.id.menu_gopro) {
			IabManager.getBillingManager(getActivity()).launchPurchaseFlow("unlock.cvr.pro", 10114);
			return true;
		}

		if (dialog_id != -1) {
			CvrDialogFragment dialogFragment = CvrDialogFragment.newInstance(this, dialog_id, -1L);
			dialogFragment.show(getFragmentManager(), "");
			handled = true;
		}

		return handled;
	}

	private void startServiceIfNotRunning() {
		getActivity().startService(serviceIntent);
	}

	public void stopService() {
		Log.i(LOG_TAG, "Stopping service");
		getActivity().stopService(serviceIntent);
	}

	private boolean serviceIsRunning() {
		return ServiceTools.isServiceRunning(CvrRecordingService.class.getName(), mContext);
	}

	/**
	 * A new connection object is made for each bind, and mBound is false if the system refused the
	 * bind.
	 */
	public void bindService() {
		if (!mBound) {
			mConnection = new RemoteServiceConnection();
			mBound = mContext.bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
		}
	}

	public void unbindService() {
		if (mBound) {
			mContext.unbindService(mConnection);			
			mBound = false;
		}
	}

	/**
	 * Needs a connected recordingInterface; only onServiceConnected sets it. Before that, the
	 * recording starts once the service connects.
	 */
	public void startRecording() {
		if (recordingInterface == null) {
			shouldStartRecording = true;
			return;
		}
		boolean isCall = false;
		// The service is told it is a call recording only while a call is active.
		if (TelephonyManager.CALL_STATE_OFFHOOK == telephonyManager.getCallState()) {
			isCall = true;
		}
		try {
			// The timer is set after the start call, so getRecordingStartTime reflects the
			// recording that has just begun.
			recordingInterface.startRecording(isCall);			
			startAmplitudeTask();
			updateTimer();
		} catch (RemoteException e) {
			Log.e(LOG_TAG, e.getLocalizedMessage(), e);
		}
	}

	/**
	 * The button reaches this only when isRecording() was true, which needs a connected interface;
	 * the amplitude task is cancelled before the service stops, so polling does not outlive the
	 * recording.
	 */
	public void stopRecording() {
		try {
			stopAmplitudeTask();
			recordingInterface.stopRecording();
			timer.stop();			
		} catch (RemoteException e) {
			Log.e(LOG_TAG, e.getLocalizedMessage(), e);
		} catch (IllegalArgumentException iae) {
			Log.e(LOG_TAG, iae.getLocalizedMessage(), iae);
		}	
	}
	
	private void updateRecordButton() {
		if (recordingInterface != null) {
			boolean isRecording=false;
			try {
				isRecording = recordingInterface.isRecording();
			} catch (RemoteException e) {
				Log.e(LOG_TAG, e.getLocalizedMessage(), e);
			}
			
			if (isRecording) {
				mRecButton.setImageResource(R.drawable.rec_button_stop);
			} else {
				mRecButton.setImageResource(R.drawable.rec_button);
			}
		}
	}	
	
	private void updateTimer() {
		if (recordingInterface != null) {
			try {
				if (recordingInterface.isRecording()) {
					// Chronometer counts from its base against SystemClock.elapsedRealtime(), so
					// the service's start time is used in that clock.
					timer.setBase(recordingInterface.getRecordingStartTime());
					timer.start();
				} else {
					timer.stop();
				}
			} catch (RemoteException e) {
				Log.e(LOG_TAG, e.getLocalizedMessage(), e);
			}
		}		
	}

	/**
	 * Any running task is replaced, not stacked, because startAmplitudeTask cancels the previous
	 * one first.
	 */
	private void updateAmplitude() {
		if (recordingInterface!= null) {
			try {
				if (recordingInterface.isRecording()) {
					startAmplitudeTask();
				}
			} catch (RemoteException e) {
				Log.e(LOG_TAG, e.getMessage());				
			}
		}		
	}
	
	/**
	 * Reports false both when no service is connected and when the remote call fails.
	 */
	private boolean isRecording() {
		boolean isRecording=false;
		if (recordingInterface == null) {

		} else {
			try {
				isRecording = recordingInterface.isRecording();
			} catch (RemoteException e) {
				Log.e(LOG_TAG, e.getLocalizedMessage(), e);
			}
		}
		return isRecording;
	}

	public void setShouldStartRecording(boolean shouldRecord) {
		this.shouldStartRecording = shouldRecord;
	}

	/**
	 * audioFile must be non-null before this runs. DATE_ADDED is stored in seconds, so for example
	 * 12345678 ms becomes 12345.
	 */
	public void addRecordingToMediaLibrary() {
		Log.d(LOG_TAG, "Adding audio file to media library");
		ContentValues values = new ContentValues();
		long current = System.currentTimeMillis();
		values.put(MediaStore.Audio.Media.TITLE, audioFileTitle);
		values.put(MediaStore.Audio.Media.DATE_ADDED, current / 1000);
		values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mp4");
		values.put(MediaStore.Audio.Media.DATA, audioFile.getAbsolutePath());
		Uri newUri = mContext.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,	values);

		// The scan broadcast carries the URI of the row just inserted, not a file URI.
		mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, newUri));
		Toast.makeText(mContext, audioFileTitle + " " + getString(R.string.added_to_lib), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void update() {
		updateTimer();
		updateRecordButton();
		updateAmplitude();
	}	

	private void startAmplitudeTask() {
		// cancel(true) interrupts the worker's sleep; the loop then sees isCancelled, publishes 0
		// and exits.
		if (amplitudeTask != null && !amplitudeTask.isCancelled()) {
			amplitudeTask.cancel(true);
			amplitudeTask = null;
		}	
		amplitudeTask = new AmplitudeTask();
		amplitudeTask.execute(recordingInterface);
	}
	
	private void stopAmplitudeTask() {
		if (amplitudeTask != null && !amplitudeTask.isCancelled()) {
			amplitudeTask.cancel(true);			
		}
		// Only a zero int is written and the rest is left at its default of zero, so all 32 bytes
		// are zero and the visualizer is blanked.
		byte[] bytes = ByteBuffer.allocate(32).putInt(0).array();		
		mVisualizerView.updateVisualizer(bytes);
		mVisualizerView.updateVisualizerFFT(bytes);
	}

	private void addBarGraphRenderers() {
		Paint paint = new Paint();
		paint.setStrokeWidth(50f);
		paint.setAntiAlias(true);
		paint.setColor(Color.argb(200, 56, 138, 252));
		BarGraphRenderer barGraphRendererBottom = new BarGraphRenderer(4, paint, false);
		mVisualizerView.addRenderer(barGraphRendererBottom);

		Paint paint2 = new Paint();
		paint2.setStrokeWidth(12f);
		paint2.setAntiAlias(true);
		paint2.setColor(Color.argb(200, 181, 111, 233));
		BarGraphRenderer barGraphRendererTop = new BarGraphRenderer(4, paint2, true);
		mVisualizerView.addRenderer(barGraphRendererTop);
	}

	/**
	 * Renderers draw in the order they are added; this ring uses LIGHTEN blending with the same
	 * colour as the circle added next.
	 */
	private void addCircleBarRenderer() {
		Paint paint = new Paint();
		paint.setStrokeWidth(8f);
		paint.setAntiAlias(true);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.LIGHTEN));
		paint.setColor(Color.argb(255, 222, 92, 143));
		CircleBarRenderer circleBarRenderer = new CircleBarRenderer(paint, 4, true);
		mVisualizerView.addRenderer(circleBarRenderer);
	}

	private void addCircleRenderer() {
		Paint paint = new Paint();
		paint.setStrokeWidth(3f);
		paint.setAntiAlias(true);
		paint.setColor(Color.argb(255, 222, 92, 143));
		CircleRenderer circleRenderer = new CircleRenderer(paint, true);
		mVisualizerView.addRenderer(circleRenderer);
	}	

	private void addLineRenderer() {
		Paint linePaint = new Paint();
		linePaint.setStrokeWidth(1f);
		linePaint.setAntiAlias(true);
		linePaint.setColor(Color.argb(88, 0, 128, 255));

		Paint lineFlashPaint = new Paint();
		lineFlashPaint.setStrokeWidth(5f);
		lineFlashPaint.setAntiAlias(true);
		lineFlashPaint.setColor(Color.argb(188, 255, 255, 255));
		LineRenderer lineRenderer = new LineRenderer(linePaint, lineFlashPaint, true);
		mVisualizerView.addRenderer(lineRenderer);
	}	

	/**
	 * Polls the service on a background thread about every 100 ms and hands each reading to the UI
	 * thread through publishProgress.
	 */
	class AmplitudeTask extends AsyncTask<CvrRecorderInterface, Integer, Integer> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Integer doInBackground(CvrRecorderInterface... ri) {
			int max = 0;
			CvrRecorderInterface cvri = ri[0];
			try {
				// The loop ends when the service stops recording or the task is cancelled; a
				// RemoteException also ends it, and max is returned as it stands.
				while (ri != null && cvri.isRecording()) {
					if (isCancelled()) {
						publishProgress(0);
						break;
					} else {
						int amp = cvri.getMaxAmplitude();
						// max keeps the largest reading seen: for readings 40, 300 and 120 it ends
						// at 300.
						max = (max > amp) ? max : amp;
						publishProgress(amp);
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							Log.e(LOG_TAG, "AmplitudeTask interrupted: " + e.getMessage());							
						}
					}
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}			
			// After a cancel, AsyncTask calls onCancelled instead of onPostExecute, so the final
			// update() below runs only when the loop ends by itself.
			return max;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			int amplitude = progress[0].intValue();

			// ByteBuffer is big-endian by default, so an amplitude of 300 (0x12C) fills the first
			// four bytes with 00 00 01 2C.
			byte[] bytes = ByteBuffer.allocate(32).putInt(amplitude).array();
			// repeat the first four bytes across the rest of the buffer
			for (int i = 4; i<bytes.length; i++) {
				// Copies bytes 0 to 3 over every later group of four, so the 32 bytes hold the
				// same int eight times.
				bytes[i] = bytes[i % 4];
			}

			// Log statement for debugging visualizer
			StringBuilder stringBuilder = new StringBuilder("Bytes = ");
			for (byte b : bytes) {
				String str = String.format("0x%x ", b);
				stringBuilder.append(str);
			}
			stringBuilder.append(String.format("amplitude = %d", amplitude));
			Log.d(LOG_TAG, stringBuilder.toString());

			// The same bytes feed both the waveform and the FFT renderers.
			mVisualizerView.updateVisualizer(bytes);
			mVisualizerView.updateVisualizerFFT(bytes);
		}

		@Override
		protected void onPostExecute(Integer maxAmp) {
			Log.d(LOG_TAG, "Max amplitude recorded = " + maxAmp);			
			byte[] bytes = ByteBuffer.allocate(32).putInt(0).array();
			mVisualizerView.updateVisualizer(bytes);
			mVisualizerView.updateVisualizerFFT(bytes);
			// The loop ended because the service stopped recording, so update() switches the
			// button and timer to the stopped state.
			update();
		}	
	}

	class RemoteServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Until this point, startRecording only defers, and the update helpers do nothing.
			recordingInterface = CvrRecorderInterface.Stub.asInterface(service);
			update();
			Log.i(LOG_TAG, "Recording service connected");
			// The screen is refreshed before any deferred start, and startRecording then starts
			// polling and the timer itself.
			startAutomaticRecordingIfNeeded();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// After a disconnect, startRecording defers again until the next onServiceConnected.
			recordingInterface = null;
			Log.i(LOG_TAG, "Disconnecting from remote service");
		}
	}
}
