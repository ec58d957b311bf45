/*
 * Scope manager for the named strings of one view root: it installs the user and manipulator
 * toolkits and owns the NamedStringTools that the manipulator toolkit and the value ranges
 * consult. Scopes are kept per box in the inherited boxToScopesMap, and getScope finds them by
 * climbing from a box through the first twins of its ancestors. getValue answers a query from this
 * view root first and then, when the view root is wrapped in a replaced element, from the
 * enclosing view root's manager.
 */
package com.dallator.xml.core.view.css.scope.namedStrings;

import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.scope.Scope;
import com.dallator.xml.core.view.css.scope.ScopeManager;
import com.dallator.xml.replacedElements.InnerXHTMLReplacedElement;

import java.util.HashMap;

public class NamedStringManager extends ScopeManager {

    public final static String NAME_VALUE = "NamedString";

    private NamedStringTools tools;

    public NamedStringManager(ViewRoot viewRoot) {
        super(viewRoot);
        // ManipulatorToolkit casts its manager back to this class to reach the tools and
        // getOrCreateScope, so it must be built with a NamedStringManager.
        this.userToolkit = new UserToolkit(this);
        this.manipulatorToolkit = new ManipulatorToolkit(this);
        this.tools = new NamedStringTools();
    }

    public void setStartValue(String scopeName, String value) {
        // Assumes the named scope already exists at the view root, whose scopes are looked up
        // directly, as the walk in getScope stops below the parentless root.
        NamedStringScope scope = (NamedStringScope) ((HashMap) boxToScopesMap.get(viewRoot)).get(scopeName);
        scope.setStartValue(value);
    }

    /**
     * Get the start value for scope of name <code>scopeName</code>.
     */
    public String getStartValue(String scopeName) {
        // This is the same lookup as setStartValue, so the named scope must already exist at the
        // view root, or the chained calls throw a NullPointerException.
        NamedStringScope namedStringScope = (NamedStringScope) ((HashMap) boxToScopesMap.get(viewRoot)).get(scopeName);
        String result = namedStringScope.getStringStartValue();
        return result;
    }

    public String getValue(BoxViewNode scopeBox, String scopeName, String modifier) {
        String result = getInnerValue(scopeBox, scopeName, modifier);
        // A null inner result means no scope or no ranges are visible from scopeBox; only then is
        // the enclosing view root asked, and "" is the last fallback.
        if (result == null) {
            result = getOuterValue(scopeName, modifier);
        }

        if (result == null) {
            result = "";
        }

        return result;
    }

    /**
     * Get the scope for box.
     */
    public Scope getScope(BoxViewNode scopeBox, String scopeName) {
        if (boxToScopesMap == null || boxToScopesMap.isEmpty()) {
            return null;
        } else {
            Scope result = null;
            BoxViewNode box = scopeBox;
            BoxViewNode parentBox = null;
            HashMap scopes = null;
            boolean sawPageMarginBox = false;
            boolean scopeRangeApplied = false;
            // The walk stops when a scope is found, when the box has no parent, or when a step
            // returns the same box; each step moves to the parent's first twin, the box that
            // scopes are looked up under.
            while (result == null && box != null && box.getParent() != null && (parentBox == null || !parentBox.equals(box))) {
                if (box.isPageMarginBox()) {
                    sawPageMarginBox = true;
                }
                parentBox = box;
                box = getScopeRange(box);
                if (box.isPageBox()) {
                    // Coming up from a page margin box, the first arrival at the page box jumps
                    // into the page's content, and the lookup goes on from the first descendant of
                    // the page content child, so margin boxes see the scopes of the content on
                    // that page. scopeRangeApplied makes this jump happen only once.
                    if (sawPageMarginBox && !scopeRangeApplied) {
                        BoxViewNode pageContentBox = ((PageBox) box).getPageContentChild();
                        if (pageContentBox != null) {
                            pageContentBox = pageContentBox.getFirstDescendant();
                        }
                        if (pageContentBox != null) {
                            parentBox = pageContentBox;
                            box = getScopeRange(parentBox);
                        }
                    }
                    scopeRangeApplied = true;
                }
                scopes = (HashMap) boxToScopesMap.get(box);
                if (scopes != null) {
                    result = (Scope) scopes.get(scopeName);
                }
            }
            return result;
        }
    }

    /*
     * The scope range is defined by the position in the box tree: the first
     * twin of the parent box, or the box itself if it has no parent.
     */
    public BoxViewNode getScopeRange(BoxViewNode box) {
        BoxViewNode parentBox = box.getParent();
        if (parentBox == null) {
            return box;
        }
        return parentBox.getFirstTwin();
    }

    NamedStringTools getNamedStringTools() {
        return this.tools;
    }

    public String getInnerValue(BoxViewNode scopeBox, String scopeName, String pageClass) {
        NamedStringScope namedStringScope = (NamedStringScope) getScope(scopeBox, scopeName);
        if (namedStringScope != null) {
            // pageClass is passed to the scope as its modifier, such as start or last-except.
            String result = namedStringScope.getStringValue(scopeBox, pageClass);
            return result;
        }
        return null;
    }

    /**
     * Returns the empty string if there is no enclosing replaced element.
     */
    public String getOuterValue(String scopeName, String pageClass) {
        InnerXHTMLReplacedElement replacedElement = viewRoot.getViewRootWrapper();
        if (replacedElement != null) {
            BoxViewNode referenceBox = getReferenceBoxInPage(replacedElement);
            // Asks the enclosing view root's manager, using the box that getReferenceBoxInPage
            // returns for the wrapper, and that manager may in turn ask a view root further out.
            String value = replacedElement.getViewRoot().getNamedStringManager().getValue(referenceBox, scopeName, pageClass);
            return value;
        } else {
            return "";
        }
    }

    protected ScopeManager getScopeManagerOfSameClass(ViewRoot vr) {
        return vr.getNamedStringManager();
    }

    /*
     * Returns null if there is no enclosing replaced element.
     */
    protected Scope getCorrespondingOuterScope(String scopeName) {
        InnerXHTMLReplacedElement replacedElement = viewRoot.getViewRootWrapper();
        if (replacedElement != null) {
            BoxViewNode referenceBox = getReferenceBoxInPage(replacedElement);
            // The scope visible from that same reference box in the enclosing view root, or null
            // when there is none.
            Scope namedStringScope = replacedElement.getViewRoot().getNamedStringManager().getScope(referenceBox, scopeName);
            return namedStringScope;
        }
        return null;
    }

    protected Scope getOrCreateScope(BoxViewNode scopeBox, String scopeName) {
        NamedStringScope result = (NamedStringScope) getScope(scopeBox, scopeName);
        if (result == null) {
            // A new scope starts with an empty string as its start value and is registered through
            // addScope.
            result = new NamedStringScope(scopeName, scopeBox.getViewRoot());
            addScope(result);
        }
        return result;
    }


}
