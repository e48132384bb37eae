package org.torraro.services.xml.rest;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * <p>
 * <p>
 * ResourceParameter.
 * <p> Used to configure the resource parameter: its name and url prefix.
 *
 * @see org.torraro.services.xml.rest
 *
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ResourceParameter {
    String parameterName() default "";
    String urlPrefix() default "";
}
