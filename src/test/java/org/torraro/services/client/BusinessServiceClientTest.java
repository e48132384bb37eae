/*
 * Checks that BusinessServiceClient.injectServices fills a field typed by a @RemoteBusinessService
 * interface with a client that forwards calls through a GenericRestService locator. The answers
 * match what CatalogBean computes. The test covers plain return values, a void call whose effect a
 * later call reads back, an InputStream result, and a server-side exception that arrives as a
 * RuntimeException carrying its message.
 */
package org.torraro.services.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.torraro.TestWebApp;

/** Typed business-service clients over the generic endpoint. */
public class BusinessServiceClientTest {

	@RemoteBusinessService(name = "catalog")
	public interface Catalog {
		String describe(String name, int qty);

		void remember(String name);

		String recalled();

		InputStream open(String name);

		String fail(String message);
	}

	public static class CatalogBean implements Catalog {
		/**
		 * Holds the value between requests: recalled returns whatever the last remember call
		 * stored, or null before any call.
		 */
		private String remembered;

		public String describe(final String name, final int qty) {
			return qty + " x " + name;
		}

		public void remember(final String name) {
			this.remembered = name;
		}

		public String recalled() {
			return this.remembered;
		}

		public InputStream open(final String name) {
			return new ByteArrayInputStream(("contents of " + name).getBytes(StandardCharsets.UTF_8));
		}

		public String fail(final String message) {
			throw new IllegalStateException(message);
		}
	}

	public static class Controller {
		/**
		 * Left null here; injectServices sets it by its Catalog type.
		 */
		Catalog catalog;
	}

	@Test
	public void injectedServiceAnswersCallsVoidStreamAndServerException() throws Exception {
		try (TestWebApp app = new TestWebApp("/app", "/webapp/services-web.xml")) {
			final Controller controller = new Controller();
			BusinessServiceClient.injectServices(controller,
					ServiceLocator.getLocator(GenericRestService.class, new URL(app.base + "services/"), ServiceLocator.newHttpClient()));
			final Catalog catalog = controller.catalog;
			assertEquals("2 x pen", catalog.describe("pen", 2));
			assertEquals("5 x ink", catalog.describe("ink", 5));
			// The void call's effect shows only through the next call, which returns the stored
			// name.
			catalog.remember("cup");
			assertEquals("cup", catalog.recalled());
			try (InputStream in = catalog.open("box")) {
				assertEquals("contents of box", new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
			// The bean throws IllegalStateException; the client sees a RuntimeException whose
			// message is unchanged.
			try {
				catalog.fail("out of stock");
				fail();
			} catch (final RuntimeException e) {
				assertEquals("out of stock", e.getMessage());
			}
		}
	}
}
