/*
 * Reports screen metrics to scripts from a view root. Width and height come first from the root's
 * default bounds, then from the trim area of the laid-out first page, and otherwise are fixed at
 * 1280 by 720. The avail values use the first child's content rectangle and fall back to the full
 * size or a zero origin. acquireView switches auto update on only while it reads the layout, then
 * restores the earlier setting.
 */
package com.dallator.xml.core.javascript.objects;

import com.dallator.util.FloatTolerance;
import com.dallator.xml.core.bom.script.JsToolkit;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.page.PageBox;
import com.dallator.xml.core.view.layout.ViewRoot;

/**
 * Class Screen implementation.
 * 
 */
public class ScreenImpl {



	/** The view root for this window. */
	private final ViewRoot root;



	/**
	 * Create a new screen object.
	 * 
	 * @param root The related view root.
	 */
	public ScreenImpl(ViewRoot root) {
		this.root = root;
	}



	public int getWidth() {

		// Non-empty default bounds win over any laid-out page, so the page is consulted only when
		// they are empty.
		if (!root.getDefaultBounds().isEmpty()) {
			return pixelsToInt(root.getDefaultBounds().width);
		}

		if (isAvailable()) {
			LayoutBox view = acquireView();
			if (view != null) {
				// The first child is read as a PageBox, and its trim area supplies the width.
				return pixelsToInt(((PageBox) view).getTrimArea().width);
			}
		}

		// This fixed size is used when there is no enabled model or no valid layout.
		return 1280;
	}



	public int getHeight() {

		if (!root.getDefaultBounds().isEmpty()) {
			return pixelsToInt(root.getDefaultBounds().height);
		}

		if (isAvailable()) {
			LayoutBox view = acquireView();
			if (view != null) {
				return pixelsToInt(((PageBox) view).getTrimArea().height);
			}
		}

		return 720;
	}



	public int getLeft() {
		return 0;
	}



	public int getTop() {
		return 0;
	}



	public int getAvailWidth() {

		// Unlike getWidth, this ignores the default bounds and measures the first child's content
		// rectangle.
		if (isAvailable()) {
			LayoutBox view = acquireView();
			if (view != null) {
				return pixelsToInt(view.getContentRectangle().width);
			}
		}

		return getWidth();
	}



	public int getAvailHeight() {

		if (isAvailable()) {
			LayoutBox view = acquireView();
			if (view != null) {
				return pixelsToInt(view.getContentRectangle().height);
			}
		}

		return getHeight();
	}



	public int getAvailLeft() {

		if (isAvailable()) {
			LayoutBox view = acquireView();
			if (view != null) {
				return pixelsToInt(view.getContentRectangle().x);
			}
		}

		return getLeft();
	}



	public int getAvailTop() {

		if (isAvailable()) {
			LayoutBox view = acquireView();
			if (view != null) {
				return pixelsToInt(view.getContentRectangle().y);
			}
		}

		return getTop();
	}



	public int getColorDepth() {
		return 24;
	}



	public int getPixelDepth() {
		return getColorDepth();
	}



	private int pixelsToInt(float px) {
		// Every metric passes through the root's pixel conversion before rounding, so all values
		// share one scale.
		return FloatTolerance.roundToInt(root.toPixels(px));
	}



	/**
	 * Gets the first child view of the root with auto update enabled.
	 * 
	 * @return The root view, or null if the layout is not valid.
	 */
	private LayoutBox acquireView() {

		// The previous auto-update state is kept so that the finally block restores it even when
		// this method returns early.
		boolean autoUpdate = JsToolkit.setViewRootAutoUpdate(true, root);
		try {

			if (!root.isLayoutValid()) {
				return null;
			}
			return root.getFirstChild();

		} finally {
			JsToolkit.setViewRootAutoUpdate(autoUpdate, root);
		}
	}



	private boolean isAvailable() {
		return root != null && root.getModel() != null && root.isEnabled();
	}

}
