/*
 * Builds font face descriptions from the named styles of a styled document and keeps them in
 * insertion order, keyed by family, boldness and italic. reload first calls clear, which notifies
 * listeners of a reset and drops the map, then signals the load start and creates one face per
 * named style. Only faces with at least one source are registered. Listeners therefore see a
 * reset, a load start and then one add per registered face. The map is created lazily on the first
 * registration, so getFaces returns null before that and after clear.
 */
package com.dallator.xml.core.util;

import com.dallator.css.CssFunction;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.CssValueExt;
import com.dallator.css.dom.declarations.CascadedStyle;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.util.font.RenderableFont.FontSubsetting;
import com.dallator.xml.core.model.style.CSSStyledDocument;
import com.dallator.xml.core.util.FontFace2.FontSource;
import com.dallator.xml.core.util.FontFace2.FontStretch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class FontFaceRegistry {

	/**
	 * Null until the first face is registered and again after clear; a face whose key already
	 * exists replaces the earlier one but keeps its original position.
	 */
	private LinkedHashMap<String, FontFace2> fontsByKey;

	/**
	 * Notified in registration order; addListener keeps duplicates out.
	 */
	private ArrayList<FontFaceListener> listeners = new ArrayList<>();

	/**
	 * Reloads the font faces from the given document.
	 */
	public void reload(CSSStyledDocument document) {
		// drop the previous state
		clear();
		notifyLoadStart();

		// load font faces
		for (Map.Entry<String, CascadedStyle> style : document.getNamedStyles().entrySet()) {
            FontFace2 fontFace = createFontFace(style.getValue());
            registerFace(fontFace);
		}
	}

	/**
	 * Notifies the listeners of a reset and discards all registered font faces.
	 */
	public void clear() {
		notifyReset();
		fontsByKey = null;
	}

	/**
	 * FONT_FAMILY, FONT_STYLE and FONT_WEIGHT are read without null checks, so the style must
	 * supply them. The family name is the value's CSS text. A face with no sources gives null,
	 * which registerFace ignores.
	 */
	private FontFace2 createFontFace(CascadedStyle style) {
		String fontFamily = style.getValue(CssProperty.FONT_FAMILY).getCssText();
		
		FontFace2 fontFace = new FontFace2(fontFamily);
	    
	    // src: url(s.ttf) | format(f.ttf);
	    ComputedValue srcVal = style.getValue(CssProperty.SRC);
	    addSources(fontFace, srcVal);
	    
	    // font must have a valid source.
	    if (fontFace.getSources() == null) {
	        return null;
	    }

	    // font-style: ? (italic)
	    boolean italic = CssFontUtil.isItalicValue(style.getValue(CssProperty.FONT_STYLE));
        fontFace.setItalic(italic);

	    // font-weight: [100..900] | bold | normal;
	    float weight = CssFontUtil.getFontWeight((CssValueExt) style.getValue(CssProperty.FONT_WEIGHT));
        fontFace.setWeight(weight);
        
        // Null when the embedding-type value is absent, is not an identifier or names no
        // FontSubsetting constant.
        FontSubsetting subset = CssFontUtil.parseIdentEnum(style.getValue(CssProperty.RO_FONT_EMBEDDING_TYPE));
        fontFace.setResolved(subset);

        FontStretch stretch = FontFace2.FontStretch.fromCss(style.getValue(CssProperty.FONT_STRETCH));
        fontFace.setStretch(stretch);
        
		return fontFace;
	}

	/**
	 * A bare url() becomes a file source directly. For a list, each item's returned source is
	 * passed to the next item, so a following format() hint can attach to it.
	 */
	private void addSources(FontFace2 fontFace, ComputedValue srcVal) {
		if (srcVal != null) {
			if (srcVal.isURI()) {
				addFileSource(srcVal.getStringValue(), fontFace);
			} else {
				FontSource source = null;
				if (srcVal.isValueList()) {
				    for (int i = 0; i < srcVal.getItemCount(); i++) {
						source = addSource(fontFace, srcVal.getItemAt(i), source);
					}
				} else {
					// single source
					source = addSource(fontFace, srcVal, source);
				}
			}
		}		
	}

	/**
	 * Only the first child of the item is inspected. url() adds a file source and local("Foo")
	 * adds an alias source, and either one is returned. A format() hint adds its string as an
	 * alias on the previous item's source, but only when that source's getWeight() is false.
	 * Format hints and unrecognised items return null, so the next item sees no previous source.
	 */
	private FontSource addSource(FontFace2 fontFace, ComputedValue srcVal, FontSource source) {
	    // item -> first child
        ComputedValue srcItem = srcVal.getItemAt(0);

        if (srcItem.isURI()) {
            return addFileSource(srcItem.getStringValue(), fontFace);
        } else if (srcItem.isFunction()) {
            CssFunction type = srcItem.getFunctionType();
            if (type != null) {
                //format(woff), local(-)
                if (isLocalFunction(type)) {
                    ComputedValue param = srcItem.getFunctionParams();
                    if (param != null && param.isString()) {
                        return fontFace.addAliasSource(param.getStringValue());
                    }
                } else if (isFormatFunction(type)) {
                    ComputedValue param = srcItem.getFunctionParams();
                    if (param != null && param.isString()) {
                        if (source != null && !source.getWeight()) {
                            source.addAliasSource(param.getStringValue());
                        }
                    }
                }
            }
        }
        return null;
    }

	/**
	 * A trailing #n selects face n-1, so fonts.ttc#2 stores face index 1. A fragment that is not
	 * an integer is ignored and leaves the index as it was. The path is added with the fragment
	 * still attached.
	 */
	private static FontSource addFileSource(String filePath, FontFace2 fontFace) {
		if (filePath != null && filePath.contains("#")) {
			try {
				fontFace.setFaceIndex(Integer.parseInt(filePath.substring(filePath.lastIndexOf('#') + 1)) - 1);
			} catch (Exception e) {
				// ignore malformed face query
			}
		}
		return fontFace.addSource(filePath, null, true);
	}

	private boolean isLocalFunction(CssFunction k) {
		return k == CssFunction.LOCAL;
	}

	private boolean isFormatFunction(CssFunction k) {
		return k == CssFunction.FORMAT;
	}

	/**
	 * A listener equal to one already present is not added again.
	 */
	public void addListener(FontFaceListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(FontFaceListener listener) {
		listeners.remove(listener);
	}

	private void notifyFaceAdded(FontFace2 face) {
		for (FontFaceListener listener : listeners) {
			listener.onFaceAdded(face);
		}
	}

	private void notifyLoadStart() {
		for (FontFaceListener listener : listeners) {
			listener.onLoadStart();
		}
	}

	private void notifyReset() {
		for (FontFaceListener listener : listeners) {
			listener.onReset();
		}
	}

	/**
	 * Null faces, which have no sources, are skipped without notification. Every other face is
	 * announced, including one that replaces an existing key.
	 */
	private void registerFace(FontFace2 fontFace) {
		if (fontFace != null) {
			if (fontsByKey == null) {
				fontsByKey = new LinkedHashMap<String, FontFace2>();
			}
			fontsByKey.put(faceKey(fontFace), fontFace);
			
			notifyFaceAdded(fontFace);
		}
	}

    /**
     * Family Foo, bold and italic gives "Foo-weight-true-italic". Faces that agree on family,
     * isBold() and isItalic() share a key even when their numeric weights differ, and the later
     * one wins.
     */
    static String faceKey(FontFace2 fontFace) {
        String key = fontFace.getFamily() + "-weight-" + fontFace.isBold();
        if (fontFace.isItalic()) {
            key += "-italic";
        }
        return key;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName());
        sb.append("[");
        sb.append(hashCode());
        sb.append("]");
        if(fontsByKey != null){
            sb.append(":\n");
            for(FontFace2 fontFace : fontsByKey.values()){
                sb.append("\t");
                sb.append(fontFace);
                sb.append("\n");
            }
        }
        return sb.toString();
    }

	/**
	 * Returns the map's live values view, or null while no face is registered.
	 */
	public Collection<FontFace2> getFaces() {
		return fontsByKey != null ? fontsByKey.values() : null;
	}

	/**
	 * Callbacks in the order reload fires them: onReset from clear, then onLoadStart, then
	 * onFaceAdded for each registered face. Calling clear alone fires only onReset.
	 */
	public static interface FontFaceListener {
		void onFaceAdded(FontFace2 fontFace);

		void onReset();

		void onLoadStart();
	}
}
