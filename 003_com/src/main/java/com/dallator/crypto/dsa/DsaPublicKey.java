/*
 * Represents a DSA public key whose value y is parsed from a hex string, or from a built-in
 * literal by default. It is paired with the fixed domain parameters from DsaParams.
 */
package com.dallator.crypto.dsa;

import java.math.BigInteger;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;

public class DsaPublicKey implements DSAPublicKey {

  BigInteger value;
  DsaParams params = new DsaParams();

  public DsaPublicKey() {
    this("9e8e1f07eafbbb490d6bd65b7f97793ee8061c4e2cd73f23577a87e50de495d0e6c77bdd5b10ba7c0cab629ba5f911efe272be81fa0427b2e735c45896d6307c");
  }

  /**
   * The string must be hexadecimal, otherwise the BigInteger constructor throws
   * NumberFormatException.
   */
  public DsaPublicKey(String key) {
    value = new BigInteger(key, 16);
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
    return value;
  }

  @Override
  public byte[] getEncoded() {
    return null;
  }

  @Override
  public DSAParams getParams() {
    return params;
  }

}
