package com.dallator.xml.core.view.css.content;

import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.boxgroup.AnchorBoxGroup;

public class ContentRelationManager {

  private ViewRoot view;

  /**
   * Created eagerly with this manager so it can reach the relation map.
   */
  private TargetTextHandler boxRelations = new TargetTextHandler(this);

  private RelationMap relationMap = new RelationMap();

  private ViewEventRelations events;
  private RelationForwarder forwarder;


  public ContentRelationManager(ViewRoot view) {
    this.view = view;

    this.events = new ViewEventRelations(view);
    this.forwarder = new RelationForwarder();
  }

  /**
   * Both box groups must already be registered in the view, or attach fails on a null group.
   */
  public void connect() {
    // This handles the relation between anchors and the
    // content blocks referencing them
    boxRelations.attach((AnchorBoxGroup) view.getBoxGroup(AnchorBoxGroup.GROUP_KEY),
        (TargetTextValueHandler) view.getBoxGroup(TargetTextValueHandler.CLASS_NAME));

    // Observe view events to update the relationships
    events.addListener(forwarder);
    events.register();
  }

  /**
   * Teardown runs in the reverse order of connect, so no view event reaches a cleared map.
   */
  public void disconnect() {
    events.unregister();
    events.removeListener(forwarder);
    relationMap.clear();

    boxRelations.detach();
  }


  RelationMap getRelationMap() {
    return relationMap;
  }


  /**
   * Invalidates the boxes related to the box of a view event.
   */
  private class RelationForwarder implements ViewEventRelations.RelationChangeListener {

    @Override
    public void onRelationChanged(ViewEventRelations.RelationChange change) {
      BlockBox box = change.getBox();

      // Any view event for a box redraws content that references it; the before and after strings
      // are not used.
      relationMap.invalidateFor(box);
    }
  }

}
