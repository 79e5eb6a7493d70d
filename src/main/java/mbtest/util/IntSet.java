package mbtest.util;

import java.util.IdentityHashMap;
import java.util.Iterator;

// Implementiert Menge von int-Werten als Rote-Schwarz-Baum.
// Ein Wert kommt in einer Menge nur einmal vor.
// Die meisten oeffentlichen Methoden dieser Klasse sind synchronisiert.
public class IntSet implements Iterable<Integer>
{
	// Iterator fuer IntSet, liefert die Elemente in aufsteigender Reihenfolge
	public static class IntSetIterator implements Iterator<Integer>
	{
		// current ist das zuletzt gelieferte Element
		private IntSetNode current = null;
		// next Element soll bei erstem Aufruf von next() gelesen werden
		private IntSetNode next = null;
		// base ist die Menge, ueber die dieser Iterator geht
		private IntSet base = null;

		// value() ist erst nach moveNext() oder next() gueltig.
		// Falls s == null ist, dann hasNext() liefert immer false
		IntSetIterator( IntSet s )
		{
			// A null set leaves next null, so this iterator is exhausted from the start.
			base = s;
			if( s != null )
				next = s.minNode();
		}

		/**
		 * Copies only the position; both iterators then walk the same set.
		 */
		IntSetIterator( IntSetIterator r )
		{
			base = r.base;
			current = r.current;
			next = r.next;
		}

		// Exception kommt nie vor:
		public Object clone()
		{
			return new IntSetIterator( this );
		}

		public int value()
		{
			// fuer current == null ergibt Exception
			return current._value;
		}

		// Falls abgelaufen, dann return false
		public boolean moveNext()
		{
			// Works like next() but returns only whether an element was reached; read that element
			// afterwards with value().
			if( next == null )
				return false;
			current = next;
			next = base.next( next );
			return true;
		}

		@Override public boolean hasNext()
		{
			if( next != null )
				return true;
			return false;
		}

		@Override public Integer next()
		{
			// An exhausted iterator returns null here instead of throwing NoSuchElementException.
			if( next == null )
				return null;
			current = next;
			next = base.next( next );
			return current._value;
		}

		// Das zuletzt gelieferte Element wird aus der Menge geloescht.
		@Override public void remove()
		{
			// fuer current == null eine Exception
			int v = current._value;
			IntSetNode p = current;
			// current moves to the predecessor before v is removed by value; with no predecessor
			// it becomes null.
			current = base.prev( current );
			base.remove( v );
			// Mit zwei Kindern bleibt p im Baum und traegt jetzt den Wert des Nachfolgers
			if( p._value != v )
				next = p;
		}
	}

	/**
	 * Root of the tree; it is null exactly when the set is empty.
	 */
	protected IntSetNode _node = null;

	/**
	 * Must equal the number of nodes, which Checker.checkSize verifies.
	 */
	protected int _size = 0;
 
	public IntSet()
	{
	}

	public IntSet( int v )
	{
		add( v );
	}

	// clear() leert die Menge
	public synchronized void clear()
	{
		_node = null;
		_size = 0;
	}

	// size() liefert die Anzahl der Elemente 
	public synchronized int size()
	{
		return _size;
	}

	// isEmpty() liefert true, wenn Menge leer ist.
	public synchronized boolean isEmpty()
	{
		// Tests the root, not _size.
		if( _node == null )
			return true;
		return false;
	}

	// add(int value) fuegt value in die Menge ein.
	// Falls value schon vor der Ausfuehrung dieser Methode in der Menge
	// enthalten war, dann wird false geliefert. Sonst liefert diese Methode
	// true zurueck.
	public synchronized boolean add( int value )
	{
		// Neuer Knoten wird rot eingefuegt, danach wird der Baum
		// wieder zum Rot-Schwarz-Baum verbessert.
		IntSetNode p, // Position, wo neuer Knoten haengen muss 
			q, // _parent von p 
			r; // Bruder von q 

		// The first element becomes the root, and the root is always black.
		if( _node == null )
		{
			_node = new IntSetNode( value );
			// Wurzel ist schwarz 
			_node._red = false;
			_size++;
			return true;
		}
		p = _node;
		// Descend as in a binary search tree; an equal value ends the call with no change.
		do
		{
			q = p;
			if( p._value == value )
				return false;
			if( p._value > value )
				p = p._left;
			else
				p = p._right;
		}
		while( p != null );
		// q is the last node visited; the new red node becomes its child on the side where value
		// belongs.
		if( q._value > value )
			p = q._left = new IntSetNode( value );
		else
			p = q._right = new IntSetNode( value );
		p._parent = q;
		_size++;
		// Baum ist in "rotem" Zustand. Jetzt wird er zum Rotschwarzbaum 
		// verbessert. 
		while( q != null && q._red )
		{
			// The loop runs only while the parent q is red, and a red node is never the root, so
			// q._parent exists. This branch handles q as a left child.
			if( q == q._parent._left )
			{
				r = q._parent._right;
				// Red uncle: parent and uncle turn black and the grandparent red, then the check
				// moves two levels up, since the grandparent may now have a red parent.
				if( r != null && r._red )
				{
					// BB-Fall 
					q._red = r._red = false;
					p = q._parent;
					q = p._parent;
					p._red = true;
				}
				else
				{
					//die Knoten p, q und q._parent 
					//bilden ein BS-Dreieck oder eine BS-Linie 
					//diese wird in eine BS-Linie transformiert 
					if( p == q._right )
					{
						// p is a right child, so rotate left at q to put p, q and the grandparent
						// on one line, then swap the roles of p and q.
						q._right = p._left;
						if( p._left != null )
							p._left._parent = q;
						p._left = q;
						p._parent = q._parent;
						q._parent._left = p;
						q._parent = p;
						p = q;
						q = q._parent;
					}
					// jetzt ist q, p,  q._parent eine BS-Linie 
					
					// transformiere die BS-Linie 
					if( q._parent._parent != null )
					{
						// q takes the grandparent's place; if the grandparent was the root, q
						// becomes the new root.
						if( q._parent._parent._left == q._parent )
							q._parent._parent._left = q;
						else
							q._parent._parent._right = q;
					}
					else
					{ // _parent ist root, also nur Rotation   
						_node = q; // root ist q: 

					}
					// Right rotation at the grandparent p with q black and p red; no red-red pair
					// remains, so the loop ends.
					p = q._parent;
					q._red = false;
					p._red = true;
					// q, p ist BS-Linie, also ein einfaches Linksschema 
					p._left = q._right;
					if( q._right != null )
						q._right._parent = p;
					q._right = p;
					q._parent = p._parent;
					p._parent = q;
					break;
				}
				continue;
			}
			// siehe oben: anstelle von right steht jetzt left 
			r = q._parent._left;
			if( r != null && r._red )
			{
				// BB-Fall 
				q._red = r._red = false;
				p = q._parent;
				q = p._parent;
				p._red = true;
			}
			else
			{
				if( p == q._left )
				{
					q._left = p._right;
					if( p._right != null )
						p._right._parent = q;
					p._right = q;
					p._parent = q._parent;
					q._parent._right = p;
					q._parent = p;
					p = q;
					q = q._parent;
				}
				if( q._parent._parent != null )
				{
					if( q._parent._parent._left == q._parent )
						q._parent._parent._left = q;
					else
						q._parent._parent._right = q;
				}
				else
					_node = q;
				p = q._parent;
				q._red = false;
				p._red = true;
				// q, p ist BS-Linie 
				p._right = q._left;
				if( q._left != null )
					q._left._parent = p;
				q._left = p;
				q._parent = p._parent;
				p._parent = q;
				break;
			}
		}
		// die Wurzel ist nun stets schwarz 
		_node._red = false;
		return true;
	}

	// addAll( IntSet s ) fuegt alle Elemente von s in die Menge ein.
	// Falls mind. ein Element von s neu eingefuegt wurde, dann true, sonst false
	// Sonderfall: Falls s null, leer oder this ist, dann false
	public synchronized boolean addAll( IntSet s )
	{
		boolean res = false;

		// With s == this every element is already present, so nothing is added.
		if( s == null || s.size() == 0 || s == this )
			return res;
		IntSetIterator i = s.iterator();
		while( i.hasNext() )
			res |= add( i.next() );
		return res;
	}

	// contains( int ) stellt fest, ob value Element einer Menge ist
	public synchronized boolean contains( int value )
	{
		IntSetNode p;

		if( _node == null )
			return false;
		p = _node;
		do
		{
			if( p._value == value )
				return true;
			if( p._value > value )
				p = p._left;
			else
				p = p._right;
		}
		while( p != null );
		return false;
	}

	// containsAll( IntSet )
	// stellt fest, ob alle Elemente von s in der Menge enthalten sind
	// Falls s == null, dann false
	// Sonderfall: Falls s leer, dann true
	public synchronized boolean containsAll( IntSet s )
	{
		if( s == null)
			return false;

		// Also s != null; s's size is read without locking s, as equals does
		if( s._size == 0 || s == this )
			return true;
		IntSetIterator i = s.iterator();
		while( i.hasNext() )
			if( !contains( i.next() ) )
				return false;
		return true;
	}

	// isSubset( s ) und s.containsAll( this ) sind aequivalent
	// Ist diese Menge eine Teilmenge von s?
	// Falls s == null, dann false
	// Sperrt nur s (in containsAll), damit a.isSubset(b) und b.isSubset(a) sich nicht blockieren
	public boolean isSubset( IntSet s )
	{
		if( s == null)
			return false;
		// Sonderfaelle this == s und s.size() == 0 sind bereits 
		// in containsAll bearbeitet
		return s.containsAll( this );
	}

	// remove( int ) loescht value aus der Menge, falls 
	// value in der Menge enthalten ist. In dem Fall
	// true zurueck. 
	// Falls value nicht geloescht werden konnte, dann false
	// Sonderfall: fuer leere Menge liefert immer false
	public synchronized boolean remove( int value )
	{
		IntSetNode p, // Knoten, der geloescht werden soll 
			q; // Nachfolger von p 
		boolean isLeft;

		if( _node == null )
			return false;
		p = _node;
		do
		{
			if( p._value > value )
				p = p._left;
			else
				if( p._value < value )
					p = p._right;
				else
					break;
		}
		while( p != null );
		if( p == null ) // value nicht in der Baum enthalten 
			return false;
		// With no left child, the right child, possibly null, takes p's place.
		if( p._left == null )
		{
			if( p._parent == null )
			{
				_node = p._right;
				isLeft = true;
			}
			else
			{
				if( p == p._parent._left )
				{
					isLeft = true;
					p._parent._left = p._right;
				}
				else
				{
					isLeft = false;
					p._parent._right = p._right;
				}
			}
			if( p._right != null )
				p._right._parent = p._parent;
			// falls p._red, dann keine Aenderung der Hoehe vom 
			// Unterbaum und daher nicht aendert sich die Schwarzhoehe 
			if( !p._red )
				fixup( p._parent, p._right, isLeft );
		}
		else
			if( p._right == null )
			{
				if( p._parent == null )
				{
					_node = p._left;
					isLeft = true;
				}
				else
				{
					if( p == p._parent._left )
					{
						isLeft = true;
						p._parent._left = p._left;
					}
					else
					{
						isLeft = false;
						p._parent._right = p._left;
					}
				}
				p._left._parent = p._parent;
				// falls p._red, dann keine Aenderung der Hoehe vom 
				// Unterbaum und daher nicht aendert sich die Schwarzhoehe 
				if( !p._red )
					fixup( p._parent, p._left, isLeft );
			}
			else
			{
				// Two children: the in-order successor q has no left child. Its value is copied
				// into p and q is unlinked instead, so p's node stays in the tree.
				q = next( p );
				p._value = q._value;
				if( q._parent == null )
				{
					_node = q._right;
					isLeft = true;
				}
				else
				{
					if( q == q._parent._left )
					{
						isLeft = true;
						q._parent._left = q._right;
					}
					else
					{
						isLeft = false;
						q._parent._right = q._right;
					}
				}
				if( q._right != null )
					q._right._parent = q._parent;
				// Only unlinking a black node lowers a black height and needs fixup.
				if( !q._red )
					fixup( q._parent, q._right, isLeft );
			}
		// Decremented only when the value was found.
		_size--;
		return true;
	}

	// removeAll( IntSet ) loescht alle Elemente aus this Menge, die auch
	// in Menge s enthalten sind
	// Falls s == null, dann false
	// Sonderfall: Falls s leer, dann false
	public synchronized boolean removeAll( IntSet s )
	{
		boolean res = false;

		if( s == null || s.size() == 0 )
			return res;
		IntSetIterator i = s.iterator();
		while( i.hasNext() )
			res |= remove( i.next() ); 
		return res;
	}

	// retain( IntSet s ) entfernt also alle Elemente aus this Menge, die
	// nicht in der Menge s enthalten sind
	// Falls s ist null, dann entferne alle Elemente aus this Menge, dann true
	// Sonderfall: Falls s leer, dann entferne alle Elemente aus this Menge, dann true
	// Sonderfall: Falls s gleich this ist, dann false
	public synchronized boolean retain( IntSet s )
	{
		boolean res = false;

		// A null or empty s clears the set and returns true even if it was already empty.
		if( s == null || s.size() == 0 )
		{
			clear();
			return true;
		}
		
		if( s == this )
			return res;

		IntSetIterator i = iterator();
		while( i.hasNext() )
		{
			if( !s.contains( i.next() ) )
			{
				// loescht das zuletzt gelieferte Element
				i.remove();
				res = true;
			}
		}
		return res;
	}

	// replace( i, j ) entfernt i und fuegt danach j in die Menge ein.
	// Methode liefert true, wenn i entfernt wurde, auch wenn j
	// schon in der Menge enthalten war.
	// Falls remove( i ) nicht erfolgreich (Element i existiert nicht),
	// dann wird j nicht eingefuegt und false geliefert.
	// i == j erlaubt
	public synchronized boolean replace( int i, int j )
	{
		// With i == j the value is removed and added back, and true is returned.
		if( remove( i ) )
		{
			add( j );
			return true;
		}
		return false;
	}

	// toArray() liefert die Elemente der Menge als Feld von int zurueck,
	// in aufsteigender Reihenfolge
	public synchronized int[] toArray()
	{
		int j;
		// The array length relies on _size matching the node count.
		int[] res = new int[ size() ];
		j = 0;
		IntSetIterator i = iterator();
		while( i.hasNext() )
			res[ j++ ] = i.next();
		return res;
	}

	// iterator() liefert den Anfang des Iterators zurueck
	@Override public IntSetIterator iterator()
	{
		return new IntSetIterator( this );
	}

	public IntSet( IntSet r )
	{
		// Rebuilds the node structure with the same values and colors, and the root keeps a null
		// parent. A null r throws NullPointerException.
		_size = r._size;
		if( r._node != null )
		{
			// nodeClone overwrites the value and color of this node.
			_node = new IntSetNode( 0 );
			r._node.nodeClone( _node );
		}
	}

	// clone() erzeugt Kopie der Menge
	@Override public synchronized Object clone()
	{
		return new IntSet( this );
	}

	// toString() liefert die Elemente der Menge in Mengenschreibweise
	@Override public synchronized String toString()
	{
		boolean first = true;
		StringBuffer st = new StringBuffer( "{" );
		IntSetIterator i = iterator();
		while( i.hasNext() )
		{
			if( !first )
				st.append( ", " );
			st.append( i.next() );
			first = false;
		}
		st.append( "}" );
		return st.toString();
	}
 
	// equals(Object) stellt fest, dass beide Mengen die gleiche Anzahl 
	// von Elementen besitzen und dass die Elemente in aufsteigender
	// Reihenfolge paarweise uebereinstimmen.
	// Die Baumstruktur spielt dabei keine Rolle.
	@Override public synchronized boolean equals( Object o )
	{
		if( !(o instanceof IntSet) )
			return false;
		IntSet r = (IntSet)o;
		// Sizes are compared first, so the pairwise walk below can advance q without checking it
		// for null.
		if( _size != r._size )
			return false;
		if( r == this )
			return true;
		
		IntSetNode p = minNode(), q = r.minNode();
		while( p != null )
		{
			if( p._value != q._value )
				return false;
			p = next( p );
			q = r.next( q );
		}
		return true;
	}

	// Hashcode ist die Summe der Elemente, unabhaengig von der Baumstruktur
	@Override public synchronized int hashCode()
	{
		// Sum with int overflow wrapping, e.g. {1, 2, 3} gives 6. Equal sets give the same sum
		// whatever their tree shape.
		int res = 0;

		if( _node == null )
			return res;
		for( IntSetNode p = minNode(); p != null; p = next( p ) )
			res += p._value;
		return res;
	}

	public static IntSet singleton( int i )
	{
		return new IntSet( i );
	}

	public static IntSet union( IntSet s1, IntSet s2 )
	{
		// s1 must not be null; a null s2 just leaves a copy of s1.
		IntSet res = new IntSet( s1 );
		res.addAll( s2 );
		return res;
	}

	public static IntSet intersection( IntSet s1, IntSet s2 )
	{
		// A null or empty s2 yields an empty set.
		IntSet res = new IntSet( s1 );
		res.retain( s2 );
		return res;
	}

	public static IntSet difference( IntSet s1, IntSet s2 )
	{
		IntSet res = new IntSet( s1 );
		res.removeAll( s2 );
		return res;
	}
	
	public static IntSet symDifference( IntSet s1, IntSet s2 )
	{
		// Elements in exactly one of the sets, e.g. {1, 2} and {2, 3} give {1, 3}.
		IntSet res = difference( s1, s2 );
		res.addAll( difference( s2, s1 ) );
		return res;
	}

	// max() liefert das max Element;
	// Achtung. Wenn bei leerer Menge max() aufgerufen wird, so
	// wird Integer.MIN_VALUE zurueckgeliefert
	public int max()
	{
		// Not synchronized. A set whose largest element is Integer.MIN_VALUE returns the same
		// value as an empty set.
		if( _node == null )
			return Integer.MIN_VALUE;
		return maxNode()._value;
	}

	// min() liefert das min Element;
	// Achtung. Wenn bei leerer Menge min() aufgerufen wird, so
	// wird Integer.MAX_VALUE zurueckgeliefert
	public int min()
	{
		if( _node == null )
			return Integer.MAX_VALUE;
		return minNode()._value;
	}
	
	// Z.B. Menge = { 1, 2, 3 },
	// set.numberNotGreater( 10 ) ergibt 3,
	// da 1, 2 und 3 nicht groesser als 10 sind
	// set.numberNotGreater( 1 ) ergibt 1,
	// da 1 nicht groesser als 1 ist
	// set.numberNotGreater( 0 ) ergibt 0,
	// da in der Menge kein Element nicht groesser als 0 ist
	public int numberNotGreater( int n )
	{
		// Walks upward from the smallest element and stops at the first one above n, so the cost
		// grows with the count.
		IntSetNode p = minNode();
		int c = 0;
		for( ; p != null && p._value <= n; p = next( p ), ++c )
			{};
		return c;
	}

	// Z.B. Menge = { 1, 2, 3 } ergibt set.numberNotLess( 1 ) == 3,
	// da 1, 2 und 3 nicht kleiner als 1 sind
	// set.numberNotLess( 3 ) == 1,
	// da nur 3 nicht kleiner als 3 ist
	// set.numberNotLess( 4 ) == 0,
	// da in der Menge kein Element nicht kleiner als 4 ist
	public int numberNotLess( int n )
	{
		IntSetNode p = maxNode();
		int c = 0;
		for( ; p != null && p._value >= n; p = prev( p ), ++c )
			{};
		return c;
	}

	// Leere Menge als this ergibt Integer.MIN_VALUE
	// fuer set.maxNotGreater( 10 ) bei { 1, 2, 3 } ergibt 3,
	// da 3 die groesste Zahl in der Menge ist, die nicht groesser als 10 ist
	// fuer set.maxNotGreater( 1 ) bei    { 1, 2, 3 } ergibt 1,
	// da 1 die groesste Zahl in der Menge ist, die nicht groesser als 1 ist
	// fuer set.maxNotGreater( 0 ) bei { 1, 2, 3 } ergibt Integer.MIN_VALUE,
	// da kein Element der Menge nicht groesser als 0 ist
	public int maxNotGreater( int n )
	{
		if( _node == null )
			return Integer.MIN_VALUE;
		// q ends as the last node on the search path, whose value is the nearest one above or
		// below n. If it lies above n, its predecessor is the answer. E.g. {1, 2, 3} with n = 0:
		// the path ends at 1, which has no predecessor, giving Integer.MIN_VALUE.
		IntSetNode p = _node, q;
		do
		{
			if( p._value == n )
				return n;
			if( p._value > n )
			{
				q = p;
				p = p._left;
			}
			else
			{
				q = p;
				p = p._right;
			}
		}
		while( p != null );
		if( q._value > n )
		{
			q = prev( q );
			if( q == null )
				return Integer.MIN_VALUE;
			else
				return q._value;
		}
		else
			return q._value;
	}

	// Leere Menge als this ergibt Integer.MAX_VALUE
	// fuer set.minNotLess( 10 ) bei   { 1, 2, 3 } ergibt Integer.MAX_VALUE,
	// da kein Element der Menge nicht kleiner als 10 ist
	// fuer set.minNotLess( 1 ) bei    { 1, 2, 3 } ergibt 1,
	// da 1 die kleinste Zahl in der Menge ist, die nicht kleiner als 1 ist
	// fuer set.minNotLess( 0 ) bei { 1, 2, 3 } ergibt 1,
	// da 1 die kleinste Zahl in der Menge ist, die nicht kleiner als 0 ist
	public int minNotLess( int n )
	{
		if( _node == null )
			return Integer.MAX_VALUE;
		// Mirror of maxNotGreater, e.g. {1, 2, 3} with n = 10: the path ends at 3, which is below
		// 10 and has no successor, giving Integer.MAX_VALUE.
		IntSetNode p = _node, q;
		do
		{
			if( p._value == n )
				return n;
			if( p._value > n )
			{
				q = p;
				p = p._left;
			}
			else
			{
				q = p;
				p = p._right;
			}
		}
		while( p != null );
		if( q._value < n )
		{
			q = next( q );
			if( q == null )
				return Integer.MAX_VALUE;
			else
				return q._value;
		}
		else
			return q._value;
	}

	// die folgenden Methoden sind nicht synchronisiert
	protected IntSetNode find( int value )
	{
		// Returns the node holding value, or null.
		if( _node == null )
			return null;
		IntSetNode p = _node;
		do
		{
			if( p._value > value )
				p = p._left;
			else
				if( p._value < value )
					p = p._right;
				else
					return p;
		}
		while( p != null );
		return p;
	}

	/**
	 * Same deletion as remove(int) for a node p of this tree. With two children the successor's
	 * node is unlinked, and p then holds the successor's value.
	 */
	protected void remove( IntSetNode p )
	{
		boolean isLeft;
		if( p._left == null )
		{
			if( p._parent == null )
			{
				_node = p._right;
				isLeft = true;
			}
			else
			{
				if( p == p._parent._left )
				{
					isLeft = true;
					p._parent._left = p._right;
				}
				else
				{
					isLeft = false;
					p._parent._right = p._right;
				}
			}
			if( p._right != null )
				p._right._parent = p._parent;
			// falls p._red, dann keine Aenderung der Hoehe vom 
			// Unterbaum und daher nicht aendert sich die Schwarzhoehe 
			if( !p._red )
				fixup( p._parent, p._right, isLeft );
		}
		else
			if( p._right == null )
			{
				if( p._parent == null )
				{
					_node = p._left;
					isLeft = true;
				}
				else
				{
					if( p == p._parent._left )
					{
						isLeft = true;
						p._parent._left = p._left;
					}
					else
					{
						isLeft = false;
						p._parent._right = p._left;
					}
				}
				p._left._parent = p._parent;
				// falls p._red, dann keine Aenderung der Hoehe vom 
				// Unterbaum und daher nicht aendert sich die Schwarzhoehe 
				if( !p._red )
					fixup( p._parent, p._left, isLeft );
			}
			else
			{
				IntSetNode q = next( p );
				p._value = q._value;
				if( q._parent == null )
				{
					_node = q._right;
					isLeft = true;
				}
				else
				{
					if( q == q._parent._left )
					{
						isLeft = true;
						q._parent._left = q._right;
					}
					else
					{
						isLeft = false;
						q._parent._right = q._right;
					}
				}
				if( q._right != null )
					q._right._parent = q._parent;
				if( !q._red )
					fixup( q._parent, q._right, isLeft );
			}
		_size--;
	}
	protected IntSetNode minNode()
	{
		if( _node == null )
			return null;
		return _node.minimum();
	}
	protected IntSetNode maxNode()
	{
		if( _node == null )
			return null;
		return _node.maximum();
	}
	/**
	 * In-order successor: the leftmost node of the right subtree, else the first ancestor reached
	 * from a left child; null after the maximum.
	 */
	protected IntSetNode next( IntSetNode p )
	{
		if( p._right != null )
			return p._right.minimum();
		while( p._parent != null && p == p._parent._right )
			p = p._parent;
		return p._parent;
	}
	/**
	 * In-order predecessor, mirror of next(); null before the minimum.
	 */
	protected IntSetNode prev( IntSetNode p )
	{
		if( p._left != null )
			return p._left.maximum();
		while( p._parent != null && p == p._parent._left )
			p = p._parent;
		return p._parent;
	}
	// Methode stellt Rot-Sch.-Baumeigenschaft wieder her.
	// Es wird angenommen, dass Rot-Sch.-Baumeigenschaft evtl. auf der
	// Schwarzhoehe-Eigenschaft verletzt ist.
	// q ist der Knoten, dessen Unterbaum in der Schwarzhoehe verringert
	// worden ist, p sein Elternknoten, isLeft gibt an, ob q linkes Kind ist.
	protected void fixup( IntSetNode p, IntSetNode q, boolean isLeft )
	{
		// q may be null, since a null leaf counts as black. The loop ends when q is red or the
		// root is passed, and the final q is painted black.
		IntSetNode w, v;
		while( p != null && ( q == null || !q._red ) )
		{
			if( isLeft )
			{
				// The sibling w is not null here, because its side has a black height at least one
				// greater than q's.
				w = p._right;
				// Red sibling: recolor and rotate at p so that the new sibling is black.
				if( w._red )
				{
					w._red = false;
					p._red = true;
					rotate( true, p );
					w = p._right;
				}
				v = w._left;
				// w's far child is black. If the near child v is red, rotating at w makes it w's
				// red far child.
				if( w._right == null || !w._right._red )
				{
					if( v != null && v._red )
					{
						w._red = true;
						v._red = false;
						rotate( false, w );
						w = v;
						v = v._left;
					}
					else
					{
						// Both children of w are black: w turns red and the deficit moves up to p.
						w._red = true;
						q = p;
						p = p._parent;
						if( p == null )
						{
							isLeft = true;
							continue;
						}
						isLeft = q == p._left;
						continue;
					}
				}
				// Far child red: recolor and rotate at p, which restores the black heights. p =
				// null ends the loop and q = _node makes the root black.
				w._red = p._red;
				p._red = false;
				if( w._right != null )
					w._right._red = false;
				rotate( true, p );
				p = null;
				q = _node;
			}
			else
			{
				// Mirror case: q is the right child.
				w = p._left;
				if( w._red )
				{
					w._red = false;
					p._red = true;
					rotate( false, p );
					w = p._left;
				}
				v = w._right;
				if( w._left == null || !w._left._red )
				{
					if( v != null && v._red )
					{
						// 2 Kinder von w sind ungleich farbig
						w._red = true;
						v._red = false;
						rotate( true, w );
						w = v;
						v = v._right;
					}
					else
					{
						// Beide Kinder von w sind Schwarz
						w._red = true;
						q = p;
						p = p._parent;
						if( p == null )
						{
							isLeft = true;
							continue;
						}
						isLeft = q == p._left;
						continue;
					}
				}
				w._red = p._red;
				p._red = false;
				if( w._left != null )
					w._left._red = false;
				rotate( false, p );
				p = null;
				q = _node;
			}
		}
		if( q != null )
			q._red = false;
	}
	// rotate( left, x ) dreht Unterbaum mit Knoten x
	// in Linksrichtung ( left == true ),
	// bzw. in Rechtsrichtung ( left == false)
	//
	// Linksrichtung:
	//          x                         y
	//         / \                       / \
	//        a   y       ==>           x   c
	//           / \                   / \
	//          b   c                 a   b
	//
	// Rechtsrichtung:
	//         x                        y
	//        / \                      / \
	//       y   a        ==>         c   x
	//      / \                          / \
	//     c   b                        b   a
	//
	protected void rotate( boolean left, IntSetNode x )
	{
		IntSetNode y;

		// A left rotation requires x._right != null and a right rotation x._left != null. When x
		// was the root, _node is updated.
		if( left )
		{
			y = x._right;

			x._right = y._left;
			if( y._left != null )
				y._left._parent = x;

			y._parent = x._parent;
			if( x._parent != null )
			{
				if( x == x._parent._left )
					x._parent._left = y;
				else
					x._parent._right = y;
			}
			else
				_node = y;
			y._left = x;
			x._parent = y;
		}
		else
		{
			y = x._left;

			x._left = y._right;
			if( y._right != null )
				y._right._parent = x;

			y._parent = x._parent;
			if( x._parent != null )
			{
				if( x == x._parent._left )
					x._parent._left = y;
				else
					x._parent._right = y;
			}
			else
				_node = y;
			y._right = x;
			x._parent = y;
		}
	}  
	private static class IntSetNode
	{
		IntSetNode _left = null, _right = null, _parent = null;
	
		int _value = 0;
		/**
		 * New nodes start red, as insertion expects.
		 */
		boolean _red = true;

		IntSetNode( int value )
		{
			_value = value;
		}

		@Override public int hashCode()
		{
			// Not used by the IdentityHashMap in Checker, which hashes by identity.
			return _value + ( _red ? 0 : 1139 )
					  + ( _parent == null ? 0 : 67547 )
					  + ( _left == null ? 0 : 132381 )
					  + ( _right == null ? 0 : 541873 );
		}

		IntSetNode minimum()
		{
			IntSetNode p;

			for( p = this; p._left != null; p = p._left );
			return p;
		}

		IntSetNode maximum()
		{
			IntSetNode p;

			for( p = this; p._right != null; p = p._right );
			return p;
		}

		/**
		 * Deep copy into the existing node n, and each child gets n as its parent. Recursion depth
		 * equals the tree height.
		 */
		void nodeClone( IntSetNode n )
		{
			n._value = _value;
			n._red = _red;

			if( _left != null )
			{
				n._left = new IntSetNode( 0 );
				n._left._parent = n;
				_left.nodeClone( n._left );
			}

			if( _right != null )
			{
				n._right = new IntSetNode( 0 );
				n._right._parent = n;
				_right.nodeClone( n._right );
			}
		}
	}

	// Checker prueft die Invarianten der Rotschwarzbaeume,
	// die Menge darstellen
	public static class Checker
	{
		public static boolean checkInvariants( IntSet s )
		{
			if( s._node == null )
			{
				if( s._size == 0 )
					return true;
				return false;
			}
			// Cycles are checked first so that the later recursive checks surely terminate.
			if( checkForCycles( s._node ) 
				&& checkTreeStructure( s._node )
				&& checkSize( s._node, s._size )
				&& checkColors( s._node )
				&& checkEqualityOfBlackHeights( s._node ) )
			{
				return true;
			}
			return false;
		}

		// Liefert false, falls Zyklen in Baumstruktur vorkommen
		private static boolean checkForCycles( IntSetNode n )
		{
			IdentityHashMap<IntSetNode, Object> m =
					new IdentityHashMap<IntSetNode, Object>();
			return checkForCyclesAndFill( n, m );
		}

		//rekursive Suche nach Zyklen
		private static boolean checkForCyclesAndFill
							( IntSetNode n,
							  IdentityHashMap<IntSetNode, Object> m )
		{
			boolean result = true;
			
			if( m.containsKey( n ) )
			{
				// n ist schon bekannt
				return false;
			}
			
			// Each node is recorded before descending; meeting it again means a cycle or a shared
			// subtree.
			m.put( n, null );
			if( n._left != null )
				result = checkForCyclesAndFill( n._left, m );
			
			if( !result )
				return false;

			if( n._right != null )
				result = checkForCyclesAndFill( n._right, m );
			
			return result;
		}

		// Methode prueft rekursiv, ob in der Baumstruktur nur Baumkanten
		// vorkommen (keine Nichtbaumkanten)
		private static boolean checkTreeStructure( IntSetNode n )
		{
			// The root must have no parent.
			if( n._parent != null )
				return false;

			return checkForIncorrectBackReferences( n );
		}

		//rekursive Suche nach Nichtbaumkanten
		private static boolean checkForIncorrectBackReferences( IntSetNode n )
		{
			boolean result = true;

			if( n._left != null && n._left._parent != n )
				return false;

			if( n._left != null )
				result = checkForIncorrectBackReferences( n._left );

			if( !result )
				return false;

			if( n._right != null && n._right._parent != n )
				return false;

			if( n._right != null )
				result = checkForIncorrectBackReferences( n._right );

			return result;
		}

		// Methode prueft, dass die Zahl der Knoten gleich ist wie in size
		private static boolean checkSize( IntSetNode n, int size )
		{
			if( countNumberOfNodes( n ) == size )
				return true;
			return false;
		}

		// rekursive Bestimmung der Zahl der Knoten
		private static int countNumberOfNodes( IntSetNode n )
		{
			int res = 1;

			if( n._left != null )
				res += countNumberOfNodes( n._left );

			if( n._right != null)
				res += countNumberOfNodes( n._right );

			return res;
		}

		// Methode prueft mit Hilfe von rekursiver Tiefensuche
		// das Verbot roter Kinder roter Knoten
		private static boolean checkColors( IntSetNode n )
		{
			boolean result = true;

			if( n._red && n._left != null && n._left._red)
				return false;

			if( n._left != null )
				result = checkColors( n._left );

			if( !result )
				return false;

			if( n._red && n._right != null && n._right._red )
				return false;

			if( n._right != null )
				result = checkColors( n._right );

			return result;
		}

		// Methode prueft durch eigentliche Operation checkBlackHeights
		// ob fuer jeden Knoten die Gleichheit der Schwarzhoehen vom
		// linken und rechten Teilbaum gilt
		private static boolean checkEqualityOfBlackHeights( IntSetNode n )
		{
			IdentityHashMap<IntSetNode, Integer> m =
						new IdentityHashMap<IntSetNode, Integer>();
			countBlackHeights( n, m );
			return checkBlackHeights( n, m );
		}

		// Berechnet Schwarzhoehen und speichert sie in einer Map
		// " Knoten->Schwarzhoehe "
		private static int countBlackHeights( IntSetNode n,
									  IdentityHashMap<IntSetNode, Integer> m )
		{
			// A missing child counts as height 1, e.g. a black leaf stores 2 and a red leaf 1.
			// With one child the child's height is ignored here, and checkBlackHeights requires it
			// to be 1.
			int r = 1;

			if( n._left == null && n._right == null )
			{
				// n ist Blatt
				r += n._red ? 0 : 1;
				m.put( n, new Integer( r ) );
				return r;
			}

			if( n._left == null )
			{
				// nur right
				countBlackHeights( n._right, m );
				r += n._red ? 0 : 1;
				m.put( n, new Integer( r ) );
				return r;
			}

			if( n._right == null )
			{
				// nur left
				countBlackHeights( n._left, m );
				r += n._red ? 0 : 1;
				m.put( n, new Integer( r ) );
				return r;
			}

			// With two children the left height is used, and checkBlackHeights requires it to
			// equal the right one.
			r = countBlackHeights( n._left, m );
			countBlackHeights( n._right, m );
			r += n._red ? 0 : 1;
			m.put( n, new Integer( r ) );

			return r;
		}

		// Methode prueft berechnete Schwarzhoehen
		private static boolean checkBlackHeights
							( IntSetNode n,
							  IdentityHashMap<IntSetNode, Integer> m )
		{
			// n ist Blatt
			if( n._left == null && n._right == null )
				return true;
			if( n._left == null )
			{
				if( m.get( n._right ).intValue() != 1 )
					return false;
				return checkBlackHeights( n._right, m );
			}
			if( n._right == null )
			{
				if( m.get( n._left ).intValue() != 1 )
					return false;
				return checkBlackHeights( n._left, m );
			}
			// n hat zwei Nachfolger
			if( m.get( n._left ).intValue() != m.get( n._right ).intValue() )
				return false;

			// pruefe beide Unterbaeume
			if( checkBlackHeights( n._left, m )
				&& checkBlackHeights( n._right, m ) )
			{
				return true;
			}
			return false;
		}
	}
}
