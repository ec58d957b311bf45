/*
 * Collects boxes whose replaced element is an InnerXHTMLReplacedElement, registering with the
 * GroupManager under NAME. paint and unpaint walk those boxes and pass the painter on to each
 * embedded ViewRoot's tree painter. Both apply the same filter: boxes with no inner root are
 * skipped, and when bookmarksOnly is set, boxes whose element has bookmarks disabled are skipped
 * too.
 */
package com.dallator.xml.core.view.css.groups;

import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.paint.BoxPainter2;
import com.dallator.xml.replacedElements.InnerXHTMLReplacedElement;

import java.util.Collection;
import java.util.Iterator;

public final class InnerViewGroup extends AbstractGroup {

	public static final String NAME = InnerViewGroup.class.getName();
	
	/**
	 * Defaults to false, so every member box is handled until setBookmarksOnly(true) is called.
	 */
	private boolean bookmarksOnly = false;
	
	
	public InnerViewGroup(GroupManager owner) {
		super(owner, NAME);
	}

	
	@Override
	public boolean matches(Box box) {
		// isReplacedElement is tested first; the instanceof check is what lets the helpers below
		// cast without checking.
		return ((BoxView) box).isReplacedElement() && ((BoxView) box).getReplacedElement() instanceof InnerXHTMLReplacedElement;
	}

	
	private static final ViewRoot getInnerRoot(BoxView box) {
		// Only valid for boxes that passed matches.
		return ((InnerXHTMLReplacedElement) box.getReplacedElement()).getInnerViewRoot();
	}

	
	private static final boolean isBookmarkEnabled(BoxView box) {
		return ((InnerXHTMLReplacedElement) box.getReplacedElement()).isBookmarksEnabled();
	}

	
	public void paint(BoxPainter2 painter) {
		Collection boxes = getBoxes();
		// The inherited collection is created lazily on the first add, so it can still be null;
		// the emptiness check lets the do-while call next() without checking first.
		if (boxes != null && !boxes.isEmpty()) {
			Iterator iterator = boxes.iterator();
			BoxView boxView;
			ViewRoot innerRoot;
			do {
				boxView = (BoxView) iterator.next();
				innerRoot = getInnerRoot(boxView);
				// Example: with bookmarksOnly true, a box whose element reports bookmarks disabled
				// is skipped even though it has an inner root.
				if (innerRoot != null && (!bookmarksOnly || isBookmarkEnabled(boxView))) {
					innerRoot.getTreePainter().paint(painter);
				}
			} while (iterator.hasNext());
		}
	}
	
	
	public void unpaint(BoxPainter2 painter) {
		Collection boxes = getBoxes();
		if (boxes != null && !boxes.isEmpty()) {
			Iterator iterator = boxes.iterator();
			BoxView boxView;
			ViewRoot innerRoot;
			do {
				boxView = (BoxView) iterator.next();
				innerRoot = getInnerRoot(boxView);
				if (innerRoot != null && (!bookmarksOnly || isBookmarkEnabled(boxView))) {
					innerRoot.getTreePainter().unpaint(painter);
				}
			} while (iterator.hasNext());
		}
	}
	
	
	/**
	 * Sets whether only those InnerViewBoxes with enabled bookmarks shall be painted/unpainted.
	 * @param bookmarksOnly <tt>true</tt> to handle only those InnerViewBoxes with enabled bookmarks, 
	 * <tt>false</tt> to handle all InnerViewBoxes. 
	 */
	public void setBookmarksOnly(boolean bookmarksOnly) {
		this.bookmarksOnly = bookmarksOnly;
	}
	
}
