package mbtest;

import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;

import mbtest.components.BasicTestMethod;
import mbtest.components.Callable;
import mbtest.tracing.Logger;

/**
 * Supplementary class : runs a method of a test class.
 * <p>
 * It is used for reflexive running of methods with any number
 * of arguments (from 0 to ...). If arguments are required, they
 * are passed as the data of the invocation: a single object for
 * one parameter, an object array for several.
 * </p>
 */
public class MethodInvoker {

	/**
	 * Logger
	 */
	public static final Logger logger = new Logger (MethodInvoker.class);

	/**
	 * Runs a tester method
	 * @param mth tester method to be runned
	 * @return Method result (null if the method is void)
	 */
	public Object invoke (BasicTestMethod mth) throws Throwable {
		return invoke (mth, null);
	}

	/**
	 * Runs a test method method
	 * @param mth tester method to be runned 
	 * @param data Method arguments
	 * @return Method result (null if the method is void)
	 */
	public Object invoke (BasicTestMethod mth, Object data) throws Throwable {
		Object obj = mth.getTestClass ().getDefaultInstance ();
		Object res = null;
		Method m = mth.getMethod ();
		// With one parameter, data is passed as a single argument even when it is an array. With
		// more parameters, data must be an Object[] whose length matches the parameter count.
		int pnum = m.getParameterTypes ().length;
		if (pnum == 0) {
			// For a static method, reflection ignores obj.
			res = m.invoke (obj);
		} else if (pnum == 1) {
			res = m.invoke (obj, data);
		} else {
			res = m.invoke (obj, (Object [])data);
		}
		return res;
	}

	/**
	 * Runs a chain of members starting from the callable's object:
	 * fields are read and intermediate methods are called without
	 * arguments; the last method receives the data.
	 * @param g Callable to be run
	 * @param data Arguments of the last method
	 * @return Result of the last member, or the callable's object if it has no members
	 * @throws Throwable
	 */
	public Object invoke (Callable g, Object data) throws Throwable {
		Object to = g.getObject ();
		Member [] mems = g.getMembers ();
		Object res = null;

		if (mems == null || mems.length == 0) {
			res = to;
		} else {
			Member ref = null;
			// Example: members [field f, method g(), method h(x)] evaluate as
			// object.f.g().h(data). Each result becomes the target of the next member.
			for (int i = 0; i < mems.length; i++) {
				ref = mems [i];
				if (ref instanceof Field) {
					res = ((Field)ref).get (to);
				} else if (i < mems.length - 1 && ref instanceof Method) { 
					Method m = (Method)ref;
					res = m.invoke (to);
				} else if (ref instanceof Method) { 
					Method m = (Method)ref;
					int pnum = m.getParameterTypes ().length;
					if (pnum == 0) {
						res = m.invoke (to);
					} else if (pnum == 1) {
						res = m.invoke (to, data);
					} else {
						res = m.invoke (to, (Object [])data);
					}
				}
				// If the last member is a field, its value is returned and data is not used.
				to = res;
			}
		}

		return res;
	}

}
