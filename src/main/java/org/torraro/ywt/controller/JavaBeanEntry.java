/*
 * Maps one javabean element to the class name it holds; XStream sets the field from the className
 * child element.
 */
package org.torraro.ywt.controller;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * One javabean element of javabean.controller.xml.
 */
@XStreamAlias("javabean")
public class JavaBeanEntry
{
   private String className;

   public String getClassName()
   {
      return this.className;
   }
}
