/*
 * Sends and receives whole DOM documents over HTTP. Client.newClient asks ServiceLocator for a
 * proxy of the private DomRestServiceClientPriv bound to a base URL. That interface's methods are
 * bound by @Bind to POST, GET, PUT and DELETE, each with DomXMLConverter for request and response.
 * DomRestServiceClientImpl wraps the proxy: every verb method first hands the headers to
 * ServiceLocator and packs the document, relative URL and query string into a DOMXmlHolder. It
 * then calls the matching proxy method and unwraps the returned holder into its document.
 * getClient and setAuthenticator are passed straight to the proxy.
 */
package org.torraro.services.client;

import java.net.URL;
import java.util.Map;

import org.torraro.services.servlet.DomXMLConverter;
import org.torraro.services.xml.rest.Bind;
import org.torraro.services.xml.rest.HttpMethod;
import org.w3c.dom.Document;

public interface DomRestService {
  /**
   * Factory for DomRestService instances; its nested types stay private, so callers only obtain
   * implementations through newClient.
   */
  static class Client {
    private static class DomRestServiceClientImpl implements DomRestService {
      /**
       * Proxy returned by ServiceLocator for DomRestServiceClientPriv; it carries the URL binding,
       * HTTP client and authenticator.
       */
      private final DomRestServiceClientPriv handler;

      /**
       * create a new DomRestServiceClientImpl.java instance.
       *
       */
      public DomRestServiceClientImpl(final DomRestServiceClientPriv handler) {
        super();
        this.handler = handler;
      }

      /**
       * Headers are not stored in the holder but given to ServiceLocator.setLocalHttpHeaders, so
       * each verb method builds its request immediately before the proxy call, in that order.
       */
      private DOMXmlHolder createRequest(final Document doc, final String relativeURL, final String queryString,
                                         final Map<String, String> headers) {
        ServiceLocator.setLocalHttpHeaders(headers);
        final DOMXmlHolder request = new DOMXmlHolder();
        request.setDocument(doc);
        request.setRelativeUrl(relativeURL);
        request.setQueryString(queryString);
        return request;
      }

      /**
       *
       *
       * @see org.torraro.services.client.DomRestService#post(org.w3c.dom.Document, java.lang.String, java.lang.String, java.util.Map)
       */
      @Override
      public Document post(final Document doc, final String relativeURL, final String queryString, final Map<String, String> headers) {
        // A null holder gives null; otherwise its document is returned, which may itself be null.
        final DOMXmlHolder holder = this.handler.post(createRequest(doc, relativeURL, queryString, headers));
        if (holder != null) {
          return holder.getDocument();
        }
        return null;
      }

      /**
       *
       *
       * @see org.torraro.services.client.DomRestService#put(org.w3c.dom.Document, java.lang.String, java.lang.String, java.util.Map)
       */
      @Override
      public Document put(final Document doc, final String relativeURL, final String queryString, final Map<String, String> headers) {
        // Same flow as post, only routed to the PUT-bound proxy method.
        final DOMXmlHolder holder = this.handler.put(createRequest(doc, relativeURL, queryString, headers));
        if (holder != null) {
          return holder.getDocument();
        }
        return null;
      }

      /**
       *
       *
       * @see org.torraro.services.client.DomRestService#get(java.lang.String, java.lang.String, java.util.Map)
       */
      @Override
      public Document get(final String relativeURL, final String queryString, final Map<String, String> headers) {
        // GET sends no body, so the holder's document is null and only the relative URL, query
        // string and headers describe the request.
        final DOMXmlHolder holder = this.handler.get(createRequest(null, relativeURL, queryString, headers));
        if (holder != null) {
          return holder.getDocument();
        }
        return null;
      }

      /**
       *
       *
       * @see org.torraro.services.client.DomRestService#delete(java.lang.String, java.lang.String, java.util.Map)
       */
      @Override
      public Document delete(final String relativeURL, final String queryString, final Map<String, String> headers) {
        // DELETE also sends no document; the response body, if any, is still converted and
        // returned.
        final DOMXmlHolder holder = this.handler.delete(createRequest(null, relativeURL, queryString, headers));
        if (holder != null) {
          return holder.getDocument();
        }
        return null;
      }

      /**
       *
       *
       * @see org.torraro.services.client.DomRestService#getClient()
       */
      @Override
      public HttpClientHelper.Client getClient() {
        // The HTTP client is whatever was given to ServiceLocator.getLocator when the proxy was
        // built.
        return this.handler.getClient();
      }

      /**
       *
       *
       * @see org.torraro.services.client.DomRestService#setAuthenticator(org.torraro.services.client.ServiceLocator.Authenticator)
       */
      @Override
      public void setAuthenticator(final ServiceLocator.Authenticator auth) {
        // The authenticator is stored on the proxy, so it affects all later verb calls through
        // this instance.
        this.handler.setAuthenticator(auth);
      }
    }

    /**
     * Internal contract handed to ServiceLocator; every HTTP verb takes and returns a DOMXmlHolder
     * converted by DomXMLConverter in both directions.
     */
    private interface DomRestServiceClientPriv {
      @Bind(httpMethod = HttpMethod.POST, inputConverter = DomXMLConverter.class, outputConverter = DomXMLConverter.class)
      public DOMXmlHolder post(DOMXmlHolder request);

      @Bind(httpMethod = HttpMethod.GET, inputConverter = DomXMLConverter.class, outputConverter = DomXMLConverter.class)
      public DOMXmlHolder get(DOMXmlHolder request);

      @Bind(httpMethod = HttpMethod.PUT, inputConverter = DomXMLConverter.class, outputConverter = DomXMLConverter.class)
      public DOMXmlHolder put(DOMXmlHolder request);

      @Bind(httpMethod = HttpMethod.DELETE, inputConverter = DomXMLConverter.class, outputConverter = DomXMLConverter.class)
      public DOMXmlHolder delete(DOMXmlHolder request);

      /**
       * Method getClient.
       *
       * @return Client
       */
      public HttpClientHelper.Client getClient();

      /**
       * Method setAuthenticator.
       *
       * @param authenticator
       */
      public void setAuthenticator(ServiceLocator.Authenticator authenticator);
    }

    /**
     * Uses a fresh HTTP client from ServiceLocator.newHttpClient for each instance created.
     */
    public static DomRestService newClient(final URL url) {
      return new DomRestServiceClientImpl(ServiceLocator.getLocator(DomRestServiceClientPriv.class, url, ServiceLocator
        .newHttpClient()));
    }

    /**
     * Uses the caller's HTTP client instead, so several instances can share one client.
     */
    public static DomRestService newClient(final URL url, final HttpClientHelper.Client client) {
      return new DomRestServiceClientImpl(ServiceLocator.getLocator(DomRestServiceClientPriv.class, url, client));
    }
  }

  /**
   *
   * @param doc
   * @param urlPath
   * @param queryString
   * @param headers
   * @return
   * @throws DomRestException
   */
  public Document post(Document doc, String urlPath, String queryString, Map<String, String> headers) throws DomRestException;

  /**
   *
   * @param url
   * @param queryString
   * @param headers
   * @return
   * @throws DomRestException
   */
  public Document get(String url, String queryString, Map<String, String> headers) throws DomRestException;

  /**
   *
   * @param doc
   * @param urlPath
   * @param queryString
   * @param headers
   * @return
   * @throws DomRestException
   */
  public Document put(Document doc, String urlPath, String queryString, Map<String, String> headers) throws DomRestException;

  /**
   *
   * @param urlPath
   * @param queryString
   * @param headers
   * @return
   * @throws DomRestException
   */
  public Document delete(String urlPath, String queryString, Map<String, String> headers) throws DomRestException;

  /**
   * Method getClient.
   * 
   * @return Client
   */
  public HttpClientHelper.Client getClient();

  /**
   * Method setAuthenticator.
   * 
   * @param authenticator
   */
  public void setAuthenticator(ServiceLocator.Authenticator authenticator);
}
