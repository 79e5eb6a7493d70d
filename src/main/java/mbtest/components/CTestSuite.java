/*
 * Groups a run's tests with suite-level before and after configuration methods; each CTest adds
 * itself here when constructed.
 */
package mbtest.components;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class CTestSuite {
	
	String name = "Command line suite";
	List<CTest> tests = new ArrayList<CTest>();
	List<ConfigurationMethod> before = new ArrayList<ConfigurationMethod>();
	List<ConfigurationMethod> after = new ArrayList<ConfigurationMethod>();
	
	public List<CTest> getTests() {
		return tests;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<ConfigurationMethod> getBeforeMethods() {
		return before;
	}
	
	public List<ConfigurationMethod> getAfterMethods() {
		return after;
	}
	
	/**
	 * Linear scan using Method.equals, which matches declaring class, name, parameter and return
	 * types rather than identity.
	 */
	public boolean containsBeforeMethod(Method mth) {
		for(ConfigurationMethod cm:before) {
			if(cm.getMethod().equals(mth)) return true;
		}
		return false;
	}
	
	public boolean containsAfterMethod(Method mth) {
		for(ConfigurationMethod cm:after) {
			if(cm.getMethod().equals(mth)) return true;
		}
		return false;
	}
	
}
