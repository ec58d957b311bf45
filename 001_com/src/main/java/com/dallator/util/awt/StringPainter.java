package com.dallator.util.awt;

import com.dallator.util.SystemToolkit;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.CharacterIterator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This class can be used in conjunction with a
 * <code>java.awt.Graphics2D</code> object to draw Strings with some
 * nice effects.  When drawing attributed text, this class handles the
 * following attributes:
 * <dl>
 * <dt>TextAttribute.BACKGROUND</dt>
 * <dd>This color gets used for the background of this text</dd>
 * <dt>BACKGROUND_EXTEND_START</dt>
 * <dd>If set, the background "marker" of this run starts at xStart</dd>
 * <dt>BACKGROUND_EXTEND_END</dt>
 * <dd>If set, the background "marker" of this run ends at xEnd</dd>
 * <dt>TextAttribute.FOREGROUND</dt>
 * <dd>This color gets used as the foreground for this text</dd>
 *
 * <dt>TextAttribute.UNDERLINE_ON</dt>
 * <dd>If set, an underline will be drawn</dd>
 * <dt>UNDERLINE_COLOR</dt>
 * <dd>This color gets used for the underline</dd>
 * <dt>UNDERLINE_EXTEND_START</dt>
 * <dd>If set, the underline of this run starts at xStart</dd>
 * <dt>UNDERLINE_EXTEND_END</dt>
 * <dd>If set, the underline of this run ends at xEnd</dd>
 *
 * <dt>TextAttribute.STRIKETHROUGH_ON</dt>
 * <dd>If set, a strikethrough will be drawn</dd>
 * <dt>STRIKETHROUGH_COLOR</dt>
 * <dd>This color gets used for the strikethrough</dd>
 * <dt>STRIKETHROUGH_EXTEND_START</dt>
 * <dd>If set, the strikethrough of this run starts at xStart</dd>
 * <dt>STRIKETHROUGH_EXTEND_END</dt>
 * <dd>If set, the strikethrough of this run ends at xEnd</dd>
 *
 * <dt>WIGGLY_LINE</dt>
 * <dd>If set, a wiggly line spell check marker will be drawn</dd>
 * <dt>WIGGLY_LINE_COLOR</dt>
 * <dd>This color gets used for the wiggly line</dd>
 * <dt>WIGGLY_LINE_EXTEND_START</dt>
 * <dd>If set, the line of this run starts at xStart</dd>
 * <dt>WIGGLY_LINE_EXTEND_END</dt>
 * <dd>If set, the line of this run ends at xEnd</dd>
 *
 * <dt>OTHER ATTRIBUTES</dt>
 * <dd>
 *     all other attributes will be ignored
 * </dd>
 * </dl>
 *
 */
@SuppressWarnings("nls")
public class StringPainter
{
   /**
    * Set this attribute to the x position you want to use for the
    * beginning of this run.
    */
   public static final AttributedCharacterIterator.Attribute X_START = new AttributeExt("x_start");

   /**
    * Set this attribute to the x position you want to use for the end
    * of this run.
    */
   public static final AttributedCharacterIterator.Attribute X_END = new AttributeExt("x_end");

   public static final AttributedCharacterIterator.Attribute Y_START = new AttributeExt("y_start");
   public static final AttributedCharacterIterator.Attribute Y_END = new AttributeExt("y_end");

   /**
    * If this attribute is set, the background "marker" of this run is
    * extended to the x position you specified above.
    */
   public static final AttributedCharacterIterator.Attribute BACKGROUND_EXTEND_START = new AttributeExt("background_extend_start");
   public static final Boolean BACKGROUND_EXTEND_START_ON = Boolean.TRUE;

   /**
    * If this attribute is set, the background "marker" of this run is
    * extended to the x position you specified above.
    */
   public static final AttributedCharacterIterator.Attribute BACKGROUND_EXTEND_END = new AttributeExt("background_extend_end");
   public static final Boolean BACKGROUND_EXTEND_END_ON = Boolean.TRUE;

   /**
    * Set this attribute to the color you want to use to draw the
    * underline.
    */
   public static final AttributedCharacterIterator.Attribute UNDERLINE_COLOR = new AttributeExt("underline_color");

   /**
    * If this attribute is set, the underline of this run is extended
    * to the x position you specified above.
    */
   public static final AttributedCharacterIterator.Attribute UNDERLINE_EXTEND_START = new AttributeExt("underline_extend_start");
   public static final Boolean UNDERLINE_EXTEND_START_ON = Boolean.TRUE;

   /**
    * If this attribute is set, the underline of this run is extended
    * to the x position you specified.
    */
   public static final AttributedCharacterIterator.Attribute UNDERLINE_EXTEND_END = new AttributeExt("underline_extend_end");
   public static final Boolean UNDERLINE_EXTEND_END_ON = Boolean.TRUE;

   /**
    * Set this attribute to the color you want to use to draw the
    * strikethrough.
    */
   public static final AttributedCharacterIterator.Attribute STRIKETHROUGH_COLOR = new AttributeExt("strikethrough_color");

   /**
    * If this attribute is set, the strikethrough of this run is
    * extended to the x position you specified above.
    */
   public static final AttributedCharacterIterator.Attribute STRIKETHROUGH_EXTEND_START = new AttributeExt("strikethrough_extend_start");
   public static final Boolean STRIKETHROUGH_EXTEND_START_ON = Boolean.TRUE;

   /**
    * If this attribute is set, the strikethrough of this run is
    * extended to the x position you specified.
    */
   public static final AttributedCharacterIterator.Attribute STRIKETHROUGH_EXTEND_END = new AttributeExt("strikethrough_extend_end");
   public static final Boolean STRIKETHROUGH_EXTEND_END_ON = Boolean.TRUE;

   /**
    * Setting this attribute causes a spell-check style wiggly line to
    * be drawn underneath this run.
    */
   public static final AttributedCharacterIterator.Attribute WIGGLY_LINE = new AttributeExt("wiggly_line");
   public static final Boolean WIGGLY_LINE_ON = Boolean.TRUE;

   /**
    * Set this attribute to the color you want to use for the
    * spell-check style wiggly line. This defaults to the
    * foreground/text color if no color is specified.
    */
   public static final AttributedCharacterIterator.Attribute WIGGLY_LINE_COLOR = new AttributeExt("wiggly_line_color");

   /**
    * If this attribute is set, the wiggly line of this run is
    * extended to the x position you specified.
    */
   public static final AttributedCharacterIterator.Attribute WIGGLY_LINE_EXTEND_START = new AttributeExt("wiggly_line_extend_start");
   public static final Boolean WIGGLY_LINE_EXTEND_START_ON = Boolean.TRUE;

   /**
    * If this attribute is set, the wiggly line of this run is
    * extended to the x position you specified.
    */
   public static final AttributedCharacterIterator.Attribute WIGGLY_LINE_EXTEND_END = new AttributeExt("wiggly_line_extend_end");
   public static final Boolean WIGGLY_LINE_EXTEND_END_ON = Boolean.TRUE;


   /**
    * Default method: plain strings are drawn like
    * METHOD_DRAW_STRING, attributed text like
    * METHOD_DRAW_ATTRIBUTED_STRING.
    */
   public static final int METHOD_DRAW_SPECIFIED = 0;

   /**
    * Indicates that we are to call
    * Graphics.drawString(String, float, float).
    */
   public static final int METHOD_DRAW_STRING = 1;

   /**
    * Indicates that we are to call
    * Graphics.drawString(AttributedCharacterIterator, float, float)
    * after stripping out all but the FONT attribute from the text.
    */
   public static final int METHOD_DRAW_ATTRIBUTED_STRING = 2;

   /**
    * Indicates that we are to call
    * Graphics.drawGlyphVector(GlyphVector, float, float).
    */
   public static final int METHOD_DRAW_GLYPH_VECTOR = 3;

   /**
    * The default method for drawing: METHOD_DRAW_SPECIFIED
    */
   public static final int METHOD_DRAW_DEFAULT = METHOD_DRAW_SPECIFIED;


   private int method = METHOD_DRAW_SPECIFIED;
   private boolean ignoreBidi;
   private boolean normalize;
   private boolean charPositioning;
   private boolean useTransparentColors;
   private FontRenderContext overwriteFRC;

   private final StringBuffer textBuffer = new StringBuffer();
   private final ArrayList runs = new ArrayList();
   private final float[] glyphPositions = new float[2];
   private FontRenderContext currentFRC;
   private AffineTransform cachedTransform;
   private LineMetrics lineMetrics;
   private Paint savedPaint;
   private Stroke savedStroke;
   private BasicStroke cachedStroke;
   private Color cachedColor;
   private BufferedImage patternImage;

   /**
    * Set the method that you want to use to draw the String.
    *
    * <code>method</code> must be one of:
    * <ul>
    * <li>METHOD_DRAW_SPECIFIED</li>
    * <li>METHOD_DRAW_STRING</li>
    * <li>METHOD_DRAW_ATTRIBUTED_STRING</li>
    * <li>METHOD_DRAW_GLYPH_VECTOR</li>
    * </ul>
    * Invalid values are ignored.
    */
   public void setMethod(final int method)
   {
      if (method < 0 || method > 3) return;
      this.method = method;
   }

   /**
    * Returns the current operation method.
    *
    * @return The operation method.
    */
   public int getMethod()
   {
      return(this.method);
   }

   /**
    * Indicates if the text should be rendered without bidi support.
    *
    * @param ignoreBidi Set to true to ignore the run direction and the
    * directionality of the characters
    */
   public void setIgnoreBidi(final boolean ignoreBidi)
   {
      this.ignoreBidi = ignoreBidi;
   }

   /**
    * Determines if the text should be rendered without bidi support.
    *
    * @return The ignoreBidi state.
    * @see #setIgnoreBidi
    */
   public boolean getIgnoreBidi()
   {
      return(this.ignoreBidi);
   }

   /**
    * Set normalize mode
    *
    * @deprecated is not used
    * @param normalize The normalize mode.
    */
   public void setNormalize(final boolean normalize)
   {
      this.normalize = normalize;
   }

   /**
    * Determines if the method uses normalize mode
    *
    * @deprecated is not used
    * @return Normalize mode
    */
   public boolean getNormalize()
   {
      return(this.normalize);
   }

   /**
    * When set to <code>true</code> the method computes the relative
    * positioning of the single characters by itself and prints the
    * characters one by one. When set to <code>false</code> the output
    * device does the positioning.
    *
    * @param charPositioning if the text should be handled char by char
    */
   public void setCharPositioning(final boolean charPositioning)
   {
      this.charPositioning = charPositioning;
   }

   /**
    * Determines whether the character positioning is done by the
    * method.
    *
    * @return Whether the character positioning is done by the method.
    * @see #setCharPositioning
    */
   public boolean isCharPositioning()
   {
      return(this.charPositioning);
   }

   /**
    * When set to <code>false</code> text and markings will not be
    * drawn if the color is fully transparent (since there is no
    * visual output anyway). When set to <code>true</code> every
    * operation is processed, even if there is no visual output. This
    * can be useful if you need internal measurements of the
    * operations during the drawing.
    * The default value is <code>false</code>.
    *
    * @param useTransparentColors Use draw with transparent colors
    */
   public void setUseTransparentColors(final boolean useTransparentColors)
   {
      this.useTransparentColors = useTransparentColors;
   }

   /**
    * Determines whether fully transparent colors (alpha value 0)
    * are used to draw the String
    *
    * @return Whether transparent colors are used to draw
    * @see #setUseTransparentColors
    */
   public boolean getUseTransparentColors()
   {
      return(this.useTransparentColors);
   }

   /**
    * If this method will be used to force the selection of
    * FontRenderContext. The following procedure will applied to
    * select the FontRenderContext for all draw operations: 1.
    * forceFRC; 2. Graphics2D.getFontRenderContext();
    */
   public void setOverwriteFRC(final FontRenderContext forceFRC)
   {
      this.overwriteFRC = forceFRC;
   }

   /**
    * If this method returns a value the value of FontRenderContext
    * will be used to draw the text. If no overwriteFRC is set, the
    * FontRenderContext returned by the graphic object will be used.
    *
    * @return The overwriting FontRenderContext or
    * <code>null</code>
    * for default calculation
    */
   public FontRenderContext getOverwriteFRC()
   {
      return(this.overwriteFRC);
   }

   /**
    * @see #setMethod for detailed description
    * @param graphics The current graphics.
    * @param str  The string to be drawn
    * @param x    The x coordinate.
    * @param y    The y coordinate.
    */
   public void drawString(final Graphics2D graphics,
                          final String str,
                          final float x,
                          final float y)
   {
      // A fully transparent Color skips drawing unless useTransparentColors is set. A null paint
      // also draws nothing.
      if (!isVisiblePaint(graphics.getPaint())) return; // nothing to draw...

      try {
         final FontRenderContext frc;
         switch (this.method) {
            case METHOD_DRAW_GLYPH_VECTOR :
               if (this.charPositioning) {
                  frc = resolveFontRenderContext(graphics);
                  drawGlyphsPerChar(graphics, str, x, y, frc);
               } else {
                  frc = resolveFontRenderContext(graphics);
                  final Font font = graphics.getFont();
                  final GlyphVector glyphVector =
                     font.createGlyphVector(frc, str);
                  drawGlyphVectorNoAA(graphics, glyphVector, x, y);
               }
               break;

            case METHOD_DRAW_STRING :
            case METHOD_DRAW_SPECIFIED : if (this.charPositioning) {
                  frc = resolveFontRenderContext(graphics);
                  drawCharsPositioned(graphics, str, x, y, frc);
               } else {
                  drawStringNoAA(graphics, str, x, y);
               }
               break;

            case METHOD_DRAW_ATTRIBUTED_STRING :
               drawPlainString(graphics, str, x, y, false, false);
               break;
         }
      }
      finally {
         // The cached transform is only valid for one draw call. It is dropped so that
         // scaleX/scaleY read the current transform next time.
         this.cachedTransform = null;
      }
   }


   /**
    * Draws the attributed text using the options set on this painter.
    */
   public void drawString(final Graphics2D graphics,
                          final AttributedCharacterIterator iterator,
                          final float xStart, 
                          final float yStart)
   {
      try {
         this.currentFRC = selectFontRenderContext(graphics);

         // Break run attributes into individual runs instead of one huge
         // mixed mess and put them into the run list.

         final Paint commandPaint = graphics.getPaint();
         Map attributes = null;
         char c = iterator.first();
         while (c != CharacterIterator.DONE) {
            // A new attribute run begins here. The buffered text of the previous run is flushed
            // with that run's attributes before the new attributes are read, because drawRuns must
            // see the map that belonged to the buffered characters.
            if (iterator.getIndex() == iterator.getRunStart()) {
               if (this.textBuffer.length() > 0) {
                  drawRuns(graphics, this.textBuffer.toString(), attributes, commandPaint);
                  this.textBuffer.setLength(0);
               }

               attributes = iterator.getAttributes();
            }

            this.textBuffer.append(c);
            c = iterator.next();
         }

         // The last run is never flushed inside the loop, since no later run start follows it.
         if (this.textBuffer.length() > 0) {
            drawRuns(graphics, this.textBuffer.toString(), attributes, commandPaint);
         }

         final int count = this.runs.size();
         // An empty iterator adds no runs. Every draw* pass below reads runs.get(0) unguarded, so
         // this early return is required.
         if (count == 0) return; // empty text, nothing to draw

         // Reorder any runs that are RTL. This only works for runs that
         // are at the same level. If there's a mix of levels it's the
         // user's problem.
         if (!this.ignoreBidi) {
            for (int i = 0; i < count; ++i) {
               final RunInfo runInfo = (RunInfo)this.runs.get(i);
               if (runInfo.rtl) {
                  int j = i + 1;
                  while (j < count) {
                     final RunInfo check = (RunInfo)this.runs.get(j);
                     if (!check.rtl) break;
                     ++j;
                  }

                  // Reversing sublist [i, j) turns each maximal block of consecutive RTL runs into
                  // visual order. Setting i = j skips the block, and the loop's ++i then also
                  // skips run j, which is known to be non-RTL or past the end.
                  Collections.reverse(this.runs.subList(i, j));
                  // Example: runs A(rtl) B(rtl) C(ltr) D(rtl) give i=0, j=2, so the list becomes B
                  // A C D. The next i is 3, so D is reversed alone.
                  i = j;
               }
            }
         }

         // Backgrounds must be painted before foregrounds or they would cover the glyphs. The line
         // decorations are painted last so they lie over the text.
         drawBackgrounds(graphics, xStart, yStart);
         drawForegrounds(graphics, xStart, yStart);
         drawUnderlines(graphics, xStart, yStart);
         drawStrikethroughs(graphics, xStart, yStart);
         drawWigglyLines(graphics, xStart, yStart);

         // Bring back original paint and stroke for clients that don't
         // want their Graphics clobbered.
         if (this.savedPaint != null) {
            graphics.setPaint(this.savedPaint);
         }
         if (this.savedStroke != null) {
            graphics.setStroke(this.savedStroke);
         }
      }
      finally {
         // The per-call state is reset here even on exceptions, so the next call starts with no
         // runs, no buffered text and freshly read metrics and transform.
         this.currentFRC = null;
         this.cachedTransform = null;
         this.lineMetrics = null;
         this.savedPaint = null;
         this.savedStroke = null;
         this.runs.clear();
         this.textBuffer.setLength(0);
      }
   }


   private void drawRuns(final Graphics2D graphics,
                         final String text,
                         final Map attributes,
                         final Paint commandPaint)
   {
      // With bidi ignored, the whole attribute run is kept as one RunInfo in logical order.
      if (this.ignoreBidi) {
         collectRun(graphics, text, attributes, commandPaint);

      } else {
         // rtlDirection is true only when RUN_DIRECTION holds Boolean.TRUE, which equals
         // TextAttribute.RUN_DIRECTION_RTL. A missing or non-Boolean value means left-to-right.
         final Object direction = attributes.get(TextAttribute.RUN_DIRECTION);
         final boolean rtlDirection =
            direction instanceof Boolean
                ? ((Boolean)direction).booleanValue() : false;

         int start = 0;
         RunData run = nextRun(text, start, rtlDirection);
         while (run != null) {
            // Each directional sub-run becomes its own RunInfo. The sub-runs tile the text because
            // each start is the previous index plus count.
            String subText = text.substring(run.index, run.index + run.count);
            // A reversed sub-run is stored in visual order, with its paired brackets mirrored.
            if (run.reverse) subText = reverseString(subText);

            collectRun(graphics, subText, attributes, commandPaint);

            start = run.index + run.count;
            run = nextRun(text, start, rtlDirection);
         }
      }
   }

   /**
    * Finds the run of characters starting at <code>start</code> that
    * share one direction; neutral characters join the current run.
    */
   private RunData nextRun(final String text, final int start, final boolean rtlDirection)
   {
      final int length = text.length();
      if (start < length) {
         int direction = 0;
         // The run's direction is taken from its first character. A neutral first character leaves
         // direction 0 until the first strong character fixes it.
         byte currDir = Character.getDirectionality(text.charAt(start));
         direction = directionSign(currDir);

         int index = start + 1;
         while (index < length) {
            currDir = Character.getDirectionality(text.charAt(index));
            final int currDirVal = directionSign(currDir);
            if (!canExtendRun(direction, currDirVal)) {
               break;
            }
            // Neutral characters never change the run direction, so a run of "ab 12 cd" stays
            // left-to-right throughout.
            if (currDirVal != 0) {
               direction = currDirVal;
            }

            ++index;
         }

         // The reverse rule: in an RTL paragraph, LTR and all-neutral runs are reversed. In an LTR
         // paragraph, only RTL runs are reversed. For example, with rtlDirection false, a Hebrew
         // run (direction -1) is reversed and an English run is not.
         final RunData runData =
            new RunData(start,
                        index - start,
                        rtlDirection ? direction >= 0 : direction < 0);
         return(runData);
      }

      return(null);
   }

   private void collectRun(final Graphics2D graphics,
                           final String text,
                           final Map attributes,
                           final Paint commandPaint)
   {
      final RunInfo runInfo = new RunInfo();

      runInfo.text = text;
      // rtl marks runs whose paragraph direction is RTL. The later reordering in drawString groups
      // consecutive runs by this flag.
      runInfo.rtl =
         hasBooleanAttribute(attributes, TextAttribute.RUN_DIRECTION);
      final Object bidi = attributes.get(TextAttribute.BIDI_EMBEDDING);
      runInfo.bidi = bidi instanceof Integer ? ((Integer)bidi).intValue() : 0;

      final Object fontObj = attributes.get(TextAttribute.FONT);
      // When the run carries no FONT attribute, the graphics font is used both for measuring and
      // drawing.
      final Font font = fontObj instanceof Font ? (Font)fontObj : graphics.getFont();
      runInfo.font = font;
      // The width is measured with currentFRC, which is the same context used for drawing. The
      // running x offsets of all passes add up these widths, so measuring and drawing must agree.
      runInfo.width =
         (float)(font.getStringBounds(text, this.currentFRC).getWidth());

      // The background has no fallback, so a run without BACKGROUND gets null and is not filled.
      runInfo.background =
         colorAttribute(attributes, null, TextAttribute.BACKGROUND);
      runInfo.backgroundExtendStart =
         hasBooleanAttribute(attributes, BACKGROUND_EXTEND_START);
      runInfo.backgroundExtendEnd =
         hasBooleanAttribute(attributes, BACKGROUND_EXTEND_END);

      // The foreground falls back to the graphics paint only when that paint is a Color. Otherwise
      // it is null and the run's text is skipped, though its width still advances x.
      runInfo.foreground =
         colorAttribute(attributes, commandPaint, TextAttribute.FOREGROUND);
      final Color foregroundColor = runInfo.foreground;

      // The decoration colors stay null unless the decoration is switched on. A null color is what
      // later suppresses the drawing.
      if (attributeEquals(attributes, TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON)) {
         runInfo.underlineColor =
            colorAttribute(attributes, foregroundColor, UNDERLINE_COLOR);
         runInfo.underlineExtendStart =
            hasBooleanAttribute(attributes, UNDERLINE_EXTEND_START);
         runInfo.underlineExtendEnd =
            hasBooleanAttribute(attributes, UNDERLINE_EXTEND_END);
      }

      if (attributeEquals(attributes, TextAttribute.STRIKETHROUGH,
                          TextAttribute.STRIKETHROUGH_ON)) {
         runInfo.strikethroughColor =
            colorAttribute(attributes, foregroundColor, STRIKETHROUGH_COLOR);
         runInfo.strikethroughExtendStart =
            hasBooleanAttribute(attributes, STRIKETHROUGH_EXTEND_START);
         runInfo.strikethroughExtendEnd =
            hasBooleanAttribute(attributes, STRIKETHROUGH_EXTEND_END);
      }

      if (attributeEquals(attributes, WIGGLY_LINE, WIGGLY_LINE_ON)) {
         runInfo.wigglyLineColor =
            colorAttribute(attributes, foregroundColor, WIGGLY_LINE_COLOR);
         runInfo.wigglyLineExtendStart =
            hasBooleanAttribute(attributes, WIGGLY_LINE_EXTEND_START);
         runInfo.wigglyLineExtendEnd =
            hasBooleanAttribute(attributes, WIGGLY_LINE_EXTEND_END);
      }

      final Object xStart = attributes.get(X_START);
      // NaN marks an unset coordinate. Only Float values are accepted, so a Double value is
      // ignored.
      runInfo.xStart =
         xStart instanceof Float ? ((Float)xStart).floatValue() : Float.NaN;

      final Object xEnd = attributes.get(X_END);
      runInfo.xEnd =
         xEnd instanceof Float ? ((Float)xEnd).floatValue() : Float.NaN;

      final Object yStart = attributes.get(Y_START);
      runInfo.yStart =
         yStart instanceof Float ? ((Float)yStart).floatValue() : Float.NaN;

      final Object yEnd = attributes.get(Y_END);
      runInfo.yEnd =
         yEnd instanceof Float ? ((Float)yEnd).floatValue() : Float.NaN;

      this.runs.add(runInfo);
   }

   /**
    * A run may be extended by a character of the same direction or a
    * neutral one; a neutral run may be extended by any character.
    */
   private boolean canExtendRun(final int direction, final int currDir)
   {
      // A direction of 0 means no strong character yet, so any character may extend the run.
      if (direction > 0) {
         return(currDir >= 0);
      } else if (direction < 0) {
         return(currDir <= 0);
      }

      return(true);
   }

   /**
    * Maps a directionality to 1 (left-to-right), -1 (right-to-left)
    * or 0 (neutral).
    */
   private int directionSign(final byte direction)
   {
      // Embedding and override controls count as strong characters. Digits, spaces and punctuation
      // fall under the default case and map to 0.
      switch (direction) {
         case Character.DIRECTIONALITY_LEFT_TO_RIGHT :
         case Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE :
         case Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING : return(1);

         case Character.DIRECTIONALITY_RIGHT_TO_LEFT :
         case Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE :
         case Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC :
         case Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING : return(-1);

         default : return(0);
      }
   }

   private String reverseString(final String reverse)
   {
      final int length = reverse.length();
      final StringBuffer buf = new StringBuffer(length);
      // The loop walks backwards and mirrors each character, so "(ab" becomes "ba)".
      for (int i = length - 1; i > -1; --i) {
         buf.append(mirrorChar(reverse.charAt(i)));
      }

      return(buf.toString());
   }

   private char mirrorChar(final char orig)
   {
      char mirror = orig;
      switch (orig) {
         case '(' : mirror = ')'; break;
         case ')' : mirror = '('; break;
         case '<' : mirror = '>'; break;
         case '>' : mirror = '<'; break;
         case '[' : mirror = ']'; break;
         case ']' : mirror = '['; break;
         case '{' : mirror = '}'; break;
         case '}' : mirror = '{'; break;
      }

      return(mirror);
   }

   private void drawBackgrounds(final Graphics2D graphics,
                                float x,
                                final float y)
   {
      final int count = this.runs.size();

      // Adjacent runs with equal background colors, including two null colors, are merged into one
      // span of summed width. This lets an extended start or end apply to the whole span.
      RunInfo lastRun = (RunInfo)this.runs.get(0);
      float w = lastRun.width;
      for (int i = 1; i < count; ++i) {
         final RunInfo run = (RunInfo)this.runs.get(i);

         if (lastRun.backgroundEquals(run)) {
            w += run.width;
         } else {
            if (lastRun.background != null) {
               // "last" compares the span's first run with the final run, so it can only be true
               // here for a single-run span at the end. The final span after the loop always
               // passes true.
               fillBackground(graphics, x, y, w, lastRun.background,
                              lastRun == this.runs.get(0),
                              lastRun == this.runs.get(count - 1),
                              lastRun);
            }

            // x advances even when no background was drawn, which keeps later spans aligned with
            // their text.
            x += w;

            lastRun = run;
            w = lastRun.width;
         }
      }

      if (lastRun.background != null) {
         fillBackground(graphics, x, y, w, lastRun.background,
                        lastRun == this.runs.get(0), true, lastRun);
      }
   }

   private void fillBackground(final Graphics2D graphics,
                               float x,
                               final float y,
                               final float w,
                               final Color color,
                               final boolean first,
                               final boolean last,
                               final RunInfo runInfo)
   {
      // The line metrics come from whichever run is decorated first. They are then reused for
      // every run in this call, even runs with a different font.
      if (this.lineMetrics == null) {
         this.lineMetrics =
            runInfo.font.getLineMetrics(runInfo.text, this.currentFRC);
      }

      if (this.savedPaint == null) {
         this.savedPaint = graphics.getPaint();
      }

      // The right edge is computed before any start extension, so moving x to xStart widens the
      // rectangle instead of shifting it.
      final float x2 = x + w;

      if (first && runInfo.backgroundExtendStart) {
         x = runInfo.xStart;
      }

      float width = x2 - x;
      if (last && runInfo.backgroundExtendEnd) {
         // When extended, the width runs to xEnd. If xStart or xEnd was never set, NaN is
         // propagated into the rectangle.
         width = runInfo.xEnd - x;
      }


      graphics.setColor(color);

      float yStart = runInfo.yStart;
      float yEnd = runInfo.yEnd;
      yStart =
         Float.isNaN(yStart)
            ? y - this.lineMetrics.getAscent()
            : yStart;
      // With no yEnd, the height spans ascent + descent + leading around the baseline. With yEnd
      // set, the range is treated as inclusive, hence the +1. For example, yStart=10 and yEnd=20
      // give a height of 11.
      final float height =
         Float.isNaN(yEnd)
            ? y + this.lineMetrics.getDescent() +
                  this.lineMetrics.getLeading() - yStart
            : yEnd - yStart + 1;
      final Rectangle2D.Float rect =
         new Rectangle2D.Float(x, yStart, width, height);
      graphics.fill(rect);
   }

   private void drawForegrounds(final Graphics2D graphics,
                                float x,
                                final float y)
   {
      final int count = this.runs.size();
      for (int i = 0; i < count; ++i) {
         final RunInfo run = (RunInfo)this.runs.get(i);

         if (run.foreground != null) {
            drawForegroundRun(graphics, x, y, run.font, run.foreground,
                              run.text, run.underlineColor != null,
                              run.strikethroughColor != null);
         }

         // x advances by the measured run width whether or not the run was drawn.
         x += run.width;
      }
   }


   private void drawForegroundRun(final Graphics2D graphics,
                                  final float x,
                                  final float y,
                                  final Font font,
                                  final Color color,
                                  final String text,
                                  final boolean underlined,
                                  final boolean struckthrough)
   {
      final Font savedFont = graphics.getFont();

      if (this.savedPaint == null) {
         this.savedPaint = graphics.getPaint();
      }

      graphics.setFont(font);
      graphics.setPaint(color);

      switch (this.method) {
         case METHOD_DRAW_STRING : if (this.charPositioning) {
               drawCharsPositioned(graphics, text, x, y, this.currentFRC);
            } else {
               drawStringNoAA(graphics, text, x, y);
            }
            break;

         // Attributed text goes through drawPlainString with only the FONT attribute. Underline
         // and strikethrough are drawn separately by the passes after this one.
         case METHOD_DRAW_SPECIFIED :
         case METHOD_DRAW_ATTRIBUTED_STRING :
            drawPlainString(graphics, text, x, y, underlined, struckthrough);
            break;

         case METHOD_DRAW_GLYPH_VECTOR :
            if (this.charPositioning) {
               drawGlyphsPerChar(graphics, text, x, y, this.currentFRC);
            } else {
               final GlyphVector glyphVector =
                  font.createGlyphVector(this.currentFRC, text);
               drawGlyphVectorNoAA(graphics, glyphVector, x, y);
            }
            break;
      }

      // Only the font is restored here. Paint is restored once, at the end of drawString.
      graphics.setFont(savedFont);
   }

   private void drawUnderlines(final Graphics2D graphics, final float x, final float y)
   {
      final int count = this.runs.size();

      // Runs are merged by underline color in the same way drawBackgrounds merges by background
      // color.
      RunInfo lastRun = (RunInfo)this.runs.get(0);
      float w = lastRun.width;
      float x1 = x;
      for (int i = 1; i < count; ++i) {
         final RunInfo run = (RunInfo)this.runs.get(i);

         if (lastRun.underlineEquals(run)) {
            w += run.width;
         } else {
            if (lastRun.underlineColor != null) {
               drawUnderline(graphics, x1, y, w, lastRun.underlineColor,
                             lastRun == this.runs.get(0),
                             lastRun == this.runs.get(count - 1),
                             lastRun);
            }

            x1 += w;

            lastRun = run;
            w = lastRun.width;
         }
      }

      if (lastRun.underlineColor != null) {
         drawUnderline(graphics, x1, y, w, lastRun.underlineColor,
                       lastRun == this.runs.get(0), true, lastRun);
      }
   }

   private void drawUnderline(final Graphics2D graphics,
                              final float x,
                              final float y,
                              final float w,
                              final Color color,
                              final boolean first,
                              final boolean last,
                              final RunInfo runInfo)
   {
      if (this.lineMetrics == null) {
         this.lineMetrics =
            runInfo.font.getLineMetrics(runInfo.text, this.currentFRC);
      }

      if (this.savedPaint == null) {
         this.savedPaint = graphics.getPaint();
      }

      if (this.savedStroke == null) {
         this.savedStroke = graphics.getStroke();
      }


      // The thickness and offset come from the cached line metrics. UnderlineOffset is measured
      // downward from the baseline.
      final float thick = this.lineMetrics.getUnderlineThickness();
      final float y1 = y + this.lineMetrics.getUnderlineOffset();

      float x1 = x;
      if (first && runInfo.underlineExtendStart) {
         x1 = runInfo.xStart;
      }

      float x2 = x + w;
      if (last && runInfo.underlineExtendEnd) {
         x2 = runInfo.xEnd;
      }

      // Each end is pulled in by half the stroke thickness. The line is drawn with the default
      // BasicStroke square cap, which adds that half back at each end, so the painted extent stays
      // inside x1..x2.
      final Line2D.Float line =
         new Line2D.Float(x1 + thick/2, y1, x2 - thick/2, y1);

      graphics.setColor(color);
      graphics.setStroke(getCachedStroke(thick));
      graphics.draw(line);
   }

   private void drawStrikethroughs(final Graphics2D graphics,
                                   final float x,
                                   final float y)
   {
      final int count = this.runs.size();

      RunInfo lastRun = (RunInfo)this.runs.get(0);
      float w = lastRun.width;
      float x1 = x;
      for (int i = 1; i < count; ++i) {
         final RunInfo run = (RunInfo)this.runs.get(i);

         if (lastRun.strikethroughEquals(run)) {
            w += run.width;
         } else {
            if (lastRun.strikethroughColor != null) {
               drawStrikethrough(graphics, x1, y, w, lastRun.strikethroughColor,
                                 lastRun == this.runs.get(0),
                                 lastRun == this.runs.get(count - 1),
                                 lastRun);
            }

            x1 += w;

            lastRun = run;
            w = lastRun.width;
         }
      }

      if (lastRun.strikethroughColor != null) {
         drawStrikethrough(graphics, x1, y, w, lastRun.strikethroughColor,
                           lastRun == this.runs.get(0), true, lastRun);
      }
   }


   private void drawStrikethrough(final Graphics2D graphics,
                                  final float x,
                                  final float y,
                                  final float w,
                                  final Color color,
                                  final boolean first,
                                  final boolean last,
                                  final RunInfo runInfo)
   {
      if (this.lineMetrics == null) {
         this.lineMetrics =
            runInfo.font.getLineMetrics(runInfo.text, this.currentFRC);
      }

      if (this.savedPaint == null) {
         this.savedPaint = graphics.getPaint();
      }

      if (this.savedStroke == null) {
         this.savedStroke = graphics.getStroke();
      }


      // Strikethrough uses the same merge, extend and inset rules as underline, but with the
      // font's strikethrough metrics.
      final float thick = this.lineMetrics.getStrikethroughThickness();
      final float y1 = y + this.lineMetrics.getStrikethroughOffset();

      float x1 = x;
      if (first && runInfo.strikethroughExtendStart) {
         x1 = runInfo.xStart;
      }

      float x2 = x + w;
      if (last && runInfo.strikethroughExtendEnd) {
         x2 = runInfo.xEnd;
      }

      final Line2D.Float line =
         new Line2D.Float(x1 + thick/2, y1, x2 - thick/2, y1);

      graphics.setColor(color);
      graphics.setStroke(getCachedStroke(thick));
      graphics.draw(line);
   }

   private void drawWigglyLines(final Graphics2D graphics,
                                final float x,
                                final float y)
   {
      final int count = this.runs.size();

      RunInfo lastRun = (RunInfo)this.runs.get(0);
      float w = lastRun.width;
      float x1 = x;
      for (int i = 1; i < count; ++i) {
         final RunInfo run = (RunInfo)this.runs.get(i);

         if (lastRun.wigglyLineEquals(run)) {
            w += run.width;
         } else {
            if (lastRun.wigglyLineColor != null) {
               drawWigglyLine(graphics, x1, y, w, lastRun.wigglyLineColor,
                              lastRun == this.runs.get(0),
                              lastRun == this.runs.get(count - 1),
                              lastRun);
            }

            x1 += w;

            lastRun = run;
            w = lastRun.width;
         }
      }

      if (lastRun.wigglyLineColor != null) {
         drawWigglyLine(graphics, x1, y, w, lastRun.wigglyLineColor,
                        lastRun == this.runs.get(0), true, lastRun);   
      }
   }


   private void drawWigglyLine(final Graphics2D graphics,
                               final float x,
                               final float y,
                               final float w,
                               final Color color,
                               final boolean first,
                               final boolean last,
                               final RunInfo runInfo)
   {
      if (this.lineMetrics == null) {
         this.lineMetrics =
            runInfo.font.getLineMetrics(runInfo.text, this.currentFRC);
      }

      if (this.savedPaint == null) {
         this.savedPaint = graphics.getPaint();
      }

      if (this.savedStroke == null) {
         this.savedStroke = graphics.getStroke();
      }

      // The interpolation hint is read first so it can be put back after the textured line is
      // drawn.
      final Object oldInterpolation =
         graphics.getRenderingHint(RenderingHints.KEY_INTERPOLATION);

      // The line is three device pixels thick, expressed in user space.
      final double thick = 3 / scaleY(graphics);
      // The line's center is snapped down to a whole device pixel. This keeps the 3-pixel zigzag
      // texture aligned to device rows.
      final double y1 =
         snapY(graphics, y + this.lineMetrics.getUnderlineOffset());

      double x1 = x;
      if (first && runInfo.wigglyLineExtendStart) {
         x1 = runInfo.xStart;
      }

      double x2 = x + w;
      if (last && runInfo.wigglyLineExtendEnd) {
         x2 = runInfo.xEnd;
      }

      // The texture is anchored at the line's left end and top edge, so the zigzag starts in the
      // same phase on every line.
      graphics.setPaint(createWigglePaint(x1, y1 - thick/2d, color, graphics));
      graphics.setStroke(getCachedStroke((float)thick));
      // Nearest-neighbor interpolation keeps the one-pixel zigzag crisp instead of blurred.
      graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                                RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);

      final Line2D.Double line =
         new Line2D.Double(x1 + thick/2, y1, x2 - thick/2, y1);
      graphics.draw(line);

      if (oldInterpolation != null) {
         graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, oldInterpolation);
      }
   }

   private TexturePaint createWigglePaint(final double x,
                                          final double y,
                                          final Color color,
                                          final Graphics2D graphics)
   {
      final BufferedImage pattern = wigglePatternImage(color);

      // The texture cell is sized in user space so that one image pixel maps to one device pixel.
      // For example, at a scale of 2 the 4x3 pattern covers 2x1.5 units.
      final Rectangle2D.Double logicalBounds =
         new Rectangle2D.Double(x,
                                y,
                                pattern.getWidth() / scaleX(graphics),
                                pattern.getHeight() / scaleY(graphics));

      return(new TexturePaint(pattern, logicalBounds));
   }

   private BufferedImage wigglePatternImage(final Color color)
   {
      final int width = 4;
      final int height = 3;

      // The pattern is rebuilt only when the color changes. Consecutive wiggly lines in the same
      // color share one image.
      if (this.cachedColor == null || !this.cachedColor.equals(color)) {
         this.cachedColor = color;

         // zigzag pattern, drawn pixel by pixel
         this.patternImage =
            new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
         final Graphics2D g2d = (Graphics2D)this.patternImage.getGraphics();
         g2d.setPaint(color);
         // The pixels at (0,0) (1,1) (2,2) (3,1) form one zigzag period 4 pixels wide. Adjacent
         // tiles join at rows 0 and 1, so the pattern repeats without gaps.
         g2d.fillRect(0, 0, 1, 1);
         g2d.fillRect(1, 1, 1, 1);
         g2d.fillRect(2, 2, 1, 1);
         g2d.fillRect(3, 1, 1, 1);
         g2d.dispose();
      }

      return(this.patternImage);
   }

   private Rectangle2D.Float snapRect(final Graphics2D graphics,
                                      final float x,
                                      final float y,
                                      final float w,
                                      final float h)
   {
      final AffineTransform transform = graphics.getTransform();
      final float scaleX = (float)transform.getScaleX();
      final float scaleY = (float)transform.getScaleY();

      // The rectangle's vertical center is snapped to a device pixel center (floor + 0.5), and the
      // height is kept.
      final float y1 = (float)Math.floor((y + h/2) * scaleY);
      final float newY = (y1 + 0.5f) / scaleY - h/2;

      final float x1 = (float)Math.floor(x * scaleX);
      final float newX = (x1 - 0.5f) / scaleX;

      // The 0.001 tolerance keeps a right edge that falls just short of a device pixel boundary
      // because of float error from rounding down a whole pixel.
      final float x2 = (float)Math.floor(((x + w) * scaleX) + 0.001f);
      final float newW = (x2 + 0.5f) / scaleX - newX;

      return(new Rectangle2D.Float(newX, newY, newW, h));
   }

   private void drawCharsPositioned(final Graphics2D graphics,
                                    final String text,
                                    final float originX,
                                    final float originY,
                                    final FontRenderContext frc)
   {
      final Font font = graphics.getFont();
      final GlyphVector glyphVector = font.createGlyphVector(frc, text);
      final int length = text.length();
      for (int i = 0; i < length; ++i) {
         // Positions are taken from the glyph vector of the whole string, so kerning and advances
         // match whole-string layout. They assume one glyph per char; a string whose glyph count
         // differs from its length can go out of step.
         glyphVector.getGlyphPositions(i, 1, this.glyphPositions);
         drawStringNoAA(graphics, text.substring(i, i + 1),
                        originX + this.glyphPositions[0],
                        originY + this.glyphPositions[1]);
      }
   }

   private void drawStringNoAA(final Graphics2D graphics,
                               final String text,
                               final float x,
                               final float y)
   {
      // Antialiasing is turned off only for this one call. The caller's previous hint is put back
      // afterwards.
      final Object antiAlias =
         graphics.getRenderingHint(RenderingHints.KEY_ANTIALIASING);

      graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                RenderingHints.VALUE_ANTIALIAS_OFF);
      graphics.drawString(text, x, y);

      graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                antiAlias);
   }

   private void drawPlainString(final Graphics2D graphics,
                                final String text,
                                final float xStart,
                                final float yStart,
                                final boolean underlined,
                                final boolean strikethroughed)
   {
      final Font font = graphics.getFont();

      // Only FONT is passed on, so the color comes from the graphics paint, and attributes such as
      // underline are not rendered by drawString here.
      final Map attribute = new HashMap(4);
      attribute.put(TextAttribute.FONT, font);

      if (this.charPositioning) {
         final FontRenderContext frc = resolveFontRenderContext(graphics);
         final GlyphVector glyphVector = font.createGlyphVector(frc, text);

         final int length = text.length();
         for (int i = 0; i < length; ++i) {
            glyphVector.getGlyphPositions(i, 1, this.glyphPositions);
            final AttributedCharacterIterator iter =
               new AttributedString(text.substring(i, i + 1),
                                    attribute).getIterator();
            drawIteratorNoAA(graphics, iter,
                             xStart + this.glyphPositions[0],
                             yStart + this.glyphPositions[1]);
         }
      } else {
         final AttributedCharacterIterator iter =
            new AttributedString(text, attribute).getIterator();
         drawIteratorNoAA(graphics, iter, xStart, yStart);
      }
   }

   private void drawIteratorNoAA(final Graphics2D graphics,
                                 final AttributedCharacterIterator iter,
                                 final float x,
                                 final float y)
   {
      final Object antiAlias =
         graphics.getRenderingHint(RenderingHints.KEY_ANTIALIASING);

      graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                RenderingHints.VALUE_ANTIALIAS_OFF);
      graphics.drawString(iter, x, y);

      graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                antiAlias);
   }

   private void drawGlyphsPerChar(final Graphics2D graphics,
                                  final String str,
                                  final float x,
                                  final float y,
                                  final FontRenderContext frc)
   {
      final Font font = graphics.getFont();
      final GlyphVector glyphVector = font.createGlyphVector(frc, str);
      final char[] charArray = str.toCharArray();
      final int ii = charArray.length;
      for (int i = 0; i < ii; i++) {
         glyphVector.getGlyphPositions(i, 1, this.glyphPositions);

         final GlyphVector gv =
            font.createGlyphVector(frc, str.substring(i, i + 1));
         drawGlyphVectorNoAA(graphics, gv,
                             x + this.glyphPositions[0],
                             y + this.glyphPositions[1]);
      }
   }

   private void drawGlyphVectorNoAA(final Graphics2D graphics,
                                    final GlyphVector glyphVector,
                                    final float x,
                                    final float y)
   {
      final Object antiAlias =
         graphics.getRenderingHint(RenderingHints.KEY_ANTIALIASING);

      graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                RenderingHints.VALUE_ANTIALIAS_OFF);
      graphics.drawGlyphVector(glyphVector, x, y);

      graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                antiAlias);
   }

   private double snapX(final Graphics2D graphics, final double x)
   {
      final double scaleX = scaleX(graphics);
      return Math.floor(x * scaleX) / scaleX;
   }

   private double snapY(final Graphics2D graphics, final double y)
   {
      final double scaleY = scaleY(graphics);
      return Math.floor(y * scaleY) / scaleY;
   }

   /**
    * Without char positioning, the string methods use the graphics context. Positioned and
    * glyph-vector drawing honour overwriteFRC, so the measured widths match what is drawn.
    */
   private FontRenderContext selectFontRenderContext(final Graphics2D graphics)
   {
      switch (this.method) {
         case METHOD_DRAW_SPECIFIED :
         case METHOD_DRAW_STRING :
         case METHOD_DRAW_ATTRIBUTED_STRING :
            return (this.charPositioning
                  ? resolveFontRenderContext(graphics)
                  : graphics.getFontRenderContext());

         case METHOD_DRAW_GLYPH_VECTOR :
            return resolveFontRenderContext(graphics);

         default :
            return null;
      }
   }

   private FontRenderContext resolveFontRenderContext(final Graphics2D graphics)
   {
      return this.overwriteFRC != null
            ? this.overwriteFRC : graphics.getFontRenderContext();
   }

   private double scaleX(final Graphics2D graphics)
   {
      // The transform is read once per draw call and cached. A transform change made during the
      // call is not seen.
      if (this.cachedTransform == null) {
         this.cachedTransform = graphics.getTransform();
      }

      return this.cachedTransform.getScaleX();
   }

   private double scaleY(final Graphics2D graphics)
   {
      if (this.cachedTransform == null) {
         this.cachedTransform = graphics.getTransform();
      }

      return this.cachedTransform.getScaleY();
   }

   private boolean hasBooleanAttribute(final Map attributes,
                                       final Object key)
   {
      final Object value = attributes.get(key);
      // Only Boolean.TRUE counts. A missing attribute or a non-Boolean value is false.
      return value instanceof Boolean && ((Boolean)value).booleanValue();
   }

   private boolean attributeEquals(final Map attributes,
                                   final Object key,
                                   final Object desired)
   {
      return desired.equals(attributes.get(key));
   }

   private Color colorAttribute(final Map attributes,
                                final Paint fallBack,
                                final Object key)
   {
      final Object value = attributes.get(key);
      if (value instanceof Color) {
         final Color colour = (Color)value;
         // A fully transparent attribute color yields null, which suppresses that element, unless
         // useTransparentColors is set. It does not fall back to the fallback color.
         return (colour.getAlpha() > 0 || this.useTransparentColors
               ? colour : null);
      }

      // The fallback is used only when the key holds no Color. A non-Color paint, such as a
      // gradient, gives null.
      if (fallBack instanceof Color) {
         final Color colour = (Color)fallBack;
         return (colour.getAlpha() > 0 || this.useTransparentColors
            ? colour : null);
      }

      return(null);
   }

   private final boolean isVisiblePaint(final Paint paint)
   {
      if (paint instanceof Color) {
         final Color colour = (Color)paint;
         return (colour.getAlpha() > 0 || this.useTransparentColors);
      }

      return (paint != null);
   }

   private final BasicStroke getCachedStroke(final float lineWidth)
   {
      // Exact float equality reuses the stroke when the same width repeats, which is the usual
      // case within one line.
      if (this.cachedStroke != null && this.cachedStroke.getLineWidth() == lineWidth) {
         return this.cachedStroke;
      }

      this.cachedStroke = new BasicStroke(lineWidth);

      return this.cachedStroke;
   }

   static final class AttributeExt extends AttributedCharacterIterator.Attribute
   {
      protected AttributeExt(final String name)
      {
         super(name);
      }
   }

   /**
    * One directional slice of a run: its start index and length in the run's text, and whether it
    * must be reversed for display.
    */
   static final class RunData
   {
      public int index;
      public int count;
      public boolean reverse;

      public RunData(final int index, final int count, final boolean reverse)
      {
         this.index = index;
         this.count = count;
         this.reverse = reverse;
      }
   }

   /**
    * The measured text and resolved drawing attributes of one run, in display order once the RTL
    * runs have been reordered.
    */
   static final class RunInfo
   {
      public String text;
      public Font font;
      public float width;
      public int bidi;
      public boolean rtl;

      public float xStart;
      public float xEnd;
      public float yStart;
      public float yEnd;

      public Color background;
      public boolean backgroundExtendStart;
      public boolean backgroundExtendEnd;

      public Color foreground;

      public Color underlineColor;
      public boolean underlineExtendStart;
      public boolean underlineExtendEnd;

      public Color strikethroughColor;
      public boolean strikethroughExtendStart;
      public boolean strikethroughExtendEnd;

      public Color wigglyLineColor;
      public boolean wigglyLineExtendStart;
      public boolean wigglyLineExtendEnd;

      /**
       * These comparisons decide which neighbouring runs merge into one decorated span. Two null
       * colors count as equal.
       */
      public boolean backgroundEquals(final RunInfo other)
      {
         return SystemToolkit.objectEquals(other.background, this.background);
      }

      public boolean underlineEquals(final RunInfo other)
      {
         return SystemToolkit.objectEquals(other.underlineColor, this.underlineColor);
      }

      public boolean strikethroughEquals(final RunInfo other)
      {
         return SystemToolkit.objectEquals(other.strikethroughColor, this.strikethroughColor);
      }

      public boolean wigglyLineEquals(final RunInfo other)
      {
         return SystemToolkit.objectEquals(other.wigglyLineColor, this.wigglyLineColor);
      }
   }
}
