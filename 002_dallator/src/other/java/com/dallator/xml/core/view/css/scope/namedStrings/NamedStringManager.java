package com.dallator.xml.core.view.css.scope.namedStrings;

import com.dallator.xml.core.CSSRenderer;
import com.dallator.xml.core.view.comments.CommentConfig;
import com.dallator.xml.core.view.comments.CommentManager;
import com.dallator.xml.core.view.comments.CoreCommentList;
import com.dallator.xml.core.view.comments.CoreCommentListStyleRange;
import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.scope.ScopeManager;
import com.dallator.xml.core.view.css.scope.UserToolkit;
import com.dallator.xml.replacedElements.InnerXHTMLReplacedElement;

import java.util.ArrayList;
import java.util.Map;

/**
 * This class manages named strings for a view root.
 */
public class NamedStringManager
        extends ScopeManager<NamedStringScope> {

    public static final String NAME = "NamedString";
    private String[] ignoredNodes;

    /**
     * Creates a new manager for the provided view root.
     *
     */
    public NamedStringManager(final ViewRoot viewRoot) {
        super(viewRoot);
        // An anonymous subclass is used because UserToolkit needs no overrides here; the braces
        // are what make the instance creatable.
        userToolkit = new UserToolkit<NamedStringScope>(this) {
        };
        manipulatorToolkit = new NamedStringInitializer(this);
    }

    @Override
    public String getNameValue() {
        return NAME;
    }

    /**
     * @return the ignoredNodes
     */
    public String[] getIgnoredNodes() {
        // The list is built once and cached. Later changes to the comment configuration are not
        // picked up, and an empty array is cached when any link in the chain is null.
        if (ignoredNodes == null) {
            final ArrayList list = new ArrayList();
            if (viewRoot != null) {
                final CSSRenderer cssRenderer = viewRoot.getCSSRenderer();
                if (cssRenderer != null) {
                    final CommentManager commentManager = cssRenderer.getCommentManager();
                    if (commentManager != null) {
                        final CoreCommentListStyleRange range = commentManager.getStyleRange();
                        if (range != null) {
                            final CoreCommentList commentList = range.getCommentList();
                            if (commentList != null) {
                                CommentConfig commentConfig = commentList.getCommentConfig();
                                if (commentConfig != null) {
                                    // The entry has the form "author:group". It is passed to
                                    // DomUtil.getElementText as a name whose text is left out of
                                    // string-set values.
                                    list.add(commentConfig.getAuthorName() + ":" + commentConfig.getGroupName());
                                }
                            }
                        }
                    }
                }
            }
            this.ignoredNodes = (String[]) list.toArray(new String[list.size()]);
        }
        return this.ignoredNodes;
    }

    //
    // public methods
    //
    /**
     * Sets the document value for a provided name.
     *
     * @param name  The name for which its document wide value (the start value)
     *              should be set.
     * @param value The value that should be set.
     */
    public void setStartValue(String name, String value) {
        // Only scopes registered on the root's own scope range are looked up, directly, as the
        // walk in getScope stops below the parentless root. setStartValue then throws
        // NullPointerException if none exists for the name.
        final NamedStringScope scope = scopesByNode.get(viewRoot).get(name);
        scope.applyValue(value);
    }

    /**
     * Returns the document value for the provided name.
     *
     * @param name The name whose document wide value (the start value) should
     *             be returned.
     * @return The document wide value for the provided name.
     */
    public String getStartValue(String name) {
        // The start value is the value of the scope's first range, the initial one.
        final NamedStringScope scope = scopesByNode.get(viewRoot).get(name);
        return scope.getDefaultValue();
    }

    /**
     * Returns the value for the provided name.
     *
     */
    public String getValue(final Box box, final String pageClass, final String pseudoClass) {
        // The inner view's value wins; the outer view is only consulted when no inner scope
        // exists. The result is never null: a missing value becomes "".
        String value = getInnerValue(box, pageClass, pseudoClass);
        if (value == null) {
            value = getOuterValue(pageClass, pseudoClass);
        }
        return value != null ? value : "";
    }

    /**
     * Returns the nearest scope that contain the given name and applies to the
     * provided box.
     *
     * @return The scope for the given name or <code>null</code> if no scope
     *         could be found.
     */
    @Override
    public NamedStringScope getScope(final Box box, final String name) {
        // With no registered scopes the walk is skipped entirely and null is returned.
        if (scopesByNode != null && !scopesByNode.isEmpty()) {
            NamedStringScope scope = null;

            Box searchBox = box;
            Box nextSearchBox = null;
            Box lastBox = null;
            boolean isMarginBox = false;
            boolean pageBoxFound = false;
            // The walk climbs scope ranges until a scope for the name is found. It stops at the
            // root (a box with no parent) or when getScopeRange returns the same box again, which
            // prevents an endless loop.
            while (scope == null && searchBox != null &&
                    searchBox.getParent() != null &&
                    (lastBox == null || !lastBox.equals(searchBox))) {
                // Once a margin box has been passed, the flag stays set for the rest of the walk.
                if (searchBox.isPageMarginBox()) {
                    isMarginBox = true;
                }
                lastBox = searchBox;
                nextSearchBox = getScopeRange(searchBox);
                searchBox = nextSearchBox;
                // searchBox cannot be null here, because getScopeRange returns the start box
                // itself when there is no parent.
                if (searchBox.isPageBox()) {
                    // For page scope ranges, we must check every new page, but the
                    // margin box scopes must fall back to the first page scope range.
                    if (isMarginBox && !pageBoxFound) {
                        nextSearchBox = ((PageBox) searchBox).getLastContentChild();
                        if (nextSearchBox != null)
                            nextSearchBox = searchBox.getFirstDescendant();
                        if (nextSearchBox != null) {
                            lastBox = nextSearchBox;
                            searchBox = getScopeRange(lastBox);
                        }
                    }
                    // Only the first page box reached from a margin box takes the detour into the
                    // page content; later page boxes are searched normally.
                    pageBoxFound = true;
                }
                final Map nodeScopes = scopesByNode.get(searchBox);
                if (nodeScopes != null) {
                    scope = (NamedStringScope) nodeScopes.get(name);
                }
            }
            return scope;
        } else {
            return null;
        }
    }  // getScope()

    @Override
    public Box getScopeRange(final Box startBox) {
        final Box parent = startBox.getParent();
        // A box's scope range is the first twin of its parent, so split fragments of one parent
        // share a single range. A root box is its own range.
        return (parent == null) ? startBox : parent.getFirstTwin();
    }

    /**
     * Returns the value for the provided name, if this value of this manager
     * should be used, or <code>null</code> if this value should be taken from
     * an outer (parent) view.
     *
     * @param box       The box for which the value should be retrieved.
     * @param name      The name whose value should be retrieved.
     * @param pageClass The hierarchy pageClass of the element, if any, for which the value
     *                  should be retrieved. If no <code>pageClass</code> is provided,
     *                  <code>null</code> should be specified.
     * @return The value for the provided name, or <code>null</code> if an outer
     *         value should be used.
     */
    public String getInnerValue(final Box box, final String name, final String pageClass) {
        // A null result means no scope applies in this view, and the caller should ask the outer
        // view.
        final NamedStringScope scope = getScope(box, name);
        if (scope != null) {
            return scope.resolveValue(box, pageClass);
        }
        return null;
    }

    /**
     * Returns the value for the provided name from an outer (parent) view.
     *
     * @param name      The name whose value should be retrieved.
     * @param pageClass The hierarchy pageClass of the element, if any, for which the value
     *                  should be retrieved. If no <code>pageClass</code> is provided,
     *                  <code>null</code> should be specified.
     * @return The value for the provided name.
     */
    public String getOuterValue(final String name, final String pageClass) {
        String value = "";
        // Only views nested in a replaced element have an outer view; a top-level view yields "".
        final InnerXHTMLReplacedElement viewRootWrapper = viewRoot.getViewRootWrapper();
        if (viewRootWrapper != null) {
            // The outer lookup uses the wrapper's position in the outer page, not the inner box.
            Box referenceBox = getReferenceBoxInPage(viewRootWrapper);
            return viewRootWrapper.getViewRoot().getNamedStringManager().
                    getValue(referenceBox, name, pageClass);
        }
        return value;
    }

    //
    // protected methods
    //
    @Override
    protected NamedStringManager getScopeManagerOfSameClass(final ViewRoot viewRoot) {
        return viewRoot.getNamedStringManager();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected NamedStringScope getCorrespondingOuterScope(final String name) {
        // Null is returned for a top-level view; otherwise the scope is looked up at the wrapper's
        // position in the outer view.
        final InnerXHTMLReplacedElement viewRootWrapper = viewRoot.getViewRootWrapper();
        if (viewRootWrapper != null) {
            Box referenceBox = getReferenceBoxInPage(viewRootWrapper);
            return viewRootWrapper.getViewRoot().getNamedStringManager().
                    getScope(referenceBox, name);
        }
        return null;
    }

    @Override
    public NamedStringScope getOrCreateScope(final Box box, final String name) {
        // get or create the scope for the specified name and box
        NamedStringScope scope = getScope(box, name);
        // New scopes are registered through addScope so that later getScope calls for the same box
        // and name find them instead of creating duplicates.
        if (scope == null) {
            scope = new NamedStringScope(name, box.getViewRoot());
            addScope(scope);
        }
        return scope;
    }

}
