/*
 * Turns calls on a service interface into HTTP requests, and reads annotations up the type
 * hierarchy to do so. getLocator wraps a Locator in a dynamic proxy. Each bound call finds its
 * Bind through getMethodAnnotation and lets the input converter build the URL, query string and
 * body. It sends the request through the given client, retries once with credentials after a 401
 * when an authenticator is set, and lets the output converter turn the answer into the result.
 * Headers set with setLocalHttpHeaders on a thread go only to that thread's next bound call.
 */
package org.torraro.services.client;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.util.EntityUtils;
import org.torraro.services.servlet.Converter;
import org.torraro.services.servlet.DomXMLConverter;
import org.torraro.services.xml.rest.Bind;
import org.torraro.services.xml.rest.HttpMethod;

/**
 * Reads annotations through class hierarchies, and builds client proxies that turn each @Bind
 * method into one HTTP request to a ServiceServlet.
 */
public class ServiceLocator {

  /**
   * Supplies credentials for the scope of an answer 401; asked once per request.
   */
  public interface Authenticator {

    /**
     * Returning null keeps the 401 answer, which is then decoded like any other answer.
     */
    public Credentials getCredentials(AuthScope scope);
  }

  /**
   * Extra headers for this thread's next request only.
   */
  private static final ThreadLocal<Map<String, String>> localHttpHeaders = new ThreadLocal<Map<String, String>>();

  /**
   * All members are static, so there is never an instance.
   */
  private ServiceLocator() {
    super();
  }

  /**
   * Copies the given defaults (e.g. http.proxyHost, read by HttpClientHelper) into the system
   * properties not set yet; null keeps the JVM's settings.
   */
  public static void init(final Properties defaults) {
    if (defaults == null) {
      return;
    }
    // stringPropertyNames also covers keys from the defaults chained into the Properties, but only
    // those whose key and value are strings.
    for (final String key : defaults.stringPropertyNames()) {
      // A value already set wins, for example one given with -D on the command line.
      if (System.getProperty(key) == null) {
        System.setProperty(key, defaults.getProperty(key));
      }
    }
  }

  /**
   * The annotation on the class, else on its superclasses and interfaces (proxies carry it on an
   * interface).
   */
  public static Object getAnnotation(final Class<?> clazz, final Class<? extends Annotation> annotationClass) {
    // Only a caller can pass null here, because supertypes never yields null.
    if (clazz == null) {
      return null;
    }
    final Annotation annotation = clazz.getAnnotation(annotationClass);
    if (annotation != null) {
      return annotation;
    }
    // The search is depth first: the superclass chain comes first, then the interfaces in
    // declaration order, and the first match wins. For a class C extends B implements I, an
    // annotation anywhere above B beats one on I.
    for (final Class<?> s : supertypes(clazz)) {
      final Object found = getAnnotation(s, annotationClass);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  /**
   * The annotation on the method, else on the method of the same signature in the superclasses and
   * interfaces.
   */
  public static Object getMethodAnnotation(final Method method, final Class<? extends Annotation> annotationClass) {
    // For a proxy call the method is the interface method, so its own annotation is checked before
    // any inherited one.
    final Annotation annotation = method.getAnnotation(annotationClass);
    return annotation != null ? annotation : getMethodAnnotation(method.getDeclaringClass(), method, annotationClass);
  }

  /**
   * Each supertype is asked only for its own declaration of the same name and parameter types; the
   * return type is not compared. The recursion then reaches the types above it.
   */
  private static Object getMethodAnnotation(final Class<?> clazz, final Method method, final Class<? extends Annotation> annotationClass) {
    for (final Class<?> s : supertypes(clazz)) {
      try {
        final Annotation annotation = s.getDeclaredMethod(method.getName(), method.getParameterTypes()).getAnnotation(annotationClass);
        if (annotation != null) {
          return annotation;
        }
      } catch (final NoSuchMethodException ignore) {
      }
      // NoSuchMethodException only means this type does not declare the method, so the search
      // still goes on into its own supertypes.
      final Object found = getMethodAnnotation(s, method, annotationClass);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  /**
   * Gives the direct superclass, which is absent for interfaces and Object, followed by the direct
   * interfaces.
   */
  private static List<Class<?>> supertypes(final Class<?> clazz) {
    final List<Class<?>> supertypes = new ArrayList<Class<?>>();
    if (clazz.getSuperclass() != null) {
      supertypes.add(clazz.getSuperclass());
    }
    supertypes.addAll(Arrays.asList(clazz.getInterfaces()));
    return supertypes;
  }

  public static HttpClientHelper.Client newHttpClient() {
    // Each call builds a new client, so no connection or credential state is shared with earlier
    // clients.
    return new HttpClientHelper().getClient();
  }

  public static void setLocalHttpHeaders(final Map<String, String> headers) {
    // Setting null clears any pending headers for this thread.
    ServiceLocator.localHttpHeaders.set(headers);
  }

  /**
   * A proxy of the interface calling the service under base through the client; getClient and
   * setAuthenticator are answered by the proxy itself.
   */
  @SuppressWarnings("unchecked")
  public static <T> T getLocator(final Class<T> iface, final URL base, final HttpClientHelper.Client client) {
    // Each proxy has its own Locator, so the base, client and authenticator belong to that proxy
    // alone.
    return (T) Proxy.newProxyInstance(iface.getClassLoader(), new Class[] { iface }, new Locator(base, client));
  }

  private static final class Locator implements InvocationHandler {

    private final URL base;

    private final HttpClientHelper.Client client;

    /**
     * volatile lets setAuthenticator on one thread be seen by calls running on other threads.
     */
    private volatile Authenticator authenticator = null;

    public Locator(final URL base, final HttpClientHelper.Client client) {
      this.base = base;
      this.client = client;
    }

    @Override
    public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
      if (method.getDeclaringClass() == Object.class) {
        // equals is proxy identity; hashCode and toString run on the Locator itself, so they
        // reflect the handler and not the interface.
        return "equals".equals(method.getName()) ? proxy == args[0] : method.invoke(this, args);
      }
      if ("getClient".equals(method.getName()) && method.getParameterTypes().length == 0) {
        return this.client;
      }
      // The argument is cast without a check, so anything that is not an Authenticator throws
      // ClassCastException here.
      if ("setAuthenticator".equals(method.getName()) && method.getParameterTypes().length == 1) {
        this.authenticator = (Authenticator) args[0];
        return null;
      }
      final Bind bind = (Bind) ServiceLocator.getMethodAnnotation(method, Bind.class);
      if (bind == null) {
        throw new UnsupportedOperationException(method.toGenericString() + " has no Bind.");
      }
      // The headers are for this request only, whatever its outcome.
      final Map<String, String> headers = ServiceLocator.localHttpHeaders.get();
      ServiceLocator.localHttpHeaders.remove();

      // Only the first converter class in each array is used. A new instance is made for every
      // call, so converter state never carries over between calls.
      final Converter ic = bind.inputConverter()[0].newInstance();
      final Converter oc = bind.outputConverter()[0].newInstance();
      if (args != null && args.length > 0) {
        // Only the first argument reaches the input converter.
        ic.set(args[0]);
      }
      String url = ic.buildURL(this.base.toString(), bind.resourceParameters());
      // A DOM holder's query string is apart from its document, so it goes on the URL for every verb.
      if (bind.httpMethod() == HttpMethod.GET || bind.httpMethod() == HttpMethod.DELETE || ic instanceof DomXMLConverter) {
        final String queryString = ic.toQueryString();
        if (queryString != null && queryString.length() > 0) {
          url = url + (url.indexOf('?') == -1 ? "?" : "&") + queryString;
        }
      }
      // Only POST and PUT carry a body from the converter.
      final byte[] body = bind.httpMethod() == HttpMethod.POST || bind.httpMethod() == HttpMethod.PUT ? ic.to() : null;

      HttpResponse response = this.client.execute(newRequest(bind.httpMethod(), url, body, ic.mimetype(), oc.mimetypes(), headers));
      if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED && this.authenticator != null) {
        final URI uri = URI.create(url);
        // The same host and port key the client's preemptive credentials lookup.
        final AuthScope scope = new AuthScope(uri.getHost(), uri.getPort());
        final Credentials credentials = this.authenticator.getCredentials(scope);
        if (credentials != null) {
          // The first answer's entity is read to its end so its connection is released before the
          // retry.
          EntityUtils.consume(response.getEntity());
          this.client.setCredentials(scope, credentials);
          // This second attempt is the last one: another 401 falls through and is decoded like any
          // answer.
          response = this.client.execute(newRequest(bind.httpMethod(), url, body, ic.mimetype(), oc.mimetypes(), headers));
        }
      }

      final HttpEntity entity = response.getEntity();
      // The servlet marks with stream-error a stream call that failed and carries the exception.
      if (InputStream.class.isAssignableFrom(method.getReturnType()) && response.getFirstHeader("stream-error") == null) {
        // The caller gets the raw body stream, and nothing is decoded. The result is null when the
        // answer has no entity.
        return entity != null ? entity.getContent() : null;
      }
      final Map<String, String> responseHeaders = new HashMap<String, String>();
      for (final Header header : response.getAllHeaders()) {
        // When a header name repeats, the last value is kept.
        responseHeaders.put(header.getName(), header.getValue());
      }
      oc.setStatus(response.getStatusLine().getStatusCode());
      oc.setStatusLine(response.getStatusLine().getReasonPhrase());
      oc.setHeaders(responseHeaders);
      // An answer with no entity still gives the converter an empty stream, so from() always has
      // input.
      oc.set(entity != null ? entity.getContent() : new ByteArrayInputStream(new byte[0]));
      final Object result = oc.from();
      // An answer that decodes to a Throwable is thrown to the caller instead of being returned.
      if (result instanceof Throwable) {
        throw (Throwable) result;
      }
      return result;
    }

    /**
     * GET and DELETE are built without a body. POST gives HttpPost, and any other verb gives
     * HttpPut, whose entity has the converter's content type and an empty body when body is null.
     * A new request is built for each attempt.
     */
    private static HttpRequestBase newRequest(final HttpMethod httpMethod, final String url, final byte[] body, final String mimetype,
        final String accept, final Map<String, String> headers) {
      final HttpRequestBase request;
      if (httpMethod == HttpMethod.GET) {
        request = new HttpGet(url);
      } else if (httpMethod == HttpMethod.DELETE) {
        request = new HttpDelete(url);
      } else {
        final HttpEntityEnclosingRequestBase entityRequest = httpMethod == HttpMethod.POST ? new HttpPost(url) : new HttpPut(url);
        entityRequest.setEntity(new ByteArrayEntity(body != null ? body : new byte[0], ContentType.create(mimetype)));
        request = entityRequest;
      }
      request.setHeader("Accept", accept);
      if (headers != null) {
        for (final Map.Entry<String, String> header : headers.entrySet()) {
          // The custom headers are set after Accept, so one named Accept replaces the converter's
          // value.
          request.setHeader(header.getKey(), header.getValue());
        }
      }
      return request;
    }
  }
}
