/*
 * Holds at most one pending change per element id, in the order the ids were last recorded,
 * together with the template's group, name and hidden and selected flags. Each add method removes
 * the id before putting it back, so that re-recording an id moves it to the end of the
 * LinkedHashMap order; a plain put on an existing key would keep its old position.
 */
package com.dallator.eong.styletemplates;

import java.util.LinkedHashMap;
import java.util.Map;

public class StyleTemplateChangeLog
{
  static final short STATE_DELETED = -1;
  static final short STATE_UNCHANGED = 0;
  static final short STATE_UPDATED = 1;

  /**
   * Starts true; stopTracking only clears this flag and leaves the recorded entries in place.
   */
  private boolean tracking = true;
  // value: {group, name, hidden, selected, state}
  private Map<String, Object[]> changes;

  public StyleTemplateChangeLog()
  {
    changes = new LinkedHashMap<>();
  }

  void addUpdate(String eorId, String group, String name, boolean hidden, boolean selected)
  {
    changes.remove(eorId);
    Object[] data = new Object[] {group, name, Boolean.valueOf(hidden), Boolean.valueOf(selected), Short.valueOf(STATE_UPDATED)};
    changes.put(eorId, data);
  }

  void addDelete(String eorId, String group, String name, boolean hidden, boolean selected)
  {
    changes.remove(eorId);
    Object[] data = new Object[] {group, name, Boolean.valueOf(hidden), Boolean.valueOf(selected), Short.valueOf(STATE_DELETED)};
    changes.put(eorId, data);
  }

  void addNoChange(String eorId, String group, String name, boolean hidden, boolean selected)
  {
    changes.remove(eorId);
    Object[] data = new Object[] {group, name, Boolean.valueOf(hidden), Boolean.valueOf(selected), Short.valueOf(STATE_UNCHANGED)};
    changes.put(eorId, data);
  }

  boolean isTracking()
  {
    return tracking;
  }

  void stopTracking()
  {
    tracking = false;
  }

  boolean hasNoChanges()
  {
    return changes.isEmpty();
  }

  /**
   * Returns the live map, so changes made through it affect this log.
   */
  Map<String, Object[]> getChanges()
  {
    return changes;
  }
}
