/*
 * Enumerates the keys of per-box layout data and precomputes, for each key, a slot and whether it
 * joins the list of grid-flagged keys. The static block runs once, after the constants and the
 * ALL_KEYS and COUNT fields exist, and fills slot for every key and GRID_KEYS. fromIndex maps an
 * ordinal back to its key.
 */
package com.dallator.xml.core.view.css;

import java.util.ArrayList;

public enum LayoutDataKey
{
    INLINE_FORMATTING_DATA, 
    BOX_DECORATION_DATA, 
    MARGIN_BOTTOM_LENGTH, 
    MARGIN_TOP_LENGTH, 
    FLOAT_FORMATTER, 
    BORDER_STYLES, 
    BORDER_COLORS, 
    MARGIN_LEFT_LENGTH, 
    MARGIN_RIGHT_LENGTH, 
    PADDING_TOP_LENGTH, 
    PADDING_BOTTOM_LENGTH, 
    PADDING_LEFT_LENGTH, 
    PADDING_RIGHT_LENGTH, 
    WIDTH_LENGTH, 
    HEIGHT_LENGTH, 
    NODE_MAP_NEXT_ENTRY, 
    NODE_MAP_PREVIOUS_ENTRY, 
    BACKGROUND_LAYER_LIST, 
    BORDER_TOP_LENGTH, 
    BORDER_BOTTOM_LENGTH, 
    BORDER_LEFT_LENGTH, 
    BORDER_RIGHT_LENGTH, 
    MIN_WIDTH_LENGTH, 
    MIN_HEIGHT_LENGTH, 
    MAX_WIDTH_LENGTH, 
    MAX_HEIGHT_LENGTH, 
    JUSTIFY_SELF, 
    ALIGN_SELF, 
    JUSTIFY_ITEMS, 
    ALIGN_ITEMS, 
    JUSTIFY_CONTENT, 
    ALIGN_CONTENT, 
    CONTENT, 
    GENERATED_TEXT_DATA, 
    PSEUDO_ELEMENT, 
    LIST_ITEM_MARKER, 
    REPLACED_ELEMENT_CLASS, 
    REPLACED_ELEMENT_DATA, 
    TOP_LENGTH, 
    LEFT_LENGTH, 
    RIGHT_LENGTH, 
    BOTTOM_LENGTH, 
    PAGE_NAME, 
    FLOW_FROM_NAME, 
    FLOW_INTO_DEFINITION, 
    CLIP_TOP_LENGTH, 
    CLIP_BOTTOM_LENGTH, 
    CLIP_LEFT_LENGTH, 
    CLIP_RIGHT_LENGTH, 
    BORDER_RADII, 
    GRID_ITEM_DATA, 
    TWIN_TABLE_DATA, 
    /**
     * One of exactly two keys built with the true flag, the other being GRID_DATA; both end up in
     * GRID_KEYS in ordinal order.
     */
    SHARED_TABLE_DATA(true), 
    FLEX_DATA, 
    GRID_DATA(true), 
    MULTI_COLUMN_DATA, 
    MULTI_COLUMN_WIDTH, 
    GAP_DATA, 
    CAPTION_STATE, 
    NEXT_FRATERNAL_TWIN, 
    PREVIOUS_FRATERNAL_TWIN, 
    TRANSFORM_DATA, 
    OUTLINE_DATA, 
    PAINT_GROUP_DATA, 
    BASELINE_GRID, 
    FOOTNOTE_CALL, 
    RELATED_FOOTNOTE, 
    FIRST_LETTER_STYLE, 
    FIRST_LETTER_CONTEXT, 
    POSITION_ORIGIN, 
    LINE_BREAK_DATA, 
    BUBBLE_DATA, 
    ANCHOR_MARKER_DATA, 
    SHAPE_DATA, 
    BORDER_LENGTH, 
    CHANGE_BAR_DATA, 
    CLIP_PATH_SHAPE, 
    FAST_TABLE_DATA, 
    CONTINUATION_MARKER_BEFORE_BREAK_BOX;

    /**
     * values() returns a fresh array on each call; caching it once lets fromIndex and the static
     * block index it without copying.
     */
    private static final LayoutDataKey[] ALL_KEYS = values();
    /**
     * Number of keys.
     */
    public static final int COUNT = ALL_KEYS.length;

    /**
     * Keys that have {@link #hasGridFlag} set.
     */
    static final LayoutDataKey[] GRID_KEYS;

    /**
     * Slots are filled here rather than in the constructor because an enum constructor may not
     * read COUNT or any other non-constant static field.
     */
    static
    {
        ArrayList<LayoutDataKey> gridKeys = new ArrayList<LayoutDataKey>();

        for (int i = 0; i < ALL_KEYS.length; i++)
        {
            // With 79 keys, ordinal 5 gets slot 8, while ordinals 76 to 78 would get 80 and are
            // capped to COUNT, 79.
            LayoutDataKey key = ALL_KEYS[i];
            // end of the key's group of four, i.e. (1 + floor(ordinal / 4)) * 4, capped at COUNT
            key.slot = Math.min(((key.ordinal() >> 2) + 1) << 2, COUNT);

            if (key.hasGridFlag)
            {
                gridKeys.add(key);
            }
        }

        GRID_KEYS = gridKeys.toArray(new LayoutDataKey[0]);
    }

    /**
     * Slot computed for this key from its ordinal.
     */
    int slot;
    /**
     * Whether the key is collected into {@link #GRID_KEYS}.
     */
    final boolean hasGridFlag;
    
    /**
     * Keys declared without an argument get the flag off.
     */
    LayoutDataKey() {
    	this.hasGridFlag = false;
    }

    LayoutDataKey(boolean hasGridFlag) {
    	this.hasGridFlag = hasGridFlag;
    }
    
    /**
     * No range check: an index outside 0 to COUNT - 1 throws ArrayIndexOutOfBoundsException.
     */
    public static LayoutDataKey fromIndex(int index) {
    	return ALL_KEYS[index];
    }    
}
