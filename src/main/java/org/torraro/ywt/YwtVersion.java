package org.torraro.ywt;

public final class YwtVersion {
    /**
     * The Version Identifier
     */
    private static final String version = "2.0 (29/04/2014)";

    /**
     * private constructor for this utility class
     */
    private YwtVersion() {
    }

    /**
     * Return the Ywt Version
     *
     * @return the version
     */
    public static String getVersion() {
        // The value is a compile-time constant, so every call returns the same string.
        return YwtVersion.version;
    }

}
