/*
 * Predicate that accepts or rejects a caret range within a block.
 */
package com.dallator.edf.inline;

import com.dallator.edf.block.BlockRange;
import com.dallator.util.dom.CaretRange;

public interface InlineFragmentFilter {

  public boolean accepts( BlockRange block, CaretRange range);

}
