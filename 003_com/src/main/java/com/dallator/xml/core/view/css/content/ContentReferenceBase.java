/*
 * Links anchor boxes to the generated-content boxes that point at them. It listens to two mapped
 * box groups and turns their add and remove events into calls on subclass hooks. Events from the
 * anchor group go to applyReferences, and events from the content resolver go to
 * applyInverseReferences. attach must run before events arrive, because the listeners read both
 * groups. detach unregisters both listeners and clears the fields, and it can be called again
 * because each group is checked for null first.
 */
package com.dallator.xml.core.view.css.content;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.w3c.dom.css.CSSValue;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.boxgroup.AnchorBoxGroup;
import com.dallator.xml.core.view.css.boxgroup.MappedBoxGroup;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public abstract class ContentReferenceBase {

  protected ContentValueResolver contentHandler = null;

  protected AnchorBoxGroup boxGroup = null;

  /**
   * Listener for the anchor group; the flag true routes its events to applyReferences.
   */
  private MappedBoxGroup.MappedBoxGroupListener scopeListener = new ScopeListener(true);

  /**
   * Listener for the content resolver; its events go to applyInverseReferences.
   */
  private MappedBoxGroup.MappedBoxGroupListener inverseScopeListener = new ScopeListener(false);


  private class ScopeListener implements MappedBoxGroup.MappedBoxGroupListener {

    private boolean forCounters = false;


    public ScopeListener(boolean forCounters) {
      this.forCounters = forCounters;
    }


    @Override
    public void onGroupEvent(MappedBoxGroup.MappedBoxGroupEvent event) {
      MappedBoxGroup sourceGroup = event.getSource();

      // Each listener acts only on events whose source is the group it was added to and ignores
      // events from any other group.
      if (forCounters ? boxGroup.equals(sourceGroup) : contentHandler.equals(sourceGroup)) {
        BlockBox box = event.getBox();
        Object[] keys = event.getKeys();
        boolean isAdded = event.isAdded();

        if (forCounters) {
          applyReferences(box, keys, isAdded);
        } else {
          applyInverseReferences(box, keys, isAdded);
        }
      }
    }
  }

  public void attach(AnchorBoxGroup targetProperty, ContentValueResolver contentProperty) {
    boxGroup = targetProperty;
    boxGroup.addEventListener(scopeListener);

    contentHandler = contentProperty;
    contentHandler.addEventListener(inverseScopeListener);
  }


  public void detach() {
    if (boxGroup != null) {
      boxGroup.removeEventListener(scopeListener);
      boxGroup = null;
    }

    if (contentHandler != null) {
      contentHandler.removeEventListener(inverseScopeListener);
      contentHandler = null;
    }
  }


  protected abstract void applyReferences(BlockBox theBox, Object[] theKeys, boolean theAdded);


  protected abstract void applyInverseReferences(BlockBox theBox, Object[] theKeys, boolean theAdded);


  /**
   * Merges the boxes of every key into one ordered set, dropping duplicates and keys with no
   * boxes; for keys a and b mapping to {X, Y} and {Y}, the result is {X, Y}. Returns null rather
   * than an empty set when nothing matched.
   */
  protected Set<BlockBox> collectBoxes(Object[] keys) {
    // Fetch all boxes to be set
    Set<BlockBox> collected = new LinkedHashSet<BlockBox>();

    for (int i = 0; i < keys.length; i++) {
      Collection setBoxes = contentHandler.getBoxes(keys[i]);

      if (setBoxes != null && !setBoxes.isEmpty()) {
        collected.addAll(setBoxes);
      }
    }

    return collected.isEmpty() ? null : collected;
  }


  protected String[] contentStrings(BlockBox curr) {
    // The content property is declared on the nearest non-anonymous box, not on the generated box
    // itself.
    BlockBox nonAnonymousParent = curr.getNonAnonymousBox();
    CSSValueImpl contentDecl = nonAnonymousParent.getCSSValue(CssProperty.CONTENT);

    // Gives one entry per content value, in declaration order; any other value type yields null.
    if (contentDecl.getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE) {
      return new String[]{contentString(contentDecl, nonAnonymousParent)};
    }

    if (contentDecl.getCssValueType() == CSSValue.CSS_VALUE_LIST) {
      int length = contentDecl.getLength();
      String[] functions = new String[length];

      for (int i = 0; i < length; i++) {
        functions[i] = contentString((CSSValueImpl) contentDecl.item(i), nonAnonymousParent);
      }

      return functions;
    }

    return null;
  }


  protected String contentString(CSSValueImpl value, BlockBox curr) {
    // Only function values whose name the subclass accepts give a result, taken from the second
    // parameter; other values give null entries, which callers skip.
    if (value.getPrimitiveType() == 32767 && isTargetProperty(value.getStringValue())) {
      return ContentUtils.stringValueOf(value.getParameter(1));
    }

    return null;
  }


  protected abstract boolean isTargetProperty(String propertyName);

}
