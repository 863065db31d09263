package com.sap.mobile.healthcare.util.logging;

import android.content.Context;

import com.sap.performance.android.lib.PerformanceAgent;
import com.sap.performance.android.lib.PerformanceAgentImpl;
import com.sap.performance.android.lib.intervals.IntervalsType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

/**
 * Process-wide collector that groups timed measurements into interaction steps and forwards them
 * to the PerformanceAgent; only one step can be open at a time.
 */
public final class PerformanceLogger {
	private static final SAPLogger loc = SAPLogManager.getPerformanceLogger(PerformanceLogger.class);

	private static PerformanceLogger instance = null;
	private static final java.util.logging.Level DEFAULT_LOG_LEVEL = Level.INFO;

	private PerformanceAgent performanceAgent;
	private boolean enabled = false;

	private String currentInteractionStep = null;
	/**
	 * Cleared at the start of each step; measurements started outside a step are still added here
	 * and end up in the next step's totals.
	 */
	private final List<MeasurementImpl> measurementsOfCurentInteractionStep = new Vector<PerformanceLogger.MeasurementImpl>(0);
	private long interactionStepStart = -1L;
	private InteractionStepListener interactionStepListener = null;

	private final AtomicLong measruementKeyCounter = new AtomicLong();
	/**
	 * Returned when logging is disabled or the type is null; its null key makes stopMeasurement
	 * ignore it.
	 */
	private final Measurement defaultMeasurement = new MeasurementImpl(null, null) ;


	public static enum MeasurementType {
		HttpRequest (IntervalsType.HttpRequest, 3000L),
		Parsing (IntervalsType.Parsing, 100L),
		PersistenceRead (IntervalsType.PersistenceRead, 100L),
		PersistenceWrite (IntervalsType.PersistenceWrite, 200L);


		private final IntervalsType intervalsType;
		private final long maxExpectedDuration;
		/**
		 * Counts measurements started per type since the last step start; used as the divisor for
		 * the average in stopInteractionStep.
		 */
		private final AtomicLong sequenceNumber;

		private MeasurementType(IntervalsType intervalsType, long maxExpectedDuration) {
			this.intervalsType = intervalsType;
			this.maxExpectedDuration = maxExpectedDuration;
			this.sequenceNumber = new AtomicLong();
		}

		IntervalsType getIntervalsType() {
			return intervalsType;
		}
	}

	public static interface Measurement {}

	// Singleton
	private PerformanceLogger() {}

	/**
	 * Get this shared instance of the performance logger
	 *
	 * @return the instance
	 */
	public final static synchronized PerformanceLogger getInstance() {
		if (instance == null) {
			instance = new PerformanceLogger();
		}
		return instance;
	}

	/**
	 * Set an {@link InteractionStepListener} that listens to the start and stop of interaction steps
	 *
	 * @param listener
	 */
	public void setInteractionStepListner(final InteractionStepListener listener) {
		interactionStepListener = listener;
	}

	/**
	 * Return the name of the current interaction step or null if none is running
	 *
	 * @return the name of the current interaction step or null if none is running
	 */
	public String getCurrentInteractionStep() {
		return currentInteractionStep;
	}

	/**
	 * Runs only once; later enables keep the first agent, context and CSV path.
	 */
	private final void initPerformanceAgent(final Context ctx) {
		if (performanceAgent == null) {
			performanceAgent = PerformanceAgentImpl.getInstance();
			performanceAgent.setContext(ctx);
			performanceAgent.setApplicationName("com.sap.mobile.healthcare.emr");
			
			File performanceAgentFile = new File(SAPLogManager.getPerformanceLogDirectory(), "performanceLog.csv");
			performanceAgent.setReportingBehaviour(true, true, performanceAgentFile.getAbsolutePath());
		}		
	}
	
	/**
	 * Enable or disable the creation of measurements. When performance logging is enabled the performance agent
	 * is initialised and the level of the performance logger is reset to {@link #DEFAULT_LOG_LEVEL}.
	 *
	 * @param enabled
	 */
	public void setEnabled(final Context ctx, final boolean enabled) {
		this.enabled = enabled;

		if (enabled){
			initPerformanceAgent(ctx);
			// reset log level of the performance logger
			loc.setLevel(DEFAULT_LOG_LEVEL);
		}
	}

	/**
	 * Return whether performance logging is enabled.
	 *
	 * @return
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Start a new interaction step like a back button click or a scroll event.
	 * All network and database related measurements here on, will be counted against the interaction step
	 * until {@link #stopInteractionStep()} is called. The call is ignored while another step is running.
	 *
	 * @param name the name of the interaction step
	 */
	public void startInteractionStep(final String name) {
		if (enabled) {
			synchronized (this) {
				if (currentInteractionStep == null) {
					currentInteractionStep = name;
					// reset all counters
					for (final MeasurementType measureType : MeasurementType.values()) {
						// Counters are shared enum state, so they are reset per step rather than
						// per logger.
						measureType.sequenceNumber.set(0L);
					}
					measurementsOfCurentInteractionStep.clear();
					loc.logp(DEFAULT_LOG_LEVEL, PerformanceLogger.class.getName(), "startInteractionStep", "Starting new interaction step " + name);
					performanceAgent.startInteractionStep(name);
					// start the interval spanning the whole interaction step
					performanceAgent.startInterval("Total", IntervalsType.EndToEnd);
					interactionStepStart = System.currentTimeMillis();

					// call listener (if any)
					final InteractionStepListener currentListener = interactionStepListener;
					if (currentListener != null) {
						currentListener.onInteractionStepStarted(name);
					}
				}
			}
		}
	}

	/**
	 * Stops an ongoing interaction step and logs its aggregated results.
	 * Any new measurements won't be associated with the stopped interaction step.
	 * <p>
	 * If no interaction step is running the call will be ignored and an error printed into the log
	 */
	public void stopInteractionStep() {
		if (enabled) {
			// This method does not take the lock that startInteractionStep holds; the local copy
			// keeps the name stable for the log and the listener.
			final String interactionStep = currentInteractionStep;
			if (interactionStep == null) {
				loc.error("stopInteractionStep called while there is a no pending one");
				return;
			}

			final long duraction = System.currentTimeMillis() - interactionStepStart;
			loc.logp(DEFAULT_LOG_LEVEL, PerformanceLogger.class.getName(), "stopInteractionStep", "Interaction Step stopped: " + interactionStep + " after "
					+ duraction + " ms");
			
			currentInteractionStep = null;
			
			performanceAgent.stopInterval("Total"); // stop the whole interval
			performanceAgent.stopInteractionStep();

			// A copy is aggregated so concurrent adds to the Vector do not disturb the iteration.
			Map<MeasurementType, Long> durations = aggregateMeasurements(new ArrayList<MeasurementImpl>(measurementsOfCurentInteractionStep));
			for (MeasurementType measureType : MeasurementType.values()) {
				Long typeDuration = durations.get(measureType);
				if (typeDuration == null) {
					typeDuration = new Long(0L);
				}
				final long typeCounter  = measureType.sequenceNumber.get();
				long l;
				// Average is integer division, e.g. 250 ms over 3 measurements logs 83 ms; zero
				// counts log 0 to avoid division by zero.
				if (typeCounter > 0L) {
					l = typeDuration.longValue()/typeCounter;
				}
				else {
					l = 0L;
				}

				loc.logp(DEFAULT_LOG_LEVEL, PerformanceLogger.class.getName(), "stopInteractionStep", "   * Measure Type " + measureType + " Counter = " + measureType.sequenceNumber + " |  Duration = " + typeDuration + " ms |  Average = " + l + " ms");
			}

			// call listener (if any)
			final InteractionStepListener currentListener = interactionStepListener;
			if (currentListener != null) {
				currentListener.onInteractionStepStopped(interactionStep);
			}
		}
	}

	/**
	 * Sums durations per type; types with no measurement are absent from the map, and unstopped
	 * measurements add 0.
	 */
	private final static Map<MeasurementType, Long> aggregateMeasurements(List<MeasurementImpl> measurements) {
		final Map<MeasurementType, Long> result = new HashMap<MeasurementType, Long>(MeasurementType.values().length);

		for (final MeasurementImpl measurement : measurements) {
			Long value = result.get(measurement.type);
			if (value == null) {
				value = measurement.getDuration();
			}
			else {
				value = value + measurement.getDuration();
			}
			result.put(measurement.type, value);
		}

		return result;
	}


	public Measurement startMeasurement(final MeasurementType type, String message,  final Object... args) {
		if (!enabled) { return defaultMeasurement; }
		if (type == null) { return defaultMeasurement; }

		// Keys are unique across steps because the counter is never reset; they name the agent
		// intervals.
		final String key = String.valueOf(measruementKeyCounter.incrementAndGet());

		final MeasurementImpl mincrement = new MeasurementImpl(type, key);
		type.sequenceNumber.incrementAndGet();

		if (loc.isLoggable(DEFAULT_LOG_LEVEL)) {
			if (message == null) { message=""; } ;
			loc.logp(DEFAULT_LOG_LEVEL, PerformanceLogger.class.getName(), "startMeasurement", formatMessage(type + " (" + key + ") "+ message, args));
		}

		// Hand measurement on to the PerformanceAgent
		if (currentInteractionStep != null) {
			// only measurements taken during an interaction step are passed to the PerformanceAgent
			if (type.getIntervalsType() != null) {
				performanceAgent.startInterval(key, type.getIntervalsType());
			}
		}

		measurementsOfCurentInteractionStep.add(mincrement);
		return mincrement;
	}



	public void stopMeasurement(final Measurement measurement, String message,  final Object... args) {
		if (!enabled) { return; }

		if ( !(measurement instanceof MeasurementImpl)) { return; }

		final MeasurementImpl mincrement = (MeasurementImpl)measurement;

		final String key = mincrement.key;

		// the shared default measurement has no key and is not tracked
		if (key == null) { return; }

		mincrement.stop = System.currentTimeMillis();

		final long duration = mincrement.getDuration();
		// Reaching or exceeding the type's expected maximum (e.g. 3000 ms for HttpRequest) logs at
		// SEVERE instead of INFO.
		final Level level = (duration < mincrement.type.maxExpectedDuration) ? DEFAULT_LOG_LEVEL  : Level.SEVERE;

		if (loc.isLoggable(level)) {
			if (message == null) { message=""; } ;
			loc.logp(level, PerformanceLogger.class.getName(), "stopMeasurement", formatMessage(mincrement.type + "(" + key + ") took " + duration + " ms " + message, args));
		}

		// Hand measurement on to the PerformanceAgent
		if (currentInteractionStep != null) {
			// only measurements taken during an interaction step are passed to the PerformanceAgent
			if (mincrement.type.getIntervalsType() != null) {
				performanceAgent.stopInterval(key);
			}
		}
	}

	/**
	 * Internally used helper method that replaces the placeholders {0}, {1}, ... with the matching arguments.
	 *
	 * @param text
	 * @param args
	 * @return
	 */
	private static final String formatMessage(final String text, final Object[] args) {
		if (text == null) {
			return "";
		}
		if (args == null || args.length < 1) {
			return text;

		}

		String result = text;

		for (int i = 0; i < args.length; i++) {
			result = result.replace("{"+i+"}", String.valueOf(args[i]));
		}

		return result;
	}

	public static interface InteractionStepListener {
		void onInteractionStepStarted(String stepName);
		void onInteractionStepStopped(String stepName);
	}

	private static final class MeasurementImpl implements Measurement {
		private long start;
		private long stop = -1L;
		private final String key;
		private final MeasurementType type;

		MeasurementImpl(final MeasurementType type, final String key) {
			this.key = key;
			this.type = type;
			this.start = System.currentTimeMillis();
		}

		long getDuration() {
			// -1 marks a measurement that was never stopped; its duration counts as 0.
			return (stop == -1) ? 0L : (stop - start);
		}
	}
}
