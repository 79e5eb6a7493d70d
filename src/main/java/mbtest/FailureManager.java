package mbtest;

/**
 * Manager of the failure repository
 */

public class FailureManager {

	/**
	 * Failure being repaired
	 */
	private static Object failure = null;

	/**
	 * Cleans the current failure
	 */
	public static void clearFailure () {
		// Clearing sets the single process-wide slot back to null.
		failure = null;
	}

	/**
	 * Retuns the current failure to repaire
	 * @return Current failure
	 */
	public static Object getFailure () {
		return failure;
	}

	/**
	 * Sets current failure
	 * @param f failure to be set
	 */
	public static void setFailure (Object f) {
		// There is only one slot, so setting a failure replaces any previous one.
		failure = f;
	}

}
