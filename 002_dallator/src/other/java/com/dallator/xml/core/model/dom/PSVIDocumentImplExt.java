package com.dallator.xml.core.model.dom;

import com.dallator.apache.xerces.dom.DOMConfigurationImpl;
import com.dallator.apache.xerces.dom.DOMMessageFormatter;
import com.dallator.apache.xerces.dom.NodeImpl;
import com.dallator.apache.xerces.dom.PSVIDocumentImpl;
import com.dallator.apache.xerces.dom.events.MutationEventImpl;
import com.dallator.apache.xerces.util.XMLGrammarPoolImpl;
import com.dallator.apache.xerces.xni.grammars.XMLGrammarPool;
import com.dallator.css.dom.CSSStyleSheetListImpl;
import com.dallator.css.parser.CSSOMParser;
import com.dallator.util.Log;
import com.dallator.util.StringUtils;
import com.dallator.util.dom.ElementCollection;
import com.dallator.util.dom.IdRegistry;
import com.dallator.util.dom.DomUtil;
import com.dallator.util.urlhandler.UrlUtil;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;
import com.dallator.xml.core.model.style.AttributeNameConfig;
import com.dallator.xml.core.model.style.DomAttributeConfiguration;
import com.dallator.xml.core.model.dom.events.CSSStyleChangedEvent;
import com.dallator.xml.core.model.dom.events.KeyboardEventImpl;
import com.dallator.xml.core.model.dom.events.MouseEventImpl;
import com.dallator.xml.core.model.dom.events.MutationNameEventImpl;
import com.dallator.xml.core.model.dom.events.TextEventImpl;
import com.dallator.xml.core.model.dom.events.UIEventImpl;
import com.dallator.xml.core.model.dom.undo.DocumentUndo;
import com.dallator.xml.core.model.dom.undo.UndoableEditManager;

import java.net.URLStreamHandler;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.DOMStringList;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NameList;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.w3c.dom.UserDataHandler;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.DocumentCSS;
import org.w3c.dom.css.ViewCSS;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.stylesheets.LinkStyle;
import org.w3c.dom.stylesheets.StyleSheet;
import org.w3c.dom.stylesheets.StyleSheetList;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.validation.DocumentEditVAL;
import org.w3c.dom.validation.ExceptionVAL;
import org.w3c.dom.views.AbstractView;
import org.w3c.dom.views.DocumentView;

/**
 * XML document with CSS, view, validation and undo support.
 */
public class PSVIDocumentImplExt extends PSVIDocumentImpl implements DocumentCSS, DocumentView, DocumentEditVAL, DocumentUndo {

   //
   // Constants
   //

   /** Serialization version. */
   static final long serialVersionUID = -3301682159713016513L;

   /** Mutation event type */
   public static final String DOM_NODE_IS_REMOVED = "DOMNodeIsRemoved";

   /** Mutation event type */
   public static final String DOM_NODE_IS_REMOVED_IN_DOCUMENT = "DOMNodeIsRemovedInDocument";

   /** Mutation event type */
   public static final String DOM_NODE_TO_BE_INSERTED = "DOMNodeToBeInserted";

   private static final LinkStyleFilter linkStyleFilter = new LinkStyleFilter();

   //
   // Data
   //

   /** The parser used to parse CSS inline styles and style sheets. */
   private CSSOMParser cssomParser;

   /** The styles defined by this document */
   private CSSStyleSheetListImpl styleSheets;

   /** The style sheets referenced by this document */
   protected CSSStyleSheetListImpl externalStyleSheets;

   /** The default view. */
   private AbstractView defaultView;

   /** Collection of the document's link style nodes. */
   ElementCollection elementCollection;

   /** The CSS configuration. */
   protected DomAttributeConfiguration cssConfiguration;

   /** DOM configuration. */
   private DOMConfigurationImpl domConfig;

   /** Overriden base URI of the document. */
   private String overrideBaseURI;

   /** Whether the last validation failed. */
   private boolean validationFailed;

   /** Continuous validity switch */
   private boolean continuousValidity;

   /** The attribute extension manager. */
   private AttributeExtensionManager attributeExtensionManager;

   /** The inline style extension. */
   private InlineStyleExtension inlineStyleExtension;

   /** The class list extension. */
   private ClassListExtension classListExtension;

   /** Registry of ids. */
   private IdRegistry idMap;

   /** Undoable edit manager. */
   private UndoableEditManager undoableEditManager;

   private SequenceManager sequenceManager;

   /** Logger */
   private final Log log = new Log();

   /** URL stream handler. */
   private URLStreamHandler urlStreamHandler;

   //
   // Constructors
   //

   /**
    * Default constructor.
    */
   public PSVIDocumentImplExt() {
      super();
      initExtensions();
   }

   /**
    * Creates a document with the given document type.
    * 
    * @param doctype the document type node.
    */
   public PSVIDocumentImplExt(DocumentType doctype) {
      super(doctype);
      initExtensions();
   }

   //
   // Init methods
   //

   /**
    * Initializes extensions.
    */
   private final void initExtensions() {
      // The extensions are registered with the manager before any attribute is set. Both
      // constructors call this after the base constructor.
      attributeExtensionManager = new AttributeExtensionManager(this);
      inlineStyleExtension = new InlineStyleExtension(this);
      attributeExtensionManager.addExtension(inlineStyleExtension);
      classListExtension = new ClassListExtension(this);
      attributeExtensionManager.addExtension(classListExtension);
      undoableEditManager = new UndoableEditManager(this);
      sequenceManager = new SequenceManager(this);
      elementCollection = new ElementCollection();
      // The collection tracks only nodes that implement LinkStyle, starting at this document.
      elementCollection.setElementFilter(linkStyleFilter);
      elementCollection.setRoot(this);
   }

   //
   // DocumentCSS methods
   //

   /**
    * <b>DOM CSS Extension</b> Options that allow users to manually override the
    * rendering of the document.
    */
   @Override
   public CSSStyleDeclaration getOverrideStyle(Element elt, String pseudoElt) {
      // Returns the computed style of the default view, and null when there is no view or it does
      // not support CSS.
      final AbstractView dv = getDefaultView();
      if (dv instanceof ViewCSS) {
         return ((ViewCSS) dv).getComputedStyle(elt, pseudoElt);
      }
      return null;
   }

   //
   // DocumentView methods
   //

   /**
    * <b>DOM DocumentView Extension.</b> Default view of this document.
    * 
    * @return an abstract view.
    */
   @Override
   public AbstractView getDefaultView() {
      return defaultView;
   }

   /**
    * Sets the default view for this document.
    * 
    * @param defaultView the default view.
    */
   @HideFromJs
   public void setDefaultView(AbstractView defaultView) {
      this.defaultView = defaultView;
   }

   //
   // DomDocument methods
   //

   /**
    * @return the implementation that created this document.
    */
   @Override
   public DOMImplementation getImplementation() {
      return PSVIDOMImplementationImplExt.getDOMImplementation();
   }

   /**
    * @return the cssomParser
    */
   public CSSOMParser getCSSOMParser() {
      // The parser is created on first use and picks up the URL stream handler set at that moment.
      // A handler set later does not reach a parser that already exists.
      if (cssomParser == null) {
         cssomParser = new CSSOMParser();
         cssomParser.setUrlStreamHandler(urlStreamHandler);
         cssomParser.setErrorHandler(log);
      }
      return cssomParser;
   }

   /**
    * @param parser the cssomParser to set
    */
   public void setCSSOMParser(CSSOMParser parser) {
      this.cssomParser = parser;
   }

   /**
    * @return the cssom configuration.
    */
   @HideFromJs
   public DomAttributeConfiguration getCSSConfiguration() {
      if (cssConfiguration == null) {
         cssConfiguration = new AttributeNameConfig();
      }
      return cssConfiguration;
   }

   /**
    * @return the style sheets of this document.
    */
   @Override
   public StyleSheetList getStyleSheets() {
      if (styleSheets == null) {
         styleSheets = new DocumentCSSStyleSheetListExt(this);
      }
      return styleSheets;
   }

   /**
    * @return always <code>null</code>.
    */
   public StyleSheetList getEmbeddedStyleSheets() {
      return null;
   }

   /**
    * @return the style sheets referenced from this document.
    */
   public StyleSheetList getExternalStyleSheets() {
      if (externalStyleSheets == null) {
         externalStyleSheets = new ExternalCSSStyleSheetList(this);
      }
      return externalStyleSheets;
   }

   /**
    * Adds a style sheet.
    * 
    * @param sheet the style sheet.
    */
   public void addStyleSheet(StyleSheet sheet) {
      ((CSSStyleSheetListImpl) getStyleSheets()).add(sheet);
   }

   public void removeAllStyleSheets() {
      if (styleSheets == null) {
         return;
      }
      // Deletes from the end so the indexes of the items still to be visited stay valid while the
      // list shrinks.
      for (int i = styleSheets.getLength() - 1; i >= 0; --i) {
         styleSheets.delete(styleSheets.item(i));
      }
   }

   /**
    * Removes a style sheet.
    * 
    * @param sheet the style sheet.
    */
   public void removeStyleSheet(StyleSheet sheet) {
      if (styleSheets != null) {
         styleSheets.delete(sheet);
      }
   }

   //
   // Document methods
   //

   @Override
   public ProcessingInstruction createProcessingInstruction(String target, String data) throws DOMException {
      // An invalid target is rejected before any node is created.
      if (errorChecking && !isXMLName(target, isXML11Version())) {
         String msg = DOMMessageFormatter.formatMessage(DOMMessageFormatter.DOM_DOMAIN, "INVALID_CHARACTER_ERR", null);
         throw new DOMException(DOMException.INVALID_CHARACTER_ERR, msg);
      }
      // Only the "xml-stylesheet" target gets the style sheet processing instruction type, which
      // the external style sheet list below accepts. The target name is checked first, and only
      // when error checking is on.
      return target.equals("xml-stylesheet") ? new StyleSheetProcessingInstructionImpl(this, target, data) : super.createProcessingInstruction(target, data);
   }

   @Override
   protected void insertingNode(NodeImpl parent, NodeImpl inserted, boolean replace) {
      // The base handling runs first and the extra event fires only when a listener for it exists,
      // so documents without such listeners pay only the count lookup.
      super.insertingNode(parent, inserted, replace);

      // Dispatch "domnodetobeinserted" mutation event.
      if (mutationEvents && lcount.lookup(DOM_NODE_TO_BE_INSERTED).total > 0) {
         MutationEventImpl event = new MutationEventImpl();
         event.initMutationEvent(DOM_NODE_TO_BE_INSERTED, true, false, inserted, null, null, null, (short) 0);
         dispatchEvent(parent, event);
      }
   }

   /**
    * Dispatches the removal mutation events for the given node.
    * 
    * @param target the target node.
    * @param removed the removed node.
    * @param container the parent container.
    * @param replace a flag indicating whether this removal occurs during node
    * replacement or not.
    */
   @Override
   protected void removedNode(NodeImpl target, Node removed, Node container, boolean replace) {
      if (mutationEvents) {

         // Dispatch "domnodeisremoved" mutation event.
         if (lcount.lookup(DOM_NODE_IS_REMOVED).total > 0) {
            MutationEventImpl event = new MutationEventImpl();
            // The count passed is the container's child count plus one, since the removed node is
            // no longer counted among the container's children when this runs. For example,
            // removing one of three children reports 3.
            event.initMutationEvent(DOM_NODE_IS_REMOVED, true, false, removed, null, null, null, (short) (DomUtil.getChildCount(container) + 1));
            dispatchEvent(target, event);
         }

         // Dispatch "domnodeisremovedindocument" mutation event.
         dispatchEventToSubtree(target, (NodeImpl) removed, DOM_NODE_IS_REMOVED_IN_DOCUMENT);
      }
      // The extra events go out before the base removal handling, so listeners still see the
      // node's old position.
      super.removedNode(target, removed, container, replace);
   }

   @Override
   protected boolean isSubtreeEventType(String type) {
      return type.equals(DOM_NODE_IS_REMOVED_IN_DOCUMENT) || super.isSubtreeEventType(type);
   }

   /**
    * Dispatches a name change event for a renamed element.
    * 
    * @param source the source node.
    * @param destination the renamed node.
    */
   @Override
   protected void renamedElement(String oldNamespaceURI, String oldNodeName, Element source, Element destination) {
      if (mutationEvents) {
         String newNodeName = destination.getNodeName();
         String newNamespaceURI = destination.getNamespaceURI();
         assert oldNodeName != null;
         assert newNodeName != null;

         // Dispatch "domElementNameChanged" mutation event.
         if (oldNodeName != newNodeName && !StringUtils.stringsEqual(oldNodeName, newNodeName, false) || oldNamespaceURI != newNamespaceURI && !StringUtils.stringsEqual(oldNamespaceURI, newNamespaceURI, false)) {
            if (lcount.lookup("DOMElementNameChanged").total > 0) {
               MutationNameEventImpl event = new MutationNameEventImpl();
               event.initMutationNameEvent("DOMElementNameChanged", true, false, source, oldNamespaceURI, oldNodeName);
               dispatchEvent((NodeImpl) destination, event);
            }
         }
      }
      // Runs after the extra event, so listeners see it before the base rename handling.
      super.renamedElement(oldNamespaceURI, oldNodeName, source, destination);
   }

   @Override
   protected void renamedAttrNode(String oldNamespaceURI, String oldNodeName, Attr source, Attr destination) {
      if (mutationEvents) {
         String newNodeName = destination.getNodeName();
         String newNamespaceURI = destination.getNamespaceURI();
         assert oldNodeName != null;
         assert newNodeName != null;
         // Same change test as for elements: the name or the namespace URI must differ.
         if (oldNodeName != newNodeName && !StringUtils.stringsEqual(oldNodeName, newNodeName, false) || oldNamespaceURI != newNamespaceURI && !StringUtils.stringsEqual(oldNamespaceURI, newNamespaceURI, false)) {
            if (lcount.lookup("DOMAttributeNameChanged").total > 0) {
               MutationNameEventImpl event = new MutationNameEventImpl();
               event.initMutationNameEvent("DOMAttributeNameChanged", true, false, destination, oldNamespaceURI, oldNodeName);
               // The event goes to the owner element because an attribute is not part of the tree
               // the events travel through.
               dispatchEvent((NodeImpl) destination.getOwnerElement(), event);
            }
         }
      }
      super.renamedAttrNode(oldNamespaceURI, oldNodeName, source, destination);
   }

   /**
    * @return the attribute extension manager.
    */
   final AttributeExtensionManager getAttributeExtensionManager() {
      return attributeExtensionManager;
   }

   /**
    * @return the inline style extension.
    */
   final InlineStyleExtension getInlineStyleExtension() {
      return inlineStyleExtension;
   }

   /**
    * @return the class list extension.
    */
   final ClassListExtension getClassListExtension() {
      return classListExtension;
   }

   /**
    * @return the id registry.
    */
   public final IdRegistry getIdMap() {
      if (idMap == null) {
         idMap = new IdRegistry(this);
      }
      return idMap;
   }

   /**
    * @return the undoable edit manager.
    */
   @Override
   public UndoableEditManager getUndoableEditManager() {
      return undoableEditManager;
   }

   /**
    * @return the sequence manager.
    */
   public SequenceManager getSequenceManager() {
      return sequenceManager;
   }

   /**
    * @return the logger.
    */
   public Log getLog() {
      return log;
   }

   /**
    * @param handler the URL stream handler.
    */
   @HideFromJs
   public void setURLStreamHandler(URLStreamHandler handler) {
      this.urlStreamHandler = handler;
   }

   /**
    * @return the URL stream handler.
    */
   @HideFromJs
   public URLStreamHandler getURLStreamHandler() {
      return urlStreamHandler;
   }

   /**
    * @return the namespace URI of document element or <code>null</code>.
    */
   private String getDocumentNamespaceURI() {
      Element documentElement = getDocumentElement();
      return documentElement != null ? documentElement.getNamespaceURI() : null;
   }

   @Override
   public Element createElement(String tagName) throws DOMException {
      // Elements created without a namespace take the namespace of the document element, or none
      // when there is no document element yet.
      return createElementNS(getDocumentNamespaceURI(), tagName);
   }

   @Override
   public Element createElementNS(String namespaceURI, String qualifiedName) throws DOMException {
      return new PSVIElementNSImplExt(this, namespaceURI, qualifiedName);
   }

   @Override
   public Element createElementNS(String namespaceURI, String qualifiedName, String localName) throws DOMException {
      return new PSVIElementNSImplExt(this, namespaceURI, qualifiedName, localName);
   }

   @Override
   public Text createTextNode(String data) {
      return new TextImplExt(this, data);
   }

   @Override
   public Attr createAttribute(String name) throws DOMException {
      return createAttributeNS(null, name);
   }

   @Override
   public Attr createAttributeNS(String namespaceURI, String qualifiedName) throws DOMException {
      return new PSVIAttrNSImplExt(this, namespaceURI, qualifiedName);
   }

   @Override
   public Attr createAttributeNS(String namespaceURI, String qualifiedName, String localName) throws DOMException {
      return new PSVIAttrNSImplExt(this, namespaceURI, qualifiedName, localName);
   }

   @Override
   public Event createEvent(String type) throws DOMException {
      if (CSSStyleChangedEvent.isEventTypeIdentifier(type)) {
         return new CSSStyleChangedEvent();
      }
      if (MouseEventImpl.isEventTypeIdentifier(type)) {
         return new MouseEventImpl();
      }
      if (KeyboardEventImpl.isEventTypeIdentifier(type)) {
         return new KeyboardEventImpl();
      }
      if (TextEventImpl.isEventTypeIdentifier(type)) {
         return new TextEventImpl();
      }
      if (MutationNameEventImpl.isEventTypeIdentifier(type)) {
         return new MutationNameEventImpl();
      }
      if (UIEventImpl.isEventTypeIdentifier(type)) {
         return new UIEventImpl();
      }
      return super.createEvent(type);
   }

   //
   // Node methods
   //

   /**
    * @return the effective base URI of this document.
    */
   @Override
   public String getBaseURI() {
      // An override base URI wins over the document URI; both are normalized first, and null means
      // neither is set.
      String path = UrlUtil.normalizeUri(getOverrideBaseURI());
      if (path != null) {
         return path;
      }
      path = getDocumentBaseURI();
      if (path != null) {
         return path;
      }
      return null;
   }

   /**
    * @return the normalized document URI.
    */
   public String getDocumentBaseURI() {
      return UrlUtil.normalizeUri(getDocumentURI());
   }

   /**
    * Sets the overriden base URI of this document.
    * 
    * @param path the path.
    */
   public void setOverrideBaseURI(String path) {
      this.overrideBaseURI = path;
   }

   /**
    * @return the overriden base URI of this document.
    */
   public String getOverrideBaseURI() {
      return overrideBaseURI;
   }

   boolean isXML11Version() {
      // Only the version string "1.1" counts as XML 1.1; a null version counts as 1.0.
      return version != null ? version.equals("1.1") : false;
   }

   //
   // DocumentEditVAL methods
   //

   /**
    * When this flag is set all DOM editing operations will be validated and a
    * <code>DOMException</code> will be thrown if the operation would result in
    * a invalid document.
    * 
    * @return the continuous validity checking.
    */
   @Override
   public boolean getContinuousValidityChecking() {
      return continuousValidity;
   }

   /**
    * Sets the continuous validity checking.
    * 
    * @param continuousValidity the continuous validity.
    */
   @Override
   public void setContinuousValidityChecking(boolean continuousValidity) throws DOMException, ExceptionVAL {
      // Turning the flag on is refused while the document is invalid; turning it off is never
      // refused. Validating here also builds the validation configuration when it does not exist
      // yet.
      if (continuousValidity && validateDocument() == 6) {
         throw new DOMException(DOMException.VALIDATION_ERR, "continuous validity checking set to true while document is invalid");
      }
      this.continuousValidity = continuousValidity;
   }

   /**
    * The defined elements is a list of the different XML names of the elements
    * that are defined in any XML schema associated with the document.
    * 
    * @param elemName The specific element name that must be matched with the
    * localName of the elements interested. A null value matches all elements.
    * @return always <code>null</code>.
    */
   @Override
   public NameList getDefinedElements(String elemName) {
      return null;
   }

   //
   // Internal methods
   //

   /**
    * Configures schema validation with PSVI and a grammar pool.
    */
   private void configureValidation() {
      // Asks for schema validation with PSVI and routes errors to this document. A grammar pool is
      // installed only when none is set yet, so one that already exists is kept.
      domConfig = (DOMConfigurationImpl) getDomConfig();
      domConfig.setParameter("validate", Boolean.TRUE);
      domConfig.setParameter("schema-type", "http://www.w3.org/2001/XMLSchema");
      domConfig.setParameter("error-handler", new DOMErrorHandler() {
         @Override
         public boolean handleError(DOMError error) {
            if (error.getSeverity() != DOMError.SEVERITY_WARNING) {
               validationFailed = true;
            }
            return true;
         }
      });
      domConfig.setParameter("psvi", Boolean.TRUE);
      XMLGrammarPool builtInGrammarPool = (XMLGrammarPool) domConfig.getProperty("http://apache.org/xml/properties/internal/grammar-pool");
      if (builtInGrammarPool == null) {
         builtInGrammarPool = new XMLGrammarPoolImpl();
         domConfig.setProperty("http://apache.org/xml/properties/internal/grammar-pool", builtInGrammarPool);
      }
   }

   /**
    * Validates the document.
    * 
    * @return 6 if validation failed, 5 otherwise.
    */
   @Override
   public short validateDocument() {
      if (domConfig == null) {
         configureValidation();
      }
      // The flag is cleared before normalizing so a failure from an earlier run does not carry
      // over; 6 means the validation failed and 5 means it passed.
      validationFailed = false;
      normalizeDocument();
      return validationFailed ? (short) 6 : (short) 5;
   }

   public DOMErrorHandler getErrorHandler() {
      DOMConfiguration config = getDomConfig();
      if (config != null) {
         Object errorHandlerObj = config.getParameter("error-handler");
         // Returns null when no configuration is set or the configured handler is not a
         // DOMErrorHandler.
         return (errorHandlerObj instanceof DOMErrorHandler) ? (DOMErrorHandler) errorHandlerObj : null;
      }
      return null;
   }

   /**
    * Copies this document into the given one.
    * 
    * @param dst the target document.
    * @param deep whether to copy deeply.
    * @param clone whether this is an internal copy without user data handlers
    * and mutation settings.
    * @return the target document.
    */
   PSVIDocumentImplExt copyFields(PSVIDocumentImplExt dst, boolean deep, boolean clone) {
      // The document URI is set before the base copy so that the copy resolves against the same
      // base.
      dst.fDocumentURI = this.fDocumentURI;

      // An internal copy made for validation does not notify user data handlers and keeps its
      // default mutation event setting.
      if (!clone) {
         callUserDataHandlers(this, dst, UserDataHandler.NODE_CLONED);
      }

      super.cloneNode(dst, deep);

      if (!clone) {
         // mutation support
         dst.mutationEvents = this.mutationEvents;

         // Create the style sheet list of the target.
         if (deep && (CSSStyleSheetListImpl) getStyleSheets() != null) {
            // The list is only created here, not filled from the source; it is rebuilt from the
            // target's own nodes.
            dst.getStyleSheets();
         }
      }

      return dst;
   }

   /**
    * Clones this document.
    * 
    * @return the cloned document.
    */
   PSVIDocumentImplExt cloneDocument() {
      PSVIDocumentImplExt document = new PSVIDocumentImplExt();
      copyFields(document, true, true);
      return document;
   }

   @Override
   public Node cloneNode(boolean deep) {
      // A public clone runs user data handlers and copies the mutation event setting, unlike
      // cloneDocument.
      PSVIDocumentImplExt clone = new PSVIDocumentImplExt();
      copyContent(clone, deep);
      return clone;
   }

   protected void copyContent(PSVIDocumentImplExt to, boolean deep) {
      copyFields(to, deep, false);
   }

   /**
    * Finds the node in the given copy of this document that sits at the same
    * position as the given node.
    */
   Node mapNodeToDocument(Document document, Node node) {
      if (node == null) {
         return null;
      }
      // Mapping stops at this document, which stands for the root of the copy; every other node is
      // reached by recursing up through its parents.
      if (node == this) {
         return document;
      }
      // An attribute has no parent node, so it is mapped through its owner element and looked up
      // there by namespace URI and local name, not by position.
      if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
         Node element = ((Attr) node).getOwnerElement();
         element = mapNodeToDocument(document, element);
         return element.getAttributes().getNamedItemNS(node.getNamespaceURI(), node.getLocalName());
      }
      Node parent = mapNodeToDocument(document, node.getParentNode());
      if (parent == null) {
         return null;
      }
      Node mapped = parent.getFirstChild();
      // Walks the source siblings up to the given node and advances a cursor in the copy in step,
      // so the result is the child at the same index. This relies on the copy having the same
      // child sequence as this document; a null parent in the copy returns null before the loop
      // runs.
      for (Node current = node.getParentNode().getFirstChild(); current != null && current != node; current = current.getNextSibling()) {
         mapped = mapped.getNextSibling();
      }
      return mapped;
   }

   //
   // 
   // DocumentVAL methods
   //
   //

   @Override
   public String getDefaultValue() {
      return getDefaultValueFor(this);
   }

   @Override
   public DOMStringList getEnumeratedValues() {
      return getEnumeratedValuesFor(this);
   }

   @Override
   public short canInsertBefore(Node child, Node refChild) {
      return validateInsertion(this, child, refChild);
   }

   @Override
   public Node insertBefore(Node node, Node refChild) {
      // Every mutating override first runs its check, which may throw and leave the tree
      // unchanged, and only then applies the change.
      checkInsertion(this, node, refChild);
      return super.insertBefore(node, refChild);
   }

   @Override
   public short canRemoveChild(Node node) {
      return validateRemoval(this, node);
   }

   @Override
   public Node removeChild(Node node) {
      checkRemoval(this, node);
      return super.removeChild(node);
   }

   public short canRemoveNode(Node node, String namespaceURI, String qualifiedName) {
      return validateRename(node, namespaceURI, qualifiedName);
   }

   @Override
   public Node renameNode(Node n, String namespaceURI, String qualifiedName) {
      checkRename(n, namespaceURI, qualifiedName);
      return super.renameNode(n, namespaceURI, qualifiedName);
   }

   @Override
   public short canReplaceChild(Node newChild, Node refChild) {
      return validateReplacement(this, newChild, refChild);
   }

   @Override
   public Node replaceChild(Node newChild, Node oldChild) {
      checkReplacement(this, newChild, oldChild);
      return super.replaceChild(newChild, oldChild);
   }

   @Override
   public short canAppendChild(Node child) {
      // The cast selects the Node form of the check.
      return validateAppend((Node) this, child);
   }

   @Override
   public Node appendChild(Node node) {
      checkAppend(this, node);
      return super.appendChild(node);
   }

   @Override
   public short nodeValidity(short nodeType) {
      return validateNodeValidity(this, nodeType);
   }

   //
   // Private methods
   //

   /**
    * @return always <code>null</code>.
    */
   String getDefaultValueFor(Node node) {
      return null;
   }

   /**
    * @return always <code>null</code>.
    */
   DOMStringList getEnumeratedValuesFor(Node child) {
      return null;
   }

   /**
    * Validates a clone of this document after inserting the child there.
    * 
    * @param parent parent
    * @param newChild child to insert
    * @param refChild reference child
    * @return the validity of the clone after insertion
    */
   short validateInsertion(Node parent, Node newChild, Node refChild) {
      // Validation runs on a deep copy made without user data handlers, so the real document is
      // never mutated or notified while checking. The nodes are located in the copy by position
      // before the edit is replayed there.
      PSVIDocumentImplExt document = cloneDocument();
      Node parentClone = mapNodeToDocument(document, parent);
      Node newChildClone = mapNodeToDocument(document, newChild);
      if (newChildClone == null) {
         newChildClone = document.importNode(newChild, true);
      }
      Node refChildClone = mapNodeToDocument(document, refChild);
      parentClone.insertBefore(newChildClone, refChildClone);
      return document.validateDocument();
   }

   /**
    * Throws DOMException if continuous validity checking is on and
    * validateInsertion(parent, newChild, refChild) reports an invalid document.
    * 
    * @param parent the parent
    * @param newChild the child that is inserted
    * @param refChild the reference child
    * @exception DOMException
    */
   void checkInsertion(Node parent, Node newChild, Node refChild) {
      if (!continuousValidity) {
         return;
      }
      if (validateInsertion(parent, newChild, refChild) == 6) {
         throw new DOMException(DOMException.VALIDATION_ERR, "validity of \"" + parent + "\":" + " can not insert node" + " \"" + newChild + '"' + " before node " + refChild);
      }
   }

   /**
    * Validates a clone of this document after removing the child there.
    * 
    * @param parent the parent
    * @param child the child
    * @return the validity of the clone after removal
    */
   short validateRemoval(Node parent, Node child) {
      PSVIDocumentImplExt document = cloneDocument();
      Node parentClone = mapNodeToDocument(document, parent);
      Node removedNode = mapNodeToDocument(document, child);
      parentClone.removeChild(removedNode);
      return document.validateDocument();
   }

   /**
    * Throws DOMException if continuous validity checking is on and
    * validateRemoval(parent, child) reports an invalid document.
    * 
    * @param parent the parent
    * @param child the child
    * @exception DOMException
    */
   void checkRemoval(Node parent, Node child) {
      if (continuousValidity && validateRemoval(parent, child) == 6) {
         throw new DOMException(DOMException.VALIDATION_ERR, "validity of \"" + parent + "\":" + " can not remove child" + " \"" + child + '"');
      }
   }

   /**
    * Validates a clone of this document after renaming the node there.
    * 
    * @param source the source
    * @param namespaceURI the namespaceURI
    * @param name the name
    * @return the validity of the clone after renaming
    */
   private short validateRename(Node source, String namespaceURI, String name) {
      PSVIDocumentImplExt document = cloneDocument();
      Node childClone = mapNodeToDocument(document, source);
      document.renameNode(childClone, namespaceURI, name);
      return document.validateDocument();
   }

   /**
    * Throws DOMException if continuous validity checking is on and
    * validateRename(source, namespaceURI, qualifiedName) reports an invalid
    * document.
    * 
    * @param source the source
    * @param namespaceURI the namespaceURI
    * @param qualifiedName the name
    * @exception DOMException
    */
   private void checkRename(Node source, String namespaceURI, String qualifiedName) {
      if (!continuousValidity) {
         return;
      }
      if (validateRename(source, namespaceURI, qualifiedName) == 6) {
         throw new DOMException(DOMException.VALIDATION_ERR, "validity of \"" + source + "\":" + " can not rename node to" + " \"" + namespaceURI + ':' + qualifiedName + '"');
      }
   }

   /**
    * Validates a clone of this document after replacing the child there.
    * 
    * @param parent the parent
    * @param newChild the child that is inserted
    * @param oldChild the child that is removed
    * @return the validity of the clone after replacement
    */
   short validateReplacement(Node parent, Node newChild, Node oldChild) {
      PSVIDocumentImplExt document = cloneDocument();
      Node parentClone = mapNodeToDocument(document, parent);
      Node newChildClone = mapNodeToDocument(document, newChild);
      Node oldChildClone = mapNodeToDocument(document, oldChild);
      parentClone.replaceChild(newChildClone, oldChildClone);
      return document.validateDocument();
   }

   /**
    * Throws DOMException if continuous validity checking is on and
    * validateReplacement(parent, newChild, oldChild) reports an invalid
    * document.
    * 
    * @param parent the parent
    * @param newChild the new child
    * @param oldChild the old child
    * @exception DOMException
    */
   void checkReplacement(Node parent, Node newChild, Node oldChild) {
      if (!continuousValidity) {
         return;
      }
      if (validateReplacement(parent, newChild, oldChild) == 6) {
         throw new DOMException(DOMException.VALIDATION_ERR, "validity of \"" + parent + "\":" + " can not replace child" + " \"" + oldChild + "\"" + " with " + newChild);
      }

   }

   /**
    * Validates a clone of this document after appending the child there.
    * 
    * @param parent the parent
    * @param appendedChild the child that is appended
    * @return the validity of the clone after appending
    */
   short validateAppend(Node parent, Node appendedChild) {
      PSVIDocumentImplExt document = cloneDocument();
      Node parentClone = mapNodeToDocument(document, parent);
      Node appendedChildClone = mapNodeToDocument(document, appendedChild);
      if (appendedChildClone == null) {
         appendedChildClone = document.importNode(appendedChild, true);
      }
      parentClone.appendChild(appendedChildClone);
      return document.validateDocument();
   }

   /**
    * Throws DOMException if continuous validity checking is on and
    * validateAppend(parent, child) reports an invalid document.
    * 
    * @param parent the parent
    * @param child the child
    * @exception DOMException
    */
   void checkAppend(Node parent, Node child) {
      if (!continuousValidity) {
         return;
      }
      if (validateAppend(parent, child) == 6) {
         throw new DOMException(DOMException.VALIDATION_ERR, "validity of \"" + parent + "\":" + " can not append child" + " \"" + child + "\"");
      }
   }

   /**
    * @return the validity of the whole document.
    */
   short validateNodeValidity(Node node, short context) {
      // The node and context are ignored; the result is always the validity of the whole document.
      return validateDocument();
   }

   //
   // Helper classes
   //

   /**
    * Accepts nodes implementing <code>LinkStyle</code>.
    */
   static final class LinkStyleFilter implements NodeFilter {

      @Override
      public short acceptNode(Node node) {
         if (node instanceof LinkStyle) {
            return FILTER_ACCEPT;
         }
         return FILTER_REJECT;
      }

   }

   //
   // Helper classes
   //

   final class DocumentCSSStyleSheetListExt extends DocumentCSSStyleSheetList {

      /**
       * @param owner the owner document.
       */
      public DocumentCSSStyleSheetListExt(PSVIDocumentImplExt owner) {
         super(owner);
      }

      /**
       * @return <code>true</code>
       */
      @Override
      protected boolean acceptsTarget(EventTarget target) {
         // The document list accepts every event target.
         return true;
      }

   }

   protected class ExternalCSSStyleSheetList extends DocumentCSSStyleSheetList {

      /**
       * @param owner the owner document.
       */
      public ExternalCSSStyleSheetList(PSVIDocumentImplExt owner) {
         super(owner);
      }

      /**
       * @return <code>true</code> for style sheet processing instructions.
       */
      @Override
      protected boolean acceptsTarget(EventTarget target) {
         // Only style sheet processing instructions contribute to the external list.
         return target instanceof StyleSheetProcessingInstructionImpl;
      }

   }

}
