/*
 * Static helpers that unwrap Spring AOP proxies, cut views out of lists, box array contents into
 * lists, render objects as text and split method signature strings into their parts. Rendering
 * works in layers: getSimpleString gives a runtime type name plus identity hash, and
 * getFieldsString adds a colon and then the contents of arrays, lists, maps, collections or class
 * objects, or a reflective dump of instance fields when toString is inherited from Object. The
 * signature helpers find the first '(' and search backwards for '.' and ' ', so a text such as
 * public int a.b.C.m(int,long) can be split into result type, class, method name and parameter
 * types. Shared static data is limited to endl, the logger and the set of primitive type names
 * filled by the static block.
 */
package mbtest.util;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mbtest.tracing.Logger;

import org.springframework.aop.framework.Advised;

//=======================================================================
public class Utils {
//=======================================================================
	public static String endl = System.getProperty("line.separator");
	
	static Logger log = new Logger(Utils.class);

	//-----------------------------------------
	public static <T> T getUnadvised(T o) {
	//-----------------------------------------
		if (o instanceof Advised) {
			// Proxies can wrap other proxies, so each target is unwrapped in turn until an object
			// that is not Advised remains; a plain object is returned unchanged.
			while (o instanceof Advised) {
				try {
					// The target source's getTarget can throw, which is why the call sits in a
					// try; the cast to T is unchecked because of erasure.
					o = (T)((Advised)o).getTargetSource().getTarget();
				}
				catch (Exception e) {
					e.printStackTrace();
					// A failing lookup prints the stack trace and yields null rather than the
					// proxy, so callers must be ready for null.
					return null;
				}
			}
			return o;
		}
		return o;
	}

	//----------------------------------
	public static <T> T getLast(List<T> l) {
	//----------------------------------
		if (l.size() == 0) return null;
		// An empty list gives null, which cannot be told apart from a null last element.
		return l.get(l.size()-1);
	}

	//--------------------------------------------
	public static <T> T getItem(List<T> l, int i) {
	//--------------------------------------------
		if ((i < l.size()) && (i >= 0)) return l.get(i);
		// Indexes that are negative or at or beyond the size give null instead of throwing.
		return null;
	}
	//----------------------------------------
	public static <T> List<T> getPrefix(List<T> l) {
	//----------------------------------------
		if (l.size() == 0) return l;
		// All but the last element, as a subList view backed by l, so later changes to either show
		// in the other; an empty list is returned itself.
		return l.subList(0, l.size() - 1);
	}
	//-------------------------------------------------
	public static <T> List<T> getPrefix(List<T> l, int s) {
	//-------------------------------------------------
		if (l.size() <= s) return l;
		// A count at or above the size returns l itself, e.g. s = 5 on a three-element list; a
		// negative count gives an empty view.
		if (s < 0) return l.subList(0, 0);
		// Otherwise the first s elements as a view, e.g. s = 2 on [a, b, c] gives [a, b].
		return l.subList(0, s);
	}
	//-----------------------------------------
	public static <T> List<T> getPostfix(List<T> l) {
	//-----------------------------------------
		if (l.size() == 0) return l;
		// All but the first element as a view; an empty list is returned as is.
		return l.subList(1, l.size());
	}
	//--------------------------------------------------
	public static <T> List<T> getPostfix(List<T> l, int s) {
	//--------------------------------------------------
		if (s <= 0) return l;
		// Drops the first s elements: s at or below zero keeps l whole, s at or beyond the size
		// gives an empty view, e.g. s = 1 on [a, b, c] gives [b, c].
		if (l.size() <= s) return l.subList(0, 0);
		return l.subList(s, l.size());
	}
	//----------------------------------------------------------
	public static <T> List<T> getSublist(List<T> l, int s, int n) {
	//----------------------------------------------------------
		if (s < 0) s = 0;
		// A negative start has already been clamped to 0; a start past the end or a non-positive n
		// gives an empty view.
		if ((l.size() <= s) || (n <= 0)) return l.subList(0, 0);
		// When the window covers the whole list, l itself is returned rather than a view.
		if (s == 0 && l.size() <= n) return l;
		// The window is cut at the end: size 5, s = 3, n = 4 would need index 7, which exceeds 5,
		// so the view is [3, 5) with two elements.
		if (l.size() < s+n) return l.subList(s, l.size());
		return l.subList(s, s+n);
	}
	//---------------------------------------------------
	public static <T> List<T> ArrayToTypedList(final T[] a)
	//---------------------------------------------------
	{
		// Delegates to the reflective ArrayToList; the raw list comes back unchecked as a typed
		// list, each element added as is.
		return ArrayToList(a);
	}
	//----------------------------------------------------
	public static List<Boolean> ArrayToTypedList(final boolean[] a)
	//----------------------------------------------------
	{
		// boolean[] takes the boolean branch of ArrayToList, boxing each value to Boolean.
		return ArrayToList(a);
	}
	//------------------------------------------------
	public static List<Integer> ArrayToTypedList(final int[] a)
	//------------------------------------------------
	{
		return ArrayToList(a);
	}
	//----------------------------
	public static List ArrayToList(final Object a)
	//----------------------------
	{
		// a must be an array: its component type selects one of eight primitive branches, each
		// reading every slot with the matching Array getter and boxing it, while any reference
		// component type falls through to the generic branch. Each call fills a new ArrayList, so
		// writes to the list do not reach the array.
		List list = null;
		if (a.getClass().getComponentType().equals(boolean.class)) {
			list = new ArrayList<Boolean>();
			for(int i = 0; i < Array.getLength(a); i++) list.add(Array.getBoolean(a,i));
			return list;
		}
		if (a.getClass().getComponentType().equals(byte.class)) {
			list = new ArrayList<Byte>();
			for(int i = 0; i < Array.getLength(a); i++) list.add(Array.getByte(a,i));
			return list;
		}
		if (a.getClass().getComponentType().equals(char.class)) {
			list = new ArrayList<Character>();
			for(int i = 0; i < Array.getLength(a); i++) list.add(Array.getChar(a,i));
			return list;
		}
		if (a.getClass().getComponentType().equals(short.class)) {
			list = new ArrayList<Short>();
			for(int i = 0; i < Array.getLength(a); i++) list.add(Array.getShort(a,i));
			return list;
		}
		if (a.getClass().getComponentType().equals(int.class)) {
			list = new ArrayList<Integer>();
			for(int i = 0; i < Array.getLength(a); i++) list.add(Array.getInt(a,i));
			return list;
		}
		if (a.getClass().getComponentType().equals(long.class)) {
			list = new ArrayList<Long>();
			for(int i = 0; i < Array.getLength(a); i++) list.add(Array.getLong(a,i));
			return list;
		}
		if (a.getClass().getComponentType().equals(float.class)) {
			list = new ArrayList<Float>();
			for(int i = 0; i < Array.getLength(a); i++) list.add(Array.getFloat(a,i));
			return list;
		}
		if (a.getClass().getComponentType().equals(double.class)) {
			list = new ArrayList<Double>();
			for(int i = 0; i < Array.getLength(a); i++) list.add(Array.getDouble(a,i));
			return list;
		}
		// Reference arrays, including arrays of arrays, land here; inner arrays are added as
		// element objects, not flattened.
		list = new ArrayList<Object>();
		for(int i = 0; i < Array.getLength(a); i++) list.add(Array.get(a,i));
		return list;
	}
	//------------------------------------------
	public static String getSimpleString(Object o) {
	//------------------------------------------
		if (o == null) return "null";
		StringBuffer buf = new StringBuffer();
		// Gives the runtime type and the hex identity hash, ignoring any toString override. Array
		// dimensions are collected first as brackets.
		Class t = o.getClass();
		while (t.isArray()) { 
			buf.append("[]"); 
			t = t.getComponentType(); 
		}
		// Inserting at 0 puts the base type name in front of the brackets, so a two-dimensional
		// int array gives int[][]@ followed by its hash.
		buf.insert(0, t.getName());
		buf.append('@');
		buf.append(Integer.toHexString(System.identityHashCode(o)));
		return buf.toString();
	}
	//------------------------------------------
	public static String getSimpleString(boolean o) {
	//------------------------------------------
		return Boolean.toString(o);
	}
	//----------------------------------------
	public static String getSimpleString(char o) {
	//----------------------------------------
		return Character.toString(o);
	}
	//----------------------------------------
	public static String getSimpleString(byte o) {
	//----------------------------------------
		return Byte.toString(o);
	}
	//----------------------------------------
	public static String getSimpleString(short o) {
	//----------------------------------------
		return Short.toString(o);
	}
	//----------------------------------------
	public static String getSimpleString(int o) {
	//----------------------------------------
		return Integer.toString(o);
	}
	//----------------------------------------
	public static String getSimpleString(long o) {
	//----------------------------------------
		return Long.toString(o);
	}
	//----------------------------------------
	public static String getSimpleString(float o) {
	//----------------------------------------
		return Float.toString(o);
	}
	//----------------------------------------
	public static String getSimpleString(double o) {
	//----------------------------------------
		return Double.toString(o);
	}

	//----------------------------------------------
	public static String getArraySimpleString(Object[] o) {
	//----------------------------------------------
		if (o == null) return "null";
		// One level only: every element goes through the Object overload of getSimpleString, so
		// even boxed numbers and strings show as type@hash rather than their values, and null
		// elements as null.
		StringBuffer s = new StringBuffer("[");
		for (int i = 0; i < o.length; i++) {
			if (i>0) s.append(", ");
			s.append(Utils.getSimpleString(o[i]));
		}
		s.append(']');
		return s.toString();
	}

	//--------------------------------------------
	public static String getFieldsString(Object o) {
	//--------------------------------------------
		StringBuffer buf = new StringBuffer(getSimpleString(o));
		// getSimpleString already rendered null as the text null, so nothing more is appended.
		if (o == null) return buf.toString();
		Class c = o.getClass();
		// The checks run in order: arrays, then List before the broader Collection, then Map, then
		// Class objects; anything else falls to the toString test.
		if (c.isArray()) {
			buf.append(":");
			appendFieldsStringWithArray(o, c, buf); 
		}
		else if (o instanceof List) {
			buf.append(":");
			appendFieldsStringWithList((List)o, buf);
		}
		else if (o instanceof Map) {
			buf.append(":");
			appendFieldsStringWithMap((Map)o, buf);
		}
		else if (o instanceof Collection) {
			buf.append(":");
			appendFieldsStringWithCollection((Collection)o, buf);
		}
		else if (o instanceof Class) {
			buf.append(":");
			appendFieldsStringWithClass((Class)o, buf);
		}
		else {
			Class[] cls = new Class[0];
			Method mth1 = null, mth2 = null;
			try {
				// getMethod returns the public toString the runtime class actually uses, whether
				// declared there or inherited.
				mth1 = c.getMethod("toString", cls);
				mth2 = Class.forName("java.lang.Object").getMethod("toString", cls);
			}
			catch (Throwable e) {
			}
			// Equal methods mean no class in the hierarchy overrides Object.toString, so the
			// instance fields are dumped instead; otherwise the object's own toString output
			// follows the colon.
			if (mth2.equals(mth1)) {
				buf.append(':');
				appendFieldsStringWithFields(o, c, buf); 
			}
			else {
				buf.append(':');
				buf.append(o.toString());
			}
		}
		return buf.toString();
	}
	//-------------------------------------------------------------------
	private static void appendFieldsStringWithArray(Object o, Class c, StringBuffer s) {
	//-------------------------------------------------------------------
		if (o == null) {
			// A null array, such as a null field value or null inner array, prints as null with no
			// brackets.
			s.append("null");
			return;
		}
		// c is the array class passed in, which for a field is its declared type; only its
		// component type decides how the elements are read.
		int l = Array.getLength(o);
		s.append("[ ");
		// One-dimensional case: primitive elements are appended as values through the matching
		// Array getter, reference elements as type@hash.
		if (!c.getComponentType().isArray()) {
			c = c.getComponentType();
			if (c.isPrimitive()) {
				if (c.equals(boolean.class)) {
					for (int i = 0; i < l; i++) {
						if (i != 0) s.append(", ");
						s.append(Array.getBoolean(o,i));
					}
				}
				else if (c.equals(char.class)) {
					// Chars are appended as characters, not as code numbers.
					for (int i = 0; i < l; i++) {
						if (i != 0) s.append(", ");
						s.append(Array.getChar(o,i));
					}
				}
				else if (c.equals(byte.class)) {
					for (int i = 0; i < l; i++) {
						if (i != 0) s.append(", ");
						s.append(Array.getByte(o,i));
					}
				}
				else if (c.equals(short.class)) {
					for (int i = 0; i < l; i++) {
						if (i != 0) s.append(", ");
						s.append(Array.getShort(o,i));
					}
				}
				else if (c.equals(int.class)) {
					for (int i = 0; i < l; i++) {
						if (i != 0) s.append(", ");
						s.append(Array.getInt(o,i));
					}
				}
				else if (c.equals(long.class)) {
					for (int i = 0; i < l; i++) {
						if (i != 0) s.append(", ");
						s.append(Array.getLong(o,i));
					}
				}
				else if (c.equals(float.class)) {
					for (int i = 0; i < l; i++) {
						if (i != 0) s.append(", ");
						s.append(Array.getFloat(o,i));
					}
				}
				else if (c.equals(double.class)) {
					for (int i = 0; i < l; i++) {
						if (i != 0) s.append(", ");
						s.append(Array.getDouble(o,i));
					}
				}
				else {
					for (int i = 0; i < l; i++) {
						if (i != 0) s.append(',');
					}
				}
			}
			else {
				// Reference elements go through getSimpleString, so their contents are not
				// expanded.
				for(int i = 0; i < l; i++) {
					if (i != 0) s.append(", ");
					s.append(Utils.getSimpleString(Array.get(o, i)));
				}
			}
		}
		else {
			// Arrays of arrays recurse with the component class, each inner array getting its own
			// brackets, e.g. a two-dimensional int array yields [ [ 1, 2 ], [ 3 ] ].
			for(int i = 0; i < l; i++) {
				if (i != 0) s.append(", ");
				appendFieldsStringWithArray(Array.get(o, i), c.getComponentType(), s); 
			}
		}
		s.append(" ]");
		return;
	}

	//---------------------------------------------
	private static void appendFieldsStringWithList(List l, StringBuffer s) {
	//---------------------------------------------
		s.append("[ ");
		// Elements are fetched by index and shown as type@hash, not expanded.
		for(int i = 0; i < l.size(); i++) {
			if (i > 0) s.append(", ");
			s.append(Utils.getSimpleString(l.get(i)));
		}
		s.append(" ]");
		return;
	}

	//-------------------------------------------
	private static void appendFieldsStringWithMap(Map m, StringBuffer s) {
	//-------------------------------------------
		s.append("{ ");
		Object k;
		Iterator i;
		boolean first = true;
		// Entries follow the key set's iteration order and each value is fetched again with get;
		// output looks like { ( k : v ), ( k : v ) } with a space after the closing brace.
		for (i = m.keySet().iterator(); i.hasNext(); ) {
			k = i.next();
			if (!first) s.append(", ");
			first = false;
			s.append("( ");
			s.append(Utils.getSimpleString(k));
			s.append(" : ");
			s.append(Utils.getSimpleString(m.get(k)));
			s.append(" )");
		}
		s.append(" } ");
		return;
	}

	//----------------------------------------------------
	private static void appendFieldsStringWithCollection(Collection c, StringBuffer s) {
	//----------------------------------------------------
		s.append("{ ");
		Iterator i;
		boolean first = true;
		// Elements come in the collection's iteration order, each rendered as type@hash.
		for (i = c.iterator(); i.hasNext(); ) {
			if (!first) s.append(", ");
			first = false;
			s.append(Utils.getSimpleString(i.next()));
		}
		s.append(" }");
		return;
	}

	//----------------------------------------------
	private static void appendFieldsStringWithClass(Class t, StringBuffer s) {
	//----------------------------------------------
		int l = s.length();
		while (t.isArray()) { 
			s.append("[]"); 
			t = t.getComponentType(); 
		}
		s.insert(l, t.getName());
	}

	//------------------------------------------------------------------
	private static void appendFieldsStringWithFields(Object o, Class c, StringBuffer s) {
	//------------------------------------------------------------------
		s.append("{ ");
		Field[] ff;
		boolean flag = false;
		try {
			// Walks from the runtime class up through each superclass, taking every class's own
			// non-static fields, subclass fields first.
			for ( ; c != null; c = c.getSuperclass()) {
				ff = c.getDeclaredFields();
				for(int i = 0; i < ff.length; i++) {
					if (!Modifier.isStatic(ff[i].getModifiers())) {
						// setAccessible lets private fields be read; if it or a later get throws,
						// the Throwable is swallowed, the walk stops there, possibly after a
						// dangling name =, and the closing brace is still appended.
						ff[i].setAccessible(true);
						// flag records that an entry was already written, so separators appear
						// only between entries, across all classes.
						if(flag) s.append(", ");
						flag = true;
						s.append(ff[i].getName()).append(" = ");
						Class t = ff[i].getType();
						Object fv = ff[i].get(o);
						// Primitive values come back boxed from get and append as their plain
						// values.
						if (t.isPrimitive()) s.append(fv);
						else {
							s.append(Utils.getSimpleString(fv));
							// The declared field type decides the array case, while the runtime
							// value decides List, Map and Collection; each adds one level of
							// contents after a colon, and other objects stay as type@hash without
							// recursion.
							if (t.isArray()) {
								s.append(":");
								appendFieldsStringWithArray(fv, t, s); 
							}
							else if (fv instanceof List) {
								s.append(":");
								appendFieldsStringWithList((List)fv, s);
							}
							else if (fv instanceof Map) {
								s.append(":");
								appendFieldsStringWithMap((Map)fv, s);
							}
							else if (fv instanceof Collection) {
								s.append(":");
								appendFieldsStringWithCollection((Collection)fv, s);
							}
						}
					}
				}
			}
		} catch(Throwable e) {
			;
		}
		s.append(" }");
		return;
	}
	
	//-----------------------------------------------
	public static String getFieldsString(boolean o) {
	//-----------------------------------------------
		return Boolean.toString(o);
	}
	//-------------------------------------------
	public static String getFieldsString(char o) {
	//-------------------------------------------
		return Character.toString(o);
	}
	//-------------------------------------------
	public static String getFieldsString(byte o) {
	//-------------------------------------------
		return Byte.toString(o);
	}
	//-------------------------------------------
	public static String getFieldsString(short o) {
	//-------------------------------------------
		return Short.toString(o);
	}
	//-------------------------------------------
	public static String getFieldsString(int o) {
	//-------------------------------------------
		return Integer.toString(o);
	}
	//-------------------------------------------
	public static String getFieldsString(long o) {
	//-------------------------------------------
		return Long.toString(o);
	}
	//-------------------------------------------
	public static String getFieldsString(float o) {
	//-------------------------------------------
		return Float.toString(o);
	}
	//-------------------------------------------
	public static String getFieldsString(double o) {
	//-------------------------------------------
		return Double.toString(o);
	}

	//-------------------------------
	public static int hash(Object o) {
	//-------------------------------
		if (o == null) return 0;
		// null hashes to 0 instead of throwing.
		return o.hashCode();
	}
	//------------------------------------------------------------
	public static boolean equalObjects(Object o1, Object o2) { 
	//------------------------------------------------------------
		if (((o1 == null) && (o2 == null)) ||
		    ((o1 !=  null) && o1.equals(o2))) return true;
		// Reached when exactly one side is null or equals says no; a null o1 with a non-null o2
		// gives false without calling equals.
		return false;
	}
	//-------------------------------
	public static int identityHash(Object o) {
	//-------------------------------
		return System.identityHashCode(o);
	}
	//------------------------------------------------------------
	public static boolean sameObjects(Object o1, Object o2) { 
	//------------------------------------------------------------
		if (o1 == o2) return true;
		// Reference identity, unlike equalObjects: two equal but distinct objects give false.
		return false;
	}
	
	//---------------------------------------
	public static final int toInteger(Object o) {
	//---------------------------------------
		return (int)(Integer)o;
	}
	//----------------------------------------
	public static final byte toByte(Object o) {
	//----------------------------------------
		return (byte)(Byte)o;
	}
	//--------------------------------------------
	public static final char toCharacter(Object o) {
	//--------------------------------------------
		return (char)(Character)o;
	}
	//----------------------------------------
	public static final short toShort(Object o) {
	//----------------------------------------
		return (short)(Short)o;
	}
	//--------------------------------------
	public static final long toLong(Object o) {
	//--------------------------------------
		return (long)(Long)o;
	}
	//----------------------------------------------
	public static final boolean toBoolean(Object o) {
	//----------------------------------------------
		return (boolean)(Boolean)o;
	}
	//----------------------------------------
	public static final float toFloat(Object o) {
	//----------------------------------------
		return (float)(Float)o;
	}
	//------------------------------------------
	public static final double toDouble(Object o) {
	//------------------------------------------
		return (double)(Double)o;
	}

	//--------------------------------------
	public static final Object toObject(int v) {
	//--------------------------------------
		return new Integer(v);
	}
	//----------------------------------------------
	public static final Object toObject(boolean v) {
	//----------------------------------------------
		return new Boolean(v);
	}
	//-----------------------------------------
	public static final Object toObject(byte v) {
	//-----------------------------------------
		return new Byte(v);
	}
	//------------------------------------------
	public static final Object toObject(short v) {
	//------------------------------------------
		return new Short(v);
	}
	//--------------------------------------------
	public static final Object toObject(char v) {
	//--------------------------------------------
		return new Character(v);
	}
	//---------------------------------------
	public static final Object toObject(long v) {
	//---------------------------------------
		return new Long(v);
	}
	//-----------------------------------------
	public static final Object toObject(float v) {
	//-----------------------------------------
		return new Float(v);
	}
	//------------------------------------------
	public static final Object toObject(double v) {
	//------------------------------------------
		return new Double(v);
	}

	//------------------------------------------------------
	public static final String getMethodString(Method m)
	//------------------------------------------------------
	{
		// Builds name(Type,Type) from the method name and the simple names of its parameter types,
		// with no spaces, return type or declaring class, e.g. put(Object,Object).
		StringBuilder b = new StringBuilder(m.getName());
		b.append('(');
		boolean first = true;
		for (Class<?> c : m.getParameterTypes()) {
			if (!first) b.append(",");
			first = false;
			b.append(c.getSimpleName());
		}
		b.append(')');
		return b.toString();
	}

	//-------------------------------------------
	static private final StringSet _primeTypes = new StringSet();
	static {
		// Holds the eight primitive keywords; void is not among them and is tested by isVoidType.
		_primeTypes.add("boolean");
		_primeTypes.add("byte");
		_primeTypes.add("short");
		_primeTypes.add("char");
		_primeTypes.add("int");
		_primeTypes.add("long");
		_primeTypes.add("float");
		_primeTypes.add("double");
	}

	//------------------------------------------------
	static public final boolean isPrimitiveType(String type) { 
	//------------------------------------------------
		return (_primeTypes.contains(type));
	}

	//----------------------------------------
	static public final boolean isVoidType(String type) { 
	//----------------------------------------
		return ("void".equals(type));
	}

	//--------------------------------------------------
	static public final String getResultType(String sig) { 
	//--------------------------------------------------
		int i = sig.lastIndexOf(' ', sig.indexOf('('));
		// i is the last space before '('; the result type runs from just after the space before it
		// up to i, e.g. public int a.b.C.m(int) yields int. With no modifiers the earlier search
		// gives -1, so the substring starts at 0.
		return sig.substring(sig.lastIndexOf(' ', i-1)+1,i);
	}
	//-------------------------------------------------------------
	static public final String getConstructorResultType(String sig) { 
	//-------------------------------------------------------------
		int i = sig.indexOf('(');
		// A constructor signature has no result type, so the word right before '(' is taken, e.g.
		// public a.b.Foo(int) yields a.b.Foo.
		return sig.substring(sig.lastIndexOf(' ', i-1)+1,i);
	}
	//-------------------------------------------------------------
	static public final String[] getParameterTypes(int n, String sig) { 
	//-------------------------------------------------------------
		String[] res = new String[n];
		// k marks the delimiter ending the previous parameter, starting at '('; each pass takes
		// text up to the next comma or, if none comes before ')', up to ')'. For m(int,long) with
		// n = 2 this yields int, then long; any space after a comma is kept. n is taken as the
		// parameter count.
		int k = sig.indexOf('(');
		for (int i = 0; i < n; i++) {
		   int l = sig.indexOf(',', k+1);
		   int m = sig.indexOf(')', k);
		   if ((l == -1) || (l > m)) l = m;
			 // Without a ')' the loop stops and the remaining entries stay null.
			 if (m == -1) return res;
		   res[i] = sig.substring(k+1,l);
		   k = l;
		}
		return res;
	}
	
	//----------------------------------------------------
	static public final String getClassName(String str) {
	//----------------------------------------------------
		int i;
		// Everything before the last dot, e.g. a.b.C.m gives a.b.C; a name with no dot gives null.
		if ((i = str.lastIndexOf('.')) == -1) return null;
		return str.substring(0,i);
	}
	//-----------------------------------------------------------
	static public final String getMiddleClassName(Class<?> c) {
	//-----------------------------------------------------------
		String str = c.getName();
		int i;
		// Names without '$' are returned whole; nested names keep the outer class and drop the
		// package, e.g. a.b.Outer$Inner gives Outer$Inner.
		if ((i = str.indexOf('$')) == -1) return str;
		return str.substring(str.lastIndexOf('.', i)+1,str.length());
	}

	//----------------------------------------------------
	static public final String getSimpleName(String str) {
	//----------------------------------------------------
		int i;
		// Text after the last dot, or the whole string when there is none.
		if ((i = str.lastIndexOf('.')) == -1) return str;
		return str.substring(i+1);
	}
	
	//----------------------------------------------------------
	static public final String getClassNameOfSignature(String sig) {
	//----------------------------------------------------------
		int i = sig.lastIndexOf('.', sig.indexOf('('));
		// The class is the text between the last space and the last dot before '(', e.g. public
		// void a.b.C.m(int) gives a.b.C.
		return sig.substring(sig.lastIndexOf(' ', i-1)+1,i);
	}	
	//-------------------------------------------------------------
	static public final String getMethodNameOfSignature(String sig) { 
	//-------------------------------------------------------------
		int i = sig.indexOf('(');
		// The method name lies between the last dot before '(' and the '(' itself, e.g. m for
		// public void a.b.C.m(int).
		return sig.substring(sig.lastIndexOf('.', i-1)+1,i);
	}
	//--------------------------------------------------------------------
	static public final String getSimpleSignatureOfSignature(String sig) {
	//--------------------------------------------------------------------
		int i = sig.lastIndexOf('.', sig.indexOf('('));
		// Keeps the name and parameters after the qualifying dot, e.g. m(int); without a dot
		// before '(' the signature is returned unchanged.
		if (i == -1) return sig;
		return sig.substring(i+1);
	}

	//-------------------------------------------------------------------
	public static final String glueClassAndMethod(String cls, String mth) 
	//-------------------------------------------------------------------
	{
		StringBuffer s = new StringBuffer(mth);
		int i = mth.lastIndexOf('.', mth.indexOf('(')); 
		int j = mth.lastIndexOf(' ', i-1)+1; 
		// Replaces the span from after the last space up to the dot before the method name, so
		// gluing x.D onto public void a.b.C.m(int) gives public void x.D.m(int); the dot itself is
		// kept.
		s.replace(j,i,cls);
		return s.toString();
	}

	//------------------------------------------
	public static final String cropModifiers(String sig) 
	//------------------------------------------
	{
		String word;
		int bracepos = sig.indexOf('(');
		int spacepos = sig.indexOf(' ');
		// Only a first word ending before '(' can be a modifier; with no space, or no '(' at all
		// since -1 then lies below any space position, the signature is kept whole.
		if ((spacepos == -1) || (spacepos > bracepos)) return sig;
		word = sig.substring(0,spacepos);
		if (!"public".equals(word) &&
				!"protected".equals(word) &&
				!"private".equals(word) &&
				!"abstract".equals(word) &&
				!"static".equals(word) &&
				!"final".equals(word) &&
				!"synchronized".equals(word) &&
				!"native".equals(word) &&
				!"strictfp".equals(word)) return sig;
		// Strips one leading modifier and recurses, so public static int m(int) becomes int
		// m(int); the first word that is not a modifier stops it.
		return cropModifiers(sig.substring(spacepos+1));
	}

	//-----------------------------------------------------------
	public static final String expandWithWSTo(String s, int n) {
	//-----------------------------------------------------------
		StringBuilder b = new StringBuilder(s);
		// Pads with spaces on the right up to n characters; when s already has n or more, the loop
		// runs zero times and s comes back unchanged, e.g. ab with n = 5 gains three spaces.
		for(int i = 0; i < n-s.length(); i++) b.append(' ');
		return b.toString();
	}

}//class Utils
