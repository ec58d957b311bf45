/*
 * Lays out the attributed string held by a TextRun as positioned Decoration entries plus a
 * bounding rectangle, and writes both back into that state. layoutText stores the state, splits
 * the text where attributes change into StyledRun objects, optionally splits those by strong bidi
 * direction and reorders them, and applies kerning between neighbouring runs. It then fills the
 * glyph list with plain text, overlay text and line decorations. The run list, text buffer, glyph
 * list and position array are per-instance scratch storage cleared by each layoutText call.
 * TextOptions snapshots let option flags pass between instances.
 */
package com.dallator.xml.core.view.css.decoration;

import com.ibm.icu.lang.UCharacter;
import com.ibm.icu.text.Bidi;
import com.dallator.util.awt.AwtUtils;
import com.dallator.util.awt.PixelAligner;
import com.dallator.util.font.TextFont;
import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.Color;
import java.awt.Paint;
import java.awt.TexturePaint;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.text.AttributedCharacterIterator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/** Supports text layout and decoration. */
public final class CssTextKeys {
  // Custom attributes for text decoration

  public static final AttributedCharacterIterator.Attribute underlineColor = new CssTextKeys.AttributeKey("underline_color");
  public static final AttributedCharacterIterator.Attribute underlineStyle = new CssTextKeys.AttributeKey("underline_style");
  public static final AttributedCharacterIterator.Attribute secondaryUnderline = new CssTextKeys.AttributeKey("secondary_underline");
  /**
   * hasAttributeValue compares the secondaryUnderline attribute against this value with equals, so
   * only Boolean.TRUE turns the secondary underline on.
   */
  public static final Boolean secondaryUnderlineOn = Boolean.TRUE;
  public static final AttributedCharacterIterator.Attribute secondaryUnderlineColor = new CssTextKeys.AttributeKey("secondary_underline_color");
  public static final AttributedCharacterIterator.Attribute secondaryUnderlineStyle = new CssTextKeys.AttributeKey("secondary_underline_style");
  public static final AttributedCharacterIterator.Attribute strikethroughColor = new CssTextKeys.AttributeKey("strikethrough_color");
  public static final AttributedCharacterIterator.Attribute strikethroughStyle = new CssTextKeys.AttributeKey("strikethrough_style");
  public static final AttributedCharacterIterator.Attribute overline = new CssTextKeys.AttributeKey("overline");
  /**
   * Compared with equals against the overline attribute, so only Boolean.TRUE turns the overline
   * on.
   */
  public static final Boolean overlineOn = Boolean.TRUE;
  public static final AttributedCharacterIterator.Attribute overlineColor = new CssTextKeys.AttributeKey("overline_color");
  public static final AttributedCharacterIterator.Attribute overlineStyle = new CssTextKeys.AttributeKey("overline_style");
  public static final AttributedCharacterIterator.Attribute overlayText = new CssTextKeys.AttributeKey("overlay_text");
  public static final AttributedCharacterIterator.Attribute intendedFont = new CssTextKeys.AttributeKey("intended_font");
  public static final AttributedCharacterIterator.Attribute underlineFont = new CssTextKeys.AttributeKey("underline_font");
  public static final AttributedCharacterIterator.Attribute strikethroughFont = new CssTextKeys.AttributeKey("strikethrough_font");
  public static final AttributedCharacterIterator.Attribute overlineFont = new CssTextKeys.AttributeKey("overline_font");

  /**
   * Shared result for layouts that produce no entries, so no new zero-length array is made each
   * time.
   */
  private static final Decoration[] emptyGlyphs = new Decoration[0];

  final ViewRoot renderContext;

  final PixelAligner geomHelper;

  private boolean allowTransparent;

  private boolean bidiRequested;

  private boolean superscripted;

  private boolean noBidiProcessing;

  private boolean fractionalMetrics;

  /**
   * Scratch storage reused by every layoutText call and cleared at its start, so an instance lays
   * out one state at a time.
   */
  final ArrayList<StyledRun> runs = new ArrayList<StyledRun>();

  final StringBuffer text = new StringBuffer();

  final ArrayList<Decoration> glyphs = new ArrayList<Decoration>();

  /**
   * Filled by getGlyphPositions with two x,y pairs: the current glyph's position and the next
   * one's, whose x difference gives the glyph width.
   */
  final float[] glyphPos = new float[4];

  TextRun state;

  FontRenderContext fontRenderContext;

  AffineTransform transform;

  /**
   * True only when bidi is requested and the state is enabled; forces one text entry per
   * character.
   */
  boolean perGlyph;

  private final LinePainter baseDrawer = new LinePainter.PlainLinePainter(this);

  private final LineDecoration underlineLine = new LineDecoration(this);

  private final LineDecoration secondaryUnderlineLine = new LineDecoration(this);

  private final LineDecoration strikethroughLine = new LineDecoration(this);

  private final LineDecoration overlineLine = new LineDecoration(this);

  /**
   * Created lazily by getPatternCache on the first createPattern call.
   */
  private WavePattern patternCache;

  public CssTextKeys(ViewRoot renderContext, PixelAligner geomHelper) {
    this.renderContext = renderContext;
    this.geomHelper = geomHelper;
    // Each line decoration is bound to its line kind once here; the secondary underline also gets
    // the forced WIGGLY style.
    this.underlineLine.setStyle(DecorationLine.UNDERLINE);
    this.secondaryUnderlineLine.setStyle(DecorationLine.SECONDARY_UNDERLINE);
    this.secondaryUnderlineLine.setForcedStyle(LineStyle.WIGGLY);
    this.strikethroughLine.setStyle(DecorationLine.STRIKETHROUGH);
    this.overlineLine.setStyle(DecorationLine.OVERLINE);
  }

  public void setAllowTransparent(boolean allowTransparent) {
    this.allowTransparent = allowTransparent;
  }

  public boolean getAllowTransparent() {
    return this.allowTransparent;
  }

  /**
   * A Color counts as visible when its alpha is above zero or transparency is allowed; any other
   * Paint counts as visible when non-null, so null yields false.
   */
  public boolean isVisiblePaint(Paint paint) {
    if (paint instanceof Color) {
      return ((Color) paint).getAlpha() > 0 || this.allowTransparent;
    } else {
      return paint != null;
    }
  }

  public void setBidiRequested(boolean bidiRequested) {
    this.bidiRequested = bidiRequested;
  }

  public boolean getBidiRequested() {
    return this.bidiRequested;
  }

  public void setSuperscripted(boolean superscripted) {
    this.superscripted = superscripted;
  }

  public boolean getSuperscripted() {
    return this.superscripted;
  }

  public void setNoBidiProcessing(boolean noBidiProcessing) {
    this.noBidiProcessing = noBidiProcessing;
  }

  public boolean getNoBidiProcessing() {
    return this.noBidiProcessing;
  }

  public boolean getFractionalMetrics() {
    return this.fractionalMetrics;
  }

  public void setFractionalMetrics(boolean fractionalMetrics) {
    this.fractionalMetrics = fractionalMetrics;
  }

  /**
   * The toolkit's option flags, so that another toolkit (an inner document's) can take them over.
   */
  public TextOptions getTextOptions() {
    return new TextOptions(this);
  }

  /**
   * Copies all five flags; the snapshot was taken when getTextOptions ran, so later changes to the
   * source toolkit do not reach it.
   */
  public void setTextOptions(TextOptions options) {
    this.allowTransparent = options.allowTransparent;
    this.bidiRequested = options.bidiRequested;
    this.superscripted = options.superscripted;
    this.noBidiProcessing = options.noBidiProcessing;
    this.fractionalMetrics = options.fractionalMetrics;
  }

  /**
   * A snapshot of a toolkit's option flags.
   */
  public static final class TextOptions {
    final boolean allowTransparent;
    final boolean bidiRequested;
    final boolean superscripted;
    final boolean noBidiProcessing;
    final boolean fractionalMetrics;

    /**
     * Captures the flags by value, making the snapshot immutable.
     */
    TextOptions(CssTextKeys toolkit) {
      this.allowTransparent = toolkit.allowTransparent;
      this.bidiRequested = toolkit.bidiRequested;
      this.superscripted = toolkit.superscripted;
      this.noBidiProcessing = toolkit.noBidiProcessing;
      this.fractionalMetrics = toolkit.fractionalMetrics;
    }
  }

  public TextRun createState() {
    return new TextRun(this);
  }

  /**
   * The state and its render context and transform must be stored before splitRuns, because addRun
   * measures strings with fontRenderContext and reads small-caps from the state.
   */
  void layoutText(TextRun state) {
    this.state = state;
    this.fontRenderContext = state.renderContext;
    this.transform = state.transform;
    this.perGlyph = getBidiRequested() ? state.enabled : false;

    // Clears leftovers from the previous call; without this, runs and entries from the last layout
    // would be added again.
    this.runs.clear();
    this.text.setLength(0);
    this.glyphs.clear();

    // Runs must exist before layoutDecorations, which places entries by walking them and summing
    // their widths.
    splitRuns();
    layoutDecorations();

    state.decorations = toGlyphArray();
    state.bounds = computeBounds();
  }

  /**
   * Collects characters into the text buffer until the iterator reaches a new attribute run, then
   * flushes the collected chunk with the attributes that applied to it. At the first character the
   * index equals the run start, so attrs is set before anything is appended and the empty buffer
   * is not flushed.
   */
  private void splitRuns() {
    AttributedCharacterIterator iter = this.state.text.getIterator();
    Map<AttributedCharacterIterator.Attribute, Object> attrs = null;
    for (char c = iter.first(); c != AttributedCharacterIterator.DONE; c = iter.next()) {
      // A change of attribute run is detected by the iterator index equalling the run start.
      if (iter.getIndex() == iter.getRunStart()) {
        if (this.text.length() > 0) {
          addTextRuns(this.text.toString(), attrs);
          this.text.setLength(0);
        }
        attrs = iter.getAttributes();
      }
      this.text.append(c);
    }
    if (this.text.length() > 0) {
      addTextRuns(this.text.toString(), attrs);
    }

    // Reordering and kerning work on the whole run list, so they run after every chunk has been
    // added.
    if (!getNoBidiProcessing()) {
      reverseRtlRuns();
    }
    adjustRunSpacing();
  }

  /**
   * With bidi processing off, the chunk becomes one run; otherwise it is cut into spans of one
   * strong direction, with the base direction read from a Boolean RUN_DIRECTION attribute
   * (anything else means left-to-right).
   */
  private void addTextRuns(String string, Map<AttributedCharacterIterator.Attribute, Object> attrs) {
    if (getNoBidiProcessing()) {
      addRun(string, attrs);
    } else {
      Object direction = attrs.get(TextAttribute.RUN_DIRECTION);
      boolean rtlText = direction instanceof Boolean && ((Boolean) direction).booleanValue();
      Span span = nextBidiRun(string, 0, rtlText);
      while (span != null) {
        // The span's second value holds a length, so the substring covers start up to start plus
        // that length; the next search starts at the same point.
        String string2 = string.substring(span.start, span.start + span.end);
        // Spans against the base direction are reordered here unless the bidi processor does it.
        if (span.wrapped && !this.renderContext.getBidiProcessor().handlesReordering()) {
          string2 = this.renderContext.getBidiProcessor().reorder(string2, true);
        }
        addRun(string2, attrs);
        span = nextBidiRun(string, span.start + span.end, rtlText);
      }
    }
  }

  /**
   * Extends a span from start while each character's strong direction stays compatible with the
   * strongest direction seen so far; neutral characters join any span. Returns null once start
   * reaches the string end, which ends the caller's loop, and each span returned holds at least
   * one character.
   */
  private Span nextBidiRun(String string, int start, boolean rtlMode) {
    int limit = string.length();
    if (start < limit) {
      byte dir = UCharacter.getDirectionality(string.charAt(start));
      int strength = strongDirection(dir);
      int index = start + 1;
      while (index < limit) {
        dir = UCharacter.getDirectionality(string.charAt(index));
        int newStrength = strongDirection(dir);
        if (!isBidiCompatible(strength, newStrength)) {
          break;
        } else {
          // A neutral character does not change the span's direction, so a leading neutral lets
          // the first strong character decide it.
          if (newStrength != 0) {
            strength = newStrength;
          }
        }
        ++index;
      }
      // The flag is true when the span runs against the base: in right-to-left mode any span whose
      // strength is not negative, in left-to-right mode a negative one. Example: "abc" gives
      // strength 1, so the flag is false in left-to-right mode and true in right-to-left mode; a
      // span of only spaces gives 0, true only in right-to-left mode.
      return new Span(start, index - start, rtlMode ? strength >= 0 : strength < 0);
    }

    return null;
  }

  /**
   * Builds one StyledRun from a string and its attributes. The FONT attribute must be a TextFont
   * or an IllegalArgumentException is thrown; the other fonts, colours and styles are copied only
   * when present with the expected type.
   */
  private void addRun(String string, Map<AttributedCharacterIterator.Attribute, Object> attrs) {
    Object font = attrs.get(TextAttribute.FONT);
    if (!(font instanceof TextFont)) {
      throw new IllegalArgumentException("font must be specified and can not be null");
    }
    TextFont awtFont = (TextFont) font;

    Color fgPaint = getColorAttribute(attrs, null, TextAttribute.FOREGROUND);

    StyledRun run = new StyledRun();
    run.text = string;
    run.font = awtFont;
    // The visible flag comes from a Boolean RUN_DIRECTION attribute and drives both reverseRtlRuns
    // and kerning in adjustRunSpacing.
    run.visible = isFlagSet(attrs, TextAttribute.RUN_DIRECTION);

    Object fallbackFont = attrs.get(CssTextKeys.intendedFont);
    if (fallbackFont instanceof TextFont) {
      run.fallbackFont = (TextFont) fallbackFont;
    }
    Object uFont = attrs.get(CssTextKeys.underlineFont);
    if (uFont instanceof TextFont) {
      run.underlineFont = (TextFont) uFont;
    }
    Object slFont = attrs.get(CssTextKeys.strikethroughFont);
    if (slFont instanceof TextFont) {
      run.overlineFont = (TextFont) slFont;
    }
    Object lFont = attrs.get(CssTextKeys.overlineFont);
    if (lFont instanceof TextFont) {
      run.strikeFont = (TextFont) lFont;
    }

    Rectangle2D stringBounds;
    // Small-caps text is measured from a laid-out glyph vector, laid out right-to-left when ICU
    // reports an RTL base direction, instead of from the font's string bounds.
    if (!this.state.isSmallCaps()) {
      stringBounds = awtFont.getStringBounds(string, this.fontRenderContext);
    } else {
      GlyphVector gv = AwtUtils.layoutGlyphs(awtFont.getFont(),
                                             string,
                                             this.fontRenderContext,
                                             (Bidi.getBaseDirection(string) == Bidi.RTL));
      stringBounds = gv.getLogicalBounds();
    }
    // The four values of the measured bounds fill the run's ascent, descent, width and leading
    // fields; width is the advance added up when placing runs.
    run.ascent = (float) stringBounds.getX();
    run.descent = (float) stringBounds.getY();
    run.width = (float) stringBounds.getWidth();
    run.leading = (float) stringBounds.getHeight();

    run.decorationColor = getColorAttribute(attrs, null, TextAttribute.BACKGROUND);
    run.backgroundColor = fgPaint;

    // Each decoration's colour and style are read only when its switch attribute holds the
    // matching on value; a missing colour falls back to the foreground colour.
    if (hasAttributeValue(attrs, TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON)) {
      run.secondaryColor = getColorAttribute(attrs, fgPaint, CssTextKeys.underlineColor);
      run.underlineStyle = getDecorationStyle(attrs, CssTextKeys.underlineStyle);
    }
    if (hasAttributeValue(attrs, CssTextKeys.secondaryUnderline, CssTextKeys.secondaryUnderlineOn)) {
      run.underlineColor = getColorAttribute(attrs, fgPaint, CssTextKeys.secondaryUnderlineColor);
      run.overlineStyle = getDecorationStyle(attrs, CssTextKeys.secondaryUnderlineStyle);
    }
    if (hasAttributeValue(attrs, TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON)) {
      run.overlineColor = getColorAttribute(attrs, fgPaint, CssTextKeys.strikethroughColor);
      run.strikeStyle = getDecorationStyle(attrs, CssTextKeys.strikethroughStyle);
    }
    if (hasAttributeValue(attrs, CssTextKeys.overline, CssTextKeys.overlineOn)) {
      run.strikeColor = getColorAttribute(attrs, fgPaint, CssTextKeys.overlineColor);
      run.secondaryStyle = getDecorationStyle(attrs, CssTextKeys.overlineStyle);
    }
    // A non-null overlay string sends the run to the overlay path instead of plain text; a value
    // that is not a String throws ClassCastException.
    run.language = (String) attrs.get(CssTextKeys.overlayText);

    this.runs.add(run);
  }

  /**
   * Two strengths conflict only when one is positive and the other negative; zero fits anything.
   * Example: strength 1 followed by a right-to-left character (-1) returns false and ends the
   * span.
   */
  private boolean isBidiCompatible(int dir1, int dir2) {
    if (dir1 > 0) {
      return dir2 >= 0;
    }
    if (dir1 < 0) {
      return dir2 <= 0;
    }
    return true;
  }

  /**
   * Maps ICU directionality to 1 for left-to-right classes, -1 for right-to-left classes and 0 for
   * every weak or neutral class.
   */
  private int strongDirection(byte dir) {
    switch (dir) {
      case UCharacter.LEFT_TO_RIGHT:
      case UCharacter.LEFT_TO_RIGHT_EMBEDDING:
      case UCharacter.LEFT_TO_RIGHT_OVERRIDE:
        return 1;
      case UCharacter.RIGHT_TO_LEFT:
      case UCharacter.RIGHT_TO_LEFT_ARABIC:
      case UCharacter.RIGHT_TO_LEFT_EMBEDDING:
      case UCharacter.RIGHT_TO_LEFT_OVERRIDE:
        return -1;
    }
    return 0;
  }

  private boolean isFlagSet(Map<AttributedCharacterIterator.Attribute, Object> attrs, Object key) {
    Object flag = attrs.get(key);
    if (flag instanceof Boolean) {
      return ((Boolean) flag).booleanValue();
    }

    return false;
  }

  /**
   * The expected value is the receiver of equals, so a missing attribute gives false instead of an
   * exception.
   */
  private boolean hasAttributeValue(Map<AttributedCharacterIterator.Attribute, Object> attrs,
                                    Object key,
                                    Object value) {
    Object attr = attrs.get(key);
    return value.equals(attr);
  }

  /**
   * A Color attribute is returned when visible; a fully transparent one yields null at once,
   * without falling back to the default, unless transparency is allowed. Only when the attribute
   * is not a Color is the default used, under the same alpha rule.
   */
  private Color getColorAttribute(Map<AttributedCharacterIterator.Attribute, Object> attrs,
                                  Paint defaultPaint,
                                  Object key) {
    Object color = attrs.get(key);
    if (color instanceof Color) {
      Color val = (Color) color;
      if (val.getAlpha() > 0 || getAllowTransparent()) {
        return val;
      } else {
        return null;
      }
    }

    if (defaultPaint instanceof Color) {
      Color defColor = (Color) defaultPaint;
      if (defColor.getAlpha() > 0 || getAllowTransparent()) {
        return defColor;
      } else {
        return null;
      }
    }

    return null;
  }

  /**
   * Missing key gives null; a value of another type throws ClassCastException.
   */
  private LineStyle getDecorationStyle(Map<AttributedCharacterIterator.Attribute, Object> attrs, Object key) {
    Object value = attrs.get(key);
    return (LineStyle) value;
  }

  /**
   * Reverses each maximal block of consecutive visible runs in place. Example: flags false, true,
   * true, false reverse only runs 1 and 2.
   */
  private void reverseRtlRuns() {
    final int size = this.runs.size();
    for (int index = 0; index < size; ++index) {
      if (this.runs.get(index).visible) {
        int index2 = index + 1;
        while (index2 < size && this.runs.get(index2).visible) {
          ++index2;
        }
        Collections.reverse(this.runs.subList(index, index2));
        // Jumping to index2 lets the loop increment pass over the non-visible run that ended the
        // block.
        index = index2;
      }
    }
  }

  /**
   * For each pair of neighbouring runs with the same visible flag and equal fonts, the font's
   * kerning between the last code point of the earlier run and the first of the later one is added
   * to the later run's ascent and the earlier run's width. Runs are never empty, so both code
   * point lookups have a character.
   */
  private void adjustRunSpacing() {
    for (int index = 1; index < this.runs.size(); ++index) {
      StyledRun run1 = this.runs.get(index);
      StyledRun run2 = this.runs.get(index - 1);

      if (run1.visible == run2.visible && run1.font.equals(run2.font)) {
        float kerning = run1.font.getKerning(UCharacter.codePointBefore(run2.text, run2.text.length()),
                                             UCharacter.codePointAt(run1.text, 0),
                                             this.fontRenderContext);
        run1.ascent += kerning;
        run2.width += kerning;
      }
    }
  }

  private void layoutDecorations() {
    float leftX = this.state.fontSize;
    float baseY = this.state.baseSize;
    // In superscripted mode the baseline is rounded to the nearest device pixel and mapped back,
    // so text sits on a whole device row.
    if (getSuperscripted()) {
      float deviceBaseY = this.geomHelper.toDeviceCoordinate(baseY, PixelAligner.NEAREST, true, false, this.transform);
      baseY = this.geomHelper.toUserCoordinate(deviceBaseY, true, false, this.transform);
    }

    // The plain painter, plain and overlay text, the three offset lines, and finally the secondary
    // underline on the baseline run in this order.
    this.baseDrawer.paintRuns(leftX, baseY);

    addPlainGlyphs(leftX, baseY);
    addOverlayGlyphs(leftX, baseY);

    this.underlineLine.paintRuns(leftX, this.state.leftOffset);
    this.strikethroughLine.paintRuns(leftX, this.state.extraWidth);
    this.overlineLine.paintRuns(leftX, this.state.lineOffset);

    this.secondaryUnderlineLine.paintRuns(leftX, baseY);
  }

  private Decoration[] toGlyphArray() {
    final int size = this.glyphs.size();
    return size > 0 ? this.glyphs.toArray(new Decoration[size]) : emptyGlyphs;
  }

  /**
   * Advances x by every run's width, including runs it skips, so hidden or overlay runs still take
   * their space in the line.
   */
  private void addPlainGlyphs(float fontSize, float baseSize) {
    float x = fontSize;
    for (int index = 0; index < this.runs.size(); ++index) {
      StyledRun run = this.runs.get(index);
      Color color = run.backgroundColor;
      if (run.language == null && isVisiblePaint(color)) {
        addPlainRunGlyphs(x, baseSize, run, color);
      }
      x += run.width;
    }
  }

  /**
   * Adds one entry for the whole run, or one per character when perGlyph is set or the font
   * detector reports fractional metrics for the font.
   */
  private void addPlainRunGlyphs(float startX, float baseSize, StyledRun run, Color color) {
    TextFont font = run.font;
    String string = run.text;

    // Glyphs are placed one by one when requested or when the detector flags the font.
    FractionalMetricsDetector detector = this.renderContext.getNonLinearFontDetector();
    if (this.perGlyph || (detector != null && detector.usesFractionalMetrics(font.getFont()))) {
      GlyphVector gv = font.createGlyphVector2(this.fontRenderContext, string);
      int count = string.length();
      // One instance per character.
      for (int index = 0; index < count; ++index) {
        // Reads positions of glyph index and index+1, so the width is the gap between them.
        // Example: 0,0,7.5,0 places the character at startX with width 7.5.
        gv.getGlyphPositions(index, 2, this.glyphPos);
        float charX = startX + this.glyphPos[0];
        float charY = baseSize + this.glyphPos[1];
        this.glyphs.add(new TextRun2(charX,
                                     charY,
                                     string.substring(index, index + 1),
                                     font,
                                     color,
                                     run.ascent,
                                     run.descent,
                                     this.glyphPos[2] - this.glyphPos[0], // Glyph width
                                     run.leading,
                                     this.state.bold,
                                     getFractionalMetrics()));
      }
    } else {
      // Single entry using the run's measured metrics, including any kerning added to its width.
      this.glyphs.add(new TextRun2(startX, baseSize, string, font, color,
                                   run.ascent,
                                   run.descent,
                                   run.width,
                                   run.leading,
                                   this.state.bold,
                                   getFractionalMetrics()));
    }
  }

  /**
   * Same walk as addPlainGlyphs but only for runs carrying an overlay string, so both walks give
   * each run the same start x.
   */
  private void addOverlayGlyphs(float fontSize, float baseSize) {
    float x = fontSize;
    for (int index = 0; index < this.runs.size(); ++index) {
      StyledRun run = this.runs.get(index);
      Color color = run.backgroundColor;
      if (run.language != null && isVisiblePaint(color)) {
        addOverlayRunGlyphs(x, baseSize, run, color);
      }
      x += run.width;
    }
  }

  /**
   * Draws the run's overlay string once per glyph, centred over that glyph, in the run's font and
   * colour; the glyph vector's end position at index count gives the last glyph's right edge.
   */
  private void addOverlayRunGlyphs(float startX, float baseSize, StyledRun run, Color color) {
    TextFont font = run.font;
    String string = run.text;

    GlyphVector gv = font.createGlyphVector2(this.fontRenderContext, string);
    int count = gv.getNumGlyphs();
    String language = run.language;
    for (int index = 0; index < count; ++index) {
      Point2D glyphBefore = gv.getGlyphPosition(index);
      Point2D glyphAfter = gv.getGlyphPosition(index + 1);
      // Example: a glyph spanning 10 to 20 has centre 15; an overlay 6 wide starts at startX plus
      // 12.
      double center = (glyphBefore.getX() + glyphAfter.getX()) / 2;
      Rectangle2D stringBounds = font.getStringBounds(language, this.fontRenderContext);
      float x = (float) (startX + center - stringBounds.getWidth() / 2);
      float y = baseSize;
      float ascent = (float) stringBounds.getX();
      float descent = (float) stringBounds.getY();
      float width = (float) stringBounds.getWidth();
      float leading = (float) stringBounds.getHeight();
      this.glyphs.add(new TextRun2(x,
                                   y,
                                   language,
                                   font,
                                   color,
                                   ascent,
                                   descent,
                                   width,
                                   leading,
                                   this.state.bold,
                                   getFractionalMetrics()));
    }
  }

  /**
   * Builds a texture from the cached pattern image for the colour, anchored just before (x, y) and
   * tiled so one image spans blockSize device pixels per image pixel whatever the transform's
   * scale.
   */
  final TexturePaint createPattern(double x, double y, Color color) {
    BufferedImage image = getPatternCache().getPattern(color);

    final int blockSize = this.renderContext.getDPIBlockFactor();
    // Small offset applied to the pattern origin.
    final float offset = 0.01f;
    double sx;
    double sy;
    if (this.transform != null) {
      sx = this.transform.getScaleX();
      sy = this.transform.getScaleY();
    } else {
      sx = 1;
      sy = 1;
    }
    // Example: a 4-pixel-wide image, block factor 2 and x scale 2 give a tile 4 user units wide,
    // which is 8 device pixels.
    return new TexturePaint(image, new Rectangle2D.Double(x - offset,
                                                          y - offset,
                                            blockSize * image.getWidth() / sx,
                                            blockSize * image.getHeight() / sy));
  }

  private WavePattern getPatternCache() {
    if (this.patternCache == null) {
      this.patternCache = new WavePattern();
    }

    return this.patternCache;
  }

  /**
   * Returns null when there are no entries; otherwise grows a rectangle to cover each entry's x,y
   * point and its getWidth4,getHeight point, starting from the first entry.
   */
  private Rectangle2D computeBounds() {
    int size = this.glyphs.size();
    if (size == 0) {
      return null;
    }

    Decoration first = this.glyphs.get(0);
    float fminX = first.getX();
    float fminY = first.getY();
    float fmaxX = first.getWidth4();
    float fmaxY = first.getHeight();
    Rectangle2D.Float rect = new Rectangle2D.Float(fminX, fminY, fmaxX - fminX, fmaxY - fminY);
    for (int i = 1; i < size; i++) {
      Decoration decoration = this.glyphs.get(i);
      fminX = decoration.getX();
      fminY = decoration.getY();
      fmaxX = decoration.getWidth4();
      fmaxY = decoration.getHeight();
      rect.add(fminX, fminY);
      rect.add(fmaxX, fmaxY);
    }
    return rect;
  }

  /**
   * A subclass is needed because the Attribute constructor is protected; each key is identified by
   * its name.
   */
  static final class AttributeKey extends AttributedCharacterIterator.Attribute {
    protected AttributeKey(String name) {
      super(name);
    }
  }
}
