/*
 * Stores a one-to-many map from a source box to the boxes whose layout depends on it. It
 * invalidates those dependent boxes whenever a relation is added or removed, or when a source or a
 * range of sources changes. Insertion order is kept for both sources and targets, and the map is
 * created lazily on the first addRelation.
 */
package com.dallator.xml.core.view.css.content;

import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.scope.ScopeValue;
import com.dallator.xml.core.view.css.scope.ValueRangeList;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class RelationMap {

  /**
   * Null until the first relation is added; every method that reads it checks for that.
   */
  protected Map<BlockBox, Set<BlockBox>> relations = null;


  public RelationMap() {
  }


  public void clear() {
    if (relations != null) {
      relations.clear();
    }
  }


  public boolean isEmpty() {
    return relations == null ? true : relations.isEmpty();
  }


  /**
   * Returns the map itself, or null before any relation exists.
   */
  public Map<BlockBox, Set<BlockBox>> getRelations() {
    return relations;
  }


  /**
   * A target added twice for the same source is stored once in its set, but its layout is
   * invalidated on every call.
   */
  public void addRelation(BlockBox theSource, BlockBox theTarget) {
    Set<BlockBox> values = null;

    if (relations == null) {
      relations = new LinkedHashMap<BlockBox, Set<BlockBox>>();
    } else if (!relations.isEmpty()) {
      values = relations.get(theSource);
    }

    if (values == null) {
      values = new LinkedHashSet<BlockBox>();
      relations.put(theSource, values);
    }

    values.add(theTarget);
    ContentUtils.invalidateLayout(theTarget);
  }


  public void removeAllRelations(BlockBox theSource) {
    // After removing the entry, every target of the source is invalidated; a source with no entry
    // does nothing.
    if (relations != null && !relations.isEmpty() && relations.containsKey(theSource)) {
      Set<BlockBox> values = relations.remove(theSource);

      // Now invalidate all formatter to destroy this content
      for (BlockBox contentBox : values) {
        ContentUtils.invalidateLayout(contentBox);
      }
    }
  }


  public void removeRelation(BlockBox theSource, BlockBox theTarget) {
    if (relations != null) {
      Set<BlockBox> values = relations.get(theSource);

      if (values != null) {
        // The target is invalidated even if this pair was not present, as long as the source has a
        // set.
        values.remove(theTarget);
        ContentUtils.invalidateLayout(theTarget);

        // Clean up
        if (values.isEmpty()) {
          relations.remove(theSource);
        }
      }
    }
  }


  /**
   * Invalidates the layout of all boxes related to a source box that
   * lies between the given start and end values.
   */
  public void invalidateRange(ScopeValue<?> start, ScopeValue<?> end) {
    if (relations != null && !relations.isEmpty()) {
      for (Map.Entry<BlockBox, Set<BlockBox>> entry : relations.entrySet()) {
        BlockBox key = entry.getKey();
        Set<BlockBox> values = null;

        // Bounds are inclusive and a null bound is open: a source equal to start or end is kept,
        // while one before start or after end is skipped.
        if (start != null && ValueRangeList.compareBoxes(start.getBox(), key) > 0) {
          continue;
        }

        if (end != null && ValueRangeList.compareBoxes(end.getBox(), key) < 0) {
          continue;
        }

        values = entry.getValue();

        if (values != null && !values.isEmpty()) {
          // Now invalidate all formatter to destroy this content
          for (BlockBox contentBox : values) {
            if (contentBox != null) {
              ContentUtils.invalidateLayout(contentBox);
            }
          }
        }
      }
    }
  }


  /**
   * Invalidates the layout of all boxes related to the given box.
   */
  public void invalidateFor(BlockBox box) {
    if (relations != null && !relations.isEmpty()) {
      Set<BlockBox> values = relations.get(box);

      if (values != null) {
        // Now invalidate all formatter to destroy this content
        for (BlockBox contentBox : values) {
          if (contentBox != null) {
            ContentUtils.invalidateLayout(contentBox);
          }
        }
      }
    }
  }

}
