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
public class TargetTextFunction extends ContentFunction {

    public static final String CLASS_NAME = TargetTextFunction.class.getName();

	/**
	 * Delegates directly to super.
	 */
	public TargetTextFunction(GroupManager groupManager) {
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
	 * Resolves the value of the target-text as id assigns that as key.
	 */
	@Override
    protected Object resolveKey(CSSValueImpl value, BoxView orBox, Box box) {
        // Only the target-text function is keyed; other content items give a null key.
        if (value != null && value.getPrimitiveType() == 32767
                && "target-text".equalsIgnoreCase(value.getStringValue())) {
            // the first parameter is the name
            String targetIdStr =
                    TargetUtils.resolveUnitValue(value.getParameter(0), orBox);
            if (targetIdStr != null && targetIdStr.length() > 0) {
                // is key
                return TargetUtils.resolveFragmentTarget(box, targetIdStr);
            }
        }
        return null;
    }

	/**
	 * Only box must be text.
	 */
	@Override
    protected boolean acceptsFormatter(GeneratedContentFormatter formatter) {
		// Restricts this group to formatters that render target-text output.
		return formatter.hasTargetText();
	}
}
