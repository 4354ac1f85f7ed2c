package com.seltaren.platform.transportLayer;

/**
 * A 2^15 sequence space sliding window.
 * 
 */
public class SlidingWindow
{
	/**
	 * @param capacity window capacity
	 */
	public SlidingWindow(int capacity)
	{
		_capacity = capacity;
	}
	
	public static int increment(int seq)
	{
		// Sequences run 0..MAX_VAL (32767) and wrap to 0.
		return ((seq == MAX_VAL) ? 0 : seq + 1);
	}

	public static int add(int seq1, int seq2)
	{
		int sum = seq1 + seq2;
		// E.g. add(32767, 2) = 1.
		return (sum > MAX_VAL) ? (sum - FULL_RANGE) : sum;
	}

	public static int subtract(int seq1, int seq2)
	{
		// Wrap-aware distance, e.g. subtract(3, 32766) = 5.
		return (seq1 >= seq2) ? (seq1 - seq2) : (FULL_RANGE + seq1 - seq2);
	}

	/*
	 * @return true if start <= seq <= end, even in expanded sequence space.
	 */
	public static boolean isInRange(int seq, int start, int end)
	{
		boolean inRange;
		if (start <= end)
		{
			inRange = ((seq <= end) && (seq >= start));
		}
		else
		{
			// start > end means the range wraps past MAX_VAL, e.g. start 32760, end 5.
			inRange = ((seq <= end) || (seq >= start));
		}
		return inRange;
	}

	/** @return window capacity. */
	public int getCapacity()
	{
		return _capacity;
	}

	/** @return starting sequence */
	public int getStart()
	{
		return _start;
	}

	/** @return ending sequence */
	public int getEnd()
	{
		return _end;
	}

	/** @return cursor pointer into this range */
	public int getCursor()
	{
		return _cursor;
	}

	/**
	 * Move pointer into window to given sequence.
	 * @param seq sequence to move to
	 */
	public void setCursor(int seq)
	{
		_cursor = seq;
	}

	/** @return current number of outstanding packets */
	public int getSize()
	{
		return subtract(_end, _start);
	}

	public boolean contains(int seq)
	{
		return isInRange(seq, _start, _end);
	}

	/** @return true if more packets can be sent */
	public boolean canSlide()
	{
		// True while fewer than capacity packets are outstanding, or while the cursor lags the end
		// by less than capacity.
		return (getSize() < _capacity)
				|| (subtract(_end, _cursor) < _capacity);
	}

	public void slide()
	{
		// When full, the oldest sequence drops out so the size stays at capacity.
		if (getSize() >= _capacity)
		{
			_start = increment(_start);
		}
		_end = increment(_end);
	}

	public String toString()
	{
		return "range: " + _start + "-" + _end + " cursor=" + _cursor;
	}

	private int _start = 0;
	private int _end = 0;
	private int _cursor = 0;
	private int _capacity;

	public static final int MAX_VAL = Short.MAX_VALUE;
	public static final int FULL_RANGE = MAX_VAL + 1;
}
