/*
 * Checks failing-path reduction: a run of Resumed with -reductfails writes Java sources under
 * src/mbtest/exploration, which are compiled with the system compiler into the test output and
 * replayed through the generated ErrorTest. Another test records a path with a loop by hand and
 * lets PathReductor shorten it.
 */
package mbtest.failpathreduction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.EnvironmentCapable;

import mbtest.Engine;
import mbtest.MBTester;
import mbtest.MethodInvoker;
import mbtest.components.CTest;
import mbtest.components.CTestClass;
import mbtest.components.CTestSuite;
import mbtest.exploration.StateMachine;
import mbtest.exploration.TestStateMachine;

class ReductionTest {

	static String location(Class<?> c) throws Exception {
		return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
	}

	@Test
	void failingPathsAreShortenedAndReproduced() throws Exception {
		// Earlier generated files are deleted first so a stale source is not compiled in their
		// place.
		File dir = new File("src/mbtest/exploration");
		for (File f : dir.exists() ? dir.listFiles() : new File[0]) f.delete();
		String out = Engine.run("-loglevel", "summary", "-reductfails", "-testclass", "mbtest.models.Models$Resumed");
		assertTrue(out.contains("Total number of failures = 2"), out);
		assertTrue(out.contains("Restored failures        = 2"), out);
		assertTrue(out.contains("Current number of transitions is 3"), out);
		String cp = "";
		// The classpath joins the code sources of the engine, three Spring types and this test,
		// and the output goes to the test-class directory so Class.forName finds ErrorTest there.
		for (Class<?> c : new Class<?>[] {MBTester.class, ApplicationContext.class, EnvironmentCapable.class,
				ListableBeanFactory.class, ReductionTest.class})
			cp += location(c) + File.pathSeparator;
		int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-nowarn", "-cp", cp, "-d", location(ReductionTest.class),
				new File(dir, "test0.java").getPath(), new File(dir, "test1.java").getPath(), new File(dir, "ErrorTest.java").getPath());
		assertEquals(0, rc);
		String replay = Engine.capture(() -> Class.forName("mbtest.exploration.ErrorTest").getMethod("main", String[].class)
				.invoke(null, (Object) new String[0]));
		// Splitting on the message gives one more part than it has occurrences, so two replayed
		// failures give 3 parts, hence 2.
		assertEquals(2, replay.split("IllegalStateException: three").length - 1, replay);
		assertTrue(replay.contains("Total number of failures    = 2"), replay);
	}

	@Test
	void theSampleErrorTestRunsItself() {
		String out = Engine.capture(() -> ErrorTest.main(new String[0]));
		assertTrue(out.contains("Executing transition public void mbtest.failpathreduction.ErrorTest.shortPath0()"), out);
		assertTrue(out.contains("All is tested"), out);
	}

	/**
	 * Walks the transitions of the state until one has the wanted method name and arguments;
	 * Objects.equals lets reset match its null arguments.
	 */
	static StateMachine.Transition find(TestStateMachine m, Object state, String name, Object arg) throws Throwable {
		for (StateMachine.Transition t = m.getNextTransition(state, null); ; t = m.getNextTransition(state, t)) {
			TestStateMachine.Transition tt = (TestStateMachine.Transition) t;
			if (tt.getMethod().getMethod().getName().equals(name) && Objects.equals(arg, tt.getArgs())) return t;
		}
	}

	@Test
	void aLoopIsCutOutOfARecordedPath() throws Throwable {
		// The test is built in this order: add the class, initialize, resolve dependencies, then
		// set up execution before reading the state machine.
		CTest t = new CTest(new CTestSuite());
		new CTestClass("mbtest.models.Models$Resumed", t);
		t.initialize();
		t.initDependencies();
		t.initExecution(new MethodInvoker());
		TestStateMachine m = (TestStateMachine) t.getStateMachine();
		Object state = m.getState();
		PathReductor.PathInfo info = new PathReductor.PathInfo(m, state);
		Object[][] steps = {{"add", 1}, {"reset", null}, {"add", 1}, {"add", 2}, {"add", 1}};
		Throwable error = null;
		for (Object[] step : steps) {
			// enterState is called before each step, and a failing step keeps its error and sets
			// no end state.
			m.enterState(state, true);
			StateMachine.Transition tr = find(m, state, (String) step[0], step[1]);
			info.add(tr);
			try {
				m.executeTransition(tr);
				tr.setEndState(state = m.getState());
			} catch (Throwable e) {
				error = e;
			}
		}
		PathReductor r = new PathReductor();
		r.setPathInfo(info);
		r.setError(error);
		t.resume();
		// The leading add(1) and reset are cut out as a loop, leaving the arguments 1, 2, 1.
		assertEquals(0, r.run(0));
		List<Object> args = new ArrayList<Object>();
		for (StateMachine.Transition tr : info.path) args.add(((TestStateMachine.Transition) tr).getArgs());
		assertEquals(List.of(1, 2, 1), args);
	}
}
