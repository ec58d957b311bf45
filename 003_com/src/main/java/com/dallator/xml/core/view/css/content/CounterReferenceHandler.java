/*
 * Maintains counter-scope relation maps between anchor boxes and generated boxes whose content
 * uses target-counter, target-counters or -ro-target-counter-offset. For each content box
 * involved, it reads the counter names from the content declaration and looks up that counter's
 * scope for the anchor box. It then adds or removes the anchor-to-content relation in that scope's
 * map, which invalidates the content box layout.
 */
package com.dallator.xml.core.view.css.content;

import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.scope.counter.CounterManager;
import com.dallator.xml.core.view.css.scope.counter.CounterScope;

import java.util.Collection;
import java.util.Iterator;

/**
 * Keeps the counter scopes up to date with the target-counter references
 * of generated content.
 */
public class CounterReferenceHandler extends ContentReferenceBase {

  /**
   * Supplies the counter scope for a box and counter name.
   */
  private CounterManager counterManager = null;

  public CounterReferenceHandler(CounterManager counterManager) {
    super();
    this.counterManager = counterManager;
  }

  @Override
  protected void applyReferences(BlockBox box, Object[] possibleKeys, boolean add) {
    // When an anchor is added or removed, this finds the content boxes whose resolved keys equal
    // the anchor's keys.
    Collection boxes = contentHandler.getBoxes(possibleKeys);

    if (boxes != null) {
      // Apply this box reference to all boxes
      for (Iterator it = boxes.iterator(); it.hasNext(); ) {
        BlockBox targetBox = (BlockBox) it.next();

        String[] strings = contentStrings(targetBox);

        for (int i = 0; i < strings.length; i++) {
          if (strings[i] != null) {
            // The scope is looked up from the anchor box, so a counter with no scope at that
            // anchor is skipped.
            CounterScope scope = counterManager.getScope(box, strings[i]);

            if (scope != null) {
              if (add) {
                scope.getRelationMap().addRelation(box, targetBox);
              } else {
                // Removing the anchor drops every relation it has in that scope, not just the one
                // to targetBox.
                scope.getRelationMap().removeAllRelations(box);
              }
            }
          }
        }
      }
    }
  }

  @Override
  protected void applyInverseReferences(BlockBox box, Object[] keys, boolean add) {
    // When a content box changes, this finds the anchors it references so each can be related to
    // it.
    Collection boxes = boxGroup.getBoxes(keys);

    if (boxes != null) {
      String[] strings = contentStrings(box);

      // Apply this box reference to all boxes
      for (Iterator it = boxes.iterator(); it.hasNext(); ) {
        BlockBox referencingBox = (BlockBox) it.next();

        for (int i = 0; i < strings.length; i++) {
          if (strings[i] != null) {
            CounterScope scope = counterManager.getScope(referencingBox, strings[i]);

            if (scope != null) {
              if (add) {
                scope.getRelationMap().addRelation(referencingBox, box);
              } else {
                // Only this one pair is removed, because the anchor may still be referenced by
                // other content boxes.
                scope.getRelationMap().removeRelation(referencingBox, box);
              }
            }
          }
        }
      }
    }
  }


  @Override
  protected boolean isTargetProperty(String propertyName) {
    return "target-counter".equalsIgnoreCase(propertyName) || "target-counters".equalsIgnoreCase(propertyName) || "-ro-target-counter-offset".equalsIgnoreCase(propertyName);
  }
}
