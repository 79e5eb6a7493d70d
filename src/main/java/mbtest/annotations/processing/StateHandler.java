/*
 * Turns a @State annotation into AnnotationData and registers the method as a StateProvider of its
 * class. process copies enabled, groups, inheritance and a non-empty default value.
 * storeMethodData then reads @DataProvider on the method and on each parameter to tell the
 * provider where its arguments come from.
 */
package mbtest.annotations.processing;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import mbtest.annotations.DataProvider;
import mbtest.annotations.State;
import mbtest.components.CTestClass;
import mbtest.components.StateProvider;
import mbtest.tracing.Logger;

/**
 * An annotation handler for @State annotation
 * 
 */
public class StateHandler extends AnnotationHandler {

  public static final Logger logger = new Logger(AnnotationHandler.class);

  @Override
  public AnnotationData process(Annotation annotation, CTestClass cl) {
    if (annotation instanceof State) {
      State ann = (State) annotation;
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
      // An empty defaultValue is treated as absent, so the data's default is left untouched.
      if (ann.defaultValue() != null && !ann.defaultValue().equals(""))
        info.setDefaultValue(ann.defaultValue());
      return info;
    }
    return null;
  }

  @Override
  public void storeMethodData(CTestClass cl, Method mth, AnnotationData data) {
    StateProvider sm = new StateProvider(mth, cl, data);
    final DataProvider dp = mth.getAnnotation(DataProvider.class);
    if (dp != null) {
      logger.logDebug("DataProvider found for " + mth.getName());
      sm.setParamsField(dp.name());
    }
    // Builds one entry for each unannotated parameter and one for each DataProvider on an
    // annotated parameter. For example, f(@DataProvider(name="a") int x, int y) yields "a" then
    // "".
    Annotation[][] anns = mth.getParameterAnnotations();
    boolean hasParamDP = false;
    for (int i = 0; i < anns.length; i++) {
      if (anns[i].length != 0) {
        for (int j = 0; j < anns[i].length; j++) {
          if(anns[i][j] instanceof DataProvider) {
            logger.logDebug("DataProvider found for " + i + "-th parameter of " + mth.getName());
            DataProvider pdp = (DataProvider) anns[i][j];
            sm.addSeparateParam(pdp.name());
            hasParamDP = true;
          }

        }
      }
      else {
        sm.addSeparateParam("");
      }
    }
    // With no parameter-level DataProvider, the empty placeholders are dropped, so the provider
    // keeps no per-parameter names.
    if (!hasParamDP)
      sm.clearSeparateParams();
    cl.getStateProviders().add(sm);
  }

}
