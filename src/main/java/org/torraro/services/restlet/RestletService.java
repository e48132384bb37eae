/*
 * Marks a ServerResource class at runtime with the URI patterns and matching modes under which the
 * connector attaches it to the router.
 */
package org.torraro.services.restlet;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface RestletService {
	public RestletServicePattern[] uriPatterns();
}
