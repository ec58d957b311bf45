package com.dallator.util.font;

import com.ibm.icu.lang.UCharacter;
import com.dallator.kreative.bitsnpicas.truetype.CbdtEntryFormat17;
import com.dallator.kreative.bitsnpicas.truetype.CbdtEntryFormat18;
import com.dallator.kreative.bitsnpicas.truetype.CbdtEntryFormat19;
import com.dallator.kreative.bitsnpicas.truetype.CmapTable;
import com.dallator.kreative.bitsnpicas.truetype.EbdtEntry;
import com.dallator.kreative.bitsnpicas.truetype.EbdtTable;
import com.dallator.kreative.bitsnpicas.truetype.EblcBitmapSize;
import com.dallator.kreative.bitsnpicas.truetype.EblcGlyphIdOffsetPair;
import com.dallator.kreative.bitsnpicas.truetype.EblcIndexSubtable;
import com.dallator.kreative.bitsnpicas.truetype.EblcIndexSubtable2;
import com.dallator.kreative.bitsnpicas.truetype.EblcIndexSubtable5;
import com.dallator.kreative.bitsnpicas.truetype.EblcTable;
import com.dallator.kreative.bitsnpicas.truetype.GlyfTable;
import com.dallator.kreative.bitsnpicas.truetype.HeadTable;
import com.dallator.kreative.bitsnpicas.truetype.HheaTable;
import com.dallator.kreative.bitsnpicas.truetype.HmtxTable;
import com.dallator.kreative.bitsnpicas.truetype.HmtxTableEntry;
import com.dallator.kreative.bitsnpicas.truetype.MaxpTable;
import com.dallator.kreative.bitsnpicas.truetype.NameTable;
import com.dallator.kreative.bitsnpicas.truetype.NameTableEntry;
import com.dallator.kreative.bitsnpicas.truetype.Os2Table;
import com.dallator.kreative.bitsnpicas.truetype.PostTable;
import com.dallator.kreative.bitsnpicas.truetype.SbitBigGlyphMetrics;
import com.dallator.kreative.bitsnpicas.truetype.SbitSmallGlyphMetrics;
import com.dallator.kreative.bitsnpicas.truetype.SbixEntry;
import com.dallator.kreative.bitsnpicas.truetype.SbixSubtable;
import com.dallator.kreative.bitsnpicas.truetype.SbixTable;
import com.dallator.kreative.bitsnpicas.truetype.SvgTable;
import com.dallator.kreative.bitsnpicas.truetype.SvgTableEntry;
import com.dallator.kreative.bitsnpicas.truetype.TrueTypeFile;
import com.dallator.xml.core.view.image.SvgLoader;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class AbstractBitmapFont {

	/**
	 * The constructor only ever selects SBIX, CBDT or SVG; COLR has no loader, so it is never the
	 * active kind.
	 */
	public static enum GlyphTableType {

		/** Color Bitmap Data (CBDT) */
		CBDT,		
		/** Standard Bitmap Graphics (sbix) */
		SBIX,		
		/** Color Table (COLR/CPAL) */
		COLR,		
		/** SVG with OpenType */
		SVG

	}

	/**
	 * Raw glyf bounding-box values xMin and yMin in font units, read by readGlyphMetrics and later
	 * scaled to strike pixels by loadSbixGlyph.
	 */
	private static class GlyphMetrics {
		public int bearingX;
		public int bearingY;
	}

	/**
	 * One loaded glyph. It holds either image bytes or an SVG document, with the other one null,
	 * plus an advance and bearings already in ppem pixel units.
	 */
	private class GlyphImage {
		private final byte[] imageData;
		private final Document doc;
		private final float advance;
		private final float bearingXValue;
		private final float bearingYValue;
		public GlyphImage(
				float advance, float bearingX, float bearingY, 
				byte[] imageData
		) {
			this.advance   = advance;
			this.bearingXValue  = bearingX;
			this.bearingYValue  = bearingY;
			this.imageData = imageData;
			this.doc       = null;
		}
		public GlyphImage(
				float advance, float bearingX, float bearingY, 
				Document doc
		) {
			this.advance   = advance;
			this.bearingXValue  = bearingX;
			this.bearingYValue  = bearingY;
			this.imageData = null;
			this.doc       = doc;
		}
		public float getAdvance() {
			return advance;
		}
		public float getBearingX() {
			return bearingXValue;
		}
		public float getBearingY() {
			return bearingYValue;
		}
		public byte[] getImageData() {
			return imageData;
		}
		public Document getDocument() {
			return doc;
		}
	}


	/**
	 * Sparse array indexed directly by glyph index, so lookups are constant time; entries are
	 * never evicted or replaced once set.
	 */
	private class GlyphCache {

		private static final int INITIAL_CAPACITY = 64;

		private GlyphImage[] slots = new GlyphImage[INITIAL_CAPACITY];

		public GlyphCache() {}

		/**
		 * Puts a new GlyphImage at the given glyphIndex iff no such entry exists.
		 * If an entry exists at that position, it is not replaced.
		 * 
		 * @param advance    horizontal advance of the glyph
		 * @param bearingX   horizontal bearing of the glyph
		 * @param bearingY   vertical bearing of the glyph
		 * @param imageData  bitmap data of the glyph, used if doc is null
		 * @param doc        SVG document of the glyph, or null
		 * @param glyphIndex position within the cache, mostly synonymous with the glyph index in the font
		 * 
		 * @return the (new) cached value for the requested glyphIndex
		 */
		public GlyphImage put(float advance, float bearingX, float bearingY, byte[] imageData, Document doc, int glyphIndex) {
			GlyphImage cachedGlyphImage = get(glyphIndex);
			if(cachedGlyphImage != null) {
				return cachedGlyphImage;
			}
			GlyphImage newGlyphImage = (doc != null)
					? new GlyphImage(advance, bearingX, bearingY, doc)
					: new GlyphImage(advance, bearingX, bearingY, imageData);
			// The array grows only on writes; get treats any index past the end as empty, so reads
			// never resize it.
			ensureCapacity(glyphIndex);
			slots[glyphIndex] = newGlyphImage;
			return newGlyphImage;
		}

		/**
		 * Returns the GlyphImage for the given glyph index. If there is not yet
		 * a GlyphImage for the given glyph index, returns null.
		 * @param glyphIndex the glyph index to return a image for
		 * @return a GlyphImage for the given glyph index, or null if there is
		 * no such data known
		 */
		public GlyphImage get(int glyphIndex) {
			if(glyphIndex >= slots.length) {
				return null;
			}
			return slots[glyphIndex];
		}

		private void ensureCapacity(int glyphIndex) {
			if(glyphIndex >= slots.length) {
				// Doubles from the current length until the index fits: with 64 slots and index
				// 200, next goes 128 then 256.
				int next = 2 * slots.length;
				while (next < glyphIndex + 1) {
					next *= 2;  // grow to accommodate the requested index with margin
				}
				slots = Arrays.copyOf(slots, next);
			}
		}
	}

	/**
	 * Windows language ID for US English, preferred by readNameRecord.
	 */
	private static final int ENGLISH_LANG_ID   = 1033;
	@SuppressWarnings("unused")
	private static final boolean ENABLED = true;

	/**
	 * Shared with copies made by the copy constructor, so glyphs loaded through one instance are
	 * reused by the other.
	 */
	private final GlyphCache glyphCache;
	/**
	 * Created lazily by svgDocumentFor; maps the last glyph id of a multi-glyph SVG entry to its
	 * parsed, viewBox-adjusted document.
	 */
	private HashMap<Integer, Document> documentCache;

	private final byte[] fontData;

	private final int glyphCount;
	private final HheaTable hheaTable;
	private final Os2Table os2Table;
	private final CmapTable cmapTable;
	private final HmtxTable hmtxTable;

	private final HeadTable headTable;
	private final PostTable postTable;

	private final NameTable nameTable;
	private final GlyfTable glyfTable;

	private final EbdtTable ebdtTable;
	private final EblcTable eblcTable;
	private final SbixTable sbixTable;
	private final SvgTable  svgTable;

	/**
	 * Null when the font has none of sbix, CBDT with CBLC, or SVG; then no glyph loads and
	 * ppemX/ppemY stay 0.
	 */
	private final GlyphTableType kind;

	/**
	 * Pixel size in which glyph advances and bearings are expressed; the scaled methods divide by
	 * it to convert to the requested size.
	 */
	protected final int ppemX;
	protected final int ppemY;

	private final int unitsPerEm;
	/**
	 * Advance used for glyphs that fail to load; zero unless the post table marks the font
	 * fixed-pitch.
	 */
	private final float defaultAdvance;
	private final String familyName;
	private final String displayNameCopy;

	public AbstractBitmapFont(byte[] fontData) {
		this.fontData = fontData;
		TrueTypeFile truetypeFile = new TrueTypeFile();

		GlyphTableType glyphTableType = null;

		try {
			truetypeFile.decompile(this.fontData);
		} catch (IOException e) {
			// TODO log
		}

		// Table tags are four characters, hence the trailing space in "SVG ".
		sbixTable = (SbixTable)truetypeFile.getByTableName("sbix");
		ebdtTable = (EbdtTable)truetypeFile.getByTableName("CBDT");
		eblcTable = (EblcTable)truetypeFile.getByTableName("CBLC");
		svgTable  = (SvgTable)truetypeFile.getByTableName("SVG ");

		// sbix wins over CBDT, which wins over SVG; CBDT is chosen only when both its data table
		// and its location table are present.
		if (sbixTable != null)  glyphTableType = GlyphTableType.SBIX;
		else if (ebdtTable != null && eblcTable != null)  glyphTableType = GlyphTableType.CBDT;
		else if (svgTable != null)  glyphTableType = GlyphTableType.SVG;
		kind = glyphTableType;

		hheaTable = (HheaTable)truetypeFile.getByTableName("hhea");
		os2Table  = (Os2Table)truetypeFile.getByTableName("OS/2");
		hmtxTable = (HmtxTable)truetypeFile.getByTableName("hmtx");
		glyfTable = (GlyfTable)truetypeFile.getByTableName("glyf");

		cmapTable = (CmapTable)truetypeFile.getByTableName("cmap");
		headTable = (HeadTable)truetypeFile.getByTableName("head");
		postTable = (PostTable)truetypeFile.getByTableName("post");

		nameTable = (NameTable)truetypeFile.getByTableName("name");
		MaxpTable maxpTable = (MaxpTable)truetypeFile.getByTableName("maxp");	    
		glyphCount = maxpTable.numGlyphs;

		// Must be created before the CBDT branch below calls getGlyphAdvance, which loads and
		// caches a glyph while the constructor is still running.
		glyphCache   = new GlyphCache();

		// Both names come from name ID 1, so the full name and the PostScript name equal the
		// family name.
		familyName      = readNameRecord(ENTRY_ID_FAMILY_NAME);
		displayNameCopy = readNameRecord(ENTRY_ID_FAMILY_NAME);

		// TODO tweak metrics for sbix
		unitsPerEm = headTable.unitsPerEm;
		float   defaultAdvance = 0.0f;

		int ppemY = 0;
		int ppemX = 0;

		if (kind == GlyphTableType.CBDT) {

			// Only the first strike is used, here and in loadBitmapGlyph.
			EblcBitmapSize bitmapSize = eblcTable.get(0);
			// For a fixed-pitch font, the advance of the first glyph covered by the first index
			// subtable stands for all glyphs. The defaultAdvance field is still 0 at this point,
			// so a failed load yields 0.
			defaultAdvance = postTable.fixedPitch == 0 
					? 0 : getGlyphAdvance(bitmapSize.get(0).header.firstGlyphIndex);
			ppemY = bitmapSize.ppemY;
			ppemX = bitmapSize.ppemY;
		} 
		else if (kind == GlyphTableType.SBIX) {

			ppemY = sbixTable.get(0).ppem;
			ppemX = sbixTable.get(0).ppem; // TODO read from font metrics
			// The hmtx width is scaled to strike pixels: advanceWidth 1200 with ppem 64 and
			// unitsPerEm 2048 gives 37.5.
			defaultAdvance = postTable.fixedPitch == 0 
					? 0 : hmtxAdvance(cmapTable.getGlyphIndex(0), ppemX, 0); // assume the glyph mapped to code point 0 has a uniform advance
		} 
		else if (kind == GlyphTableType.SVG) {

			// SVG glyphs use font units as their "pixels", so hmtxAdvance returns the raw
			// advanceWidth unchanged.
			ppemY = headTable.unitsPerEm;
			ppemX = headTable.unitsPerEm; // TODO read from font metrics
			defaultAdvance = postTable.fixedPitch == 0 
					? 0 : hmtxAdvance(cmapTable.getGlyphIndex(0), ppemX, 0); // assume the glyph mapped to code point 0 has a uniform advance
		}
		this.defaultAdvance = defaultAdvance;
		this.ppemX = ppemX;
		this.ppemY = ppemY;
	}

	/**
	 * Creates a second view over the same parsed font that shares its tables, font bytes and glyph
	 * cache. documentCache is shared only if it already existed; otherwise each instance creates
	 * its own later.
	 */
	protected AbstractBitmapFont(AbstractBitmapFont other) {
		this.glyphCache = other.glyphCache;
		this.documentCache = other.documentCache;	
		this.fontData = other.fontData;
		this.glyphCount = other.glyphCount;
		this.hheaTable = other.hheaTable;
		this.os2Table = other.os2Table;
		this.cmapTable = other.cmapTable;
		this.hmtxTable = other.hmtxTable;
		this.headTable = other.headTable;
		this.postTable = other.postTable;
		this.nameTable = other.nameTable;
		this.glyfTable = other.glyfTable;
		this.ebdtTable = other.ebdtTable;
		this.eblcTable = other.eblcTable;
		this.sbixTable = other.sbixTable;
		this.svgTable = other.svgTable;
		this.kind = other.kind;
		this.ppemX = other.ppemX;
		this.ppemY = other.ppemY;
		this.unitsPerEm = other.unitsPerEm;
		this.defaultAdvance = other.defaultAdvance;
		this.familyName = other.familyName;
		this.displayNameCopy = other.displayNameCopy;
	}

	protected GlyphTableType getKind() {
		return kind;
	}

	public byte[] getFontData() {
		return fontData;
	}

	public String getFamilyName() {
		return familyName;
	}

	/**
	 * Returns the full name of the font, read from the same name record as the
	 * {@link #getFamilyName() family name}.
	 * 
	 * @return this font's full name
	 */
	public String getFullName() {

		return displayNameCopy;
	}

	/**
	 * Returns the PostScript name of this font, which is this font's
	 * {@link #getFullName() full name}.
	 * 
	 * @return this font's PostScript name
	 */
	public String getPostScriptName() {

		return getFullName();
	}

	/**
	 * Font-unit metrics are scaled linearly by size/unitsPerEm: xHeight 1000 at unitsPerEm 2048
	 * and size 16 gives 7.8125.
	 */
	public float getXHeight(float size) {
		return size * os2Table.xHeight / unitsPerEm; // OS/2 sxHeight
	}

	public float getCapHeight(float size) {
		return size * os2Table.capHeight / unitsPerEm; // OS/2 sCapHeight
	}

	public float getAscent2(float size) {
		return (size * hheaTable.ascent) / unitsPerEm; // hhea ascent
	}

	public float getDescent2(float size) {
		return size * hheaTable.descent / unitsPerEm; // hhea descent
	}

	public float getLineGap(float size) {
		return size * hheaTable.lineGap / unitsPerEm; // hhea lineGap
	}

	public float getUnderlinePosition(float size) {
		return size * (postTable.underlinePosition  - getUnderlineThickness2(size) / 2.0f) / unitsPerEm;
		// y offset from baseline
	}
	public float getUnderlineThickness2(float size) {
		return size * postTable.underlineThickness / unitsPerEm; // post underlineThickness
	}

	public float getStrikeoutPosition(float size) {
		return size * os2Table.strikeoutPosition / unitsPerEm;
	}
	public float getStrikeoutWidth(float size) {
		return size * os2Table.strikeoutWidth / unitsPerEm; // line thickness
	}

	/**
	 * Glyph index 0 is taken as "no glyph", the same rule toGlyphIds uses to drop code points.
	 */
	public boolean canDisplay2(int codepoint) {
		int glyphId = glyphIndexOf(codepoint);
		return glyphId != 0;
	}

	public float getScaledAdvance(int codepoint, float size) {
		// Advances are in strike pixels, so an advance of 68 in a 136-pixel strike drawn at size
		// 20 becomes 10.
		return  getAdvance(codepoint) * size / ppemX; // TODO assumes square pixels; correct, if not the case!
	}

	public float measureTextScaled(String string, float size) {

		// measureText sums into an int, so the width is truncated to whole strike pixels before
		// scaling.
		final float unscaledWidth = measureText(string);

		return unscaledWidth * size / ppemX; // TODO assumes square pixels; correct, if not the case!
	}

	/**
	 * Each compound addition truncates to int: two advances of 37.5 give 37 and then 74, not 75.
	 */
	public int measureText(String string) {
		int width = 0;
		for (int gi : toGlyphIds(string)) {
			width += getGlyphAdvance(gi);
		}
		return width;
	}

	public float getAdvance(int codepoint) {

		int glyphId = glyphIndexOf(codepoint);
		return getGlyphAdvance(glyphId);
	}

	/**
	 * Loading the glyph here also fills the cache, so measuring text prepares the glyphs for later
	 * drawing.
	 */
	public float getGlyphAdvance(int glyphIndex) {

		GlyphImage glyphImage = loadGlyph(glyphIndex);
		return advanceOf(glyphImage, glyphIndex);
	}

	@SuppressWarnings("null")
	public void drawText(Graphics2D g, String text, float x, float y, float size) {

		for (int glyphIndex : toGlyphIds(text)) {

			// glyphImage may be null for glyphs that fail to load; the pen still moves by
			// defaultAdvance, or by 0 for glyph 1.
			GlyphImage glyphImage = loadGlyph(glyphIndex);
			byte[]            data          = null;
			Document          doc           = null;
			float             advance       = advanceOf(glyphImage, glyphIndex);

			if (glyphImage != null) {
				data    = glyphImage.getImageData();
				doc     = glyphImage.getDocument();
			}

			if (data != null || doc != null) {

				// Reached only with a non-null glyphImage, since data and doc are taken from it.
				float bx = glyphImage.getBearingX();
				float by = glyphImage.getBearingY();

				// The order matters: first move to the pen, then scale strike pixels to size, then
				// offset by the bearings in pixel units. bearingY is negated because it is
				// measured upward, while Java2D y grows downward.
				AffineTransform in = g.getTransform();
				in.translate(x, y);
				in.scale((double) size / ppemX, (double) size / ppemY);
				in.translate(bx, -by); 

				// Snapshots the caller's transform and hints so that anything drawGlyph changes is
				// undone before the next glyph.
				final AffineTransform ex = g.getTransform(); // extern transform copy
				final RenderingHints rh = g.getRenderingHints();

				drawGlyph(data, doc, g, in, glyphIndex);

				g.setTransform(ex);
				g.setRenderingHints(rh);
			}

			// Horizontal movement is scaled by ppemX only, independent of ppemY.
			x += (double) advance * size / ppemX;
		}		
	}

	/**
	 * Subclasses paint one glyph here. Exactly one of png and doc is non-null; the graphics
	 * parameter is the target and the transform parameter is the composed glyph transform.
	 * drawText restores the transform and rendering hints afterwards.
	 */
	protected abstract void drawGlyph(byte[] png, Document doc, Graphics2D in, AffineTransform ex, int glyphIndex);

	protected ArrayList<Integer> toGlyphIds(String str) {
		final ArrayList<Integer> gids = new ArrayList<>();
		int codepoint;
		// Steps by code point, so a surrogate pair yields one glyph lookup and advances i by 2.
		for (int i = 0; i < str.length(); i += UCharacter.charCount(codepoint)) {
			codepoint = UCharacter.codePointAt(str, i);
			int glyphIndex = glyphIndexOf(codepoint);
			// code points without a glyph are skipped
			if (glyphIndex != 0) {
				gids.add(glyphIndex);
			} 
		}
		return gids;
	}

	private float advanceOf(GlyphImage glyphImage, int glyphIndex) {
		// Glyph index 1 always reports zero advance, whether or not it has an image.
		if(glyphIndex == 1) {
			return 0;
		}
		return glyphImage != null 
				? glyphImage.getAdvance() 
						: defaultAdvance;
	}

	private int glyphIndexOf(int codepoint) {
		return cmapTable.getGlyphIndex(codepoint);
	}

	/**
	 * The hmtx advance converted from font units to ppem pixels, or fallback when the glyph has no
	 * hmtx entry.
	 */
	private float hmtxAdvance(int glyphIndex, int ppem, float fallback) {
		// Indices outside the hmtx entries return the fallback rather than throwing.
		if (glyphIndex >= 0 && glyphIndex < hmtxTable.size()) {
			HmtxTableEntry hmtxEntry = hmtxTable.get(glyphIndex);
			if (hmtxEntry != null) {
				// Example: advanceWidth 1200, ppem 64 and unitsPerEm 2048 give 37.5.
				return (float) hmtxEntry.advanceWidth * ppem / headTable.unitsPerEm;
			}
		}
		return fallback;
	}

	private GlyphImage loadGlyph(int glyphIndex) {

		// Rejecting out-of-range indices here keeps negative or oversized indices away from
		// GlyphCache.
		if (glyphIndex < 0 || glyphIndex >= glyphCount)  return null;
		GlyphImage glyphImage = glyphCache.get(glyphIndex);
		// Loaders that return null cache nothing, so a missing CBDT or sbix glyph is looked up
		// again on every call; SVG glyphs without a document are cached.
		if (glyphImage != null)  return glyphImage;

		// TODO handle COLR

		if (kind == GlyphTableType.CBDT) {
			return loadBitmapGlyph(glyphIndex);
		} 
		else if (kind == GlyphTableType.SBIX) {
			return loadSbixGlyph(glyphIndex);
		} 
		else if (kind == GlyphTableType.SVG) {
			return loadSvgGlyph(glyphIndex);
		} 
		return null;
	}

	/**
	 * Resolves glyph, then index subtable, then offset pair, then CBDT entry. Metrics come from
	 * the entry for formats 17 and 18, or from the index subtable for format 19, whose entries
	 * carry none.
	 */
	private GlyphImage loadBitmapGlyph(int glyphIndex) {

		EblcBitmapSize bitmapSize = eblcTable.get(0);
		EblcIndexSubtable indexSubtable = findIndexSubtable(bitmapSize, glyphIndex);
		if (indexSubtable == null)  return null;
		EblcGlyphIdOffsetPair[] glyphIdOffsetPairs = indexSubtable.getGlyphIdOffsetPairs();
		// Offset pairs are indexed relative to the subtable's first glyph: first glyph 10 and
		// glyph 13 give pair 3.
		int pairIndex = glyphIndex - indexSubtable.header.firstGlyphIndex;
		if (glyphIdOffsetPairs == null || pairIndex < 0 || pairIndex >= glyphIdOffsetPairs.length)  return null;
		EblcGlyphIdOffsetPair glyphIdOffset = glyphIdOffsetPairs[pairIndex];
		if (glyphIdOffset == null)  return null;
		EbdtEntry ebdtEntry = ebdtTable.get(glyphIdOffset.offset);
		// Format 17 carries small metrics and format 18 big metrics; only the horizontal values
		// are used.
		if (ebdtEntry instanceof CbdtEntryFormat17) {

			CbdtEntryFormat17 fmt = (CbdtEntryFormat17)ebdtEntry;
			SbitSmallGlyphMetrics metrics = fmt.glyphMetrics;
			return glyphCache.put(
					metrics.advance, metrics.bearingX, metrics.bearingY, 
					fmt.imageData, 
					null, 
					glyphIndex);
		} 
		else if (ebdtEntry instanceof CbdtEntryFormat18) {
			CbdtEntryFormat18 fmt = (CbdtEntryFormat18)ebdtEntry;
			SbitBigGlyphMetrics metrics = fmt.glyphMetrics;
			return glyphCache.put(
					metrics.horiAdvance, metrics.horiBearingX, metrics.horiBearingY, 
					fmt.imageData, 
					null, 
					glyphIndex);
		} 
		else if (ebdtEntry instanceof CbdtEntryFormat19) {

			CbdtEntryFormat19 fmt = (CbdtEntryFormat19)ebdtEntry;

			if (indexSubtable instanceof EblcIndexSubtable2) {
				EblcIndexSubtable2 fmt2 = (EblcIndexSubtable2)indexSubtable;
				return glyphCache.put(
						fmt2.bigMetrics.horiAdvance, fmt2.bigMetrics.horiBearingX, fmt2.bigMetrics.horiBearingY, 
						fmt.imageData, 
						null, 
						glyphIndex);
			} 
			else if (indexSubtable instanceof EblcIndexSubtable5) {
				EblcIndexSubtable5 fmt5 = (EblcIndexSubtable5)indexSubtable;
				return glyphCache.put(
						fmt5.bigMetrics.horiAdvance, fmt5.bigMetrics.horiBearingX, fmt5.bigMetrics.horiBearingY, 
						fmt.imageData, 
						null, 
						glyphIndex);
			}
		}
		// Other entry formats, or format 19 under other index subtable types, produce no glyph.
		return null;	
	}

	/**
	 * Strikes are tried in table order, and the first one with a non-empty image for the glyph
	 * wins. The advance always comes from hmtx scaled to ppemX, whichever strike supplies the
	 * image.
	 */
	private GlyphImage loadSbixGlyph(int glyphIndex) {

		float advance = hmtxAdvance(glyphIndex, ppemX, defaultAdvance); // TODO defaultAdvance crucial here for adjacent text fragments?

		for(SbixSubtable sbi : sbixTable){

			if(glyphIndex < sbi.size()) {

				SbixEntry sbixEntry = sbi.get(glyphIndex);
				if(sbixEntry.imageData != null && sbixEntry.imageData.length > 0) {

					// glyf xMin/yMin are added to the sbix origin offset after scaling to pixels:
					// xMin 100 at ppem 64 and unitsPerEm 2048 adds 3.125.
					GlyphMetrics metrics = readGlyphMetrics(glyfTable.get(glyphIndex));

					// offset also depends on bearings
					float offsetX = sbixEntry.offsetX + (float) metrics.bearingX * ppemX / headTable.unitsPerEm;
					float offsetY = sbixEntry.offsetY + (float) metrics.bearingY * ppemY / headTable.unitsPerEm;

					return glyphCache.put(
							advance, offsetX, offsetY, 
							sbixEntry.imageData,
							null,
							glyphIndex);
				}
			}
		}
		return null;
	}

	/**
	 * Takes the first SVG entry whose inclusive glyph range contains the glyph. The bearings stay
	 * zero, so placement relies on the viewBox that fitViewBox sets.
	 */
	private GlyphImage loadSvgGlyph(int glyphIndex) {

		float advance = hmtxAdvance(glyphIndex, ppemX, defaultAdvance); // TODO defaultAdvance crucial here for adjacent text fragments?
		float offsetX = 0f; // TODO correct?
		float offsetY = 0f;

		Document doc = null;
		for(SvgTableEntry entry : svgTable){

			if(glyphIndex >= entry.startGlyphID && glyphIndex <= entry.endGlyphID) {

				// TODO check minified option 
				doc = svgDocumentFor(
						entry.svgDocument, 
						glyphIndex, 
						entry.startGlyphID == entry.endGlyphID, 
						entry.endGlyphID);
				// Later entries that also cover the glyph are ignored.
				break;
			}
		}

		// a glyph without SVG document is cached with a null document
		return glyphCache.put(
				advance, offsetX, offsetY, 
				null,
				doc,
				glyphIndex);
	}

	/**
	 * Single-glyph entries (minimized is true) are parsed on every call and never stored;
	 * multi-glyph entries are parsed once and shared, keyed by endGlyphID. A parse failure stores
	 * nothing, so the next glyph of that range tries again.
	 */
	private Document svgDocumentFor(byte[] svgData, int glyphIndex, boolean minimized, int endGlyphID) {
		Document doc = null;

		if(minimized || documentCache == null || !documentCache.containsKey(endGlyphID)) {
			try {
				doc = SvgLoader.parseDocument(svgData, null, null);
			} 
			catch (IOException e) {}

			if(doc == null) {
				return null;
			}

			// The document is adjusted once, before it is cached, so glyphs sharing it never
			// adjust it a second time.
			fitViewBox(doc);

			// documents shared by several glyphs are cached by their last glyph id
			if(!minimized) {
				if(documentCache == null) {
					documentCache = new HashMap<>();
				}
				documentCache.put(endGlyphID, doc);
			}
		}
		else {
			doc = documentCache.get(endGlyphID);
		}
		return doc;
	}

	/**
	 * Rewrites the root's viewBox and style in place. For example, "0 0 64 64" becomes "0.0 -64.0
	 * 64.0 64.0".
	 */
	private void fitViewBox(Document doc) {
		Element root = doc.getDocumentElement();	    	
		if(root == null) {
			return;
		}
		String vb = root.getAttribute("viewBox");			
		// A missing attribute reads as an empty string, which splits into one part and takes the
		// default box. The split is on single whitespace characters, so a double space also gives
		// more than four parts and the defaults.
		String[] sizes = vb.split("\\s");
		
		// Default box: one strike wide and tall, spanning from -ppemY down to the baseline at 0.
		float x = 0;
		float y = -ppemY;
		float w = ppemX;
		float h = ppemY;
		
		if(!(sizes.length != 4 || sizes[0] == null || sizes[1] == null || sizes[2] == null || sizes[3] == null)){
			try {			
				x = Float.parseFloat(sizes[0]);
				y = Float.parseFloat(sizes[1]);
				w = Float.parseFloat(sizes[2]);
				h = Float.parseFloat(sizes[3]);				
				
				// shift the box up by its height so that it ends at the baseline
				y -= h; 
			}
			catch (NumberFormatException ignored){
				// Any unparsable number resets all four values, not just the bad one.
				x = 0;
				y = -ppemY;
				w = ppemX;
				h = ppemY;
			}
		}
		
		vb = "" + x + " " + y + " " + w + " " + h;
		root.setAttribute("viewBox", vb);
		
		String style = root.getAttribute("style");	    	
		// A separator is inserted only when the existing style is non-blank and lacks a trailing
		// semicolon.
		if(!style.trim().isEmpty() && !style.trim().endsWith(";")){
			style = style + "; ";
		}

		style = style + "overflow: visible !important;";
		root.setAttribute("style", style);
	}

	/**
	 * Reads the first three big-endian shorts of a glyf record, skipping the contour count and
	 * keeping xMin and yMin. Data shorter than six bytes ends in an IOException, leaving the
	 * unread fields at 0.
	 */
	private GlyphMetrics readGlyphMetrics(byte[] glyfData) {
		GlyphMetrics metrics = new GlyphMetrics();
		try {			
			ByteArrayInputStream is = new ByteArrayInputStream(glyfData);
			DataInputStream dis = new DataInputStream(is);
			
			dis.readShort(); // numberOfContours
			metrics.bearingX = dis.readShort(); // xMin
			metrics.bearingY = dis.readShort(); // yMin
			dis.close();
		} 
		catch (IOException e) {}
		return metrics;
	}

	/**
	 * Binary search over the strike's index subtables, which assumes they are sorted by glyph
	 * range. Downward moves round the midpoint down and upward moves round it up, so a two-element
	 * window still makes progress.
	 */
	private EblcIndexSubtable findIndexSubtable(EblcBitmapSize bitmapSize, int glyphIndex) {

		EblcIndexSubtable firstSubtable   = bitmapSize.get(0);
		EblcIndexSubtable lastSubtable    = bitmapSize.get(bitmapSize.size() - 1);
		// Glyphs outside the overall covered range return null at once.
		if  (glyphIndex < firstSubtable.header.firstGlyphIndex
				||  glyphIndex > lastSubtable.header.lastGlyphIndex)  return null;

		int numSubtables   = bitmapSize.size();
		int lowerBound     = 0;
		int upperBound     = numSubtables - 1;
		int probeIndex     = upperBound / 2;
		boolean  lastUpper = false;
		boolean  lastLower = false;

		// The loop ends once both bounds have failed to move, which happens when the glyph falls
		// in a gap between subtables. With ranges 0-9, 20-29 and 30-39 and glyph 15, the probes go
		// 1, 0, 1 and then null is returned.
		while(!lastUpper || !lastLower) {

			EblcIndexSubtable probeSubtable = bitmapSize.get(probeIndex);
			if(glyphIndex < probeSubtable.header.firstGlyphIndex) {
				lastUpper  = upperBound == probeIndex;
				upperBound = probeIndex;
				probeIndex = (lowerBound + upperBound) / 2;
			}
			else if(glyphIndex > probeSubtable.header.lastGlyphIndex) {
				lastLower  = lowerBound == probeIndex;
				lowerBound = probeIndex;
				probeIndex = (lowerBound + upperBound) / 2 + (lowerBound + upperBound) % 2;
			}
			else return probeSubtable;
		}
		return null; // no matching subtable found
	}

	private static final int ENTRY_ID_FAMILY_NAME = 1;

	/**
	 * Returns the first English record with this name ID; if there is none, the last matching
	 * record in table order, or null when nothing matches.
	 */
	private String readNameRecord(int nameId) {

		String found  = null;
		for (NameTableEntry entry : nameTable) {
			if  (entry.nameID == nameId) {
				found   = entry.getNameString();
				if  (entry.languageID == ENGLISH_LANG_ID)  break;
			}
		}
		return found;
	}
}
