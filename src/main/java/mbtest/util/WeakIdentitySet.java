/*
 * Keeps a set of objects compared by reference identity, each held only weakly, so members that
 * have been garbage-collected drop out of the set when they are met. Nodes sit both in one of 16
 * fixed bucket chains and in a circular doubly linked ring in insertion order, with _last the
 * newest node. add, contains and remove walk one bucket and strip cleared nodes they pass, while
 * the iterator walks the ring oldest first and unlinks cleared nodes with stripNode. Bulk and
 * static set operations are built from add, remove, contains and the iterator.
 */
package mbtest.util;

import java.lang.ref.WeakReference;
import java.util.Iterator;

public class WeakIdentitySet<T> implements Iterable<T> 
{    
	public WeakIdentitySet() {
		super();
	}
    
	public WeakIdentitySet(T o) {
		if(o != null) {
			_size = 1;
			SetNode<T> p = new SetNode<T>(o);
			_items[hash(o) & (_itemsNumber - 1)] = p;
			_last = p;
			p._frw = p;
			p._bkw = p;
		}
	}

	/**
	 * Copies the other set's live members in its iteration order; members collected mid-copy come
	 * back from next() as null and are skipped.
	 */
	public WeakIdentitySet(WeakIdentitySet<T> s) {
		Iterator<T> i = s.iterator();
		T o;
		while(i.hasNext()) {
			o = i.next();
			if(o != null) add(o);
		}
	}

	/**
	 * Lists each bucket's chain, marks nodes with cleared references as <!!!>, and appends an
	 * error note when the counted nodes differ from _size.
	 */
	String debug() {
		StringBuffer s;
		Object x;
		boolean flag;
		SetNode<T> p;
		int i, cc = 0;
		s = new StringBuffer(_size + " {");
		if(_size != 0) {
			flag = true;
			for(i = 0; i < _itemsNumber; i++) {
				s.append("\n\n | ("+i+")");
				if((p = _items[i]) != null)
					while(p != null) {
						if((x = p._r.get()) == null) { 
							if(!flag) s.append(", "); 
							else flag = false;
							s.append(p + "<!!!>");
							cc++;
						}
						else { 
							if(!flag) s.append(", "); 
							else flag = false;
							s.append(p + "<" + x + ">");
							cc++;
						}
						p = p._next;
					}
			}
		}
		s.append('}');
		if(cc != _size)s.append(" !!!ERROR, cc = " + cc + ", _size = " + _size);
		return s.toString();
	}

	protected int hash(T o) { return Utils.identityHash(o);	}

	/**
	 * Unlinks p from chain i given its predecessor q (null when p heads the chain) and from the
	 * ring, moving _last back when p was newest. p._next stays set, so a chain walk can continue
	 * from p.
	 */
	private void stripObject(SetNode<T> p, SetNode<T> q, int i) {
		if(q == null) {
			if(p != _items[i])
				System.out.println("!!!ERORR1 in stripObject");
			_items[i] = p._next;
		}
		else {
			if(p != q._next)
				System.out.println("!!!ERORR2 in stripObject");
			q._next = p._next;
		}
		if(_size-- == 1)
			_last = null;
		else {
			p._bkw._frw = p._frw;
			p._frw._bkw = p._bkw;
			if(p == _last)
				_last = p._bkw;
		}
	}

	/**
	 * Removes p by rescanning its bucket for the predecessor, using the hash stored in the node so
	 * that no live referent is needed.
	 */
	private void stripNode(SetNode<T> p) {
		SetNode<T> q = _items[p.i & (_itemsNumber - 1)], r = null;
		while(q != p) {
			if(q == null)
				System.out.println("!!!ERORR3 in stripNode");
			r = q;
			q = q._next;
		}
		if(r == null)
			_items[p.i & (_itemsNumber - 1)] = p._next;
		else
			r._next = p._next;
		if(_size-- == 1)
			_last = null;
		else {
			p._bkw._frw = p._frw;
			p._frw._bkw = p._bkw;
			if(p == _last)
				_last = p._bkw;
		}
	}
	
	@Override public Object clone() { return new WeakIdentitySet<T>(this); }

	/**
	 * Sweeps every bucket and removes nodes whose referents were collected; q trails the last kept
	 * node.
	 */
	public void strip() {

		SetNode<T> p, q;
		int i;

		if(_size == 0) return;
		
		for(i = 0; i < _itemsNumber; i++) {
			if((p = _items[i]) != null) {
				q = null;
				while(p != null) {
					if(p._r.get() == null) stripObject(p, q, i);
					else q = p;
					p = p._next;
				}
			}
		}
	}

	public int size() { return _size; }

	public void clear() {
		_size = 0;
		_items = (SetNode<T>[])new SetNode[_itemsNumber];
		_last = null;
	}

	/**
	 * Returns false for null or for an object already present. Otherwise it pushes a node onto the
	 * bucket head and appends it after _last. Example: ring A,B (_last = B) plus C gives the order
	 * A,B,C, with C._frw = A and _last = C.
	 */
	public boolean add(T o) {

		int h;
		SetNode<T> p, q;
		Object x;
		
		if(o == null) return false;
		h = hash(o) & (_itemsNumber - 1);
		p = _items[h];
		q = null;

		if(_size != 0)
			while(p != null) {
				if((x = p._r.get()) != null) {
					if(x == o) return false;
					else q = p;
				}
				else stripObject(p, q, h);
				p = p._next;
			}
		p = new SetNode<T>(o);
		p._next = _items[h];
		_items[h] = p;

		if(_size++ == 0)
			p._frw = p._bkw = _last = p;
		else {
			p._frw = _last._frw;
			p._bkw = _last;
			_last._frw._bkw = p;
			_last._frw = p;
			_last = p;
		}
		return true;
	}

	/**
	 * Cleared nodes met during the walk are stripped without advancing q, which keeps q the
	 * predecessor of the next node.
	 */
	public boolean contains(T o) {

		int h;
		SetNode<T> p, q;
		Object x;
		
		if(o == null || _size == 0)
			return false;
		h = hash(o) & (_itemsNumber - 1);
		p = _items[h];
		q = null;

		while(p != null) {
			if((x = p._r.get()) != null) {
				if(x == o) return true;
				else q = p;
			}
			else stripObject(p, q, h);
			p = p._next;
		}
		return false;
	}

	/**
	 * Removes o if it is present by reference and reports whether it did; cleared nodes on the way
	 * are dropped too.
	 */
	public boolean remove(T o) {

		int h;
		SetNode<T> p, q;
		Object x;
		
		if(o == null || _size == 0)
			return false;
		h = hash(o) & (_itemsNumber - 1);
		p = _items[h];
		q = null;

		while(p != null) {
			if((x = p._r.get()) != null) {
				if(x == o) { stripObject(p, q, h); return true; }
				else q = p;
			}
			else stripObject(p, q, h);
			p = p._next;
		}
		return false;
	}

	public WeakIdentitySetIterator<T> iterator() { return new WeakIdentitySetIterator<T>(this); }

	public boolean containsRef(T o) { return this.contains(o); }

	public boolean equalsByRefs(Object o) { return this.equals(o); }

	/**
	 * Returns true if any member of s was new. Passing the set itself returns false at once, since
	 * no member could be new.
	 */
	public boolean addAll(WeakIdentitySet<T> s) {
		Iterator<T> i;
		boolean res = false;
		
		if(s == null || s.size() == 0 || s == this) return res;
		i = s.iterator();
		while(i.hasNext()) res |= add(i.next());
		return res;
	}

	/**
	 * A null s fails, while an empty s or the set itself is contained trivially.
	 */
	public boolean containsAll(WeakIdentitySet<T> s) {
		Iterator<T> i;
		
		if(s == null) return false;
		if(s.size() == 0 || s == this) return true;
		i = s.iterator();
		while(i.hasNext()) if(!contains(i.next())) return false;
		return true;
	}

	/**
	 * True when every member of this set is also in s; a null s gives false.
	 */
	public boolean isSubset(WeakIdentitySet<T> s) {
		if(s == null) return false;
		return s.containsAll(this);
	}

	public boolean removeAll(WeakIdentitySet<T> s) {
		Iterator<T> i;
		boolean res = false;

		if(s == null || s.size() == 0) return res;
		i = s.iterator();
		while(i.hasNext()) res |= remove(i.next());
		return res;
	}

	/**
	 * Keeps only members that are also in s and removes the others through the iterator. A null or
	 * empty s clears this set and returns true even if it was already empty, and s being this set
	 * changes nothing.
	 */
	public boolean retain(WeakIdentitySet<T> s) {

		Iterator<T> i;
		boolean res = false;

		if(s == null || s.size() == 0) { clear(); return true; }
		if(s == this) return res;
		i = this.iterator();
		while(i.hasNext()) if(!s.contains(i.next())) { i.remove(); res = true; }
		return res;
	}

	public static <T> WeakIdentitySet<T> singleton(T o) { return new WeakIdentitySet<T>(o); }

	public static <T> WeakIdentitySet<T> union(WeakIdentitySet<T> s1, WeakIdentitySet<T> s2) {
		WeakIdentitySet<T> res = new WeakIdentitySet<T>(s1);
		res.addAll(s2);
		return res;
	}

	public static <T> WeakIdentitySet<T> intersection(WeakIdentitySet<T> s1, WeakIdentitySet<T> s2) {
		WeakIdentitySet<T> res = new WeakIdentitySet<T>(s1);
		res.retain(s2);
		return res;
	}

	public static <T> WeakIdentitySet<T> difference(WeakIdentitySet<T> s1, WeakIdentitySet<T> s2) {
		WeakIdentitySet<T> res = new WeakIdentitySet<T>(s1);
		res.removeAll(s2);
		return res;
	}

	/**
	 * Members in exactly one of the two sets: (s1 minus s2) plus (s2 minus s1).
	 */
	public static <T> WeakIdentitySet<T> symDifference(WeakIdentitySet<T> s1, WeakIdentitySet<T> s2) {
		WeakIdentitySet<T> res = difference(s1, s2);
		res.addAll(difference(s2, s1));
		return res;
	}

	/**
	 * current is the node last returned and next the one to return, which becomes null once the
	 * ring has been passed once.
	 */
	public static class WeakIdentitySetIterator<T> implements Iterator<T> {

		private WeakIdentitySet<T> base = null;
		private SetNode<T> current = null, next = null;

		/**
		 * Positions next on the oldest node with a live referent and strips cleared leading nodes;
		 * the following position is fixed before each stripNode because stripping can change
		 * _last.
		 */
		WeakIdentitySetIterator(WeakIdentitySet<T> s) {

			base = s;
			if(s._last == null) next = null;
			else next = s._last._frw;
			while(next != null && next._r.get() == null) {
				SetNode<T> q = next;
				if(next == s._last) next = null;
				else next = next._frw;
				s.stripNode(q);
			}
		}

		WeakIdentitySetIterator(WeakIdentitySetIterator<T> r) {
			base = r.base;
			current = r.current;
			next = r.next;
		}

		@SuppressWarnings("CloneDoesntCallSuperClone")
		@Override public Object clone() { return new WeakIdentitySetIterator<T>(this); }

		/**
		 * Referent of the current node, or null if it was collected after the cursor reached it.
		 */
		public T value() { return current._r.get(); }

		/**
		 * Advances without returning the element, for use with value(); cleared nodes are not
		 * skipped here.
		 */
		public boolean moveNext() {
			if(next == null) return false;
			current = next;
			// the node list is circular, so the walk ends after the last node
			if(next == base._last) next = null;
			else next = next._frw;
			return true;
		}
      
		public boolean hasNext() { if(next != null) return true; else return false; }

		/**
		 * Returns null instead of throwing when exhausted, and also when the node's referent has
		 * been collected.
		 */
		public T next() { if(next == null) return null; current = next; next = (next == base._last) ? null : next._frw; return current._r.get(); }

		/**
		 * Removes the node last returned and sets current to its ring predecessor, or to null when
		 * the removed node was the oldest (its _bkw is _last); cleared predecessors are stripped
		 * too. next is untouched, so iteration resumes where it was.
		 */
		public void remove() {

			SetNode<T> q = current;

			if(current._bkw != base._last) current = current._bkw;
			else current = null;

			base.stripNode(q);

			while(current != null && current._r.get() == null) {
				q = current;
				if(current._bkw == base._last) current = null;
				else current = current._bkw;
				base.stripNode(q);
			}
		}
	}

	/**
	 * Shared bucket count. Bucket indexes come from masking with _itemsNumber - 1, which needs a
	 * power of two, and the table never grows.
	 */
	private static int _itemsNumber = 16;
	private SetNode<T>[] _items = (SetNode<T>[])new SetNode[_itemsNumber];
	private int _size = 0;
	private SetNode<T> _last = null;
    
	private static class SetNode<T> {
		SetNode<T> _next, _frw, _bkw;
		WeakReference<T> _r;
		/**
		 * Identity hash recorded at creation, so stripNode can find the bucket after the referent
		 * is cleared.
		 */
		int i;
        
		SetNode(T o) {
			_r = new WeakReference<T>(o);
			i = System.identityHashCode(o);
		}
	}
}
