/*
 * Applies a text color and a background color supplied by the subclass as the AWT text attributes
 * FOREGROUND and BACKGROUND. It does this by filling the inherited MultiAnnotator list with two
 * inner ColorAnnotators. Each inner annotator is non-static and calls the outer getTextColor or
 * getBackgroundColor at annotate time, so the colors are read on every call rather than captured
 * at construction.
 */
package com.dallator.xml.core.view.css.annotate;

import java.awt.Color;
import java.awt.font.TextAttribute;
import java.text.AttributedCharacterIterator;

/**
 * Annotates text with the foreground and background colors given by the subclass.
 * Colors that are null or fully transparent are not applied.
 */
public abstract class AbstractTextColorAnnotator extends MultiAnnotator {
    abstract protected Color getTextColor();

    abstract protected Color getBackgroundColor();

    abstract class ColorAnnotator extends AbstractAnnotator {
        /**
         * Skips annotating when the color is null or has alpha 0; unannotate is not gated by this
         * check, so it clears the attribute either way.
         */
        protected final boolean permitAnnotation() {
            Color color = getColor();
            return (color != null) && color.getAlpha() > 0;
        }

        protected final Object getAnnotationValue() {
            return getColor();
        }

        abstract Color getColor();
    }

    class ForegroundColorAnnotator extends ColorAnnotator {
        protected final AttributedCharacterIterator.Attribute getAnnotationAttribute() {
            return TextAttribute.FOREGROUND;
        }

        final Color getColor() {
            return getTextColor();
        }
    }

    class BackgroundColorAnnotator extends ColorAnnotator {
        protected final AttributedCharacterIterator.Attribute getAnnotationAttribute() {
            return TextAttribute.BACKGROUND;
        }

        final Color getColor() {
            return getBackgroundColor();
        }
    }

    public AbstractTextColorAnnotator() {
        super(null);
        annotators = new Annotator[]{
                         new ForegroundColorAnnotator(),
                         new BackgroundColorAnnotator()};
    }
}
