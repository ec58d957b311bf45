package com.dallator.xml.core.view.css.targets;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.floating.GeneratedContentFormatter;
import com.dallator.xml.core.view.css.groups.GroupManager;

/**
 * Implements the mapped group to allow finding target boxes using the
 * identifier as key.
 */
public class TargetCountersFunction extends ContentFunction {

    public static final String CLASS_NAME = TargetCountersFunction.class.getName();

	/**
	 * Delegates directly to super.
	 */
	public TargetCountersFunction(GroupManager groupManager) {
		super(groupManager);
	}

	/**
	 * Returns the unique name for this class instance.
	 */
	@Override
    protected Object getKey() {
		return CLASS_NAME;
	}

	/**
	 * Resolves the value of the target-counter or target-counters as target
	 * text and assigns that as key.
	 */
	@Override
    protected Object resolveKey(CSSValueImpl value, BoxView orBox, Box box) {
        // 32767 marks a function value here; only its name is compared below.
        if (value != null && value.getPrimitiveType() == 32767) {
            String identifier = value.getStringValue();
            if ("target-counters".equalsIgnoreCase(identifier)
                    || "target-counter".equalsIgnoreCase(identifier)) {
                // the first parameter is the name
                String targetIdStr =
                        TargetUtils
                                .resolveUnitValue(value.getParameter(0), orBox);
                // An empty or unresolved id gives a null key, so the box is never matched to an
                // anchor.
                if (targetIdStr != null && targetIdStr.length() > 0) {
                    // is key
                    return TargetUtils.resolveFragmentTarget(box, targetIdStr);
                }
            }
        }
        return null;
    }

	/**
	 * Only box must be text.
	 */
	@Override
    protected boolean acceptsFormatter(GeneratedContentFormatter formatter) {
		// Restricts this group to formatters that render target-counter output.
		return formatter.hasTargetCounter();
	}
}
