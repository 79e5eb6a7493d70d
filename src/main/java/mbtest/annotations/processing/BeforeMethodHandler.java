/*
 * Turns a @BeforeMethod annotation into AnnotationData and stores the method on its class rather
 * than on the test. Besides enabled and groups, process records firstTimeOnly as the once flag and
 * copies affectedGroups. storeMethodData carries both into a ConfigurationMethodInfo, which it
 * appends to the class's before-method list.
 */
package mbtest.annotations.processing;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import mbtest.annotations.BeforeMethod;
import mbtest.components.CTestClass;
import mbtest.components.ConfigurationMethod;

/**
 * An annotation handler for @BeforeMethod annotation
 * 
 */
public class BeforeMethodHandler extends AnnotationHandler {

  @Override
  public AnnotationData process(Annotation annotation, CTestClass cl) {
    if (annotation instanceof BeforeMethod) {
      BeforeMethod ann = (BeforeMethod) annotation;
      AnnotationData info = new AnnotationData();
      if (!ann.enabled())
        info.setEnabled(false);
      if (ann.firstTimeOnly())
        info.setOnce(true);
      for (String s : ann.groups())
        info.getGroups().add(s);
      if (!ann.inheritGroups())
        info.setInherited(false);
      else {
        // Class groups are merged only when a class is given; with a null cl the method keeps just
        // its own groups.
        if (cl != null)
          info.getGroups().addAll(cl.getAnnotationData().getGroups());
      }
      for (String s : ann.affectedGroups())
        info.getAffectedGroups().add(s);
      return info;
    }
    return null;
  }

  @Override
  public void storeMethodData(CTestClass cl, Method mth, AnnotationData data) {
    // The once flag and the affected groups are set on the ConfigurationMethodInfo wrapper itself,
    // next to the ConfigurationMethod it wraps.
    CTestClass.ConfigurationMethodInfo info = new CTestClass.ConfigurationMethodInfo(new ConfigurationMethod(mth, cl, data), data.isOnce());
    info.getAffectedGroups().addAll(data.getAffectedGroups());
    cl.getBeforeMethods().add(info);
  }

}
