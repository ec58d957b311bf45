/*
 * Chooses the implementation class for an HTML element from its local name and builds it by
 * reflection. Names are upper-cased with an English locale before lookup in a table built once per
 * instance, so matching ignores case. createElementNS looks for a public constructor taking the
 * owner document, namespace and local name, and calls it. It returns null when the namespace is
 * excluded, the name is unmapped or that constructor does not exist.
 */
package com.dallator.xml.core.model.dom.html;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Locale;

import org.w3c.dom.Element;

public final class HTMLDOMConfig 
{
  
  /**
   * The constructor signature every mapped class must expose. A class without it is treated as if
   * it were unmapped.
   */
  private static final Class<?>[] constructorArgs = { HTMLDocumentImpl.class, String.class, String.class };
  
  private final HashMap<String, Class<?>> tagClasses = buildTagMap();

  public Class<?> getClass(String tagName)
  {
    return tagClasses.get(tagName.toUpperCase(Locale.ENGLISH));
  }

  public Element createElementNS(HTMLDocumentImpl owner, String ns, String localName)
  {
    Constructor<?> constructor = findConstructor(ns, localName);
    if (constructor != null) {
      try {
        // Any reflective or constructor failure is rethrown unchecked as a RuntimeException, with
        // the original exception as its cause.
        return (Element)constructor.newInstance(owner, ns, localName);
      }
      catch (Exception ex) {
        throw new RuntimeException(ex);
      }
    }
    return null;
  }

  private Constructor<?> findConstructor(String ns, String localName)
  {
    // Elements in this one namespace never get an HTML class. Every other namespace, including
    // null, goes on to the name lookup.
    if ("http://www.dallator.com/review".equals(ns))
    {
      return null;
    }
    Class<?> tagClass = getClass(localName);
    if (tagClass != null)
    {
      try
      {
        // getConstructor finds only public constructors, so a non-public one counts as missing and
        // gives null.
        return tagClass.getConstructor(constructorArgs);
      }
      catch (NoSuchMethodException ex)
      {
        // Ignore
      }
    }
    return null;
  }

  /**
   * Keys must be upper case because getClass upper-cases its input. Several tags share one class:
   * H1 to H6, DEL and INS, BLOCKQUOTE and Q, TD and TH, COL and COLGROUP, and TBODY, THEAD and
   * TFOOT.
   */
  private HashMap<String, Class<?>> buildTagMap()
  {
    HashMap<String, Class<?>> tagMap = new HashMap<String, Class<?>>();
    tagMap.put("A", HTMLAnchorElementImpl.class);
    tagMap.put("APPLET", HTMLAppletElementImpl.class);
    tagMap.put("AREA", HTMLAreaElementImpl.class);
    tagMap.put("BASE", HTMLBaseElementImpl.class);
    tagMap.put("BASEFONT", HTMLBaseFontElementImpl.class);
    tagMap.put("BLOCKQUOTE", HTMLQuoteElementImpl.class);
    tagMap.put("BODY", HTMLBodyElementImpl.class);
    tagMap.put("BR", HTMLBRElementImpl.class);
    tagMap.put("BUTTON", HTMLButtonElementImpl.class);
    tagMap.put("CANVAS", HTMLCanvasElementImpl.class);
    tagMap.put("DEL", HTMLModElementImpl.class);
    tagMap.put("DIR", HTMLDirectoryElementImpl.class);
    tagMap.put("DIV", HTMLDivElementImpl.class);
    tagMap.put("DL", HTMLDListElementImpl.class);
    tagMap.put("EMBED", HTMLEmbedElementImpl.class);
    tagMap.put("FIELDSET", HTMLFieldSetElementImpl.class);
    tagMap.put("FONT", HTMLFontElementImpl.class);
    tagMap.put("FORM", HTMLFormElementImpl.class);
    tagMap.put("FRAME", HTMLFrameElementImpl.class);
    tagMap.put("FRAMESET", HTMLFrameSetElementImpl.class);
    tagMap.put("HEAD", HTMLHeadElementImpl.class);
    tagMap.put("H1", HTMLHeadingElementImpl.class);
    tagMap.put("H2", HTMLHeadingElementImpl.class);
    tagMap.put("H3", HTMLHeadingElementImpl.class);
    tagMap.put("H4", HTMLHeadingElementImpl.class);
    tagMap.put("H5", HTMLHeadingElementImpl.class);
    tagMap.put("H6", HTMLHeadingElementImpl.class);
    tagMap.put("HR", HTMLHRElementImpl.class);
    tagMap.put("HTML", HTMLHtmlElementImpl.class);
    tagMap.put("IFRAME", HTMLIFrameElementImpl.class);
    tagMap.put("IMG", HTMLImageElementImpl.class);
    tagMap.put("INPUT", HTMLInputElementImpl.class);
    tagMap.put("INS", HTMLModElementImpl.class);
    tagMap.put("ISINDEX", HTMLIsIndexElementImpl.class);
    tagMap.put("LABEL", HTMLLabelElementImpl.class);
    tagMap.put("LEGEND", HTMLLegendElementImpl.class);
    tagMap.put("LI", HTMLLIElementImpl.class);
    tagMap.put("LINK", HTMLLinkElementImpl.class);
    tagMap.put("MAP", HTMLMapElementImpl.class);
    tagMap.put("MENU", HTMLMenuElementImpl.class);
    tagMap.put("META", HTMLMetaElementImpl.class);
    tagMap.put("OBJECT", HTMLObjectElementImpl.class);
    tagMap.put("OL", HTMLOListElementImpl.class);
    tagMap.put("OPTGROUP", HTMLOptGroupElementImpl.class);
    tagMap.put("OPTION", HTMLOptionElementImpl.class);
    tagMap.put("P", HTMLParagraphElementImpl.class);
    tagMap.put("PARAM", HTMLParamElementImpl.class);
    tagMap.put("PRE", HTMLPreElementImpl.class);
    tagMap.put("Q", HTMLQuoteElementImpl.class);
    tagMap.put("SCRIPT", HTMLScriptElementImpl.class);
    tagMap.put("SELECT", HTMLSelectElementImpl.class);
    tagMap.put("STYLE", HTMLStyleElementImpl.class);
    tagMap.put("TABLE", HTMLTableElementImpl.class);
    tagMap.put("CAPTION", HTMLTableCaptionElementImpl.class);
    tagMap.put("TD", HTMLTableCellElementImpl.class);
    tagMap.put("TH", HTMLTableCellElementImpl.class);
    tagMap.put("COL", HTMLTableColElementImpl.class);
    tagMap.put("COLGROUP", HTMLTableColElementImpl.class);
    tagMap.put("TR", HTMLTableRowElementImpl.class);
    tagMap.put("TBODY", HTMLTableSectionElementImpl.class);
    tagMap.put("THEAD", HTMLTableSectionElementImpl.class);
    tagMap.put("TFOOT", HTMLTableSectionElementImpl.class);
    tagMap.put("TEXTAREA", HTMLTextAreaElementImpl.class);
    tagMap.put("TITLE", HTMLTitleElementImpl.class);
    tagMap.put("UL", HTMLUListElementImpl.class);
    
    return tagMap;
  }

}
