/*
 * Explores a state machine depth first, keeping the current route as path, a list of states
 * starting at the initial one, with each state's StateInfo keyed by the state object. New states
 * are pushed on the path, and the last path state tries its untried transitions one at a time
 * through markCompleted, which counts exhausted states in the shared completedStates. When a
 * transition lands on an earlier path state, back links are recorded, and cleanPath trims
 * completed states from the path's end. The run ends successfully when all known states are
 * completed, the path empties, or proceed turns false.
 */
package mbtest.exploration;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Depth-first search
 */
public class DFSExplorer extends Explorer {
	Map<Object, StateInfo> states;
	/**
	 * Route of states from the start; cleanPath pops completed states off its end.
	 */
	LinkedList<Object> path;
	/**
	 * Index of the first path state that is not completed; cleanPath advances it, and the
	 * back-link update keeps back indices that lie below it.
	 */
	int actualStart;
	
	static class StateInfo {
		/**
		 * Transition this state last took onward along the path; cleanPath sets it to null when
		 * the state leaves the path.
		 */
		StateMachine.Transition path = null;
		StateMachine.Transition next = null;
		
		StateMachine.Transition back = null;
		/**
		 * pathIndex is the state's position in path, and backIndex is the lowest path position
		 * reachable through back; both start at the state's own position.
		 */
		int pathIndex = -1;
		int backIndex = -1;
		
		boolean completed = false; // All transitions has been tried
	}
	
	/**
	 * Fetches the transition after t into next; it returns false only when the state runs out
	 * while the path holds a single state, and run then finishes at the next visit to a known
	 * state unless a new state resets proceed.
	 */
	boolean markCompleted(StateMachine m, Object state,
	                      StateInfo info, StateMachine.Transition t,
	                      boolean newState) throws Throwable {
		StateMachine.Transition next = null;
		if ((next = m.getNextTransition(state, t)) == null) {
			logger.logDebug("Marking state " + state + " as completed");
			info.completed = true;
			completedStates++;
			info.next = null;
			if (path.size() == 1)
				return false;
		} else {
			info.next = next;
		}
		
		return true;
	}
	
	void cleanPath() {
		int i;
		StateInfo info;
		
		// Pops completed states from the end; i counts down with the size, so getLast is never
		// called on an empty list. For [A,B,C] with B and C completed, [A] is left.
		for (i = path.size()-1;
				i >= 0
						&&
				(info = states.get(path.getLast())).completed;
			 --i) {
			info.path = null;
			info.pathIndex = -1;
			path.removeLast();
		}
		
		// The loop body only logs; the work is moving i past completed states at the front of the
		// path.
		for (i = actualStart;
				i < path.size()
						&&
				(info = states.get(path.get(i))).completed;
			 ++i) {
			logger.logDebug("Moving path beginning");
		}
		actualStart = i;
	}
	
	@Override
	public int run(StateMachine m) throws Throwable {		
		Object currentState = null;
		Object oldState;
		StateMachine.Transition nextTransition = null;
		StateInfo currentStateInfo, oldStateInfo = null;
		boolean proceed = true;
		boolean newTransition = true;
		
		if (!m.isExecuted()) {
			states = new HashMap<Object, StateInfo>();
			path = new LinkedList<Object>();
			actualStart = 0;
			
			commonInitialize();
			logger.logDebug("Entering initial state");
			initialState = currentState = m.getState();
		} else {
			logger.logDebug("Reentering initial state");
			currentState = m.getState();
			if (!initialState.equals(currentState))
				return finish_with_incorrect_initial_state(initialState, currentState);
		}
		
		while (true) {
			currentStateInfo = states.get(currentState);
			
			if (currentStateInfo == null) {
				// This is a completely new state
				logger.logDebug("New state");
				
				enterState(m, currentState, true);
				
				nextTransition = m.getNextTransition(currentState, null);
				if (nextTransition == null)
					return finish_with_no_transitions_in_state();
				
				path.add(currentState);
				
				currentStateInfo = new StateInfo();
				currentStateInfo.path = nextTransition;
				// A new state is the last on the path, so its index is size-1, and it can at first
				// reach only itself.
				currentStateInfo.pathIndex = currentStateInfo.backIndex =
						path.size()-1;
				
				states.put(currentState, currentStateInfo);
				
				newTransition = true;
				oldStateInfo = currentStateInfo;
				// After the first transition runs, the one after it is prefetched.
				proceed = markCompleted(m, currentState, currentStateInfo,
				                        nextTransition, true);
			} else {
				enterState(m, currentState, false);
				
				if (completedStates == states.size() || !proceed)
					return finish_successfully();
				
				newTransition = false;
				
				if (currentStateInfo.path != null) {
					// Maybe this is a new iteration of the main loop
					logger.logDebug("State on the path");
					// The focal state is the last one on the path and is the only state that tries
					// new transitions.
					if (currentStateInfo.pathIndex == path.size()-1) {
						// Do same as a new state but with back index
						logger.logDebug("Focal state");
						
						if (currentStateInfo.next == null) {
							logger.logDebug("No more transitions in the current state");
							nextTransition = currentStateInfo.back;
							if (nextTransition == null)
								return finish_with_no_way_out();
						} else {
							// The untried transition becomes this state's path link, so the route
							// continues through it.
							nextTransition = currentStateInfo.path = currentStateInfo.next;
							newTransition = true;
							oldStateInfo = currentStateInfo;
							proceed = markCompleted(m, currentState, currentStateInfo,
							                        nextTransition, false);
						}
					} else {
						// Just move backward along the path
						logger.logDebug("Nonfocal state");
						
						// Fill back links, but only to the states within the path
						if (oldStateInfo != null
								&&
							oldStateInfo != currentStateInfo
						    	&&
						    (oldStateInfo.backIndex == -1
						        	||
						     currentStateInfo.backIndex < oldStateInfo.backIndex
						         	&&
						     oldStateInfo.backIndex >= actualStart)) {
							// The walk returned from the focal state to an earlier path state. For
							// example, on path [A,B,C,D] a move from D to B gives C and D back
							// index 1, with back links following the path C to D to B.
							logger.logDebug("Adjusting back indeces");
							for (int i = currentStateInfo.pathIndex+1; i < oldStateInfo.pathIndex; ++i) {
								StateInfo tmpStateInfo = states.get(path.get(i));
								if (tmpStateInfo.backIndex == -1
										||
								    tmpStateInfo.backIndex > currentStateInfo.backIndex
										&&
									tmpStateInfo.backIndex >= actualStart) {
									tmpStateInfo.backIndex = currentStateInfo.backIndex;
									tmpStateInfo.back = tmpStateInfo.path;
								}
							}
							
							oldStateInfo.backIndex = currentStateInfo.backIndex;
							oldStateInfo.back = oldStateInfo.path;
						}
						
						// Cleared so a later visit to a path state does not redo this update for
						// the same move.
						oldStateInfo = null;
						
						cleanPath();
						
						if (path.size() == 0)
							return finish_successfully();
						
						if (currentState.equals(path.getLast())) {
							// new focal state
							logger.logDebug("Now focal state");
							
							if (currentStateInfo.next == null) {
								logger.logDebug("No more transitions in the current state");
								nextTransition = currentStateInfo.back;
								if (nextTransition == null)
									return finish_with_no_way_out();
							} else {
								nextTransition = currentStateInfo.path = currentStateInfo.next;
								newTransition = true;
								oldStateInfo = currentStateInfo;
								proceed = markCompleted(m, currentState, currentStateInfo,
										nextTransition, false);
							}
						} else {
							// nonfocal state
							if (currentStateInfo.path != null) {
								// Just move along a way
								nextTransition = currentStateInfo.path;
							} else {
								// After cleanPath the state may be off the path, with path
								// cleared, so it leaves through its back link.
								nextTransition = currentStateInfo.back;
								if (nextTransition == null)
									return finish_with_no_way_out();
							}
						}
					}
				} else {
					// Completely tested state
					logger.logDebug("Completely tested state");
					// States off the path are completed and only serve as a way back toward the
					// path.
					nextTransition = currentStateInfo.back;
					if (nextTransition == null)
						return finish_with_no_way_out();
				}
			}
			
			// Runs the chosen transition; on a replay, the recorded end state must match where the
			// machine actually lands.
			performTransition(m, nextTransition, newTransition);
			oldState = currentState;
			currentState = m.getState();
			
			if (newTransition) {
				nextTransition.setEndState(currentState);
			} else {
				Object tmpState = nextTransition.getEndState();
				if (!currentState.equals(tmpState)) {
					return finish_with_nondeterminism(oldState, tmpState, currentState);
				}
			}
		}
	}
}
