package com.dallator.xml.core.view.css.border;

import com.dallator.util.awt.ClipShape;

import java.awt.Graphics;
import java.util.ArrayList;

/**
 * A graphic object to paint multiple background layers. It has one or multiple
 * layer objects that are arranged inside the instance. This object is built by
 * the {@link BackgroundPainter} and can be used after creation.
 *
 * @see BackgroundPainter
 */
public final class BackgroundPainting implements ClipShape {

    /**
     * Painted in array order, bottom layer first.
     */
    private final BackgroundPainter3[] layers;

    private final BorderPainter border;

    BackgroundPainting(ArrayList<BackgroundPainter3> buffs, BorderPainter uprightBorder) {
        // Copies the list so the painter can reuse and clear its own buffer.
        this.layers = buffs.toArray(new BackgroundPainter3[buffs.size()]);
        this.border = uprightBorder;
    }

    public boolean hasLayers() {
        return (this.layers.length > 0);
    }

    public BorderPainter getBorder() {
        return this.border;
    }

    @Override
    public void paint(Graphics g) {
        for (int k = 0; k < this.layers.length; k++) {
            this.layers[k].paint(g);
        }
    }
}
