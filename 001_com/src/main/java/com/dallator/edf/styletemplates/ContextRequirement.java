/*
 * Holds a boolean that says whether a formatting action's context currently permits it. The value
 * starts false. bind registers this requirement with the action, then sorts the action's context
 * set into everywhere, nowhere or in-context. The first two fix the value. The third takes a
 * shared ContextTracker from the factory and mirrors its active state through a listener. unbind
 * deregisters the requirement and detaches that listener. setAction only replaces the target and
 * registers nothing, so it belongs before bind.
 */
package com.dallator.edf.styletemplates;

import com.dallator.edf.action.FormattingAction;
import com.dallator.util.beans.BooleanProperty;

import java.util.Iterator;
import java.util.Set;

/**
 * Expresses a formatting action's context requirement.<BR>
 * If the action's context is <code>document</code>, this
 * requirement is always <code>true</code>.<BR>
 * If the action's context is <code>none</code>, this
 * requirement is always <code>false</code>.<BR>
 * If the contex is a string representing a context context 
 * tracker is needed to track
 * this requirement.
 */
class ContextRequirement extends BooleanProperty {
    
    private FormattingAction action = null;
    private TrackerListener trackerListener;
    /**
     * Stays at the everywhere default until bind classifies the action's contexts. unbind relies
     * on it to know whether a tracker listener exists.
     */
    private short contextKind = ALLOWED_EVERYWHERE;
    private ContextTracker tracker;

    public static final short ALLOWED_EVERYWHERE = 0; // "document" context
    public static final short ALLOWED_NOWHERE = 1; // "none" context
    public static final short ALLOWED_IN_CONTEXT = 2; // other context identifiers

    public ContextRequirement() {
        this(null);
    }

    public ContextRequirement(FormattingAction action) {
        this.action = action;
        // Reads false until bind runs, even for actions allowed everywhere.
        setBooleanValue(false);
    }    

    /**
     * Registers this requirement with the action and starts
     * tracking the action's context.
     */
     public void bind(final ContextTrackerFactory factory) {
        if (action != null) {
            action.addEnabledStateRequirement(this);
            Set contextSet = action.getContexts();
            contextKind = getContextType(contextSet);
            switch (contextKind) {
                case ALLOWED_EVERYWHERE: setBooleanValue(true); break;
                case ALLOWED_NOWHERE: setBooleanValue(false); break;
                case ALLOWED_IN_CONTEXT: {
                    if (action instanceof FormattingAction) {
                        tracker = factory.getContextTracker(
                            contextSet,
                            action.getElementList());
                        // The listener is created once and reused, so unbind removes the same
                        // instance that was added.
                        if (trackerListener == null) {
                            trackerListener = new TrackerListener();
                        }                           
                        tracker.add(trackerListener);
                        // tracker.add has just recomputed the tracker's state, but it fires events
                        // only on a change. Reading isActive covers a tracker that was already
                        // active.
                        setBooleanValue(tracker.isActive());
                    }
                }
            }
        }
    }
    

    public void unbind() {
        if (action != null) {
            action.removeEnabledStateRequirement(this);
            // Only the in-context kind has a listener to detach. The current boolean value is left
            // as it was.
            switch (contextKind) {
                case ALLOWED_IN_CONTEXT: {
                    if (tracker != null && trackerListener != null) {
                        tracker.remove(trackerListener);
                    }
                }
            }
        }
    }

    public void setAction(FormattingAction action) {
        this.action = action;
    }
    
    /**
     * A null set means everywhere. Otherwise the first "document" or "none" met while iterating
     * decides; with both present, the outcome depends on iteration order. For example,
     * {"table","none"} gives nowhere. A set with neither, including an empty one, gives
     * in-context.
     */
    private short getContextType(Set set) {
        if (set == null) return ALLOWED_EVERYWHERE;
        else {
            Iterator i = set.iterator();
            while (i.hasNext()) {
                final String contextId = (String)i.next();
                if (contextId.equals("document")) return ALLOWED_EVERYWHERE;
                if (contextId.equals("none")) return ALLOWED_NOWHERE;
            }
            return ALLOWED_IN_CONTEXT;
        }
    }

    /**
     * Forwards each tracker state change into this property's value.
     */
    private class TrackerListener implements ContextTracker.ContextTrackerListener {

        public TrackerListener () {}

        public void handleContextChange(final boolean isActive) {
            setBooleanValue(isActive);
        }
    }
}
