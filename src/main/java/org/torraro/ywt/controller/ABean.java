/*
 * Base for a named, scoped bean whose methods are called by reflection. Subclasses supply the
 * target object through getBean and its type through getBeanClass. executeMethod invokes a method
 * on that object and sorts out failures: it rethrows any ThreadDeath found in the cause chain,
 * returns null for an exception whose class name contains NearThreadDeath, and otherwise rethrows
 * the underlying exception.
 */
package org.torraro.ywt.controller;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.http.HttpServletResponse;

import org.torraro.ywt.adapter.web.CEnvironment;
import org.torraro.ywt.utils.LOGGERHelper;
import org.apache.log4j.Logger;

public abstract class ABean
{
   protected static final Logger log = LOGGERHelper.getLogger(ABean.class);
   private final String name;

   /**
    * Holds one of the CEnvironment location codes. The constructor always overwrites the initial
    * value, but subclasses may change it later.
    */
   protected int scope = CEnvironment.APPLICATION;

   public ABean(final String name, final int scope)
                                          throws Exception
   {
      this.name = name;
      this.scope = scope;
   }

   /**
    * The response parameter is not used. A fresh getBean() result is the target on each call.
    */
   public final Object executeMethod(final Method m,
                                     final Object[] args,
                                     final HttpServletResponse response)
                                                               throws Throwable
   {
      try
      {
         if (ABean.log.isDebugEnabled())
         {
            ABean.log.debug("Begin - executing method : " + m.getName() +
                               " on " + this.getName());
         }
         final Object ret = m.invoke(this.getBean(), args);
         if (ABean.log.isDebugEnabled())
         {
            ABean.log.debug("End - executing method : " + m.getName() +
                               " on " + this.getName());
         }
         return ret;
      }
      catch (final InvocationTargetException e)
      {
         // Unwraps to what the invoked method threw. Matching uses exact class equality, so a
         // subclass of ThreadDeath is not rethrown as one.
         Throwable t = e.getTargetException();

         if (t.getClass() == ThreadDeath.class)
         {
            throw (ThreadDeath) t;
         }

         t = t.getCause();

         while (t != null)
         {
            if (t.getClass() == ThreadDeath.class)
            {
               throw (ThreadDeath) t;
            }
            t = t.getCause();
         }

         // Only the thrown exception's own class name is checked, not its causes. A match returns
         // null to the caller instead of throwing.
         if (e.getTargetException().getClass().getName()
            .indexOf("NearThreadDeath") != -1)
         {
            return null;
         }

         throw e.getTargetException();

      }
      catch (final Throwable t)
      {
         // Errors from the invoke call itself, such as access or argument mismatches, get the same
         // ThreadDeath and NearThreadDeath handling.
         if (t.getClass() == ThreadDeath.class)
         {
            throw (ThreadDeath) t;
         }

         Throwable cause = t.getCause();

         while (cause != null)
         {
            if (cause.getClass() == ThreadDeath.class)
            {
               throw (ThreadDeath) cause;
            }
            cause = cause.getCause();
         }

         if (t.getClass().getName().indexOf("NearThreadDeath") != -1)
         {
            return null;
         }

         throw t;
      }
   }

   public abstract Object getBean();

   public abstract Class<?> getBeanClass();

   public final String getName()
   {
      return this.name;
   }

   public final int getScope()
   {
      return this.scope;
   }

}
