package mbtest.exploration;

/**
 * The basic class for the state machine to be explored. Defines the interface
 * for the state and transitions and their operations.
 */
public abstract class StateMachine {

	/**
	 * The instance of the class is a marker of the single transition from some
	 * state to another. Its current implementation means a single edge in the
	 * state graph.
	 */

	// FEATURE try accessibility of the incoming transition!

	public static class Transition {
		/**
		 * Taking the state as the opaque object seems to be "restrictive".
		 * Probably, it can be appropriate to define some generic methods for
		 * accessing and manipulating on the state, supplying the concrete
		 * implementation with the opaque type for the states.
		 */
		private Object endState = null;

		/**
		 * The general interface to the end state.
		 * 
		 * @return the end state or the general end state (if applicable)
		 */
		public Object getEndState() {
			// null until the explorer records the state reached on the first execution.
			return endState;
		}

		/**
		 * Explorers set this after the first execution; later executions are compared against it.
		 */
		public void setEndState(Object endState) {
			this.endState = endState;
		}

		/** The index of the end state of the transition in the successors? array. */
		private int endIndex = -1;

		/**
		 * The getter of the endIndex field
		 * 
		 * @return the index of the end state of the transition from the state
		 */
		public int getEndIndex() {
			// -1 until set.
			return endIndex;
		}

		/**
		 * The setter of the endIndex field
		 * 
		 * @param endIndex
		 *            the index of the end state of the transition from the state
		 */
		public void setEndIndex(int endIndex) {
			this.endIndex = endIndex;
		}

		// Transitions are equal only when they are the same object
		@Override
		public boolean equals(Object obj) {
			// Identity equality makes LinkedList remove and indexOf in the explorers match the
			// exact edge object, never an equal-looking transition.
			if (this == obj)
				return true;

			return false;
		}

		// ENHANCEMENT: probably get a new hashcode depending on the time of run
		// and
		// state info
		@Override
		public int hashCode() {
			// Consistent with the identity-based equals, so hash-based collections find a
			// transition only by itself.
			return System.identityHashCode(this);
		}
	}

	/**
	 * Flag showing whether the state machine was already executed (i.e. the
	 * initial state was entered).
	 */
	protected boolean executed = false;

	/**
	 * Getting the state name/id.
	 * 
	 * @throws Throwable
	 *             whatever the descendant is allowed to throw
	 * @return the opaque object representing the state (which is conjectured to
	 *         contain the whole state information of the descendant class).
	 *         Should be immutable for correct exploration. On the other hand,
	 *         different objects must neither point to the same object nor to the
	 *         objects which must be equal by the logic of the state machine
	 *         (named equal).
	 */
	public abstract Object getState() throws Throwable;

	/**
	 * Getting the next transition (the current node of the state graph) after
	 * selecting the previous one. If the returned transition goes to SOME known
	 * (returned early) state, and other transition going from this state remains
	 * to be processed.
	 * 
	 * @param state
	 *            - the state which transitions are queried
	 * @param prev
	 *            - the previous transition returned for the queried state. Can
	 *            be null if it is the first query for the current state
	 * @throws Throwable
	 *             whatever the descendant is allowed to throw
	 * @return if the returned value is not null, it is some transition from this
	 *         state (already met or new). If the returned value is null, then
	 *         the are no more transitions of the current state which are not
	 *         processed yet.
	 */
	public abstract Transition getNextTransition(Object state, Transition prev)
			throws Throwable;

	/**
	 * Executing the transition and returning the method enters the new state.
	 * <p>
	 * The new state is located by the explorer by calling getState() after the
	 * transition is executed.
	 * 
	 * @param t
	 *            the transition to be executed
	 * @throws Throwable
	 *             whatever the descendant is allowed to throw
	 */
	public abstract void executeTransition(Transition t) throws Throwable;

	/**
	 * Processing the newly entered state.
	 * 
	 * @param state
	 *            object returned by getState() method
	 * @param newTransition
	 *            whether the state is entered for the first time
	 */
	public abstract void enterState(Object state, boolean newTransition)
			throws Throwable;

	/**
	 * Returning whether the state machine is already executed.
	 * 
	 * @return true if the initial state was already entered, so the following
	 *         run re-enters it
	 */
	public boolean isExecuted() {
		// Explorers use this to choose between a fresh exploration and resuming from the initial
		// state with stored data.
		return executed;
	}
}
