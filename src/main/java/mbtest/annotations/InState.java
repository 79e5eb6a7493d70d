package mbtest.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The <code>InState</code> annotation defines a component method as a method
 * that is run in each state of a test.
 * <table cellspacing="10">
 * <tr><td colspan="4" align="center"><code>InState parameters</code></td></tr>
 * <tr><td><code>groups</code></td><td>class groups the method belongs to. Default: <code>{}</code></td></tr>
 * <tr><td><code>inheritGroups</code></td><td>if true, then the method belongs 
 * to groups to which the method's class belongs as well. Default: <code>true</code></td></tr>
 * <tr><td><code>enabled</code></td><td>is the method to be included into a test or not.
 * Default: <code>true</code></td></tr>
 * <tr><td><code>firstTimeOnly</code></td><td>if true, the method is run
 * in a state when the state is reached for the first time only. Default: <code>false</code></td></tr>
 * </table>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface InState {
	String[] groups() default {}; 
	boolean inheritGroups() default true;
	boolean enabled() default true;
	boolean firstTimeOnly() default false;
}
