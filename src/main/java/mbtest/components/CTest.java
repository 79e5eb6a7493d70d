/*
 * Represents one test run in a suite: it collects test classes and configuration methods, builds a
 * dependency-sorted method list, and drives a state machine through an explorer. The expected
 * order is initialize (optional Spring context, class setup, dropping invalid classes),
 * initDependencies, initExecution with an invoker, then execute. resume clears cached class
 * instances and refreshes the context between runs. Exploration limits use -2 for "not set", so
 * only configured values override the explorer's own. A static field records the test currently in
 * progress.
 */
package mbtest.components;

import java.util.ArrayList;
import java.util.List;

import mbtest.MethodInvoker;
import mbtest.dependecy.DependenciesProcessor;
import mbtest.exploration.Explorer;
import mbtest.exploration.StateMachine;
import mbtest.exploration.TestStateMachine;
import mbtest.failpathreduction.PathReductor;
import mbtest.internal.GroupFilter;
import mbtest.tracing.Logger;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class CTest {

	/**
	 * Applied to maxFailures by initExecution only when no value was set.
	 */
	public static final int defaultMaxNumberOfFailures = 20;
	
	String name = "Command line test";

	CTestSuite suite = null;
	
	List<CTestClass> testClasses = new ArrayList<CTestClass>();

	List<CTestMethod> sortedTestMethods;

	List<ConfigurationMethod> before = new ArrayList<ConfigurationMethod>();

	List<ConfigurationMethod> after = new ArrayList<ConfigurationMethod>();

	GroupFilter filter = new GroupFilter();
	
	Explorer explorer = null;
	StateMachine sm = null;
	List<PathReductor> failPaths = new ArrayList<PathReductor>();
	boolean reductFails = false;
	int logLevel = Logger.getDefaultLogLevel();
	
	/**
	 * -2 means never set; initExecution forwards a limit to the explorer only when it differs from
	 * -2.
	 */
	int maxStates = -2;
	int maxTrans = -2;
	int maxPath = -2;
	int maxFailures = -2;
	boolean ignoreFails = false;
	
	String contextPath = null;
	
	int failures = 0;
	
	ApplicationContext appContext = null;
	
	/**
	 * Shared by all instances and read or written only through the static accessors.
	 */
	static CTest currentTest = null;
	
	public static CTest getCurrentTest() {
		return currentTest;
	}
	
	public static void setCurrentTest(CTest t) {
		currentTest = t;
	}

	/**
	 * Registers itself in the suite's test list, so ts must not be null.
	 */
	public CTest(CTestSuite ts) {
		this.suite = ts;
		ts.getTests().add(this);
	}
	
	public void initialize() {
		initContext();
		for(CTestClass cl:this.getTestClasses()) {
			cl.initialize();
		}
		// An index loop allows removal in place; i-- after remove keeps the next class from being
		// skipped. With [A invalid, B], removing A shifts B to index 0, and i-- makes the loop
		// revisit index 0.
		for(int i = 0; i < this.getTestClasses().size(); i++) {
			CTestClass cl = this.getTestClasses().get(i);
			if(!cl.isValid()) {
				this.getTestClasses().remove(i);
				i--;
			}
		}
	}

	public List<CTestClass> getTestClasses() {
		return testClasses;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public CTestSuite getSuite() {
		return suite;
	}

	public void setSuite(CTestSuite suite) {
		this.suite = suite;
	}

	public List<ConfigurationMethod> getBeforeMethods() {
		return before;
	}

	public List<ConfigurationMethod> getAfterMethods() {
		return after;
	}

	public GroupFilter getFilter() {
		return filter;
	}

	public List<CTestMethod> getSortedTestMethods() {
		return sortedTestMethods;
	}

	/**
	 * sortedTestMethods stays null until this runs.
	 */
	public void initDependencies() {
		DependenciesProcessor dproc = new DependenciesProcessor();
		sortedTestMethods = dproc.buildMethodsList(this);
	}

	/**
	 * Clearing each cached instance makes the next getDefaultInstance fetch or build a fresh
	 * object. Refreshing the context recreates its beans.
	 */
	public void resume() {
		for(CTestClass cl:this.getTestClasses()) {
			cl.removeDefaultInstance();
		}
		if(appContext != null) {
			((AbstractApplicationContext)appContext).refresh();
		}
	}
	
	public void setLogLevel(int level) {
		logLevel = level;
	}
	
	public int getLogLevel() {
		return logLevel;
	}
	
	public void setExplorerKind(String ekind) {
		explorer = Explorer.createObject(ekind);
	}
	
	public Explorer getExplorer() {
		return explorer;
	}
	
	public void setMaxNumberOfStates(int max) {
		maxStates = max;
	}
	
	public void setMaxNumberOfTransitions(int max) {
		maxTrans = max;
	}
	
	public void setMaximumPathLength(int max) {
		maxPath = max;
	}
	
	public void setMaxNumberOfIgnorableErrors(int max) {
		maxFailures = max;
	}
	
	public int getMaxNumberOfFailures() {
		return maxFailures;
	}
	
	public void setContextPath(String cpath) {
		contextPath = cpath;
	}
	
	public String getContextPath() {
		return contextPath;
	}
	
	public ApplicationContext getAppContext() {
		return appContext;
	}
	
	public void setIgnoreFailures(boolean b) {
		ignoreFails = b;
	}	
	
	public boolean ignoreFailures() {
		return ignoreFails;
	}
	
	/**
	 * With no path, no context exists and classes are instantiated through ClassHelper instead. A
	 * second call replaces any earlier context.
	 */
	public void initContext() {
		if(contextPath != null) {
			appContext = new ClassPathXmlApplicationContext(contextPath);	
		}
	}
	
	/**
	 * Must precede execute, which uses the explorer and sm set here. Falls back to a default
	 * explorer when setExplorerKind was never called.
	 */
	public void initExecution(MethodInvoker invoker) {
	  if(explorer == null) explorer = Explorer.createObject();
	  if(maxStates != -2) explorer.setMaxNumberOfStates(maxStates);
	  if(maxTrans != -2) explorer.setMaxNumberOfTransitions(maxTrans);
	  if(maxPath != -2) explorer.setMaximumPathLength(maxPath);
	  // Only an unset value is replaced, so an explicit limit, including zero, is kept.
	  if(maxFailures == -2) maxFailures = defaultMaxNumberOfFailures;
	  sm = new TestStateMachine(this, invoker);
	  explorer.setTest(this);
	}
	
	/**
	 * Relies on initExecution having set both explorer and sm.
	 */
	public void execute() throws Throwable {
		explorer.run(sm);
	}
	
	public int getNumberOfFailures() { return failures; }
	public void increaseNumberOfFailures() { failures++; }
	public StateMachine getStateMachine() { return sm; }
	public boolean reductFails() { return reductFails; }
	public void setReductFails(boolean reductFails) { this.reductFails = reductFails; }
	public List<PathReductor> getFailPaths() { return failPaths; }
	public void setFailPaths(List<PathReductor> failPaths) { this.failPaths = failPaths; }
}
