/*
 * Declares an empty public class with no fields or methods.
 */
package mbtest.internal;

public class AnnotationHelper {
}
