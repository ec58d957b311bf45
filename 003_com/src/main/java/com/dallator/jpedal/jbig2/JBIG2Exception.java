/*
 * Checked exception for JBIG2 decoding errors, built from a message, a cause or nothing.
 */
package com.dallator.jpedal.jbig2;

public class JBIG2Exception extends Exception {
    public JBIG2Exception(Exception e) {
        super(e);
    }
    public JBIG2Exception() {
        super();
    }
    public JBIG2Exception(String mess) {
        super(mess);
    }
}
