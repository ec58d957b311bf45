package com.dallator.xml.core.view.css;

import com.dallator.css.CSSPropertyConstantsUtil;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.PropertyInterface;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.util.ArrayConstants;
import com.dallator.util.css.CssValueUtil;
import com.dallator.util.stylesheet.property.ReplacedElementResolver;
import com.dallator.util.dom.LazyRange;
import com.dallator.xml.core.model.style.StyleResolver;
import com.dallator.xml.core.view.UpdateLevel;
import com.dallator.xml.core.view.css.block.BaseFormatter;
import com.dallator.xml.core.view.css.block.FormatterFactory;
import com.dallator.xml.core.view.css.border.BorderPainter;
import com.dallator.xml.core.view.css.boxes.ColumnBox;
import com.dallator.xml.core.view.css.boxgroup.BoxGroupMember;
import com.dallator.xml.core.view.css.context.StyleContext;
import com.dallator.xml.core.view.css.font.FontResolver;
import com.dallator.xml.core.view.css.layout.TextStyle;
import com.dallator.xml.core.view.css.replacedelement.ReplacedElementStyle;
import com.dallator.xml.core.view.css.scope.ScopeRegistry;
import com.dallator.xml.replacedElements.ReplacedElement;
import java.awt.Cursor;
import java.awt.Rectangle;
import java.util.Set;
import org.w3c.dom.Node;

public abstract class BlockBox implements Comparable<BlockBox> {

    private final int boxId;
    private Object[] cachedValues = ArrayConstants.EMPTY_OBJECTS;
    private float[] floatBuffer = ArrayConstants.EMPTY_FLOATS;
    private long flagBits = BoxFlag.DEFAULT_FLAGS;
    Node node;
    private int index = -1;
    private LazyRange boxRange;
    private ViewRoot viewRoot;
    private BlockBox parent;
    private BlockBox firstChild;
    private BlockBox nextSibling;
    private BlockBox previousSibling;
    private BlockBox lastChildBox;
    private BlockBox captionedBox;
    private NodePair layoutContext;
    private int childCount;
    private int cachedIndex = -1;
    private UpdateLevel styleState = UpdateLevel.NEED_STYLE;
    private ComputedCSSStyleDeclaration computedStyle;
    private short[] pendingStates;
    StyleContext styleContext;
    private short containingBlockMode = 335;
    private WritingMode writingMode = WritingMode.HORIZONTAL_TB;
    private int multiColumnCount;
    private short cachedFlagsA;
    private short unicodeBidi;
    private int flowIndex;
    private short clearValue = 330;
    private short boxSizing = -1;
    private short breakAfterRaw = -1;
    private short displayValue;
    private short breakInside;
    private short breakBefore;
    private float contentHeight;
    private float marginBottom;
    private float marginTop;
    private float borderLeftWidth;
    private float topBorderWidth;
    private float baselineValue;
    private float contentWidth;
    private float cachedHeight;
    private float cachedActualHeight;
    private float marginLeft;
    private float borderBottomWidth;
    private float marginRight;
    private BaseFormatter formatter;
    private short visibility;
    private int layoutFlags;
    private Set<BoxGroupMember> groups;
    private FontResolver fontData;
    private BorderPainter border;
    private TextStyle textData;
    private Cursor cursor;
    private final Rectangle bounds = new Rectangle();
    private ScopeRegistry scopeData;
    private int index2;

    /**
     * Creates a new instance with the specified parameters and registers this instance in the provided
     * {@code ViewRoot}, if one is given.
     */
    public BlockBox(Node node, ViewRoot viewRoot, PseudoClassCombination pseudoElement) {
        // Without a ViewRoot the box gets id 0 and is not registered there.
        this.node = node;
        // viewRoot may be null
        if (viewRoot != null) {
            this.viewRoot = viewRoot;
            boxId = viewRoot.nextBoxNumber();
            viewRoot.registerBox(this);
        } else {
            boxId = 0;
        }
        // The pseudo-element is stored before register() runs, then the box is marked as
        // registered.
        setCachedValue(LayoutDataKey.PSEUDO_ELEMENT, pseudoElement);
        register();
        setRegistered(true);
    }

    /**
     * Keys with hasGridFlag are stored on the first twin, so every twin shares one value. Storing
     * null past the end of the array is a no-op, since a missing slot already reads as null. The
     * value is returned so callers can store and return in one expression.
     */
    protected final <V> V setCachedValue(LayoutDataKey dataKey, V value) {
        // Some data is always stored on the first twin
        final BlockBox box = dataKey.hasGridFlag ? getFirstTwin() : this;
        int index = dataKey.ordinal();
        if (index >= box.cachedValues.length) {
            // Null values do not expand the array
            if (value == null) {
                return null;
            }
            // The array grows to dataKey.slot entries rather than to ordinal + 1. The old entries
            // are copied over and the new ones start as null, which reads the same as unset.
            Object[] newValues = new Object[dataKey.slot];
            System.arraycopy(box.cachedValues, 0, newValues, 0, box.cachedValues.length);
            box.cachedValues = newValues;
        }
        box.cachedValues[index] = value;
        return value;
    }

    protected final Object getCachedValue(LayoutDataKey dataKey) {
        // Some data is always read from the first twin
        final BlockBox box = dataKey.hasGridFlag ? getFirstTwin() : this;
        int index = dataKey.ordinal();
        // A key whose ordinal lies past the array reads as null, the same as a key that was never
        // set.
        return (index < box.cachedValues.length) ? box.cachedValues[index] : null;
    }

    protected final <V> V getCachedValueOrDefault(LayoutDataKey dataKey, V defaultValue) {
        final Object v = getCachedValue(dataKey);
        return (v != null) ? (V)v : defaultValue;
    }
    /**
     * This moves the value: the target receives it, which may put it on the target's first twin,
     * and this box's slot is cleared. The source is read from this box's own array, not from its
     * first twin.
     */
    private void transferCachedValue(LayoutDataKey dataKey, BlockBox targetBox) {
        int index = dataKey.ordinal();
        if (index < cachedValues.length) {
            final Object v = cachedValues[index];
            if (v != null) {
                targetBox.setCachedValue(dataKey, v);
                cachedValues[index] = null;
                // Update twin handles
                if (v instanceof TwinHandle) {
                    ((TwinHandle)v).twin = targetBox;
                }
            }
        }
    }

    protected final int getCachedValueCount() {
        return cachedValues.length;
    }

    /**
     * Values equal to the property default are not stored when they lie beyond the buffer, because
     * getFloatValue already returns the default for any index past the end. The buffer only grows
     * for a non-default value.
     */
    protected final float setFloatValue(final LayoutProperty property, float value) {
        int index = property.ordinal();
        if (index >= floatBuffer.length) {
            if (value == property.defaultValue) {
                return value;
            }
            // Adapt and ensure that all additional defaults are set
            float[] newBuffer = new float[property.groupEnd];
            System.arraycopy(floatBuffer, 0, newBuffer, 0, floatBuffer.length);
            int nz = LayoutProperty.nextNonZeroIndex[floatBuffer.length];
            while (nz < newBuffer.length) {
                newBuffer[nz] = LayoutProperty.defaultValues[nz];
                nz = LayoutProperty.nextNonZeroIndex[nz+1];
            }
            floatBuffer = newBuffer;
        }
        // This runs after the default fill, so it overwrites the default that was just written for
        // this property's own slot.
        floatBuffer[index] = value;
        return value;
    }

    protected final float getFloatValue(final LayoutProperty property) {
        int index = property.ordinal();
        return (index < floatBuffer.length) ? floatBuffer[index] : property.defaultValue;
    }

    protected final int getFloatValueCount() {
        return floatBuffer.length;
    }

    protected final void setFlag(final BoxFlag boxFlag) {
        flagBits |= boxFlag.bit;
    }

    protected final void clearFlag(final BoxFlag boxFlag) {
        // The mask is ANDed in, so it has to keep every bit except this flag's own bit.
        flagBits &= boxFlag.mask;
    }

    protected final void setFlagValue(final BoxFlag boxFlag, final boolean value) {
        if (value) {
            flagBits |= boxFlag.bit;
        } else {
            flagBits &= boxFlag.mask;
        }
    }
    protected final boolean hasFlag(final BoxFlag boxFlag) {
        return (flagBits & boxFlag.bit) != 0L;
    }

    /**
     * Computes and caches style dependent values of this box.
     */
    public final void preInitStyles() {
        // Position
        containingBlockMode = computePositionValue();
        // WritingMode
        writingMode = computeWritingMode();
        setCachedValue(LayoutDataKey.REPLACED_ELEMENT_CLASS, computeReplacedElementClass());
        // Properties used in context of tables
        // 'Caption'
        if (isNormalFlow()) {
            // The caption flags are only updated for boxes in normal flow. Otherwise they keep
            // whatever value they already had, and CAPTION_SIDE_BOTTOM is only rewritten for
            // captions.
            boolean isCaption = hasCSSValue(CssProperty.RO_DISPLAY, (short) 244);
            setFlagValue(BoxFlag.IS_TABLE_CAPTION, isCaption);
            if (isCaption) {
                setFlagValue(BoxFlag.CAPTION_SIDE_BOTTOM, hasCSSValue(CssProperty.CAPTION_SIDE, (short) 165));
            }
        }
        setPageName(computePageName());
        multiColumnCount = computeMultiColumnCount();
        setCachedValue(LayoutDataKey.MULTI_COLUMN_WIDTH, computeMultiColumnWidth());
        cachedFlagsA = computeMultiColumnSpan();
        setCachedValue(LayoutDataKey.FLOW_FROM_NAME, computeFlowFromName());
        setCachedValue(LayoutDataKey.FLOW_INTO_DEFINITION, computeFlowIntoDefinition());
        // Without a node the continuation-marker flag is left unchanged.
        if (node != null) {
            final StyleResolver dataModel = getViewRoot().getCSSStyledDocument();
            final boolean hasContinuationMarkerStyle =
                    FirstLetterSupport.roAfterBreakRule.appliesTo(dataModel, node, CssProperty.RO_DISPLAY)
                    || FirstLetterSupport.roBeforeBreakRule.appliesTo(dataModel, node, CssProperty.RO_DISPLAY);
            setFlagValue(BoxFlag.HAS_CONTINUATION_MARKER_STYLE, hasContinuationMarkerStyle);
        }
        // This flag is only ever set here and never cleared.
        if (getParent() != null && getParent().isPageMarginContent()) {
            setFlag(BoxFlag.IS_PAGE_MARGIN_CONTENT);
        }
    }

    /**
     * Copies the values computed by {@link #preInitStyles()} from the given box.
     */
    public final void preInitStyles(final BlockBox box) {
        // Position
        containingBlockMode = box.containingBlockMode;
        // WritingMode
        writingMode = box.writingMode;
        setCachedValue(LayoutDataKey.REPLACED_ELEMENT_CLASS, box.getCachedValue(LayoutDataKey.REPLACED_ELEMENT_CLASS));
        // Properties used in context of tables
        setFlagValue(BoxFlag.IS_TABLE_WRAPPER, box.hasFlag(BoxFlag.IS_TABLE_WRAPPER));
        setFlagValue(BoxFlag.IS_FAST_TABLE_WRAPPER, box.hasFlag(BoxFlag.IS_FAST_TABLE_WRAPPER));
        setFlagValue(BoxFlag.IS_REPLACED_ELEMENT_WRAPPER, box.hasFlag(BoxFlag.IS_REPLACED_ELEMENT_WRAPPER));
        setFlagValue(BoxFlag.IS_CAPTIONED_REPLACED_ELEMENT, box.hasFlag(BoxFlag.IS_CAPTIONED_REPLACED_ELEMENT));
        setFlagValue(BoxFlag.IS_TABLE_CAPTION, box.hasFlag(BoxFlag.IS_TABLE_CAPTION));
        setFlagValue(BoxFlag.CAPTION_SIDE_BOTTOM, box.hasFlag(BoxFlag.CAPTION_SIDE_BOTTOM));
        setPageName(box.getPageName());
        multiColumnCount = box.multiColumnCount;
        setCachedValue(LayoutDataKey.MULTI_COLUMN_WIDTH, box.getCachedValue(LayoutDataKey.MULTI_COLUMN_WIDTH));
        cachedFlagsA = box.cachedFlagsA;
        setCachedValue(LayoutDataKey.CONTENT, box.getCachedValue(LayoutDataKey.CONTENT));
        setFlagValue(BoxFlag.HAS_CONTINUATION_MARKER_STYLE, box.hasFlag(BoxFlag.HAS_CONTINUATION_MARKER_STYLE));
    }

    /**
     * viewRoot must be non-null. The formatter is set before the inline markers and the replaced
     * element are updated.
     */
    public final void createFormatter() {
        final FormatterFactory formatterFactory = viewRoot.getFormatterFactory();
        setFormatter(formatterFactory.createFormatter(
                this, formatterFactory.resolveFormatterType(this)));
        updateInlineMarkers(false);
        updateReplacedElement();
    }

    public final PseudoClassCombination getPseudoElement() {
        return (PseudoClassCombination)getCachedValue(LayoutDataKey.PSEUDO_ELEMENT);
    }

    public final short getPositionValue() {
        return containingBlockMode;
    }
    public final boolean isStaticallyPositioned() {
        return containingBlockMode == 335;
    }
    public final boolean isRelativelyPositioned() {
        return containingBlockMode == 336;
    }
    public final boolean isAbsolutelyPositioned() {
        // Fixed positioning (179) also counts as absolute, so isPositioned() is true for fixed
        // boxes.
        return containingBlockMode == 337 || containingBlockMode == 179;
    }
    public final boolean isFixedPositioned() {
        return containingBlockMode == 179;
    }
    public final boolean isPositioned() {
        return isRelativelyPositioned() || isAbsolutelyPositioned();
    }

    private short computePositionValue() {
        final short value = getCSSNumericalStringValue(CssProperty.POSITION);
        // A value of 0 means no position value was found, and the box then falls back to static
        // (335).
        if (value != 0) {
            return value;
        }
        return 335;
    }

    public short getPositionOrigin() {
        return getCachedValueOrDefault(
                LayoutDataKey.POSITION_ORIGIN, (short) 6);
    }

    /**
     * Gets the writing mode of this box.
     */
    public final WritingMode getWritingMode() {
        return writingMode;
    }
    private WritingMode computeWritingMode() {
        final CSSValueImpl value = getCSSValue(CssProperty.WRITING_MODE);
        // Only a single-item writing-mode value is honoured; anything else, and an unrecognised
        // value, gives HORIZONTAL_TB.
        if (value != null && value.getItemCount() == 1) {
            switch (value.getItemAt(0).getNumericalStringValue()) {
                case 227:
                    return WritingMode.HORIZONTAL_TB;
                case 228:
                    return WritingMode.VERTICAL_RL;
                case 229:
                    return WritingMode.VERTICAL_LR;
            }
        }
        return WritingMode.HORIZONTAL_TB; // Default
    }

    /**
     * Gets the class-information for a replacedElement represented by this BlockBox.
     */
    public final String getReplacedElementClass() {
        return (String)getCachedValue(LayoutDataKey.REPLACED_ELEMENT_CLASS);
    }
    private String computeReplacedElementClass() {
        // Check if we may render the content of this box using a ReplacedElement
        if (!FormatterFactory.acceptsFormatter(getBoxViewType(), FormatterFactory.FormatterType.REPLACED_ELEMENT)) {
            return null;
        }
        // Check the content declaration
        final CSSValueImpl contentValue = getCSSContent();
        // Only a single content value is considered: either a plain value or a list of length 1.
        if (contentValue != null && (!contentValue.isValueList() || contentValue.getLength() == 1)) {
            if (contentValue.isURI()) {
                return "com.dallator.xml.formatters.ImageFormatter";
            } else if (contentValue.getPrimitiveType() == 32767) {
                String identifier = contentValue.getStringValue();
                // The identifiers are matched ignoring case, so "HTML" selects the same formatter
                // as "html".
                if (identifier.equalsIgnoreCase("html") || identifier.equalsIgnoreCase("xhtml")) {
                    return "com.dallator.xml.formatters.InnerXHTMLFormatter";
                } else if (identifier.equalsIgnoreCase("htmlurl") || identifier.equalsIgnoreCase("xhtmlurl")) {
                    return "com.dallator.xml.formatters.InnerXHTMLURLFormatter";
                }
            }
        }
        // Compute property provided by a property declaration
        final String replacedElementClass = ReplacedElementResolver.resolveFormatClass(getComputedStyle(), getNode(), viewRoot.getLog());
        // An empty class name from the resolver is treated the same as none.
        if (replacedElementClass != null && !replacedElementClass.isEmpty()) {
            return replacedElementClass;
        }
        return null;
    }

    public final boolean isReplacedElement() {
        return getReplacedElementClass() != null;
    }

    /**
     * Gets the replaced element data of this {@code BlockBox}, creating it if it does not exist yet.
     */
    public final ReplacedElementStyle getOrCreateReplacedElementData() {
        ReplacedElementStyle replacedElementData = getReplacedElementData();
        if (replacedElementData == null) {
            return setCachedValue(LayoutDataKey.REPLACED_ELEMENT_DATA, new ReplacedElementStyle(this));
        }
        return replacedElementData;
    }
    public final ReplacedElementStyle getReplacedElementData() {
        return (ReplacedElementStyle)getCachedValue(LayoutDataKey.REPLACED_ELEMENT_DATA);
    }
    private void clearReplacedElementData() {
        final ReplacedElementStyle replacedElementData = getReplacedElementData();
        if (replacedElementData != null) {
            replacedElementData.reset();
            // The data is reset before its slot is cleared.
            setCachedValue(LayoutDataKey.REPLACED_ELEMENT_DATA, null);
        }
    }

    /**
     * Gets the replaced element of this box, preparing its data first.
     */
    public final ReplacedElement getReplacedElement() {
        updateReplacedElement();
        final ReplacedElementStyle replacedElementData = getReplacedElementData();
        return (replacedElementData != null) ? replacedElementData.getReplacedElement() : null;
    }

    /**
     * Ensures the replaced element data of this box; releases it if it cannot be ensured.
     */
    private void updateReplacedElement() {
        if (getReplacedElementClass() != null) {
            // If the replaced element cannot be ensured, its data object is kept but the element
            // is released.
            if (!getOrCreateReplacedElementData().ensureReplacedElement()) {
                releaseReplacedElementData();
            }
        }
    }

    private void releaseReplacedElementData() {
        final ReplacedElementStyle replacedElementData = getReplacedElementData();
        if (replacedElementData != null) {
            replacedElementData.releaseReplacedElement();
        }
    }

    final void setCSSContent(final CSSValueImpl value) {
        setCachedValue(LayoutDataKey.CONTENT, value);
    }

    public final CSSValueImpl getCSSContent() {
        return (CSSValueImpl)getCachedValue(LayoutDataKey.CONTENT);
    }

    private void setPageName(final String value) {
        final boolean pageNameIsAuto;
        final String pageName;
        // The literal "auto" is never kept as a string. It is stored as a null name plus
        // PAGE_NAME_IS_AUTO, and getPageName rebuilds "auto" from that flag. A null input clears
        // the flag, so getPageName then returns null.
        if (value == null || !value.equals("auto")) {
            pageName = value;
            pageNameIsAuto = false;
        } else {
            pageNameIsAuto = true;
            pageName = null;
        }
        setCachedValue(LayoutDataKey.PAGE_NAME, pageName);
        setFlagValue(BoxFlag.PAGE_NAME_IS_AUTO, pageNameIsAuto);
    }

    public final String getPageName() {
        final String pageName = (String)getCachedValue(LayoutDataKey.PAGE_NAME);
        return (pageName != null || !hasFlag(BoxFlag.PAGE_NAME_IS_AUTO)) ? (pageName) : ("auto");
    }

    private String computePageName() {
        // No page names outside of paged media
        if (!viewRoot.isPagedMedia()) {
            return null;
        }
        // Can apply 'page-name'?
        if (!isPageNameGiving()) {
            return null;
        }
        // Every ancestor up to the page box must be able to give a page name
        BlockBox ancestor = getParent();
        // The walk stops at the page box, or at the root if no page box exists. Any ancestor that
        // cannot give a page name, or that clips overflow while its height is not unit two,
        // suppresses the name.
        while (ancestor != null && !ancestor.isPageBox()) {
            if (!ancestor.isPageNameGiving()) {
                return null;
            }
            if (ancestor.clipOverflowLogical() && !ancestor.getHeightLength().isUnitTwo()) {
                return null;
            }
            ancestor = ancestor.getParent();
        }
        // Use the captioned content of an anonymous caption container, else this box
        final BlockBox box = (isAnonymousCaptionContainer() && getCaptionedContent() != null) ? (getCaptionedContent()) : (this);
        final PropertyInterface property = box.getComputedStyle().getPropertyDeclarationInherited(CssProperty.PAGE.toString());
        if (property != null) {
            final CSSValueImpl value = property.getValue();
            if (value != null && value.getPrimitiveType() == 21 && CssValueUtil.isNotPercentage(value)) {
                return value.getStringValue();
            }
        }
        // 'auto'
        return "auto";
    }

    /**
     * Checks if this BlockBox corresponds to a display value that enables this box to apply the 'page-name' property.
     */
    public final boolean isPageNameGiving() {
        // getParent() must be non-null whenever none of the earlier checks match.
        return (isNormalFlow() && isBlock()) || (isFloatedBox())
                || isTableRowGroup() || isTableRow() || getParent().isMultiColumnFormattingContext();
    }

    public final int getMultiColumnCount() {
        return multiColumnCount;
    }

    public final boolean isMultiColumnCountAuto() {
        return multiColumnCount <= 1;
    }

    private int computeMultiColumnCount() {
        final int value = getCSSValue(CssProperty.COLUMN_COUNT).getIntegerValue(1);
        // Counts below 1 are clamped to 1, e.g. 0 or -3 gives 1, so isMultiColumnCountAuto() is
        // true for them as well as for 1.
        return (value >= 1) ? value : 1;
    }

    public final CssValue getMultiColumnWidth() {
        return (CssValue)getCachedValue(LayoutDataKey.MULTI_COLUMN_WIDTH);
    }

    private CssValue computeMultiColumnWidth() {
        final CSSValueImpl columnWidthValue = getCSSValue(CssProperty.COLUMN_WIDTH);
        // This method stores the result itself. preInitStyles then stores the same value again.
        if (columnWidthValue == null || columnWidthValue.getNumericalStringValue() == 2) {
            return (CssValue)setCachedValue(LayoutDataKey.MULTI_COLUMN_WIDTH, null);
        }
        return setCachedValue(LayoutDataKey.MULTI_COLUMN_WIDTH, viewRoot.getLengthFactory().createLength(columnWidthValue));
    }

    public final short getMultiColumnSpan() {
        // Outside of paged media the column box may disable spanning
        if (viewRoot != null && !viewRoot.isPagedMedia()) {
            final ColumnBox colBox = getColumnBox();
            if (colBox != null && colBox.exceedsColumnCount()) {
                return 1;
            }
        }
        return cachedFlagsA;
    }

    private short computeMultiColumnSpan() {
        // Boxes that are not block-level in normal flow keep span 0.
        short value = 0;
        if (isBlock() && isNormalFlow()) {
            final CSSValueImpl columnSpanValue = getCSSValue(CssProperty.COLUMN_SPAN);
            if (columnSpanValue == null || !columnSpanValue.isString()) {
                value = 566;
            } else {
                value = CSSPropertyConstantsUtil.getCSSNumericalValue(columnSpanValue.getStringValue());
            }
            // A missing or non-string column-span, and any unmatched value, falls through to 1;
            // only 572 yields -1.
            switch (value) {
                default:
                case 566:
                    value = 1;
                    break;
                case 572:
                    value = -1;
                    break;
            }
        }
        return value;
    }

    public String getFlowFromName() {
        return (String)getCachedValue(LayoutDataKey.FLOW_FROM_NAME);
    }

    private String computeFlowFromName() {
        // Only boxes accepting a region formatter can have a flow-from name
        if (!FormatterFactory.acceptsFormatter(getBoxViewType(), FormatterFactory.FormatterType.REGION)) {
            return null;
        }
        return viewRoot.getRegionsManager().resolveFlowFromName(this);
    }

    /**
     * Returns 'true' for boxes having a flow-into definition and not being generated content.
     */
    public final boolean isNamedFlowElement() {
        return getFlowIntoDefinition() != null && !isGeneratedContent();
    }

    public final boolean isFlowIntoContent() {
        final String[] definition = getFlowIntoDefinition();
        // A non-null definition must have at least two entries, since index 1 is read.
        return (definition != null && definition[1].equals("content"));
    }
    public final String[] getFlowIntoDefinition() {
        return (String[])getCachedValue(LayoutDataKey.FLOW_INTO_DEFINITION);
    }

    private String[] computeFlowIntoDefinition() {
        return viewRoot.getRegionsManager().parseFlowIntoDefinition(getCSSValue(CssProperty.RO_FLOW_INTO));
    }

    public final boolean isInlineLevel() {
        return isInline();
    }

    /**
     * Checks if this is an inline box with text, delegated, generated text or empty content.
     */
    public final boolean isSimpleInline() {
        return isInline()
                && (isTextFormattingContext() || isInlineDelegateFormattingContext() || isGeneratedTextFormattingContext() || isEmptyFormattingContext());
    }

    /**
     * Checks if this BlockBox represents an atomic inline element, i.e. an inline-level replaced element or an
     * independent inline such as 'inline-block'.
     */
    public final boolean isAtomicInline() {
        return isInlineLevel() && (isReplacedElement() || isIndependentInline());
    }

    /**
     * Checks if this box is an inline-block, inline-table, inline-flex or inline-grid.
     */
    public final boolean isIndependentInline() {
        return isInlineBlock() || isInlineTable() || isInlineFlex() || isInlineGrid();
    }

    /**
     * Checks if this is an inline box establishing a block formatting context that is not a table wrapper.
     */
    public final boolean isInlineBlock() {
        return isInline() && isBlockFormattingContext() && !isTableWrapper();
    }

    public final boolean isInlineTable() {
        return isInline() && isTableWrapper();
    }
    public final boolean isInlineFlex() {
        return isInline() && isFlexFormattingContext();
    }
    public final boolean isInlineGrid() {
        return isInline() && isGridFormattingContext();
    }

    public final boolean isBlockLevel() {
        return isBlock();
    }
    /**
     * Checks if this box establishes a block or an inline formatting context.
     */
    public final boolean isBlockContainer() {
        return isBlockFormattingContext() || isInlineFormattingContext();
    }

    public final boolean isBlockBox() {
        return isBlockLevel() && isBlockContainer();
    }

    public final boolean isCanvasElement() {
        // Nodes are compared by identity, not equality.
        return node != null && viewRoot != null && viewRoot.hasCanvasElement() && viewRoot.getCanvasElement().getNode() == node;
    }

    private static final short UNSET_SHORT = -1;
    private static final short DEFAULT_VALUE = 0;
    private static final short ONE_SHORT = 1;

    public static final short[] ENDS_WITH_STATES = { 4 };
    public static final short[] PARTIALLY_SELECTED_STATES = { 3, 4, 5 };
    public static final short[] FULLY_SELECTED_STATES = { 1, 2 };
    public static final short[] START_SELECTED_STATE = { 1, 2, 5 };

    private enum Direction {

        TOP,
        BOTTOM,
        CLASS_A;
    }

    public enum BoxType {

        VIEW_ROOT,
        CONTINUOUS,
        PAGE,
        COLUMN,
        REGION_FLOW_CONTENT,
        CONTENT_CONTAINER,
        INLINE,
        BLOCK,
        FLOATED,
        TABLE,
        TABLE_ROW_GROUP,
        TABLE_ROW,
        TABLE_CELL,
        FAST_TABLE,
        FLEX_ITEM,
        GRID_ITEM,
        PAGE_MARGIN,
        FOOTNOTE_AREA,
        PAGE_FLOAT,
        PAGE_FLOAT_ANCHOR,
        PAGE_FLOAT_AREA;
    }  // enum BoxType

    public enum BoxArea {

        /**
         * area of the box rectangle extended by padding, borders and margins
         */
        MARGIN_BOX,
        /**
         * area of the box rectangle extended by borders and padding
         */
        BORDER_BOX,
        /**
         * area of the box rectangle extended by the padding size
         */
        PADDING_BOX,
        /**
         * corresponds to the inner of a box rectangle
         */
        CONTENT_BOX;
    }

} // class BlockBox
