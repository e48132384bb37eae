/*
 * Gives each request thread one environment that wraps the servlet request and response and reads
 * or writes named values in the application, session and request stores. createInstance binds a
 * new environment to the calling thread through a ThreadLocal, and getInstance returns it to code
 * further down that thread. The constructor also registers a request listener whose
 * requestDestroyed clears that binding. Values are reached by key and a location code, and a
 * lookup without a location walks the stores in a fixed order. Output from a forward is captured
 * into a CPipe and may pass through named transformers before writePipe streams it to a response;
 * transform and writePipe delete the buffer of the pipe they consume.
 */
package org.torraro.ywt.adapter.web;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.torraro.services.xml.XmlnsPrefixManager;
import org.torraro.ywt.controller.CBeanHandlerCollection;
import org.torraro.ywt.filter.CBeanHandlerFilter;
import org.torraro.ywt.filter.CContext;
import org.torraro.ywt.pipe.CPipe;
import org.torraro.ywt.pipe.CPipeTransformerFactory;
import org.torraro.ywt.pipe.IPipeTransformer;

public final class CEnvironment implements Serializable
{

   /**
    * Holds a request's parameter and attribute maps together, storing the references it is given
    * without copying them.
    */
   public static class CRequestContext implements Serializable
   {
      private static final long serialVersionUID = -7375292133136181053L;

      private Map<String, Object> requestAttributesMap;

      private Map<String, String[]> requestParametersMap;

      public CRequestContext(final Map<String, String[]> requestParametersMap,
                             final Map<String, Object> requestAttributesMap)
      {
         this.requestParametersMap = requestParametersMap;
         this.requestAttributesMap = requestAttributesMap;
      }

      public Map<String, Object> getRequestAttributesMap()
      {
         return this.requestAttributesMap;
      }

      public Map<String, String[]> getRequestParametersMap()
      {
         return this.requestParametersMap;
      }

      public void setRequestAttributesMap(final Map<String, Object> requestAttributesMap)
      {
         this.requestAttributesMap = requestAttributesMap;
      }

      public void setRequestParametersMap(final Map<String, String[]> requestParametersMap)
      {
         this.requestParametersMap = requestParametersMap;
      }

   }

   /**
    * Marker value stored under a requisite key. Its private constructor leaves REQUISITE as the
    * only instance, so isRequisiteSet can tell a real requisite from any other value under the
    * same key.
    */
   public static final class Requisite implements Serializable
   {

      private static final long serialVersionUID = 7529865199407621477L;

      private Requisite()
      {
      }
   }

   /**
    * One environment per thread. createInstance or setInstance sets it, and clearInstance,
    * removeInstance or the request listener clears it.
    */
   private static final transient ThreadLocal<CEnvironment> local;

   private static final long serialVersionUID = 4394863183436405413L;

   /**
    * Location codes accepted by get and set. For reads, REQUEST checks the attribute and then the
    * parameter, while REQUEST_ATTRIBUTE and REQUEST_PARAMETER check only one of them. All three
    * request codes write a request attribute.
    */
   public static final int REQUEST = 0;

   public static final int REQUEST_PARAMETER = 1;

   public static final int REQUEST_ATTRIBUTE = 2;

   public static final int SESSION = 3;
   public static final int APPLICATION = 4;
   public static final String REQUEST_CONTEXT_KEY = "_WORKFLOW_CONTEXT_";
   public static final String REQUEST_CONTEXT_KEY_ID = "1id";
   private static final Requisite REQUISITE = new Requisite();

   static
   {
      local = new ThreadLocal<CEnvironment>();
   }

   /**
    * Unbinds the calling thread's environment and does nothing when none is bound.
    */
   public static final void clearInstance()
   {
      final CEnvironment env = CEnvironment.local.get();

      if (env != null)
      {
         CEnvironment.local.set(null);
      }
   }

   /**
    * Binds a new environment to the calling thread and replaces any earlier one. It must run
    * before getInstance on that thread, which otherwise returns null.
    */
   public final static CEnvironment createInstance(final HttpServletRequest request,
                                                   final HttpServletResponse response)
   {
      final CEnvironment env = new CEnvironment(request, response);

      CEnvironment.local.set(env);

      return env;
   }

   public final static CEnvironment getInstance()
   {
      return CEnvironment.local.get();
   }

   /**
    * Same effect as clearInstance.
    */
   public static final void removeInstance()
   {
      final CEnvironment env = CEnvironment.local.get();

      if (env != null)
      {
         CEnvironment.local.set(null);
      }
   }

   /**
    * Binds an existing environment to the calling thread and returns it; passing null unbinds the
    * thread.
    */
   public final static CEnvironment setInstance(final CEnvironment env)
   {
      CEnvironment.local.set(env);

      return env;
   }

   private final transient HttpServletRequest request;
   private final transient HttpServletResponse response;

   /**
    * The request must not be null, because the listener is set on it right away.
    */
   private CEnvironment(final HttpServletRequest request,
                          final HttpServletResponse response)
   {
      this.request = request;
      this.response = response;
      // The listener is stored as a request attribute; CMainFilter calls requestDestroyed at the
      // request end. It then clears this thread's environment, the xmlns prefix handle and all
      // CContext thread locals.
      this.request.setAttribute("$$_threadlocalcleaner_$$",
                                new ServletRequestListener()
                                {

                                   public void requestDestroyed(final ServletRequestEvent event)
                                   {
                                      CEnvironment.local.set(null);
                                      XmlnsPrefixManager.resetHandle();
                                      CContext.cleanupAllThreadLocal(Thread.currentThread());
                                   }

                                   public void requestInitialized(final ServletRequestEvent event)
                                   {
                                   }

                                });

   }

   /**
    * Forwards to forwardTo with a caching response wrapped around a fake one, so the target's
    * output is captured instead of sent to the client. The captured output becomes a pipe backed
    * by memory or by a file, depending on where the cache kept it. Any exception, including a null
    * dispatcher for an unknown path, is printed and yields null, so callers must check the result.
    */
   public CPipe forwardAndPipe(final String forwardTo)
   {

      final RequestDispatcher rd = this.request.getRequestDispatcher(forwardTo);

      final CCacheHttpResponse response = new CCacheHttpResponse(new CFakeHttpResponse());
      try
      {
         rd.forward(this.request, response);

         if (response.isBufferMem())
         {
            return new CPipe(response.getBufferMem());
         }
         else
         {
            return new CPipe(response.getBufferFile());
         }
      }
      catch (final Exception e)
      {
         e.printStackTrace();
      }
      return null;

   }

   /**
    * Searches application, session, request attribute and then request parameter, and returns the
    * first non-null value. Example: with "user" stored in the session and also as a request
    * attribute, the session value is returned. An application init parameter of that name would
    * beat both.
    */
   public final Object get(final String key)
   {
      Object returnObject = this.get(key, CEnvironment.APPLICATION);

      if (returnObject == null)
      {
         returnObject = this.get(key, CEnvironment.SESSION);
      }
      if (returnObject == null)
      {
         returnObject = this.get(key, CEnvironment.REQUEST_ATTRIBUTE);
      }
      if (returnObject == null)
      {
         returnObject = this.get(key, CEnvironment.REQUEST_PARAMETER);
      }
      return returnObject;
   }

   /**
    * Returns null for an unknown location code, when there is no request or context, or when the
    * underlying call throws.
    */
   public final Object get(final String key, final int location)
   {
      Object returnObject = null;

      switch (location)
      {
         case CEnvironment.REQUEST:
         case CEnvironment.REQUEST_ATTRIBUTE:
            if (this.request != null)
            {
               try
               {
                  returnObject = this.getRequest().getAttribute(key);
               }
               catch (final Exception ignore)
               {
               }
            }
            // REQUEST_ATTRIBUTE stops here; only REQUEST falls through to the parameter case.
            if (location == CEnvironment.REQUEST_ATTRIBUTE)
            {
               break;
            }
         case CEnvironment.REQUEST_PARAMETER:
            // REQUEST reaches this case too, so a parameter is read only when no attribute of that
            // name exists.
            if ((this.request != null) && (returnObject == null))
            {
               try
               {
                  returnObject = this.getRequest().getParameter(key);
               }
               catch (final Exception ignore)
               {
               }
            }
            break;
         case CEnvironment.SESSION:
            if (this.request != null)
            {
               try
               {
                  // getSession(false) yields null when no session exists. The resulting exception
                  // is swallowed, so a missing session reads as null and no session is created.
                  returnObject = this.getRequest().getSession(false).getAttribute(key);
               }
               catch (final Exception ignore)
               {
               }
            }
            break;
         case CEnvironment.APPLICATION:
            if (this.getContext() != null)
            {
               try
               {
                  // An init parameter takes precedence over a context attribute of the same name.
                  returnObject = this.getContext().getInitParameter(key);

               }
               catch (final Exception ignore)
               {
               }
               if (returnObject == null)
               {
                  try
                  {
                     returnObject = this.getContext().getAttribute(key);
                  }
                  catch (final Exception ignore)
                  {
                  }
               }
            }
            break;
      }
      return returnObject;
   }

   /**
    * Returns the collection held by the bean handler filter, so that filter must already be set
    * up.
    */
   public final CBeanHandlerCollection getBeanHandler()
   {
      return CBeanHandlerFilter.getFilter().getBeanHandler();
   }

   /**
    * The context comes from CContext and not from the request.
    */
   public ServletContext getContext()
   {
      return CContext.getInstance().getContext();
   }

   /**
    * Reads the constructor's request directly and bypasses the currentRequest attribute, so it
    * keeps the URI the environment was created for.
    */
   public String getPrimordialURI()
   {
      return this.request.getRequestURI();
   }

   /**
    * If another request object is stored under the currentRequest attribute, that object is
    * returned on every later call. Otherwise the constructor's request is stored there and
    * returned.
    */
   public HttpServletRequest getRequest()
   {
      HttpServletRequest request = (HttpServletRequest) this.request.getAttribute("org.torraro.ywt.adapter.web.currentRequest");

      if(request == null)
      {
         request = this.request;
         
         this.request.setAttribute("org.torraro.ywt.adapter.web.currentRequest", request);
      }
      return request;
   }

   /**
    * Uses the same scheme as getRequest, but the response is kept as an attribute of the
    * constructor's request.
    */
   public HttpServletResponse getResponse()
   {
      HttpServletResponse response =  (HttpServletResponse) this.request.getAttribute("org.torraro.ywt.adapter.web.currentResponse");

      if(response == null)
      {
         response = this.response;
         
         this.request.setAttribute("org.torraro.ywt.adapter.web.currentResponse", response);
      }
      return response;
   }

   /**
    * True only when the value under the prefixed key is the REQUISITE marker. Example:
    * setRequisite("login") stores the marker under org.torraro.ywt.controller.REQUISITE_login, and
    * a plain string under that key would return false.
    */
   public final boolean isRequisiteSet(final String requisite)
   {
      final Object obj = this.get("org.torraro.ywt.controller.REQUISITE_" + requisite,
                                  CEnvironment.REQUEST_ATTRIBUTE);
      return (obj != null) && (obj.getClass() == CEnvironment.Requisite.class);
   }

   /**
    * getSession(true) makes sure there is a session to invalidate. A fresh empty session is then
    * created, so later session writes in this request have somewhere to go.
    */
   public void logout()
   {
      this.request.getSession(true).invalidate();
      this.request.getSession(true);
   }

   /**
    * Removes the key from the request, the session and the application in turn. A missing session
    * is skipped through the swallowed exception, but the request and context removals are not
    * guarded.
    */
   public final void remove(final String key)
   {
      this.getRequest().removeAttribute(key);
      try
      {
         this.getRequest().getSession(false).removeAttribute(key);
      }
      catch (final Exception ignore)
      {
      }
      this.getContext().removeAttribute(key);
   }

   public final void removeRequisite(final String requisite)
   {
      this.remove("org.torraro.ywt.controller.REQUISITE_" + requisite);
   }

   /**
    * Writes a request attribute, the default location.
    */
   public final void set(final String key, final Object value)
   {
      this.set(key, value, CEnvironment.REQUEST);
   }

   /**
    * Every request location writes an attribute, because parameters cannot be written. SESSION
    * creates a session if needed, and an unknown location code does nothing.
    */
   public final void set(final String key, final Object value, final int location)
   {
      switch (location)
      {
         case CEnvironment.REQUEST:
         case CEnvironment.REQUEST_PARAMETER:
         case CEnvironment.REQUEST_ATTRIBUTE:
            if (this.request != null)
            {
               this.getRequest().setAttribute(key, value);
            }
            break;
         case CEnvironment.SESSION:
            if (this.request != null)
            {
               this.getRequest().getSession(true).setAttribute(key, value);
            }
            break;
         case CEnvironment.APPLICATION:
            if (this.getContext() != null)
            {
               this.getContext().setAttribute(key, value);
            }
            break;
      }
   }

   /**
    * Works on the response passed in, which need not be this environment's. Once that response is
    * committed it returns false and sets nothing.
    */
   public boolean setHeader(final String headerName,
                            final String headerValue,
                            final HttpServletResponse response)
   {
      if (response.isCommitted())
      {
         return false;
      }
      response.setHeader(headerName, headerValue);
      return true;
   }

   public final void setRequisite(final String requisite)
   {
      this.set("org.torraro.ywt.controller.REQUISITE_" + requisite, CEnvironment.REQUISITE,
               CEnvironment.REQUEST_ATTRIBUTE);
   }

   /**
    * Looks up the named transformer with the servlet context and applies it. The input pipe's
    * buffer is deleted whether or not a transformer was found, so the caller must not use the
    * input pipe afterwards. A null result means there was no input or no transformer.
    */
   public CPipe transform(final String transformerName, final CPipe pipe)
   {
      if (pipe == null)
      {
         return null;
      }
      final IPipeTransformer transformer = CPipeTransformerFactory.getTransformer(transformerName,
                                                                                  this.getContext());
      if (transformer != null)
      {
         final CPipe out = transformer.transform(pipe);
         pipe.deleteBuffer();
         return out;
      }
      else
      {
         pipe.deleteBuffer();
         return null;
      }
   }

   /**
    * A null parameter map falls back to the two-argument form; the same buffer-deletion rule
    * applies either way.
    */
   public CPipe transform(final String transformerName,
                          final CPipe pipe,
                          final Map<String, Object> parameters)
   {
      if (pipe == null)
      {
         return null;
      }

      if (parameters == null)
      {
         return this.transform(transformerName, pipe);
      }

      final IPipeTransformer transformer = CPipeTransformerFactory.getTransformer(transformerName,
                                                                                  this.getContext());
      if (transformer != null)
      {
         final CPipe out = transformer.transform(pipe, parameters);
         pipe.deleteBuffer();
         return out;
      }
      else
      {
         pipe.deleteBuffer();
         return null;
      }
   }

   /**
    * Copies the pipe to the response output in 2048-byte chunks, then flushes the stream and the
    * response buffer. Once the copy is attempted, the buffer is deleted in the finally block
    * whether or not it succeeded. Returns false for a null pipe, which is left untouched, or for
    * an I/O failure.
    */
   public boolean writePipe(final CPipe pipe, final HttpServletResponse response)
   {
      if (pipe == null)
      {
         return false;
      }
      try (final InputStream in = pipe.getBufferAsStream())
      {
         final OutputStream out = response.getOutputStream();

         final byte[] buffer = new byte[2048];
         int inb = -1;
         while ((inb = in.read(buffer)) != -1)
         {
            out.write(buffer, 0, inb);
         }
         out.flush();

         response.flushBuffer();

      }
      catch (final IOException e)
      {
         e.printStackTrace();
         return false;
      } finally
      {
         pipe.deleteBuffer();
      }
      return true;
   }

}
