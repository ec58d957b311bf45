/*
 * Extends the SVG 1.2 bridge context so that CSS color values become Java colors through this
 * context's own CssColorConverter. parseColor flattens a SAC lexical unit chain back into CSS text
 * with appendUnits. It wraps that text, with an optional default color, in a ParsedColorValue that
 * is parsed only when getColor is called. The document bridge it hands out exposes this context
 * through getContext, which StyleStackNavigator reads back from the document's SVG context.
 */
package com.dallator.xml.core.view.css.agent;

import com.dallator.apache.batik.bridge.BridgeContext;
import com.dallator.apache.batik.bridge.DocumentBridge;
import com.dallator.apache.batik.bridge.DocumentLoader;
import com.dallator.apache.batik.bridge.SVGDocumentBridge;
import com.dallator.apache.batik.bridge.UserAgent;
import com.dallator.apache.batik.bridge.svg12.SVG12BridgeContext;
import com.dallator.w3c.css.sac.LexicalUnit;
import com.dallator.xml.core.util.CssColorConverter;

import java.awt.Color;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SvgColorBridgeContext extends SVG12BridgeContext {

	protected final CssColorConverter colorSource;

	public SvgColorBridgeContext(UserAgent userAgent, DocumentLoader documentLoader, CssColorConverter colorSource) {
		super(userAgent, documentLoader);
		// Each context stores the result of copy() rather than the caller's converter.
		this.colorSource = colorSource.copy();
	}

	public ParsedColorValue parseColor(LexicalUnit cssText, Node context, String attrName) {
		String defaultColor = null;
		// Only fill gets a black default, matched after trimming and ignoring case; for any other
		// attribute getColor has no fallback and may return null.
		if (attrName != null && attrName.trim().equalsIgnoreCase("fill")) {
			defaultColor = "black";
		}
		return createColorValue(appendUnits(cssText, new StringBuilder()).toString(), defaultColor);
	}

	protected ParsedColorValue createColorValue(String cssText, String defaultColor) {
		return new ParsedColorValue(cssText, this.colorSource, defaultColor);
	}

	@Override
	public DocumentBridge getDocumentBridge() {
		// A new bridge is returned on each call; its getContext returns the inherited ctx field.
		return new ContextDocumentBridge();
	}

	public static class ContextDocumentBridge extends SVGDocumentBridge {
		public BridgeContext getContext() {
			return ctx;
		}
	}

	public static class ParsedColorValue {

		private final String text;
		private final CssColorConverter colorSource;
		private final String fallbackColor;

		public ParsedColorValue(String text, CssColorConverter colorSource, String fallbackColor) {
			this.text = text;
			this.colorSource = colorSource;
			this.fallbackColor = fallbackColor;
		}

		public String getCssText() {
			return this.text;
		}

		/**
		 * Hook that lets subclasses vary the text per element; this version ignores the element.
		 */
		protected String cssTextFor(Element element) {
			return getCssText();
		}

		public Color getColor(float svgOpacity, Element element) {
			String colorText = cssTextFor(element);
			Color result = this.colorSource.parseColorWithOpacity(colorText, svgOpacity);
			// The default is tried only when parsing failed and the text is not 'none' or
			// 'transparent', so those keywords still give null rather than black.
			if (result == null && this.fallbackColor != null && (colorText == null || !colorText.trim().equalsIgnoreCase("none") && !colorText.trim().equalsIgnoreCase("transparent"))) {
				result = this.colorSource.parseColorWithOpacity(this.fallbackColor, svgOpacity);
			}
			return result;
		}

		@Override
		public String toString() {
			return getCssText();
		}
	}

	/**
	 * Unit types not listed below are skipped, and units are appended with no separator, so the
	 * chain 1 , 2 becomes '1,2'.
	 */
	private static StringBuilder appendUnits(LexicalUnit unit, StringBuilder builder) {
		while (unit != null) {
			switch (unit.getLexicalUnitType()) {
				case LexicalUnit.SAC_OPERATOR_COMMA: {
					builder.append(",");
					break;
				}
				case LexicalUnit.SAC_INTEGER: {
					builder.append(unit.getIntegerValue());
					break;
				}
				case LexicalUnit.SAC_REAL: {
					builder.append(unit.getFloatValue());
					break;
				}
				case LexicalUnit.SAC_PERCENTAGE: {
					builder.append(unit.getFloatValue()).append("%");
					break;
				}
				case LexicalUnit.SAC_FUNCTION:
				case LexicalUnit.SAC_RGBCOLOR: {
					builder.append(unit.getFunctionName());
					// Parameter units include the commas, so rgb(1,2,3) has five units and keeps
					// its name, while rgb(1,2,3,0.5) reaches a sixth and is written as rgba.
					if ("rgb".equals(unit.getFunctionName())) {
						int counter = 0;
						LexicalUnit tmpUnit = unit.getParameters();
						while (tmpUnit != null) {
							counter++;
							if (counter > 5) {
								builder.append("a");
								break;
							}
							tmpUnit = tmpUnit.getNextLexicalUnit();
						}
					}
					builder.append("(");
					// Nested functions recurse, so their arguments are flattened the same way.
					appendUnits(unit.getParameters(), builder);
					builder.append(")");
					break;
				}
				case LexicalUnit.SAC_IDENT: {
					builder.append(unit.getStringValue());
					break;
				}
				case LexicalUnit.SAC_STRING_VALUE: {
					builder.append("\"").append(unit.getStringValue()).append("\"");
					break;
				}
			}
			unit = unit.getNextLexicalUnit();
		}
		return builder;
	}
}
