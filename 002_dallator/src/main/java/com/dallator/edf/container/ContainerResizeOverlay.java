/*
 * Draws a dashed black-and-white outline around a container box view, and adds two narrow
 * interactive handles on the left and right edges of the box's content area when the view is
 * enabled, editable and container editors are turned on. On mouse press a handle closes the
 * current undoable edit under the name "Container Resize" and records the box's margins and the
 * unzoomed pointer position. On release it turns the horizontal distance from that press point
 * into a new pixel value for the node's margin-left or margin-right inline style, clears its
 * width, and rewrites the other margin from its recorded value. The resize runs with view
 * auto-update suspended. The outline is painted only while the document view is editable, enabled
 * and showing the container grid.
 */
package com.dallator.edf.container;

import com.dallator.editor.BoxHighlighter;
import com.dallator.editor.InputHandler;
import com.dallator.editor.InteractiveRegion;
import com.dallator.editor.XMLDocumentView;
import com.dallator.util.dom.DomUtil;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.dom.undo.DocumentState;
import com.dallator.xml.core.model.dom.undo.UndoableEditManager;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;

import org.w3c.dom.Node;

/**
 * Overlay that outlines a container box and provides handles for resizing its horizontal margins.
 */
public class ContainerResizeOverlay extends BoxHighlighter{


	/**
	 * Both strokes use the same 4-on, 4-off dash; the white one starts with a phase of 4, so its
	 * dashes fall in the black one's gaps. Drawn one after the other, they give alternating
	 * 4-pixel black and white dashes that stay visible on any background.
	 */
	private static final BasicStroke blackStroke	= new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 1, new float[]{4},  0);
	private static final BasicStroke whiteStroke	= new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 1, new float[]{4},  4);
	/**
	 * Width in view pixels of each resize handle region.
	 */
	private static final int handleWidth = 10;

	/**
	 * The superclass takes the box first and the input handler second, the reverse of this
	 * constructor's parameter order.
	 */
	public ContainerResizeOverlay(InputHandler inputHandler, BoxView box) {
		super(box, inputHandler);
		setShowBorder(true);
	}

	@Override
	public void onInstall() {
		// The handles are built here from the content bounds read at install time. In the code
		// shown, nothing else calls addResizeHandles.
		super.onInstall();
		addResizeHandles();
	}

	@Override
	public void onUninstall() {
		super.onUninstall();
	}

	@Override
	public void dispose() {
		super.dispose();
	}

	@Override
	public void paint(Graphics2D graphics) {
		XMLDocumentView editor = getDocumentView();
		// Every condition must hold for anything to be painted, including the border drawn by
		// paintBorder. A null view paints nothing.
		if (editor!=null && editor.isEditable() && editor.isEnabled() && editor.getShowContainerGrid()) {
			super.paint(graphics);
		}
	}

	@Override
	protected void paintBorder(Graphics2D graphics, Rectangle overlayBounds) {
		// The 0.5 offset centres each 1-pixel line on a pixel instead of on the seam between two
		// pixels. The minus 1 keeps the right and bottom edges inside the bounds. Example: x=10,
		// width=20 gives cx=10.5 and cx2=29.5, so the left and right lines cover pixel columns 10
		// and 29.
		float cx = 0.5f + overlayBounds.x;
		float cy = 0.5f + overlayBounds.y;
		float cx2 = cx + overlayBounds.width - 1;
		float cy2 = cy + overlayBounds.height - 1;

		// Each edge is drawn as its own segment, so the dash pattern restarts at the start point
		// of every edge.
		Line2D.Float top = new Line2D.Float(cx, cy, cx2, cy);
		Line2D.Float bottom = new Line2D.Float(cx, cy2, cx2, cy2);
		Line2D.Float left = new Line2D.Float(cx, cy, cx, cy2);
		Line2D.Float right = new Line2D.Float(cx2, cy, cx2, cy2);

		drawOutline(graphics, top);
		drawOutline(graphics, bottom);
		drawOutline(graphics, left);
		drawOutline(graphics, right);
	}

	/**
	 * Black dashes are drawn first, then white dashes over the gaps with the phase-shifted stroke.
	 */
	private void drawOutline(Graphics2D graphics, Shape shape) {
		graphics.setStroke(blackStroke);
		graphics.setColor(Color.black);
		graphics.draw(shape);
		graphics.setStroke(whiteStroke);
		graphics.setColor(Color.white);
		graphics.draw(shape);
	}

	private void addResizeHandles() {
		// Existing child overlays are cleared before the new pair of handles is added.
		clearOverlays();
		// Unlike paint, this does not null-check the document view. Handles are added only when
		// the view is enabled and editable and the container toolkit has editors enabled.
		if ((getDocumentView().isEnabled()) && (getDocumentView().isEditable()) && (getDocumentView().getEditorKit().getContainerToolkit().getEditorsEnabled())) {
			Rectangle bounds = getBox().getContentBounds();
			// The left handle sits wholly outside the content, on the handleWidth pixels before
			// bounds.x. The right handle starts on the last content column and reaches outward.
			// Example: x=100, width=200 gives a left handle over 90..99 and a right handle over
			// 299..308.
			LeftResizeHandle leftHandle = 	new LeftResizeHandle(  getInputHandler(), bounds.x                 - handleWidth, bounds.y, handleWidth,bounds.height, getBox(), Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
			RightResizeHandle rightHandle = new RightResizeHandle( getInputHandler(), bounds.x + bounds.width- 1,            bounds.y, handleWidth,bounds.height, getBox(), Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
			addOverlay(leftHandle);
			addOverlay(rightHandle);
		}
	}



	//------------------------------------------------------------------------------------------------
	// Private Helpers
	//------------------------------------------------------------------------------------------------

	private String toPixelLength(int length, int threshold) {
		// Lengths at or below the threshold become 0, and any negative result is clamped to 0.
		// With a threshold of 0, 12 gives "12px", while 0 and -5 both give "0px".
		if (length<=threshold) length = 0;
		return "" + Math.max(length, 0) + "px";
	}


    /**
     * Closes the open undoable edit and gives it this name for its presentation, undo and redo
     * labels. Returns the manager's current document state, which a handle later compares against.
     * Returns null if the view, the document or the undo manager is missing.
     */
    private DocumentState endNamedEdit(String name) {
        XMLDocumentView editor = getDocumentView();
        if (editor!=null) {
            PSVIDocumentImplExt document = editor.getDocument();
            if (document!=null) {
                UndoableEditManager undoManager = document.getUndoableEditManager();
                if (undoManager!=null) {
                	undoManager.endUndoableEdit();
                	undoManager.setPresentationName(name);
                    undoManager.setUndoPresentationName(name);
                    undoManager.setRedoPresentationName(name);
                	return undoManager.getCurrentDocumentState();
                }
            }
        }
        return null;
    }

	/**
	 * Shared press, drag and release handling for one edge of the box. Subclasses supply only
	 * resize, which turns the pointer delta into style changes on the box's node.
	 */
	private abstract class ResizeHandle extends InteractiveRegion {
		// .................................................................................
		// Variables
		// .................................................................................

		private BoxView container=null;
		/**
		 * Taken from getNodeOrAnonymousNode once at construction. Subclass resize methods do
		 * nothing when it is null.
		 */
		private Node node=null;

		private int startX=0;
		private int startY=0;
		private int startWidth=0;
		private int startPadding=0;
		private int startHeight=0;
		/**
		 * Margin values captured on press; resize always works from these, not from the current
		 * style.
		 */
		private int marginLeft=0;
		private int marginRight=0;

		/**
		 * Document state captured on press. A later drag clears it; otherwise release compares it
		 * with the current state.
		 */
		private DocumentState undoState=null;


		// .................................................................................
		// Constructors
		// .................................................................................


		public ResizeHandle(InputHandler inputHandler, int x, int y, int width, int height, BoxView box, Cursor cursor) {
			super(inputHandler, x, y, width, height, cursor);
			this.container = box;
			this.node = container.getNodeOrAnonymousNode();
		}

		public Node getNode() {
			return node;
		}

		public int getStartX() {
			return startX;
		}
		public int getStartY() {
			return startY;
		}
		public int getStartWidth() {
			return startWidth;
		}
		public int getStartPadding() {
			return startPadding;
		}
		public int getStartHeight() {
			return startHeight;
		}
		public int getMarginLeft() {
			return marginLeft;
		}
		public int getMarginRight() {
			return marginRight;
		}


		@Override
		public void handleMousePressed(MouseEvent event) {
			// The open edit is closed before anything else, so the style changes made on release
			// do not merge into earlier edits.
			undoState = endNamedEdit("Container Resize");
			startWidth = container.getContentRectangle().width;
			startHeight = container.getContentRectangle().height;
			marginLeft = container.getMarginLeftValue();
			marginRight = container.getMarginRightValue();
			startX = event.getX();
			startY = event.getY();

			// Press coordinates are converted to unzoomed document units, overwriting the raw
			// values stored just above. This keeps deltas in the same pixels as the CSS margins.
			// Example: at zoom 2, a 40-pixel pointer move becomes a delta of 20.
			int x = Math.round(getEditor().removeZoom(event.getX()));
			int y = Math.round(getEditor().removeZoom(event.getY()));
			startX = x;
			startY = y;
	    }

		@Override
		public void handleMouseReleased(MouseEvent event) {
			// The whole resize is applied once, on release, measured from the press point.
			int x = Math.round(getEditor().removeZoom(event.getX()));
			int y = Math.round(getEditor().removeZoom(event.getY()));
			applyResize(x, y);
		}

		@Override
		public void handleMouseDragged(MouseEvent event) {
			// Each drag event closes the current edit and drops the captured state, so a release
			// after a drag skips the roll-back in applyResize.
			getEditor().getDocument().getUndoableEditManager().endUndoableEdit();
			undoState = null;
		}


		/**
		 * Any exception from the roll-back or the resize is printed and swallowed. Auto-update is
		 * restored in every case.
		 */
		private void applyResize(int x, int y) {
			ViewRoot viewRoot = getEditor().getViewRoot();

			boolean oldAutoUpdate=false;
			if (viewRoot!=null) {
				// setAutoUpdate returns the previous setting, so auto-update is turned back on
				// afterwards only if it was on before.
				oldAutoUpdate = viewRoot.setAutoUpdate(false);
			}
			try {
				// Runs only when the press state is still held and differs from the manager's
				// current state; then every edit after it is undone before the new margins are
				// written.
				if (undoState!=null && undoState!=getEditor().getDocument().getUndoableEditManager().getCurrentDocumentState()) {
					undoState.undoAllFollowing();
				}

				int deltaX = x-startX;
				int deltaY = y-startY;
				resize(deltaX, deltaY);
			} catch (Throwable e) {
				e.printStackTrace();
			} finally {
				// oldAutoUpdate can be true only if viewRoot was non-null, so this call cannot
				// reach a null viewRoot.
				if (oldAutoUpdate) {
					viewRoot.setAutoUpdate(true);
				}
			}
		}

		/**
		 * Deltas are in unzoomed pixels from the press point. Positive deltaX means the pointer
		 * moved right.
		 */
		protected abstract void resize(int deltaX, int deltaY);

	}

	private class RightResizeHandle extends ResizeHandle {
		public RightResizeHandle(InputHandler inputHandler, int x, int y, int width, int height, BoxView box, Cursor cursor) {
			super(inputHandler, x, y, width, height, box, cursor);
		}

		@Override
		protected void resize(int deltaX, int deltaY) {
			Node node = getNode();
			if (node!=null) {
				// Dragging the right edge to the right shrinks margin-right. Example: a margin of
				// 30 with deltaX 12 gives 18. With deltaX 27 it gives 3, and any result of 4 or
				// less snaps to 0.
				int newMarginRight = getMarginRight() - deltaX;
				if (newMarginRight <= 4) {
					newMarginRight = 0;
				}
				// Width is cleared, so the box's width follows from its margins. Margin-left is
				// rewritten from the value captured on press.
				DomUtil.clearStyleProperty(node, "width", true);
				DomUtil.setStyleProperty(node, "margin-left", toPixelLength(getMarginLeft(), 0), null);
				// A left-floated node loses its margin-right style. Right-floated and non-floated
				// nodes both get the new value.
				if (findEditorKit().isLeftFloated(node)) {
					DomUtil.removeStyleProperty(node, "margin-right");
				} else if (findEditorKit().isRightFloated(node)) {
					DomUtil.setStyleProperty(node, "margin-right", toPixelLength(newMarginRight,0), null);
				} else {
					DomUtil.setStyleProperty(node, "margin-right", toPixelLength(newMarginRight,0), null);
				}
			}
		}

	}

	private class LeftResizeHandle extends ResizeHandle {
		public LeftResizeHandle(InputHandler inputHandler, int x, int y, int width, int height, BoxView box, Cursor cursor) {
			super(inputHandler, x, y, width, height, box, cursor);
		}

		@Override
		protected void resize(int deltaX, int deltaY) {
			Node node = getNode();
			if (node!=null) {
				// Dragging the left edge to the right grows margin-left. Example: 20 with deltaX
				// -17 gives 3, which snaps to 0; 20 with deltaX 15 gives 35.
				int newMarginLeft = getMarginLeft() + deltaX;
				if (newMarginLeft <= 4) {
					newMarginLeft = 0;
				}
				DomUtil.clearStyleProperty(node, "width", true);
				DomUtil.setStyleProperty(node, "margin-right", toPixelLength(getMarginRight(), 0),null);
				// A right-floated node loses its margin-left style. Left-floated and non-floated
				// nodes both get the new value.
				if (findEditorKit().isLeftFloated(node)) {
					DomUtil.setStyleProperty(node, "margin-left", toPixelLength(newMarginLeft,0), null);
				} else if (findEditorKit().isRightFloated(node)) {
					DomUtil.removeStyleProperty(node, "margin-left");
				} else {
					DomUtil.setStyleProperty(node, "margin-left", toPixelLength(newMarginLeft,0), null);
				}
			}
		}

	}


}
