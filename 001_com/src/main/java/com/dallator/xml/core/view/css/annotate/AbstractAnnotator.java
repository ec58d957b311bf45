package com.dallator.xml.core.view.css.annotate;

import java.text.AttributedCharacterIterator;
import java.text.AttributedString;

/** Abstract Annotator that sets the attribute given by getAnnotationAttribute()
 *  to the value given by getAnnotationValue(), or clears it again on unannotate().
 */
public abstract class AbstractAnnotator implements Annotator {
    abstract protected Object getAnnotationValue();

    abstract protected AttributedCharacterIterator.Attribute getAnnotationAttribute();

    // subclass may change, waiving value evaluation if desired

    protected boolean permitAnnotation() {
        // Subclasses return false to skip annotate entirely, so getAnnotationValue is then never
        // called.
        return true;
    }

    // public interface

    public void annotate(AttributedString text) {
        if (permitAnnotation()) {
            text.addAttribute(getAnnotationAttribute(), getAnnotationValue());
        }
    }

    public void annotate(AttributedString text, int beginIndex, int endIndex) {
        if (permitAnnotation()) {
            text.addAttribute(getAnnotationAttribute(), getAnnotationValue(),
                              beginIndex, endIndex);
        }
    }

    /**
     * Unannotate ignores permitAnnotation and always sets the attribute to null over the whole
     * text.
     */
    public void unannotate(AttributedString text) {
        text.addAttribute(getAnnotationAttribute(), null);
    }

    /**
     * Same as above but limited to the range from beginIndex to endIndex, end exclusive.
     */
    public void unannotate(AttributedString text, int beginIndex, int endIndex) {
        text.addAttribute(getAnnotationAttribute(), null, beginIndex, endIndex);
    }
}
