/*
 * Maps keys to values by reference identity and holds each key only through a WeakReference, so
 * entries whose keys have been garbage-collected are dropped lazily. Every node sits both in one
 * of 16 fixed bucket chains (_next) and in a circular doubly linked ring (_frw/_bkw) in insertion
 * order, with _last the newest node and _last._frw the oldest. Lookups, inserts and removals walk
 * one bucket chain and unlink any cleared nodes they pass through strip. The iterator walks the
 * ring from oldest to newest and unlinks cleared nodes with stripNode.
 */
package mbtest.util;

import java.lang.ref.WeakReference;

public class WeakIdentityMap<K,V> {

	public WeakIdentityMap() {
		super();
	}
    
	/**
	 * Builds a one-entry map in which the single node is its own ring neighbour in both directions
	 * and becomes _last; a null key leaves the map empty.
	 */
	public WeakIdentityMap(K key, V val) {
		if(key != null) {
			_size = 1;
			MapNode<K,V> p = new MapNode<K,V>(key, val);
			_items[hashKey(key) & (_itemsNumber - 1)] = p;
			_last = p;
			p._frw = p;
			p._bkw = p;
		}
	}

	/**
	 * Unlinks p from bucket i using q as its chain predecessor (null when p heads the chain), then
	 * from the ring, moving _last back when p was newest. p._next is left set, so a caller walking
	 * the chain can still step to p._next afterwards.
	 */
	private void strip(MapNode<K,V> p, MapNode<K,V> q, int i) {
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
	 * Removes p when no predecessor is known by rescanning its bucket from the head; the bucket
	 * comes from the hash stored in the node, so a node whose key is already cleared can still be
	 * found.
	 */
	private void stripNode(MapNode<K,V> p) {
		MapNode<K,V> q = _items[p.i & (_itemsNumber - 1)], r = null;
		while(q != p) {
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
	
	protected int hashKey(K o) { return Utils.identityHash(o);	}

	protected int hashValue(V o) { return Utils.hash(o); }

	protected boolean equalValues(Object o1, Object o2) { return Utils.equalObjects(o1, o2); }

	public boolean equalsByRefs(Object o) { return this.equals(o); }

	/**
	 * Sweeps every bucket and drops nodes whose keys were collected; q trails the last kept node
	 * so each removal relinks the right predecessor.
	 */
	public void strip() {

		MapNode<K,V> p, q;
		int i;

		if(_size == 0) return;
		
		for(i = 0; i < _itemsNumber; i++) {
			if((p = _items[i]) != null) {
				q = null;
				while(p != null) {
					if(p._key.get() == null) strip(p, q, i);
					else q = p;
					p = p._next;
				}
			}
		}
	}

	public int size() { return _size; }

	/**
	 * Drops all entries by replacing the bucket array; old nodes are left unreferenced.
	 */
	public void clear() {
		_size = 0;
		_items = (MapNode<K,V>[])new MapNode[_itemsNumber];
		_last = null;
	}

	/**
	 * A live node matches only if its referent is the very object key. Cleared nodes met on the
	 * way are stripped without advancing q, so q stays the predecessor of the next node.
	 */
	public boolean containsKey(K key) {

		MapNode<K,V> p, q;
		int h;
		Object x;
		
		if(key == null || _size == 0)
			return false;
		h = hashKey(key) & (_itemsNumber - 1);
		p = _items[h];
		q = null;

		while(p != null) {
			if((x = p._key.get()) != null) {
				if(x == key) return true;
				else q = p;
			}
			else strip(p, q, h);
			p = p._next;
		}
		return false;
	}

	public boolean containsKeyRef(K key) { return this.containsKey(key); }

	/**
	 * When the key is found, the result is the equalValues comparison of the stored value with
	 * val, so a found key with another value returns false at once.
	 */
	public boolean contains(K key, V val) {

		MapNode<K,V> p, q;
		int h;
		Object x;
		
		if(key == null || _size == 0)
			return false;
		h = hashKey(key) & (_itemsNumber - 1);
		p = _items[h];
		q = null;

		while(p != null) {
			if((x = p._key.get()) != null) {
				if(x == key) return equalValues(p._val, val);
				else q = p;
			}
			else strip(p, q, h);
			p = p._next;
		}
		return false;
	}

	/**
	 * Same walk as contains, but the stored value must be the very object val.
	 */
	public boolean containsRefs(K key, V val) {

		MapNode<K,V> p, q;
		int h;
		Object x;
		
		if(key == null || _size == 0)
			return false;
		h = hashKey(key) & (_itemsNumber - 1);
		p = _items[h];
		q = null;

		while(p != null) {
			if((x = p._key.get()) != null) {
				if(x == key) 
					if(p._val == val) return true;
					else return false;
				else q = p;
			}
			else strip(p, q, h);
			p = p._next;
		}
		return false;
	}

	/**
	 * Returns null both for an absent key and for a key mapped to null.
	 */
	public V get(K key) {

		MapNode<K,V> p, q;
		int h;
		Object x;
		
		if(key == null || _size == 0)
			return null;
		h = hashKey(key) & (_itemsNumber - 1);
		p = _items[h];
		q = null;

		while(p != null) {
			if((x = p._key.get()) != null) {
				if(x == key) return p._val;
				else q = p;
			}
			else strip(p, q, h);
			p = p._next;
		}
		return null;
	}

	/**
	 * Returns the removed value, or null if the key is absent; reading p._val after strip works
	 * because strip leaves the node's fields intact.
	 */
	public V removeKey(K key) {

		MapNode<K,V> p, q;
		int h;
		Object x;
		
		if(key == null || _size == 0)
			return null;
		h = hashKey(key) & (_itemsNumber - 1);
		p = _items[h];
		q = null;

		while(p != null) {
			if((x = p._key.get()) != null) {
				if(x == key) { strip(p, q, h); return p._val; }
				else q = p;
			}
			else strip(p, q, h);
			p = p._next;
		}
		return null;
	}

	/**
	 * Removes the entry only when the key is present and its value passes equalValues, and reports
	 * whether it did.
	 */
	public boolean remove(K key, V val) {

		MapNode<K,V> p, q;
		int h;
		Object x;
		
		if(key == null || _size == 0)
			return false;
		h = hashKey(key) & (_itemsNumber - 1);
		p = _items[h];
		q = null;

		while(p != null) {
			if((x = p._key.get()) != null) {
				if(x == key) 
					if(equalValues(p._val, val)) { strip(p, q, h); return true; }
					else return false;
				else q = p;
			}
			else strip(p, q, h);
			p = p._next;
		}
		return false;
	}

	/**
	 * Replaces an existing key's value and returns the old one; otherwise pushes a new node onto
	 * the bucket head, appends it after _last in the ring and returns null. Example: ring A,B with
	 * _last = B; adding C sets C._frw = A, C._bkw = B, A._bkw = C, B._frw = C and _last = C, so
	 * iteration yields A, B, C.
	 */
	public V put(K key, V value) {
		
		int h;
		MapNode<K,V> p, q;
		Object x;
		V v;
		
		if(key == null) return null;
		h = hashKey(key) & (_itemsNumber - 1);
		p = _items[h];
		q = null;

		if(_size != 0)
			while(p != null) {
				if((x = p._key.get()) != null) {
					if(x == key) { v = p._val; p._val = value; return v; }
					else q = p;
				}
				else strip(p, q, h);
				p = p._next;
			}
		p = new MapNode<K,V>(key, value);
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
		return null;
	}

	/**
	 * Adds the pair only when the key is absent and returns true; an existing key keeps its value
	 * and false is returned.
	 */
	public boolean cput(K key, V value) {
		
		int h;
		MapNode<K,V> p, q;
		Object x;
		
		if(key == null) return false;
		h = hashKey(key) & (_itemsNumber - 1);
		p = _items[h];
		q = null;

		if(_size != 0)
			while(p != null) {
				if((x = p._key.get()) != null) {
					if(x == key) return false;
					else q = p;
				}
				else strip(p, q, h);
				p = p._next;
			}
		p = new MapNode<K,V>(key, value);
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


	public WeakIdentityMapIterator<K,V> iterator() { return new WeakIdentityMapIterator<K,V>(this); }


	/**
	 * Cursor over the ring in insertion order; p is the current node, and null means the walk has
	 * ended.
	 */
	public static class WeakIdentityMapIterator<K,V> {

		private MapNode<K,V> p = null;
		private WeakIdentityMap<K,V> s = null;

		/**
		 * Starts at the oldest node and strips any leading nodes whose keys were collected. The
		 * next position is chosen before stripNode runs, because removing d can move _last, and
		 * the end test compares against _last.
		 */
		WeakIdentityMapIterator(WeakIdentityMap<K,V> s) {

			this.s = s;
			if(s._last == null) p = null;
			else p = s._last._frw;
			while(p != null && p._key.get() == null) {
				MapNode<K,V> d = p;
				if(p == s._last) p = null;
				else p = p._frw;
				s.stripNode(d);
			}
		}

		WeakIdentityMapIterator(WeakIdentityMapIterator<K,V> r) {
			s = r.s;
			p = r.p;
		}

		public Object clone() { return new WeakIdentityMapIterator<K,V>(this); }

		public boolean stop() {
			if(p == null) return true;
			else return false;
		}

		public boolean equals(Object o) {
			if(!(o instanceof WeakIdentityMapIterator)) return false;
			@SuppressWarnings({"unchecked"})
			WeakIdentityMapIterator<K,V> r = (WeakIdentityMapIterator<K,V>)o;
			if(r.s == s && r.p == p) return true;
			else return false;
		}

		public int hashCode() { 
			return s.hashCode() + 17 * System.identityHashCode(p);
		}

		/**
		 * Stepping from _last ends the walk instead of wrapping round the ring; cleared nodes
		 * reached on the way are stripped.
		 */
		public void shift() {
			if(p == s._last) p = null;
			else p = p._frw;
			while(p != null && p._key.get() == null) {
				MapNode<K,V> d = p;
				if(p == s._last) p = null;
				else p = p._frw;
				s.stripNode(d);
			}
		}

		/**
		 * Removes the current entry from the map and leaves the cursor on the next live entry, or
		 * null.
		 */
		public void remove() {
			MapNode<K,V> q = p;
			if(p == s._last) p = null;
			else p = p._frw;
			s.stripNode(q);
			while(p != null && p._key.get() == null) {
				MapNode<K,V> d = p;
				if(p == s._last) p = null;
				else p = p._frw;
				s.stripNode(d);
			}
		}

		/**
		 * Can return null if the key was collected after the cursor reached this node.
		 */
		public Object value1() { return p._key.get(); }

		public Object value2() { return p._val; }

		public void replaceObject1(Object o) { }

		public void replaceObject2(Object o) { p._val = (V)o; }
	}

	/**
	 * Bucket count shared by all maps. Masking with _itemsNumber - 1 picks a bucket, which
	 * requires a power of two, and the table never grows.
	 */
	private static int _itemsNumber = 16;
	private MapNode<K,V>[] _items = (MapNode<K,V>[])new MapNode[_itemsNumber];
	private int _size = 0;
	/**
	 * Newest node in the ring, or null when the map is empty.
	 */
	private MapNode<K,V> _last = null;
    
	private static class MapNode<K,V> {
		MapNode<K,V> _next, _frw, _bkw;
		WeakReference<K> _key;
		V _val;
		/**
		 * Identity hash recorded at creation, so stripNode can find the bucket after the key is
		 * gone.
		 */
		int i;
        
		MapNode(K key, V val) {
			_key = new WeakReference<K>(key);
			_val = val;
			i = Utils.identityHash(key);
		}
	}
}
