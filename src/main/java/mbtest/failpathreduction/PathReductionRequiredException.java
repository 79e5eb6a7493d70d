/*
 * Unchecked exception built from a message only; it adds nothing to IllegalStateException beyond
 * its own type.
 */
package mbtest.failpathreduction;

public class PathReductionRequiredException extends IllegalStateException
  {
    private static final long serialVersionUID = -8075292336632840662L;

    public PathReductionRequiredException(String message)
      {
        super(message);
      }
  }
