package mbtest.tracing;

/**
 * Listener of trace messages
 * 
 */
public interface ITestListener {
    /**
     * Implements logging behavior
     * 
     * @param l
     *            as defined in <code>Logger.levels</code> array, the log level
     * @param thread
     *            The thread ID
     * @param id
     *            The message class name (without package name)
     * @param info
     *            The message string
     */
    public void log(int l, Integer thread, String id, String info);

    /**
     * Implements logging behavior
     * 
     * @param l
     *            as defined in <code>Logger.levels</code> array, the log level
     * @param thread
     *            The thread ID
     * @param id
     *            The message class name (without package name)
     * @param info
     *            The message string
     */
    public void log(int l, Integer thread, String id, StringBuilder info);

    /**
     * Allows or stop logging at level specified.
     * 
     * @param l
     *            log level (defined in <code>Logger.levels</code> array)
     */
    public void setLogLevel(int l);

    /**
     * Indicates current logging level. This value is affected by calls of
     * <code>setLogLevel(int l)</code>,
     * <code>setDefaultLogLevel(int l)</code>.
     * 
     * @return log level
     */
    public int getLogLevel();

    /**
     * Instruct listener to add time of the log message. If previously thread
     * ID had been selected, it is not overloaded. Afterwards it can be
     * overloaded by calling <code>includeThreadID()</code>.
     */
    public void includeTime();

    /**
     * Instruct listener to stop time report into message. If previously thread
     * ID had been selected, it is not removed. Afterwards it can be overloaded
     * by calling <code>includeThreadID()</code>.
     */
    public void excludeTime();

    /**
     * Instruct listener to add ID trace to the log message. If previously time
     * was recorded, it is not overloaded. Afterwards time can be overloaded by
     * calling <code>includeTime()</code>.
     */
    public void includeThreadID();

    /**
     * Instruct listener to stop thread ID report into message. If previously
     * time had been recorded, it is not removed. Afterwards it can be
     * overloaded by calling <code>includeTime()</code>.
     */
    public void excludeThreadID();

}
