package mbtest.exploration;

import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.Set;

import mbtest.FailureManager;
import mbtest.components.CTest;
import mbtest.failpathreduction.PathReductionRequiredException;
import mbtest.failpathreduction.PathReductor;
import mbtest.tracing.Logger;

/**
 * Base model explorer; on its own it tries all transitions from a single state
 */
public class Explorer {
	public static final Logger logger = new Logger(Explorer.class);
	
    /**
     * Names without a case in createObject, such as "none", get the base Explorer.
     */
    public static final String[] kinds = {"none", "greedy", "bfs", "dfs", "local-greedy", "olddfs", "nbfs", "oldbfs", "fbfs"};
    public static String defaultKind = "bfs";
    
    CTest test;
    
    public static Explorer createObject() {
    	return createObject(defaultKind);
    }
    
    public static Explorer createObject(String ekind) {
    	if (ekind.equals("bfs"))
    		return new BFSExplorer();
    	else if (ekind.equals("oldbfs"))
    		return new OldBFSExplorer();
    	else if (ekind.equals("local-greedy"))
    		return new LocalGreedyExplorer();
    	else if (ekind.equals("greedy"))
    		return new GreedyExplorer();
    	else if (ekind.equals("dfs"))
    		return new DFSExplorer();
    	else if (ekind.equals("olddfs"))
    		return new OldDFSExplorer();
    	else if (ekind.equals("nbfs"))
    		return new NewBFSExplorer();
    	else if (ekind.equals("fbfs"))
    		return new ForkExplorer(0);
    	else
    		return new Explorer();
    }
    
    // Default exploration parameters
    public static final int defaultMaxNumberOfStates = 500;
    public static final int defaultMaxNumberOfTransitions = 5000;
    public static final int defaultMaximumPathLength = 20000;
    
    /**
     * A negative limit disables the corresponding check.
     */
    protected int maxNumberOfStates = defaultMaxNumberOfStates;
    protected int maxNumberOfTransitions = defaultMaxNumberOfTransitions;
    protected int maximumPathLength = defaultMaximumPathLength;
    
    // Stupid test of the state machine
    public static String SINGLE_STATE_ID = "<Single>";
    
    // Finish messages
    protected static final String NO_TRANSITIONS = "No transitions in FSM";
    protected static final String NOTHING_TO_TEST = "Nothing to test";
    protected static final String NONDETERMINISTIC_FSM = "Nondeterministic FSM";
    protected static final String INVALID_RESUME = "Invalid resume to initial state";
    
    // Statistics
    protected int numberOfStates = 0;
    protected int numberOfTransitions = 0;
    protected int pathLength = 0;
    
    protected int completedStates;
    protected Object initialState;
	protected long time;
	
	// The set of failed transitions (necessary for the proper resume)
	protected Set<StateMachine.Transition> failedTransitions =
			new HashSet<StateMachine.Transition>();
	
	/**
	 * Only filled when the test requests failure path reduction.
	 */
	protected PathReductor currentPath;
    	
    public int getPathLength() {
    	return pathLength;
    }
    
    public int getNumberOfStates() {
    	return numberOfStates;
    }
    
    public int getNumberOfTransitions() {
    	return numberOfTransitions;
    }
    
    /**
     * Return codes: 0 success, 1 nothing to test, -1 nondeterminism or bad resume, -2 a state
     * without transitions, -3 no way back. finish may throw before any of them is returned.
     */
    public int finish_successfully() {
    	logger.logInfo("All states are tested");
    	finish("All is tested");
    	
    	return 0;
    }
    
    public int finish_with_no_transitions() {
    	logger.logWarning("No transitions in FSM");
    	finish("Nothing to test");
    	
    	return 1;
    }
    
    public int finish_with_nondeterminism(Object previousState, Object expectedState,
    		Object actualState) {
    	logger.logError("Nondeterministic FSM");
    	logger.logError("Last transition in state " + previousState);
		logger.logError("Earlier leaded in " + expectedState);
		logger.logError("Now leads in " + actualState);
		finish("Nondeterministic FSM");
		
		return -1;
    }
    
    public int finish_with_incorrect_initial_state(Object expectedState, Object actualState) {
    	logger.logError("Invalid resume to initial state");
		logger.logError("Previous initial state was " + expectedState);
		logger.logError("Now we occur in " + actualState);
		finish("Invalid resume to initial state");
		
		return -1;
    }
    
    public int finish_with_no_transitions_in_state() {
		logger.logError("No transitions in the current state");
		finish("Cannot proceed");
		
		return -2;
	}
	
	public int finish_with_no_way_out() {
		logger.logError("No transitions to return to other states");
		finish("Cannot proceed");
		
		return -3;
	}
    
    /**
     * The machine is notified before counting, so a state over the limit has already been entered.
     * The check is strict: with a limit of 500 the 501st new state throws.
     */
    public void enterState(StateMachine m, Object state, boolean isNew)
    				throws Throwable {
    	logger.logInfo("Current state: " + state + (isNew ? " is new" : " is old"));
    	
		m.enterState(state, isNew);
		
        if (isNew) {
        	++numberOfStates;
            
        	logger.logInfo("Current number of states = " + numberOfStates +
        			", number of transitions = " + numberOfTransitions);
        	
            // Check if we reached the maximum number of states
            if (maxNumberOfStates >= 0 && numberOfStates > maxNumberOfStates) {
            	finish("Too many states");
                throw new IllegalStateException("Too many states found, maximum allowed is " + maxNumberOfStates);
            }
        }
    }
    
    public void performTransition(StateMachine m, StateMachine.Transition t,
    								boolean isNew) {
    	logger.logInfo("Executing transition " + t + (isNew ? " [new]" : ""));
    	
    	// The transition joins the recorded path before execution, so a failing transition is part
    	// of the failure path.
    	if(test.reductFails()) {
    		if(currentPath == null) {//a new path starts where the explorer (re)started
    			currentPath = new PathReductor();
    			currentPath.setPathInfo(new PathReductor.PathInfo(m, initialState));
    		}
    		currentPath.getPathInfo().add(t);//adding the current transition to the path
    	}

		try {
			// Only failures raised by this transition count; an exception is recorded only if
			// nothing has reported a failure first.
			FailureManager.clearFailure();
			m.executeTransition(t);
		} catch (Throwable e) {
			// This is catch any unexpected exception
			if (e instanceof InvocationTargetException)
				e.getCause().printStackTrace();
			else
				e.printStackTrace();
			
			// If no failure has been detected earlier, record this one
			if (FailureManager.getFailure() == null)
				FailureManager.setFailure(e);
		}
		
		if (FailureManager.getFailure() != null) {
			logger.logDebug("Failure detected");
			test.increaseNumberOfFailures();
			
			if(test.reductFails()) {
				currentPath.setError(FailureManager.getFailure());
				test.getFailPaths().add(currentPath);//adds the path to the CTest paths list
				currentPath = null;
			}
			
			// Strict comparison: a maximum of 0 throws on the first failure.
			if (test.getMaxNumberOfFailures() >= 0
					&& test.getNumberOfFailures() > test.getMaxNumberOfFailures()) {
				finish("Too many failures");
				throw new IllegalStateException("Too many failures found, maximum allowed is " + test.getMaxNumberOfFailures());
			}
			
			if (test.ignoreFailures())
				// Failures are ignored
				logger.logInfo("Ignoring failure : current number of failures is " + test.getNumberOfFailures()
							+ ", while " + test.getMaxNumberOfFailures() + " is allowed");
			else {
				// Try to resume (move to another initial state)
				logger.logInfo("Resuming state machine : current number of fails is " + test.getNumberOfFailures()
						+ ", while " + test.getMaxNumberOfFailures() + " is allowed");
				
				// Remembered for the resume, and the transition and path counters below are
				// skipped for it.
				failedTransitions.add(t);
				
				throw new ResumeableExplorationException("Resuming after an exception");
			}    	
		}
		
		if (isNew) {
			++numberOfTransitions;
			
        	// Check if we reached the maximum number of transitions
            if (maxNumberOfTransitions >= 0 && numberOfTransitions > maxNumberOfTransitions)
            {
            	finish("Too many transitions");
                throw new IllegalStateException("Too many transitions found, maximum allowed is " + maxNumberOfTransitions);
            }
        }
		
		// Counts every executed transition, replays included; only new ones also count toward
		// numberOfTransitions.
		++pathLength;

		if (maximumPathLength >= 0 && pathLength > maximumPathLength)
		{
			finish("Too long path");
			throw new IllegalStateException("Too long path executed, maximum allowed length is " + maximumPathLength);
		}
    }
    
    protected void commonInitialize() {
    	// Clear the statistics and initialize the explorer
    	pathLength = 0;
    	numberOfStates = 0;
    	numberOfTransitions = 0;
        completedStates = 0;
        next = null;
        
        initialState = null;        	
        
        time = System.currentTimeMillis();
    }
    
    /**
     * Logs the summary; when failures occurred and reduction is requested it throws
     * PathReductionRequiredException instead of returning.
     */
    public void finish(String cause) {
    	logger.logSummary(cause);
		logger.logSummary("Total number of failures    = " + test.getNumberOfFailures());
    	logger.logSummary("Total number of states      = " + numberOfStates);
    	logger.logSummary("Total number of transitions = " + numberOfTransitions);
    	logger.logSummary("Total path length           = " + pathLength);
    	logger.logSummary("Total time                  = " + (System.currentTimeMillis() - time));
		if(test.getNumberOfFailures() > 0  && test.reductFails()) { //Failures have happened and fail path reduction is requested
    		logger.logInfo("Starting failure path reduction");
			throw new PathReductionRequiredException("Try to recover the path");
    	}
    }
    
    /**
     * Kept across resumed runs so a resumed run asks for the transition after the last one handed
     * out rather than starting over; a run on a fresh machine clears it.
     */
    StateMachine.Transition next = null;
    public int run(StateMachine m) throws Throwable {
		// This is the simplest explorer, it just goes along one way,
		//the only benefit is that it sets initialized the transition list
		//in the simplest case
		if (!m.isExecuted()) {
			commonInitialize();
			
			initialState = SINGLE_STATE_ID;
		} else {
			logger.logDebug("Reentering initial state");
		}
		
        // Go into arbitrary predefined state; on a resume it is already known
        enterState(m, initialState, !m.isExecuted());
        
    	// Try all transitions from this state, if needed
        next = m.getNextTransition(initialState, next);
        // With no transitions on the first run there is nothing to test; on a resume it means the
        // last transition has already been tried.
        if (next == null) {
            // If there are no transitions on the first run, the FSM is invalid
        	if (!m.isExecuted())
        		return finish_with_no_transitions();
        	else
        		return finish_successfully();
        }
        
        do {
        	// Execute a transition predefined by the generated FSM
        	performTransition(m, next, true);
        } while ((next = m.getNextTransition(initialState, next)) != null);

    	return finish_successfully();
	}
    
    public int getMaxNumberOfStates ()
    {
    	return maxNumberOfStates;
    }
    
    public void setMaxNumberOfStates (int maxNumberOfStates)
    {
    	this.maxNumberOfStates = maxNumberOfStates;
    }
    
    public int getMaxNumberOfTransitions ()
    {
    	return maxNumberOfTransitions;
    }
    
    public void setMaxNumberOfTransitions (int maxNumberOfTransitions)
    {
    	this.maxNumberOfTransitions = maxNumberOfTransitions;
    }
    
    public int getMaximumPathLength ()
    {
    	return maximumPathLength;
    }
    
    public void setMaximumPathLength (int maximumPathLength)
    {
    	this.maximumPathLength = maximumPathLength;
    }
    
    public Object getInitialState() {
    	return initialState;
    }

	public CTest getTest() {
		return test;
	}

	public void setTest(CTest test) {
		this.test = test;
	}
}
