/*
 * Binds a MediaPlayer to a panel of time labels, a progress bar, play, pause, rewind and forward
 * buttons and a pulsing center view. setPlayer must be called before the controls do anything; it
 * registers this object for completion and sizes the bar at one unit per 200 ms. The play button
 * toggles the player and either starts a background PlayBackTask or flips that task's paused flag.
 * The task polls every 50 ms and pushes each tick to updateProgress on the UI thread. The task,
 * the click handlers and reset all share the player field, and reset clears it, which ends the
 * task's loop.
 */
package com.sap.mobile.healthcare.commons.capture.audio;

import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sap.mobile.healthcare.commons.R;
import com.sap.mobile.healthcare.util.logging.SAPLogManager;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.text.DecimalFormat;

/**
 * The playback panel
 */
public class AudioPlaybackViewHolder implements View.OnClickListener, MediaPlayer.OnCompletionListener {
	/**
	 * Length in ms of one half-cycle of the pulsing scale animation; with reverse repeat, a full
	 * pulse takes twice this.
	 */
	private static final long AUDIO_FEEDBACK_FREQUENCY_DURATION = 700L;
	private static final SAPLogger LOGGER = SAPLogManager.getCategoryLogger(AudioPlaybackViewHolder.class);
	private TextView timeCurrent = null;
	private TextView timeEnd = null;
	private ImageButton rewindButton = null;
	private ImageButton forwardButton = null;
	private ImageButton playButton = null;
	private ImageButton pauseButton = null;
	private ProgressBar timeProgress = null;
	/**
	 * Last value written to the progress bar, in 200 ms units of playback position.
	 */
	int currentProgress = 0;
	/**
	 * Running progress task; it is null before the first play and after onPostExecute, and skip()
	 * ignores clicks while it is null.
	 */
	PlayBackTask task = null;
	private boolean playbackVisualizationEnabled = false;
	private ScaleAnimation scaleAnim;
	private View playbackView;
	private View playbackViewBack;
	private MediaPlayer player = null;

	/**
	 * Polls the player from a background thread and forwards ticks to the UI thread; paused is
	 * read here and written from the UI thread by play() and pause().
	 */
	class PlayBackTask extends AsyncTask<Void, Void, Void> {
		public boolean paused = false;

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Runs until the position reaches the duration or reset() clears the player field;
				// exceptions from the player calls end the loop through the catches below.
				while (player != null && player.getCurrentPosition() < player.getDuration()) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
					}
					// While paused, ticks stop but the thread stays alive, checking every 100 ms;
					// clearing the player also breaks this inner loop.
					while (paused && player != null) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
					}
					publishProgress();
				}
				paused = false;
			} catch (IllegalStateException e) {
				LOGGER.error("Error! IllegalStateException in Audio Recording.", e);
			} catch (RuntimeException e) {
				LOGGER.error("Error! recorded file is broken", e);
			}
			return null;
		}

		/**
		 * Runs on the UI thread once the loop ends, whether at the end of the file, after reset or
		 * after an exception; nulling task lets the next play() start a fresh task.
		 */
		@Override
		protected void onPostExecute(Void result) {
			// hide the visualization animation
			playbackView.setAnimation(null);

			// show the play image on the play button again
			playButton.setImageResource(R.drawable.play);
			task = null;
			super.onPostExecute(result);
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			updateProgress();
		}

	};

	/**
	 * The base view must contain every id looked up here; the bar's max of 100 is replaced by
	 * setMaxTime once a player is set.
	 */
	public AudioPlaybackViewHolder(View base) {
		timeCurrent = (TextView) base.findViewById(R.id.time_current);
		timeEnd = (TextView) base.findViewById(R.id.time_end);

		rewindButton = (ImageButton) base.findViewById(R.id.rewind_button);
		pauseButton = (ImageButton) base.findViewById(R.id.pause_button);
		playButton = (ImageButton) base.findViewById(R.id.play_button);
		forwardButton = (ImageButton) base.findViewById(R.id.forward_button);

		timeProgress = (ProgressBar) base.findViewById(R.id.audio_progress);
		timeProgress.setMax(100);

		rewindButton.setOnClickListener(this);
		pauseButton.setOnClickListener(this);
		playButton.setOnClickListener(this);
		forwardButton.setOnClickListener(this);
		// Stays hidden, because the play button switches between play and pause icons itself.
		pauseButton.setVisibility(View.GONE);

		// init the playback visualization
		playbackView = base.findViewById(R.id.playback_view_center);
		playbackViewBack = base.findViewById(R.id.center_white);
		// Hidden first and then shown again by setPlaybackVisualizationEnabled(true), so the panel
		// opens with the visualization visible.
		playbackView.setVisibility(View.GONE);
		playbackViewBack.setVisibility(View.GONE);

		setPlaybackVisualizationEnabled(true);
	}

	public void setMaxTime(int duration) {
		// One progress unit per 200 ms, matching updateProgress; for example, 125000 ms gives a
		// max of 625 and an end label of 02:05.
		timeProgress.setMax(duration / 200);
		int seconds = duration / 1000;
		int sec = seconds % 60;
		int min = seconds / 60;
		DecimalFormat format = new DecimalFormat("00");
		timeEnd.setText(format.format(min) + ":" + format.format(sec));
	}

	private void setPlaybackVisualizationEnabled(boolean playbackVisualizationEnabled) {
		this.playbackVisualizationEnabled = playbackVisualizationEnabled;
		playbackViewBack.setVisibility(playbackVisualizationEnabled ? View.VISIBLE : View.GONE);
		playbackView.setVisibility(playbackVisualizationEnabled ? View.VISIBLE : View.GONE);
	}

	public void setForwardEnabled(boolean forward) {
		forwardButton.setVisibility(forward ? View.VISIBLE : View.GONE);
	}

	public void onClick(View view) {
		try {
			if (view == rewindButton) {
				rewind();
			} else if (view == pauseButton) {
				pause();
			} else if (view == playButton) {
				play();
			} else if (view == forwardButton) {
				forward();
			}
		} catch (IllegalStateException e) {
			LOGGER.error("Error! IllegalStateException in Audio Recording.", e);
		} catch (RuntimeException e) {
			LOGGER.error("Error! recorded file is broken", e);
		}
	}

	private void play() {
		if (player == null)
			return;
		try {
			// A fresh start (not playing, a task present but not paused) zeroes the bar before
			// playback begins again.
			if (player != null && !player.isPlaying() && task != null && !task.paused) {
				currentProgress = 0;
				timeProgress.setProgress(0);
			}

			// Trace: the first tap finds no task, so it starts one and starts the player; a second
			// tap while playing sets paused to true and pauses the player; a third tap finds
			// paused true, clears it and restarts the player on the same task.
			if (task != null && (player.isPlaying() || task.paused)) {
				task.paused = !task.paused ? true : false;
			} else {
				task = new PlayBackTask();
				task.execute();
				// Redraws the bar and the label from the player's current position.
				resetPlayback();
			}

			// start playback visualization only if enabled
			if (playbackVisualizationEnabled) {
				playbackView.setVisibility(View.VISIBLE);
				playbackViewBack.setVisibility(View.VISIBLE);

				// Built once, on the first play with visualization on, pivoting on the view's
				// center at that moment; the view stretches horizontally from 1x to 3x and back
				// while its height stays fixed.
				if (scaleAnim == null) {
					final float middleCircleCenterX = (playbackView.getWidth() / 2.0f);
					final float middleCircleCenterY = (playbackView.getHeight() / 2.0f);
					scaleAnim = new ScaleAnimation(1, 3, 1, 1, middleCircleCenterX, middleCircleCenterY);
					scaleAnim.setRepeatCount(Animation.INFINITE);
					scaleAnim.setInterpolator(new DecelerateInterpolator(1.3f));
					scaleAnim.setRepeatMode(Animation.REVERSE);
					scaleAnim.setDuration(AUDIO_FEEDBACK_FREQUENCY_DURATION);
				}
			}

			if (player.isPlaying()) {
				player.pause();
				playButton.setImageResource(R.drawable.play);
				if (playbackVisualizationEnabled) {
					playbackView.setAnimation(null);
				}
			} else {
				player.start();
				playButton.setImageResource(R.drawable.pause);
				if (playbackVisualizationEnabled) {
					playbackView.setAnimation(scaleAnim);
				}
			}
		} catch (IllegalStateException e) {
			LOGGER.error("Error! IllegalStateException in Audio Recording.", e);
		} catch (RuntimeException e) {
			LOGGER.error("Error! recorded file is broken", e);
		}
	}

	/**
	 * Only sets the task's paused flag, which stops the progress ticks; the player itself is not
	 * paused here.
	 */
	private void pause() {
		if (player == null) {
			return;
		}

		if (task != null)
			task.paused = true;
	}

	private void rewind() {
		// Jumps one twelfth of the length, for example 5000 ms in a 60000 ms file.
		int jump = player.getDuration() / 12;
		skip(-jump);
	}

	private void forward() {
		int jump = player.getDuration() / 12;
		skip(jump);
	}

	private void skip(int jump) {
		if (player == null)
			return;
		try {
			// Seeking applies only while a task exists and the player is playing; otherwise the
			// click does nothing.
			if (task == null || !player.isPlaying())
				return;
			int current = player.getCurrentPosition() + jump;
			if (current < 0)
				current = 0;
			// A target past the end moves to one second before the end: at 58000 ms with a 5000 ms
			// jump in a 60000 ms file, 63000 becomes 59000.
			if (current > player.getDuration())
				current = player.getDuration() - 1000;
			player.seekTo(current);
			// Redraws at once instead of waiting for the next 50 ms tick.
			updateProgress();
		} catch (Exception e) {
			LOGGER.info("issue during player control");
			return;
		}
	}

	public MediaPlayer getPlayer() {
		return player;
	}

	/**
	 * Does not release an earlier player; null only clears the field, so later controls return
	 * early.
	 */
	public void setPlayer(MediaPlayer player) {
		this.player = player;
		if (player != null) {
			try {
				this.player.setOnCompletionListener(this);
				setMaxTime(this.player.getDuration());
			} catch (IllegalStateException e) {
				LOGGER.error("Error! IllegalStateException in Audio Recording.", e);
			} catch (RuntimeException e) {
				LOGGER.error("Error! recorded file is broken", e);
			}
		}
	}

	/**
	 * Called by the player at the end of the file; the bar is redrawn from the final position, and
	 * onPostExecute is left to clear task.
	 */
	public void onCompletion(MediaPlayer mp) {
		playButton.setImageResource(R.drawable.play);
		// hide the visualization animation
		playbackView.setAnimation(null);
		resetPlayback();
	}

	private void resetPlayback() {
		if(player == null)
			return;
		// Overwritten at once by updateProgress, which recomputes the value from the position.
		currentProgress = 0;

		updateProgress();
	}

	private void updateProgress() {
		try {
			if(player == null)
				return;
			// Uses the same 200 ms unit as setMaxTime so that the bar and its max agree; for
			// example, 61500 ms gives progress 307 and the label 01:01.
			currentProgress = (int) (player.getCurrentPosition() / 200);
			timeProgress.setProgress(currentProgress);
			int seconds = (int) player.getCurrentPosition() / 1000;
			int sec = seconds % 60;
			int min = seconds / 60;
			DecimalFormat format = new DecimalFormat("00");
			timeCurrent.setText(format.format(min) + ":" + format.format(sec));
		} catch (IllegalStateException e) {
			LOGGER.error("Error! IllegalStateException in Audio Recording.", e);
		} catch (RuntimeException e) {
			LOGGER.error("Error! recorded file is broken", e);
		} catch (Exception e) {
			LOGGER.info("issue during player control");
			return;
		}
	}

	public void reset() {
		try {
			// Only a player that is playing is stopped here; any player is released and the field is
			// cleared in every case.
			if (player != null) {
				if (player.isPlaying()) {
					LOGGER.info("Player is playing");
					player.stop();
					LOGGER.info("Player stopped");
				}
				player.release();
				LOGGER.info("Player is released");
			}

		} catch (IllegalStateException e) {
			LOGGER.error("Error! IllegalStateException in Audio Recording.", e);
		} catch (RuntimeException e) {
			LOGGER.error("Error! recorded file is broken", e);
		} catch (Exception e) {
			LOGGER.info("issue during player stopping");
		}
		// Cleared outside the try so the field is null even after a failed stop or release; this
		// also ends a running task's polling loop.
		player = null;

	}
}
