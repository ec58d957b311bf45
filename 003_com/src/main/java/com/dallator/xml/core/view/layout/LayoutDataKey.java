/*
 * Keys for per-box layout data, each carrying an optional default value and a shared marker. When
 * the enum is initialised, a static pass assigns every key a slot and collects the shared keys
 * into sharedKeys in declaration order. byIndex maps an ordinal back to its key through a cached
 * copy of values().
 */
package com.dallator.xml.core.view.layout;

import com.dallator.css.CssKeyword;

import java.util.ArrayList;

public enum LayoutDataKey {
	INLINE_FORMATTING_DATA,
	BOX_DECORATION_DATA,
	/**
	 * The constructor argument becomes defaultValue; keys declared without one, like the two
	 * above, get null and are not shared.
	 */
	MARGIN_BOTTOM_LENGTH(LengthValue.zeroMarginValue),
	MARGIN_TOP_LENGTH(LengthValue.zeroMarginValue),
	FLOAT_FORMATTER,
	BORDER_STYLES,
	BORDER_COLORS,
	MARGIN_LEFT_LENGTH(LengthValue.zeroMarginValue),
	MARGIN_RIGHT_LENGTH(LengthValue.zeroMarginValue),
	PADDING_TOP_LENGTH(LengthValue.zeroPaddingValue),
	PADDING_BOTTOM_LENGTH(LengthValue.zeroPaddingValue),
	PADDING_LEFT_LENGTH(LengthValue.zeroPaddingValue),
	PADDING_RIGHT_LENGTH(LengthValue.zeroPaddingValue),
	WIDTH_LENGTH(LengthValue.autoWidthValue),
	HEIGHT_LENGTH(LengthValue.autoHeightValue),
	NODE_MAP_NEXT_ENTRY,
	NODE_MAP_PREVIOUS_ENTRY,
	BACKGROUND_LAYER_LIST,
	BORDER_TOP_LENGTH(LengthValue.zeroBorderValue),
	BORDER_BOTTOM_LENGTH(LengthValue.zeroBorderValue),
	BORDER_LEFT_LENGTH(LengthValue.zeroBorderValue),
	BORDER_RIGHT_LENGTH(LengthValue.zeroBorderValue),
	MIN_WIDTH_LENGTH(LengthValue.autoMinWidthValue),
	MIN_HEIGHT_LENGTH(LengthValue.autoMinHeightValue),
	MAX_WIDTH_LENGTH(LengthValue.noneMaxWidthValue),
	MAX_HEIGHT_LENGTH(LengthValue.noneMaxHeightValue),
	JUSTIFY_SELF(FlexAlignmentResolver.defaultJustifySelf),
	ALIGN_SELF(FlexAlignmentResolver.defaultAlignSelf),
	JUSTIFY_ITEMS(FlexAlignmentResolver.defaultJustifyItems),
	ALIGN_ITEMS(FlexAlignmentResolver.defaultAlignItems),
	JUSTIFY_CONTENT(FlexAlignmentResolver.defaultJustifyContent),
	ALIGN_CONTENT(FlexAlignmentResolver.defaultAlignContent),
	CONTENT,
	GENERATED_TEXT_DATA,
	CONTENT_VALUE,
	CONTENT_GROUP,
	CONTENT_ITEM_INDEX(0),
	REPLACED_ELEMENT_TYPE,
	REPLACED_ELEMENT_DATA,
	LIST_ITEM_MARKER_TYPE,
	TOP_LENGTH(LengthValue.autoOffsetValue),
	LEFT_LENGTH(LengthValue.autoOffsetValue),
	RIGHT_LENGTH(LengthValue.autoOffsetValue),
	BOTTOM_LENGTH(LengthValue.autoOffsetValue),
	BORDER_RADII,
	TEXT_DECORATION_COLOR,
	TEXT_DECORATION_STYLE(CssKeyword.SOLID),
	TEXT_DECORATION_THICKNESS,
	PAGE_NAME,
	CLIP_TOP_LENGTH,
	CLIP_BOTTOM_LENGTH,
	CLIP_LEFT_LENGTH,
	CLIP_RIGHT_LENGTH,
	/**
	 * Passing true marks these keys as shared, so the static block adds them to sharedKeys.
	 */
	SHARED_CELL_DATA(true),
	SHARED_ROW_DATA(true),
	SHARED_GROUP_DATA(true),
	SHARED_TABLE_DATA(true),
	FLEX_DATA,
	GRID_DATA(true),
	MULTI_COLUMN_DATA,
	MULTI_COLUMN_WIDTH,
	MULTI_COLUMN_COUNT(1),
	GAP_DATA,
	FLOW_FROM_NAME,
	FLOW_INTO_DEFINITION,
	ABS_POS_GRID_ITEM_DATA,
	TRANSFORM_DATA,
	OUTLINE_DATA,
	PAINT_GROUP_DATA,
	INLINE_PAINT_GROUP_DATA,
	BASELINE_GRID,
	FOOTNOTE_CALL_DATA(true),
	FOOTNOTE_BODY_DATA(true),
	FOOTNOTE_REFERENCE(CssKeyword.AUTO),
	SIDENOTE_DATA,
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
	FAST_TABLE_DATA;
	/**
	 * Cached once because values() builds a new array on every call; byIndex and the static block
	 * both read this copy.
	 */
	private static final LayoutDataKey[] allValues = values();
	static final LayoutDataKey[] sharedKeys;
	/**
	 * Eighty-six keys are declared, so this is 86.
	 */
	public static final int keyCount = allValues.length;
	final Object defaultValue;
	final boolean shared;
	/**
	 * Not final, because it can only be filled in by the static block after every constant exists.
	 */
	int slot;

	static {
		ArrayList<LayoutDataKey> sharedKeyList = new ArrayList<>();
		for (int i = 0; i < allValues.length; i++) {
			LayoutDataKey key = allValues[i];
			// end of the group of four keys this key belongs to, capped at the key count
			key.slot = Math.min(((key.ordinal() >> 2) + 1) << 2, keyCount);
			if (key.shared) {
				sharedKeyList.add(key);
			}
		}
		sharedKeys = sharedKeyList.toArray(new LayoutDataKey[0]);
	}

	LayoutDataKey() {
		this(null, false);
	}

	LayoutDataKey(boolean shared) {
		this(null, shared);
	}

	LayoutDataKey(Object defaultValue) {
		this(defaultValue, false);
	}

	LayoutDataKey(Object defaultValue, boolean shared) {
		this.defaultValue = defaultValue;
		this.shared = shared;
	}

	/**
	 * The index is an ordinal; values outside 0 to keyCount - 1 raise
	 * ArrayIndexOutOfBoundsException.
	 */
	public static LayoutDataKey byIndex(int index) {
		return allValues[index];
	}
}
