package com.dallator.xml.core.view.table2;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.declarations.CascadedStyle;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.util.FloatTolerance;
import com.dallator.xml.core.view.layout.LengthValue;
import com.dallator.xml.core.view.layout.ViewRoot;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** 
 * <p>Node list for table columns. Columns are identified with their number in the column list.</p>
 */
public final class TableColumns {

    private final ViewRoot owner;

    private final Node node;

    /** Column info list, built on demand. */
    private ColumnInfo[] columns;

    /**
     * Caches hasSpecifiedWidth(); reset() clears it together with the column list.
     */
    private boolean computed;

    private boolean hasWidth;

    public TableColumns(ViewRoot owner, Node node) {
        this.owner = owner;
        this.node = node;
    }

    public int getColumnCount() {
        ensureColumns();
        return columns.length;
    }

    public boolean isEmpty() {
        return getColumnCount() == 0;
    }

    /**
     * Get column with the given table index.
     *
     * @param i index
     * @return column info
     */
    public ColumnInfo getColumn(final int i) {
        // Out-of-range indexes give null. The first call builds the column list.
        return i >= 0 && i < getColumnCount() ? columns[i] : null;
    }

    /**
     * Reset / clear column info. Call this only when the table model changes.
     */
    public void reset() {
        columns = null;
        computed = false;
    }

    /**
     * Ensure that a list of column elements exists. If no columns exist, an empty list is created.
     */
    private void ensureColumns() {
        if (columns != null) {
            return;
        }

        // Collect from the DOM tree
        ArrayList<ColumnEntry> elements = collectColumnInfo();

        // Build columns
        columns = buildColumns(elements);
    }

    /**
     * Step though all elements children and find columns and column groups.
     * Elements which do not participate in column / column group functionality are ignored.
     *
     * @return list of element descriptions
     */
    private ArrayList<ColumnEntry> collectColumnInfo() {
        // Stays null when no column was found; buildColumns accepts null.
        ArrayList<ColumnEntry> elements = null;
        if (node != null) {
            for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                final CssKeyword display = getDisplayType(child);
                // A column outside any group is repeated span times with no group element.
                if (display == CssKeyword.TABLE_COLUMN) {
                    final int span = getSpan(child);
                    for (int i = 0; i < span; i++) {
                        elements = addColumn(elements, (Element) child, null);
                    }
                } else if (display == CssKeyword.TABLE_COLUMN_GROUP) {
                    boolean isEmpty = true;
                    for (Node column = child.getFirstChild(); column != null; column = column.getNextSibling()) {
                        // Non-element children resolve to INLINE, so only column elements inside
                        // the group count.
                        if (getDisplayType(column) == CssKeyword.TABLE_COLUMN) {
                            isEmpty = false;
                            final int span = getSpan(column);
                            for (int i = 0; i < span; i++) {
                                elements = addColumn(elements, (Element) column, (Element) child);
                            }
                        }
                    }
                    // A group with no columns still adds span columns, each with a null column
                    // element.
                    if (isEmpty) {
                        final int span = getSpan(child);
                        for (int i = 0; i < span; i++) {
                            elements = addColumn(elements, null, (Element) child);
                        }
                    }
                }
            }
        }
        return elements;
    }

    /**
     * <p>Create a new {@link ColumnEntry} for one column and add it to the elements list.
     * The element list is created on-demand.</p>
     *
     * @param e     list of column elements already found (may be null)
     * @param column  column element (may be null if column group is empty)
     * @param group  column group which contains the column (may be null)
     * @return the given list, or the created list if none was given as input
     */
    private ArrayList<ColumnEntry> addColumn(ArrayList<ColumnEntry> e, final Element column, final Element group) {

        // Create list on demand
        if (e == null) {
            e = new ArrayList<ColumnEntry>();
        }

        // Add new entry
        e.add(new ColumnEntry(column, group));

        // return requested list
        return e;
    }

    /**
     * Create column info objects from element descriptions. While the list is created from top to bottom,
     * the actual columns have their table index from left to right.
     *
     * @param elements  list of elements found by {@link #collectColumnInfo()}
     * @return list of column info objects
     */
    private ColumnInfo[] buildColumns(final ArrayList<ColumnEntry> elements) {
        // Handle case in which no columns have been found in the document
        if (elements == null || elements.isEmpty()) {
            // All tables without columns share this array.
            return ColumnInfo.EMPTY;
        }

        // Create column list
        final int count = elements.size();
        final ColumnInfo[] list = new ColumnInfo[count];

        // Compute column group spans
        final int[] boundings = computeBoundaries(elements);

        // Loop over all columns
        int page = 0;
        int start = -1;
        int end = -1;
        Element lastGroup = null;
        for (int column = 0; column < count; column++) {
            final ColumnEntry entry = elements.get(column);
            final Element colElement = entry.column;
            final Element groupElement = entry.group;

            // At the first element or start of a new column group, compute group start and end
            if (column == 0 || groupElement != lastGroup) {
                start = boundings[page];
                page++;
                end = boundings[page];
                if (groupElement == null) {
                    start = -1;
                    end = -1;
                }
                lastGroup = groupElement;
            }

            // Create the column info object
            final ColumnInfo info = new ColumnInfo(this, column, start, end, colElement, groupElement);
            list[column] = info;
        }
        return list;
    }

    /**
     * Compute column group boundaries.
     *
     * @param elements  list of column elements and containing column groups
     * @return array of colgroup boundaries
     */
    private int[] computeBoundaries(final ArrayList<ColumnEntry> elements) {
        final int count = elements.size();
        // Each column can start at most one run, plus the closing count, so count + 1 entries
        // always suffice.
        final int[] boundings = new int[count + 1];
        int page = 0;

        // Column group starts at zero
        boundings[page++] = 0;

        // Find all occurrences of page switches
        Element oldGroup = elements.get(0).group;
        for (int column = 1; column < count; column++) {
            final Element group = elements.get(column).group;
            if (group != oldGroup) {
                // Column page has changed, next column group starts here
                boundings[page++] = column;
                oldGroup = group;
            }
        }
        // Last column group always ends at the column count
        boundings[page++] = count;
        return boundings;
    }

    /**
     * Test whether any column or column group has the <code>width</code> property specified.
     *
     * @return true if any width has been specified on a column or column group
     */
    public boolean hasSpecifiedWidth() {
        if (!computed) {
            // Computed once and kept until reset().
            hasWidth = checkWidths();
            computed = true;
        }
        return hasWidth;
    }

    /**
     * Check for widths specified on columns and column groups.
     *
     * @return true if either
     */
    private boolean checkWidths() {
        for (int i = 0; i < getColumnCount(); i++) {
            final ColumnInfo column = getColumn(i);
            if (hasFixedWidth(column.getColGroupElement()) || hasFixedWidth(column.getColElement())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check whether an element has a specified column width. Pixel and percentage values &gt; 0 count as specified,
     * everything else, e.g. <code>width: 0</code> or <code>width: 0%</code>, does not.
     *
     * @param style element to check
     * @return true if a column or column group has a specified width
     */
    private boolean hasFixedWidth(final CascadedStyle style) {
        if (style == null) {
            return false;
        }
        final LengthValue width = owner.getLengthFactory().resolveDeclared(style, CssProperty.WIDTH);
        if (width == null || width.isAuto()) {
            return false;
        }

        if (width.isPixel()) {
            // Pixel widths use a float tolerance, so tiny positive values do not count.
            // Percentages only need to be above 0.
            return FloatTolerance.isGreaterThan(width.value, 0);
        } else if (width.isPercentage()) {
            return width.value > 0;
        } else {
            // Other values like EM, CM are treated as invalid
            return false;
        }
    }

    /**
     * Get display type for this node.
     *
     * @param node node
     * @return display type
     */
    private CssKeyword getDisplayType(final Node node) {
        // Compute styles
        final ComputedValue display = getStyleDeclaration(node, CssProperty.RO_DISPLAY);
        // A missing display value counts as INLINE, which matches neither column kind.
        return display != null ? display.getIdentValue(CssKeyword.INLINE) : CssKeyword.INLINE;
    }

    /**
     * Get span of the given node.
     *
     * @param node node
     * @return span
     */
    private int getSpan(final Node node) {
        final ComputedValue col = getStyleDeclaration(node, CssProperty.RO_SPAN);
        final int result = col != null ? col.getIntegerValue(1) : 1;
        // The span is clamped to 1..1000, so 0 or a negative value gives 1 and 5000 gives 1000.
        return Math.min(Math.max(1, result), 1000); // limit to 1000 columns
    }

    /**
     * Resolve attribute style value.
     *
     * @param node node
     * @param property style property
     * @return style value
     */
    private ComputedValue getStyleDeclaration(final Node node, final CssProperty property) {
        //We can only handle Element nodes
        if (!(node instanceof Element)) {
            // Text and other non-element nodes have no style, and callers then fall back to their
            // defaults.
            return null;
        }

        // Get computed style
        final CascadedStyle style = getComputedStyle((Element) node);
        return style.getValue(property);
    }

    /**
     * Get computed style for this elements.
     *
     * @param element  element to compute styles for
     * @return styles for the given element
     */
    final CascadedStyle getComputedStyle(final Element element) {
        return owner.getModel().getComputedStyle2(element);
    }


    /**
     * Table column entry.
     */
    static final class ColumnEntry {

        /** Column element. */
        public final Element column;

        /** Column group element. */
        public final Element group;

        public ColumnEntry(final Element column, final Element group) {
            this.column = column;
            this.group = group;
        }
    }
}
