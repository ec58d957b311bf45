/*
 * Keeps named scopes per range box for one view root and keeps them in step with the rendering
 * tree. Subclasses supply the user and manipulator toolkits and the lookup rules. init() installs
 * a user group and a manipulator group in the view root's box list manager, starts the
 * box-modified listener and rebuilds every scope by walking the tree; release() undoes this in
 * reverse. Scopes live in a map from range box to a map from name to scope, pruned of detached or
 * idle entries on each add and remove. Changing auto-update tears down and optionally rebuilds
 * scopes here and in managers of the same kind inside nested inner view roots.
 */
package com.dallator.xml.core.view.css.scope;

import com.dallator.util.SystemToolkit;
import com.dallator.util.beans.BeanObject;
import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.PageMarginBox;
import com.dallator.xml.core.view.css.ReplacedElementObjectFormatter;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.lists.AbstractCollectionBoxGroup;
import com.dallator.xml.core.view.css.lists.AnchorBoxGroup;
import com.dallator.xml.core.view.css.lists.BoxListManager;
import com.dallator.xml.core.view.css.lists.InnerViewRootBoxGroup;
import com.dallator.xml.replacedElements.InnerXHTMLReplacedElement;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class ScopeManager extends BeanObject {

    //////////////////////////////////////////////////////////////////////
    // Instance Variables
    protected HashMap boxToScopesMap = null;
    protected ViewRoot viewRoot = null;
    private BoxModifiedListenerTranslator boxModifiedListener;

    private String identifier;

    protected BoxListManager boxListManager = null;
    protected ScopeUserBoxGroup scopeUserGroup = null;
    protected ScopeManipulatorBoxGroup scopeManipulatorGroup = null;
    protected AnchorBoxGroup anchorGroup = null;
    protected AbstractUserToolkit userToolkit = null;
    protected AbstractManipulatorToolkit manipulatorToolkit = null;
    //////////////////////////////////////////////////////////////////////
    public static final String SCOPE_AUTOUPDATE_ENABLED_PROPERTY_NAME = "scopeAutoUpdateEnabled";
    public static final boolean SCOPE_AUTOUPDATE_ENABLED_DEFAULT_VALUE = true;
    /**
     * Read by both box groups: while false, boxes entering or leaving them are not passed on to
     * the toolkits.
     */
    private boolean autoUpdateEnabled = ScopeManager.SCOPE_AUTOUPDATE_ENABLED_DEFAULT_VALUE;
    /**
     * In the shown code this flag only changes inside releaseAllScopes, where it is cleared for
     * the duration of the teardown.
     */
    private boolean invalidationEnabled = true;
    //////////////////////////////////////////////////////////////////////
    private final static boolean strictChecking = true;


    /**
     * Only creates the two groups and the listener; nothing is registered until init(). The user
     * and manipulator toolkits stay null here and must be assigned by the subclass before init(),
     * because the rebuild it starts queries them for every box.
     */
    public ScopeManager(ViewRoot vr) {
        viewRoot = vr;
        boxListManager = viewRoot.getBoxListManager();

        scopeUserGroup = new ScopeUserBoxGroup(this);
        scopeManipulatorGroup = new ScopeManipulatorBoxGroup(this);
        anchorGroup = (AnchorBoxGroup) boxListManager.getBoxGroup(AnchorBoxGroup.ANCHOR_BOXGROUP_IDENTIFIER);
        boxModifiedListener = new BoxModifiedListenerTranslator(this);
    }


    public final void init() {
        // Specific types of BoxGroup will be installed, which keep track of the Boxes
        // relevant to the current manager.
        boxListManager.addBoxGroup(scopeManipulatorGroup);
        // Order is groups first, then the listener, then the scope rebuild; release() reverses
        // these steps.
        boxListManager.addBoxGroup(scopeUserGroup);

        // Get notifications whenever someone changes our Boxes
        boxModifiedListener.startListening();
        // initScopes calls initIndividualManagerData and then a tree walk that calls it once more
        // before adding users and manipulators.
        initScopes();
    }


    /**
     * Sets up sub-classed manager subordinate data structures.
     * <p/> <br>Default implementation does nothing.
     */
    public void initIndividualManagerData() {
    }


    public final void release() {
        // Get rid of any existing scopes.
        releaseAllScopes();

        // Do not receive any more notifications about changed Boxes.
        boxModifiedListener.stopListening();

        // Cleanup all subordinate BoxGroups, including our Manipulator
        // and User BoxGroups.
        boxListManager.removeBoxGroup(scopeUserGroup);
        // Scopes are released before the listener stops and the groups are removed, and the groups
        // come off in the reverse of the order init() added them.
        boxListManager.removeBoxGroup(scopeManipulatorGroup);
    }


    /**
     * Tears down sub-classed manager subordinate data structures.
     * <p/> <br>Default implementation does nothing.
     */
    public void releaseIndividualManagerData() {
    }


    /**
     * Releases every scope of every range box and empties each inner map and the outer map. It
     * then drops the outer map, so the next addScope allocates a fresh one.
     */
    private void clearScopeMap() {
        if (boxToScopesMap != null) {
            for (Iterator boxesIter = boxToScopesMap.entrySet().iterator(); boxesIter.hasNext();) {
                Map.Entry entry = (Map.Entry) (boxesIter.next());

                Map scopes = (Map) entry.getValue();
                for (Iterator scopesIter = scopes.entrySet().iterator(); scopesIter.hasNext();) {
                    ((Scope) (((Map.Entry) (scopesIter.next())).getValue())).release();
                }
                scopes.clear();
            }
            boxToScopesMap.clear();
        }

        boxToScopesMap = null;
    }


    private final void initScopes() {
        // Subclass data is reset before the tree walk so the walk fills it from scratch.
        initIndividualManagerData();
        rebuildScopes();
    }


    private final void releaseAllScopes() {
        // Both flags are saved and then set directly, not through setAutoUpdateEnabled, so no
        // property change fires and no rebuild starts. While they are off the box groups skip
        // their toolkit calls; the saved values are restored at the end.
        boolean oauTemp = isAutoUpdateEnabled();
        boolean ioTemp = isInvalidationEnabled();

        autoUpdateEnabled = false;
        invalidationEnabled = false;

        releaseIndividualManagerData();
        clearScopeMap();

        autoUpdateEnabled = oauTemp;
        invalidationEnabled = ioTemp;
    }


    /**
     * Gets the Scope with the specified name, related to the given Box.
     *
     * @param b the Box the Scope is related to.
     * @param name the name of the Scope
     * @return the Scope, or null.
     */
    public abstract Scope getScope(BoxViewNode b, String name);


    /**
     * Finds the Box representing the "scope range" of a Scope for the given Box.
     *
     * @param b the Box for which to return the "scope range".
     * @return the Box demarkating the range of a Scope, or null.
     */
    public abstract BoxViewNode getScopeRange(BoxViewNode b);


    /**
     * Gets the Scope with the specified name, related to the given Box, creating it
     * where applicable.
     *
     * @param b the Box the Scope is related to.
     * @param name the name of the Scope
     * @return the Scope, or null.
     */
    protected abstract Scope getOrCreateScope(BoxViewNode b, String name);


    public boolean isInvalidationEnabled() {
        return invalidationEnabled;
    }


    public boolean isAutoUpdateEnabled() {
        return autoUpdateEnabled;
    }


    ViewRoot getViewRoot() {
        return viewRoot;
    }


    BoxModifiedListenerTranslator getBoxModifiedListenerTranslator() {
        return boxModifiedListener;
    }


    public AbstractUserToolkit getUserToolkit() {
        return userToolkit;
    }


    public AbstractManipulatorToolkit getManipulatorToolkit() {
        return manipulatorToolkit;
    }


    /**
     * Adds the given Scope and makes it "active".
     */
    public void addScope(Scope s) {
        // Detached boxes and unchanging, unobserved scopes are pruned first, so the new scope is
        // not filed beside stale entries.
        pruneScopes();

        // If just initializing, get the Map.
        if (boxToScopesMap == null) {
            boxToScopesMap = new HashMap();
        }

        // Scopes are filed under their range box and then by name. A second scope with the same
        // name under the same box takes the first one's place in the inner map.
        HashMap scopes = (HashMap) boxToScopesMap.get(s.getScopeRange());
        if (scopes == null) {
            HashMap newScopes = new HashMap();
            addScopeToMap(newScopes, s);
            boxToScopesMap.put(s.getScopeRange(), newScopes);
        } else {
            addScopeToMap(scopes, s);
        }
    }


    public void removeScope(Scope s) {
        // Removes whatever scope is currently filed under s's range box and name, which need not
        // be s itself if s has since been replaced.
        removeScope(s.getScopeRange(), s.getScopeName());
    }


    public void removeScope(BoxViewNode b, String name) {
        // Only act if there are scopes to delete.
        if ((boxToScopesMap != null) && !boxToScopesMap.isEmpty()) {
            // Only act if there are scopes for this Box.
            HashMap r = (HashMap) boxToScopesMap.get(b);
            if ((r != null) && !r.isEmpty()) {
                removeScopeFromMap(r, name);
                // An emptied inner map is dropped so the range box no longer appears as a key.
                if (r.isEmpty()) {
                    boxToScopesMap.remove(b);
                }
            }
        }

        // Pruning runs even when nothing matched, so a call with an unknown box or name still
        // clears stale entries.
        pruneScopes();
    }


    /**
     * Determines if Scopes are automatically updated as Boxes are added and removed.
     * Default value is <b>true</b>.
     */
    public void setAutoUpdateEnabled(boolean pAuto) {
        // The property change fires only on a real change, but the scopes below are released on
        // every call, and rebuilt whenever pAuto is true.
        if (autoUpdateEnabled != pAuto) {
            boolean oldVal = autoUpdateEnabled;

            /** overwrite value */
            autoUpdateEnabled = pAuto;
            firePropertyChange(SCOPE_AUTOUPDATE_ENABLED_PROPERTY_NAME, oldVal, autoUpdateEnabled);
        }

        // Get rid of any existing scopes.
        releaseAllScopes();

        // Rebuild current + new scopes, if isAutoUpdate()).
        if (pAuto) {
            // With auto-update off the scopes stay released, so the map remains null until
            // something calls addScope.
            initScopes();
        }

        // Propagate to all inner scope managers
        Collection innerMgrs = getInnerScopeManagers();
        // getInnerScopeManagers returns null, not an empty list, when none exist. Each inner
        // manager applies the same flag to its own inner managers in turn, so the change reaches
        // every nested level.
        if (innerMgrs != null) {
            for (Iterator mgrIter = innerMgrs.iterator(); mgrIter.hasNext();) {
                ((ScopeManager) (mgrIter.next())).setAutoUpdateEnabled(pAuto);
            }
        }
    }


    private void rebuildScopes() {
        // A rebuilder holding only this manager walks the tree from the view root's first child.
        // It registers each box the toolkits accept as a manipulator or a user.
        ScopeRebuilder rebuilder = new ScopeRebuilder(viewRoot);
        rebuilder.addScopeManager(this);
        rebuilder.rebuildScopes();
    }


    private void addScopeToMap(HashMap pMap, Scope pScope) {
        pruneScopes();

        String name = pScope.getScopeName();
        pMap.put(name, pScope);
        // The scope learns its manager before it is linked to any outer scope.
        pScope.setScopeManager(this);

        // When the subclass reports an outer scope with the same name, the new scope is registered
        // as one of its inner scopes; null means it stands alone.
        Scope outerScope = getCorrespondingOuterScope(name);
        if (outerScope != null) {
            outerScope.addInnerScope(pScope);
        }

    }


    private void removeScopeFromMap(HashMap pMap, String pName) {
        // A name not present yields null and nothing is released; pruning still runs.
        Scope s = (Scope) pMap.remove(pName);
        if (s != null) {
            s.release();
        }
        
        pruneScopes();
    }


    /**
     * Used by addScopeToMap to find the enclosing scope of a new scope by name; may return null.
     */
    protected abstract Scope getCorrespondingOuterScope(String pName);


    /**
     * Prints the class name and hash code, then each scope's own text, with a dashed separator
     * after each range box's group of scopes.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("==============================================================\n");
        buf.append("ScopeManager [");
        buf.append(getClass().getName());
        buf.append(" - ");
        buf.append(hashCode());
        buf.append("]\n");
        // The map is null when no scope has been added yet, so no scopes are listed then.
        Collection values = (boxToScopesMap != null) ? boxToScopesMap.values() : new ArrayList();
        buf.append("------------------------------------------------------------\n");
        for (Iterator scopesIter = values.iterator(); scopesIter.hasNext();) {
            for (Iterator iter = ((HashMap) (scopesIter.next())).values().iterator(); iter.hasNext();) {
                buf.append(iter.next());
            }
            buf.append("------------------------------------------------------------\n");
        }
        buf.append("==============================================================\n");

        return buf.toString();
    }


    /**
     * Climbs from the inner replaced element's view to the first page-margin box, or to the top of
     * the tree. For a margin box it takes the latest content child of that box's page: its first
     * descendant when the margin comes before the content, otherwise its last. Null when there is
     * no view, no margin box or no content child yet.
     */
    protected BoxViewNode getReferenceBoxInPage(InnerXHTMLReplacedElement iXHTMLRep) {
        BoxViewNode ret = null;
        BoxViewNode refBox = iXHTMLRep.getView();
        if (refBox != null) {
            while ((refBox != null) && !refBox.isPageMarginBox() && (refBox.getParent() != null)) {
                refBox = refBox.getParent();
            }
            if ((refBox != null) && refBox.isPageMarginBox()) {
                BoxViewNode lastContentBox = refBox.getPageBox().getLatestPageContentChild();
                if (lastContentBox != null) {
                    if (((PageMarginBox) (refBox)).isPageMarginBeforeContentBox()) {
                        ret = lastContentBox.getFirstDescendant();
                    } else {
                        ret = lastContentBox.getLastDescendant();
                    }
                }
            }
        }

        return ret;
    }


    /**
     * Each box in the inner view root group must have a replaced-element formatter holding an
     * inner XHTML element, or the casts fail. Elements without an inner view root, and roots
     * without a manager of the same kind, are skipped; the result is null when nothing is found.
     */
    private List getInnerScopeManagers() {
        AbstractCollectionBoxGroup group = (AbstractCollectionBoxGroup)
                (boxListManager.getBoxGroup(InnerViewRootBoxGroup.INNER_VIEWROOT_BOX_GROUP_IDENTIFIER));

        ArrayList insideMgrs = null;
        Collection innerTrackBoxes = group.getBoxGroupCollection();
        if ((innerTrackBoxes != null) && !innerTrackBoxes.isEmpty()) {
            for (Iterator boxIter = innerTrackBoxes.iterator(); boxIter.hasNext();) {
                InnerXHTMLReplacedElement iXHTMLRep = (InnerXHTMLReplacedElement) ((ReplacedElementObjectFormatter) ((BoxViewNode) (boxIter.next())).getFormatter()).getReplacedElement();
                ViewRoot innerViewRoot = iXHTMLRep.getInnerViewRoot();
                if (innerViewRoot != null) {
                    ScopeManager sm = getScopeManagerOfSameClass(innerViewRoot);
                    if (sm != null) {
                        if (insideMgrs == null) {
                            insideMgrs = new ArrayList();
                        }

                        insideMgrs.add(sm);
                    }
                }
            }
        }

        return insideMgrs;
    }


    /**
     * Returns the manager of this subclass's kind for a nested view root, or null when that root
     * has none; here it serves only to propagate the auto-update flag.
     */
    protected abstract ScopeManager getScopeManagerOfSameClass(ViewRoot pInnerViewRoot);


    private void pruneScopes() {
        if (boxToScopesMap == null) {
            return;
        }
        if (boxToScopesMap.isEmpty()) {
            return;
        }
        for (Iterator iter = boxToScopesMap.entrySet().iterator(); iter.hasNext();) {
            Map.Entry pairs = (Map.Entry) (iter.next());

            // If Box is orphaned, remove associated Scopes
            if (!isAttachedToViewRoot(((BoxViewNode) (pairs.getKey())))) {
                if (strictChecking) {
                    assert false;
                }
                // Box is detached from any view root: all its scopes are released and its whole
                // entry removed through the iterator, which allows removal in the middle of the
                // walk.
                Map scopes = (Map) (pairs.getValue());
                if ((scopes != null) && !scopes.isEmpty()) {
                    ScopeToolkit.releaseScopes(scopes.values());
                }
                iter.remove();
                continue;
            }

            // If scope is unchanging and unobserved, release it.
            for (Iterator scopesIter = ((HashMap) (pairs.getValue())).entrySet().iterator(); scopesIter.hasNext();) {
                // For attached boxes, each scope reporting itself unchanging and unobserved is
                // released and removed. The box's inner map may be left empty, since only detached
                // boxes lose their entry here.
                Scope tempScope = (Scope) ((((Map.Entry) (scopesIter.next())).getValue()));
                if (tempScope.isUnchanging() && tempScope.isUnObserved()) {
                    if (strictChecking) {
                        assert false;
                    }
                    tempScope.release();
                    scopesIter.remove();
                }
            }
        }
    }


    /**
     * Follows parent links to the topmost node and checks only that it is some ViewRoot, not
     * necessarily this manager's. Example: a box whose topmost ancestor has a null parent and is
     * not a ViewRoot yields false.
     */
    private boolean isAttachedToViewRoot(BoxViewNode pBox) {
        BoxViewNode parent = null;
        BoxViewNode child = pBox;
        while (child != null) {
            parent = child;
            child = child.getParent();
        }

        return parent instanceof ViewRoot;
    }


    /**
     * Hands out the live map, not a copy; it is null before the first addScope and after any
     * teardown.
     */
    HashMap getBoxToScopesMap() {
        return boxToScopesMap;
    }


    /**
     * Prints each property change to standard output, e.g. the class name followed by "auto update
     * is now OFF (was: ON)". Other property names and values other than the two Booleans print ???
     * instead.
     */
    private class ScopeManagerPropertyListener
            implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent evt) {

            ScopeManager sm = (ScopeManager) (evt.getSource());

            if (evt.getPropertyName().equals(SCOPE_AUTOUPDATE_ENABLED_PROPERTY_NAME)) {
                System.out.print(SystemToolkit.getSimpleClassName(sm.getClass()) + " auto update is now ");
            } else {
                System.out.print(SystemToolkit.getSimpleClassName(sm.getClass()) + " ??? is now ");
            }

            if (evt.getNewValue().equals(Boolean.TRUE)) {
                System.out.print("ON");
            } else if (evt.getNewValue().equals(Boolean.FALSE)) {
                System.out.print("OFF");
            } else {
                System.out.print("???");
            }

            System.out.print(" (was: ");

            if (evt.getOldValue().equals(Boolean.TRUE)) {
                System.out.print("ON");
            } else if (evt.getOldValue().equals(Boolean.FALSE)) {
                System.out.print("OFF");
            } else {
                System.out.print("???");
            }

            System.out.println(")");
        }
    }

}
