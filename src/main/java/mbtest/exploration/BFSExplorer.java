/*
 * Explores a state machine by growing a tree of discovered states, each kept in a StateInfo keyed
 * by the state object, and walks the machine through it with real transitions. Untried transitions
 * come one at a time from getNext, which counts each exhausted state in the shared completedStates
 * counter. The run succeeds once that counter equals the number of known states, or the walk
 * returns to layer 0 with nothing left. Forward lists hold tree edges still worth following and
 * are pruned as subtrees finish, while back and backIndex record a route toward a lower layer.
 */
package mbtest.exploration;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Breadth-first search
 */
public class BFSExplorer extends Explorer {
	/**
	 * Kept between run calls so a resumed run continues the same tree; it is rebuilt only when the
	 * machine has not executed yet.
	 */
	Map<Object, StateInfo> states;
	
	static class StateInfo {
		/**
		 * Edges leading to children whose subtrees still have work; finished children are removed,
		 * and shortcut edges found later are appended.
		 */
		LinkedList<StateMachine.Transition> forward
            = new LinkedList<StateMachine.Transition>();
		/**
		 * Transition that leads toward a state reachable at layer backIndex; it is replaced only
		 * by a route to a lower layer.
		 */
		StateMachine.Transition back = null;
		
		/**
		 * Tree edge and parent state; together they locate this node's entry in the parent's
		 * forward list so it can be removed.
		 */
		StateMachine.Transition incoming = null;
		StateMachine.Transition next = null;
		
		/**
		 * Transition most recently chosen to leave this state, used as the edge when back links
		 * are set or the state is re-parented.
		 */
		Object previous = null;
		StateMachine.Transition last = null;
		int treeLayer = -1;	// Layer -1 means unknown yet
		int backIndex = -1;
		
		/**
		 * Round-robin cursor into forward: it holds the last index picked, so the first pick from
		 * -1 is (-1+1) % size = 0.
		 */
		int trIndex = -1;
		boolean completed = false; // All the transitions has been tried
	}
	
	/**
	 * Because callers stop calling this once a state's next is null, each state raises
	 * completedStates at most once, which keeps the count comparable with states.size().
	 */
	protected StateMachine.Transition getNext(StateMachine m, Object state,
	                                          StateMachine.Transition prev,
	                                          StateInfo info) throws Throwable {
		StateMachine.Transition t = m.getNextTransition(state, prev);
		if (t == null) {
			// This state is completely tested and all the transitions
			//could be moved to the "forward" list
			info.completed = true;
			completedStates++;
		}
		
		return t;
	}
	
	/**
	 * On a fresh machine this builds the root and prefetches its transitions; on a resume it
	 * checks the start state and picks a transition from the stored tree, then both enter the same
	 * walk loop.
	 */
	@Override
	public int run(StateMachine m) throws Throwable {
		Object oldState = null;
		Object currentState;
		StateInfo currentStateInfo;
		StateMachine.Transition nextTransition = null;
		boolean newTransition = true;
		
		// Initialize if necessary
		if (!m.isExecuted()) {
			states = new HashMap<Object, StateInfo>();
			
			commonInitialize();
			logger.logDebug("Entering initial state");
			initialState = currentState = m.getState();
			
			enterState(m, currentState, true);
			
			// The first transition is executed at once, and getNext prefetches the one after it,
			// so next always holds the following untried transition.
			nextTransition = m.getNextTransition(currentState, null);
			if (nextTransition == null)
				return finish_with_no_transitions();
			
			newTransition = true;
			
			currentStateInfo = new StateInfo();
			states.put(currentState, currentStateInfo);
			currentStateInfo.last = nextTransition;
			currentStateInfo.treeLayer = 0;
			currentStateInfo.next =
					getNext(m, currentState, nextTransition, currentStateInfo);
		} else {
			logger.logDebug("Reentering initial state");
			
			currentState = m.getState();
			// The stored tree is rooted at the first initial state, so a resume that lands
			// elsewhere cannot use it.
			if (!initialState.equals(currentState))
				return finish_with_incorrect_initial_state(initialState, currentState);
			
			currentStateInfo = states.get(currentState);
			
			enterState(m, currentState, false);
			
			if (states.size() == completedStates)
				return finish_successfully();
			
			if (currentStateInfo.next == null) {
				if (currentStateInfo.forward.size() == 0)
					return finish_successfully();
				
				// The root has no untried transitions left, so the next one is taken in turn from
				// its children; for example, with 3 edges and trIndex 2 the pick is index 0.
				currentStateInfo.trIndex =
						(currentStateInfo.trIndex + 1)
								%
						currentStateInfo.forward.size();
				nextTransition = currentStateInfo.forward.get(currentStateInfo.trIndex);
				newTransition = false;
			} else {
				nextTransition = currentStateInfo.next;
				currentStateInfo.next = getNext(m, currentState,
				                                nextTransition, currentStateInfo);
				newTransition = true;
			}
			
			currentStateInfo.last = nextTransition;
		}
		
		while (true) {
			StateInfo oldStateInfo = currentStateInfo;
			oldState = currentState;
			
			// This can throw to force a resume or stop the run; afterwards the machine's current
			// state is the transition's real end state.
			performTransition(m, nextTransition, newTransition);
			
			currentState = m.getState();
			
			// A first execution records where the transition goes, and a replay must reach the
			// same state.
			if (newTransition) {
				// The endState of the transition has been retrieved from the FSM
				nextTransition.setEndState(currentState);
			} else {
				Object tmpState = nextTransition.getEndState();
				if (!currentState.equals(tmpState)) {
					return finish_with_nondeterminism(oldState, tmpState, currentState);
				}
			}
			
			currentStateInfo = states.get(currentState);
			
			if (currentStateInfo == null) {
				// This is a new state
				enterState(m, currentState, true);
				
				// Calculate the next state forward
				// New states will be processed on the next pass
				StateMachine.Transition tmpTransition = nextTransition;
				nextTransition = m.getNextTransition(currentState, null);
				if (nextTransition == null)
					return finish_with_no_transitions_in_state();
				newTransition = true;
				
				currentStateInfo = new StateInfo();
				states.put(currentState, currentStateInfo);
				currentStateInfo.last = nextTransition;
				// The new state hangs under the state just left, one layer deeper.
				currentStateInfo.incoming = tmpTransition;
				currentStateInfo.previous = oldState;
				currentStateInfo.treeLayer = oldStateInfo.treeLayer+1;
				// The parent keeps the edge so later passes can route into this subtree, and its
				// cursor moves along with the appended entry.
				oldStateInfo.forward.add(tmpTransition);
				++oldStateInfo.trIndex;
				
				currentStateInfo.next =
						getNext(m, currentState, nextTransition, currentStateInfo);
				
				// The new state's first transition, stored in last above, runs on the next pass.
				continue;
			}
			
			enterState(m, currentState, false);
			
			if (states.size() == completedStates)
				return finish_successfully();
			
			newTransition = false;
			
			int r;
			// Update back indeces, make sure that the current state
			//is accessible from the previously visited states
			if (currentStateInfo.back == null) {
				// r is the lowest layer known reachable from the current state: its own layer, or
				// its back target if one is set.
				r = currentStateInfo.treeLayer;
			} else {
				r = currentStateInfo.backIndex;
			}
			
			StateMachine.Transition tmpTransition;
			StateInfo tmpStateInfo, prevStateInfo;
			
			if (oldStateInfo != currentStateInfo) {
				tmpStateInfo = oldStateInfo;
				tmpTransition = oldStateInfo.last;
				// Climbs from the state just left through ancestors that are completed with empty
				// forward lists, giving each a back link toward the current state if it beats the
				// old one, and detaching each from its parent so round-robin stops routing into
				// it.
				while (tmpStateInfo != currentStateInfo
							&&
						tmpStateInfo.completed
							&&
						tmpStateInfo.forward.size() == 0) {
					if (tmpStateInfo.back == null
								||
							tmpStateInfo.backIndex > r) {
						tmpStateInfo.backIndex = r;
						tmpStateInfo.back = tmpTransition;
					}
					
					prevStateInfo = states.get(tmpStateInfo.previous);
					int i;
					if (prevStateInfo == null
								||
					    (i = prevStateInfo.forward.indexOf(tmpStateInfo.incoming)) == -1)
						break;
					
					tmpTransition = prevStateInfo.forward.get(i);
					
					prevStateInfo.forward.remove(i);
					// Keeps the cursor on the same next element after the removal; with [a,b,c]
					// and trIndex 1, removing index 0 leaves [b,c] with trIndex 0, so c is still
					// next.
					if (prevStateInfo.trIndex >= i)
						--prevStateInfo.trIndex;
					
					tmpStateInfo = prevStateInfo;
				}
				
				// Repeat the loop between oldStateInfo and currentStateInfo
				//back indices are recalculated, not do to go far backwards
				// than the current state
				tmpStateInfo = oldStateInfo;
				// Ancestors deeper than r without a back link at least as good now reach layer r
				// by walking down tree edges to the old state and crossing to the current one; for
				// example, with r = 1 and the old state at layer 3, layers 3 and 2 are updated.
				tmpTransition = oldStateInfo.last;
				while (tmpStateInfo != null
							&&
					   tmpStateInfo.treeLayer > r
							&&
					   (tmpStateInfo.back == null
							||
						tmpStateInfo.backIndex > r)) {
					tmpStateInfo.backIndex = r;
					tmpStateInfo.back = tmpTransition;
					
					prevStateInfo = states.get(tmpStateInfo.previous);
					tmpTransition = tmpStateInfo.incoming;
					tmpStateInfo = prevStateInfo;
				}
			}
			
			// Nothing is left below this state, so the walk leaves through its back link.
			if (currentStateInfo.completed && currentStateInfo.forward.size() == 0) {
				// All the transitions from this sation has been tested and
				//moved to "forward" list
				if (currentStateInfo.treeLayer == 0) {
					// This is the initial state
					return finish_successfully();
				}
				
				nextTransition = currentStateInfo.back;
				if (nextTransition == null)
					return finish_with_no_way_out();
				
				currentStateInfo.last = nextTransition;
				continue;
			}
			
			// We have to adjust the way to the state we just going to test
			
			if ((oldStateInfo.forward.size() > 0 || !oldStateInfo.completed)
						&&
					oldStateInfo.treeLayer < currentStateInfo.treeLayer-1) {
				// Previous state occurs currently, so add the crossing
				//backward edge to it
				oldStateInfo.forward.add(oldStateInfo.last);
				// Re-parenting example: if the old state is at layer 1 and the current one at
				// layer 4, the current state becomes layer 2 under the old state.
				++oldStateInfo.trIndex;
				
				currentStateInfo.treeLayer = oldStateInfo.treeLayer+1;
				tmpStateInfo = currentStateInfo;
				// Detaches the current state from its former parent, then keeps detaching
				// ancestors that this leaves completed with nothing forward.
				do {
					prevStateInfo = states.get(tmpStateInfo.previous);
					int i;
					if (prevStateInfo == null
							||
					    (i = prevStateInfo.forward.indexOf(tmpStateInfo.incoming)) == -1)
						break;
					
					tmpTransition = prevStateInfo.forward.get(i);
					
					prevStateInfo.forward.remove(i);
					if (prevStateInfo.trIndex >= i)
						--prevStateInfo.trIndex;
					
					tmpStateInfo = prevStateInfo;
				} while (tmpStateInfo.completed && tmpStateInfo.forward.size() == 0);
				
				currentStateInfo.incoming = oldStateInfo.last;
				currentStateInfo.previous = oldState;
			}
			
			if (currentStateInfo.next == null) {
				if (currentStateInfo.forward.size() == 0) {
					// We came to a leaf, return to the parent node
					tmpStateInfo = states.get(currentStateInfo.previous);
					// A leaf leaves its parent's forward list so round-robin stops sending the
					// walk here; the cursor steps back with it.
					tmpStateInfo.forward.remove(currentStateInfo.incoming);
					--tmpStateInfo.trIndex;
					
					if (currentStateInfo.treeLayer == 0) {
						// This is the initial state
						return finish_successfully();
					} else {
                        // The forward list is empty, so the cursor restarts from -1 if the list
                        // ever gets entries again.
                        currentStateInfo.trIndex = -1;
						nextTransition = currentStateInfo.back;
						if (nextTransition == null)
							return finish_with_no_way_out();
					}
				} else {
					// Round-robin over children; for example, with 2 edges and trIndex 1 the pick
					// is index 0.
					currentStateInfo.trIndex =
							((currentStateInfo.trIndex + 1)
									%
							 currentStateInfo.forward.size());
					nextTransition =
							currentStateInfo.forward.get(currentStateInfo.trIndex);
				}
			} else {
				nextTransition = currentStateInfo.next;
				currentStateInfo.next = getNext(m, currentState,
				                                nextTransition, currentStateInfo);
				newTransition = true;
			}
			
			// The edge just chosen is what the next pass uses for back links or re-parenting.
			currentStateInfo.last = nextTransition;
		}
	}
}
