package app.concurrent;

import java.util.concurrent.Executor;

/**
 * An {@link Executor} that can report whether it still holds tasks.
 */
public interface SequentialExecutor extends Executor 
{
	/**
	 * Check for tasks not yet executed.
	 *
	 * @return whether there are tasks enqueued that are not yet executed.
	 */
	boolean hasPendingTasks();
}
