/*
 * Hands out ContextTrackers cached first by element list and then by context set, so callers
 * asking with the same pair share one tracker and its listeners. Both levels are WeakHashMaps, so
 * entries can drop out once their keys are no longer strongly held elsewhere. init supplies the
 * editor kit that trackers query through getEditorKit. After release, trackers that still hold
 * this factory see a null kit and compute false.
 */
package com.dallator.edf.styletemplates;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.ElementList;

import java.util.Set;
import java.util.WeakHashMap;

/**
 * Produces and caches all necessary action 
 * context trackers.
 */
public class ContextTrackerFactory {

    /**
     * The outer key is the ElementList and the inner key is the context Set. Lookups use the keys'
     * equals and hashCode.
     */
    private WeakHashMap /* map<ElementList, WeakHashMap<Set, ContextTracker>> */  trackerCache;
    private XMLEditorKit editorKit;

    public void init(final XMLEditorKit editorkit) {
        editorKit = editorkit;
    }

    /**
     * Clears the tracker cache and drops the editor kit.
     */ 
    public void release() {
        if (trackerCache!= null) trackerCache.clear();
        // Trackers created earlier keep a reference to this factory, so from now on their state
        // computations find no editor kit.
        editorKit=null;
    }

   public ContextTracker getContextTracker(final Set contextSet, final ElementList elementList) {
        // The cache is created on first request, which also lets release run before any tracker
        // exists.
        if (trackerCache == null) trackerCache = new WeakHashMap();
        WeakHashMap /* Map<Set, ContextTracker> */ subCache = null;
        ContextTracker result = null;
        if (!trackerCache.isEmpty()) subCache = (WeakHashMap)trackerCache.get(elementList);
        if (subCache == null) {
            subCache = new WeakHashMap();
            trackerCache.put(elementList, subCache);
        }            
        // Context sets with equal contents find the same tracker, even when they are different Set
        // instances.
        if (!subCache.isEmpty()) result = (ContextTracker)subCache.get(contextSet);
        if (result == null) {
            result =new ContextTracker(contextSet, elementList, this);
            subCache.put(contextSet,result);
        }
        return result;
    }

    public XMLEditorKit getEditorKit() {
        return editorKit;
    }
    
}
