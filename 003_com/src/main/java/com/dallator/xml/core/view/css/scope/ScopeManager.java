/*
 * Keeps a map from each range box to its scopes of type S, keyed by name, and builds and tears
 * down these scopes as the tree of one ViewRoot changes. init registers two box groups and the
 * scope tracker's listeners. It then lets the subclass set up its data and walks the whole tree
 * with a ScopeTreeWalker to create the scopes; release undoes these steps in reverse order. Scopes
 * enter through addScope, which links each one to its outer scope. Every add or remove first
 * prunes scopes whose range box has left the tree, or that have neither value ranges nor users.
 * Changing auto-update rebuilds everything here and in same-class managers inside nested inner
 * XHTML view roots.
 */
package com.dallator.xml.core.view.css.scope;

import com.dallator.util.CollectionUtils;
import com.dallator.util.SystemUtils;
import com.dallator.util.beans.BeanObject;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.MarginBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.boxgroup.AnchorBoxGroup;
import com.dallator.xml.core.view.css.boxgroup.BoxGroup;
import com.dallator.xml.core.view.css.boxgroup.BoxGroupManager;
import com.dallator.xml.core.view.css.boxgroup.InnerXhtmlBoxGroup;
import com.dallator.xml.replacedElements.InnerXHTMLReplacedElement;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public abstract class ScopeManager<S extends AbstractScope> extends BeanObject {


    /**
     * Maps each range box to its scopes by name, with both levels in insertion order. The field is
     * null until the first addScope and again after clearScopes, so every reader checks for null
     * first.
     */
    protected Map<BlockBox, Map<String, S>> scopes = null;
    protected ViewRoot viewRoot = null;
    /**
     * Created with this manager in the constructor; its listeners are attached only in init and
     * detached in release.
     */
    private ScopeTracker<S> scopeTracker;
    protected BoxGroupManager boxListManager = null;
    /**
     * Box group that init adds to the group manager and release removes; getUsers reads its
     * members.
     */
    protected ScopeUserHook usersTracker = null;

   /**
    * Returns the members of the users group, which the constructor creates.
    */
   public Collection<BlockBox> getUsers() {
        return usersTracker.getMembers();
    }

    protected ScopeBoxListener boxListener = null;
    /**
     * Taken from the view root's group manager at construction; this class neither adds nor
     * removes it.
     */
    protected AnchorBoxGroup boxChangeRegistry = null;
    /**
     * Left null here; the two getters return whatever a subclass assigns.
     */
    protected UserToolkit<S> userToolkit = null;
    protected FootnoteScope<S> manipulatorToolkit = null;

    /**
     * Property name that setAutoUpdateEnabled fires, only when the value actually changes.
     */
    public static final String AUTO_UPDATE_PROPERTY = "scopeAutoUpdateEnabled";
    public static final boolean defaultInvalidationEnabled = true;
    private static final boolean defaultAutoUpdateEnabled = true;


    private boolean autoUpdateEnabled = defaultAutoUpdateEnabled;
    private boolean invalidationEnabled = defaultInvalidationEnabled;


    /**
     * Requires the view root to already have a box group manager that holds an AnchorBoxGroup,
     * because both are read here. No listener is attached until init runs.
     */
    public ScopeManager(ViewRoot viewRoot) {
        super();

        this.viewRoot = viewRoot;


        boxListManager = viewRoot.getBoxListManager();

        usersTracker = new ScopeUserHook(this);
        boxListener = new ScopeBoxListener(this);


        boxChangeRegistry = (AnchorBoxGroup) boxListManager.getGroup(AnchorBoxGroup.GROUP_KEY);
        scopeTracker = new ScopeTracker<S>(this);


    }

   /**
    * Adds the box listener and the users group, then the tracker's listeners, and only after that
    * builds the scopes. The manager has no scopes until this has run once.
    */
   public final void init() {

        boxListManager.addGroup(boxListener);
        boxListManager.addGroup(usersTracker);
        scopeTracker.registerListeners();


        reinitialize();


    }

    /**
     * Hook that reinitialize calls before each full tree walk; it does nothing by default.
     */
    public void initIndividualManagerData() {


    }

   /**
    * Disposes all scopes first, while the listeners are still attached, and then detaches them in
    * the reverse order of init.
    */
   public final void release() {

        releaseAll();
        scopeTracker.unregisterListeners();
        boxListManager.removeGroup(usersTracker);
        boxListManager.removeGroup(boxListener);

    }

   /**
    * Hook that releaseAll calls before the scopes are cleared; it does nothing by default.
    */
   public void releaseIndividualManagerData() {
    }

    /**
     * Disposes every scope, empties each inner map and the outer map, and sets the field to null
     * so the next addScope starts a new map.
     */
    private void clearScopes() {
        if (scopes != null) {
            Set<Entry<BlockBox, Map<String, S>>> boxScopes = scopes.entrySet();
            for (Entry<BlockBox, Map<String, S>> boxScope : boxScopes) {
                Map<String, S> scopesByName = boxScope.getValue();
                Set<Entry<String, S>> entries = scopesByName.entrySet();
                for (Entry<String, S> entry : entries) {
                    entry.getValue().dispose();
                }
                scopesByName.clear();
            }
            scopes.clear();
        }
        scopes = null;
    }

    /**
     * Sets up the subclass data before the full tree walk that rebuilds the scopes.
     */
    private final void reinitialize() {



        initIndividualManagerData();


        refreshScopes();



    }

    /**
     * Both flags are forced off while scopes are disposed, so anything that reads
     * isAutoUpdateEnabled or isInvalidationEnabled during disposal sees them off. The saved values
     * are restored afterwards, so the visible state does not change.
     */
    private final void releaseAll() {



        boolean autoUpdateState = isAutoUpdateEnabled();
        boolean invalidationState = isInvalidationEnabled();

        autoUpdateEnabled = false;
        invalidationEnabled = false;

        releaseIndividualManagerData();

        clearScopes();


        autoUpdateEnabled = autoUpdateState;
        invalidationEnabled = invalidationState;


    }


    /**
     * Returns the scope with the given name for the given box.
     */
    public abstract S getScope(BlockBox box, String name);

    /**
     * Returns the layout box that is the maximal range for scope search for
     * a box.
     */
    public abstract BlockBox getScopeRange(BlockBox box);

    public abstract S getOrCreateScope(BlockBox box, String name);

    public boolean isInvalidationEnabled() {
        return invalidationEnabled;
    }

    public boolean isAutoUpdateEnabled() {
        return autoUpdateEnabled;
    }

    public ViewRoot getViewRoot() {
        return viewRoot;
    }


    ScopeTracker<S> getScopeTracker() {
        return scopeTracker;
    }


    public UserToolkit<S> getUserToolkit() {
        return userToolkit;
    }

    public FootnoteScope<S> getManipulatorToolkit() {
        return manipulatorToolkit;
    }

    public abstract String getNameValue();

    /**
     * Prunes stale scopes, then files the scope under its range box, creating that box's map on
     * first use. A scope with a name already used on the same box replaces the old entry in the
     * map; this code does not dispose the old scope.
     */
    public void addScope(S scope) {

        pruneScopes();

        if (scopes == null) {
            scopes = new LinkedHashMap<BlockBox, Map<String, S>>();
        }
        Map<String, S> scopesForBox = scopes.get(scope.getRange());
        if (scopesForBox == null) {
            scopesForBox = new LinkedHashMap<String, S>();

            putScope(scopesForBox, scope);
            scopes.put(scope.getRange(), scopesForBox);
        } else {
            putScope(scopesForBox, scope);
        }


    }

    /**
     * Removes by the scope's own range and name, so it removes whatever scope is currently filed
     * under that pair.
     */
    public void removeScope(final S scope) {
        removeScope(scope.getRange(), scope.getName());
    }

    /**
     * Drops the box's entry once its map is empty. Pruning then runs even when no scope matched.
     */
    public void removeScope(final BlockBox range, final String name) {
        if (scopes != null && !scopes.isEmpty()) {
            Map<String, S> scopesForBox = scopes.get(range);
            if (scopesForBox != null && !scopesForBox.isEmpty()) {
                removeScopeByName(scopesForBox, name);


                if (scopesForBox.isEmpty()) {
                    scopes.remove(range);
                }
            }
        }
        pruneScopes();


    }

    /**
     * The change event fires only when the value differs, but the release and, for true, the
     * rebuild below run on every call. Example: calling with true while the value is already true
     * fires nothing, yet still disposes and recreates all scopes.
     */
    public void setAutoUpdateEnabled(boolean value) {
        if (autoUpdateEnabled != value) {
            boolean oldValue = autoUpdateEnabled;
            autoUpdateEnabled = value;

            firePropertyChange(AUTO_UPDATE_PROPERTY, oldValue, autoUpdateEnabled);
        }



        releaseAll();

        if (value) {
            reinitialize();
        }

        // Each nested manager repeats the whole procedure, including for its own nested managers,
        // so the setting spreads to every level of inner view roots.
        List<ScopeManager<S>> nestedScopeManagers = getNestedScopeManagers();
        if (nestedScopeManagers != null) {
            for (ScopeManager<S> nested : nestedScopeManagers) {


                nested.setAutoUpdateEnabled(value);
            }
        }
    }


    /**
     * Applies this manager to the sibling boxes from first to last and their subtrees, as a full
     * refresh does for the whole tree (used for boxes inserted after the scopes were built).
     */
    public void applyTo(BlockBox first, BlockBox last) {
        ScopeTreeWalker walker = new ScopeTreeWalker(viewRoot);
        walker.registerManager(this);
        walker.walkRange(first, last);
    }

    /**
     * Full rebuild: walks the whole view root with only this manager registered on the walker.
     */
    private void refreshScopes() {
        ScopeTreeWalker refresher = new ScopeTreeWalker(viewRoot);

        refresher.registerManager(this);

        refresher.walk();
    }

    /**
     * Files the scope, makes this manager its owner, and attaches it to the outer scope that the
     * subclass finds by name. If there is no outer scope, the scope stays unattached.
     */
    private void putScope(Map<String, S> scopesForBox, S scope) {

        pruneScopes();

        String name = scope.getName();
        scopesForBox.put(name, scope);

        scope.setManager(this);


        AbstractScope outerScope = getCorrespondingOuterScope(name);
        if (outerScope != null) {
            outerScope.attachSubScope(scope);
        }


    }

    /**
     * Disposes the removed scope before pruning; if the name is not found, the method only prunes.
     */
    private void removeScopeByName(Map<String, S> scopesForBox, String name) {

        S removedScope = scopesForBox.remove(name);

        if (removedScope != null) {
            removedScope.dispose();
        }

        pruneScopes();


    }


    protected abstract S getCorrespondingOuterScope(String name);

    /**
     * Diagnostic dump: each range box's scopes are followed by a dashed separator, and the whole
     * dump is framed by lines of equals signs.
     */
    @Override
    public String toString() {

        StringBuffer buffer = new StringBuffer();
        buffer.append("==============================================================\n");

        buffer.append("ScopeManager [");
        buffer.append(getClass().getName());
        buffer.append(" - ");
        buffer.append(hashCode());
        buffer.append("]" + '\n');

        if (scopes != null) {

            Collection<Map<String, S>> scopesForBox = scopes.values();

            buffer.append("------------------------------------------------------------\n");
            for (Iterator<Map<String, S>> iterator1 = scopesForBox.iterator(); iterator1.hasNext();) {
                Map<String, S> scopeByName = iterator1.next();
                Collection<S> scopeCollection = scopeByName.values();
                for (Iterator<S> iterator = scopeCollection.iterator(); iterator.hasNext();) {
                    buffer.append(iterator.next());
                }
                buffer.append("------------------------------------------------------------\n");
            }
        }
        buffer.append("==============================================================\n");

        return buffer.toString();
    }

    /**
     * Finds the body box that a page margin box refers to. Example: an element in a top margin
     * yields the first descendant of the page's last content child, and an element in any other
     * margin yields that child's last descendant. Returns null when the element's box is not under
     * a page margin box or the page has no content child.
     */
    protected BlockBox getReferenceBoxInPage(InnerXHTMLReplacedElement replacedElement) {


        BlockBox box = replacedElement.getBoxView();

        // Climbs to the nearest page margin box, or stops at the root if there is none.
        while (box != null && !box.isPageMarginBox() && box.getParent() != null) {
            box = box.getParent();
        }


        if (box != null && box.isPageMarginBox() && box.getPageBox() != null) {
            BlockBox pageContent = box.getPageBox().getLastContentChild();


            if (pageContent != null) {

                // Relies on every page margin box being a MarginBox.
                if (((MarginBox) box).isTopMargin()) {


                    return pageContent.getFirstDescendant();
                } else {


                    return pageContent.getLastDescendant();
                }
            }
        }
        return null;

    }

    /**
     * Returns null, not an empty list, when no inner view root has a manager of this class.
     */
    private List<ScopeManager<S>> getNestedScopeManagers() {


        BoxGroup replacedElements = (BoxGroup) boxListManager.getGroup(InnerXhtmlBoxGroup.GROUP_KEY);
        Collection<BlockBox> members = replacedElements.getMembers();
        List<ScopeManager<S>> nestedManagers = null;
        if (members != null && !members.isEmpty()) {


            for (Iterator<BlockBox> iterator = members.iterator(); iterator.hasNext();) {
                BlockBox box = iterator.next();

                // Each member of the inner XHTML group is taken to carry an
                // InnerXHTMLReplacedElement.
                InnerXHTMLReplacedElement replacedElement = (InnerXHTMLReplacedElement) box.getReplacedElement();

                ViewRoot innerViewRoot = replacedElement.getInnerViewRoot();
                if (innerViewRoot != null) {


                    ScopeManager<S> nestedManager = getScopeManagerOfSameClass(innerViewRoot);
                    if (nestedManager != null) {
                        if (nestedManagers == null) {
                            nestedManagers = new ArrayList<ScopeManager<S>>();
                        }
                        nestedManagers.add(nestedManager);
                    }
                }
            }
        }

        return nestedManagers;


    }


    protected abstract ScopeManager<S> getScopeManagerOfSameClass(ViewRoot vr);

    /**
     * If a range box is no longer under a view root, all of its scopes are disposed and its entry
     * is removed. If the box is still in the tree, only scopes with no value ranges and no users
     * are disposed, and a map emptied this way stays in the outer map. Removals go through the
     * iterators so the loops can continue after each one.
     */
    private void pruneScopes() {
        if (scopes != null && !scopes.isEmpty()) {
            Set<Entry<BlockBox, Map<String, S>>> scopesForBoxes = scopes.entrySet();

            for (Iterator<Entry<BlockBox, Map<String, S>>> iterator = scopesForBoxes.iterator(); iterator.hasNext();) {
                Entry<BlockBox, Map<String, S>> boxScopes = iterator.next();
                if (isInViewTree(boxScopes.getKey())) {
                    Set<Entry<String, S>> valueEntries = boxScopes.getValue().entrySet();

                    for (Iterator<Entry<String, S>> iterator2 = valueEntries.iterator(); iterator2.hasNext();) {
                        Entry<String, S> valueEntry = iterator2.next();
                        S value = valueEntry.getValue();
                        if (value.hasNoValueRanges() && value.hasNoUsers()) {
                            value.dispose();
                            iterator2.remove();
                        }
                    }
                } else {
                    Map<String, S> scopesByName = boxScopes.getValue();
                    if (scopesByName != null && !scopesByName.isEmpty()) {
                        releaseScopes(scopesByName.values());
                    }
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Disposes each scope and removes it from the given collection. Here that collection is the
     * values view of a scope map, so the map empties as well.
     */
    private void releaseScopes(Collection<S> scopes) {

        if (scopes != null && !scopes.isEmpty()) {
            for (Iterator<S> iterator = scopes.iterator(); iterator.hasNext();) {
                AbstractScope scope = iterator.next();

                scope.dispose();
                iterator.remove();
            }
        }
    }

    /**
     * A box counts as in the tree when the topmost ancestor reached through getParent is a view
     * root; a null box gives false.
     */
    private boolean isInViewTree(BlockBox box) {
        BlockBox root = null;
        for (BlockBox currentBox = box; currentBox != null; currentBox = currentBox.getParent()) {
            root = currentBox;
        }
        return root != null ? root.isViewRoot() : false;
    }


    /**
     * This method returns whether this manager has any user boxes
     */
    public boolean hasUsers() {
        // Reads each scope's user container directly and returns true at the first scope that has
        // any user.
        if (!CollectionUtils.isEmpty(scopes)) {
            Collection<Map<String, S>> scopeContainer = scopes.values();
            for (Iterator<Map<String, S>> scopeIterator = scopeContainer.iterator(); scopeIterator.hasNext();) {
                Collection<S> scopes = scopeIterator.next().values();
                for (Iterator<S> iterator = scopes.iterator(); iterator.hasNext();) {
                    AbstractScope scope = iterator.next();
                    if (!CollectionUtils.isEmpty((Collection) scope.userContainer.users)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Collects scope names from the box up to the root, using each level's first twin as the
     * lookup key. Names come out innermost first, and a name declared at several levels appears
     * only once. Returns an empty set when no scopes exist.
     */
    public Set<String> getScopeNames(BlockBox box) {
        Set<String> ret = new LinkedHashSet<String>();


        if (!CollectionUtils.isEmpty(scopes)) {
            while (box != null) {
                BlockBox firstTwin = box.getFirstTwin();
                Map<String, S> nameScopesForBox = scopes.get(firstTwin);
                if (!CollectionUtils.isEmpty(nameScopesForBox)) {
                    for (String scopeName : nameScopesForBox.keySet()) {


                        ret.add(scopeName);
                    }
                }
                // Climbs from the first twin, not from the box itself.
                box = firstTwin.getParent();
            }
        }
        return ret;

    }

    Map<BlockBox, Map<String, S>> getScopeMap() {
        return scopes;
    }

    private class AutoUpdateLogger implements PropertyChangeListener {
        @Override
        public void propertyChange(PropertyChangeEvent event) {
            ScopeManager source = (ScopeManager) event.getSource();

            if (event.getPropertyName().equals(AUTO_UPDATE_PROPERTY)) {
                System.out.print(SystemUtils.getClassSimpleName(source.getClass()) + " auto update is now ");
            } else {
                System.out.print(SystemUtils.getClassSimpleName(source.getClass()) + " ??? is now ");
            }

            if (event.getNewValue().equals(Boolean.TRUE)) {
                System.out.print("ON");
            } else if (event.getNewValue().equals(Boolean.FALSE)) {
                System.out.print("OFF");
            } else {
                System.out.print("???");
            }

            System.out.print(" (was: ");
            if (event.getOldValue().equals(Boolean.TRUE)) {
                System.out.print("ON");
            } else if (event.getOldValue().equals(Boolean.FALSE)) {
                System.out.print("OFF");
            } else {
                System.out.print("???");
            }
            System.out.println(")");

        }
    }

}
