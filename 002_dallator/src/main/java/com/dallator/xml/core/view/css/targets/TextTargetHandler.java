package com.dallator.xml.core.view.css.targets;

import com.dallator.xml.core.view.css.Box;

import java.util.Collection;

/**
 * Provides all methods specific to the {@code target-text} function.
 */
public class TextTargetHandler extends TargetHandler {

	private TargetManager manager;

	/**
	 * Stores the target manager for later access to maps and updates.
	 */
	public TextTargetHandler(TargetManager manager) {
		super();
		this.manager = manager;
	}

	/**
	 * For each single content value a set of target boxes is determined and
	 * stored in the target map key by the source.
	 */
	@Override
    protected void applyForward(Box box, Object[] keys, boolean addBox) {
        // get targets
        Collection targets = contentFunction.collectBoxes(keys);
        if (targets != null) {
            // process targets
            for (Box target : (Collection<Box>) targets) {
                if (addBox) {
                    // store with source content box
                    manager.getTargetMap().addTarget(box, target);
                } else {
                    // registered as source
                    manager.getTargetMap().removeSources(box);
                }
            }
        }
    }

	/**
	 * We have to check for all sources and then stored the target for those.
	 */
	@Override
    protected void applyReverse(Box box, Object[] keys, boolean addBox) {
        // get sources
        Collection sources = boxGroup.collectBoxes(keys);
        if (sources != null) {
            // process targets
            for (Box source : (Collection<Box>) sources) {
                if (addBox) {
                    // store with source content box
                    manager.getTargetMap().addTarget(source, box);
                } else {
                    // registered
                    manager.getTargetMap().removeTarget(source, box);
                }
            }
        }
    }

	/**
	 * Checks for the declaration target-text.
	 */
	@Override
    protected boolean isTargetFunction(String functionName) {
		return "target-text".equalsIgnoreCase(functionName);
	}
}
