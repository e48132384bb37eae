package org.torraro.services.xml.rest;

/**
 * <p>
 * <p>
 * HttpMethod.
 * <p> The http Method List
 *
 * @see org.torraro.services.xml.rest
 *
 */
public enum HttpMethod {
    /**
     * Only these four verbs can be named in Bind.httpMethod.
     */
    DELETE, GET, POST, PUT,
}
