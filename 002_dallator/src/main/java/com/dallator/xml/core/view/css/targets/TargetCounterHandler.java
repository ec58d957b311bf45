package com.dallator.xml.core.view.css.targets;

import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.scope.counter.CounterManager;
import com.dallator.xml.core.view.css.scope.counter.CounterScope;

import java.util.Collection;

/**
 * Provides all methods specific to the {@code target-counter} and
 * {@code target-counters} functions.
 */
public class TargetCounterHandler extends TargetHandler {

	private CounterManager counterManager;

	/**
	 * Stores the associated counter manager. This is needed in all counter
	 * related handling.
	 */
	public TargetCounterHandler(CounterManager counterManager) {
		this.counterManager = counterManager;
	}

	/**
	 * To keep track of the counter sources all box sources (+ targets) that are
	 * added or removed are stored in the counter scope.
	 */
	@Override
    protected void applyForward(Box box, Object[] keys, boolean addBox) {
        // The anchor box was added to or removed from the anchor group; the content-function boxes
        // that reference its keys are the targets to register or clean up.
        Collection targets = contentFunction.collectBoxes(keys);
        if (targets != null) {
            for (Box target : (Collection<Box>) targets) {
                String[] targetNames = getTargetNames(target);
                for (int i = 0; i < targetNames.length; i++) {
                    if (targetNames[i] != null) {
                        // The scope is looked up from the anchor box, so the counter value comes
                        // from where the anchor sits, not from where the reference is rendered.
                        CounterScope scope = counterManager
                                .getScope(box, targetNames[i]);
                        // A counter name with no scope in effect at the anchor box is skipped.
                        if (scope != null) {
                            if (addBox) {
                                // register
                                scope.getCounterSource().addTarget(box, target);
                            } else {
                                // cleanup - only the sources should be cleaned at this point
                                scope.getCounterSource().removeSources(box);
                            }
                        }
                    }
                }
            }
        }
    }

	/**
	 * To keep track of the counter targets all box targets (+ sources) that are
	 * added or removed are stored in the counter scope.
	 */
	@Override
    protected void applyReverse(Box box, Object[] keys, boolean addBox) {
        // A content-function box changed, so this looks up the anchor boxes its keys point to;
        // those anchors are the sources.
        Collection sources = boxGroup.collectBoxes(keys);
        if (sources != null) {
            // The counter names come from the referencing box's content, so they are resolved
            // once, outside the loop over sources.
            String[] targetNames = getTargetNames(box);
            for (Box source : (Collection<Box>) sources) {
                for (int i = 0; i < targetNames.length; i++) {
                    if (targetNames[i] != null) {
                        CounterScope scope = counterManager
                                .getScope(source, targetNames[i]);
                        if (scope != null) {
                            if (addBox) {
                                // register
                                scope.getCounterSource().addTarget(source, box);
                            } else {
                                // cleanup
                                scope.getCounterSource().removeTarget(source, box);
                            }
                        }
                    }
                }
            }
        }
    }

	/**
	 * Checks for the declaration target-counter (singular) and target-counters
	 * (plural).
	 */
	@Override
    protected boolean isTargetFunction(String functionName) {
        return "target-counter".equalsIgnoreCase(functionName)
                || "target-counters".equalsIgnoreCase(functionName);
    }
}
