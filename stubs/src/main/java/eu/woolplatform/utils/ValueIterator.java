/* Replacement for the outside library eu.woolplatform.utils (not served by any registry):
 * iterator over a range of float values. */
package eu.woolplatform.utils;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over the values start, start + step, start + 2 * step, ... up to and including end. A
 * negative step iterates downwards. Values are computed as start + i * step, so there is no
 * accumulated rounding error.
 */
public class ValueIterator implements Iterator<Float> {
	private float start;
	private float step;
	private int count;
	private int index = 0;

	public ValueIterator(float start, float end, float step) {
		this.start = start;
		this.step = step;
		double steps = ((double)end - start) / step;
		// a small tolerance, so that float rounding does not drop the end value
		if (step == 0 || Double.isNaN(steps) || steps < -1e-6)
			count = step == 0 && start == end ? 1 : 0;
		else
			count = (int)Math.floor(steps + 1e-6) + 1;
	}

	@Override
	public boolean hasNext() {
		return index < count;
	}

	@Override
	public Float next() {
		if (index >= count)
			throw new NoSuchElementException();
		return start + index++ * step;
	}

	/**
	 * Restarts the iteration at the start value.
	 */
	public void reset() {
		index = 0;
	}
}
