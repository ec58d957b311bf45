/*
 * Decides how a box's CSS content value is laid out. create returns null when there is nothing to
 * show; otherwise it splits the value into items and picks a WrapKind from the box's display and
 * the item count. Splitting keeps each url, gradient or leader() item on its own and merges every
 * run of other items into one re-parsed content value. The items therefore come out in source
 * order, with text runs fused.
 */
package com.dallator.xml.core.view.layout;

import com.dallator.css.CssFunction;
import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.css.dom.declarations.ValueFactoryImpl;
import com.dallator.xml.core.view.liststyle.ListItemLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Splits the content value of a box into items and determines how they are wrapped.
 */
public final class ContentWrapper {
    
    public static enum WrapKind {
        FLEX_WRAPPED,   // display: flex or inline-flex
        GRID_WRAPPED,   // display: grid or inline-grid
        MISC_WRAPPED,   // any other display type
        INLINE_SELF;    // a single content item of an inline box that is not inline-block
    }
    
    private final WrapKind kind;
    /**
     * Returned by getItems as is, without a copy. It always holds at least one element, since
     * splitItems yields one or more.
     */
    private final ComputedValue[] items;
    
    private ContentWrapper(WrapKind kind, ComputedValue[] items) {
        this.kind = Objects.requireNonNull(kind);
        this.items = Objects.requireNonNull(items);
    }
    
    public WrapKind getKind() {
        return kind;
    }
    
    public ComputedValue[] getItems() {
        return items;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.getClass().getSimpleName());
        sb.append(Arrays.toString(getItems()));
        return sb.toString();
    }
    
    public static boolean isWrappable(LayoutBox node) {
        // Returns true for boxes with any pseudo-class, page margin boxes and footnote areas, and
        // false for null. create does not consult this test.
        return (node != null) ? (node.hasAnyPseudoClass() || node.isPageMargin() || node.isFootnoteArea()) : false;
    }
    
    public static ContentWrapper create(LayoutBox node) {
        if (node == null) {
            return null;
        }
        ComputedValue contentValue = node.getCssValue(CssProperty.CONTENT);
        CssKeyword ident = contentValue.getIdentValue();
        // A content of none produces no wrapper before display is even looked at.
        if (ident == CssKeyword.NONE) {
            return null;
        }
        final CssKeyword display;
        // Page margin boxes always count as inline and footnote areas as block, whatever their
        // display property says. Other boxes fall back to inline when display has no keyword.
        if (node.isPageMargin()) {
            display = CssKeyword.INLINE;
        }
        else if (node.isFootnoteArea()) {
            display = CssKeyword.BLOCK;
        }
        else {
            display = node.getCssValue(CssProperty.RO_DISPLAY).getIdentValue(CssKeyword.INLINE);
        }
        if (display == CssKeyword.NONE) {
            return null;
        }
        // For a marker with content normal, the marker value from ListItemLayout replaces the
        // content when it is non-null. Otherwise the normal value itself is split.
        if ((ident == CssKeyword.NORMAL) && node.isMarkerRoot()) {
            ListItemLayout markerManager = node.getLayoutContext().getListItemLayout();
            ComputedValue markerContent = markerManager.computeMarkerValue(node.getElement());
            if (markerContent != null) {
                contentValue = markerContent;
            }
        }
        ValueFactoryImpl valueFactory = node.getLayoutContext().getSettings();
        ComputedValue[] items = splitItems(contentValue, valueFactory);
        // Flex and grid are tested before the item count, so even a single item in a flex or grid
        // box is FLEX_WRAPPED or GRID_WRAPPED. INLINE_SELF needs exactly one item, an inline box
        // and a display other than inline-block.
        if ((display == CssKeyword.FLEX) || (display == CssKeyword.INLINE_FLEX)) {
            return new ContentWrapper(WrapKind.FLEX_WRAPPED, items);
        }
        else if ((display == CssKeyword.GRID) || (display == CssKeyword.INLINE_GRID)) {
            return new ContentWrapper(WrapKind.GRID_WRAPPED, items);
        }
        else if ((items.length == 1) && node.isInline() && (display != CssKeyword.INLINE_BLOCK)) {
            return new ContentWrapper(WrapKind.INLINE_SELF, items);
        }
        else {
            return new ContentWrapper(WrapKind.MISC_WRAPPED, items);
        }
    }
    
    private static ComputedValue[] splitItems(ComputedValue contentValue, ValueFactoryImpl valueFactory) {
        final int count = contentValue.getItemCount();
        // Zero or one item returns the whole value, untouched, as the single element.
        if (count <= 1) {
            return new ComputedValue[]{ contentValue };
        }
        int textStart = 0;
        int textEnd = 0;
        List<ComputedValue> values = new ArrayList<>();
        while (textEnd < count) {
            ComputedValue item = contentValue.getItemAt(textEnd);
            // Example: text A, url(x), text B, text C gives three items. A is re-parsed on its
            // own, url(x) stays unchanged, and B and C are joined with spaces and parsed as one
            // value.
            if (isReplacedItem(item)) {
                if (textEnd > textStart) {
                    StringBuilder textBuffer = new StringBuilder();
                    for (int i = textStart; i < textEnd; i++) {
                        // Each item is appended in its toString form followed by a space, and the
                        // joined text is parsed again as a content value. The run thus becomes one
                        // new value rather than the original items.
                        textBuffer.append(contentValue.getItemAt(i));
                        textBuffer.append(" ");
                    }
                    values.add(valueFactory.parseValue(textBuffer.toString(), CssProperty.CONTENT));
                }
                values.add(item);
                textEnd++;
                textStart = textEnd;
            }
            else {
                textEnd++;
            }
        }
        // Flushes the text after the last replaced item, or the whole value when no item is
        // replaced.
        if (textEnd > textStart) {
            StringBuilder textBuffer = new StringBuilder();
            for (int i = textStart; i < textEnd; i++) {
                textBuffer.append(contentValue.getItemAt(i));
                textBuffer.append(" ");
            }
            values.add(valueFactory.parseValue(textBuffer.toString(), CssProperty.CONTENT));
        }
        return values.toArray(new ComputedValue[values.size()]);
    }
    
    private static boolean isReplacedItem(ComputedValue item) {
        // Only url values, gradients and leader() stand alone as items.
        return item.isURI() || item.isGradient() || item.isFunction(CssFunction.LEADER);
    }
    
}
