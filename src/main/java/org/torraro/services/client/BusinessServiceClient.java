/*
 * Turns calls on a service interface into generic remote requests. getService wraps an interface
 * in a dynamic proxy whose Client handler packs the method name, arguments and interface into a
 * GenericRestService.Request. The handler sends that request through the supplied
 * GenericRestService: streamExecute for stream results, execute for everything else.
 * injectServices fills a controller's interface fields with such proxies. Checked failures reach
 * callers only as unchecked RemoteException.
 */
package org.torraro.services.client;

import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.UndeclaredThrowableException;

import org.torraro.services.servlet.RemoteException;

public class BusinessServiceClient {

  /**
   * Runtime exceptions pass through unchanged; any other throwable is wrapped in RemoteException
   * with its message and itself as the cause.
   */
  private static final org.torraro.services.servlet.ExceptionConverter exceptionConverter = new org.torraro.services.servlet.ExceptionConverter() {

    @Override
    public RuntimeException convertToRuntime(final Throwable t) {
      if (t instanceof RuntimeException) {
        return (RuntimeException) t;
      }
      return new RemoteException(t.getMessage(), t);
    }

  };

  @SuppressWarnings("unchecked")
  public static <T> T getService(final Class<T> serviceClass, final GenericRestService rest) {
    // Each proxy gets its own Client, is defined in the interface's class loader and implements
    // only that interface.
    return (T) Proxy.newProxyInstance(serviceClass.getClassLoader(), new Class[] { serviceClass }, new Client(serviceClass, rest));
  }

  /**
   * Sets every interface field of the controller whose type is annotated as a
   * remote business service to a proxy calling through the given rest service.
   * 
   * @param controller
   * @param rest
   */
  public static void injectServices(final Object controller, final GenericRestService rest) {
    try {
      // getDeclaredFields covers only fields declared on the controller's own class, not those
      // inherited from superclasses.
      final Field[] fields = controller.getClass().getDeclaredFields();

      for (final Field f : fields) {
        try {
          // Needed so private fields can be written; a failure here or in set is swallowed and
          // leaves that field as it was.
          f.setAccessible(true);
          final Class<?> type = f.getType();

          if (type.isInterface()) {
            // Only interfaces that ServiceLocator reports as carrying RemoteBusinessService get a
            // proxy; other interface fields are untouched.
            final RemoteBusinessService rbs = (RemoteBusinessService) ServiceLocator.getAnnotation(type, RemoteBusinessService.class);

            if (rbs != null) {
              f.set(controller, BusinessServiceClient.getService(type, rest));
            }
          }
        } catch (final Throwable ignore) {
        }
      }
    } catch (final Throwable ignore) {
    }
  }

  private static final class Client implements InvocationHandler, Serializable,Cloneable {

    private static final long serialVersionUID = -5157074139090249695L;

    final GenericRestService rest;

    final Class<?> serviceClass;

    /**
     * Captured once at construction so invoke can switch to it on every call.
     */
    final ClassLoader classloader;

    public Client(final Class<?> serviceClass, final GenericRestService rest) {
      this.serviceClass = serviceClass;
      this.classloader = serviceClass.getClassLoader();
      this.rest = rest;
    }

    public Object invoke(final Object proxy, final java.lang.reflect.Method method, final Object args[]) throws Throwable {
      // toString, hashCode and equals are answered here, not sent to the service.
      if (method.getDeclaringClass() == Object.class) {
        // equals is proxy identity against the first argument; toString and hashCode run on this
        // handler, so they describe the handler, not a remote object.
        return "equals".equals(method.getName()) ? proxy == args[0] : method.invoke(this, args);
      }
      // Kept so the finally block can restore the caller's loader even when the call throws.
      final ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
      try {
        // The context class loader is switched to the interface's loader before the request is
        // built and set back after the call returns.
        Thread.currentThread().setContextClassLoader(this.classloader);
        final GenericRestService.Request request = new GenericRestService.Request(method.getName(), args, this.serviceClass);

        // Any return type assignable to InputStream, such as a subclass, takes the streaming path.
        if (InputStream.class.isAssignableFrom(method.getReturnType())) {
          return this.rest.streamExecute(request);
        }
        return this.rest.execute(request);
      } catch (final UndeclaredThrowableException e) {
        if (e.getCause() instanceof RuntimeException) {
          throw (RuntimeException) e.getCause();
        }
        try {
          throw BusinessServiceClient.exceptionConverter.convertToRuntime(e.getCause());
        } catch (final Throwable ignore) {
          throw new RemoteException(e.getCause());
        }
      } catch (final RuntimeException e) {
        throw e;
      } catch (final Throwable t) {
        try {
          throw BusinessServiceClient.exceptionConverter.convertToRuntime(t);
        } catch (final Throwable ignore) {
          throw new RemoteException(t);
        }
      } finally {
        Thread.currentThread().setContextClassLoader(contextClassLoader);
      }
    }
  }
}
