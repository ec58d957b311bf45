package com.dallator.util.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.util.Arrays;
import java.util.WeakHashMap;

/**
 * A grid layout with support for max <b>width</b>, <b>height</b> or <b>width &amp; height</b> per column and row.
 */
public class ConstrainedGridLayout implements LayoutManager {
    public static final int DEFAULT_COLUMNS = 2;
    public static final int DEFAULT_HGAP = 4;
    public static final int DEFAULT_VGAP = 4;

    /**
     * Stretch the component to the <b>width</b> of its column; the column also receives a share of the extra horizontal space.
     * */
    public static final String CONSTRAINT_XMAX = "xmax";
    /**
     * Stretch the component to the <b>height</b> of its row.
     * */
    public static final String CONSTRAINT_YMAX = "ymax";
    /**
     * Combines {@link #CONSTRAINT_XMAX} and {@link #CONSTRAINT_YMAX} (<b>width &amp; height</b>).
     * */
    public static final String CONSTRAINT_MAX = "max";

    private final int columns;
    private final int hgap;
    private final int vgap;
    /**
     * Weak keys let a component dropped without removeLayoutComponent be collected, instead of
     * being kept alive by its constraint entry.
     */
    private final WeakHashMap constraints = new WeakHashMap();
    private boolean[] expandColumns;
    private int[] preferredColumnWidths;
    private int[] preferredRowHeights;
    private int[] allocatedColumnWidths;

    /**
     * Equivalent to <code>ConstrainedGridLayout(2, 4, 4)</code>.
     */
    public ConstrainedGridLayout() {
        this(DEFAULT_COLUMNS, DEFAULT_HGAP, DEFAULT_VGAP);
    }

    /**
     * Equivalent to <code>ConstrainedGridLayout(2, hgap, vgap)</code>.
     */
    public ConstrainedGridLayout(int hgap, int vgap) {
        this(DEFAULT_COLUMNS, hgap, vgap);
    }

    public ConstrainedGridLayout(int columns, int hgap, int vgap) {
        this.columns = columns;
        this.hgap = hgap;
        this.vgap = vgap;
        // Sized once from columns, which is final, so this array never needs to be reallocated.
        expandColumns = new boolean[columns];
    }

    /**
     * Adds the specified component to the layout, using the specified constraint.
     *
     * @param name the constraint to be associated with the component
     * @param comp the component to be added
     */
    public void addLayoutComponent(String name, Component comp) {
        // A null or unrecognised name leaves the component at its preferred size.
        constraints.put(comp, name);
    }

    /**
     * Removes the specified component from the layout.
     *
     * @param comp the component to be removed
     * @see Container#remove(Component)
     * @see Container#removeAll()
     */
    public void removeLayoutComponent(Component comp) {
        constraints.remove(comp);
    }

    /**
     * Calculates the preferred size dimensions for the specified container, given the components it contains.
     *
     * @return the preferred dimension for the container
     * @see Component#getPreferredSize
     * @see LayoutManager
     */
    public Dimension preferredLayoutSize(Container parent) {
        markExpandColumns(parent);
        measureColumns(parent);
        measureRows(parent);
        Insets insets = parent.getInsets();
        int rows = rowCount(parent.getComponentCount());
        // With no components, the sum is zero but the gaps are still counted. rowCount then gives
        // 0, so the vertical gap term becomes -vgap.
        int width = sumOf(preferredColumnWidths) + (columns - 1) * hgap + insets.left + insets.right;
        int height = sumOf(preferredRowHeights) + (rows - 1) * vgap + insets.top + insets.bottom;
        return new Dimension(width, height);
    }

    /**
     * Calculates the minimum size dimensions for the specified container, given the components it contains.
     *
     * @return the minimum dimension for the container
     * @see Component#getMinimumSize
     * @see LayoutManager
     */
    public Dimension minimumLayoutSize(Container parent) {
        return preferredLayoutSize(parent);
    }

    /**
     * Lays out the specified container using this layout.
     *
     * @param parent the container to be laid out
     * @see Container#doLayout
     */
    public void layoutContainer(Container parent) {
        Insets insets = parent.getInsets();
        markExpandColumns(parent);
        measureColumns(parent);
        measureRows(parent);
        allocateColumnWidths(parent, preferredColumnWidths, insets);
        int componentCount = parent.getComponentCount();
        int horizontalOffset = insets.left;
        // Starts one gap above the top inset, because the first row adds rowHeight (0) + vgap
        // before any component is placed.
        int rowOffset = insets.top - vgap;
        int verticalOffset = 0;
        int rowHeight = 0;
        for (int index = 0; index < componentCount; index++) {
            Component comp = parent.getComponent(index);
            Dimension cpref = comp.getPreferredSize();
            int row = index / columns;
            int col = index % columns;
            if (col == 0) {
                // Runs at the start of each row. It moves down past the previous row and its gap,
                // and resets the x-offset for the row.
                rowOffset += rowHeight + vgap;
                rowHeight = preferredRowHeights[row];
                verticalOffset = 0;
            }
            Dimension d = new Dimension();
            // determine component width: obey column x-max 
            if (isXConstrained(col, comp)) {
                // Uses the allocated column width, which includes any extra space, rather than the
                // component's own preferred width.
                d.width = allocatedColumnWidths[col];
            } else {
                d.width = cpref.width;
            }
            // determine component height: obey row y-max
            if (isYConstrained(col, comp)) {
                d.height = preferredRowHeights[row];
            } else {
                d.height = cpref.height;
            }
            // apply component bounds, center vertically 
            comp.setSize(d);
            // verticalOffset is the running x-position within the row. The component is centred
            // vertically: in a 30 px row, a 20 px tall component sits 5 px lower.
            comp.setLocation(horizontalOffset + verticalOffset, rowOffset + (rowHeight - d.height) / 2);
            // seek the next component x-pos
            verticalOffset += allocatedColumnWidths[col] + hgap;
        }
    }

    private int sumOf(int[] values) {
        if (values != null) {
            int result = 0;
            for (int iSlot = 0; iSlot < values.length; iSlot++) {
                result += values[iSlot];
            }
            return result;
        }
        return 0;
    }

    /**
     * A column expands when any component in it carries "xmax" or "max". The comparison here
     * ignores case, whereas isXConstrained compares exactly.
     */
    private void markExpandColumns(Container target) {
        for (int iColumn = 0; iColumn < columns; iColumn++) {
            expandColumns[iColumn] = false;
        }
        int componentCount = target.getComponentCount();
        for (int iComponent = 0; iComponent < componentCount; iComponent++) {
            int column = iComponent % columns;
            Object cons = constraints.get(target.getComponent(iComponent));
            if (cons != null && (((String) cons).equalsIgnoreCase(CONSTRAINT_XMAX) || ((String) cons).equalsIgnoreCase(CONSTRAINT_MAX))) {
                expandColumns[column] = true;
            }
        }
    }

    private void measureColumns(Container target) {
        // The array is reused across calls and cleared first, so a column shrinks with its widest
        // component.
        if (preferredColumnWidths == null || preferredColumnWidths.length != columns) {
            preferredColumnWidths = new int[columns];
        }
        Arrays.fill(preferredColumnWidths, 0);
        int componentCount = target.getComponentCount();
        for (int iComponent = 0; iComponent < componentCount; iComponent++) {
            int column = iComponent % columns;
            preferredColumnWidths[column] = Math.max(preferredColumnWidths[column], target.getComponent(iComponent).getPreferredSize().width);
        }
    }

    private void measureRows(Container target) {
        int componentCount = target.getComponentCount();
        int rows = rowCount(componentCount);
        // As with the column widths, the reused array is cleared first.
        if (preferredRowHeights == null || preferredRowHeights.length != rows) {
            preferredRowHeights = new int[rows];
        }
        Arrays.fill(preferredRowHeights, 0);
        for (int iComponent = 0; iComponent < componentCount; iComponent++) {
            int row = iComponent / columns;
            preferredRowHeights[row] = Math.max(preferredRowHeights[row], target.getComponent(iComponent).getPreferredSize().height);
        }
    }

    /**
     * Columns that do not expand get exactly their preferred width. Whatever width remains after
     * insets, gaps and all preferred widths is shared among the expanding columns. Negative
     * leftover space becomes 0, so nothing ever shrinks below its preferred width.
     */
    private void allocateColumnWidths(Container target, int[] preferredColumnWidths, Insets insets) {
        if (allocatedColumnWidths == null || allocatedColumnWidths.length != columns) {
            allocatedColumnWidths = new int[columns];
        }
        int constrainedColumns = 0;
        int constrainedWidths = 0;
        int unconstrainedWidths = 0;
        for (int iColumn = 0; iColumn < columns; iColumn++) {
            if (!expandColumns[iColumn]) {
                constrainedColumns++;
                int width = preferredColumnWidths[iColumn];
                allocatedColumnWidths[iColumn] = width;
                constrainedWidths += width;
            } else {
                unconstrainedWidths += preferredColumnWidths[iColumn];
            }
        }
        int targetWidth = target.getWidth();
        int horizontalGaps = (columns - 1) * hgap;
        int reservation = targetWidth - insets.left - insets.right - horizontalGaps - constrainedWidths - unconstrainedWidths;
        int extraSpace = Math.max(reservation, 0);
        // distribute the extra space evenly among the expanding columns
        int unconstrainedColumns = columns - constrainedColumns;
        for (int iColumn = 0; iColumn < columns; iColumn++) {
            if (expandColumns[iColumn]) {
                // Dividing the remaining space by the remaining column count means rounding never
                // loses pixels. For example, 10 px over 3 columns gives 3, then 4 (7 / 2 rounded),
                // then 3. The last expanding column always divides by 1.
                int distribution = Math.round((extraSpace) / (float) unconstrainedColumns);
                extraSpace -= distribution;
                unconstrainedColumns--;
                int preferredWidth = preferredColumnWidths[iColumn];
                allocatedColumnWidths[iColumn] = preferredWidth + distribution;
            }
        }
    }

    private boolean isXConstrained(int column, Component comp) {
        boolean constrained = false;
        if (comp != null) {
            Object cons = constraints.get(comp);
            if (cons != null && (((String) cons).equals(CONSTRAINT_XMAX) || ((String) cons).equals(CONSTRAINT_MAX))) {
                constrained = true;
            }
        }
        return constrained;
    }

    private boolean isYConstrained(int row, Component comp) {
        boolean constrained = false;
        if (comp != null) {
            Object cons = constraints.get(comp);
            if (cons != null && (((String) cons).equals(CONSTRAINT_YMAX) || ((String) cons).equals(CONSTRAINT_MAX))) {
                constrained = true;
            }
        }
        return constrained;
    }

    private int rowCount(int componentCount) {
        // Ceiling division, so 5 components in 2 columns gives 3 rows and 0 components gives 0
        // rows.
        return (componentCount + columns - 1) / columns;
    }
}
