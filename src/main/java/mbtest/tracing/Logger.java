package mbtest.tracing;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Main log facilities
 * 
 */
public class Logger {
    /**
     * The symbolic logging levels for output messages
     */
    public static final int FATAL = 0;
    public static final int ERROR = 1;
    public static final int WARNING = 2;
    public static final int TRACE = 3;
    public static final int SUMMARY = 4;
    public static final int INFO = 5;
    public static final int DEBUG = 6;

    /**
     * The text representation of symbolic levels
     */
    public static final String levels[] = { "FATAL", "ERROR", "WARNING",
	    "TRACE", "SUMMARY", "INFO", "DEBUG" };

    /**
     * These definitions are used to select integer indices between 0 and N-1
     * or String selectors
     * 
     * Simple Index Based Selectors
     */
    public static final int FRAMEWORK = 0;
    public static final int EXLORATION = 1;
    public static final int TESTDATA = 2;
    public static final int ORACLES = 3;
    public static final int ADAPTERS = 4;
    public static final int COVERAGE = 5;

    /**
     * The names corresponding to the simple index based selectors.
     */
    public static final String[] parts = { "FRAMEWORK", "EXLORATION",
	    "TESTDATA", "ORACLES", "ADAPTERS", "COVERAGE" };

    /**
     * The default logging level assigned to all log messages, which do not
     * indicate log level.
     */
    public static int defaultLevel = INFO;

    /**
     * The following variables are used to identify timelines corresponding to
     * all threads as well as individual threads, and to allow grouping of the
     * results by thread ID.
     */
    public static int threadCounter = 0;
    public static ThreadLocal<Integer> threadId = new ThreadLocal<Integer>();
    static List<ITestListener> listeners = new ArrayList<ITestListener>();

    /**
     * This is a list of instances of the <code>Logger</code> class
     */
    static List<Logger> loggers = new ArrayList<Logger>();

    String cname = null;

    // The static constructor adds a single listener.
    static {
	addListener(new TestListener());
    }

    public Logger(Class<?> cl) {
	super();
	cname = cl.getName();
	// Keeps only the text after the last dot, e.g. "mbtest.tracing.Logger" becomes "Logger". A
	// name with no dot is kept whole, since lastIndexOf returns -1.
	cname = cname.substring(cname.lastIndexOf('.') + 1);
	loggers.add(this);
    }

    /**
     * Registers a listener in the listener list; the static constructor
     * registers the screen one
     * 
     * @param l
     *            is the test listener class instance
     */
    public static void addListener(ITestListener l) {
	listeners.add(l);
    }

    /**
     * Removes a listener from the listener list
     * 
     * @param l
     *            is the test listener class instance
     */
    public static void removeListener(ITestListener l) {
	listeners.remove(l);
    }

    /*
     * alias for Logger.log(Logger.FATAL, cname, info)
     */
    public void logFatal(String info) {
	log(FATAL, cname, info);
    }

    /*
     * alias for Logger.log(Logger.ERROR, cname, info)
     */
    public void logError(String info) {
	log(ERROR, cname, info);
    }

    /*
     * alias for Logger.log(Logger.WARNING, cname, info)
     */
    public void logWarning(String info) {
	log(WARNING, cname, info);
    }

    /*
     * alias for Logger.log(Logger.TRACE, cname, info)
     */
    public void trace(String info) {
	log(TRACE, cname, info);
    }

    /*
     * alias for Logger.log(Logger.SUMMARY, cname, info)
     */
    public void logSummary(String info) {
	log(SUMMARY, cname, info);
    }

    /*
     * alias for Logger.log(Logger.INFO, cname, info)
     */
    public void logInfo(String info) {
	log(INFO, cname, info);
    }

    /*
     * alias for Logger.log(Logger.DEBUG, cname, info)
     */
    public void logDebug(String info) {
	log(DEBUG, cname, info);
    }

    public void logFatal(StringBuilder info) {
	log(FATAL, cname, info);
    }

    public void logError(StringBuilder info) {
	log(ERROR, cname, info);
    }

    public void logWarning(StringBuilder info) {
	log(WARNING, cname, info);
    }

    public void trace(StringBuilder info) {
	log(TRACE, cname, info);
    }

    public void logSummary(StringBuilder info) {
	log(SUMMARY, cname, info);
    }

    public void logInfo(StringBuilder info) {
	log(INFO, cname, info);
    }

    public void logDebug(StringBuilder info) {
	log(DEBUG, cname, info);
    }

    /**
     * this log method is used by external clients to generate messages.
     * 
     * @param level
     *            corresponding to log classes described by numeric constants
     *            (<=> levels[level])
     * @param id
     *            An object containing the message identifier, e.g. the class
     *            name
     * @param info
     *            The body of the message e.g. a text
     */
    public static void log(int level, String id, String info) {

	// Each thread gets a sequential number the first time it logs from either overload, e.g. 0 for
	// the first thread and 1 for the next.
	if (threadId.get() == null)
	    synchronized (Logger.class) { threadId.set(new Integer(threadCounter++)); }

	// invoke currently registered listeners
	for (ITestListener l : listeners) {
	    l.log(level, threadId.get(), id, info);
	}
    }

    public static void log(int level, String id, StringBuilder info) {

	if (threadId.get() == null)
	    synchronized (Logger.class) { threadId.set(new Integer(threadCounter++)); }

	// invoke currently registered listeners
	for (ITestListener l : listeners) {
	    l.log(level, threadId.get(), id, info);
	}
    }

    /**
     * Changes the log level of all listeners to that passed.
     * 
     * @param l
     *            is an integer in the range [0..6] defining the log level
     */
    public void setLogLevel(int l) {
	for (ITestListener lr : listeners)
	    lr.setLogLevel(l);
    }

    /**
     * Changes the default log level and that of all listeners to that passed.
     * 
     * @param l
     *            is an integer in the range [0..6] defining the log level
     */
    public static void setDefaultLogLevel(int l) {
	defaultLevel = l;
	for (ITestListener lr : listeners)
	    lr.setLogLevel(l);
    }

    /**
     * Returns the default log level
     */
    public static int getDefaultLogLevel() {
	return defaultLevel;
    }

    /**
     * Throws ArrayIndexOutOfBoundsException if the default level was set outside 0..6.
     */
    public static String getDefaultLogLevelString() {
	return (levels[defaultLevel]);
    }

    /**
     * Sets a global logging level, affecting all components
     * 
     * @param l
     *            is an integer between 0 and 6 defining the log level
     */
    public static void setGlobalLogLevel(int l) {
	for (Logger lg : loggers)
	    lg.setLogLevel(l);
    }
}
