/*
 * Filter answers for a box: SKIP passes over it, and REJECT ends FilteredBoxIterator's iteration.
 */
package com.dallator.xml.core.view.css.traversal;

import com.dallator.xml.core.view.css.BlockBox;

public interface BoxFilter {

    short ACCEPT = 0;
    short SKIP = 1;
    short REJECT = 2;
    
    short filter(BlockBox box);
}
