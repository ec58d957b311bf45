package com.dallator.xml.core.view.css.targets;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.groups.AnchorGroup;
import com.dallator.xml.core.view.css.groups.MappedGroup;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.css.CSSValue;

/**
 * Provides methods to delegate to template methods.
 */
public abstract class TargetHandler {

	// groups
	protected ContentFunction contentFunction = null;
	protected AnchorGroup boxGroup = null;

	// listener
	private MappedGroup.MappedGroupListener boxListener;
	private MappedGroup.MappedGroupListener functionListener;

	/**
	 * Creates the group listeners.
	 */
	public TargetHandler() {
		super();
		// The true flag marks the anchor-group listener, which dispatches to applyForward; the
		// false flag marks the content-function listener, which dispatches to applyReverse.
		boxListener = new TargetListener(true);
		functionListener = new TargetListener(false);
	}

	/**
	 * Stores the group references and attaches the listeners.
	 */
	public void attach(AnchorGroup anchorGroup, ContentFunction contentFunction) {
		// attach is expected to run once per group pair; both groups must be non-null.
		this.boxGroup = anchorGroup;
		boxGroup.addListener(boxListener);
		this.contentFunction = contentFunction;
		contentFunction.addListener(functionListener);
	}

	/**
	 * Remove group references and removes listeners.
	 */
	public void detach() {
		// clear things up
		if (boxGroup != null) {
			boxGroup.removeListener(boxListener);
			boxGroup = null;
		}
		if (contentFunction != null) {
			contentFunction.removeListener(functionListener);
			contentFunction = null;
		}
	}

	/**
	 * Returns all boxes that are keyed by content functions using the given
	 * keys.
	 */
	protected Set<BoxView> collectBoxes(Object[] keys) {
		Set<BoxView> set = new HashSet<BoxView>();
		// keys must not be null; a null entry is passed on to getBoxes as it is.
		for (int i = 0; i < keys.length; i++) {
			Collection boxes = contentFunction.getBoxes(keys[i]);
			if (boxes != null && !boxes.isEmpty()) {
				set.addAll(boxes);
			}
		}
		// Returns null rather than an empty set, and callers test for null.
		if (set.isEmpty()) {
			return null;
		}
		return set;
	}

	/**
	 * Returns the names (or ids) of the targets as given by the content
	 * property.
	 */
	protected String[] getTargetNames(Box target) {
		BoxView originalBox = (BoxView) target.getNonAnonymousBox();
		// Assumes the box has a content value; a missing value throws here.
		CSSValueImpl value = originalBox.getCSSValue("content");
		if (value.getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE) {
			String[] result = new String[1];
			result[0] = resolveTargetName(value, originalBox);
			return result;
		}
		if (value.getCssValueType() == CSSValue.CSS_VALUE_LIST) {
			int length = value.getLength();
			String[] result = new String[length];
			for (int i = 0; i < length; i++) {
				result[i] = resolveTargetName((CSSValueImpl) value.item(i), originalBox);
			}
			return result;
		}
		// Callers index the result without a null check, so only single or list content values are
		// supported.
		return null;
	}

	/**
	 * Implemented by sub class to handle changes of the anchor group.
	 */
	protected abstract void applyForward(Box box, Object[] keys, boolean addBox);

	/**
	 * Implemented by sub class to handle changes of the content function group.
	 */
	protected abstract void applyReverse(Box box, Object[] keys, boolean addBox);

	/**
	 * Resolves the name (or id) of a content property.
	 */
	protected String resolveTargetName(CSSValueImpl value, BoxView box) {
		if (value.getPrimitiveType() == 32767 && isTargetFunction(value.getStringValue())) {
			// the second parameter is the name
			return TargetUtils.resolveUnitValue(value.getParameter(1), box);
		} else {
			return null;
		}
	}

	/**
	 * Checks if the given content item is one of the relevant functions.
	 */
	protected abstract boolean isTargetFunction(String functionName);

    private class TargetListener implements MappedGroup.MappedGroupListener {

        private boolean forward = false;

        public TargetListener(boolean forward) {
            this.forward = forward;
        }

		/**
		 * Takes an event from either the box group of the function group and
		 * delegates the details to template methods.
		 */
		@Override
		public void onEvent(MappedGroup.MappedGroupEvent event) {
			MappedGroup group = event.getSource();
			boolean grouped = false;
			// Get affected box
			if (forward) {
				// Each listener reacts only to events from its own group, even if it is registered
				// elsewhere.
				grouped = boxGroup.equals(group);
			} else {
				grouped = contentFunction.equals(group);
			}
			if (grouped) {
				Box box = event.getBox();
				Object[] keys = event.getKeys();
				boolean addBox = event.isAdd();
				if (forward) {
					applyForward(box, keys, addBox);
				} else {
					applyReverse(box, keys, addBox);
				}
			}
		}
	}

}
