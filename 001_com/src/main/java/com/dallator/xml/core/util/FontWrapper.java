/*
 * Resolves one font description to AWT Font objects, either by matching an installed family alias
 * through a FontMatcher or by loading a TrueType, OpenType or WOFF file and deriving sized, styled
 * fonts from it. The first get call walks the description's sources in order and keeps the first
 * that works in aliasName or sourceUrl; later calls reuse that choice, and once no source works
 * the wrapper stays failed and returns null. Raw file bytes and derived fonts sit in two static
 * caches shared by all instances and keyed by URL, while the parsed base font is held per instance
 * through a soft reference. WOFF files are rebuilt into plain sfnt bytes before parsing.
 */
package com.dallator.xml.core.util;

import com.dallator.util.Cache;
import com.dallator.util.Log;
import com.dallator.util.ResourceToolkit;
import com.dallator.util.StringToolkit;
import com.dallator.util.url.URLToolkit;

import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URLStreamHandler;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public final class FontWrapper {
    /**
     * Derived fonts for every wrapper, keyed by source URL, size and the synthetic bold and italic
     * flags; its monitor also guards fontReference.
     */
    private static final Cache<String, Font> fontCache = new Cache<>(30);
    /**
     * Font file bytes keyed by source URL, stored after WOFF unwrapping, so wrappers sharing a URL
     * read the file once.
     */
    private static final Cache<String, byte[]> dataCache = new Cache<>(30);

    private final FontDescription description;
    /**
     * Parsed base font, held softly so the garbage collector may drop it; createDerivedFont parses
     * it again from getData when it has been cleared.
     */
    private SoftReference<Font> fontReference;
    private String aliasName;
    private String sourceUrl;
    /**
     * Set once no source could be used; from then on get returns null without retrying.
     */
    private boolean failed;
    private URLStreamHandler streamHandler;
    private Log log;

    public FontWrapper(FontDescription description, URLStreamHandler streamHandler, final Logger log) {
        this.description = description;
        this.streamHandler = streamHandler;
        this.log = new Log();
        this.log.setLogger(log);
    }

    /**
     * Before a source has been chosen this delegates to loadFromSources; afterwards an alias is
     * tried first and, if that family does not match, the font is derived from the file at
     * sourceUrl, with any exception marking the wrapper failed.
     */
    public final Font get(float size, boolean bold, boolean italic, FontMatcher matcher) {
        if (failed) {
            return null;
        }
        if (hasNoSource()) {
            return loadFromSources(size, bold, italic, matcher);
        }
        if (aliasName != null) {
            Font font = matchAlias(aliasName, size, bold, italic, matcher);
            if (font != null) {
                return font;
            }
        }
        try {
            return createDerivedFont(size, bold, italic);
        } catch (Exception e) {
            if (log != null) {
                log.warning("Could not create font " + description);
            }
            failed = true;
        }
        return null;
    }

    /**
     * Tries sources in declared order, using the alias when one is given and the URL otherwise;
     * the first non-null font wins and leaves its alias or URL in place. After each miss both
     * fields are cleared so the next source starts clean.
     */
    private final Font loadFromSources(float size, boolean bold, boolean italic, FontMatcher matcher) {
        for (FontDescription.FontSource source : (List<FontDescription.FontSource>) description.getFontSources()) {
            Font result = null;
            if (!StringToolkit.isEmpty(source.getAlias())) {
                result = loadAliasedSource(source, size, bold, italic, matcher);
            } else {
                result = loadFromSource(source, size, bold, italic);
            }
            if (result != null) {
                return result;
            } else {
                aliasName = null;
                sourceUrl = null;
            }
        }
        if (log != null) {
            log.warning("Could not create font " + description);
        }
        failed = true;
        return null;
    }

    /**
     * Only an empty format or truetype, opentype or woff, compared ignoring case, is tried; other
     * formats give null. sourceUrl is set before loading because getData and cacheKey read it, and
     * any exception yields null for the caller to clear.
     */
    private Font loadFromSource(FontDescription.FontSource source, float size, boolean bold, boolean italic) {
        String format = source.getFormat();
        if (StringToolkit.isEmpty(format) || format.equalsIgnoreCase("truetype") || format.equalsIgnoreCase("opentype") || format.equalsIgnoreCase("woff")) {
            try {
                sourceUrl = URLToolkit.getCleanURI(source.getUrl()).toString();
                return createDerivedFont(size, bold, italic);
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * Looks up the derived font first, then the soft-referenced base font, and parses bytes only
     * when both are missing. If getData returned null, constructing the ByteArrayInputStream
     * throws and the caller treats the source as failed.
     */
    private final Font createDerivedFont(float size, boolean bold, boolean italic) throws Exception {
        synchronized (fontCache) {
            String key = cacheKey(size, bold, italic);
            Font result = fontCache.get(key);
            if (result != null) {
                return result;
            }
            Font deref = dereference(fontReference);
            if (deref == null) {
                ByteArrayInputStream stream = new ByteArrayInputStream(getData());
                Font font = Font.createFont(Font.TRUETYPE_FONT, stream);
                stream.close();
                fontReference = new SoftReference<Font>(font);
                deref = font;
            }

            // The synthetic flags go through FontPool.faceIndex into the style argument of
            // deriveFont(int, float), so styling is added only where the description lacks it.
            result = deref.deriveFont(FontPool.faceIndex(needsSyntheticBold(bold), needsSyntheticItalic(italic)), size);
            fontCache.put(key, result);
            return result;
        }
    }

    private static final <T> T dereference(SoftReference<T> ref) {
        if (ref == null) {
            return null;
        }
        return ref.get();
    }

    /**
     * Stores the alias before matching so later get calls retry the same family; an exception from
     * the matcher counts as no match.
     */
    private Font loadAliasedSource(FontDescription.FontSource source, float size, boolean bold, boolean italic, FontMatcher matcher) {
        Font result = null;
        try {
            aliasName = source.getAlias();
            result = matchAlias(aliasName, size, bold, italic, matcher);
        } catch (Exception ex2) {
        }
        return result;
    }

    /**
     * The synthetic flags ask the matcher for bold or italic only where the description does not
     * already provide it.
     */
    private final Font matchAlias(String name, float size, boolean bold, boolean italic, FontMatcher toolkit) {
        if (!hasFamily(toolkit, name)) {
            return null;
        }
        return toolkit.findFont(name, size, needsSyntheticBold(bold), needsSyntheticItalic(italic), false);
    }

    /**
     * Case-insensitive linear scan of the matcher's family names; a null name never matches.
     */
    private final boolean hasFamily(FontMatcher toolkit, String name) {
        if (name != null) {
            for (String familyName : toolkit.getAvailableFontFamilyNames()) {
                if (familyName.equalsIgnoreCase(name)) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Cached by sourceUrl. A malformed URL or read error returns null and caches nothing, so a
     * later call reads the file again.
     */
    public final byte[] getData() {
        synchronized (dataCache) {
            byte[] result = dataCache.get(sourceUrl);
            if (result != null) {
                return result;
            }
            try {
                return dataCache.put(sourceUrl, unwrapWoff(ResourceToolkit.getContent(URLToolkit.newURL(sourceUrl, streamHandler).openStream())));
            } catch (MalformedURLException e) {
            } catch (IOException e) {
            }
            return null;
        }
    }

    /**
     * Converts a WOFF file into the sfnt layout that Font.createFont reads: header, table
     * directory, then each table decompressed and padded to four bytes. Input that is not WOFF, or
     * whose directory or sizes do not add up, is returned unchanged, as it is when any exception
     * is thrown.
     */
    private static final byte[] unwrapWoff(byte[] data) {
        // Check woff signature wOFF
        if (data.length < 4 || data[0] != 0x77 || data[1] != 0x4F || data[2] != 0x46 || data[3] != 0x46) {
            return data;
        }

        try {
            DataInputStream inStream = new DataInputStream(new ByteArrayInputStream(data));
            // After the signature come flavor, length (skipped), numTables, reserved (skipped) and
            // totalSfntSize; the 24 skipped bytes are the version, metadata and private block
            // fields.
            inStream.skip(4);
            final int flavor = inStream.readInt();
            inStream.skip(4);
            final int numTables = inStream.readUnsignedShort();
            inStream.skip(2);
            final int totalLength = inStream.readInt();
            inStream.skip(24);

            // For example, 10 tables give a floor log2 of 3, an entrySelector of 8*16 =
            // 128 and a rangeShift of 160 - 128 = 32.
            final int searchRange = 31 - Integer.numberOfLeadingZeros(numTables);
            final int entrySelector = Integer.highestOneBit(numTables) * 16;
            final int rangeShift = numTables * 16 - entrySelector;

            // The sfnt offset table is 12 bytes plus 16 per directory entry, so 10 tables give
            // 172; this is always a multiple of four.
            final int headerLength = 4 + 2 + 2 + 2 + 2 + numTables * 16;

            final int[] tags = new int[numTables];
            final int[] checksums = new int[numTables];
            final byte[][] tables = new byte[numTables][];
            long outLength = headerLength;

            Inflater inflater = new Inflater();
            try {
                for (int i = 0; i < numTables; i++) {
                    // WOFF directory entries are 20 bytes; the sfnt entries written later drop
                    // compLength and keep 16.
                    int tag = inStream.readInt();
                    int offset = inStream.readInt();
                    int compLength = inStream.readInt();
                    int origLength = inStream.readInt();
                    int checksum = inStream.readInt();

                    // Rejects entries whose compressed range falls outside the file; the check is
                    // written as offset > length - compLength so offset + compLength cannot
                    // overflow.
                    if (offset < 0 || compLength < 0 || origLength < 0 || offset > data.length - compLength) {
                        return data;
                    }

                    byte[] table;
                    try {
                        table = inflateTable(inflater, data, offset, compLength, origLength);
                    } catch (DataFormatException ex) {
                        // table is stored uncompressed
                        table = Arrays.copyOfRange(data, offset, offset + compLength);
                    }
                    // A partial inflate or a truncated raw copy gives a different length, so the
                    // file is returned as it was.
                    if (table.length != origLength) {
                        return data;
                    }

                    tags[i] = tag;
                    checksums[i] = checksum;
                    tables[i] = table;

                    // Tracks the padded output size, e.g. 172 + 50 = 222 rounds up to 224; going
                    // past the declared totalSfntSize aborts the conversion.
                    outLength += origLength;
                    if (outLength % 4 != 0) {
                        outLength += 4 - (outLength % 4);
                    }
                    if (outLength > totalLength) {
                        return data;
                    }
                }
            } finally {
                inflater.end();
            }

            // Sized to outLength, which equals the bytes written below, so getArray hands back the
            // internal buffer with no slack and no copy.
            ByteArrayOutputStreamExt outStream = new ByteArrayOutputStreamExt((int) outLength);
            DataOutputStream writer = new DataOutputStream(outStream);

            // Write tag, nTables, searchRange, entrySelector, rangeShift
            writer.writeInt(flavor);
            writer.writeShort(numTables);
            // The sfnt header takes the largest power of two times 16 first and its log2 next,
            // which is what these two values hold.
            writer.writeShort(entrySelector);
            writer.writeShort(searchRange);
            writer.writeShort(rangeShift);

            int writerPos = headerLength;
            for (int i = 0; i < numTables; i++) {
                // Write tag, checkSum, offset, origLength
                writer.writeInt(tags[i]);
                writer.writeInt(checksums[i]);
                // Offsets follow the same four-byte padding as the data loop below, so each entry
                // points at the start of its table.
                writer.writeInt(writerPos);
                writer.writeInt(tables[i].length);

                writerPos += tables[i].length;
                if (writerPos % 4 != 0) {
                    final int align = 4 - (writerPos % 4);
                    writerPos += align;
                }
            }
            for (int i = 0; i < numTables; i++) {
                writer.write(tables[i]);
                for (int pos = tables[i].length; pos % 4 != 0; pos++) {
                    writer.write(0);
                }
            }
            writer.close();
            return outStream.getArray();
        } catch (Exception e) {
            return data;
        }
    }

    /**
     * Inflates one zlib table up to origLength bytes. It stops when the stream ends, and breaks
     * when no output comes while more input or a dictionary is needed, which would otherwise loop
     * forever; the caller then sees a short result. Data that is not zlib throws
     * DataFormatException.
     */
    private static byte[] inflateTable(Inflater inflater, byte[] data, int offset, int compLength, int origLength) throws DataFormatException {
        inflater.reset();
        inflater.setInput(data, offset, compLength);
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(origLength, compLength));
        byte[] buffer = new byte[8192];
        while (out.size() < origLength && !inflater.finished()) {
            int count = inflater.inflate(buffer, 0, Math.min(buffer.length, origLength - out.size()));
            if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                break;
            }
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    /**
     * True until loadFromSources keeps an alias or URL.
     */
    private boolean hasNoSource() {
        return aliasName == null && sourceUrl == null;
    }

    /**
     * Includes sourceUrl so the static cache keeps files apart; e.g. size 12 with bold requested
     * on a non-bold description ends in -_-_-12.0-_-_-true-_-_-false.
     */
    private String cacheKey(float size, boolean bold, boolean italic) {
        return sourceUrl + "-_-_-" + size + "-_-_-" + needsSyntheticBold(bold) + "-_-_-" + needsSyntheticItalic(italic);
    }

    /**
     * True only when bold is asked for and the description is not bold, so a bold face gets no
     * extra emboldening.
     */
    private boolean needsSyntheticBold(boolean bold) {
        return !description.isBold() && bold;
    }

    private boolean needsSyntheticItalic(boolean italic) {
        return !description.isItalic() && italic;
    }

    public String getUrl() {
        return sourceUrl;
    }

    public String getAlias() {
        return aliasName;
    }

    /**
     * Counts a font as bold if either the description or the font itself says so.
     */
    public boolean isBold(Font font) {
        return description.isBold() || font.isBold();
    }

    public boolean isItalic(Font font) {
        return description.isItalic() || font.isItalic();
    }

    /**
     * Exposes ByteArrayOutputStream's protected buf so unwrapWoff can return it without copying.
     */
    private static final class ByteArrayOutputStreamExt extends ByteArrayOutputStream {
        public ByteArrayOutputStreamExt(int size) {
            super(size);
        }

        public byte[] getArray() {
            return buf;
        }
    }
}
