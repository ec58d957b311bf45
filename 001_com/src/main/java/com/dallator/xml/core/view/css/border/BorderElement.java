package com.dallator.xml.core.view.css.border;

import java.awt.Paint;
import java.awt.Shape;

/* A filled shape of a border with its paint and whether it is opaque.
 */
final class BorderElement {
    final Shape shape;
    final Paint paint;
    final boolean opaque;

    BorderElement(Shape shape, Paint paint,
                  boolean opaque) {
        this.shape = shape;
        this.paint = paint;
        this.opaque = opaque;
    }
}
