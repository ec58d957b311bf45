/*
 * Forwards each annotate and unannotate call, with its range if one is given, to a list of child
 * annotators in array order, so later children see the attributes that earlier ones wrote. A null
 * array or null entries are skipped, which makes them no-ops.
 */
package com.dallator.xml.core.view.css.annotate;

import java.text.AttributedString;

/** an annotator that calls a set of one-at-a-time annotators,
 *  passing along the start and end index, if applicable
 */

public class MultiAnnotator implements Annotator {
    /**
     * Package-private so that package subclasses can fill it after calling super(null), as
     * AbstractTextColorAnnotator does.
     */
    Annotator[] annotators = null;

    // constructors
    public MultiAnnotator(Annotator first, Annotator second) {
        // Keeps the two given annotators in this order; either may be null and is then skipped.
        annotators = new Annotator[]{first, second};
    }

    public MultiAnnotator(Annotator[] annotators) {
        if (annotators != null) {
            // Cloning the array means later changes to the caller's array do not alter this list;
            // the annotators themselves are shared.
            this.annotators = annotators.clone();
        }
    }

    // public interface

    public final void annotate(AttributedString text) {
        if (annotators != null) {
            for (int i = 0, l = annotators.length; i < l; i++) {
                final Annotator a = annotators[i];
                if (a != null) {
                    a.annotate(text);
                }
            }
        }
    }

    public final void annotate(AttributedString text, int beginIndex, int endIndex) {
        if (annotators != null) {
            for (int i = 0, l = annotators.length; i < l; i++) {
                final Annotator a = annotators[i];
                if (a != null) {
                    a.annotate(text, beginIndex, endIndex);
                }
            }
        }
    }

    public final void unannotate(AttributedString text) {
        if (annotators != null) {
            for (int i = 0, l = annotators.length; i < l; i++) {
                final Annotator a = annotators[i];
                if (a != null) {
                    a.unannotate(text);
                }
            }
        }
    }

    public final void unannotate(AttributedString text, int beginIndex, int endIndex) {
        if (annotators != null) {
            for (int i = 0, l = annotators.length; i < l; i++) {
                final Annotator a = annotators[i];
                if (a != null) {
                    a.unannotate(text, beginIndex, endIndex);
                }
            }
        }
    }
}
