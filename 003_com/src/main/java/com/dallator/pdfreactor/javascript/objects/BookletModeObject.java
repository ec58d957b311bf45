/*
 * Holds booklet-mode settings: a sheet size and margin as strings and a right-to-left flag, set
 * directly or read from a script object's sheetSize, sheetMargin and rtl keys.
 */
package com.dallator.pdfreactor.javascript.objects;

import com.dallator.mozilla.javascript.NativeObject;

public class BookletModeObject  extends AbstractJavaScriptObject {

	private static final String SHEET_SIZE_KEY = "sheetSize";

	private static final String SHEET_MARGIN_KEY = "sheetMargin";

	private static final String RTL_KEY = "rtl";

	private String sheetSize = null;

	private String sheetMargin = null;

	private boolean rtl = false;

	public BookletModeObject() {
		super();
	}

	public BookletModeObject(String sheetSize, String sheetMargin, boolean rtl) {
		super();
		setSheetSize(sheetSize);
		setSheetMargin(sheetMargin);
		setRtl(rtl);
	}

	/**
	 * Absent keys keep the defaults of null size and margin and false rtl; rtl goes through
	 * Boolean.parseBoolean, so only a value whose string form is true, in any letter case, turns
	 * it on.
	 */
	public BookletModeObject(NativeObject bookletObject) {
		super();
		if (bookletObject.containsKey(SHEET_MARGIN_KEY)) {
			setSheetMargin(bookletObject.get(SHEET_MARGIN_KEY).toString());
		}
		if (bookletObject.containsKey(SHEET_SIZE_KEY)) {
			setSheetSize(bookletObject.get(SHEET_SIZE_KEY).toString());
		}
		if (bookletObject.containsKey(RTL_KEY)) {
			setRtl(Boolean.parseBoolean(bookletObject.get(RTL_KEY).toString()));
		}
	}

	public String getSheetSize() {
		return sheetSize;
	}

	public void setSheetSize(String sheetSize) {
		this.sheetSize = sheetSize;
	}

	public String getSheetMargin() {
		return sheetMargin;
	}

	public void setSheetMargin(String sheetMargin) {
		this.sheetMargin = sheetMargin;
	}

	public boolean isRtl() {
		return rtl;
	}

	public void setRtl(boolean rtl) {
		this.rtl = rtl;
	}
}
