/*
 * Reports a measured string's advance width and the extents of its drawn ink box.
 */
package com.dallator.xml.replacedElements.canvas.g2d;

public interface TextMetrics {

    double getWidth();

    double getActualBoundingBoxAscent();

    double getActualBoundingBoxDescent();

    double getActualBoundingBoxLeft();

    double getActualBoundingBoxRight();

}
