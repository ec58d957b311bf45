/*
 * Editor action that applies a formatting operation to the elements held in a selection list
 * model. It is enabled only while that list is non-empty, and a list listener keeps this current
 * as elements are added, removed or changed. When built with a format factory and format set, it
 * adds an element requirement with a range filter. Otherwise it listens to the value format and
 * marks itself selected when the value and alternate formats are equal. Clicking sets the value
 * format's text from the command text and then executes the operation.
 */
package com.dallator.edf.action;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.editop.FormatRangeFilter;
import com.dallator.edf.editop.FormattingOperation;
import com.dallator.edf.editop.SelectionListModel;
import com.dallator.edf.format.EmptyEvent;
import com.dallator.edf.format.FormatFactory;
import com.dallator.edf.format.FormatSet;
import com.dallator.edf.format.FormatValue;
import com.dallator.edf.format.FormatVisitor;

import java.awt.event.ActionEvent;
import java.util.Set;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class ListBackedAction extends EditorAction {
  private FormattingOperation editOperation;
  private FormatValue valueFormat;
  private FormatValue alternateFormat;
  private FormatListener formatListener;
  private ElementListRequirement elementRequirement;
  private boolean useFormat;
  private SelectionListModel elementList;
  private ElementListListener elementListListener;
  boolean enabledFlag = true;
  private Set elementSet;
  private Set secondaryElementSet;

  /**
   * The edit operation must be non-null, because its selection is set to the element list here.
   */
  public ListBackedAction(String id, boolean initializing, XMLEditorKit editorKit, String name, FormatValue format, FormatValue alternate, boolean useFormat, FormattingOperation editOperation, SelectionListModel elementList) {
    super(id, initializing, editorKit, name, 39);
    valueFormat = format;
    alternateFormat = alternate;
    this.useFormat = useFormat;
    this.editOperation = editOperation;
    this.elementList = elementList;
    editOperation.setSelection(elementList);
  }

  /**
   * Adds an element requirement whose handler filters by the given factory and format set. With
   * this requirement present, the format listener is never registered and refreshFormat leaves the
   * selected state alone.
   */
  public ListBackedAction(String id, boolean initializing, XMLEditorKit editorKit, String name, FormatValue format, FormatValue alternate, boolean useFormat, FormattingOperation editOperation, SelectionListModel elementList, FormatFactory formatFactory, FormatSet elementFormatSet) {
    super(id, initializing, editorKit, name, 39);
    valueFormat = format;
    alternateFormat = alternate;
    this.useFormat = useFormat;
    this.editOperation = editOperation;
    this.elementList = elementList;
    editOperation.setSelection(elementList);
    elementRequirement = new ElementListRequirement();
    elementRequirement.setElementHandler(new FormatRangeFilter(formatFactory, elementFormatSet));
    addRequirement(elementRequirement);
  }

  public void setElementListUnsupported(SelectionListModel o) {
    throw new RuntimeException("Method not implemented");
  }

  public SelectionListModel getElementList() {
    return elementList;
  }

  @Override
  protected void beginUpdate() {
    super.beginUpdate();
    editOperation.setEditorKit(getEditorKit2());
    // The operation holds the kit and value format only for the span of an update and loses both
    // in endUpdate.
    editOperation.setFormat(getValueFormat());
    if (elementRequirement != null)
      elementRequirement.setElementList(elementList);
  }

  @Override
  protected void endUpdate() {
    editOperation.setEditorKit((XMLEditorKit)null);
    editOperation.setFormat((FormatValue)null);
    if (elementRequirement != null)
      elementRequirement.setElementList(null);
    super.endUpdate();
  }

  @Override
  protected void onAttach() {
    super.onAttach();
    try {
      // Listener registration mirrors onDetach, which removes the listeners in the reverse order.
      if (elementRequirement == null && valueFormat != null) {
        formatListener = new FormatListener();
        valueFormat.addFormatListener(formatListener);
      }
      if (elementList != null) {
        elementListListener = new ElementListListener();
        elementList.addListDataListener(elementListListener);
      }
      // State is recomputed at once, so the action reflects the current format and list rather
      // than waiting for the next change.
      refreshFormat();
      enabledFlag = hasElements();
      setEnabled(shouldBeEnabled());
    } catch(Throwable t) {
      getEditorKit2().getLog().throwable(t);
    }
  }

  @Override
  protected void onDetach() {
    try {
      if (elementList != null) {
        elementList.removeListDataListener(elementListListener);
        elementListListener = null;
      }
      if (elementRequirement == null && valueFormat != null) {
        valueFormat.removeFormatListener(formatListener);
        formatListener = null;
      }
      refreshFormat();
      enabledFlag = hasElements();
      setEnabled(shouldBeEnabled());
    } catch (Throwable t) {
      getEditorKit2().getLog().throwable(t);
    }
    super.onDetach();
  }

  @Override
  protected void handleAction(ActionEvent event) {
    XMLEditorKit kit = getEditorKit2();
    // Without an editor kit nothing happens; exceptions from setting the text or executing the
    // operation are logged rather than thrown.
    if (kit != null) {
      try {
        if (valueFormat != null)
          valueFormat.setValueText(getCommandText(event));
        editOperation.execute();
      } catch (Exception t) {
        kit.getLog().throwable(t);
      }
    }
  }

  public FormattingOperation getEditOperation() {
    return editOperation;
  }

  public FormatValue getValueFormat() {
    return valueFormat;
  }

  public FormatValue getAlternateFormat() {
    return alternateFormat;
  }

  public boolean isUseFormat() {
    return useFormat;
  }

  protected String getCommandText(ActionEvent event) {
    // Command text is chosen in this order: with useFormat and both formats set, the default text
    // or the alternate format's text; else the fallback text; else the event's action command;
    // else "[Default]". For example, useFormat false, no fallback text and command "x" give "x".
    if (useFormat && valueFormat != null && alternateFormat != null) {
      if (isDefaultText()) {
        return getDefaultText();
      } else
        return alternateFormat.getValueText();
    }

    String fallbackText = getFallbackText();
    if (fallbackText != null)
      return fallbackText;

    if (event != null) {
      String commandText = event.getActionCommand();
      if (commandText != null)
        return commandText;
    }

    return "[Default]";
  }

  protected String getDefaultText() {
    return "[Default]";
  }

  public void setElementSet(Set s) {
    elementSet = s;
  }

  public Set getElementSet() {
    return elementSet;
  }

  public void setSecondaryElementSet(Set s) {
    secondaryElementSet = s;
  }

  public Set getSecondaryElementSet() {
    return secondaryElementSet;
  }

  protected boolean isSameFormat() {
    // Relies on FormatValue.equals, so selection follows however that class defines equality.
    return valueFormat != null && alternateFormat != null && valueFormat.equals(alternateFormat);
  }

  protected String getValueFormatName() {
    if (valueFormat != null)
      return valueFormat.getValueText();
    return "";
  }

  void refreshFormat() {
    // With an element requirement the selected state is left unchanged; the description is set in
    // every case, to the value format's text or to an empty string without one.
    if (elementRequirement == null)
      setSelected(isSameFormat());
    setShortDescription(getValueFormatName());
  }

  @Override
  protected boolean shouldBeEnabled() {
    return enabledFlag && super.shouldBeEnabled();
  }

  boolean hasElements() {
    return elementList != null && elementList.getSize() > 0;
  }

  class FormatListener implements FormatVisitor {
    @Override
    public void visit(EmptyEvent event) {
      refreshFormat();
    }
  }

  final class ElementListListener implements ListDataListener {
    @Override
    public void contentsChanged(ListDataEvent event) {
      refreshEnabledState();
    }

    @Override
    public void intervalAdded(ListDataEvent event) {
      refreshEnabledState();
    }

    @Override
    public void intervalRemoved(ListDataEvent event) {
      refreshEnabledState();
    }

    /**
     * Each list change recomputes enablement from the list size, so removing the last element
     * disables the action.
     */
    private final void refreshEnabledState() {
      enabledFlag = hasElements();
      setEnabled(shouldBeEnabled());
    }

  }

}
