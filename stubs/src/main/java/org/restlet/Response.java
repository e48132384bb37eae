/*
 * Stand-in for the Restlet framework, which no package registry here serves.
 * Only the members that org.torraro.services.restlet calls, written from those callers.
 */
package org.restlet;

public class Response {
}
