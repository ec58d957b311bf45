/*
 * Reads an attribute from an element, or from its nearest ancestor with a given tag name, and
 * reformats its text as a date. formatAttribute first turns the computed value's items into a
 * FormatSpec in parseFormatSpec, then picks the element, reads the attribute as a string value,
 * and parses it with the input pattern, zone and locale. If parsing succeeds, the date is
 * formatted with the output pattern, zone and locale and replaces the raw string. If it fails, the
 * raw string is returned unchanged. An unusable spec or a missing ancestor gives null instead of a
 * ParseResult.
 */
package com.dallator.css.dom.support;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import com.dallator.css.CssKeyword;
import com.dallator.css.dom.CssValueExt;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.css.dom.declarations.ValueFactoryImpl;
import com.dallator.util.DateTimeHelper;

import java.util.Date;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AttributeValueFormatter {
	private static final Locale DEFAULT_LOCALE = Locale.ENGLISH;
	/**
	 * Shared by all calls; every output use works on a clone.
	 */
	private static final SimpleDateFormat DEFAULT_DATE_FORMAT = DateTimeHelper.getIsoZoneFormat();
	private static final String TYPE_STRING = "string";
    private final ValueFactoryImpl valueFactory;


	public AttributeValueFormatter(ValueFactoryImpl aValueFactory) {
		super();
        this.valueFactory = aValueFactory;
	}

	public ParseResult formatAttribute( ComputedValue aComputedValue, Element aNode) {
		
		FormatSpec lFormatSpec = this.parseFormatSpec(aComputedValue);
		if(lFormatSpec == null) return null;
		
		if(lFormatSpec.elementName != null) {
			Node node = aNode;
			// The walk starts at aNode itself and compares lowercased node names with the name
			// already lowercased in parseFormatSpec.
			while(node != null && !node.getNodeName().toLowerCase().equals(lFormatSpec.elementName)) {
				node = node.getParentNode();
			}
			// This catches both running off the top of the tree and stopping on a non-element
			// node.
			if(!(node instanceof Element)) {
				return null;
			}
			aNode = (Element)node;
		}

		ComputedValue lResult = readAttributeValue(aNode, lFormatSpec.attributeName, TYPE_STRING);
		
		if(lResult != null) {
			// A locale string such as "de-DE" or "de_DE" splits into language and country. Without
			// one, English is used.
			Locale lLocale = (lFormatSpec.inputLocale != null ? CssValueUtils.parseLocale(lFormatSpec.inputLocale) : AttributeValueFormatter.DEFAULT_LOCALE);
			SimpleDateFormat lInputDateFormat= null;

			if(lFormatSpec.inputFormat != null) {
				try {
					// An invalid pattern throws here; the fallback below then applies the default
					// format.
					lInputDateFormat = new SimpleDateFormat(lFormatSpec.inputFormat, lLocale);
				} catch( Exception aPossibleException) {
					//we treat the exception as no input format definition
				}
			}
			if(lInputDateFormat == null) {
				//default format
				lInputDateFormat = AttributeValueFormatter.DEFAULT_DATE_FORMAT;
			}

			TimeZone lInputTimeZone = DateTimeHelper.getTimeZone(lFormatSpec.inputZone);
			Date lDate = null;
			if(lResult.isString()) {
                lDate = DateTimeHelper.parseDate(lResult.getStringValue(), lInputTimeZone, lInputDateFormat);
			}

			if(lDate != null) {

				lLocale = (lFormatSpec.outputLocale != null ? CssValueUtils.parseLocale(lFormatSpec.outputLocale) : AttributeValueFormatter.DEFAULT_LOCALE);
				DateFormat lOutputDateFormat = null;

				if(lFormatSpec.outputFormat != null) {
					try {
						lOutputDateFormat = new SimpleDateFormat(lFormatSpec.outputFormat, lLocale);
					} catch( Exception aPossibleException) {
						//we treat the exception as no output format definition
					}
				}
				if(lOutputDateFormat == null) {
					//default format
					lOutputDateFormat = (DateFormat)AttributeValueFormatter.DEFAULT_DATE_FORMAT.clone();
				}
				
		
				TimeZone lOutputTimeZone = DateTimeHelper.getTimeZone(lFormatSpec.outputZone);
				String lResultString;

				try {
					lResultString = formatDate(lDate, lOutputDateFormat, lOutputTimeZone);
				} catch( Exception aPossibleException) {
					//on failure we format with the default format
					lResultString = formatDate(lDate, (DateFormat)DEFAULT_DATE_FORMAT.clone(), lOutputTimeZone);
				}
				lResult = this.valueFactory.createString(lResultString);
			}

		}
		
		// The value is the reformatted date, the unchanged attribute string, or null if the
		// attribute is absent or empty.
		return new ParseResult(lFormatSpec.attributeName, lResult);
	}

	private String formatDate(Date aDate, DateFormat aOutputDateFormat, TimeZone aZoneInfo) {
		aOutputDateFormat.setTimeZone(aZoneInfo);
		String lResultString = aOutputDateFormat.format(aDate);
		return lResultString;
	}

	/**
	 * The grammar is: an identifier as the first item, then after a comma up to three output
	 * values (format, zone, locale), then after a second comma up to three input values. Each of
	 * these values is a string, or auto to keep the default. A slash switches to reading an
	 * element name. After that, any comma or second slash rejects the spec. An item whose operator
	 * is a comma or slash only changes state; its own content is not read. Any item of the wrong
	 * kind, or a third comma, returns null.
	 */
	private FormatSpec parseFormatSpec( ComputedValue aComputedValue) {
		FormatSpec result = new FormatSpec();
		
		int lNumberOfParameters = aComputedValue.getItemCount();

		
		enum ParseState {
			ATTRIBUTE_NAME,
			OUTPUT_PARAMS,
			INPUT_PARAMS,
			ELEMENT_NAME
		}
		
		ParseState lState = ParseState.ATTRIBUTE_NAME;
		
		int lParameterCount = 0;
		
		for(int i = 0; i < lNumberOfParameters; i++) {
			ComputedValue lCurrentValue = aComputedValue.getItemAt(i);
			if(lCurrentValue.getOperator() == CssValueExt.OperatorType.COMMA) {
				if(lState == ParseState.ATTRIBUTE_NAME) {
					lState = ParseState.OUTPUT_PARAMS;
					lParameterCount = 0;
				} else if(lState == ParseState.OUTPUT_PARAMS) {
					lState = ParseState.INPUT_PARAMS;
					lParameterCount = 0;
				} else {
					return null;
				}
			} else if(lCurrentValue.getOperator() == CssValueExt.OperatorType.SLASH) {
				if(lState == ParseState.ELEMENT_NAME) {
					return null;
				}
				lState = ParseState.ELEMENT_NAME;
			} else switch(lState) {
			case ATTRIBUTE_NAME:
				// The i == 0 check requires the attribute name to be the very first item.
				if(lCurrentValue.isIdent() && i == 0) {
					result.attributeName = lCurrentValue.getStringValue();
				} else {
					return null;
				}
				break;
				
			case ELEMENT_NAME:
				if(lCurrentValue.isString()) {
					result.elementName = lCurrentValue.getStringValue().toLowerCase();
				} else {
					return null;
				}
				break;
			case OUTPUT_PARAMS:
				// Values count by position since the last comma: 0 is the pattern, 1 the zone, 2
				// the locale. A fourth value is rejected.
				if(lParameterCount == 0) {
					if(lCurrentValue.isString()) {
						result.outputFormat = lCurrentValue.getStringValue();
					} else if(!lCurrentValue.isIdentValue(CssKeyword.AUTO)) {
						return null;
					}
				} else if(lParameterCount == 1) {
					if(lCurrentValue.isString()) {
						result.outputZone = lCurrentValue.getStringValue();
					} else if(!lCurrentValue.isIdentValue(CssKeyword.AUTO)) {
						return null;
					}
				} else if(lParameterCount == 2) {
					if(lCurrentValue.isString()) {
						result.outputLocale = lCurrentValue.getStringValue();
					} else if(!lCurrentValue.isIdentValue(CssKeyword.AUTO)) {
						return null;
					}
				} else {
					return null;
				}
				lParameterCount++;
				break;
			case INPUT_PARAMS:
				if(lParameterCount == 0) {
					if(lCurrentValue.isString()) {
						result.inputFormat = lCurrentValue.getStringValue();
					} else if(!lCurrentValue.isIdentValue(CssKeyword.AUTO)) {
						return null;
					}
				} else if(lParameterCount == 1) {
					if(lCurrentValue.isString()) {
						result.inputZone = lCurrentValue.getStringValue();
					} else if(!lCurrentValue.isIdentValue(CssKeyword.AUTO)) {
						return null;
					}
				} else if(lParameterCount == 2) {
					if(lCurrentValue.isString()) {
						result.inputLocale = lCurrentValue.getStringValue();
					} else if(!lCurrentValue.isIdentValue(CssKeyword.AUTO)) {
						return null;
					}
				} else {
					return null;
				}
				lParameterCount++;
				break;
			}
		}

		return result;
	}

	/**
	 * DOM getAttribute returns an empty string for an absent attribute, so absent and empty both
	 * give null here.
	 */
	private ComputedValue readAttributeValue(Element anElement, String aName, String aType) {
		ComputedValue lResult = null;
		if(anElement != null && !CssValueUtils.isNullOrEmpty(aName)) {
			String lAttributeValue = anElement.getAttribute(aName);
			if(!CssValueUtils.isNullOrEmpty(lAttributeValue)) {
				lResult = toTypedValue(lAttributeValue, aType);
			}
		}
		return lResult;
	}
	
	/**
	 * Only the "string" type gives a value; any other type gives null.
	 */
	private ComputedValue toTypedValue(String anAttributeValue, String aType) {
		if(anAttributeValue == null ) return null;
		ComputedValue lResult;
		if(aType.equalsIgnoreCase(TYPE_STRING)) {
			lResult = this.valueFactory.createString(anAttributeValue);
		} else {
			lResult = null;
		}
		return lResult;
	}

	/**
	 * A null field means "use the default".
	 */
	private static class FormatSpec {

		String attributeName = null;
		String outputFormat = null;
		String outputZone = null;
		String outputLocale = null;
		String inputFormat = null;
		String inputZone = null;
		String inputLocale = null;
		String elementName = null; //null for current element
	}
	
	/**
	 * Pairs the attribute name with its formatted or raw value.
	 */
	public static class ParseResult {

        private final String name;
        private final ComputedValue value;

		public ParseResult(String aName, ComputedValue aValue) {
			super();
			this.name = aName;
			this.value = aValue;
		}

		public ComputedValue getValue() {
			return value;
		}

		/**
		 * @return the name
		 */
		public String getName() {
			return name;
		}

	}
}
