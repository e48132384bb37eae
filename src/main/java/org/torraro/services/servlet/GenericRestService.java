/*
 * REST-exposed contract of the generic dispatcher. Both operations are bound to POST under the URL
 * prefixes GenericRestService and then execute or streamExecute. Each takes a request that names
 * the target interface, method and arguments, plus a converter; execute leaves its result in the
 * converter, while streamExecute returns a stream.
 */
package org.torraro.services.servlet;

import java.io.InputStream;

import org.torraro.services.client.GenericRestService.Request;
import org.torraro.services.xml.rest.Bind;
import org.torraro.services.xml.rest.HttpMethod;
import org.torraro.services.xml.rest.ResourceParameter;
import org.torraro.services.xml.rest.Service;

@Service(name = "GenericRestService")
public interface GenericRestService {

  @Bind(httpMethod = HttpMethod.POST, resourceParameters = {@ResourceParameter(urlPrefix = "GenericRestService"), @ResourceParameter(urlPrefix = "execute")})
  public void execute(final Request request, final Converter converter);

  @Bind(httpMethod = HttpMethod.POST, resourceParameters = {@ResourceParameter(urlPrefix = "GenericRestService"), @ResourceParameter(urlPrefix = "streamExecute")})
  public InputStream streamExecute(final Request request,  final Converter converter);
}
