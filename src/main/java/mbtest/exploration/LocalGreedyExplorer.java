package mbtest.exploration;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import mbtest.exploration.StateMachine.Transition;

/**
 * Explorer, using semi-greedy approach. For each state it keeps the outgoing
 *    transitions ordered by rank.
 *
 *   A nondeterministic machine only produces a warning.
 *   
 *  @see  GreedyExplorer
 */

public class LocalGreedyExplorer extends Explorer {
	
	/**
	 * head is kept in ascending rank order with one node per rank; transitions inside a node share
	 * that rank.
	 */
	static class StateInfo{
		RankNode head;	// head of the list with nodes ordered by rank
		Transition next;
		boolean completed=false;
		/**
		 * -1 means no ranked transition is known.
		 */
		int getRank(){ return head==null?-1:head.rank; }
		void insertTransition(Transition t, int rank){
			if (head == null){
				head = new RankNode(rank);
				head.transitions.add(t);
			}
			else {
				putTransition(t,rank);
			}
		}
		/**
		 * Assumes t is the last transition of the head node, the one just taken by getLast.
		 */
		void moveTransition(Transition t, int rank){
			head.transitions.removeLast();
			clean();
			putTransition(t,rank);
		}
		void putTransition(Transition t, int rank){
			RankNode n,p,q;
			p=head;q=null;
			// Walks to the first node whose rank is not below the new one, so the order stays
			// ascending.
			while (p!=null && p.rank < rank) {
				q=p;
				p=p.next;
			}
			if (p==null || p.rank > rank){
				// no node with similar rank
				n=new RankNode(rank);
				n.transitions.add(t);
				n.next=p;
				if (q==null) head=n;else q.next=n;
			}else if (p.rank == rank){
				p.transitions.add(t);
			}
		}
		/**
		 * Drops only leading empty nodes; empty nodes further down stay in the list.
		 */
		void clean(){
			while (head!=null && head.transitions.size()==0) head = head.next;
		}
		
	}
	
	static class RankNode{
		int rank;
		LinkedList<Transition> transitions;
		RankNode next;
		
		RankNode(int rank){
			this.rank=rank;
			transitions = new LinkedList<Transition>();
		}
	}
	
	Map<Object,StateInfo> states;
	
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
		Transition nextTransition = null;
		if (!m.isExecuted()){
			// a new machine
			states = new HashMap<Object, LocalGreedyExplorer.StateInfo>();
			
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
			logger.logDebug("Reentering initial state");
			// continue the machine
			// check the current state is the correct one
			currentState = m.getState();
			if (!initialState.equals(currentState))
				return finish_with_incorrect_initial_state(initialState, currentState);
			// get the state's structure
			currentStateInfo = states.get(currentState);
			
			// This is not the first entry to the state. 
			// execute whatever we want on entering machine
			enterState(m, currentState, false);
			
			// can we stop the run?
			if (completedStates == states.size())
				return finish_successfully();
			
			// if there are untested transitions in the currect state
			if (!currentStateInfo.completed){
				logger.logDebug("Untested transitions exist");
				// get next transition
				nextTransition = currentStateInfo.next;
				// and set the following
				currentStateInfo.next = getNext(m, currentState, nextTransition, currentStateInfo);
				newTransition=true;
			}
			else{
				logger.logDebug("No untested transitions");
				if (currentStateInfo.head==null)
					return finish_with_no_way_out();
				// there are no untested transitions, run round-robbin
				nextTransition = currentStateInfo.head.transitions.getLast();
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
			// The first execution fixes the end state; a later mismatch only logs a warning.
			if ((tmpState = nextTransition.getEndState())==null){
				nextTransition.setEndState(currentState);
			}
			else if (!currentState.equals(tmpState)){
				// This is a warning rather then error. The machine is not deterministic
				//  and the logic of the exploration is broken, but no error will be produced
				logger.logWarning("Nondeterministic FSM");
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
					// A transition to a new state joins the lowest-rank node, which is created
					// with rank 1 when the list is empty.
					RankNode node;
					if (oldStateInfo.head == null){
						node = new RankNode(1);
						oldStateInfo.head = node;
					}else
						node=oldStateInfo.head;
					node.transitions.add(nextTransition);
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
				// and restart
				continue;
			}
			else {
				// old state found
				// execute whatever we want on entering machine
				enterState(m, currentState, false);
				if (completedStates == states.size())
					return finish_successfully();
				// check if it is just a loop
				if (currentState.equals(oldState) && !newTransition){
					logger.logDebug("Removing loop");
					// if this is the first time in loop, just remove transition
					oldStateInfo.head.transitions.removeLast();
					oldStateInfo.clean();
				} // here we are either newTransition, or another state
				if (!currentStateInfo.completed){
					logger.logDebug("Untested transitions exist");
					// update graph if necessary
					if (!currentState.equals(oldState) && newTransition)
						oldStateInfo.insertTransition(nextTransition, 1);
					// get next transition
					nextTransition = currentStateInfo.next;
					// and set the following
					currentStateInfo.next = getNext(m, currentState, nextTransition, currentStateInfo);
					// and restart
					newTransition=true;
					continue;
				}
				else{
					logger.logDebug("No untested transitions");
					// no more untested transitions
					if (currentStateInfo.head==null)
						return finish_with_no_way_out();
					// get min rank
					int r = currentStateInfo.head.rank;
					// now update graph if necessary
					if (!currentState.equals(oldState)){
						if (newTransition)
							oldStateInfo.insertTransition(nextTransition, r+1);
						else if (!newTransition && oldStateInfo.head.rank <= r)
							oldStateInfo.moveTransition(nextTransition, r+1);
					}
					// and run round-robbin
					nextTransition = currentStateInfo.head.transitions.getLast();
					newTransition=false;
					//and restart
					continue;
				}
			}
		}
	}
}
