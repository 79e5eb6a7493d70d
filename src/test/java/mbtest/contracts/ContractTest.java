/*
 * Checks the contract layer: the contracts.xml context supplies a Counter whose add(2) adds 3, so
 * the postcondition of add, which expects the old value plus the argument, fails during a model
 * run. Calls on the Counter bean from that context throw when a CounterContract method returns
 * false or throws. Other tests drive the static Contract API directly, and the @AfterEach step
 * closes the context and clears the recorded failure so each test starts with none.
 */
package mbtest.contracts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import mbtest.Engine;
import mbtest.FailureManager;
import mbtest.annotations.DataProvider;
import mbtest.annotations.Guard;
import mbtest.annotations.State;

public class ContractTest {

	/** The code under test: add(2) adds 3. */
	public static class Counter {
		int value = 0;
		public int get() { return value; }
		public int add(int d) { value += d == 2 ? 3 : d; return value; }
		public int sub(int d) { value -= d; return value; }
		public void boom() { throw new IllegalStateException("boom"); }
		public void slow() throws Exception { Thread.sleep(500); }
		public void reset() { value = 0; }
	}

	@mbtest.annotations.Test
	public static class CounterModel {
		Counter counter;
		public int[] steps = {1, 2};
		public void setCounter(Counter c) { counter = c; }
		@State public int getValue() { return counter.get(); }
		public boolean small() { return counter.get() < 3; }
		@mbtest.annotations.Test @Guard(names = {"small"}) @DataProvider(name = "steps")
		public void add(int d) { counter.add(d); }
		@mbtest.annotations.Test public void reset() { counter.reset(); }
	}

	public static class CounterContract {
		Counter counter;
		public void setCounter(Counter c) { counter = c; }
		public boolean addPost(int d) {
			// From 0, add(2) returns 3 while the expected value is 0 + 2 = 2, which produces the
			// message checked in the run test.
			return Contract.assertEquals(Contract.intResult(), Contract.oldIntValue(counter.get()) + d, "add");
		}
		/**
		 * sub(0) fails this precondition, sub(2) reaches the throwing updater and sub(3) the
		 * throwing postcondition; sub(1) passes all three.
		 */
		public boolean subPre(int d) { return d > 0; }
		public boolean subPost(int d) { if (d == 3) throw new IllegalStateException("post"); return true; }
		public void subUpdate(int d) { if (d == 2) throw new IllegalStateException("update"); }
		public boolean boomPost() { return Contract.oldIntValue(counter.get()) == counter.get(); }
	}

	public static class CounterSpy {
		static int seen = 0;
		/**
		 * The run test resets this count and only needs it above zero afterwards.
		 */
		public void seen(int d) { seen++; }
	}

	ClassPathXmlApplicationContext ctx;

	@AfterEach
	void close() {
		if (ctx != null) ctx.close();
		FailureManager.clearFailure();
	}

	@Test
	void contractFailuresAreCountedInTheRun() {
		CounterSpy.seen = 0;
		String out = Engine.run("-loglevel", "summary", "-conffile", "contracts.xml", "-testclass", "mbtest.contracts.ContractTest$CounterModel");
		assertTrue(out.contains("Assertion failed: add: actual 3 isn't equal to expected 2"), out);
		assertTrue(out.contains("All is tested"), out);
		assertTrue(out.contains("Total number of failures    = 3"), out);
		assertTrue(CounterSpy.seen > 0);
	}

	@Test
	void executorPathsKeepTheCallsResults() throws Exception {
		ctx = new ClassPathXmlApplicationContext("contracts.xml");
		Counter c = ctx.getBean(Counter.class);
		assertEquals(-1, c.sub(1));
		assertThrows(Exception.class, () -> c.sub(0));
		assertThrows(Exception.class, () -> c.sub(2));
		// The focus is cleared after each failing call, whichever contract method threw.
		assertNull(Contract.currentFocus, "after a failing updater");
		assertThrows(Exception.class, () -> c.sub(3));
		assertNull(Contract.currentFocus, "after a failing pre-state run");
		assertEquals("boom", assertThrows(IllegalStateException.class, c::boom).getMessage());
		// slow sleeps 500 ms, longer than the call is allowed, and the next assertion shows a
		// failure is still recorded after that timeout.
		assertTrue(assertThrows(Exception.class, c::slow).getMessage().startsWith("Timeout expired"));
		Contract.assertTrue(false, "after a timeout");
		assertNotNull(FailureManager.getFailure());
	}

	/**
	 * Builds an expression under a focus with a RuntimeException recorded, so onException matches
	 * it; the caller must release the focus, as the finally block does.
	 */
	static Contract.BooleanExpression onRuntimeException() {
		Contract.aquireFocus(null);
		Contract.recordException(new RuntimeException());
		Contract.beforeCheck(null);
		return Contract.onException(RuntimeException.class);
	}

	@Test
	void booleanExpressionsJoinTheirParts() {
		try {
			// and needs both parts true; with onCondition(true) the parts before onOpposite
			// decide, false or false giving false and true giving true, and with
			// onCondition(false) the part after onOpposite decides.
			assertFalse(onRuntimeException().assure(true).and(false).check());
			assertTrue(onRuntimeException().assure(true).and(true, "too").check());
			assertFalse(onRuntimeException().onCondition(true).either(false).or(false).onOpposite().either(true).check());
			assertTrue(onRuntimeException().onCondition(true).either(true).onOpposite().either(false).check());
			assertTrue(onRuntimeException().onCondition(false).either(false).onOpposite().either(true).check());
		} finally {
			Contract.releaseFocus(null);
		}
	}

	@Test
	void arrayAssertionsNameTheFirstDifference() {
		// Equal arrays leave no failure, and a mismatch names the first differing index, here 1,
		// where 2 meets 5.
		assertTrue(Contract.assertEquals(new short[] {1, 2, 3}, new short[] {1, 2, 3}, "s"));
		assertNull(FailureManager.getFailure());
		Contract.assertEquals(new short[] {1, 2, 3}, new short[] {1, 5, 3}, "s");
		assertEquals("Assertion failed: s: actual[1] is 2, while expected[1] is 5", FailureManager.getFailure());
	}
}
