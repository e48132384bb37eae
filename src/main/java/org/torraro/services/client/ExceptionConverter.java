/*
 * Annotation for types or methods holding one required string, kept at runtime for reflective
 * lookup.
 */
package org.torraro.services.client;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(value = { ElementType.TYPE, ElementType.METHOD })
public @interface ExceptionConverter {

  public String value();
}
