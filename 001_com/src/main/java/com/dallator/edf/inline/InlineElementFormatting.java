/*
 * Inline ElementFormattingOperation that adds only a no-argument constructor.
 */
package com.dallator.edf.inline;

import com.dallator.edf.editop.ElementFormattingOperation;

public class InlineElementFormatting extends ElementFormattingOperation {

    // -> CONSTRUCTORS
    public InlineElementFormatting() {
    }
    // <--
}
