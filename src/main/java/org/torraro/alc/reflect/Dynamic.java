package org.torraro.alc.reflect;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Dynamic typing helpers.
 */
public final class Dynamic
{

   public static final class __
   {

      /**
       * Views bean through the interface inter: each call runs the bean's public method of the
       * same name and parameter types, whether or not the bean's class implements inter. A method
       * the bean lacks fails the call with NoSuchMethodException (wrapped as undeclared).
       */
      public static <T> T Proxy(final Object bean, final Class<T> inter)
      {
         final InvocationHandler handler = new InvocationHandler()
         {
            public Object invoke(final Object proxy, final Method method, final Object[] args)
                                                                                    throws Throwable
            {
               final Method target = bean.getClass().getMethod(method.getName(),
                                                               method.getParameterTypes());
               // Public methods of a non-public class are not reachable without this.
               target.setAccessible(true);
               try
               {
                  return target.invoke(bean, args);
               }
               catch (final InvocationTargetException e)
               {
                  throw e.getCause();
               }
            }
         };
         return inter.cast(java.lang.reflect.Proxy.newProxyInstance(inter.getClassLoader(),
                                                                     new Class<?>[] { inter },
                                                                     handler));
      }

      private __()
      {
      }
   }

   private Dynamic()
   {
   }
}
