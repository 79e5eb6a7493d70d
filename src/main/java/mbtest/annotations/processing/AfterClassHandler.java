/*
 * Turns an AfterClass annotation into AnnotationData and registers the method as an after-class
 * configuration method on its class, which TestRunner.postExecute invokes at the end of the test.
 */
package mbtest.annotations.processing;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import mbtest.annotations.AfterClass;
import mbtest.components.CTestClass;
import mbtest.components.ConfigurationMethod;

/**
 * AfterClass annotation handler
 * 
 * @see mbtest.annotations.AfterClass
 */
public class AfterClassHandler extends AnnotationHandler {
	@Override
	public AnnotationData process(Annotation o, CTestClass cl) {
		if (o instanceof AfterClass) {
			AfterClass a = (AfterClass)o;
			AnnotationData info = new AnnotationData();
			// Groups are the annotation's own plus, when inheritGroups is true and a class is
			// given, the class's groups; when parsing with a null class, inheritance adds nothing.
			if (!a.enabled())
				info.setEnabled(false);
			for (String s : a.groups()) {
				info.getGroups().add(s);
			}
			if (!a.inheritGroups()) {
				info.setInherited(false);
			}
			else if (cl != null) {
				info.getGroups().addAll(cl.getAnnotationData().getGroups());
			}
			return info;
		}
		return null;
	}
	
	@Override
	public void storeMethodData(CTestClass cl, Method mth, AnnotationData data) {
		cl.getAfterClassMethods().add(new ConfigurationMethod(mth, cl, data));
	}
}
