/*
 * Collects boxes that host an inner view root, either through an InnerXHTMLFormatter or a
 * ReplacedElementObjectFormatter whose replaced element is an InnerXHTMLReplacedElement. It
 * registers with the manager under its class name and forwards paint listener registration from
 * the outer view to every inner view root currently in the group.
 */
package com.dallator.xml.core.view.css.lists;

import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.Formatter;
import com.dallator.xml.core.view.css.PaintListener;
import com.dallator.xml.core.view.css.ReplacedElementObjectFormatter;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.formatters.InnerXHTMLFormatter;
import com.dallator.xml.replacedElements.InnerXHTMLReplacedElement;

import java.util.Collection;
import java.util.Iterator;

public final class InnerViewRootBoxGroup extends AbstractCollectionBoxGroup {

	public static final String INNER_VIEWROOT_BOX_GROUP_IDENTIFIER = InnerViewRootBoxGroup.class.getName();

	public InnerViewRootBoxGroup(BoxListManager boxListManager) {
		super(boxListManager, INNER_VIEWROOT_BOX_GROUP_IDENTIFIER);
	}

	/**
	 * A box without a formatter is never a member.
	 */
	public boolean isMember(BoxViewNode box) {
		Formatter f = box.getFormatter();

		if (f == null)
			return false;

		if (f instanceof InnerXHTMLFormatter)
			return true;

		if (f instanceof ReplacedElementObjectFormatter) {
			ReplacedElementObjectFormatter reof = (ReplacedElementObjectFormatter) f;
			return reof.getReplacedElement() instanceof InnerXHTMLReplacedElement;
		}

		return false;
	}

	/**
	 * Expects the box's formatter to be a ReplacedElementObjectFormatter holding an
	 * InnerXHTMLReplacedElement; the casts fail otherwise.
	 */
	private static final ViewRoot getInnerViewRoot2(BoxView box) {
		ReplacedElementObjectFormatter rof = (ReplacedElementObjectFormatter) box.getFormatter();
		InnerXHTMLReplacedElement ire = (InnerXHTMLReplacedElement) rof.getReplacedElement();
		return ire.getInnerViewRoot();
	}

	/**
	 * Only boxes already in the group get the listener; boxes that join later do not. A box whose
	 * inner view root is still null is skipped.
	 */
	public void addPaintListener(PaintListener listener) {
		Collection boxes = getBoxGroupCollection();
		if (boxes != null && !boxes.isEmpty()) {
			for (Iterator it = boxes.iterator(); it.hasNext();) {
				BoxView box = (BoxView) it.next();
				ViewRoot innerViewRoot = getInnerViewRoot2(box);
				if (innerViewRoot != null) {
					innerViewRoot.addPaintListener(listener);
				}
			}
		}

	}

	/**
	 * Mirrors addPaintListener over the boxes currently in the group.
	 */
	public void removePaintListener(PaintListener listener) {
		Collection boxes = getBoxGroupCollection();
		if (boxes != null && !boxes.isEmpty()) {
			for (Iterator it = boxes.iterator(); it.hasNext();) {
				BoxView box = (BoxView) it.next();
				ViewRoot innerViewRoot = getInnerViewRoot2(box);
				if (innerViewRoot != null) {
					innerViewRoot.removePaintListener(listener);
				}
			}
		}
	}
}
