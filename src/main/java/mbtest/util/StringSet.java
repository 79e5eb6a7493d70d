/*
 * Keeps a sorted set of distinct strings in a red-black tree ordered by String.compareTo. add and
 * remove first do an ordinary binary-search-tree insert or unlink. They then restore the red-black
 * colour rules: add uses inline rotations, and remove goes through fixup and rotate. The root
 * _node and the count _size are shared state that every mutator keeps in step. ToString, equals,
 * hashCode, toArray and the iterator all start at minNode and step with next, so they visit values
 * in ascending order.
 */
package mbtest.util;

import java.util.Iterator;
import java.util.Objects;

public class StringSet
  implements Iterable<String>
{
  /**
   * A tree node holding one value, with links to both children and to its parent; new nodes start
   * red, as insertion requires.
   */
  protected class StringSetNode {
    public StringSetNode _left = null;
    public StringSetNode _right = null;
    public StringSetNode _parent = null;
    public String _value = null;
    public boolean _red = true; // if true , means that the color of the node is red, otherwise is black.

    public StringSetNode(String value) {
      _value = value;
    }

    /**
     * Follows left links to the smallest value in this subtree, which is the node itself when it
     * has no left child.
     */
    public StringSetNode minimum() {
      StringSetNode p;
      for (p = this; p._left != null; p = p._left);
      return p;
    }

    public StringSetNode maximum() {
      StringSetNode p;
      for (p = this; p._right != null; p = p._right);
      return p;
    }

    /**
     * Deep-copies this subtree into n, which the caller has already allocated. Each child copy is
     * created with a null value and filled in by the recursive call. Its parent link points at the
     * copy, so next and prev work on the new tree.
     */
    public void nodeClone(StringSetNode n)
    {
      n._value= _value;
      n._red = _red;
      if (_left != null) {
        n._left = new StringSetNode(null);
        n._left._parent = n;
        _left.nodeClone(n._left);
      }
      if (_right != null) {
        n._right = new StringSetNode(null);
        n._right._parent = n;
        _right.nodeClone(n._right);
      }
    }
  }
  /**
   * Root of the tree, null when the set is empty; rotate, add and remove replace it when the top
   * node changes.
   */
  StringSetNode _node = null;
  /**
   * Number of stored values; toArray and equals rely on it matching the node count.
   */
  int _size = 0;

  /**
   * Walks the set in ascending order, offering both a hasNext/next pair and a moveNext/value pair;
   * next holds the node still to be returned and current the last one returned.
   */
  public class StringSetIterator
    implements Iterator<String>
  {
    private StringSet base = null;
    private StringSetNode current = null;
    private StringSetNode next = null;

    public StringSetIterator(StringSet s) {
      base = s;
      // A null set leaves next null, so the iterator is empty from the start.
      if (s != null)
        next = base.minNode();
    }

    public StringSetIterator(StringSetIterator s) {
      base = s.base;
      current = s.current;
      next = s.next;
    }

    /**
     * Copies the position but shares the set, so the two iterators then advance independently.
     */
    @Override
    public Object clone() { return new StringSetIterator(this); }

    /**
     * Valid only after moveNext returned true or next returned a value; before that current is
     * null.
     */
    public String value() { return current._value; }

    public boolean moveNext() {
      if (next == null)
        return false;
      current = next;
      next = base.next(next);
      return true;
    }

    @Override
    public boolean hasNext() {
      if (next != null)
        return true;
      return false;
    }

    @Override
    public String next() {
      // At the end this returns null instead of throwing, so callers must check hasNext first.
      if (next == null) 
        return null;
      current = next;
      next = base.next(next);
      return current._value;
    }

    @Override
    public void remove() {
      // Current moves to the predecessor before removal, so value() afterwards gives the element
      // before the removed one. A removed node with at most one child is unlinked, and next still
      // points at the successor node.
      String v = current._value;
      StringSetNode p = current;
      current = base.prev(current);
      base.remove(v);
      // With two children p stays in the tree and now holds the successor's value.
      if (!v.equals(p._value))
        next = p;
    }
  }

  public StringSet() {}

  /**
   * Builds text like {a, b, c} in ascending order; the first value has no leading separator and an
   * empty set gives {}.
   */
  public String ToString() {
    StringBuffer st = new StringBuffer("{");
    StringSetNode n = minNode();
    if (n != null) {
      st.append(n._value);
      n = next(n);
    }
    for (; n != null; n = next(n)) {
      st.append(", ");
      st.append(n._value);
    }
    st.append("}");
    return st.toString();
  }

  /**
   * For a left rotation, x's right child y takes x's place under x's parent or as root, y's left
   * subtree becomes x's right subtree, and x becomes y's left child; the right rotation mirrors
   * this. The child on the rotating side must not be null, and in-order order is unchanged.
   */
  void rotate(boolean left, StringSetNode x)
  {
    if (left) {// Rotate left operation
      StringSetNode y = x._right;
      // Establish x._right link
      x._right = y._left;
      if (y._left != null)
        y._left._parent = x;
      // Establish y.parent link
      y._parent = x._parent;
      if (x._parent != null) {
        if (x == x._parent._left)
          x._parent._left = y;
        else
          x._parent._right = y;
      } else
        _node = y;
      // Link x and y and y and x
      y._left = x;
      x._parent = y;
    }
    else {// Rotate right operation
      StringSetNode y = x._left;
      // Establish x._left link
      x._left = y._right;
      if (y._right != null)
        y._right._parent = x;
      // Establish y.parent link
      y._parent = x._parent;
      if (y._parent != null) {
        if (x == x._parent._left)
          x._parent._left = y;
        else
          x._parent._right = y;
      } else
        _node = y;
      // Link x and y and y and x
      y._right = x;
      x._parent = y;
    }
  }

  /**
   * A positive compareTo means the node's value sorts after the target, so the search goes left.
   */
  public boolean contains(String value) {
    if (_node == null)
      return false;
    StringSetNode p = _node;
    do {
      int c = p._value.compareTo(value);
      if (c == 0)
        return true;
      else if (c > 0)
        p = p._left;
      else
        p = p._right;
    } while (p != null);
    return false;
  }

  StringSetNode minNode() {
    if (_node == null)
      return null;
    return _node.minimum();
  }

  public String min() {
    if (_node == null)
      return null;
    return minNode()._value;
  }

  StringSetNode maxNode() {
    if (_node == null)
      return null;
    return _node.maximum();
  }

  public String max() {
    if (_node == null)
      return null;
    return maxNode()._value;
  }

  /**
   * Without a right subtree, this climbs while p is a right child; the parent first reached from
   * its left side is the successor, and null means p was the largest. For a tree b with children a
   * and c, next(a) returns b, and next(c) climbs to b, whose parent is null.
   */
  StringSetNode next(StringSetNode p) {
    if (p._right != null)
      return p._right.minimum();
    while (p._parent != null && p == p._parent._right)
      p = p._parent;
    return p._parent;
  }

  /**
   * Mirror of next: the in-order predecessor, or null before the smallest value.
   */
  StringSetNode prev(StringSetNode p) {
    if (p._left != null)
      return p._left.maximum();
    while (p._parent != null && p == p._parent._left)
      p = p._parent;
    return p._parent;
  }

  /**
   * Returns false and leaves the tree unchanged when the value is already present. Otherwise the
   * value becomes a black root or a red leaf whose red-red conflicts are repaired upwards.
   */
  public boolean add(String value) {
    if (_node == null) {
      _node = new StringSetNode(value);
      _node._red = false;
      _size++;
      return true;
    }
    StringSetNode p = _node, q;
    do {
      q = p;
      int c = p._value.compareTo(value);
      if (c == 0) return false;
      else if (c > 0) p = p._left;
      else p = p._right;
    } while (p != null);
    // q is the last non-null node on the search path, so comparing again picks the empty child
    // slot the search fell out of.
    if (q._value.compareTo(value) > 0)
      p = q._left = new StringSetNode(value);
    else
      p = q._right = new StringSetNode(value);
    p._parent = q;
    _size++;
    // At this point a new node has been added with a RED color.
    while (q != null && q._red) { // ---- Rebalanced time ----
      if (q == q._parent._left) {
        StringSetNode r = q._parent._right;
        // Red uncle: parent and uncle turn black and the grandparent red, keeping black heights
        // equal. The check then repeats two levels up, because the grandparent may now have a red
        // parent.
        if (r != null && r._red) { // ***** Case 1 *****
          q._red = false;
          r._red = false;
          q._parent._red = true;
          p = q._parent;
          q = p._parent; // -----------> End Case 1
        } else {
          // The new node is an inner grandchild; an inline left rotation on q turns it into the
          // outer case, with p and q swapping roles.
          if (p == q._right) { // ***** Case 2 *****
            q._right = p._left;
            if (p._left != null)
              p._left._parent = q;
            p._left = q;
            p._parent = q._parent;
            q._parent._left = p;
            q._parent = p; // End Rotate left
            p = q;
            q = q._parent; // -----------> End Case 2
          }
          // *****Case 3*****
          if (q._parent._parent != null) {
            if (q._parent._parent._left == q._parent)
              q._parent._parent._left = q;
            else
              q._parent._parent._right = q;
          } else
            _node = q;
          q._red = false;
          q._parent._red = true;
          q._parent._left = q._right;
          if (q._right != null)
            q._right._parent = q._parent;
          q._right = q._parent;
          q._parent = q._parent._parent;
          q._right._parent = q; // -------------------------> END Case 3
          return true;
        }
      } else {
        // Mirror of the branch above with left and right swapped.
        StringSetNode r = q._parent._left;
        if (r != null && r._red) { // ***** Case 1 *****
          q._red = false;
          r._red = false;
          q._parent._red = true;
          p = q._parent;
          q = p._parent; // -----------> End Case 1
        } else {
          if (p == q._left) { // ***** Case 2 *****
            q._left = p._right;
            if (p._right != null) p._right._parent = q;
            p._right = q;
            p._parent = q._parent;
            q._parent._right = p;
            q._parent = p; // End Rotate right
            p = q;
            q = q._parent; // -----------> End Case 2
          }
          // Enter in case 3
          // *****Case 3*****
          if (q._parent._parent != null) {
            if (q._parent._parent._left == q._parent)
              q._parent._parent._left = q;
            else
              q._parent._parent._right = q;
          } else
            _node = q;
          q._red = false;
          q._parent._red = true;
          q._parent._right = q._left;
          if (q._left != null) q._left._parent = q._parent;
          q._left = q._parent;
          q._parent = q._parent._parent;
          q._left._parent = q; // -------------------------> END Case 3
          return true;
        }
      }
    }
    // The root must be BLACK
    _node._red = false;
    return true;
  }

  /**
   * A node with at most one child is replaced by that child. A node with two children takes its
   * successor's value, and the successor, which has no left child, is unlinked instead. Only
   * unlinking a black node breaks black heights, so only then is fixup called.
   */
  public boolean remove(String value) {
    if (_node == null)
      return false;
    StringSetNode p = _node;
    // Stage 1: Simple
    // deletion------------------------------------------------
    do {
      int c = p._value.compareTo(value);
      if (c > 0)
        p = p._left;
      else if (c < 0)
        p = p._right;
      else
        break; // p is the node to be deleted
    } while (p != null);
    if (p == null)
      return false;
    // Side of its parent the unlinked node hung on; fixup needs it because the replacing child may
    // be null and cannot then be matched against the parent's links.
    boolean isLeft;
    if (p._left == null) { // ----- Case 1
      if (p._parent == null) {
        _node = p._right;
        isLeft = true;
      } else if (p == p._parent._left) {
        p._parent._left = p._right;
        isLeft = true;
      } else {
        p._parent._right = p._right;
        isLeft = false;
      }
      if (p._right != null)
        p._right._parent = p._parent;
      // Verify and correc color -----
      // ----- case 1.1
      if (!p._red)
        fixup(p._parent, p._right, isLeft);
      // ----- case 1.1 --------- end 1.1 -----
      // ----- case 1 --------- end ----
    } else if (p._right == null) { // ----- Case 2
      if (p._parent == null) {
        _node = p._left;
        isLeft = true;
      } else if (p == p._parent._left) {
        p._parent._left = p._left;
        isLeft = true;
      } else {
        p._parent._right = p._left;
        isLeft = false;
      }
      p._left._parent = p._parent;
      if (!p._red)
        fixup(p._parent, p._left, isLeft);
      // ----- case 2 --------- end ----
    } else { // ----- Case 3
      // p keeps its place and colour and only its value changes, which the iterator's remove
      // relies on.
      StringSetNode q = next(p);
      p._value = q._value;
      // Correc links -----
      if (q._parent == null) {
        _node = q._right;
        isLeft = true;
      } else if (q == q._parent._left) {
        q._parent._left = q._right;
        isLeft = true;
      } else {
        q._parent._right = q._right;
        isLeft = false;
      }
      if (q._right != null) q._right._parent = q._parent;
      if (!q._red) fixup(q._parent, q._right, isLeft);
      // ----- case 3 --------- end ----
    }
    _size--;
    return true;
  }

  /**
   * Repairs a missing black at q, the child that replaced an unlinked black node under parent p,
   * on the side given by isLeft. The black-height rule ensures the sibling w is not null while the
   * deficit remains.
   */
  void fixup(StringSetNode p, StringSetNode q, boolean isLeft) {
    while (p != null && (q == null || !q._red)) {
      if (isLeft) {
        StringSetNode w = p._right;
        // A red sibling is turned black by recolouring and rotating at p, giving a black sibling
        // for the cases below.
        if (w._red) { // ---- Case 1 ----
          w._red = false;
          p._red = true;
          rotate(true, p); // Rotate left
          w = p._right;
        }
        StringSetNode v = w._left;
        // Far child of the sibling red: one rotation at p plus recolouring restores all black
        // heights. q becomes the root and p becomes null, which ends the loop and blackens the
        // root.
        if (w._right != null && w._right._red) { // ---- Case 4 ----
          w._red = p._red;
          p._red = false;
          if (w._right != null) w._right._red = false;
          rotate(true, p); // Rotate left
          q = _node;
          p = null;
        } else if (v != null && v._red) { // ---- Case 3 ----
          w._red = true;
          v._red = false;
          rotate(false, w); // Rotate right
          w = v;
          v = v._left; // Enter to Case 4
          w._red = p._red;
          p._red = false;
          if (w._right != null) w._right._red = false;
          rotate(true, p); // Rotate left
          q = _node;
          p = null;
        } else { // ---- Case 2 ----
          w._red = true;
          q = p;
          p = p._parent;
          isLeft = (p == null) ? true : (q == p._left);
        }
      } else {
        StringSetNode w = p._left;
        if (w._red) { // ---- Case 1 ----
          w._red = false;
          p._red = true;
          rotate(false, p); // Rotate right
          w = p._left;
        }
        StringSetNode v = w._right;
        if (w._left != null && w._left._red) { // ---- Case 4 ----
          w._red = p._red;
          p._red = false;
          if (w._left != null) w._left._red = false;
          rotate(false, p); // Rotate right
          q = _node;
          p = null;
        } else if (v != null && v._red) { // ---- Case 3 ----
          w._red = true;
          v._red = false;
          rotate(true, w); // Rotate left
          w = v;
          v = v._right; // Enter to case 4
          w._red = p._red;
          p._red = false;
          if (w._left != null) w._left._red = false;
          rotate(false, p); // Rotate right
          q = _node;
          p = null;
        } else { // ---- Case 2 ----
          w._red = true;
          q = p;
          p = p._parent;
          isLeft = (p == null) ? true : (q == p._left);
        }
      }
    } // end while ----- End Rebalacing - Space accomodation ---
    // Blackens the node where the loop stopped, either a red node that absorbs the missing black
    // or the root.
    if (q != null) q._red = false;
  }

  public void clear() {
    _node = null;
    _size = 0;
  }

  public boolean isEmpty() {
    if (_node == null)
      return true;
    return false;
  }

  /**
   * Equal when o is a StringSet of the same size whose values match in ascending order; because
   * the sizes agree, q is not null while p is not.
   */
  @Override
  public boolean equals(Object o) {
    // First check, must to be a StringSet collection
    if (!(o instanceof StringSet))
      return false;
    StringSet r = (StringSet) o;
    // if not the same size, then they are not equals.
    if (_size != r._size)
      return false;
    // This verification is to save time
    if (r == this)
      return true;
    // Finally, the comparison of the values begins
    for (StringSetNode p = minNode(), q = r.minNode(); p != null; p = next(p), q = r.next(q))
      if (!Objects.equals(p._value, q._value))
        return false;
    // Everything is correct! They are equal !
    return true;
  }

  /**
   * Sums the values' hash codes with int wrap-around; the sum does not depend on order, so equal
   * sets give equal results.
   */
  @Override
  public int hashCode() {
    int res = 0;
    for (StringSetNode p = minNode(); p != null; p = next(p))
      res += p._value.hashCode();
    return res;
  }

  public int size() {
    return _size;
  }

  /**
   * Returns values in ascending order; an empty set yields a zero-length array.
   */
  public String[] toArray() {
    String[] result = new String[_size];
    StringSetNode p = minNode();
    for (int i = 0; i < _size; i++) {
      result[i] = p._value;
      p = next(p);
    }
    return result;
  }

  /**
   * Copy constructor: builds new nodes with the same shape, colours and values, so later changes
   * to either tree leave the other's structure intact.
   */
  public StringSet(StringSet r) {
    _size = r._size;
    if (r._node != null) {
      _node = new StringSetNode(null);
      r._node.nodeClone(_node);
    }
  }

  @Override
  public Object clone() {
    return new StringSet(this);
  }

  @Override
  public StringSetIterator iterator() {
    return new StringSetIterator(this);
  }

} // end class StringSet
