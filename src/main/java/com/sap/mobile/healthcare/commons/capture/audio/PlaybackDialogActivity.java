/*
 * Shows the playback panel for the audio file whose path comes in the launching intent's extra.
 * onCreate loads the file into a MediaPlayer and hands it to an AudioPlaybackViewHolder. The
 * activity keeps its own reference to the same player, and onDestroy stops and releases it.
 */
package com.sap.mobile.healthcare.commons.capture.audio;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;

import com.sap.mobile.healthcare.commons.R;
import com.sap.mobile.healthcare.util.logging.SAPLogManager;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The Class PlaybackDialogActivity.
 */
public class PlaybackDialogActivity extends Activity {
	
	/** IE_KEY_PLAYBACK_FILENAME : Intent extras key for filename for the audio */
	public static final String IE_KEY_PLAYBACK_FILENAME = "playback_filename";
	private AudioPlaybackViewHolder playback = null;
	private MediaPlayer player = null;
	private final static SAPLogger logger = SAPLogManager.getCategoryLogger(PlaybackDialogActivity.class);
	
	
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playback_dialog_activity);
		String filename = getIntent().getStringExtra(IE_KEY_PLAYBACK_FILENAME);
		View audioControlsView = findViewById(R.id.playback_control);
		playback = new AudioPlaybackViewHolder(audioControlsView);
		// Set to OK with the original intent before loading, so the caller gets OK even if the
		// file fails to load.
		setResult(Activity.RESULT_OK, getIntent());
		FileInputStream input = null;
		try {
			// Any caught failure skips setPlayer, which leaves the holder's player null, so its
			// play button returns early.
			input = new FileInputStream(filename);
			player = new MediaPlayer();
			player.setDataSource(input.getFD());
			player.prepare();
			playback.setPlayer(player);
		} catch (IllegalArgumentException e) {
			logger.error("ILLEGAL ARGUMENT ", e);
		} catch (SecurityException e) {
			logger.error("SECURITY EXCEPTION ", e);
		} catch (IllegalStateException e) {
			logger.error("Illegal State ", e);
		} catch (FileNotFoundException e) {
			logger.error("FileNotFoundException: ",e);
		} catch (IOException e) {
			logger.error("IOException: ",e);
		} finally {
			// The stream is closed in every case, after the data source is set or after loading
			// fails.
			if (input != null){
				try {
					input.close();
				} catch (IOException e) {
					logger.error("IOException: ",e);
				}
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// The player may exist without being prepared if prepare failed; stop is called only while
		// it is playing, and release always follows.
		if(player != null){
			if(player.isPlaying()) {				
				player.stop();
			}
			player.release();
		}
		super.onDestroy();
	}
	

}
