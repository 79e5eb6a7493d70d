package mbtest.contracts;

/**
 * 
 * Exception to be thrown when an assertion fails.
 *
 */
public class AssertFailedException extends RuntimeException {
	
	/**
	 * Fixed so serialized instances stay readable; changing it breaks deserializing existing
	 * streams.
	 */
	private static final long serialVersionUID = 1853818794462683772L;

	/**
	 * Default constructor.
	 */
	public AssertFailedException() {
		
	}
	
	/**
	 * Exceptional constructor.
	 * @param s A String that represents why
	 * the assertion failed.
	 */
	public AssertFailedException(String s) {
		super(s);
	}
	
}
