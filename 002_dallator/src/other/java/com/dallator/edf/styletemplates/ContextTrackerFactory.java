/*
 * Hands out one StyleTemplateFilter per pair of selection list and context set, so requests with
 * the same list and an equal set share a tracker. Trackers sit in a two-level WeakHashMap that
 * maps list to context set to tracker. Entries can disappear once their keys are no longer
 * strongly reachable elsewhere.
 */
package com.dallator.edf.styletemplates;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.editop.SelectionListModel;

import java.util.Set;
import java.util.WeakHashMap;

/**
 * This class creates StyleTemplateFilter objects and keeps them per
 * element list and context set, so that equal requests share one tracker.
 */
public class ContextTrackerFactory {

    private XMLEditorKit editorKit;
    private WeakHashMap trackers;

    public void setEditorKit(XMLEditorKit editorKit) {
        this.editorKit = editorKit;
    }

    /**
     * Drops every cached tracker and the kit, so later requests build new trackers.
     */
    public void reset() {
        if (trackers != null) {
            trackers.clear();
        }
        editorKit = null;
    }


    /**
     * Context sets are matched by Set equality, so two distinct sets holding the same names find
     * the same tracker; a null list is a valid key. Each new tracker is built with this factory
     * passed in.
     */
    public StyleTemplateFilter getTracker(Set contexts, SelectionListModel listener) {
        WeakHashMap contextMap = null;
        StyleTemplateFilter tracker = null;

        if (trackers == null) {
            trackers = new WeakHashMap();
        }
        if (trackers.isEmpty() == false) {
            contextMap = (WeakHashMap) trackers.get(listener);
        }
        if (contextMap == null) {
            contextMap = new WeakHashMap();
            trackers.put(listener, contextMap);
        }
        if (contextMap.isEmpty() == false) {
            tracker = (StyleTemplateFilter) contextMap.get(contexts);
        }
        if (tracker == null) {
            tracker = new StyleTemplateFilter(contexts, listener, this);
            contextMap.put(contexts, tracker);
        }

        return tracker;
    }

    public XMLEditorKit getEditorKit() {
        return editorKit;
    }
}
