package com.dallator.util.styles.properties;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.css.CssUtil;

import org.w3c.dom.Element;
import com.dallator.w3c.dom.css.CSSPrimitiveValue;
import com.dallator.w3c.dom.css.CSSStyleDeclaration;
import com.dallator.w3c.dom.css.CSSValue;
import com.dallator.w3c.dom.css.ViewCSS;
import com.dallator.w3c.dom.stylesheets.MediaList;

/**
 * ReplacedElementProperty: Conveyance property for replaced element type identifier (engine-specific).
 */
public class ReplacedElementProperty
{
	public static final String propertyName = "-ro-replacedelement";
	public static final short valueType = 1;

	public static final MediaList mediaList = CssUtil.emptyMedia;


	/**
	 * Returned for unknown idents; getReplacedElementType then turns this into null.
	 */
	private static final String emptyString = "";

	private static final String imageFormatterClass = "com.dallator.xml.formatters.ImageFormatter";
	private static final String imageType = "image";
	private static final String barcodeFormatterClass = "com.dallator.xml.formatters.BarcodeFormatter";
	private static final String barcodeType = "barcode";
	private static final String qrCodeFormatterClass = "com.dallator.xml.formatters.QrCodeFormatter";
	private static final String qrCodeType = "qrcode";
	private static final String svgFormatterClass = "com.dallator.xml.formatters.SVGFormatter";
	private static final String svgType = "embedded-svg";
	private static final String mathMlFormatterClass = "com.dallator.xml.formatters.MathMLFormatter";
	private static final String mathMlType = "embedded-mathml";


	/**
	 * Obtains the replaced element type from a <em>-ro-replacedelement</em> value.<p/>
	 * 
	 * @param cssValue <code>CSSPrimitiveValue</code> or <code>CSSValueImpl</code> from which to obtain
	 * the <em>-ro-replacedelement</em> value. A <code>CSSValueImpl</code> with the numerical value 1
	 * yields null.
	 *
	 * @return The replaced element type defining the renderer to be used: Either the given
	 *         string value or, for a built-in ident, the name of the formatter class to be used
	 *         to process the replaced child element; null if there is none.
	 */
	public static final String getReplacedElementType(CSSValue cssValue)
	 {
		String replacedType = null;
		if (cssValue != null)
			// A CSSValueImpl value (obtained from computed styles) with the numerical value 1 has no type
			if ((cssValue instanceof CSSValueImpl) && ((CSSValueImpl)cssValue).getNumericalStringValue() == 1)
				return null;
			// Take the string as is, or map an ident to its formatter class
			else if (cssValue.getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE)
			 {
				CSSPrimitiveValue primitive = (CSSPrimitiveValue)cssValue;
				if (primitive.getPrimitiveType() == CSSPrimitiveValue.CSS_STRING)
				 {
					// A quoted string is returned unchanged and is not mapped to a formatter
					// class.
					replacedType = primitive.getStringValue();
				 }
				else if (primitive.getPrimitiveType() == CSSPrimitiveValue.CSS_IDENT)
				 {
					// Known idents map to formatter class names, matched case-insensitively; for
					// example "QRCode" maps to the QR code formatter class.
					replacedType = formatterClassName(primitive);
				 }
			 }

		// An empty string, from an empty quoted value or an unknown ident, becomes null for
		// callers.
		if ((replacedType != null) && (replacedType.length() > 0))
			return replacedType;
		else
			return null;
	 }

	/**
	 * Obtains the replaced element type from the <em>-ro-replacedelement</em> value of a style declaration.<p/>
	 * 
	 * @param cssStyle <code>CSSStyleDeclaration</code> from which to obtain <em>-ro-replacedelement</em>
	 *
	 * @return The replaced element type as returned by {@link #getReplacedElementType(CSSValue)};
	 *         null if the declaration or the property value is missing.
	 */
	public static final String getReplacedElementType(CSSStyleDeclaration cssStyle)
	 {
		String replacedType = null;
		if (cssStyle != null)
		 {
			CSSValue cssValue = cssStyle.getPropertyCSSValue(propertyName);
			if (cssValue != null)
			 {
				replacedType = getReplacedElementType(cssValue);
			 }
		 }
		return replacedType;
	 }

	/**
	 * Obtains the replaced element type from the computed <em>-ro-replacedelement</em> value of an element.<p/>
	 * 
	 * @param element The element from which to obtain <em>-ro-replacedelement</em>
	 * @param pseudoMode The pseudo element, passed on to the computed style lookup
	 * @param css The view used to compute the element's style
	 *
	 * @return The replaced element type as returned by {@link #getReplacedElementType(CSSStyleDeclaration)}.
	 */
	public static final String getReplacedElementType(Element element, String pseudoMode, ViewCSS css)
	 {
		// css must not be null; element and pseudoMode go straight to getComputedStyle.
		return getReplacedElementType(css.getComputedStyle(element, pseudoMode));
	 }

	/**
	 * An ident with a null string value would fail at the equalsIgnoreCase call.
	 */
	private static String formatterClassName(CSSPrimitiveValue formatterValue)
	 {
		String formatterName = formatterValue.getStringValue();
		if (formatterName.equalsIgnoreCase(imageType))
			return imageFormatterClass;
		else if (formatterName.equalsIgnoreCase(barcodeType))
			return barcodeFormatterClass;
		else if (formatterName.equalsIgnoreCase(qrCodeType))
			return qrCodeFormatterClass;
		else if (formatterName.equalsIgnoreCase(svgType))
			return svgFormatterClass;
		else if (formatterName.equalsIgnoreCase(mathMlType))
			return mathMlFormatterClass;
		else
			return emptyString;
	 }
}
