package com.dallator.xml.core.view.css;

import com.dallator.util.dom.BoundaryPoint;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;

/**
 * Line fragment holding a piece of the text of an inline box view together
 * with its position, width, line break flags and bidi level.
 *
 * @see InlineBoxView
 */
public class InlineTextFragment extends InlineBoxViewFragment {
    /**
     * The line box this fragment is contained in.
     */
    private LineBox lineBox;
    /**
     * The XPos position where this fragment starts.
     */
    private int xPos;
    /**
     * The YPos position where this fragment starts
     */
    private int yPos;

    /**
     * Fractional horizontal offset, stored apart from the integer xPos.
     */
    private float xOffset;

    /**
     * holding the complete size of the fragment in pixels.
     */
    private int width;

    /**
     * the actual calculated height in pixels
     */
    protected int height;
    /**
     * the text of this fragments piece of the inlineBoxView.
     */
    private String fragmentText;
    /**
     * the raw text of this fragments piece of the inlineBoxView (including line
     * breaks, multiple white space).
     */
    private String rawFragmentText;
    /**
     * the offset of the fragment piece within the content of the inlineBoxView.
     */
    private int fragmentTextOffset;

    /**
     * an object containing the fragment text. <br>
     * Default: <code>null</code>.
     */
    protected AttributedText attributedText;

    private boolean forcesNewLine;

    private boolean addHyphen;

    private boolean removeLastWS;

    private boolean removeSoftHyphen;

    /**
     * The Unicode-Bidi embedding level.
     */
    private byte bidiLevel;

    private Font overrideFont;

    /**
     * Creates an inline text fragment. Sets all class attributes on their
     * default values.
     *
     * @param boxView the inline box view which is used to create this fragment.
     */
    public InlineTextFragment(final InlineBoxView boxView) {
        super(boxView);
        xPos = 0;
        yPos = 0;
        xOffset = 0.0f;
        width = 0;
        height = 0;
        fragmentText = null;
        rawFragmentText = null;
        fragmentTextOffset = 0;
        attributedText = null;
        forcesNewLine = false;
        addHyphen = false;
        removeLastWS = false;
        this.removeSoftHyphen = false;
        this.bidiLevel = 0;
        overrideFont = null;
    }

    /**
     * Returns the lowest child inline box view that exists for this inline box view fragment.
     *
     * @return The child inline box view.
     */
    public InlineBoxView getLeafInlineBoxView() {
        return getInlineBoxView();
    }

    /**
     * Get the line box this fragment is contained in
     *
     * @return the line box this fragment is a part of
     */
    public LineBox getLineBox() {
        return lineBox;
    }

    /**
     * Sets the line box this fragment is contained in.
     *
     * @param lineBox The line box this fragment becomes a part of.
     */
    public void setLineBox(final LineBox lineBox) {
        this.lineBox = lineBox;
    }

    public final String getFragmentText() {
        return fragmentText;
    }

    public final String getRawFragmentText() {
        return rawFragmentText;
    }

    public void setRawFragmentText(final String rawText) {
        this.rawFragmentText = rawText;
    }

    public final int getEndCaretPositionOffset() {
        return InlineBoxView.endCaretOffsetOf(this);
    }

    /**
     * Sets the text of this fragment together with its flags and recomputes
     * the width.
     *
     * @param index             the offset of the text within the view's text content
     * @param text              the fragment text
     * @param forceLineBreakAfter whether the fragment forces a new line
     * @param addLastWS         whether the last character is left out of the width
     * @param removeSoftHyphen  whether a soft hyphen is removed
     * @param addHyphen         whether a hyphen is appended
     * @param bidiLevel         the Unicode-Bidi embedding level
     */
    public void setFragmentText(final int index, final String text, final boolean forceLineBreakAfter,
                                final boolean addLastWS, final boolean removeSoftHyphen, final boolean addHyphen,
                                final byte bidiLevel) {
        // useText may later have a hyphen appended or its last character dropped; fragmentText
        // keeps the text exactly as passed in.
        String useText = fragmentText = text;
        this.fragmentTextOffset = index;
        attributedText = null;
        this.forcesNewLine = forceLineBreakAfter;
        // The flag passed in as addLastWS is stored as removeLastWS: when it is set, the trailing
        // character is kept in the attributed text but left out of the width.
        this.removeLastWS = addLastWS;
        this.removeSoftHyphen = removeSoftHyphen;
        this.addHyphen = addHyphen;
        this.bidiLevel = bidiLevel;
        if (addHyphen) {
            // A hyphen may be added to a null text. Without the hyphen a null text throws at
            // length().
            if (useText == null) useText = "";
            useText += view.getHyphenString();
        }
        // Example: with text "abc " and addLastWS set, the width is measured on "abc", while the
        // attributed text keeps "abc ".
        int len = useText.length();
        if (len > 0) {
            // Always true here, since attributedText was cleared above; an empty text leaves it
            // null.
            if (attributedText == null) {
                attributedText = new AttributedText(this);
            }
            attributedText.setText(useText);
            if (addLastWS) {
                useText = useText.substring(0, len - 1); // remove last white space
            }
        }
        updateWidth(view.formatter.getStringWidth(useText, overrideFont, false));
    }

    public void setFragmentText(final int index, String text)  {
        // Replaces only the text and offset, keeping the current line break, hyphen and bidi
        // flags.
        this.setFragmentText(index, text, this.forcesNewLine, removeLastWS, removeSoftHyphen, addHyphen, bidiLevel);
    }

    /**
     * Returns the offset of the fragment piece. This is the index of the substring in it's inlineBoxView.
     *
     * @return the offset of the fragment piece.
     */
    public int getFragmentTextOffset() {
        return fragmentTextOffset;
    }

    /**
     * Returns the AttributedText object associated with this InlineTextFragment.  This may be null.
     *
     * @return the attributed text object or null if there is none.
     */
    public AttributedText getAttributedText() {
        return attributedText;
    }

    public int getWidth() {
        return width;
    }

    private void updateWidth(final int baseWidth) {
        width = toOuterWidth(baseWidth);
    }

    public int getFragmentHeight() {
        return view.getFragmentHeight();
    }

    public int getFragmentLineHeight() {
        return view.getFragmentLineHeight();
    }

    public void setXOffset(final float offset) {
        xOffset = offset;
    }

    public float getXOffset() {
        return xOffset;
    }

    public void setXPos(final int xPos) {
        // The view's cached position is invalidated only when the value actually changes.
        if (this.xPos != xPos) {
            view.invalidateComputedPosition();
        }
        this.xPos = xPos;
    }

    public int getXPos() {
        return xPos;
    }

    public void setYPos(final int yPos) {
        if (this.yPos != yPos) {
            view.invalidateComputedPosition();
        }
        this.yPos = yPos;
    }

    public int getYPos() {
        return yPos;
    }

    public int getBaseline() {
        if (overrideFont != null) {
            // An override font gives a baseline of its own ascent instead of the view's.
            return view.getFormatter().getFontAscent(overrideFont);
        } else {
            return view.getBaseline();
        }
    }

    /**
     * Paints the fragment text if it lies inside the paint area.
     *
     * @param g2d the graphics to paint on
     */
    void paintText(final Graphics2D g2d) {
        int paintStartX = contentRectangle.x;
        int paintStartY = contentRectangle.y;
        if ((fragmentText != null) && view.isInPaintArea(paintStartX, paintStartY, getWidth(), getFragmentHeight())) {
            ((TextFormatter) view.fragmentFormatter).paintFragment(g2d, this, paintStartX, paintStartY);
        }
    }

    public boolean hasEmptyContent() {
        return getInlineBoxView().formatter.isEmptyFormatter();
    }

    public final boolean getForcesNewLine() {
        return forcesNewLine;
    }

    public final boolean getRemoveLastWS() {
        return removeLastWS;
    }

    public final boolean getRemoveSoftHyphen() {
        return removeSoftHyphen;
    }

    public final boolean getAddHyphen() {
        return addHyphen;
    }

    public Font getOverrideFont() {
        return overrideFont;
    }

    public void setOverrideFont(final Font overrideFont) {
        this.overrideFont = overrideFont;
    }

    public byte getBidiLevel() {
        return bidiLevel;
    }

    public void setBidiLevel(final byte bidiLevel) {
        this.bidiLevel = bidiLevel;
    }

    public final boolean isLeftToRightTextDirection() {
        // Even embedding levels are left to right and odd levels right to left, so level 2 is LTR
        // and level 1 is RTL.
        return ((bidiLevel % 2) == 0);
    }

    public boolean allowsLineBreakAfter() {
        if (!getForcesNewLine() && view.formatter.isTextFormatter()) {
            // If the view does not wrap, no break is allowed after a non-forcing text fragment.
            if (!view.getWrapContent()) {
                return false;
            }
            TextFormatter tf = (TextFormatter) view.formatter;
            // A break is always allowed inside the text; at the end of the view's text the
            // formatter decides. fragmentText must be non-null here.
            return ((fragmentTextOffset + fragmentText.length()) != tf.getViewTextContent().length()) || tf.allowsLineBreakAfter();
        } else {
            return true;
        }
    }

    public boolean nextFragmentAllowsLineBreakBefore() {
        if (!getForcesNewLine() && view.formatter.isTextFormatter()) {
            if (!view.getWrapContent()) {
                return false;
            }
            TextFormatter tf = (TextFormatter) view.formatter;
            // Same check as allowsLineBreakAfter, except that at the end of the text the view
            // decides for whatever follows it.
            return ((fragmentTextOffset + fragmentText.length()) != tf.getViewTextContent().length()) ||
                    view.nextFragmentAllowsLineBreakBefore();
        } else {
            return true;
        }
    }

    public boolean isNotEmptyFragment() {
        Formatter formatter = getInlineBoxView().formatter;
        if (formatter.isEmptyFormatter()) {
            return false;
        }
        if (!formatter.isTextFormatter()) {
            return true;
        }
        // A text fragment counts as non-empty only if it forces a new line or has at least one
        // character.
        return getForcesNewLine() || ((getFragmentText() != null) && (getFragmentText().length() > 0));
    }

    public boolean hasGeneratedLeader() {
        InlineBoxView inlineBoxView = getInlineBoxView();
        Formatter formatter = inlineBoxView.formatter;
        return formatter.isTextFormatter() && inlineBoxView.isGeneratedContent() ?
                ((GeneratedTextFormatter) formatter).getLeaderString() != null : false;
    }

    public void setGeneratedLeaderFragmentWidth(final int xPos, final int width) {
        if (view.isGeneratedContent() && view.formatter.isTextFormatter()) {
            ((GeneratedTextFormatter) view.formatter).layoutLeader(this, xPos, width);
        }
        this.setXPos(xPos);
    }

    public BoxViewBoundary getCaretFromFragment(final int xPos, final int yPos) {
        return view.caretAtFragmentPoint(this, xPos, yPos);
    }

    public Point getCaretPositionFromFragmentText(final int absoluteTextOffset) {
        return view.caretPointInFragment(this, absoluteTextOffset);
    }

    private BoxViewBoundary makeCaretBoundary(final int fragmentTextOffset, final Point caretOffset) {
        assert view.formatter.isTextFormatter();
        final TextFormatter formatter = (TextFormatter) view.formatter;
        if (view.isGeneratedContent()) {
            // Generated content has no DOM text, so every caret maps to the view's end caret.
            return view.getEndCaret();
        } else {
            assert formatter.getTextNode() != null;
            return new BoxViewBoundary(view, formatter.getTextNode(),
                    formatter.convertViewToDomTextOffset(getFragmentTextOffset() + fragmentTextOffset), caretOffset);
        }
    }

    public BoxViewBoundary getCaretFromFragmentText(final int absoluteTextOffset) {
        Point caretOffset = getCaretPositionFromFragmentText(absoluteTextOffset);
        return makeCaretBoundary(absoluteTextOffset, caretOffset);
    }

    public BoundaryPoint getBoundaryPointFromFragmentText(final int absoluteTextOffset) {
        assert view.formatter.isTextFormatter();
        final TextFormatter formatter = (TextFormatter) view.formatter;
        if (view.isGeneratedContent()) {
            return view.getEndBoundaryPoint();
        } else {
            assert formatter.getTextNode() != null;
            return new BoundaryPoint(formatter.getTextNode(),
                    formatter.convertViewToDomTextOffset(getFragmentTextOffset() + absoluteTextOffset));
        }
    }

    public BoxViewBoundary getLeftCaret() {
        return isLeftToRightTextDirection() ? getStartCaret() : getEndCaret();
    }

    public BoxViewBoundary getRightCaret() {
        return isLeftToRightTextDirection() ? getEndCaret() : getStartCaret();
    }

    public BoxViewBoundary getStartCaret() {
        // The first fragment uses the view's own start caret, so a caret before the view's content
        // lands on the view.
        if (view.getFirstInlineBoxViewFragment() == this) {
            BoxViewBoundary caret = view.getStartCaret();
            return caret;
        }
        return makeCaretBoundary(0, getStartCaretPosition());
    }

    public BoundaryPoint getStartBoundaryPoint() {
        if (view.getFirstInlineBoxViewFragment() == this) {
            BoundaryPoint boundary = view.getStartBoundaryPoint();
            return boundary;
        }

        return getBoundaryPointFromFragmentText(0);
    }

    public BoxViewBoundary getEndCaret() {
        final int lastLoc = getEndCaretPositionOffset();
        // At the very end of the text, the fragment's end caret position is used, since no
        // character follows there.
        if (lastLoc == getFragmentText().length()) {
            return makeCaretBoundary(lastLoc, getEndCaretPosition());
        } else {
            return getCaretFromFragmentText(lastLoc);
        }
    }

    public BoundaryPoint getEndBoundaryPoint() {
        return getBoundaryPointFromFragmentText(getEndCaretPositionOffset());
    }

    public void splitViewTreeAfter(final short location) {
        nextInlineBoxViewFragment = null;
        ((TextFormatter) view.formatter).splitPageViewTreeInside(getFragmentTextOffset() + getFragmentText().length());
    }

    public String toString() {
        return "inlineTextFragment" +
                " [text: \"" + fragmentText + (getAddHyphen() ? "\u00ad" : "") + "\"" +
                ", xPos: " + xPos + ", yPos: " + yPos + ", width: " + width + ", height: " + height;
    }
}
