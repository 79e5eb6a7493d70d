package mbtest.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The <code>Combinator</code> annotation defines a method for producing data 
 * combinations. A method marked with the annotation receives a set of data 
 * arrays and returns acombination of them according to the <code>kind</code>
 * parameter of the annotation. Can be added to a method or a constructor 
 * receiving some number of <code>Object[]</code> arguments and returning 
 * <code>Object[]</code>.
 * <table cellspacing="10">
 * <tr><td colspan="4" align="center"><code>Combinator parameter</code></td></tr>
 * <tr><td><code>kind</code></td><td>Combination kind: <code>"cartesian"</code>,
 * <code>"ranges"</code>, ... Default: <code>""</code></td></tr>
 * </table>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface Combinator {
    String kind() default "";
}
