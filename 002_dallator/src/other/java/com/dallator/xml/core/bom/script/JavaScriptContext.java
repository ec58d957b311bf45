/*
 * Hosts a Rhino JavaScript engine for one HTML window and runs a document's scripts and timers in
 * it. init builds a global scope whose prototype is the wrapped window, registers a few
 * script-constructible Java classes, and creates named DOM constructor stubs with linked prototype
 * chains and integer constants. execute(Document) registers this object as the document's script
 * event handler and insertion listener, runs every script element once, and gives each iframe its
 * own child context that shares the same scheduled-job map. Timers and queued jobs live in that
 * map under long ids; in real-time mode they are Swing timers, otherwise they are queued wrappers
 * drained by execute(). processJavaScript drives a complete conversion run (head scripts, document
 * scripts, body scripts, then release), and init must come first because every execute path checks
 * the initialized flag.
 */
package com.dallator.xml.core.bom.script;

import com.dallator.apache.xerces.dom.NodeImpl;
import com.dallator.apache.xerces.dom.events.EventImpl;
import com.dallator.mozilla.javascript.BaseFunction;
import com.dallator.mozilla.javascript.Context;
import com.dallator.mozilla.javascript.Function;
import com.dallator.mozilla.javascript.NativeObject;
import com.dallator.mozilla.javascript.RhinoException;
import com.dallator.mozilla.javascript.Scriptable;
import com.dallator.mozilla.javascript.ScriptableObject;
import com.dallator.mozilla.javascript.Undefined;
import com.dallator.mozilla.javascript.VMBridge;
import com.dallator.mozilla.javascript.Wrapper;
import com.dallator.util.urlhandler.UrlUtil;
import com.dallator.util.beans.BeanObject;
import com.dallator.util.dom.NodeWalker;
import com.dallator.util.dom.DomUtil;
import com.dallator.util.Strings;
import com.dallator.util.text.TextLoader;
import com.dallator.xml.core.bom.DOMParser;
import com.dallator.xml.core.bom.WindowImpl;
import com.dallator.xml.core.bom.XMLHttpRequest;
import com.dallator.xml.core.bom.XMLSerializer;
import com.dallator.xml.core.model.dom.html.HTMLDocumentImpl;
import com.dallator.xml.core.model.dom.html.HTMLElementImpl;
import com.dallator.xml.core.model.dom.html.HTMLIFrameElementImpl;
import com.dallator.xml.core.model.dom.html.ScriptEventHandler;
import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

import javax.swing.Timer;

import org.w3c.dom.DOMError;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.TypeInfo;
import org.w3c.dom.UserDataHandler;
import org.w3c.dom.css.CSSPrimitiveValue;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSValue;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.MutationEvent;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSParser;
import org.w3c.dom.ls.LSParserFilter;
import org.w3c.dom.ranges.Range;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.views.DocumentView;
import org.w3c.dom.xpath.XPathNamespace;
import org.w3c.dom.xpath.XPathResult;

public class JavaScriptContext extends BeanObject implements ScriptEventHandler {

  /**
   * Matched with matches() against the lower-cased type attribute, so the whole value must fit;
   * for example "text/javascript", " application/x-ecmascript " and "text/javascript1.5" pass,
   * while "text/vbscript" or "module" do not.
   */
  private static final Pattern scriptTypePattern;
  static {
    // we allow anything that looks like javascript
    scriptTypePattern = Pattern.compile("\\s*(text|application)\\/(x-)?(java|ecma|j|live)script(1\\.\\d)?\\s*");
  }

  /**
   * Static set, shared by all contexts, of view roots whose auto-update state
   * setViewRootAutoUpdate must never touch; only the keys matter, and weak keys let a discarded
   * view root be collected.
   */
  private static final WeakHashMap nonUpdateViewRoots = new WeakHashMap();

  /**
   * initialized gates every script run; it becomes true only at the end of init and false as the
   * first step of release. realTime chooses Swing timers over the job queue and is passed on to
   * iframe child contexts.
   */
  private boolean initialized, realTime;
  /**
   * Context entered by init on the calling thread; its wrap factory is copied into any context
   * entered later on another thread, so host objects are wrapped the same way everywhere.
   */
  private Context rhinoContext;

  /**
   * Global object for all scripts; its prototype is the wrapped window, so a global name not found
   * here resolves on the window. It is also the default scope and this for function calls.
   */
  private Scriptable topScope;
  private WindowImpl window;

  // scheduled timers and queued jobs
  private TreeMap scheduled = new TreeMap();

  // converter scripts
  private int queuedCount = 0;
  /**
   * Created lazily by setDynamicField; maps each unwrapped host object to a HashMap of
   * script-assigned values, with weak keys so a dropped node also drops its values.
   */
  private WeakHashMap dynamicFields;
  /**
   * Set as soon as a script or function run starts, even if it then fails; hasExecuted reports it.
   */
  private boolean executed = false;

  // Processing parsed scripts
  private int processedCount = 0;
  /**
   * Script elements that have already been run. An element can be reached both by the initial walk
   * and by a later insertion event, and this set keeps it from running twice.
   */
  private HashSet processedScripts = new HashSet();

  /**
   * Serializes tree processing, event handling, timer callbacks, list execution and release. Java
   * monitors are reentrant, so a script that inserts nodes on the same thread can still re-enter
   * processElement.
   */
  private final Object scriptLock = new Object();
  /**
   * Monitor shared by cancel and awaitEndOfRealtime; cancel notifies on it when the scheduled map
   * becomes empty.
   */
  private final Object idleLock = new Object();

  /**
   * Only records the mode; nothing can run until init has been given a window.
   */
  public JavaScriptContext(boolean realtime) {
    this.realTime = realtime;
  }

  /**
   * Runs once; a second call, or a call with a null window, does nothing. Context.enter binds the
   * Rhino context to the current thread, so release must later run on that same thread.
   */
  public void init(WindowImpl window) {
    if (!initialized && window != null) {
      this.window = window;

      // Keep Java primitives unwrapped
      WrapFactoryExt factory = new WrapFactoryExt();
      // With primitive wrapping off, Java strings, numbers and booleans returned by host objects
      // reach scripts as JavaScript primitives rather than as wrapped Java objects.
      factory.setJavaPrimitiveWrap(false);

      // Setup Rhino
      rhinoContext = Context.enter();
      // Level -1 makes Rhino interpret scripts instead of compiling them to Java bytecode.
      rhinoContext.setOptimizationLevel(-1);
      rhinoContext.setWrapFactory(factory);

      window.setJavaScriptContext(this);

      // The top level scope knows this context; the wrapped window is its prototype
      topScope = rhinoContext.initStandardObjects(new TopLevelScope(this));
      // Must come after topScope is assigned, because wrapIntoScriptable falls back to topScope as
      // the parent scope when none is given.
      Scriptable top = wrapIntoScriptable(window);
      try {
        // Makes these Java classes constructible from script, for example new XMLHttpRequest(); a
        // failure is printed and init goes on without them.
        ScriptableObject.defineClass(top, DOMParser.class);
        ScriptableObject.defineClass(top, XMLSerializer.class);
        ScriptableObject.defineClass(top, XMLHttpRequest.class);
      } catch (Exception e) {
        e.printStackTrace();
      }
      // From here on, the constructors that are put on the window wrapper below become visible as
      // globals through the global scope's prototype chain.
      topScope.setPrototype(top);

      // Create constructor stubs and link their prototype chains

      //EventTarget
      defineConstructor(top, "EventTarget");
      // linkPrototypes is used whenever the parent is "Object", because Object lives in topScope
      // among the standard objects and not on the window wrapper. Here EventTarget's constructor
      // is chained to Object and EventTarget.prototype to Object.prototype.
      linkPrototypes("EventTarget", "Object", top, topScope);
      //Node
      defineConstructor(top, "Node");
      // Both names must already be defined on the window wrapper; a missing name yields Rhino's
      // NOT_FOUND marker, and the cast inside linkPrototypes then fails. That is why every parent
      // is defined before its children.
      linkPrototype("Node", "EventTarget", top);
      //Attr
      defineConstructor(top, "Attr");
      linkPrototype("Attr", "Node", top);
      //CharacterData
      defineConstructor(top, "CharacterData");
      linkPrototype("CharacterData", "Node", top);
      //Text
      defineConstructor(top, "Text");
      linkPrototype("Text", "CharacterData", top);
      //CDATASection
      defineConstructor(top, "CDATASection");
      linkPrototype("CDATASection", "Text", top);
      //Comment
      defineConstructor(top, "Comment");
      linkPrototype("Comment", "CharacterData", top);
      //Document
      defineConstructor(top, "Document");
      linkPrototype("Document", "Node", top);
      //HTMLDocument
      defineConstructor(top, "HTMLDocument");
      linkPrototype("HTMLDocument", "Document", top);
      //DocumentFragment
      defineConstructor(top, "DocumentFragment");
      linkPrototype("DocumentFragment", "Node", top);
      //DocumentType
      defineConstructor(top, "DocumentType");
      linkPrototype("DocumentType", "Node", top);
      //Element
      defineConstructor(top, "Element");
      linkPrototype("Element", "Node", top);
      //HTMLElement
      defineConstructor(top, "HTMLElement");
      linkPrototype("HTMLElement", "Element", top);
      //HTMLAnchorElement
      defineConstructor(top, "HTMLAnchorElement");
      linkPrototype("HTMLAnchorElement", "HTMLElement", top);
      //HTMLAppletElement
      defineConstructor(top, "HTMLAppletElement");
      linkPrototype("HTMLAppletElement", "HTMLElement", top);
      //HTMLAreaElement
      defineConstructor(top, "HTMLAreaElement");
      linkPrototype("HTMLAreaElement", "HTMLElement", top);
      //HTMLBaseElement
      defineConstructor(top, "HTMLBaseElement");
      linkPrototype("HTMLBaseElement", "HTMLElement", top);
      //HTMLBaseFontElement
      defineConstructor(top, "HTMLBaseFontElement");
      linkPrototype("HTMLBaseFontElement", "HTMLElement", top);
      //HTMLBodyElement
      defineConstructor(top, "HTMLBodyElement");
      linkPrototype("HTMLBodyElement", "HTMLElement", top);
      //HTMLBRElement
      defineConstructor(top, "HTMLBRElement");
      linkPrototype("HTMLBRElement", "HTMLElement", top);
      //HTMLButtonElement
      defineConstructor(top, "HTMLButtonElement");
      linkPrototype("HTMLButtonElement", "HTMLElement", top);
      //HTMLDirectoryElement
      defineConstructor(top, "HTMLDirectoryElement");
      linkPrototype("HTMLDirectoryElement", "HTMLElement", top);
      //HTMLDivElement
      defineConstructor(top, "HTMLDivElement");
      linkPrototype("HTMLDivElement", "HTMLElement", top);
      //HTMLDListElement
      defineConstructor(top, "HTMLDListElement");
      linkPrototype("HTMLDListElement", "HTMLElement", top);
      //HTMLFieldSetElement
      defineConstructor(top, "HTMLFieldSetElement");
      linkPrototype("HTMLFieldSetElement", "HTMLElement", top);
      //HTMLFontElement
      defineConstructor(top, "HTMLFontElement");
      linkPrototype("HTMLFontElement", "HTMLElement", top);
      //HTMLFormElement
      defineConstructor(top, "HTMLFormElement");
      linkPrototype("HTMLFormElement", "HTMLElement", top);
      //HTMLFrameElement
      defineConstructor(top, "HTMLFrameElement");
      linkPrototype("HTMLFrameElement", "HTMLElement", top);
      //HTMLFrameSetElement
      defineConstructor(top, "HTMLFrameSetElement");
      linkPrototype("HTMLFrameSetElement", "HTMLElement", top);
      //HTMLHeadElement
      defineConstructor(top, "HTMLHeadElement");
      linkPrototype("HTMLHeadElement", "HTMLElement", top);
      //HTMLHeadingElement
      defineConstructor(top, "HTMLHeadingElement");
      linkPrototype("HTMLHeadingElement", "HTMLElement", top);
      //HTMLHRElement
      defineConstructor(top, "HTMLHRElement");
      linkPrototype("HTMLHRElement", "HTMLElement", top);
      //HTMLHtmlElement
      defineConstructor(top, "HTMLHtmlElement");
      linkPrototype("HTMLHtmlElement", "HTMLElement", top);
      //HTMLIFrameElement
      defineConstructor(top, "HTMLIFrameElement");
      linkPrototype("HTMLIFrameElement", "HTMLElement", top);
      //HTMLImageElement
      defineConstructor(top, "HTMLImageElement");
      linkPrototype("HTMLImageElement", "HTMLElement", top);
      // Image is a separate constructor whose chain passes through HTMLImageElement, so
      // Image.prototype inherits from HTMLImageElement.prototype.
      defineConstructor(top, "Image");
      linkPrototype("Image", "HTMLImageElement", top);
      //HTMLInputElement
      defineConstructor(top, "HTMLInputElement");
      linkPrototype("HTMLInputElement", "HTMLElement", top);
      //HTMLIsIndexElement
      defineConstructor(top, "HTMLIsIndexElement");
      linkPrototype("HTMLIsIndexElement", "HTMLElement", top);
      //HTMLLabelElement
      defineConstructor(top, "HTMLLabelElement");
      linkPrototype("HTMLLabelElement", "HTMLElement", top);
      //HTMLLegendElement
      defineConstructor(top, "HTMLLegendElement");
      linkPrototype("HTMLLegendElement", "HTMLElement", top);
      //HTMLLIElement
      defineConstructor(top, "HTMLLIElement");
      linkPrototype("HTMLLIElement", "HTMLElement", top);
      //HTMLLinkElement
      defineConstructor(top, "HTMLLinkElement");
      linkPrototype("HTMLLinkElement", "HTMLElement", top);
      //HTMLMapElement
      defineConstructor(top, "HTMLMapElement");
      linkPrototype("HTMLMapElement", "HTMLElement", top);
      //HTMLMenuElement
      defineConstructor(top, "HTMLMenuElement");
      linkPrototype("HTMLMenuElement", "HTMLElement", top);
      //HTMLMetaElement
      defineConstructor(top, "HTMLMetaElement");
      linkPrototype("HTMLMetaElement", "HTMLElement", top);
      //HTMLModElement
      defineConstructor(top, "HTMLModElement");
      linkPrototype("HTMLModElement", "HTMLElement", top);
      //HTMLObjectElement
      defineConstructor(top, "HTMLObjectElement");
      linkPrototype("HTMLObjectElement", "HTMLElement", top);
      //HTMLOListElement
      defineConstructor(top, "HTMLOListElement");
      linkPrototype("HTMLOListElement", "HTMLElement", top);
      //HTMLOptGroupElement
      defineConstructor(top, "HTMLOptGroupElement");
      linkPrototype("HTMLOptGroupElement", "HTMLElement", top);
      //HTMLOptionElement
      defineConstructor(top, "HTMLOptionElement");
      linkPrototype("HTMLOptionElement", "HTMLElement", top);
      //HTMLParagraphElement
      defineConstructor(top, "HTMLParagraphElement");
      linkPrototype("HTMLParagraphElement", "HTMLElement", top);
      //HTMLParamElement
      defineConstructor(top, "HTMLParamElement");
      linkPrototype("HTMLParamElement", "HTMLElement", top);
      //HTMLPreElement
      defineConstructor(top, "HTMLPreElement");
      linkPrototype("HTMLPreElement", "HTMLElement", top);
      //HTMLQuoteElement
      defineConstructor(top, "HTMLQuoteElement");
      linkPrototype("HTMLQuoteElement", "HTMLElement", top);
      //HTMLScriptElement
      defineConstructor(top, "HTMLScriptElement");
      linkPrototype("HTMLScriptElement", "HTMLElement", top);
      //HTMLSelectElement
      defineConstructor(top, "HTMLSelectElement");
      linkPrototype("HTMLSelectElement", "HTMLElement", top);
      //HTMLStyleElement
      defineConstructor(top, "HTMLStyleElement");
      linkPrototype("HTMLStyleElement", "HTMLElement", top);
      //HTMLTableCaptionElement
      defineConstructor(top, "HTMLTableCaptionElement");
      linkPrototype("HTMLTableCaptionElement", "HTMLElement", top);
      //HTMLTableCellElement
      defineConstructor(top, "HTMLTableCellElement");
      linkPrototype("HTMLTableCellElement", "HTMLElement", top);
      //HTMLTableColElement
      defineConstructor(top, "HTMLTableColElement");
      linkPrototype("HTMLTableColElement", "HTMLElement", top);
      //HTMLTableElement
      defineConstructor(top, "HTMLTableElement");
      linkPrototype("HTMLTableElement", "HTMLElement", top);
      //HTMLTableRowElement
      defineConstructor(top, "HTMLTableRowElement");
      linkPrototype("HTMLTableRowElement", "HTMLElement", top);
      //HTMLTableSectionElement
      defineConstructor(top, "HTMLTableSectionElement");
      linkPrototype("HTMLTableSectionElement", "HTMLElement", top);
      //HTMLTextAreaElement
      defineConstructor(top, "HTMLTextAreaElement");
      linkPrototype("HTMLTextAreaElement", "HTMLElement", top);
      //HTMLTitleElement
      defineConstructor(top, "HTMLTitleElement");
      linkPrototype("HTMLTitleElement", "HTMLElement", top);
      //HTMLUListElement
      defineConstructor(top, "HTMLUListElement");
      linkPrototype("HTMLUListElement", "HTMLElement", top);

      //HTMLCanvasElement
      defineConstructor(top, "HTMLCanvasElement");
      linkPrototype("HTMLCanvasElement", "HTMLElement", top);

      //HTMLVideoElement
      defineConstructor(top, "HTMLVideoElement");
      linkPrototype("HTMLVideoElement", "HTMLElement", top);

      //Entity
      defineConstructor(top, "Entity");
      linkPrototype("Entity", "Node", top);
      //EntityReference
      defineConstructor(top, "EntityReference");
      linkPrototype("EntityReference", "Node", top);
      //Notation
      defineConstructor(top, "Notation");
      linkPrototype("Notation", "Node", top);
      //ProcessingInstruction
      defineConstructor(top, "ProcessingInstruction");
      linkPrototype("ProcessingInstruction", "Node", top);
      //XPathNamespace
      defineConstructor(top, "XPathNamespace");
      linkPrototype("XPathNamespace", "Node", top);
      //Counter
      defineConstructor(top, "Counter");
      linkPrototypes("Counter", "Object", top, topScope);
      //CSS2Properties
      defineConstructor(top, "CSS2Properties");
      linkPrototypes("CSS2Properties", "Object", top, topScope);
      //CSSRule
      defineConstructor(top, "CSSRule");
      linkPrototypes("CSSRule", "Object", top, topScope);
      //CSSCharsetRule
      defineConstructor(top, "CSSCharsetRule");
      linkPrototype("CSSCharsetRule", "CSSRule", top);
      //CSSFontFaceRule
      defineConstructor(top, "CSSFontFaceRule");
      linkPrototype("CSSFontFaceRule", "CSSRule", top);
      //CSSImportRule
      defineConstructor(top, "CSSImportRule");
      linkPrototype("CSSImportRule", "CSSRule", top);
      //CSSMediaRule
      defineConstructor(top, "CSSMediaRule");
      linkPrototype("CSSMediaRule", "CSSRule", top);
      //CSSPageRule
      defineConstructor(top, "CSSPageRule");
      linkPrototype("CSSPageRule", "CSSRule", top);
      //CSSStyleRule
      defineConstructor(top, "CSSStyleRule");
      linkPrototype("CSSStyleRule", "CSSRule", top);
      //CSSUnknownRule
      defineConstructor(top, "CSSUnknownRule");
      linkPrototype("CSSUnknownRule", "CSSRule", top);
      //CSSValue
      defineConstructor(top, "CSSValue");
      linkPrototypes("CSSValue", "Object", top, topScope);
      //CSSPrimitiveValue
      defineConstructor(top, "CSSPrimitiveValue");
      linkPrototype("CSSPrimitiveValue", "CSSValue", top);

      //CSSValueList
      defineConstructor(top, "CSSValueList");
      linkPrototype("CSSValueList", "CSSValue", top);
      //CSSRuleList
      defineConstructor(top, "CSSRuleList");
      linkPrototypes("CSSRuleList", "Object", top, topScope);
      //CSSStyleDeclaration
      defineConstructor(top, "CSSStyleDeclaration");
      linkPrototypes("CSSStyleDeclaration", "Object", top, topScope);
      //StyleSheet
      defineConstructor(top, "StyleSheet");
      linkPrototypes("StyleSheet", "Object", top, topScope);
      //CSSStyleSheet
      defineConstructor(top, "CSSStyleSheet");
      linkPrototype("CSSStyleSheet", "StyleSheet", top);
      //DocumentStyle
      defineConstructor(top, "DocumentStyle");
      linkPrototypes("DocumentStyle", "Object", top, topScope);
      //DocumentCSS
      defineConstructor(top, "DocumentCSS");
      linkPrototype("DocumentCSS", "DocumentStyle", top);
      //DOMImplementation
      defineConstructor(top, "DOMImplementation");
      linkPrototypes("DOMImplementation", "Object", top, topScope);
      //DOMImplementationCSS
      defineConstructor(top, "DOMImplementationCSS");
      linkPrototype("DOMImplementationCSS", "DOMImplementation", top);
      //HTMLDOMImplementation
      defineConstructor(top, "HTMLDOMImplementation");
      linkPrototype("HTMLDOMImplementation", "DOMImplementation", top);
      //ElementCSSInlineStyle
      defineConstructor(top, "ElementCSSInlineStyle");
      linkPrototypes("ElementCSSInlineStyle", "Object", top, topScope);
      //Rect
      defineConstructor(top, "Rect");
      linkPrototypes("Rect", "Object", top, topScope);
      //RGBColor
      defineConstructor(top, "RGBColor");
      linkPrototypes("RGBColor", "Object", top, topScope);
      //AbstractView
      defineConstructor(top, "AbstractView");
      linkPrototypes("AbstractView", "Object", top, topScope);
      //ViewCSS
      defineConstructor(top, "ViewCSS");
      linkPrototype("ViewCSS", "AbstractView", top);
      //DOMConfiguration
      defineConstructor(top, "DOMConfiguration");
      linkPrototypes("DOMConfiguration", "Object", top, topScope);
      //DOMError
      defineConstructor(top, "DOMError");
      linkPrototypes("DOMError", "Object", top, topScope);
      //DOMErrorHandler
      defineConstructor(top, "DOMErrorHandler");
      linkPrototypes("DOMErrorHandler", "Object", top, topScope);
      //DOMImplementationList
      defineConstructor(top, "DOMImplementationList");
      linkPrototypes("DOMImplementationList", "Object", top, topScope);
      //DOMImplementationSource
      defineConstructor(top, "DOMImplementationSource");
      linkPrototypes("DOMImplementationSource", "Object", top, topScope);
      //DOMLocator
      defineConstructor(top, "DOMLocator");
      linkPrototypes("DOMLocator", "Object", top, topScope);
      //DOMStringList
      defineConstructor(top, "DOMStringList");
      linkPrototypes("DOMStringList", "Object", top, topScope);
      //DocumentEvent
      defineConstructor(top, "DocumentEvent");
      linkPrototypes("DocumentEvent", "Object", top, topScope);
      //Event
      defineConstructor(top, "Event");
      linkPrototypes("Event", "Object", top, topScope);
      //UIEvent
      defineConstructor(top, "UIEvent");
      linkPrototype("UIEvent", "Event", top);

      //MouseEvent
      defineConstructor(top, "MouseEvent");
      linkPrototype("MouseEvent", "UIEvent", top);

      //MutationEvent
      defineConstructor(top, "MutationEvent");
      linkPrototype("MutationEvent", "Event", top);

      //LSLoadEvent
      defineConstructor(top, "LSLoadEvent");
      linkPrototype("LSLoadEvent", "Event", top);

      //LSProgressEvent
      defineConstructor(top, "LSProgressEvent");
      linkPrototype("LSProgressEvent", "Event", top);

      //EventListener
      defineConstructor(top, "EventListener");
      linkPrototypes("EventListener", "Object", top, topScope);
      //HTMLCollection
      defineConstructor(top, "HTMLCollection");
      linkPrototypes("HTMLCollection", "Object", top, topScope);
      //DOMImplementationLS
      defineConstructor(top, "DOMImplementationLS");
      linkPrototypes("DOMImplementationLS", "Object", top, topScope);
      //LSInput
      defineConstructor(top, "LSInput");
      linkPrototypes("LSInput", "Object", top, topScope);
      //LSOutput
      defineConstructor(top, "LSOutput");
      linkPrototypes("LSOutput", "Object", top, topScope);
      //LSParser
      defineConstructor(top, "LSParser");
      linkPrototypes("LSParser", "Object", top, topScope);
      //LSParserFilter
      defineConstructor(top, "LSParserFilter");
      linkPrototypes("LSParserFilter", "Object", top, topScope);
      //LSResourceResolver
      defineConstructor(top, "LSResourceResolver");
      linkPrototypes("LSResourceResolver", "Object", top, topScope);
      //LSSerializer
      defineConstructor(top, "LSSerializer");
      linkPrototypes("LSSerializer", "Object", top, topScope);
      //NodeFilter
      defineConstructor(top, "NodeFilter");
      linkPrototypes("NodeFilter", "Object", top, topScope);
      //LSSerializerFilter
      defineConstructor(top, "LSSerializerFilter");
      linkPrototype("LSSerializerFilter", "NodeFilter", top);
      //NamedNodeMap
      defineConstructor(top, "NamedNodeMap");
      linkPrototypes("NamedNodeMap", "Object", top, topScope);
      //NameList
      defineConstructor(top, "NameList");
      linkPrototypes("NameList", "Object", top, topScope);
      //NodeList
      defineConstructor(top, "NodeList");
      linkPrototypes("NodeList", "Object", top, topScope);
      //DocumentRange
      defineConstructor(top, "DocumentRange");
      linkPrototypes("DocumentRange", "Object", top, topScope);
      //Range
      defineConstructor(top, "Range");
      linkPrototypes("Range", "Object", top, topScope);
      //LinkStyle
      defineConstructor(top, "LinkStyle");
      linkPrototypes("LinkStyle", "Object", top, topScope);
      //MediaList
      defineConstructor(top, "MediaList");
      linkPrototypes("MediaList", "Object", top, topScope);
      //StyleSheetList
      defineConstructor(top, "StyleSheetList");
      linkPrototypes("StyleSheetList", "Object", top, topScope);
      //DocumentTraversal
      defineConstructor(top, "DocumentTraversal");
      linkPrototypes("DocumentTraversal", "Object", top, topScope);
      //NodeIterator
      defineConstructor(top, "NodeIterator");
      linkPrototypes("NodeIterator", "Object", top, topScope);
      //TreeWalker
      defineConstructor(top, "TreeWalker");
      linkPrototypes("TreeWalker", "Object", top, topScope);
      //TypeInfo
      defineConstructor(top, "TypeInfo");
      linkPrototypes("TypeInfo", "Object", top, topScope);
      //UserDataHandler
      defineConstructor(top, "UserDataHandler");
      linkPrototypes("UserDataHandler", "Object", top, topScope);
      //DocumentView
      defineConstructor(top, "DocumentView");
      linkPrototypes("DocumentView", "Object", top, topScope);
      //XPathEvaluator
      defineConstructor(top, "XPathEvaluator");
      linkPrototypes("XPathEvaluator", "Object", top, topScope);
      //XPathExpression
      defineConstructor(top, "XPathExpression");
      linkPrototypes("XPathExpression", "Object", top, topScope);
      //XPathNSResolver
      defineConstructor(top, "XPathNSResolver");
      linkPrototypes("XPathNSResolver", "Object", top, topScope);
      //XPathResult
      defineConstructor(top, "XPathResult");
      linkPrototypes("XPathResult", "Object", top, topScope);

      //CanvasRenderingContext2D
      defineConstructor(top, "CanvasRenderingContext2D");
      linkPrototypes("CanvasRenderingContext2D", "Object", top, topScope);

      // --- Constants ---

      //CSSPrimitiveValue
      defineConstants(top, "CSSPrimitiveValue", new String[]{
        "CSS_UNKNOWN",
        "CSS_NUMBER",
        "CSS_PERCENTAGE",
        "CSS_EMS",
        "CSS_EXS",
        "CSS_PX",
        "CSS_CM",
        "CSS_MM",
        "CSS_IN",
        "CSS_PT",
        "CSS_PC",
        "CSS_DEG",
        "CSS_RAD",
        "CSS_GRAD",
        "CSS_MS",
        "CSS_S",
        "CSS_HZ",
        "CSS_KHZ",
        "CSS_DIMENSION",
        "CSS_STRING",
        "CSS_URI",
        "CSS_IDENT",
        "CSS_ATTR",
        "CSS_COUNTER",
        "CSS_RECT",
        "CSS_RGBCOLOR"}, new int[]{
        CSSPrimitiveValue.CSS_UNKNOWN,
        CSSPrimitiveValue.CSS_NUMBER,
        CSSPrimitiveValue.CSS_PERCENTAGE,
        CSSPrimitiveValue.CSS_EMS,
        CSSPrimitiveValue.CSS_EXS,
        CSSPrimitiveValue.CSS_PX,
        CSSPrimitiveValue.CSS_CM,
        CSSPrimitiveValue.CSS_MM,
        CSSPrimitiveValue.CSS_IN,
        CSSPrimitiveValue.CSS_PT,
        CSSPrimitiveValue.CSS_PC,
        CSSPrimitiveValue.CSS_DEG,
        CSSPrimitiveValue.CSS_RAD,
        CSSPrimitiveValue.CSS_GRAD,
        CSSPrimitiveValue.CSS_MS,
        CSSPrimitiveValue.CSS_S,
        CSSPrimitiveValue.CSS_HZ,
        CSSPrimitiveValue.CSS_KHZ,
        CSSPrimitiveValue.CSS_DIMENSION,
        CSSPrimitiveValue.CSS_STRING,
        CSSPrimitiveValue.CSS_URI,
        CSSPrimitiveValue.CSS_IDENT,
        CSSPrimitiveValue.CSS_ATTR,
        CSSPrimitiveValue.CSS_COUNTER,
        CSSPrimitiveValue.CSS_RECT,
        CSSPrimitiveValue.CSS_RGBCOLOR});

      //CSSRule
      defineConstants(top, "CSSRule", new String[]{
        "UNKNOWN_RULE",
        "STYLE_RULE",
        "CHARSET_RULE",
        "IMPORT_RULE",
        "MEDIA_RULE",
        "FONT_FACE_RULE",
        "PAGE_RULE"}, new int[]{
        CSSRule.UNKNOWN_RULE,
        CSSRule.STYLE_RULE,
        CSSRule.CHARSET_RULE,
        CSSRule.IMPORT_RULE,
        CSSRule.MEDIA_RULE,
        CSSRule.FONT_FACE_RULE,
        CSSRule.PAGE_RULE});

      //CSSValue
      defineConstants(top, "CSSValue", new String[]{
        "CSS_INHERIT",
        "CSS_PRIMITIVE_VALUE",
        "CSS_VALUE_LIST",
        "CSS_CUSTOM"}, new int[]{
        CSSValue.CSS_INHERIT,
        CSSValue.CSS_PRIMITIVE_VALUE,
        CSSValue.CSS_VALUE_LIST,
        CSSValue.CSS_CUSTOM});

      //DOMError
      defineConstants(top, "DOMError", new String[]{
        "SEVERITY_WARNING",
        "SEVERITY_ERROR",
        "SEVERITY_FATAL_ERROR"}, new int[]{
        DOMError.SEVERITY_WARNING,
        DOMError.SEVERITY_ERROR,
        DOMError.SEVERITY_FATAL_ERROR});

      //Event
      defineConstants(top, "Event", new String[]{
        "CAPTURING_PHASE",
        "AT_TARGET",
        "BUBBLING_PHASE"}, new int[]{
        Event.CAPTURING_PHASE,
        Event.AT_TARGET,
        Event.BUBBLING_PHASE});

      //MutationEvent
      defineConstants(top, "MutationEvent", new String[]{
        "MODIFICATION",
        "ADDITION",
        "REMOVAL"}, new int[]{
        MutationEvent.MODIFICATION,
        MutationEvent.ADDITION,
        MutationEvent.REMOVAL});

      //DOMImplementationLS
      defineConstants(top, "DOMImplementationLS", new String[]{
        "MODE_SYNCHRONOUS",
        "MODE_ASYNCHRONOUS"}, new int[]{
        DOMImplementationLS.MODE_SYNCHRONOUS,
        DOMImplementationLS.MODE_ASYNCHRONOUS});

      //LSParser
      defineConstants(top, "LSParser", new String[]{
        "ACTION_APPEND_AS_CHILDREN",
        "ACTION_REPLACE_CHILDREN",
        "ACTION_INSERT_BEFORE",
        "ACTION_INSERT_AFTER",
        "ACTION_REPLACE"}, new int[]{
        LSParser.ACTION_APPEND_AS_CHILDREN,
        LSParser.ACTION_REPLACE_CHILDREN,
        LSParser.ACTION_INSERT_BEFORE,
        LSParser.ACTION_INSERT_AFTER,
        LSParser.ACTION_REPLACE});

      //LSParserFilter
      defineConstants(top, "LSParserFilter", new String[]{
        "FILTER_ACCEPT",
        "FILTER_REJECT",
        "FILTER_SKIP",
        "FILTER_INTERRUPT"}, new int[]{
        LSParserFilter.FILTER_ACCEPT,
        LSParserFilter.FILTER_REJECT,
        LSParserFilter.FILTER_SKIP,
        LSParserFilter.FILTER_INTERRUPT});

      //Node
      defineConstants(top, "Node", new String[]{
        "ELEMENT_NODE",
        "ATTRIBUTE_NODE",
        "TEXT_NODE",
        "CDATA_SECTION_NODE",
        "ENTITY_REFERENCE_NODE",
        "ENTITY_NODE",
        "PROCESSING_INSTRUCTION_NODE",
        "COMMENT_NODE",
        "DOCUMENT_NODE",
        "DOCUMENT_TYPE_NODE",
        "DOCUMENT_FRAGMENT_NODE",
        "NOTATION_NODE",
        "DOCUMENT_POSITION_DISCONNECTED",
        "DOCUMENT_POSITION_PRECEDING",
        "DOCUMENT_POSITION_FOLLOWING",
        "DOCUMENT_POSITION_CONTAINS",
        "DOCUMENT_POSITION_CONTAINED_BY",
        "DOCUMENT_POSITION_IMPLEMENTATION_SPECIFIC"}, new int[]{
        Node.ELEMENT_NODE,
        Node.ATTRIBUTE_NODE,
        Node.TEXT_NODE,
        Node.CDATA_SECTION_NODE,
        Node.ENTITY_REFERENCE_NODE,
        Node.ENTITY_NODE,
        Node.PROCESSING_INSTRUCTION_NODE,
        Node.COMMENT_NODE,
        Node.DOCUMENT_NODE,
        Node.DOCUMENT_TYPE_NODE,
        Node.DOCUMENT_FRAGMENT_NODE,
        Node.NOTATION_NODE,
        Node.DOCUMENT_POSITION_DISCONNECTED,
        Node.DOCUMENT_POSITION_PRECEDING,
        Node.DOCUMENT_POSITION_FOLLOWING,
        Node.DOCUMENT_POSITION_CONTAINS,
        Node.DOCUMENT_POSITION_CONTAINED_BY,
        Node.DOCUMENT_POSITION_IMPLEMENTATION_SPECIFIC});

      //Range
      defineConstants(top, "Range", new String[]{
        "START_TO_START",
        "START_TO_END",
        "END_TO_END",
        "END_TO_START"}, new int[]{
        Range.START_TO_START,
        Range.START_TO_END,
        Range.END_TO_END,
        Range.END_TO_START});

      //NodeFilter
      defineConstants(top, "NodeFilter", new String[]{
        "FILTER_ACCEPT",
        "FILTER_REJECT",
        "FILTER_SKIP",
        "SHOW_ALL",
        "SHOW_ELEMENT",
        "SHOW_ATTRIBUTE",
        "SHOW_TEXT",
        "SHOW_CDATA_SECTION",
        "SHOW_ENTITY_REFERENCE",
        "SHOW_ENTITY",
        "SHOW_PROCESSING_INSTRUCTION",
        "SHOW_COMMENT",
        "SHOW_DOCUMENT",
        "SHOW_DOCUMENT_TYPE",
        "SHOW_DOCUMENT_FRAGMENT",
        "SHOW_NOTATION"}, new int[]{
        NodeFilter.FILTER_ACCEPT,
        NodeFilter.FILTER_REJECT,
        NodeFilter.FILTER_SKIP,
        NodeFilter.SHOW_ALL,
        NodeFilter.SHOW_ELEMENT,
        NodeFilter.SHOW_ATTRIBUTE,
        NodeFilter.SHOW_TEXT,
        NodeFilter.SHOW_CDATA_SECTION,
        NodeFilter.SHOW_ENTITY_REFERENCE,
        NodeFilter.SHOW_ENTITY,
        NodeFilter.SHOW_PROCESSING_INSTRUCTION,
        NodeFilter.SHOW_COMMENT,
        NodeFilter.SHOW_DOCUMENT,
        NodeFilter.SHOW_DOCUMENT_TYPE,
        NodeFilter.SHOW_DOCUMENT_FRAGMENT,
        NodeFilter.SHOW_NOTATION});

      //TypeInfo
      defineConstants(top, "TypeInfo", new String[]{
        "DERIVATION_RESTRICTION",
        "DERIVATION_EXTENSION",
        "DERIVATION_UNION",
        "DERIVATION_LIST"}, new int[]{
        TypeInfo.DERIVATION_RESTRICTION,
        TypeInfo.DERIVATION_EXTENSION,
        TypeInfo.DERIVATION_UNION,
        TypeInfo.DERIVATION_LIST});

      //UserDataHandler
      defineConstants(top, "UserDataHandler", new String[]{
        "NODE_CLONED",
        "NODE_IMPORTED",
        "NODE_DELETED",
        "NODE_RENAMED",
        "NODE_ADOPTED"}, new int[]{
        UserDataHandler.NODE_CLONED,
        UserDataHandler.NODE_IMPORTED,
        UserDataHandler.NODE_DELETED,
        UserDataHandler.NODE_RENAMED,
        UserDataHandler.NODE_ADOPTED});

      //XPathNamespace
      defineConstants(top, "XPathNamespace", new String[]{
        "XPATH_NAMESPACE_NODE"}, new int[]{
        XPathNamespace.XPATH_NAMESPACE_NODE});

      //XPathResult
      defineConstants(top, "XPathResult", new String[]{
        "ANY_TYPE",
        "NUMBER_TYPE",
        "STRING_TYPE",
        "BOOLEAN_TYPE",
        "UNORDERED_NODE_ITERATOR_TYPE",
        "ORDERED_NODE_ITERATOR_TYPE",
        "UNORDERED_NODE_SNAPSHOT_TYPE",
        "ORDERED_NODE_SNAPSHOT_TYPE",
        "ANY_UNORDERED_NODE_TYPE",
        "FIRST_ORDERED_NODE_TYPE"}, new int[]{
        XPathResult.ANY_TYPE,
        XPathResult.NUMBER_TYPE,
        XPathResult.STRING_TYPE,
        XPathResult.BOOLEAN_TYPE,
        XPathResult.UNORDERED_NODE_ITERATOR_TYPE,
        XPathResult.ORDERED_NODE_ITERATOR_TYPE,
        XPathResult.UNORDERED_NODE_SNAPSHOT_TYPE,
        XPathResult.ORDERED_NODE_SNAPSHOT_TYPE,
        XPathResult.ANY_UNORDERED_NODE_TYPE,
        XPathResult.FIRST_ORDERED_NODE_TYPE});

      // Mark as done
      initialized = true;
    }
  }

  /**
   * Looks up the constructor by name and writes each name and value pair, paired by index and
   * boxed as Integer, through the constructor's prototype object, passing the constructor as the
   * start object. The class must already be defined, otherwise the cast fails, and the names array
   * must not be longer than the values array.
   */
  private void defineConstants(Scriptable top, String className, String[] names, int[] values) {
    Scriptable clazz = (Scriptable) top.get(className, top);
    for (int i = 0; i < names.length; i++) {
      clazz.getPrototype().put(names[i], clazz, Integer.valueOf(values[i]));
    }
  }

  /**
   * The stub is a bare BaseFunction that carries a fresh named prototype object, with neither a
   * parent scope nor a prototype of its own. linkPrototype or linkPrototypes supplies the chain
   * afterwards, so every stub must be linked before use.
   */
  private void defineConstructor(Scriptable top, final String name) {
    Scriptable constructor = new BaseFunction();
    constructor.put("prototype", constructor, createNamedPrototype(name));
    top.put(name, top, constructor);
  }

  /**
   * Both getClassName and the Java toString report the given name, so the prototype for
   * "HTMLDivElement" identifies itself by that name.
   */
  private Scriptable createNamedPrototype(final String name) {
    return new ScriptableObject() {
      public String getClassName() {
        return name;
      }

      public String toString() {
        return name;
      }
    };
  }

  private void linkPrototype(String source, String target, Scriptable top) {
    linkPrototypes(source, target, top, top);
  }

  /**
   * source is looked up in scope1 and target in scope2. It links the two constructors first and
   * then their "prototype" objects. For example, ("Counter", "Object", top, topScope) makes
   * Counter.prototype inherit from Object.prototype.
   */
  private void linkPrototypes(String source, String target, Scriptable scope1, Scriptable scope2) {
    Scriptable super1 = (Scriptable) scope1.get(source, scope1);
    Scriptable super2 = (Scriptable) scope2.get(target, scope2);
    super1.setPrototype(super2);
    super1 = (Scriptable) super1.get("prototype", super1);
    super2 = (Scriptable) super2.get("prototype", super2);
    super1.setPrototype(super2);
  }


  /**
   * Casts to HTMLDocumentImpl, so only HTML documents are accepted. The handler and the insertion
   * listener are attached before the walk so that script or iframe elements inserted by the
   * document's own scripts are picked up as they arrive. DOMContentLoaded is dispatched once,
   * bubbling and cancelable, after the initial scripts have run.
   */
  public void execute(Document document) {
    // Add processor
    ((HTMLDocumentImpl) document).setScriptEventHandler(this);
    ((EventTarget) document).addEventListener("DOMNodeInserted", insertListener, false);

    processElement(document.getDocumentElement());

    // Signal that the document content has been loaded
    ((EventTarget) document).dispatchEvent(createEvent((EventTarget) document, "DOMContentLoaded", true, true));
  }

  /**
   * Clearing initialized first, under scriptLock, means a timer callback waiting on the same lock
   * sees the flag off and does nothing. Jobs are cancelled one at a time from a fresh iterator
   * because cancel removes entries from the map. The map may be shared with iframe contexts, so
   * their jobs are cancelled as well.
   */
  public void release() {
    if (initialized) {
      synchronized (scriptLock) {
        initialized = false;
        while (!scheduled.isEmpty()) {
          cancel(scheduled.keySet().iterator().next());
        }

        // Cutting the prototype detaches the window wrapper from the global scope; Context.exit
        // then balances the enter made in init on this thread.
        topScope.setPrototype(null);
        Context.exit();

        // The listener and handler are detached only if the window's document is still an
        // HTMLDocumentImpl.
        if (window.getDocument() instanceof HTMLDocumentImpl) {
          ((HTMLDocumentImpl) window.getDocument()).removeEventListener("DOMNodeInserted", insertListener, false);
          ((HTMLDocumentImpl) window.getDocument()).setScriptEventHandler(null);
        }
        window = null;
        topScope = null;
        rhinoContext = null;

        // Each per-object map is emptied before the outer map, so values are released even if a
        // key object is still reachable elsewhere.
        if (dynamicFields != null) {
          // clear for immediate garbage collection to reduce memory usage
          for (Iterator it = dynamicFields.values().iterator(); it.hasNext();) {
            ((HashMap) it.next()).clear();
          }
          dynamicFields.clear();
          dynamicFields = null;
        }
      }
    }
  }

  public WindowImpl getWindow() {
    return window;
  }

  public Object wrapIntoObject(Object object) {
    return wrapIntoObject(object, null);
  }

  /**
   * A null scope means topScope, and a non-Scriptable scope is itself wrapped first, with topScope
   * as its parent. The wrap factory's wrap may return primitives and strings unchanged, so the
   * result is not necessarily Scriptable. init must have run, since rhinoContext is used directly.
   */
  public Object wrapIntoObject(Object object, Object scope) {
    if (scope == null) {
      scope = topScope;
    } else if (!(scope instanceof Scriptable)) {
      scope = wrapIntoScriptable(scope);
    }
    return rhinoContext.getWrapFactory().wrap(rhinoContext, (Scriptable) scope, object, null);
  }

  public Scriptable wrapIntoScriptable(Object object) {
    return wrapIntoScriptable(object, null);
  }

  /**
   * Same scope handling as wrapIntoObject, but wrapNewObject always yields a Scriptable, which
   * callers such as callFunction and createFunction need.
   */
  public Scriptable wrapIntoScriptable(Object object, Object scope) {
    if (scope == null) {
      scope = topScope;
    } else if (!(scope instanceof Scriptable)) {
      scope = wrapIntoScriptable(scope);
    }
    return rhinoContext.getWrapFactory().wrapNewObject(rhinoContext, (Scriptable) scope, object);
  }

  /**
   * Loads the script text through the view root's URL stream handler and runs it with
   * execute(String). A load failure returns null without logging; the window must be set.
   */
  public String execute(URL src) {
    try {
      TextLoader p = new TextLoader();
      p.setURLStreamHandler(window.getViewRoot().getURLStreamHandler());
      String content = p.load(src.toString(), (Reader) null, null, null).getDocument();
      return execute(content);
    } catch (IOException ex) {
      return null;
    }
  }

  /**
   * Returns the result as a JavaScript string, for example "1+1" gives "2". It returns null when
   * the context is not initialized, when the script is null, or when Rhino reports an error.
   * Auto-update is switched off for the run and the previous state is restored in finally, even on
   * error.
   */
  public String execute(String script) {
    if (initialized && script != null) {
      try {

        executed = true;

        // Disable auto update while the script runs
        boolean oldUpdate = setViewRootAutoUpdate(false, window.getViewRoot());
        try {
          Object result;
          // A non-null current context means this thread has already entered Rhino, for example
          // the thread that ran init or a nested call made from a script. Otherwise, as on the
          // Swing timer thread, a context is entered just for this call and exited in finally.
          if (Context.getCurrentContext() != null) {
            // "line" is the source name and 0 the starting line number that Rhino puts into error
            // messages.
            result = rhinoContext.evaluateString(topScope, script, "line", 0, null);
          } else {
            // Enter rhino and keep track to exit
            Context rhinoContext = Context.enter();
            try {
              // Use the same wrap factory
              rhinoContext.setWrapFactory(this.rhinoContext.getWrapFactory());
              result = rhinoContext.evaluateString(topScope, script, "line", 0, null);
            } finally {
              Context.exit();
            }
          }
          return Context.toString(result);
        } finally {
          setViewRootAutoUpdate(oldUpdate, window.getViewRoot());
        }

      } catch (RhinoException ex) {

        // Builds a message such as "JavaScript Error: ... (script#3) (src=a.js)
        // (resolvedSrc=<absolute form>) (line=...)". The script number is 1-based by position in
        // the document's script collection, and resolvedSrc is added only when resolution changed
        // the value.
        ViewRoot root = window.getViewRoot();
        if (root != null) {
          String error = "JavaScript Error: " + ex;
          // Try and add the index of the current script
          String attributeValue;
          // The current script is set by processElement around each script element it runs;
          // scripts run from lists or timers have none, so their messages carry only the error and
          // the line.
          HTMLElementImpl current = ((HTMLDocumentImpl) window.getDocument()).getCurrentScript();
          if (current != null) {
            HTMLCollection collection = ((HTMLDocumentImpl) window.getDocument()).getScripts();
            if (collection != null) {
              for (int i = 0, c = collection.getLength(); i < c; i++) {
                if (collection.item(i).equals(current)) {
                  error += " (script#" + (i + 1) + ")";
                  break;
                }
              }
            }
            // Try and extract a src
            attributeValue = current.getAttribute("src");
            if (!Strings.isEmpty(attributeValue)) {
              error += " (src=" + attributeValue + ")";
              try {
                String fullUrlValue = UrlUtil.resolve(((HTMLDocumentImpl) window.getDocument()).getBaseURI(), attributeValue, getWindow().getViewRoot().getURLStreamHandler()).toString();
                if (!attributeValue.equals(fullUrlValue)) {
                  error += " (resolvedSrc=" + fullUrlValue + ")";
                }
              } catch (MalformedURLException ex1) {
                // the resolved src is optional in the message
              }
            }
          }
          if (!Strings.isEmpty(ex.lineSource())) {
            error += " (line=" + ex.lineSource() + ")";
          }

          // Errors are logged as warnings and not rethrown; the caller just receives null.
          root.getLog().warning(error);
        }
      }
    }
    return null;
  }

  /**
   * The scope also serves as this, so an event handler runs with its target both as scope and as
   * this.
   */
  public Object execute(Function function, Object scope, Object[] arguments) {
    return callFunction(function, scope, scope, arguments);
  }

  /**
   * A null scope or this defaults to topScope and null arguments to an empty array; both are
   * wrapped into Scriptables before the call. It returns the raw JavaScript result, or null when
   * the context is not initialized, the function is null, or a Rhino error occurs.
   */
  private Object callFunction(Function function, Object scope, Object thisObject, Object[] arguments) {
    if (initialized && function != null) {
      try {

        if (scope == null) {
          scope = topScope;
        }
        if (thisObject == null) {
          thisObject = topScope;
        }
        if (arguments == null) {
          arguments = new Object[0];
        }

        // Wrap scope and this object
        scope = wrapIntoScriptable(scope);
        thisObject = wrapIntoScriptable(thisObject);

        executed = true;

        // Disable auto update while the function runs
        boolean oldUpdate = setViewRootAutoUpdate(false, window.getViewRoot());
        try {
          Object result;
          if (Context.getCurrentContext() != null) {
            result = function.call(rhinoContext, (Scriptable) scope, (Scriptable) thisObject, arguments);
          } else {
            // Enter rhino and keep track to exit
            Context rhinoContext = Context.enter();

            try {
              // Use the same wrap factory
              rhinoContext.setWrapFactory(this.rhinoContext.getWrapFactory());
              result = function.call(rhinoContext, (Scriptable) scope, (Scriptable) thisObject, arguments);
            } finally {
              Context.exit();
            }
          }
          return result;
        } finally {
          setViewRootAutoUpdate(oldUpdate, window.getViewRoot());
        }

      } catch (RhinoException ex) {

        ViewRoot root = window.getViewRoot();
        if (root != null) {
          root.getLog().warning("JavaScript Error: " + ex);
        }

      }
    }
    return null;
  }

  // ++++++++++++++++++++++++++++++++++++++++++
  // +++ Scripts and events ++++++++++++++++++++
  // ++++++++++++++++++++++++++++++++++++++++++

  private static final long maxWaitMillis = 2 * 60 * 1000;
  private static final long oneSecondMillis = 1000;
  /**
   * Timeout of each wait in awaitEndOfRealtime.
   */
  private static final long pollIntervalMillis = 100;
  /**
   * 120000 ms / 100 ms = 1200 polls, so waiting for real-time timers is bounded at about two
   * minutes.
   */
  private static final long maxPollCount = maxWaitMillis / pollIntervalMillis;

  // Stop polling after this many polls in a row without a DOM change
  private static final long quietPollLimit = 11;

  /**
   * The target of DOMNodeInserted is the inserted node itself. Only elements are processed, and
   * processElement also walks their subtree. DOM events dispatch synchronously, so a script that
   * inserts another script element runs it before the insertion call returns.
   */
  private final EventListener insertListener = new EventListener() {
    public void handleEvent(Event event) {
      EventTarget mutated = event.getTarget();
      // Check if node has been inserted
      if (mutated instanceof Element) {
        // Check if any of the changed nodes contain or are scripts
        processElement((Element) mutated);
      }
    }
  };

  /**
   * The counter is shared across calls and counts collected descendants; once it reaches one
   * million, nothing more is processed. The start element is always placed first in the list and
   * is tested like any descendant, so an inserted script element runs even though the walk finds
   * only its children.
   */
  private void processElement(Element element) {
    synchronized (scriptLock) {
      // Check for maximum number of slots
      if (processedCount < 1000000 && element != null) {

        LinkedList elements = new LinkedList();
        elements.add(element);

        // Walk through the full tree and add all possible elements
        NodeWalker walker = new NodeWalker(element);
        // The walk collects descendants that pass isScriptElement or isIFrameElement, in walk
        // order, and stops when the walker yields null or comes back to the start element.
        walker.nextNode(0);
        if (walker.getState() == 1) {
          while (walker.currentNode != null && walker.currentNode != element) {
            if (isScriptElement(walker.currentNode) || isIFrameElement(walker.currentNode)) {
              elements.add((Element) walker.currentNode);
              processedCount++;
            }

            do {
              walker.nextNode(0);
            } while (walker.getState() == 3 && walker.currentNode != null && walker.currentNode != element);
          }
        }

        for (Iterator it = elements.iterator(); it.hasNext();) {
          // Elements are handled in list order, so a document's scripts run in walk order. A
          // script is added to processedScripts before it runs, so one that fails is still never
          // retried.
          Element node = (Element) it.next();

          // Execute the script node
          if (isScriptElement(node)) {

            // Check if we haven't processed this script yet
            if (processedScripts.add(node)) {
              ((HTMLDocumentImpl) node.getOwnerDocument()).setCurrentScript((HTMLElementImpl) node);
              // A non-empty src is resolved against the owner document's base URI and loaded;
              // otherwise the element's text content is run. Exceptions such as a malformed URL
              // are printed, and the current script is always cleared in finally.
              try {
                String src = DomUtil.getAttribute(node, "src", "", true);
                if (!src.equals("")) {
                  execute(UrlUtil.resolve(((NodeImpl) node.getOwnerDocument()).getBaseURI(), src, getWindow().getViewRoot().getURLStreamHandler()));

                } else {
                  execute(DomUtil.getTextContent(node));
                }
              } catch (Exception e) {
                e.printStackTrace();
              } finally {
                ((HTMLDocumentImpl) node.getOwnerDocument()).setCurrentScript(null);
              }

            }

          } else if (isIFrameElement(node)) {
            // Create new context and init
            HTMLIFrameElementImpl iframe = (HTMLIFrameElementImpl) node;
            // An iframe is handled only when its content document is HTML and its content window
            // is a WindowImpl.
            if (iframe.getContentDocument() instanceof HTMLDocumentImpl && iframe.getContentWindow() instanceof WindowImpl) {
              // This pair ensures the view root is initialized. For an uninitialized root, the
              // first call returns false, initializes the root and turns auto-update on, and the
              // second call turns it off again while the root stays initialized. For a root that
              // is already auto-updating, both calls change nothing.
              boolean oldUpdate = setViewRootAutoUpdate(true, window.getViewRoot());
              setViewRootAutoUpdate(oldUpdate, window.getViewRoot());
              // The child uses the same mode and, after init, adopts this context's scheduled map,
              // so draining and awaiting here also cover iframe jobs. Each job still runs in the
              // context that scheduled it.
              JavaScriptContext context = new JavaScriptContext(realTime);
              context.init((WindowImpl) iframe.getContentWindow());

              // Share the scheduled jobs with this context
              context.scheduled = scheduled;

              // Process the iframe content document
              context.execute((HTMLDocumentImpl) iframe.getContentDocument());
            }
          }
        }
      }
    }
  }

  /**
   * The element name is compared case-insensitively. A missing or empty type counts as JavaScript,
   * and the type is lower-cased before matching, so "Text/JavaScript" qualifies.
   */
  private static boolean isScriptElement(Node node) {
    if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equalsIgnoreCase("script")) {
      String scriptType = ((Element) node).getAttribute("type");
      return Strings.isEmpty(scriptType) || (scriptTypePattern.matcher(scriptType.toLowerCase()).matches());
    }
    return false;
  }

  /**
   * Requires the name "iframe" in any case and the HTML iframe implementation class.
   */
  private static boolean isIFrameElement(Node node) {
    return node.getNodeName().equalsIgnoreCase("iframe") && node instanceof HTMLIFrameElementImpl;
  }

  /**
   * The handler text becomes the body of a function named Event with one parameter, event. For
   * example, "alert(1)" compiles as "function Event(event) { alert(1) }", with the wrapped target
   * as its scope. It returns null and logs a warning on any exception, such as a syntax error.
   */
  public Object createFunction(EventTarget target, String script) {
    try {
      return rhinoContext.compileFunction(wrapIntoScriptable(target), "function Event(event) { " + script + " }", "", 0, null);
    } catch (Exception ex) {
      ViewRoot root = window.getViewRoot();
      if (root != null) {
        root.getLog().warning("JavaScript Error: " + ex);
      }
    }
    return null;
  }

  public boolean hasExecuted() {
    return executed;
  }


  /**
   * Accepts a Rhino Function, or a Java dynamic proxy whose invocation handler class is declared
   * inside a VMBridge subclass, so script functions adapted to Java interfaces also count.
   */
  public boolean isFunction(Object eventListener) {
    if (eventListener instanceof Function) {
      return true;
    }
    if (eventListener != null && Proxy.isProxyClass(eventListener.getClass())) {
      Class enclosingClass = Proxy.getInvocationHandler(eventListener).getClass().getEnclosingClass();
      if (enclosingClass != null && VMBridge.class.isAssignableFrom(enclosingClass)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Runs under scriptLock; only a plain Function is called, with the event target as scope and
   * this and the event as its single argument. Anything else returns null.
   */
  public Object handleScriptEvent(EventTarget eventTarget, Object eventListener, Event event) {
    synchronized (scriptLock) {
      if (eventListener instanceof Function) {
        return execute((Function) eventListener, eventTarget, new Object[]{event});
      }
    }

    return null;
  }

  /**
   * Assigning an onload handler schedules a non-bubbling load event with delay 0, which is raised
   * to 4 ms. It is dispatched at the next queue drain, or by a one-shot timer in real-time mode;
   * other event names are ignored.
   */
  public void eventListenerAdded(EventTarget eventTarget, String eventName, Object eventListener) {
    if (eventTarget != null && isFunction(eventListener)) {
      if ("onload".equals(eventName)) {
        execute(createEvent(eventTarget, "load", false, false), 0, false);
      }
    }
  }

  /**
   * target and currentTarget are set directly on the event fields, so the event already knows its
   * target when a queued job later dispatches it.
   */
  private EventImpl createEvent(EventTarget eventTarget, String eventName, boolean canBubble, boolean cancelable) {
    EventImpl event = new EventImpl();
    event.initEvent(eventName, canBubble, cancelable);
    event.target = eventTarget;
    event.currentTarget = eventTarget;
    return event;
  }

  // Runs all queued jobs in the order of their ids

  public void execute() {
    // Removes the lowest id on each pass, so a job added while draining (for example a setTimeout
    // made inside a job) also runs in this same call. Entries are cast to ScriptWrapper, which is
    // what queued mode stores. Periodic jobs are queued without a period, so each runs once.
    ScriptWrapper wrapper;
    while (!scheduled.isEmpty()) {
      wrapper = (ScriptWrapper) scheduled.remove(scheduled.firstKey());
      Object script = wrapper.getScript();
      JavaScriptContext owner = wrapper.getJavaScriptContext();
      if (script instanceof Function) {
        owner.execute((Function) script, null, null);
      } else if (script instanceof String) {
        owner.execute((String) script);
      } else if (script instanceof FunctionCall) {
        FunctionCall call = (FunctionCall) script;
        owner.callFunction(call.getFunction(), call.getScope(), call.getThisObj(), call.getArgs());
      } else if (script instanceof EventImpl) {
        EventImpl event = (EventImpl) script;
        event.target.dispatchEvent(event);
      }
    }
  }

  /**
   * The delay is floored at 4 ms, so 0 becomes 4 and 10 stays 10. The id is nanoTime plus the
   * delay in nanoseconds, and the long literal avoids int overflow, since 5000 ms is 5e9 ns,
   * beyond int range. Ids that collide are bumped by one until free. The id is returned even when
   * the one-million queue cap drops the job.
   */
  public long execute(Object script, int delay, boolean periodic) {
    int realDelay = Math.max(delay, 4);
    // We're using millis so we scale to nanos to at least have sequential ids
    long id = System.nanoTime() + (realDelay * 1000000L);

    // Find a free id
    while (scheduled.containsKey(id)) {
      id++;
    }

    // Real-time jobs become Swing timers; a periodic timer gets cancelId -1 so that it stays
    // scheduled after each firing.
    if (realTime) {
      // JavaScript timer
      Timer timer = new Timer(realDelay, new JsTimerListener(script, this, periodic ? -1 : id));
      // The timer is stored under its id before it starts, so its first firing can already find
      // and remove it by that id.
      scheduled.put(id, timer);
      timer.setRepeats(periodic);
      timer.start();

    } else if (queuedCount < 1000000) {
      // Converter mode simply queues all jobs
      queuedCount++;
      scheduled.put(id, new ScriptWrapper(script, this));
    }

    return id;
  }

  /**
   * Swing timers fire on the event dispatch thread, so the execute calls here enter their own
   * Rhino context there. The work runs under scriptLock and is skipped once release has cleared
   * initialized. Exceptions are swallowed so that one failing job does not affect the timer
   * machinery.
   */
  final private class JsTimerListener implements ActionListener {

    private final Object script;
    private final JavaScriptContext owner;
    /**
     * -1 marks a periodic timer, which stays scheduled until it is cancelled explicitly; any other
     * value is the timer's own id, removed after its single firing.
     */
    private final long cancelId;

    public JsTimerListener(Object script, JavaScriptContext owner, long cancelId) {
      this.script = script;
      this.owner = owner;
      this.cancelId = cancelId;
    }

    public void actionPerformed(ActionEvent e) {
      synchronized (scriptLock) {
        // Suppress context timers if window closes
        if (initialized) {
          try {
            if (script instanceof Function) {
              owner.execute((Function) script, null, null);
            } else if (script instanceof String) {
              owner.execute((String) script);
            } else if (script instanceof FunctionCall) {
              FunctionCall call = (FunctionCall) script;
              owner.callFunction(call.getFunction(), call.getScope(), call.getThisObj(), call.getArgs());
            } else if (script instanceof EventImpl) {
              EventImpl event = (EventImpl) script;
              event.target.dispatchEvent(event);
            }
            // Remove a one-shot timer once it has fired
            if (cancelId != -1) {
              owner.cancel(cancelId);
            }

          } catch (Exception ex) {
            // ignored
          }
        }
      }
    }
  }

  /**
   * Accepts any Number, such as a JavaScript double passed to clearTimeout, and converts it to a
   * Long to match the map's keys. Non-numbers and unknown ids are ignored. A real-time entry's
   * timer is stopped, and waiters on idleLock are woken once the map is empty.
   */
  public void cancel(Object intervalId) {
    if (intervalId instanceof Number) {
      synchronized (idleLock) {
        Object id = scheduled.remove(Long.valueOf(((Number) intervalId).longValue()));
        if (id != null) {
          // It was real time timer stop it from beeing fired
          if (id instanceof Timer) {
            ((Timer) id).stop();
          }
          // Wake up anyone waiting for the end of real time processing
          if (scheduled.size() < 1) {
            idleLock.notifyAll();
          }
        }
      }
    }
  }

  /**
   * Holds a function, scope, this object and arguments so that a scheduled call keeps an explicit
   * this; callFunction later defaults any null part to topScope or an empty array. The arguments
   * array is stored as passed.
   */
  public static final class FunctionCall {

    private final Function function;
    private final Scriptable scope, thisObj;
    private final Object[] args;

    public FunctionCall(Function function, Scriptable scope, Scriptable thisObj, Object... args) {
      this.function = function;
      this.scope = scope;
      this.thisObj = thisObj;
      this.args = args;
    }

    public Function getFunction() {
      return function;
    }

    public Scriptable getScope() {
      return scope;
    }

    public Scriptable getThisObj() {
      return thisObj;
    }

    public Object[] getArgs() {
      return args;
    }
  }

  /**
   * Pairs a queued job with the context that scheduled it. This matters because iframe contexts
   * share the map and each job must run in its own global scope.
   */
  private static final class ScriptWrapper {

    private final Object script;
    private final JavaScriptContext owner;

    public ScriptWrapper(Object script, JavaScriptContext owner) {
      this.script = script;

      // The context that runs the script
      this.owner = owner;
    }

    public Object getScript() {
      return script;
    }

    public JavaScriptContext getJavaScriptContext() {
      return owner;
    }
  }

  // ++++++++++++++++++++++++++++++++++++++++++
  // +++ Dynamic fields ++++++++++++++++++++++++
  // ++++++++++++++++++++++++++++++++++++++++++

  public void setDynamicField(Object key, Object scope, Object value) {
    // Values are keyed by the unwrapped host object, so two wrappers of the same node see the same
    // fields. Assigning undefined removes the key. The inner map is put back on every call because
    // it may have just been created.
    if (dynamicFields == null) {
      dynamicFields = new WeakHashMap();
    }

    // Fields are keyed by the unwrapped object
    scope = unwrap(scope);

    HashMap existing = (HashMap) dynamicFields.get(scope);
    if (existing == null) {
      existing = new HashMap();
    }
    if (value == Undefined.instance) {
      existing.remove(key);
    } else {
      existing.put(key, value);
    }
    dynamicFields.put(scope, existing);
  }

  /**
   * Returns undefined when nothing is stored, when the key is absent, or when null was stored; for
   * example, a field set to null reads back as undefined.
   */
  public Object getDynamicField(Object key, Object scope) {
    if (dynamicFields == null) {
      return Undefined.instance;
    }

    // Fields are keyed by the unwrapped object
    scope = unwrap(scope);

    HashMap existing = (HashMap) dynamicFields.get(scope);
    return existing != null && existing.containsKey(key) ? (existing.get(key) == null ? Undefined.instance : existing.get(key)) : Undefined.instance;
  }

  /**
   * Peels nested wrappers until it reaches a non-wrapper value; null and plain objects come back
   * unchanged.
   */
  public static Object unwrap(Object object) {
    while (object instanceof Wrapper) {
      object = ((Wrapper) object).unwrap();
    }
    return object;
  }

  // ++++++++++++++++++++++++++++++++++++++++++
  // +++ Static util ++++++++++++++++++++++++++++
  // ++++++++++++++++++++++++++++++++++++++++++

  public static JavaScriptContext getJavaScriptContext(Scriptable scope) {
    // Works from any nested scope, but it finds a context only when the top-level scope is the one
    // that init created; otherwise it returns null.
    Scriptable top = ScriptableObject.getTopLevelScope(scope);
    return top instanceof TopLevelScope ? ((TopLevelScope) top).getJavaScriptContext() : null;
  }

  /**
   * Standard JavaScript global object that also carries a back reference, which lets static
   * helpers find the owning context from any scope.
   */
  private static final class TopLevelScope extends NativeObject {

    private JavaScriptContext owner;

    public TopLevelScope(JavaScriptContext owner) {
      this.owner = owner;
    }

    public JavaScriptContext getJavaScriptContext() {
      return owner;
    }
  }

  // ++++++++++++++++++++++++++++++++++++++++++
  // +++ Converter util ++++++++++++++++++++++++
  // ++++++++++++++++++++++++++++++++++++++++++

  public static void processJavaScript(ViewRoot root) {
    // Default converter run with timers queued and no extra head or body scripts.
    processJavaScript(root, null, null, JsMode.CONVERTER);
  }

  /**
   * CONVERTER queues jobs and drains them between steps. CONVERTER_REAL_TIME runs real Swing
   * timers and waits once at the end. CONVERTER_TIME_LAPSE queues jobs like CONVERTER and also
   * speeds up Date.prototype.getTime.
   */
  public static enum JsMode {
    CONVERTER, CONVERTER_REAL_TIME, CONVERTER_TIME_LAPSE
  }

  /**
   * Returns silently for non-HTML documents. The steps are: head scripts, the document's own
   * scripts plus DOMContentLoaded, then body scripts, with the queue drained after each step
   * except in real-time mode. The context is created, used and released on the calling thread,
   * which Rhino's enter and exit pairing requires.
   */
  public static void processJavaScript(ViewRoot root, List<JSScriptInfo> headScripts, List<JSScriptInfo> bodyScripts, JsMode mode) {
    DocumentView document = root.getCSSStyledDocument().getDocument();
    if (!(document instanceof HTMLDocumentImpl)) {
      // make sure it's an HTML document
      return;
    }
    HTMLDocumentImpl dom = (HTMLDocumentImpl) document;

    // Create window and JavaScriptContext with window
    JavaScriptContext context = new JavaScriptContext(mode == JsMode.CONVERTER_REAL_TIME);
    WindowImpl window = WindowImpl.createBrowsingContent(dom, true, true);
    window.setViewRoot(root);
    context.init(window);

    if (mode == JsMode.CONVERTER_TIME_LAPSE) {
      // Each getTime call returns a stored start time advanced by 10,000,000 ms. For example, the
      // first call gives start+10,000,000 and the second gives start+20,000,000, so script code
      // that waits for elapsed time sees it pass at once. Only getTime is replaced.
      context.execute("window.roDateGetTimeValue=new Date().getTime();Date.prototype.getTime=function(){return window.roDateGetTimeValue+=10000000};");
      context.execute();
    }

    context.execute(headScripts);
    if (mode != JsMode.CONVERTER_REAL_TIME) {
      context.execute();
    }

    // Process the scripts of the document
    context.execute(dom);
    if (mode != JsMode.CONVERTER_REAL_TIME) {
      context.execute();
    }

    context.execute(bodyScripts);
    if (mode != JsMode.CONVERTER_REAL_TIME) {
      context.execute();
    } else {
      context.awaitEndOfRealtime();
    }
    context.release();
  }

  /**
   * Runs under scriptLock, in list order. Non-empty inline content is run directly; otherwise the
   * URI is resolved against the document's base URI and loaded. A malformed URI is logged, a
   * failed load is silently skipped, and a null list does nothing.
   */
  public void execute(List<JSScriptInfo> scripts) {
    synchronized (scriptLock) {
      if (scripts != null) {
        JSScriptInfo info;
        for (Iterator it = scripts.iterator(); it.hasNext();) {
          info = (JSScriptInfo) it.next();
          if (!Strings.isEmpty(info.getContent())) {
            execute(info.getContent());
          } else {
            try {
              execute(UrlUtil.resolve(((HTMLDocumentImpl) getWindow().getViewRoot().getCSSStyledDocument().getDocument()).getBaseURI(), info.getUri(), getWindow().getViewRoot().getURLStreamHandler()));
            } catch (MalformedURLException ex) {
              getWindow().getViewRoot().getLog().warning("Could not load script: " + info.getUri() + " (" + ex + ")");
            }
          }
        }
      }
    }
  }

  /**
   * Returns at once if nothing is scheduled. Otherwise it waits in 100 ms steps on idleLock, and
   * wait releases the lock so cancel can run and notify. It stops when the map is empty, after 11
   * polls in a row without a DOM change (about 1.1 s), or after about 1200 polls. Periodic timers
   * stay scheduled, so a page with an interval ends through one of the last two limits.
   */
  public void awaitEndOfRealtime() {
    synchronized (idleLock) {
      if (scheduled.size() > 0) {
        try {

          // Wait while timers are scheduled and the DOM keeps changing
          DomChangeListener listener = new DomChangeListener();
          ((EventTarget) window.getDocument()).addEventListener("DOMSubtreeModified", listener, false);

          // Poll counters
          long sequentialQuietPollCount = 0;
          long maximumPollCount = 0;
          while (true) {
            idleLock.wait(pollIntervalMillis);

            // Notification received
            if (listener.hasChangedSince()) {
              // Reset quiet counter, we're still resolving
              sequentialQuietPollCount = 0;
            } else {
              // Add to quiet poll cycle
              sequentialQuietPollCount++;
            }

            // Bail if all is resolved
            if (scheduled.size() <= 0 || sequentialQuietPollCount >= quietPollLimit || maximumPollCount++ >= maxPollCount) {
              break;
            }
          }

          ((EventTarget) window.getDocument()).removeEventListener("DOMSubtreeModified", listener, false);
        } catch (InterruptedException exx) {
          exx.printStackTrace();
        }
      }
    }
  }

  /**
   * Any DOMSubtreeModified event sets the flag; hasChangedSince reads and resets it, so each poll
   * sees only the changes made since the previous poll.
   */
  private static final class DomChangeListener implements EventListener {

    private boolean changed = false;

    public void handleEvent(Event event) {
      changed = true;
    }

    public boolean hasChangedSince() {
      boolean oldChanged = changed;
      changed = false;
      return oldChanged;
    }
  }

  // Sets the auto update state of the view root and returns the previous one;
  // view roots registered as non-updating are left alone
  public static boolean setViewRootAutoUpdate(boolean autoUpdate, ViewRoot root) {
    // Null or registered roots are left alone and reported as false. An uninitialized root counts
    // as not auto-updating and is initialized only when auto-update is being turned on. For
    // example, disabling an auto-updating root returns true, and passing that value back later
    // switches auto-update on again.
    if (root == null || nonUpdateViewRoots.containsKey(root)) {
      return false;
    }
    boolean oldUpdate = root.isInitialized() && root.isAutoUpdating();
    if (oldUpdate != autoUpdate) {
      if (autoUpdate && !root.isInitialized()) {
        // Initialize the view root before enabling auto update
        if (root.getCSSRenderer() != null) {
          root.getCSSRenderer().init();
        } else {
          root.init();
        }
      }
      root.setAutoUpdate(autoUpdate);
    }
    return oldUpdate;
  }

  /**
   * The registration lasts as long as the root stays reachable; null is ignored.
   */
  public static final void addNonUpdateViewRoot(ViewRoot root) {
    if (root != null) {
      nonUpdateViewRoots.put(root, null);
    }
  }
}
