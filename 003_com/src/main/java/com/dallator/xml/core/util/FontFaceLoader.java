package com.dallator.xml.core.util;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.w3c.css.sac.LexicalUnit;
import com.dallator.xml.core.model.style.StyleResolver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * The font faces of a view: reads the @font-face rules through the view's style resolver and hands
 * each face to its listeners (the web font loader of the view's font engine). The family table it
 * inherits stays empty: the listeners register the faces.
 */
public class FontFaceLoader extends FontRegistry {

  private final ArrayList<FontRegistry2.FontListener> listeners = new ArrayList<FontRegistry2.FontListener>();

  private Map<String, FontFace> faces;

  public FontFaceLoader() {
    super(null, null, Logger.getLogger(FontFaceLoader.class.getName()));
  }

  /**
   * Drops the faces of the previous load and reads those of the given resolver: the listeners see
   * a clear, a start, one event per face with a source, then a stop.
   */
  public void load(StyleResolver styleResolver) {
    onLoadStart();
    notifyStarted();
    for (ComputedCSSStyleDeclaration style : styleResolver.getFontFaces().values()) {
      FontFace face = parseFontFace(style);
      if (face != null) {
        faces.put(face.getFamily() + "-" + face.getWeight() + "-" + face.isItalic(), face);
        for (FontRegistry2.FontListener listener : listeners) {
          listener.onFontAddedEvent(face);
        }
      }
    }
    notifyStopped();
  }

  /** Discards the loaded faces; the listeners drop theirs. */
  public void onLoadStart() {
    faces = new LinkedHashMap<String, FontFace>();
    for (FontRegistry2.FontListener listener : listeners) {
      listener.onRegistryCleared();
    }
  }

  public void addListener(FontRegistry2.FontListener listener) {
    if (!listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  public void removeListener(FontRegistry2.FontListener listener) {
    listeners.remove(listener);
  }

  private void notifyStarted() {
    for (FontRegistry2.FontListener listener : listeners) {
      listener.onRegistryStarted();
    }
  }

  private void notifyStopped() {
    for (FontRegistry2.FontListener listener : listeners) {
      listener.onRegistryStopped();
    }
  }

  /** Null for a rule without a source to load. */
  private static FontFace parseFontFace(ComputedCSSStyleDeclaration style) {
    FontFace face = new FontFace(style.getFontFamily());
    CSSValueImpl src = (CSSValueImpl) style.getPropertyCSSValue("src");
    if (src != null) {
      if (src.isURI()) {
        face.addSource(src.getStringValue(), null, true);
      } else if (src.isValueList()) {
        FontFace.FontSource source = null;
        for (int i = 0; i < src.getLength(); i++) {
          // A format() item attaches to the url() source before it.
          source = parseSource(face, (CSSValueImpl) src.item(i), source);
        }
      } else {
        parseSource(face, src, null);
      }
    }
    if (face.getSources() == null) {
      return null;
    }
    CSSValueImpl fontStyle = (CSSValueImpl) style.getPropertyCSSValue("font-style");
    face.setItalic(fontStyle != null && CssFontUtil.isItalicValue(fontStyle));
    CSSValueImpl fontWeight = (CSSValueImpl) style.getPropertyCSSValue("font-weight");
    if (fontWeight != null) {
      face.setWeight(CssFontUtil.getFontWeight(fontWeight));
    }
    CSSValueImpl fontStretch = (CSSValueImpl) style.getPropertyCSSValue("font-stretch");
    if (fontStretch != null) {
      face.setStretch(FontFace.FontStretch.fromCss(fontStretch));
    }
    return face;
  }

  private static FontFace.FontSource parseSource(FontFace face, CSSValueImpl value, FontFace.FontSource source) {
    LexicalUnit unit = value.getFirstLexicalUnit();
    if (unit == null) {
      return null;
    }
    if (unit.getLexicalUnitType() == LexicalUnit.SAC_URI) {
      return face.addSource(unit.getStringValue(), null, true);
    }
    if (unit.getLexicalUnitType() == LexicalUnit.SAC_FUNCTION && unit.getFunctionName() != null) {
      LexicalUnit param = unit.getParameters();
      if (param != null && "local".equalsIgnoreCase(unit.getFunctionName())) {
        return face.addSource(param.getStringValue());
      }
      if (param != null && source != null && !source.hasAlias() && "format".equalsIgnoreCase(unit.getFunctionName())) {
        source.setFormat(param.getStringValue());
      }
    }
    return null;
  }
}
