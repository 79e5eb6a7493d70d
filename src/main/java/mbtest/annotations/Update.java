package mbtest.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The <code>Update</code> annotation defines an output parameter for a test.
 * Methods with the annotation return an object or throw an error. The result
 * depends on the data they recieve as arguments and on the current state.
 * There are two types of test: with errors (don't have update methods) and
 * without errors (have update methods). 
 * <table cellspacing="10">
 * <tr><td colspan="4" align="center"><code>Update parameters</code></td></tr>
 * <tr><td><code>name</code></td><td>Condition name (e.g., <code>"expected-result"</code>. 
 * Default: <code>""</code></td></tr>
 * </table>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Update {
	String name() default "";
}
