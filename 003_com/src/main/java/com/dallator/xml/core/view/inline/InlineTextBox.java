/*
 * Models one inline box that holds a run of text and takes part in line layout, splitting, hit
 * testing and painting. applyStyles fixes the white-space mode, the content height, the vertical
 * alignment, an optional custom line-break factory and the text-shadow flag, and setTextLayout
 * stores the text, builds an offset mapping and records the measured width. During line layout,
 * computeBreak and layoutNext measure this box and the boxes after it, chaining further
 * measurements through FragmentSize.setNext when wrapping is not allowed. breakLine and
 * createFragment ask the FragmentBuilder renderer for fragments, which appendFragment links into a
 * list while setting LINE_SPLITTED. Hit testing, repaint and the edge and offset lookups read that
 * flag, and refreshSubtree and resetLayout clear it.
 */
package com.dallator.xml.core.view.inline;

import com.ibm.icu.text.BreakIterator;
import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.CssValueExt;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.util.ClassNames;
import com.dallator.util.TextUtils;
import com.dallator.util.awt.Paintable;
import com.dallator.util.font.RenderableFont;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.view.effect.BoxShadow;
import com.dallator.xml.core.view.effect.BoxShadowEffect;
import com.dallator.xml.core.view.effect.ShadowCache;
import com.dallator.xml.core.view.layout.BoxFlag;
import com.dallator.xml.core.view.layout.BoxType2;
import com.dallator.xml.core.view.layout.FlexAlignmentResolver;
import com.dallator.xml.core.view.layout.FlowBox;
import com.dallator.xml.core.view.layout.InlineWhiteSpaceCollapser;
import com.dallator.xml.core.view.layout.LayoutDataKey;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.inline.FragmentBuilder.FragmentSize;
import com.dallator.xml.core.view.inline.RegexBreakIterator.BreakIteratorFactory;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * Inline box holding a run of text. It keeps the fragments created by line
 * splitting, the text of the box together with its offset mapping, the bidi
 * level, its neighbours in layout order and cached paint data.
 */
public final class InlineTextBox extends com.dallator.xml.core.view.layout.LayoutBox implements LayoutBox {

    // State information

    /**
     * The way text nodes are treated with spaces, and line breaks.
     */
    private CssKeyword whiteSpace = CssKeyword.NORMAL;

    /**
     * Vertical alignment keyword, <code>null</code> if a length is used.
     */
    private CssKeyword verticalAlign = CssKeyword.BASELINE;

    /**
     * Offset the vertical align position by this value.
     */
    private float verticalAlignOffset = 0;

    /**
     * Height of the content.
     */
    private float contentHeight;

    // Fragmentation
    /**
     * First fragment created by line splitting. The fragments form a linked
     * list in logical order.
     * <p>
     * May be <code>null</code> if no line splitting took place.
     *
     * @see #getFirstFragment()
     */
    private AbstractLayoutBox firstFragment;

    /**
     * Points to the last fragment appended to the linked list.
     *
     * @see #firstFragment
     */
    private AbstractLayoutBox lastFragment;

    /**
     * The box before this box in layout order.
     */
    private LayoutBox nextLogicalBox;

    /**
     * The box after this box in layout order.
     */
    private LayoutBox nextInline;

    /**
     * Saved line break status.
     */
    private LineBox lineBreakState;

    /**
     * Text of this box.
     */
    String text;

    /**
     * Raw text of this box.
     */
    private String rawText;

    /**
     * Start offset of {@link #text}.
     */
    private int startOffset;

    /**
     * Bidi embedding level.
     */
    private byte bidiLevel;

    /**
     * The measured size of the space following this box.
     */
    private float trailingSpace;

    /**
     * Font used to measure the text of this box.
     */
    public RenderableFont locale;

    // Helpers

    /**
     * Maps offsets between the source text and the text as laid out.
     */
    private AttributedTextBuilder offsetMapping;

    /**
     * Break options given to setTextLayout; setText passes them on unchanged and hasBreakOptions
     * only tests them for null.
     */
    private BreakKind breakOptions;

    /**
     * Index stored by setOrderIndex and returned as is by getFragmentIndex.
     */
    private int orderIndex;

    /**
     * The word spacing, recorded by setRawText when the raw text ends in a space or no-break
     * space; getWidthWithHyphen adds it.
     */
    private float trailingWidth;

    public InlineTextBox(final ViewRoot context, final Node styleSource, final PseudoClassCombination pseudoElement) {
        // No field is set here, so whiteSpace stays NORMAL, verticalAlign BASELINE and the offset
        // 0 until applyStyles runs.
        super(context, styleSource, pseudoElement);
    }

    @Override
    public final BoxType2 getBoxType() {
        return BoxType2.INLINE;
    }

    @Override
    public final boolean refreshSubtree(final boolean force) {
        // The LINE_SPLITTED flag is cleared before the base refresh, so fragments from an earlier
        // split are no longer used by hit testing, intersection tests, repaint or the edge and
        // offset lookups.
        setLineSplitted(false);
        return super.refreshSubtree(force);
    }

    @Override
    public final boolean isFragmentedStart() {
        return true;
    }

    public CssKeyword getWhiteSpace() {
        return this.whiteSpace;
    }

    /**
     * @return <code>true</code> if line splitting was performed (and therefore
     *         a the linked list of fragments exists), else <code>false</code>.
     */
    public final boolean isLineSplitted() {
        return hasFlag(BoxFlag.LINE_SPLITTED);
    }

    /**
     * Sets whether line split was performed creating the new fragments list, or
     * not.
     *
     * @param value
     *            <code>true</code> if the fragments list was created by line
     *            split.
     */
    public void setLineSplitted(final boolean value) {
        setFlagValue(BoxFlag.LINE_SPLITTED, value);
    }

    public boolean hasNoFragments() {
        AbstractLayoutBox fragment = this.getFirstFragment();
        // True both when no list exists and when it holds a single fragment, so a split that
        // produced only one fragment also counts as having no fragments.
        return fragment == null || fragment.getNextFragment() == null;
    }

    public void setLastFragment(final AbstractLayoutBox fragment) {
        this.lastFragment = fragment;
    }

    public AbstractLayoutBox appendFragment() {
        // Each call takes a new state object from the renderer, so getRenderer must be non-null
        // here. The first fragment starts the list and is marked as the left edge, and later ones
        // are linked after lastFragment.
        setLineSplitted(true);
        if (this.lastFragment == null) {
            this.firstFragment = getRenderer().getState();
            this.firstFragment.leftEdge = true;
            this.lastFragment = this.firstFragment;
        } else {
            this.lastFragment.nextFragment = getRenderer().getState();
            this.lastFragment = this.lastFragment.nextFragment;
        }
        return this.lastFragment;
    }

    public LayoutBox breakLine(final float width,
                               final boolean newNode,
                               final int breakOptions,
                               final byte bidiLevel,
                               final float trailingSpace) {
        // Inline-level boxes finish the renderer before requesting the next fragment. A null
        // fragment means nothing is left to place, so the box is marked as laid out. Other boxes
        // are laid out whole at the given width, and the box itself is returned.
        if (isInlineLevel2()) {
            getRenderer().finish();
            LayoutBox next = getRenderer().createFragment(width, newNode, breakOptions, bidiLevel, trailingSpace);
            if (next == null) {
                markLayouted();
            }
            return next;
        }

        getContextLayoutEngine().layoutBox(this, width, trailingSpace);
        return this;
    }

    @Override
    public LayoutBox createFragment(final float width,
                               final boolean newNode,
                               final int breakOptions,
                               final byte bidiLevel,
                               final float trailingSpace) {
        // Unlike breakLine, this neither finishes the renderer nor marks the box as laid out. A
        // box that is not inline-level is laid out whole and null is returned, meaning no further
        // fragment.
        if (isInlineLevel2()) {
            return getRenderer().createFragment(width, newNode, breakOptions,
                                                bidiLevel, trailingSpace);
        }
        getContextLayoutEngine().layoutBox(this, width, trailingSpace);
        return null;
    }

    /**
     * Measures the rendered size of this box for line layout.
     *
     * @param maxWidth
     * @param trailingSpace
     * @return the size of the rendered text fragment
     */
    public FragmentSize computeBreak(float maxWidth, float trailingSpace) {
        // hShift is the leading-side effective width. For an inline-level box, fitNext gets the
        // width left after it, for example maxWidth 100 and hShift 6 give 94, and hShift plus
        // getContentWidth2 are then added to the result.
        float hShift = getEffectiveWidth(true);
        if (isInlineLevel2()) {
            return ((FragmentBuilder) getLayoutNode()).fitNext(maxWidth
                                                               - hShift, trailingSpace).add(hShift,
                                                                                            getContentWidth2());
        }
        // An empty box contributes only its outer width and height, added on top of the
        // measurement of the box after it, which is given the width that is left after this box's
        // outer width.
        if (isEmpty()) {
            return computeBreakAt(maxWidth - getOuterWidth(), trailingSpace)
                .add(getOuterWidth(), getHeight());
        }

        FragmentSize layout = new FragmentSize();
        // Replaced elements count the effective widths of both sides and are always reported as
        // wrapped. Other boxes count only the leading side plus the content width.
        if (isReplacedElement()) {
            getContextLayoutEngine().layoutBox(this, getBounds2().width, trailingSpace);
            layout.add(hShift + getContentWidth()
                       + getEffectiveWidth(false), getContentWidth2());
            layout.setWrapped(true);
        } else {
            getContextLayoutEngine().layoutBox(this, getBounds2().width, trailingSpace);
            layout.add(hShift + getContentWidth(), getContentWidth2());
        }
        // The lambda reads layout.getWidth() only when it is invoked, so it measures the next box
        // against the width left after this one. For example, maxWidth 100 and a layout width of
        // 40 call layoutNext(60, ...).
        if (!allowsWrap()) {
            // add next part if no wrapping allowed
            layout.setNext(() -> layoutNext(maxWidth - layout.getWidth(), trailingSpace));
        }
        return layout;
    }

    /**
     * Measures the box following this one.
     *
     * @param maxWidth
     * @param trailingSpace
     * @return size information of the following box
     */
    public FragmentSize computeBreakAt(float maxWidth, float trailingSpace) {
        // Same as findBreak without the fallback to the adjacent inline box.
        return findBreak(maxWidth, trailingSpace, false);
    }

    /**
     * @param maxWidth
     * @param trailingSpace
     * @param abort
     *            whether to fall back to the adjacent inline box
     * @return size information of the following box
     */
    public FragmentSize findBreak(float maxWidth, float trailingSpace, boolean abort) {
        // getPrecedingBox returns the next visible sibling found while walking up through inline
        // parents. Only when that is null and abort is set does findAdjacentInline supply the box.
        // A non-inline box or no box gives an empty FragmentSize.
        com.dallator.xml.core.view.layout.LayoutBox next = getPrecedingBox();
        if (next == null && abort) {
            next = findAdjacentInline();
        }
        if (next != null && next.isInline()) {
            return ((InlineTextBox) next).computeBreak(maxWidth, trailingSpace);
        }
        return new FragmentSize();
    }

    @Override
    public FragmentSize layoutNext(float maxWidth, float trailingSpace) {
        // The renderer's best fit is accepted only when it is non-null with a width of at least
        // zero. A wrapped result gets the full outer width added, and any other result gets only
        // the leading effective width.
        if (isInlineLevel2()) {
            FragmentSize layout = getRenderer().fitBest(
                maxWidth - getOuterWidth(), trailingSpace);
            if (layout != null && layout.getWidth() >= 0) {
                layout.add(layout.isWrapped() ? getOuterWidth()
                                               : getEffectiveWidth(true),
                           getContentWidth2());
                return layout;
            }
        }

        // Without a usable fit from the renderer, measurement moves on to the next visible
        // sibling, and with no sibling null ends the chain.
        InlineTextBox next = (InlineTextBox) getNextVisibleSibling();
        if (next == null) {
            return null;
        }
        // A sibling without a renderer is laid out whole at its extra width and reported as one
        // wrapped unit of its outer size. Further measurement is chained when this box does not
        // allow wrapping.
        if (next.getRenderer() == null) {
            getContextLayoutEngine().layoutBox(next, next.getExtraWidth(), trailingSpace);
            FragmentSize layout = new FragmentSize(next.getOuterWidth2(),
                                                           next.getOuterHeight());
            layout.setWrapped(true);
            if (!allowsWrap()) {
                layout.setNext(() -> next.layoutNext(maxWidth - layout.getWidth(),
                                                     trailingSpace));
            }
            return layout;
        }
        return next.computeBreak(maxWidth, trailingSpace);
    }

    /**
     * Ends the fragment layout of this box where the line layout stopped: the renderer is finished,
     * as breakLine does before the next fragment is requested.
     */
    public void finishLayout() {
        if (isInlineLevel2()) {
            getRenderer().finish();
        }
    }

    public void resetLayout() {
        // Clearing the tail pointer makes the next appendFragment start a new list and overwrite
        // firstFragment. The renderer, when present, is finished.
        setLineSplitted(false);
        lastFragment = null;
        if (getRenderer() != null) {
            getRenderer().finish();
        }
    }

    /**
     * @param mx
     *            x coordinate
     * @param my
     *            y coordinate
     * @return <code>true</code> if coordinates are included in the box or one
     *         of its fragments, else <code>false</code>
     */
    @Override
    public final boolean containsPoint(final float mx, final float my) {
        // A split box is hit only through its fragments, never through its own bounds.
        return hitFragment(mx, my) !=null;
    }

    @Override
    public boolean intersectsRect(final float mx, final float my, final float dx, final float dy) {
        // When split, the box counts as intersecting if any fragment does, and its own bounds are
        // not consulted.
        if (isLineSplitted()) {
            for (AbstractLayoutBox fragment = getFirstFragment(); fragment != null; fragment = fragment
                .getNextFragment())
                if (fragment.intersectsRect(mx, my, dx, dy))
                    return true;

            return false;
        }
        return super.intersectsRect(mx, my, dx, dy);
    }

    /**
     * @return the fragment (or this box, if not split) containing the point,
     *         else <code>null</code>
     */
    public LayoutBox hitFragment(final float mx, final float my) {
        // Fragments are tested in list order, so the first fragment that contains the point is
        // returned.
        if (isLineSplitted()) {
            for (AbstractLayoutBox fragment = getFirstFragment(); fragment != null; fragment = fragment
                .getNextFragment()) {
                if (fragment.containsPoint(mx, my)) {
                    return fragment;
                }
            }
            return null;
        }
        return super.containsPoint(mx, my) ? this : null;
    }

    @Override
    public final float getContentWidth2() {
        // Text and empty boxes report the contentHeight computed in applyStyles, and all other
        // boxes report their outer height.
        return (isTextBox() || isEmpty()) ? contentHeight : getOuterHeight();
    }

    @Override
    public final float getHeight() {
        // Same choice as getContentWidth2, but text and empty boxes go through getContentHeight.
        return (isTextBox() || isEmpty()) ? getContentHeight()
                                        : getOuterHeight();
    }

    @Override
    public final void setTrailingSpace(final float trailingSpace) {
        this.trailingSpace = trailingSpace;
    }

    @Override
    public final float getTrailingSpace() {
        return this.trailingSpace;
    }

    @Override
    public byte getBidiLevel() {
        return bidiLevel;
    }

    @Override
    public void setBidiLevel(final byte bidiLevel) {
        this.bidiLevel = bidiLevel;
    }

    @Override
    public final boolean isLtrDirection() {
        // Even embedding levels are left to right: levels 0 and 2 give true, and level 1 gives
        // false.
        return bidiLevel%2 == 0;
    }

    @Override
    public RenderableFont getLocale() {
        return locale;
    }

    @Override
    public void setLocale(final RenderableFont locale) {
        this.locale = locale;
    }

    @Override
    public final boolean isLeftEdge() {
        // The unsplit box counts as both edges, while fragments carry their own leftEdge flag, set
        // on the first fragment in appendFragment.
        return true;
    }

    @Override
    public final boolean isRightEdge() {
        return true;
    }

    // Ordering

    @Override
    public final void setNextLogicalBox(final LayoutBox next) {
        this.nextLogicalBox = next;
    }

    @Override
    public final LayoutBox getNextLogicalBox() {
        return this.nextLogicalBox;
    }

    @Override
    public void setNextInline(final LayoutBox next) {
        this.nextInline = next;
    }

    @Override
    public final LayoutBox getNextBox() {
        return this.nextInline;
    }

    @Override
    public LayoutBox getSubFragment() {
        return null;
    }

    @Override
    public final InlineTextBox asTextBox() {
        return this;
    }

    public final BreakIterator getBreakIterator() {
        // A factory stored under LINE_BREAK_DATA by computeLineBreakData is preferred. If there is
        // none, or its create returns null, the layout context's line-break iterator is used.
        ViewRoot layoutContext = getLayoutContext();
        BreakIteratorFactory custom =
            (BreakIteratorFactory) getProperty(LayoutDataKey.LINE_BREAK_DATA);
        BreakIterator breaker = custom != null ? custom.create(layoutContext) : null;
        return breaker != null ? breaker : layoutContext.getLineBreakIterator();
    }

    @Override
    public final void setLine(final LineBox status) {
        this.lineBreakState = status;
    }

    @Override
    public final LineBox getLineBreakState() {
        return this.lineBreakState;
    }

    // Text related

    @Override
    public final String getText() {
        return this.text;
    }

    @Override
    public final String getRawText() {
        return this.rawText;
    }

    @Override
    public void setRawText(String raw) {
        // Unchanged raw text skips the work. A zero word spacing leaves trailingWidth as it is.
        if (!ClassNames.areEqual(this.rawText, raw)) {
            this.rawText = raw;
            // remember the word spacing if the raw text ends with a space
            float space = getTextMetricsOrCreate().getWordSpacing();
            // For example, word spacing 2 and raw text "ab " set trailingWidth to 2, which
            // getWidthWithHyphen later adds. Raw text "ab" ends in no space, so an earlier
            // trailingWidth stays in place.
            if (space != 0
                && !TextUtils.isEmpty((CharSequence) this.rawText)
                && InlineWhiteSpaceCollapser.isSpaceOrNbsp(this.rawText.charAt(this.rawText.length()-1))) {
                this.trailingWidth = space;
            }
        }
    }

    // Text handling

    @Override
    public void setText(final int startOffset, final String newText) {
        // Only the offset and text change, while the current break options, whitespace and hyphen
        // flags and bidi level are passed back in.
        setTextLayout(startOffset, newText, breakOptions, isRemoveLastWs(),
                      isRemoveSoftHyphen(), isAddHyphen(), bidiLevel);
    }

    /**
     * Populates this instance with text layout information and measures the
     * width of the text.
     */
    @Override
    public void setTextLayout(final int startOffset,
                              final String text,
                              final LayoutBox.BreakKind breakOptions,
                              final boolean remLastWs,
                              final boolean remSoftHh,
                              final boolean addHyphen,
                              final byte bidiLevel) {
        // store placement of text
        this.startOffset = Math.max(startOffset, 0);
        this.text = text;
        // The old mapping is dropped so that a new one is built from the final string below. With
        // empty text it stays null.
        this.offsetMapping = null;
        this.breakOptions = breakOptions;
        setRemoveLastWs(remLastWs);
        setRemoveSoftHyphen(remSoftHh);
        setAddHyphen(addHyphen);
        String s;
        // A null text becomes empty here, so the hyphen string resolved for the box's font can
        // stand alone. For example, "exam" becomes "exam" followed by that hyphen string.
        if (addHyphen) {
            // add hyphenation character
            if (text == null) {
                s = "";
            } else {
                s = text;
            }
            s += getOwner().getPseudoContent().resolveHyphenCharacter(this.locale);
        } else {
            s = text;
        }

        // create mapping of text offsets
        int textLength = s.length();
        // The mapping is built from the string including any hyphen, and only after that is the
        // last character cut from the measured string. For example, "word " is measured as "word"
        // when remLastWs is set.
        if (s != null && textLength > 0) {
            if (this.offsetMapping == null) {
                this.offsetMapping = new AttributedTextBuilder(this);
            }
            this.offsetMapping.setText(s);

            if (remLastWs) {
                s = s.substring(0, textLength-1);
            }
        }

        // measure the text width
        float sw;
        // A lone combining character takes no width. Any other string is measured with the box's
        // font, and a negative result is raised to 0.
        if (s.length() == 1 && TextUtils.isCombiningAt(s, 0)) {
            sw = 0;
        } else {
            sw = Math.max(getTextMetricsOrCreate().getTextWidthWith(s, this.locale,
                                                                                      false),
                          0.0f);
        }

        // The measured width is handed on through setScrollOffsetX.
        setScrollOffsetX(sw);
    }

    @Override
    public final int getStartOffset() {
        return this.startOffset;
    }

    @Override
    public final AttributedTextBuilder getOffsetMapping() {
        return this.offsetMapping;
    }

    @Override
    public final InlineTextBox getOwner() {
        return this;
    }

    // Box rectangles of an unsplit box, each a new rectangle: position plus margin gives the border
    // box, the border gives the padding box, the padding the content box.

    @Override
    public final FloatRect getMarginRect() {
        return getRectangle();
    }

    @Override
    public final FloatRect getBorderRectCopy() {
        return getMarginRectangle();
    }

    @Override
    public final FloatRect getPaddedRect() {
        return getPaddingRectangle();
    }

    @Override
    public final FloatRect getContentRectCopy() {
        return getContentRectangle();
    }

    public final boolean isPreserved() {
        return InlineWhiteSpaceCollapser.collapsesWhiteSpace(this.whiteSpace);
    }

    public final boolean isWhiteSpaceCollapsing() {
        return InlineWhiteSpaceCollapser.preservesLineBreaks(this.whiteSpace);
    }

    public final boolean allowsWrap() {
        // Only pre and nowrap stop wrapping, so normal, pre-wrap and the other modes allow it.
        return whiteSpace != CssKeyword.PRE && whiteSpace != CssKeyword.NOWRAP;
    }

    @Override
    public float getWidth() {
        return getOuterWidth2();
    }

    @Override
    public float getWidthWithHyphen() {
        float width = getOuterWidth2();
        if (this.trailingWidth != 0) {
            width += this.trailingWidth;
        }
        return width;
    }

    @Override
    protected void applyStyles() {
        // The paint cache is dropped before the base styles are applied, so shadows and bitmaps
        // built under the old style are rebuilt lazily.
        setProperty(LayoutDataKey.INLINE_PAINT_GROUP_DATA, null);
        super.applyStyles();
        this.whiteSpace = InlineWhiteSpaceCollapser.getWhiteSpaceMode(getBoxInfo());

        // Marker items are positioned by the list-item layout once the white-space mode is known.
        if (isMarkerItem()) {
            getContextListItemLayout().positionMarker(this);
        }

        // Text and empty boxes take their height from TextHelper.lineHeight, other non-replaced
        // boxes from the text metrics, and replaced elements keep their previous contentHeight.
        if (isTextBox() || isEmpty()) {
            this.contentHeight = TextHelper.lineHeight(this);
        } else if (!isReplacedElement()) {
            this.contentHeight = getTextMetricsOrCreate().getLineHeight();
        }

        // apply vertical alignment
        com.dallator.xml.core.view.layout.LayoutBox styled;
        // A table wrapper reads vertical-align from its table grid. A table itself reads no value
        // and so falls back to the baseline with offset 0.
        if (isTableWrapper()) {
            styled = getTableGrid();
        } else if (isTable()) {
            styled = null;
        } else {
            styled = this;
        }
        final ComputedValue alignValue = styled == null ? null : styled.getCssValue(CssProperty.VERTICAL_ALIGN);
        if (alignValue == null) {
            this.verticalAlign = CssKeyword.BASELINE;
            this.verticalAlignOffset = 0;
        } else if (alignValue.isLengthOrPercentage() || alignValue.isCalcFunction()) {
            this.verticalAlign = null;
            this.verticalAlignOffset = getContextLengthFactory().resolveValue(alignValue).resolve(this.contentHeight);
        } else {
            CssKeyword temp = alignValue.getIdentValue();
            this.verticalAlign = FlexAlignmentResolver.isVerticalAlignValue(temp) ? temp
                                                                                  : FlexAlignmentResolver.defaultBaseline;
            this.verticalAlignOffset = 0;
        }

        computeLineBreakData();

        // The text-shadow flag is set for any value other than none, and it gates
        // getSelectionLayer.
        setFlagValue(BoxFlag.HAS_TEXT_SHADOW, getCssValue(CssProperty.TEXT_SHADOW).getIdentValue() != CssKeyword.NONE);
    }

    private void computeLineBreakData() {
        // Turns the line-break-opportunity list into string pairs. A string or ident fills
        // handle[0] and then handle[1], and a third string overwrites handle[1]. A comma item or
        // the last item closes the open pair into the forward list, or into the reverse list once
        // a slash has been seen. A slash flushes any open pair into the forward list and switches
        // to reverse. For example, a b , c / d gives forward {[a,b],[c,null]} and reverse
        // {[d,null]}.
        ComputedValue lineBreakOpportunity =
            getCssValue(CssProperty.RO_LINE_BREAK_OPPORTUNITY);

        // A missing or normal value stores null, so getBreakIterator uses the context's default
        // iterator.
        if (lineBreakOpportunity == null
            || lineBreakOpportunity.isIdentValue(CssKeyword.NORMAL)) {
            setProperty(LayoutDataKey.LINE_BREAK_DATA, null);
            return;
        }

        boolean allowBeforeAfter = false;
        boolean reverse = false;
        int numValues = lineBreakOpportunity.getItemCount();
        List<String[]> byPriority = new ArrayList<>();
        List<String[]> byPriorityReverse = new ArrayList<>();

        String[] handle = null;
        for (int i = 0; i<numValues; i++) {
            boolean lastValue = i == numValues-1;
            ComputedValue item = lineBreakOpportunity.getItemAt(i);
            if (item.getOperator() == CssValueExt.OperatorType.COMMA) {
                lastValue = true;
            } else if (item.getOperator() == CssValueExt.OperatorType.SLASH) {
                // values after a slash go to the reverse list
                reverse = true;
                if (handle != null) {
                    byPriority.add(handle);
                    handle = null;
                    lastValue = false;
                }
            } else if (item.isIdentValue(CssKeyword.NORMAL)) {
                // A normal item inside the list only enables allowBeforeAfter and adds no pair.
                allowBeforeAfter = true;
            } else if (item.isStringOrIdent()) {
                if (handle == null) {
                    handle = new String[2];
                }
                if (handle[0] == null) {
                    handle[0] = item.getStringValue();
                } else {
                    handle[1] = item.getStringValue();
                }
            }
            if (lastValue && handle != null) {
                if (reverse) {
                    byPriorityReverse.add(handle);
                } else {
                    byPriority.add(handle);
                }
                handle = null;
            }
        }
        if (handle != null) {
            if (reverse) {
                byPriorityReverse.add(handle);
            } else {
                byPriority.add(handle);
            }
        }
        // The reverse array stays null when no pair followed a slash, while the forward array is
        // always created and may be empty.
        String[][] breaksRev = null;
        if (!byPriorityReverse.isEmpty()) {
            breaksRev = new String[byPriorityReverse.size()][];
            byPriorityReverse.toArray(breaksRev);
        }
        String[][] breaksFw = new String[byPriority.size()][];
        byPriority.toArray(breaksFw);
        BreakIteratorFactory factory =
            getLayoutContext().createBreakIteratorFactory(breaksFw, breaksRev, allowBeforeAfter);

        setProperty(LayoutDataKey.LINE_BREAK_DATA, factory);
    }

    public final void clearCachedPaint() {
        // Only an existing cache is cleared, and none is created here.
        ShadowCache table = findPaintCache();
        if (table != null) {
            table.clear();
        }
    }

    // Fragment handling

    @Override
    public final FragmentBuilder getRenderer() {
        FlowBox node = this.getLayoutNode();
        // Null when the layout node is not a FragmentBuilder. The inline-level paths call methods
        // on the result without checking for null.
        return node instanceof FragmentBuilder ? (FragmentBuilder) node : null;
    }

    public final AbstractLayoutBox getFirstFragment() {
        return this.firstFragment;
    }

    public AbstractLayoutBox getLastFragment() {
        // Walks the list from the first fragment instead of reading lastFragment, so it follows
        // the links even after resetLayout cleared the tail pointer. The walk takes time in
        // proportion to the number of fragments.
        AbstractLayoutBox f = getFirstFragment();
        while (f != null && f.getNextFragment() != null) {
            f = f.getNextFragment();
        }
        return f;
    }

    public LayoutBox getEdgeFragment(boolean rightEdge) {
        // An unsplit box is its own edge on both sides.
        if (isLineSplitted()) {
            return rightEdge ? getLastFragment() : this.getFirstFragment();
        }
        return this;
    }

    @Override
    public final BreakKind getBreakOptions() {
        return this.breakOptions;
    }

    @Override
    public final boolean hasBreakOptions() {
        return this.breakOptions != null;
    }

    /**
     * Sets whether the last whitespace character is removed from the text.
     *
     * @param removeLastWs
     */
    public void setRemoveLastWs(boolean removeLastWs) {
        setFlagValue(BoxFlag.REMOVE_LAST_WS, removeLastWs);
    }

    @Override
    public final boolean isRemoveLastWs() {
        return hasFlag(BoxFlag.REMOVE_LAST_WS);
    }

    /**
     * Sets whether a soft hyphen is removed from the text.
     *
     * @param removeSoftHyphen
     */
    public void setRemoveSoftHyphen(boolean removeSoftHyphen) {
        setFlagValue(BoxFlag.REMOVE_SOFT_HYPHEN, removeSoftHyphen);
    }

    @Override
    public boolean isRemoveSoftHyphen() {
        return hasFlag(BoxFlag.REMOVE_SOFT_HYPHEN);
    }

    /**
     * Specifies that a hyphenation string is appended to the text.
     */
    public void setAddHyphen(boolean addHyphen) {
        setFlagValue(BoxFlag.ADD_HYPHEN, addHyphen);
    }

    @Override
    public final boolean isAddHyphen() {
        return hasFlag(BoxFlag.ADD_HYPHEN);
    }

    @Override
    public final boolean hasBreakBefore3() {
        // With a renderer, a break before is allowed when the renderer is empty. Without one, the
        // white-space mode decides.
        return getRenderer() != null
                ? getRenderer().isEmpty()
                : allowsWrap();
    }

    @Override
    public final boolean hasBreakAfter3() {
        // With a renderer, its canBreak decides. Without one, the white-space mode decides, as for
        // hasBreakBefore3.
        return getRenderer() != null
                ? getRenderer().canBreak()
                : allowsWrap();
    }

    @Override
    public boolean startsAtWordBoundary() {
        return checkPrevBreak(false);
    }

    public boolean checkPrevBreak(boolean abort) {
        // The box checked is the one getPrecedingBox returns. Its parent is cast to InlineTextBox
        // when inline, and a parent that disallows wrapping forbids the break outright.
        com.dallator.xml.core.view.layout.LayoutBox prev = this.getPrecedingBox();
        if (prev != null) {
            com.dallator.xml.core.view.layout.LayoutBox parent = prev.getParent();
            if (parent.isInline() && !((InlineTextBox) parent).allowsWrap()) {
                return false;
            }
            return ((InlineTextBox) prev).hasBreakAfter3();
        }
        // With no such box and abort set, the adjacent inline box from findAdjacentInline decides.
        // Otherwise the box is treated as starting at a word boundary.
        if (abort) {
            InlineTextBox successor = findAdjacentInline();
            if (successor != null) {
                return successor.hasBreakAfter3();
            }
        }
        return true;
    }

    /**
     * Tries the sibling after the next twin first, then the first child of the parent's
     * next twin.
     */
    private InlineTextBox findAdjacentInline() {
        // Null when neither this box nor its parent has a next twin.
        if (hasNextTwin()) {
            return (InlineTextBox) ((InlineTextBox) getNextTwin()).getNextVisibleSibling();
        }
        if (getParent().hasNextTwin()) {
            return (InlineTextBox) getParent().getNextTwin().getFirstVisibleChild();
        }
        return null;
    }

    @Override
    public boolean isRenderable2() {
        // Text boxes render only with break options or non-empty text. For example, text "" with
        // null break options gives false.
        if (isEmpty()) {
            return false;
        }
        if (!isTextBox()) {
            return true;
        }
        return hasBreakOptions() || getText() != null
                && getText().length() > 0;
    }

    public final boolean isInLayoutOrder() {
        return getContextWhitespaceRules().isRemovableSpace(this);
    }

    @Override
    public final boolean hasPaintResult() {
        // Only generated-text boxes can have a paint result, namely when their generator holds
        // stored text.
        return isGeneratedText() ? ((ContentGenerator) getLayoutNode()).getStoredText() != null
                                 : false;
    }

    @Override
    public final void paintText(final float baseX, final float baseY, final float width) {
        // Generated content is laid out at the base point first, and the horizontal offset is then
        // set to baseX in every case.
        if (isGeneratedText()) {
            ((ContentGenerator) getLayoutNode()).layoutText(this, baseX, baseY, width);
        }
        setHorizontalOffset(baseX);
    }

    @Override
    public final boolean isEmptyBox() {
        return isEmpty();
    }

    public boolean isStartOfLine() {
        // A box with a previous twin defers to it. Otherwise the edge fragment of the previous in-flow
        // sibling decides, then the inline parent. With neither, the box starts a line.
        if (hasPrevTwin()) {
            return ((InlineTextBox) this.getPrevTwin2()).isStartOfLine();
        }
        com.dallator.xml.core.view.layout.LayoutBox inlinePrevious = getPrevVisibleSibling();
        if (inlinePrevious != null && inlinePrevious.isInFlow()) {
            InlineTextBox atom = (InlineTextBox) inlinePrevious;
            LayoutBox edge = atom.isLineSplitted() ? atom.getLastFragment() : atom;
            // A split sibling is judged by its last fragment and an unsplit one by itself. Break
            // options on that edge mark this box as starting a line.
            return edge.hasBreakOptions();
        }
        if (getParent().isInline()) {
            InlineTextBox atom = (InlineTextBox) getParent();
            return atom.isStartOfLine();
        }
        return true;
    }

    public boolean isEndOfLine() {
        // examine twin
        if (this.hasNextTwin()) {
            return ((InlineTextBox) this.getNextTwin()).isEndOfLine();
        }
        // examine follower
        com.dallator.xml.core.view.layout.LayoutBox inlineNext = this.getNextVisibleSibling();
        // Any following in-flow sibling means the line continues past this box.
        if (inlineNext != null && inlineNext.isInFlow()) {
            return false;
        }
        // examine parent if eligible
        if (this.getParent().isInline()) {
            InlineTextBox atom = (InlineTextBox) this.getParent();
            return atom.isEndOfLine();
        }
        // At a non-inline parent with no in-flow follower, the result is whether this box itself
        // is in flow.
        return this.isInFlow();
    }

    // Offset mapping

    public final boolean isBeforeEndOffset(int mapped) {
        // Compares against getEndOffset. For example, mapped 3 with an unsplit startOffset of 5
        // gives true.
        return mapped < getEndOffset();
    }

    public final int getEndOffset() {
        // An unsplit box answers its own startOffset, and a split box answers the start offset of
        // its first fragment.
        return !isLineSplitted() ? startOffset
                                  : getFirstFragment().getStartOffset();
    }

    public final boolean isAfterBreakOffset(int mapped) {
        return mapped > getBreakOffset();
    }

    private int getBreakOffset() {
        // The start offset of the last fragment, or of this box when unsplit, plus its span length
        // from the column manager. For example, start 10 and span 4 give 14, so
        // isAfterBreakOffset(15) is true and isAfterBreakOffset(14) is false.
        LayoutBox atom = isLineSplitted() ? getLastFragment() : this;
        return atom.getStartOffset()+getLayoutContext().getColumnManager().getSpanLength(atom);
    }

    public CssKeyword getVerticalAlign() {
        return verticalAlign;
    }

    final float getVerticalAlignOffset() {
        return verticalAlignOffset;
    }

    public com.dallator.xml.core.view.layout.LayoutBox getPrecedingBox() {
        // Each step takes the next visible sibling of the current box and then moves to its
        // parent. The walk stops at the first sibling found, or with null once the parent reached
        // is not inline.
        com.dallator.xml.core.view.layout.LayoutBox box = this;
        com.dallator.xml.core.view.layout.LayoutBox next;
        // walk up through inline parents until a following sibling is found
        do {
            next = box.getNextVisibleSibling();
            box = box.getParent();
        } while (next == null && box.isInline());
        return next;
    }

    public com.dallator.xml.core.view.layout.LayoutBox getPrecedingPaintBox() {
        // Mirrors getPrecedingBox with previous siblings: the first previous visible sibling found
        // while climbing through inline parents, or null.
        com.dallator.xml.core.view.layout.LayoutBox box = this;
        com.dallator.xml.core.view.layout.LayoutBox previous;
        // walk up through inline parents until a preceding sibling is found
        do {
            previous = box.getPrevVisibleSibling();
            box = box.getParent();
        } while (previous == null && box.isInline());
        return previous;
    }

    @Override
    public void setOrderIndex(int index) {
        this.orderIndex = index;
    }

    @Override
    public int getFragmentIndex() {
        return this.orderIndex;
    }

    public final boolean hasTextShadow() {
        return hasFlag(BoxFlag.HAS_TEXT_SHADOW);
    }

    @Override
    public BoxShadow getSelectionLayer() {
        // Returns null without a text shadow. Otherwise one BoxShadow is created per cache and
        // reused until applyStyles drops the cache.
        if (!hasTextShadow()) {
            return null;
        }
        ShadowCache table = ensurePaintCache();
        if (table.boxShadow == null) {
            table.boxShadow = new BoxShadow(this, this);
        }
        return table.boxShadow;
    }

    @Override
    public BoxShadowEffect getPaintGroupLayer(boolean inside) {
        // Inner and outer effects are created lazily in separate slots and reused, and both are
        // gated on hasBoxShadow.
        if (!hasBoxShadow()) {
            return null;
        }
        ShadowCache table = ensurePaintCache();
        if (inside) {
            if (table.innerShadow == null) {
                table.innerShadow = new BoxShadowEffect(this, inside);
            }
            return table.innerShadow;
        }
        if (table.outerShadow == null) {
            table.outerShadow = new BoxShadowEffect(this, inside);
        }
        return table.outerShadow;
    }

    @Override
    public void setCachedBitmap(Paintable cache) {
        // The bitmap is held through a SoftReference, so the garbage collector may clear it, and
        // getCachedImage then returns null.
        ensurePaintCache().boxCache = new SoftReference<Paintable>(cache);
    }

    @Override
    public Paintable getCachedImage() {
        ShadowCache table = findPaintCache();
        return table == null || table.boxCache == null ? null
                                                        : table.boxCache.get();
    }

    @Override
    public void setCachedBitmapVariant(Paintable cache,
                                       final boolean ltrVariant) {
        // The left-to-right variant goes into the innerCache slot and the other variant into
        // outerCache, and getCachedImageFor reads them the same way.
        if (ltrVariant) {
            ensurePaintCache().innerCache = new SoftReference<Paintable>(cache);
        } else {
            ensurePaintCache().outerCache = new SoftReference<Paintable>(cache);
        }
    }

    @Override
    public Paintable getCachedImageFor(boolean ltrVariant) {
        ShadowCache table = findPaintCache();
        if (table == null) {
            return null;
        }
        if (ltrVariant) {
            return table.innerCache == null ? null : table.innerCache.get();
        }
        return table.outerCache == null ? null : table.outerCache.get();
    }

    /**
     * Returns the paint cache of this box, creating it if needed.
     */
    private ShadowCache ensurePaintCache() {
        ShadowCache table = (ShadowCache) getProperty(LayoutDataKey.INLINE_PAINT_GROUP_DATA);
        // When no cache exists, a new ShadowCache is stored, and the value setProperty returns is
        // used as the result.
        return table != null ? table : setProperty(LayoutDataKey.INLINE_PAINT_GROUP_DATA, new ShadowCache());
    }

    private ShadowCache findPaintCache() {
        return (ShadowCache) getProperty(LayoutDataKey.INLINE_PAINT_GROUP_DATA);
    }

    @Override
    public void repaint() {
        // A split box invalidates the bounds of each fragment instead of repainting itself through
        // the base class.
        if (isLineSplitted()) {
            for (AbstractLayoutBox fragment = this.getFirstFragment(); fragment != null; fragment = fragment.getNextFragment()) {
                fragment.invalidateBounds();
            }
        } else {
            super.repaint();
        }
    }

    /** @return the nearest text box before this one inside the same line container, or null */
    public InlineTextBox getPreviousTextBox() {
        return findTextNeighbour(false);
    }

    /** @return the nearest text box after this one inside the same line container, or null */
    public InlineTextBox getNextTextBox() {
        return findTextNeighbour(true);
    }

    private InlineTextBox findTextNeighbour(boolean forward) {
        // Without a container found by findScrollBoxWithin(true) there is no neighbour.
        final com.dallator.xml.core.view.layout.LayoutBox container = findScrollBoxWithin(true);
        if (container == null) {
            return null;
        }
        final com.dallator.xml.core.view.layout.LayoutBox end = container.getNextAfterChildren();
        InlineTextBox previous = null;
        boolean passed = false;
        // Walks the container's descendants in order until the box after its children. Backward
        // returns the last InlineTextBox seen before this box, and forward returns the first one
        // after it. If this box is never reached, both directions give null.
        for (com.dallator.xml.core.view.layout.LayoutBox b = container.getFirstChild(); b != null && b != end; b = b.getNextDescendant()) {
            if (b == this) {
                if (!forward) {
                    return previous;
                }
                passed = true;
            } else if (b instanceof InlineTextBox) {
                if (passed) {
                    return (InlineTextBox) b;
                }
                previous = (InlineTextBox) b;
            }
        }
        return null;
    }
}
