/*
 * Declares a public class with no fields or methods of its own.
 */
package mbtest.dependecy;

public class DependenceGraphBuilder
{ 
}
