/*
 * Answers script reads of an element's computed style as CSS text. Lengths, offsets, column and
 * grid values come from the element's layout box when the view has a valid layout; everything else
 * is serialized from the resolved values held in the cascaded style. getPropertyValue maps a name
 * to a property, and resolvePropertyValue decides whether layout is needed and swaps logical
 * properties for physical ones. It tries box-based answers first and falls back to
 * serializeProperty, which writes through a lazily built serializer that prints lengths in px and
 * colors through the view's formatter. Every mutator throws a read-only DOMException.
 */
package com.dallator.xml.core.bom;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.CssUnit;
import com.dallator.css.PropertyAliases;
import com.dallator.css.dom.CssValueExt;
import com.dallator.css.dom.SourceInfo;
import com.dallator.css.dom.declarations.CascadedStyle;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.css.dom.declarations.DeclaredValue;
import com.dallator.css.dom.shorthand.ShorthandRegistry;
import com.dallator.css.properties.CssPropertyValidator;
import com.dallator.css.serializer.StyleSerializer;
import com.dallator.util.TextUtils;
import com.dallator.util.css.CssValues;
import com.dallator.w3c.dom.css.CSSRule;
import com.dallator.w3c.dom.css.CSSStyleDeclaration;
import com.dallator.w3c.dom.css.CSSValue;
import com.dallator.xml.core.bom.script.JsToolkit;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;
import com.dallator.xml.core.bom.script.annotations.JSName;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.view.grid.GridLayout3;
import com.dallator.xml.core.view.inline.TextHelper;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.LengthValue;
import com.dallator.xml.core.view.layout.ViewRoot;

import java.util.EnumMap;
import java.util.EnumSet;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

/**
 * Read-only computed style. Returns values for some properties directly from the associated layout box
 * when layout is available, and falls back to the stored computed styles otherwise.
 * <p>
 * Does not allow style modification.
 */

@JSName(name = "CSSStyleDeclaration")
public class ResolvedComputedStyle implements CSSStyleDeclaration {
    /**
     * Element whose box is looked up in the view when no box was given at construction.
     */
    private final Element element;
    /**
     * Source of cascaded, resolved and custom values, read for every answer that does not come
     * from layout.
     */
    private final CascadedStyle styleSource;
    private final ViewRoot view;
    /**
     * Box fixed at construction and used in preference to a view lookup; null when the
     * three-argument constructor is used.
     */
    private final LayoutBox layoutBox;

    /**
     * Properties whose computed value may be a list of items; serializeProperty joins their items
     * itself and drops repeats of the same text.
     */
    private static final EnumSet<CssProperty> listProperties = createListProperties();
    /**
     * Properties whose answer may need layout. Only for these does resolvePropertyValue fetch a
     * box, so any property absent here is answered from stored values alone.
     */
    private static final EnumSet<CssProperty> layoutDependentProperties = EnumSet.of(
            CssProperty.BOTTOM,
            CssProperty.BREAK_INSIDE,
            CssProperty.COLUMN_COUNT,
            CssProperty.COLUMN_WIDTH,
            CssProperty.GRID,
            CssProperty.GRID_AREA,
            CssProperty.GRID_AUTO_FLOW,
            CssProperty.GRID_COLUMN,
            CssProperty.GRID_COLUMN_END,
            CssProperty.GRID_COLUMN_START,
            CssProperty.GRID_ROW,
            CssProperty.GRID_ROW_END,
            CssProperty.GRID_ROW_START,
            CssProperty.GRID_TEMPLATE,
            CssProperty.GRID_TEMPLATE_AREAS,
            CssProperty.GRID_TEMPLATE_COLUMNS,
            CssProperty.GRID_TEMPLATE_ROWS,
            CssProperty.HEIGHT,
            CssProperty.LEFT,
            CssProperty.LINE_HEIGHT,
            CssProperty.MARGIN_BOTTOM,
            CssProperty.MARGIN_LEFT,
            CssProperty.MARGIN_RIGHT,
            CssProperty.MARGIN_TOP,
            CssProperty.MIN_HEIGHT,
            CssProperty.MIN_WIDTH,
            CssProperty.PADDING_BOTTOM,
            CssProperty.PADDING_LEFT,
            CssProperty.PADDING_RIGHT,
            CssProperty.PADDING_TOP,
            CssProperty.RIGHT,
            CssProperty.TOP,
            CssProperty.WIDTH
    );

    static {
        // The validator's inline-axis properties join the fixed list once, when the class loads,
        // adding to the same set instance the lookups use.
        layoutDependentProperties.addAll(CssPropertyValidator.getInlineAxisProperties());
    }

    private static EnumSet<CssProperty> createListProperties() {
        EnumSet<CssProperty> result = EnumSet.noneOf(CssProperty.class);
        result.add(CssProperty.BACKGROUND_REPEAT);
        result.add(CssProperty.BORDER_TOP_LEFT_RADIUS);
        result.add(CssProperty.BORDER_TOP_RIGHT_RADIUS);
        result.add(CssProperty.BORDER_BOTTOM_RIGHT_RADIUS);
        result.add(CssProperty.BORDER_BOTTOM_LEFT_RADIUS);
        result.add(CssProperty.RO_ART_SIZE);
        result.add(CssProperty.RO_CROP_SIZE);
        result.add(CssProperty.RO_MEDIA_SIZE);
        result.add(CssProperty.SIZE);
        result.add(CssProperty.RO_PDF_PAGE_ROTATION);

        return result;
    }

    /**
     * Without a box, layout-dependent reads look up the element's box in the view on each call.
     */
    public ResolvedComputedStyle(ViewRoot view, Element element, CascadedStyle source) {
        this(view, element, null, source);
    }

    public ResolvedComputedStyle(ViewRoot view, Element element, LayoutBox layoutBox, CascadedStyle source) {
        this.view = view;
        this.element = element;
        this.layoutBox = layoutBox;
        this.styleSource = source;
    }

    /**
     * Created on first use by getSerializer and reused afterwards; it depends only on the view.
     */
    private StyleSerializer serializer;

    private StyleSerializer getSerializer() {
        if (serializer == null) {
            serializer = new CssSerializerResolved(view);
        }

        return serializer;
    }

    @Override
    public String getCssText() {
        // Always the empty string; values are available only one property at a time, through
        // getPropertyValue.
        return "";
    }

    @Override
    public String getPropertyValue(String name) {
        // A name the lookup does not know yields null, which resolvePropertyValue treats as a
        // custom property name.
        CssProperty property = PropertyAliases.findProperty(name, false);
        return resolvePropertyValue(property, name);
    }

    public String getPropertyValue(CssProperty property) {
        return resolvePropertyValue(property, property.toString());
    }

    private String resolvePropertyValue(CssProperty property, String name) {
        // A null property means an unknown or custom name: an empty name gives the empty string,
        // and anything else is looked up as a custom value under that name.
        if (property == null) {
            if (TextUtils.isEmpty(name)) {
                return "";
            }

            return serializeProperty(property, name);
        }

        LayoutBox box = null;
        boolean requiresLayout = layoutDependentProperties.contains(property);
        if (requiresLayout) {
            // Turns auto update on for the view while checking layout and fetching the box. The
            // call returns the previous setting, which the finally block restores even if the
            // lookup throws.
            boolean isAutoUpdate = JsToolkit.setViewRootAutoUpdate(true, view);
            try {
                // An invalid layout leaves box null, so the value comes from stored styles
                // instead.
                if (view.isLayoutValid()) {
                    box = this.layoutBox != null ? this.layoutBox : view.getBox(element);
                }
            } finally {
                JsToolkit.setViewRootAutoUpdate(isAutoUpdate, view);
            }
        }


        // Logical properties are swapped for their physical counterpart only when a box exists,
        // passing whether the box is right-to-left.
        property = resolveProperty(property, box);
        if (!CssPropertyValidator.isShorthand(property)) {
            if (box != null) {
                switch (property) {
                    case LINE_HEIGHT:
                        // Line height is taken from the text helper's measure of the box, not from
                        // the stored value.
                        return pixelsToString(TextHelper.lineHeight(box));
                    case HEIGHT:
                        // With border-box sizing, the box's margin-box height is reported as it
                        // is.
                        if (box.isBoxSizingBorderBox()) {
                            return pixelsToString(box.getMarginBoxHeight());
                        }
                        // No border-box sizing applied, compute size should not include padding
                        return pixelsToString(box.getPaddedHeight() - box.getPaddingTop() - box.getPaddingBottom());
                    case WIDTH:
                        if (box.isBoxSizingBorderBox()) {
                            return pixelsToString(box.getMarginBoxWidth());
                        }
                        // No border-box sizing applied, compute size should not include padding
                        return pixelsToString(box.getPaddedWidth() - box.getPaddingLeft() - box.getPaddingRight());
                    case MARGIN_BOTTOM:
                    case MARGIN_LEFT:
                    case MARGIN_RIGHT:
                    case MARGIN_TOP:
                        // Margins are read from the stored value and resolved by lengthToString,
                        // so percentages become pixels against the box's bounds width.
                        return getLengthString(property, box);
                    case PADDING_BOTTOM:
                        return pixelsToString(box.getPaddingBottom());
                    case PADDING_LEFT:
                        return pixelsToString(box.getPaddingLeft());
                    case PADDING_RIGHT:
                        return pixelsToString(box.getPaddingRight());
                    case PADDING_TOP:
                        return pixelsToString(box.getPaddingTop());
                    case COLUMN_COUNT:
                        // A single-column box reports auto instead of a number.
                        return box.isSingleColumn()? CssKeyword.AUTO.toString() : String.valueOf(box.getColumnCount());
                    case COLUMN_WIDTH:
                        LengthValue width = box.getColumnWidth();
                        // No column width on the box means auto; otherwise the same value is
                        // passed both as the length and as its raw number.
                        return width == null ? CssKeyword.AUTO.toString() : columnWidthToString(width, box, width.value);
                    case BREAK_INSIDE:
                        return box.getEffectiveBreakInside().toString();
                    case GRID_TEMPLATE_COLUMNS: {
                        // Grid template values are described from the box's grid data only when
                        // the box is a grid container. Otherwise break leaves the switch and the
                        // stored value is serialized.
                        GridLayout3 grid = getGridContainer(box);
                        if (grid != null) {
                            return grid.describeHorizontal();
                        }
                        break;
                    }
                    case GRID_TEMPLATE_ROWS: {
                        GridLayout3 grid = getGridContainer(box);
                        if (grid != null) {
                            return grid.describeVertical();
                        }
                        break;
                    }
                    case GRID_TEMPLATE_AREAS: {
                        GridLayout3 grid = getGridContainer(box);
                        if (grid != null) {
                            return grid.describeTemplate();
                        }
                        break;
                    }
                    case GRID_AUTO_FLOW: {
                        GridLayout3 grid = getGridContainer(box);
                        if (grid != null) {
                            return grid.describeFlow();
                        }
                        break;
                    }
                    case GRID_COLUMN_START:
                        // Line placements are taken from the view's grid template resolver for
                        // this box.
                        return view.getGridTemplateResolver().columnStart(box);
                    case GRID_COLUMN_END:
                        return view.getGridTemplateResolver().columnEnd(box);
                    case GRID_ROW_START:
                        return view.getGridTemplateResolver().rowStart(box);
                    case GRID_ROW_END:
                        return view.getGridTemplateResolver().rowEnd(box);
                }
                // Offsets come from layout only for positioned boxes; for any other box they fall
                // through to the stored value.
                if (box.isPositioned()) {
                    switch (property) {
                        case BOTTOM:
                            return getSideString(property, box, Side.BOTTOM);
                        case LEFT:
                            return getSideString(property, box, Side.LEFT);
                        case RIGHT:
                            return getSideString(property, box, Side.RIGHT);
                        case TOP:
                            return getSideString(property, box, Side.TOP);
                    }
                }
            } else {
                // Without a usable layout, min-width and min-height report auto as 0px; any other
                // stored value falls through to serialization.
                switch (property) {
                    case MIN_WIDTH:
                    case MIN_HEIGHT:
                        String result = autoToZero(property);
                        if (result != null) {
                            return result;
                        }
                }
            }
        } else {
            // Shorthands are answered by getGridValue, and a null result falls back to serializing
            // the stored value.
            String result = getGridValue(property, box);
            if (result != null) {
                return result;
            }
        }

        // Reached for every case that layout did not answer, including grid cases whose box is not
        // a grid container.
        return serializeProperty(property, property.toString());
    }
    
    @Override
    public String getPropertyPriority(String name) {
        return "";
    }

    @HideFromJs
    public SourceInfo getSourceInfo(String name) {
        // Looks up the cascaded declaration by name; the result is null when no declaration set
        // it.
        DeclaredValue value = styleSource.findCascadedValue(name);
        return value != null ? value.getSourceInfo() : null;
    }

    @Override
    public int getLength() {
        // The list is built on first use from the validator's longhand set and then kept; its
        // order is that set's iteration order.
        if (propertyList == null) {
            loadPropertyNames();
        }
        return propertyList.length;
    }


    private CssProperty[] propertyList = null;

    @Override
    public String item(int index) {
        CssProperty property = itemProperty(index);
        return property != null ? property.toString() : "";
    }

    @HideFromJs
    public CssProperty itemProperty(int index) {
        // Out-of-range indexes, including negative ones, give null, which item turns into the
        // empty string.
        if (index >= 0 && index < getLength()) {
            return propertyList[index];
        }

        return null;
    }

    
    @Override
    public CSSRule getParentRule() {
        // No support in 'resolved' declaration
        return null;
    }


    private void loadPropertyNames() {
        java.util.Set<CssProperty> names = CssPropertyValidator.getLonghandProperties();
        propertyList = names.toArray(new CssProperty[names.size()]);
    }

    private String serializeProperty(CssProperty property, String name) {
        // Known properties read the resolved value and unknown ones read the custom value stored
        // under the raw name; no value gives the empty string.
        ComputedValue value = property != null ? styleSource.getResolvedValue(property) : styleSource.getCustomValue(name);
        if (value != null) {
            // List properties are joined item by item here; any other value, list or not, is
            // serialized in one call.
            if (property != null && listProperties.contains(property) && value.isValueList()) {
                StringBuilder result = new StringBuilder();

                String previous = null;
                boolean lastWasOperation = false;
                for (int i = 0; i < value.getItemCount(); i++) {
                    ComputedValue item = value.getItemAt(i);
                    String s = getSerializer().serializeValue(item, null, property).toString();

                    // Skip an item that serializes the same as the previous one
                    if(previous == null || !previous.equals(s)) {
                        // previous changes only when an item is written, so the comparison is
                        // always with the last written text: 10px 10px 10px writes 10px once.
                        previous = s;
                        // An item without an operator gets a leading space unless it is the first
                        // item or the item before it carried an operator. An item with an operator
                        // is written right after the previous text and also suppresses the space
                        // before the next item; x then y, both without operators, give "x y".
                        if (item.getOperator() == null) {
                            if (i > 0 && !lastWasOperation) {
                                result.append(" ");
                            }
                            lastWasOperation = false;
                        } else {
                            lastWasOperation = true;
                        }

                        result.append(s);
                    }
                }
                return result.toString();
            }

            return getSerializer().serializeValue(value, null, property).toString();
        }

        return "";
    }

    private final String getGridValue(CssProperty property, LayoutBox box) {
        EnumMap<CssProperty, String> partValues = new EnumMap<CssProperty, String>(CssProperty.class);
        // grid and grid-template are described from the box's grid data when the box is a grid
        // container; grid also passes the serialized auto rows and auto columns.
        switch (property) {
            case GRID: {
                GridLayout3 grid = getGridContainer(box);
                if (grid != null) {
                    return grid.describe(getGridAutoRows(), getGridAutoColumns());
                }
                break;
            }
            case GRID_TEMPLATE: {
                GridLayout3 grid = getGridContainer(box);
                if (grid != null) {
                    return grid.describeLayout();
                }
                break;
            }
            case GRID_AREA:
                // grid-area, grid-column and grid-row are taken from the view's grid template
                // resolver for the box.
                return view.getGridTemplateResolver().gridPlacementText(box);
            case GRID_COLUMN:
                return view.getGridTemplateResolver().columnLineRange(box);
            case GRID_ROW:
                return view.getGridTemplateResolver().rowLineRange(box);
        }
        if (!partValues.isEmpty()) {
            // Got some sub-values
            return ShorthandRegistry.shorthandValueFrom(property, null, partValues);
        }
        // Any other shorthand is produced by ShorthandRegistry, given this declaration.
        return ShorthandRegistry.shorthandValue(property, this);
    }

    private String getGridAutoRows() {
        // Serialized from the stored value, not from layout.
        return serializeProperty(CssProperty.GRID_AUTO_ROWS, CssProperty.GRID_AUTO_ROWS.toString());
    }

    private String getGridAutoColumns() {
        return serializeProperty(CssProperty.GRID_AUTO_COLUMNS, CssProperty.GRID_AUTO_COLUMNS.toString());
    }

    private final static CssProperty resolveProperty(CssProperty property, LayoutBox box) {
        if (property == null) {
            return null;
        }

        // Without a box there is no direction, so logical properties stay as they are.
        if (box != null && CssPropertyValidator.isLogicalProperty(property)) {
            return CssPropertyValidator.getLogicalCounterpart(property, !box.isDirectionLtr());
        }

        return property;
    }


    /**
     * Shared by all mutators; it always throws NO_MODIFICATION_ALLOWED_ERR.
     */
    private final static void throwReadOnly() throws DOMException {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Computed styles are read-only.");
    }

    /**
     * Serializer used for all output here. It prints absolute lengths as px at the view's DPI,
     * angles as deg, resolutions as dppx and colors through the view's color formatter, and leaves
     * anything else to StyleSerializer.
     */
    private static class CssSerializerResolved extends StyleSerializer {
        private final ViewRoot view;

        public CssSerializerResolved(ViewRoot view) {
            this.view = view;
        }

        @Override
        protected boolean appendSpecialValue(CssValueExt value, StringBuilder buffer) {
            // Colors are written with the view's formatter and reported as handled by returning
            // true; other values return false with nothing written.
            if (value.isColor()) {
                buffer.append(view.getColorContext().getFormatter().toCssString(value, view));
                return true;
            }

            return false;
        }

        @Override
        protected void appendValue(CssValueExt value, StringBuilder buffer, boolean forceUnit) {
            if (value.isAbsoluteLength()) {
                String length = CssValues.formatFloat(value.getFloatValue(CssUnit.PX, view.getDpi()));
                // A zero length is written bare unless forceUnit asks for the unit: 0 stays 0, but
                // with forceUnit it becomes 0px.
                if ("0".equals(length) && !forceUnit) {
                    buffer.append(length);
                } else {
                    buffer.append(length);
                    buffer.append("px");
                }
            } else if (value.isColor()) {
                buffer.append(view.getColorContext().getFormatter().toCssString(value, view));
            } else if (value.isAngle()) {
                buffer.append(CssValues.formatFloat(value.getFloatValue(CssUnit.DEG)));
                buffer.append("deg");
            } else if (value.isResolution()) {
                buffer.append(CssValues.formatFloat(value.getFloatValue(CssUnit.DPPX)));
                buffer.append("dppx");
            } else {
                super.appendValue(value, buffer, forceUnit);
            }
        }
    }

    private String pixelsToString(float value) {
        // Converts a layout measure to pixels through the view and appends px; every layout-based
        // answer ends here.
        return CssValues.formatFloat(view.toPixels(value)) + "px";
    }
    
    private String lengthToString(ComputedValue cssValue, LayoutBox layoutBox) {
        // Percentages are resolved against the width of the box's own bounds: 10% of a box 300
        // wide gives 30 before conversion. Without a box the percentage is echoed, as 10%.
        if (cssValue.isPercentage()) {
            if (layoutBox != null) {
                float fraction = cssValue.getFloatValue(CssUnit.PERCENTAGE) / 100.0f;
                FloatRect border = layoutBox.getBounds2();
                float percent = (float) border.getWidth() * fraction;
                return pixelsToString(percent);
            }

            return CssValues.formatFloat(cssValue.getFloatValue(CssUnit.PERCENTAGE)) + "%";
        } else if (cssValue.isAbsoluteLength()) {
            // Absolute lengths convert at the DPI of the box's layout context; keywords and other
            // units give 0px.
            return CssValues.formatFloat(cssValue.getFloatValue(CssUnit.PX, layoutBox.getLayoutContext().getDpi())) + "px";
        }

        return "0px";
    }


    private String columnWidthToString(LengthValue cssValue, LayoutBox layoutBox, float width) {
        // Percent-like column widths hold a fraction, so 0.25 of a box 400 wide gives 100, and
        // without a box prints as 25%. Other widths use the passed number as a layout measure;
        // auto gives 0px.
        if (cssValue != null && !cssValue.isAuto()) {
            if (cssValue.isPercentLike()) {
                if (layoutBox != null) {
                    FloatRect border = layoutBox.getBounds2();
                    float percent = ((float) border.getWidth() * cssValue.value);
                    return pixelsToString(percent);
                }

                return CssValues.formatFloat(cssValue.value * 100) + "%";
            } else {
                return pixelsToString(width);
            }
        }

        return "0px";
    }


    private String getLengthString(CssProperty property, LayoutBox layoutBox) {
        return lengthToString(styleSource.getValue(property), layoutBox);
    }

    private String getSideString(CssProperty property, LayoutBox layoutBox, Side side) {
        // Percent offsets use the bounds width for left and right and the height for top and
        // bottom: left 25% of a box 400 wide gives 100. Other values take the box's own offset for
        // that side.
        ComputedValue cssValue = styleSource.getValue(property);
        if (cssValue.isPercentage()) {
            boolean horizontal = side == Side.LEFT || side == Side.RIGHT;
            float percent = 0;
            FloatRect r = layoutBox.getBounds2();
            percent = horizontal ? r.width : r.height;
            return pixelsToString(percent * (cssValue.getFloatValue(CssUnit.PERCENTAGE) / 100.0f));
        } else {
            float pixels = 0;
            switch (side) {
                case TOP:
                    pixels = layoutBox.getTop();
                    break;
                case RIGHT:
                    pixels = layoutBox.getRight();
                    break;
                case BOTTOM:
                    pixels = layoutBox.getBottom();
                    break;
                case LEFT:
                    pixels = layoutBox.getLeft();
                    break;
            }

            return pixelsToString(pixels);
        }
    }
    
    private enum Side {
        TOP, RIGHT, BOTTOM, LEFT
    }

    private GridLayout3 getGridContainer(LayoutBox box) {
        // Grid data is used only for boxes that are grid containers; the result is null otherwise,
        // including for a null box.
        return box != null && box.isGridContainer() ? box.getGridData() : null;
    }

    private String autoToZero(CssProperty property) {
        ComputedValue cvalue = styleSource.getValue(property);
        // Only the auto keyword maps to 0px; null tells the caller to serialize the stored value.
        CssKeyword value = cvalue.getIdentValue();
        return  value == CssKeyword.AUTO ? "0px" : null;
    }

    @Override
    public void setCssText(String string) throws DOMException {
        // Computed styles are read-only
        throwReadOnly();
    }

    @Override
    @HideFromJs
    public CSSValue getPropertyCSSValue(String name) {
        // Always throws, and the method is also hidden from scripts.
        throw new UnsupportedOperationException("CSSStyleDeclaration.getPropertyCSSValue() is no longer part of specifications or browser implementations");
    }

    @Override
    public String removeProperty(String name) throws DOMException {
        throwReadOnly();
        return null;    // Not reachable
    }

    @Override
    public void setProperty(String name, String value, String priority) throws DOMException {
        // Computed styles are read-only
        throwReadOnly();
    }

}
