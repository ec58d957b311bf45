/*
 * Mutable corner record holding an origin point and signed radii.
 */
package com.dallator.xml.core.view.background;

final class Extent {
    float originX;
    float originY;
    float radiusX;
    float radiusY;

    public Extent() {}
}
