/*
 * Embeds a nested HTML or XHTML document as a replaced element and lays it out in its own detached
 * ViewRoot that is a child of the outer layout context. The source comes from the page context
 * content, the RO_SOURCE property or the CONTENT property, and is turned into an XMLSource and
 * parsed. The parsed document gets a CSSStyledDocument whose style sheets can be inherited from
 * the outer document. A per-context LayoutCache keyed by source text and available size lets page
 * margin boxes reuse a built document or context, and records failures. Owner sets in the cache
 * decide when a context or document may be disposed, and any failure switches the element to a 16
 * by 16 fallback.
 */
package com.dallator.xml.replacedElements;

import com.dallator.css.CssFunction;
import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.dom.CSSStyleSheetListImpl;
import com.dallator.css.dom.declarations.CascadedStyle;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.css.properties.CssPropertyValidator;
import com.dallator.security.SecureObjectFactory;
import com.dallator.security.SecurityContext;
import com.dallator.util.CopyOnWriteList;
import com.dallator.util.LogLevel;
import com.dallator.util.ResourceType;
import com.dallator.util.TextUtils;
import com.dallator.util.css.CssValues;
import com.dallator.util.text.XMLSource;
import com.dallator.util.text.decode.TextDecoder;
import com.dallator.w3c.dom.html.HTMLDocument;
import com.dallator.xml.core.form.FormManager;
import com.dallator.xml.core.model.style.CSSStyledDocument;
import com.dallator.xml.core.model.style.MediaQuery;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.effect.Painter;
import com.dallator.xml.core.view.page.PageBox;
import com.dallator.xml.core.view.page.PageMarginBox;
import com.dallator.xml.htmlmodel.ParseState;
import com.dallator.xml.htmlmodel.SourceLoader;
import com.dallator.xml.htmlmodel.XhtmlDocuments;

import java.awt.Graphics2D;
import java.io.IOException;
import java.net.URLStreamHandler;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.TransformerException;

import org.xml.sax.SAXException;

public class InnerXhtmlElement extends BaseReplacedElement {

	/**
	 * Kept once per outer ViewRoot as a property, holding built inner contexts and documents per
	 * source and size together with the elements that use each of them.
	 */
	private static final class LayoutCache {

		/**
		 * Creates and stores a new cache when the property is missing or holds some other type, so
		 * each outer context gets exactly one instance.
		 */
		private static LayoutCache forContext(ViewRoot context) {
			Object cache = context.getProperty(KEY);
			if (!(cache instanceof LayoutCache)) {
				cache = new LayoutCache();
				context.setProperty(KEY, cache);
			}
			return (LayoutCache) cache;
		}

		private static final String KEY = LayoutCache.class.getName();

		private final CSSStyleSheetImpl defaultStyleSheet;
		private final Map<CacheKey, CacheEntry> entries;
		private final Map<ViewRoot, Set<InnerXhtmlElement>> contextOwners;
		private final Map<CSSStyledDocument, Set<InnerXhtmlElement>> documentOwners;

		/**
		 * A failure to load the default style sheet is swallowed, so getStyleSheet may return
		 * null.
		 */
		private LayoutCache() {
			CSSStyleSheetImpl defaultStyleSheet = null;
			try {
				defaultStyleSheet = XhtmlDocuments.loadDefaultStyleSheet();
			} catch (Exception e) {
				// ignore
			}
			this.defaultStyleSheet = defaultStyleSheet;
			this.entries = new HashMap<CacheKey, CacheEntry>(8);
			this.contextOwners = new HashMap<ViewRoot, Set<InnerXhtmlElement>>(8);
			this.documentOwners = new HashMap<CSSStyledDocument, Set<InnerXhtmlElement>>(8);
		}

		public CSSStyleSheetImpl getStyleSheet() {
			return this.defaultStyleSheet;
		}

		private CacheEntry findEntry(Object input, float width, float height) {
			final CacheKey key = new CacheKey(input, width, height);
			final Map<CacheKey, CacheEntry> entries = this.entries;
			final CacheEntry entry = entries.get(key);
			return entry;
		}

		public ViewRoot getLayoutContext(Object input, float width, float height) {
			final CacheEntry entry = findEntry(input, width, height);
			if (entry != null) {
				return entry.getContext();
			}
			return null;
		}

		public CSSStyledDocument getLayoutDocument(Object input, float width, float height) {
			final CacheEntry entry = findEntry(input, width, height);
			if (entry != null) {
				return entry.getDocument();
			}
			return null;
		}

		public boolean isShared(Object input, float width, float height) {
			final CacheEntry entry = findEntry(input, width, height);
			if (entry != null) {
				return entry.isShared();
			}
			return false;
		}

		/**
		 * Registers the owner for the context and the document, each only when non-null, then
		 * stores or replaces the entry for the key; an entry with both values null and shared true
		 * records that building the document failed.
		 */
		public void put(Object input, float width, float height, ViewRoot context, CSSStyledDocument document, boolean shared, InnerXhtmlElement owner) {
			if (context != null) {
				final Map<ViewRoot, Set<InnerXhtmlElement>> owners = this.contextOwners;
				Set<InnerXhtmlElement> ownerSet = owners.get(context);
				boolean dirty = ownerSet == null;
				if (dirty) {
					ownerSet = new HashSet<InnerXhtmlElement>();
				}
				ownerSet.add(owner);
				if (dirty) {
					owners.put(context, ownerSet);
				}
			}
			if (document != null) {
				final Map<CSSStyledDocument, Set<InnerXhtmlElement>> owners = this.documentOwners;
				Set<InnerXhtmlElement> ownerSet = owners.get(document);
				boolean dirty = ownerSet == null;
				if (dirty) {
					ownerSet = new HashSet<InnerXhtmlElement>();
				}
				ownerSet.add(owner);
				if (dirty) {
					owners.put(document, ownerSet);
				}
			}
			this.entries.put(new CacheKey(input, width, height), new CacheEntry(context, document, shared));
		}

		/**
		 * Returns true when the caller may dispose the context: either it was never registered or
		 * this owner was the last one, in which case every entry pointing to it is dropped too;
		 * false means other owners still use it.
		 */
		public boolean releaseContext(ViewRoot context, InnerXhtmlElement owner) {
			final Map<ViewRoot, Set<InnerXhtmlElement>> owners = this.contextOwners;
			final Set<InnerXhtmlElement> ownerSet = owners.get(context);
			if (ownerSet == null) {
				return true;
			}
			ownerSet.remove(owner);
			if (ownerSet.isEmpty()) {
				owners.remove(context);
				// remove obsolete entries
				final Map<CacheKey, CacheEntry> entries = this.entries;
				// Keys are collected first and removed afterwards, because removing from the map
				// while iterating its entry set would throw a ConcurrentModificationException.
				final Set<CacheKey> keys = new HashSet<LayoutCache.CacheKey>();
				for (Map.Entry<CacheKey, CacheEntry> entry : entries.entrySet()) {
					if (entry.getValue().getContext() == context) {
						keys.add(entry.getKey());
					}
				}
				for (CacheKey key : keys) {
					entries.remove(key);
				}
				return true;
			}
			return false;
		}

		/**
		 * Same rules as releaseContext, applied to documents: true only when the document is
		 * unknown or this owner was its last user.
		 */
		public boolean releaseDocument(CSSStyledDocument document, InnerXhtmlElement owner) {
			final Map<CSSStyledDocument, Set<InnerXhtmlElement>> owners = this.documentOwners;
			final Set<InnerXhtmlElement> ownerSet = owners.get(document);
			if (ownerSet == null) {
				return true;
			}
			ownerSet.remove(owner);
			if (ownerSet.isEmpty()) {
				owners.remove(document);
				// remove obsolete entries
				final Map<CacheKey, CacheEntry> entries = this.entries;
				final Set<CacheKey> keys = new HashSet<LayoutCache.CacheKey>();
				for (Map.Entry<CacheKey, CacheEntry> entry : entries.entrySet()) {
					if (entry.getValue().getDocument() == document) {
						keys.add(entry.getKey());
					}
				}
				for (CacheKey key : keys) {
					entries.remove(key);
				}
				return true;
			}
			return false;
		}

		/**
		 * Equality uses the trimmed text of the source value and the exact float bits of both
		 * sizes, so a width of 600.0 and one of 600.0001 are different keys.
		 */
		private static final class CacheKey {

			private final String key;

			private final float width;
			private final float height;

			public CacheKey(Object input, float width, float height) {
				// String concatenation turns a null input into "null", so key is never null and
				// all null inputs share one key.
				this.key = (input + "").trim();
				this.width = width;
				this.height = height;
			}

			@Override
			public int hashCode() {
				final int prime = 31;
				int result = 1;
				result = prime * result + Float.floatToIntBits(this.height);
				result = prime * result + ((this.key == null) ? 0 : this.key.hashCode());
				result = prime * result + Float.floatToIntBits(this.width);
				return result;
			}

			@Override
			public boolean equals(Object obj) {
				if (this == obj) {
					return true;
				}
				if (obj == null) {
					return false;
				}
				if (getClass() != obj.getClass()) {
					return false;
				}
				CacheKey other = (CacheKey) obj;
				if (Float.floatToIntBits(this.height) != Float.floatToIntBits(other.height)) {
					return false;
				}
				if (this.key == null) {
					if (other.key != null) {
						return false;
					}
				} else if (!this.key.equals(other.key)) {
					return false;
				}
				if (Float.floatToIntBits(this.width) != Float.floatToIntBits(other.width)) {
					return false;
				}
				return true;
			}

		}

		/**
		 * Immutable record of what layout produced for one key; shared marks an entry that may not
		 * be laid out again, such as a recorded failure.
		 */
		private static final class CacheEntry {

			private final ViewRoot context;
			private final CSSStyledDocument document;
			private final boolean shared;

			public CacheEntry(ViewRoot context, CSSStyledDocument document, boolean shared) {
				this.context = context;
				this.document = document;
				this.shared = shared;
			}

			public ViewRoot getContext() {
				return this.context;
			}

			public CSSStyledDocument getDocument() {
				return this.document;
			}

			public boolean isShared() {
				return this.shared;
			}

		}

	}

	/**
	 * Detached child layout root; it may be taken from the cache and is disposed only when no
	 * other owner holds it.
	 */
	protected ViewRoot innerContext;

	/**
	 * Size stored by the last layout, in layout units, or 16 by 16 after a failure.
	 */
	float width;
	float height;

	protected CSSStyledDocument innerDocument;

	/**
	 * Set by useDefaultSize; when true, layout does nothing and paint draws the base replaced
	 * element.
	 */
	protected boolean useFallback;

	private boolean pendingRefresh;

	/**
	 * When true, an XHTML inner document gets a user sheet that zeroes the margins and padding of
	 * html and body, and the bookmark sheet is then never added.
	 */
	protected boolean resetMargins = true;

	/**
	 * Decides whether the outer document's sheets are copied into the inner one; returns true
	 * unless RO_PASSDOWN_STYLES resolves to NONE, and also when there is no page context or no
	 * page margin content.
	 */
	protected boolean passesDownStyles() {
		final LayoutBox pageContext = getPageContext();
		if (pageContext != null) {
			if (pageContext.isVisibleBox()) {
				final PageMarginBox pageMargin = pageContext.getPageMarginContent(false);
				if (pageMargin != null) {
					CssKeyword keyword = pageMargin.getIdentValueOrInitial(CssProperty.RO_PASSDOWN_STYLES);
					// A value other than AUTO on the margin box settles the answer; AUTO defers to
					// the page area.
					if (keyword != CssKeyword.AUTO) {
						return (keyword != CssKeyword.NONE);
					}
					final PageBox page = pageMargin.getPageArea();
					if (page != null) {
						keyword = page.getIdentValue2(CssProperty.RO_PASSDOWN_STYLES);
						return (keyword != CssKeyword.NONE);
					}
				}
			} else {
				// Outside a visible page box the element's own computed value is used, with AUTO
				// as the default identifier.
				ComputedValue value = getStyleDeclaration().getValue(CssProperty.RO_PASSDOWN_STYLES);
				if (value != null) {
					CssKeyword value2 = value.getIdentValue(CssKeyword.AUTO);
					return (value2 != CssKeyword.NONE);
				}
			}
		}
		return true;
	}

	/**
	 * True only for the ALL keyword; then buildInnerDocument turns every supported computed
	 * property of this element into a rule for the inner root element.
	 */
	protected boolean passesAllStyles() {
		final ComputedValue value = getStyleDeclaration().getValue(CssProperty.RO_PASSDOWN_STYLES);
		return ((value != null) && value.isIdentValue(CssKeyword.ALL));
	}

	public boolean bookmarksEnabled() {
		final ComputedValue value = getStyleDeclaration().getValue(CssProperty.RO_BOOKMARKS_ENABLED);
		return ((value != null) && value.isIdentValue(CssKeyword.TRUE));
	}

	/**
	 * Turns a URI, an XHTML or XHTMLURL function, or a string into an XMLSource; returns null for
	 * none, for a missing value or for an unrecognized form.
	 */
	protected XMLSource loadSource(ComputedValue content, boolean allowContent) {
		if (!CssValues.isNotNone(content)) {
			return null;
		}

		String uri = null;
		String data = null;
		if (content.isURI()) {
			uri = content.getStringValue();
		} else if (content.isFunction(CssFunction.XHTML) || content.isFunction(CssFunction.XHTMLURL)) {
			final ComputedValue function = content.getFunctionParams();
			if (function != null) {
				// Only the first function argument is read; a URI argument is loaded, a string
				// argument is used as inline markup.
				ComputedValue param = function.getItemAt(0);
				if (param.isURI()) {
					uri = param.getStringValue();
				} else if (param.isString()) {
					data = param.getStringValue();
				}
			}
		} else if (content.isString()) {
			data = content.getStringValue();
		}
		// With allowContent, string content is treated as a URI when no URI was given, and is then
		// loaded rather than parsed as markup.
		if (allowContent && (uri == null)) {
			uri = data;
		}
		if (uri != null) {
			String baseURL = null;
			final URLStreamHandler streamHandler = getPageContext().getLayoutContext().getUrlStreamHandler();
			final String docBase = getPageContext().getBaseURI();
			// The document base URI is resolved under the resource type of this element; if that
			// fails, baseURL stays null and the source URI is resolved on its own.
			if (!TextUtils.isEmpty(docBase)) {
				try {
					baseURL = SecurityContext.untrusted().withResourceType(getResourceType()).newURL(baseURL, docBase, streamHandler).toExternalForm();
				} catch (Exception e) {
					// ignore
				}
			}
			try {
				XMLSource result = new XMLSource();
				result.setSystemId(SecurityContext.untrusted().newURL(baseURL, uri, streamHandler).toExternalForm());
				// Loads the referenced document into the source, so an unreachable URL fails here
				// and is logged as a resource warning with a null result.
				TextDecoder.ensureDocument(result, ResourceType.RUNNING_DOCUMENT, streamHandler, true);
				return result;
			} catch (Exception e) {
				getOwnerPage().getLog().resourceWarning(ResourceType.RUNNING_DOCUMENT, "'XHTML()' document %%url%% could not be loaded", uri, e);
				return null;
			}
		} else if (data != null) {
			// Inline markup becomes the document text with no system id.
			XMLSource result = new XMLSource();
			result.setDocument(data);
			return result;
		}

		return null;
	}

	protected ResourceType getResourceType() {
		return ResourceType.RUNNING_DOCUMENT;
	}

	/**
	 * Layout without sizes does nothing; all work happens in layout(float, float).
	 */
	@Override
	public void layout() {
	}

	/**
	 * Parses the source and builds the styled inner document with its sheets; on any failure it
	 * switches to the default size, leaving innerDocument null if parsing returned nothing.
	 */
	public void buildInnerDocument(ComputedValue content) {
		try {
			final ParseState state = parseDocument(content);
			if ((state == null) || (state.getDocument() == null)) {
				useDefaultSize();
				return;
			}

			boolean isHtml = (state.getDocument() instanceof HTMLDocument);

			final ViewRoot context = getPageContext().getLayoutContext();

			// A document without its own base URI borrows the outer context's base, so its
			// relative links resolve against the embedding page.
			if (TextUtils.isEmpty(state.getDocument().getBaseURI()) && !TextUtils.isEmpty(context.getBaseUri())) {
				state.getDocument().setOverrideBaseURI(context.getBaseUri());
			}

			this.innerDocument = new CSSStyledDocument();
			this.innerDocument.getLog().setLoggerPrefixed(context.getLog().getLogger(), "Inner XHTML: ", LogLevel.TRACE, LogLevel.WARN);
			// The inner document is laid out as one continuous page, not split into pages.
			this.innerDocument.setPageMode(CSSStyledDocument.PageMode.CONTINUOUS);

			CSSStyledDocument oDoc = context.getModel();

			// The pass-all user sheet is added before the inherited sheets are inserted.
			if (passesAllStyles()) {
				final CSSStyleSheetImpl styleSheet = new CSSStyleSheetImpl();
				styleSheet.setCssText(buildStyleString(state));
				innerDocument.addUserSheet(styleSheet);
			}

			// Properties, media type and media queries are taken from the outer model so the inner
			// document targets the same output.
			this.innerDocument.setProperties(oDoc.copyProperties());
			this.innerDocument.setDocumentMediaType(oDoc.getDocumentMediaType());
			this.innerDocument.setMediaTypesObject(new MediaQuery(oDoc.getMediaTypes()));

			if (isHtml) {
				// this is an XHTML document
				XhtmlDocuments.applyDocumentSettings(this.innerDocument, state, LayoutCache.forContext(context).getStyleSheet());
			}

			if (passesDownStyles()) {
				CSSStyleSheetListImpl sheetList = this.innerDocument.getUserAgentSheets();
				// Outer user agent sheets are appended after the inner ones, while outer user,
				// important and author sheets are inserted at the front.
				sheetList.insert(oDoc.getUserAgentSheets(), sheetList.getLength());
				this.innerDocument.getUserSheets().insert(oDoc.getUserSheets(), 0);
				this.innerDocument.getImportantSheets().insert(oDoc.getImportantSheets(), 0);
				this.innerDocument.getAuthorSheets().insert(oDoc.getAuthorSheets(), 0, true);
			}

			if (isHtml) {
				// inner document is XHTML:
				if (this.resetMargins) {
					final CSSStyleSheetImpl userSheet = new CSSStyleSheetImpl();
					userSheet.setMedia("screen, print");
					userSheet.setCssText("body, html { padding: 0px 0px 0px 0px; margin: 0px 0px 0px 0px }");
					this.innerDocument.addUserSheet(userSheet);
				} else if (bookmarksEnabled()) {
					final CSSStyleSheetImpl userSheet = new CSSStyleSheetImpl();
					userSheet.setMedia("screen, print");
					userSheet.setCssText(//
							"h1 { bookmark-level: 1; -ro-priority: -1 }\n"//
							+ "h2 { bookmark-level: 2; -ro-priority: -1 }\n"//
							+ "h3 { bookmark-level: 3; -ro-priority: -1 }\n"//
							+ "h4 { bookmark-level: 4; -ro-priority: -1 }\n"//
							+ "h5 { bookmark-level: 5; -ro-priority: -1 }\n"//
							+ "h6 { bookmark-level: 6; -ro-priority: -1 }");
					this.innerDocument.addUserSheet(userSheet);
				}
			}

		} catch (Exception e) {
			useDefaultSize();
			getOwnerPage().getLog().throwable(e, "Unable to init InnerXHTML replaced element");
		}
	}

	/**
	 * Creates the detached child root, copies selected painters from the outer section manager and
	 * activates it; call after the inner document exists, because layout sets the model on this
	 * context afterwards.
	 */
	public void initInnerContext() {
		try {
			this.innerContext = new ViewRoot(this);
			this.innerContext.setDetached(true);

			final ViewRoot viewRoot = getPageContext().getLayoutContext();
			this.innerContext.setParentRoot(viewRoot);

			final CopyOnWriteList painters = viewRoot.getSectionManager().getBubbles();
			if ((painters != null) && !painters.isEmpty()) {
				for (int i = 0, count = painters.size(); i < count; i++) {
					final Painter painter = (Painter) painters.get(i);
					// Painters with scope ALL are always copied, BOOKMARKS_ENABLED ones only when
					// bookmarks are enabled, and any other scope is skipped.
					switch (painter.getScope()) {
					case ALL:
						this.innerContext.getSectionManager().addBubble(painter);
						break;
					case BOOKMARKS_ENABLED:
						if (bookmarksEnabled()) {
							this.innerContext.getSectionManager().addBubble(painter);
						}
						break;
					default:
						break;
					}
				}
			}

			// The inner context gets its own FormManager under this property key, so its forms are
			// kept apart from the outer document's.
			this.innerContext.setProperty("com.dallator.xml.xhtml.xhtmlModule", new FormManager(false));

			this.innerContext.activate(true);
		} catch (Exception e) {
			useDefaultSize();
			getOwnerPage().getLog().throwable(e, "Unable to init InnerXHTML replaced element");
		}
	}

	/**
	 * Fallback size of 16 by 16; setting useFallback makes later layout calls return at once and
	 * paint draw the base element.
	 */
	protected void useDefaultSize() {
		this.width = 16f;
		this.height = 16f;
		this.useFallback = true;
	}

	/**
	 * Configures a source loader that autodetects the input type, falls back to HTML5 and prefers
	 * HTML5, and logs through the outer logger with an "Inner XHTML: " prefix; load errors become
	 * a warning and a null result.
	 */
	protected ParseState parseDocument(ComputedValue content) throws IOException, SAXException, TransformerException {
		final ViewRoot context = getPageContext().getLayoutContext();
		try {
			XMLSource sourceSpec = loadSource(content, false);
			if (sourceSpec == null) {
				return null;
			}
			SourceLoader processor = SecureObjectFactory.createXmlProcessor();
			processor.getLog().setLoggerPrefixed(context.getLog().getLogger(), "Inner XHTML: ", LogLevel.TRACE, LogLevel.WARN);
			processor.setUrlStreamHandler(context.getUrlStreamHandler());
			processor.setInputType(SourceLoader.DocumentType2.AUTODETECT);
			processor.setFallbackType(SourceLoader.DocumentType2.HTML5);
			processor.setHtml5Preferred(true);
			return processor.process(sourceSpec);
		} catch (Exception e) {
			getOwnerPage().getLog().resourceWarning(ResourceType.RUNNING_DOCUMENT, "'XHTML()' document %%url%% could not be loaded", content + "", e);
			return null;
		}
	}

	/**
	 * Get the source spec value. Provides fallback when value is {@code none}.
	 *
	 * @return the source spec
	 */
	private ComputedValue getSourceValue() {
		// Order of lookup: the page context content, then RO_SOURCE when there is no content, then
		// CONTENT when the value so far is missing or none.
		ComputedValue content = getPageContext().getContent();
		if (content == null) {
			content = getContext().getStyleDeclaration().getValue(CssProperty.RO_SOURCE);
		}
		if (!CssValues.isNotNone(content)) {
			content = getContext().getStyleDeclaration().getValue(CssProperty.CONTENT);
		}
		return content;
	}

	@Override
	public void layout(float availableWidth, float availableHeight) {
		if (this.useFallback) {
			// erroneous or missing document
			// no layout performed
			return;
		}
		try {
			final ViewRoot context = getPageContext().getLayoutContext();
			// ensure existence of something for proper availableWidth by forward calculation
			availableWidth = context.fromLayoutUnits(context.toLayoutUnits(availableWidth));
			if (availableWidth < 1f) {
				availableWidth = (float) getPageContext().getRectangle().getWidth();
			}
			if (availableWidth < 1f) {
				// Last-resort width is 300 layout units converted back to outer units.
				availableWidth = context.fromLayoutUnits(300f);
			}
			// ensure existence of something for proper availableHeight - in good guess
			availableHeight = (float) getPageContext().getRectangle().getHeight();
			if (availableHeight < 1f) {
				// With no usable height a 2:1 box is assumed, so a width of 600 gives a height of
				// 300.
				availableHeight = availableWidth / 2f;
			}
			// check if we have to deal with a cached context
			final ComputedValue content = getSourceValue();
			// A shared entry for this source and size marks a recorded failure, so the fallback
			// size is used without parsing again.
			if (LayoutCache.forContext(context).isShared(content, availableWidth, availableHeight)) {
				useDefaultSize();
				return;
			}
			// handle some special cases
			if (this.innerContext == null) {
				this.innerContext = LayoutCache.forContext(context).getLayoutContext(content, availableWidth, availableHeight);
			}
			if ((this.innerContext != null) && (this.innerDocument == null)) {
				this.innerDocument = this.innerContext.getModel();
			}

			// perform layout
			final float layoutAvailableWidth = context.toLayoutUnits(availableWidth);
			final float layoutAvailableHeight = context.toLayoutUnits(availableHeight);
			// The build path runs when no valid inner layout exists; an existing valid layout is
			// only laid out again.
			if (!isContentReady()) {
				this.innerDocument = LayoutCache.forContext(context).getLayoutDocument(content, availableWidth, availableHeight);
				if (this.innerDocument == null) {
					buildInnerDocument(content);
				}
				if (this.innerDocument == null) {
					useDefaultSize();
					// could not create the document, remember the failure in the cache
					LayoutCache.forContext(context).put(content, availableWidth, availableHeight, null, null, true, this);
					return;
				}
				initInnerContext();

				// Page size is given in outer units and bounds in layout units; dispose clears the
				// fresh context before the model is attached.
				this.innerContext.setPageSize(availableWidth, availableHeight);
				this.innerContext.setBounds(new FloatRect(layoutAvailableWidth, layoutAvailableHeight));
				configureInnerContext();
				this.innerContext.dispose();
				this.innerContext.setModel(this.innerDocument);

				// The model is attached before the depth check, so when the check fails the
				// element has already switched to its default size and reset is skipped.
				if (isNestingTooDeep(context)) {
					// excessive nesting depth: the default size is used
					context.getLog().resourceWarning(getResourceType(),
							(getResourceType() == ResourceType.IFRAME ? "iFrame document" : "'XHTML()' document") + " %%url%% could not be loaded"
									+ ": excessive nesting depth",
							this.innerDocument.getDocument().getDocumentURI(), null);
					return;
				}

				this.innerContext.reset();

			} else {
				if (this.pendingRefresh) {
					configureInnerContext();
				}
				this.innerContext.requestRelayout();
			}

			this.width = layoutAvailableWidth;
			// Height comes from the page context's content height, or from the inner context's
			// outer height when that is below 1.
			this.height = context.toLayoutUnits(getPageContext().getContentHeight());
			if (this.height < 1f) {
				this.height = context.toLayoutUnits(this.innerContext.getOuterHeight());
			}

			// cache page margin content unless it is a running element
			if (getPageContext().getParent().isPageMargin() && !((PageMarginBox) getPageContext().getParent()).isRunningElementContainer()) {
				LayoutCache.forContext(context).put(content, availableWidth, availableHeight,
						(this.innerContext.getContextPageCounterManager().hasNonEmptyScopes() && this.innerContext.getContextStringSetManager().hasNonEmptyScopes()) ? this.innerContext : null,
						this.innerDocument, false, this);
			}

		} catch (Exception e) {
			useDefaultSize();
			getOwnerPage().getLog().throwable(e, "Unable to layout InnerXHTML replaced element");
		}
	}

	/**
	 * Returns true when the context was aborted or the chain of parent roots with a document root
	 * is too long; the loop trips on its 34th step, when depth reaches 33, and it also applies the
	 * default size.
	 */
	private boolean isNestingTooDeep(ViewRoot context) {
		if (context.isAborted()) {
			useDefaultSize();
			return true;
		}
		int depth = 0;
		while ((context != null) && (context.getDocumentRoot() != null)) {
			if (depth++ > 32) {
				useDefaultSize();
				return true;
			}
			context = context.getParentRoot();
		}
		return false;
	}

	@Override
	public void paint(Graphics2D g) {
		if (this.useFallback) {
			super.paint(g);
			return;
		}
		Graphics2D g2 = g;
		// Draws with the inverse of the inner scale on a copy of the graphics, so a scale of 2
		// draws at half size and the caller's transform is left untouched.
		float innerScale = this.innerContext.getScale();
		if (innerScale != 1f) {
			g2 = (Graphics2D) g.create();
			g2.scale(1f / innerScale, 1f / innerScale);
		}
		this.innerContext.getSectionManager().paintRoot(g2);
		if (g2 != g) {
			g2.dispose();
		}
	}

	@Override
	public boolean isReplaced() {
		return isContentReady();
	}

	@Override
	public float getWidth() {
		// size stored by the last layout
		return this.width;
	}

	@Override
	public boolean isInline() {
		return isContentReady();
	}

	@Override
	public float getHeight() {
		// size stored by the last layout
		return this.height;
	}

	@Override
	public void updateStyle() {
		// Releases the inner context and document before the base class restyles or resets, so the
		// next layout rebuilds them.
		releaseInnerContext();
		super.updateStyle();
	}

	@Override
	public void reset() {
		releaseInnerContext();
		super.reset();
	}

	/**
	 * Disposes the context and clears the document's sheets only when the cache reports no other
	 * owner; otherwise this element keeps its references.
	 */
	public void releaseInnerContext() {
		final ViewRoot context = getPageContext().getLayoutContext();
		if (this.innerContext != null) {
			if (LayoutCache.forContext(context).releaseContext(this.innerContext, this)) {
				this.innerContext.dispose();
				this.innerContext = null;
			}
		}
		if (this.innerDocument != null) {
			if (LayoutCache.forContext(context).releaseDocument(this.innerDocument, this)) {
				this.innerDocument.clearAllSheets();
				this.innerDocument = null;
			}
		}
	}

	private boolean isContentReady() {
		return (this.innerContext != null) && this.innerContext.isLayoutValid();
	}

	/**
	 * Produces one rule for the inner root element, for example "html {color:...; }", listing
	 * every supported property that has a computed value on this element.
	 */
	protected String buildStyleString(ParseState state) {
		final ReplacedElementContext baseElement = getContext();
		String tagText = state.getDocument().getDocumentElement().getNodeName();
		final StringBuilder strb = new StringBuilder();
		strb.append(tagText);
		strb.append(" {");
		for (CssProperty propertyName : CssPropertyValidator.getSupportedProperties()) {
			final ComputedValue value = baseElement.getStyleDeclaration().getValue(propertyName);
			if (value != null) {
				strb.append(propertyName.toString());
				strb.append(":");
				strb.append(value.toString());
				strb.append("; ");
			}
		}
		strb.append("}");
		return strb.toString();
	}

	/**
	 * Returns an empty string when there is no style declaration or no value for the property.
	 */
	protected String getStyleValue(CssProperty property) {
		CascadedStyle styleDeclaration = getStyleDeclaration();
		if (styleDeclaration == null) {
			return "";
		}
		final ComputedValue value = styleDeclaration.getValue(property);
		return (value != null) ? value.toString() : "";
	}

	@Override
	public ViewRoot getOwnerPage() {
		return getPageContext().getLayoutContext();
	}

	public ViewRoot getInnerContext() {
		return this.innerContext;
	}

	/**
	 * Copies the dpi, font render context and view transform from the outer context so the inner
	 * layout measures and draws like the outer one.
	 */
	private void configureInnerContext() {
		final ViewRoot context = getPageContext().getLayoutContext();
		this.innerContext.setDpi(context.getDpi());
		this.innerContext.setFontRenderContext(context.getFontRenderContext());
		this.innerContext.setTransform(context.getViewTransform());
	}

}
