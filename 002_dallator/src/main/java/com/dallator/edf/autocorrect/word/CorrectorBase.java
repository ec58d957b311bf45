package com.dallator.edf.autocorrect.word;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.caret.Caret;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A base for correctors that find words through WordLookup and trigger on an action command
 * starting with a non-letter, non-digit character.
 */
public abstract class CorrectorBase {

  private XMLEditorKit kit;
  private Caret caret;
  private WordLookup lookup;


  /**
   * Creates a new corrector instance for the given input kit.
   *
   * @param kit associated editor kit
   */
  public CorrectorBase(XMLEditorKit kit) {
    this.kit = kit;
    // The caret is captured once here. getCaret() returns this same instance even if the kit later
    // changes its caret.
    this.caret = kit.getCaret();
    this.lookup = new WordLookup(kit);
  }

  public abstract void setActive(boolean activeState);

  /**
   * Returns <code>true</code> if the corrector is currently active.
   *
   * @return <code>true</code> if the corrector is active
   * @see #setActive(boolean)
   */
  public abstract boolean isActive();

  /**
   * Processes automatic correction. This method takes the current state of the enclosing component to lookup the
   * current text and determine the context for correction (dependent upon the current pending action).
   */
  abstract void correct();

  abstract boolean hasListeners();

  /**
   * Returns the enclosing <code>XMLEditorKit</code> instance.
   *
   * @return enclosing editor kit
   */
  XMLEditorKit getKit() {
    return kit;
  }

  /**
   * Returns the caret associated with the current editor kit.
   */
  Caret getCaret() {
    return caret;
  }

  /**
   * Returns an accessor for the view model contained in the enclosing editor kit. Equivalent to
   * <code>getKit().getComponent().getViewCharSequence()</code>.
   */
  ViewCharSequence getView() {
    return kit.getComponent().getViewCharSequence();
  }

  /**
   * Returns an accessor for the view model contained in the enclosing editor kit, bounded by a block range defined
   * through the passed boundary point. The call <code>viewFor(point)</code> is equivalent to
   * <code>viewFor(new BlockRange(point, getKit()))</code>.
   */
  ViewCharSequence viewFor(BoundaryPoint point) {
    return viewFor(new BlockRange(point, kit));
  }

  /**
   * Returns an accessor for the view model contained in the enclosing editor kit, bounded by the given block range.
   *
   * @param block range to delimit the returned view
   * @return view defined by the passed range
   */
  ViewCharSequence viewFor(BlockRange block) {
    return getView().viewForRange(block);
  }

  /**
   * Returns an enclosed word lookup instance associated with the enclosing correction instance.
   *
   * @return enclosed word lookup
   */
  WordLookup getLookup() {
    return lookup;
  }

  /**
   * Action listener class enabling a corrector instance to remain notified about keyboard actions.
   */
  class CommandListener implements ActionListener {
    /**
     * Activates automatic correction upon an action.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
      if (hasListeners()) {
        String cmd = e.getActionCommand();
        // An empty command never triggers. Only the first character is tested.
        if (cmd.length() > 0 && !Character.isLetterOrDigit(cmd.charAt(0))) {
          correct();
        }
      }
    }
  }

}
