package com.dallator.util.awt;

import com.dallator.util.ObserverList;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

import javax.swing.SwingConstants;

/**
 * Pageable for printing lower material.
 * <p>
 * Can be used to scale a document up or down according to its actual size and
 * its paper.<br>
 * Also some horizontal and vertical alignment options can be set.<br>
 * Register as a page listener in order to be notified when a new page has been
 * printed.
 */
public class ScalingPageable implements Pageable {
	/**
	 * Constant for no scaling.
	 */
	public static final int NO_SCALE = 0;

	/**
	 * Constant for shrinking to the paper's size if necessary.
	 */
	public static final int SHRINK_TO_PAGE = 1;

	/**
	 * Constant for scaling to paper's size.
	 */
	public static final int FIT_TO_PAGE = 2;

	/**
	 * Constant for stretching to paper's size.
	 */
	public static final int STRETCH_TO_PAGE = 3;

	/**
	 * Only the four mode constants have an effect; any other value leaves the page unscaled, since
	 * computeTransform then never sets fit.
	 */
	private int scaleMode = SHRINK_TO_PAGE;
	private int horizontalAlignment = SwingConstants.CENTER;
	private int verticalAlignment = SwingConstants.CENTER;
	/**
	 * Highest page index announced so far. It starts below the first index 0, only grows and is
	 * never reset, so each index is reported at most once per instance.
	 */
	private int lastPrintedPage = -1;

	private Pageable pageable;
	private Paper paper;
	private Printable printable;

	private ObserverList listeners = new ObserverList();

	/**
	 * Creates empty scaling pageable.
	 */
	public ScalingPageable() {
	}

	/**
	 * Creates scaling pageable on the specified pageable.
	 * 
	 * @param pageable to scale.
	 */
	public ScalingPageable(Pageable pageable) {
		setPageable(pageable);
	}

	/**
	 * Creates scaling pageable on the specified pageable to the specified
	 * paper's size.
	 * 
	 * @param pageable to scale.
	 * @param paper to fit.
	 */
	public ScalingPageable(Pageable pageable, Paper paper) {
		setPageable(pageable);
		setPaper(paper);
	}

	/**
	 * Sets the pageable this scaling pageable wraps.
	 * 
	 * @param pageable the wrapped pageable.
	 */
	public void setPageable(Pageable pageable) {
		this.pageable = pageable;
	}

	/**
	 * Returns the pageable this scaling pageable wraps.
	 * 
	 * @return the wrapped pageable.
	 */
	public final Pageable getPageable() {
		return pageable;
	}

	/**
	 * Sets the paper this scaling pageable should fit to.
	 * 
	 * @param paper to fit.
	 */
	public void setPaper(Paper paper) {
		this.paper = paper;
	}

	/**
	 * Returns the paper this scaling pageable should fit to.
	 * 
	 * @return paper to fit.
	 */
	public final Paper getPaper() {
		return paper;
	}

	/**
	 * Returns the currently set horizontal alignment.
	 * 
	 * @return the horizontal alignment.
	 */
	public final int getHorizontalAlignment() {
		return horizontalAlignment;
	}

	/**
	 * Sets the horizontal alignment for scaling.<br>
	 * Defaults to SwingConstants.CENTER.
	 * 
	 * @param horizontalAlignment the horizontal alignment.
	 * @see SwingConstants
	 */
	public void setHorizontalAlignment(int horizontalAlignment) {
		this.horizontalAlignment = horizontalAlignment;
	}

	/**
	 * Sets the scale mode.<br>
	 * Defaults to SHRINK_TO_PAGE.
	 * 
	 * @param scaleMode the mode when to scale.
	 * @see #NO_SCALE
	 * @see #SHRINK_TO_PAGE
	 * @see #FIT_TO_PAGE
	 * @see #STRETCH_TO_PAGE
	 */
	public void setScaleMode(int scaleMode) {
		this.scaleMode = scaleMode;
	}

	/**
	 * Returns the currently set scale mode.
	 * 
	 * @return the scale mode.
	 * @see #NO_SCALE
	 * @see #SHRINK_TO_PAGE
	 * @see #FIT_TO_PAGE
	 * @see #STRETCH_TO_PAGE
	 */
	public int getScaleMode() {
		return scaleMode;
	}

	/**
	 * Returns the currently set vertical alignment.
	 * 
	 * @return the vertical alignment.
	 */
	public final int getVerticalAlignment() {
		return verticalAlignment;
	}

	/**
	 * Sets the vertical alignment for scaling.<br>
	 * Defaults to SwingConstants.CENTER.
	 * 
	 * @param verticalAlignment the vertical alignment.
	 * @see SwingConstants
	 */
	public void setVerticalAlignment(int verticalAlignment) {
		this.verticalAlignment = verticalAlignment;
	}

	// -------------------------------------->
	// Implements Pageable
	// -------------------------------------->

	/**
	 * {@inheritDoc}
	 * 
	 * @see Pageable#getNumberOfPages()
	 */
	public final int getNumberOfPages() {
		// Without a wrapped pageable there are no pages.
		if (pageable != null)
			return pageable.getNumberOfPages();
		return 0;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see Pageable#getPageFormat(int)
	 */
	public final PageFormat getPageFormat(int pageIndex)
			throws IndexOutOfBoundsException {
		// Only the paper is replaced; the orientation is taken from the wrapped page. Without a
		// paper the wrapped page's own format is used.
		if (paper != null) {
			PageFormat pageFormat = new PageFormat();
			pageFormat.setPaper(paper);
			pageFormat.setOrientation(pageable.getPageFormat(pageIndex)
					.getOrientation());
			return pageFormat;
		}
		return pageable.getPageFormat(pageIndex); // No paper
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see Pageable#getPrintable(int)
	 */
	public final Printable getPrintable(int pageIndex)
			throws IndexOutOfBoundsException {
		// One printable serves every page; the index passed to its print method selects the
		// wrapped page.
		if (printable == null)
			printable = new ScaledPrintable();
		return printable;
	}

	/**
	 * Adds a page listener to this instance.<br>
	 * Listeners are notified after a new page has finished printing.
	 * 
	 * @param listener the page listener.
	 */
	public void addPageListener(PageListener listener) {
		listeners.add(listener);
	}

	/**
	 * Removes a page listener from this instance.
	 * 
	 * @param listener the page listener.
	 */
	public void removePageListener(PageListener listener) {
		listeners.remove(listener);
	}

	// -------------------------------------->

	private void notifyPageListeners() {
		// The page count is read when the event is sent, so it reflects the wrapped pageable at
		// that moment.
		PageEvent e = new PageEvent(lastPrintedPage, getNumberOfPages());
		listeners.dispatchEvent(e, new PageEventHandler());
	}

	// -------------------------------------->

	/**
	 * Listener that is notified when a new page has been printed.
	 */
	public interface PageListener {
		/**
		 * Signals that a new page has been successfully printed.
		 * 
		 * @param e encapsulates the currently printed page index and the total
		 *        number of pages to print.
		 */
		public void pageChanged(PageEvent e);
	}

	private class PageEventHandler implements ObserverList.EventHandler {
		public void handleEvent(Object listener, Object event) {
			((PageListener) listener).pageChanged((PageEvent) event);
		}
	}

	// -------------------------------------->

	/**
	 * Event that signals the currently printed page.
	 */
	public class PageEvent {
		private int pageIndex;
		private int pageCount;

		/**
		 * Initializes the page event with the given page index and count.
		 * 
		 * @param pageIndex the currently printed page index.
		 * @param pageCount the total number of pages to print.
		 */
		public PageEvent(int pageIndex, int pageCount) {
			this.pageIndex = pageIndex;
			this.pageCount = pageCount;
		}

		/**
		 * Returns the index of the printed page.
		 * 
		 * @return the page index.
		 */
		public int getPageIndex() {
			return pageIndex;
		}

		/**
		 * Returns the total number of pages to print.
		 * 
		 * @return the page count.
		 */
		public int getPageCount() {
			return pageCount;
		}
	}

	// -------------------------------------->

	final class ScaledPrintable implements Printable {

		public int print(Graphics g, PageFormat pageFormat, int pageIndex)
				throws PrinterException {
			// Works on a copy so the scaling transform does not stay on the caller's graphics.
			Graphics2D g2d = (Graphics2D) g.create();
			try {
				PageFormat originalPageFormat = ScalingPageable.this.pageable
						.getPageFormat(pageIndex);
				// The wrapped printable receives the paper-based format. The transform maps the
				// original page size onto that format's imageable area.
				PageFormat newPageFormat = getPageFormat(pageIndex);
				g2d.transform(computeTransform(originalPageFormat,
						newPageFormat));
				return ScalingPageable.this.pageable.getPrintable(pageIndex)
						.print(g2d, newPageFormat, pageIndex);
			} finally {
				g2d.dispose();
				// This runs in finally, so listeners also hear of a page whose printing threw or
				// returned NO_SUCH_PAGE. The print system may call print several times for one
				// page; this check keeps it to one notification per index.
				if (pageIndex > lastPrintedPage) {
					lastPrintedPage = pageIndex;
					notifyPageListeners();
				}
			}
		}

		private AffineTransform computeTransform(PageFormat original,
				PageFormat target) {
			// The target size is the imageable area, while the original size is the full page
			// including its margins.
			double targetWidth = target.getImageableWidth();
			double targetHeight = target.getImageableHeight();
			double originalWidth = original.getWidth();
			double originalHeight = original.getHeight();
			boolean fit = false;

			switch (scaleMode) {
			// Shrinks only when the page overflows the imageable area in either dimension.
			case SHRINK_TO_PAGE:
				fit = originalWidth > targetWidth || originalHeight > targetHeight;
				break;
			// Scales both up and down.
			case STRETCH_TO_PAGE:
				fit = true;
				break;
			// Enlarges only when the page is smaller in both dimensions; it never shrinks a page.
			case FIT_TO_PAGE:
				fit = originalWidth < targetWidth && originalHeight < targetHeight;
				break;
			case NO_SCALE:
				fit = false;
				break;
			}
			double xScale = fit ? targetWidth / originalWidth : 1.0d;
			double yScale = fit ? targetHeight / originalHeight : 1.0d;
			// One factor for both axes keeps the aspect ratio, and the tighter axis wins. Example:
			// 612x792 into 468x648 gives 0.765 and 0.818, so 0.765 is used.
			double scale = Math.min(xScale, yScale);
			xScale = scale;
			yScale = scale;

			double xTranslate = 0.0d;
			// An alignment without a case leaves the offset at 0 and ignores the imageable origin.
			switch (getHorizontalAlignment()) {
			case SwingConstants.LEFT:
				xTranslate = target.getImageableX();
				break;
			case SwingConstants.CENTER:
				xTranslate = target.getImageableX() + ((targetWidth - originalWidth * xScale) / 2);
				break;
			case SwingConstants.RIGHT:
				xTranslate = target.getImageableX() + targetWidth - originalWidth * xScale;
				break;
			}
			double yTranslate = 0.0d;
			switch (getVerticalAlignment()) {
			case SwingConstants.TOP:
				yTranslate = target.getImageableY();
				break;
			case SwingConstants.CENTER:
				// With the example above, y is offset by (648 - 792 * 0.765) / 2, about 21.2,
				// while x gets (468 - 612 * 0.765) / 2, about 0.
				yTranslate = target.getImageableY() + ((targetHeight - originalHeight * yScale) / 2);
				break;
			case SwingConstants.BOTTOM:
				yTranslate = target.getImageableY() + targetHeight - originalHeight * yScale;
				break;
			}
			AffineTransform transform = new AffineTransform(xScale, 0, 0,
					yScale, xTranslate, yTranslate);
			return transform;
		}
	}
}
