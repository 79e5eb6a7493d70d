package mbtest.components;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import mbtest.annotations.processing.AnnotationData;

/**

 * 
 * Objects of this class represent methods
 * that provide state (and have an appropriate annotation).
 * Each state provider is responsible for storing result
 * of it's evaluation during test itself.
 *
 */
public class StateProvider extends BasicTestMethod {

	AnnotationData data;

	/**
	 * Creates a new state provider based on given annotation data.
	 * @param m Actual method that implements state provider test.
	 * @param c Object that corresponds to the class that contains this state provider method.
	 * @param ad The annotation data for this provider.
	 */
	public StateProvider(Method m, CTestClass c, AnnotationData ad) {
		super(m,c,ad);

		//compute default value
		String dv = ad.getDefaultValue();
		// Null or empty default text leaves defaultValue null, so isStorableResult falls back to
		// treating zero, false and null results as trivial.
		if (dv != null && !"".equals(dv)) {
			Class<?> rt = m.getReturnType();
			if (rt.isPrimitive()) {
				// parseBoolean gives true only for "true" in any letter case, so "yes" becomes
				// false. Malformed numeric text throws NumberFormatException out of this
				// constructor.
				if (rt.equals(boolean.class)) {
					this.defaultValue = Boolean.parseBoolean(dv);
				} else
				if (rt.equals(byte.class)) {
					this.defaultValue = Byte.parseByte(dv);
				} else
				if (rt.equals(short.class)) {
					this.defaultValue = Short.parseShort(dv);
				} else
				if (rt.equals(char.class)) {
					// Only the first character is kept, so "abc" becomes 'a'.
					this.defaultValue = dv.charAt(0);
				} else
				if (rt.equals(int.class)) {
					this.defaultValue = Integer.parseInt(dv);
				} else
				if (rt.equals(long.class)) {
					this.defaultValue = Long.parseLong(dv);
				} else
				if (rt.equals(float.class)) {
					this.defaultValue = Float.parseFloat(dv);
				} else
				if (rt.equals(double.class)) {
					this.defaultValue = Double.parseDouble(dv);
				} else {
					// The only other primitive return type is void, which gets no default.
					this.defaultValue = null;
				}
			} else {
				if (rt.equals(Boolean.class)) {
					this.defaultValue = Boolean.parseBoolean(dv);
				} else
				if (rt.equals(Byte.class)) {
					this.defaultValue = Byte.parseByte(dv);
				} else
				if (rt.equals(Short.class)) {
					this.defaultValue = Short.parseShort(dv);
				} else
				if (rt.equals(Character.class)) {
					this.defaultValue = dv.charAt(0);
				} else
				if (rt.equals(Integer.class)) {
					this.defaultValue = Integer.parseInt(dv);
				} else
				if (rt.equals(Long.class)) {
					this.defaultValue = Long.parseLong(dv);
				} else
				if (rt.equals(Float.class)) {
					this.defaultValue = Float.parseFloat(dv);
				} else
				if (rt.equals(Double.class)) {
					this.defaultValue = Double.parseDouble(dv);
				} else
				if (rt.equals(String.class) || rt.equals(StringBuilder.class) ||
						rt.equals(StringBuffer.class)) {
					// Builder and buffer return types still get the text itself as a String
					// default, not a builder instance.
					this.defaultValue = dv;
				} else {
					//Attempt to find a constructor that takes a String parameter
					try {
						// getConstructor finds only a public constructor that takes exactly one
						// String.
						Constructor <?> ct = rt.getConstructor(String.class);
						ct.setAccessible(true);
						this.defaultValue = ct.newInstance(dv);
					} catch (SecurityException e) {
						// Each failure below prints its stack trace and leaves the default null
						// instead of aborting construction.
						e.printStackTrace();
						this.defaultValue = null;
					} catch (NoSuchMethodException e) {
						e.printStackTrace();
						this.defaultValue = null;
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
						this.defaultValue = null;
					} catch (InstantiationException e) {
						e.printStackTrace();
						this.defaultValue = null;
					} catch (IllegalAccessException e) {
						e.printStackTrace();
						this.defaultValue = null;
					} catch (InvocationTargetException e) {
						e.printStackTrace();
						this.defaultValue = null;
					}
				}
			}
		}
	}

	
	/** Name of field (if any)
	 *  where parameters are stored.
	 */
	String paramsField = null;
	
	/** Getter method for paramsField. 
	 */
	public String getParamsField() {
		return paramsField;
	}
	/** Setter method for paramsField.
	 */
	public void setParamsField(String paramsField) {
		this.paramsField = paramsField;
	}
	
	/** List of separate parameters to be used 
	 */
	List<String> sparams = new ArrayList<String>();
	
	/** Method for extending list of
	 * separate parameters to be used in testing.
	 */
	public void addSeparateParam(String name) {
		sparams.add(name);
	}
	
	/** Method for clearing list of
	 * separate parameters to be used in testing.
	 */
	public void clearSeparateParams() {
		sparams.clear();
	}
	
	/** Getter method for separate parameters list.
	 */
	public List<String> getSeparateParams() {
		// This is the live list, so callers that change it change this provider's parameters.
		return sparams;
	}
	
	
	/**
	 * Generator for parameters.
	 * If null, then no parameters required.
	 */
	Callable paramGenerator=null;
	/** Getter method for param generator.
	 */
	public Callable getParamGenerator() {
		return paramGenerator;
	}
	/** Setter method for param generator.
	 */
	public void setParamGenerator(Callable paramGenerator) {
		this.paramGenerator = paramGenerator;
	};
	
	/** List of parameter generators.
	 */
	List<Callable> paramGenerators = new ArrayList<Callable>();
	/** List of parameter generators. Getter method.
	 */
	public List<Callable> getParamGenerators() {
		return paramGenerators;
	}
	/** List of parameter generators. Extension method.
	 */
	public void addParamGenerator(Callable pg) {
		paramGenerators.add(pg);
	}
	

	/**
	 * Method must accept the result of test method and
	 * decide if it's value represents state (i.e. if it should be stored).
	 * 
	 *   
	 * @param tr Result of the test method
	 * @return True if the result is non-void and non-trivial (and should be stored),
	 *          false otherwise.
	 */
	public boolean isStorableResult(Object tr) {

		
		// For primitive and wrapper return types, tr must be non-null. Casting and then unboxing
		// null throws NullPointerException.
		Class<?> c = this.getMethod().getReturnType();
		
		//without a default value, zero, false and null results are trivial;
		// with one, results equal to the default value are trivial
		
		if (defaultValue == null) {
			if (c.isPrimitive()) {
				if (c.equals(boolean.class)) {
					return (Boolean)tr;
				} else
				if (c.equals(byte.class)) {
					if ((Byte)tr != 0)
						return true;
					else
						return false;	
				} else
				if (c.equals(short.class)) {
					if ((Short)tr != 0)
						return true;
					else
						return false;
				} else
				if (c.equals(char.class)) {
					if ((Character)tr != 0)
						return true;
					else
						return false;
				} else
				if (c.equals(int.class)) {
					if ((Integer)tr != 0)
						return true;
					else
						return false;
				} else
				if (c.equals(long.class)) {
					if ((Long)tr != 0)
						return true;
					else
						return false;
				} else
				if (c.equals(float.class)) {
					// -0.0f equals 0 and counts as trivial. NaN never equals 0, so it is stored.
					if ((Float)tr != 0)
						return true;
					else
						return false;
				} else
				if (c.equals(double.class)) {
					// The double is narrowed to float before the test, so 1e-50 becomes 0.0f and
					// counts as trivial.
					if (((Double)tr).floatValue() != 0)
						return true;
					else
						return false;
				} else {
					// Void results are never stored.
					return false;
				}
			} else {
				if (c.equals(Boolean.class)) {
					return (Boolean)tr;
				} else
				if (c.equals(Byte.class)) {
					if ((Byte)tr != 0)
						return true;
					else
						return false;
				} else
				if (c.equals(Short.class)) {
					if ((Short)tr != 0)
						return true;
					else
						return false;
				} else
				if (c.equals(Character.class)) {
					if ((Character)tr != 0)
						return true;
					else
						return false;
				} else
				if (c.equals(Integer.class)) {
					if ((Integer)tr != 0)
						return true;
					else
						return false;
				} else
				if (c.equals(Long.class)) {
					if ((Long)tr != 0)
						return true;
					else
						return false;
				} else
				if (c.equals(Float.class)) {
					if ((Float)tr != 0)
						return true;
					else
						return false;
				} else
				if (c.equals(Double.class)) {
					if (((Double)tr).floatValue() != 0)
						return true;
					else
						return false;
				} else {
					// Any other reference type is storable whenever it is non-null.
					if (tr != null) {
						return true;
					} else {
						return false;
					}
				}
			}
		} else {
			if (c.isPrimitive()) {
				if (c.equals(boolean.class)) {
					// XOR makes the result storable only when it differs from the default.
					return (Boolean)tr ^ (Boolean)defaultValue;
				} else
				if (c.equals(byte.class)) {
					if (((Byte)tr).byteValue() != ((Byte)defaultValue).byteValue())
						return true;
					else
						return false;	
				} else
				if (c.equals(short.class)) {
					if (((Short)tr).shortValue() != ((Short)defaultValue).shortValue())
						return true;
					else
						return false;
				} else
				if (c.equals(char.class)) {
					if (((Character)tr).charValue() != ((Character)defaultValue).charValue())
						return true;
					else
						return false;
				} else
				if (c.equals(int.class)) {
					if (((Integer)tr).intValue() != ((Integer)defaultValue).intValue())
						return true;
					else
						return false;
				} else
				if (c.equals(long.class)) {
					if (((Long)tr).longValue() != ((Long)defaultValue).longValue())
						return true;
					else
						return false;
				} else
				if (c.equals(float.class)) {
					if (((Float)tr).floatValue() != ((Float)defaultValue).floatValue())
						return true;
					else
						return false;
				} else
				if (c.equals(double.class)) {
					// Narrowing to float makes 1.0 and 1.0 + 1e-12 compare equal, so such a result
					// is not stored.
					if (((Double)tr).floatValue() != ((Double)defaultValue).floatValue())
						return true;
					else
						return false;
				} else {
					return false;
				}
			} else {
				if (c.equals(Boolean.class)) {
					return (Boolean)tr ^ (Boolean)defaultValue;
				} else
				if (c.equals(Byte.class)) {
					if (((Byte)tr).byteValue() != ((Byte)defaultValue).byteValue())
						return true;
					else
						return false;
				} else
				if (c.equals(Short.class)) {
					if (((Short)tr).shortValue() != ((Short)defaultValue).shortValue())
						return true;
					else
						return false;
				} else
				if (c.equals(Character.class)) {
					if (((Character)tr).charValue() != ((Character)defaultValue).charValue())
						return true;
					else
						return false;
				} else
				if (c.equals(Integer.class)) {
					if (((Integer)tr).intValue() != ((Integer)defaultValue).intValue())
						return true;
					else
						return false;
				} else
				if (c.equals(Long.class)) {
					if (((Long)tr).longValue() != ((Long)defaultValue).longValue())
						return true;
					else
						return false;
				} else
				if (c.equals(Float.class)) {
					if (((Float)tr).floatValue() != ((Float)defaultValue).floatValue())
						return true;
					else
						return false;
				} else
				if (c.equals(Double.class)) {
					if (((Double)tr).floatValue() != ((Double)defaultValue).floatValue())
						return true;
					else
						return false;
				} else {
					// Other types rely on the default's equals. Since the default is non-null
					// here, a null result is storable.
					return !defaultValue.equals(tr);
				}
			}
		}
	}
	
	/** Default value of the result; results equal to it
	 * are not stored. null by default.
	 */
	Object defaultValue = null;
	
	/** Getter method for default value.
	 */
	public Object getDefaultValue() {
		return defaultValue;
	};
	
	/**
	 * Setter method for default value.
	 */
	public void setDefaultValue(Object o) {
		defaultValue = o; 
	}
		
	
}
