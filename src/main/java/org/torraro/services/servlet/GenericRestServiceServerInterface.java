/*
 * Transactional entry points for generic calls, with read-write, no-transaction and read-only
 * variants for both plain and streaming results. Spring's Transactional annotation on each
 * interface method makes the bean proxy apply the matching transaction, so the caller picks the
 * mode by picking the method.
 */
package org.torraro.services.servlet;

import java.io.InputStream;

import org.torraro.services.client.GenericRestService.Request;
import org.springframework.transaction.annotation.Transactional;

public interface GenericRestServiceServerInterface {

  @Transactional
  public void execute(final Request request, final Converter converter);

  public void executeNoTransaction(final Request request, final Converter converter);

  @Transactional(readOnly = true)
  public void executeReadonly(final Request request, final Converter converter);

  @Transactional
  public InputStream streamExecute(final Request request, final Converter converter);

  public InputStream streamExecuteNoTransaction(final Request request, final Converter converter);

  @Transactional(readOnly = true)
  public InputStream streamExecuteReadonly(final Request request, final Converter converter);
}
