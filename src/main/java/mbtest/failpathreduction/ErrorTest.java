/*
 * Driver class of the shape CodeGenerator writes, here with a single empty test method. initFields
 * runs before the tests: it takes the first Spring bean of type Test1 when the current test has an
 * application context, and otherwise instantiates Test1 by reflection. main launches MBTester on
 * this class with unbounded transitions, states and path, and maxfails 0.
 */
package mbtest.failpathreduction;

import mbtest.MBTester;
import mbtest.annotations.BeforeTest;
import mbtest.annotations.Test;
import mbtest.components.CTest;
import mbtest.tests.testclass.Test1;

import org.springframework.context.ApplicationContext;

@Test
public class ErrorTest
  {
    Class<?> c;
    Object test;
    @BeforeTest
    public void initFields() throws Throwable
    {
      ApplicationContext ctx = CTest.getCurrentTest().getAppContext();
      if (ctx != null)
      {
        String[] str = ctx.getBeanNamesForType(Test1.class);
        test = (Test1)ctx.getBean(str[0]);
      }
      else
      {
        c = Class.forName("mbtest.tests.testclass.Test1");
        test = c.newInstance();
      }
    }
   @Test
   public void shortPath0() throws Throwable
   {
   }
   public static void main(String[] args)
   {
     MBTester.main(new String[]{
         "-loglevel"      , "info"
       , "-testclass"     , "mbtest.failpathreduction.ErrorTest"
       , "-explorer"      , "bfs"
       , "-maxtransitions", "-1"
       , "-maxstates"     , "-1"
       , "-maxpath"       , "-1"
       , "-maxfails"      , "0"
    });
  }
}
