/*
 * Holds the message templates for ZUGFeRD errors, grouped by cause, with a numeric type code after
 * most groups, and an exception that fills in a chosen template. Templates mark the property with
 * "%p" and the offending value with "%v", and the constructors swap these out with String.replace.
 * The caller pairs a template with a type code; the code does not link them. When no code is
 * passed, type is 0, which matches none of the codes, and getType lets handlers tell the causes
 * apart.
 */
package com.dallator.pdfreactor.zugferd;

import com.dallator.pdfreactor.Exceptions.PDFreactorException;

public class ZugferdException extends PDFreactorException {

	public static final String MAPPING_EXCEPTION = "Could not map \"%v\" to \"%p\".";
	public static final String MISSING_VALUE = "No value specified for \"%p\" property.";
	public static final String UNKNOWN_ZFPROPERTY_EXCEPTION = "Property \"%p\" is not a ZUGFeRD property.";
	public static final String IDENTIFIER_VALIDATION_EXCEPTION = "The identifier \"%p\" is not valid.";
	public static final String METHOD_NOT_ALLOWED = "Method \"%v\" is not allowed for property \"%p\".";
	public static final String SELECTOR_EXCEEDING_PROPERTY = "The specified selector array \"%v\" exceeds the required number of selectors for the \"%p\" property.";
	/**
	 * Only a label for the templates above it: nothing in this class checks that a message and a
	 * type code belong together.
	 */
	public static final int API_EXCEPTION_TYPE = 1000; // Exceptions caused by wrong api usage

	public static final String SPLIT_EXCEPTION = "Could not split \"%v\" at \"%p\".";
	public static final String SPLIT_INDEX_EXCEPTION = "Split index \"%v\" is not a number";
	public static final String SPLIT_INDEX_LESSER_THEN_ZERO = "The specified index \"%p\" is lesser then 0.";
	public static final String SPLIT_INDEX_GREATER_THEN_SPLITS = "The specified index \"%v\" is greater then \"%p\".";
	public static final String MISSING_SPLIT_DELIMITER = "Missing splitDelimiter object for \"%p\".";
	public static final String DELIMITER_NOT_CONTAINED_EXCEPTION = "Value \"%v\" could not be resolved with delimiter \"%p\".";
	public static final int PROCESSING_EXCEPTION_TYPE = 2000; // Exception caused by processing error

	public static final String VALIDATION_EXCEPTION = "\"%v\" is not a valid value for \"%p\".";
	public static final String PERCENT_EXCEPTION = "The specified percent value ist not valid \"%p\".";
	public static final String GLOBALID_VALIDATION_EXCEPTION = "The \"%v\" is not a valid schemeID for \"%p\".";
	public static final String MISSING_GLOBALID = "No schemeID specified for \"%p\".";
	public static final int VALIDATION_EXCEPTION_TYPE = 3000; // Exceptions caused by wrong user input

	public static final String DATE_PARSE_EXCEPTION = "Unable to parse date \"%p\".";
	public static final String MISSING_SOURCE_FORMAT = "Unable to parse date \"%p\". Missing inputFormat.";
	public static final String MISSING_FORMAT = "Unable to parse date \"%p\". Missing outputFormat.";
	public static final String MISSING_DATE = "Unable to parse date \"%p\". Missing date.";
	public static final String AMOUNT_PARSE_EXCEPTION = "Unable to parse amount \"%p\".";
	public static final String MISSING_AMOUNT = "Unable to parse amount \"%p\". Missing amount.";
	public static final String PERCENTAGE_PARSE_EXCEPTION = "Unable to parse percentage value \"%p\".";
	public static final String MISSING_PERCENTAGE = "Unable to parse percentage value \"%p\". Missing percentage value.";
	public static final String QUANTITY_CODE_PARSE_EXCEPTION = "Unable to parse quantity code \"%p\".";
	public static final String MISSING_QUANTITY_CODE = "Unable to parse quantity code \"%p\". Missing quantity code.";
	public static final String MISSING_DECIMAL_SEPERATOR = "Missing decimal mark for value \"%p\".";
	public static final int PARSING_EXCEPTION_TYPE = 4000; // Exceptions caused by input parsing

	public static final String SELECTOR_ERROR = "Could not find element with selector \"%v\" for property \"%p\".";
	public static final String NO_ELEMENT_WITH_IDENTIFIER = "No elements with identifier \"%p\" found.";
	public static final int ACCESS_EXCEPTION_TYPE = 5000; // Exceptions caused by invalid access

	public static final String GROSS_EQUALS_NET_PRICE_NOT_ALLOWED = "An allowonce or charge has been specified. Gross and NetPrice are not allowed to be equal. Please specify via the \"%p\" property.";
	/**
	 * These two templates have no type constant of their own, so a caller either passes some other
	 * code or leaves type at 0.
	 */
	public static final String MISSING_REQUIRED_ELEMENT = "Could not create ZUGFeRD XML. Missing required Element \"%v\". Please specify via the \"%p\" property.";

	/**
	 * Fixed at construction. It is 0 for every constructor without an int argument.
	 */
	private final int type;

	public ZugferdException(String message) {
		super(message);
		this.type = 0;
	}

	public ZugferdException(Exception e) {
		super(e);
		this.type = 0;
	}

	/**
	 * Constructor for exceptions holding a property key.
	 */
	public ZugferdException(String message, String property) {
		// Every "%p" is replaced, but "%v" is left as written: MAPPING_EXCEPTION with property
		// "total" gives Could not map "%v" to "total". A null property makes String.replace throw
		// NullPointerException.
		super(message.replace("%p", property));
		this.type = 0;
	}

	/**
	 * Constructor for exceptions holding a property key.
	 */
	public ZugferdException(String message, String property, int type) {
		super(message.replace("%p", property));
		this.type = type;
	}

	/**
	 * Constructor for exceptions holding a property key and its specified value.
	 */
	public ZugferdException(String message, String value, String property) {
		// The value comes before the property in the arguments. "%v" is replaced first, so a "%p"
		// inside the value is replaced too: value "a%pb" with property "x" reads "axb". Passing
		// (message, property, type) instead picks the int overload, not this one.
		super(message.replace("%v", value).replace("%p", property));
		this.type = 0;
	}

	/**
	 * Constructor for exceptions holding a property key and its specified value.
	 */
	public ZugferdException(String message, String value, String property, int type) {
		super(message.replace("%v", value).replace("%p", property));
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
