package com.dallator.util.swing.ruler;

import com.dallator.util.ListenerList;
import com.dallator.util.SystemToolkit;
import com.dallator.util.swing.JComponentExt;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.UIManager;
import javax.swing.border.Border;

public class JRuler
        extends JComponentExt
        implements Scrollable
{
    public static final int ORIENTATION_HORIZONTAL = 0;

    public static final int ORIENTATION_VERTICAL = 1;

    public static final String ORIENTATION_PROPERTY_NAME = "orientation";

    public static final int ORIENTATION_DEFAULT_VALUE = ORIENTATION_HORIZONTAL;

    public static final String RULER_SIZE_PROPERTY_NAME = "rulerSize";

    public static final int RULER_SIZE_DEFAULT_VALUE = UIManager.getInt("ScrollBar.width");

    public static final String MARGIN_PROPERTY_NAME = "margin";

    public static final int MARGIN_DEFAULT_VALUE = 6;

    public static final String VIEWPORT_VIEW_PROPERTY_NAME = "viewportView";

    /**
     * The one and only handler for painting the extensions.
     */
    private static final PaintExtensionHandler paintHandler = new PaintExtensionHandler();

    private int orientation = ORIENTATION_DEFAULT_VALUE;

    private int rulerSize = RULER_SIZE_DEFAULT_VALUE;

    private int margin = MARGIN_DEFAULT_VALUE;

    private ListenerList extensions;

    ScrollPaneViewportListener scrollPaneViewportListener;

    private JViewport viewport;

    ViewportContainerListener viewportContainerListener;

    Component viewportView;

    private int viewportWidth;

    private int viewportHeight;

    private ViewportViewListener viewportViewListener;

    /**
     * Creates a JRuler instance.
     */
    public JRuler()
    {
        super();

        addPropertyChangeListener("scrollPane", new ScrollPaneListener());
    }

    /**
     * Creates a JRuler instance with specified <code>orientation</code>.
     */
    public JRuler(int orientation)
    {
        this();

        setOrientation(orientation);
    }

    public void setOrientation(int orientation)
    {
        if (orientation != this.orientation)
        {
            int oe = this.orientation;
            this.orientation = orientation;

            invalidate();
            revalidate();
            repaint();

            firePropertyChange(ORIENTATION_PROPERTY_NAME, oe, this.orientation);
        }
    }

    public int getOrientation()
    {
        return orientation;
    }

    public void setRulerSize(int rulerSize)
    {
        if (rulerSize != this.rulerSize)
        {
            int oe = this.rulerSize;
            this.rulerSize = rulerSize;

            invalidate();
            revalidate();
            repaint();

            firePropertyChange(RULER_SIZE_PROPERTY_NAME, oe, this.rulerSize);
        }
    }

    public int getRulerSize()
    {
        return rulerSize;
    }

    public void setMargin(int margin)
    {
        if (margin != this.margin)
        {
            int oe = this.margin;
            this.margin = margin;

            invalidate();
            revalidate();
            repaint();

            firePropertyChange(MARGIN_PROPERTY_NAME, oe, this.margin);
        }
    }

    public int getMargin()
    {
        return margin;
    }

    /**
     * whenever the viewport of a registered ScrollPane changes, we are called here.
     */
    final void setViewport(JViewport newViewport)
    {
        // Detaches everything bound to the old viewport before attaching to the new one, so at
        // most one container listener is registered at any time.
        if (!SystemToolkit.objectEquals(newViewport, this.viewport))
        {
            if (viewport != null)
            {
                // Clearing the view first removes its resize listener and resets the cached size
                // to 0 x 0.
                setViewportView(null);

                viewport.removeContainerListener(viewportContainerListener);
                viewportContainerListener = null;
            }

            this.viewport = newViewport;
            if (newViewport != null)
            {
                setViewportView(newViewport.getView());

                viewportContainerListener = new ViewportContainerListener();
                newViewport.addContainerListener(viewportContainerListener);
            }
        }
    }

    /**
     * whenever the view of a registered ScrollPane changes, we are called here.
     */
    final void setViewportView(Component newViewportView)
    {
        // The old view's listener is removed before the new one is registered, so only one view
        // ever drives the cached viewport size.
        if (!SystemToolkit.objectEquals(newViewportView, this.viewportView))
        {
            // save old value, and set the new one
            Component oldViewportView = viewportView;
            viewportView = newViewportView;

            if (oldViewportView != null)
            {
                // remove listener from old viewport view
                oldViewportView.removeComponentListener(viewportViewListener);
                viewportViewListener = null;
            }

            if (newViewportView != null)
            {
                // register listener at the new viewport view
                viewportViewListener = new ViewportViewListener();
                newViewportView.addComponentListener(viewportViewListener);
                setViewportSize(newViewportView.getWidth(), newViewportView.getHeight());
            } else
                setViewportSize(0, 0);

            // notify others about that
            firePropertyChange(VIEWPORT_VIEW_PROPERTY_NAME, oldViewportView, newViewportView);
        }
    }

    /**
     * @return the viewport view of any registered scroll pane.
     */
    public Component getViewportView()
    {
        return viewportView;
    }

    final void setViewportSize(int width, int height)
    {
        // check for change
        boolean widthChanged = (width != viewportWidth);
        boolean heightChanged = (height != viewportHeight);

        if (widthChanged || heightChanged)
        {
            viewportWidth = width;
            viewportHeight = height;

            // check if recalculation of width is necessary
            if ((orientation == ORIENTATION_HORIZONTAL) && (widthChanged) ||
                    (orientation == ORIENTATION_VERTICAL) && (heightChanged))
            {
                invalidate();
                revalidate();
                repaint();
            }
        }
    }

    /**
     * Adds a new ruler extension.
     */
    public void addRulerExtension(RulerExtension extension)
    {
        // Adding an extension that already belongs to this ruler does nothing, which keeps it out
        // of the list twice; null is ignored.
        if ((extension != null) && (extension.getRuler() != this))
        {
            // add the extension to our extension list
            extension.setRuler(this);
            if (extensions == null)
                extensions = new ListenerList();
            extensions.add(extension);
        }
    }

    /**
     * Removes a previously added extension.
     */
    public void removeRulerExtension(RulerExtension extension)
    {
        // Nothing happens if no extension was ever added; otherwise the extension is detached
        // before it is removed from the list.
        if (extensions != null)
        {
            // remove the component extension from our extension list
            extension.setRuler(null);
            extensions.remove(extension);
        }
    }

    /**
     * Disallow border at the ruler.
     */
    public final void setBorder(Border border)
    {
        // Insets are computed from the margin and the viewport border, so a border would upset
        // that alignment; only null is accepted, and it has no effect.
        if (border != null)
            throw new IllegalArgumentException("JRuler.setBorder() not supported");
    }

    /**
     * @return the insets of the ruler.
     */
    public Insets getInsets()
    {
        Insets result = new Insets(0, 0, 0, 0);

        // add ruler's own margin; margin is used normally inside the ruler
        switch (orientation)
        {
            case ORIENTATION_HORIZONTAL:
                result.top = margin;
                result.bottom = margin;
                break;

            case ORIENTATION_VERTICAL:
                result.left = margin;
                result.right = margin;
                break;
        }

        // determine scroll pane properties, if available
        JScrollPane scrollPane = getScrollPane();
        if (scrollPane != null)
        {
            Component viewport = scrollPane.getViewport();
            Border viewportBorder = scrollPane.getViewportBorder();
            if (viewport != null)
            {
                if (viewportBorder != null)
                {
                    Insets i = viewportBorder.getBorderInsets(viewport);
                    if (i != null)
                    {
                        // align with the viewport border
                        switch (orientation)
                        {
                            case ORIENTATION_HORIZONTAL:
                                result.left = i.left;
                                result.right = i.right;
                                break;

                            case ORIENTATION_VERTICAL:
                                result.top = i.top;
                                result.bottom = i.bottom;
                                break;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * @return the preferred size of the ruler.
     */
    public Dimension getPreferredSize()
    {
        Dimension result = new Dimension();

        // The largest size any extension asks for wins; -1 means no extension specified one, and
        // the configured rulerSize is used.
        int size = computeExtensionRulerSize();
        if (size == -1)
            size = rulerSize;

        // compute measures
        switch (orientation)
        {
            case ORIENTATION_HORIZONTAL:
                result.setSize(viewportWidth, size);
                break;

            case ORIENTATION_VERTICAL:
                result.setSize(size, viewportHeight);
                break;
        }

        // add margins to that
        Insets margins = getInsets();
        result.width += (margins.left + margins.right);
        result.height += (margins.top + margins.bottom);

        return result;
    }

    private int computeExtensionRulerSize()
    {
        int result = -1;

        if (extensions != null)
        {
            int count = extensions.size();
            for (int pos = 0; pos < count; pos++)
            {
                RulerExtension extension = (RulerExtension) extensions.get(pos);
                int size = extension.getPreferredRulerSize();
                // Negative sizes mean unspecified and never override the default.
                if (size >= 0)
                    if (size > result)
                        result = size;
            }
        }

        return result;
    }

    /**
     * Paints the component.
     */
    public void paintComponent (Graphics g)
    {
        // let the ruler paint itself first
        super.paintComponent(g);

        // now paint any extensions
        if (extensions != null)
            extensions.fireEvent(g, paintHandler);
    }

    /**
     * @return the preferred scrollable viewport size.
     */
    public Dimension getPreferredScrollableViewportSize()
    {
        return getPreferredSize();
    }

    /**
     * @return the block increment of one page.
     */
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction)
    {
        return 0;
    }

    /**
     * @return the unit increment for line scrolling.
     */
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction)
    {
        return 0;
    }

    public boolean getScrollableTracksViewportWidth()
    {
        return false;
    }

    public boolean getScrollableTracksViewportHeight()
    {
        return false;
    }

    /**
     * This listener takes care of any registered scroll panes.
     */
    final class ScrollPaneListener
            implements PropertyChangeListener
    {
        public void propertyChange(PropertyChangeEvent evt)
        {
            JScrollPane oldScrollPane = (JScrollPane) evt.getOldValue();
            JScrollPane newScrollPane = (JScrollPane) evt.getNewValue();

            if (oldScrollPane != null)
            {
                // pretend the viewport we know has been removed
                setViewport(null);

                // remove listener from scroll pane
                oldScrollPane.removePropertyChangeListener("viewport", scrollPaneViewportListener);
                scrollPaneViewportListener = null;
            }

            if (newScrollPane != null)
            {
                // get just-in-time information
                setViewport(newScrollPane.getViewport());

                // register new property change listener at the scroll pane
                scrollPaneViewportListener = new ScrollPaneViewportListener();
                newScrollPane.addPropertyChangeListener("viewport", scrollPaneViewportListener);
            }
        }
    }

    /**
     * This listener catches any changes to scroll pane viewports.
     */
    final class ScrollPaneViewportListener
            implements PropertyChangeListener
    {
        public void propertyChange(PropertyChangeEvent evt)
        {
            setViewport((JViewport) evt.getNewValue());
        }
    }

    /**
     * This listener catches any component added or removed to/from viewports.
     */
    final class ViewportContainerListener
            implements ContainerListener
    {
        public void componentAdded(ContainerEvent e)
        {
            // Both additions and removals reread the viewport's current view rather than using the
            // event's child.
            setViewportView(((JViewport) e.getComponent()).getView());
        }

        public void componentRemoved(ContainerEvent e)
        {
            setViewportView(((JViewport) e.getComponent()).getView());
        }
    }

    /**
     * This class listens to changes of any viewport view.
     */
    final class ViewportViewListener
            extends ComponentAdapter
    {
        /**
         * Called when viewport's size changes.
         */
        public void componentResized(ComponentEvent e)
        {
            setViewportSize(viewportView.getWidth(), viewportView.getHeight());
        }
    }

    /**
     * Handler for extension's paint method.
     */
    static final class PaintExtensionHandler
            implements ListenerList.SingleParamHandler
    {
        public void handleEvent(Object listener, Object parameter)
        {
            ((RulerExtension) listener).paintExtension((Graphics2D) parameter);
        }
    }
}
