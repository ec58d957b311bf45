/*
 * Each instance serves one font-face rule. The first createFont call walks the rule's sources and
 * records either the alias name or the URL that worked, and later calls reuse that choice. Font
 * bytes are fetched through the stream handler, converted from WOFF to sfnt when the header
 * matches, and cached statically by URL. Derived fonts are cached by URL, size and synthetic
 * style. A failure sets a flag that makes every later createFont call return null.
 */
package com.dallator.xml.core.util;

import com.dallator.util.Cache;
import com.dallator.util.Log;
import com.dallator.util.StreamUtils;
import com.dallator.util.StringUtils;
import com.dallator.util.urlhandler.UrlUtil;

import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URLStreamHandler;
import java.util.Iterator;
import java.util.logging.Logger;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Creates awt fonts from @font-face rules.
 */
public final class WebFontLoader {

	/**
	 * Both caches are static and shared by all loaders. Access to each cache is serialized by
	 * synchronizing on it.
	 */
	private static final Cache<String, Font> fontCache = new Cache<String, Font>(0x80);
	private static final Cache<String, byte[]> dataCache = new Cache<String, byte[]>(0x80);

	/** Deflate cannot expand its input by more than this factor. */
	private static final long MAX_DEFLATE_RATIO = 1032L;

	/** Size of the sfnt offset table that precedes the table directory. */
	private static final int SFNT_HEADER_SIZE = 12;

	private final FontFaceRule config;
	/**
	 * The parsed base font, before any size or style is applied. If memory pressure clears it, it
	 * is parsed again from the cached or refetched bytes.
	 */
	private SoftReference<Font> softFont;
	private String sourceName;
	private String sourceUrl;
	private boolean failed;
	private URLStreamHandler streamHandler;
	private Log log;
			
	public WebFontLoader(FontFaceRule config, URLStreamHandler streamHandler, Logger logger) {
		this.config = config;
		this.streamHandler = streamHandler;
		
		log = new Log();
		log.setLogger(logger);
	}

	/**
	 * A named source is tried first, and a failure there falls through to loading from sourceUrl.
	 * Any exception while loading data marks the loader as failed.
	 */
	public final Font createFont(float size, boolean bold, boolean italic, FontManager context) {

		if (failed) {
			return null;
		}

		if (hasNoSource()) {
			return createFromSources(size, bold, italic, context);
		}

		if (sourceName != null) {
			Font font = createNamedFont(sourceName, size, bold, italic, context);
			if (font != null) {
				return font;
			}
		}

		try {
			return createFontFromData(size, bold, italic);
		} catch (Exception ex) {
			if (log != null) {
				log.warning("Could not create font " + config);
			}
			failed = true;
			return null;
		}

	}

	/**
	 * An alias source is resolved as a system family, and any other source is loaded from its URL.
	 * Both source fields are cleared after each miss, so once every source fails both are null and
	 * failed is set. The winning source's field stays set for createFont.
	 */
	private final Font createFromSources(float size, boolean bold, boolean italic, FontManager context) {

		Font font = null;

		for (@SuppressWarnings("rawtypes") final Iterator i = config.getSources().iterator(); i.hasNext();) {
			FontFaceRule.FontSource source = (FontFaceRule.FontSource) i.next();

			if (!StringUtils.isEmpty(source.getAlias())) {
				font = createFromSourceWithContext(source, size, bold, italic, context);
			} else {
				font = createFromSource(source, size, bold, italic);
			}

			if (font != null)
				break;

			sourceName = null;
			sourceUrl = null;

		}

		if (font == null) {

			if (log != null) {
				log.warning("Could not create font " + config);
			}

			failed = true;
			return null;
		}
		
		return font;
	}

	/**
	 * Only an empty format or truetype, opentype or woff (in any case) is attempted; other formats
	 * give null. sourceUrl is set before loading because getFontData and the cache key read it.
	 */
	private Font createFromSource(FontFaceRule.FontSource source, float size, boolean bold, boolean italic) {

		String format = source.getFormat();

		Font font = null;

		if (StringUtils.isEmpty(format) || format.equalsIgnoreCase("truetype") || format.equalsIgnoreCase("opentype") || format.equalsIgnoreCase("woff")) {

			try {
				sourceUrl = UrlUtil.toUriEncoded(source.getUrl()).toString();
				font = createFontFromData(size, bold, italic);
			} catch (Exception ex) {
				// Try the next source in the list.
			}

		}
		
		return font;
	}

	/**
	 * The cache check, the soft-reference check and the store all happen under the font cache
	 * lock.
	 */
	private final Font createFontFromData(float size, boolean bold, boolean italic) throws Exception {

		synchronized (fontCache) {

			String cacheKey = buildCacheKey(size, bold, italic);
			Font font = (Font) fontCache.get(cacheKey);

			if (font != null)
				return font;

			font = getReferent(softFont);

			if (font == null) {

				ByteArrayInputStream stream = new ByteArrayInputStream(getFontData());

				font = Font.createFont(Font.TRUETYPE_FONT, stream);

				stream.close();

				softFont = new SoftReference<Font>(font);
			}

			// Bold or italic is synthesized only when it is requested and the rule does not
			// declare it. For example, a bold request against a rule that declares bold derives a
			// plain style.
			font = font.deriveFont(FontRegistry.styleIndex(needsSyntheticBold(bold), needsSyntheticItalic(italic)), size);

			fontCache.put(cacheKey, font);

			return font;
		}
	}

	private static final <T> T getReferent(SoftReference<T> ref) {

		if (ref == null) {
			return null;
		}

		return ref.get();
	}

	private Font createFromSourceWithContext(FontFaceRule.FontSource source, float size, boolean bold, boolean italic, FontManager context) {

		Font font = null;

		try {
			sourceName = source.getAlias();
			font = createNamedFont(sourceName, size, bold, italic, context);
		} catch (Exception ex) {
			// Try the next source in the list.
		}
		
		return font;
	}

	/**
	 * The alias must match a listed family name, ignoring case. loadFont is then called with
	 * checkRegistry false, so only system fonts are consulted, and the synthetic flags are passed
	 * as the bold and italic values.
	 */
	private final Font createNamedFont(String name, float size, boolean bold, boolean italic, FontManager context) {

		if (!isFamilyAvailable(context, name)) {
			return null;
		}

		return context.loadFont(name, size, needsSyntheticBold(bold), needsSyntheticItalic(italic), false, true);
	}

	private final boolean isFamilyAvailable(FontManager context, String name) {

		if (name != null) {

			String[] familyNames = context.getFamilyNames();

			for (int i = 0; i < familyNames.length; i++) {

				if (familyNames[i].equalsIgnoreCase(name)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Results are cached by sourceUrl. A malformed URL or a read failure gives null.
	 */
	public final byte[] getFontData() {

		synchronized (dataCache) {

			byte[] bytes = dataCache.get(sourceUrl);

			if (bytes != null) {
				return bytes;
			}

			try {
				return dataCache.put(sourceUrl, convertWoffToTrueType(StreamUtils.readAllBytes(UrlUtil.parseUrl(sourceUrl, streamHandler).openStream())));
			} catch (MalformedURLException ex) {} catch (IOException ex) {}

			return null;
		}
	}

	private static final byte[] convertWoffToTrueType(final byte[] data) {

		// check header for signature
		if (!((data[0] == 0x77) && (data[1] == 0x4F) && (data[2] == 0x46) && (data[3] == 0x46))) {
			return data; // the data does not have a woff signature.
		}

		try {

			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

			// skip woff signature
			in.skip(4);
			int flavor = in.readInt();
			// skip woff length
			in.skip(4);
			int numTables = in.readUnsignedShort();
			// skip reserved
			in.skip(2);
			// Used as the exact size of the output buffer.
			int totalSfntSize = in.readInt();
			// skip version major and minor
			in.skip(4);
			// skip meta offset, meta len and orig meta len
			in.skip(12);
			// skip priv offset and priv len
			in.skip(8);

			int exp = (int) Math.round((Math.floor(Math.sqrt(numTables))));
			int searchRange = exp * exp * 16;
			int entrySelector = exp;
			int rangeShift = numTables * 16 - searchRange;

			// The lower bound covers the 12-byte header plus a 16-byte directory entry per table.
			// For example, 10 tables need at least 172 bytes, and a 1000-byte file may declare at
			// most 1,032,000.
			if (totalSfntSize < SFNT_HEADER_SIZE + 16 * numTables || totalSfntSize > data.length * MAX_DEFLATE_RATIO) {
				// The declared size cannot result from the font data.
				return data;
			}

			int tableOffsetStart = 4 + 8;
			// Table data begins after the sfnt directory; with 10 tables it starts at 12 + 160 =
			// 172.
			int dataOffsetStart = tableOffsetStart + 8 * 2 * numTables;

			// The size check guarantees that the header and directory fit, so the stream never
			// reallocates. The array taken next is therefore the one the stream writes into.
			BufferAccessStream outputBuffer = new BufferAccessStream(totalSfntSize);
			DataOutputStream out = new DataOutputStream(outputBuffer);
			// The stream writes the header and directory in sequence, while inflate writes each
			// table's data straight into this array at its computed offset.
			byte[] output = outputBuffer.getBuffer();

			// write sfnt header
			out.writeInt(flavor);
			out.writeShort(numTables);
			out.writeShort(searchRange);
			out.writeShort(entrySelector);
			out.writeShort(rangeShift);

			Inflater inflater = new Inflater();

			for (int curWoffTable = 0; curWoffTable < numTables; curWoffTable++) {

				// A WOFF entry holds tag, offset, compressed length, original length and checksum.
				// The sfnt entry written below reorders these to tag, checksum, new offset and
				// original length.
				int sfntTag = in.readInt();
				int sfntOffset = in.readInt();
				int sfntCompLen = in.readInt();
				int sfntOrigLength = in.readInt();
				int sfntCheckSum = in.readInt();

				out.writeInt(sfntTag);
				out.writeInt(sfntCheckSum);
				out.writeInt(dataOffsetStart);
				out.writeInt(sfntOrigLength);

				try {
					// One Inflater is reset for each table and released by end() after the loop.
					inflater.reset();
					inflater.setInput(data, sfntOffset, sfntCompLen);
					inflater.inflate(output, dataOffsetStart, sfntOrigLength);
				} catch (DataFormatException ex) {
					// In this case we assume that the stream is not flate compressed.
					System.arraycopy(data, sfntOffset, output, dataOffsetStart, sfntCompLen);
				}

				dataOffsetStart += sfntOrigLength;

				// Pads each table start to four bytes; for example, an offset of 172 plus a
				// 45-byte table gives 217, which is padded to 220.
				if (dataOffsetStart % 4 != 0) {
					dataOffsetStart += (4 - (dataOffsetStart % 4));
				}
			}

			inflater.end();

			out.close();

			return output;

		} catch (Exception ex) {
			// Malformed data is returned unchanged.
			return data;
		}

	}

	private boolean hasNoSource() {
		return (sourceName == null && sourceUrl == null);
	}

	/**
	 * For example, size 12 with bold requested on a rule that does not declare bold, and italic
	 * not requested, gives the URL followed by "-_-_-12.0-_-_-true-_-_-false".
	 */
	private String buildCacheKey(float size, boolean bold, boolean italic) {
		return sourceUrl + "-_-_-" + size + "-_-_-" + needsSyntheticBold(bold) + "-_-_-" + needsSyntheticItalic(italic);
	}

	private boolean needsSyntheticBold(boolean bold) {
		return (!config.isBold() && bold);
	}

	private boolean needsSyntheticItalic(boolean italic) {
		return (!config.isItalic() && italic);
	}

	public String getSourceUrl() {
		return sourceUrl;
	}

	public String getSourceName() {
		return sourceName;
	}

	/**
	 * True when the rule declares bold or the font itself is bold.
	 */
	public boolean isBoldStyle(Font font) {
		return config.isBold() || font.isBold();
	}

	public boolean isItalicStyle(Font font) {
		return config.isItalic() || font.isItalic();
	}

	public String getFamilyName() {
		return config.getFontFamily();
	}

	/**
	 * Returns the stream's internal array itself rather than a copy, so later writes show up in
	 * the returned array.
	 */
	private static final class BufferAccessStream extends ByteArrayOutputStream {

		public BufferAccessStream(int size) {
			super(size);
		}

		public byte[] getBuffer() {
			return buf;
		}
	}

}// end class
