package mbtest.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The <code>Guard</code> annotation defines a method as a guard. Guards are 
 * methods that depend on a Test's state and return a <code>boolean</code> value.
 * If a guard returns <code>false</code> then a test transition is not fired (a test
 * is not executed.
 * <table cellspacing="10">
 * <tr><td colspan="4" align="center"><code>Guard parameters</code></td></tr>
 * <tr><td><code>names</code></td><td>Condition names (e.g., <code>"method-name"</code>. 
 * Default: <code>{}</code></td></tr>
 * </table>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface Guard {
	String[] names() default {};
}
