/*
 * Builds the script-side type system for DOM, HTML, CSS, event, load-and-save, traversal, range
 * and XPath interfaces in one fixed sequence of paired calls. Each pair first registers an
 * interface in the given scope with the method names it declares itself, then links that interface
 * to a parent. The parent is either another interface registered earlier in the sequence
 * (inheritPrototype) or the builtin Object (inheritBuiltinPrototype, the only call that receives
 * the prototype argument). The sequence always registers a parent before any interface that names
 * it as parent, so new entries need the same ordering.
 */
package com.dallator.xml.core.bom.script;

import com.dallator.mozilla.javascript.Scriptable;

/**
 * Concrete JsInitializer whose only behaviour is the override below. All binding data lives in the
 * literal call list rather than in fields, so the class holds no state between calls.
 */
public class JsInitializerGenerated extends JsInitializer {

	/**
	 * Hands both arguments unchanged to defineDomBindings. The scope receives every interface, and
	 * the prototype is used only to root interfaces on the builtin Object.
	 */
	@Override
	protected void initialize(Scriptable scope, Scriptable prototype) {
		defineDomBindings(scope, prototype);
	}

	/**
	 * Each interface takes two lines: a defineInterface call whose array lists only that
	 * interface's own method names, then one linking call. An empty array registers the interface
	 * with no method names of its own. For example, Attr gets nothing beyond what its link to Node
	 * brings. Names that a parent already lists are not repeated on its children.
	 */
	private void defineDomBindings(Scriptable scope, Scriptable prototype) {
		// EventTarget is the root of the node hierarchy. Node links to it, so Document, Element,
		// the HTML element types and every other Node subtype share these three listener methods
		// through one chain ending at Object.
		defineInterface(scope, "EventTarget", new String[] {"addEventListener", "dispatchEvent", "removeEventListener" });
		inheritBuiltinPrototype("EventTarget", "Object", scope, prototype);
		// Node sits directly under EventTarget. Most node types below link to Node, or to
		// something that does, so these fourteen names are declared once here.
		defineInterface(scope, "Node", new String[] {"normalize", "isSupported", "appendChild", "cloneNode", "compareDocumentPosition", "getFeature", "insertBefore", "isDefaultNamespace", "isEqualNode", "isSameNode", "lookupNamespaceURI", "lookupPrefix", "removeChild", "replaceChild" });
		inheritPrototype("Node", "EventTarget", scope);
		defineInterface(scope, "Attr", new String[] { });
		inheritPrototype("Attr", "Node", scope);
		// CharacterData is an intermediate level between Node and the text-like types.
		// CDATASection ends up four links above Object: CDATASection to Text to CharacterData to
		// Node to EventTarget.
		defineInterface(scope, "CharacterData", new String[] {"appendData", "deleteData", "insertData", "replaceData", "substringData" });
		inheritPrototype("CharacterData", "Node", scope);
		defineInterface(scope, "Text", new String[] {"replaceWholeText", "splitText" });
		inheritPrototype("Text", "CharacterData", scope);
		defineInterface(scope, "CDATASection", new String[] { });
		inheritPrototype("CDATASection", "Text", scope);
		defineInterface(scope, "Comment", new String[] { });
		inheritPrototype("Comment", "CharacterData", scope);
		// Document links to Node, not to Element. As a result, getElementsByTagName and
		// getElementsByTagNameNS here are separate entries from the identically named ones that
		// Element declares.
		defineInterface(scope, "Document", new String[] {"adoptNode", "createAttribute", "createAttributeNS", "createCDATASection", "createComment", "createDocumentFragment", "createElement", "createElementNS", "createEntityReference", "createProcessingInstruction", "createTextNode", "getElementById", "getElementsByTagName", "getElementsByTagNameNS", "importNode", "normalizeDocument", "renameNode" });
		inheritPrototype("Document", "Node", scope);
		// HTMLDocument adds the write/open/close family on top of Document. It is the only
		// interface that links to Document, so these names reach nothing else.
		defineInterface(scope, "HTMLDocument", new String[] {"write", "close", "open", "getElementsByName", "writeln" });
		inheritPrototype("HTMLDocument", "Document", scope);
		defineInterface(scope, "DocumentFragment", new String[] { });
		inheritPrototype("DocumentFragment", "Node", scope);
		defineInterface(scope, "DocumentType", new String[] { });
		inheritPrototype("DocumentType", "Node", scope);
		// Element repeats getElementsByTagName and getElementsByTagNameNS because its chain runs
		// through Node, not Document. It also carries the selector methods querySelector,
		// querySelectorAll, matchesSelector and matches.
		defineInterface(scope, "Element", new String[] {"getAttribute", "setAttribute", "getElementsByTagName", "getElementsByTagNameNS", "getAttributeNS", "getAttributeNode", "getAttributeNodeNS", "hasAttribute", "hasAttributeNS", "removeAttribute", "removeAttributeNS", "removeAttributeNode", "setAttributeNS", "setIdAttribute", "setIdAttributeNS", "setIdAttributeNode", "querySelector", "querySelectorAll", "matchesSelector", "matches" });
		inheritPrototype("Element", "Node", scope);
		// HTMLElement declares blur, focus and click. The long run of HTML element types that
		// follows links straight to it, so each of them has the chain HTMLElement, Element, Node,
		// EventTarget, Object.
		defineInterface(scope, "HTMLElement", new String[] {"blur", "focus", "click" });
		inheritPrototype("HTMLElement", "Element", scope);
		// Most HTML element types from here on pass an empty array. They contribute only a named
		// interface and a place in the chain, not methods of their own.
		defineInterface(scope, "HTMLAnchorElement", new String[] { });
		inheritPrototype("HTMLAnchorElement", "HTMLElement", scope);
		defineInterface(scope, "HTMLAppletElement", new String[] { });
		inheritPrototype("HTMLAppletElement", "HTMLElement", scope);
		defineInterface(scope, "HTMLAreaElement", new String[] { });
		inheritPrototype("HTMLAreaElement", "HTMLElement", scope);
		defineInterface(scope, "HTMLBaseElement", new String[] { });
		inheritPrototype("HTMLBaseElement", "HTMLElement", scope);
		defineInterface(scope, "HTMLBaseFontElement", new String[] { });
		inheritPrototype("HTMLBaseFontElement", "HTMLElement", scope);
		defineInterface(scope, "HTMLBodyElement", new String[] { });
		inheritPrototype("HTMLBodyElement", "HTMLElement", scope);
		defineInterface(scope, "HTMLBRElement", new String[] { });
		inheritPrototype("HTMLBRElement", "HTMLElement", scope);
		defineInterface(scope, "HTMLButtonElement", new String[] { });
		inheritPrototype("HTMLButtonElement", "HTMLElement", scope);
		defineInterface(scope, "HTMLDirectoryElement", new String[] { });
		inheritPrototype("HTMLDirectoryElement", "HTMLElement", scope);
		defineInterface(scope, "HTMLDivElement", new String[] { });
		inheritPrototype("HTMLDivElement", "HTMLElement", scope);
		defineInterface(scope, "HTMLDListElement", new String[] { });
		inheritPrototype("HTMLDListElement", "HTMLElement", scope);
		defineInterface(scope, "HTMLEmbedElement", new String[] { });
		inheritPrototype("HTMLEmbedElement", "HTMLElement", scope);
		defineInterface(scope, "HTMLFieldSetElement", new String[] { });
		inheritPrototype("HTMLFieldSetElement", "HTMLElement", scope);
		defineInterface(scope, "HTMLFontElement", new String[] { });
		inheritPrototype("HTMLFontElement", "HTMLElement", scope);
		// HTMLFormElement is one of the few element types declaring methods of its own, here reset
		// and submit.
		defineInterface(scope, "HTMLFormElement", new String[] {"reset", "submit" });
		inheritPrototype("HTMLFormElement", "HTMLElement", scope);
		defineInterface(scope, "HTMLFrameElement", new String[] { });
		inheritPrototype("HTMLFrameElement", "HTMLElement", scope);
		defineInterface(scope, "HTMLFrameSetElement", new String[] { });
		inheritPrototype("HTMLFrameSetElement", "HTMLElement", scope);
		defineInterface(scope, "HTMLHeadElement", new String[] { });
		inheritPrototype("HTMLHeadElement", "HTMLElement", scope);
		defineInterface(scope, "HTMLHeadingElement", new String[] { });
		inheritPrototype("HTMLHeadingElement", "HTMLElement", scope);
		defineInterface(scope, "HTMLHRElement", new String[] { });
		inheritPrototype("HTMLHRElement", "HTMLElement", scope);
		defineInterface(scope, "HTMLHtmlElement", new String[] { });
		inheritPrototype("HTMLHtmlElement", "HTMLElement", scope);
		defineInterface(scope, "HTMLIFrameElement", new String[] { });
		inheritPrototype("HTMLIFrameElement", "HTMLElement", scope);
		defineInterface(scope, "HTMLImageElement", new String[] { });
		inheritPrototype("HTMLImageElement", "HTMLElement", scope);
		// Image is a constructor bound to the "img" element
		defineInterfaceForTag(scope, "Image", new String[] { }, "img");
		// Image links to HTMLImageElement rather than HTMLElement, so it is one level deeper than
		// the other element types. It is also the only entry registered with
		// defineInterfaceForTag, and that call must come after HTMLImageElement exists for this
		// link.
		inheritPrototype("Image", "HTMLImageElement", scope);
		// select appears here and again on HTMLTextAreaElement. Both link directly to HTMLElement,
		// which does not list select, so each declares it separately.
		defineInterface(scope, "HTMLInputElement", new String[] {"select" });
		inheritPrototype("HTMLInputElement", "HTMLElement", scope);
		defineInterface(scope, "HTMLIsIndexElement", new String[] { });
		inheritPrototype("HTMLIsIndexElement", "HTMLElement", scope);
		defineInterface(scope, "HTMLLabelElement", new String[] { });
		inheritPrototype("HTMLLabelElement", "HTMLElement", scope);
		defineInterface(scope, "HTMLLegendElement", new String[] { });
		inheritPrototype("HTMLLegendElement", "HTMLElement", scope);
		defineInterface(scope, "HTMLLIElement", new String[] { });
		inheritPrototype("HTMLLIElement", "HTMLElement", scope);
		defineInterface(scope, "HTMLLinkElement", new String[] { });
		inheritPrototype("HTMLLinkElement", "HTMLElement", scope);
		defineInterface(scope, "HTMLMapElement", new String[] { });
		inheritPrototype("HTMLMapElement", "HTMLElement", scope);
		defineInterface(scope, "HTMLMenuElement", new String[] { });
		inheritPrototype("HTMLMenuElement", "HTMLElement", scope);
		defineInterface(scope, "HTMLMetaElement", new String[] { });
		inheritPrototype("HTMLMetaElement", "HTMLElement", scope);
		defineInterface(scope, "HTMLModElement", new String[] { });
		inheritPrototype("HTMLModElement", "HTMLElement", scope);
		defineInterface(scope, "HTMLObjectElement", new String[] { });
		inheritPrototype("HTMLObjectElement", "HTMLElement", scope);
		defineInterface(scope, "HTMLOListElement", new String[] { });
		inheritPrototype("HTMLOListElement", "HTMLElement", scope);
		defineInterface(scope, "HTMLOptGroupElement", new String[] { });
		inheritPrototype("HTMLOptGroupElement", "HTMLElement", scope);
		defineInterface(scope, "HTMLOptionElement", new String[] { });
		inheritPrototype("HTMLOptionElement", "HTMLElement", scope);
		defineInterface(scope, "HTMLParagraphElement", new String[] { });
		inheritPrototype("HTMLParagraphElement", "HTMLElement", scope);
		defineInterface(scope, "HTMLParamElement", new String[] { });
		inheritPrototype("HTMLParamElement", "HTMLElement", scope);
		defineInterface(scope, "HTMLPreElement", new String[] { });
		inheritPrototype("HTMLPreElement", "HTMLElement", scope);
		defineInterface(scope, "HTMLQuoteElement", new String[] { });
		inheritPrototype("HTMLQuoteElement", "HTMLElement", scope);
		defineInterface(scope, "HTMLScriptElement", new String[] { });
		inheritPrototype("HTMLScriptElement", "HTMLElement", scope);
		// HTMLSelectElement is the only element type with add and remove.
		defineInterface(scope, "HTMLSelectElement", new String[] {"add", "remove" });
		inheritPrototype("HTMLSelectElement", "HTMLElement", scope);
		defineInterface(scope, "HTMLSpanElement", new String[] { });
		inheritPrototype("HTMLSpanElement", "HTMLElement", scope);
		defineInterface(scope, "HTMLStyleElement", new String[] { });
		inheritPrototype("HTMLStyleElement", "HTMLElement", scope);
		defineInterface(scope, "HTMLTableCaptionElement", new String[] { });
		inheritPrototype("HTMLTableCaptionElement", "HTMLElement", scope);
		defineInterface(scope, "HTMLTableCellElement", new String[] { });
		inheritPrototype("HTMLTableCellElement", "HTMLElement", scope);
		defineInterface(scope, "HTMLTableColElement", new String[] { });
		inheritPrototype("HTMLTableColElement", "HTMLElement", scope);
		// HTMLTableElement and HTMLTableSectionElement both declare deleteRow and insertRow, since
		// both link to HTMLElement and neither links to the other. A change to one list does not
		// carry over to the other.
		defineInterface(scope, "HTMLTableElement", new String[] {"createCaption", "createTFoot", "createTHead", "deleteCaption", "deleteRow", "deleteTFoot", "deleteTHead", "insertRow" });
		inheritPrototype("HTMLTableElement", "HTMLElement", scope);
		// HTMLTableRowElement holds the cell-level pair deleteCell and insertCell, while the
		// row-level pair lives on the table and section types.
		defineInterface(scope, "HTMLTableRowElement", new String[] {"deleteCell", "insertCell" });
		inheritPrototype("HTMLTableRowElement", "HTMLElement", scope);
		defineInterface(scope, "HTMLTableSectionElement", new String[] {"deleteRow", "insertRow" });
		inheritPrototype("HTMLTableSectionElement", "HTMLElement", scope);
		defineInterface(scope, "HTMLTextAreaElement", new String[] {"select" });
		inheritPrototype("HTMLTextAreaElement", "HTMLElement", scope);
		defineInterface(scope, "HTMLTitleElement", new String[] { });
		inheritPrototype("HTMLTitleElement", "HTMLElement", scope);
		defineInterface(scope, "HTMLUListElement", new String[] { });
		inheritPrototype("HTMLUListElement", "HTMLElement", scope);
		defineInterface(scope, "HTMLCanvasElement", new String[] { });
		inheritPrototype("HTMLCanvasElement", "HTMLElement", scope);
		// HTMLMediaElement is an intermediate parent. It is registered before HTMLVideoElement and
		// HTMLAudioElement, which link to it instead of to HTMLElement.
		defineInterface(scope, "HTMLMediaElement", new String[] { });
		inheritPrototype("HTMLMediaElement", "HTMLElement", scope);
		defineInterface(scope, "HTMLVideoElement", new String[] { });
		inheritPrototype("HTMLVideoElement", "HTMLMediaElement", scope);
		defineInterface(scope, "HTMLAudioElement", new String[] { });
		inheritPrototype("HTMLAudioElement", "HTMLMediaElement", scope);
		// Entity, EntityReference, Notation, ProcessingInstruction and XPathNamespace return to
		// linking directly under Node, each with no method names of its own.
		defineInterface(scope, "Entity", new String[] { });
		inheritPrototype("Entity", "Node", scope);
		defineInterface(scope, "EntityReference", new String[] { });
		inheritPrototype("EntityReference", "Node", scope);
		defineInterface(scope, "Notation", new String[] { });
		inheritPrototype("Notation", "Node", scope);
		defineInterface(scope, "ProcessingInstruction", new String[] { });
		inheritPrototype("ProcessingInstruction", "Node", scope);
		defineInterface(scope, "XPathNamespace", new String[] { });
		inheritPrototype("XPathNamespace", "Node", scope);
		// From here the sequence leaves the node hierarchy. Interfaces linked with
		// inheritBuiltinPrototype start new chains rooted at Object and share nothing with
		// EventTarget or Node.
		defineInterface(scope, "Counter", new String[] { });
		inheritBuiltinPrototype("Counter", "Object", scope, prototype);
		defineInterface(scope, "CSS2Properties", new String[] { });
		inheritBuiltinPrototype("CSS2Properties", "Object", scope, prototype);
		// CSSRule roots the rule types that follow. Only CSSMediaRule among them declares methods
		// of its own.
		defineInterface(scope, "CSSRule", new String[] { });
		inheritBuiltinPrototype("CSSRule", "Object", scope, prototype);
		defineInterface(scope, "CSSCharsetRule", new String[] { });
		inheritPrototype("CSSCharsetRule", "CSSRule", scope);
		defineInterface(scope, "CSSFontFaceRule", new String[] { });
		inheritPrototype("CSSFontFaceRule", "CSSRule", scope);
		defineInterface(scope, "CSSImportRule", new String[] { });
		inheritPrototype("CSSImportRule", "CSSRule", scope);
		// deleteRule and insertRule are declared here and again on CSSStyleSheet, which sits in an
		// unrelated chain under StyleSheet.
		defineInterface(scope, "CSSMediaRule", new String[] {"deleteRule", "insertRule" });
		inheritPrototype("CSSMediaRule", "CSSRule", scope);
		defineInterface(scope, "CSSPageRule", new String[] { });
		inheritPrototype("CSSPageRule", "CSSRule", scope);
		defineInterface(scope, "CSSStyleRule", new String[] { });
		inheritPrototype("CSSStyleRule", "CSSRule", scope);
		defineInterface(scope, "CSSUnknownRule", new String[] { });
		inheritPrototype("CSSUnknownRule", "CSSRule", scope);
		// CSSValue is the parent of CSSPrimitiveValue and CSSValueList. Only the value-list child
		// declares item.
		defineInterface(scope, "CSSValue", new String[] { });
		inheritBuiltinPrototype("CSSValue", "Object", scope, prototype);
		defineInterface(scope, "CSSPrimitiveValue", new String[] {"getFloatValue", "setFloatValue", "setStringValue" });
		inheritPrototype("CSSPrimitiveValue", "CSSValue", scope);
		defineInterface(scope, "CSSValueList", new String[] {"item" });
		inheritPrototype("CSSValueList", "CSSValue", scope);
		// List-like interfaces each declare their own item: CSSRuleList, CSSValueList,
		// CSSStyleDeclaration, DOMImplementationList, DOMStringList, HTMLCollection, NamedNodeMap,
		// NodeList, MediaList and StyleSheetList. None of them links to another list type.
		defineInterface(scope, "CSSRuleList", new String[] {"item" });
		inheritBuiltinPrototype("CSSRuleList", "Object", scope, prototype);
		defineInterface(scope, "CSSStyleDeclaration", new String[] {"setProperty", "getPropertyPriority", "getPropertyValue", "removeProperty", "item" });
		inheritBuiltinPrototype("CSSStyleDeclaration", "Object", scope, prototype);
		defineInterface(scope, "StyleSheet", new String[] { });
		inheritBuiltinPrototype("StyleSheet", "Object", scope, prototype);
		defineInterface(scope, "CSSStyleSheet", new String[] {"deleteRule", "insertRule" });
		inheritPrototype("CSSStyleSheet", "StyleSheet", scope);
		// DocumentStyle and its child DocumentCSS form their own Object-rooted pair. Document is
		// never linked to them, so getOverrideStyle is not on Document's chain.
		defineInterface(scope, "DocumentStyle", new String[] { });
		inheritBuiltinPrototype("DocumentStyle", "Object", scope, prototype);
		defineInterface(scope, "DocumentCSS", new String[] {"getOverrideStyle" });
		inheritPrototype("DocumentCSS", "DocumentStyle", scope);
		// DOMImplementation is the common parent of DOMImplementationCSS and
		// HTMLDOMImplementation. Each child adds one factory method, and both reach the four names
		// listed here through their link.
		defineInterface(scope, "DOMImplementation", new String[] {"getFeature", "createDocument", "createDocumentType", "hasFeature" });
		inheritBuiltinPrototype("DOMImplementation", "Object", scope, prototype);
		defineInterface(scope, "DOMImplementationCSS", new String[] {"createCSSStyleSheet" });
		inheritPrototype("DOMImplementationCSS", "DOMImplementation", scope);
		defineInterface(scope, "HTMLDOMImplementation", new String[] {"createHTMLDocument" });
		inheritPrototype("HTMLDOMImplementation", "DOMImplementation", scope);
		defineInterface(scope, "ElementCSSInlineStyle", new String[] { });
		inheritBuiltinPrototype("ElementCSSInlineStyle", "Object", scope, prototype);
		defineInterface(scope, "Rect", new String[] { });
		inheritBuiltinPrototype("Rect", "Object", scope, prototype);
		defineInterface(scope, "RGBColor", new String[] { });
		inheritBuiltinPrototype("RGBColor", "Object", scope, prototype);
		// AbstractView and ViewCSS form another Object-rooted pair, with getComputedStyle declared
		// only on ViewCSS.
		defineInterface(scope, "AbstractView", new String[] { });
		inheritBuiltinPrototype("AbstractView", "Object", scope, prototype);
		defineInterface(scope, "ViewCSS", new String[] {"getComputedStyle" });
		inheritPrototype("ViewCSS", "AbstractView", scope);
		defineInterface(scope, "DOMConfiguration", new String[] {"canSetParameter", "getParameter", "setParameter" });
		inheritBuiltinPrototype("DOMConfiguration", "Object", scope, prototype);
		defineInterface(scope, "DOMError", new String[] { });
		inheritBuiltinPrototype("DOMError", "Object", scope, prototype);
		defineInterface(scope, "DOMErrorHandler", new String[] {"handleError" });
		inheritBuiltinPrototype("DOMErrorHandler", "Object", scope, prototype);
		defineInterface(scope, "DOMImplementationList", new String[] {"item" });
		inheritBuiltinPrototype("DOMImplementationList", "Object", scope, prototype);
		defineInterface(scope, "DOMImplementationSource", new String[] {"getDOMImplementation", "getDOMImplementationList" });
		inheritBuiltinPrototype("DOMImplementationSource", "Object", scope, prototype);
		defineInterface(scope, "DOMLocator", new String[] { });
		inheritBuiltinPrototype("DOMLocator", "Object", scope, prototype);
		defineInterface(scope, "DOMStringList", new String[] {"contains", "item" });
		inheritBuiltinPrototype("DOMStringList", "Object", scope, prototype);
		// DocumentEvent declares createEvent on a separate Object-rooted interface. No link
		// connects it to Document or to the Event chain below.
		defineInterface(scope, "DocumentEvent", new String[] {"createEvent" });
		inheritBuiltinPrototype("DocumentEvent", "Object", scope, prototype);
		// Event roots the event chain. UIEvent and then MouseEvent stack on it, giving MouseEvent
		// three levels of init methods. MutationEvent, LSLoadEvent and LSProgressEvent link to
		// Event directly.
		defineInterface(scope, "Event", new String[] {"initEvent", "preventDefault", "stopPropagation" });
		inheritBuiltinPrototype("Event", "Object", scope, prototype);
		defineInterface(scope, "UIEvent", new String[] {"initUIEvent" });
		inheritPrototype("UIEvent", "Event", scope);
		defineInterface(scope, "MouseEvent", new String[] {"initMouseEvent" });
		inheritPrototype("MouseEvent", "UIEvent", scope);
		defineInterface(scope, "MutationEvent", new String[] {"initMutationEvent" });
		inheritPrototype("MutationEvent", "Event", scope);
		defineInterface(scope, "LSLoadEvent", new String[] { });
		inheritPrototype("LSLoadEvent", "Event", scope);
		defineInterface(scope, "LSProgressEvent", new String[] { });
		inheritPrototype("LSProgressEvent", "Event", scope);
		// EventListener is Object-rooted and unrelated to EventTarget, even though EventTarget's
		// methods take listeners.
		defineInterface(scope, "EventListener", new String[] {"handleEvent" });
		inheritBuiltinPrototype("EventListener", "Object", scope, prototype);
		defineInterface(scope, "HTMLCollection", new String[] {"item", "namedItem" });
		inheritBuiltinPrototype("HTMLCollection", "Object", scope, prototype);
		// DOMImplementationLS lists the factory methods for the LS types registered right after
		// it, which are all Object-rooted.
		defineInterface(scope, "DOMImplementationLS", new String[] {"createLSInput", "createLSOutput", "createLSParser", "createLSSerializer" });
		inheritBuiltinPrototype("DOMImplementationLS", "Object", scope, prototype);
		defineInterface(scope, "LSInput", new String[] { });
		inheritBuiltinPrototype("LSInput", "Object", scope, prototype);
		defineInterface(scope, "LSOutput", new String[] { });
		inheritBuiltinPrototype("LSOutput", "Object", scope, prototype);
		defineInterface(scope, "LSParser", new String[] {"parse", "abort", "parseURI", "parseWithContext" });
		inheritBuiltinPrototype("LSParser", "Object", scope, prototype);
		// LSParserFilter declares acceptNode itself and links to Object. LSSerializerFilter, by
		// contrast, links to NodeFilter and takes acceptNode from there.
		defineInterface(scope, "LSParserFilter", new String[] {"acceptNode", "startElement" });
		inheritBuiltinPrototype("LSParserFilter", "Object", scope, prototype);
		defineInterface(scope, "LSResourceResolver", new String[] {"resolveResource" });
		inheritBuiltinPrototype("LSResourceResolver", "Object", scope, prototype);
		defineInterface(scope, "LSSerializer", new String[] {"write", "writeToString", "writeToURI" });
		inheritBuiltinPrototype("LSSerializer", "Object", scope, prototype);
		// NodeFilter must precede LSSerializerFilter, the only interface linked to it.
		defineInterface(scope, "NodeFilter", new String[] {"acceptNode" });
		inheritBuiltinPrototype("NodeFilter", "Object", scope, prototype);
		defineInterface(scope, "LSSerializerFilter", new String[] { });
		inheritPrototype("LSSerializerFilter", "NodeFilter", scope);
		// NamedNodeMap and NameList are independent Object-rooted interfaces, each declaring its
		// namespace-aware variants alongside the plain ones.
		defineInterface(scope, "NamedNodeMap", new String[] {"getNamedItem", "getNamedItemNS", "item", "removeNamedItem", "removeNamedItemNS" });
		inheritBuiltinPrototype("NamedNodeMap", "Object", scope, prototype);
		defineInterface(scope, "NameList", new String[] {"getName", "contains", "containsNS", "getNamespaceURI" });
		inheritBuiltinPrototype("NameList", "Object", scope, prototype);
		defineInterface(scope, "NodeList", new String[] {"item" });
		inheritBuiltinPrototype("NodeList", "Object", scope, prototype);
		defineInterface(scope, "DocumentRange", new String[] {"createRange" });
		inheritBuiltinPrototype("DocumentRange", "Object", scope, prototype);
		// Range is the only entry naming toString, a name the builtin Object prototype at the end
		// of its chain also carries.
		defineInterface(scope, "Range", new String[] {"toString", "detach", "cloneContents", "cloneRange", "collapse", "compareBoundaryPoints", "deleteContents", "extractContents", "insertNode", "selectNode", "selectNodeContents", "setEnd", "surroundContents", "setStart" });
		inheritBuiltinPrototype("Range", "Object", scope, prototype);
		defineInterface(scope, "LinkStyle", new String[] { });
		inheritBuiltinPrototype("LinkStyle", "Object", scope, prototype);
		defineInterface(scope, "MediaList", new String[] {"appendMedium", "deleteMedium", "item" });
		inheritBuiltinPrototype("MediaList", "Object", scope, prototype);
		defineInterface(scope, "StyleSheetList", new String[] {"item" });
		inheritBuiltinPrototype("StyleSheetList", "Object", scope, prototype);
		// DocumentTraversal declares the factories for NodeIterator and TreeWalker. Both of those
		// also declare nextNode and previousNode separately, because each links to Object rather
		// than to a shared parent.
		defineInterface(scope, "DocumentTraversal", new String[] {"createNodeIterator", "createTreeWalker" });
		inheritBuiltinPrototype("DocumentTraversal", "Object", scope, prototype);
		defineInterface(scope, "NodeIterator", new String[] {"detach", "nextNode", "previousNode" });
		inheritBuiltinPrototype("NodeIterator", "Object", scope, prototype);
		defineInterface(scope, "TreeWalker", new String[] {"nextNode", "previousNode", "firstChild", "lastChild", "nextSibling", "parentNode", "previousSibling" });
		inheritBuiltinPrototype("TreeWalker", "Object", scope, prototype);
		// TypeInfo, UserDataHandler and DocumentView are standalone Object-rooted interfaces with
		// no children in this sequence.
		defineInterface(scope, "TypeInfo", new String[] {"isDerivedFrom" });
		inheritBuiltinPrototype("TypeInfo", "Object", scope, prototype);
		defineInterface(scope, "UserDataHandler", new String[] {"handle" });
		inheritBuiltinPrototype("UserDataHandler", "Object", scope, prototype);
		defineInterface(scope, "DocumentView", new String[] { });
		inheritBuiltinPrototype("DocumentView", "Object", scope, prototype);
		// The XPath interfaces are all Object-rooted. The lookupNamespaceURI declared on
		// XPathNSResolver is a separate entry from the one on Node, since their chains never meet.
		defineInterface(scope, "XPathEvaluator", new String[] {"evaluate", "createExpression", "createNSResolver" });
		inheritBuiltinPrototype("XPathEvaluator", "Object", scope, prototype);
		defineInterface(scope, "XPathExpression", new String[] {"evaluate" });
		inheritBuiltinPrototype("XPathExpression", "Object", scope, prototype);
		defineInterface(scope, "XPathNSResolver", new String[] {"lookupNamespaceURI" });
		inheritBuiltinPrototype("XPathNSResolver", "Object", scope, prototype);
		defineInterface(scope, "XPathResult", new String[] {"iterateNext", "snapshotItem" });
		inheritBuiltinPrototype("XPathResult", "Object", scope, prototype);
		// The canvas types and SVGAngle close the sequence with empty method arrays, each rooted
		// directly on Object. Any interface added after them that uses inheritPrototype must name
		// a parent already registered above it.
		defineInterface(scope, "CanvasRenderingContext2D", new String[] { });
		inheritBuiltinPrototype("CanvasRenderingContext2D", "Object", scope, prototype);
		defineInterface(scope, "CanvasGradient", new String[] { });
		inheritBuiltinPrototype("CanvasGradient", "Object", scope, prototype);
		defineInterface(scope, "CanvasPattern", new String[] { });
		inheritBuiltinPrototype("CanvasPattern", "Object", scope, prototype);
		defineInterface(scope, "SVGAngle", new String[] { });
		inheritBuiltinPrototype("SVGAngle", "Object", scope, prototype);
	}
}
