/*
 * Folds a list of stylesheets, in list order, into one stylesheet using a StyleSheetMerge whose
 * result is fed back as the next primary. Callers set the list and an import method, through the
 * constructor or the setters, then call perform and read getMergedStyleSheet. Each setter clears
 * any earlier result, so a merge made before reconfiguration is never returned.
 */
package com.dallator.edf.stylemerge;

import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.dom.CSSStyleSheetListImpl;

/**
 * This class is a simple Helper class for merging a list of {@link CSSStyleSheetImpl}s in the order of their list.
 *
 * @see StyleElementImport#mergeStyleSheetList(CSSStyleSheetListImpl)
 */
public class MultipleSheetMerger {
    private int importMethod;
    private CSSStyleSheetListImpl styleSheetList;
    private CSSStyleSheetImpl mergedStyleSheet = null;


    public MultipleSheetMerger() {
        this(-1, null);
    }

    public MultipleSheetMerger(int importMethod, CSSStyleSheetListImpl styleSheetList) {
        this.importMethod = importMethod;
        this.styleSheetList = styleSheetList;
    }


    public void perform() {
        // Only methods above zero run a merge: the default -1 and IMPORT_METHOD_PRESERVATION (0)
        // leave the result null, and so does a null list.
        if (importMethod > 0 && styleSheetList != null) {
            mergedStyleSheet = mergeSheetList(styleSheetList);
        }
    }

    private CSSStyleSheetImpl mergeSheetList(CSSStyleSheetListImpl sheetList) {
        CSSStyleSheetImpl result;
        // A list holding a single sheet returns that sheet itself, without merging it.
        if (sheetList.getLength() > 1) {
            result = mergeAllSheets(sheetList);
        } else {
            result = (CSSStyleSheetImpl) sheetList.getItem(0);
        }
        return result;
    }

    private CSSStyleSheetImpl mergeAllSheets(CSSStyleSheetListImpl sheetList) {
        // Starting from an empty sheet, sheets A, B, C produce ((empty + A) + B) + C. Each
        // performMerge builds a new sheet from the primary's CSS text, and that new sheet becomes
        // the primary for the next step.
        CSSStyleSheetImpl mergedSheet = new CSSStyleSheetImpl();
        StyleSheetMerge merge = new StyleSheetMerge(mergedSheet, null);
        merge.setMethod(importMethod);
        for (int i = 0; i < sheetList.getLength(); i++) {
            merge.setSecondary((CSSStyleSheetImpl) sheetList.getItem(i));
            merge.performMerge();
            mergedSheet = merge.getMerged();
            merge.setPrimary(mergedSheet);
        }
        return mergedSheet;
    }


    public void setImportMethod(int importMethod) {
        this.importMethod = importMethod;
        this.mergedStyleSheet = null;
    }

    public void setStyleSheetList(CSSStyleSheetListImpl styleSheetList) {
        this.styleSheetList = styleSheetList;
        this.mergedStyleSheet = null;
    }

    public CSSStyleSheetListImpl getStyleSheetList() {
        return styleSheetList;
    }

    public int getImportMethod() {
        return importMethod;
    }

    public CSSStyleSheetImpl getMergedStyleSheet() {
        return mergedStyleSheet;
    }


}
