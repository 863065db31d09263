/*
 * A stand-in for the vendor performance agent library (com.sap.performance.android.lib), which
 * cannot be had. Written from the calls in util/logging/PerformanceLogger.java.
 */
package com.sap.performance.android.lib;

import android.content.Context;

import com.sap.performance.android.lib.intervals.IntervalsType;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The performance agent: one per process. Intervals are timed with System.nanoTime; a finished
 * step is reported to the log and/or appended to a CSV file with the columns
 * application, step, step start (epoch ms), step duration (ms), interval, interval type,
 * interval duration (ms). Intervals still open when their step stops are not reported.
 */
public final class PerformanceAgentImpl implements PerformanceAgent {

	private static final Logger logger = Logger.getLogger(PerformanceAgentImpl.class.getName());

	private static final String CSV_HEADER =
			"Application,InteractionStep,StepStart,StepDurationMs,Interval,IntervalType,IntervalDurationMs";

	private static PerformanceAgentImpl instance;

	private Context context;
	private String applicationName;
	private boolean reportToLog;
	private boolean reportToCsv;
	private String csvPath;

	/** The running step, or null. */
	private String currentStep;
	private long currentStepStartMillis;
	private long currentStepStartNanos;
	/** Intervals started and not yet stopped, by key. */
	private final Map<String, Interval> openIntervals = new HashMap<String, Interval>();
	/** Intervals of the running step that have been stopped, in the order they stopped. */
	private final List<Interval> finishedIntervals = new ArrayList<Interval>();

	private PerformanceAgentImpl() {
	}

	/**
	 * @return the agent of this process
	 */
	public static synchronized PerformanceAgent getInstance() {
		if (instance == null) {
			instance = new PerformanceAgentImpl();
		}
		return instance;
	}

	@Override
	public synchronized void setContext(Context context) {
		this.context = context;
	}

	@Override
	public synchronized void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	@Override
	public synchronized void setReportingBehaviour(boolean reportToLog, boolean reportToCsv, String csvPath) {
		this.reportToLog = reportToLog;
		this.reportToCsv = reportToCsv;
		this.csvPath = csvPath;
	}

	@Override
	public synchronized void startInteractionStep(String name) {
		if (currentStep != null) {
			return;
		}
		currentStep = name;
		currentStepStartMillis = System.currentTimeMillis();
		currentStepStartNanos = System.nanoTime();
		openIntervals.clear();
		finishedIntervals.clear();
	}

	@Override
	public synchronized void stopInteractionStep() {
		if (currentStep == null) {
			return;
		}
		long stepDurationMillis = (System.nanoTime() - currentStepStartNanos) / 1000000L;
		List<Interval> intervals = new ArrayList<Interval>(finishedIntervals);
		String step = currentStep;
		currentStep = null;
		openIntervals.clear();
		finishedIntervals.clear();

		if (reportToLog) {
			logger.info("Interaction step " + step + " took " + stepDurationMillis + " ms, " + intervals.size()
					+ " intervals");
			for (Interval interval : intervals) {
				logger.info("   " + interval.key + " (" + interval.type + ") took " + interval.durationMillis() + " ms");
			}
		}
		if (reportToCsv && csvPath != null) {
			appendCsv(step, stepDurationMillis, intervals);
		}
	}

	@Override
	public synchronized void startInterval(String key, IntervalsType type) {
		if (currentStep == null || key == null) {
			return;
		}
		openIntervals.put(key, new Interval(key, type, System.nanoTime()));
	}

	@Override
	public synchronized void stopInterval(String key) {
		Interval interval = openIntervals.remove(key);
		if (interval == null) {
			return;
		}
		interval.stopNanos = System.nanoTime();
		finishedIntervals.add(interval);
	}

	private void appendCsv(String step, long stepDurationMillis, List<Interval> intervals) {
		File file = new File(csvPath);
		File dir = file.getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		boolean newFile = !file.exists() || file.length() == 0L;
		Writer writer = null;
		try {
			writer = new FileWriter(file, true);
			if (newFile) {
				writer.write(CSV_HEADER);
				writer.write('\n');
			}
			for (Interval interval : intervals) {
				writer.write(csv(applicationName));
				writer.write(',');
				writer.write(csv(step));
				writer.write(',');
				writer.write(Long.toString(currentStepStartMillis));
				writer.write(',');
				writer.write(Long.toString(stepDurationMillis));
				writer.write(',');
				writer.write(csv(interval.key));
				writer.write(',');
				writer.write(csv(interval.type == null ? null : interval.type.name()));
				writer.write(',');
				writer.write(Long.toString(interval.durationMillis()));
				writer.write('\n');
			}
		} catch (IOException e) {
			logger.log(Level.WARNING, "Could not write performance report to " + csvPath, e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					logger.log(Level.WARNING, "Could not close performance report " + csvPath, e);
				}
			}
		}
	}

	/** Quotes a CSV field when it holds a comma, quote or line break. */
	private static String csv(String value) {
		if (value == null) {
			return "";
		}
		if (value.indexOf(',') < 0 && value.indexOf('"') < 0 && value.indexOf('\n') < 0 && value.indexOf('\r') < 0) {
			return value;
		}
		return '"' + value.replace("\"", "\"\"") + '"';
	}

	private static final class Interval {
		final String key;
		final IntervalsType type;
		final long startNanos;
		long stopNanos;

		Interval(String key, IntervalsType type, long startNanos) {
			this.key = key;
			this.type = type;
			this.startNanos = startNanos;
		}

		long durationMillis() {
			return (stopNanos - startNanos) / 1000000L;
		}
	}
}
