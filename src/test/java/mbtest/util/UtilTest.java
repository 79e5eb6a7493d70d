/*
 * Tests the util collections and helpers against reference behaviour. IntSet and StringSet get the
 * same seeded random adds and removes as a TreeSet and must agree on every return value, on
 * iteration order and on removal through the iterator. WeakIdentityMap and WeakIdentitySet are
 * checked for identity keys, for stop, shift and remove iteration, and for dropping collected
 * keys. Utils is checked for sublist clamping and for formatting null.
 */
package mbtest.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class UtilTest {

	@Test
	void intSetAgreesWithATreeSet() {
		IntSet s = new IntSet();
		TreeSet<Integer> t = new TreeSet<Integer>();
		// The fixed seed keeps the run repeatable, and values below 100 repeat often, so add and
		// remove also return false for values already present or absent.
		Random r = new Random(1);
		for (int i = 0; i < 300; i++) {
			int v = r.nextInt(100);
			assertEquals(t.add(v), s.add(v));
			v = r.nextInt(100);
			if (i % 3 == 0) assertEquals(t.remove(v), s.remove(v));
		}
		Iterator<Integer> it = s.iterator(), jt = t.iterator();
		// Removing at every even position through both iterators tests removal during iteration;
		// toArray must then still match the ascending order of the TreeSet.
		for (int k = 0; jt.hasNext(); k++) {
			assertEquals(jt.next(), it.next());
			if (k % 2 == 0) { it.remove(); jt.remove(); }
		}
		assertFalse(it.hasNext());
		assertArrayEquals(t.stream().mapToInt(Integer::intValue).toArray(), s.toArray());
	}

	@Test
	void twoSetsCheckEachOtherAtOnce() throws InterruptedException {
		IntSet a = new IntSet(), b = new IntSet();
		for (int i = 0; i < 1000; i++) { a.add(i); b.add(i); }
		// The two threads compare the sets in opposite directions at the same time; the daemon
		// flag and the timed join make the test fail rather than hang if they block each other.
		Thread[] ts = {new Thread(() -> { for (int i = 0; i < 2000; i++) a.isSubset(b); }),
				new Thread(() -> { for (int i = 0; i < 2000; i++) b.isSubset(a); })};
		for (Thread t : ts) { t.setDaemon(true); t.start(); }
		for (Thread t : ts) { t.join(20000); assertFalse(t.isAlive()); }
		b.remove(5);
		assertTrue(b.isSubset(a));
		assertFalse(a.isSubset(b));
	}

	@Test
	void stringSetAgreesWithATreeSet() {
		StringSet s = new StringSet();
		TreeSet<String> t = new TreeSet<String>();
		Random r = new Random(2);
		for (int i = 0; i < 300; i++) {
			String v = "s" + r.nextInt(100);
			assertEquals(t.add(v), s.add(v));
			v = "s" + r.nextInt(100);
			if (i % 3 == 0) assertEquals(t.remove(v), s.remove(v));
		}
		Iterator<String> it = s.iterator(), jt = t.iterator();
		for (int k = 0; jt.hasNext(); k++) {
			assertEquals(jt.next(), it.next());
			if (k % 2 == 0) { it.remove(); jt.remove(); }
		}
		assertFalse(it.hasNext());
		assertArrayEquals(t.toArray(new String[0]), s.toArray());
	}

	@Test
	void weakIdentityMapKeysByIdentity() {
		WeakIdentityMap<String, Integer> m = new WeakIdentityMap<String, Integer>();
		List<String> keys = new ArrayList<String>();
		for (int i = 0; i < 20; i++) {
			keys.add(new String("k"));
			assertNull(m.put(keys.get(i), i));
		}
		assertEquals(20, m.size());
		assertEquals(7, m.get(keys.get(7)));
		assertFalse(m.containsKey(new String("k")));
		assertEquals(7, m.removeKey(keys.get(7)));
		WeakIdentityMap.WeakIdentityMapIterator<String, Integer> it = m.iterator();
		int seen = 0;
		// value1 is the key and value2 the value, so each key must be the exact object stored at
		// its index. Removing every second of the 19 entries drops 9 and leaves 10; key 0 kept and
		// key 1 removed show that the walk starts in insertion order.
		while (!it.stop()) {
			assertTrue(keys.get((Integer) it.value2()) == it.value1());
			seen++;
			if (seen % 2 == 0) it.remove(); else it.shift();
		}
		assertEquals(19, seen);
		assertEquals(10, m.size());
		assertNull(m.get(keys.get(1)));
		assertEquals(0, m.get(keys.get(0)));
	}

	/**
	 * Requests garbage collection up to 100 times, 10 milliseconds apart, until the reference
	 * clears, and fails if it never does.
	 */
	static void collect(WeakReference<Object> ref) throws InterruptedException {
		for (int i = 0; i < 100 && ref.get() != null; i++) {
			System.gc();
			Thread.sleep(10);
		}
		assertNull(ref.get());
	}

	@Test
	void iteratorsDropACollectedLastEntry() throws InterruptedException {
		Object keep = new Object(), gone = new Object();
		WeakReference<Object> ref = new WeakReference<Object>(gone);
		WeakIdentityMap<Object, String> m = new WeakIdentityMap<Object, String>();
		m.put(keep, "keep");
		m.put(gone, "gone");
		WeakIdentitySet<Object> s = new WeakIdentitySet<Object>();
		s.add(gone);
		WeakIdentityMap<Object, String> only = new WeakIdentityMap<Object, String>();
		only.put(gone, "gone");
		gone = null;
		collect(ref);
		WeakIdentityMap.WeakIdentityMapIterator<Object, String> it = m.iterator();
		int seen = 0;
		// The cap of 5 bounds the loop if stop never turns true; only keep should be visited.
		for (; !it.stop() && seen < 5; it.shift()) seen++;
		assertEquals(1, seen);
		assertEquals(1, m.size());
		assertFalse(s.iterator().hasNext());
		assertEquals(0, s.size());
		assertTrue(only.iterator().stop());
		assertEquals(0, only.size());
	}

	@Test
	void sublistsStartWhereAsked() {
		List<Integer> l = List.of(0, 1, 2, 3, 4);
		// The third argument acts as a length clamped to the list: start 3 with 5 leaves 3 and 4,
		// and start 5 yields an empty list.
		assertEquals(List.of(3, 4), Utils.getSublist(l, 3, 5));
		assertEquals(List.of(1, 2), Utils.getSublist(l, 1, 2));
		assertEquals(l, Utils.getSublist(l, 0, 9));
		assertEquals(List.of(), Utils.getSublist(l, 5, 1));
	}

	@Test
	void theFieldsOfNullAreNull() {
		assertEquals("null", Utils.getFieldsString(null));
	}
}
