/*
 * Represents a DSA public key whose domain parameters come from DsaParameters and whose public
 * value y is either a built-in hexadecimal constant or one supplied by the caller, exposing both
 * through the standard key interfaces.
 */
package com.dallator.pdfreactor.license.keys;

import java.math.BigInteger;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;

public class DsaPublicKey implements DSAPublicKey {

    /**
     * Each key builds its own DsaParameters, but every instance carries the same constants.
     */
    DsaParameters params = new DsaParameters();
    BigInteger publicValue;
    
    public DsaPublicKey() {
        publicValue = new BigInteger("9e8e1f07eafbbb490d6bd65b7f97793ee8061c4e2cd73f23577a87e50de495d0e"
                                    + "6c77bdd5b10ba7c0cab629ba5f911efe272be81fa0427b2e735c45896d6307c", 16);
    }
    
    public DsaPublicKey(String yHex) {
        // Parsed as hexadecimal; an empty or non-hex string throws NumberFormatException and null
        // throws NullPointerException.
        this.publicValue = new BigInteger(yHex, 16);
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see java.security.Key#getAlgorithm()
     */
    @Override
    public String getAlgorithm() {
        return "DSA";
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.security.Key#getFormat()
     */
    @Override
    public String getFormat() {
        return "X.509";
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.security.interfaces.DSAPublicKey#getY()
     */
    @Override
    public BigInteger getY() {
        return publicValue;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.security.Key#getEncoded()
     */
    @Override
    public byte[] getEncoded() {
        // No encoded form is provided
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.security.interfaces.DSAKey#getParams()
     */
    @Override
    public DSAParams getParams() {
        return params;
    }

}
