/*
 * Checks that listeners added to Logger receive messages filtered by level. Each test registers a
 * Recorder and logs, either through an engine run or through a Logger instance, then inspects the
 * recorded lines. restore removes the listener and resets the default level after each test, so
 * the static Logger state does not carry into the next test.
 */
package mbtest.tracing;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import mbtest.Engine;

class LoggerTest {

	/** Keeps the messages of its level and below, as the screen listener prints them. */
	static class Recorder implements ITestListener {
		int level = Logger.DEBUG;
		List<String> lines = new ArrayList<String>();
		/**
		 * Formats a line as the level name, a space and the text, such as SUMMARY then All is
		 * tested, which is the form the assertions compare against.
		 */
		public void log(int l, Integer thread, String id, String info) { if (l <= level) lines.add(Logger.levels[l] + " " + info); }
		public void log(int l, Integer thread, String id, StringBuilder info) { log(l, thread, id, info.toString()); }
		public void setLogLevel(int l) { level = l; }
		public int getLogLevel() { return level; }
		public void includeTime() { }
		public void excludeTime() { }
		public void includeThreadID() { }
		public void excludeThreadID() { }
	}

	Recorder recorder = new Recorder();

	@AfterEach
	void restore() {
		Logger.removeListener(recorder);
		Logger.setDefaultLogLevel(Logger.INFO);
	}

	@Test
	void anOwnListenerGetsTheMessagesOfTheLevel() {
		Logger.addListener(recorder);
		Engine.run("-loglevel", "summary", "-testclass", "mbtest.tests.testclass.Test1");
		assertTrue(recorder.lines.contains("SUMMARY All is tested"), recorder.lines.toString());
		for (String s : recorder.lines)
			assertFalse(s.startsWith("INFO") || s.startsWith("DEBUG"), s);
	}

	@Test
	void theGlobalLevelReachesTheListeners() {
		Logger.addListener(recorder);
		Logger logger = new Logger(LoggerTest.class);
		// The expected list needs the info message dropped while the global level is ERROR and
		// kept once it is back at INFO.
		Logger.setGlobalLogLevel(Logger.ERROR);
		logger.logInfo("hidden");
		logger.logError("shown");
		Logger.setGlobalLogLevel(Logger.INFO);
		logger.logInfo("shown too");
		assertTrue(recorder.lines.equals(List.of("ERROR shown", "INFO shown too")), recorder.lines.toString());
	}
}
