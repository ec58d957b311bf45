/*
 * Groups generated-text boxes that use target-counter or target-counters, keyed by the anchor name
 * each call references. The group is registered under its class name as identifier.
 */
package com.dallator.xml.core.view.css.crossreferences;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.GeneratedTextFormatter;
import com.dallator.xml.core.view.css.lists.BoxListManager;

public class TargetCounterBoxGroup extends AbstractTargetReferenceBoxGroup {

	public final static String TARGET_COUNTER_BOXGROUP_IDENTIFIER = TargetCounterBoxGroup.class.getName();


	public TargetCounterBoxGroup(BoxListManager parent) {
		super(parent);
	}


	protected Object getIdentifier() {
		return TARGET_COUNTER_BOXGROUP_IDENTIFIER;
	}

	/**
	 * The reference is parameter index 0, resolved through attr() if needed and then cleaned to an
	 * anchor name, e.g. target-counter("#ch2", page) keys "ch2". An empty or unresolved reference,
	 * or any other function, yields null.
	 */
	protected Object getKeyInternal(CSSValueImpl item, BoxView box, BoxViewNode agent) {
		if ((item != null) && (item.getPrimitiveType() == 32767)) {
			String funcName = item.getStringValue();
			if (("target-counters".equalsIgnoreCase(funcName)) || ("target-counter".equalsIgnoreCase(funcName))) {
				String target = CrossReferencesToolkit.getParameter(item.getParameter(0), box);
				if ((target != null) && (target.length() > 0)) {
					return CrossReferencesToolkit.getCleanTargetReference(agent, target);
				}
			}
		}
		return null;
	}


	protected boolean hasTargetReference(GeneratedTextFormatter formatter) {
		return formatter.hasTargetCounterReference();
	}

}
