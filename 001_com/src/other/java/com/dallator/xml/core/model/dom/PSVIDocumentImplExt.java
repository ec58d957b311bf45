/*
 * Extends the Xerces PSVI document with CSS style sheet lists, extra mutation events, factories
 * that build extended node and event types, and optional continuous schema validity checking. The
 * style sheet list is built lazily. Its nested listener keeps it in step with style sheet nodes as
 * they are inserted into and removed from the tree. Each mutating child method first calls a check
 * method. When continuous checking is on, that method applies the same change to a fresh
 * validation clone and validates the clone. It throws before the real tree is touched if the
 * result is 6. Validation runs through normalizeDocument with this object installed as the error
 * handler, which sets the shared invalid flag.
 */
package com.dallator.xml.core.model.dom;

import com.dallator.apache.xerces.dom.DOMConfigurationImpl;
import com.dallator.apache.xerces.dom.DOMMessageFormatter;
import com.dallator.apache.xerces.dom.NodeImpl;
import com.dallator.apache.xerces.dom.PSVIDocumentImpl;
import com.dallator.apache.xerces.dom.events.MutationEventImpl;
import com.dallator.apache.xerces.util.XMLGrammarPoolImpl;
import com.dallator.apache.xerces.xni.grammars.XMLGrammarPool;
import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.dom.CSSStyleSheetListImpl;
import com.dallator.css.parser.CSSOMParser;
import com.dallator.util.Log;
import com.dallator.util.StringToolkit;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.IdMap;
import com.dallator.util.url.URLToolkit;
import com.dallator.xml.core.model.dom.events.CSSStyleChangedEvent;
import com.dallator.xml.core.model.dom.events.CaretEventImpl;
import com.dallator.xml.core.model.dom.events.KeyboardEventImpl;
import com.dallator.xml.core.model.dom.events.MouseEventImpl;
import com.dallator.xml.core.model.dom.events.MutationNameEventImpl;
import com.dallator.xml.core.model.dom.events.TextEventImpl;
import com.dallator.xml.core.model.dom.events.UIEventImpl;
import com.dallator.xml.core.model.dom.undo.DocumentUndo;
import com.dallator.xml.core.model.dom.undo.UndoableEditManager;
import com.dallator.xml.core.model.style.CSSStyledDocument;
import com.dallator.xml.core.model.style.StyledCSSConfiguration;
import com.dallator.xml.core.model.style.ViewCSSConfiguration;

import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.List;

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
import org.w3c.dom.b.b_2;
import org.w3c.dom.b.f;
import org.w3c.dom.e.d;
import org.w3c.dom.e.i;
import org.w3c.dom.e.r;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.stylesheets.LinkStyle;
import org.w3c.dom.stylesheets.StyleSheet;
import org.w3c.dom.stylesheets.StyleSheetList;
import org.w3c.dom.views.AbstractView;
import org.w3c.dom.views.DocumentView;

public class PSVIDocumentImplExt extends PSVIDocumentImpl implements r, DocumentView, b_2, DocumentUndo, DOMErrorHandler {

  static final long serialVersionUID = -3301682159713016513L;

  /**
   * Custom event types fired by removedNode and insertingNode, in addition to the standard DOM
   * mutation events.
   */
  public static final String DOM_NODE_IS_REMOVED             = "DOMNodeIsRemoved";
  public static final String DOM_NODE_IS_REMOVED_IN_DOCUMENT = "DOMNodeIsRemovedInDocument";
  public static final String DOM_NODE_TO_BE_INSERTED         = "DOMNodeToBeInserted";

  /**
   * Passed to the CSS parser as its error handler and exposed through getLog.
   */
  private final Log log = new Log();

  /**
   * Created on first use by getCSSOMParser unless a parser was injected through setCSSOMParser.
   */
  private CSSOMParser cssomParser;

  public PSVIDocumentImplExt() {
    super();
    initExtensions();
  }

  public PSVIDocumentImplExt(DocumentType doctype) {
    super(doctype);
    initExtensions();
  }

  /**
   * Runs from both constructors. The manager is created before the inline style and class list
   * extensions are registered with it. The undo and sequence managers both receive this document.
   */
  private final void initExtensions() {
    attributeExtensionManager = new AttributeExtensionManager(this);
    inlineStyleExtension      = new InlineStyleExtension(this);
    attributeExtensionManager.addExtension(inlineStyleExtension);
    classListExtension        = new ClassListExtension(this);
    attributeExtensionManager.addExtension(classListExtension);
    undoableEditManager       = new UndoableEditManager(this);
    sequenceManager           = new SequenceManager(this);
  }

  /**
   * ******************************************************************************************
   * CSS
   * ******************************************************************************************
   */

  // View CSS

  private CSSStyledDocument defaultView;

  /**
   * Returns whatever the default view computes for the element and pseudo-element; this class
   * keeps no separate override declarations.
   */
  public d getOverrideStyle(Element elt, String pseudoElt) {
    return ((i) getDefaultView()).getComputedStyle(elt, pseudoElt);
  }

  /**
   * Creates a CSSStyledDocument on the first call. After that call, setDefaultViewInstance can no
   * longer install a different view.
   */
  public AbstractView getDefaultView() {
    if (defaultView == null) {
      defaultView = new CSSStyledDocument(this);
    }
    return defaultView;
  }

  /**
   * Sets the default CSS view for this document. This method will <B>NOT</B>
   * override a view that is already set.
   * 
   * @param	view	view object to be set
   * 
   * @return		true if set, false otherwise
   */
  public boolean setDefaultViewInstance(CSSStyledDocument view) {
    // Returns false whenever getDefaultView has already run, because that call leaves defaultView
    // non-null.
    if (defaultView == null) {
      defaultView = view;
      return true;
    }
    else {
      return false;
    }
  }

  // Implementation

  public DOMImplementation getImplementation() {
    return PSVIDOMImplementationImplExt.getDOMImplementation();
  }

  /**
   * The URL stream handler is read only here, when the parser is first created. A later
   * setURLStreamHandler call does not reach a parser that already exists.
   */
  public CSSOMParser getCSSOMParser() {
    if (cssomParser == null) {
      cssomParser = new CSSOMParser();
      cssomParser.setUrlStreamHandler(urlStreamHandler);
      cssomParser.setErrorHandler(log);
    }
    return cssomParser;
  }

  public void setCSSOMParser(CSSOMParser cssomParser) {
    this.cssomParser = cssomParser;
  }

  /**
   * LinkStyle nodes waiting to have their sheets added. The document style sheet list consumes
   * them once in its init and then sets this field to null.
   */
  List linkStyleNodes;
  protected ViewCSSConfiguration cssConfiguration;

  public ViewCSSConfiguration getCSSConfiguration() {
    if (cssConfiguration == null) {
      cssConfiguration = new StyledCSSConfiguration();
    }
    return cssConfiguration;
  }

  /**
   * Null is ignored. The assertion expects a single call before the list is consumed, and the
   * nodes are copied into a new ArrayList.
   */
  public void setLinkStyleNodeList(List nodes) {
    if (nodes != null) {
      assert linkStyleNodes == null;
      linkStyleNodes = new ArrayList(nodes);
    }
  }

  /**
   * The anonymous list must override init. The inherited init calls getStyleSheets, and while this
   * constructor runs documentStyleSheets is still null, so the inherited version would recurse
   * into building another list.
   */
  public StyleSheetList getStyleSheets() {
    if (documentStyleSheets == null) {
      documentStyleSheets = new DocumentCSSStyleSheetList() {
        protected void init() {
          // Adds the sheet of each pending node. A node whose sheet is owned by no node is skipped
          // in addIfMember.
          if (linkStyleNodes != null) {
            int n = linkStyleNodes.size();
            if (n > 0) {
              Object next = null;
              for (int i = 0; i < n; i++) {
                addLinkStyleInternal((NodeImpl) linkStyleNodes.get(i));
              }
            }
            // Cleared so the pending nodes are only turned into sheets once.
            linkStyleNodes = null;
          }
        }

        // The document list accepts a sheet from any kind of owner node.
        protected boolean isMember(EventTarget tgt) {
          return true;
        }
      };
    }
    return documentStyleSheets;
  }

  private CSSStyleSheetListImpl documentStyleSheets;

  /**
   * Embedded sheets are not tracked; this always returns null.
   */
  public StyleSheetList getEmbeddedStyleSheets() {
    return null;
  }

  protected CSSStyleSheetListImpl externalSheets;

  /**
   * Building this list runs the inherited init, which copies the document list, building it first
   * if needed. Only sheets owned by stylesheet processing instructions are kept.
   */
  public StyleSheetList getExternalStyleSheets() {
    if (externalSheets == null) {
      externalSheets = new ExternalCSSStyleSheetList();
    }
    return externalSheets;
  }

  /**
   * Adds to the document list, creating that list first if needed. The external list is not
   * updated by this call.
   */
  public void addStyleSheet(StyleSheet sheet) {
    ((CSSStyleSheetListImpl) getStyleSheets()).add(sheet);
  }

  /**
   * Deletes from the last index down so the indices still to be visited stay valid while items are
   * removed. Does nothing if the list was never built.
   */
  public void removeAllStyleSheets() {
    if (documentStyleSheets == null) {
      return;
    }
    for (int i = documentStyleSheets.getLength() - 1; i >= 0; i--) {
      documentStyleSheets.delete(documentStyleSheets.item(i));
    }
  }

  public void removeStyleSheet(StyleSheet sheet) {
    if (documentStyleSheets != null) {
      documentStyleSheets.delete(sheet);
    }
  }

  /**
   * The name check runs only when errorChecking is on. An xml-stylesheet target yields the
   * processing instruction type that ExternalCSSStyleSheetList treats as a member.
   */
  public ProcessingInstruction createProcessingInstruction(String target, String data) throws DOMException {
    if (errorChecking && !isXMLName(target, isXml11())) {
      String msgID   = "INVALID_CHARACTER_ERR";
      String __class = DOMMessageFormatter.formatMessage("http://www.w3.org/dom/DOMTR", msgID, null);
      throw new DOMException(DOMException.INVALID_CHARACTER_ERR, __class);
    }
    // Looking for Style Sheet processing instructions
    if (target.equals("xml-stylesheet")) { return new StyleSheetProcessingInstructionImpl(this, target, data); }
    return super.createProcessingInstruction(target, data);
  }

  /**
   * The base work is done first. The extra event is dispatched on the parent, with the incoming
   * node as its related node, and only when at least one listener for that type is registered.
   */
  protected void insertingNode(NodeImpl parent, NodeImpl node, boolean replace) {
    super.insertingNode(parent, node, replace);
    // create an extended insert event for the parent node
    if (mutationEvents) {
      if (lcount.lookup(DOM_NODE_TO_BE_INSERTED).total > 0) {
        MutationEventImpl me = new MutationEventImpl();
        me.initMutationEvent(DOM_NODE_TO_BE_INSERTED, true, false, node, null, null, null, (short) 0);
        dispatchEvent(parent, me);
      }
    }
  }

  /**
   * The events fire before the base removal bookkeeping. The last argument of initMutationEvent
   * carries the previous sibling's index plus one, for example index 2 is sent as 3.
   */
  protected void removedNode(NodeImpl parent, Node node, Node prevSibling, boolean immutable) {
    if (mutationEvents) {
      if (lcount.lookup(DOM_NODE_IS_REMOVED).total > 0) {
        MutationEventImpl me = new MutationEventImpl();
        me.initMutationEvent(DOM_NODE_IS_REMOVED, true, false, node, null, null, null, (short) (DOMToolkit.indexOf(prevSibling) + 1));
        dispatchEvent(parent, me);
      }
      // This subtree dispatch is allowed because isSubtreeEventType below reports this type as a
      // subtree event.
      dispatchEventToSubtree((NodeImpl) parent, (NodeImpl) node, DOM_NODE_IS_REMOVED_IN_DOCUMENT);
    }
    super.removedNode(parent, node, prevSibling, immutable);
  }

  protected boolean isSubtreeEventType(String eventType) {
    if (eventType.equals(DOM_NODE_IS_REMOVED_IN_DOCUMENT)) { return true; }
    return super.isSubtreeEventType(eventType);
  }

  /**
   * Names are compared by reference first and then with StringToolkit.stringEquals. If neither the
   * name nor the namespace changed, no event is sent. Otherwise the event targets the new element
   * and carries the old element, old namespace and old name.
   */
  protected void renamedElement(String namespaceURI, String qualifiedName, Element oldElement, Element newElement) {
    if (mutationEvents) {
      String newQualifiedName = newElement.getNodeName();
      String newNamespaceURI  = newElement.getNamespaceURI();
      // Making sure we only send the event if the node name has changed
      assert qualifiedName != null;
      assert newQualifiedName != null;
      if (qualifiedName == newQualifiedName || StringToolkit.stringEquals(qualifiedName, newQualifiedName, false)) {
        if (namespaceURI == newNamespaceURI || StringToolkit.stringEquals(namespaceURI, newNamespaceURI, false)) {
          // no change: no event
          super.renamedElement(namespaceURI, qualifiedName, oldElement, newElement);
          return;
        }
      }
      if (lcount.lookup("DOMElementNameChanged").total > 0) {
        MutationNameEventImpl me = new MutationNameEventImpl();
        me.initMutationNameEvent("DOMElementNameChanged", true, false, oldElement, namespaceURI, qualifiedName);
        dispatchEvent((NodeImpl) newElement, me);
      }
    }
    super.renamedElement(namespaceURI, qualifiedName, oldElement, newElement);
  }

  /**
   * Works like renamedElement, but the event carries the new attribute node and is dispatched on
   * the element that owns it.
   */
  protected void renamedAttrNode(String namespaceURI, String qualifiedName, Attr oldNode, Attr newNode) {
    if (mutationEvents) {
      String newQualifiedName = newNode.getNodeName();
      String newNamespaceURI  = newNode.getNamespaceURI();
      // Making sure we only send the event if the node name has changed
      assert qualifiedName != null;
      assert newQualifiedName != null;
      if (qualifiedName == newQualifiedName || StringToolkit.stringEquals(qualifiedName, newQualifiedName, false)) {
        if (namespaceURI == newNamespaceURI || StringToolkit.stringEquals(namespaceURI, newNamespaceURI, false)) {
          // no change: no event
          super.renamedAttrNode(namespaceURI, qualifiedName, oldNode, newNode);
          return;
        }
      }
      if (lcount.lookup("DOMAttributeNameChanged").total > 0) {
        MutationNameEventImpl me = new MutationNameEventImpl();
        me.initMutationNameEvent("DOMAttributeNameChanged", true, false, newNode, namespaceURI, qualifiedName);
        dispatchEvent((NodeImpl) newNode.getOwnerElement(), me);
      }
    }
    super.renamedAttrNode(namespaceURI, qualifiedName, oldNode, newNode);
  }

  private AttributeExtensionManager attributeExtensionManager;
  private InlineStyleExtension      inlineStyleExtension;
  private ClassListExtension        classListExtension;
  private IdMap                     idMap;
  private UndoableEditManager       undoableEditManager;
  private SequenceManager           sequenceManager;

  /**
   * The three accessors below are package-private, so only classes in this package can reach the
   * attribute extensions.
   */
  final AttributeExtensionManager getAttributeExtensionManager() {
    return attributeExtensionManager;
  }

  final InlineStyleExtension getInlineStyleExtension() {
    return inlineStyleExtension;
  }

  final ClassListExtension getClassListExtension() {
    return classListExtension;
  }

  /**
   * Created on first request and kept for the document's lifetime.
   */
  public final IdMap getIdMap() {
    if (idMap == null) {
      idMap = new IdMap(this);
    }
    return idMap;
  }

  public UndoableEditManager getUndoableEditManager() {
    return undoableEditManager;
  }

  public SequenceManager getSequenceManager() {
    return sequenceManager;
  }

  public Log getLog() {
    return log;
  }

  /**
   * Keeps only sheets owned by StyleSheetProcessingInstructionImpl nodes, which are the
   * xml-stylesheet processing instructions built in createProcessingInstruction.
   */
  public class ExternalCSSStyleSheetList extends DocumentCSSStyleSheetList {

    protected ExternalCSSStyleSheetList() {
      super();
    }

    protected boolean isMember(EventTarget tgt) {
      return tgt instanceof StyleSheetProcessingInstructionImpl;
    }
  }

  /**
   * The constructor calls the overridable init. Field initializers of this class run before it, so
   * modifiedListener exists when init adds members. Subclasses decide which owner nodes count
   * through isMember.
   */
  public abstract class DocumentCSSStyleSheetList extends CSSStyleSheetListImpl {

    public DocumentCSSStyleSheetList() {
      init();
    }

    protected void init() {
      // Starts from the document list, so this default must not be used to build the document list
      // itself.
      CSSStyleSheetListImpl ss = (CSSStyleSheetListImpl) PSVIDocumentImplExt.this.getStyleSheets();
      for (int i = 0; i < ss.getLength(); i++) {
        addStyleSheetInternal((CSSStyleSheetImpl) ss.getItem(i));
      }
    }

    protected abstract boolean isMember(EventTarget tgt);

    protected void addStyleSheetInternal(StyleSheet sheet) {
      addIfMember(sheet, (NodeImpl) sheet.getOwnerNode());
    }

    protected void addLinkStyleInternal(NodeImpl node) {
      addIfMember(((LinkStyle) node).getSheet(), node);
    }

    /**
     * A sheet is added only if its owner node is non-null and passes isMember. That node is then
     * watched so its removal drops the sheet.
     */
    private final void addIfMember(StyleSheet sheet, NodeImpl node) {
      if (node != null && isMember(node)) {
        add(sheet);
        modifiedListener.listenForRemoval(node);
      }
    }

    /**
     * Each list has its own listener. Constructing it registers a capturing DOMNodeInserted
     * listener on the document, so this list sees every insertion into the tree.
     */
    final ExternalCSSStyleSheetElementModifiedListener modifiedListener = new ExternalCSSStyleSheetElementModifiedListener();

    class ExternalCSSStyleSheetElementModifiedListener implements EventListener {

      public ExternalCSSStyleSheetElementModifiedListener() {
        PSVIDocumentImplExt.this.addEventListener("DOMNodeInserted", this, true);
      }

      /**
       * Used once a node's sheet is in the list. It watches the node for removal and drops the
       * removed-from-document capture listener.
       */
      final void listenForRemoval(EventTarget tgt) {
        tgt.addEventListener("DOMNodeRemoved", this, false);
        tgt.removeEventListener("DOMNodeRemovedFromDocument", this, true);
      }

      /**
       * The reverse of listenForRemoval, used after the node's sheet has been deleted.
       */
      final void listenForInsertion(EventTarget tgt) {
        tgt.removeEventListener("DOMNodeRemoved", this, false);
        tgt.addEventListener("DOMNodeRemovedFromDocument", this, true);
      }

      /**
       * Acts only on LinkStyle members that have a non-null sheet. An insertion adds the sheet if
       * it is absent. Either removal type deletes the sheet and switches the node's listeners
       * back.
       */
      public void handleEvent(Event evt) {
        // Listen for Stylesheet element insertions and removals.
        EventTarget tgt = evt.getTarget();
        if (tgt instanceof LinkStyle && isMember(tgt)) {
          CSSStyleSheetImpl sheet = (CSSStyleSheetImpl) ((LinkStyle) evt.getTarget()).getSheet();
          if (sheet != null) {
            if ("DOMNodeInserted".equals(evt.getType())) {
              assert indexOf(sheet) < 0;
              if (indexOf(sheet) < 0) {
                add(sheet);
              }
              listenForRemoval(tgt);
            } else {
              assert "DOMNodeRemoved".equals(evt.getType()) || "DOMNodeRemovedFromDocument".equals(evt.getType());
              delete(sheet);
              listenForInsertion(tgt);
            }
          }
        }
      }
    }
  }

  /**
   * The can* methods below report the validation result of a change without making it. Each
   * mutator first calls the matching check method, which may throw, and only then delegates to the
   * base class.
   */
  public String getDefaultValue() {
    return getDefaultValueOf(this);
  }

  public DOMStringList getEnumeratedValues() {
    return getEnumeratedValuesOf(this);
  }

  public short canInsertBefore(Node newChild, Node refChild) {
    return validateInsertBefore(this, newChild, refChild);
  }

  public Node insertBefore(Node newChild, Node refChild) {
    checkInsertBefore(this, newChild, refChild);
    return super.insertBefore(newChild, refChild);
  }

  public short canRemoveChild(Node oldChild) {
    return validateRemoveChild(this, oldChild);
  }

  public Node removeChild(Node oldChild) {
    checkRemoveChild(this, oldChild);
    return super.removeChild(oldChild);
  }

  /**
   * Despite its name, this validates renaming newChild to the given namespace and qualified name.
   */
  public short canRemoveNode(Node newChild, String namespaceURI, String qname) {
    return validateRename(newChild, namespaceURI, qname);
  }

  public Node renameNode(Node newChild, String namespaceURI, String qname) {
    checkRename(newChild, namespaceURI, qname);
    return super.renameNode(newChild, namespaceURI, qname);
  }

  public short canReplaceChild(Node newChild, Node oldChild) {
    return validateReplaceChild(this, newChild, oldChild);
  }

  public Node replaceChild(Node newChild, Node oldChild) {
    checkReplaceChild(this, newChild, oldChild);
    return super.replaceChild(newChild, oldChild);
  }

  public short canAppendChild(Node newChild) {
    return validateAppendChild(this, newChild);
  }

  public Node appendChild(Node newChild) {
    checkAppendChild(this, newChild);
    return super.appendChild(newChild);
  }

  public short nodeValidity(short nodeType) {
    return validateNode(this, nodeType);
  }

  /**
   * ******************************************************************************************
   * URI / BaseURI
   * ******************************************************************************************
   */

  private URLStreamHandler urlStreamHandler;

  /**
   * Passed to the CSS parser only if the parser has not been created yet.
   */
  public void setURLStreamHandler(URLStreamHandler handler) {
    urlStreamHandler = handler;
  }

  public URLStreamHandler getURLStreamHandler() {
    return urlStreamHandler;
  }

  /**
   * ******************************************************************************************
   * DOM Method Overrides - XML uri handling
   * ******************************************************************************************
   */

  private String getDocumentNamespaceURI() {
    Element doc = getDocumentElement();
    return doc != null ? doc.getNamespaceURI() : null;
  }

  /**
   * A plain tag name is put in the document element's namespace, or in no namespace if there is no
   * document element yet.
   */
  public Element createElement(String tagName) throws DOMException {
    return createElementNS(getDocumentNamespaceURI(), tagName);
  }

  public Element createElementNS(String namespaceURI, String qualifiedName) throws DOMException {
    return new PSVIElementNSImplExt((PSVIDocumentImplExt) this, namespaceURI, qualifiedName);
  }

  public Element createElementNS(String namespaceURI, String qualifiedName, String localpartName) throws DOMException {
    return new PSVIElementNSImplExt((PSVIDocumentImplExt) this, namespaceURI, qualifiedName, localpartName);
  }

  public Text createTextNode(String data) {
    return new TextImplExt(this, data);
  }

  /**
   * Creates a namespaceless attribute of the extended type.
   */
  public Attr createAttribute(String name) throws DOMException {
    return createAttributeNS(null, name);
  }

  public Attr createAttributeNS(String namespaceURI, String qualifiedName) throws DOMException {
    return new PSVIAttrNSImplExt((PSVIDocumentImplExt) this, namespaceURI, qualifiedName);
  }

  public Attr createAttributeNS(String namespaceURI, String qualifiedName, String localpartName) throws DOMException {
    return new PSVIAttrNSImplExt((PSVIDocumentImplExt) this, namespaceURI, qualifiedName, localpartName);
  }

  /**
   * The type checks run in this order and the first match returns. Unmatched modules fall back to
   * the base implementation.
   */
  public Event createEvent(String eventModule) throws DOMException {
    if (CSSStyleChangedEvent.isEventTypeIdentifier(eventModule)) {
      return new CSSStyleChangedEvent();
    } else if (MouseEventImpl.isEventTypeIdentifier(eventModule)) {
      return new MouseEventImpl();
    } else if (KeyboardEventImpl.isEventTypeIdentifier(eventModule)) {
      return new KeyboardEventImpl();
    } else if (TextEventImpl.isEventTypeIdentifier(eventModule)) {
      return new TextEventImpl();
    } else if (MutationNameEventImpl.isEventTypeIdentifier(eventModule)) {
      return new MutationNameEventImpl();
    } else if (CaretEventImpl.isEventTypeIdentifier(eventModule)) {
      return new CaretEventImpl();
    } else if (UIEventImpl.isEventTypeIdentifier(eventModule)) {
      return new UIEventImpl();
    }
    return super.createEvent(eventModule);
  }

  /**
   * Returns Node base URI: the override base URI if valid, else the document base URI.
   */
  public String getBaseURI() {
    // The override base URI wins if URLToolkit accepts it. Otherwise the validated document URI is
    // used, and null results when neither is usable.
    String uri = URLToolkit.getValidURIString(getOverrideBaseURI());
    if (uri != null) { return uri; }
    uri = getDocumentBaseURI();
    if (uri != null) { return uri; }
    return null;
  }

  /**
   * Returns the Document base URI.
   */
  public String getDocumentBaseURI() {
    return URLToolkit.getValidURIString(getDocumentURI());
  }

  /**
   * Stored as given; it is only checked for validity when read in getBaseURI.
   */
  private String overrideBaseURI;

  public void setOverrideBaseURI(String baseURI) {
    overrideBaseURI = baseURI;
  }

  public String getOverrideBaseURI() {
    return overrideBaseURI;
  }

  /**
   * ******************************************************************************************
   * DOM Method Overrides - Implementation specific
   * ******************************************************************************************
   */

  boolean isXml11() {
    // Only the exact version string "1.1" counts. A null version means XML 1.0 rules for the name
    // check.
    return version != null ? version.equals("1.1") : false;
  }

  /**
   * When true, every check* method validates a clone before the real mutation is made.
   */
  private boolean continuousValidityChecking;

  public boolean getContinuousValidityChecking() {
    return continuousValidityChecking;
  }

  // @throws invalid DOM if changing from false to true and the document is invalid
  public void setContinuousValidityChecking(boolean b) throws DOMException, f {
    // Turning checking on first validates the live document and refuses if it is invalid. Turning
    // it off skips validation.
    if (b && validateDocument() == 6) { throw new DOMException(DOMException.VALIDATION_ERR, "continuous validity checking set to true while document is invalid"); }
    continuousValidityChecking = b;
  }

  /**
   * Always returns null; no element names are listed.
   */
  public NameList getDefinedElements(String namespace) {
    return null;
  }

  private DOMConfigurationImpl domConfig;

  // load DOMConfiguration
  private void initDomConfig() {
    // Turns on schema validation with PSVI and routes errors to handleError. A grammar pool is
    // installed only if the configuration has none.
    domConfig = (DOMConfigurationImpl) getDomConfig();
    domConfig.setParameter("validate", Boolean.TRUE);
    domConfig.setParameter("schema-type", "http://www.w3.org/2001/XMLSchema");
    domConfig.setParameter("error-handler", this);
    domConfig.setParameter("psvi", Boolean.TRUE);
    XMLGrammarPool grammarPool = (XMLGrammarPool) domConfig.getProperty("http://apache.org/xml/properties/internal/grammar-pool");
    if (grammarPool == null) {
      grammarPool = new XMLGrammarPoolImpl();
      domConfig.setProperty("http://apache.org/xml/properties/internal/grammar-pool", grammarPool);
    }
  }

  /**
   * Reset by validateDocument and set by handleError while normalizeDocument runs.
   */
  private boolean invalid;

  /**
   * The configuration is set up on first use. Because normalizeDocument also normalizes the tree
   * it runs on, the check methods call this on clones. Returns 6 if any error or fatal error was
   * reported and 5 otherwise.
   */
  public short validateDocument() {
    if (domConfig == null) {
      initDomConfig();
    }
    invalid = false;
    // validation is done by normalizeDocument()
    normalizeDocument();
    return (invalid ? (short) 6 : (short) 5);
  }

  // DOMErrorHandler

  public boolean handleError(DOMError error) {
    // Warnings do not mark the document invalid. Returning true lets processing continue, so a
    // single run can report several errors.
    if (error.getSeverity() != DOMError.SEVERITY_WARNING) {
      invalid = true;
    }
    return true;
  }

  /**
   * After initDomConfig this returns the document itself. It returns null if the parameter holds
   * something other than a DOMErrorHandler.
   */
  public DOMErrorHandler getErrorHandler() {
    DOMConfiguration config = getDomConfig();
    if (config != null) {
      Object value = config.getParameter("error-handler");
      if (value instanceof DOMErrorHandler) { return (DOMErrorHandler) value; }
    }
    return null;
  }

  /**
   * Copies the tree and document URI into doc. In validation mode, user data handlers, the
   * mutationEvents flag and style sheets are skipped, since the clone is only validated. A deep
   * normal copy maps each sheet's owner node into the copy and queues the LinkStyle ones for the
   * copy's style sheet list.
   */
  PSVIDocumentImplExt copyInto(PSVIDocumentImplExt doc, boolean deep, boolean validation) {
    doc.fDocumentURI = fDocumentURI;
    if (!validation) {
      callUserDataHandlers(this, doc, UserDataHandler.NODE_CLONED);
    }
    super.cloneNode(doc, deep);
    if (!validation) {
      doc.mutationEvents = mutationEvents;
      if (deep) {
        // Building this list as a side effect also builds the source document's own list if it did
        // not exist yet.
        CSSStyleSheetListImpl sheets = (CSSStyleSheetListImpl) getStyleSheets();
        if (sheets != null) {
          int    n      = sheets.getLength();
          if (n > 0) {
            int i = 0;
            do {
              // Owner nodes that are not LinkStyle in the copy, including sheets with no owner,
              // are not carried over.
              Node saveNode = findCorresponding(doc, ((CSSStyleSheetImpl)sheets.item(i)).getOwnerNode());
              if (saveNode instanceof LinkStyle) {
                if (doc.linkStyleNodes == null) {
                  doc.linkStyleNodes = new ArrayList();
                }
                doc.linkStyleNodes.add(saveNode);
              }
            } while (++i < n);
          }
          // Consumes the queued linkStyleNodes so the copy's list holds sheets owned by the copied
          // nodes.
          doc.getStyleSheets(); // Populate the StyleSheetList
        }
      }
    }
    return doc;
  }

  /**
   * A deep copy in validation mode, used only by the validate* methods.
   */
  PSVIDocumentImplExt createValidationClone() { // note: not overriding 'public Node Node.cloneNode(boolean)'
    final PSVIDocumentImplExt docClone = new PSVIDocumentImplExt();
    copyInto(docClone, true, true);
    return docClone;
  }

  /**
   * Always returns a PSVIDocumentImplExt, deep or shallow, built through copyInto in normal mode.
   */
  public Node cloneNode(boolean deep) {
    final PSVIDocumentImplExt docClone = new PSVIDocumentImplExt();
    cloneNode(docClone, deep);
    return docClone;
  }

  protected void cloneNode(PSVIDocumentImplExt copy, boolean deep) {
    copyInto(copy, deep, false);
  }

  // Finds the node in doc at the same position as n in this document
  Node findCorresponding(Document doc, Node n) {
    // Maps the parent first, then walks the two sibling lists in lockstep. For example, if n is
    // its parent's third child, the third child of the mapped parent is returned. Attributes are
    // found on the mapped owner element by namespace and local name. It relies on doc having the
    // same tree shape, which holds for the fresh clones it is called with. A detached node gives
    // null because its null parent maps to null.
    if (n == null) { return null; }
    if (n == this) { return doc; }
    if (n.getNodeType() == n.ATTRIBUTE_NODE) {
      return findCorresponding(doc, ((Attr) n).getOwnerElement()).getAttributes().getNamedItemNS(n.getNamespaceURI(), n.getLocalName());
    }
    Node p = findCorresponding(doc, n.getParentNode());
    if (p == null) { return null; }
    Node m      = p.getFirstChild();
    Node runner = n.getParentNode().getFirstChild();
    while (runner != null && runner != n) {
      m      = m.getNextSibling();
      runner = runner.getNextSibling();
    }
    return m;
  }

  /**
   * A node with no counterpart in the clone, such as one not yet in the tree, is added as a deep
   * import. A node already in the tree is found in the clone and moved there, mirroring the real
   * move.
   */
  private Node findOrImport(PSVIDocumentImplExt doc, Node n) {
    Node m = findCorresponding(doc, n);
    return (m == null && n != null) ? doc.importNode(n, true) : m;
  }

  String getDefaultValueOf(Node refNode) {
    return null;
  }

  DOMStringList getEnumeratedValuesOf(Node refNode) {
    return null;
  }

  /**
   * Here refChild is the node receiving the child and refChildRef is the reference sibling. The
   * insertion is replayed on a validation clone, so this document is not changed.
   */
  short validateInsertBefore(Node refChild, Node newChild, Node refChildRef) {
    PSVIDocumentImplExt doc = createValidationClone();
    findCorresponding(doc, refChild).insertBefore(findOrImport(doc, newChild), findCorresponding(doc, refChildRef));
    return doc.validateDocument();
  }

  /**
   * Does nothing while continuous checking is off. It throws VALIDATION_ERR only when the clone
   * validates as 6, before the real insertion happens.
   */
  void checkInsertBefore(Node refChild, Node newChild, Node refChildRef) {
    if (continuousValidityChecking) {
      int result = validateInsertBefore(refChild, newChild, refChildRef);
      if (result == 6) { throw new DOMException(DOMException.VALIDATION_ERR, "validity of \"" + refChild + "\":" + " can not insert node \"" + newChild + '"' + " before node " + refChildRef); }
    }
  }

  /**
   * The child is located in the clone by position, so it must currently be in this document's
   * tree.
   */
  short validateRemoveChild(Node refChild, Node childToRemove) {
    PSVIDocumentImplExt doc = createValidationClone();
    findCorresponding(doc, refChild).removeChild(findCorresponding(doc, childToRemove));
    return doc.validateDocument();
  }

  void checkRemoveChild(Node refChild, Node childToRemove) {
    if (continuousValidityChecking) {
      int result = validateRemoveChild(refChild, childToRemove);
      if (result == 6) { throw new DOMException(DOMException.VALIDATION_ERR, "validity of \"" + refChild + "\":" + " can not remove child \"" + childToRemove + '"'); }
    }
  }

  /**
   * Renames the mapped or imported copy inside the clone and validates the clone.
   */
  private short validateRename(Node refChild, String newNamespaceURI, String newQualifiedName) {
    PSVIDocumentImplExt doc = createValidationClone();
    doc.renameNode(findOrImport(doc, refChild), newNamespaceURI, newQualifiedName);
    return doc.validateDocument();
  }

  private void checkRename(Node refChild, String newNamespaceURI, String newQualifiedName) {
    if (continuousValidityChecking) {
      int result = validateRename(refChild, newNamespaceURI, newQualifiedName);
      if (result == 6) { throw new DOMException(DOMException.VALIDATION_ERR, "validity of \"" + refChild + "\":" + " can not rename node to \"" + newNamespaceURI + ':' + newQualifiedName + '"'); }
    }
  }

  /**
   * Replays the replacement on a clone. The new child is found or imported, and the old child is
   * found by position.
   */
  short validateReplaceChild(Node refChild, Node newChild, Node oldChild) {
    PSVIDocumentImplExt doc = createValidationClone();
    findCorresponding(doc, refChild).replaceChild(findOrImport(doc, newChild), findCorresponding(doc, oldChild));
    return doc.validateDocument();
  }

  void checkReplaceChild(Node refChild, Node newChild, Node oldChild) {
    if (continuousValidityChecking) {
      int result = validateReplaceChild(refChild, newChild, oldChild);
      if (result == 6) { throw new DOMException(DOMException.VALIDATION_ERR, "validity of \"" + refChild + "\":" + " can not replace child \"" + oldChild + "\"" + " with " + newChild); }
    }
  }

  /**
   * Appends the found or imported copy to the mapped parent in a clone and then validates the
   * clone.
   */
  short validateAppendChild(Node refChild, Node newChild) {
    PSVIDocumentImplExt doc = createValidationClone();
    findCorresponding(doc, refChild).appendChild(findOrImport(doc, newChild));
    return doc.validateDocument();
  }

  void checkAppendChild(Node refChild, Node newChild) {
    if (continuousValidityChecking) {
      int result = validateAppendChild(refChild, newChild);
      if (result == 6) { throw new DOMException(DOMException.VALIDATION_ERR, "validity of \"" + refChild + "\":" + " can not append child \"" + newChild + "\""); }
    }
  }

  /**
   * The node type is ignored. This validates the live document as it stands, which also normalizes
   * it.
   */
  short validateNode(Node refChild, short type) {
    return validateDocument();
  }

}
