package org.torraro.ywt.html;

/**
 * Shared instance put in every request environment as "pad".
 */
public final class CPadawan {

	private static final CPadawan INSTANCE = new CPadawan();

	public static CPadawan getInstance() {
		return CPadawan.INSTANCE;
	}

	private CPadawan() {
	}

}
