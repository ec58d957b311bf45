package com.dallator.edf.styletemplates;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.block.BlockFragmentList;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.editop.SelectionListModel;
import com.dallator.util.ObserverList;
import com.dallator.util.dom.CaretRange;

import java.util.Iterator;
import java.util.Set;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.w3c.dom.Node;

/**
 * A StyleTemplateFilter can "filter" style template trackers (packaged as
 * factories) through a test, if the current node selection "matches" one of
 * a group of style template contexts. If that test matches, the editor should
 * use the style template factory -- otherwise ignore it.<p>
 * To determine when the style template should be filtered out, the selection (either
 * a node list or a block range) is analyzed. The tree path of the node or nodes
 * is derived and each node's "resolved context set" is tested against the
 * own set of enabled contexts. If any non-null intersection appears
 * between the node ancestor contexts and the given filter set, then this
 * filter passes.<p>
 */
public class StyleTemplateFilter extends ObserverList {
    // The template contexts we match with each node
    private Set templateContexts;
    // Result of the last evaluation
    private boolean matching;
    // the node selection we're looking at
    private SelectionListModel contextModel;
    // notified on filter result change
    private static final ToggleHandler handler = new StyleTemplateFilter.ToggleHandler();
    // the tracker factory our filter applies to.
    private ContextTrackerFactory host;
    private StyleTemplateFilter.ContextListener listener;

    /**
     * Create a new Context Filter.
     */
    public StyleTemplateFilter(Set templateContexts, SelectionListModel contextModel,
                               ContextTrackerFactory host) {
        super();
        this.templateContexts = templateContexts;
        this.contextModel = contextModel;
        this.host = host;
        // The initial result is computed eagerly so that isMatching() is meaningful before any
        // observer is added; no event is dispatched for it.
        matching = matchesKit(host.getEditorKit());
    }

    /**
     * Add an observer to this filter. While there are observers, listen
     * to the selection model.
     */
    @Override
    public void add(Object observer) {
        super.add(observer);
        // The selection model is only listened to while at least one observer exists, so an
        // unobserved filter does not keep re-evaluating on every selection change.
        if (!isEmpty()) {
            // The listener is created lazily and then reused, so repeated add/remove cycles
            // register the same instance rather than stacking new ones.
            if (listener == null) {
                listener = new StyleTemplateFilter.ContextListener();
            }
            listener.setListening(true);
        }
    }

    /**
     * Remove an observer to this filter. If it's the last one, stop listening
     * to the selection model.
     */
    @Override
    public boolean remove(Object observer) {
        boolean success = super.remove(observer);
        // Detaching when the last observer leaves keeps the selection model from holding a
        // reference to this filter.
        if (isEmpty()) {
            listener.setListening(false);
        }
        return success;
    }

    /**
     * Refresh the filter. Re-evaluate the current selected node/nodes and test them
     * against our own template contexts. If the test succeeds, all the style factories
     * should become enabled. Otherwise -- disabled
     */
    private void refresh() {
        boolean newResult = matchesKit(host.getEditorKit());
        // Observers are notified only on a transition, so a selection change that keeps the same
        // outcome produces no event.
        if (matching != newResult) {
            dispatchEvent(newResult ? Boolean.TRUE : Boolean.FALSE, handler);
            // The stored result is updated after dispatch, so observers see the old value through
            // isMatching() while they handle the event.
            matching = newResult;
        }
    }

    /**
     * Test whether the given editor kit's current selection is a match
     * for our context.
     */
    private boolean matchesKit(XMLEditorKit kit) {
        // An empty selection, or one with no model or kit, never matches.
        if (kit == null || contextModel == null || contextModel.getSize() == 0) {
            return false;
        }
        int max = contextModel.getSize();
        // Every selected item must match; a single non-matching item fails the whole selection.
        for (int i = 0; i < max; i++) {
            Object o = contextModel.getElementAt(i);
            if (o instanceof Node) {
                if (!matchesNode((Node) o, kit)) {
                    return false;
                }
            } else if (o instanceof BlockRange) {
                BlockRange range = (BlockRange) o;
                // A block range is judged by its paragraph container, not by the individual blocks
                // inside it.
                if (!matchesNode(range.getParagraphContainer(), kit)) {
                    return false;
                }
            } else if (o instanceof BlockFragmentList) {
                Object firstParent = null;
                BlockFragmentList rangeList = (BlockFragmentList)o;
                // Each caret range in the list must match on its own node. An empty list adds no
                // condition, so it does not fail the selection.
                for (int z = 0; z < rangeList.size(); z++) {
                    CaretRange range = (CaretRange)rangeList.get(z);
                    if (!matchesNode(range.getNode(), kit)) {
                            return false;
                        }
                }
            } else {
                // other selection types never match
                return false;
            }
        }
        return true;
    }

    /**
     * Test whether any of our template contexts appear in the ancestry
     * of the given node. Return true if so.
     */
    private boolean matchesNode(Node o, XMLEditorKit kit) {
        // A null node has no context and therefore never matches.
        if (o == null || kit == null) {
            return false;
        }
        Set contexts = kit.getNodeContext(o);
        if (contexts == null || contexts.isEmpty()) {
            return false;
        }
        // One shared string is enough. For example, templates {"p", "li"} match a node whose
        // contexts are {"body", "li"}.
        for (Iterator e =
                templateContexts.iterator(); e.hasNext();) {
            String context = (String) e.next();
            if (contexts.contains(context)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Return the set of template contexts (Strings) we deem matchable.
     */
    Set getTemplateContexts() {
        return templateContexts;
    }

    /**
     * Return the list model (selection) we evaluate.
     */
    SelectionListModel getContextModel() {
        return contextModel;
    }

    /**
     * Return whether the last evaluation of the filter selection is a match
     * or not.
     */
    boolean isMatching() {
        return matching;
    }

    /**
     * Two context filters are equal to one another if they refer to the same
     * model and have identical context string sets.
     */
    @Override
    public boolean equals(Object o) {
        // Equality is based on the model and the context set only; the host factory and the
        // current match state are ignored.
        if (o instanceof StyleTemplateFilter) {
            StyleTemplateFilter other = (StyleTemplateFilter) o;
            if (!equalsModel(other.getContextModel())) {
                return false;
            }
            return equalsContexts(other.getTemplateContexts());
        }
        return false;
    }

    /**
     * Test whether our template context set is the same as the one given.
     */
    private boolean equalsContexts(Set/*String*/ templateContexts) {
        return this.templateContexts.equals(templateContexts);
    }

    /**
     * Test whether our list model is the same as the given one.
     */
    private boolean equalsModel(SelectionListModel model) {
        return contextModel.equals(model);
    }

    /**
     * Listen to our list model and perform a filter test after any
     * event.
     */
    private class ContextListener implements ListDataListener {
        boolean listening;

        private ContextListener() {
            listening = false;
        }

        /**
         * This is idempotent in both directions, so calling it twice with the same value never
         * registers or removes the listener twice.
         */
        private void setListening(boolean l) {
            if (l && !listening) {
                contextModel.addListDataListener(listener);
                listening = true;
            } else if (!l && listening) {
                contextModel.removeListDataListener(listener);
                listening = false;
            }
        }

        /**
         * Every kind of list change triggers a full re-evaluation, because any insertion, removal
         * or edit can change the outcome.
         */
        @Override
        public void contentsChanged(ListDataEvent e) {
            refresh();
        }

        @Override
        public void intervalAdded(ListDataEvent e) {
            refresh();
        }

        @Override
        public void intervalRemoved(ListDataEvent e) {
            refresh();
        }
    }

    /**
     * A listener interface toggle-enables the controls when notified. This allows
     * the host to control which style template controls should be active, based
     * on the outcome of a filter match.
     */
    public static interface Toggleable {
        public void setEnabled(boolean en);
    }

    /**
     * Enable or disable any Toggleable listener target based on the evented
     * value.
     */
    private static final class ToggleHandler implements ObserverList.EventHandler {
        /**
         * Dispatched values are always Boolean.TRUE or Boolean.FALSE from refresh(), and targets
         * must implement Toggleable or the cast fails.
         */
        @Override
        public void handleEvent(Object target, Object value) {
            ((StyleTemplateFilter.Toggleable) target).setEnabled(((Boolean) value).booleanValue());
        }
    }
}
