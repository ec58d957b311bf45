/*
 * Holds the ordered TextRun items of one line, which RunBuilder fills directly through the
 * package-visible runs list. After building, runs marked right-to-left can be reordered in place,
 * and computeBounds reduces the runs to one size.
 */
package com.dallator.xml.core.view.css.decoration;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Holds the text runs of a line of text.
 */
final class LineBox {

    final ArrayList<TextRun> runs = new ArrayList<TextRun>();
    private final DecorationSettings context;


    public LineBox(final DecorationSettings context) {
        this.context = context;
    }

    /**
     * Reverses each maximal block of consecutive runs whose underline flag is set, where
     * RunBuilder sets that flag from RUN_DIRECTION; for example, [A, B*, C*, D] becomes [A, C*,
     * B*, D]. Setting i to s lets the loop's increment skip the run at s, which is unflagged.
     */
    public void reverseMarkedRuns() {
        final int count = runs.size();
        for (int i = 0; i < count; i++) {
            final TextRun item = runs.get(i);
            if (item.underline) {
                int s = i + 1;
                while (s < count && runs.get(s).underline) {
                    s++;
                }
                Collections.reverse(runs.subList(i, s));
                i = s;
            }
        }
    }

    /**
     * The width is the sum of each run's leading, and the height is the largest spacing. The x and
     * y stay 0, and an empty line gives 0×0.
     */
    public Rectangle2D computeBounds() {
        final Rectangle2D.Double result = new Rectangle2D.Double();
        final int count = runs.size();
        for (int i = 0; i < count; i++) {
            final TextRun item = runs.get(i);
            if (item.spacing > result.height) {
                result.height= item.spacing;
            }
            result.width += item.leading;
        }
        return result;
    }

}
