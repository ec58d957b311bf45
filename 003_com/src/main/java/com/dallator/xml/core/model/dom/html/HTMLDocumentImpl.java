/*
 * Implements an HTML document on top of PSVIDocumentImplExt, adding HTML element creation, head,
 * body and title lookup, the legacy colour and collection accessors, document.write, the on*
 * handler properties, and event delivery to the default view. Element creation goes through the
 * shared HTMLDOMConfig and falls back to a generic HTMLElementImpl. Collections, style-sheet
 * lists, the CSS configuration and the handler map are built on first use and cached in fields, so
 * repeated calls return the same object. setScriptEventHandler switches script support on and
 * creates a ContentAttributeManager. setCurrentScript sets both the script that
 * getElementsByTagName stops at and the point after which write inserts markup. Listeners on
 * non-node targets such as the window are kept in a local list and fired after a bubbling event
 * has passed through the document.
 */
package com.dallator.xml.core.model.dom.html;

import com.dallator.apache.xerces.dom.AttrNSImpl;
import com.dallator.apache.xerces.dom.ElementImpl;
import com.dallator.apache.xerces.dom.NodeImpl;
import com.dallator.apache.xerces.dom.events.EventImpl;
import com.dallator.css.dom.CSSStyleSheetListImpl;
import com.dallator.css.parser.CssParser;
import com.dallator.css.parser.selectors.SelectorEvaluationToolkit;
import com.dallator.security.SecurityContext;
import com.dallator.util.Log;
import com.dallator.util.dom.NodeUtils;
import com.dallator.util.dom.DomUtil;
import com.dallator.util.StringUtils;
import com.dallator.w3c.dom.html.HTMLAnchorElement;
import com.dallator.w3c.dom.html.HTMLAppletElement;
import com.dallator.w3c.dom.html.HTMLAreaElement;
import com.dallator.w3c.dom.html.HTMLBodyElement;
import com.dallator.w3c.dom.html.HTMLCollection;
import com.dallator.w3c.dom.html.HTMLDocument;
import com.dallator.w3c.dom.html.HTMLElement;
import com.dallator.w3c.dom.html.HTMLFormElement;
import com.dallator.w3c.dom.html.HTMLFrameSetElement;
import com.dallator.w3c.dom.html.HTMLHeadElement;
import com.dallator.w3c.dom.html.HTMLIFrameElement;
import com.dallator.w3c.dom.html.HTMLImageElement;
import com.dallator.w3c.dom.html.HTMLOListElement;
import com.dallator.w3c.dom.html.HTMLObjectElement;
import com.dallator.w3c.dom.html.HTMLScriptElement;
import com.dallator.w3c.dom.html.HTMLTitleElement;
import com.dallator.w3c.dom.stylesheets.StyleSheetList;
import com.dallator.xml.core.bom.LocationImpl;
import com.dallator.xml.core.bom.WindowImpl;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;
import com.dallator.xml.core.model.style.CssAttributeHandler;
import com.dallator.xml.core.model.style.AbstractConfiguration;
import com.dallator.xml.core.model.dom.DocumentCSSStyleSheetList;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.views.AbstractView;

/** An HTML document implementation.
 *
 *
 */
public class HTMLDocumentImpl extends PSVIDocumentImplExt implements HTMLDocument {

    private static final long serialVersionUID = 4285791750126227180L;

    /**
     * Static, so one instance serves every document. createElementNS treats a null result from it
     * as "no specific element for this name", and canRenameElements compares the classes it
     * reports for two tag names.
     */
    private static final HTMLDOMConfig domConfig = new HTMLDOMConfig();

    /**
     * Built on first use by eventHandlerMap(), so a document whose on* properties are never
     * touched carries no map.
     */
    private EventHandlerMap eventHandlers;

    /**
     * Exists only while a script handler is set; setScriptEventHandler detaches it from the
     * document before dropping it, and builds a new one for each non-null handler.
     */
    private ContentAttributeManager contentAttributes;

    private ScriptEventHandler scriptHandler;

    /**
     * Applied in both addEventListener and removeEventListener, so that removal searches for the
     * listener in the form in which it was stored.
     */
    private Function<EventListener, EventListener> addEventListenerPreprocessor;

    /**
     * Set from outside while a script runs; getElementsByTagName cuts a matching list off at this
     * node.
     */
    private HTMLElementImpl currentScript;

    /**
     * Starts at the current script and moves to the last node that write inserted, so successive
     * writes appear after the script in call order.
     */
    private Node writeInsertionPoint;

    /**
     * Only stored, read and copied by cloneNode in this class; it defaults to false.
     */
    private boolean caseInsensitive = false;

    // created lazily on first access
    private HTMLCollectionImpl anchors, forms, images, embeds, scripts,
        links, applets;
    /**
     * Created by getEmbeddedStyleSheets on first call. Its external counterpart,
     * externalStyleSheets, is a field of the superclass.
     */
    private CSSStyleSheetListImpl embeddedStyleSheets;

    /**
     * Returned by getImplementation in place of the superclass's implementation, and bound to this
     * document from construction.
     */
    private final HTMLDOMImplementationImpl implementation2 = new HTMLDOMImplementationImpl(this);

    public HTMLDocumentImpl() {
        super();
    }

    /**
     * Default false. setDisableInsertedScriptExecution swaps it and hands back the old value, and
     * isDisableInsertedScriptExecution reads it.
     */
    private boolean disableInsertedScriptExecution = false;

    public HTMLDocumentImpl(DocumentType doctype) {
        super(doctype);
    }

    @Override
    public @HideFromJs CssAttributeHandler getCSSConfiguration() {
        // The HTML configuration is created once and kept in the inherited cssConfiguration field,
        // so all later calls share that instance.
        if(cssConfiguration == null) {
            cssConfiguration = new HTMLViewCSSConfiguration();
        }
        return cssConfiguration;
    }

    @Override
    public DOMImplementation getImplementation() {
        return implementation2;
    }

    public @HideFromJs void setScriptEventHandler(ScriptEventHandler scriptHandler) {
        // The existing manager is detached first, so replacing a handler never leaves two managers
        // bound to this document. Example: setting h1 and then h2 detaches the manager built for
        // h1 and makes a fresh one for h2; setting null leaves neither a handler nor a manager.
        if (this.contentAttributes != null) {
            this.contentAttributes.setDocument(null);
            this.contentAttributes = null;
        }
        this.scriptHandler = scriptHandler;
        if (this.scriptHandler != null) {
            this.contentAttributes = new ContentAttributeManager();
            this.contentAttributes.setDocument(this);
        }
    }

    public @HideFromJs ScriptEventHandler getScriptEventHandler() {
        return this.scriptHandler;
    }

    /** Replaces each listener before it is added (the script host wraps script listeners); null adds them as given. */
    public @HideFromJs void setAddEventListenerPreprocessor(Function<EventListener, EventListener> preprocessor) {
        this.addEventListenerPreprocessor = preprocessor;
    }

    public void setCurrentScript(HTMLElementImpl currentScript) {
        // This also resets the write insertion point, so document.write during this script inserts
        // right after it. Passing null sends later writes to the end of the body.
        this.currentScript = currentScript;
        this.writeInsertionPoint = currentScript;
    }

    public HTMLElementImpl getCurrentScript() {
        return this.currentScript;
    }

    @Override
    public Element createElementNS(String namespaceURI, String qualifiedName, String implementationDefined)
    throws DOMException {
        // The third argument is ignored; creation goes through the two-argument overload.
        return createElementNS(namespaceURI, qualifiedName);
    }

    @Override
    public Element createElementNS(String namespaceURI, String qualifiedName) {
        // Falls back to a generic HTMLElementImpl when the config gives no specific element for
        // the name, so this method never returns null.
        Element element = domConfig.createElementNS(this, namespaceURI, qualifiedName);
        if (element != null)
            return element;
        return new HTMLElementImpl(this, namespaceURI, qualifiedName);
    }

    @Override
    public Node cloneNode(boolean deep) {
        // A fresh document receives the copied content through the inherited cloneNode(clone,
        // deep) helper. The case-insensitivity flag is copied separately afterwards.
        HTMLDocumentImpl clone = new HTMLDocumentImpl();
        cloneNode(clone, deep);
        clone.setCaseInsensitive(isCaseInsensitive());
        return clone;
    }

    @Override
    protected boolean canRenameElements(String newNamespaceURI, String newNodeName,
            ElementImpl el) {
        // A rename is allowed only when the old and new tag names map to the same element class,
        // so the node keeps a Java type that fits its new name.
        return domConfig.getClass(el.getTagName()) == domConfig.getClass(newNodeName);
    }

    @Override
    public String getDocumentBaseURI() {
        // The first base element found under head has its href resolved against the inherited base
        // URI. A missing, empty or unresolvable href leaves the inherited value. Example: href
        // "sub/" on a document in folder a yields a URI for folder a/sub/.
        String base = super.getDocumentBaseURI();
        HTMLElement head = getHead();
        if (head != null) {
            Node baseNode = NodeUtils.findChildByLocalName(
                    head, "base", true);
            if (baseNode != null) {
                String baseHref = NodeUtils.getAttribute(baseNode, "href",
                        null, true);
                if (!StringUtils.isEmpty(baseHref)) {
                    // The URL is built through the trusted security context. Any exception is
                    // swallowed here, and the method then returns the unresolved base.
                    try {
                        URL baseURL = SecurityContext.trusted().newURL(base, baseHref);
                        return baseURL.toString();
                    } catch (Exception e) {
                        // we ignore exceptions here we assume we have no base
                        // URI then
                    }
                }
            }
        }
        return base;
    }

    public HTMLElement getHead() {
        // Only direct children of the root are checked, and only when the root is an HTMLElement,
        // so a head nested deeper is never found.
        Node documentElement = getDocumentElement();
        if (documentElement instanceof HTMLElement) {
            for (Node child = documentElement.getFirstChild(); child != null; child = child
                    .getNextSibling()) {
                if (child instanceof HTMLHeadElement) {
                    return (HTMLElement) child;
                }
            }
        }
        return null;
    }

    /** Sets the title of this document.
     *
     * Should create a <code>title</code> element if no title element is
     * available in the head element yet. */
    @Override
    public void setTitle(String title) {
        // A title element is created only when a head exists; with no head and no title the call
        // does nothing.
        HTMLTitleElementImpl titleElement = findTitleElement();
        if(titleElement == null)
        {
            HTMLElement head = getHead();
            if(head != null)
            {
                Element titleOrAnyElement = createElement("title");
                // createElement may return some other element type. In that case nothing is
                // appended and the title stays unset.
                if(titleOrAnyElement instanceof HTMLTitleElement)
                {
                    titleElement = (HTMLTitleElementImpl)titleOrAnyElement;
                    head.appendChild(titleElement);
                }
            }
        }
        if(titleElement != null)
        {
            titleElement.setText(title);
        }
    }

    @Override
    public String getTitle() {
        HTMLTitleElementImpl titleElement = findTitleElement();
        // An empty string rather than null is returned when no title element exists.
        return titleElement != null ? titleElement.getText() : "";
    }

    private HTMLTitleElementImpl findTitleElement() {
        // Returns the first HTMLTitleElementImpl among the head's direct children, or null when
        // there is no head or no title.
        HTMLTitleElementImpl titleElement = null;
        HTMLElement head = getHead();
        if(head != null)
        {
            for(Node child = head.getFirstChild(); child != null; child = child.getNextSibling())
            {
                if(child instanceof HTMLTitleElementImpl)
                {
                    titleElement = (HTMLTitleElementImpl)child;
                    break;
                }
            }
        }
        return titleElement;
    }

    /** Replaces the body element of this document.
     * @throw DOMException(HIERARCHY_REQUEST_ERR) if the new body element is not
     * an instance of {HTMLBodyElement} or {HTMLFrameSetElement} */
    @Override
    public void setBody(HTMLElement body) {
        // The type check runs before the identity check, so passing null also fails with
        // HIERARCHY_REQUEST_ERR.
        if(!(body instanceof HTMLBodyElement || body instanceof HTMLFrameSetElement))
            throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "Invalid body element");
        HTMLElement oldBody = getBody();
        // Passing the current body does nothing. Otherwise the old body is replaced in its own
        // parent; with no body the new one is appended to the root, and with no root nothing
        // happens.
        if(body != oldBody)
        {
            if(oldBody != null)
            {
                oldBody.getParentNode().replaceChild(body, oldBody);
            }
            else
            {
                Element documentElement = getDocumentElement();
                if(documentElement != null)
                {
                    documentElement.appendChild(body);
                }
            }
        }
    }

    public Element getFirstElementChild() {
        // Both methods return the root element, since a document has at most one element child.
        return getDocumentElement();
    }

    public Element getLastElementChild() {
        return getDocumentElement();
    }

    /** Retrieves the body element of this document.
     * @return HTMLBodyELement or HTMLFrameSetElement
     */
    @Override
    public HTMLElement getBody() {
        HTMLElement rootNode = null;
        // Returns the first direct child of the root that is either a body or a frameset,
        // whichever comes first; it returns null when the root is not an HTMLElement.
        Node documentElement = getDocumentElement();
        if (documentElement instanceof HTMLElement) {
            for (Node child = documentElement.getFirstChild(); child != null; child = child
                    .getNextSibling()) {
                if (child instanceof HTMLBodyElement) {
                    rootNode = (HTMLElement) child;
                    break;
                }
                if (child instanceof HTMLFrameSetElement) {
                    rootNode = (HTMLElement) child;
                    break;
                }
            }
        }
        return rootNode;
    }

    public String getDir() {
        // Reads dir from the root element; any other type of root gives an empty string.
        Element documentElement = getDocumentElement();
        if(documentElement instanceof HTMLElementImpl) {
            return ((HTMLElementImpl) documentElement).getDir();
        }
        return "";
    }

    public void setBgColor(String bgColor) {
        // The colour accessors all delegate to the body. With no body, or with a frameset, setters
        // do nothing and getters return an empty string. bgColor needs the concrete
        // HTMLBodyElementImpl, while the others go through the HTMLBodyElement interface.
        HTMLElement body = getBody();
        if(body instanceof HTMLBodyElementImpl)
        {
            ((HTMLBodyElementImpl) body).setBgColor(bgColor);
        }
    }

    public String getBgColor() {
        HTMLElement body = getBody();
        if(body instanceof HTMLBodyElementImpl)
        {
            return ((HTMLBodyElementImpl) body).getBgColor();
        }
        return "";
    }

    public void setFgColor(String fgColor) {
        // The foreground colour is stored as the body's text attribute.
        HTMLElement body = getBody();
        if(body instanceof HTMLBodyElement)
        {
            ((HTMLBodyElement) body).setText(fgColor);
        }
    }

    public String getFgColor() {
        HTMLElement body = getBody();
        if(body instanceof HTMLBodyElement)
        {
            return ((HTMLBodyElement) body).getText();
        }
        return "";
    }

    public void setLinkColor(String linkColor) {
        HTMLElement body = getBody();
        if(body instanceof HTMLBodyElement)
        {
            ((HTMLBodyElement) body).setLink(linkColor);
        }
    }

    public String getLinkColor() {
        HTMLElement body = getBody();
        if(body instanceof HTMLBodyElement)
        {
            return ((HTMLBodyElement) body).getLink();
        }
        return "";
    }

    public void setVlinkColor(String vLinkColor) {
        HTMLElement body = getBody();
        if(body instanceof HTMLBodyElement)
        {
            ((HTMLBodyElement) body).setVLink(vLinkColor);
        }
    }

    public String getVlinkColor() {
        HTMLElement body = getBody();
        if(body instanceof HTMLBodyElement)
        {
            return ((HTMLBodyElement) body).getVLink();
        }
        return "";
    }

    public void setAlinkColor(String aLinkColor) {
        HTMLElement body = getBody();
        if(body instanceof HTMLBodyElement)
        {
            ((HTMLBodyElement) body).setALink(aLinkColor);
        }
    }

    public String getAlinkColor() {
        HTMLElement body = getBody();
        if(body instanceof HTMLBodyElement)
        {
            return ((HTMLBodyElement) body).getALink();
        }
        return "";
    }

    /** Retrieves the element with the given id. */
    @Override
    public Element getElementById(String elementId) {
        // The search starts from this document and is delegated to DomUtil.
        return DomUtil.getElementById(elementId, (Node) this);
    }

    /** Finds all HTML elements that have the given name. */
    @Override
    public NodeList getElementsByName(String elementName) {
        // Null stands for a missing argument. The message follows the wording browsers use for a
        // missing argument.
        if (elementName == null) {
            throw new DOMException(
                    DOMException.TYPE_MISMATCH_ERR,
                    "Failed to execute 'getElementsByName' on '" +
                    getNodeName() + "': 1 argument required, but only 0 present.");
        }
        return new NameNodeListImpl(this, elementName);
    }

    @Override
    public NodeList getElementsByTagName(String elementName) {
        if (elementName == null) {
            throw new DOMException(
                    DOMException.TYPE_MISMATCH_ERR,
                    "Failed to execute 'getElementsByTagName' on '" +
                    getNodeName() + "': 1 argument required, but only 0 present.");
        }
        // The tag name is lowercased before the lookup, so DIV and div find the same elements.
        NodeList nodeList = super.getElementsByTagName(elementName.toLowerCase());
        // While a script runs and the requested tag equals its name, the list is wrapped so that
        // its length stops at that script and later scripts are hidden. Example: with three script
        // elements and the second running, getLength gives 2.
        if (currentScript != null && currentScript.getNodeName().toLowerCase().equals(elementName.toLowerCase())) {
            if (nodeList.getLength() > 0) {
                return new LimitingWrapperdNodeList(nodeList, currentScript);
            }
        }
        return nodeList;
    }

    @Override
    public NodeList getElementsByTagNameNS(String namespaceURI, String localName) {
        if (localName == null) {
            throw new DOMException(
                    DOMException.TYPE_MISMATCH_ERR,
                    "Failed to execute 'getElementsByTagNameNS' on '" +
                    getNodeName() + "': 1 argument required, but only 0 present.");
        }
        String lowerLocalName = localName.toLowerCase();
        // With no namespace the call falls back to the tag-name search, so the running-script
        // limit applies there too.
        if (namespaceURI == null || namespaceURI.length() <= 0) {
            return getElementsByTagName(lowerLocalName);
        }
        return super.getElementsByTagNameNS(namespaceURI, lowerLocalName);
    }

    public NodeList getElementsByClassName(String classNames) {
        return DomUtil.getElementsByClassName(classNames, this);
    }


    public Object get(String name) {
        // If there is only one element with the given value, it is returned; if
        // there is more than one element, a collection of elements is returned;
        // if there are no elements, null is returned.
        HTMLCollectionImpl collection = new HTMLCollectionImpl(this, new NamedElementFilter(name), true);
        int length = collection.getLength();
        // One match returns that element, more than one returns the whole collection, and none
        // returns null. Example: two forms named x return the collection, and one form named x
        // returns the form itself.
        if(length > 0)
        {
            if(length == 1)
            {
                Node node = collection.item(0);
                // A single iframe match is turned into its content window. When several elements
                // match, the collection holds the iframe elements themselves.
                if (node instanceof HTMLIFrameElement) {
                    return ((HTMLIFrameElementImpl) node).getContentWindow();
                }
                return node;
            }
        }
        else
        {
            return null;
        }
        return collection;
    }

    /** A list of all 'a' element of this document that have a 'name' attribute. */
    @Override
    public HTMLCollection getAnchors() {
        // Each collection getter builds its collection once and caches it, so later calls return
        // the same object.
        if (anchors == null) {
            anchors = new HTMLCollectionImpl(this,
                    new AnchorFilter(), true);
        }
        return anchors;
    }

    @Override
    public HTMLCollection getLinks() {
        if (links == null) {
            links = new HTMLCollectionImpl(this,
                    new LinkFilter(), true);
        }
        return links;
    }

    @Override
    public HTMLCollection getImages() {
        if (images == null) {
            images = new HTMLCollectionImpl(this,
                    new ImageFilter(), true);
        }
        return images;
    }

    @Override
    public HTMLCollection getForms() {
        if (forms == null) {
            forms = new HTMLCollectionImpl(this,
                    new FormFilter(), true);
        }
        return forms;
    }

    public HTMLCollection getScripts() {
        if (scripts == null) {
            scripts = new HTMLCollectionImpl(this,
                    new ScriptFilter(), true);
        }
        return scripts;
    }

    public HTMLCollection getEmbeds() {
        if (embeds == null) {
            embeds = new HTMLCollectionImpl(this,
                    new EmbedFilter(), true);
        }
        return embeds;
    }

    public HTMLCollection getPlugins() {
        // Plugins share the embeds collection and its cached instance.
        return getEmbeds();
    }

    @Override
    public HTMLCollection getApplets() {
        if (applets == null) {
            applets = new HTMLCollectionImpl(this,
                    new AppletFilter(), true);
        }
        return applets;
    }

    /**
     * A style-sheet list fed only by style elements; link elements feed the external list instead.
     */
    final class EmbeddedStyleSheetList extends DocumentCSSStyleSheetList
    {
        public EmbeddedStyleSheetList(PSVIDocumentImplExt document)
        {
            super(document);
        }

        @Override
        protected boolean acceptsTarget(EventTarget target)
        {
            // Only style-element targets contribute sheets to this list.
            return (target instanceof HTMLStyleElementImpl);
        }
    };

    @Override
    public StyleSheetList getEmbeddedStyleSheets() {
        if (this.embeddedStyleSheets == null) {
            this.embeddedStyleSheets = new EmbeddedStyleSheetList(this);
        }
        return this.embeddedStyleSheets;
    }

    /**
     * Adds link elements to whatever targets the base external list already accepts.
     */
    final class ExternalStyleSheetList extends ExternalCSSStyleSheetList
    {
        public ExternalStyleSheetList(PSVIDocumentImplExt document)
        {
            super(document);
        }

        @Override
        protected boolean acceptsTarget(EventTarget target)
        {
            return (target instanceof HTMLLinkElementImpl || super.acceptsTarget(target));
        }
    };

    @Override
    public StyleSheetList getExternalStyleSheets() {
        // externalStyleSheets is inherited; it is filled here on first call with the HTML variant.
        if (this.externalStyleSheets == null) {
            this.externalStyleSheets = new ExternalStyleSheetList(this);
        }
        return this.externalStyleSheets;
    }

    @Override
    public void open() {
        // Only the root element is removed; the doctype and other document children stay. A
        // following write then sees no root and parses its markup as a whole document.
        if (getDocumentElement() != null) {
            // create new content, i.e. clear document
            removeChild(getDocumentElement());
        }
    }

    @Override
    public void close() {
    }

    @Override
    public void write(String markup) {
        // There are three cases. With no root, the markup is parsed as a whole document and its
        // root is imported. While an insertion point is set, the fragment goes right after it.
        // Otherwise the fragment is appended to the body.
        if (getDocumentElement() == null) {
            // no content yet: parse the markup as a whole document
            try {
                // Any parse or import failure is swallowed, which leaves the document without a
                // root.
                Document parsedDoc = NodeUtils.parseDocumentWithHandler(
                        markup, "text/html",getURLStreamHandler());
                // The parsed root belongs to another document, so it must be imported before it
                // can be inserted here.
                Node newChild = importNode(parsedDoc.getDocumentElement(), true);
                insertBefore(newChild, null);
            } catch(Exception e) {
                // ignored
            }
        } else if(writeInsertionPoint != null) {
            // only insert markup after the script node
            Node inserted = HTMLElementImpl.insertHtmlFragment(markup, writeInsertionPoint.getParentNode(), writeInsertionPoint.getNextSibling(), false);
            // Advancing the point keeps the order: write("a") then write("b") puts b after a, not
            // between the script and a. If nothing was inserted, the point stays where it was.
            if (inserted != null) {
                writeInsertionPoint = inserted;
            }
            return;
        } else {
            // insert markup inline in body
            HTMLElementImpl.insertHtmlFragment(markup, getBody(), null, false);
        }
    }

    @Override
    public void writeln(String markup) {
        // A newline is appended, and the result goes through the same three cases as write.
        write(markup + "\n");
    }

    @Override
    public String getURL() {
        try {
            // The document URI is passed through URL and back to a string; a null or malformed URI
            // gives null.
            return new URL(this.getDocumentURI()).toString();
        } catch(Exception e) {
            return null;
        }
    }

    @Override
    public String getDomain() {
        URL url;
        try {
            // The domain is the host, plus ":port" when a port is given and is not 80. Example:
            // host h with port 8080 gives "h:8080", and port 80 or no port gives "h". A malformed
            // or null URI is logged and gives null.
            url = new URL(this.getDocumentURI());
            String dom = url.getHost();
            int port = url.getPort();
            if (port != -1 && port != 80) {
                dom += ":" + port;
            }
            return dom;
        } catch(MalformedURLException e) {
            getLog().throwable(e, "Unable to determine domain from URL: " + getDocumentURI());
            return null;
        }
    }

    @Override
    public String getReferrer() {
        return "";
    }

    public String getCharacterSet() {
        // This is the XML encoding of the document, and it may be null.
        String charset = getXmlEncoding();
        return charset;
    }

    public String getLastModified() {
        // Formats the current time, not a stored modification time, as month/day/year
        // hours:minutes:seconds in the default time zone.
        return new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date());
    }

    // cookies are ignored
    @Override
    public void setCookie(String cookie) {}

    @Override
    public String getCookie() {
        // Always empty, since setCookie discards what it is given.
        return "";
    }

    public Element getActiveElement() {
        // The body is reported as the active element, or null when there is none.
        return getBody();
    }

    public String getReadyState() {
        return "complete";
    }

    public LocationImpl getLocation() {
        // Only a WindowImpl default view provides a location; any other view, or none, gives null.
        AbstractView defaultView = getDefaultView();
        if(defaultView instanceof WindowImpl) {
            return ((WindowImpl)defaultView).getLocation();
        }
        return null;
    }

    public boolean hasFocus() {
        // always true
        return true;
    }

    public void clear() {
    }

    public void setDesignMode(String mode) {
        // we allow no editing of documents
    }

    public String getDesignMode() {
        // we allow no editing of documents
        return "off";
    }

    public String getCompatMode() {
        // Always reports standards mode.
        return "CSS1Compat";
    }

    /**
     * Sets whether scripts inserted into this document (e.g. through innerHTML) are left unexecuted.
     *
     * @return the previous setting
     */
    @HideFromJs
    public boolean setDisableInsertedScriptExecution(boolean disable) {
        // Returning the previous value lets a caller turn execution off for a while and then
        // restore whatever was set before.
        final boolean previous = disableInsertedScriptExecution;
        disableInsertedScriptExecution = disable;
        return previous;
    }

    @HideFromJs
    public boolean isDisableInsertedScriptExecution() {
        return disableInsertedScriptExecution;
    }

    @Override
    public @HideFromJs Log getLog() {
        // Overridden only to carry the HideFromJs marker; the behaviour is the superclass's. The
        // same holds for getCSSOMParser and getDomConfig.
        return super.getLog();
    }

    @Override
    public @HideFromJs CssParser getCSSOMParser() {
        return super.getCSSOMParser();
    }

    private EventHandlerMap eventHandlerMap() {
        // The map is built lazily, with this document passed as both constructor arguments.
        if (eventHandlers == null) {
            eventHandlers = new EventHandlerMap(this, this);
        }
        return eventHandlers;
    }

    public void setOnabort(Object value) {
        // Every on* property pair in this class follows one pattern. The setter stores the value
        // under the lowercase attribute name through setEventHandlerByIDLAttr, and the getter
        // reads it back under the same name, so the two string literals in each pair must match.
        eventHandlerMap().setEventHandlerByIDLAttr("onabort", value);
    }

    public Object getOnabort() {
        return eventHandlerMap().getEventHandler("onabort");
    }

    public void setOnblur(Object value) {
        eventHandlerMap().setEventHandlerByIDLAttr("onblur", value);
    }

    public Object getOnblur() {
        return eventHandlerMap().getEventHandler("onblur");
    }

    public void setOncancel(Object value) {
        eventHandlerMap().setEventHandlerByIDLAttr("oncancel", value);
    }

    public Object getOncancel() {
        return eventHandlerMap().getEventHandler("oncancel");
    }

    public void setOncanplay(Object value) {
        eventHandlerMap().setEventHandlerByIDLAttr("oncanplay", value);
    }

    public Object getOncanplay() {
        return eventHandlerMap().getEventHandler("oncanplay");
    }

    public void setOncanplaythrough(Object value) {
        eventHandlerMap().setEventHandlerByIDLAttr("oncanplaythrough", value);
    }

    public Object getOncanplaythrough() {
        return eventHandlerMap().getEventHandler("oncanplaythrough");
    }

    public void setOnchange(Object value) {
        eventHandlerMap().setEventHandlerByIDLAttr("onchange", value);
    }

    public Object getOnchange() {
        return eventHandlerMap().getEventHandler("onchange");
    }

    public void setOnclick(Object value) {
        eventHandlerMap().setEventHandlerByIDLAttr("onclick", value);
    }

    public Object getOnclick() {
        return eventHandlerMap().getEventHandler("onclick");
    }

    public void setOnclose(Object value) {
        eventHandlerMap().setEventHandlerByIDLAttr("onclose", value);
    }

    public Object getOnclose() {
        return eventHandlerMap().getEventHandler("onclose");
    }

    public void setOncontextmenu(Object value) {
        eventHandlerMap().setEventHandlerByIDLAttr("oncontextmenu", value);
    }

    public Object getOncontextmenu() {
        return eventHandlerMap().getEventHandler("oncontextmenu");
    }

    public void setOncuechange(Object value) {
        eventHandlerMap().setEventHandlerByIDLAttr("oncuechange", value);
    }

    public Object getOncuechange() {
        return eventHandlerMap().getEventHandler("oncuechange");
    }

    public void setOndblclick(Object value) {
        eventHandlerMap().setEventHandlerByIDLAttr("ondblclick", value);
    }

    public Object getOndblclick() {
        return eventHandlerMap().getEventHandler("ondblclick");
    }

    public void setOndrag(Object value) {
        eventHandlerMap().setEventHandlerByIDLAttr("ondrag", value);
    }

    public Object getOndrag() {
        return eventHandlerMap().getEventHandler("ondrag");
    }

    public void setOndragend(Object value) {
        eventHandlerMap().setEventHandlerByIDLAttr("ondragend", value);
    }

    public Object getOndragend() {
        return eventHandlerMap().getEventHandler("ondragend");
    }

    public void setOndragenter(Object value) {
        eventHandlerMap().setEventHandlerByIDLAttr("ondragenter", value);
    }

    public Object getOndragenter() {
        return eventHandlerMap().getEventHandler("ondragenter");
    }

    public void setOndragleave(Object value) {
        eventHandlerMap().setEventHandlerByIDLAttr("ondragleave", value);
    }

    public Object getOndragleave() {
        return eventHandlerMap().getEventHandler("ondragleave");
    }

    public void setOndragover(Object value) {
        eventHandlerMap().setEventHandlerByIDLAttr("ondragover", value);
    }

    public Object getOndragover() {
        return eventHandlerMap().getEventHandler("ondragover");
    }

    public void setOndragstart(Object value) {
        eventHandlerMap().setEventHandlerByIDLAttr("ondragstart", value);
    }

    public Object getOndragstart() {
        return eventHandlerMap().getEventHandler("ondragstart");
    }

    public void setOndrop(Object value) {
        eventHandlerMap().setEventHandlerByIDLAttr("ondrop", value);
    }

    public Object getOndrop() {
        return eventHandlerMap().getEventHandler("ondrop");
    }

    public void setOndurationchange(Object value) {
        eventHandlerMap().setEventHandlerByIDLAttr("ondurationchange", value);
    }

    public Object getOndurationchange() {
        return eventHandlerMap().getEventHandler("ondurationchange");
    }

    public void setOnemptied(Object value) {
        eventHandlerMap().setEventHandlerByIDLAttr("onemptied", value);
    }

    public Object getOnemptied() {
        return eventHandlerMap().getEventHandler("onemptied");
    }

    public void setOnended(Object value) {
        eventHandlerMap().setEventHandlerByIDLAttr("onended", value);
    }

    public Object getOnended() {
        return eventHandlerMap().getEventHandler("onended");
    }

    public void setOnerror(Object value) {
        eventHandlerMap().setEventHandlerByIDLAttr("onerror", value);
    }

    public Object getOnerror() {
        return eventHandlerMap().getEventHandler("onerror");
    }

    public void setOnfocus(Object value) {
        eventHandlerMap().setEventHandlerByIDLAttr("onfocus", value);
    }

    public Object getOnfocus() {
        return eventHandlerMap().getEventHandler("onfocus");
    }

    public void setOninput(Object value) {
        eventHandlerMap().setEventHandlerByIDLAttr("oninput", value);
    }

    public Object getOninput() {
        return eventHandlerMap().getEventHandler("oninput");
    }

    public void setOninvalid(Object value) {
        eventHandlerMap().setEventHandlerByIDLAttr("oninvalid", value);
    }

    public Object getOninvalid() {
        return eventHandlerMap().getEventHandler("oninvalid");
    }

    public void setOnkeydown(Object value) {
        eventHandlerMap().setEventHandlerByIDLAttr("onkeydown", value);
    }

    public Object getOnkeydown() {
        return eventHandlerMap().getEventHandler("onkeydown");
    }

    public void setOnkeypress(Object value) {
        eventHandlerMap().setEventHandlerByIDLAttr("onkeypress", value);
    }

    public Object getOnkeypress() {
        return eventHandlerMap().getEventHandler("onkeypress");
    }

    public void setOnkeyup(Object value) {
        eventHandlerMap().setEventHandlerByIDLAttr("onkeyup", value);
    }

    public Object getOnkeyup() {
        return eventHandlerMap().getEventHandler("onkeyup");
    }

    public void setOnload(Object value) {
        eventHandlerMap().setEventHandlerByIDLAttr("onload", value);
    }

    public Object getOnload() {
        return eventHandlerMap().getEventHandler("onload");
    }

    public void setOnloadeddata(Object value) {
        eventHandlerMap().setEventHandlerByIDLAttr("onloadeddata", value);
    }

    public Object getOnloadeddata() {
        return eventHandlerMap().getEventHandler("onloadeddata");
    }

    public void setOnloadedmetadata(Object value) {
        eventHandlerMap().setEventHandlerByIDLAttr("onloadedmetadata", value);
    }

    public Object getOnloadedmetadata() {
        return eventHandlerMap().getEventHandler("onloadedmetadata");
    }

    public void setOnloadstart(Object value) {
        eventHandlerMap().setEventHandlerByIDLAttr("onloadstart", value);
    }

    public Object getOnloadstart() {
        return eventHandlerMap().getEventHandler("onloadstart");
    }


    public void setOnmousedown(Object value) {
        eventHandlerMap().setEventHandlerByIDLAttr("onmousedown", value);
    }

    public Object getOnmousedown() {
        return eventHandlerMap().getEventHandler("onmousedown");
    }

    public void setOnmousemove(Object value) {
        eventHandlerMap().setEventHandlerByIDLAttr("onmousemove", value);
    }

    public Object getOnmousemove() {
        return eventHandlerMap().getEventHandler("onmousemove");
    }

    public void setOnmouseout(Object value) {
        eventHandlerMap().setEventHandlerByIDLAttr("onmouseout", value);
    }

    public Object getOnmouseout() {
        return eventHandlerMap().getEventHandler("onmouseout");
    }

    public void setOnmouseover(Object value) {
        eventHandlerMap().setEventHandlerByIDLAttr("onmouseover", value);
    }

    public Object getOnmouseover() {
        return eventHandlerMap().getEventHandler("onmouseover");
    }


    public void setOnmouseup(Object value) {
        eventHandlerMap().setEventHandlerByIDLAttr("onmouseup", value);
    }

    public Object getOnmouseup() {
        return eventHandlerMap().getEventHandler("onmouseup");
    }

    public void setOnmousewheel(Object value) {
        eventHandlerMap().setEventHandlerByIDLAttr("onmousewheel", value);
    }

    public Object getOnmousewheel() {
        return eventHandlerMap().getEventHandler("onmousewheel");
    }

    public void setOnpause(Object value) {
        eventHandlerMap().setEventHandlerByIDLAttr("onpause", value);
    }

    public Object getOnpause() {
        return eventHandlerMap().getEventHandler("onpause");
    }

    public void setOnplay(Object value) {
        eventHandlerMap().setEventHandlerByIDLAttr("onplay", value);
    }

    public Object getOnplay() {
        return eventHandlerMap().getEventHandler("onplay");
    }

    public void setOnplaying(Object value) {
        eventHandlerMap().setEventHandlerByIDLAttr("onplaying", value);
    }

    public Object getOnplaying() {
        return eventHandlerMap().getEventHandler("onplaying");
    }

    public void setOnprogress(Object value) {
        eventHandlerMap().setEventHandlerByIDLAttr("onprogress", value);
    }

    public Object getOnprogress() {
        return eventHandlerMap().getEventHandler("onprogress");
    }

    public void setOnratechange(Object value) {
        eventHandlerMap().setEventHandlerByIDLAttr("onratechange", value);
    }

    public Object getOnratechange() {
        return eventHandlerMap().getEventHandler("onratechange");
    }

    public void setOnreset(Object value) {
        eventHandlerMap().setEventHandlerByIDLAttr("onreset", value);
    }

    public Object getOnreset() {
        return eventHandlerMap().getEventHandler("onreset");
    }


    public void setOnscroll(Object value) {
        eventHandlerMap().setEventHandlerByIDLAttr("onscroll", value);
    }

    public Object getOnscroll() {
        return eventHandlerMap().getEventHandler("onscroll");
    }

    public void setOnseeked(Object value) {
        eventHandlerMap().setEventHandlerByIDLAttr("onseeked", value);
    }

    public Object getOnseeked() {
        return eventHandlerMap().getEventHandler("onseeked");
    }

    public void setOnseeking(Object value) {
        eventHandlerMap().setEventHandlerByIDLAttr("onseeking", value);
    }

    public Object getOnseeking() {
        return eventHandlerMap().getEventHandler("onseeking");
    }

    public void setOnselect(Object value) {
        eventHandlerMap().setEventHandlerByIDLAttr("onselect", value);
    }

    public Object getOnselect() {
        return eventHandlerMap().getEventHandler("onselect");
    }

    public void setOnshow(Object value) {
        eventHandlerMap().setEventHandlerByIDLAttr("onshow", value);
    }

    public Object getOnshow() {
        return eventHandlerMap().getEventHandler("onshow");
    }

    public void setOnstalled(Object value) {
        eventHandlerMap().setEventHandlerByIDLAttr("onstalled", value);
    }

    public Object getOnstalled() {
        return eventHandlerMap().getEventHandler("onstalled");
    }

    public void setOnsubmit(Object value) {
        eventHandlerMap().setEventHandlerByIDLAttr("onsubmit", value);
    }

    public Object getOnsubmit() {
        return eventHandlerMap().getEventHandler("onsubmit");
    }

    public void setOnsuspend(Object value) {
        eventHandlerMap().setEventHandlerByIDLAttr("onsuspend", value);
    }

    public Object getOnsuspend() {
        return eventHandlerMap().getEventHandler("onsuspend");
    }

    public void setOntimeupdate(Object value) {
        eventHandlerMap().setEventHandlerByIDLAttr("ontimeupdate", value);
    }

    public Object getOntimeupdate() {
        return eventHandlerMap().getEventHandler("ontimeupdate");
    }

    public void setOnvolumechange(Object value) {
        eventHandlerMap().setEventHandlerByIDLAttr("onvolumechange", value);
    }

    public Object getOnvolumechange() {
        return eventHandlerMap().getEventHandler("onvolumechange");
    }

    public void setOnwaiting(Object value) {
        eventHandlerMap().setEventHandlerByIDLAttr("onwaiting", value);
    }

    public Object getOnwaiting() {
        return eventHandlerMap().getEventHandler("onwaiting");
    }

    @Override
    public @HideFromJs DOMConfiguration getDomConfig() {
        return super.getDomConfig();
    }

    public @HideFromJs boolean isCaseInsensitive() {
        return this.caseInsensitive;
    }

    public @HideFromJs void setCaseInsensitive(boolean caseInsensitive) {
        // Only stored here; cloneNode carries it over to the copy.
        this.caseInsensitive = caseInsensitive;
    }


    /**
     * Tells the CSS engine which HTML attributes carry class, id, language and inline style, and
     * which attribute values selectors compare case-sensitively.
     */
    static final class HTMLViewCSSConfiguration extends
            AbstractConfiguration
    {
        public HTMLViewCSSConfiguration()
        {
        }

        @Override
        public String getClassAttributeName()
        {
            return "class";
        }

        @Override
        public String getIdAttributeName()
        {
            return "id";
        }

        @Override
        public String getLanguageAttributeName()
        {
            return "lang";
        }

        @Override
        public String getStyleAttributeName()
        {
            return "style";
        }

        @Override
        protected boolean matchesAttribute(Attr attribute, String value)
        {
            // The attribute's name, not its value, is compared with the given value.
            return SelectorEvaluationToolkit.matchString(attribute.getName(),
                    value, false);
        }

        @Override
        public boolean useCaseSensitiveSelectorValue(Node attr)
        {
            // Non-attribute nodes are never treated as case-sensitive. For attributes, the listed
            // HTML attributes return false and every other attribute returns true. Example: type
            // is listed and returns false, while title is not listed and returns true.
            switch (attr.getNodeType())
            {
                case Node.ATTRIBUTE_NODE:
                    // The local name is lowercased first, so the list matches however the
                    // attribute was written; the local name must not be null here.
                    switch (attr.getLocalName().toLowerCase())
                    {
                        case "accept":
                        case "accept-charset":
                        case "align":
                        case "alink":
                        case "axis":
                        case "bgcolor":
                        case "charset":
                        case "checked":
                        case "clear":
                        case "codetype":
                        case "color":
                        case "compact":
                        case "declare":
                        case "defer":
                        case "dir":
                        case "direction":
                        case "disabled":
                        case "enctype":
                        case "face":
                        case "frame":
                        case "hreflang":
                        case "http-equiv":
                        case "lang":
                        case "language":
                        case "link":
                        case "media":
                        case "method":
                        case "multiple":
                        case "nohref":
                        case "noresize":
                        case "noshade":
                        case "nowrap":
                        case "readonly":
                        case "rel":
                        case "rev":
                        case "rules":
                        case "scope":
                        case "scrolling":
                        case "selected":
                        case "shape":
                        case "target":
                        case "text":
                        case "type":
                        case "valign":
                        case "valuetype":
                        case "vlink":
                            return false;

                        default:
                            return true;
                    }

                default:
                    return false;
            }
        }

        @Override
        public boolean useCaseSensitiveSelectorName(Node attr)
        {
            // True only for an attribute named type, in any case, on an ol element. The owner is
            // read through AttrNSImpl, so the attribute node must be of that class.
            return (attr.getNodeType() == Node.ATTRIBUTE_NODE)
                && (((AttrNSImpl) attr).getOwnerElement() instanceof HTMLOListElement)
                && attr.getLocalName().equalsIgnoreCase("type");
        }

        @Override
        public boolean useCaseSensitiveSelector(Node attr)
        {
            // The general case-sensitivity check is the same as the name check.
            return useCaseSensitiveSelectorName(attr);
        }
    }

    static final class NamedElementFilter implements HTMLCollectionFilter
    {
        private final String name;

        public NamedElementFilter(String name)
        {
            this.name = name;
        }

        @Override
        public boolean acceptNode(Node node)
        {
            // The filter's own name is used, so the unnamed form accepts exactly the elements that
            // get(name) returns.
            return acceptNodeInternal(node, this.name);
        }

        @Override
        public boolean acceptNode(Node node, String name)
        {
            // The name passed in must equal the filter's own name before the node is examined at
            // all.
            return name != null && name.equals(this.name)
                && acceptNodeInternal(node, name);
        }

        public boolean acceptNodeInternal(Node node, String name)
        {
            // Rule one: applet, embed, form, iframe, img and object elements match by their name
            // attribute.
            if (((node instanceof HTMLAppletElement)
                    || (node instanceof HTMLEmbedElementImpl)
                    || (node instanceof HTMLFormElement)
                    || (node instanceof HTMLIFrameElement) || (node instanceof HTMLImageElement) || (node instanceof HTMLObjectElement))
                && ((name != null) && name.equals(((Element) node)
                    .getAttribute("name"))))
                return true;
            // Rule two: applet and object elements also match by id.
            if (((node instanceof HTMLAppletElement) || (node instanceof HTMLObjectElement))
                && ((name != null) && name.equals(((Element) node)
                    .getAttribute("id"))))
                return true;
            // Rule three: an img matches by id only when it also has a name attribute, even an
            // empty one. Example: an img with id x and no name is not found by get("x").
            if ((node instanceof HTMLImageElement)
                && ((name != null) && name.equals(((Element) node)
                    .getAttribute("id"))))
                if (((Element) node).getAttributeNode("name") != null)
                    return true;
            return false;
        }

    }

    /** Filter that accepts &lt;A&gt; elements with a 'name' attribute. */
    static final class AnchorFilter implements HTMLCollectionFilter
    {
        @Override
        public boolean acceptNode(Node node)
        {
            // A missing name reads as an empty string, so unnamed anchors are excluded.
            if (node instanceof HTMLAnchorElement
                && ((Element) node).getAttribute("name").length() > 0)
                return true;
            return false;
        }

        @Override
        public boolean acceptNode(Node node, String name)
        {
            boolean result = acceptNode(node);
            if (result)
            {
                // A named lookup in anchors uses the name attribute only, not id.
                result = name != null
                    && name.equals(((Element) node).getAttribute("name"));
            }
            return result;
        }
    }

    /** Filter that accepts &lt;A&gt; and &lt;AREA&gt; elements with a non-empty 'href' attribute. */
    static final class LinkFilter implements HTMLCollectionFilter
    {
        @Override
        public boolean acceptNode(Node node)
        {
            // Both a and area elements count, provided href is non-empty. Example: an a element
            // with only a name is an anchor but not a link.
            if (!(node instanceof HTMLAnchorElement || node instanceof HTMLAreaElement))
                return false;
            if (((Element) node).getAttribute("href").length() <= 0)
                return false;
            return true;
        }

        @Override
        public boolean acceptNode(Node node, String name)
        {
            boolean result = acceptNode(node);
            if (result)
            {
                // The named lookup matches either the name or the id attribute. The image, script,
                // embed and applet filters below use the same rule.
                result = name.equals(((Element) node)
                    .getAttribute("name"))
                    || name.equals(((Element) node).getAttribute("id"));
            }
            return result;
        }
    }

    /** Filter that accepts &lt;IMG&gt; elements. */
    static final class ImageFilter implements HTMLCollectionFilter
    {
        @Override
        public boolean acceptNode(Node node)
        {
            return node instanceof HTMLImageElement;
        }

        @Override
        public boolean acceptNode(Node node, String name)
        {
            boolean result = acceptNode(node);
            if (result)
            {
                result = name.equals(((Element) node)
                    .getAttribute("name"))
                    || name.equals(((Element) node).getAttribute("id"));
            }
            return result;
        }
    }

    /** Filter that accepts &lt;FORM&gt; elements. */
    static final class FormFilter implements HTMLCollectionFilter
    {
        @Override
        public boolean acceptNode(Node node)
        {
            return node instanceof HTMLFormElement;
        }

        @Override
        public boolean acceptNode(Node node, String name)
        {
            boolean result = acceptNode(node);
            if (result)
            {
                result = name != null
                    && name.equals(((Element) node).getAttribute("name"))
                    || name.equals(((Element) node).getAttribute("id"));
            }
            return result;
        }
    }

    /** Filter that accepts &lt;SCRIPT&gt; elements. */
    static final class ScriptFilter implements HTMLCollectionFilter
    {
        @Override
        public boolean acceptNode(Node node)
        {
            return node instanceof HTMLScriptElement;
        }

        @Override
        public boolean acceptNode(Node node, String name)
        {
            boolean result = acceptNode(node);
            if (result)
            {
                result = name.equals(((Element) node)
                    .getAttribute("name"))
                    || name.equals(((Element) node).getAttribute("id"));
            }
            return result;
        }
    }

    /** Filter that accepts &lt;EMBED&gt; elements. */
    static final class EmbedFilter implements HTMLCollectionFilter
    {
        @Override
        public boolean acceptNode(Node node)
        {
            return node instanceof HTMLEmbedElementImpl;
        }

        @Override
        public boolean acceptNode(Node node, String name)
        {
            boolean result = acceptNode(node);
            if (result)
            {
                result = name.equals(((Element) node)
                    .getAttribute("name"))
                    || name.equals(((Element) node).getAttribute("id"));
            }
            return result;
        }
    }

    /** Filter that accepts &lt;APPLET&gt; and Java &lt;OBJECT&gt; elements. */
    static final class AppletFilter implements HTMLCollectionFilter
    {
        @Override
        public boolean acceptNode(Node node)
        {
            // Because && binds before ||, an applet element always passes. An object passes when
            // its codetype is application/java or its classid starts with java:.
            return node instanceof HTMLAppletElement
                || node instanceof HTMLObjectElement
                && ("application/java".equals(((Element) node)
                    .getAttribute("codetype")) || ((Element) node)
                    .getAttribute("classid").startsWith("java:"));
        }

        @Override
        public boolean acceptNode(Node node, String name)
        {
            boolean result = acceptNode(node);
            if (result)
            {
                result = name.equals(((Element) node)
                    .getAttribute("name"))
                    || name.equals(((Element) node).getAttribute("id"));
            }
            return result;
        }

    }

    public @HideFromJs int getChangeCount() {
        // Returns the superclass's changes() count under a getter name.
        return super.changes();
    }


    @Override
    protected void addEventListener(NodeImpl target, String eventType, EventListener listener, boolean useCapture) {
        // The node-typed entry point from the superclass is routed into the EventTarget overload,
        // so preprocessing and script notification apply to every registration path.
        addEventListener((EventTarget) target, eventType, listener, useCapture);
    }

    public @HideFromJs void addEventListener(EventTarget target, String eventType,
            EventListener listener, boolean useCapture) {
        // The preprocessor runs first, so the listener that is stored and reported to the script
        // handler is the replaced one.
        if (addEventListenerPreprocessor != null) {
            listener = addEventListenerPreprocessor.apply(listener);
        }
        if (target instanceof NodeImpl) {
            // Node targets use the library's own listener store. Any other target, such as the
            // default view, goes into viewListeners after a removeEventListener call with the same
            // arguments.
            super.addEventListener((NodeImpl) target, eventType, listener, useCapture);
        } else {
            removeEventListener(target, eventType, listener, useCapture);
            viewListeners.add(new ViewListener(eventType, listener, useCapture));
        }
        if (getScriptEventHandler() != null) {
            // The script handler receives the type with "on" in front; for example click is
            // reported as onclick.
            getScriptEventHandler().eventListenerAdded(target, "on" + eventType, listener);
        }
    }

    @Override
    protected void removeEventListener(NodeImpl target, String eventType, EventListener listener, boolean useCapture) {
        removeEventListener((EventTarget) target, eventType, listener, useCapture);
    }

    public @HideFromJs void removeEventListener(EventTarget target, String eventType,
            EventListener listener, boolean useCapture) {
        // the listener as it was added (see addEventListener)
        EventListener added = addEventListenerPreprocessor != null ? addEventListenerPreprocessor.apply(listener) : listener;
        if (target instanceof NodeImpl) {
            super.removeEventListener((NodeImpl) target, eventType, added, useCapture);
        } else {
            // A view listener is removed when type, listener identity and capture flag all match.
            viewListeners.removeIf(l -> l.type.equals(eventType) && l.listener == added && l.useCapture == useCapture);
        }
    }

    public @HideFromJs boolean dispatchEvent(EventTarget target, Event evt) {
        // Non-node targets get a one-step dispatch. The target is set and the stop flag cleared,
        // then every view listener for the event type fires in the at-target phase. The result is
        // the event's preventDefault flag.
        if (target instanceof NodeImpl) {
            return dispatchEvent((NodeImpl) target, evt);
        }
        ((EventImpl) evt).target = target;
        ((EventImpl) evt).stopPropagation = false;
        fireViewListeners(target, (EventImpl) evt, Event.AT_TARGET);
        return ((EventImpl) evt).preventDefault;
    }

    /**
     * The library propagates along the node path only; an event that bubbles up to this document
     * goes on to the targets that {@link #modifyEventPropagationOrder(List)} appends (the default view).
     */
    @Override
    protected boolean dispatchEvent(NodeImpl node, Event evt) {
        // The normal node dispatch runs first. The code then climbs to the node's root, but only
        // while view listeners exist, since otherwise nothing more would fire.
        boolean prevented = super.dispatchEvent(node, evt);
        EventImpl event = (EventImpl) evt;
        Node root = node;
        while (!viewListeners.isEmpty() && root.getParentNode() != null) {
            root = root.getParentNode();
        }
        // The extra targets fire only when the root is this document, the event bubbles and
        // nothing stopped it. Example: a click on a detached element never reaches the window
        // listeners.
        if (!viewListeners.isEmpty() && root == this && event.bubbles && !event.stopPropagation) {
            List<EventTarget> order = new ArrayList<>();
            modifyEventPropagationOrder(order);
            // The target is set back to the dispatched node, so view listeners see the node where
            // the event started.
            event.target = node;
            // Each appended target is fired in the bubbling phase, and the loop stops as soon as a
            // listener stops propagation.
            for (int i = 0; i < order.size() && !event.stopPropagation; i++) {
                fireViewListeners(order.get(i), event, Event.BUBBLING_PHASE);
            }
            // The flag is read again so that a view listener's preventDefault counts in the
            // result.
            prevented = event.preventDefault;
        }
        return prevented;
    }

    /** The default view is no node, so the library keeps no listeners for it: they are kept here. */
    private final List<ViewListener> viewListeners = new ArrayList<>();

    private void fireViewListeners(EventTarget view, EventImpl evt, short phase) {
        // The loop works on a copy, so listeners may add or remove registrations while it runs.
        // The contains check skips entries removed earlier in the same pass. Capture listeners
        // fire only in the at-target phase. Entries are not keyed by target, so each matching
        // entry fires for whichever view is passed.
        evt.currentTarget = view;
        evt.eventPhase = phase;
        for (ViewListener l : new ArrayList<>(viewListeners)) {
            if (l.type.equals(evt.type) && (phase == Event.AT_TARGET || !l.useCapture) && viewListeners.contains(l)) {
                l.listener.handleEvent(evt);
            }
        }
    }

    /**
     * One registration on a non-node target. Removal compares the listener by identity, not by
     * equals.
     */
    private static final class ViewListener {
        final String type;
        final EventListener listener;
        final boolean useCapture;

        ViewListener(String type, EventListener listener, boolean useCapture) {
            this.type = type;
            this.listener = listener;
            this.useCapture = useCapture;
        }
    }

    /**
     * Fills the list of targets that a bubbling event reaches after the document. Here only the
     * default view is added, and only when it is an EventTarget.
     */
    protected void modifyEventPropagationOrder(List<EventTarget> propagationOrder) {

        // The view is at the top of event propagation list
        if (getDefaultView() instanceof EventTarget) {
            propagationOrder.add((EventTarget) getDefaultView());
        }
    }

    /**
     * Presents the wrapped list cut off just after limitNode. item does not apply the cut, so
     * callers must stay within getLength.
     */
    private static final class LimitingWrapperdNodeList implements NodeList {

        private final NodeList wrappedNodeList;
        private final Node limitNode;

        public LimitingWrapperdNodeList(NodeList wrappedNodeList, Node limitNode) {
            this.wrappedNodeList = wrappedNodeList;
            this.limitNode = limitNode;
        }

        @Override
        public Node item(int i) {
            return wrappedNodeList.item(i);
        }

        @Override
        public int getLength() {
            // The length is the limit node's position plus one; a limit at index 1 gives 2. If the
            // limit node is not in the list, the full length is returned. Each call scans the list
            // again.
            for (int i = 0; i < wrappedNodeList.getLength(); i++) {
                if (wrappedNodeList.item(i) == limitNode) {
                    return i + 1;
                }
            }
            return wrappedNodeList.getLength();
        }
    }

}
