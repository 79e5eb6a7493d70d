package mbtest.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The <code>Test</code> annotation defines a component method as a method
 * that is a test transition, or a class as a test class.
 * <table cellspacing="10">
 * <tr><td colspan="4" align="center"><code>Test parameters</code></td></tr>
 * <tr><td><code>groups</code></td><td>class groups the method belongs to. Default: <code>{}</code></td></tr>
 * <tr><td><code>inheritGroups</code></td><td>if true, then the method belongs 
 * to groups to which the method's class belongs as well. Default: <code>true</code></td></tr>
 * <tr><td><code>enabled</code></td><td>is the method to be included into a test or not.
 * Default: <code>true</code></td></tr>
 * <tr><td><code>dependsOnGroups</code></td><td>groups whose methods are to precede
 * the method. Default: <code>{}</code></td></tr>
 * <tr><td><code>notBeforeGroups</code></td><td>groups whose methods the method
 * is not to precede. Default: <code>{}</code></td></tr>
 * <tr><td><code>dependsOnMethods</code></td><td>methods that are to precede
 * the method. Default: <code>{}</code></td></tr>
 * <tr><td><code>notBeforeMethods</code></td><td>methods that the method
 * is not to precede. Default: <code>{}</code></td></tr>
 * </table>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface Test {
	String[] groups() default {}; 
	boolean inheritGroups() default true;
	boolean enabled() default true;
	String[] dependsOnGroups() default {};
	String[] notBeforeGroups() default {};
	String[] dependsOnMethods() default {};
	String[] notBeforeMethods() default {};
}
