/*
 * Runtime-visible annotation for types and methods, carrying a name that defaults to "none".
 */
package org.torraro.services.client;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD}
)
public @interface RemoteBusinessService {
    String name() default "none";
}
