/*
 * Tests the converters behind BaseXMLSerializer by writing a Values bean to XML and reading it
 * back, with one group of field types per test: dates and calendars, primitive and boxed numbers,
 * byte arrays, buffers and character arrays, DOM nodes, and Hibernate collections and proxies.
 * roundTrip is the shared write-then-read step. Tests that also inspect the XML text call toXML
 * and fromXML themselves.
 */
package org.torraro.services.xml.converters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.parsers.DocumentBuilderFactory;

import org.hibernate.collection.PersistentBag;
import org.hibernate.collection.PersistentMap;
import org.hibernate.collection.PersistentSet;
import org.hibernate.collection.PersistentSortedSet;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.proxy.LazyInitializer;
import org.junit.Test;
import org.torraro.services.xml.BaseXMLSerializer;
import org.torraro.services.xml.utils.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import com.thoughtworks.xstream.annotations.XStreamAlias;

public class ConvertersTest {

	/**
	 * Each test fills only the fields it checks and leaves the others null or zero.
	 */
	@XStreamAlias("values")
	public static class Values {
		Date date;
		Calendar calendar;
		java.sql.Date sqlDate;
		java.sql.Timestamp timestamp;
		XMLGregorianCalendar xmlCalendar;
		byte b;
		short s;
		int i;
		long l;
		float f;
		double d;
		Integer boxed;
		Double boxedDouble;
		byte[] bytes;
		ByteBuffer buffer;
		char[] chars;
		Document document;
		Element element;
		List<String> list;
		Set<String> set;
		Map<String, String> map;
		Item item;
		SortedSet<Item> sorted;
	}

	public static class Item {
		String label;
	}

	/**
	 * A subclass of Item that implements HibernateProxy. Its lazy initializer is a dynamic proxy
	 * whose every method returns target, so any call the converter makes on it yields the real
	 * Item.
	 */
	public static class ItemProxy extends Item implements HibernateProxy {
		/**
		 * The proxy's own label stays null, so the label real can reach the output only through
		 * target.
		 */
		transient Item target;

		public Object writeReplace() {
			return this;
		}

		public LazyInitializer getHibernateLazyInitializer() {
			return (LazyInitializer) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { LazyInitializer.class }, (p, m, a) -> target);
		}
	}

	static Values roundTrip(final Values v) {
		return BaseXMLSerializer.fromXML(BaseXMLSerializer.toXML(v), Values.class);
	}

	@Test
	public void datesAndCalendars() throws Exception {
		// The other time values are offset by 7 and 50 so that the fields differ and a mix-up
		// between them fails.
		final long t = 1234567890123L;
		final Values v = new Values();
		v.date = new Date(t);
		v.calendar = Calendar.getInstance();
		v.calendar.setTimeInMillis(t + 7);
		// Must return as java.sql.Date and not as java.util.Date, which the class assertion
		// checks.
		v.sqlDate = java.sql.Date.valueOf("2020-02-03");
		v.timestamp = new java.sql.Timestamp(t + 50);
		v.xmlCalendar = DatatypeFactory.newInstance().newXMLGregorianCalendar("2020-01-02T03:04:05.678Z");
		final Values r = roundTrip(v);
		assertEquals(v.date, r.date);
		assertEquals(t + 7, r.calendar.getTimeInMillis());
		assertEquals(v.sqlDate.getTime(), r.sqlDate.getTime());
		assertEquals(java.sql.Date.class, r.sqlDate.getClass());
		assertEquals(v.timestamp, r.timestamp);
		// Compared by milliseconds, that is by instant rather than by calendar fields.
		assertEquals(v.xmlCalendar.toGregorianCalendar().getTimeInMillis(),
				r.xmlCalendar.toGregorianCalendar().getTimeInMillis());
	}

	@Test
	public void numbers() {
		final Values v = new Values();
		v.b = -3;
		v.s = 300;
		v.i = -70000;
		// Values that need their type's range: 300 overflows a byte, -70000 overflows a short, and
		// 2 to the 40th overflows an int.
		v.l = 1L << 40;
		v.f = 1.5f;
		v.d = -2.25e10;
		v.boxed = 7;
		v.boxedDouble = 0.1;
		final Values r = roundTrip(v);
		// Comparing boxed lists gives one assertion; float and double compare through Float and
		// Double equals, so 0.1 must come back exactly.
		assertEquals(Arrays.asList(v.b, v.s, v.i, v.l, v.f, v.d, v.boxed, v.boxedDouble),
				Arrays.asList(r.b, r.s, r.i, r.l, r.f, r.d, r.boxed, r.boxedDouble));
	}

	@Test
	public void base64BytesBufferAndChars() {
		final Values v = new Values();
		v.bytes = new byte[100];
		for (int i = 0; i < v.bytes.length; i++) {
			// The byte cast wraps: i=0 gives -128, and i=99 gives 565, which becomes 53, so both
			// negative and positive bytes occur.
			v.bytes[i] = (byte) (i * 7 - 128);
		}
		v.buffer = ByteBuffer.wrap(new byte[] { 5, 6, 7 });
		// Characters that XML must escape.
		v.chars = "h<i> & j".toCharArray();
		final String xml = BaseXMLSerializer.toXML(v);
		// The buffer's three bytes must appear in the XML as standard Base64 text.
		assertTrue(xml, xml.contains(Base64.getEncoder().encodeToString(new byte[] { 5, 6, 7 })));
		final Values r = BaseXMLSerializer.fromXML(xml, Values.class);
		assertArrayEquals(v.bytes, r.bytes);
		assertEquals(v.buffer, r.buffer);
		assertArrayEquals(v.chars, r.chars);
	}

	// regression: the DOM's own prefixes came after the writer's, e.g. d:n:root, and could not be read back
	@Test
	public void domDocumentAndElementFields() throws Exception {
		final DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		final Values v = new Values();
		// A prefixed root with a prefixed attribute, a prefixed child and an unprefixed child; the
		// element field uses a second prefix.
		v.document = f.newDocumentBuilder().parse(new InputSource(new StringReader(
				"<n:root xmlns:n=\"urn:n\" n:a=\"1\"><n:c>text</n:c><e/></n:root>")));
		v.element = f.newDocumentBuilder().parse(new InputSource(new StringReader(
				"<p:el xmlns:p=\"urn:p\" b=\"2\">hi</p:el>"))).getDocumentElement();
		final Values r = roundTrip(v);
		// The expected strings have no prefixes and no declarations; element names, attributes and
		// text must survive.
		assertEquals("<root a=\"1\"><c>text</c><e/></root>", XMLUtils.getInstance().rewriteXml(r.document, null, false));
		assertEquals("<el b=\"2\">hi</el>", XMLUtils.getInstance().rewriteXml(r.element, null, false));
	}

	@Test
	public void hibernateCollectionsAndProxyAsPlainValues() {
		final Values v = new Values();
		// Hibernate collections built over plain collections with a null session; the XML must
		// name neither Hibernate nor ItemProxy, and reading back gives plain values equal to their
		// contents.
		v.list = new PersistentBag(null, new ArrayList<String>(Arrays.asList("a", "b")));
		v.set = new PersistentSet(null, new HashSet<String>(Arrays.asList("x")));
		final Map<String, String> map = new HashMap<String, String>();
		map.put("k", "v");
		v.map = new PersistentMap(null, map);
		final ItemProxy proxy = new ItemProxy();
		proxy.target = new Item();
		proxy.target.label = "real";
		v.item = proxy;
		final String xml = BaseXMLSerializer.toXML(v);
		assertFalse(xml, xml.contains("hibernate") || xml.contains("ItemProxy"));
		final Values r = BaseXMLSerializer.fromXML(xml, Values.class);
		assertEquals(Arrays.asList("a", "b"), r.list);
		assertEquals(v.set, r.set);
		assertEquals(map, r.map);
		// The proxy comes back as the class it extends, Item.
		assertEquals(Item.class, r.item.getClass());
		assertEquals("real", r.item.label);
	}

	// regression: the bytes outside position and limit were written too
	@Test
	public void bufferOverPartOfAnArray() {
		final Values v = new Values();
		// wrap with offset 1 and length 3 gives position 1 and limit 4, so the remaining bytes are
		// 2, 3 and 4; ByteBuffer equals compares only the remaining bytes.
		v.buffer = ByteBuffer.wrap(new byte[] { 1, 2, 3, 4, 5 }, 1, 3);
		assertEquals(v.buffer, roundTrip(v).buffer);
	}

	/**
	 * Orders Items by label; Item is not Comparable, so the sorted set works only through this
	 * comparator.
	 */
	public static class ByLabel implements java.util.Comparator<Item> {
		public int compare(final Item a, final Item b) {
			return a.label.compareTo(b.label);
		}
	}

	// regression: a sorted set's comparator was dropped, and its elements need not be Comparable
	@Test
	public void hibernateSortedSetKeepsItsComparator() {
		final Values v = new Values();
		final TreeSet<Item> set = new TreeSet<Item>(new ByLabel());
		// Inserted as b and then a; the comparator puts a first.
		for (final String label : Arrays.asList("b", "a")) {
			final Item i = new Item();
			i.label = label;
			set.add(i);
		}
		v.sorted = new PersistentSortedSet(null, set);
		final SortedSet<Item> back = roundTrip(v).sorted;
		// The read-back set must hold a ByLabel comparator and order a before b.
		assertEquals(ByLabel.class, back.comparator().getClass());
		assertEquals(Arrays.asList("a", "b"), Arrays.asList(back.first().label, back.last().label));
	}
}
