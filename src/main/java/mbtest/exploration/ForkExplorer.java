package mbtest.exploration;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mbtest.exploration.StateMachine.Transition;
import mbtest.util.Pair;

/**
 * Explores a state machine with worker threads that share a store of states still having untried
 * transitions. Each stored entry holds a cloned machine already standing in that state, plus the
 * next transition to try from it.
 */
public class ForkExplorer extends Explorer {
	private int nextID = 1;
	private static Object [] emptyArgs = new Object[0];

	private int maxThreads = 0;
	private Method machineClone = null;

	private List<ExplorerThread> threads = new ArrayList<ExplorerThread>();
	private List<Integer> passive = new ArrayList<Integer>();
	/**
	 * Maps every visited state to its stored entry, or to null once all its transitions are handed
	 * out. waitingList holds the same entries in FIFO order. Both, along with passive and
	 * pathLength, are changed only while holding the waitingMap monitor.
	 */
	private Map<Object, Pair<StateMachine,Transition>> waitingMap = Collections.synchronizedMap(new HashMap<Object, Pair<StateMachine,Transition>>());
	private List<Pair<Object, Pair<StateMachine,Transition>>> waitingList = new ArrayList<Pair<Object, Pair<StateMachine,Transition>>>();

	void initialize(){
		initialState = null;
		pathLength=0;
		numberOfStates = 0;
		nextID = 1;
		threads.clear();
		passive.clear();
		waitingMap.clear();
		waitingList.clear();
	}
	
	/**
	 * Returns null if the reflective clone call fails; the stack trace is only printed.
	 */
	StateMachine cloneMachine(StateMachine m){
		try {
			return (StateMachine) machineClone.invoke(m, emptyArgs);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return null;
	}

	public ForkExplorer(int maxThreads) {
		this.maxThreads = maxThreads;
	}

	/*
	 *
	 * A thread waits on machines to be loaded into it's own fields. When the exploration
	 *    is over, run() signals all the threads to finish by loading a null state.
	 */
	private class ExplorerThread extends Thread{

		int ID;
		StateMachine machine;
		Object state;
		Transition transition;

		public ExplorerThread(){
			ID = nextID++;
			machine=null;
			state=null;
			transition=null;
		}

		public ExplorerThread(StateMachine m, Object state, Transition tr){
			ID = nextID++;
			machine = m;
			this.state =state;
			transition =tr;
		}

		@Override
		public void run(){
			logger.logDebug("Starting");
			// while we are not to die
			while(true){
				try {
					// wait until we have a machine to run
					synchronized(threads){
						while(machine==null) {
							// Threads park on the threads monitor until the managing loop assigns
							// a machine. Shutdown sets machine to a non-null value and state to
							// null.
							threads.wait();
						}
					}
					if (state == null) break;
					//here we already have machine & state & transition
					logger.logDebug("Become active");
					Transition t = transition;
					Object currentState = state;
					Transition tmp;
					//run until no extensions will found
					while(true){
						logger.logInfo("Executing transition "+t);
						machine.executeTransition(t);
						currentState = machine.getState();
						synchronized(waitingMap){
							pathLength++;
							// check if the state new
							logger.logDebug("I see the map "+waitingMap);
							if (waitingMap.containsKey(currentState)){
								logger.logDebug("Old state found");
								enterState(machine,currentState,false);
								Pair <StateMachine,Transition> pair = waitingMap.get(currentState);
								// has this state any more extensions
								if (pair!=null){
									logger.logDebug("Extension found");
									// we have prepared in advance the machine
									// which leads to this state, so continue local exploration
									t=pair.o2();
									tmp=machine.getNextTransition(currentState, t);
									if (tmp == null) {
										// no more extensions, remove state from waiting modules
										// and go into the start of the loop for search
										// of another state to explore
										logger.logDebug("No more actions in the current state, removing it from store");
										// A null value marks the state as visited and exhausted,
										// so later arrivals do not explore it again.
										waitingMap.put(currentState, null);
										for (int i=0;i<waitingList.size();i++)
											if (waitingList.get(i).o1().equals(currentState)){
												waitingList.remove(i);
												break;
											}
									}// end of full processing of current state
									else{
										// more extensions found, remember the next one and continue
										pair.set_o2(tmp);
									}
								}
								else {
									// this state has no more extensions, but maybe
									// other states has them, choose another module and run it
									logger.logDebug("No extension");
									if (waitingList.size()>0){
										t = getWaitingTrasition();
									}
									else{
										// no more waiting extensions, become passive
										passivate();
										break;
									}
								}
							} // end of old state processing
							else {
								enterState(machine, currentState, true);
								// new state found
								// first just try the next trasition in the current module
								logger.logDebug("Filling store for a new state");
								t = machine.getNextTransition(currentState,null);
								if (t == null){
									// this state has no extensions
									logger.logInfo("No actions in this state");
									waitingMap.put(currentState, null);
									// maybe another module has more actions, choose it and run
									if (waitingList.size()>0)t = getWaitingTrasition();
									else{
										// no more waiting extensions, become passive
										passivate();
										break;
									}
								}
								else {
									// we got the first transition,
									// check if we have the second
									tmp = machine.getNextTransition(currentState,t);
									if (tmp==null){
										// I am lucky, only one path out this state
										logger.logDebug("No more actions in the current state");
										// Only one transition leaves this state and this thread
										// takes it, so nothing is stored.
										waitingMap.put(currentState, null);
									}
									else {
										// There are more then one path out of this state
										// add the clone of the machine into the map
										Pair<StateMachine,Transition> pair = new Pair<StateMachine, Transition>(cloneMachine(machine), tmp);
										waitingMap.put(currentState, pair);
										waitingList.add(new Pair<Object,Pair<StateMachine,Transition>>(currentState, pair));
									}
								}
							}// end of new state processing


						} //end of protected block
					}// end of exploration loop, start (possibly) a new one with new state.

				} catch (InterruptedException e) {
					e.printStackTrace();
					return;
				} catch (Throwable e) {
					// a failed run ends only the current work: the thread becomes passive and waits for more
					e.printStackTrace();
					synchronized(waitingMap){
						passivate();
					}
				}
			}//while not start to die
			
		}

		private Transition getWaitingTrasition() throws Throwable{
			Transition t;
			logger.logDebug("Other states has extensions - "+waitingList.get(0).o1());
			// get the module from other state and run it
			Pair<Object, Pair<StateMachine, Transition>> triple = waitingList.get(0);
			state=triple.o1();
			machine = triple.o2().o1();
			t=triple.o2().o2();
			enterState(machine,state,false);
			Transition tmp=machine.getNextTransition(state,t);
			if (tmp == null) {
				logger.logDebug("No more actions in the current state, removing it from store");
				waitingMap.put(state, null);
				waitingList.remove(0);
			}// end of full processing of current state
			else{
				// The thread now drives the stored machine, so the store gets a fresh clone when
				// transitions remain.
				triple.o2().set_o1(cloneMachine(machine));
				triple.o2().set_o2(tmp);
			}
			return t;
		}
		private void passivate(){
			// signal the managing loop that this thread has no work and become passive
			logger.logDebug(ID+": No extensions, becaming passive");
			machine=null;
			transition=null;
			state=null;
			// Must run inside the waitingMap monitor, which notify requires. ID-1 is the index the
			// managing loop passes to threads.get.
			passive.add(ID-1);
			waitingMap.notify();
		}
	}

	/*
	 * The running loop is:
	 * 1. wait until at least one thread doesn't have work to do
	 * 2. give "free" modules of waiting states to passive threads
	 * 3. if all the threads are passive, notify threads and wait join to them
	 */
	@Override
	public int run(StateMachine m) throws Throwable {
		Transition t;
		// getMethod finds only public methods, so the machine class must declare a public clone().
		if (!checkCloneable(m)){
			logger.logError("State machine provided is not cloneable");
			return -4;
		}
		// reset the fork specific fields
		initialize();
		// get the initail state of the machine
		initialState = m.getState();
		enterState(m,initialState,true);

		Transition tmp=null;
		t=null;
		int i=0;
		boolean transExhausted=false;
		logger.logDebug("Initializing threads");
		// try to initialize threads
		while (!transExhausted) {
			// should I get more threads?
			if (maxThreads>0 && i>=maxThreads) break;
			t = m.getNextTransition(initialState,tmp);
			if (t==null) {
				transExhausted=true;
				break;
			}
			threads.add(new ExplorerThread(cloneMachine(m), initialState,t));
			i++;
			tmp = t;
		}
		t = m.getNextTransition(initialState, tmp);
		if (t==null){
			transExhausted=true;
		}
		if (!transExhausted) {
			// add the current module to the store
			logger.logDebug("More actions are possible in the initial state");
			Pair <StateMachine,Transition> tt = new Pair<StateMachine, Transition>(m, t);
			waitingMap.put(initialState, tt);
			waitingList.add(new Pair<Object,Pair<StateMachine,Transition>>(initialState,tt));
		}else{
			// no more work for the initial state
			waitingMap.put(initialState, null);
			if (i == 0){
				// no actions are possible from the initial state
				logger.logInfo("No actions registered");
				return 1;
			}
			if (maxThreads>0 ){
				if (i<maxThreads){
					logger.logDebug("No more actions in the initial state, creating passive threads");
					// With two initial transitions and maxThreads 3, one idle thread is added at
					// index 2 and listed as passive from the start.
					for (int j=i;j<maxThreads;j++){
						threads.add(new ExplorerThread());
						passive.add(j);
					}
				}
				else{
					logger.logDebug("No more actions in the initial state, no more passive threads");
				}
			}
			else {
				logger.logDebug("No more actions in the initial state, no passive threads");
			}
		}
		// here the field threads is initialized, start all the threads
		for (i=0;i<threads.size();i++) threads.get(i).start();
		// manage the passive list and all the threads to finish.
		try{
			while(true){
				// until not all threads die
				synchronized (waitingMap) {
					// wait for at least one to become passive
					while(passive.size()==0) {
						waitingMap.wait();
					}
					logger.logDebug("Waiting "+waitingList.size()+" actions, passive threads - "+passive.size());
					// try to push active all passive with available modules
					while (waitingList.size()>0 && passive.size()>0){
						// get the current passive thread
						ExplorerThread th = threads.get(passive.get(0));
						passive.remove(0);
						// get the machine to run and the suffix
						Object st=waitingList.get(0).o1();
						Pair<StateMachine,Transition> p = waitingMap.get(st);
						// Each passive thread gets its own clone, so the stored machine stays in
						// state st for later hand-outs.
						th.machine = cloneMachine(p.o1());
						th.transition=p.o2();
						th.state=st;
						// test if we can give next trasitions
						t = th.machine.getNextTransition(st,th.transition);
						if (t == null) {
							// one should remove it from store, otherwise, we loop
							waitingList.remove(0);
							waitingMap.put(st, null);
						} else{
							// more trasitions available, keep the next one in store
							p.set_o2(t);
						}
					}
					// test if we have passive threads and no free work for them.
					if (waitingList.size() == 0 && passive.size() == threads.size()){
						// no more active thread and no trasition in store
						// finisching etterything 
						logger.logInfo("No more actions in the machine");
						break;
					}
				}
				synchronized(threads){
					logger.logDebug("Notifying passive threads");
					threads.notifyAll();
				}
			}
			// here we break the loop because no more work left
			// let's finish etverything. Prepaing state args
			synchronized(threads){
				logger.logDebug("Notifying passive threads");
				for (i=0;i<threads.size();i++){
					ExplorerThread th = threads.get(i);
					// A non-null machine lets each thread leave its wait loop, and the null state
					// makes it exit.
					th.machine=m;
					th.state=null;
				}
				threads.notifyAll();
			}
			// let's join to all threads.
			for (i=0;i<threads.size();i++){
				ExplorerThread th = threads.get(i);
				th.join();
			}
		}catch (InterruptedException e){
			e.printStackTrace();
		}
		return 0;
	}

	private boolean checkCloneable(StateMachine m) {
		// I must check if the machine is cloneable
		try {
			machineClone = m.getClass().getMethod("clone");
			if (machineClone == null)
				return false;
			else
				return true;
		} catch (SecurityException e) {
			return false;
		} catch (NoSuchMethodException e) {
			return false;
		}
	}


}
