package mbtest.failpathreduction;

import java.lang.reflect.Method;
import java.util.Arrays;

import mbtest.tracing.Logger;

/**
 * Base of the generated testK classes, whose code assigns set and t directly and reads c.
 */
public class TestClass
  {
    public static final Logger logger = new Logger(TestClass.class);
    protected Class<?> c;
    protected Object t;
    protected Method set;
    
    public void log(String state, Object[] arg) throws Throwable
      {
        logger.logInfo(new StringBuilder("Current state is ")
                               .append(state)
                               .toString());
        logger.logInfo(new StringBuilder("Execute method ")
                    .append(this.set.getName())
                    .append(Arrays.toString(arg))
                    .toString());
        // Calls the method last stored in set on t, so arg must fit that method's parameters.
        this.set.invoke(t, arg);
      }
    
    public void SetClass(Class<?> cl)
     {
        c = cl;
     }
  }
