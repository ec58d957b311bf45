/*
 * Keeps the manager's single relation map in step with target-text references. When an anchor or a
 * referencing content box is added or removed, the anchor-and-content pairs are added to or
 * removed from that map. This invalidates the content boxes so their text is regenerated.
 */
package com.dallator.xml.core.view.css.content;

import com.dallator.xml.core.view.css.BlockBox;

import java.util.Collection;
import java.util.Iterator;

public class TargetTextHandler extends ContentReferenceBase {

  private ContentRelationManager handler = null;

  public TargetTextHandler(ContentRelationManager manager) {
    super();
    this.handler = manager;
  }

  @Override
  protected void applyReferences(BlockBox box, Object[] keys, boolean add) {
    Collection boxes = contentHandler.getBoxes(keys);

    if (boxes != null) {
      // Apply this box reference to all boxes
      for (Iterator it = boxes.iterator(); it.hasNext();) {
        BlockBox targetBox = (BlockBox) it.next();

        if (add) {
          handler.getRelationMap().addRelation(box, targetBox);
        } else {
          // After the first content box, the anchor is no longer in the map, so later iterations
          // do nothing.
          handler.getRelationMap().removeAllRelations(box);
        }
      }
    }
  }

  @Override
  protected void applyInverseReferences(BlockBox box, Object[] keys, boolean add) {
    Collection boxes = boxGroup.getBoxes(keys);

    if (boxes != null) {
      // Apply this box reference to all boxes
      for (Iterator it = boxes.iterator(); it.hasNext();) {
        BlockBox referencingBox = (BlockBox) it.next();

        if (add) {
          handler.getRelationMap().addRelation(referencingBox, box);
        } else {
          // Removes only this pair and keeps the anchor's other relations.
          handler.getRelationMap().removeRelation(referencingBox, box);
        }
      }
    }
  }


  @Override
  protected boolean isTargetProperty(String propertyName) {
    // Accepts only target-text; contentString then reads the function's second parameter.
    return "target-text".equalsIgnoreCase(propertyName);
  }
}
