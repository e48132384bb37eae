/*
 * Chooses the transaction mode for a generic call. It finds the interface method that matches the
 * request's name and argument types, reads that method's Transaction annotation, and forwards to
 * the injected server bean's no-transaction, read-only or read-write variant. Spring's
 * Transactional annotations sit on the server interface's methods, so picking the method is what
 * picks the transaction.
 */
package org.torraro.services.servlet;

import java.io.InputStream;
import java.lang.reflect.Method;

import org.torraro.services.client.GenericRestService.Request;
import org.torraro.services.client.ServiceLocator;
import org.torraro.services.client.Transaction;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("ALCGenericSpringRestService")
public class GenericRestServiceImpl implements GenericRestService {
  @Autowired
  private GenericRestServiceServerInterface rest = null;

  public void execute(final Request request, final Converter converter) {
    Method interfMethod = null;

    try {
      interfMethod = MethodUtils.findMethod(request.getInterf(), request.getBusinessServiceMethod(), request.getArgs());

      final Transaction trans = (Transaction) ServiceLocator.getMethodAnnotation(interfMethod, Transaction.class);

      // No Transaction annotation means no transaction; readOnly true selects the read-only
      // variant; anything else runs read-write.
      if (trans == null) {
        this.rest.executeNoTransaction(request, converter);
      }
      else if (trans.readOnly()) {
        this.rest.executeReadonly(request, converter);
      }
      else {
        this.rest.execute(request, converter);
      }
    }
    catch (final Throwable t) {
      // interfMethod stays null when the lookup itself failed, and then the converter comes only
      // from the interface's annotation or from the default.
      throw MethodUtils.getExceptionConverter(request.getInterf(), interfMethod).convertToRuntime(t);
    }
  }

  /**
   * Uses the same selection as execute, but returns the chosen variant's stream to the caller.
   */
  public InputStream streamExecute(final Request request, final Converter converter) {
    Method interfMethod = null;

    try {
      interfMethod = MethodUtils.findMethod(request.getInterf(), request.getBusinessServiceMethod(), request.getArgs());

      final Transaction trans = (Transaction) ServiceLocator.getMethodAnnotation(interfMethod, Transaction.class);

      if (trans == null) {
        return this.rest.streamExecuteNoTransaction(request, converter);
      }

      if (trans.readOnly()) {
        return this.rest.streamExecuteReadonly(request, converter);
      }

      return this.rest.streamExecute(request, converter);
    }
    catch (final Throwable t) {
      throw MethodUtils.getExceptionConverter(request.getInterf(), interfMethod).convertToRuntime(t);
    }
  }
}
