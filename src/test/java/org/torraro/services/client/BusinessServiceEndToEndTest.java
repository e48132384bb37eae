/*
 * Sums two ints through a Calculator client that BusinessServiceClient.getService builds over a
 * GenericRestService locator, against a web app configured by business-web.xml. The results match
 * CalculatorBean's sum: 2 and 3 give 5, and 3 and -7 give -4, so negative arguments survive the
 * round trip.
 */
package org.torraro.services.client;

import static org.junit.Assert.assertEquals;

import java.net.URL;

import org.junit.Test;
import org.torraro.TestWebApp;

public class BusinessServiceEndToEndTest {

	@RemoteBusinessService(name = "calculator")
	public interface Calculator {
		int add(int a, int b);
	}

	public static class CalculatorBean implements Calculator {
		public int add(final int a, final int b) {
			return a + b;
		}
	}

	@Test
	public void businessServiceAnswersThroughTheWebApp() throws Exception {
		try (TestWebApp app = new TestWebApp("/app", "/webapp/business-web.xml")) {
			final GenericRestService rest = ServiceLocator.getLocator(GenericRestService.class,
					new URL(app.base + "services/"), ServiceLocator.newHttpClient());
			final Calculator calculator = BusinessServiceClient.getService(Calculator.class, rest);
			assertEquals(5, calculator.add(2, 3));
			assertEquals(-4, calculator.add(3, -7));
		}
	}
}
