/*
 * Contract for a paintable piece of a line that reports its edges, draws at an offset with a given
 * paint, and may carry a shadow.
 */
package com.dallator.xml.core.view.css.decoration;

import com.dallator.util.awt.Paintable;

import java.awt.Graphics;
import java.awt.Paint;

public interface DecorationItem extends Paintable {    
    float getLeft();
    float getTop();
    float getRight();
    float getBottom();
    void drawTo(Graphics g, float offsetX, float offsetY, Paint paint);
    TextShadow getShadow();
}
