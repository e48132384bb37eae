/*
 * Stand-in for the Restlet framework, which no package registry here serves.
 * Only the members that org.torraro.services.restlet calls, written from those callers.
 */
package org.restlet.resource;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;

/** Creates the target resource of a route for each request. */
public class Finder extends Restlet {
	private Class<? extends ServerResource> targetClass;

	public Finder() {
	}

	public Finder(Context context) {
		super(context);
	}

	public Finder(Context context, Class<? extends ServerResource> targetClass) {
		super(context);
		this.targetClass = targetClass;
	}

	public Class<? extends ServerResource> getTargetClass() {
		return targetClass;
	}

	public ServerResource create(Request request, Response response) {
		return create(getTargetClass(), request, response);
	}

	public ServerResource create(Class<? extends ServerResource> targetClass,
			Request request, Response response) {
		try {
			ServerResource resource = targetClass.getDeclaredConstructor().newInstance();
			resource.init(getContext(), request, response);
			return resource;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create " + targetClass.getName(), e);
		}
	}
}
