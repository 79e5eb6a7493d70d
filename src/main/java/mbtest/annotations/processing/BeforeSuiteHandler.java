/*
 * Turns a @BeforeSuite annotation into AnnotationData and registers the method at suite level.
 * process copies enabled, groups and optional class-group inheritance. isUnique checks the suite's
 * before list for the method, and storeMethodData appends a ConfigurationMethod to that same
 * suite-level list, reached through the class's test.
 */
package mbtest.annotations.processing;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import mbtest.annotations.BeforeSuite;
import mbtest.components.CTestClass;
import mbtest.components.ConfigurationMethod;
import mbtest.internal.GroupFilter;

/**
 * An annotation handler for @BeforeSuite annotation
 * 
 */
public class BeforeSuiteHandler extends AnnotationHandler {

  @Override
  public AnnotationData process(Annotation annotation, CTestClass cl) {
    if (annotation instanceof BeforeSuite) {
      BeforeSuite ann = (BeforeSuite) annotation;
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
  public boolean isUnique(CTestClass cl, Method mth, GroupFilter filter) {
    return !cl.getTest().getSuite().containsBeforeMethod(mth);
  }

  @Override
  public void storeMethodData(CTestClass cl, Method mth, AnnotationData data) {
    cl.getTest().getSuite().getBeforeMethods().add(new ConfigurationMethod(mth, cl, data));
  }

}
