/*
 * Base for merge edit operations that keeps one flag, preserveFirst, which starts true and is only
 * stored and returned here for subclasses to use.
 */
package com.dallator.edf.editop;

import com.dallator.edf.XMLEditorKit;

abstract public class AbstractMerge extends EditOperation {

    private boolean preserveFirst   = PRESERVE_FIRST_DEFAULT_VALUE;

    public static final boolean PRESERVE_FIRST_DEFAULT_VALUE = true;
    
    public AbstractMerge(XMLEditorKit editorKit, String name) {
        super(editorKit, name);
    }

    public void setPreserveFirst(boolean preserveFirst) {
        this.preserveFirst = preserveFirst;
    }

    public boolean isPreserveFirst() {
        return preserveFirst;
    }

}
