/*
 * Builds a Router once with RestletSpringConnector.createInboundRoot, after starting a web app
 * from restlet-web.xml, and asks it for finders by path. Resource classes carry @RestletService
 * with URI patterns and matching modes. The tests show that mode 2 matches only the whole path,
 * while mode 1 also matches a longer path that begins with the pattern. A prototype-scoped
 * resource comes from Spring with its fields injected, a resource without that scope is a new
 * instance separate from Spring's singleton, and a class without @RestletService gets no route.
 */
package org.torraro.services.restlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.resource.ServerResource;
import org.restlet.routing.Router;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.torraro.TestWebApp;
import org.torraro.ywt.filter.CContext;

public class RestletSpringConnectorTest {

	@Component
	@Scope("prototype")
	@RestletService(uriPatterns = @RestletServicePattern(uriPatterns = "/items/{id}", matchingModes = 2))
	public static class ItemResource extends ServerResource {
		@Autowired
		ApplicationContext injected;
	}

	@Component
	@RestletService(uriPatterns = { @RestletServicePattern(uriPatterns = "/plain", matchingModes = 1),
			@RestletServicePattern(uriPatterns = "/other", matchingModes = 2) })
	public static class PlainResource extends ServerResource {
	}

	@Component
	public static class UnmarkedResource extends ServerResource {
	}

	private static TestWebApp app;

	private static Router router;

	@BeforeClass
	public static void start() throws Exception {
		app = new TestWebApp("/restlet", "/webapp/restlet-web.xml");
		// The router is built only after the app has started, and it is shared by every test.
		router = (Router) new RestletSpringConnector().createInboundRoot();
	}

	@AfterClass
	public static void stop() throws Exception {
		app.close();
	}

	private static ServerResource resourceFor(final String path, final Request request, final Response response) {
		// getFinder returns null when no route matches. create builds a resource bound to the
		// given request and response.
		return router.getFinder(path).create(request, response);
	}

	@Test
	public void prototypeResourceComesFromSpringInitialisedWithTheRequest() {
		final Request request = new Request();
		final Response response = new Response();
		final ItemResource first = (ItemResource) resourceFor("/items/42", request, response);
		final ItemResource second = (ItemResource) resourceFor("/items/43", new Request(), new Response());
		assertNotNull(first.injected);
		assertNotNull(second.injected);
		// Each lookup yields a distinct prototype instance, and each has the Spring context
		// injected.
		assertNotSame(first, second);
		assertSame(request, first.getRequest());
		assertSame(response, first.getResponse());
	}

	@Test
	public void resourceWithoutPrototypeScopeIsANewInstance() {
		final ApplicationContext spring = WebApplicationContextUtils
				.getWebApplicationContext(CContext.getInstance().getContext());
		final Request request = new Request();
		final ServerResource plain = resourceFor("/plain/sub", request, new Response());
		assertEquals(PlainResource.class, plain.getClass());
		// The resource comes from the same class as Spring's PlainResource bean, but it is not
		// that bean.
		assertNotSame(spring.getBean(PlainResource.class), plain);
		assertSame(request, plain.getRequest());
		assertEquals(PlainResource.class, resourceFor("/other", new Request(), new Response()).getClass());
	}

	@Test
	public void unmarkedResourceAndUnknownPathsReachNothing() {
		assertNull(router.getFinder("/unmarked"));
		assertNull(router.getFinder("/items/42/more"));
		assertNull(router.getFinder("/other/sub"));
	}
}
