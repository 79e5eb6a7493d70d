/*
 * Exercises the explorers: every named kind must cover the example model fully, a Ring state
 * machine is handed straight to ForkExplorer, and model classes from Models check resumes, guards,
 * data providers and method dependencies. The @BeforeEach step clears the shared Models.calls so
 * each test sees only its own run's calls.
 */
package mbtest.exploration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import mbtest.Engine;
import mbtest.models.Models;

class ExplorationTest {

	@BeforeEach
	void clearCalls() {
		Models.calls.clear();
	}

	@ParameterizedTest
	@ValueSource(strings = {"greedy", "bfs", "dfs", "local-greedy", "olddfs", "nbfs", "oldbfs"})
	void eachExplorerKindExploresTheWholeModel(String kind) {
		String out = Engine.runClasses("mbtest.tests.testclass.Test1", "-explorer", kind);
		assertTrue(out.contains("All is tested"), out);
		assertTrue(out.contains("Total number of states      = 6"), out);
		assertTrue(out.contains("Total number of transitions = 14"), out);
	}

	@Test
	void noneTriesEachTransitionOfTheInitialStateOnce() {
		// With none only the initial state counts, and its three transitions, add 1, add 2 and
		// reset, are each tried once.
		String out = Engine.runClasses("mbtest.tests.testclass.Test1", "-explorer", "none");
		assertTrue(out.contains("Total number of states      = 1"), out);
		assertTrue(out.contains("Total number of transitions = 3"), out);
	}

	/** Seven states with steps of 1, 2 and 3 around a ring, taking a millisecond, and a step 4 to the dead end 7; each step fails in state fail. */
	public static class Ring extends StateMachine {
		int state = 0, fail = -1;

		static class Step extends StateMachine.Transition {
			int k;
			Step(int k) { this.k = k; }
		}

		public Object getState() { return state; }

		/**
		 * Steps are numbered 1 to 4 by counting on from the previous one, and state 7 offers none,
		 * so each ring state has four.
		 */
		public StateMachine.Transition getNextTransition(Object s, StateMachine.Transition prev) {
			int k = prev == null ? 1 : ((Step) prev).k + 1;
			return k <= 4 && !s.equals(7) ? new Step(k) : null;
		}

		public void executeTransition(StateMachine.Transition t) throws InterruptedException {
			int k = ((Step) t).k;
			if (state == fail) throw new IllegalStateException("fails");
			Thread.sleep(k == 4 ? 0 : 1);
			// Step 4 always leads to 7 and the others wrap around the ring, so from 5 step 3 gives
			// (5 + 3) % 7 = 1; states 0 to 6 plus 7 make the 8 counted below.
			state = k == 4 ? 7 : (state + k) % 7;
		}

		public void enterState(Object s, boolean isNew) { }

		/**
		 * The copy keeps both fields, so a clone fails in the same state as the original.
		 */
		public Ring clone() {
			Ring r = new Ring();
			r.state = state;
			r.fail = fail;
			return r;
		}
	}

	@Test @Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void forkExplorerCountsEachStateOnce() throws Throwable {
		assertTrue(Explorer.createObject("fbfs") instanceof ForkExplorer);
		// One explorer runs twice per thread count, 0 included, and must report 8 states after
		// each run; with fail set to 3 every step from 3 throws, yet all 8 states are still
		// reached.
		for (int threads : new int[] {0, 3, 6, 0, 2, 0}) {
			ForkExplorer e = new ForkExplorer(threads);
			// the same explorer runs again, on a ring whose steps from 3 fail
			for (int fail : new int[] {-1, 3}) {
				Ring r = new Ring();
				r.fail = fail;
				assertEquals(0, e.run(r));
				assertEquals(8, e.getNumberOfStates());
			}
		}
	}

	@Test
	void guardsHoldAfterAResume() {
		// Resumed yields 2 failures over 5 states and 11 transitions; -maxfails 1 ends the run
		// early, and -ignorefails keeps the 2 failures while taking 13 transitions.
		String out = Engine.runClasses("mbtest.models.Models$Resumed");
		assertTrue(out.contains("All is tested"), out);
		assertTrue(out.contains("Total number of failures    = 2"), out);
		assertTrue(out.contains("Total number of states      = 5"), out);
		assertTrue(out.contains("Total number of transitions = 11"), out);
		out = Engine.runClasses("mbtest.models.Models$Resumed", "-maxfails", "1");
		assertTrue(out.contains("Too many failures"), out);
		out = Engine.runClasses("mbtest.models.Models$Resumed", "-ignorefails");
		assertTrue(out.contains("Total number of failures    = 2"), out);
		assertTrue(out.contains("Total number of transitions = 13"), out);
	}

	@ParameterizedTest
	@ValueSource(strings = {"greedy", "local-greedy", "oldbfs", "olddfs", "bfs", "dfs"})
	void aWrongStateAfterAResumeStopsTheRun(String kind) {
		// Stuck keeps a static value, reset so each explorer kind starts from the same model.
		Models.Stuck.value = 0;
		String out = Engine.runClasses("mbtest.models.Models$Stuck", "-explorer", kind);
		assertTrue(out.contains("Invalid resume to initial state"), out);
		assertFalse(out.contains("All is tested"), out);
	}

	@Test
	void noneDoesNotRetryAFailedValue() {
		String out = Engine.runClasses("mbtest.models.Models$FirstFails", "-explorer", "none");
		assertTrue(out.contains("Total number of failures    = 1"), out);
		assertTrue(out.contains("All is tested"), out);
		assertEquals(Arrays.asList("f1", "f2"), Models.calls);
	}

	@Test
	void aMethodAfterARejectedOneIsStillExplored() {
		Engine.runClasses("mbtest.models.Models$Guarded");
		assertEquals(Arrays.asList("b", "c", "a1", "d"), Models.calls.subList(0, 4));
	}

	@Test
	void aMisspeltDataProviderIsReported() {
		String out = Engine.runClasses("mbtest.models.Models$Misspelt");
		assertTrue(out.contains("No data source found corresponding to valz"), out);
	}

	@Test
	void everyCombinationOfThreeProvidersComesOnce() {
		Engine.runClasses("mbtest.models.Models$Combos");
		// Two values from each of three providers give 2 × 2 × 2 = 8 calls, with the last provider
		// varying fastest.
		assertEquals(Arrays.asList("a1x", "a1y", "a2x", "a2y", "b1x", "b1y", "b2x", "b2y"), Models.calls);
		String out = Engine.runClasses("mbtest.models.Models$NoFirst");
		assertTrue(out.contains("Nothing to test"), out);
	}

	@Test
	void eachMethodComesAfterItsDependencies() {
		// Repeated 30 times; each run must record four distinct names and keep c after a, and d
		// after both c and b.
		for (int i = 0; i < 30; i++) {
			Models.calls.clear();
			Engine.runClasses("mbtest.models.Models$Order");
			assertEquals(4, new HashSet<String>(Models.calls).size());
			assertTrue(Models.calls.indexOf("c") > Models.calls.indexOf("a"), Models.calls.toString());
			assertTrue(Models.calls.indexOf("d") > Models.calls.indexOf("c"), Models.calls.toString());
			assertTrue(Models.calls.indexOf("d") > Models.calls.indexOf("b"), Models.calls.toString());
		}
	}

	@Test
	void sameNamedMethodsOfTwoClassesAreBothKept() {
		// Both a methods run and DupA.b follows DupB.a with no cycle reported, so the same-named
		// methods of the two classes stay apart.
		String out = Engine.runClasses("mbtest.models.Models$DupA;mbtest.models.Models$DupB");
		assertFalse(out.contains("cyclic"), out);
		assertEquals(new HashSet<String>(Arrays.asList("DupA.a", "DupB.a", "DupA.b")), new HashSet<String>(Models.calls));
		assertTrue(Models.calls.indexOf("DupA.b") > Models.calls.indexOf("DupB.a"), Models.calls.toString());
	}
}
