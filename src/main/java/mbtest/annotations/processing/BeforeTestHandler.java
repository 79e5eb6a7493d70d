/*
 * Turns a @BeforeTest annotation into AnnotationData and appends the method, wrapped as a
 * ConfigurationMethod, to the before list of the test that owns the class. Only enabled, groups
 * and group inheritance are read. When inheritance is on and a class is given, the class's groups
 * are added after the method's own.
 */
package mbtest.annotations.processing;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import mbtest.annotations.BeforeTest;
import mbtest.components.CTestClass;
import mbtest.components.ConfigurationMethod;

/**
 * An annotation handler for @BeforeTest annotation
 * 
 */
public class BeforeTestHandler extends AnnotationHandler {

  @Override
  public AnnotationData process(Annotation annotation, CTestClass cl) {
    if (annotation instanceof BeforeTest) {
      BeforeTest ann = (BeforeTest) annotation;
      AnnotationData info = new AnnotationData();
      if (!ann.enabled())
        info.setEnabled(false);
      for (String s : ann.groups())
        info.getGroups().add(s);
      if (!ann.inheritGroups())
        info.setInherited(false);
      else {
        if (cl != null)
          info.getGroups().addAll(cl.getAnnotationData().getGroups());
      }
      return info;
    }
    return null;
  }

  @Override
  public void storeMethodData(CTestClass cl, Method mth, AnnotationData data) {
    cl.getTest().getBeforeMethods().add(new ConfigurationMethod(mth, cl, data));
  }

}
