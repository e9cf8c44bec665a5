package ca.evvavia.android.cvr.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import ca.evvavia.android.cvr.AudioObject;
import ca.evvavia.android.cvr.CvrNavDrawer;
import ca.evvavia.android.cvr.CvrUtils;
import ca.evvavia.android.cvr.R;
import ca.evvavia.android.cvr.data.CvrDBAccess;
import ca.evvavia.android.cvr.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Bound service that records voice memos on request and phone calls on its own. A call is recorded
 * when the phone goes off-hook, and the recording stops when the phone returns to idle. Clients
 * drive it through the CvrRecorderInterface stub, which onBind returns.
 */
public class CvrRecordingService extends Service {

	public static final String LOG_TAG = "CvrRecordingService";
	private static final String WAKE_TAG = "Wakelock";
	
	// Notification identifiers
	private static int PRO_NOTIFICATION		  = R.string.get_full_app;
	private static int PURCHASE_NOTIFICATION      = 1111;
	private static int TRIAL_EXPIRED_NOTIFICATION = 2222;
	private static int TRIAL_EXPIRING_NOTIFICATION = 3333;
	
	// Unique Identification Number for the Notification.
	// We use it on Notification start, and to cancel it.
	private static int SERVICE_NOTIFICATION = R.string.app_name;
	
	public enum CallMode { mode_voice, mode_incoming , mode_outgoing };
	
	MediaRecorder mediaRecorder = null;
	CallMode callmode;
	long duration;
	File audioFile = null;
	boolean isRecording = false;
	private boolean isCall = false;
	boolean autorecord = false;
	
	private int lastState = TelephonyManager.CALL_STATE_IDLE;
	private NotificationManagerCompat notificationManager;
	private String recordingTitle = null;
	
	String lastNumber = "";
	int serviceCallCounter = 0;
	
	private int maxAmplitude = 0;
	
	Context mContext;
	
	/***** Wake lock *****/
	private PowerManager powerManager;
	private PowerManager.WakeLock wakeLock;
	
	/***** Phone Call detection *****/
	private TelephonyManager telephonyManager;
	private PhoneStateListener phoneStateListener;
	
	SharedPreferences prefs = null;
	
	/**
	 * CvrRecorderInterface is implemented by the Service to allow
	 * the application to send commands and start the recording
	 * when a call is detected
	 */
	public CvrRecorderInterface.Stub mBinder = new CvrRecorderInterface.Stub() {

		// Both times are elapsedRealtime milliseconds. startTime keeps the last start after a
		// stop, so getRecordingStartTime is meaningful only while isRecording() is true.
		long startTime = 0, endTime = 0;
		
		@Override
		public void startRecording(boolean call) throws RemoteException {
			wakeLockAcquire();

			Context context = getApplicationContext();
			prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			
			// If we are already recording, inform the user
			if (isRecording) {
				// Show a toast message
				Toast.makeText(mContext, getString(R.string.err_in_progress), Toast.LENGTH_SHORT).show();
				// A second start leaves the running recorder untouched. No new file or recorder is
				// created.
				autorecord = false;
			} else {
				Log.i(LOG_TAG, "Service stub is starting recording");
				// A fresh recorder is built on every start, because stopRecording releases the old
				// one. Listeners are attached before configuration, so error and max-duration
				// events reach stopRecording.
				mediaRecorder = new MediaRecorder();
		        setMediaRecorderListeners();
				mediaRecorder.reset();
				isCall = call;
				
		        try {
					// If no file can be created, the method releases the recorder and the wake lock
					// and returns before anything is configured, and isRecording stays false.
					audioFile = getAudioFile(fileNameFromCurrentTime(call),".aac");
		        } catch (IOException e) {
		        	Log.e(LOG_TAG, "["+e+":"+e.getLocalizedMessage()+"]", e);
		        	mediaRecorder.release();
		        	wakeLockRelease();
		        	return;
		        }
		        
				int audio_source;
				// Preferences hold these values as strings and they are parsed here. A stored
				// value that is not a number throws NumberFormatException out of this method.
				if (call)
					audio_source = Integer
							.parseInt(prefs.getString("audio_source_call", CvrUtils.getBestAudioSourceForCalls()));
				else
					audio_source = Integer
							.parseInt(prefs.getString("audio_source", CvrUtils.getBestAudioSourceForVoice()));

				// If the device rejects the chosen source (call sources often are), recording
				// falls back to the microphone and the user is told. The source must be set before
				// the output format.
				try {
					mediaRecorder.setAudioSource(audio_source);
				} catch (Exception e){
					Log.e(LOG_TAG, e.getMessage());
					mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
					Toast.makeText(context, R.string.audio_source_error, Toast.LENGTH_LONG).show();
				}

				mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
				Log.i(LOG_TAG, "Recording: Audio source set to "+ audio_source);
				
				// There is a free version and a full (paid) version. Impose a
				// maximum duration restriction for the free version
				// of Call Voice Recorder.
				// If the duration is set higher than 1 minute, or if it is
				// unlimited, set it to 1 minute
				int max_duration_ms = Integer
						.parseInt(prefs.getString("max_duration", "0"));

				if (CvrUtils.isFreeApp(context) && !CvrUtils.isUnlocked(context)) {
					if ((max_duration_ms > 60000) || (max_duration_ms == 0))
						max_duration_ms = 60000;
				}

				mediaRecorder.setMaxDuration(max_duration_ms);

		        // audio_encoding is read only for the log line below. The encoder is always AAC.
		        int audio_encoder = Integer.parseInt( prefs.getString("audio_encoding", "0") ); 
		        int audio_channels = Integer.parseInt( prefs.getString("audio_channels", "1"));
		        		        		        
		        mediaRecorder.setAudioEncoder( MediaRecorder.AudioEncoder.AAC );
		        mediaRecorder.setAudioChannels(audio_channels);
		        // The recording is fixed at 44.1 kHz and 32 kbit/s, whatever the preferences say.
		        mediaRecorder.setAudioSamplingRate(44100);
		        mediaRecorder.setOutputFile(audioFile.getAbsolutePath());
		        mediaRecorder.setAudioEncodingBitRate(32000);
		        
				
		        String msg = String.format("Recorder params[Encoder=%d channels=%d, source=%d max=%d]",
		        		audio_encoder,audio_channels,audio_source,max_duration_ms);
		        
		        Log.i(LOG_TAG,msg);
				
		        // Prepare the media recorder, exceptions meeds to be caught properly here
		        try {
					// A failed prepare is only logged. start() then throws, and the catch below
					// resets isRecording, shows an error and releases the recorder and the wake lock.
					mediaRecorder.prepare();
				} catch (IllegalStateException e) {
					Log.e(LOG_TAG, "[" + e + ":" + e.getLocalizedMessage()
							+ "]", e);
					e.printStackTrace();
				} catch (IOException e) {
					Log.e(LOG_TAG, "[" + e + ":" + e.getLocalizedMessage()
							+ "]", e);
					e.printStackTrace();
				}
				
				try {
					// Acquire the wake lock
					wakeLockAcquire();
					mediaRecorder.start();
					isRecording = true;
					recordingTitle = createNewRecordingTitle(call);
					startTime = SystemClock.elapsedRealtime();
					// The foreground notification uses id 1. It is removed by stopForeground(true)
					// in stopRecording, not by cancelNotification.
					startForeground(1, getServiceNotification(call));
				} catch (Exception e) {
					isRecording = false;
					Log.e(LOG_TAG, e + ":" + e.getLocalizedMessage(), e);
					Toast.makeText(mContext, getString(R.string.err_default),
							Toast.LENGTH_LONG).show();

					mediaRecorder.release();
					wakeLockRelease();
				}
			}
		}


		@Override
		public void play(String audio_file) throws RemoteException {
		}

		
		@Override
		public boolean isRecording() {
			return isRecording;
		}

		
		@Override
		public void stopRecording() throws RemoteException {
			// Calling this while idle does nothing, so the error and max-duration listeners may
			// call it even after a stop.
			if (isRecording) {
				Log.i(LOG_TAG, "Service stub is stopping recording");

				try {
					// stop() throws if no audio was captured yet. The error is logged and the
					// duration check still runs.
					mediaRecorder.stop();
				} catch (Exception e) {
					Log.e(LOG_TAG, "Error stopping recorder", e);
				}
				endTime = SystemClock.elapsedRealtime();
				isRecording = false;

				duration = endTime - startTime;
				// Recordings shorter than 2 s are dropped without a database entry. For example, a
				// start at 10000 ms and a stop at 11500 ms give 1500, so the recording is
				// cancelled.
				if (duration < 2000) {
					// Too short, cancel the recording
					mediaRecorder.reset();
					mediaRecorder.release();
					Toast.makeText(mContext, getString(R.string.recording_cancelled), 
								Toast.LENGTH_SHORT).show();
					stopForeground(true);
					wakeLockRelease();
				} else {
					// Add the file to the db
					CvrDBAccess dbAccess = new CvrDBAccess(mContext);

					int type;
					if (isCall)
						type = AudioObject.TYPE_CALL;
					else
						type = AudioObject.TYPE_VOICE;

					Uri uri = dbAccess.insertRecording(recordingTitle, audioFile, duration, type);
					Log.i(LOG_TAG, "Uri of recording = " + uri);

					// After release() this recorder can't be reused, so the next startRecording
					// creates a new one.
					mediaRecorder.reset();
					mediaRecorder.release();

					// Show a toast message that the file has been saved
					String msg = String.format(getString(R.string.recording_saved), recordingTitle);
					Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
					
					stopForeground(true);
					wakeLockRelease();
					
				}
			}
		}

		
		@Override
		public void seekForward() throws RemoteException {
		}

		
		@Override
		public void seekBackward() throws RemoteException {
		}


		@Override
		public int getMaxAmplitude() {
			int amplitudeInt = 0;
			// Returns 0 while idle instead of touching the recorder.
			if (mediaRecorder != null && isRecording ) {
				amplitudeInt = mediaRecorder.getMaxAmplitude();
			}
			
			return amplitudeInt;
		}
		
		
		@Override
		public void stop() throws RemoteException {
		}

		
		@Override
		public void playLastRecording() throws RemoteException {
		}


		@Override
		public long getRecordingStartTime() throws RemoteException {
			return startTime;
		}
		
	};
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		mContext = getBaseContext();
		
		prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		
		// Create a new wake lock.
		// Here, PARTIAL_WAKE_LOCK implies that we only acquire the CPU.
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_TAG);
		
		telephonyManager =  (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		
		phoneStateListener = new PhoneStateListener() {
			
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				
				// The number comes from the stored preference, not from the incomingNumber
				// argument.
				lastNumber = prefs.getString("LAST_NUMBER", "");
				
				switch (state) {
				case TelephonyManager.CALL_STATE_IDLE: 
					serviceCallCounter = prefs.getInt("service_counter", 0);
					
					try {
						// Only a recording started for a call is stopped here. A voice recording
						// that is running when a call ends keeps going.
						if (mBinder != null && mBinder.isRecording() && isCall) {
							
							mBinder.stopRecording();
							// Show a trial expiring notification, if necessary (every 3rd call)
							if ((CvrUtils.isLiteApp(mContext) && ((!CvrUtils.isUnlocked(mContext)))) && 
									(serviceCallCounter % 3 == 0)) {
								if (CvrUtils.checkTrialTime(mContext) <= 5) {
									prefs.edit().putInt("service_counter", serviceCallCounter).commit();
									showNotification(TRIAL_EXPIRING_NOTIFICATION);
								}
							}
						} else if (mBinder != null && !mBinder.isRecording()) {
							// Show a trial expired notification, if necessary (every 3rd call)
							if (CvrUtils.isLiteApp(mContext) && ((!CvrUtils.isUnlocked(mContext)))
									&& (serviceCallCounter % 3 == 0)) {
								// 2 is the value of TelephonyManager.CALL_STATE_OFFHOOK, so the
								// expired notice is shown only when a call that was placed or
								// answered has just ended. Returning here also skips the lastState
								// update at the bottom, so lastState stays OFFHOOK until the next
								// event.
								if (CvrUtils.trialIsExpired(mContext) && lastState == 2) {
									showNotification(TRIAL_EXPIRED_NOTIFICATION);
									prefs.edit().putInt("service_counter", serviceCallCounter).commit();
									return;
								}
							}
							
						}
						
						serviceCallCounter++;
						Log.d(LOG_TAG,"Incremented serviceCallCounter to "+serviceCallCounter);
						
					} catch (RemoteException e) {
						Log.e(LOG_TAG, e.getLocalizedMessage(),e);
					}
					
					break;
					
				case TelephonyManager.CALL_STATE_OFFHOOK:
					
					// OFFHOOK right after RINGING means the call was answered, so it is incoming.
					// OFFHOOK straight from IDLE is an outgoing call. createNewRecordingTitle
					// relies on this to pick "from" or "to".
					if (lastState == TelephonyManager.CALL_STATE_RINGING) {
						callmode = CallMode.mode_incoming;
					} else callmode = CallMode.mode_outgoing;
					
					
					// A call is recorded only if its number passes the per-number rule, the
					// recording service is switched on, and this is not a lite app whose trial has
					// expired.
					boolean toRecord = CvrUtils
							.shouldRecordCallForNumber(getApplicationContext(), lastNumber)
							&& CvrUtils.recordingServiceOn(getApplicationContext())
							&& !(CvrUtils.isLiteApp(mContext) && (CvrUtils
									.trialIsExpired(mContext)));
					
					// If we should be recording this call, i.e. if the call
					// record button is checked, start the recording
					// AND we are not already recording when the phone enters an 
					// off-hook state
					if (toRecord) {
						try {
							// A voice recording already in progress blocks call recording, because
							// startRecording would only show the in-progress toast.
							if (mBinder != null && !mBinder.isRecording()) {
								mBinder.startRecording(true);
							}
						} catch (RemoteException e) {
							Log.e(LOG_TAG, e.getLocalizedMessage(), e);
						}
					}
					
					break;
					
				case TelephonyManager.CALL_STATE_RINGING:
					
					break;
					
					
				}
				
				// Every state is remembered, including RINGING, so the next OFFHOOK can tell
				// incoming calls from outgoing ones.
				lastState = state;
				
			}
		}; // cvrphonelistener
		
		telephonyManager.listen(phoneStateListener, 
				PhoneStateListener.LISTEN_CALL_STATE);
		
		Log.i(LOG_TAG, "Service created");
		
	}// oncreate
	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		Log.i(LOG_TAG, "Service Start command: [Intent ="+ intent + "] [startId="+startId+"] [mode ="+callmode+"]");
		
	    notificationManager =
	            NotificationManagerCompat.from(this);
	    
		// START_STICKY asks the system to restart the service after it is killed.
		// notificationManager is set only here, so a service that is only bound shows and cancels
		// no notifications.
		return START_STICKY;
		
	}// onstartcommand

	
	@Override
	public IBinder onBind(Intent intent) {
		Log.i(LOG_TAG, "On bind intent = " + intent);
		return mBinder;
	}// onbind

	
	@Override
	public boolean onUnbind(Intent intent) {
		Log.i(LOG_TAG, "Unbinding service intent =" + intent);
		return super.onUnbind(intent);
	}

	
	@Override
	public void onDestroy() {
		Log.i(LOG_TAG, "Service destroyed");
		
		cancelNotification();
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

		// A recording still running is stopped and stored, which also releases the wake lock.
		try {
			mBinder.stopRecording();
		} catch (RemoteException e) {
			Log.e(LOG_TAG, e.getLocalizedMessage(), e);
		}

		if (mediaRecorder != null){
			mediaRecorder.release();
		}
	}
	
	
	public void showNotification(int _id) {
		Log.i(LOG_TAG, "Showing notification");
	
		Notification notification = getNotification(_id);

		if (notificationManager != null && notification != null) {
			// Send the notification.
			notificationManager.notify(_id, notification);
		}
		
	}
	
	
	private Notification getNotification(int _id){
		Notification notification = null;
		
		// An id that matches none of these constants yields null, and showNotification then posts
		// nothing.
		if (_id == PRO_NOTIFICATION)
			notification =  getProNotification();
		else
			if (_id == SERVICE_NOTIFICATION)
				notification = getServiceNotification(isCall);
			else
				if (_id == PURCHASE_NOTIFICATION)
					notification = getPurchaseNotification();
				else
					if (_id == TRIAL_EXPIRED_NOTIFICATION)
						notification = getTrialExpiredNotification();
					else 
						if (_id == TRIAL_EXPIRING_NOTIFICATION)
							notification = getTrialExpiringNotification();
		
		return notification;
	}
	
	
	@SuppressWarnings("deprecation")
	private Notification getServiceNotification(boolean isCallNotification) {
		// The text to show on the notification bar
		CharSequence text = this.getText(R.string.conversation_recording);
		if (isCallNotification) {
			text = this.getText(R.string.call_being_recorded);
		}
		
		// The pending intent to launch when the user taps the notification
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, CvrNavDrawer.class), PendingIntent.FLAG_UPDATE_CURRENT);
		
		// The text that flows by in the status bar
		CharSequence tickerText = String.format(this.getText(
				R.string.app_name).toString(), text);
		
		NotificationCompat.Builder b = new NotificationCompat.Builder(this);
		
		Notification notification = b
				.setContentIntent(contentIntent)
				.setContentTitle(tickerText)
				.setTicker(tickerText)
				.setContentText(text)
				.setAutoCancel(true)
				.setWhen(System.currentTimeMillis())
				.setSmallIcon(R.drawable.cvr_notification)
				.build();
		
		return notification;
	}
	
	
	private Notification getProNotification() {
		CharSequence textExpanded = this.getText(R.string.pro_notificatoin);
		// Show the link to the full version
		String gPlayUri = this.getResources()
				.getString(R.string.app_url);

		// The pending intent to launch when the user taps the notification
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent("android.intent.action.VIEW", Uri.parse(gPlayUri)), PendingIntent.FLAG_UPDATE_CURRENT);

		// The text that flows by in the status bar
		CharSequence tickerText = String.format(this.getText(
				R.string.limit_reached).toString(), textExpanded);
		
		NotificationCompat.Builder b = new NotificationCompat.Builder(this);
		
		Notification notification = b
				.setContentIntent(contentIntent)
				.setTicker(tickerText)
				.setAutoCancel(true)
				.setWhen(System.currentTimeMillis())
				.setSmallIcon(R.drawable.cvr_notification)
				.build();
		
		return notification;
	}
	
	
	private Notification getPurchaseNotification () {
	
		CharSequence mainText = this.getText(R.string.notification_unlock);
		
		Intent launchPurchase = new Intent(getBaseContext(),CvrNavDrawer.class);
		// A time-based action makes each Intent distinct, so request code 0 with
		// FLAG_UPDATE_CURRENT does not merge this PendingIntent with earlier ones.
		launchPurchase.setAction(Long.toString(System.currentTimeMillis()));
		launchPurchase.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		launchPurchase.putExtra("launch_purchase_flow", true);
		
		PendingIntent pIntent  = PendingIntent.getActivity(this, 0, launchPurchase, 
					PendingIntent.FLAG_UPDATE_CURRENT);
		
		NotificationCompat.Builder b = new NotificationCompat.Builder(this);
		
		Notification notification = b
				.setContentIntent(pIntent)
				.setTicker(getText(R.string.not_recorded))
				.setAutoCancel(true)
				.setWhen(System.currentTimeMillis())
				.setSmallIcon(R.drawable.cvr_notification)
				.build();
				
		
		
		return notification;
		
	}
	
	
	private Notification getTrialExpiredNotification () {
		
		CharSequence mainText = this.getText(R.string.notification_unlock);
		
		Intent launchPurchase = new Intent(getBaseContext(),CvrNavDrawer.class);
		launchPurchase.setAction(Long.toString(System.currentTimeMillis()));
		launchPurchase.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		launchPurchase.putExtra("launch_purchase_flow", true);
		
		PendingIntent pIntent  = PendingIntent.getActivity(this, 0, launchPurchase, 
					PendingIntent.FLAG_UPDATE_CURRENT);
		
		NotificationCompat.Builder b = new NotificationCompat.Builder(this);
		
		Notification notification = b
				.setContentIntent(pIntent)
				.setTicker(getText(R.string.notification_trial_expired))
				.setAutoCancel(true)
				.setWhen(System.currentTimeMillis())
				.setSmallIcon(R.drawable.cvr_notification)
				.build();
		
		return notification;
		
	}
	
	
	private Notification getTrialExpiringNotification() {
		
		CharSequence mainText = this.getText(R.string.notification_unlock);
		
		// The remaining trial days are cut to a whole number for the ticker text.
		int daysLeft = (int) CvrUtils.checkTrialTime(mContext);
		
		long time = System.currentTimeMillis();
		
		Intent launchPurchase = new Intent(getBaseContext(),CvrNavDrawer.class);
		launchPurchase.setAction(Long.toString(time));
		launchPurchase.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		launchPurchase.putExtra("launch_purchase_flow", true);
		
		PendingIntent pIntent  = PendingIntent.getActivity(this, 0, launchPurchase, 
					PendingIntent.FLAG_UPDATE_CURRENT);

		String tickerText = String.format(
				getText(R.string.notification_trial_expiring).toString(), daysLeft);
		
		NotificationCompat.Builder b = new NotificationCompat.Builder(this);
		
		Notification notification = b
				.setContentIntent(pIntent)
				.setTicker(tickerText)
				.setAutoCancel(true)
				.setWhen(System.currentTimeMillis())
				.setSmallIcon(R.drawable.cvr_notification)
				.build();
		
		return 	notification;
		
	}
	
	
	/**
	 * Clear any notification = the one that is
	 * shown when the recording service is running.
	 */
	private void cancelNotification() {
		Log.i(LOG_TAG, "Cancelling notification");
		
		if ( notificationManager != null ) {
			notificationManager.cancel(SERVICE_NOTIFICATION);
		}
		
	}

	
	/**
	 * Update the icon on recording status on the Widget
	 */
	private void updateAppWidget(int labelId, int statusIconId) {
		RemoteViews views = new RemoteViews(getApplicationContext()
				.getPackageName(), R.layout.widget);
		
		AppWidgetManager widgetManager = AppWidgetManager
				.getInstance(getApplicationContext());
		
		views.setImageViewResource(labelId, statusIconId);
		
		widgetManager.updateAppWidget(new ComponentName(
				"ca.evvavia.android.cvr.widget", "CvrWidgetProvider"),
				views);
	}

	
	class CvrPhoneStateListener extends PhoneStateListener {
		
		
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
		
		}
	}
	
	private String fileNameFromCurrentTime(boolean call) {
		String title = "";
		if (call)
			title = callFileNameFromCurrentTime();
		else 
			title = voiceFileNameFromCurrentTime();
		
		return title;
	}
	
	private String callFileNameFromCurrentTime(){
		Date now = new Date();
		// Names have one-second resolution, so two recordings of the same kind started in the same
		// second get the same name.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
		return String.format("call-%s", df.format(now));
	}
	
	
	private String voiceFileNameFromCurrentTime(){
		Date now = new Date();
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
		return String.format("voice-%s", df.format(now));
	}

	
	private File getAudioFile(String title,String ext) throws IOException {
		FileUtils audioDir = new FileUtils(this);
		
		return audioDir.getFileWithNameAndExtension(title,ext);
	}
	
	
	// Create a very small asynctask that records the max amplitude
	// so that the sound meter can pick it up to display
	class RecordAmplitude extends AsyncTask<Void, Integer, Void> {
		
		@Override
		protected Void doInBackground(Void... params) {
			
			// Polls the amplitude every 500 ms until isRecording turns false.
			while (isRecording) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
					Log.e(LOG_TAG,"Sleep interrupted: " + e.getLocalizedMessage(),e);
				}
				publishProgress(mediaRecorder.getMaxAmplitude());
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(final Integer... amp) {
		}
	}
	
	
    private void setMediaRecorderListeners() {
    	mediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {

			@Override
			public void onError(MediaRecorder mr, int what, int extra) {
				Log.w(LOG_TAG,"MediaRecorder received ERROR [info=" + what + "] [extra=" + extra + "]");
				// Stop recording
				try {
					mBinder.stopRecording();
					String errMsg = getString(R.string.generic_error);
					Toast.makeText(mContext, errMsg, Toast.LENGTH_LONG).show();
				} catch (RemoteException e) {
					Log.e(LOG_TAG, e.getLocalizedMessage(), e);
				}
				
			}
		});
    	
    	mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {

			@Override
			public void onInfo(MediaRecorder mr, int what, int extra) {
				String logStr = String.format("Info in media recorder: [what = %d] [extra = %d]", what, extra);
				
				// When the limit is hit, the recording is stopped and saved through the normal
				// stop path. In the locked free app, the purchase notification replaces the toast
				// whenever the counter is a multiple of 3.
				if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
					
					// Stop recording immediately and display toast.
					// If the app is the free app, display a message about purchasing the 
					// unlimited version in the toast.
					try {
						mBinder.stopRecording();
					} catch (RemoteException e) {
						Log.e(LOG_TAG, e.getLocalizedMessage(), e);
					}
					
					String app_limit_needed_msg = "";
					
					boolean isUnlocked = CvrUtils.isUnlocked(mContext);
					
					if (CvrUtils.isFreeApp(mContext) && !isUnlocked){
						app_limit_needed_msg = getString(R.string.unlock_unlimited);
					}
					
					String text = getString(R.string.max_duration_reached);
					
					// Show a message that unlocking will increase recording duration if
					// free app.
					if (CvrUtils.isFreeApp(mContext) && (serviceCallCounter % 3 == 0) && !(isUnlocked)){
						showNotification(PURCHASE_NOTIFICATION);
						
					} else {
						// Show a max duration reached message
						Toast.makeText(mContext,
								text + app_limit_needed_msg, Toast.LENGTH_LONG).show();
						
					}
				}
				
				// The UI update is broadcast for every info event, not only for the max-duration
				// one.
				Intent i = new Intent("ca.evvavia.android.cvr.UPDATE_RECORDER_UI");
				sendBroadcast(i);
				Log.i(LOG_TAG, logStr);
			}
		});
    	
    }

    
    /**
     * Acquire a partial wake lock for this service operation,
     * so that the device's CPU can run and utilize the device's resources
     *
     * @see android.os.PowerManager.WakeLock
     */
    private void wakeLockAcquire() {
        // The default wake lock is reference counted. Guarding with isHeld keeps the count at 1 at
        // most, so one release always frees it.
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    
    /**
     * Release the wake lock which has been acquired and set the device to
     * "sleep" mode if necessary.
     */
    private void wakeLockRelease() {
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }	
    
    
    /**
     * Call titles read "from/to" followed by the contact name, or the raw number if there is no
     * contact. Voice titles use a stored counter that is incremented on every voice start.
     */
    private String createNewRecordingTitle(boolean call) {
		String default_name;
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	
		if (call) {
			// If this is a phone call, create the prefix for 
			// the default name
			String phoneCallStr = "";
			if (callmode == CallMode.mode_incoming)
				phoneCallStr = getString(R.string.phone_call_from);
			else
				phoneCallStr = getString(R.string.phone_call_to);
			
			// Get the contact name
			String contactName = CvrUtils.contactNameForNumber(this, lastNumber);
			
			if (contactName != null)
				phoneCallStr += " " + contactName;
			else
				phoneCallStr += " " + lastNumber;
			
			default_name = phoneCallStr;
			
		} else {
			
			// Get the current counter and increment it
			String voice_recording = getString(R.string.voice_recording);
			String voiceCounterKey = "voiceCounter";
			
			// Get the voice recordings count for default naming
			int counter = prefs.getInt(voiceCounterKey, 0);
			
			// Increment and save the new count
			counter++;
			prefs.edit().putInt(voiceCounterKey, counter).commit();
			
			// Create default recording title
			String format = String.format("%s %%03d", voice_recording);
			// The first format turns %%03d into %03d, so a counter of 7 becomes the
			// voice_recording label followed by "007".
			default_name = String.format(format, counter);
			
		}
		
		return default_name;
    }	
    
} // service
