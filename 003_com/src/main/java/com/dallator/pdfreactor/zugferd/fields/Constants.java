/*
 * Shared constants for invoice generation: profile names, date patterns, dotted section paths, a
 * list separator and severity levels. Validator reads the profile, path and segment values to
 * build its membership sets.
 */
package com.dallator.pdfreactor.zugferd.fields;

public class Constants {

	/**
	 * Profile names are compared by Validator as exact lower-case strings.
	 */
	public static final String PROFILE_BASIC = "basic";
	public static final String PROFILE_COMFORT = "comfort";
	public static final String PROFILE_EXTENDED = "extended";

	public static final String DATE_FORMAT_DAY = "yyyyMMdd";
	public static final String DATE_FORMAT_MONTH = "yyyyMM";
	/**
	 * Upper-case Y and lower-case w are the week-based-year and week-of-year pattern letters, so
	 * near year boundaries this pattern's year can differ from the calendar year used by the
	 * patterns above.
	 */
	public static final String DATE_FORMAT_WEEK = "YYYYww";
	public static final String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

	/**
	 * A dot separates a parent section from its child. Validator's parent and grandparent checks
	 * split on the last dot, so item.tax has the parent item.
	 */
	public static final String ITEM_PATH = "item";
	public static final String ITEM_TAX_PATH = "item.tax";
	public static final String TAX_PATH = "tax";
	public static final String ALLOWANCE_CHARGE_PATH = "allowance-charge";
	public static final String ALLOWANCE_CHARGE_TAX_PATH = "allowance-charge.tax";
	public static final String LOGISTIC_CHARGE_PATH = "logistic-charge";
	public static final String LOGISTIC_CHARGE_TAX_PATH = "logistic-charge.tax";
	public static final String DOCUMENT_NOTE_PATH = "document-note";
	public static final String ITEM_NOTE_PATH = "item.note";
	public static final String PAYMENT_TERMS_PATH = "payment-terms";
	public static final String ITEM_GROSS_PRICE_ALLOWANCE_CHARGE_PATH = "item.gross-price-allowance-charge";
	public static final String GROSS_PRICE_ALLOWANCE_CHARGE_SEGMENT = "gross-price-allowance-charge";
	public static final String NOTE_SEGMENT = "note";

	public static final String LIST_SEPARATOR = ",";
	/**
	 * The same code is in Validator's date format set, so this default passes isDateFormatCode.
	 */
	public static final String DATE_FORMAT_CODE = "102";

	/**
	 * Severity levels rise with the value, from info at zero to error at two.
	 */
	public static final short SEVERITY_INFO = 0;
	public static final short SEVERITY_WARNING = 1;
	public static final short SEVERITY_ERROR = 2;

}
