/*
 * Maps the javabeans root element; each javabean child becomes one entry, in document order.
 */
package org.torraro.ywt.controller;

import java.util.List;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

/**
 * /WEB-INF/config/javabean.controller.xml:
 *
 * <pre>
 * &lt;javabeans&gt;
 *    &lt;javabean&gt;&lt;className&gt;com.example.MyBean&lt;/className&gt;&lt;/javabean&gt;
 * &lt;/javabeans&gt;
 * </pre>
 */
@XStreamAlias("javabeans")
public class JavaBeansList
{
   /**
    * As an implicit collection, the javabean elements sit directly under the root, with no
    * wrapping list element around them.
    */
   @XStreamImplicit(itemFieldName = "javabean")
   private List<JavaBeanEntry> entries;

   public List<JavaBeanEntry> getEntries()
   {
      return this.entries;
   }
}
