/*
 * Splits the enabled stylesheet categories into unobserved ones, read once into the inherited
 * styleTemplateList, and observed ones, whose templates go into observedStyleTemplateList. Each
 * observed list gets a listener that asks the manager to reload. For each category, the inherited
 * use flag decides whether it counts at all, and the matching observe flag decides which side it
 * lands on. By default custom and author sheets are observed and the rest are not. init always
 * releases first. getStyleTemplates returns the base templates followed by the observed ones.
 */
package com.dallator.edf.styletemplates;

import com.dallator.css.dom.AbstractCSSNode;
import com.dallator.css.dom.CSSNamespaceRuleImpl;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSStyleRuleImpl;
import com.dallator.css.dom.CSSStyleSheetListImpl;
import com.dallator.css.dom.event.StyleChangeEvent;
import com.dallator.css.dom.event.StyleChangeListener;
import com.dallator.util.css.StyleRuleSelection;
import com.dallator.xml.core.model.style.StyleResolver;

import java.util.ArrayList;

import com.dallator.w3c.dom.css.CSSRule;
import com.dallator.w3c.dom.stylesheets.StyleSheetList;

/**
 * 
 * A DynamicStyleTemplateProvider provides a list of StyleTemplates that CAN CHANGE 
 * when observed stylesheets change.
 * Receives a StyleResolver at initialization and scans it for StyleTemplates in the stylesheets.
 */ 
class DynamicStyleTemplateProvider extends StyleTemplateProviderImpl {
    // Cached list of style templates in the observed stylesheets
    protected ArrayList observedStyleTemplateList = new ArrayList();
    private StyleRuleSelection observedRuleSelection;
    private StyleTemplateManager manager;
    private boolean observeCustomSheets = true;
    private boolean observeUserAgentSheets = false;
    private boolean observeUserSheets = false;
    private boolean observeAuthorSheets = true;
    private boolean observeUserImportantSheets = false;
    private ArrayList observers = new ArrayList();
    

    DynamicStyleTemplateProvider(StyleTemplateManager manager) {
        this.manager=manager;
        observedRuleSelection=new StyleRuleSelection();
        // Restricts the observed selection to rules that declare a style template.
        observedRuleSelection.setPropertyName("-ro-style-template");
    }
    
    /**
     * Releases previous document-specific content and initializes the instance from a new document.
     */ 
    public void init (StyleResolver document, StyleTemplateTools factory, boolean isoDocumentType) {
        // Observed data is always dropped. Base templates are dropped and rebuilt only when
        // isoDocumentType is true; otherwise those from an earlier init are kept and only the
        // observed side is rebuilt.
        release(isoDocumentType); // Discard formerly collected styles and all related data
        if (document!=null) {
            if (isoDocumentType) initUnobservedSheets(document, factory);
            initObservedSheets(document, factory);
        }
    }

    private void initUnobservedSheets(StyleResolver document, StyleTemplateTools factory) {
        CSSStyleSheetListImpl list = new CSSStyleSheetListImpl();
        // Unobserved lists are taken only when non-empty and when the matching observe flag is
        // off.
        if (useCustomSheets && customList != null && customList.getLength()>0 && !observeCustomSheets) list.add(customList);
        if (useUserAgentSheets) {
            StyleSheetList sheets = document.getAuthorSheets();
            if (sheets != null && sheets.getLength()>0 && !observeUserAgentSheets) list.add(sheets);
        }
        if (useUserSheets) {
            StyleSheetList sheets = document.getUserSheets();
            if (sheets != null && sheets.getLength()>0 && !observeUserSheets) list.add(sheets);
        }
        if (useAuthorSheets) {
            StyleSheetList sheets = document.getDocumentSheets();
            if (sheets != null && sheets.getLength()>0 && !observeAuthorSheets) list.add(sheets);
        }
        if (useUserImportantSheets) {
            StyleSheetList sheets = document.getAgentSheets();
            if (sheets != null && sheets.getLength()>0 && !observeUserImportantSheets) list.add(sheets);
        }

        // selection and styleTemplateList are inherited and hold the unobserved, base side.
        selection.selectFromStyleSheetList(list);
        initStyleTemplates(selection, styleTemplateList, document, factory);
    }

    private void initObservedSheets(StyleResolver document, StyleTemplateTools factory) {
        CSSStyleSheetListImpl list = new CSSStyleSheetListImpl();
        // Custom sheets still need to be non-empty here. For the document-supplied categories, an
        // empty list is still registered, so sheets added to it later raise change events.
        if (useCustomSheets && customList != null && customList.getLength()>0 && observeCustomSheets) {
            list.add(customList);
            // Each observed list gets its own observer, which is kept so that clearObservation can
            // detach it.
            StyleChangeObserver observer = new StyleChangeObserver();
            observer.register(customList);
            observers.add(observer);
        }
        if (useUserAgentSheets) {
            CSSStyleSheetListImpl sheets = document.getAuthorSheets();
            if (sheets != null && observeUserAgentSheets) {
                list.add(sheets);
                StyleChangeObserver observer = new StyleChangeObserver();
                observer.register(sheets);
                observers.add(observer);
            }
        }
        if (useUserSheets) {
            CSSStyleSheetListImpl  sheets = document.getUserSheets();
            if (sheets != null && observeUserSheets) {
                list.add(sheets);
                StyleChangeObserver observer = new StyleChangeObserver();
                observer.register(sheets);
                observers.add(observer);
                }
        }
        if (useAuthorSheets) {
            CSSStyleSheetListImpl sheets = document.getDocumentSheets();
            if (sheets != null && observeAuthorSheets) {
                list.add(sheets);
                StyleChangeObserver observer = new StyleChangeObserver();
                observer.register(sheets);
                observers.add(observer);
            }
        }
        if (useUserImportantSheets) {
            CSSStyleSheetListImpl sheets = document.getAgentSheets();
            if (sheets != null && observeUserImportantSheets) {
                list.add(sheets);
                StyleChangeObserver observer = new StyleChangeObserver();
                observer.register(sheets);
                observers.add(observer);
            }
        }

        // Only the observed lists gathered above are scanned, and their templates replace the
        // contents of observedStyleTemplateList.
        observedRuleSelection.selectFromStyleSheetList(list);
        initStyleTemplates(observedRuleSelection, observedStyleTemplateList, document, factory);
    }

    /**
     * Releases the content of the observed stylesheets and, if requested, the base content.
     */ 
    public void release(boolean isoDocumentType) {
        clearObservation();
        if (isoDocumentType) releaseBase();
    }

    private void releaseBase() {
        super.release(true);
    }

    /**
     * Detaches every listener, then empties the observed templates and the observed selection, so
     * a following init starts the observed side from nothing.
     */
    private void clearObservation() {
        for (int i=0;i<observers.size();i++) {
            StyleChangeObserver observer = (StyleChangeObserver)observers.get(i);
            observer.unregister();
        }
        observers.clear();
        observedStyleTemplateList.clear();
        observedRuleSelection.unselect();
    }

    /**
     * A new list is built on each call. Base templates come first, followed by the observed ones.
     */
    public ArrayList getStyleTemplates() {
        ArrayList list = new ArrayList();
        list.addAll(styleTemplateList);
        list.addAll(observedStyleTemplateList);
        return list;
    }

    /**
     * Returns true since this provider can observe stylesheets for changes.
     */ 
    public boolean isObservationFeatureProvided() {
        return true;
    }

    public boolean isObserveCustomSheets() {
        return observeCustomSheets;
    }

    public boolean isObserveUserAgentSheets() {
        return observeUserAgentSheets;
    }

    public boolean isObserveUserSheets() {
        return observeUserSheets;
    }

    public boolean isObserveAuthorSheets() {
        return observeAuthorSheets;
    }

    public boolean isObserveUserImportantSheets() {
        return observeUserImportantSheets;
    }

    public void setObserveCustomSheets(boolean observeCustomSheets) {
        this.observeCustomSheets = observeCustomSheets;
    }

    public void setObserveUserAgentSheets(boolean observeUserAgentSheets) {
        this.observeUserAgentSheets = observeUserAgentSheets;
    }

    public void setObserveUserSheets(boolean observeUserSheets) {
        this.observeUserSheets = observeUserSheets;
    }

    public void setObserveAuthorSheets(boolean observeAuthorSheets) {
        this.observeAuthorSheets = observeAuthorSheets;
    }

    public void setObserveUserImportantSheets(boolean observeUserImportantSheets) {
        this.observeUserImportantSheets = observeUserImportantSheets;
    }

    private class StyleChangeObserver implements StyleChangeListener {

        private CSSStyleSheetListImpl sheets;

        /**
         * Detaches from any earlier list first, so one observer never listens to two lists.
         */
        public void register(CSSStyleSheetListImpl sheets) {
            unregister();
            this.sheets=sheets;
            sheets.addStyleChangeListener(this);
        }

        public void unregister() {
            if (sheets != null) {
                sheets.removeStyleChangeListener(this);
                sheets=null;
            }
        }
        
        /**
         * Only change events with a node are examined. Node types -1, 6 and 7 are ignored. For
         * type 3, a rule of type 1 counts only if it declares "-ro-style-template", rule types 0,
         * 2, 4 and 5 are ignored, and any other rule counts unless it is a namespace rule. Every
         * other node type counts. One counted change calls manager.reloadStyleTemplates with
         * false.
         */
        public void styleChanged(StyleChangeEvent event) {
            if (event.isChange()) {
                AbstractCSSNode node = event.getNode();
                boolean needRefresh = false;
                if (node != null) switch (node.getCSSOMType()) {
                case -1:
                case 6:
                case 7:
                    break;
                case 3: {
                    // rule node: only style template rules and unknown non-namespace rules matter
                    CSSRule rule = (CSSRule)node;
                    switch (rule.getType()) {
                    case 1:
                        if (((CSSStyleDeclarationImpl)((CSSStyleRuleImpl)rule).getStyle()).getPropertyDeclarationSimple("-ro-style-template")!=null)
                            needRefresh=true; 
                        break;
                    case 0:
                    case 2:
                    case 4:
                    case 5:
                        break;
                    default:
                        if (!(rule instanceof CSSNamespaceRuleImpl)) needRefresh=true;
                    }
                    break;
                }
                default:
                    needRefresh=true;
                }
                if (needRefresh) manager.reloadStyleTemplates(false);
            }
        }
        
    }

    /**
     * Shows the unobserved selection, a blank line, and then the observed selection.
     */
    public String toString() {
        return selection.toString()+"\n\n"+observedRuleSelection.toString();
    }
    
}
