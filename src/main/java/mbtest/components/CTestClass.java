/*
 * Wraps one test class named by its fully qualified name: it loads the class, parses its Test
 * annotation, and passes each public method to the annotation processor, which fills the method
 * and configuration lists held here. It also supplies the object that methods run on. That object
 * is a bean of the class from the test's Spring context when one exists, otherwise one built
 * through ClassHelper with or without the arguments given to addArgument. The object is cached
 * until removeDefaultInstance clears it. Classes that cannot be loaded or lack the annotation are
 * marked invalid so CTest drops them.
 */
package mbtest.components;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mbtest.annotations.Test;
import mbtest.annotations.processing.AnnotationData;
import mbtest.annotations.processing.AnnotationProcessor;
import mbtest.internal.ClassHelper;
import mbtest.internal.GroupFilter;
import mbtest.tracing.Logger;

import org.springframework.context.ApplicationContext;

public class CTestClass {

	/**
	 * Pairs a configuration method with a once flag, an executed flag the caller toggles, and a
	 * mutable set of affected group names.
	 */
	public static class ConfigurationMethodInfo {
		ConfigurationMethod method;
		boolean once = false;
		boolean executed = false;
		Set<String> affectedGroups = new HashSet<String>();
		
		public ConfigurationMethodInfo(ConfigurationMethod method, boolean once) {
			super();
			this.method = method;
			this.once = once;
		}
		
		public ConfigurationMethod getMethod() {
			return method;
		}
		
		public boolean isOnce() {
			return once;
		}
		
		public boolean isExecuted() {
			return executed;
		}
		
		public void setExecuted(boolean executed) {
			this.executed = executed;
		}
		
		public Set<String> getAffectedGroups() {
			return affectedGroups;
		}
	}
	
	public static final Logger logger = new Logger(CTestClass.class);
	
	Class<?> cls;
	Object instance = null;
	String name;
	boolean valid = true;
	CTest test;
	List<String> args = new ArrayList<String>();
	
	List<CTestMethod> testMethods = new ArrayList<CTestMethod>();

	List<ConfigurationMethod> beforeClass = new ArrayList<ConfigurationMethod>();

	List<ConfigurationMethod> afterClass = new ArrayList<ConfigurationMethod>();

	List<ConfigurationMethod> inStateOnce = new ArrayList<ConfigurationMethod>();

	List<ConfigurationMethod> inState = new ArrayList<ConfigurationMethod>();

	List<ConfigurationMethodInfo> beforeMethods = new ArrayList<ConfigurationMethodInfo>();

	List<ConfigurationMethodInfo> afterMethods = new ArrayList<ConfigurationMethodInfo>();

	List<StateProvider> stateProviders = new ArrayList<StateProvider>();

	AnnotationData annotationData;

	/**
	 * Adds itself to the test's class list, so test must not be null.
	 */
	public CTestClass(String name, CTest test) {
		this.name = name;
		this.test = test;
		test.getTestClasses().add(this);
	}

	/**
	 * Returns the text after the last dot, or the whole string when there is none: "a.b.Foo" gives
	 * "Foo", and "Foo" stays "Foo".
	 */
	public static String extractShortName(String value) {
		int i = value.lastIndexOf('.');
		if(i == -1) return value;
		return value.substring(i + 1);
	}

	public List<CTestMethod> getTestMethods() {
		return testMethods;
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public Class<?> getJavaClass() {
		return cls;
	}

	public void setJavaClass(Class<?> cls) {
		this.cls = cls;
	}

	/**
	 * Lazy: the first call chooses the object, and later calls return it until
	 * removeDefaultInstance. cls must already be loaded by initialize. When several beans match
	 * the type, whichever the map yields first is used.
	 */
	public Object getDefaultInstance() {
		if(instance == null) {
			ApplicationContext ctx = null;
			Map<String,?> ins;
			// The assignments inside the condition let short-circuiting skip getBeansOfType when
			// there is no context.
			if((ctx = test.getAppContext()) != null && (ins = ctx.getBeansOfType(cls)).size() > 0) {
				instance = ins.values().iterator().next();
			}
			else {
				// Arguments added through addArgument select the argument-taking path; with none,
				// the default-instance helper is used.
				if(args.isEmpty()) instance = ClassHelper.getDefaultInstance(cls);
				else instance = ClassHelper.getInstance(cls,args);
			}
		}
		return instance;
	}

	public List<ConfigurationMethod> getBeforeClassMethods() {
		return beforeClass;
	}

	public List<ConfigurationMethod> getAfterClassMethods() {
		return afterClass;
	}

	public CTest getTest() {
		return test;
	}

	public void setTest(CTest test) {
		this.test = test;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<ConfigurationMethodInfo> getBeforeMethods() {
		return beforeMethods;
	}

	public List<ConfigurationMethodInfo> getAfterMethods() {
		return afterMethods;
	}

	public List<ConfigurationMethod> getInStateOnce() {
		return inStateOnce;
	}

	public List<ConfigurationMethod> getInState() {
		return inState;
	}

	public List<StateProvider> getStateProviders() {
		return stateProviders;
	}

	public void initialize() {
		String name = this.getName();
		CTest test = this.getTest();
		logger.logDebug("Test : "+test);
		GroupFilter filter = test.getFilter();

		logger.logDebug("Test filter: ");
		logger.logDebug("  groups   : "+filter.getGroups());
		logger.logDebug("  excluded : "+filter.getExcluded());
		logger.logDebug("  retained : "+filter.getRetained());

		try {
			logger.logDebug("Configuring class "+name);
			// Class.forName also runs the class's static initializer on first load.
			Class<?> cls = Class.forName(name);
			this.setJavaClass(cls);
			logger.logDebug("Found class "+cls.getName());
			Test ta;
			if((ta = cls.getAnnotation(Test.class)) != null) {
				this.setAnnotationData(AnnotationProcessor.parseAnnotation(ta));
				// getMethods covers public methods only, inherited ones included.
				for(Method mth : cls.getMethods()) {
					logger.logDebug("Checking method "+mth.getName());
					// Errors are caught per method, so one misconfigured method is logged and
					// skipped while the remaining methods are still processed.
					try {
					AnnotationProcessor.processMethod(this,mth,filter);
					} catch(Throwable t) {
						logger.logError("Method "+mth+" can't be added to test methods because of configuration errors");
						t.printStackTrace();
					}
				}
			}
			else {
				logger.logError("Class "+name+" is not test class, ignored");
			   this.setValid(false);
			}
		}
		catch(ClassNotFoundException ccn) {
			// A missing class marks this entry invalid instead of propagating, so CTest.initialize
			// removes it.
			logger.logError("Class "+name+" not found in the current classpath");
			this.setValid(false);
		}
	}

	public AnnotationData getAnnotationData() {
		return annotationData;
	}

	public void setAnnotationData(AnnotationData annotationData) {
		this.annotationData = annotationData;
	}

	public void removeDefaultInstance() {
		instance = null;
	}
	
	public void addArgument(String str) {
		args.add(str);
	}
}
