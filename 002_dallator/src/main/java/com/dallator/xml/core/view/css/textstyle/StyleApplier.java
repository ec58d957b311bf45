/*
 * Writes or removes text attributes on an AttributedString, either on the whole string or from
 * start inclusive to end exclusive.
 */
package com.dallator.xml.core.view.css.textstyle;

import java.text.AttributedString;

public interface StyleApplier {

    void apply(AttributedString typestr);

    void applyRange(AttributedString typestr,
                    int start,
                    int end);

    void clear(AttributedString typestr);

    void clearRange(AttributedString typestr,
                    int start,
                    int end);

}
