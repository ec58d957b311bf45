/*
 * Holds layout values and DOM names as strings, read through toString or getValue, which both
 * return the same text. Numeric entries such as the zoom bounds stay text, so callers parse them.
 */
package com.dallator.viewer.constants;

/**
 * Constant values for layout information.
 */
public enum LayoutConstants {
	
	NAVIGATION_COMPONENT_HEIGHT_EM("4.5"),

	/**
	 * 72 is 4.5 times 16, the pixel value of the em height above at 16 px per em.
	 */
	NAVIGATION_COMPONENT_HEIGHT_PX("72"),
	
	PAGE_CONTAINER_PADDING_TOP_EM("2"),

	/**
	 * 32 is 2 times 16, matching the 2 em top padding at 16 px per em.
	 */
	PAGE_CONTAINER_PADDING_PX("32"),
	
	MAX_ZOOM("500"),
	
	MIN_ZOOM("1"),
	
	/**
	 * This CSS attribute selector matches every div whose id starts with "page".
	 */
	PAGES_SELECTOR_ID("div[id^='page']"),
	
	PAGE_CONTAINER_NAME("pageContainer"),

	NAVIGATION_COMPONENT_NAME("navigationComponent"),
	
	SCROLL_CONTAINER_NAME("scrollContainer"),
	
	ZOOM_CONTAINER_NAME("zoomContainer"),
	
	SHEET_CONTAINER_NAME("sheetContainer"),
	
	SCROLL_DIRECTION_CHANGE_NAME("sdChange"),
	
	MULTI_SELECT_NAME("multiSelect"),
	
	SELECT_BOX_NAME("selectBox"),

	OVER_SELECT_NAME("overSelect"),

	CHECKBOXES_NAME("checkboxes"),
	
	ZOOM_LEVEL_NAME("zoomLevel"),

	CURRENT_PAGE_NAME("currentPage"),
	
	SPACER_NAME("spacer"),

	SCROLL_DIRECTION_NAME("scrollDirection"),

	BROWSER_PREFERENCES_NAME("browserPreferences");

	private final String value;

	private LayoutConstants(String value) {
		this.value = value;
	}
	
	@Override
    public String toString() {
        return this.value;
    }
	
	public String getValue() {
		return this.value;
	}

}
