/*
 * Clears one attribute: both annotate variants delegate to unannotate, which sets the attribute to
 * null over the whole text or the range, so getAnnotationValue is never consulted and
 * permitAnnotation is bypassed.
 */
package com.dallator.xml.core.view.css.annotate;

import java.text.AttributedCharacterIterator;
import java.text.AttributedString;

public class UnAnnotator extends AbstractAnnotator {
    final AttributedCharacterIterator.Attribute attribute;

    public UnAnnotator(AttributedCharacterIterator.Attribute attribute) {
        this.attribute = attribute;
    }

    protected final AttributedCharacterIterator.Attribute getAnnotationAttribute() {
        return attribute;
    }

    protected final Object getAnnotationValue() {
        return null;
    }

    public void annotate(AttributedString text, int beginIndex, int endIndex) {
        unannotate(text, beginIndex, endIndex);
    }

    public void annotate(AttributedString text) {
        unannotate(text);
    }
}
