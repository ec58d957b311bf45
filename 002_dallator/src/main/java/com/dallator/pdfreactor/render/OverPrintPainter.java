/*
 * Turns the -ro-pdf-overprint and -ro-pdf-overprint-content values into PDF graphics states while
 * boxes are painted, using a stack so a nested box gets back its parent's state when it ends.
 * paintBackground and paintForeground apply and remove the box property, and paintOverlay and
 * paintUnderlay do the same for the content property. An entry is pushed only when the state
 * changes, and it is popped only by the same box with the same content flag, after which the state
 * now on top is set again. The bottom of the stack is a no-overprint entry that is never popped.
 */
package com.dallator.pdfreactor.render;

import com.dallator.lowagie.text.pdf.PdfGState;
import com.dallator.pdfreactor.graphics.ReactorGraphics;
import com.dallator.util.StringUtils;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.paint.OverlayBoxPainter;

import java.awt.Graphics2D;
import java.util.LinkedList;

/**
 * Used to apply the &quot;-ro-pdf-overprint&quot; property.
 */
public class OverPrintPainter implements OverlayBoxPainter {

	/**
	 * These three shared instances are compared by identity in applyOverPrint, so every entry must
	 * reference one of them.
	 */
	private static final PdfGState noOverPrintState = new PdfGState();
	private static final PdfGState mode0OverPrintState;
	private static final PdfGState mode1OverPrintState;

	static {
		noOverPrintState.setOverPrintStroking(false);
		noOverPrintState.setOverPrintNonStroking(false);

		mode0OverPrintState = new PdfGState();
		mode0OverPrintState.setOverPrintStroking(true);
		mode0OverPrintState.setOverPrintNonStroking(true);
		mode0OverPrintState.setOverPrintMode(0);
		
		mode1OverPrintState = new PdfGState();
		mode1OverPrintState.setOverPrintStroking(true);
		mode1OverPrintState.setOverPrintNonStroking(true);
		mode1OverPrintState.setOverPrintMode(1);
		
	}
	
	private static final String overPrintProperty = "-ro-pdf-overprint";
	private static final String overPrintContentProperty = "-ro-pdf-overprint-content";
	private static final String noneValue = "none";
	private static final String mode0Value = "mode0";
	private static final String mode1Value = "mode1";
	
	/**
	 * The top entry is the state currently set on the page content.
	 */
	private final LinkedList<OverPrintEntry> stateStack;
	
	public OverPrintPainter() {
		stateStack = new LinkedList<OverPrintPainter.OverPrintEntry>();
		// This entry has no box and is protected by the size check in removeOverPrint, so the
		// stack never empties.
		stateStack.push(new OverPrintEntry(noOverPrintState, null, false));
	}
	
	/* (non-Javadoc)
	 * @see com.dallator.xml.core.view.css.paint.BoxPainter2#getBookmarkMode()
	 */
	@Override
	public BookmarkMode getBookmarkMode() {
		return BookmarkMode.ALL;
	}

	/* (non-Javadoc)
	 * @see com.dallator.xml.core.view.css.paint.BoxPainter2#paintBackground(com.dallator.xml.core.view.css.BoxView, java.awt.Graphics2D)
	 */
	@Override
	public void paintBackground(BoxView box, Graphics2D g) {
		applyOverPrint(box, g, false);
	}

	/* (non-Javadoc)
	 * @see com.dallator.xml.core.view.css.paint.OverlayBoxPainter#paintOverlay(com.dallator.xml.core.view.css.BoxView, java.awt.Graphics2D)
	 */
	@Override
	public void paintOverlay(BoxView box, Graphics2D g) {
		applyOverPrint(box, g, true);
	}

	/* (non-Javadoc)
	 * @see com.dallator.xml.core.view.css.paint.OverlayBoxPainter#paintUnderlay(com.dallator.xml.core.view.css.BoxView, java.awt.Graphics2D)
	 */
	@Override
	public void paintUnderlay(BoxView box, Graphics2D g) {
		removeOverPrint(box, g, true);
	}

	/* (non-Javadoc)
	 * @see com.dallator.xml.core.view.css.paint.BoxPainter2#paintForeground(com.dallator.xml.core.view.css.BoxView, java.awt.Graphics2D)
	 */
	@Override
	public void paintForeground(BoxView box, Graphics2D g) {
		removeOverPrint(box, g, false);
	}

	private final void applyOverPrint(BoxView b, Graphics2D g, boolean content) {
		String name = b.getPropertyValue(content ? overPrintContentProperty : overPrintProperty);
		if(!StringUtils.isEmpty(name)) {
			PdfGState state = null; 
			// Values are matched ignoring case; any other value leaves state null and nothing is
			// pushed.
			if(noneValue.equalsIgnoreCase(name)) {
				state = noOverPrintState;
			}
			else if(mode0Value.equalsIgnoreCase(name)) {
				state = mode0OverPrintState;
			}
			else if(mode1Value.equalsIgnoreCase(name)) {
				state = mode1OverPrintState;
			}
			// If the wanted state is already on top, nothing is pushed, and the later remove call
			// for this box then finds another box's entry on top and does nothing.
			if(state != null && state != stateStack.peek().getState()) {
				setGState2(g, state);
				stateStack.push(new OverPrintEntry(state, b, content));
			}
		}
	}

	private final void removeOverPrint(BoxView b, Graphics2D g, boolean content) {
		// Only the entry pushed by this same box for the same property is popped; a remove without
		// a matching apply leaves the stack as it is.
		if(stateStack.size() > 1 && stateStack.peek().isContent() == content && stateStack.peek().getNode() == b) {
			stateStack.pop();
			// The state below is set again so painting after this box goes back to the enclosing
			// box's overprint setting.
			setGState2(g, stateStack.peek().getState());
		}
	}

	private final static void setGState2(Graphics2D g, PdfGState state) {
		// With any other graphics type the state is not set, though the stack is still updated.
		if (g instanceof ReactorGraphics) {
			((ReactorGraphics)g).getContent().setGState(state);
		}
	}

	/**
	 * Records which box pushed a state and for which property, so removeOverPrint pops only its
	 * own entries.
	 */
	private final static class OverPrintEntry {
		
		private PdfGState state;
		private BoxView node;
		private boolean content;
		
		public OverPrintEntry(PdfGState state, BoxView node, boolean content) {
			this.state = state;
			this.node = node;
			this.content = content;
		}
		
		public PdfGState getState() {
			return state;
		}

		public BoxView getNode() {
			return node;
		}

		public boolean isContent() {
			return content;
		}
		
	}
	
}
