package com.pelvaro.foundation;

/**
 * Tells an {@link AsyncTaskSerializedRunner} that a task has finished.
 */
public interface IAsyncTaskCompletionCallback
{
	void complete();
}
