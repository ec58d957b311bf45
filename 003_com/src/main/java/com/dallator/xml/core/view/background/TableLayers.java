/*
 * Presents the background layers of a table cell and of the row, row group, column and column
 * group around it as one RoundedCornerFactory. Every query walks the levels in TableLevel order,
 * so layer indices count cell layers first, then ROW, ROW_GROUP, COLUMN and COLUMN_GROUP. The cell
 * layer is created up front, and the two column levels are fetched lazily from the table grid and
 * cached. The ROW and ROW_GROUP factories are requested again on each lookup.
 */
package com.dallator.xml.core.view.background;

import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.table2.TableCell2;

public class TableLayers implements RoundedCornerFactory {
    private enum TableLevel {
        CELL, ROW, ROW_GROUP, COLUMN, COLUMN_GROUP
    }

    private final TableCell2 table;
    private final int columnIndex;
    private RoundedCornerFactory cellLayer;
    private RoundedCornerFactory rowLayer;
    private RoundedCornerFactory rowGroupLayer;

    /**
     * Empty grid geometry leaves columnIndex at -1, which turns off both column levels in
     * layerFor.
     */
    public TableLayers(TableCell2 table) {
        this.table = table;
        this.cellLayer = new BackgroundLayers2(table);
        if (!table.getTableGrid().getSharedData().getGeometry().isEmpty()) {
            columnIndex = table.getStartColumn();
        } else {
            columnIndex = -1;
        }
    }

    @Override
    public int getIndex() {
        int index = 0;
        for (TableLevel level : TableLevel.values()) {
            RoundedCornerFactory factory = layerFor(level);
            if (factory != null) {
                index += factory.getIndex();
            }
        }
        return index;
    }

    @Override
    public BackgroundImageLayout getClip() {
        BackgroundImageLayout layout = null;
        for (TableLevel level : TableLevel.values()) {
            RoundedCornerFactory factory = layerFor(level);
            if (factory != null) {
                layout = factory.getClip();
                if (layout.getColor() != null) {
                    return layout;
                }
            }
        }
        return layout;
    }

    @Override
    public BackgroundImageLayout getCorner(int index) {
        for (TableLevel level : TableLevel.values()) {
            RoundedCornerFactory factory = layerFor(level);
            if (factory != null) {
                int imageCount = factory.getIndex();
                if (index < imageCount) {
                    return factory.getCorner(index);
                }
                index -= imageCount;
            }
        }
        return null;
    }

    @Override
    public boolean isClipped() {
        boolean clipped = false;
        for (TableLevel level : TableLevel.values()) {
            RoundedCornerFactory factory = layerFor(level);
            if (factory != null) {
                boolean clipped2 = factory.isClipped();
                if (!clipped2) {
                    releaseLayer(level);
                }
                clipped |= clipped2;
            }
        }
        return clipped;
    }

    private RoundedCornerFactory layerFor(TableLevel level) {
        switch (level) {
            case CELL:
                return cellLayer;

            case ROW:
                return table.getBox().getOrCreateBackgroundLayers();

            case ROW_GROUP:
                return table.getRow().getOrCreateBackgroundLayers();

            case COLUMN:
                if (rowLayer == null && columnIndex >= 0) {
                    rowLayer = table.getTableGrid().getCell(columnIndex);
                }
                return rowLayer;

            case COLUMN_GROUP:
                if (rowGroupLayer == null && columnIndex >= 0) {
                    rowGroupLayer = table.getTableGrid().getSpanningCell(columnIndex);
                }
                return rowGroupLayer;

            default:
                return null;
        }
    }

    @Override
    public LayoutBox getElement() {
        return table;
    }

    @Override
    public void apply() {
        if (cellLayer != null) {
            cellLayer.apply();
            cellLayer = null;
        }
        if (rowLayer != null) {
            rowLayer.apply();
            rowLayer = null;
        }
        if (rowGroupLayer != null) {
            rowGroupLayer.apply();
            rowGroupLayer = null;
        }
    }

    private void releaseLayer(TableLevel level) {
        switch (level) {
            case CELL:
                if (cellLayer != null) {
                    cellLayer.apply();
                    cellLayer = null;
                }
                break;
            case COLUMN:
                if (rowLayer != null) {
                    rowLayer.apply();
                    rowLayer = null;
                }
                break;
            case COLUMN_GROUP:
                if (rowGroupLayer != null) {
                    rowGroupLayer.apply();
                    rowGroupLayer = null;
                }
                break;

            // ROW and ROW_GROUP have no cached field, so they are applied and then cleared from
            // the box that owns them.
            default:
                RoundedCornerFactory factory = layerFor(level);
                if (factory != null) {
                    factory.apply();
                    LayoutBox box = factory.getElement();
                    if (box != null) {
                        box.clearBackgroundLayers();
                    }
                }
        }
    }

}
