package com.dallator.edf.style;

import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.dom.CSSStyleSheetListImpl;

/**
 * Base for appliers that push a style sheet into a document. The mode defaults to overwrite.
 */
public abstract class StyleApplierBase {
    /** Style application mode: Do not apply style. */
    public static final int MODE_NONE = 0;
    /** Style application mode: Add style properties (do not overwrite). */
    public static final int MODE_ADD_MISSING = 1;
    /** Style application mode: Overwrite all properties. */
    public static final int MODE_OVERWRITE = 2;
    /** Style application mode: Replace the style completely. */
    public static final int MODE_REPLACE = 3;

    protected int mode;

    /**
     * Instantiates a new style applier base.
     */
    public StyleApplierBase() {
        super();
        mode = MODE_OVERWRITE;
    }

    /**
     * Apply the style to a document.
     */
    public abstract void apply();

    /**
     * Combine sheets.
     * 
     * @param sheetList
     *            the sheet list
     * 
     * @return the CSS style sheet impl
     */
    protected CSSStyleSheetImpl combineSheets(CSSStyleSheetListImpl sheetList) {
        // Passes this applier's current mode on, so a mode change must be made before apply to
        // affect combining.
        StyleSheetCombiner combiner = new StyleSheetCombiner();
        combiner.setSheetList(sheetList);
        combiner.setMode(getMode());
        combiner.combine();
        return combiner.getResult();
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
     * Sets the application mode.
     * 
     * @param mode
     *            the new mode
     */
    public void setMode(int mode) {
        this.mode = mode;
    }
}
