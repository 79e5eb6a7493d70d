/*
 * Explores a state machine by taking its transitions one at a time while keeping a spanning tree
 * of the visited states. In that tree, forward holds the edges to a state's children, incoming and
 * previous point to its parent, and treeLayer is its depth from the initial state. Each turn of
 * run's loop performs one transition and checks where it landed, then picks the next step. That
 * step is an untried transition of the current state, a breadth-first walk down the tree toward an
 * unfinished state, or the back link toward a shallower state once a subtree is exhausted. The
 * records in states persist across turns, and getNext is the only place that marks a state
 * completed.
 */
package mbtest.exploration;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import mbtest.exploration.StateMachine.Transition;

/**
 * The Explorer implementation using a chordal BFS algorithm
 */
public class NewBFSExplorer extends Explorer {

	static class StateInfo {
		LinkedList<Transition> forward = new LinkedList<Transition>();
		/**
		 * First transition of a route toward a state at depth backIndex, taken once this state's
		 * subtree is exhausted; once set, backIndex only ever decreases.
		 */
		Transition back = null;
		Transition incoming = null;
		/**
		 * Lookahead: the transition to try after last, fetched one step early, so a state is
		 * marked completed as soon as its final untried transition is chosen. It is null exactly
		 * when completed is true.
		 */
		Transition next = null; // TODO explain laziness
		Object previous = null;
		Transition last = null; // TODO could be eliminated
		int treeLayer = -1;
		int backIndex = -1;
		boolean completed = false;
	}

	// TODO store states in a tree
	Map<Object, StateInfo> states = new HashMap<Object, StateInfo>();

	void initialize() {
		states = new HashMap<Object, StateInfo>();
		completedStates = 0;
		initialState = null;
		pathLength = 0;
	}

	/**
	 * Called only while info.next is non-null, so each state is marked completed and counted in
	 * completedStates at most once.
	 */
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
		StateInfo currentStateInfo;
		StateInfo oldStateInfo = null;
		Object currentState;
		boolean newTransition = true;
		boolean targetFound = false;
		StateInfo tmpStateInfo;
		StateInfo prevStateInfo;
		Object tmpState;
		Transition tmpTransition;
		int r;
		LinkedList<Integer> path = new LinkedList<Integer>();

		LinkedList<Object> fstates = new LinkedList<Object>();

		time = System.currentTimeMillis();

		initialize();

		initialState = currentState = m.getState();
		enterState(m, currentState, true);

		// The first transition is fetched with a raw query so the state is not marked completed
		// yet; getNext below then fills the lookahead.
		if ((nextTransition = m.getNextTransition(currentState, null)) == null) {
			return finish_with_no_transitions();
		}

		currentStateInfo = new StateInfo();
		states.put(currentState, currentStateInfo);
		currentStateInfo.last = nextTransition;
		currentStateInfo.treeLayer = 0;
		currentStateInfo.next = getNext(m, currentState, nextTransition, currentStateInfo);

		while (true) {
			oldStateInfo = currentStateInfo;
			Object oldState = currentState;

			performTransition(m, nextTransition, newTransition);
			// The first traversal of a transition stores its end state; later traversals must
			// reach an equal state, otherwise the machine is reported as nondeterministic.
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

			// For an unseen state, the transition just taken becomes a tree edge from the old
			// state, and the new state sits one layer deeper.
			if (currentStateInfo == null) {
				enterState(m, currentState, true);

				oldStateInfo.forward.add(nextTransition);

				tmpTransition = nextTransition;
				if ((nextTransition = m.getNextTransition(currentState, null)) == null) {
					return finish_with_no_transitions_in_state();
				}

				currentStateInfo = new StateInfo();
				states.put(currentState, currentStateInfo);
				currentStateInfo.last = nextTransition;
				currentStateInfo.incoming = tmpTransition;
				currentStateInfo.previous = oldState;
				currentStateInfo.treeLayer = oldStateInfo.treeLayer + 1;
				currentStateInfo.next = getNext(m, currentState, nextTransition, currentStateInfo);

				newTransition = true;
				targetFound = false;
				continue;
			}

			logger.logDebug("Old state");
			enterState(m, currentState, false);

			if (states.size() == completedStates) {
				return finish_successfully();
			}

			// ENHANCEMENT clean up backIndex and back in tree states on the way
			if (currentStateInfo.back == null)
				r = currentStateInfo.treeLayer;
			else
				r = currentStateInfo.backIndex;

			// r is the shallowest depth the current state is known to reach: its own layer, or its
			// back link's depth. The climb gives each completed, childless state above the old
			// state a back link toward r and prunes it from its parent's forward list; remove
			// matches by Transition identity.
			tmpStateInfo = oldStateInfo;
			tmpTransition = oldStateInfo.last;

			while ((tmpStateInfo != currentStateInfo) && tmpStateInfo.completed
					&& tmpStateInfo.forward.size() == 0) {
				if (tmpStateInfo.back == null || tmpStateInfo.backIndex > r) {
					tmpStateInfo.backIndex = r;
					tmpStateInfo.back = tmpTransition;
				}

				prevStateInfo = states.get(tmpStateInfo.previous);

				if (prevStateInfo == null)
					break;

				logger.logDebug("Removing incoming transition from the tree");
				tmpTransition = tmpStateInfo.incoming;
				prevStateInfo.forward.remove(tmpStateInfo.incoming);

				tmpStateInfo = prevStateInfo;
			}

			// Propagates r up the old state's parent chain. For example, an old state at layer 4
			// reaching a state of layer 1 gives layers 4, 3 and 2 backIndex 1, stopping early at
			// any state that already has 1 or less.
			if ((oldStateInfo != null) && (oldStateInfo != currentStateInfo)) {

				tmpStateInfo = oldStateInfo;
				tmpTransition = oldStateInfo.last;

				while ((tmpStateInfo != null) && tmpStateInfo.treeLayer > r
						&& (tmpStateInfo.back == null || tmpStateInfo.backIndex > r)) {
					tmpStateInfo.backIndex = r;
					tmpStateInfo.back = tmpTransition;

					prevStateInfo = states.get(tmpStateInfo.previous);
					tmpTransition = tmpStateInfo.incoming;
					tmpStateInfo = prevStateInfo;

				}
			}

			if (currentStateInfo.completed && currentStateInfo.forward.size() == 0) {
				logger.logDebug("Completely tested state");

				if (currentStateInfo.treeLayer == 0)
					return finish_successfully();

				nextTransition = currentStateInfo.back;
				if (nextTransition == null) {
					return finish_with_no_way_out();
				}

				currentStateInfo.last = nextTransition;
				newTransition = false;
				targetFound = false;
				continue;
			}

			logger.logDebug("State in the tree");

			// The old state still has work below it and is more than one layer above the current
			// state, so the transition just taken is a shorter route. For example, a current state
			// at layer 5 is reparented under an old state at layer 2 and becomes layer 3. The loop
			// detaches it from its former parent first, pruning ancestors that become completed
			// and childless, and previous is rewritten only afterwards.
			if ((oldStateInfo.forward.size() > 0 || !oldStateInfo.completed)
					&& oldStateInfo.treeLayer < currentStateInfo.treeLayer - 1) {
				logger.logDebug("Changing the tree");

				oldStateInfo.forward.add(oldStateInfo.last);
				currentStateInfo.treeLayer = oldStateInfo.treeLayer + 1;

				tmpStateInfo = currentStateInfo;

				// TODO test that forks lead to only one state being removed
				// from the tree
				// considered no specific measures are needed.
				while (true) {
					prevStateInfo = states.get(tmpStateInfo.previous);

					if (prevStateInfo == null)
						break;

					logger.logDebug("Removing incoming transition from the tree");
					prevStateInfo.forward.remove(tmpStateInfo.incoming);

					tmpStateInfo = prevStateInfo;

					if (tmpStateInfo.completed && tmpStateInfo.forward.size() == 0)
						continue;
					break;
				}
				currentStateInfo.incoming = oldStateInfo.last;
				currentStateInfo.previous = oldState;
			}

			// If there are no new transitions in the state - move along the tree
			if (currentStateInfo.next == null) {
				logger.logDebug("Only old transitions");

				/*
				 * If there are no next transitions - remove the transition from
				 * the state tree, i.e. the transition goes by a chord
				 */

				if (currentStateInfo.forward.size() == 0) {
					logger.logDebug("All transitions in the current state are chords");

					// TODO check the old state is surely the parent in the
					// tree, not on the chord from another state
					tmpStateInfo = states.get(currentStateInfo.previous);
					tmpStateInfo.forward.remove(currentStateInfo.incoming);

					if (currentStateInfo.treeLayer == 0)
						return finish_successfully();

					nextTransition = currentStateInfo.back;
					if (nextTransition == null) {
						return finish_with_no_way_out();
					}
					newTransition = false;
					targetFound = false;
				}
				/*
				 * Otherwise find the closest state which is not completely
				 * tested
				 */
				else {
					// Every transition here has been tried, but the subtree still holds unfinished
					// states; targetFound means a route computed earlier is still being followed.
					logger.logDebug("Some other states are achievable");

					logger.logDebug("targetFound = " + targetFound);
					logger.logDebug("path = " + path);

					if (!targetFound) {
						logger.logDebug("CONSTRUCTING FSTATES");
						logger.logDebug("fstates = " + fstates);
						fstates.clear();
						logger.logDebug("fstates = " + fstates);
						path.clear();

						logger.logDebug("currentStateInfo.forward.size() = "
								+ currentStateInfo.forward.size());
						// An uncompleted direct child is taken at once; completed children that
						// have children of their own are queued in fstates for the breadth-first
						// search.
						for (int i = 0; i < currentStateInfo.forward.size(); i++) {
							tmpTransition = currentStateInfo.forward.get(i);
							tmpState = tmpTransition.getEndState();
							logger.logDebug("tmpState = " + tmpState);
							tmpStateInfo = states.get(tmpState);
							if (!tmpStateInfo.completed) {
								logger.logDebug("FOUND!");
								targetFound = true;
								nextTransition = tmpTransition;
								break;
							}
							logger.logDebug("NOT THIS!");
							logger.logDebug("tmpStateInfo.forward.size() = "
									+ tmpStateInfo.forward.size());
							if (tmpStateInfo.forward.size() > 0) {
								fstates.add(tmpState);
							}
						}

						r = 0;
						while (!targetFound) {
							tmpState = fstates.get(r);
							prevStateInfo = states.get(tmpState);
							for (int i = 0; i < prevStateInfo.forward.size(); i++) {
								tmpTransition = prevStateInfo.forward.get(i);
								tmpState = tmpTransition.getEndState();
								tmpStateInfo = states.get(tmpState);
								if (!tmpStateInfo.completed) {
									targetFound = true;
									path.addLast(i);

									// The route is rebuilt as forward-list indices by climbing
									// previous links. For example, if current's forward list is
									// [a, b], b leads to X with [c, d], and d ends in an
									// uncompleted state, path becomes [1, 1]; b is taken now and d
									// at X next.
									while (true) {
										tmpState = prevStateInfo.previous;
										tmpStateInfo = states.get(tmpState);
										i = tmpStateInfo.forward.indexOf(prevStateInfo.incoming);
										path.addFirst(i);
										prevStateInfo = tmpStateInfo;
										if (prevStateInfo == currentStateInfo)
											break;
									}

									nextTransition = currentStateInfo.forward.get(path.getFirst());
									path.removeFirst();
									break;
								} else {
									if (tmpStateInfo.forward.size() > 0) {
										fstates.add(tmpState);
									}
								}
							}
							r++;
						}
					} else {
						nextTransition = currentStateInfo.forward.get(path.getFirst());
						path.removeFirst();
					}

					newTransition = false;
				}

			} else {
				// If there are still new transitions - execute them
				nextTransition = currentStateInfo.next;
				// Runs the lookahead transition and fetches the following one; any stored route is
				// abandoned.
				currentStateInfo.next = getNext(m, currentState, nextTransition, currentStateInfo);
				newTransition = true;
				targetFound = false;
			}

			currentStateInfo.last = nextTransition;
		}
	}
}
