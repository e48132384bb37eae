/*
 * One route: a URI template plus the matching mode handed to the router with it.
 */
package org.torraro.services.restlet;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface RestletServicePattern {
	public String uriPatterns();
	public int matchingModes();
}
