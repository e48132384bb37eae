package org.torraro.services.xml;

/**
 * Field annotation, identifies a field by its name and declaring class
 *
 */
public @interface Field
{

  /**
   * name of the field
   *
   * @return name of the field
   */
  String name();

  /**
   * the class where the field is defined
   */
  Class< ? > definedIn();
}
