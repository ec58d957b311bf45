/*
 * Extends the Swing undo manager so that its undo and redo state can be observed as bean
 * properties. Each overridden method that changes the edit vector or the position in it calls the
 * parent first and then refreshState. That drops the cached counts and fires events for canUndo,
 * canRedo and both presentation names when they differ. The nested UndoAction and RedoAction watch
 * those properties to enable and retitle themselves, and call undo or redo on the shared manager.
 * Counts and per-index descriptions are derived lazily from the parent's edits vector and cached
 * until the next refresh.
 */
package com.dallator.util;

import com.dallator.util.action.StateAction;
import com.dallator.util.beans.BeanChangeSupport;
import com.dallator.util.beans.BeanProperty;
import com.dallator.util.beans.BooleanReadOnlyProperty;
import com.dallator.util.beans.JavaBean;
import com.dallator.util.beans.PropertyBinding;
import com.dallator.util.swing.ScrollHelper;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

public class UndoManager extends javax.swing.undo.UndoManager implements JavaBean {

  public static final String CAN_UNDO_PROPERTY = "canUndo";
  public static final boolean canUndoDefault = false;

  public static final String UNDO_PRESENTATION_NAME_PROPERTY = "undoPresentationName";
  public static final String undoLabel = "Undo";

  public static final String CAN_REDO_PROPERTY = "canRedo";
  public static final boolean canRedoDefault = false;

  public static final String REDO_PRESENTATION_NAME_PROPERTY = "redoPresentationName";
  public static final String redoLabel = "Redo";

  /**
   * Action bound to one manager, enabled only while its canUndo property is true, with its name
   * and short description following undoPresentationName.
   */
  public static class UndoAction
  extends StateAction {

    final UndoManager undoManager;
    final BooleanReadOnlyProperty canUndoProperty;

    public UndoAction(UndoManager undoManager) {
      super(undoLabel);
      this.undoManager = undoManager;
      // The long description is copied once, from the short description as it stands here; only
      // name and shortDescription are bound below, so later renames do not reach it.
      setLongDescription(getShortDescription());
      setAccelerator(ScrollHelper.createKeyStroke(KeyEvent.VK_Z, true, false, false));
      canUndoProperty = new BeanProperty(undoManager, UndoManager.CAN_UNDO_PROPERTY);
      addEnabledCondition(canUndoProperty);
      new PropertyBinding(undoManager, UNDO_PRESENTATION_NAME_PROPERTY, this, "name", 1);
      new PropertyBinding(undoManager, UNDO_PRESENTATION_NAME_PROPERTY, this, "shortDescription", 1);
    }

    /**
     * Checks the manager's live canUndo besides the enabled flag, since the parent's undo throws
     * CannotUndoException when nothing can be undone.
     */
    @Override
    public void actionPerformed(ActionEvent event) {
      if (isEnabled() &&
          undoManager != null &&
          undoManager.canUndo()) {
        undoManager.undo();
      }
    }

    public BooleanReadOnlyProperty getCanUndoProperty() {
      return canUndoProperty;
    }
  }

  /**
   * Counterpart of UndoAction for redo, enabled by canRedo and titled by redoPresentationName.
   */
  public static class RedoAction
  extends StateAction {

    final UndoManager redoManager;
    final BooleanReadOnlyProperty canRedoProperty;

    public RedoAction(UndoManager redoManager) {
      super(redoLabel);
      this.redoManager = redoManager;
      setLongDescription(getShortDescription());
      setAccelerator(ScrollHelper.createKeyStroke(KeyEvent.VK_Y, true, false, false));
      canRedoProperty = new BeanProperty(redoManager, UndoManager.CAN_REDO_PROPERTY);
      addEnabledCondition(canRedoProperty);
      new PropertyBinding(redoManager, REDO_PRESENTATION_NAME_PROPERTY, this, "name", 1);
      new PropertyBinding(redoManager, REDO_PRESENTATION_NAME_PROPERTY, this, "shortDescription", 1);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
      if (isEnabled() &&
          redoManager != null &&
          redoManager.canRedo()) {
        redoManager.redo();
      }
    }

    public BooleanReadOnlyProperty getCanRedoProperty() {
      return canRedoProperty;
    }
  }

  /**
   * Holds the listeners registered through the add and remove methods below, with this manager as
   * the event source.
   */
  private final BeanChangeSupport changeSupport = new BeanChangeSupport(this);

  /**
   * The number of significant edits that can be undone, as of the last
   * computation. If -1, it is unknown and needs to be computed.
   */
  private int undoCountCache = -1;

  /**
   * If undoCountCache is a non-negative integer, then this is one past
   * the index of the next edit to be undone as of the last computation.
   */
  private int undoIndexCache = -1;

  /**
   * Copy of canUndo() as of the last refreshState; getCanUndo returns this instead of asking the
   * parent, and setUndoable fires only when it flips.
   */
  private boolean undoable = canUndoDefault;

  private String undoName = undoLabel;

  private boolean redoable = canRedoDefault;

  private String redoName = redoLabel;

  /**
   * The number of significant edits in the queue as of the last computation.
   * If it's -1, it needs to be computed.
   */
  private int redoCountCache = -1;

  /**
   * The limit call goes through the override below, so state is refreshed and events fire as for
   * any later limit change.
   */
  public UndoManager() {
    super();
    setLimit(2000);
  }

  /**
   * Delegates and then refreshes, so cached counts are discarded and listeners learn of the
   * change; every mutator override below follows the same order.
   */
  @Override
  public boolean addEdit(UndoableEdit edit)
  {
    boolean rc = super.addEdit(edit);
    refreshState();
    return rc;
  }

  @Override
  public boolean replaceEdit(UndoableEdit edit)
  {
    boolean rc = super.replaceEdit(edit);
    refreshState();
    return rc;
  }

  @Override
  public void discardAllEdits()
  {
    super.discardAllEdits();
    refreshState();
  }

  @Override
  public void die()
  {
    super.die();
    refreshState();
  }

  @Override
  public void end()
  {
    super.end();
    refreshState();
  }

  @Override
  public void setLimit(int limit)
  {
    super.setLimit(limit);
    refreshState();
  }

  /**
   * The result of this method is cached in undoCountCache.
   * @return The number of significant edits that can be undone.
   */
  private int cachedUndoCount() {

    // The value -1 marks an unknown value, because 0 is a valid result; one computation fills both
    // the count and the index cache.
    if (undoCountCache == -1)
    {
      computeCaches();
    }
    return undoCountCache;
  }

  /**
   * The result of this method is cached in undoIndexCache.
   * @return One past the index of the next edit to be undone.
   */
  private int cachedUndoIndex() {
    if (undoIndexCache == -1)
    {
      computeCaches();
    }
    return undoIndexCache;
  }

  /**
   * Compute the number of edits that can be undone and the index after the next one.
   */
  private void computeCaches()
  {
    // Walks the vector from index 0 to the next edit to be undone, counting the significant edits
    // before it plus that edit itself. Example: with edits A (significant), B (not significant)
    // and C (significant), and C next to undo, the count is 2 and the index is 3. With nothing to
    // undo, both stay 0.
    int countUndone = 0;
    int indexOfNextAdd = 0;
    UndoableEdit next = editToBeUndone();

    if (next != null)
    {
      int i = 0;
      int cnt = edits.size();

      while (i < cnt)
      {
        UndoableEdit e = edits.elementAt(i);
        // Identity match on the exact edit object, which is counted even if it is not significant.
        if (e == next)
        {
          countUndone++;
          indexOfNextAdd = i + 1;
          break;
        } else
        {
          if (e.isSignificant()) countUndone++;
          i++;
        }
      }
    }

    undoCountCache = countUndone;
    undoIndexCache = indexOfNextAdd;
  }

  @Override
  public void undo()
  {
    super.undo();
    refreshState();
  }

  /**
   * Each step refreshes state. If a step throws, the earlier steps stay applied and the exception
   * propagates. Zero or negative steps do nothing.
   */
  public void undo(int steps)
  throws CannotUndoException
  {
    for (int i = 0; i < steps; i++) {
      undo();
    }
  }

  private void setUndoName(String newValue)
  {
    if (!ObjectUtils.isEqual(newValue, undoName)) {
      String oldValue = undoName;
      undoName = newValue;
      firePropertyChangeEvent(UNDO_PRESENTATION_NAME_PROPERTY, oldValue, undoName);
    }
  }

  @Override
  public String getUndoPresentationName() {
    return undoName;
  }

  /**
   * Reads the undoable flag rather than canUndo(), so refreshState must update that flag before
   * calling this; without an undoable edit the plain label is used.
   */
  private String computeUndoName() {
    if (getCanUndo()) {
      UndoableEdit toBeUndone = editToBeUndone();
      if (toBeUndone != null) {
        return "Undo " + toBeUndone.getUndoPresentationName();
      }
    }
    return undoLabel;
  }

  private void setUndoable(boolean newValue)
  {
    if (newValue != undoable) {
      undoable = newValue;
      // The old value is the negation, since the event fires only when the value actually flipped.
      firePropertyChangeEvent(CAN_UNDO_PROPERTY, !undoable, undoable);
    }
  }

  public boolean getCanUndo() {
    return undoable;
  }

  /**
   * @return The number of edits than can be undone.
   */
  public int getUndoCount() {
    return cachedUndoCount();
  }

  public String getUndoDescription(int index)
  {
    // Indexes outside the cached undo count return null before the vector is read.
    if (index < 0 || index >= getUndoCount()) return null;

    // Index 0 is the next edit to be undone, and higher indexes step back through earlier elements
    // of the vector. Example: with an undo index of 3, index 1 reads element 1.
    int j = cachedUndoIndex() - 1;
    return edits.elementAt(j - index).getUndoPresentationName();
  }


  @Override
  public void redo() {
    super.redo();
    refreshState();
  }

  public void redo(int steps)
  throws CannotRedoException
  {
    for (int i = 0; i < steps; i++) {
      redo();
    }
  }

  private void setRedoName(String newValue)
  {
    if (!ObjectUtils.isEqual(newValue, redoName)) {
      String oldValue = redoName;
      redoName = newValue;
      firePropertyChangeEvent(REDO_PRESENTATION_NAME_PROPERTY, oldValue, redoName);
    }
  }

  @Override
  public String getRedoPresentationName() {
    return redoName;
  }

  /**
   * Mirrors computeUndoName and likewise depends on the redoable flag having been refreshed first.
   */
  private String computeRedoName() {
    if (getCanRedo()) {
      UndoableEdit toBeRedone = editToBeRedone();
      if (toBeRedone != null) {
        return "Redo " + toBeRedone.getRedoPresentationName();
      }
    }
    return redoLabel;
  }

  private void setRedoable(boolean newValue)
  {
    if (newValue != redoable) {
      redoable = newValue;
      firePropertyChangeEvent(CAN_REDO_PROPERTY, !redoable, redoable);
    }
  }

  public boolean getCanRedo() {
    return redoable;
  }

  /**
   * @return The number of edits than can be redone.
   */
  public int getRedoCount()
  {
    // Significant edits in the whole vector minus those that can be undone. Example: 5 significant
    // edits with 2 undoable give 3.
    return cachedRedoCount() - cachedUndoCount();
  }

  public String getRedoDescription(int index)
  {
    if (index < 0 || index >= getRedoCount()) return null;

    // The undo index is one past the next edit to undo, which is the first edit to redo, so index
    // 0 reads that edit directly.
    int j = cachedUndoIndex();
    return edits.elementAt(j + index).getRedoPresentationName();
  }

  /**
   * @return The number of significant edits in the queue.
   */
  private int cachedRedoCount()
  {
    // Counts every significant edit in the vector, not only those after the undo position;
    // getRedoCount subtracts the undo count to get the redoable part.
    if (redoCountCache == -1)
    {
      redoCountCache = countSignificantRedos();
    }
    return redoCountCache;
  }

  private int countSignificantRedos()
  {
    int cnt = 0;
    int i = 0;
    int end = edits.size();

    while (i < end)
    {
      UndoableEdit edit = edits.get(i);
      if (edit.isSignificant()) cnt++;
      i++;
    }

    return cnt;
  }

  //
  //  Property change events
  //

  private final void refreshState()
  {
    // Resetting all three caches makes the next getter recompute from the current vector. The flag
    // setters run before the name computations because computeUndoName and computeRedoName read
    // those flags.
    undoCountCache = -1;
    undoIndexCache = -1;
    redoCountCache = -1;
    setUndoable(canUndo());
    setUndoName(computeUndoName());
    setRedoable(canRedo());
    setRedoName(computeRedoName());
  }

  public void addPropertyChangeListener(PropertyChangeListener listener) {
    changeSupport.addPropertyChangeListener(listener);
  }

  public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
    changeSupport.addPropertyChangeListener(propertyName, listener);
  }

  public void removePropertyChangeListener(PropertyChangeListener listener) {
    changeSupport.removePropertyChangeListener(listener);
  }

  public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
    changeSupport.removePropertyChangeListener(propertyName, listener);
  }

  /**
   * Typed overloads forward to changeSupport; inside this class only the boolean and String forms
   * are called.
   */
  protected final void firePropertyChangeEvent(String name, Object oldValue, Object newValue) {
    changeSupport.firePropertyChange(name, oldValue, newValue);
  }

  protected final void firePropertyChangeEvent(String name, boolean oldValue, boolean newValue) {
    changeSupport.firePropertyChange(name, oldValue, newValue);
  }

  protected final void firePropertyChangeEvent(String name, int oldValue, int newValue) {
    changeSupport.firePropertyChange(name, oldValue, newValue);
  }

  protected final void firePropertyChangeEvent(String name, float oldValue, float newValue) {
    changeSupport.firePropertyChange(name, oldValue, newValue);
  }

  protected final void firePropertyChangeEvent(String name, double oldValue, double newValue) {
    changeSupport.firePropertyChange(name, oldValue, newValue);
  }

  protected final void firePropertyChangeEvent(String name, String oldValue, String newValue) {
    changeSupport.firePropertyChange(name, oldValue, newValue);
  }

}
