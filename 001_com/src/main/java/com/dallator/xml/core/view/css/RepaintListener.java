/*
 * Callback interface that receives the rectangular area to be repainted.
 */
package com.dallator.xml.core.view.css;

import java.awt.Rectangle;

public interface RepaintListener {

    public void repaintComponent(Rectangle repaintArea);
}
