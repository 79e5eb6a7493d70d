/*
 * Wraps an intercepted call with reflective contract checks: a precondition, pre-state runs of the
 * postconditions, the call itself on a separate daemon thread with an optional timeout, then an
 * updater and a postcondition chosen by whether the call returned or threw. The setters resolve
 * the check and update methods from strings, and execute invokes them on the contract object with
 * the call's arguments. Focus on the contract is acquired once the precondition passes. It is
 * released after a throwing pre-state run, on timeout, and after the normal and exceptional
 * checks. The timeout is copied from a static default when an instance is created.
 */
package mbtest.contracts;

import java.lang.reflect.Method;

import mbtest.internal.ClassHelper;
import mbtest.tracing.Logger;
import mbtest.util.Utils;

import org.aspectj.lang.ProceedingJoinPoint;

public class ContractExecutor
{
	static Logger logger = new Logger(Contract.class);

	/**
	 * A null method skips its step in execute. Each getter calls getName, so it throws
	 * NullPointerException while its field is unset.
	 */
	public Method precondition, updater, postcondition, exceptionalPost, exceptionalUpdater;
	/**
	 * contract is the receiver of every check and update, while execute never reads object.
	 */
	public Object object, contract;
	
	/**
	 * A value of zero or below means wait without limit. Because each instance copies it when
	 * created, changing it later affects only instances created afterwards.
	 */
	static int defaultTimeout = -1;
	int timeout = defaultTimeout;

	public Object getObject()
	{
		return object;
	}

	public void setObject(Object object)
	{
		this.object = object;
	}

	public String getPrecondition()
	{
		return precondition.getName();
	}

	/**
	 * Each setter resolves its method through ClassHelper and passes on its lookup exceptions
	 * unchanged.
	 */
	public void setPrecondition(String precondition) throws ClassNotFoundException, NoSuchMethodException
	{
		this.precondition = ClassHelper.getAccesibleMethodByNameOrSignatureWithClass(precondition);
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

	public String getExceptionalPost()
	{
		return exceptionalPost.getName();
	}

	public void setExceptionalPost(String exceptionalPost) throws ClassNotFoundException, NoSuchMethodException
	{
		this.exceptionalPost = ClassHelper.getAccesibleMethodByNameOrSignatureWithClass(exceptionalPost);
	}

	public String getExceptionalUpdater()
	{
		return exceptionalUpdater.getName();
	}

	public void setExceptionalUpdater(String exceptionalUpdater) throws ClassNotFoundException, NoSuchMethodException
	{
		this.exceptionalUpdater = ClassHelper.getAccesibleMethodByNameOrSignatureWithClass(exceptionalUpdater);
	}

	public Object execute(ProceedingJoinPoint p) throws Throwable
	{
		Object[] args = p.getArgs();

		// A false precondition throws before focus is acquired, so there is nothing to release on
		// that path. A precondition that itself throws also leaves here.
		if(precondition != null)
		{
			if(!checkContract(contract, precondition, args))
			{
				logger.logError("Precondition "+Utils.getMethodString(precondition)+" failed for "+Utils.getSimpleString(p.getTarget())+"."+p.getSignature());

				throw new Exception("Precondition "+Utils.getMethodString(precondition)+" failed for "+Utils.getSimpleString(p.getTarget())+"."+p.getSignature());
			}
		}

		Contract.aquireFocus(contract);

		try
		{
			// Both pre-state runs discard their boolean result. The exceptional postcondition runs
			// after setExceptionalExit has been called.
			if(postcondition != null)
			{
				logger.logDebug("Invoking in pre-state postcondition "+Utils.getMethodString(postcondition));

				checkContract(contract, postcondition, args);
			}

			if(exceptionalPost != null)
			{
				Contract.setExceptionalExit();

				checkContract(contract, exceptionalPost, args);
			}
		}
		catch(Throwable ex)
		{
			// A pre-state run that throws releases focus before the exception leaves.
			Contract.releaseFocus(contract);

			throw ex;
		}

		Contract.beforeExecution(contract);

		logger.logDebug("Before method execution for "+Utils.getSimpleString(p.getTarget())+"."+p.getSignature());

		// Running the call on its own thread lets join stop waiting at the timeout. A daemon
		// thread that never ends does not keep the JVM alive.
		TimeoutExecutor e = new TimeoutExecutor(p,args);

		Thread t = new Thread(e);

		t.setDaemon(true);

		t.start();

		// Example: a timeout of 500 waits at most 500 ms, while 0 or -1 waits until the call ends.
		if(timeout>0)t.join(timeout);
		else t.join();

		// After a timeout the worker thread may still be running. Only focus is released and an
		// exception is thrown; no updater or postcondition runs.
		if(!e.finished) 
		{
			String msg = "Timeout expired: method "+Utils.getSimpleString(p.getTarget())+"."+p.getSignature()+" haven't finished for "+timeout+" milliseconds";

			logger.logError(msg);

			Contract.releaseFocus(contract);

			throw new Exception(msg);
		}

		logger.logDebug("After method execution for "+Utils.getSimpleString(p.getTarget())+"."+p.getSignature());

		// ex stays null whenever proceed returned, even when it returned null.
		if(e.ex==null) //normal exit
		{
			logger.logDebug("Normal exit detected");

			logger.logDebug("Result: "+e.res+"("+Utils.getSimpleString(e.res)+")");

			Object result = e.res;

			Contract.setNormalExit();

			Contract.recordResult(result);

			Contract.beforeCheck(contract);

			// A false postcondition is only logged, and the result is still returned. Focus is
			// released even if the updater or the contract method throws.
			try
			{
				// The updater runs before the post-state postcondition, so the check sees the
				// state after the update.
				if(updater != null)
				{
					logger.logDebug("Invoking updater "+Utils.getMethodString(updater));
				
					invokeUpdate(contract, updater, args);
				}

				if(postcondition != null)
				{
					logger.logDebug("Invoking in post-state postcondition "+Utils.getMethodString(postcondition));

					if(!checkContract(contract, postcondition, args))
					{
						logger.logError("Postcondition "+Utils.getMethodString(postcondition)+" failed for "+Utils.getSimpleString(p.getTarget())+"."+p.getSignature());
					}
				}
			}
			finally
			{
				Contract.releaseFocus(contract);
			}

			return result;
		}
		else
		{
			logger.logDebug("Exceptional exit detected");

			logger.logDebug("After exception from "+Utils.getSimpleString(p.getTarget())+"."+p.getSignature());

			logger.logDebug("Exception: "+e.ex.toString()+" : "+e.ex.getMessage());

			Contract.setExceptionalExit();

			Contract.recordException(e.ex);

			Contract.beforeCheck(contract);

			try
			{
				// The exceptional updater takes precedence, and the normal updater is the
				// fallback.
				if(exceptionalUpdater != null)
				{
					invokeUpdate(contract, exceptionalUpdater, args);
				}
				else if(updater != null)
				{
					invokeUpdate(contract, updater, args);
				}

				// Likewise, the exceptional postcondition takes precedence over the normal one.
				if(exceptionalPost != null)
				{
					if(!checkContract(contract, exceptionalPost, args))
					{
						logger.logError("Exceptional postcondition "+Utils.getMethodString(exceptionalPost)+" failed for "+Utils.getSimpleString(p.getTarget())+"."+p.getSignature());
					}
				}
				else if(postcondition != null)
				{
					// The postcondition replays the values it recorded in the pre-state run.
					Contract.setNormalExit();

					if(!checkContract(contract, postcondition, args))
					{
						logger.logError("Postcondition "+Utils.getMethodString(postcondition)+" failed for "+Utils.getSimpleString(p.getTarget())+"."+p.getSignature());
					}	
				}
			}
			finally
			{
				Contract.releaseFocus(contract);
			}

			// The call's own exception is rethrown whatever the checks returned. If a check or
			// updater throws, that exception leaves instead.
			throw e.ex;
		}
	}

	/**
	 * Runs proceed on the worker thread and stores either the result or the thrown exception
	 * before setting finished.
	 */
	public static class TimeoutExecutor implements Runnable
	{
		Object res;
		ProceedingJoinPoint p;
		Object[] args;
		Throwable ex=null;
		// volatile, so a caller that sees finished also sees res and ex
		volatile boolean finished = false;

		TimeoutExecutor(ProceedingJoinPoint p, Object[] args)
		{
			this.p = p;

			this.args = args;
		}

		public void run()
		{
			try
			{ 
				res = p.proceed(args);
			}
			catch(Throwable e)
			{	
				ex = e;
			}

			// This is reached whether proceed returned or threw, so finished stays false only
			// while the call is still running.
			finished = true;
		}
	}

	/**
	 * A null return fails unboxing with NullPointerException, and a non-Boolean return fails the
	 * cast.
	 */
	public boolean checkContract(Object obj, Method mth, Object[] args) throws Throwable
	{
		return (Boolean)invoke(obj, mth, args);
	}

	/**
	 * An exception thrown by the target method arrives wrapped in InvocationTargetException.
	 */
	public Object invoke(Object obj, Method mth, Object[] args) throws Throwable
	{
		return mth.invoke(obj,args);
	}

	/**
	 * A no-argument updater is called without the call's arguments, and any other arity receives
	 * the whole argument array.
	 */
	public void invokeUpdate(Object obj, Method mth, Object[] args) throws Throwable
	{
		if(mth.getParameterTypes().length==0) mth.invoke(obj);
		else mth.invoke(obj, args);
	}

	public Object getContract()
	{
		return contract;
	}

	public void setContract(Object contract)
	{
		this.contract = contract;
	}


	/**
	 * @return the defaultTimeout
	 */
	public static int getDefaultTimeout() {
		return defaultTimeout;
	}

	/**
	 * @param defaultTimeout the defaultTimeout to set
	 */
	public static void setDefaultTimeout(int defaultTimeout) {
		ContractExecutor.defaultTimeout = defaultTimeout;
	}

	/**
	 * @return the timeout
	 */
	public int getTimeout() {
		return timeout;
	}

	/**
	 * @param timeout the timeout to set
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

}
