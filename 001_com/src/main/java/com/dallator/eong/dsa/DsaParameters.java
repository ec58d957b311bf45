/*
 * Holds one fixed set of DSA domain parameters, parsed from base-16 strings in the constructor and
 * returned by the DSAParams getters, so every instance reports the same p, q and g.
 */
package com.dallator.eong.dsa;

import java.math.BigInteger;
import java.security.interfaces.DSAParams;

public class DsaParameters implements DSAParams
{

    /**
     * Package-private, so code in the same package can replace these values after construction.
     */
    BigInteger prime;
    BigInteger subprime;
    BigInteger generator;

    public DsaParameters()
    {
        // The concatenated pieces form one hexadecimal literal, and radix 16 without a sign gives
        // a positive value.
        prime
                = new BigInteger("fca682ce8e12caba26efccf7110e526db078b05edecb"
                        + "cd1eb4a208f3ae1617ae01f35b91a47e6df63413c5e12ed0899bc"
                        + "d132acd50d99151bdc43ee737592e17", 16);
        subprime
                = new BigInteger("962eddcc369cba8ebb260ee6b6a126d9346e38c5", 16);
        generator
                = new BigInteger("678471b27a9cf44ee91a49c5147db1a9aaf244f05a43"
                        + "4d6486931d2d14271b9e35030b71fd73da179069b32e29356"
                        + "30e1c2062354d0da20a6c416e50be794ca4", 16);

    }

    /**
     * Returns the prime value.
     * @return the prime value.
     */
    @Override
    public BigInteger getP()
    {
        return prime;
    }

    /**
     * Returns the subprime value.
     * @return the subprime value.
     */
    @Override
    public BigInteger getQ()
    {
        return subprime;
    }

    /**
     * Return the base value.
     * @return the base value.
     */
    @Override
    public BigInteger getG()
    {
        return generator;
    }

}
