/*
 * Checks that CBASE64Codec encodes like the JDK MIME encoder with 76-character lines split by a
 * newline, and decodes back to the original bytes.
 */
package org.torraro.ywt.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Base64;
import java.util.Random;

import org.junit.Test;
import org.torraro.ywt.utils.crypto.base64.CBASE64Codec;

public class CBASE64CodecTest {

	@Test
	public void mimeLinesAndBack() {
		// The fixed seed makes every run test the same bytes.
		final Random random = new Random(5);
		// Lengths 0 to 3 cover each padding case, 57 bytes fill exactly one 76-character line, and
		// 58 forces a second line.
		for (final int length : new int[] { 0, 1, 2, 3, 57, 58, 200 }) {
			final byte[] data = new byte[length];
			random.nextBytes(data);
			final String encoded = CBASE64Codec.encode(data);
			assertEquals(Base64.getMimeEncoder(76, "\n".getBytes()).encodeToString(data), encoded);
			assertArrayEquals(data, CBASE64Codec.decode(encoded));
		}
	}
}
