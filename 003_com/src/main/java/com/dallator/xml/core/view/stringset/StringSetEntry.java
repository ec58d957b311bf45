/*
 * Represents one value of a named string, tied to the box whose string-set declared it, and always
 * reports itself as a range end. When it is added, it reads its box's string-set again (also when
 * the view root is added). It moves its page definition if the scope has users. When needed, it
 * notifies its container and releases the box for relayout. When the node changes to its own node,
 * it rebinds the definition and releases the sibling boxes. Both propagation steps happen only
 * while shouldPropagate holds.
 */
package com.dallator.xml.core.view.stringset;

import com.dallator.util.TextUtils;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.page.PageBox;
import com.dallator.xml.core.view.scope.BoxReleaser;
import com.dallator.xml.core.view.scope.HandlerRegistry;
import com.dallator.xml.core.view.scope.Scope;
import com.dallator.xml.core.view.scope.ValueRange;

import java.util.List;
import java.util.Map;

/**
 *Represents a value item of String values for a specific String Set name.
 *
 *
 * @see StringSetValue
 */
public class StringSetEntry extends ValueRange<String> {

  final static public String EMPTY_VALUE = "";

  StringSetEntry(LayoutBox node, String value) {
    super(node, EMPTY_VALUE);
    // Only a non-empty value replaces the EMPTY_VALUE handed to the super constructor as the
    // initial value.
    if (TextUtils.isNotEmpty((CharSequence) value)) {
      this.initialValue = value;
    }
  }


  @Override
  protected void onNodeChanged(LayoutBox newNode) {
    super.onNodeChanged(newNode);
    if (newNode == getNode()) {
      // The definition is rebound to the page area of the node only when a container exists and
      // the entry is not already in its own definition.
      if (container != null && !isInOwnDefinition()) {
        setDefinition(getNode().getPageArea(), true);
      }
      if (shouldPropagate()) {
        List list = newNode.getSiblingBoxes();
        if (list != null && list.size() > 0) {
          for (int i = 0; i < list.size(); i++) {
            BoxReleaser.release((LayoutBox) list.get(i));
          }
        }
      }
    }
  }

  @Override
  protected void onAdd(LayoutBox addedNode) {
    boolean changed = false;
    boolean valueChanged = false;
    boolean definitionChanged = false;
    PageBox pageBox;
    if (container != null) {
      Scope scope = container.getSource();
      // The page definition is moved only when the scope has users.
      if (scope != null && !scope.hasNoUsers()) {
        pageBox = addedNode.getPageArea();
        if (!isDefinedBy(pageBox)) {
          definitionChanged = true;
          setDefinition(pageBox, false);
        }
      }
    }
    LayoutBox declaringBox = getNode();
    // The value is read again both when the declaring box itself is added and when a view root is
    // added. Any other added node leaves changed false.
    if (addedNode == declaringBox) {
      changed = applyNamedString(declaringBox);
      valueChanged = isChanged();
    } else {
      if (addedNode.isViewRoot()) {
        changed = applyNamedString(declaringBox);
        valueChanged = isChanged();
      }
    }
    if (shouldPropagate()) {
      if (container != null) {
        // The container is told about a moved definition or a changed value. The declaring box is
        // released only for a real value change.
        if (definitionChanged || (changed && valueChanged)) {
          container.notifyChange(this, true);
        }
      }

      if (changed && valueChanged) {
        BoxReleaser.release(declaringBox);
      }
    }
  }

  @Override
  final public boolean isRangeEnd() {
    return true;
  }

  @Override
  public boolean matches() {
    return true;
  }


  private void assignValue(String newValue, boolean become) {
    // The old initial value becomes the current one before the new value is stored.
    // applyNamedString passes false, so no notification is sent from here.
    currentValue = initialValue;
    initialValue = newValue;
    if (become) {
      notifyChange((ValueRange) null, true);
    }
  }


  @Override
  public void update() {
  }

  private boolean applyNamedString(LayoutBox box) {
    if (container != null) {
      HandlerRegistry layoutData = box.getLayoutData();
      layoutData.removeHandler(StringSetManager.NAMED_STRING_KEY);
      StringSetInfo stringsHandler = (StringSetInfo) layoutData.getDefaultHandler(StringSetManager.NAMED_STRING_KEY);
      Map map = stringsHandler.getValueMap();
      if (map != null) {
        // The value is looked up under the scope's own name. For example, with scope "chapter",
        // map {chapter: "Intro"} and a current value of "", it assigns "Intro" and returns true. A
        // missing or equal value returns false.
        String newValue = (String) map.get(container.getSource().getName());
        if (newValue != null && !newValue.equals(getValue())) {
          assignValue(newValue, false);
          return true;
        }
      }
    }
    return false;
  }


  private boolean shouldPropagate() {
    // Propagation is allowed when there is no root scope or its ranges are valid. Otherwise it
    // depends on the parent scope's ranges, and is refused when there is no parent.
    Scope scope = getRootScope();
    if (scope != null && !scope.getRanges().isValid()) {
      scope = scope.getParent();
      if (scope != null) {
        return scope.getRanges().isValid();
      } else {
        return false;
      }
    } else {
      return true;
    }
  }

  @Override
  public String toString() {
    return super.toString() + "\tvalue: " + getValue();
  }

}
