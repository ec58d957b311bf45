/*
 * Turns a piece of attributed text into paintable pieces (background boxes, decoration lines, text
 * runs and marker shapes) and their combined bounds. layout takes a DecorationLayout request and
 * builds one style record per attribute run. Unless bidi is disabled, it also splits each
 * attribute run by character direction and reverses consecutive right-to-left runs. It then
 * adjusts spacing between neighbouring runs and walks the runs left to right, advancing x by each
 * run's width while the box, line, text and overlay routines append pieces. The request, render
 * context, transform, runs and pieces live in fields that each layout call overwrites, and results
 * go back into the request's shapes and bounds.
 */
package com.dallator.xml.core.view.decoration;

import com.ibm.icu.lang.UCharacter;
import com.dallator.util.ClassNames;
import com.dallator.util.awt.GraphicsUtil;
import com.dallator.util.bidi.BidiHelper;
import com.dallator.util.awt.PixelSnapper;
import com.dallator.util.font.RenderableFont;
import com.dallator.xml.core.util.PaintHandler;
import com.dallator.xml.core.view.css.decoration.FractionalMetricsDetector;
import com.dallator.xml.core.view.css.decoration.LineStyle;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.liststyle.ListItemLayout;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.text.AttributedCharacterIterator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public final class DecoratedTextLayout {

	/**
	 * Keys for the text's attribute map, read by addGlyphRun; the color, style and thickness keys
	 * of a decoration are read only when that decoration is switched on.
	 */
	public static final AttributedCharacterIterator.Attribute underlineColor = new DecorationAttribute("underline_color");
	public static final AttributedCharacterIterator.Attribute underlineStyle = new DecorationAttribute("underline_style");
	public static final AttributedCharacterIterator.Attribute underlineOffset = new DecorationAttribute("underline_offset");
	public static final AttributedCharacterIterator.Attribute underlineThickness = new DecorationAttribute("underline_thickness");
	public static final AttributedCharacterIterator.Attribute underlineBelow = new DecorationAttribute("underline_under");
	public static final AttributedCharacterIterator.Attribute secondaryUnderline = new DecorationAttribute("secondary_underline");
	/**
	 * Compared with equals against the secondaryUnderline attribute, so the secondary underline
	 * applies only when the attribute holds Boolean.TRUE.
	 */
	public static final Boolean secondaryUnderlineOn = Boolean.TRUE;
	public static final AttributedCharacterIterator.Attribute secondaryUnderlineColor = new DecorationAttribute("secondary_underline_color");
	public static final AttributedCharacterIterator.Attribute secondaryUnderlineStyle = new DecorationAttribute("secondary_underline_style");
	public static final AttributedCharacterIterator.Attribute strikethroughColor = new DecorationAttribute("strikethrough_color");
	public static final AttributedCharacterIterator.Attribute strikethroughStyle = new DecorationAttribute("strikethrough_style");
	public static final AttributedCharacterIterator.Attribute strikethroughThickness = new DecorationAttribute("strikethrough_thickness");
	public static final AttributedCharacterIterator.Attribute overline = new DecorationAttribute("overline");
	/**
	 * Compared with equals against the overline attribute, so the overline applies only when the
	 * attribute holds Boolean.TRUE.
	 */
	public static final Boolean overlineOn = Boolean.TRUE;
	public static final AttributedCharacterIterator.Attribute overlineColor = new DecorationAttribute("overline_color");
	public static final AttributedCharacterIterator.Attribute overlineStyle = new DecorationAttribute("overline_style");
	public static final AttributedCharacterIterator.Attribute overlineThickness = new DecorationAttribute("overline_thickness");
	public static final AttributedCharacterIterator.Attribute overlayDescriptor = new DecorationAttribute("overlay_descriptor");
	public static final AttributedCharacterIterator.Attribute intendedFont = new DecorationAttribute("intended_font");
	public static final AttributedCharacterIterator.Attribute underlineFont = new DecorationAttribute("underline_font");
	public static final AttributedCharacterIterator.Attribute strikethroughFont = new DecorationAttribute("strikethrough_font");
	public static final AttributedCharacterIterator.Attribute overlineFont = new DecorationAttribute("overline_font");
	public static final float wiggleAmplitude = 0.1f;
	/**
	 * Shared zero-length result that takePieces returns when a layout produced no pieces.
	 */
	private static final DecorationShape emptyPieces[] =
		new DecorationShape[0];
	final ViewRoot viewContext;
	final PixelSnapper transformer;
	/**
	 * Gates the request's per-glyph flag: layout takes request.perGlyph only when this is true.
	 */
	private boolean hinted;
	private boolean scaled;
	private boolean bidiDisabled;
	private boolean strict;
	/**
	 * One style record per laid-out run, in visual order once buildRuns has reversed the
	 * right-to-left runs.
	 */
	private final ArrayList<DecorationStyle> runs = new ArrayList<>();
	/**
	 * Collects the characters of the current attribute run until the next run start flushes them.
	 */
	private final StringBuilder pendingText = new StringBuilder();
	/**
	 * Pieces appended in paint-list order during layOutDecorations, then copied out by takePieces.
	 */
	private final ArrayList<DecorationShape> pieces = new ArrayList<>();
	/**
	 * Scratch buffer for getGlyphPositions with two entries: x and y of a glyph, then x and y of
	 * the next glyph.
	 */
	private final float extents[] = new float[4];
	/**
	 * Set at the start of each layout call and read by the helpers below for the rest of that
	 * call.
	 */
	DecorationLayout request;
	FontRenderContext renderContext;
	AffineTransform transform;
	/**
	 * Per-glyph placement for the current call; false whenever hinting is off.
	 */
	private boolean perGlyph;
	private final BoxPainter baseDecorator;
	private final LinePainter underlineDecorator;
	private final LinePainter secondaryUnderlineDecorator;
	private final LinePainter strikethroughDecorator;
	private final LinePainter overlineDecorator;
	/**
	 * Created on the first createTexturePaint call.
	 */
	private WavePatternCache textureCache;
	
	/**
	 * Builds one painter per decoration; each gets this object, and only the secondary underline
	 * painter gets a fixed line style, WIGGLY.
	 */
	public DecoratedTextLayout(ViewRoot viewContext, PixelSnapper transformer) {
		this.viewContext = viewContext;
		this.transformer = transformer;
		baseDecorator = new BoxPainter(this);
		underlineDecorator = new LinePainter(this, DecorationType.UNDERLINE, null);
		secondaryUnderlineDecorator = new LinePainter(this, DecorationType.SECONDARY_UNDERLINE, LineStyle.WIGGLY);
		strikethroughDecorator = new LinePainter(this, DecorationType.STRIKETHROUGH, null);
		overlineDecorator = new LinePainter(this, DecorationType.OVERLINE, null);
	}
	
	/** Whether text may position its characters one by one (set by the converter, read by TextProperties). */
	private boolean overflowEnabled;

	public void setOverflowEnabled(boolean overflowEnabled) {
		this.overflowEnabled = overflowEnabled;
	}

	public boolean isEnabled() {
		return overflowEnabled;
	}

	/**
	 * A Color counts as visible only with alpha above 0; any other non-null Paint counts as
	 * visible.
	 */
	public boolean isPaintVisible(Paint paint) {
		if (paint instanceof Color) {
			return ((Color)paint).getAlpha() > 0;
		} else {
			return paint != null;
		}
	}

	public void setHinted(boolean newValue) {
		hinted = newValue;
	}

	public boolean isHinted() {
		return hinted;
	}

	public void setScaled(boolean newValue) {
		scaled = newValue;
	}

	public boolean isScaled() {
		return scaled;
	}

	public void setBidiDisabled(boolean newValue) {
		bidiDisabled = newValue;
	}

	public boolean isBidiDisabled() {
		return bidiDisabled;
	}
	
	public boolean isStrict() {
		return strict;
	}
	
	public void setStrict(boolean newValue) {
		strict = newValue;
	}
	
	public DecorationLayout createLayoutState() {
		return new DecorationLayout(this);
	}
	
	/**
	 * Resets all per-call state before building, so pieces and runs from an earlier call never
	 * leak into this request.
	 */
	void layout(DecorationLayout request) {
		this.request = request;
		this.renderContext = request.fontRenderContext;
		this.transform = request.transform;
		this.perGlyph = isHinted() ? request.perGlyph : false;

		runs.clear();
		pendingText.setLength(0);
		pieces.clear();
		buildRuns();
		// A text of trailing whitespace alone, removed at a line end, has no runs and paints nothing.
		if (!runs.isEmpty()) {
			layOutDecorations();
		}

		request.shapes = takePieces();
		request.bounds = computeBounds();
	}

	/**
	 * Groups characters by attribute run, so each addRunsForText call gets text that shares one
	 * attribute map.
	 */
	private void buildRuns() {
		AttributedCharacterIterator iterator = request.text.getIterator();
		Map<AttributedCharacterIterator.Attribute, Object> styles = null;
		// With the last whitespace removed, the text ends before its trailing whitespace run.
		int end = iterator.getEndIndex();
		if (request.removeLastWhitespace) {
			// Walks back from the last character. For "ab  " with begin index 0, end moves to 3
			// and then 2 before 'b' stops the scan; an all-whitespace text ends up with end equal
			// to its begin index, so the loop below appends nothing.
			for (char c = iterator.last(); c != AttributedCharacterIterator.DONE && Character.isWhitespace(c); c = iterator.previous()) {
				end = iterator.getIndex();
			}
		}
		
		for (char current = iterator.first();
			current != AttributedCharacterIterator.DONE && iterator.getIndex() < end;
			current = iterator.next()
		) {
			// The first character always sits at a run start, so styles is set before anything is
			// appended.
			if (iterator.getIndex() == iterator.getRunStart()) {
				if (pendingText.length() > 0) {
					addRunsForText(pendingText.toString(), styles);
					pendingText.setLength(0);
				}
				styles = iterator.getAttributes();
			}
			pendingText.append(current);
		}
		
		// Flushes the final attribute run, which no later run start would trigger.
		if (pendingText.length() > 0) {
			addRunsForText(pendingText.toString(), styles);
		}
		
		// Reversal runs after all runs exist, because a right-to-left sequence can span several
		// attribute runs.
		if (!isBidiDisabled()) {
			reverseRtlRuns();
		}
		
		// Kerning comes after reordering, so it pairs runs that end up next to each other
		// visually.
		adjustKerning();
	}

	private void addRunsForText(String textString, Map<AttributedCharacterIterator.Attribute, Object> styles) {
		if (isBidiDisabled()) {
			addGlyphRun(textString, styles);
		} else {
			// A Boolean TRUE run direction, the value TextAttribute uses for right-to-left, makes
			// the whole text count as reversed.
			Object runDirection = styles.get(TextAttribute.RUN_DIRECTION);
			boolean textReversed =
				runDirection instanceof Boolean ?
					((Boolean)runDirection).booleanValue() : false;
			
			// The second field of Range2 holds the run length, so the next scan starts at start +
			// end; the loop stops when nextBidiRun returns null at the end of the string.
			for (
				Range2 range = nextBidiRun(textString, 0, textReversed);
				range != null;
				range = nextBidiRun(
					textString,
					range.start + range.end,
					textReversed
				)
			) {
				String runTest =
					textString.substring(range.start, range.start + range.end);
				// Only runs flagged by nextBidiRun are reordered, and only when the view has a bidi
				// helper that does not reorder into visual order itself.
				BidiHelper bidi = viewContext.getBidiHelper();
				if (range.flag && bidi != null && !bidi.isVisualOrder()) {
					runTest = bidi.reorder(runTest);
				}
				addGlyphRun(runTest, styles);
			}
		}
	}

	/**
	 * Scans from index for the longest stretch of one direction. The first character sets the
	 * direction, neutral characters join any run, and a neutral-led run takes the direction of the
	 * first strong character it meets. For left-to-right letters, then a space, then right-to-left
	 * letters, the first run covers the letters and the space, and it ends at the first
	 * right-to-left letter.
	 */
	private Range2 nextBidiRun(String textString, int index, boolean textReversed) {
		int length = textString.length();
		if (index < length) {
			int runDirection =
				bidiClassToDirection(
					UCharacter.getDirectionality(textString.charAt(index))
				);
			int runSize = 1;
			for (int charIndex = index + 1; charIndex < length; charIndex++) {
				int currentDirection =
					bidiClassToDirection(
						UCharacter.getDirectionality(
							textString.charAt(charIndex)
						)
					);
				if (sameDirection(runDirection, currentDirection)) {
					// Neutral characters leave the direction unchanged, so a later strong
					// character can still fix it.
					if (currentDirection != 0) {
						runDirection = currentDirection;
					}
					runSize++;
				} else {
					break;
				}
			}
			// In normal text the flag marks right-to-left runs; in reversed text it marks
			// left-to-right and neutral runs instead, that is, runs against the base direction.
			return new Range2(
				index,
				runSize,
				textReversed ? runDirection >= 0 : runDirection < 0
			);
		} else {
			return null;
		}
	}

	/**
	 * Creates one style record: measures the text, copies its fonts and colors, and fills
	 * decoration fields only for decorations that are switched on.
	 */
	private void addGlyphRun(String textString, Map<AttributedCharacterIterator.Attribute, Object> styles) {
		Object fontAttribute = styles.get(TextAttribute.FONT);
		if (!(fontAttribute instanceof RenderableFont)) {
			// Every run needs a RenderableFont under TextAttribute.FONT; anything else, null
			// included, throws.
			throw new IllegalArgumentException("font must be specified and can not be null");
		}
		RenderableFont font = (RenderableFont)fontAttribute;
		Color foreground = getColor(styles, null, TextAttribute.FOREGROUND);
		DecorationStyle run = new DecorationStyle();
		// The record keeps the run's text in fontName, and later code uses it both as the glyph
		// string and to find boundary code points for kerning.
		run.fontName = textString;
		run.font = font;
		run.rtl = hasFlag(styles, TextAttribute.RUN_DIRECTION);
		
		Object intendedFontAttribute = styles.get(intendedFont);
		if (intendedFontAttribute instanceof RenderableFont) {
			run.intendedFont = (RenderableFont)intendedFontAttribute;
		}

		Object underlineFontAttribute = styles.get(underlineFont);
		if (underlineFontAttribute instanceof RenderableFont) {
			run.underlineFont = (RenderableFont)underlineFontAttribute;
		}

		Object strikethroughFontAttribute = styles.get(strikethroughFont);
		if (strikethroughFontAttribute instanceof RenderableFont) {
			run.strikethroughFont = (RenderableFont)strikethroughFontAttribute;
		}

		Object overlineFontAttribute = styles.get(overlineFont);
		if (overlineFontAttribute instanceof RenderableFont) {
			run.overlineFont = (RenderableFont)overlineFontAttribute;
		}
		
		Rectangle2D bounds;
		// Measurement follows the request: line bounds from the font, or logical bounds of a
		// default glyph layout.
		if (!request.isUseTextLayout()) {
			bounds = font.getLineBounds(textString, renderContext);
		} else {
			GlyphVector glyphVector =
				GraphicsUtil.layoutDefaultGlyphs(font.getFont(), textString, renderContext);
			bounds = glyphVector.getLogicalBounds();
		}
		run.boundsX = (float)bounds.getX();
		run.boundsY = (float)bounds.getY();
		run.width = (float)bounds.getWidth();
		run.height = (float)bounds.getHeight();

		// A missing or fully transparent background becomes null.
		run.background = getColor(styles, (Color)null, TextAttribute.BACKGROUND);
		run.foreground = foreground;
		// The equality test makes a missing attribute count as off.
		boolean underlineOK = hasValue(styles, TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
		boolean secondaryUnderlineOK = hasValue(styles, secondaryUnderline, secondaryUnderlineOn);
		if (underlineOK) {
			run.underlineColor = getColor(styles, foreground, underlineColor);
			run.underlineStyle = getStyle(styles, underlineStyle);
		}
		if (secondaryUnderlineOK) {
			run.secondaryUnderlineColor = getColor(styles, foreground, secondaryUnderlineColor);
			run.secondaryUnderlineStyle = getStyle(styles, secondaryUnderlineStyle);
		}
		
		// Offset, thickness and the below flag are shared by both underlines. A thickness of -1
		// stands for no thickness given.
		if (underlineOK || secondaryUnderlineOK) {
			run.underlineOffset = getFloat(styles, underlineOffset, 0);
			run.underlineThickness = getFloat(styles, underlineThickness, -1);
			run.underlineBelow = hasFlag(styles, underlineBelow);
		}
		if (hasValue(styles, TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON)) {
			run.strikethroughColor = getColor(styles, foreground, strikethroughColor);
			run.strikethroughStyle = getStyle(styles, strikethroughStyle);
			// Thickness also defaults to -1 when the attribute is absent or is not a Float.
			run.strikethroughThickness = getFloat(styles, strikethroughThickness, -1);
		}
		if (hasValue(styles,overline, overlineOn)) {
			run.overlineColor = getColor(styles, foreground, overlineColor);
			run.overlineStyle = getStyle(styles, overlineStyle);
			run.overlineThickness = getFloat(styles, overlineThickness, -1);
		}
		Object marker = styles.get(overlayDescriptor);
		// The overlay attribute must be a Marker or absent; a null marker sends the run to
		// addPlainDecorations, and any other marker to addOverlayDecorations.
		run.marker = (Marker)marker;
		runs.add(run);
	}
	
	/**
	 * Neutral (0) is compatible with everything; a strong direction accepts only itself or
	 * neutral.
	 */
	private boolean sameDirection(int direction1, int direction2) {
		if (direction1 > 0) {
			return direction2 >= 0;
		} else if (direction1 < 0) {
			return direction2 <= 0;
		} else {
			return true;
		}
	}
	
	private int bidiClassToDirection(byte bidiClass) {
		// ICU directionality classes
		switch (bidiClass) {
			// left-to-right, LRE, LRO
			case 0 :
			case 11 :
			case 12 :
				return 1;
			// right-to-left, Arabic letter, RLE, RLO
			case 1 :
			case 13 :
			case 14 :
			case 15 :
				return -1;
			default :
				return 0;
		}
	}

	/**
	 * True only for a Boolean TRUE value; a missing value or one of another type counts as false.
	 */
	private boolean hasFlag(Map<AttributedCharacterIterator.Attribute, Object> styles, Object property) {
		Object value = styles.get(property);
		return (value instanceof Boolean) && (Boolean)value;
	}

	/**
	 * Falls back to defaultValue when the value is absent or is not a Float.
	 */
	private float getFloat(Map<AttributedCharacterIterator.Attribute, Object> styles, Object property, float defaultValue) {
		Object value = styles.get(property);
		return (value instanceof Float) ? (Float)value : defaultValue;
	}

	private boolean hasValue(Map<AttributedCharacterIterator.Attribute, Object> styles, Object property, Object value) {
		return value.equals(styles.get(property));
	}

	/**
	 * An explicit color wins even when it is fully transparent: the result is then null and does
	 * not fall back to the default. Null results later fail isPaintVisible, so no piece is drawn.
	 */
	private Color getColor(Map<AttributedCharacterIterator.Attribute, Object> styles, Paint defaultColor, Object property) {
		Object value = styles.get(property);
		if (value instanceof Color) {
			Color color = (Color)value;
			return color.getAlpha() > 0 ? color : null;
		} else if (defaultColor instanceof Color) {
			Color defaultValue = (Color)defaultColor;
			return defaultValue.getAlpha() > 0 ? defaultValue : null;
		} else {
			return null;
		}
	}

	/**
	 * Returns null when the attribute is absent.
	 */
	private LineStyle getStyle(Map<AttributedCharacterIterator.Attribute, Object> styles, Object property) {
		return (LineStyle)styles.get(property);
	}

	/**
	 * Reverses each maximal block of consecutive right-to-left runs in place. For runs L, R1, R2,
	 * L the block starting at index 1 ends at index 3, and sublist(1, 3) becomes R2, R1.
	 */
	private void reverseRtlRuns() {
		int size = runs.size();
		for (int runIndex = 0; runIndex < size; runIndex++) {
			if (runs.get(runIndex).rtl) {
				// The pre-increment moves past the run already known to be right-to-left;
				// rtlRunStart - 1 below recovers that run's index.
				int rtlRunStart = ++runIndex;
				while ((runIndex < size) && runs.get(runIndex).rtl) {
					runIndex++;
				}
				Collections.reverse(runs.subList(rtlRunStart - 1, runIndex));
			}
		}
	}

	/**
	 * Adds the font's spacing between the last code point of one run and the first of the next,
	 * but only when both share a direction and an equal font. Both strings are non-empty because
	 * every run holds at least one character.
	 */
	private void adjustKerning() {
		for (int runIndex = 1; runIndex < runs.size(); runIndex++) {
			DecorationStyle nextRun = runs.get(runIndex);
			DecorationStyle previousRun = runs.get(runIndex - 1);
			if (nextRun.rtl == previousRun.rtl) {
				if (nextRun.font.equals(previousRun.font)) {
					float spacing =
						nextRun.font.getSpacing(
							UCharacter.codePointBefore(
								previousRun.fontName,
								previousRun.fontName.length()
							),
							UCharacter.codePointAt(nextRun.fontName, 0),
							renderContext
						);
					// The gap is shared out by widening the earlier run and moving the later run's
					// bounds origin by the same amount.
					nextRun.boundsX += spacing;
					previousRun.width += spacing;
				}
			}
		}
	}

	private void layOutDecorations() {
		// Note that the horizontal start is taken from request.x under the name ascent.
		float ascent = request.x;
		float bl = request.y;
		// NaN means no separate shift was requested, so the line falls back to bl.
		float ul = !Float.isNaN(request.underlineShift) ? request.underlineShift : bl;
		float st = !Float.isNaN(request.strikethroughShift) ? request.strikethroughShift : bl;
		float ol = !Float.isNaN(request.overlineShift) ? request.overlineShift : bl;

		// When scaling, each vertical position is snapped through the transformer with the current
		// transform.
		if (isScaled()) {
			bl = transformer.roundY(bl, transform);
			ul = transformer.roundY(ul, transform);
			ol = transformer.roundY(ol, transform);
			st = transformer.roundY(st, transform);
		}
		
		// Pieces are appended in this order, so the piece array lists boxes, underlines and
		// overlines first, then text and overlays, then strikethroughs and the secondary underline
		// last.
		addDecorator(ascent, bl, baseDecorator);
		addDecorator(ascent, ul, underlineDecorator);
		addDecorator(ascent, ol, overlineDecorator);
		addPlainDecorations(ascent, bl);
		addOverlayDecorations(ascent, bl);
		addDecorator(ascent, st, strikethroughDecorator);
		addDecorator(ascent, bl, secondaryUnderlineDecorator);
	}

	/**
	 * Text pieces for runs without a marker.
	 */
	private void addPlainDecorations(float x, float y) {
		for (int index = 0; index < runs.size(); index++) {
			DecorationStyle run = runs.get(index);
			Color foreground = run.foreground;
			if (run.marker == null && isPaintVisible(foreground)) {
				addDecorationPiece(x, y, run, foreground);
			}
			// x advances for every run, including skipped or invisible ones, so later runs keep
			// their positions.
			x += run.width;
		}
	}

	/**
	 * Adds one text piece for the run, or one per glyph when glyph positions must be kept exactly.
	 */
	private void addDecorationPiece(float x, float y, DecorationStyle run, Color foreground) {
		RenderableFont font = run.font;
		String glyphs = run.fontName;
		FractionalMetricsDetector fractionalMetricsCache = viewContext.getFractionalMetricsCache();
		
		// Per-glyph output happens when the request asked for it (with hinting on), or when the
		// view's cache reports that this font uses fractional metrics.
		boolean fractionalMetrics =
			perGlyph || ((fractionalMetricsCache != null) && fractionalMetricsCache.usesFractionalMetrics(font.getFont())); 
		if (fractionalMetrics) {
			GlyphVector glyphVector = font.layoutString(renderContext, glyphs);
			int glyphCount = glyphVector.getNumGlyphs();
			for (int glyph = 0; glyph < glyphCount; glyph++) {
				glyphVector.getGlyphPositions(glyph, 2, extents);
				// The piece width is the gap to the next glyph position (extents[2] - extents[0]);
				// a single-glyph run keeps its whole text rather than being sliced.
				pieces.add(
					new TextRun(
						x + extents[0],
						y + extents[1],
						(glyphCount == 1) ? glyphs : glyphText(glyphVector, glyphs, glyph),
						font,
						foreground,
						run.boundsX, run.boundsY, extents[2] - extents[0], run.height,
						request.isUseTextLayout(),
						isStrict()
					)
				);
			}
		} else {
			// A single piece spanning the whole run, sized from the bounds measured in
			// addGlyphRun.
			pieces.add(
				new TextRun(
					x, y,
					glyphs,
					font,
					foreground,
					run.boundsX, run.boundsY, run.width, run.height,
					request.isUseTextLayout(),
					isStrict()
				)
			);
		}
	}

	/**
	 * Maps a glyph back to its characters using the char indices of this glyph and the next. With
	 * char indices 0, 2, 3 and text "abcd", glyph 0 gives "ab" and glyph 2 gives "d".
	 */
	private static String glyphText(GlyphVector glyphVector, String text, int glyph) {
		int start = glyphVector.getGlyphCharIndex(glyph);
		int end = (glyph + 1 < glyphVector.getNumGlyphs()) ? glyphVector.getGlyphCharIndex(glyph + 1) : text.length();
		// A next index that is not past start (for example after reordering) falls back to one
		// code point at start.
		if (end <= start) {
			end = start + Character.charCount(text.codePointAt(start));
		}
		return text.substring(start, end);
	}

	/**
	 * Marker runs: a marker with text draws that text over each glyph, otherwise a shape is drawn
	 * per glyph.
	 */
	private void addOverlayDecorations(float x, float y) {
		for (int index = 0; index < runs.size(); index++) {
			DecorationStyle run = runs.get(index);
			Color foreground = run.foreground;
			if (run.marker != null && isPaintVisible(foreground)) {
				if (run.marker.text != null) {
					addOverlayPiece(x, y, run, foreground);
				} else {
					addShapePieces(x, y, run, foreground);
				}
			}
			x += run.width;
		}
	}

	/**
	 * Centers the marker text over each glyph's midpoint. A glyph spanning 10 to 20 with an
	 * overlay 6 wide gets x + 15 - 3 = x + 12.
	 */
	private void addOverlayPiece(float x, float y, DecorationStyle run, Color foreground) {
		RenderableFont font = run.font;
		String glyphs = run.fontName;
		GlyphVector glyphVector = font.createGlyphVector2(renderContext, glyphs);
		int glyphCount = glyphVector.getNumGlyphs();
		String overlay = run.marker.text;
		Rectangle2D bounds = font.getLineBounds(overlay, renderContext);
		double centerOffset = bounds.getWidth() / 2.0;

		for (int glyph = 0; glyph < glyphCount; glyph++) {
			Point2D insets = glyphVector.getGlyphPosition(glyph);
			// Asking for position glyph + 1 on the last glyph returns the position after it, so
			// the final glyph still has an end.
			Point2D endSide = glyphVector.getGlyphPosition(glyph + 1);
			float adjustment = (float)(x + (insets.getX() + endSide.getX()) / 2 - centerOffset);
			pieces.add(
				new TextRun(
					adjustment,
					y,
					overlay, font, foreground,
					(float)bounds.getX(),
					(float)bounds.getY(),
					(float)bounds.getWidth(),
					(float)bounds.getHeight(),
					request.isUseTextLayout(),
					isStrict()
				)
			);
		}
	}

	/**
	 * Draws one marker shape per glyph, with size and inset scaled by font size through
	 * ListItemLayout's factors, and with its vertical position tied to the strikethrough offset.
	 */
	private void addShapePieces(float x, float y, DecorationStyle run, Color foreground) {
		Marker marker = run.marker;
		Marker.MarkerKind markerKind = marker.kind;
		RenderableFont font = run.font;
		float fontSize = font.getSize();

		double shapeStart = ListItemLayout.scaleFactorA(markerKind);
		double shapeSize = fontSize * ListItemLayout.scaleFactorC(markerKind);
		double shapeLeft = fontSize * ListItemLayout.scaleFactorD(markerKind);

		GlyphVector glyphVector = font.createGlyphVector2(renderContext, run.fontName);
		int glyphCount = glyphVector.getNumGlyphs();
		float baseline = run.getStrikeMetrics(renderContext).getStrikethroughOffset();
		// Unfilled shapes are outlined with a stroke of 2.5 percent of the font size; at size 20
		// that is 0.5.
		BasicStroke stroke = marker.filled ? null : new BasicStroke((float)(fontSize * 0.025));
		
		double adjustment = 0;
		if (isScaled()) {
			// Snaps the size in device space and converts it back, so every shape in the run gets
			// the same device size.
			double width = transformer.applyRounding(shapeSize, PixelSnapper.ZERO_SNAP, true, false, transform);
			shapeSize = transformer.untransformValue(width, true, false, transform);
			// Unfilled shapes get a half device pixel shift, except when the snapped device width
			// is exactly 3.0.
			if (!marker.filled && width != 3.0) {
				adjustment = 0.5;
			}
		}
		
		for (
			int glyphIndex = 0;
			glyphIndex < glyphCount;
			glyphIndex++
		) {
			double top = y + baseline - shapeSize * shapeStart;
			double left;
			// Right-to-left runs place the shape against the glyph's end edge, mirroring the left
			// inset.
			if (run.rtl) {
				Point2D end = glyphVector.getGlyphPosition(glyphIndex + 1);
				left =
					x + end.getX()
						- shapeLeft
						- shapeSize;
			} else {
				Point2D start = glyphVector.getGlyphPosition(glyphIndex);
				left =
					x + start.getX()
						+ shapeLeft;
			}
			
			// Rounds the corner to the nearest device pixel, adds the outline shift, and converts
			// back to user space.
			if (isScaled()) {
				double xi = transformer.applyRounding(left, PixelSnapper.NEAREST, false, false, transform);
				double yi = transformer.applyRounding(top, PixelSnapper.NEAREST, true, false, transform);
				left = transformer.untransformValue(xi + adjustment, false, false, transform);
				top = transformer.untransformValue(yi + adjustment, true, false, transform);
			}
			Shape shape = createShape(marker.kind, left, top, shapeSize);
			
			if (marker.filled) {
				pieces.add(new ShapeRun(shape, foreground));
			} else {
				pieces.add(new ShapeRun(shape, foreground, stroke));
			}
		}
	}

	/**
	 * Builds the outline in a shapeSize square at left, top; each arrow is a closed triangle
	 * pointing in its named direction. Kinds not listed yield null.
	 */
	private Shape createShape(Marker.MarkerKind markerKind, double left, double top, double shapeSize) {
		switch (markerKind) {
			case CIRCLE :
				return new Ellipse2D.Double(left, top, shapeSize, shapeSize);
			case SQUARE :
				return new Rectangle2D.Double(left, top, shapeSize, shapeSize);
			case ARROW_RIGHT : {
					Path2D arrow = new Path2D.Double();
					arrow.moveTo(left, top);
					arrow.lineTo(left + shapeSize, top + shapeSize / 2.0);
					arrow.lineTo(left, top + shapeSize);
					arrow.closePath();
					return arrow;
				}
			case ARROW_LEFT : {
					Path2D arrow = new Path2D.Double();
					arrow.moveTo(left + shapeSize, top);
					arrow.lineTo(left + shapeSize, top + shapeSize);
					arrow.lineTo(left, top + shapeSize / 2.0);
					arrow.closePath();
					return arrow;
				}
			case ARROW_DOWN : {
					Path2D arrow = new Path2D.Double();
					arrow.moveTo(left, top);
					arrow.lineTo(left + shapeSize, top);
					arrow.lineTo(left + shapeSize / 2.0, top + shapeSize);
					arrow.closePath();
					return arrow;
				}
		}
		return null; 
	}

	// Merges adjacent runs with the same decoration color into one piece
	private void addDecorator(float x, float y, DecorationPainter painter) {
		// Walks the runs while keeping the first run of the current same-color group in last and
		// the group's total width in width.
		int runCount = runs.size();
		// Requires at least one run, which layout guarantees by skipping empty texts.
		DecorationStyle initial = runs.get(0);
		float width = initial.width;
		DecorationStyle last = initial;
		
		for (int runIndex = 1; runIndex < runCount; runIndex++) {
			DecorationStyle run = runs.get(runIndex);
			Color foreground = painter.getColor(last);
			Color nextForeground = painter.getColor(run);
			
			if (ClassNames.areEqual(nextForeground, foreground)) {
				width += run.width;
			} else {
				// Invisible or zero-width groups produce no piece, but x still advances past them.
				if (isPaintVisible(foreground) && width != 0) {
					DecorationShape pieceToAdd =
						painter.createShape(
							last,
							x, y,
							width, foreground,
							last == runs.get(0), last == runs.get(runCount - 1)
						);
					if (pieceToAdd != null) {
						pieces.add(pieceToAdd);
					}
				}
				x += width;
				last = run;
				width = run.width;
			}
		}
		
		// The final group is always flushed with its last-run flag set, since no later color
		// change would close it.
		Color foreground = painter.getColor(last);
		if (isPaintVisible(foreground) && width != 0) {
			DecorationShape pieceToAdd =
				painter.createShape(
					last,
					x, y,
					width, foreground,
					last == runs.get(0), true
				);
			if (pieceToAdd != null) {
				pieces.add(pieceToAdd);
			}
		}
	}
	
	/**
	 * Tiles the painter's pattern image from just above and left of the origin (offset 0.01). The
	 * tile size is the image size times the view's pixel scale divided by the transform scale. For
	 * example, an 8-pixel image at pixel scale 2 under a 2x transform gives a tile 8 units wide.
	 */
	final TexturePaint createTexturePaint(double originX, double originY, Color color) {
		BufferedImage patternImage = getTextureCache().getPatternImage(color);
		int scale = viewContext.getPixelScale();
		float adjustment = 0.01f;
		double xScale = 1;
		double yScale = 1;
		if (transform != null) {
			xScale = transform.getScaleX();
			yScale = transform.getScaleY();
		}
		return new TexturePaint(
			patternImage,
			new Rectangle2D.Double(
				originX - adjustment,
				originY - adjustment,
				patternImage.getWidth() * scale / xScale,
				patternImage.getHeight() * scale / yScale
			)
		);
	}

	private WavePatternCache getTextureCache() {
		if (textureCache == null) {
			textureCache = new WavePatternCache();
		}
		return textureCache;
	}

	/**
	 * Unions the extents of all pieces; with no pieces the result is null.
	 */
	private Rectangle2D computeBounds() {
		int pieceCount = pieces.size();
		if (pieceCount == 0) {
			return null;
		} else {
			DecorationShape initial = pieces.get(0);
			float minX = initial.getMinX();
			float minY = initial.getMinY();
			float maxX = initial.getMaxX();
			float maxY = initial.getMaxY();
			// Seeded from the first piece, because Rectangle2D.add only grows an existing
			// rectangle.
			Rectangle2D overallBounds = new Rectangle2D.Float(minX, minY, maxX - minX, maxY - minY);
			
			for (int index = 1; index < pieceCount; index++) {
				DecorationShape piece = pieces.get(index);
				float currentMinX = piece.getMinX(); 
				float currentMinY = piece.getMinY(); 
				float currentMaxX = piece.getMaxX(); 
				float currentMaxY = piece.getMaxY();
				overallBounds.add(currentMinX, currentMinY);
				overallBounds.add(currentMaxX, currentMaxY);
			}
			return overallBounds;
		}
	}
	
	/**
	 * True when the view has a paint handler, the same condition under which paintPiece wraps
	 * shape pieces.
	 */
	public boolean hasRenderHook() {
		return viewContext.getPaintHandler() != null;
	}
	
	/**
	 * The paint handler wraps only decoration shapes, as layout artifacts. Text pieces, or all
	 * pieces when no handler is set, are painted directly.
	 */
	public void paintPiece(DecorationShape piece, Graphics2D target) {
		if (piece.isShape()) {
			PaintHandler paintHandler = viewContext.getPaintHandler();
			if (paintHandler != null) {
				// The handler's calls bracket the shape; the early return below keeps the piece
				// from being painted a second time.
				paintHandler.paintContent("Layout", null, target);
				piece.paint(target);
				paintHandler.paintPage (target);
				return;
			}
		}

		piece.paint(target);
	}
	
	/**
	 * Copies the list into an array, so later layouts that clear the list leave the request's
	 * shapes intact.
	 */
	private DecorationShape[] takePieces() {
		int pieceCount = pieces.size();
		return pieceCount > 0 ? pieces.toArray(new DecorationShape[pieceCount]) : emptyPieces;
	}
	
	/**
	 * Needed because the Attribute constructor is protected, so custom attribute keys must come
	 * from a subclass.
	 */
	final static class DecorationAttribute extends AttributedCharacterIterator.Attribute {
		
		protected DecorationAttribute(String name) {
			super(name);
		}
	}
}
