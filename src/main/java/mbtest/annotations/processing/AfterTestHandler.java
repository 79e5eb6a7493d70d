/*
 * Turns an AfterTest annotation into AnnotationData and adds the method to the owning test's after
 * methods, which TestRunner.postExecute runs after the after-class methods.
 */
package mbtest.annotations.processing;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import mbtest.annotations.AfterTest;
import mbtest.components.CTestClass;
import mbtest.components.ConfigurationMethod;

/**
 * AfterTest annotation handler
 * 
 * @see mbtest.annotations.AfterTest
 */
public class AfterTestHandler extends AnnotationHandler {
	@Override
	public AnnotationData process(Annotation o, CTestClass cl) {
		if (o instanceof AfterTest) {
			AfterTest a = (AfterTest)o;
			AnnotationData info = new AnnotationData();
			if (!a.enabled())
				info.setEnabled(false);
			for (String s : a.groups()) {
				info.getGroups().add(s);
			}
			if (!a.inheritGroups()) {
				info.setInherited(false);
			}
			else if (cl != null) {
				// Class groups are merged only when inheriting and a class is given; a null class
				// adds none.
				info.getGroups().addAll(cl.getAnnotationData().getGroups());
			}
			return info;
		}
		return null;
	}
	
	@Override
	public void storeMethodData(CTestClass cl, Method mth, AnnotationData data) {
		cl.getTest().getAfterMethods().add(new ConfigurationMethod(mth, cl, data));
	}
}
