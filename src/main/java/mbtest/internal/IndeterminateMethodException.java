package mbtest.internal;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

/**
 * <p> An <code>Exception</code> corresponding to the situation when
 * several methods satisfy specified parameters (e.g name, signature, etc.)
 * This means there is more than one possible execution choice, the
 * correct way is not known.
 * </p>
 *	 
 */
public class IndeterminateMethodException extends RuntimeException {
	/**
	 * Filled once by the constructor and returned by getMessage(); the superclass message stays
	 * null.
	 */
	String msg = null;

	public IndeterminateMethodException(List<Method> ms) {
		super();
		msg = "Several methods have specified name or signature: ";
		boolean first = true;
		// Joins the methods with ", " after the fixed prefix, e.g. "...signature: m1, m2". An
		// empty list leaves only the prefix.
		for (Iterator<Method> i = ms.iterator(); i.hasNext(); ) {
			Method m = i.next();
			if (!first)
				msg += ", ";
			first = false;
			msg += m.toString();
		}
	}

	/**
	 * Returns a string describing the exception
	 * 
	 * @return	a string describing the exception
	 */
	public String getMessage() {
		return (msg);
	}

	/**
	 * A field used by the Java serialization mechanism determining the version of the serialized class
	 *
	 */
	private static final long serialVersionUID = 3369994272924451823L;

}
