/*
 * Unchecked exception for a name or signature that matches several methods; the constructor builds
 * the message once, joining each method's toString with commas, and getMessage returns it.
 */
package mbtest.internal;

import java.lang.reflect.Method;
import java.util.List;

public class AmbiguousMethodException extends RuntimeException {
  String msg = null;

  public AmbiguousMethodException(List<Method> ms) {
    msg = "Several methods have specified name or signature: ";
    boolean first = true;
    for (Method m : ms) {
      if (!first) {
        msg += ", ";
      }
      first = false;
      msg += m.toString();
    }
  }

  private static final long serialVersionUID = 3369994272924451823L;

  @Override
  public String getMessage() {
    return msg;
  }

}
