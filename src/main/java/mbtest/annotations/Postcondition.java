package mbtest.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The <code>Postcondition</code> annotation defines a method that is executed
 * after a method from the Test interest. Postconditions are negation of conditions. 
 * <table cellspacing="10">
 * <tr><td colspan="4" align="center"><code>Postcondition parameters</code></td></tr>
 * <tr><td><code>name</code></td><td>Condition name (e.g., <code>"!method-name"</code>. 
 * Default: <code>""</code></td></tr>
 * </table>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Postcondition {
	String name() default "";
}
