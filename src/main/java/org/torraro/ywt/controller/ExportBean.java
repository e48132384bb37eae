package org.torraro.ywt.controller;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.torraro.ywt.adapter.web.CEnvironment;

/**
 * Exports a class as a named bean. Inherited, so subclass proxies (Spring CGLIB) keep it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Inherited
public @interface ExportBean
{
   String beanName();

   /**
    * One of the CEnvironment location codes.
    */
   int scope() default CEnvironment.APPLICATION;
}
