/*
 * Performs the generic call itself. It resolves the interface method from the request, finds the
 * business bean named by RemoteBusinessService on that method or else on the interface, and
 * invokes the bean's matching method, under the AliasFor name when one is present, with the
 * request's arguments by reflection. Before returning, it hands the method's OmitField list to
 * BaseXMLSerializer.getOmitFields() for the result's serialization. All six entry points run this
 * same call; they differ only in their interface's Transactional annotation and in whether the
 * result goes to the converter or must be a stream.
 */
package org.torraro.services.servlet;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.torraro.services.client.AliasFor;
import org.torraro.services.client.GenericRestService.Request;
import org.torraro.services.client.RemoteBusinessService;
import org.torraro.services.client.ServiceLocator;
import org.torraro.services.xml.BaseXMLSerializer;
import org.torraro.services.xml.OField;
import org.torraro.services.xml.OmitField;
import org.springframework.stereotype.Service;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

@Service("ALCGenericSpringTransRestService")
public class GenericRestServiceTransImpl implements GenericRestServiceServerInterface {

  private Object call(final Request request) {
    Method interfMethod = null;

    try {
      // The Spring context is reached through the servlet context of ServiceServlet's handle.
      final WebApplicationContext context = WebApplicationContextUtils.getWebApplicationContext(ServiceServlet.getHandle().getContext());

      interfMethod = MethodUtils.findMethod(request.getInterf(), request.getBusinessServiceMethod(), request.getArgs());

      final RemoteBusinessService crbs = (RemoteBusinessService) ServiceLocator.getAnnotation(request.getInterf(), RemoteBusinessService.class);

      final RemoteBusinessService mrbs = (RemoteBusinessService) ServiceLocator.getMethodAnnotation(interfMethod, RemoteBusinessService.class);

      final AliasFor alias = (AliasFor) ServiceLocator.getMethodAnnotation(interfMethod, AliasFor.class);
      Object service = null;

      try {
        // The method-level annotation wins over the interface's; with neither present, both
        // lookups dereference null and the call fails through the exception converter.
        service = context.getBean(mrbs != null ? mrbs.name() : crbs.name());

        if (service == null) {
          service = context.getBean(mrbs != null ? mrbs.name() : crbs.name());
        }
      }
      catch (final Throwable ignore) {
        // If no bean has that name, the same string is loaded as a class name and the bean is
        // looked up by type.
        service = context.getBean(Class.forName(mrbs != null ? mrbs.name() : crbs.name()));
      }

      // The method is matched on the bean's runtime class, against the same arguments.
      final Method method = MethodUtils.findMethod(service, alias != null ? alias.value() : request.getBusinessServiceMethod(), request.getArgs());

      // An exception thrown by the business method arrives wrapped in InvocationTargetException;
      // the first catch unwraps it, so the converter sees the original.
      final Object ret = method.invoke(service, request.getArgs());

      try {
        // Without an OmitField annotation the cast yields null and dereferencing it throws, so the
        // catch resets the omitted fields to null for this call.
        BaseXMLSerializer.getOmitFields().set(OField.from(((OmitField) ServiceLocator.getMethodAnnotation(interfMethod, OmitField.class)).value()));
      }
      catch (final Throwable ignore) {
        BaseXMLSerializer.getOmitFields().set(null);
      }

      return ret;
    }
    catch (final InvocationTargetException t) {
      throw MethodUtils.getExceptionConverter(request.getInterf(), interfMethod).convertToRuntime(t.getTargetException());
    }
    catch (final Throwable t) {
      throw MethodUtils.getExceptionConverter(request.getInterf(), interfMethod).convertToRuntime(t);
    }
  }

  /**
   * The three execute variants share a body; their transactions differ only through the
   * annotations the proxy applies.
   */
  public void execute(final Request request, final Converter oc) {
    oc.set(call(request));
  }

  public void executeNoTransaction(final Request request, final Converter oc) {
    oc.set(call(request));
  }

  public void executeReadonly(final Request request, final Converter oc) {
    oc.set(call(request));
  }

  /**
   * A result that is not an InputStream, null included, raises RemoteException "Invalid stream.",
   * whose errorCode becomes that message's hashCode.
   */
  public InputStream streamExecute(final Request request, final Converter oc) {
    final Object object = call(request);

    if (object instanceof InputStream) 
      return (InputStream) object;

    throw new RemoteException("Invalid stream.");
  }

  public InputStream streamExecuteNoTransaction(final Request request, final Converter oc) {
    final Object object = call(request);

    if (object instanceof InputStream) return (InputStream) object;

    throw new RemoteException("Invalid stream.");
  }

  public InputStream streamExecuteReadonly(final Request request, final Converter oc) {
    final Object object = call(request);

    if (object instanceof InputStream) return (InputStream) object;

    throw new RemoteException("Invalid stream.");
  }
}
