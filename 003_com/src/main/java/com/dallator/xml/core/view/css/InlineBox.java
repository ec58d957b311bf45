/*
 * Models an inline-level CSS box that is laid out either whole or as a chain of line fragments
 * made by its Paginatable line splitter. The layout entry points layoutLine and derive hand the
 * work to the splitter when the box is line-splittable, and otherwise to the view root's CSS
 * layouter. Fragments form a singly linked list through their parentBox field. The LINE_SPLITTED
 * flag tells repainting, hit testing and caret offsets whether to walk that list or to use the box
 * itself. updateBoxStyle, reached through updateStyle, fills the white-space mode, line height,
 * vertical-align and custom break rules that measurement reads, so it must run first.
 */
package com.dallator.xml.core.view.css;

import com.ibm.icu.text.BreakIterator;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.util.StringUtils;
import com.dallator.util.SystemUtils;
import com.dallator.util.awt.ClipShape;
import com.dallator.util.css.CssValueUtil;
import com.dallator.util.font.TextFont;
import com.dallator.xml.core.view.UpdateLevel;
import com.dallator.xml.core.view.css.block.GeneratedText;
import com.dallator.xml.core.view.css.block.Paginatable;
import com.dallator.xml.core.view.css.hyphenation.HyphenationManager;
import com.dallator.xml.core.view.css.pagination.CellSplitter;
import com.dallator.xml.core.view.css.paint.BoxShadowPainter;
import com.dallator.xml.core.view.css.paint.TextShadowPainter;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.css.CSSPrimitiveValue;

public class InlineBox extends BlockBox implements BoxLayoutInfo {

    /**
     * Head of the fragment chain, where each fragment links to the next through parentBox; the
     * chain is read only while LINE_SPLITTED is set.
     */
    BaseFragment firstFragment;
    /**
     * Tail used by appendFragment to extend the chain in constant time; resetFragments nulls it so
     * the next append starts a new chain.
     */
    private BaseFragment lastFragment;
    private BoxLayoutInfo nextBox;
    private BoxLayoutInfo previousBox;
    private LineBox contentPainter;
    public TextFont font = null;
    int layoutIndex = 0;
    String text;
    private String suffixText;
    private int textStart;
    /**
     * Word spacing that getInlineWidthWithWordSpacing adds to the width; setName sets it when the
     * suffix ends in a space.
     */
    private float trailingSpace = 0;
    /**
     * Default code 395, which updateBoxStyle also falls back to when vertical-align is missing or
     * not accepted.
     */
    private short verticalAlign = 395;
    /**
     * Nonzero only for a length, percentage or calc vertical-align, in which case verticalAlign
     * holds 0.
     */
    private float verticalAlignOffset;
    private float lineHeight;
    private float lineOffset;
    private StyledText textData2;
    private short whiteSpaceMode;
    /**
     * changeFormatter sets this to the formatter when the box is line-splittable and to null
     * otherwise; setLineSplitter can also replace it.
     */
    private Paginatable lineSplitter;
    private ForceMode breakOptions;
    /**
     * Bidi embedding level: even levels run left to right, odd levels right to left.
     */
    private byte bidiLevel;
    /**
     * Soft references let cached paint buffers be collected under memory pressure, so every getter
     * must accept a null result.
     */
    private SoftReference<ClipShape> cachedImage;
    private TextShadowPainter textShadowGroup = null;
    private SoftReference<ClipShape> innerShadowImage;
    private BoxShadowPainter insetBoxShadowGroup = null;
    private SoftReference<ClipShape> outerShadowImage;
    private BoxShadowPainter outsetBoxShadowGroup = null;

    public InlineBox(Node node, ViewRoot root, PseudoClassCombination cssSelector) {
        super(node, root, cssSelector);
    }

    public short getWhiteSpaceMode() {
        return whiteSpaceMode;
    }

    @Override
    public void repaint() {
        // A split box has no single border box, so each fragment repaints its own area.
        if (isLineSplitted()) {
            BaseFragment f = firstFragment;
            while (f != null) {
                f.repaintBorderBox();
                f = f.parentBox;
            }
        } else {
            super.repaint();
        }
    }

    @Override
    public final BoxType getBoxViewType() {
        return BoxType.INLINE;
    }

    @Override
    public final boolean isInlineBox() {
        return true;
    }

    public final boolean isLineSplitted() {
        return hasFlag(BoxFlag.LINE_SPLITTED);
    }

    public void setLineSplitted(boolean lineSplitted) {
        setFlagValue(BoxFlag.LINE_SPLITTED, lineSplitted);
    }

    public void setLastFragment(BaseFragment last) {
        lastFragment = last;
    }

    /**
     * Takes a fresh fragment from the line splitter and links it at the tail; only the first
     * fragment gets atStart true. Needs a non-null lineSplitter and marks the box split before any
     * fragment exists.
     */
    public BaseFragment appendFragment() {
        setLineSplitted(true);
        if (lastFragment == null) {
            firstFragment = lineSplitter.getTextData();
            firstFragment.atStart = true;
            lastFragment = firstFragment;
        } else {
            lastFragment.parentBox = lineSplitter.getTextData();
            lastFragment.parentBox.atStart = false;
            lastFragment = lastFragment.parentBox;
        }
        return lastFragment;
    }

    /**
     * Returns the fragment the splitter produces for lineWidth, or this box itself when it cannot
     * be split. Style is refreshed first because isLineSplittable and the splitter depend on it.
     */
    public BoxLayoutInfo layoutLine(float lineWidth, boolean forceSplit, int endPoint, byte initialDirection) {
        updateStyle();
        if (isLineSplittable()) {
            // Reset so that state from an earlier layout pass does not carry into this break.
            lineSplitter.reset();
            BoxLayoutInfo fragment = lineSplitter.breakAt(lineWidth, forceSplit, endPoint, initialDirection);
            // no split happened
            if (fragment == null) {
                // The box fits whole, so its cached absolute position is dropped and its layout
                // state lowered to NORMAL.
                invalidateAbsolutePosition();
                // clear any dirty layout flag
                decreaseLayoutState(UpdateLevel.NORMAL);
            }
            return fragment;
        }
        getViewRoot().getCSSLayouter().layoutBox(this, lineWidth);
        return this;
    }

    @Override
    public BoxLayoutInfo derive(float deriveAtWidth, boolean force, int endPoint, byte initialDirection) {
        if (isLineSplittable()) {
            return lineSplitter.breakAt(deriveAtWidth, force, endPoint, initialDirection);
        }
        getViewRoot().getCSSLayouter().layoutBox(this, deriveAtWidth);
        return null;
    }

    /**
     * Measures the width that must stay together starting at this box. For a non-wrapping atomic
     * box with base 5 and content width 40, width starts at 45 and then adds scaleValue(available
     * - 45), the unbreakable width that follows.
     */
    public float measureWidthBefore(float available) {
        float base = getSurroundingAreaStart(true);
        if (getFormatter() instanceof Paginatable) {
            return base + ((Paginatable) getFormatter()).getLeadingSpace(available - base);
        }
        // An empty box adds only its surrounding area and passes the rest of the measurement to
        // the next content sibling.
        if (isEmptyFormattingContext()) {
            return getSurroundingAreaWidth() + measurePreviousWidth(available - getSurroundingAreaWidth());
        }
        if (!isTextFormattingContext()) {
            float width;
            if (isReplacedElement()) {
                getViewRoot().getCSSLayouter().layoutBox(this, getContainingBlock().width);
                width = base + getContentBoxWidth() + getSurroundingAreaStart(false);
            } else {
                getViewRoot().getCSSLayouter().layoutBox(this, getContainingBlock().width);
                width = base + getContentBoxWidth();
            }
            if (!isWrappable())
                width += scaleValue(available - width);
            return width;
        }
        // Text without a splitter uses the minimum content width from the min/max toolkit.
        return base + getViewRoot().getMinMaxWidthToolkit().computeWidth(this, getContainingBlock().width, true, BoxArea.CONTENT_BOX);
    }

    public float measurePreviousWidth(float available) {
        BlockBox inline = findNextContentSibling();
        // Returns 0 when there is no next content sibling or it is not inline, which ends the
        // measuring chain.
        return inline != null && inline.isInline() ? ((InlineBox) inline).measureWidthBefore(available) : 0;
    }

    @Override
    public float scaleValue(float remaining) {
        updateStyle();
        if (isLineSplittable()) {
            float remainingAbsolute = lineSplitter.getTrailingSpace(remaining - getSurroundingAreaWidth());
            if (remainingAbsolute >= 0)
                return getSurroundingAreaWidth() + remainingAbsolute;
            // else no line break inside box found, use next boxes.
        }
        // Skips empty inline siblings; the cast assumes each normal-flow sibling reached here is
        // an InlineBox.
        InlineBox nextInline = this;
        do {
            nextInline = (InlineBox) nextInline.getNextNormalFlowSibling();
            if (nextInline == null)
                return -1;
        } while (nextInline.isEmptyFormattingContext()); // skip empty inline
        // elements
        if (nextInline.lineSplitter == null) {
            // A next box without a splitter is laid out and counted whole by its margin width; if
            // this box does not wrap, the measurement continues past it recursively.
            getViewRoot().getCSSLayouter().layoutBox(nextInline, nextInline.getLayoutWidth());
            float baseWidth = nextInline.getMarginBoxWidth();
            if (!isWrappable())
                baseWidth += nextInline.scaleValue(remaining - baseWidth);
            return baseWidth;
        }
        return nextInline.measureWidthBefore(remaining);
    }

    public void resetFragments() {
        // Only lastFragment is cleared, so the next appendFragment overwrites firstFragment and
        // begins a new chain.
        setLineSplitted(false);
        lastFragment = null;
        if (lineSplitter != null)
            lineSplitter.reset();
    }

    @Override
    public final boolean contains(float x, float y) {
        // Hit testing goes through findFragmentAt, so a split box contains only points that lie
        // inside one of its fragments.
        return findFragmentAt(x, y) != null;
    }

    @Override
    public boolean intersects(float x, float y, float width, float height) {
        if (!isLineSplitted())
            return super.intersects(x, y, width, height);
        BaseFragment f = firstFragment;
        while (f != null) {
            if (f.intersectsArea(x, y, width, height))
                return true;
            f = f.parentBox;
        }
        return false;
    }

    /**
     * Returns the fragment under the point, this box when it is unsplit and hit, or null.
     */
    public BoxLayoutInfo findFragmentAt(float x, float y) {
        if (!isLineSplitted())
            return super.contains(x, y) ? this : null;
        BaseFragment f = getFirstFragment();
        while (f != null) {
            if (f.containsPoint(x, y))
                return f;
            f = f.getParentBox();
        }
        return null;
    }

    @Override
    public final float getLineHeight() {
        // Text boxes use the computed line-height, while other inline boxes use their full margin
        // box height.
        return isTextFormattingContext() ? lineHeight : getMarginBoxHeight();
    }

    @Override
    public final float getInlineHeight() {
        return isTextFormattingContext() ? getContentBoxHeight() : getMarginBoxHeight();
    }

    @Override
    public final void setXPos(float offsetX) {
        // Only a real change invalidates the cached absolute position, so equal values cost
        // nothing.
        if (getBoxOffsetX() != offsetX) {
            setBoxOffsetX(offsetX);
            invalidateAbsolutePosition();
        }
    }

    @Override
    public final void setLeading(float value) {
        lineOffset = value;
    }

    @Override
    public final float getLeading() {
        return lineOffset;
    }

    @Override
    public final float getXPos() {
        return getBoxOffsetX();
    }

    @Override
    public final void setYPos(float offsetY) {
        if (getBoxOffsetY() != offsetY) {
            setBoxOffsetY(offsetY);
            invalidateAbsolutePosition();
        }
    }

    @Override
    public final float getBaselineOffset() {
        return getBoxOffsetY();
    }

    @Override
    public byte getDirection() {
        return bidiLevel;
    }

    @Override
    public void setDirection(byte level) {
        bidiLevel = level;
    }

    @Override
    public final boolean isLeftToRightTextDirection() {
        // Level 0 or 2 gives true, level 1 gives false.
        return bidiLevel % 2 == 0;
    }

    @Override
    public TextFont getTextStyle() {
        return font;
    }

    @Override
    public void setTextStyle(TextFont style) {
        font = style;
    }

    @Override
    public final boolean isFloated() {
        return true;
    }

    @Override
    public final boolean isAtEnd() {
        return true;
    }

    @Override
    public final void setParentInfo(BoxLayoutInfo parent) {
        nextBox = parent;
    }

    @Override
    public final BoxLayoutInfo getParentInfo() {
        return nextBox;
    }

    @Override
    public void setContainingInfo(BoxLayoutInfo containingBlock) {
        previousBox = containingBlock;
    }

    @Override
    public final BoxLayoutInfo getContainingInfo() {
        return previousBox;
    }

    @Override
    public final InlineBox getLineInfo() {
        return this;
    }

    public final String getTextContent2() {
        return getRenderedText(false, false);
    }

    public final String getRenderedText(boolean obeysPageRange, boolean useCaptionFont) {
        // Non-text boxes return the default hyphen character; text boxes let the text data resolve
        // it, using the box's text style only when useCaptionFont is set and a style exists.
        return isTextFormattingContext() ? getTextData().resolveHyphenCharacter(useCaptionFont && getTextStyle() != null ? getTextStyle() : getFont(), obeysPageRange)
                : HyphenationManager.DEFAULT_CHARACTER;
    }

    /**
     * Prefers an iterator built from the custom rules cached by parseLineBreakData and falls back
     * to the view root's default iterator when there are no rules or none is produced.
     */
    public BreakIterator createLineBreakIterator() {
        ViewRoot viewRoot = getViewRoot();
        BreakIterator result = null;
        RegexBreakIterator.BreakRules breakData = (RegexBreakIterator.BreakRules) getCachedValue(LayoutDataKey.LINE_BREAK_DATA);
        if (breakData != null)
            result = viewRoot.getCustomLineBreakIterator(breakData);
        if (result == null)
            result = viewRoot.getLineBreakIterator();
        return result;
    }

    @Override
    public final void setFloatInfo(LineBox box) {
        this.contentPainter = box;
    }

    @Override
    public final LineBox getFloatInfo() {
        return this.contentPainter;
    }

    @Override
    public final String getText() {
        return text;
    }

    @Override
    public final String getName() {
        return suffixText;
    }

    @Override
    public void setName(String newSuffix) {
        // The word spacing is recorded only when the suffix ends in a space or no-break space and
        // the word spacing is nonzero. getInlineWidthWithWordSpacing adds it to the margin-box width.
        if (!SystemUtils.areEqual(suffixText, newSuffix)) {
            suffixText = newSuffix;
            float space = getFontData().getWordSpacing();
            if (space != 0 && !StringUtils.isEmpty(suffixText) &&
                    CssWhitespaceCursor.isSpaceOrNbsp(suffixText.charAt(suffixText.length() - 1))) {
                trailingSpace = space;
            }
        }
    }

    @Override
    public void setNamedValue(int nodeDepth, String text) {
        // Re-runs initialize with the new offset and text while keeping the current break type,
        // the three flags and the bidi level.
        initialize(nodeDepth, text, breakOptions, isBreakAfter(), isPageStart(), isPageEnd(), bidiLevel);
    }

    @Override
    public void initialize(int textStart, String text, ForceMode force, boolean removeLastWS, boolean removeSoftHyphen, boolean
            addHyphen, byte bidiLevel) {
        this.textStart = Math.max(textStart, 0);
        this.text = text;
        // Cleared so that non-empty text gets a new StyledText and empty text keeps none.
        textData2 = null;
        this.breakOptions = force;
        setRemoveLastWhitespace(removeLastWS);
        setRemoveSoftHyphen(removeSoftHyphen);
        setAddHyphen(addHyphen);
        if (addHyphen) {
            if (text == null)
                text = "";
            text += getTextContent2();
        }
        int length = text.length();
        if (text != null && length > 0) {
            if (textData2 == null)
                textData2 = new StyledText(this);
            textData2.setText(text);
            if (removeLastWS)
                text = text.substring(0, length - 1);
        }
        float contentBoxWidth;
        // A lone combining mark is drawn over the previous character, so it gets zero width.
        if (text.length() == 1 && StringUtils.isCombiningMark(text, 0))
            contentBoxWidth = 0;
        else
            contentBoxWidth = Math.max(getFontData().getStringWidthFor(text, font, false), 0);
        updateContentWidth(contentBoxWidth);
    }

    @Override
    public final int getTextOffset() {
        return textStart;
    }

    @Override
    public final StyledText getViewBox() {
        return textData2;
    }

    @Override
    public final InlineBox getInlineInfo() {
        return this;
    }

    public final boolean isWhiteSpaceCollapsible() {
        return CssWhitespaceCursor.preservesSpace(whiteSpaceMode);
    }

    public final boolean isPreserveSpace() {
        return CssWhitespaceCursor.collapsesSpace(whiteSpaceMode);
    }

    public final boolean isWrappable() {
        // White-space codes 401 and 402 turn wrapping off; every other mode allows it.
        return whiteSpaceMode != 401 && whiteSpaceMode != 402;
    }

    @Override
    public float getInlineWidth() {
        return getMarginBoxWidth();
    }

    @Override
    public float getInlineWidthWithWordSpacing() {
        float width = getMarginBoxWidth();
        if (trailingSpace != 0) {
            width += trailingSpace;
        }
        return width;
    }

    @Override
    protected void updateBoxStyle() {
        super.updateBoxStyle();
        whiteSpaceMode = CssWhitespaceCursor.getWhiteSpaceMode(getComputedStyle());
        // Line height is computed before vertical-align because a length or percentage
        // vertical-align is resolved against it.
        if (isTextFormattingContext()) {
            lineHeight = computeLineHeight(this);
        } else if (!isReplacedElement()) {
            lineHeight = getFontData().getLineHeight();
        }

        BlockBox box;
        // A table wrapper takes vertical-align from its captioned content, and a table itself gets
        // the default.
        if (isTableWrapper()) {
            // take vertical-align from the captioned content
            box = getCaptionedContent();
        } else if (isTable()) {
            box = null;
        } else {
            box = this;
        }
        CSSValueImpl align = box == null ? null : box.getCSSValue(CssProperty.VERTICAL_ALIGN);
        if (align == null) {
            verticalAlign = 395;
            verticalAlignOffset = 0;
        } else if (align.isLengthOrPercentage() || align.isCalcFunction()) {
            verticalAlign = 0;
            // The line height just computed serves as the reference for resolving the length or
            // percentage.
            verticalAlignOffset = getViewRoot().getLengthFactory().createLength(align).resolve(lineHeight);
        } else {
            short value = align.getNumericalStringValue();
            // Keywords that isBlockLevel rejects fall back to the default code.
            verticalAlign = InlineBaselineKt.isBlockLevel(value) ?
                    value : (short) 395;
            verticalAlignOffset = 0;
        }

        parseLineBreakData();
    }

    /**
     * Turns the line-break-opportunity property into break rules. String values are grouped into
     * pairs, each closed by a comma, a slash or the end of the list. Pairs after the first slash
     * go to a second list, and a keyword with code 6 turns on breakAtNumbers.
     */
    private void parseLineBreakData() {
        CSSValueImpl data = getComputedStyle().getPropertyCSSValueSimple
                (CssProperty.RO_LINE_BREAK_OPPORTUNITY);

        // no line break data
        if (data == null || data.isNumericalStringValue((short) 6)) {
            // Storing null clears rules cached from an earlier style, so createLineBreakIterator
            // falls back to the default iterator.
            setCachedValue(LayoutDataKey.LINE_BREAK_DATA, null);
            return;
        }

        boolean breakAtNumbers = false;
        boolean afterSlash = false;
        // parse list of string pairs
        int length = CssValueUtil.getValueCount(data);
        List<String[]> beforeSlashPairs = new ArrayList<String[]>();
        List<String[]> afterSlashPairs = new ArrayList<String[]>();
        String[] current = null;
        for (int i = 0; i < length; i++) {
            CSSValueImpl next = CssValueUtil.getValueAt(data, i);
            if (next.isNumericalStringValue((short) 6)) {
                breakAtNumbers = true;
            } else if (next.isString()) {
                if (current == null)
                    current = new String[2];
                if (current[0] == null)
                    current[0] = next.getStringValue();
                else
                    current[1] = next.getStringValue();
                boolean breakPair = false;
                CSSValueImpl.DelimiterType d = data.getDelimiter(i);
                if (d == null) {
                    breakPair = true;
                } else {
                    switch (d) {
                        case SLASH:
                        case COMMA:
                            breakPair = true;
                            break;
                    }
                }
                if (breakPair) {
                    if (afterSlash)
                        afterSlashPairs.add(current);
                    else
                        beforeSlashPairs.add(current);
                    current = null;
                }
            }
            // The slash is checked after the value is stored, so the pair it closes still goes to
            // the before-slash list.
            if (!afterSlash && data.getDelimiter(i) == CSSValueImpl.DelimiterType.SLASH)
                afterSlash = true;
        }
        // A pair still open at the end of the list is kept, not dropped.
        if (current != null) {
            if (afterSlash)
                afterSlashPairs.add(current);
            else
                beforeSlashPairs.add(current);
        }

        // build data object and register it with the root
        String[][] afterSlashArray = null;
        if (!afterSlashPairs.isEmpty())
            afterSlashArray = afterSlashPairs.toArray(new String[afterSlashPairs.size()][]);
        RegexBreakIterator.BreakRules breakData = new RegexBreakIterator.BreakRules(
                beforeSlashPairs.toArray(new String[beforeSlashPairs.size()][]),
                afterSlashArray,
                breakAtNumbers);
        // The instance returned by the view root, not the one built here, is cached and later
        // handed to getCustomLineBreakIterator.
        breakData = getViewRoot().addCustomLineBreakData(breakData);
        setCachedValue(LayoutDataKey.LINE_BREAK_DATA, breakData);
    }

    @Override
    public final void changeFormatter(BlockBox builder) {
        // Any fragment chain belongs to the old formatter, so the split flag is cleared before
        // switching and lineSplitter is recomputed afterwards.
        setLineSplitted(false);
        super.changeFormatter(builder);
        lineSplitter = isLineSplittable() ? (Paginatable) getFormatter() : null;
    }

    final void clearPaintCaches() {
        // Drops cached shadow paint so the next paint rebuilds it; painters not yet created are
        // skipped.
        if (textShadowGroup != null)
            textShadowGroup.clearCachedPaint();
        if (insetBoxShadowGroup != null)
            insetBoxShadowGroup.clearCachedPaint();
        if (outsetBoxShadowGroup != null)
            outsetBoxShadowGroup.clearCachedPaint();
    }

    @Override
    public final Paginatable getTextInfo() {
        return lineSplitter;
    }

    public final void setLineSplitter(Paginatable lineSplitter) {
        this.lineSplitter = lineSplitter;
    }

    public final BaseFragment getFirstFragment() {
        return firstFragment;
    }

    public BaseFragment getLastFragment() {
        // Walks the chain from the head rather than reading lastFragment, and returns null when
        // there is no head.
        BaseFragment f = firstFragment;
        while (f != null && f.parentBox != null)
            f = f.parentBox;
        return f;
    }

    public BoxLayoutInfo getFirstOrLastFragment(boolean terminateLeft) {
        // terminateLeft selects the last fragment and otherwise the first; an unsplit box returns
        // itself.
        return isLineSplitted() ? (terminateLeft ? getLastFragment() : getFirstFragment()) : this;
    }

    @Override
    public final ForceMode getBreakType() {
        return breakOptions;
    }

    @Override
    public final boolean isBreakBefore() {
        return breakOptions != null;
    }

    public void setRemoveLastWhitespace(boolean whiteSpaceRemoved) {
        setFlagValue(BoxFlag.REMOVE_LAST_WS, whiteSpaceRemoved);
    }

    /**
     * Reads the same flag that setRemoveLastWhitespace writes.
     */
    @Override
    public final boolean isBreakAfter() {
        return hasFlag(BoxFlag.REMOVE_LAST_WS);
    }

    public void setRemoveSoftHyphen(boolean removeSoftHyphen) {
        setFlagValue(BoxFlag.REMOVE_SOFT_HYPHEN, removeSoftHyphen);
    }

    /**
     * Reads the same flag that setRemoveSoftHyphen writes.
     */
    @Override
    public boolean isPageStart() {
        return hasFlag(BoxFlag.REMOVE_SOFT_HYPHEN);
    }

    public void setAddHyphen(boolean addHyphen) {
        setFlagValue(BoxFlag.ADD_HYPHEN, addHyphen);
    }

    /**
     * Reads the same flag that setAddHyphen writes.
     */
    @Override
    public final boolean isPageEnd() {
        return hasFlag(BoxFlag.ADD_HYPHEN);
    }

    @Override
    public final void setBreakType(PageContainerBox.BreakType type) {
        CellSplitter cellSplitter = new CellSplitter(getViewRoot());
        cellSplitter.setBox(this);
        cellSplitter.setBreakType(type);
        cellSplitter.execute();
    }

    @Override
    public final boolean canBreakAfter() {
        // the line splitter decides, else the white-space mode
        return lineSplitter != null ? lineSplitter.canSplitAfter() : isWrappable();
    }

    @Override
    public final boolean isAbsolute() {
        // Uses the same rule as canBreakAfter, but asks the splitter whether a split is allowed
        // before the box.
        return lineSplitter != null ? lineSplitter.canSplitBefore() : isWrappable();
    }

    @Override
    public boolean isReplaced() {
        BlockBox next = findNextContentSibling();
        if (next != null) {
            BlockBox parent = next.getParent();
            if (parent.isInline() && !((InlineBox) parent).isWrappable()) {
                return false;
            }
            return ((InlineBox) next).isAbsolute();
        }
        return true;
    }
    @Override
    public boolean isAnonymousBox() {
        if (isEmptyFormattingContext())
            return false;
        else if (!isTextFormattingContext())
            return true;
        else
            return isBreakBefore() || (getText() != null && getText().length() > 0);
    }

    /**
     * True only when an edit mode manager exists and reports this box as blank text.
     */
    public final boolean isEditingActive() {
        WhitespaceChecker manager = getViewRoot().getEditModeManager();
        return manager != null && manager.isBlankText(this);
    }

    @Override
    public final boolean isHidden() {
        return isTextFormattingContext() && isGeneratedContent() && isGeneratedTextFormattingContext()
                && ((GeneratedText) getFormatter()).getGeneratedText() != null;
    }

    @Override
    public final void setPosition(float offsetX, float offsetY) {
        // Generated text is laid out at the new position before the x offset is stored; the y
        // offset is used only for that layout.
        if (isGeneratedContent() && isTextFormattingContext())
            ((GeneratedText) getFormatter()).layoutWrappedText(this, offsetX, offsetY);
        setXPos(offsetX);
    }

    @Override
    public final boolean isEmptyContent() {
        return isEmptyFormattingContext();
    }

    /**
     * Returns true if this box is placed immediately behind forced line break.
     *
     * @return true if this box is placed immediately behind forced line break.
     */
    public boolean isAfterForcedLineBreak() {
        // Split twins defer through recursion to the earliest twin, the one that directly follows
        // the preceding content.
        if (hasPreviousTwin())
            return ((InlineBox) getPreviousTwin()).isAfterForcedLineBreak();
        BlockBox previous = getPreviousNormalFlowSibling();
        if (previous != null && previous.isEditable()) {
            InlineBox next = (InlineBox) previous;
            // check last fragment
            BoxLayoutInfo last = next.isLineSplitted() ? next.getLastFragment() : next;
            return last.isBreakBefore();
        }
        // At the start of a non-inline parent the box counts as following a forced break.
        return getParent().isInline() ? ((InlineBox) getParent()).isAfterForcedLineBreak() : true;
    }

    /**
     * Returns true if this box is placed immediately before forced line break.
     *
     * @return true if this box is placed immediately before forced line break.
     */
    public boolean isBeforeForcedLineBreak() {
        if (hasNextTwin())
            return ((InlineBox) getNextTwin()).isBeforeForcedLineBreak();
        BlockBox next = getNextNormalFlowSibling();
        if (next != null && next.isEditable())
            return false;
        // At the end of a non-inline parent, the box's own editability decides the result.
        return getParent().isInline() ? ((InlineBox) getParent()).isBeforeForcedLineBreak() : isEditable();
    }

    public final boolean isBeforeCaret(int caretIndex) {
        return caretIndex < getStartOffset();
    }

    public final int getStartOffset() {
        return !isLineSplitted() ? textStart : getFirstFragment().getTextOffset();
    }

    public final boolean isAfterCaret(int caretIndex) {
        return caretIndex > getEndOffset();
    }

    private int getEndOffset() {
        // The end is the start offset of the last fragment, or of this box, plus its character
        // count from the caret toolkit.
        BoxLayoutInfo base = isLineSplitted() ? getLastFragment() : this;
        return base.getTextOffset() + getViewRoot().getCaretToolkit().getCharacterCount(base);
    }

    public short getVerticalAlign() {
        return verticalAlign;
    }

    /**
     * Returns the offset computed from a length or percentage vertical-align.
     *
     * @return the offset computed from a length or percentage vertical-align.
     */
    final float getVerticalAlignOffset() {
        return verticalAlignOffset;
    }

    /**
     * Climbs through inline ancestors until one of them has a next normal-flow sibling, and stops
     * at the first non-inline ancestor, returning null there.
     */
    public BlockBox findNextContentSibling() {
        BlockBox current = this;
        BlockBox next;
        do {
            next = current.getNextNormalFlowSibling();
            current = current.getParent();
        } while (next == null && current.isInline());
        return next;
    }

    @Override
    public void setLevel(int level) {
        layoutIndex = level;
    }

    @Override
    public int getLevel() {
        return layoutIndex;
    }

    @Override
    public void setPaintInfo(ClipShape info) {
        cachedImage = new SoftReference<>(info);
    }

    @Override
    public ClipShape getPaintInfo() {
        return cachedImage != null ? cachedImage.get() : null;
    }

    @Override
    public TextShadowPainter getLayoutInfo() {
        // Created only when the box has a text shadow, so the result may be null; once created it
        // is reused, and clearPaintCaches only clears its cached paint.
        if (textShadowGroup == null && getInlineInfo().hasTextShadow()) {
            textShadowGroup = new TextShadowPainter(this, this);
        }
        return textShadowGroup;
    }

    @Override
    public void setPaintInfoFlag(ClipShape buffer, boolean outer) {
        // Names are used as they stand: outer true stores the buffer in innerShadowImage, which
        // getShadowInfo(true) reads back.
        if (outer) {
            innerShadowImage = new SoftReference<ClipShape>(buffer);

        } else {
            outerShadowImage = new SoftReference<ClipShape>(buffer);
        }
    }

    @Override
    public ClipShape getShadowInfo(boolean outer) {
        if (outer) {
            return innerShadowImage != null ? innerShadowImage.get() : null;
        } else {
            return outerShadowImage != null ? outerShadowImage.get() : null;
        }
    }

    @Override
    public BoxShadowPainter getBoxShadowPaintGroup(boolean outer) {
        // outer true uses insetBoxShadowGroup and false uses outsetBoxShadowGroup; each is created
        // lazily and only if the box has a box shadow.
        if (outer) {
            if (insetBoxShadowGroup == null && getInlineInfo().hasBoxShadow()) {
                insetBoxShadowGroup = new BoxShadowPainter(this, outer);
            }
            return insetBoxShadowGroup;
        } else {
            if (outsetBoxShadowGroup == null && getInlineInfo().hasBoxShadow()) {
                outsetBoxShadowGroup = new BoxShadowPainter(this, outer);
            }
            return outsetBoxShadowGroup;
        }
    }

    /**
     * A nonnegative plain number scales the font size, so 1.5 at a font size of 12 gives 18. A
     * nonnegative absolute length is multiplied by the view root's font size multiplier. Any other
     * value uses the font's own line height.
     */
    public static float computeLineHeight(BlockBox box) {
        CSSValueImpl data = box.getComputedStyle().getPropertyCSSValueSimple(CssProperty.LINE_HEIGHT);
        short primitive = data.getPrimitiveType();
        if ((primitive == CSSPrimitiveValue.CSS_NUMBER || data.isAbsoluteLength()) && data.getFloatValue(primitive) >= 0) {
            CssValue cssValue = box.getViewRoot().getLengthFactory().createLength(data);
            if (primitive == CSSPrimitiveValue.CSS_NUMBER)
                return cssValue.number * box.getFontData().getFontSize();
            else
                return cssValue.number * box.getViewRoot().getFontSizeMultiplier();
        } else
            return box.getFontData().getLineHeight();
    }
}
