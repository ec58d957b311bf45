/*
 * Document node that extends the PSVI document with CSS style sheet lists, a lazily built CSS
 * parser, project-specific node, event and range factories, extra mutation events,
 * mutation-observer records and optional continuous schema validity checking. The child edits
 * insertBefore, removeChild and replaceChild first call a check method. When continuous validity
 * is on, that method applies the same edit to a deep validation copy and throws if validating the
 * copy reports errors. The edit then suppresses observers, builds a mutation record, fires the
 * insert or remove hook around the library call, restores the suppression flag and queues the
 * record. Validation runs normalizeDocument with this document as the DOM error handler, which
 * sets a shared invalid flag.
 */
package com.dallator.xml.core.model.dom;

import com.dallator.apache.xerces.dom.DOMConfigurationImpl;
import com.dallator.apache.xerces.dom.DOMMessageFormatter;
import com.dallator.apache.xerces.dom.NodeImpl;
import com.dallator.apache.xerces.dom.PSVIDocumentImpl;
import com.dallator.apache.xerces.dom.events.EventImpl;
import com.dallator.apache.xerces.util.XMLGrammarPoolImpl;
import com.dallator.apache.xerces.xni.grammars.XMLGrammarPool;
import com.dallator.css.dom2.CssFeatureManager;
import com.dallator.css.dom2.ValidationContext;
import com.dallator.css.properties.CssPropertyValidator.ValidationMode;
import com.dallator.css.dom.CSSStyleSheetListImpl;
import com.dallator.css.parser.CssParser;
import com.dallator.css.dom.support.ListenerUtil;
import com.dallator.util.Log;
import com.dallator.util.dom.ElementCollection;
import com.dallator.util.dom.NodeUtils;
import com.dallator.util.dom.IdIndex;
import com.dallator.util.dom.DomUtils;
import com.dallator.util.TextUtils;
import com.dallator.util.url.UrlUtils;
import com.dallator.w3c.dom.css.CSSStyleDeclaration;
import com.dallator.w3c.dom.css.DocumentCSS;
import com.dallator.w3c.dom.css.ViewCSS;
import com.dallator.w3c.dom.stylesheets.LinkStyle;
import com.dallator.w3c.dom.stylesheets.StyleSheet;
import com.dallator.w3c.dom.stylesheets.StyleSheetList;
import com.dallator.w3c.dom.validation.DocumentEditVAL;
import com.dallator.w3c.dom.validation.ExceptionVAL;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;
import com.dallator.xml.core.bom.script.annotations.KeepMethodInJs;
import com.dallator.xml.core.javascript.dom.ProtoDocument;
import com.dallator.xml.core.model.style.CssAttributeHandler;
import com.dallator.xml.core.model.style.CssAttributeConfig;
import com.dallator.xml.core.model.style.CSSStyledDocument;
import com.dallator.xml.core.model.dom.events.CSSStyleChangedEvent;
import com.dallator.xml.core.model.dom.events.EventImplExt;
import com.dallator.xml.core.model.dom.events.KeyboardEventImpl;
import com.dallator.xml.core.model.dom.events.MouseEventImpl;
import com.dallator.xml.core.model.dom.events.MutationEventImpl;
import com.dallator.xml.core.model.dom.events.MutationNameEventImpl;
import com.dallator.xml.core.model.dom.events.TextEventImpl;
import com.dallator.xml.core.model.dom.events.UIEventImpl;
import com.dallator.xml.core.model.dom.html.util.Quirks;
import com.dallator.xml.core.model.dom.mutationobserver.MutationData;
import com.dallator.xml.core.model.dom.mutationobserver.MutationObservable;
import com.dallator.xml.core.model.dom.mutationobserver.MutationObserverManager;
import com.dallator.xml.core.model.dom.mutationobserver.RegisteredObserverContainer;
import com.dallator.xml.core.model.dom.undo.UndoableEditManagerProvider;
import com.dallator.xml.core.model.dom.undo.UndoableEditManager;

import java.net.URLStreamHandler;
import java.util.Enumeration;

import org.w3c.dom.Attr;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.DOMStringList;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NameList;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.w3c.dom.UserDataHandler;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.MutationEvent;
import org.w3c.dom.ranges.Range;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.views.AbstractView;
import org.w3c.dom.views.DocumentView;

/**
 * <tt>{@link PSVIDocumentImpl}</tt> implementation with mutation extensions.
 */
public class PSVIDocumentImplExt extends PSVIDocumentImpl implements DocumentCSS, DocumentView, DocumentEditVAL, UndoableEditManagerProvider, ValidationContext,ProtoDocument,ListenerUtil.ListenerTarget,MutationObservable, DOMErrorHandler
{
  //
  // Constants
  //

  /** Serialization. */
  static final long serialVersionUID = -3301682159713016513L;

  // Mutation event types.
  
  /** <tt>DOMNodeIsRemoved</tt> mutation event. */
  public static final String DOM_NODE_IS_REMOVED = "DOMNodeIsRemoved";
  
  /** <tt>DOMNodeIsRemovedInDocument</tt> mutation event. */
  public static final String DOM_NODE_IS_REMOVED_IN_DOCUMENT = "DOMNodeIsRemovedInDocument";
  
  /**
   * Event type dispatched by insertingNode to the parent before a child is inserted, with the
   * inserted node as the related node.
   */
  public static final String DOM_NODE_TO_BE_INSERTED = "DOMNodeToBeInserted";

  /**
   * Node filter for elementCollection: it accepts exactly the nodes that implement LinkStyle and
   * rejects all others.
   */
  static final class LinkStyleFilter implements NodeFilter
  {
    @Override
	public short acceptNode(Node node)
    {
      if( node instanceof LinkStyle )
      {
        return FILTER_ACCEPT;
      }
      else
      {
        return FILTER_REJECT;
      }
    } // acceptNode(Node):short
  }

  /**
   * One stateless filter instance is shared by every document, because acceptNode reads nothing
   * but its argument.
   */
  private static final LinkStyleFilter linkStyleFilter = new LinkStyleFilter();  

  /** CSSOM Event types. */
  private static final String[] eventTypeNames = {
      "beforeunloadevent", 
      "compositionevent", 
      "customevent",      
      "devicemotionevent", 
      "deviceorientationevent", 
      "dragevent", 
      "focusevent", 
      "hashchangeevent", 
      "htmlevents",
      "messageevent",
      "storageevent",
      "svgevents",
      "touchevent"
  };

  /**
   * Cached CSS parser built by getCSSOMParser. setURLStreamHandler and setCssValidationMode set it
   * back to null when their value changes, so the next getter call builds a parser with the new
   * settings.
   */
  private CssParser cssomParser;
  /**
   * Styled-document companion. It is set from outside through setCSSStyledDocument and stays null
   * until then.
   */
  private CSSStyledDocument cssStyledDocument = null;

  //
  // Data
  //

  /** The list of style sheets. */
  private CSSStyleSheetListImpl styleSheets;

  /**
   * External style sheet list, created on first call to getExternalStyleSheets. It reacts only to
   * events whose target is a style sheet processing instruction.
   */
  protected CSSStyleSheetListImpl externalStyleSheets;

  /**
   * View returned by getDefaultView. getOverrideStyle uses it only when it also implements
   * ViewCSS.
   */
  private AbstractView defaultView;

  /**
   * Element collection rooted at this document and filtered to LinkStyle nodes. It is set up by
   * initHelpers.
   */
  ElementCollection elementCollection;

  /**
   * CSS attribute configuration. getCSSConfiguration fills it with a CssAttributeConfig on first
   * use when nothing has been assigned.
   */
  protected CssAttributeHandler cssConfiguration;

  //
  // DOM L3
  //

  private DOMConfigurationImpl domConfig;

  /** XML Base URI. */
  private String overrideBaseURI;;

  /**
   * Result flag of the current validation run: validateDocument clears it, and handleError sets it
   * for any error that is not a warning.
   */
  private boolean documentInvalid;

  /**
   * When true, every check method validates a copy of the document with the edit applied before
   * the real edit runs. It can only be switched on while validateDocument reports the document as
   * valid.
   */
  private boolean continuousValidity;

  /**
   * ID index, created on first call to getIdMap.
   */
  private IdIndex idMap;

  private UndoableEditManager undoableEditManager;

  /** Sequence manager of this document. */ 
  private SequenceManager sequenceManager;

  /**
   * Stream handler handed to the CSS parser when the parser is built.
   */
  private URLStreamHandler urlStreamHandler;

  /**
   * Validation mode given to the CSS parser when it is built. Changing it to a different value
   * discards the cached parser.
   */
  private ValidationMode cssValidationMode = ValidationMode.defaultMode;

  /**
   * Mode kept for CSS support queries. This class only stores it and returns it.
   */
  private ValidationMode cssSupportQueryMode = ValidationMode.fallbackMode;

  /**
   * Quirks object bound to this document. coversClass reads it to decide whether class names are
   * compared case-sensitively.
   */
  private final Quirks quirks = new Quirks( this );

  /**
   * Read only when the CSS parser or the external style sheet list is created. Changing it later
   * does not reach a parser or list that already exists.
   */
  private boolean sourceInfoEnabled = false;

  /**
   * Passed to the CSS parser when it is built. setCssFeatureManager does not discard a parser that
   * already exists.
   */
  private CssFeatureManager cssFeatureManager = null;

  /**
   * Log shared with the CSS parser built by getCSSOMParser.
   */
  private final Log log = new Log();

  //
  // Constructors
  //

  /**
   * Default constructor.
   */
  public PSVIDocumentImplExt()
  {
    // Field initializers such as quirks and implementation have already run at this point, so
    // initHelpers only adds the managers and the element collection.
    initHelpers();
  }

  /**
   * Constructor.
   */
  public PSVIDocumentImplExt( DocumentType type)
  {
    // The document type is passed to the library constructor before the helpers are created.
    super( type );
    initHelpers();
  }

  //
  // Private methods
  //

  private final void initHelpers()
  {
    // Both managers receive this document at construction, so they exist for the whole life of the
    // document and their getters never return null.
    undoableEditManager = new UndoableEditManager( this );
    sequenceManager = new SequenceManager( this );
    
    //
    // Element collection
    //

    elementCollection = new ElementCollection();
    // The filter is set before the root, so the collection is limited to LinkStyle nodes from the
    // moment it is bound to the document.
    elementCollection.setElementFilter( linkStyleFilter );
    elementCollection.setRoot( this );
  }

  /**
   * Returns the computed style from the default view, not a separate override declaration. The
   * result is null when no view is set or the view does not implement ViewCSS.
   */
  @Override
  public CSSStyleDeclaration getOverrideStyle( Element element, String pseudoElement )
  {
    final AbstractView defaultView = getDefaultView();
    if( defaultView instanceof ViewCSS )
    {
      return (( ViewCSS )defaultView).getComputedStyle( element, pseudoElement );
    }
    return null;
  }

  //
  // DocumentView methods
  //

  /**
   * Returns the default view for this document or null if none is available.
   */
  @Override
  public AbstractView getDefaultView()
  {
    return defaultView;
  }

  /**
   * Sets the default view for this document.
   */
  @HideFromJs
  public void setDefaultView( AbstractView defaultView )
  {
    this.defaultView = defaultView;
  }

  //
  // Document methods
  //

  /** Returns the DOM implementation of this document. */
  @Override
  public DOMImplementation getImplementation()
  {
    return implementation;
  }
  
  /**
   * DOM implementation created once per document and bound to it. getImplementation returns this
   * same instance every time.
   */
  private final PSVIDOMImplementationImplExt implementation = new PSVIDOMImplementationImplExt(this);


  //
  // Public methods
  //

  public CssParser getCSSOMParser()
  {
    // Builds the parser on first use from the current validation mode, stream handler, log,
    // source-info flag and feature manager. Later calls return the cached instance until one of
    // the resetting setters clears it.
    if(cssomParser == null)
    {
      cssomParser = new CssParser();
      cssomParser.setValidationMode( cssValidationMode );
      cssomParser.setURLStreamHandler( urlStreamHandler );
      cssomParser.setEncodingHelper( new EncodingHelper() );
      cssomParser.setLog( log );
      cssomParser.setSourceInfoEnabled( isSourceInfoEnabled() );
      cssomParser.setCssFeatureManager( cssFeatureManager );
    }
    return cssomParser;
  }

  /**
   * An injected parser is kept only until setURLStreamHandler or setCssValidationMode changes its
   * value, which sets the field back to null.
   */
  public void setCSSOMParser( CssParser cssomParser )
  {
    this.cssomParser = cssomParser;
  }

  @HideFromJs
  public CssAttributeHandler getCSSConfiguration()
  {
    // Lazy default, so the getter never returns null.
    if (cssConfiguration == null)
    {
      cssConfiguration = new CssAttributeConfig();
    }
    return cssConfiguration;
  }

  @Override
  @HideFromJs
  public CSSStyledDocument getCSSStyledDocument()
  {
    return cssStyledDocument;
  }

  @HideFromJs
  public void setCSSStyledDocument( CSSStyledDocument cssStyledDocument )
  {
    this.cssStyledDocument = cssStyledDocument;
  }

  /**
   * Retrieve the list of style sheets of this document. List may be empty but
   * not null.
   *
   */
  @Override
  public StyleSheetList getStyleSheets()
  {
    // Created on first call and kept afterwards, so the list may be empty but is never null.
    if (styleSheets == null)
    {
      styleSheets = new DocumentCSSStyleSheetListExt(this);
    }

    return styleSheets;
  }

  public StyleSheetList getEmbeddedStyleSheets()
  {
    return null;
  }


  public StyleSheetList getExternalStyleSheets()
  {
    // Created once. The source-info flag is copied into it at creation time only.
    if( externalStyleSheets == null )
    {
      externalStyleSheets = new ExternalCSSStyleSheetList( this );

      //
      // set the source info flag
      //

      externalStyleSheets.setSourceInfoEnabled( isSourceInfoEnabled() );
    }

    return externalStyleSheets;
  }

  /**
   * Goes through getStyleSheets, so the list is created if this is the first style sheet.
   */
  public void addStyleSheet( StyleSheet styleSheet )
  {
    (( CSSStyleSheetListImpl )getStyleSheets()).add( styleSheet );
  }

  /**
   * Does nothing when the style sheet list was never created.
   */
  public void removeAllStyleSheets()
  {
    if( styleSheets == null )
    {
      return;
    }
    int l = styleSheets.getLength();
    // Deletes from the last index down, so each deletion leaves the indexes still to be visited
    // unchanged. For a length of 3, items 2, 1 and 0 are deleted in that order.
    for (int i = l - 1; i >= 0; i--)
    {
      styleSheets.delete(styleSheets.item(i));
    }
  }

  /**
   * Does nothing when the list was never created.
   */
  public void removeStyleSheet( StyleSheet styleSheet )
  {
    if( styleSheets != null )
    {
      styleSheets.delete( styleSheet );
    }
  }

  // DOM Level 1

  @Override
  public ProcessingInstruction createProcessingInstruction(String target, String data) throws DOMException
  {
    // With error checking on, the target must be an XML name. XML 1.1 name rules apply when the
    // document's XML version is "1.1".
    if(errorChecking && ! isXMLName(target,getXmlVersion().equals("1.1")))
    {
      final String msg = DOMMessageFormatter.formatMessage("http://www.w3.org/dom/DOMTR", "INVALID_CHARACTER_ERR", null);
      throw new DOMException(DOMException.INVALID_CHARACTER_ERR,msg);
    }

    // An xml-stylesheet target produces a StyleSheetProcessingInstructionImpl, the only kind of
    // target ExternalCSSStyleSheetList accepts. Every other target goes to the library.
    return
        target.equals("xml-stylesheet") ?
           new StyleSheetProcessingInstructionImpl( this, target, data ) :
          super.createProcessingInstruction( target, data );
  }

  /**
   * Dispatches a DOMNodeToBeInserted event to the current node.
   */
  protected void insertingNode( NodeImpl currentNode, NodeImpl insertedNode, boolean replace )
  {
    // The event is only created when mutation events are on. It fires before the node is inserted.
    if( mutationEvents )
    {
      // The event bubbles and cannot be cancelled. The inserted node is its related node, and the
      // replace flag is not used here.
      final MutationEvent me = ( MutationEvent )newMutationEvent();
      me.initMutationEvent( DOM_NODE_TO_BE_INSERTED, true, false, insertedNode, null, null, null, ( short )0 );
      dispatchEvent( currentNode, me );
    }
  } // insertingNode(NodeImpl,NodeImpl,boolean)

  /**
   * Dispatches a DOMNodeIsRemoved event to the current node and
   * a DOMNodeIsRemovedInDocument event to the subtree of the removed node.
   */
  protected void removedNode( NodeImpl currentNode, Node oldChild, Node parentNode, boolean replace )
  {
    // With mutation events off, neither the removal event nor the subtree event is created.
    if( mutationEvents )
    {
      {
        final MutationEvent me = ( MutationEvent )newMutationEvent();
        // The last argument is one more than NodeUtils.getIndex of the third parameter, the node
        // that followed the removed child (see fireRemovedNode): the child's former index plus 1,
        // or 0 when it was the last child. It is cast to short, so values above Short.MAX_VALUE
        // wrap around.
        me.initMutationEvent( DOM_NODE_IS_REMOVED, true, false, oldChild, null, null, null, ( short )( NodeUtils.getIndex( parentNode ) + 1 ) );
        dispatchEvent( currentNode, me );
      }

      // Send a DOMNodeIsRemovedInDocument event to the whole subtree of the removed node.
      final MutationEvent removedInDocument = ( MutationEvent )newMutationEvent();
      // This event does not bubble. dispatchEventToSubtree delivers it to the removed node and its
      // descendants.
      removedInDocument.initMutationEvent( DOM_NODE_IS_REMOVED_IN_DOCUMENT, false, false, null, null, null, null, ( short )0 );
      dispatchEventToSubtree( oldChild, removedInDocument );
    }
  } // removedNode(NodeImpl,Node,Node,boolean)

  /**
   * <tt>DOMNodeIsRemovedInDocument</tt> must be sent for subtrees.
   */
  protected boolean isSubtreeEventType( String type )
  {
    // dispatchEventToSubtree delivers DOMNodeIsRemovedInDocument to every node of the subtree.
    return type.equals( DOM_NODE_IS_REMOVED_IN_DOCUMENT );
  }

  /**
   * Dispatches DOMElementNameChanged to the new element when its name or namespace differs from
   * the old one. It is called from renameNode with the old values read before the rename.
   */
  protected void renamedElement( String oldNamespaceURI, String oldLocalName, Element oldElement, Element newElement )
  {
    if(mutationEvents)
    {
      // compare with new element
      final String newLocalName = newElement.getNodeName();
      final String newNamespaceURI = newElement.getNamespaceURI();
      // Reference equality is tested first, so two nulls count as equal without a string
      // comparison. For example, an old name "a" and a new name "b" give a rename of true.
      final boolean rename = (oldLocalName != newLocalName && ! TextUtils.stringsEqual(oldLocalName,newLocalName,false)) ||
                             (oldNamespaceURI != newNamespaceURI && ! TextUtils.stringsEqual(oldNamespaceURI,newNamespaceURI,false));
      if (rename) {
        MutationNameEventImpl mne = new MutationNameEventImpl();
        mne.initMutationNameEvent("DOMElementNameChanged",
            true, false, oldElement, oldNamespaceURI, oldLocalName);
        // The old element is passed as the related node, together with the old namespace and name,
        // so listeners can compare before and after.
        dispatchEvent( ( NodeImpl )newElement, mne );
      }
    }
  } // renamedElement(String,String,Element,Element)

  /**
   * Dispatches a DOMAttributeNameChanged event to the owner element of the renamed attribute.
   */
  protected void renamedAttrNode( String oldNamespaceURI, String oldLocalName, Attr oldAttribute, Attr newAttribute )
  {
    // Same comparison as renamedElement, applied to attributes. Here the event carries the new
    // attribute and is sent to its owner element.
    if(mutationEvents)
    {
      // compare with new attribute
      final String newLocalName = newAttribute.getNodeName();
      final String newNamespaceURI = newAttribute.getNamespaceURI();
      final boolean rename = (oldLocalName != newLocalName && ! TextUtils.stringsEqual(oldLocalName,newLocalName,false)) ||
                             (oldNamespaceURI != newNamespaceURI && ! TextUtils.stringsEqual(oldNamespaceURI,newNamespaceURI,false));
      if( rename )
      {
        MutationNameEventImpl mne = new MutationNameEventImpl();
        mne.initMutationNameEvent( "DOMAttributeNameChanged", true, false, newAttribute, oldNamespaceURI, oldLocalName );
        dispatchEvent( ( NodeImpl )newAttribute.getOwnerElement(), mne );
      }
    }
  } // renamedAttrNode(String,String,Attr,Attr)

  /**
   * Runs {@link #insertingNode} of the parent's document before a child is inserted. The
   * library's own insertion hook is package-private, so the project's parent classes call this from
   * their public child methods. A document fragment is skipped: the library inserts its children
   * one by one through insertBefore, which calls this for each of them.
   */
  static void fireInsertingNode( Node parent, Node newChild, boolean replace )
  {
    // A Document has no owner document, so the parent itself is used when it is the document.
    final Document document = parent instanceof Document ? ( Document )parent : parent.getOwnerDocument();
    // Null children and document fragments are skipped. Nodes in documents of other classes fire
    // nothing.
    if( document instanceof PSVIDocumentImplExt && newChild != null && newChild.getNodeType() != Node.DOCUMENT_FRAGMENT_NODE )
    {
      ( ( PSVIDocumentImplExt )document ).insertingNode( ( NodeImpl )parent, ( NodeImpl )newChild, replace );
    }
  }

  /**
   * Runs {@link #removedNode} of the parent's document after a child was removed, like
   * {@link #fireInsertingNode}. <var>nextSibling</var> is the node that followed the removed child,
   * so the event carries the child's former index.
   */
  static void fireRemovedNode( Node parent, Node oldChild, Node nextSibling, boolean replace )
  {
    // Unlike fireInsertingNode, this applies no filter on the child's type.
    final Document document = parent instanceof Document ? ( Document )parent : parent.getOwnerDocument();
    if( document instanceof PSVIDocumentImplExt )
    {
      ( ( PSVIDocumentImplExt )document ).removedNode( ( NodeImpl )parent, oldChild, nextSibling, replace );
    }
  }

  /**
   * Returns the ID map for this Document.
   */
  @HideFromJs
  public final IdIndex getIdMap()
  {
    // Created on first call and kept afterwards.
    if( idMap == null )
    {
      idMap = new IdIndex( this );
    }

    return idMap;
  }

  /**
   * Returns the undoable edit manager of this document.
   */
  @Override
  @HideFromJs
  public final UndoableEditManager getUndoableEditManager()
  {
    // Set in initHelpers, so the result is never null.
    return undoableEditManager;
  } // getUndoableEditManager():UndoableEditManager

  /**
   * Returns the sequence manager of this document.
   */
  @HideFromJs
  public SequenceManager getSequenceManager()
  {
    return sequenceManager;
  }

  @HideFromJs
  public Log getLog()
  {
    return log;
  }

  @HideFromJs
  public void setURLStreamHandler( URLStreamHandler urlStreamHandler )
  {
    // remove cssomParser if the urlStreamHandler has changed
    if( this.urlStreamHandler != urlStreamHandler )
    {
      cssomParser = null;
    }
    this.urlStreamHandler = urlStreamHandler;
  }

  @HideFromJs
  public URLStreamHandler getURLStreamHandler()
  {
    return urlStreamHandler;
  }

  @HideFromJs
  public ValidationMode getCssSupportQueryMode()
  {
    return cssSupportQueryMode;
  }

  @HideFromJs
  public void setCssSupportQueryMode( ValidationMode cssSupportQueryMode )
  {
    this.cssSupportQueryMode = cssSupportQueryMode;
  }

  @Override
  @HideFromJs
  public ValidationMode getCssValidationMode()
  {
    return cssValidationMode;
  }

  @HideFromJs
  public void setCssValidationMode( ValidationMode cssValidationMode )
  {
    // remove cssomParser if the mode is changed
    if( this.cssValidationMode != cssValidationMode )
    {
      cssomParser = null;
    }
    this.cssValidationMode = cssValidationMode;
  }


  @HideFromJs
  public void setCssFeatureManager( CssFeatureManager cssFeatureManager )
  {
    this.cssFeatureManager = cssFeatureManager;
  }


  @Override
  @HideFromJs
  public CssFeatureManager getCssFeatureManager()
  {
    return cssFeatureManager;
  }


  /**
   * Affects only a parser or external style sheet list created after this call.
   */
  @HideFromJs
  public void setSourceInfoEnabled( boolean sourceInfoEnabled )
  {
    this.sourceInfoEnabled = sourceInfoEnabled;
  }

  @HideFromJs
  public boolean isSourceInfoEnabled()
  {
    return sourceInfoEnabled;
  }

  @HideFromJs
  public Quirks getQuirks()
  {
    return quirks;
  }


  //
  // Private methods
  //



  private String getDocumentNamespace()
  {
	  // Gives elements created without a namespace the namespace of the document element. When
	  // there is no document element, the result is null.
	  final Element documentElement = getDocumentElement();
    return documentElement != null ? documentElement.getNamespaceURI() : null;
  } // getDocumentNamespace():String

  //
  // Document factory methods
  //

  @Override
  public Comment createComment( String data )
  {
    // A null argument becomes the literal text "null", so a comment node always receives a
    // non-null string.
    return super.createComment( data != null ? data : "null" );
  } // createComment(String):Comment


  @Override
  public Element createElement( String name )  throws DOMException
  {
    // Elements created by name inherit the document element's namespace. For example, with a root
    // in namespace N, createElement("p") gives p in namespace N.
    return createElementNS( getDocumentNamespace(), name );
  }


  @Override
  public Element createElementNS( String namespaceURI, String qualifiedName )
      throws DOMException
  {
    // Every element is created as PSVIElementNSImplExt, which coversClass later relies on when it
    // casts elements.
    return new PSVIElementNSImplExt( this, namespaceURI, qualifiedName );
  }


  @Override
  public Element createElementNS( String namespaceURI, String name, String localName )
      throws DOMException
  {
    return new PSVIElementNSImplExt( this, namespaceURI, name, localName );
  }


  @Override
  public Text createTextNode( String data )
  {
    // Text nodes are created as TextImplExt.
    return new TextImplExt( this, data );
  }


  @Override
  public Attr createAttribute( String name ) throws DOMException
  {
    // Attributes created by name have no namespace, unlike elements.
    return createAttributeNS( null, name );
  }


  @Override
  public Attr createAttributeNS(
                                   String namespaceURI, String qualifiedName )
      throws DOMException
  {
    return new PSVIAttrNSImplExt( this, namespaceURI, qualifiedName );
  }

  @Override
  public Attr createAttributeNS(
                                   String namespaceURI, String name, String localName )
      throws DOMException
  {
    return new PSVIAttrNSImplExt( this, namespaceURI, name, localName );
  }

  @Override
  public Event createEvent( String eventType ) throws DOMException
  {
    // The identifiers are tested in a fixed order and the first match wins, so an identifier
    // accepted by two classes gets the earlier one.
    if( CSSStyleChangedEvent.isEventTypeIdentifier( eventType ) )
    {
      return new CSSStyleChangedEvent();
    }
    else if(MouseEventImpl.isEventTypeIdentifier(eventType))
    {
      return new MouseEventImpl();
    }
    else if(KeyboardEventImpl.isEventTypeIdentifier(eventType))
    {
      return new KeyboardEventImpl();
    }
    else if(TextEventImpl.isEventTypeIdentifier(eventType))
    {
      return new TextEventImpl();
    }
    else if(MutationNameEventImpl.isEventTypeIdentifier(eventType))
    {
      return new MutationNameEventImpl();
    }
    else if(UIEventImpl.isEventTypeIdentifier(eventType))
    {
      return new UIEventImpl();
    }
    else if(EventImplExt.isEventTypeIdentifier(eventType))
    {
      return new EventImplExt();
    }
    else
    for( String name : eventTypeNames )
    {
      if( eventType.equalsIgnoreCase( name ) )
      {
        return new EventImplExt();
      }
    }

    // Types that match nothing above are left to the library's own createEvent.
    return super.createEvent( eventType );
  }


  /**
   * Single place where the concrete range class is chosen. createRange calls it for every new
   * range.
   */
  protected Range createRangeInternal()
  {
    return new RangeImplExt( this );
  }

  @Override
  public Range createRange()
  {
    // Registered as the library's createRange registers its ranges, so that they follow mutations.
    if( ranges == null )
    {
      // The list and its reference queue are created together on the first range.
      ranges = new java.util.ArrayList();
      rangeReferenceQueue = new java.lang.ref.ReferenceQueue();
    }
    final Range range = createRangeInternal();
    // Ranges are held weakly with the library's queue, so a range that nobody references can be
    // collected.
    ranges.add( new java.lang.ref.WeakReference( range, rangeReferenceQueue ) );
    return range;
  }



  @Override
  public DocumentFragment createDocumentFragment()
  {
    // Document fragments are created as DocumentFragmentImplExt.
    return new DocumentFragmentImplExt( this );
  }



  // XML Base URI

  @Override
  public String getBaseURI()
  {
    // 1. The override base URI
    final String overrideBaseURI = UrlUtils.normalizeUriString( getOverrideBaseURI() );
    // An override base URI, once normalized, takes precedence over the document URI.
    if( overrideBaseURI != null )
    {
      return overrideBaseURI;
    }

    // 2. The document base URI
    final String documentBaseURI = getDocumentBaseURI();
    if( documentBaseURI != null )
    {
      return documentBaseURI;
    }

    // Null when neither the override nor the document URI yields a value.
    return null;
  }

  /**
   * Returns the document base URI derived from <tt>getDocumentURI</tt>.
   */
  public String getDocumentBaseURI()
  {
    // Normalized on every call. The stored document URI itself stays unchanged.
    return UrlUtils.normalizeUriString( getDocumentURI() );
  } // getDocumentBaseURI():String

  /**
   * Sets the override base URI.
   *
   * @param overrideBaseURI The override base URI.
   */
  public void setOverrideBaseURI( String overrideBaseURI )
  {
    // Stored as given. getBaseURI normalizes it when it reads it.
    this.overrideBaseURI = overrideBaseURI;
  } // setOverrideBaseURI(String)

  /**
   * Returns the override base URI.
   *
   * @return The URI.
   */
  public String getOverrideBaseURI()
  {
    return overrideBaseURI;
  }

  //
  // DOMValidity
  //

  /**
   * Returns the continuous validity checking in effect.
   *
   */
  @Override
  public boolean getContinuousValidityChecking()
  {
    return continuousValidity;
  }

  /**
   * Sets continuous validity checking in effect.
   *
   * @param enable Whether to enable continuous validity checking.
   */
  @Override
  public void setContinuousValidityChecking( boolean enable ) throws DOMException, ExceptionVAL
  {
    // Enabling runs a full validation first and refuses to turn on when the result is 6 (invalid).
    // Disabling never validates.
    if( enable )
    {
      // Must be valid before setting to true
      final short x = validateDocument();
      if( x == 6 )
      {
        throw new DOMException(
            DOMException.VALIDATION_ERR,
            "continuous validity checking set to true while document is invalid" );
      }
    }
    // Reached only when enabling found the document valid, or when disabling.
    continuousValidity = enable;
  }

  /**
   * Not supported; always returns null.
   *
   */
  @Override
  public NameList getDefinedElements( String namespaceURI )
  {
    return null;
  }

  //
  // Private methods
  //

  private void configureDomConfig()
  {
    // Called at most once per document, from validateDocument. It turns on XML Schema validation
    // and PSVI, and installs this document as the error handler.
    domConfig = (DOMConfigurationImpl) getDomConfig();
    domConfig.setParameter( "validate", Boolean.TRUE );
    domConfig.setParameter( "schema-type", "http://www.w3.org/2001/XMLSchema" );
    domConfig.setParameter( "error-handler", this );
    domConfig.setParameter( "psvi", Boolean.TRUE );

    // if there is no grammar pool defined for the DOM configuration,
    // create a new one.
    XMLGrammarPool grammarPool = (XMLGrammarPool)domConfig.getProperty( "http://apache.org/xml/properties/internal/grammar-pool" );
    // A grammar pool is attached only when none is present, so later validations of this document
    // reuse the same pool.
    if( grammarPool == null )
    {
      grammarPool = new XMLGrammarPoolImpl();
      domConfig.setProperty( "http://apache.org/xml/properties/internal/grammar-pool", grammarPool );
    }
  }

  /**
   * Validates the document against the grammar currently in use.
   *
   */
  @Override
  public short validateDocument()
  {
    // A null domConfig means the configuration has not been set up yet.
    if( domConfig == null )
    {
      configureDomConfig();
    }

    // Cleared before each run, so only errors reported during this normalizeDocument call decide
    // the result.
    documentInvalid = false;

    // With "validate" set, normalizeDocument reports validation problems to handleError, which
    // sets documentInvalid.
    normalizeDocument();

    // 6: invalid, 5: valid
    return documentInvalid ? ( short )6 : ( short )5;
  }

  @Override
  @HideFromJs
  public boolean handleError( DOMError error )
  {
    // Set as error handler in configureDomConfig; errors, not warnings, make the document invalid.
    if( error.getSeverity() != DOMError.SEVERITY_WARNING )
    {
      // Errors and fatal errors mark the document invalid, while warnings leave it unchanged.
      documentInvalid = true;
    }
    // Returning true asks processing to continue after each error.
    return true;
  }

  /**
   * Returns whatever handler the configuration holds. After validateDocument has run, that is this
   * document.
   */
  public DOMErrorHandler getErrorHandler()
  {
    final DOMConfiguration domConfig = getDomConfig();
    if( domConfig != null )
    {
      final Object errorHandler = domConfig.getParameter( "error-handler" );
      if( errorHandler instanceof DOMErrorHandler )
      {
        return ( DOMErrorHandler )errorHandler;
      }
    }
    return null;
  }

  /**
   * Copies this document into the given empty document. For a validation copy, user data handlers
   * are not called, and the mutation events flag and style sheets are not copied.
   */
  PSVIDocumentImplExt copyDocumentState( PSVIDocumentImplExt document, boolean deep, boolean validationCopy )
  {
    document.fDocumentURI = fDocumentURI;
    
    // User data handlers are notified with NODE_CLONED only for a real clone.
    if (!validationCopy) callUserDataHandlers(this,document,UserDataHandler.NODE_CLONED);
    
    // Library cloning copies the children into the new document, deeply when deep is true.
    super.cloneNode( document, deep );
    if (!validationCopy) {
      // A real clone keeps this document's mutation event setting.
      document.mutationEvents = mutationEvents;
      if (deep) {
        // getStyleSheets never returns null, so a deep real clone always has its own style sheet
        // list created.
        final CSSStyleSheetListImpl sheets = (CSSStyleSheetListImpl)getStyleSheets();
        if (sheets != null) document.getStyleSheets();
      }
    }
    return document;
  } // copyDocumentState(PSVIDocumentImplExt,boolean,boolean):PSVIDocumentImplExt

  /**
   * The copy is a new document with continuousValidity left false, so edits made on it run no
   * further validation copies.
   */
  PSVIDocumentImplExt createValidationCopy()
  {
    final PSVIDocumentImplExt document = new PSVIDocumentImplExt();
    copyDocumentState( document, true, true );
    return document;
  }

  @Override
  public Node cloneNode( boolean deep )
  {
    // create copy of document
    final PSVIDocumentImplExt document = new PSVIDocumentImplExt();
    // copyTo is the hook that copies the state, so subclasses can add their own fields there.
    copyTo( document, deep );
    return document;
  }
  
  /**
   * Makes a real, not validation, copy of the state.
   */
  protected void copyTo(PSVIDocumentImplExt document, boolean deep) {
    copyDocumentState( document, deep, false );
  } // copyTo(PSVIDocumentImplExt,boolean)

  /**
   * Maps a node of this document to the node at the same position in another document with the
   * same structure. It recurses up to the document, then steps both sibling chains together. For
   * example, the third child of a parent maps to the other parent's first child advanced twice.
   */
  Node findCorrespondingNode( Document document, Node node ){
    if (node == null) return null;
    // The document itself is the root of the recursion.
    if (node == this) return document;
    if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
      Node owner = findCorrespondingNode(document, ((Attr)node).getOwnerElement());
      // An attribute is looked up on the matching owner element by namespace and local name, not
      // by position.
      return owner.getAttributes().getNamedItemNS(node.getNamespaceURI(),node.getLocalName());
    } else {
      Node parent = findCorrespondingNode(document, node.getParentNode());
      // A node whose parent chain does not reach this document maps to null.
      if (parent == null) return null;

      Node child = parent.getFirstChild();
      Node other = node.getParentNode().getFirstChild();
      // Each step advances both chains, so child ends at the same index that node has under its
      // own parent.
      while (other != null && other != node) {
        child = child.getNextSibling();
        other = other.getNextSibling();
      }
      return child;
    }
  } // findCorrespondingNode(Document,Node):Node

  /**
   * A node already inside this document is located by position, while any other non-null node is
   * imported deeply into the copy. Null stays null.
   */
  private Node findOrImportNode( PSVIDocumentImplExt copyDocument, Node node )
  {
    final Node copied = findCorrespondingNode( copyDocument, node );
    return copied != null || node == null ? copied : copyDocument.importNode( node, true );
  }

  @Override
  public Element querySelector( String selectors )
  {
    // Selector matching is left to DomUtils, starting at this document.
    return DomUtils.querySelector(selectors,this);
  }  

  @Override
  public NodeList querySelectorAll( String selectors )
  {
    return DomUtils.querySelectorAll(selectors,this);
  }
  
  @Override
  public String getDefaultValue()
  {
    // Always null, because defaultValueOf returns null.
    return defaultValueOf(this);
  } // getDefaultValue():String
  
  @Override
  public DOMStringList getEnumeratedValues()
  {
    // Always null, because enumeratedValuesOf returns null.
    return enumeratedValuesOf(this);
  } // getEnumeratedValues():DOMStringList

  @Override
  public short canInsertBefore( Node newChild, Node refChild )
  {
    // Reports validity by applying the insertion to a copy. This document is not changed.
    return validityAfterInsert( this, newChild, refChild );
  }

	/**
	 * @see com.dallator.apache.xerces.dom.NodeImpl#insertBefore(org.w3c.dom.Node, org.w3c.dom.Node)
	 */
	@Override
	public Node insertBefore( Node newChild, Node refChild ) {
      // A null child is rejected with a TYPE_MISMATCH_ERR message before any validation or event
      // work.
      if (newChild==null) {
        throw new DOMException(DOMException.TYPE_MISMATCH_ERR, "Failed to execute 'insertBefore' on '"+getNodeName()+"': parameter 1 is not of type 'Node'.");
      }
      // Runs before any change, so a VALIDATION_ERR leaves the document untouched.
      checkInsertBefore( this, newChild, refChild );
      
      MutationData.MutationDataChildList mdInsert = null;
      
      // The returned value is treated as the earlier suppression state. A record is made only when
      // observers were not already suppressed, and the value is restored in the finally block.
      boolean suppressObservers = setSuppressObservers(true);
      Node node = null;
      try {
        // The record is built before the insertion, while the node's old position is still in
        // place.
        if (!suppressObservers) mdInsert = MutationData.MutationDataChildList.createAddedData(this,newChild,refChild);
        // The DOMNodeToBeInserted hook fires before the library inserts the node.
        fireInsertingNode( this, newChild, false );
        node = super.insertBefore( newChild, refChild );
      } finally {
        // Restored even when the insertion throws, so an exception never leaves observers
        // suppressed.
        setSuppressObservers(suppressObservers);
      }
      
      // Queued after suppression is restored, and only if a record was made.
      if (mdInsert != null) getMutationObserverManager().queueMutationRecord(mdInsert);

      return node;
	} // insertBefore(Node,Node):Node
	
  @Override
  public short canRemoveChild( Node oldChild )
  {
    // Reports validity by removing the child in a copy. This document is not changed.
    return validityAfterRemove( this, oldChild );
  }
	
  @Override
  public Node removeChild( Node oldChild ) {
    // A null child is rejected with a TYPE_MISMATCH_ERR message.
    if (oldChild == null) {
      throw new DOMException(DOMException.TYPE_MISMATCH_ERR, "Failed to execute 'removeChild' on '"+getNodeName()+"': parameter 1 is not of type 'Node'.");
    }
    checkRemoveChild(this, oldChild);
    
    MutationData.MutationDataChildList mdRemove = null;

    boolean suppressObservers = setSuppressObservers(true);
    Node node = null;
    try {
      if (!suppressObservers) {
        // The neighbours are recorded before removal, because afterwards the child no longer has
        // siblings in this list.
        mdRemove = new MutationData.MutationDataChildList(this);
        mdRemove.previousSibling = oldChild.getPreviousSibling();
        mdRemove.nextSibling = oldChild.getNextSibling();
      }
      // Read before the removal, because removedNode uses it to report the child's former index.
      final Node nextSibling = oldChild.getNextSibling();
      node = super.removeChild(oldChild);
      // The removal events fire only after the library has detached the child.
      fireRemovedNode( this, oldChild, nextSibling, false );
    } finally {
      setSuppressObservers(suppressObservers);
    }
    
    // Called even when no record was built because observers were suppressed.
    getMutationObserverManager().handleRemovedChild(this,oldChild,mdRemove);
    
    return node;
  } // removeChild(Node)
  
  public short canRemoveNode(Node node, String namespaceURI,String qualifiedName)
  {
    // Validates a copy in which the node is renamed.
    return validityAfterRename(node,namespaceURI,qualifiedName);
  }

  @Override
  public Node renameNode( Node node, String namespaceURI,String qualifiedName)
  {
    // Validates the rename before any change, when continuous validity is on.
    checkRename(node,namespaceURI,qualifiedName);
    // The library's rename hooks are package-private: the project's name events are sent here.
    final String oldNamespaceURI = node.getNamespaceURI();
    // The old namespace and name are read before the rename, because the library may change the
    // node in place.
    final String oldName = node.getNodeName();
    final Node renamed = super.renameNode( node, namespaceURI,qualifiedName );
    // Only elements and attributes get a name-change event.
    if( renamed instanceof Element )
    {
      renamedElement( oldNamespaceURI, oldName, ( Element )node, ( Element )renamed );
    }
    else if( renamed instanceof Attr )
    {
      renamedAttrNode( oldNamespaceURI, oldName, ( Attr )node, ( Attr )renamed );
    }
    return renamed;
  }

  @Override
  public short canReplaceChild( Node newChild, Node oldChild )
  {
    // Validates a copy with the replacement applied.
    return validityAfterReplace( this, newChild, oldChild );
  }

  @Override
  public Node replaceChild( Node newChild, Node oldChild ) {
    // The null checks give separate messages for the first and the second argument.
    if (newChild==null) {
      throw new DOMException(DOMException.TYPE_MISMATCH_ERR, "Failed to execute 'replaceChild' on '"+getNodeName()+"': parameter 1 is not of type 'Node'.");
    } else if (oldChild==null) {
      throw new DOMException(DOMException.TYPE_MISMATCH_ERR, "Failed to execute 'replaceChild' on '"+getNodeName()+"': parameter 2 is not of type 'Node'.");
    }
    checkReplaceChild( this, newChild, oldChild );
    
    MutationData.MutationDataChildList mdAdd = null;
    
    // Unlike insertBefore, the record is built from the current flag before suppression is turned
    // on.
    boolean suppressObservers = isSuppressObservers();
    if (!suppressObservers)
      mdAdd = MutationData.MutationDataChildList.createReplacedData(this,newChild,oldChild);
    
    setSuppressObservers(true);
    Node node = null;
    try {
      // Read before the replacement, so the removal event reports the old child's former position.
      final Node nextSibling = oldChild.getNextSibling();
      // The insert hook runs before and the remove hook after the library replacement, both with
      // replace set to true.
      fireInsertingNode( this, newChild, true );
      node = super.replaceChild( newChild, oldChild );
      fireRemovedNode( this, oldChild, nextSibling, true );
    } finally {
      setSuppressObservers(suppressObservers);
    }
    
    // Queued only when observers were not suppressed before the call, which is also the only case
    // that built a record.
    if (!suppressObservers)
      getMutationObserverManager().queueMutationRecord(mdAdd);
    
    return node;
  } // replaceChild(Node,Node):Node


  @Override
  public short canAppendChild( Node newChild )
  {
    // Validates a copy with the child appended.
    return validityAfterAppend( this, newChild );
  }

  @Override
  public Node appendChild( Node newChild ) {
    if (newChild == null) {
      throw new DOMException(DOMException.TYPE_MISMATCH_ERR, "Failed to execute 'appendChild' on '"+getNodeName()+"': parameter 1 is not of type 'Node'.");
    }
    // Only the validity check runs here. The library's appendChild does the insertion.
    checkAppendChild(this, newChild);
    return super.appendChild(newChild);
  } // appendChild(Node)

  @Override
  public boolean contains( Node node )
  {
    // Containment is decided by NodeUtils.isContainedIn with this document as the container.
    return NodeUtils.isContainedIn(node,this,true);
  }

  public Element getParentElement()
  {
    return DomUtils.getParentElement(this);
  }
  
  @Override
  @KeepMethodInJs
  public Node getRootNode( Object optionsObject )
  {
    return DomUtils.getRootNode(this);
  }
  
  public boolean getIsConnected()
  {
    return DomUtils.isConnected(this);
  }

  // @see org.w3c.dom.validation.NodeEditVAL#nodeValidity(short)
  @Override
  public short nodeValidity( short mode )
  {
    // The mode is ignored: validityOf always validates the whole document.
    return validityOf( this, mode );
  }

  short validityOf( Node node, short mode )
  {
    // Both arguments are ignored, and the result is 5 (valid) or 6 (invalid) from
    // validateDocument.
    return validateDocument();
  }

  short validityAfterInsert( Node node, Node newChild, Node refChild )
  {
    // Each check builds a fresh deep copy, so this document is never changed by a validity query.
    final PSVIDocumentImplExt copyDocument = createValidationCopy();
    final Node copiedNode = findCorrespondingNode( copyDocument, node );
    // The new child may come from outside the document, so it is imported into the copy instead of
    // being located by position.
    final Node copiedNewChild = findOrImportNode( copyDocument, newChild );
    final Node copiedRefChild = findCorrespondingNode( copyDocument, refChild );
    // The edit is applied in the copy, where continuousValidity is false, so this call does not
    // validate again.
    copiedNode.insertBefore( copiedNewChild, copiedRefChild );
    return copyDocument.validateDocument();
  }

  void checkInsertBefore( Node node, Node newChild, Node refChild )
  {
    // Only a result of 6 blocks the edit. With continuous validity off, no copy is made at all.
    if( continuousValidity && validityAfterInsert( node, newChild, refChild ) == 6  )
    {
      throw new DOMException(
          DOMException.VALIDATION_ERR,
          new StringBuilder("validity of \"").append(node).
                                              append("\": can not insert node \"").
                                              append(newChild).
                                              append('"').
                                              append(" before node ").
                                              append(refChild).toString() );
    }
  }


  short validityAfterRemove( Node node, Node oldChild )
  {
    // Same copy-and-validate approach as validityAfterInsert, here for a removal.
    final PSVIDocumentImplExt copyDocument = createValidationCopy();
    final Node copiedNode = findCorrespondingNode( copyDocument, node );
    final Node copiedOldChild = findCorrespondingNode( copyDocument, oldChild );
    copiedNode.removeChild( copiedOldChild );
    return copyDocument.validateDocument();
  }

  void checkRemoveChild( Node node, Node oldChild )
  {
    // Throws before the real removal, so a rejected removal leaves the document untouched.
    if( continuousValidity && validityAfterRemove( node, oldChild ) == 6  )
    {
      throw new DOMException(
          DOMException.VALIDATION_ERR,
          "validity of \"" + node + "\": can not remove child \"" + oldChild + '"' );
    }
  }


  private short validityAfterRename(Node node, String newNamespaceURI, String newLocalName)
  {
    // Same copy-and-validate approach, here for a rename.
    final PSVIDocumentImplExt copyDocument = createValidationCopy();
    final Node copiedNode = findCorrespondingNode( copyDocument, node );
    copyDocument.renameNode( copiedNode,newNamespaceURI,newLocalName );
    return copyDocument.validateDocument();
  }


  private void checkRename( Node node, String newNamespaceURI , String newLocalName)
  {
    // The message shows the new name as namespace:name, so a null namespace prints as "null:".
    if( continuousValidity && validityAfterRename(node,newNamespaceURI,newLocalName)== 6  )
    {
      throw new DOMException(
          DOMException.VALIDATION_ERR,
          "validity of \"" + node + "\": can not rename node to \""+newNamespaceURI+':'+newLocalName+'"'  );
    }
  }


  short validityAfterReplace( Node node, Node newChild, Node oldChild )
  {
    // The new child is imported when needed, while the old child must already be in the document.
    final PSVIDocumentImplExt copyDocument = createValidationCopy();
    final Node copiedNode = findCorrespondingNode( copyDocument, node );
    final Node copiedNewChild = findOrImportNode( copyDocument, newChild );
    final Node copiedOldChild = findCorrespondingNode( copyDocument, oldChild );
    copiedNode.replaceChild( copiedNewChild, copiedOldChild );
    return copyDocument.validateDocument();
  }

  void checkReplaceChild( Node node, Node newChild, Node oldChild ){
    // Throws before the real replacement.
    if( continuousValidity && validityAfterReplace( node, newChild, oldChild ) == 6  )
    {
      throw new DOMException(
          DOMException.VALIDATION_ERR,
          "validity of \"" + node + "\": can not replace child \"" + oldChild + "\" with " + newChild );
    }
  }


  short validityAfterAppend( Node node, Node newChild )
  {
    // Same copy-and-validate approach, here for an append.
    final PSVIDocumentImplExt copyDocument = createValidationCopy();
    final Node copiedNode = findCorrespondingNode( copyDocument, node );
    final Node copiedNewChild = findOrImportNode( copyDocument, newChild );
    copiedNode.appendChild( copiedNewChild );
    return copyDocument.validateDocument();
  }

  void checkAppendChild( Node node, Node newChild )
  {
    // Throws before the real append.
    if( continuousValidity && validityAfterAppend( node, newChild ) == 6  )
    {
      throw new DOMException(
          DOMException.VALIDATION_ERR,
          "validity of \"" + node + "\": can not append child \"" + newChild + "\"" );
    }
  }

  String defaultValueOf( Node node )
  {
    // Always null in this class.
    return null;
  }
  
  DOMStringList enumeratedValuesOf( Node node )
  {
    // Always null in this class.
    return null;
  }

  /**
   * Append a list of nodes as children to the document.
   *
   * @param nodes the children to be appended
   */
  @Override
  public void append( Object... nodes )
  {
    // false appends the nodes at the end, and prepend passes true to insert them at the start.
    DomUtils.insertNodes(this,false,nodes);
  }

  
  @Override
  public void prepend( Object... nodes )
  {
    DomUtils.insertNodes(this,true,nodes);
  }
  
  @Override
  public void addEventListener( String type, EventListener listener,ListenerUtil.Options2 options )
  {
    // Registration is handled by ListenerUtil with this document as the target.
    ListenerUtil.addListener( type, listener, options, this );
  }


  @Override
  public void removeEventListener( String type, EventListener listener,ListenerUtil.Options2 options )
  {
    ListenerUtil.removeListener( type, listener, options, this );
  }

  @Override
  @HideFromJs
  public boolean coversClass( Element element, String clazz )
  {
    // The cast requires elements of this implementation, which createElementNS always produces.
    final ClassList classList = (( PSVIElementNSImplExt )element ).getClassList();
    // An element with no classes never matches.
    if( classList.getSize() == 0 )
    {
      return false;
    }

    // class selectors are matched case-insensitively unless the quirks require case sensitivity
    if( ! getQuirks().getCaseSensitiveClassSelectors() )
    {
      // A case-insensitive match, so class "Foo" matches "foo" here.
      for( int i = 0; i < classList.getSize(); i++ )
      {
        if( classList.item( i ).equalsIgnoreCase( clazz ) )
        {
          return true;
        }
      }
      return false;
    }
    else
    {
      // A case-sensitive match through the class list.
      return classList.contains( clazz );
    }
  }

  /**
   * Factory method; see {@link com.dallator.apache.xerces.dom.events.EventImpl} for JavaDoc.
   */
  protected EventImpl newEvent() {
    // return specific Event-subclass.
    return new EventImplExt();
  }

  /**
   * Factory method; see {@link com.dallator.apache.xerces.dom.events.EventImpl} for JavaDoc.
   */
  protected EventImpl newMutationEvent() {
    // return specific Event-subclass.
    return new MutationEventImpl();
  }

  /**
   * Factory method; see {@link com.dallator.apache.xerces.dom.events.EventImpl} for JavaDoc.
   */
  protected EventImpl newUIEvent() {
    // return specific Event-subclass.
    return new UIEventImpl();
  }

  /**
   * Factory method; see {@link com.dallator.apache.xerces.dom.events.EventImpl} for JavaDoc.
   */
  protected EventImpl newMouseEvent() {
    // return specific Event-subclass.
    return new MouseEventImpl();
  }

  @Override
  @HideFromJs
  public Element getIdentifier( String id ){
    // Delegates unchanged. The override exists only to carry the HideFromJs annotation.
    return super.getIdentifier( id );
  }

  @Override
  @HideFromJs
  public Enumeration getIdentifiers(){
    // Delegates unchanged and carries the HideFromJs annotation.
    return super.getIdentifiers();
  }

  @Override
  @HideFromJs
  public void putIdentifier( String id, Element element )
  {
    // Delegates unchanged and carries the HideFromJs annotation.
    super.putIdentifier( id, element );
  }

  @Override
  @HideFromJs
  public void removeIdentifier( String id )
  {
    // Delegates unchanged and carries the HideFromJs annotation.
    super.removeIdentifier( id );
  }

  /**
   * Document style sheet list used by getStyleSheets. It accepts every event target.
   */
  final class DocumentCSSStyleSheetListExt extends DocumentCSSStyleSheetList
  {
    public DocumentCSSStyleSheetListExt( PSVIDocumentImplExt document )
    {
      super( document );
    }

    @Override
    protected boolean acceptsTarget( EventTarget target )
    {
      // Accept all DOM changes.
      return true;
    }
  }

  /**
   * List used by getExternalStyleSheets. It reacts only to style sheet processing instructions,
   * which createProcessingInstruction makes for the xml-stylesheet target.
   */
  public class ExternalCSSStyleSheetList extends DocumentCSSStyleSheetList
  {

    public ExternalCSSStyleSheetList( PSVIDocumentImplExt document )
    {
      super( document );
    }

    /** Accepts only style sheet processing instruction targets. */
    @Override
    protected boolean acceptsTarget( EventTarget target )
    {
      // Listen for changes to the processing instruction nodes.
      return target instanceof StyleSheetProcessingInstructionImpl;
    }
  } // class ExternalCSSStyleSheetList
  
  /**
   * Created on first use by getMutationObserverManager. The suppression methods also go through
   * that getter, so any edit creates it.
   */
  private MutationObserverManager mutationObserverManager = null;
  
  @HideFromJs
  public MutationObserverManager getMutationObserverManager()
  {
    if (mutationObserverManager == null)
      mutationObserverManager = new MutationObserverManager(this);
    return mutationObserverManager;
  } // getMutationObserverManager():MutationObserverManager

  /**
   * Created on first call to getRegisteredObserverList. hasRegisteredObserverList checks it
   * without creating it.
   */
  private RegisteredObserverContainer registeredObserverList = null;
  
  @Override
  @HideFromJs
  public boolean hasRegisteredObserverList()
  {
    // Lets callers test for observers without creating an empty container.
    return registeredObserverList != null;
  }
  
  @Override
  @HideFromJs
  public RegisteredObserverContainer getRegisteredObserverList()
  {
    // Lazy, so the getter never returns null.
    if (registeredObserverList == null)
      registeredObserverList = new RegisteredObserverContainer();
    return registeredObserverList;
  }
  
  @Override
  @HideFromJs
  public boolean setSuppressObservers( boolean suppressObservers )
  {
    // Forwards to the manager. insertBefore and removeChild keep the returned value and restore it
    // afterwards.
    return getMutationObserverManager().setSuppressObservers(suppressObservers);
  }
  
  @Override
  @HideFromJs
  public boolean isSuppressObservers()
  {
    // replaceChild reads this before turning suppression on.
    return getMutationObserverManager().isSuppressObservers();
  }
  
} // class PSVIDocumentImplExt
