package com.dallator.edf.autocorrect.word;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.autocorrect.listener.AbstractTriggerListener;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.caret.Caret;
import com.dallator.util.ObserverList;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Holds trigger listeners in two groups. Non-consuming listeners always see an event, while
 * consuming listeners are offered it in order until one consumes it.
 */
public abstract class AbstractCorrector {

  private XMLEditorKit kit;
  private ObserverList consumingListeners;
  private ObserverList nonConsumingListeners;
  /**
   * The number of registered listeners whose enabled flag is currently true. It is kept up to date
   * through the property change listener.
   */
  private int enabledCount = 0;
  private TriggerEnabledListener enabledListener = null;

  public AbstractCorrector(XMLEditorKit kit) {
    this.kit = kit;
    this.consumingListeners = new ObserverList();
    this.nonConsumingListeners = new ObserverList();
    this.enabledListener = new TriggerEnabledListener();
  }

  /**
   * Sets the active state of the corrector. If the corrector is currently inactive, the listeners will not be notified
   * upon a trigger event.
   *
   * @param active new active state
   */
  public abstract void setActive(boolean active);

  /**
   * Returns <code>true</code> if the corrector is currently active.
   *
   * @return <code>true</code> if the corrector is active
   * @see #setActive(boolean)
   */
  public abstract boolean isActive();

  /**
   * Processes correction. This method takes the current state of the enclosing component to lookup the current text and
   * determine the context for correction (dependent upon the current pending action).
   */
  public abstract void correct();

  /**
   * Returns <code>true</code> if the current corrector has any listeners.
   *
   * @return <code>true</code> if current corrector has listeners
   */
  public boolean hasAnyListeners() {
    return !(consumingListeners.isEmpty() && nonConsumingListeners.isEmpty());
  }

  /**
   * Returns <code>true</code> if the current corrector has any enabled listeners.
   *
   * @return <code>true</code> if current corrector has enabled listeners
   */
  public boolean hasEnabledListeners() {
    return enabledCount > 0;
  }

  /**
   * Adds a trigger listener to the current corrector instance.
   *
   * @param listener listener to be added
   */
  public void addTriggerListener(AbstractTriggerListener listener) {
    // A listener is placed once, according to isConsuming() at add time. Removal checks the same
    // flag, so that flag must not change while the listener is registered.
    if (listener.isConsuming()) {
      consumingListeners.add(listener);
    } else {
      nonConsumingListeners.add(listener);
    }

    listener.addPropertyChangeListener("triggerListenerEnabled", enabledListener);
    if (listener.isEnabled()) {
      // The count is decremented only on successful removal, so removing an unknown listener
      // leaves it unchanged.
      enabledCount++;
    }
  }

  /**
   * Removes a trigger listener from the current corrector instance.
   *
   * @param listener listener to be removed
   */
  public void removeTriggerListener(AbstractTriggerListener listener) {
    boolean removed;
    if (listener.isConsuming()) {
      removed = consumingListeners.remove(listener);
    } else {
      removed = nonConsumingListeners.remove(listener);
    }
    if (removed) {
      listener.removePropertyChangeListener("triggerListenerEnabled", enabledListener);
      if (listener.isEnabled()) {
        enabledCount--;
      }
    }
  }

  /**
   * Dispatches the trigger event to all listeners registered with the current corrector. The enabled status of a
   * listener is checked before firing events to that listener.
   *
   * @param event event to be processed
   */
  protected void dispatchEvent(TriggerEvent event) {
    // This is a cheap early exit when every listener is disabled.
    if (!hasEnabledListeners()) {
      return;
    }
    int size = nonConsumingListeners.size();
    // An exception from one listener is printed and skipped so the others still run.
    for (int i = 0; i < size; i++) {
      try {
        AbstractTriggerListener listener = (AbstractTriggerListener) nonConsumingListeners.get(i);
        if (listener.isEnabled())
          listener.handleEvent(event);
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }
    size = consumingListeners.size();
    // Iteration stops at the first consuming listener that marks the event consumed.
    for (int i = 0; i < size && !event.isConsumed(); i++) {
      try {
        AbstractTriggerListener listener = (AbstractTriggerListener) consumingListeners.get(i);
        if (listener.isEnabled())
          listener.handleEvent(event);
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }
  }

  /**
   * Returns the enclosing <code>XMLEditorKit</code> instance.
   *
   * @return enclosing editor kit
   */
  protected XMLEditorKit getKit() {
    return kit;
  }

  /**
   * Returns the caret associated with the current editor kit.
   *
   * @return caret associated with the enclosing kit
   */
  protected Caret getCaret() {
    return kit.getCaret();
  }

  /**
   * Returns an accessor for the view model contained in the enclosing editor kit. Equivalent to
   * <code>getKit().getComponent().getViewCharSequence()</code>.
   *
   * @return enclosing text view model
   */
  protected ViewCharSequence getView() {
    return kit.getComponent().getViewCharSequence();
  }

  /**
   * Returns an accessor for the view model contained in the enclosing editor kit, bounded by a block range defined
   * through the passed boundary point. The call <code>viewFor(point)</code> is equivalent to
   * <code>viewFor(new BlockRange(point, getKit()))</code>.
   */
  protected ViewCharSequence viewFor(BoundaryPoint point) {
    return viewFor(new BlockRange(point, kit));
  }

  /**
   * Returns an accessor for the view model contained in the enclosing editor kit, bounded by the given block range.
   *
   * @param block range to delimit the returned view
   * @return view defined by the passed range
   */
  protected ViewCharSequence viewFor(BlockRange block) {
    return getView().viewForRange(block);
  }

  protected ObserverList getConsumingListeners() {
    return this.consumingListeners;
  }

  protected ObserverList getNonConsumingListeners() {
    return this.nonConsumingListeners;
  }

  private class TriggerEnabledListener implements PropertyChangeListener {
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
      // The new value must be a non-null Boolean, otherwise unboxing throws.
      boolean newValue = (Boolean) evt.getNewValue();
      if (newValue) {
        enabledCount++;
      } else {
        enabledCount--;
        assert (enabledCount > -1);
      }
    }
  }

}
