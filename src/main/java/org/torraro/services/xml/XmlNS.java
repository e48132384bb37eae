package org.torraro.services.xml;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Read by reflection while writing, to choose element and attribute namespaces.
 */
@Retention( value = RetentionPolicy.RUNTIME )
@Target( ElementType.TYPE )
public @interface XmlNS
{

  /**
   * Declare the xmlns of the class
   *
   * @return the xmlns of the class
   */
  String xmlns();
}
