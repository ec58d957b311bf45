/*
 * Paints a fixed list of Paintable objects in list order by calling each one's paint method.
 */
package com.dallator.xml.core.view.css.text;

import com.dallator.util.awt.Paintable;

import java.awt.Graphics;
import java.util.ArrayList;

/**
 * A Text is a sequence of <code>Paintable</code> objects that are painted in order.
 */
public final class Text implements Paintable {

   	private final Paintable[] paintables;


	/**
	 * Constructor for Text.
	 */
	public Text(ArrayList<Paintable> paintables) {
		this.paintables = toPaintableArray(paintables);
	}


    private Paintable[]
    toPaintableArray(ArrayList<Paintable> arr) {
        int size = arr.size();
        // ArrayList.toArray copies, so later changes to the list do not affect this Text; an empty
        // list becomes null, which paint treats as nothing to draw.
        return (size > 0)? arr.toArray(new Paintable[size]) : null;
    }


    public void
    paint(Graphics g) {
        if (paintables != null) {
            for (int i = 0; i < paintables.length; i++) {
                Paintable element = paintables[i];
                element.paint(g);
            }
        }
    }
}
