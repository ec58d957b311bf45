/*
 * Mirrors every action of a source pool into a target pool under its name with a prefix put in
 * front. It then keeps the copy in step through a listener on the source, which re-puts or removes
 * the prefixed name as actions are added, replaced or removed. unbind undoes both the mirroring
 * and the listening.
 */
package com.dallator.util.action;

import com.dallator.util.MapIterator;

import javax.swing.Action;

public class ActionBinding {

  // Variables:

  ActionPool sourceMap;
  ActionPool targetMap;
  String prefix;
  private ActionPoolListener listener;

  // Constructors:

  public ActionBinding() {
    super();
  }

  public ActionBinding(String prefix, ActionPool sourceMap, ActionPool targetMap) {
    this();
    bind(prefix, sourceMap, targetMap);
  }

  // Instance Methods:

  private void bind(String prefix, ActionPool sourceMap, ActionPool targetMap) {
    // Binding only happens when all three arguments are non-null. Any earlier binding is dropped
    // first, so one instance mirrors at most one source.
    if ((sourceMap != null) && (prefix != null) && (targetMap != null)) {
      unbind();
      this.sourceMap = sourceMap;
      this.targetMap = targetMap;
      this.prefix = prefix;
      MapIterator i = sourceMap.iterator();
      while (i.hasNext()) {
        targetMap.putAction(prefixed((String) i.next()), (Action) i.getValue());
      }
      this.listener = new BindingListener();
      sourceMap.addActionPoolListener(listener);
    }
  }

  public void unbind() {
    // A non-null listener marks the bound state, which makes a second unbind a no-op.
    if (listener != null) {
      sourceMap.removeActionPoolListener(listener);
      listener = null;
      MapIterator i = sourceMap.iterator();
      while (i.hasNext()) {
        targetMap.removeAction(prefixed((String) i.next()));
      }
      sourceMap = null;
      targetMap = null;
      prefix = null;
    }
  }

  /**
   * Plain concatenation: prefix "edit." and name "copy" give "edit.copy".
   */
  String prefixed(String originalActionName) {
    StringBuffer s = new StringBuffer(prefix.length() + originalActionName.length());
    s.append(prefix);
    s.append(originalActionName);
    return s.toString();
  }

  // Nested Classes:

  final class BindingListener implements ActionPoolListener {
    @Override
    public void actionAdded(ActionPoolEvent e) {
      targetMap.putAction(prefixed(e.getActionId()), e.getNewAction());
    }

    @Override
    public void actionReplaced(ActionPoolEvent e) {
      actionAdded(e);
    }

    @Override
    public void actionRemoved(ActionPoolEvent e) {
      targetMap.removeAction(prefixed(e.getActionId()));
    }
  }

}
