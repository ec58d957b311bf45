/*
 * Gives each box type one bit of an int, taken from its position in the declaration, and combines
 * those bits into named category masks. A box's kind can then be tested against a whole category
 * with a single AND.
 */
package com.dallator.xml.core.view.layout;

/**
 * Box types and bit sets of them
 */
public enum BoxType2 {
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
    PAGE_FLOAT_AREA,

    SIDENOTE_AREA,


    ;
    /**
     * Equal to 1 shifted left by the ordinal. Inserting or moving a constant shifts the bit of
     * every constant after it. The masks below follow along because they are built from these
     * fields.
     */
    final int bit;
    /**
     * One low bit per constant. With the 22 constants above, this is (1<<22)-1, which is 22 set
     * bits. The int shift works for up to 31 constants; at 32, 1<<32 wraps to 1 and this becomes
     * 0.
     */
    static final int ALL_BITS = (1<<values().length)-1;
    static final int BLOCK_CONTAINER_BITS = BLOCK.bit | TABLE.bit | FAST_TABLE.bit | CONTENT_CONTAINER.bit;
    static final int BLOCK_LEVEL_BITS = BLOCK_CONTAINER_BITS | FLOATED.bit | PAGE_FLOAT.bit;
    static final int TABLE_PART_BITS = TABLE_CELL.bit | TABLE_ROW.bit |TABLE_ROW_GROUP.bit;
    static final int TABLE_BITS = TABLE.bit | FAST_TABLE.bit;
    static final int FLEX_OR_GRID_BITS = FLEX_ITEM.bit | GRID_ITEM.bit;
    static final int CONTENT_AREA_BITS =
        CONTINUOUS.bit | PAGE.bit | COLUMN.bit | REGION_FLOW_CONTENT.bit
            | FOOTNOTE_AREA.bit | SIDENOTE_AREA.bit;
    static final int PAGE_OR_CONTINUOUS_BITS = CONTINUOUS.bit | PAGE.bit;
    static final int PAGE_LEVEL_BITS =
        VIEW_ROOT.bit | PAGE.bit | FLOATED.bit | PAGE_MARGIN.bit
            | FOOTNOTE_AREA.bit | PAGE_FLOAT.bit | PAGE_FLOAT_ANCHOR.bit
            | SIDENOTE_AREA.bit;
    static final int CONTAINER_BITS =
        FLOATED.bit | TABLE_CELL.bit | FLEX_ITEM.bit | GRID_ITEM.bit | CONTENT_CONTAINER.bit
            | PAGE_MARGIN.bit | PAGE_FLOAT.bit | PAGE_FLOAT_AREA.bit | FOOTNOTE_AREA.bit
            | CONTINUOUS.bit;
    static final int INLINE_CONTAINER_BITS =
        VIEW_ROOT.bit | CONTINUOUS.bit | PAGE.bit | COLUMN.bit | REGION_FLOW_CONTENT.bit | CONTENT_CONTAINER.bit;
    static final int MARGIN_AREA_BITS = PAGE_MARGIN.bit | PAGE_FLOAT_AREA.bit | FOOTNOTE_AREA.bit | SIDENOTE_AREA.bit;
    /**
     * Every type except the four margin areas. These are the same bits as ALL_BITS with
     * MARGIN_AREA_BITS cleared.
     */
    static final int NON_MARGIN_BITS =  ALL_BITS & ~(
        PAGE_MARGIN.bit | FOOTNOTE_AREA.bit | PAGE_FLOAT_AREA.bit | SIDENOTE_AREA.bit);
    static final int FRAGMENT_BITS =
        CONTINUOUS.bit | PAGE.bit | COLUMN.bit | REGION_FLOW_CONTENT.bit;

    /**
     * Enum constants are built before the static masks run, so every bit field is already set when
     * those masks read it.
     */
    BoxType2() {
        bit = 1<<ordinal();
    }
}
