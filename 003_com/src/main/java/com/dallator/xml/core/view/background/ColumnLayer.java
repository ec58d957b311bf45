/*
 * Computes the background area for a range of table columns instead of the whole box, using the
 * shared table layout's column positions and cell spacing; the owning box must be a TableBox,
 * since it is cast to one.
 */
package com.dallator.xml.core.view.background;

import com.dallator.css.CssKeyword;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.table2.TableBox;
import com.dallator.xml.core.view.table2.TableLayout;
import com.dallator.xml.core.view.table2.WidthSolver;

public class ColumnLayer extends BackgroundImageLayout {
    private int startColumn;
    private int endColumn;

    public ColumnLayer(LayoutBox box, int startColumn, int endColumn) {
        super(box);
        this.startColumn = startColumn;
        this.endColumn = endColumn;
    }

    @Override
    protected FloatRect getAreaForBox(LayoutBox box, CssKeyword origin) {
        TableLayout tbl = ((TableBox) box).getSharedData();
        float horSpacing = tbl.getHorizontalSpacing() / 2f;
        float verSpacing = tbl.getVerticalSpacing();
        WidthSolver solver = tbl.getWidthSolver();
        float startOffset;
        float endOffset;
        // In right-to-left tables, the start column lies at the larger offset, so the roles of the
        // two positions swap.
        if(solver.isLeftToRight()) {
            startOffset = solver.getPosition(startColumn);
            endOffset = solver.getPosition(endColumn + 1);
        } else {
            endOffset = solver.getPosition(startColumn);
            startOffset = solver.getPosition(endColumn + 1);
        }
        // Half the horizontal spacing is trimmed from each side: positions 100 and 200 with
        // spacing 10 give 105 to 195, a width of 90.
        endOffset -= horSpacing;
        startOffset += horSpacing;
        float w = endOffset - startOffset;
        // The area is inset from the content top and bottom by the full vertical spacing, so its
        // height is the content height minus twice that spacing.
        float h = box.getContentY() + verSpacing;
        float y = box.getContentHeight() - verSpacing * 2;
        return new FloatRect(box.getContentX() + startOffset, h, w, y);
    }
}
