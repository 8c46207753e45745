package com.orange.otvp.log;

/**
 * This class holds a pair of values of any class.
 * 
 */
public final class Pair {
	
	/**
	 * Values are untyped, so callers cast what first() and second() return.
	 */
	private Object first, second;
	
	/**
	 * This method returns the first element of the pair.
	 *
	 * @return The first element. 
	 */
	public final Object first() {
		return first;
	}
	
	/**
	 * This method returns the second element of the pair.
	 * 
	 * @return The second element.
	 */
	public final Object second() {
		return second;
	}

}
