/*
 * Implements an HTML document on top of the PSVI document base, building element objects from a
 * shared tag-to-class table and answering the HTML DOM queries by walking the tree. Head, title
 * and body are found fresh on each call by scanning direct children, while the named collections
 * and style sheet lists are built on first use and then kept in fields. Script support rests on
 * shared state: setCurrentScript fixes the element whose position anchors write and limits
 * tag-name lookups, and setScriptEventHandler attaches a content attribute manager for as long as
 * a handler is set. The many on-event properties all go through one lazily created handler map,
 * keyed by the "on"-prefixed event name.
 */
package com.dallator.xml.core.model.dom.html;

import com.dallator.apache.xerces.dom.AttrNSImpl;
import com.dallator.apache.xerces.dom.ElementImpl;
import com.dallator.apache.xerces.dom.NodeImpl;
import com.dallator.css.dom.CSSStyleSheetListImpl;
import com.dallator.css.parser.CSSOMParser;
import com.dallator.css.parser.selectors.AttributeConditionImpl;
import com.dallator.util.Log;
import com.dallator.util.urlhandler.UrlUtil;
import com.dallator.util.dom.DomUtil;
import com.dallator.xml.core.bom.LocationImpl;
import com.dallator.xml.core.bom.WindowImpl;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;
import com.dallator.xml.core.model.style.BaseCSSConfiguration;
import com.dallator.xml.core.model.style.DomAttributeConfiguration;
import com.dallator.xml.core.model.dom.DocumentCSSStyleSheetList;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;

import java.io.StringWriter;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMException;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.html.HTMLAnchorElement;
import org.w3c.dom.html.HTMLAppletElement;
import org.w3c.dom.html.HTMLAreaElement;
import org.w3c.dom.html.HTMLBodyElement;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLDocument;
import org.w3c.dom.html.HTMLElement;
import org.w3c.dom.html.HTMLFormElement;
import org.w3c.dom.html.HTMLFrameSetElement;
import org.w3c.dom.html.HTMLHeadElement;
import org.w3c.dom.html.HTMLIFrameElement;
import org.w3c.dom.html.HTMLImageElement;
import org.w3c.dom.html.HTMLOListElement;
import org.w3c.dom.html.HTMLObjectElement;
import org.w3c.dom.html.HTMLScriptElement;
import org.w3c.dom.stylesheets.StyleSheetList;
import org.w3c.dom.views.AbstractView;

public class HTMLDocumentImpl extends PSVIDocumentImplExt implements HTMLDocument {

    private static final long serialVersionUID = 4285791750126227180L;
    /**
     * Static, so every document shares one table; its createElementNS returns null for names it
     * has no dedicated class for, which createElementNS below turns into a generic element.
     */
    private static final HTMLDOMConfig htmlDomConfig = new HTMLDOMConfig();

    /**
     * Collection caches: each stays null until its getter first runs, and later calls get the same
     * object back instead of a new one.
     */
    private HTMLCollectionImpl applets;
    private HTMLCollectionImpl embeds;
    private HTMLCollectionImpl forms;
    private HTMLCollectionImpl images;
    private HTMLCollectionImpl links;
    private HTMLCollectionImpl anchors;
    private HTMLCollectionImpl scripts;
    private CSSStyleSheetListImpl embeddedStyleSheets;
    /**
     * Starts false and is carried over by cloneNode; it can only be changed through
     * setCaseInsensitive.
     */
    private boolean caseInsensitive = false;

    private ScriptEventHandler scriptEventHandler;
    /**
     * Non-null only between open and close; while it exists, write appends to this buffer and
     * leaves the tree alone.
     */
    private StringWriter documentWriter;
    /**
     * Exists only while a script event handler is set; setScriptEventHandler creates and drops it
     * together with the handler.
     */
    private ContentAttributeManager contentAttributeManager;
    private HTMLElementImpl currentScript;
    /**
     * Insertion anchor for write: parsed output goes right after this node, and the anchor then
     * moves to the last inserted node so that consecutive writes come out in call order.
     */
    private Node writeNode;
    /**
     * Created on the first on-event getter or setter call, so documents that never touch these
     * properties never allocate it.
     */
    private EventHandlerMap eventHandlerMap;

    public HTMLDocumentImpl() {
    }

    public HTMLDocumentImpl(DocumentType doctype) {
        super(doctype);
    }

    @HideFromJs
    @Override
    public DomAttributeConfiguration getCSSConfiguration() {
        // Built on the first request and then reused; the field is inherited, so a value already
        // set by the superclass is kept.
        if (cssConfiguration == null) {
            cssConfiguration = new HTMLViewCSSConfiguration();
        }
        return cssConfiguration;
    }

    @HideFromJs
    public void setScriptEventHandler(ScriptEventHandler scriptEventHandler) {
        // The old manager is detached before the handler changes, so it no longer points at this
        // document once it has been replaced.
        if (contentAttributeManager != null) {
            contentAttributeManager.setDocument(null);
            contentAttributeManager = null;
        }
        this.scriptEventHandler = scriptEventHandler;
        // Passing null therefore leaves the document with neither a handler nor a manager; a
        // non-null handler always gets a fresh manager bound to this document.
        if (scriptEventHandler != null) {
            contentAttributeManager = new ContentAttributeManager();
            contentAttributeManager.setDocument(this);
        }

    }

    @HideFromJs
    public ScriptEventHandler getScriptEventHandler() {
        return scriptEventHandler;
    }

    /**
     * Also resets the write anchor, so output from the script starts right after the script
     * element. Passing null clears both, and write with no open buffer then does nothing.
     */
    public void setCurrentScript(HTMLElementImpl currentScript) {
        this.currentScript = currentScript;
        writeNode = currentScript;
    }

    public HTMLElementImpl getCurrentScript() {
        return currentScript;
    }

    @Override
    public Element createElementNS(String namespaceURI, String qualifiedName, String schemaTypeInfo) throws DOMException {
        // The schema type argument is ignored; HTML elements are chosen by name alone.
        return createElementNS(namespaceURI, qualifiedName);
    }

    @Override
    public Element createElementNS(String namespaceURI, String qualifiedName) {
        // A null result means the table has no class for this name, so a plain HTMLElementImpl is
        // used and creation never returns null.
        Element result = htmlDomConfig.createElementNS(this, namespaceURI, qualifiedName);
        return result != null ? result : new HTMLElementImpl(this, namespaceURI, qualifiedName);
    }

    @Override
    public Node cloneNode(boolean deep) {
        // The copy starts as an empty document and copyContent fills it, deeply or not as asked.
        // Only the case flag is set here; the script handler, current script and cached
        // collections are not.
        final HTMLDocumentImpl doc = new HTMLDocumentImpl();
        copyContent(doc, deep);
        doc.setCaseInsensitive(isCaseInsensitive());
        return doc;
    }

    @Override
    protected boolean canRenameElements(String namespaceURI, String qualifiedName, ElementImpl element) {
        // Renaming is allowed only when the old and new tag names map to the same element class,
        // because an existing object cannot change its Java type in place.
        return htmlDomConfig.getClass(element.getTagName()) == htmlDomConfig.getClass(qualifiedName);
    }

    // HTMLDocument operations:
    @Override
    public String getDocumentBaseURI() {
        // Looks for a base element under the head and takes its href after normalization. A
        // missing head, missing base or a null normalized value all fall back to the superclass
        // base URI.
        final HTMLElement head = getHead();
        if (head != null) {
            Node base = DomUtil.findElement(head, "base", true);
            if (base != null) {
                String result = DomUtil.getAttributeValue(base, "href", null, true);
                result = UrlUtil.normalizeUrl(result);
                if (result != null) {
                    return result;
                }
            }
        }
        return super.getDocumentBaseURI();
    }

    /**
     * Gets the head node
     *
     * @return null if there is no head
     */
    public HTMLElement getHead() {
        // Only direct children of an HTML root are checked, so a head nested any deeper, or a root
        // of another element type, gives null.
        Node child, root = getDocumentElement();
        if (root instanceof HTMLElement) {
            for (child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child instanceof HTMLHeadElement) {
                    return (HTMLElement) child;
                }
            }
        }
        return null;
    }

    @Override
    public void setTitle(String title) {
        // With no title element this does nothing; it never creates one.
        HTMLTitleElementImpl t = getTitleElement();
        if (t != null) {
            t.setText(title);
        }
    }

    @Override
    public String getTitle() {
        // Get the title element and return it's text.
        HTMLTitleElementImpl t = getTitleElement();
        // Returns an empty string rather than null when there is no title element.
        return t != null ? t.getText() : "";
    }

    private HTMLTitleElementImpl getTitleElement() {
        // Only direct children of the head count, and they must be HTMLTitleElementImpl; the first
        // such child wins.
        Node child, head = getHead();
        if (head != null) {
            for (child = head.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child instanceof HTMLTitleElementImpl) {
                    return (HTMLTitleElementImpl) child;
                }
            }
        }
        return null;
    }

    @Override
    public void setBody(HTMLElement body) {
        // Only a body or frameset is accepted. A null argument fails both instanceof checks, so it
        // is also rejected with HIERARCHY_REQUEST_ERR.
        if (!(body instanceof HTMLBodyElement || body instanceof HTMLFrameSetElement)) {
            throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "Invalid body element");
        }
        HTMLElement oldBody = getBody();
        // Setting the current body again is a no-op, so the tree is not modified.
        if (body == oldBody) {
            return;
        }
        if (oldBody != null) {
            // Replacing in the old body's own parent keeps the new body at the same position in
            // the tree.
            oldBody.getParentNode().replaceChild(body, oldBody);
        } else {
            Element root = getDocumentElement();
            // Without a root element the call returns quietly and the body is not attached
            // anywhere.
            if (root != null) {
                root.appendChild(body);
            }
        }
    }

    /**
     * Gets the body node
     *
     * @return null if there is no body
     */
    @Override
    public HTMLElement getBody() {
        // Returns the first direct child of the root that is either a body or a frameset,
        // whichever comes first in document order.
        Node node, root = getDocumentElement();
        if (root instanceof HTMLElement) {
            for (node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node instanceof HTMLBodyElement) {
                    return (HTMLElement) node;
                } else if (node instanceof HTMLFrameSetElement) {
                    return (HTMLElement) node;
                }
            }
        }
        return null;
    }

    public String getDir() {
        Element root = getDocumentElement();
        // Reads the direction from the root element and gives an empty string when the root is
        // missing or not an HTMLElementImpl.
        return root instanceof HTMLElementImpl ? ((HTMLElementImpl) root).getDir() : "";
    }

    /**
     * Needs the concrete body class; with a frameset or no body the setter does nothing and the
     * getter below returns an empty string.
     */
    public void setBgColor(String bgColor) {
        HTMLElement body = getBody();
        if (body instanceof HTMLBodyElementImpl) {
            ((HTMLBodyElementImpl) body).setBgColor(bgColor);
        }
    }

    public String getBgColor() {
        HTMLElement body = getBody();
        return body instanceof HTMLBodyElementImpl ? ((HTMLBodyElementImpl) body).getBgColor() : "";
    }

    /**
     * The foreground color is stored as the body's text attribute, so this pair reads and writes
     * the same value as the body's getText and setText.
     */
    public void setFgColor(String fgColor) {
        HTMLElement body = getBody();
        if (body instanceof HTMLBodyElement) {
            ((HTMLBodyElement) body).setText(fgColor);
        }
    }

    public String getFgColor() {
        HTMLElement body = getBody();
        return body instanceof HTMLBodyElement ? ((HTMLBodyElement) body).getText() : "";
    }

    /**
     * This and the visited and active link pairs below follow one pattern: forward to the matching
     * body attribute, and do nothing or return an empty string when there is no body element.
     */
    public void setLinkColor(String linkColor) {
        HTMLElement body = getBody();
        if (body instanceof HTMLBodyElement) {
            ((HTMLBodyElement) body).setLink(linkColor);
        }
    }

    public String getLinkColor() {
        HTMLElement body = getBody();
        return body instanceof HTMLBodyElement ? ((HTMLBodyElement) body).getLink() : "";
    }

    public void setVlinkColor(String vlinkColor) {
        HTMLElement body = getBody();
        if (body instanceof HTMLBodyElement) {
            ((HTMLBodyElement) body).setVLink(vlinkColor);
        }
    }

    public String getVlinkColor() {
        HTMLElement body = getBody();
        return body instanceof HTMLBodyElement ? ((HTMLBodyElement) body).getVLink() : "";
    }

    public void setAlinkColor(String alinkColor) {
        HTMLElement body = getBody();
        if (body instanceof HTMLBodyElement) {
            ((HTMLBodyElement) body).setALink(alinkColor);
        }
    }

    public String getAlinkColor() {
        HTMLElement body = getBody();
        return body instanceof HTMLBodyElement ? ((HTMLBodyElement) body).getALink() : "";
    }

    @Override
    public Element getElementById(String elementId) {
        // Searches the whole document depth-first from the document node and returns the first
        // match in document order.
        return findElementById(elementId, this);
    }

    /**
     * A null id or null parent gives null. The search is pre-order: an element is tested before
     * its descendants, and an element's subtree is fully searched before its next sibling.
     * Recursion depth grows with tree depth.
     */
    private Element findElementById(String elementId, Node parent) {
        if (elementId == null || parent == null) {
            return null;
        }
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                if (elementId.equals(((Element) child).getAttribute("id"))) {
                    return (Element) child;
                }
                final Element result = findElementById(elementId, child);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    @Override
    public NodeList getElementsByName(String elementName) {
        return new NameNodeListImpl(this, elementName);
    }

    @Override
    public NodeList getElementsByTagName(String tagname) {
        // The name is lowercased before the lookup, so "DIV" finds div elements. A null name
        // throws before any lookup.
        final NodeList list = super.getElementsByTagName(tagname.toLowerCase());
        // While a script runs and the request names that script's tag, the list is cut off at the
        // running script. For example, during the second of three script elements, asking for
        // "script" reports a length of 2.
        if (currentScript != null &&
                currentScript.getNodeName().toLowerCase().equals(tagname.toLowerCase()) &&
                list.getLength() > 0) {
            return new LimitingWrapperdNodeList(list, currentScript);
        } else {
            return list;
        }
    }

    @Override
    public NodeList getElementsByTagNameNS(String namespaceURI, String localName) {
        // The local name is lowercased as well; a null or empty namespace goes through
        // getElementsByTagName, so the running-script cutoff applies there too.
        final String name = localName.toLowerCase();
        if (namespaceURI != null && namespaceURI.length() > 0) {
            return super.getElementsByTagNameNS(namespaceURI, name);
        } else {
            return getElementsByTagName(name);
        }
    }

    public NodeList getElementsByClassName(String classNames) {
        return new ClassNodeListImpl(this, classNames);
    }

    public Element querySelector(String selectors) {
        // Builds a new selector list and takes its first item, so this returns null when nothing
        // matches.
        return (Element) querySelectorAll(selectors).item(0);
    }

    public NodeList querySelectorAll(String selectors) {
        return new SelectorNodeListImpl(this, selectors);
    }

    /**
     * Named property lookup: no match gives null, exactly one match gives that element, or its
     * content window if it is an iframe, and several matches give the whole collection.
     */
    public Object get(String name) {
        final HTMLCollectionImpl col = new HTMLCollectionImpl(this, new NamedElementFilter(name), true);
        final int length = col.getLength();
        if (length > 0) {
            if (length == 1) {
                final Node node = col.item(0);
                if (node instanceof HTMLIFrameElement) {
                    return ((HTMLIFrameElementImpl) node).getContentWindow();
                }
                return node;
            } else {
                return col;
            }
        }
        return null;
    }

    @Override
    public HTMLCollection getAnchors() {
        // Each named collection pairs this document with one filter class and is built only once;
        // the filters at the end of the class decide membership and named lookup.
        if (anchors == null) {
            anchors = new HTMLCollectionImpl(this, new AnchorFilter(), true);
        }
        return anchors;
    }

    @Override
    public HTMLCollection getLinks() {
        if (links == null) {
            links = new HTMLCollectionImpl(this, new LinkFilter(), true);
        }
        return links;
    }

    @Override
    public HTMLCollection getImages() {
        if (images == null) {
            images = new HTMLCollectionImpl(this, new ImageFilter(), true);
        }
        return images;
    }

    @Override
    public HTMLCollection getForms() {
        if (forms == null) {
            forms = new HTMLCollectionImpl(this, new FormFilter(), true);
        }
        return forms;
    }

    public HTMLCollection getScripts() {
        if (scripts == null) {
            scripts = new HTMLCollectionImpl(this, new ScriptFilter(), true);
        }
        return scripts;
    }

    public HTMLCollection getEmbeds() {
        if (embeds == null) {
            embeds = new HTMLCollectionImpl(this, new EmbedFilter(), true);
        }
        return embeds;
    }

    public HTMLCollection getPlugins() {
        // Plugins and embeds are the same collection object, so changes seen through one are seen
        // through the other.
        return getEmbeds();
    }

    @Override
    public HTMLCollection getApplets() {
        if (applets == null) {
            applets = new HTMLCollectionImpl(this, new AppletFilter(), true);
        }
        return applets;
    }

    @Override
    public StyleSheetList getEmbeddedStyleSheets() {
        // Embedded sheets are those owned by style elements; external sheets are built on the same
        // lazy pattern in the next getter, using a field inherited from the superclass.
        if (embeddedStyleSheets == null) {
            embeddedStyleSheets = new EmbeddedStyleSheetList(this);
        }
        return embeddedStyleSheets;
    }

    @Override
    public StyleSheetList getExternalStyleSheets() {
        if (externalStyleSheets == null) {
            externalStyleSheets = new ExternalStyleSheetList(this);
        }
        return externalStyleSheets;
    }

    @Override
    public void open() {
        // A second open keeps the existing buffer and whatever it already holds.
        if (documentWriter == null) {
            documentWriter = new StringWriter();
        }
    }

    @Override
    public void close() {
        // Dropping the buffer sends later writes back to insertion at the write anchor.
        if (documentWriter != null) {
            documentWriter = null;
        }
    }

    @Override
    public void write(String text) {
        // The open buffer takes priority; only without one is the text parsed and put into the
        // tree, and with neither a buffer nor an anchor the text is dropped.
        if (documentWriter != null) {
            documentWriter.write(text);
        } else if (writeNode != null) {
            // The fragment is inserted into the anchor's parent just before the anchor's next
            // sibling, which places it directly after the anchor.
            final Node n = HTMLElementImpl.insertParsedHtml(text, writeNode.getParentNode(), writeNode.getNextSibling());
            // When the insert returns null the anchor stays where it was, so a later write still
            // lands after the last successful output.
            if (n != null) {
                writeNode = n;
            }
        }
    }

    @Override
    public void writeln(String text) {
        // Appends one newline and then follows the same buffer-or-insert path as write.
        write(text + "\n");
    }

    @Override
    public String getURL() {
        // Returns the document URI only if java.net.URL can parse it; a null or malformed URI
        // falls into the catch and yields null.
        try {
            return new URL(getDocumentURI()).toString();
        } catch (Exception ex) {
        }
        return null;
    }

    @Override
    public String getDomain() {
        try {
            final URL url = new URL(getDocumentURI());
            // Host plus port, with the port left out when none is given or it is 80. For example,
            // port 8080 on host h gives "h:8080", and an explicit port 80 gives just "h".
            String result = url.getHost();
            int port = url.getPort();
            if (port != -1 && port != 80) {
                result += ":" + port;
            }
            return result;
        } catch (Exception ex) {
            // A parse failure prints its stack trace and the method returns null.
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    public String getReferrer() {
        return "";
    }

    /**
     * The character set reported here is the XML encoding recorded for the document.
     */
    public String getCharacterSet() {
        return getXmlEncoding();
    }

    public String getLastModified() {
        // Formats the current time on every call, in the default time zone and locale, rather than
        // any stored modification time.
        final SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        return sdf.format(new Date());
    }

    /**
     * Cookies are not stored: setting does nothing, and getCookie always returns an empty string.
     */
    @Override
    public void setCookie(String cookie) {
    }

    @Override
    public String getCookie() {
        return "";
    }

    public Element getActiveElement() {
        // The active element is always reported as the body, which may be null when there is none.
        return getBody();
    }

    public String getReadyState() {
        return "complete";
    }

    public LocationImpl getLocation() {
        // The location comes from the default view only when that view is a WindowImpl; any other
        // view, or none, gives null.
        final AbstractView view = getDefaultView();
        if (view instanceof WindowImpl) {
            return ((WindowImpl) view).getLocation();
        }
        return null;
    }

    public boolean hasFocus() {
        return true;
    }

    public void clear() {
    }

    public void setDesignMode(String mode) {
    }

    /**
     * Design mode cannot be turned on: the setter above ignores its argument and this always
     * reports "off".
     */
    public String getDesignMode() {
        return "off";
    }

    public String getCompatMode() {
        return "CSS1Compat";
    }

    @HideFromJs
    @Override
    public Log getLog() {
        // Overridden only to carry HideFromJs, hiding it from scripts; the result is the
        // superclass value unchanged. The CSS parser and DOM config getters work the same way.
        return super.getLog();
    }

    @HideFromJs
    @Override
    public CSSOMParser getCSSOMParser() {
        return super.getCSSOMParser();
    }

    private EventHandlerMap getEventHandlerMap() {
        if (eventHandlerMap == null) {
            // Created on first use by any on-event getter or setter, then shared by all of them.
            eventHandlerMap = new EventHandlerMap(this, this);
        }
        return eventHandlerMap;
    }

    /**
     * Each handler property pair uses one key: the setter stores through setEventHandlerByIDLAttr
     * and the getter reads through getEventHandler with the same "on"-prefixed name, so a pair's
     * two strings must stay identical.
     */
    public void setOnabort(Object onabort) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onabort", onabort);
    }

    public Object getOnabort() {
        return getEventHandlerMap().getEventHandler("onabort");
    }

    public void setOnblur(Object onblur) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onblur", onblur);
    }

    public Object getOnblur() {
        return getEventHandlerMap().getEventHandler("onblur");
    }

    public void setOncancel(Object oncancel) {
        getEventHandlerMap().setEventHandlerByIDLAttr("oncancel", oncancel);
    }

    public Object getOncancel() {
        return getEventHandlerMap().getEventHandler("oncancel");
    }

    public void setOncanplay(Object oncanplay) {
        getEventHandlerMap().setEventHandlerByIDLAttr("oncanplay", oncanplay);
    }

    public Object getOncanplay() {
        return getEventHandlerMap().getEventHandler("oncanplay");
    }

    public void setOncanplaythrough(Object oncanplaythrough) {
        getEventHandlerMap().setEventHandlerByIDLAttr("oncanplaythrough", oncanplaythrough);
    }

    public Object getOncanplaythrough() {
        return getEventHandlerMap().getEventHandler("oncanplaythrough");
    }

    public void setOnchange(Object onchange) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onchange", onchange);
    }

    public Object getOnchange() {
        return getEventHandlerMap().getEventHandler("onchange");
    }

    public void setOnclick(Object onclick) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onclick", onclick);
    }

    public Object getOnclick() {
        return getEventHandlerMap().getEventHandler("onclick");
    }

    public void setOnclose(Object onclose) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onclose", onclose);
    }

    public Object getOnclose() {
        return getEventHandlerMap().getEventHandler("onclose");
    }

    public void setOncontextmenu(Object oncontextmenu) {
        getEventHandlerMap().setEventHandlerByIDLAttr("oncontextmenu", oncontextmenu);
    }

    public Object getOncontextmenu() {
        return getEventHandlerMap().getEventHandler("oncontextmenu");
    }

    public void setOncuechange(Object oncuechange) {
        getEventHandlerMap().setEventHandlerByIDLAttr("oncuechange", oncuechange);
    }

    public Object getOncuechange() {
        return getEventHandlerMap().getEventHandler("oncuechange");
    }

    public void setOndblclick(Object ondblclick) {
        getEventHandlerMap().setEventHandlerByIDLAttr("ondblclick", ondblclick);
    }

    public Object getOndblclick() {
        return getEventHandlerMap().getEventHandler("ondblclick");
    }

    public void setOndrag(Object ondrag) {
        getEventHandlerMap().setEventHandlerByIDLAttr("ondrag", ondrag);
    }

    public Object getOndrag() {
        return getEventHandlerMap().getEventHandler("ondrag");
    }

    public void setOndragend(Object ondragend) {
        getEventHandlerMap().setEventHandlerByIDLAttr("ondragend", ondragend);
    }

    public Object getOndragend() {
        return getEventHandlerMap().getEventHandler("ondragend");
    }

    public void setOndragenter(Object ondragenter) {
        getEventHandlerMap().setEventHandlerByIDLAttr("ondragenter", ondragenter);
    }

    public Object getOndragenter() {
        return getEventHandlerMap().getEventHandler("ondragenter");
    }

    public void setOndragleave(Object ondragleave) {
        getEventHandlerMap().setEventHandlerByIDLAttr("ondragleave", ondragleave);
    }

    public Object getOndragleave() {
        return getEventHandlerMap().getEventHandler("ondragleave");
    }

    public void setOndragover(Object ondragover) {
        getEventHandlerMap().setEventHandlerByIDLAttr("ondragover", ondragover);
    }

    public Object getOndragover() {
        return getEventHandlerMap().getEventHandler("ondragover");
    }

    public void setOndragstart(Object ondragstart) {
        getEventHandlerMap().setEventHandlerByIDLAttr("ondragstart", ondragstart);
    }

    public Object getOndragstart() {
        return getEventHandlerMap().getEventHandler("ondragstart");
    }

    public void setOndrop(Object ondrop) {
        getEventHandlerMap().setEventHandlerByIDLAttr("ondrop", ondrop);
    }

    public Object getOndrop() {
        return getEventHandlerMap().getEventHandler("ondrop");
    }

    public void setOndurationchange(Object ondurationchange) {
        getEventHandlerMap().setEventHandlerByIDLAttr("ondurationchange", ondurationchange);
    }

    public Object getOndurationchange() {
        return getEventHandlerMap().getEventHandler("ondurationchange");
    }

    public void setOnemptied(Object onemptied) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onemptied", onemptied);
    }

    public Object getOnemptied() {
        return getEventHandlerMap().getEventHandler("onemptied");
    }

    public void setOnended(Object onended) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onended", onended);
    }

    public Object getOnended() {
        return getEventHandlerMap().getEventHandler("onended");
    }

    public void setOnerror(Object onerror) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onerror", onerror);
    }

    public Object getOnerror() {
        return getEventHandlerMap().getEventHandler("onerror");
    }

    public void setOnfocus(Object onfocus) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onfocus", onfocus);
    }

    public Object getOnfocus() {
        return getEventHandlerMap().getEventHandler("onfocus");
    }

    public void setOninput(Object oninput) {
        getEventHandlerMap().setEventHandlerByIDLAttr("oninput", oninput);
    }

    public Object getOninput() {
        return getEventHandlerMap().getEventHandler("oninput");
    }

    public void setOninvalid(Object oninvalid) {
        getEventHandlerMap().setEventHandlerByIDLAttr("oninvalid", oninvalid);
    }

    public Object getOninvalid() {
        return getEventHandlerMap().getEventHandler("oninvalid");
    }

    public void setOnkeydown(Object onkeydown) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onkeydown", onkeydown);
    }

    public Object getOnkeydown() {
        return getEventHandlerMap().getEventHandler("onkeydown");
    }

    public void setOnkeypress(Object onkeypress) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onkeypress", onkeypress);
    }

    public Object getOnkeypress() {
        return getEventHandlerMap().getEventHandler("onkeypress");
    }

    public void setOnkeyup(Object onkeyup) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onkeyup", onkeyup);
    }

    public Object getOnkeyup() {
        return getEventHandlerMap().getEventHandler("onkeyup");
    }

    /**
     * As with the others, onload is read and written under the same "onload" key, so a value set
     * here is what getOnload returns.
     */
    public void setOnload(Object onload) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onload", onload);
    }

    public Object getOnload() {
        return getEventHandlerMap().getEventHandler("onload");
    }

    public void setOnloadeddata(Object onloadeddata) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onloadeddata", onloadeddata);
    }

    public Object getOnloadeddata() {
        return getEventHandlerMap().getEventHandler("onloadeddata");
    }

    public void setOnloadedmetadata(Object onloadedmetadata) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onloadedmetadata", onloadedmetadata);
    }

    public Object getOnloadedmetadata() {
        return getEventHandlerMap().getEventHandler("onloadedmetadata");
    }

    public void setOnloadstart(Object onloadstart) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onloadstart", onloadstart);
    }

    public Object getOnloadstart() {
        return getEventHandlerMap().getEventHandler("onloadstart");
    }

    public void setOnmousedown(Object onmousedown) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onmousedown", onmousedown);
    }

    public Object getOnmousedown() {
        return getEventHandlerMap().getEventHandler("onmousedown");
    }

    public void setOnmousemove(Object onmousemove) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onmousemove", onmousemove);
    }

    public Object getOnmousemove() {
        return getEventHandlerMap().getEventHandler("onmousemove");
    }

    public void setOnmouseout(Object onmouseout) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onmouseout", onmouseout);
    }

    public Object getOnmouseout() {
        return getEventHandlerMap().getEventHandler("onmouseout");
    }

    public void setOnmouseover(Object onmouseover) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onmouseover", onmouseover);
    }

    public Object getOnmouseover() {
        return getEventHandlerMap().getEventHandler("onmouseover");
    }

    public void setOnmouseup(Object onmouseup) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onmouseup", onmouseup);
    }

    public Object getOnmouseup() {
        return getEventHandlerMap().getEventHandler("onmouseup");
    }

    public void setOnmousewheel(Object onmousewheel) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onmousewheel", onmousewheel);
    }

    public Object getOnmousewheel() {
        return getEventHandlerMap().getEventHandler("onmousewheel");
    }

    public void setOnpause(Object onpause) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onpause", onpause);
    }

    public Object getOnpause() {
        return getEventHandlerMap().getEventHandler("onpause");
    }

    public void setOnplay(Object onplay) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onplay", onplay);
    }

    public Object getOnplay() {
        return getEventHandlerMap().getEventHandler("onplay");
    }

    public void setOnplaying(Object onplaying) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onplaying", onplaying);
    }

    public Object getOnplaying() {
        return getEventHandlerMap().getEventHandler("onplaying");
    }

    public void setOnprogress(Object onprogress) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onprogress", onprogress);
    }

    public Object getOnprogress() {
        return getEventHandlerMap().getEventHandler("onprogress");
    }

    public void setOnratechange(Object onratechange) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onratechange", onratechange);
    }

    public Object getOnratechange() {
        return getEventHandlerMap().getEventHandler("onratechange");
    }

    public void setOnreset(Object onreset) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onreset", onreset);
    }

    public Object getOnreset() {
        return getEventHandlerMap().getEventHandler("onreset");
    }

    public void setOnscroll(Object onscroll) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onscroll", onscroll);
    }

    public Object getOnscroll() {
        return getEventHandlerMap().getEventHandler("onscroll");
    }

    public void setOnseeked(Object onseeked) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onseeked", onseeked);
    }

    public Object getOnseeked() {
        return getEventHandlerMap().getEventHandler("onseeked");
    }

    public void setOnseeking(Object onseeking) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onseeking", onseeking);
    }

    public Object getOnseeking() {
        return getEventHandlerMap().getEventHandler("onseeking");
    }

    public void setOnselect(Object onselect) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onselect", onselect);
    }

    public Object getOnselect() {
        return getEventHandlerMap().getEventHandler("onselect");
    }

    public void setOnshow(Object onshow) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onshow", onshow);
    }

    public Object getOnshow() {
        return getEventHandlerMap().getEventHandler("onshow");
    }

    public void setOnstalled(Object onstalled) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onstalled", onstalled);
    }

    public Object getOnstalled() {
        return getEventHandlerMap().getEventHandler("onstalled");
    }

    public void setOnsubmit(Object onsubmit) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onsubmit", onsubmit);
    }

    public Object getOnsubmit() {
        return getEventHandlerMap().getEventHandler("onsubmit");
    }

    public void setOnsuspend(Object onsuspend) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onsuspend", onsuspend);
    }

    public Object getOnsuspend() {
        return getEventHandlerMap().getEventHandler("onsuspend");
    }

    public void setOntimeupdate(Object ontimeupdate) {
        getEventHandlerMap().setEventHandlerByIDLAttr("ontimeupdate", ontimeupdate);
    }

    public Object getOntimeupdate() {
        return getEventHandlerMap().getEventHandler("ontimeupdate");
    }

    public void setOnvolumechange(Object onvolumechange) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onvolumechange", onvolumechange);
    }

    public Object getOnvolumechange() {
        return getEventHandlerMap().getEventHandler("onvolumechange");
    }

    /**
     * The last pair follows the same pattern; any new handler property needs a setter and getter
     * using one shared key.
     */
    public void setOnwaiting(Object onwaiting) {
        getEventHandlerMap().setEventHandlerByIDLAttr("onwaiting", onwaiting);
    }

    public Object getOnwaiting() {
        return getEventHandlerMap().getEventHandler("onwaiting");
    }

    @HideFromJs
    @Override
    public DOMConfiguration getDomConfig() {
        return super.getDomConfig();
    }

    @HideFromJs
    public boolean isCaseInsensitive() {
        return caseInsensitive;
    }

    @HideFromJs
    public void setCaseInsensitive(boolean caseInsensitive) {
        // Set through this method or by cloneNode when copying the flag to the new document.
        this.caseInsensitive = caseInsensitive;
    }

    @Override
    protected void addEventListener(NodeImpl target, String type, EventListener listener, boolean useCapture) {
        // The listener is registered with the superclass first; the script handler is then told
        // about it under the "on"-prefixed name, so a "click" listener is reported as "onclick",
        // matching the handler property keys.
        super.addEventListener(target, type, listener, useCapture);
        if (getScriptEventHandler() != null) {
            getScriptEventHandler().eventListenerAdded(target, "on" + type, listener);
        }
    }

    @HideFromJs
    public int getChangeCount() {
        // Exposes the superclass change counter to non-script callers.
        return super.changes();
    }

    /**
     * CSS settings for HTML: attribute names are compared through matchString, and class, id, lang
     * and style are the attributes used for class selectors, id selectors, language and inline
     * style.
     */
    static final class HTMLViewCSSConfiguration extends BaseCSSConfiguration {
        @Override
        protected boolean matchesAttribute(Attr attr, String name) {
            return AttributeConditionImpl.matchString(attr.getLocalName(), name, false);
        }

        @Override
        protected String getClassAttributeName() {
            return "class";
        }

        @Override
        protected String getIdAttributeName() {
            return "id";
        }

        @Override
        public String getLanguageAttributeName() {
            return "lang";
        }

        @Override
        protected String getStyleAttributeName() {
            return "style";
        }

        @Override
        public boolean useCaseSensitiveSelector(Node node) {
            // Only the type attribute of an ordered list uses case-sensitive matching, since its
            // values such as "a" and "A" select different numbering styles; every other node gives
            // false.
            return (node.getNodeType() == Node.ATTRIBUTE_NODE &&
                    ((AttrNSImpl) node).getOwnerElement() instanceof HTMLOListElement &&
                    node.getLocalName().equalsIgnoreCase("type"));
        }
    }

    /**
     * Counts only style elements as owners of embedded sheets.
     */
    final class EmbeddedStyleSheetList extends DocumentCSSStyleSheetList {
        public EmbeddedStyleSheetList(PSVIDocumentImplExt document) {
            super(document);
        }

        @Override
        protected boolean isStyleSheetOwner(EventTarget owner) {
            return owner instanceof HTMLStyleElementImpl;
        }
    }

    final class ExternalStyleSheetList extends ExternalCSSStyleSheetList {
        public ExternalStyleSheetList(PSVIDocumentImplExt document) {
            super(document);
        }

        @Override
        protected boolean isStyleSheetOwner(EventTarget owner) {
            // Adds link elements to the owners the superclass already accepts.
            return owner instanceof HTMLLinkElementImpl || super.isStyleSheetOwner(owner);
        }
    }

    /**
     * Picks elements by a fixed name for document named lookup; both acceptNode forms share
     * acceptNodeInternal.
     */
    static final class NamedElementFilter implements HTMLCollectionFilter {
        private final String name;

        public NamedElementFilter(String name) {
            this.name = name;
        }

        @Override
        public boolean acceptNode(Node node) {
            return acceptNodeInternal(node, name);
        }

        @Override
        public boolean acceptNode(Node node, String name) {
            // The named form matches only when the requested name equals this filter's own name
            // and the element also passes the fixed-name test.
            return name != null && name.equals(this.name) && acceptNodeInternal(node, name);
        }

        public boolean acceptNodeInternal(Node node, String name) {
            // Applets, embeds, forms, iframes, images and objects match on their name attribute;
            // applets and objects also match on id.
            if ((node instanceof HTMLAppletElement || node instanceof HTMLEmbedElementImpl || node instanceof HTMLFormElement || node instanceof HTMLIFrameElement || node instanceof HTMLImageElement || node instanceof HTMLObjectElement) &&
                    name != null && name.equals(((Element) node).getAttribute("name"))) {
                return true;
            } else if ((node instanceof HTMLAppletElement || node instanceof HTMLObjectElement) &&
                    name != null && name.equals(((Element) node).getAttribute("id"))) {
                return true;
            } else if (node instanceof HTMLImageElement && name != null && name.equals(((Element) node).getAttribute("id"))) {
                // images match by id only if they also carry a name attribute
                return ((Element) node).getAttributeNode("name") != null;
            } else {
                return false;
            }
        }
    }

    static final class AnchorFilter implements HTMLCollectionFilter {
        @Override
        public boolean acceptNode(Node node) {
            // Only anchors whose name attribute is non-empty count, so anchors with just an href
            // are left out.
            return node instanceof HTMLAnchorElement && ((Element) node).getAttribute("name").length() > 0;
        }
        @Override
        public boolean acceptNode(Node node, String name) {
            // Named lookup in the anchor collection matches on name alone, not id.
            return acceptNode(node) && (name != null && name.equals(((Element) node).getAttribute("name")));
        }
    }

    static final class LinkFilter implements HTMLCollectionFilter {
        @Override
        public boolean acceptNode(Node node) {
            // Links are anchors and areas that have a non-empty href attribute.
            return (node instanceof HTMLAnchorElement || node instanceof HTMLAreaElement ) &&
                    ((Element) node).getAttribute("href").length() > 0;
        }
        @Override
        public boolean acceptNode(Node node, String name) {
            // Named lookup matches either name or id and requires a non-null name.
            return acceptNode(node) &&
                    (name.equals(((Element) node).getAttribute("name")) ||
                            name.equals(((Element) node).getAttribute("id")));
        }
    }

    static final class ImageFilter implements HTMLCollectionFilter {
        @Override
        public boolean acceptNode(Node node) {
            // Every image element counts; named lookup below matches name or id.
            return node instanceof HTMLImageElement;
        }
        @Override
        public boolean acceptNode(Node node, String name) {
            return acceptNode(node) &&
                    (name.equals(((Element) node).getAttribute("name")) ||
                            name.equals(((Element) node).getAttribute("id")));
        }
    }

    static final class FormFilter implements HTMLCollectionFilter {
        @Override
        public boolean acceptNode(Node node) {
            // Every form element counts; named lookup matches the name or id attribute.
            return node instanceof HTMLFormElement;
        }
        @Override
        public boolean acceptNode(Node node, String name) {
            return acceptNode(node) && (
                    name != null && name.equals(((Element) node).getAttribute("name")) ||
                            name.equals(((Element) node).getAttribute("id")));
        }
    }

    static final class ScriptFilter implements HTMLCollectionFilter {
        @Override
        public boolean acceptNode(Node node) {
            // Every script element counts, whether it is inline or external; named lookup matches
            // name or id.
            return node instanceof HTMLScriptElement;
        }
        @Override
        public boolean acceptNode(Node node, String name) {
            return acceptNode(node) &&
                    (name.equals(((Element) node).getAttribute("name")) ||
                            name.equals(((Element) node).getAttribute("id")));
        }
    }

    static final class EmbedFilter implements HTMLCollectionFilter {
        @Override
        public boolean acceptNode(Node node) {
            // Matches the concrete embed class, not an interface; named lookup matches name or id.
            return node instanceof HTMLEmbedElementImpl;
        }
        @Override
        public boolean acceptNode(Node node, String name) {
            return acceptNode(node) &&
                    (name.equals(((Element) node).getAttribute("name")) ||
                            name.equals(((Element) node).getAttribute("id")));
        }
    }

    // Contains both applets and Java objects (by codetype or classid)
    static final class AppletFilter implements HTMLCollectionFilter {
        @Override
        public boolean acceptNode(Node node) {
            return node instanceof HTMLAppletElement ||
                    node instanceof HTMLObjectElement && (
                            "application/java".equals(((Element) node).getAttribute("codetype")) ||
                                    ((Element) node).getAttribute("classid").startsWith("java:"));
        }
        @Override
        public boolean acceptNode(Node node, String name) {
            // Named lookup in the applet collection matches name or id, like the other
            // collections.
            return acceptNode(node) &&
                    (name.equals(((Element) node).getAttribute("name")) ||
                            name.equals(((Element) node).getAttribute("id")));
        }
    }

    /**
     * Wraps a tag-name list while a script is running so that its reported length stops at the
     * running script.
     */
    private static final class LimitingWrapperdNodeList implements NodeList {
        private final NodeList nodes;
        private final Node limitNode;

        public LimitingWrapperdNodeList(NodeList nodes, Node limitNode) {
            this.nodes = nodes;
            this.limitNode = limitNode;
        }

        @Override
        public Node item(int index) {
            // Items are passed through unchanged; only getLength applies the cutoff.
            return nodes.item(index);
        }

        @Override
        public int getLength() {
            // Scans from the start on every call and returns the limit node's position plus one.
            // For example, with [s1, s2, s3] and limit s2 the length is 2; if the limit node is
            // not in the list, the full length is returned.
            for (int i = 0; i < nodes.getLength(); i++) {
                Node n = nodes.item(i);
                if (n == limitNode) {
                    return i + 1;
                }
            }
            return nodes.getLength();
        }
    }
}
