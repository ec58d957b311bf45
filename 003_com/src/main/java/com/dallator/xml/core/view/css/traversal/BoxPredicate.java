/*
 * A yes-or-no test on a box, which BoxSearcher uses for matching.
 */
package com.dallator.xml.core.view.css.traversal;

import com.dallator.xml.core.view.css.BlockBox;

public interface BoxPredicate {
    public boolean accept(BlockBox box);
}
