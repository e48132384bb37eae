package org.torraro.services.xml.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.torraro.services.servlet.Converter;
import org.torraro.services.servlet.XStreamXMLConverter;

/**
 * <p>
 * <p>
 * Bind.
 * <p> used to bind a method to specific http method, with its input and
 *      output converters and resource parameters.
 *
 * @see org.torraro.services.xml.rest
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Bind {
    /**
     * Converters are named by class; when omitted, input and output each default to the single
     * XStreamXMLConverter, and resourceParameters to none.
     */
    HttpMethod httpMethod();
    Class<? extends Converter>[] inputConverter() default XStreamXMLConverter.class;
    Class<? extends Converter>[] outputConverter() default XStreamXMLConverter.class;
    ResourceParameter[] resourceParameters() default {};
}
