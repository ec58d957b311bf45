package com.dallator.edf.style;

import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.dom.CSSStyleSheetListImpl;

/**
 * Reduces a list of style sheets to one sheet. A single-entry list yields that sheet itself, not a
 * copy.
 */
public class StyleSheetCombiner {
    private int mode;
    private CSSStyleSheetListImpl sheetList;
    private CSSStyleSheetImpl result = null;

    /**
     * Instantiates a new style sheet combiner with no mode set.
     */
    public StyleSheetCombiner() {
        // A mode of -1 makes combine a no-op until setMode is called with a positive mode.
        this(-1, null);
    }

    /**
     * Instantiates a new style sheet combiner.
     * 
     * @param mode
     *            the application mode
     * @param sheetList
     *            the sheet list
     */
    public StyleSheetCombiner(int mode, CSSStyleSheetListImpl sheetList) {
        super();
        this.mode = mode;
        this.sheetList = sheetList;
    }

    /**
     * Combine the sheet list specified by this StyleSheetCombiner with the application mode into a single style sheet.
     */
    public void combine() {
        // Mode none or no list leaves the result at null.
        if (mode > StyleApplierBase.MODE_NONE && sheetList != null) {
            result = selectSheet(sheetList);
        }
    }

    /**
     * Select the sheet to apply to the target document from the given list of style sheets.
     * 
     * @param list
     *            the list
     * 
     * @return the CSS style sheet impl
     */
    private CSSStyleSheetImpl selectSheet(CSSStyleSheetListImpl list) {
        CSSStyleSheetImpl mergedSheet;
        if (list.getLength() > 1) {
            mergedSheet = mergeAll(list);
        } else { // #TODO: What to do if sheetList contains no sheets?
            mergedSheet = (CSSStyleSheetImpl) list.getItem(0);
        }
        return mergedSheet;
    }

    /**
     * Merge all.
     * 
     * @param list
     *            the list
     * 
     * @return the CSS style sheet impl
     */
    private CSSStyleSheetImpl mergeAll(CSSStyleSheetListImpl list) {
        // Folds the sheets in list order onto an initially empty sheet, so later sheets act as
        // overlays for earlier ones. For example, with sheets A, B and C the result is ((empty +
        // A) + B) + C.
        CSSStyleSheetImpl result = new CSSStyleSheetImpl();
        StyleSheetMerger merger = new StyleSheetMerger(result, null);
        merger.setMode(mode);
        for (int i = 0; i < list.getLength(); i++) {
            merger.setOverlaySheet((CSSStyleSheetImpl) list.getItem(i));
            merger.merge();
            result = merger.getMergedSheet();
            merger.setBaseSheet(result);
        }
        return result;
    }

    /**
     * Sets the application mode.
     * 
     * @param mode
     *            the application mode to set
     */
    public void setMode(int mode) {
        // Changing the mode or the list discards a previous result, so combine must run again.
        this.mode = mode;
        result = null;
    }

    /**
     * Sets the sheet list.
     * 
     * @param sheetList
     *            the new sheet list
     */
    public void setSheetList(CSSStyleSheetListImpl sheetList) {
        this.sheetList = sheetList;
        result = null;
    }

    /**
     * Gets the sheet list.
     * 
     * @return the sheet list
     */
    public CSSStyleSheetListImpl getSheetList() {
        return sheetList;
    }

    /**
     * Gets the application mode.
     * 
     * @return the mode
     */
    public int getMode() {
        return mode;
    }

    /**
     * @return the result
     */
    public CSSStyleSheetImpl getResult() {
        return result;
    }

}
