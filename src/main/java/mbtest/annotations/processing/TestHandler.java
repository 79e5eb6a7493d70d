/*
 * Turns a @Test annotation into AnnotationData and registers the method as a CTestMethod of its
 * class. process copies enabled, groups, inheritance and the dependsOn and notBefore lists for
 * groups and methods. storeMethodData adds guards, a method-level DataProvider field and
 * per-parameter DataProvider names. Only when such per-parameter names exist does it also add a
 * combinator kind.
 */
package mbtest.annotations.processing;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Arrays;

import mbtest.annotations.Combinator;
import mbtest.annotations.DataProvider;
import mbtest.annotations.Guard;
import mbtest.annotations.Test;
import mbtest.components.CTestClass;
import mbtest.components.CTestMethod;
import mbtest.tracing.Logger;

/**
 * An annotation handler for @Test annotation
 * 
 */
public class TestHandler extends AnnotationHandler {

  public static final Logger logger = new Logger(TestHandler.class);

  @Override
  public AnnotationData process(Annotation annotation, CTestClass cl) {
    if (annotation instanceof Test) {
      Test ann = (Test) annotation;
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
      // Each of the four lists is copied as given; the names are not checked here against existing
      // groups or methods.
      for (String s : ann.dependsOnGroups())
        info.getDependOnGroups().add(s);
      for (String s : ann.notBeforeGroups())
        info.getNotBeforeGroups().add(s);
      for (String s : ann.dependsOnMethods())
        info.getDependOnMethods().add(s);
      for (String s : ann.notBeforeMethods())
        info.getNotBeforeMethods().add(s);
      return info;
    }
    return null;
  }

  @Override
  public void storeMethodData(CTestClass cl, Method mth, AnnotationData data) throws Throwable {
    CTestMethod tm = new CTestMethod(mth, cl, data);
    final Guard g = mth.getAnnotation(Guard.class);
    // Every name in the Guard's names array is added to the test method in array order; an empty
    // array adds none.
    if (g != null) {
      logger.logDebug("Guard " + Arrays.toString(g.names()) + " found for " + mth.getName());
      for (int i = 0; i < g.names().length; i++)
        tm.addGuard(g.names()[i]);
    }
    final DataProvider dp = mth.getAnnotation(DataProvider.class);
    if (dp != null) {
      logger.logDebug("DataProvider " + dp.name() + " found for " + mth.getName());
      tm.setParamsField(dp.name());
    }
    // An unannotated parameter contributes an empty name, and an annotated one contributes one
    // name per DataProvider. For example, (int a, @DataProvider(name="d") int b) gives "" then
    // "d".
    Annotation[][] anns = mth.getParameterAnnotations();
    boolean hasParamDP = false;
    for (int i = 0; i < anns.length; i++) {
      if (anns[i].length != 0) {
        for (int j = 0; j < anns[i].length; j++) {
          if(anns[i][j] instanceof DataProvider) {
            DataProvider pdp = (DataProvider) anns[i][j];
            logger.logDebug("DataProvider " + pdp.name() + " found for " + i + "-th parameter of " + mth.getName());
            tm.addSeparateParam(pdp.name());
            hasParamDP = true;
          }

        }
      }
      else {
        tm.addSeparateParam("");
      }
    }
    // A Combinator is read only when some parameter has its own DataProvider; otherwise the
    // placeholders are cleared and any Combinator is ignored.
    if (!hasParamDP)
      tm.clearSeparateParams();
    else {
      final Combinator c = mth.getAnnotation(Combinator.class);
      if (c != null) {
        logger.logDebug("Combinator found for " + mth.getName());
        tm.setCombinator(c.kind());
      }
    }
    cl.getTestMethods().add(tm);
  }

}
