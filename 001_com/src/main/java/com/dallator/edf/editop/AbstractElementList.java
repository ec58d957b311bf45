package com.dallator.edf.editop;

import com.dallator.util.swing.AbstractListModel;

/**
 * Base class of element lists, backed by a list model.
 */
abstract public class AbstractElementList extends AbstractListModel implements ElementList {
}
