/*
 * Builds and places list-item markers for the layout engine. computeMarkerValue turns an element's
 * list-style-image or list-style-type into a CSS content value: either an image followed by a
 * space string, or a counter(list-item, style) call wrapped in the counter style's prefix and
 * suffix. markerKindOf reports which of those sources applies. The find methods walk the box tree
 * to the marker root of a block container, entering the first column of a multi-column container,
 * and back up to the block that owns a marker. positionMarker, markerExtent, computeExtent and
 * alignMarker then size the marker and offset it so that it sits beside its item with its baseline
 * on the item's first baseline.
 */
package com.dallator.xml.core.view.liststyle;

import com.dallator.css.CssFunction;
import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.declarations.CascadedStyle;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.css.dom.declarations.ValueFactoryImpl;
import com.dallator.xml.core.model.style.CSSStyledDocument;
import com.dallator.xml.core.view.b.column.ColumnBox;
import com.dallator.xml.core.view.counterstyle.CounterStyle;
import com.dallator.xml.core.view.counterstyle.CounterStyles;
import com.dallator.xml.core.view.decoration.Marker;
import com.dallator.xml.core.view.floating.FloatMargins;
import com.dallator.xml.core.view.inline.BlockBox;
import com.dallator.xml.core.view.inline.InlineTextBox;
import com.dallator.xml.core.view.inline.LineBox;
import com.dallator.xml.core.view.layout.BoxContextHolder;
import com.dallator.xml.core.view.layout.FlexAlignmentResolver;
import com.dallator.xml.core.view.layout.GeneratedContent;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.LengthValue;
import com.dallator.xml.core.view.layout.ViewRoot;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * <p/>
 * Layout of list item markers.
 * <p/>
 */
public final class ListItemLayout extends BoxContextHolder
{

    /**
     * Counter name placed first in every generated counter() call, so list-style-type markers
     * always count the list-item counter.
     */
    public static final String LIST_ITEM_VALUE = "list-item";
    /**
     * Appended after image markers, and measured so imageMarkerOffset can subtract its width.
     */
    public static final String SPACE = " ";

    public static final double SIDE_GAP_A = 0.025;

    /**
     * The WIDTH and SCALE constants are returned by scaleFactorA and scaleFactorB, where SCALE is
     * the arrow value and WIDTH serves every other symbol; typeMarkerOffset multiplies the
     * scaleFactorB result by the font size.
     */
    public static final double SYMBOL_WIDTH_A = 0.71;
    public static final double SYMBOL_WIDTH_B = 0.95;
    /**
     * IMAGE_OFFSET_A and IMAGE_OFFSET_B are the non-arrow results of scaleFactorC and
     * scaleFactorD, and ARROW_RATIO and ZERO_OFFSET are their arrow results.
     */
    public static final double IMAGE_OFFSET_A = 1.0 / 3;
    public static final double IMAGE_OFFSET_B = 1.0 / 9;

    public static final double SYMBOL_SCALE_A = 0.63;
    public static final double SYMBOL_SCALE_B = 0.88;
    public static final double ARROW_RATIO = 0.48148148148148145;
    public static final double ZERO_OFFSET = 0.0;

    /**
     * Multiplied by the font size in imageMarkerOffset; for example, an 18px font gives 18 ×
     * 0.39444… = 7.1px before the space width is subtracted.
     */
    public static final double IMAGE_MARKER_OFFSET = 0.3944444444444445;

    /**
     * Source of a marker's content. markerKindOf tests the sources in declaration order and
     * returns the first that applies, and markerOffset picks its offset rule from the result.
     */
    public enum MarkerKind
    {
        CONTENT,
        LIST_STYLE_IMAGE,
        LIST_STYLE_TYPE;
    }

    /**
     * When false, needsSymbolMarker answers false and markerOffset returns 0, so markers get no
     * computed margin.
     */
    private boolean enabled = true;
    /**
     * Gates the float-margin correction in computeAlignX; it starts as false.
     */
    private boolean outsideAdjust = false;

    public ListItemLayout(ViewRoot layoutContext)
    {
        super(layoutContext);
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    /**
     * <p/>
     * A 'normal' list-style-image of a marker item is taken from its marker root.
     */
    public ComputedValue inheritedListImage(LayoutBox layoutBox, ComputedValue listStyleImage)
    {
        // Only a marker item whose own value is 'normal' borrows. For any other box or value the
        // result is null, not the value that was passed in.
        if (!layoutBox.isMarkerItem() || !listStyleImage.isIdentValue(CssKeyword.NORMAL))
            return null;
        final LayoutBox markerRoot = layoutBox.getMarkerRootOfItem();
        if (markerRoot == null)
            return null;
        // The root's value is returned only if it is a URI or gradient; 'none' or any other kind
        // gives null.
        listStyleImage = markerRoot.getCssValue(CssProperty.LIST_STYLE_IMAGE);
        return isImageValue(listStyleImage) ? listStyleImage : null;
    }

    /**
     * <p/>
     * Compute the marker content value from the list style of the given element.
     */
    public ComputedValue computeMarkerValue(Element element)
    {
        // A null element yields no content at all.
        if (element == null)
            return null;
        final CSSStyledDocument context = getLayoutContext();
        final CascadedStyle style = context.getComputedStyle2(element);
        // List image?
        ComputedValue imageValue = style.getValue(CssProperty.LIST_STYLE_IMAGE);
        // An image takes precedence: a URI or gradient produces the two-item list of the image and
        // " ", and list-style-type is never read.
        if (isImageValue(imageValue))
            return wrapImage(imageValue, context.getValueContext());
        // List ident or string?
        imageValue = style.getValue(CssProperty.LIST_STYLE_TYPE);
        // A missing type or 'none' means the element has no marker content.
        if ((imageValue == null) || imageValue.isIdentValue(CssKeyword.NONE))
            return null;
        // A string type is used verbatim as the content, with no counter, prefix or suffix added.
        if (imageValue.isString())
            return imageValue;
        if (imageValue.isIdent())
        {
            // A named style is looked up in the registry. An unknown name skips this block and
            // reaches the final null.
            final CounterStyle counterFormat = getCounterStyleRegistry().resolveStyle(imageValue.getStringValue());
            if (counterFormat != null)
            {
                ComputedValue styleValue = style.getValueFactory().createCustomIdent(counterFormat.getName());
                // For a resolved style with an empty prefix and the suffix ". ", the result is the
                // list counter(list-item, name) followed by the string ". ". The name used is the
                // one the registry reports, not the raw ident text.
                return buildCounterContent(counterFormat.getPrefix(), styleValue, counterFormat.getSuffix());
            }
        }
        else if (imageValue.isFunction(CssFunction.SYMBOLS))
        {
            // A parseable symbols() becomes an anonymous style whose rebuilt symbols() value goes
            // inside counter(), framed by that style's prefix and suffix.
            final CounterStyle symbolsFormat = getCounterStyleRegistry().parseSymbols(imageValue);
            if (symbolsFormat != null)
            {
                ComputedValue styleValue = buildSymbolsValue(symbolsFormat);
                return buildCounterContent(symbolsFormat.getPrefix(), styleValue, symbolsFormat.getSuffix());
            }
            else // malformed symbols() default to decimal
            {
                // The decimal keyword is paired with the prefix and suffix of
                // CounterStyles.digits, so the fallback is formatted like that style.
                ComputedValue styleValue = style.getValueFactory().createIdent(CssKeyword.DECIMAL);
                return buildCounterContent(CounterStyles.digits.getPrefix(), styleValue, CounterStyles.digits.getSuffix());
            }
        }
        // Reached for any other value kind, and for an ident that the registry cannot resolve.
        return null;
    }

    private ComputedValue wrapImage(ComputedValue imageValue, ValueFactoryImpl valueFactory)
    {
        // Tags the pair with list-style-image. The trailing space is the one whose measured width
        // imageMarkerOffset removes from the offset.
        return valueFactory.createValueList(new ComputedValue[] { imageValue, valueFactory.createString(SPACE) }, false, CssProperty.LIST_STYLE_IMAGE);
    }

    // list-style-type -> content
    private ComputedValue buildCounterContent(String prefix, ComputedValue typeValue, String suffix)
    {
        // An absent or empty type yields null instead of a counter() call without a style.
        if ((typeValue == null) || typeValue.isEmpty())
            return null;
        final List<ComputedValue> contentValues = new ArrayList<>();
        final ValueFactoryImpl valueFactory = getCssEngine();
        // Empty or null prefixes and suffixes are skipped, so the list holds one to three items in
        // the order prefix, counter(list-item, type), suffix.
        if ((prefix != null) && !prefix.isEmpty())
            contentValues.add(valueFactory.createString(prefix));
        ComputedValue counterArgs = valueFactory.createValueList(new ComputedValue[] { valueFactory.createCustomIdent(LIST_ITEM_VALUE), typeValue },
                true, CssFunction.COUNTER);
        contentValues.add(valueFactory.createFunction(CssFunction.COUNTER, counterArgs));
        if ((suffix != null) && !suffix.isEmpty())
            contentValues.add(valueFactory.createString(suffix));
        return valueFactory.createValueList(contentValues.toArray(new ComputedValue[contentValues.size()]), false, CssProperty.CONTENT);
    }

    // symbols() -> symbols value
    private ComputedValue buildSymbolsValue(CounterStyle counterFormat)
    {
        final List<ComputedValue> symbolValues = new ArrayList<>();
        final ValueFactoryImpl valueFactory = getCssEngine();
        // The first item is the CSS keyword of the style's algorithm. The symbols follow as
        // strings in index order, giving symbols(<algorithm> "s0" "s1" …).
        symbolValues.add(valueFactory.createIdent(counterFormat.getAlgorithmType().getCssType()));
        final int symbolCount = counterFormat.getSymbolCount();
        for (int i = 0; i < symbolCount; i++)
            symbolValues.add(valueFactory.createString(counterFormat.getSymbol(i)));
        return valueFactory.createFunction(CssFunction.SYMBOLS, valueFactory.createValueList(symbolValues.toArray(new ComputedValue[symbolValues.size()]),
                false, CssFunction.SYMBOLS));
    }

    public static boolean isImageValue(ComputedValue value)
    {
        // Null and 'none' are rejected; only URI and gradient values count as images.
        return (value != null) && !value.isIdentValue(CssKeyword.NONE) && (value.isURI() || value.isGradient());
    }

    public static boolean isTypeValue(ComputedValue value)
    {
        // 'none' is an ident, so it is excluded explicitly before idents, strings and symbols()
        // are accepted.
        return (value != null) && !value.isIdentValue(CssKeyword.NONE) && (value.isIdent() || value.isString() || value.isFunction(CssFunction.SYMBOLS));
    }

    /**
     * <p/>
     * Finds the marker root of a block container, looking into the first column of multi-column containers.
     */
    public LayoutBox findMarkerOwner(LayoutBox parent)
    {
        // Only block containers can own a marker root.
        if (parent == null || !parent.isBlockContainer())
            return null;
        if (!parent.isMultiColumn())
            return findMarkerSource(parent);
        // In a multi-column container the search starts at the first box inside the first column.
        // An empty container yields null.
        final ColumnBox child = (ColumnBox) parent.getFirstChild();
        return (child != null) ? findMarkerSource(child.getFirstChildBox()) : null;
    }

    /**
     * <p/>
     * @return the marker block of the given box, or NULL
     */
    public BlockBox findMarkerBox(LayoutBox parent)
    {
        // Both conditions must hold: the parent reports a marker box, and the found root is a
        // marker root block. Inline marker roots give null.
        if (parent == null || !parent.hasMarkerBox())
            return null;
        final LayoutBox markerBox = findMarkerSource(parent);
        if ((markerBox == null) || !markerBox.isMarkerRootBlock())
            return null;
        return (BlockBox) markerBox;
    }

    /**
     * @return the marker root of the given (parent) block, or NULL
     */
    private LayoutBox findMarkerSource(LayoutBox parent)
    {
        if (parent == null)
            return null;
        // With block children, the root is the first child, or the first child of a first child
        // that is a stacking context holding inline content. With inline children, the root is the
        // parent's own first child.
        if (parent.hasBlockChildren())
        {
            final LayoutBox child = parent.getFirstChild();
            if (child != null)
            {
                if (child.isMarkerRoot())
                    return child;
                if (child.isStackingContext() && child.hasInlineChildren())
                    return findMarkerTarget(child);
            }
        }
        else if (parent.hasInlineChildren())
            return findMarkerTarget(parent);
        return null;
    }

    /**
     * @return the first child of the given box if it is a marker root, or NULL
     */
    private LayoutBox findMarkerTarget(LayoutBox containerChild)
    {
        // Only the first child is tested; a marker root placed later among the children is not
        // found.
        final LayoutBox child = containerChild.getFirstChild();
        return ((child != null) && child.isMarkerRoot()) ? child : null;
    }

    /**
     * Used to position the marker
     */
    public LayoutBox findMarkerNeighbor(LayoutBox markerBox)
    {
        // Walks up from a marker root to the block container whose metrics position it. That is
        // the direct parent when the parent is a block container; otherwise the walk passes
        // through an inline stacking-context parent or a content container, then a column, to the
        // multi-column block.
        if ((markerBox == null) || !markerBox.isMarkerRoot())
            return null;
        final LayoutBox parent = markerBox.getParent();
        if (parent == null)
            return null;
        if (parent.isBlockContainer())
            return parent;
        LayoutBox containerBox = null;
        if (markerBox.isInline())
        {
            // An inline marker must sit inside a stacking context. Any other inline parent gives
            // no neighbor.
            if (!parent.isStackingContext())
                return null;
            containerBox = parent.getParent();
            if (containerBox == null)
                return null;
            if (containerBox.isBlockContainer())
                return containerBox;
        }
        else
            containerBox = parent;
        // Outside a direct block container, only the chain content container, column, block
        // container is accepted, and that block container is returned.
        if (!containerBox.isContentContainer())
            return null;
        final LayoutBox boxParent = containerBox.getParent();
        if ((boxParent == null) || !boxParent.isColumn())
            return null;
        final LayoutBox columnParent = boxParent.getParent();
        return ((columnParent != null) && columnParent.isBlockContainer()) ? columnParent : null;
    }

    /**
     * <p/>
     * Locates the marker box of an anonymous box in the normal flow.
     */
    private BlockBox findMarkerBoxForLayout(LayoutBox anonBox)
    {
        // Only anonymous, normal-flow boxes with inline content and no ::marker pseudo element
        // qualify; everything else has no marker to measure here.
        if ((anonBox == null) || !anonBox.hasInlineChildren() || !anonBox.isAnonymous() || !anonBox.isNormalFlow() || anonBox.hasMarkerPseudoElement())
            return null;
        BlockBox markerBox = null;
        // An anonymous block container looks for the marker root block at its own first child. Any
        // other anonymous box uses its nearest preceding sibling that is neither absolutely
        // positioned nor floated, and only when its parent holds block children.
        if (anonBox.isBlockContainer())
        {
            final LayoutBox child = findMarkerTarget(anonBox);
            if (child != null && child.isMarkerRootBlock())
                markerBox = (BlockBox) child;
        }
        else
        {
            final LayoutBox container = anonBox.getParent();
            if ((container != null) && container.hasBlockChildren())
            {
                final LayoutBox child = anonBox.findPrevSibling(k -> !k.isAbsolutelyPositioned() && !k.isFloated());
                if ((child != null) && child.isMarkerRootBlock())
                    markerBox = (BlockBox) child;
            }
        }
        return markerBox;
    }

    public boolean hasMarkerText(BlockBox markerBox)
    {
        if ((markerBox == null) || !markerBox.isMarkerRootBlock())
            return false;
        // The variable named child holds the marker's parent. The result is true only when that
        // parent is a block container that itself reports a marker box.
        final LayoutBox child = markerBox.getParent();
        return (child != null) && child.isBlockContainer() && child.hasMarkerBox();
    }

    public MarkerKind markerKindOf(LayoutBox markerRoot, Element element)
    {
        if ((markerRoot == null) || !markerRoot.isMarkerRoot())
            return null;
        // A content value other than 'normal' on the root wins before the element is consulted.
        // For example, content 'normal', list-style-image 'none' and list-style-type 'disc' give
        // LIST_STYLE_TYPE, and nothing applicable gives null.
        if (!markerRoot.getCssValue(CssProperty.CONTENT).isIdentValue(CssKeyword.NORMAL))
            return MarkerKind.CONTENT;
        if (element == null)
            return null;
        final CascadedStyle style = getLayoutContext().getComputedStyle2(element);
        if (style == null)
            return null;
        ComputedValue value = style.getValue(CssProperty.LIST_STYLE_IMAGE);
        if (isImageValue(value))
            return MarkerKind.LIST_STYLE_IMAGE;
        value = style.getValue(CssProperty.LIST_STYLE_TYPE);
        if (isTypeValue(value))
            return MarkerKind.LIST_STYLE_TYPE;
        return null;
    }

    public CounterStyle counterStyleOf(LayoutBox container)
    {
        if ((container == null) || !container.isBlockContainer())
            return null;
        final ComputedValue listStyleType = container.getCssValue(CssProperty.LIST_STYLE_TYPE);
        // Only an ident resolves. String and symbols() types give null, so those markers never get
        // a symbol offset.
        if (!listStyleType.isIdent())
            return null;
        return getCounterStyleRegistry().resolveStyle(listStyleType.getStringValue());
    }

    public boolean needsSymbolMarker(LayoutBox textBox)
    {
        // The result is true only when the layout is enabled, the box has a ::marker pseudo
        // element, its root's kind is LIST_STYLE_TYPE, and the item's counter style maps to a
        // SymbolMarker.
        if ((textBox == null) || !textBox.hasMarkerPseudoElement() || !isEnabled())
            return false;
        final LayoutBox markerRoot = textBox.getMarkerRootOrItem();
        if (markerRoot == null)
            return false;
        if (markerRoot.getListItemMarkerType() != MarkerKind.LIST_STYLE_TYPE)
            return false;
        final CounterStyle style = counterStyleOf(markerRoot.getMarkerItemOfRoot());
        if (style == null)
            return false;
        return SymbolMarker.fromSymbol(style, markerRoot.isDirectionLtr()) != null;
    }

    /**
     * @return whether the ::marker box stands outside its list item (list-style-position outside,
     * for a footnote item only with footnote-display block)
     */
    public boolean isOutsideMarker(LayoutBox marker)
    {
        return GeneratedContent.isMarkerOutside(marker.getPseudoCombination(), marker.getBoxInfo());
    }

    public void positionMarker(LayoutBox marker)
    {
        // The offset becomes the margin on the side that faces the item: right in left-to-right
        // text, left otherwise. A zero offset still writes an explicit 0px margin.
        final float offset = markerOffset(marker);
        final LengthValue cssValue = getLengthFactory().ofPixels(offset);
        if (marker.isDirectionLtr())
            marker.setMarginRight(cssValue);
        else
            marker.setMarginLeft(cssValue);
    }

    private float markerOffset(LayoutBox layoutBox)
    {
        // Non-marker boxes, a disabled layout, a missing root, CONTENT markers and unknown kinds
        // all get 0; image and type markers each use their own formula.
        if (!layoutBox.isMarkerItem() || !isEnabled())
            return 0.0F;
        final LayoutBox markerRoot = layoutBox.getMarkerRootForItem();
        if (markerRoot == null)
            return 0.0F;
        final MarkerKind markerType = markerRoot.getListItemMarkerType();
        if (markerType == MarkerKind.CONTENT)
            return 0.0F;
        if (markerType == MarkerKind.LIST_STYLE_IMAGE)
            return imageMarkerOffset(layoutBox);
        if (markerType == MarkerKind.LIST_STYLE_TYPE)
            return typeMarkerOffset(layoutBox);
        return 0.0F;
    }

    private float imageMarkerOffset(LayoutBox marker)
    {
        // Only generated-text markers are offset. For an 18px font and a 5px space, the result is
        // 7.1 − 5 = 2.1px, and a wide space can make it negative.
        if (!marker.isGeneratedText())
            return 0.0F;
        final double spaceWidth = marker.getTextMetricsOrCreate().getTextWidth(SPACE);
        return (float) ((marker.getFontMetrics().getSize() * IMAGE_MARKER_OFFSET) - spaceWidth);
    }

    private float typeMarkerOffset(LayoutBox marker)
    {
        if (!marker.isGeneratedText())
            return 0.0F;
        // Only counter styles that map to a SymbolMarker get an offset. For a 20px disc marker
        // whose symbol and suffix measure 9px, the result is 20 × 0.95 − 9 = 10px, and for an
        // arrow it is 20 × 0.88 − 9 = 8.6px.
        final CounterStyle style = counterStyleOf(marker.getMarkerRootOfItem());
        if (style == null)
            return 0.0F;
        final boolean rtl = marker.isDirectionLtr();
        final SymbolMarker symbol = SymbolMarker.fromSymbol(style, rtl);
        if (symbol == null)
            return 0.0F;
        final String prefix = style.getSymbolText(0, rtl);
        // A null symbol text counts as empty, so only the suffix is measured.
        final String markerText = ((prefix != null) ? prefix : "") + style.getSuffix();
        final double textWidth = marker.getTextMetricsOrCreate().getTextWidth(markerText);
        final double scale = scaleFactorB(symbol);
        return (float) ((marker.getFontMetrics().getSize() * scale) - textWidth);
    }

    /**
     * <p/>
     * Symbol marker scale factors, with separate values for the arrow markers.
     */
    public static double scaleFactorA(Marker.MarkerKind markerKind)
    {
        // The three arrows share one factor, and the default branch covers every other marker
        // kind.
        switch (markerKind)
        {
            case ARROW_LEFT:
            case ARROW_RIGHT:
            case ARROW_DOWN:
                return SYMBOL_SCALE_A;
            default:
                break;
        }
        return SYMBOL_WIDTH_A;
    }

    /**
     * This is the variant that typeMarkerOffset uses. It has the same arrow and default split,
     * keyed by SymbolMarker.
     */
    public static double scaleFactorB(SymbolMarker markerKind)
    {
        switch (markerKind)
        {
            case ARROW_LEFT:
            case ARROW_RIGHT:
            case ARROW_DOWN:
                return SYMBOL_SCALE_B;
            default:
                break;
        }
        return SYMBOL_WIDTH_B;
    }

    /**
     * Arrows get ARROW_RATIO; every other kind gets IMAGE_OFFSET_A.
     */
    public static double scaleFactorC(Marker.MarkerKind markerKind)
    {
        switch (markerKind)
        {
            case ARROW_LEFT:
            case ARROW_RIGHT:
            case ARROW_DOWN:
                return ARROW_RATIO;
            default:
                break;
        }
        return IMAGE_OFFSET_A;
    }

    /**
     * Arrows get no offset; every other kind gets IMAGE_OFFSET_B.
     */
    public static double scaleFactorD(Marker.MarkerKind markerKind)
    {
        switch (markerKind)
        {
            case ARROW_LEFT:
            case ARROW_RIGHT:
            case ARROW_DOWN:
                return ZERO_OFFSET;
            default:
                break;
        }
        return IMAGE_OFFSET_B;
    }

    public BlockBox placeMarker(LayoutBox containerBox, float middleOffset)
    {
        // The marker root block is laid out with middleOffset as the first position and 0 as the
        // second. When there is no marker, nothing is laid out and null is returned.
        LayoutBox markerBox = findMarkerBox(containerBox);
        if (markerBox != null)
        {
            getLayoutEngine().layoutBox(markerBox, middleOffset, 0.0F);
        }
        return (BlockBox) markerBox;
    }

    public float markerExtent(LayoutBox containerBox)
    {
        // The reserved height is the larger of the marker's line height and its tallest non-text
        // inline box. For non-block containers, the container's outer start height is then
        // subtracted and the result is clamped at 0. For example, line height 20, an image of 24
        // and a start height of 6 give 18.
        final BlockBox markerBox = findMarkerBoxForLayout(containerBox);
        if ((markerBox == null) || !hasMarkerText(markerBox))
            return 0;
        float markerHeight = markerBox.getTextMetricsOrCreate().getLineHeight();
        markerHeight = Math.max(markerHeight, outsideHeight(markerBox));
        if (!containerBox.isBlockContainer())
            markerHeight = Math.max(0, markerHeight - containerBox.getOuterHeightStart());
        return markerHeight;
    }

    private float outsideHeight(BlockBox markerBox)
    {
        // Walks the fragments of the edge line selected by getEdge(true) and keeps the tallest
        // owner that is not text, such as an image. A line holding only text gives 0, and so does
        // a marker without inline lines.
        float textHeight = 0.0F;
        if (markerBox.hasInlineChildren())
        {
            final LineBox markerLine = markerBox.getInlineFormattingData().getEdge(true);
            if (markerLine != null)
            {
                com.dallator.xml.core.view.inline.LayoutBox fragment = markerLine.getFirstBox();
                while (fragment != null)
                {
                    final InlineTextBox inlineTextBox = fragment.getOwner();
                    if (!inlineTextBox.isTextType()) // text boxes do not contribute
                        textHeight = Math.max(textHeight, inlineTextBox.getOuterHeight());
                    fragment = fragment.getNextLogicalBox();
                }
                return textHeight;
            }
        }
        return 0.0F;
    }

    public float computeExtent(LayoutBox markerBox, LayoutBox containerBox, boolean outside)
    {
        // The container's outer height minus the marker's vertical padding, clamped at 0; for
        // example, 30 − 4 − 4 = 22. An outside marker is raised to at least one line height of the
        // item, or of the marker when there is no item, so a line height of 24 gives 24.
        float contentExtent = Math.max(0.0F, containerBox.getOuterHeight() - markerBox.getPaddingTop() - markerBox.getPaddingBottom());
        if (outside)
        {
            final LayoutBox itemBox = containerBox.getMarkerItemOfRoot();
            contentExtent = Math.max(contentExtent, (itemBox != null ? itemBox : markerBox).getTextMetricsOrCreate().getLineHeight());
        }
        return contentExtent;
    }

    public void alignMarker(BlockBox markerBox, LayoutBox containerBox)
    {
        // Both offsets are measured against the marker's item, and the containerBox argument is
        // not read.
        final LayoutBox itemBox = markerBox.getMarkerItemOfRoot();
        final float offsetX = computeAlignX(markerBox, itemBox);
        final float offsetY = computeAlignY(markerBox, itemBox);
        markerBox.setOffsets(offsetX, offsetY);
    }

    /**
     * <p/>
     * Horizontal offset of the marker: before the item in left-to-right mode, after it otherwise.
     */
    private float computeAlignX(BlockBox markerBox, LayoutBox itemBox)
    {
        // In left-to-right text, the marker's whole margin box ends at the item's content edge: a
        // 16px marker with 20px padding and no margin gets −36. Otherwise it starts just past the
        // item's content width, right padding and after-margin.
        if ((markerBox != null) && (itemBox != null))
        {
            final boolean ltrParent = resolveDirectionLtr(itemBox);
            float offsetX;
            if (ltrParent) // left-to-right
                offsetX = -markerBox.getMarginBoxWidth() - itemBox.getPaddingLeft() - itemBox.getBeforeMargin();
            else
                // right-to-left
                offsetX = itemBox.getContentWidth() + itemBox.getPaddingRight() + itemBox.getAfterMargin();
            // adjust by the float margins
            if (outsideAdjust)
            {
                FloatMargins floatMargins = null;
                final FlexAlignmentResolver.BaselineSource baseline = getFlexAlignmentResolver().findBaselineSource(itemBox, true);
                if ((baseline != null) && (baseline.lineBox != null))
                    floatMargins = baseline.lineBox.getFloatBox();
                else
                    floatMargins = itemBox.getOrCreateFloatFormatter().computeClearanceOf(itemBox, 0.0F, itemBox.getTextMetricsOrCreate().getLineHeight());
                if (floatMargins != null)
                {
                    if (ltrParent)
                        offsetX += floatMargins.getLeft();
                    else
                        offsetX -= floatMargins.getTop();
                }
            }
            return offsetX;
        }
        return 0.0F;
    }

    private float computeAlignY(BlockBox markerBox, LayoutBox itemBox)
    {
        // Places the marker so its baseline lands on the item's first baseline: an item baseline
        // of 15 and a marker baseline of 12 give 3. A missing box gives 0.
        return ((markerBox != null) && (itemBox != null)) ? computeLineOffset(itemBox, markerBox) - markerBaseline(markerBox) : 0.0F;
    }

    /**
     * @return TRUE if the marker of the given box is laid out left-to-right
     */
    private boolean resolveDirectionLtr(LayoutBox layoutBox)
    {
        // When the marker side follows the parent, the parent's direction decides; without a
        // parent, the box's own direction is used.
        if (!layoutBox.isMarkerSideMatchParent())
            return layoutBox.isDirectionLtr();
        final LayoutBox containerBox = layoutBox.getParent();
        return (containerBox != null) ? containerBox.isDirectionLtr() : layoutBox.isDirectionLtr();
    }

    private float computeLineOffset(LayoutBox layoutBox, BlockBox markerBox)
    {
        float offsetY = 0.0F;
        // A multi-column item uses the first column's baseline plus that column's vertical offset.
        // When there is no column, the offset stays 0.
        if (layoutBox.isMultiColumn())
        {
            final ColumnBox columnBox = (ColumnBox) layoutBox.getFirstChild();
            if (columnBox != null)
                offsetY = getFlexAlignmentResolver().getBaselinePosition(columnBox) + columnBox.getVerticalOffset();
        }
        else if (layoutBox.hasInlineChildren())
        {
            // For inline content, the first line box's baseline is used. Without lines, the leading
            // is used.
            final LineBox firstLine = layoutBox.getInlineFormattingData().getFirstBox();
            if (firstLine != null)
                offsetY = firstLine.getYPos() + firstLine.getBaseline();
            else
                offsetY = computeLeading(layoutBox);
        }
        else
        {
            // In-flow children without content that are not replaced elements are skipped, as are
            // break pseudo boxes, so the baseline comes from the first child that shows something.
            // Tables and grids use their margin-box offset instead of a baseline.
            final LayoutBox child = layoutBox.findFirstChild(k -> k.isNormalFlow() && !k.hasBreakPseudo() && (k.hasChildren() || k.isReplacedElement()));
            if (child != null)
            {
                if (child.isTableWrapper() || child.isGridContainer())
                    offsetY = getFlexAlignmentResolver().getMarginBoxOffset(child) + child.getVerticalOffset();
                else
                    offsetY = getFlexAlignmentResolver().getBaselinePosition(child) + child.getVerticalOffset();
            }
            else
                offsetY = computeLeading(layoutBox);
        }
        return offsetY;
    }

    /**
     * <p/>
     * @return the text height of the marker's neighbor, or the marker baseline if that is larger and the marker has text
     */
    public float computeLeading(LayoutBox layoutBox)
    {
        // Starts from the line height of the block that owns this box's marker, or 0 when there is
        // none. When the marker has text, the result is raised to at least the marker's baseline.
        BlockBox markerBox = findMarkerBox(layoutBox);
        LayoutBox neighborBox = findMarkerNeighbor(markerBox);
        float lineHeight = (neighborBox != null) ? neighborBox.getTextMetricsOrCreate().getLineHeight() : 0;
        if (hasMarkerText(markerBox))
        {
            final float baseline = (markerBox != null) ? markerBaseline(markerBox) : 0;
            lineHeight = Math.max(lineHeight, baseline);
        }
        return lineHeight;
    }

    private float markerBaseline(BlockBox markerBox)
    {
        return getFlexAlignmentResolver().getBaselinePosition(markerBox);
    }

    public String markerText(LayoutBox markerRoot)
    {
        // Non-root boxes give "". A root that is itself an item gives its own text, a root with at
        // most one child gives that child's text, and otherwise the text of every child is joined
        // in sibling order.
        if (!markerRoot.isMarkerRoot())
            return "";
        if (markerRoot.isMarkerItem())
            return textOf(markerRoot);
        if (markerRoot.getChildCount() <= 1)
            return textOf(markerRoot.getFirstChild());
        // else append
        final StringBuilder buffer = new StringBuilder();
        for (LayoutBox child = markerRoot.getFirstChild(); child != null; child = child.getNextSibling())
            buffer.append(textOf(child));
        return buffer.toString();
    }

    private String textOf(LayoutBox markerItem)
    {
        // Only text-type marker items with pseudo content contribute. Every other box gives "", so
        // joining in markerText skips it.
        if ((markerItem == null) || !markerItem.isMarkerItem() || !markerItem.isTextType() || !markerItem.hasPseudoContent())
            return "";
        final String text = markerItem.getPseudoContent().getText();
        return (text != null) ? text : "";
    }

}
