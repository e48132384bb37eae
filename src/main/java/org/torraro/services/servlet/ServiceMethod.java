/*
 * Pairs a service object with one of its methods, and at construction stores the Service
 * annotation read from the object's runtime class.
 */
package org.torraro.services.servlet;

import java.lang.reflect.Method;

import org.torraro.services.client.ServiceLocator;
import org.torraro.services.xml.rest.Service;

public class ServiceMethod {
	final Object service;
	final Method method;
	final Service annotation;

	public ServiceMethod(final Object service, final Method method) {
		super();
		this.service = service;
		this.method = method;
		// service must be non-null, since its class is read here.
		this.annotation = (Service) ServiceLocator.getAnnotation(service.getClass(), Service.class);
	}

	public Object getService() {
		return this.service;
	}

	public Method getMethod() {
		return this.method;
	}
	
	public Service getAnnotation() {
		return this.annotation;
	}
}
