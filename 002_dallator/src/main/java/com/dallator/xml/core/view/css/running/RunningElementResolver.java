/*
 * Resolves which running element a page margin box shows. An element is running when its computed
 * position value is named running and has a non-empty identifier as its first parameter. A margin
 * box asks for such an element through a content value named element, with a name and an optional
 * position. The resolver owns the RunningElementManager that tracks these elements and their
 * anchors, and exposes the view, document and style lookups the manager needs. findRunningElement
 * and resolveRunningElement turn a margin box's arguments into the bound element.
 */
package com.dallator.xml.core.view.css.running;

import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.StringUtils;
import com.dallator.util.dom.DomUtil;
import com.dallator.xml.core.model.style.ComputedStyleView;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.MarginTypeBox;
import com.dallator.xml.core.view.css.ViewRoot;

import com.dallator.w3c.css.sac.LexicalUnit;
import org.w3c.dom.Element;

public class RunningElementResolver {

    public static final int FIRST = 0;
    public static final int LAST = 1;
    // model
    private ViewRoot view;
    private RunningElementManager manager;

    public RunningElementResolver(ViewRoot view) {
        this.view = view;
        manager = new RunningElementManager(this);
    }

    /**
     * Detaches first, and the manager detaches again inside its own attach, so repeated attach
     * calls do not stack listeners.
     */
    public void attach() {
        detach();
        manager.attach();
    }

    public void detach() {
        manager.detach();
    }

    /**
     * Null params, no entry for the name, or no matching binding all yield null.
     */
    public Element findRunningElement(MarginTypeBox marginBox, String[] params) {
        if (params != null) {
            RunningBinding lb = manager.lookupAnchor(marginBox, params);
            if (lb != null) {
                return lb.getElement();
            }
        }
        return null;
    }

    public Element resolveRunningElement(MarginTypeBox marginBox) {
        return findRunningElement(marginBox, parseElementArgs(marginBox));
    }

    /**
     * Returns {name, position} for content: element(name[, position]), with position defaulting to
     * "first". Returns null otherwise. getContentValue may return null, and that case also
     * yields null.
     */
    public String[] parseElementArgs(MarginTypeBox marginBox) {
        CSSValueImpl cssc = getContentValue(marginBox);
        // Both the type code and the string value must match. The position counts only if the
        // second parameter is an identifier, so element(header, 3) falls back to first.
        if (cssc != null && cssc.getPrimitiveType() == 32767
            && cssc.getStringValue().equals("element")) {
            String name = readIdentifier(cssc.getParameter(0));
            if (name != null) {
                String place = readIdentifier(cssc.getParameter(1));
                return new String[]{name, place != null ? place : "first"};
            }
        }
        return null;
    }

    /**
     * Climbs from box itself through its parents to the nearest page margin box and asks the
     * manager's eligibility check; returns false when no such box exists.
     */
    public boolean isEligibleMarginBox(BoxView box) {
        if (box != null) {
            while (box != null && !box.isPageMarginBox()) {
                box = (BoxView) box.getParent();
            }
            if (box != null) {
                return manager.isEligible(box);
            }
        }
        return false;
    }

    /**
     * Same climb as isEligibleMarginBox; the cast requires the page margin box found to be a
     * MarginTypeBox.
     */
    public boolean usesElementFunction(BoxView marginBox) {
        if (marginBox != null) {
            while (marginBox != null && !marginBox.isPageMarginBox()) {
                marginBox = (BoxView) marginBox.getParent();
            }
            if (marginBox != null) {
                return this.parseElementArgs((MarginTypeBox) marginBox) != null;
            }
        }
        return false;
    }

    public boolean isAnchored(BoxView box) {
        return manager.getAnchors().containsAnchor(box);
    }

    /**
     * Reads the element's computed style with no pseudo-element; null means the element is not
     * running.
     */
    String getRunningName(Element n) {
        return getRunningNameFromStyle(
            (CSSStyleDeclarationImpl) view.getComputedStyle(n, null)
        );
    }

    /**
     * Example: a position value named running whose first parameter is the identifier header
     * returns header; an empty identifier or a non-identifier parameter returns null.
     */
    String getRunningNameFromStyle(CSSStyleDeclarationImpl cs) {
        if (cs != null) {
            CSSValueImpl pc = ((CSSValueImpl) cs.getPropertyCSSValueSimple("position"));
            if (pc != null && pc.getPrimitiveType() == 32767
                && pc.getStringValue().equals("running")) {
                String name = readIdentifier(pc.getParameter(0));
                if (name != null) {
                    return name;
                }
            }
        }
        return null;
    }

    /**
     * BoxTreeListener uses this to keep running elements themselves from acting as anchors.
     */
    boolean isRunningElementNode(BoxView box) {
        return box != null
            && box.getNode() != null
            && DomUtil.isElement(box.getNode())
            && getRunningName((Element) box.getNode()) != null;

    }

    /**
     * An empty identifier counts as absent.
     */
    private String readIdentifier(LexicalUnit lexical) {
        if (isIdentifier(lexical)) {
            return !StringUtils.isEmpty(lexical.getStringValue()) ? lexical.getStringValue() : null;
        }
        return null;
    }

    private boolean isIdentifier(LexicalUnit lexical) {
        return lexical != null && lexical.getLexicalUnitType() == LexicalUnit.SAC_IDENT;
    }

    /**
     * A content value set on the box itself takes precedence over the computed content property.
     */
    private CSSValueImpl getContentValue(BoxView marginBox) {
        CSSValueImpl cssc = marginBox.getCSSContent();
        if (cssc == null) {
            cssc = (CSSValueImpl) marginBox.getComputedStyle().getPropertyCSSValue("content");
        }
        return cssc;
    }

    // model getters
    RunningElementManager getManager() {
        return manager;
    }

    RunningAnchorRegistry getRegistry() {
        return manager.getAnchors();
    }

    ViewRoot getView() {
        return view;
    }

    /**
     * The cast requires the view's document to be a PSVIDocumentImplExt.
     */
    PSVIDocumentImplExt getDocument() {
        return (PSVIDocumentImplExt) view.getDocument();
    }

    ComputedStyleView getStyledDocument() {
        return view.getCSSStyledDocument();
    }
}
