/*
 * A playback bar that inflates media_controller into itself and drives a MediaPlayer.
 * setMediaPlayer must be called before updateAudioObject, updateView, show or a button press,
 * because those use the player directly. Loading an AudioObject resets the player, sets the
 * object's file path as the data source and prepares it synchronously; any failure clears the
 * audio object, which every other method treats as nothing to play. While playing and not
 * dragging, a Handler loop refreshes the seek bar and time labels about once per track second. The
 * seek bar maps 0 to 100 percent onto the track, and an optional delegate hears start and stop
 * events.
 */
package ca.evvavia.android.cvr.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import ca.evvavia.android.cvr.AudioObject;
import ca.evvavia.android.cvr.R;

import java.io.IOException;

public class CvrMediaController extends LinearLayout {

    private static final String LOG_TAG = "CvrMediaController";
    /**
     * Period in milliseconds used for the progress tick, the seek bar animation length and the
     * delay passed to show.
     */
    private static final int sDefaultTimeout = 1000;
    private static final int FADE_OUT = 1;
    private static final int SHOW_PROGRESS = 2;
    StringBuilder mFormatBuilder;
    /**
     * True while the user is touching the seek bar; it stops both setProgress and the tick loop
     * from moving the thumb under the finger.
     */
    boolean mDragging;
    private Context mContext;
    private MediaPlayer mPlayer;
    private TextView mTitle, mCurrentTime, mEndTime;
    private ImageButton mPauseButton;
    private SeekBar mSeekBar;
    private AudioObject audioObject;
    private MediaControllerDelegate delegate;

    /**
     * Re-enables the pause button once the player reports it is prepared.
     */
    MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            mPauseButton.setEnabled(true);
        }
    };

    /**
     * At the end of a track the delegate is told playback stopped, and updateView resets the
     * current-time label to zero and the button to the play icon.
     */
    private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            doStop();
            updateView();
        }
    };

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int pos;
            switch (msg.what) {
                // setProgress returns 0 when nothing is playing, and the loop then ends until show
                // or a seek release posts SHOW_PROGRESS again.
                case SHOW_PROGRESS: {
                    pos = setProgress(true);

                    if (!mDragging && mPlayer.isPlaying()) {
                        msg = obtainMessage(SHOW_PROGRESS);
                        // The delay lines each tick up with the next whole track second: at
                        // position 2350 ms the next tick comes 1000 - 350 = 650 ms later.
                        sendMessageDelayed(msg, sDefaultTimeout - (pos % sDefaultTimeout));
                    }
                    break;
                }
            }
        }
    };
    private View.OnClickListener mPauseListener = new View.OnClickListener() {
        public void onClick(View v) {
            doPauseResume();
            show(sDefaultTimeout);
        }
    };
    private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        public void onStartTrackingTouch(SeekBar bar) {
            if (audioObject == null) {return;}
            show(sDefaultTimeout);
            mDragging = true;
            // Dropping pending ticks stops the timer from animating the thumb while the user drags
            // it.
            mHandler.removeMessages(SHOW_PROGRESS);
        }

        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            if (audioObject == null) {return;}

            // Without this check, the setProgress call below and the timer's own updates would
            // seek the player again.
            if (!fromuser) {
                // We're not interested in programmatically generated changes to
                // the progress bar's position.
                return;
            }

            long duration = mPlayer.getDuration();
            // The bar runs 0 to 100, so progress 25 on a 200000 ms track seeks to 50000 ms and the
            // label shows 00:50.
            long trackPosition = (long) (((float) progress / 100) * duration);

            mPlayer.seekTo((int) trackPosition);
            mSeekBar.setProgress(progress);

            Log.i(LOG_TAG, "Progress=" + progress + " | trackPosition=" + trackPosition + " | duration = " + duration);

            if (mCurrentTime != null) {
                mCurrentTime.setText(stringForTime(((int) trackPosition / 1000)));
            }
        }

        public void onStopTrackingTouch(SeekBar bar) {
            if (audioObject == null) {return;}

            mDragging = false;
            // mDragging must be cleared first, or setProgress would skip the refresh.
            setProgress(false);
            updatePausePlay();
            show(sDefaultTimeout);

            // Ensure that progress is properly updated in the future.
            mHandler.sendEmptyMessage(SHOW_PROGRESS);
        }
    };
    private View mRoot;

    public CvrMediaController(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        mFormatBuilder = new StringBuilder();

        audioObject = null;

        // Inflating here means every view field is set before any listener or public method can
        // run.
        mRoot = makeControllerView();
    }

    public CvrMediaController(Context context) {
        this(context, null);
    }

    public CvrMediaController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    protected View makeControllerView() {
        LayoutInflater inflate = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root attaches the layout to this view, and inflate then returns this
        // view itself, which becomes mRoot.
        View v = inflate.inflate(R.layout.media_controller, this);
        initControllerView(v);
        return v;
    }

    private void setListeners() {
        mPlayer.setOnPreparedListener(onPreparedListener);
        mPlayer.setOnCompletionListener(onCompletionListener);
    }

    public void setMediaPlayer(MediaPlayer mp) {
        mPlayer = mp;
        // Registering the listeners replaces any prepared or completion listeners already set on
        // the given player.
        setListeners();
        updateView();
    }

    private void initControllerView(View v) {
        mPauseButton = (ImageButton) v.findViewById(R.id.media_pause_play);
        if (mPauseButton != null) {
            mPauseButton.requestFocus();
            mPauseButton.setOnClickListener(mPauseListener);
        }

        mSeekBar = (SeekBar) v.findViewById(R.id.media_progress);
        if (mSeekBar != null) {
            mSeekBar.setOnSeekBarChangeListener(mSeekListener);
        }

        mTitle = (TextView) v.findViewById(R.id.media_title);
        mEndTime = (TextView) v.findViewById(R.id.media_end_time);
        mCurrentTime = (TextView) v.findViewById(R.id.media_current_time);

    }

    /**
     * A null object is only logged; the previous object and the player's state stay as they were.
     */
    public void updateAudioObject(AudioObject obj) {
        audioObject = obj;
        if (audioObject != null) {
            // reset returns the player to its idle state, which setDataSource needs, and drops
            // whatever was loaded before.
            mPlayer.reset();

            try {
                String path = obj.getFilePath();
                Log.e(LOG_TAG, "updated with audio object : " + obj);
                mPlayer.setDataSource(path);
                mSeekBar.setProgress(0);
                doPrepare();
            } catch (IOException e) {
                Log.e(LOG_TAG, "[" + e + ":" + e.getLocalizedMessage() + "(" + e.getCause() + ")" + "]");
                e.printStackTrace();
                // Nothing playable: the pause button is disabled below.
                audioObject = null;
            }

            // Runs even after a failed load, so the view refreshes and the pause button ends up
            // disabled.
            show();
            updateView();
        } else {
            Log.e(LOG_TAG, "Audio object is null");
        }
    }

    public void updateView() {
        if (audioObject != null) {
            mTitle.setText(audioObject.getTitle());
            mCurrentTime.setText(stringForTime(0));
            // The AudioObject's duration is in milliseconds; dividing by 1000 gives the seconds
            // that stringForTime expects.
            mEndTime.setText(stringForTime((int) audioObject.getDuration() / 1000));
            mPauseButton.setEnabled(true);
            setProgress(false);
            updatePausePlay();
        } else {
            Log.d(LOG_TAG, "Audio object is null");
        }
    }

    private void updatePausePlay() {
        if (audioObject == null) {
            mPauseButton.setEnabled(false);
        } else {
            // The button is only ever enabled here, never disabled, so a disabled button stays
            // disabled until onPrepared or updateView enables it.
            if (mPauseButton.isEnabled()) {
                mPauseButton.setEnabled(true);
            }
            if (mPlayer.isPlaying()) {
                mPauseButton.setImageResource(R.drawable.pause_button);
            } else {
                mPauseButton.setImageResource(R.drawable.play_button);
            }
        }
    }

    /**
     * The delegate is told playback stopped even when the player had already finished, as it has
     * when called from the completion listener.
     */
    private void doStop() {
        if (audioObject != null) {
            if(mPlayer.isPlaying()) {
                mPlayer.stop();
            }
            if (delegate != null) {
                delegate.mediaStopped();
            }
        }
    }

    /**
     * prepare blocks the calling thread until the file is ready, so the pause button can be used
     * as soon as this returns.
     */
    private void doPrepare() {
        if (audioObject != null) {
            // A player that fails to prepare has nothing to play, so play does nothing.
            try {
                mPlayer.prepare();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                audioObject = null;
            } catch (IOException e) {
                e.printStackTrace();
                audioObject = null;
            }
        }
    }

    /**
     * Checks the player's real state rather than the icon, so a press always does the opposite of
     * what the player is doing.
     */
    public void doPauseResume() {
        if (audioObject != null) {
            if (mPlayer.isPlaying()) {
                doPause();
                mPauseButton.setImageResource(R.drawable.play_button);
            } else {
                doPlay();
                mPauseButton.setImageResource(R.drawable.pause_button);
            }
        }
    }

    private void doPlay() {
        mPlayer.start();
        if (delegate != null) {
            delegate.mediaStarted();
        }
    }

    private void doPause() {
        mPlayer.pause();
        if (delegate != null) {
            delegate.mediaStopped();
        }
    }

    /**
     * Takes whole seconds: 125 gives 02:05, and 3725 gives 1:02:05, since hours appear only when
     * nonzero.
     */
    private String stringForTime(long totalSeconds) {
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;

        mFormatBuilder.setLength(0);
        return hours > 0 ? String.format("%d:%02d:%02d", hours, minutes, seconds) :
                String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * Updates the bar and labels only while playing and not dragging, and returns the current
     * position in milliseconds, or 0 when it skips the update.
     */
    private int setProgress(boolean isTimerTick) {
        int position = 0;
        if (mPlayer != null && !mDragging && audioObject != null && mPlayer.isPlaying()) {
            int currentPosition = mPlayer.getCurrentPosition();
            int duration = mPlayer.getDuration();

            // Clamping keeps the percentage at or below 100 when the reported position runs past
            // the duration.
            if (currentPosition > duration) {
                currentPosition = duration;
            }

            if (mSeekBar != null) {
                if (duration > 0) {
                    // Integer percent: 50000 ms of a 200000 ms track gives 50000 * 100 / 200000 =
                    // 25.
                    int seekbarProgress = (currentPosition * 100) / duration;
                    if (isTimerTick) {
                        // On timer ticks the thumb is animated linearly over one tick period, so
                        // it glides instead of jumping once per second.
                        ObjectAnimator progressAnimator = ObjectAnimator.ofInt(mSeekBar, "progress", seekbarProgress);
                        //API 18 can cancel existing animation
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            // setAutoCancel, available from API 18, makes the new animator cancel
                            // any earlier one still running on the same progress property.
                            progressAnimator.setAutoCancel(true);
                        }
                        progressAnimator.setDuration(sDefaultTimeout);
                        progressAnimator.setInterpolator(new LinearInterpolator());
                        progressAnimator.start();
                    } else {
                        mSeekBar.setProgress(seekbarProgress);
                    }
                    Log.d(LOG_TAG, "Setting progress to : " + seekbarProgress);
                } else {
                    Log.d(LOG_TAG, "Player duration = 0");
                }
            } else {
                Log.e(LOG_TAG, "mSeekbar is null");
            }

            if (mEndTime != null) {
                mEndTime.setText(stringForTime(duration / 1000));
            }

            if (mCurrentTime != null) {
                mCurrentTime.setText(stringForTime(currentPosition / 1000));
            }

            position = currentPosition;
        }
        return position;
    }

    /**
     * Refreshes the bar and button, then starts the progress loop. A zero timeout posts no
     * FADE_OUT message, and a nonzero one replaces any FADE_OUT already queued.
     */
    public void show(int timeout) {
        mRoot.setVisibility(View.VISIBLE);
        setProgress(false);

        if (mPauseButton != null) {
            mPauseButton.requestFocus();
        }
        updatePausePlay();

        mHandler.sendEmptyMessage(SHOW_PROGRESS);

        Message msg = mHandler.obtainMessage(FADE_OUT);
        if (timeout != 0) {
            mHandler.removeMessages(FADE_OUT);
            mHandler.sendMessageDelayed(msg, timeout);
        }
    }

    public void setDelegate(MediaControllerDelegate newDelegate) {
        delegate = newDelegate;
    }

    public void show() {
        show(sDefaultTimeout);
    }

    /**
     * Lets an owner react when playback starts or stops; mediaStopped is sent for both pause and
     * stop.
     */
    public interface MediaControllerDelegate {
        public void mediaStarted();

        public void mediaStopped();
    }
}
