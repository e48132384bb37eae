/*
 * Builds and queries the bean handlers for one servlet context. createHandlers first adds every
 * ABeanHandler held by Spring's web application context. It then adds the classes listed in
 * /WEB-INF/config/ywtbeanhandlers.list, each built through its ServletContext constructor. Lookups
 * walk the handlers in that order and the first match wins, so a Spring handler shadows a listed
 * one offering the same bean name or class. Apart from ThreadDeath, a failure while adding a
 * handler is logged or printed and that handler is skipped.
 */
package org.torraro.ywt.controller;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import org.torraro.alc.reflect.Dynamic;
import org.torraro.ywt.filter.CContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class CBeanHandlerCollection
{

   /**
    * Appends each line that is not blank and does not start with '#' after trimming, keeping the
    * line itself untrimmed. Any failure, including a null URL or a bad read, ends reading silently
    * and keeps the lines added so far.
    */
   private static void read(final URL u, final List<String> list)
   {
      InputStream in = null;
      try
      {
         in = u.openStream();
         final BufferedReader reader =
                                       new BufferedReader(new InputStreamReader(in, "utf-8"));

         String line = null;

         while ((line = reader.readLine()) != null)
         {

            if ((line.trim().length() == 0) ||
                  line.trim().startsWith("#"))
            {
               continue;
            }
            list.add(line);
         }

      }
      catch (final Throwable ignore)
      {
      } finally
      {
         try
         {
            in.close();
         }
         catch (final Exception ignore)
         {
         }
      }
   }

   private ServletContext context = null;

   private final List<ABeanHandler> handlers =
                                               new ArrayList<ABeanHandler>();

   public CBeanHandlerCollection(final ServletContext context)
   {
      this.context = context;
   }

   /**
    * A class name repeated in the list is built only once. A class without a ServletContext
    * constructor, or one whose constructor throws, is printed and skipped, but a ThreadDeath
    * anywhere in the cause chain is rethrown.
    */
   private void _CreateHandlers(final List<String> packagedHandler)
   {
      final Map<String, String> createdHandlers =
                                                  new HashMap<String, String>();
      for (final String className : packagedHandler)
      {
         if (createdHandlers.containsKey(className))
         {
            continue;
         }
         createdHandlers.put(className, "");
         try
         {
            final Class<?> clazz = Class.forName(className);
            final Constructor<?> cons =
                                       clazz.getDeclaredConstructor(new Class<?>[] { ServletContext.class });

            final ABeanHandler ah =
                                    (ABeanHandler) cons.newInstance(new Object[] { this.context });

            this.handlers.add(ah);

            CContext.getInstance().getContext()
               .log("Added BeanHandler: '" + clazz.getName() + "'");
         }
         catch (final Throwable e)
         {
            e.printStackTrace();

            Throwable t = e;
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

               t.printStackTrace();
               t = t.getCause();
            }
         }
      }
   }

   /**
    * A null class name or an unknown bean yields null. Otherwise the bean's current object goes to
    * convertBeanObjectTo with inter.
    */
   public <T> T convertBeanByClassNameTo(final String className,
                                         final Class<T> inter)
   {
      if (className == null)
      {
         return null;
      }
      final ABean bean = this.getBeanByClassname(className);
      if (bean == null)
      {
         return null;
      }
      return this.convertBeanObjectTo(bean.getBean(), inter);
   }

   public <T> T convertBeanByNameTo(final String beanName,
                                    final Class<T> inter)
   {
      if (beanName == null)
      {
         return null;
      }
      final ABean bean = this.getBeanByName(beanName);
      if (bean == null)
      {
         return null;
      }
      return this.convertBeanObjectTo(bean.getBean(), inter);
   }

   /**
    * A null bean returns null without calling Dynamic.
    */
   public <T> T convertBeanObjectTo(final Object bean, final Class<T> inter)
   {
      if (bean == null)
      {
         return null;
      }
      return Dynamic.__.Proxy(bean, inter);
   }

   /**
    * Appends to the handler list without clearing it first.
    */
   public void createHandlers()
   {
      try
      {
         final WebApplicationContext ctx =
                                           WebApplicationContextUtils.getWebApplicationContext(this.context);

         for (final Map.Entry<String, ABeanHandler> entry : ctx
            .getBeansOfType(ABeanHandler.class).entrySet())
         {
            // Spring-created handlers are initialised here; handlers from the list file are only
            // constructed. One that fails is logged and left out.
            try
            {
               entry.getValue().init(CContext.getInstance().getContext());
               this.handlers.add(entry.getValue());

               CContext.getInstance().getContext()
                  .log("Added BeanHandler: '" +
                          entry.getValue().getClass().getName() + "'");
            }
            catch (final Throwable t)
            {
               CContext.getInstance().getContext()
                  .log("Impossible to add BeanHandler: '" + entry.getKey() + "'", t);
            }
         }
      }
      catch(Throwable t)
      {

      }
      // Because of the outer catch, a missing Spring context or a failed bean lookup still lets
      // the list file be read.
      List<String> packagedHandler = new ArrayList<String>();
      // Read the packaged bean handler list
      try
      {
         // For a missing resource getResource returns null, and read then adds nothing.
         CBeanHandlerCollection
            .read(this.context
                     .getResource("/WEB-INF/config/ywtbeanhandlers.list"),
                  packagedHandler);
      }
      catch (final Throwable e)
      {}

      this._CreateHandlers(packagedHandler);

   }

   /**
    * Unchecked cast: a wrong type T surfaces as a ClassCastException where the caller assigns the
    * result.
    */
   @SuppressWarnings("unchecked")
   public final <T> T get(final String name)
   {
      final ABean bean = this.getBeanByName(name);

      if (bean != null)
      {
         return (T) bean.getBean();
      }
      return null;
   }

   /**
    * The first handler in list order that holds that class name wins.
    */
   public final ABean getBeanByClassname(final String classname)
   {
      for (final ABeanHandler handler : this.handlers)
      {
         final ABean bean = handler.getBeanByClassname(classname);
         if (bean != null)
         {
            return bean;
         }
      }
      return null;
   }

   /**
    * The first handler in list order that holds that bean name wins.
    */
   public final ABean getBeanByName(final String name)
   {
      for (final ABeanHandler handler : this.handlers)
      {
         final ABean bean = handler.getBeanByName(name);
         if (bean != null)
         {
            return bean;
         }
      }
      return null;
   }

   /**
    * Concatenates each handler's beans in handler order, so a bean held by two handlers appears
    * twice.
    */
   public List<ABean> getBeans()
   {
      final List<ABean> toReturn = new ArrayList<ABean>();

      for (final ABeanHandler handler : this.handlers)
      {
         final List<ABean> beans = handler.getBeans();

         for (int i = 0; i < beans.size(); i++)
         {
            toReturn.add(beans.get(i));
         }
      }
      return toReturn;
   }

}
