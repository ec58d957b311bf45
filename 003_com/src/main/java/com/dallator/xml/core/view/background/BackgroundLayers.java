/*
 * Holds a fixed array of tiled background painters, copied from a list at construction, and paints
 * them in list order, so earlier entries end up underneath later ones.
 */
package com.dallator.xml.core.view.background;

import com.dallator.util.awt.Paintable;

import java.awt.Graphics;
import java.util.ArrayList;

final public class BackgroundLayers implements Paintable {
    private final TiledBackgroundPainter[] items;

    BackgroundLayers(ArrayList<TiledBackgroundPainter> items) {
        this.items = items.toArray(new TiledBackgroundPainter[items.size()]);
    }

    public boolean hasItems() {
        return items.length > 0;
    }

    public void paint(Graphics g) {
        for (int index = 0; index < items.length; index++) {
            items[index].paint(g);
        }
    }
}
