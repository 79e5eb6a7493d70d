package mbtest.dependecy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mbtest.annotations.processing.AnnotationData;
import mbtest.components.CTest;
import mbtest.components.CTestClass;
import mbtest.components.CTestMethod;
import mbtest.tracing.Logger;
import mbtest.util.Utils;

/**
 * Orders a test's methods so that each one follows every method and group it depends on. The maps
 * and the sorted list are never cleared, so use one instance per test.
 */
public class DependenciesProcessor
{
	static Logger logger = new Logger(DependenciesProcessor.class);

	Map<String, HashSet<CTestMethod>> groups = new HashMap<String, HashSet<CTestMethod>>();

	/**
	 * Every method, keyed by its class and signature.
	 */
	Map<String, CTestMethod> methods = new HashMap<String, CTestMethod>();
	/**
	 * A signature index. Of methods with the same signature in several classes, the last one is
	 * kept for by-signature lookup.
	 */
	Map<String, CTestMethod> smethods = new HashMap<String, CTestMethod>();
	/**
	 * A simple-name index. A second method with the same name maps the name to null, so by-name
	 * lookup skips that clashing name.
	 */
	Map<String, CTestMethod> nmethods = new HashMap<String, CTestMethod>();

	/**
	 * Methods with no dependencies. These seed the sort.
	 */
	Set<CTestMethod> initial = new HashSet<CTestMethod>();

	List<CTestMethod> sorted =  new ArrayList<CTestMethod>();

	public List<CTestMethod> buildMethodsList(CTest t)
	{
		initMethodsAndGroups(t);

		initDependencies();

		sortMethods();

		return sorted;
	}

	private void initMethodsAndGroups(CTest test) 
	{
		for(CTestClass cl : test.getTestClasses())
		{
			for(CTestMethod m : cl.getTestMethods())
			{
				m.setDmixin(new DependencyMixin());

				methods.put(cl.getName()+"."+Utils.getMethodString(m.getMethod()), m);

				smethods.put(Utils.getMethodString(m.getMethod()), m);

				String mn;
				
				if(nmethods.containsKey(mn=m.getMethod().getName()))
				{
					nmethods.put(mn, null);
				}
				else
				{
					nmethods.put(mn, m);
				}

				AnnotationData ad;

				if((ad = m.getAnnotationData()) != null)
				{
					//add new group or update elements of existing
					Set<String> gset = ad.getGroups();

					for(String g : gset)
					{
						HashSet<CTestMethod> mset;

						if(!groups.containsKey(g))
						{
							groups.put(g, mset = new HashSet<CTestMethod>());
						}
						else 
						{
							mset = groups.get(g);	
						}

						mset.add(m);
					}
				}
				else //no annotations
				{
					// Methods without annotation data have no dependencies.
					initial.add(m);
				}
			}
		}

		logger.logDebug("For test "+test.getName()+" found "+groups.size()+" groups");

		for(String g : groups.keySet())
		{
			logger.logDebug("  Group "+g+" contains");

			for(CTestMethod m : groups.get(g))
			{
				logger.logDebug("    "+Utils.getMethodString(m.getMethod()));
			}
		}
	}

	private void initDependencies()
	{
		for(CTestMethod m : methods.values())
		{
			AnnotationData ad;

			if((ad = m.getAnnotationData()) != null)
			{
				Set<String> gset = ad.getDependOnMethods();

				for(String g : gset)
				{
					// Lookup is by signature first, then by simple name. Unknown names are logged
					// and skipped.
					if(smethods.containsKey(g))
					{
						logger.logDebug("Method "+Utils.getMethodString(m.getMethod())+" depends on method (by signature) "+g);

						CTestMethod mth = smethods.get(g);

						m.getDmixin().getDependencies().add(mth);

						mth.getDmixin().getDependants().add(m);
					}
					else if(nmethods.get(g) != null)
					{
						CTestMethod mth = nmethods.get(g);
						
						logger.logDebug("Method "+Utils.getMethodString(m.getMethod())+" depends on method (by name) "+Utils.getMethodString(mth.getMethod()));
						
						m.getDmixin().getDependencies().add(mth);

						mth.getDmixin().getDependants().add(m);
					}
					else
					{
						logger.logError("Method "+Utils.getMethodString(m.getMethod())+" depends on unknown method "+g);
					}
				}

				Set<String> tset = ad.getDependOnGroups();

				// An annotated method that declares nothing is initial. A method whose only
				// dependencies are unknown is not initial, and it ends up among the unsorted
				// methods.
				if(gset.isEmpty() && tset.isEmpty())
				{
					initial.add(m);
				}

				for(String g : tset)
				{
					if(groups.containsKey(g))
					{
						HashSet<CTestMethod> mset = groups.get(g);

						logger.logDebug("Method "+Utils.getMethodString(m.getMethod())+" depends on group "+g);

						for(CTestMethod mx : mset)
						{
							m.getDmixin().getDependencies().add(mx);

							mx.getDmixin().getDependants().add(m);

							logger.logDebug("  Method "+Utils.getMethodString(m.getMethod())+" depends on method "+Utils.getMethodString(mx.getMethod()));
						}
					}
					else
					{
						logger.logError("Method "+Utils.getMethodString(m.getMethod())+" depends on unknown group "+g);
					}
				}
			}
		}
	}

	/**
	 * The sort proceeds in rounds. Each round emits the current frontier, then adds to bound every
	 * dependant whose dependencies are all already emitted. Example: A is initial and B depends
	 * on A. Round one emits A and adds B, round two emits B, and then the frontier is empty.
	 */
	private void sortMethods()
	{
		// With no initial method nothing can be emitted, so sorted stays empty.
		if(methods.size()>0 && initial.size()==0)
		{
			logger.logError("Initial set is empty, each method depends on someone else");

			return; //abort
		}

		Set<CTestMethod> bound = new HashSet<CTestMethod>(initial); //boundary, candidates of the current iteration
		Set<CTestMethod> processed = new HashSet<CTestMethod>(); //boundary members for which checked children

		do
		{
			for(CTestMethod m : initial)
			{
				logger.logDebug("Sorting "+Utils.getMethodString(m.getMethod()));

				sorted.add(m);

				for(CTestMethod mx : m.getDmixin().getDependants()) //for each dependant mx of m
				{
					if(sorted.containsAll(mx.getDmixin().getDependencies())) //if mx.deps all emitted
					{
						logger.logDebug("Adding to boundary "+Utils.getMethodString(mx.getMethod()));

						bound.add(mx);
					}
				}
				
				processed.add(m);
			}

			// The next frontier is bound minus the methods already emitted.
			initial = new HashSet<CTestMethod>(bound);

			initial.removeAll(processed);
		}
		while(!initial.isEmpty());

		// Methods never emitted are reported as cyclic, and the partial list is still returned.
		if(sorted.size()<methods.size())
		{
			Set<CTestMethod> rest = new HashSet<CTestMethod>(methods.values());

			rest.removeAll(processed);

			logger.logError("There are cyclic dependencies, the following methods cannot be sorted");

			for(CTestMethod m : rest)
			{
				logger.logError("  "+Utils.getMethodString(m.getMethod()));
			}
		}
		else
		{
			logger.logDebug("All methods are sorted");

			for(CTestMethod m : sorted)
			{
				logger.logDebug("  "+Utils.getMethodString(m.getMethod()));
			}
		}
	}	
}
