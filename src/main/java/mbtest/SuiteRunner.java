/*
 * Runs one suite in a fixed order: every suite-level before method, then each test through a
 * single shared TestRunner, then every suite-level after method.
 */
package mbtest;

import mbtest.components.BasicTestMethod;
import mbtest.components.CTest;
import mbtest.components.CTestSuite;
import mbtest.tracing.Logger;

/**
 * Execute tests of the suite
 */
public class SuiteRunner {
	/**
	 * Class logger
	 */
	public static final Logger logger = new Logger (SuiteRunner.class);
	
	/**
	 * Execute tests of a suite
	 * @param suite Suite under execution
	 */
	public void run (CTestSuite suite) {
		logger.logDebug("===================================");
		logger.logDebug("Executing suite " + suite.getName());
		MethodInvoker invoker = new MethodInvoker();
		TestRunner runner = new TestRunner();
		try {
			for (BasicTestMethod mth : suite.getBeforeMethods()) {
				invoker.invoke(mth);
			}
			for (CTest t : suite.getTests()) {
				// Marks t as the current test before its run starts.
				CTest.setCurrentTest(t);
				runner.run(t);
			}
			for (BasicTestMethod mth : suite.getAfterMethods()) {
				invoker.invoke(mth);
			}
		} 
		catch (Throwable e) {
			// Any throwable from a before method, a test run or an after method ends all three
			// loops at once, so the remaining tests and after methods are skipped and only the
			// stack trace is printed.
			e.printStackTrace();
		}
		logger.logDebug("===================================");
	}

}
