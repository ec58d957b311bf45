/*
 * Implements an iframe element. Its attributes map straight onto DOM attributes. It also builds
 * the frame's content document lazily and caches it until src or srcdoc changes. On the first
 * getContentDocument call, it takes non-empty srcdoc markup, or else fetches the src URL against
 * the base URI, and parses the result with a SourceLoader that falls back to HTML5. Any failure is
 * logged and leaves an empty HTML document without a title. The log comes from an explicitly set
 * one, the view root, the owner document or a default, in that order. The URL stream handler
 * always comes from the owner document.
 */
package com.dallator.xml.core.model.dom.html;

import com.dallator.security.SecureObjectFactory;
import com.dallator.security.SecurityContext;
import com.dallator.util.Log;
import com.dallator.util.LogLevel;
import com.dallator.util.ResourceType;
import com.dallator.util.dom.NodeUtils;
import com.dallator.util.dom.DomUtils;
import com.dallator.util.TextUtils;
import com.dallator.util.text.XMLSource;
import com.dallator.util.text.decode.TextDecoder;
import com.dallator.util.url.UrlUtils;
import com.dallator.w3c.dom.html.HTMLIFrameElement;
import com.dallator.xml.htmlmodel.SourceLoader;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;
import com.dallator.xml.core.javascript.html.HTMLIFrameElement2;
import com.dallator.xml.core.javascript.ViewUtils;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.view.layout.ViewRoot;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.views.AbstractView;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class HTMLIFrameElementImpl extends HTMLElementImpl implements
		HTMLIFrameElement, HTMLIFrameElement2 {

	/**
	 * Set before any loading is tried, so a failed load is not retried on later calls; only
	 * handleAttributeChange clears it.
	 */
	private boolean contentLoaded = false;

	/**
	 * Cached result of getContentDocument; null before the first call and after src or srcdoc
	 * changes.
	 */
	private Document contentDocument;

	/**
	 * Last-resort log used by resolveLog when no other log can be found.
	 */
	private final Log defaultLog = new Log();

	/**
	 * Log set through setLog; when non-null it takes precedence over every other source in
	 * resolveLog.
	 */
	private Log log;

	/**
	 * A src equal to this value skips loading, so the frame gets the empty fallback document.
	 */
	private static final String aboutBlankUrl = "about:blank";

	private static final long serialVersionUID = 2393622754706230429L;

	public HTMLIFrameElementImpl(HTMLDocumentImpl owner, String namespaceUri,
			String qualifiedName) {
		super(owner, namespaceUri, qualifiedName);
	}

	@Override
	public void setAlign(String align) {
		setAttribute("align", align);
	}

	@Override
	public String getAlign() {
		// The raw attribute value is passed through Utils.capitalize, so the getter may differ
		// from what setAlign stored.
		return Utils.capitalize(getAttribute("align"));
	}

	@Override
	public void setFrameBorder(String align) {
		setAttribute("frameborder", align);
	}

	@Override
	public String getFrameBorder() {
		return getAttribute("frameborder");
	}

	@Override
	public void setWidth(String width) {
		setAttribute("width", width);
	}

	@Override
	public String getWidth() {
		return getAttribute("width");
	}

	@Override
	public void setHeight(String height) {
		setAttribute("height", height);
	}

	@Override
	public String getHeight() {
		return getAttribute("height");
	}

	@Override
	public void setLongDesc(String longDesc) {
		setAttribute("longdesc", longDesc);
	}

	@Override
	public String getLongDesc() {
		return getAttribute("longdesc");
	}

	@Override
	public void setMarginWidth(String marginWidth) {
		setAttribute("marginwidth", marginWidth);
	}

	@Override
	public String getMarginWidth() {
		return getAttribute("marginwidth");
	}

	@Override
	public void setMarginHeight(String marginHeight) {
		setAttribute("marginheight", marginHeight);
	}

	@Override
	public String getMarginHeight() {
		return getAttribute("marginheight");
	}

	@Override
	public void setName(String name) {
		setAttribute("name", name);
	}

	@Override
	public String getName() {
		return getAttribute("name");
	}

	@Override
	public void setScrolling(String scrolling) {
		setAttribute("scrolling", scrolling);
	}

	@Override
	public String getScrolling() {
		return Utils.capitalize(getAttribute("scrolling"));
	}

	/**
	 * Boolean attribute: isSeamless tests only that the attribute is present, not its value.
	 */
	public void setSeamless(boolean seamless) {
		setBooleanAttribute("seamless", seamless);
	}

	public boolean isSeamless() {
		return hasNamedAttribute("seamless");
	}

	@Override
	public void setSrc(String src) {
		setAttribute("src", src);
	}

	@Override
	public String getSrc() {
		return getAttribute("src");
	}

	public void setSrcdoc(String srcdoc) {
		setAttribute("srcdoc", srcdoc);
	}

	public String getSrcdoc() {
		return getAttribute("srcdoc");
	}

	/**
	 * Loads at most once per src/srcdoc value and returns the cached document afterwards, so
	 * repeated calls are cheap and return the same instance.
	 */
	public Document getContentDocument() {
		if (contentLoaded) {
			return contentDocument;
		}
		contentLoaded = true;
		String sourceString = getSrcdoc();
		boolean fromSrcdoc = false;
		// srcdoc wins over src: with srcdoc="<p>x</p>" and src="a.html", the markup is parsed and
		// the URL is never fetched.
		if (!TextUtils.isEmpty((CharSequence) sourceString)) {
			fromSrcdoc = true;
		} else {
			sourceString = getSrc();
		}
		// An empty source or about:blank skips straight to the empty fallback document below.
		if (!TextUtils.isEmpty((CharSequence) sourceString) && !sourceString.equals(aboutBlankUrl)) {
			try { // Any failure while loading the content is only logged.
				XMLSource source = new XMLSource();
				if (fromSrcdoc) {
					// srcdoc is taken as document text, not as a URL, so nothing is fetched in
					// this branch.
					source.setDocument(sourceString);
				} else {
					InputSource input = new InputSource(UrlUtils.resolveAndNormalize(this.getBaseURI(), sourceString));
					// The connection goes through SecurityContext.untrusted() tagged as
					// ResourceType.IFRAME and uses the owner document's stream handler.
					URLConnection connection = SecurityContext.untrusted().
							withResourceType(ResourceType.IFRAME).
							newURL(input.getSystemId(), resolveStreamHandler()).openConnection();
					try {
						input.setByteStream(connection.getInputStream());
					} catch(IOException ioex){
						resolveLog().resourceWarning(ResourceType.IFRAME, "iFrame document %%url%% could not be loaded. ["+NodeUtils.appendLocation((Node) this, new StringBuilder())+"]", sourceString, ioex);
						// For HTTP, the error body is used instead, so a server error page can
						// still be parsed; getErrorStream may return null.
						if(connection instanceof HttpURLConnection){
							input.setByteStream(((HttpURLConnection)connection).getErrorStream());
						}
					}
					// With no stream, source keeps no document, the parse step is skipped and the
					// empty fallback applies.
					if(input.getByteStream()!=null){
						source = TextDecoder.readSourceWithFlag(input, ResourceType.IFRAME, resolveStreamHandler(), null, true);
					}
				}
                if(source.getDocument()!=null) {
					SourceLoader loader = SecureObjectFactory.createXmlProcessor();
					loader.setUrlStreamHandler(resolveStreamHandler());
					// The input type is auto-detected, and HTML5 is the fallback when detection
					// does not settle it.
					loader.setFallbackType(SourceLoader.DocumentType2.HTML5);
					loader.setHtml5Preferred(true);
					loader.setInputType(SourceLoader.DocumentType2.AUTODETECT);
					loader.setCleanupMode(2);
					try {
						// Each processing failure below is only logged and leaves contentDocument
						// null, which triggers the fallback.
						contentDocument = loader.process(source).getDocument();
					} catch (IOException e) {
						resolveLog().throwable(e, "Unable to load Iframe element");
					} catch (SAXException e) {
						resolveLog().throwable(e, "Unable to parse Iframe element");
					} catch (TransformerException e) {
						resolveLog().throwable(e, "Unable to transform Iframe element");
					}
                    // Messages from the inner document's log are routed to this element's logger
                    // with an "Inner XHTML: " prefix.
                    if(contentDocument instanceof PSVIDocumentImplExt){
                        ((PSVIDocumentImplExt)contentDocument).getLog().setLoggerPrefixed(resolveLog().getLogger(), "Inner XHTML: ", LogLevel.TRACE, LogLevel.WARN);
                    }
                }
			} catch (Exception e) {
				// Catches everything else. The URL argument is null for srcdoc because
				// sourceString then holds markup, not an address.
				resolveLog().resourceWarning(ResourceType.IFRAME, "iFrame document %%url%% could not be loaded. ["+NodeUtils.appendLocation((Node) this, new StringBuilder())+"]", fromSrcdoc ? null : sourceString, e);
			}
		}
		if(contentDocument == null){
            contentDocument = HTMLDOMImplementationImpl
                    .getHTMLDOMImplementation(resolveStreamHandler(), resolveLog().getLogger())
                    .createHTMLDocument("");
            // Remove the title element of the empty document.
            NodeList list = contentDocument.getElementsByTagName("title");
            // Only the first title element, if any, is removed.
            if(list.getLength()>0){
                Node titleNode = list.item(0);
                titleNode.getParentNode().removeChild(titleNode);
            }
		}
		// Applies to loaded and fallback documents alike, giving each the owner's stream handler
		// and a browsing context tied to this element.
		if(contentDocument instanceof HTMLDocumentImpl){
			((HTMLDocumentImpl)contentDocument).setURLStreamHandler(resolveStreamHandler());
			ViewUtils.createBrowsingContext((HTMLDocumentImpl)contentDocument, this);
		}
		return contentDocument;
	}

	/**
	 * Changing src or srcdoc drops the cached document so the next getContentDocument reloads. The
	 * superclass still sees every change.
	 */
	@Override
	protected void handleAttributeChange(String attrName, String oldValue, String newValue) {
		if ("srcdoc".equals(attrName) || "src".equals(attrName)) {
			contentLoaded = false;
			contentDocument = null;
		}
		super.handleAttributeChange(attrName, oldValue, newValue);

	}

	/**
	 * Looks for a log in this order: the field, the view root's log, the owner document's log if
	 * it is a PSVIDocumentImplExt, then defaultLog. The result is never null.
	 */
	private Log resolveLog() {
		Log result = log;
		if(result == null){
			ViewRoot viewRoot = DomUtils.getComputedStyle(getOwnerDocument());
			if (viewRoot != null) {
				result = viewRoot.getLog();
			}
		}
		if (result == null && getOwnerDocument() instanceof PSVIDocumentImplExt) {
			result = ((PSVIDocumentImplExt) getOwnerDocument()).getLog();
		}
		if (result == null) {
			result = defaultLog;
		}
		return result;
	}

	@HideFromJs
	public void setLog(Log log) {
		this.log = log;
	}
	
	/**
	 * Calls getContentDocument, so reading the window triggers the load if it has not happened
	 * yet.
	 */
	public AbstractView getContentWindow() {
		return ViewUtils.getWindowView(getContentDocument());
	}

	/**
	 * Casts the owner document to HTMLDocumentImpl, so it throws ClassCastException for any other
	 * owner type.
	 */
	private URLStreamHandler resolveStreamHandler() {
		return ((HTMLDocumentImpl)getOwnerDocument()).getURLStreamHandler();
	}
}
