package com.sap.mobile.healthcare.util.logging;

import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * SAP Enhanced Logger Class.
 * 
 * Each SAPLogger instance adds location (i.e. class/method name) information to each log message written thru the logger.
 * The location information is always fetched at runtime from the call stack.
 * 
 * A logger without its own log level uses the log level of its nearest ancestor that has one,
 * so each category can have its own log level regardless of the log level of the root logger.
 * 
 */
public class SAPLogger extends Logger {
   
    
    protected SAPLogger(String name, String resourceBundle) {
        super(name, resourceBundle);
    }

    
    @Override
    public Level getLevel() {
        // A level set on this logger wins; otherwise the nearest ancestor with a level is used.
        if (super.getLevel() == null) {
            Logger parent = getParent();
            // Assumes some ancestor has a level; the LogManager root logger normally has one, but
            // if none did, getParent() would return null and this would throw.
            while (parent.getLevel() == null) {
                parent = parent.getParent();
            }
            return parent.getLevel();
        } else {
            return super.getLevel();
        }
    }
    /**
     * Creates a SAPLogger instance.
     * 
     * @param useClass
     *           Class instance whose name is used as the logger name.
     * 
     * @return
     *           A logger with the given name.
     *           
     * @throws IllegalStateException
     *            If an instance of a logger already exists under then given name and this instance is not of
     *            type <code>SAPLogger</code>.
     */
    public static SAPLogger getLogger(Class useClass) {
                
        // Looking up the logger and then adding it is two steps, so two threads can both see null
        // here; addLogger then keeps only the first one registered.
        LogManager lm = LogManager.getLogManager();
        Logger basicLogger = lm.getLogger(useClass.getName());
        SAPLogger sapLogger = null;
        if (basicLogger == null) {
            // A logger created here under a plain class name is not under any SAP root logger, so
            // it gets no SAP file handlers.
            sapLogger = new SAPLogger(useClass.getName(), null);
            lm.addLogger(sapLogger);
        } else {
            /*
             *  There is already a logger that could be returned.
             *  Check whether this is the corresponding SAP logger
             */
            if (basicLogger instanceof SAPLogger) {
                // Yes, its the right type of logger.
                sapLogger = (SAPLogger) basicLogger;
            } else {
                // Its not the right logger. We do not generate a new one under this class name and throw an Exception.
                throw new IllegalStateException("Error! You requested a SAPLogger instance but for the same (class-)name a normal Logger instance already " 
                        + "exists.");
            }
        }
        
        return sapLogger;
    }
    
    /**
     * Returns the SAPLogger registered under the given name, creating it if necessary.
     * 
     * @param category
     *           Name of the logger to be obtained.
     * 
     * @return
     *           A logger with the given name.
     *           
     * @throws IllegalStateException
     *            If an instance of a logger already exists under then given name and this instance is not of
     *            type <code>SAPLogger</code>.
     */
    public static SAPLogger getSAPLogger(String category) {
        LogManager lm = LogManager.getLogManager();
        
        Logger basicLogger = lm.getLogger(category);
        SAPLogger sapLogger = null;
        // Creating the logger on first request means a category logger can exist before
        // initialise; it picks up the root handlers once they are attached later.
        if (basicLogger == null) { 
            sapLogger = new SAPLogger(category, null);
            lm.addLogger(sapLogger);
        } else {
            /*
             *  There is already a logger that could be returned.
             *  Check whether this is the corresponding SAP logger
             */
            if (basicLogger instanceof SAPLogger) {
                // Yes, its the right type of logger.
                sapLogger = (SAPLogger) basicLogger;
            } else {
                // Its not the right logger. We do not generate a new one under this class name and throw an Exception.
                throw new IllegalStateException("Error! You requested a SAPLogger instance but for the same (class-)name a normal Logger instance already " 
                        + "exists.");
            }
        }
        
        return sapLogger;
    }
    
    public static SAPLogger getCategoryLogger(Class useClass) {
        // This only warns and still returns the logger; messages logged before initialise reach no
        // SAP file handler.
        if (!SAPLogManager.isInitialised()) {
            System.err.println("Warning! SAP Log Manager is not initialised yet. No category file handlers attached.");
        }
        return SAPLogManager.getCategoryLogger(useClass);
    }
    
    public static SAPLogger getCategoryLogger(String useClass) {
        if (!SAPLogManager.isInitialised()) {
            System.err.println("Warning! SAP Log Manager is not initialised yet. No category file handlers attached.");
        }
        return SAPLogManager.getCategoryLogger(useClass);
    }
    
    public static SAPLogger getLocationLogger(Class useClass) {
        if (!SAPLogManager.isInitialised()) {
            System.err.println("Warning! SAP Log Manager is not initialised yet. No location file handlers attached.");
        }
        return SAPLogManager.getLocationLogger(useClass);
    }
    
    public static SAPLogger getLocationLogger(String useClass) {
        if (!SAPLogManager.isInitialised()) {
            System.err.println("Warning! SAP Log Manager is not initialised yet. No location file handlers attached.");
        }
        return SAPLogManager.getLocationLogger(useClass);
    }
    
    /**
     * This hides Logger.getLogger(String), so calling it on this class registers an SAPLogger, or
     * throws if a plain Logger already has the name.
     */
    public static Logger getLogger(String name) {
        return getSAPLogger(name);
    }
    
    public void error(String msg, Throwable t) {
        // The frame is looked up in every call rather than taken from the record, so the reported
        // class and method are those of the code that called this method.
        StackTraceElement stl = getCallerStackFrame();
        // When no caller frame is found, "<unknown>" is used so logp never gets null source names.
        logp(Level.SEVERE, (stl != null ? stl.getClassName() : "<unknown>"), (stl != null ? stl.getMethodName() : 
            "<unknown>"), msg, t);
    }
    
    public void error(String msg) {
        StackTraceElement stl = getCallerStackFrame();
        logp(Level.SEVERE, (stl != null ? stl.getClassName() : "<unknown>"), (stl != null ? stl.getMethodName() : 
            "<unknown>"), msg);
    }

    public void warn(String msg, Throwable t) {
        StackTraceElement stl = getCallerStackFrame();
        logp(Level.WARNING, (stl != null ? stl.getClassName() : "<unknown>"), (stl != null ? stl.getMethodName() : 
            "<unknown>"), msg, t);
    }
    
    public void warn(String msg) {
        StackTraceElement stl = getCallerStackFrame();
        logp(Level.WARNING, (stl != null ? stl.getClassName() : "<unknown>"), (stl != null ? stl.getMethodName() : 
            "<unknown>"), msg);
    }

    public void info(String msg, Throwable t) {
        StackTraceElement stl = getCallerStackFrame();
        logp(Level.INFO, (stl != null ? stl.getClassName() : "<unknown>"), (stl != null ? stl.getMethodName() : 
            "<unknown>"), msg, t);
    }
    
    @Override
    public void info(String msg) {
        StackTraceElement stl = getCallerStackFrame();
        logp(Level.INFO, (stl != null ? stl.getClassName() : "<unknown>"), (stl != null ? stl.getMethodName() : 
            "<unknown>"), msg);
    }
    
    public void debug(String msg, Throwable t) {
        StackTraceElement stl = getCallerStackFrame();
        // FINE is below the INFO default of the java.util.logging root, so debug output shows only
        // where a SAP root or category sets a lower level.
        logp(Level.FINE, (stl != null ? stl.getClassName() : "<unknown>"), (stl != null ? stl.getMethodName() : 
            "<unknown>"), msg, t);
    }
    
    public void debug(String msg) {
        StackTraceElement stl = getCallerStackFrame();
        logp(Level.FINE, (stl != null ? stl.getClassName() : "<unknown>"), (stl != null ? stl.getMethodName() : 
            "<unknown>"), msg);
    }
    
    // Returns the first stack frame after the frames of this logger class, i.e. the caller of the logging method.
    private StackTraceElement getCallerStackFrame() {
        Throwable t = new Throwable();
        StackTraceElement [] stack = t.getStackTrace();
        int ptr = 0;
        // First skip the frames of this method's own infrastructure until the logger's class
        // appears; frames above it belong to Throwable and the JVM.
        while (ptr < stack.length && !stack[ptr].getClassName().equals(this.getClass().getName())) {
            ptr++;
        }
        // Then skip every consecutive frame of this class, so that nested calls such as error(msg)
        // calling logp still resolve to the outside caller.
        while (ptr < stack.length && stack[ptr].getClassName().equals(this.getClass().getName())) {
            ptr++;
        }
        // Null means the stack held no frame outside this class, for example when the runtime left
        // out the stack trace.
        return ((ptr < stack.length) ? stack[ptr] : null);
    }
}
