package com.sap.mobile.healthcare.commons;

import android.os.AsyncTask;

import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.util.concurrent.Executor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The PooledAsyncTask class is used to schedule asynchronous tasks just like the AsyncTask class.
 * 
 * However PooledAsyncTask provides its own shared thread pool, which hands each task directly to a thread
 * and silently discards tasks it cannot accept.
 */
public abstract class PooledAsyncTask <Params, Progress, Result> extends AsyncTask <Params, Progress, Result> {

	private static ThreadPoolExecutor executor;

	private static final SAPLogger logger = SAPLogger.getCategoryLogger(PooledAsyncTask.class);
    

	//instantiate the threadpool exectuor
	static {
		initialiseThreadPoolExecutor();

	}

	public static void initialiseThreadPoolExecutor() {
		// Copies core size and keep-alive from the platform pool when it is a ThreadPoolExecutor;
		// otherwise uses 4 core threads and a 1000 ms keep-alive.
		if (AsyncTask.THREAD_POOL_EXECUTOR instanceof ThreadPoolExecutor) {

			//we get reference to the default thread pool to copy setting from it
			ThreadPoolExecutor defaultExecutor = (ThreadPoolExecutor) (AsyncTask.THREAD_POOL_EXECUTOR);
			// A synchronous queue holds no tasks, so each submit needs a free or new thread; with
			// an unbounded maximum new threads are created, and only tasks refused after shutdown
			// are silently dropped by DiscardPolicy.
			executor = new ThreadPoolExecutor(
					defaultExecutor.getPoolSize(),
					Integer.MAX_VALUE,
					defaultExecutor.getKeepAliveTime(TimeUnit.MILLISECONDS),
					TimeUnit.MILLISECONDS, new SynchronousQueue<Runnable>(true),
					new ThreadPoolExecutor.DiscardPolicy()
					);
					

		} else {
			//Initialize the thread pool executor with default settings
			executor = new ThreadPoolExecutor(
					4, 
					Integer.MAX_VALUE, 
					1000L,
					TimeUnit.MILLISECONDS, 
					new SynchronousQueue<Runnable>(true),
					new ThreadPoolExecutor.DiscardPolicy()
					);
		}
	}

	/**
	 * Stops the pool at once: tasks not yet started are dropped and running tasks are interrupted.
	 */
	public static void shutdownAllTasksNow() {
		// After this the pool accepts nothing more until initialiseThreadPoolExecutor is called
		// again.
		executor.shutdownNow();
	}
	
	/**
	 * <p>Stops accepting new tasks and lets already submitted tasks finish.
	 * 
	 * <p>Note: the waiting time is limited by Long.MAX_VALUE seconds. 
	 * 
	 * @param blockUntilDone - whether or not the method blocks until all tasks are finished.
	 */
	public static void shutdownAllTasksGently(boolean blockUntilDone) {
		executor.shutdown();
		
		if (blockUntilDone) {
			try {
				// Blocks effectively without limit; an interrupt ends the wait early and is only
				// logged.
				executor.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				logger.error("Error! There was an Interrupted Exception while waiting for tasks to finish.",e);
			}
		}
	}
	
	/**
	 * Returns whichever pool was created most recently by initialiseThreadPoolExecutor.
	 */
	public static Executor getThreadPoolExecutor() {
		return executor;
	}
    
}
