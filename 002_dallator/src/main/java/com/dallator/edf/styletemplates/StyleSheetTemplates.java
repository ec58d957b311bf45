/*
 * Collects style templates from several groups of CSS style sheets and keeps the template sheets
 * watched for changes. Each group is switched on by a use flag and routed by a matching
 * first-flag. The groups are the own sheets and the view's author, user, document and agent
 * sheets. Groups whose flag is false are parsed into templates through ruleCollector, and only
 * when applyTemplate builds. Groups whose flag is true are parsed into templateSheets through
 * sheetBuilder on every call. Each of those lists gets a SheetChangeListener that asks the
 * StyleTemplateManager to reload, and clearState detaches all of them before the next pass.
 */
package com.dallator.edf.styletemplates;

import com.dallator.css.dom.AbstractCSSNode;
import com.dallator.css.dom.CSSNamespaceRuleImpl;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSStyleRuleImpl;
import com.dallator.css.dom.CSSStyleSheetListImpl;
import com.dallator.css.dom.events.StyleChangeEvent;
import com.dallator.css.dom.events.StyleChangeListener;
import com.dallator.util.css.StyleRuleObserver;
import com.dallator.xml.core.model.style.ComputedStyleView;

import java.util.ArrayList;

import org.w3c.dom.css.CSSRule;
import org.w3c.dom.stylesheets.StyleSheetList;

class StyleSheetTemplates extends AbstractTemplateProvider {
    /**
     * Parses the second-pass sheets, looking for the -ro-style-template property set in the
     * constructor.
     */
    private StyleRuleObserver sheetBuilder;
    /**
     * Templates from the second pass; clearState empties it, collectTemplateSheets refills it, and
     * getTemplates appends it after templates.
     */
    protected ArrayList templateSheets = null;
    /**
     * Listeners attached during the second pass; clearState detaches and drops each one, so a
     * sheet list never keeps listeners from an earlier pass.
     */
    private ArrayList listeners;
    /**
     * Receives reloadStyleTemplates(false) from the listeners.
     */
    private StyleTemplateManager manager;

    StyleSheetTemplates(StyleTemplateManager m) {
        templateSheets = new ArrayList();
        listeners = new ArrayList();
        manager = m;
        sheetBuilder = new StyleRuleObserver();
        sheetBuilder.setPropertyName("-ro-style-template");
    }

    /**
     * setReadOnly runs first so that old listeners and templateSheets are cleared before they are
     * refilled. With build false only the second pass runs and the first-pass templates stay as
     * they were. With a null view nothing is collected, but the state is still cleared.
     */
    @Override
    public void applyTemplate(ComputedStyleView view, StyleTemplateTools tools, boolean build) {
        setReadOnly(build);
        if (view != null) {
            if (build) {
                collectRuleSheets(view, tools);
            }
            collectTemplateSheets(view, tools);
        }
    }

    /**
     * Gathers every enabled group whose first-flag is false and that holds at least one sheet, in
     * the fixed order own, author, user, document, agent, and parses them together into templates.
     * No listeners are attached here, so this class gets no reports of changes to these sheets.
     */
    private void collectRuleSheets(ComputedStyleView view, StyleTemplateTools tools) {
        CSSStyleSheetListImpl sheets = new CSSStyleSheetListImpl();
        if (useOwnSheets && ((styleSheets != null) && (styleSheets.getLength() > 0)) && !ownSheetFirst) {
            sheets.add(styleSheets);
        }
        if (useDocumentSheets) {
            StyleSheetList sheetList = view.getAuthorSheets();
            if ((sheetList != null) && (sheetList.getLength() > 0) && !vlSheetsFirst) {
                sheets.add(sheetList);
            }
        }
        if (useSecondarySheets) {
            StyleSheetList sheetList = view.getUserSheets();
            if ((sheetList != null) && (sheetList.getLength() > 0) && !faSheetsFirst) {
                sheets.add(sheetList);
            }
        }
        if (useTertiarySheets) {
            StyleSheetList sheetList = view.getDocumentSheets();
            if ((sheetList != null) && (sheetList.getLength() > 0) && !dmSheetsFirst) {
                sheets.add(sheetList);
            }
        }
        if (useQuaternarySheets) {
            StyleSheetList sheetList = view.getAgentSheets();
            if ((sheetList != null) && (sheetList.getLength() > 0) && !cmSheetsFirst) {
                sheets.add(sheetList);
            }
        }
        // ruleCollector is refreshed even when no group qualified, so an empty list is parsed in
        // that case.
        ruleCollector.refresh(sheets);
        parseRules(ruleCollector, templates, view, tools);
    }

    /**
     * Mirrors collectRuleSheets for the groups whose first-flag is true. The view's lists are
     * taken even when they hold no sheets, so a listener is still attached to an empty list and
     * hears sheets added later. Own sheets still need at least one sheet.
     */
    private void collectTemplateSheets(ComputedStyleView view, StyleTemplateTools tools) {
        CSSStyleSheetListImpl sheets = new CSSStyleSheetListImpl();
        if (useOwnSheets && ((styleSheets != null) && (styleSheets.getLength() > 0)) && ownSheetFirst) {
            sheets.add(styleSheets);
            // One listener per list, kept in listeners so clearState can detach it.
            SheetChangeListener l = new SheetChangeListener();
            l.listen(styleSheets);
            listeners.add(l);
        }
        if (useDocumentSheets) {
            CSSStyleSheetListImpl sheetList = view.getAuthorSheets();
            if ((sheetList != null) && vlSheetsFirst) {
                sheets.add(sheetList);
                SheetChangeListener l = new SheetChangeListener();
                l.listen(sheetList);
                listeners.add(l);
            }
        }
        if (useSecondarySheets) {
            CSSStyleSheetListImpl sheetList = view.getUserSheets();
            if ((sheetList != null) && faSheetsFirst) {
                sheets.add(sheetList);
                SheetChangeListener l = new SheetChangeListener();
                l.listen(sheetList);
                listeners.add(l);
            }
        }
        if (useTertiarySheets) {
            CSSStyleSheetListImpl sheetList = view.getDocumentSheets();
            if ((sheetList != null) && dmSheetsFirst) {
                sheets.add(sheetList);
                SheetChangeListener l = new SheetChangeListener();
                l.listen(sheetList);
                listeners.add(l);
            }
        }
        if (useQuaternarySheets) {
            CSSStyleSheetListImpl sheetList = view.getAgentSheets();
            if ((sheetList != null) && cmSheetsFirst) {
                sheets.add(sheetList);
                SheetChangeListener l = new SheetChangeListener();
                l.listen(sheetList);
                listeners.add(l);
            }
        }
        // clearState has reset the builder, so its rules come only from the lists gathered above.
        sheetBuilder.refresh(sheets);
        parseRules(sheetBuilder, templateSheets, view, tools);
    }

    /**
     * Clears the listeners and the second-pass templates on every call. The inherited read-only
     * state is set to true only when clear is true and is not touched otherwise.
     */
    @Override
    public void setReadOnly(boolean clear) {
        clearState();
        if (clear) {
            markReadOnly();
        }
    }

    private void markReadOnly() {
        super.setReadOnly(true);
    }

    /**
     * Listeners are detached before the list is cleared; dropping the references without
     * stopListening would leave the sheet lists calling listeners from a discarded pass.
     */
    private void clearState() {
        for (int i = 0; i < listeners.size(); i++) {
            SheetChangeListener l = (SheetChangeListener) listeners.get(i);
            l.stopListening();
        }
        listeners.clear();
        templateSheets.clear();
        sheetBuilder.rebuild();
    }

    /**
     * Returns a new list with first-pass templates before second-pass ones; changing it changes
     * neither source list.
     */
    @Override
    public ArrayList getTemplates() {
        ArrayList out = new ArrayList();
        out.addAll(templates);
        out.addAll(templateSheets);

        return out;
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    /**
     * These five getters return the first-flags as they stand: isFocused the own-sheet flag,
     * isValid the author flag, isLoaded the user flag, isDirty the document flag and isActive the
     * agent flag.
     */
    @Override
    public boolean isFocused() {
        return ownSheetFirst;
    }

    @Override
    public boolean isValid() {
        return vlSheetsFirst;
    }

    @Override
    public boolean isLoaded() {
        return faSheetsFirst;
    }

    @Override
    public boolean isDirty() {
        return dmSheetsFirst;
    }

    @Override
    public boolean isActive() {
        return cmSheetsFirst;
    }

    /**
     * The defaults send the own sheets and the view's document sheets to the watched second pass,
     * and the author, user and agent sheets to the first pass.
     */
    private boolean ownSheetFirst = true;
    private boolean vlSheetsFirst = false;
    private boolean faSheetsFirst = false;
    private boolean dmSheetsFirst = true;
    private boolean cmSheetsFirst = false;

    /**
     * The setters only store the flag, and routing changes at the next applyTemplate.
     * setShowContexts sets the own flag, setShowNotContexts the author flag, setShowInherited the
     * user flag, setShowOverrides the document flag and setShowHidden the agent flag.
     */
    @Override
    public void setShowContexts(boolean b) {
        ownSheetFirst = b;
    }

    @Override
    public void setShowNotContexts(boolean b) {
        vlSheetsFirst = b;
    }

    @Override
    public void setShowInherited(boolean b) {
        faSheetsFirst = b;
    }

    @Override
    public void setShowOverrides(boolean b) {
        dmSheetsFirst = b;
    }

    @Override
    public void setShowHidden(boolean b) {
        cmSheetsFirst = b;
    }

    /**
     * Watches one CSSStyleSheetListImpl at a time and passes relevant changes to the manager as
     * reloadStyleTemplates(false).
     */
    private class SheetChangeListener implements StyleChangeListener {
        private CSSStyleSheetListImpl sheetList;

        /**
         * Calling stopListening first detaches the listener from any earlier list, so one listener
         * is never registered on two lists.
         */
        public void listen(CSSStyleSheetListImpl sheets) {
            stopListening();
            sheetList = sheets;
            sheets.addStyleChangeListener(this);
        }

        /**
         * Does nothing when no list is held; afterwards the listener holds no list.
         */
        public void stopListening() {
            if (sheetList != null) {
                sheetList.removeStyleChangeListener(this);
                sheetList = null;
            }
        }

        /**
         * Events that fail isValidEvent or carry no target node are ignored.
         */
        @Override
        public void styleChanged(StyleChangeEvent ev) {
            boolean okay = ev.isValidEvent();
            if (okay) {
                AbstractCSSNode n = ev.getTargetNode();
                if (n != null) {
                    // reload the templates unless the change cannot affect them
                    switch (n.getCSSOMType()) {
                        // Nodes of these CSSOM types never cause a reload.
                        case -1:
                        case 6:
                        case 7:
                            return;
                        // Type 3 nodes are treated as CSSRule and sorted by rule type.
                        case 3:
                            CSSRule rule = (CSSRule) n;
                            switch (rule.getType()) {
                                case CSSRule.STYLE_RULE:
                                    CSSStyleRuleImpl r = (CSSStyleRuleImpl) rule;
                                    CSSStyleDeclarationImpl s = (CSSStyleDeclarationImpl) r.getStyle();
                                    // A style rule reloads only when its own declaration holds
                                    // -ro-style-template; edits to the properties of other style
                                    // rules leave the templates alone.
                                    if (s.getPropertyDeclarationSimple("-ro-style-template") != null) {
                                        manager.reloadStyleTemplates(false);
                                    }
                                    break;
                                // These rule types break out without a reload.
                                case CSSRule.MEDIA_RULE:
                                case CSSRule.UNKNOWN_RULE:
                                case CSSRule.CHARSET_RULE:
                                case CSSRule.FONT_FACE_RULE:
                                    break;
                                // Any other rule type reloads, except namespace rules, which
                                // return without one.
                                default:
                                    if (rule instanceof CSSNamespaceRuleImpl) {
                                        return;
                                    } else {
                                        manager.reloadStyleTemplates(false);
                                    }
                            }
                            break;
                        // Any other node type reloads.
                        default:
                            manager.reloadStyleTemplates(false);
                    }
                }
            }
        }
    }

    /**
     * Dumps both parsers, first pass then second, separated by a blank line.
     */
    @Override
    public String toString() {
        return ruleCollector.toString() + "\n\n" + sheetBuilder.toString();
    }
}
