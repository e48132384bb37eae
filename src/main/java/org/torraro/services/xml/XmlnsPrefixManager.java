package org.torraro.services.xml;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Hands out short, unique xml prefixes for namespaces, one manager per thread.
 */
public final class XmlnsPrefixManager {

	/**
	 * gets the manager handle 
	 * @return the manager handle
	 */
	public static XmlnsPrefixManager getHandle() {
		// One manager per thread, created on first use, so prefixes stay consistent within a
		// thread and no locking is needed.
		XmlnsPrefixManager manager = XmlnsPrefixManager.handle.get();
		if (manager == null) {
			manager = new XmlnsPrefixManager();
			XmlnsPrefixManager.handle.set(manager);
		}

		return manager;
	}

	/**
	 * resets the manager handle
	 */
	public static void resetHandle() {
		// The next getHandle on this thread builds a fresh manager, and every earlier
		// namespace-to-prefix assignment is forgotten.
		XmlnsPrefixManager.handle.set(null);
	}

	/**
	 * the handle
	 */
	private static final ThreadLocal<XmlnsPrefixManager> handle = new ThreadLocal<XmlnsPrefixManager>();

	/** valid xml first letters */
	public static final String VALID_XML_FIRST_LETTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_";

	/** valid chars */
	public static final String VALID_XML_LETTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_.-";

	/**
	 * prefix mapping
	 */
	private final Map mapCode;

	/**
	 * other prefix mapping
	 */
	private final Map mapPrefix;

	/**
	 * a random generator
	 */
	private final Random rnd;

	private XmlnsPrefixManager() {
		this.mapCode = new HashMap();
		this.mapPrefix = new HashMap();
		this.rnd = new Random();

		// The XML Schema namespace is pre-bound to "xsd", and "xsd" is reserved in mapCode so no
		// other namespace can be given it.
		this.mapPrefix.put("http://www.w3.org/2001/XMLSchema", "xsd");
		this.mapCode.put("xsd", "xsd");
	}

	/**
	 * gets a prefix for passed-in xmlns
	 * @param xmlns
	 * @return
	 */
	public String getPrefix(final String xmlns) {
		// mapPrefix maps namespace to prefix; mapCode holds every prefix already handed out.
		String prefix = (String) this.mapPrefix.get(xmlns);

		if (prefix == null) {
			// The empty namespace gets no prefix: null is returned and nothing is recorded.
			if (!"".equals(xmlns)) {
				// The candidate is the last path segment, lowercased; for example "urn:a/Orders/"
				// gives "orders".
				prefix = xmlns.toLowerCase();

				if (prefix.endsWith("/")) {
					prefix = prefix.substring(0, prefix.length() - 1);
				}

				if (prefix.lastIndexOf("/") != -1) {
					prefix = prefix.substring(prefix.lastIndexOf("/") + 1);
				}

				// A blank last segment, as in "urn:a//", would leave nothing to pick from, so
				// "rnd" is used instead.
				if (prefix.trim().length() == 0) {
					prefix = "rnd";
				}

				// Invalid characters are replaced at random, so one namespace may get different
				// prefixes in different managers.
				prefix = this.removeInvalidXmlCharacter(prefix);

				final int max = prefix.length();
				String fprefix = null;

				// The shortest free substring that starts with a letter or underscore wins, leftmost
				// first. With "o" taken, "orders" yields "r"; with "v" taken, "v1" yields "v1".
				for (int prefixLen = 1; prefixLen <= max; ++prefixLen) {
					for (int start = 0; start <= (max - prefixLen); ++start) {
						final String tmpPrefix = prefix.substring(start,
								start + prefixLen);

						if ((this.mapCode.get(tmpPrefix) == null)
								&& (XmlnsPrefixManager.VALID_XML_FIRST_LETTERS.indexOf(tmpPrefix.charAt(0)) != -1)) {
							fprefix = tmpPrefix;
							break;
						}
					}

					if (fprefix != null) {
						break;
					}
				}

				// every substring is taken: append a counter until one is free
				if (fprefix == null) {
					int attempt = 0;

					while (fprefix == null) {
						for (int prefixLen = 1; prefixLen <= max; ++prefixLen) {
							for (int start = 0; start <= (max - prefixLen); ++start) {
								final String tmpPrefix = prefix.substring(
										start, start + prefixLen) + attempt;

								if ((this.mapCode.get(tmpPrefix) == null)
										&& (XmlnsPrefixManager.VALID_XML_FIRST_LETTERS.indexOf(tmpPrefix.charAt(0)) != -1)) {
									fprefix = tmpPrefix;
									break;
								}
							}

							if (fprefix != null) {
								break;
							}
						}

						// Each round tries every substring with the counter appended, for example
						// "o0", "r0" and so on, then "o1".
						++attempt;
					}
				}

				// Both maps are updated together, so a repeated call returns the same prefix and
				// no other namespace can reuse it.
				this.mapCode.put(fprefix, fprefix);
				this.mapPrefix.put(xmlns, fprefix);
				prefix = fprefix;
			}
		}

		return prefix;
	}
	
	/**
	 * removes invalid xml char for passed-in prefix
	 * @param prefix
	 * @return
	 */
	private String removeInvalidXmlCharacter(final String prefix) {
		// The first character must be a letter or underscore, and later ones may also be digits,
		// '.' or '-'. The length never changes.
		final char[] array = prefix.toCharArray();

		for (int i = 0; i < array.length; ++i) {
			if (i == 0) {
				if (XmlnsPrefixManager.VALID_XML_FIRST_LETTERS.indexOf(array[i]) == -1) {
					array[i] = XmlnsPrefixManager.VALID_XML_FIRST_LETTERS
							.charAt(this.rnd
									.nextInt(XmlnsPrefixManager.VALID_XML_FIRST_LETTERS
											.length()));
				}
			} else {
				if (XmlnsPrefixManager.VALID_XML_LETTERS
						.indexOf(array[i]) == -1) {
					array[i] = XmlnsPrefixManager.VALID_XML_LETTERS
							.charAt(this.rnd
									.nextInt(XmlnsPrefixManager.VALID_XML_LETTERS
											.length()));
				}
			}
		}

		return new String(array);
	}

}
