/*
 * Answers membership questions about invoice input. Most methods do an exact, case-sensitive match
 * against a fixed set of strings built once when the class is initialised, and several sets are
 * assembled from the codes package constants and from Constants. Field keys resolve to
 * InvoiceField constants through a map filled from every enum value. The path methods treat a dot
 * as the separator between parent and child and all build on isValidPath, so adding a path to
 * VALID_PATHS also changes the known, child, parent and grandparent answers.
 */
package com.dallator.pdfreactor.zugferd.fields;

import static com.dallator.util.CollectionUtils.setOf;

import com.dallator.pdfreactor.zugferd.ZugferdException;
import com.dallator.pdfreactor.zugferd.codes.IdTypeCodes;
import com.dallator.pdfreactor.zugferd.codes.ProductCharacteristicCodes;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Validator {
	
	/**
	 * Maps each InvoiceField key to its constant; it is filled once during class initialisation
	 * and only read afterwards.
	 */
	private static final Map<String, InvoiceField> codeLookup = buildLookup();
	
	/**
	 * Walks the InvoiceField values in declaration order, so if two constants shared a key the
	 * later one would replace the earlier. ConcurrentHashMap rejects null keys, so a field with a
	 * null key would make class initialisation fail.
	 */
	private static Map<String, InvoiceField> buildLookup() {
		Map<String, InvoiceField> map = new ConcurrentHashMap<>();
		for (InvoiceField field : InvoiceField.values()) {
			map.put(field.getKey(), field);
		}
		return map;
	}
	
	/**
	 * Trims surrounding whitespace before the exact, case-sensitive match, so " key " finds the
	 * same field as "key". An unknown key yields null, and a null code throws NullPointerException
	 * from trim.
	 */
	public static InvoiceField lookup(String code) {
		return codeLookup.get(code.trim());
	}

	/**
	 * Public groups of InvoiceField constants, one per section. Each set holds only the constants
	 * listed, so item tax, item note and gross-price allowance fields are not members of
	 * ITEM_FIELDS.
	 */
	public static final Set<InvoiceField> DOCUMENT_NOTE_FIELDS = setOf(InvoiceField.DOCUMENT_NOTE_CONTENT, InvoiceField.DOCUMENT_NOTE_SUBJECT_CODE);
	public static final Set<InvoiceField> TAX_FIELDS = setOf(InvoiceField.TAX_BASIS, InvoiceField.TAX_CALCULATED, InvoiceField.TAX_CATEGORY, InvoiceField.TAX_PERCENT, InvoiceField.TAX_REASON, InvoiceField.TAX_TYPE);
	public static final Set<InvoiceField> ALLOWANCE_CHARGE_FIELDS = setOf(InvoiceField.ALLOWANCE_CHARGE_INDICATOR, InvoiceField.ALLOWANCE_CHARGE_AMOUNT, InvoiceField.ALLOWANCE_CHARGE_REASON);
	public static final Set<InvoiceField> ALLOWANCE_CHARGE_TAX_FIELDS = setOf(InvoiceField.ALLOWANCE_CHARGE_TAX_CATEGORY, InvoiceField.ALLOWANCE_CHARGE_TAX_PERCENT, InvoiceField.ALLOWANCE_CHARGE_TAX_TYPE);
	public static final Set<InvoiceField> LOGISTIC_CHARGE_FIELDS = setOf(InvoiceField.LOGISTIC_CHARGE_AMOUNT, InvoiceField.LOGISTIC_CHARGE_DESCRIPTION);
	public static final Set<InvoiceField> LOGISTIC_CHARGE_TAX_FIELDS = setOf(InvoiceField.LOGISTIC_CHARGE_TAX_CATEGORY, InvoiceField.LOGISTIC_CHARGE_TAX_PERCENT, InvoiceField.LOGISTIC_CHARGE_TAX_TYPE);
	public static final Set<InvoiceField> PAYMENT_TERMS_FIELDS = setOf(InvoiceField.PAYMENT_TERMS_DESCRIPTION, InvoiceField.PAYMENT_TERMS_DUE_DATE);
	public static final Set<InvoiceField> ITEM_FIELDS = setOf(InvoiceField.ITEM_BILLED_QUANTITY, InvoiceField.ITEM_BILLED_QUANTITY_UNIT, InvoiceField.ITEM_BUYER_ID, InvoiceField.ITEM_DESCRIPTION, InvoiceField.ITEM_GLOBAL_ID, InvoiceField.ITEM_GLOBAL_ID_TYPE, InvoiceField.ITEM_LINE_TOTAL, InvoiceField.ITEM_NAME, InvoiceField.ITEM_GROSS_PRICE_AMOUNT, InvoiceField.ITEM_GROSS_PRICE_QUANTITY, InvoiceField.ITEM_GROSS_PRICE_QUANTITY_UNIT, InvoiceField.ITEM_NET_PRICE_AMOUNT, InvoiceField.ITEM_NET_PRICE_QUANTITY, InvoiceField.ITEM_NET_PRICE_QUANTITY_UNIT, InvoiceField.ITEM_SELLER_ID);
	public static final Set<InvoiceField> ITEM_NOTE_FIELDS = setOf(InvoiceField.ITEM_NOTE_CONTENT);
	public static final Set<InvoiceField> ITEM_TAX_FIELDS = setOf(InvoiceField.ITEM_TAX_CATEGORY, InvoiceField.ITEM_TAX_PERCENT, InvoiceField.ITEM_TAX_REASON, InvoiceField.ITEM_TAX_TYPE);
	public static final Set<InvoiceField> ITEM_GROSS_PRICE_ALLOWANCE_CHARGE_FIELDS = setOf(InvoiceField.ITEM_GROSS_PRICE_ALLOWANCE_CHARGE_AMOUNT, InvoiceField.ITEM_GROSS_PRICE_ALLOWANCE_CHARGE_INDICATOR, InvoiceField.ITEM_GROSS_PRICE_ALLOWANCE_CHARGE_REASON);

	/**
	 * The extended profile constant is left out, so isSupportedProfile("extended") returns false.
	 */
	private static final Set<String> PROFILE_IDS = setOf(Constants.PROFILE_BASIC, Constants.PROFILE_COMFORT);
	public static boolean isSupportedProfile(String value) {
		return PROFILE_IDS.contains(value);
	}

	/**
	 * Here and in the code checks below, membership is an exact string match, so padded input is
	 * rejected; unlike lookup, nothing is trimmed.
	 */
	private static final Set<String> INVOICE_TYPE_CODES = setOf("380", "84", "389");
	public static boolean isInvoiceTypeCode(String value) {
		return INVOICE_TYPE_CODES.contains(value);
	}
	
	private static final Set<String> PAYMENT_TERMS_CODES = setOf("", "REG", "AAK", "AAJ", "PMT");
	public static boolean isPaymentTermsCode(String value) {
		return PAYMENT_TERMS_CODES.contains(value);
	}
	
	private static final Set<String> CHARGE_REASON_CODES = setOf("", "PRF", "PRD", "AAY");
	public static boolean isChargeReasonCode(String value) {
		return CHARGE_REASON_CODES.contains(value);
	}
	
	private static final Set<String> DATE_FORMAT_CODES = setOf("102", "610", "616");
	public static boolean isDateFormatCode(String value) {
		return DATE_FORMAT_CODES.contains(value);
	}
	
	private static final Set<String> UNIT_CODES = setOf("C62", "DAY", "HAR", "HUR", "KGM", "KTM", "KWH", "LS", "LTR", "MIN", "MMK", "MMT", "MTK", "MTQ", "MTR", "NAR", "NPR", "P1", "SET", "TNE", "WEE");
	public static boolean isUnitCode(String value) {
		return UNIT_CODES.contains(value);
	}
	
	private static final Set<String> ALLOWANCE_REASON_CODES = setOf("AAA", "AAB", "AAG", "AAJ", "AAL", "AAM", "AAS", "ABT", "AER", "AGG", "AJS", "ALQ", "ALO", "API", "ASI", "AUD", "AWR", "BO", "BC", "CD", "DL", "MG", "OI", "PL", "PK", "POR", "PP", "TIN", "VN");
	public static boolean isAllowanceReasonCode(String value) {
		return ALLOWANCE_REASON_CODES.contains(value);
	}
	
	private static final Set<String> TAX_TYPE_CODES = setOf("VAT", "ZF_INSURANCE_TAX", "AAJ");
	public static boolean isTaxTypeCode(String value) {
		return TAX_TYPE_CODES.contains(value);
	}
	
	private static final Set<String> TAX_CATEGORY_CODES = setOf("S", "AE", "E", "Z", "O", "IC");
	public static boolean isTaxCategoryCode(String value) {
		return TAX_CATEGORY_CODES.contains(value);
	}
	
	/**
	 * Holds the same twelve literals as the AllowanceChargeReasonCodes constants; a constant added
	 * there is accepted here only after a matching entry is added.
	 */
	private static final Set<String> ALLOWANCE_CHARGE_REASON_CODES = setOf("AA", "ADR", "AEO", "DI", "EAB", "FC", "IN", "MAC", "NAA", "PC", "RAA", "SH");
	public static boolean isAllowanceChargeReasonCode(String value) {
		return ALLOWANCE_CHARGE_REASON_CODES.contains(value);
	}
	
	private static final Set<String> PAYMENT_MEANS_CODES = setOf("42", "1", "3", "10", "20", "31", "48", "49", "97");
	public static boolean isPaymentMeansCode(String value) {
		return PAYMENT_MEANS_CODES.contains(value);
	}
	
	/**
	 * Built from the IdTypeCodes constants rather than from literals, so changing a constant's
	 * value changes what this check accepts.
	 */
	private static final Set<String> REFERENCE_ID_TYPES = setOf(IdTypeCodes.SHIPMENT_REFERENCE, IdTypeCodes.FLIGHT_NO, IdTypeCodes.NUMBER_PLATE, IdTypeCodes.SSCC, IdTypeCodes.GINC, IdTypeCodes.GSIN);
	public static boolean isReferenceIdType(String value) {
		return REFERENCE_ID_TYPES.contains(value);
	}
	
	private static final Set<String> INCOTERMS = setOf("EXW", "FCA", "FAS", "FOB", "CFR", "CIF", "DAT", "DAP", "CPT", "CIP", "DDP");
	public static boolean isIncoterm(String value) {
		return INCOTERMS.contains(value);
	}
	
	/**
	 * Covers only one to nine, so "0", multi-digit strings and padded digits return false.
	 */
	private static final Set<String> DIGITS = setOf("1", "2", "3", "4", "5", "6", "7", "8", "9");
	public static boolean isSingleDigit(String value) {
		return DIGITS.contains(value);
	}
	
	/**
	 * Lists every characteristic constant from LENGTH to DEPOSIT_TYPE but none of the
	 * classification scheme constants, which have their own set below.
	 */
	private static final Set<String> PRODUCT_CHARACTERISTICS = setOf(
			ProductCharacteristicCodes.LENGTH,
			ProductCharacteristicCodes.WIDTH,
			ProductCharacteristicCodes.HEIGHT,
			ProductCharacteristicCodes.DIAMETER,
			ProductCharacteristicCodes.WEIGHT_GROSS,
			ProductCharacteristicCodes.WEIGHT_NET,
			ProductCharacteristicCodes.VOLUME_GROSS,
			ProductCharacteristicCodes.VOLUME_NET,
			ProductCharacteristicCodes.SIZE_TEXT,
			ProductCharacteristicCodes.SIZE_CODE,
			ProductCharacteristicCodes.SERIAL_NUMBER,
			ProductCharacteristicCodes.LOT_NUMBER,
			ProductCharacteristicCodes.EXPIRATION_DATE,
			ProductCharacteristicCodes.MATERIAL,
			ProductCharacteristicCodes.PACKAGING_MATERIAL,
			ProductCharacteristicCodes.PACKAGING_TYPE,
			ProductCharacteristicCodes.COLOR_TEXT,
			ProductCharacteristicCodes.COLOR_CODE,
			ProductCharacteristicCodes.ENERGY_CLASS,
			ProductCharacteristicCodes.WEEE_NUMBER,
			ProductCharacteristicCodes.PROMOTIONAL_VARIANT,
			ProductCharacteristicCodes.METER_LOCATION,
			ProductCharacteristicCodes.METER_NUMBER,
			ProductCharacteristicCodes.SEAL_NUMBER,
			ProductCharacteristicCodes.WASTE_CODE,
			ProductCharacteristicCodes.WASTE_FRACTION,
			ProductCharacteristicCodes.ORGANIC_CONTROL_BODY,
			ProductCharacteristicCodes.KIND_OF_ARTICLE,
			ProductCharacteristicCodes.FEE,
			ProductCharacteristicCodes.COMMISSION,
			ProductCharacteristicCodes.TRADING_UNIT,
			ProductCharacteristicCodes.DEPOSIT_SYSTEM,
			ProductCharacteristicCodes.DEPOSIT_TYPE
	);
	public static boolean isProductCharacteristic(String value) {
		return PRODUCT_CHARACTERISTICS.contains(value);
	}
	
	private static final Set<String> CLASSIFICATION_SCHEMES = setOf(
			ProductCharacteristicCodes.GPC,
			ProductCharacteristicCodes.ECL,
			ProductCharacteristicCodes.UNSPSC,
			ProductCharacteristicCodes.HS,
			ProductCharacteristicCodes.CBV,
			ProductCharacteristicCodes.SELLER_ASSIGNED,
			ProductCharacteristicCodes.BUYER_ASSIGNED
	);
	public static boolean isProductClassificationScheme(String value) {
		return CLASSIFICATION_SCHEMES.contains(value);
	}
	
	/**
	 * Holds the keys of the four reference issue-date fields, not the enum constants, so callers
	 * pass the raw key string; unlike lookup, the value is not trimmed.
	 */
	private static final Set<String> ISSUE_DATE_FIELDS = setOf(
			InvoiceField.BUYER_ORDER_REFERENCE_ISSUE_DATE.getKey(),
			InvoiceField.CONTRACT_REFERENCE_ISSUE_DATE.getKey(),
			InvoiceField.CUSTOMER_ORDER_REFERENCE_ISSUE_DATE.getKey(),
			InvoiceField.DELIVERY_NOTE_REFERENCE_ISSUE_DATE.getKey()
	);
	public static boolean isIssueDateField(String value) {
		return ISSUE_DATE_FIELDS.contains(value);
	}
	
	/**
	 * Dotted paths for the repeatable sections; every path check below starts from this set
	 * through isValidPath.
	 */
	private static final Set<String> VALID_PATHS = setOf(
			Constants.DOCUMENT_NOTE_PATH,
			Constants.TAX_PATH,
			Constants.ALLOWANCE_CHARGE_PATH,
			Constants.ALLOWANCE_CHARGE_TAX_PATH,
			Constants.LOGISTIC_CHARGE_PATH,
			Constants.LOGISTIC_CHARGE_TAX_PATH,
			Constants.PAYMENT_TERMS_PATH,
			Constants.ITEM_PATH,
			Constants.ITEM_NOTE_PATH,
			Constants.ITEM_TAX_PATH,
			Constants.ITEM_GROSS_PRICE_ALLOWANCE_CHARGE_PATH
	);
	/**
	 * Returns the same set instance that isValidPath consults, not a new one.
	 */
	public static Set<String> getPaths() {
		return VALID_PATHS;
	}
	
	/**
	 * Bare segments that count as valid paths on their own, so isValidPath("note") is true even
	 * though "note" is not in VALID_PATHS.
	 */
	private static final Set<String> NOTE_SEGMENTS = setOf(
			Constants.NOTE_SEGMENT,
			Constants.GROSS_PRICE_ALLOWANCE_CHARGE_SEGMENT
	);

	public static boolean isValidPath(String path) {
		return VALID_PATHS.contains(path) || isNoteSegment(path);
	}

	public static boolean isNoteSegment(String value) {
		return NOTE_SEGMENTS.contains(value);
	}
	
	/**
	 * Gives the same answer as isValidPath; the child, parent and grandparent checks below go
	 * through this method.
	 */
	public static boolean isKnownPath(String path) {
		return isValidPath(path);
	}
	
	/**
	 * Needs a known path with at least one dot: "item.tax" passes, while "item" and the bare
	 * segment "note" do not.
	 */
	public static boolean isKnownChildPath(String path) {
		return isKnownPath(path) && path.contains(".");
	}
	
	/**
	 * Drops everything after the last dot and checks the rest, so "item.tax" gives "item", which
	 * is known, and returns true. A path without a dot returns false before substring(0, -1) could
	 * throw.
	 */
	public static boolean hasKnownParent(String path) {
		return path.contains(".") && isKnownPath(path.substring(0, path.lastIndexOf(".")));
	}
	
	/**
	 * Requires the part before the last dot to be a known dotted path. "item.tax.x" gives
	 * "item.tax", so it returns true, while "item.tax" gives "item", which has no dot, so it
	 * returns false.
	 */
	public static boolean hasKnownGrandparent(String path) {
		return path.contains(".") && isKnownChildPath(path.substring(0, path.lastIndexOf(".")));
	}
	
	/**
	 * Null returns false instead of throwing, and the length test runs before the regular
	 * expression. matches() must cover the whole string, so "12345" and " 123" both fail.
	 */
	public static boolean isFourDigitCode(String value) {
		return ((value != null) && (value.length() == 4) && (value.matches("\\d{4}")));
	}
	
	/**
	 * Needs exactly two lower-case ASCII letters, so "De" and "d" fail.
	 */
	public static boolean isLowerCaseCode(String value) {
		return ((value != null) && (value.length() == 2) && (value.matches("[a-z]{2}")));
	}
	
	public static boolean isUpperCaseCode(String value) {
		return ((value != null) && (value.length() == 2) && (value.matches("[A-Z]{2}")));
	}
	
	/**
	 * Needs exactly three upper-case ASCII letters, so "ABC" passes while "abc" and "AB1" do not.
	 */
	public static boolean isThreeLetterCode(String value) {
		return ((value != null) && (value.length() == 3) && (value.matches("[A-Z]{3}")));
	}
	
	public static boolean isTwoLetterCode(String value) {
		return ((value != null) && (value.length() == 2) && (value.matches("[A-Z]{2}")));
	}
	
	/**
	 * Parses with Float.parseFloat, so "19" and "7.5" give true and "-1" gives false; "NaN" parses
	 * but fails the comparison. Text that does not parse is rethrown as ZugferdException carrying
	 * the value. A null value throws NullPointerException from parseFloat, which this catch does
	 * not handle.
	 */
	public static boolean isValidPercentage(String value) throws ZugferdException {
		try {
			return (Float.parseFloat(value) >= 0);
		} catch (NumberFormatException e) {
			throw new ZugferdException("Unable to parse percentage value \"%p\".", value, 4000);
		}
	}
	
}
