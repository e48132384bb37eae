/*
 * Collects beans marked with ExportBean from two sources into the name and class maps. init first
 * registers the annotated beans held by the Spring web application context as ready objects with
 * application scope. It then loads the class names listed in
 * /WEB-INF/config/javabean.controller.xml and registers each class with the name and scope from
 * its annotation, to be created later by CJavaBean. A name already taken is skipped, so Spring
 * beans win over listed classes and earlier entries win over later ones. A failure to read either
 * source is logged, and the other source is still read.
 */
package org.torraro.ywt.controller;

import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import org.torraro.services.xml.BaseXMLSerializer;
import org.torraro.ywt.utils.LOGGERHelper;
import org.apache.log4j.Logger;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public final class CJavaBeanHandler extends ABeanHandler
{

   private static final Logger log =
                                     LOGGERHelper.getLogger(CJavaBeanHandler.class);

   /**
    * The maps stay empty until init is called.
    */
   public CJavaBeanHandler()
   {
   }

   /**
    * Fills the maps at once. CBeanHandlerCollection calls this form through reflection for
    * handlers named in its list file.
    */
   public CJavaBeanHandler(final ServletContext context)
   {
      this.init(context);
   }

   @Override
   public void destroy()
   {
      super.destroy();
   }

   @Override
   public final void init(final ServletContext context)
   {
      try
      {
         // Clearing first lets init run again without stale entries.
         this.clearMaps();

         List<String> packagedBeans = null;

         List<String> modPackagedBeans =
                                         new ArrayList<String>();

         try
         {
            final WebApplicationContext ctx =
                                              WebApplicationContextUtils.getWebApplicationContext(context);

            for (final Map.Entry<String, Object> entry : ctx
               .getBeansWithAnnotation(ExportBean.class).entrySet())
            {
               final Object bean = entry.getValue();

               // Read as Spring found it, so a proxy whose class lacks the annotation still has it.
               final ExportBean em =
                                     ctx.findAnnotationOnBean(entry.getKey(), ExportBean.class);

               final String beanName = em.beanName();

               // A repeated name is skipped; the Spring beans after it are still registered.
               if (this.beansNameMap.containsKey(beanName))
               {
                  continue;
               }

               final ABean javabean = new CJavaBean(bean, beanName);

               this.beansNameMap.put(beanName, javabean);
               // Keyed by the runtime class name. When two bean names share a class, the later one
               // stays in this map.
               this.beansClassesMap.put(bean.getClass().getName(), javabean);

               CJavaBeanHandler.log.info("Adding JAVABEAN: " +
                                            bean.getClass().getName());
            }
         }
         catch (final Exception e)
         {
            // Also covers a missing Spring context, whose null result makes the lookup throw.
            CJavaBeanHandler.log.warn("No Spring JAVABEAN read", e);
         }

         try (final InputStream in = context
            .getResource("/WEB-INF/config/javabean.controller.xml").openStream())
         {
            // Priority is raised only while the XML is parsed; afterwards it is set to
            // NORM_PRIORITY, not to whatever it was before.
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

            final JavaBeansList list =
                                       (JavaBeansList) BaseXMLSerializer.fromXML(in,
                                                                                 JavaBeansList.class);

            for (final JavaBeanEntry entry : list.getEntries())
            {
               if (entry.getClassName() != null)
               {
                  // Entries without a class name are skipped. Names are trimmed so that stray
                  // whitespace in the XML does not break class loading.
                  modPackagedBeans.add(entry.getClassName().trim());
               }
            }
         }
         catch (final Throwable e)
         {
            CJavaBeanHandler.log.info("No JAVABEAN read from /WEB-INF/config/javabean.controller.xml: "
                                         + e);
         } finally
         {
            Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
         }

         packagedBeans = Collections.unmodifiableList(modPackagedBeans);

         // Classes are loaded through this handler's own class loader.
         this.readBeans(packagedBeans, this.getClass().getClassLoader());
      }
      catch (final Throwable je)
      {
         // Any other failure is logged and keeps whatever was registered before it.
         Throwable t = je;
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
         CJavaBeanHandler.log.error(je);
      }
   }

   /**
    * For each class name, only the first ExportBean annotation counts, and the class is skipped if
    * that bean name is already taken. A class that cannot be loaded is logged and skipped, while a
    * ThreadDeath in the cause chain is rethrown.
    */
   private final void readBeans(final List<String> packagedBeans,
                                final ClassLoader loader)
   {
      for (final String className : packagedBeans)
      {
         try
         {
            final Class<?> clazz = loader.loadClass(className);
            final Annotation[] annotations = clazz.getAnnotations();
            if (annotations == null)
            {
               continue;
            }

            for (final Annotation annotation : annotations)
            {
               // see all the annotations on this class
               if (annotation instanceof ExportBean)
               {
                  final ExportBean em = (ExportBean) annotation;
                  final String beanName = em.beanName();

                  if (this.beansNameMap.containsKey(beanName))
                  {
                     break;
                  }

                  final ABean javabean = new CJavaBean(clazz, beanName,
                                                        em.scope());

                  this.beansNameMap.put(beanName, javabean);
                  // Keyed by the name as listed, which is also the name of the loaded class.
                  this.beansClassesMap.put(className, javabean);

                  CJavaBeanHandler.log.info("Adding JAVABEAN: " + className);

                  break;
               }

            }
         }
         catch (final Throwable e)
         {
            CJavaBeanHandler.log.error("Impossible to instantiate JAVABEAN: " +
                                          className, e);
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
               t = t.getCause();
            }
         }
      }
   }

}
