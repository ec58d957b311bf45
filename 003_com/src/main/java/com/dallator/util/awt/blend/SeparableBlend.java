/*
 * Base class for modes applied channel by channel to normalized values.
 */
package com.dallator.util.awt.blend;

public abstract class SeparableBlend extends BlendMode {
    SeparableBlend() {
    }

    public abstract float blend(float src, float dest);
}
