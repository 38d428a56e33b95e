package app.concurrent;

import app.dispatch.TaskDispatcher;

import java.util.concurrent.Executor;

/**
 * ThreadProvider provides access to different types of thread and executors.
 */
public interface ThreadProvider 
{
	/**
	 * Get the default dispatcher for this thread provider object.
	 */
	TaskDispatcher getDispatcher();

	/**
	 * Get an executor that runs on the application's main thread
	 */
	Executor getMainExecutor();

	/**
	 * Get the SequentialExecutor used for background work.
	 */
	SequentialExecutor getBackgroundExecutor();

	/**
	 * Executes the given runnable.
	 */
	void runOnMainThread(Runnable runnable);
}
