/*
 * Serves the Items interface with ItemsBean and calls it over plain HttpURLConnection through
 * call. Items is a @Service whose methods carry @Bind verbs and @ResourceParameter path parts.
 * call returns the status, content type and body of one request, and item checks for a 200 and
 * reads the body back with BaseXMLSerializer. The tests cover routing by verb and path with the
 * longest matching prefix, 404 when nothing matches, converter choice by Content-Type and Accept,
 * exceptions written into the body with status 200 or a status the bean set, Object and DOM
 * results, and streamed InputStreams with their MIME type. Item and Items are also used by
 * BindLocatorTest and GenericRestServiceTest.
 */
package org.torraro.services.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.torraro.TestWebApp;
import org.torraro.services.client.DOMXmlHolder;
import org.torraro.services.xml.BaseXMLSerializer;
import org.torraro.services.xml.rest.Bind;
import org.torraro.services.xml.rest.HttpMethod;
import org.torraro.services.xml.rest.ResourceParameter;
import org.torraro.services.xml.rest.Service;
import org.torraro.ywt.adapter.web.CEnvironment;
import org.w3c.dom.Document;

/** A @Service bean with @Bind methods served by ServiceServlet, called by plain HTTP. */
public class ServiceServletTest {

	/**
	 * The fields are public so tests read them directly. qty stays 0 when a request does not set
	 * it.
	 */
	public static class Item {
		public String name;
		public int qty;

		public Item() {
		}

		public Item(final String name, final int qty) {
			this.name = name;
			this.qty = qty;
		}
	}

	@Service(name = "items")
	public interface Items {
		/**
		 * Matches items/{name}; the second path segment fills the name of the query item.
		 */
		@Bind(httpMethod = HttpMethod.GET, resourceParameters = { @ResourceParameter(urlPrefix = "items"), @ResourceParameter(parameterName = "name") })
		Item get(Item query);

		/**
		 * The second segment must begin with "new-", and only the rest fills name, so
		 * items/new-pen gives the name "pen".
		 */
		@Bind(httpMethod = HttpMethod.GET, resourceParameters = { @ResourceParameter(urlPrefix = "items"), @ResourceParameter(urlPrefix = "new-", parameterName = "name") })
		Item getNew(Item query);

		/**
		 * Binds only the items segment. A POST to items/pen matches no route and gets 404.
		 */
		@Bind(httpMethod = HttpMethod.POST, resourceParameters = @ResourceParameter(urlPrefix = "items"))
		Item post(Item item);

		@Bind(httpMethod = HttpMethod.PUT, resourceParameters = { @ResourceParameter(urlPrefix = "items"), @ResourceParameter(parameterName = "name") })
		Item put(Item item);

		@Bind(httpMethod = HttpMethod.DELETE, resourceParameters = { @ResourceParameter(urlPrefix = "items"), @ResourceParameter(parameterName = "name") })
		String delete(Item item);

		@Bind(httpMethod = HttpMethod.GET, resourceParameters = @ResourceParameter(urlPrefix = "fail"))
		Item fail(Item item);

		@Bind(httpMethod = HttpMethod.GET, resourceParameters = @ResourceParameter(urlPrefix = "stream"))
		InputStream stream(Item item);

		@Bind(httpMethod = HttpMethod.POST, resourceParameters = @ResourceParameter(urlPrefix = "convert"),
				inputConverter = { XStreamXMLConverter.class, TextConverter.class }, outputConverter = { XStreamXMLConverter.class, TextConverter.class })
		void convert(Object in, Converter oc);

		@Bind(httpMethod = HttpMethod.GET, resourceParameters = @ResourceParameter(urlPrefix = "header"))
		String header(Item item);

		@Bind(httpMethod = HttpMethod.GET, resourceParameters = @ResourceParameter(urlPrefix = "secured"))
		String secured(Item item);

		@Bind(httpMethod = HttpMethod.GET, resourceParameters = @ResourceParameter(urlPrefix = "find"))
		Object find(Item query);

		@Bind(httpMethod = HttpMethod.GET, resourceParameters = @ResourceParameter(urlPrefix = "dom"),
				inputConverter = DomXMLConverter.class, outputConverter = DomXMLConverter.class)
		DOMXmlHolder dom(DOMXmlHolder in) throws Exception;
	}

	public static class ItemsBean implements Items {
		public Item get(final Item query) {
			return new Item("got " + query.name, query.qty);
		}

		public Item getNew(final Item query) {
			return new Item("new " + query.name, query.qty);
		}

		public Item post(final Item item) {
			return new Item("posted " + item.name, item.qty + 1);
		}

		public Item put(final Item item) {
			return new Item("put " + item.name, item.qty);
		}

		public String delete(final Item item) {
			return "deleted " + item.name;
		}

		public Item fail(final Item item) {
			// The item is null when the request carries no class parameter, as the plain GET to
			// fail shows.
			if (item != null) {
				// The request attribute becomes the response status: qty=409 in the query answers
				// 409.
				CEnvironment.getInstance().getRequest().setAttribute("[status-code-set]", item.qty);
			}
			throw new IllegalStateException("no item " + (item != null ? item.name : null));
		}

		public InputStream stream(final Item item) {
			// Sets the content type of the streamed answer, which the test reads back as
			// text/plain.
			ServiceServlet.getHandle().setMimeType("text/plain");
			return new ByteArrayInputStream("streamed".getBytes(StandardCharsets.UTF_8));
		}

		public void convert(final Object in, final Converter oc) {
			// Hands the decoded input straight to the output converter, so the text sent is the
			// text answered.
			oc.set(in);
		}

		public String header(final Item item) {
			// Reads X-Who from the current request; it is null when the header is absent, and the
			// call still answers 200.
			return CEnvironment.getInstance().getRequest().getHeader("X-Who");
		}

		public String secured(final Item item) {
			return "welcome";
		}

		public Object find(final Item query) {
			return new Item("found " + query.name, query.qty);
		}

		/** Answers the query string it got. */
		public DOMXmlHolder dom(final DOMXmlHolder in) throws Exception {
			final Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			// The query string of a bodiless GET, such as lang=en&name=beta, becomes the text of a
			// query element.
			doc.appendChild(doc.createElement("query")).setTextContent(in.getQueryString());
			final DOMXmlHolder out = new DOMXmlHolder();
			out.setDocument(doc);
			return out;
		}
	}

	/** Reads and writes text/plain bodies as a String. */
	public static class TextConverter implements Converter {
		private String text;

		public boolean accept(final String mimeType) {
			// Only the exact string text/plain is accepted; any parameter after it does not match.
			return "text/plain".equals(mimeType);
		}

		public void set(final byte[] in) {
			this.text = new String(in, StandardCharsets.UTF_8);
		}

		public void set(final byte[] in, final String queryString) {
			set(in);
		}

		public void set(final Object obj) {
			// String.valueOf turns null into "null".
			this.text = String.valueOf(obj);
		}

		public void set(final InputStream in) {
			// Only byte-array input is supported; both stream variants throw.
			throw new UnsupportedOperationException();
		}

		public void set(final InputStream in, final String queryString) {
			throw new UnsupportedOperationException();
		}

		public Object from() {
			return this.text;
		}

		public byte[] to() {
			return this.text.getBytes(StandardCharsets.UTF_8);
		}

		public InputStream toStream() {
			return new ByteArrayInputStream(to());
		}

		public String mimetype() {
			return "text/plain";
		}

		public String mimetypes() {
			return "text/plain";
		}

		/**
		 * Status, headers and status line are ignored.
		 */
		public void setStatus(final int status) {
		}

		public void setHeaders(final Map<String, String> headers) {
		}

		public void setStatusLine(final String statusLine) {
		}

		/**
		 * Adds no query string, and both buildURL variants return the base URI without using the
		 * resource parameters.
		 */
		public String toQueryString() {
			return "";
		}

		public String buildURL(final String baseURI, final ResourceParameter[] rps) {
			return baseURI;
		}

		public String buildURL(final String baseURI, final String queryString, final ResourceParameter[] rps) {
			return baseURI;
		}
	}

	/**
	 * A query string whose one parameter carries Item's class name. Tests append it to a path to
	 * have an Item built for the argument, and further parameters such as &qty=4 fill its fields.
	 */
	static final String ITEM = "?%5Bclass%5D=" + Item.class.getName();

	private static TestWebApp app;

	@BeforeClass
	public static void start() throws Exception {
		app = new TestWebApp("/app", "/webapp/services-web.xml");
	}

	@AfterClass
	public static void stop() throws Exception {
		app.close();
	}

	/** Status, Content-Type and body of one request. */
	private static String[] call(final String method, final String path, final String contentType, final String accept, final String body) throws Exception {
		// The path goes after the services/ mapping and may carry its own query string.
		final HttpURLConnection c = (HttpURLConnection) new URL(app.base + "services/" + path).openConnection();
		c.setRequestMethod(method);
		if (accept != null) {
			c.setRequestProperty("Accept", accept);
		}
		// Output is opened only when there is a body, so GET and DELETE calls send none.
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", contentType);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		final int status = c.getResponseCode();
		// For status 400 and above the body is read from the error stream, which can be null; the
		// body is then the empty string.
		try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
			return new String[] { "" + status, c.getContentType(), in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8) };
		}
	}

	private static Item item(final String[] answer) {
		assertEquals("200", answer[0]);
		return BaseXMLSerializer.fromXML(answer[2], Object.class);
	}

	@Test
	public void eachVerbReachesItsBoundMethod() throws Exception {
		final String xml = BaseXMLSerializer.toXML(new Item("cup", 2), Object.class);
		final Item posted = item(call("POST", "items", "application/xml", null, xml));
		assertEquals("posted cup", posted.name);
		assertEquals(3, posted.qty);
		// the path's parameterName value overrides the body's field
		assertEquals("put pen", item(call("PUT", "items/pen", "application/xml; charset=utf-8", null, xml)).name);
		// The name comes from the path and qty from the query; the name prefix shows which bound
		// method ran.
		assertEquals("got pen", item(call("GET", "items/pen" + ITEM + "&qty=4", null, null, null)).name);
		// delete answers a String, serialized the same way as an Item.
		assertEquals("deleted pen", BaseXMLSerializer.fromXML(call("DELETE", "items/pen" + ITEM, null, null, null)[2], Object.class));
		assertEquals("200", call("GET", "header", null, null, null)[0]); // a null answer
	}

	@Test
	public void longestMatchingPrefixWinsAndNoMatchIs404() throws Exception {
		assertEquals("new pen", item(call("GET", "items/new-pen" + ITEM, null, null, null)).name);
		// "old-pen" does not begin with "new-", so the plain get route takes the whole segment as
		// the name.
		assertEquals("got old-pen", item(call("GET", "items/old-pen" + ITEM, null, null, null)).name);
		// No bound method has a nothing prefix, so the call gets 404.
		assertEquals("404", call("GET", "nothing/here", null, null, null)[0]);
		assertEquals("404", call("POST", "items/pen", "application/xml", null, "<x/>")[0]);
	}

	@Test
	public void convertersAreChosenByContentTypeAndAccept() throws Exception {
		// The text/plain body is read by TextConverter, and the XML answer is written by
		// XStreamXMLConverter because of the Accept header.
		final String[] xmlOut = call("POST", "convert", "text/plain", "application/xml", "hello");
		assertTrue(xmlOut[1], xmlOut[1].startsWith("application/xml"));
		assertEquals("hello", BaseXMLSerializer.fromXML(xmlOut[2], Object.class));
		// The reverse direction: an XML body in and a text answer out.
		final String[] textOut = call("POST", "convert", "application/xml", "text/plain", BaseXMLSerializer.toXML("hi", Object.class));
		assertTrue(textOut[1], textOut[1].startsWith("text/plain"));
		assertEquals("hi", textOut[2]);
		// the answer names the chosen converter's type, not the Accept header
		assertTrue(call("GET", "items/pen" + ITEM, null, "*/*", null)[1].startsWith("application/xml"));
	}

	@Test
	public void thrownExceptionComesBackSerializedWithStatus200OrTheSetOne() throws Exception {
		final String[] plain = call("GET", "fail", null, null, null);
		// No status was set, so the thrown exception is serialized into the body under 200.
		assertEquals("200", plain[0]);
		assertEquals("no item null", ((IllegalStateException) BaseXMLSerializer.fromXML(plain[2], Object.class)).getMessage());
		// The name x and qty 409 fill the item, so the bean sets 409 before throwing.
		final String[] set = call("GET", "fail" + ITEM + "&name=x&qty=409", null, null, null);
		assertEquals("409", set[0]);
		assertEquals("no item x", ((IllegalStateException) BaseXMLSerializer.fromXML(set[2], Object.class)).getMessage());
	}

	@Test
	public void objectResultIsWrittenThroughTheOutputConverter() throws Exception {
		// find declares Object, yet the answer is serialized as an Item through the output
		// converter.
		assertEquals("found pen", item(call("GET", "find" + ITEM + "&name=pen", null, null, null)).name);
	}

	@Test
	public void domGetWithoutBodyHandsOnItsQueryString() throws Exception {
		// The ampersand in the query text is escaped as &amp; in the XML answer.
		assertTrue(call("GET", "dom?lang=en&name=beta", null, "application/xml", null)[2].contains("<query>lang=en&amp;name=beta</query>"));
	}

	@Test
	public void inputStreamIsStreamedWithItsMimeType() throws Exception {
		final String[] answer = call("GET", "stream", null, null, null);
		assertEquals("200", answer[0]);
		// The MIME type the bean set on the servlet handle reaches the Content-Type header.
		assertTrue(answer[1], answer[1].startsWith("text/plain"));
		assertEquals("streamed", answer[2]);
	}
}
