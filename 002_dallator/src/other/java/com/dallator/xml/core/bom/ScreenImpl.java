/*
 * Reports screen metrics to scripts. When neither headless nor paged, width, height and colour
 * depth come from the AWT default toolkit. In paged media mode they come from the first page box:
 * the margin rectangle for width and height, and the content rectangle for the avail values,
 * converted to CSS pixels. Otherwise fixed defaults of 1280 by 1024 and 24-bit colour are
 * returned. The toolkit is fetched lazily and cached.
 */
package com.dallator.xml.core.bom;

import com.dallator.xml.core.bom.script.JavaScriptContext;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.HeadlessException;
import java.awt.Toolkit;

public class ScreenImpl extends AbstractBomObject
{
    private static final int defaultWidth = 1280;
    private static final int defaultHeight = 1024;
    private final boolean headless;
    private final boolean paged;
    private final ViewRoot cssContext;
    private Toolkit toolkit;

    public ScreenImpl(final boolean headless, final boolean paged, final ViewRoot cssContext)
    {
        this.headless = headless;
        this.paged = paged;
        this.cssContext = cssContext;
    }

    public int getWidth()
    {
        // The toolkit is skipped when headless or paged; a HeadlessException thrown anyway falls
        // through to the paged or default values below.
        if (!headless && !paged)
        {
            try
            {
                return (int)getToolkit().getScreenSize().getWidth();
            }
            catch (HeadlessException e)
            {
                // continue
            }
        }

        // isPagedMediaScreen requires paged, so after a failed toolkit attempt this is false and
        // the result is the 1280 default.
        if (isPagedMediaScreen())
        {
            final PageBox viewRoot = getViewRoot();
            if (viewRoot != null)
                return toPixels(viewRoot.getMarginRectangle().width);
        }
        return defaultWidth;
    }

    public int getHeight()
    {
        if (!headless && !paged)
        {
            try
            {
                return (int)getToolkit().getScreenSize().getHeight();
            }
            catch (HeadlessException e)
            {
                // continue
            }
        }

        if (isPagedMediaScreen())
        {
            final PageBox viewRoot = getViewRoot();
            if (viewRoot != null)
                return toPixels(viewRoot.getMarginRectangle().height);
        }
        return defaultHeight;
    }

    public int getLeft()
    {
        return 0;
    }

    public int getTop()
    {
        return 0;
    }

    /**
     * In paged media the available width is the content rectangle's width rather than the margin
     * rectangle used by getWidth; otherwise it equals getWidth.
     */
    public int getAvailWidth()
    {
        if (isPagedMediaScreen())
        {
            final PageBox viewRoot = getViewRoot();
            if (viewRoot != null)
                return toPixels(viewRoot.getContentRectangle().width);
        }
        return getWidth();
    }

    public int getAvailHeight()
    {
        if (isPagedMediaScreen())
        {
            final PageBox viewRoot = getViewRoot();
            if (viewRoot != null)
                return toPixels(viewRoot.getContentRectangle().height);
        }
        return getHeight();
    }

    /**
     * In paged media the content rectangle's x offset becomes availLeft; otherwise getLeft's 0 is
     * returned.
     */
    public int getAvailLeft()
    {
        if (isPagedMediaScreen())
        {
            final PageBox viewRoot = getViewRoot();
            if (viewRoot != null)
                return toPixels(viewRoot.getContentRectangle().x);
        }
        return getLeft();
    }

    public int getAvailTop()
    {
        if (isPagedMediaScreen())
        {
            final PageBox viewRoot = getViewRoot();
            if (viewRoot != null)
                return toPixels(viewRoot.getContentRectangle().y);
        }
        return getTop();
    }

    public int getColorDepth()
    {
        if (!headless)
        {
            try
            {
                // Only headless skips this, so paged but non-headless runs still read the pixel
                // size of the AWT default colour model.
                return getToolkit().getColorModel().getPixelSize();
            }
            catch (HeadlessException e)
            {
                // continue
            }
        }
        // 24 is used for headless runs or when AWT reports no display.
        return 24;
    }

    public int getPixelDepth()
    {
        return getColorDepth();
    }

    private int toPixels(final int inPoints)
    {
        // Converts a page box length to CSS pixels through the view root and rounds to the nearest
        // int.
        return Math.round(cssContext.getCssPixel(inPoints));
    }

    private PageBox getViewRoot()
    {
        // Auto-update is switched on while the layout is read, and the previous setting is
        // restored in finally, so the caller's mode is kept on early return or exception.
        final boolean oldViewRootAutoUpdate = JavaScriptContext.setViewRootAutoUpdate(true, cssContext);
        try
        {
            // An uninitialized view root yields null, which sends callers to the non-paged values.
            if (!cssContext.isInitialized())
                return null;

            // The view root's first child is taken to be the page box.
            final PageBox viewRoot = (PageBox)cssContext.getFirstChild();
            return viewRoot;
        }
        finally
        {
            JavaScriptContext.setViewRootAutoUpdate(oldViewRootAutoUpdate, cssContext);
        }
    }

    private boolean isPagedMediaScreen()
    {
        // cssContext is null-checked only here; toPixels and getViewRoot use it without a check
        // and are reached only after this returns true.
        return paged && cssContext != null && cssContext.isPagedMedia();
    }

    private Toolkit getToolkit()
    {
        if (toolkit == null)
        {
            toolkit = Toolkit.getDefaultToolkit();
        }
        return toolkit;
    }
}
