// Stand-in for the orion base library (com.prinerel.orion), which is not available: see README.
package com.prinerel.orion.util.misc;

/**
 * A {@link Reference} whose get and set hold a lock.
 */
public class LockedReference<T> extends Reference<T> {

	public LockedReference(T value) {
		super(value);
	}

	@Override
	public synchronized T get() {
		return super.get();
	}

	@Override
	public synchronized void set(T value) {
		super.set(value);
	}
}
