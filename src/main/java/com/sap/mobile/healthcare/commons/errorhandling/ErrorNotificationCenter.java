package com.sap.mobile.healthcare.commons.errorhandling;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.widget.Toast;

/**
 * This class provides the basic functionality for all methods to notify the user about
 * any kind of error by displaying a pop-up Toast.
 */
public enum ErrorNotificationCenter {
	INSTANCE;

	/**
	 * The context used for creating and displaying Toasts.
	 */
	private Context context;
	
	/**
	 * A handler class to ensure execution within the UI thread.
	 */
	private UIHandler handler;
	
	/**
	 * Initializes the ErrorNotificationCenter instance.
	 * This must be called first in order to be able to
	 * display any type of pop-up toasts.
	 * 
	 * @param context The context in which the error shall be displayed.
	 */
	public void initialize(Context context) {
		// The stored context outlives the caller; passing an application context keeps an Activity
		// from being held by this singleton.
		this.context = context;
		// The Handler binds to the Looper of the calling thread, so initialize must run on the UI
		// thread for the toasts to be posted there.
		this.handler = new UIHandler();
	}
	
	/**
	 * Displays an error toast with string <tt>error</tt> to the user.
	 * 
	 * @param error The error text to display.
	 */
	public void showError(String error) {
		checkProperInitialization();
		this.handler.showError(error);
	}
	
	/**
	 * Displays an error toast with string <tt>error</tt> to the user
	 * for a specific period of time.
	 * 
	 * @param error The error text to display.
	 * @param duration The time in milliseconds the toast shall be displayed.
	 */
	public void showError(String error, int duration) {
		checkProperInitialization();
		this.handler.showError(error, duration);
	}
	
	/**
	 * Displays a short error toast.
	 * 
	 * @param error The error text to display.
	 */
	private void displayError(String error) {
		Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
	}
	
	/**
     * Displays an error toast with string <tt>error</tt> to the user.
     *  
     * @param error The error text to display.
     * @param duration Toast.LENGTH_SHORT, Toast.LENGTH_LONG or a time in milliseconds.
     */
	private void displayError(String error, int duration) {
		// display a simple Toast with SHORT/LONG duration. 
		if (duration == Toast.LENGTH_SHORT || duration == Toast.LENGTH_LONG) {
			Toast.makeText(context, error, duration).show();
		} else {
			// Only the two Toast constants mean short/long; every other value, including 0 or
			// negative, is taken as milliseconds.
			displayErrorWithTimeDuration(error, duration);
		}
	}
	
	/**
	 * Displays an error toast for a specific period of time.
	 * 
	 * @param error The error text to display.
	 * @param duration the time in milliseconds the error message shall be displayed.
	 */
	@SuppressLint("ShowToast")
	private void displayErrorWithTimeDuration(String error, int duration) {
		// initialize a toast for the content of the error message
		final Toast toast = Toast.makeText(context, error, Toast.LENGTH_SHORT);
		
		// initialize and start a timer to display the toast for the specified duration
		CountDownTimer countDownTimer = new CountDownTimer(duration, 1000) {		
			@Override
			public void onTick(long millisUntilFinished) {            
			     toast.show();
			}		
			@Override
			public void onFinish() {
			     toast.show();
			}
		};
		
		countDownTimer.start();
		
	}
	
	/**
	 * Checks if the error center instance has been properly initialized.
	 * 
	 * @throws IllegalStateException in case {@link #initialize(Context)} has not been called or if context is null
	 */
	private void checkProperInitialization() {
		if (context == null) {
			// Fails fast so a missing initialize() shows up at the caller, not later inside a
			// posted Runnable.
			throw new IllegalStateException("Error! The Context of the ErrorNotificationCenter instance is null. "
					+ "Make sure you properly initialized the ErrorNotificationCenter before usage.");
		}
		
		if (handler == null) {
			throw new IllegalStateException("Error! The UIHandler of the ErrorNotificationCenter instance is null. "
					+ "Make sure you properly initialized the ErrorNotificationCenter before usage.");
		}
	}
	
	/**
	 * A handler class that ensures needed executions within the UI Thread.
	 */
	private class UIHandler extends Handler {
		
		/**
		 * Displays an error toast with text <tt>error</tt> at the front of the UI queue.
		 * 
		 * @param error The error text to display.
		 */
		public void showError(final String error) {
			// Front of queue lets the error be displayed before UI work already pending on the
			// handler.
			postAtFrontOfQueue(new Runnable() {
				
				@Override
				public void run() {
					displayError(error);
				}
			});
		}
		
		/**
		 * Displays an error toast with text <tt>error</tt> at the front of the UI queue.
		 * 
		 * @param error The error text to display.
		 * @param duration The time in milliseconds the toast shall be displayed.
		 */
		public void showError(final String error, final int duration) {
			postAtFrontOfQueue(new Runnable() {

				@Override
				public void run() {
					displayError(error, duration);
				}
			});
		}
	}
}
