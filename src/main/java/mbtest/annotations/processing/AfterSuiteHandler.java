/*
 * Turns an AfterSuite annotation into AnnotationData and adds the method to the suite's after
 * methods, which SuiteRunner runs after all tests. It is registered with uniqueness checking, so a
 * method already in the suite's after list is not added again.
 */
package mbtest.annotations.processing;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import mbtest.annotations.AfterSuite;
import mbtest.components.CTestClass;
import mbtest.components.ConfigurationMethod;
import mbtest.internal.GroupFilter;

/**
 * AfterSuite annotation handler
 * 
 * @see mbtest.annotations.AfterSuite
 */
public class AfterSuiteHandler extends AnnotationHandler {

	@Override
	public AnnotationData process(Annotation o, CTestClass cl) {
		if (o instanceof AfterSuite) {
			AfterSuite a = (AfterSuite)o;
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
				info.getGroups().addAll(cl.getAnnotationData().getGroups());
			}
			return info;
		}
		return null;
	}
	
	@Override
	public boolean isUnique(CTestClass cl, Method mth, GroupFilter filter) {
		// The check is made against the suite's after methods; the group filter is not consulted.
		return !cl.getTest().getSuite().containsAfterMethod(mth);
	}
	
	@Override
	public void storeMethodData(CTestClass cl, Method mth, AnnotationData data) {
		cl.getTest().getSuite().getAfterMethods().add(new ConfigurationMethod(mth, cl, data));
	}
}
