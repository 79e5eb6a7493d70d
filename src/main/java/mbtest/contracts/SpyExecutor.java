/*
 * Wraps an intercepted call for a spy object. Each argument is first replaced by its unadvised
 * form, then an optional initialization method runs, then the call proceeds. An optional updater
 * and postcondition run afterwards even if the call throws. All three spy methods are invoked on
 * the stored object with the same argument array. Reflective failures are printed and yield null,
 * and a failing postcondition is only logged.
 */
package mbtest.contracts;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import mbtest.internal.ClassHelper;
import mbtest.tracing.Logger;
import mbtest.util.Utils;

import org.aspectj.lang.ProceedingJoinPoint;

public class SpyExecutor
{
	static Logger logger = new Logger(SpyExecutor.class);	

	public Method initialization, updater, postcondition;

	public Object object;

	public Object getObject()
	{
		return object;
	}

	public void setObject(Object object)
	{
		this.object = object;
	}

	public String getInitialization()
	{
		return initialization.getName();
	}

	public void setInitialization(String initialization) throws ClassNotFoundException, NoSuchMethodException
	{
		this.initialization = ClassHelper.getAccesibleMethodByNameOrSignatureWithClass(initialization);
	}

	public String getUpdater()
	{
		return updater.getName();
	}

	public void setUpdater(String updater) throws ClassNotFoundException, NoSuchMethodException
	{
		this.updater = ClassHelper.getAccesibleMethodByNameOrSignatureWithClass(updater);
	}

	public String getPostcondition()
	{
		return postcondition.getName();
	}

	public void setPostcondition(String postcondition) throws ClassNotFoundException, NoSuchMethodException
	{
		this.postcondition = ClassHelper.getAccesibleMethodByNameOrSignatureWithClass(postcondition);
	}

	public Object execute(ProceedingJoinPoint p) throws Throwable
	{
		Object result;
		Object[] args = p.getArgs();

		// The array from getArgs is rewritten in place, and that same array goes to the call and
		// to the spy methods.
		for(int i=0; i<args.length; i++)
		{
			args[i] = Utils.getUnadvised(args[i]);
		}

		if(initialization != null)
		{
			invoke(object, initialization, args);
		}

		try
		{
			result = p.proceed(args);
		}
		finally
		{
			// Because this runs in finally, an exception from the call still propagates after the
			// updater and the check.
			if(updater != null)
			{
				invoke(object, updater, args);
			}

			try
			{
				// invoke gives null when the postcondition throws; a void one reports nothing
				if(postcondition != null && !Boolean.TRUE.equals(invoke(object, postcondition, args))
						&& postcondition.getReturnType() != Void.TYPE)
				{
					logger.logError("Spy postcondition failed for "+object);
				}
			}
			catch(Throwable e)
			{
				logger.logError("Spy postcondition failed for "+object);
				//ignore
			}
		}

		return result;
	}

	/**
	 * Any of the three caught reflective exceptions is printed and turned into a null return.
	 */
	public Object invoke(Object obj, Method mth, Object[] args)
	{
		try
		{
			return mth.invoke(obj,args);
		}
		catch(IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		catch (IllegalAccessException e) 
		{
			e.printStackTrace();
		}
		catch (InvocationTargetException e) 
		{
			e.printStackTrace();
		}

		return null;
	}
}
