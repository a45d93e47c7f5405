// Stand-in for the orion base library (com.prinerel.orion), which is not available: see README.
package com.prinerel.orion.util.misc;

/**
 * Holds one value.
 */
public class Reference<T> {

	private volatile T value;

	public Reference() {
	}

	public Reference(T value) {
		this.value = value;
	}

	public T get() {
		return value;
	}

	public void set(T value) {
		this.value = value;
	}
}
