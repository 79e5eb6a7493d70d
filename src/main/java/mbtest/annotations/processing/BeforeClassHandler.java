/*
 * Turns a BeforeClass annotation into AnnotationData and adds the method to its class's
 * before-class methods. TestRunner.preExecute invokes these after the test-level before methods,
 * in class order.
 */
package mbtest.annotations.processing;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import mbtest.annotations.BeforeClass;
import mbtest.components.CTestClass;
import mbtest.components.ConfigurationMethod;

/**
 * BeforeClass annotation handler
 * 
 * @see mbtest.annotations.BeforeClass
 */
public class BeforeClassHandler extends AnnotationHandler {
	@Override
	public AnnotationData process(Annotation o, CTestClass cl) {
		if (o instanceof BeforeClass) {
			BeforeClass a = (BeforeClass)o;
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
				// Class groups are merged only when inheritGroups is true and a class is given, so
				// parsing with a null class keeps just the annotation's groups.
				info.getGroups().addAll(cl.getAnnotationData().getGroups());
			}
			return info;
		}
		return null;
	}
	
	@Override
	public void storeMethodData(CTestClass cl, Method mth, AnnotationData data) {
		cl.getBeforeClassMethods().add(new ConfigurationMethod(mth, cl, data));
	}
}
