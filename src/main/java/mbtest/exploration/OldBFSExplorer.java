/*
 * Explores a state machine the way the chordal BFS explorer does, with a tree of per-state
 * records, back links toward shallower states, and pruning of exhausted subtrees. It differs in
 * two ways. The states map survives between calls, so a later run on an already executed machine
 * resumes from the initial state. When a state has no untried transitions left, it rotates through
 * its tree children with trIndex instead of searching for an unfinished state.
 */
package mbtest.exploration;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import mbtest.exploration.StateMachine.Transition;

public class OldBFSExplorer extends Explorer {

	Map<Object, StateInfo> states;

	static class StateInfo {
		LinkedList<Transition> forward = new LinkedList<Transition>();
		Transition back = null;
		Transition incoming = null;
		Transition next = null; // TODO explain laziness
		Object previous = null;
		Transition last = null; // TODO could be eliminated
		int treeLayer = -1;
		int backIndex = -1;
		/**
		 * Position in forward of the child last chosen; -1 means none, and every insertion or
		 * removal in forward adjusts it so the rotation keeps its place.
		 */
		int trIndex = -1;
		boolean completed = false;
	}

	protected Transition getNext(StateMachine m, Object state, Transition prev, StateInfo info)
			throws Throwable {
		Transition t = m.getNextTransition(state, prev);
		if (t == null) {
			info.completed = true;
			completedStates++;
		}
		return t;
	}

	@Override
	public int run(StateMachine m) throws Throwable {
		Transition nextTransition = null;
		StateInfo currentStateInfo = null, tmpStateInfo;
		StateInfo oldStateInfo;
		Object currentState;
		Object tmpState;
		Transition tmpTransition;
		boolean newTransition = true;
		int r;

		// On the first run, the records are built from scratch. A resumed run keeps them and
		// requires the machine to come back in the recorded initial state.
		if (!m.isExecuted()) {
			states = new HashMap<Object, StateInfo>();

			commonInitialize();

			logger.logDebug("Entering initial state");
			initialState = currentState = m.getState();
			enterState(m, currentState, true);

			if ((nextTransition = m.getNextTransition(currentState, null)) == null) {
				return finish_with_no_transitions();
			}

			currentStateInfo = new StateInfo();
			states.put(currentState, currentStateInfo);
			currentStateInfo.last = nextTransition;
			currentStateInfo.treeLayer = 0;
			currentStateInfo.next = getNext(m, currentState, nextTransition, currentStateInfo);

		} else {
			logger.logDebug("Reentering initial state");

			currentState = m.getState();

			if (!initialState.equals(currentState)) {
				return finish_with_incorrect_initial_state(initialState, currentState);
			}

			currentStateInfo = states.get(currentState);

			enterState(m, currentState, false);

			// Resuming is pointless if every state is completed or the initial state is already a
			// finished leaf.
			if (states.size() == completedStates
					|| (currentStateInfo.completed && currentStateInfo.forward.size() == 0)) {
				return finish_successfully();
			}

			// Rotates to the next child. For example, with three children and trIndex 2, the
			// choice wraps to index 0; starting from -1 it picks index 0.
			if (currentStateInfo.next == null) {
				currentStateInfo.trIndex = (currentStateInfo.trIndex + 1)
						% currentStateInfo.forward.size();

				nextTransition = currentStateInfo.forward.get(currentStateInfo.trIndex);
				newTransition = false;
			} else {
				nextTransition = currentStateInfo.next;
				currentStateInfo.next = getNext(m, currentState, nextTransition, currentStateInfo);
				newTransition = true;
			}

			currentStateInfo.last = nextTransition;
		}

		while (true) {
			oldStateInfo = currentStateInfo;
			Object oldState = currentState;

			performTransition(m, nextTransition, newTransition);
			currentState = m.getState();

			/*
			 * Getting the next state
			 */

			if ((tmpState = nextTransition.getEndState()) == null)
				nextTransition.setEndState(currentState);

			else if (!currentState.equals(tmpState))
				return finish_with_nondeterminism(oldState, tmpState, currentState);

			/*
			 * Processing the state
			 */

			currentStateInfo = states.get(currentState);

			if (currentStateInfo == null) {
				enterState(m, currentState, true);

				oldStateInfo.forward.add(nextTransition);
				// Each appended child moves trIndex onto itself, so after children are added the
				// next rotation starts from the first one. For example, three children added from
				// -1 leave trIndex 2, and (2 + 1) % 3 picks index 0.
				oldStateInfo.trIndex++;

				tmpTransition = nextTransition;
				if ((nextTransition = m.getNextTransition(currentState, null)) == null) {
					return finish_with_no_transitions_in_state();
				}

				newTransition = true;

				currentStateInfo = new StateInfo();
				states.put(currentState, currentStateInfo);
				currentStateInfo.last = nextTransition;
				currentStateInfo.incoming = tmpTransition;
				currentStateInfo.previous = oldState;
				currentStateInfo.treeLayer = states.get(oldState).treeLayer + 1;
				currentStateInfo.next = getNext(m, currentState, nextTransition, currentStateInfo);

				continue;
			} else
				enterState(m, currentState, false);

			if (states.size() == completedStates) {
				return finish_successfully();
			}

			if (currentStateInfo.back == null)
				r = currentStateInfo.treeLayer;
			else
				r = currentStateInfo.backIndex;

			tmpStateInfo = oldStateInfo;
			tmpTransition = oldStateInfo.last;

			while ((tmpStateInfo != currentStateInfo) && tmpStateInfo.completed
					&& tmpStateInfo.forward.size() == 0) {
				if (tmpStateInfo.back == null || tmpStateInfo.backIndex > r) {
					tmpStateInfo.backIndex = r;
					tmpStateInfo.back = tmpTransition;
				}

				StateInfo prevStateInfo = states.get(tmpStateInfo.previous);
				int i;

				// The climb stops at the root or when the child is no longer a tree child of its
				// previous state.
				if (prevStateInfo == null || (i = prevStateInfo.forward.indexOf(tmpStateInfo.incoming)) == -1)
					break;

				tmpTransition = prevStateInfo.forward.get(i);
				prevStateInfo.forward.remove(i);

				// Removing at or before trIndex shifts it down so it keeps pointing at the same
				// child. For example, removing a from [a, b, c] with trIndex 1 leaves [b, c] with
				// trIndex 0, still b.
				if (prevStateInfo.trIndex >= i)
					prevStateInfo.trIndex--;

				tmpStateInfo = prevStateInfo;
			}

			if ((oldStateInfo != null) && (oldStateInfo != currentStateInfo)) {
				tmpStateInfo = oldStateInfo;
				tmpTransition = oldStateInfo.last;

				while ((tmpStateInfo != null) && tmpStateInfo.treeLayer > r
						&& (tmpStateInfo.back == null || tmpStateInfo.backIndex > r)) {
					tmpStateInfo.backIndex = r;
					tmpStateInfo.back = tmpTransition;

					StateInfo prevStateInfo = states.get(tmpStateInfo.previous);
					int i;

					// tmpTransition advances only when the parent still holds the child's edge;
					// otherwise the earlier transition is kept as the link.
					if (prevStateInfo != null
							&& (i = prevStateInfo.forward.indexOf(tmpStateInfo.incoming)) != -1)
						tmpTransition = prevStateInfo.forward.get(i);

					tmpStateInfo = prevStateInfo;
				}
			}

			// A completed leaf is left through its back link; reaching this at the initial state
			// ends the run.
			if (currentStateInfo.completed && currentStateInfo.forward.size() == 0) {
				if (currentStateInfo.treeLayer == 0)
					return finish_successfully();

				nextTransition = currentStateInfo.back;
				newTransition = false;
				if (nextTransition == null) {
					return finish_with_no_way_out();
				}

				currentStateInfo.last = nextTransition;
			} else {
				/*
				 * If there are no next transitions - explore the current state
				 */
				if (currentStateInfo.next == null) {
					/*
					 * If there are no next transitions - remove the transition
					 * from the state tree, i.e. the transition goes by a chord
					 */

					if (currentStateInfo.forward.size() == 0) {
						tmpStateInfo = states.get(currentStateInfo.previous);
						tmpStateInfo.forward.remove(currentStateInfo.incoming);
						tmpStateInfo.trIndex--;

						if (currentStateInfo.treeLayer == 0)
							return finish_successfully();

						currentStateInfo.trIndex = -1;
						nextTransition = currentStateInfo.back;
						if (nextTransition == null) {
							return finish_with_no_way_out();
						}
						newTransition = false;
					} else {
						currentStateInfo.trIndex = (currentStateInfo.trIndex + 1)
								% currentStateInfo.forward.size();

						nextTransition = currentStateInfo.forward.get(currentStateInfo.trIndex);
						newTransition = false;
					}

				} else {
					nextTransition = currentStateInfo.next;
					currentStateInfo.next = getNext(m, currentState, nextTransition, currentStateInfo);
					newTransition = true;
				}

				currentStateInfo.last = nextTransition;
			}
		}
	}
}
