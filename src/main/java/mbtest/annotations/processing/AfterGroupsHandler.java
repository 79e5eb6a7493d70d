/*
 * Turns an AfterGroups annotation into AnnotationData and adds the method to the owning test's
 * after-method list, the same list AfterTestHandler fills, which TestRunner.postExecute runs last.
 */
package mbtest.annotations.processing;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import mbtest.annotations.AfterGroups;
import mbtest.components.CTestClass;
import mbtest.components.ConfigurationMethod;

/**
 * AfterGroups annotation handler
 * 
 * @see mbtest.annotations.AfterGroups
 */
public class AfterGroupsHandler extends AnnotationHandler {
	@Override
	public AnnotationData process(Annotation o, CTestClass cl) {
		if (o instanceof AfterGroups) {
			AfterGroups a = (AfterGroups)o;
			AnnotationData info = new AnnotationData();
			if (!a.enabled())
				info.setEnabled(false);
			for (String s : a.groups()) {
				info.getGroups().add(s);
			}
			// Class groups are merged only when inheriting and a class is present; a null class,
			// as in parsing, keeps just the annotation's groups.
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
		cl.getTest().getAfterMethods().add(new ConfigurationMethod(mth, cl, data));
	}
}
