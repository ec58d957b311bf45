package com.dallator.xml.core.view.css.text;

import com.dallator.util.SystemToolkit;
import com.dallator.util.awt.Paintable;
import com.dallator.xml.core.view.css.BoxView;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.TexturePaint;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class TextFactory
{
    /**
     * The attribute key for underline colors.
     */
    public static final AttributedCharacterIterator.Attribute UNDERLINE_COLOR = new AttributeExt("underline_color");

    /**
     * The attribute key for strikethrough colors.
     */
    public static final AttributedCharacterIterator.Attribute STRIKETHROUGH_COLOR = new AttributeExt("strikethrough_color");

    /**
     * The attribute key for overlay text strings.
     */
    public static final AttributedCharacterIterator.Attribute OVERLAY_TEXT = new AttributeExt("overlay_text");

    /**
     * The attribute key for wiggly line flags.
     */
    public static final AttributedCharacterIterator.Attribute WIGGLY_LINE = new AttributeExt("wiggly_line");

    /**
     * The attribute value for wiggly line on.
     */
    public static final Boolean WIGGLY_LINE_ON = Boolean.TRUE;

    /**
     * The attribute key for wiggly line colors.
     */
    public static final AttributedCharacterIterator.Attribute WIGGLY_LINE_COLOR = new AttributeExt("wiggly_line_color");

    private FontRenderContext fontRenderContext;

    private boolean ignoreBidi;

    private boolean normalize;

    private boolean useTransparentColors;

    /**
     * Default value is false.
     */
    private boolean charPositioning;

    /**
     * Defalut value is <code>DRAW_STRING</code>.
     */
    private DrawMethod drawMethod = DrawMethod.DRAW_STRING;

    /**
     * Default value is null.
     */
    private AffineTransform transform;

    /**
     * Default value is false.
     */
    private boolean ignoreTransform;

    /**
     * Horizontal scale of the transform, set on text creation.
     */
    private double scaleX;

    /**
     * Vertical scale of the transform, set on text creation.
     */
    private double scaleY;

    /**
     * Buffer for texts.
     */
    private final StringBuffer textBuffer = new StringBuffer();

    /**
     * List of runs.
     */
    private final ArrayList<RunInfo> runs = new ArrayList<RunInfo>();

    /**
     * Buffer for glyph positions.
     */
    private final float[] glyphPositions = new float[2];

    /**
     * List of paintables.
     */
    private final ArrayList<Paintable> elements = new ArrayList<Paintable>();

    /**
     * List of paintables that cast a shadow.
     */
    private final ArrayList<ShadowPaintable> shadowPaintables = new ArrayList<ShadowPaintable>();

    private WigglyLineImageFactory wigglyLineImageFactory;

    private ShadowImageFactory shadowImageFactory;

    /**
     * Sets the ignore Bidi. By default it is <code>false</code>.
     */
    public void setIgnoreBidi(final boolean ignoreBidi)
    {
        this.ignoreBidi = ignoreBidi;
    }

    /**
     * Returns the ignore Bidi. By default it is <code>false</code>.
     */
    public final boolean getIgnoreBidi()
    {
        return this.ignoreBidi;
    }

    /**
     * Sets a flag indicating whether the produced view elements should be normalized around pixel positions.
     * By default it is <code>false</code>.
     */
    public void setNormalize(final boolean normalize)
    {
        this.normalize = normalize;
    }

    /**
     * Returns a flag indicating whether the produced view elements should be normalized around pixel positions.
     * By default it is <code>false</code>.
     */
    public final boolean getNormalize()
    {
        return this.normalize;
    }

    /**
     * Sets a flag indicating whether background paints with a transparent color should be created.
     * By default it is <code>false</code>.
     */
    public void setUseTransparentColors(final boolean useTransparentColors)
    {
        this.useTransparentColors = useTransparentColors;
    }

    /**
     * Returns a flag indicating whether background paints with a transparent color should be created.
     * By default it is <code>false</code>.
     */
    public final boolean getUseTransparentColors()
    {
        return this.useTransparentColors;
    }

    /**
     * Sets the font render context
     *
     */
    public void setFontRenderContext(final FontRenderContext fontRenderContext)
    {
        this.fontRenderContext = fontRenderContext;
    }

    /**
     * Returns the font render context
     *
     */
    public final FontRenderContext getFontRenderContext()
    {
        return this.fontRenderContext;
    }

    /**
     * Returns a new FontRenderContext with transform and other parameters.
     *
     */
    private FontRenderContext createFontRenderContext()
    {
        // A fresh context is built for every measurement, so changes to the transform or to
        // ignoreTransform take effect on the next call. fontRenderContext must be set before
        // createText is called, or this throws NullPointerException.
        return new FontRenderContext(ignoreTransform ? null : transform,
                fontRenderContext.getAntiAliasingHint(),
                fontRenderContext.getFractionalMetricsHint());
    }

    /**
     * Sets the char positioning. By default it is <code>false</code>.
     */
    public void setCharPositioning(final boolean charPositioning)
    {
        this.charPositioning = charPositioning;
    }

    /**
     * Returns the char positioning. By default it is <code>false</code>.
     */
    public final boolean getCharPositioning()
    {
        return this.charPositioning;
    }

    /**
     * Sets the draw method. Default is <code>DrawMethod.DRAW_STRING</code>.
     * All text elements are drawn by a constant draw method.
     *
     * @see DrawMethod
     */
    public void setDrawMethod(final DrawMethod drawMethod)
    {
        this.drawMethod = drawMethod;
    }

    /**
     * Returns the draw method. Default is <code>DrawMethod.DRAW_STRING</code>.
     *
     * @see DrawMethod
     */
    public final DrawMethod getDrawMethod()
    {
        return this.drawMethod;
    }

    /**
     * Sets the transform. Default is null.
     */
    public void setTransform(final AffineTransform transform)
    {
        this.transform = transform;
    }

    /**
     * Returns the transform. Default is null.
     */
    public AffineTransform getTransform()
    {
        return this.transform;
    }

    /**
     * Sets the ignore transform flag.
     * If ignore is set to true the applied transform is not used for font render context creation any more.
     */
    public void setIgnoreTransform(final boolean ignoreTransform)
    {
        this.ignoreTransform = ignoreTransform;
    }

    /**
     * Returns the wiggly line image factory.
     */
    private WigglyLineImageFactory getWigglyLineImageFactory()
    {
        // Created lazily, so a text with no wiggly line never builds the factory. It is then
        // reused for every later call.
        if (wigglyLineImageFactory == null)
        {
            wigglyLineImageFactory = new WigglyLineImageFactory();
        }
        return wigglyLineImageFactory;
    }

    /**
     * Returns the shadow image factory.
     */
    private ShadowImageFactory getShadowImageFactory()
    {
        if (shadowImageFactory == null)
        {
            shadowImageFactory = new ShadowImageFactory();
        }
        return shadowImageFactory;
    }

    /**
     * Creates text drawer that draws a set of text elements at the specified location.
     * The text descriptor defines the text elements and position and some parameters used for the creation.
     * The element order within the text drawer is according to the painting order.
     * The following order is used: background paints, shadow, foreground paints, overlays, underlines, strikethroughs, wiggly lines
     *
     */
    public Text createText(final TextDescriptor descriptor)
    {
        // Check descriptor
        if (descriptor == null)
        {
            return null;
        }

        final AttributedCharacterIterator aci = descriptor.aci;
        Map<AttributedCharacterIterator.Attribute, Object> currentAttributes = null;
        // Splits the iterator into attribute runs. Each time the index reaches a run start, the
        // text collected so far is emitted with the attributes of the previous run.
        for (char c = aci.first(); c != AttributedCharacterIterator.DONE; c = aci.next())
        {
            if (aci.getIndex() == aci.getRunStart())
            {
                if (textBuffer.length() > 0)
                {

                    addRunsByDirection(textBuffer.toString(), currentAttributes, descriptor);
                    textBuffer.setLength(0);
                }
                // The attribute map is taken at the first character of each run and is used for
                // all of that run's characters. It is never null when addRunsByDirection is
                // called, because index 0 is always a run start.
                currentAttributes = aci.getAttributes();
            }
            textBuffer.append(c);
        }
        // Emits the last run, which has no following run start to trigger it.
        if (textBuffer.length() > 0)
        {
            addRunsByDirection(textBuffer.toString(), currentAttributes, descriptor);
        }

        if (runs.isEmpty())
        {
            return new Text(elements);
        }

        // Reverse RTL elements if ignoreBidi set to false
        final int size = runs.size();
        if (!ignoreBidi)
        {
            for (int i = 0; i < size; i++)
            {
                // Consecutive RTL runs are reversed as one block, so their order across the line
                // is visual as well as the characters inside each run. For example, runs [A,
                // B(rtl), C(rtl), D] become [A, C, B, D].
                if (runs.get(i).rtl)
                {
                    int j = i + 1;
                    while (j < size)
                    {
                        if (!runs.get(j).rtl)
                        {
                            break;
                        }
                        j++;
                    }
                    Collections.reverse(runs.subList(i, j));
                    // Resumes the scan after the block that was just reversed.
                    i = j;
                }
            }
        }

        // Check view and get flags and vaules
        final BoxView boxView = descriptor.boxView;
        final boolean charPositioning = determineCharPositioning(boxView);
        final DrawMethod drawMethod = determineDrawMethod(boxView);
        // The scales are stored before any element is built. snapToPixel, the wiggly line
        // thickness and the texture size all divide by them, so with no transform they stay at 1
        // and user space equals device pixels.
        if (transform != null)
        {
            scaleX = transform.getScaleX();
            scaleY = transform.getScaleY();
        }
        else
        {
            scaleX = 1;
            scaleY = 1;
        }

        // Generate elements

        // Get positions
        final float startX = descriptor.x;
        final float startY = descriptor.y;

        // Background
        addBackgrounds(startX, startY);

        // Foreground
        addForegroundElements(startX, startY, charPositioning, drawMethod);

        // Overlay elements
        addOverlayElements(startX, startY, drawMethod);

        // Underlines
        addUnderlines(startX, startY);

        // Strikethroughs
        addStrikethroughs(startX, startY);

        // Shadows
        final ShadowDescriptor shadow = descriptor.shadow;
        if ((shadow != null) && isVisiblePaint(shadow.getColor()))
        {
            // The shadow is appended to elements before the shadow paintables themselves, so it
            // paints under the text.
            addShadowElement(descriptor);
        }

        // All paintables
        elements.addAll(shadowPaintables);

        // Wiggly lines
        addWigglyLines(startX, startY);

        // Generate text object
        final Text text = new Text(elements);

        // Clear buffers and lists
        runs.clear();
        textBuffer.setLength(0);
        elements.clear();
        shadowPaintables.clear();

        return text;
    }

    private void addRunsByDirection(final String text, final Map<AttributedCharacterIterator.Attribute, Object> currentAttributes,
                                    final TextDescriptor descriptor)
    {

        // With bidi ignored, the whole attribute run becomes one RunInfo in logical order, and it
        // is never split or reversed.
        if (ignoreBidi)
        {
            addRunInfo(text, currentAttributes, descriptor);
        }
        else
        {
            final Object oRunDirection = currentAttributes.get(TextAttribute.RUN_DIRECTION);
            // A RUN_DIRECTION that is missing or not a Boolean counts as LTR.
            // TextAttribute.RUN_DIRECTION_RTL is Boolean.TRUE.
            final boolean isRtlRun = oRunDirection instanceof Boolean ? (Boolean) oRunDirection : false;

            // extract sequences with the same direction and add text instance for every such sequence
            int index = 0;
            RunData runInfo = findRun(text, index, isRtlRun);
            while (runInfo != null)
            {
                // Runs from findRun cover the text back to back, so index advances by count until
                // findRun returns null at the end.
                String directedText = text.substring(runInfo.index, runInfo.index + runInfo.count);
                if (runInfo.reverse)
                {
                    directedText = reverseString(directedText);
                }
                addRunInfo(directedText, currentAttributes, descriptor);
                index += runInfo.count;
                runInfo = findRun(text, index, isRtlRun);
            }
        }
    }

    /**
     * Returns the next coherent bidi text present in the text string with the mentioned index.
     *
     */
    private RunData findRun(final String text, int index, final boolean rtlParent)
    {
        final int len = text.length();
        if (index < len)
        {
            final int start = index;
            // The first character fixes the starting sign. Because a neutral sign joins with
            // anything, a run that starts with spaces or digits takes the direction of the first
            // strong character that follows.
            int sign = bidiClassToSign(Character.getDirectionality(text.charAt(index++)));
            while (index < len)
            {
                final int s = bidiClassToSign(Character.getDirectionality(text.charAt(index)));
                if (!canJoinDirection(sign, s))
                {
                    break;
                }
                index++;

                // set sign to the new direction but avoid runs to start with WEAK/NEUTRAL, only one start direction ist allowed
                if (s != 0)
                {
                    sign = s;
                }
            }
            // The third argument marks the run for reversal when its resolved direction is against
            // the paragraph: in an RTL paragraph a run with sign 0 or more (LTR or neutral) is
            // reversed, in an LTR paragraph only a run with a negative (RTL) sign is, so the
            // characters end up in visual order.
            return new RunData(start, index - start, rtlParent ? sign >= 0 : sign < 0);
        }
        return null;
    }

    private void addRunInfo(final String runText, final Map<AttributedCharacterIterator.Attribute, Object> currentAttributes, final TextDescriptor descriptor)
    {
        // get font attribute: must be there
        final Object oFont = currentAttributes.get(TextAttribute.FONT);
        // A run without a Font attribute is rejected. Every later measurement depends on the font.
        if (!(oFont instanceof Font))
        {
            throw new IllegalArgumentException("font must be specified and can not be null");
        }
        final Font font = (Font) oFont;

        // get foreground
        final Color foreground = getAttributeColor(currentAttributes, null, TextAttribute.FOREGROUND);

        // create run info
        final RunInfo runInfo = new RunInfo();
        runInfo.text = runText;
        runInfo.rtl = isFlagSet(currentAttributes, TextAttribute.RUN_DIRECTION);

        final Object oBidiMode = currentAttributes.get(TextAttribute.BIDI_EMBEDDING);
        runInfo.bidiLevel = oBidiMode instanceof Integer ? (Integer) oBidiMode : 0;
        runInfo.font = font;

        // The bounds are measured with the same context used for drawing, which includes the
        // transform unless ignoreTransform is set. Their widths are added along the line to place
        // the following runs.
        final Rectangle2D rect = font.getStringBounds(runText, createFontRenderContext());
        runInfo.boundsX = (float) rect.getX();
        runInfo.boundsY = (float) rect.getY();
        runInfo.boundsWidth = (float) rect.getWidth();
        runInfo.boundsHeight = (float) rect.getHeight();
        runInfo.background = getAttributeColor(currentAttributes, null, TextAttribute.BACKGROUND);
        runInfo.backgroundExtendStart = descriptor.backgroundExtendStart;
        runInfo.backgroundExtendEnd = descriptor.backgroundExtendEnd;
        runInfo.foreground = foreground;

        // Decoration colors are set only when the decoration is turned on. They fall back to the
        // foreground when no specific color attribute is given, and they stay null when the
        // resulting color is invisible.
        if (attributeEquals(currentAttributes, TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON))
        {
            runInfo.underlineColor = getAttributeColor(currentAttributes, foreground, UNDERLINE_COLOR);
            runInfo.underlineExtendStart = descriptor.underlineExtendStart;
            runInfo.underlineExtendEnd = descriptor.underlineExtendEnd;
        }

        if (attributeEquals(currentAttributes, TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON))
        {
            runInfo.strikethroughColor = getAttributeColor(currentAttributes, foreground, STRIKETHROUGH_COLOR);
            runInfo.strikethroughExtendStart = descriptor.strikethroughExtendStart;
            runInfo.strikethroughExtendEnd = descriptor.strikethroughExtendEnd;
        }

        // A non-String value here would throw ClassCastException. A null value means the run draws
        // its own text.
        runInfo.overlayText = (String) currentAttributes.get(OVERLAY_TEXT);

        if (attributeEquals(currentAttributes, WIGGLY_LINE, WIGGLY_LINE_ON))
        {
            runInfo.wigglyLineColor = getAttributeColor(currentAttributes, foreground, WIGGLY_LINE_COLOR);
            runInfo.wigglyLineExtendStart = descriptor.wigglyLineExtendStart;
            runInfo.wigglyLineExtendEnd = descriptor.wigglyLineExtendEnd;
        }

        runInfo.xStart = descriptor.xStart;
        runInfo.xEnd = descriptor.xEnd;
        runInfo.yStart = descriptor.yStart;
        runInfo.yEnd = descriptor.yEnd;
        runs.add(runInfo);
    }

    /**
     * Check if the bidi runs for two characters may be joined together with the given bidi directions.
     * The direction <code>sign &gt; 0</code> stands for <code>LEFT-TO-RIGHT</code>,
     * <code>sign &lt; 0</code> stands for <code>RIGHT-TO-LEFT</code> and <code>sign == 0</code> is <code>WEAK/NEUTRAL</code>
     *
     */
    private boolean canJoinDirection(final int sign1, final int sign2)
    {
        // LTR joins LTR or neutral, RTL joins RTL or neutral, and neutral joins anything. So the
        // string "ab 12" stays one run, while "ab" followed by a Hebrew letter splits into two.
        return sign1 > 0 ? sign2 >= 0 :
                sign1 < 0 ? sign2 <= 0 :
                        true;
    }

    /**
     * Maps a Unicode bidi class to +1 (LTR), -1 (RTL) or 0 for every weak or neutral class,
     * including numbers, spaces and punctuation.
     */
    private int bidiClassToSign(final byte bidiClass)
    {
        switch (bidiClass)
        {
            case Character.DIRECTIONALITY_LEFT_TO_RIGHT: //Bidi class L
            case Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING: //Bidi class LRE
            case Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE: //Bidi class LRO
                return 1;
            case Character.DIRECTIONALITY_RIGHT_TO_LEFT: //Bidi class R
            case Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC: //Bidi class AL
            case Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING: //Bidi class RLE
            case Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE: //Bidi class RLO
                return -1;
            default:
                return 0;
        }
    }

    /**
     * Reverses the characters and swaps paired brackets, so "(ab]" becomes "[ba)". This keeps
     * brackets facing the right way once a run is laid out in visual order.
     */
    private String reverseString(final String text)
    {
        final int len = text.length();
        final StringBuffer result = new StringBuffer(len);
        for (int i = len - 1; i > -1; i--)
        {
            result.append(mirrorChar(text.charAt(i)));
        }
        return result.toString();
    }

    /**
     * Only the four ASCII bracket pairs are mirrored. Any other character, including other paired
     * punctuation, is returned unchanged.
     */
    private char mirrorChar(final char c)
    {
        switch (c)
        {
            case '{':
                return '}';
            case '}':
                return '{';
            case '(':
                return ')';
            case ')':
                return '(';
            case '>':
                return '<';
            case '<':
                return '>';
            case '[':
                return ']';
            case ']':
                return '[';
        }
        return c;
    }

    private boolean isFlagSet(final Map<AttributedCharacterIterator.Attribute, Object> currentAttributes, final Object key)
    {
        final Object obj = currentAttributes.get(key);
        return obj instanceof Boolean && (Boolean) obj;
    }

    private boolean attributeEquals(final Map<AttributedCharacterIterator.Attribute, Object> currentAttributes, final Object key, final Object value)
    {
        // The expected value is the receiver, so a missing attribute just gives false.
        return value.equals(currentAttributes.get(key));
    }

    // Transparent colors are only returned if transparent colors should be used
    private Color getAttributeColor(final Map<AttributedCharacterIterator.Attribute, Object> currentAttributes, final Paint defaultPaint, final Object key)
    {
        final Object attr = currentAttributes.get(key);
        if (attr instanceof Color)
        {
            final Color color = (Color) attr;
            // A color with alpha 0 counts as absent (null) unless transparent colors are enabled.
            // The default is used only when it is a Color and passes the same alpha test.
            return (color.getAlpha() > 0) || useTransparentColors ? color : null;
        }
        else
        {
            return (defaultPaint instanceof Color) && (((Color) defaultPaint).getAlpha() > 0 || useTransparentColors) ? (Color) defaultPaint : null;
        }
    }

    /**
     * Returns the draw method to be used for the given box view.
     * The default method is implemented by always returning the preset <code>drawMethod</code>.
     *
     */
    protected DrawMethod determineDrawMethod(final BoxView view)
    {
        return drawMethod;
    }

    /**
     * Returns the char positioning to be used for the given box view.
     * The default method is implemented by always returning the preset <code>charPositioning</code>.
     *
     */
    protected boolean determineCharPositioning(final BoxView view)
    {
        return charPositioning;
    }

    /**
     * Adds all background elements. Backgrounds may be covering multiple runs if background paints are eqal for sequential runs.
     *
     */
    private void addBackgrounds(
            float startX, final float startY)
    {
        final int size = runs.size();

        // Check first
        RunInfo runInfo = runs.get(0);
        // Neighbouring runs with equal backgrounds, including runs where both are null, are merged
        // into one rectangle, so no seams appear between them. startX advances by each group's
        // total width whether or not that group drew a background.
        float width = runInfo.boundsWidth;

        for (int i = 1; i < size; i++)
        {
            final RunInfo nextRunInfo = runs.get(i);
            if (runInfo.backgroundEquals(nextRunInfo))
            {
                width += nextRunInfo.boundsWidth;
            }
            else
            {
                if (runInfo.background != null)
                {
                    // Add background element
                    addBackgroundElement(startX, startY, width, runInfo.background, runInfo == runs.get(0), runInfo == runs.get(size - 1), runInfo, false);
                }
                startX += width;

                runInfo = nextRunInfo;
                width = runInfo.boundsWidth;
            }
        }
        if (runInfo.background != null)
        {
            // The last group always counts as the last element.
            addBackgroundElement(startX, startY, width, runInfo.background, runInfo == runs.get(0), true, runInfo, false);
        }
    }

    /**
     * Adds a single background element.
     *
     */
    private void addBackgroundElement(
            final float startX,
            final float startY,
            final float width,
            final Color color,
            final boolean firstElement,
            final boolean lastElement,
            final RunInfo runInfo,
            final boolean normalize)
    {
        final LineMetrics lm = runInfo.font.getLineMetrics(runInfo.text, createFontRenderContext());
        final float xLeft = startX;
        final float xRight = startX + width;
        // When extended, the rectangle starts at the descriptor's xStart instead of the run
        // position. width2 is measured from that start, so an extended end reaches exactly xEnd.
        final float xStart = firstElement && runInfo.backgroundExtendStart ? runInfo.xStart : xLeft;
        final float width2 = lastElement && runInfo.backgroundExtendEnd ? runInfo.xEnd - xStart : xRight - xStart;
        final float yTop = runInfo.yStart;
        final float yBottom = runInfo.yEnd;
        if (normalize)
        {
            // In pixel mode the x edges are floored to the device grid and the width is taken as
            // the difference between the snapped edges, so neighbouring backgrounds meet without
            // gaps or overlaps.
            final float xPixel = (float) snapToPixel(xStart, false);
            final float xWidth;
            if (lastElement && runInfo.backgroundExtendEnd)
            {
                xWidth = (float) snapToPixel(runInfo.xEnd, false) - xPixel;
            }
            else
            {
                xWidth = (float) snapToPixel(xRight, false) - xPixel;
            }
            // A NaN yStart or yEnd means the vertical extent comes from the font: from ascent
            // above the baseline to descent plus leading below it. Otherwise the explicit bounds
            // are used, with yEnd treated as inclusive (+1).
            final float yPixel = Float.isNaN(yTop) ? (startY - (float) snapToPixel(lm.getAscent(), true)) : (float) snapToPixel(yTop, false);
            final float yHeight = Float.isNaN(yBottom) ?
                                  startY + (float) snapToPixel(lm.getDescent() + lm.getLeading(), true) - yPixel : (float) snapToPixel(yBottom - yPixel + 1, true);
            elements.add(new DecorationElement(color, new Rectangle2D.Float(xPixel, yPixel, xWidth, yHeight)));
        }
        else
        {
            final float yPixel = Float.isNaN(yTop) ? (startY - lm.getAscent()) : yTop;
            final float yHeight = Float.isNaN(yBottom) ?
                                  startY + lm.getDescent() + lm.getLeading() - yPixel : yBottom - yPixel + 1;
            elements.add(new DecorationElement(color, new Rectangle2D.Float(xStart, yPixel, width2, yHeight)));
        }
    }

    /**
     * Adds all foreground elements.
     * The elements are using the values from the run including the postions.
     * The draw method is used to create the right paintable element.
     *
     */
    private void addForegroundElements(float startX, final float startY, final boolean charPositioning, final DrawMethod drawMethod)
    {
        final int size = runs.size();
        for (int i = 0; i < size; i++)
        {
            final RunInfo runInfo = runs.get(i);
            final Color color = runInfo.foreground;
            if ((runInfo.overlayText == null) && isVisiblePaint(color))
            {
                addGlyphElements(startX, startY, runInfo, color, charPositioning, drawMethod);
            }

            // The pen advances by the run's measured width even when nothing is drawn for it, so
            // runs that follow keep their positions.
            startX += runInfo.boundsWidth;
        }
    }

    /**
     * Adds foreground elements for a single run characters.
     *
     */
    private void addGlyphElements(
            final float startX,
            final float startY,
            final RunInfo runInfo,
            final Color color,
            final boolean charPositioning,
            final DrawMethod drawMethod)
    {
        final Font font = runInfo.font;
        final String text = runInfo.text;
        switch (drawMethod)
        {
            case DRAW_STRING:
            {
                // Draw char by char
                if (charPositioning)
                {
                    final GlyphVector glyphVector = font.createGlyphVector(createFontRenderContext(), text);
                    final int size = text.length();
                    for (int i = 0; i < size; i++)
                    {
                        // Glyph positions are taken per character index, which assumes one glyph
                        // per char. Each character is placed at its own laid-out offset from the
                        // run start.
                        glyphVector.getGlyphPositions(i, 1, glyphPositions);
                        // All per-character elements carry the bounds of the whole run, so the
                        // shadow covers the full run extent.
                        shadowPaintables.add(new StringElement(startX + glyphPositions[0], startY + glyphPositions[1], text.substring(i, i + 1), font, color,
                                runInfo.boundsX, runInfo.boundsY, runInfo.boundsWidth, runInfo.boundsHeight));
                    }
                }

                // Draw normally
                else
                {
                    shadowPaintables.add(new StringElement(startX, startY, text, font, color, runInfo.boundsX, runInfo.boundsY, runInfo.boundsWidth, runInfo.boundsHeight));
                }
                break;
            }
            case DRAW_ATTRIBUTED_STRING:
            {
                // Attributed strings carry only the font. The color is passed to the element
                // separately.
                final Map<AttributedCharacterIterator.Attribute, Object> attributeMap = new HashMap<AttributedCharacterIterator.Attribute, Object>(4);
                attributeMap.put(TextAttribute.FONT, font);
                if (charPositioning)
                {
                    final GlyphVector glyphVector = font.createGlyphVector(createFontRenderContext(), text);
                    final int size = text.length();
                    for (int i = 0; i < size; i++)
                    {
                        glyphVector.getGlyphPositions(i, 1, glyphPositions);
                        shadowPaintables.add(new StringElement(startX + glyphPositions[0], startY + glyphPositions[1],
                                new AttributedString(text.substring(i, i + 1), attributeMap).getIterator(), color,
                                runInfo.boundsX, runInfo.boundsY, runInfo.boundsWidth, runInfo.boundsHeight));
                    }
                }
                else
                {
                    shadowPaintables.add(new StringElement(startX, startY, new AttributedString(text, attributeMap).getIterator(), color,
                            runInfo.boundsX, runInfo.boundsY, runInfo.boundsWidth, runInfo.boundsHeight));
                }
                break;
            }
            case DRAW_GLYPH_VECTOR:
            {
                if (charPositioning)
                {
                    final GlyphVector globalGlyphVector = font.createGlyphVector(createFontRenderContext(), text);
                    final int size = text.length();
                    for (int i = 0; i < size; i++)
                    {
                        globalGlyphVector.getGlyphPositions(i, 1, glyphPositions);
                        // In this mode, each character gets its own glyph vector but is placed
                        // from the run's shared layout.
                        shadowPaintables.add(new StringElement(startX + glyphPositions[0], startY + glyphPositions[1],
                                font.createGlyphVector(createFontRenderContext(), text.substring(i, i + 1)), color, runInfo.boundsX, runInfo.boundsY, runInfo.boundsWidth, runInfo.boundsHeight));
                    }

                }
                else
                {
                    shadowPaintables.add(new StringElement(startX, startY, font.createGlyphVector(createFontRenderContext(), text),
                            color,
                            runInfo.boundsX, runInfo.boundsY, runInfo.boundsWidth, runInfo.boundsHeight));
                }
                break;
            }
        }
    }

    /**
     * Adds all overlay elements. In difference to the normal foreground overlays are positioned glyph by glyph.
     * So a new paintable is posted for each glyph of the run.
     *
     */
    private void addOverlayElements(float startX, final float startY, final DrawMethod drawMethod)
    {
        final int size = runs.size();
        for (int i = 0; i < size; i++)
        {
            final RunInfo runInfo = runs.get(i);
            final Color color = runInfo.foreground;
            if ((runInfo.overlayText != null) && isVisiblePaint(color))
            {
                addOverlayGlyphElements(startX, startY, runInfo, color, drawMethod);
            }

            startX += runInfo.boundsWidth;
        }
    }

    /**
     * Adds overlay elements for a single run characters.
     * For each glyph a new paintable is posted.
     *
     */
    @SuppressWarnings("unchecked")
    private void addOverlayGlyphElements(
            final float startX,
            final float startY,
            final RunInfo runInfo,
            final Color color,
            final DrawMethod drawMethod)
    {
        final Font font = runInfo.font;
        final String text = runInfo.text;
        // Overlays are placed per glyph of the run's layout: the overlay string is centred on the
        // midpoint between a glyph's position and the next one.
        final GlyphVector globalGlyphVector = font.createGlyphVector(createFontRenderContext(), text);
        final int numGlyphs = globalGlyphVector.getNumGlyphs();
        final String overlayText = runInfo.overlayText;
        for (int i = 0; i < numGlyphs; i++)
        {
            // Evaluate glyph position
            final Point2D glyphPos = globalGlyphVector.getGlyphPosition(i);
            // For i equal to numGlyphs - 1, GlyphVector returns the position just after the last
            // glyph, so the midpoint uses the final glyph's advance.
            final Point2D nextGlyphPos = globalGlyphVector.getGlyphPosition(i + 1);
            final double glyphX = startX + (glyphPos.getX() + nextGlyphPos.getX()) / 2;

            final Rectangle2D rect = font.getStringBounds(overlayText, createFontRenderContext());
            // Centring example: a glyph spanning x 10 to 20 has its midpoint at 15, so an overlay
            // 6 wide starts at 12.
            final float overlayX = (float) (glyphX - rect.getWidth() / 2);
            final float overlayY = startY;
            final float elementX = (float) rect.getX();
            final float elementY = (float) rect.getY();
            final float elementWidth = (float) rect.getWidth();
            final float elementHeight = (float) rect.getHeight();
            switch (drawMethod)
            {
                case DRAW_STRING:
                {
                    shadowPaintables.add(new StringElement(overlayX, overlayY, overlayText, font, color, elementX, elementY, elementWidth, elementHeight));
                    break;
                }
                case DRAW_ATTRIBUTED_STRING:
                {
                    final Map map = new HashMap(4);
                    map.put(TextAttribute.FONT, font);
                    shadowPaintables.add(new StringElement(overlayX, overlayY, new AttributedString(overlayText, map).getIterator(),
                            color, elementX, elementY, elementWidth, elementHeight));
                    break;
                }
                case DRAW_GLYPH_VECTOR:
                {
                    shadowPaintables.add(new StringElement(overlayX, overlayY, font.createGlyphVector(createFontRenderContext(), overlayText),
                            color, elementX, elementY, elementWidth, elementHeight));
                    break;
                }
            }
        }
    }

    /**
     * Adds all underline elements. Underlines may be covering multiple runs if colors are equal for sequential runs.
     *
     */
    private void addUnderlines(
            float startX, final float startY)
    {
        final int size = runs.size();

        // Check first
        RunInfo runInfo = runs.get(0);
        float width = runInfo.boundsWidth;

        for (int i = 1; i < size; i++)
        {
            final RunInfo nextRunInfo = runs.get(i);
            if (runInfo.underlineEquals(nextRunInfo))
            {
                width += nextRunInfo.boundsWidth;
            }
            else
            {
                if (runInfo.underlineColor != null)
                {
                    // Add underline element
                    addUnderlineElement(startX, startY, width, runInfo.underlineColor, runInfo == runs.get(0), runInfo == runs.get(size - 1), runInfo, false);
                }
                startX += width;

                runInfo = nextRunInfo;
                width = runInfo.boundsWidth;
            }
        }
        if (runInfo.underlineColor != null)
        {
            addUnderlineElement(startX, startY, width, runInfo.underlineColor, runInfo == runs.get(0), true, runInfo, false);
        }
    }

    /**
     * Adds a single underline element.
     *
     */
    private void addUnderlineElement(
            final float startX,
            final float startY,
            final float width,
            final Color color,
            final boolean firstElement,
            final boolean lastElement,
            final RunInfo runInfo,
            final boolean normalize)
    {
        final LineMetrics lm = runInfo.font.getLineMetrics(runInfo.text, createFontRenderContext());
        final float underlineThickness = lm.getUnderlineThickness();
        final float underlineOffset = lm.getUnderlineOffset();
        // An extended underline runs from the descriptor's xStart and/or to xEnd instead of the
        // group edges.
        final float startX1 = firstElement && runInfo.underlineExtendStart ? runInfo.xStart : startX;
        final float endX1 = lastElement && runInfo.underlineExtendEnd ? runInfo.xEnd : startX + width;
        if (normalize)
        {
            // In pixel mode the line becomes a filled rectangle centred on the underline offset.
            // Its top and height are rounded to whole device pixels, with a height of at least one
            // pixel.
            final float adjustmentY = (float) snapToPixel(underlineOffset - underlineThickness / 2, true);
            final float startY2 = startY + adjustmentY;
            final float height = (float) snapToPixel(underlineThickness, true);
            shadowPaintables.add(new DecorationElement(color, new Rectangle2D.Float(startX1, startY2, endX1 - startX1, height)));
        }
        else
        {
            final float lineY = startY + underlineOffset;
            // The stroked line is inset by half the thickness at each end, so the butt ends reach
            // exactly startX1 and endX1 and do not go past them.
            shadowPaintables.add(new DecorationElement(color, new Line2D.Float(startX1 + underlineThickness / 2, lineY, endX1 - underlineThickness / 2, lineY),
                    new BasicStroke(underlineThickness)));
        }
    }

    /**
     * Adds all strikethrough elements. Strikethroughs may be covering multiple runs if colors are equal for sequential runs.
     *
     */
    private void addStrikethroughs(
            float startX, final float startY)
    {
        final int size = runs.size();

        // Check first
        RunInfo runInfo = runs.get(0);
        float width = runInfo.boundsWidth;

        for (int i = 1; i < size; i++)
        {
            final RunInfo nextRunInfo = runs.get(i);
            if (runInfo.strikethroughEquals(nextRunInfo))
            {
                width += nextRunInfo.boundsWidth;
            }
            else
            {
                if (runInfo.strikethroughColor != null)
                {
                    // Add strikethrough element
                    addStrikethroughElement(startX, startY, width, runInfo.strikethroughColor, runInfo == runs.get(0), runInfo == runs.get(size - 1), runInfo, false);
                }
                startX += width;

                runInfo = nextRunInfo;
                width = runInfo.boundsWidth;
            }
        }
        if (runInfo.strikethroughColor != null)
        {
            addStrikethroughElement(startX, startY, width, runInfo.strikethroughColor, runInfo == runs.get(0), true, runInfo, false);
        }
    }

    /**
     * Adds a single strikethrough element.
     *
     */
    private void addStrikethroughElement(
            final float startX,
            final float startY,
            final float width,
            final Color color,
            final boolean firstElement,
            final boolean lastElement,
            final RunInfo runInfo,
            final boolean normalize)
    {
        final LineMetrics lm = runInfo.font.getLineMetrics(runInfo.text, createFontRenderContext());
        final float strikethroughThickness = lm.getStrikethroughThickness();
        final float strikethroughOffset = lm.getStrikethroughOffset();
        final float startX1 = firstElement && runInfo.strikethroughExtendStart ? runInfo.xStart : startX;
        final float endX1 = lastElement && runInfo.strikethroughExtendEnd ? runInfo.xEnd : startX + width;
        if (normalize)
        {
            final float adjustmentY = (float) snapToPixel(strikethroughOffset - strikethroughThickness / 2, true);
            final float startY2 = startY + adjustmentY;
            final float height = (float) snapToPixel(strikethroughThickness, true);
            shadowPaintables.add(new DecorationElement(color, new Rectangle2D.Float(startX1, startY2, endX1 - startX1, height)));
        }
        else
        {
            final float lineY = startY + strikethroughOffset;
            // The line is inset by half the stroke width at each end, matching the underline, so
            // the painted length equals endX1 - startX1.
            shadowPaintables.add(new DecorationElement(color, new Line2D.Float(startX1 + strikethroughThickness / 2, lineY, endX1 - strikethroughThickness / 2, lineY),
                    new BasicStroke(strikethroughThickness)));
        }
    }

    /**
     * Adds a shadow element.
     *
     */
    private void addShadowElement(final TextDescriptor textDrawerDescriptor)
    {
        final int size = shadowPaintables.size();
        if (size > 0)
        {
            // The union of all shadow-casting bounds starts at infinities. If it is still
            // infinite, or if the union has no area, no shadow is added.
            float minX = Float.POSITIVE_INFINITY;
            float minY = Float.POSITIVE_INFINITY;
            float maxX = Float.NEGATIVE_INFINITY;
            float maxY = Float.NEGATIVE_INFINITY;
            for (int i = 0; i < size; i++)
            {
                final ShadowPaintable shadowPaintable = shadowPaintables.get(i);

                final float x1 = shadowPaintable.getBoundsX1();
                if (x1 < minX)
                {
                    minX = x1;
                }

                final float y1 = shadowPaintable.getBoundsY1();
                if (y1 < minY)
                {
                    minY = y1;
                }

                final float x2 = shadowPaintable.getBoundsX2();
                if (x2 > maxX)
                {
                    maxX = x2;
                }

                final float y2 = shadowPaintable.getBoundsY2();
                if (y2 > maxY)
                {
                    maxY = y2;
                }
            }

            // Check values again
            if (minX != Float.POSITIVE_INFINITY
                    && minY != Float.POSITIVE_INFINITY
                    && maxX != Float.NEGATIVE_INFINITY
                    && maxY != Float.NEGATIVE_INFINITY)
            {
                if (maxX > minX && maxY > minY) // skip empty bounds
                {
                    // The shadow element receives the live shadowPaintables list, which createText
                    // clears after building the Text. The shadow must therefore capture the shapes
                    // it needs before that point.
                    elements.add(new ShadowElement(minX, minY, maxX, maxY, shadowPaintables,
                            createFontRenderContext(), getShadowImageFactory(), textDrawerDescriptor.shadow));
                }
            }
        }
    }

    /**
     * Adds all wiggly line elements. wigglyLines may be covering multiple runs if colors are equal for sequential runs.
     *
     */
    private void addWigglyLines(
            float startX, final float startY)
    {
        final int size = runs.size();

        // Check first
        RunInfo runInfo = runs.get(0);
        float width = runInfo.boundsWidth;

        for (int i = 1; i < size; i++)
        {
            final RunInfo nextRunInfo = runs.get(i);
            if (runInfo.wigglyLineEquals(nextRunInfo))
            {
                width += nextRunInfo.boundsWidth;
            }
            else
            {
                if (runInfo.wigglyLineColor != null)
                {
                    // Add wiggly line element
                    addWigglyLineElement(startX, startY, width, runInfo.wigglyLineColor, runInfo == runs.get(0), runInfo == runs.get(size - 1), runInfo);
                }
                startX += width;

                runInfo = nextRunInfo;
                width = runInfo.boundsWidth;
            }
        }
        if (runInfo.wigglyLineColor != null)
        {
            addWigglyLineElement(startX, startY, width, runInfo.wigglyLineColor, runInfo == runs.get(0), true, runInfo);
        }
    }

    /**
     * Adds a single wiggly line element. All wiggly lines with the same colors are filled with a single element.
     *
     */
    private void addWigglyLineElement(
            final float startX,
            final float startY,
            final float width,
            final Color color,
            final boolean firstElement,
            final boolean lastElement,
            final RunInfo runInfo)
    {
        final LineMetrics lm = runInfo.font.getLineMetrics(runInfo.text, createFontRenderContext());
        // The thickness is fixed at 3 device pixels: with a vertical scale of 2 this is 1.5 user
        // units.
        final double wigglyLineThickness = 3 / scaleY; // 3 device pixels
        final double wigglyLineOffset = lm.getUnderlineOffset();
        final double startX1 = firstElement && runInfo.wigglyLineExtendStart ? runInfo.xStart : startX;
        final double endX1 = lastElement && runInfo.wigglyLineExtendEnd ? runInfo.xEnd : startX + width;
        // This uses the factory-wide normalize setting, not a parameter like the other
        // decorations.
        if (normalize)
        {
            // The baseline is floored to the pixel grid first, then the offset is added and the
            // result is floored again, so the line sits on a whole device row.
            final double adjustedStartY = snapToPixel((float) snapToPixel(startY, false) + wigglyLineOffset, false);
            // The texture is anchored at the line's left edge and top, so the wave pattern starts
            // in the same phase for each wiggly line.
            elements.add(new WigglyLineElement(createWigglyTexture(startX1, adjustedStartY - wigglyLineThickness / 2, color),
                    new Line2D.Double(startX1 + wigglyLineThickness / 2, adjustedStartY, endX1 - wigglyLineThickness / 2, adjustedStartY),
                    new BasicStroke((float) wigglyLineThickness)));
        }
        else
        {
            final double lineY = startY + wigglyLineOffset;
            elements.add(new WigglyLineElement(createWigglyTexture(startX1, lineY - wigglyLineThickness / 2, color),
                    new Line2D.Double(startX1 + wigglyLineThickness / 2, lineY, endX1 - wigglyLineThickness / 2, lineY),
                    new BasicStroke((float) wigglyLineThickness)));
        }
    }

    /**
     * Creates a texture paint instance starting at the given position, using the factory and the color.
     *
     */
    private TexturePaint createWigglyTexture(final double startX, final double startY, final Color color)
    {
        final BufferedImage image = getWigglyLineImageFactory().create(color);
        // The texture image is in device pixels, so its anchor rectangle is divided by the scale
        // to cover exactly one pixel per image pixel. For example, an 8 by 3 image at scale 2
        // becomes 4 by 1.5 user units.
        return new TexturePaint(image, new Rectangle2D.Double(startX, startY, image.getWidth() / scaleX, image.getHeight() / scaleY));
    }

    // Snaps a value to the device pixel grid; with minimum set the value is rounded to at least one pixel
    private double snapToPixel(final double v, final boolean minimum)
    {
        if (minimum)
        {
            // Only the vertical scale is used, including for x values. Snapping is exact only when
            // the x and y scales are equal.
            final double result = v * scaleY;
            // Rounds to whole device pixels but never below one pixel in magnitude. With scale 2,
            // a value of 0.2 becomes 0.4 times 2 rounded, so max(0.4, 1) gives 1, and 1 / 2 gives
            // 0.5. Negative values keep their sign.
            return v >= 0.0 ? Math.round(Math.max(result, 1)) / scaleY : Math.round(Math.min(result, -1)) / scaleY;
        }
        else
        {
            // Floors toward negative infinity on the device grid. With scale 2, 3.7 becomes
            // floor(7.4) / 2, which is 3.5.
            return Math.floor(v * scaleY) / scaleY;
        }
    }

    /**
     * Verifies if painting with the given paint produces visible results on screen.
     *
     */
    private boolean isVisiblePaint(final Paint paint)
    {
        // A non-Color paint is visible whenever it is non-null. A Color needs alpha above 0 unless
        // transparent colors are enabled.
        return paint instanceof Color ? ((Color) paint).getAlpha() > 0 || useTransparentColors : paint != null;
    }

    /**
     * Custom attribute keys. The Attribute constructor is protected, so a subclass is needed to
     * create them.
     */
    static final class AttributeExt extends AttributedCharacterIterator.Attribute
    {
        protected AttributeExt(final String name)
        {
            super(name);
        }
    }

    /**
     * Helper class. During text creation phase these data antry objects are created from
     * <code>AttributedCharacterIterator</code> to determine text sequences of one bidi direction.
     *
     */
    static final class RunData
    {
        // ----------------------------------------------------------------------------------------------------
        // Fields
        // ----------------------------------------------------------------------------------------------------

        /**
         * String start index in the string.
         */
        public int index;
        /**
         * String length in the string.
         */
        public int count;
        /**
         * Flag indicating whether the the string has to be reversed.
         */
        public boolean reverse;

        // ----------------------------------------------------------------------------------------------------
        // Constructors
        // ----------------------------------------------------------------------------------------------------

        /**
         * Creates the run data.
         */
        public RunData(final int index, final int count, final boolean reverse)
        {
            this.index = index;
            this.count = count;
            this.reverse = reverse;
        }
    }

    /**
     * Helper class. During generation phase these data antry objects are created from
     * <code>AttributedCharacterIterator</code> and used to produce paintables and finaly <code>Text</code>.
     *
     */
    static final class RunInfo
    {
        // ----------------------------------------------------------------------------------------------------
        // Fields
        // ----------------------------------------------------------------------------------------------------

        //
        // Text
        //

        /**
         * String text.
         */
        public String text;

        /**
         * Overlay text drawn over each glyph instead of the text, or null.
         */
        public String overlayText;

        //
        // Current font and bounds
        //

        /**
         * Current font.
         */
        public Font font;

        /**
         * Current font bounds X coordinate.
         */
        public float boundsX;

        /**
         * Current font bounds Y coordinate.
         */
        public float boundsY;

        /**
         * Current font bounds width.
         */
        public float boundsWidth;

        /**
         * Current font bounds height.
         */
        public float boundsHeight;

        //
        // BiDi
        //

        /**
         * Current bidi level.
         */
        public int bidiLevel;

        /**
         * Flag indicating a RTL text.
         */
        public boolean rtl;

        //
        // Attribute paints and boolean valued
        //

        /**
         * Background paint.
         */
        public Color background;

        /**
         * Foreground paint.
         */
        public Color foreground;

        /**
         * Underline color.
         */
        public Color underlineColor;

        /**
         * Strikethrough color.
         */
        public Color strikethroughColor;

        /**
         * Wigly line color.
         */
        public Color wigglyLineColor;

        //
        // Geometry
        //

        /**
         * Start X position.
         */
        public float xStart;

        /**
         * End X position.
         */
        public float xEnd;

        /**
         * Start y position.
         */
        public float yStart;

        /**
         * End y position.
         */
        public float yEnd;

        //
        // Extend flags
        //

        /**
         * Background flag.
         */
        public boolean backgroundExtendStart;

        /**
         * Background flag.
         */
        public boolean backgroundExtendEnd;

        /**
         * Underline extened flag.
         */
        public boolean underlineExtendStart;

        /**
         * Underline extened flag.
         */
        public boolean underlineExtendEnd;

        /**
         * Strikethrough extened flag.
         */
        public boolean strikethroughExtendStart;

        /**
         * Strikethrough extened flag.
         */
        public boolean strikethroughExtendEnd;

        /**
         * Wiggly line extened flag.
         */
        public boolean wigglyLineExtendStart;

        /**
         * Wiggly line extened flag.
         */
        public boolean wigglyLineExtendEnd;

        // ----------------------------------------------------------------------------------------------------
        // Methods
        // ----------------------------------------------------------------------------------------------------

        /**
         * Returns a flag indcating whether the background is the same as the the one passed.
         */
        public boolean backgroundEquals(final RunInfo runInfo)
        {
            // Equality is null-aware, so two runs with no color compare equal and are grouped
            // together.
            return SystemToolkit.objectEquals(runInfo.background, background);
        }

        /**
         * Returns a flag indcating whether the underline color is the same as the the one passed.
         */
        public boolean underlineEquals(final RunInfo runInfo)
        {
            return SystemToolkit.objectEquals(runInfo.underlineColor, underlineColor);
        }

        /**
         * Returns a flag indcating whether the strikethrough color is the same as the the one passed.
         */
        public boolean strikethroughEquals(final RunInfo runInfo)
        {
            return SystemToolkit.objectEquals(runInfo.strikethroughColor, strikethroughColor);
        }

        /**
         * Returns a flag indcating whether the wiggly line color is the same as the the one passed.
         */
        public boolean wigglyLineEquals(final RunInfo runInfo)
        {
            return SystemToolkit.objectEquals(runInfo.wigglyLineColor, wigglyLineColor);
        }
    }
}
