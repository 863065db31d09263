package com.sap.mobile.healthcare.commons.capture.audio;

import android.content.Context;
import android.media.MediaRecorder;

import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.io.IOException;

/**
 * Wrapper for Android MediaRecorder. Provides auto recording start functions, record aiming at
 * recording audio sample for later playback at the calling application.
 */
public class MediaRecorderWrapper implements MediaRecorder.OnInfoListener {

	/**
	 * Weight of the newest amplitude sample; 0.6 makes the average follow changes quickly while
	 * damping single peaks.
	 */
	private static final double EMA_FILTER = 0.6;
	private static final SAPLogger logger = SAPLogger.getCategoryLogger(MediaRecorderWrapper.class);
	private MediaRecorder mRecorder = null;
	private double mEMA = 0.0;
	private String recordFileName = null;
	private Context ctx;
	private String simpleFileName;
	
	public MediaRecorderWrapper(Context ctx ){
		this.ctx = ctx;
	}

	/**
	 * Starts recording into the given file inside the app's files directory.
	 */
	public void start(final String filename) {
		this.simpleFileName = filename;
		// The path is stored even when a recording is already running, so it can name a file
		// nothing was written to.
		recordFileName = ctx.getFilesDir().getAbsolutePath();
		recordFileName = new StringBuilder(recordFileName).append("/").append(filename).toString();
		// A second start while recording keeps the current recorder and ignores the new file name.
		if (mRecorder == null) {
			mRecorder = new MediaRecorder();
			mRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			// Encoder settings are set after the output format, as MediaRecorder expects.
			mRecorder.setAudioEncodingBitRate(160000);
			mRecorder.setAudioSamplingRate(96000);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			logger.info("Started new recording at " + recordFileName);

			mRecorder.setOutputFile(recordFileName);

			try {
				mRecorder.setOnInfoListener(this);
				mRecorder.prepare();

				logger.info("Start audio recording!");
				mRecorder.start();
				// Restarts the average so values from a previous recording do not leak in.
				mEMA = 0.0;
			} catch (IllegalStateException e) {
				logger.error("Error! IllegalStateException in Audio Recording.", e);
				mRecorder.release();
				mRecorder = null;
			} catch (IOException e) {
				logger.error("Error! IOException in Audio Recording.", e);
				mRecorder.release();
				mRecorder = null;
			}
		}
	}

	/**
	 * Get state of the recorder.
	 * 
	 * @return boolean specifying the status of the recorder
	 */
	public boolean isRunning() {
		return (mRecorder != null);
	}

	/**
	 * Frees up maximum resources by releasing media recorder. Be aware: The media recorder
	 * can not be restarted / used once it's resources are released!
	 */
	public void release() {
		// mRecorder is not cleared here, so isRunning still reports true after release.
		if (mRecorder != null) {
			mRecorder.release();
			logger.info("Releasing media recorder. Be aware that this recorder can now longer be restarted!!");
		}
	}

	/**
	 * @return String containing name of the recorded file (full path and file itself)
	 */
	public String getRecordFileName() {
		return recordFileName;
	}

	/**
	 * Stops and resets the recorder.
	 */
	public void stop() {
		if (mRecorder != null) {
			try {
				mRecorder.stop();
				mRecorder.reset();
				mRecorder.release();
				// Released and cleared whether or not stop succeeds.
				mRecorder = null;
			} catch (IllegalStateException e) {
				logger.error("Error! IllegalStateException in Audio Recording.", e);
				mRecorder.release();
				mRecorder = null;
			} catch (RuntimeException e) {
				logger.error("Error! recorded file is broken", e);
				mRecorder.release();
				mRecorder = null;
			}
		}
	}

	/**
	 * @return current amplitude of the sample which is recorded. Value is normalized to 2700.0.
	 */
	public double getAmplitude() {
		try {
			// getMaxAmplitude returns the peak since its previous call, so each call consumes the
			// reading.
			if (mRecorder != null)
				return (mRecorder.getMaxAmplitude() / 2700.0);
		} catch (RuntimeException e) {
			logger.error("Error! There was a runtime exception while trying to get the amplitude of the recorder.");
		}
		return 0;
	}

	/**
	 * @return current amplitude of the sample which is recorded. Value is normalized to 2700.0
	 *         and is EMA filtered.
	 */
	public double getAmplitudeEMA() {
		double amp = getAmplitude();
		// Example: with mEMA 0.5 and a new amplitude of 1.0 the result is 0.4*0.5 + 0.6*1.0 = 0.8.
		mEMA = (1.0 - EMA_FILTER) * mEMA + EMA_FILTER * amp;
		return mEMA;
	}

	/**
	 * @return name of the file which was recorded, without path but as plain file name
	 */
	public String getSimpleFileName() {
		return simpleFileName;
	}

	/*
	 * (non-Javadoc)
	 * @see android.media.MediaRecorder.OnInfoListener#onInfo(android.media.MediaRecorder, int, int)
	 */
	@Override
	public void onInfo(MediaRecorder recorder, int what, int extra) {
		logger.info("MediaRecorder onInfoListener what: " + what + " extra: " + extra);
	}

}
