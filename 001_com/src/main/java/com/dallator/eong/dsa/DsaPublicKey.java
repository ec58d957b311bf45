package com.dallator.eong.dsa;

import java.math.BigInteger;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;

public class DsaPublicKey implements DSAPublicKey
{

    BigInteger publicValue;
    /**
     * Every key shares the fixed DsaParameters values, including keys built from a caller's hex
     * string.
     */
    DsaParameters params = new DsaParameters();

    /**
     * Uses a fixed built-in Y value.
     */
    public DsaPublicKey()
    {
        publicValue
                = new BigInteger("57255ad5ed25d11e67596261ea318250bfabc3c2ae96"
                        + "2da0e76510c33a492153c695eeb133c68026f85676d606471c6de"
                        + "a3af632bac22acea321c44c1949e172", 16);
    }

    public DsaPublicKey(String hex)
    {
        // Parses the string as base 16. A string that is not valid hex throws
        // NumberFormatException.
        publicValue = new BigInteger(hex, 16);
    }

    /**
     * Returns the standard algorithm name for this key.
     *
     * @return the name of the algorithm associated with this key, which is "DSA".
     *
     */
    @Override
    public String getAlgorithm()
    {
        return "DSA";
    }

    /**
     * Returns the name of the encoding format for this key.
     *
     * @return the name of the encoding format for this key, which is "X.509".
     *
     */
    @Override
    public String getFormat()
    {
        return "X.509";
    }

    /**
     * Returns the encoded form of this key. Since no encoding
     * is supported, actual DSA key is not returned.
     *
     * @return null
     * @see #getFormat
     */
    @Override
    public byte[] getEncoded()
    {
        return null;
    }

    @Override
    public DSAParams getParams()
    {
        return params;
    }

    @Override
    public BigInteger getY()
    {
        return publicValue;
    }

}
