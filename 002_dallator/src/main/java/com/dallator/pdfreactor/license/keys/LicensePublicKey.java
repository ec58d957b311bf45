package com.dallator.pdfreactor.license.keys;

import java.math.BigInteger;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;

/**
 * A DSA public key built from a hex-encoded Y value together with the fixed DsaParameters.
 */
public class LicensePublicKey implements DSAPublicKey {
	DsaParameters params = new DsaParameters();
	BigInteger publicValue;

	public LicensePublicKey() {
		publicValue = new BigInteger("9e8e1f07eafbbb490d6bd65b7f97793ee8061c4e2cd73f23577a87e50de495d0e6c77bdd5b10ba7c0cab629ba5f911efe272be81fa0427b2e735c45896d6307c", 16);
	}

	/**
	 * The key is parsed as base 16, so non-hex input throws NumberFormatException.
	 */
	public LicensePublicKey(String key) {
		publicValue = new BigInteger(key, 16);
	}

	@Override
	public String getAlgorithm() {
		return "DSA";
	}

	@Override
	public String getFormat() {
		return "X.509";
	}

	@Override
	public BigInteger getY() {
		return publicValue;
	}

	/**
	 * No encoded form is available. Callers must use getY and getParams instead.
	 */
	@Override
	public byte[] getEncoded() {
		return null;
	}

	@Override
	public DSAParams getParams() {
		return params;
	}
}
