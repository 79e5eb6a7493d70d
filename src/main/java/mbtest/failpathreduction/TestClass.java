/*
 * Base for generated replay classes. Subclasses assign set via c.getDeclaredMethod, and log
 * records the state and the call, then invokes set on t. SetClass and the subclass must fill c and
 * t before the first log.
 */
package mbtest.failpathreduction;

import java.lang.reflect.Method;
import java.util.Arrays;

import mbtest.tracing.Logger;

public class TestClass
  {
    public static final Logger logger = new Logger(TestClass.class);
    protected Class<?> c;
    protected Object t;
    protected Method set;
    
    public void log(String state, Object[] arg) throws Throwable
      {
        logger.logInfo("Current state is " + state);
        logger.logInfo("Execute method " + this.set.getName() + Arrays.toString(arg));
        this.set.invoke(t, arg);
      }
    
    public void SetClass(Class<?> cl)
     {
        c = cl;
     }
  }
