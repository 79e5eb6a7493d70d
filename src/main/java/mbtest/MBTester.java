/*
 * Entry point of the tester: main parses the command line, lets ComandLineProcessor fill the suite
 * list and configuration, then configures and runs. configure initializes every test in two
 * passes, first initialize on all tests of all suites, then initDependencies on all of them. run
 * first writes a debug-level dump of suites, tests, classes and their before/after methods, then
 * hands each suite to one SuiteRunner in list order.
 */
package mbtest;

import java.util.ArrayList;
import java.util.List;

import mbtest.components.CTest;
import mbtest.components.CTestClass;
import mbtest.components.CTestMethod;
import mbtest.components.CTestSuite;
import mbtest.tracing.Logger;

/**
 * Tester class : processes the command line and runs the configured test suites
 */
public class MBTester {

	/**
	 * Logger
	 */
	public static final Logger logger = new Logger (MBTester.class);

	/**
	 * MBTest configuration
	 */
	static class Configuration {
		/**
		 * Directory for test reports 
		 */
		String reportdir = "./";
	}

	/**
	 * MBTest configuration
	 */
	Configuration configuration = null;

	/**
	 * Test suits to be runned
	 */
	List<CTestSuite> suites = new ArrayList<CTestSuite> ();

	/**
	 * Entry point: processes command line, configures and runs the tests
	 * @param args Command line arguments
	 */
	public static void main (String [] args) {
		// Parsing command line, extracting tester options
		ComandLineProcessor processor = new ComandLineProcessor ();
		// The tester starts with a null configuration; applyOptions sets it.
		MBTester tester = new MBTester ();
		// Must come before applyOptions, which replays the option values queued here.
		processor.parseCommandLine (args);
		processor.applyOptions (tester);

		// Configuring testers
		tester.configure ();

		// Launching
		tester.run ();

	}

	/**
	 * Configures the tests
	 */
	private void configure () {
		// First pass: every test of every suite is initialized before any dependency work starts.
		for (CTestSuite ts : suites) {
			for (CTest t : ts.getTests ()) {
				t.initialize ();
			}
		}
		// Second pass runs only after the first has finished, so each initDependencies call
		// happens with all tests already initialized.
		for (CTestSuite ts : suites) {
			for (CTest t : ts.getTests ()) {
				t.initDependencies ();
			}
		}
	}

	/**
	 * Launches test execution
	 */
	public void run () {

		// Debug output only; it changes no state before the suites are run.
		logger.logDebug ("Founded "+suites.size ()+" test suites");
		for (int i = 0; i < suites.size (); i++) {
			CTestSuite ts = suites.get (i);
			logger.logDebug ("----------------------------------------------");
			logger.logDebug ("Test suite "+i+": "+ts.getName ());
			logger.logDebug ("  Includes "+ts.getTests ().size ()+" tests");
			logger.logDebug ("  Includes "+ts.getBeforeMethods ().size ()+" before methods");
			logger.logDebug ("  Includes "+ts.getAfterMethods ().size ()+" after methods");
			for (int j = 0; j < ts.getTests ().size (); j++) {
				CTest t = ts.getTests ().get (j);
				logger.logDebug ("    Test "+j+": "+t.getName ());
				logger.logDebug ("    Includes "+t.getTestClasses ().size ()+" classes");
				logger.logDebug ("    Includes "+t.getBeforeMethods ().size ()+" before methods");
				logger.logDebug ("    Includes "+t.getAfterMethods ().size ()+" after methods");
				for (int k = 0; k < t.getTestClasses ().size (); k++) {
					CTestClass cl = t.getTestClasses ().get (k);
					// The class name is logged even for an invalid class, but its method lists are
					// dumped only when isValid holds.
					logger.logDebug ("      Class "+k+": "+cl.getJavaClass ().getName ());
					logger.logDebug ("      "+(cl.isValid () ? "Is valid":"Is invalid"));
					if (cl.isValid ()) {
						logger.logDebug ("      Includes "+cl.getTestMethods ().size ()+" methods");
						logger.logDebug ("      Includes "+cl.getBeforeClassMethods ().size ()+" before methods");
						logger.logDebug ("      Includes "+cl.getAfterClassMethods ().size ()+" after methods");
						for (int l = 0; l < cl.getTestMethods ().size (); l++) {
							CTestMethod mth = cl.getTestMethods ().get (l);
							logger.logDebug ("        Method "+l+": "+mth.getMethod ().getName ()+" in "+mth.getTestClass ().getJavaClass ().getName ());
						}
						logger.logDebug ("      Class before methods");
						for (int l = 0; l < cl.getBeforeClassMethods ().size (); l++) {
							logger.logDebug ("        Method "+cl.getBeforeClassMethods ().get (l).getMethod ().getName ()+
									" in "+cl.getBeforeClassMethods ().get (l).getTestClass ().getJavaClass ().getName ());
						}
						logger.logDebug ("      Class after methods");
						for (int l = 0; l < cl.getAfterClassMethods ().size (); l++) {
							logger.logDebug ("        Method "+cl.getAfterClassMethods ().get (l).getMethod ().getName ()+
									" in "+cl.getAfterClassMethods ().get (l).getTestClass ().getJavaClass ().getName ());
						}
					}
				}
				logger.logDebug ("    Test before methods");
				for (int k = 0; k < t.getBeforeMethods ().size (); k++) {
					logger.logDebug ("      Method "+t.getBeforeMethods ().get (k).getMethod ().getName ()+
							" in "+t.getBeforeMethods ().get (k).getTestClass ().getJavaClass ().getName ());
				}
				logger.logDebug ("    Test after methods");
				for (int k = 0; k < t.getAfterMethods ().size (); k++) {
					logger.logDebug ("      Method "+t.getAfterMethods ().get (k).getMethod ().getName ()+
							" in "+t.getAfterMethods ().get (k).getTestClass ().getJavaClass ().getName ());
				}
			}
			logger.logDebug ("  Test suite before methods");
			for (int j = 0; j < ts.getBeforeMethods ().size (); j++) {
				logger.logDebug ("    Method "+ts.getBeforeMethods ().get (j).getMethod ().getName ()+
						" in "+ts.getBeforeMethods ().get (j).getTestClass ().getJavaClass ().getName ());
			}
			logger.logDebug ("  Test suite after methods");
			for (int j = 0; j < ts.getAfterMethods ().size (); j++) {
				logger.logDebug ("    Method "+ts.getAfterMethods ().get (j).getMethod ().getName ()+
						" in "+ts.getAfterMethods ().get (j).getTestClass ().getJavaClass ().getName ());
			}
		}

		// One runner serves all suites, run one after another in list order, starting with the
		// suite applyOptions created before reading any option.
		SuiteRunner runner = new SuiteRunner ();
		for (CTestSuite suite : suites) {
			runner.run (suite);
		}
		
	}

}
