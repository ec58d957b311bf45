package com.dallator.edf.caret;

import com.dallator.editor.XMLDocumentView;
import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.block.BlockRange;
import com.dallator.util.ObserverList;
import com.dallator.util.GeneralUtils;
import com.dallator.util.StringUtils;
import com.dallator.util.awt.Paintable;
import com.dallator.util.beans.BeanObject;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomUtil;
import com.dallator.util.swing.PageScroller;
import com.dallator.util.swing.ScrollHelper;
import com.dallator.util.text.TextRange;
import com.dallator.util.textbreak.BreakIteratorFactory;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.dom.undo.UndoableEditGroupEvent;
import com.dallator.xml.core.model.dom.undo.UndoableEditGroupListener;
import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.CaretPosition;
import com.dallator.xml.core.view.css.InlineBoxView;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.decoration.TextBlock;
import com.dallator.xml.core.view.css.dispatch.CssNodeListener;
import com.dallator.xml.core.view.css.range.RangeStyler;
import com.dallator.xml.core.view.css.textstyle.ColorStyle;
import com.dallator.xml.core.view.css.textstyle.StyleApplier;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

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
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.BreakIterator;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.ListModel;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * The Caret is responsible for selection management and may be used for
 * navigation through the (range) selection of the content.
 *
 */
public class Caret extends BeanObject implements Paintable
{
    public static final java.awt.Color DEFAULT_CARET_COLOR = ScrollHelper.textFieldColor("caretForeground");
    public static final java.awt.Color DEFAULT_SELECTION_FOREGROUND = ScrollHelper.textFieldColor("selectionForeground");
    public static final java.awt.Color DEFAULT_SELECTION_BACKGROUND = ScrollHelper.textFieldColor("selectionBackground");

    private static int MIN_HEIGHT = 4;

    /**
     * The default blink delay in milliseconds
     */
    private static final int DEFAULT_BLINK_DELAY = 500; // [ms]

    private static final CaretEventDispatcher eventDispatcher = new CaretEventDispatcher();

    static final short[] GENERATED_CONTENT_VALUES = {
            1
    };

    /* Caret Constants */

    /**
     * Constant to specify a caret policy.
     *
     * @see setActivePolicy
     * @see setInactivePolicy
     */
    public static final int POLICY_NONE = 0;

    /**
     * Constant to specify a caret policy.
     *
     * @see setActivePolicy
     * @see setInactivePolicy
     */
    public static final int POLICY_BLINK = 1;

    /**
     * Constant to specify a caret policy.
     *
     * @see setActivePolicy
     * @see setInactivePolicy
     */
    public static final int POLICY_SOLID = 2;

    /**
     * Caret type constant.
     *
     * @see getCaretType
     */
    public static final int CARET_TYPE_NONE = 0;

    /**
     * Caret type constant.
     *
     * @see getCaretType
     */
    public static final int CARET_TYPE_DOT = 1;

    /**
     * Caret type constant.
     *
     * @see getCaretType
     */
    public static final int CARET_TYPE_SELECTION = 2;

    /**
     * Selection type constant.
     *
     * @see getSelectionType
     */
    public static final int SELECTION_CHARACTER = 0;

    /**
     * Selection type constant.
     *
     * @see getSelectionType
     */
    public static final int SELECTION_WORD = 1;

    /**
     * Selection type constant.
     *
     * @see getSelectionType
     */
    public static final int SELECTION_LINE = 2;

    /**
     * Selection type constant.
     *
     * @see getSelectionType
     */
    public static final int SELECTION_BLOCK = 3;

    /**
     * Selection type constant.
     *
     * @see getSelectionType
     */
    public static final int SELECTION_PAGE = 4;

    /**
     * Selection type constant.
     *
     * @see getSelectionType
     */
    public static final int SELECTION_DOCUMENT = 5;

    /**
     * Selection type constant.
     *
     * @see getSelectionType
     */
    public static final int SELECTION_SENTENCE = 6;

    /**
     * Selection type constant.
     *
     * @see getSelectionType
     */
    public static final int SELECTION_NONE = 0;

    /**
     * The document view.
     */
    private XMLDocumentView component;

    /**
     * The editor kit.
     */
    private XMLEditorKit editorKit;

    /**
     * The caret width.
     */
    private int width = 2;

    /**
     * The caret height.
     */
    private int height = MIN_HEIGHT;

    private boolean dashed;

    private boolean autoUpdate = true;

    /**
     * Selection manager on document.
     */
    CaretNavigator2 selectionManager;

    CaretNavigator selectionNavigator;

    /* Blink timing */

    /**
     * The caret blink delay.
     */
    private int blinkDelay = DEFAULT_BLINK_DELAY;

    private boolean visible;

    /* Policies */

    /**
     * The caret action policy.
     */
    private int activePolicy = POLICY_SOLID;

    /**
     * The caret inaction policy.
     */
    private int inactivePolicy = POLICY_NONE;

    /* Colors */

    /**
     * The caret color.
     */
    private Color color = DEFAULT_CARET_COLOR;

    private Color selectionColor = DEFAULT_SELECTION_FOREGROUND;

    private Color selectionBackgroundColor = DEFAULT_SELECTION_BACKGROUND;

    /* Listeners */

    private ViewRoot viewRoot;

    private RangeStyler selectionStyleRange;

    private BoxModifiedListener boxModifiedListener;

    private FocusHandler focusHandler;

    private ViewportChangeListener viewportListener;

    private ZoomListener zoomListener;

    private DocumentChangeListener documentListener;

    private EnabledListener enabledListener;

    /**
     * Listener to the PageScroller auto scrolling.
     */
    private CaretDragHandler pageScrollerListener;

    /**
     * The page scroller used for page wise scrolling.
     */
    private com.dallator.util.swing.PageScroller pageScroller;

    /* Core */

    /**
     * The document model.
     */
    private PSVIDocumentImplExt document;

    private UndoGroupListener undoGroupListener;

    /**
     * The timer used to let the caret blink.
     */
    private Timer blinkTimer;

    /**
     * The blink client listener.
     */
    private BlinkListener blinkListener;

    /**
     * List of selection listeners.
     */
    private ObserverList selectionListeners = new ObserverList();

    /**
     * List of caret listeners.
     */
    private ObserverList caretListeners = new ObserverList();

    boolean boundsValid;

    /* Dot */

    private CaretPosition dot;

    private BlockRange dotBlock;

    /**
     * The dot index at the start of a layout modification. Initially set to
     * Integer.MIN_VALUE.
     */
    private int dotIndex = Integer.MIN_VALUE;

    /* Selection */

    private CaretPosition mark;

    /**
     * The selection ranges contained into the current selection.
     */
    private CaretRange[] selectionRanges;

    /**
     * The selection type.
     */
    private int selectionType = SELECTION_NONE;

    /**
     * The caret type.
     */
    private int caretType = CARET_TYPE_NONE;

    /* Pending */

    /**
     * Used when autoUpdate is set to false.
     */
    private boolean pendingSelection;

    private CaretPosition pendingDot;

    private CaretPosition pendingMark;

    private CaretRange[] pendingRanges;

    private int pendingSelectionType;

    private boolean focused;

    /* Bounds */

    /**
     * The caret bounds.
     */
    private Rectangle bounds;

    /**
     * The current word break iterator.
     */
    private BreakIterator wordBreakIterator;

    /**
     * The XOR mode color.
     */
    private Color xorColor = Color.WHITE;

    /**
     * Creates a new <code>Caret</code> without a component.
     */
    public Caret()
    {
        super();
    }

    /**
     * Creates a new <code>Caret</code> with a component.
     *
     * @param component
     *            the document view
     */
    public Caret(XMLDocumentView component)
    {
        super();
        setComponent(component);
    }

    /* Component */

    /**
     * Sets the document view for this caret. All listeners attached to the
     * previous component are removed.
     *
     * @param component
     *            a document view
     */
    public void setComponent(XMLDocumentView component)
    {
        // Re-setting the same component does nothing. Otherwise every listener is detached from
        // the old component before any is attached to the new one.
        if (!GeneralUtils.isEqual(component, this.component))
        {
            if (this.component != null)
            {
                try
                {
                    // Teardown is in one try block, so the first failure skips all later removals.
                    // The exception is only printed and the new component is still installed.
                    this.viewRoot.getStyleRangeManager().removeStyleRange(this.selectionStyleRange);
                    this.selectionStyleRange = null;
                    this.viewRoot.removeBoxModifiedListener(this.boxModifiedListener);
                    this.boxModifiedListener = null;
                    this.viewRoot = null;
                    this.selectionManager = null;
                    this.selectionNavigator = null;
                    this.component.removePropertyChangeListener("document", this.documentListener);
                    this.documentListener = null;
                    this.component.removeFocusListener(this.focusHandler);
                    this.focusHandler = null;
                    this.component.getScrollableSupport().removeViewportChangeListener(this.viewportListener);
                    this.viewportListener = null;
                    this.component.removePropertyChangeListener("zoom", this.zoomListener);
                    this.zoomListener = null;
                    this.component.removePropertyChangeListener("enabled", this.enabledListener);
                    this.enabledListener = null;
                    this.pageScroller.removePageScrollerListener(this.pageScrollerListener);
                    this.pageScrollerListener = null;
                    this.pageScroller.setComponent(null);
                    this.pageScroller = null;
                    this.component.getPaintSupport().removePaintable(this);
                }
                catch (Throwable ex)
                {
                    ex.printStackTrace();
                }
            }

            // The old component is kept only for the property change event fired below.
            XMLDocumentView oldComponent = this.component;
            this.component = component;

            if (this.component != null)
            {
                try
                {
                    this.viewRoot = this.component.getViewRoot();
                    this.selectionStyleRange = new SelectionStyleRange();
                    this.viewRoot.getStyleRangeManager().addStyleRange(this.selectionStyleRange);

                    this.boxModifiedListener = new BoxModifiedListener();
                    this.viewRoot.addBoxModifiedListener(this.boxModifiedListener);

                    this.documentListener = new DocumentChangeListener();
                    this.component.addPropertyChangeListener("document", this.documentListener);

                    this.focusHandler = new FocusHandler();
                    this.component.addFocusListener(this.focusHandler);

                    this.viewportListener = new ViewportChangeListener();
                    this.component.getScrollableSupport().addViewportChangeListener(this.viewportListener);

                    this.zoomListener = new ZoomListener();
                    this.component.addPropertyChangeListener("zoom", this.zoomListener);

                    this.enabledListener = new EnabledListener();
                    this.component.addPropertyChangeListener("enabled", this.enabledListener);

                    this.pageScroller = new com.dallator.util.swing.PageScroller(this.component);
                    this.pageScrollerListener = new CaretDragHandler(this);
                    this.pageScroller.addPageScrollerListener(this.pageScrollerListener);

                    // The navigators are created last among the helpers because they take this
                    // caret, and later calls reach the view root and the component through it.
                    this.selectionManager = new CaretNavigator2(this);
                    this.selectionNavigator = new CaretNavigator(this.selectionManager);

                    // The caret registers as a Paintable, so it is drawn through the component's
                    // paint support and not as a Swing child.
                    this.component.getPaintSupport().addPaintable(this);
                }
                catch (Throwable ex)
                {
                    ex.printStackTrace();
                }
            }

            // The event fires even if setup above failed part way, because exceptions are only
            // printed.
            firePropertyChange("component", oldComponent, this.component);
        }
    }

    /**
     * Gets the document view.
     *
     * @return the document view
     */
    public XMLDocumentView getComponent()
    {
        return this.component;
    }

    /**
     * Sets the editor kit for this caret.
     *
     * @param editorKit
     *            an editor kit
     */
    public void setEditorKit(XMLEditorKit editorKit)
    {
        this.editorKit = editorKit;
    }

    /**
     * Gets the editor kit.
     *
     * @return the editor kit
     */
    public XMLEditorKit getEditorKit()
    {
        return this.editorKit;
    }

    /* Document */

    /**
     * Sets the document for this caret.
     *
     * @param document
     *            a document model
     */
    final void setDocument(PSVIDocumentImplExt document)
    {
        if (!GeneralUtils.isEqual(document, this.document))
        {
            if (this.document != null)
            {
                // The blink timer exists whenever a document is set, because it is created
                // together with the document below.
                this.blinkTimer.removeActionListener(this.blinkListener);
                this.blinkListener = null;
                this.blinkTimer.stop();
                this.blinkTimer = null;
                this.visible = true;
                this.document.getUndoableEditManager().removeUndoableEditGroupListener(this.undoGroupListener);
                // The undo listener object is kept when switching to another document and only
                // re-registered there. It is dropped only when the document becomes null.
                if (document == null)
                {
                    this.undoGroupListener = null;
                }

                // The caret is cleared while this.document still refers to the old document,
                // because select ignores calls when there is no document.
                clear();
            }

            this.document = document;

            if (this.document != null)
            {
                if (this.undoGroupListener == null)
                {
                    this.undoGroupListener = new UndoGroupListener();
                }
                this.document.getUndoableEditManager().addUndoableEditGroupListener(this.undoGroupListener);

                this.blinkListener = new BlinkListener();
                this.blinkTimer = new Timer(this.blinkDelay, this.blinkListener);
                this.visible = true;
                // A new document always starts with the caret at its first position, scrolled into
                // view.
                moveDocumentStart();
            }
        }
    }

    /**
     * Checks whether a document object exists.
     *
     * @return whether a document exists
     */
    private boolean hasDocument()
    {
        return this.document != null;
    }

    /* Width */

    /**
     * Sets the caret width.
     *
     * @param newWidth
     *            width [pixels]
     */
    public void setWidth(int newWidth)
    {
        // The width is clamped to at least 1 pixel. For example, 0 or -3 both become 1.
        int max = Math.max(1, newWidth);
        if (max != this.width)
        {
            this.width = max;
            Rectangle oldBounds = this.bounds;
            this.bounds = computeCaretBounds();

            // The union of the old and new bounds is repainted so a narrower caret leaves no
            // trace. Nothing is repainted when either bounds is missing.
            if (this.bounds != null && oldBounds != null)
            {
                if (this.component != null)
                {
                    this.component.repaint(oldBounds.union(this.bounds));
                }
            }
        }
    }

    /**
     * Gets the caret width.
     *
     * @return width [pixels]
     */
    public int getWidth()
    {
        return this.width;
    }

    /**
     * Gets the caret height, computed from font metrics.
     *
     * @return height [pixels]
     */
    public int getHeight()
    {
        return this.height;
    }

    /* Color */

    /**
     * Sets the caret color.
     *
     * @param color
     *            a color
     */
    public void setColor(Color color)
    {
        if (!GeneralUtils.isEqual(color, this.color))
        {
            this.color = color;
            repaint();
        }
    }

    /**
     * Gets the caret color.
     *
     * @return a color
     */
    public Color getColor()
    {
        return this.color;
    }

    /**
     * Sets the color to paint a selection.
     *
     * @param selectionColor
     *            a color
     */
    public void setSelectionColor(Color selectionColor)
    {
        if (!GeneralUtils.isEqual(selectionColor, this.selectionColor))
        {
            this.selectionColor = selectionColor;
            repaint();
        }
    }

    /**
     * Gets the color used to paint a selection.
     *
     * @return a color
     */
    public Color getSelectionColor()
    {
        return this.selectionColor;
    }

    /**
     * Sets the selection background color.
     *
     * @param selectionBackgroundColor
     *            a color
     */
    public void setSelectionBackgroundColor(Color selectionBackgroundColor)
    {
        if (!GeneralUtils.isEqual(selectionBackgroundColor, this.selectionBackgroundColor))
        {
            this.selectionBackgroundColor = selectionBackgroundColor;
            repaint();
        }
    }

    /**
     * Gets the selection background color.
     *
     * @return a color
     */
    public Color getSelectionBackgroundColor()
    {
        return this.selectionBackgroundColor;
    }

    /* Dashed */

    /**
     * Sets whether the caret is dashed or not.
     *
     * @param dashed
     *            whether the caret is dashed or not
     */
    public void setDashed(boolean dashed)
    {
        if (dashed != this.dashed)
        {
            this.dashed = dashed;
            prompt();
        }
    }

    /**
     * Checks whether the caret is dashed.
     *
     * @return whether the caret is dashed
     */
    public boolean isDashed()
    {
        return this.dashed;
    }

    /* AutoUpdate */

    /**
     * Sets whether the caret is updated automatically or not.
     *
     * @param autoUpdate
     *            whether the caret is updated automatically or not
     */
    public void setAutoUpdate(boolean autoUpdate)
    {
        if (autoUpdate != this.autoUpdate)
        {
            this.autoUpdate = autoUpdate;
            // Bounds are marked invalid so the next select recomputes the dot even if it lands at
            // an equal position.
            this.boundsValid = false;

            if (this.autoUpdate && this.pendingSelection)
            {
                this.pendingSelection = false;
                try
                {
                    CaretPosition position = null;
                    if (this.pendingDot != null)
                    {
                        // The pending dot is re-resolved from its container and offset, because
                        // the layout may have changed while updates were suspended. The pending
                        // mark and ranges are passed on as stored.
                        position = getBoxViewBoundary(this.pendingDot.getContainer(), this.pendingDot.getOffset());
                    }
                    // Any failure is logged. The pending fields are still cleared below, so a
                    // failing selection is not retried.
                    select(position, this.pendingMark, this.pendingRanges, true, true, true, true, this.pendingSelectionType);
                }
                catch (Throwable ex)
                {
                    if (this.component != null)
                    {
                        this.component.getLog().throwable(ex);
                    }
                }
                this.pendingDot = null;
                this.pendingMark = null;
                this.pendingRanges = null;
                this.pendingSelectionType = SELECTION_NONE;
            }
        }
    }

    /**
     * Checks whether the caret is updated automatically.
     *
     * @return whether the caret is updated automatically
     */
    public boolean isAutoUpdate()
    {
        return this.autoUpdate;
    }

    /* Visible */

    /**
     * Checks whether the caret is visible at a certain point of time. Visible
     * doesn't say much about actually painting the caret or not.
     *
     * @return whether the caret is visible at a certain point of time
     */
    public boolean isVisible()
    {
        return this.visible;
    }

    private void setFocused(boolean focused)
    {
        if (focused != this.focused)
        {
            this.focused = focused;
            // A focus change shows the caret at once rather than waiting for the next blink tick.
            this.visible = true;
            repaint();
            updateBlinkTimer();
        }
    }

    /* ActivePolicy */

    /**
     * Sets the policy for the caret when focused.
     *
     * @param activePolicy
     *            a caret policy
     */
    public void setActivePolicy(int activePolicy)
    {
        if (activePolicy != this.activePolicy)
        {
            this.activePolicy = activePolicy;
            repaint();
        }
    }

    /**
     * Gets the policy for the caret when focused.
     *
     * @return the active policy
     */
    public int getActivePolicy()
    {
        return this.activePolicy;
    }

    /* InactivePolicy */

    /**
     * Sets the policy for the caret when unfocused.
     *
     * @param inactivePolicy
     *            a caret policy
     */
    public void setInactivePolicy(int inactivePolicy)
    {
        if (inactivePolicy != this.inactivePolicy)
        {
            this.inactivePolicy = inactivePolicy;
            repaint();
        }
    }

    /**
     * Gets the policy for the caret when unfocused.
     *
     * @return the inactive policy
     */
    public int getInactivePolicy()
    {
        return this.inactivePolicy;
    }

    /* BlinkDelay */

    /**
     * Sets the caret's blink delay.
     *
     * @param blinkDelay
     *            the caret blink delay in milliseconds
     */
    public void setBlinkDelay(int blinkDelay)
    {
        if (blinkDelay != this.blinkDelay)
        {
            this.blinkDelay = blinkDelay;
            if (this.blinkTimer != null)
            {
                // Both delays are updated so the first tick after a restart uses the new value
                // too.
                this.blinkTimer.setInitialDelay(this.blinkDelay);
                this.blinkTimer.setDelay(this.blinkDelay);
            }
        }
    }

    /* BlinkDelay */

    /**
     * Gets the caret's blink delay.
     *
     * @return the caret blink delay in milliseconds
     */
    public int getBlinkDelay()
    {
        return this.blinkDelay;
    }

    private void updateBlinkTimer()
    {
        if (this.blinkTimer != null)
        {
            // The caret blinks only while focused, with a dot and no range selection. In all other
            // states it is shown solid.
            if (hasDocument() && this.focused && hasDot() && !hasSelection())
            {
                if (!this.blinkTimer.isRunning())
                {
                    this.blinkTimer.restart();
                    // A restart or stop always leaves the caret visible, so it is never frozen in
                    // its hidden phase.
                    this.visible = true;
                }
            }
            else
            {
                if (this.blinkTimer.isRunning())
                {
                    this.blinkTimer.stop();
                    this.visible = true;
                }
            }
        }
    }

    /* SelectionManager */

    /**
     * Gets the selectionManager. The selectionManager allows to navigate the
     * caret.
     *
     * @return the selection manager
     */
    public CaretNavigator2 getSelectionManager()
    {
        return this.selectionManager;
    }

    /* XOR */

    /**
     * Sets the mode for drawing the caret rectangle. The XOR mode is on by
     * default and may be switched off by setting this property to
     * <code>null</code>.
     *
     * @param xorColor
     *            the XOR color value
     */
    public void setXORMode(Color xorColor)
    {
        // The colours are compared by reference, so an equal but different Color object still
        // triggers a repaint. null turns XOR painting off.
        if (this.xorColor != xorColor)
        {
            this.xorColor = xorColor;
            repaint();
        }
    }

    /* XOR */

    /**
     * Gets the XOR color.
     *
     * @return the XOR color
     */
    public Color getXORMode()
    {
        return this.xorColor;
    }

    /* CaretType */

    /**
     * Checks and updates the caret type based on dot and selection ranges.
     *
     * @return whether the caret type has changed or not
     */
    private boolean updateCaretType()
    {
        int type = computeCaretType();
        if (type != this.caretType)
        {
            this.caretType = type;
            return true;
        }

        return false;
    }

    /**
     * Determines the caret type based on dot and selection ranges.
     *
     * @return the current caret type
     */
    private int computeCaretType()
    {
        if (hasSelection())
        {
            return CARET_TYPE_SELECTION;
        }

        if (hasDot())
        {
            return CARET_TYPE_DOT;
        }

        return CARET_TYPE_NONE;
    }

    /**
     * Gets the caret type.
     *
     * @return the current caret type
     */
    public int getCaretType()
    {
        return this.caretType;
    }

    // ================================================================================================================
    // Dot

    /**
     * Checks whether the caret has a dot.
     *
     * @return whether the caret has a dot
     */
    public boolean hasDot()
    {
        return this.dot != null;
    }

    /**
     * Checks whether the caret has only a dot but no range selection.
     *
     * @return whether the caret has only a dot but no range selection
     */
    public boolean hasDotOnly()
    {
        return hasDot() && !hasSelection();
    }

    /**
     * Gets the current dot.
     *
     * @return the current caret dot as a BoundaryPoint
     */
    public BoundaryPoint getDot()
    {
        if (this.dot != null)
        {
            return new BoundaryPoint(this.dot);
        }
        return null;
    }

    /**
     * Gets the current dot index which will be (re)determined using the current
     * character sequence from the root box view.
     *
     * @return the current dot index within the current character sequence of
     *         the root box view
     */
    public int getDotIndex()
    {
        if (this.dot != null)
        {
            // The index is computed fresh from the current view character sequence each time. If
            // no sequence exists yet, Integer.MIN_VALUE is returned.
            ViewCharSequence viewCharSequence = this.viewRoot.getViewCharSequence();
            if (viewCharSequence != null)
            {
                return viewCharSequence.offsetOf(this.dot);
            }
        }
        // Integer.MIN_VALUE is the value for "no dot" here, while getMarkIndex uses -1.
        return Integer.MIN_VALUE;
    }

    /**
     * Gets the caret page index.
     *
     * @return the caret page index
     */
    public int getDotPageIndex()
    {
        return getPageIndexOf(getDotBoxView());
    }

    /**
     * Gets the current dot's view.
     *
     * @return the current dot's view
     */
    public BoxView getDotBoxView()
    {
        if (this.dot != null)
        {
            return this.dot.getView();
        }
        return null;
    }

    /**
     * Gets the current dot position.
     *
     * @return the current dot position
     */
    public Point getDotPosition()
    {
        if (this.dot != null)
        {
            return this.dot.getOriginalPoint();
        }
        return null;
    }

    /**
     * Gets the current dot block.
     *
     * @return the current dot block
     */
    public BlockRange getDotBlock()
    {
        // The block is cached until the dot changes, because select resets dotBlock to null on
        // every dot change.
        if (this.dotBlock == null)
        {
            CaretRange dotElement = getDotElement();
            if (dotElement instanceof BlockRange)
            {
                this.dotBlock = (BlockRange) dotElement;
            }
        }
        return this.dotBlock;
    }

    /**
     * Checks whether the caret is located within a single NBSP character block.
     *
     * @return whether the caret is located within a single NBSP block
     */
    public boolean isDotBlockSpaceOnly()
    {
        if (this.dot != null)
        {
            BlockRange dotBlock = getDotBlock();
            return dotBlock != null && dotBlock.isSingleNBSP2();
        }
        return false;
    }

    /**
     * Gets the current range element containing the current dot position.
     *
     * @return the current range element containing the current dot position
     */
    public CaretRange getDotElement()
    {
        if (this.dot != null && this.editorKit != null)
        {
            return (CaretRange) this.editorKit.getEditableBlockElement(this.dot);
        }
        return null;
    }

    /**
     * Checks whether the dot is at the start of a block.
     *
     * @return whether the dot is at the start of a block
     */
    public boolean isDotAtBlockStart()
    {
        if (this.dot != null)
        {
            CaretRange dotElement = getDotElement();
            if (dotElement != null)
            {
                if (dotElement instanceof BlockRange)
                {
                    return ((BlockRange) dotElement).isAtFirstPosition(this.dot);
                }
            }
        }
        return false;
    }

    /**
     * Checks whether the dot is at the end of a block.
     *
     * @return whether the dot is at the end of a block
     */
    public boolean isDotAtBlockEnd()
    {
        if (this.dot != null)
        {
            CaretRange dotElement = getDotElement();
            if (dotElement != null)
            {
                if (dotElement instanceof BlockRange)
                {
                    if (((BlockRange) dotElement).isAtLastPosition(this.dot))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Checks whether the dot is in an inline element range.
     *
     * @return whether the dot is in an inline element range
     */
    public boolean isElementDot()
    {
        if (this.dot != null)
        {
            CaretRange dotElement = getDotElement();
            if (dotElement != null)
            {
                return !(dotElement instanceof BlockRange);
            }
        }
        return false;
    }

    /**
     * Checks whether the dot is at the start of an inline element range.
     *
     * @return whether the dot is at the start of an inline element range
     */
    public boolean isDotAtElementStart()
    {
        if (this.dot != null)
        {
            CaretRange dotElement = getDotElement();
            if (dotElement != null)
            {
                // Leading means the dot sits before its adjacent character, which is taken as the
                // element start. A trailing dot is taken as the element end.
                return !(dotElement instanceof BlockRange) && this.dot.isLeading();
            }
        }
        return false;
    }

    /**
     * Checks whether the dot is at the end of an inline element range.
     *
     * @return whether the dot is at the end of an inline element range
     */
    public boolean isDotAtElementEnd()
    {
        if (this.dot != null)
        {
            CaretRange dotElement = getDotElement();
            if (dotElement != null)
            {
                return !(dotElement instanceof BlockRange) && !this.dot.isLeading();
            }
        }
        return false;
    }

    /**
     * Gets the most probable position based on the caret state.
     *
     * @param withinLines
     *            check for end position, otherwise assume nearer to start
     * @return a caret position
     */
    CaretPosition getEffectivePosition(boolean withinLines)
    {
        // With a dot, it always wins. Without one, the selection edge is chosen relative to the
        // mark, or by withinLines when there is no mark.
        if (this.dot != null)
        {
            return this.dot;
        }

        if (this.selectionRanges != null)
        {
            if (this.mark != null)
            {
                BoundaryPoint minBoundaryPoint = getMinBoundaryPoint();
                int comparison = minBoundaryPoint.compareTo(this.mark);
                // When the mark is at or before the selection start, the active end is the
                // selection's end, so the maximum point is returned.
                if (comparison >= 0) // min >= mark
                {
                    return getBoxViewBoundary(getMaxBoundaryPoint());
                }
                return getBoxViewBoundary(minBoundaryPoint);
            }

            return withinLines ? getBoxViewBoundary(getMaxBoundaryPoint()) : getBoxViewBoundary(getMinBoundaryPoint());
        }

        return null;
    }

    // ================================================================================================================
    // Mark

    /**
     * Checks whether the caret has a mark. The mark defines an anchoring
     * position during selection mode.
     *
     * @return whether the caret has a mark
     */
    public boolean hasMark()
    {
        return this.mark != null;
    }

    /**
     * Gets the caret ranges anchor point position.
     *
     * @return the mark
     */
    public BoundaryPoint getMark()
    {
        if (this.mark != null)
        {
            return new BoundaryPoint(this.mark);
        }
        return null;
    }

    /**
     * Gets the mark index.
     *
     * @return the mark index
     */
    public int getMarkIndex()
    {
        if (this.mark != null)
        {
            ViewCharSequence viewCharSequence = this.viewRoot.getViewCharSequence();
            if (viewCharSequence != null)
            {
                return viewCharSequence.offsetOf(this.mark);
            }
        }
        return -1;
    }

    /**
     * Gets the best anchor position for the selection in terms of selection
     * encapsulation and relative location of the provided position.
     *
     * @param drag
     *            reference point in the box view hierarchy
     * @return the nearest static location for drawing a selection range
     */
    public CaretPosition getCurrentMark(BoundaryPoint drag)
    {
        if (hasSelection())
        {
            if (this.mark != null)
            {
                return this.mark;
            }

            if (this.selectionRanges != null)
            {
                BoundaryPoint minBoundaryPoint = getMinBoundaryPoint();
                int comparison = minBoundaryPoint.compareTo(drag);

                // When the drag point is at or before the selection start, the anchor becomes the
                // selection end so the selection grows backwards.
                if (comparison >= 0) // min >= drag
                {
                    return getBoxViewBoundary(getMaxBoundaryPoint());
                }
                return getBoxViewBoundary(minBoundaryPoint);
            }
        }

        if (hasDot())
        {
            return new CaretPosition(this.dot);
        }

        // With neither selection nor dot, the drag point itself becomes the anchor.
        return getBoxViewBoundary(drag);
    }

    /**
     * Gets the mark page index.
     *
     * @return the mark page index
     */
    public int getMarkPageIndex()
    {
        return getPageIndexOf(this.mark != null ? this.mark.getView() : null);
    }

    // ================================================================================================================
    // General Selection Info

    /**
     * Checks whether the caret has a non-empty range selection.
     *
     * @return whether the caret has a non-empty range selection.
     */
    public boolean hasSelection()
    {
        return this.selectionRanges != null && this.selectionRanges.length > 0;
    }

    /**
     * Gets the active selection. Clients are responsible for handling the modes
     * properly when called on multiple selections.
     *
     * @return the range active selection, if any
     */
    public CaretRange getSelection()
    {
        if (this.selectionRanges != null && this.selectionRanges.length > 0)
        {
            CaretRange first = this.selectionRanges[0];

            // Only the first range is returned. With several ranges, callers must use
            // getSelectionList.
            return first != null ? new CaretRange(first) : null;
        }

        // Collapsed selection
        return this.dot != null ? new CaretRange(this.dot, this.dot) : null;
    }

    /**
     * Checks whether the caret has a list of non-empty range selections.
     *
     * @return whether the caret has a list of non-empty range selection
     */
    public boolean hasSelectionList()
    {
        return this.selectionRanges != null && this.selectionRanges.length > 1;
    }

    /**
     * Gets the caret's range list.
     *
     * @return the range list
     */
    public CaretRange[] getSelectionList()
    {
        if (this.selectionRanges != null)
        {
            int length = this.selectionRanges.length;
            CaretRange[] ranges = new CaretRange[length];

            for (int idx = 0; idx < length; idx++)
            {
                CaretRange range = this.selectionRanges[idx];

                if (range != null)
                {
                    // Each range is copied so callers cannot alter the caret's own ranges. Null
                    // entries stay null.
                    ranges[idx] = new CaretRange(range);
                }
            }

            return ranges;
        }

        return null;
    }

    // ================================================================================================================
    // Offset Info

    public int getSelectionStartIndex()
    {
        BoundaryPoint minBoundaryPoint = getMinBoundaryPoint();
        if (minBoundaryPoint != null)
        {
            CaretPosition boundary = getBoxViewBoundary(minBoundaryPoint);
            if (boundary != null)
            {
                return boundary.getAdjacentOffset();
            }
        }
        return -1;
    }

    /**
     * Gets the range of the first block element.
     *
     * @return a range or null
     */
    public CaretRange getSelectionStartElement()
    {
        if (this.selectionRanges != null && this.editorKit != null)
        {
            return this.editorKit.getBlockLevelIterator().findBlockElement(getMinBoundaryPoint(), false, false);
        }

        return null;
    }

    /**
     * Gets the selection end index in the view character sequence.
     *
     * @return the selection end index or -1
     */
    public int getSelectionEndIndex()
    {
        BoundaryPoint maxBoundaryPoint = getMaxBoundaryPoint();
        if (maxBoundaryPoint != null)
        {
            CaretPosition boundary = getBoxViewBoundary(maxBoundaryPoint);
            if (boundary != null)
            {
                return boundary.getAdjacentOffset();
            }
        }
        return -1;
    }

    /**
     * Gets the range of the last block element.
     *
     * @return a range or null
     */
    public CaretRange getSelectionEndElement()
    {
        if (this.selectionRanges != null && this.editorKit != null)
        {
            return this.editorKit.getBlockLevelIterator().findBlockElement(getMaxBoundaryPoint(), true, false);
        }

        return null;
    }

    /**
     * Gets the index range from selection start offset to selection end offset.
     *
     * @return the selection index range, or null if start or end cannot be
     *         determined
     */
    public TextRange getSelectionSpan()
    {
        int startOffset = getSelectionStartIndex();
        int endOffset = getSelectionEndIndex();

        if (startOffset != -1 && endOffset != -1)
        {
            // A TextRange holds an index and a length. For example, start 10 and end 14 give
            // TextRange(10, 4).
            return new TextRange(startOffset, endOffset - startOffset);
        }

        return null;
    }

    public String getSelectedText()
    {
        if (this.component != null)
        {
            ViewCharSequence viewCharSequence = this.component.getViewCharSequence();
            if (viewCharSequence != null)
            {
                int selectionStartIndex = getSelectionStartIndex();
                int selectionEndIndex = getSelectionEndIndex();
                if (selectionStartIndex != -1 && selectionEndIndex != -1)
                {
                    // An empty string is returned both for an empty selection and when no text can
                    // be resolved.
                    return viewCharSequence.subSequence(selectionStartIndex, selectionEndIndex).toString();
                }
            }
        }

        return "";
    }

    /* Selection Type */

    /**
     * Gets the selection type. Valid selection types are defined through the
     * SELECTION_... constant definitions as specified.
     *
     * @return the caret selection type.
     */
    public int getSelectionType()
    {
        return this.selectionType;
    }

    /**
     * Checks whether the caret currently has a single word selection.
     *
     * @return whether the caret currently has a single word selection
     */
    public boolean hasWordSelection()
    {
        return hasSelection() && this.selectionType == SELECTION_WORD;
    }

    /**
     * Gets character range the selection has been constructed at. If this
     * information will be found specifying a word selection then the range
     * returned by this method specifies the current word.
     *
     * @return the character range of the current selection
     */
    public CaretRange getWordSelection()
    {
        if (this.selectionType == SELECTION_WORD)
        {
            CaretRange range = getSelection();
            if (range != null)
            {
                ViewCharSequence viewCharSequence = getComponent().getViewCharSequence();
                // The word is looked up again at the selection start, so the result follows the
                // current text rather than the stored range.
                TextRange wordRange = StringUtils.findWordAt(viewCharSequence, viewCharSequence.offsetOf(range.getStartPosition()), getWordBreakIterator());
                if (wordRange != null)
                {
                    return viewCharSequence.rangeOf(wordRange.index, wordRange.getEnd());
                }
            }
            if (hasSelection())
            {
                return getSelection();
            }
        }
        return null;
    }

    /* MinMax */

    /**
     * Gets the minimal (leftmost) boundary point.
     *
     * @return the minimum boundary point
     */
    public BoundaryPoint getMinBoundaryPoint()
    {
        if (hasSelection())
        {
            if (this.selectionRanges.length > 0)
            {
                BoundaryPoint start = this.selectionRanges[0].getStartPoint(); // first
                // Only the minimum point is normalised, forwards. The maximum point below is
                // returned without normalisation.
                start.normalize(true);
                return start;
            }
        }
        else
        {
            if (hasDot())
            {
                // The live dot is returned here, not a copy, so callers must not modify it.
                return this.dot; // result should not be modified
            }
        }

        return null;
    }

    /**
     * Gets the maximum (rightmost) boundary point.
     *
     * @return the maximum boundary point
     */
    public BoundaryPoint getMaxBoundaryPoint()
    {
        if (hasSelection())
        {
            int length = this.selectionRanges.length;
            if (length > 0)
            {
                return this.selectionRanges[length - 1].getEndPoint(); // last, normalization skipped
            }
        }
        else
        {
            if (hasDot())
            {
                return this.dot; // result should not be modified
            }
        }

        return null;
    }

    /* Ancestor */

    public Node getCommonAncestorContainer()
    {
        if (hasSelection())
        {
            if (this.selectionRanges.length == 1)
            {
                return this.selectionRanges[0].getCommonAncestorContainer();
            }

            // For several ranges, only the first and last are combined. Ranges in the middle are
            // assumed to lie between them in document order.
            return DomUtil.getCommonAncestor(this.selectionRanges[0].getCommonAncestorContainer(),
                    this.selectionRanges[this.selectionRanges.length - 1].getCommonAncestorContainer());
        }

        if (hasDot())
        {
            return this.dot.getContainer();
        }

        return null;
    }

    /**
     * Gets the selection descriptor that holds all information about the
     * current state of the caret.
     *
     * @return a selection descriptor
     */
    public CaretSelection getSelectionDescriptor()
    {
        return buildSelectionDescriptor(this.dot, this.mark, this.selectionRanges, this.selectionType);
    }

    /**
     * Gets the selection descriptor that holds current state of the caret.
     *
     * @param withinLines
     *            check for end position, otherwise assume nearer to start
     * @return a selection descriptor
     */
    public CaretSelection getCurrentSelectionDescriptor(boolean withinLines)
    {
        CaretPosition position = getEffectivePosition(withinLines);
        return buildSelectionDescriptor(position, getCurrentMark(position), this.selectionRanges, this.selectionType);
    }

    private CaretSelection buildSelectionDescriptor(CaretPosition dot, CaretPosition mark, Range[] ranges, int selectionType)
    {
        CaretSelection selection = new CaretSelection();

        if (dot != null)
        {
            selection.setDot(new CaretPosition(dot));
        }

        if (mark != null)
        {
            selection.setMark(new CaretPosition(mark));
        }

        if (ranges != null)
        {
            int length = ranges.length;
            CaretRange[] rangeCopies = new CaretRange[length];

            for (int idx = 0; idx < length; idx++)
            {
                // The ranges are deep copied so the descriptor stays unchanged after later caret
                // changes.
                rangeCopies[idx] = new CaretRange(ranges[idx]);
            }

            selection.setRangeList(rangeCopies);
        }

        selection.setSelectionType(selectionType);

        return selection;
    }

    /* Point */

    /**
     * Checks whether a click at the provided location would hit a selection or
     * not.
     *
     * @return whether the provided location is inside this caret's selection
     */
    public boolean isInsideSelection(int x, int y)
    {
        if (hasSelection())
        {
            CaretPosition position = this.selectionManager.caretAtPoint(x, y);
            if (position != null)
            {
                // The point must map into a selected position and also lie inside that position's
                // view. This excludes clicks in empty space that snap to the nearest position.
                return CaretRange.containsPosition(getSelectionList(), position) && position.getView().contains(x, y);
            }
        }

        return false;
    }

    public boolean isInsideSelection(Point point)
    {
        return point != null && isInsideSelection(point.x, point.y);
    }

    /* ---------------------------- Relative Caret Navigation ---------------------------------------- */

    /* Relative Caret Navigation: UP */

    /**
     * Moves the caret one row up.
     */
    public void moveUp()
    {
        if (hasDocument())
        {
            if (this.selectionManager != null)
            {
                // The up and left moves start from the start side of a selection, and the down and
                // right moves from the end side, so a move collapses towards its direction.
                move(this.selectionManager.caretBeside(getEffectivePosition(false), true), true);
            }
        }
    }

    /**
     * Extends the selection one row up.
     */
    public void selectUp()
    {
        if (hasDocument())
        {
            if (this.selectionManager != null)
            {
                select(this.selectionNavigator.resolveRangeMove(getCurrentSelectionDescriptor(false), true, false));
            }
        }
    }

    /* Relative Caret Navigation: DOWN */

    /**
     * Moves the caret one row down.
     */
    public void moveDown()
    {
        if (hasDocument())
        {
            if (this.selectionManager != null)
            {
                move(this.selectionManager.caretBeside(getEffectivePosition(true), false), true);
            }
        }
    }

    /**
     * Extends the selection one row down.
     */
    public void selectDown()
    {
        if (hasDocument())
        {
            if (this.selectionManager != null)
            {
                select(this.selectionNavigator.resolveRangeMove(getCurrentSelectionDescriptor(true), false, false));
            }
        }
    }

    /* Relative Caret Navigation: LEFT */

    /**
     * Moves the caret one character to the left.
     */
    public void moveLeft()
    {
        if (hasDocument())
        {
            if (this.selectionManager != null)
            {
                move(this.selectionManager.moveCaretHorizontal(getEffectivePosition(false), true), true);
            }
        }
    }

    /**
     * Changes the selection by one character to the left.
     */
    public void selectLeft()
    {
        if (hasDocument())
        {
            if (this.selectionManager != null)
            {
                select(this.selectionNavigator.resolveMove(getCurrentSelectionDescriptor(false), true, false, true));
            }
        }
    }

    /* Relative Caret Navigation: RIGHT */

    /**
     * Moves the caret one character to the right.
     */
    public void moveRight()
    {
        if (hasDocument())
        {
            if (this.selectionManager != null)
            {
                move(this.selectionManager.moveCaretHorizontal(getEffectivePosition(true), false), true);
            }
        }
    }

    /**
     * Changes the selection by one character to the right.
     */
    public void selectRight()
    {
        if (hasDocument())
        {
            if (this.selectionManager != null)
            {
                select(this.selectionNavigator.resolveMove(getCurrentSelectionDescriptor(true), false, false, true));
            }
        }
    }

    /* Relative Caret Navigation: TEXT */

    /**
     * Selects a word from a location near the caret.
     */
    public void selectWord()
    {
        if (hasDocument())
        {
            if (this.selectionManager != null)
            {
                select(this.selectionManager.wordSelectionAt(getEffectivePosition(false)));
            }
        }
    }

    /**
     * Selects a word surrounding a certain position.
     */
    public void selectWord(BoundaryPoint position)
    {
        if (hasDocument())
        {
            if (this.selectionManager != null)
            {
                select(this.selectionManager.wordSelectionAt(position));
            }
        }
    }

    /**
     * Selects a word surrounding a location given by coordinates.
     */
    public void selectWord(int x, int y)
    {
        if (hasDocument())
        {
            if (this.selectionManager != null)
            {
                select(this.selectionManager.wordSelectionAt(this.selectionManager.caretAtPoint(x, y)));
            }
        }
    }

    /* Relative Caret Navigation: NEXT WORD */

    /**
     * Moves the caret to the start of the next word.
     */
    public void moveNextWord()
    {
        if (hasDocument())
        {
            if (this.selectionManager != null)
            {
                move(this.selectionManager.caretAtBoundary(getCurrentSelectionDescriptor(true), true, false), true);
            }
        }
    }

    /**
     * Changes the selection by a word.
     */
    public void selectNextWord()
    {
        if (hasDocument())
        {
            if (this.selectionManager != null)
            {
                select(this.selectionNavigator.resolveMove(getCurrentSelectionDescriptor(false), false, true, false));
            }
        }
    }

    /* Relative Caret Navigation: PREVIOUS WORD */

    /**
     * Moves the caret to the start of the previous word.
     */
    public void movePreviousWord()
    {
        if (hasDocument())
        {
            if (this.selectionManager != null)
            {
                move(this.selectionManager.caretAtBoundary(getCurrentSelectionDescriptor(false), false, false), true);
            }
        }
    }

    /**
     * Changes the selection by a word.
     */
    public void selectPreviousWord()
    {
        if (hasDocument())
        {
            if (this.selectionManager != null)
            {
                select(this.selectionNavigator.resolveMove(getCurrentSelectionDescriptor(false), true, true, false));
            }
        }
    }

    /* Relative Caret Navigation: LEFT WORD */

    /**
     * Moves the caret to the start of the next word to the left.
     */
    public void moveWordLeft()
    {
        if (hasDocument())
        {
            if (this.selectionManager != null)
            {
                move(this.selectionManager.caretAtBoundary(getCurrentSelectionDescriptor(false), false, true), true);
            }
        }
    }

    /**
     * Changes the selection by a word. May be used to remove selections.
     */
    public void selectWordLeft()
    {
        if (hasDocument())
        {
            if (this.selectionManager != null)
            {
                select(this.selectionNavigator.resolveMove(getCurrentSelectionDescriptor(false), true, true, true));
            }
        }
    }

    /* Relative Caret Navigation: RIGHT WORD */

    /**
     * Moves the caret to the start of the next word to the right.
     */
    public void moveWordRight()
    {
        if (hasDocument())
        {
            if (this.selectionManager != null)
            {
                move(this.selectionManager.caretAtBoundary(getCurrentSelectionDescriptor(true), true, true), true);
            }
        }
    }

    /**
     * Changes the selection by a word. May be used to remove selections.
     */
    public void selectWordRight()
    {
        if (hasDocument())
        {
            if (this.selectionManager != null)
            {
                select(this.selectionNavigator.resolveMove(getCurrentSelectionDescriptor(false), false, true, true));
            }
        }
    }

    /* Relative Caret Navigation: Sentence */

    /**
     * Selects the sentence surrounding the caret.
     */
    public void selectSentence()
    {
        if (hasDocument())
        {
            if (this.selectionManager != null)
            {
                // The cast relies on CaretPosition being a BoundaryPoint.
                select(this.selectionManager.sentenceSelectionAt((BoundaryPoint) getEffectivePosition(false)));
            }
        }
    }

    /**
     * Selects the sentence at a location given by coordinates.
     */
    public void selectSentence(int x, int y)
    {
        if (hasDocument())
        {
            if (this.selectionManager != null)
            {
                select(this.selectionManager.sentenceSelectionAt((BoundaryPoint) this.selectionManager.caretAtPoint(x, y)));
            }
        }
    }

    /**
     * Selects the current line of characters.
     */
    public void selectLine()
    {
        if (hasDocument())
        {
            if (this.selectionManager != null)
            {
                select(this.selectionManager.selectionAroundCaret(getEffectivePosition(false)));
            }
        }
    }

    /* Relative Caret Navigation: Text within Line */

    /**
     * Moves the caret to the start of the current line.
     */
    public void moveLineStart()
    {
        if (hasDocument())
        {
            if (this.selectionManager != null)
            {
                move(this.selectionManager.caretAcrossLine(getEffectivePosition(false), false), true);
            }
        }
    }

    /**
     * Changes the selection to the start of the current line.
     */
    public void selectLineStart()
    {
        if (hasDocument())
        {
            if (this.selectionManager != null)
            {
                selectBoundary(this.selectionManager.caretAcrossLine(getEffectivePosition(false), false), true);
            }
        }
    }

    /**
     * Moves the caret to the end of the current line.
     */
    public void moveLineEnd()
    {
        if (hasDocument())
        {
            if (this.selectionManager != null)
            {
                move(this.selectionManager.caretAcrossLine(getEffectivePosition(true), true), true);
            }
        }
    }

    /**
     * Changes the selection to the end of the current line.
     */
    public void selectLineEnd()
    {
        if (hasDocument())
        {
            if (this.selectionManager != null)
            {
                selectBoundary(this.selectionManager.caretAcrossLine(getEffectivePosition(true), true), true);
            }
        }
    }

    /* Relative Caret Navigation: Text within Block */

    /**
     * Selects the block surrounding the current caret dot.
     */
    public void selectBlock()
    {
        if (hasDocument())
        {
            if (this.selectionManager != null)
            {
                select(this.selectionManager.blockSelectionAt((BoundaryPoint) getEffectivePosition(false)));
            }
        }
    }

    /**
     * Selects the block at a location given by coordinates.
     */
    public void selectBlock(int x, int y)
    {
        if (hasDocument())
        {
            if (this.selectionManager != null)
            {
                select(this.selectionManager.blockSelectionAt((BoundaryPoint) this.selectionManager.caretAtPoint(x, y)));
            }
        }
    }

    /**
     * Moves the caret into the next block.
     */
    public void moveNextBlock()
    {
        if (hasDocument())
        {
            if (this.selectionManager != null)
            {
                move(this.selectionManager.caretInBlock(getEffectivePosition(true), false, false), true);
            }
        }
    }

    /**
     * Changes the selection by the next block.
     */
    public void selectNextBlock()
    {
        if (hasDocument())
        {
            if (this.selectionManager != null)
            {
                select(this.selectionNavigator.resolveRangeMove(getCurrentSelectionDescriptor(true), false, true));
            }
        }
    }

    /**
     * Moves the caret into the previous block.
     */
    public void movePreviousBlock()
    {
        if (hasDocument())
        {
            if (this.selectionManager != null)
            {
                move(this.selectionManager.caretInBlock(getEffectivePosition(false), true, true), true);
            }
        }
    }

    /**
     * Changes the selection by the previous block.
     */
    public void selectPreviousBlock()
    {
        if (hasDocument())
        {
            if (this.selectionManager != null)
            {
                select(this.selectionNavigator.resolveRangeMove(getCurrentSelectionDescriptor(false), true, true));
            }
        }
    }

    /**
     * Moves the caret to the next table cell.
     */
    public void moveNextTableCell()
    {
        if (hasDocument())
        {
            if (this.selectionManager != null)
            {
                move(this.selectionManager.caretToAdjacentCell(getEffectivePosition(true), false), true);
            }
        }
    }

    /**
     * Moves the caret to the previous table cell.
     */
    public void movePreviousTableCell()
    {
        if (hasDocument())
        {
            if (this.selectionManager != null)
            {
                move(this.selectionManager.caretToAdjacentCell(getEffectivePosition(false), true), true);
            }
        }
    }

    // Relative Caret Navigation: Page

    /**
     * Selects the current page.
     */
    public void selectPage()
    {
        if (hasDocument())
        {
            if (this.selectionManager != null)
            {
                select(this.selectionManager.selectionForCaret(getEffectivePosition(false)));
            }
        }
    }

    /**
     * Selects the page at the provided coordinates.
     */
    public void selectPage(int x, int y)
    {
        if (hasDocument())
        {
            if (this.selectionManager != null)
            {
                select(this.selectionManager.selectionForCaret(this.selectionManager.caretAtPoint(x, y)));
            }
        }
    }

    /**
     * Moves the caret into a specified page given by its logical index position
     * within the document.
     *
     * @param index
     *            the page index
     * @param first
     *            whether to snap to the first or the last position within
     *            the specified page
     * @param align
     *            whether to scroll the caret into view
     */
    public void moveToPage(int index, boolean first, boolean align)
    {
        if (hasDocument())
        {
            if (this.selectionManager != null)
            {
                moveToPage(this.viewRoot.getPage(index), first, align);
            }
        }
    }

    /**
     * Moves the caret into the next page.
     */
    public void moveNextPage()
    {
        if (hasDocument())
        {
            if (this.selectionManager != null)
            {
                move(this.selectionManager.caretOnAdjacentPage(getEffectivePosition(true), false), true);
            }
        }
    }

    /**
     * Changes the selection into the next page.
     */
    public void selectNextPage()
    {
        if (hasDocument())
        {
            if (this.selectionManager != null)
            {
                selectBoundary(this.selectionManager.pageCaretAt(getEffectivePosition(true), false), true);
            }
        }
    }

    /**
     * Moves the caret into the previous page.
     */
    public void movePreviousPage()
    {
        if (hasDocument())
        {
            if (this.selectionManager != null)
            {
                move(this.selectionManager.caretOnAdjacentPage(getEffectivePosition(false), true), true);
            }
        }
    }

    /**
     * Changes the selection into the previous page.
     */
    public void selectPreviousPage()
    {
        if (hasDocument())
        {
            if (this.selectionManager != null)
            {
                selectBoundary(this.selectionManager.pageCaretAt(getEffectivePosition(true), true), true);
            }
        }
    }

    /**
     * Moves the caret into the first position of the page.
     */
    public void movePageStart()
    {
        if (hasDocument())
        {
            if (this.selectionManager != null)
            {
                move(this.selectionManager.pageEdgeCaret(getEffectivePosition(false), true), true);
            }
        }
    }

    /**
     * Changes the selection to the first position of the page.
     */
    public void selectPageStart()
    {
        if (hasDocument())
        {
            if (this.selectionManager != null)
            {
                selectBoundary(this.selectionManager.pageEdgeCaret(getEffectivePosition(false), true), true);
            }
        }
    }

    /**
     * Moves the caret into the last position of the page.
     */
    public void movePageEnd()
    {
        if (hasDocument())
        {
            if (this.selectionManager != null)
            {
                move(this.selectionManager.pageEdgeCaret(getEffectivePosition(true), false), true);
            }
        }
    }

    /**
     * Changes the selection to the last position of the page.
     */
    public void selectPageEnd()
    {
        if (hasDocument())
        {
            if (this.selectionManager != null)
            {
                selectBoundary(this.selectionManager.pageEdgeCaret(getEffectivePosition(true), false), true);
            }
        }
    }

    // Relative Caret Navigation: Document

    /**
     * Selects the whole document.
     */
    public void selectAll()
    {
        if (hasDocument())
        {
            if (this.selectionManager != null)
            {
                // Select all does not scroll, so the viewport stays where it is.
                select(this.selectionManager.documentSelection(getEffectivePosition(false)), false);
            }
        }
    }

    /**
     * Moves the caret into the first position of the document.
     */
    public void moveDocumentStart()
    {
        moveDocumentStart(true);
    }

    public void moveDocumentStart(boolean scroll)
    {
        if (hasDocument())
        {
            if (this.selectionManager != null)
            {
                move(this.selectionManager.documentEdgeCaret(getEffectivePosition(false), true), scroll);
            }
        }
    }

    /**
     * Changes the selection to the first position of the document.
     */
    public void selectDocumentStart()
    {
        selectDocumentStart(true);
    }

    public void selectDocumentStart(boolean scroll)
    {
        if (hasDocument())
        {
            if (this.selectionManager != null)
            {
                selectBoundary(this.selectionManager.documentEdgeCaret(getEffectivePosition(false), true), scroll);
            }
        }
    }

    /**
     * Moves the caret into the last position of the document.
     */
    public void moveDocumentEnd()
    {
        moveDocumentEnd(true);
    }

    public void moveDocumentEnd(boolean scroll)
    {
        if (hasDocument())
        {
            if (this.selectionManager != null)
            {
                move(this.selectionManager.documentEdgeCaret(getEffectivePosition(false), false), scroll);
            }
        }
    }

    /**
     * Changes the selection to the last position of the document.
     */
    public void selectDocumentEnd()
    {
        selectDocumentEnd(true);
    }

    public void selectDocumentEnd(boolean scroll)
    {
        if (hasDocument())
        {
            if (this.selectionManager != null)
            {
                selectBoundary(this.selectionManager.documentEdgeCaret(getEffectivePosition(false), false), scroll);
            }
        }
    }

    // Coordinates

    public void moveToPoint(int x, int y)
    {
        if (hasDocument())
        {
            if (this.selectionManager != null)
            {
                CaretSelection selection = this.selectionManager.selectionAtPoint(x, y);
                if (selection != null)
                {
                    if (selection.hasRangeList())
                    {
                        select(selection, false);
                    }
                    else if (selection.hasDot())
                    {
                        move(selection.getDot(), false);
                    }
                }
            }
        }
    }

    public void moveToPoint(Point point)
    {
        if (point != null)
        {
            moveToPoint(point.x, point.y);
        }
    }

    public void selectToPoint(int x, int y)
    {
        if (hasDocument())
        {
            if (this.selectionManager != null)
            {
                CaretPosition position = this.selectionManager.caretAtPoint(x, y);
                if (position != null)
                {
                    // The null range makes the selection run from the current mark to the clicked
                    // position, which extends the selection during a drag.
                    select(this.selectionManager.selectionFromMark(position, (CaretRange) null), false);
                }
            }
        }
    }

    /**
     * Gets the adjusted caret position if necessary.
     *
     * @param x
     *            the x point position for a click or initial drag
     * @param y
     *            the y point position for a click or initial drag
     * @param position
     *            the corresponding position
     * @return the maybe adjusted position
     */
    private CaretPosition adjustForInlineEnd(int x, int y, CaretPosition position)
    {
        // This applies only when the position lies after the anchor and at the last position of
        // its block. Clicks right of the centre of the last line then snap to the line-end
        // position.
        if (position.compareTo(getCurrentMark(position)) > 0)
        {
            if (getEditorKit().getBlockToolkit().determineBlock(position).isAtLastPosition(position))
            {
                // Compute line box
                BoxView inlineFormattingContext = position.getView().getInlineFormattingContext();
                if (inlineFormattingContext != null)
                {
                    TextBlock textBlock = inlineFormattingContext.getInlineData().getLines().getLast();
                    if (textBlock != null)
                    {
                        Rectangle2D bounds = textBlock.getBounds2D();
                        if (bounds != null)
                        {
                            if (x > bounds.getCenterX())
                            {
                                CaretPosition adjusted = this.viewRoot.getCaretToolkit().adjustAtLineEnd(position);
                                if (adjusted != null)
                                {
                                    return adjusted;
                                }
                            }
                        }
                    }
                }
            }
        }
        return position;
    }

    /* ---------------------------- Relative PageScroller Navigation ---------------------------------------- */

    /**
     * Moves the caret one page up.
     */
    public void movePageUp()
    {
        if (hasDocument())
        {
            // Page up and down go through the page scroller, and the drag handler decides from
            // this flag whether to move the dot or extend the selection.
            this.pageScrollerListener.setExtending(false);
            this.pageScroller.scroll(true);
        }
    }

    /**
     * Moves the caret one page down.
     */
    public void movePageDown()
    {
        if (hasDocument())
        {
            this.pageScrollerListener.setExtending(false);
            this.pageScroller.scroll(false);
        }
    }

    /**
     * Extends the selection one page up.
     */
    public void selectPageUp()
    {
        if (hasDocument())
        {
            this.pageScrollerListener.setExtending(true);
            this.pageScroller.scroll(true);
        }
    }

    /**
     * Extends the selection one page down.
     */
    public void selectPageDown()
    {
        if (hasDocument())
        {
            this.pageScrollerListener.setExtending(true);
            this.pageScroller.scroll(false);
        }
    }

    // ---------------------------- Absolute Caret Navigation ----------------------------------------

    // Dots

    /**
     * Moves the caret's dot at the specified position replacing any previous
     * selection.
     *
     * @param boundaryPoint
     *            a boundary point
     */
    public void move(BoundaryPoint boundaryPoint)
    {
        if (boundaryPoint != null)
        {
            move(boundaryPoint.getContainer(), boundaryPoint.getOffset());
        }
    }

    /**
     * Moves the caret's dot at the specified position replacing any previous
     * selection and optionally causing the view to scroll.
     *
     * @param boundaryPoint
     *            a boundary point
     */
    public void move(BoundaryPoint boundaryPoint, boolean scroll)
    {
        if (boundaryPoint != null)
        {
            move(boundaryPoint.getContainer(), boundaryPoint.getOffset(), scroll);
        }
    }

    public void move(Node container, int offset)
    {
        if (this.selectionManager != null)
        {
            CaretPosition position = this.selectionManager.caretAt(container, offset);
            move(position, true);
        }
    }

    public void move(Node container, int offset, boolean scroll)
    {
        if (this.selectionManager != null)
        {
            CaretPosition position = this.selectionManager.caretAt(container, offset);
            move(position, scroll);
        }
    }

    // Selections

    /**
     * Selects the provided ranges. The caret dot is resolved from the last
     * range in the list.
     *
     * @param ranges
     *            list of ranges to select
     */
    public void select(CaretRange[] ranges)
    {
        if (ranges != null)
        {
            int length = ranges.length;
            if (length > 0)
            {
                // A single range goes through the DOM range path, which resolves both dot and mark
                // from it.
                if (length == 1)
                {
                    select(ranges[0]);
                }
                else
                {
                    // With several ranges, the dot is placed in the last range and no mark is set.
                    Range range = ranges[ranges.length - 1]; // get last range (dot position)
                    select(this.selectionManager.resolveCaretBetween(range.getStartContainer(), range.getStartOffset(), range.getEndContainer(),
                            range.getEndOffset(), false, false), null, ranges, true, true, true, true, SELECTION_NONE);
                }
            }
        }
    }

    public void select(Node startContainer, int startOffset, Node endContainer, int endOffset, boolean scroll)
    {
        if (this.selectionManager != null)
        {
            CaretSelection selection = this.selectionManager.selectionBetweenNodes(startContainer, startOffset, endContainer, endOffset, false);
            select(selection, scroll);
        }
    }

    public void select(Node startContainer, int startOffset, Node endContainer, int endOffset)
    {
        select(startContainer, startOffset, endContainer, endOffset, true);
    }

    /**
     * Changes the caret to a single range.
     */
    public void select(Range range)
    {
        if (range != null)
        {
            select(range.getStartContainer(), range.getStartOffset(), range.getEndContainer(), range.getEndOffset());
        }
    }

    /**
     * Selects a single node.
     */
    public void selectNode(Node node)
    {
        if (node != null)
        {
            select(new CaretRange(node));
        }
    }

    public void selectNodes(Node[] nodes)
    {
        if (nodes != null)
        {
            int length = nodes.length;
            if (length > 0)
            {
                CaretRange[] ranges = new CaretRange[length];
                for (int idx = 0; idx < length; idx++)
                {
                    ranges[idx] = new CaretRange(nodes[idx]);
                }
                select(ranges);
            }
        }
    }

    public void selectNodes(Collection nodes)
    {
        if (nodes != null && !nodes.isEmpty())
        {
            CaretRange[] ranges = new CaretRange[nodes.size()];
            Iterator iter = nodes.iterator();
            int idx = 0;
            while (iter.hasNext())
            {
                ranges[idx++] = new CaretRange((Node) iter.next());
            }
            select(ranges);
        }
    }

    public void selectNodes(ListModel nodes)
    {
        if (nodes != null)
        {
            int size = nodes.getSize();

            // Unlike the other overloads, an empty model still reaches select(CaretRange[]), which
            // ignores it.
            CaretRange[] ranges = new CaretRange[size];

            for (int i = 0; i < size; i++)
            {
                ranges[i] = new CaretRange((Node) nodes.getElementAt(i));
            }

            select(ranges);
        }
    }

    public void selectNodeContents(Node node)
    {
        select(CaretRange.forNodeContents(node));
    }

    /**
     * Moves the caret's dot and mark based on the provided starting and ending
     * point. Overwrites the current selection.
     *
     * @param minBoundaryPoint
     *            the starting point
     * @param maxBoundaryPoint
     *            the ending point
     */
    public void select(BoundaryPoint minBoundaryPoint, BoundaryPoint maxBoundaryPoint)
    {
        select(minBoundaryPoint, maxBoundaryPoint, true);
    }

    /**
     * Moves the caret's dot and mark based on the provided starting and ending
     * point and optionally causing the view to scroll. Overwrites the current
     * selection.
     *
     * @param minBoundaryPoint
     *            the starting point
     * @param maxBoundaryPoint
     *            the ending point
     */
    public void select(BoundaryPoint minBoundaryPoint, BoundaryPoint maxBoundaryPoint, boolean scroll)
    {
        if (minBoundaryPoint != null && maxBoundaryPoint != null)
        {
            select(minBoundaryPoint.getContainer(), minBoundaryPoint.getOffset(), maxBoundaryPoint.getContainer(), maxBoundaryPoint.getOffset(), scroll);
        }
    }

    /**
     * Selects text based on a text position range.
     *
     * @param textRange
     *            a text position range
     */
    public void select(TextRange textRange)
    {
        if (textRange != null)
        {
            select(textRange.index, textRange.getEnd());
        }
    }

    /**
     * Selects based on the provided offset positions.
     *
     * @param dotOffset
     *            the first offset
     * @param markOffset
     *            the second offset
     */
    public void select(int dotOffset, int markOffset)
    {
        if (hasDocument())
        {
            if (this.selectionManager != null)
            {
                select(this.selectionManager.selectionForOffsets(dotOffset, markOffset));
            }
        }
    }

    public void select(BoundaryPoint boundaryPoint)
    {
        if (boundaryPoint != null)
        {
            select(boundaryPoint.getContainer(), boundaryPoint.getOffset());
        }
    }

    /**
     * Extends the selection to a position with the specified offset of the
     * container.
     *
     * @param container
     *            a container
     * @param offset
     *            an offset within the container
     */
    public void select(Node container, int offset)
    {
        if (hasDocument())
        {
            if (this.selectionManager != null)
            {
                CaretPosition position = this.selectionManager.caretAt(container, offset);
                selectBoundary(position, true);
            }
        }
    }

    private void selectBoundary(CaretPosition position, boolean scroll)
    {
        CaretSelection selection = this.selectionManager.selectionFromMark(position, (CaretRange) null);
        select(selection, scroll);
    }

    /* Clear */

    /**
     * Clears the caret and selection.
     */
    public void clear()
    {
        // All three parts are applied with null values, so the dot, mark, ranges and selection
        // type are reset and listeners are notified.
        select(null, null, null, true, true, true, true, SELECTION_NONE);
    }

    /**
     * Selects the provided selection.
     *
     * @param selection
     *            a selection descriptor object
     * @see getSelectionDescriptor()
     */
    public void select(CaretSelection selection)
    {
        select(selection, true);
    }

    /**
     * Selects the provided selection.
     *
     * @param selection
     *            a selection descriptor object
     * @param scroll
     *            whether to scroll the selection into view
     * @see getSelectionDescriptor()
     */
    public void select(CaretSelection selection, boolean scroll)
    {
        if (selection != null)
        {
            select(selection.getDot(), selection.getMark(), selection.getRangeList(), true, true, true, scroll, selection.getSelectionType());
        }
    }

    /* Selection */

    /**
     * Applies dot, mark and selection ranges.
     *
     * @param dot
     *            the new dot
     * @param mark
     *            the new mark
     * @param ranges
     *            the new selection ranges
     * @param witDot
     *            whether to apply the dot
     * @param withMark
     *            whether to apply the mark
     * @param withSelection
     *            whether to apply the selection ranges
     * @param scroll
     *            whether the caret should be scrolled into the visible
     *            rectangle or not
     * @param selectionType
     *            the selection type
     * @see getSelectionDescriptor()
     */
    public void select(CaretPosition dot, CaretPosition mark, CaretRange[] ranges, boolean witDot, boolean withMark, boolean withSelection, boolean scroll, int selectionType)
    {
        // Without a document and a component the call is ignored entirely, including the pending
        // state used when autoUpdate is off.
        if (hasDocument() && this.component != null)
        {
            if (isAutoUpdate())
            {
                // This is an int used as a flag: 0 means nothing changed and 1 means the dot, the
                // selection ranges or the mark changed.
                int wasChange = 0; // true if dot, mark or selection ranges changed.
                boolean dotChanged = false;
                boolean selectionChanged = false;

                // Dot

                if (witDot && !isSameBoundary(dot, this.dot))
                {
                    wasChange = 1; // true
                    dotChanged = true;

                    // The old bounds are repainted before the dot changes, so the previous caret
                    // image is erased while this.bounds still points at it.
                    repaint(); // remove old

                    if (dot != null)
                    {
                        this.dot = dot;
                        this.dotBlock = null;
                        // The text index is cached now so that a later layout change can restore
                        // the dot by index after its box has been replaced.
                        this.dotIndex = getDotIndex();
                        this.bounds = computeCaretBounds();

                        // This second repaint uses the newly computed bounds to draw the caret at
                        // its new place.
                        repaint(); // paint new

                        this.visible = true;
                    }
                    else
                    {
                        this.dot = null;
                        this.dotBlock = null; // clear cache variable
                        this.dotIndex = Integer.MIN_VALUE;
                        // A null dot also drops the mark, so a mark never outlives its dot on this
                        // path. The mark step below can still set it again when withMark is true.
                        this.mark = null; // clear mark
                        this.bounds = null;
                        this.visible = false;
                    }
                }

                // Range Model

                if (withSelection)
                {
                    // Ranges that are all collapsed, or an array that is empty or null, become
                    // null. hasSelection is therefore true only for at least one non-collapsed
                    // range.
                    CaretRange[] filtered = filterRanges(ranges);
                    if (!GeneralUtils.arraysEqual(filtered, this.selectionRanges))
                    {
                        wasChange = 1; // true
                        selectionChanged = true;

                        this.selectionRanges = filtered;
                        // The selection type is taken only when the ranges actually differ.
                        // Passing the same ranges with a new type leaves the old type in place.
                        this.selectionType = selectionType;

                        // The style range gets a new model so the selection highlight is repainted
                        // for the new ranges.
                        this.selectionStyleRange.setRangeModel(new SelectionRangeModel(this.selectionRanges));
                    }
                }

                // Mark

                if (withMark && !isSameBoundary(mark, this.mark))
                {
                    wasChange = 1; // true
                    this.mark = mark;
                }

                if (wasChange != 0) // any change
                {
                    // Once the new positions are applied, the cached bounds match them again, and
                    // isSameBoundary can short-circuit later identical selects.
                    this.boundsValid = true;
                }

                // Scrolling uses this.bounds, which is updated only when the dot changed. A
                // selection-only change scrolls to the existing caret bounds.
                if (scroll)
                {
                    scrollToViewport();
                }

                if (dotChanged || selectionChanged)
                {
                    // The blink timer runs only with focus, a dot and no selection, so it is
                    // re-evaluated whenever the dot or the ranges change.
                    updateBlinkTimer();
                    prompt();
                }

                if (wasChange != 0) // any change
                {
                    // Notification

                    try
                    {
                        // Any change resets the page scroller's state. A failure here is only
                        // printed, so listeners below are still notified.
                        this.pageScroller.reset();
                    }
                    catch (Throwable ex)
                    {
                        ex.printStackTrace();
                    }

                    CaretState state = new CaretState(this, dotChanged, selectionChanged);

                    // Selection listeners hear only about caret type transitions (none, dot,
                    // selection). Caret listeners hear about every change.
                    if (updateCaretType())
                    {
                        this.selectionListeners.dispatchEvent(state, eventDispatcher);
                    }

                    this.caretListeners.dispatchEvent(state, eventDispatcher);
                }
            }
            else
            {
                // With autoUpdate off, only the latest request is kept. Earlier pending values are
                // overwritten and nothing is applied or announced until setAutoUpdate(true).
                this.pendingSelection = true;
                this.pendingDot = dot;
                this.pendingMark = mark;
                this.pendingRanges = ranges;
                this.pendingSelectionType = selectionType;
            }
        }
    }

    /**
     * Checks whether two positions are the same, including view and points,
     * while the bounds are valid.
     */
    private boolean isSameBoundary(CaretPosition boundaryPoint1, CaretPosition boundaryPoint2)
    {
        // Two positions count as the same only while the bounds are valid. After a layout change
        // clears boundsValid, every select call counts as a change, even one to an equal DOM
        // position, so the view, points and bounds are recomputed.
        return this.boundsValid
                && (boundaryPoint1 == boundaryPoint2
                || (boundaryPoint1 != null && boundaryPoint2 != null && boundaryPoint1.equals(boundaryPoint2) &&
                        GeneralUtils.isEqual(boundaryPoint1.getView(), boundaryPoint2.getView()) &&
                        GeneralUtils.isEqual(boundaryPoint1.getOriginalPoint(), boundaryPoint2.getOriginalPoint()) &&
                        GeneralUtils.isEqual(boundaryPoint1.getPoint(), boundaryPoint2.getPoint())));
    }

    private CaretRange[] filterRanges(CaretRange[] ranges)
    {
        if (hasNonCollapsedRange(ranges))
        {
            return ranges;
        }

        return null;
    }

    private boolean hasNonCollapsedRange(Range[] ranges)
    {
        if (ranges != null)
        {
            for (int idx = 0; idx < ranges.length; idx++)
            {
                if (ranges[idx] != null && !ranges[idx].getCollapsed())
                {
                    return true;
                }
            }
        }
        return false;
    }

    // ---------------------------- Caret Listenership ----------------------------------------

    /**
     * Adds a listener for caret events to track dot and marks.
     *
     * @param l
     *            the listener
     */
    public void addCaretListener(CaretStateListener l)
    {
        addCaretListener(true, l);
    }

    /**
     * Adds a listener for caret or selection events to track dot and marks.
     *
     * @param isCaretListener
     *            whether the listener is a caret or a selection listener
     * @param l
     *            the listener
     */
    public void addCaretListener(boolean isCaretListener, CaretStateListener l)
    {
        if (isCaretListener)
        {
            this.caretListeners.add(l);
        }
        else
        {
            this.selectionListeners.add(l);
        }
    }

    /**
     * Removes the caret listener.
     *
     * @param l
     *            the listener
     */
    public void removeCaretListener(CaretStateListener l)
    {
        removeCaretListener(true, l);
    }

    /**
     * Removes the caret listener or selection listener.
     *
     * @param isCaretListener
     *            whether the listener is a caret or a selection listener
     * @param l
     *            the listener
     */
    public void removeCaretListener(boolean isCaretListener, CaretStateListener l)
    {
        if (isCaretListener)
        {
            this.caretListeners.remove(l);
        }
        else
        {
            this.selectionListeners.remove(l);
        }
    }

    // ---------------------------- Paintable ----------------------------------------

    /**
     * Checks whether the caret can be drawn.
     *
     * @return whether the caret can be drawn
     */
    private boolean isDrawable()
    {
        // The caret is drawn only with a dot and bounds, and only when no range selection is shown
        // unless it is dashed. The policy matching the current focus must not be POLICY_NONE. For
        // example, an unfocused caret with the default inactive policy is never drawn.
        return this.component != null && this.component.isEditable() && this.dot != null &&
                this.bounds != null && (!hasSelection() || this.dashed) && ((this.focused && this.activePolicy != POLICY_NONE) || (!this.focused && this.inactivePolicy != POLICY_NONE));
        // no selection or dashed override

    }

    /**
     * Paints the caret on the provided graphics.
     *
     * @param g
     *            a graphics object
     */
    @Override
    public void paint(Graphics g)
    {
        if (isDrawable() && this.visible && this.color != null)
        {
            Graphics2D g2d = (Graphics2D) g;

            if (!this.dashed)
            {
                g2d.setColor(this.color);

                if (this.xorColor != null)
                {
                    // In XOR mode a second paint over the same place erases the caret again. The
                    // mode is reset afterwards so later painting by others is unaffected.
                    g2d.setXORMode(this.xorColor);
                }

                g2d.fillRect(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);

                if (this.xorColor != null)
                {
                    g2d.setPaintMode();
                }
            }
            else
            {
                g2d.setColor(this.color);

                Object antialiasingHint = RenderingHints.VALUE_ANTIALIAS_ON;

                if (this.xorColor != null)
                {
                    g2d.setXORMode(this.xorColor);
                }
                else
                {
                    // Without XOR, antialiasing is turned off so the one-pixel dash pattern stays
                    // sharp, and the previous hint is restored afterwards.
                    antialiasingHint = g2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
                    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
                }

                // The dash array {1} gives 1 unit on and 1 unit off along the vertical line.
                g2d.setStroke(new BasicStroke(this.width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0f, new float[]{1f}, 0f));
                // The line runs through the horizontal centre of the bounds and is inset by half
                // the stroke width at both ends, so the butt caps stay inside the bounds. For
                // example, with width 2 and height 20, it runs from y+1 to y+19.
                g2d.draw(new Line2D.Float(this.bounds.x + (float) this.bounds.width / 2, this.bounds.y + this.width / 2, this.bounds.x + (float) this.bounds.width / 2,
                        this.bounds.y + this.bounds.height - this.width / 2));

                if (this.xorColor != null)
                {
                    g2d.setPaintMode();
                }
                else
                {
                    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antialiasingHint);
                }
            }
        }
    }

    /**
     * Prompts a visible caret.
     */
    public void prompt()
    {
        if (hasDocument())
        {
            // Prompting only has an effect while blinking. It restarts the cycle in the visible
            // phase, so the caret shows right after typing or scrolling.
            if (this.blinkTimer != null && this.blinkTimer.isRunning())
            {
                this.blinkTimer.restart();
                this.visible = true;
                repaint();
            }
        }
    }

    public void repaint()
    {
        if (hasDocument())
        {
            if (this.component != null && this.bounds != null)
            {
                this.component.repaint(this.bounds);
            }
        }
    }

    public void scrollToViewport()
    {
        if (this.component != null && this.bounds != null)
        {
            Rectangle viewport = this.component.getViewPortRectangle();

            if (!viewport.contains(this.bounds))
            {
                // When the caret is outside the viewport horizontally, a third of the viewport
                // width is added on each side. For example, with an 900 px wide viewport there is
                // 300 px of context. Vertically only 1 px is added.
                int xMargin = viewport.width / 3;
                int yMargin = 1;

                Rectangle abs = new Rectangle(this.bounds);
                if (this.bounds.x < viewport.x || this.bounds.x + this.bounds.width > viewport.x + viewport.width)
                {
                    abs.x -= xMargin;
                    abs.width += xMargin * 2;
                }

                if (this.bounds.y < viewport.y || this.bounds.y + this.bounds.height > viewport.y + viewport.height)
                {
                    abs.y -= yMargin;
                    abs.height += yMargin * 2;
                }

                this.component.scrollRectToVisible(abs);
            }
        }
    }

    /**
     * Computes the caret bounds from the dot position, scaled by zoom and CSS
     * pixel resolution.
     *
     * @return the caret bounds
     */
    private Rectangle computeCaretBounds()
    {
        if (this.dot != null && this.component != null)
        {
            Point location = this.dot.getOriginalPoint();

            BoxView boxView = this.dot.getView();
            if (location != null && boxView != null && boxView.getViewRoot() != null)
            {
                // Caret: position and height based on dot
                int ascent;
                int descent;

                if (boxView.isInline())
                {
                    ascent = Math.max(getFontAscent(), 1);
                    descent = getFontDescent();
                }
                else
                {
                    ascent = Math.max(getFontAscent(), 1);
                    descent = getFontDescent();
                }

                if (!boxView.isInline()) // non-inline boxes use the box height
                {
                    // For non-inline boxes, the font metrics are replaced by the distance from the
                    // dot to the box's top and bottom, so the caret spans the whole box.
                    ascent = location.y - boxView.getY();
                    descent = boxView.getY() + boxView.getHeight() - location.y;
                }

                // Enforce the minimal caret height of MIN_HEIGHT pixels.
                this.height = ascent + descent;
                // Short carets are padded to MIN_HEIGHT, with the odd pixel going to the ascent.
                // For example, height 1 needs 3 more pixels: 1 below and 2 above.
                if (this.height < MIN_HEIGHT)
                {
                    int adding = MIN_HEIGHT - this.height;
                    int half = adding / 2;
                    descent += half;
                    ascent = ascent + (adding - half);
                    this.height = MIN_HEIGHT;
                }

                // The caret starts 1 unit left of the dot point so that it straddles the position
                // between two characters.
                Rectangle bounds = new Rectangle(location.x - 1, location.y - ascent, this.width, this.height);

                // The scale combines zoom, the CSS pixel size and the output resolution relative
                // to 96 dpi. For example, zoom 2, CSS pixel 1 and 96 dpi give 2.0. The width is
                // not scaled.
                float zoom = this.component.getZoom() * this.viewRoot.getCssPixel(1f) * this.component.getCSSPixelResolution() / 96f;
                bounds.x = Math.round(zoom * bounds.x);
                bounds.y = Math.round(zoom * bounds.y);
                // The scaled height is kept at least 1 pixel, so very small zoom levels still show
                // a caret.
                bounds.height = Math.max(Math.round(zoom * bounds.height), 1);

                return bounds;
            }
        }

        return null;
    }

    /**
     * Gets the dot font's ascent.
     *
     * @return the font's ascent
     */
    private int getFontAscent()
    {
        return this.dot.getView() != null ? this.dot.getView().getFontData().getAscent() : 0;
    }

    /**
     * Gets the dot font's descent.
     *
     * @return the font's descent
     */
    private int getFontDescent()
    {
        return this.dot.getView() != null ? this.dot.getView().getFontData().getDescent() : 0;
    }

    private BreakIterator getWordBreakIterator()
    {
        if (this.wordBreakIterator == null)
        {
            // The iterator is created lazily on first use and then reused for every later word
            // lookup.
            this.wordBreakIterator = BreakIteratorFactory.getWordIterator();
        }
        return this.wordBreakIterator;
    }

    CaretPosition getBoundaryForPage(PageBox page, boolean first)
    {
        if (page != null)
        {
            InlineBoxView child = this.viewRoot.getCaretToolkit().getEdgeInlineBox(page, first);
            if (child != null)
            {
                // An edge inline box of the page gives its first or last caret position. A page
                // without one yields null, and the caller then moves nowhere.
                return first ? this.viewRoot.getCaretToolkit().getFirstPosition((BoxView) child) :
                        this.viewRoot.getCaretToolkit().getLastPosition(child);
            }
        }

        return null;
    }

    private int getPageIndexOf(BoxView view)
    {
        if (view != null)
        {
            ViewRoot root = view.getViewRoot();
            if (root != null && root.isPagedMedia())
            {
                PageBox page = view.getPageBox();
                if (page != null)
                {
                    return page.getIndex();
                }
            }
        }
        // -1 is returned for non-paged media, and for views that have no page box.
        return -1;
    }

    // ----------------------------------------------------------------------------------------------------

    /**
     * Gets the text index at the provided coordinates.
     *
     * @param x
     *            x point position
     * @param y
     *            y point position
     * @return the text offset or -1 if not found
     */
    public int getIndexAtPoint(int x, int y)
    {
        if (this.selectionManager != null)
        {
            CaretSelection selection = this.selectionManager.selectionAtPoint(x, y);
            if (selection != null)
            {
                CaretPosition position = selection.getDot();
                if (position != null)
                {
                    return position.getAdjacentOffset();
                }
            }
        }

        return -1;
    }

    public int getIndexAtPoint(Point location)
    {
        if (location != null)
        {
            return getIndexAtPoint(location.x, location.y);
        }
        return -1;
    }

    // ----------------------------------------------------------------------------------------------------

    public CaretPosition getBoxViewBoundary(Node container, int offset)
    {
        return this.selectionManager.caretAt(container, offset);
    }

    public CaretPosition getBoxViewBoundary(BoundaryPoint boundaryPoint)
    {
        if (boundaryPoint != null)
        {
            return getBoxViewBoundary(boundaryPoint.getContainer(), boundaryPoint.getOffset());
        }
        return null;
    }

    // ---------------------------- Protected DOT selection snapping ----------------------------------------

    /**
     * Moves the caret's dot at the specified position replacing any previous
     * selection.
     *
     * @param position
     *            a caret position
     */
    public void move(CaretPosition position)
    {
        move(position, true);
    }

    /**
     * Moves the caret dot at the specified position replacing any previous
     * selection and optionally causing the view to scroll.
     *
     * @param position
     *            a caret position
     */
    public void move(CaretPosition position, boolean scroll)
    {
        if (position != null)
        {
            // Dot is implicit start of selection
            select(position, new CaretPosition(position), null, true, true, true, scroll, SELECTION_NONE);
        }
    }

    public void moveToPage(PageBox page, boolean start, boolean scroll)
    {
        if (this.selectionManager != null)
        {
            BoundaryPoint boundaryPoint = getBoundaryForPage(page, start);
            move(this.selectionManager.positionToCaret((BoundaryPoint) boundaryPoint), scroll);
        }
    }

    // ---------------------------- Protected Selection ----------------------------------------

    public void select(CaretPosition minPosition, CaretPosition maxPosition)
    {
        if (minPosition != null && maxPosition != null)
        {
            select(minPosition.getContainer(), minPosition.getOffset(), maxPosition.getContainer(), maxPosition.getOffset());
        }
    }

    public RangeStyler getSelectionStyleRange()
    {
        return this.selectionStyleRange;
    }

    /**
     * Used to detect document changes.
     */
    final class DocumentChangeListener implements PropertyChangeListener
    {
        @Override
        public void propertyChange(PropertyChangeEvent event)
        {
            // Swapping the document tears down the blink timer and undo hooks, and clears the
            // caret, before the new document is attached.
            setDocument((PSVIDocumentImplExt) event.getNewValue());
        }
    }

    /**
     * Used to detect undoable events on the document.
     */
    final class UndoGroupListener implements UndoableEditGroupListener
    {
        @Override
        public void groupCreated(UndoableEditGroupEvent event)
        {
            // Caret edits are added when a group opens and when it closes, so undo and redo
            // restore the caret position from before and after the group.
            event.getManager().getCurrentGroup().addEdit(new CaretUndoableEdit(Caret.this, false));
        }

        @Override
        public void groupClosed(UndoableEditGroupEvent event)
        {
            event.getManager().getCurrentGroup().addEdit(new CaretUndoableEdit(Caret.this, true));
        }
    }

    /**
     * Responsible for GUI focus management.
     */
    final class FocusHandler implements FocusListener
    {
        @Override
        public void focusGained(FocusEvent e)
        {
            try
            {
                setFocused(true);
            }
            catch (Throwable ex)
            {
                if (Caret.this.component != null)
                {
                    Caret.this.component.getLog().throwable(ex);
                }
            }
        }

        @Override
        public void focusLost(FocusEvent e)
        {
            try
            {
                setFocused(false);
            }
            catch (Throwable ex)
            {
                if (Caret.this.component != null)
                {
                    Caret.this.component.getLog().throwable(ex);
                }
            }
        }
    }

    /**
     * Prompts the caret on viewport changes.
     */
    final class ViewportChangeListener implements ChangeListener
    {
        @Override
        public void stateChanged(ChangeEvent event)
        {
            prompt();
        }
    }

    /**
     * Recomputes the caret bounds on zoom changes.
     */
    final class ZoomListener implements PropertyChangeListener
    {
        @Override
        public void propertyChange(PropertyChangeEvent event)
        {
            try
            {
                Caret.this.bounds = computeCaretBounds();
            }
            catch (Throwable ex)
            {
                if (Caret.this.component != null)
                {
                    Caret.this.component.getLog().throwable(ex);
                }
            }
        }
    }

    /**
     * Moves or clears the caret when the component is enabled or disabled.
     */
    final class EnabledListener implements PropertyChangeListener
    {
        @Override
        public void propertyChange(PropertyChangeEvent evt)
        {
            // Enabling puts the caret back at the document start, and disabling removes the caret
            // and any selection.
            if (Caret.this.component.isEnabled())
            {
                moveDocumentStart();
            }
            else
            {
                clear();
            }
        }
    }

    /**
     * Toggles the caret visibility on each timer tick.
     */
    final class BlinkListener implements ActionListener
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            try
            {
                // Each tick flips visibility and repaints only the caret bounds.
                Caret.this.visible = !Caret.this.visible;
                repaint();
            }
            catch (Throwable ex)
            {
                if (Caret.this.component != null)
                {
                    Caret.this.component.getLog().throwable(ex);
                }
            }
        }
    }

    final class SelectionStyleRange extends RangeStyler
    {
        private StyleApplier colorStyle;

        public SelectionStyleRange()
        {
            super();
        }

        @Override
        public Color getForegroundColor(Box box)
        {
            return Caret.this.selectionBackgroundColor;
        }

        @Override
        protected short[] getPaintTypes(BoxView boxView)
        {
            return boxView.isGeneratedContent() ? super.getPaintTypes(boxView) : GENERATED_CONTENT_VALUES;
        }

        @Override
        protected Color getPaintColor(BoxView boxView)
        {
            return Caret.this.selectionBackgroundColor;
        }

        @Override
        public StyleApplier getRangeStyle(Box box, Range range)
        {
            // A null range is taken as covering the box. The colour applier is created once and
            // shared by all boxes.
            if (range == null || containsRange((BoxView) box, range))
            {
                if (this.colorStyle == null)
                {
                    this.colorStyle = new SelectionStyleRangeColors();
                }
                return this.colorStyle;
            }

            return null;
        }

        /**
         * Gets foreground and background color.
         */
        final class SelectionStyleRangeColors extends ColorStyle
        {
            @Override
            protected Color getMarkColor()
            {
                return Caret.this.selectionColor;
            }

            @Override
            protected Color getSelectionBackground()
            {
                return Caret.this.selectionBackgroundColor;
            }
        }
    }

    /**
     * Listens for box modification operations.
     */
    final class BoxModifiedListener implements CssNodeListener
    {
        private static final short STATE_IDLE = 0;

        private static final short STATE_DOT_REMOVED = 1;

        private static final short STATE_DOT_CHANGED = 2;

        private short state = STATE_IDLE;

        public BoxModifiedListener()
        {
            super();
        }

        @Override
        public void onBegin()
        {
            // A layout pass is starting. Clearing this makes the next select treat the dot and
            // mark as changed, because their views and points may now be stale.
            Caret.this.boundsValid = false;
        }

        @Override
        public void onEnd()
        {
            // A changed dot box wins over a removed one. onChange always sets STATE_DOT_CHANGED,
            // while onRemove only raises the state from idle. The dot is then restored from the
            // index captured before the layout change.
            if (this.state == STATE_DOT_CHANGED)
            {
                // dotIndex was stored when the dot was last set, so it still holds the pre-change
                // offset in the view character sequence.
                reselectByIndex();
            }
            else if (this.state == STATE_DOT_REMOVED)
            {
                // The dot's own box is gone but the dot object still holds its offset, so the
                // selection is rebuilt as a collapsed one at that offset.
                reselectAtDot();
            }
            // The state is reset after each layout pass so that one pass's removal or change does
            // not leak into the next.
            this.state = STATE_IDLE;
        }

        @Override
        public void onInsert(Box box)
        {
            // Nothing to do on insert.
        }

        @Override
        public void onRemove(Box box)
        {
            // The box of the dot has been removed.
            if (Caret.this.dot != null && box == Caret.this.dot.getView())
            {
                // This never lowers an already recorded STATE_DOT_CHANGED, which ranks higher.
                if (this.state < STATE_DOT_REMOVED)
                {
                    this.state = STATE_DOT_REMOVED;
                }
            }
        }

        @Override
        public void onChange(Box box)
        {
            // The box of the dot has changed.
            if (Caret.this.dot != null && box == Caret.this.dot.getView())
            {
                this.state = STATE_DOT_CHANGED;
            }
        }

        /**
         * Redefines selection by the adjacent offset of the dot.
         */
        private void reselectAtDot()
        {
            if (Caret.this.selectionManager != null)
            {
                // The adjacent offset is used for both dot and mark, which gives a collapsed
                // selection with no range.
                int offset = Caret.this.dot.getAdjacentOffset();
                CaretSelection selection = Caret.this.selectionManager.selectionForOffsets(offset, offset);
                if (selection != null)
                {
                    // scroll is false here, so a relayout does not move the viewport.
                    select(selection.getDot(), selection.getMark(), selection.getRangeList(), true, true, true, false, selection.getSelectionType());
                }
            }
        }

        /**
         * Redefines selection by using the stored dot index.
         */
        private void reselectByIndex()
        {
            if (Caret.this.selectionManager != null)
            {
                CaretSelection selection = Caret.this.selectionManager.selectionForOffsets(Caret.this.dotIndex, Caret.this.dotIndex);
                if (selection != null)
                {
                    // When dotIndex is still Integer.MIN_VALUE, the outcome depends on how
                    // selectionForOffsets treats an out-of-range offset.
                    select(selection.getDot(), selection.getMark(), selection.getRangeList(), true, true, true, false, selection.getSelectionType());
                }
            }
        }
    }

    /**
     * One dispatcher instance is shared by all carets. It casts each observer to
     * CaretStateListener, so only such listeners may be added.
     */
    final static class CaretEventDispatcher implements ObserverList.EventHandler // can be shared as it's stateless
    {
        @Override
        public void handleEvent(Object observer, Object event)
        {
            ((CaretStateListener) observer).onCaretStateChanged((CaretState) event);
        }
    }
}
