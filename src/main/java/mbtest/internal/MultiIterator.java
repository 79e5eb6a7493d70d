package mbtest.internal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * <p>
 * An <code>Iterator</code> that combines several <code>Iterator</code>s and
 * returns arrays holding one value from each of them. Values already taken
 * from the underlying iterators are saved so that they can be replayed when
 * an earlier iterator advances.
 * </p>
 */
public class MultiIterator implements Iterator<Object[]> {
	List<Iterator<?>> items = new ArrayList<Iterator<?>>();

	List<List> base = new ArrayList<List>(); // saved during search

	List current = new ArrayList(); // current values

	int size;

	int bound;

	@SuppressWarnings("unchecked")
	public MultiIterator(List<Iterator<?>> ls) {
		super();

		size = ls.size();
		bound = size - 1;

		for (int i = 0; i < size; i++) {
			Iterator<?> it = ls.get(i);
			items.add(it);
			base.add(new ArrayList());
			// the last iterator is not advanced here, next() takes its values
			if (i < size - 1) {
				if (!it.hasNext()) {
					bound = -1;
				} else {
					Object o = it.next();
					current.add(o);
					base.get(i).add(o);
				}
			}

		}

	}

	@SuppressWarnings("unchecked")
	public boolean hasNext() {

		// Set by the constructor when an iterator before the last is empty, and when the list is
		// empty, so no tuple is produced.
		if (bound == -1)
			return false;

		int b = -1;
		for (int i = size - 1; i >= 0; i--) {

			Iterator<?> it = items.get(i);
			if (it.hasNext()) {
				b = i;
				break;
			}

		}

		if (b == -1)
			return false;

		if (b == size - 1)
			return true;

		// bound is the lowest position advanced so far: the positions after it replay saved values
		bound = Math.min(bound, b);

		// Each later position restarts from the values it saved on the first pass, so the caller's
		// iterators are read only once.
		for (int i = size - 1; i > b; i--) {
			// no saved values means nothing can be replayed
			if (base.get(i).size() == 0)
				return false;
			Iterator it = base.get(i).iterator();
			items.set(i, it);
			// the last iterator is not advanced here, next() takes its values
			if (i < size - 1) {
				current.set(i, it.next());
			}
		}

		// The position found above moves on one value, and that value is saved for replay when a
		// still earlier position later advances, unless the position replays already.
		current.remove(b);
		Object o1 = items.get(b).next();
		current.add(b, o1);
		if (b == bound)
			base.get(b).add(o1);

		return true;
	}

	/**
	 * Only the last iterator is advanced here, so hasNext() must run before each call to move the
	 * earlier positions on. With {a,b} and {1,2} the results are [a,1], [a,2], [b,1], [b,2].
	 */
	public Object[] next() {
		Object[] res = new Object[items.size()];
		Object o = items.get(size - 1).next();
		// While bound is size - 1 the last iterator is still the caller's own, so its values are
		// saved for later replay. Once hasNext() swaps in a replay iterator, nothing more is
		// saved.
		if (bound == size - 1) {
			base.get(size - 1).add(o);
		}
		for (int i = 0; i < size; i++) {
			if (i < size - 1) {
				res[i] = current.get(i);
			} else {
				res[i] = o;
			}
		}
		return res;
	}

	public void remove() {
		throw new UnsupportedOperationException("remove() isn't supported by "
				+ this.getClass().getName());
	}

}
