package com.dallator.xml.core.view.css.range;

import javax.swing.ListModel;

import org.w3c.dom.ranges.Range;

/**
 * An interface for representing Ranges in a ListModel
 */
public interface RangeListModel extends ListModel {
     /**
      * Returns the range at position n of this list.
      */
     Range getRange(int n);

}
