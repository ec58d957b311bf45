/*
 * Lists DOM ranges as a Swing list model with typed access by index.
 */
package com.dallator.xml.core.view.css.selection;

import javax.swing.ListModel;

import org.w3c.dom.ranges.Range;

public interface RangeList extends ListModel
{
    public Range getRange(int index);
}
