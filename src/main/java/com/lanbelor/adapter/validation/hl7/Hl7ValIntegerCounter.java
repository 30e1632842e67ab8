package com.lanbelor.adapter.validation.hl7;

/**
 * 
 * represents an integer which can be increased
 * 
 */
public class Hl7ValIntegerCounter {

	private int cnt = 0;
	/**
	 * Counts up from zero. Past Integer.MAX_VALUE it wraps to a negative value.
	 */
	public void increase() {
		cnt++;
	}
	public int getCnt() {
		return cnt;
	}
	
	
}
