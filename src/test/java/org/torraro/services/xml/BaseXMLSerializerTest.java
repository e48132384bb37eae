/*
 * Round-trips one sample Person bean through every input and output form of BaseXMLSerializer: XML
 * strings, readers, byte streams and writers, DOM, query strings, HTML form inputs, property
 * files, JSON, SAX and StAX. person() builds the bean, and check() compares a read-back copy with
 * a fresh one and also asserts that the Address shared by first and second comes back as a single
 * object. parseNS parses namespace-aware so the tests can inspect the namespace and element order
 * that the serializer writes. Further tests cover field omission, null, output without namespaces,
 * refused types, oversized collection indexes and the namespace prefixes of nested and interface
 * types.
 */
package org.torraro.services.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.json.JSONObject;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import com.thoughtworks.xstream.annotations.XStreamAlias;

public class BaseXMLSerializerTest {

	static final String NS = "urn:test:person";

	/**
	 * The alias names the root element person, and home-town renames town; FieldsOrder is checked
	 * in xmlRoundTripsOverEveryStream, where age must be the first child element and name the
	 * second.
	 */
	@XStreamAlias("person")
	@XmlNS(xmlns = NS)
	@FieldsOrder(fields = { "age", "name" })
	public static class Person {
		String name;
		int age;
		@XStreamAlias("home-town")
		String town;
		Address address;
		// Initialised here so that equals can call others.equals and tags.equals directly on the
		// expected bean built by person().
		List<Address> others = new ArrayList<Address>();
		Map<String, String> tags = new HashMap<String, String>();
		Address first, second;

		@Override
		public boolean equals(final Object o) {
			final Person p = (Person) o;
			return Objects.equals(name, p.name) && (age == p.age) && Objects.equals(town, p.town)
					&& Objects.equals(address, p.address) && others.equals(p.others) && tags.equals(p.tags)
					&& Objects.equals(first, p.first) && Objects.equals(second, p.second);
		}

		@Override
		public int hashCode() {
			// Only age feeds the hash, which stays consistent with equals because equal persons
			// always have equal ages.
			return age;
		}
	}

	public static class Address {
		String street;

		Address() {
		}

		Address(final String street) {
			this.street = street;
		}

		@Override
		public boolean equals(final Object o) {
			return (o instanceof Address) && Objects.equals(street, ((Address) o).street);
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(street);
		}
	}

	static Person person() {
		final Person p = new Person();
		// The ampersand and angle brackets must be escaped in XML and form output, yet come back
		// unchanged; the JSON test asserts the raw text as well.
		p.name = "Ann & <Bob>";
		p.age = 42;
		p.town = "Lyon";
		p.address = new Address("main st");
		p.others.add(new Address("one"));
		p.others.add(new Address("two"));
		p.tags.put("k", "v");
		// The chained assignment gives first and second one instance, so every format must keep
		// object identity and not only equal values.
		p.first = p.second = new Address("shared");
		return p;
	}

	/**
	 * Equality alone would accept two separate but equal Address objects, so the identity of first
	 * and second is asserted too. The bean is returned so that a caller can look at more fields.
	 */
	static Person check(final Person back) {
		assertEquals(person(), back);
		assertSame(back.first, back.second);
		return back;
	}

	/**
	 * Namespace awareness is needed for getNamespaceURI and getLocalName to return values; a
	 * parser without it leaves both null.
	 */
	static Document parseNS(final String xml) throws Exception {
		final DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	@Test
	public void xmlRoundTripsOverEveryStream() throws Exception {
		final String xml = BaseXMLSerializer.toXML(person());
		final Element root = parseNS(xml).getDocumentElement();
		assertEquals(NS, root.getNamespaceURI());
		assertEquals("person", root.getLocalName());
		assertEquals(NS, root.getElementsByTagNameNS(NS, "street").item(0).getNamespaceURI());
		// The wildcard query lists descendants in document order, so items 0 and 1 are the first
		// two children of person, which FieldsOrder puts as age and then name.
		final NodeList children = root.getElementsByTagNameNS("*", "*");
		assertEquals("age", children.item(0).getLocalName());
		assertEquals("name", children.item(1).getLocalName());

		// Each matching pair of write and read overloads is tried: String, Reader, a byte stream
		// through ByteArrayOutputStream, and Writer.
		check(BaseXMLSerializer.fromXML(xml, Person.class));
		check(BaseXMLSerializer.fromXML(new StringReader(xml), Person.class));
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		BaseXMLSerializer.toXML(person(), out);
		check(BaseXMLSerializer.fromXML(new ByteArrayInputStream(out.toByteArray()), Person.class));
		final StringWriter w = new StringWriter();
		BaseXMLSerializer.toXML(person(), w);
		check(BaseXMLSerializer.fromXML(w.toString(), Person.class));
	}

	@Test
	public void nullIsWellFormedAndReadsBack() throws Exception {
		// The cast selects the overload that takes an explicit type; even for null the output must
		// parse as a document and read back as null.
		final String xml = BaseXMLSerializer.toXML((Object) null, Object.class);
		parseNS(xml);
		assertNull(BaseXMLSerializer.fromXML(xml, Object.class));
	}

	/**
	 * Only looked up by reflection in the next test; its annotation names the town field declared
	 * in Person.
	 */
	@OmitField(@Field(name = "town", definedIn = Person.class))
	public void omitTown() {
	}

	@Test
	public void omitFieldsLeaveTheFieldOutOnce() throws Exception {
		final OmitField omit = getClass().getMethod("omitTown").getAnnotation(OmitField.class);
		// The omission set through getOmitFields applies to one serialization: the first toXML
		// leaves home-town out, reading it back leaves town null, and the next toXML writes
		// home-town again.
		BaseXMLSerializer.getOmitFields().set(OField.from(omit.value()));
		final String xml = BaseXMLSerializer.toXML(person());
		assertFalse(xml, xml.contains("home-town"));
		assertNull(BaseXMLSerializer.<Person> fromXML(xml, Person.class).town);
		assertTrue(BaseXMLSerializer.toXML(person()).contains("home-town"));
	}

	@Test
	public void domRoundTrip() {
		// Reads back from both the whole Document and its root Element.
		final Document doc = BaseXMLSerializer.toXMLDOM(person());
		assertEquals(NS, doc.getDocumentElement().getNamespaceURI());
		check(BaseXMLSerializer.fromXML(doc, Person.class));
		check(BaseXMLSerializer.fromXML(doc.getDocumentElement(), Person.class));
	}

	@Test
	public void queryStringRoundTripAndOverlay() {
		// The query string carries no namespace declaration or URI, yet it must read back into a
		// full Person, including the shared Address.
		final String qs = BaseXMLSerializer.toXMLRequestParameters(person());
		assertFalse(qs, qs.contains("xmlns") || qs.contains("urn"));
		check(BaseXMLSerializer.fromXMLRequestParameter(qs, Person.class));

		// The leading question mark is dropped, a repeated key gathers its values in order, and
		// percent escapes are decoded: a gives 1 and 2, and b gives x y.
		final Map<String, String[]> m = BaseXMLSerializer.parseQueryString("?a=1&b=x%20y&a=2");
		assertEquals(Arrays.asList("1", "2"), Arrays.asList(m.get("a")));
		assertEquals("x y", m.get("b")[0]);

		// Overlay parameters replace values in the DOM before it is read. Keys are dotted paths
		// from the root element, and Address/1 selects the second element of others, as the
		// expected bean shows by changing others.get(1).
		final Map<String, String[]> over = new HashMap<String, String[]>();
		over.put("person.name", new String[] { "Zed" });
		over.put("person.others.Address/1.street", new String[] { "three" });
		final Person back = BaseXMLSerializer.fromXML(BaseXMLSerializer.toXMLDOM(person()), over, Person.class);
		final Person expected = person();
		expected.name = "Zed";
		expected.others.get(1).street = "three";
		assertEquals(expected, back);
	}

	// regression: the form's attribute inputs carried the xmlns declaration and the root's name
	@Test
	public void formInputsSentAsQueryStringReadBack() throws Exception {
		// Each input's name and value are URL-encoded into a query string, as a browser would
		// submit the form, and that string must read back into the bean. No value may be the
		// namespace URI, and no name may start with the root name person.
		final String form = BaseXMLSerializer.toXMLFormParameter(person());
		final NodeList inputs = parseNS("<form>" + form + "</form>").getElementsByTagName("input");
		final StringBuilder qs = new StringBuilder();
		for (int i = 0; i < inputs.getLength(); i++) {
			final Element input = (Element) inputs.item(i);
			assertFalse(form, input.getAttribute("value").startsWith("urn:"));
			qs.append(URLEncoder.encode(input.getAttribute("name"), "utf-8")).append('=')
					.append(URLEncoder.encode(input.getAttribute("value"), "utf-8")).append('&');
		}
		assertFalse(form, form.contains("person."));
		check(BaseXMLSerializer.fromXMLRequestParameter(qs.toString(), Person.class));
	}

	@Test
	public void propertyFileRoundTrip() {
		// Both the string form and the other form that toPropertyFile produces are accepted by
		// fromPropertyFile.
		check(BaseXMLSerializer.fromPropertyFile(BaseXMLSerializer.toPropertyFileString(person()), Person.class));
		check(BaseXMLSerializer.fromPropertyFile(BaseXMLSerializer.toPropertyFile(person()), Person.class));
	}

	/**
	 * Has no alias and no namespace, so its root element takes whatever name the serializer gives
	 * the class.
	 */
	public static class Plain {
		String name;
		int n;
		List<String> list = new ArrayList<String>();
	}

	@Test
	public void jsonRoundTripWithPlainKeys() {
		final String json = BaseXMLSerializer.toJSON(person());
		// Three rejections: a value that begins with urn, any xmlns, and a prefixed key such as a
		// quote followed by p:name.
		assertFalse(json, json.contains(":\"urn") || json.contains("xmlns") || json.matches("(?s).*\"\\w+:\\w.*"));
		final JSONObject root = new JSONObject(json);
		assertEquals("Ann & <Bob>", root.get("name"));
		assertEquals("shared", root.getJSONObject("first").get("street"));
		// toJSONObject wraps the members under a person key, while toJSON writes the members at
		// the top level, so the inner object must equal the whole of toJSON.
		assertEquals(new JSONObject(json).toMap(), BaseXMLSerializer.toJSONObject(person()).getJSONObject("person").toMap());
		check(BaseXMLSerializer.fromJSON(json, Person.class));
	}

	// regression: the root was named after getXMLName(clazz), which XStream does not map back
	@Test
	public void jsonWithoutClassKeyReadsIntoClassWithoutAlias() {
		// The object has no key naming the class; n is a JSON string yet reads into an int, and
		// list holds its items as an array under string.
		final Plain p = BaseXMLSerializer.fromJSON("{\"name\":\"x\",\"n\":\"4\",\"list\":{\"string\":[\"a\",\"b\"]}}",
				Plain.class);
		assertEquals("x", p.name);
		assertEquals(4, p.n);
		assertEquals(Arrays.asList("a", "b"), p.list);
		final Plain back = BaseXMLSerializer.fromJSON(BaseXMLSerializer.toJSON(p), Plain.class);
		// Comparing as lists gives one assertion over name, the boxed int and the list.
		assertEquals(Arrays.asList("x", 4, p.list), Arrays.asList(back.name, back.n, back.list));
	}

	public static class Customer {
		String name;
	}

	public static class Order {
		int number;
		String title;
		Customer customer, billTo;
	}

	// regression: an object's members were written in hash order, a reference before its id
	@Test
	public void jsonKeepsASharedReferenceWhateverTheFieldNames() {
		final Order order = new Order();
		// One Customer is referenced by two fields; reading back must give one instance, so the
		// object has to be written before any reference to it.
		order.customer = order.billTo = new Customer();
		order.customer.name = "Zoe";
		final Order back = BaseXMLSerializer.fromJSON(BaseXMLSerializer.toJSON(order), Order.class);
		assertEquals("Zoe", back.customer.name);
		assertSame(back.customer, back.billTo);
	}

	// regression: the root was named so that XStream could not map it back to the class
	@Test
	public void handWrittenKeysReadIntoClassWithoutAlias() {
		// A query string and a property file with the same hand-written keys, without a root
		// prefix, must both build the same Order; the plus sign in the query string decodes to a
		// space.
		for (final Order o : Arrays.<Order> asList(
				BaseXMLSerializer.fromXMLRequestParameter("number=9&title=Hand+written&customer.name=Zoe", Order.class),
				BaseXMLSerializer.fromPropertyFile("number=9\ntitle=Hand written\ncustomer.name=Zoe", Order.class))) {
			assertEquals(Arrays.asList(9, "Hand written", "Zoe"), Arrays.asList(o.number, o.title, o.customer.name));
		}
	}

	@Test
	public void saxAndStaxDeliverTheBean() throws Exception {
		final List<String> seen = new ArrayList<String>();
		// Records the namespace URI and local name of each start element that it receives.
		final DefaultHandler handler = new DefaultHandler() {
			@Override
			public void startElement(final String uri, final String local, final String q, final Attributes a) {
				seen.add(uri + " " + local);
			}
		};
		// Pushes SAX events straight into the handler; the first event must be the person root in
		// its namespace.
		BaseXMLSerializer.toXML(person(), handler);
		assertEquals(NS + " person", seen.get(0));
		assertTrue(seen.toString(), seen.contains(NS + " home-town"));
		final int size = seen.size();
		seen.clear();
		// This reader produces events only when parse is called; the call passes null, and the
		// event count must equal that of the direct run.
		final XMLReader reader = BaseXMLSerializer.toXMLSAXReader(person(), handler);
		reader.parse((String) null);
		assertEquals(size, seen.size());

		// Reads back from a StAX stream reader over the bean.
		check(BaseXMLSerializer.fromXML(BaseXMLSerializer.toXMLStreamReader(person()), Person.class));
	}

	// regression: the default namespace was written before any start element
	@Test
	public void staxWriterWritesTheBean() throws Exception {
		final StringWriter w = new StringWriter();
		// A writer supplied by the caller must receive the namespace declaration on the root
		// element; flush pushes buffered output into the StringWriter before it is read.
		final XMLStreamWriter out = XMLOutputFactory.newInstance().createXMLStreamWriter(w);
		BaseXMLSerializer.toXML(person(), out);
		out.flush();
		assertEquals(NS, parseNS(w.toString()).getDocumentElement().getNamespaceURI());
		check(BaseXMLSerializer.fromXML(w.toString(), Person.class));
	}

	@Test
	public void noNamespaceXml() throws Exception {
		final String xml = BaseXMLSerializer.toXMLNoNS(person());
		// Three checks: no xmlns attribute, no prefixed element tag and no prefixed attribute.
		assertFalse(xml, xml.contains("xmlns") || xml.matches("(?s).*</?\\w+:.*") || xml.matches("(?s).* \\w+:\\w+=.*"));
		assertNull(parseNS(xml).getDocumentElement().getNamespaceURI());
		check(BaseXMLSerializer.fromXML(xml, Person.class));
	}

	// a document from outside names the type to build
	@Test(expected = RuntimeException.class)
	public void knownDangerousTypeIsRefused() {
		// The element name is a class name that reading refuses; the test passes only if a
		// RuntimeException is thrown.
		BaseXMLSerializer.fromXML("<java.lang.ProcessBuilder/>", Object.class);
	}

	// a collection index beyond the parameters would build that many elements, while the
	// empty elements that the query string leaves out are still read back
	@Test
	public void collectionIndexBeyondTheParametersIsRefused() {
		final Plain p = new Plain();
		// The list is three empty strings followed by y, so reading back must restore indexes 0 to
		// 2 from whatever the parameters leave.
		p.list.addAll(Arrays.asList("", "", "", "y"));
		assertEquals(p.list, BaseXMLSerializer.<Plain> fromXMLRequestParameter(BaseXMLSerializer.toXMLRequestParameters(p), Plain.class).list);
		try {
			// Index 100000 with a single value must throw rather than build the list; fail catches
			// the case where nothing is thrown.
			BaseXMLSerializer.fromXMLRequestParameter("name=x&list.string/100000=a", Plain.class);
			fail();
		} catch (final RuntimeException expected) {
		}
	}

	/**
	 * A namespace on an interface: elements of a List of Tagged must take this URI instead of the
	 * namespace of Tags.
	 */
	@XmlNS(xmlns = "urn:test:tagged")
	public interface Tagged {
	}

	public static class Tag implements Tagged {
		String label;
	}

	public static class Tags {
		List<Tagged> tags = new ArrayList<Tagged>();
	}

	// regression: an interface element type lost its namespace to the parent's
	@Test
	public void collectionOfInterfaceTakesTheInterfaceNamespace() throws Exception {
		final Tags t = new Tags();
		t.tags.add(new Tag());
		final Element root = parseNS(BaseXMLSerializer.toXML(t)).getDocumentElement();
		// The tags element is looked up in any namespace and must carry the interface's URI.
		assertEquals("urn:test:tagged", root.getElementsByTagNameNS("*", "tags").item(0).getNamespaceURI());
	}

	/**
	 * Both URIs end in the same segment v1; the written prefixes must still be names that a
	 * namespace-aware parser accepts.
	 */
	@XmlNS(xmlns = "urn:test:b/v1")
	public static class Inner {
		String name;
	}

	@XmlNS(xmlns = "urn:test:a/v1")
	public static class Outer {
		Inner inner = new Inner();
	}

	// regression: two namespaces ending in v1, the second prefix started with a digit
	@Test
	public void versionedNamespacesGetWellFormedPrefixes() throws Exception {
		final Outer o = new Outer();
		o.inner.name = "n";
		final String xml = BaseXMLSerializer.toXML(o);
		assertEquals("urn:test:b/v1", parseNS(xml).getElementsByTagNameNS("*", "inner").item(0).getNamespaceURI());
		assertEquals("n", BaseXMLSerializer.<Outer> fromXML(xml, Outer.class).inner.name);
	}
}
