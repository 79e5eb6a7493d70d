/*
 * Drives a single test: it runs the before and before-class configuration methods, executes the
 * test, then runs the after configuration methods, starting another pass whenever exploration
 * signals it can resume. When path reduction is required and enabled, each recorded failure path
 * is replayed from a fresh start, and every reproduced failure is passed to a CodeGenerator. A
 * summary of the outcomes is logged at the end. One MethodInvoker is shared by the pre, execute
 * and post steps of a run.
 */
package mbtest;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.List;

import mbtest.components.BasicTestMethod;
import mbtest.components.CTest;
import mbtest.components.CTestClass;
import mbtest.exploration.ResumeableExplorationException;
import mbtest.exploration.TestStateMachine;
import mbtest.failpathreduction.CodeGenerator;
import mbtest.failpathreduction.PathReductionRequiredException;
import mbtest.failpathreduction.PathReductor;
import mbtest.tracing.Logger;

/**
 * Runner of a test
 */
public class TestRunner {
	/**
	 * Class logger
	 */
	public static final Logger logger = new Logger (TestRunner.class);
	
	/** 
	 * Prepare to execution of all execution units of the test
	 * @param t Test being executed
	 * @param invoker Method invoker
	 * @throws Throwable
	 */
	public void preExecute (CTest t, MethodInvoker invoker) throws Throwable {
		// Test-level before methods run first, then the before-class methods of each test class,
		// in class order.
		for (BasicTestMethod mth : t.getBeforeMethods()) {
			invoker.invoke(mth);
		}
		for (CTestClass c : t.getTestClasses()) {
			for (BasicTestMethod mth : c.getBeforeClassMethods()) {
				invoker.invoke(mth);
			}
		}
	}

	/** 
	 * Post execution of all execution units of the test
	 * @param t Test being executed
	 * @param invoker Method invoker
	 * @throws Throwable
	 */
	public void postExecute (CTest t, MethodInvoker invoker) throws Throwable {
		for (CTestClass c : t.getTestClasses()) {
			for (CTestClass.ConfigurationMethodInfo info : c.getAfterMethods()) {
				// Only after methods flagged to run once that have not yet run are invoked here,
				// and a throwable from them propagates, unlike the after-class and test-level
				// after methods below, whose failures are printed so the rest still run.
				if (info.isOnce() && !info.isExecuted()) {
					invoker.invoke(info.getMethod());
				}
			}
			for (BasicTestMethod mth : c.getAfterClassMethods()) {
				try {
					invoker.invoke(mth);
				}
				catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
		for (BasicTestMethod mth : t.getAfterMethods()) {
			try {
				invoker.invoke(mth);
			}
			catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}
	
	/** 
	 * Run a test
	 * @param t Test being run
	 */
	public void run (CTest t) {
		MethodInvoker invoker = new MethodInvoker();
		// The test's log level becomes the default for loggers from here on.
		Logger.setDefaultLogLevel(t.getLogLevel());
		logger.logDebug("----------------------------------");
		logger.logInfo("Starting test " + t.getName());
		t.initExecution(invoker);

		// Each pass reruns the before methods and execution. A resumeable exploration exception
		// resumes the test and loops, while path reduction or any other throwable ends the run, so
		// postExecute is reached only after a pass completes without throwing.
		while (true) {
			try {
				preExecute(t, invoker);
				t.execute();
				postExecute(t, invoker);
				return;
			}
			catch (ResumeableExplorationException e) {
				t.resume();
			}
			catch (PathReductionRequiredException e) {
				// Fail paths are replayed only when the test is set to reduce failures; otherwise
				// the run simply ends.
				if (t.reductFails()) {
					t.resume();
					reductFailPaths(t, invoker);
				}
				return;
			}
			catch (Throwable e) {
				e.printStackTrace();
				return;
			}
		}
	}
	
	/**
	 * Reduct failure paths (run a test with each of them) 
	 * @param t Test being run
	 * @param invoker Method invoker
	 */
	public void reductFailPaths (CTest t, MethodInvoker invoker) {
		// successfullyRestored, newErrors and notFound count path outcomes; recoverAttempts counts
		// tries on the current path and is passed zero-based to run.
		List <PathReductor> failPaths = t.getFailPaths();
		Iterator <PathReductor> pathIterator = failPaths.iterator();
		PathReductor currentPath = null;
		int recoverAttempts = 0;
		int successfullyRestored = 0;
		int newErrors = 0;
		int notFound = 0;
		CodeGenerator generator = new CodeGenerator();
		
		long time = System.currentTimeMillis();
		// With no fail paths nothing is replayed and no summary is logged.
		if (pathIterator.hasNext()) {
			currentPath = pathIterator.next();
			logger.logDebug("----------------------------------");
			logger.logInfo("Starting test " + t.getName());
			t.initContext();
			t.initExecution(invoker);
	
			while (true) {
				try {
					preExecute(t, invoker);
					// Replay and code generation are skipped when the state machine's first state
					// belongs to the ErrorTest class.
					if (!((TestStateMachine)t.getStateMachine()).getFirst()
						.getTestClass().getName().equals("mbtest.exploration.ErrorTest")) {
						recoverAttempts++;
						// Codes handled: 0 reproduced, 1 retry the same path, -1 move on, -2 new
						// errors, -3 not found. Example: run(0) returns 1, the pass restarts, then
						// run(1) returns 0 and the count resets.
						int result = currentPath.run(recoverAttempts-1);
						if (result == 0) {
							recoverAttempts= 0;
							successfullyRestored++;
							// The message recorded is the cause's message for an
							// InvocationTargetException, the message for any other throwable, or
							// the string itself.
							if (currentPath.getError() instanceof InvocationTargetException) {
								generator.AddError(currentPath.getPathInfo(), 
										((Throwable)currentPath.getError()).getCause().getMessage());
							}
							else if (currentPath.getError() instanceof Throwable) {
								generator.AddError(currentPath.getPathInfo(), 
										((Throwable)currentPath.getError()).getMessage());
							}
							else if (currentPath.getError().getClass().equals(String.class)) {
								generator.AddError(currentPath.getPathInfo(), 
								(String)(currentPath.getError()));
							}
							if (pathIterator.hasNext()) {
								currentPath = pathIterator.next();
								// Throwing here is how the loop advances: the catch below resumes
								// the test, and the next pass replays the new currentPath. Only
								// after the last path does control fall through to code
								// generation.
								throw new PathReductionRequiredException("Next");
							}
						}
						else if (result == 1) { // Another try
							throw new PathReductionRequiredException("Another try");
						}
						else if (result == -1) {
							recoverAttempts = 0;
							if (pathIterator.hasNext()) {
								currentPath = pathIterator.next();
								throw new PathReductionRequiredException("Next");
							}
						}
						else if (result == -2) { // New errors
							recoverAttempts = 0;
							newErrors++;
							if (pathIterator.hasNext()) {
								currentPath = pathIterator.next();
								throw new PathReductionRequiredException("Next");
							}
						}
						else if (result == -3) { // Error not found
							recoverAttempts = 0;
							notFound++;
							if (pathIterator.hasNext()) {
								currentPath = pathIterator.next();
								throw new PathReductionRequiredException("Next");
							}
						}
					}
					if (failPaths != null && 
						!((TestStateMachine)t.getStateMachine()).getFirst()
						.getTestClass().getName().equals("mbtest.exploration.ErrorTest")) {
						try {
								// Code is generated once, after the last path; a failure here is
								// printed and postExecute still runs.
								generator.run();
						}
						catch (Throwable e) {
							e.printStackTrace();
						}
					}
					postExecute(t, invoker);
					break;
				}
				catch (ResumeableExplorationException e) {
					t.resume();
				}
				catch (PathReductionRequiredException e) {
					// The next try goes on with currentPath, from a fresh instance
					t.resume();
				}
				catch (Throwable e) {
					// Any other throwable stops the replay, but the summary below is still logged.
					e.printStackTrace();
					break;
				}
			}
		
			logger.logSummary("Total number of failures = " + failPaths.size());
			if (failPaths.size() > 0) {
				logger.logSummary("Restored failures        = " + successfullyRestored);
				logger.logSummary("Additional failures      = " + newErrors);
				logger.logSummary("Not found failures       = " + notFound);
			}
			// Elapsed milliseconds since just before the first path was taken.
			logger.logSummary("Total work time          = " + (System.currentTimeMillis()-time));
			logger.logDebug("----------------------------------");
		}
	}		
}
