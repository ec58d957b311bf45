/*
 * Tracks whether every entry of an ElementList lies in a node whose context, as reported by the
 * factory's XMLEditorKit, shares at least one name with a given context set. It broadcasts to
 * ContextTrackerListeners whenever that result flips. It watches the element list only while it
 * has listeners: adding a listener starts watching and recomputes at once, and removing the last
 * one stops it. Trackers are shared through ContextTrackerFactory and compare equal by element
 * list and context set.
 */
package com.dallator.edf.styletemplates;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.block.BlockFragmentList;
import com.dallator.edf.editop.ElementList;
import com.dallator.util.ListenerList;
import com.dallator.util.dom.BoundaryContainer;

import java.util.Iterator;
import java.util.Set;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.w3c.dom.Node;

/**
 * This class tracks an action's context condition
 * and broadcasts this condition changes to 
 * its listeners.
 */
public class ContextTracker extends ListenerList {

    private Set contexts;
    private ElementList elementList;
    /**
     * Last broadcast result. Starting at false means a first true result always fires an event.
     */
    private boolean active;
    private ContextTrackerFactory factory;
    private ElementListListener elementListListener;

    public ContextTracker(final Set contextList, final ElementList list, final ContextTrackerFactory factory) {
        this.contexts = contextList;
        this.elementList = list;
        this.factory = factory;
        this.active = false;
    }

    public void add(final Object listener) {
        super.add(listener);
        // Each add recomputes the state. A listener added while the state is already true receives
        // no event and has to read isActive.
        if ( !isEmpty() ) {
            if(elementListListener==null) elementListListener = new ElementListListener();
            elementListListener.setListening(true);
            refreshState();
        }
    }

    public boolean remove(final Object listener) {
        final boolean removed = super.remove(listener);
        // After the last listener leaves, list changes are no longer seen, and active keeps its
        // last value.
        if ( isEmpty() ) {
            elementListListener.setListening(false);
        }
        return removed;
    }

    private void refreshState() {
        final boolean isActive = allElementsMatch(factory.getEditorKit());
        if (active != isActive) {
            // The event goes out before active is updated, so isActive called from inside a
            // listener still returns the old value.
            fireEvent(Boolean.valueOf(isActive),contextHandler);
            active = isActive;
        }
    }

    /**
     * An empty list or a missing editor kit counts as no match. A Node is tested directly, a Block
     * through its block container, and a BlockFragmentList through the start container of each
     * fragment. Any other entry type fails, as does the first non-matching node.
     */
    private boolean allElementsMatch(final XMLEditorKit editorKit) {
        if (editorKit == null || elementList==null || elementList.getSize()==0) return false;
        final int size=elementList.getSize();
        for (int i=0;i<size;i++) {
            Object object = elementList.getElementAt(i);
            if (object instanceof Node) {
                if (!nodeMatchesContext((Node)object, editorKit)) return false;
            }
            else if (object instanceof Block) {
                if (!nodeMatchesContext(((Block)object).getBlockContainer(), editorKit)) return false;    
            }
            else if (object instanceof BlockFragmentList) {
                BlockFragmentList blockFragmentList = (BlockFragmentList)object;
                Object blockFragment = null;
                final int sizeBlockFrag = blockFragmentList.size();
                for (int j=0;j<sizeBlockFrag;j++) {
                    if (!nodeMatchesContext(((BoundaryContainer)blockFragmentList.get(j)).getStartContainer(), editorKit)) return false;
                }
            }
            else {
                return false;
            }
        }
        return true;
    }

    /**
     * Matches when the node's context set and the tracked contexts share any name. For example,
     * node context {table, cell} against tracked {cell} gives true. A null or empty node context
     * never matches.
     */
    private boolean nodeMatchesContext(final Node node, final XMLEditorKit editorKit) {
        if (node == null || editorKit == null) return false;
        final Set nodeContext = editorKit.getNodeContext(node);
        if (nodeContext == null || nodeContext.isEmpty()) return false;
        Iterator i = contexts.iterator();
        while (i.hasNext()) {
            final String contextName=(String)i.next();
            if (nodeContext.contains(contextName)) return true;
        }
        return false;
    }

    Set getContexts() {
        return contexts;
    }

    ElementList getElementList() {
        return elementList;
    }

    boolean isActive() {
        return active;
    }

    /**
     * Two trackers are equal when their element lists are equal and their context sets are equal
     * under the sets' own equals.
     */
    public boolean equals(final Object obj) {
        if (obj instanceof ContextTracker) {
            final ContextTracker other=(ContextTracker)obj;
            return (other != null && matchesElementList(other.getElementList()) && matchesContexts(other.getContexts()));
        }
        else return false;
    }

    private boolean matchesContexts (final Set contextSet) {
        return contexts.equals(contextSet);
    }

    private boolean matchesElementList (final ElementList _elementList) {
        return elementList.equals(_elementList);
    }

    /**
     * Every list change, whether content, insertion or removal, triggers a full recomputation.
     * setListening uses its flag so the listener is never registered twice or removed when absent.
     */
    private class ElementListListener implements ListDataListener {

        boolean listening = false;

        private void setListening(final boolean doListen) {
            if (doListen && !listening) {
                  elementList.addListDataListener(elementListListener);
                  listening = true;
            }
            else if (!doListen && listening) {
                elementList.removeListDataListener(elementListListener);
                listening = false;
            }
        }

        public void contentsChanged(final ListDataEvent event) {
            refreshState();
        }

        public void intervalAdded(final ListDataEvent event) {
            refreshState();
        }

        public void intervalRemoved(final ListDataEvent event) {
            refreshState();
        }
    }


    public interface ContextTrackerListener { 

        void handleContextChange(final boolean hasValidContext);
    
    }


    /**
     * Turns the Boolean event data back into a primitive for
     * ContextTrackerListener.handleContextChange. One shared instance serves every tracker.
     */
    private final static class ContextHandler 
        implements ListenerList.SingleParamHandler {

        public void handleEvent(final Object listener, final Object data) {
            ((ContextTracker.ContextTrackerListener)listener).handleContextChange(((Boolean)data).booleanValue());
        }
    }

    private final static ContextHandler contextHandler = new ContextHandler();
}
