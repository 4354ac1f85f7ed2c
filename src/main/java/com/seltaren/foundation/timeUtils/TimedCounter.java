package com.seltaren.foundation.timeUtils;

/**
 * Used to determine whether or not there are other attempts that should be made
 * given the maximum number of attempts allowed as well as the total amount of
 * time alloted for those attempts.
 */
public class TimedCounter
{
	/** the current attempt cycle */
	private int attempts = 0;

	/** the number of attempts to make */
	private int maxAttempts;

	/** the amount of time alloted all the attempts */
	private long timeoutMillis;

	/** the end of time for the current set of attempts */
	private long deadline = 0;

	/**
	 * Constructor for the TimedCounter.
	 * @param attempts the number of attempts to limit itself to
	 * @param timeoutMillis the number of milliseconds to keep retrying before deciding it must abort
	 */
	public TimedCounter(int attempts, long timeoutMillis)
	{
		this.maxAttempts = attempts;
		this.timeoutMillis = timeoutMillis;
		reset();
	}

	/**
	 * Reset the limiter back to the start of allowable attempts.
	 */
	public void reset()
	{
		// Clears only the count; the next increment starts a fresh deadline.
		attempts = 0;
	}

	/**
	 * Check to see if the limiter has any more opportunity to try the operation again or retire.
	 * @return true if it's allowed to make another attempt
	 */
	public boolean increment()
	{
		// The deadline is set on the first call after reset, not at construction.
		long now = System.currentTimeMillis();

		if (attempts == 0)
		{
		    deadline = now + timeoutMillis;
		}

		// Each call uses up an attempt: with maxAttempts 3 it returns true twice, then false. A
		// value of 1 or less always gives false.
		attempts++;
		return attempts < maxAttempts && now < deadline;
	}
}
