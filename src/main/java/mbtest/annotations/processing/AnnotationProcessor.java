package mbtest.annotations.processing;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import mbtest.annotations.AfterClass;
import mbtest.annotations.AfterGroups;
import mbtest.annotations.AfterMethod;
import mbtest.annotations.AfterSuite;
import mbtest.annotations.AfterTest;
import mbtest.annotations.BeforeClass;
import mbtest.annotations.BeforeGroups;
import mbtest.annotations.BeforeMethod;
import mbtest.annotations.BeforeSuite;
import mbtest.annotations.BeforeTest;
import mbtest.annotations.InState;
import mbtest.annotations.State;
import mbtest.annotations.Test;
import mbtest.components.CTestClass;
import mbtest.internal.GroupFilter;
import mbtest.tracing.Logger;

/**
 * Processes test annotations. Contains mapping: annotation - handler class
 */
public class AnnotationProcessor {
	/**
	 * Class logger
	 */
	public static final Logger logger = new Logger (AnnotationProcessor.class);
	/**
	 * Annotation data + related handler: handles an instance of an annotation 
	 * and store corresponding information in a test and its components
	 * @see mbtest.annotations.processing.AnnotationData
	 * @see mbtest.annotations.processing.AnnotationHandler 
	 */
	static class AnnotationInfo {
		AnnotationHandler handler;
		boolean isConfiguration;
		boolean checkUniqueness;
		public AnnotationInfo (AnnotationHandler handler, boolean checkUniqueness) {
			this.handler = handler;
			this.checkUniqueness = checkUniqueness;
		}
	}
	/**
	 * Mapping between annotations and their data (annotation + handler)
	 */
	private static Map <Class <? extends Annotation>, AnnotationInfo> processors = 
			new HashMap <Class <? extends Annotation>, AnnotationInfo>();
	static {
		addProcessor (AfterClass.class, new AnnotationInfo (new AfterClassHandler(), false));
		addProcessor (AfterGroups.class, new AnnotationInfo (new AfterGroupsHandler(), false));
		addProcessor (AfterMethod.class, new AnnotationInfo (new AfterMethodHandler(), false));
		addProcessor (AfterSuite.class, new AnnotationInfo (new AfterSuiteHandler(), true));
		addProcessor (AfterTest.class, new AnnotationInfo (new AfterTestHandler(), false));
		addProcessor (BeforeClass.class, new AnnotationInfo (new BeforeClassHandler(), false));
		addProcessor (BeforeGroups.class, new AnnotationInfo (new BeforeGroupsHandler(), false));
		addProcessor (BeforeMethod.class, new AnnotationInfo (new BeforeMethodHandler(), false));
		addProcessor (BeforeSuite.class, new AnnotationInfo (new BeforeSuiteHandler(), true));
		addProcessor (BeforeTest.class, new AnnotationInfo (new BeforeTestHandler(), false));
		addProcessor (InState.class, new AnnotationInfo (new InStateHandler(), false));
		addProcessor (State.class, new AnnotationInfo (new StateHandler(), false));
		addProcessor (Test.class, new AnnotationInfo (new TestHandler(), false));
	}
	
	/**
	 * Add a handler for an annotation
	 * @param cl Annotation
	 * @param info Annotation info
	 */
	private static void addProcessor (Class <? extends Annotation> cl, AnnotationInfo info) {
		processors.put (cl, info);
	}

	/**
	 * Delete a handler for an annotation
	 * @param cl Annotation
	 */
	@SuppressWarnings("unused")
	private static void removeProcessor (Class <? extends Annotation> cl) {
		processors.remove(cl);
	}
	 
	/**
	 * Parse an annotation: create annotation data without storing it 
	 * @param o Annotation
	 * @return Annotation data
	 */
	public static AnnotationData parseAnnotation (Annotation o) {
		return processors.get(o.annotationType()).handler.process(o,null);
	}
	
	/**
	 * Process a method of a certain test class: get annotations and store data
	 * @param cl Test class
	 * @param mth Method
	 * @param filter Group filter (select only methods defined in these groups)
	 * @throws Throwable
	 */
	public static void processMethod (CTestClass cl, Method mth, GroupFilter filter)
	throws Throwable {
		for (Class <? extends Annotation> c : processors.keySet()) {
			Annotation a;
			if ((a = mth.getAnnotation(c)) != null) {
				AnnotationInfo info = processors.get(c);
				AnnotationData data = info.handler.process(a, cl);
				if (data.isEnabled() && filter.isSuitable(data) 
					&& ((info.checkUniqueness && info.handler.isUnique(cl, mth, filter)) 
							|| !info.checkUniqueness)) {
					logger.logDebug("Adding " + a.annotationType().getName() + " method " + mth.getName());
					info.handler.storeMethodData(cl, mth, data);
				}
			}
		}
	}
}
