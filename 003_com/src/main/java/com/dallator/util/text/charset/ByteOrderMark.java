/*
 * Recognizes a byte order mark at the start of a byte buffer and reports its charset name, its
 * length in bytes and whether that name can be used for lookup. Detection compares at most the
 * first four bytes against fixed patterns and returns one of six shared instances, or null when no
 * pattern matches.
 */
package com.dallator.util.text.charset;

class ByteOrderMark {

    /**
     * Lengths are the number of leading bytes a caller skips. UTF32 is the only instance marked
     * not detectable, so its four bytes are skipped but it gives no charset name.
     */
    private static final ByteOrderMark UTF8 = new ByteOrderMark("UTF-8", 3, true);
    private static final ByteOrderMark UTF16BE = new ByteOrderMark("UTF-16BE", 2, true);
    private static final ByteOrderMark UTF16LE = new ByteOrderMark("UTF-16LE", 2, true);
    private static final ByteOrderMark UTF32BE = new ByteOrderMark("UTF-32BE", 4, true);
    private static final ByteOrderMark UTF32LE = new ByteOrderMark("UTF-32LE", 4, true);
    private static final ByteOrderMark UTF32 = new ByteOrderMark("UTF-32", 4, false);

    private static final byte ZERO_BYTE = (byte) 0x00;
    private static final byte BOM_EF = (byte) 0xEF;
    private static final byte BOM_BB = (byte) 0xBB;
    private static final byte BOM_BF = (byte) 0xBF;
    private static final byte BOM_FE = (byte) 0xFE;
    private static final byte BOM_FF = (byte) 0xFF;


    private final String name;
    private final int byteLength;
    private final boolean detectable;


    private ByteOrderMark(String name, int byteLength, boolean detectable) {
        this.name = name;
        this.byteLength = byteLength;
        this.detectable = detectable;
    }


    public String getName() {
        return name;
    }


    public int getByteLength() {
        return byteLength;
    }


    public boolean isDetectable() {
        return detectable;
    }


    /**
     * Only the first length bytes are examined, so a partly filled array can be passed with its
     * filled count. Within each prefix the four-byte form is checked first so it is not taken for
     * its two-byte start, e.g. FF FE 00 00 gives UTF32LE while FF FE 41 00 gives UTF16LE.
     */
    public static ByteOrderMark detectBom(byte[] data, int length) {
        if (length >= 3 && data[0] == BOM_EF && data[1] == BOM_BB && data[2] == BOM_BF) {
            return UTF8;
        } else if (length >= 2 && data[0] == BOM_FE && data[1] == BOM_FF) {
            if (length >= 4 && data[2] == ZERO_BYTE && data[3] == ZERO_BYTE) {
                return UTF32;
            } else {
                return UTF16BE;
            }
        } else if (length >= 2 && data[0] == BOM_FF && data[1] == BOM_FE) {
            if (length >= 4 && data[2] == ZERO_BYTE && data[3] == ZERO_BYTE) {
                return UTF32LE;
            } else {
                return UTF16LE;
            }
        } else if (length >= 4 && data[0] == ZERO_BYTE && data[1] == ZERO_BYTE) {
            if (data[2] == BOM_FE && data[3] == BOM_FF) {
                return UTF32BE;
            } else if (data[2] == BOM_FF && data[3] == BOM_FE) {
                // Unusual 2143 byte order
                return UTF32;
            }
        }
        return null;
    }
}
