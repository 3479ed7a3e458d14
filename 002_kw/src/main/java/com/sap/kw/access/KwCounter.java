/*
 * Counts incr calls from zero; value reads the total without resetting.
 */
package com.sap.kw.access;

public class KwCounter {
	private int count = 0;
	
public void incr() {
	count++;
}

public int value() {
	return count;
}

}
