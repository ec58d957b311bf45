package com.dallator.xml.core.view.css;

import com.dallator.css.CSSPropertyConstantsUtil;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.PropertyInterface;
import com.dallator.css.parser.selectors.PseudoClassCombination;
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
import com.dallator.xml.core.view.css.font.FontResolver;
import com.dallator.xml.core.view.css.layout.TextStyle;
import com.dallator.xml.core.view.css.replacedelement.ReplacedElementStyle;
import com.dallator.xml.core.view.css.scope.ScopeRegistry;
import com.dallator.xml.replacedElements.ReplacedElement;
import java.awt.Cursor;
import java.awt.Rectangle;
import java.util.Set;
import org.w3c.dom.Node;
import com.dallator.util.dom.NodeUtils;
import com.dallator.xml.core.util.BoxRect;
import com.dallator.xml.core.view.css.floats2.FloatFormatter;
import com.dallator.xml.core.view.css.grid.GridItemBox;
import com.dallator.xml.core.view.css.grid.GridStyle;
import com.dallator.xml.core.view.css.flex.FlexItem;
import com.dallator.xml.core.view.css.flex.FlexLine;
import com.dallator.xml.core.view.css.pagination.PageBreakResolver;
import com.dallator.xml.core.view.css.layout.OutlineShapes;
import com.dallator.xml.core.view.css.table2.TableBox;
import java.awt.Shape;
import java.util.List;
import com.dallator.util.font.TextFont;
import com.dallator.xml.core.view.css.bubble.BubbleData;
import com.dallator.xml.core.view.css.table2.TableCellBox;
import com.dallator.xml.core.view.css.table2.TableRowBox2;
import com.dallator.css.data.CssData;
import com.dallator.css.dom.NonOMProperty;
import com.dallator.css.dom.RectImpl;
import com.dallator.css.dom.util.CSSStyleDeclarationImplStatics;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;
import com.dallator.util.exceptions.DallaTorException;
import com.dallator.w3c.dom.css.CSSValue;
import com.dallator.xml.core.util.CssCursors;
import com.dallator.xml.core.view.css.border.BorderColors;
import com.dallator.xml.core.view.css.border.BorderRadius;
import com.dallator.xml.core.view.css.border.BorderStyles;
import com.dallator.xml.core.view.css.changebar.ChangeBarData;
import com.dallator.xml.core.view.css.layout.InlineFormattingData;
import com.dallator.xml.core.view.css.transform.ElementTransform;
import java.awt.Color;
import com.dallator.xml.core.view.css.boxes.MultiColumnFormatter;
import com.dallator.xml.core.view.css.layout.InlineState;
import com.dallator.xml.core.view.css.TableLayout;
import org.w3c.dom.css.CSSPrimitiveValue;
import com.dallator.util.SystemUtils;
import com.dallator.util.awt.AwtUtils;
import com.dallator.util.awt.PaintHelper;
import com.dallator.util.dom.DomPosition;
import com.dallator.xml.core.view.css.border.BorderParams;
import com.dallator.xml.core.view.css.paint.BoxShadowPainter;
import com.dallator.xml.core.view.css.paint.TextShadowPainter;
import org.w3c.dom.Element;
import com.dallator.w3c.dom.html.HTMLBodyElement;
import com.dallator.w3c.dom.html.HTMLHtmlElement;
import com.dallator.xml.core.view.css.border.BackgroundLayer;
import com.dallator.xml.core.view.css.border.BackgroundPainter2;
import com.dallator.xml.core.view.css.border.BackgroundPainting;
import com.dallator.xml.core.view.css.flex.FlexFlags;
import com.dallator.xml.core.view.css.image.CssImage;
import com.dallator.xml.core.view.css.layout.ColumnGapStyle;
import com.dallator.xml.core.view.css.layout.ColumnRuleStyle;
import com.dallator.xml.core.view.css.layout.FloatUtils;
import com.dallator.xml.core.view.css.layout.IsolationState;
import com.dallator.xml.core.view.css.layout.ShapeStyle;
import com.dallator.xml.core.view.css.layout.TextStyle2;
import com.dallator.xml.core.view.css.paint.PaintGroup;
import com.dallator.xml.core.view.css.table.TableSectionLayout;
import java.awt.geom.AffineTransform;
import com.dallator.xml.core.view.css.grid.GridFormatter;
import com.dallator.xml.core.view.css.grid.GridPlacement;
import com.dallator.xml.core.view.css.traversal.BoxPredicate;
import java.util.function.Predicate;
import com.dallator.xml.core.view.css.traversal.BoxComparators;
import com.dallator.xml.core.view.css.floats.PageFloatAnchor;
import com.dallator.xml.core.view.css.table2.RowGroupBox;
import com.dallator.xml.core.view.css.table2.TableRowBox2;
import com.dallator.xml.core.view.css.PageContainerBox.BreakType;
import com.dallator.xml.core.view.css.block.FormatterFactory.FormatterType;
import com.dallator.xml.core.view.css.floats.PageFloat;
import com.dallator.xml.core.view.css.floats.PageFloatArea;
import com.dallator.xml.core.view.css.p.Segment;
import com.dallator.xml.core.view.css.p.TextModel;
import com.dallator.xml.core.view.css.table.FastTableFormatter;
import com.dallator.xml.replacedElements.InnerXHTMLReplacedElement;
import com.dallator.xml.core.view.css.block.TextHelper;
import com.dallator.xml.core.view.css.regions.RegionFlowContent;
import java.util.ArrayList;
import org.w3c.dom.traversal.NodeFilter;

/**
 * Superclass for all box types in the view element tree.
 */
public abstract class BlockBox implements Comparable<BlockBox> {

    private final int boxId;
    private Object[] cachedValues = SystemUtils.EMPTY_OBJECTS;
    private float[] floatBuffer = SystemUtils.EMPTY_FLOATS;
    private long flagBits = BoxFlag.DEFAULT_FLAGS;
    /**
     * Reference to associated node
     */
    Node node;
    private int index = -1;
    private LazyRange boxRange;
    private ViewRoot viewRoot;
    private BlockBox parent;
    private BlockBox firstChild;
    private BlockBox nextSibling;
    // The first child's previousSibling refers to the last child.
    private BlockBox previousSibling;
    private BlockBox lastChildBox;
    private BlockBox captionedBox;
    private NodePair layoutContext;
    /**
	 * Kept in step by insertBefore and remove; hasChildren relies on it.
	 */
    private int childCount;
    private int cachedIndex = -1;
    /**
	 * New boxes start out needing style.
	 */
    private UpdateLevel styleState = UpdateLevel.NEED_STYLE;
    private ComputedCSSStyleDeclaration computedStyle;
    private short[] pendingStates;
    Segment styleContext;
    /**
     * The initial value is one of the modes getContainingBlockBox sends to the relative-or-static
     * search.
     */
    private short containingBlockMode = 335;
    private WritingMode writingMode = WritingMode.HORIZONTAL_TB;
    private int multiColumnCount;
    private short cachedFlagsA;
    private short unicodeBidi;
    private int flowIndex;
    /**
	 * Both fields cache propagated break values: clearValue holds break-before and floatSide holds
	 * break-after. A value of -1 means "not computed". propagateBreaks() always fills both
	 * together, so the first call to either getter also serves the other.
	 */
	private short clearValue = -1, floatSide = -1;
    private short boxSizing = -1;
    private short breakAfterRaw = -1;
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
    /**
 * Painter for normal CSS borders around a box.
 */
    private BorderPainter border;
    /**
 * Text layout data, created on first use.
 */
    private TextStyle textData;
    /**
 * The cursor of this box.
 */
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
            viewRoot.notifyBoxAdded(this);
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
                    FirstLetterSupport.roAfterBreakRule.matches(dataModel, node, CssProperty.RO_DISPLAY)
                    || FirstLetterSupport.roBeforeBreakRule.matches(dataModel, node, CssProperty.RO_DISPLAY);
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
        return viewRoot.getRegionsManager().flowNameOf(this);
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
        return viewRoot.getRegionsManager().parseFlowInto(getCSSValue(CssProperty.RO_FLOW_INTO));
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

    /**
	 * CLASS_A follows the TOP rules, except for blocks in a block formatting context.
	 */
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

  /**
   * Holds two boxes; {@link #getFirst()} returns the box passed first to the constructor.
   */
  private static class BoxPair {

        private final BlockBox first;
        private final BlockBox second;

        public BoxPair(BlockBox inFirst, BlockBox inSecond) {
            first = inFirst;
            second = inSecond;
        }

        public BlockBox getSecond() {
            return second;
        }

        public BlockBox getFirst() {
            return first;
        }
    }
    private float cachedWidth2;
    private float cachedWidth;
    private float borderTopWidth;

    /**
     * Resolves the rectangle this box is laid out against. Absolutely positioned boxes in paged
     * media are checked first against a cached position origin. Captioned content then defers to
     * its wrapper, and a page uses its own margin box. Every other box resolves through its
     * parent's type and the ancestor searches below.
     */
    public BoxRect getContainingBlock() {
        if (isAbsolutelyPositioned() && getViewRoot().isPagedMedia()) {
            Object value = getCachedValue(LayoutDataKey.POSITION_ORIGIN);
            // Only a Short origin selects a page rectangle. Any other cached value, no value, or
            // an unmatched code falls through to the general lookup.
            if (value instanceof Short) {
                switch (((Short)value).intValue()) {
                    case 185:
                        PageBox pageBox = getPageBox();
                        return pageBox.getTrimBounds().shrinkInto(pageBox.getMarginTop(),
                                pageBox.getMarginBottom(), pageBox.getMarginLeft(), pageBox.getMarginRight(),
                                new BoxRect());
                    case 186:
                        pageBox = getPageBox();
                        // Same as the previous case but also insets by the page border widths;
                        // e.g. margin top 20 plus border top 2 moves the top edge in by 22.
                        return pageBox.getTrimBounds().shrinkInto(
                                pageBox.getMarginTop() + pageBox.getBorderTopWidth(),
                                pageBox.getMarginBottom() + pageBox.getBorderBottomWidth(),
                                pageBox.getMarginLeft() + pageBox.getBorderLeftWidth(),
                                pageBox.getMarginRight() + pageBox.getBorderRightWidth(),
                                new BoxRect());
                    case 187:
                        return getPageBox().getContentBox();
                    case 575:
                        return getPageBox().getTrimBounds();
                    case 576:
                        return getPageBox().getBleedBounds();
                }
            }
        }
        // Tables and captioned replaced elements take their wrapper's containing block, so the
        // content and its caption share one reference.
        if (isCaptionedContent()) {
            return getCaptionContainer().getContainingBlock();
        }
        switch (getBoxViewType()) {
            case PAGE:
                return getMarginBox();
            default:
                BlockBox parent = getParent();
                if (parent == null) {
                    return viewRoot.getInitialContainingBlock();
                }
                switch (parent.getBoxViewType()) {
                    case PAGE:
                        if (isPageMarginBox()) {
                            return getPageMarginContainingRect((PageBox)parent);
                        }
                        return ((PageBox)parent).getContentBox();
                    case VIEW_ROOT:
                        return viewRoot.getInitialContainingBlock();
                    case CONTINUOUS:
                        return viewRoot.getInitialContainingBlock();
                    case COLUMN:
                        return ((ColumnBox)parent).getColumnContentBox();
                    default:
                        // Children of a footnote area skip this grandparent column check.
                        if (!parent.isFootnoteArea()) {
                            BlockBox blockBox = parent.getParent();
                            if (blockBox != null && blockBox.getBoxViewType() == BoxType.COLUMN) {
                                return ((ColumnBox)blockBox).getColumnContentBox();
                            }
                        }
                        // If no ancestor establishes a containing block, control falls through to
                        // the paged-media or initial containing block fallback below.
                        if (isAbsolutelyPositioned()) {
                            BlockBox blockBox = isFixedPositioned() ? findFixedContainingBlock(parent) : findAbsoluteContainingBlock(parent);
                            if (blockBox != null) {
                                return getContainingBlockRect(blockBox);
                            }
                        } else {
                            BlockBox blockBox = findRelativeContainingBlock(parent);
                            if (blockBox != null) {
                                BoxRect result = blockBox.getContentBox();
                                BlockBox box2 = blockBox;
                                // A nearest block that is an anonymous inline-formatting wrapper,
                                // but not a caption wrapper, keeps its own origin and takes its
                                // width and height from its parent; e.g. origin (10,5) with parent
                                // content 400x300 gives (10,5,400,300).
                                if (box2 != null && box2.isAnonymous()
                                        && !box2.isAnonymousCaptionContainer()
                                        && box2.isInlineFormattingContext()) {
                                    box2 = box2.getParent();
                                }
                                if (box2 != null && box2 != blockBox) {
                                    BoxRect content = box2.getContentBox();
                                    result = new BoxRect(result.x, result.y, content.width, content.height);
                                }
                                if (isBlockBoxView()) {
                                    float offset = ((BlockBoxView)this).getOffset();
                                    // The width is reduced on a new BoxRect; e.g. width 500 with
                                    // offset 20 gives 480. A zero or negative offset leaves the
                                    // rectangle as is.
                                    if (offset > 0.0f) {
                                        result = new BoxRect(result);
                                        result.width -= offset;
                                    }
                                } else if (isGridItem() && blockBox.isGridContainer()) {
                                    GridStyle grid = blockBox.getGridData();
                                    if (grid != null) {
                                        // A grid item inside a grid container uses its grid area
                                        // bounds. Without grid data it falls back to the content
                                        // box.
                                        return grid.getBounds((GridItemBox)this, null, true);
                                    }
                                } else if (isColumnBox()) {
                                    result.width = ((ColumnBox)this).getMarginLeft2();
                                    return result;
                                }
                                return result;
                            }
                        }
                        // Reached only when no ancestor establishes a containing block.
                        if (viewRoot.isPagedMedia()) {
                            BoxRect result = getPageBox().getContentBox();
                            if (isColumnBox()) {
                                result.width = ((ColumnBox)this).getMarginLeft2();
                            }
                            return result;
                        }
                        return viewRoot.getInitialContainingBlock();
                }
        }
    }

    /**
     * Page and continuous boxes answer with their parent, and the view root has none. Other boxes
     * search their ancestors by containingBlockMode. Unhandled modes and failed searches fall back
     * to the page box in paged media, otherwise to the view root's first child.
     */
    public final BlockBox getContainingBlockBox() {
        switch (getBoxViewType()) {
            case PAGE:
            case CONTINUOUS:
                return getParent();
            case VIEW_ROOT:
                return null;
            default:
                switch (containingBlockMode) {
                    case 179:
                        BlockBox fixedBlockBox = findFixedContainingBlock(getParent());
                        if (fixedBlockBox != null) {
                            return fixedBlockBox;
                        }
                        break;
                    case 335:
                    case 336:
                        BlockBox relativeBlockBox = findRelativeContainingBlock(getParent());
                        if (relativeBlockBox != null) {
                            return relativeBlockBox;
                        }
                        break;
                    case 337:
                        BlockBox absoluteBlockBox = findAbsoluteContainingBlock(getParent());
                        if (absoluteBlockBox != null) {
                            return absoluteBlockBox;
                        }
                        break;
                }
                if (viewRoot.isPagedMedia()) {
                    return getPageBox();
                }
                return viewRoot.getFirstChild();
        }
    }

    /**
     * The search starts at the given box itself, not at its parent. A null start returns null.
     */
    private BlockBox findRelativeContainingBlock(BlockBox blockBox) {
        for (BlockBox result = blockBox; result != null; result = result.getParent()) {
            if (result.establishesContainingBlockRelativeOrStatic()) {
                return result;
            }
        }
        return null;
    }

    private BlockBox findAbsoluteContainingBlock(BlockBox blockBox) {
        for (BlockBox result = blockBox; result != null; result = result.getParent()) {
            // The isBubble flag of this box, not of the ancestor, decides whether shape ancestors
            // are skipped.
            if (result.establishesContainingBlockAbsolute(isBubble())) {
                return result;
            }
        }
        return null;
    }

    private BlockBox findFixedContainingBlock(BlockBox blockBox) {
        for (BlockBox result = blockBox; result != null; result = result.getParent()) {
            if (result.establishesContainingBlockFixed()) {
                return result;
            }
        }
        return null;
    }

    public boolean establishesContainingBlockRelativeOrStatic() {
        return isBlockContainer()
                || isTable()
                || isFlexFormattingContext()
                || isGridFormattingContext()
                || isTransformedElement()
                || isRegionFormattingContext()
                || isColumnBox();
    }

    /**
     * With checkShape true, a shape never qualifies, whatever else holds. The isolation rule
     * excludes the root element.
     */
    public boolean establishesContainingBlockAbsolute(boolean checkShape) {
        return (!checkShape || !isShape())
                && (isPositioned()
                || isRegionFormattingContext()
                || isTransformedElement()
                || (hasPaintGroupData()
                && getPaintGroupData().getIsolationGroup() != null
                && getPaintGroupData().getIsolationGroup().isolatesPaint()
                && (!NodeUtils.isRootElement(getNode())))
                || isPageMarginBox()
                || isFootnoteArea());
    }

    /**
     * Same conditions as the absolute case, minus positioned boxes and region formatting contexts,
     * and without the shape check.
     */
    public boolean establishesContainingBlockFixed() {
        return isTransformedElement()
                || (hasPaintGroupData()
                && getPaintGroupData().getIsolationGroup() != null
                && getPaintGroupData().getIsolationGroup().isolatesPaint()
                && (!NodeUtils.isRootElement(getNode())))
                || isPageMarginBox()
                || isFootnoteArea();
    }

    /**
     * Grid containers give the placed grid bounds, and inline boxes with fragments give the union
     * of their fragment rectangles. Any other box gives its padding box, and a null box gives
     * null.
     */
    private BoxRect getContainingBlockRect(BlockBox containingBlockBox) {
        if (containingBlockBox != null) {
            if (containingBlockBox.isGridContainer()) {
                GridStyle gridData = containingBlockBox.getGridData();
                if (gridData != null) {
                    return gridData.placeAndGetBounds(containingBlockBox, this, null, true);
                }
            }
            if (containingBlockBox.isInline() && ((InlineBox)containingBlockBox).getFirstFragment() != null) {
                // union of the rectangles of the inline box's fragments
                BoxRect result = null;
                BaseFragment fragment = ((InlineBox)containingBlockBox).getFirstFragment();
                while (fragment != null) {
                    BoxLayoutInfo layoutInfo = fragment;
                    // Delegate fragments are unwrapped down to the innermost sub-fragment, whose
                    // metrics are then used.
                    while (layoutInfo instanceof InlineDelegateFragment) {
                        layoutInfo = ((InlineDelegateFragment)layoutInfo).getSubFragment();
                    }
                    BlockBox inlineBox = containingBlockBox.getInlineFormattingContext(true);
                    BoxRect rect = new BoxRect(layoutInfo.getXPos() + inlineBox.getMarginBoxX(), layoutInfo.getBaselineOffset() + inlineBox.getMarginBoxY(), layoutInfo.getInlineWidth(), layoutInfo.getInlineHeight());
                    if (result == null) {
                        result = rect;
                    } else {
                        result.add(rect);
                    }
                    // The walk ends at the first fragment without parent info, after its rectangle
                    // is added.
                    if (fragment.getParentInfo() == null) {
                        break;
                    }
                    fragment = fragment.getParentBox();
                }
                if (result != null) {
                    return result;
                }
            }
            return containingBlockBox.getPaddingBox();
        }
        return null;
    }

    /**
     * Precondition: this box is a MarginBox, otherwise the cast throws. Both branches end shifted
     * by the page's margin-box origin; e.g. trim x 0, box offset 10 and margin box x 100 give x
     * 90.
     */
    private BoxRect getPageMarginContainingRect(PageBox pageBox) {
        MarginBox marginBox = (MarginBox)this;
        BoxRect boxRect;
        if (marginBox.isAbsolutelyPositioned()) {
            // Works on a new BoxRect, so the subtraction does not touch the rectangle returned by
            // getTrimBounds.
            boxRect = new BoxRect(pageBox.getTrimBounds());
            boxRect.x -= pageBox.getBoxOffsetX();
            boxRect.y -= pageBox.getBoxOffsetY();
        } else {
            boxRect = getViewRoot().getStaticPositionToolkit().getPageMarginBoxRect(marginBox);
        }
        boxRect.x += pageBox.getMarginBoxX();
        boxRect.y += pageBox.getMarginBoxY();
        return boxRect;
    }

    /**
     * Boxes of non-element nodes and caption wrappers are anonymous. A box with no node is
     * anonymous unless it is captioned content.
     */
    public boolean isAnonymous() {
        if (node != null) {
            return node.getNodeType() != Node.ELEMENT_NODE || isAnonymousCaptionContainer();
        } else {
            return !isCaptionedContent();
        }
    }

    public final boolean isAnonymousCaptionContainer() {
        return isTableWrapper()
                || isFastTableWrapper()
                || isReplacedElementWrapper();
    }

    public final boolean isCaptionedContent() {
        return isTable()
                || isFastTable()
                || isCaptionedReplacedElement();
    }

    public final boolean isCaptionedReplacedElement() {
        return hasFlag(BoxFlag.IS_CAPTIONED_REPLACED_ELEMENT);
    }

    /**
     * Returns the parent when it is the matching wrapper, and throws when the parent is some other
     * box. A null parent returns null without throwing, as does a box that is not captioned
     * content.
     */
    public final BlockBox getCaptionContainer() {
        if (isTable()) {
            BlockBox wrapper = getParent();
            if (wrapper != null && !wrapper.isTableWrapper()) {
                throw new IllegalStateException("no table wrapper found");
            }
            return wrapper;
        }
        if (isFastTable()) {
            BlockBox wrapper = getParent();
            if (wrapper != null && !wrapper.isFastTableWrapper()) {
                throw new IllegalStateException("no fast table wrapper found");
            }
            return wrapper;
        }
        if (isCaptionedReplacedElement()) {
            BlockBox wrapper = getParent();
            if (wrapper != null && !wrapper.isReplacedElementWrapper()) {
                throw new IllegalStateException("no replaced element wrapper found");
            }
            return wrapper;
        }
        return null;
    }

    public final BlockBox getCaptionedContent() {
        if (isTableWrapper()) {
            return getFirstChildWithCondition(box -> box.isTable());
        }
        if (isFastTableWrapper()) {
            return getFirstChildWithCondition(box -> box.isFastTable());
        }
        if (isReplacedElementWrapper()) {
            return getFirstChildWithCondition(box -> box.isCaptionedReplacedElement());
        }
        return null;
    }

    public CssValue getCaptionedContentWidthLength() {
        BlockBox content = getCaptionedContent();
        // Without captioned content, a fixed keyword value is returned instead of a length.
        return content != null ? content.getWidthLength() : CssValue.KEYWORD_TWO_ALT;
    }

    public CssValue getCaptionedContentHeightLength() {
        BlockBox content = getCaptionedContent();
        return content != null ? content.getHeightLength() : CssValue.KEYWORD_TWO_C;
    }

    public boolean isGeneratedNbsp() {
        return hasFlag(BoxFlag.IS_GENERATED_NBSP);
    }

    void setGeneratedNbsp(boolean value) {
        setFlagValue(BoxFlag.IS_GENERATED_NBSP, value);
    }

    public final BaseFormatter getFormatter() {
        return formatter;
    }

    public final void setFormatter(BaseFormatter formatter) {
        this.formatter = formatter;
    }

    public final FormatterFactory.FormatterType getFormatterType() {
        return formatter != null ? formatter.getType() : null;
    }

    /**
     * Precondition: this box has a parent. The next sibling, parent and fallback ancestor are read
     * before detaching. If the parent has no view root afterwards, the fallback ancestor takes its
     * place.
     */
    public final void removeAndAdjustParentFormatter(boolean singleDetach) {
        BlockBox next = getNextSibling();
        BlockBox parent = getParent();
        BlockBox grandParent = getNonFillerWithSingleChildParent();
        if (singleDetach) {
            detachSingle();
        } else {
            detach();
        }
        if (parent.getViewRoot() == null) {
            parent = grandParent;
        }
        if (!parent.isViewRoot() && !parent.isMultiColumnFormattingContext()) {
            // Table-internal parents keep their formatter. Instead, they and every ancestor up to
            // the top are marked for layout.
            if (parent.isTableInternal()) {
                while (parent != null) {
                    parent.setLayoutState(UpdateLevel.NEED_LAYOUT);
                    parent = parent.getParent();
                }
                return;
            }
            parent.changeFormatter(next);
        }
    }

    /**
     * Only when this box's formatter type actually changed, and the box is split into twins, the
     * new type is pushed to every twin in both directions. This keeps all parts of one box on one
     * formatter type. Each twin passes its own first child for the list-item update.
     */
    public void changeFormatter(BlockBox followingBox) {
        if (updateFormatter((FormatterFactory.FormatterType)null, followingBox) && hasTwin()) {
            FormatterFactory.FormatterType type = getFormatter().getType();
            BlockBox box = getPreviousTwin();
            while (box != null) {
                box.updateFormatter(type, box.getFirstChild());
                box = box.getPreviousTwin();
            }
            for (box = getNextTwin(); box != null; box = box.getNextTwin()) {
                box.updateFormatter(type, box.getFirstChild());
            }
        }
    }

    /**
     * Returns whether the formatter type changed, and does nothing when the box has no view root.
     * A null type is resolved from the box after its computed style is cleared.
     */
    private boolean updateFormatter(FormatterFactory.FormatterType type, BlockBox followingBox) {
        if (viewRoot == null) {
            return false;
        }
        clearComputedStyle();
        FormatterFactory factory = viewRoot.getFormatterFactory();
        if (type == null) {
            type = factory.resolveFormatterType(this);
        }
        boolean formatterChanged = getFormatter().getType() != type;
        if (formatterChanged) {
            BaseFormatter formatter = factory.createFormatter(this, type);
            BaseFormatter oldFormatter = getFormatter();
            // The before=true call runs while the old formatter is set and the before=false call
            // after the new one is set, so the two calls must stay on either side of setFormatter.
            updateInlineMarkers(true);
            releaseReplacedElementData();
            setFormatter(formatter);
            updateInlineMarkers(false);
            updateReplacedElement();
            clearViewCharSequence();
            // When a text box turns inline, only the first twin hands its text node to the DOM
            // view tree manager, so the replacement happens once.
            if ((oldFormatter.getType() == FormatterFactory.FormatterType.TEXT
                    || oldFormatter.getType() == FormatterFactory.FormatterType.GENERATED_TEXT)
                    && (getFormatter().getType() == FormatterFactory.FormatterType.INLINE
                    || getFormatter().getType() == FormatterFactory.FormatterType.INLINE_DELEGATE)
            ) {
                BlockBox oldBox = oldFormatter.getBox();
                if (!oldBox.hasPreviousTwin()) {
                    viewRoot.getDOMViewTreeManager().createBoxFor(this, oldBox.getTextData().loadCharacterData(false));
                }
            }
            if (getFormatter().getType() == FormatterFactory.FormatterType.TEXT) {
                getTextData().resetText();
            }
        } else if (getViewRoot().getBoxSequenceProvider().isStale(this)) {
            clearViewCharSequence();
        }
        viewRoot.getViewFactory().onBoxChanged(this);
        // A box without a parent stops here, with no layout invalidation, list-item remeasure or
        // annotation flush.
        if (getParent() == null) {
            return formatterChanged;
        }
        if (formatterChanged) {
            if (!needsStyle()) {
                updateLayoutDependentData();
            }
            viewRoot.moveBlocksToCorrectPlace();
        }
        invalidate(UpdateLevel.NEED_LAYOUT);
        updateFollowingListItem(followingBox);
        updateAnnotations();
        return formatterChanged;
    }

    public final void updateAnnotations() {
        if (isInline() && (isTextFormattingContext() || isGeneratedTextFormattingContext())) {
            getTextData().getMarkerRenderer().repaint();
        }
        if (isInlineFormattingContext()) {
            getInlineFormattingData().resetTextLayout();
        }
    }

    public final ListItemMarker getListItemMarker() {
        return (ListItemMarker)getCachedValue(LayoutDataKey.LIST_ITEM_MARKER);
    }

    private void clearListItemMarker() {
        ListItemMarker listItemMarker = getListItemMarker();
        if (listItemMarker != null) {
            listItemMarker.release();
            setCachedValue(LayoutDataKey.LIST_ITEM_MARKER, null);
        }
    }

    public final void updateFollowingListItem(BlockBox startBox) {
        BlockBox current = startBox;
        // Skips forward to the first sibling that has a marker. That marker is remeasured only if
        // the sibling's layout state is NORMAL.
        while (current != null && current.getListItemMarker() == null) {
            current = current.getNextSibling();
        }
        if (current != null && current.getLayoutState() == UpdateLevel.NORMAL) {
            current.getListItemMarker().measure();
        }
    }

    /**
     * Returns its own marker first. Otherwise it climbs while each box is the first normal-flow
     * child without a marker, stopping at the view root.
     */
    public final ListItemMarker getLocalListItem() {
        ListItemMarker lim = getListItemMarker();
        if (lim != null) {
            return lim;
        }
        BlockBox current = this;
        while (current != null && !current.isViewRoot() && current.isFirstNormalFlowChild() && current.getListItemMarker() == null) {
            current = current.getParent();
        }
        return current != null ? current.getListItemMarker() : null;
    }

    public final AnchorMarkerData getAnchorMarkerData() {
        return (AnchorMarkerData)getCachedValue(LayoutDataKey.ANCHOR_MARKER_DATA);
    }

    private void clearAnchorMarkerData() {
        AnchorMarkerData anchorMarkerData = getAnchorMarkerData();
        if (anchorMarkerData != null) {
            anchorMarkerData.release();
            setCachedValue(LayoutDataKey.ANCHOR_MARKER_DATA, null);
        }
    }

    final boolean isRegistered() {
        return hasFlag(BoxFlag.IS_REGISTERED);
    }

    final void setRegistered(boolean registered) {
        setFlagValue(BoxFlag.IS_REGISTERED, registered);
    }

    /**
     * Children are released before the box itself, so the tree is torn down depth first.
     * Replaced-element data is cleared whether or not the box was registered.
     */
    final void releaseAll() {
        BlockBox child = getFirstChild();
        while (child != null) {
            child.releaseAll();
            child = child.getNextSibling();
        }
        FloatFormatter floatFormatter = getFloatFormatterSimple();
        if (floatFormatter != null) {
            floatFormatter.finishLayout();
            setCachedValue(LayoutDataKey.FLOAT_FORMATTER, null);
        }
        releaseBackgroundLayerList();
        clearListItemMarker();
        clearAnchorMarkerData();
        // The flag is cleared before unregistering, so a second call never decrements the counts
        // again.
        if (isRegistered()) {
            setRegistered(false);
            unregister();
            clearViewCharSequence();
            viewRoot.notifyBoxRemoved(this);
        }
        clearReplacedElementData();
    }

    /**
     * Without a view root nothing is counted. The per-type counter is indexed by the box type's
     * ordinal and must be matched by unregister.
     */
    protected void register() {
        if (viewRoot != null) {
            viewRoot.totalNumberOfBoxes++;
            viewRoot.boxTypeCounts[getBoxViewType().ordinal()]++;
            viewRoot.getNodeMap().add(this);
        }
    }

    /**
     * The view root itself is never counted down. Other boxes assume a non-null view root here.
     */
    protected void unregister() {
        if (!isViewRoot()) {
            viewRoot.totalNumberOfBoxes--;
            viewRoot.boxTypeCounts[getBoxViewType().ordinal()]--;
            viewRoot.getNodeMap().remove(this);
            updateInlineMarkers(true);
        }
    }

    protected final void updateInlineMarkers(boolean before) {
        if (isInlineFormattingContext()) {
            // Before the formatter goes (or the box leaves) its registration ends; after a new
            // inline formatter is set the box registers.
            if (before) {
                getViewRoot().getMarkerManager().unregister(this);
            } else {
                getViewRoot().getMarkerManager().register(this);
            }
        }
    }

    /**
     * A zero length is not stored, so the getter returns the shared ZERO_VALUE. A percentage or
     * calc value stores 0 as the numeric margin; e.g. 12px stores 12, while 50% stores 0.
     */
    public final void setMarginTopLength(CssValue value) {
        setCachedValue(LayoutDataKey.MARGIN_TOP_LENGTH, value.isZeroValue() ? null : value);
        setMarginTop(!value.isPercentOrCalc() ? value.number : 0.0f);
    }

    public final CssValue getMarginTopLength() {
        return getCachedValueOrDefault(LayoutDataKey.MARGIN_TOP_LENGTH, CssValue.ZERO_VALUE);
    }

    public final void setMarginBottomLength(CssValue value) {
        setCachedValue(LayoutDataKey.MARGIN_BOTTOM_LENGTH, value.isZeroValue() ? null : value);
        setMarginBottom(!value.isPercentOrCalc() ? value.number : 0.0f);
    }

    public final CssValue getMarginBottomLength() {
        return getCachedValueOrDefault(LayoutDataKey.MARGIN_BOTTOM_LENGTH, CssValue.ZERO_VALUE);
    }

    public final void setMarginLeftLength(CssValue value) {
        setCachedValue(LayoutDataKey.MARGIN_LEFT_LENGTH, value.isZeroValue() ? null : value);
        setMarginLeft(!value.isPercentOrCalc() ? value.number : 0.0f);
    }

    public final CssValue getMarginLeftLength() {
        return getCachedValueOrDefault(LayoutDataKey.MARGIN_LEFT_LENGTH, CssValue.ZERO_VALUE);
    }

    public final void setMarginRightLength(CssValue value) {
        setCachedValue(LayoutDataKey.MARGIN_RIGHT_LENGTH, value.isZeroValue() ? null : value);
        setMarginRight(!value.isPercentOrCalc() ? value.number : 0.0f);
    }

    public final CssValue getMarginRightLength() {
        return getCachedValueOrDefault(LayoutDataKey.MARGIN_RIGHT_LENGTH, CssValue.ZERO_VALUE);
    }

    /**
     * vertical picks top or bottom over left or right, and last picks bottom or right over top or
     * left.
     */
    public final CssValue getMarginLength(boolean vertical, boolean last) {
        if (vertical) {
            return last ? getMarginBottomLength() : getMarginTopLength();
        } else {
            return last ? getMarginRightLength() : getMarginLeftLength();
        }
    }

    /**
     * Table-internal boxes have no margins.
     */
    public final boolean supportsMargin() {
        return !isTableInternal();
    }

    public void setMarginTop(float value) {
        setFloatValue(LayoutProperty.MARGIN_TOP, value);
    }

    public float getMarginTop() {
        return getFloatValue(LayoutProperty.MARGIN_TOP);
    }

    public void setMarginBottom(float value) {
        setFloatValue(LayoutProperty.MARGIN_BOTTOM, value);
    }

    public float getMarginBottom() {
        return getFloatValue(LayoutProperty.MARGIN_BOTTOM);
    }

    public void setMarginLeft(float value) {
        setFloatValue(LayoutProperty.MARGIN_LEFT, value);
    }

    public float getMarginLeft() {
        return getFloatValue(LayoutProperty.MARGIN_LEFT);
    }

    public final void setMarginRight(float value) {
        setFloatValue(LayoutProperty.MARGIN_RIGHT, value);
    }

    public final float getMarginRight() {
        return getFloatValue(LayoutProperty.MARGIN_RIGHT);
    }

    /**
     * Same axis and side selection as getMarginLength.
     */
    public final void setMargin(boolean vertical, boolean last, float value) {
        if (vertical) {
            if (last) {
                setMarginBottom(value);
            } else {
                setMarginTop(value);
            }
        } else {
            if (last) {
                setMarginRight(value);
            } else {
                setMarginLeft(value);
            }
        }
    }

	private float cachedFloat;

	private ScopeRegistry scopeRegistry;
	
	/**
	 * Returns the margin of one side.
	 * 
	 * @param vertical if <code>true</code>, the top or bottom margin is returned, otherwise the
	 * left or right margin.
	 * @param far if <code>true</code>, the bottom or right margin is returned, otherwise the
	 * top or left margin.
	 * @return the margin.
	 */
	public final float getMargin(boolean vertical, boolean far) {
		return vertical
				? (far ? getMarginBottom() : getMarginTop())
				: (far ? getMarginRight() : getMarginLeft());
	}
	
	/**
	 * Sets the border for the top.
	 * 
	 * @param length the desired length.
	 */
	public final void setBorderTopLength(CssValue length) {
		// A negative length is stored as zero pixels. A length that counts as the default border
		// length is stored as null, so the getter falls back to CssValue.ZERO_SIZE.
		setCachedValue(LayoutDataKey.BORDER_TOP_LENGTH, length.value < 0 ? CssValue.ZERO_PIXELS : length.isDefaultBorderLength() ? null : length);
	}

	
	/**
	 * Returns the border for the top.
	 * 
	 * @return the length.
	 */
	public final CssValue getBorderTopLength() {
		return getCachedValueOrDefault(LayoutDataKey.BORDER_TOP_LENGTH, CssValue.ZERO_SIZE);
	}

	/**
	 * Sets the border for the bottom.
	 * 
	 * @param length the desired length.
	 */
	public final void setBorderBottomLength(CssValue length) {
		setCachedValue(LayoutDataKey.BORDER_BOTTOM_LENGTH, length.value < 0 ? CssValue.ZERO_PIXELS : length.isDefaultBorderLength() ? null : length);
	}

	
	/**
	 * Returns the border for the bottom.
	 * 
	 * @return the length.
	 */
	public final CssValue getBorderBottomLength() {
		return getCachedValueOrDefault(LayoutDataKey.BORDER_BOTTOM_LENGTH, CssValue.ZERO_SIZE);
	}

	/**
	 * Sets the border for the left.
	 * 
	 * @param length the desired length.
	 */
	public final void setBorderLeftLength(CssValue length) {
		setCachedValue(LayoutDataKey.BORDER_LEFT_LENGTH, length.value < 0 ? CssValue.ZERO_PIXELS : length.isDefaultBorderLength() ? null : length);
	}

	
	/**
	 * Returns the border for the left.
	 * 
	 * @return the length.
	 */
	public final CssValue getBorderLeftLength() {
		return getCachedValueOrDefault(LayoutDataKey.BORDER_LEFT_LENGTH, CssValue.ZERO_SIZE);
	}

	/**
	 * Sets the border for the right.
	 * 
	 * @param length the desired length.
	 */
	public final void setBorderRightLength(CssValue length) {
		setCachedValue(LayoutDataKey.BORDER_RIGHT_LENGTH, length.value < 0 ? CssValue.ZERO_PIXELS : length.isDefaultBorderLength() ? null : length);
	}

	
	/**
	 * Returns the border for the right.
	 * 
	 * @return the length.
	 */
	public final CssValue getBorderRightLength() {
		return getCachedValueOrDefault(LayoutDataKey.BORDER_RIGHT_LENGTH, CssValue.ZERO_SIZE);
	}

	/**
	 * Returns the border length of one side.
	 * 
	 * @param vertical if <code>true</code>, the top or bottom border is returned, otherwise the
	 * left or right border.
	 * @param far if <code>true</code>, the bottom or right border is returned, otherwise the
	 * top or left border.
	 * @return the length.
	 */
	public final CssValue getBorderLength(boolean vertical, boolean far) {
		return vertical
				? (far ? getBorderBottomLength() : getBorderTopLength())
				: (far ? getBorderRightLength() : getBorderLeftLength());
	}
	
	/**
	 * Clears the border lengths.
	 */
	public final void clearBorderLengths() {
		// Each side goes through its setter, so the negative and default rules above still apply
		// to the zero value.
		setBorderTopLength(CssValue.ZERO_PIXELS);
		setBorderBottomLength(CssValue.ZERO_PIXELS);
		setBorderLeftLength(CssValue.ZERO_PIXELS);
		setBorderRightLength(CssValue.ZERO_PIXELS);
	}

	/**
	 * Returns <code>true</code> for boxes that have padding and border properties,
	 * <code>false</code> for boxes without such properties, that is table row
	 * and row group boxes.
	 *
	 * @return <code>true</code> for boxes that have padding and border properties.
	 */
	public final boolean requiresBorderProperties() {
		return !(isTableRow() || isTableRowGroup());
	}
	
	/**
	 * Sets the top border width
	 *
	 * @param width the width to set
	 */
	public final void setBorderTopWidth(float width) {
		// Float widths are turned into lengths through the view root's length factory, so viewRoot
		// must be set before any of these setters is called.
		setBorderTopLength(viewRoot.getLengthFactory().createLength(width));
	}

	/**
	 * Retrieves the top border width
	 *
	 * @return the width
	 */
	public final float getBorderTopWidth() {
		return getBorderTopLength().value;
	}

	
	/**
	 * Sets the bottom border width
	 *
	 * @param width the width to set
	 */
	public final void setBorderBottomWidth(float width) {
		setBorderBottomLength(viewRoot.getLengthFactory().createLength(width));
	}

	
	/**
	 * Retrieves the bottom border width
	 *
	 * @return the width
	 */
	public final float getBorderBottomWidth() {
		return getBorderBottomLength().value;
	}

	
	/**
	 * Sets the left border width
	 *
	 * @param width the width to set
	 */
	public final void setBorderLeftWidth(float width) {
		setBorderLeftLength(viewRoot.getLengthFactory().createLength(width));
	}

	
	/**
	 * Retrieves the left border width
	 *
	 * @return the width
	 */
	public final float getBorderLeftWidth() {
		return getBorderLeftLength().value;
	}


	
	/**
	 * Sets the right border width
	 *
	 * @param width the width to set
	 */
	public final void setBorderRightWidth(float width) {
		setBorderRightLength(viewRoot.getLengthFactory().createLength(width));
	}

	
	/**
	 * Retrieves the right border width
	 *
	 * @return the width
	 */
	public final float getBorderRightWidth() {
		return getBorderRightLength().value;
	}
	
	/**
	 * Returns the border width of one side.
	 * 
	 * @param vertical if <code>true</code>, the top or bottom border is returned, otherwise the
	 * left or right border.
	 * @param far if <code>true</code>, the bottom or right border is returned, otherwise the
	 * top or left border.
	 * @return the width.
	 */
	public final float getBorder(boolean vertical, boolean far) {
		return vertical
				? (far ? getBorderBottomWidth() : getBorderTopWidth())
				: (far ? getBorderRightWidth() : getBorderLeftWidth());
	}

	/**
	 * Sets the padding top.
	 * 
	 * @param top the length for the top.
	 */
	public final void setPaddingTopLength(CssValue top) {
		// A default padding length is stored as null, and the getter then falls back to
		// CssValue.ZERO_HEIGHT.
		setCachedValue(LayoutDataKey.PADDING_TOP_LENGTH, top.isDefaultPaddingLength() ? null : top);
		// Only an absolute length is copied into the float padding. A relative length sets the
		// float padding to 0, and only the cached length keeps its value.
		setPaddingTop(!top.isRelative() ? top.value : 0);
	}

	/**
	 * Returns the padding top.
	 * 
	 * @return the value (never <code>null</code>)
	 */
	public final CssValue getPaddingTopLength() {
		return getCachedValueOrDefault(LayoutDataKey.PADDING_TOP_LENGTH, CssValue.ZERO_HEIGHT);
	}
	
	/**
	 * Sets the padding bottom.
	 * 
	 * @param bottom the length for the bottom.
	 */
	public final void setPaddingBottomLength(CssValue bottom) {
		setCachedValue(LayoutDataKey.PADDING_BOTTOM_LENGTH, bottom.isDefaultPaddingLength() ? null : bottom);
		setPaddingBottom(!bottom.isRelative() ? bottom.value : 0);
	}

	/**
	 * Returns the padding bottom.
	 * 
	 * @return the value (never <code>null</code>)
	 */
	public final CssValue getPaddingBottomLength() {
		return getCachedValueOrDefault(LayoutDataKey.PADDING_BOTTOM_LENGTH, CssValue.ZERO_HEIGHT);
	}

	/**
	 * Sets the padding left.
	 * 
	 * @param left the length for the left.
	 */
	public final void setPaddingLeftLength(CssValue left) {
		setCachedValue(LayoutDataKey.PADDING_LEFT_LENGTH, left.isDefaultPaddingLength() ? null : left);
		setPaddingLeft(!left.isRelative() ? left.value : 0);
	}

	/**
	 * Returns the padding left.
	 * 
	 * @return the value (never <code>null</code>)
	 */
	public final CssValue getPaddingLeftLength() {
		return getCachedValueOrDefault(LayoutDataKey.PADDING_LEFT_LENGTH, CssValue.ZERO_HEIGHT);
	}


	/**
	 * Sets the padding right.
	 * 
	 * @param right the length for the right.
	 */
	public final void setPaddingRightLength(CssValue right) {
		setCachedValue(LayoutDataKey.PADDING_RIGHT_LENGTH, right.isDefaultPaddingLength() ? null : right);
		setPaddingRight(!right.isRelative() ? right.value : 0);
	}

	/**
	 * Returns the padding right.
	 * 
	 * @return the value (never <code>null</code>)
	 */
	public final CssValue getPaddingRightLength() {
		return getCachedValueOrDefault(LayoutDataKey.PADDING_RIGHT_LENGTH, CssValue.ZERO_HEIGHT);
	}

	/**
	 * Returns the padding length of one side.
	 * 
	 * @param vertical if <code>true</code>, the top or bottom padding is returned, otherwise the
	 * left or right padding.
	 * @param far if <code>true</code>, the bottom or right padding is returned, otherwise the
	 * top or left padding.
	 * @return the length.
	 */
	public final CssValue getPaddingLength(boolean vertical, boolean far) {
		return vertical
				? (far ? getPaddingBottomLength() : getPaddingTopLength())
				: (far ? getPaddingRightLength() : getPaddingLeftLength());
	}

	/**
	 * Clears the padding lengths.
	 */
	public final void clearPaddingLengths() {
		setPaddingTopLength(CssValue.ZERO_PIXELS);
		setPaddingBottomLength(CssValue.ZERO_PIXELS);
		setPaddingLeftLength(CssValue.ZERO_PIXELS);
		setPaddingRightLength(CssValue.ZERO_PIXELS);
	}
	
	/**
	 * Returns <code>true</code> for boxes that have padding properties,
	 * <code>false</code> for boxes without such properties, that is table row
	 * and row group boxes.
	 *
	 * @return <code>true</code> for boxes that have padding properties.
	 */
	public final boolean supportsPadding() {
		return !(isTableRow() || isTableRowGroup());
	}


	/**
	 * Sets the padding top
	 *
	 * @param paddingTop the padding to set
	 */
	public final void setPaddingTop(float paddingTop) {
		setFloatValue(LayoutProperty.PADDING_TOP, paddingTop);
	}

	/**
	 * Retrieves the padding top
	 *
	 * @return the paddingTop
	 */
	public final float getPaddingTop() {
		return getFloatValue(LayoutProperty.PADDING_TOP);
	}
	
	/**
	 * Sets the paddingBottom
	 *
	 * @param paddingBottom the value to set
	 */
	public final void setPaddingBottom(float paddingBottom) {
		setFloatValue(LayoutProperty.PADDING_BOTTOM, paddingBottom);
	}

	/**
	 * Retrieves the paddingBottom
	 *
	 * @return the paddingBottom
	 */
	public final float getPaddingBottom() {
		return getFloatValue(LayoutProperty.PADDING_BOTTOM);
	}
	
	/**
	 * Sets the padding left
	 *
	 * @param paddingLeft the padding to set
	 */
	public final void setPaddingLeft(float paddingLeft) {
		setFloatValue(LayoutProperty.PADDING_LEFT, paddingLeft);
	}

	/**
	 * Retrieves the padding left
	 *
	 * @return the padding left
	 */
	public final float getPaddingLeft() {
		return getFloatValue(LayoutProperty.PADDING_LEFT);
	}
	
	/**
	 * Sets the padding right
	 *
	 * @param paddingRight the padding to set
	 */
	public final void setPaddingRight(float paddingRight) {
		setFloatValue(LayoutProperty.PADDING_RIGHT, paddingRight);
	}

	/**
	 * Retrieves the padding right
	 *
	 * @return the padding right
	 */
	public final float getPaddingRight() {
		return getFloatValue(LayoutProperty.PADDING_RIGHT);
	}

	/**
	 * Returns the padding of one side.
	 * 
	 * @param vertical if <code>true</code>, the top or bottom padding is returned, otherwise the
	 * left or right padding.
	 * @param far if <code>true</code>, the bottom or right padding is returned, otherwise the
	 * top or left padding.
	 * @return the padding.
	 */
	public final float getPadding(boolean vertical, boolean far) {
		return vertical
				? (far ? getPaddingBottom() : getPaddingTop())
				: (far ? getPaddingRight() : getPaddingLeft());
	}
	
	/**
	 * Returns the X-value of the margin box of this block box.
	 *
	 * @return the X-value of the margin box.
	 */
	public final float getMarginBoxX() {
		return baselineValue;
	}
	
	/**
	 * Returns the Y-value of the margin box of this block box.
	 *
	 * @return the Y-value of the margin box.
	 */
	public final float getMarginBoxY() {
		return cachedHeight;
	}
	
	/**
	 * Returns the width of the margin box of this block box.
	 *
	 * @return the width of the margin box.
	 */
	public float getMarginBoxWidth() {
		// A page box reports its sheet size instead of width or height plus the surrounding area.
		return isPageBox() ? ((PageBox) this).getSheetWidth() : getWidth() + getSurroundingAreaWidth();
	}
	
	/**
	 * Returns the height of the margin box of this block box.
	 *
	 * @return the height of the margin box.
	 */
	public final float getMarginBoxHeight() {
		return isPageBox() ? ((PageBox) this).getSheetHeight() : getHeight() + getSurroundingAreaHeight();
	}
	
	/**
	 * Returns the margin box of this block box.
	 *
	 * @return the margin box.
	 */
	public final BoxRect getMarginBox() {
		return getMarginBox(null);
	}
	
	/**
	 * Returns the margin box of this block box.
	 *
	 * @param outBox BoxRect where to write the result.
	 * @return the margin box.
	 */
	public final BoxRect getMarginBox(BoxRect outBox) {
		// Passing a BoxRect reuses it and returns that same object. Passing null allocates a new
		// one.
		if (outBox == null) {
			outBox = new BoxRect();
		}
		outBox.setRect(getMarginBoxX(), getMarginBoxY(), getMarginBoxWidth(), getMarginBoxHeight());
		return outBox;
	}

	/**
	 * baselineValue holds the margin box X and cachedHeight the margin box Y, as read by
	 * getMarginBoxX() and getMarginBoxY().
	 */
	private void setMarginBoxOrigin(float marginBoxX, float marginBoxY) {
		baselineValue = marginBoxX;
		cachedHeight = marginBoxY;
	}
	
	/**
	 * Returns the X-value of the border box of this block box.
	 *
	 * @return the X-value of the border box.
	 */
	public final float getBorderBoxX() {
		float x = getMarginBoxX() + getMarginLeft();
		// A page box's border box is shifted by the trim box offset. With margin box X 0, left
		// margin 10 and trim left 5, the border box X is 15.
		if (isPageBox()) {
			PageBox myBox = (PageBox) this;
			x += myBox.getTrimBox().getLeft();
		}
		return x;
	}
	
	/**
	 * Returns the Y-value of the border box of this block box.
	 *
	 * @return the Y-value of the border box.
	 */
	public final float getBorderBoxY() {
		float y = getMarginBoxY() + getMarginTop();
		if (isPageBox()) {
			PageBox myBox = (PageBox) this;
			y += myBox.getTrimBox().getTop();
		}
		return y;
	}
	
	/**
	 * Returns the width of the border box of this block box.
	 *
	 * @return the width of the border box.
	 */
	public final float getBorderBoxWidth() {
		// The flag selects the axis: false adds the horizontal border and padding, and true (used
		// for the height) adds the vertical ones.
		return getWidth() + getBorderPaddingWidth(false);
	}
	
	/**
	 * Returns the height of the border box of this block box.
	 *
	 * @return the height of the border box.
	 */
	public final float getBorderBoxHeight() {
		return getHeight() + getBorderPaddingWidth(true);
	}
	
	/**
	 * Returns the border box of this block box.
	 *
	 * @return the border box.
	 */
	public final BoxRect getBorderBox() {
		return getBorderBox(null);
	}
	
	/**
	 * Returns the border box of this block box.
	 *
	 * @param outBox BoxRect where to write the result.
	 * @return the border box.
	 */
	public final BoxRect getBorderBox(BoxRect outBox) {
		if (outBox == null) {
			outBox = new BoxRect();
		}
		outBox.setRect(getBorderBoxX(), getBorderBoxY(), getBorderBoxWidth(), getBorderBoxHeight());
		return outBox;
	}

	/**
	 * Returns the X-value of the padding box of this block box.
	 *
	 * @return the X-value of the padding box.
	 */
	public final float getPaddingBoxX() {
		// The padding box is inset by the float border widths, not by the cached border lengths.
		return getBorderBoxX() + getBorderLeftWidth();
	}
	
	/**
	 * Returns the Y-value of the padding box of this block box.
	 *
	 * @return the Y-value of the padding box.
	 */
	public final float getPaddingBoxY() {
		return getBorderBoxY() + getBorderTopWidth();
	}
	
	/**
	 * Returns the width of the padding box of this block box.
	 *
	 * @return the width of the padding box.
	 */
	public final float getPaddingBoxWidth() {
		// getWidth() excludes padding. With width 100 and left and right padding of 5 each, the
		// padding box is 110 wide and the content box stays 100.
		return getWidth() + getPaddingLeft() + getPaddingRight();
	}
	
	/**
	 * Returns the height of the padding box of this block box.
	 *
	 * @return the height of the padding box.
	 */
	public final float getPaddingBoxHeight() {
		return getHeight() + getPaddingTop() + getPaddingBottom();
	}
	
	/**
	 * Returns the padding box of this block box.
	 *
	 * @return the padding box.
	 */
	public final BoxRect getPaddingBox() {
		return getPaddingBox(null);
	}
	
	/**
	 * Returns the padding box of this block box.
	 *
	 * @param outBox BoxRect where to write the result.
	 * @return the padding box.
	 */
	public final BoxRect getPaddingBox(BoxRect outBox) {
		if (outBox == null) {
			outBox = new BoxRect();
		}
		outBox.setRect(getPaddingBoxX(), getPaddingBoxY(), getPaddingBoxWidth(), getPaddingBoxHeight());
		return outBox;
	}

	/**
	 * Returns the X-value of the content box of this block box.
	 *
	 * @return the X-value of the content box.
	 */
	public final float getContentBoxX() {
		return getPaddingBoxX() + getPaddingLeft();
	}
	
	/**
	 * Returns the Y-value of the content box of this block box.
	 *
	 * @return the Y-value of the content box.
	 */
	public final float getContentBoxY() {
		return getPaddingBoxY() + getPaddingTop();
	}	
	
	/**
	 * Returns the width of the content box of this block box.
	 *
	 * @return the width of the content box.
	 */
	public final float getContentBoxWidth() {
		return getWidth();
	}
	
	/**
	 * Returns the height of the content box of this block box.
	 *
	 * @return the height of the content box.
	 */
	public final float getContentBoxHeight() {
		return getHeight();
	}
	
	/**
	 * Returns the content box of this block box.
	 *
	 * @return the content box.
	 */
	public final BoxRect getContentBox() {
		return getContentBox(null);
	}
	
	/**
	 * Returns the content box of this block box.
	 *
	 * @param outBox BoxRect where to write the result.
	 * @return the content box.
	 */
	public final BoxRect getContentBox(BoxRect outBox) {
		if (outBox == null) {
			outBox = new BoxRect();
		}
		outBox.setRect(getContentBoxX(), getContentBoxY(), getContentBoxWidth(), getContentBoxHeight());
		return outBox;
	}

	/**
	 * Returns the content width of the block box ignoring any width styles.
	 *
	 * @return the content width.
	 */
	public float getContentWidth() {
		return contentWidth;
	}
	
	/**
	 * Returns the content height of the block box ignoring any height styles.
	 *
	 * @return the content height.
	 */
	public float getContentHeight() {
		return cachedWidth;
	}

	/**
	 * Clears the content width and height.
	 */
	private void resetContentSize() {
		// contentWidth and cachedWidth are the content width and content height.
		contentWidth = 0;
		cachedWidth = 0;
	}

	/**
	 * Updates the content width of the box. The content width relates to
	 * the actual width of contained boxes, whereas the set width may be different due
	 * to min-, max-width or other styles.
	 * 
	 * @param contentWidth the new content width.
	 */
	public final void updateContentWidth(float contentWidth) {
		this.contentWidth = contentWidth;
		// The width is set only when the toolkit says this box uses its content width. Otherwise
		// just contentWidth is recorded and the set width is left alone.
		if (getViewRoot().getBoxSizeToolkit().usesContentWidth(this)) {
			float width = contentWidth;
			// The maximum is applied before the minimum, so the minimum wins when they conflict.
			// For content 300, max 200 and min 250, the width becomes 250. Tables skip this
			// clamping.
			if (!ignoresMinMaxWidth() && !isTable()) {
				if (hasMaxWidth()) {
					if (width > getMaxWidth()) {
						width = getMaxWidth();
					}
				}
				if (width < getMinWidth()) {
					width = getMinWidth();
				}
			}
			setWidth(width);
		}
	}
	
	/**
	 * Updates the content height of the box. The content height relates to
	 * the actual height of contained boxes, whereas the set height may be different due
	 * to min-, max-height or other styles.
	 * 
	 * @param contentHeight the new content height.
	 */
	public final void updateContentHeight(float contentHeight) {
		// cachedWidth holds the content height, the value getContentHeight() returns.
		this.cachedWidth = contentHeight;
		float height = 0;
		boolean setHeight = false;
		// Tables and table-internal boxes only grow here. With a current height of 120 and content
		// height 80, the height stays 120 before min/max are applied.
		if (isTableInternal() || isTable()) {
			setHeight = true;
			height = Math.max(getHeight(), contentHeight);
		} else if (getViewRoot().getBoxSizeToolkit().usesContentHeight(this)) {
			setHeight = true;
			height = contentHeight;
		}
		if (setHeight) {
			// As with width, the maximum is applied first and the minimum last, so the minimum
			// wins over a smaller maximum.
			if (!ignoresMinMaxHeight()) {
				if (hasMaxHeight()) {
					if (height > getMaxHeight()) {
						height = getMaxHeight();
					}
				}
				if (height < getMinHeight()) {
					height = getMinHeight();
				}
			}
			setHeight(height);
		}
	}
	
	/**
	 * Sets the content offset for the Y-axis of a block box.
	 *
	 * @param offset the offset value.
	 */
	public final void setContentOffsetY(float offset) {
		// The absolute position is invalidated only on a real change. Setting the same offset
		// again does not trigger it.
		if (offset != getContentOffsetY()) {
			setFloatValue(LayoutProperty.CONTENT_OFFSET_Y, offset);
			invalidateAbsolutePosition();
		}
	}

	/**
	 * Returns the content offset for the Y-axis of a block box.
	 *
	 * @return the offset value.
	 */
	public final float getContentOffsetY() {
		return getFloatValue(LayoutProperty.CONTENT_OFFSET_Y);
	}

	/**
	 * Sets the top offset.
	 * 
	 * @param value the value.
	 */
	public final void setTopLength(CssValue value) {
		// A default offset is stored as null, and the getter then returns CssValue.KEYWORD_TWO_E.
		setCachedValue(LayoutDataKey.TOP_LENGTH, value.isDefaultOffset() ? null : value);
		// As with padding, a relative offset sets the float offset to 0 while the cached length
		// keeps the original value.
		setTop(!value.isRelative() ? value.value : 0);
	}

	/**
	 * Returns the top offset. The default is {@link CssValue#KEYWORD_TWO_E}.
	 * 
	 * @return the length (never <code>null</code>)
	 */
	public final CssValue getTopLength() {
		return getCachedValueOrDefault(LayoutDataKey.TOP_LENGTH, CssValue.KEYWORD_TWO_E);
	}
	
	/**
	 * Sets the bottom offset.
	 * 
	 * @param value the value.
	 */
	public final void setBottomLength(CssValue value) {
		setCachedValue(LayoutDataKey.BOTTOM_LENGTH, value.isDefaultOffset() ? null : value);
		setBottom(!value.isRelative() ? value.value : 0);
	}

	/**
	 * Returns the bottom offset. The default is {@link CssValue#KEYWORD_TWO_E}.
	 * 
	 * @return the length (never <code>null</code>)
	 */
	public final CssValue getBottomLength() {
		return getCachedValueOrDefault(LayoutDataKey.BOTTOM_LENGTH,  CssValue.KEYWORD_TWO_E);
	}
	
	/**
	 * Sets the left offset.
	 * 
	 * @param value the value.
	 */
	public final void setLeftLength(CssValue value) {
		setCachedValue(LayoutDataKey.LEFT_LENGTH, value.isDefaultOffset() ? null : value);
		setLeft(!value.isRelative() ? value.value : 0);
	}

	/**
	 * Returns the left offset. The default is {@link CssValue#KEYWORD_TWO_E}.
	 * 
	 * @return the length (never <code>null</code>)
	 */
	public final CssValue getLeftLength() {
		return getCachedValueOrDefault(LayoutDataKey.LEFT_LENGTH, CssValue.KEYWORD_TWO_E);
	}
	
	/**
	 * Sets the right offset.
	 * 
	 * @param value the value.
	 */
	public final void setRightLength(CssValue value) {
		setCachedValue(LayoutDataKey.RIGHT_LENGTH, value.isDefaultOffset() ? null : value);
		setRight(!value.isRelative() ? value.value : 0);
	}

	/**
	 * Returns the right offset. The default is {@link CssValue#KEYWORD_TWO_E}.
	 * 
	 * @return the length (never <code>null</code>)
	 */
	public final CssValue getRightLength() {
		return getCachedValueOrDefault(LayoutDataKey.RIGHT_LENGTH, CssValue.KEYWORD_TWO_E);
	}

	/**
	 * Sets the top offset.
	 *
	 * @param offset the offset to set
	 */
	public final void setTop(float offset) {
		setFloatValue(LayoutProperty.TOP, offset);
	}

	/**
	 * Retrieves the top offset.
	 *
	 * @return the offset
	 */
	public final float getTop() {
		return getFloatValue(LayoutProperty.TOP);
	}

	/**
	 * Sets the bottom offset.
	 *
	 * @param offset the offset to set
	 */
	public final void setBottom(float offset) {
		setFloatValue(LayoutProperty.BOTTOM, offset);
	}

	/**
	 * Retrieves the bottom offset.
	 *
	 * @return the offset
	 */
	public final float getBottom() {
		return getFloatValue(LayoutProperty.BOTTOM);
	}

	/**
	 * Sets the left offset.
	 *
	 * @param offset the offset to set
	 */
	public final void setLeft(float offset) {
		setFloatValue(LayoutProperty.LEFT, offset);
	}

	/**
	 * Retrieves the left offset.
	 *
	 * @return the offset
	 */
	public final float getLeft() {
		return getFloatValue(LayoutProperty.LEFT);
	}

	/**
	 * Sets the right offset.
	 *
	 * @param offset the offset to set
	 */
	public final void setRight(float offset) {
		setFloatValue(LayoutProperty.RIGHT, offset);
	}

	/**
	 * Retrieves the right offset.
	 *
	 * @return the offset
	 */
	public final float getRight() {
		return getFloatValue(LayoutProperty.RIGHT);
	}
	
	// true if both the left and the right offset are auto
	final boolean hasAutoHorizontalOffsets() {
		// Both sides must be auto. A single auto side returns false.
		return getLeftLength().isAuto() && getRightLength().isAuto();
	}
	
	// true if both the top and the bottom offset are auto
	final boolean hasAutoVerticalOffsets() {
		return getTopLength().isAuto() && getBottomLength().isAuto();
	}

	/**
	 * @see Shape#contains(double, double)
	 */
	public boolean contains(float x, float y) {
		float myX = getBorderBoxX();
		float myY = getBorderBoxY();
		float myWidth = getBorderBoxWidth();
		float myHeight = getBorderBoxHeight();
		// The test is half-open: the left and top edges are inside, the right and bottom edges are
		// outside. For x = 10 and width = 20, the point 10 is contained and 30 is not, so two
		// abutting boxes never both claim a shared edge.
		return x >= myX && y >= myY && x < myX + myWidth && y < myY + myHeight;
	}

	/**
	 * Indicates whether the area of this block box's shape contains the point specified by <code>x</code>
	 * and <code>y</code>. If this block box is not a shape but a page float area, at least one child must
	 * contain the point; otherwise the border box is tested.
	 */
	public final boolean shapeAreaContains(int x, int y) {
		// For a shape, the border box test comes first, and the shape area is computed only if the
		// point lies inside it. A point inside the border box but outside every listed shape gives
		// false, and so does missing shape data.
		if (isShape()) {
			if (contains(x, y)) {
				if (!isShapeAreaComputed()) {
					// The area is computed lazily, and only once until resetShapeData()
					// invalidates it.
					computeShapeArea();
				}
				List<Shape> shapes = getShapeAreaList();
				if (shapes != null) {
					for (Shape shape : shapes) {
						if (shape.contains(x, y)) {
							return true;
						}
					}
				}
			}
			return false;
		}
		else if (isPageFloatArea()) {
			// A page float area is not tested against its own border box. Only its children count,
			// so an area without children never contains a point.
			for (BlockBox child = getFirstChild(); child != null; child = child.getNextSibling()) {
				if (child.shapeAreaContains(x, y)) {
					return true;
				}
			}
			return false;
		}
		return contains(x, y);
	}
	
	/**
	 * @see Shape#intersects(double, double, double, double)
	 */
	public boolean intersects(float x, float y, float w, float h) {
		float myX = getBorderBoxX();
		float myY = getBorderBoxY();
		float myWidth = getBorderBoxWidth();
		float myHeight = getBorderBoxHeight();
		// A box or query area with zero or negative width or height never intersects. Strict
		// comparisons mean that rectangles which only touch do not count.
		return myWidth > 0 && myHeight > 0 && w > 0 && h > 0 && x+w > myX &&
				y+h > myY && x < myX+myWidth && y < myY+myHeight;
	}

	/**
	 * Returns the CSS shape data of this block box if it is a shape, and <code>null</code> otherwise.
	 */
	public OutlineShapes getShapeData() {
		return (OutlineShapes) getCachedValue(LayoutDataKey.SHAPE_DATA);
	}

	/**
	 * Returns <code>true</code> if this block box is a shape, <code>false</code> otherwise.
	 */
	public boolean isShape() {
		// Shape status depends only on the node carrying the class "roShape", not on whether shape
		// data is cached.
		return NodeUtils.hasClass2(getNode(), "roShape");
	}

	/**
	 * Returns this shape's area as a list of shapes if it is a shape, <code>null</code> otherwise.
	 */
	public List<Shape> getShapeAreaList() {
		OutlineShapes shapeData = getShapeData();
		// Without cached shape data, the result is null even for a box carrying the shape class.
		return (shapeData != null ? shapeData.getShapes() : null);
	}

	/**
	 * Returns this shape's area as one combined shape if it is a shape, <code>null</code> otherwise.
	 */
	public Shape getShapeArea() {
		OutlineShapes shapeData = getShapeData();
		return (shapeData != null ? shapeData.getCombinedShape() : null);
	}
	
	/**
	 * Returns <code>true</code> if the area of this block box's shape has been computed, <code>false</code>
	 * otherwise or if this block box has no shape data.
	 */
	public boolean isShapeAreaComputed() {
		OutlineShapes shapeData = getShapeData();
		// Missing shape data counts as not computed, so shapeAreaContains() calls
		// computeShapeArea(), which then does nothing.
		return (shapeData != null ? shapeData.isValid() : false);
	}
	
	/**
	 * Invalidates this block box's shape data.
	 */
	private void resetShapeData() {
		OutlineShapes shapeData = getShapeData();
		if (shapeData != null) {
			shapeData.invalidate();
		}
	}

	/**
	 * Computes the area of this block box's shape if it is one, or does nothing otherwise.
	 */
	public void computeShapeArea() {
		OutlineShapes shapeData = getShapeData();
		if (shapeData != null) {
			shapeData.computeShapes();
		}
	}

	/**
	 * Returns the nearest ancestor of this block box that is a float.
	 *
	 * @return a float box or null.
	 */
	public final FloatBox getFloatAncestor() {
		// The search starts at the parent, so a float box never returns itself.
		BlockBox parent = getParent();
		while (parent != null) {
			if (parent.isFloatedBox()) {
				return (FloatBox) parent;
			}
			parent = parent.getParent();
		}
		return null;
	}

	/**
	 * Returns the strongest page break value before.
	 *
	 * @return the strongest page break value before.
	 */
	public short getPropagatedBreakBefore() {
		if (clearValue < 0) {
			propagateBreaks();
		}
		return clearValue;
	}

	/**
	 * Returns the strongest page break value after.
	 *
	 * @return the strongest page break value after.
	 */
	public short getPropagatedBreakAfter() {
		if (floatSide < 0) {
			propagateBreaks();
		}
		return floatSide;
	}
	
	/**
	 * Computes the break-before and break-after values of this box, combined with the values
	 * propagated from its first and last normal flow children. Inline boxes and table cells
	 * get the value 2 for both.
	 */
	private void propagateBreaks() {
		if (isInline() || isTableCell()) {
			// Inline boxes and table cells never read their own break styles or look at children.
			// Both directions are fixed to 2, and no further recomputation is triggered because 2
			// is not negative.
			floatSide = clearValue = 2;
		}
		else {
			// The getters below read the cached break fields, so those fields must be loaded first
			// when the box still needs style. Otherwise getBreakBefore() and getBreakAfter()
			// resolve stale values.
			if (needsStyle()) {
				loadBreakStyles();
			}
			clearValue = getBreakBefore();
			BlockBox child = getFirstNormalFlowChild();
			if (child != null) {
				// a flex container takes the break value from the flex line of the child
				short breakValue = -1;
				// The flex line value is used only for a flex container in layout state NORMAL
				// whose flex data is not a row. The child is cast to FlexItem, so every
				// normal-flow child of such a container must be one. A missing line leaves -1 and
				// falls through to the child chain below.
				if (isFlexContainer() && getLayoutState() == UpdateLevel.NORMAL && !getFlexData().isRow()) {
					FlexLine line = ((FlexItem) child).getLine();
					if (line != null) {
						breakValue = line.getBreakBefore();
					}
				}
				// -1 means no flex line value was found. A table takes the value from its first
				// body rather than its first child, and a table wrapper takes it from its
				// captioned content. If neither exists, breakValue stays -1 and is passed on as
				// is.
				if (breakValue < 0) {
					if (isTable()) {
						BlockBox castChild = ((TableBox) this).getFirstBody();
						if (castChild != null) {
							breakValue = castChild.getPropagatedBreakBefore();
						}
					}
					else if (isTableWrapper()) {
						BlockBox castChild = getCaptionedContent();
						if (castChild != null) {
							breakValue = castChild.getPropagatedBreakBefore();
						}
					}
					else {
						// Recursing through the child's getter fills the child's own cache. A
						// chain of nested first children is therefore computed once per box, not
						// once per ancestor.
						breakValue = getFirstChild().getPropagatedBreakBefore();
					}
				}
				// The box's own break-before competes with the adjusted child value, and the
				// strongest one wins. With no normal-flow child, the box keeps its own resolved
				// break-before.
				clearValue = PageBreakResolver.selectStrongestBreak(new short[]{clearValue,
							adjustBreakValue(breakValue)});
			}
			floatSide = getBreakAfter();
			child = getLastNormalFlowChild();
			// Break-after is taken from the last child only when this box is itself in normal
			// flow. Break-before has no such condition.
			if (child != null && isNormalFlow()) {
				// a flex container takes the break value from the flex line of the child
				short breakValue = -1;
				if (isFlexContainer() && getLayoutState() == UpdateLevel.NORMAL && !getFlexData().isRow()) {
					FlexLine line = ((FlexItem) child).getLine();
					if (line != null) {
						breakValue =  line.getBreakAfter();
					}
				}
				if (breakValue < 0) {
					if (isTable()) {
						BlockBox castChild =  ((TableBox) this).getLastBody();
						if (castChild != null) {
							breakValue = castChild.getPropagatedBreakAfter();
						}
					}
					else if (isTableWrapper()) {
						BlockBox castChild =  getCaptionedContent();
						if (castChild != null) {
							breakValue = castChild.getPropagatedBreakAfter();
						}
					}
					else {
						breakValue =  getLastChild().getPropagatedBreakAfter();
					}
				}
				floatSide = PageBreakResolver.selectStrongestBreak(new short[]{floatSide, 
							adjustBreakValue(breakValue)});
			}
		}
	}
	
	/**
	 * Replaces a propagated break value by 2 where the parent is a column box (values 444 and 447)
	 * or a region flow content box (values 445 and 448).
	 */
	private short adjustBreakValue(short breakValue) {
		// The test looks at this box's parent, not the child's. getParent() must therefore be
		// non-null whenever one of these four values arrives here. Any other value, including -1,
		// passes through unchanged.
		switch (breakValue) {
		case 444:
		case 447:
			return (getParent().isColumnBox()) ? 2 : breakValue;
		case 445:
		case 448:
			return (getParent().isRegionFlowContentBox()) ? 2 : breakValue;
		}
		return breakValue;
	}
	
	/**
	 * Invalidates propagated styles and resets the cached values to recompute lazily.
	 */
	public void invalidatePropagatedStylesCache() {
		// Both caches are reset together, since propagateBreaks() always recomputes both.
		clearValue = floatSide = -1;
	}

	/**
	 * Loads all page break style properties for caching.
	 */
	private void loadBreakStyles() {
		// boxSizing holds the raw break-before value and breakAfterRaw the raw break-after value.
		// Only these two go through direction resolution. break-inside is stored exactly as read.
		boxSizing = resolveBreakProperty(CssProperty.BREAK_BEFORE);
		breakAfterRaw = resolveBreakProperty(CssProperty.BREAK_AFTER);
		breakInside = getCSSNumericalStringValue(CssProperty.BREAK_INSIDE);
	}

	/**
	 * Returns the numerical string value of the requested break property, with the values 176 and 177
	 * mapped to 164 or 166 depending on the direction of the styled document.
	 * @param property the break property.
	 * @return the numerical string representing the break value.
	 */
	private short resolveBreakProperty(CssProperty property) {
		short breakProperty = getCSSNumericalStringValue(property);
		// In a right-to-left document, 176 becomes 166 and 177 becomes 164. In a left-to-right
		// document, 176 becomes 164 and 177 becomes 166.
		if (breakProperty == 176) {
			return (getViewRoot().getCSSStyledDocument().isRightToLeft()) ? (short) 166 : (short) 164;
		} else if (breakProperty == 177) {
			return (getViewRoot().getCSSStyledDocument().isRightToLeft()) ? (short) 164 : (short) 166;
		} else {
			return breakProperty;
		}
	}
	
	/**
	 * Returns <code>true</code> when break-before or break-after is set to a value other than 2 on
	 * this block box.
	 * 
	 * @return <code>true</code> when there are break styles defined.
	 */
	public final boolean hasBreakStyles() {
		// This reads the raw cached fields directly. Before loadBreakStyles() has run they hold
		// the Java default 0, so this returns true.
		return (boxSizing != 2) || (breakAfterRaw != 2);
	}
	
	/**
	 * Returns the non-resolved CSS3 break-before property value.
	 * 
	 * @return the non-resolved CSS3 break-before property value.
	 */
	public final short getBreakBeforeRAW() {
		return boxSizing;
	}

	/**
	 * Returns the non-resolved CSS3 break-after property value.
	 * 
	 * @return the non-resolved CSS3 break-after property value.
	 */
	public final short getBreakAfterRAW() {
		return breakAfterRaw;
	}

	/**
	 * Returns the resolved CSS3 break-before property value.
	 * 
	 * @return the resolved CSS3 break-before property value.
	 */
	public final short getBreakBefore() {
		return resolveBreakValue(boxSizing);
	}

	/**
	 * Returns the resolved CSS3 break-after property value.
	 * 
	 * @return the resolved CSS3 break-after property value.
	 */
	public final short getBreakAfter() {
		return resolveBreakValue(breakAfterRaw);
	}

	/**
	 * Returns the resolved CSS3 break-inside property value.
	 * 
	 * @return the resolved CSS3 break-inside property value.
	 */	
	public final short getBreakInside() {
		return resolveBreakValue(breakInside);
	}

  private long flags = BoxFlag.DEFAULT_FLAGS;
  private LazyRange range;
  private short breakAfter;
  private float width;
  private float height;
  private float x;
  private float y;
  private int zIndex;

  /**
   * Returns the given break value if it applies in the current context, otherwise 2.
   */
  private short resolveBreakValue(short breakValue) {
    // Each group of break values is kept only when its condition holds: paged media, a break that
    // the pagination toolkit accepts for this box, an enclosing column box, or an enclosing region
    // flow content box. Any other value, and any value whose condition fails, becomes 2.
    switch (breakValue) {
    case 164:
    case 166:
    case 409:
    case 446:
      if (getViewRoot().isPagedMedia()) {
        return breakValue;
      }
      break;
    case 333:
    case 334:
      if (getViewRoot().getPaginationToolkit().isBreakApplicable(this)) {
        return breakValue;
      }
      break;
    case 444:
    case 447:
      if (getColumnBox() != null) {
        return breakValue;
      }
      break;
    case 445:
    case 448:
      if (getRegionFlowContentBox() != null) {
        return breakValue;
      }
      break;
    default:
      break;
    }
    return 2;
  }

  public final boolean isNormalFlow ()
  {
    // These view types are never in normal flow. All other boxes are, unless they are absolutely
    // positioned.
    switch (getBoxViewType()) {
    case PAGE:
    case VIEW_ROOT:
    case FLOATED:
    case PAGE_MARGIN:
    case FOOTNOTE_AREA:
    case PAGE_FLOAT:
    case PAGE_FLOAT_ANCHOR:
    return false;
    }
    return !isAbsolutelyPositioned();
  }

  public final boolean isBubble() {
    return getBubbleData() != null;
  }

  public final boolean isInsideBubble() {
    return getContainingBubble() != null;
  }

  /**
   * Returns this box if it is a bubble, otherwise the nearest ancestor that is a bubble, or null.
   */
  public final BlockBox getContainingBubble() {
    // A bubble is its own containing bubble, so isInsideBubble is also true for the bubble itself.
    if (isBubble()) return this;
    BlockBox parent = getParent();
    while (parent != null) {
      if (parent.isBubble()) return parent;
      parent = parent.getParent();
    }
    return null;
  }

  public BubbleData getBubbleData() {
    return null;
  }

  public BlockBox getContinuationMarkerBeforeBreakBox() {
    return (BlockBox) getCachedValue(LayoutDataKey.CONTINUATION_MARKER_BEFORE_BREAK_BOX);
  }

  public void setContinuationMarkerBeforeBreakBox(BlockBox continuationMarkerBeforeBreakBox) {
    setCachedValue(LayoutDataKey.CONTINUATION_MARKER_BEFORE_BREAK_BOX, continuationMarkerBeforeBreakBox);
  }

  public boolean hasContinuationMarkerStyles() {
    return hasFlag(BoxFlag.HAS_CONTINUATION_MARKER_STYLE);
  }

  public boolean isBaseLineAligned() {
    return false;
  }

  public final boolean isLeftToRightDirection() {
    return !hasFlag(BoxFlag.DIRECTION_VALUE_IS_RTL);
  }

  public final short getUnicodeBidi() {
    return unicodeBidi;
  }

  public boolean isLeftToRightTextDirection () {
    return isLeftToRightDirection();
  }

  public final boolean isRTLContext() {
    // An inline box takes its direction from its inline formatting context. A continuous box takes
    // it from its first child, recursively, so it needs a first child. In every other case the
    // box's own direction is used.
    if (isInline()) {
      final BlockBox containingIFC = getInlineFormattingContext();
      if (containingIFC != null) {
        return !containingIFC.isLeftToRightDirection();
      }
    } else if (isContinuousBox()) {
      return getFirstChild().isRTLContext();
    }
    return !isLeftToRightDirection();
  }

  /**
   * Returns the direction of the containing block of this element.
   * Falls back to the direction of this element if there is no containing block or it is the view root.
   *
   * @return <code>true</code> if the direction is left to right, <code>false</code> if it is right-to-left.
   */
  public final boolean containingBlockIsLeftToRightDirection() {
    final BlockBox containingBlock = getContainingBlockBox();
    // The view root is skipped as a containing block, so boxes directly under it use their own
    // direction.
    if (containingBlock != null && ! containingBlock.isViewRoot()) {
      return containingBlock.isLeftToRightDirection();
    }
    return isLeftToRightDirection();
  }

  final boolean matchesTextDirection(final boolean ltr) {
    return ltr == isLeftToRightTextDirection();
  }

  public final boolean isVisible() {
    // Two visibility values count as hidden. Every other value, including 0, counts as visible.
    return visibility != 331 && visibility != 329;
  }

  private int computeOrder() {
    return (isFlexItem() || isGridItem()) ? getCSSValue(CssProperty.ORDER).getIntegerValue(0) : 0;
  }

  public final int getOrder() {
    return flowIndex;
  }

  protected final void setWidthLength(final CssValue newLength) {
    // The initial width is stored as null so the getter returns its default. A percentage leaves
    // the numeric width at 0, and only the cached length keeps the percentage.
    setCachedValue(LayoutDataKey.WIDTH_LENGTH, newLength.isInitialWidth() ? null : newLength);
    setWidth(newLength.isPercentage() ? 0 : newLength.number);
  }

  public final CssValue getWidthLength() {
    return getCachedValueOrDefault(LayoutDataKey.WIDTH_LENGTH, CssValue.AUTO_TWO_ALT);
  }

  public final void setWidth(final float newWidth) {
    width = newWidth;
  }

  public final float getWidth() {
    return width;
  }

  private boolean isBlockNotTableLike() {
    return !isSimpleInline() && !isTableRow() && !isTableRowGroup();
  }

  protected final void setHeightLength(final CssValue newLength) {
    setCachedValue(LayoutDataKey.HEIGHT_LENGTH, newLength.isInitialHeight() ? null : newLength);
    setHeight(newLength.isPercentage() ? 0 : newLength.number);
  }

  public final CssValue getHeightLength() {
    final CssValue cachedValue = getCachedValueOrDefault(LayoutDataKey.HEIGHT_LENGTH, CssValue.AUTO_TWO_C);
    // A locked flex item always reports AUTO_TWO. A percentage that cannot resolve against an
    // indefinite parent height falls back to AUTO_TWO_C, which is also the default when nothing is
    // cached.
    return (isFlexItem() && ((FlexItem) this).isLocked(true))
      ? CssValue.AUTO_TWO
      : (!isPercentHeightIndefiniteInParent(cachedValue) ? cachedValue : CssValue.AUTO_TWO_C);
  }

  public void setHeight(final float newHeight) {
    height = newHeight;
  }

  public float getHeight() {
    return height;
  }

  private boolean isNotSimpleInline() {
    return !isSimpleInline();
  }

  public final void setMinWidthLength(final CssValue newLength) {
    setCachedValue(LayoutDataKey.MIN_WIDTH_LENGTH, newLength.isInitialMinWidth() ? null : newLength);
    setMinWidth(newLength.isPercentage() ? 0 : newLength.number);
  }

  public final CssValue getMinWidthLength() {
    return getCachedValueOrDefault(LayoutDataKey.MIN_WIDTH_LENGTH, CssValue.MIN_WIDTH_DEFAULT);
  }

  public final void setMinWidth(final float computedMinWidth) {
    setFloatValue(LayoutProperty.MIN_WIDTH, computedMinWidth);
  }

  public final float getMinWidth() {
    return getFloatValue(LayoutProperty.MIN_WIDTH);
  }

  public final void setHasMaxWidth(final boolean flag) {
    setFlagValue(BoxFlag.HAS_MAX_WIDTH, flag);
  }

  public final boolean hasMaxWidth() {
    return hasFlag(BoxFlag.HAS_MAX_WIDTH);
  }

  public final void setMaxWidthLength(final CssValue newLength) {
    setCachedValue(LayoutDataKey.MAX_WIDTH_LENGTH, newLength.isInitialMaxWidth() ? null : newLength);
    setMaxWidth(newLength.isPercentage() ? 0 : newLength.number);
    // The flag follows isFixed, so a stored 0 from a percentage is not marked as a maximum. Check
    // hasMaxWidth before relying on getMaxWidth.
    setHasMaxWidth(newLength.isFixed());
  }

  public final CssValue getMaxWidthLength() {
    return getCachedValueOrDefault(LayoutDataKey.MAX_WIDTH_LENGTH, CssValue.MAX_WIDTH_DEFAULT);
  }

  public final void setMaxWidth(final float computedMaxWidth) {
    setFloatValue(LayoutProperty.MAX_WIDTH, computedMaxWidth);
  }

  public final float getMaxWidth() {
    return getFloatValue(LayoutProperty.MAX_WIDTH);
  }

  public final void setMinHeightLength(final CssValue newLength) {
    setCachedValue(LayoutDataKey.MIN_HEIGHT_LENGTH, newLength.isInitialMinHeight() ? null : newLength);
    setMinHeight(newLength.isPercentage() ? 0 : newLength.number);
  }

  public final CssValue getMinHeightLength() {
    final CssValue cachedValue = getCachedValueOrDefault(LayoutDataKey.MIN_HEIGHT_LENGTH, CssValue.MIN_HEIGHT_DEFAULT);
    // A percentage minimum against an indefinite parent height falls back to MIN_HEIGHT_DEFAULT,
    // in the same way as the height and maximum height.
    return !isPercentHeightIndefiniteInParent(cachedValue) ? cachedValue : CssValue.MIN_HEIGHT_DEFAULT;
  }

  public final void setMinHeight(final float computedMinHeight) {
    setFloatValue(LayoutProperty.MIN_HEIGHT, computedMinHeight);
  }

  public final float getMinHeight() {
    return getFloatValue(LayoutProperty.MIN_HEIGHT);
  }

  public final void setHasMaxHeight(final boolean flag) {
    setFlagValue(BoxFlag.HAS_MAX_HEIGHT, flag);
  }

  public final boolean hasMaxHeight() {
    return hasFlag(BoxFlag.HAS_MAX_HEIGHT);
  }

  public final void setMaxHeightLength(final CssValue newLength) {
    setCachedValue(LayoutDataKey.MAX_HEIGHT_LENGTH, newLength.isInitialMaxHeight() ? null : newLength);
    setMaxHeight(newLength.isPercentage() ? 0 : newLength.number);
    // Same rule as for the width: hasMaxHeight is set only for fixed lengths.
    setHasMaxHeight(newLength.isFixed());
  }

  public final CssValue getMaxHeightLength() {
    final CssValue cachedValue = getCachedValueOrDefault(LayoutDataKey.MAX_HEIGHT_LENGTH, CssValue.MAX_HEIGHT_DEFAULT);
    return !isPercentHeightIndefiniteInParent(cachedValue) ? cachedValue : CssValue.MAX_HEIGHT_DEFAULT;
  }

  public final void setMaxHeight(final float computedMaxHeight) {
    setFloatValue(LayoutProperty.MAX_HEIGHT, computedMaxHeight);
  }

  public final float getMaxHeight() {
    return getFloatValue(LayoutProperty.MAX_HEIGHT);
  }

  public final CssValue getSizeLength(final boolean vertical) {
    return vertical ? getHeightLength() : getWidthLength();
  }

  public final float getSize(final boolean vertical) {
    return vertical ? getHeight() : getWidth();
  }

  public final void setSize(final float size, final boolean vertical) {
    if (vertical) {
      setHeight(size);
    } else {
      setWidth(size);
    }
  }

  public final CssValue getMinSizeLength(final boolean vertical) {
    return vertical ? getMinHeightLength() : getMinWidthLength();
  }

  public final float getMinSize(final boolean vertical) {
    return vertical ? getMinHeight() : getMinWidth();
  }

  public final CssValue getMaxSizeLength(final boolean vertical) {
    return vertical ? getMaxHeightLength() : getMaxWidthLength();
  }

  public final boolean hasMaxSize(final boolean vertical) {
    return vertical ? hasMaxHeight() : hasMaxWidth();
  }

  public final float getMaxSize(final boolean vertical) {
    return vertical ? getMaxHeight() : getMaxWidth();
  }

  /**
   * Checks whether the containing block has a definite size in the given direction.
   *
   * Grid items return {@code resolved}. Table captions return {@code resolved} for the width and
   * <code>false</code> for the height. Absolutely positioned elements always return <code>true</code>.
   * Tables use the containing block of their containing block, unless that one is a grid item.
   * A flex item containing block that is locked in the direction is not definite.
   *
   * @param vertical if height should be checked
   * @return <code>true</code> if the containing block has a definite size.
   */
  public final boolean hasCBWithDefiniteSize(final boolean resolved, final boolean vertical) {
    // The order of these checks matters. Grid items, captions and absolutely positioned boxes are
    // decided before any containing block is looked up, so they return even when there is none.
    if (isGridItem()) {
      return resolved;
    }
    if (isTableCaption()) {
      return vertical ? false : resolved;
    }
    if (isAbsolutelyPositioned()) {
      return true;
    }

    BlockBox containingBlock = getContainingBlockBox();
    // Tables look one containing block further out, except when the direct containing block is a
    // grid item, which answers with resolved.
    if (containingBlock != null && (isTable() || isFastTable())) {
      if (containingBlock.isGridItem()) {
        return resolved;
      }
      containingBlock = containingBlock.getContainingBlockBox();
    }

    if (containingBlock != null && containingBlock.isFlexItem() && ((FlexItem) containingBlock).isLocked(vertical)) {
      return false;
    }
    // A missing containing block counts as not definite.
    return containingBlock != null && containingBlock.isSizeDefinite(resolved, vertical);
  }

  public final boolean isSizeDefinite(final boolean resolved, final boolean vertical) {
    return vertical ? isHeightDefinite(resolved) : isWidthDefinite(resolved);
  }

  public final boolean isWidthDefinite(final boolean resolved) {
    // Before resolution, tables and table cells never report a definite width, whatever their
    // width length says.
    if (!resolved && (isTableCell() || isTable())) {
      return false;
    }

    final CssValue widthLength = getWidthLength();
    if (widthLength.isFixed()) {
      return true;
    } else if (widthLength.isPercentage()) {
      return hasCBWithDefiniteSize(resolved, false);
    } else if (widthLength.isAuto()) {
      // For an auto width, the ancestors up to the nearest formatting context root are checked,
      // and the first one whose width is not auto decides. A fixed width is definite, a percentage
      // defers to its containing block, and any other length answers with resolved.
      BlockBox element = this;
      if (!element.isFormattingContextRoot()) {
        element = element.getParent();
        while (element != null && !element.isFormattingContextRoot()) {
          final CssValue parentWidth = element.getWidthLength();
          if (parentWidth.isFixed()) {
            return true;
          } else if (parentWidth.isPercentage()) {
            return element.hasCBWithDefiniteSize(resolved, false);
          } else if (!parentWidth.isAuto()) {
            return resolved;
          }
          element = element.getParent();
        }
      }
      // If no ancestor decided, the formatting context root decides. If the walk ran past the top
      // without finding one, element is null, which counts as definite. A box that is itself a
      // formatting context root skips the walk and is checked directly.
      return isContainerWidthDefinite(element, resolved);
    } else if (widthLength.isMinContent() || widthLength.isMaxContent()) {
      return resolved;
    }
    return false;
  }

  private boolean isContainerWidthDefinite(final BlockBox element, final boolean resolvePhase) {
    // A null element means the ancestor walk found no formatting context root, and that is treated
    // as definite.
    if (element == null) {
      return true;
    }
    if (!resolvePhase && (element.isTableCell() || element.isTable())) {
      return false;
    }
    if (!element.getWidthLength().isAuto()) {
      return true;
    }
    if ((element.isUndividableContainerBox() && !element.isRegionFlowContentBox()) || element.isViewRoot()) {
      return true;
    }

    if (element.isAbsolutelyPositioned()) {
      // The width is auto at this point, so this is true only in the resolve phase or when both
      // left and right are set.
      return resolvePhase || !element.getWidthLength().isAuto() || (!element.getLeftLength().isAuto() && !element.getRightLength().isAuto());
    }
    if (element.isIndependentInline() || element.isFloatedBox()) {
      return resolvePhase;
    }
    if (element.isFlexItem()) {
      final FlexItem flexItem = (FlexItem) element;
      // A flex item whose container is not a row container defers to needsResolution(false).
      // Otherwise its width is definite when it is stretched in a single-line parent of definite
      // width, or once it has reached the cross size prelayout stage.
      if (!flexItem.isRowContainer()) {
        return flexItem.needsResolution(false);
      }
      return (flexItem.getUsedAlignSelf() == AlignmentResolver.Alignment.STRETCH && !flexItem.getParent().getFlexData().isWrap() && flexItem.getParent().isWidthDefinite(resolvePhase))
        || flexItem.hasReachedStage(FlexItem.LayoutStage.S3_CROSS_SIZE_PRELAYOUT_SIZE);
    }
    if (element.isGridItem()) {
      return resolvePhase;
    }
    return element.isBlockFormattingContext() || element.isFlexFormattingContext() || element.isGridFormattingContext();
  }

  public final boolean isHeightDefinite(final boolean resolved) {
    if (isPageBox()) {
      return true;
    }

    final CssValue heightLength = getHeightLength();
    if (heightLength.isFixed()) {
      return true;
    } else if (heightLength.isPercentage()) {
      return hasCBWithDefiniteSize(resolved, true);
    }
    // This is reached only for lengths that are neither fixed nor percentage. An absolutely
    // positioned box then needs both top and bottom set.
    if (isAbsolutelyPositioned()) {
      return !getHeightLength().isAuto() || (!getTopLength().isAuto() && !getBottomLength().isAuto());
    } else if (heightLength.isAuto()) {
      if (isFlexItem()) {
        final FlexItem flexItem = (FlexItem) this;
        if (flexItem.isRowContainer()) {
          // A flex item with grow and shrink both 0 has a definite height only through a fixed
          // effective basis. If either factor is positive, the parent height must be definite.
          // Before resolution that is enough; after it, needsResolution(true) decides.
          if ((flexItem.getFlexGrow() == 0f) && (flexItem.getFlexShrink() == 0f)) {
            final CssValue effectiveBasis = flexItem.getEffectiveBasis(false);
            if (effectiveBasis.isFixed()) {
              return true;
            }
          } else {
            if ((flexItem.getFlexGrow() > 0 || flexItem.getFlexShrink() > 0) && flexItem.getParent().isHeightDefinite(resolved)) {
              return !resolved || flexItem.needsResolution(true);
            }
          }
        } else if (!flexItem.isAutoStretch()) {
          return false;
        } else {
          return !resolved || flexItem.needsResolution(true);
        }
      } else if (isGridItem()) {
        // Grid item heights are definite only in the resolved phase, outside pre-layout, and when
        // the box size toolkit agrees.
        return resolved && !((GridItemBox) this).isPreLayout() && viewRoot.getBoxSizeToolkit().isGridItemAlignmentSafe((GridItemBox) this);
      }
    }
    return false;
  }

  private void setBoxSizingBox(final boolean boxSizingBox) {
    setFlagValue(BoxFlag.BOX_SIZING_BOX, boxSizingBox);
  }

  public final boolean isBoxSizingBox() {
    return hasFlag(BoxFlag.BOX_SIZING_BOX);
  }

  /**
   * Subtracts the border and padding width from the {@code result} if box-sizing is border-box.
   *
   * @param result    the width or height that should get border-widths and padding dimensions subtracted from
   * @param vertical whether the vertical border and padding are subtracted
   *
   * @return the original or border-padding reduced value depending upon box-sizing
   */
  public final float applyBoxSizing(final float result, final boolean vertical) {
    if (isBoxSizingBox()) {
      // The result is clamped at 0. For example, a border-box width of 10 with 14 of border and
      // padding gives 0, not -4.
      return Math.max(result - getBorderPaddingWidth(vertical), 0f);
    }
    return result;
  }

  /**
   * Subtracts the border and padding width from the {@code result} if box-sizing is border-box.
   * @param result    the width or height that should get border-widths and padding dimensions subtracted from
   * @param vertical whether the vertical border and padding are subtracted
   * @param valueOnWhichPaddingIsRelative the value the padding lengths are resolved against
   * @return the original or border-padding reduced value depending upon box-sizing
   */
  public final float applyBoxSizing(final float result, final boolean vertical, final float valueOnWhichPaddingIsRelative) {
    if (isBoxSizingBox()) {
      return Math.max(result - getBorderPaddingWidth(vertical, valueOnWhichPaddingIsRelative), 0f);
    }
    return result;
  }

  /**
   * Sums up all the horizontal or vertical border and padding width in the resolved layout used values.
   *
   * @param vertical determines direction
   */
  public final float getBorderPaddingWidth(final boolean vertical) {
    return vertical ? getBorderTopWidth() + getPaddingTop() + getPaddingBottom() + getBorderBottomWidth() : getBorderLeftWidth() + getPaddingLeft() + getPaddingRight() + getBorderRightWidth();
  }

  /**
   * Sums up all the horizontal or vertical border and padding width, resolving the paddings against the given value.
   *
   * @param vertical determines direction
   */
  public final float getBorderPaddingWidth(final boolean vertical, final float valueOnWhichPaddingIsRelative) {
    // Borders use their used widths, while paddings are resolved against the given value. For
    // example, with 1 border on each side and a 10% padding against 200, the vertical sum is 1 +
    // 20 + 1 + 20 = 42.
    return vertical ? getBorderTopWidth() + getPaddingTopLength().resolve(valueOnWhichPaddingIsRelative) + getBorderBottomWidth() + getPaddingBottomLength().resolve(valueOnWhichPaddingIsRelative) : getBorderLeftWidth() + getPaddingLeftLength().resolve(valueOnWhichPaddingIsRelative) + getBorderRightWidth() + getPaddingRightLength().resolve(valueOnWhichPaddingIsRelative);
  }

  /**
   * Returns whether the width of this box propagates to the boxes it is split into.
   *
   * @return true if width propagates to split boxes
   */
  public final boolean isWidthPropagatingToSplittedBoxes() {
    return isAbsolutelyPositioned() || isFloatedBox() || isTable() || isFlexItem();

  }

  /**
   * Returns the baseline position of this box, measured from its top.
   * For a table row it is the largest baseline of its baseline-aligned cells; the view root returns 0.
   *
   * @return the distance from the top.
   */
  public final float getBaseline () {
    if (isReplacedElement()) {
      // Measured from the top of the margin box. For example, a margin box height of 50, a bottom
      // margin of 5 and a replaced baseline of 10 give 35.
      return getMarginBoxHeight() - getMarginBottom() - getReplacedElement().getBaseline();
    }
    if (isViewRoot()) {
      return 0;
    }
    else if (isTableRow()) {
      // A row with no baseline-aligned cells has baseline 0.
      float baseline = 0;
      TableCellBox cell = ((TableRowBox2) this).getFirstCell();
      while (cell != null) {
        AlignmentResolver.Alignment alignContent = cell.getUsedAlignContent();
        if (alignContent.isBaseline()) {
          baseline = Math.max(baseline, cell.getBaseline());
        }
        cell = cell.getNextCell();
      }
      return baseline;
    }
    // Calling this creates the font data if it does not exist yet.
    return getFontData().getAscent2();
  }

  /**
   * Returns the distance between the baseline of the current line in the enclosing inline formatting context
   * and the baseline of this box, or 0 if there is none.
   *
   * @return the offset of this box's baseline within the line.
   */
  private float getLineBaselineOffset () {
    BlockBox formattingContext = this;
    BaseFormatter formatter;
    // Ancestors whose formatter is transparent are skipped. The walk stops at the first ancestor
    // with no formatter or with a formatter that is not transparent, and it expects a parent at
    // every step.
    do {
      formattingContext = formattingContext.getParent();
      formatter = formattingContext.getFormatter();
    } while (formatter != null && formatter.isDelegating());

    if (formattingContext.isInlineFormattingContext()) {
      final LineBox lineBox = formattingContext.getInlineFormattingData().getLastLine();
      if (lineBox != null) {
        // The result is positive when the line baseline lies below this box's baseline. For
        // example, a line baseline at 12 and a box baseline at 9 give 3.
        return lineBox.getBaselineOffset() - getBaseline();
      }
    }
    return 0f;
  }

  /**
   * Caches the computed alignment values of this box.
   */
  private void applyAlignmentValues() {
    // The computed values are cached once here. Until this runs, the value getters below return
    // their defaults. The used values further down are asked of the toolkit on every call and are
    // not cached.
    setCachedValue(LayoutDataKey.JUSTIFY_CONTENT, getViewRoot().getAlignmentToolkit().resolveJustifyContent(this));
    setCachedValue(LayoutDataKey.ALIGN_CONTENT, getViewRoot().getAlignmentToolkit().resolveAlignContent(this));
    setCachedValue(LayoutDataKey.JUSTIFY_SELF, getViewRoot().getAlignmentToolkit().resolveJustifySelf(this));
    setCachedValue(LayoutDataKey.ALIGN_SELF, getViewRoot().getAlignmentToolkit().resolveAlignSelf(this));
    setCachedValue(LayoutDataKey.JUSTIFY_ITEMS, getViewRoot().getAlignmentToolkit().resolveJustifyItems(this));
    setCachedValue(LayoutDataKey.ALIGN_ITEMS, getViewRoot().getAlignmentToolkit().resolveAlignItems(this));
  }

  final AlignmentResolver.Alignment getJustifyContentValue() {
    return getCachedValueOrDefault(LayoutDataKey.JUSTIFY_CONTENT,AlignmentResolver.DEFAULT_JUSTIFY);
  }

  final AlignmentResolver.Alignment getAlignContentValue() {
    return getCachedValueOrDefault(LayoutDataKey.ALIGN_CONTENT,AlignmentResolver.DEFAULT_ALIGN);
  }

  final AlignmentResolver.Alignment getJustifySelfValue() {
    return getCachedValueOrDefault(LayoutDataKey.JUSTIFY_SELF, AlignmentResolver.AUTO_JUSTIFY);
  }

  final AlignmentResolver.Alignment getAlignSelfValue() {
    return getCachedValueOrDefault(LayoutDataKey.ALIGN_SELF, AlignmentResolver.AUTO_ALIGN);
  }
  final AlignmentResolver.Alignment getJustifyItemsValue() {
    return getCachedValueOrDefault(LayoutDataKey.JUSTIFY_ITEMS, AlignmentResolver.NORMAL_JUSTIFY);
  }

  final AlignmentResolver.Alignment getAlignItemsValue() {
    return getCachedValueOrDefault(LayoutDataKey.ALIGN_ITEMS, AlignmentResolver.NORMAL_ALIGN);
  }

  /**
   * @return the used justify-content value, as determined by the alignment toolkit.
   */
  public final AlignmentResolver.Alignment getUsedJustifyContent() {
    return getViewRoot().getAlignmentToolkit().resolveDefaultJustify(this);
  }

  /**
   * @return the used align-content value, as determined by the alignment toolkit.
   */
  public final AlignmentResolver.Alignment getUsedAlignContent () {
    return getViewRoot().getAlignmentToolkit().resolveAlignDefault(this);
  }

  /**
   * @return the used justify-self value, as determined by the alignment toolkit.
   */
  public final AlignmentResolver.Alignment getUsedJustifySelf () {
    return getViewRoot().getAlignmentToolkit().resolveEffectiveJustify(this);

  }

  /**
   * @return the used align-self value, as determined by the alignment toolkit.
   */
  public final AlignmentResolver.Alignment getUsedAlignSelf () {
    return getViewRoot().getAlignmentToolkit().resolveEffectiveAlign(this);

  }
  /**
   * @return true if left and right are either both auto or both set.
   */
  public final boolean isJustifySelfApplicableForAbsolutelyPositioned() {
    // True when left and right are both auto or both set, and false when exactly one of them is
    // set.
    return !getLeftLength().isAuto() == !getRightLength().isAuto();
  }

  public final boolean isAlignSelfApplicableForAbsolutelyPositioned() {
    return  !getTopLength().isAuto() == !getBottomLength().isAuto();
  }

  /**
   * An auto justify-self of an absolutely positioned box takes the parent's justify-items while
   * its static position is used (left and right both auto); otherwise it is normal.
   */
  public final boolean inheritsJustifyItemsWhenAbsolutelyPositioned() {
    return getLeftLength().isAuto() && getRightLength().isAuto();
  }

  public final boolean inheritsAlignItemsWhenAbsolutelyPositioned() {
    return getTopLength().isAuto() && getBottomLength().isAuto();
  }

  public final boolean hasFontData () {
    return fontData != null;
  }

  /**
   * @return the font data of this element, created on first use.
   */
  public final FontResolver getFontData() {
    if (fontData == null) {
      fontData = new FontResolver(this);
    }
    return fontData;
  }

  /**
   * Returns the TextFont of the fontData, or null, if no font data has been created yet.
   *
   * @return the TextFont for the element
   */
  public final TextFont getFont()
  {
    // Unlike getFontData, this never creates font data, so it returns null until getFontData has
    // been called.
    return fontData != null ? fontData.getFont() : null;
  }

  public final void setFontFallbackEnabled(boolean fontFallbackEnabled) {
    setFlagValue(BoxFlag.FONT_FALLBACK_DISABLED,!fontFallbackEnabled);
  }

  public final boolean isFontFallbackEnabled() {
    return !hasFlag(BoxFlag.FONT_FALLBACK_DISABLED);
  }

  /**
   * @return the top margin, border and padding for this element
   */
  public float getSurroundingAreaTop() {
    return getMarginTop() + getBorderTopWidth() + getPaddingTop();
  }

  /**
   * @return the bottom margin, border and padding for this element
   */
  public float getSurroundingAreaBottom() {
    return getMarginBottom() + getBorderBottomWidth() + getPaddingBottom();
  }

  /**
   * @return the left margin, border and padding for this element
   */
  public float getSurroundingAreaLeft() {
    return getMarginLeft() + getBorderLeftWidth() + getPaddingLeft();
  }

  /**
   * @return the right margin, border and padding for this element
   */
  public float getSurroundingAreaRight() {
    return getMarginRight() + getBorderRightWidth() + getPaddingRight();
  }

  /**
   * @return depending on the direction and the {@code forward} parameter the left or right margin, border and padding for this element.
   */
  public final float getSurroundingAreaStart(boolean forward) {
    // The XOR picks the start side. Left-to-right and forward give the left side, left-to-right
    // and backward give the right side, and right-to-left reverses both.
    return (isLeftToRightDirection() ^ !forward) ? getSurroundingAreaLeft() : getSurroundingAreaRight();
  }

  /**
   * @return the sum of the left and right margin, border and padding for this element
   */
  public final float getSurroundingAreaWidth() {
    return getSurroundingAreaLeft() + getSurroundingAreaRight();
  }

  /**
   * @return the sum of the top and bottom margin, border and padding for this element
   */
  public final float getSurroundingAreaHeight() {
    return getSurroundingAreaTop() + getSurroundingAreaBottom();
  }

  /**
   * @return the sum of the top and bottom or the left and right margin, border and padding for this element
   */
  public final float getSurroundingAreaSize(boolean vertical) {
    return vertical ? getSurroundingAreaHeight() : getSurroundingAreaWidth();
  }

  public final float getSurroundingAreaWidth(final float cbWidth) {
    // Margins and paddings resolve against the containing block width, while borders take their
    // length number as is.
    return getMarginLeftLength().resolve(cbWidth) + getBorderLeftLength().number + getPaddingLeftLength().resolve(cbWidth) + getPaddingRightLength().resolve(cbWidth) + getBorderRightLength().number + getMarginRightLength().resolve(cbWidth);
  }

  public final float getSurroundingAreaHeight(final float cbWidth) {
    // Vertical margins and paddings are also resolved against the containing block width, as CSS
    // percentages require.
    return getMarginTopLength().resolve(cbWidth) + getBorderTopLength().number + getPaddingTopLength().resolve(cbWidth) + getPaddingBottomLength().resolve(cbWidth) + getBorderBottomLength().number + getMarginBottomLength().resolve(cbWidth);
  }

	// computed overflow value, visible by default
	private short overflowValue = 330;

	private short primaryCode = -1;
	private short secondaryCode = -1;

	private float primaryMeasure;
	private float secondaryMeasure;

	/**
	 * Returns the requested box area size.
	 *
	 * @param area the box area
	 * @param vertical {@code true} for vertical size, {@code false} for
	 *                               horizontal size
	 * @param refSize the reference axis size
	 * @return the requested box size
	 */
	public final float getSurroundingAreaSize(BoxArea area, boolean vertical, float refSize)
	{
		if (vertical)
		{
			switch (area)
			{
				case MARGIN_BOX:
				{
					return getSurroundingAreaHeight(refSize);
				}
				case BORDER_BOX:
				{
					// Border widths use their absolute number as is, while padding is resolved
					// against refSize. Example: padding 10% top and bottom, refSize 200 and
					// borders of 2 each give 20+20+2+2 = 44.
					return getPaddingTopLength().resolve(refSize) + getPaddingBottomLength().resolve(refSize)
							+ getBorderTopLength().number + getBorderBottomLength().number;
				}
				case PADDING_BOX:
				{
					return getPaddingTopLength().resolve(refSize) + getPaddingBottomLength().resolve(refSize);
				}
				case CONTENT_BOX:
				{
					// The content box has no surrounding area, so it adds nothing.
					return 0;
				}
				default:
				{
					throw new IllegalArgumentException("unknown edge type: " + area);
				}
			}
		}
		else
		{
			// Horizontal sizes come from getSurroundingAreaWidth and use the same area rules.
			return getSurroundingAreaWidth(area, refSize);
		}
	}

	public final float getSurroundingAreaWidth(BoxArea area, float refSize)
	{
		switch (area)
		{
			case MARGIN_BOX:
			{
				return getSurroundingAreaWidth(refSize);
			}
			case BORDER_BOX:
			{
				return getPaddingLeftLength().resolve(refSize) + getPaddingRightLength().resolve(refSize)
						+ getBorderLeftLength().number + getBorderRightLength().number;
			}
			case PADDING_BOX:
			{
				return getPaddingLeftLength().resolve(refSize) + getPaddingRightLength().resolve(refSize);
			}
			case CONTENT_BOX:
			{
				return 0;
			}
			default:
			{
				throw new IllegalArgumentException("unknown edge type: " + area);
			}
		}
	}

	public float getSurroundingAreaRefSize(float refSize, boolean useRefSize, float pageRefSize, boolean usePageRefSize, boolean pagedMedia)
	{
		// Page boxes in paged media measure against the page reference size. A false use flag
		// gives 0 instead of the size.
		boolean pageReference = (isPageBox() && pagedMedia);
		return pageReference ? (usePageRefSize ? pageRefSize : 0) : (useRefSize ? refSize : 0);
	}

	public float getSurroundingAreaRefWidth(float refSize, boolean useRefSize)
	{
		return useRefSize ? refSize : 0;
	}

	public final boolean isAnonymousReplacedElement()
	{
		// The box shares its node with its parent and is not a pseudo-element, so it belongs to
		// the parent's element without being that element's own box.
		return node != null && getParent() != null && getParent().node == node && getPseudoElement() == null;
	}

	final ComputedCSSStyleDeclaration resolveComputedStyle()
	{
		if (node == null)
		{
			// A box with no node has no style of its own and takes the parent's inherited style,
			// so it needs a parent.
			return getParent().getComputedStyle().getInheritedStyle();
		}

		return viewRoot.getCSSStyledDocument().getStyleFor(this.node, getPseudoElement());
	}

	/**
	 * Finds the {@link ComputedCSSStyleDeclaration} of this box.
	 *
	 */
	ComputedCSSStyleDeclaration resolveStyle()
	{

		// Order matters: the first-letter style is used only when the toolkit returns one;
		// otherwise the box falls through to the parent's inherited style.
		if (isAnonymous())
		{
			ComputedCSSStyleDeclaration anonymousStyle;

			// special handling for first-letter
			if (isFirstLetterPseudoElement())
			{
				anonymousStyle = viewRoot.getPseudoElementToolkit().deriveFirstLetterStyle(this);

				if (anonymousStyle != null)
				{
					return anonymousStyle;
				}
			}

			// anonymous = inherited from parent
			anonymousStyle = getParent().getComputedStyle().getInheritedStyle(getViewRoot().getCSSStyledDocument().getDeduper());

			if (isAnonymousCaptionContainer())
			{
				return anonymousStyle.getAnonymousCaptionContainerStyle(viewRoot.getCSSStyledDocument().getStyleFor(node, getPseudoElement()), isReplacedElement());
			}

			return anonymousStyle;

		}
		else if (isGeneratedNbsp())
		{
			// The generated box takes the node's style with content overridden by a CSS-escaped
			// non-breaking space.
			String[][] nbsp = {{"content", "\\00a0"}};
			return viewRoot.getCSSStyledDocument().getStyleFor(node, getPseudoElement()).deriveStyle(node, nbsp, null);
		}
		else if (isCaptionedContent())
		{
			// Captioned content derives its style from the caption container's computed style, not
			// from the style of its own node.
			return getCaptionContainer().resolveComputedStyle().getCaptionedContentStyle(isReplacedElement());
		}

		return viewRoot.getCSSStyledDocument().getStyleFor(node, getPseudoElement());
	}

	public final CSSValueImpl getCSSValue(String cssPropertyName)
	{
		// Returns null when the computed style has no declaration for the property.
		NonOMProperty resolvedStyle = (NonOMProperty) getComputedStyle().getPropertyDeclarationSimple(cssPropertyName);
		return (resolvedStyle != null) ? resolvedStyle.getValue() : null;
	}

	public final CSSValueImpl getCSSValue(CssProperty cssProperty)
	{
		NonOMProperty resolvedStyle = (NonOMProperty) getComputedStyle().getPropertyDeclarationSimple(cssProperty);
		return (resolvedStyle != null) ? resolvedStyle.getValue() : null;
	}

	/**
	 * Retrieves the II-value of a CSS property.
	 *
	 * @param cssPropertyName the CSS property name
	 * @return an II-value constant or {@code 0}
	 */
	public final short getCSSNumericalStringValue(String cssPropertyName)
	{
		CSSValueImpl cssValue = getCSSValue(cssPropertyName);

		if (cssValue != null)
		{
			return cssValue.getNumericalStringValue();
		}
		// A missing value reads as 0, so hasCSSValue(name, 0) is also true for an absent property.
		return 0;
	}

	/**
	 * Retrieves the II-value of a CSS property.
	 *
	 * @param cssProperty the CSS property name
	 * @return an II-value constant or {@code 0}
	 */
	public final short getCSSNumericalStringValue(CssProperty cssProperty)
	{
		CSSValueImpl cssValue = getCSSValue(cssProperty);

		if (cssValue != null)
		{
			return cssValue.getNumericalStringValue();
		}
		return 0;
	}

	/**
	 * Checks whether the II-value of a CSS property has a certain value.
	 *
	 * @param cssPropertyName the CSS property name
	 * @param identifier      an II-value constant
	 */
	public final boolean hasCSSValue(String cssPropertyName, short identifier)
	{
		return getCSSNumericalStringValue(cssPropertyName) == identifier;
	}

	/**
	 * Checks whether the II-value of a CSS property has a certain value.
	 *
	 * @param cssProperty the CSS property name
	 * @param identifier  an II-value constant
	 */
	public final boolean hasCSSValue(CssProperty cssProperty, short identifier)
	{
		return getCSSNumericalStringValue(cssProperty) == identifier;
	}

	/**
	 * Returns this box's color.
	 *
	 * @return the {@code color} CSS property of this box
	 */
	public Color getColor()
	{
		Color override = getViewRoot().getOverrideColor();
		// The view root's override color, when set, replaces every box's own color.
		return (override != null) ? override : getTextData().getColor();
	}

	/**
	 * Parses a CSS property's value and returns a {@code Color}.
	 *
	 * @param cssPropertyName the name of the color declaration
	 * @return a {@code Color} or {@code null}
	 */
	public final Color parseColor(String cssPropertyName)
	{
		// check ancestors' color values if inherited
		boolean checkAncestors = false;

		BlockBox box = this;
		Color color;

		// The loop body always runs at least once. For a property that is not inherited, only this
		// box is read. For an inherited property, the loop walks up the ancestors until a color
		// parses, or until it has read the box whose parent is the view root. The box must have a
		// parent, because getParent() is dereferenced without a check.
		do
		{
			color = parseColor(box.getCSSValue(cssPropertyName));

			if (box.getParent().isViewRoot())
			{
				break;
			}

			if (!checkAncestors && color == null && CssData.isInherited(cssPropertyName))
			{
				checkAncestors = true;
			}

			box = box.getParent();

		}
		while (color == null && checkAncestors);

		// default to initial color if not found otherwise
		return (color != null) ? color : parseColor((CSSValueImpl) ComputedCSSStyleDeclarationStatics.DEFAULT_INITIALSTYLE.getPropertyCSSValue(cssPropertyName));
	}

	/**
	 * Parses a CSS property's value and returns a {@code Color}.
	 *
	 * @param cssProperty the name of the color declaration
	 * @return a {@code Color} or {@code null}
	 */
	public final Color parseColor(CssProperty cssProperty)
	{
		return parseColor(cssProperty.toString());
	}

	/**
	 * Parses a CSS color value and returns a {@code Color}.
	 *
	 * @param cssValueImpl the CSS color value
	 * @return a {@code Color} or {@code null}
	 */
	public final Color parseColor(CSSValueImpl cssValueImpl)
	{
		try
		{
			// A conversion failure is reported and turned into null, so parseColor(String) moves
			// on to the next ancestor or to the initial value instead of failing.
			return viewRoot.getColorConverter().parseCssValueInContext(cssValueImpl, this);
		}
		catch (DallaTorException e)
		{
			viewRoot.getColorConverter().reportException(this, e);
			return null;
		}
	}

	/**
	 * Updates the box style for this box.
	 *
	 */
	protected void updateBoxStyle()
	{
		/*
		 * Don't do any style computations for
		 * anonymous boxes
		 * (except anonymous caption containers
		 * and special handling for :first-letter
		 * anonymous pseudo boxes).
		 */
		preInitStyles();

		setFlagValue(BoxFlag.DIRECTION_VALUE_IS_RTL, getCSSNumericalStringValue(CssProperty.DIRECTION) == 226);

		unicodeBidi = getCSSNumericalStringValue(CssProperty.UNICODE_BIDI);
		visibility = getCSSNumericalStringValue(CssProperty.VISIBILITY);

		getFontData().reset();

		CssLengthResolver cssLengthResolver = viewRoot.getLengthFactory();

		// Lengths, outline, transform, alignment and paint-reordering are resolved only for real
		// boxes, anonymous caption containers and first-letter boxes. Other anonymous boxes are
		// not touched here.
		if (!isAnonymous() || isAnonymousCaptionContainer() || isFirstLetterPseudoElement())
		{
			ComputedCSSStyleDeclaration computedStyle = getComputedStyle();

			if (isPositioned())
			{
				setTopLength(cssLengthResolver.resolveProperty(computedStyle, CssProperty.TOP));
				setBottomLength(cssLengthResolver.resolveProperty(computedStyle, CssProperty.BOTTOM));
				setLeftLength(cssLengthResolver.resolveProperty(computedStyle, CssProperty.LEFT));
				setRightLength(cssLengthResolver.resolveProperty(computedStyle, CssProperty.RIGHT));
			}

			// width, height *

			if (isBlockNotTableLike())
			{
				setWidthLengths();
			}
			else
			{
				// Boxes without width support get auto plus the default limits, whatever the style
				// declares.
				setWidthLength(CssValue.AUTO);
				setMinWidthLength(CssValue.MIN_WIDTH_DEFAULT);
				setMaxWidthLength(CssValue.MAX_WIDTH_DEFAULT);
			}

			// Boxes that fail isNotSimpleInline skip the height properties and get the default
			// height and limits.
			if (isNotSimpleInline())
			{
				resolveHeightLengths();
			}
			else
			{
				setHeightLength(CssValue.AUTO_TWO_C);
				setMinHeightLength(CssValue.MIN_HEIGHT_DEFAULT);
				setMaxHeightLength(CssValue.MAX_HEIGHT_DEFAULT);
			}

			// box-sizing *

			setBoxSizingBox(getCSSNumericalStringValue(CssProperty.BOX_SIZING) == 185);

			// margin *

			if (supportsMargin())
			{
				setMarginTopLength(cssLengthResolver.resolveProperty(computedStyle, CssProperty.MARGIN_TOP));
				setMarginBottomLength(cssLengthResolver.resolveProperty(computedStyle, CssProperty.MARGIN_BOTTOM));
				setMarginLeftLength(cssLengthResolver.resolveProperty(computedStyle, CssProperty.MARGIN_LEFT));
				setMarginRightLength(cssLengthResolver.resolveProperty(computedStyle, CssProperty.MARGIN_RIGHT));
			}

			// border width *

			if (requiresBorderProperties())
			{
				setBorderTopLength(cssLengthResolver.resolveProperty(computedStyle, CssProperty.BORDER_TOP_WIDTH));
				setBorderBottomLength(cssLengthResolver.resolveProperty(computedStyle, CssProperty.BORDER_BOTTOM_WIDTH));
				setBorderLeftLength(cssLengthResolver.resolveProperty(computedStyle, CssProperty.BORDER_LEFT_WIDTH));
				setBorderRightLength(cssLengthResolver.resolveProperty(computedStyle, CssProperty.BORDER_RIGHT_WIDTH));
			}

			// padding

			if (supportsPadding())
			{
				setPaddingTopLength(cssLengthResolver.resolveProperty(computedStyle, CssProperty.PADDING_TOP));
				setPaddingBottomLength(cssLengthResolver.resolveProperty(computedStyle, CssProperty.PADDING_BOTTOM));
				setPaddingLeftLength(cssLengthResolver.resolveProperty(computedStyle, CssProperty.PADDING_LEFT));
				setPaddingRightLength(cssLengthResolver.resolveProperty(computedStyle, CssProperty.PADDING_RIGHT));
			}

			// box-decoration-break

			setFlagValue(BoxFlag.DECORATION_BREAK_CLONE, getCSSNumericalStringValue(CssProperty.BOX_DECORATION_BREAK) == 450);

			// -ro-border-length

			CSSValueImpl roBorderLength = getCSSValue(CssProperty.RO_BORDER_LENGTH);

			// Only a length, percentage or calc value is cached. Anything else clears the cached
			// border length.
			if (roBorderLength != null && (roBorderLength.isLengthOrPercentage() || roBorderLength.isCalcFunction()))
			{
				setCachedValue(LayoutDataKey.BORDER_LENGTH, viewRoot.getLengthFactory().resolveValue(roBorderLength));
			}
			else
			{
				setCachedValue(LayoutDataKey.BORDER_LENGTH, null);
			}

			// outline-style, outline-width, outline-color **

			setCachedValue(LayoutDataKey.OUTLINE_DATA, null);
			short outlineStyle = getCSSValue(CssProperty.OUTLINE_STYLE).getNumericalStringValue();

			if (outlineStyle != 1)
			{
				Color outlineColor = parseColor(CssProperty.OUTLINE_COLOR);
				if (outlineColor != null)
				{
					TextStyle2 outlineData = setCachedValue(LayoutDataKey.OUTLINE_DATA, new TextStyle2());
					outlineData.weight = outlineStyle;
					outlineData.color = outlineColor;
					outlineData.start = viewRoot.getLengthFactory().resolveProperty(getComputedStyle(), CssProperty.OUTLINE_WIDTH);
					outlineData.end = viewRoot.getLengthFactory().resolveProperty(getComputedStyle(), CssProperty.OUTLINE_OFFSET);
				}
			}

			setFirstLetterStyle(viewRoot.getPseudoElementToolkit().firstLetterStyleOf(this));

			// transform-style

			ElementTransform transformData = null;

			if (isTransformableElement())
			{
				transformData = new ElementTransform(this);

				// A transform whose update fails is reset and dropped, so TRANSFORM_DATA is either
				// null or a successfully updated transform.
				if (!transformData.update(this, getComputedStyle()))
				{
					transformData.reset();
					transformData = null;
				}
			}

			setCachedValue(LayoutDataKey.TRANSFORM_DATA, transformData);

			// apply alignment values
			applyAlignmentValues();

			// paint-reordering

			CSSValueImpl roPaintReordering = getCSSValue(CssProperty.RO_PAINT_REORDERING);
			boolean avoidPaintReordering = roPaintReordering != null && roPaintReordering.getNumericalStringValue() == 334;

			setFlagValue(BoxFlag.PAINT_REORDERING_AVOID, avoidPaintReordering);
		}

		// border-style

		CSSValueImpl cssValue;
		BorderStyles borderStyles = requiresBorderProperties()
				? BorderStyles.of(getCSSNumericalStringValue(CssProperty.BORDER_TOP_STYLE),
				getCSSNumericalStringValue(CssProperty.BORDER_BOTTOM_STYLE),
				getCSSNumericalStringValue(CssProperty.BORDER_LEFT_STYLE),
				getCSSNumericalStringValue(CssProperty.BORDER_RIGHT_STYLE))
				: null;

		// Tables, table cells and replaced elements always get border styles, even when border
		// properties are not required. Border colors are parsed only when styles exist.
		if (borderStyles == null && (isTable() || isTableCell() || isReplacedElement()))
		{
			borderStyles = new BorderStyles();
		}

		setCachedValue(LayoutDataKey.BORDER_STYLES, borderStyles);

		// border-color

		setCachedValue(LayoutDataKey.BORDER_COLORS, (borderStyles == null) ? null : new BorderColors(
				parseColor(CssProperty.BORDER_TOP_COLOR),
				parseColor(CssProperty.BORDER_BOTTOM_COLOR),
				parseColor(CssProperty.BORDER_LEFT_COLOR),
				parseColor(CssProperty.BORDER_RIGHT_COLOR))
		);

		// border-radius

		setCachedValue(LayoutDataKey.BORDER_RADII, BorderRadius.parseLonghands(
				getCSSValue(CssProperty.BORDER_TOP_LEFT_RADIUS),
				getCSSValue(CssProperty.BORDER_TOP_RIGHT_RADIUS),
				getCSSValue(CssProperty.BORDER_BOTTOM_RIGHT_RADIUS),
				getCSSValue(CssProperty.BORDER_BOTTOM_LEFT_RADIUS),
				viewRoot
		));

		// box-decoration-break

		applyDecorationBreakSlice();

		// list-item markers *

		if (getCSSNumericalStringValue(CssProperty.RO_DISPLAY) == 232 && getNode() != null)
		{
			ListItemMarker lbm = getListItemMarker();
			if (lbm == null)
			{
				lbm = setCachedValue(LayoutDataKey.LIST_ITEM_MARKER, new ListItemMarker(this));
			}
			lbm.refresh();
		}
		else
		{
			clearListItemMarker();
		}

		// anchor markers

		if (getNode() != null)
		{
			cssValue = getCSSValue(CssProperty.RO_ANCHOR_MARKER_SYMBOL);

			if (CssValueUtil.isNotNone((CSSValue) cssValue))
			{
				AnchorMarkerData amData = getAnchorMarkerData();
				if (amData == null)
				{
					amData = setCachedValue(LayoutDataKey.ANCHOR_MARKER_DATA, new AnchorMarkerData(this));
				}

				// Anchor marker data whose load fails is cleared, not left half-loaded.
				if (!amData.load(cssValue))
				{
					clearAnchorMarkerData();
				}
			}
			else
			{
				clearAnchorMarkerData();
			}
		}
		else
		{
			clearAnchorMarkerData();
		}

		// inline formatting context *

		if (isInlineFormattingContext())
		{
			InlineFormattingData inlineData = getInlineFormattingData();
			inlineData.loadTextAlignAll();
			inlineData.loadTextAlignLast();
			inlineData.loadTextIndent();
			inlineData.loadLetterSpacing();
			inlineData.loadOrphansAndWidows();
			inlineData.loadUnicodeBidi();
			inlineData.loadEllipsisEnabled();
		}

		// grid

		updateGridItem();

		// text *

		if (isInline() || isReplacedElement())
		{
			TextStyle textData = getTextData();
			textData.loadTextTransform();
			textData.updateGlyphPositioning();
			textData.loadColor();
			textData.loadHyphenation();
			textData.loadWordBreak();
			textData.loadReplacements();
		}

		// paint group **

		setCachedValue(LayoutDataKey.PAINT_GROUP_DATA, null);

		// paint ordering *

		flowIndex = computeOrder();

		// z-index **

		updateStackingLevel();

		// opacity **

		updateOpacity();

		// filter value *

		if (!hasPaintGroupData() && (CssValueUtil.isNotNone((CSSValue) getCSSValue(CssProperty.FILTER))
				|| CssValueUtil.isNot((CSSValue) getCSSValue(CssProperty.MIX_BLEND_MODE), (short) 6)))
		{
			getPaintGroupData().setLayerRequired(true);
		}

		// box-shadow *

		if (CssValueUtil.isNotNone((CSSValue) getCSSValue(CssProperty.BOX_SHADOW)))
		{
			getPaintGroupData().setClipped(true);
		}

		// cursor *

		cursor = CssCursors.cursorFor(getCSSValue(CssProperty.CURSOR));

		// overflow

		overflowValue = 330;

		// overflow values are only evaluated for block containers, tables, flex, grid, multi-column and region
		// containers, and for replaced elements whose toolkit supports overflow

		if (((isBlockContainer() || isTable() || isMultiColumnFormattingContext() || isRegionFormattingContext() || isFlexContainer() || isGridContainer()) && !isReplacedElement())
				|| (isReplacedElement() && getViewRoot().getReplacedElementToolkit().isInnerXhtmlOrSvg(getReplacedElement())))
		{
			short overflowX = getCSSNumericalStringValue(CssProperty.OVERFLOW_X);
			short overflowY = getCSSNumericalStringValue(CssProperty.OVERFLOW_Y);

			// Whitelist: any overflow-x other than 2, 178, 331 or 332, including the 0 returned
			// for a missing value, is treated as the default 330. The overflow-y switch below
			// follows the same rule.
			switch (overflowX)
			{
				case 2:
				case 178:
				case 331:
				case 332:
				{
					// NOP
				}
				break;
				default:
				{
					// use default value
					overflowX = 330;
				}
				break;
			}

			switch (overflowY)
			{
				case 2:
				case 178:
				case 331:
				case 332:
				{
					// NOP
				}
				break;
				default:
				{
					// use default value
					overflowY = 330;
				}
				break;
			}

			// When exactly one axis is left at the default 330, that axis becomes 2 so that both
			// axes are non-default. Example: X=330 and Y=331 become X=2 and Y=331; they still
			// differ, so overflowValue ends up as 2.
			if ((overflowX == 330) != (overflowY == 330))
			{
				if (overflowX == 330)
				{
					overflowX = 2;
				}
				else
				{
					overflowY = 2;
				}
			}

			// Tables and anonymous caption containers keep only 331 on an axis and reset any other
			// value to 330. If the axes then disagree, both fall back to 330. Example: X=331 and
			// Y=2 give X=331 and Y=330, so both become 330.
			if (isTable() || isAnonymousCaptionContainer())
			{
				// restrict table overflow policies
				if (overflowX != 331)
				{
					overflowX = 330;
				}

				if (overflowY != 331)
				{
					overflowY = 330;
				}

				if (overflowX != overflowY)
				{
					overflowX = 330;
					overflowY = 330;
				}
			}

			// A single short stores both axes. Equal axes keep their shared value, and any
			// mismatch that is left collapses to 2.
			if (overflowX == overflowY)
			{
				// uniform overflow value
				overflowValue = overflowX;
			}
			else
			{
				// clip on both axes
				overflowValue = 2;
			}
		}
		// else: keep default value

		// clip

		setCachedValue(LayoutDataKey.CLIP_TOP_LENGTH, null);
		setCachedValue(LayoutDataKey.CLIP_BOTTOM_LENGTH, null);
		setCachedValue(LayoutDataKey.CLIP_LEFT_LENGTH, null);
		setCachedValue(LayoutDataKey.CLIP_RIGHT_LENGTH, null);

		if (isAbsolutelyPositioned())
		{
			cssValue = getCSSValue(CssProperty.CLIP);

			if (cssValue.getPrimitiveType() == 24)
			{
				RectImpl rect = (RectImpl) cssValue.getRectValue();
				if (rect.isValid())
				{
					setClipTopLength(cssLengthResolver.resolveValue(rect.getTop()));
					setClipBottomLength(cssLengthResolver.resolveValue(rect.getBottom()));
					setClipLeftLength(cssLengthResolver.resolveValue(rect.getLeft()));
					setClipRightLength(cssLengthResolver.resolveValue(rect.getRight()));
				}
			}
		}

		if (isInlineFormattingContext())
		{
			getInlineFormattingData().loadOverflowClipped();
		}

		// baseline grid data *

		setBaselineGridCreatorComputed(false);
		setCachedValue(LayoutDataKey.BASELINE_GRID, null);

		// box shape

		if (isShape())
		{
			// setup shape data
			OutlineShapes shapeData = (OutlineShapes) getCachedValue(LayoutDataKey.SHAPE_DATA);

			if (shapeData == null)
			{
				shapeData = setCachedValue(LayoutDataKey.SHAPE_DATA, new OutlineShapes(this));
			}
		}
		else
		{
			setCachedValue(LayoutDataKey.SHAPE_DATA, null);
		}

		// box-shadow *

		setFlagValue(BoxFlag.HAS_BOX_SHADOW_STYLE, CssValueUtil.isNotNone((CSSValue) getCSSValue(CssProperty.BOX_SHADOW)));

		// text-shadow *

		setFlagValue(BoxFlag.HAS_TEXT_SHADOW_STYLE, CssValueUtil.isNotNone((CSSValue) getCSSValue(CssProperty.TEXT_SHADOW)));

		// breaking

		loadBreakStyles();

		// change bars *

		ChangeBarData changeBarData = null;
		cssValue = getCSSValue(CssProperty.RO_CHANGE_BAR_COLOR);

		if (CssValueUtil.isNotNone((CSSValue) cssValue))
		{
			changeBarData = new ChangeBarData(this, cssValue);
		}

		setCachedValue(LayoutDataKey.CHANGE_BAR_DATA, changeBarData);

		// -ro-position-origin
		Short positionOriginValue = null;

		// Used only for absolutely positioned boxes in paged media. Any value outside the five
		// accepted identifiers caches null.
		if (isAbsolutelyPositioned() && getViewRoot().isPagedMedia())
		{
			cssValue = getCSSValue(CssProperty.RO_POSITION_ORIGIN);

			if (cssValue != null && cssValue.isIdentifier())
			{
				positionOriginValue = cssValue.getNumericalStringValue();
				switch (positionOriginValue)
				{
					case 185:
					case 186:
					case 187:
					case 575:
					case 576:
					{
						// NOP
					}
					break;
					default:
					{
						positionOriginValue = null;
					}
				}
			}
		}

		setCachedValue(LayoutDataKey.POSITION_ORIGIN, positionOriginValue);
	}

	private void setWidthLengths()
	{
		CSSValueImpl width = getCSSValue(CssProperty.WIDTH);
		// An invalid width falls back to auto. Min and max use their defaults when invalid or when
		// the box ignores them.
		if (!isSizeValueOrKeyword(width))
		{
			width = CSSStyleDeclarationImplStatics.VALUE_AUTO;
		}
		setWidthLength(viewRoot.getLengthFactory().resolveValue(width));

		// min-width
		CSSValueImpl minWidth = getCSSValue(CssProperty.MIN_WIDTH);
		if (isSizeValueOrKeyword(minWidth) && !ignoresMinMaxWidth())
		{
			setMinWidthLength(viewRoot.getLengthFactory().resolveValue(minWidth));
		}
		else
		{
			setMinWidthLength(CssValue.MIN_WIDTH_DEFAULT);
		}

		// max-width
		CSSValueImpl maxWidth = getCSSValue(CssProperty.MAX_WIDTH);
		if (isSizeValueOrKeyword(maxWidth) && !ignoresMinMaxWidth())
		{
			setMaxWidthLength(viewRoot.getLengthFactory().resolveValue(maxWidth));
		}
		else
		{
			setMaxWidthLength(CssValue.MAX_WIDTH_DEFAULT);
		}
	}
  private int boxIndex = -1;
  private short layoutMode;
  private float borderRightWidth;
  private float layoutWidth;

  /**
   * Resolves height, min-height and max-height. A percentage whose reference height is indefinite
   * is replaced by the same keyword used when the property is not a length or calc.
   */
  private void resolveHeightLengths() {
    BlockBox containingBlockForReferencePercentage;
    // For captioned content the reference is the caption container's containing block. When the
    // container is a flex or grid item, the container itself is the reference.
    if (isCaptionedContent()) {
      BlockBox captionContainer = getCaptionContainer();
      containingBlockForReferencePercentage = !captionContainer.isFlexItem() && !captionContainer.isGridItem()
          ? captionContainer.getContainingBlockBox() : captionContainer;
    } else {
      containingBlockForReferencePercentage = getContainingBlockBox();
    }
    // Anonymous boxes are skipped upward through getParent, except anonymous caption containers.
    // If the walk reaches null, isPercentHeightIndefinite treats the height as definite.
    while (containingBlockForReferencePercentage != null &&
        containingBlockForReferencePercentage.isAnonymous() && !containingBlockForReferencePercentage.isAnonymousCaptionContainer()) {
      containingBlockForReferencePercentage = containingBlockForReferencePercentage.getParent();
    }
    CSSValueImpl heightValue = getCSSValue(CssProperty.HEIGHT);
    if (!isLengthOrCalc(heightValue)) {
      setHeightLength(CssValue.KEYWORD_TWO_C);
    } else {
      CssValue heightLength = viewRoot.getLengthFactory().createLength(heightValue);
      setHeightLength(isPercentHeightIndefinite(heightLength, containingBlockForReferencePercentage) ? CssValue.KEYWORD_TWO_C : heightLength);
    }
    CSSValueImpl minHeightValue = getCSSValue(CssProperty.MIN_HEIGHT);
    if (isLengthOrCalc(minHeightValue) && !ignoresMinMaxHeight()) {
      CssValue minHeightLength = viewRoot.getLengthFactory().createLength(minHeightValue);
      setMinHeightLength(isPercentHeightIndefinite(minHeightLength, containingBlockForReferencePercentage) ? CssValue.KEYWORD_TWO_D : minHeightLength);
    } else {
      setMinHeightLength(CssValue.KEYWORD_TWO_D);
    }
    CSSValueImpl maxHeightValue = getCSSValue(CssProperty.MAX_HEIGHT);
    if (isLengthOrCalc(maxHeightValue) && !ignoresMinMaxHeight()) {
      CssValue maxHeightLength = viewRoot.getLengthFactory().createLength(maxHeightValue);
      setMaxHeightLength(isPercentHeightIndefinite(maxHeightLength,
          containingBlockForReferencePercentage) ?
          CssValue.KEYWORD_ONE_C : maxHeightLength);
    } else {
      setMaxHeightLength(CssValue.KEYWORD_ONE_C);
    }

  }


  private boolean isSizeValueOrKeyword(CSSValueImpl value) {
    return value != null && (
        value.isLengthOrPercentage() || value.isCalcFunction() || value.getNumericalStringValue() == 489 || value.getNumericalStringValue() == 490
    );
  }

  private boolean isLengthOrCalc(CSSValueImpl value) {
    return value != null && (value.isLengthOrPercentage() || value.isCalcFunction());
  }

  public final boolean ignoresMinMaxSize(boolean vertical) {
    return vertical ? ignoresMinMaxHeight() : ignoresMinMaxWidth();
  }

  /**
   * Min and max width are ignored only for table-internal boxes. Min and max height are also
   * ignored for tables.
   */
  public final boolean ignoresMinMaxWidth() {
    return isTableInternal();
  }

  public final boolean ignoresMinMaxHeight() {
    return isTableInternal() || isTable();
  }


  /**
   * @param cb containing block
   * @return true, if height is indefinite
   */
  protected boolean isPercentHeightIndefinite(CssValue heightLength, BlockBox cb) {
    // Only percent or calc values on boxes that are not absolutely positioned can be indefinite. A
    // null containing block or the view root yields false.
    if (heightLength.isPercentOrCalc() && !isAbsolutelyPositioned()) {
      if (cb != null && !cb.isViewRoot()) {
        if (cb.isColumnBox()) {
          return cb.getParent().getHeightLength().isUnitTwo();
        } else if (cb.isTableCell()) {
          CssValue cellHeight = cb.getHeightLength();
          if (!cellHeight.isPixels() && !cellHeight.isPercentOrCalc()) {
            CssValue tableHeight = ((TableCellBox) cb).getTable().getHeightLength();
            return !(tableHeight.isPixels() || tableHeight.isPercentOrCalc());
          }
        } else if (cb.isFlexItem()) {
          FlexItem flexItem = (FlexItem) cb;
          // A flex item is indefinite when it is a row container or is not auto-stretched, and its
          // height is not definite.
          return (flexItem.isRowContainer() || !flexItem.isAutoStretch()) && !flexItem.isHeightDefinite(false);
        } else if (!isGridItem()) {
          if (!cb.isPageBox() && !cb.isContinuousBox()) {
            if (cb.isGridItem()) {
              return cb.getHeightLength().isUnitTwo() && !getViewRoot().getBoxSizeToolkit().isGridItemAlignmentSafe((GridItemBox) cb);
            }
            return !cb.isHeightDefinite(true);
          }
        }
      }
    }
    return false;
  }

  /**
   * No containing block counts as indefinite. Grid items depend on pre-layout state and flex
   * containing blocks on their lock.
   */
  private boolean isPercentHeightIndefiniteInParent(CssValue clhr) {
    if (!clhr.isPercentOrCalc()) {
      return false;
    }
    if (isGridItem()) {
      return ((GridItemBox) this).isPreLayout();
    }
    BlockBox cb = getContainingBlockBox();
    if (cb == null) {
      return true;
    }
    if (cb.isGridItem()) {
      return ((GridItemBox) cb).isPreLayout();
    }
    if (cb.isFlexItem()) {
      return ((FlexItem) cb).isLocked(true);
    }
    return false;
  }


  public final boolean isDecorationBreakClone() {
    return hasFlag(BoxFlag.DECORATION_BREAK_CLONE);
  }

  public final boolean isDecorationBreakSlice() {
    // Slice is exactly the absence of the clone flag.
    return !isDecorationBreakClone();
  }

  /**
   * A continuation box in slice mode drops its top border, padding, margin and top radii. Inline
   * boxes are excluded.
   */
  private void applyDecorationBreakSlice() {
    if (hasPreviousTwin() && isDecorationBreakSlice() && !isInline()) {
      setBorderTopLength(CssValue.ZERO_PIXELS);
      setPaddingTopLength(CssValue.ZERO_PIXELS);
      setMarginTopLength(CssValue.ZERO_PIXELS);
      BorderRadius borderRadius = getBorderRadii();
      if (borderRadius != null) {
        borderRadius.topLeftHorizontal = CssValue.ZERO_PIXELS;
        borderRadius.topLeftVertical = CssValue.ZERO_PIXELS;
        borderRadius.topRightHorizontal = CssValue.ZERO_PIXELS;
        borderRadius.topRightVertical = CssValue.ZERO_PIXELS;
      }
    }
  }

  /**
   * Saves the bottom decoration so restoreBoxDecorationBottom can put it back after
   * clearBoxDecorationBottom zeroes it. With clear set, only the border bottom is recorded;
   * padding and margin lengths stay null on a fresh record, so restore skips them.
   */
  public void saveBoxDecorationBottom(boolean clear) {
    if (isDecorationBreakClone() || isInline() || isUndividableContainerBox() || isPageMarginBox() || isFootnoteArea() || isPageFloatArea()) {
      setCachedValue(LayoutDataKey.BOX_DECORATION_DATA, null);
    } else if (clear) {
      CssValue borderBottom = getBorderBottomLength();
      getOrCreateBoxDecorationData().borderBottomLength = borderBottom;
    } else {
      CssValue paddingBottom = getPaddingBottomLength();
      CssValue borderBottom = getBorderBottomLength();
      CssValue marginBottom = getMarginBottomLength();
      BorderRadius borderRadius = getBorderRadii();
      // With nothing to restore, the record is dropped. clearBoxDecorationBottom then does
      // nothing, because it requires a saved record.
      if (paddingBottom.isZeroHeight() && borderBottom.isZeroSize() && marginBottom.isZeroValue() && borderRadius == null) {
        setCachedValue(LayoutDataKey.BOX_DECORATION_DATA, null);
      } else {
        TableLayout app = this.getOrCreateBoxDecorationData();
        app.paddingBottomLength = paddingBottom;
        app.paddingBottom = getPaddingBottom();
        app.borderBottomLength = borderBottom;
        app.marginBottomLength = marginBottom;
        app.marginBottom = getMarginBottom();
        if (borderRadius != null) {
          app.bottomLeftHorizontal = borderRadius.bottomLeftHorizontal;
          app.bottomLeftVertical = borderRadius.bottomLeftVertical;
          app.bottomRightHorizontal = borderRadius.bottomRightHorizontal;
          app.bottomRightVertical = borderRadius.bottomRightVertical;
        }

      }
    }
  }

  /**
   * Zeroes only when a next twin exists and a record was saved, so the values can be brought back.
   * A part that holds only a float's continuation adds nothing to the box: the part before it
   * keeps its bottom, and it drops its own.
   */
  public void clearBoxDecorationBottom() {
    if ((hasNextTwin() ? !getNextTwin().holdsFloatsOnly() : hasPreviousTwin() && holdsFloatsOnly()) && getBoxDecorationData() != null) {
      this.setPaddingBottomLength(CssValue.ZERO_PIXELS);
      this.setBorderBottomLength(CssValue.ZERO_PIXELS);
      this.setMarginBottomLength(CssValue.ZERO_PIXELS);
      BorderRadius borderRadius = this.getBorderRadii();
      if (borderRadius != null) {
        borderRadius.bottomLeftHorizontal = CssValue.ZERO_PIXELS;
        borderRadius.bottomLeftVertical = CssValue.ZERO_PIXELS;
        borderRadius.bottomRightHorizontal = CssValue.ZERO_PIXELS;
        borderRadius.bottomRightVertical = CssValue.ZERO_PIXELS;
      }
    }
  }

  /** Whether the box holds floats only, or later parts of boxes that hold floats only. */
  public final boolean holdsFloatsOnly() {
    for (BlockBox child = getFirstChild(); child != null; child = child.getNextSibling()) {
      if (!child.isFloatedBox() && !(child.hasPreviousTwin() && child.holdsFloatsOnly())) {
        return false;
      }
    }
    return hasChildren();
  }

  public final void restoreBoxDecorationBottom() {
    TableLayout app = this.getBoxDecorationData();
    if (app != null) {
      if (app.paddingBottomLength != null) {
        this.setPaddingBottomLength(app.paddingBottomLength);
        this.setPaddingBottom(app.paddingBottom);
      }
      this.setBorderBottomLength(app.borderBottomLength);
      if (app.marginBottomLength != null) {
        this.setMarginBottomLength(app.marginBottomLength);
        this.setMarginBottom(app.marginBottom);
      }
      BorderRadius borderRadius = this.getBorderRadii();
      if (borderRadius != null) {
        borderRadius.bottomLeftHorizontal = app.bottomLeftHorizontal;
        borderRadius.bottomLeftVertical = app.bottomLeftVertical;
        borderRadius.bottomRightHorizontal = app.bottomRightHorizontal;
        borderRadius.bottomRightVertical = app.bottomRightVertical;
      }

    }
  }

  private TableLayout getOrCreateBoxDecorationData() {
    Object data = this.getCachedValue(LayoutDataKey.BOX_DECORATION_DATA);
    if (data != null) {
      return (TableLayout) data;
    } else {
      return setCachedValue(LayoutDataKey.BOX_DECORATION_DATA, new TableLayout());
    }
  }

  private TableLayout getBoxDecorationData() {
    return (TableLayout) getCachedValue(LayoutDataKey.BOX_DECORATION_DATA);
  }

  /**
   * A new first-letter style discards the current first-letter context, which is reset.
   */
  private void setFirstLetterStyle(ComputedCSSStyleDeclaration firstLetterStyle) {
    if (firstLetterStyle != getFirstLetterStyle()) {
      this.setFirstLetterContext(null);
      setCachedValue(LayoutDataKey.FIRST_LETTER_STYLE, firstLetterStyle);
    }
  }

  public final ComputedCSSStyleDeclaration getFirstLetterStyle() {
    return (ComputedCSSStyleDeclaration) getCachedValue(LayoutDataKey.FIRST_LETTER_STYLE);
  }

  public final void setFirstLetterContext(InlineState firstLetterContext) {
    InlineState currentContext = getFirstLetterContext();
    // Setting the same instance again does not reset it.
    if (firstLetterContext != currentContext) {
      if (currentContext != null) {
        currentContext.reset();
      }
      setCachedValue(LayoutDataKey.FIRST_LETTER_CONTEXT, firstLetterContext);
    }
  }

  public final InlineState getFirstLetterContext() {
    return (InlineState) getCachedValue(LayoutDataKey.FIRST_LETTER_CONTEXT);
  }

  private void updateStackingLevel() {
    boolean applies = false;
    index2 = 0;
    // Only positioned boxes, paged generated content, flex items and grid items read z-index. All
    // others keep level 0 and no z-index flag.
    if (isPositioned() || isPagedGeneratedContent() || isFlexItem() || isGridItem()) {
      CSSValueImpl index = getCSSValue(CssProperty.Z_INDEX);
      applies = index.getNumericalStringValue() != 2;
      index2 = index.getIntegerValue(0);
    }
    setFlagValue(BoxFlag.HAS_ZINDEX, applies);
  }

  private boolean hasZIndex() {
    return hasFlag(BoxFlag.HAS_ZINDEX);
  }

  public final int getStackLevel() {
    return index2;
  }

  /**
   * Continuous, page and page float area boxes always establish a stacking context; the view root
   * never does; the root element always does.
   */
  public final boolean getEstablishesStackingContext() {
    switch (getBoxViewType()) {
      case CONTINUOUS:
      case PAGE:
      case PAGE_FLOAT_AREA:
        return true;
      case VIEW_ROOT:
        return false;
    }
    if (NodeUtils.isRootElement(getNode())) {
      return true;
    }
    // A transform counts only when paint reordering is not avoided. Any opacity other than 1
    // counts.
    return hasZIndex()
        || (isTransformedElement() && !isPaintReorderingAvoid())
        || getOpacity() != 1
        || (hasPaintGroupData() && getPaintGroupData().isLayerRequired())
        || getCSSNumericalStringValue(CssProperty.ISOLATION) == 392;
  }

  public final boolean isPaintReorderingAvoid() {
    return hasFlag(BoxFlag.PAINT_REORDERING_AVOID);
  }

  /**
   * In-flow block boxes are placed relative to their parent. Inline, floated and absolutely
   * positioned boxes are placed against their containing block.
   */
  final BlockBox getPositioningParent() {
    if (!isInline() && !isFloatedBox() && !isAbsolutelyPositioned()) {
      return getParent();
    } else {
      return getContainingBlockBox();
    }
  }

  private void updateOpacity() {
    CSSValueImpl opacity = getCSSValue(CssProperty.OPACITY);
    // A missing value gives 1. A number is used as is; a percentage is divided by 100 (50% gives
    // 0.5). The result is clamped to 0..1, so 1.4 gives 1.
    float val = 1;
    if (opacity != null) {
      if (opacity.getPrimitiveType() == CSSPrimitiveValue.CSS_NUMBER) {
        val = opacity.getFloatValue(CSSPrimitiveValue.CSS_NUMBER);
      } else if (opacity.getPrimitiveType() == CSSPrimitiveValue.CSS_PERCENTAGE) {
        val = opacity.getFloatValue(CSSPrimitiveValue.CSS_PERCENTAGE) / 100;
      }
      val = Math.max(0, Math.min(1, val));
      // Opacity below 1 marks the paint group.
      if (val < 1) {
        getPaintGroupData().setLayerRequired(true);
      }
    }
    setOpacity(val);
  }

  private void setOpacity(float opacity) {
    setFloatValue(LayoutProperty.OPACITY, opacity);
  }

  public final float getOpacity() {
    return getFloatValue(LayoutProperty.OPACITY);
  }


  public final void setCBStartPos(float start) {
    setFloatValue(LayoutProperty.CB_START_POS, start);
  }

  public final float getCBStartPos() {
    return getFloatValue(LayoutProperty.CB_START_POS);
  }

  public final void setPercentageReferenceWidth(float cbWidth) {
    setFloatValue(LayoutProperty.PERCENTAGE_REFERENCE_WIDTH, cbWidth);
  }

  public final float getPercentageReferenceWidth(float defaultValue) {
    float cbWidth = getFloatValue(LayoutProperty.PERCENTAGE_REFERENCE_WIDTH);
    // A negative stored width means unset, so the default is returned.
    return cbWidth >= 0 ? cbWidth : defaultValue;
  }

  /**
   * The X offset is stored in the field named marginTop and the Y offset in marginRight. These
   * single setters never invalidate the absolute position; only setBoxOffset does.
   */
  public final void setBoxOffsetX(float boxOffsetX) {
    marginTop = boxOffsetX;
  }

  public final float getBoxOffsetX() {
    return marginTop;
  }

  public final void setBoxOffsetY(float boxOffsetY) {
    marginRight = boxOffsetY;
  }

  public final float getBoxOffsetY() {
    return marginRight;
  }

  /**
   * Invalidates the absolute position only when an offset actually changes.
   */
  public final void setBoxOffset(float boxOffsetX, float boxOffsetY) {
    if (boxOffsetX != marginTop || boxOffsetY != marginRight) {
      marginTop = boxOffsetX;
      marginRight = boxOffsetY;
      invalidateAbsolutePosition();
    }
  }

  public final boolean isInfluencedByFloats(float offsetTop, float offsetBottom) {
    // Only inline formatting contexts that are neither absolutely positioned nor floated can be
    // narrowed by floats.
    if (!isInlineFormattingContext() || isAbsolutelyPositioned() || isFloatedBox()) {
      return false;
    }
    FloatFormatter lff = getFloatFormatter();
    return (lff != null && lff.isBlockedByFloat(this, offsetTop, offsetBottom));
  }

  public final void invalidateAbsolutePositionInSubtree() {
    invalidateAbsolutePosition();
    BlockBox childBox = getFirstChild();
    while (childBox != null) {
      childBox.invalidateAbsolutePositionInSubtree();
      childBox = childBox.getNextSibling();
    }
  }

  private void invalidateChildrenAbsolutePosition() {
    BlockBox child = getFirstChild();
    while (child != null) {
      child.invalidateAbsolutePosition();
      child = child.getNextSibling();
    }
  }

  public final void invalidateAbsolutePosition() {
    setAbsolutePositionComputed(false);
    resetShapeData();
    if (hasInlineFormattingData()) {
      getInlineFormattingData().resetTextLayout();
    }
  }

  public final void computeAbsolutePositionInSubtree() {
    computeAbsolutePosition();
    BlockBox childBox = getFirstChild();
    while (childBox != null) {
      childBox.computeAbsolutePositionInSubtree();
      childBox = childBox.getNextSibling();
    }
  }

  public final void computeAbsolutePosition() {

    if (!needsAbsolutePositionComputation())
      return;

    updateBackgroundLayerList();

    // The positioning parent is computed first because the in-flow origin is taken from its
    // content box. Fixed boxes skip this step.
    if (!isFixedPositioned()) {
      BlockBox parent = getPositioningParent();
      if (parent != null && parent.isAbsolutePositionComputed() == false) {
        parent.computeAbsolutePosition();
      }
    }
    // Marked computed before the layout below, so a re-entrant call for this box during that
    // layout returns early.
    setAbsolutePositionComputed(true);


    // The old margin box position is kept so the view root is told only when the box moved. Split
    // inline boxes are always reported because their fragments are laid out again.
    float oldX = getMarginBoxX();
    float oldY = getMarginBoxY();


    // A split inline box lays out each fragment along the getParentBox chain, then invalidates its
    // children.
    if (isInline() && ((InlineBox) this).isLineSplitted()) {
      BaseFragment fragment = ((InlineBox) this).getFirstFragment();
      while (fragment != null) {
        fragment.layoutContent();
        fragment = fragment.getParentBox();
      }
      invalidateChildrenAbsolutePosition();
    } else {
      layoutAbsolutePosition();
    }

    if (oldX != getMarginBoxX() || oldY != getMarginBoxY() || (isInline() && ((InlineBox) this).isLineSplitted())) {
      viewRoot.notifyBoxChanged(this);
    }
    updateRepaintRectangle();

    if (isInline()) {
      getTextData().getMarkerRenderer().invalidatePositions();
    }

    updateClipPathShape();
  }

  /**
   * Once positions are frozen, only boxes never computed are recomputed. Otherwise fixed boxes are
   * always recomputed, and so are absolutely positioned boxes whose right or bottom length is not
   * unit-two.
   */
  private boolean needsAbsolutePositionComputation() {

    if (viewRoot == null) {
      return false;
    } else if (!isAbsolutePositionComputed()) {
      return true;
    } else if (!viewRoot.absolutePositionsFrozen) {
      if (isFixedPositioned()) {
        return true;
      } else if (isAbsolutelyPositioned() && (!getRightLength().isUnitTwo() || !getBottomLength().isUnitTwo())) {
        return true;
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  /**
   * Percentage offsets become pixels against the containing block: top and bottom against its
   * height, left and right against its width. For example, top 10% of a 300 high block gives 30.
   */
  private void layoutAbsolutePosition() {
    float contentX;
    float contentY;
    if (isAbsolutelyPositioned()) {
      BoxRect cb = getContainingBlock();

      contentX = cb.x;
      contentY = cb.y;
      // convert percentage to px
      if (getTopLength().isPercentOrCalc()) {
        setTop(getTopLength().resolve(cb.height));
      }
      if (getBottomLength().isPercentOrCalc()) {
        setBottom(getBottomLength().resolve(cb.height));
      }
      if (getLeftLength().isPercentOrCalc()) {
        setLeft(getLeftLength().resolve(cb.width));
      }
      if (getRightLength().isPercentOrCalc()) {
        setRight(getRightLength().resolve(cb.width));
      }

      viewRoot.getBoxSizeToolkit().applyVerticalFlow(this, cb.height, false, getHeightLength().isUnitTwo());
      // A replaced element with both width and height unit-two takes its intrinsic size and skips
      // clamping.
      if (isReplacedElement() && getWidthLength().isUnitTwo() && getHeightLength().isUnitTwo()) {
        viewRoot.getBoxSizeToolkit().applyReplacedAspectRatio(this);
      } else {
        // Height is clamped to max and then to min, with vertical layout redone after each clamp.
        // Min wins on conflict; max 100 with min 150 gives 150.
        if (hasMaxHeight() && getHeight() > getMaxHeight()) {
          setHeight(getMaxHeight());
          viewRoot.getBoxSizeToolkit().applyVerticalFlow(this, cb.height, false, false);
        }
        if (getHeight() < getMinHeight()) {
          setHeight(getMinHeight());
          viewRoot.getBoxSizeToolkit().applyVerticalFlow(this, cb.height, false, false);
        }
      }

      if (isBaseLineAligned()) {
        contentY += getLineBaselineOffset();
      } else if (isAlignSelfApplicableForAbsolutelyPositioned()) {
        contentY += getBoxOffsetY();
      }
      if (isJustifySelfApplicableForAbsolutelyPositioned()) {
        contentX += getBoxOffsetX();
      }

    } else {
      BlockBox parent = getPositioningParent();
      contentX = 0;
      contentY = 0;
      if (parent != null) {
        contentX = parent.getContentBoxX();
        contentY = parent.getContentBoxY() + parent.getContentOffsetY();
        // Under an undividable container the origin moves down by the float area top, except for
        // page float areas.
        if (parent.isUndividableContainerBox() && !isPageFloatArea()) {
          contentY += ((PageContainerBox) parent).getFloatAreaTop();
        }
      }
      if (isFloatedBox() && isBaseLineAligned()) {
        contentY = contentY + getLineBaselineOffset();
      } else {
        contentY = contentY + getBoxOffsetY();
      }
      contentX = contentX + getBoxOffsetX();
      // Non-replaced inline boxes move up by their surrounding area top.
      if (isInline() && !isReplacedElement()) {
        contentY = contentY - getSurroundingAreaTop();
      }
    }
    // Left and top are added to every positioned box, after either origin above.
    if (isPositioned()) {
      contentX = contentX + getLeft();
      contentY = contentY + getTop();
    }

    BubbleData rgd = getBubbleData();
    if (rgd != null) {
      contentX += rgd.getGap();
      contentY += rgd.getSize();
    }

    setMarginBoxOrigin(contentX, contentY);

    if (isPageBox()) {
      PageBox pb = (PageBox) this;
      pb.positionAllBoxes();
      pb.buildMarks();
    }

    float newContentX = getContentBoxX();
    float newContentY = getContentBoxY() + getContentOffsetY();
    // The last content origin is cached in borderTopWidth and borderRightWidth. Child positions
    // are invalidated only when that origin moves.
    if (newContentX != borderTopWidth || newContentY != borderRightWidth) {
      borderTopWidth = newContentX;
      borderRightWidth = newContentY;
      // invalidate the positions of the child boxes
      invalidateChildrenAbsolutePosition();
    }

    if (isInlineFormattingContext()) {
      LineBox line = getInlineFormattingData().getFirstLine();
      while (line != null) {
        line.updatePosition();
        line = line.getNextLine();
      }
    }


    if (isReplacedElement()) {
      try {
        getReplacedElement().computeAbsolute();
      } catch (Exception ex) {
        logException(ex, "Unable to compute absolute position of replaced element");
      }
    }


    ListItemMarker lim = getListItemMarker();
    if (lim != null) {
      lim.layout();
    }

    // Radii become pixel lengths: horizontal against the border box width, vertical against its
    // height. For example, 50% of a 200 wide box gives 100px.
    BorderRadius borderRadii = getBorderRadii();
    if (borderRadii != null) {
      CssLengthResolver lengthFactory = viewRoot.getLengthFactory();
      float width = getBorderBoxWidth();
      float height = getBorderBoxHeight();
      borderRadii.topLeftHorizontal = lengthFactory.createPixelLength(borderRadii.topLeftHorizontal.resolve(width));
      borderRadii.topLeftVertical = lengthFactory.createPixelLength(borderRadii.topLeftVertical.resolve(height));
      borderRadii.topRightHorizontal = lengthFactory.createPixelLength(borderRadii.topRightHorizontal.resolve(width));
      borderRadii.topRightVertical = lengthFactory.createPixelLength(borderRadii.topRightVertical.resolve(height));
      borderRadii.bottomRightHorizontal = lengthFactory.createPixelLength(borderRadii.bottomRightHorizontal.resolve(width));
      borderRadii.bottomRightVertical = lengthFactory.createPixelLength(borderRadii.bottomRightVertical.resolve(height));
      borderRadii.bottomLeftHorizontal = lengthFactory.createPixelLength(borderRadii.bottomLeftHorizontal.resolve(width));
      borderRadii.bottomLeftVertical = lengthFactory.createPixelLength(borderRadii.bottomLeftVertical.resolve(height));
    }

    border = createBorder();

    ElementTransform transformation = getTransformData();
    if (transformation != null) {
      transformation.computeMatrix(this);
    }
    if (rgd != null) {
      rgd.computePosition();
    }

    if (isMultiColumnFormattingContext()) {
      ((MultiColumnFormatter) getFormatter()).updateColumnBoxes();
    }
    if (isInline()) {
      ((InlineBox) this).clearPaintCaches();
    }
    // The marker's target is positioned first when needed. A null target is passed on as is.
    AnchorMarkerData markerData = getAnchorMarkerData();
    if (markerData != null) {
      BlockBox container = markerData.getTargetBox();
      if (container != null && container.isAbsolutePositionComputed() == false) {
        container.computeAbsolutePosition();
      }
      markerData.updatePosition(container);
    }
  }

  private void setAbsolutePositionComputed(boolean absolutePositionComputed) {
    setFlagValue(BoxFlag.ABSOLUTE_POSITION_COMPUTED, absolutePositionComputed);
  }

  private boolean isAbsolutePositionComputed() {
    return hasFlag(BoxFlag.ABSOLUTE_POSITION_COMPUTED);
  }

  public void setLayoutWidth(float layoutWidth) {
    this.layoutWidth = layoutWidth;
  }

  public float getLayoutWidth() {
    return layoutWidth;
  }
  private FontResolver fontResolver;

  /**
   * Checks if a relayout of the given width is needed.
   *
   * @param width the width to check
   * @return <code>true</code> if a relayout is needed, <code>false</code> otherwise
   */
  public boolean needsLayout(float width) {
    // Float widths are compared exactly, so any change in the width, however small, forces a
    // relayout even when the layout state is clean.
    return getLayoutState() == UpdateLevel.NEED_LAYOUT || width != getLayoutWidth();
  }

  /** 
   * Computes left (x-axis) edge of box if no explicit value has been applied.
   * @return left (x-axis) edge of box outer-edge if no explicit value has been applied.
   */
  public final float computeStaticPositionLeft() {
    return viewRoot.getStaticPositionToolkit().getLeftOffset(this);
  }

  final float computeStaticPositionRight() {
    return viewRoot.getStaticPositionToolkit().getRightOffset(this);
  }

  /** 
   * Computes top (y-axis) edge of box if no explicit value has been applied.
   * @return top (y-axis) edge of box outer-edge if no explicit value has been applied.
   */
  public float computeStaticPositionTop() {
    return viewRoot.getStaticPositionToolkit().getTopOffset(this);
  }

  /**
   * Checks whether or not this box is an anchor element.
   *
   * @return <code>true</code> if this box is an anchor box, <code>false</code> otherwise
   */
  public boolean isAnchor() {
    return getViewRoot().getRunningElementManager().isTracked(this);
  }

  /**
   * Checks if the boxes' borders or background mode are different from default.
   *
   * @return <code>true</code> if one of the above is true, <code>false</code> otherwise
   */
  public final boolean needsBoxPainting() {
    // Reads the border field directly instead of calling getBorder(), so no painter is created
    // here. A line-split inline box needs box painting for visible border styles or a shadow even
    // when no painter exists yet.
    if (border != null && border.hasSegments()
            || isInline() && ((InlineBox) this).isLineSplitted() && (hasVisibleBorderStyles() || hasBoxShadow())) {
      return true;
    }
    if (hasVisibleBackgroundStyles() && !isCanvasElement()
            || isInlineFormattingContext() || isTableCell() || isTableRow()) {
      return true;
    }
    // Page and continuous boxes always need painting once the view root has a canvas element,
    // because they carry the canvas background. createBorder() makes the same exception.
    if (!isPageBox() && !isContinuousBox() || !viewRoot.hasCanvasElement()) {
      // Any box-shadow value that is not a number counts as a shadow to paint.
      if (CssValueUtil.isNotNumber((CSSValue) getCSSValue(CssProperty.BOX_SHADOW))) {
        return true;
      }
      Color outlineColor = getUsedOutlineColor();
      float outlineWidth = getUsedOutlineWidth();
      if (PaintHelper.isVisible(outlineColor) && outlineWidth > 0) {
        return true;
      }
      if (PaintHelper.isVisible(getOverrideBackgroundColor())) {
        return true;
      }
      if (isNonEmptyFastTableFormattingContext()) {
        return true;
      }
      if (isUndividableContainerBox() && ((PageContainerBox) this).hasFloatInfo()) {
        return true;
      }
      // Only the partially selected states are checked here. Fully selected states reach painting
      // through getOverrideBackgroundColor().
      return PaintHelper.isVisible(styleRangeSelectedBackgroundColor(PARTIALLY_SELECTED_STATES));
    }
    return true;
  }

  /**
   * Repaints the area returned by {@link #getRepaintRectangle()}.
   */
  public void repaint() {
    viewRoot.getRepaintManager().notifyBoundsChanged(getRepaintRectangle());
  }

  /** 
   * Returns the rectangle that has to be repainted to reflect a change to this
   * box.
   * @return Returns the rectangle that has to be repainted to reflect a change to this box.
   */
  public final Rectangle getRepaintRectangle() {
    // Always the same Rectangle instance. Its contents change in place when
    // updateRepaintRectangle() runs, so callers that keep it see later values and must not modify
    // it.
    return bounds;
  }

  private void updateRepaintRectangle() {
    bounds.setBounds(computeRepaintRectangle(true).getBounds());
  }

  /**
   * Computes the rectangle that has to be repainted to reflect a change to this
   * box.
   *
   * @param precise if <code>true</code> the whole border box is always included
   * @return Returns the rectangle that has to be repainted to reflect a change
   * to this box.
   */
  private BoxRect computeRepaintRectangle(boolean precise) {
    BoxRect result = new BoxRect();
    ViewRoot viewRoot = getViewRoot();
    if (isInline() && ((InlineBox) this).isLineSplitted()) {
      BaseFragment boxLayoutInfo = ((InlineBox) this).getFirstFragment();
      if (boxLayoutInfo != null) {
        // Each fragment's border box is inflated by six core pixels plus its text-shadow extent.
        int w = Math.round(viewRoot.getCorePixel(6.0F));
        LineBox lineInfo = null;
        for (; boxLayoutInfo != null; boxLayoutInfo = boxLayoutInfo.getParentBox()) {
          int maxRadius = w;
          TextShadowPainter textShadowPaintGroup = boxLayoutInfo.getLayoutInfo();
          if (textShadowPaintGroup != null) {
            maxRadius += textShadowPaintGroup.getFilterMargin();
          }
          AwtUtils.addNonEmptyRectangle(result, AwtUtils.inflateRectangle(boxLayoutInfo.getBorderBox(), maxRadius));
          // The box-shadow bounds are added only when getFloatInfo() differs from the previous
          // fragment's, so consecutive fragments that share one are counted once.
          if (lineInfo != boxLayoutInfo.getFloatInfo()) {
            lineInfo = boxLayoutInfo.getFloatInfo();
            BoxShadowPainter boxShadowPaintGroup = boxLayoutInfo.getBoxShadowPaintGroup(false);
            if (boxShadowPaintGroup != null) {
              AwtUtils.addNonEmptyRectangle(result, boxShadowPaintGroup.getPaintGroupBounds());
            }
          }
        }
        // Returns early: marker, anchor, outline, bubble and break areas are never added for a
        // line-split inline box that has fragments.
        return result;
      }
    }
    // Page boxes use their bleed bounds. With precise set, every other box gets its full border
    // box. Without it, a plain text formatting context gets its border box inflated by six core
    // pixels, and any remaining box starts from an empty rectangle.
    if (isPageBox()) {
      result.setRect(((PageBox) this).getBleedBounds());
    } else if (precise || isReplacedElement() || hasVisibleBackgroundStyles()
            || hasVisibleBorderStyles() || CssValueUtil.isNotNumber((CSSValue) getCSSValue(CssProperty.BOX_SHADOW))) {
      getBorderBox(result);
    } else if (isTextFormattingContext()) {
      result.setRect(AwtUtils.inflateRectangle(getBorderBox(), viewRoot.getCorePixel(6.0F)));
    }

    if (getListItemMarker() != null) {
      BoxRect rect = getListItemMarker().getRect();
      if (rect != null && !getListItemMarker().hasSize()) {
        AwtUtils.inflateRectangle(rect, viewRoot.getCorePixel(6.0F));
      }
      AwtUtils.addNonEmptyRectangle(result, rect);
    }
    if (getAnchorMarkerData() != null) {
      AwtUtils.addNonEmptyRectangle(result, getAnchorMarkerData().getMarkerBounds());
    }
    if (getUsedOutlineWidth() > 0) {
      AwtUtils.addNonEmptyRectangle(result, computeOutlineRectangle());
    }
    BubbleData bubbleData = this.getBubbleData();
    if (bubbleData != null) {
      AwtUtils.addNonEmptyRectangle(result, bubbleData.getBubbleBounds());
    }
    if (hasBreakStyles()) {
      getViewRoot().getBreakPainter().extendBounds(result, this);
    }
    return result;
  }

  public final DomPosition getStartBoundaryPoint() {
    return getBoundaryPoint(true);
  }

  public final DomPosition getEndBoundaryPoint() {
    return getBoundaryPoint(false);
  }

  /**
   * Order matters: paged generated content yields null before the replaced-element check, and
   * replaced elements are positioned around their node before the generated-content check applies.
   * Page boxes that reach the end yield null.
   */
  final DomPosition getBoundaryPoint(boolean start) {
    if (isPagedGeneratedContent()) {
      return null;
    }
    if (isReplacedElement()) {
      return getSurroundingBoundaryPoint(start);
    }
    if (isDOMGeneratedContent()) {
      return getGeneratedBoundaryPoint(start);
    }
    if (!isPageBox()) {
      return getTextBoundaryPoint(start);
    }
    return null;
  }

  public DomPosition getSurroundingBoundaryPoint(boolean start) {
    if (isDOMGeneratedContent()) {
      return getGeneratedBoundaryPoint(start);
    }
    Node node = getNodeOrAnonymousNode();
    int pos = NodeUtils.getIndex(node);
    // The end point lies just after the node in its parent. A node at index 2 gives (parent, 2)
    // for the start and (parent, 3) for the end.
    if (!start) {
      pos++;
    }
    return new DomPosition(node.getParentNode(), pos);
  }

  private DomPosition getGeneratedBoundaryPoint(boolean start) {
    BlockBox generatingBox = getGeneratingBox();
    Node node;
    if (generatingBox != null) {
      node = generatingBox.getNode();
    } else {
      node = getElementNode();
    }
    if (node != null) {
      if (isDOMBeforeGeneratedContent()) {
        // If there is no generating box, or it has another normal-flow child, the point is placed
        // at the node boundary for the requested side. A replaced generating box with this as its
        // only child puts the point around the node. Every other case falls through to the plain
        // positionFor call below.
        if (generatingBox == null || hasOtherChildThan(generatingBox, this)) {
          return DomPosition.positionFor(node, true, !start);
        } else if (isReplacedBox(generatingBox)) {
          return DomPosition.positionFor(node, false);
        }
      } else if (isDOMAfterGeneratedContent()) {
        if (generatingBox == null || hasOtherChildThan(generatingBox, this)) {
          return DomPosition.positionFor(node, false, start);
        } else if (isReplacedBox(generatingBox)) {
          return DomPosition.positionFor(node, true);
        }
      }
      return DomPosition.positionFor(node, !start);
    }
    return null;
  }

  /**
   * Returns true at the first normal-flow child that is not the given one. Returns false when the
   * parent has no children or only that child.
   */
  private boolean hasOtherChildThan(BlockBox parent, BlockBox child) {
    for (BlockBox box = parent.getFirstNormalFlowChild(); box != null; box = box.getNextNormalFlowSibling()) {
      if (box != child) {
        return true;
      }
    }
    return false;
  }

  private boolean isReplacedBox(BlockBox b) {
    if (b.isReplacedElement()) {
      return true;
    }
    return false;
  }

  private DomPosition getTextBoundaryPoint(boolean start) {
    // With regions, a box with a node found after a region flow content box on the requested edge
    // path takes precedence. If it yields no point, the normal computation below applies.
    if (viewRoot != null && viewRoot.hasRegions()) {
      // following the children on the requested side, remember the last box with a node
      // that comes after a region flow content box
      boolean behindRegion = false;
      BlockBox positionChildInfo = null;
      BlockBox box = this;
      while (box != null) {
        if (box.isRegionFlowContentBox()) {
          behindRegion = true;
        } else if (behindRegion && box.getNode() != null) {
          positionChildInfo = box;
          behindRegion = false;
        }
        box = box.getChild(start);
      }
      if (positionChildInfo != null) {
        DomPosition pos = positionChildInfo.getTextBoundaryPoint(start);
        if (pos != null) {
          return pos;
        }
      }
    }

    // determine boundary point
    int offset;
    Node node = null;
    // A box that has a twin on the requested side hands the point to its edge child even when it
    // has a node of its own.
    if (hasChildren() && (this.node == null || hasTwinInDirection(start))) {
      return getChild(start).getSurroundingBoundaryPoint(start);
    } else if (isInline() && isTextFormattingContext() && getLayoutState() == UpdateLevel.NORMAL) {
      InlineBox layoutInfo = (InlineBox) this;
      BoxLayoutInfo boxLayoutInfo;
      if (((InlineBox) this).isLineSplitted()) {
        boxLayoutInfo = start ? layoutInfo.getFirstFragment() : layoutInfo.getLastFragment();
      } else {
        boxLayoutInfo = layoutInfo;
      }
      node = getTextData().getCharacterData();
      // The fragment's getNodeDepth() is the start text cursor. For the end, the fragment's text
      // length is added unless editing is active, and the result is mapped to a DOM offset.
      int textCursor = boxLayoutInfo.getTextOffset();
      if (!start && !layoutInfo.isEditingActive()) {
        textCursor += getViewRoot().getCaretToolkit().getCharacterCount(boxLayoutInfo);
      }
      offset = getTextData().getAligner().mapOldToNewChecked(textCursor);
    } else {
      if (isInline()) {
        BlockBox child = getNormalFlowChild(start);
        if (child != null && child.isDOMGeneratedContent()) {
          return getSurroundingBoundaryPoint(start);
        }
      }
      node = getNodeOrAnonymousNode();
      // An empty caret block element is addressed from its parent, like
      // getSurroundingBoundaryPoint().
      if (isEmptyCaretBlockElement()) {
        offset = NodeUtils.getIndex(node);
        if (!start) {
          offset++;
        }
        node = node.getParentNode();
      } else {
        if (isTextFormattingContext() && hasTwinInDirection(start)) {
          if (start) {
            offset = getTextData().getStartOffset();
          } else {
            offset = getTextData().getEndOffset();
          }
        } else {
          offset = start ? 0 : DomPosition.nodeLength(node);
        }
      }
    }
    return node != null ? new DomPosition(node, offset, start) : null;
  }

  private boolean hasTwinInDirection(boolean start) {
    return start && hasPreviousTwin() || !start && hasNextTwin();
  }

  /** 
   * Get part of document represented by this box.
   * @return part of document represented by this box. May be <code>null</code>, if this box is not representing a part of the document or if the document is not represented graphically by this box.
   */
  public final LazyRange getBoxViewRange() {
    // The same LazyRange instance is reused and overwritten by every call, so a returned range
    // changes on the next call.
    if (isGeneratedContent()) {
      ensureBoxRange();
      boxRange.setStartBoundary(getStartBoundaryPoint());
      boxRange.setEndBoundary(getEndBoundaryPoint());
      return boxRange;
    }
    if (isTextFormattingContext()) {
      if (!isGeneratedContent()) {
        ensureBoxRange();
        boxRange.selectNodeContents(getTextData().getCharacterData());
        return boxRange;
      }
      return null;
    }
    if (isAnonymous() && !isAnonymousCaptionContainer() && (hasEditableContent())) {
      if (isContinuousBox()) {
        return ((PageContainerBox) this).getFirstNonAnonymousChild().getBoxViewRange();
      }
      ensureBoxRange();
      // For anonymous boxes with editable content, the range is widened by one position on each
      // side of the boundary points.
      boxRange.setStartBoundary(getStartBoundaryPoint().previousPosition());
      boxRange.setEndBoundary(getEndBoundaryPoint().nextPosition());
      return boxRange;
    }
    Element elementNode = getElementNode();
    if (elementNode != null) {
      ensureBoxRange();
      boxRange.selectNode(elementNode);
      return boxRange;
    }
    return null;
  }

  private void ensureBoxRange() {
    if (boxRange == null) {
      boxRange = new LazyRange();
    }
  }

  /** 
   * Invalidate a part of this box's layout.
   * @param level how much to invalidate
   */
  public void invalidate(UpdateLevel level) {
    if (viewRoot != null) {
      // Cached text is dropped whenever the requested level reaches NEED_LAYOUT, even if the
      // layout state is already at or past it.
      if (isInline() && isTextFormattingContext() && UpdateLevel.NEED_LAYOUT.isAtMost(level)) {
        getTextData().clearText();
      }
      // Invalidation never lowers the state: nothing happens unless the current state is before
      // the requested level.
      if (getLayoutState().isBefore(level)) {
        boolean propagate = false;
        // During deferred layout or update, the invalidation is scheduled on the view root. During
        // layouting it is scheduled only if the page currently being laid out is at or after this
        // box's page. A box without a page box is then ignored completely.
        if (viewRoot.getCSSLayouter().isDeferred() || !viewRoot.isAutoUpdating()) {
          propagate = true;
        } else if (viewRoot.getCSSLayouter().isBusy()) {
          BlockBox continuousBox = viewRoot.getCSSLayouter().getContainer(PageContainerBox.BreakType.PAGE);
          if (continuousBox != null && continuousBox.isPageBox()) {
            PageBox pageBox = getPageBox();
            if (pageBox == null) {
              return;
            }
            if (continuousBox.compareTo(pageBox) >= 0) {
              propagate = true;
            }
          }
        }
        if (propagate) {
          propagateInvalidation(level);
        } else {
          invalidateInternal(level, true);
        }
      }
    }
  }

  /** 
   * Really invalidate a part of this box's layout.
   * @param level how much to invalidate
   * @param propagate  if <code>true</code> propagate this invalidation to parents
   */
  public void invalidateInternal(UpdateLevel level, boolean propagate) {
    if (getParent() == null) {
      // a box that is not attached to the box tree yet cannot be invalidated
      return;
    }

    if (propagate) {
      // The previous twin is marked NEED_LAYOUT only if it is clean, and is told not to propagate.
      // Propagation also stops at absolutely positioned boxes.
      if (hasPreviousAnyTwin()) {
        // invalidate the previous twin without propagating from there
        BlockBox twin = getPreviousAnyTwin();
        if (twin.getLayoutState() == UpdateLevel.NORMAL) {
          twin.invalidateInternal(UpdateLevel.NEED_LAYOUT, false);
        }
        propagate = false;
      } else if (isAbsolutelyPositioned()) {
        propagate = false;
      }
    }

    // The parent is still invalidated whenever this box's state actually changes, whatever the
    // propagate flag says. The flag only decides whether to keep climbing past an ancestor that is
    // already invalid.
    if (getLayoutState().isBefore(level)) {
      setLayoutState(level);
      switch (level) {
        // NEED_STYLE marks the whole subtree, but ancestors are raised only to NEED_LAYOUT.
        case NEED_STYLE:
          setLayoutStateInSubtree(UpdateLevel.NEED_STYLE);
          // the parents only need a new layout
          level = UpdateLevel.NEED_LAYOUT;
          // fall through
        case NEED_LAYOUT:
          // going up the hierarchy...
          getParent().invalidateInternal(level, propagate);
          break;
        default:
          break;
      }
    } else if (propagate) {
      getParent().invalidateInternal(level, propagate);
    }
  }

  /**
   * Hands the invalidation of this box over to the view root.
   *
   * @param level the {@link UpdateLevel} state to invalidate to
   */
  final void propagateInvalidation(UpdateLevel level) {
    viewRoot.deferInvalidate(this, level);
  }

  /**
   * Validates the layout through the view root.
   */
  public void validate() {
    viewRoot.validate();
  }

  /** Computed offset of left (x-axis) border edge of box relative to
   * left (x-axis) border edge of ancestor box.
   * @param ancestor ancestor for whose left x-axis edge offset is computed
   * @return offset between border edges.
   */
  public final float getXOffsetRelativeTo(BlockBox ancestor) {
    // The view root's offset and its surrounding area are never added. If the ancestor is not on
    // the parent chain, the sum runs up to the root.
    float offsetX = 0;
    BlockBox current = this;
    while (current != null && current != ancestor) {
      if (current != viewRoot) {
        offsetX += current.getBoxOffsetX();
      }
      current = current.getParent();
      if (current != null && !current.isViewRoot()) {
        offsetX += current.getSurroundingAreaLeft();
      }
    }
    return offsetX;
  }

  /** Computed offset of top (y-axis) border edge of box relative to
   * top (y-axis) border edge of ancestor box.
   * @param ancestor ancestor for whose top (y-axis) edge offset is computed
   * @param includeMargins flag indicating if the top (y-axis) surrounding area of this box should be
   * taken into account.
   * @return offset between border edges.
   */
  public final float getYOffsetRelativeTo(BlockBox ancestor, boolean includeMargins) {
    float offsetY = 0;
    BlockBox top = this;
    for (BlockBox current = top; current != null && current != ancestor; current = current.getParent()) {
      if (current != viewRoot) {
        // This box's own top surrounding area is added only when includeMargins is set. Every
        // intermediate ancestor's is always added.
        offsetY += includeMargins || current != top
                ? current.getSurroundingAreaTop() : 0;
        offsetY += current.getBoxOffsetY();
      }
    }
    return offsetY;
  }

  /** 
   * Computed offset from top (y-axis) border edge of given ancestor BlockBox
   * @param ancestor ancestor for whose top (y-axis) edge offset is computed
   * @return offset from top (y-axis) border edge of ancestor box to bottom of this box's border.
   */
  public final float getBottomRelativeTo(BlockBox ancestor) {
    // Includes this box's top surrounding area, since margins are requested.
    return this.getBorderBoxHeight() + this.getYOffsetRelativeTo(ancestor, true);
  }

  /** 
   * Test if this box establishes formatting context (with respect to flow content).
   * @return <code>true</code> if this box establishes formatting context (with respect to flow content).
   */
  public final boolean isFormattingContextRoot() {
    return isBlockFormattingContextRoot() || isIndependentInline();
  }

  /**
   * Returns this box if it establishes a formatting context, otherwise the nearest
   * ancestor that does.
   *
   * @return formatting context root or <code>null</code> if none present.
   */
  public final BlockBox getFormattingContextRoot() {
    if (isFormattingContextRoot()) {
      return this;
    }
    BlockBox parent = getParent();
    while (parent != null) {
      if (parent.isFormattingContextRoot()) {
        return parent;
      }
      parent = parent.getParent();
    }
    return null;
  }

  /** 
   * Finds nearest ancestor that establishes block-level formatting context.
   * @return nearest block-level formatting context ancestor or <code>null</code> if none present.
   */
  public final BlockBox getBlockFormattingContextRoot() {
    BlockBox parent = getParent();
    while (parent != null) {
      if (parent.isBlockFormattingContextRoot()) {
        return parent;
      }
      parent = parent.getParent();
    }
    return null;
  }

  /**
   * Test if box - if BlockBox - introduces block-level formatting context.
   *
   * @return <code>true</code> if box - if BlockBox - introduces block-level formatting context.
   */
  public final boolean isBlockFormattingContextRoot() {
    // The non-null-parent guard covers only the first group. Flex items, grid items, a
    // multi-column span of -1, and non-replaced block containers with non-normal justify-content
    // or align-content qualify even without a parent.
    return getParent() != null && (getParent().isUndividableContainerBox()
            || isContinuousBox()
            || isInlineBlock()
            || isTableCell()
            || this.isTableCaption()
            || isFloatedBox()
            || isPageFloat()
            || isAbsolutelyPositioned()
            || clipOverflowLogical())
            || isFlexItem() || isGridItem()
            || this.getMultiColumnSpan() == -1
            || isBlockContainer()
            && (!getJustifyContentValue().isNormal() || !getAlignContentValue().isNormal())
            && !isReplacedElement();
  }

  /**
   * Returns the nearest inline formatting context ancestor.
   *
   * @return Nearest inline formatting context or <code>null</code> if none present.
   */
  public final BlockBox getInlineFormattingContext() {
    return getInlineFormattingContext(false);
  }

  /**
   * Returns the nearest inline formatting context ancestor (optionally including this box as ancestor).
   *
   * @param includeSelf if <code>true</code> this box will also be considered as ancestor.
   * @return Nearest inline formatting context or <code>null</code> if none present.
   */
  public final BlockBox getInlineFormattingContext(boolean includeSelf) {
    if (includeSelf && isInlineFormattingContext()) {
      return this;
    }
    BlockBox parent = getParent();
    while (parent != null) {
      if (parent.isInlineFormattingContext()) {
        return parent;
      }
      parent = parent.getParent();
    }
    return null;
  }

  /**
   * Searches box's tree for inline formatting context roots.
   *
   * @param searchLeft specifies search direction with respect to text flow, <code>true</code> for backward left, <code>false</code>
   *                   for forward right.
   * @param includeSelf if <code>true</code> this box will also be considered in search algorithm.
   * @return found inline formatting context or <code>null</code> if none present.
   */
  public final BlockBox findInlineFormattingContext(boolean searchLeft, boolean includeSelf) {
    return findInlineFormattingContextIn(this, searchLeft, includeSelf);
  }

  private BlockBox findInlineFormattingContextIn(BlockBox box, boolean searchLeft, boolean considerThis) {
    if (considerThis && box.isInlineFormattingContext()) {
      return box;
    }
    // The search runs depth-first, testing each box before its children. The negated direction
    // flag is passed to getChild and getSibling.
    BlockBox child = box.getChild(!searchLeft);
    while (child != null) {
      BlockBox inlineContext = findInlineFormattingContextIn(child, searchLeft, true);
      if (inlineContext != null) {
        return inlineContext;
      }
      child = child.getSibling(!searchLeft);
    }
    return null;
  }

  /**
   * Get float formatter (of nearest ancestor block-level formatting context),
   * creating a lazy instance on time.
   *
   * @return local float formatter
   */
  public final FloatFormatter getFloatFormatter() {
    // The formatter is created lazily and kept in the layout cache of the formatting context root.
    // Other boxes delegate to their nearest such ancestor and get null if there is none.
    if (isBlockFormattingContextRoot()) {
      FloatFormatter floatFormatter = getFloatFormatterSimple();
      if (floatFormatter == null) {
        // lazy init
        floatFormatter = setCachedValue(LayoutDataKey.FLOAT_FORMATTER, new FloatFormatter(this));
      }
      return floatFormatter;
    } else {
      BlockBox box = getBlockFormattingContextRoot();
      if (box != null) {
        return box.getFloatFormatter();
      }
    }
    return null;
  }

  /**
   * Get float formatter (of nearest ancestor block-level formatting context).
   *
   * @return local float formatter
   */
  public final FloatFormatter getFloatFormatterSimple() {
    // Never creates a formatter, so it returns null until getFloatFormatter() has run on the root.
    return (FloatFormatter) getCachedValue(LayoutDataKey.FLOAT_FORMATTER);
  }

  /* selection support */
  /**
   * Get background color considering all editor's type-specific selection
   * state overrides, that is: fully selected states of <b>all selections</b>.
   *
   * @return background color as a result of all selection background's
   */
  public final Color styleRangeSelectedBackgroundColor() {
    return styleRangeSelectedBackgroundColor(FULLY_SELECTED_STATES);
  }

  /**
   * Get background color considering all editor's type-specific selection
   * state overrides, that is selection states <b>of interest</b> of <b>every</b>
   * selection.
   *
   * @param states specify selection states to consider
   * @return background color as a result of all selection background's for the given states
   */
  public Color styleRangeSelectedBackgroundColor(short[] states) {
    return viewRoot.getStyleRangeManager().getStyleColor(this, states);
  }

  /**
   * Get cached values for border-style.
   *
   * @return the border's style
   */
  public final BorderStyles getBorderStyles() {
    return (BorderStyles) getCachedValue(LayoutDataKey.BORDER_STYLES);
  }

  /**
   * Get values for border-color.
   *
   * @return the border's color
   */
  public final BorderColors getBorderColors() {
    return (BorderColors) getCachedValue(LayoutDataKey.BORDER_COLORS);
  }

  /**
   * Get cached values for border-[top-left/top-right/bottom-right/bottom-left]-radius.
   *
   * @return the border's radius
   */
  public final BorderRadius getBorderRadii() {
    return (BorderRadius) getCachedValue(LayoutDataKey.BORDER_RADII);
  }

  /**
   * Get the cached border length value.
   *
   * @return the border length
   */
  public final CssValue getBorderLength() {
    return (CssValue) getCachedValue(LayoutDataKey.BORDER_LENGTH);
  }

  /**
   * Checks if the border has visible style properties. The box can nevertheless have a visible border, if the width of
   * the borders is not zero.
   *
   * @return <code>true</code> if the border has visible style properties, <code>false</code> otherwise
   */
  public final boolean hasVisibleBorderStyles() {
    // Styles, a color and at least one non-zero border length are all required. A missing styles
    // or colors value makes this false.
    return getBorderStyles() != null && getBorderStyles().isStyled()
            && getBorderColors() != null && getBorderColors().hasAnyColor()
            && (!getBorderTopLength().isZeroPixels() || !getBorderBottomLength().isZeroPixels()
            || !getBorderLeftLength().isZeroPixels() || !getBorderRightLength().isZeroPixels());
  }

  /**
   * Gets a painter for this box' border, creates one if neccessary.
   *
   * @return the border painter object
   * @see BorderPainter
   */
  public final BorderPainter getBorder() {
    // A null result from createBorder() is not remembered, so boxes with nothing to paint repeat
    // the creation check on every call.
    if (border == null) {
      border = createBorder();
    }
    return border;
  }

  /**
   * Creates a painter for the border of this box.
   *
   * @return a new border painter object, or <code>null</code> if nothing has to be painted
   * @see BorderPainter
   */
  protected BorderPainter createBorder() {
    // Collapsed borders of a table are reset on every creation attempt, before deciding whether a
    // painter is needed.
    if (isTable()) {
      ((TableBox) this).resetCollapsedBorders();
    }
    BorderPainter result = null;
    BlockBox canvasBox = viewRoot.getCanvasElement();
    if (hasVisibleBorderStyles() || hasVisibleBackgroundStyles() || getBorderRadii() != null && getBorderRadii().hasRadius()
            || (isPageBox() || isContinuousBox()) && canvasBox != null) {
      BoxRect borderRect = getBorderBox();
      // The painted area extends below the border box by the bubble weight of this box.
      borderRect.height += BubbleData.weightOf(this);
      BorderParams params = new BorderParams();
      params.endOpen = isTable() && ((TableBox) this).hasCollapsedBorders();
      params.borderBox = borderRect;
      params.borderTop = getBorderTopWidth();
      params.borderBottom = getBorderBottomWidth();
      params.borderLeft = getBorderLeftWidth();
      params.borderRight = getBorderRightWidth();
      params.paddingTop = getPaddingTop();
      params.paddingBottom = getPaddingBottom();
      params.paddingLeft = getPaddingLeft();
      params.paddingRight = getPaddingRight();
      params.styles = getBorderStyles();
      params.colors = getBorderColors();
      params.radii = getBorderRadii();
      CssValue scaleValue = getBorderLength();
      // A scale of -1 means no border length is set. Otherwise the length is resolved against the
      // border box width.
      params.scale = scaleValue != null ? scaleValue.resolve(borderRect.width) : -1;
      params.inline = !isLeftToRightDirection();
      params.transform = viewRoot.getTransform();
      // Painting counts as coming from the canvas only when the canvas element box has the same
      // node as this box.
      boolean fromCanvas = canvasBox != null && canvasBox.getNode() == getNode();
      result = getViewRoot().getBorderFactory().renderStyle(params, fromCanvas);
    }
    return result;
  }

  /**
   * Get the selected background color of table cells, inline formatting contexts and bubbles.
   *
   * @return the visible selected background color, or <code>null</code> if there is none
   */
  public final Color getOverrideBackgroundColor() {
    // Only table cells, inline formatting contexts and bubbles get an override, and only the fully
    // selected states are considered.
    if (isTableCell() || isInlineFormattingContext() || isBubble()) {
      Color color = styleRangeSelectedBackgroundColor();
      if (PaintHelper.isVisible(color)) {
        return color;
      }
    }
    return null;
  }

private float lastConsumedHeight;

private int layoutSequence;

/**
 * An override color wins. Otherwise the first layer with a non-null color is used, and later
 * layers are not checked.
 */
public final Color getUsedBackgroundColor() {
	Color overridden = getOverrideBackgroundColor();
	if (overridden != null) {
		return overridden;
	}
	BackgroundPainter2 bg = getBackgroundLayerList();
	if (bg != null) {
		for (int i = 0; i < bg.getLayerCount(); ++i) {
			BackgroundLayer layer = bg.getLayer(i);
			Color c = layer.getBackgroundColor();
			if (c != null) {
				return c;
			}
		}
	}
	return null;
}

/**
 * True if this box overrides the color of overall background.
 */
public final boolean hasOverrideBackgroundColor() {
	return getOverrideBackgroundColor() != null;
}

public final BackgroundPainter2 getBackgroundLayerList() {
	return (BackgroundPainter2) getCachedValue(LayoutDataKey.BACKGROUND_LAYER_LIST);
}

/**
 * Reuses the cached list if there is one, or else creates a new list.
 */
public final BackgroundPainter2 updateBackgroundLayerList() {
	BackgroundPainter2 layerList = (BackgroundPainter2) getCachedValue(LayoutDataKey.BACKGROUND_LAYER_LIST);
	if (layerList == null) {
		layerList = BackgroundPainter2.create(this);
	}
	// A list without layers is reset and not cached, so getBackgroundLayerList returns null rather
	// than an empty list.
	if (layerList != null && !layerList.hasLayers()) {
		layerList.reset();
		layerList = null;
	}
	setCachedValue(LayoutDataKey.BACKGROUND_LAYER_LIST, layerList);
	return layerList;
}

public final void releaseBackgroundLayerList() {
	BackgroundPainter2 l = getBackgroundLayerList();
	if (l != null) {
		// The list is reset before its cache entry is cleared.
		l.reset();
		setCachedValue(LayoutDataKey.BACKGROUND_LAYER_LIST, null);
	}
}

public final boolean hasBackgroundImage() {
	BackgroundPainter2 l = getBackgroundLayerList();
	if (l != null) {
		int cnt = l.getLayerCount();
		for (int i = 0; i < cnt; ++i) {
			BackgroundLayer layer = l.getLayer(i);
			if (layer.getImage() != null) {
				return true;
			}
		}
	}
	return false;
}

/**
 * Returns whether current computed background styles would be visible
 * somehow.
 * 
 * @see #getUsedBackgroundColor()
 */

public boolean hasVisibleBackgroundStyles() {
	if (hasOverrideBackgroundColor()) {
		return true;
	}
	BackgroundPainter2 l = getBackgroundLayerList();
	if (l != null) {
		int cnt = l.getLayerCount();
		for (int i = 0; i < cnt; ++i) {
			BackgroundLayer layer = l.getLayer(i);
			CssImage ci = layer.getImage();
			// An image layer counts only once its image data is present. A color counts only if
			// PaintHelper reports it visible.
			if (ci != null && ci.getImage() != null) {
				return true;
			}
			if (PaintHelper.isVisible(layer.getBackgroundColor())) {
				return true;
			}
		}
	}
	return false;
}

public BackgroundPainting createBackground() {
	if (hasVisibleBackgroundStyles() && isBoxPaintable()) {
		return getViewRoot().getBackgroundFactory().build(this, border, null);
	}
	return null;
}

/**
 * Returns false for table rows and row groups, for which no background is
 * created.
 */
private boolean isBoxPaintable() {
	switch (getBoxViewType()) {
	case TABLE_ROW:
	case TABLE_ROW_GROUP:
		return false;

	default:
		return true;
	}
}

public TextStyle2 getOutlineData() {
	return (TextStyle2) getCachedValue(LayoutDataKey.OUTLINE_DATA);
}

public boolean hasOutline() {
	// A style of 1 counts as no outline, just as it counts as unset in getUsedOutlineStyle.
	return getUsedOutlineWidth() > 0 && getUsedOutlineStyle() != 1 && getUsedOutlineColor() != null;
}

/**
 * Only absolutely positioned boxes that are not bubbles read the outline from the style range
 * manager. A zero or negative width there falls back to the cached outline data.
 */
public float getUsedOutlineWidth() {
	if (isOutlinable()) {
		float cssWidth = viewRoot.getStyleRangeManager().getExtraWidth(this);
		if (cssWidth > 0) {
			return getViewRoot().getCorePixel(cssWidth);
		}
	}
	TextStyle2 outlineData = getOutlineData();
	return outlineData != null ? outlineData.start.number : 0;
}

public short getUsedOutlineStyle() {
	if (isOutlinable()) {
		short cssStyle = viewRoot.getStyleRangeManager().getMode(this);
		// A CSS style of 1 counts as unset and falls back to the cached data, or to 1 if there is
		// none.
		if (cssStyle != 1) {
			return cssStyle;
		}
	}
	TextStyle2 outlineData = getOutlineData();
	return outlineData != null ? outlineData.weight : (short) 1;
}

public Color getUsedOutlineColor() {
	if (isOutlinable()) {
		Color color = viewRoot.getStyleRangeManager().getOutlineColor(this);
		// A color that is not visible falls back to the cached outline color.
		if (PaintHelper.isVisible(color)) {
			return color;
		}
	}
	TextStyle2 outlineData = getOutlineData();
	return outlineData != null ? outlineData.color : null;
}

public BoxRect computeOutlineRectangle() {
	return computeOutlineRectangle(null);
}

public BoxRect computeOutlineRectangle(BoxRect borderBox) {
	if (borderBox == null) {
		borderBox = getBorderBox();
	}
	TextStyle2 outlineData = getOutlineData();
	if (outlineData == null) {
		return borderBox;
	}
	float w = getUsedOutlineWidth();
	float d = outlineData.end.number;
	float theW = borderBox.width;
	float theH = borderBox.height + BubbleData.weightOf(this);//Also take bubble into consideration
	// The negative half-size caps a negative outline offset so the rectangle never turns inside
	// out. For a border box at x=10 with width 100, w=2 and d=-80, the offset is capped at -50, so
	// x = 10-2+50 = 58 and width = 4 + max(0, 100-160) = 4. The height also includes the bubble
	// weight, as on line 254.
	return new BoxRect(
			borderBox.x - w - Math.max(theW / -2f, d), 
		    borderBox.y - w - Math.max(theH / -2f, d), 
			2 * w + Math.max(0, theW + 2f * d), 
		    2 * w + Math.max(0, theH + 2f * d));
}

private boolean isOutlinable() {
	return isAbsolutelyPositioned() && ! isBubble();
}

public final Cursor getCursor() {
	return this.cursor;
}

/**
 * Sets the groups of this box; ignored for the view root.
 */

public final void setGroups(Set<BoxGroupMember> g) {
	// Calls on the view root leave the groups unchanged.
	if (!isViewRoot()) {
		groups = g;
	}
}

/**
 * Returns the group membership data or null if there is no.
 */

public final Set<BoxGroupMember> getGroups() {
	return groups;
}

public boolean hasMultiColumnData() {
	return getCachedValue(LayoutDataKey.MULTI_COLUMN_DATA) != null;
}

public boolean hasChangeBarData() {
	return getCachedValue(LayoutDataKey.CHANGE_BAR_DATA) != null;
}

/**
 * Returns the change bar data of this box, or null.
 */

public com.dallator.xml.core.view.css.changebar.ChangeBarData getChangeBarData() {
	return (ChangeBarData) getCachedValue(LayoutDataKey.CHANGE_BAR_DATA);
}

/**
 * Returns if there is data available or if it has to be initialized.
 */

public boolean hasInlineFormattingData() {
	return getCachedValue(LayoutDataKey.INLINE_FORMATTING_DATA) != null;
}

/**
 * Returns the inline formatting data, creating it on first use.
 */

public com.dallator.xml.core.view.css.layout.InlineFormattingData getInlineFormattingData() {
	Object data = getCachedValue(LayoutDataKey.INLINE_FORMATTING_DATA);
	if (data != null) {
		return (InlineFormattingData)data;
	}
	// The stored value is returned, so the first call both creates and caches the data.
	return setCachedValue(LayoutDataKey.INLINE_FORMATTING_DATA, new InlineFormattingData(this));
}

public com.dallator.xml.core.view.css.layout.ColumnRuleStyle getMultiColumnData() {
	Object data = getCachedValue(LayoutDataKey.MULTI_COLUMN_DATA);
	if (data != null) {
		return (ColumnRuleStyle)data;
	}
	return setCachedValue(LayoutDataKey.MULTI_COLUMN_DATA, new ColumnRuleStyle());
}

/**
 * Returns the fast table data held by the first twin, or null if this is no
 * fast table.
 */

public com.dallator.xml.core.view.css.table.TableSectionLayout getFastTableData() {
	// Fast table data is held only by the first twin, so all twins share one TableSectionLayout.
	// The delegation ends when the twin reports itself as its own first twin.
	if (!isFastTable()) {
		return null;
	}
	BlockBox twin = getFirstTwin();
	if (twin == this) {
		Object data = getCachedValue(LayoutDataKey.FAST_TABLE_DATA);
		if (data != null) {
			return (TableSectionLayout) data;
		}
		return setCachedValue(LayoutDataKey.FAST_TABLE_DATA, new TableSectionLayout(this));
	}
	return twin.getFastTableData();
}

public boolean hasFlexData() {
	return getCachedValue(LayoutDataKey.FLEX_DATA) != null;
}

/**
 * Returns the flex data, created on first use, or null if this is no flex
 * container.
 */

public com.dallator.xml.core.view.css.flex.FlexFlags getFlexData() {
	if (!isFlexContainer()) {
		return null;
	}
	Object data = getCachedValue(LayoutDataKey.FLEX_DATA);
	if (data != null) {
		return (FlexFlags)data;
	}
	return setCachedValue(LayoutDataKey.FLEX_DATA, new FlexFlags(this));
}

public boolean hasTextData() {
	return this.textData != null;
}

public com.dallator.xml.core.view.css.layout.TextStyle getTextData() {
	if (textData == null) {
		textData = new TextStyle(this);
	}
	return textData;
}

public boolean hasGeneratedTextData() {
	return getCachedValue(LayoutDataKey.GENERATED_TEXT_DATA) != null;
}

public com.dallator.xml.core.view.css.layout.ShapeStyle getGeneratedTextData() {
	Object data = getCachedValue(LayoutDataKey.GENERATED_TEXT_DATA);
	if (data != null) {
		return (ShapeStyle)data;
	}
	return setCachedValue(LayoutDataKey.GENERATED_TEXT_DATA, new ShapeStyle());
}

/**
 * Returns true if a transformation is applicable to this box.
 */

public final boolean isTransformableElement() {
	// Non-atomic inline boxes are never transformed.
	return ! isInline() || isAtomicInline();
}

/**
 * Returns the transform data, or null.
 */

public final com.dallator.xml.core.view.css.transform.ElementTransform getTransformData() {
	return (ElementTransform) getCachedValue(LayoutDataKey.TRANSFORM_DATA);
}

public final boolean isTransformedElement() {
	ElementTransform data = getTransformData();
	return data != null && data.hasOperations();
}

public AffineTransform getTransformationMatrix() {
	ElementTransform data = getTransformData();
	return data != null ? data.getMatrix() : null;
}

public final float getLastConsumedHeight() {
	return this.lastConsumedHeight;
}

public final void setLastConsumedHeight(float value) {
	this.lastConsumedHeight = value;
}

private IsolationState getPaintGroupData() {
	Object d = getCachedValue(LayoutDataKey.PAINT_GROUP_DATA);
	if (d != null) {
		return (IsolationState) d;
	}
	return setCachedValue(LayoutDataKey.PAINT_GROUP_DATA, new IsolationState(this));
}

/**
 * Returns whether paint group data exists for this box.
 */

private boolean hasPaintGroupData() {
	return getCachedValue(LayoutDataKey.PAINT_GROUP_DATA) != null;
}

/**
 * Returns the bounds of this box's paint group including children, shadows
 * and transformation, clipped to the page or continuous box.
 */

public final BoxRect getBoxViewPaintGroupBounds() {
	// Cached bounds are read only when paint group data already exists. hasPaintGroupData is
	// checked first because getPaintGroupData would create the data as a side effect.
	BoxRect b = null;
	if (hasPaintGroupData()) {
		b = getPaintGroupData().getClipBox();
	}
	if (b == null) {
		b = computeRepaintRectangle(false);
		PaintGroup g = getBoxShadowPaintGroup(false);
		if (g != null) {
			AwtUtils.addNonEmptyRectangle(b, g.expandBoundsByFilter(getBorderBox()));
		}
		g = getBoxShadowPaintGroup(true);
		if (g != null) {
			AwtUtils.addNonEmptyRectangle(b, g.expandBoundsByFilter(getBorderBox()));
		}
		// Child bounds are merged before the text inflation and the transform, so both also apply
		// to the children's area.
		for (BlockBox c = getFirstChild(); c != null; c = c.getNextSibling()) {
			AwtUtils.addNonEmptyRectangle(b, c.getBoxViewPaintGroupBounds());
		}
		// inflate bounds for text and its shadow
		if (isTextFormattingContext()) { 
			// Text boxes grow by 6 core pixels. An inline box that is not split across lines also
			// grows by its text shadow extent.
			float elp = getViewRoot().getCorePixel(6.0F);
			if( isInline() && ! ((InlineBox)this).isLineSplitted()) { 
				TextShadowPainter textShadowColor = ((InlineBox)this).getLayoutInfo();
				if (textShadowColor != null) {
					elp += getViewRoot().getCorePixel(textShadowColor.getFilterMargin());
				}
			}
			AwtUtils.inflateRectangle(b, elp);
		}
		AffineTransform t = getTransformationMatrix();
		if (t != null) {
			// The transform is applied before clipping, so the clip below works on the transformed
			// bounds.
			b = new BoxRect(t.createTransformedShape(b).getBounds2D());
		}
		// Paged output is clipped to the page bleed area. Continuous output is clipped to the
		// continuous box's margin box.
		if (getViewRoot().isPagedMedia()) {
			b = b.intersection(getPageBox().getBleedBounds());
		} else {
			b = b.intersection(getContinuousBox().getMarginBox());
		}
		if (! b.isEmpty() ) {
			PaintGroup g1 = getBoxViewPaintGroup();
			if (g1 != null) {
				g1.expandBoundsByFilter(b);
			}
		}
		// Bounds are stored only if paint group data exists. Otherwise they are recomputed on
		// every call.
		if (hasPaintGroupData()) {
			getPaintGroupData().setClipBox(b);
		}
	}
	return b;
}

public com.dallator.xml.core.view.css.paint.PaintGroup getBoxViewPaintGroup() {
	// For an isolation group, getPaintGroupData creates the data here. After that, bounds computed
	// by getBoxViewPaintGroupBounds are cached.
	if (hasPaintGroupData() || getEstablishesIsolationGroup()) {
		return getPaintGroupData().getIsolationGroup();
	}
	return null;
}

/**
 * Returns whether this box establishes an isolation group for blending.
 */

public boolean getEstablishesIsolationGroup() {
	// Since && binds tighter than ||, the last clause excludes boxes whose parent or grandparent
	// is the view root. A box without a parent is not excluded.
	return SubtreeTraitsManager.hasMixBlendTrait(this)
			&& getEstablishesStackingContext()
			// exclude children and grandchildren of the view root
			&& (getParent() == null
				|| (!(getParent().isViewRoot() 
						|| getParent().getParent() != null 
						&& getParent().getParent().isViewRoot())));
}

public BoxShadowPainter getBoxShadowPaintGroup(boolean inset) {
	if (hasPaintGroupData()) {
		return getPaintGroupData().getLayer(inset);
	}
	return null;
}

/**
 * Returns if this box is a paint group root. Might return false before it
 * has been built.
 */

public boolean isConstitutesPaintGroupRoot() {
	if (hasPaintGroupData()) {
		return getPaintGroupData().isLayerRequired();
	}
	return false;
}

public boolean hasBoxShadow() {
	return hasFlag(BoxFlag.HAS_BOX_SHADOW_STYLE);
}

public boolean hasTextShadow() {
	return hasFlag(BoxFlag.HAS_TEXT_SHADOW_STYLE);
}

/**
 * Only the top length is checked. determineBoxClip then reads all four sides, so the other three
 * must be set whenever the top is.
 */
public final boolean hasClip() {
	return getClipTopLength() != null;
}

public final void setClipTopLength(float value) {
	setClipTopLength(viewRoot.getLengthFactory().createLength(value));
}

public final void setClipTopLength(CssValue value) {
	setCachedValue(LayoutDataKey.CLIP_TOP_LENGTH, value);
}

public final CssValue getClipTopLength() {
	return (CssValue) getCachedValue(LayoutDataKey.CLIP_TOP_LENGTH);
}

public final float getClipTop() {
	// Throws a NullPointerException when no clip is set, so callers check hasClip first. The same
	// holds for the other three getters.
	CssValue v = getClipTopLength();
	return v.number;
}

public final void setClipBottomLength(float value) {
	setClipBottomLength(viewRoot.getLengthFactory().createLength(value));
}

public final void setClipBottomLength(CssValue value) {
	setCachedValue(LayoutDataKey.CLIP_BOTTOM_LENGTH, value);
}

public final CssValue getClipBottomLength() {
	return (CssValue) getCachedValue(LayoutDataKey.CLIP_BOTTOM_LENGTH);
}

public final float getClipBottom() {
	CssValue v = getClipBottomLength();
	return v.number;
}

public final void setClipLeftLength(float value) {
	setClipLeftLength(viewRoot.getLengthFactory().createLength(value));
}

public final void setClipLeftLength(CssValue value) {
	setCachedValue(LayoutDataKey.CLIP_LEFT_LENGTH, value);
}

public final CssValue getClipLeftLength() {
	return (CssValue) getCachedValue(LayoutDataKey.CLIP_LEFT_LENGTH);
}

public final float getClipLeft() {
	CssValue v = getClipLeftLength();
	return v.number;
}

public final void setClipRightLength(float value) {
	setClipRightLength(viewRoot.getLengthFactory().createLength(value));
}

public final void setClipRightLength(CssValue value) {
	setCachedValue(LayoutDataKey.CLIP_RIGHT_LENGTH, value);
}

public final CssValue getClipRightLength() {
	return (CssValue) getCachedValue(LayoutDataKey.CLIP_RIGHT_LENGTH);
}

public final float getClipRight() {
	CssValue v = getClipRightLength();
	return v.number;
}

public BoxRect determineBoxClip() {
	if (hasClip()) {
		float left = getClipLeft();
		float top = getClipTop();
		// Right and bottom are offsets from the border box origin, not sizes. For left=10 and
		// right=50, the clip is 40 wide and starts 10 from the border box's left edge.
		return new BoxRect(getBorderBoxX() + left, getBorderBoxY() + top,
			getClipRight() - left, getClipBottom() - top);
	}
	return null;
}

/**
 * Returns the cached clip path shape, or null.
 */

public Shape getClipPathShape() {
	return (Shape) getCachedValue(LayoutDataKey.CLIP_PATH_SHAPE);
}

/**
 * Updates the cached clip path shape from the 'clip-path' value.
 */

private void updateClipPathShape() {
	CSSValueImpl value = getCSSValue(CssProperty.CLIP_PATH);
	// A number value stores null, which clears any earlier shape.
	Shape shape = CssValueUtil.isNotNumber((CSSValue) value) ? CssShapes.clipShape(value, this) : null;  
	setCachedValue(LayoutDataKey.CLIP_PATH_SHAPE, shape);
}

/**
 * Returns if this box overflow has to be applied clip.
 */

public final boolean clipOverflow() {
	if (isTableWrapper()) {
		return false;
	}
	if (isTable()) {
		return getCaptionContainer().isOverflowClipped();
	}
	return isOverflowClipped();
}

private boolean isOverflowClipped() {
	// Any value other than 330 clips, except 178 in paged media, which does not.
	return overflowValue != 330
			 && !(overflowValue == 178 && getViewRoot().isPagedMedia());
}

public final boolean clipOverflowLogical() {
	return overflowValue != 330;
}

/**
 * Unlike clipOverflowLogical, 332 is also excluded here.
 */
public final boolean isOverflowScrollContainer() {
	return overflowValue != 330
			&& overflowValue != 332;
}

/**
 * Returns the pixel clip to apply in case clipping is needed, else null.
 */
public Shape determineContentClip() {
	if (clipOverflow()) {
		if (getParent() != null) {
			// A child of the continuous box, or the last content child of a page box, clips to its
			// parent's box instead of its own.
			if (getParent().isContinuousBox() || 
				    getParent().isPageBox() && ((PageBox)getParent()).getLastContentChild() == this) {
					
				return getOverflowClipShape(getParent());
			} else 	if (getParent().getNode() instanceof HTMLHtmlElement
			  && getNode() instanceof HTMLBodyElement) {
				// A body under an html element that does not clip takes its clip from the html
				// element's parent. If the html element clips, the body uses its own box.
				if (! getParent().clipOverflow()) {
					return getOverflowClipShape(getParent().getParent());
				}
			} 
		}
		return getOverflowClipShape(this);
	}
	return null;
}

/**
 * Returns the computed content clip area for the clip box specification.
 */
private Shape getOverflowClipShape(BlockBox clip) {
	// 185: border box, 186: padding box, 187: content box
	short clipBox = 186;
	float overlap = 0;
	// A clip margin is read only when overflowValue is 332. Negative lengths are ignored, and when
	// several items are given the last valid length and the last box keyword win.
	if (overflowValue == 332) {
		CSSValueImpl clipMarginList = getCSSValue(CssProperty.RO_OVERFLOW_CLIP_MARGIN);
		if (clipMarginList != null) {
			for (int i = 0; i < clipMarginList.getItemCount(); ++i) {
				CSSValueImpl item = clipMarginList.getItemAt(i);
				if (item.isLength()) {
					float l = item.getFloatValue((short) 5);
					if (l >= 0) {
						overlap = l;
					}
				} else if (item.isIdentifier()) {
					short s = item.getNumericalStringValue();
					switch (s) {
					case 185:
					case 186:
					case 187:
						clipBox = s;
						break;

					default:
						break;
					}
				}
			}
		}
	}
	// The radii come from this box, but the border painter comes from the clip box.
	BorderRadius b = getBorderRadii();
	BorderPainter bp = clip.getBorder();
	if (b != null && b.hasRadius() 
			&& bp != null && bp.getShapeBorder() != null) {
		// Without a clip margin, the border painter's prebuilt shapes are reused. The padding box
		// default maps to getBorderShape.
		if (overlap == 0) {
			switch (clipBox) {
			case 185:
				return bp.getOuterShape();

			case 187:
				return bp.getPaddingShape();

			default:
				return bp.getBorderShape();
			}
		}
		BoxRect b2;
		switch (clipBox) {
		case 185:
			b2 = clip.getBorderBox();
			break;

		case 187:
			b2 = clip.getContentBox();
			break;

		default:
			b2 = clip.getPaddingBox();
			break;
		}
		// With a clip margin, a rounded shape is built from the chosen box, grown by the margin on
		// all sides and extended at the bottom by the clip box's bubble weight.
		return bp.getShapeBorder().buildClipShape(
				b2.x - overlap, b2.y - overlap, 
				b2.x + b2.width + overlap, 
				b2.y + b2.height + BubbleData.weightOf(clip) + overlap, 
				getViewRoot().getShapeFactory());
	}

	BoxRect b1;
	switch (clipBox) {
	case 185:
		b1 = clip.getBorderBox();
		break;

	case 187:
		b1 = clip.getContentBox();
		break;

	default:
		b1 = clip.getPaddingBox();
		break;
	}
	// Without rounded corners, the clip is the chosen rectangle grown by the margin, plus the
	// bubble weight at the bottom.
	return AwtUtils.inflateRectangle(b1, 
			overlap, overlap, overlap + BubbleData.weightOf(clip), overlap);
}

/**
 * Private handling of flag use for 'create' values.
 */

final void setBaselineGridCreator(boolean value) {
	setFlagValue(BoxFlag.BASELINE_GIRD_CREATOR, value);
}

final void setBaselineGridCreatorComputed(boolean value) {
	setFlagValue(BoxFlag.BASELINE_GIRD_CREATOR_COMPUTED, value);
}

/**
 * Internal: Returns if the flag for isBaselineGridCreator() is filled with
 * computed data.
 */

final boolean isBaselineGridCreatorComputed() {
	return hasFlag(BoxFlag.BASELINE_GIRD_CREATOR_COMPUTED);
}

/**
 * Returns if this box creates its own baseline grid, i.e. if its line grid
 * property has the value 'create'.
 * 
 * @see #isBaselineGridCreatorComputed()
 */

final public boolean isBaselineGridCreator() {
	// The result is computed once and kept in a flag pair. Both flags must be cleared for
	// 'line-grid' to be read again.
	if (!isBaselineGridCreatorComputed()) {
		String value = getComputedStyle().getPropertyValueSimple(CssProperty.RO_LINE_GRID);
		setBaselineGridCreator("create".equalsIgnoreCase(value));
		setBaselineGridCreatorComputed(true);
	}
	return hasFlag(BoxFlag.BASELINE_GIRD_CREATOR);
}

/**
 * Returns the interface to the grid compute methods based on the baseline
 * grid data that may be stored here.
 */

public final com.dallator.xml.core.view.css.layout.FloatUtils getBaselineGrid() {
	Object dt = getCachedValue(LayoutDataKey.BASELINE_GRID);
	if (dt == null) {
		return setCachedValue(LayoutDataKey.BASELINE_GRID, new FloatUtils(this));
	}
	return (FloatUtils) dt;
}

private void updateGapData() {
	// Only multi-column, flex and grid contexts store gap data. For any other box, an earlier
	// stored value stays in place.
	if (isMultiColumnFormattingContext() 
			|| isFlexFormattingContext()
			|| isGridFormattingContext()) {
		ColumnGapStyle gaps = ColumnGapStyle.create(this);
		setCachedValue(LayoutDataKey.GAP_DATA, gaps);
	}
}

private ColumnGapStyle getGapData() {
	return (ColumnGapStyle) getCachedValue(LayoutDataKey.GAP_DATA);
}

    public final CssValue getColumnGap() {
        ColumnGapStyle gapData = getGapData();
        return gapData != null ? gapData.getColumnGap() : CssValue.NORMAL;
    }

    public final CssValue getRowGap() {
        ColumnGapStyle gapData = getGapData();
        return gapData != null ? gapData.getRowGap() : CssValue.NORMAL;
    }

    public final float getColumnGapSize(float referenceSize) {
        return resolveGapSize(true, referenceSize);
    }

    public final float getRowGapSize(float referenceSize) {
        return resolveGapSize(false, referenceSize);
    }

    /**
     * The 'normal' value gives one em only for column gaps in a multi-column context, and 0
     * otherwise. Percent and calc values resolve against referenceSize. Any other kind of value
     * gives 0.
     */
    private float resolveGapSize(boolean isColumn, float referenceSize) {
        CssValue gap = isColumn ? getColumnGap() : getRowGap();
        if (gap.isNormal()) {
            if (isColumn && isMultiColumnFormattingContext())
                return getFontData().getEmSize();
            else
                return 0;

        } else if (gap.isPixels()) {
            return gap.number;

        } else if (gap.isPercentOrCalc()) {
            return gap.resolve(referenceSize);

        } else {
            return 0;
        }
    }

    public final boolean isTableCaption() {
        return hasFlag(BoxFlag.IS_TABLE_CAPTION);
    }

    /**
     * Passing true matches captions that are not placed at the bottom.
     */
    public final boolean isTableCaption(boolean top) {
        return isTableCaption() && (hasFlag(BoxFlag.CAPTION_SIDE_BOTTOM) != top);
    }

    /**
     * Only the first twin creates and registers grid data, so all fragments of a grid container
     * share one registration.
     */
    private void initGridData() {
        if (isGridContainer() && isFirstTwin()) {
            GridStyle gridStyle = getGridData();

            if (gridStyle == null) {
                gridStyle = new GridStyle(this);
                setCachedValue(LayoutDataKey.GRID_DATA, gridStyle);
            }

            getViewRoot().getGridToolkit().layoutGrid(this, gridStyle);
        }
    }

    public GridStyle getGridData() {
        return (GridStyle) getCachedValue(LayoutDataKey.GRID_DATA);
    }

    /**
     * Absolutely positioned boxes are registered even when they are not grid items.
     */
    private void updateGridItem() {
        if (isGridItem() || isAbsolutelyPositioned()) {
            GridPlacement placement = getGridItemData();
            getViewRoot().getGridToolkit().applyItemPlacement(this, placement);
        }
    }

    /**
     * The placement is created on first use and cached. setCachedValue is expected to return the
     * stored value.
     */
    public GridPlacement getGridItemData() {
        GridPlacement placement = (GridPlacement) getCachedValue(LayoutDataKey.GRID_ITEM_DATA);

        if (placement != null) {
            return placement;

        } else {
            placement = new GridPlacement(this);
            return setCachedValue(LayoutDataKey.GRID_ITEM_DATA, placement);
        }
    }

    /**
     * layoutFlags holds the index returned by the subtree traits manager.
     */
    private void updateSubtreeTraits() {
        layoutFlags = viewRoot.getSubtreeTraitsManager().computeSubtreeTraits(this);
    }

    final int getSubtreeTraitsIndex() {
        return layoutFlags;
    }

    final void setSubtreeTraitsIndex(int index) {
        this.layoutFlags = index;
    }

    /**
     * Fast-table data lives on the first twin, so it is cleared there. The grid formatter is reset
     * only from the first twin for the same reason.
     */
    protected void releaseCachedData() {
        if (hasPaintGroupData())
            getPaintGroupData().release();

        if (isFastTable())
            getFirstTwin().setCachedValue(LayoutDataKey.FAST_TABLE_DATA, null);

        if (isUndividableContainerBox()) {
            PageContainerBox boxView = (PageContainerBox) this;
            if (boxView.hasFloatInfo()) {
                boxView.getFloatInfo().reset();
            }
        } else if (isGridFormattingContext() && isFirstTwin()) {
            ((GridFormatter) getFormatter()).reset();
        }

        setCachedValue(LayoutDataKey.CLIP_PATH_SHAPE, null);

        invalidatePropagatedStylesCache();
    }

    /**
     * Children are handled first, and only below boxes that are not already NORMAL. A box without
     * a view root stops after its children.
     */
    protected void propagateStyleChange() {
        if (getLayoutState() != UpdateLevel.NORMAL) {
            if (hasChildren()) {
                BlockBox child = getFirstChild();
                while (child != null) {
                    child.propagateStyleChange();
                    child = child.getNextSibling();
                }
            }
            if (viewRoot == null) {
                return;
            }
            if (viewRoot.getChangesManager().applyChange(this)) {
                setLayoutState(UpdateLevel.NEED_STYLE);
                clearViewCharSequence();
            }
        }
    }

    public int getId() {
        return boxId;
    }

    public boolean isId(int id) {
        return getId() == id;
    }

    /**
     * An empty id list gives false.
     */
    public boolean isId(int... ids) {
        for (int id : ids) {
            if (boxId == id) {
                return true;
            }
        }
        return false;
    }

    public final BlockBox getFirstChild() {
        return firstChild;
    }

    public final BlockBox getFirstNormalFlowChild() {
        BlockBox result = getFirstChild();
        while (result != null && !result.isNormalFlow()) result = result.getNextSibling();
        return result;
    }

    public final BlockBox getLastNormalFlowChild() {
        BlockBox result = getLastChild();
        while (result != null && !result.isNormalFlow()) result = result.getPreviousSibling();
        return result;
    }

    public final boolean hasNextSibling() {
        return nextSibling != null;
    }

    public final BlockBox getNextSibling() {
        return nextSibling;
    }

    public final BlockBox getNextNormalFlowSibling() {
        BlockBox result = getNextSibling();
        while (result != null && !result.isNormalFlow()) result = result.getNextSibling();
        return result;
    }

    public final boolean hasPreviousSibling() {
        return getPreviousSibling() != null;
    }

    public final BlockBox getPreviousSibling() {
        // The first child's previous link wraps around to the last child, so it is hidden here.
        return isFirstChild() ? null : previousSibling;
    }

    public final BlockBox getPreviousNormalFlowSibling() {
        BlockBox result = getPreviousSibling();
        while (result != null && !result.isNormalFlow()) result = result.getPreviousSibling();
        return result;
    }

    /**
     * The walk follows first children down. Undividable containers are never returned themselves;
     * the walk continues with their first non-anonymous child. A box without children returns
     * itself.
     */
    public final BlockBox getFirstDescendant() {
        BlockBox firstChild = getFirstChild();
        if (firstChild != null) {
            BlockBox candidate = firstChild.getFirstChild();
            while (candidate != null) {
                if (candidate.isUndividableContainerBox()) {
                    candidate = ((PageContainerBox) candidate).getFirstNonAnonymousChild();
                } else {
                    firstChild = candidate;
                    candidate = candidate.getFirstChild();
                }
            }
            return firstChild;
        } else {
            return this;
        }
    }

    public final BlockBox getLastDescendant() {
        BlockBox lastChild = getLastChild();
        if (lastChild != null) {
            BlockBox candidate = lastChild.getLastChild();
            while (candidate != null) {
                if (candidate.isUndividableContainerBox()) {
                    candidate = ((PageContainerBox) candidate).getFirstNonAnonymousChild();
                } else {
                    lastChild = candidate;
                    candidate = candidate.getLastChild();
                }
            }
            return lastChild;
        } else {
            return this;
        }
    }

    public final BlockBox getLastChild() {
        // the first child's previous link points to the last child
        return firstChild == null ? null : firstChild.previousSibling;
    }

    public final BlockBox getChild(boolean isFirst) {
        return isFirst ? getFirstChild() : getLastChild();
    }

    final BlockBox getNormalFlowChild(boolean isFirst) {
        return isFirst ? getFirstNormalFlowChild() : getLastNormalFlowChild();
    }

    public final BlockBox getSibling(boolean isNext) {
        return isNext ? getNextSibling() : getPreviousSibling();
    }

    final BlockBox getNormalFlowSibling(boolean isNext) {
        return isNext ? getNextNormalFlowSibling() : getPreviousNormalFlowSibling();
    }

    /**
     * backwards walks toward previous siblings. With includeSelf false the search starts at the
     * neighbouring sibling.
     */
    public final BlockBox getSiblingWithCondition(Predicate<BlockBox> predicate, boolean backwards, boolean includeSelf) {
        BlockBox result = this;
        if (!includeSelf) {
            result = result.getSibling(!backwards);
        }
        while (result != null && !predicate.test(result)) {
            result = result.getSibling(!backwards);
        }
        return result;
    }

    public final BlockBox getFirstChildWithCondition(Predicate<BlockBox> predicate) {
        BlockBox firstChild = getFirstChild();
        if (firstChild != null) {
            firstChild = firstChild.getSiblingWithCondition(predicate, false, true);
        }
        return firstChild;
    }

    public final BlockBox getLastChildWithCondition(Predicate<BlockBox> predicate) {
        BlockBox lastChild = getLastChild();
        if (lastChild != null) {
            lastChild = lastChild.getSiblingWithCondition(predicate, true, true);
        }
        return lastChild;
    }

    /**
     * With condition true, every child must match. With condition false, one match is enough. No
     * children gives false in both cases.
     */
    public final boolean hasChildrenWithCondition(Predicate<BlockBox> predicate, boolean condition) {
        if (!hasChildren()) {
            return false;
        } else {
            BlockBox child = getFirstChild();
            while (child != null) {
                if (predicate.test(child)) {
                    if (!condition) {
                        return true;
                    }
                } else {
                    if (condition) {
                        return false;
                    }
                }
                child = child.getNextSibling();
            }
            return condition;
        }
    }

    /**
     * This returns the outermost ancestor of the type, not the nearest one. It gives null if there
     * is none.
     */
    public BlockBox getTopLevelAncestorByType(BoxType type, boolean includeSelf) {
        BlockBox ancestor = getAncestorByType(type, includeSelf);
        if (ancestor != null) {
            BlockBox result = ancestor;
            ancestor = result.getAncestorByType(type, false);

            while (ancestor != null) {
                result = ancestor;
                ancestor = result.getAncestorByType(type, false);
            }

            return result;

        } else {
            return null;
        }
    }

    public BlockBox getAncestorByType(BoxType type, boolean includeSelf) {
        return getAncestor(current -> current.getBoxViewType() == type, includeSelf);
    }

    public BlockBox getAncestor(Predicate<BlockBox> predicate, boolean includeSelf) {
        BlockBox result = includeSelf ? this : getParent();
        while (result != null) {
            if (predicate.test(result))
                return result;

            result = result.getParent();
        }

        return null;
    }

    public final BlockBox getTwin(boolean isNext) {
        return isNext ? captionedBox : lastChildBox;
    }

    public final boolean hasTwin() {
        return captionedBox != null || lastChildBox != null;
    }

    /**
     * The twin must be standalone. All twins share one NodePair: first is the first twin, second
     * is the last twin, and depth is the twin count. For example, A.insertNextTwin(B) gives
     * first=A, second=B, depth=2.
     */
    public final void insertPreviousTwin(BlockBox twin) {
        if (twin.captionedBox != null || twin.lastChildBox != null) {
            throw new IllegalArgumentException("box has already twins");
        } else {
            if (layoutContext == null) {
                layoutContext = new NodePair();
                layoutContext.first = twin;
                layoutContext.second = this;
                layoutContext.depth = 2;
            } else {
                // The first twin only changes when this box was the head. Inserting in the middle
                // just bumps the count.
                if (lastChildBox == null) {
                    layoutContext.first = twin;
                    layoutContext.depth++;
                } else {
                    layoutContext.depth++;
                }
            }

            twin.layoutContext = layoutContext;

            if (lastChildBox != null) {
                lastChildBox.captionedBox = twin;
                twin.lastChildBox = lastChildBox;
            }

            twin.captionedBox = this;
            lastChildBox = twin;

            // Only when the twin has become the new head of the chain are the shared keys copied
            // onto it, because shared data is read from the first twin.
            if (twin.lastChildBox == null) {
                LayoutDataKey[] dataKeys = LayoutDataKey.GRID_KEYS;

                for (int idx = 0; idx < dataKeys.length; idx++) {
                    transferCachedValue(dataKeys[idx], twin);
                }
            }
        }
    }

    public final void insertNextTwin(BlockBox twin) {
        if (twin.captionedBox != null || twin.lastChildBox != null) {
            throw new IllegalArgumentException("box has already twins");
        } else {
            if (layoutContext == null) {
                layoutContext = new NodePair();
                layoutContext.first = this;
                layoutContext.second = twin;
                layoutContext.depth = 2;
            } else {
                // The last twin only changes when this box was the tail. Otherwise the twin goes
                // between this box and its old next twin.
                if (captionedBox == null) {
                    layoutContext.second = twin;
                    layoutContext.depth++;
                } else {
                    layoutContext.depth++;
                }
            }

            twin.layoutContext = layoutContext;

            if (captionedBox != null) {
                captionedBox.lastChildBox = twin;
                twin.captionedBox = captionedBox;
            }

            twin.lastChildBox = this;
            captionedBox = twin;
        }
    }

    /**
     * A standalone box returns untouched. Otherwise the NodePair's ends and count are kept in step
     * before the links are spliced.
     */
    public final void removeFromTwinList() {
        BlockBox newPrev;
        BlockBox newNext;
        if (this.lastChildBox == null && this.captionedBox == null) {
            return;
        } else {
            if (layoutContext.first == this) {
                if (this.captionedBox.captionedBox != null) {
                    layoutContext.first = this.captionedBox;
                    layoutContext.depth--;
                } else {
                    layoutContext.first = null;
                    layoutContext.second = null;
                    layoutContext.depth = 0;
                    this.captionedBox.layoutContext = null;
                }
            } else if (layoutContext.second == this) {
                if (this.lastChildBox.lastChildBox != null) {
                    layoutContext.second = this.lastChildBox;
                    layoutContext.depth--;
                } else {
                    layoutContext.first = null;
                    layoutContext.second = null;
                    layoutContext.depth = 0;
                    this.lastChildBox.layoutContext = null;
                }
            } else {
                layoutContext.depth--;
            }

            newPrev = this.lastChildBox;
            newNext = this.captionedBox;
            layoutContext = null;

            if (this.lastChildBox != null) {
                this.lastChildBox.captionedBox = this.captionedBox;
            }

            if (this.captionedBox != null) {
                this.captionedBox.lastChildBox = this.lastChildBox;
            }

            this.lastChildBox = null;
            this.captionedBox = null;

            // The removed box was the head, so the shared keys move to the new head. newNext is
            // non-null here because a head with a twin always has a next twin.
            if (newPrev == null) {
                LayoutDataKey[] dataKeys = LayoutDataKey.GRID_KEYS;

                for (int idx = 0; idx < dataKeys.length; idx++) {
                    transferCachedValue(dataKeys[idx], newNext);
                }
            }
        }
    }

    public final boolean isFirstTwin() {
        return lastChildBox == null;
    }

    public final boolean isLastTwin() {
        return captionedBox == null;
    }

    public final BlockBox getPreviousTwin() {
        return lastChildBox;
    }

    public final boolean hasPreviousTwin() {
        return lastChildBox != null;
    }

    public final BlockBox getNextTwin() {
        return captionedBox;
    }

    public final boolean hasNextTwin() {
        return captionedBox != null;
    }

    public final BlockBox getFirstTwin() {
        return layoutContext != null ? layoutContext.first : this;
    }

    public final BlockBox getLastTwin() {
        return layoutContext != null ? layoutContext.second : this;
    }

    public final int getTwinCount() {
        return layoutContext != null ? layoutContext.depth : 1;
    }

    /**
     * Fraternal twins form a separate list held in cached values. This unlinks the box and joins
     * its neighbours to each other.
     */
    public final void removeFromFraternalTwinList() {
        BlockBox prevTwin = getPreviousFraternalTwin();
        BlockBox nextTwin = getNextFraternalTwin();
        if (prevTwin != null) {
            prevTwin.setNextFraternalTwin(nextTwin);
            setPreviousFraternalTwin(null);
        }

        if (nextTwin != null) {
            nextTwin.setPreviousFraternalTwin(prevTwin);
            setNextFraternalTwin(null);
        }

    }

    public final void setPreviousFraternalTwin(BlockBox otherBox) {
        setCachedValue(LayoutDataKey.PREVIOUS_FRATERNAL_TWIN, otherBox);
    }

    public final BlockBox getPreviousFraternalTwin() {
        return (BlockBox) getCachedValue(LayoutDataKey.PREVIOUS_FRATERNAL_TWIN);
    }

    public final boolean hasPreviousFraternalTwin() {
        return getPreviousFraternalTwin() != null;
    }

    public final void setNextFraternalTwin(BlockBox otherBox) {
        setCachedValue(LayoutDataKey.NEXT_FRATERNAL_TWIN, otherBox);
    }

    public final BlockBox getNextFraternalTwin() {
        return (BlockBox) getCachedValue(LayoutDataKey.NEXT_FRATERNAL_TWIN);
    }

    public final boolean hasNextFraternalTwin() {
        return getNextFraternalTwin() != null;
    }

    /**
     * The regular twin link takes precedence over the fraternal one.
     */
    public final BlockBox getPreviousAnyTwin() {
        return lastChildBox != null ? lastChildBox : getPreviousFraternalTwin();
    }

    public final boolean hasPreviousAnyTwin() {
        return lastChildBox != null || getPreviousFraternalTwin() != null;
    }

    public final BlockBox getNextAnyTwin() {
        return captionedBox != null ? captionedBox : getNextFraternalTwin();
    }

    public final boolean hasNextAnyTwin() {
        return captionedBox != null || getNextFraternalTwin() != null;
    }

    /**
     * This follows regular and fraternal links alike, so it may cross from one list into the
     * other.
     */
    public final BlockBox getFirstAnyTwin() {
        BlockBox result = this;
        while (result.hasPreviousAnyTwin()) result = result.getPreviousAnyTwin();
        return result;
    }

    public final BlockBox getLastAnyTwin() {
        BlockBox result = this;
        while (result.hasNextAnyTwin()) result = result.getNextAnyTwin();
        return result;
    }

    public final BlockBox iterateNextBoxView() {
        if (hasChildren()) {
            return getFirstChild();

        } else {
            return iterateNextBoxViewSkipSubtree();
        }
    }

    /**
     * The climb is not bounded by any subtree, so it can move past this box's ancestors. It
     * returns null only at the end of the whole tree.
     */
    public final BlockBox iterateNextBoxViewSkipSubtree() {
        if (getNextSibling() != null) {
            return getNextSibling();

        } else {
            BlockBox result = getParent();
            while (result != null) {
                if (result.getNextSibling() != null)
                    return result.getNextSibling();

                result = result.getParent();
            }

            return null;
        }
    }

    /**
     * This is the reverse of pre-order: the deepest last box under the previous sibling, or else
     * the parent.
     */
    public final BlockBox iteratePreviousBoxView() {
        if (getPreviousSibling() != null) {
            return getPreviousSibling().getLastDescendant();

        } else {
            return getParent();
        }
    }

    /**
     * The walk stops as soon as the predicate result differs from matchValue. With matchValue
     * false it returns true if any box is accepted. With matchValue true it returns false if any
     * box is rejected. The walk never climbs past this box.
     */
    public final boolean iterateSubTree(BoxPredicate predicate, boolean includeOwn, boolean backwards,
                                           boolean matchValue) {
        // '^' binds tighter than '&&', so this box is tested only when includeOwn is set.
        if (includeOwn && predicate.accept(this) ^ matchValue) {
            return !matchValue;

        } else {
            BlockBox result = getChild(!backwards);

            while (result != null && result != this) {
                if (predicate.accept(result) ^ matchValue) {
                    return !matchValue;
                }

                if (result.hasChildren()) {
                    result = result.getChild(!backwards);

                } else if (result.getSibling(!backwards) != null) {
                    result = result.getSibling(!backwards);

                } else {
                    result = result.getParent();

                    while (result != null && result != this) {
                        BlockBox sibling = result.getSibling(!backwards);
                        if (sibling != null) {
                            result = sibling;
                            break;
                        }

                        result = result.getParent();
                    }
                }
            }

            return matchValue;
        }
    }

    public BlockBox getRelatedFootnote() {
        return (BlockBox) getCachedValue(LayoutDataKey.RELATED_FOOTNOTE);
    }

    void setRelatedFootnote(BlockBox footnote) {
        setCachedValue(LayoutDataKey.RELATED_FOOTNOTE, footnote);
    }

    public BlockBox getFootnoteCall() {
        return (BlockBox) getCachedValue(LayoutDataKey.FOOTNOTE_CALL);
    }

    void setFootnoteCall(BlockBox footnote) {
        setCachedValue(LayoutDataKey.FOOTNOTE_CALL, footnote);
    }

    /**
     * The walk starts from the nearer end. With 10 children, index 7 starts at the last child and
     * takes 2 steps. Out-of-range indices give null.
     */
    public final BlockBox getChild(int index) {
        if (index >= 0 && index < childCount) {
            if (index < childCount / 2) {
                BlockBox result = getFirstChild();

                for (int idx = 0; result != null && idx < index; result = result.getNextSibling()) {
                    ++idx;
                }

                return result;

            } else {
                BlockBox result = getLastChild();

                for (int idx = childCount - 1; result != null && idx > index; result = result.getPreviousSibling()) {
                    --idx;
                }

                return result;
            }

        } else {
            return null;
        }
    }

    public final int getChildCount() {
        return childCount;
    }

    public final BlockBox getParent() {
        return parent;
    }

    final void setParent(BlockBox parentBox) {
        this.parent = parentBox;
    }

    public final BlockBox getNonFillerWithSingleChildParent() {
        if (getParent() != null) {
            BlockBox result = getParent();
            while (result.isFillerWithOnlyChild(this)) result = result.getParent();
            return result;

        } else {
            return null;
        }
    }

    /**
     * An index of -1 means stale. Numbering resumes at the nearest earlier sibling that still has
     * an index, and runs up to this box. For example, if the last known index is 2 and this is the
     * fifth child, the boxes at positions 3 and 4 get indices 3 and 4.
     */
    public final int getIndex() {
        if (index == -1) {
            BlockBox parentBox = getParent();
            if (parentBox != null) {
                BlockBox after = getNextSibling();
                BlockBox before = getPreviousSibling();

                while (before != null && before.index == -1) {
                    before = before.getPreviousSibling();
                }

                int idx;
                BlockBox node;
                if (before == null) {
                    idx = -1;
                    node = parentBox.getFirstChild();

                } else {
                    idx = before.index;
                    node = before.getNextSibling();
                }

                // This always ends by numbering this box, since 'after' is this box's next
                // sibling. Valid indices therefore stay a prefix of the child list.
                do {
                    ++idx;
                    node.index = idx;
                    node = node.getNextSibling();
                } while (node != after);

            } else {
                // A box without a parent counts as index 0.
                index = 0;
            }
        }

        return index;
    }

    /**
     * Later siblings may hold outdated indices. The loop can stop at the first -1 because valid
     * indices always form a prefix.
     */
    private void resetIndex() {
        index = -1;

        for (BlockBox sibling = getNextSibling(); sibling != null && sibling.index != -1; sibling = sibling.getNextSibling()) {
            sibling.index = -1;
        }

    }

    public int indexOf(BlockBox otherBox) {
        if (otherBox != null && otherBox.getParent() == this) {
            return otherBox.getIndex();
        } else {
            return -1;
        }
    }

    public final BlockBox[] getPath() {
        return getPath(null);
    }

    /**
     * The path runs from the child of rootBox down to this box, with rootBox itself left out. A
     * null rootBox gives the full chain up to the topmost ancestor. It returns null if rootBox is
     * not an ancestor, and an empty array if rootBox is this box.
     */
    public final BlockBox[] getPath(BlockBox rootBox) {
        int count = getDistanceTo(rootBox);

        if (count != -1) {
            BlockBox[] result = new BlockBox[count];
            BlockBox pathBox = this;

            for (int idx = count - 1; idx >= 0; --idx) {
                result[idx] = pathBox;
                pathBox = pathBox.getParent();
            }

            return result;

        } else {
            return null;
        }
    }

    /**
     * When other is null the loop reaches the top, ancestor becomes null and matches. The result
     * is then the number of boxes in the chain, counting this one.
     */
    private int getDistanceTo(BlockBox other) {
        BlockBox ancestor = this;

        int distance;
        for (distance = 0; ancestor != null && ancestor != other; ++distance) {
            ancestor = ancestor.getParent();
        }

        if (ancestor == other) {
            return distance;
        } else {
            return -1;
        }
    }

	public void insertChildren(BlockBox first, BlockBox last, BlockBox refChild) {
					if (first == null) {
									throw new RuntimeException("At least start node should be given.");
					}

					if (last != null && first.parent != last.parent) {
									throw new RuntimeException("Can't create anonymous BoxView above nodes that aren't siblings.");
					}

					if (last != null && first.getIndex() > last.getIndex()) {
									throw new RuntimeException("start node should be in front of end node.");
					}

					// A refChild strictly inside the range is rejected, since the range would be
					// relinked through boxes that are being moved.
					if (refChild != null && refChild.parent == first.parent
					                && refChild.getIndex() > first.getIndex()
					                && (last == null || refChild.getIndex() < last.getIndex())) {
									throw new RuntimeException("refchild should not be between start and end");
					}

					if (last == null) {
									last = first;
					}
					while (first != last) {
									// Read before insertBefore, which unlinks first from its old
									// list and clears its nextSibling.
									BlockBox next = first.nextSibling;
									insertBefore(first, refChild);
									first = next;
					}
					insertBefore(first, refChild);
	}

	public void appendChildren(BlockBox first, BlockBox last) {
					insertChildren(first, last, null);
	}

	public void appendChild(BlockBox child) {
					insertBefore(child, null);
	}

	public void remove(boolean bindtwins) {
					// A box in a child list always has a non-null previousSibling, because the
					// first child points back to the last child and an only child points to
					// itself. A null here means the box is already detached, so the call does
					// nothing.
					if (this.parent == null || previousSibling == null) {
									return;
					}
					// Checked before unlinking, because afterwards this box can no longer be the
					// page's last content child.
					if (this.parent.isPageBox()
					                && ((PageBox) this.parent).getLastContentChild() == this) {
									this.parent.invalidate(UpdateLevel.NEED_STYLE);
					}
					this.viewRoot.getTreeStructureManager().fireRemoved(this);
					resetIndex();
					if (isFirstChild()) {
									this.parent.firstChild = this.nextSibling;
									if (nextSibling != null) {
													// The new first child inherits the back link to the
													// last child. If this was the only child, firstChild
													// becomes null and the list is empty.
													nextSibling.previousSibling = this.previousSibling;
									}
					} else {
									if (isLastChild()) {
													// Removing the last of several children moves the
													// first child's back link to the new last child.
													this.parent.firstChild.previousSibling = this.previousSibling;
									}
									this.getPreviousSibling().nextSibling = this.nextSibling;
									if (nextSibling != null) {
													nextSibling.previousSibling = this.previousSibling;
									}

					}
					this.parent.childCount--;
					if (this.parent.isPageMarginContent()) {
									unmarkPageMarginContent(this);
					}

					if (bindtwins) {
									removeFromTwinList();
									this.removeFromFraternalTwinList();
					}
					// Kept in a local because setParent(null) clears the field, and the old parent
					// is still needed for the detach callbacks.
					BlockBox parent = this.parent;
					this.viewRoot = null;
					setParent(null);
					// cleanup tree
					this.previousSibling = null;
					this.nextSibling = null;
					onDetached(parent);
					parent.childRemoved(this);
	}


	/**
	 * Unlike a move, this also unlinks the box from its twin lists.
	 */
	final void detach2() {
					remove(true);
	}

	/**
	 * append true inserts before refChild, false inserts after it.
	 */
	public void insert(BlockBox node, BlockBox refChild, boolean append) {
					if (append) {
									insertBefore(node, refChild);
					} else {
									insertAfter(node, refChild);
					}
	}

	public void insertBefore(BlockBox newChild, BlockBox refChild) {
					if (newChild == null) {
									return;
					}
					if (newChild.parent != null) {
									// Inserting an ancestor under its own descendant would make a
									// cycle.
									if (this.isDescendantOf(newChild)) {
													throw new RuntimeException("Hierarchy Exception: Trying to insert own ancestor. " + this + " is a descendant of " + newChild);
									}
									// Twin links are kept while a box moves within the tree; only
									// remove(true) unlinks them.
									newChild.remove(false);
					}

					if (refChild == null) {
									if (this.firstChild == null) {
													this.firstChild = newChild;
													// An only child is its own back link.
													this.firstChild.previousSibling = newChild;
									} else { // append to end. ->set nextSibling for lastChild.
													BlockBox lastChild = getLastChild();
													if (lastChild == null) {
																	this.firstChild = newChild;
													} else {
																	lastChild.nextSibling = newChild;
																	newChild.previousSibling = lastChild;
													}
													this.firstChild.previousSibling = newChild;
									}
					} else {

									if (refChild.parent != this) {
													throw new RuntimeException(this
													                                + " does not have a child "
													                                + refChild
													                                + ". Trying to insert "
													                                + newChild
													                                + ".");
									}
									if (refChild.isFirstChild()) {
													this.firstChild = newChild;
									} else {
													refChild.getPreviousSibling().nextSibling = newChild;
									}
									// This must be read before refChild.previousSibling is
									// overwritten below. When refChild is the first child, the
									// value is the last child, so the new first child keeps the
									// back link to the end of the list.
									newChild.previousSibling = refChild.previousSibling;
									newChild.nextSibling = refChild;
									refChild.previousSibling = newChild;
					}
					newChild.setParent(this);
					newChild.viewRoot = this.viewRoot;
					newChild.resetIndex();
					childCount++;
					if (this.isPageMarginContent()) {
									markPageMarginContent(newChild);
					}
					childAdded(newChild);
					newChild.onAttached();
					// Runs last so the structure manager sees a fully linked, counted and flagged
					// box. It needs this box's viewRoot to be set.
					this.viewRoot.getTreeStructureManager().fireAdded(newChild);
					if (this.isPageBox() && ((PageBox) this).getLastContentChild() == newChild) {
									this.invalidate(UpdateLevel.NEED_STYLE);
					}
	}

	/**
	 * Does nothing when refChild is null, whereas insertBefore appends.
	 */
	public void insertAfter(BlockBox newChild, BlockBox refChild) {
					if (newChild != null && refChild != null) {
									insertBefore(newChild, refChild.getNextSibling());
					}
	}

	public void insertFirstChild(BlockBox newChild) {
					insertBefore(newChild, getFirstChild());
	}

	protected void childAdded(BlockBox child) {
	}

	protected void onAttached() {
	}

	protected void onDetached(BlockBox parentBeforeDetach) {
	}

	protected void childRemoved(BlockBox child) {
	}

	public boolean isPageMarginContent() {
					return hasFlag(BoxFlag.IS_PAGE_MARGIN_CONTENT);
	}

	/**
	 * Applied to the whole subtree, so every box inside page margin content carries the flag.
	 */
	private void markPageMarginContent(BlockBox box) {
					box.setFlag(BoxFlag.IS_PAGE_MARGIN_CONTENT);
					for (BlockBox child = box.getFirstChild(); child != null; child = child.getNextSibling()) {
									markPageMarginContent(child);
					}
	}

	private void unmarkPageMarginContent(BlockBox box) {
					box.clearFlag(BoxFlag.IS_PAGE_MARGIN_CONTENT);
					for (BlockBox child = box.getFirstChild(); child != null; child = child.getNextSibling()) {
									unmarkPageMarginContent(child);
					}
	}


	private DomPosition findNodePosition(boolean forward, boolean includeTextContainers) {
					if (this.isPageFloatAnchor()) {
									return ((BlockBox) ((PageFloatAnchor) this).getFloatBox()).findNodePosition(forward, includeTextContainers);
					}
					// Uses the first element child whose display is not the excluded value. If
					// there is none, the box's own node is used below.
					if (isFastTable()) {
									Node node = getNodeOrAnonymousNode();
									if (node == null) {
													return null;
									}
									Node child;
									for (child = node.getFirstChild(); (child != null) && (!NodeUtils.isElement(child) || this.viewRoot.getCSSStyledDocument().getComputedStyle(child).getPropertyDeclarationSimple(CssProperty.RO_DISPLAY).isNumericalStringValue((short) 244)); child = child.getNextSibling()) {
													// skip non-element nodes and elements with the excluded display value
									}
									if (child != null) {
													return new DomPosition(child, 0);
									}
					}
					if (this.node == null) {
									return null;
					}

					// A continuation twin yields a forward position only when it is a
					// non-generated text formatting context, at the DOM offset where its text
					// starts. Other twins return null so the search moves on.
					if (includeTextContainers) {
									if (forward) {
													if (this.hasPreviousAnyTwin()) {
																	if (isTextFormattingContext() && !this.isGeneratedTextFormattingContext()) {
																					return new DomPosition(this.node, this.getTextData().getAligner().mapOldToNewChecked(this.getTextData().getStartOffset()));
																	}
																	return null;
													}
									} else if (this.hasNextAnyTwin()) {
													return null;
									}
					}
					// The offset is the node's length when the box stands after generated content,
					// otherwise 0.
					return new DomPosition(this.node, isDOMAfterGeneratedContent() ? DomPosition.getNodeLength(this.node) : 0);
	}


	private DomPosition searchNodePosition(boolean forward, boolean includeTextContainers) {
					BlockBox box = this;
					DomPosition pos;
					boolean goIn = true;
					// Forward steps use iterateNextBoxView. Backward steps first descend through
					// last children to the deepest last box, then step back with
					// iteratePreviousBoxView. The walk never leaves this box's subtree.
					do {
									pos = box.findNodePosition(forward, includeTextContainers);
									if (pos == null) {
													if (forward) {
																	box = box.iterateNextBoxView();
													} else if (goIn) {
																	if (box.hasChildren()) {
																					box = box.getLastChild();
																	} else {
																					goIn = false;
																					box = box.iteratePreviousBoxView();
																	}
													} else {
																	box = box.iteratePreviousBoxView();
													}
									}
					} while (pos == null && box != null && box.isDescendantOf(this));
					return pos;
	}

	/**
	 * Tries a forward search that honours twins, then a backward one, then a forward one without
	 * the twin rules. Returns null only if the subtree has no DOM position at all.
	 */
	private DomPosition findDomPosition() {

					DomPosition pos = searchNodePosition(true, true);
					if (pos != null) {
									return pos;
					}
					pos = searchNodePosition(false, true);
					if (pos != null) {
									return pos;
					}
					pos = searchNodePosition(true, false);
					if (pos != null) {
									return pos;
					}
					return null;
	}

	/**
	 * Returns a negative, zero or positive short, or Short.MIN_VALUE when either box has no DOM
	 * position. Equal positions are ordered by generated content, then by twin order. It returns 0
	 * only for the same box or when arg is not among this box's twins.
	 */
	public final short compareBoxDomOrder(BlockBox arg) {
					DomPosition pos = findDomPosition();
					if (pos != null) {
									DomPosition pos2 = arg.findDomPosition();
									if (pos2 != null) {
													short cmp = DomPosition.compare(pos, pos2);
													if (cmp != 0) {
																	return cmp;
													}
													// Values lie between -6 and 3, so the difference
													// always fits a short. For example, ::before (-1)
													// against ::after (1) gives -2, and a box from the
													// DOM itself (0) sorts between them.
													cmp = (short) (getGeneratedContentOrder(this) - getGeneratedContentOrder(arg));
													if (cmp != 0) {
																	return cmp;
													}
													boolean foundThis = false;
													for (BlockBox box = this.getFirstTwin(); box != null; box = box.getNextTwin()) {
																	if (box == this) {
																					foundThis = true;
																	} else if (box == arg) {
																					if (foundThis) {
																									// This box was reached first in the twin chain, so
																									// it comes earlier.
																									return -1;
																					}
																					return 1;
																	}
													}
													return 0;
									}
					}
					// Callers testing for -1 or >= 0 treat this as neither before nor after.
					return Short.MIN_VALUE;
	}

	private final static int getGeneratedContentOrder(BlockBox box) {
					if (!box.isDOMGeneratedContent()) {
									return 0;
					} else if (box.isDOMGeneratedBeforePseudoElement()) {
					                return -1;
					} else if (box.isDOMGeneratedAfterPseudoElement()) {
									return 1;
					} else if (box.isDOMGeneratedPseudoElement(FirstLetterSupport.roBeforeCombination)) {
									return -4;
					} else if (box.isDOMGeneratedPseudoElement(FirstLetterSupport.roAfterCombination)) {
									return 2;
					} else if (box.isDOMGeneratedPseudoElement(FirstLetterSupport.roBeforeCombination)) {
					                return -2;
					} else if (box.isDOMGeneratedPseudoElement(FirstLetterSupport.firstLetterCombination)) {
					                return -3;
					} else if (box.isDOMGeneratedPseudoElement(FirstLetterSupport.roAfterBreakCombination)) {
					                return -5;
					} else if (box.isDOMGeneratedPseudoElement(FirstLetterSupport.roBeforeBreakCombination)) {
					                return 3;
					}
					return -6;

	}

	@Override
	public final int compareTo(BlockBox o) {
					// Orders by box tree position, which need not match compareBoxDomOrder.
					return BoxComparators.treeComparator.compare(this, o);
	}

	public final void insertInDomOrder(BlockBox box, boolean accrossTwins) {
					// Removed first, without unlinking twins, so the search for a place ignores
					// the box itself.
					box.remove(false);
					if (isMultiColumnFormattingContext() && getFirstChild() == null) {
									appendChild(box);
									getViewRoot().getViewFactory().assignCounters(box, box, null);
									invalidate(UpdateLevel.NEED_STYLE);
									return;
					}
					// A null pair means no structural rule applies, and the DOM-order scan
					// decides.
					BoxPair pair = findInsertionPoint(box, accrossTwins);
					if (pair != null) {
									pair.getFirst().insertBefore(box, pair.getSecond());
					} else {
									placeInDomOrderFallback(box, accrossTwins);
					}
					if (box.isBlockBoxView() && !box.isAnonymous() && !isPageFloatArea() && !box.isFootnoteArea()) {
									PageBox pageConstraint = box.getPageBox();
									String name = ((BlockBoxView) box).getPageName();
									// A page name on the box that differs from its page box's name
									// forces the page to be restyled.
									if (pageConstraint != null && name != null && !SystemUtils.areEqual(pageConstraint.getPageName2(), name)) {
													pageConstraint.setLayoutState(UpdateLevel.NEED_STYLE);
									}
					}
	}

	/**
	 * Returns the parent to insert into and the child to insert before; a null child means append.
	 * Footnote areas go after the last of the first content child, non-corner margin boxes and
	 * page float areas. Page float areas go after the last of the first content child and
	 * non-corner margin boxes. Other children of a page box go after its leading non-corner margin
	 * boxes.
	 */
	private BoxPair findInsertionPoint(BlockBox box, boolean accrossTwins) {
					if (isUndividableContainerBox()) {
									PageContainerBox container = (PageContainerBox) this;
									if (!container.hasChildren()) {
													return new BoxPair(this, null);
									}

									final BlockBox firstContentBox = container.getFirstNonAnonymousChild();
									if (box.isFootnoteArea()) {
													BlockBox ref = container.getLastChild().getSiblingWithCondition(candidate -> candidate == firstContentBox
													                || candidate.isPageMarginBox() && ((MarginBox) candidate).isNonCornerBox()
													                || candidate.isPageFloatArea(), true, true);
													return new BoxPair(this, ref == null ? null : ref.getNextSibling());
									}
									if (box.isPageFloatArea()) {
													BlockBox ref = container.getLastChild().getSiblingWithCondition(candidate -> candidate == firstContentBox
													                || candidate.isPageMarginBox() && ((MarginBox) candidate).isNonCornerBox(), true, true);
													return new BoxPair(this, ref == null ? null : ref.getNextSibling());
									}
									if (this.isPageBox()) {
													BlockBox ref = this.getFirstChild();
													while (ref != null && ref.isPageMarginBox() && ((MarginBox) ref).isNonCornerBox()) {
																	ref = ref.getNextSibling();
													}
													return new BoxPair(this, ref);
									}
					} else if (box.isContinuationMarkerGeneratedContent() && !this.isContinuationMarkerGeneratedContent()) {
									if (box.isContinuationMarkerGeneratedContent(true)) {
													return new BoxPair(this, getFirstChild());
									}
									if (box.isContinuationMarkerGeneratedContent(false)) {
													return new BoxPair(this, null);
									}
					} else if (box.isTableCell()) {
									// A continuation cell goes before the first cell that starts
									// in a later column than its previous twin. For example, a
									// previous twin at column 2 places it before the first cell
									// whose start column is 3 or more.
									if ((accrossTwins || box.isFirstTwin())) {
													return null;
									}
									int colId = ((TableCellBox) box.getPreviousTwin()).getStartColumn();
									TableCellBox ref = ((TableRowBox2) this).getFirstCell();
									while (ref != null) {
													if (ref.getStartColumn() > colId) {
																	break;
													}
													ref = ref.getNextCell();
									}
									return new BoxPair(this, ref);
					} else if (box.isTableCaption()) {
									if (!this.isTableWrapper() && !this.isTable()) {
													return null;
									}
									// Captions flagged true go into the first twin, before the
									// first child that is not such a caption or does not precede
									// box. Other captions go into the last twin, after the last
									// matching caption.
									if (box.isTableCaption(true)) {
													final BlockBox firstTwin = getFirstTwin();
													BlockBox ref = firstTwin.getFirstChildWithCondition(child -> !child.isTableCaption()
													                || !child.isTableCaption(true) || child.compareBoxDomOrder(box) >= 0);
													return new BoxPair(firstTwin, ref);
									} else {
													final BlockBox lastTwin = getLastTwin();
													BlockBox ref = lastTwin.getLastChildWithCondition(child -> !child.isTableCaption()
													                || !child.isTableCaption(false) || box.compareBoxDomOrder(child) >= 0);
													return new BoxPair(lastTwin, ref == null ? null : ref.getNextSibling());
									}
					}
					return null;
	}

	/**
	 * Finds the latest child that precedes box in DOM order and inserts box right after it. It
	 * searches this box's children, the following column contents and, if accrossTwins, later
	 * twins, skipping footnote and page float areas. If nothing precedes box, it goes before the
	 * first child of top.
	 */
	private final void placeInDomOrderFallback(BlockBox box, boolean accrossTwins) {
					BlockBox current = this;
					BlockBox top = current;
					BlockBox preceding = null;
					BlockBox ref = null;
					do {
									if (current.isMultiColumnFormattingContext()) {
													if (current.getFirstChild() == null) {
																	current.appendChild(box);
																	this.getViewRoot().getViewFactory().assignCounters(box, box, null);
																	current.invalidate(UpdateLevel.NEED_STYLE);
																	return;
													}
													// A multi-column context holds columns. The search
													// continues in the first column's content, which
													// becomes the insertion parent when nothing precedes
													// box.
													current = ((ColumnBox) current.getFirstChild()).getFirstNonAnonymousChild();
													top = current;
									}

									BlockBox child = current.getFirstChild();
									if (current == top) {
													ref = child;
									}
									while (child != null) {
													if (!child.isFootnoteArea() && !child.isPageFloatArea()
													                && child.compareBoxDomOrder(box) == -1
													                && (preceding == null || child.compareBoxDomOrder(preceding) >= 0)) {
																	ref = null;
																	preceding = child;
													}
													child = child.getNextSibling();
													// at the end of a column, continue with the next column
													if (child == null && current.getParent() != null && current.getParent().isColumnBox()) {
																	BlockBox sib = current.getParent().getNextSibling();
																	BlockBox columnContent;
																	if (sib != null && (columnContent = ((ColumnBox) sib).getFirstNonAnonymousChild()) != null) {
																					current = columnContent;
																					child = current.getFirstChild();
																	}
													}
									}
									if (!accrossTwins) {
													break;
									} // search only this twin for insertion position.
									current = current.getNextAnyTwin();
					} while (current != null);
					BlockBox parent;
					if (preceding != null) {
									// A box without a node may still hold text further down. If
									// its last DOM position lies after box, box belongs inside it.
									if (preceding.node == null) {
													// still possible that its a text formatting context with text in it
													final DomPosition compare = preceding.searchNodePosition(false, true);
													if (compare != null) {
																	DomPosition next = box.findDomPosition();
																	if (next != null && DomPosition.compare(compare, next) == 1) {
																					preceding.insertInDomOrder(box, accrossTwins);
																					if (!box.isLastChild() && !box.isTableInternal()) {
																									// Pagination is rechecked only when content follows
																									// box.
																									this.viewRoot.getPaginationToolkit().recheck(box);
																					}
																					return;
																	}
													}

									}
									parent = preceding.getParent();
									ref = preceding.getNextSibling();
					} else {
									parent = top;
					}
					// A leading continuation marker stays in front, so box is placed after it.
					if (ref != null && ref.isContinuationMarkerGeneratedContent(true)) {
									ref = ref.getNextSibling();
					}
					parent.insertBefore(box, ref);

	}

	public final int getViewDepth() {
					int depth = 0;
					BlockBox pa = getParent();
					while (pa != null) {
									depth++;
									pa = pa.getParent();
					}
					return depth;
	}

	public final boolean isFirstChild() {
					// a removed box has no parent
					return parent != null && parent.firstChild == this;

	}

	/**
	 * Also true for a detached box, whose nextSibling is null.
	 */
	public final boolean isLastChild() {
					return nextSibling == null;
	}

	public final boolean hasChildren() {
					return childCount != 0;
	}

	public final boolean isDescendantOf(BlockBox other) {
					// Strict: a box is not its own descendant, and a box without children has
					// none.
					if (other == null || !other.hasChildren()) {
									return false;
					}
					BlockBox p = getParent();
					while (p != null) {
									if (p == other) {
													return true;
									}
									p = p.getParent();
					}
					return false;
	}

	public final boolean isOutMostBox(PageContainerBox.BreakType container, boolean isStart) {
					return isOutermostFor(container, isStart ? Direction.TOP : Direction.BOTTOM);
	}

	public final boolean isTopMostClassABox(PageContainerBox.BreakType container) {
					return isOutermostFor(container, Direction.CLASS_A);
	}

	/**
	 * Walks up until it reaches a page, a continuous box, the view root, an absolutely positioned
	 * box, or a column or region matching container. At each level this box must sit at the given
	 * edge of its parent. Row groups count at the top only if they are header or first body
	 * groups, and at the bottom only if they are footer or last body groups. A float counts at the
	 * top only when its Y offset is 0 or less.
	 */
	private final boolean isOutermostFor(PageContainerBox.BreakType container, Direction direction) {
					if (this.isColumnBox()
					                && (container == PageContainerBox.BreakType.COLUMN || container == PageContainerBox.BreakType.NEXT)) {
									return true;
					}
					if (this.isRegionFlowContentBox()
					                && (container == PageContainerBox.BreakType.REGION_FLOW_CONTENT || container == PageContainerBox.BreakType.NEXT)) {
									return true;
					}
					if (this.isPageBox() || this.isContinuousBox()) {
									return true;
					}
					if (this.isTableCell()) {
									return this.getParent().isOutermostFor(container, direction);
					}
					if (this.isTableRowGroup()) {
									final RowGroupBox group = (RowGroupBox) this;
									if (direction != Direction.BOTTOM) {
													return (group.isHeaderGroup() || group.isFirstBodyGroup())
													                && this.getParent().isOutermostFor(container, direction);
									}
									return (group.isFooterGroup() || group.isLastBodyGroup())
									                && this.getParent().isOutermostFor(container, direction);
					}
					if (this.isViewRoot()) {
									return true; // stop
					}
					if (this.isFloatedBox()) {
									final FloatBox box = (FloatBox) this;
									if (direction != Direction.BOTTOM) {
													return box.getBoxOffsetY() <= 0
													                && this.getParent().isOutermostFor(container, direction);
									}
									return this.getParent().isOutermostFor(container, Direction.BOTTOM);
					}
					if (this.isFlexItem()) {
									final FlexItem flexItem = (FlexItem) this;
									if (flexItem.getContainer().getFlexData().isRow() && flexItem.getLine() != null) {
													return flexItem.getLine().isFirst() && this.getParent().isOutermostFor(container, direction);
									}
					}
					if (this.isAbsolutelyPositioned()) {
									return true;
					}
					if (this.getParent().isOutermostFor(container, direction)) {
									if (this.isFlexItem()) {
													if (direction != Direction.BOTTOM) {
																	return this.isFirstChild();
													}
													return this.isLastChild();
									}
									switch (direction) {
													case BOTTOM:
																	return this.isLastNormalFlowChild();
													case CLASS_A:
																	// For a block in a block formatting context, the
																	// class A answer comes from PageBreakResolver
																	// instead of child position.
																	if (isBlock() && this.getParent().isBlockFormattingContext()) {
																					return PageBreakResolver.hasPrecedingBreakContinuation(this, false);
																	}
																	break;
													case TOP:
																	break; // allowed
													default:
																	return false;
									}
									if (this.isFirstNormalFlowChild()) {
													return true;
									}
									// A block formatting context still counts when only a leading
									// continuation marker precedes it.
									if (this.isBlockFormattingContext()) {
													BlockBox prev = this.getPreviousNormalFlowSibling();
													return prev == null || prev.isContinuationMarkerGeneratedContent(true);
									}
									return false;
					}
					return false;
	}

	/** True if this box is in the normal flow and is the first normal-flow child of its parent. */
	public boolean isFirstNormalFlowChild() {
					return this.isNormalFlow() && this.getParent() != null && this.getParent().getFirstNormalFlowChild() == this;
	}

	/**
	 * The parent must be attached; unlike isFirstNormalFlowChild, there is no parent check.
	 */
	public boolean isLastNormalFlowChild() {
					return this.getParent().getLastNormalFlowChild() == this;
	}

	final void setViewRoot(ViewRoot viewRoot) {
					this.viewRoot = viewRoot;
	}

	public final ViewRoot getViewRoot() {
					return viewRoot;
	}

	public final Node getNode() {
					return this.node;
	}


	public final boolean isFootnoteArea() {
		return getBoxViewType() == BoxType.FOOTNOTE_AREA;
	}


	public final boolean isPageFloat() {
		return getBoxViewType() == BoxType.PAGE_FLOAT;
	}


	public final boolean isPageFloatAnchor() {
		return getBoxViewType() == BoxType.PAGE_FLOAT_ANCHOR;
	}


	public final boolean isPageFloatArea() {
		return getBoxViewType() == BoxType.PAGE_FLOAT_AREA;
	}


	/**
	 * True for both plain and generated text.
	 */
	public final boolean isTextFormattingContext() {
		FormatterType type = getFormatterType();
		return type == FormatterType.TEXT || type == FormatterType.GENERATED_TEXT;
	}


	public final boolean isGeneratedTextFormattingContext() {
		return getFormatterType() == FormatterType.GENERATED_TEXT;
	}


	public final boolean isInlineDelegateFormattingContext() {
		return getFormatterType() == FormatterType.INLINE_DELEGATE;
	}


	public final boolean isEmptyFormattingContext() {
		return getFormatterType() == FormatterType.EMPTY;
	}


	public final boolean isInlineFormattingContext() {
		return getFormatterType() == FormatterType.INLINE;
	}


	public final boolean isBlockFormattingContext() {
		return getFormatterType() == FormatterType.BLOCK;
	}


	public final boolean isTableFormattingContext() {
		return getFormatterType() == FormatterType.TABLE;
	}


	public final boolean isTableRowGroupFormattingContext() {
		return getFormatterType() == FormatterType.TABLE_ROW_GROUP;
	}


	public final boolean isTableRowFormattingContext() {
		return getFormatterType() == FormatterType.TABLE_ROW;
	}


	public final boolean isFastTableFormattingContext() {
		return getFormatterType() == FormatterType.FAST_TABLE;
	}


	public final boolean isFlexFormattingContext() {
		return getFormatterType() == FormatterType.FLEX;
	}


	public final boolean isFlexContainer() {
		return isFlexFormattingContext();
	}


	public final boolean isGridFormattingContext() {
		return getFormatterType() == FormatterType.GRID;
	}


	public final boolean isGridContainer() {
		return isGridFormattingContext();
	}


	public final boolean isMultiColumnFormattingContext() {
		return getFormatterType() == FormatterType.MULTI_COLUMN;
	}


	public final boolean isRegionFormattingContext() {
		return getFormatterType() == FormatterType.REGION;
	}


	/**
	 * Returns <code>true</code> if the formatter type of this box is the page formatter type.
	 *
	 * @return Returns <code>true</code> or <code>false</code>.
	 */
	public final boolean isPageFormattingContext() {
		return getFormatterType() == FormatterType.PAGE;
	}


	public final boolean isTableWrapper() {
		return hasFlag(BoxFlag.IS_TABLE_WRAPPER);
	}


	public final boolean isFastTableWrapper() {
		return hasFlag(BoxFlag.IS_FAST_TABLE_WRAPPER);
	}


	public final boolean isReplacedElementWrapper() {
		return hasFlag(BoxFlag.IS_REPLACED_ELEMENT_WRAPPER);
	}


	public final boolean isNonEmptyFastTableFormattingContext() {
		// The formatter type is checked first so the cast cannot fail; an empty fast table has no
		// start row.
		return isFastTableFormattingContext() && ((FastTableFormatter) getFormatter()).getStartRow() != null;
	}


	public final boolean isLineSplittable() {
		return getFormatter().isDelegating();
	}


	/**
	 * Set the flag <code>hasBeenSplit</code> for this box.
	 * 
	 * @param hasBeenSplit
	 *            <code>true</code> if this box has been split or <code>false</code> otherwise.
	 */
	public void setHasBeenSplit(boolean hasBeenSplit) {
		setFlagValue(BoxFlag.HAS_BEEN_SPLIT, hasBeenSplit);
	}


	/**
	 * Returns the hasBeenSplit flag.
	 * 
	 * @return <code>true</code> if this box has been split or <code>false</code> otherwise.
	 */
	public boolean hasBeenSplit() {
		return hasFlag(BoxFlag.HAS_BEEN_SPLIT);
	}


	/**
	 * Returns the value of the private attribute <code>styleState</code>.
	 * 
	 * @return The value of the private attribute <code>styleState</code>.
	 */
	public final UpdateLevel getLayoutState() {
		return styleState;
	}


	/**
	 * Sets the attribute <code>styleState</code> to <code>state</code> if the old value is before
	 * <code>state</code> (see {@link UpdateLevel#isBefore(UpdateLevel)}) and clears the cached
	 * data in that case.
	 * 
	 * @param state
	 *            The new style state.
	 */
	public final void setLayoutState(final UpdateLevel state) {
		// Only raises the state: a state not after the current one leaves the box and its
		// ancestors unchanged, so lowering needs decreaseLayoutState.
		if (styleState.isBefore(state)) {
			releaseCachedData();
			// Computed style is dropped only for NEED_STYLE; lower states just release cached
			// data.
			if (state == UpdateLevel.NEED_STYLE) {
				clearComputedStyle();
			}
			styleState = state;
			if (isPageFloatAnchor()) {
				((PageFloatAnchor) this).getFloatBox().moveIntoContainer();
			}
			if (isPageFloatArea()) {
				((PageFloatArea) this).resetPrecedingAreas();
			}
			BlockBox markerBox = getContinuationMarkerBeforeBreakBox();

			// Only a marker box without a parent is updated here; one with a parent is not
			// touched.
			if (markerBox != null && markerBox.getParent() == null) {
				markerBox.setLayoutState(state);
			}
			BlockBox parent = getParent();
			if (parent != null) {
				// Propagates upward recursively; an undividable container not directly under the
				// view root asks its parent for NEED_LAYOUT only, whatever state it received
				// itself.
				parent.setLayoutState(adjustLayoutState(state));
			}
			// A view root whose new state lies between NEED_LAYOUT and NEED_STYLE also updates its
			// replaced-element wrapper, if it has one.
			if (isViewRoot() && styleState.isAtLeast(UpdateLevel.NEED_LAYOUT) && styleState.isAtMost(UpdateLevel.NEED_STYLE)) {
				InnerXHTMLReplacedElement wrapper = ((ViewRoot) this).getViewRootWrapper();
				if (wrapper != null) {
					wrapper.setWrapperLayoutState();
				}
			}
		}
		// Runs even when the state did not rise, so a page box is marked for layout on every call
		// with a state other than NORMAL.
		if (state != UpdateLevel.NORMAL && isPageBox() && viewRoot != null) {
			viewRoot.pageChanged((PageBox) this);
		}
	}


	/**
	 * Forces the attribute <code>styleState</code> to <code>state</code>. If the old value is after
	 * <code>state</code> (see {@link UpdateLevel#isAfter(UpdateLevel)}), the view root is notified
	 * and the view character sequence is reset.
	 * 
	 * @param state
	 *            The new style state.
	 */
	public final void decreaseLayoutState(final UpdateLevel state) {
		// Unlike setLayoutState this always assigns the state; the view root is notified only when
		// the state actually goes down, and viewRoot must then be set.
		if (styleState.isAfter(state)) {
			viewRoot.notifyBoxChanged(this);
			if (styleContext != null) {
				styleContext.reset();
			}
		}
		styleState = state;
		// Reaching NORMAL resets the float offsets and refreshes the subtree traits.
		if (styleState == UpdateLevel.NORMAL) {
			FloatFormatter floatFormatter = getFloatFormatterSimple();
			if (floatFormatter != null) {
				floatFormatter.resetOffsets();
			}
			updateSubtreeTraits();
		}
	}


	/**
	 * Sets the style state <code>state</code> in this box and its entire subtree.
	 * 
	 * @param state
	 *            The new style state.
	 */
	public final void setLayoutStateInSubtree(final UpdateLevel state) {
		setLayoutState(state);
		if (isUndividableContainerBox()) {
			PageContainerBox containerBox = (PageContainerBox) this;
			if (containerBox.hasLineBoxInfo()) {
				containerBox.getLineBoxInfo().clearFootnotes();
			}
		}
		for (BlockBox child = getFirstChild(); child != null; child = child.getNextSibling()) {
			child.setLayoutStateInSubtree(state);
		}
	}


	final void applyLayoutStateToChildren(final UpdateLevel state) {
		for (BlockBox child = getFirstChild(); child != null; child = child.getNextSibling()) {
			child.setLayoutState(state);
		}
	}


	/**
	 * Sets the style state <code>state</code> in this box and its subtree of depth
	 * <code>depth</code>.
	 * 
	 * @param state
	 *            The new style state.
	 * @param depth
	 *            The depth of the subtree; values below 2 affect this instance only. <b>May</b> be
	 *            <code>-1</code> for infinite depth.
	 */
	public final void setLayoutStateInSubtree(final UpdateLevel state, int depth) {
		setLayoutState(state);
		// Depth counts levels including this box: -1 reaches all descendants, 2 reaches the
		// children only, and 3 reaches children and grandchildren; 0 and 1 affect this box alone.
		if (depth > 1 || depth == -1) {
			if (depth != -1) {
				depth--;
			}
			for (BlockBox child = getFirstChild(); child != null; child = child.getNextSibling()) {
				child.setLayoutStateInSubtree(state, depth);
			}
		}
	}


	public final void ensureLayoutStateInParent() {
		BlockBox parent = getParent();
		if (parent != null && parent.getLayoutState().isBefore(getLayoutState())) {
			parent.setLayoutState(adjustLayoutState(getLayoutState()));
		}
	}


	private UpdateLevel adjustLayoutState(final UpdateLevel state) {
		// Reads the parent field directly, so it is only called after a parent has been found.
		return isUndividableContainerBox() && !(parent.isViewRoot()) ? UpdateLevel.NEED_LAYOUT : state;
	}


	/**
	 * Returns a {@link TextModel} instance that contains the content of the text
	 * area. The instance is created lazily if it does not exist yet.
	 * 
	 * @see #hasViewCharSequence()
	 * @return Returns a {@link TextModel} instance that contains the content of
	 *         the text area.
	 */
	public TextModel getViewCharSequence() {
		// Every twin of a table cell after the first shares the first twin's text model.
		if (isTableCell() && hasPreviousTwin()) {
			return getFirstTwin().getViewCharSequence();
		}
		else if (isPageFloatAnchor()) {
			// A page float anchor hands out the text model of its float box.
			return ((PageFloatAnchor) this).getFloatBox().getViewCharSequence();
		}
		else {
			if (styleContext == null) {
				// Created lazily on first access and kept until cleared.
				styleContext = getViewRoot().getBoxSequenceProvider().create(this);
			}
			return styleContext;
		}
	}


	/**
	 * Returns <code>true</code> if the {@link TextModel} instance does exist, so a call to
	 * {@link #getViewCharSequence()} will return it immediately without a new creation.
	 * 
	 * @see #getViewCharSequence()
	 * @return Returns <code>true</code> if a {@link TextModel} instance does exist.
	 */
	public boolean hasViewCharSequence() {
		if (isTableCell() && hasPreviousTwin()) {
			return getFirstTwin().hasViewCharSequence();
		}
		else {
			return styleContext != null;
		}
	}


	final void clearViewCharSequence() {
		if (isTableCell() && hasPreviousTwin()) {
			getFirstTwin().clearViewCharSequence();
		}
		else {
			// A box without a parent keeps its sequence; otherwise its own sequence is dropped and
			// the parent's is reset.
			if (getParent() != null) {
				styleContext = null;
				getParent().invalidateViewCharSequence();
			}
		}
	}


	/**
	 * Resets this view character sequence, say if content has changed.
	 */
	public final void invalidateViewCharSequence() {
		if (isTableCell() && hasPreviousTwin()) {
			getFirstTwin().invalidateViewCharSequence();
		}
		else {
			if (styleContext != null) {
				styleContext.reset();
			}
		}
	}


	/**
	 * Detaches this single box from its parent and releases the data it uses. If the parent is
	 * a filler box that would be left without content, the parent is detached as well.
	 * <p>
	 * Does nothing if this box has no parent.
	 */
	public final void detachSingle() {
		BlockBox parent = getParent();
		if (parent != null) {
			// Data is released before any unlinking, and detach2 comes last so the steps above can
			// still reach the parent, inline context and float container.
			releaseAll();
			// A filler parent that would be left empty is detached first, which recurses up
			// through chains of such fillers.
			if (parent.isFillerWithOnlyChild(this)) {
				parent.detachSingle();
			}
			if (isGeneratedNbsp()) {
				BlockBox inlineContext = getInlineFormattingContext();
				if (inlineContext != null) {
					// Removing a generated non-breaking space clears the forced break it stood for
					// in the inline context.
					inlineContext.getInlineFormattingData().setForcedBreak(false);
				}
			}
			if (isPageFloatAnchor()) {
				((PageFloatAnchor) this).getFloatBox().detachSingle();
			}
			if (isPageFloat()) {
				((PageFloat) this).getContainer().setFloatBox((PageFloat) null);
			}
			detach2();
		}
	}

	/**
	 * Detaches a box with all of its subtree.
	 */
	public final void detachRecursively() {
		// The first child is re-read on each pass, so the loop ends only because every detach
		// removes that child from this box.
		for (BlockBox child = getFirstChild(); child != null; child = getFirstChild()) {
			child.detachRecursively();
		}
		detachSingle();
	}


	private boolean isFillerWithOnlyChild(BlockBox excluded) {
		boolean isDOM = isDOMGeneratedOutsidePseudoElement();
		// Only anonymous boxes that are neither undividable containers nor their content, or
		// DOM-generated boxes outside pseudo elements, count as fillers.
		if (!((isAnonymous() && !isUndividableContainerBox() && !isUndividableContainerContent()) || isDOM)) {
			// only allow filler boxes, DOM-generated boxes
			return false;
		}
		// True with no children as well as with one.
		if (getChildCount() < 2) {
			// no children or a single child
			return true;
		}
		if (isDOM) {
			// iff all children other than the excluded one are generated (->treated as filler)
			for (BlockBox child = getFirstChild(); child != null; child = child.getNextSibling()) {
				if (!(child.isDOMGeneratedContent() || child == excluded)) {
					return false;
				}
			}
			return true;
		}
		// An anonymous filler with two or more children is kept.
		return false;
	}


	public void detach() {
		BlockBox twin = getFirstAnyTwin();
		// The next twin is fetched before detaching, since detaching may unlink the twin chain;
		// the first twin must not be null.
		do {
			BlockBox next = twin.getNextAnyTwin();
			twin.detachSingle();
			twin = next;
		}
		while (twin != null);
	}


	public void logException(Throwable t, String message) {
		if (viewRoot != null) {
			viewRoot.getLog().throwable(t, message);
		}
	}


	/**
	 * Needs viewRoot to be set.
	 */
	public final boolean isInsideLayoutedUndividableContainer(BreakType breakType) {
		return viewRoot.getCSSLayouter().isInsideContainer(getUndividableContainer(breakType));
	}


	public final boolean hasBeenSplitted(BreakType breakType) {
		PageContainerBox undividableContainer = getUndividableContainer(breakType);
		// Split means the undividable container exists but has not been laid out yet; no container
		// gives false.
		return undividableContainer != null && !(viewRoot.getCSSLayouter().isInsideContainer(undividableContainer));
	}


	/**
	 * Returns the (generated) text content associated with this box as the <b>DOM</b> specification does.
	 * 
	 * @return The full text content of all contained text boxes, e.g. for <tt>:before</tt>.
	 */
	public final String getTextContentDOMGeneratedBeforeElement() {
		return getGeneratedTextContent(this, true);
	}


	/**
	 * Returns the text content of the DOM node of this box.
	 * 
	 * @return The text content of the node, or <code>null</code> if this box has no node.
	 */
	public final String getTextContent() {
		if (node != null) {
			return NodeUtils.getTextContent(node);
		}
		return null;
	}


	/**
	 * Returns the (generated) text content associated with this box as the <b>DOM</b> specification does.
	 * 
	 * @return The full text content of all contained text boxes, e.g. for <tt>:after</tt>.
	 */
	public final String getTextContentDOMGeneratedAfterElement() {
		return getGeneratedTextContent(this, false);
	}


	/**
	 * Returns null when no pseudo box yields text, rather than an empty string.
	 */
	private String getGeneratedTextContent(BlockBox oldBox, boolean isBefore) {
		StringBuffer sb = null;
		List<BlockBox> pseudoBoxes = null;

		if (isBefore) {
			pseudoBoxes = oldBox.getBeforeGeneratedBoxes();
		} else {
			pseudoBoxes = oldBox.getAfterGeneratedBoxes();
		}
		if (pseudoBoxes != null) {
			for (int i = 0; i < pseudoBoxes.size(); i++) {
				BlockBox box = pseudoBoxes.get(i);
				if (box.isTextFormattingContext()) {
					if (sb == null) {
						sb = new StringBuffer();
					}
					sb.append(box.getTextData().getLayoutText());
				} else if (box.hasChildren()) {
					// sb may still be null here; the helper creates it when it first finds text.
					sb = appendGeneratedText(box.getFirstChild(), isBefore, sb);
				}
			}
		}
		return sb == null ? null : sb.toString();
	}


	private StringBuffer appendGeneratedText(BlockBox box, boolean isBefore, StringBuffer sb) {
		if (box == null) {
			return sb;
		} else if (box.isTextFormattingContext()) {
			if (sb == null) {
				sb = new StringBuffer();
			}
			while (box != null) {
				if (((isBefore && box.isDOMBeforeGeneratedContent()) || (!isBefore && box.isDOMAfterGeneratedContent())) && box.isTextFormattingContext()) {
					sb.append(box.getTextData().getLayoutText());
				}
				box = box.getNextSibling();
			}
			return sb;
		} else {
			// Otherwise each sibling's subtree is searched, in document order.
			while (box != null) {
				if (box.hasChildren()) {
					sb = appendGeneratedText(box.getFirstChild(), isBefore, sb);
				}
				box = box.getNextSibling();
			}
		}
		return sb;
	}


	/**
	 * Returns whether the bottom margin of this block box view can adjoin a break. The value is
	 * computed once and then cached in the box.
	 *
	 * @return <code>true</code> if the bottom margin can adjoin a break, <code>false</code> if not
	 *         or if this is no block box view
	 */
	public final boolean canMarginBottomAdjoinBreak() {
		if (!isBlockBoxView()) {
			return false;
		}
		BlockBoxView thisBox = (BlockBoxView) this;
		// A null value means not computed yet; the result is stored so later calls skip the
		// computation.
		Boolean val = thisBox.getMarginBottomAdjoins();
		if (val == null) {
			val = thisBox.computeBottomMarginAdjoins();
			thisBox.setMarginBottomAdjoins(val);
		}
		return val;
	}


	@Override
	public String toString() {
		// Printed when the box has no node.
		String s = "null";
		StringBuffer sb = new StringBuffer(SystemUtils.getClassSimpleName(this.getClass()));
		if (isColumnBox()) {
			sb.append("(");
			sb.append(((ColumnBox) this).getColumnIndex());
			sb.append(")");
		}
		if (getNode() != null) {
			// Replace line breaks with single spaces
			s = getNode().toString().replaceAll("[\r\n]+", " ");
		}
		// Content container boxes omit the node part.
		if (!isContentContainerBox()) {
			sb.append(" > ").append(s);
		}
		if (isDOMGeneratedContent()) {
			sb.append(':').append(getPseudoElement().toString());
		}
		sb.append(" [id: ").append(boxId).append(']');
		return sb.toString();
	}

    // Members that stood in view.css.BlockBox, a second name of this class.

    /**
     * An anonymous box reports the node of the nearest ancestor that has one, or null if none
     * does.
     */
    public final Node getNodeOrAnonymousNode() {
        if (node != null) {
            return node;
        } else {
            BlockBox parent = getParent();
            while (parent != null) {
                Node node = parent.getNode();
                if (node != null) {
                    return node;
                }
                parent = parent.getParent();
            }
            return null;
        }
    }

    /**
     * Same walk, but only element nodes count, so a box holding a text node resolves to the
     * nearest element.
     */
    public final Element getElementNode() {
        if (NodeUtils.isElement(node)) {
            return (Element) node;
        } else {
            BlockBox parent = getParent();
            while (parent != null) {
                Node node = parent.getNode();
                if (NodeUtils.isElement(node)) {
                    return (Element) node;
                }
                parent = parent.getParent();
            }
            return null;
        }
    }


    public final Node findAncestorOrSelf(final NodeFilter nodeFilter, final boolean isSelf, boolean stopOnRejection) {
        BlockBox box = isSelf ? this : getParent();
        // Boxes without a node are passed over. FILTER_SKIP keeps climbing. FILTER_REJECT keeps
        // climbing unless stopOnRejection is set, which ends the search with null.
        while (box != null) {
            Node node = box.getNode();
            if (node != null) {
                switch (nodeFilter.acceptNode(node)) {
                    case NodeFilter.FILTER_ACCEPT:
                        return node;
                    case NodeFilter.FILTER_REJECT:
                        if (stopOnRejection) {
                            return null;
                        }
                }

            }
            box = box.getParent();
        }
        return null;
    }

    /**
     * Retrieve the DOM element that causes this content. This can be an
     * list-item for generated list-item numbers, for instance.
     */
    public final Element getGeneratedContentSourceElement() {
        if (isDOMGeneratedContent()) {
            return getElementNode();
        } else {
            return null;
        }
    }

    /**
     * Determine the nodeDepth
     *
     * @return the nodes depth in the DOM tree
     */
    public final int getNodeDepth() {
        // -1 marks "not computed yet". A box with no node and no parent stays at -1 and is
        // computed again on the next call.
        if (cachedIndex < 0) {
            // cache depth in DOM tree, it cannot change
            if (node != null) {
                cachedIndex = NodeUtils.getDepth(node);
            } else if (getParent() != null) {
                // Anonymous boxes get the parent depth
                cachedIndex = getParent().getNodeDepth();
            }
            // A depth of zero or less is replaced by the parent depth plus one when a parent
            // exists. For example, an anonymous box whose parent reports 0 ends up with 1.
            if (cachedIndex <= 0) {
                if (getParent() != null) {
                    // no node asigned get the depth from parent
                    cachedIndex = getParent().getNodeDepth() + 1;
                }
            }
        }
        return cachedIndex;
    }


    public void setNodeMapNextEntry(BlockBox box) {
        setCachedValue(LayoutDataKey.NODE_MAP_NEXT_ENTRY, box);
    }

    public BlockBox getNodeMapNextEntry() {
        return (BlockBox) getCachedValue(LayoutDataKey.NODE_MAP_NEXT_ENTRY);
    }

    public void setNodeMapPreviousEntry(BlockBox box) {
        setCachedValue(LayoutDataKey.NODE_MAP_PREVIOUS_ENTRY, box);
    }

    public BlockBox getNodeMapPreviousEntry() {
        return (BlockBox) getCachedValue(LayoutDataKey.NODE_MAP_PREVIOUS_ENTRY);
    }

    public final BlockBox getNonAnonymousBox() {
        if (!isAnonymous()) {
            return this;
        }
        {
            BlockBox parent = getParent();
            // Returns null when this box and every ancestor are anonymous.
            while (parent != null && parent.isAnonymous()) {
                parent = parent.getParent();
            }
            return parent;
        }
    }

    public final PageBox getPageBox() {
        // Null in continuous media, and also when no page ancestor exists.
        if ((viewRoot != null) && viewRoot.pagedMedia) {
            BlockBox box = this;
            while (box != null && !box.isPageBox()) {
                box = box.getParent();
            }
            return (PageBox) box;
        } else {
            return null;
        }
    }

    /**
     * @return The specified element's ContinuousBox, or <code>null</code> if
     * paged media or not attached to a continuous box.
     */
    public final ContinuousBoxView getContinuousBox() {
        // Requires an attached view root. In continuous media the view root's first child is taken
        // as the continuous box.
        if (!viewRoot.isPagedMedia()) {
            return (ContinuousBoxView) viewRoot.getFirstChild();
        } else {
            return null;
        }
    }

    /**
     * @return The specified element's RegionFlowContent
     * or null if not applicable to this element.
     * */
    public final RegionFlowContent getRegionFlowContentBox() {
        return findRegionFlowContentBox(true);
    }

        /**
     * @return The specified element's containing view's RegionFlowContent
     * or null if not applicable to this element.
     * */
    public final RegionFlowContent getContainingRegionFlowContentBox() {
        return findRegionFlowContentBox(false);
    }

    private RegionFlowContent findRegionFlowContentBox(boolean acceptSelf) {
        // Always null when the view root has no regions. acceptSelf lets this box itself qualify;
        // otherwise the search starts at the parent.
        if ((viewRoot != null) && viewRoot.hasRegions()) {
            if (acceptSelf && isRegionFlowContentBox()) {
                return (RegionFlowContent) this;
            } else {
                BlockBox box = getParent();
                while ((box != null) && !box.isRegionFlowContentBox()) {
                    box = box.getParent();
                }
                return (RegionFlowContent) box;
            }
        } else {
            return null;
        }
    }

    /**
     * @return The specified element's ColumnBox, or <code>null</code> if
     * not attached to a view root or not inside a column box.
     */
    public final ColumnBox getColumnBox() {
        return findColumnBox(true);
    }

    /**
     * @return The specified element's containing view's ColumnBox, or 
     * <code>null</code> if
     * not attached to a view root or not inside a column box.
     * */
    public final ColumnBox getContainingColumnBox() {
       return findColumnBox(false);
    }

    /**
     * acceptSelf lets this box itself qualify; otherwise the search starts at the parent. Null
     * when no column box is found.
     */
    private ColumnBox findColumnBox(boolean acceptSelf)  {
        if (viewRoot == null) {
            return null;
        } else {
            if (acceptSelf && isColumnBox()){
                return (ColumnBox) this;
            } else {
                BlockBox box = getParent();
                while ((box != null) && !box.isColumnBox()) {
                    box = box.getParent();
                }
                return (ColumnBox) box;
            }
        }
    }

    /**
     * @return The undividable container, <code>null</code> if not attached to
     * a view root.
     */
    public final PageContainerBox getNextUndividableContainer() {
        // Also null when neither this box nor any ancestor is an undividable container.
        if (viewRoot == null) {
            return null;
        } else if (isUndividableContainerBox()) {
            return (PageContainerBox) this;
        } else {
            BlockBox box = getParent();
            while ((box != null) && !box.isUndividableContainerBox()) {
                box = box.getParent();
            }
            return (PageContainerBox) box;
        }
    }

    /**
     * @return The undividable container, <code>null</code> if no container
     * of this type can be found
     */
    public final PageContainerBox getUndividableContainer(
            PageContainerBox.BreakType breakType) {
        // Each break type maps to the matching container lookup; an unhandled type yields null.
        switch (breakType) {
            case NEXT:
                return getNextUndividableContainer();
            case PAGE:
                return getPageBox();
            case CONTINUOUS:
                return getContinuousBox();
            case COLUMN:
                return getColumnBox();
            case REGION_FLOW_CONTENT:
                return getRegionFlowContentBox();
            default:
                return null;
        }
    }


    /**
     * Set the affected styles of all ancestor nodes for styel sharing
     * optimization.
     *
     * @param styleRange an array with the style ranges that were checked at
     *                   the descendants of this node.
     */
    public final void setStyleRangeRelations(short[] styleRange) {
        pendingStates = styleRange;
    }

    /**
     * Retrieve the current affected styles for this node properties of all
     * ancestor nodes.
     *
     * @return an array with the style range relations or <code>null</code>.
     */
    public final short[] getStyleRangeRelations() {
        return pendingStates;
    }

    /**
     * Determine if style must be updated for the box and all of its decendents.
     *
     * @return <code>true</code> if the style must be updated.
     */
    public final boolean needsStyle() {
        return getLayoutState() == UpdateLevel.NEED_STYLE;
    }

    /**
     * Update the style of this box and its descendants, if needed.
     */
    public final void updateStyle() {
        if (needsStyle()) {
            // ensure that the true root of current style subtree is updated
            // as well
            BlockBox updateRoot = this;
            // For boundary boxes (anonymous, captioned content, page margin, footnote area) the
            // walk climbs while the parent still needs style. The recursion then starts at the
            // topmost pending ancestor, and this box is restyled as part of it.
            while (updateRoot.isStyleCascadeBoundary() &&
                    updateRoot.getParent() != null &&
                    updateRoot.getParent().needsStyle()) {
                updateRoot = updateRoot.getParent();
            }
            updateRoot.updateStyleRecursive();
        }
    }

    private boolean isStyleCascadeBoundary() {
        return isAnonymous() || isCaptionedContent() || isPageMarginBox() ||
                isFootnoteArea();
    }

    /**
     * Order matters. Fonts and the computed style are dropped before updateBoxStyle resolves them
     * again. Dependent data is rebuilt, and the box is registered and marked as styled, before any
     * child is visited.
     */
    private void updateStyleRecursive() {
        // reset fonts
        getFontData().reset();

        // change computed style to null so it gets refreshed
        clearComputedStyle();

        // Content needs to be zero per default, since it is depending on
        // content or styles...
        resetContentSize();

        // set the style information in the box, override when needed
        updateBoxStyle();

        // Update dependent data before the recursion into the children.
        updateLayoutDependentData();

        // save start bfc border
        saveBoxDecorationBottom(false);

        // register the node in the style coherence manager and / or box list
        viewRoot.getStyleRangeManager().applyStyles(this);
        // The view root is registered with the style range manager but kept out of the box list.
        if (!isViewRoot()) {
            // add this box to the box-list in the viewroot
            viewRoot.getBoxListManager().updateMembership(this);
        }

        // mark that style is updated
        decreaseLayoutState(UpdateLevel.NEED_LAYOUT);

        // now update style data recursively beginning from the children
        BlockBox child = getFirstChild();
        while (child != null) {
            // Children that are already styled are skipped together with their whole subtree.
            if (child.needsStyle()) {
                child.updateStyleRecursive();
            }
            child = child.getNextSibling();
        }

        // Initialize the table structure
        if (isTable()) {
            TableBox tableBox = (TableBox) this;
            if (isFirstTwin()) {
                // master table views invalidate existing collapsed borders
                tableBox.invalidateCollapsedBorders();
            } else {
                // slave views update the collapsed borders
                tableBox.registerCollapsedBorders();
            }
            tableBox.applyBorderModel();
        }
    }


    /**
     * Sets up the data that depends on the style and formatter (gaps, grid, text metrics, flex
     * flags, columns, replaced data) before the box's sizes are resolved.
     */
    public final void prepareForLayout() {
        updateLayoutDependentData();
    }

    /**
     * An item of a flex or grid container whose left and right offsets are auto is aligned in the
     * container's inline space.
     */
    public final boolean usesContainerInlineSpace() {
        BlockBox parent = getParent();
        return parent != null && (parent.isFlexContainer() || parent.isGridContainer())
                && getLeftLength().isUnitTwo() && getRightLength().isUnitTwo();
    }

    /**
     * Block-axis pair of usesContainerInlineSpace (top and bottom offsets auto).
     */
    public final boolean usesContainerBlockSpace() {
        BlockBox parent = getParent();
        return parent != null && (parent.isFlexContainer() || parent.isGridContainer())
                && getTopLength().isUnitTwo() && getBottomLength().isUnitTwo();
    }

    private void updateLayoutDependentData() {
        // Gap and grid data are set up before the branches below.
        updateGapData();
        initGridData();

        if (isTextFormattingContext()) {
            FontResolver fontResolver = getFontData();
            TextStyle textData = getTextData();
            // the container is a text box, so we need to reset text data
            textData.clearText();

            // The font is not dependent on any calculations, so it can be
            // reset now
            // This assures proper styles during layout
            updateContentHeight(fontResolver.getLineBoxHeight());
            // The space and tab sizes can be detected from the font
            textData.setSpaceWidth(fontResolver.getStringWidth(" "));
            textData.setTabWidth(fontResolver.getStringWidth("\t"));

            // Block text elements dynamically generate the contained text
            // for inline layout
            if (isGeneratedTextFormattingContext()) {
                TextHelper.layoutText(this);
                // The text store is emptied again after the generated text has been laid out.
                textData.clearText();
            }
        } else if (isFlexContainer()) {
            getFlexData().loadFlags();
        } else if (isMultiColumnFormattingContext()) {
            getMultiColumnData().apply(this);
        } else if (isReplacedElement()) {
            getOrCreateReplacedElementData().refreshFromStyle();
        }
    }

    /**
     * Determine if this box can manipulated by user input like selection or
     * note creation.
     * @return <code>true</code> if the box is editable.
     */
    public final boolean isEditable() {

        // The checks run in order. Generated content that passes the first block falls through to
        // the block and inline rules below.
        if (isViewRoot()) {
            // Viewroot is always editable
            return true;
        } else if (isGeneratedContent()) {
            // Absolutely positioned generated content is not editable
            if (isAbsolutelyPositioned()) {
                return false;
            } else {
                // test if the container is block level, which disables
                // editability as well
                BlockBox generatingBox = getGeneratingBox();
                if (generatingBox != null && generatingBox.isBlockContainer()) {
                    return false;
                } else if (isDOMROGeneratedContent() &&
                        generatingBox == null) {
                    // read-only generated content without a generating box
                    // is editable
                    return true;
                }
            }
        }

        if (isBlock()) {
            // accept all block boxes, which don't reflect DOM generated
            // pseudo elements
            if (!isAnonymous() || isAnonymousCaptionContainer() ||
                    isFirstLetterPseudoElement()) {
                return true;
            }
        } else if (isInline()) {
            // allow generated content inlines to be selectable
            if (isGeneratedContent() || isAnonymousReplacedElement()) {
                // use parent inline to determine selectable status
                return getParent() != null && getParent().isInline();
            }
        }

        // Test if the content has any selectable text child box
        // not DOM generated content
        return hasEditableContent();
    }

    public final boolean hasEditableContent() {
        // Generated content other than outside pseudo-elements never counts as editable content
        // here.
        if (isGeneratedContent() && !isDOMGeneratedOutsidePseudoElement()) {
            // pseudo elements are handled afterwards
            return false;
        } else if (hasChildren()) {
            // Test if any of the children is editable; otherwise a read-only
            // after box directly followed by a read-only before box counts
            // as editable content
            BlockBox child = getFirstChild();
            // Tracks the children that are neither editable nor outside pseudo-elements. State 0
            // expects a read-only after box, 1 expects a read-only before box, 2 means both were
            // seen in that order, and -1 means the pattern failed and cannot recover. Only the
            // exact sequence ro-after, ro-before yields true; a third such child moves state 2 to
            // -1.
            int rootStartTextState = 0;
            // The do-while relies on hasChildren() meaning the first child is non-null.
            do {
                if (child.isEditable()) {
                    return true;
                } else if (child.isDOMGeneratedOutsidePseudoElement()) {
                    if (child.hasEditableContent()) {
                        return true;
                    } else {
                        // An outside pseudo-element without editable content breaks the
                        // after/before pattern.
                        rootStartTextState = -1;
                    }
                } else {
                    switch (rootStartTextState) {

                        case 0: // expecting a read-only after box
                            if (child.isDOMGeneratedPseudoElement(
                                    FirstLetterSupport.roAfterCombination)) {
                                rootStartTextState = 1;
                            } else {
                                rootStartTextState = -1;
                            }
                            break;
                        case 1: // found the read-only after box, now a read-only before box must follow
                            if (child.isDOMGeneratedPseudoElement(
                                    FirstLetterSupport.roBeforeCombination)) {
                                rootStartTextState = 2;
                            } else {
                                rootStartTextState = -1;
                            }
                            break;
                        default:
                            rootStartTextState = -1;
                    }
                }
                child = child.getNextSibling();
            } while (child != null);
            // Any editable child has already returned true, so here only the read-only
            // after/before pattern counts.
            return rootStartTextState == 2;
        } else if (isAnonymousReplacedElement() || isEmptyFormattingContext()) {
            // Replaced elements or empty formatting contexts without complex
            // content can have no editable content
            return false;
        } else {
            // Everthing else is selectable
            return true;                    
        }
    }

    public final boolean isEmptyCaretBlockElement() {
        if (isBlock() &&
                (!isAnonymous() || isAnonymousCaptionContainer() ||
                        isFirstLetterPseudoElement()) &&
                !isViewRoot() && isInlineFormattingContext() &&
                !isGeneratedContent() && !isShape()) {
            // Applies only to real blocks (or caption containers and first-letter blocks) with an
            // inline formatting context that are not generated or shapes.
            return !hasChildren() || !hasEditableContent();
        } else {
            return false;
        }
    }

    public final boolean isGeneratedContent() {
        return isDOMGeneratedContent() || isPagedGeneratedContent();
    }

    public final boolean isPagedGeneratedContent() {
        if (isPageMarginBox() || isFootnoteArea()) {
            return true;
        } else {
            BlockBox parent = getParent();
            if (parent != null) {
                // A nodeless child of a page margin box also counts as paged generated content.
                return parent.isPageMarginBox() && getNode() == null;
            }
        }
        return false;
    }

    public final boolean isDOMGeneratedContent() {
        return getPseudoElement() != null;
    }

    public final boolean isDOMROGeneratedContent() {
        return isDOMGeneratedPseudoElement(
                FirstLetterSupport.roBeforeCombination) ||
                isDOMGeneratedPseudoElement(
                        FirstLetterSupport.roAfterCombination);
    }


    public final boolean isContinuationMarkerGeneratedContent() {
        return isDOMGeneratedPseudoElement(
                FirstLetterSupport.roBeforeBreakCombination) ||
                isDOMGeneratedPseudoElement(
                        FirstLetterSupport.roAfterBreakCombination);
    }

    public final boolean isContinuationMarkerGeneratedContent(boolean isNext) {
        // isNext selects the after-break marker; otherwise the before-break marker is tested.
        return isNext ?
                isDOMGeneratedPseudoElement(
                        FirstLetterSupport.roAfterBreakCombination) :
                isDOMGeneratedPseudoElement(
                        FirstLetterSupport.roBeforeBreakCombination);
    }

    public final boolean isDOMBeforeGeneratedContent() {
        return isDOMGeneratedBeforePseudoElement() ||
                isDOMGeneratedPseudoElement(
                        FirstLetterSupport.roBeforeCombination) ||
                isDOMGeneratedFootnoteMarkerPseudoElement() ||
                isDOMGeneratedPseudoElement(
                        FirstLetterSupport.firstLetterCombination);
    }

    public final boolean isDOMAfterGeneratedContent() {
        return isDOMGeneratedAfterPseudoElement() ||
                isDOMGeneratedPseudoElement(
                        FirstLetterSupport.roAfterCombination);
    }

    public final boolean isDOMGeneratedBeforePseudoElement() {
        return isDOMGeneratedPseudoElement(
                FirstLetterSupport.beforeCombination);
    }

    public final boolean isFirstLetterPseudoElement() {
        return isDOMGeneratedPseudoElement(
                FirstLetterSupport.firstLetterCombination);
    }

    public final boolean isDOMGeneratedFootnoteMarkerPseudoElement() {
        return isDOMGeneratedPseudoElement(
                FirstLetterSupport.footnoteMarkerCombination);
    }

    public final boolean isDOMGeneratedFootnoteCallPseudoElement() {
        return isDOMGeneratedPseudoElement(
                FirstLetterSupport.footnoteCallCombination);
    }

    public final boolean isDOMGeneratedAfterPseudoElement() {
        return isDOMGeneratedPseudoElement(
                FirstLetterSupport.afterCombination);
    }

    public final boolean isDOMGeneratedPseudoElement(
            PseudoClassCombination pseudoType) {
        PseudoClassCombination pseudo = getPseudoElement();
        // Compared with equals, so any equal combination instance matches, not only the shared
        // constant.
        return pseudo != null && pseudo.equals(pseudoType);
    }

    public final boolean isDOMGeneratedOutsidePseudoElement() {
        PseudoClassCombination pseudo = getPseudoElement();
        return pseudo != null &&
                pseudo.equals(FirstLetterSupport.roOutsideCombination);
    }

    public List<BlockBox> getBeforeGeneratedBoxes() {
        return collectGeneratedBoxes((short) -1);
    }

    public List<BlockBox> getAfterGeneratedBoxes() {
        return collectGeneratedBoxes((short) 1);
    }

    public List<BlockBox> getGeneratedBoxes() {
        return collectGeneratedBoxes((short) 0);
    }

    public List<BlockBox> getOutsideGeneratedBoxes() {
        // The parent must be non-null. The list starts with the outside pseudo-element box,
        // followed by all of its generated-content children, which may include this box. Returns
        // null if the parent is not such a pseudo-element.
        if (getParent().isDOMGeneratedOutsidePseudoElement()) {
            List<BlockBox> contentBoxes = new ArrayList<BlockBox>();
            contentBoxes.add(getParent()); // place content box first
            //then outside  generated content children
            BlockBox child = getParent().getFirstChild();
            while (child != null) {
                if (child.isGeneratedContent()) {
                    contentBoxes.add(child);
                }
                child = child.getNextSibling();
            }
            return contentBoxes;
        } else {
            return null;
        }
    }

    /**
     * isNext selects the side: -1 collects before-generated boxes, 1 collects after-generated
     * boxes, and 0 collects both. Any other value returns null, as do view root, page, continuous,
     * page margin and footnote boxes. The result is never an empty list; null means nothing was
     * found.
     */
    private List<BlockBox> collectGeneratedBoxes(short isNext) {
        if (viewRoot == null || isViewRoot() || isPageBox() ||
                isContinuousBox() || isPageMarginBox() || isFootnoteArea() ||
                isNext < -1 || isNext > 1) {
            return null;
        } else {
            List<BlockBox> boxes = viewRoot.findBoxViews(node);

            // A block with no registered views falls back to the neighbours of its generating box.
            if (boxes == null && isBlock()) {
                // try to find the generated boxes via its element sibling
                boxes = findSiblingGeneratedBoxes(isNext);
            }

            // If neither lookup finds anything, only this box's own children are scanned.
            if (boxes == null) {
                // use the current box only
                boxes = new ArrayList<BlockBox>();
                boxes.add(this);
            }

            if (!boxes.isEmpty()) {
                List<BlockBox> collectedBoxes = new ArrayList<BlockBox>(8);
                {
                    if (isNext < 1) {
                        int str1 = 0;
                        int str2 = 0;
                        // str1 becomes 1 once a connected view (not before/after generated) is
                        // found, and str2 is reset each round. So the loop skips leading generated
                        // entries, collects from each consecutive connected view, and stops at the
                        // first generated entry that follows one.
                        for (int pos = 0;
                             pos < boxes.size() && (str1 == str2);
                             pos++) {
                            str2 = 0;
                            BlockBox baseBox = boxes.get(pos);
                            if (!baseBox.isDOMBeforeGeneratedContent() &&
                                    !baseBox.isDOMAfterGeneratedContent()) {
                                // found a connected box view
                                BlockBox box = baseBox.getFirstChild();
                                // Looks one level into a non-generated anonymous wrapper, because
                                // the generated boxes then sit inside it.
                                if (box != null && box.isAnonymous() &&
                                        !box.isGeneratedContent()) {
                                    // the content is wrapped in an anonymous box
                                    box = box.getFirstChild();
                                }
                                while (box != null &&
                                        box.isDOMBeforeGeneratedContent()) {
                                    collectedBoxes.add(box);
                                    box = box.getNextSibling();
                                }
                                str1 = 1;
                                str2 = 1;
                            }
                            if (!(str1 == str2)) {
                                break;
                            }
                        }
                    }
                    if (isNext > -1) {
                        int str1 = 0;
                        int str2 = 0;
                        // After boxes are found walking backward, so each one is inserted at the
                        // same fixed index behind the before boxes. This restores forward order:
                        // last children A, B are found as B then A and end up as [..before.., A,
                        // B].
                        final int index = collectedBoxes.size();
                        for (int pos = boxes.size() - 1;
                             pos >= 0 && (str1 == str2);
                             pos--) {
                            str2 = 0;
                            BlockBox baseBox = boxes.get(pos);
                            if (!baseBox.isDOMBeforeGeneratedContent() &&
                                    !baseBox.isDOMAfterGeneratedContent()) {
                                // found a connected box view
                                BlockBox box = baseBox.getLastChild();
                                if (box != null && box.isAnonymous() &&
                                        !box.isGeneratedContent()) {
                                    // the content is wrapped in an anonymous box
                                    box = box.getLastChild();
                                }
                                while (box != null &&
                                        box.isDOMAfterGeneratedContent()) {
                                    collectedBoxes.add(index, box);
                                    box = box.getPreviousSibling();
                                }
                                str1 = 1;
                                str2 = 1;
                            }
                            if (!(str1 == str2)) {
                                break;
                            }
                        }
                    }
                }
                return collectedBoxes.isEmpty() ? null : collectedBoxes;
            } else {
                return null;
            }
        }
    }

    /**
     * Find the generator container of generated content.
     */
    public final BlockBox getGeneratingBox() {
        // Only DOM generated content has a source element, so for every other box this returns
        // null.
        Element sourceElement = getGeneratedContentSourceElement();
        if (sourceElement != null) {
            List<BlockBox> boxes = viewRoot.findBoxViews(sourceElement);
            if (boxes != null) {
                // any box that is not generated will contain the content
                for (int i = 0; i < boxes.size(); i++) {
                    BlockBox generatorCandidate = boxes.get(i);
                    if (!generatorCandidate.isDOMGeneratedContent() &&
                            !generatorCandidate.isAnonymousCaptionContainer()) {
                        // always use the first view
                        return generatorCandidate.getFirstAnyTwin();
                    }
                }
            }
        }
        // no generating box found
        return null;
    }

    /**
     * side uses the same convention as collectGeneratedBoxes. Only boxes directly next to the
     * generating box, whose element equals this box's node, are gathered; the first mismatch ends
     * that direction.
     */
    private List<BlockBox> findSiblingGeneratedBoxes(short side) {
        BlockBox generatingBox = getGeneratingBox();
        if (generatingBox != null) {
            List<BlockBox> boxes = new ArrayList<BlockBox>();
            // find preceeding boxes of the same element
            if (side < 1) {
                BlockBox contentBox = generatingBox.getPreviousSibling();
                while (contentBox != null &&
                        contentBox.isDOMBeforeGeneratedContent()) {
                    Element element = contentBox.getElementNode();
                    if (element != null && node.equals(element)) {
                        // add the box at the begin to ensure proper
                        // order of connected boxes
                        boxes.add(0, contentBox);
                        contentBox = contentBox.getPreviousSibling();
                    } else {
                        contentBox = null;
                    }
                }
            }
            // find following boxes of the same element
            if (side > -1) {
                BlockBox contentBox = generatingBox.getNextSibling();
                while (contentBox != null &&
                        contentBox.isDOMBeforeGeneratedContent()) {
                    Element element = contentBox.getElementNode();
                    if (element != null && node.equals(element)) {
                        boxes.add(contentBox);
                        contentBox = contentBox.getNextSibling();
                    } else {
                        contentBox = null;
                    }
                }
            }
            return boxes;
        }
        return null;
    }

    /**
     * Retrieve the computed document style for the specified element.
     *
     * @return the <code>CSSStyleDeclaration</code> for the element.
     */
    public final ComputedCSSStyleDeclaration getComputedStyle() {
        // The style is resolved lazily and cached until clearComputedStyle drops it during a style
        // update.
        if (computedStyle == null) {
            this.computedStyle = resolveStyle();
        }
        return computedStyle;
    }

    final void setComputedStyle(ComputedCSSStyleDeclaration computedStyle) {
        this.computedStyle = computedStyle;

        // update cached data

        if (scopeData != null) {
            // Cached scope data is cleared whenever a new style is set, so it is rebuilt against
            // that style.
            scopeData.clear();
        }
    }

    private void clearComputedStyle() {
        this.computedStyle = null;
    }


    public ScopeRegistry getScopeData() {
        // Created on first access and reused afterwards.
        if (scopeData == null) {
            scopeData = new ScopeRegistry(this);
        }
        return scopeData;
    }

    public abstract BoxType getBoxViewType();


    // inline element ?
    public final boolean isInline() {
        return getBoxViewType() == BoxType.INLINE;
    }

    // block element ?
    public final boolean isBlock() {
        // Block level covers floats, both table kinds and content containers, not only BLOCK.
        return getBoxViewType() == BoxType.BLOCK ||
                getBoxViewType() == BoxType.FLOATED ||
                getBoxViewType() == BoxType.TABLE ||
                getBoxViewType() == BoxType.FAST_TABLE ||
                getBoxViewType() == BoxType.CONTENT_CONTAINER;
    }

    public boolean isBlockBoxView() {
        return false;
    }


    // table element ?
    public final boolean isTable() {
        return getBoxViewType() == BoxType.TABLE;
    }

    // table row group ?
    public final boolean isTableRowGroup() {
        return getBoxViewType() == BoxType.TABLE_ROW_GROUP;
    }

    public final boolean isTableHeaderOrFooterGroup() {
        // The type check runs first; the cast relies on every TABLE_ROW_GROUP box being a
        // RowGroupBox.
        return isTableRowGroup() &&
                ((RowGroupBox) this).isHeaderOrFooterGroup();
    }

    // table row ?
    public final boolean isTableRow() {
        return getBoxViewType() == BoxType.TABLE_ROW;
    }

    // table cell ?
    public final boolean isTableCell() {
        return getBoxViewType() == BoxType.TABLE_CELL;
    }

    public final boolean isTableInternal() {
        return isTableCell() || isTableRow() || isTableRowGroup();
    }

    // fast table?
    public final boolean isFastTable() {
        return getBoxViewType() == BoxType.FAST_TABLE;
    }

    public final boolean isFloatedBox() {
        return getBoxViewType() == BoxType.FLOATED;
    }


    public final boolean isFlexLevel() {
        return getBoxViewType() == BoxType.FLEX_ITEM;
    }

    public boolean isFlexItem() {
        return isFlexLevel();
    }

    // grid item ?
    public final boolean isGridLevel() {
        return getBoxViewType() == BoxType.GRID_ITEM;
    }

    public boolean isGridItem() {
        return isGridLevel();
    }

    // view root?
    public final boolean isViewRoot() {
        return getBoxViewType() == BoxType.VIEW_ROOT;
    }

    /**
     * @return <code>true</code> if the box view begins and ends
     *         <em>undividable content</em>.
     */
    public boolean isUndividableContainerBox() {
        return false;
    }

    /**
     * @return <code>true</code> if the box view is first content before an
     *         undividable container box.
     */
    public boolean isUndividableContainerContent() {
        // True only for a nodeless box that is the first non-anonymous child of an undividable
        // container.
        if (node == null && getParent() != null &&
                getParent().isUndividableContainerBox()) {
            return
                    ((PageContainerBox) getParent()).getFirstNonAnonymousChild() ==
                            this;
        } else {
            return false;
        }
    }

    // page view ?
    public final boolean isPageBox() {
        return getBoxViewType() == BoxType.PAGE;
    }

    // continuous box?
    public final boolean isContinuousBox() {
        return getBoxViewType() == BoxType.CONTINUOUS;
    }

    // column box (used for multi columns)
    public final boolean isColumnBox() {
        return getBoxViewType() == BoxType.COLUMN;
    }

    //region
    public final boolean isRegionFlowContentBox() {
        return getBoxViewType() == BoxType.REGION_FLOW_CONTENT;
    }

    // content container box
    public final boolean isContentContainerBox() {
        return getBoxViewType() == BoxType.CONTENT_CONTAINER;
    }

    // page margin box
    public final void setMarker(boolean marker) {
        setFlagValue(BoxFlag.IS_MARKER, marker);
    }

    public final boolean isMarker() {
        return hasFlag(BoxFlag.IS_MARKER);
    }

    public final boolean isPageMarginBox() {
        return getBoxViewType() == BoxType.PAGE_MARGIN;
    }

} // class BlockBox
