package mbtest.tracing;

/**
 * 
 * 
 * A simple trace messages implementation class that prints to screen messages
 * satisfying the level
 * 
 * 
 */
public class TestListener implements ITestListener {
    /**
     * A constant used for aligning the log symbols at a uniform column
     */
    public static final String applevels[] = { "  ", "  ", "", "  ", "",
	    "   ", "  " };

    /**
     * Separator placed between the parts of the message printed by the
     * listener
     */
    public static final String PROCEED = ": ";

    public void log(int l, Integer thread, String cl, String info) {
	StringBuilder s = new StringBuilder();
	// Any l above level is dropped silently. An l inside the range but outside 0..6, such as a
	// negative one, fails when the arrays are indexed.
	if (l <= level) {

	    if (l <= 1)
		s.append("  ");

	    // The output order is level, thread, time, class, then message, e.g. "  ERROR  : 2: Foo:
	    // text" with the thread shown.
	    s.append(Logger.levels[l]).append(applevels[l]).append(PROCEED);

	    // thread is dereferenced only when thread IDs are enabled.
	    if (logThread)
		s.append(thread.intValue()).append(PROCEED);

	    if (logTime)
		s.append(System.currentTimeMillis()).append(PROCEED);

	    s.append(cl).append(PROCEED).append(info);

	    if (l <= 1) {
		System.out.println(s);
	    } else {
		System.out.println(s);
	    }
	}
    }

    /**
     * Copied from Logger.defaultLevel when the listener is constructed, so later default changes
     * reach it only through setLogLevel.
     */
    protected int level = Logger.defaultLevel;
    protected boolean logTime = false;
    protected boolean logThread = false;

    /**
     * Returns the current trace level of the implementation: (0: FATAL only;
     * 1: messages from 0, and ERROR ...................... 6: messages from
     * levels 0, 1.. 5, : and DEBUG )
     */
    public int getLogLevel() {
	return level;
    }

    /**
     * Changes log level. Only messages with a log level less than or equal
     * to the specified will be generated through the listener.
     * 
     * @param l
     *            an integer number as defined in numbers FATAL, ERROR, etc.,
     *            [0..6]
     */
    public void setLogLevel(int l) {
	level = l;
    }

    /**
     * instructs listener to exclude ID generating (if previously included)
     * 
     */
    public void excludeThreadID() {
	logThread = false;
    }

    /**
     * instructs listener to exclude time generation
     * 
     */
    public void excludeTime() {
	logTime = false;
    }

    /**
     * instructs listener to include ID generating (if previously excluded)
     * 
     */
    public void includeThreadID() {
	logThread = true;
    }

    /**
     * instructs listener to include time generation
     * 
     */
    public void includeTime() {
	logTime = true;
    }

    /**
     * This log method is used by external clients to generate messages.
     * 
     * @param l
     *            is the log level as defined by levels[l],
     * @param thread
     *            is the thread ID
     * @param cl
     *            is the class name without package name
     * @param info
     *            the message text
     */
    public void log(int l, Integer thread, String cl, StringBuilder info) {
	StringBuilder s = new StringBuilder();
	if (l <= level) {

	    if (l <= 1)
		s.append("  ");

	    s.append(Logger.levels[l]).append(applevels[l]).append(PROCEED);

	    if (logThread)
		s.append(thread.intValue()).append(PROCEED);

	    if (logTime)
		s.append(System.currentTimeMillis()).append(PROCEED);

	    s.append(cl).append(PROCEED).append(info);

	    if (l <= 1) {
		System.out.println(s);
	    } else {
		System.out.println(s);
	    }
	}
    }

}
