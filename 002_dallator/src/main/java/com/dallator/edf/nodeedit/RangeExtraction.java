/*
 * Extracts a range by delegating to a RangeOperation configured with operation 0. Range, offset
 * (stored as the flag), editor kit, items and silent mode are passed to that delegate, and the
 * fragment is read back from it.
 */
package com.dallator.edf.nodeedit;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.editop.EditOperation;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.ranges.Range;

public class  RangeExtraction extends EditOperation {

    public RangeExtraction() { this(null); }

    public RangeExtraction(XMLEditorKit kit) { 
        super(kit, "Range Extraction");
        extractor = new RangeOperation(kit);
        extractor.setOperation(0);
    }




    public void setRange(Range range) { extractor.setRange(range); }

    public Range getRange() { return extractor.getRange(); }

    public void setOffset(int offset) { extractor.setFlag(offset); }

    public int getOffset() { return extractor.getFlag(); }

    @Override
    public void setEditorKit(XMLEditorKit kit) { 
        super.setEditorKit(kit);
        // Keeps the delegate's kit in step with this operation's kit.
        extractor.setEditorKit(kit);
    }




    public DocumentFragment getFragment() { return extractor.getFragment(); }




    @Override
    public void doEdit() {
        // Items and silent mode are copied on each call, so changes made after construction reach
        // the delegate.
        extractor.setItems(getItems());
        extractor.setSilent(isSilent());
        extractor.doEdit();
    }





    private RangeOperation extractor;


}
