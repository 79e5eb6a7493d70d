package mbtest.exploration;

/**
 * An unchecked IllegalStateException subtype that carries only a message string.
 */
public class ResumeableExplorationException extends IllegalStateException {
	private static final long serialVersionUID = -9075292336632840662L;
	public ResumeableExplorationException(String message) {
		super(message);
	}
}
