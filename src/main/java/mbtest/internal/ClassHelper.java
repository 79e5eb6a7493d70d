/*
 * Reflection utilities that find fields, getter properties and methods up a class hierarchy and
 * build instances from strings or placeholder values. Most lookups walk from the given class
 * through its superclasses, ignore private members declared in ancestors and call setAccessible on
 * what they return. The name- and signature-based lookups throw AmbiguousMethodException when one
 * class level yields several candidates. getInstance picks constructors whose parameters can be
 * parsed from strings, while getClassInstance fills parameters with getDummyInstance values. Many
 * reflective failures print a stack trace and yield null instead of propagating.
 */
package mbtest.internal;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mbtest.components.Callable;
import mbtest.tracing.Logger;
import mbtest.util.Utils;

/**
 * Support class for hidden methods of Java Reflection
 *
 */
public class ClassHelper {

  protected static Logger logger = new Logger(ClassHelper.class);

  /**
   * Resolves the simple name that Utils takes from ref against obj's runtime class and wraps that
   * one member with obj; with no match the array holds a single null.
   */
  public static Callable getCallable(String ref, Object obj) {
    String fname = Utils.getSimpleName(ref);
    Member mb = ClassHelper.getAccessibleMember(obj.getClass(), fname); 
    return new Callable(obj, new Member[] { mb });
  }

  /**
   * Only the public no-argument constructor is used; if it is missing or any listed reflective
   * failure occurs, a stack trace is printed and null is returned.
   */
  public static Object getDefaultInstance(Class<?> cl) {
    Object instance = null;
    Constructor<?> cn = null;
    try {
      cn = cl.getConstructor();
      cn.setAccessible(true);
      instance = cn.newInstance();
    } catch (SecurityException e) {
      e.printStackTrace();
    } catch (NoSuchMethodException e) {
      e.printStackTrace();
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    } catch (InstantiationException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    } catch (InvocationTargetException e) {
      e.printStackTrace();
    }
    return instance;
  }

  /**
   * Picks the first public constructor, in reflection's unspecified order, whose arity equals
   * sargs.size() and whose every parameter passes isConstructibleFromString. Each string is then
   * converted with buildFromString, e.g. ["3", "x"] for (int, String) gives 3 and "x". Returns
   * null when nothing qualifies or instantiation fails.
   */
  public static Object getInstance(Class<?> cl, List<String> sargs) {
    Object instance = null;
    Constructor<?> cn = null;
    Class<?> parTypes[] = null;
    for (Constructor<?> c : cl.getConstructors()) {
      parTypes = c.getParameterTypes();
      if (parTypes.length == sargs.size()) {
        boolean constructible = true;
        for (int i = 0; i < parTypes.length; i++) {
          if (!isConstructibleFromString(parTypes[i])) {
            constructible = false;
            break;
          }  
        }
        // The break leaves parTypes holding this constructor's types, which the conversion loop
        // relies on; otherwise they would belong to the last constructor examined.
        if (constructible) {
          cn = c;
          break;
        }
      }
    }
    if (cn == null) {
      return null;
    }
    Object[] args = new Object[sargs.size()];
    for (int i = 0; i < sargs.size(); i++) {
      // Parse errors such as NumberFormatException are not caught and reach the caller.
      args[i] = buildFromString(parTypes[i], sargs.get(i));
    }
    try {
      cn.setAccessible(true);
      instance = cn.newInstance(args);
    } catch (SecurityException e) {
      e.printStackTrace();
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    } catch (InstantiationException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    } catch (InvocationTargetException e) {
      e.printStackTrace();
    }
    return instance;
  }

  /**
   * Numeric and boolean text is trimmed, so " 42 " gives 42 for int, and any boolean text other
   * than "true" in any case gives false. Void, which also counts as primitive, and all other
   * classes give null.
   */
  private static Object buildSimpleFromString(Class<?> c, String str) {
    if (c.isPrimitive()) {
      if (c.equals(boolean.class)) {
        return Boolean.parseBoolean(str.trim());
      } if (c.equals(byte.class)) {
        return Byte.parseByte(str.trim());
      } if (c.equals(short.class)) {
        return Short.parseShort(str.trim());
      } if (c.equals(char.class)) {
        // No trimming here: " x" yields a space, and an empty string throws
        // StringIndexOutOfBoundsException.
        return str.charAt(0);
      } if (c.equals(int.class)) {
        return Integer.parseInt(str.trim());
      } if (c.equals(long.class)) {
        return Long.parseLong(str.trim());
      } if (c.equals(float.class)) {
        return Float.parseFloat(str.trim());
      } if (c.equals(double.class)) {
        return Double.parseDouble(str.trim());
      } 
      return null;
    }
    if (c.equals(String.class)) {
      return str;
    }
    if (c.equals(StringBuffer.class)) {
      return new StringBuffer(str);
    }
    if (c.equals(StringBuilder.class)) {
      return new StringBuilder(str);
    }
    return null;
  }

  /**
   * Non-simple types use the first public one-parameter constructor whose parameter is a simple
   * type, passing the converted string; newInstance unboxes it for a primitive parameter. A
   * reflective failure moves on to the next constructor, and null results if none succeeds.
   */
  private static Object buildFromString(Class<?> c, String str) {
    if (isSimpleConstructibleFromString(c)) {
      return buildSimpleFromString(c, str);
    }
    for (Constructor<?> cn :  c.getConstructors()) {
      Class<?>pt[] = cn.getParameterTypes();
      if (pt.length != 1) continue;
      if (isSimpleConstructibleFromString(pt[0])) {
        Object obj = buildSimpleFromString(pt[0], str);
        try {
          cn.setAccessible(true);
          return cn.newInstance(obj);
        } catch (IllegalArgumentException e) {
          e.printStackTrace();
        } catch (InstantiationException e) {
          e.printStackTrace();
        } catch (IllegalAccessException e) {
          e.printStackTrace();
        } catch (InvocationTargetException e) {
          e.printStackTrace();
        }
      }
    }
    return null;
  }
  
  private static boolean isSimpleConstructibleFromString(Class<?> c) {
    if (c.isPrimitive() || c.equals(String.class) || c.equals(StringBuffer.class) || c.equals(StringBuilder.class)) {
      return true;
    }
    return false;
  }

  /**
   * Accepts the same cases buildFromString can handle.
   */
  private static boolean isConstructibleFromString(Class<?> c) {
    if (isSimpleConstructibleFromString(c)) 
      return true;
    for (Constructor<?> cn :  c.getConstructors()) {
      Class<?>pt[] = cn.getParameterTypes();
      if (pt.length == 1) {
        if (isSimpleConstructibleFromString(pt[0]))
          return true;
      }
    }
    return false;
  }
  
  /**
   * Accepts primitives, the three string types and arrays of them at any depth: int[][] recurses
   * to int and gives true, while Integer[] gives false.
   */
  public static boolean isSuitable(Class<?> c) {
    if (c.isPrimitive() || c.equals(String.class) || c.equals(StringBuffer.class) || c.equals(StringBuilder.class)) {
      return true;
    }
    if (!c.isArray()) {
      return false;
    }
    return isSuitable(c.getComponentType());
  }

  /**
   * Placeholders are true for boolean, zero for other primitives and wrappers, empty strings and
   * builders, and empty arrays; any other class goes to getClassInstance, which may return null.
   */
  public static Object getDummyInstance(Class<?> cl) {
    if (cl.isPrimitive()) {
      if (cl.equals(boolean.class)) {
        return Boolean.valueOf(true);
      } if (cl.equals(byte.class)) {
        return Byte.valueOf((byte) 0);
      } if (cl.equals(short.class)) {
        return Short.valueOf((short) 0);
      } if (cl.equals(char.class)) {
        return Character.valueOf((char) 0);
      } if (cl.equals(int.class)) {
        return Integer.valueOf(0);
      } if (cl.equals(long.class)) {
        return Long.valueOf((long) 0);
      } if (cl.equals(float.class)) {
        return Float.valueOf((float) 0);
      } if (cl.equals(double.class)) {
        return Double.valueOf(0);
      } 
      return null;
    }
    if (cl.equals(Boolean.class)) {
      return Boolean.valueOf(true);
    } if (cl.equals(Byte.class)) {
      return Byte.valueOf((byte) 0);
    } if (cl.equals(Short.class)) {
      return Short.valueOf((short) 0);
    } if (cl.equals(Character.class)) {
      return Character.valueOf((char) 0);
    } if (cl.equals(Integer.class)) {
      return Integer.valueOf(0);
    } if (cl.equals(Long.class)) {
      return Long.valueOf((long) 0);
    } if (cl.equals(Float.class)) {
      return Float.valueOf((float) 0);
    } if (cl.equals(Double.class)) {
      return Double.valueOf(0);
    } 
    if (cl.equals(String.class)) {
      return "";
    } if (cl.equals(StringBuilder.class)) {
      return new StringBuilder();
    } if (cl.equals(StringBuffer.class)) {
      return new StringBuffer();
    } if (cl.isArray()) {
      return getArrayInstance(cl);
    } 
    return getClassInstance(cl);
  }

  /**
   * int[][] gives an empty array of int[] rather than a filled one.
   */
  public static Object getArrayInstance(Class<?> cl) {
    return Array.newInstance(cl.getComponentType(), 0);
  }

  /**
   * Ranks the declared constructors, takes the first one that setAccessible accepts and calls it
   * with getDummyInstance arguments. An interface has no declared constructors, so it returns
   * null.
   */
  public static Object getClassInstance(Class<?> cl) {
    Object instance = null;
    Constructor<?> cn = null;
    Constructor<?>ctors[] = cl.getDeclaredConstructors();
    // mutable copy, the constructors are reordered below
    List<Constructor<?>> ordered = new ArrayList<Constructor<?>>(Arrays.asList(ctors));
    Class<?> parTypes[];
    boolean suitable = false;
    if (ctors.length == 0) {
      return null;
    } 
    // In declaration order, a no-argument constructor moves to the front and stops the scan,
    // leaving later constructors unexamined. A constructor with an unsuitable parameter is
    // dropped, and one with only suitable parameters moves just ahead of the first listed
    // constructor with more parameters.
    for (int i = 0; i < ctors.length; i++) {
      cn = ctors[i];
      parTypes = cn.getParameterTypes();
      if (parTypes.length == 0) {
        ordered.remove(cn);
        ordered.add(0, cn);
        break;
      } else {
        suitable = true;
        for (int j = 0; j < parTypes.length; j++) {
          if (!isSuitable(parTypes[j])) {
            ordered.remove(cn); 
            suitable = false;
            break;
          }
        }
        if (suitable) {
          // Example: handling (String) in [(int,int), (String)], index 0 has 2 > 1 parameters and
          // (String) is at index 1, so the list becomes [(String), (int,int)].
          for (int j = 0; j < ordered.size(); j++) {
            if (ordered.get(j).getParameterTypes().length > parTypes.length) {
              // already ahead of the first larger constructor
              if (ordered.indexOf(cn) < j) break;
              ordered.remove(cn);
              ordered.add(j, cn);
              break;
            }
          }
        }
      }
    }
    if (ordered.size() == 0) {
      return null;
    }
    int n = 0;
    cn = null;
    // A SecurityException skips to the next ranked constructor; cn ends null only if all of them
    // fail.
    while (n < ordered.size()) {
      cn = ordered.get(n);
      try {
        cn.setAccessible(true);
      } catch (SecurityException e) {
        n++;
        cn = null;
      }
      if (cn != null) break;
    }
    if (cn == null) {
      return null;
    }
    n = cn.getParameterTypes().length;
    Object[] pars = new Object[n];
    // For example, (String, int) is called with "" and 0.
    for (int i = 0; i < n; i++) {
      pars[i] = getDummyInstance(cn.getParameterTypes()[i]);
    }
    try {
      instance = cn.newInstance(pars);
    } catch (SecurityException e) {
      e.printStackTrace();
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    } catch (InstantiationException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    } catch (InvocationTargetException e) {
      e.printStackTrace();
    }
    return instance;
  }
  
  /**
   * Only public methods with exactly these parameter types are found, inherited ones included;
   * otherwise a stack trace is printed and null is returned.
   */
  public static Method getMethod(Class<?> cls, String mname, Class<?>[] ptypes) {
    Method mth = null;
    try {
      mth = cls.getMethod(mname, ptypes);
      if (mth == null) return mth;
      mth.setAccessible(true);
    } catch (SecurityException e) {
      e.printStackTrace();
    } catch (NoSuchMethodException e) {
      e.printStackTrace();
    }
    return mth;
  }
  
  /**
   * At each level a declared field is preferred, and a declared no-parameter method with that name
   * is tried only when no such field exists. A private match in an ancestor is discarded and the
   * search continues upward; null results at the top of the hierarchy.
   */
  public static Member getAccessibleMember(Class<?> cl, String name) {
    Member mb = null;
    Class<?> c = cl;
    // Takes the first matching field or method found up the hierarchy
    do {
      mb = null;
      try {
        mb = c.getDeclaredField(name);
      } catch (SecurityException e) {
        e.printStackTrace();
      } catch (NoSuchFieldException e) {
        try {
          mb = c.getDeclaredMethod(name);
        } catch (SecurityException ex) {
          ex.printStackTrace();
        } catch (NoSuchMethodException e1) {
        }
      }
      if (mb != null) {
        if ((c != cl) && Modifier.isPrivate(mb.getModifiers())) {
          mb = null;
        } else {
          ((AccessibleObject) mb).setAccessible(true);
          return mb;
        }
      }
      c = c.getSuperclass();
    } while (c != null);
    return mb;    
  } 
  
  /**
   * A private field of cls itself is returned, but a private field of a superclass is skipped.
   */
  public static Field getAccesibleField(Class<?> cls, String fname) {
    Class<?> c = cls;
    Field f = null;
    
    // Takes the first matching field found up the hierarchy
    do {
      try {
        f = c.getDeclaredField(fname);
        if (c != cls && Modifier.isPrivate(f.getModifiers())) {
          f = null;
        } else {
          if (f != null) {
            f.setAccessible(true);
            return f;
          }    
        }
      } catch (SecurityException e) {
        e.printStackTrace();
      } catch (NoSuchFieldException e) {
      }
      c = c.getSuperclass();
    } while (c != null);
    return f;
  } 
  
  /**
   * getDeclaredMethod treats a null ptypes as no parameters; returns null when no own or
   * non-private inherited method matches.
   */
  public static Method getAccesibleMethod(Class<?> cls, String mname,  Class<?>[] ptypes) {
    Class<?> c = cls;
    Method m = null;
    do {
      try {
        m = c.getDeclaredMethod(mname, ptypes);
        if (c != cls && Modifier.isPrivate(m.getModifiers())) {
          m = null;
        } else {
          if (m != null) {
            m.setAccessible(true);
            return m;
          }
        }
      } catch (SecurityException e) {
        e.printStackTrace();
      } catch (NoSuchMethodException e) {
      }
      c = c.getSuperclass();
    } while (c != null);
    return m;
  }
  
  /**
   * A '(' anywhere selects signature matching; otherwise the text is a class-qualified method
   * name.
   */
  public static Method getAccesibleMethodByNameOrSignatureWithClass(String name) 
      throws ClassNotFoundException, NoSuchMethodException {
    Method mth = null;
    if (name.indexOf('(') != -1) {
      mth = ClassHelper.getAccesibleMethodByLongSignature(name); 
    } else {
      mth = ClassHelper.getAccesibleMethodByLongName(name);      
    }
    return mth;
  }
  
  /**
   * Every same-named method at one level is collected, so two overloads in one class throw
   * AmbiguousMethodException, while a single match in a subclass hides its superclasses' methods
   * of that name.
   */
  public static Method getAccesibleMethodByLongName(String name) 
      throws ClassNotFoundException, NoSuchMethodException {
    String cname = Utils.getClassName(name);
    Class<?> cls = Class.forName(cname);
    Class<?> c = cls;
    String mname = Utils.getSimpleName(name);
    Method mth = null;
    List<Method> ms = new ArrayList<Method>();
    do {
      for (Method m : c.getDeclaredMethods()) {
        if (m.getName().equals(mname)) {
          if ((c == cls) || !Modifier.isPrivate(m.getModifiers())) {
            // ms is never cleared, but the search returns or throws as soon as any level adds a
            // method, so it holds only one level's matches.
            if (ms.size() == 0) {
              mth = m;
            }
            ms.add(m);
          }
        }
      }
      if (ms.size() > 1) {
        throw new AmbiguousMethodException(ms);
      }
      if (mth != null) {
        mth.setAccessible(true);
        return mth;
      }
      c = c.getSuperclass();
    } while (c != null);
    throw new NoSuchMethodException(
        "The accessible method named " + mname 
        + " not found in class " + cname 
        + " or its ancestors");    
  }
  
  /**
   * A simple signature without '.' or '$' must equal Utils.getMethodString of a method; otherwise
   * the name and each parameter are compared separately. Ambiguity and shadowing work as in
   * getAccesibleMethodByLongName.
   */
  public static Method getAccesibleMethodByLongSignature(String signature) 
      throws ClassNotFoundException, NoSuchMethodException {
    String cname = Utils.getClassNameOfSignature(signature);
    Class<?> cls = Class.forName(cname);
    Class<?> c = cls;
    String msig = Utils.getSimpleSignatureOfSignature(signature);
    Method mth = null;
    List<Method> ms = new ArrayList<Method>();
    if (msig.indexOf('.') == -1 && msig.indexOf('$') == -1) {
      do {
        for (Method m : c.getDeclaredMethods()) {
          if (Utils.getMethodString(m).equals(msig)) {
            if ((c == cls) || !Modifier.isPrivate(m.getModifiers())) {
              if (ms.size() == 0) {
                mth = m;
              }
              ms.add(m);
            }
          }
        }
        if (ms.size() > 1) {
          throw new AmbiguousMethodException(ms);
        }
        if (mth != null) {
          mth.setAccessible(true);
          return mth;
        }
        c = c.getSuperclass();
      } while (c != null);      
    } else {
      // Entries are compared exactly as split, with no trimming, so the list must have no spaces
      // after commas.
      String[] tnames = msig.substring(msig.indexOf('(') + 1, msig.lastIndexOf(')')).split(",");
      boolean found = false;

      do {
        for (Method m : c.getDeclaredMethods()) {
          if ((c == cls) || !Modifier.isPrivate(m.getModifiers())) {
            if (m.getName().equals(msig.substring(0, msig.indexOf('(')))) {
              if (m.getParameterTypes().length == tnames.length) {
                found = true;
                for (int i = 0; i < tnames.length; i++) {
                  // A parameter matches its full name, simple name or Utils.getMiddleClassName
                  // form, so java.lang.String accepts both "java.lang.String" and "String".
                  if (!tnames[i].equals(m.getParameterTypes()[i].getName())
                     && !tnames[i].equals(m.getParameterTypes()[i].getSimpleName())   
                     && !tnames[i].equals(Utils.getMiddleClassName(m.getParameterTypes()[i]))) {
                  
                    found = false;
                    break;
                  }
                }
                if (found) {
                  if (ms.size() == 0) {
                    mth = m;
                  }
                  ms.add(m);
                }
              }
            }
          }
        }
        if (ms.size() > 1) {
          throw new AmbiguousMethodException(ms);
        }
        if (mth != null) {
          mth.setAccessible(true);
          return mth;
        }
        c = c.getSuperclass();
      } while (c != null);      
    }
    throw new NoSuchMethodException(
        "The accessible method named " + msig 
        + " not found in class " + cname 
        + " or its ancestors");    
  }
  
  
  /**
   * Walks a dot path from cls and returns one member per segment. In "owner.name", owner must be a
   * field or getter, and its type or return type becomes the class searched for name, which may
   * also be a method matched with parameterTypes.
   */
  public static Member[] getMemberByFullNameWithEmptyOrFullSignature(Class<?> cls, String name, Class<?>[] parameterTypes) 
      throws NoSuchMethodException {
    Class<?> c = cls;
    String[] names = name.split("\\.");
    Member[] res = new Member[names.length];
    for (int i = 0; i < names.length; i++) {
      String cname = names[i];
      Member cmbr;
      if (i < names.length - 1) {
        cmbr = ClassHelper.getFieldOrProperty(c, cname);
        if (cmbr instanceof Field) {
          c = ((Field) cmbr).getType();
        } else if (cmbr instanceof Method) {
          c = ((Method) cmbr).getReturnType();
        } else {
          throw new NoSuchMethodException(
              "The accessible field or property with name " + names[i] 
              + " not found in class " + c.getName() 
              + " or its ancestors");            
        }
      } else {
        cmbr = ClassHelper.getFieldOrMethodWithEmptyOrFullSignature(c, cname, parameterTypes);
        if (cmbr == null) {
          throw new NoSuchMethodException(
            "The accessible field, property or method with name " + names[i] 
            + " not found in class " + c.getName() 
            + " or its ancestors");          
        }
      }
      res[i] = cmbr;
    }
    return res;    
  }
  
  /**
   * A field with the name wins at its level; otherwise candidates are no-argument getters (count
   * gives getCount) and methods named name. More than one candidate, such as getCount() and
   * count(), throws AmbiguousMethodException, and an empty name fails in charAt.
   */
  public static Member getFieldOrMethodWithEmptyOrFullSignature(Class<?> cls, String name, Class<?>[] parameterTypes) 
      throws NoSuchMethodException { 
    Class<?> c = cls;
    Field fd = null;
    Method mth = null;
    String pname = "get" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
    List<Method> ms = new ArrayList<Method>();
    do {
      for (Field f : c.getDeclaredFields()) {
        if (f.getName().equals(name)) {
          if ((c == cls) || !Modifier.isPrivate(f.getModifiers())) {

            fd = f;
            break;
          }
        }
      }
      if (fd == null) {
        for (Method m : c.getDeclaredMethods()) {
          if (m.getName().equals(pname)
              && m.getParameterTypes().length == 0) {
            if ((c == cls) || !Modifier.isPrivate(m.getModifiers())) {
              if (ms.size() == 0) {
                mth = m;
              }
              ms.add(m);
            }
          }
        }
        for (Method m : c.getDeclaredMethods()) {
          if (m.getName().equals(name)
              && (m.getParameterTypes().length == 0 || Arrays.equals(m.getParameterTypes(), parameterTypes))) {
            if ((c == cls) || !Modifier.isPrivate(m.getModifiers())) {
              if (ms.size() == 0) {
                mth = m;
              }
              ms.add(m);
            }
          }
        }
      }
      if (fd != null) {
        fd.setAccessible(true);
        return fd;
      }
      if (ms.size() > 1) {
        throw new AmbiguousMethodException(ms);
      }
      if (mth != null) {
        mth.setAccessible(true);
        return mth;
      }
      c = c.getSuperclass();
    } while (c != null);      
    throw new NoSuchMethodException(
        "The accessible field or method named " + name 
        + " with specified signature not found in class " + cls.getName() 
        + " or its ancestors");    
  }
  
  
  /**
   * Same search without plain-method candidates: a field named refname, else one no-argument
   * getter such as getTotal for total. Throws NoSuchMethodException instead of returning null.
   */
  public static Member getFieldOrProperty(Class<?> cls, String refname) throws NoSuchMethodException {
    Class<?> c = cls;
    String pname = "get" + Character.toUpperCase(refname.charAt(0)) + refname.substring(1);
    Field fd = null;
    Method mth = null;
    List<Method> ms = new ArrayList<Method>();
    do {
      for (Field f : c.getDeclaredFields()) {
        if (f.getName().equals(refname)) {
          if ((c == cls) || !Modifier.isPrivate(f.getModifiers())) {
            fd = f;
            break;
          }
        }
      }
      if (fd == null) {
        for (Method m : c.getDeclaredMethods()) {
          if (m.getName().equals(pname)
              && m.getParameterTypes().length == 0) {
            if ((c == cls) || !Modifier.isPrivate(m.getModifiers())) {
              if (ms.size() == 0) {
                mth = m;
              }
              ms.add(m);
            }
          }
        }
      }
      if (fd != null) {
        fd.setAccessible(true);
        return fd;
      }
      if (ms.size() > 1) {
        throw new AmbiguousMethodException(ms);
      }
      if (mth != null) {
        mth.setAccessible(true);
        return mth;
      }
      c = c.getSuperclass();
    } while (c != null);
    throw new NoSuchMethodException(
        "The accessible field or property named " + refname 
        + " not found in class " + cls.getName() 
        + " or its ancestors");    
  } 
}
