package com.dallator.xml.core.view.css.scope;

import com.dallator.css.dom.CounterImpl;
import com.dallator.xml.core.view.UpdateLevel;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.content.ContentUtils;
import com.dallator.xml.core.view.css.block.GeneratedText;

public class ScopeUtils {

    /**
     * Returns the given string or, if it is <code>null</code>, the string
     * value of the start lexical unit of the given counter.
     */
    public static String defaultString(String str, CounterImpl counterImpl) {
        if (str == null) {
            // Falls back to the counter's start value as a string.
            str = ContentUtils.stringValueOf
                                     (counterImpl.getRawParameters());
        }
        return str;
    }
    
    /**
     * Invalidates the given box with the expected target level.
     * 
     * @param box
     *            the box to be invalidated
     */
    public static void invalidateNode(BlockBox box) {
        // Generated text only needs its content rebuilt; other boxes are invalidated to need a new
        // layout.
        if (box.isGeneratedTextFormattingContext()) {
            GeneratedText gtfc = (GeneratedText) box.getFormatter();
            gtfc.refreshGeneratedText();
        } else {
            box.invalidate(UpdateLevel.NEED_LAYOUT);
        }
    }

}
