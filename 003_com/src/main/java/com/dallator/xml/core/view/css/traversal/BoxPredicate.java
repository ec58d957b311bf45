package com.dallator.xml.core.view.css.traversal;

import com.dallator.xml.core.view.css.LayoutBox;

/**
 * Single test used by BoxSearcher to visit boxes.
 */
public interface BoxPredicate {
    public boolean accept(LayoutBox box);
}
