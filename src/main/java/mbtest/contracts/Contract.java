package mbtest.contracts;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import mbtest.FailureManager;
import mbtest.internal.ClassHelper;
import mbtest.tracing.Logger;
import mbtest.util.Utils;

/**
 * Class Contract provides static methods used by the contract checking code<br>
 * to record old values, results and exceptions of method calls<br>
 * and to check postconditions, assertions and checks.
 */

public class Contract {
  
  static final int RECORDING_OLD_VALUES = 0;

  static final int RECORDING_RESULTS = 1;

  static final int RETRIEVING_OLD_VALUES = 2;

  static final int NORMAL = 0;

  static final int EXCEPTIONAL = 1;

  static Logger logger = new Logger(Contract.class);

  /**
   * Method working on postconditions, retrieving<br>
   * the old values of arbitrary object's field or method invocation result
   * @param value a value to be recorded before method call or retrieved after call 
   * @return either recorded (during call) or retrieved back value 
   */@SuppressWarnings("unchecked")
  public static <T> T oldValue(T value) {
    // Old values are replayed by position, not by name. During retrieval the n-th call gets the
    // n-th recorded value, so the pre-call and post-call passes must make the same oldValue calls
    // in the same order. All of these methods dereference currentRecord, so a focus must have been
    // acquired first.
    if (currentRecord.state == RECORDING_OLD_VALUES) {
      currentRecord.values().add(value); currentRecord.count++;
    }
    else
    if (currentRecord.state == RETRIEVING_OLD_VALUES) {
      // The index continues across oldValue, oldIntValue and oldBooleanValue. Mixing the three
      // keeps one shared sequence in the list chosen by the exit kind.
      return (T) currentRecord.values().get(currentRecord.count++);
    }
    return value;
  }

  /**
   * Method working on postconditions, recording<br>
   * the old values of arbitrary object's int field or method invocation result
   * @param value an int value to be recorded before method call or retrieved after call
   * @return either recorded (during call) or retrieved back value 
   */
  public static int oldIntValue(int value) {
    if (currentRecord.state == RECORDING_OLD_VALUES) {
      currentRecord.values().add(value); currentRecord.count++;
    }
    else
    if (currentRecord.state == RETRIEVING_OLD_VALUES) {
      // Unboxing cast. It throws ClassCastException if the value at this position was recorded by
      // a call of another type, and NullPointerException if a null was stored there.
      return (Integer) currentRecord.values().get(currentRecord.count++);
    }
    return value;
  }

  /**
   * Method working on postconditions, recording<br>
   * the old values of arbitrary object's boolean field<br>
   * or method invocation result
   * @param value a boolean value to be recorded before method call or retrieved after call
   * @return either recorded (during call) or retrieved back value 
   */
  public static boolean oldBooleanValue(boolean value) {
    if (currentRecord.state == RECORDING_OLD_VALUES) {
      currentRecord.values().add(value); currentRecord.count++;
    }
    else
    if (currentRecord.state == RETRIEVING_OLD_VALUES) {
      return (Boolean) currentRecord.values().get(currentRecord.count++);
    }
    return value;
  }

  /**
   * Method working on postconditions, retrieving the result of the method call 
   * @return the result of a call, if the execution is contract checking
   */@SuppressWarnings("unchecked")
  public static <T> T result() {
    if (currentRecord.state == RETRIEVING_OLD_VALUES) {
      return (T) currentRecord.result;
    }
    else
    return null;
  }

  /**
   * Method working on postconditions, retrieving the exception<br>
   * thrown by the method call
   * @return the exception thrown by call, if the execution is of contract checking,<br>
   *  either normal or thrown <br>
   */@SuppressWarnings("unchecked")
  public static <T extends Throwable> T exception() {
    if (currentRecord.state == RETRIEVING_OLD_VALUES) {
      return (T) currentRecord.exception;
    }
    // The exception is returned in every state, unlike result(). Inside onException groups it may
    // be a dummy instance rather than the thrown one.
    return (T) currentRecord.exception;
  }

  /**
   * Method working on postconditions, retrieving int result<br>
   * of the method call
   * @return the int result of a call, if the execution is of contract checking
   */
  public static int intResult() {
    if (currentRecord.state == RETRIEVING_OLD_VALUES) {
      // Unboxing a null result throws NullPointerException. Outside retrieval the fixed default 0
      // is returned instead.
      return (Integer) currentRecord.result;
    }
    else
    return 0;
  }

  /**
   * Method working on postconditions, retrieving boolean result<br>
   * of the method call
   * @return the boolean result of a call, if the execution is of contract checking
   */
  public static boolean booleanResult() {
    if (currentRecord.state == RETRIEVING_OLD_VALUES) {
      return (Boolean) currentRecord.result;
    }
    else
    return false;
  }

  /**
   * A class to store the values related to<br>
   * an execution of a method's postcondition
   */
  public static class ContractRecord {

    /**
     * State and exit are separate axes. RECORDING_OLD_VALUES and NORMAL are both 0 but apply to
     * different fields.
     */
    int state = RECORDING_OLD_VALUES;

    int exit = Contract.NORMAL;

    int count = 0;

    Object result;

    Throwable exception;

    Throwable backup;

    List<Object> normalValues = new ArrayList<Object>();

    List<Object> exceptionalValues = new ArrayList<Object>();

    /**
     * Normal and exceptional postconditions keep separate value lists. Together with the count
     * reset in setNormalExit and setExceptionalExit, each exit kind replays its own values from
     * index 0.
     */
    List<Object> values() {
      if (exit == EXCEPTIONAL) {
        return exceptionalValues;
      }
      else
      return normalValues;
    }

  }

  static Object currentFocus = null;

  /**
   * A single shared record, so only one focus block is tracked at a time. aquireFocus replaces it
   * and releaseFocus clears it whatever object is passed.
   */
  static ContractRecord currentRecord = null;

  /**
   * Method to start recording postconditions related values
   * @param object specifies an object which is the focus of the block executed
   */
  public static void aquireFocus(Object object) {
    currentFocus = object; currentRecord = new ContractRecord();
  }

  /**
   * Method to end recording postconditions related values
   * @param object specifies an object which is the focus of the block
   */
  public static void releaseFocus(Object object) {
    currentFocus = null; currentRecord = null;
  }

  /**
   * The method to switch the record to retrieving the recorded values<br>
   * for the postcondition check
   */
  public static void beforeCheck(Object object) {
    currentRecord.state = RETRIEVING_OLD_VALUES;
  }

  /**
   * The method to mark the postcondition as related to<br>
   * exceptional method exit and reset the storage index
   */
  public static void setExceptionalExit() {
    currentRecord.exit = EXCEPTIONAL; currentRecord.count = 0;
  }

  /**
   * The method to mark the postcondition as related to<br>
   * the normal method exit and reset the storage index
   */
  public static void setNormalExit() {
    currentRecord.exit = NORMAL; currentRecord.count = 0;
  }

  /**
   * The method to store the exception thrown by the method call
   * @param e an exception thrown by the method call
   */
  public static void recordException(Throwable e) {
    currentRecord.exception = e;
  }

  /**
   * The method to store the result of the method call
   * @param result an result returned by the method call
   */
  public static void recordResult(Object result) {
    currentRecord.result = result;
  }

  /**
   * The method to reset the fields after previous possible execution of the method
   * @param object specifies an object which is the focus of the block
   */
  public static void beforeExecution(Object object) {
    // Puts the record back into recording mode for a new call. The result and backup fields are
    // not cleared here.
    currentRecord.count = 0; currentRecord.state = RECORDING_OLD_VALUES;
    currentRecord.exit = NORMAL; currentRecord.exception = null;
  }

  /**
   * Assertions are live only outside any focus block or during the retrieval pass. During the
   * recording pass every assertion passes silently, because the values it sees are not yet final.
   */
  private static boolean isNormalAssertUse() {
    if (currentRecord == null || currentRecord.state == RETRIEVING_OLD_VALUES)
      return true;
    else
    return false;
  }

  /**
   * Unlike the commonAssert family, this returns false on failure. It does not notify
   * FailureManager.
   */
  public static boolean assertTrueOnException(boolean value) {
    if (isNormalAssertUse()){
      if (!value) {
        logger.logError("Exception assertion failed"); return false;
      }
    }
    return true;
  }

  public static boolean assertTrueOnException(boolean value, String msg) {
    if (isNormalAssertUse()) {
      if (!value) {
        logger.logError("Exception assertion failed: " + msg); return false;
      }
    }
    return true;
  }

  public static boolean assertTrue(boolean value) {
    if (isNormalAssertUse()) {
      if (!value) {logger.logError("Assertion failed"); return false;}
    }
    return true;
  }

  private static boolean commonAssert(boolean condition, String msg) {
    // The exception is thrown and caught at once, so a stack trace of the failing site goes to
    // System.out. The caller never sees it, and commonAssert always returns true. The failure is
    // reported through the logger and FailureManager.
    if (isNormalAssertUse()) if (!condition) try {
      logger.logError(msg); FailureManager.setFailure(msg); throw new RuntimeException(msg);
    } catch (Exception e) {e.printStackTrace(System.out);}
    return true;
  }

  /**
   * Checks only log a warning. They never register a failure and return nothing.
   */
  private static void commonCheck(boolean condition, String msg) {
    if (isNormalAssertUse()) if (!condition) logger.logWarning(msg);
  }

  public static boolean assertTrue(boolean condition, String s) {
    return commonAssert(condition, "Assertion failed: " + s);
  }

  public static boolean assertImplies(boolean antecedent, boolean consequent, String msg) {
    return commonAssert(!antecedent | consequent, "Implication failed: " + msg);
  }

  public static void checkTrue(boolean condition, String s) {
    commonCheck(condition, "Check failed: " + s);
  }

  public static boolean assertFalse(boolean condition, String s) {
    return commonAssert(!condition, "Assertion failed: " + s);
  }

  public static void checkFalse(boolean condition, String s) {
    commonCheck(!condition, "Check failed: " + s);
  }

  public static boolean fail(String s) {
    return commonAssert(false, "Fail condition reached: " + s);
  }

  public static boolean assertEquals(int actual, int expected, String s) {
    return commonAssert(actual == expected, "Assertion failed: " + s + ": actual " + actual + " isn't equal to expected " + expected);
  }

  public static boolean assertEquals(boolean actual, boolean expected, String s) {
    return commonAssert(actual == expected, "Assertion failed: " + s + ": actual " + actual + " isn't equal to expected " + expected);
  }

  public static boolean assertEquals(char actual, char expected, String s) {
    return commonAssert(actual == expected, "Assertion failed: " + s + ": actual " + actual + " isn't equal to expected " + expected);
  }

  public static boolean assertEquals(long actual, long expected, String s) {
    return commonAssert(actual == expected, "Assertion failed: " + s + ": actual " + actual + " isn't equal to expected " + expected);
  }

  public static boolean assertEquals(double actual, double expected, String s) {
    // Exact comparison: NaN never equals itself, while 0.0 and -0.0 compare equal.
    return commonAssert(actual == expected, "Assertion failed: " + s + ": actual " + actual + " isn't equal to expected " + expected);
  }

  public static <T> boolean assertEquals(T actual, T expected, String s) {
    // Two nulls are equal, a null actual with a non-null expected is not, otherwise actual.equals
    // decides.
    return commonAssert(actual == null && expected == null || actual != null && actual.equals(expected), "Assertion failed: " + s + ": actual " + actual + " isn't equal to expected " + expected);
  }

  public static <T> void checkEquals(T actual, T expected, String s) {
    commonCheck(actual == null && expected == null || actual != null && actual.equals(expected), "Check failed: " + s + ": actual " + actual + " isn't equal to expected " + expected);
  }

  public static <T> boolean assertIdentical(T actual, T expected, String s) {
    return commonAssert((actual == expected), "Assertion failed: " + s + ": actual " + actual + " isn't identical to expected " + expected);
  }

  /**
   * Appends the differing pair to ma and me so the caller can report the first mismatch. c selects
   * the typed accessor, and any non-primitive class falls through to Array.get and equals.
   */
  private static <T> boolean compareElements(Object actual, Object expected, int i, Class<T> c, StringBuilder ma, StringBuilder me) {
    boolean res = true;
    if (c == Boolean.TYPE) {
      boolean ba = Array.getBoolean(actual, i);
      boolean be = Array.getBoolean(expected, i);
      res = ba == be;
      if (!res) {ma.append(ba); me.append(be);}
    }
    else
    if (c == Character.TYPE) {
      char ba = Array.getChar(actual, i);
      char be = Array.getChar(expected, i);
      res = ba == be;
      if (!res) {ma.append(ba); me.append(be);}
    }
    else
    if (c == Byte.TYPE) {
      byte ba = Array.getByte(actual, i);
      byte be = Array.getByte(expected, i);
      res = ba == be;
      if (!res) {ma.append(ba); me.append(be);}
    }
    else
    if (c == Short.TYPE) {
      short ba = Array.getShort(actual, i);
      short be = Array.getShort(expected, i);
      res = ba == be;
      if (!res) {ma.append(ba); me.append(be);}
    }
    else
    if (c == Integer.TYPE) {
      int ba = Array.getInt(actual, i);
      int be = Array.getInt(expected, i);
      res = ba == be;
      if (!res) {ma.append(ba); me.append(be);}
    }
    else
    if (c == Long.TYPE) {
      long ba = Array.getLong(actual, i);
      long be = Array.getLong(expected, i);
      res = ba == be;
      if (!res) {ma.append(ba); me.append(be);}
    }
    else
    if (c == Float.TYPE) {
      float ba = Array.getFloat(actual, i);
      float be = Array.getFloat(expected, i);
      res = ba == be;
      if (!res) {ma.append(ba); me.append(be);}
    }
    else
    if (c == Double.TYPE) {
      double ba = Array.getDouble(actual, i);
      double be = Array.getDouble(expected, i);
      res = ba == be;
      if (!res) {ma.append(ba); me.append(be);}
    }
    else {
      Object ba = Array.get(actual, i);
      Object be = Array.get(expected, i);
      res = ba == null && be == null || ba != null && ba.equals(be);
      if (!res) {ma.append(ba); me.append(be);}
    }
    return res;
  }

  @SuppressWarnings("unchecked")
  private static <T> boolean compareArrays(Object actual, Object expected, StringBuilder msg, Class<T> c) {
    // Null handling: two null arrays are equal and exactly one null fails. Lengths are compared
    // before elements, so a length mismatch reports lengths only.
    if (actual == null && expected != null || actual != null && expected == null) {
      msg.append("actual is ").append(actual).append(", while expected is ").append(expected);
      return false;
    }
    else
    if (actual != null && expected != null) {
      int al = Array.getLength(actual); int el = Array.getLength(expected);
      if (al != el) {
        msg.append("actual length is ").append(al).append(", while expected length is ").append(el);
        return false;
      }
      else {
        boolean res = true;
        StringBuilder ma = new StringBuilder();
        StringBuilder me = new StringBuilder();
        // Stops at the first differing index. For example, {1,2,3} against {1,5,3} reports
        // "actual[1] is 2, while expected[1] is 5".
        for (int i = 0; i < al; i++) {
          res = compareElements(actual, expected, i, c, ma, me);
          if (!res) {
            msg.append("actual[").append(i).append("] is ").append(ma).append(", while expected[").append(i).append("] is ").append(me);
            return false;
          }
        }
        return true;
      }
    }
    else
    return true;
  }

  public static boolean assertEquals(boolean[] actual, boolean[] expected, String s) {
    StringBuilder msg = new StringBuilder("Assertion failed: " + s + ": ");
    boolean condition = compareArrays(actual, expected, msg, Boolean.TYPE);
    return commonAssert(condition, msg.toString());
  }

  public static boolean assertEquals(byte[] actual, byte[] expected, String s) {
    StringBuilder msg = new StringBuilder("Assertion failed: " + s + ": ");
    boolean condition = compareArrays(actual, expected, msg, Byte.TYPE);
    return commonAssert(condition, msg.toString());
  }

  public static boolean assertEquals(char[] actual, char[] expected, String s) {
    StringBuilder msg = new StringBuilder("Assertion failed: " + s + ": ");
    boolean condition = compareArrays(actual, expected, msg, Character.TYPE);
    return commonAssert(condition, msg.toString());
  }

  public static boolean assertEquals(short[] actual, short[] expected, String s) {
    StringBuilder msg = new StringBuilder("Assertion failed: " + s + ": ");
    boolean condition = compareArrays(actual, expected, msg, Short.TYPE);
    return commonAssert(condition, msg.toString());
  }

  public static boolean assertEquals(int[] actual, int[] expected, String s) {
    StringBuilder msg = new StringBuilder("Assertion failed: " + s + ": ");
    boolean condition = compareArrays(actual, expected, msg, Integer.TYPE);
    return commonAssert(condition, msg.toString());
  }

  public static boolean assertEquals(long[] actual, long[] expected, String s) {
    StringBuilder msg = new StringBuilder("Assertion failed: " + s + ": ");
    boolean condition = compareArrays(actual, expected, msg, Long.TYPE);
    return commonAssert(condition, msg.toString());
  }

  public static boolean assertEquals(float[] actual, float[] expected, String s) {
    StringBuilder msg = new StringBuilder("Assertion failed: " + s + ": ");
    boolean condition = compareArrays(actual, expected, msg, Float.TYPE);
    return commonAssert(condition, msg.toString());
  }

  public static boolean assertEquals(double[] actual, double[] expected, String s) {
    StringBuilder msg = new StringBuilder("Assertion failed: " + s + ": ");
    boolean condition = compareArrays(actual, expected, msg, Double.TYPE);
    return commonAssert(condition, msg.toString());
  }

  public static <T> boolean assertEquals(T[] actual, T[] expected, String s) {
    StringBuilder msg = new StringBuilder("Assertion failed: " + s + ": ");
    boolean condition = compareArrays(actual, expected, msg, Object.class);
    return commonAssert(condition, msg.toString());
  }

  public static <T> boolean assertContains(T object, Collection<T> collection, String s) {
    return commonAssert(collection != null && collection.contains(object), "Assertion failed: " + s + ": collection " + collection + " doesn't contain " + object);
  }

  public static <T> boolean assertEquivalent(boolean v, T actual, T expected, String s) {
    // Only checked during retrieval. This dereferences currentRecord directly, so it needs an
    // acquired focus even though the other asserts do not.
    if (currentRecord.state == RETRIEVING_OLD_VALUES) if (actual != null && expected == null || expected != null && !v) {
      logger.logError("Equivalence assertion failed: " + s + ": actual " + actual + ", expected " + expected); return false;
    }
    return true;
  }

  public static BooleanExpression onException(Class<? extends Throwable> cl) {
    // The exception actually thrown is saved once in backup, on the first onException of a group.
    // Later calls can then swap the exception field without losing it.
    if (currentRecord.backup == null && currentRecord.exception != null) currentRecord.backup = currentRecord.exception;
    // If the real exception is of the requested class, it is restored for this alternative's
    // expressions.
    if (currentRecord.state == RETRIEVING_OLD_VALUES && cl.isInstance(currentRecord.backup)) currentRecord.exception = currentRecord.backup;
    // Otherwise the exception field is replaced by a dummy instance of cl. Expressions written
    // against exception() then get a non-null object of that class in either pass.
    if (currentRecord.state != RETRIEVING_OLD_VALUES || currentRecord.exception == null || !cl.isInstance(currentRecord.exception)) currentRecord.exception = (Throwable) ClassHelper.getDummyInstance(cl);
    return new BooleanExpression(cl);
  }

  public static class BooleanExpression {

    boolean initial = true;

    boolean main = true;

    boolean condition = false;

    boolean opposite = false;

    boolean conditionResult = true;

    boolean oppositeResult = true;

    int n = 0;

    String message = "";

    String constraint = "";

    /**
     * An alternative can only hold when the exception actually thrown, kept in backup, is an
     * instance of its class.
     */
    BooleanExpression(Class<? extends Throwable> cl) {initial = cl.isInstance(currentRecord.backup);
    }

    public BooleanExpression when(boolean value, String msg) {main = value; constraint = msg;
      return this;
    }

    public BooleanExpression when(boolean value) {return when(value, "");
    }

    public BooleanExpression onCondition(boolean value) {
      // After a true onCondition, conditionResult starts false and only either/or values
      // collected afterwards, up to onOpposite, can make it true.
      if (value) {condition = true; conditionResult = false;}
      return this;
    }

    public BooleanExpression onOpposite() {
      // If no onCondition was true, oppositeResult starts false and the message and alternative
      // counter restart for the either/or list that follows.
      if (!condition) {oppositeResult = false; message = ""; n = 0;}
      opposite = true;
      return this;
    }

    public BooleanExpression and(boolean value, String msg) {
      if (condition && !opposite) conditionResult &= value;
      else
      oppositeResult &= value;
      message += "And " + msg + Utils.endl;
      return this;
    }

    public BooleanExpression and(boolean value) {return and(value, "Additional constraint");
    }

    public BooleanExpression either(boolean value, String msg) {
      if (condition && !opposite) conditionResult |= value;
      else
      oppositeResult |= value;
      // either starts the message afresh, while or appends to it.
      message = "Either " + msg + Utils.endl;
      n++;
      return this;
    }

    public BooleanExpression either(boolean value) {return either(value, "First alternative");
    }

    public BooleanExpression or(boolean value, String msg) {
      if (condition && !opposite) conditionResult |= value;
      else
      oppositeResult |= value;
      message += "Or " + msg + Utils.endl;
      n++;
      return this;
    }

    /**
     * Default label counts from the alternatives seen so far. After one either (n = 1), this gives
     * "2-th alternative".
     */
    public BooleanExpression or(boolean value) {return or(value, (n + 1) + "-th alternative");
    }

    public BooleanExpression assure(boolean value, String msg) {oppositeResult = value; message = msg;
      return this;
    }

    public BooleanExpression assure(boolean value) {return assure(value, "The single constraint stated");
    }

    /**
     * True only if the thrown exception matched the class and the when guard holds. Then
     * conditionResult decides if onCondition was true, otherwise oppositeResult.
     */
    public boolean check() {
      if (initial && main) {
        if (condition ? conditionResult : oppositeResult) return true; else return false;
      }
      else
      return false;
    }

  }

  public static boolean checkExceptionAlternatives(BooleanExpression... e) {
    boolean res = false;
    int n = -1;
    // The group passes if any alternative checks. n ends as the last alternative whose when guard
    // was true, and that one is named in the failure message.
    for (int i = 0; i < e.length; i++) {
      res |= e[i].check();
      if (e[i].main) n = i;
    }
    // Puts the real exception back and clears backup, so the next onException group starts from
    // the thrown exception again.
    currentRecord.exception = currentRecord.backup; currentRecord.backup = null;
    // Failures are reported only in the retrieval pass. In other states this always returns true.
    if (currentRecord.state == RETRIEVING_OLD_VALUES && !res) {
      StringBuilder msg = new StringBuilder();
      if (n == -1) msg.append("Neither of stated alternatives is realized");
      else
      if (e[n].constraint.equals("")) msg.append("Constraint of ").append((n + 1)).append("-th alternative is true, so \n").append(e[n].message).append(" should hold");
      else
      msg.append(e[n].constraint).append(" so \n").append(e[n].message).append(" should hold");
      logger.logError(msg);
      FailureManager.setFailure(msg);
      return false;
    }
    else
    return true;
  }

}
