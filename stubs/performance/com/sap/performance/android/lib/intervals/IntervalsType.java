/*
 * A stand-in for the vendor performance agent library (com.sap.performance.android.lib), which
 * cannot be had. Written from the calls in util/logging/PerformanceLogger.java.
 */
package com.sap.performance.android.lib.intervals;

/**
 * The kind of work an interval of an interaction step measures.
 */
public enum IntervalsType {
	/** The whole interaction step. */
	EndToEnd,
	/** A request to the backend. */
	HttpRequest,
	/** Parsing of a response. */
	Parsing,
	/** A read from the local store. */
	PersistenceRead,
	/** A write to the local store. */
	PersistenceWrite
}
