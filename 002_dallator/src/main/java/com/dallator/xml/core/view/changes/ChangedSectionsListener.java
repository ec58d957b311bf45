package com.dallator.xml.core.view.changes;

/**
 * A listener for
 * {@link com.dallator.xml.core.view.changes.PendingChanges batches} of
 * {@link com.dallator.util.dom.Section changed sections} in the changelist,
 * as dispatched by a
 * {@link com.dallator.xml.core.view.changes.ChangedSectionsDispatcher dispatcher}.
 */
interface ChangedSectionsListener
{
  /** Called whenever changes occured in one or more of the sections in the
    * change list model.
    */
  public void onChangedSections(PendingChanges batch);
}
