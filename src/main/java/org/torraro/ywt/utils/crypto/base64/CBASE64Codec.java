/*
 * Encodes bytes to Base64 text and decodes it back, using the standard alphabet. encode packs each
 * 3 bytes into four alphabet indices with toIndices, pads the final partial group with '=' and
 * wraps the text into 76-character lines. decode strips CR and LF, splits the text into
 * four-character groups and reverses the packing, where '=' maps to -1 and suppresses output
 * bytes. The character at each position of B64ARRAY stands for that 6-bit value.
 */
package org.torraro.ywt.utils.crypto.base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.torraro.ywt.utils.crypto.CCryptoUtils;

public class CBASE64Codec {

	private static final String B64ARRAY = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	/**
	 * Packs three bytes into 24 bits and splits them into four 6-bit alphabet indices. "Man"
	 * (0x4D,0x61,0x6E) gives 0x4D616E, indices 19,22,5,46, i.e. "TWFu".
	 */
	private static int[] toIndices(final byte[] buffer) {
		int b1 = buffer[0] & 0xFF;
		b1 <<= 16;
		int b2 = buffer[1] & 0xFF;
		b2 <<= 8;
		final int b3 = buffer[2] & 0xFF;
		final int buffer24 = b1 + b2 + b3;
		return new int[] { (buffer24 & 0xFC0000) >>> 18,
				(buffer24 & 0x03F000) >>> 12, (buffer24 & 0x000FC0) >>> 6,
				buffer24 & 0x00003F };

	}

	/**
	 * Any character missing from the alphabet, '=' included, yields index -1.
	 */
	private static int[] decode(final char[] buffer) {
		return new int[] { CBASE64Codec.B64ARRAY.indexOf(buffer[0]),
				CBASE64Codec.B64ARRAY.indexOf(buffer[1]),
				CBASE64Codec.B64ARRAY.indexOf(buffer[2]),
				CBASE64Codec.B64ARRAY.indexOf(buffer[3]) };
	}

	public static byte[] decode(final String in) {
		final char[] array = in.toCharArray();
		StringBuilder buffer = new StringBuilder(array.length);
		for (final char c : array) {
			if ((c != '\n') && (c != '\r')) {
				buffer.append(c);
			}
		}
		final String[] sarray = CCryptoUtils
				.cutByChar(buffer.toString(), 4);
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (final String element : sarray) {
			final int[] index = CBASE64Codec.decode(element.toCharArray());
			int b1 = index[0] << 18;
			int b2 = index[1] << 12;
			// padding characters map to -1 and contribute no bits
			final int b3 = index[2] > -1 ? index[2] << 6 : 0;
			final int b4 = index[3] > -1 ? index[3] : 0;
			final int value = b1 + b2 + b3 + b4;
			// The casts to byte keep only the low 8 bits, so each shift isolates one byte. "TWE="
			// gives indices 19, 22, 4 and -1, so value is 0x4D6100 and the output is 0x4D, 0x61.
			final int byte1 = value >>> 16;
			final int byte2 = (value << 8) >>> 16;
			final int byte3 = (value << 16) >>> 16;
			try {
				out.write(new byte[] { (byte) byte1 });
				if (index[2] > -1) {
					out.write(new byte[] { (byte) byte2 });
				}
				if (index[3] > -1) {
					out.write(new byte[] { (byte) byte3 });
				}
			} catch (final IOException ignore) {
			}
		}
		return out.toByteArray();
	}

	public static String encode(final byte[] array) {
		// Capacity is estimated from the 4/3 growth ratio; the builder grows if padding needs
		// more.
		StringBuilder result = new StringBuilder(
				(int) Math.round((array.length / 3.0) * 4));
		final byte[] buffer = new byte[3];
		int indexBuffer = 0;
		for (final byte element : array) {
			buffer[indexBuffer++] = element;

			if (indexBuffer == 3) {
				final int[] index = CBASE64Codec.toIndices(buffer);
				result
						.append(CBASE64Codec.B64ARRAY.charAt(index[0]))
						.append(CBASE64Codec.B64ARRAY.charAt(index[1]))
						.append(CBASE64Codec.B64ARRAY.charAt(index[2]))
						.append(CBASE64Codec.B64ARRAY.charAt(index[3]));
				indexBuffer = 0;
				// Zeroing the buffer keeps bytes of the previous group out of the low bits of a
				// final partial group.
				buffer[2] = 0;
				buffer[1] = 0;
				buffer[0] = 0;
			}
		}
		// One leftover byte emits two characters plus "==", and two leftover bytes emit three
		// characters plus "=". For example, "Ma" is read as 0x4D, 0x61, 0x00, giving indices 19,
		// 22, 4 and 0, which produce "TWE=".
		if ((indexBuffer < 3) && (indexBuffer > 0)) {
			final int[] index = CBASE64Codec.toIndices(buffer);
			result
					.append(CBASE64Codec.B64ARRAY.charAt(index[0]))
					.append(CBASE64Codec.B64ARRAY.charAt(index[1]));
			if (3 - indexBuffer == 1) {
				result.append(CBASE64Codec.B64ARRAY.charAt(index[2]));
			} else {
				result.append('=');
			}
			result.append('=');
		}
		// The encoded text is split into chunks of at most 76 characters, joined with newlines,
		// and trailing whitespace is trimmed from the result.
		final String[] sarray = CCryptoUtils.cutByChar(result.toString(),
				76);
		result = new StringBuilder();
		for (int i = 0; i < sarray.length; i++) {
			result.append(sarray[i]);
			if (i < array.length - 1) {
				result.append('\n');
			}

		}
		return result.toString().trim();
	}

}
