package com.qualatec.android.xdoolii.ui.common;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;

import com.qualatec.android.xdoolii.R;
import com.qualatec.android.xdoolii.utils.FileUtils;
import com.qualatec.android.xdoolii.utils.Utils;

import java.io.File;

/**
 * 录音、播放。One recorder and one player for the whole process, so leaving a screen or resetting a
 * list stops whatever plays. Recordings are AMR files in FileUtils.VOICE_ABS_PATH; allName holds
 * the full path of the last one.
 */
public class Recorder {
	private static final String TAG = "Recorder";

	/** getMaxAmplitude() divided by this gives the 0..12+ level TransactActivity maps to images. */
	private static final double AMPLITUDE_STEP = 2700.0;
	private static final int PLAY_FRAME_DELAY = 300;
	private static final int[] PLAY_FRAMES = { R.drawable.bottle_receiver_voice_node_playing001,
			R.drawable.bottle_receiver_voice_node_playing002,
			R.drawable.bottle_receiver_voice_node_playing003 };

	private static Recorder instance = null;

	public String allName;

	private MediaRecorder mRecorder;
	private MediaPlayer mPlayer;

	private Handler playHandler;
	private RecordPlayListener playListener;
	private int playFrame;

	public interface RecordPlayListener {
		void onRefreshPlayVolume(int drawableResId);
	}

	private Recorder() {
	}

	public static synchronized Recorder getInstance() {
		if (instance == null) {
			instance = new Recorder();
		}
		return instance;
	}

	/**
	 * The voice bubble's label: one space step more for every 3 seconds, so a longer voice gets a
	 * wider bubble (capped at a minute).
	 */
	public static String getRecorderTimeLength(Context context, int seconds) {
		String step = context.getString(R.string.str_voice_space_step);
		StringBuilder sb = new StringBuilder(step);
		for (int i = 0; i < Math.min(seconds, 60) / 3; i++) {
			sb.append(step);
		}
		return sb.toString();
	}

	public synchronized void startRecord(String fileName) {
		stopRecord();
		new File(FileUtils.VOICE_ABS_PATH).mkdirs();
		allName = new File(FileUtils.VOICE_ABS_PATH, fileName).getAbsolutePath();
		mRecorder = new MediaRecorder();
		try {
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mRecorder.setOutputFile(allName);
			mRecorder.prepare();
			mRecorder.start();
		} catch (Exception e) {
			Utils.logw(TAG, "startRecord fail: " + e);
			mRecorder.release();
			mRecorder = null;
		}
	}

	public synchronized void stopRecord() {
		if (mRecorder == null) {
			return;
		}
		try {
			mRecorder.stop();
		} catch (RuntimeException e) {
			// stopped right after start: nothing was recorded
			Utils.logw(TAG, "stopRecord: " + e);
		}
		mRecorder.release();
		mRecorder = null;
	}

	public synchronized double getAmplitude() {
		return mRecorder == null ? 0 : mRecorder.getMaxAmplitude() / AMPLITUDE_STEP;
	}

	public synchronized boolean isPlaying() {
		return mPlayer != null && mPlayer.isPlaying();
	}

	public synchronized void startPlay(String fullPath) {
		stopPlay();
		mPlayer = new MediaPlayer();
		try {
			mPlayer.setDataSource(fullPath);
			mPlayer.prepare();
			mPlayer.start();
		} catch (Exception e) {
			Utils.logw(TAG, "startPlay fail: " + fullPath + " " + e);
			mPlayer.release();
			mPlayer = null;
		}
	}

	/**
	 * No-op when idle. A listener of playRecord gets the idle frame.
	 */
	public synchronized void stopPlay() {
		if (mPlayer != null) {
			try {
				mPlayer.stop();
			} catch (IllegalStateException e) {
				// never started
			}
			mPlayer.release();
			mPlayer = null;
		}
		endPlayListener();
	}

	/**
	 * May run on a pool thread: every onRefreshPlayVolume goes through h, which belongs to the
	 * caller's UI thread. The frames cycle while the voice plays and end on the idle frame.
	 */
	public synchronized void playRecord(Handler h, String fullPath, RecordPlayListener l) {
		startPlay(fullPath);
		playHandler = h;
		playListener = l;
		playFrame = 0;
		h.post(playVolume);
	}

	private void endPlayListener() {
		if (playListener == null) {
			return;
		}
		final RecordPlayListener l = playListener;
		playHandler.removeCallbacks(playVolume);
		playHandler.post(new Runnable() {
			@Override
			public void run() {
				l.onRefreshPlayVolume(PLAY_FRAMES[PLAY_FRAMES.length - 1]);
			}
		});
		playListener = null;
		playHandler = null;
	}

	private final Runnable playVolume = new Runnable() {
		@Override
		public void run() {
			synchronized (Recorder.this) {
				if (playListener == null) {
					return;
				}
				if (!isPlaying()) {
					endPlayListener();
					return;
				}
				playListener.onRefreshPlayVolume(PLAY_FRAMES[playFrame++ % PLAY_FRAMES.length]);
				playHandler.postDelayed(this, PLAY_FRAME_DELAY);
			}
		}
	};
}
