package mbtest.annotations.processing;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import mbtest.components.CTestClass;
import mbtest.internal.GroupFilter;

/**
 * Abstract handler of annotations: process annotations and store data for
 * further use 
 * @see mbtest.annotations.processing.AnnotationData
 */

abstract public class AnnotationHandler {
	abstract public AnnotationData process (Annotation o, CTestClass cl);
	public boolean isUnique (CTestClass cl, Method mth, GroupFilter filter) {
		return true;
	}
	@SuppressWarnings("hiding")
	abstract public void storeMethodData 
		(CTestClass cl, Method mth, AnnotationData data) throws Throwable;
}
