/*
 * Holds the border's paint commands and the padding, border and content shapes used to clip the
 * background. paint fills each command's shape with its paint in array order. allOpaque is
 * computed once at construction and reports whether every command is non-translucent.
 */
package com.dallator.xml.core.view.css.border;

import com.dallator.util.awt.Paintable;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.util.ArrayList;

/**
 * <code>{@link BorderRenderer}</code> paints the border of a box and provides its padding, border and content shapes.
 */
public final class BorderRenderer implements Paintable {

    private final PaintCommand[] paints;
    private final boolean allOpaque;
    private final Shape paddingShape;
    private final Shape borderShape;
    private final Shape contentShape;

    /**
     * paints is assigned before computeOpaque because that method reads it. Swapping these lines
     * would make allOpaque always false.
     */
    BorderRenderer(final ArrayList<PaintCommand> path, final Shape paddingShape, final Shape borderShape, final Shape contentShape) {
        this.paints = toPaintArray(path);
        this.allOpaque = computeOpaque();
        this.paddingShape = paddingShape;
        this.borderShape = borderShape;
        this.contentShape = contentShape;
    }

    public boolean hasPaints() {
        return paints != null;
    }

    /**
     * An empty list becomes null, so hasPaints and paint treat it as having no border.
     */
    private PaintCommand[] toPaintArray(final ArrayList<PaintCommand> path) {
        final int size = path.size();
        if (size > 0) {
            return path.toArray(new PaintCommand[size]);
        } else {
            return null;
        }
    }

    public boolean isAllOpaque() {
        return allOpaque;
    }

    /**
     * False when there are no paints at all. Otherwise it is true only if no command is
     * translucent.
     */
    private boolean computeOpaque() {
        if (paints != null) {
            for (int i = 0; i < paints.length; i++) {
                final PaintCommand cmd = paints[i];
                if (cmd.translucent) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void paint(final Graphics g) {
        if (paints != null) {
            final Graphics2D g2d = (Graphics2D) g;
            for (int i = 0; i < paints.length; i++) {
                final PaintCommand cmd = paints[i];
                // Later commands are drawn over earlier ones, so the order of the list sets the
                // overlap.
                g2d.setPaint(cmd.paint);
                g2d.fill(cmd.shape);
            }
        }
    }

    public Shape getPaddingShape() {
        return paddingShape;
    }

    public Shape getBorderShape() {
        return borderShape;
    }

    public Shape getContentShape() {
        return contentShape;
    }

}
