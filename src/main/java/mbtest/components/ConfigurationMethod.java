/*
 * Types a reflected method as a configuration method, adding nothing beyond BasicTestMethod.
 */
package mbtest.components;

import java.lang.reflect.Method;

import mbtest.annotations.processing.AnnotationData;

public class ConfigurationMethod extends BasicTestMethod {
	
	public ConfigurationMethod(Method mth, CTestClass testClass, AnnotationData annotationInfo) {
		super(mth,testClass,annotationInfo);
	}
	
}
