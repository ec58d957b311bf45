package com.dallator.edf;
import com.dallator.edf.action.BooleanPropertyAction;
import com.dallator.edf.action.DefaultXMLAction;
import com.dallator.edf.action.ElementEditabilityRequirement;
import com.dallator.edf.action.FloatPropertyAction;
import com.dallator.edf.action.FormatIterationAction;
import com.dallator.edf.action.FormattingAction;
import com.dallator.edf.action.IntegerPropertyAction;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.editop.Deletion;
import com.dallator.edf.editop.ElementFormattingOperation;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.editop.GenericFormatting;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatIterator;
import com.dallator.edf.format.FormatRule;
import com.dallator.edf.format.FormatRuleCleanup;
import com.dallator.edf.format.FormatRuleList;
import com.dallator.edf.inline.InlineContextAdjuster;
import com.dallator.edf.inline.InlineToolkit;
import com.dallator.util.beans.BeanObject;
import com.dallator.util.swing.SwingToolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

public class XMLEditorKit extends BeanObject {

  public static class SelectAction extends DefaultXMLAction {

    public SelectAction(String name, boolean enabled, XMLEditorKit editorKit, String propertyName) {
      super(name, enabled, editorKit, propertyName, 35);
    }

  }

  public static class SetPageIndexFirstAction extends IntegerPropertyAction {

    public SetPageIndexFirstAction(String name, boolean enabled, XMLEditorKit editorKit, String propertyName) {
      // The pageIndex default of -1 is the same value that adjustNewValueFromProperty returns when
      // there are no pages.
      super(name, enabled, editorKit, propertyName, 3, "pageIndex", -1);
      setNewValueType(1);
      // The new value is read from pageCount and passed through adjustNewValueFromProperty. A
      // pageCount of 7 gives index 0, and a pageCount of 0 gives -1.
      setNewValuePropertyName("pageCount");
      setStrictEnabledState(true);
    }

    // no pages means no valid index, otherwise jump to the first page
    protected int adjustNewValueFromProperty(int newValue) {
      if (newValue == 0) {
        return -1;
      }
      else {
        return 0;
      }
    }

  }

  public static class SetPageIndexAction extends IntegerPropertyAction {

    public SetPageIndexAction(String name, boolean enabled, XMLEditorKit editorKit, String propertyName, int propertyValue) {
      super(name, enabled, editorKit, propertyName, 3, "pageIndex", -1);
      setNewValueConstant(propertyValue);
    }

  }

  public static class PageIndexAction extends IntegerPropertyAction {

    public PageIndexAction(String name, boolean enabled, XMLEditorKit editorKit, String propertyName) {
      super(name, enabled, editorKit, propertyName, 3, "pageIndex", -1);
      setNewValueType(3);
      setStringStateEnabled(true);
      // The displayed index is offset by 1 and followed by " / " and pageCount. Index 0 of 5 pages
      // reads as "1 / 5", and the -1 default reads as "0 / ...".
      setStringStateOffset(1);
      setStringStateSuffixType(3);
      setStringStateSuffixConstant(" / ");
      setStringStateSuffixPropertyName("pageCount");
    }

  }

  public static class SetPageModeAction extends IntegerPropertyAction {

    public SetPageModeAction(String name, XMLEditorKit editorKit, String propertyName, int propertyValue) {
      super(name, true, editorKit, propertyName, 3, "pageMode", 0);
      setNewValueConstant(propertyValue);
    }

  }

  public static class PageModeAction extends IntegerPropertyAction {

    public PageModeAction(String name, XMLEditorKit editorKit, String propertyName) {
      super(name, true, editorKit, propertyName, 3, "pageMode", 0);
      setNewValueType(3);
      setStringStateEnabled(true);
    }

  }

  public static class DecreaseTextSizeAction extends FloatPropertyAction {

    public DecreaseTextSizeAction(String name, XMLEditorKit editorKit, String propertyName) {
      super(name, true, editorKit, propertyName, 3, "textSize", 1f);
      setNewValueType(2);
      setStrictEnabledState(true);
    }

    public void setPropertyValue(float newValue) {
      JXMLComponent component = getComponent();
      if (component != null) {
        // The text size is applied through the component, not stored as a plain property, and only
        // while the action is bound to a component.
        component.setTextSizeContextSensitive(newValue);
      }
    }

    /**
     * The previous size comes from the component's own sequence of text sizes, not from the
     * current value minus a fixed step.
     */
    protected float getNewValueFromIterator() {
      return getComponent().getPreviousTextSize();
    }

  }

  public static class IncreaseTextSizeAction extends FloatPropertyAction {

    public IncreaseTextSizeAction(String name, XMLEditorKit editorKit, String propertyName) {
      super(name, true, editorKit, propertyName, 3, "textSize", 1f);
      setNewValueType(2);
      setStrictEnabledState(true);
    }

    public void setPropertyValue(float newValue) {
      JXMLComponent component = getComponent();
      if (component != null) {
        component.setTextSizeContextSensitive(newValue);
      }
    }

    /**
     * The next size comes from the component's own sequence of text sizes, not from the current
     * value plus a fixed step.
     */
    protected float getNewValueFromIterator() {
      return getComponent().getNextTextSize();
    }

  }

  public static class SetTextSizeAction extends FloatPropertyAction {

    public SetTextSizeAction(String name, XMLEditorKit editorKit, String propertyName, float propertyValue) {
      super(name, true, editorKit, propertyName, 3, "textSize", 1f);
      setNewValueConstant(propertyValue);
    }

    public void setPropertyValue(float newValue) {
      JXMLComponent component = getComponent();
      if (component != null) {
        component.setTextSizeContextSensitive(newValue);
      }
    }

  }

  public static class TextSizeAction extends FloatPropertyAction {

    public TextSizeAction(String name, boolean enabled, XMLEditorKit editorKit, String propertyName) {
      super(name, true, editorKit, propertyName, 3, "textSize", 1f);
      setNewValueType(3);
      setStringStateEnabled(true);
      // Shown as a rounded percentage with base 100, so a text size of 1.25 reads as "125%".
      setStringStateBase(100f);
      setStringStateRoundValue(true);
      setStringStateSuffixType(1);
      setStringStateSuffixConstant("%");
    }

    public void setPropertyValue(float newValue) {
      JXMLComponent component = getComponent();
      if (component != null) {
        component.setTextSizeContextSensitive(newValue);
      }
    }

  }

  public static class SetZoomModeAction extends IntegerPropertyAction {

    public SetZoomModeAction(String name, XMLEditorKit editorKit, String propertyName, int propertyValue) {
      super(name, true, editorKit, propertyName, 3, "zoomMode", 0);
      setNewValueConstant(propertyValue);
    }

  }

  public static class ZoomModeAction extends IntegerPropertyAction {

    public ZoomModeAction(String name, XMLEditorKit editorKit, String propertyName) {
      super(name, true, editorKit, propertyName, 3, "zoomMode", 0);
      setNewValueType(3);
      setStringStateEnabled(true);
    }

  }

  public static class DecreaseZoomAction extends FloatPropertyAction {

    public DecreaseZoomAction(String name, XMLEditorKit editorKit, String propertyName) {
      super(name, true, editorKit, propertyName, 3, "zoom", 1f);
      setNewValueType(2);
      setStrictEnabledState(true);
    }

    public void setPropertyValue(float newValue) {
      JXMLComponent component = getComponent();
      if (component != null) {
        component.setZoomContextSensitive(newValue);
        // The zoom mode is derived from the zoom, so it must be set after the new zoom. Stepping
        // therefore switches the mode to match the stepped value. SetZoomAction and ZoomAction set
        // only the zoom and leave the mode as it is.
        component.setZoomModeByZoom();
      }
    }

    /**
     * The previous zoom is taken from the component's sequence of zoom levels.
     */
    protected float getNewValueFromIterator() {
      return getComponent().getPreviousZoom();
    }

  }

  public static class IncreaseZoomAction extends FloatPropertyAction {

    public IncreaseZoomAction(String name, XMLEditorKit editorKit, String propertyName) {
      super(name, true, editorKit, propertyName, 3, "zoom", 1f);
      setNewValueType(2);
      setStrictEnabledState(true);
    }

    public void setPropertyValue(float newValue) {
      JXMLComponent component = getComponent();
      if (component != null) {
        component.setZoomContextSensitive(newValue);
        component.setZoomModeByZoom();
      }
    }

    /**
     * The next zoom is taken from the component's sequence of zoom levels.
     */
    protected float getNewValueFromIterator() {
      return getComponent().getNextZoom();
    }

  }

  public static class SetZoomAction extends FloatPropertyAction {

    public SetZoomAction(String name, XMLEditorKit editorKit, String propertyName, float propertyValue) {
      super(name, true, editorKit, propertyName, 3, "zoom", 1f);
      setNewValueConstant(propertyValue);
    }

    public void setPropertyValue(float newValue) {
      JXMLComponent component = getComponent();
      if (component != null) {
        component.setZoomContextSensitive(newValue);
      }
    }

  }

  public static class ZoomAction extends FloatPropertyAction {

    public ZoomAction(String name, boolean enabled, XMLEditorKit editorKit, String propertyName) {
      super(name, true, editorKit, propertyName, 3, "zoom", 1f);
      setNewValueType(3);
      setStringStateEnabled(true);
      // Shown as a rounded percentage with base 100, so a zoom of 0.5 reads as "50%".
      setStringStateBase(100f);
      setStringStateRoundValue(true);
      setStringStateSuffixType(1);
      setStringStateSuffixConstant("%");
    }

    public void setPropertyValue(float newValue) {
      JXMLComponent component = getComponent();
      if (component != null) {
        component.setZoomContextSensitive(newValue);
      }
    }

  }

  public static class ToggleFractionalMetricsAction extends BooleanPropertyAction {

    public ToggleFractionalMetricsAction(String name, XMLEditorKit editorKit, String propertyName) {
      super(name, true, editorKit, propertyName, 3, "fractionalMetrics", false);
    }

  }

  public static class ToggleImageAntialiasingAction extends BooleanPropertyAction {

    public ToggleImageAntialiasingAction(String name, XMLEditorKit editorKit, String propertyName) {
      super(name, true, editorKit, propertyName, 3, "imageAntialiasing", true);
    }

  }

  public static class ToggleTextAntialiasingAction extends BooleanPropertyAction {

    public ToggleTextAntialiasingAction(String name, XMLEditorKit editorKit, String propertyName) {
      super(name, true, editorKit, propertyName, 3, "textAntialiasing", true);
    }

  }

  public static class ToggleGraphicAntialiasingAction extends BooleanPropertyAction {

    public ToggleGraphicAntialiasingAction(String name, XMLEditorKit editorKit, String propertyName) {
      super(name, true, editorKit, propertyName, 3, "graphicAntialiasing", true);
    }

  }

  public static class PasteAction extends DefaultXMLAction {

    public PasteAction(String name, XMLEditorKit editorKit, String propertyName) {
      super(name, true, editorKit, propertyName, 39);

      setAccelerator(SwingToolkit.getKeyStroke(KeyEvent.VK_V, true, false, false));
    }

    protected void actionPerformedImpl(ActionEvent e) {
      JXMLComponent component = getComponent();
      if (component != null) {
        // The paste goes through the component. An action with no component bound does nothing.
        component.paste();
      }
    }

  }

  public static class CopyAction extends DefaultXMLAction {

    public CopyAction(String name, XMLEditorKit editorKit, String propertyName) {
      super(name, true, editorKit, propertyName, 19);

      setAccelerator(SwingToolkit.getKeyStroke(KeyEvent.VK_C, true, false, false));
    }

    protected void actionPerformedImpl(ActionEvent e) {
      JXMLComponent component = getComponent();
      if (component != null) {
        component.copy();
      }
    }

  }

  public static class CutAction extends DefaultXMLAction {

    public CutAction(String name, XMLEditorKit editorKit, String propertyName) {
      super(name, true, editorKit, propertyName, 23);

      setAccelerator(SwingToolkit.getKeyStroke(KeyEvent.VK_X, true, false, false));
    }

    protected void actionPerformedImpl(ActionEvent e) {
      JXMLComponent component = getComponent();
      if (component != null) {
        component.cut();
      }
    }

  }

  public static class BlockLevelFormatIterationAction extends FormatIterationAction {

    public BlockLevelFormatIterationAction(String name, boolean enabled, XMLEditorKit editorKit, String propertyName, Format iterationFormat, FormatIterator iterationIterator) {
      // Each action gets its own GenericFormatting. Block-level and inline-level actions differ
      // only in the element list taken from the editor kit.
      super(name, enabled, editorKit, propertyName, iterationFormat, iterationIterator, new GenericFormatting(), editorKit.getBlockLevelElements());
    }

  }

  public static class BlockLevelFormattingAction extends FormattingAction {

    public BlockLevelFormattingAction(String name, boolean enabled, XMLEditorKit editorKit, String propertyName, Format initialFormat, Format setToFormat, boolean toggle) {
      super(name, enabled, editorKit, propertyName, initialFormat, setToFormat, toggle, new GenericFormatting(), editorKit.getBlockLevelElements());
    }

  }

  public static class ClearFormattingAction extends DefaultXMLAction {

    public ClearFormattingAction(String name, boolean enabled, XMLEditorKit editorKit, String propertyName) {
      super(name, enabled, editorKit, propertyName, 39);
    }

    protected void actionPerformedImpl(ActionEvent e) {
      FormatRuleList ruleList = createFormatRuleList();
      // createFormatRuleList is protected and can be overridden. A null list means the action does
      // nothing: no cleanup runs and no inline formats are reset.
      if (ruleList != null) {
        InlineToolkit inlineToolkit = getInlineToolkit();
        FormatRuleCleanup cleanup = new FormatRuleCleanup(getEditorKit());
        // The cleanup is recorded through the change toolkit under this presentation name.
        cleanup.setPresentationName("Clear Formatting");
        cleanup.setFormatRuleList(ruleList);
        cleanup.setElementList(getAdjustedInlineLevelElements());
        cleanup.setRecorderByChangeToolkit();
        cleanup.perform();
        // The inline formats are reset only after the cleanup has run. The toolkit was read before
        // the cleanup, and its formats supplied the inline rules, so resetting earlier would leave
        // those rules with nothing to match.
        inlineToolkit.resetInlineFormats();
      }
    }

    protected FormatRuleList createFormatRuleList() {
      FormatRuleList ruleList = new FormatRuleList();
      ruleList.setDefaultMode(2);
      // The style attribute rule is added to the list as a whole, not to one element group like
      // the rules below.
      ruleList.addRule(FormatRule.forAttribute("style"));
      InlineToolkit inlineToolkit = getInlineToolkit();
      // Adds one inline rule for each format the inline toolkit knows, in index order. With a
      // count of zero, no inline rules are added, and only the attribute rules below apply to
      // those elements.
      int formatCount = inlineToolkit.getInlineFormatCount();
      for (int i = 0; i < formatCount; i++) {
        ruleList.addInlineRule(new FormatRule(inlineToolkit.getInlineFormat(i).getFormatDescriptor()));
      }
      // Attributes are grouped by element kind. The same attribute name, such as align or bgcolor,
      // is listed once for each kind it is cleared from.
      ruleList.addParagraphRule(FormatRule.forAttribute("align"));
      ruleList.addListRule(FormatRule.forAttribute("start"));
      ruleList.addListRule(FormatRule.forAttribute("type"));
      ruleList.addListItemRule(FormatRule.forAttribute("value"));
      ruleList.addListItemRule(FormatRule.forAttribute("type"));
      ruleList.addTableRule(FormatRule.forAttribute("align"));
      ruleList.addTableRule(FormatRule.forAttribute("border"));
      ruleList.addTableRule(FormatRule.forAttribute("width"));
      ruleList.addTableRule(FormatRule.forAttribute("cellpadding"));
      ruleList.addTableRule(FormatRule.forAttribute("cellspacing"));
      ruleList.addTableRule(FormatRule.forAttribute("bgcolor"));
      ruleList.addTableRule(FormatRule.forAttribute("valign"));
      ruleList.addTableRowRule(FormatRule.forAttribute("align"));
      ruleList.addTableRowRule(FormatRule.forAttribute("valign"));
      ruleList.addTableRowRule(FormatRule.forAttribute("bgcolor"));
      ruleList.addTableCellRule(FormatRule.forAttribute("bgcolor"));
      ruleList.addTableCellRule(FormatRule.forAttribute("width"));
      ruleList.addTableCellRule(FormatRule.forAttribute("height"));
      ruleList.addTableCellRule(FormatRule.forAttribute("align"));
      ruleList.addTableCellRule(FormatRule.forAttribute("valign"));
      ruleList.addEmptyBlockRule(FormatRule.forAttribute("width"));
      ruleList.addEmptyBlockRule(FormatRule.forAttribute("size"));
      ruleList.addInlineElementRule(FormatRule.forAttribute("width"));
      ruleList.addInlineElementRule(FormatRule.forAttribute("height"));
      return ruleList;
    }

    private final ElementList getAdjustedInlineLevelElements() {
      InlineContextAdjuster adjuster = new InlineContextAdjuster(getEditorKit());
      // The cleanup works on the inline-level elements after InlineContextAdjuster has adjusted
      // them, not on the raw list from the editor kit.
      return adjuster. adjustList(getEditorKit().getInlineLevelElements());
    }

  }

  public static class InlineLevelFormatIterationAction extends FormatIterationAction {

    public InlineLevelFormatIterationAction(String name, boolean enabled, XMLEditorKit editorKit, String propertyName, Format iterationFormat, FormatIterator iterationIterator) {
      super(name, enabled, editorKit, propertyName, iterationFormat, iterationIterator, new GenericFormatting(), editorKit.getInlineLevelElements());
    }

  }

  public static class InlineLevelFormattingAction extends FormattingAction {

    public InlineLevelFormattingAction(String name, boolean enabled, XMLEditorKit editorKit, String propertyName, Format initialFormat, Format setToFormat, boolean toggle) {
      super(name, enabled, editorKit, propertyName, initialFormat, setToFormat, toggle, new GenericFormatting(), editorKit.getInlineLevelElements());
    }

  }

  public static class DocumentRootFormatIterationAction extends FormatIterationAction {

    /**
     * This extra enabled-state requirement is added on top of those from the superclass. It is
     * registered once in the constructor and only has its element list swapped in init and
     * release.
     */
    private ElementEditabilityRequirement editabilityRequirement = new ElementEditabilityRequirement();

    public DocumentRootFormatIterationAction(String name, boolean enabled, XMLEditorKit editorKit, String propertyName, Format iterationFormat, FormatIterator iterationIterator) {
      // Document-root actions format the roots with an ElementFormattingOperation instead of the
      // GenericFormatting used by the block-level and inline-level actions.
      super(name, enabled, editorKit, propertyName, iterationFormat, iterationIterator, new ElementFormattingOperation(), editorKit.getDocumentRoots());
      editabilityRequirement.setEditorKit(editorKit);
      addEnabledStateRequirement(editabilityRequirement);
    }

    /**
     * The editability requirement gets the document roots only after the superclass has
     * initialised. Until init runs, and again after release, it has no element list to check.
     */
    public void init() {
      super.init();
      editabilityRequirement.setElementList(getEditorKit().getDocumentRoots());
    }

    public void release() {
      super.release();
      // Clearing the list here drops the requirement's reference to the document roots between
      // release and the next init.
      editabilityRequirement.setElementList(null);
    }

  }

  public static class DocumentRootFormattingAction extends FormattingAction {

    private ElementEditabilityRequirement editabilityRequirement = new ElementEditabilityRequirement();

    public DocumentRootFormattingAction(String name, boolean enabled, XMLEditorKit editorKit, String propertyName, Format initialFormat, Format setToFormat, boolean toggle) {
      super(name, enabled, editorKit, propertyName, initialFormat, setToFormat, toggle, new ElementFormattingOperation(), editorKit.getDocumentRoots());
      editabilityRequirement.setEditorKit(editorKit);
      addEnabledStateRequirement(editabilityRequirement);
    }

    /**
     * The editability requirement gets the document roots only after the superclass has
     * initialised. Until init runs, and again after release, it has no element list to check.
     */
    public void init() {
      super.init();
      editabilityRequirement.setElementList(getEditorKit().getDocumentRoots());
    }

    public void release() {
      super.release();
      // Clearing the list here drops the requirement's reference to the document roots between
      // release and the next init.
      editabilityRequirement.setElementList(null);
    }

  }

  public static class DeleteSelectionAction extends DefaultXMLAction {

    private final boolean specialMode;
    private final boolean adjustWordSeparators;

    /**
     * Both flags default to false. The longer constructors exist to set specialMode, and then
     * adjustWordSeparators as well.
     */
    public DeleteSelectionAction(String name, boolean enabled, XMLEditorKit editorKit, String propertyName) {
      super(name, enabled, editorKit, propertyName, 39);
      specialMode = false;
      adjustWordSeparators = false;
    }

    public DeleteSelectionAction(String name, boolean enabled, XMLEditorKit editorKit, String propertyName, boolean specialMode) {
      super(name, enabled, editorKit, propertyName, 39);
      this.specialMode = specialMode;
      adjustWordSeparators = false;
    }

    public DeleteSelectionAction(String name, boolean enabled, XMLEditorKit editorKit, String propertyName, boolean specialMode, boolean adjustWordSeparators) {
      super(name, enabled, editorKit, propertyName, 39);
      this.specialMode = specialMode;
      this.adjustWordSeparators = adjustWordSeparators;
    }

    public boolean isSpecialMode() {
      return specialMode;
    }

    public boolean getAdjustWordSeparators() {
      return adjustWordSeparators;
    }

    protected void actionPerformedImpl(ActionEvent e) {
      Caret caret = getCaret();
      // Without a caret, or with a caret that has no selection, nothing is deleted and no change
      // is recorded.
      if ((caret != null) && caret.hasSelection()) {
        Deletion deletion = new Deletion(getEditorKit());
        deletion.setRangeList(caret.getSelectionList());
        deletion.setRecorderByChangeToolkit();
        // specialMode changes two settings together: the caret update mode is set, and the table
        // preserve type becomes 1 instead of 2. With specialMode false, the caret update keeps the
        // Deletion's own setting.
        if (specialMode) {
          deletion.setCaretUpdate(3);
        }
        // Applied in every mode. The two shorter constructors leave this false.
        deletion.setAdjustWordSeparators(adjustWordSeparators);
        deletion.setTablePreserveType(specialMode ? 1 : 2);
        deletion.perform();
      }
    }

  }

  public static class ShiftTabKeyAction extends DefaultXMLAction {

    public ShiftTabKeyAction(String name, boolean enabled, XMLEditorKit editorKit, String propertyName) {
      super(name, enabled, editorKit, propertyName, 39);

      setAccelerator(SwingToolkit.getKeyStroke(KeyEvent.VK_TAB, false, true, false));
    }

    protected void actionPerformedImpl(ActionEvent e) {
      XMLEditorKit xmlEditorKit = getEditorKit();
      if (xmlEditorKit != null) {
        // Shift+Tab handling is left entirely to the editor kit's handler list. Without an editor
        // kit, the key does nothing.
        xmlEditorKit.getShiftTabHandlerList().handle();
      }
    }

  }

  public static class TabKeyAction extends DefaultXMLAction {

    public TabKeyAction(String name, boolean enabled, XMLEditorKit editorKit, String propertyName) {
      super(name, enabled, editorKit, propertyName, 39);

      setAccelerator(SwingToolkit.getKeyStroke(KeyEvent.VK_TAB, false, false, false));
    }

    protected void actionPerformedImpl(ActionEvent e) {
      XMLEditorKit xmlEditorKit = getEditorKit();
      if (xmlEditorKit != null) {
        // Tab handling is left entirely to the editor kit's handler list. Without an editor kit,
        // the key does nothing.
        xmlEditorKit.getTabHandlerList().handle();
      }
    }

  }

  public static class DeleteKeyAction extends DefaultXMLAction {

    public DeleteKeyAction(String name, XMLEditorKit editorKit, String propertyName) {
      super(name, true, editorKit, propertyName, 39);

      setAccelerator(SwingToolkit.getKeyStroke(KeyEvent.VK_DELETE, false, false, false));
    }

    protected void actionPerformedImpl(ActionEvent e) {
      XMLEditorKit xmlEditorKit = getEditorKit();
      if (xmlEditorKit != null) {
        // Delete handling is left entirely to the editor kit's handler list.
        xmlEditorKit.getDeleteHandlerList().handle();
      }
    }

  }

  public static class BackspaceKeyAction extends DefaultXMLAction {

    public BackspaceKeyAction(String name, XMLEditorKit editorKit, String propertyName) {
      super(name, true, editorKit, propertyName, 39);

      setAccelerator(SwingToolkit.getKeyStroke(KeyEvent.VK_BACK_SPACE, false, false, false));
    }

    protected void actionPerformedImpl(ActionEvent e) {
      XMLEditorKit xmlEditorKit = getEditorKit();
      if (xmlEditorKit != null) {
        // Backspace handling is left entirely to the editor kit's handler list.
        xmlEditorKit.getBackspaceHandlerList().handle();
      }
    }

  }

  public static class ReturnKeyAction extends DefaultXMLAction {

    public ReturnKeyAction(String name, XMLEditorKit editorKit, String propertyName) {
      super(name, true, editorKit, propertyName, 39);

      setAccelerator(SwingToolkit.getKeyStroke(KeyEvent.VK_ENTER, false, false, false));
    }

    protected void actionPerformedImpl(ActionEvent e) {
      XMLEditorKit xmlEditorKit = getEditorKit();
      if (xmlEditorKit != null) {
        // Return handling is left entirely to the editor kit's handler list.
        xmlEditorKit.getReturnHandlerList().handle();
      }
    }

  }

  public static class ScrollRightAction extends DefaultXMLAction {

    public ScrollRightAction(String name, XMLEditorKit editorKit, String propertyName) {
      super(name, true, editorKit, propertyName, 3);
    }

    protected void actionPerformedImpl(ActionEvent e) {
      JXMLComponent component = getComponent();
      if (component != null) {
        component.scrollUnitRight();
      }
    }

  }

  public static class ScrollLeftAction extends DefaultXMLAction {

    public ScrollLeftAction(String name, XMLEditorKit editorKit, String propertyName) {
      super(name, true, editorKit, propertyName, 3);
    }

    protected void actionPerformedImpl(ActionEvent e) {
      JXMLComponent component = getComponent();
      if (component != null) {
        component.scrollUnitLeft();
      }
    }

  }

  public static class ScrollDownAction extends DefaultXMLAction {

    public ScrollDownAction(String name, XMLEditorKit editorKit, String propertyName) {
      super(name, true, editorKit, propertyName, 3);

      // Unlike the left and right scroll actions, the vertical scroll actions get an accelerator
      // from SwingToolkit.
      setAccelerator(SwingToolkit.getScrollKeyStroke(false));
    }

    protected void actionPerformedImpl(ActionEvent e) {
      JXMLComponent component = getComponent();
      if (component != null) {
        component.scrollUnitDown();
      }
    }

  }

  public static class ScrollUpAction extends DefaultXMLAction {

    public ScrollUpAction(String name, XMLEditorKit editorKit, String propertyName) {
      super(name, true, editorKit, propertyName, 3);

      setAccelerator(SwingToolkit.getScrollKeyStroke(true));
    }

    protected void actionPerformedImpl(ActionEvent e) {
      JXMLComponent component = getComponent();
      if (component != null) {
        component.scrollUnitUp();
      }
    }

  }

  /**
   * Select-all reuses the selection action's base setup and acts only when a caret is present.
   */
  public static class SelectAllAction extends SelectAction {

    public SelectAllAction(String name, XMLEditorKit editorKit, String propertyName) {
      super(name, true, editorKit, propertyName);

      setAccelerator(SwingToolkit.getKeyStroke(KeyEvent.VK_A, true, false, false));
    }

    protected void actionPerformedImpl(ActionEvent e) {
      Caret caret = getCaret();
      if (caret != null) {
        caret.selectAll();
      }
    }

  }

}
