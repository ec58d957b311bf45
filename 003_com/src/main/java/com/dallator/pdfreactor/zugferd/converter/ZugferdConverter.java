/*
 * Turns text values taken from script objects into the mustangproject ZUGFeRD model types, and
 * reads settings from Rhino objects. The numeric helpers all end in parseScaled. It gives a
 * BigDecimal with a fixed scale: 2 for amounts and percentages, 4 for high-precision amounts and
 * quantities. Blank or non-numeric text raises ZugferdException. The lookup helpers read
 * properties from Scriptable objects, checking a required object first and falling back to an
 * optional one. Further helpers map paths to Validator field sets, reformat dates, trim paths and
 * count DOM children. Nothing is stored between calls.
 */
package com.dallator.pdfreactor.zugferd.converter;

import com.dallator.mozilla.javascript.Callable;
import com.dallator.mozilla.javascript.NativeObject;
import com.dallator.mozilla.javascript.Scriptable;
import com.dallator.mozilla.javascript.Undefined;
import com.dallator.pdfreactor.zugferd.ZugferdException;
import com.dallator.pdfreactor.zugferd.fields.InvoiceField;
import com.dallator.pdfreactor.zugferd.fields.Validator;
import com.dallator.pdfreactor.zugferd.publicjsapi.ZugferdMultiElement;
import com.dallator.util.CollectionUtils;
import com.dallator.util.StringUtils;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Set;

import org.mustangproject.ZUGFeRD.model.AmountType;
import org.mustangproject.ZUGFeRD.model.CodeType;
import org.mustangproject.ZUGFeRD.model.CountryIDType;
import org.mustangproject.ZUGFeRD.model.DateTimeType;
import org.mustangproject.ZUGFeRD.model.IDType;
import org.mustangproject.ZUGFeRD.model.IndicatorType;
import org.mustangproject.ZUGFeRD.model.PercentType;
import org.mustangproject.ZUGFeRD.model.QuantityType;
import org.mustangproject.ZUGFeRD.model.TaxCategoryCodeType;
import org.mustangproject.ZUGFeRD.model.TaxTypeCodeType;
import org.mustangproject.ZUGFeRD.model.TextType;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds no fields, so every method works only on its arguments.
 */
public class ZugferdConverter {

	public static DateTimeType createDateTime(String value, String format) {
		// Copies value and format into the nested DateTimeString as given; nothing is parsed or
		// checked against the format here.
		DateTimeType dateTime = new DateTimeType();
		DateTimeType.DateTimeString dateString = new DateTimeType.DateTimeString();
		dateString.setFormat(format);
		dateString.setValue(value);
		dateTime.setDateTimeString(dateString);
		return dateTime;
	}

	public static AmountType createAmount(String value, boolean highPrecision) throws ZugferdException {
		AmountType amount = new AmountType();
		// highPrecision picks scale 4 through parseHighPrecisionAmount over scale 2 through
		// parseAmount; blank or non-numeric text throws before the value is set.
		if (highPrecision) {
			amount.setValue(parseHighPrecisionAmount(value));
		} else {
			amount.setValue(parseAmount(value));
		}
		return amount;
	}

	public static CodeType createCode(String value) {
		CodeType code = new CodeType();
		code.setValue(value);
		return code;
	}

	public static CountryIDType createCountryId(String value) {
		CountryIDType id = new CountryIDType();
		id.setValue(value);
		return id;
	}

	public static TaxCategoryCodeType createTaxCategoryCode(String value) {
		TaxCategoryCodeType taxCategoryCode = new TaxCategoryCodeType();
		taxCategoryCode.setValue(value);
		return taxCategoryCode;
	}

	public static TextType createText(String value) {
		TextType text = new TextType();
		text.setValue(value);
		return text;
	}

	public static IDType createId(String schemeId, String value) {
		IDType id = new IDType();
		// A null schemeId leaves the scheme attribute unset, so only the value is written.
		if (schemeId != null) {
			id.setSchemeID(schemeId);
		}
		id.setValue(value);
		return id;
	}

	public static TaxTypeCodeType createTaxTypeCode(String value) {
		TaxTypeCodeType taxTypeCode = new TaxTypeCodeType();
		taxTypeCode.setValue(value);
		return taxTypeCode;
	}

	public static QuantityType createQuantity(String value, String unit) throws ZugferdException {
		QuantityType quantityCode = new QuantityType();
		// Value and unit are each optional: a blank value skips parsing, so createQuantity("", "")
		// returns an empty QuantityType without throwing, while a non-blank value must parse at
		// scale 4.
		if (!areAllBlank(value)) {
			quantityCode.setValue(parseQuantity(value));
		}
		if (!areAllBlank(unit)) {
			quantityCode.setUnitCode(unit);
		}
		return quantityCode;
	}

	public static PercentType createPercent(String value) throws ZugferdException {
		PercentType percentCode = new PercentType();
		percentCode.setValue(parsePercent(value));
		return percentCode;
	}

	public static IndicatorType createIndicator(boolean indicator) {
		IndicatorType indicatorCode = new IndicatorType();
		indicatorCode.setIndicator(indicator);
		return indicatorCode;
	}

	/**
	 * Returns whether all values are blank, or, if allValues is set, whether at least one value is blank.
	 */
	public static boolean checkBlank(boolean allValues, String... values) {
		// Only the allValues mode counts filled values; the other mode stops at the first filled
		// one. Example: checkBlank(true, "a", "") counts 1 of 2 and returns true; with no values
		// at all, the default mode returns true and the allValues mode returns false.
		boolean filledFound = false;
		int counter = 0;
		for (int i = 0; i < values.length; i++) {
			String value = values[i];
			if (!StringUtils.isEmpty(value)) {
				if (allValues) {
					counter++;
				} else {
					filledFound = true;
					break;
				}
			}
		}
		return allValues ? counter != values.length : !filledFound;
	}

	public static boolean areAllBlank(String... values) {
		// With a single string this is the blank test the parse helpers use before parsing.
		return checkBlank(false, values);
	}

	public static boolean isEmptyCollection(Collection<?> collection) {
	    return CollectionUtils.isEmpty(collection);
	}

	public static Callable getCallable(Object obj, String key) {
		Callable callable = null;
		// Only a NativeObject is inspected; any other object, or a property that is absent or not
		// a function, yields null.
		if (obj instanceof NativeObject) {
			NativeObject nativeObject = (NativeObject) obj;
			if (nativeObject.get(key, null) != null && nativeObject.get(key, null) instanceof Callable) {
				callable = (Callable) nativeObject.get(key, null);
			}
		}
		return callable;
	}

	public static Callable findCallable(Object required, Object optional, String key) {
		Callable callable = null;
		if (required != null) {
			callable = getCallable(required, key);
		}
		// The optional object is asked only when the required one has no callable under key, so a
		// function on required shadows one on optional.
		if (optional != null && callable == null) {
			callable = getCallable(optional, key);
		}
		return callable;
	}

	public static String getString(Object scriptable, String key) {
		String result = null;
		if (scriptable instanceof Scriptable) {
			result = getScriptableString((Scriptable) scriptable, key);
		}
		return result;
	}

	public static String getScriptableString(Scriptable scriptable, String key) {
		String result = null;
		// Null input fails the instanceof test and gives null. Null, NOT_FOUND and Undefined all
		// come back as null, so callers cannot tell a missing property from an undefined one; any
		// other value becomes text through toString.
		if (scriptable instanceof Scriptable) {
			Object object = scriptable.get(key, null);
			if (object != null && object != Scriptable.NOT_FOUND && object != Undefined.instance) {
				return object.toString();
			}
		}
		return result;
	}

	public static String getNestedString(Scriptable required, String key, String optionalKey) {
		// Reads required[optionalKey][key]; when the outer property is missing or not an object,
		// getScriptable returns null and getScriptableString turns that into a null result.
		Scriptable scriptable = getScriptable(required, optionalKey);
		return getScriptableString(scriptable, key);
	}

	public static Scriptable getScriptable(Object required, String key) {
		Scriptable result = null;
		if (required instanceof Scriptable) {
			Object object = ((Scriptable) required).get(key, null);
			// Only object-valued properties are returned; a string or number stored under key
			// gives null just like a missing one.
			if (object instanceof Scriptable && object != Scriptable.NOT_FOUND && object != Undefined.instance) {
				result = (Scriptable) object;
			}
		}
		return result;
	}

	public static String getFieldString(InvoiceField field, Object required, Object optional, String key) {
		String result = null;
		// The required object's own value under key wins; the optional object's nested default is
		// read only when that value is null.
		if (required instanceof Scriptable) {
			result = getScriptableString((Scriptable) required, key);
		}
		if (optional instanceof Scriptable && result == null) {
			// The fallback looks under the key's container and reads the default chosen by
			// resolveDefaultKey inside it, e.g. optional.scheme.dateFormat for a date field.
			result = getNestedString((Scriptable) optional, resolveDefaultKey(field, key), key);
		}
		return result;
	}

	public static Object copyObject(Object source) {
		Object result = null;
		// Copies only the top level: each value is put as get returns it, so no deep copy is made
		// here. Ids become string keys, so an index 0 becomes the key "0". A non-NativeObject, or
		// an object with no ids, gives null rather than an empty copy.
		if (source instanceof NativeObject) {
			NativeObject sourceObject = (NativeObject) source;
			if (sourceObject.getIds().length > 0) {
				NativeObject copy = new NativeObject();
				for (Object key : sourceObject.getIds()) {
					copy.put(key.toString(), copy, sourceObject.get(key));
				}
				result = copy;
			}
		}
		return result;
	}

	public static String getErrorHandler(Object required, Object optional) {
		String result = null;
		// Same precedence as getFieldString, fixed to the errorHandler property: required first,
		// optional only when required gives null.
		if (required instanceof Scriptable) {
			result = getScriptableString((Scriptable) required, "errorHandler");
		}
		if (result == null && optional instanceof Scriptable) {
			result = getScriptableString((Scriptable) optional, "errorHandler");
		}
		return result;
	}

	public static String resolveDefaultKey(InvoiceField field, String key) {
		String result = "globalId";
		// Example: a DATE field gives dateFormat whatever the key; a non-date field gives
		// decimalMark for key inputFormat and globalId for any other key.
		if (field.getType() == InvoiceField.ValueType.DATE) {
			result = "dateFormat";
		} else if ("inputFormat".equals(key)) {
			result = "decimalMark";
		}
		return result;
	}

	public static String getPropertyValue(String property, Object store) {
		String result = null;
		// Reads store.propertyValues[property]. A property missing from propertyValues gives null
		// through the has check, and one that is present but undefined still gives null through
		// getString.
		Scriptable propertyValues = getScriptable(store, "propertyValues");
		if (propertyValues instanceof Scriptable) {
			Scriptable scriptablePropertyValues = propertyValues;
			if (scriptablePropertyValues.has(property, null)) {
				result = getString(scriptablePropertyValues, property);
			}
		}
		return result;
	}

	public static Set<InvoiceField> getElementSet(String path) {
		Set<InvoiceField> result = null;
		// A path that passes Validator.isValidPath but matches none of the listed strings also
		// gives null, so each further valid path needs its own branch here.
		if (Validator.isValidPath(path)) {
			if ("item".equals(path)) {
				result = Validator.ITEM_FIELDS;
			} else if ("item.note".equals(path)) {
				result = Validator.ITEM_NOTE_FIELDS;
			} else if ("item.tax".equals(path)) {
				result = Validator.ITEM_TAX_FIELDS;
			} else if ("item.gross-price-allowance-charge".equals(path)) {
				result = Validator.ITEM_GROSS_PRICE_ALLOWANCE_CHARGE_FIELDS;
			} else if ("tax".equals(path)) {
				result = Validator.TAX_FIELDS;
			} else if ("logistic-charge".equals(path)) {
				result = Validator.LOGISTIC_CHARGE_FIELDS;
			} else if ("logistic-charge.tax".equals(path)) {
				result = Validator.LOGISTIC_CHARGE_TAX_FIELDS;
			} else if ("allowance-charge".equals(path)) {
				result = Validator.ALLOWANCE_CHARGE_FIELDS;
			} else if ("allowance-charge.tax".equals(path)) {
				result = Validator.ALLOWANCE_CHARGE_TAX_FIELDS;
			} else if ("payment-terms".equals(path)) {
				result = Validator.PAYMENT_TERMS_FIELDS;
			} else if ("document-note".equals(path)) {
				result = Validator.DOCUMENT_NOTE_FIELDS;
			}
		}
		return result;
	}

	public static String formatDate(String format, String date, String inputFormat) throws ZugferdException {
		// All three strings are checked before parsing, so the error says which part is missing.
		// The date is parsed with inputFormat and printed with format; DateFormat.parse reads from
		// the start of the text and may leave trailing characters unread.
		if (areAllBlank(format)) {
			throw new ZugferdException("Unable to parse date \"%p\". Missing outputFormat.", date, 4000);
		}
		if (areAllBlank(date)) {
			throw new ZugferdException("Unable to parse date \"%p\". Missing date.", date, 4000);
		}
		if (areAllBlank(inputFormat)) {
			throw new ZugferdException("Unable to parse date \"%p\". Missing inputFormat.", date, 4000);
		}
		String result = "";
		try {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(inputFormat);
			Date d = simpleDateFormat.parse(date);
			simpleDateFormat = new SimpleDateFormat(format);
			result = simpleDateFormat.format(d);
		} catch (ParseException e) {
			throw new ZugferdException("Unable to parse date \"%p\".", date, 4000);
		}
		return result;
	}

	public static BigDecimal parseAmount(String amount) throws ZugferdException {
		// Missing input gets its own message here, before parseScaled reports malformed text.
		if (areAllBlank(amount)) {
			throw new ZugferdException("Unable to parse amount \"%p\". Missing amount.", amount, 4000);
		}
		return parseScaled(amount, 2);
	}

	public static BigDecimal parsePercent(String percent) throws ZugferdException {
		// Percentages use the same scale 2 as amounts, so "19" becomes 19.00.
		if (areAllBlank(percent)) {
			throw new ZugferdException("Unable to parse percentage value \"%p\". Missing percentage value.", percent, 4000);
		}
		return parseScaled(percent, 2);
	}

	public static BigDecimal parseHighPrecisionAmount(String amount) throws ZugferdException {
		// Same as parseAmount but at scale 4, e.g. "1.5" becomes 1.5000.
		if (areAllBlank(amount)) {
			throw new ZugferdException("Unable to parse amount \"%p\". Missing amount.", amount, 4000);
		}
		return parseScaled(amount, 4);
	}

	public static BigDecimal parseQuantity(String quantityCode) throws ZugferdException {
		// Quantities share scale 4 with high-precision amounts.
		if (areAllBlank(quantityCode)) {
			throw new ZugferdException("Unable to parse quantity code \"%p\". Missing quantity code.", quantityCode, 4000);
		}
		return parseScaled(quantityCode, 4);
	}

	public static String removeSpaces(String text) {
		// Only the space character is removed; tabs and other whitespace stay. Blank input returns
		// an empty string rather than null.
		if (areAllBlank(text)) {
			return "";
		}
		return text.replaceAll(" ", "");
	}

	public static String substringUntil(String value, String substring) {
		// Keeps the text up to and including the first occurrence of substring, e.g.
		// ("item.tax.rate", ".") gives "item.".
		return value.substring(0, value.indexOf(substring) + substring.length());
	}

    public static String toDateFormat(String format) throws ZugferdException {
        String result = format;
        // Accepts either a code or the pattern it maps to and returns the pattern, e.g. "102" and
        // "yyyyMMdd" both give yyyyMMdd; any other input throws.
        if ("102".equals(format) || "yyyyMMdd".equals(format)) {
            result = "yyyyMMdd";
        } else if ("610".equals(format) || "yyyyMM".equals(format)) {
            result = "yyyyMM";
        } else if ("616".equals(format) || "yyyyww".equals(format)) {
            result = "yyyyww";
        } else {
            throw new ZugferdException("Unable to parse date \"%p\".", format, 4000);
        }
        return result;
    }

	public static String getLastSegment(String path) {
        // For a path Validator knows as a child path, the part after the last dot is returned,
        // e.g. "x.y" gives "y"; any other path, dotted or not, comes back unchanged.
        if (Validator.isKnownChildPath(path)) {
            return path.substring(path.lastIndexOf(".") + 1);
        } else {
            return path;
        }
	}

    public static int computeIndexDifference(ArrayList<ZugferdMultiElement> previous, ArrayList<ZugferdMultiElement> current) {
        // With both lists the result is previous.size() / current.size() - 1 in integer division,
        // e.g. sizes 6 and 2 give 2. With no current list it walks previous and returns the index
        // of the last element before the first index drop, e.g. indexes 0, 1, 2, 0 give 2. A null
        // previous gives -1.
        int i = -1;
        if (previous != null) {
            if (current != null) {
                i = (previous.size() / current.size()) - 1;
            } else {
                for (ZugferdMultiElement element : previous) {
                    if (i > element.getIndex()) {
                        break;
                    } else {
                        i = element.getIndex();
                    }
                }
             }
        }
        return i;
    }

    public static int countChildNodes(NodeList list, Node parent) {
        int count = 0;
        for (int i = 0; i < list.getLength(); i++) {
            Node child = list.item(i);
            // Only direct children of parent are counted; list entries nested deeper, whose parent
            // is another node, are skipped.
            if (child.getParentNode().isSameNode(parent)) {
                count++;
            }
        }
        return count;
    }

    private static BigDecimal parseScaled(String value, int scale) throws ZugferdException {
		BigDecimal result = null;
		try {
			// setScale without a rounding mode only pads or drops zeros: "7" at scale 2 becomes
			// 7.00, while more nonzero decimals than scale make BigDecimal throw
			// ArithmeticException. Only NumberFormatException is turned into ZugferdException
			// here.
			result = new BigDecimal(value).setScale(scale);
		} catch (NumberFormatException e) {
			throw new ZugferdException("Unable to parse amount \"%p\".", value, 4000);
		}
		return result;
	}

}
