/*
 * Turns an AfterMethod annotation into AnnotationData and, unlike the other handlers, also records
 * lastTimeOnly as the once flag and the affected groups. The method is stored as a
 * ConfigurationMethodInfo in its class's after methods, and TestRunner.postExecute invokes those
 * flagged once that have not yet run.
 */
package mbtest.annotations.processing;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import mbtest.annotations.AfterMethod;
import mbtest.components.CTestClass;
import mbtest.components.ConfigurationMethod;

/**
 * AfterMethod annotation handler
 * 
 * @see mbtest.annotations.AfterMethod
 */

public class AfterMethodHandler extends AnnotationHandler {
	@Override
	public AnnotationData process(Annotation o, CTestClass cl) {
		if (o instanceof AfterMethod) {
			AfterMethod a = (AfterMethod)o;
			AnnotationData info = new AnnotationData();
			if (!a.enabled())
				info.setEnabled(false);
			if (a.lastTimeOnly())
				info.setOnce(true);
			for (String s : a.groups()) {
				info.getGroups().add(s);
			}
			if (!a.inheritGroups()) {
				info.setInherited(false);
			}
			else if (cl != null) {
				info.getGroups().addAll(cl.getAnnotationData().getGroups());
			}
			// Affected groups are copied as given and are never merged with the class's groups.
			for (String s : a.affectedGroups()) {
				info.getAffectedGroups().add(s);
			}
			return info;
		}
		return null;
	}
	
	@Override
	public void storeMethodData(CTestClass cl, Method mth, AnnotationData data) {
		CTestClass.ConfigurationMethodInfo info = new CTestClass.ConfigurationMethodInfo (
				new ConfigurationMethod(mth, cl, data), data.isOnce());
		// The info's affected groups come from the data's field, read directly within the package.
		info.getAffectedGroups().addAll(data.affectedGroups);
		cl.getAfterMethods().add(info);
	}
}
