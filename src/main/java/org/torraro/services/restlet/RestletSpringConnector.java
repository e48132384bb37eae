/*
 * Builds the Restlet application's inbound router from Spring beans. It reaches the web
 * application context through the servlet context held by CContext, takes every bean of type
 * ServerResource, and attaches each bean's class once for every pattern in its RestletService
 * annotation. Routing is by class, so the router's finder, RestletSpringFinder, decides on each
 * request whether Spring or Restlet creates the resource. A class without the annotation is only
 * logged, and a failure on one bean is logged without stopping the others.
 */
package org.torraro.services.restlet;

import java.util.Map;

import org.torraro.services.client.ServiceLocator;
import org.torraro.ywt.filter.CContext;
import org.apache.log4j.Logger;
import org.restlet.Application;
import org.restlet.Context;
import org.restlet.Restlet;
import org.restlet.resource.ServerResource;
import org.restlet.routing.Router;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class RestletSpringConnector extends Application {
	private static final Logger LOG = Logger.getLogger(RestletSpringConnector.class);
	
	public RestletSpringConnector() {
		super();
		LOG.info("RestletConnector RestletConnector().");
	}

	public RestletSpringConnector(final Context context) {
		super(context);
		LOG.info("RestletConnector RestletConnector(Context context).");
	}
	
	private WebApplicationContext getAppContext() {
		return WebApplicationContextUtils.getWebApplicationContext(
				CContext.getInstance().getContext());
	}

	@Override
	public Restlet createInboundRoot() {
		LOG.info("RestletConnector createRoot.");
		Router router = new Router(getContext());
		// The default Finder constructs resources by reflection; this finder lets prototype-scoped
		// classes come from Spring instead.
		router.setFinderClass(RestletSpringFinder.class);
		WebApplicationContext ctx = getAppContext();
		for (@SuppressWarnings("rawtypes")
				Map.Entry<String, ServerResource> entry : 
					ctx.getBeansOfType(ServerResource.class).entrySet()) {
			try {
				ServerResource serviceObject = entry.getValue();
				Class<? extends ServerResource> clazz = serviceObject.getClass();
				RestletService service = (RestletService)
					ServiceLocator.getAnnotation(clazz, RestletService.class);
				if (service != null) {
					for (RestletServicePattern pattern : 
						service.uriPatterns()) {
						// The class, not the bean instance, is attached, so every matching request
						// gets a resource made by the finder; a class with three patterns gets
						// three routes.
						router.attach(pattern.uriPatterns(), 
							clazz, pattern.matchingModes());
						LOG.info("RestletConnector new Routing to : "+ 
								pattern.uriPatterns()+" - "+clazz.getName());
					}
				} else {
					LOG.warn("ServerResource "+clazz.getName()+
							" has not annotation RestletService !");
				}
			} catch (Throwable t) {
				// Catching Throwable keeps one broken bean from preventing the remaining routes
				// from being attached.
				LOG.error("Error adding service "+entry.getKey()+". "+
						t.getMessage(), t);
			}
		}
		LOG.info("RestletConnector createRoot done.");
		return router;
	}
}
