/*
 * Turns Java objects into script objects for the imported Mozilla JavaScript WrapFactory API, and
 * links each one to a matching script-side constructor. wrapAsJavaObject first picks a wrapper
 * class through an instanceof chain where the first match wins. It then asks jsClassName for a
 * DOM-style interface name. That name is looked up in the top-level scope for "Object", and in
 * that scope's prototype for every other name. When the constructor found has a Scriptable
 * "prototype" property, that object replaces the wrapper's prototype; otherwise the wrapper keeps
 * the prototype it was built with. The class has no fields, so each result depends only on the
 * arguments and on what the scope holds.
 */
package com.dallator.xml.core.bom.script;

import com.dallator.mozilla.javascript.Context;
import com.dallator.mozilla.javascript.Scriptable;
import com.dallator.mozilla.javascript.ScriptableObject;
import com.dallator.mozilla.javascript.WrapFactory;
import com.dallator.w3c.dom.css.CSS2Properties;
import com.dallator.w3c.dom.css.CSSCharsetRule;
import com.dallator.w3c.dom.css.CSSFontFaceRule;
import com.dallator.w3c.dom.css.CSSImportRule;
import com.dallator.w3c.dom.css.CSSMediaRule;
import com.dallator.w3c.dom.css.CSSPageRule;
import com.dallator.w3c.dom.css.CSSPrimitiveValue;
import com.dallator.w3c.dom.css.CSSRule;
import com.dallator.w3c.dom.css.CSSRuleList;
import com.dallator.w3c.dom.css.CSSStyleDeclaration;
import com.dallator.w3c.dom.css.CSSStyleRule;
import com.dallator.w3c.dom.css.CSSStyleSheet;
import com.dallator.w3c.dom.css.CSSUnknownRule;
import com.dallator.w3c.dom.css.CSSValue;
import com.dallator.w3c.dom.css.CSSValueList;
import com.dallator.w3c.dom.css.Counter;
import com.dallator.w3c.dom.css.DOMImplementationCSS;
import com.dallator.w3c.dom.css.DocumentCSS;
import com.dallator.w3c.dom.css.ElementCSSInlineStyle;
import com.dallator.w3c.dom.css.RGBColor;
import com.dallator.w3c.dom.css.Rect;
import com.dallator.w3c.dom.css.ViewCSS;
import com.dallator.w3c.dom.html.HTMLAnchorElement;
import com.dallator.w3c.dom.html.HTMLAppletElement;
import com.dallator.w3c.dom.html.HTMLAreaElement;
import com.dallator.w3c.dom.html.HTMLBRElement;
import com.dallator.w3c.dom.html.HTMLBaseElement;
import com.dallator.w3c.dom.html.HTMLBaseFontElement;
import com.dallator.w3c.dom.html.HTMLBodyElement;
import com.dallator.w3c.dom.html.HTMLButtonElement;
import com.dallator.w3c.dom.html.HTMLCollection;
import com.dallator.w3c.dom.html.HTMLDListElement;
import com.dallator.w3c.dom.html.HTMLDOMImplementation;
import com.dallator.w3c.dom.html.HTMLDirectoryElement;
import com.dallator.w3c.dom.html.HTMLDivElement;
import com.dallator.w3c.dom.html.HTMLDocument;
import com.dallator.w3c.dom.html.HTMLElement;
import com.dallator.w3c.dom.html.HTMLFieldSetElement;
import com.dallator.w3c.dom.html.HTMLFontElement;
import com.dallator.w3c.dom.html.HTMLFormElement;
import com.dallator.w3c.dom.html.HTMLFrameElement;
import com.dallator.w3c.dom.html.HTMLFrameSetElement;
import com.dallator.w3c.dom.html.HTMLHRElement;
import com.dallator.w3c.dom.html.HTMLHeadElement;
import com.dallator.w3c.dom.html.HTMLHeadingElement;
import com.dallator.w3c.dom.html.HTMLHtmlElement;
import com.dallator.w3c.dom.html.HTMLIFrameElement;
import com.dallator.w3c.dom.html.HTMLImageElement;
import com.dallator.w3c.dom.html.HTMLInputElement;
import com.dallator.w3c.dom.html.HTMLIsIndexElement;
import com.dallator.w3c.dom.html.HTMLLIElement;
import com.dallator.w3c.dom.html.HTMLLabelElement;
import com.dallator.w3c.dom.html.HTMLLegendElement;
import com.dallator.w3c.dom.html.HTMLLinkElement;
import com.dallator.w3c.dom.html.HTMLMapElement;
import com.dallator.w3c.dom.html.HTMLMenuElement;
import com.dallator.w3c.dom.html.HTMLMetaElement;
import com.dallator.w3c.dom.html.HTMLModElement;
import com.dallator.w3c.dom.html.HTMLOListElement;
import com.dallator.w3c.dom.html.HTMLObjectElement;
import com.dallator.w3c.dom.html.HTMLOptGroupElement;
import com.dallator.w3c.dom.html.HTMLOptionElement;
import com.dallator.w3c.dom.html.HTMLParagraphElement;
import com.dallator.w3c.dom.html.HTMLParamElement;
import com.dallator.w3c.dom.html.HTMLPreElement;
import com.dallator.w3c.dom.html.HTMLQuoteElement;
import com.dallator.w3c.dom.html.HTMLScriptElement;
import com.dallator.w3c.dom.html.HTMLSelectElement;
import com.dallator.w3c.dom.html.HTMLStyleElement;
import com.dallator.w3c.dom.html.HTMLTableCaptionElement;
import com.dallator.w3c.dom.html.HTMLTableCellElement;
import com.dallator.w3c.dom.html.HTMLTableColElement;
import com.dallator.w3c.dom.html.HTMLTableElement;
import com.dallator.w3c.dom.html.HTMLTableRowElement;
import com.dallator.w3c.dom.html.HTMLTableSectionElement;
import com.dallator.w3c.dom.html.HTMLTextAreaElement;
import com.dallator.w3c.dom.html.HTMLTitleElement;
import com.dallator.w3c.dom.html.HTMLUListElement;
import com.dallator.w3c.dom.stylesheets.DocumentStyle;
import com.dallator.w3c.dom.stylesheets.LinkStyle;
import com.dallator.w3c.dom.stylesheets.MediaList;
import com.dallator.w3c.dom.stylesheets.StyleSheet;
import com.dallator.w3c.dom.stylesheets.StyleSheetList;
import com.dallator.w3c.dom.xpath.XPathEvaluator;
import com.dallator.w3c.dom.xpath.XPathExpression;
import com.dallator.w3c.dom.xpath.XPathNSResolver;
import com.dallator.w3c.dom.xpath.XPathNamespace;
import com.dallator.w3c.dom.xpath.XPathResult;
import com.dallator.xml.core.bom.StorageImpl;
import com.dallator.xml.core.bom.WindowImpl;
import com.dallator.xml.core.bom.script.wrapper.CSSStyleDeclarationObject;
import com.dallator.xml.core.bom.script.wrapper.EmptyNamedArrayObject;
import com.dallator.xml.core.bom.script.wrapper.HTMLCanvasElementObject;
import com.dallator.xml.core.bom.script.wrapper.HTMLCollectionObject;
import com.dallator.xml.core.bom.script.wrapper.HTMLDocumentObject;
import com.dallator.xml.core.bom.script.wrapper.HTMLElementObject;
import com.dallator.xml.core.bom.script.wrapper.HTMLFormElementObject;
import com.dallator.xml.core.bom.script.wrapper.HTMLSelectElementObject;
import com.dallator.xml.core.bom.script.wrapper.NamedNodeMapObject;
import com.dallator.xml.core.bom.script.wrapper.NativeJavaObjectExt;
import com.dallator.xml.core.bom.script.wrapper.PlainToStringObject;
import com.dallator.xml.core.bom.script.wrapper.StorageObject;
import com.dallator.xml.core.bom.script.wrapper.Uint8ClampedArrayObject;
import com.dallator.xml.core.bom.script.wrapper.WindowObject;
import com.dallator.xml.core.model.dom.html.HTMLCanvasElement;
import com.dallator.xml.core.model.dom.html.HTMLElementImpl;
import com.dallator.xml.core.model.dom.html.HTMLEmbedElementImpl;
import com.dallator.xml.core.model.dom.html.HTMLSpanElementImpl;
import com.dallator.xml.core.model.dom.html.HTMLVideoElement;
import com.dallator.xml.replacedElements.canvas.g2d.CanvasGradient;
import com.dallator.xml.replacedElements.canvas.g2d.CanvasPattern;
import com.dallator.xml.replacedElements.canvas.g2d.CanvasRenderingContext2D;
import com.dallator.xml.replacedElements.canvas.g2d.Uint8ClampedArray;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.ranges.Range;

/**
 * Overrides only wrapAsJavaObject; every other WrapFactory method, including wrap and
 * wrapNewObject, is inherited as is.
 */
public class WrapFactoryExt extends WrapFactory {

    /**
     * Builds a new wrapper on every call and caches nothing, so wrapping the same Java object
     * twice yields two distinct Scriptables. staticType is passed unchanged to whichever wrapper
     * constructor is chosen.
     */
    @Override
    public Scriptable wrapAsJavaObject(Context cx, Scriptable scope, Object javaObject, java.lang.Class<?> staticType) {
        // Assigned once by the chain below; every branch ends in a constructor call, so wrapped is
        // set before the prototype step.
        Scriptable wrapped;
        // The order of checks decides the wrapper when an object matches several types. A form
        // element that is also an HTMLElementImpl reaches the HTMLFormElement test first and gets
        // HTMLFormElementObject, not the generic HTMLElementObject. Moving the HTMLElementImpl
        // test above the form, select or canvas tests would hide those wrappers for such objects.
        if (javaObject instanceof WindowImpl) {
            wrapped = new WindowObject(scope, javaObject, staticType);
        } else if (javaObject instanceof HTMLDocument) {
            wrapped = new HTMLDocumentObject(scope, javaObject, staticType);
        } else if (javaObject instanceof HTMLFormElement) {
            wrapped = new HTMLFormElementObject(scope, javaObject, staticType);
        } else if (javaObject instanceof HTMLSelectElement) {
            wrapped = new HTMLSelectElementObject(scope, javaObject, staticType);
        } else if (javaObject instanceof HTMLCanvasElement) {
            wrapped = new HTMLCanvasElementObject(scope, javaObject, staticType);
        } else if (javaObject instanceof HTMLElementImpl) {
            wrapped = new HTMLElementObject(scope, javaObject, staticType);
        } else if (javaObject instanceof HTMLCollection) {
            wrapped = new HTMLCollectionObject(scope, javaObject, staticType);
        } else if (javaObject instanceof NamedNodeMap) {
            wrapped = new NamedNodeMapObject(scope, javaObject, staticType);
        } else if (javaObject instanceof EmptyNamedArrayObject.EmptyNamedArray) {
            wrapped = new EmptyNamedArrayObject(scope, javaObject, staticType);
        } else if (javaObject instanceof Uint8ClampedArray) {
            wrapped = new Uint8ClampedArrayObject(scope, javaObject, staticType);
        } else if (javaObject instanceof CSSStyleDeclaration) {
            wrapped = new CSSStyleDeclarationObject(scope, javaObject, staticType);
        } else if (javaObject instanceof StorageImpl) {
            wrapped = new StorageObject(scope, javaObject, staticType);
        } else if (javaObject instanceof Range) {
            wrapped = new PlainToStringObject(scope, javaObject, staticType);
        } else if (javaObject != null && javaObject.getClass().getAnnotation(JsToString.class) != null) {
            wrapped = new PlainToStringObject(scope, javaObject, staticType);
        } else {
            // Fallback for every other object, including null.
            wrapped = new NativeJavaObjectExt(scope, javaObject, staticType);
        }

        // Set correct function-prototype
        String className = jsClassName(javaObject);
        // getTopLevelScope walks parent links from the wrapper up to the outermost scope, so the
        // lookup below uses the global that the wrapper ends up under.
        Scriptable top = ScriptableObject.getTopLevelScope(wrapped);
        // Only "Object" is looked up in the top-level scope itself. Every other name is looked up
        // in the top-level scope's prototype, so the DOM constructors must be defined on that
        // prototype object for the link to happen.
        if (!className.equals("Object")) {
            top = top.getPrototype();
        }
        // For an absent name, get returns a sentinel that is not a Scriptable. The instanceof test
        // below filters it out, leaving the wrapper's existing prototype in place.
        Object ctor = top.get(className, top);
        if (ctor instanceof Scriptable) {
            // Example: for a div element, className is "HTMLDivElement", ctor is the
            // HTMLDivElement function on the top-level prototype, and its "prototype" property
            // becomes the wrapper's prototype. Members that scripts add to
            // HTMLDivElement.prototype are then visible on this object.
            Object proto = (((Scriptable) ctor)).get("prototype", ((Scriptable) ctor));
            if (proto instanceof Scriptable) {
                // Replaces whatever prototype the wrapper constructor set; a missing or non-object
                // "prototype" leaves it untouched.
                wrapped.setPrototype((Scriptable) proto);
            }
        }

        return wrapped;
    }

    /**
     * Maps an object to the name of the script constructor whose prototype it should receive. It
     * tests interfaces from broad groups down to specific members and returns at the first match;
     * null and unmatched objects give "Object". Names follow the DOM interface names, except that
     * HTMLImageElement maps to "Image" and the embed and span implementation classes map to names
     * without their Impl suffix. Because outer branches return, an EventTarget is named only from
     * its own subtree, even if it also implements, say, DocumentCSS or ElementCSSInlineStyle.
     */
    private static final String jsClassName(Object obj) {
        // CAUTION: The order must match the hierarchy in the DOM specs!
        if (obj instanceof org.w3c.dom.events.EventTarget) {
            // An EventTarget that is not a Node falls to the matching else branch and gets
            // "EventTarget".
            if (obj instanceof org.w3c.dom.Node) {
                if (obj instanceof org.w3c.dom.Attr) {
                    return "Attr";
                } else if (obj instanceof org.w3c.dom.CharacterData) {
                    // CDATASection extends Text in org.w3c.dom, so it is tested inside the Text
                    // branch. A flat test of Text first would name every CDATA section "Text".
                    if (obj instanceof org.w3c.dom.Text) {
                        if (obj instanceof org.w3c.dom.CDATASection) {
                            return "CDATASection";
                        } else {
                            return "Text";
                        }
                    } else if (obj instanceof org.w3c.dom.Comment) {
                        return "Comment";
                    } else {
                        return "CharacterData";
                    }
                } else if (obj instanceof org.w3c.dom.Document) {
                    // Only HTMLDocument is singled out. Every other Document in this branch gets
                    // "Document", including one that also implements DocumentCSS.
                    if (obj instanceof HTMLDocument) {
                        return "HTMLDocument";
                    } else {
                        return "Document";
                    }
                } else if (obj instanceof org.w3c.dom.DocumentFragment) {
                    return "DocumentFragment";
                } else if (obj instanceof org.w3c.dom.DocumentType) {
                    return "DocumentType";
                } else if (obj instanceof org.w3c.dom.Element) {
                    // An Element that is not an HTMLElement gets "Element". HTMLElements are
                    // matched against the list below in order, with "HTMLElement" when none fits.
                    if (obj instanceof HTMLElement) {
                        if (obj instanceof HTMLAnchorElement) {
                            return "HTMLAnchorElement";
                        } else if (obj instanceof HTMLAppletElement) {
                            return "HTMLAppletElement";
                        } else if (obj instanceof HTMLAreaElement) {
                            return "HTMLAreaElement";
                        } else if (obj instanceof HTMLBaseElement) {
                            return "HTMLBaseElement";
                        } else if (obj instanceof HTMLBaseFontElement) {
                            return "HTMLBaseFontElement";
                        } else if (obj instanceof HTMLBodyElement) {
                            return "HTMLBodyElement";
                        } else if (obj instanceof HTMLBRElement) {
                            return "HTMLBRElement";
                        } else if (obj instanceof HTMLButtonElement) {
                            return "HTMLButtonElement";
                        } else if (obj instanceof HTMLDirectoryElement) {
                            return "HTMLDirectoryElement";
                        } else if (obj instanceof HTMLDivElement) {
                            return "HTMLDivElement";
                        } else if (obj instanceof HTMLDListElement) {
                            return "HTMLDListElement";
                        } else if (obj instanceof HTMLEmbedElementImpl) {
                            return "HTMLEmbedElement";
                        } else if (obj instanceof HTMLFieldSetElement) {
                            return "HTMLFieldSetElement";
                        } else if (obj instanceof HTMLFontElement) {
                            return "HTMLFontElement";
                        } else if (obj instanceof HTMLFormElement) {
                            return "HTMLFormElement";
                        } else if (obj instanceof HTMLFrameElement) {
                            return "HTMLFrameElement";
                        } else if (obj instanceof HTMLFrameSetElement) {
                            return "HTMLFrameSetElement";
                        } else if (obj instanceof HTMLHeadElement) {
                            return "HTMLHeadElement";
                        } else if (obj instanceof HTMLHeadingElement) {
                            return "HTMLHeadingElement";
                        } else if (obj instanceof HTMLHRElement) {
                            return "HTMLHRElement";
                        } else if (obj instanceof HTMLHtmlElement) {
                            return "HTMLHtmlElement";
                        } else if (obj instanceof HTMLIFrameElement) {
                            return "HTMLIFrameElement";
                        } else if (obj instanceof HTMLImageElement) {
                            // Image elements take the prototype of the "Image" constructor, not
                            // one named "HTMLImageElement".
                            return "Image";
                        } else if (obj instanceof HTMLInputElement) {
                            return "HTMLInputElement";
                        } else if (obj instanceof HTMLIsIndexElement) {
                            return "HTMLIsIndexElement";
                        } else if (obj instanceof HTMLLabelElement) {
                            return "HTMLLabelElement";
                        } else if (obj instanceof HTMLLegendElement) {
                            return "HTMLLegendElement";
                        } else if (obj instanceof HTMLLIElement) {
                            return "HTMLLIElement";
                        } else if (obj instanceof HTMLLinkElement) {
                            return "HTMLLinkElement";
                        } else if (obj instanceof HTMLMapElement) {
                            return "HTMLMapElement";
                        } else if (obj instanceof HTMLMenuElement) {
                            return "HTMLMenuElement";
                        } else if (obj instanceof HTMLMetaElement) {
                            return "HTMLMetaElement";
                        } else if (obj instanceof HTMLModElement) {
                            return "HTMLModElement";
                        } else if (obj instanceof HTMLObjectElement) {
                            return "HTMLObjectElement";
                        } else if (obj instanceof HTMLOListElement) {
                            return "HTMLOListElement";
                        } else if (obj instanceof HTMLOptGroupElement) {
                            return "HTMLOptGroupElement";
                        } else if (obj instanceof HTMLOptionElement) {
                            return "HTMLOptionElement";
                        } else if (obj instanceof HTMLParagraphElement) {
                            return "HTMLParagraphElement";
                        } else if (obj instanceof HTMLParamElement) {
                            return "HTMLParamElement";
                        } else if (obj instanceof HTMLPreElement) {
                            return "HTMLPreElement";
                        } else if (obj instanceof HTMLQuoteElement) {
                            return "HTMLQuoteElement";
                        } else if (obj instanceof HTMLScriptElement) {
                            return "HTMLScriptElement";
                        } else if (obj instanceof HTMLSelectElement) {
                            return "HTMLSelectElement";
                        } else if (obj instanceof HTMLSpanElementImpl) {
                            // Like the embed case, this tests an implementation class and returns
                            // the interface-style name without Impl.
                            return "HTMLSpanElement";
                        } else if (obj instanceof HTMLStyleElement) {
                            return "HTMLStyleElement";
                        } else if (obj instanceof HTMLTableCaptionElement) {
                            return "HTMLTableCaptionElement";
                        } else if (obj instanceof HTMLTableCellElement) {
                            return "HTMLTableCellElement";
                        } else if (obj instanceof HTMLTableColElement) {
                            return "HTMLTableColElement";
                        } else if (obj instanceof HTMLTableElement) {
                            return "HTMLTableElement";
                        } else if (obj instanceof HTMLTableRowElement) {
                            return "HTMLTableRowElement";
                        } else if (obj instanceof HTMLTableSectionElement) {
                            return "HTMLTableSectionElement";
                        } else if (obj instanceof HTMLTextAreaElement) {
                            return "HTMLTextAreaElement";
                        } else if (obj instanceof HTMLTitleElement) {
                            return "HTMLTitleElement";
                        } else if (obj instanceof HTMLUListElement) {
                            return "HTMLUListElement";
                        } else if (obj instanceof HTMLCanvasElement) {
                            return "HTMLCanvasElement";
                        } else if (obj instanceof HTMLVideoElement) {
                            return "HTMLVideoElement";
                        } else {
                            return "HTMLElement";
                        }
                    } else {
                        return "Element";
                    }
                } else if (obj instanceof org.w3c.dom.Entity) {
                    return "Entity";
                } else if (obj instanceof org.w3c.dom.EntityReference) {
                    return "EntityReference";
                } else if (obj instanceof org.w3c.dom.Notation) {
                    return "Notation";
                } else if (obj instanceof org.w3c.dom.ProcessingInstruction) {
                    return "ProcessingInstruction";
                } else if (obj instanceof XPathNamespace) {
                    // XPathNamespace is named only when the object is an EventTarget and a Node
                    // that matched none of the standard node types above.
                    return "XPathNamespace";
                } else {
                    return "Node";
                }
            } else {
                return "EventTarget";
            }
        } else if (obj instanceof Counter) {
            return "Counter";
        } else if (obj instanceof CSS2Properties) {
            return "CSS2Properties";
        } else if (obj instanceof CSSRule) {
            if (obj instanceof CSSCharsetRule) {
                return "CSSCharsetRule";
            } else if (obj instanceof CSSFontFaceRule) {
                return "CSSFontFaceRule";
            } else if (obj instanceof CSSImportRule) {
                return "CSSImportRule";
            } else if (obj instanceof CSSMediaRule) {
                return "CSSMediaRule";
            } else if (obj instanceof CSSPageRule) {
                return "CSSPageRule";
            } else if (obj instanceof CSSStyleRule) {
                return "CSSStyleRule";
            } else if (obj instanceof CSSUnknownRule) {
                return "CSSUnknownRule";
            } else {
                return "CSSRule";
            }
        } else if (obj instanceof CSSValue) {
            // As with rules, value subtypes are checked only after CSSValue matched, and a plain
            // value gets "CSSValue".
            if (obj instanceof CSSPrimitiveValue) {
                return "CSSPrimitiveValue";
            } else if (obj instanceof CSSValueList) {
                return "CSSValueList";
            } else {
                return "CSSValue";
            }
        } else if (obj instanceof CSSRuleList) {
            return "CSSRuleList";
        } else if (obj instanceof CSSStyleDeclaration) {
            return "CSSStyleDeclaration";
        } else if (obj instanceof StyleSheet) {
            if (obj instanceof CSSStyleSheet) {
                return "CSSStyleSheet";
            } else {
                return "StyleSheet";
            }
        } else if (obj instanceof DocumentStyle) {
            if (obj instanceof DocumentCSS) {
                return "DocumentCSS";
            } else {
                return "DocumentStyle";
            }
        } else if (obj instanceof org.w3c.dom.DOMImplementation) {
            // An implementation that is both DOMImplementationCSS and HTMLDOMImplementation is
            // named "DOMImplementationCSS", because that test comes first.
            if (obj instanceof DOMImplementationCSS) {
                return "DOMImplementationCSS";
            } else if (obj instanceof HTMLDOMImplementation) {
                return "HTMLDOMImplementation";
            } else {
                return "DOMImplementation";
            }
        } else if (obj instanceof ElementCSSInlineStyle) {
            return "ElementCSSInlineStyle";
        } else if (obj instanceof Rect) {
            return "Rect";
        } else if (obj instanceof RGBColor) {
            return "RGBColor";
        } else if (obj instanceof org.w3c.dom.views.AbstractView) {
            // ViewCSS is checked inside the AbstractView branch; any other view gets
            // "AbstractView".
            if (obj instanceof ViewCSS) {
                return "ViewCSS";
            } else {
                return "AbstractView";
            }
        } else if (obj instanceof org.w3c.dom.DOMConfiguration) {
            return "DOMConfiguration";
        } else if (obj instanceof org.w3c.dom.DOMError) {
            return "DOMError";
        } else if (obj instanceof org.w3c.dom.DOMErrorHandler) {
            return "DOMErrorHandler";
        } else if (obj instanceof org.w3c.dom.DOMImplementationList) {
            return "DOMImplementationList";
        } else if (obj instanceof org.w3c.dom.DOMImplementationSource) {
            return "DOMImplementationSource";
        } else if (obj instanceof org.w3c.dom.DOMLocator) {
            return "DOMLocator";
        } else if (obj instanceof org.w3c.dom.DOMStringList) {
            return "DOMStringList";
        } else if (obj instanceof org.w3c.dom.events.DocumentEvent) {
            return "DocumentEvent";
        } else if (obj instanceof org.w3c.dom.events.Event) {
            if (obj instanceof org.w3c.dom.events.UIEvent) {
                // MouseEvent is a UIEvent in org.w3c.dom.events, so it is nested inside the
                // UIEvent test. Other events try MutationEvent, then the two load-and-save events,
                // then fall back to "Event".
                if (obj instanceof org.w3c.dom.events.MouseEvent) {
                    return "MouseEvent";
                } else {
                    return "UIEvent";
                }
            } else if (obj instanceof org.w3c.dom.events.MutationEvent) {
                return "MutationEvent";
                // DOM Lev 3 EXT
            } else if (obj instanceof org.w3c.dom.ls.LSLoadEvent) {
                return "LSLoadEvent";
            } else if (obj instanceof org.w3c.dom.ls.LSProgressEvent) {
                return "LSProgressEvent";
            } else {
                return "Event";
            }
        } else if (obj instanceof org.w3c.dom.events.EventListener) {
            return "EventListener";
        } else if (obj instanceof HTMLCollection) {
            // Reached only by collections that are not EventTargets and match none of the earlier
            // groups. The wrapper choice in wrapAsJavaObject tests HTMLCollection independently of
            // this.
            return "HTMLCollection";
            // DOM Lev 3 EXT
        } else if (obj instanceof org.w3c.dom.ls.DOMImplementationLS) {
            return "DOMImplementationLS";
        } else if (obj instanceof org.w3c.dom.ls.LSInput) {
            return "LSInput";
        } else if (obj instanceof org.w3c.dom.ls.LSOutput) {
            return "LSOutput";
        } else if (obj instanceof org.w3c.dom.ls.LSParser) {
            return "LSParser";
        } else if (obj instanceof org.w3c.dom.ls.LSParserFilter) {
            return "LSParserFilter";
        } else if (obj instanceof org.w3c.dom.ls.LSResourceResolver) {
            return "LSResourceResolver";
        } else if (obj instanceof org.w3c.dom.ls.LSSerializer) {
            return "LSSerializer";
        } else if (obj instanceof org.w3c.dom.traversal.NodeFilter) {
            // DOM Lev 3 EXT
            if (obj instanceof org.w3c.dom.ls.LSSerializerFilter) {
                // LSSerializerFilter extends NodeFilter in org.w3c.dom.ls, which is why it is
                // tested inside the NodeFilter branch rather than beside it.
                return "LSSerializerFilter";
            } else {
                return "NodeFilter";
            }
        } else if (obj instanceof org.w3c.dom.NamedNodeMap) {
            return "NamedNodeMap";
        } else if (obj instanceof org.w3c.dom.NameList) {
            // DOM Lev 3 EXT
            return "NameList";
        } else if (obj instanceof org.w3c.dom.NodeList) {
            return "NodeList";
        } else if (obj instanceof org.w3c.dom.ranges.DocumentRange) {
            return "DocumentRange";
        } else if (obj instanceof org.w3c.dom.ranges.Range) {
            // A Range is named here only if no earlier group matched it; wrapAsJavaObject
            // separately wraps every Range as a PlainToStringObject.
            return "Range";
        } else if (obj instanceof LinkStyle) {
            return "LinkStyle";
        } else if (obj instanceof MediaList) {
            return "MediaList";
        } else if (obj instanceof StyleSheetList) {
            return "StyleSheetList";
        } else if (obj instanceof org.w3c.dom.traversal.DocumentTraversal) {
            return "DocumentTraversal";
        } else if (obj instanceof org.w3c.dom.traversal.NodeIterator) {
            return "NodeIterator";
        } else if (obj instanceof org.w3c.dom.traversal.TreeWalker) {
            return "TreeWalker";
            // DOM Lev 3 EXT
        } else if (obj instanceof org.w3c.dom.TypeInfo) {
            return "TypeInfo";
        } else if (obj instanceof org.w3c.dom.UserDataHandler) {
            return "UserDataHandler";
        } else if (obj instanceof org.w3c.dom.views.DocumentView) {
            return "DocumentView";
        } else if (obj instanceof XPathEvaluator) {
            return "XPathEvaluator";
        } else if (obj instanceof XPathExpression) {
            return "XPathExpression";
        } else if (obj instanceof XPathNSResolver) {
            return "XPathNSResolver";
        } else if (obj instanceof XPathResult) {
            return "XPathResult";
        } else if (obj instanceof CanvasRenderingContext2D) {
            // Canvas drawing objects get their own constructor names, so their wrappers receive
            // the prototypes of those constructors when the scope defines them.
            return "CanvasRenderingContext2D";
        } else if (obj instanceof CanvasGradient) {
            return "CanvasGradient";
        } else if (obj instanceof CanvasPattern) {
            return "CanvasPattern";
        } else {
            // Default for null and unmatched objects. wrapAsJavaObject looks this name up in the
            // top-level scope itself, not in its prototype.
            return "Object";
        }
    }

    // *******************************************
    // unused functions
    //

    private static final Class<?> classForName(final String className) {
        // Class.forName resolves the fully qualified name with the calling class's loader and
        // initializes the class. Any Exception, such as ClassNotFoundException, becomes a null
        // result. Errors such as LinkageError or ExceptionInInitializerError are not caught and
        // still propagate.
        try {
            return Class.forName(className);
        } catch (final Exception ex) {
            return null;
        }
    }

    /**
     * Tolerates the null that classForName returns on failure. A null class gives false instead of
     * a NullPointerException, and a null obj also gives false, because Class.isInstance(null) is
     * false.
     */
    private static final boolean isInstanceOf(final Object obj, final Class<?> clazz) {
        return ((clazz != null) && clazz.isInstance(obj));
    }

}
