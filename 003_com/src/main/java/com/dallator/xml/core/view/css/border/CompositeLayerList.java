/*
 * Presents the layer lists of a table cell, its row, row group, column and column group as one
 * flat list in LayerScope order. Indexes are resolved by subtracting each level's count in turn.
 * The cell list is created in the constructor. Column lists are fetched lazily and only when the
 * table declares columns, while row and row group lists are requested again on every access.
 * hasLayers has a side effect: it resets and releases every level that reports no layers.
 */
package com.dallator.xml.core.view.css.border;

import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.table2.TableCellBox;

/**
 * A composite view on the background layer lists of a table cell and of its
 * row, row group, column and column group.
 */
public class CompositeLayerList implements BackgroundPainter2 {
    /**
     * Enumerate the levels of nesting for background layers.
     * <p>
     * The declaration sequence is the order in which the levels are visited.
     */
    private enum LayerScope {
        /**
         * The declaration order fixes the combined indexing: cell layers come first, then row, row
         * group, column and column group.
         */
        CELL,
        ROW,
        ROW_GROUP,
        COLUMN,
        COLUMN_GROUP
    }

    private final TableCellBox cell;

    private final int columnIndex;

    /**
     * Set once in the constructor. After reset or releaseScope it stays null, so the cell level
     * then contributes nothing.
     */
    private BackgroundPainter2 cellLayers;

    /**
     * Fetched from the table on first use. After being released it is fetched again on the next
     * access, as long as columnIndex is not -1.
     */
    private BackgroundPainter2 columnLayers;

    private BackgroundPainter2 columnGroupLayers;

    public CompositeLayerList(TableCellBox cell) {
        this.cell = cell;
        this.cellLayers = new BackgroundStack(cell);
        // Without declared columns the start column does not identify one column, so column
        // levels are skipped.
        if (!cell.getTable().getSharedTableData().getColumnModel().isEmpty()) {
            this.columnIndex = cell.getStartColumn();
        } else {
            // -1: column and column group layers are not looked up
            this.columnIndex = -1;
        }
    }

    @Override
    public int getLayerCount() {
        // Summing the counts goes through layersFor, so it can trigger the lazy column lookups.
        int count = 0;

        LayerScope[] levels = LayerScope.values();
        for (LayerScope level : levels) {
            BackgroundPainter2 list = layersFor(level);
            if (list != null) {
                count += list.getLayerCount();
            }
        }
        return count;
    }

    @Override
    public BackgroundLayer getCurrentLayer() {
        // Returns the first current layer in level order whose background colour is set. Otherwise
        // it returns the current layer of the last non-null level. Example: a cell with a null
        // colour and a row with a colour yields the row's layer.
        BackgroundLayer layer = null;

        LayerScope[] levels = LayerScope.values();
        for (LayerScope level : levels) {
            BackgroundPainter2 list = layersFor(level);
            if (list != null) {
                layer = list.getCurrentLayer();
                if (layer.getBackgroundColor() != null) {
                    break;
                }
            }
        }
        return layer;
    }

    @Override
    public BackgroundLayer getLayer(int index) {
        // Example: the cell has 2 layers and the row has 1. Index 2 is not less than 2, so it
        // becomes 0 and the row returns its layer 0. An index beyond the total returns null.
        LayerScope[] levels = LayerScope.values();
        for (LayerScope level : levels) {
            BackgroundPainter2 list = layersFor(level);
            if (list != null) {
                int count = list.getLayerCount();
                if (index < count) {
                    return list.getLayer(index);
                }
                index -= count;
            }
        }
        return null;
    }

    @Override
    public boolean hasLayers() {
        // Does not stop at the first level with layers, so every empty level is released during
        // the same call.
        boolean rc = false;

        LayerScope[] levels = LayerScope.values();
        for (LayerScope level : levels) {
            BackgroundPainter2 list = layersFor(level);
            if (list != null) {
                boolean layers = list.hasLayers();
                if (!layers) {
                    releaseScope(level);
                }
                rc |= layers;
            }
        }
        return rc;
    }

    /**
     * Find the background layer list for one level.
     *
     * @param scope level
     * @return the layer list of the level, or <code>null</code> if there is none
     */
    private BackgroundPainter2 layersFor(LayerScope scope) {
        switch (scope) {
            case CELL:
                return cellLayers;
            case COLUMN:
                if (columnLayers == null && columnIndex >= 0) {
                    columnLayers = cell.getTable().getColumnElementLayouter(columnIndex);
                }
                return columnLayers;
            case COLUMN_GROUP:
                if (columnGroupLayers == null && columnIndex >= 0) {
                    columnGroupLayers = cell.getTable().getColumnGroupLayouter(columnIndex);
                }
                return columnGroupLayers;
            // Row and row group lists are not cached here and are requested from the boxes each
            // time.
            case ROW:
                return cell.getRow().updateBackgroundLayerList();
            case ROW_GROUP:
                return cell.getRowBox().updateBackgroundLayerList();
            default:
                return null;
        }
    }

    @Override
    public BlockBox getSource() {
        return cell;
    }

    @Override
    public void reset() {
        // Resets and forgets only the cached cell and column lists. Row and row group lists are
        // left alone.
        if (cellLayers != null) {
            cellLayers.reset();
            cellLayers = null;
        }
        if (columnLayers != null) {
            columnLayers.reset();
            columnLayers = null;
        }
        if (columnGroupLayers != null) {
            columnGroupLayers.reset();
            columnGroupLayers = null;
        }
    }

    /**
     * Release underlying layer lists for the offered level.
     *
     * @param level the level to release
     */
    private void releaseScope(LayerScope level) {
        switch(level) {
            case CELL:
                if (cellLayers != null) {
                    cellLayers.reset();
                    cellLayers = null;
                }
                break;
            case COLUMN:
                if (columnLayers != null) {
                    columnLayers.reset();
                    columnLayers = null;
                }
                break;
            case COLUMN_GROUP:
                if (columnGroupLayers != null) {
                    columnGroupLayers.reset();
                    columnGroupLayers = null;
                }
                break;
            default:
                // For rows and row groups, fetches the list again, resets it, and asks its source
                // box to release the list.
                BackgroundPainter2 list = layersFor(level);
                if (list != null) {
                    list.reset();
                    BlockBox source = list.getSource();
                    if (source != null) {
                        source.releaseBackgroundLayerList();
                    }
                }
                break;
        }
    }
}
