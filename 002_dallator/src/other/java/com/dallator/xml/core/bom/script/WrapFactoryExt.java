/*
 * Turns Java objects into script-side wrappers for the embedded script engine, then points each
 * wrapper's prototype at the script constructor that matches its DOM interface. wrapAsJavaObject
 * first picks a wrapper class from the object's runtime type. It then asks getDomTypeName for an
 * interface name, looks that name up in the top-level scope, and installs the constructor's
 * "prototype" object on the wrapper. The canvas, video, typed-array and 2D-context classes are
 * loaded by name when this class is initialised. If any of them cannot be loaded its field is
 * null, and isInstanceOf then treats it as never matching, so wrapping still works without those
 * classes.
 */
package com.dallator.xml.core.bom.script;

import com.dallator.mozilla.javascript.Context;
import com.dallator.mozilla.javascript.Scriptable;
import com.dallator.mozilla.javascript.ScriptableObject;
import com.dallator.mozilla.javascript.WrapFactory;
import com.dallator.xml.core.bom.WindowImpl;
import com.dallator.xml.core.bom.script.wrapper.EmptyNamedArrayObject;
import com.dallator.xml.core.bom.script.wrapper.HTMLCollectionObject;
import com.dallator.xml.core.bom.script.wrapper.HTMLDocumentObject;
import com.dallator.xml.core.bom.script.wrapper.HTMLElementObject;
import com.dallator.xml.core.bom.script.wrapper.HTMLFormElementObject;
import com.dallator.xml.core.bom.script.wrapper.HTMLSelectElementObject;
import com.dallator.xml.core.bom.script.wrapper.NamedNodeMapObject;
import com.dallator.xml.core.bom.script.wrapper.NativeJavaObjectExt;
import com.dallator.xml.core.bom.script.wrapper.Uint8ClampedArrayObject;
import com.dallator.xml.core.bom.script.wrapper.WindowObject;
import com.dallator.xml.core.model.dom.html.HTMLElementImpl;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.DOMImplementationList;
import org.w3c.dom.DOMImplementationSource;
import org.w3c.dom.DOMLocator;
import org.w3c.dom.DOMStringList;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Entity;
import org.w3c.dom.EntityReference;
import org.w3c.dom.NameList;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Notation;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.w3c.dom.TypeInfo;
import org.w3c.dom.UserDataHandler;
import org.w3c.dom.css.CSS2Properties;
import org.w3c.dom.css.CSSCharsetRule;
import org.w3c.dom.css.CSSFontFaceRule;
import org.w3c.dom.css.CSSImportRule;
import org.w3c.dom.css.CSSMediaRule;
import org.w3c.dom.css.CSSPageRule;
import org.w3c.dom.css.CSSPrimitiveValue;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSRuleList;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.CSSStyleRule;
import org.w3c.dom.css.CSSStyleSheet;
import org.w3c.dom.css.CSSUnknownRule;
import org.w3c.dom.css.CSSValue;
import org.w3c.dom.css.CSSValueList;
import org.w3c.dom.css.Counter;
import org.w3c.dom.css.DOMImplementationCSS;
import org.w3c.dom.css.DocumentCSS;
import org.w3c.dom.css.ElementCSSInlineStyle;
import org.w3c.dom.css.RGBColor;
import org.w3c.dom.css.Rect;
import org.w3c.dom.css.ViewCSS;
import org.w3c.dom.events.DocumentEvent;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.MouseEvent;
import org.w3c.dom.events.MutationEvent;
import org.w3c.dom.events.UIEvent;
import org.w3c.dom.html.HTMLAnchorElement;
import org.w3c.dom.html.HTMLAppletElement;
import org.w3c.dom.html.HTMLAreaElement;
import org.w3c.dom.html.HTMLBRElement;
import org.w3c.dom.html.HTMLBaseElement;
import org.w3c.dom.html.HTMLBaseFontElement;
import org.w3c.dom.html.HTMLBodyElement;
import org.w3c.dom.html.HTMLButtonElement;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLDListElement;
import org.w3c.dom.html.HTMLDOMImplementation;
import org.w3c.dom.html.HTMLDirectoryElement;
import org.w3c.dom.html.HTMLDivElement;
import org.w3c.dom.html.HTMLDocument;
import org.w3c.dom.html.HTMLElement;
import org.w3c.dom.html.HTMLFieldSetElement;
import org.w3c.dom.html.HTMLFontElement;
import org.w3c.dom.html.HTMLFormElement;
import org.w3c.dom.html.HTMLFrameElement;
import org.w3c.dom.html.HTMLFrameSetElement;
import org.w3c.dom.html.HTMLHRElement;
import org.w3c.dom.html.HTMLHeadElement;
import org.w3c.dom.html.HTMLHeadingElement;
import org.w3c.dom.html.HTMLHtmlElement;
import org.w3c.dom.html.HTMLIFrameElement;
import org.w3c.dom.html.HTMLImageElement;
import org.w3c.dom.html.HTMLInputElement;
import org.w3c.dom.html.HTMLIsIndexElement;
import org.w3c.dom.html.HTMLLIElement;
import org.w3c.dom.html.HTMLLabelElement;
import org.w3c.dom.html.HTMLLegendElement;
import org.w3c.dom.html.HTMLLinkElement;
import org.w3c.dom.html.HTMLMapElement;
import org.w3c.dom.html.HTMLMenuElement;
import org.w3c.dom.html.HTMLMetaElement;
import org.w3c.dom.html.HTMLModElement;
import org.w3c.dom.html.HTMLOListElement;
import org.w3c.dom.html.HTMLObjectElement;
import org.w3c.dom.html.HTMLOptGroupElement;
import org.w3c.dom.html.HTMLOptionElement;
import org.w3c.dom.html.HTMLParagraphElement;
import org.w3c.dom.html.HTMLParamElement;
import org.w3c.dom.html.HTMLPreElement;
import org.w3c.dom.html.HTMLQuoteElement;
import org.w3c.dom.html.HTMLScriptElement;
import org.w3c.dom.html.HTMLSelectElement;
import org.w3c.dom.html.HTMLStyleElement;
import org.w3c.dom.html.HTMLTableCaptionElement;
import org.w3c.dom.html.HTMLTableCellElement;
import org.w3c.dom.html.HTMLTableColElement;
import org.w3c.dom.html.HTMLTableElement;
import org.w3c.dom.html.HTMLTableRowElement;
import org.w3c.dom.html.HTMLTableSectionElement;
import org.w3c.dom.html.HTMLTextAreaElement;
import org.w3c.dom.html.HTMLTitleElement;
import org.w3c.dom.html.HTMLUListElement;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSLoadEvent;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSParser;
import org.w3c.dom.ls.LSParserFilter;
import org.w3c.dom.ls.LSProgressEvent;
import org.w3c.dom.ls.LSResourceResolver;
import org.w3c.dom.ls.LSSerializer;
import org.w3c.dom.ls.LSSerializerFilter;
import org.w3c.dom.ranges.DocumentRange;
import org.w3c.dom.ranges.Range;
import org.w3c.dom.stylesheets.DocumentStyle;
import org.w3c.dom.stylesheets.LinkStyle;
import org.w3c.dom.stylesheets.MediaList;
import org.w3c.dom.stylesheets.StyleSheet;
import org.w3c.dom.stylesheets.StyleSheetList;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;
import org.w3c.dom.traversal.TreeWalker;
import org.w3c.dom.views.AbstractView;
import org.w3c.dom.views.DocumentView;
import org.w3c.dom.xpath.XPathEvaluator;
import org.w3c.dom.xpath.XPathExpression;
import org.w3c.dom.xpath.XPathNSResolver;
import org.w3c.dom.xpath.XPathNamespace;
import org.w3c.dom.xpath.XPathResult;

/**
 * WrapFactory subclass that overrides only wrapAsJavaObject; the engine's other wrapping paths
 * keep the inherited behaviour and reach this method only where the base class calls it.
 */
public class WrapFactoryExt
		extends WrapFactory {

	/**
	 * Loaded by name rather than imported, so this class still loads when the typed-array class is
	 * absent. It is null in that case, and such objects, if any exist, fall through to the generic
	 * wrapper.
	 */
	private final static Class<?> uint8ClampedArrayClass = classForName("com.dallator.dom.html.canvas.g2d.Uint8ClampedArray");

	/**
	 * Null when the canvas element class cannot be loaded; getDomTypeName then names canvas
	 * elements "HTMLElement" instead of "HTMLCanvasElement".
	 */
	private final static Class<?> htmlCanvasElementClass = classForName("com.dallator.dom.html.HTMLCanvasElement");

	/**
	 * Null when the video element class cannot be loaded, with the same fallback to "HTMLElement"
	 * as for canvas.
	 */
	private final static Class<?> htmlVideoElementClass = classForName("com.dallator.dom.html.HTMLVideoElement");

	/**
	 * Null when the 2D context class cannot be loaded; such contexts are then named "Object" and
	 * get the top scope's "Object" prototype.
	 */
	private final static Class<?> canvasContextClass = classForName("com.dallator.dom.html.canvas.g2d.CanvasRenderingContext2D");

	/**
	 * The staticType argument is passed unchanged to every wrapper constructor. A null javaObject
	 * matches none of the branches, gets the generic wrapper and is named "Object".
	 */
	@Override
	public Scriptable wrapAsJavaObject( final Context cx, final Scriptable scope, final Object javaObject, final Class<?> staticType ) {
		final Scriptable result;
		// The first matching branch wins, so the order matters. An object that is both an
		// HTMLFormElement or HTMLSelectElement and an HTMLElementImpl gets the form or select
		// wrapper only because those checks come first. Moving the HTMLElementImpl branch above
		// them would give it the plain element wrapper.
		if( javaObject instanceof WindowImpl ) {
			result = new WindowObject( scope, javaObject, staticType );
		}
		else if( javaObject instanceof HTMLDocument ) {
			result = new HTMLDocumentObject( scope, javaObject, staticType );
		}
		else if( javaObject instanceof HTMLFormElement ) {
			result = new HTMLFormElementObject( scope, javaObject, staticType );
		}
		else if( javaObject instanceof HTMLSelectElement ) {
			result = new HTMLSelectElementObject( scope, javaObject, staticType );
		}
		else if( javaObject instanceof HTMLElementImpl ) {
			result = new HTMLElementObject( scope, javaObject, staticType );
		}
		else if( javaObject instanceof HTMLCollection ) {
			result = new HTMLCollectionObject( scope, javaObject, staticType );
		}
		else if( javaObject instanceof NamedNodeMap ) {
			result = new NamedNodeMapObject( scope, javaObject, staticType );
		}
		else if( javaObject instanceof EmptyNamedArrayObject.EmptyNamedArray ) {
			result = new EmptyNamedArrayObject( scope, javaObject, staticType );
		}
		else if( isInstanceOf( javaObject, uint8ClampedArrayClass ) ) {
			result = new Uint8ClampedArrayObject( scope, javaObject, staticType );
		}
		else {
			// Fallback for every other object, including all CSS, event, range and traversal types
			// and null.
			result = new NativeJavaObjectExt( scope, javaObject, staticType );
		}
		// The window wrapper is left with whatever prototype its constructor set. All other
		// wrappers may have their prototype replaced below.
		if( !(javaObject instanceof WindowImpl) ) {
			// Never null: getDomTypeName returns "Object" when nothing more specific matches.
			final String domType = getDomTypeName( javaObject );
			// The top-level scope is reached through the wrapper's parent chain, which starts at
			// the scope passed to the constructor.
			Scriptable top = ScriptableObject.getTopLevelScope( result );
			// DOM names are looked up on the top scope's prototype, but "Object" is looked up on
			// the top scope itself. For example, a div element gives "HTMLDivElement", which is
			// read from top.getPrototype(). The code therefore expects the top scope to have a
			// prototype whenever the name is not "Object".
			top = !domType.equals( "Object" ) ? top.getPrototype() : top;
			final Object jsctProto = top.get( domType, top );
			// If the name is not bound to a scriptable object, nothing changes and the wrapper
			// keeps its existing prototype.
			if( jsctProto instanceof Scriptable ) {
				final Scriptable raw = (Scriptable)jsctProto;
				// Reads the constructor's "prototype" property. In script the wrapper then
				// inherits what is defined there, and under the usual script rules "x instanceof
				// HTMLDivElement" follows this chain.
				final Object p = raw.get( "prototype", raw );
				// A constructor whose "prototype" is missing or not scriptable leaves the
				// wrapper's prototype unchanged.
				if( p instanceof Scriptable ) {
					result.setPrototype( (Scriptable)p );
				}
			}

		}
		return result;
	}

	/**
	 * Returns a DOM interface name by walking nested instanceof checks where, in each group,
	 * subinterfaces come before their parents, e.g. CDATASection before Text and MouseEvent before
	 * UIEvent. An object that matches several groups gets the name of the first group it enters.
	 * This is a pure function of the object's type and has no state.
	 */
	private final static String getDomTypeName( final Object javaObject ) {
		// Node names are reached only through EventTarget. A Node that is not also an EventTarget
		// skips this whole subtree and goes down the flat chain below. It ends at "Object" unless
		// it matches a later interface such as NodeList or NamedNodeMap.
		if( javaObject instanceof EventTarget ) {
			if( javaObject instanceof Node ) {
				// Attr is checked before CharacterData and Element, so an attribute node is always
				// named "Attr".
				if( javaObject instanceof Attr ) {
					return "Attr";
				}
				else if( javaObject instanceof CharacterData ) {
					// Inside CharacterData, CDATASection is checked before Text because it is a
					// kind of Text. Character data that is neither Text nor Comment gets the
					// generic "CharacterData".
					if( javaObject instanceof Text ) {
						if( javaObject instanceof CDATASection ) {
							return "CDATASection";
						}
						else {
							return "Text";
						}
					}
					else if( javaObject instanceof Comment ) {
						return "Comment";
					}
					else {
						return "CharacterData";
					}
				}
				else if( javaObject instanceof Document ) {
					// The HTML document check must come before the generic Document name so that
					// HTML documents find the richer constructor.
					if( javaObject instanceof HTMLDocument ) {
						return "HTMLDocument";
					}
					else {
						return "Document";
					}
				}
				else if( javaObject instanceof DocumentFragment ) {
					return "DocumentFragment";
				}
				else if( javaObject instanceof DocumentType ) {
					return "DocumentType";
				}
				else if( javaObject instanceof Element ) {
					// An Element that is not an HTMLElement ends at "Element". Each listed
					// interface is checked in turn and the first match wins.
					if( javaObject instanceof HTMLElement ) {
						if( javaObject instanceof HTMLAnchorElement ) {
							return "HTMLAnchorElement";
						}
						else if( javaObject instanceof HTMLAppletElement ) {
							return "HTMLAppletElement";
						}
						else if( javaObject instanceof HTMLAreaElement ) {
							return "HTMLAreaElement";
						}
						else if( javaObject instanceof HTMLBaseElement ) {
							return "HTMLBaseElement";
						}
						else if( javaObject instanceof HTMLBaseFontElement ) {
							return "HTMLBaseFontElement";
						}
						else if( javaObject instanceof HTMLBodyElement ) {
							return "HTMLBodyElement";
						}
						else if( javaObject instanceof HTMLBRElement ) {
							return "HTMLBRElement";
						}
						else if( javaObject instanceof HTMLButtonElement ) {
							return "HTMLButtonElement";
						}
						else if( javaObject instanceof HTMLDirectoryElement ) {
							return "HTMLDirectoryElement";
						}
						else if( javaObject instanceof HTMLDivElement ) {
							return "HTMLDivElement";
						}
						else if( javaObject instanceof HTMLDListElement ) {
							return "HTMLDListElement";
						}
						else if( javaObject instanceof HTMLFieldSetElement ) {
							return "HTMLFieldSetElement";
						}
						else if( javaObject instanceof HTMLFontElement ) {
							return "HTMLFontElement";
						}
						else if( javaObject instanceof HTMLFormElement ) {
							return "HTMLFormElement";
						}
						else if( javaObject instanceof HTMLFrameElement ) {
							return "HTMLFrameElement";
						}
						else if( javaObject instanceof HTMLFrameSetElement ) {
							return "HTMLFrameSetElement";
						}
						else if( javaObject instanceof HTMLHeadElement ) {
							return "HTMLHeadElement";
						}
						else if( javaObject instanceof HTMLHeadingElement ) {
							return "HTMLHeadingElement";
						}
						else if( javaObject instanceof HTMLHRElement ) {
							return "HTMLHRElement";
						}
						else if( javaObject instanceof HTMLHtmlElement ) {
							return "HTMLHtmlElement";
						}
						else if( javaObject instanceof HTMLIFrameElement ) {
							return "HTMLIFrameElement";
						}
						else if( javaObject instanceof HTMLImageElement ) {
							// Image elements are named "Image", not "HTMLImageElement", so their
							// prototype comes from whatever the top scope's prototype binds to
							// "Image".
							return "Image";
						}
						else if( javaObject instanceof HTMLInputElement ) {
							return "HTMLInputElement";
						}
						else if( javaObject instanceof HTMLIsIndexElement ) {
							return "HTMLIsIndexElement";
						}
						else if( javaObject instanceof HTMLLabelElement ) {
							return "HTMLLabelElement";
						}
						else if( javaObject instanceof HTMLLegendElement ) {
							return "HTMLLegendElement";
						}
						else if( javaObject instanceof HTMLLIElement ) {
							return "HTMLLIElement";
						}
						else if( javaObject instanceof HTMLLinkElement ) {
							return "HTMLLinkElement";
						}
						else if( javaObject instanceof HTMLMapElement ) {
							return "HTMLMapElement";
						}
						else if( javaObject instanceof HTMLMenuElement ) {
							return "HTMLMenuElement";
						}
						else if( javaObject instanceof HTMLMetaElement ) {
							return "HTMLMetaElement";
						}
						else if( javaObject instanceof HTMLModElement ) {
							return "HTMLModElement";
						}
						else if( javaObject instanceof HTMLObjectElement ) {
							return "HTMLObjectElement";
						}
						else if( javaObject instanceof HTMLOListElement ) {
							return "HTMLOListElement";
						}
						else if( javaObject instanceof HTMLOptGroupElement ) {
							return "HTMLOptGroupElement";
						}
						else if( javaObject instanceof HTMLOptionElement ) {
							return "HTMLOptionElement";
						}
						else if( javaObject instanceof HTMLParagraphElement ) {
							return "HTMLParagraphElement";
						}
						else if( javaObject instanceof HTMLParamElement ) {
							return "HTMLParamElement";
						}
						else if( javaObject instanceof HTMLPreElement ) {
							return "HTMLPreElement";
						}
						else if( javaObject instanceof HTMLQuoteElement ) {
							return "HTMLQuoteElement";
						}
						else if( javaObject instanceof HTMLScriptElement ) {
							return "HTMLScriptElement";
						}
						else if( javaObject instanceof HTMLSelectElement ) {
							return "HTMLSelectElement";
						}
						else if( javaObject instanceof HTMLStyleElement ) {
							return "HTMLStyleElement";
						}
						else if( javaObject instanceof HTMLTableCaptionElement ) {
							return "HTMLTableCaptionElement";
						}
						else if( javaObject instanceof HTMLTableCellElement ) {
							return "HTMLTableCellElement";
						}
						else if( javaObject instanceof HTMLTableColElement ) {
							return "HTMLTableColElement";
						}
						else if( javaObject instanceof HTMLTableElement ) {
							return "HTMLTableElement";
						}
						else if( javaObject instanceof HTMLTableRowElement ) {
							return "HTMLTableRowElement";
						}
						else if( javaObject instanceof HTMLTableSectionElement ) {
							return "HTMLTableSectionElement";
						}
						else if( javaObject instanceof HTMLTextAreaElement ) {
							return "HTMLTextAreaElement";
						}
						else if( javaObject instanceof HTMLTitleElement ) {
							return "HTMLTitleElement";
						}
						else if( javaObject instanceof HTMLUListElement ) {
							return "HTMLUListElement";
						}
						else if( isInstanceOf( javaObject, htmlCanvasElementClass ) ) {
							return "HTMLCanvasElement";
						}
						else if( isInstanceOf( javaObject, htmlVideoElementClass ) ) {
							return "HTMLVideoElement";
						}
						else {
							return "HTMLElement";
						}
					}
					else {
						return "Element";
					}
				}
				else if( javaObject instanceof Entity ) {
					return "Entity";
				}
				else if( javaObject instanceof EntityReference ) {
					return "EntityReference";
				}
				else if( javaObject instanceof Notation ) {
					return "Notation";
				}
				else if( javaObject instanceof ProcessingInstruction ) {
					return "ProcessingInstruction";
				}
				else if( javaObject instanceof XPathNamespace ) {
					return "XPathNamespace";
				}
				else {
					// Any other EventTarget node, such as a node type not listed above, is named
					// "Node".
					return "Node";
				}
			}
			else {
				// An EventTarget that is not a Node, for example a window-like object other than
				// WindowImpl, gets the bare "EventTarget" name.
				return "EventTarget";
			}
		}
		else if( javaObject instanceof Counter ) {
			return "Counter";
		}
		else if( javaObject instanceof CSS2Properties ) {
			return "CSS2Properties";
		}
		else if( javaObject instanceof CSSRule ) {
			// Known rule subtypes are tested one by one; a rule implementing none of them stays
			// "CSSRule".
			if( javaObject instanceof CSSCharsetRule ) {
				return "CSSCharsetRule";
			}
			else if( javaObject instanceof CSSFontFaceRule ) {
				return "CSSFontFaceRule";
			}
			else if( javaObject instanceof CSSImportRule ) {
				return "CSSImportRule";
			}
			else if( javaObject instanceof CSSMediaRule ) {
				return "CSSMediaRule";
			}
			else if( javaObject instanceof CSSPageRule ) {
				return "CSSPageRule";
			}
			else if( javaObject instanceof CSSStyleRule ) {
				return "CSSStyleRule";
			}
			else if( javaObject instanceof CSSUnknownRule ) {
				return "CSSUnknownRule";
			}
			else {
				return "CSSRule";
			}
		}
		else if( javaObject instanceof CSSValue ) {
			// A value that is neither primitive nor a list keeps the base "CSSValue" name.
			if( javaObject instanceof CSSPrimitiveValue ) {
				return "CSSPrimitiveValue";
			}
			else if( javaObject instanceof CSSValueList ) {
				return "CSSValueList";
			}
			else {
				return "CSSValue";
			}
		}
		else if( javaObject instanceof CSSRuleList ) {
			return "CSSRuleList";
		}
		else if( javaObject instanceof CSSStyleDeclaration ) {
			return "CSSStyleDeclaration";
		}
		else if( javaObject instanceof StyleSheet ) {
			// Only the CSS kind of style sheet gets a specific name; other sheets are
			// "StyleSheet".
			if( javaObject instanceof CSSStyleSheet ) {
				return "CSSStyleSheet";
			}
			else {
				return "StyleSheet";
			}
		}
		else if( javaObject instanceof DocumentStyle ) {
			if( javaObject instanceof DocumentCSS ) {
				return "DocumentCSS";
			}
			else {
				return "DocumentStyle";
			}
		}
		else if( javaObject instanceof DOMImplementation ) {
			// The CSS variant is tested before the HTML variant, so an implementation that is both
			// is named "DOMImplementationCSS".
			if( javaObject instanceof DOMImplementationCSS ) {
				return "DOMImplementationCSS";
			}
			else if( javaObject instanceof HTMLDOMImplementation ) {
				return "HTMLDOMImplementation";
			}
			else {
				return "DOMImplementation";
			}
		}
		else if( javaObject instanceof ElementCSSInlineStyle ) {
			return "ElementCSSInlineStyle";
		}
		else if( javaObject instanceof Rect ) {
			return "Rect";
		}
		else if( javaObject instanceof RGBColor ) {
			return "RGBColor";
		}
		else if( javaObject instanceof AbstractView ) {
			// A view that also supports CSS is named "ViewCSS"; any other view is "AbstractView".
			if( javaObject instanceof ViewCSS ) {
				return "ViewCSS";
			}
			else {
				return "AbstractView";
			}
		}
		else if( javaObject instanceof DOMConfiguration ) {
			return "DOMConfiguration";
		}
		else if( javaObject instanceof DOMError ) {
			return "DOMError";
		}
		else if( javaObject instanceof DOMErrorHandler ) {
			return "DOMErrorHandler";
		}
		else if( javaObject instanceof DOMImplementationList ) {
			return "DOMImplementationList";
		}
		else if( javaObject instanceof DOMImplementationSource ) {
			return "DOMImplementationSource";
		}
		else if( javaObject instanceof DOMLocator ) {
			return "DOMLocator";
		}
		else if( javaObject instanceof DOMStringList ) {
			return "DOMStringList";
		}
		else if( javaObject instanceof DocumentEvent ) {
			return "DocumentEvent";
		}
		else if( javaObject instanceof Event ) {
			// Inside UIEvent, MouseEvent is tested first; an event outside the listed subtypes is
			// "Event". An event that also implements EventTarget never gets here, because it takes
			// the first branch.
			if( javaObject instanceof UIEvent ) {
				if( javaObject instanceof MouseEvent ) {
					return "MouseEvent";
				}
				else {
					return "UIEvent";
				}
			}
			else if( javaObject instanceof MutationEvent ) {
				return "MutationEvent";
			}
			else if( javaObject instanceof LSLoadEvent ) {
				return "LSLoadEvent";
			}
			else if( javaObject instanceof LSProgressEvent ) {
				return "LSProgressEvent";
			}
			else {
				return "Event";
			}
		}
		else if( javaObject instanceof EventListener ) {
			return "EventListener";
		}
		else if( javaObject instanceof HTMLCollection ) {
			return "HTMLCollection";
		}
		else if( javaObject instanceof DOMImplementationLS ) {
			return "DOMImplementationLS";
		}
		else if( javaObject instanceof LSInput ) {
			return "LSInput";
		}
		else if( javaObject instanceof LSOutput ) {
			return "LSOutput";
		}
		else if( javaObject instanceof LSParser ) {
			return "LSParser";
		}
		else if( javaObject instanceof LSParserFilter ) {
			return "LSParserFilter";
		}
		else if( javaObject instanceof LSResourceResolver ) {
			return "LSResourceResolver";
		}
		else if( javaObject instanceof LSSerializer ) {
			return "LSSerializer";
		}
		else if( javaObject instanceof NodeFilter ) {
			// LSSerializerFilter extends NodeFilter in the load/save module, so it must be tested
			// inside this branch, before the NodeFilter fallback.
			if( javaObject instanceof LSSerializerFilter ) {
				return "LSSerializerFilter";
			}
			else {
				return "NodeFilter";
			}
		}
		else if( javaObject instanceof NamedNodeMap ) {
			return "NamedNodeMap";
		}
		else if( javaObject instanceof NameList ) {
			return "NameList";
		}
		else if( javaObject instanceof NodeList ) {
			return "NodeList";
		}
		else if( javaObject instanceof DocumentRange ) {
			return "DocumentRange";
		}
		else if( javaObject instanceof Range ) {
			return "Range";
		}
		else if( javaObject instanceof LinkStyle ) {
			return "LinkStyle";
		}
		else if( javaObject instanceof MediaList ) {
			return "MediaList";
		}
		else if( javaObject instanceof StyleSheetList ) {
			return "StyleSheetList";
		}
		else if( javaObject instanceof DocumentTraversal ) {
			return "DocumentTraversal";
		}
		else if( javaObject instanceof NodeIterator ) {
			return "NodeIterator";
		}
		else if( javaObject instanceof TreeWalker ) {
			return "TreeWalker";
		}
		else if( javaObject instanceof TypeInfo ) {
			return "TypeInfo";
		}
		else if( javaObject instanceof UserDataHandler ) {
			return "UserDataHandler";
		}
		else if( javaObject instanceof DocumentView ) {
			return "DocumentView";
		}
		else if( javaObject instanceof XPathEvaluator ) {
			return "XPathEvaluator";
		}
		else if( javaObject instanceof XPathExpression ) {
			return "XPathExpression";
		}
		else if( javaObject instanceof XPathNSResolver ) {
			return "XPathNSResolver";
		}
		else if( javaObject instanceof XPathResult ) {
			return "XPathResult";
		}
		else if( isInstanceOf( javaObject, canvasContextClass ) ) {
			return "CanvasRenderingContext2D";
		}
		// Reached for any unmatched object and for null. wrapAsJavaObject then looks up "Object"
		// on the top scope itself rather than on its prototype.
		return "Object";
	}

	/**
	 * Class.forName loads and initialises the class. Catching Exception covers a class that is not
	 * found. Catching LinkageError covers failures such as a missing dependency or an error while
	 * the class initialises. In each case the result is null, so a broken optional class cannot
	 * stop WrapFactoryExt's own static initialisation.
	 */
	private final static Class<?> classForName( final String clsName ) {
		try {
			return Class.forName( clsName );
		}
		catch( Exception | LinkageError e ) {
			return null;
		}

	}

	/**
	 * Null-tolerant instanceof for the reflectively loaded classes. A null class gives false, and
	 * Class.isInstance also gives false for a null object.
	 */
	private final static boolean isInstanceOf( final Object obj, final Class<?> clz ) {
		return clz != null && clz.isInstance( obj );
	}

}
