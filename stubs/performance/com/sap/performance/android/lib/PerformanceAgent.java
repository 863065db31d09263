/*
 * A stand-in for the vendor performance agent library (com.sap.performance.android.lib), which
 * cannot be had. Written from the calls in util/logging/PerformanceLogger.java.
 */
package com.sap.performance.android.lib;

import android.content.Context;

import com.sap.performance.android.lib.intervals.IntervalsType;

/**
 * Times interaction steps (e.g. a button click and everything it causes) and the intervals
 * measured inside them, and reports them.
 */
public interface PerformanceAgent {

	/**
	 * @param context the context of the application measured
	 */
	void setContext(Context context);

	/**
	 * @param applicationName the name the reports are written under
	 */
	void setApplicationName(String applicationName);

	/**
	 * Sets how finished interaction steps are reported.
	 *
	 * @param reportToLog true to write a summary of each step to the log
	 * @param reportToCsv true to append one row per interval of each step to the CSV file
	 * @param csvPath     the path of the CSV file
	 */
	void setReportingBehaviour(boolean reportToLog, boolean reportToCsv, String csvPath);

	/**
	 * Starts an interaction step; ignored while another one is running.
	 *
	 * @param name the name of the step
	 */
	void startInteractionStep(String name);

	/**
	 * Stops the running interaction step and reports it.
	 */
	void stopInteractionStep();

	/**
	 * Starts an interval of the running interaction step.
	 *
	 * @param key  the key the interval is stopped by
	 * @param type what the interval measures
	 */
	void startInterval(String key, IntervalsType type);

	/**
	 * Stops the interval started under the key; unknown keys are ignored.
	 *
	 * @param key the key given to {@link #startInterval(String, IntervalsType)}
	 */
	void stopInterval(String key);
}
