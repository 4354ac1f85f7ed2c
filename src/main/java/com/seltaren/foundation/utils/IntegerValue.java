/*
 * Holds a mutable int that counts as equal to any Integer or IntegerValue with the same number,
 * and hashes to that number.
 */
package com.seltaren.foundation.utils;

public class IntegerValue {

	public int value;
	public IntegerValue(int value) {
		this.value = value;
	}
	
	public boolean equals(Object o) {
		boolean ret;
		if (o instanceof Integer) {
			ret = (value == ((Integer)o).intValue());
		} else if (o instanceof IntegerValue) {
			ret = (value == ((IntegerValue)o).value);
		} else {
			ret = false;
		}
		return ret;
	}
	
	public int hashCode() {
		return value;
	}

}
