/*
 * Records an audio clip while the user toggles the record button, scales a circle with the live
 * amplitude, then prepares a MediaPlayer for the finished clip and returns its file name to the
 * caller. record() flips the recording flag and either starts RecordAudioTask or stops the
 * recorder and starts SetupPlaybackTask. RecordAudioTask deletes the previous clip, starts the
 * recorder under a random UUID name and polls amplitude until the flag clears. SetupPlaybackTask
 * builds a player on a pool thread and hands it to the playback holder. The flag, the recorder and
 * the player field are shared between the UI thread and these tasks.
 */
package com.sap.mobile.healthcare.commons.capture.audio;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.sap.mobile.healthcare.commons.PooledAsyncTask;
import com.sap.mobile.healthcare.commons.R;
import com.sap.mobile.healthcare.util.logging.SAPLogManager;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.io.File;
import java.util.UUID;

public class RecordDialogActivity extends Activity {
	/**
	 * Key under which use() returns mediaRecorder.getRecordFileName() in the result intent.
	 */
	public static final String IE_KEY_RECORDED_FILENAME = "recorded_filename";

	private static final SAPLogger logger = SAPLogManager.getCategoryLogger(RecordDialogActivity.class);
	
	private MediaRecorderWrapper mediaRecorder;
	
	private View whiteCircleBack; 
	private ImageView scaleView; 
	private ImageView circleCenter; 
	private ImageView icon; 
	/**
	 * Read by RecordAudioTask's polling loop on a pool thread to know when to stop; changed by
	 * record() and by the failure path in RecordAudioTask.onPostExecute.
	 */
	private boolean recording = false; 
	private ProgressBar audioProgress; 
	private View audioControlsView;
	private AudioPlaybackViewHolder playback = null;
	
	/**
	 * Running average of the amplitude-driven scale; each update moves it halfway toward the new
	 * value, starting from 1.0.
	 */
	private float scaleETA = 1.0f; 
	
	/**
	 * Set by SetupPlaybackTask and passed to playback; record() nulls it after playback.reset().
	 */
	private MediaPlayer player;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {

    	super.onCreate(savedInstanceState);
        setContentView(R.layout.record_dialog_activity);
        
        mediaRecorder = new MediaRecorderWrapper(this);
        
        scaleView = (ImageView)findViewById(R.id.circle);
        circleCenter = (ImageView)findViewById(R.id.circle_center);
        icon = (ImageView)findViewById(R.id.icon);
        whiteCircleBack = findViewById(R.id.circle_back);     
        audioProgress = (ProgressBar)findViewById(R.id.audio_progress); 
        
        audioProgress.setSecondaryProgress(0); 
        
        audioControlsView = findViewById(R.id.playback_control); 

        audioControlsView.setVisibility(View.GONE);
        playback = new AudioPlaybackViewHolder(audioControlsView); 
        
        // Only swaps the pressed and released icon and forwards the event to circleCenter while
        // idle; while recording it returns false, so the event is not consumed here.
        icon.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = false; 
				if(!recording) {
					if(event.getAction() == MotionEvent.ACTION_DOWN) {
						//on press down. 
						icon.setImageResource(R.drawable.record_press);
						circleCenter.onTouchEvent(event); 
						ret = true; 
					}
					else if(event.getAction() == MotionEvent.ACTION_UP) {
						//on release. 
						icon.setImageResource(R.drawable.record);
						circleCenter.onTouchEvent(event);
						ret = true; 
					}
				}
				
				return ret; 
			}
		});
        
        // Both rings start invisible; record() fades and scales them in when recording begins.
        whiteCircleBack.setAlpha(0.0f);
        scaleView.setAlpha(0.0f); 
    }
    
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		try {
			// Nulling mediaRecorder lets RecordAudioTask.onPostExecute skip its failure reset once
			// the screen is gone; exceptions from stopping or releasing are only logged.
			mediaRecorder.stop();
			mediaRecorder.release();
			mediaRecorder = null;
			if (player != null) 
				player.release();
		}  catch (IllegalStateException e) {
			logger.debug("Unexpected behaviour", e);
		} catch (Exception e) {
			logger.debug("Unexpected behaviour", e);
		}
		
		super.onDestroy();
	}
	
	public void cancel(View v) {
    	// The simple name is a file in the app's private files directory, so deleteFile removes
    	// the clip before closing without setting a result.
    	String file = mediaRecorder.getSimpleFileName();
    	if(file != null)
    		deleteFile(file);
		finish();
	}
	
	public void use(View v) {
		// record(null) toggles recording off, which stops the recorder before its file name goes
		// into the result.
		if(recording) {
			record(null); 
		}
		
		// The launching intent is reused as the result intent.
		Intent intent = getIntent();
        intent.putExtra(RecordDialogActivity.IE_KEY_RECORDED_FILENAME, mediaRecorder.getRecordFileName());
        setResult(RESULT_OK, intent);
		
		finish();
	}
	
	public void record(View v) {
		// The ternaries below pick their resources from the new state.
		recording = !recording; 
		icon.setImageResource(recording ? R.drawable.record_active : R.drawable.record); 
		
		circleCenter.setImageResource(recording ? R.drawable.audio_circle_center : R.drawable.audio_circle_center_dark);
		
		if(recording) {
			//remove old recording. 
			logger.info("Starting new recordaudio task");
			
			//stop playback. 
			playback.reset();
			// reset() released the player that this activity shares with the holder.
			player = null;
			
			RecordAudioTask rat = new RecordAudioTask(); 
			
			// Runs on the shared pool so the polling loop does not block the UI thread.
			rat.executeOnExecutor(PooledAsyncTask.getThreadPoolExecutor()); 
			
			onRecordingStarted(); 
			
			audioControlsView.setVisibility(View.GONE);
			scaleView.setAlpha(0.0f);
			scaleView.animate().alpha(1.0f).setListener(null); 
			
			whiteCircleBack.setAlpha(1.0f);
			whiteCircleBack.setScaleX(0.0f); 
			whiteCircleBack.setScaleY(0.0f);
			// The white circle grows from zero to full size in 200 ms while scaleView fades in.
			whiteCircleBack.animate().scaleX(1.0f).scaleY(1.0f).setDuration(200);
		} else {
			logger.info("Stopping media recorder");
			// The recorder stops on the UI thread; the player is then built on a pool thread by
			// SetupPlaybackTask.
			mediaRecorder.stop();
			onRecordingStopped(); 
			
			scaleView.animate().alpha(0.0f); 
			whiteCircleBack.animate().scaleX(0.0f).scaleY(0.0f).setDuration(800);
		}
	}
	
	private void onRecordingStarted() {

	}
	
	private class RecordAudioTask extends PooledAsyncTask<Void, Double, Void> {

		/**
		 * Set when the recorder did not start.
		 */
		private boolean failed = false;

		@Override
		protected void onProgressUpdate(Double... values) {
			super.onProgressUpdate(values);
			
			// Only the last value of the batch is kept.
			double v = 0;
			for(double d : values)
				v = d; 
			
			// Scale grows with the square of the amplitude, for example 1.0 gives 1.22, 0.5 gives
			// 1.055 and 3.0 gives 2.98, which is capped at 2.4.
			float scale = 1.0f + (float)(v * v) * 0.22f; 
			if(scale > 2.4f)
				scale = 2.4f; 
			
			scaleETA = (scaleETA + scale) / 2.0f; 
			
			// Example: from 1.0 a scale of 1.22 averages to 1.11, above 1.07, so the circle
			// animates to 1.22; a scale of 1.055 averages to 1.0275, so the circle rests at 1.02.
			if(scaleETA > 1.07f) 
				scaleView.animate().scaleX(scale).scaleY(scale).setDuration(100); 
			else 
				scaleView.animate().scaleX(1.02f).scaleY(1.02f).setDuration(50);
			
		}

		@Override
		protected Void doInBackground(Void... params) {
			
			try {
				// In record(), playback.reset() has already released the shared player and the field is cleared.
				if(player != null) {
					if(player.isPlaying()) {
						logger.info("Player is playing");
						player.stop(); 
						logger.info("Player stopped");
						player.release(); 
						logger.info("Player is released"); 
					}
				}
				
				player = null;  		
			
				String file = mediaRecorder.getSimpleFileName();
		    	if(file != null) {
		    		// Context.deleteFile also returns false when no such file exists, so the
		    		// warning can appear with no earlier clip on disk.
		    		boolean res = deleteFile(file); 
		    		if(!res)
		    			logger.warning("Could not delete old recording: " + file); 
		    	}
		    	
		    	//start recording... 
		    	String rndname = String.valueOf(UUID.randomUUID()); 
		    	
		    	mediaRecorder.start(rndname);
		    	// When the recorder did not start, the loop is skipped and onPostExecute resets
		    	// the UI.
		    	failed = !mediaRecorder.isRunning();
		    	
		    	double amp = 0;
		    	// Polls about every 50 ms until record() clears the flag or the recorder did not
		    	// start; an interrupt just shortens one wait.
		    	while(recording && !failed) {
		    		amp = mediaRecorder.getAmplitudeEMA();
		    		// Each value reaches onProgressUpdate on the UI thread.
		    		publishProgress(amp); 
		    		
		    		try {
		    			//FIXME const
		    			Thread.sleep(50);
		    		} catch (InterruptedException e) {
		    			//no matter...
		    		}
		    	}
		    	
				
			} catch (RuntimeException e) {
				logger.error("issue during recording", e); 
				failed = true;
			} catch (Exception e) {
				logger.error("issue during recording", e); 
				failed = true;
			}
			
			return null; 

		}
		
		@Override
		protected void onPostExecute(Void result) {
			// A recorder that failed while the screen still records (onDestroy clears mediaRecorder):
			// the screen leaves the recording state, and there is no clip to play back.
			if(failed && recording && mediaRecorder != null) {
				// Same UI reset as the stop branch of record(), but without starting
				// SetupPlaybackTask.
				recording = false;
				mediaRecorder.stop();
				icon.setImageResource(R.drawable.record);
				circleCenter.setImageResource(R.drawable.audio_circle_center_dark);
				scaleView.animate().alpha(0.0f);
				whiteCircleBack.animate().scaleX(0.0f).scaleY(0.0f).setDuration(800);
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		
	}
	
	private void onRecordingStopped() {
		//setup playback. 
		
		SetupPlaybackTask spt = new SetupPlaybackTask(); 
		spt.executeOnExecutor(PooledAsyncTask.getThreadPoolExecutor()); 
	}
	
	

	
	public class SetupPlaybackTask extends PooledAsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			
			// Cleared first so a failed creation leaves null, which onPostExecute reports.
			player = null; 
			try {
				String fileName = mediaRecorder.getRecordFileName();
				
			    // Figure out the filename
			    File file = getFileStreamPath(mediaRecorder.getSimpleFileName());
			    if (file.exists()) {
			        // With ownerOnly false, read permission is granted to all users, not only the
			        // owner.
			        file.setReadable(true, false);
			        
			        logger.debug("Setting file permissions to readable");
			    }
				
			    Uri uri = Uri.parse(fileName);
		    	logger.info("filename is: " + mediaRecorder.getRecordFileName() + " uri is: " + uri);
				// MediaPlayer.create returns null rather than throwing when the player cannot be
				// created.
				player = MediaPlayer.create(RecordDialogActivity.this, uri);
				
			} catch (IllegalArgumentException e) {
				logger.error("PLAYBACK, ILLEGAL ARGUMENT " + e); 
			} catch (SecurityException e) {
				logger.error("PLAYBACK, SECURITY EXCEPTION " + e);
			} catch (IllegalStateException e) {
				logger.error("PLAYBACK, ILLEGAL STATE " + e);
			}
			return null;
		}
		
		
		@Override
		protected void onPostExecute(Void result) {
			// Null after a failed create or a caught exception; the playback controls then stay
			// hidden.
			if(player != null) {
				playback.setPlayer(player);
				
				audioControlsView.setVisibility(View.VISIBLE);
			} else {
				logger.error("Player is not ready!!"); 
			}
			
			super.onPostExecute(result);
		}
	}

}
