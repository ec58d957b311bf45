/*
 * Reports screen metrics to scripts from the view. Size comes from the view's default bounds, then
 * from the root page's trim area, then from fixed defaults; the available area comes from the root
 * box's content rectangle. All measures are converted to pixels and rounded to whole numbers.
 * Position is always 0,0 and color depth is 24.
 */
package com.dallator.xml.core.bom;

import com.dallator.util.FloatTolerance;
import com.dallator.xml.core.bom.script.JsToolkit;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.page.PageBox;

public class ScreenImpl extends AbstractBomObject {
    private final ViewRoot view;

    public ScreenImpl(ViewRoot view) {
        this.view = view;
    }

    /**
     * Priority: the viewport (screen metrics) first, then the page size of the root box, otherwise
     * 1280 wide (720 high for getHeight).
     */
    public int getWidth() {
        if (!view.getDefaultBounds().isEmpty()) {
            return toScreenPixels(view.getDefaultBounds().width);
        }

        if (hasLayout()) {
            LayoutBox layout = getRootLayout();
            // The root box is cast to PageBox; an invalid layout gives no root box and so the
            // default width.
            return layout == null ? 1280 : toScreenPixels(((PageBox)layout).getTrimArea().width);
        }

        return 1280;
    }

    public int getHeight() {
        if (!view.getDefaultBounds().isEmpty()) {
            return toScreenPixels(view.getDefaultBounds().height);
        }
        
        if (hasLayout()) {
            LayoutBox layout = getRootLayout();
            return layout == null ? 720 : toScreenPixels(((PageBox)layout).getTrimArea().height);
        }

        return 720;
    }

    public int getLeft(){
        return 0;
    }

    public int getTop() {
        return 0;
    }

    public int getAvailWidth() {
        if (hasLayout()) {
            LayoutBox layout = getRootLayout();
            // Falls back to the full screen width when no root box is available.
            return layout == null ? getWidth() : toScreenPixels(layout.getContentRectangle().width);
        }

        return getWidth();
    }

    public int getAvailHeight() {
        if (hasLayout()) {
            LayoutBox layout = getRootLayout();
            return layout == null ? getHeight() : toScreenPixels(layout.getContentRectangle().height);
        }

        return getHeight();
    }

    public int getAvailLeft() {
        if (hasLayout()) {
            LayoutBox layout = getRootLayout();
            return layout == null ? getLeft() : toScreenPixels(layout.getContentRectangle().x);
        }

        return getLeft();
    }

    public int getAvailTop() {
        if (hasLayout()) {
            LayoutBox layout = getRootLayout();
            return layout == null ? getTop() : toScreenPixels(layout.getContentRectangle().y);
        }

        return getTop();
    }

    public int getColorDepth() {
        return 24;
    }

    public int getPixelDepth() {
        return getColorDepth();
    }


// Support routines

    private int toScreenPixels(float value) {
        // Converts layout units to pixels through the view, then rounds with a float tolerance.
        return FloatTolerance.roundToInt(view.toPixels(value));
    }


    private LayoutBox getRootLayout() {
        // Auto update is on while layout is checked, and the previous setting is restored in
        // finally; null means the layout is not valid.
        boolean isAutoUpdate = JsToolkit.setViewRootAutoUpdate(true, view);
        try {
            return view.isLayoutValid() ? view.getRootBox() : null;

        } finally {
            JsToolkit.setViewRootAutoUpdate(isAutoUpdate, view);
        }
    }

    private boolean hasLayout() {
        // A missing or disabled view has no layout, so only default bounds or fixed sizes apply.
        return view != null && view.isEnabled();
    }

}
