/*
 * Starts the ywt web app once for the class and drives it over HTTP with HttpURLConnection. start
 * writes a config folder with property and log4j files and a web folder with jars in plain, gzip
 * and pack200 form, bean definitions, an XSL sheet, a large page and a static file with a set
 * date, then restarts the context over those resources. The Probe servlet runs environment scopes,
 * the xmlns handle, the error handler, pipes, bean lookups and logging on the server side, and
 * writes the results into its reply, which the tests split and compare. Cleanup reports through
 * the static cleaned field, and stop clears the system properties and closes the app.
 */
package org.torraro.ywt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.compress.java.util.jar.Pack200;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.WriterAppender;
import org.apache.log4j.PatternLayout;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.junit.AfterClass;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.torraro.TestWebApp;
import org.torraro.services.xml.XmlnsPrefixManager;
import org.torraro.ywt.adapter.web.CEnvironment;
import org.torraro.ywt.controller.CBeanHandlerCollection;
import org.torraro.ywt.controller.ExportBean;
import org.torraro.ywt.filter.CMainFilter;
import org.torraro.ywt.filter.YwtResponseErrorHandler;
import org.torraro.ywt.pipe.CPipe;
import org.torraro.ywt.utils.LOGGERHelper;
import org.torraro.ywt.view.ServletContextLoader;

/**
 * The web app of src/main/webapp (context /ywt) with the test's servlet, beans and files: a
 * configuration folder (x.config.dir), a folder and a zip added to the web app's resources.
 */
public class YwtWebAppTest {

	/**
	 * SpringBean does not implement this, yet the bean test expects the registry to convert
	 * greeter to it and answer through greet.
	 */
	public interface Greeter {
		String greet(String name);
	}

	/**
	 * Its class-name lookup must return the same entry as its name lookup.
	 */
	@ExportBean(beanName = "greeter")
	public static class SpringBean {
		public String greet(final String name) {
			return "hi " + name;
		}
	}

	/**
	 * The scopes decide reuse: the bean test expects one AppBean instance overall, one SessionBean
	 * per session and one RequestBean per request.
	 */
	@ExportBean(beanName = "appBean")
	public static class AppBean {
	}

	@ExportBean(beanName = "sessionBean", scope = CEnvironment.SESSION)
	public static class SessionBean {
	}

	@ExportBean(beanName = "requestBean", scope = CEnvironment.REQUEST)
	public static class RequestBean {
	}

	/**
	 * Written by Cleanup on a server thread and read by the test thread, hence volatile; it stays
	 * null when no request has set probe.xmlns.
	 */
	static volatile Boolean cleaned;

	/** Runs after CMainFilter has ended the request, on the same thread. */
	public static class Cleanup implements ServletRequestListener {
		public void requestDestroyed(final ServletRequestEvent event) {
			// Only the /xmlns probe sets this attribute; true means the handle looked up after the
			// request differs from the one taken during it.
			final Object before = event.getServletRequest().getAttribute("probe.xmlns");
			if (before != null) {
				cleaned = before != XmlnsPrefixManager.getHandle();
			}
		}

		public void requestInitialized(final ServletRequestEvent event) {
		}
	}

	/** What only a caller's code does: the error handler, pipes, bean lookups. */
	public static class Probe extends HttpServlet {
		@Override
		protected void service(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
			// Branches that return write the response themselves; the others fall through and send
			// out as UTF-8.
			final CEnvironment env = CEnvironment.getInstance();
			final String op = req.getPathInfo();
			String out = "";
			if ("/env".equals(op)) {
				// The expected text appsessionreqparam shows the lookup order: a, set in all three
				// scopes, gives app; b gives session over request; c gives req over the parameter;
				// d has only the parameter.
				env.set("a", "app", CEnvironment.APPLICATION);
				env.set("a", "session", CEnvironment.SESSION);
				env.set("b", "session", CEnvironment.SESSION);
				env.set("a", "req");
				env.set("b", "req");
				env.set("c", "req");
				// The reply starts with base.url, which the forwarded-header checks compare, and
				// ends with three flags: get of env returns this same environment, and res and pad
				// are non-null.
				out = env.get("base.url") + "|" + env.get("a") + env.get("b") + env.get("c") + env.get("d") + "|"
						+ (env.get("env") == env) + (env.get("res") != null) + (env.get("pad") != null);
			} else if ("/xmlns".equals(op)) {
				req.setAttribute("probe.xmlns", XmlnsPrefixManager.getHandle());
			} else if ("/error".equals(op)) {
				resp.getOutputStream().write("partial".getBytes());
				// Bytes are already written before the handler runs: with code 200 they are kept,
				// with 404 and 500 the error view replaces them, and 304 leaves no body.
				new YwtResponseErrorHandler().handleError(req, resp, "m", Integer.parseInt(req.getParameter("code")), null, null);
				return;
			} else if ("/pipe".equals(op)) {
				// The page is captured through a forward; with xsl the capture is transformed,
				// with parameter p set to v, before it is written.
				CPipe pipe = env.forwardAndPipe(req.getParameter("page"));
				if (req.getParameter("xsl") != null) {
					pipe = env.transform(req.getParameter("xsl"), pipe, Collections.<String, Object> singletonMap("p", "v"));
				}
				env.writePipe(pipe, resp);
				return;
			} else if ("/latin".equals(op)) {
				// Served as Latin-1 so that the capture test can check that the accented title
				// survives into the transform.
				resp.setContentType("text/xml;charset=ISO-8859-1");
				resp.getWriter().print("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><page><title>caf\u00e9</title></page>");
				return;
			} else if ("/unknown".equals(op)) {
				final CPipe pipe = env.forwardAndPipe("/index.html");
				// The expected reply null|0: transforming with a missing sheet gives null, and the
				// captured stream reports no bytes available.
				out = env.transform("/nothing.xsl", pipe) + "|" + pipe.getBufferAsStream().available();
			} else if ("/beans".equals(op)) {
				final CBeanHandlerCollection h = env.getBeanHandler();
				// First field: the greeting through Greeter; second: whether the class-name lookup
				// of greeter returns the same entry as the name lookup.
				out = h.convertBeanByNameTo("greeter", Greeter.class).greet("x")
						+ "|" + (h.getBeanByClassname(h.get("greeter").getClass().getName()) == h.getBeanByName("greeter"));
				// For each scoped bean: whether the name and class-name lookups agree, then its
				// identity hash, so the test can tell instances apart across requests.
				for (final String name : new String[] { "appBean", "sessionBean", "requestBean" }) {
					final Object bean = h.get(name);
					out += "|" + (bean == h.getBeanByClassname(bean.getClass().getName()).getBean()) + ":"
							+ System.identityHashCode(bean);
				}
			} else if ("/log".equals(op)) {
				// logMessagesCarryTheRequest expects this message prefixed with the client
				// address, port and request path.
				LOGGERHelper.getLogger(YwtWebAppTest.class).info("probe");
			}
			resp.getOutputStream().write(out.getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * What call captures: status, header fields and body bytes.
	 */
	static final class Resp {
		int code;
		Map<String, List<String>> headers;
		byte[] body;

		String header(final String name) {
			final List<String> v = this.headers.get(name);
			// First value of the header, or null when the header is absent.
			return v == null ? null : v.get(0);
		}

		String text() {
			return new String(this.body, StandardCharsets.UTF_8);
		}
	}

	/**
	 * The extra arguments come in name and value pairs, so their count must be even.
	 */
	static Resp call(final String method, final String path, final String... headers) throws IOException {
		final HttpURLConnection c = (HttpURLConnection) new URL(app.base + path).openConnection();
		c.setRequestMethod(method);
		for (int i = 0; i < headers.length; i += 2) {
			c.setRequestProperty(headers[i], headers[i + 1]);
		}
		final Resp r = new Resp();
		r.code = c.getResponseCode();
		r.headers = c.getHeaderFields();
		// HttpURLConnection throws from getInputStream for codes of 400 and above, so the error
		// stream is read instead; that stream can be null, which gives an empty body.
		final InputStream in = r.code < 400 ? c.getInputStream() : c.getErrorStream();
		r.body = in == null ? new byte[0] : in.readAllBytes();
		return r;
	}

	static TestWebApp app;
	static Path tmp;
	static File web;
	static File conf;

	/**
	 * Creates missing parent folders, so nested names such as lib/all.jar work.
	 */
	static File write(final File dir, final String name, final byte[] data) throws IOException {
		final File f = new File(dir, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
		return f;
	}

	/**
	 * A jar with a text entry holding the given text and a generated class Y with one int field,
	 * so that packing has a class file to process.
	 */
	static byte[] jar(final String text) throws IOException {
		final ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (JarOutputStream j = new JarOutputStream(b)) {
			j.putNextEntry(new ZipEntry("a/hello.txt"));
			j.write(text.getBytes());
			j.putNextEntry(new ZipEntry("Y.class"));
			final ClassWriter cw = new ClassWriter(0);
			cw.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, "Y", null, "java/lang/Object", null);
			cw.visitField(Opcodes.ACC_PUBLIC, "y", "I", null, null).visitEnd();
			j.write(cw.toByteArray());
		}
		return b.toByteArray();
	}

	static byte[] gzip(final byte[] data) throws IOException {
		final ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (OutputStream g = new GZIPOutputStream(b)) {
			g.write(data);
		}
		return b.toByteArray();
	}

	static byte[] gunzip(final byte[] data) throws IOException {
		return new GZIPInputStream(new ByteArrayInputStream(data)).readAllBytes();
	}

	/**
	 * Entry names sorted, so two jars can be compared by their entries whatever the order.
	 */
	static TreeSet<String> entries(final byte[] zip) throws IOException {
		final TreeSet<String> names = new TreeSet<String>();
		try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry e; (e = z.getNextEntry()) != null;) {
				names.add(e.getName());
			}
		}
		return names;
	}

	@BeforeClass
	public static void start() throws Exception {
		tmp = Files.createTempDirectory("ywt");
		conf = tmp.resolve("conf").toFile();
		web = tmp.resolve("web").toFile();
		// ywt-t1 matches the server name t1 set below, and ywt.properties is the general file; the
		// Spring test expects the value of the server file.
		write(conf, "ywt-t1.properties", "ywt.probe=from-server-file".getBytes());
		write(conf, "ywt.properties", "ywt.probe=from-context-file".getBytes());
		write(conf, "ywt-log4j.properties", "log4j.rootLogger=INFO, out\nlog4j.appender.out=org.apache.log4j.ConsoleAppender\nlog4j.appender.out.layout=org.apache.log4j.SimpleLayout\nlog4j.logger.ywt.probe=DEBUG\n".getBytes());
		final byte[] all = jar("all");
		write(web, "lib/all.jar", all);
		// The same jar is stored plain, gzipped and packed so that the server can choose by
		// Accept-Encoding; the .tmp copy exists because the packer reads a JarFile.
		write(web, "lib/all.jar.gz", gzip(all));
		final ByteArrayOutputStream packed = new ByteArrayOutputStream();
		try (OutputStream g = new GZIPOutputStream(packed)) {
			Pack200.newPacker().pack(new JarFile(write(web, "lib/all.jar.tmp", all)), g);
		}
		write(web, "lib/all.jar.pack.gz", packed.toByteArray());
		write(web, "lib/auto.jar", jar("auto"));
		// Under WEB-INF, so it must not be served.
		write(web, "WEB-INF/secret.jar", all);
		write(web, "WEB-INF/config/javabean.controller.xml", ("<javabeans>"
				+ "<javabean><className>org.torraro.ywt.YwtWebAppTest$AppBean</className></javabean>"
				+ "<javabean><className>org.torraro.ywt.YwtWebAppTest$SessionBean</className></javabean>"
				+ "<javabean><className>org.torraro.ywt.YwtWebAppTest$RequestBean</className></javabean>"
				+ "</javabeans>").getBytes());
		write(web, "pipe/page.xml", "<page><title>T</title></page>".getBytes());
		write(web, "xsl/t.xsl", ("<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
				+ "<xsl:output method=\"text\"/><xsl:param name=\"p\"/>"
				+ "<xsl:template match=\"/\"><xsl:value-of select=\"/page/title\"/>:<xsl:value-of select=\"$p\"/></xsl:template>"
				+ "</xsl:stylesheet>").getBytes());
		// 1536 KiB of the letters a to z repeating, so any lost or reordered chunk of the capture
		// shows in the byte comparison.
		final byte[] big = new byte[1536 * 1024];
		for (int i = 0; i < big.length; i++) {
			big[i] = (byte) ('a' + i % 26);
		}
		write(web, "pipe/big.txt", big);
		// A fixed modification time gives the page a known Last-Modified for the 304 test.
		write(web, "probe/static.html", "x".getBytes()).setLastModified(1700000000123L);
		final File zip = tmp.resolve("res.zip").toFile();
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
			z.putNextEntry(new ZipEntry("rlib/res.jar"));
			z.write(jar("res"));
		}
		// Set before the app starts, so that startup reads this folder and the server name t1.
		System.setProperty("x.config.dir", conf.getPath());
		System.setProperty("x.server.name", "t1");
		app = new TestWebApp("/ywt", "/webapp/ywt-web.xml");
		// The test's files join the web app's own; the bean registry reads them at start.
		app.getContext().stop();
		// Resources are searched in this order: the web app's sources, the test folder, then the
		// root of res.zip, which holds rlib/res.jar.
		app.getContext().setBaseResource(new ResourceCollection(Resource.newResource("src/main/webapp"),
				Resource.newResource(web), Resource.newResource("jar:" + zip.toURI() + "!/")));
		app.getContext().start();
	}

	@AfterClass
	public static void stop() throws Exception {
		System.clearProperty("x.config.dir");
		System.clearProperty("x.server.name");
		if (app != null) {
			app.close();
		}
	}

	@Test
	public void environmentOfARequest() throws Exception {
		final Resp r = call("GET", "probe/env?a=p&b=p&c=p&d=param");
		assertEquals(app.base + "|appsessionreqparam|truetruetrue", r.text());
		// X-Original-Base-Url wins over the forwarded headers; otherwise scheme, host and port
		// build the base, with the port dropped for https on 443 and kept for 8081.
		assertTrue(call("GET", "probe/env", "X-Original-Base-Url", "https://proxy.example/app/", "X-Forwarded-Proto", "http",
				"X-Forwarded-Host", "fw.example").text().startsWith("https://proxy.example/app/|"));
		assertTrue(call("GET", "probe/env", "X-Forwarded-Proto", "https", "X-Forwarded-Host", "fw.example",
				"X-Forwarded-Port", "443").text().startsWith("https://fw.example/ywt/|"));
		assertTrue(call("GET", "probe/env", "X-Forwarded-Proto", "http", "X-Forwarded-Host", "fw.example",
				"X-Forwarded-Port", "8081").text().startsWith("http://fw.example:8081/ywt/|"));
		// The filter's webapp loader must be the context's class loader.
		assertEquals(app.getContext().getClassLoader(), CMainFilter.getInstance().getWebappLoader());
		// Reset so that only this request's Cleanup result counts.
		cleaned = null;
		call("GET", "probe/xmlns");
		assertEquals(Boolean.TRUE, cleaned);
	}

	@Test
	public void log4jFileOfTheConfigFolderIsReadAndReread() throws Exception {
		// The first request applies the file's DEBUG; the file is then rewritten with WARN and its
		// time moved 5 seconds ahead so the change is seen at once, and the next request must
		// apply it.
		call("GET", "probe/log");
		assertEquals(Level.DEBUG, Logger.getLogger("ywt.probe").getLevel());
		final File f = new File(conf, "ywt-log4j.properties");
		Files.write(f.toPath(), new String(Files.readAllBytes(f.toPath())).replace("DEBUG", "WARN").getBytes());
		f.setLastModified(f.lastModified() + 5000);
		call("GET", "probe/log");
		assertEquals(Level.WARN, Logger.getLogger("ywt.probe").getLevel());
	}

	@Test
	public void logMessagesCarryTheRequest() throws Exception {
		final StringWriter log = new StringWriter();
		final WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), log);
		Logger.getLogger(YwtWebAppTest.class).addAppender(appender);
		try {
			call("GET", "probe/log");
		} finally {
			Logger.getLogger(YwtWebAppTest.class).removeAppender(appender);
		}
		assertTrue(log.toString(), log.toString().matches("\\[127\\.0\\.0\\.1:\\d+:\\(/ywt/probe/log\\)\\] \\[torraro-services\\] probe\\s*"));
	}

	@Test
	public void startupPropertyFileOfTheServerReachesSpring() {
		// The init parameter holds the URI of the server's file, and the Spring bean probeValue
		// takes its value from that file.
		assertEquals(new File(conf, "ywt-t1.properties").toURI().toString(),
				app.getContext().getServletContext().getInitParameter("startup.property.file"));
		assertEquals("from-server-file", WebApplicationContextUtils
				.getWebApplicationContext(app.getContext().getServletContext()).getBean("probeValue"));
	}

	@Test
	public void jarsBySupportedEncoding() throws Exception {
		final File all = new File(web, "lib/all.jar");
		final byte[] packed = Files.readAllBytes(new File(web, "lib/all.jar.pack.gz").toPath());
		// With both encodings accepted, pack200-gzip is chosen and served from all.jar.pack.gz
		// with its length and modification time, truncated to whole seconds as HTTP dates are.
		Resp r = call("GET", "lib/all.jar", "Accept-Encoding", "pack200-gzip, gzip");
		assertEquals("pack200-gzip", r.header("Content-Encoding"));
		assertEquals("application/x-java-pack200", r.header("Content-Type"));
		assertEquals(String.valueOf(packed.length), r.header("Content-Length"));
		assertEquals(new File(web, "lib/all.jar.pack.gz").lastModified() / 1000 * 1000,
				new java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", java.util.Locale.US)
						.parse(r.header("Last-Modified")).getTime());
		assertArrayEquals(packed, r.body);
		// With only gzip accepted, the gzip form is served, and it unzips to the plain jar.
		r = call("GET", "lib/all.jar", "Accept-Encoding", "gzip");
		assertEquals("gzip", r.header("Content-Encoding"));
		assertArrayEquals(Files.readAllBytes(all.toPath()), gunzip(r.body));
		// Without Accept-Encoding the plain jar is served.
		r = call("GET", "lib/all.jar");
		assertEquals("application/x-java-archive", r.header("Content-Type"));
		assertEquals(String.valueOf(all.length()), r.header("Content-Length"));
		assertArrayEquals(Files.readAllBytes(all.toPath()), r.body);
		// Paths inside WEB-INF or META-INF, even when reached through dot-dot, answer 404.
		for (final String refused : new String[] { "WEB-INF/secret.jar", "META-INF/x.jar", "lib/../WEB-INF/secret.jar" }) {
			assertEquals(refused, 404, call("GET", refused).code);
		}
	}

	@Test
	public void jarsArePackedOnDemand() throws Exception {
		// No packed form is stored for these; x-autopack asks the server to pack on request, for a
		// folder jar and for one inside the zip resource.
		for (final String jar : new String[] { "lib/auto.jar", "rlib/res.jar" }) {
			final Resp r = call("GET", jar, "Accept-Encoding", "pack200-gzip", "x-autopack", "true");
			assertEquals(jar, 200, r.code);
			assertEquals("pack200-gzip", r.header("Content-Encoding"));
			final ByteArrayOutputStream unpacked = new ByteArrayOutputStream();
			try (JarOutputStream out = new JarOutputStream(unpacked)) {
				Pack200.newUnpacker().unpack(new ByteArrayInputStream(gunzip(r.body)), out);
			}
			// entries compares names only, so the text passed to jar does not matter.
			assertEquals(entries(jar(jar)), entries(unpacked.toByteArray()));
		}
		// a jar that the packer refuses is sent plain, then and afterwards
		final ClassWriter cw = new ClassWriter(0);
		// A Java 11 class file with a NestMembers attribute.
		cw.visit(Opcodes.V11, Opcodes.ACC_PUBLIC, "N", null, "java/lang/Object", null);
		cw.visitNestMember("N$M");
		final ByteArrayOutputStream nest = new ByteArrayOutputStream();
		try (JarOutputStream j = new JarOutputStream(nest)) {
			j.putNextEntry(new ZipEntry("N.class"));
			j.write(cw.toByteArray());
		}
		write(web, "lib/nest.jar", nest.toByteArray());
		// With autopack on or off, the reply has no Content-Encoding and carries the plain bytes.
		for (final String autopack : new String[] { "true", "false" }) {
			final Resp r = call("GET", "lib/nest.jar", "Accept-Encoding", "pack200-gzip", "x-autopack", autopack);
			assertEquals(autopack, null, r.header("Content-Encoding"));
			assertArrayEquals(nest.toByteArray(), r.body);
		}
	}

	@Test
	public void gzipWhenAccepted() throws Exception {
		final byte[] page = Files.readAllBytes(new File("src/main/webapp/index.html").toPath());
		final Resp r = call("GET", "index.html", "Accept-Encoding", "gzip");
		assertEquals("gzip", r.header("Content-Encoding"));
		// With gzip the length may be absent; when present it must equal the compressed body
		// length.
		assertTrue(r.header("Content-Length") == null || Integer.parseInt(r.header("Content-Length")) == r.body.length);
		assertArrayEquals(page, gunzip(r.body));
		assertArrayEquals(page, call("GET", "index.html").body);
	}

	@Test
	public void notModifiedForTheLastModifiedOfTheFile() throws Exception {
		final Resp r = call("GET", "probe/static.html");
		assertEquals(200, r.code);
		// The Last-Modified value sent back as If-Modified-Since gives 304.
		assertEquals(304, call("GET", "probe/static.html", "If-Modified-Since", r.header("Last-Modified")).code);
	}

	@Test
	public void errorPages() throws Exception {
		for (final int code : new int[] { 404, 500 }) {
			final Resp r = call("GET", "probe/error?code=" + code);
			assertEquals(code, r.code);
			// The body must be exactly the default error view file for the code.
			assertArrayEquals(Files.readAllBytes(new File("src/main/webapp/WEB-INF/view/default/http_error/error" + code + ".view").toPath()), r.body);
		}
		// 200 keeps what was already written, and 304 gives no body.
		assertEquals("partial", call("GET", "probe/error?code=200").text());
		final Resp r = call("GET", "probe/error?code=304");
		assertEquals(304, r.code);
		assertEquals(0, r.body.length);
	}

	@Test
	public void capturedPagesAndPipes() throws Exception {
		// The whole large page must pass through the pipe byte for byte.
		assertArrayEquals(Files.readAllBytes(new File(web, "pipe/big.txt").toPath()), call("GET", "probe/pipe?page=/pipe/big.txt").body);
		// T comes from the page title and v from parameter p.
		assertEquals("T:v", call("GET", "probe/pipe?page=/pipe/page.xml&xsl=/xsl/t.xsl").text());
		// a page's own charset is kept in the capture
		assertEquals("caf\u00e9:v", call("GET", "probe/pipe?page=/probe/latin&xsl=/xsl/t.xsl").text());
		assertEquals("null|0", call("GET", "probe/unknown").text());
	}

	@Test
	public void beanRegistryAndScopes() throws Exception {
		// Each reply splits on the bar into the greeting, the lookup agreement, and then
		// match:identity for appBean, sessionBean and requestBean.
		final String[] first = call("GET", "probe/beans").text().split("\\|");
		assertEquals("hi x", first[0]); // Spring bean, proxied, through an interface it does not implement
		assertEquals("true", first[1]);
		final Resp r = call("GET", "probe/beans");
		final String[] second = r.text().split("\\|");
		// The third call sends the second call's session cookie, so it joins that session.
		final String[] third = call("GET", "probe/beans", "Cookie", r.header("Set-Cookie").split(";")[0]).text().split("\\|");
		for (int i = 2; i < 5; i++) {
			assertTrue(first[i], first[i].startsWith("true:")); // by name and by class name
		}
		assertEquals(first[2], second[2]); // application: one instance
		assertEquals(second[3], third[3]); // same session, same instance
		assertTrue(!first[3].equals(second[3])); // another session, another one
		assertTrue(!second[4].equals(third[4])); // request: one per request
	}

	@Test
	public void velocityTemplatesOfTheWebApp() throws Exception {
		final File tpl = write(web, "tpl/hello.vm", "Hello $name".getBytes());
		// A Velocity engine whose only loader is ServletContextLoader, with caching on and a
		// modification check every second.
		final VelocityEngine ve = new VelocityEngine();
		ve.setProperty("resource.loader", "webapp");
		ve.setProperty("webapp.resource.loader.class", ServletContextLoader.class.getName());
		ve.setProperty("webapp.resource.loader.cache", "true");
		ve.setProperty("webapp.resource.loader.modificationCheckInterval", "1");
		ve.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogChute");
		ve.init();
		final VelocityContext ctx = new VelocityContext();
		ctx.put("name", "web");
		StringWriter w = new StringWriter();
		ve.getTemplate("/tpl/hello.vm").merge(ctx, w);
		assertEquals("Hello web", w.toString());
		Files.write(tpl.toPath(), "Bye $name".getBytes());
		// Content changed, time moved ahead and 1.1 seconds waited, so the check interval has
		// passed before the template is fetched again.
		tpl.setLastModified(tpl.lastModified() + 5000);
		Thread.sleep(1100);
		w = new StringWriter();
		ve.getTemplate("/tpl/hello.vm").merge(ctx, w);
		assertEquals("Bye web", w.toString());
	}

	@Test
	public void presServletAnswers404WithoutBody() throws Exception {
		// Every method on pres gives 404 with an empty body.
		for (final String method : new String[] { "GET", "POST", "PUT", "DELETE" }) {
			final Resp r = call(method, "pres/x");
			assertEquals(method, 404, r.code);
			assertEquals(method, 0, r.body.length);
		}
	}
}
