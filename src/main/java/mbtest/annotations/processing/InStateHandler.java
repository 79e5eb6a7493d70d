/*
 * Turns an @InState annotation into AnnotationData and files the method on its class in one of two
 * lists. process records enabled, groups and firstTimeOnly as the once flag. storeMethodData reads
 * that flag back to choose between the class's once-only and every-time in-state lists.
 */
package mbtest.annotations.processing;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import mbtest.annotations.InState;
import mbtest.components.CTestClass;
import mbtest.components.ConfigurationMethod;

/**
 * An annotation handler for @InState annotation
 * 
 */
public class InStateHandler extends AnnotationHandler {

  @Override
  public AnnotationData process(Annotation annotation, CTestClass cl) {
    if (annotation instanceof InState) {
      InState ann = (InState) annotation;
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
        if (cl != null)
          info.getGroups().addAll(cl.getAnnotationData().getGroups());
      }
      return info;
    }
    return null;
  }

  @Override
  public void storeMethodData(CTestClass cl, Method mth, AnnotationData data) {
    ConfigurationMethod cfg = new ConfigurationMethod(mth, cl, data);
    // A firstTimeOnly method goes only to getInStateOnce and never to both lists.
    if (data.isOnce())
      cl.getInStateOnce().add(cfg);
    else
      cl.getInState().add(cfg);
  }

}
