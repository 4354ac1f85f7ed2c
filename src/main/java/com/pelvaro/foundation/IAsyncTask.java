package com.pelvaro.foundation;

/**
 * A unit of work run by an {@link AsyncTaskSerializedRunner}. The task may finish on any thread,
 * and tells the runner so through the callback it is started with.
 */
public interface IAsyncTask
{
	/**
	 * Start the task.
	 *
	 * @param completionCallback to be completed exactly once, when the task is done.
	 */
	void start(IAsyncTaskCompletionCallback completionCallback);
}
