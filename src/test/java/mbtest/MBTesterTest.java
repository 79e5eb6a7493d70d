/*
 * Drives the engine end to end: most tests run it through its command line by way of Engine and
 * match lines of the printed summary, and one parses a command line straight into an MBTester to
 * inspect the suites, tests and classes it builds. Models.calls is a static list shared by the
 * model classes, so the tests that read it clear it first.
 */
package mbtest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import mbtest.components.CTest;
import mbtest.components.CTestClass;
import mbtest.components.CTestSuite;
import mbtest.models.Models;

class MBTesterTest {

	static final String TEST1 = "mbtest.tests.testclass.Test1";

	static String runTest1(String... options) {
		return Engine.runClasses(TEST1, options);
	}

	@Test
	void exploresTheExampleModel() {
		// Test1 adds 1 or 2 from 0 while below 4, so it reaches 0 to 5, which is 6 states; states
		// 0 to 3 each offer add 1, add 2 and reset, and 4 and 5 offer only reset, giving 4 × 3 + 2
		// = 14 transitions.
		String out = runTest1();
		assertTrue(out.contains("All is tested"), out);
		assertTrue(out.contains("Total number of failures    = 0"), out);
		assertTrue(out.contains("Total number of states      = 6"), out);
		assertTrue(out.contains("Total number of transitions = 14"), out);
	}

	@Test
	void buildsSuitesTestsAndClassesAsWritten() {
		ComandLineProcessor p = new ComandLineProcessor();
		MBTester tester = new MBTester();
		// -testsuite opens a suite, -test opens a test in it, and -testclass takes
		// semicolon-separated classes; the last -testclass joins the first test of S2 with no
		// -test before it, and the parenthesised arguments reach the Args instance.
		p.parseCommandLine(new String[] {"-testsuite", "S", "-test", "T", "-testclass", "mbtest.models.Models$Args(1,2);" + TEST1,
				"-test", "U", "-testclass", TEST1, "-testsuite", "S2", "-testclass", TEST1});
		p.applyOptions(tester);
		assertEquals(2, tester.suites.size());
		CTestSuite s = tester.suites.get(0);
		assertEquals("S", s.getName());
		assertEquals(2, s.getTests().size());
		CTest t = s.getTests().get(0);
		assertEquals("T", t.getName());
		assertEquals("U", s.getTests().get(1).getName());
		assertEquals(2, t.getTestClasses().size());
		assertEquals(TEST1, t.getTestClasses().get(1).getName());
		assertEquals("Test1", CTestClass.extractShortName(TEST1));
		assertEquals("S2", tester.suites.get(1).getName());
		assertEquals(TEST1, tester.suites.get(1).getTests().get(0).getTestClasses().get(0).getName());
		CTestClass a = t.getTestClasses().get(0);
		a.initialize();
		Models.Args args = (Models.Args) a.getDefaultInstance();
		assertEquals(1, args.a);
		assertEquals(2, args.b);
	}

	@Test
	void reportsBadOptionsAndKeepsTheDefaults() {
		// Each bad option is reported and skipped, and the run still finds the 6 states of a plain
		// run, so the defaults stay in force.
		String out = runTest1("-explorer", "nosuch", "-maxstates", "x", "-bogus");
		assertTrue(out.contains("No such explorer kind exists : nosuch"), out);
		assertTrue(out.contains("Illegal value of -maxstates : x"), out);
		assertTrue(out.contains("Unknown option -bogus, ignored"), out);
		assertTrue(out.contains("Total number of states      = 6"), out);
	}

	@Test
	void printsHelpAndReadsWordsFromAFile(@TempDir File dir) throws Exception {
		File f = new File(dir, "args");
		// The file's words are read across its line break and double space, and its -maxstates 2
		// takes effect, as Too many states shows; -help does not end the run.
		Files.write(f.toPath(), ("-testclass " + TEST1 + "\n-maxstates  2").getBytes());
		String out = Engine.run("-help", "-loglevel", "summary", "@" + f.getPath());
		assertTrue(out.contains("-maxstates      : Maximum number of states (default : 500)"), out);
		assertTrue(out.contains("Too many states"), out);
	}

	@Test
	void configurationMethodsRunAtTheirPoints() {
		Models.calls.clear();
		Engine.runClasses("mbtest.models.Models$Configured");
		List<String> c = Models.calls;
		// Suite and test setup open the list and the teardowns close it, class, then test, then
		// groups, then suite; the two test methods a and b each get one beforeMethod and one
		// afterMethod.
		assertEquals(Arrays.asList("beforeSuite", "beforeTest"), c.subList(0, 2));
		assertEquals(Arrays.asList("afterClass", "afterTest", "afterGroups", "afterSuite"), c.subList(c.size() - 4, c.size()));
		for (String once : new String[] {"beforeGroups", "beforeClass", "inStateOnce", "beforeFirst", "afterLast", "a", "b"})
			assertEquals(1, Collections.frequency(c, once), once + " in " + c);
		assertEquals(2, Collections.frequency(c, "beforeMethod"), c.toString());
		assertEquals(2, Collections.frequency(c, "afterMethod"), c.toString());
		assertTrue(c.indexOf("inStateOnce") < c.indexOf("beforeFirst"), c.toString());
		assertTrue(c.lastIndexOf("afterMethod") < c.indexOf("afterLast"), c.toString());
	}

	@Test
	void groupsSelectTheMethods() {
		Models.calls.clear();
		Engine.runClasses("mbtest.models.Models$Configured", "-groups", "g;x");
		// Only a is recorded, so configuration methods outside the chosen groups are not run
		// either; -exclude g drops a, and -retain h leaves b alone.
		assertEquals(Arrays.asList("a"), Models.calls);
		Models.calls.clear();
		Engine.runClasses("mbtest.models.Models$Configured", "-exclude", "g");
		assertTrue(Models.calls.contains("b") && !Models.calls.contains("a"), Models.calls.toString());
		Models.calls.clear();
		Engine.runClasses("mbtest.models.Models$Configured", "-retain", "h");
		assertEquals(Arrays.asList("b"), Models.calls);
	}

	@Test
	void stopsAtEachLimit() {
		assertTrue(runTest1("-maxstates", "2").contains("Too many states"));
		assertTrue(runTest1("-maxtransitions", "3").contains("Too many transitions"));
		assertTrue(runTest1("-maxpath", "5").contains("Too long path"));
		assertTrue(runTest1("-maxstates", "-1").contains("All is tested"));
	}
}
