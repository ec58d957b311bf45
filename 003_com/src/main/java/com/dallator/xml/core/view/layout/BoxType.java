/*
 * Lists the kinds of layout box and gives each a one-bit mask from its ordinal, so a set of kinds
 * fits in one int and a membership test is a single bitwise AND.
 */
package com.dallator.xml.core.view.layout;

public enum BoxType {
    VIEW_ROOT,
    PAGE,
    UNDIVIDABLE_CONTAINER,
    PAGE_FLOAT,
    SIDENOTE,
    BLOCK,
    TABLE,
    TABLE_ROW_GROUP,
    TABLE_ROW,
    FAST_TABLE,
    FLEX,
    GRID,
    MULTI_COLUMN,
    REGION,
    INLINE,
    INLINE_DELEGATE,
    TEXT,
    GENERATED_TEXT,
    REPLACED_ELEMENT,
    EMPTY;

    /**
     * Twenty constants use bits 0 to 19, and a shift past 31 would wrap around.
     */
    final int bit = 1 << ordinal();

    static final int
            blockOrInline = BLOCK.bit | INLINE.bit,
            textTypes = TEXT.bit | GENERATED_TEXT.bit,
            flexOrGrid = FLEX.bit | GRID.bit,
            containerTypes = blockOrInline | TABLE.bit | FLEX.bit | GRID.bit | REGION.bit | SIDENOTE.bit,
            inlineTypes = textTypes | INLINE_DELEGATE.bit | EMPTY.bit,
            blockContainerTypes = BLOCK.bit | FLEX.bit | GRID.bit | MULTI_COLUMN.bit,
            leafTypes = textTypes | REPLACED_ELEMENT.bit | EMPTY.bit
    ;
}
