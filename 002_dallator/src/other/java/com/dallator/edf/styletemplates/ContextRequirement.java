package com.dallator.edf.styletemplates;

import com.dallator.edf.action.ListBackedAction;
import com.dallator.edf.editop.SelectionListModel;
import com.dallator.util.action.StateAction;
import com.dallator.util.beans.BooleanProperty;

import java.util.Iterator;
import java.util.Set;

/**
 * This class resolves the relation of one action and several context settings.
 * Context availability is internally tracked using a {@link StyleTemplateFilter}.
 * <p/>
 * Resolution only differentiates between three modes, represented by the
 * public CONTEXT constants. Modes are either static, when always or never
 * allowed by the context configuration, or tracked.
 * <p/>
 * Instances have to be explicitly bound to enable resolution.
 *
 * @see com.dallator.edf.styletemplates.StyleTemplateFilter StyleTemplateFilter
 * @see com.dallator.edf.action.ListBackedAction ListBackedAction
 */
public class ContextRequirement extends BooleanProperty {

    public static final short CONTEXT_ALWAYS = 0;
    public static final short CONTEXT_NEVER = 1;
    public static final short CONTEXT_TRACKED = 2;

    private Set<String> allowedContexts;
    private Set<String> prohibitedContexts;
    private SelectionListModel elementList;
    private short mode = CONTEXT_ALWAYS;
    private StyleTemplateFilter contextTracker;
    private StateAction action;
    private ContextRequirementListener listener;

    public ContextRequirement() {
        this(null);
    }

    public ContextRequirement(StateAction action) {
        super();
        this.action = action;
        initFromAction();
        // The requirement starts unsatisfied, so an action reads as disabled until bind resolves a
        // mode.
        setBooleanValue(false);
    }

    /**
     * Explicitly binds the requirement to the given tracker factory.
     * Only after binding is state managed.
     *
     * @param trackerFactory the factory source for the context to retrieve.
     */
    public void bind(ContextTrackerFactory trackerFactory) {
        // Without an action nothing is registered or tracked, so binding an actionless requirement
        // changes nothing.
        if (action != null) {
            action.addEnabledCondition(this);
            // The mode is recomputed on every bind, so context sets changed since the last bind
            // take effect here.
            mode = computeMode();

            switch (mode) {
                case CONTEXT_ALWAYS: {
                    setBooleanValue(true);
                    break;
                }
                case CONTEXT_NEVER: {
                    setBooleanValue(false);
                    break;
                }
                case CONTEXT_TRACKED: {
                    if (listener == null) {
                        listener = new ContextRequirementListener();
                    }
                    // When only one set is filled, the tracker watches that set; applyResult later
                    // negates the match for a prohibited-only set.
                    if (isEmptyContexts(allowedContexts)
                            || isEmptyContexts(prohibitedContexts)) {
                        if (!isEmptyContexts(allowedContexts)) {
                            contextTracker = trackerFactory.getTracker(allowedContexts, elementList);
                        } else if (!isEmptyContexts(prohibitedContexts)) {
                            contextTracker = trackerFactory.getTracker(prohibitedContexts, elementList);
                        }
                    } else {
                        // With both sets filled only the allowed set is tracked, and the
                        // prohibited set does not influence the tracked result.
                        contextTracker = trackerFactory.getTracker(allowedContexts, elementList);
                    }
                    // computeMode only returns CONTEXT_TRACKED when at least one set is non-empty,
                    // so contextTracker is assigned by this point.
                    contextTracker.add(listener);
                    // The current match is applied at once, so the state is correct before the
                    // first tracker notification arrives.
                    applyResult(contextTracker.isMatching());
                    break;
                }
            }
        }
    }

    public void unbind() {
        if (action != null) {
            // Only the mode from the last bind is consulted, so context sets changed since then do
            // not affect which tracker is detached.
            action.removeEnabledCondition(this);
            switch (mode) {
                case ContextRequirement.CONTEXT_TRACKED: {
                    if (contextTracker != null && listener != null) {
                        contextTracker.remove(listener);
                    }
                    break;
                }
            }
        }
    }

    public void setAction(StateAction action) {
        this.action = action;
        // Only a ListBackedAction replaces the context sets and element list; any other action, or
        // null, leaves the previous values in place.
        initFromAction();
    }

    public void setAllowedContexts(Set<String> contexts) {
        allowedContexts = contexts;
    }

    public void setProhibitedContexts(Set<String> contexts) {
        prohibitedContexts = contexts;
    }

    public void setElementList(SelectionListModel listener) {
        elementList = listener;
    }

    private void initFromAction() {
        if (action instanceof ListBackedAction) {
            ListBackedAction action2 = (ListBackedAction) action;
            allowedContexts = action2.getElementSet();
            prohibitedContexts = action2.getSecondaryElementSet();
            elementList = action2.getElementList();
        }
    }

    private boolean isEmptyContexts(Set<String> contexts) {
        return (contexts == null || contexts.isEmpty());
    }

    /**
     * The first allowed key that is "document" or "none" decides the mode, in the set's iteration
     * order; for example {"document", "none"} may resolve either way.
     */
    private short computeMode() {
        short result = CONTEXT_ALWAYS;
        if (isEmptyContexts(allowedContexts) && isEmptyContexts(prohibitedContexts)) {
            result = CONTEXT_ALWAYS;
        } else {
            if (!isEmptyContexts(allowedContexts)) {
                boolean match = false;
                Iterator<String> iterator = allowedContexts.iterator();
                while (iterator.hasNext()) {
                    // The flag is cleared per key, but the loop breaks as soon as it is set, so it
                    // is true afterwards only when a special key was found.
                    match = false;
                    String key = iterator.next();
                    if (key.equals(StyleTemplate.DOCUMENT_CONTEXT)) {
                        match = true;
                        result = CONTEXT_ALWAYS;
                        break;
                    } else if (key.equals("none")) {
                        match = true;
                        result = CONTEXT_NEVER;
                        break;
                    }
                }
                if (!match) {
                    result = CONTEXT_TRACKED;
                }
            } else if (!isEmptyContexts(prohibitedContexts) && prohibitedContexts.contains(StyleTemplate.DOCUMENT_CONTEXT)) {
                result = CONTEXT_NEVER;
            } else {
                result = CONTEXT_TRACKED;
            }
        }
        return result;
    }

    /**
     * Sets the output applying to the set boolean conditions.
     * If both contextual sets are set the output is directly applied.
     * If one only is set the output is either directly or negated applied.
     * If none is set nothing is performed.
     *
     * @param matching indicates applying the allowed contexts.
     */
    private void applyResult(boolean matching) {
        if (!isEmptyContexts(allowedContexts) && !isEmptyContexts(prohibitedContexts)) {
            setBooleanValue(matching);
        } else {
            if (!isEmptyContexts(allowedContexts)) {
                setBooleanValue(matching);
            } else if (!isEmptyContexts(prohibitedContexts)) {
                setBooleanValue(!matching);
            }
        }
    }

    /**
     * Receives the tracker's match changes and applies them with the same negation rules as bind.
     */
    private class ContextRequirementListener implements StyleTemplateFilter.Toggleable {
        public ContextRequirementListener() {
            super();
        }

        public void setEnabled(boolean b) {
            applyResult(b);
        }
    }
}
