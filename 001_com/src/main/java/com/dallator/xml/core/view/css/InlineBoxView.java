/*
 * Lays out, paints and hit-tests an inline CSS box that may be split across several lines. When
 * the formatter supports line splitting, layout asks the fragment formatter for one line piece at
 * a time, and initializeNextFragment appends InlineBoxViewFragment objects to a singly linked
 * chain. Painting, repainting, hit tests and caret lookup then walk that chain instead of the
 * whole box. Otherwise the view itself is its own single LineFragment, holding its fragment text,
 * offsets, flags, bidi level and line box. Style updates derive white-space handling, line height
 * and vertical alignment, and the editing methods map between screen points, view text offsets and
 * DOM boundary points, handing off to neighbouring views when an offset falls outside this view's
 * range.
 */
package com.dallator.xml.core.view.css;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;
import org.w3c.dom.css.CSSPrimitiveValue;

/**
 * Acts both as a box in the view tree and as a LineFragment: while unsplit, the view is the only
 * fragment of itself, so isFirstViewFragment and isLastViewFragment both return true.
 */
public class InlineBoxView
extends BoxView
implements LineFragment
{
    /**
     * Computed in updateBoxStyle from the computed style through WhiteSpaceManager; read by the
     * collapse, line-break and wrap accessors further down.
     */
    short whiteSpaceBehaviour;
    /**
     * Holds the vertical-align value; a percentage is resolved against lineHeight at the end of
     * updateBoxStyle, so lineHeight must already be computed by then.
     */
    final LengthProperty verticalAlign = new LengthProperty();
    /**
     * Line height in pixels, set in updateBoxStyle; text views report it from
     * getFragmentLineHeight instead of their box height. Replaced non-text elements keep whatever
     * value it had before.
     */
    private int lineHeight;

    public InlineBoxView(Node node, ViewRoot viewRoot, PseudoClassCombination combination)
    {
        super(node, viewRoot, combination);
    }

    public short getWhiteSpaceBehaviour()
    {
        return whiteSpaceBehaviour;
    }

    //
    // Fragmentation support
    //

    FragmentFormatter fragmentFormatter;
    /**
     * Set as soon as initializeNextFragment creates a fragment and cleared by reset and
     * changeFormatter; while true, painting, hit tests and caret code use the fragment chain
     * instead of this box.
     */
    boolean lineSplitted;
    /**
     * Head and tail of the chain linked through nextInlineBoxViewFragment. The tail makes
     * appending cheap; reset nulls only lastFragment, so firstFragment stays until the next
     * chain's first fragment replaces it.
     */
    InlineBoxViewFragment firstFragment;
    InlineBoxViewFragment lastFragment;

    /**
     * The next LineFragment in a list of LineFragments.
     * @see #setNextLineFragment(LineFragment)
     */
    LineFragment nextLineFragment;
    LineFragment nextVisualLineFragment;

    /**
     * Fields used when this view is itself the line fragment: the line box it sits in, the shown
     * text, the raw text and the offset of the shown text within the formatter's text.
     */
    private LineBox lineBox;
    private String fragmentText;
    private String rawFragmentText;
    private int fragmentTextOffset;

    /**
     * Fractional horizontal offset stored next to the integer contentOrigin.x; only set and read
     * here.
     */
    private float xOffset;

    /**
     * Rebuilt by setFragmentText; stays null when the text to show is null or empty and no hyphen
     * is added.
     */
    private AttributedText attributedText;
    private boolean forcesNewLine;
    private boolean addHyphen;
    private boolean removeLastWS;
    private boolean removeSoftHyphen;
    /**
     * Even levels read as left-to-right in isLeftToRightTextDirection; the value is also passed on
     * by the short setFragmentText overload.
     */
    private byte bidiLevel;
    /**
     * When non-null, its ascent gives the baseline and it is used to measure the fragment text
     * width in setFragmentText.
     */
    public Font overrideFont = null;

    public void paint(Graphics2D g)
    {
        // An unsplit view paints as one box; a split view paints only its fragments, in chain
        // order.
        if (!isLineSplitted())
        {
            super.paint(g);
        }
        else
        {
            InlineBoxViewFragment fragment = firstFragment;
            while (fragment != null)
            {
                fragment.paint(g);
                fragment = fragment.nextInlineBoxViewFragment;
            }
        }
    }

    public void repaint()
    {
        // Mirrors paint: a split view repaints each fragment of the chain instead of its whole
        // box.
        if (!isLineSplitted())
        {
            super.repaint();
        }
        else
        {
            InlineBoxViewFragment fragment = firstFragment;
            while (fragment != null)
            {
                fragment.repaint();
                fragment = fragment.nextInlineBoxViewFragment;
            }
        }
    }

    /**
     * @see BoxViewNode#findBoxViewNode
     */
    public BoxViewNode findBoxViewNode(Node node)
    {
        // A text node matches directly when this view's text formatter renders exactly that node;
        // any other node is searched for by the base class.
        if (DOMToolkit.isTextOrCDATANode(node))
        {
            if (formatter.isTextFormatter())
            {
                if (node == ((TextFormatter) formatter).getTextNode())
                {
                    return this;
                }
            }
        }
        return super.findBoxViewNode(node);
    }

    public short getBoxViewType()
    {
        return 1;
    }

    public final boolean isInlineBoxView()
    {
        return true;
    }

    /**
     * Return true if this view has been split into line fragments.
     */
    public final boolean isLineSplitted()
    {
        return lineSplitted;
    }

    protected InlineBoxViewFragment initializeNextFragment()
    {
        // Appends a new fragment to the chain. The first call after reset starts a new chain and
        // flags its fragment firstInView; later calls link after lastFragment with the flag false,
        // so three calls give first, second, third with only the first flagged. The assertion
        // checks that the formatter produced a fragment rather than an InlineBoxView.
        lineSplitted = true;

        if (lastFragment == null)
        {
            // Create first line fragment.
            firstFragment = fragmentFormatter.createInlineBoxViewFragment();
            firstFragment.firstInView = true;
            lastFragment = firstFragment;
        }
        else
        {
            lastFragment.nextInlineBoxViewFragment =
                fragmentFormatter.createInlineBoxViewFragment();
            lastFragment.nextInlineBoxViewFragment.firstInView = false;
            lastFragment = lastFragment.nextInlineBoxViewFragment;
        }
        assert !lastFragment.isInlineBoxView();
        return lastFragment;
    }

    public LineFragment computeFirstLineFragment(
            int availableWidth, boolean forceFirstChunk,
            int availableHeight, byte lastUsedBidiLevel)
    {
        // Style is refreshed before layout, so white-space, line height and vertical alignment are
        // current when fragments are computed.
        updateStyle();
        LineFragment fragmentOrFloat;
        // A splittable view resets its fragment formatter and asks for the first piece; a null
        // answer invalidates the computed position and sets layout state 0. An unsplittable view
        // is laid out at the available width and returned whole as its own single fragment.
        if (isLineSplittable())
        {
            fragmentFormatter.resetForLayout();
            fragmentOrFloat = fragmentFormatter.computeNextLineFragment(
                availableWidth, forceFirstChunk, availableHeight,
                lastUsedBidiLevel);
            if (fragmentOrFloat == null)
            {
                invalidateComputedPosition();
                updateLayoutState((short) 0);
            }
        }
        else
        {
            relayout(availableWidth);
            fragmentOrFloat = this;
        }
        return fragmentOrFloat;
    }

    public LineFragment computeNextLineFragment(
        int availableWidth, boolean forceFirstChunk,
        int availableHeight, byte lastUsedBidiLevel)
    {
        // Continues on a following line without resetting, so the fragment formatter resumes where
        // the previous piece ended. An unsplittable view was already returned whole by
        // computeFirstLineFragment, so it is only relaid out and null reports that no further
        // piece exists.
        if (isLineSplittable())
        {
            return fragmentFormatter.computeNextLineFragment(
                availableWidth, forceFirstChunk, availableHeight, lastUsedBidiLevel);
        }
        else
        {
            relayout(availableWidth);
            return null;
        }
    }

    /**
     * The minimal width of the first line fragment.
     */
    public int firstFragmentMinSize()
    {
        // Minimum width of the first piece: the leading surround from getSurroundingStart(true)
        // plus the formatter's first-piece minimum, or the formatter's max width for unsplittable
        // content. An empty formatter instead takes its whole surroundWidth plus the following
        // inline sibling's first minimum; surround 6 before a sibling needing 40 gives 46.
        int result = getSurroundingStart(true);
        if (formatter.supportsLineSplitting())
        {
            result += (((FragmentFormatter) formatter).firstFragmentMinSize());
        }
        else
        {
            if (formatter.isEmptyFormatter())
            {
                result = surroundWidth + nextSiblingFirstFragmentMinSize();
            }
            else
            {
                result += formatter.getMaxWidth(getBoxRectangle().width);
            }
        }
        return result;
    }

    int nextSiblingFirstFragmentMinSize()
    {
        // Climbs through inline ancestors until one level has a next normal-flow sibling, stopping
        // at the first non-inline ancestor. Only an inline sibling contributes; otherwise the
        // result is 0.
        BoxViewNode box = this;
        BoxViewNode nextNode = null;
        do
        {
            nextNode = box.getNextNormalFlowSibling();
            box = box.getParent();
        }
        while (nextNode == null && box.isInline());

        if (nextNode != null && nextNode.isInline())
        {
            return (((InlineBoxView) nextNode).firstFragmentMinSize());
        }
        return 0;
    }

    public int nextFragmentMinSize()
    {
        updateStyle();
        // A splittable formatter that answers zero or more gets this view's surroundWidth added; a
        // negative answer, or an unsplittable view, falls through to the sibling search below.
        if (isLineSplittable())
        {
            int result = fragmentFormatter.nextFragmentMinSize();
            if (result >= 0)
            {
                return surroundWidth + result;
            }
        }
        // else or non-line-splittable: skip empty formatters that follow directly
        InlineBoxView viewFragment = this;
        // Skips following siblings whose formatter is empty and returns -1 when the siblings run
        // out. The loop also stops at a sibling without a formatter, and the cast requires every
        // such sibling to be an InlineBoxView.
        do
        {
          viewFragment = (InlineBoxView) viewFragment.getNextNormalFlowSibling();
          if (viewFragment == null)
          {
            return -1; // no following view
          }
        }
        while (viewFragment.getFormatter() != null
            && viewFragment.getFormatter().isEmptyFormatter());
        // Next fragment is non-empty
        if (viewFragment.fragmentFormatter == null)
        {
          viewFragment.relayout(viewFragment.lastRequestedWidth);
          return viewFragment.getWidth();
        }
        else
        {
          return viewFragment.firstFragmentMinSize();
        }
    }

    public void reset()
    {
        // Prepares for a new layout pass: the next initializeNextFragment starts a fresh chain,
        // and the fragment formatter starts over from its beginning.
        lineSplitted = false;
        lastFragment = null;
        if (fragmentFormatter != null)
        {
            fragmentFormatter.resetForLayout();
        }
    }

    public final boolean contains(int x, int y)
    {
        // A point is inside only if the unsplit box or one of the fragments holds it, so gaps
        // between fragments on different lines do not count as hits.
        return getLineFragment(x, y) != null;
    }

    public boolean intersects(int x1, int y1, int x2, int y2)
    {
        if (!isLineSplitted())
        {
            return super.intersects(x1, y1, x2, y2);
        }
        else
        {
            InlineBoxViewFragment fragment = firstFragment;
            while (fragment != null)
            {
                // Returns on the first fragment that intersects; the chain order does not change
                // the result.
                if (fragment.intersectsBounds(x1, y1, x2, y2))
                {
                    return true;
                }
                fragment = fragment.nextInlineBoxViewFragment;
            }
            return false;
        }
    }

    boolean intersectsRepaintRectangle(Rectangle rectangle)
    {
        if (!isLineSplitted())
        {
            return super.intersectsRepaintRectangle(rectangle);
        }
        else
        {
            // For split views a null rectangle counts as intersecting, before any fragment is
            // checked.
            if (rectangle == null)
            {
                return true;
            }
            InlineBoxViewFragment fragment = firstFragment;
            while (fragment != null)
            {
                if (fragment.intersectsRectangle(rectangle))
                {
                    return true;
                }
                fragment = fragment.nextInlineBoxViewFragment;
            }
            return false;
        }
    }

    public LineFragment getLineFragment(int x, int y)
    {
        // Returns this view for a hit in an unsplit box, otherwise the first fragment in chain
        // order whose bounds hold the point, or null when nothing does.
        if (!isLineSplitted())
        {
            return super.contains(x, y) ? this : null;
        }
        else
        {
            InlineBoxViewFragment fragment = getFirstInlineBoxViewFragment();
            while (fragment != null)
            {
                if (fragment.contains(x, y))
                {
                    return fragment;
                }
                fragment = fragment.getNextInlineBoxViewFragment();
            }
        }
        return null;
    }

    //
    // /Fragmentation support
    //


    //
    // Layout and position
    //

    /**
     * Set the <strong>content</strong> width of this box view.
     *
     * @param w - the new <strong>content</strong> width of this box view.
     */
    public final void setWidth(int w)
    {
        // The box width is the content width plus surroundWidth, so w = 50 with surroundWidth 12
        // gives 62. The background image position and the content rectangle are then recomputed
        // from the new box, so they must follow the width change.
        boxRectangle.width = w + surroundWidth;
        formatter.getContentBounds().width = w;
        computeBackgroundImagePosition();
        marginEdge.getContentRectangle(boxRectangle, borderBounds);
    }

    final void positionAt(int x, int y)
    {
        // For non-replaced elements y is moved up by surroundTop before delegating, so the top
        // surround lies above the requested y; replaced elements are positioned with y unchanged.
        if (!isReplacedElement())
        {
            y -= surroundTop;
        }
        super.positionAt(x, y);
    }

    public final int getFragmentLineHeight()
    {
        // Text views report the line height computed in updateBoxStyle; every other view reports
        // its full height.
        return formatter.isTextFormatter() ? lineHeight : getHeight();
    }

    public final int getFragmentHeight()
    {
        // Text views use the content height from the formatter's content bounds rather than the
        // box height.
        return formatter.isTextFormatter() ? formatter.getContentBounds().height : getHeight();
    }

    public final void setXPos(int xPos)
    {
        // The computed absolute position is invalidated only on a real change, so repeated calls
        // with the same x do no extra work.
        if (contentOrigin.x != xPos)
        {
            contentOrigin.x = xPos;
            invalidateComputedPosition();
        }
    }

    public final void setXOffset(float xOffset)
    {
        this.xOffset = xOffset;
    }

    public final float getXOffset()
    {
        return xOffset;
    }

    public final int getXPos()
    {
        return contentOrigin.x;
    }

    public final void setYPos(int yPos)
    {
        // Same change check as setXPos, for the vertical content origin.
        if (contentOrigin.y != yPos)
        {
            contentOrigin.y = yPos;
            invalidateComputedPosition();
        }
    }

    public final int getYPos()
    {
        return contentOrigin.y;
    }

    public byte getBidiLevel()
    {
          return bidiLevel;
    }

    public void setBidiLevel(byte bidiLevel)
    {
          this.bidiLevel = bidiLevel;
    }

    /**
     * Returns true if this boxview has left to right text direction.
     */
    public final boolean isLeftToRightTextDirection()
    {
          // Level 0 or 2 gives true, level 1 gives false.
          return bidiLevel % 2 == 0;
    }

    public Font getOverrideFont()
    {
      return overrideFont;
    }

    public void setOverrideFont(Font overrideFont)
    {
      this.overrideFont = overrideFont;
    }

    public int getBaseline()
    {
        // With an override font the baseline is that font's ascent as reported by the formatter.
        if (overrideFont != null)
            return getFormatter().getFontAscent(overrideFont);
        else
            return super.getBaseline();
    }

    //
    // /Layout and position
    //

    //
    // ViewFragments and text fragment related methods/fields
    //


    /**
     * @return always true
     */
    public final boolean isFirstViewFragment()
    {
        // The unsplit view is its own only fragment, so it is both the first and the last.
        return true;
    }

    /**
     * @return always true
     */
    public final boolean isLastViewFragment()
    {
        return true;
    }

    public final void setNextLineFragment(LineFragment frag)
    {
        nextLineFragment = frag;
    }

    public final LineFragment getNextLineFragment()
    {
        return nextLineFragment;
    }

    public void setNextVisualLineFragment(LineFragment frag)
    {
        nextVisualLineFragment = frag;
    }

    public final LineFragment getNextVisualLineFragment()
    {
        return nextVisualLineFragment;
    }

    /**
     * @return this
     */
    public final InlineBoxView getLeafInlineBoxView()
    {
        return this;
    }

    final String getHyphenateCharacter()
    {
        // Text formatters supply their own hyphenate character; other formatters fall back to the
        // soft hyphen U+00AD.
        return formatter.isTextFormatter() ?
            ((TextFormatter) formatter).getHyphenateCharacter2() : "\u00AD";
    }

    public final void setLineBox(LineBox lineBox)
    {
        this.lineBox = lineBox;
    }

    public final LineBox getLineBox()
    {
        return lineBox;
    }

    /**
     * The text that this LineFragment represents from the associated,
     * textual DOM node. This method may return <code>null</code> if there
     * is nothing to display (e.g. a space). If
     * {@link #setFragmentText(int, String)} was never called,
     * {@code null} is returned.
     */
    public final String getFragmentText()
    {
        return fragmentText;
    }

    public final String getRawFragmentText()
    {
        return rawFragmentText;
    }

    public void setRawFragmentText(String rawFragmentText)
    {
        this.rawFragmentText = rawFragmentText;
    }

    /**
     * The number of caret positions in the fragment text, or 0 if there is
     * no fragment text.
     */
    public final int getEndCaretPositionOffset()
    {
        // Delegates to the static routine shared with the fragment objects, passing this view as
        // the fragment.
        return fragmentText != null ? computeEndCaretOffset(this) : 0;
    }

    /**
     * Compute the end caret offset of the given LineFragment.
     * @param lineFrag the LineFragment (InlineBoxViewFragment or InlineBoxView)
     * @return the number of caret positions in the LineFragment
     */
    final static int computeEndCaretOffset(LineFragment lineFrag)
    {
        // Counts one caret stop per character, then corrects only when the fragment is last in its
        // line, i.e. has no next line fragment.
        String text = lineFrag.getFragmentText();
        if (text == null)
        {
            return 0;
        }
        int result = text.length();

        if (lineFrag.getNextLineFragment() == null)
        {
            // A removed trailing soft hyphen is not a caret stop.
            if (lineFrag.getRemoveSoftHyphen())
            {
                result--;
            }
            LineBox lineBox = lineFrag.getLineBox();
            if (lineBox != null) // to be on the safe side
            {
                // Finds the following line; when this line box is the last of its block, the first
                // line box of the next twin's inline formatter is used instead.
                LineBox nextLineBox = lineBox.getNextLine();
                if (nextLineBox == null)
                {
                    BoxViewNode follows = lineBox.getBoxView().getNextTwin();
                    if (follows != null)
                    {
                        if (follows.getFormatter().isInlineFormatter())
                        {
                            nextLineBox = ((InlineFormatter) follows.getFormatter()).getFirstLineBox();
                        }
                    }
                }

                if (nextLineBox != null)
                {
                    LineFragment firstLineFrag = nextLineBox.getFirstLineFragment();
                    if (firstLineFrag != null)
                    {
                        // When the next line continues the same node, the count is capped at one
                        // less than the length and at the gap to the next line's start offset,
                        // leaving out the end position here. Text of length 6 at offset 10 with
                        // the next line at 15 gives min(5, 5) = 5.
                        if (firstLineFrag.getLeafInlineBoxView().getNodeOrAnonymousNode()
                            == lineFrag.getLeafInlineBoxView().getNodeOrAnonymousNode())
                        {
                            result = Math.min(result - 1,
                                firstLineFrag.getFragmentTextOffset() - lineFrag.getFragmentTextOffset());
                        }
                        else if (firstLineFrag.getFragmentTextOffset() == 0)
                        {
                            // A different node that starts at its own offset 0 on the next line
                            // also drops one stop.
                            result -= 1;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * The line fragment, typically a render text, that should painted on
     * the output.
     * @see #getFragmentText
     */
    public void setFragmentText(int textOffset, String text)
    {
        // Keeps the stored flags and bidi level, changing only the offset and the text.
        setFragmentText(textOffset, text, forcesNewLine, removeLastWS, removeSoftHyphen, addHyphen, bidiLevel);
    }

     /**
     * The line fragment, typically a render text, that should painted on
     * the output.
     * @see #getFragmentText
     */
    public void setFragmentText(
        int textOffset, String text, boolean forcesNewLine, boolean removeLastWS,
        boolean removeSoftHyphen, boolean addHyphen, final byte bidiLevel)
    {
        assert textOffset >= 0;
        // Negative offsets fail the assertion and are clamped to 0 when assertions are off.
        fragmentTextOffset = Math.max(textOffset, 0);
        this.fragmentText = text;
        // The old attributed text is dropped first, so a null or empty text leaves none behind.
        this.attributedText = null;

        this.forcesNewLine = forcesNewLine;
        this.removeLastWS = removeLastWS;
        this.removeSoftHyphen = removeSoftHyphen;
        this.addHyphen = addHyphen;

        // The hyphen is added only to the measured and attributed string; fragmentText keeps the
        // text without it. A null text with addHyphen becomes just the hyphen character.
        if (addHyphen)
        {
            if (text == null)
            {
                text = "";
            }
            text = text + getHyphenateCharacter();
        }

        int textLength = text != null ? text.length() : 0;
        if (text != null && textLength > 0)
        {
            // length > 0
            if (attributedText == null)
            {
                attributedText = new AttributedText(this);
            }
            attributedText.setText(text);
            // The last character is removed only from the measured string, after the attributed
            // text got the full one; "word " is measured as "word".
            if (removeLastWS)
            {
                text = text.substring(0, textLength - 1);
            }
        }

        // The width is measured with the override font when one is set, and setWidth adds
        // surroundWidth to it.
        setWidth(formatter.getStringWidth(text, overrideFont, false));
    }

    /**
     * The offset in the original raw text.
     */
    public final int getFragmentTextOffset()
    {
        return fragmentTextOffset;
    }

    /**
     * The {@link AttributedText} instance that returns for example the
     * appropriate spacings between chars in order effect letter spacing
     * and word spacing during rendering.
     * @return the <code>AttributedText</code> instance that should be used
     * during rendering for this fragment.
     * @see AttributedText
     * @see #setFragmentText(int, String)
     */
    public final AttributedText getAttributedText()
    {
        return attributedText;
    }

    /**
     * Returns this.
     */
    public final InlineBoxView getInlineBoxView()
    {
        return this;
    }

    //
    // /ViewFragments and text fragment related methods/fields
    //

    public final boolean getCollapseWhiteSpaces()
    {
        return WhiteSpaceManager.getCollapseWhiteSpaces(whiteSpaceBehaviour);
    }

    public final boolean getPreserveLineBreaks()
    {
        return WhiteSpaceManager.getPreserveLineBreaks(whiteSpaceBehaviour);
    }


    public final boolean getWrapContent()
    {
        // Wrapping is allowed for every white-space processing value except these two.
        return (whiteSpaceBehaviour != 358)
            && (whiteSpaceBehaviour != 359);
    }


    //
    // Force update of inlineFragmentation specific style information
    //
    /**
     * Computes the white-space behaviour, the line height and the vertical
     * alignment.
     */
    void updateBoxStyle()
    {
        // Runs the base style update first, then derives whiteSpaceBehaviour from the resulting
        // computed style.
        super.updateBoxStyle();
        whiteSpaceBehaviour = WhiteSpaceManager.computeWhiteSpaceProcessingValue(
            getComputedStyle());

        // Text views resolve line-height from the computed style: a unitless number multiplies the
        // formatter's font size, an absolute length is converted to pixels and scaled by the view
        // root's font size multiplier, and a negative value falls to the normal case. A value of
        // 1.5 with a 16 px font gives Math.round(24.0) = 24.
        if (formatter.isTextFormatter())
        {
            CSSValueImpl lineHeightValue = (CSSValueImpl)
                getComputedStyle().getPropertyCSSValueSimple("line-height");
            short type = lineHeightValue.getPrimitiveType();
            // Relative lengths and percentages are expected to be resolved already in the computed
            // style.
            assert !lineHeightValue.isRelativeLengthOrPercentage();

            if ((type == CSSPrimitiveValue.CSS_NUMBER
                || lineHeightValue.isAbsoluteLength())
                && lineHeightValue.getFloatValue(type) >= 0)
            {
                LengthProperty lengthProperty = new LengthProperty(
                    lineHeightValue,
                    (int) viewRoot.getCssPixelResolution(),
                    viewRoot.getPixelConversionFactor());

                if (type == CSSPrimitiveValue.CSS_NUMBER)
                {
                    lineHeight = Math.round(
                        lengthProperty.getValue() * formatter.getFontSize());
                }
                else
                {
                    lineHeight = Math.round(lengthProperty.pixel
                        * viewRoot.getFontSizeMultiplier());
                }
            }
            else // "normal" or no valid line-height value
            {
                // normal: the font size times the view root's normal line height factor; 16 px
                // with a factor of 1.2 gives 19.
                lineHeight = Math.round(
                    formatter.getFontSize()
                    * viewRoot.getLineHeightNormalValue());
            }
        }
        else
        {
            // Non-text, non-replaced views use the normal line height; replaced elements keep
            // their previous lineHeight.
            if (!isReplacedElement())
            {
                lineHeight = Math.round(
                    formatter.getFontSize()
                    * viewRoot.getLineHeightNormalValue());
            }
        }

        verticalAlign.setFromDeclaration(getComputedStyle(),
            "vertical-align",
            (int) viewRoot.getCssPixelResolution(),
            viewRoot.getPixelConversionFactor());
        // Percentages of vertical-align refer to the line height, which is why lineHeight is
        // computed first; 50% with lineHeight 24 becomes 12.
        if (verticalAlign.isPercentage())
        {
            verticalAlign.computeAbsolute(lineHeight);
        }
    }
    //
    // Force update of inlineFragmentation specific style information
    //

    /**
     * Resets the line splitting state and updates the fragment formatter.
     */
    public final void changeFormatter(BoxViewNode newBoxView)
    {
        // Clears the split flag before swapping formatters, then caches the new formatter as
        // fragmentFormatter only if it can split lines, so code testing fragmentFormatter for null
        // treats the view as one unit.
        lineSplitted = false;
        super.changeFormatter(newBoxView);
        fragmentFormatter = isLineSplittable() ?
            ((FragmentFormatter) formatter) : null;
    }

    final BoxViewNode getContainingBlock()
    {
        return getContainingBlockBox();
    }

    void computeAbsolutePositionFragments()
    {
        // A split view positions each fragment and then lets the formatter compute its own
        // absolute position; an unsplit one uses the base class.
        if (isLineSplitted())
        {
            InlineBoxViewFragment fragment = firstFragment;
            while (fragment != null)
            {
                fragment.computeFragmentAbsolutePosition();
                fragment = fragment.nextInlineBoxViewFragment;
            }
            formatter.computeAbsolutePosition();
        }
        else
        {
            super.computeAbsolutePositionFragments();
        }
    }

    public final void relayout()
    {
        // Layout is done by the parent.
        getParent().relayout();
    }


    public final FragmentFormatter getFragmentFormatter()
    {
        return fragmentFormatter;
    }

    public final InlineBoxViewFragment getFirstInlineBoxViewFragment()
    {
        return firstFragment;
    }

    public InlineBoxViewFragment getLastInlineBoxViewFragment()
   {
       // Walks the chain from firstFragment instead of reading lastFragment, which reset clears;
       // returns null when no chain exists.
       InlineBoxViewFragment fragment = firstFragment;
       while (fragment != null && fragment.nextInlineBoxViewFragment != null)
       {
           fragment = fragment.nextInlineBoxViewFragment;
       }
       return fragment;
   }

    /**
     * Line fragment only: this line fragment has a line break after it.
     * @return {@code true} if for example a {@code <br>} or preformatted text
     * breaks the line after this line fragment. Return {@code false}
     * otherwise.
     */
    public final boolean getForcesNewLine()
    {
        return forcesNewLine;
    }

    /**
     * Whether the last white space of the fragment text is left out.
     * @see #setFragmentText(int, String)
     */
    public final boolean getRemoveLastWS()
    {
        return removeLastWS;
    }

    public boolean getRemoveSoftHyphen()
    {
        return removeSoftHyphen;
    }

    public final boolean getAddHyphen()
    {
        return addHyphen;
    }

    /**
     * Return whether this fragment allows a line break after it.
     */
    public final boolean allowsLineBreakAfter()
    {
        // Views without a fragment formatter, such as unsplittable content, allow a break here;
        // otherwise the formatter decides.
        return fragmentFormatter == null
            || fragmentFormatter.allowsLineBreakAfter(); // a "real" textline
    }

    /**
     * Return whether this fragment allows a line break before it.
     * Not every fragment allows a line breaking before it.
     */
    public final boolean allowsLineBreakBefore()
    {
        // Same rule as allowsLineBreakAfter, for the break before this view.
        return fragmentFormatter == null
            || fragmentFormatter.allowsLineBreakBefore(); // a "real" textline
    }

    public boolean nextFragmentAllowsLineBreakBefore()
    {
        // Uses the same upward search as nextSiblingFirstFragmentMinSize; with no following
        // sibling at any inline level, a break is allowed.
        BoxViewNode box = this;
        BoxViewNode nextNode = null;
        do
        {
            nextNode = box.getNextNormalFlowSibling();
            box = box.getParent();
        }
        while (nextNode == null && box.isInline());

        if (nextNode != null)
        {
            assert nextNode.isInline();
            return ((InlineBoxView) nextNode).allowsLineBreakBefore();
        }
        return true;
    }

    /**
     * @return true if the LineFragment is e.g. not an empty formatter or a non-
     * splittable formatter, or if it does not represent a line break or empty
     * char text field character.
     */
    public boolean isNotEmptyFragment()
    {
        // Empty formatters are empty, non-text formatters always count as content, and text counts
        // when it forces a line break or has at least one character.
        if (formatter.isEmptyFormatter())
        {
            return false;
        }
        if (!formatter.isTextFormatter())
        {
            return true;
        }
        return getForcesNewLine()
            || getFragmentText() != null && getFragmentText().length() > 0;
    }

    public final boolean hasGeneratedLeader()
    {
        // Only generated text formatters can carry a leader string; every other view answers
        // false.
        return formatter.isTextFormatter() && isGeneratedContent() ?
            ((GeneratedTextFormatter) formatter).getLeaderString() != null : false;
    }

    /**
     * Set x relative to and including inner block tab-stop x coordinate and
     * size. Positive width indicates leadering characters.
     * @param xPos The relative offset within this BoxViewNode.
     * @param width positive for leader characters, otherwise arbitrary negative
     */
    public final void setGeneratedLeaderFragmentWidth(int xPos, int width)
    {
        // The leader width is applied only for generated text; the x position is set in every
        // case.
        if (isGeneratedContent() && formatter.isTextFormatter())
        {
            ((GeneratedTextFormatter) formatter).applyLeaderWidth(this, xPos, width);
        }

        setXPos(xPos);
    }

    public final boolean hasEmptyContent()
    {
        return formatter.isEmptyFormatter();
    }

    //
    // Edit support
    //
    boolean precedingForcesNewLine()
    {
        // Twins ask the previous twin on their behalf. Otherwise an editable previous sibling
        // decides through its last fragment or itself, inline parents are climbed when no such
        // sibling exists, and reaching a block parent counts as a forced new line.
        assert isInline();
        if (hasPreviousTwin())
        {
            return ((InlineBoxView) getPreviousTwin()).precedingForcesNewLine();
        }

        BoxViewNode previousSibling = getPreviousNormalFlowSibling();
        if (previousSibling != null && previousSibling.isEditable())
        {
            assert previousSibling.isInline();

            InlineBoxView inlineBoxView = (InlineBoxView) previousSibling;
            LineFragment lastFragment =
                inlineBoxView.isLineSplitted() ?
                inlineBoxView.getLastInlineBoxViewFragment() : inlineBoxView;
            return lastFragment.getForcesNewLine();
        }
        else if (getParent().isInline())
        {
            return ((InlineBoxView) getParent()).precedingForcesNewLine();
        }
        else
        {
            return true;
        }
    }

    boolean followingEditable()
    {
        // Twins defer to the next twin. An editable next sibling gives false; otherwise inline
        // parents are climbed, and at block level the answer is this view's own editability.
        assert isInline();
        if (hasNextTwin())
        {
            return ((InlineBoxView) getNextTwin()).followingEditable();
        }

        BoxViewNode nextSibling = getNextNormalFlowSibling();
        if (nextSibling != null && nextSibling.isEditable())
        {
            return false;
        }

        if (getParent().isInline())
        {
            return ((InlineBoxView) getParent()).followingEditable();
        }
        else
        {
            return isEditable();
        }
    }

    final Point getCaretPoint(boolean left)
    {
        // Unsplit: the left caret sits at the box's left edge and the right caret at its right
        // edge, except for a zero-width nbsp text, which keeps it at the left; y is the baseline
        // below the top surround. Split: the first fragment gives the left caret and the last one
        // the right, or null for an empty chain.
        if (!lineSplitted)
        {
            int x = boxRectangle.x;
            if (!left && (!formatter.isTextFormatter()
                || !((TextFormatter) formatter).isZeroWidthNbsp()))
            {
                x += boxRectangle.width;
            }
            return new Point(x, boxRectangle.y + surroundTop + getBaseline());
        }
        else // is line splitted (and completely layouted)
        {
            return left ? firstFragment == null ? null :
                firstFragment.getLeftCaretPosition() :
                getLastInlineBoxViewFragment() == null ? null :
                getLastInlineBoxViewFragment().getRightCaretPosition();
        }
    }

    /**
     * The text offset at which the text of this view starts.
     * Only invoked if {@link #formatter} is a text formatter.
     */
    private final int getFragmentStartOffset()
    {
        assert formatter.isTextFormatter();
        // A split view starts where its first fragment starts; the chain must then be non-empty.
        return !isLineSplitted() ? fragmentTextOffset :
            getFirstInlineBoxViewFragment().getFragmentTextOffset();
    }

    private final int getFragmentEndOffset()
    {
        assert formatter.isTextFormatter();
        LineFragment lastLF = isLineSplitted() ?
                getLastInlineBoxViewFragment() : this;
        // The end is the last fragment's start offset plus its caret-stop count; offset 10 with 5
        // stops ends at 15.
        return lastLF.getFragmentTextOffset()
            + lastLF.getEndCaretPositionOffset();
    }

    /**
     * Only invoked if {@link #formatter} is a text formatter.
     */
    private final boolean isBeforeFragment(int characterOffset)
    {
        // Strict comparisons mean the start and end offsets themselves still belong to this view.
        return characterOffset < getFragmentStartOffset();
    }

    private final boolean isAfterFragment(int characterOffset)
    {
        return characterOffset > getFragmentEndOffset();
    }

    private final InlineBoxView findPrecedingTwinView()
    {
        BoxViewNode precedingSibling = null;
        BoxViewNode node = this;
        // Climbs through inline ancestors to the first previous normal-flow sibling. It is used
        // only if its last fragment does not force a new line; otherwise, or when none is found,
        // the previous twin is returned, which may be null.
        while (precedingSibling == null
            && node != null && node.isInline())
        {
            precedingSibling = node.getPreviousNormalFlowSibling();
            node = node.getParent();
        }

        if (precedingSibling != null && precedingSibling.isInline())
        {
            InlineBoxView viewFrag = ((InlineBoxView) precedingSibling);
            LineFragment lastFragment = viewFrag.isLineSplitted() ?
                viewFrag.getLastInlineBoxViewFragment() : viewFrag;
            if (!lastFragment.getForcesNewLine())
            {
                return (InlineBoxView) precedingSibling;
            }
        }
        return (InlineBoxView) getPreviousTwin();
    }

    private final BoxView findFollowingView()
    {
        // Same upward search toward the next sibling, falling back to the next twin, which may be
        // null.
        BoxViewNode followingSibling = null;
        BoxViewNode node = this;
        while (followingSibling == null
            && node != null && node.isInline())
        {
            followingSibling = node.getNextNormalFlowSibling();
            node = node.getParent();
        }
        return followingSibling != null ?
            ((BoxView) followingSibling) :
            (BoxView) getNextTwin();
    }

    /**
     * Returns the caret position immediately in front of the given
     * character.
     */
    public Point getCaretPositionFromFragmentText(int textOffset)
    {
        // Offsets before or after this view's range go to the neighbouring view's end or start
        // caret when one exists; otherwise they are handled below and clamped.
        if (isBeforeFragment(textOffset))
        {
            BoxView twinView = findPrecedingTwinView();
            if (twinView != null)
            {
                return twinView.getEndCaretPosition();
            }
        }
        if (isAfterFragment(textOffset))
        {
            BoxView twinView = findFollowingView();
            if (twinView != null)
            {
                return twinView.getStartCaretPosition();
            }
        }

        // For a split view the first fragment whose start plus caret stops reaches the offset
        // handles it, with the offset made relative to it. With fragments at 0 (5 stops) and 5 (4
        // stops), offset 7 goes to the second fragment as 2; past the last fragment its end caret
        // is used.
        if (isLineSplitted())
        {
            InlineBoxViewFragment firstLF = getFirstInlineBoxViewFragment();
            firstLF.getFragmentTextOffset();
            while (firstLF != null)
            {
                int lfTextOffset = firstLF.getFragmentTextOffset();
                int lfEndOffset = firstLF.getEndCaretPositionOffset();
                if (lfTextOffset + lfEndOffset >= textOffset)
                {
                    return firstLF.getCaretPositionFromFragmentText(textOffset - lfTextOffset);
                }
                else
                {
                    InlineBoxViewFragment nextFrag = firstLF.getNextInlineBoxViewFragment();
                    if (nextFrag != null)
                    {
                        firstLF = nextFrag;
                    }
                    else
                    {
                        return firstLF.getEndCaretPosition();
                    }
                }
            }
            return null;
        }
        assert formatter.isTextFormatter();

        // A null text is stored as the empty string so the clamp below works; this changes the
        // field itself.
        if (fragmentText == null)
        {
            fragmentText = "";
        }
        assert textOffset >= getFragmentStartOffset() || isBeforeFragment(textOffset);
        assert textOffset <= getFragmentStartOffset() + fragmentText.length() || isAfterFragment(textOffset);

        // Clamps the relative offset to 0 through the text length: start 10, length 4 and offset
        // 20 give 4.
        final int lineOffset = Math.max(0,
            Math.min(
                textOffset - getFragmentStartOffset(),
                fragmentText.length()));

        return getCaretPointAt(this, lineOffset);
    }

    private final Point getFragmentPoint(LineFragment fragment)
    {
        assert fragment.getInlineBoxView() == this;
        // The view itself uses its box rectangle moved in by the left and top surround, while a
        // fragment reports its content rectangle directly; y is at the baseline in both cases.
        final boolean isBoxView = fragment instanceof InlineBoxView;
        Rectangle rect = isBoxView ?
            boxRectangle :
            fragment.getContentRectangle();
        Point result = new Point(rect.x, rect.y + getBaseline());
        if (isBoxView)
        {
            result.translate(surroundLeft, surroundTop);
        }

        return result;
    }

    Point getCaretPointAt(LineFragment lineFragment, int offset)
   {
     // Negative offsets count as 0, and the x advance comes from the attributed text, or 0 when
     // there is none.
     if (offset < 0)
     {
        offset = 0;
     }

     AttributedText attrText = lineFragment.getAttributedText();
     final int xCoordinate = (int) Math.round(
         attrText != null ? attrText.getOffsetXCoordinate(offset) : 0);
     Point result = getFragmentPoint(lineFragment);
     result.x += xCoordinate;
     return result;
   }

    public final BoxViewBoundary getCaretFromFragmentText(int textOffset)
    {
        // Turns a fragment-relative offset into a view offset by adding this view's fragment text
        // offset, and asks for a full caret.
        return (BoxViewBoundary)
            getCaretFromViewText(getFragmentTextOffset() + textOffset, true);
    }

    public BoundaryPoint getBoundaryPointFromFragmentText(int textOffset)
    {
        // Same offset conversion, but returns a plain boundary point without a screen caret.
        return getCaretFromViewText(getFragmentTextOffset() + textOffset, false);
    }

    /**
     * Returns the boundary before or after the given character
     * within this view.
     * We expect this method to be only called by a text-formatter
     * inline box view or at the start position.
     */
    public BoundaryPoint getCaretFromViewText(int textOffset,
        boolean createCaretPosition)
    {
        // Only text views map offsets to DOM positions; any other view, or a text formatter
        // without a node, returns its start boundary.
        if (formatter.isTextFormatter())
        {
            TextFormatter textFormatter = (TextFormatter) formatter;
            if (textOffset == 1 && textFormatter.isZeroWidthNbsp())
            {
                textOffset = 0; // avoid position between zero-width and nbsp
            }
            CharacterData node = textFormatter.getTextNode();
            if (node != null)
            {
                // Offsets outside this view's range go to the neighbouring view's end or start
                // boundary when such a view exists.
                if (isBeforeFragment(textOffset))
                {
                    BoxView twinView = findPrecedingTwinView();
                    if (twinView != null)
                    {
                        return twinView.getEndBoundary(createCaretPosition);
                    }
                }
                if (isAfterFragment(textOffset))
                {
                    BoxView twinView = findFollowingView();
                    if (twinView != null)
                    {
                        return twinView.getStartBoundary(createCaretPosition);
                    }
                }

                // The formatter converts the view offset to a DOM offset before the boundary is
                // built; a full caret also carries the screen point for the same view offset.
                int domOffset = textFormatter.convertViewToDomTextOffset(textOffset);
                return createCaretPosition
                    ? (BoundaryPoint) new BoxViewBoundary(
                        this, node, domOffset,
                        getCaretPositionFromFragmentText(textOffset))
                    : new BoundaryPoint(node, domOffset);
            }
        }

        // No text node: use the start boundary.
        return getStartBoundary(createCaretPosition);
    }

    /**
     * Returns the caret position closest to their screen
     * coordinates <code>x</code> and <code>y</code> within the given <code>
     * LineFragment lineFragment</code>.
     */
    BoxViewBoundary getCaretBoundary(LineFragment lineFragment,
                                     int x, int y)
    {
        // If view is not editable, caret cannot be placed within this view.
        if (!isEditable())
        {
            return null;
        }
        // Replaced and DOM-generated content has no inner positions, so the nearer of the start
        // and end carets is chosen.
        if (isReplacedElement() || isDOMGeneratedContent())
        {
            return BoxViewBoundary.chooseCloser(
                    getStartCaret(), getEndCaret(), x, y);
        }

        // Compute the fragmentTextOffset according to the provided cursor
        // coordinates and create an boundary-point within this formatter.
        Point firstCaretPoint = getFragmentPoint(lineFragment);
        AttributedText attrText = lineFragment.getAttributedText();
        int lineOffset = 0;
        if (attrText != null)
        {
            // The x distance from the fragment's caret origin is mapped to a character offset,
            // which the fragment then turns into a view offset and boundary; without attributed
            // text the offset is 0.
            lineOffset = attrText.getXCoordinateOffset(x - firstCaretPoint.x);
        }
        return lineFragment.getCaretFromFragmentText(lineOffset);
    }

    /**
     * Retrieve the caret position closest to their screen coordinates <code>
     * x</code> and <code>y</code>.
     */
    public final BoxViewBoundary getCaretFromFragment(int x, int y)
    {
        return getCaretBoundary(this, x, y);
    }

    BoxViewBoundary getBoxViewBoundary(int x, int y)
    {
        // For editable content the nearer of the start and end carets competes with the base class
        // result, and whichever lies closer to (x, y) wins.
        if (node != null && hasEditableContent())
        {
            return BoxViewBoundary.chooseCloser(
                    getStartCaret(), getEndCaret(), x, y)
                .closerTo(super.getBoxViewBoundary(x, y), x, y);
        }
        return super.getBoxViewBoundary(x, y);
    }

    public BoxViewBoundary moveBoundaryForward(BoxViewBoundary boundary)
    {
        Node container = boundary.getContainer();
        int offset = boundary.getOffset();

        if (DOMToolkit.isTextOrCDATANode(container) && hasEditableContent())
        {
            // Inside an editable text node the boundary moves one character forward until the
            // node's length is reached; at the end the base class takes over.
            if (offset < container.getNodeValue().length())
            {
                return new BoxViewBoundary(
                    this, container, offset + 1, null);
            }
        }
        else if (formatter.isTextFormatter() && hasEditableContent())
        {
            // From this view's start boundary outside the text node, the next step is offset 0 of
            // the text node, but only if that lies after the start.
            BoundaryPoint startBP = getStartBoundaryPoint();
            if (startBP.equals(boundary))
            {
                BoxViewBoundary nextBoundary = new BoxViewBoundary(this,
                    ((TextFormatter)formatter).getTextNode(), 0, null);
                if (startBP.compareTo(nextBoundary) < 0)
                {
                    return nextBoundary;
                }
            }
        }

        // Everything else, including the end of a text node, is handled by the base class.
        return super.moveBoundaryForward(boundary);
    }


    //
    // Transformations
    //

    /**
     * Inline box views with a line fragment also take their descendants into
     * account when consider transformations.
     */
    final void transformRectangle(Rectangle rect)
    {
        if (!isLineSplitted())
        {
            super.transformRectangle(rect);
        }
        else
        {
            // A split view has no single box, so absolute positions are computed first and then
            // each child applies its transformation to the rectangle in turn.
            computeAbsolutePosition();
            BoxView child = (BoxView) firstChild;
            while (child != null)
            {
                child.transformRectangle(rect);
                child = (BoxView) child.getNextSibling();
            }
        }
    }

    //
    // /Transformations
    //


    //
    // Cloning
    //

    /**
     * This method does not perform a deep clone.
     */
    BoxViewNode createClone()
    {
        // Makes a new view for the same node and view root; layout state, fragments and text are
        // not carried over.
        return new InlineBoxView(node, viewRoot, pseudoElement);
    }

    //
    // /Cloning
    //
}
