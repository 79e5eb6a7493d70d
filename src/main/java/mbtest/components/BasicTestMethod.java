/*
 * Bundles a reflected method with its owning test class and parsed annotation data, logging each
 * creation at debug level.
 */
package mbtest.components;

import java.lang.reflect.Method;

import mbtest.annotations.processing.AnnotationData;
import mbtest.tracing.Logger;

public class BasicTestMethod {
	public static final Logger logger = new Logger(BasicTestMethod.class);

	protected Method method;
	protected CTestClass tclass;
	protected AnnotationData annotationData;

	/**
	 * m and c are dereferenced for the debug message, so neither may be null, and c must already
	 * have its Java class set.
	 */
	public BasicTestMethod(Method m, CTestClass c, AnnotationData ad) {
		super();
		this.method = m;
		this.tclass = c;
		this.annotationData = ad;
        logger.logDebug("Creating method "+m.getName()+" in "+c.getJavaClass().getName());
	}

	public Method getMethod() {
		return method;
	}

	public CTestClass getTestClass() {
		return tclass;
	}
	
	public void setTestClass(CTestClass tclass) {
		this.tclass = tclass;
	}
	
	public AnnotationData getAnnotationData() {
		return annotationData;
	}

}
