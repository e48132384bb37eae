/*
 * A type annotation kept at runtime that carries an ordered array of field names.
 */
package org.torraro.services.xml;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target( { ElementType.TYPE } )
@Retention( RetentionPolicy.RUNTIME )
public @interface FieldsOrder {

    String[] fields();
}
