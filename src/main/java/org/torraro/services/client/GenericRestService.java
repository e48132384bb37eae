/*
 * Remote entry point that runs a business method by name. A Request carries the method name, its
 * arguments and the interface it belongs to. @Bind maps both operations to POST, with resource
 * parameters GenericRestService plus either execute or streamExecute. streamExecute returns the
 * result as a raw InputStream; execute returns a converted object.
 */
package org.torraro.services.client;

import java.io.InputStream;
import java.io.Serializable;

import org.torraro.services.xml.XmlNS;
import org.torraro.services.xml.rest.Bind;
import org.torraro.services.xml.rest.HttpMethod;
import org.torraro.services.xml.rest.ResourceParameter;
import org.torraro.services.xml.rest.Service;

@Service(name = "GenericRestService")
public interface GenericRestService {

  @XmlNS(xmlns = "http://www.haulogy.net/xmlns/GenericRequest")
  public static class Request implements Serializable,Cloneable {

    private static final long serialVersionUID = -2750626561148843609L;

    /**
     * Taken straight from a proxy call, so this is null when the invoked method has no parameters.
     */
    private final Object[] args;

    private final String businessServiceMethod;

    /**
     * Lets the receiving side know which interface declares the method; Class objects are
     * serializable, so the request can be serialized whole.
     */
    private final Class<?> interf;

    public Request(final String businessServiceMethod, final Object[] args, final Class<?> interf) {
      super();
      this.businessServiceMethod = businessServiceMethod;
      this.args = args;
      this.interf = interf;
    }

    public Object[] getArgs() {
      return this.args;
    }

    public String getBusinessServiceMethod() {
      return this.businessServiceMethod;
    }

    public Class<?> getInterf() {
      return this.interf;
    }
  }

  @Bind(httpMethod = HttpMethod.POST, resourceParameters = { @ResourceParameter(urlPrefix = "GenericRestService"),
      @ResourceParameter(urlPrefix = "execute") })
  public Object execute(Request req);

  @Bind(httpMethod = HttpMethod.POST, resourceParameters = { @ResourceParameter(urlPrefix = "GenericRestService"),
      @ResourceParameter(urlPrefix = "streamExecute") })
  public InputStream streamExecute(Request req);
}
