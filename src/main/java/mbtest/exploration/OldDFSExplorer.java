package mbtest.exploration;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import mbtest.exploration.StateMachine.Transition;

/**
 * The Explorer implementation using a chordal DFS algorithm
 */
public class OldDFSExplorer extends Explorer {

	// TODO Add tests for this implementation

	/**
	 * The class which contains the data about the state registered by the DFS
	 * algorithm (outgoing transition for the case of the dead ends, and a
	 * transition going to the focal state of the path)
	 */
	static class StateInfo {
		/**
		 * The transition currently explored from this state along the DFS path; null once the
		 * state is fully tested.
		 */
		Transition path = null;
		Transition back = null;
		/**
		 * The state's position in path. backIndex is the lowest path position known to be
		 * reachable from it.
		 */
		int pathIndex = -1;
		int backIndex = -1;
	}

	/**
	 * This is the map for storing the information about the states
	 */
	Map<Object, StateInfo> states;

	/**
	 * This is the list with the states from the initial state to the focal
	 * state of the DFS path
	 */
	LinkedList<Object> path;

	@Override
	public int run(StateMachine m) throws Throwable {
		Object currentState = null;
		StateInfo currentStateInfo, oldStateInfo = null;
		Transition nextTransition = null;
		boolean newTransition = true;

		/*
		 * The main cycle takes the current state and takes the next transition
		 * according to the stored data or inserts the new item to the list of
		 * states if the state is found for the first time.
		 * 
		 * If the path becomes empty, then the traversal is considered
		 * successful.
		 */

		if (!m.isExecuted()) {
			states = new HashMap<Object, StateInfo>();
			path = new LinkedList<Object>();
			commonInitialize();
			logger.logDebug("Entering initial state");
			initialState = currentState = m.getState();

		} else {
			logger.logDebug("Reentering initial state");
			currentState = m.getState();

			if (!initialState.equals(currentState)) {
				return finish_with_incorrect_initial_state(initialState, currentState);
			}
		}

		while (true) {
			/*
			 * Getting the state information, entering the state, updating
			 * transition info for dead-end states.
			 */
			currentStateInfo = states.get(currentState);

			if (currentStateInfo == null) {
				logger.logDebug("New state");

				enterState(m, currentState, true);

				/*
				 * If there are no transitions in the new state - the test is
				 * considered failed
				 */
				nextTransition = m.getNextTransition(currentState, null);
				if (nextTransition == null) {
					return finish_with_no_transitions_in_state();
				}

				/*
				 * Putting the new state to the map
				 */
				path.add(currentState);
				currentStateInfo = new StateInfo();
				currentStateInfo.path = nextTransition;
				// A new state can at first reach only itself, so backIndex starts at its own
				// position.
				currentStateInfo.backIndex = currentStateInfo.pathIndex = path.size() - 1;

				states.put(currentState, currentStateInfo);
				newTransition = true;
				oldStateInfo = currentStateInfo;
			} else {
				enterState(m, currentState, false);
				newTransition = false;

				if (currentStateInfo.path != null) {
					logger.logDebug("State on the path");

					// The focal state is the last entry of path.
					if (currentStateInfo.pathIndex == path.size() - 1) {
						logger.logDebug("Focal state");

						/*
						 * If there are no next transitions in the current state
						 * - remove it from the tree of the DFS paths, modify
						 * the predecessor state
						 */
						nextTransition = m.getNextTransition(currentState,
								currentStateInfo.path);
						if (nextTransition == null) {
							logger.logDebug("No more transitions in the current state");
							// A fully tested state leaves the path; later visits go through back.
							currentStateInfo.path = null;
							path.removeLast();

							if (path.size() == 0)
								return finish_successfully();

							nextTransition = currentStateInfo.back;
							if (nextTransition == null) {
								return finish_with_no_way_out();
							}
						} else {
							currentStateInfo.path = nextTransition;
							newTransition = true;
							oldStateInfo = currentStateInfo;
						}
					} else {
						logger.logDebug("Nonfocal state");
						// TODO add constraints of equality instead of >=

						/*
						 * Updating the "leapfrog" links of the focal states
						 */
						if (oldStateInfo != null
								&& oldStateInfo != currentStateInfo
								&& (oldStateInfo.backIndex == -1 || currentStateInfo.backIndex < oldStateInfo.backIndex)) {
							logger.logDebug("Adjusting back indeces");
							logger.logDebug("From " + currentStateInfo.pathIndex
									+ " to " + oldStateInfo.pathIndex);

							for (int i = currentStateInfo.pathIndex + 1; i < oldStateInfo.pathIndex; i++) {
								StateInfo tmpStateInfo = states.get(path
										.get(i));

								// TODO Move all the updates of back and
								// consistent back requirements to special
								// procedures
								// Restore back requirement when head to child
								// returns
								// back but the child is not in the focal state
								// yet
								if (tmpStateInfo.backIndex == -1
										|| currentStateInfo.backIndex < tmpStateInfo.backIndex) {
									tmpStateInfo.backIndex = currentStateInfo.backIndex;
									tmpStateInfo.back = tmpStateInfo.path;
								}
							}

							oldStateInfo.backIndex = currentStateInfo.backIndex;
							oldStateInfo.back = oldStateInfo.path;
						}

						/*
						 * Transitioning with the "leapfrog" link
						 */
						oldStateInfo = null;
						nextTransition = currentStateInfo.path;
					}
				} else {
					logger.logDebug("Completely tested state");
					nextTransition = currentStateInfo.back;
					if (nextTransition == null) {
						return finish_with_no_way_out();
					}
				}
			}

			performTransition(m, nextTransition, newTransition);

			Object oldState = currentState;
			currentState = m.getState();

			// A new transition records the state it reached. An old one must reach the recorded
			// state again, or the run ends as nondeterministic.
			if (newTransition)
				nextTransition.setEndState(currentState);
			else {
				Object tmpState = nextTransition.getEndState();

				if (!currentState.equals(tmpState))
					return finish_with_nondeterminism(oldState, tmpState,
							currentState);
			}
		}
	}
}
