package org.torraro.ywt.utils.crypto;

public final class CCryptoUtils {

	private CCryptoUtils() {
	}

	/**
	 * Splits s into chunks of n characters, the last one shorter; "" gives no chunk.
	 */
	public static String[] cutByChar(final String s, final int n) {
		final String[] result = new String[(s.length() + n - 1) / n];
		for (int i = 0; i < result.length; i++) {
			result[i] = s.substring(i * n, Math.min(s.length(), (i + 1) * n));
		}
		return result;
	}

}
