/*
 * Groups generated-text boxes whose content uses target-text, keyed by the anchor name each call
 * references. The group is registered under its class name as identifier.
 */
package com.dallator.xml.core.view.css.crossreferences;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.GeneratedTextFormatter;
import com.dallator.xml.core.view.css.lists.BoxListManager;

public class TargetTextBoxGroup extends AbstractTargetReferenceBoxGroup {

	public final static String TARGET_TEXT_BOXGROUP_IDENTIFIER = TargetTextBoxGroup.class.getName();


	public TargetTextBoxGroup(BoxListManager parent) {
		super(parent);
	}


	protected Object getIdentifier() {
		return TARGET_TEXT_BOXGROUP_IDENTIFIER;
	}

	/**
	 * Only target-text values of primitive type 32767 give a key. Parameter index 0, after attr()
	 * resolution, is cleaned to an anchor name; an empty or unresolved reference yields null.
	 */
	protected Object getKeyInternal(CSSValueImpl item, BoxView box, BoxViewNode agent) {
		if ((item != null) && (item.getPrimitiveType() == 32767) && ("target-text".equalsIgnoreCase(item.getStringValue()))) {
			String target = CrossReferencesToolkit.getParameter(item.getParameter(0), box);
			if ((target != null) && (target.length() > 0)) {
				return CrossReferencesToolkit.getCleanTargetReference(agent, target);
			}
		}
		return null;
	}


	/**
	 * Membership follows the formatter's own target-text flag.
	 */
	protected boolean hasTargetReference(GeneratedTextFormatter formatter) {
		return formatter.hasTargetTextReference();
	}

}
