/*
 * Shared base for importers that holds the merge method, one of the four IMPORT_METHOD constants
 * with REPLACEMENT as the default. It also merges a stylesheet list into one sheet, which
 * subclasses then apply in performImport.
 */
package com.dallator.edf.stylemerge;

import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.dom.CSSStyleSheetListImpl;

/**
 * <code>Abstract Class StyleImporter</code>
 * <p/>
 * Base class for importing external stylesheets into a document using one of the import methods below.
 */
public abstract class StyleImporter {


    public static final int IMPORT_METHOD_PRESERVATION = 0;
    public static final int IMPORT_METHOD_COMPLEMENTATION = 1;
    public static final int IMPORT_METHOD_REPLACEMENT = 2;
    public static final int IMPORT_METHOD_OVERWRITE = 3;


    protected int method = IMPORT_METHOD_REPLACEMENT;

    public abstract void performImport();


    protected CSSStyleSheetImpl mergeStyleSheetList(CSSStyleSheetListImpl sheetList) {
        MultipleSheetMerger merger = new MultipleSheetMerger();
        merger.setStyleSheetList(sheetList);
        merger.setImportMethod(getMergeMethod());

        // With IMPORT_METHOD_PRESERVATION the merger does no work, so the result is null, as it is
        // for a null list.
        merger.perform();
        CSSStyleSheetImpl merged = merger.getMergedStyleSheet();
        return merged;
    }


    public int getMergeMethod() {
        return method;
    }

    public void setMergeMethod(int method) {
        this.method = method;
    }


}
