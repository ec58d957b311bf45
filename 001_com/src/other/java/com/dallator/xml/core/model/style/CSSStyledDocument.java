/*
 * Keeps a CSS view over one bound document: rules from the user-agent, user, author and
 * user-important stylesheet lists are merged, and selectors are indexed into maps by kind.
 * Computed styles are cached per element and pseudo-class. Capturing DOM mutation listeners work
 * out which elements' styles a change touches, clear their cache entries and fire CSSStyleChanged
 * events that carry the style held before the change. Selector maps are built lazily through
 * getStyleSourceObject and reset whenever a stylesheet list changes. Every handler fills the
 * shared pendingElements set, which must be empty on entry, and dispatchStyleChangeEvents empties
 * it again.
 */
package com.dallator.xml.core.model.style;

import com.dallator.apache.xerces.dom.ElementImpl;
import com.dallator.css.dom.CSSNonOMRuleListImpl;
import com.dallator.css.dom.CSSObject;
import com.dallator.css.dom.CSSStyleRuleImpl;
import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.dom.CSSStyleSheetListImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.events.StyleChangeEvent;
import com.dallator.css.dom.events.StyleChangeListener;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;
import com.dallator.css.parser.selectors.ExtendedSimpleSelector;
import com.dallator.css.parser.selectors.ModificationData;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.css.parser.selectors.PseudoClassConditionImpl;
import com.dallator.util.WeakHashSet;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.dom.events.CSSStyleChangedEvent;
import com.dallator.xml.sourceloader.XHTMLToolkit;
import com.dallator.xml.sourceloader.XMLContainer;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.w3c.css.sac.InputSource;
import org.w3c.css.sac.SelectorList;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.ViewCSS;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.MutationEvent;
import org.w3c.dom.views.DocumentView;

/**
 * <code>CSSStyledDocument</code> implements <code>ViewCSS</code>
 * and provides CSS specific functionality to a DOM based document object.
 * Also, it serves as the central place, to which all relevant CSS specific
 * events are fired.
 */
public class CSSStyledDocument extends CSSStyledObject implements ViewCSS {

  /**
   * Bound document. It is null until setDocument runs and again after unregisterDocument, and its
   * stylesheet list supplies the author rules.
   */
  private PSVIDocumentImplExt document;

  /**
   * buildApplyingRules merges these lists in a fixed order: user-agent, then user, then author,
   * then user-important. initListeners hooks each list to styleChangeListener.
   */
  private final CSSStyleSheetListImpl userStyleSheets = new CSSStyleSheetListImpl();
  private final CSSStyleSheetListImpl userImportantStyleSheets = new CSSStyleSheetListImpl();
  private final CSSStyleSheetListImpl userAgentStyleSheets = new CSSStyleSheetListImpl();

  /**
   * Null means the selector maps are stale. buildApplyingRules fills it, and clearSelectorMaps
   * sets it back to null.
   */
  private CSSNonOMRuleListImpl applyingRules;

  /**
   * Indexed from the whole applying rule list. It is consulted for an element's candidate
   * selectors and, on rename, for the old and new names.
   */
  private final SelectorMap universalSelectorMap = new UniversalElementSelectorMap(false);
  /**
   * Zero-length array handed to toArray so the result is typed as ElementImpl[].
   */
  private static final ElementImpl[] EMPTY_ELEMENTS = new ElementImpl[] {};
  /**
   * Scratch set reused by every mutation handler. Handlers assert it is empty on entry, and
   * dispatchStyleChangeEvents leaves it empty again.
   */
  private final Set pendingElements = new WeakHashSet();

  /**
   * Selectors for which isContextDependentSelector holds, consulted on node insertion and removal.
   * It is null when no rule has any.
   */
  private NonOMSelectorListImpl contextDependentSelectors;

  /**
   * Subset of contextDependentSelectors that also depend on character data, consulted when text
   * content changes.
   */
  private NonOMSelectorListImpl characterDataSelectors;

  /**
   * Relationship selectors, looked up by lower-cased element name when an element is renamed.
   */
  private final SelectorMap elementSelectorMap = new ElementSelectorMap(true);

  /**
   * Attribute selectors that are not attributed relationships. They decide whether the changed
   * attribute restyles its own owner element.
   */
  private final AttributeSelectorMap attributeSelectorMap = new AttributeSelectorMap(false);
  /**
   * Attributed-relationship selectors only, used to collect other elements a changed attribute
   * restyles.
   */
  private final AttributeSelectorMap attributeSelectorMapCaseFolded = new AttributeSelectorMap(true);

  /**
   * Element to (pseudo-class combination to computed style) map, where the null key holds the
   * plain style. It is created on first use, and WeakHashMap keys do not keep elements alive.
   */
  private WeakHashMap elementStyleCache = null;

  /**
   * Records which elements depend on attributes, named application properties or content.
   */
  private final DynamicStyleDependencyManager dependencyManager = new DynamicStyleDependencyManager();

  /**
   * Memoized page style map, dropped by emptyCache.
   */
  private Map styleMap = null;

  /**
   * Predicate over one selector, applied by collectSelectors and filterSelectors to sort rules
   * into the maps.
   */
  static abstract class SelectorFilter {
    abstract boolean matches(ExtendedSimpleSelector sel);
  }

  /**
   * Each filter below delegates to one classification query on ExtendedSimpleSelector.
   */
  private final static SelectorFilter contextDependentFilter = new SelectorFilter() {
    boolean matches(ExtendedSimpleSelector selector) { return selector.isContextDependentSelector(); }
  };

  private final static SelectorFilter characterDataFilter = new SelectorFilter() {
    boolean matches(ExtendedSimpleSelector selector) { return selector.isCharacterDataDependentSelector(); }
  };

  private final static SelectorFilter relationshipFilter = new SelectorFilter() {
    boolean matches(ExtendedSimpleSelector selector) { return selector.isRelationshipSelector(); }
  };

  private final static SelectorFilter attributeFilter = new SelectorFilter() {
    boolean matches(ExtendedSimpleSelector selector) { return selector.isAttributeSelector(); }
  };

  private final static SelectorFilter attributedRelationshipFilter = new SelectorFilter() {
    boolean matches(ExtendedSimpleSelector selector) { return selector.isAttributedRelationshipSelector(); }
  };

  /**
   * Registers listeners on the three local stylesheet lists but binds no document, so no mutation
   * tracking happens until setDocument is called.
   */
  public CSSStyledDocument() {
    initListeners();
  }

  /**
   * Constructs a new <code>CSSStyledDocument</code> and binds it
   * to the given <code>Document</code>.
   *
   * @param newDocument The document to which this <code>CSSStyledDocument</code> is bound.
   */
  public CSSStyledDocument(PSVIDocumentImplExt newDocument) {
    // Field initializers, including eventHandlers and styleChangeListener, have already run here,
    // so initListeners sees non-null listeners.
    initListeners();
    setDocument(newDocument);
  }

  /**
   * Routes any change in the user-agent, user-important or user lists to onStyleChanged.
   */
  private final void initListeners() {
    userAgentStyleSheets.addStyleChangeListener(styleChangeListener);
    userImportantStyleSheets.addStyleChangeListener(styleChangeListener);
    userStyleSheets.addStyleChangeListener(styleChangeListener);
  }

  /**
   * Set the document object of the viewer.
   *
   * @param newDocument The new document.
   */
  public final PSVIDocumentImplExt setDocument (PSVIDocumentImplExt newDocument) {
    // The document is told about this view before binding. bindDocument returns at once when the
    // same document is already bound.
    newDocument.setDefaultViewInstance(this);
    bindDocument(newDocument);
    return newDocument;
  }

  /**
   * Returns the document associated with this view.
   *
   * @return The document object.
   */
  public final DocumentView getDocument() {
    return document;
  }

  /**
   * The user stylesheet list serves as this object's CSS object.
   */
  public final CSSObject getCSSObject() {
    return userStyleSheets;
  }

  /**
   * Parse the given <code>InputSource</code> into a <code>CSSStyleSheetImpl</code>.
   *
   * @param source The source bytestream containing the CSS to parse.
   * @return The stylesheet.
   */
  public final CSSStyleSheetImpl parseStyleSheet(InputSource source) throws IOException {
    // The bound document, cast from DocumentView to Node, is passed as the parse owner.
    return (CSSStyleSheetImpl) getCSSOMParser().parseStyleSheet(source, (Node)getDocument());
  }

  /**
   * Returns the document stylesheets.
   *
   * @return The stylesheets for the document.
   */
  public final CSSStyleSheetListImpl getAuthorStyleSheets() {
    // Author sheets belong to the document, so there are none while unbound.
    return document != null ? (CSSStyleSheetListImpl) document.getStyleSheets() : null;
  }

  /**
   * Returns the user stylesheets.  This value can be modified.
   *
   * @return The user stylesheets.
   */
  public final CSSStyleSheetListImpl getUserStylesheets() {
    return userStyleSheets;
  }

  /**
   * Adds a user stylesheet.
   *
   * @param styleSheet The stylesheet to be added.
   */
  public final void addUserStyleSheet(CSSStyleSheetImpl styleSheet) {
    userStyleSheets.add(styleSheet);
  }

  /**
   * Removes the given stylesheet from the list of user stylesheets.
   *
   * @param styleSheet The stylesheet to be removed.
   */
  public final void removeUserStyleSheet(CSSStyleSheetImpl styleSheet) {
    userStyleSheets.delete(styleSheet);
  }

  public final CSSStyleSheetListImpl getUserImportantStylesheets() {
    return userImportantStyleSheets;
  }

  public final void addUserImportantStyleSheet(CSSStyleSheetImpl styleSheet) {
    userImportantStyleSheets.add(styleSheet);
  }

  public final void removeUserImportantStyleSheet(CSSStyleSheetImpl styleSheet) {
    userImportantStyleSheets.delete(styleSheet);
  }

  /**
   * @return The userAgent stylesheets.  This value can be modified.
   */
  public final CSSStyleSheetListImpl getUserAgentStylesheets() {
    return userAgentStyleSheets;
  }

  public final void addUserAgentStyleSheet(CSSStyleSheetImpl styleSheet) {
    userAgentStyleSheets.add(styleSheet);
  }

  public final void removeUserAgentStyleSheet(CSSStyleSheetImpl styleSheet) {
    userAgentStyleSheets.delete(styleSheet);
  }

  /**
   * Unregisters this {@link ViewCSS} from any resources,
   * especially listeners from slave components.
   */
  public void unregister () {
    // Empties the three local lists, resets the selector maps, then detaches from the document,
    // which also drops all cached styles.
    userStyleSheets.clear();
    userImportantStyleSheets.clear();
    userAgentStyleSheets.clear();
    clearSelectorMaps();
    unregisterDocument();
  }

  /**
   * Reads the values of a document-level style property through the inherited
   * getDocumentStyleValues.
   */
  private final String[] getDocumentMetadata(String propertyName) {
    return getDocumentStyleValues(document, propertyName);
  }

  /**
   * Return the document title.
   *
   * @return The title
   */
  public final String[] getDocumentTitles() {
    return getDocumentMetadata("-ro-title");
  }

  /**
   * Return the document author.
   *
   * @return The author
   */
  public final String[] getDocumentAuthors() {
    return getDocumentMetadata("-ro-author");
  }

  /**
   * Return the document subject.
   *
   * @return The subject
   */
  public final String[] getDocumentSubjects() {
    return getDocumentMetadata("-ro-subject");
  }

  /**
   * Return the document keywords.
   *
   * @return The keywords
   */
  public final String[] getDocumentKeywords() {
    return getDocumentMetadata("-ro-keywords");
  }

  /**
   * A null pseudo-element maps to the null key, the same key findCachedStyle reads for the plain
   * style.
   */
  public final CSSStyleDeclaration getComputedStyle (Element elt, String pseudoElt) {
    return getClassedStyle(elt, (pseudoElt != null) ? new PseudoClassCombination(pseudoElt) : null);
  }

  protected CSSStyledObject.StyleDependencyManager getStyleDependencyManager() {
    return dependencyManager;
  }

  /**
   * Two-level cache lookup. For example, the first call for element E with no pseudo-class creates
   * the outer cache and E's inner map, computes through super, and stores the result under null. A
   * second identical call returns that same object.
   */
  ComputedCSSStyleDeclaration computeClassedStyle (Element elt, PseudoClassCombination pseudoClass) {
    Map elementMap = null;
    ComputedCSSStyleDeclaration result = null;
    // A freshly created cache cannot hold the element, so the lookup is skipped.
    if (elementStyleCache == null) {
      elementStyleCache = new WeakHashMap();
    }
    else {
      elementMap = (Map) elementStyleCache.get(elt);
    }
    if (elementMap == null) {
      elementMap = new HashMap(4);
      elementStyleCache.put(elt, elementMap);
    }
    else {
      result = (ComputedCSSStyleDeclaration) elementMap.get(pseudoClass);
    }
    // HashMap accepts the null key, so the plain style is cached like any pseudo-class.
    if (result == null) {
      result = super.computeClassedStyle(elt, pseudoClass);
      elementMap.put(pseudoClass, result);
    }
    return result;
  }

  /**
   * Returns an already cached plain style without computing anything, and null when the element
   * has none, in which case events carry no before style. A non-element node takes its parent's
   * inherited style, so a text node under E with cached style S yields S.getInheritedStyle(). A
   * null node yields the default initial style.
   */
  private final ComputedCSSStyleDeclaration findCachedStyle(Node node) {
    if (node == null) {
      return ComputedCSSStyleDeclarationStatics.DEFAULT_INITIALSTYLE;
    }
    if (node.getNodeType() != Node.ELEMENT_NODE) {
      ComputedCSSStyleDeclaration result = findCachedStyle(node.getParentNode());
      return result != null ? result.getInheritedStyle() : null;
    }
    else if (elementStyleCache != null) {
      Map elementMap = (Map) elementStyleCache.get(node);
      if (elementMap != null) {
        return (ComputedCSSStyleDeclaration) elementMap.get(null);
      }
    }
    return null;
  }

  /**
   * Memoized. An empty map replaces a null result from super so the lookup is not repeated, and
   * emptyCache resets it.
   */
  Map getPageStyleMap() {
    if (styleMap == null) {
      styleMap = super.getPageStyleMap();
      if (styleMap == null) {
        styleMap = new HashMap(1);
      }
    }
    return styleMap;
  }

  /**
   * Detaches from the previous document first so its listeners are removed. The configuration is
   * set before clearSelectorMaps so the maps are rebuilt with it. Handlers register in the capture
   * phase (true), so this view sees mutations before targets do.
   */
  private void bindDocument(PSVIDocumentImplExt newDocument) {
    if (document == newDocument) {
      return;
    }
    if (document != null) {
      unregisterDocument();
    }
    if (newDocument != null) {
      document = newDocument;
      setCSSConfiguration(newDocument.getCSSConfiguration());
      clearSelectorMaps();
      emptyCache();
      for (int i = 0; i < eventHandlers.length; i++) {
        EventChangeHandler eventHandler = eventHandlers[i];
        document.addEventListener(eventHandler.getEventType(), eventHandler, true);
      }
      ((CSSStyleSheetListImpl)document.getStyleSheets()).addStyleChangeListener(styleChangeListener);
    }
  }

  public void unregisterDocument() {
    if (document != null) {
      // Removal uses the same type, listener and capture flag as registration, which DOM
      // removeEventListener needs to find the listener.
      for (int i = eventHandlers.length - 1; i >= 0; --i) {
        EventChangeHandler eventHandler = eventHandlers[i];
        document.removeEventListener(eventHandler.getEventType(), eventHandler, true);
      }
      ((CSSStyleSheetListImpl)document.getStyleSheets()).removeStyleChangeListener(styleChangeListener);
    }
    // Runs while document is still set, so emptyCache can fire its change event at the old
    // document.
    emptyCache();
    document = null;
  }

  /**
   * Copies application properties, media acceptor and default language, then adds XHTML styles.
   * When sharing, each source list is inserted at index 0, so the shared sheets precede this
   * document's own sheets in the cascade order.
   */
  public void shareStyledDocumentProperties(CSSStyledDocument sourceDoc, XMLContainer targetContainer, boolean shareStylesheets) {
    setApplicationProperties(sourceDoc.getApplicationProperties());
    setMediaAcceptor(sourceDoc.getMediaAcceptor());
    setDefaultLanguage(sourceDoc.getDefaultLanguage());
    XHTMLToolkit.addXHTMLStylesToStyledDocument(this, targetContainer, null);
    if (shareStylesheets) {
      getUserAgentStylesheets().insert(sourceDoc.getUserAgentStylesheets(), 0);
      getUserStylesheets().insert(sourceDoc.getUserStylesheets(), 0);
      getUserImportantStylesheets().insert(sourceDoc.getUserImportantStylesheets(), 0);
      getAuthorStyleSheets().insert(sourceDoc.getAuthorStyleSheets(), 0);
    }
  }

  /**
   * Both attribute maps take the configuration before super does, because their matching depends
   * on it.
   */
  public void setCSSConfiguration(ViewCSSConfiguration config) {
    attributeSelectorMap.setConfiguration(config);
    attributeSelectorMapCaseFolded.setConfiguration(config);
    super.setCSSConfiguration(config);
  }


  /*
   * Selector map control
   */

  private void buildApplyingRules() {
    // Each list extends the list built so far, so rules accumulate in cascade order into one list.
    if (applyingRules == null) {
      if (userAgentStyleSheets != null) {
        applyingRules = userAgentStyleSheets.getApplyingRules(null, cssConfiguration, getMediaAcceptor());
      }
      if (userStyleSheets != null) {
        applyingRules = userStyleSheets.getApplyingRules(applyingRules, cssConfiguration, getMediaAcceptor());
      }
      CSSStyleSheetListImpl docStyleSheets = getAuthorStyleSheets();
      if (docStyleSheets != null) {
        applyingRules = docStyleSheets.getApplyingRules(applyingRules, cssConfiguration, getMediaAcceptor());
      }
      if (userImportantStyleSheets != null) {
        applyingRules = userImportantStyleSheets.getApplyingRules(applyingRules, cssConfiguration, getMediaAcceptor());
      }
      if (applyingRules != null) {
        // Partitions the rules. Context-dependent selectors, with their character-data subset,
        // serve insert, remove and text handling. Relationship selectors fill the element-name
        // map. Attribute selectors are split between the two attribute maps.
        universalSelectorMap.processRuleList(applyingRules);
        contextDependentSelectors = collectSelectors(applyingRules, contextDependentFilter);
        characterDataSelectors = filterSelectors(contextDependentSelectors, null, characterDataFilter);
        elementSelectorMap.processSelectorList(collectSelectors(applyingRules, relationshipFilter));
        NonOMSelectorListImpl attributeSelectors = collectSelectors(applyingRules, attributeFilter);
        NonOMSelectorListImpl attributedRelationships = filterSelectors(attributeSelectors, null, attributedRelationshipFilter);
        if (attributeSelectors != null) {
          // An attribute selector that is also an attributed relationship is taken out here, so it
          // lands only in the case-folded map.
          attributeSelectors.remove(attributedRelationships);
          attributeSelectorMap.processSelectorList(attributeSelectors);
        }
        attributeSelectorMapCaseFolded.processSelectorList(attributedRelationships);
      }
      else {
        // An empty non-null list marks the maps as built, so the rebuild is not retried while no
        // sheet has rules.
        applyingRules = new CSSNonOMRuleListImpl();
      }
    }
  }

  /**
   * Resets every index. The next getStyleSourceObject or getCSSObjectForElement rebuilds them.
   */
  private void clearSelectorMaps() {
    applyingRules = null;
    universalSelectorMap.clear();
    contextDependentSelectors = null;
    characterDataSelectors = null;
    elementSelectorMap.clear();
    attributeSelectorMap.clear();
    attributeSelectorMapCaseFolded.clear();
  }


  /*
   * Style invalidation
   */

  void onApplicationPropertyChanged(String property) {
    assert pendingElements.isEmpty();
    dispatchStyleChangeEvents(dependencyManager.getNamedDependents(property, pendingElements));
  }

  /**
   * Mutation types 0 and 8 leave rules and cache untouched, and every other type triggers a full
   * rebuild.
   */
  void onStyleChanged(StyleChangeEvent e) {
    switch (e.getMutationType()) {
    case 0:
    case 8:
      break;
    default:
      updatePagedMedia();
    }
  }

  /**
   * Selector maps are cleared so they rebuild lazily, the super-class update runs, and then every
   * cached style is dropped.
   */
  void updatePagedMedia() {
    clearSelectorMaps();
    super.updatePagedMedia();
    emptyCache();
  }

  /**
   * Builds the maps first if they are stale, because the universal map is empty until then.
   */
  CSSObject getCSSObjectForElement(Element element) {
    if (applyingRules == null) {
      getStyleSourceObject();
    }
    return universalSelectorMap.getStyleSimpleSelectors(element);
  }

  /**
   * The inherited cssObject must point at the freshly merged rules before super reads it.
   */
  CSSObject getStyleSourceObject() {
    if (applyingRules == null) {
      buildApplyingRules();
      cssObject = applyingRules;
    }
    return super.getStyleSourceObject();
  }

  /**
   * Invalidates styles for any node. The bound document triggers a full clear. Another document,
   * or an element outside the bound document, has its subtree cleared without events. An element
   * of the bound document gets a CSSStyleChanged event. A fragment is handled child by child, and
   * other nodes walk up to their nearest element ancestor. Nodes with none are ignored.
   */
  public void emptyCache(Node node) {
    if (node == null) {
      return;
    }
    switch (node.getNodeType()) {
    case Node.DOCUMENT_NODE:
      if (node == document) {
        emptyCache();
        break;
      }
      clearElementCache(((Document) node).getDocumentElement());
      break;
    case Node.ELEMENT_NODE:
      if (node.getOwnerDocument() == document) {
        dispatchStyleChanged((ElementImpl) node);
        break;
      }
      clearElementCache((ElementImpl) node);
      break;
    case Node.DOCUMENT_FRAGMENT_NODE:
      for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
        emptyCache(child);
      }
      break;
    default:
      while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
        node = node.getParentNode();
      }
      if (node != null && node.getNodeType() == Node.ELEMENT_NODE) {
        if (node.getOwnerDocument() == document) {
          dispatchStyleChanged((ElementImpl) node);
        }
        else {
          clearElementCache((ElementImpl) node);
        }
      }
    }
  }

  /**
   * styleMap is always dropped. The cache clear, and a single event at the document with a null
   * before style, happen only if some style had been cached.
   */
  public void emptyCache() {
    if (styleMap != null) {
      styleMap = null;
    }
    if (elementStyleCache != null && !elementStyleCache.isEmpty()) {
      dependencyManager.clear();
      elementStyleCache.clear();
      if (document != null) {
        CSSStyleChangedEvent mevent =
                (CSSStyleChangedEvent) document.createEvent("CSSStyleChangedEvent");
        mevent.initCSSStyleChangedEvent("CSSStyleChanged", true, false, this, 0);
        mevent.setBeforeStyle(null);
        document.dispatchEvent(mevent);
      }
    }
  }

  /**
   * Nothing has been cached yet when the cache map does not exist.
   */
  private final void clearElementCache(Element element) {
    if (elementStyleCache == null) {
      return;
    }
    clearElementCacheRecursive(element);
  }

  /**
   * Removes the element and every descendant element from the cache and the dependency manager.
   * Only elements are cache keys, so other children are skipped.
   */
  private void clearElementCacheRecursive(Element element) {
    elementStyleCache.remove(element);
    dependencyManager.removeElement(element);
    for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.getNodeType() == Node.ELEMENT_NODE) {
        clearElementCacheRecursive((Element) child);
      }
    }
  }


  /*
   * Selector processing
   */

  private static NonOMSelectorListImpl collectSelectors(CSSNonOMRuleListImpl rules, SelectorFilter filter) {
    if (rules == null) {
      return null;
    }
    NonOMSelectorListImpl result = null;
    for (int ii = 0, nn = rules.getLength(); ii < nn; ++ii) {
      CSSRule rule = rules.item(ii);
      if (rule.getType() == CSSRule.STYLE_RULE) {
        result = filterSelectors(((CSSStyleRuleImpl)rule).getSelectorList(), result, filter);
      }
    }
    return result;
  }

  /**
   * Appends matches to the given list, creating it on the first match, so a null list with no
   * match stays null. Every selector is cast to ExtendedSimpleSelector.
   */
  private static NonOMSelectorListImpl filterSelectors (SelectorList selectors, NonOMSelectorListImpl result, SelectorFilter filter) {
    if (selectors != null) {
      for (int ii = 0, nn = selectors.getLength(); ii < nn; ++ii) {
        ExtendedSimpleSelector sel = (ExtendedSimpleSelector) selectors.item(ii);
        if (filter.matches(sel)) {
          if (result == null) {
            result = new NonOMSelectorListImpl();
          }
          result.add(sel);
        }
      }
    }
    return result;
  }


  /*
   * Selector matching
   */

  private boolean attributeMutationAffectsStyle(MutationEvent event) {
    NonOMSelectorListImpl selectors = attributeSelectorMap.getStyleSimpleSelectors(ModificationData.changedAttribute(event));
    if (selectors != null) {
      int l = selectors.getLength();
      if (l > 0) {
        String language = getDefaultLanguage();
        for (int i = 0; i < l; ++i) {
          if (((ExtendedSimpleSelector) selectors.item(i)).changedStyleByAttributeMutation(event,
                  cssConfiguration, language)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Each selector adds the elements it restyles straight into pendingSet. The same set is returned
   * so calls can be chained.
   */
  private final Set collectMutatedStyles(NonOMSelectorListImpl selectors, MutationEvent event, Set pendingSet) {
    if (selectors != null) {
      int l = selectors.getLength();
      if (l > 0) {
        String language = getDefaultLanguage();
        for (int i = 0; i < l; ++i) {
          ((ExtendedSimpleSelector) selectors.item(i)).changedStylesByMutation(
                  event, cssConfiguration, language, pendingSet);
        }
      }
    }
    return pendingSet;
  }

  /**
   * The element-name map is keyed by lower-cased names, so the name is folded before lookup.
   */
  private final Set collectByElementName(org.w3c.dom.d.b_2 event, String elementName, Set pendingSet) {
    return collectMutatedStyles(elementSelectorMap.getStyleSimpleSelectors(elementName.toLowerCase()), event, pendingSet);
  }

  private final Set collectByAttributeName(MutationEvent event, Set pendingSet) {
    return collectMutatedStyles(attributeSelectorMapCaseFolded.getStyleSimpleSelectors(
            ModificationData.changedAttribute(event)), event, pendingSet);
  }

  /**
   * Each selector fills two scratch sets. The first non-empty scratch set is adopted as the result
   * and replaced, and later ones are merged and cleared. Dependent elements are merged in last.
   * For example, selector 1 gives {A} and dependent {B}, and selector 2 gives {C}, so the result
   * is {A, C, B}. It returns null if nothing was found.
   */
  private final Set collectDomMutationStyles (NonOMSelectorListImpl selectors, MutationEvent event, String language) {
    if (selectors == null) {
      return null;
    }
    int length = selectors.getLength();
    Set elementSet = new HashSet(4);
    Set dependentElementSet = new HashSet(4);
    Set result = null;
    Set dependentResult = null;
    for (int i = 0; i < length; ++i) {
      ((ExtendedSimpleSelector) selectors.item(i)).changedStylesByDomMutation(
              event, cssConfiguration, language, elementSet, dependentElementSet);
      if (!elementSet.isEmpty()) {
        if (result == null) {
          result = elementSet;
          elementSet = new HashSet(4);
        }
        else {
          result.addAll(elementSet);
          elementSet.clear();
        }
      }
      if (!dependentElementSet.isEmpty()) {
        if (dependentResult == null) {
          dependentResult = dependentElementSet;
          dependentElementSet = new HashSet(4);
        }
        else {
          dependentResult.addAll(dependentElementSet);
          dependentElementSet.clear();
        }
      }
    }
    if (result != null) {
      if (dependentResult != null) {
        result.addAll(dependentResult);
      }
      return result;
    }
    return dependentResult;
  }

  /**
   * Merging into the caller's set always yields a non-null set, even when no selector matched.
   */
  private Set collectDomMutationInto (NonOMSelectorListImpl selectors, MutationEvent event, Set result, String language) {
    assert event != null;
    Set elements = collectDomMutationStyles(selectors, event, language);
    if (elements != null) {
      result.addAll(elements);
    }
    return result;
  }


  /*
   * Style change event dispatching
   */

  private static Set removeNestedElements(Set elements) {
    assert elements != null;
    int count = elements.size();
    if (count > 1) {
      Iterator i = elements.iterator();
      do {
        Node node = (Node) i.next();
        assert node.getNodeType() == Node.ELEMENT_NODE;
        while (true) {
          node = node.getParentNode();
          if (node == null) {
            // element chain without a document or fragment root
            i.remove();
            --count;
            break;
          }
          if (node.getNodeType() != Node.ELEMENT_NODE) {
            break;
          }
          if (elements.contains(node)) {
            i.remove();
            --count;
            break;
          }
        }
      }
      while (i.hasNext() && count > 1);
    }
    return elements;
  }

  /**
   * The before style must be read before the cache entry is cleared, and the event goes to the
   * element itself.
   */
  private void dispatchStyleChanged(ElementImpl elt) {
    assert elt != null;
    if (elt != null) {
      CSSStyleChangedEvent mevent =
              (CSSStyleChangedEvent) document.createEvent("CSSStyleChangedEvent");
      mevent.initCSSStyleChangedEvent("CSSStyleChanged", true, false, this, 0);
      mevent.setBeforeStyle(findCachedStyle(elt));
      clearElementCache(elt);
      elt.dispatchEvent(mevent);
    }
  }

  private void dispatchStyleChangeEvents (Set elements) {
    assert elements != null;
    removeNestedElements(elements);
    if (!elements.isEmpty()) {
      // A single element is removed from the set before dispatch, so the set is empty during
      // dispatch.
      if (elements.size() <= 1) {
        Iterator it = elements.iterator();
        if (it.hasNext()) {
          ElementImpl elt = (ElementImpl) it.next();
          it.remove();
          dispatchStyleChanged(elt);
        }
      } // if
      else {
        ElementImpl[] affectedElements = (ElementImpl[]) elements.toArray(EMPTY_ELEMENTS);
        int count = affectedElements.length;
        // Cleared before any dispatch, so a handler re-entered by a listener finds pendingElements
        // empty as it asserts.
        elements.clear();
        if (count < 1) {
          return;
        }
        ComputedCSSStyleDeclaration[] styles = new ComputedCSSStyleDeclaration[count];
        int i;
        // Every before style is captured and every cache entry cleared before the first event
        // fires, so no listener sees a stale cached style of another affected element. The loop
        // ends with i at 0, which the next loop starts from.
        for (i = count; i > 0; ) {
          ElementImpl elt = affectedElements[--i];
          styles[i] = findCachedStyle(elt);
          clearElementCache(elt);
        }
        assert i == 0;
        CSSStyleChangedEvent mevent =
                (CSSStyleChangedEvent) document.createEvent("CSSStyleChangedEvent");
        mevent.initCSSStyleChangedEvent("CSSStyleChanged", true, false, this, 0);
        // One event object is reused, and only its before style changes between targets.
        for (; i < count; ++i) {
          mevent.setBeforeStyle(styles[i]);
          affectedElements[i].dispatchEvent(mevent);
        }
      } // else
    }
    assert elements.isEmpty();
  }


  /*
   * Event handling
   */

  private void handleStructuralMutation(MutationEvent event) {
    assert pendingElements.isEmpty();
    dispatchStyleChangeEvents(collectDomMutationInto(contextDependentSelectors, event, pendingElements, getDefaultLanguage()));
  }

  private void handleTextMutation(Node node, MutationEvent event, boolean contentChanged) {
    assert pendingElements.isEmpty();
    // When content did not change, only the ancestor attribute-dependency check below contributes
    // elements.
    Set affectedElements = contentChanged
            ? collectDomMutationInto(characterDataSelectors, event, pendingElements, getDefaultLanguage())
            : pendingElements;
    dispatchStyleChangeEvents(collectAffectedAncestor(node, affectedElements));
  }

  /**
   * Runs only if some element depends on attributes. It starts from the node or its parent element
   * and adds the outermost affected ancestor to the set.
   */
  private final Set collectAffectedAncestor (Node node, Set elements) {
    if (dependencyManager.hasAttributeDependents()) {
      assert node != null;
      if (node.getNodeType() != Node.ELEMENT_NODE) {
        node = node.getParentNode();
      }
      assert node != null && node.getNodeType() == Node.ELEMENT_NODE;
      if (node != null && node.getNodeType() == Node.ELEMENT_NODE) {
        Element result = findAffectedElement((Element) node, elements);
        if (result != null) {
          elements.add(result);
        }
      }
    }
    return elements;
  }

  /**
   * Recursing to the root before testing the element makes the outermost match win. For example,
   * in chain R > M > E where M is in the set and R is neither in the set nor attribute-dependent,
   * M is returned.
   */
  private final Element findAffectedElement(Element elt, Set contentAffectedElements) {
    // the outermost affected ancestor wins
    Node parent = elt.getParentNode();
    Element result;
    if (parent != null && parent.getNodeType() == Node.ELEMENT_NODE
            && (result = findAffectedElement((Element) parent, contentAffectedElements)) != null) {
      return result;
    }
    if (contentAffectedElements.contains(elt) || dependencyManager.isAttributeDependent(elt)) {
      return elt;
    }
    return null;
  }

  void onNodeInserted(MutationEvent event) {
    Node node = ModificationData.insertedNode(event);
    if (node.getNodeType() == Node.ELEMENT_NODE)
    {
      // The inserted element may carry cached styles, so its subtree is cleared before matching.
      clearElementCache((Element) node);
      handleStructuralMutation(event);
    }
    else if (DOMToolkit.isTextOrCDATANode(node))
    {
      // Inserted text counts as a content change unless it is empty whitespace, and other node
      // types are ignored.
      handleTextMutation(node, event, !PseudoClassConditionImpl.isEmptyWhiteSpace(node));
    }
  }

  void onNodeRemoved(MutationEvent event) {
    Node node = ModificationData.removedNode(event);
    if (node.getNodeType() == Node.ELEMENT_NODE)
    {
      handleStructuralMutation(event);
    }
    else if (DOMToolkit.isTextOrCDATANode(node))
    {
      // The removed text node is leaving the tree, so the search starts from its former parent.
      handleTextMutation(ModificationData.removedParent(event), event, !PseudoClassConditionImpl.isEmptyWhiteSpace(node));
    }
  }

  void onCharacterDataModified(MutationEvent event) {
    CharacterData node = (CharacterData)event.getTarget();
    if (DOMToolkit.isTextOrCDATANode(node))
    {
      String oldData = event.getPrevValue();
      String newData = event.getNewValue();
      // Content counts as changed only when the content state of the old and new values differs.
      handleTextMutation(node, event,
              PseudoClassConditionImpl.pseudoClassContentState(oldData) != PseudoClassConditionImpl.pseudoClassContentState(newData));
    }
  }

  void onElementRenamed(org.w3c.dom.d.b_2 event) {
    Element node = ModificationData.renamedElement(event);
    assert pendingElements.isEmpty();
    // Acts only when the renamed element is the event's related node.
    if (node == event.getRelatedNode()) {
      Set elementSet = pendingElements;
      // The element is restyled itself if the universal map has selectors for its new or previous
      // name, or if its style depends on content. Elements matched by either name in the element
      // map are then added.
      if (universalSelectorMap.hasSelector(node.getNodeName()) ||
              universalSelectorMap.hasSelector(event.getPrevNodeName()) ||
              dependencyManager.isContentDependent(node))
      {
        elementSet.add(node);
      }
      elementSet = collectByElementName(event, node.getLocalName(), elementSet);
      elementSet = collectByElementName(event, event.getPrevNodeName(), elementSet);
      dispatchStyleChangeEvents(elementSet);
    }
  }

  void onAttributeModified(MutationEvent event) {
    Element target = ModificationData.attributeOwnerElement(event);
    assert pendingElements.isEmpty();
    Set elements = pendingElements;
    // Starts with elements that depend on this attribute of the target. The target is added when
    // the attribute is the configured style attribute or an attribute selector's match changes,
    // and attributed-relationship selectors add the rest.
    elements = dependencyManager.getDependencies(target, event.getAttrName(), elements);
    if (cssConfiguration.isStyleAttribute(ModificationData.changedAttribute(event)) ||
            attributeMutationAffectsStyle(event)) {
      elements.add(target);
    }
    dispatchStyleChangeEvents(collectByAttributeName(event, elements));
  }

  /**
   * Bridges stylesheet-list changes to onStyleChanged.
   */
  private class StyleChangeListenerImpl implements StyleChangeListener {
    public void styleChanged(StyleChangeEvent e) {
      onStyleChanged(e);
    }
  }

  /**
   * Base for the DOM listeners. Each event is cast to MutationEvent, and any Throwable is logged
   * rather than thrown back into DOM event dispatch.
   */
  abstract class EventChangeHandler implements EventListener {
    abstract String getEventType();
    abstract void dispatchMutation(MutationEvent event);

    public final void handleEvent(Event evt) {
      try {
        dispatchMutation((MutationEvent)evt);
      }
      catch (Throwable t) {
        getLog().throwable(t);
      }
    }
  }

  /**
   * bindDocument registers these in this order, and unregisterDocument removes them in reverse.
   */
  private final EventChangeHandler[] eventHandlers = new EventChangeHandler[] {
    new DOMNodeInsertedListener(),
    new DOMNodeIsRemovedListener(),
    new DOMElementNameChangedListener(),
    new DOMCharacterModifiedListener(),
    new DOMAttributeChangedListener()
  };

  /**
   * Initialized before any constructor body runs, although it is declared after use sites, so
   * initListeners can register it.
   */
  private final StyleChangeListenerImpl styleChangeListener = new StyleChangeListenerImpl();

  /**
   * Each subclass pairs one DOM mutation event type with its handler method.
   */
  class DOMNodeInsertedListener extends EventChangeHandler {
    final String getEventType() { return "DOMNodeInserted"; }
    final void dispatchMutation(MutationEvent event) { onNodeInserted(event); }
  }

  class DOMNodeIsRemovedListener extends EventChangeHandler {
    final String getEventType() { return "DOMNodeIsRemoved"; }
    final void dispatchMutation(MutationEvent event) { onNodeRemoved(event); }
  }

  class DOMElementNameChangedListener extends EventChangeHandler {
    final String getEventType() { return "DOMElementNameChanged"; }
    /**
     * Cast because onElementRenamed takes the b_2 event type.
     */
    final void dispatchMutation(MutationEvent event) { onElementRenamed((org.w3c.dom.d.b_2) event); }
  }

  class DOMCharacterModifiedListener extends EventChangeHandler {
    final String getEventType() { return "DOMCharacterDataModified"; }
    final void dispatchMutation(MutationEvent event) { onCharacterDataModified(event); }
  }

  class DOMAttributeChangedListener extends EventChangeHandler {
    final String getEventType() { return "DOMAttrModified"; }
    final void dispatchMutation(MutationEvent event) { onAttributeModified(event); }
  }
}
