/*
 * Sends DOM documents through DomRestService.Client to DomServlet, which answers with an XML
 * document that echoes the request back. DomServlet sets the method, path info, query string and
 * X-Who header as attributes on an answer root, and copies any posted document beneath it. Each
 * test call passes an order document built by order and an X-Who header, and assertAnswer reads
 * the echo back. A status query parameter makes the servlet answer with that status and an
 * X-Reason header, which the client raises as a DomRestException that still carries the headers
 * and the document.
 */
package org.torraro.services.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.Test;
import org.torraro.TestWebApp;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** DOM documents exchanged with a servlet of the test through DomRestService. */
public class DomRestServiceTest {

	/** Answers the method, path, query string, X-Who header and the document it got; ?status=N answers N. */
	public static class DomServlet extends HttpServlet {
		private static final long serialVersionUID = 1L;

		/**
		 * service is overridden rather than a doXxx method, so every HTTP verb gets the same echo.
		 */
		protected void service(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
			try {
				final Document answer = newDocument();
				final Element root = answer.createElement("answer");
				answer.appendChild(root);
				root.setAttribute("method", req.getMethod());
				root.setAttribute("path", req.getPathInfo());
				root.setAttribute("query", req.getQueryString());
				root.setAttribute("who", req.getHeader("X-Who"));
				// A body is parsed only when the request declares a positive length. GET and
				// DELETE calls here send none, so their answers hold no order element.
				if (req.getContentLength() > 0) {
					final Document in = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(req.getInputStream());
					root.appendChild(answer.importNode(in.getDocumentElement(), true));
				}
				if (req.getParameter("status") != null) {
					// The status value must be an integer; any other value throws
					// NumberFormatException, which reaches the catch below.
					resp.setStatus(Integer.parseInt(req.getParameter("status")));
					resp.setHeader("X-Reason", "refused");
				}
				resp.setContentType("application/xml");
				TransformerFactory.newInstance().newTransformer().transform(new DOMSource(answer), new StreamResult(resp.getOutputStream()));
			} catch (final Exception e) {
				// Every failure, whether parsing, DOM or transform, is wrapped as IOException, the
				// only checked type this override declares.
				throw new IOException(e);
			}
		}
	}

	static Document newDocument() throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
	}

	private static Document order(final String id) throws Exception {
		final Document doc = newDocument();
		final Element order = doc.createElement("order");
		order.setAttribute("id", id);
		doc.appendChild(order);
		return doc;
	}

	private static void assertAnswer(final Document answer, final String method, final String path, final String query, final String orderId) {
		final Element root = answer.getDocumentElement();
		assertEquals(method, root.getAttribute("method"));
		assertEquals(path, root.getAttribute("path"));
		assertEquals(query, root.getAttribute("query"));
		assertEquals("joe", root.getAttribute("who"));
		// When orderId is null, the comparison is null against null and the element lookup is
		// skipped, because bodiless requests have no order element.
		assertEquals(orderId, orderId == null ? null : ((Element) root.getElementsByTagName("order").item(0)).getAttribute("id"));
	}

	@Test
	public void documentsArePostedPutGotAndDeleted() throws Exception {
		try (TestWebApp app = new TestWebApp("/app", "/webapp/services-web.xml")) {
			final DomRestService dom = DomRestService.Client.newClient(new URL(app.base + "dom"));
			final Map<String, String> headers = Collections.singletonMap("X-Who", "joe");
			// A path without a leading slash, such as "orders", and one with it, such as
			// "/orders/2", both arrive as a path info beginning with "/".
			assertAnswer(dom.post(order("1"), "orders", "a=1", headers), "POST", "/orders", "a=1", "1");
			assertAnswer(dom.put(order("2"), "/orders/2", "b=2", headers), "PUT", "/orders/2", "b=2", "2");
			// A query string with two parameters reaches the servlet unchanged.
			assertAnswer(dom.get("orders/3", "c=3&d=4", headers), "GET", "/orders/3", "c=3&d=4", null);
			assertAnswer(dom.delete("orders/4", "e=5", headers), "DELETE", "/orders/4", "e=5", null);
			try {
				// status=409 makes the servlet answer 409. The echo it writes still arrives inside
				// the exception.
				dom.put(order("5"), "orders/5", "status=409", headers);
				fail();
			} catch (final DomRestException e) {
				assertEquals(409, e.getErrorCode());
				assertEquals("refused", e.getHeaders().get("X-Reason"));
				assertAnswer(e.getDocument(), "PUT", "/orders/5", "status=409", "5");
			}
		}
	}
}
