package com.dallator.xml.core.view.css.targets;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.floating.GeneratedContentFormatter;
import com.dallator.xml.core.view.css.groups.GroupManager;
import com.dallator.xml.core.view.css.groups.MappedGroup;

import org.w3c.dom.css.CSSValue;

/**
 * Content using target functions are keys. This class handles this checking and
 * extraction.
 */
abstract class ContentFunction extends MappedGroup {

	/**
	 * Stores the manager for later reference.
	 */
	public ContentFunction(GroupManager groupManager) {
		super(groupManager);
	}

	/**
	 * Only text is accepted.
	 */
	@Override
    public boolean matches(Box box) {
        // Only generated text whose formatter carries the relevant function is grouped; any other
        // box yields no keys.
        return !box.isFormatterNull() && box.isContentText()
                && (box.isGeneratedContent() && box.isContentGeneratedText())
                && acceptsFormatter((GeneratedContentFormatter) box
                        .getFormatter());
    }

	/**
	 * The content as target function is used as key representation.
	 */
	@Override
    public Object[] getKeys(BoxView box) {
        // Passed box might be an anonymous box. Use the original box needed
        // for content function resolution
        BoxView originalBox = (BoxView) box.getNonAnonymousBox();
        if (originalBox != null) {
            CSSValueImpl value = originalBox.getCSSValue("content");
            if (value != null) {
                // If the content value is neither a single value nor a list, keys stays null and
                // the box is not keyed.
                Object[] keys = null;
                // Single value
                if (value.getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE) {
                    keys = new Object[1];
                    // The key is resolved against the original box, while the fragment URL is
                    // resolved from the passed box.
                    keys[0] = resolveKey(value, originalBox, box);
                }
                // Multiple Values
                if (value.getCssValueType() == CSSValue.CSS_VALUE_LIST) {
                    int length = value.getLength();
                    keys = new Object[length];
                    for (int i = 0; i < length; i++) {
                        // Each list item gives one key slot; items that are not target functions
                        // leave a null entry.
                        keys[i] = resolveKey((CSSValueImpl) value.item(i),
                                originalBox, box);
                    }
                }
                return keys;
            }
        }
        return null;
    }

	/**
	 * Resolves the content function and assigns the expression to be used as
	 * key.
	 */
	protected abstract Object resolveKey(CSSValueImpl value,
			BoxView box, Box target);

	/**
	 * Selects the formatter by providing a checking method.
	 */
	protected abstract boolean acceptsFormatter(GeneratedContentFormatter formatter);
}
