package mbtest.exploration;

import java.util.HashMap;
import java.util.Map;

import mbtest.exploration.StateMachine.Transition;

/**
 * Explorer, using greedy approach.
 *
 *   It needs to save whole graph of the machine and it can be used by 
 *    only deterministic machines.
 *
 *  @see  LocalGreedyExplorer
 */

public class GreedyExplorer extends Explorer {

	/**
	 * Per-state record. next is the transition to try after the current one, fetched one step
	 * ahead. completed becomes true once enumeration returns null. head and map hold the same
	 * InfoNodes, as a list and keyed by destination.
	 */
	static class StateInfo{
		InfoNode head;
		Transition next;
		boolean completed=false;
		Map<Object,InfoNode> map;
		
		StateInfo(){
			map = new HashMap<Object, InfoNode>();
		}
	}
	
	/**
	 * Shortest known route from the owning state to state: take transition first, with length
	 * steps in all.
	 */
	static class InfoNode{
		Object state;
		Transition transition;
		int length;
		InfoNode next;
		
		InfoNode(Object state, Transition transition, int length){
			this.state=state;
			this.transition=transition;
			this.length=length;
		}
	}
	
	Map<Object,StateInfo> states;
	Object targetState;
	
	/**
	 * Counts each state into completedStates when its transitions run out. The run ends when every
	 * known state is complete.
	 */
	protected Transition getNext(StateMachine m, Object state, Transition prev, StateInfo info) throws Throwable{
		Transition t = m.getNextTransition(state, prev);
		if (t==null) {
			info.completed=true;
			completedStates++;
		}
		return t;
	}

	public int run(StateMachine m) throws Throwable{
		Object currentState;
		boolean newTransition;
		StateInfo currentStateInfo;
		StateInfo oldStateInfo;
		Transition nextTransition=null;
		// check if the run is the first one.
		if (!m.isExecuted()){
			// a new machine - initialization
			states = new HashMap<Object, GreedyExplorer.StateInfo>();
			targetState = null;
			commonInitialize();
			
			// enter the initial state
			logger.logDebug("Entering initial state");
			initialState = currentState = m.getState();
			enterState(m, currentState, true);
			
			// get the first transition
			nextTransition = m.getNextTransition(currentState, null);
			if (nextTransition == null)
				return finish_with_no_transitions();

			// initiate the local state info
			currentStateInfo = new StateInfo();
			states.put(currentState, currentStateInfo);
			// set the next transition for extension
			currentStateInfo.next = getNext(m, currentState, nextTransition, currentStateInfo);
			// Oh, I have the first transition, let's go to the loop
			newTransition=true;
		}else {
			// moded machine, first get the current (initial) state, and check it
			logger.logDebug("Reentering initial state");
			currentState = m.getState();
			if (!initialState.equals(currentState))
				return finish_with_incorrect_initial_state(initialState, currentState);
			// get the state's structure
			currentStateInfo = states.get(currentState);
			
			// This is not the first entry to the state. 
			// execute whatever we want on entering machine
			enterState(m, currentState, false);
			
			// can we stop the run?
			if (states.size()==completedStates)
				return finish_successfully();
			
			// if there are untested transitions in the currect state
			if (!currentStateInfo.completed){
				logger.logDebug("Untested transitions exist");
				// get next transition
				nextTransition = currentStateInfo.next;
				// and set the following
				currentStateInfo.next = getNext(m, currentState, nextTransition, currentStateInfo);
				newTransition=true;
				targetState = null;
			}
			else{
				if (targetState == null){
					// there are no untested transitions, find the shortest way to
					// one of the states with untested transitions and push it as the
					// target state
					int min=Integer.MAX_VALUE;
					InfoNode node, lowest=null;
					for (node=currentStateInfo.head;node!=null;node=node.next){
						if (!states.get(node.state).completed)
							if (node.length < min){
								min=node.length;
								lowest=node;
							}
					}
					if (min==Integer.MAX_VALUE)
						return finish_with_no_way_out();
					nextTransition=lowest.transition;
					targetState=lowest.state;
				}
				else{
					// there is a target stat and it is not this one. Get
					// the requested transition from the graph
					nextTransition=currentStateInfo.map.get(targetState).transition;
				}
				newTransition=false;
			}
		}
		while (true){
			// in the current context we allways has here one transition with newTransition flag
			oldStateInfo = currentStateInfo;
			Object oldState = currentState;
			// Execute the requested transition
			performTransition(m, nextTransition, newTransition);
			// get the new state, check determinstic condition, and enter into it.
			currentState = m.getState();
			// for deterministic FSM, the follows is optional
			Object tmpState;
			// The first execution fixes the transition's end state; a different result later ends
			// the run as nondeterministic.
			if ((tmpState = nextTransition.getEndState())==null){
				nextTransition.setEndState(currentState);
			}
			else if (!currentState.equals(tmpState)){
				return finish_with_nondeterminism(oldState, tmpState, currentState);
			}
			// get the information of the new state
			currentStateInfo = states.get(currentState);
			// is it an old state?
			if (currentStateInfo == null){
				// new state found
				// execute whatever we want on entering machine
				enterState(m, currentState, true);
				// if the last transition is new
				if (newTransition){
					// A new state reached directly: the old state gets a route of length 1, and
					// every state with a route of length L to oldState gets one of length L+1 to
					// it, with the same first transition.
					InfoNode node = new InfoNode(currentState, nextTransition, 1);
					node.next = oldStateInfo.head;
					oldStateInfo.head = node;
					oldStateInfo.map.put(currentState, node);
					for (Object s:states.keySet()){
						StateInfo tmpStateInfo = states.get(s);
						if (!s.equals(oldState))
							if ((node=tmpStateInfo.map.get(oldState))!=null){
								InfoNode xnode = new InfoNode(currentState, node.transition, node.length+1);
								xnode.next = tmpStateInfo.head; 
								tmpStateInfo.head = xnode;
								tmpStateInfo.map.put(currentState,xnode);
							}
					}
				}
				// get first transition
				nextTransition = m.getNextTransition(currentState, null);
				if (nextTransition == null)
					return finish_with_no_transitions_in_state();
				// initiate the local structure
				currentStateInfo = new StateInfo();
				states.put(currentState, currentStateInfo);
				// get the second
				currentStateInfo.next = getNext(m, currentState, nextTransition, currentStateInfo);
				newTransition=true;
				targetState = null;
				// and restart
				continue;
			}
			else {
				// old state found
				// execute whatever we want on entering machine
				enterState(m, currentState, false);
				
				// can we stop the run?
				if (states.size()==completedStates)
					return finish_successfully();
				
				// update graph
				if (newTransition && (!currentState.equals(oldState))){
					InfoNode node = new InfoNode(currentState, nextTransition, 1);
					// add to state information
					node.next = oldStateInfo.head;
					oldStateInfo.head = node;
					oldStateInfo.map.put(currentState, node);
					for (Object s:states.keySet()){
						StateInfo tmpStateInfo = states.get(s);
						// skip the current and the old state themselves
						if (!s.equals(currentState) && !s.equals(oldState))
							if ((node=tmpStateInfo.map.get(oldState))!=null){
								// the from state is known and this is the first time
								InfoNode xnode = tmpStateInfo.map.get(currentState);
								if (xnode == null){
									xnode = new InfoNode(currentState, node.transition, node.length+1);
									xnode.next = tmpStateInfo.head; 
									tmpStateInfo.head = xnode;
									tmpStateInfo.map.put(currentState,xnode);
									// now update all reachable from currentState with the new size
									for (Object t:currentStateInfo.map.keySet()){
										if (!t.equals(currentState) && !t.equals(s) && !t.equals(oldState)){
											xnode = tmpStateInfo.map.get(t);
											int min = currentStateInfo.map.get(t).length;
											if (xnode == null){
												// the state t was reachable from current, but not from s. add the info into state info struct
												xnode = new InfoNode(t, node.transition, node.length+1+min);
												xnode.next = tmpStateInfo.head; 
												tmpStateInfo.head = xnode;
												tmpStateInfo.map.put(t,xnode);
											}else if (xnode.length > node.length+1+min){
												// the state t we already know, but the new info is shorter, update
												xnode.transition = node.transition;
												xnode.length=node.length+1+min;
											}
										}
									}
								}else if (xnode.length > node.length+1){
									// the current state we already know, but the new info is shorter, update
									xnode.transition = node.transition;
									xnode.length=node.length+1;
								}
							}
					}
					// update from current states to old. Replace old transition
					for (Object s:states.keySet()){
						if (!s.equals(currentState) && !s.equals(oldState))
							if ((node=currentStateInfo.map.get(s))!=null){
								InfoNode xnode = oldStateInfo.map.get(s);
								if (xnode == null){
									// no known way yet, add the new one
									xnode = new InfoNode(s, nextTransition, node.length+1);
									xnode.next = oldStateInfo.head; 
									oldStateInfo.head = xnode;
									oldStateInfo.map.put(s,xnode);
								}
								else if (xnode.length > node.length+1){
									// new way is sorter
									xnode.transition = nextTransition;
									xnode.length=node.length+1;
								}
							}
					}
				}
				if (!currentStateInfo.completed){
					logger.logDebug("Untested transitions exist");
					// get next transition
					nextTransition = currentStateInfo.next;
					// and set the following
					currentStateInfo.next = getNext(m, currentState, nextTransition, currentStateInfo);
					newTransition=true;
					targetState = null;
					// and restart
					continue;
				}
				else{
					// no more untested transitions
					if (targetState == null){
						// there are no untested transitions, find the shortest way to
						// one of the states with untested transitions and push it as the
						// target state
						int min=Integer.MAX_VALUE;
						InfoNode node, lowest=null;
						for (node=currentStateInfo.head;node!=null;node=node.next){
							if (!states.get(node.state).completed)
								if (node.length < min){
									min=node.length;
									lowest=node;
								}
						}
						if (min==Integer.MAX_VALUE)
							return finish_with_no_way_out();
						nextTransition=lowest.transition;
						targetState=lowest.state;
					}
					else{
						// there is a target stat and it is not this one. Get
						// the requested transition from the graph
						nextTransition=currentStateInfo.map.get(targetState).transition;
					}
					newTransition=false;
					// and restart
					continue;
				}
			}
		}
	}
}
