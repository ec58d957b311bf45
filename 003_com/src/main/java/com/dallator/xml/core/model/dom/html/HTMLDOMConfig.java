/*
 * Maps upper-cased HTML tag names to element implementation classes and builds elements by
 * reflection. Each class is built through a public constructor taking (HTMLDocumentImpl, String,
 * String). createElementNS gets that constructor from findConstructor, which looks up the tag map,
 * replaces the result with SvgElementImpl in the SVG namespace, and gives up for one other
 * namespace. A null result from createElementNS means no class matched, and the caller decides
 * what to build instead. The map is built once per instance in the constructor and is only read
 * after that.
 */
package com.dallator.xml.core.model.dom.html;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Locale;

import org.w3c.dom.Element;

public final class HTMLDOMConfig {

	/**
	 * Every mapped class must expose this constructor signature publicly, because getConstructor
	 * finds public constructors only.
	 */
	private static final Class<?>[] constructorParamTypes = {
			HTMLDocumentImpl.class, String.class, String.class };

	/**
	 * Keys are upper-case tag names, and several keys may share a class; for example H1 through H6
	 * all map to HTMLHeadingElementImpl.
	 */
	private final HashMap<String, Class<?>> elementClasses;

	public HTMLDOMConfig() {
		elementClasses = buildElementMap();
	}

	public Class<?> getClass(String key) {
		// A fixed English locale keeps the upper-casing independent of the default locale, so
		// "div" and "Div" both find "DIV". The whole qualified name is used, so "x:div" becomes
		// "X:DIV" and finds nothing; a null key throws NullPointerException.
		return elementClasses.get(key.toUpperCase(Locale.ENGLISH));
	}

	public Element createElementNS(HTMLDocumentImpl document,
			String namespaceURI, String qualifiedName) {
		// A null name becomes the text "null", which upper-cases to "NULL" and has no map entry,
		// so the lookup never sees null.
		if (qualifiedName == null) {
			qualifiedName = "null";
		}
		Constructor<?> constructor = findConstructor(namespaceURI, qualifiedName);
		if (constructor != null) {
			try {
				// Arguments go in the same order as constructorParamTypes.
				return (Element) constructor.newInstance(document, namespaceURI, qualifiedName);
			} catch (Exception e) {
				// Any reflective failure, including an exception thrown inside the element
				// constructor, is rethrown unchecked with the cause kept.
				throw new RuntimeException(e);
			}
		}
		return null;
	}

	private Constructor<?> findConstructor(String namespaceURI, String qualifiedName) {
		// Elements in this namespace never get a class here, so createElementNS returns null for
		// them.
		if ("http://www.dallator.com/review".equals(namespaceURI)) {
			return null;
		}
		Class<?> rtn = getClass(qualifiedName);
		// The SVG namespace overrides the tag lookup, so even an SVG "a" gets SvgElementImpl. Any
		// other namespace still uses the tag map; a null namespace with "p" yields
		// HTMLParagraphElementImpl.
		if ("http://www.w3.org/2000/svg".equals(namespaceURI)) {
			rtn = SvgElementImpl.class;
		}
		if (rtn != null) {
			try {
				return rtn.getConstructor(constructorParamTypes);
			} catch (NoSuchMethodException e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Each call builds a new map, so every HTMLDOMConfig owns its own; a second put for the same
	 * key would replace the first.
	 */
	private HashMap<String, Class<?>> buildElementMap() {
		HashMap<String, Class<?>> rtn = new HashMap<String, Class<?>>();
		rtn.put("A", HTMLAnchorElementImpl.class);
		rtn.put("APPLET", HTMLAppletElementImpl.class);
		rtn.put("AREA", HTMLAreaElementImpl.class);
		rtn.put("AUDIO", HTMLAudioElementImpl.class);
		rtn.put("BASE", HTMLBaseElementImpl.class);
		rtn.put("BASEFONT", HTMLBaseFontElementImpl.class);
		// BLOCKQUOTE and Q share one class, as do DEL and INS, TD and TH, COL and COLGROUP, and
		// TBODY, THEAD and TFOOT.
		rtn.put("BLOCKQUOTE", HTMLQuoteElementImpl.class);
		rtn.put("BODY", HTMLBodyElementImpl.class);
		rtn.put("BR", HTMLBRElementImpl.class);
		rtn.put("BUTTON", HTMLButtonElementImpl.class);
		rtn.put("CANVAS", HTMLCanvasElementImpl.class);
		rtn.put("DATALIST", HTMLDataListElementImpl.class);
		rtn.put("DEL", HTMLModElementImpl.class);
		rtn.put("DETAILS", HTMLDetailsElementImpl.class);
		rtn.put("DIR", HTMLDirectoryElementImpl.class);
		rtn.put("DIV", HTMLDivElementImpl.class);
		rtn.put("DL", HTMLDListElementImpl.class);
		rtn.put("EMBED", HTMLEmbedElementImpl.class);
		rtn.put("FIELDSET", HTMLFieldSetElementImpl.class);
		rtn.put("FONT", HTMLFontElementImpl.class);
		rtn.put("FORM", HTMLFormElementImpl.class);
		rtn.put("FRAME", HTMLFrameElementImpl.class);
		rtn.put("FRAMESET", HTMLFrameSetElementImpl.class);
		rtn.put("HEAD", HTMLHeadElementImpl.class);
		rtn.put("H1", HTMLHeadingElementImpl.class);
		rtn.put("H2", HTMLHeadingElementImpl.class);
		rtn.put("H3", HTMLHeadingElementImpl.class);
		rtn.put("H4", HTMLHeadingElementImpl.class);
		rtn.put("H5", HTMLHeadingElementImpl.class);
		rtn.put("H6", HTMLHeadingElementImpl.class);
		rtn.put("HR", HTMLHRElementImpl.class);
		rtn.put("HTML", HTMLHtmlElementImpl.class);
		rtn.put("IFRAME", HTMLIFrameElementImpl.class);
		rtn.put("IMG", HTMLImageElementImpl.class);
		rtn.put("INPUT", HTMLInputElementImpl.class);
		rtn.put("INS", HTMLModElementImpl.class);
		rtn.put("ISINDEX", HTMLIsIndexElementImpl.class);
		rtn.put("KEYGEN", HTMLKeygenElementImpl.class);
		rtn.put("LABEL", HTMLLabelElementImpl.class);
		rtn.put("LEGEND", HTMLLegendElementImpl.class);
		rtn.put("LI", HTMLLIElementImpl.class);
		rtn.put("LINK", HTMLLinkElementImpl.class);
		rtn.put("MAP", HTMLMapElementImpl.class);
		rtn.put("MEDIA", HTMLMediaElementImpl.class);
		rtn.put("MENU", HTMLMenuElementImpl.class);
		rtn.put("META", HTMLMetaElementImpl.class);
		rtn.put("METER", HTMLMeterElementImpl.class);
		rtn.put("OBJECT", HTMLObjectElementImpl.class);
		rtn.put("OL", HTMLOListElementImpl.class);
		rtn.put("OPTGROUP", HTMLOptGroupElementImpl.class);
		rtn.put("OPTION", HTMLOptionElementImpl.class);
		rtn.put("OUTPUT", HTMLOutputElementImpl.class);
		rtn.put("P", HTMLParagraphElementImpl.class);
		rtn.put("PARAM", HTMLParamElementImpl.class);
		rtn.put("PRE", HTMLPreElementImpl.class);
		rtn.put("PROGRESS", HTMLProgressElementImpl.class);
		rtn.put("Q", HTMLQuoteElementImpl.class);
		rtn.put("SCRIPT", HTMLScriptElementImpl.class);
		rtn.put("SELECT", HTMLSelectElementImpl.class);
		rtn.put("SOURCE", HTMLSourceElementImpl.class);
		rtn.put("SPAN", HTMLSpanElementImpl.class);
		rtn.put("STYLE", HTMLStyleElementImpl.class);
		rtn.put("TABLE", HTMLTableElementImpl.class);
		rtn.put("CAPTION", HTMLTableCaptionElementImpl.class);
		rtn.put("TD", HTMLTableCellElementImpl.class);
		rtn.put("TH", HTMLTableCellElementImpl.class);
		rtn.put("COL", HTMLTableColElementImpl.class);
		rtn.put("COLGROUP", HTMLTableColElementImpl.class);
		rtn.put("TR", HTMLTableRowElementImpl.class);
		rtn.put("TBODY", HTMLTableSectionElementImpl.class);
		rtn.put("THEAD", HTMLTableSectionElementImpl.class);
		rtn.put("TFOOT", HTMLTableSectionElementImpl.class);
		rtn.put("TEXTAREA", HTMLTextAreaElementImpl.class);
	    rtn.put("TIME", HTMLTimeElementImpl.class);
		rtn.put("TITLE", HTMLTitleElementImpl.class);
		rtn.put("TRACK", HTMLTrackElementImpl.class);
		rtn.put("UL", HTMLUListElementImpl.class);
		rtn.put("VIDEO", HTMLVideoElementImpl.class);
		// This entry's class name lacks the Impl suffix, but it still needs the same public
		// constructor to be built.
		rtn.put("TEMPLATE", HTMLTemplateElement.class);
		
		return rtn;
	}

}
