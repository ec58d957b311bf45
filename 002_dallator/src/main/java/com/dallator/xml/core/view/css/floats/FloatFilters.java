/*
 * Provides three shared, stateless NodeVerdict instances, and forCode selects one of them by a
 * short code. Each filter returns 0 to accept a box and 1 to reject it. All three accept only
 * boxes whose getFloatType(true) is 1. The screen filter also requires isVisibleOnScreen(true) on
 * the FloatBox, and the page filter also requires isOnCurrentPage(true).
 */
package com.dallator.xml.core.view.css.floats;

import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.FloatBox;
import com.dallator.xml.core.view.css.traverse.NodeVerdict;

public class FloatFilters
{
    public static final NodeVerdict SCREEN_FILTER = new ScreenFilter();
    public static final NodeVerdict PAGE_FILTER = new PageFilter();
    public static final NodeVerdict PLAIN_FILTER = new PlainFilter();
    
    /**
     * Only the three codes listed map to a filter. Any other code returns null, so callers must
     * handle the null.
     */
    public static NodeVerdict forCode(short code)
    {
        switch (code)
        {
            case 160:
                return PAGE_FILTER;
            case 162:
                return SCREEN_FILTER;
            case 184:
                return PLAIN_FILTER;
            default:
                return null;
        }
    }

    /**
     * Accepts (0) floats of type 1 for which isVisibleOnScreen holds, rejects (1) all others.
     */
    private static final class ScreenFilter implements NodeVerdict
    {
        @Override
        public short evaluate(Box node)
        {
            // Because && short-circuits, the cast to FloatBox is reached only for boxes of float
            // type 1. The same holds in PageFilter.
            if (node.getFloatType(true) == 1 &&
                ((FloatBox)node).isVisibleOnScreen(true))
            {
                return 0;
            }
            else
            {
                return 1;
            }
        }
    }

    /**
     * Accepts (0) floats of type 1 for which isOnCurrentPage holds, rejects (1) all others.
     */
    private static final class PageFilter implements NodeVerdict
    {
        @Override
        public short evaluate(Box node)
        {
            if (node.getFloatType(true) == 1 &&
                ((FloatBox)node).isOnCurrentPage(true))
            {
                return 0;
            }
            else
            {
                return 1;
            }
        }
    }

    /**
     * Accepts (0) every float of type 1, rejects (1) all others.
     */
    private static final class PlainFilter implements NodeVerdict
    {
        @Override
        public short evaluate(Box node)
        {
            // This filter adds no visibility or page test, so it accepts a superset of what the
            // other two accept.
            if (node.getFloatType(true) == 1)
            {
                return 0;
            }
            else
            {
                return 1;
            }
        }
    }
}
