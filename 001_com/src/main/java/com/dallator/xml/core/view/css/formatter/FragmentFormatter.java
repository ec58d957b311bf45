/*
 * Contract for formatters that lay inline content out as line fragments, one per
 * computeNextLineFragment call, and that report minimum fragment sizes and whether line breaks are
 * allowed before and after.
 */
package com.dallator.xml.core.view.css.formatter;

import com.dallator.xml.core.view.css.InlineBoxViewFragment;
import com.dallator.xml.core.view.css.LineFragment;

public interface FragmentFormatter {
    public void resetForLayout();

    public InlineBoxViewFragment createInlineBoxViewFragment();

    public LineFragment computeNextLineFragment(int fragmentCount, boolean lastFragmentFits, int offsetToNearestBlockBox, byte letterSpacing);

    public int firstFragmentMinSize();
    public int nextFragmentMinSize();
    
    public boolean allowsLineBreakBefore();
    public boolean allowsLineBreakAfter();
}
