/*
 * Keeps the caret and selection of an editor component that shows a DOM document through box
 * views, and paints the caret over that view. Most movement and selection methods ask
 * SelectionManager or SelectionNavigator for a target boundary or SelectionDescriptor. They then
 * end in the eight-argument select, which updates the dot, the selection ranges and the mark,
 * repaints, scrolls the caret into view, restarts blinking and notifies two listener lists.
 * setComponent must come first: it registers the view, focus, viewport, zoom, enabled and document
 * listeners and creates the selection helpers. The component's document property then drives
 * setDocument, which builds the blink timer and undo hooks and puts the caret at the document
 * start. While auto update is off, select only stores its arguments, and setAutoUpdate(true)
 * replays the last ones.
 */
package com.dallator.edf.caret;

import com.ibm.icu.text.BreakIterator;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.EditorComponent;
import com.dallator.edf.block.BlockElement;
import com.dallator.util.awt.GridAligner;
import com.dallator.util.awt.Paintable;
import com.dallator.util.beans.BeanObject;
import com.dallator.util.dom.NodeUtils;
import com.dallator.util.dom.RangePoint;
import com.dallator.util.dom.RangeUtils;
import com.dallator.util.dom.ElementRange;
import com.dallator.util.ListenerList;
import com.dallator.util.StringUtil;
import com.dallator.util.ObjectUtils;
import com.dallator.util.swing.ColorResources;
import com.dallator.util.swing.PageScroller;
import com.dallator.util.text.TextSpan;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.dom.undo.UndoableEditGroupEvent;
import com.dallator.xml.core.model.dom.undo.UndoableEditGroupListener;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.CaretLocation;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.BoxBoundary;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.event.ViewEventListener;
import com.dallator.xml.core.view.css.highlight.HighlightStyle;
import com.dallator.xml.core.view.css.highlight.HighlightStyleBase;
import com.dallator.xml.core.view.css.inline.GlyphRun;
import com.dallator.xml.core.view.css.stylerange.RangeIterator;
import com.dallator.xml.core.view.css.stylerange.StyleRangeBase;
import com.dallator.xml.core.view.css.text.CharSequenceView;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.ListModel;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Caret and selection state of an editor component. Tracks the dot, the mark
 * and the selected ranges, paints the caret, keeps it blinking while the
 * component has the focus and notifies caret listeners about changes.
 */
public class Caret extends BeanObject implements Paintable {

	/**
	 * The three default colors are read from ColorResources once, when the class loads, and are
	 * shared by every caret; the setters replace only the per-instance values.
	 */
	public static final Color defaultForeground = ColorResources.getColor("caretForeground");
	public static final Color defaultSelectionForeground = ColorResources.getColor("selectionForeground");
	public static final Color defaultSelectionBackground = ColorResources.getColor("selectionBackground");

	/**
	 * Lower bound for the caret height before scaling; computeBounds pads ascent and descent to
	 * reach it, and the height field starts at this value.
	 */
	private static int minHeight = 4;
	private static final int defaultBlinkDelay = 500; // Half a second.
	/**
	 * One dispatcher serves both listener lists of every caret; it casts each listener to
	 * CaretListener and each event to CaretEvent.
	 */
	private static final EventDispatcher eventDispatcher = new EventDispatcher();

	/**
	 * Content types returned by SelectionStyleRange for boxes that are not generated content.
	 */
	static final short[] nonGeneratedTypes = { 1 };

	/**
	 * Painting policies; shouldPaintCaret only tells POLICY_NONE apart from any other value, for
	 * the focused and unfocused state separately.
	 */
	public static final int POLICY_NONE = 0;
	public static final int POLICY_DOT = 1;
	public static final int POLICY_SELECTION = 2;

	/**
	 * Values of caretType as computed by computeCaretType, where a selection takes precedence over
	 * a dot.
	 */
	public static final int TYPE_NONE = 0;
	public static final int TYPE_DOT = 1;
	public static final int TYPE_SELECTION = 2;

	public static final int MOVE_UP = 0;
	public static final int MOVE_DOWN = 1;
	public static final int MOVE_LEFT = 2;
	public static final int MOVE_RIGHT = 3;
	public static final int MOVE_LINE_START = 4;
	public static final int MOVE_LINE_END = 5;
	public static final int MOVE_PAGE = 6;

	/**
	 * Selection type used by move, clear and multi-range selections.
	 */
	public static final int SELECTION_NONE = 0;

	private EditorComponent component;

	private XMLEditorKit editorKit;

	//Dot appearance:
	private int width = 2;
	private int height = minHeight;
	private boolean dashed;

	/**
	 * When false, selection changes are stored as pending and applied once
	 * auto update is switched on again.
	 */
	private boolean autoUpdate = true;

	/**
	 * Both are created in setComponent and set to null when the component is detached; most
	 * navigation methods check selectionManager and do nothing without it.
	 */
	SelectionManager selectionManager;
	SelectionNavigator selectionNavigator;

	/**
	 * Used for both the initial delay and the period of blinkTimer.
	 */
	private int blinkDelay = defaultBlinkDelay;
	// Toggled by the blink timer; the caret is only painted while true.
	private boolean visible;

	/**
	 * Policy used while the component has the focus; inactivePolicy applies otherwise. With these
	 * defaults the caret is painted only while focused.
	 */
	private int activePolicy = POLICY_SELECTION;
	private int inactivePolicy = POLICY_NONE;
	private Color color = defaultForeground;
	private Color selectionColor = defaultSelectionForeground;
	private Color selectionBackgroundColor = defaultSelectionBackground;

	/**
	 * Taken from the component in setComponent and kept until detach, because the style range and
	 * the view event listener must be removed from this same root.
	 */
	private ViewRoot viewRoot;
	private StyleRangeBase styleRange;

	private ViewEventHandler viewEventListener;
	private FocusHandler focusListener;
	private ViewportListener viewportListener;
	private ZoomListener zoomListener;
	private DocumentListener documentListener;
	private EnabledListener enabledListener;
	private PageScrollHandler pageScrollHandler;
	private PageScroller pageScroller;

	private PSVIDocumentImplExt document;
	private UndoGroupListener undoGroupListener;

	private Timer blinkTimer;
	private BlinkListener blinkListener;

	//Listeners management:
	private ListenerList alternateCaretListeners = new ListenerList();
	private ListenerList caretListeners = new ListenerList();

	/**
	 * Read by boundariesEqual: while false, every boundary counts as changed. select sets it after
	 * any change; view event 3 and setAutoUpdate reset it.
	 */
	boolean pendingChange;

	/**
	 * Caret position as a BoxBoundary, which carries a box view, location and anchor besides node
	 * and offset; boundariesEqual compares all of these.
	 */
	private BoxBoundary dot;

	private BlockElement dotBlock;
	/**
	 * Index of the dot in the view character sequence, saved each time select sets the dot;
	 * ViewEventHandler reselects at this index after the dot's view is rebuilt. Integer.MIN_VALUE
	 * means no dot.
	 */
	private int dotIndex = Integer.MIN_VALUE;

	private BoxBoundary mark;

	/**
	 * Ranges of the current selection, or null. select assigns it only through filterSelection, so
	 * it is never an array without at least one non-collapsed range.
	 */
	private ElementRange[] selections;

	/**
	 * Changed only together with the selection array in select, so repeating an equal selection
	 * with another type keeps the old type.
	 */
	private int selectionType = SELECTION_NONE;

	private int caretType = TYPE_NONE;
	/**
	 * Set when a selection arrives while auto update is off.
	 */
	private boolean pendingSelect;

	// Selection stored while auto update is off.
	private BoxBoundary pendingDot;
	private BoxBoundary pendingMark;
	private ElementRange[] pendingSelection;
	private int pendingSelectionType;

	/**
	 * Mirrors the component focus through FocusHandler; it picks the painting policy and decides
	 * whether the caret blinks.
	 */
	private boolean focused;

	/**
	 * Painted caret rectangle in component coordinates, see {@link #computeBounds()}.
	 */
	private Rectangle2D.Float bounds;

	/**
	 * Created lazily by getWordBreakIterator.
	 */
	private BreakIterator wordBreakIterator;

	/**
	 * XOR color used when painting the caret; null makes paint use normal paint mode and, for the
	 * dashed caret, switch antialiasing off while drawing.
	 */
	private Color xorMode = Color.WHITE;

	/**
	 * Leaves the caret unattached; setComponent is needed before any movement or selection, since
	 * those need selectionManager.
	 */
	public Caret() {
	}

	public Caret(EditorComponent componentContext) {
		setComponent(componentContext);
	}

	/**
	 * Detaches the caret from the previous component and registers its
	 * listeners with the new one.
	 *
	 * @param newContext the editor component the caret belongs to, or null
	 */
	public void setComponent(EditorComponent newContext) {
		// Nothing happens, and no event is fired, when the same component is set again.
		if (!ObjectUtils.areEqual(newContext, component)) {
			// Detaching undoes the attach block below, using the listener fields saved then. An
			// exception at any step skips the remaining removals of this block and is only
			// printed, after which the new component is still installed.
			if (component != null) {
				try {
					// Caret cleanup:
					this.viewRoot.getStyleRangeManager().removeStyleRange(styleRange);
					styleRange = null;

					this.viewRoot.removeViewEventListener(1, viewEventListener);
					this.viewRoot.removeViewEventListener(2, viewEventListener);
					this.viewRoot.removeViewEventListener(3, viewEventListener);
					this.viewRoot.removeViewEventListener(4, viewEventListener);
					viewEventListener = null;
					viewRoot = null;
					selectionManager = null;
					selectionNavigator = null;

					component.removePropertyChangeListener("document", documentListener);
					documentListener = null;

					component.removeFocusListener(focusListener);
					focusListener = null;

					component.getScrollableSupport().removeViewportChangeListener(viewportListener);
					viewportListener = null;

					component.removePropertyChangeListener("zoom", zoomListener);
					zoomListener = null;

					component.removePropertyChangeListener("enabled", enabledListener);
					enabledListener = null;

					pageScroller.removePageScrollerListener(pageScrollHandler);
					pageScrollHandler = null;

					pageScroller.setComponent(null);
					pageScroller = null;

					component.getPaintSupport().removePaintable(this);

				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			EditorComponent oldContext = this.component;
			this.component = newContext;

			// Each attach creates fresh listener objects, and the fields keep exactly those
			// instances for the next detach. If a step throws, the later steps are skipped and
			// selectionManager can stay null.
			if (component != null) {
				try {
					viewRoot = component.getViewRoot();

					styleRange = new SelectionStyleRange();
					viewRoot.getStyleRangeManager().addStyleRange(styleRange);

					viewEventListener = new ViewEventHandler();
					viewRoot.addViewEventListener(1, viewEventListener);
					viewRoot.addViewEventListener(2, viewEventListener);
					viewRoot.addViewEventListener(3, viewEventListener);
					viewRoot.addViewEventListener(4, viewEventListener);

					documentListener = new DocumentListener();
					component.addPropertyChangeListener("document", documentListener);

					focusListener = new FocusHandler();
					component.addFocusListener(focusListener);

					viewportListener = new ViewportListener();
					component.getScrollableSupport().addViewportChangeListener(viewportListener);

					zoomListener = new ZoomListener();
					component.addPropertyChangeListener("zoom", zoomListener);

					enabledListener = new EnabledListener();
					component.addPropertyChangeListener("enabled", enabledListener);

					pageScroller = new PageScroller(component);
					pageScrollHandler = new PageScrollHandler(this);
					pageScroller.addPageScrollerListener(pageScrollHandler);

					this.selectionManager = new SelectionManager(this);
					this.selectionNavigator = new SelectionNavigator(selectionManager);

					// Registers the caret as a paintable, so the component's paint support calls
					// paint.
					this.component.getPaintSupport().addPaintable(this);

				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			// Listeners receive the old and the new component.
			firePropertyChange("component", oldContext, component);
		}
	}

	public EditorComponent getComponent() {
		return component;
	}

	public void setEditorKit(XMLEditorKit newKit) {
		this.editorKit = newKit;
	}

	public XMLEditorKit getEditorKit() {
		return editorKit;
	}

	/**
	 * Switches the caret to another document: stops the blink timer and
	 * clears the selection of the old one, registers the undo group listener
	 * with the new one and moves the caret to its start.
	 *
	 * @param newDoc the new document, or null
	 */
	final void setDocument(PSVIDocumentImplExt newDoc) {
		// Runs when the component's document property changes, through DocumentListener. The old
		// document is cleared while document still refers to it, because select does nothing
		// without a document. The new document is assigned before moveDocumentStart, so the caret
		// lands at its start.
		if (!ObjectUtils.areEqual(newDoc, document)) {
			if (document != null) {
				// Each document gets its own timer; visible is set true so the caret is not left
				// hidden by the last tick.
				blinkTimer.removeActionListener(blinkListener);
				blinkListener = null;
				blinkTimer.stop();
				blinkTimer = null;
				visible = true;

				document.getUndoableEditManager().removeUndoableEditGroupListener(undoGroupListener);

				// The undo listener object is kept for reuse when switching directly to another
				// document.
				if (newDoc == null) {
					undoGroupListener = null;
				}

				clear();
			}

			document = newDoc;

			if (document != null) {
				if (undoGroupListener == null) {
					undoGroupListener = new UndoGroupListener();
				}

				document.getUndoableEditManager().addUndoableEditGroupListener(undoGroupListener);

				blinkListener = new BlinkListener();
				// The timer is created stopped; updateBlinkTimer starts it once the component is
				// focused with a bare dot.
				blinkTimer = new Timer(blinkDelay, blinkListener);
				visible = true;
				moveDocumentStart();
			}
		}
	}

	private boolean hasDocument() {
		return document != null;
	}

	/**
	 * Sets the caret width (at least 1) and repaints the old and new caret area.
	 *
	 * @param newValue the new width
	 */
	public void setWidth(int newValue) {
		// Widths below 1 are raised to 1, so setWidth(0) and setWidth(-3) both give 1. The repaint
		// covers the union of the old and new rectangles, so a narrower caret leaves no trace;
		// nothing is repainted if either rectangle is null.
		int max = Math.max(1, newValue);

		if (max != width) {
			width = max;
			Rectangle2D.Float oldBounds = bounds;

			//Modify bounds based on new draw width
			bounds = computeBounds();
			if (bounds != null && oldBounds != null && component != null) {
				Rectangle2D.Float repackedBounds = new Rectangle2D.Float();
				Rectangle2D.union(oldBounds, bounds, repackedBounds);
				component.repaint(repackedBounds.getBounds());
			}
		}
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void setColor(Color newValue) {
		if (!ObjectUtils.areEqual(newValue, color)) {
			color = newValue;
			repaint();
		}
	}

	public Color getColor() {
		return color;
	}

	public void setSelectionColor(Color newValue) {
		if (!ObjectUtils.areEqual(newValue, selectionColor)) {
			selectionColor = newValue;
			repaint();
		}
	}

	public Color getSelectionColor() {
		return selectionColor;
	}

	public void setSelectionBackgroundColor(Color newValue) {
		if (!ObjectUtils.areEqual(newValue, selectionBackgroundColor)) {
			selectionBackgroundColor = newValue;
			repaint();
		}
	}

	public Color getSelectionBackgroundColor() {
		return selectionBackgroundColor;
	}

	public void setDashed(boolean newValue) {
		if (newValue != dashed) {
			dashed = newValue;
			// prompt restarts the blink cycle and repaints only while the timer is running.
			prompt();
		}
	}

	public boolean isDashed() {
		return dashed;
	}

	public void setAutoUpdate(boolean newValue) {
		if (newValue != autoUpdate) {
			autoUpdate = newValue;
			// Resetting pendingChange makes boundariesEqual report every boundary as changed, so
			// the replayed selection below is always applied and announced.
			pendingChange = false;

			if (autoUpdate && pendingSelect) {
				pendingSelect = false;

				try {
					BoxBoundary setUpdateDot = null;

					if (pendingDot != null) {
						// The pending dot is resolved again from its node and offset through the
						// selection manager, while mark and ranges are replayed as stored. All
						// update flags and caretUpdate are passed as true, whatever the deferred
						// call passed.
						setUpdateDot = getBoxViewBoundary(pendingDot.getNode(), pendingDot.getOffset());
					}

					select(setUpdateDot, pendingMark, pendingSelection, true, true, true, true, pendingSelectionType);
				} catch (Exception ex) {
					// On failure the error is logged through the component, and the pending values
					// are still discarded below.
					if (component != null) {
						component.getLog().throwable(ex, "Unable to set auto update");
					}
				}

				pendingDot = null;
				pendingMark = null;
				pendingSelection = null;
				pendingSelectionType = 0;
			}
		}
	}

	public boolean isAutoUpdate() {
		return autoUpdate;
	}
	
	public boolean isVisible() {
		return visible;
	}

	/**
	 * A focus change always shows and repaints the caret, then starts or stops blinking.
	 */
	private void setFocused(boolean newValue) {
		if (newValue != focused) {
			focused = newValue;
			visible = true;
			repaint();
			updateBlinkTimer();
		}
	}

	public void setActivePolicy(int newValue) {
		if (newValue != activePolicy) {
			activePolicy = newValue;
			repaint();
		}
	}

	public int getActivePolicy() {
		return activePolicy;
	}

	public void setInactivePolicy(int newValue) {
		if (newValue != inactivePolicy) {
			inactivePolicy = newValue;
			repaint();
		}
	}

	public int getInactivePolicy() {
		return inactivePolicy;
	}

	/**
	 * Takes effect on a running timer at once; a later document gets a timer built with the new
	 * delay.
	 */
	public void setBlinkDelay(int newValue) {
		if (newValue != blinkDelay) {
			blinkDelay = newValue;

			if (blinkTimer != null) {
				blinkTimer.setInitialDelay(blinkDelay);
				blinkTimer.setDelay(blinkDelay);
			}
		}
	}

	public int getBlinkDelay() {
		return blinkDelay;
	}

	// Blinks only for a focused dot without selection.
	private void updateBlinkTimer() {
		// The timer is restarted only when not running, so repeated calls keep the phase. Stopping
		// leaves visible true. Without a timer, that is without a document, nothing happens.
		if (blinkTimer != null) {
			if (hasDocument() && focused && hasDot() && !hasSelection()) {
				if (!blinkTimer.isRunning()) {
					blinkTimer.restart();
					visible = true;
				}
			} else {
				if (blinkTimer.isRunning()) {
					blinkTimer.stop();
					visible = true; //Paint caret permanently.
				}
			}
		}
	}

	public SelectionManager getSelectionManager(){
		return this.selectionManager;
	}
	
	public void setXORMode(Color newValue) {
		// Compares by reference, so passing an equal but distinct Color still repaints.
		if (xorMode != newValue) {
			xorMode = newValue;
			repaint();
		}
	}

	public Color getXORMode() {
		return xorMode;
	}

	//Events:
	private boolean updateCaretType() {
		// Returns true only when the type changes; select uses this to decide whether to notify
		// the alternate listeners.
		int newType = computeCaretType();

		if (newType != caretType) {
			caretType = newType;

			return true;
		}

		return false;
	}

	private int computeCaretType() {
		if (hasSelection()) {
			return TYPE_SELECTION;
		}

		if (hasDot()) {
			return TYPE_DOT;
		}

		return TYPE_NONE;
	}

	public int getCaretType() {
		return caretType;
	}

	public boolean hasDot() {
		return dot != null;
	}

	public boolean hasDotOnly() {
		return hasDot() && !hasSelection();
	}

	public RangePoint getDot() {
		if (dot != null) {
			// Returns a new RangePoint built from the dot, not the internal boundary itself.
			return new RangePoint(dot);
		}

		return null;
	}

	/**
	 * Returns the dot as an index into the view's character sequence.
	 * 
	 * @return the dot index, or Integer.MIN_VALUE if there is none
	 */
	public int getDotIndex() {
		// Resolved on each call from the view's current character sequence; the dotIndex field
		// holds the value saved when the dot was last set. getMarkIndex uses -1 instead of
		// Integer.MIN_VALUE for "none".
		if (dot != null) {
			CharSequenceView viewCharacters = viewRoot.getViewCharSequence();
	
			if (viewCharacters != null) {
				return viewCharacters.indexOf(dot);
			}
		}
		
		return Integer.MIN_VALUE;
	}

	public int getDotPageIndex() {
		return getPageIndex(getDotBoxView());
	}

	public BoxView getDotBoxView() {
		if (dot != null) {
			return dot.getBoxView();
		}

		return null;
	}

	public Point getDotPosition() {
		if (dot != null) {
			return dot.getPosition();
		}

		return null;
	}

	public BlockElement getDotBlock() {
		// Caches the block of the dot; select clears the cache whenever the dot changes. When the
		// dot's element is not a BlockElement, the lookup runs again on each call.
		if (dotBlock == null) {
			ElementRange elementRange = getDotElement();
	
			if (elementRange instanceof BlockElement) {
				dotBlock = (BlockElement) elementRange;
			}
		}
		
		return dotBlock;
	}

	public boolean isDotBlockSpaceOnly() {
		if (dot != null) {
			BlockElement dotBlock = getDotBlock();
			
			return dotBlock != null && dotBlock.isSpaceOnly();
		}
		
		return false;
	}
	
	public ElementRange getDotElement() {
		// Needs an editor kit; without one, every isDot... query below returns false.
		if (dot != null && editorKit != null) {
			return (ElementRange) editorKit.getEditableBlockElement(dot);
		}
		
		return null;
	}

	public boolean isDotAtBlockStart() {
		if (dot != null) {
			ElementRange elementRange = getDotElement();
	
			if ((elementRange != null) && (elementRange instanceof BlockElement)) {
				return ((BlockElement) elementRange).isAtStart(dot);
			}
		}
		
		return false;
	}

	public boolean isDotAtBlockEnd() {
		if (dot != null) {
			ElementRange elementRange = getDotElement();
	
			if (elementRange != null && elementRange instanceof BlockElement && ((BlockElement) elementRange).isAtEnd(dot)) {
				return true;
			}
		}
		
		return false;
	}

	public boolean isElementDot() {
		if (dot != null) {
			ElementRange elementRange = getDotElement();
				
			if (elementRange != null) {
				return !(elementRange instanceof BlockElement);
			}
		}
		
		return false;
	}

	public boolean isDotAtElementStart() {
		if (dot != null) {
			ElementRange elementRange = getDotElement();
	
			if (elementRange != null) {
				// For a non-block element, dot.isAtStart decides start or end; isDotAtElementEnd
				// is simply the other case.
				return !(elementRange instanceof BlockElement) && dot.isAtStart();
			}
		}
		
		return false;
	}

	public boolean isDotAtElementEnd() {
		if (dot != null) {
			ElementRange elementRange = getDotElement();
	
			if (elementRange != null) {
				return !(elementRange instanceof BlockElement) && !dot.isAtStart();
			}
		}
		
		return false;
	}

	/**
	 * Returns the dot, or else a boundary of the selection: the end opposite
	 * the mark if there is one, otherwise the end chosen by the argument.
	 * 
	 * @param ofStart true for the maximum, false for the minimum boundary
	 *                of a selection without mark
	 * 
	 * @return the boundary, or null if there is neither dot nor selection
	 */
	BoxBoundary getBoundary(boolean ofStart) {
		// Forward movements call this with true and backward ones with false, so a selection
		// without a dot collapses from its far end in that direction. With a mark, the end away
		// from the mark is chosen, and the chosen point is resolved again into a box boundary.
		if (dot != null) {
			return dot;
		}

		if (selections != null) {
			if (mark != null) {
				RangePoint minBPoint = getMinBoundaryPoint();

				// Example: mark at index 5 and selection 5 to 12: the minimum boundary compares
				// equal to the mark, so the boundary at 12 is returned.
				if (minBPoint.compareTo(mark) >= 0) {
					return getBoxViewBoundary(getMaxBoundaryPoint());
				} else {
					return getBoxViewBoundary(minBPoint);
				}
			} else {
				if (ofStart) {
					return getBoxViewBoundary(getMaxBoundaryPoint());
				} else {
					return getBoxViewBoundary(getMinBoundaryPoint());
				}
			}
		}

		return null;
	}

	public boolean hasMark() {
		return mark != null;
	}

	public RangePoint getMark() {
		if (mark != null) {
			return new RangePoint(mark);
		}

		return null;
	}

	public int getMarkIndex() {
		if (mark != null) {
			// Uses -1 for "no mark", unlike getDotIndex.
			CharSequenceView viewCharacters = viewRoot.getViewCharSequence();

			if (viewCharacters != null) {
				return viewCharacters.indexOf(mark);
			}
		}
		
		return -1;
	}

	/**
	 * Chooses the anchor for extending a selection. An existing mark wins. Without one, the
	 * selection end away from lastProcessedStart is used: if the selection starts at or after it,
	 * the maximum boundary. With only a dot, a new boundary built from the dot is returned;
	 * otherwise lastProcessedStart itself is resolved, giving null for null.
	 */
	public BoxBoundary getCurrentMark(RangePoint lastProcessedStart) {
		if (hasSelection()) {
			if (mark != null) {
				return mark;
			}

			if (selections != null) {
				RangePoint minBPoint = getMinBoundaryPoint();

				if (minBPoint.compareTo(lastProcessedStart) >= 0) {
					return getBoxViewBoundary(getMaxBoundaryPoint());
				} else {
					return getBoxViewBoundary(minBPoint);
				}
			}
		}

		if (hasDot()) {
			return new BoxBoundary(dot);
		}

		return getBoxViewBoundary(lastProcessedStart);
	}

	public int getMarkPageIndex() {
		if (mark == null) {
			return -1;
		}

		// -1 without a mark or outside paged media.
		return getPageIndex(mark.getBoxView());
	}

	public boolean hasSelection() {
		return (selections != null) && (selections.length > 0);
	}

	public ElementRange getSelection() {
		if ((selections != null) && (selections.length > 0)) {
			// Returns only the first range as a new object; a bare dot yields a collapsed range at
			// the dot.
			ElementRange returnValue = selections[0];

			if (returnValue != null) {
				return new ElementRange(returnValue);
			}
		} else {
			if (dot != null) {
				return new ElementRange(dot, dot);
			}
		}

		return null;
	}

	public boolean hasSelectionList() {
		return (selections != null) && (selections.length > 1);
	}

	public ElementRange[] getSelectionList() {
		if (selections != null) {
			// Null entries stay null in the new array; a null field gives null, not an empty
			// array.
			int selectionsCount = selections.length;
			ElementRange[] returnValue = new ElementRange[selectionsCount];
	
			for (int selectionIndex = 0; selectionIndex < selectionsCount; selectionIndex++) {
				ElementRange range = selections[selectionIndex];
				if (range != null) {
					returnValue[selectionIndex] = new ElementRange(range);
				}
			}

			return returnValue;
		} else {
			return null;
		}
	}

	public int getSelectionStartIndex() {
		// With only a dot, start and end index are both the dot's; with neither dot nor selection
		// the result is -1.
		RangePoint minBPoint = getMinBoundaryPoint();

		if (minBPoint != null) {
			BoxBoundary minBoundary = getBoxViewBoundary(minBPoint);

			if (minBoundary != null) {
				return minBoundary.getIndex();
			}
		}
		
		return -1;
	}

	public ElementRange getSelectionStartElement() {
		if ((selections != null) && (editorKit != null)) {
			return editorKit.getBlockLevelIterator().getBlockElement(getMinBoundaryPoint(), false, false);
		}
		
		return null;
	}

	public int getSelectionEndIndex() {
		RangePoint maxBPoint = getMaxBoundaryPoint();

		if (maxBPoint != null) {
			BoxBoundary maxBoundary = getBoxViewBoundary(maxBPoint);

			if (maxBoundary != null) {
				return maxBoundary.getIndex();
			}
		}
		
		return -1;
	}

	public ElementRange getSelectionEndElement() {
		if ((selections != null) && (editorKit != null)) {
			return editorKit.getBlockLevelIterator().getBlockElement(getMaxBoundaryPoint(), true, false);
		}
		
		return null;
	}

	public TextSpan getSelectionSpan() {
		// Example: start 10 and end 15 give TextSpan(10, 5); a bare dot gives a zero-length span.
		int start = getSelectionStartIndex();
		int end = getSelectionEndIndex();

		if ((start != -1) && (end != -1)) {
			return new TextSpan(start, end - start);
		}
		
		return null;
	}

	public String getSelectedText() {
		if (component != null) {
			// Uses the component's character sequence; a bare dot yields an empty substring
			// because start equals end.
			CharSequenceView viewCharacters = component.getViewCharSequence();
	
			if (viewCharacters != null) {
				int startIndex = getSelectionStartIndex();
				int endIndex = getSelectionEndIndex();
	
				if ((startIndex != -1) && (endIndex != -1)) {
					return viewCharacters.subSequence(startIndex, endIndex).toString();
				}
			}
		}

		return "";
	}

	public int getSelectionType() {
		return selectionType;
	}

	/**
	 * True only for selection type 1 with an actual selection.
	 */
	public boolean hasWordSelection() {
		return hasSelection() && (selectionType == 1);
	}

	public ElementRange getWordSelection() {
		if (selectionType == 1) {
			ElementRange selection = getSelection();

			if (selection != null) {
				// Recomputes the word around the start of the first range with the ICU word break
				// iterator and returns that word's range from the character sequence. When no word
				// span is found, the stored selection is returned instead.
				CharSequenceView viewCharacters = getComponent().getViewCharSequence();
				int startIndex = viewCharacters.indexOf(selection.getStartBoundary());
				TextSpan wordTextSpan = StringUtil.getWordSpan(viewCharacters, startIndex, getWordBreakIterator());

				if (wordTextSpan != null) {
					return viewCharacters.getRange(wordTextSpan.start, wordTextSpan.getLength());
				}
			}

			if (hasSelection()) {
				return getSelection();
			}
		}

		return null;
	}

	public RangePoint getMinBoundaryPoint() {
		if (hasSelection()) {
			if (selections.length > 0) {
				// The start point of the first range is flagged as a start; with only a dot, the
				// dot itself is returned rather than a new object.
				RangePoint returnValue = selections[0].getStartPoint();

				returnValue.setStart(true);

				return returnValue;
			}
		} else {
			if (hasDot()) {
				return dot;
			}
		}
		
		return null;
	}

	public RangePoint getMaxBoundaryPoint() {
		if (hasSelection()) {
			int selectionCount = selections.length;

			if (selectionCount > 0) {
				// Treats the ranges as ordered: the minimum comes from the first range, the
				// maximum from the last.
				return selections[selectionCount - 1].getEndPoint();
			}
		}
		
		if (hasDot()) {
			return dot;
		}
		
		return null;
	}

	public Point getMinBPPosition() {
		if (hasSelection()) {
			// A selected replaced element yields the lower left corner of its border box.
			BoxView minBPoint = getReplacedElementBox(selections[0]);

			if (minBPoint != null) {
				Point returnValue = new Point();
				Rectangle bounds = minBPoint.getBorderBounds().getBounds();
				// Example: border bounds x 100, y 50, width 20, height 30 give (99, 79) here and
				// (120, 79) in getMaxBPPosition. Both methods look only at the first range.
				returnValue.x = bounds.x - 1;
				returnValue.y = bounds.y + bounds.height - 1;
				
				return returnValue;
			}
			
			RangePoint minBPoint2 = getMinBoundaryPoint();

			if (minBPoint2 != null) {
				BoxBoundary minBPoint3 = getBoxViewBoundary(minBPoint2);

				if (minBPoint3 != null) {
					return minBPoint3.getPosition();
				}
			}
		}
					
		// Also reached when the selection boundaries cannot be resolved; null without a dot.
		return getDotPosition();
	}

	public Point getMaxBPPosition() {
		if (hasSelection()) {
			// A selected replaced element yields the lower right corner of its border box.
			BoxView minBPoint = getReplacedElementBox(selections[0]);

			if (minBPoint != null) {
				Point returnValue = new Point();
				Rectangle bounds = minBPoint.getBorderBounds().getBounds();
				returnValue.x = bounds.x + bounds.width;
				returnValue.y = bounds.y + bounds.height - 1;
				
				return returnValue;
			}

			RangePoint maxBPoint = getMaxBoundaryPoint();

			if (maxBPoint != null) {
				BoxBoundary maxBPoint2 = getBoxViewBoundary(maxBPoint);

				if (maxBPoint2 != null) {
					return maxBPoint2.getPosition();
				}
			}
		}

		return getDotPosition();
	}

	private BoxView getReplacedElementBox(Range selection) {
		if (selection != null) {
			// The box is looked up for the one node the range selects; when RangeUtils reports no
			// such node, the result is null.
			Node startElement = RangeUtils.getSelectedNode(selection);

			if (startElement != null) {
				BoxView startBox = viewRoot.findBoxView(startElement);

				if (startBox.isReplacedElement()) {
					return startBox;
				}
			}
		}
		
		return null;
	}

	public Node getCommonAncestorContainer() {
		if (hasSelection()) {
			if (selections.length == 1) {
				return selections[0].getCommonAncestorContainer();
			}
			// With several ranges, the common ancestor of the first and last ranges' containers.
			return NodeUtils.getCommonAncestor(selections[0].getCommonAncestorContainer(), selections[selections.length - 1].getCommonAncestorContainer());
		}
		
		if (hasDot()) {
			return dot.getNode();
		}

		return null;
	}

	public SelectionDescriptor getSelectionDescriptor() {
		return createSelectionDescriptor(dot, mark, selections, selectionType);
	}

	public SelectionDescriptor getCurrentSelectionDescriptor(boolean ofStart) {
		BoxBoundary currentDot = getBoundary(ofStart);

		// The dot comes from getBoundary and the mark is derived from it, so navigators get a dot
		// even for a selection without one.
		return createSelectionDescriptor(currentDot, getCurrentMark(currentDot), selections, selectionType);
	}

	private SelectionDescriptor createSelectionDescriptor(BoxBoundary newDot, BoxBoundary newMark, Range[] newSelection, int newSelectionType) {
		// New objects are created for each boundary and range instead of handing out the caret's
		// own ones.
		SelectionDescriptor returnValue = new SelectionDescriptor();

		if (newDot != null) {
			returnValue.setDot(new BoxBoundary(newDot));
		}

		if (newMark != null) {
			returnValue.setMark(new BoxBoundary(newMark));
		}

		if (newSelection != null) {
			int selectionCount = newSelection.length;
			ElementRange selectionClone[] = new ElementRange[selectionCount];

			for (int selectionIndex = 0; selectionIndex < selectionCount; selectionIndex++) {
				selectionClone[selectionIndex] = new ElementRange(newSelection[selectionIndex]);
			}

			returnValue.setSelections(selectionClone);
		}

		returnValue.setSelectionType(newSelectionType);

		return returnValue;
	}
	
	public boolean isInsideSelection(int x, int y) {
		if (hasSelection()) {
			// Two checks: the boundary found for the point must lie in one of the ranges, and the
			// point must lie inside that boundary's box, so a point in empty space whose boundary
			// is selected does not count.
			BoxBoundary boundary = selectionManager.getBoundaryAt(x, y);

			if (boundary != null) {
				return ElementRange.contains(getSelectionList(), boundary) && boundary.getBoxView().contains(x, y);
			}
		}

		return false;
	}

	public boolean isInsideSelection(Point point) {
		return (point != null) && isInsideSelection(point.x, point.y);
	}

	//Caret movement
	public void moveUp() {
		// The move methods share one pattern: do nothing without a document or selection manager,
		// ask the selection manager for a target starting from getBoundary, and collapse the caret
		// there with move, which scrolls it into view. Backward directions start from
		// getBoundary(false), forward ones from getBoundary(true).
		if (hasDocument() && this.selectionManager != null) {
			move(this.selectionManager.getVerticalBoundary(getBoundary(false), true), true);
		}
	}

	public void selectUp() {
		if (hasDocument() && this.selectionManager != null) {
			// The select counterparts pass a descriptor of the current state to the navigator and
			// apply the extended descriptor it returns; up builds it from the minimum side, down
			// from the maximum side.
			select(this.selectionNavigator.extendVertically(getCurrentSelectionDescriptor(false), true, false));
		}
	}

	public void moveDown() {
		if (hasDocument() && this.selectionManager != null) {
			move(this.selectionManager.getVerticalBoundary(getBoundary(true), false), true);
		}
	}

	public void selectDown() {
		if (hasDocument() && this.selectionManager != null) {
			select(this.selectionNavigator.extendVertically(getCurrentSelectionDescriptor(true), false, false));
		}
	}

	public void moveLeft() {
		if (hasDocument() && this.selectionManager != null) {
			move(this.selectionManager.getHorizontalBoundary(getBoundary(false), true), true);
		}
	}

	public void selectLeft() {
		if (hasDocument() && this.selectionManager != null) {
			select(this.selectionNavigator.extendHorizontally(getCurrentSelectionDescriptor(false), true, false, true));
		}
	}

	public void moveRight() {
		if (hasDocument() && this.selectionManager != null) {
			move(this.selectionManager.getHorizontalBoundary(getBoundary(true), false), true);
		}
	}

	public void selectRight() {
		if (hasDocument() && this.selectionManager != null) {
			select(this.selectionNavigator.extendHorizontally(getCurrentSelectionDescriptor(true), false, false, true));
		}
	}

	public void selectWord() {
		if (hasDocument() && this.selectionManager != null) {
			// Starts from the dot, or from the side getBoundary(false) picks for a selection.
			select(this.selectionManager.getWordSelection(getBoundary(false)));
		}
	}

	public void selectWord(RangePoint boundaryPosition) {
		if (hasDocument() && this.selectionManager != null) {
			select(this.selectionManager.getWordSelection(boundaryPosition));
		}
	}

	public void selectWord(int x, int y) {
		if (hasDocument() && this.selectionManager != null) {
			select(this.selectionManager.getWordSelection(this.selectionManager.getBoundaryAt(x, y)));
		}
	}

	public void moveNextWord() {
		if (hasDocument() && this.selectionManager != null) {
			// The next/previous and right/left word variants differ only in the last argument
			// passed, false versus true.
			move(this.selectionManager.getWordBoundary(getCurrentSelectionDescriptor(true), true, false), true);
		}
	}

	public void selectNextWord() {
		if (hasDocument() && this.selectionManager != null) {
			select(this.selectionNavigator.extendHorizontally(getCurrentSelectionDescriptor(false), false, true, false));
		}
	}

	public void movePreviousWord() {
		if (hasDocument() && this.selectionManager != null) {
			move(this.selectionManager.getWordBoundary(getCurrentSelectionDescriptor(false), false, false), true);
		}
	}

	public void selectPreviousWord() {
		if (hasDocument() && this.selectionManager != null) {
			select(this.selectionNavigator.extendHorizontally(getCurrentSelectionDescriptor(false), true, true, false));
		}
	}

	public void moveWordLeft() {
		if (hasDocument() && this.selectionManager != null) {
			move(this.selectionManager.getWordBoundary(getCurrentSelectionDescriptor(false), false, true), true);
		}
	}

	public void selectWordLeft() {
		if (hasDocument() && this.selectionManager != null) {
			select(this.selectionNavigator.extendHorizontally(getCurrentSelectionDescriptor(false), true, true, true));
		}
	}

	public void moveWordRight() {
		if (hasDocument() && this.selectionManager != null) {
			move(this.selectionManager.getWordBoundary(getCurrentSelectionDescriptor(true), true, true), true);
		}
	}

	public void selectWordRight() {
		if (hasDocument() && this.selectionManager != null) {
			select(this.selectionNavigator.extendHorizontally(getCurrentSelectionDescriptor(false), false, true, true));
		}
	}

	public void selectSentence() {
		if (hasDocument() && this.selectionManager != null) {
			// The box boundary is passed as a RangePoint, which is what getSentenceSelection
			// takes.
			select(this.selectionManager.getSentenceSelection((RangePoint) getBoundary(false)));
		}
	}

	public void selectSentence(int x, int y) {
		if (hasDocument() && this.selectionManager != null) {
			select(this.selectionManager.getSentenceSelection((RangePoint) this.selectionManager.getBoundaryAt(x, y)));
		}
	}

	public void selectLine() {
		if (hasDocument() && this.selectionManager != null) {
			select(this.selectionManager.getLineSelection(getBoundary(false)));
		}
	}

	public void moveLineStart() {
		if (hasDocument() && this.selectionManager != null) {
			move(this.selectionManager.getLineEdgeBoundary(getBoundary(false), false), true);
		}
	}

	public void selectLineStart() {
		if (hasDocument() && this.selectionManager != null) {
			// Line start and end are selected through selectBoundary, which asks the selection
			// manager for a selection reaching the edge, not through the navigator.
			selectBoundary(this.selectionManager.getLineEdgeBoundary(getBoundary(false), false), true);
		}
	}

	public void moveLineEnd() {
		if (hasDocument() && this.selectionManager != null) {
			move(this.selectionManager.getLineEdgeBoundary(getBoundary(true), true), true);
		}
	}

	public void selectLineEnd() {
		if (hasDocument() && this.selectionManager != null) {
			selectBoundary(this.selectionManager.getLineEdgeBoundary(getBoundary(true), true), true);
		}
	}

	public void selectBlock() {
		if (hasDocument() && this.selectionManager != null) {
			select(this.selectionManager.getBlockSelection((RangePoint) getBoundary(false)));
		}
	}

	public void selectBlock(int x, int y) {
		if (hasDocument() && this.selectionManager != null) {
			select(this.selectionManager.getBlockSelection((RangePoint) this.selectionManager.getBoundaryAt(x, y)));
		}
	}

	public void moveNextBlock() {
		if (hasDocument() && this.selectionManager != null) {
			move(this.selectionManager.getBlockBoundary(getBoundary(true), false, false), true);
		}
	}

	public void selectNextBlock() {
		if (hasDocument() && this.selectionManager != null) {
			select(this.selectionNavigator.extendVertically(getCurrentSelectionDescriptor(true), false, true));
		}
	}

	public void movePreviousBlock() {
		if (hasDocument() && this.selectionManager != null) {
			move(this.selectionManager.getBlockBoundary(getBoundary(false), true, true), true);
		}
	}

	public void selectPreviousBlock() {
		if (hasDocument() && this.selectionManager != null) {
			select(this.selectionNavigator.extendVertically(getCurrentSelectionDescriptor(false), true, true));
		}
	}


	public void moveNextTableCell() {
		if (hasDocument() && this.selectionManager != null) {
			move(this.selectionManager.getTableCellBoundary(getBoundary(true), false), true);
		}
	}

	public void movePreviousTableCell() {
		if (hasDocument() && this.selectionManager != null) {
			move(this.selectionManager.getTableCellBoundary(getBoundary(false), true), true);
		}
	}

	public void selectPage() {
		if (hasDocument() && this.selectionManager != null) {
			select(this.selectionManager.getPageSelection(getBoundary(false)));
		}
	}

	public void selectPage(int x, int y) {
		if (hasDocument() && this.selectionManager != null) {
			select(this.selectionManager.getPageSelection(this.selectionManager.getBoundaryAt(x, y)));
		}
	}

	public void moveToPage(int pageIndex, boolean isStart, boolean caretCaret) {
		if (hasDocument() && this.selectionManager != null) {
			// isStart is inverted because the callee takes isEndOfPage: moveToPage(3, true, c)
			// goes to the start boundary of page 3.
			moveToPage(viewRoot.getPage(pageIndex), !isStart, caretCaret);
		}
	}

	public void moveNextPage() {
		if (hasDocument() && this.selectionManager != null) {
			move(this.selectionManager.getAdjacentPageBoundary(getBoundary(true), false), true);
		}
	}

	public void selectNextPage() {
		if (hasDocument() && this.selectionManager != null) {
			selectBoundary(this.selectionManager.getPageSelectionBoundary(getBoundary(true), false), true);
		}
	}

	public void movePreviousPage() {

		if (hasDocument() && this.selectionManager != null) {
			move(this.selectionManager.getAdjacentPageBoundary(getBoundary(false), true), true);
		}
	}

	public void selectPreviousPage() {

		if (hasDocument() && this.selectionManager != null) {
			// Starts from getBoundary(true) like selectNextPage; only the direction argument
			// differs.
			selectBoundary(this.selectionManager.getPageSelectionBoundary(getBoundary(true), true), true);
		}
	}

	public void movePageStart() {
		if (hasDocument() && this.selectionManager != null) {
			move(this.selectionManager.getPageEdgeBoundary(getBoundary(false), true), true);
		}
	}

	public void selectPageStart() {
		if (hasDocument() && this.selectionManager != null) {
			selectBoundary(this.selectionManager.getPageEdgeBoundary(getBoundary(false), true), true);
		}
	}

	public void movePageEnd() {
		if (hasDocument() && this.selectionManager != null) {
			move(this.selectionManager.getPageEdgeBoundary(getBoundary(true), false), true);
		}
	}

	public void selectPageEnd() {

		if (hasDocument() && this.selectionManager != null) {
			selectBoundary(this.selectionManager.getPageEdgeBoundary(getBoundary(true), false), true);
		}
	}

	public void selectAll() {

		if (hasDocument() && this.selectionManager != null) {
			// Passes false, so selecting everything does not scroll the viewport.
			select(this.selectionManager.getDocumentSelection(getBoundary(false)), false);
		}
	}

	public void moveDocumentStart() {
		// Also used by setDocument and EnabledListener to place the caret initially.
		moveDocumentStart(true);
	}

	public void moveDocumentStart(boolean caretUpdate) {
		if (hasDocument() && this.selectionManager != null) {
			move(this.selectionManager.getDocumentBoundary(getBoundary(false), true), caretUpdate);
		}
	}

	public void selectDocumentStart() {
		selectDocumentStart(true);
	}

	public void selectDocumentStart(boolean caretUpdate) {

		if (hasDocument() && this.selectionManager != null) {
			selectBoundary(this.selectionManager.getDocumentBoundary(getBoundary(false), true), caretUpdate);
		}
	}

	public void moveDocumentEnd() {
		moveDocumentEnd(true);
	}

	public void moveDocumentEnd(boolean caretUpdate) {

		if (hasDocument() && this.selectionManager != null) {
			move(this.selectionManager.getDocumentBoundary(getBoundary(false), false), caretUpdate);
		}
	}

	public void selectDocumentEnd() {
		selectDocumentEnd(true);
	}

	public void selectDocumentEnd(boolean caretUpdate) {
		if (hasDocument() && this.selectionManager != null) {
			selectBoundary(this.selectionManager.getDocumentBoundary(getBoundary(false), false), caretUpdate);
		}
	}

	public void moveToPoint(int x, int y) {
		if (hasDocument() && this.selectionManager != null) {
			// A result with a selection is applied as a selection, otherwise its dot becomes the
			// caret; neither path scrolls the viewport.
			SelectionDescriptor descriptor = this.selectionManager.getSelectionAt(x, y);

			if (descriptor != null) {
				if (descriptor.hasSelection()) {
					select(descriptor, false);
				} else if (descriptor.hasDot()) {
					move(descriptor.getDot(), false);
				}
			}
		}
	}

	public void moveToPoint(Point newLocation) {
		if (newLocation != null) {
			moveToPoint(newLocation.x, newLocation.y);
		}
	}

	public void selectToPoint(int x, int y) {
		if (hasDocument() && this.selectionManager != null) {
			BoxBoundary point = this.selectionManager.getBoundaryAt(x, y);

			if (point != null) {
				// Passes no range and does not scroll; nothing happens when no boundary is found
				// at the point.
				select(this.selectionManager.getSelectionTo(point, (ElementRange) null), false);
			}
		}
	}

	private BoxBoundary adjustForInlineEnd(int x, int y, BoxBoundary correctedPoint) {
		// Correct a point after the mark that lies at the end of its block.
		if (correctedPoint.compareTo(getCurrentMark(correctedPoint)) > 0
				&& getEditorKit().getBlockToolkit().determineBlock(correctedPoint).isAtEnd(correctedPoint)) {
			// Applies only when the point lies after the current mark and at the end of its block,
			// and its box has an inline formatting context whose last line has bounds.
			BoxView inlineFormattingContext = correctedPoint.getBoxView().getInlineFormattingContext();

			if (inlineFormattingContext != null) {
				GlyphRun lastRun = inlineFormattingContext.getInlineFormattingData().getLines().getLast();

				if (lastRun != null) {
					Rectangle2D lastLine = lastRun.getLineBounds();

					// Past the horizontal center of the last line the adjacent boundary is used.
					if (lastLine != null && x > lastLine.getCenterX()) {
						// Example: a last line spanning x 0 to 200 has center 100; x = 150 takes
						// the adjacent boundary, x = 80 keeps the point. Without an adjacent
						// boundary the point is kept.
						BoxBoundary potentialBoundary = viewRoot.getCaretToolkit().getAdjacentBoundary(correctedPoint);
						if (potentialBoundary != null) {
							return potentialBoundary;
						}
					}
				}
			}
		}
		
		return correctedPoint;
	}

	public void movePageUp() {
		if (hasDocument()) {
			// The flag is set on pageScrollHandler, the listener registered with pageScroller in
			// setComponent, before scrolling. Both are null until a component is attached.
			pageScrollHandler.setSelecting(false);
			pageScroller.scroll(true);
		}
	}

	public void movePageDown() {
		if (hasDocument()) {
			pageScrollHandler.setSelecting(false);

			pageScroller.scroll(false);
		}
	}

	public void selectPageUp() {
		if (hasDocument()) {
			pageScrollHandler.setSelecting(true);

			pageScroller.scroll(true);
		}
	}

	public void selectPageDown() {
		if (hasDocument()) {
			pageScrollHandler.setSelecting(true);
			pageScroller.scroll(false);
		}
	}

	public void move(RangePoint position) {
		if (position != null) {
			// Overloads without caretUpdate scroll the caret into view.
			move(position.getNode(), position.getOffset());
		}
	}

	public void move(RangePoint position, boolean caretUpdate) {
		if (position != null) {
			move(position.getNode(), position.getOffset(), caretUpdate);
		}
	}

	public void move(Node container, int indexInContainer) {
		if (selectionManager != null) {
			// Resolves node and offset into a box boundary through the selection manager.
			move(selectionManager.getBoundary(container, indexInContainer), true);
		}
	}

	public void move(Node container, int indexInContainer, boolean caretUpdate) {
		if (selectionManager != null) {
			move(selectionManager.getBoundary(container, indexInContainer), caretUpdate);
		}
	}

	public void select(ElementRange[] selectionRanges) {
		select(selectionRanges, true);
	}

	public void select(ElementRange[] selectionRanges, boolean caretUpdate) {
		// Null or empty arrays are ignored. A single range goes through range resolution; several
		// become a selection list whose dot is the boundary resolved for the last range, with no
		// mark and type SELECTION_NONE.
		if ((selectionRanges != null) && (selectionRanges.length > 0)) {
			if (selectionRanges.length == 1) {
				select(selectionRanges[0], caretUpdate);
			} else {
				Range lastRange = selectionRanges[selectionRanges.length - 1];
				BoxBoundary newDot = selectionManager.getRangeBoundary(lastRange.getStartContainer(), lastRange.getStartOffset(), lastRange.getEndContainer(), lastRange.getEndOffset(), false, false);
	
				select(newDot, null, selectionRanges, true, true, true, caretUpdate, SELECTION_NONE);
			}
		}
	}

	public void select(Node startContainer, int startOffset, Node endContainer, int endOffset, boolean caretUpdate) {
		if (selectionManager != null) {
			// The selection manager resolves the range into a descriptor, which is then applied.
			select(selectionManager.getRangeSelection(startContainer, startOffset, endContainer, endOffset, false), caretUpdate);
		}
	}

	public void select(Node startContainer, int startOffset, Node endContainer, int endOffset) {
		select(startContainer, startOffset, endContainer, endOffset, true);
	}

	public void select(Range range) {
		select(range, true);
	}

	public void select(Range range, boolean caretUpdate) {
		if (range != null) {
			select(range.getStartContainer(), range.getStartOffset(), range.getEndContainer(), range.getEndOffset(), caretUpdate);
		}
	}

	public void selectNode(Node node) {
		selectNode(node, true);
	}

	public void selectNode(Node node, boolean caretUpdate) {
		if (node != null) {
			select(new ElementRange(node), caretUpdate);
		}
	}

	/**
	 * Selects each of the given nodes as one range of a selection list.
	 * 
	 * @see #selectNode(Node,boolean)
	 */
	public void selectNodes(Node[] nodes) {
		if (nodes != null) {
			int nodesCount = nodes.length;

			if (nodesCount > 0) {
				ElementRange[] newSelection = new ElementRange[nodesCount];

				for (int nodeIndex = 0; nodeIndex < nodesCount; nodeIndex++) {
					newSelection[nodeIndex] = new ElementRange(nodes[nodeIndex]);
				}

				select(newSelection);
			}
		}
	}

	/**
	 * @see #selectNodes(Node[])
	 */
	public void selectNodes(Collection nodes) {
		if ((nodes != null) && !nodes.isEmpty()) {
			ElementRange[] newSelection = new ElementRange[nodes.size()];
			Iterator nodesIterator = nodes.iterator();
	
			for (int nodeIndex = 0; nodesIterator.hasNext(); ) {
				// The index advances inside the loop body, once per element.
				newSelection[nodeIndex++] = new ElementRange((Node) nodesIterator.next());
			}
	
			select(newSelection);
		}
	}

	public void selectNodes(ListModel nodes) {
		if (nodes != null) {
			int nodesCount = nodes.getSize();
			// An empty model builds an empty array, which select ignores.
			ElementRange[] newSelection = new ElementRange[nodesCount];
	
			for (int nodeIndex = 0; nodeIndex < nodesCount; nodeIndex++) {
				newSelection[nodeIndex] = new ElementRange((Node) nodes.getElementAt(nodeIndex));
			}
	
			select(newSelection);
		}
	}

	/**
	 * Selects the contents of the given node.
	 * 
	 * @see #select(Node,int,Node,int)
	 */
	public void selectNodeContents(Node node) {
		// select(Range) resolves the contents range through the selection manager and scrolls.
		select(ElementRange.ofContents(node));
	}

	public void select(RangePoint startBoundary, RangePoint endBoundary) {
		select(startBoundary, endBoundary, true);
	}

	public void select(RangePoint boundary1, RangePoint boundary2, boolean caretUpdate) {
		if ((boundary1 != null) && (boundary2 != null)) {
			select(boundary1.getNode(), boundary1.getOffset(), boundary2.getNode(), boundary2.getOffset(), caretUpdate);
		}
	}

	/**
	 * Selects a span of the view's character sequence.
	 */
	public void select(TextSpan span) {
		if (span != null) {
			// Example: start 5 with length 3 selects indices 5 to 8.
			select(span.start, span.start + span.getLength());
		}
	}

	public void select(int startPos, int endPos) {
		if (hasDocument() && this.selectionManager != null) {
			select(this.selectionManager.getIndexSelection(startPos, endPos));
		}
	}

	public void select(RangePoint boundary) {
		if (boundary != null) {
			select(boundary.getNode(), boundary.getOffset());
		}
	}

	public void select(Node container, int indexInContainer) {
		if (hasDocument() && this.selectionManager != null) {
			selectBoundary(this.selectionManager.getBoundary(container, indexInContainer), true);
		}
	}

	private void selectBoundary(BoxBoundary boundary, boolean caretUpdate) {
		// Asks the selection manager for a selection reaching the boundary, passing no range, and
		// applies it.
		select(this.selectionManager.getSelectionTo(boundary, (ElementRange) null), caretUpdate);
	}

	/**
	 * Removes the dot, the mark and the selection.
	 */
	public void clear() {
		// A null dot takes the branch that also drops the mark and hides the caret; the null range
		// array filters to null.
		select(null, null, null, true, true, true, true, SELECTION_NONE);
	}

	public void select(SelectionDescriptor descriptor) {
		select(descriptor, true);
	}

	public void select(SelectionDescriptor descriptor, boolean caretUpdate) {
		if (descriptor != null) {
			select(descriptor.getDot(), descriptor.getMark(), descriptor.getSelections(), true, true, true, caretUpdate, descriptor.getSelectionType());
		}
	}

	public void select(BoxBoundary newDot, BoxBoundary newMark, ElementRange[] newSelections,
	boolean updateDot, boolean updateMark, boolean updateSelections, boolean caretUpdate, int newSelectionType) {
		// Nothing happens without a document and a component. With auto update off, the values are
		// only stored further down.
		if (hasDocument() && component != null) {
			if (isAutoUpdate()) {
				boolean changed = false;
				boolean dotChanged = false;
				boolean selectionChanged = false;

				// While pendingChange is false, boundariesEqual returns false even for equal
				// boundaries, so any dot passed here counts as changed.
				if (updateDot && !boundariesEqual(newDot, dot)) {
					changed = true;
					dotChanged = true;
					// This first repaint clears the old caret area before the bounds change; the
					// second one paints the new area.
					repaint();
	
					if (newDot != null) {
						dot = newDot;
						dotBlock = null;
						// Saves the index for ViewEventHandler and recomputes the rectangle used
						// by paint, repaint and scrollToViewport. visible is set so a new position
						// shows at once.
						dotIndex = getDotIndex();
						bounds = computeBounds();
						
						repaint();
						visible = true;
					} else {
						// Removing the dot also drops the mark, but the mark step below can set it
						// again from newMark.
						dot = null;
						dotBlock = null;
						dotIndex = Integer.MIN_VALUE;
						mark = null;
						bounds = null;
						visible = false;
					}
				}

				if (updateSelections) {
					// An array of only collapsed or null ranges becomes null, so it counts as no
					// selection.
					ElementRange[] newSelectionSet = filterSelection(newSelections);

					if (!ObjectUtils.areEqual(newSelectionSet, selections)) {
						changed = true;
						selectionChanged = true;
						selections = newSelectionSet;
						selectionType = newSelectionType;
						// The style range is told about the new ranges, so highlighting follows
						// the selection.
						styleRange.update(new SelectionChangeEdit(selections));
					}
				}
	
				if (updateMark) {
					if (!boundariesEqual(newMark, mark)) {
						changed = true;
						// The mark is set after the dot, so it replaces the null stored when the
						// dot was removed.
						mark = newMark;
					}
				}

				if (changed) {
					pendingChange = true;
				}

				// Scrolls even when nothing changed.
				if (caretUpdate) {
					scrollToViewport();
				}

				// A mark-only change neither restarts blinking nor prompts.
				if (dotChanged || selectionChanged) {
					updateBlinkTimer();
					prompt();
				}

				if (changed) {
					try {

						// The page scroller is reset after any change; a failure is printed, and
						// the events below still fire.
						pageScroller.reset();
					} catch (Exception ex) {
						ex.printStackTrace();
					}

					CaretEvent fire = new CaretEvent(this, dotChanged, selectionChanged);
	
					// Alternate listeners are told only when the caret type (none, dot, selection)
					// changes; default listeners hear every change. Both receive the same event
					// object.
					if (updateCaretType()) {
						alternateCaretListeners.fire(fire, eventDispatcher);
					}
	
					caretListeners.fire(fire, eventDispatcher);
				}
			} else {
				// Only the latest deferred call survives. The update flags and caretUpdate are not
				// stored; setAutoUpdate replays with all of them true.
				pendingSelect = true;
				pendingDot = newDot;
				pendingMark = newMark;
				pendingSelection = newSelections;
				pendingSelectionType = newSelectionType;
			}
		}
	}

	// Boundaries only count as equal while a change is pending.
	private boolean boundariesEqual(BoxBoundary object1, BoxBoundary object2) {
		// Besides equals, box view, location and anchor must match, so the same node and offset in
		// a rebuilt view counts as different. Example: with pendingChange false, comparing null
		// with null gives false.
		return pendingChange && ((object1 == object2) ||
			((object1 != null) && (object2 != null)
				&& object1.equals(object2) && ObjectUtils.areEqual(object1.getBoxView(), object2.getBoxView()) && ObjectUtils.areEqual(object1.getLocation(), object2.getLocation())
				&& ObjectUtils.areEqual(object1.getAnchor(), object2.getAnchor())));
	}

	private ElementRange[] filterSelection(ElementRange[] isStart) {
		// The given array is returned unchanged, collapsed or null entries included, as soon as
		// one entry is a non-collapsed range.
		if (hasNonCollapsedRange(isStart)) {
			return isStart;
		} else {
			return null;
		}
	}

	private boolean hasNonCollapsedRange(Range[] range) {
		if (range != null) {
			for (int rangeIndex = 0; rangeIndex < range.length; rangeIndex++) {
				if ((range[rangeIndex] != null) && !range[rangeIndex].getCollapsed()) {
					return true;
				}
			}
		}
		
		return false;
	}

	public void addCaretListener(CaretListener listener) {
		addCaretListener(true, listener);
	}

	public void addCaretListener(boolean isDefault, CaretListener listener) {
		// true adds to the default list; false adds to the alternate list, which fires only on
		// caret type changes.
		if (isDefault) {
			caretListeners.add(listener);
		} else {
			alternateCaretListeners.add(listener);
		}
	}

	public void removeCaretListener(CaretListener listener) {
		removeCaretListener(true, listener);
	}

	public void removeCaretListener(boolean isDefault, CaretListener listener) {
		if (isDefault) {
			caretListeners.remove(listener);
		} else {
			alternateCaretListeners.remove(listener);
		}
	}

	private boolean shouldPaintCaret() {
		// Needs an editable component, a dot and bounds. A selection hides the caret unless it is
		// dashed, and the policy for the current focus state must not be POLICY_NONE.
		return (component != null) && component.isEditable() && (dot != null) && (bounds != null) && (!hasSelection() || dashed) &&
			(focused && (activePolicy != POLICY_NONE) || !focused && (inactivePolicy != POLICY_NONE));
	}

	@Override
	public void paint(Graphics context) {
		// visible is toggled by the blink timer, so the caret is skipped on alternate ticks.
		if (shouldPaintCaret() && visible && (color != null)) {
			Graphics2D g2d = (Graphics2D) (context);

			if (dashed) {
				g2d.setColor(color);

				// Used only in the non-XOR branch, where it is overwritten with the current hint
				// so antialiasing can be restored after drawing.
				Object implAAValue = RenderingHints.VALUE_ANTIALIAS_ON;

				if (xorMode != null) {
					g2d.setXORMode(xorMode);
				} else {
					implAAValue = g2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
					g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
				}

				// The dash array { 1f } gives dashes and gaps of one unit. The line runs down the
				// middle of the bounds, inset by width / 2 (integer division) at both ends.
				// Example: bounds x 10, y 20, width 2, height 16 give a line at x 11 from y 21 to
				// 35.
				g2d.setStroke(new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0f, new float[] { 1f }, 0f));
				g2d.draw(new Line2D.Float(bounds.x + bounds.width / 2f, bounds.y + width / 2, bounds.x + bounds.width / 2f, bounds.y + bounds.height - width / 2));

				if (xorMode != null) {
					// Restores paint mode so later painting on the same graphics is not XORed.
					g2d.setPaintMode();
				} else {
					g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, implAAValue);
				}
			} else {
				g2d.setColor(color);

				if (xorMode != null) {
					g2d.setXORMode(xorMode);
				}
				// The solid caret fills its whole rectangle.
				g2d.fill(bounds);

				if (xorMode != null) {
					g2d.setPaintMode();
				}
			}
		}
	}

	public void prompt() {
		// Restarting delays the next toggle by a full interval, so the caret stays visible right
		// after activity; nothing happens while blinking is stopped.
		if (hasDocument() && (blinkTimer != null) && blinkTimer.isRunning()) {
			blinkTimer.restart();
			visible = true;
			repaint();
		}
	}

	public void repaint() {
		if (hasDocument() && (component != null) && (bounds != null)) {
			// Repaints only the caret rectangle; nothing without bounds.
			component.repaint(bounds.getBounds());
		}
	}

	public void scrollToViewport() {
		if ((component != null) && (bounds != null)) {
			// Example: a viewport 600 wide at x 0 and a caret at x 700 with width 2 give a 200
			// padding, so the scrolled rectangle has x 500 and width 402. An empty viewport is
			// skipped.
			Rectangle vizRect = component.getViewPortRectangle();

			if (!vizRect.contains(bounds) && !vizRect.isEmpty()) {
				// Horizontal padding is a third of the viewport width.
				int widthScrollUnit = vizRect.width / 3;
				int heightScrollUnit = 1;

				Rectangle scrollRect = bounds.getBounds();

				// Pad horizontally only if bounds is off left or right of viewport.
				if ((bounds.x < vizRect.x) || (bounds.x + bounds.width > vizRect.x + vizRect.width)) {
					scrollRect.x -= widthScrollUnit;
					scrollRect.width += widthScrollUnit * 2;
				}

				// Pad vertically only if bounds is off top or bottom of viewport.
				if ((bounds.y < vizRect.y) || (bounds.y + bounds.height > vizRect.y + vizRect.height)) {
					scrollRect.y -= heightScrollUnit;
					scrollRect.height += heightScrollUnit * 2;
				}

				component.scrollRectToVisible(scrollRect);
			}
		}
	}

	// Computes the caret rectangle from the dot's location and font, aligned to the grid.
	private Rectangle2D.Float computeBounds() {
		// The height field is set here before scaling; the rectangle returned is in component
		// coordinates.
		if ((dot != null) && (component != null)) {
			Point2D.Float position = dot.getLocation();
			BoxView viewRootView = dot.getBoxView();

			if ((position != null) && (viewRootView != null) && (viewRootView.getViewRoot() != null)) {
				float top = 0;
				float bottom = 0;

				if (viewRootView.isInline()) {
					top = Math.max(getAscent(), 1);
					bottom = getDescent();
				} else {
					top = Math.max(getAscent(), 1);
					bottom = getDescent();
				}

				// Outside inline content the caret spans the margin box.
				if (!viewRootView.isInline()) {
					// Example: margin box y 100 and height 50 with the dot at y 120 give top 20,
					// bottom 30 and height 50.
					top = position.y - viewRootView.getMarginBoxY();
					bottom = viewRootView.getMarginBoxY() + viewRootView.getMarginBoxHeight() - position.y;
				}

				height = Math.round(top + bottom);

				if (height < minHeight) {
					// Add difference to ascent and descent.
					int itheight = minHeight - height;
					// Example: ascent 0.4 and descent 0.3 give top 1 (ascent is raised to at least
					// 1), height round(1.3) = 1 and a difference of 3; bottom gains 1 and top
					// gains 2, so the height becomes 4.
					int thericeIts = itheight / 2;
					bottom += thericeIts;
					top += (itheight - thericeIts);
					height = minHeight;
				}

				// The position and height are scaled by the paint scaling but the width is not;
				// subtracting half the width centers the caret on the dot's x. The local width and
				// height shadow the fields.
				float scale = component.getPaintScaling();
				float left = position.x * scale - width / 2f;
				float rise = (position.y - top) * scale;
				float width = this.width;
				float height = this.height * scale;

				// A transform scaled by the system default scale is passed to each GridAligner
				// call.
				AffineTransform transform = new AffineTransform();
				double defaultScale = component.getSystemDefaultScale();
				transform.scale(defaultScale, defaultScale);

				GridAligner gridAlign = viewRoot.getGridAlign();
				left = gridAlign.alignX(left, transform);
				rise = gridAlign.alignY(rise, transform);
				width = gridAlign.alignWidth(gridAlign.snap(width, GridAligner.SNAP, false, transform), false, transform);
				height = gridAlign.alignHeight(height, transform);

				return new Rectangle2D.Float(left, rise, width, height);
			}
		}
		
		return null;
	}

	private float getAscent() {
		// Called only from computeBounds after it has checked that dot is not null.
		if (dot.getBoxView() != null) {
			return dot.getBoxView().getFontData().getAscent();
		}
		
		return 0;
	}

	private float getDescent() {
		if (dot.getBoxView() != null) {
			return dot.getBoxView().getFontData().getDescent();
		}
		
		return 0;
	}
	
	private BreakIterator getWordBreakIterator() {
		if (wordBreakIterator == null) {
			// Word instance for the default locale, created once and reused.
			wordBreakIterator = BreakIterator.getWordInstance();
		}
		return wordBreakIterator;
	}

	BoxBoundary getPageBoundary(PageBox page, boolean isEndOfPage) {
		if (page != null) {
			// The page location is turned into its end boundary for the end of the page and its
			// start boundary otherwise; null without a page or location.
			CaretLocation aboutBP = viewRoot.getCaretToolkit().getPageLocation(page, isEndOfPage);

			if (aboutBP != null) {
				if (isEndOfPage) {
					return viewRoot.getCaretToolkit().getEndBoundary(aboutBP);
				} else {
					return viewRoot.getCaretToolkit().getStartBoundary(aboutBP);
				}
			}
		}
		
		return null;
	}

	// Index of the page holding the box in paged media, else -1.
	private int getPageIndex(BoxView boundaryObject) {
		if (boundaryObject != null) {
			ViewRoot root = boundaryObject.getViewRoot();

			if ((root != null) && root.isPagedMedia()) {
				PageBox page = boundaryObject.getPageBox();

				if (page != null) {
					return page.getIndex();
				}
			}
		}
		
		return -1;
	}
	
	public int getIndexAtPoint(int x, int y) {
		if (selectionManager != null) {
			// -1 without a selection manager, descriptor or dot.
			SelectionDescriptor descriptor = selectionManager.getSelectionAt(x, y);

			if (descriptor != null) {
				BoxBoundary dot = descriptor.getDot();

				if (dot != null) {
					return dot.getIndex();
				}
			}
		}
		
		return -1;
	}
	
	public int getIndexAtPoint(Point point) {
		if (point != null) {
			return getIndexAtPoint(point.x, point.y);
		}
		
		return -1;
	}
	
	public BoxBoundary getBoxViewBoundary(Node container, int indexInContainer) {
		// Needs an attached component; selectionManager is null otherwise.
		return selectionManager.getBoundary(container, indexInContainer);
	}

	public BoxBoundary getBoxViewBoundary(RangePoint boundary) {
		if (boundary != null) {
			return getBoxViewBoundary(boundary.getNode(), boundary.getOffset());
		}

		return null;
	}

	public void move(BoxBoundary position) {
		move(position, true);
	}

	public void move(BoxBoundary position, boolean caretUpdate) {
		if (position != null) {
			// The position object becomes the dot and a new boundary built from it becomes the
			// mark; the selection is removed.
			select(position, new BoxBoundary(position), null, true, true, true, caretUpdate, SELECTION_NONE);
		}
	}

	public void moveToPage(PageBox page, boolean isEndOfPage, boolean caretCaret) {
		if (selectionManager != null) {
			// The page boundary is resolved again through the selection manager before moving; the
			// cast takes the BoxBoundary as a RangePoint.
			move(this.selectionManager.resolveBoundary((RangePoint) getPageBoundary(page, isEndOfPage)), caretCaret);
		}
	}

	public void select(BoxBoundary startBoundary, BoxBoundary endBoundary) {
		if ((startBoundary != null) && (endBoundary != null)) {
			// Node and offset are resolved anew, and the result is scrolled into view.
			select(startBoundary.getNode(), startBoundary.getOffset(), endBoundary.getNode(), endBoundary.getOffset());
		}
	}

	public StyleRangeBase getSelectionStyleRange() {
		return this.styleRange;
	}

	/**
	 * Follows the component's document.
	 */
	final class DocumentListener implements PropertyChangeListener {
		@Override
		public void propertyChange(PropertyChangeEvent event) {
			// A null new value detaches the caret from the old document.
			setDocument((PSVIDocumentImplExt) event.getNewValue());
		}
	}

	/**
	 * Adds a caret edit at the creation and at the closing of each undoable
	 * edit group.
	 */
	final class UndoGroupListener implements UndoableEditGroupListener {
		@Override
		public void groupCreated(UndoableEditGroupEvent event) {
			// Each undoable edit group receives one caret edit when created, with false, and one
			// when closed, with true.
			event.getManager().getCurrentGroup().addEdit(new UndoableCaretEdit(Caret.this, false));
		}
	
		@Override
		public void groupClosed(UndoableEditGroupEvent event) {
			event.getManager().getCurrentGroup().addEdit(new UndoableCaretEdit(Caret.this, true));
		}
	}

	final class FocusHandler implements FocusListener {
		@Override
		public void focusGained(FocusEvent event) {
			try {
				// Exceptions are logged through the component instead of propagating to the focus
				// event dispatch.
				setFocused(true);
			} catch (Exception ex) {
				if (component != null) {
					component.getLog().throwable(ex, "Unable to handle focusGained event (ComponentFocusListener)");
				}
			}
		}

		@Override
		public void focusLost(FocusEvent event) {
			try {
				setFocused(false);
			} catch (Exception ex) {
				if (component != null) {
					component.getLog().throwable(ex, "Unable to handle focusLost event (ComponentFocusListener)");
				}
			}
		}
	}

	final class ViewportListener implements ChangeListener {
		@Override
		public void stateChanged(ChangeEvent event) {
			// Viewport changes restart blinking while it is active, so the caret shows during
			// scrolling.
			prompt();
		}
	}

	/**
	 * Recomputes the caret bounds when the component's zoom changes.
	 */
	final class ZoomListener implements PropertyChangeListener {
		@Override
		public void propertyChange(PropertyChangeEvent event) {
			try {
				// Only the rectangle is recomputed; no repaint is requested here.
				bounds = computeBounds();
			} catch (Exception ex) {
				if (component != null) {
					component.getLog().throwable(ex, "Unable to compute rectangle in ComponentZoomListener");
				}
			}
		}
	}

	final class EnabledListener implements PropertyChangeListener {
		@Override
		public void propertyChange(PropertyChangeEvent event) {
			// Enabling moves the caret to the document start; disabling removes dot, mark and
			// selection.
			if (component.isEnabled()) {
				moveDocumentStart();
			} else {
				clear();
			}
		}
	}

	/**
	 * Toggles the caret visibility on each tick of {@link #blinkTimer}.
	 */
	final class BlinkListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent event) {
			try {
				// Each tick flips visibility and repaints only the caret rectangle.
				visible = !visible;
				repaint();
			} catch (Exception ex) {
				if (component != null) {
					component.getLog().throwable(ex, "Unable to perform in BlinkTimerListener");
				}
			}
		}
	}

	/**
	 * Style range that paints the current selection with the caret's
	 * selection colors.
	 */
	final class SelectionStyleRange extends StyleRangeBase {
		private HighlightStyle highlightStyle;
		private final RangeIterator rangeIterator = new RangeIterator(this);

		@Override
		public Color getFillColor(BoxView boxView) {
			// Shape boxes whose range type is 2 get no fill; all others get the selection
			// background.
			if (boxView.isShape() && Caret.this.getSelectionStyleRange() != null && Caret.this.getSelectionStyleRange().getRangeType(boxView) == 2) {
				return null;
			}
			return selectionBackgroundColor;
		}

		@Override
		protected short[] getContentTypes(BoxView boxViewContext) {
			// Generated content keeps the base class content types.
			if (boxViewContext.isGeneratedContent()) {
				return super.getContentTypes(boxViewContext);
			} else {
				return nonGeneratedTypes;
			}
		}

		@Override
		protected Color getBackgroundColor(BoxView boxViewContext) {
			return selectionBackgroundColor;
		}

		@Override
		public HighlightStyle getHighlightStyle(BoxView boxViewContext, Range forContext) {
			// A context range that intersects none of the iterated ranges gets no highlight; a
			// null context always gets the style, which is created once and shared.
			if ((forContext != null) && !intersectsRange(forContext)) {
				return null;
			}

			if (highlightStyle == null) {
				highlightStyle = new SelectionStyle();
			}

			return highlightStyle;
		}

		private boolean intersectsRange(Range range) {
			// Stops at the first intersecting range; false when the iterator cannot start on the
			// range.
			if (rangeIterator.start(range)) {
				while (rangeIterator.hasCurrent()) {
					if (RangeUtils.intersects(rangeIterator.current(), range)) {
						return true;
					}

					rangeIterator.next();
				}
			}
	
			return false;
		}

		final class SelectionStyle extends HighlightStyleBase {
			@Override
			protected Color getForeground() {
				// Reads the caret's fields on each call, so the color setters take effect without
				// a new style.
				return selectionColor;
			}

			@Override
			protected Color getBackground() {
				return selectionBackgroundColor;
			}
		}
	}

	/**
	 * Restores the selection after the view of the dot was rebuilt: events
	 * 1 and 2 for the dot's box view mark the selection as pending, event 3
	 * resets the pending change flag and event 4 reselects.
	 */
	final class ViewEventHandler implements ViewEventListener {
		/**
		 * The states are ordered, so event 1 can compare with < to avoid lowering a pending
		 * selection.
		 */
		private static final short STATE_NONE = 0;
		private static final short STATE_DOT_PENDING = 1;
		private static final short STATE_SELECTION_PENDING = 2;

		private short state = STATE_NONE;

		@Override
		public void handleViewEvent(int type, BoxView boxView) {
			switch (type) {
				case 1:
					// Event 1 only raises NONE to DOT_PENDING; events for other box views are
					// ignored.
					if ((dot != null) && (boxView == dot.getBoxView()) && (state < STATE_DOT_PENDING)) {
						state = STATE_DOT_PENDING;
					}
					break;
				case 2:
					if ((dot != null) && (boxView == dot.getBoxView())) {
						state = STATE_SELECTION_PENDING;
					}
					break;
				case 3:
					// Clearing pendingChange here makes the reselect on event 4 count as a change,
					// so listeners are notified. Example: events 1, 2, 3, 4 for the dot's view end
					// in selectAtSavedIndex.
					pendingChange = false;
					break;
				case 4:
					// Without a prior event 1 or 2 for the dot's view, event 4 only resets the
					// state.
					if (state == STATE_SELECTION_PENDING) {
						selectAtSavedIndex();
					} else if (state == STATE_DOT_PENDING) {
						selectAtDotOffset();
					}

					state = STATE_NONE;
					break;
				default:
					break;
			}
		}

		private void selectAtDotOffset() {
			if (selectionManager != null) {
				// Uses the index of the current dot at the time of event 4 and collapses the caret
				// there without scrolling.
				int dotIndex = dot.getIndex();
				SelectionDescriptor descriptor = selectionManager.getIndexSelection(dotIndex, dotIndex);

				if (descriptor != null) {
					select(descriptor.getDot(), descriptor.getMark(), descriptor.getSelections(), true, true, true, false, descriptor.getSelectionType());
				}
			}
		}

		private void selectAtSavedIndex() {
			if (selectionManager != null) {
				// Uses the index saved when the dot was last set, before the view was rebuilt, and
				// collapses the caret there without scrolling.
				SelectionDescriptor descriptor = selectionManager.getIndexSelection(dotIndex, dotIndex);

				if (descriptor != null) {
					select(descriptor.getDot(), descriptor.getMark(), descriptor.getSelections(), true, true, true, false, descriptor.getSelectionType());
				}
			}
		}
	}

	/**
	 * Bridges ListenerList to CaretListener for both caret listener lists.
	 */
	static final class EventDispatcher implements ListenerList.ListenerHandler {
		@Override
		public void handleEvent(Object listener, Object event) {
			((CaretListener) listener).caretUpdate((CaretEvent) event);
		}
	}
}
