/*
 * Groups generated-text boxes that hold a target reference and keys each one by the target names
 * read from its "content" value. Subclasses decide which functions count and how a key is
 * extracted.
 */
package com.dallator.xml.core.view.css.crossreferences;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.Formatter;
import com.dallator.xml.core.view.css.GeneratedTextFormatter;
import com.dallator.xml.core.view.css.lists.AbstractMapBoxGroup;
import com.dallator.xml.core.view.css.lists.BoxListManager;

public abstract class AbstractTargetReferenceBoxGroup extends AbstractMapBoxGroup {

	public AbstractTargetReferenceBoxGroup(BoxListManager parent) {
		super(parent);
	}


	/**
	 * A box belongs only if it has a text formatter, is generated content, and the subclass finds
	 * its kind of reference there. The cast to GeneratedTextFormatter is reached only after
	 * isTextFormatter is true.
	 */
	public boolean isMember(BoxViewNode box) {
		Formatter formatter = box.getFormatter();
		return ((formatter != null) && formatter.isTextFormatter() && box.isGeneratedContent() && hasTargetReference((GeneratedTextFormatter)formatter));
	}


	/**
	 * Yields one key per content value, in order, and entries may be null. Returns null when there
	 * is no non-anonymous box or it has no content. Both the real box and the original box go to
	 * getKeyInternal.
	 */
	public Object[] getKeys(BoxView box) {
		BoxView realBox = (BoxView)box.getNonAnonymousBox();
		Object[] result = null;
		if (realBox != null) {
			CSSValueImpl content = (CSSValueImpl)realBox.getCSSValue("content");
			if (content != null) {
				// 1: primitive value, 2: value list
				if (content.getCssValueType() == 1) {
					result = new Object[]{getKeyInternal(content, realBox, box)};
				}
				if (content.getCssValueType() == 2) {
					int num = content.getLength();
					result = new Object[num];
					for (int i=0; i<num; i++) {
						result[i] = getKeyInternal((CSSValueImpl)content.item(i), realBox, box);
					}
				}
			}
		}
		return result;
	}


	protected abstract Object getKeyInternal(CSSValueImpl item, BoxView box, BoxViewNode agent);
	protected abstract boolean hasTargetReference(GeneratedTextFormatter formatter);


}
