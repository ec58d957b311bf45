/*
 * Keeps the editing position (the dot), an optional anchor (the mark) and a list of selected
 * ranges for one EditorComponent, and paints the dot as a blinking bar. setComponent attaches
 * listeners to the view root, the component and a PageScroller, and creates the SelectionManager
 * and MainNavigator. setDocument then creates the blink timer, registers with the undo manager and
 * moves to the document start, so a component must be set before a document. The move and select
 * methods work out a target boundary or descriptor through the SelectionManager or MainNavigator
 * and pass it to the eight-argument select. That method updates the state, scrolls, resets
 * blinking and fires CaretEvents, or stores the request as pending while autoUpdate is off. When
 * the view box holding the dot is changed or removed, ModifiedListener places the caret again from
 * its character index.
 */
package com.dallator.edf.caret;

import com.dallator.edf.EditorComponent;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.util.ListenerList;
import com.dallator.util.StringToolkit;
import com.dallator.util.SystemToolkit;
import com.dallator.util.awt.Paintable;
import com.dallator.util.beans.BeanObject;
import com.dallator.util.breakiterator.BreakIteratorFactory;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.swing.PageScroller;
import com.dallator.util.text.Span;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.dom.undo.ManagerEvent;
import com.dallator.xml.core.model.dom.undo.ManagerListener;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.BoxViewBoundary;
import com.dallator.xml.core.view.css.InlineBox;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.annotate.AbstractTextColorAnnotator;
import com.dallator.xml.core.view.css.annotate.Annotator;
import com.dallator.xml.core.view.css.events.BoxModifiedListener;
import com.dallator.xml.core.view.css.highlight.RangeStyle;
import com.dallator.xml.core.view.css.textstyle.TextStyle;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.geom.Line2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.BreakIterator;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.ListModel;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Represents the caret for a EditorComponent.
 */
public class Caret
  extends BeanObject
  implements Paintable {
  // ***** Caret *****

  public static final Color DEFAULT_COLOR = UIManager.getDefaults().getColor("TextPane.caretForeground");
  /**
   * Look-and-feel selection text and highlight colors. They are the starting values of
   * selectionColor and selectionBackgroundColor; UIManager returns null when the key is absent.
   */
  public static final Color FOREGROUND = UIManager.getDefaults().getColor("TextPane.selectionForeground");
  public static final Color BACKGROUND = UIManager.getDefaults().getColor("TextPane.selectionBackground");

  /**
   * Lower bound, in unzoomed units, for the caret height. computeBounds pads any shorter height up
   * to this value.
   */
  private static int minCaretHeight = 4;

  /**
   * Look-and-feel blink interval in milliseconds. It is the starting blinkDelay, and setDocument
   * builds each new Timer with it.
   */
  private static final int blinkRate = UIManager.getDefaults().getInt("TextPane.caretBlinkRate");

  /**
   * One stateless handler shared by every caret. ListenerList calls it to deliver a CaretEvent to
   * each registered CaretListener.
   */
  private static final CaretUpdateHandler caretUpdateHandler = new CaretUpdateHandler();

  // ***** Constants *****

  // ***** Dot Pattern *****

  public final static int DOT_NONE = 0;
  /**
   * shouldPaint only tells DOT_NONE apart from the other values. Any other value allows painting,
   * and the on/off phase comes from the blink timer.
   */
  public final static int DOT_SHOW = 1;
  public final static int DOT_BLINK = 2;

  // ***** Caret Type *****

  public final static int CARET_TYPE_NONE = 0;
  /**
   * Values computed by computeCaretType: SELECTION when there is a non-empty selection list,
   * otherwise DOT when a dot exists, otherwise NONE.
   */
  public final static int CARET_TYPE_DOT = 1;
  public final static int CARET_TYPE_SELECTION = 2;

  // ***** Selection Type ****

  public final static int SELECTION_TYPE_NORMAL = 0;
  /**
   * Stored together with the selection list. In this class only SELECTION_TYPE_WORD is compared,
   * by hasWordSelection and getWordSelection.
   */
  public final static int SELECTION_TYPE_WORD = 1;
  public final static int SELECTION_TYPE_SENTENCE = 2;
  public final static int SELECTION_TYPE_LINE = 3;
  public final static int SELECTION_TYPE_BLOCK = 4;
  public final static int SELECTION_TYPE_PAGE = 5;
  public final static int SELECTION_TYPE_ALL = 6;
  /**
   * clear() uses this value, and it is restored after a pending update has been replayed.
   */
  public final static int SELECTION_TYPE_DEFAULT_VALUE = SELECTION_TYPE_NORMAL;

  // ***** Members *****
  // ***** Caret *****

  private EditorComponent component;

  /**
   * Needed by the element queries (getDotElement, getSelectionStartElement,
   * getSelectionEndElement). While it is null they return null, and the isDot... checks return
   * false.
   */
  private XMLEditorKit editorKit;

  /**
   * Caret width in pixels. setWidth keeps it at 1 or more. height holds the last unzoomed height
   * computed by computeBounds.
   */
  private int width = 2;

  private int height = minCaretHeight;

  /**
   * When true the caret is also painted while a selection exists, and it is drawn as a dashed
   * vertical line instead of a filled rectangle.
   */
  private boolean dashed;

  /**
   * While false, select stores its arguments in the pending fields instead of applying them.
   * Turning it back on replays the last stored request.
   */
  private boolean autoUpdate = true;

  /**
   * Created in setComponent and set to null when the component is removed. Almost every public
   * operation checks selectionManager for null and does nothing without it.
   */
  SelectionManager selectionManager;
  MainNavigator navigator;

  // ***** Blink *****

  private int blinkDelay = blinkRate;
  /**
   * Current blink phase. The timer toggles it. Setting a dot, prompt and focus changes force it to
   * true, and clearing the dot forces it to false.
   */
  private boolean visible;

  // ***** Dot Pattern *****

  private int activePolicy = DOT_BLINK;
  /**
   * activePolicy applies while the component has focus and inactivePolicy while it does not. With
   * the defaults the caret is hidden when focus is lost.
   */
  private int inactivePolicy = DOT_NONE;

  // ***** Color *****

  private Color color = DEFAULT_COLOR;
  private Color selectionColor = FOREGROUND;
  private Color selectionBackgroundColor = BACKGROUND;

  // ***** Tracking Registry Entries *****

  private ViewRoot viewRoot;

  /**
   * Highlight registered with the view root's style range manager. select passes each new
   * selection list to it through setRanges.
   */
  private RangeStyle selectionStyleRange;

  private ModifiedListener modifiedListener;

  /**
   * Each listener is kept in a field so setComponent can remove the same instance when the caret
   * is detached or moved to another component.
   */
  private ComponentFocusListener componentFocusListener;
  private ComponentViewportListener componentViewportListener;
  private ComponentZoomListener componentZoomListener;
  private ComponentDocumentListener componentDocumentListener;
  private ComponentEnabledListener componentEnabledListener;

  /**
   * The PageScroller performs page up/down scrolling. Its listener holds a select flag that the
   * page methods set before each scroll, to choose between moving and extending.
   */
  private PageScrollerListenerImpl pageScrollerListener;
  private PageScroller pageScroller;

  // ***** Document Listeners *****

  private PSVIDocumentImplExt document;

  /**
   * Kept across a switch to another document so the same instance is registered again. It is
   * dropped only when the document becomes null.
   */
  private UndoGroupListener undoGroupListener;

  // ***** Timers *****

  private Timer blinkTimer;

  // ***** Listeners *****

  private BlinkTimerListener blinkTimerListener;

  /**
   * Secondary listeners are notified only when the caret type changes. Primary listeners are
   * notified on every caret event.
   */
  private ListenerList secondaryCaretListeners = new ListenerList();
  private ListenerList caretListeners = new ListenerList();

  // ***** Dot *****

  private BoxViewBoundary dot;
  private Block dotBlock;
  /**
   * The dot's index in the view character sequence, captured each time the dot is set, and
   * Integer.MIN_VALUE without a dot. restoreAtDotIndex uses it after the dot's own box has been
   * removed.
   */
  private int dotIndex = Integer.MIN_VALUE;

  // ***** Mark *****

  private BoxViewBoundary mark;

  // ***** Selection *****

  private BoundaryContainer[] selectionList;
  /**
   * select runs each list through filterSelection, so selectionList is either null or holds at
   * least one non-collapsed range.
   */
  private int selectionType = SELECTION_TYPE_DEFAULT_VALUE;

  private int caretType = CARET_TYPE_NONE;

  // ***** Pending Update *****

  private boolean pendingUpdate;
  /**
   * Arguments of the last select call made while autoUpdate was off. Each new call overwrites
   * them, so only the latest request is replayed.
   */
  private BoxViewBoundary pendingDot;
  private BoxViewBoundary pendingMark;
  private BoundaryContainer[] pendingRanges;
  private int pendingSelectionType;

  // ***** Other *****

  private boolean focused;

  /**
   * Caret rectangle in zoomed component coordinates, or null without a dot. repaint,
   * scrollToViewport and paint all use it.
   */
  private Rectangle bounds;

  /**
   * Created on first use by getWordBreakIterator and reused afterwards.
   */
  private BreakIterator wordBreakIterator;

  // ***** Construction *****
  public Caret() {
    super();
  }

  /**
   * Attaches to the component at once, so listeners, the SelectionManager and painting are set up
   * before the constructor returns.
   */
  public Caret(EditorComponent component) {
    super();
    setComponent(component);
  }

  // ***** Operations *****
  // ***** Component *****

  public void setComponent(EditorComponent component) {
    // Detaches from the old component before attaching to the new one. The style range is removed
    // before viewRoot is set to null because the removal goes through viewRoot. Exceptions in
    // either phase are printed and the method goes on.
    if (! SystemToolkit.objectEquals(component, this.component)) {
      if (this.component != null) {
        try {
          viewRoot.getStyleRangeManager().remove(selectionStyleRange);
          selectionStyleRange = null;

          BoxModifiedListener.removeFrom(viewRoot, modifiedListener);
          modifiedListener = null;

          viewRoot = null;

          selectionManager = null;
          navigator = null;

          this.component.removePropertyChangeListener("document", componentDocumentListener);
          componentDocumentListener = null;

          this.component.removeFocusListener(componentFocusListener);
          componentFocusListener = null;

          this.component.getScrollableSupport().removeViewportChangeListener(componentViewportListener);
          componentViewportListener = null;

          this.component.removePropertyChangeListener("zoom", componentZoomListener);
          componentZoomListener = null;

          this.component.removePropertyChangeListener("enabled", componentEnabledListener);
          componentEnabledListener = null;

          pageScroller.removePageScrollerListener(pageScrollerListener);
          pageScrollerListener = null;

          pageScroller.setComponent(null);
          pageScroller = null;

          this.component.getPaintSupport().removePaintable(this);
        }
        catch (Throwable e) {
          e.printStackTrace();
        }
      }

      // Kept only to report the old value in the "component" property change event.
      EditorComponent previousComponent = this.component;

      this.component = component;

      if (this.component != null) {
        try {
          // viewRoot has to be fetched first, because the selection highlight and the box
          // modification listener are both attached to it.
          viewRoot = this.component.getViewRoot();

          selectionStyleRange = new SelectionStyleRange();
          viewRoot.getStyleRangeManager().addLast(selectionStyleRange);

          modifiedListener = new ModifiedListener();
          BoxModifiedListener.addTo(viewRoot, modifiedListener);

          componentDocumentListener = new ComponentDocumentListener();
          this.component.addPropertyChangeListener("document", componentDocumentListener);

          componentFocusListener = new ComponentFocusListener();
          this.component.addFocusListener(componentFocusListener);

          componentViewportListener = new ComponentViewportListener();
          this.component.getScrollableSupport().addViewportChangeListener(componentViewportListener);

          componentZoomListener = new ComponentZoomListener();
          this.component.addPropertyChangeListener("zoom", componentZoomListener);

          componentEnabledListener = new ComponentEnabledListener();
          this.component.addPropertyChangeListener("enabled", componentEnabledListener);

          // The PageScroller is bound to this component. Its listener receives this caret so that
          // scrolling results can be applied back here.
          pageScroller = new PageScroller(this.component);

          pageScrollerListener = new PageScrollerListenerImpl(this);
          pageScroller.addPageScrollerListener(pageScrollerListener);

          // MainNavigator wraps the SelectionManager, so the SelectionManager has to exist first.
          selectionManager = new SelectionManager(this);
          navigator = new MainNavigator(selectionManager);

          this.component.getPaintSupport().addPaintable(this);
        }
        catch (Throwable e) {
          e.printStackTrace();
        }
      }

      // Fired even when setup threw, and only when the component actually changed.
      firePropertyChange("component", previousComponent, this.component);
    }
  }

  public EditorComponent getComponent() {
    return component;
  }

  public void setEditorKit(XMLEditorKit editorKit) {
    this.editorKit = editorKit;
  }

  public XMLEditorKit getEditorKit() {
    return editorKit;
  }

  // ***** Listener classes *****

  final class ComponentDocumentListener implements PropertyChangeListener {
    public void propertyChange(PropertyChangeEvent e) {
      // Follows the component's "document" property. The new value is cast to PSVIDocumentImplExt,
      // so a value of another type throws ClassCastException here.
      setDocument((PSVIDocumentImplExt) e.getNewValue());
    }
  }

  /**
   * Document
   */

  final void setDocument(PSVIDocumentImplExt document) {
    // Switching documents stops and drops the old blink timer and detaches the undo listener.
    // clear() runs while this.document still refers to the old document, so hasDocument() is true
    // and the dot and selection really are cleared, with an event. A new document gets a fresh
    // timer, which is not started here, and the caret moves to its start.
    if (! SystemToolkit.objectEquals(document, this.document)) {

      // Remove previous document

      if (this.document != null) {

        // Remove blink timer listener

        blinkTimer.removeActionListener(blinkTimerListener);
        blinkTimerListener = null;

        // Make sure blink timer stops

        blinkTimer.stop();
        blinkTimer = null;

        // Remove group listener

        this.document.getUndoableEditManager().removeManagerListener(undoGroupListener);

        // If new document is null remove group listener

        if (document == null) {
          // When the new document is non-null the listener is kept and registered again with the
          // new document's undo manager below.
          undoGroupListener = null;
        }

        // Clear caret

        clear();
      }

      // Store document

      this.document = document;

      // Watch document

      if (this.document != null) {

        // Create group listener

        if (undoGroupListener == null) {
          undoGroupListener = new UndoGroupListener();
        }

        // Watch group stack

        this.document.getUndoableEditManager().addManagerListener(undoGroupListener);

        // Create blink action

        blinkTimerListener = new BlinkTimerListener();
        blinkTimer = new Timer(blinkRate, blinkTimerListener);

        // Set caret to start of document

        moveDocumentStart();
      }
    }
  }

  private boolean hasDocument() {
    return document != null;
  }

  public void setWidth(int width) {
    // Values below 1 are clamped, so setWidth(0) stores 1.
    width = Math.max(1, width);

    if (width != this.width) {
      this.width = width;

      Rectangle previousBounds = this.bounds;
      // The repaint covers the union of the old and new rectangles, so the old caret pixels are
      // erased too. For example, old (10,5,2,12) and new (10,5,4,12) give a union of (10,5,4,12).
      bounds = computeBounds();

      if ( (bounds != null) && (previousBounds != null) && (component != null)) {
        // Repaint

        component.repaint(previousBounds.union(bounds));
      }
    }
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  public void setColor(Color color) {
    if (! SystemToolkit.objectEquals(color, this.color)) {
      this.color = color;

      repaint();
    }
  }

  public Color getColor() {
    return color;
  }

  public void setSelectionColor(Color selectionColor) {
    if (! SystemToolkit.objectEquals(selectionColor, this.selectionColor)) {
      this.selectionColor = selectionColor;

      repaint();
    }
  }

  public Color getSelectionColor() {
    return selectionColor;
  }

  public void setSelectionBackgroundColor(Color selectionBackgroundColor) {
    if (! SystemToolkit.objectEquals(selectionBackgroundColor, this.selectionBackgroundColor)) {
      this.selectionBackgroundColor = selectionBackgroundColor;

      repaint();
    }
  }

  public Color getSelectionBackgroundColor() {
    return selectionBackgroundColor;
  }

  public void setDashed(boolean dashed) {
    if (dashed != this.dashed) {
      this.dashed = dashed;

      // prompt only restarts blinking when the timer is running; otherwise the change shows on the
      // next repaint.
      prompt();
    }
  }

  public boolean isDashed() {
    return dashed;
  }

  /**
   * AutoUpdate
   */

  public void setAutoUpdate(boolean autoUpdate) {
    // When autoUpdate comes back on with a request pending, the pending dot is resolved again
    // through getBoxViewBoundary from its container and offset, so a current view and position
    // replace the stored ones. The mark and ranges are used as stored. All four update flags and
    // scrolling are forced to true. Failures are logged, and the pending fields are reset
    // afterwards in every case.
    if (autoUpdate != this.autoUpdate) {
      this.autoUpdate = autoUpdate;

      if ( (this.autoUpdate) && (pendingUpdate)) {
        pendingUpdate = false;

        try {
          BoxViewBoundary dot = null;

          if (pendingDot != null) {
            dot = getBoxViewBoundary(pendingDot.getContainer(), pendingDot.getOffset());
          }

          select(dot, pendingMark, pendingRanges, true, true, true, true, pendingSelectionType);
        }
        catch (Throwable e) {
          if (component != null) {
            component.getLog().throwable(e);
          }
        }

        pendingDot = null;
        pendingMark = null;
        pendingRanges = null;
        pendingSelectionType = SELECTION_TYPE_DEFAULT_VALUE;
      }
    }
  }

  public boolean isAutoUpdate() {
    return autoUpdate;
  }

  /**
   * Visibility
   */

  public boolean isVisible() {
    return visible;
  }

  /**
   * Active Policy
   */

  private void setFocused(boolean focused) {
    // A focus change makes the caret visible at once and repaints it, then starts or stops the
    // timer to match the new focus state.
    if (focused != this.focused) {
      this.focused = focused;

      visible = true;

      repaint();

      updateBlinkTimer();
    }
  }

  public void setActivePolicy(int activePolicy) {
    if (activePolicy != this.activePolicy) {
      this.activePolicy = activePolicy;

      repaint();
    }
  }

  public int getActivePolicy() {
    return activePolicy;
  }

  /**
   * Inactive Policy
   */

  public void setInactivePolicy(int inactivePolicy) {
    if (inactivePolicy != this.inactivePolicy) {
      this.inactivePolicy = inactivePolicy;

      repaint();
    }
  }

  public int getInactivePolicy() {
    return inactivePolicy;
  }

  /**
   * Blink Delay
   */

  public void setBlinkDelay(int blinkDelay) {
    // Sets both the initial and the repeat delay of an existing timer. Before any document is set
    // there is no timer, so only the field changes.
    this.blinkDelay = blinkDelay;

    if (blinkTimer != null) {
      blinkTimer.setInitialDelay(this.blinkDelay);
      blinkTimer.setDelay(this.blinkDelay);
    }
  }

  public int getBlinkDelay() {
    return blinkDelay;
  }

  /**
   * TimerListener
   */

  final class BlinkTimerListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      try {
        // Each tick flips the blink phase and repaints only the caret bounds. Errors are logged
        // through the component rather than left to escape into the timer thread.
        visible = !visible;

        repaint();
      }
      catch (Throwable t) {
        if (component != null) {
          component.getLog().throwable(t);
        }
      }
    }
  }

  private void updateBlinkTimer() {
    if (blinkTimer != null) {
      // Blinks only with a document, focus, a dot and no selection. The timer is restarted only
      // when it is not running, so repeated calls do not reset the blink phase.
      if ( (hasDocument()) && (focused) && (hasDot()) && (! hasSelection())) {
        if (! blinkTimer.isRunning()) {
          // Restart blink timer

          blinkTimer.restart();
        }
      }
      else {
        if (blinkTimer.isRunning()) {
          // Stop blink timer

          blinkTimer.stop();
        }
      }
    }
  }

  public SelectionManager getSelectionManager() {
    return selectionManager;
  }

  // ***** Type *****

  private boolean updateCaretType() {
    // Returns true only when the type changed. select uses the result to decide whether secondary
    // listeners are notified.
    int type = computeCaretType();
    if (type != caretType) {
      caretType = type;

      return true;
    }
    else {
      return false;
    }
  }

  private int computeCaretType() {
    if (hasSelection()) {
      return CARET_TYPE_SELECTION;
    }
    else if (hasDot()) {
      return CARET_TYPE_DOT;
    }

    return CARET_TYPE_NONE;
  }

  public int getCaretType() {
    return caretType;
  }

  // ***** Dot *****

  public boolean hasDot() {
    return dot != null;
  }

  public boolean hasDotOnly() {
    return hasDot() && ! hasSelection();
  }

  public BoundaryPoint getDot() {
    return dot != null ? new BoundaryPoint(dot) : null;
  }

  /**
   * Maps the dot to a character index in the component's view sequence. Returns Integer.MIN_VALUE
   * when there is no dot or no sequence.
   */
  public int getDotIndex() {
    if (dot != null) {
      ViewCharSequence viewCharSequence = component.getViewCharSequence();
      if (viewCharSequence != null) {
        return viewCharSequence.getFirstIndexForBoundaryPoint(dot);
      }
    }

    return Integer.MIN_VALUE;
  }

  public BlockBox getDotBoxView() {
    return dot != null ? dot.getView() : null;
  }

  public Point getDotPosition() {
    return dot != null ? dot.getPosition() : null;
  }

  /**
   * Cached lazily. select clears the cache whenever the dot changes. When the dot's element is not
   * a Block the cache stays null and is looked up again on the next call.
   */
  public Block getDotBlock() {
    if (dotBlock == null) {
      BoundaryContainer dotElement = getDotElement();
      if (dotElement instanceof Block) {
        dotBlock = (Block) dotElement;
      }
    }
    return dotBlock;
  }

  public boolean isDotBlockSpaceOnly() {

    if (dot != null) {
      Block dotBlock = getDotBlock();
      return dotBlock != null && dotBlock.isSpaceOnly();
    }
    else {
      return false;
    }
  }

  /**
   * Resolves the editable block-level element that holds the dot through the editor kit. Null
   * without a dot or without an editor kit.
   */
  public BoundaryContainer getDotElement() {
    return dot != null && editorKit != null ? (BoundaryContainer) editorKit.getEditableBlockElement(dot) : null;
  }

  public boolean isDotAtBlockStart() {
    if (dot != null) {
      BoundaryContainer dotElement = getDotElement();

      // instanceof is already false for null, so a null element gives false.
      if (dotElement != null && dotElement instanceof Block) {
        return ((Block) dotElement).isFirstPosition(dot);
      }
    }

    return false;
  }

  public boolean isDotAtBlockEnd() {
    if (dot != null) {
      BoundaryContainer dotElement = getDotElement();

      if (dotElement != null && dotElement instanceof Block && ((Block) dotElement).isLastPosition(dot)) {
        return true;
      }
    }

    return false;
  }

  /**
   * True when the dot sits in an element that is not a Block. The two checks below then use the
   * dot's direction: forwards counts as the element's start, and backwards as its end.
   */
  public boolean isElementDot() {
    if (dot != null) {
      BoundaryContainer dotElement = getDotElement();

      if (dotElement != null) {
        return ! (dotElement instanceof Block);
      }
    }

    return false;
  }

  public boolean isDotAtElementStart() {
    if (dot != null) {
      BoundaryContainer dotElement = getDotElement();

      if (dotElement != null) {
        return ! (dotElement instanceof Block) && dot.isForwards();
      }
    }

    return false;
  }

  public boolean isDotAtElementEnd() {
    if (dot != null) {
      BoundaryContainer dotElement = getDotElement();

      if (dotElement != null) {
        return ! (dotElement instanceof Block) && ! dot.isForwards();
      }
    }

    return false;
  }

  /**
   * Returns the dot when there is one. Otherwise it takes an end of the selection. With a mark, it
   * returns the end away from the mark: if the mark is at or before the minimum point it returns
   * the maximum, otherwise the minimum. Without a mark, atEnd chooses the maximum or the minimum.
   * Returns null with neither a dot nor a selection.
   */
  BoxViewBoundary getCurrentBoundary(boolean atEnd) {
    if (dot != null) {
      return dot;
    }
    else if (selectionList != null) {
      if (mark != null) {
        BoundaryPoint minBoundaryPoint = getMinBoundaryPoint();

        if (minBoundaryPoint.compareTo(mark) >= 0) {
          return getBoxViewBoundary(getMaxBoundaryPoint());
        }
        else {
          return getBoxViewBoundary(minBoundaryPoint);
        }
      }
      else {
        if (atEnd) {
          return getBoxViewBoundary(getMaxBoundaryPoint());
        }
        else {
          return getBoxViewBoundary(getMinBoundaryPoint());
        }
      }
    }
    else {
      return null;
    }
  }

  // ***** Mark *****

  public boolean hasMark() {
    return mark != null;
  }

  public BoundaryPoint getMark() {
    return mark != null ? new BoundaryPoint(mark) : null;
  }

  /**
   * Unlike getDotIndex, the "no value" result here is -1.
   */
  public int getMarkIndex() {
    if (mark != null) {
      ViewCharSequence viewCharSequence = component.getViewCharSequence();
      if (viewCharSequence != null) {
        return viewCharSequence.getFirstIndexForBoundaryPoint(mark);
      }
    }
    return -1;
  }

  /**
   * With a selection, returns the stored mark, or when there is none, the selection end opposite
   * to the given dot. With no selection, returns a new BoxViewBoundary built from the current dot.
   * With no dot either, the given point is resolved, and a null point gives null.
   */
  public BoxViewBoundary getCurrentMark(BoundaryPoint dot) {
    if (hasSelection()) {
      if (mark != null) {
        return mark;
      }
      else if (selectionList != null) {
        BoundaryPoint minBoundaryPoint = getMinBoundaryPoint();

        if (minBoundaryPoint.compareTo(dot) >= 0) {
          return getBoxViewBoundary(getMaxBoundaryPoint());
        }
        else {
          return getBoxViewBoundary(minBoundaryPoint);
        }
      }
    }

    if (hasDot()) {
      return new BoxViewBoundary(this.dot);
    }
    else {
      return getBoxViewBoundary(dot);
    }
  }

  // ***** Selection *****

  public boolean hasSelection() {
    // Thanks to filterSelection, a true result means at least one range is non-collapsed.
    return selectionList != null && selectionList.length > 0;
  }

  /**
   * Returns the first range wrapped in a new BoundaryContainer, or a collapsed container at the
   * dot when there are no ranges.
   */
  public BoundaryContainer getSelection() {
    if (selectionList != null && selectionList.length > 0) {
      BoundaryContainer selection = selectionList[0];
      return selection != null ? new BoundaryContainer(selection) : null;
    }
    else if (dot != null) {
      return new BoundaryContainer(dot, dot);
    }
    else {
      return null;
    }
  }

  /**
   * True only when more than one range is selected.
   */
  public boolean hasSelectionList() {
    return selectionList != null && selectionList.length > 1;
  }

  /**
   * Builds a new array of new BoundaryContainers over the stored ranges. Null entries stay null.
   */
  public BoundaryContainer[] getSelectionList() {
    if (selectionList != null) {
      int size = selectionList.length;
      BoundaryContainer[] selectionList = new BoundaryContainer[size];

      for (int i = 0; i < size; i++) {
        BoundaryContainer selection = this.selectionList[i];
        if (selection != null) {
          selectionList[i] = new BoundaryContainer(selection);
        }
      }

      return selectionList;
    }
    else {
      return null;
    }
  }

  /**
   * Goes from the minimum boundary point to a BoxViewBoundary and then to its index in the view
   * sequence. Returns 0 when nothing resolves. With only a dot, start and end are the same index.
   */
  public int getSelectionStartIndex() {
    BoundaryPoint minBoundaryPoint = getMinBoundaryPoint();

    if (minBoundaryPoint != null) {
      BoxViewBoundary boxViewBoundary = getBoxViewBoundary(minBoundaryPoint);

      if (boxViewBoundary != null) {
        return boxViewBoundary.getIndexInViewCharSequence();
      }
    }

    return 0;
  }

  public BoundaryContainer getSelectionStartElement() {
    if (selectionList != null && editorKit != null) {
      return editorKit.getBlockLevelIterator().getElement(getMinBoundaryPoint(), false, false);
    }
    else {
      return null;
    }
  }

  public int getSelectionEndIndex() {
    BoundaryPoint maxBoundaryPoint = getMaxBoundaryPoint();

    if (maxBoundaryPoint != null) {
      BoxViewBoundary boxViewBoundary = getBoxViewBoundary(maxBoundaryPoint);

      if (boxViewBoundary != null) {
        return boxViewBoundary.getIndexInViewCharSequence();
      }
    }

    return 0;
  }

  public BoundaryContainer getSelectionEndElement() {
    if (selectionList != null && editorKit != null) {
      return editorKit.getBlockLevelIterator().getElement(getMaxBoundaryPoint(), true, false);
    }
    else {
      return null;
    }
  }

  /**
   * Covers from the start of the first range to the end of the last range, so with several ranges
   * the text between them is included. With only a dot the result is "".
   */
  public String getSelectedText() {
    if (component != null) {
      ViewCharSequence viewCharSequence = component.getViewCharSequence();

      if (viewCharSequence != null) {
        return viewCharSequence.subSequence(getSelectionStartIndex(), getSelectionEndIndex()).toString();
      }
    }

    return "";
  }

  public int getSelectionType() {
    return selectionType;
  }

  public boolean hasWordSelection() {
    return hasSelection() && (selectionType == SELECTION_TYPE_WORD);
  }

  /**
   * Only for word selections. It finds the word around the start of the selection with the word
   * break iterator and returns its span as a container. When no word is found it returns the
   * selection itself, or null if there is only a dot.
   */
  public BoundaryContainer getWordSelection() {
    if (selectionType == SELECTION_TYPE_WORD) {
      BoundaryContainer selection = getSelection();
      if (selection != null) {
        ViewCharSequence viewCharSequence = getComponent().getViewCharSequence();
        Span word = StringToolkit.getCurrentWord(viewCharSequence, viewCharSequence.getFirstIndexForBoundaryPoint(selection.getStartBoundaryPoint()),
            getWordBreakIterator());

        if (word != null) {
          return viewCharSequence.getBoundaryContainer(word.index, word.getEnd());
        }
      }

      return hasSelection() ? getSelection() : null;
    }
    else {
      return null;
    }
  }

  /**
   * Takes the minimum from the first range and sets it to forwards. getMaxBoundaryPoint takes the
   * maximum from the last range, so the list is read as if it were in document order. Without a
   * selection both fall back to the dot.
   */
  public BoundaryPoint getMinBoundaryPoint() {
    if (hasSelection()) {
      if (selectionList.length > 0) {
        BoundaryPoint minBoundaryPoint = selectionList[0].getMinBoundaryPoint();
        minBoundaryPoint.setForwards(true);

        return minBoundaryPoint;
      }
    }
    else if (hasDot()) {
      return dot;
    }

    return null;
  }

  public BoundaryPoint getMaxBoundaryPoint() {
    if (hasSelection()) {
      int rangeCount = selectionList.length;
      if (rangeCount > 0) {
        return selectionList[rangeCount - 1].getMaxBoundaryPoint();
      }
    }

    if (hasDot()) {
      return dot;
    }

    return null;
  }

  /**
   * Snapshot of the stored state. getCurrentSelectionDescriptor fills a missing dot or mark with
   * values derived from the selection ends.
   */
  public SelectionDescriptor getSelectionDescriptor() {
    return createDescriptor(dot, mark, selectionList, selectionType);
  }

  public SelectionDescriptor getCurrentSelectionDescriptor(boolean atEnd) {
    BoxViewBoundary dot = getCurrentBoundary(atEnd);
    BoxViewBoundary mark = getCurrentMark(dot);

    return createDescriptor(dot, mark, selectionList, selectionType);
  }

  /**
   * Copies the dot and the mark into new BoxViewBoundary objects and wraps each range in a new
   * BoundaryContainer. The selection type is always set, even when nothing else is.
   */
  private SelectionDescriptor createDescriptor(BoxViewBoundary dot, BoxViewBoundary mark, Range[] rangeList, int selectionType) {
    SelectionDescriptor descriptor = new SelectionDescriptor();

    // Dot

    if (dot != null) {
      descriptor.setDot(new BoxViewBoundary(dot));
    }

    // Mark

    if (mark != null) {
      descriptor.setMark(new BoxViewBoundary(mark));
    }

    // RangeList

    if (rangeList != null) {
      int size = rangeList.length;
      BoundaryContainer[] selectionRangeList = new BoundaryContainer[size];

      for (int i = 0; i < size; i++) {
        selectionRangeList[i] = new BoundaryContainer(rangeList[i]);
      }

      descriptor.setRangeList(selectionRangeList);
    }

    // Selection type

    descriptor.setSelectionType(selectionType);

    return descriptor;
  }

  /**
   * Maps the point to a boundary. The result is true only when that boundary falls inside the
   * selection and the point also lies inside the boundary's view box, so a point that merely
   * resolves to a selected boundary from outside its box is not counted.
   */
  public boolean isInsideSelection(int x, int y) {
    if (hasSelection()) {
      BoxViewBoundary boundary = selectionManager.getBoxViewBoundary(x, y);

      if (boundary != null) {
        return BoundaryContainer.contains(getSelectionList(), boundary) && boundary.getView().contains(x, y);
      }
    }
    return false;
  }

  public boolean isInsideSelection(Point point) {
    return point != null && isInsideSelection(point.x, point.y);
  }

  // ***** Operations *****

  public void moveUp() {
    if (hasDocument() && selectionManager != null) {
      // Moves start from the near side of the travel direction: up, left and previous use the
      // start side (false), and down, right and next use the end side (true). The returned
      // boundary goes to move, which collapses any selection.
      move(selectionManager.getRelativeVerticalDotBoundary(getCurrentBoundary(false), true), true);
    }
  }

  public void selectUp() {
    if (hasDocument() && selectionManager != null) {
      // Select variants ask MainNavigator for a descriptor extended from the current one and apply
      // it with scrolling. The boolean flags are passed through unchanged.
      select(navigator.getRelativeVerticalSelection(getCurrentSelectionDescriptor(false), true, false));
    }
  }

  public void moveDown() {
    if (hasDocument() && selectionManager != null) {
      move(selectionManager.getRelativeVerticalDotBoundary(getCurrentBoundary(true), false), true);
    }
  }

  public void selectDown() {
    if (hasDocument() && selectionManager != null) {
      select(navigator.getRelativeVerticalSelection(getCurrentSelectionDescriptor(true), false, false));
    }
  }

  public void moveLeft() {
    if (hasDocument() && selectionManager != null) {
      move(selectionManager.getRelativeHorizontalDotBoundary(getCurrentBoundary(false), true), true);
    }
  }

  public void selectLeft() {
    if (hasDocument() && selectionManager != null) {
      select(navigator.getRelativeHorizontalSelection(getCurrentSelectionDescriptor(false), true, false, true));
    }
  }

  public void moveRight() {
    if (hasDocument() && selectionManager != null) {
      move(selectionManager.getRelativeHorizontalDotBoundary(getCurrentBoundary(true), false), true);
    }
  }

  public void selectRight() {
    if (hasDocument() && selectionManager != null) {
      select(navigator.getRelativeHorizontalSelection(getCurrentSelectionDescriptor(true), false, false, true));
    }
  }

  public void selectWord() {
    if (hasDocument() && selectionManager != null) {
      // Selects the word around the current boundary. The overloads below take an explicit
      // boundary point or a screen point resolved through the SelectionManager.
      select(selectionManager.getWordSelection(getCurrentBoundary(false)));
    }
  }

  public void selectWord(BoundaryPoint boundaryPoint) {
    if (hasDocument() && selectionManager != null) {
      select(selectionManager.getWordSelection(boundaryPoint));
    }
  }

  public void selectWord(int x, int y) {
    if (hasDocument() && selectionManager != null) {
      select(selectionManager.getWordSelection(selectionManager.getBoxViewBoundary(x, y)));
    }
  }

  public void moveNextWord() {
    if (hasDocument() && selectionManager != null) {
      // Word moves build a full current descriptor instead of a single boundary, so
      // getRelativeWordBoundary also sees the mark and ranges.
      move(selectionManager.getRelativeWordBoundary(getCurrentSelectionDescriptor(true), true, false), true);
    }
  }

  public void selectNextWord() {
    if (hasDocument() && selectionManager != null) {
      select(navigator.getRelativeHorizontalSelection(getCurrentSelectionDescriptor(false), false, true, false));
    }
  }

  public void movePreviousWord() {
    if (hasDocument() && selectionManager != null) {
      move(selectionManager.getRelativeWordBoundary(getCurrentSelectionDescriptor(false), false, false), true);
    }
  }

  public void selectPreviousWord() {
    if (hasDocument() && selectionManager != null) {
      select(navigator.getRelativeHorizontalSelection(getCurrentSelectionDescriptor(false), true, true, false));
    }
  }

  public void moveWordLeft() {
    if (hasDocument() && selectionManager != null) {
      move(selectionManager.getRelativeWordBoundary(getCurrentSelectionDescriptor(false), false, true), true);
    }
  }

  public void selectWordLeft() {
    if (hasDocument() && selectionManager != null) {
      select(navigator.getRelativeHorizontalSelection(getCurrentSelectionDescriptor(false), true, true, true));
    }
  }

  public void moveWordRight() {
    if (hasDocument() && selectionManager != null) {
      move(selectionManager.getRelativeWordBoundary(getCurrentSelectionDescriptor(true), true, true), true);
    }
  }

  public void selectWordRight() {
    if (hasDocument() && selectionManager != null) {
      select(navigator.getRelativeHorizontalSelection(getCurrentSelectionDescriptor(false), false, true, true));
    }
  }

  public void selectSentence() {
    if (hasDocument() && selectionManager != null) {
      select(selectionManager.getSentenceSelection(getCurrentBoundary(false)));
    }
  }

  public void selectSentence(int x, int y) {
    if (hasDocument() && selectionManager != null) {
      select(selectionManager.getSentenceSelection(selectionManager.getBoxViewBoundary(x, y)));
    }
  }

  public void selectLine() {
    if (hasDocument() && selectionManager != null) {
      select(selectionManager.getLineSelection(getCurrentBoundary(false)));
    }
  }

  public void moveLineStart() {
    if (hasDocument() && selectionManager != null) {
      // getLocalLineBoundary's second argument is false for the line start and true for the line
      // end. The select variants extend to the result through selectBoundary.
      move(selectionManager.getLocalLineBoundary(getCurrentBoundary(false), false), true);
    }
  }

  public void selectLineStart() {
    if (hasDocument() && selectionManager != null) {
      selectBoundary(selectionManager.getLocalLineBoundary(getCurrentBoundary(false), false), true);
    }
  }

  public void moveLineEnd() {
    if (hasDocument() && selectionManager != null) {
      move(selectionManager.getLocalLineBoundary(getCurrentBoundary(true), true), true);
    }
  }

  public void selectLineEnd() {
    if (hasDocument() && selectionManager != null) {
      selectBoundary(selectionManager.getLocalLineBoundary(getCurrentBoundary(true), true), true);
    }
  }

  public void selectBlock() {
    if (hasDocument() && selectionManager != null) {
      // The block, page and sentence selections follow the same shape: the SelectionManager builds
      // a descriptor around a boundary, and select applies it with scrolling.
      select(selectionManager.getBlockSelection(getCurrentBoundary(false)));
    }
  }

  public void selectBlock(int x, int y) {
    if (hasDocument() && selectionManager != null) {
      select(selectionManager.getBlockSelection(selectionManager.getBoxViewBoundary(x, y)));
    }
  }

  public void moveNextBlock() {
    if (hasDocument() && selectionManager != null) {
      move(selectionManager.getRelativeBlockDotBoundary(getCurrentBoundary(true), false, false), true);
    }
  }

  public void selectNextBlock() {
    if (hasDocument() && selectionManager != null) {
      select(navigator.getRelativeVerticalSelection(getCurrentSelectionDescriptor(true), false, true));
    }
  }

  public void movePreviousBlock() {
    if (hasDocument() && selectionManager != null) {
      move(selectionManager.getRelativeBlockDotBoundary(getCurrentBoundary(false), true, true), true);
    }
  }

  public void selectPreviousBlock() {
    if (hasDocument() && selectionManager != null) {
      select(navigator.getRelativeVerticalSelection(getCurrentSelectionDescriptor(false), true, true));
    }
  }

  public void moveNextTableCell() {
    if (hasDocument() && selectionManager != null) {
      move(selectionManager.getRelativeTableCellBoundary(getCurrentBoundary(true), false), true);
    }
  }

  public void movePreviousTableCell() {
    if (hasDocument() && selectionManager != null) {
      move(selectionManager.getRelativeTableCellBoundary(getCurrentBoundary(false), true), true);
    }
  }

  public void selectPage() {
    if (hasDocument() && selectionManager != null) {
      select(selectionManager.getPageSelection(getCurrentBoundary(false)));
    }
  }

  public void selectPage(int x, int y) {
    if (hasDocument() && selectionManager != null) {
      select(selectionManager.getPageSelection(selectionManager.getBoxViewBoundary(x, y)));
    }
  }

  public void moveToPage(int pageNumber, boolean atStart, boolean scroll) {
    if (hasDocument() && selectionManager != null) {
      // Looks the page up by number in the view root, then moves to its first or last inline edge.
      moveToPage(viewRoot.getPage(pageNumber), atStart, scroll);
    }
  }

  public void moveNextPage() {
    if (hasDocument() && selectionManager != null) {
      move(selectionManager.getRelativePageDotBoundary(getCurrentBoundary(true), false), true);
    }
  }

  public void selectNextPage() {
    if (hasDocument() && selectionManager != null) {
      selectBoundary(selectionManager.getRelativePageSelectionBoundary(getCurrentBoundary(true), false), true);
    }
  }

  public void movePreviousPage() {
    if (hasDocument() && selectionManager != null) {
      move(selectionManager.getRelativePageDotBoundary(getCurrentBoundary(false), true), true);
    }
  }

  public void selectPreviousPage() {
    if (hasDocument() && selectionManager != null) {
      selectBoundary(selectionManager.getRelativePageSelectionBoundary(getCurrentBoundary(true), true), true);
    }
  }

  public void movePageStart() {
    if (hasDocument() && selectionManager != null) {
      move(selectionManager.getLocalPageBoundary(getCurrentBoundary(false), true), true);
    }
  }

  public void selectPageStart() {
    if (hasDocument() && selectionManager != null) {
      selectBoundary(selectionManager.getLocalPageBoundary(getCurrentBoundary(false), true), true);
    }
  }

  public void movePageEnd() {
    if (hasDocument() && selectionManager != null) {
      move(selectionManager.getLocalPageBoundary(getCurrentBoundary(true), false), true);
    }
  }

  public void selectPageEnd() {
    if (hasDocument() && selectionManager != null) {
      selectBoundary(selectionManager.getLocalPageBoundary(getCurrentBoundary(true), false), true);
    }
  }

  public void selectAll() {
    if (hasDocument() && selectionManager != null) {
      // Selects the whole document without scrolling the view.
      select(selectionManager.getDocumentSelection(), false);
    }
  }

  public void moveDocumentStart() {
    moveDocumentStart(true);
  }

  public void moveDocumentStart(boolean scroll) {
    if (hasDocument() && selectionManager != null) {
      // The scroll flag lets callers move without scrolling. The no-argument form scrolls.
      move(selectionManager.getLocalDocumentBoundary(true), scroll);
    }
  }

  public void selectDocumentStart() {
    selectDocumentStart(true);
  }

  public void selectDocumentStart(boolean scroll) {
    if (hasDocument() && selectionManager != null) {
      selectBoundary(selectionManager.getLocalDocumentBoundary(true), scroll);
    }
  }

  public void moveDocumentEnd() {
    moveDocumentEnd(true);
  }

  public void moveDocumentEnd(boolean scroll) {
    if (hasDocument() && selectionManager != null) {
      move(selectionManager.getLocalDocumentBoundary(false), scroll);
    }
  }

  public void selectDocumentEnd() {
    selectDocumentEnd(true);
  }

  public void selectDocumentEnd(boolean scroll) {
    if (hasDocument() && selectionManager != null) {
      selectBoundary(selectionManager.getLocalDocumentBoundary(false), scroll);
    }
  }

  public void moveToPoint(int x, int y) {
    if (hasDocument() && selectionManager != null) {
      // The descriptor for a point may carry ranges, which are applied as a selection, or only a
      // dot, which is moved to. Neither branch scrolls.
      SelectionDescriptor descriptor = selectionManager.getAtPoint(x, y);

      if (descriptor != null) {
        if (descriptor.hasRangeList()) {
          select(descriptor, false);
        }
        else if (descriptor.hasDot()) {
          move(descriptor.getDot(), false);
        }
      }
    }
  }

  public void moveToPoint(Point point) {
    if (point != null) {
      moveToPoint(point.x, point.y);
    }
  }

  public void selectToPoint(int x, int y) {
    if (hasDocument() && selectionManager != null) {
      selectBoundary(selectionManager.getBoxViewBoundary(x, y), false);
    }
  }

  public void movePageUp() {
    if (hasDocument()) {
      // The listener's select flag is set before each scroll call. The up and down pairs differ
      // only in that flag and in the direction passed to scroll.
      pageScrollerListener.setSelect(false);
      pageScroller.scroll(true);
    }
  }

  public void movePageDown() {
    if (hasDocument()) {
      pageScrollerListener.setSelect(false);
      pageScroller.scroll(false);
    }
  }

  public void selectPageUp() {
    if (hasDocument()) {
      pageScrollerListener.setSelect(true);
      pageScroller.scroll(true);
    }
  }

  public void selectPageDown() {
    if (hasDocument()) {
      pageScrollerListener.setSelect(true);
      pageScroller.scroll(false);
    }
  }

  public void move(BoundaryPoint boundaryPoint) {
    if (boundaryPoint != null) {
      move(boundaryPoint.getContainer(), boundaryPoint.getOffset());
    }
  }

  public void move(BoundaryPoint boundaryPoint, boolean scroll) {
    if (boundaryPoint != null) {
      move(boundaryPoint.getContainer(), boundaryPoint.getOffset(), scroll);
    }
  }

  public void move(Node container, int offset) {
    if (selectionManager != null) {
      // Resolves the DOM position to a caret boundary through getCaretDot and scrolls by default.
      move(selectionManager.getCaretDot(container, offset), true);
    }
  }

  public void move(Node container, int offset, boolean scroll) {
    if (selectionManager != null) {
      move(selectionManager.getCaretDot(container, offset), scroll);
    }
  }

  /**
   * One range goes through select(Range) and is normalized by the SelectionManager. For several
   * ranges, the dot is placed from the last range's bounds, the mark is null and the type is
   * NORMAL. A null or empty array does nothing.
   */
  public void select(BoundaryContainer[] rangeList) {
    if (rangeList != null && rangeList.length > 0) {
      if (rangeList.length == 1) {
        select(rangeList[0]);
      }
      else {
        // Create selection

        Range lastRange = rangeList[rangeList.length - 1];

        select(selectionManager.getCaretDot(lastRange.getStartContainer(), lastRange.getStartOffset(), lastRange.getEndContainer(),
                                            lastRange.getEndOffset(), false, false), null, rangeList, true, true, true, true, SELECTION_TYPE_NORMAL);
      }
    }
  }

  public void select(Node startContainer, int startOffset, Node endContainer, int endOffset, boolean scroll) {
    if (selectionManager != null) {
      select(selectionManager.getSelection(startContainer, startOffset, endContainer, endOffset, false), scroll);
    }
  }

  public void select(Node startContainer, int startOffset, Node endContainer, int endOffset) {
    select(startContainer, startOffset, endContainer, endOffset, true);
  }

  public void select(Range range) {
    if (range != null) {
      select(range.getStartContainer(), range.getStartOffset(), range.getEndContainer(), range.getEndOffset());
    }
  }

  public void selectNode(Node node) {
    if (node != null) {
      select(new BoundaryContainer(node));
    }
  }

  public void selectNodes(Node[] nodes) {
    if (nodes != null) {
      int nodeCount = nodes.length;
      if (nodeCount > 0) {
        // Each node becomes a container covering the whole node, and the group is selected as a
        // multi-range selection.
        BoundaryContainer[] rangeList = new BoundaryContainer[nodeCount];

        for (int i = 0; i < nodeCount; i++) {
          rangeList[i] = new BoundaryContainer(nodes[i]);
        }

        select(rangeList);
      }
    }
  }

  public void selectNodes(Collection nodes) {
    if (nodes != null && ! nodes.isEmpty()) {
      BoundaryContainer[] rangeList = new BoundaryContainer[nodes.size()];

      int i = 0;
      for (Iterator nodeIterator = nodes.iterator(); nodeIterator.hasNext();) {
        rangeList[i++] = new BoundaryContainer((Node) nodeIterator.next());
      }

      select(rangeList);
    }
  }

  public void selectNodes(ListModel nodes) {
    if (nodes != null) {
      // An empty model yields an empty array, which select(BoundaryContainer[]) ignores. Each
      // element is cast to Node.
      int nodeCount = nodes.getSize();
      BoundaryContainer[] rangeList = new BoundaryContainer[nodeCount];

      for (int i = 0; i < nodeCount; i++) {
        rangeList[i] = new BoundaryContainer((Node) nodes.getElementAt(i));
      }

      select(rangeList);
    }
  }

  public void selectNodeContents(Node node) {
    // Covers the node's contents rather than the node itself.
    select(BoundaryContainer.fromNodeContents(node));
  }

  public void select(BoundaryPoint startBoundaryPoint, BoundaryPoint endBoundaryPoint) {
    select(startBoundaryPoint, endBoundaryPoint, true);
  }

  public void select(BoundaryPoint startBoundaryPoint, BoundaryPoint endBoundaryPoint, boolean scroll) {
    if (startBoundaryPoint != null && endBoundaryPoint != null) {
      select(startBoundaryPoint.getContainer(), startBoundaryPoint.getOffset(), endBoundaryPoint.getContainer(), endBoundaryPoint.getOffset(), scroll);
    }
  }

  public void select(int x, int y) {
    if (hasDocument() && selectionManager != null) {
      // Builds the descriptor for the screen point from the text layer.
      select(selectionManager.getFromTextLayer(x, y));
    }
  }

  public void select(BoundaryPoint boundaryPoint) {
    if (boundaryPoint != null) {
      select(boundaryPoint.getContainer(), boundaryPoint.getOffset());
    }
  }

  public void select(Node container, int offset) {
    if (hasDocument() && selectionManager != null) {
      // Extends the selection to the given DOM position instead of only moving the dot.
      selectBoundary(selectionManager.getCaretDot(container, offset), true);
    }
  }

  private void selectBoundary(BoxViewBoundary dot, boolean scroll) {
    // Callers check selectionManager first. The computed boundary goes to getBoundarySelection,
    // and the resulting descriptor is applied.
    select(selectionManager.getBoundarySelection(dot, null), scroll);
  }

  public void clear() {
    // A null dot differs from any stored dot, so this clears the dot, the mark and the ranges,
    // stops blinking and fires an event. bounds becomes null, so no scrolling happens.
    select(null, null, null, true, true, true, true, SELECTION_TYPE_DEFAULT_VALUE);
  }

  public void select(SelectionDescriptor descriptor) {
    select(descriptor, true);
  }

  public void select(SelectionDescriptor descriptor, boolean scroll) {
    if (descriptor != null) {
      // The descriptor's dot, mark, ranges and type are applied with all three update flags set.
      select(descriptor.getDot(), descriptor.getMark(), descriptor.getRangeList(), true, true, true, scroll, descriptor.getSelectionType());
    }
  }

  public void select(BoxViewBoundary dot, BoxViewBoundary mark, BoundaryContainer[] rangeList, boolean updateDot, boolean updateMark,
                     boolean updateRanges, boolean scroll, int selectionType) {
    // Without a document or component the call is dropped. With autoUpdate off it is stored as
    // pending. Otherwise the dot, then the ranges, then the mark are updated. The viewport scrolls
    // to the new bounds, blinking is reset when the dot or selection changed, and listeners are
    // notified when anything changed.
    if (hasDocument() && component != null) {
      if (isAutoUpdate()) {
        boolean fireEvent = false;
        boolean dotChanged = false;
        boolean selectionChanged = false;

        // Change dot

        if (updateDot && ! isSameBoundary(dot, this.dot)) {
          fireEvent = true;
          dotChanged = true;

          // Repaint

          repaint();

          if (dot != null) {
            this.dot = dot;
            dotBlock = null;
            dotIndex = getDotIndex();

            // Use new bounds

            bounds = computeBounds();

            // Repaint

            repaint();

            // Dot always visible

            visible = true;
          }
          else {
            // Removing the dot also drops the mark, so a later mark comparison is made against
            // null.
            this.dot = null;
            dotBlock = null;
            dotIndex = Integer.MIN_VALUE;

            // Clear mark

            this.mark = null;

            bounds = null;

            // Dot always invisible

            visible = false;
          }
        }

        // Change ranges

        if (updateRanges) {
          // A list made only of collapsed ranges, or an empty one, becomes null. The selection
          // type is stored only when the ranges actually change, so selecting equal ranges with
          // another type keeps the old type.
          rangeList = filterSelection(rangeList);
          if (! SystemToolkit.arrayEquals(rangeList, selectionList)) {
            fireEvent = true;
            selectionChanged = true;

            // Store rangeList

            selectionList = rangeList;

            this.selectionType = selectionType;

            // Adjust highlight

            selectionStyleRange.setRanges(selectionList);
          }
        }

        // Change mark

        if (updateMark && ! isSameBoundary(mark, this.mark)) {
          fireEvent = true;

          this.mark = mark;
        }

        // Runs after the dot has been updated, so scrolling uses the new bounds.
        if (scroll) {
          // Scroll viewport to selection

          scrollToViewport();
        }

        if (dotChanged || selectionChanged) {
          // Update blink timer

          updateBlinkTimer();

          // Reset blink

          prompt();
        }

        if (fireEvent) {
          try {
            // The page scroller is reset on every caret change. A failure is printed and does not
            // block the events.
            pageScroller.reset();
          }
          catch (Throwable t) {
            t.printStackTrace();
          }

          CaretEvent event = new CaretEvent(this, dotChanged, selectionChanged);

          // Determine caret type

          if (updateCaretType()) {
            // Fire event to secondary listeners

            secondaryCaretListeners.fireEvent(event, caretUpdateHandler);
          }

          // Fire event to primary listeners

          caretListeners.fireEvent(event, caretUpdateHandler);
        }
      }
      else {
        // Only the raw arguments are stored. The update flags and the scroll flag are not kept,
        // and the replay in setAutoUpdate sets them all to true.
        pendingUpdate = true;

        pendingDot = dot;
        pendingMark = mark;
        pendingRanges = rangeList;
        pendingSelectionType = selectionType;
      }
    }
  }

  /**
   * Equal DOM positions are not enough: the view, the position and the magic position must match
   * too, so a boundary at the same point but laid out again counts as a change.
   */
  private boolean isSameBoundary(BoxViewBoundary boundary1, BoxViewBoundary boundary2) {
    return boundary1 == boundary2 || (boundary1 != null && boundary2 != null && boundary1.equals(boundary2) &&
                                      SystemToolkit.objectEquals(boundary1.getView(), boundary2.getView()) &&
                                      SystemToolkit.objectEquals(boundary1.getPosition(), boundary2.getPosition()) &&
                                      SystemToolkit.objectEquals(boundary1.getMagicPosition(), boundary2.getMagicPosition()));
  }

  /**
   * Returns the list unchanged when any range is non-collapsed, otherwise null. For example,
   * [collapsed, collapsed] gives null, and [collapsed, nonCollapsed] is kept whole, including the
   * collapsed entry.
   */
  private BoundaryContainer[] filterSelection(BoundaryContainer[] rangeList) {
    if (hasNonCollapsedRange(rangeList)) {
      return rangeList;
    }

    return null;
  }

  private boolean hasNonCollapsedRange(Range[] rangeList) {
    if (rangeList != null) {
      for (int i = 0; i < rangeList.length; i++) {
        if (rangeList[i] != null && ! rangeList[i].getCollapsed()) {
          return true;
        }
      }
    }

    return false;
  }

  // ***** Events *****

  public void addCaretListener(CaretListener listener) {
    addCaretListener(true, listener);
  }

  /**
   * The one-argument overloads register and remove primary listeners.
   */
  public void addCaretListener(boolean primary, CaretListener listener) {
    if (primary) {
      // Add to primary caret listeners

      caretListeners.add(listener);
    }
    else {
      // Add to secondary caret listeners

      secondaryCaretListeners.add(listener);
    }
  }

  public void removeCaretListener(CaretListener listener) {
    removeCaretListener(true, listener);
  }

  public void removeCaretListener(boolean primary, CaretListener listener) {
    if (primary) {
      // Remove from primary caret listeners

      caretListeners.remove(listener);
    }
    else {
      // Remove from secondary caret listeners

      secondaryCaretListeners.remove(listener);
    }
  }

  // ***** Paintable *****

  private boolean shouldPaint() {
    // Paints only in an editable component with a dot and bounds. With a selection it paints only
    // when dashed. The policy checked depends on focus.
    return component != null && component.isEditable() && dot != null && bounds != null && (! hasSelection() || dashed) &&
        (focused && activePolicy != DOT_NONE || ! focused && inactivePolicy != DOT_NONE);
  }

  public void paint(Graphics g) {
    if (shouldPaint() && visible && color != null) {
      Graphics2D g2d = ((Graphics2D) g);

      if (! dashed) {
        // Set color

        g2d.setColor(color);
        // XOR mode against white swaps the caret color and white under the drawn area.
        // setPaintMode restores normal painting for the code that paints afterwards.
        g2d.setXORMode(Color.WHITE);

        // Draw

        g2d.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);

        // Reset paint mode

        g2d.setPaintMode();
      }
      else {
        // Set color

        g2d.setColor(color);
        g2d.setXORMode(Color.WHITE);

        // Set dash

        g2d.setStroke(new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[] { 1 }, 0));

        // Draw

        g2d.draw(new Line2D.Float(bounds.x + bounds.width / 2.0f, bounds.y + width / 2, bounds.x + bounds.width / 2.0f,
                                  bounds.y + bounds.height - width / 2));

        // Reset paint mode

        g2d.setPaintMode();
      }
    }
  }

  public void prompt() {
    // Only while the timer runs. Restarting it holds the caret visible for a full delay, so it
    // does not blink off right after input or scrolling.
    if (hasDocument() && blinkTimer != null && blinkTimer.isRunning()) {
      // Reset timer

      blinkTimer.restart();

      // Set to visible

      visible = true;

      // Repaint

      repaint();
    }
  }

  public void repaint() {
    if (hasDocument() && component != null && bounds != null) {
      component.repaint(bounds);
    }
  }

  public void scrollToViewport() {
    // When the caret is not fully inside the viewport, it scrolls so that the caret, a margin of a
    // third of the viewport width on each side and 1 pixel above and below are visible. With a
    // viewport width of 600, the caret (1000,300,2,16) becomes (800,299,402,18).
    if (component != null && bounds != null) {
      // Check if in viewport

      Rectangle viewPortRectangle = component.getViewPortRectangle();

      if (! viewPortRectangle.contains(bounds)) {
        int marginX = viewPortRectangle.width / 3;
        int marginY = 1;

        Rectangle newRectangle = new Rectangle(bounds);
        newRectangle.x -= marginX;
        newRectangle.y -= marginY;
        newRectangle.width += marginX * 2;
        newRectangle.height += marginY * 2;

        component.scrollRectToVisible(newRectangle);
      }
    }
  }

  private Rectangle computeBounds() {
    if (dot != null && component != null) {
      Point position = dot.getPosition();
      BlockBox view = dot.getView();

      if (position != null && view != null) {
        if (view.getViewRoot() != null) {
          int spaceAbove;
          int spaceBelow;

          // For inline views the height is ascent plus descent, with the ascent kept at 1 or more.
          // For other views it is replaced by the distance from the margin box top to the position
          // and from the position down to the margin box bottom.
          if (view.isInline()) {
            spaceAbove = Math.max(dot.getAscent(), 1);
            spaceBelow = dot.getDescent();
          }
          else {
            spaceAbove = Math.max(dot.getAscent(), 1);
            spaceBelow = dot.getDescent();
          }

          if (! view.isInline()) {
            spaceAbove = position.y - (int) view.getMarginBoxY();
            spaceBelow = (int) (view.getMarginBoxY() + view.getMarginBoxHeight()) - position.y;
          }

          // Compute height

          height = spaceAbove + spaceBelow;

          // Pads a short caret evenly. For a height of 1 the spare is 3: 1 goes below and 2 above,
          // giving 4.
          if (height < minCaretHeight) {
            // Determine spare height

            int spareHeight = minCaretHeight - height;

            // Distribute above and below

            int half = spareHeight / 2;
            spaceBelow += half;
            spaceAbove += spareHeight - half;

            // Adjust height

            height = minCaretHeight;
          }

          // Compute bounds

          Rectangle bounds = new Rectangle(position.x - 1, position.y - spaceAbove, width, height);

          /*
           * Convert to zoomed coordinates.
           */

          float zoom = component.getZoom() * viewRoot.getCssPixel(1);

          bounds.x = Math.round(bounds.x * zoom);
          bounds.y = Math.round(bounds.y * zoom);
          bounds.height = Math.max(Math.round(bounds.height * zoom), 1);

          return bounds;
        }
      }
    }

    return null;
  }

  // ***** Helper Methods *****

  private BreakIterator getWordBreakIterator() {
    if (wordBreakIterator == null) {
      wordBreakIterator = BreakIteratorFactory.getWordInstance();
    }

    return wordBreakIterator;
  }

  /**
   * Finds the first or last inline box of the page, chosen by dotForward, and returns its edge
   * boundary in that direction. Returns null when the page or the box is missing.
   */
  BoxViewBoundary getPageBoundary(PageBox pageBox, boolean dotForward) {
    if (pageBox != null) {
      InlineBox inlineBoxView = BoxViewBoundary.getInlineBox(pageBox, dotForward);

      if (inlineBoxView != null) {
        return BoxViewBoundary.getEdgeBoundary(inlineBoxView, dotForward);
      }
    }

    return null;
  }

  /**
   * Uses the dot of the descriptor at the point, mapped to its view sequence index. Returns -1
   * when nothing is found.
   */
  public int getIndexAtPoint(int x, int y) {
    if (selectionManager != null) {
      SelectionDescriptor descriptor = selectionManager.getAtPoint(x, y);

      if (descriptor != null) {
        BoxViewBoundary dot = descriptor.getDot();

        if (dot != null) {
          return dot.getIndexInViewCharSequence();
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

  // ***** BoxViewBoundary *****

  public BoxViewBoundary getBoxViewBoundary(Node container, int offset) {
    // Calls selectionManager without a null check, so it should only be used while a component is
    // attached.
    return selectionManager.getCaretDot(container, offset);
  }

  public BoxViewBoundary getBoxViewBoundary(BoundaryPoint boundaryPoint) {
    if (boundaryPoint != null) {
      return getBoxViewBoundary(boundaryPoint.getContainer(), boundaryPoint.getOffset());
    }

    return null;
  }

  public void move(BoxViewBoundary boxViewBoundary) {
    move(boxViewBoundary, true);
  }

  /**
   * The mark is a new boundary at the dot's own place and the ranges are null, so any selection
   * collapses to this point. A null boundary is ignored.
   */
  public void move(BoxViewBoundary boxViewBoundary, boolean scroll) {
    if (boxViewBoundary != null) {
      // Create selection

      select(boxViewBoundary, new BoxViewBoundary(boxViewBoundary), null, true, true, true, scroll, SELECTION_TYPE_NORMAL);
    }
  }

  public void moveToPage(PageBox pageBox, boolean atStart, boolean scroll) {
    if (selectionManager != null) {
      // The page edge boundary is resolved again through getCaretDot before moving.
      move(selectionManager.getCaretDot(getPageBoundary(pageBox, atStart)), scroll);
    }
  }

  // ***** Select *****

  public void select(BoxViewBoundary startDot, BoxViewBoundary endDot) {
    // Both ends are reduced to container and offset and selected with scrolling. A null end makes
    // the call do nothing.
    if (startDot != null && endDot != null) {
      select(startDot.getContainer(), startDot.getOffset(), endDot.getContainer(), endDot.getOffset());
    }
  }

  // ***** StyleRange *****

  public RangeStyle getSelectionStyleRange() {
    // Exposes the registered selection highlight. It is null while no component is attached.
    return selectionStyleRange;
  }

  // ***** Classes *****

  final class ModifiedListener implements BoxModifiedListener {
    // State

    private static final short STATE_NONE = 0;
    private static final short STATE_CHANGED = 1;
    private static final short STATE_REMOVED = 2;

    private short state = STATE_NONE;

    // ***** BoxModifiedListener *****

    public void modificationStart() {
    }

    public void modificationEnd() {
      // After a removal the dot's view is gone, so the index saved at the last dot update is used.
      // After a change the index is read from the current dot.
      if (state == STATE_REMOVED) {
        restoreAtDotIndex();
      }
      else if (state == STATE_CHANGED) {
        restoreAtIndex();
      }

      state = STATE_NONE;
    }

    public void boxAdded(BlockBox node) {
    }

    public void boxChanged(BlockBox node) {
      if (dot != null && node == dot.getView()) {
        // A change cannot downgrade an earlier removal in the same batch.
        if (state < STATE_CHANGED) {
          state = STATE_CHANGED;
        }
      }
    }

    public void boxRemoved(BlockBox node) {
      if (dot != null && node == dot.getView()) {
        state = STATE_REMOVED;
      }
    }

    // ***** Operations *****

    private void restoreAtIndex() {
      if (selectionManager != null) {
        // The dot is read without a null check. The state that leads here is only set while a dot
        // existed, and the text-layer descriptor for (index, index) is a collapsed caret at that
        // index.
        int dotIndex = dot.getIndexInViewCharSequence();

        SelectionDescriptor descriptor = selectionManager.getFromTextLayer(dotIndex, dotIndex);

        if (descriptor != null) {
          select(descriptor.getDot(), descriptor.getMark(), descriptor.getRangeList(), true, true, true, false,
                 descriptor.getSelectionType());
        }
      }
    }

    private void restoreAtDotIndex() {
      if (selectionManager != null) {
        SelectionDescriptor descriptor = selectionManager.getFromTextLayer(dotIndex, dotIndex);

        if (descriptor != null) {
          select(descriptor.getDot(), descriptor.getMark(), descriptor.getRangeList(), true, true, true, false,
                 descriptor.getSelectionType());
        }
      }
    }
  }

  final class UndoGroupListener implements ManagerListener {
    // ***** ManagerListener *****

    public void onBeforeChange(ManagerEvent e) {
      // Adds an UndoableCaretState for this caret to the manager's pending edit, flagged false
      // before the change and true after it.
      e.getManager().getPendingEdit().addEdit(new UndoableCaretState(Caret.this, false));
    }

    public void onAfterChange(ManagerEvent e) {
      e.getManager().getPendingEdit().addEdit(new UndoableCaretState(Caret.this, true));
    }
  }

  final class ComponentFocusListener implements FocusListener {
    // ***** FocusListener *****

    public void focusGained(FocusEvent e) {
      // Both focus callbacks log failures through the component instead of passing them to the AWT
      // focus dispatch.
      try {
        setFocused(true);
      }
      catch (Throwable t) {
        if (component != null) {
          component.getLog().throwable(t);
        }
      }
    }

    public void focusLost(FocusEvent e) {
      try {
        setFocused(false);
      }
      catch (Throwable t) {
        if (component != null) {
          component.getLog().throwable(t);
        }
      }
    }
  }

  final class ComponentViewportListener implements ChangeListener {
    // ***** ChangeListener *****

    public void stateChanged(ChangeEvent e) {
      // Any viewport change resets the blink phase through prompt.
      prompt();
    }
  }

  final class ComponentZoomListener implements PropertyChangeListener {
    // ***** PropertyChangeListener *****

    public void propertyChange(PropertyChangeEvent e) {
      // Recomputes bounds for the new zoom. No repaint is issued here.
      try {
        // Use new bounds

        bounds = computeBounds();
      }
      catch (Throwable t) {
        if (component != null) {
          component.getLog().throwable(t);
        }
      }
    }
  }

  final class ComponentEnabledListener implements PropertyChangeListener {
    // ***** PropertyChangeListener *****

    public void propertyChange(PropertyChangeEvent e) {
      // Enabling the component puts the caret at the document start. Disabling it clears the dot
      // and the selection.
      if (component.isEnabled()) {
        // Move to start

        moveDocumentStart();
      }
      else {
        // Clear caret

        clear();
      }
    }
  }

  /**
   * The colors are read from the caret's fields on each call, so changes from the setters take
   * effect on the next repaint. Generated content uses the superclass relations, and everything
   * else uses overlayRelations.
   */
  final class SelectionStyleRange
  extends RangeStyle {
    private Annotator annotator;

    // ***** RangeStyle *****

    public Color getBackgroundColor2(BlockBox node) {
      return selectionBackgroundColor;
    }

    protected short[] getApplicableRelations(BlockBox view) {
      if (view.isGeneratedContent()) {
        return super.getApplicableRelations(view);
      }

      return overlayRelations;
    }

    protected Color getHighlightColor(BlockBox view) {
      return selectionBackgroundColor;
    }

    public TextStyle createSpan(BlockBox node, Range spanRange) {
      // One annotator is created on first use and returned for every span.
      if (annotator == null) {
        annotator = new TextAnnotator();
      }

      return annotator;
    }

    // ***** Sub Classes *****

    final class TextAnnotator
    extends AbstractTextColorAnnotator {
      // ***** AbstractTextColorAnnotator *****

      protected Color getTextColor() {
        return selectionColor;
      }

      protected Color getBackgroundColor() {
        return selectionBackgroundColor;
      }
    }
  }

  /**
   * Adapts ListenerList's generic callback by casting the listener to CaretListener and the event
   * to CaretEvent.
   */
  final static class CaretUpdateHandler
  implements ListenerList.SingleParamHandler {
    // ***** SingleParamHandler *****

    public void handleEvent(Object listener, Object event) {
      ((CaretListener) listener).caretUpdate((CaretEvent) event);
    }
  }

  // ***** Static *****

  static final short[] overlayRelations = { 1 };
}
