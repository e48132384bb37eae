/*
 * Finder the router uses to create a ServerResource for each request. A class annotated with
 * Spring's Scope of value "prototype" is fetched from the web application context, so each call
 * yields a new Spring-managed bean with its injections, which is then initialized with this
 * request and response. Every other class falls back to Restlet's default creation.
 */
package org.torraro.services.restlet;

import org.torraro.services.client.ServiceLocator;
import org.torraro.ywt.filter.CContext;
import org.apache.log4j.Logger;
import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.resource.Finder;
import org.restlet.resource.ServerResource;
import org.springframework.context.annotation.Scope;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class RestletSpringFinder extends Finder {
	private static final Logger LOG = Logger.getLogger(RestletSpringFinder.class);

	public RestletSpringFinder() {
		super();
	}

	public RestletSpringFinder(Context context, 
			Class<? extends ServerResource> targetClass) {
		super(context, targetClass);
	}

	public RestletSpringFinder(Context context) {
		super(context);
	}

	private WebApplicationContext getAppContext() {
		return WebApplicationContextUtils.getWebApplicationContext(
				CContext.getInstance().getContext());
	}
	
	@Override
	public ServerResource create(Class<? extends ServerResource> clazz,
			Request request, Response response) {
		WebApplicationContext ctx = getAppContext();
		Scope scope = (Scope) ServiceLocator.getAnnotation(clazz, Scope.class);
		// Only prototype scope goes through Spring, because a singleton bean would be one instance
		// shared by every request.
		if (scope != null && "prototype".equals(scope.value())) {
			LOG.debug("Using spring to get resource "+clazz.getName());
			ServerResource resource = ctx.getBean(clazz);
			// Restlet does not initialize a bean obtained from Spring, so init must bind the
			// context, request and response before the resource is returned.
			resource.init(getContext(), request, response);
			return resource;
		}
		
		LOG.debug("Using default to get resource "+clazz.getName());
		return super.create(clazz, request, response);
	}

	@Override
	public ServerResource create(Request request, Response response) {
		// Sends the single-class overload through the class-aware one, so the scope check applies
		// on every path.
		return create(getTargetClass(), request, response);
	}

}
