/*
 * Style range tied to one document view and built from that view's changes manager.
 */
package com.dallator.edf.changes;

import com.dallator.editor.XMLDocumentView;
import com.dallator.xml.core.view.changes.CoreChangeListStyleRange;

public final class ChangeListStyleRange extends CoreChangeListStyleRange {
	private XMLDocumentView component;

	public ChangeListStyleRange(XMLDocumentView _component) {
		super(_component.getViewRoot().getCSSRenderer().getChangesManager());
		component = _component;
	}

	public final XMLDocumentView getComponent() {
		return component;
	}

	@Override
	protected final void invalidateStyleRange() {
		// Only the first invalidation while the range is valid asks the view to revalidate and
		// repaint. Later calls do nothing until valid is set again.
		if (valid) {
			valid = false;
			if (component != null) {
				component.revalidate();
				component.repaint();
			}
		}
	}
}
