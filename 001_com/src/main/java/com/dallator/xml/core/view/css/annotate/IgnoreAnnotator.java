/*
 * Marks text with a yellow wiggly line by setting StringPainter.WIGGLY_LINE to WIGGLY_LINE_ON and
 * WIGGLY_LINE_COLOR to yellow.
 */
package com.dallator.xml.core.view.css.annotate;

import com.dallator.util.awt.StringPainter;

import java.awt.Color;

public class IgnoreAnnotator extends MultiAnnotator {
    public IgnoreAnnotator() {
        super(new ObjectAnnotator(StringPainter.WIGGLY_LINE, StringPainter.WIGGLY_LINE_ON),
              new ObjectAnnotator(StringPainter.WIGGLY_LINE_COLOR, Color.yellow)
        );
    }
}
