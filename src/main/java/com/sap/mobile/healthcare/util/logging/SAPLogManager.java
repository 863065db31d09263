package com.sap.mobile.healthcare.util.logging;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.FileHandler;
import java.util.logging.Level;

public class SAPLogManager {
    /**
     * The default log folder name.
     */
    public static final String DEFAULT_LOG_DIR = "logs";
    private static final String CATEGORY_LOG_FILE_NAME = "category.log";                            // Log file for the category logger.
    private static final String LOCATION_LOG_FILE_NAME = "location.log";     
    private static final String PERFORMANCE_LOG_FILE_NAME = "performance.log";                      // Log file for performance logger
    private static final String PERFORMANCE_LOG_RESULT_FILE_NAME = "performanceLog.csv";            // csv file for performance logger
    private static final int MAX_BACKUPS = 4;                                                  // Maximum number of backups a logger may have.
    private static final int MAX_LOG_FILE_SIZE = 5 * 1024 * 1024;                                                       // 5 MB
    private static final String ROOT_CATEGORY_LOGGER_NAME = "sapcategory";                          // Log Category.
    private static final String ROOT_LOCATION_LOGGER_NAME = "saplocation";                          // Log Location.
    private static final String ROOT_PERFORMANCE_LOGGER_NAME = "sapperformance";   
    private static String logDirectory = null;
    private static String performanceLogFilename;   
    private static FileHandler catFileHandler;
    private static FileHandler locFileHandler;
    private static FileHandler performanceFileHandler;
    private static SAPAndroidConsoleHandler androidConsoleHandler;
    
    /**
     * Initialise (activate) the SAP Log Manager
     * 
     * Creates the console handler and the file handlers for the category, location and performance log files
     * and attaches them to the corresponding root loggers.
     * 
     * Log messages of category loggers will be logged into the category log file in the given log directory.
     * 
     * @param applicationContext
     *           Application context
     * 
     * @param logFileDir
     *           The relative path to the folder under which the application log files will be stored,
     *           e.g. in Android this could be "logs" or "" (if you don't want to create any sub folders under your folder).
     *           Please refer to <code>DEFAULT_LOG_DIR</code>
     *           
     * @param useExternalStorageIfAvailable
     *           If <code>true</code>, an attempt is made to write log files to external storage first. If external storage is unavailable,
     *           log files are stored to internal storage.
     * 
     * @throws IllegalArgumentException
     *            If any parameter given is null.
     * 
     * @throws RuntimeException
     *            If there were any problems initialising the logging system.
     */
    public final static void initialise(
        Context applicationContext,
        String logFileDir,
        boolean useExternalStorageIfAvailable) {
        if(applicationContext == null){
	       throw new IllegalArgumentException("Error! Application context may not be null.");
	    }  
        if(logFileDir == null){
    	    throw new IllegalArgumentException("Error! Log file directory may not be null.");
    	}
        try {
        	
        	// One console handler instance is shared by all three root loggers, so every message
        	// is echoed to the console once per logger that receives it.
        	androidConsoleHandler = new SAPAndroidConsoleHandler(applicationContext);
        	androidConsoleHandler.setFormatter(new SAPAndroidConsoleFormatter());
        	androidConsoleHandler.setLevel(Level.ALL);
        	
        	// Resolving the path also sets logDirectory, so isInitialised() turns true from this
        	// point, even if a later handler fails to open.
        	String categoryLogFilename = getLogFileName(applicationContext, logFileDir,useExternalStorageIfAvailable);
            // FileHandler treats the name as a pattern; with a count above one and no "%g" in it,
            // the rotation index is appended, so this writes category.log.0 up to category.log.3,
            // each capped at 5 MB, and appends to whatever exists on restart.
            catFileHandler = new FileHandler(categoryLogFilename, MAX_LOG_FILE_SIZE, MAX_BACKUPS, true);
            catFileHandler.setFormatter(new SAPLogFormatter());
            catFileHandler.setLevel(Level.ALL);

        	String locationLogFilename = getLogDirectoryPath(applicationContext, logFileDir,useExternalStorageIfAvailable) + File.separator + LOCATION_LOG_FILE_NAME;
            locFileHandler = new FileHandler(locationLogFilename, MAX_LOG_FILE_SIZE, MAX_BACKUPS, true);
            locFileHandler.setFormatter(new SAPLogFormatter());
            locFileHandler.setLevel(Level.ALL);
        	
            //CHECKSTYLE:OFF
            performanceLogFilename = getLogDirectoryPath(applicationContext, logFileDir, useExternalStorageIfAvailable) + File.separator
                    + PERFORMANCE_LOG_FILE_NAME;
            //CHECKSTYLE:ON
            performanceFileHandler = new FileHandler(performanceLogFilename, MAX_LOG_FILE_SIZE, MAX_BACKUPS, true);
            performanceFileHandler.setFormatter(new SAPLogFormatter());
            performanceFileHandler.setLevel(Level.ALL);
           
            
            // Calling initialise twice adds a second set of handlers to the same root loggers, so
            // every message would then be written twice.
            SAPLogger catRootLogger = getRootCategoryLogger();
            // Without this, records would also travel up to the global root logger and be printed
            // again by its handlers.
            catRootLogger.setUseParentHandlers(false);
            catRootLogger.addHandler(catFileHandler);
            catRootLogger.addHandler(androidConsoleHandler);
            // Level.ALL on the root lets child loggers without their own level inherit it through
            // SAPLogger.getLevel(), so nothing is filtered before the handlers.
            catRootLogger.setLevel(Level.ALL);
            
            SAPLogger locRootLogger = getRootLocationLogger();
            locRootLogger.setUseParentHandlers(false);
            locRootLogger.addHandler(locFileHandler);
            locRootLogger.addHandler(androidConsoleHandler);
            locRootLogger.setLevel(Level.ALL);
            
            SAPLogger performRootLogger = getRootPerformanceLogger();
            performRootLogger.setUseParentHandlers(false);
            performRootLogger.addHandler(performanceFileHandler);
            performRootLogger.addHandler(androidConsoleHandler);
            performRootLogger.setLevel(Level.ALL);
            
        } catch (SecurityException se) {
            throw new RuntimeException("Error! Could not initialise logging.", se);
        } catch (IOException ioe) {
            throw new RuntimeException("Error! Could not initialise logging.", ioe);
        }
    }
    
    /**
     * Indicates whether the logging system is already initialised.
     * 
     * @return
     *      <code>True</code>, if the logging system is already initialised.
     */
    public static boolean isInitialised() {
        // logDirectory is set only as a side effect of resolving the directory, so this reports
        // true once a path was computed, not once handlers exist.
        return (logDirectory != null) ? true : false;
    }

    /**
     * Get the list of files containing the messages logged during runtime.
     * 
     * @return list of log files (might be empty)
     */
    public static List<SAPLogFile> getFiles() {
        List<SAPLogFile> logFiles = new ArrayList<SAPLogFile>();
        logFiles.addAll(getLogFiles(CATEGORY_LOG_FILE_NAME, "text/plain", SAPLogFile.SAPLogFileType.LOG));
        logFiles.addAll(getLogFiles(LOCATION_LOG_FILE_NAME, "text/plain", SAPLogFile.SAPLogFileType.TRACE));
        logFiles.addAll(getLogFiles(PERFORMANCE_LOG_FILE_NAME, "text/plain", SAPLogFile.SAPLogFileType.PERFORMANCE_LOG));
        // The CSV result file has its own name, so the prefix filter for "performance.log" does
        // not pick it up twice.
        logFiles.addAll(getLogFiles(PERFORMANCE_LOG_RESULT_FILE_NAME, "text/csv", SAPLogFile.SAPLogFileType.PERFORMANCE_LOG));

        return logFiles;
    }
    
    /**
     * Matches by prefix in the single log directory, so rotated files such as "category.log.0" are
     * included; FileHandler lock files end in "lck" and are left out.
     */
    private static List<SAPLogFile> getLogFiles(final String logFileName, String mimeType, SAPLogFile.SAPLogFileType type) {
        // getLogDirectory() throws IllegalStateException before initialisation, so getFiles() does
        // too.
        File[] logFiles = new File(getLogDirectory()).listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File directory, String filename) {
                // Skip the lock files of the file handlers
                if (filename.endsWith("lck")) {
                    return false;
                } else {
                    return filename.startsWith(logFileName);
                }

            }
        });
        List<SAPLogFile> sapLogFiles = new ArrayList<SAPLogFile>();
        // listFiles returns null if the directory cannot be read, and this loop would then throw a
        // NullPointerException.
        for (File logFile : logFiles) {
            SAPLogFile sapLogFile = new SAPLogFileImpl(type, mimeType, logFile);
            sapLogFiles.add(sapLogFile);
        }

        return sapLogFiles;
    }

    /**
     * Get location log (trace) logger instances.
     * The returned Logger supports tracing of execution on a per location (class/method) level.
     * Use this logger to trace the execution of a certain class/method.
     * Trace messages will normally be limited to debugging and error reporting.
     * 
     * @param useClass
     *           The <code>Class</code> information of the class to which the logger
     *           instance is to be associated with.
     *           This is important since trace messages must be clearly associated
     *           with a class/method.
     *           
     * @return location log logger instance
     * 
     * @see <code>SAPLogger</code> for the various methods you may call on the logger instance.
     */
    public final static SAPLogger getLocationLogger(Class useClass) {
        // The dot makes this logger a child of the root location logger, so it inherits that
        // root's handlers and level through the LogManager hierarchy.
        String loggerName = ROOT_LOCATION_LOGGER_NAME + "." + useClass.getName();
        return SAPLogger.getSAPLogger(loggerName);
    }
    
    /**
     * Get location log (trace) logger instances.
     * The returned Logger supports tracing of execution on a per location (class/method) level.
     * Use this logger to trace the execution of a certain class/method.
     * Trace messages will normally be limited to debugging and error reporting.
     * 
     * @param useClass
     *           The <code>String</code> information of the class to which the logger
     *           instance is to be associated with.
     *           This is important since trace messages must be clearly associated
     *           with a class/method.
     *           
     * @return location log logger instance
     * 
     * @see <code>SAPLogger</code> for the various methods you may call on the logger instance.
     */
    public final static SAPLogger getLocationLogger(String useClass) {
        // The name is used as given; an empty string gives "saplocation.", which is a separate
        // logger from the root.
        String loggerName = ROOT_LOCATION_LOGGER_NAME + "." + useClass;
        return SAPLogger.getSAPLogger(loggerName);
    }

    /**
     * Get root location log (trace) logger instance.
     * 
     * @return location log logger instance  
     * 
     * @see <code>SAPLogger</code> for the various methods you may call on the logger instance.
     */
    public final static SAPLogger getRootLocationLogger() {
        return SAPLogger.getSAPLogger(ROOT_LOCATION_LOGGER_NAME);
    }

    /**
     * Get the name of the location file.
     * 
     * @return the log file name. 
     */
    public final static String getLocationLogFileName() {
        return LOCATION_LOG_FILE_NAME;
    }
    
    
    /**
     * Get category log logger instance (category name corresponding to base name of class instance).
     * 
     * The returned Logger supports messages on a per category level.
     * Use this logger to log general messages related to a certain functional area.
     * Log levels may be set for an entire category.
     * 
     * The category information is derived from the <code>Class</code> object.
     * 
     * @param useClass
     *            <code>Class</code> object that corresponds to the category that is to be used.
     * @return a Logger bound to the category (required <code>Class</code> instance)
     * 
     * @see <code>SAPLogger</code> for the various methods you may call on the logger instance.
     */
    public final static SAPLogger getCategoryLogger(Class useClass) {
        // The "sapcategory." prefix places the logger under the root category logger, which holds
        // the category file handler.
        String loggerName = ROOT_CATEGORY_LOGGER_NAME + "." + useClass.getName();
        return SAPLogger.getSAPLogger(loggerName);
    }
    
    
    /**
     * Get category log logger instance for the given category name.
     * 
     * The returned Logger supports messages on a per category level.
     * Use this logger to log general messages related to a certain functional area.
     * Log levels may be set for an entire category.
     * 
     * @param useClass
     *            Name of the category that is to be used.
     * @return a Logger bound to the category
     * 
     * @see <code>SAPLogger</code> for the various methods you may call on the logger instance.
     */
    public final static SAPLogger getCategoryLogger(String useClass) {
        String loggerName = ROOT_CATEGORY_LOGGER_NAME + "." + useClass;
        return SAPLogger.getSAPLogger(loggerName);
    }
    
    /**
     * Get root category log logger instance.
     * 
     * @return root category log logger instance
     * 
     * @see <code>SAPLogger</code> for the various methods you may call on the logger instance.
     */
    public final static SAPLogger getRootCategoryLogger() {
        return SAPLogger.getSAPLogger(ROOT_CATEGORY_LOGGER_NAME);
    }

    /**
     * Get the name of the category file.
     * 
     * @return
     *      The category log file name.
     */
    public final static String getCategoryLogFileName() {
        return CATEGORY_LOG_FILE_NAME;
    }
    
    /**
     * Get performance log logger instance (category name corresponding to base name of class instance).
     * The returned Logger supports measurement of execution time on a per category level.
     * Use this logger to log execution time related to certain method.
     * The category information is derived from the <code>Class</code> object.
     *
     * @param useClass
     *            <code>Class</code> object that corresponds to the category that is to be used.
     * @return a Logger bound to the category (required <code>Class</code> instance)
     */
    final static SAPLogger getPerformanceLogger(Class useClass) {
        String loggerName = ROOT_PERFORMANCE_LOGGER_NAME + "." + useClass.getName();
        return SAPLogger.getSAPLogger(loggerName);
    }
    
    /**
     * Get the directory containing the performance log file.
     *
     * @return the performance log directory, or <code>null</code> if the logging system is not initialised.
     */
    final static File getPerformanceLogDirectory() {
        // Returns null until initialise has got as far as building the performance file name.
        return performanceLogFilename == null ? null : (new File(performanceLogFilename)).getParentFile();
    }

    /**
     * Get root performance log logger instance.
     * 
     * @return
     *      The root performance logger.
     */
    private final static SAPLogger getRootPerformanceLogger() {
        return SAPLogger.getSAPLogger(ROOT_PERFORMANCE_LOGGER_NAME);
    }
    
    public static String getPerformanceLogFileName() {
        return PERFORMANCE_LOG_FILE_NAME;
    }

    /**
     * Get the name of the category log file.
     * 
     * @return the category log file name.
     *
     */
    public static String getLogFileName(final Context applicationContext, final String logFileDir,
            boolean useExternalStorageIfAvailable) {
        return getLogDirectoryPath(applicationContext, logFileDir, useExternalStorageIfAvailable) + File.separator
                + CATEGORY_LOG_FILE_NAME;
    }

    /**
     * Get the root path to this applications logs.
     * 
     * @return the root path of this applications logging data.
     * 
     * @throws IllegalStateException
     *           If this method is called before the logging system has been initialised 
     *           via <code>SAPLogManager.initialise()</code>
     */
    public final static String getLogDirectory() {
        if (logDirectory == null) {
            throw new IllegalStateException("Error! Cannot return log directory path. The Logging system is not "
                    + "initialised. Call SAPLogger.initialise() first.");
        }
        return logDirectory;

    }

    /**
     * Get the absolute path of the logging path for the current Application
     * 
     * Depending on the given parameter, path is either a sub-directory of the external cache directory (if external
     * storage is mounted) or the internal application directory
     * 
     * @param ctx
     *           Android context that should be used
     * @param logFileDir
     *           Sub-directory under which the log files shall be put
     * @param useExternalStorageIfAvailable
     *           States, if external storage is wished by the caller
     * @return
     *           The absolute path of the log file directory 
     */
    private static String getLogDirectoryPath(Context ctx, String logFileDir, boolean useExternalStorageIfAvailable) {
        // The storage state is read before the flag is checked even though it is only used when
        // external storage is requested.
        String varState = Environment.getExternalStorageState();
        if (useExternalStorageIfAvailable) {
            // Any state other than mounted, including mounted read-only, falls through to internal
            // storage.
            if (Environment.MEDIA_MOUNTED.equals(varState)) {
            	// getExternalCacheDir can return null when the storage is not usable at that
            	// moment, which would throw a NullPointerException on the next line.
            	File logDir = ctx.getExternalCacheDir();
                // With logFileDir "" the path ends in a separator and the cache directory itself
                // is used.
                String path = logDir.getAbsolutePath() + File.separator + logFileDir;
                File f = new File(path);
                if (!f.exists()) {
                    if(!f.mkdirs()) {
                         // This exception is not an IOException, so it passes through initialise
                         // without being wrapped.
                         throw new RuntimeException("Error! Logging folder does not exist and could not be created.");
                    }
                }
                logDirectory = f.getAbsolutePath();
                return logDirectory;
            }
        } 
        // Context.getDir creates the directory if needed; on devices it is named with an "app_"
        // prefix inside the app's data directory.
        logDirectory = ctx.getDir(logFileDir, Context.MODE_PRIVATE).getAbsolutePath();
        return logDirectory;
        
    }
}
