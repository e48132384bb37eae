package org.torraro.services.xml;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * OmitField annotation, allows to declare which field should not be marshalled
 *
 */
@Target( ElementType.METHOD )
@Retention( RetentionPolicy.RUNTIME )
public @interface OmitField
{

  /**
   * List of the fields
   *
   * @return list of fields
   */
  Field[] value();
}
