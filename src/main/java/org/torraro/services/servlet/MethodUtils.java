/*
 * Reflection helpers for the generic dispatcher. findMethod returns the first public method with a
 * given name whose parameters accept the runtime types of the given arguments.
 * getExceptionConverter returns the ExceptionConverter named on a method, then the one named on
 * its class, and otherwise a default that wraps checked throwables in RemoteException.
 */
package org.torraro.services.servlet;

import java.lang.reflect.Method;

import org.torraro.services.client.ServiceLocator;

public class MethodUtils {
  private MethodUtils() {
    super();
  }

  /**
   * Searches the object's runtime class, so methods of the implementation class can match, not
   * only those of an interface.
   */
  public static Method findMethod(final Object service, final String name, final Object[] args) throws NoSuchMethodException {
    return findMethod(service.getClass(), name, args);
  }
  
  /**
   * A primitive parameter accepts only its own primitive or wrapper type, with no widening: an
   * Integer argument does not match a long parameter.
   */
  private static boolean testPrimitive(Class<?> type,Class<?> ntype) {
	  if (type == int.class && (ntype == int.class || ntype == Integer.class)) {
		  return true;
	  }
	  if (type == boolean.class && (ntype == boolean.class || ntype == Boolean.class)) {
		  return true;
	  }
	  if (type == long.class && (ntype == long.class || ntype == Long.class)) {
		  return true;
	  }
	  if (type == float.class && (ntype == float.class || ntype == Float.class)) {
		  return true;
	  }
	  if (type == double.class && (ntype == double.class || ntype == Double.class)) {
		  return true;
	  }
	  if (type == short.class && (ntype == short.class || ntype == Short.class)) {
		  return true;
	  }
	  if (type == byte.class && (ntype == byte.class || ntype == Byte.class)) {
		  return true;
	  }
	  if (type == char.class && (ntype == char.class || ntype == Character.class)) {
		  return true;
	  }
	  return false;
  }

  public static Method findMethod(final Class<?> service, final String name, final Object[] args) throws NoSuchMethodException {
    final Method[] methods = service.getMethods();

    for (final Method m : methods) {
      if (m.getName().equals(name)) {
        final int pl = m.getParameterTypes() == null ? 0 : m.getParameterTypes().length;
        final int ol = args == null ? 0 : args.length;
        // Only methods with exactly as many parameters as there are arguments are considered; null
        // args counts as zero.
        if (pl == ol) {
          final Class<?>[] params = m.getParameterTypes();
          boolean ok = true;

          for (int i = 0; i < pl; i++) {
            // A null argument matches any parameter, primitive ones included, so with foo(String)
            // and foo(Integer) a null argument picks whichever comes first from getMethods, whose
            // order is unspecified.
            if (args[i] != null && params[i].isPrimitive() && !testPrimitive(params[i], args[i].getClass())) {
              ok = false;
              break;
            }

            // A reference parameter needs the argument's class to be assignable to it: an
            // ArrayList argument matches a List parameter but not a Set.
            if (args[i] != null && !params[i].isPrimitive() && !params[i].isAssignableFrom(args[i].getClass())) {
              ok = false;
              break;
            }
          }

          if (ok) return m;
        }
      }
    }

    final StringBuilder classes = new StringBuilder();

    for (int i = 0; args != null && i < args.length; i++) {
      classes.append(args[i] != null ? args[i].getClass() : "null");
      classes.append(",");
    }

    // The message lists each argument's class, or "null", each followed by a comma, for example
    // "save (class java.lang.String,null,) not found on class ...".
    throw new NoSuchMethodException(name + " (" + classes.toString() + ") not found on " + service);
  }
  
  
  /**
   * The annotation's value is a class name loaded with Class.forName and instantiated by its
   * no-arg constructor; a class that cannot be loaded, cannot be created or is not an
   * ExceptionConverter is skipped silently, and the next source is tried.
   */
  public static ExceptionConverter getExceptionConverter(Class<?> service, Method method) {
	  org.torraro.services.client.ExceptionConverter ec = 
			  (org.torraro.services.client.ExceptionConverter) (method == null ? 
			  null : ServiceLocator.getMethodAnnotation(method, org.torraro.services.client.ExceptionConverter.class));
	  
	  if (ec != null) {
		  try {
			  Class<?> clazz = Class.forName(ec.value());
			  return (ExceptionConverter) clazz.newInstance();
		  } catch (Exception ignore) {}
	  }

	  ec = (org.torraro.services.client.ExceptionConverter) 
			  (service == null ? 
			  null : ServiceLocator.getAnnotation(service, org.torraro.services.client.ExceptionConverter.class));
	  
	  if (ec != null) {
		  try {
			  Class<?> clazz = Class.forName(ec.value());
			  return (ExceptionConverter) clazz.newInstance();
		  } catch (Exception ignore) {}
	  }

	  return new ExceptionConverter() {
			public RuntimeException convertToRuntime(Throwable t) {
				// RuntimeExceptions pass through unchanged; anything else becomes a
				// RemoteException with the same message, the throwable as cause.
				return (t instanceof RuntimeException ? (RuntimeException)t : new RemoteException(t.getMessage(), t));
			}
	  };
  }
}
