/*
 * Turns a @BeforeGroups annotation into AnnotationData and records the method as a
 * ConfigurationMethod. process copies enabled, groups and, when inheritance is on and a class is
 * given, the class's groups. storeMethodData appends the method to the before list of the class's
 * test, the same list BeforeTestHandler fills.
 */
package mbtest.annotations.processing;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import mbtest.annotations.BeforeGroups;
import mbtest.components.CTestClass;
import mbtest.components.ConfigurationMethod;

/**
 * An annotation handler for @BeforeGroups annotation
 * 
 */
public class BeforeGroupsHandler extends AnnotationHandler {

  /**
   * Returns null for any other annotation type, so the caller can see that this handler does not
   * apply.
   */
  @Override
  public AnnotationData process(Annotation annotation, CTestClass cl) {
    if (annotation instanceof BeforeGroups) {
      BeforeGroups ann = (BeforeGroups) annotation;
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
