/*
 * Starts the ywt web app with an empty temporary folder as x.config.dir, so no startup file is
 * found there. The start must go on, set startup.property.file to the deploy.properties classpath
 * pattern and expose probeValue as none. The property is then cleared for the tests that follow.
 */
package org.torraro.ywt;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;

import org.junit.Test;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.torraro.TestWebApp;

public class YwtStartupNoFileTest {

	@Test
	public void withoutAStartupFileTheDefaultIsUsedAndTheStartGoesOn() throws Exception {
		System.setProperty("x.config.dir", Files.createTempDirectory("ywt-empty").toString());
		try (TestWebApp app = new TestWebApp("/ywtnofile", "/webapp/ywt-web.xml")) {
			assertEquals("classpath*:deploy.properties",
					app.getContext().getServletContext().getInitParameter("startup.property.file"));
			assertEquals("none", WebApplicationContextUtils
					.getWebApplicationContext(app.getContext().getServletContext()).getBean("probeValue"));
		} finally {
			System.clearProperty("x.config.dir");
		}
	}
}
