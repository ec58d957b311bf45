/*
 * Builds a set of font face rules from the @font-face declarations of a ComputedStyleView and
 * tells listeners as faces are added. loadFontFaces empties the set, parses each declaration's
 * family, src, font-style and font-weight into a FontFaceRule, and registers the rules that end up
 * with sources, keyed by family plus bold and italic suffixes. Listeners get onLoadFinished from
 * clear, then onLoadStarted, then one onFontAdded per registered face. The src parser walks the
 * list in order, so a format() applies to the source created just before it.
 */
package com.dallator.xml.core.util;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.xml.core.model.style.ComputedStyleView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.css.sac.LexicalUnit;

public class FontFaceSet {

	public interface FontFaceListener {
		public void onFontAdded(FontFaceRule face);
		public void onLoadStarted();
		public void onLoadFinished();
	}

	/**
	 * Insertion-ordered, so getFaces and toString list faces in registration order; null until the
	 * first face is registered.
	 */
	private LinkedHashMap<String, FontFaceRule> faces;
	
	private ArrayList<FontFaceListener> listeners = new ArrayList<FontFaceListener>();

	// interface --------------------------------------------------------------

	public void loadFontFaces(final ComputedStyleView styleView) {
		// clear() notifies onLoadFinished before onLoadStarted is sent.
		clear();
		notifyLoadStarted();
		// Only the map's values are used, each cast to ComputedCSSStyleDeclaration; the keys are
		// ignored.
		Map fontFaceMap = styleView.getFontFaces();
		for (Iterator iterator = fontFaceMap.entrySet().iterator(); iterator.hasNext();) {
			java.util.Map.Entry entry = (java.util.Map.Entry)iterator.next();
			ComputedCSSStyleDeclaration styleDecl = (ComputedCSSStyleDeclaration)entry.getValue();
			FontFaceRule face = parseFontFace(styleDecl);
			// A null result from parseFontFace is skipped inside registerFace.
			registerFace(face);
		}
	}

	public void clear() {
		notifyLoadFinished();
		// Set to null rather than emptied, so getFaces returns null until a new face is
		// registered.
		faces = null;
	}

	private FontFaceRule parseFontFace (final ComputedCSSStyleDeclaration styleDecl) {
		String fontFamily = styleDecl.getFontFamily();
		FontFaceRule fontFaceRule = new FontFaceRule(fontFamily);
		CSSValueImpl cssSrc = (CSSValueImpl)styleDecl.getPropertyCSSValue("src");
		parseSrc(fontFaceRule, cssSrc);
		// A face whose getSources() is null after parsing src is dropped, so it gets no key and no
		// notification.
		if (fontFaceRule.getSources() == null) {
			// ignore, if no fonts available to load
			return null;
		}
		CSSValueImpl cssFontStyle = (CSSValueImpl)styleDecl.getPropertyCSSValue("font-style");
		// How style and weight values count as italic or bold is decided by FontManager.
		fontFaceRule.setItalic(FontManager.isItalic(cssFontStyle));
		CSSValueImpl cssFontWeight = (CSSValueImpl)styleDecl.getPropertyCSSValue("font-weight");
		fontFaceRule.setBold(FontManager.isBold(cssFontWeight));
		return fontFaceRule;
	}

	private void parseSrc(final FontFaceRule face, final CSSValueImpl value) {
		if (value == null) {
			return;
		}
		// A lone url() value becomes a source with a null format.
		if (value.isURI()) {
			face.addSource(value.getStringValue(), null, true);
			return;
		}
		FontFaceRule.FontSource source = null;
		if (value.isValueList()) {
			for (int i=0; i<value.getLength(); i++) {
				CSSValueImpl item = (CSSValueImpl)value.item(i);
				// The previous item's source is threaded through, so a format() item can attach to
				// it; because handling format() returns null, a second format() in a row has
				// nothing to attach to.
				source = parseSource(face, item, source);
			}
		} else {
			// A single value that is neither a URI nor a list is parsed once with no previous
			// source.
			parseSource(face, value, source);
		}
	}

	private FontFaceRule.FontSource parseSource(final FontFaceRule face, final CSSValueImpl value, FontFaceRule.FontSource source) {
		LexicalUnit lexicalUnit = value.getFirstLexicalUnit();
		// Only the first lexical unit of the item is examined.
		if (lexicalUnit.getLexicalUnitType() == LexicalUnit.SAC_URI) {
			source = face.addSource(lexicalUnit.getStringValue(), null, true);
			return source;
		}
		if (lexicalUnit.getLexicalUnitType() == LexicalUnit.SAC_FUNCTION) {
			String function = lexicalUnit.getFunctionName();
			if (function != null) {
				// Function names compare case-insensitively, so LOCAL(...) and local(...) both
				// match.
				if (isLocalFunction(function)) {
					LexicalUnit param = lexicalUnit.getParameters();
					if (param != null) {
						// The first parameter's string becomes an alias source; a local() with no
						// parameter falls through and returns null.
						source = face.addAliasSource(param.getStringValue());
						return source;
					}
				} else if (isFormatFunction(function)) {
					LexicalUnit param = lexicalUnit.getParameters();
					// The format is set only when the preceding item produced a source that has no
					// alias, so format() after local() is ignored.
					if (param != null && source != null && !source.hasAlias()) {
						source.setFormat(param.getStringValue());
					}
				}
			}
		}
		// Reached for format(), unknown functions and other unit types, which leaves no source for
		// the next item.
		return null;
	}

	private boolean isLocalFunction(final String function) {
		return function.equalsIgnoreCase("local");
	}

	private boolean isFormatFunction(final String function) {
		return function.equalsIgnoreCase("format");
	}

	// interface --------------------------------------------------------------

	
	public void addListener(final FontFaceListener listener) {
		// Adding a listener that is already registered (by equals) is ignored.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(final FontFaceListener listener) {
		listeners.remove(listener);
	}

	private void notifyFontAdded(final FontFaceRule face) {
		// Listeners are called in registration order; changing the list from inside a callback
		// makes the ArrayList iterator throw ConcurrentModificationException.
		for (Iterator<FontFaceListener> iterator = listeners.iterator(); iterator.hasNext();) {
			FontFaceListener listener =  iterator.next();
			listener.onFontAdded(face);
		}
	}

	private void notifyLoadStarted() {
		for (Iterator<FontFaceListener> iterator = listeners.iterator(); iterator.hasNext();) {
			FontFaceListener listener =  iterator.next();
			listener.onLoadStarted();
		}
	}

	private void notifyLoadFinished() {
		for (Iterator<FontFaceListener> iterator = listeners.iterator(); iterator.hasNext();) {
			FontFaceListener listener =  iterator.next();
			listener.onLoadFinished();
		}
	}
	
	private void registerFace(final FontFaceRule face) {
		if (face != null) {
			if (faces == null) {
				faces = new LinkedHashMap<String, FontFaceRule>();
			}
			// A face with an already used key replaces the earlier one but keeps its original
			// position in the LinkedHashMap, and listeners are notified again.
			faces.put(faceKey(face), face);
			notifyFontAdded(face);
		}
	}

	/**
	 * Bold is appended before italic: family "Serif" bold and italic gives "Serif-bold-italic",
	 * neither gives "Serif".
	 */
	static String faceKey(final FontFaceRule face) {
		String baseFamily = face.getFontFamily();
		String suffix = "";
		if (face.isBold()) {
			suffix += "-bold";
		}
		if (face.isItalic()) {
			suffix += "-italic";
		}
		return baseFamily + suffix;
	}
	
	public String toString() {
		StringBuffer buf = new StringBuffer();
		// Output is the simple class name and hash code, then one tab-indented line per face when
		// any exist.
		buf.append(this.getClass().getSimpleName());
		buf.append("[");
		buf.append(this.hashCode());
		buf.append("]");
		if (faces != null) {
			buf.append(":\n");
			for (Iterator<FontFaceRule> iter = faces.values().iterator(); iter.hasNext();) {
				FontFaceRule face = iter.next();
				buf.append("\t");
				buf.append(face);
				buf.append("\n");
			}
		}
		return buf.toString();
	}
	
	public Collection<FontFaceRule> getFaces() {
		// Returns the map's live values view, not a copy, or null when no faces are registered.
		return faces != null ? faces.values() : null;
	}

}
