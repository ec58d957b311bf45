/*
 * Combines range matchers into one that matches when any member matches, asking them in insertion
 * order and stopping at the first hit. The member list is created on the first add and set back to
 * null when the last member is removed or on clear, so an empty composite matches nothing.
 * frozenView hands out a cached array-backed copy of the current members; every change to the list
 * discards the cache, so the next call copies again, while copies already handed out keep their
 * old membership.
 */
package com.dallator.edf.editop;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

public class CompositeRangeMatcher implements RangeMatcher
{
    //============================================================
    // fields
    //============================================================

    private ArrayList filters;
    /**
     * Cached result of frozenView; null whenever the list has changed since the last call.
     */
    private FrozenMatcher snapshot;

    //============================================================
    // public API
    //============================================================

    public boolean add (RangeMatcher filter)
    {
        // A null filter is rejected with false; the same filter may be added more than once, and
        // matches then asks it once per entry.
        if (filter != null)
        {
            if (filters == null)
            {
                filters = new ArrayList ();
                snapshot = null;
            }
            else
            {
                // The snapshot is dropped on every change to the list, the first add included.
                snapshot = null;
            }

            return filters.add (filter);
        }
        
        return false;
    }
    
    public boolean addAll (CompositeRangeMatcher composite)
    {
        boolean modified = false;
        
        // The count is read once before the loop, so addAll(this) appends each existing member
        // exactly once instead of chasing its own growth; the result is true if at least one
        // member was added.
        int count = composite.size ();
        for (int i = 0; i < count; i++)
        {
            if (add (composite.get (i)))
            {
                modified = true;
            }
        }
        
        return modified;
    }
    
    public boolean remove (RangeMatcher filter)
    {
        if (filters != null && filter != null)
        {
            int count = filters.size ();
            for (int i = 0; i < count; i++)
            {
                // Members are compared by identity, not equals, and only the first occurrence is
                // removed; a list emptied this way goes back to null.
                if (filters.get (i) == filter)
                {
                    filters.remove (i);
                    if (filters.isEmpty ())
                    {
                        filters = null;
                    }
                    
                    snapshot = null;
                    
                    return true;
                }
            }
        }
        
        return false;
    }
    
    public boolean clear ()
    {
        if (filters != null)
        {
            filters.clear ();
            filters = null;
            snapshot = null;
            return true;
        }
        
        return false;
    }
    
    public int size ()
    {
        return (filters != null ? filters.size () : 0);
    }
    
    public RangeMatcher get (int index)
    {
        // With no members any index yields null; otherwise an index out of bounds throws from
        // ArrayList.
        return (filters != null ? (RangeMatcher) filters.get (index) : null);
    }
    
    public RangeMatcher frozenView ()
    {
        if (snapshot == null)
        {
            snapshot = new FrozenMatcher (filters);
        }

        return snapshot;
    }

    @Override
    public boolean matches (Range range, Node startNode, int startNodeOffset, Node endNode, int endNodeOffset)
    {
        if (range != null && filters != null)
        {
            int count = filters.size ();
            for (int i = 0; i < count; i++)
            {
                if (((RangeMatcher) filters.get (i)).matches (range, startNode, startNodeOffset, endNode, endNodeOffset))
                {
                    return true;
                }
            }
        }
        
        return false;
    }

    //============================================================
    // implementation
    //============================================================

    private static final class FrozenMatcher implements RangeMatcher
    {
        private final RangeMatcher[] matchers;

        public FrozenMatcher (List filters)
        {
            if (filters != null)
            {
                // The members are copied into a new array, so later adds and removes on the
                // composite do not change this snapshot.
                this.matchers = (RangeMatcher[]) filters.toArray (new RangeMatcher[filters.size ()]);
            }
            else
            {
                this.matchers = null;
            }
        }

        @Override
        public boolean matches (Range range, Node startNode, int startNodeOffset, Node endNode, int endNodeOffset)
        {
            if (range != null && matchers != null)
            {
                int count = matchers.length;
                for (int i = 0; i < count; i++)
                {
                    if (matchers[i].matches (range, startNode, startNodeOffset, endNode, endNodeOffset))
                    {
                        return true;
                    }
                }
            }

            return false;
        }
    }
}
