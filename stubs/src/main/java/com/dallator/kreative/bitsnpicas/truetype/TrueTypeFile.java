// Stand-in for the Bits'n'Picas TrueType library (no registry serves it), as AbstractBitmapFont calls it: the font file.
// Reads the table directory of an OpenType/TrueType font and parses the tables that the color bitmap
// font reads (head, hhea, maxp, OS/2, name, post, cmap, hmtx, loca/glyf, CBLC/CBDT, sbix, SVG).
package com.dallator.kreative.bitsnpicas.truetype;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;

public class TrueTypeFile {

	private final HashMap<String, Object> tables = new HashMap<>();

	/** Parses the font; tables it doesn't read are left out. */
	public void decompile(final byte[] data) throws IOException {
		tables.clear();
		try {
			final ByteBuffer font = ByteBuffer.wrap(data);
			final int numTables = font.getShort(4) & 0xFFFF;
			final HashMap<String, ByteBuffer> raw = new HashMap<>();
			for (int i = 0; i < numTables; i++) {
				final int record = 12 + 16 * i;
				final byte[] tag = new byte[4];
				for (int k = 0; k < 4; k++) {
					tag[k] = font.get(record + k);
				}
				final int offset = font.getInt(record + 8);
				final int length = font.getInt(record + 12);
				raw.put(new String(tag, "ISO-8859-1"), slice(font, offset, length));
			}
			final HeadTable head = raw.containsKey("head") ? new HeadTable(raw.get("head")) : null;
			final HheaTable hhea = raw.containsKey("hhea") ? new HheaTable(raw.get("hhea")) : null;
			final MaxpTable maxp = raw.containsKey("maxp") ? new MaxpTable(raw.get("maxp")) : null;
			put("head", head);
			put("hhea", hhea);
			put("maxp", maxp);
			if (raw.containsKey("OS/2")) put("OS/2", new Os2Table(raw.get("OS/2")));
			if (raw.containsKey("post")) put("post", new PostTable(raw.get("post")));
			if (raw.containsKey("name")) put("name", new NameTable(raw.get("name")));
			if (raw.containsKey("cmap")) put("cmap", new CmapTable(raw.get("cmap")));
			if (raw.containsKey("hmtx") && hhea != null && maxp != null) {
				put("hmtx", new HmtxTable(raw.get("hmtx"), hhea.numberOfHMetrics, maxp.numGlyphs));
			}
			if (raw.containsKey("glyf") && raw.containsKey("loca") && head != null && maxp != null) {
				put("glyf", new GlyfTable(raw.get("glyf"), raw.get("loca"), head.indexToLocFormat, maxp.numGlyphs));
			}
			if (raw.containsKey("CBLC")) {
				final EblcTable cblc = new EblcTable(raw.get("CBLC"));
				put("CBLC", cblc);
				if (raw.containsKey("CBDT")) put("CBDT", new EbdtTable(raw.get("CBDT"), cblc));
			}
			if (raw.containsKey("sbix") && maxp != null) put("sbix", new SbixTable(raw.get("sbix"), maxp.numGlyphs));
			if (raw.containsKey("SVG ")) put("SVG ", new SvgTable(raw.get("SVG ")));
		} catch (final RuntimeException e) {
			throw new IOException("Malformed font data: " + e, e);
		}
	}

	private void put(final String name, final Object table) {
		if (table != null) {
			tables.put(name, table);
		}
	}

	/** The parsed table with the given tag, or null. */
	public Object getByTableName(final String name) {
		return tables.get(name);
	}

	static ByteBuffer slice(final ByteBuffer buffer, final int offset, final int length) {
		final ByteBuffer dup = buffer.duplicate();
		dup.position(offset);
		dup.limit(offset + length);
		return dup.slice();
	}

	static byte[] bytes(final ByteBuffer buffer, final int offset, final int length) {
		final byte[] result = new byte[length];
		final ByteBuffer dup = buffer.duplicate();
		dup.position(offset);
		dup.get(result);
		return result;
	}

	static int u16(final ByteBuffer buffer, final int offset) {
		return buffer.getShort(offset) & 0xFFFF;
	}
}
