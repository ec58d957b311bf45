package com.dallator.xml.core.view.css.content;

import com.dallator.xml.core.view.css.LayoutBox;
import com.dallator.xml.core.view.css.scope.ScopeValue;
import com.dallator.xml.core.view.css.scope.ValueRangeList;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class RelationMap {

  /**
   * Maps an anchor box to the generated boxes referencing it; created lazily on the first
   * addRelation.
   */
  protected Map<LayoutBox, Set<LayoutBox>> relations = null;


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


  public Map<LayoutBox, Set<LayoutBox>> getRelations() {
    return relations;
  }


  public void addRelation(LayoutBox theSource, LayoutBox theTarget) {
    Set<LayoutBox> values = null;

    if (relations == null) {
      relations = new LinkedHashMap<LayoutBox, Set<LayoutBox>>();
    } else if (!relations.isEmpty()) {
      values = relations.get(theSource);
    }

    if (values == null) {
      values = new LinkedHashSet<LayoutBox>();
      relations.put(theSource, values);
    }

    values.add(theTarget);
    // Each new relation forces the referencing content to regenerate.
    ContentUtils.invalidateLayout(theTarget);
  }


  public void removeAllRelations(LayoutBox theSource) {
    if (relations != null && !relations.isEmpty() && relations.containsKey(theSource)) {
      Set<LayoutBox> values = relations.remove(theSource);

      // Now invalidate all formatter to destroy this content
      for (LayoutBox contentBox : values) {
        // Every formerly referencing box is invalidated so its content is dropped.
        ContentUtils.invalidateLayout(contentBox);
      }
    }
  }


  public void removeRelation(LayoutBox theSource, LayoutBox theTarget) {
    if (relations != null) {
      Set<LayoutBox> values = relations.get(theSource);

      if (values != null) {
        values.remove(theTarget);
        ContentUtils.invalidateLayout(theTarget);

        // Clean up
        if (values.isEmpty()) {
          // Empty sets are removed so that isEmpty reflects the absence of relations.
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
      for (Map.Entry<LayoutBox, Set<LayoutBox>> entry : relations.entrySet()) {
        LayoutBox key = entry.getKey();
        Set<LayoutBox> values = null;

        // Anchors ordered before start are skipped; a null bound leaves that side open.
        if (start != null && ValueRangeList.compareBoxes(start.getBox(), key) > 0) {
          continue;
        }

        // Anchors ordered after end are skipped; both bounds are inclusive.
        if (end != null && ValueRangeList.compareBoxes(end.getBox(), key) < 0) {
          continue;
        }

        values = entry.getValue();

        if (values != null && !values.isEmpty()) {
          // Now invalidate all formatter to destroy this content
          for (LayoutBox contentBox : values) {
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
  public void invalidateFor(LayoutBox box) {
    if (relations != null && !relations.isEmpty()) {
      Set<LayoutBox> values = relations.get(box);

      if (values != null) {
        // Now invalidate all formatter to destroy this content
        for (LayoutBox contentBox : values) {
          if (contentBox != null) {
            ContentUtils.invalidateLayout(contentBox);
          }
        }
      }
    }
  }

}
