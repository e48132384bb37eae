package org.torraro.services.xml.utils;

public final class XmlFriendlyReplacer {
    /**
     * The known and supported xml characters
     */
    public static final String VALID_XML_LETTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_:.-";

    /**
     * private constructor for this utility class
     */
    private XmlFriendlyReplacer() {
    }

    /**
     * escape the name of an xml element by dropping every character
     * not in VALID_XML_LETTERS
     *
     * @param s
     *            the name to escape
     *
     * @return the escaped xml name
     */
    public static String escapeName(final String s) {
        // Allowed characters keep their order and the rest are dropped, so "my name!" becomes
        // "myname"; a name with none left gives an empty result.
        final StringBuilder buffer = new StringBuilder();
        // A null s throws NullPointerException here.
        final char[] chars = s.toCharArray();

        for (final char c : chars) {
            if (XmlFriendlyReplacer.VALID_XML_LETTERS.indexOf(c) != -1) {
                buffer.append(c);
            }
        }

        return buffer.toString();
    }

}
