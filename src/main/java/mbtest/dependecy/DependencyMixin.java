/*
 * Holds two mutable sets for one test method: its dependants and its dependencies. The getters
 * return the live sets, so callers fill them in place.
 */
package mbtest.dependecy;

import java.util.HashSet;
import java.util.Set;

import mbtest.components.CTestMethod;

public class DependencyMixin
{
    Set<CTestMethod> dependants = new HashSet<CTestMethod>();
	Set<CTestMethod> dependencies = new HashSet<CTestMethod>();

	public Set<CTestMethod> getDependants() {
		return dependants;
	}

	public Set<CTestMethod> getDependencies() {
		return dependencies;
	}
}
