package com.seltaren.universal.util;

import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

public class ViewIdGenerator {
	private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

	/**
	 * Generate a value suitable for use in {@code View.setId(int)}. This value will not collide with ID values generated at
	 * build time by aapt.
	 * 
	 * @return a generated ID value
	 */
	public static int generateViewId() {
		for (;;) {
			final int result = sNextGeneratedId.get();
			Log.d("", "findme: " + result);
			// aapt-generated IDs have the high byte nonzero; clamp to the range under that.
			int newValue = result + 1;
			// 0x00FFFFFF is 16777215; after that, numbering restarts at 1 and values repeat.
			if (newValue > 0x00FFFFFF) {
				newValue = 1; // Roll over to 1, not 0.
			}
			// If another thread moved the counter since get(), the loop retries, so concurrent
			// callers never receive the same value.
			if (sNextGeneratedId.compareAndSet(result, newValue)) {
				return result;
			}
		}
	}
}
