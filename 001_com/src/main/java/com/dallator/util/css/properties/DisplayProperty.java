package com.dallator.util.css.properties;

import com.dallator.util.css.CSSToolkit;

import com.dallator.w3c.dom.stylesheets.MediaList;

/**
 * Property 'display'.
 *
 */
public class DisplayProperty {

	/**
	 * The property name as such of the 'display' property.
	 */
	public static final String NAME = "display";

	/**
	 * Initial value: <i>inline</i>
	 */
	public static final short INITIAL_VALUE = 203;

	/**
	 * Media groups supported by the 'display' property.
	 */
	public static final MediaList MEDIA_GROUPS = CSSToolkit.MEDIA_GROUPS_ALL;

	/**
	 * Returns whether the given value indicates that the <i>display</i> box
 	 * style is set to <i>inline</i>.
	 * @param value the value to test.
	 * @return if <i>display</i> is <i>set</i> to <i>inline</i>.
	 */
	public static final boolean isInline(short value) {
		// 203 is INITIAL_VALUE, so an element with no display set tests as inline.
		return value == 203;
	}

	/**
	 * Returns whether the given value indicates that the <i>display</i> box
 	 * style is set to <i>block</i>.
	 * @param value the value to test.
	 * @return if <i>display</i> is <i>set</i> to <i>block</i>.
	 */
	public static final boolean isBlock(short value) {
		return value == 204;
	}

	/**
	 * Returns whether the given value indicates that the <i>display</i> box
 	 * style is set to <i>inline-block</i>.
	 * @param value the value to test.
	 * @return if <i>display</i> is <i>set</i> to <i>inline-block</i>.
	 */
	public static final boolean isInlineBlock(short value) {
		return value == 207;
	}

	/**
	 * Returns whether the given value indicates that the <i>display</i> box
 	 * style is set to <i>list-item</i>.
	 * @param value the value to test.
	 * @return if <i>display</i> is <i>set</i> to <i>list-item</i>.
	 */
	public static final boolean isListItem(short value) {
		return value == 205;
	}

	/**
	 * Returns whether the given value indicates that the <i>display</i> box
 	 * style is set to <i>run-in</i>.
	 * @param value the value to test.
	 * @return if <i>display</i> is <i>set</i> to <i>run-in</i>.
	 */
	public static final boolean isRunIn(short value) {
		return value == 206;
	}

	/**
	 * Returns whether the given value indicates that the <i>display</i> box
 	 * style is set to <i>table</i>.
	 * @param value the value to test.
	 * @return if <i>display</i> is <i>set</i> to <i>table</i>.
	 */
	public static final boolean isTable(short value) {
		return value == 208;
	}

	/**
	 * Returns whether the given value indicates that the <i>display</i> box
 	 * style is set to <i>inline-table</i>.
	 * @param value the value to test.
	 * @return if <i>display</i> is <i>set</i> to <i>inline-table</i>.
	 */
	public static final boolean isInlineTable(short value) {
		return value == 209;
	}

	/**
	 * Returns whether the given value indicates that the <i>display</i> box
 	 * style is set to <i>table-row-group</i>.
	 * @param value the value to test.
	 * @return if <i>display</i> is <i>set</i> to <i>table-row-group</i>.
	 */
	public static final boolean isTableRowGroup(short value) {
		return value == 213;
	}

	/**
	 * Returns whether the given value indicates that the <i>display</i> box
 	 * style is set to <i>table-header-group</i>.
	 * @param value the value to test.
	 * @return if <i>display</i> is <i>set</i> to <i>table-header-group</i>.
	 */
	public static final boolean isTableHeaderGroup(short value) {
		return value == 210;
	}

	/**
	 * Returns whether the given value indicates that the <i>display</i> box
 	 * style is set to <i>table-footer-group</i>.
	 * @param value the value to test.
	 * @return if <i>display</i> is <i>set</i> to <i>table-footer-group</i>.
	 */
	public static final boolean isTableFooterGroup(short value) {
		return value == 211;
	}

	/**
	 * Returns whether the given value indicates that the <i>display</i> box
 	 * style is set to <i>table-row</i>.
	 * @param value the value to test.
	 * @return if <i>display</i> is <i>set</i> to <i>table-row</i>.
	 */
	public static final boolean isTableRow(short value) {
		return value == 212;
	}

	/**
	 * Returns whether the given value indicates that the <i>display</i> box
 	 * style is set to <i>table-column-group</i>.
	 * @param value the value to test.
	 * @return if <i>display</i> is <i>set</i> to <i>table-column-group</i>.
	 */
	public static final boolean isTableColumnGroup(short value) {
		return value == 215;
	}

	/**
	 * Returns whether the given value indicates that the <i>display</i> box
 	 * style is set to <i>table-column</i>.
	 * @param value the value to test.
	 * @return if <i>display</i> is <i>set</i> to <i>table-column</i>.
	 */
	public static final boolean isTableColumn(short value) {
		return value == 214;
	}

	/**
	 * Returns whether the given value indicates that the <i>display</i> box
 	 * style is set to <i>table-cell</i>.
	 * @param value the value to test.
	 * @return if <i>display</i> is <i>set</i> to <i>table-cell</i>.
	 */
	public static final boolean isTableCell(short value) {
		return value == 216;
	}

	/**
	 * Returns whether the given value indicates that the <i>display</i> box
 	 * style is set to <i>table-caption</i>.
	 * @param value the value to test.
	 * @return if <i>display</i> is <i>set</i> to <i>table-caption</i>.
	 */
	public static final boolean isTableCaption(short value) {
		return value == 217;
	}

	/**
	 * Returns whether the given value indicates that the <i>display</i> box
 	 * style is set to <i>none</i>.
	 * @param value the value to test.
	 * @return if <i>display</i> is <i>set</i> to <i>none</i>.
	 */
	public static final boolean isNone(short value) {
		// Code 1 is shared with the 'none' initial values of clear, float and the replaced-element
		// property.
		return value == 1;
	}

	/**
	 * Groups block with inline-block (204, 207); list-item (205), run-in (206) and the table codes
	 * are excluded even though they also form blocks.
	 */
	public static final boolean isAnyBlock(short value) {
		switch (value) {
			case 204:
			case 207:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Only table (208) and inline-table (209) match; the internal table codes 210 to 217 for rows,
	 * groups, columns, cells and captions do not.
	 */
	public static final boolean isAnyTable(short value) {
		switch (value) {
			case 208:
			case 209:
				return true;
			default:
				return false;
		}
	}
}
