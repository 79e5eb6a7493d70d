package mbtest.exploration;

import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mbtest.MethodInvoker;
import mbtest.components.BasicTestMethod;
import mbtest.components.CTest;
import mbtest.components.CTestClass;
import mbtest.components.CTestMethod;
import mbtest.components.Callable;
import mbtest.components.StateProvider;
import mbtest.internal.ClassHelper;
import mbtest.internal.MultiIterator;
import mbtest.tracing.Logger;
import mbtest.util.Utils;

/**
 * Implements a model of the test based state machine.
 */
public class TestStateMachine extends StateMachine {
	public static final Logger logger = new Logger(TestStateMachine.class);

	CTest test = null;
	
	Map<CTestMethod, CTestMethod> next = new HashMap();
	/**
	 * Argument iterators per entered state, then per test method. A state's entry exists only
	 * after enterState was called for it with initState true. Transition and getNextTransition
	 * look it up without a null check, so a state must be entered before it gets transitions.
	 */
	Map<Object, Map<CTestMethod, Iterator<?>>> data = new HashMap();
	
	CTestMethod first = null;
	MethodInvoker invoker = new MethodInvoker();
	
	Object state = null;
	int stateKind = 0;
	
	static final int NULL_STATE = 0;
	static final int OBJECT_STATE = 1;
	static final int LIST_STATE = 2;
	static final int DLIST_STATE = 3;
	
	public CTestMethod getFirst() {
		return first;
	}
	
	public CTest getTest()
	{
		return test;
	}
	
	/**
	 * The constructor analyzes test methods of the test and initializes
	 * data providers for their parameter generation.
	 * 
	 * @param t
	 * @param invoker
	 */
	public TestStateMachine(CTest t, MethodInvoker invoker) {
		test = t;
		this.invoker = invoker;
		
		// Examine test methods
		
		List<CTestMethod> methods = t.getSortedTestMethods();
		
		// With no test methods, first stays null and getNextTransition returns null right away.
		if (methods.size()!=0) {
			CTestMethod prev = first = methods.get(0);
			
			initParamGeneration(first);
			
			for (int i=1; i<methods.size(); i++)
			{
				CTestMethod m = methods.get(i);
				initParamGeneration(m);
				
				next.put(prev, m);
				prev = m;
			}
				
			// The last method maps to null, which ends every search along next.
			next.put(prev, null);
		}

		// Examine test classes (state providers)
		List<CTestClass> tcs = test.getTestClasses();
		int s = tcs.size();
		
		// With exactly one test class, one provider gives an object state and several give a list
		// state. With none, state stays null.
		if (s == 1)
		{
			List<StateProvider> sp = tcs.get(0).getStateProviders();
			
			// 2+ state providers.. State is a list of results 
			if (sp.size()>1) {
				state = sp;
				for (StateProvider cm : sp) 
					initParamGeneration(cm);
				stateKind = LIST_STATE;
				return;
			}
			if (sp.size()==1) {
				StateProvider tcm = sp.get(0);
				state = tcm;
				initParamGeneration(tcm);
				stateKind = OBJECT_STATE;
				// 1 state provider... State is an object
			}
			return;
		}
		
		// With several classes, a class without providers adds a null so each list slot matches
		// its class order.
		if (s>1) {
			List<Object> ts = new ArrayList();
			for (CTestClass cl : tcs) {
				List<StateProvider> sp = cl.getStateProviders();
				// This reuses s, the class count, which the loop header no longer needs.
				s = sp.size();
				// Nothing... add null
				if (s==0)
					ts.add(null);
				// 1 state provider... add object
				else if (s==1) {
					StateProvider tcm = sp.get(0);
					ts.add(tcm);
					initParamGeneration(tcm);
					// Raises the kind to LIST_STATE but never lowers DLIST_STATE. One class with
					// two or more providers makes the whole state DLIST_STATE.
					stateKind = (stateKind < LIST_STATE ? LIST_STATE : stateKind);
				} else {
					// Two or more state providers... list
					ts.add(sp);
					for (StateProvider cm : sp) 
						initParamGeneration(cm);
					
					stateKind = DLIST_STATE;
					
				}
			}
			
			// When no class has a provider, state stays null and getState reports a single state.
			if (stateKind!=NULL_STATE)
				state = ts;
			return;
		}
	}
	
	/**
	 * Attempt to initialize parameter generation for a state provider. 
	 * 
	 * @param cm State provider object
	 */
	private void initParamGeneration(StateProvider cm)
	{
		// Parameterized (generate) in state
		
		String str = cm.getParamsField();
		List<String> ls = cm.getSeparateParams();
		
		// Separate per-parameter generators take precedence. The params field is then ignored.
		if (ls!=null && ls.size()>0) {
			for (String s : ls) 
				cm.addParamGenerator(new Callable(cm.getTestClass(), ClassHelper.getCallable(s, cm.getTestClass().getDefaultInstance()).getMembers()));
			return;
		}
		
		// String encoded into the command... search for it
		
		if (str!=null) 
			cm.setParamGenerator(new Callable(cm.getTestClass(), ClassHelper.getCallable(str, cm.getTestClass().getDefaultInstance()).getMembers()));
				
		// Ignore in other case... no parameters 
	}
	
	/**
	 * Calls an uncached state provider method. 
	 * 
	 * @param pm State provider method to call
	 * @return State provider output value
	 * @throws Throwable
	 */
	public Object callStateProvider(StateProvider pm) throws Throwable {
		
			
		Iterator<?> it = extractIterator(pm);
			
		// With several generators, each argument tuple is stored as a List key. Only results
		// accepted by isStorableResult become entries.
		Map<Object,Object> res = new HashMap();
			
		if (pm.getParamGenerators() !=null && pm.getParamGenerators().size()>0)
		{
				
			// The iterator is newly extracted on every call, so each state query runs every
			// argument value through the provider again.
			while (it != null && it.hasNext()) {
				Object pr = it.next();
				Object tr = invoker.invoke(pm, pr);
				if (pm.isStorableResult(tr))
					res.put(Utils.ArrayToList(pr), tr);
			}
				
			return res;
		}
			
		if (pm.getParamGenerator() != null)
		{
				
			while (it != null && it.hasNext()) {
				Object pr = it.next();
				Object tr = invoker.invoke(pm, pr);
				if (pm.isStorableResult(tr))
					res.put(pr, tr);
			}
				
			return res;
		}
		// With no generator, the state value is the provider's plain result instead of a map.
		return invoker.invoke(pm);
		
	}  
	
	@Override
	public Object getState() throws Throwable {
		
		if (state==null) {
			return Explorer.SINGLE_STATE_ID;	// don't care about the state value
		}
		
		if (stateKind==OBJECT_STATE)
		 return callStateProvider((StateProvider)state);
		
		
		if (stateKind==LIST_STATE)
		{
			ArrayList<Object> res = new ArrayList();
			for (Object m : (List)state) {
				if (m==null)
					res.add(Explorer.SINGLE_STATE_ID);
				else					
					res.add(callStateProvider((StateProvider)m));
			}
			return res;
		}
		
		// DLIST_STATE: a slot is a null placeholder, a single provider, or a nested list of
		// providers.
		ArrayList<Object> res = new ArrayList();
		for (Object m : (List)state) {
			
			if (m==null)
				res.add(Explorer.SINGLE_STATE_ID);
			else if (m instanceof List) {
				ArrayList<Object> tmp = new ArrayList();
				for (StateProvider p : (List<StateProvider>)m)
					tmp.add(callStateProvider(p));
				res.add(tmp);
			}
			else 
				res.add(callStateProvider((StateProvider)m));	
		}
		return res;
		
	} 
	
	/** 
	 * A simple transition. 
	 * 
	 */
	public class Transition extends StateMachine.Transition {
		Object startState;
		
		CTestMethod mth;
		Object args = null;
		
		Transition(Object state, CTestMethod mth) {
			startState = state;
			this.mth = mth;
			
			// Taking the value here advances the shared iterator for this state and method, so
			// building a Transition uses up one argument value.
			Iterator<?> it = data.get(state).get(mth);
			
			if (it!=null && it.hasNext()) 
				args = it.next();				
		}
		
		Transition(Object state, CTestMethod mth, Object args) {
			startState = state;
			this.mth = mth;
			this.args = args;
		}
		
		@Override
		public String toString()
		{
			// Parameters are printed only if there are data providers
			
			if (data.get(startState).get(mth)!=null)
			{
				if (mth.getMethod().getParameterTypes().length==1) {
					Class<?> c = mth.getMethod().getParameterTypes()[0];
					if (c.isArray()) {
						c = c.getComponentType();
						
						if (c.equals(Integer.TYPE)) 
							return mth.getMethod().toString() + " : "+Arrays.toString((int[])args);
		                if (c.equals(Boolean.TYPE)) {
		                	return mth.getMethod().toString() + " : "+Arrays.toString((boolean[])args);
		                }
		                if (c.equals(Byte.TYPE)) {
		                	return mth.getMethod().toString() + " : "+Arrays.toString((byte[])args);
		                }
		                if (c.equals(Short.TYPE)) {
		                	return mth.getMethod().toString() + " : "+Arrays.toString((short[])args);
		                }
		                if (c.equals(Character.TYPE)) {
		                	return mth.getMethod().toString() + " : "+Arrays.toString((char[])args);
		                }
		                if (c.equals(Long.TYPE)) {
		                	return mth.getMethod().toString() + " : "+Arrays.toString((long[])args);
		                }
		                if (c.equals(Float.TYPE)) {
		                	return mth.getMethod().toString() + " : "+Arrays.toString((float[])args);
		                }
		                if (c.equals(Double.TYPE)) {
		                	return mth.getMethod().toString() + " : "+Arrays.toString((double[])args);
		                }
						return mth.getMethod().toString() + " : "+Arrays.toString((Object[])args);
					}
						
					return mth.getMethod().toString() + " : "+args;
				}
				// With more than one parameter the arguments are held as an Object[].
				return mth.getMethod().toString() + " : "+Arrays.toString((Object[])args);
			}
			else
				return mth.getMethod().toString();
		}
		
		/**
		 * Only the arguments.
		 * 
		 * @return
		 */
		public Object getArgs() {
			return args;
		}
		
		/**
		 * Retrieves test method associated with this transition.
		 * 
		 * @return
		 */
		public CTestMethod getMethod() {
			return mth;
		}
		
		/**
		 * Retrieves the state rooted in which this transition fires.
		 * 
		 * @return
		 */
		public Object getStartState() {
			return startState;
		}
		
	}

	
	@Override
	public StateMachine.Transition getNextTransition(Object state, StateMachine.Transition at)
			throws Throwable 
	{
		Iterator<?> it;
		
		// Get first transition
		
		if (at==null) {
			CTestMethod m = first;
			
			if (m == null)
				return null;
			
			return computeNext(state, m);
		}
		
		
		// Get next transition
		
		CTestMethod m = ((Transition)at).mth;
		
		// The current method gets its remaining argument values first. Only when they run out does
		// the search move on along next.
		search:
		while (true) {
			it = data.get(state).get(m);
			
			// No further parameter values for this method
			if (it == null || !it.hasNext())
				break;
			
			Object args = it.next();
			
			params:
			while (true) {
				
				// A rejected argument value is skipped and the next one is tried. If no value
				// passes, the search leaves the params loop and moves to the following method.
				for (Callable c : m.getParamGuards()) {
					if (((Boolean)invoker.invoke(c, args)).booleanValue()==false)
					{
						if (!it.hasNext())
							break params;
						
						args = it.next();
						continue params;
					}
				}
				
				
				// A failing state guard skips the whole method, not just this argument value.
				for (Callable c : m.getStateGuards()) {
					if (((Boolean)invoker.invoke(c, null)).booleanValue()==false)
						break search;
				}
		
				return new Transition(state, m, args);
			}
			
			break;
		}
		
		// The method of the previous transition has no values left, or its guards reject them.
		// Start a fresh search from the method after it.
		m = next.get(m);
		if (m == null)
			return null;
		
		return computeNext(state, m);
	}

	/**
	 * Computes next reachable method in terms of next transition starting from method m in the given state
	 * 
	 * @param state
	 * @param m
	 * @return
	 * @throws Throwable
	 */
	private Transition computeNext(Object state, CTestMethod m) throws Throwable {
		
		Iterator<?> it = null;
		
		search:
		while (true) {
			
			// State guards are called with null arguments and are checked before any argument
			// value is taken from the iterator.
			for (Callable c : m.getStateGuards()) {
				if (((Boolean)invoker.invoke(c, null)).booleanValue()==false)
				{
					m = next.get(m);
					if (m == null)
						return null;
								
					continue search;
				}
			}
			
			it=data.get(state).get(m);
			
			// Data provider without values
			
			if (it != null && !it.hasNext()) {
				m = next.get(m);
				if (m == null)
					return null;
						
				continue;
			}
			
			if (it!=null && it.hasNext()) {
				
				Object args = it.next();
				params:
				while (true) {
					for (Callable c : m.getParamGuards()) 
						if (((Boolean)invoker.invoke(c, args)).booleanValue()==false)
						{
							if (!it.hasNext())
								break params;
							
							args = it.next();
							continue params;
						}
					
					// The three-argument constructor keeps the iterator from advancing again. The
					// value that passed the guards is the one stored.
					return new Transition(state, m, args);
				}
				
				m = next.get(m);
				if (m == null)
					return null;
				
				continue;
			}
			
			// No data provider
			return new Transition(state, m);
		}
	}

	
	@Override
	public void executeTransition(StateMachine.Transition r) throws Throwable {
		CTestMethod m = ((Transition)r).mth;
		
		
		// Before methods
		
		CTestClass c = m.getTestClass();
		
		boolean found = false;
		
		executed = true;
		
		for (CTestClass.ConfigurationMethodInfo info : c.getBeforeMethods())
		{
			// A configuration method with no affected groups applies to every test method.
			// Otherwise one shared group is enough.
			found = (info.getAffectedGroups().size()==0);
			if (!found)
				for (String s : m.getAnnotationData().getGroups()) 
					if (info.getAffectedGroups().contains(s))
					{
						found = true;
						break;
					}
			
			if (found)	// Run uniquely or already not executed
				if (!info.isOnce() || (info.isOnce() && !info.isExecuted())) {
					invoker.invoke(info.getMethod());
					info.setExecuted(true);
				}
		}
		
		// Invoke the method in which we are interested in the first place
		invoker.invoke(m, ((Transition)r).getArgs());
		
		
		// After methods
		for (CTestClass.ConfigurationMethodInfo info : c.getAfterMethods())
		{
			found = (info.getAffectedGroups().size()==0);
			if (!found)
				for (String s : m.getAnnotationData().getGroups()) 
					if (info.getAffectedGroups().contains(s))
					{
						found = true;
						break;
					}
						
			if (found)
				if (!info.isOnce()) { // always executed
					invoker.invoke(info.getMethod());
					info.setExecuted(true);
				}
		}
	}

	@Override
	public void enterState(Object state, boolean initState) throws Throwable {
		
		Map<CTestMethod, Iterator<?>> dmap = new HashMap();
		
		// On re-entry the map from the first entry is kept, so argument iterators go on where they
		// left off. The in-state-once methods also run only on that first entry.
		if (initState)
			data.put(state, dmap);
		
		for (CTestClass c : test.getTestClasses()) {
			
			// Initial examination of enabled methods after the entry
			if (initState) {
				for (BasicTestMethod m : c.getInStateOnce()) 
					invoker.invoke(m);
				for (CTestMethod m : c.getTestMethods()) 
					dmap.put(m, extractIterator(m));
			}
			
			for (BasicTestMethod m : c.getInState()) 
				invoker.invoke(m);
		}
	}
	
	/**
	 * Retrieves iterator for the state provider method or its parameters.
	 * @param sm
	 * @return
	 * @throws Throwable
	 */
	Iterator<?> extractIterator(StateProvider sm) throws Throwable
	{
		List<Callable> generators = sm.getParamGenerators();
		Callable generator = sm.getParamGenerator();
		
		Field f = null;
		Method m = null;
		
		if (generators != null && generators.size()>0) {
			List<Iterator<?>> items = new ArrayList();
			for (int i=0; i<generators.size(); i++) {
				Object inst = generators.get(i).getObject();
				Member member = generators.get(i).getLastMember();
				if (member!=null && member instanceof Field) {
					f = (Field)member;
					Object value = f.get(inst);
					if (value==null) {
						throw new RuntimeException("Data provider field "+f.getName()+" contains null value");
					}
					if (value instanceof Iterable)
						items.add(((Iterable)value).iterator());
					else if (value.getClass().isArray())
					{
						List<?> list = Utils.ArrayToList(value); 
						items.add(list.iterator());
					}
						
				}
				else if (member!=null && member instanceof Method) {
					m = (Method)member;
					Object value = m.invoke(inst);
					if (Iterable.class.isAssignableFrom(m.getReturnType())) 
						items.add(((Iterable)value).iterator());
					else if (m.getReturnType().isArray()) { 
						List<?> list = Utils.ArrayToList(value); 
						items.add(list.iterator());
					}
					else if (Iterator.class.isAssignableFrom(m.getReturnType())) 
						items.add((Iterator<?>)value);
				} else 
					logger.logError("No method or field with name "+sm.getSeparateParams().get(i)+" found accessible in class "+generators.get(i).getObject().getClass().getName());
				// Every generator must add exactly one iterator. A value that is not Iterable, an
				// array or an Iterator leaves the count short, and the whole provider becomes
				// null.
				if (items.size()!=(i+1)) {
					logger.logError("Cannot initialize data providers for "+i+"-th parameter");
					return null;
				}
			}
			// Each generator's iterator feeds its own parameter position.
			return new MultiIterator(items);
		}
		
		if (generator != null) {
			Object inst = generator.getObject();
			Member member = generator.getLastMember();
			if (member!=null && member instanceof Field) {
				f = (Field)member;
				Object value = f.get(inst);
				if (value==null) {
					throw new RuntimeException("Data provider field "+f.getName()+" contains null value");
				}
				if (value instanceof Iterable)
					return ((Iterable<?>)value).iterator();
				else if (value.getClass().isArray())
				{
					List<?> list = Utils.ArrayToList(value); 
					return (list.iterator());
				}
					
			}
			else if (member!=null && member instanceof Method) {
				m = (Method)member;
				Object value = m.invoke(inst);
				if (Iterable.class.isAssignableFrom(m.getReturnType())) 
					return ((Iterable)value).iterator();
				else if (m.getReturnType().isArray()) { 
					List<?> list = Utils.ArrayToList(value); 
					return (list.iterator());
				}
				else if (Iterator.class.isAssignableFrom(m.getReturnType())) 
					return ((Iterator<?>)value);
			} else 
				logger.logError("No data source found corresponding to "+sm.getParamsField());
		}
		
		// Also reached when a single generator's value has an unsupported type. Callers then treat
		// the method as having no data provider, and a state provider as giving no values.
		return null;
	}
	
}
