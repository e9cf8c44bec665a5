/*
 * Plays one audio file at a time through a single MediaPlayer shared by all instances, and swaps
 * the play button image between play and stop to match. playAudioFile records the file and calls
 * startAudio, which resets the player, attaches listeners and prepares it. Completion and
 * stopAudio both mark playback as stopped. Button images change only once a caller has set
 * playButton; while it is null, image updates are skipped.
 */
package ca.evvavia.android.cvr;

import android.app.Fragment;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageButton;

import java.io.File;
import java.io.IOException;

public class MediaPlayingFragment extends Fragment {

    public static final String LOG_TAG = "MediaPlayingActivity";

    /**
     * Static, so one player is shared by every instance. Its listeners are bound to the instance
     * that starts audio, so completion updates that instance's button and isPlaying.
     */
    static MediaPlayer mediaPlayer = null;
    
    File audioFile = null;
    
    /**
     * Becomes true after a successful prepare, and false on completion or stopAudio.
     */
    boolean isPlaying = false;
    
    ImageButton playButton = null;
    
    int play_button_id = -1;
    int stop_button_id = -1;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	}
	

	public void playAudioFile(File audioFile) {
		this.audioFile = audioFile;
		startAudio();
	}
	
	/**
	 * audioFile must be set first, because its path is read below.
	 */
	public void startAudio() {
		Log.d(LOG_TAG, "Starting audio playback");
		// Listeners are attached on every start. A reused player is reset so that setDataSource can
		// be called again.
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
		}
		mediaPlayer.reset();
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				setPlayButtonResource(R.drawable.play_button);
				isPlaying = false;
			}
		});
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.start();
			}
		});
		try {
			String filePath = audioFile.getAbsolutePath();
			Log.d(LOG_TAG, "File Path is : " + filePath);
			mediaPlayer.setDataSource(filePath);
			// If setDataSource or prepare throws IOException, the error is logged and isPlaying
			// and the button keep their old state.
			mediaPlayer.prepare();
			isPlaying = true;
			setPlayButtonResource(R.drawable.stop_button);
		} catch (IOException e) {
			Log.e(LOG_TAG, "[" + e +":" + e.getLocalizedMessage() + "(" + e.getCause() +")]");
			e.printStackTrace();
		}
	}
	
	public void stopAudio() {
		// Does nothing until startAudio has created the shared player. The player is kept and
		// reset by the next startAudio.
		if (mediaPlayer != null) {
			Log.d(LOG_TAG, "Stopping Audio Playback");
			mediaPlayer.stop();
			isPlaying = false;
			setPlayButtonResource(R.drawable.play_button);
		}
	}
	
	public void setPlayButtonResource(int resId) {
		if (playButton != null) {
			playButton.setImageResource(resId);
		}
	}
	
	
	/**
	 * The arguments bundle is empty; the file comes later through playAudioFile.
	 */
	public static MediaPlayingFragment newInstance() {
	    MediaPlayingFragment f = new MediaPlayingFragment();
	    Bundle args = new Bundle();
	    f.setArguments(args);
	    return f;
	}
	
}
