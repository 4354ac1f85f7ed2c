package com.pelvaro.foundation;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs asynchronous tasks one after another: a task is started on the executor only after the
 * task before it has completed.
 */
public class AsyncTaskSerializedRunner
{
	private final Executor _executor;
	private final Logger _log;
	private final Queue<IAsyncTask> _pending = new ArrayDeque<IAsyncTask>();
	private boolean _running;

	public AsyncTaskSerializedRunner(Executor executor, Logger log)
	{
		_executor = executor;
		_log = log;
	}

	/**
	 * Queue a task. It starts at once when no other task is running.
	 */
	public void addTask(IAsyncTask task)
	{
		synchronized (this)
		{
			_pending.add(task);
			if (_running)
			{
				return;
			}
			_running = true;
		}
		startNext();
	}

	private void startNext()
	{
		final IAsyncTask task;
		synchronized (this)
		{
			task = _pending.poll();
			if (task == null)
			{
				_running = false;
				return;
			}
		}
		try
		{
			_executor.execute(new Runnable()
			{
				@Override
				public void run()
				{
					task.start(new Completion());
				}
			});
		}
		catch (RuntimeException x)
		{
			// The task never starts; the next one is tried.
			_log.log(Level.WARNING, "task could not be started", x);
			startNext();
		}
	}

	/** Completes its task once; a second call is ignored. */
	private class Completion implements IAsyncTaskCompletionCallback
	{
		private boolean _done;

		@Override
		public void complete()
		{
			synchronized (this)
			{
				if (_done)
				{
					_log.warning("task completed twice");
					return;
				}
				_done = true;
			}
			startNext();
		}
	}
}
