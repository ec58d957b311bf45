/*
 * Builds color fonts from raw bytes: accepts checks only the tags in the font's table records, and
 * createFont from bytes hands the whole buffer, the fallback name and the ViewRoot given at
 * construction to a new ReplacedFont.
 */
package com.dallator.util.font;

import com.dallator.xml.core.util.FontFace2;
import com.dallator.xml.core.view.layout.ViewRoot;

import java.awt.FontFormatException;
import java.io.IOException;

/**
 * Accepts font files whose table directory contains a color glyph table (CBDT, CBLC, sbix or SVG) and wraps them
 * in a {@link ReplacedFont}.
 */
public class OpenTypeFactory implements FontFactory2 {

    private static final int COLOR_TAG_1 = 0x43424454; /* CBDT */
    private static final int COLOR_TAG_2 = 0x43424C43; /* CBLC */
    private static final int COLOR_TAG_3 = 0x73626978; /* sbix */
    private static final int COLOR_TAG_4 = 0x53564720; /* SVG */
    private final ViewRoot context;

    public OpenTypeFactory(ViewRoot context) {
        super();
        this.context = context;
    }

    @Override
    public RenderableFont createFont(byte[] buf, int fontIndex, String fallbackFullName, RenderableFont.FontSubsetting useAll)
            throws FontLoadError, FontFormatException, IOException {
        // The font starts at size 1; deriveSize or deriveStyle on the result give other sizes.
        return new ReplacedFont(buf, 1, fallbackFullName, context);
    }

    @Override
    public RenderableFont createFont(String name, float weight, boolean italic, FontFace2.FontStretch widthClass, float size) {
        // Only byte-based creation is supported, so this factory cannot be reached through a
        // family name.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean accepts(byte[] data) {
        // Null data and data shorter than 6 bytes cannot hold the table count, so they are
        // rejected.
        if (data == null || data.length < 6) {
            return false;
        }
        // Number of tables at offset 4, table records of 16 bytes each start at offset 12
        int numTables = readUInt16(data, 4);
        // Every tag read below must lie inside data: with 3 tables the records end at 12 + 3 * 16
        // = 60 bytes, so shorter data is rejected; a count of 0 passes and gives false.
        if (data.length < 12 + numTables * 16) {
            return false;
        }
        int i = 0;
        int offset = 12;
        while (i < numTables) {
            int tag = readInt32(data, offset);
            if (tag == COLOR_TAG_1 || tag == COLOR_TAG_2 || tag == COLOR_TAG_3 || tag == COLOR_TAG_4) {
                return true;
            }
            i++;
            offset += 16;
        }
        return false;
    }

    /**
     * Big-endian unsigned 16-bit read; masking with 0xff stops negative bytes from sign-extending.
     */
    private int readUInt16(byte[] data, int offset) {
        return ((0xff & data[offset]) << 8) + (0xff & data[offset + 1]);
    }

    /**
     * Big-endian 32-bit read with each byte masked, so the bit pattern matches the int tag
     * constants.
     */
    private int readInt32(byte[] data, int offset) {
        return ((0xff & data[offset]) << 24) + ((0xff & data[offset + 1]) << 16) + ((0xff & data[offset + 2]) << 8)
                + (0xff & data[offset + 3]);
    }
}
