/* Replacement for the outside library eu.woolplatform.utils (not served by any registry):
 * iterator with a current element. */
package eu.woolplatform.utils;

import java.util.Iterator;

/**
 * Wraps an iterator with a cursor on the current element. The current element is null before
 * the first call of {@link #moveNext()} and after the end.
 */
public class CurrentIterator<T> {
	private Iterator<? extends T> iterator;
	private T current = null;

	public CurrentIterator(Iterator<? extends T> iterator) {
		this.iterator = iterator;
	}

	public T getCurrent() {
		return current;
	}

	/**
	 * Makes the next element current and returns it, or returns null at the end.
	 */
	public T moveNext() {
		current = iterator.hasNext() ? iterator.next() : null;
		return current;
	}
}
