/*
 * Adapts a plain Java object to ABean and keeps the live instance in the store matching its scope,
 * under the key "bean:" plus the bean name. One constructor registers a ready object in the
 * servlet context with application scope. The other records only the class, and getBean creates an
 * instance with the no-argument constructor the first time it is asked for in that scope.
 */
package org.torraro.ywt.controller;

import org.torraro.ywt.adapter.web.CEnvironment;
import org.torraro.ywt.filter.CContext;

public final class CJavaBean extends ABean
{

   private final Class<?> beanClass;

   /**
    * The object goes straight into the context, where getBean finds it as long as the stored
    * object's class matches exactly.
    */
   public CJavaBean(final Object bean, final String name)
                                                  throws Exception
   {
      super(name, CEnvironment.APPLICATION);
      CContext.getInstance().getContext().setAttribute("bean:" + name, bean);
      this.beanClass = bean.getClass();
   }

   /**
    * scope should be APPLICATION, SESSION or REQUEST, because getBean returns null for any other
    * code.
    */
   public CJavaBean(final Class<?> clazz, final String name, final int scope)
                                                                       throws Exception
   {
      super(name, scope);
      this.beanClass = clazz;
   }

   @Override
   public final Object getBean()
   {
      // Needs an environment bound to the calling thread by CEnvironment.createInstance.
      final CEnvironment env = CEnvironment.getInstance();

      if (this.scope == CEnvironment.APPLICATION)
      {
         Object bean = env.get("bean:" + this.getName(), CEnvironment.APPLICATION);

         // A value of any other exact class under the key, a subclass included, is replaced by a
         // fresh instance. If creation fails, the method returns null instead of throwing.
         if ((bean == null) || (bean.getClass() != this.beanClass))
         {
            try
            {
               bean = this.beanClass.newInstance();
               env.set("bean:" + this.getName(), bean, CEnvironment.APPLICATION);
            }
            catch (final Exception e)
            {
               return null;
            }
         }
         return bean;
      }
      else if (this.scope == CEnvironment.SESSION)
      {
         // Writing back creates a session if the request has none.
         Object bean = env.get("bean:" + this.getName(), CEnvironment.SESSION);
         if ((bean == null) || (bean.getClass() != this.beanClass))
         {
            try
            {
               bean = this.beanClass.newInstance();
               env.set("bean:" + this.getName(), bean, CEnvironment.SESSION);
            }
            catch (final Exception e)
            {
               return null;
            }
         }
         return bean;
      }
      else if (this.scope == CEnvironment.REQUEST)
      {
         // REQUEST reads the attribute and then the parameter of that name, and stores the result
         // as an attribute, so each request gets its own instance.
         Object bean = env.get("bean:" + this.getName(), CEnvironment.REQUEST);
         if ((bean == null) || (bean.getClass() != this.beanClass))
         {
            try
            {
               bean = this.beanClass.newInstance();
               env.set("bean:" + this.getName(), bean, CEnvironment.REQUEST);
            }
            catch (final Exception e)
            {
               return null;
            }
         }
         return bean;
      }

      return null;

   }

   @Override
   public final Class<?> getBeanClass()
   {
      return this.beanClass;
   }

}
