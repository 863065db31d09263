package com.sap.mobile.healthcare.util.logging;

/**
 * Wrapper class for an existing Uncaught Exception Handler implementing the <code>Thread.UncaughtExceptionHandler</code>.
 * This implementation of the <code>Thread.UncaughtExceptionHandler</code> will write the uncaught exception to the logging system and then call the wrapped 
 * exception handler.
 */
public class SAPLoggingUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    /**
     * May be null when nothing else should run after logging.
     */
    private Thread.UncaughtExceptionHandler wrappedExceptionHandler;
    
    private SAPLogger logger;
    
    /**
     * Create an instance of this class. The supplied logger will be used to write the exception data to. The logger should usually be a location or category 
     * logger to ensure that the exception data is written to a file in the logging system.
     * Note that the logger must not be <code>null</code>. 
     * 
     * This handler will call the <code>uncaughtException</code> method of the wrapped exception handler. If there is no further 
     * exception handler then the wrappedExceptionHandler may be <code>null</code>.
     * 
     * @param wrappedExceptionHandler  An exception handler to pass the exception data on to.
     * @param logger  The logger used to write the exception data to. This must not be <code>null</code>.
     */
    public SAPLoggingUncaughtExceptionHandler(Thread.UncaughtExceptionHandler wrappedExceptionHandler, SAPLogger logger) {
        // The logger is checked once here because uncaughtException calls it unconditionally.
        if (logger == null) {
            throw new IllegalArgumentException("Error! Logger instance must not be null.");
        }
        this.wrappedExceptionHandler = wrappedExceptionHandler;
        this.logger = logger;
    }
    
    /**
     * This method will be called when an exception became uncaught in a Thread. It will write the exception to the log and then pass the exception data
     * to the wrapped exception handler.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Logging comes first so the exception is written even if the wrapped handler ends the
        // process.
        logger.error("Uncaught Exception detected in thread: " + thread.toString(), ex);
        // With no wrapped handler the exception is only logged and the default termination
        // behaviour of the wrapped handler does not take place.
        if (wrappedExceptionHandler != null) {
            wrappedExceptionHandler.uncaughtException(thread, ex);
        }
    }
}
