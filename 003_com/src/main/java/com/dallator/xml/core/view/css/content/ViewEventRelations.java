/*
 * Turns view events of phases 0, 1 and 2 into relation-change notifications. register adds one
 * adapter for all three phases, and unregister removes it with the same arguments, so the two
 * should be called in pairs. Each event for a non-null box creates one RelationChange with empty
 * before and after strings and passes it to every listener in the order they were added.
 * ContentRelationManager uses this to invalidate the boxes related to the event's box.
 */
package com.dallator.xml.core.view.css.content;

import com.dallator.util.SystemUtils;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.events.PhasedListener;

import java.util.ArrayList;
import java.util.List;

public class ViewEventRelations {

  /**
   * Kept ordered and free of duplicates by addListener.
   */
  private List<RelationChangeListener> listeners = new ArrayList<RelationChangeListener>();

  private ViewRoot view;
  private ViewEventAdapter viewListener;

  public ViewEventRelations(ViewRoot theViewRoot) {
    this.view = theViewRoot;
    viewListener = new ViewEventAdapter();
  }


  public void register() {
    view.addViewEventListener(0, viewListener, true);
    view.addViewEventListener(1, viewListener, true);
    view.addViewEventListener(2, viewListener, true);
  }


  public void unregister() {
    view.removeViewEventListener(0, viewListener, true);
    view.removeViewEventListener(1, viewListener, true);
    view.removeViewEventListener(2, viewListener, true);
  }


  public void addListener(RelationChangeListener listener) {
    if (!listeners.contains(listener)) {
      listeners.add(listener);
    }
  }


  public void removeListener(RelationChangeListener listener) {
    if (listeners.contains(listener)) {
      listeners.remove(listener);
    }
  }


  private void notifyListeners(BlockBox refBox, String before, String after) {
    if (refBox != null) {
      RelationChange change = new RelationChange(refBox, before, after);

      // Indexes into the live list, so each listener is called once per change.
      for (int i = 0; i < listeners.size(); i++) {
        listeners.get(i).onRelationChanged(change);
      }
    }
  }


  private class ViewEventAdapter implements PhasedListener {

    @Override
    public void onEvent(int phase, BlockBox box) {
      // All three phases are handled the same way; other phase numbers are ignored.
      switch (phase) {
        case 0:
          if (!listeners.isEmpty()) {
            notifyListeners(box, "", "");
          }
          break;
        case 1:
          if (!listeners.isEmpty()) {
            notifyListeners(box, "", "");
          }
          break;
        case 2:
          if (!listeners.isEmpty()) {
            notifyListeners(box, "", "");
          }
          break;
      }

    }
  }


  interface RelationChangeListener {

    void onRelationChanged(RelationChange change);

  }


  /**
   * Unchanging holder for the box and the before and after strings of one change.
   */
  public static class RelationChange {

    private BlockBox box;

    private String before;

    private String after;

    public RelationChange(BlockBox box, String before, String after) {
      this.box = box;
      this.before = before;
      this.after = after;
    }

    public BlockBox getBox() {
      return box;
    }


    public String getBefore() {
      return before;
    }


    public String getAfter() {
      return after;
    }


    @Override
    public String toString() {
      return SystemUtils.getClassSimpleName(RelationChange.class) + "[" + hashCode() + "]" +
          " before: " + before + " - after: " + after;
    }
  }
}
