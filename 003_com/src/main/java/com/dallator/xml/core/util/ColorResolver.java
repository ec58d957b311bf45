/*
 * Maps a CSS value to an AWT Color in a layout box's style context.
 */
package com.dallator.xml.core.util;

import com.dallator.css.dom.CssValueExt;
import com.dallator.xml.core.view.layout.LayoutBox;

import java.awt.Color;

public interface ColorResolver {

    Color resolveColor(CssValueExt value, LayoutBox style);

}
