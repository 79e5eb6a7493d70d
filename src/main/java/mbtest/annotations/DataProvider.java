package mbtest.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The <code>DataProvider</code> annotation defines a data provider for tests. 
 * Can be added to a method returning an array of <code>String</code> objects
 * or a parameter of a test with <code>values</code> parameter. It is possible 
 * to define a styled data provider by setting <value>name</code> and 
 * <value>index</code> attributes of the annotation.
 * <table cellspacing="10">
 * <tr><td colspan="4" align="center"><code>DataProvider parameters</code></td></tr>
 * <tr><td><code>name</code></td><td>Format name: <code>"junit"</code>, something else etc.
 * Default: <code>""</code></td></tr>
 * <tr><td><code>index</code></td><td>Index of a test argument (for <code>"junit"</code> format). 
 * Default: <code>0</code></td></tr>
 * <tr><td><code>values</code></td><td>Parameter values without of a formal description 
 * language </td></tr>
 * </table>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR, ElementType.PARAMETER})
public @interface DataProvider {
    String name() default "";
    int index() default 0;
    String[] values() default {};
}
