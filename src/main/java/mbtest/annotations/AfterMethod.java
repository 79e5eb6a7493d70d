package mbtest.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The <code>AfterMethod</code> annotation defines a component method as a method
 * that is run after each test method of its class.
 * <table cellspacing="10">
 * <tr><td colspan="4" align="center"><code>AfterMethod parameters</code></td></tr>
 * <tr><td><code>groups</code></td><td>class groups the method belongs to. Default: <code>{}</code></td></tr>
 * <tr><td><code>inheritGroups</code></td><td>if true, then the method belongs 
 * to groups to which the method's class belongs as well. Default: <code>true</code></td></tr>
 * <tr><td><code>enabled</code></td><td>is the method to be included into a test or not.
 * Default: <code>true</code></td></tr>
 * <tr><td><code>lastTimeOnly</code></td><td>if true, the method is run after
 * the last test method only. Default: <code>false</code></td></tr>
 * <tr><td><code>affectedGroups</code></td><td>groups of test methods the method
 * is run after. Default: <code>{}</code></td></tr>
 * </table>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AfterMethod {
	String[] groups() default {}; 
	boolean inheritGroups() default true;
	boolean enabled() default true;
	boolean lastTimeOnly() default false;
	String[] affectedGroups() default {};
}
