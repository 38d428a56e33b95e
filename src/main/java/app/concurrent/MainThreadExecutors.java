/*
 * Provides a main-thread executor, a background executor and a task dispatcher for callers that
 * need one or the other. The main executor posts each runnable to a Handler on the main Looper.
 * The background executor is a SerialTaskExecutor that wraps the Executor passed in. The
 * dispatcher is built from that same background executor.
 */
package app.concurrent;

import app.dispatch.DispatcherFactory;
import app.dispatch.TaskDispatcher;
import app.executors.SerialTaskExecutor;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public class MainThreadExecutors implements ThreadProvider
{
    /**
     * Package-private and bound to the main Looper; Handler.post always queues the runnable, even
     * when execute is called from the main thread.
     */
    final Handler mainHandler;
    
    private final Executor mainExecutor;
    private final SerialTaskExecutor backgroundExecutor;
    private final TaskDispatcher dispatcher;

    public MainThreadExecutors( Executor executor)
    {
    	mainHandler = new Handler( Looper.getMainLooper());
    	mainExecutor = new Executor() 
        { 
            @Override 
            public void execute( Runnable runnable)
            { 
        	    mainHandler.post( runnable); 
            }
        };
        
        backgroundExecutor = new SerialTaskExecutor( executor);
        // The dispatcher wraps backgroundExecutor, not the raw executor argument, so dispatched
        // work and getBackgroundExecutor() tasks share one instance.
        dispatcher = DispatcherFactory.fromExecutor( backgroundExecutor);
    }
    
    @Override
	public TaskDispatcher getDispatcher()
    {
    	return dispatcher;
    }

    @Override
	public Executor getMainExecutor()
    {
    	return mainExecutor;
    }

    @Override
	public void runOnMainThread( Runnable runnable)
    {
    	ThreadProviderDefaults.runOnMainThread( this, runnable);
    }

    @Override
	public SerialTaskExecutor getBackgroundExecutor()
    {
    	return backgroundExecutor;
    }
}
