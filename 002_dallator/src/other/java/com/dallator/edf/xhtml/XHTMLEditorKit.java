/*
 * Configures a generic XML editor kit for XHTML documents. The constructor wires XHTML element and
 * attribute descriptors into the inline, block, list, table, reference and container toolkits. It
 * registers one action per public name constant, installs import and export flavors, and splices
 * caret-state handlers into the Return, Backspace, Tab, Shift+Tab and indent handler lists.
 * Actions read their format values and steppers back from the kit through getters, so the kit's
 * fields are the state that actions, handlers and toolkits share. On load, initDocument applies a
 * user agent stylesheet and, with undo recording off, fills empty elements and ensures an
 * html/body structure holding an editable paragraph.
 */
package com.dallator.edf.xhtml;

import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.editor.EmptyElementFiller;
import com.dallator.editor.ResizeFlags;
import com.dallator.editor.XMLDocumentView;
import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.action.BooleanCondition;
import com.dallator.edf.action.EditorAction;
import com.dallator.edf.action.ElementEditabilityRequirement;
import com.dallator.edf.action.FormatAction;
import com.dallator.edf.action.ListBackedAction;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.block.BlockToolkit;
import com.dallator.edf.caret.AbstractCaretElementList;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.container.ContainerToolkit;
import com.dallator.edf.editop.ElementFormattingOperation;
import com.dallator.edf.editop.ElementIterationFormatting;
import com.dallator.edf.editop.FormatSetNodeFilter;
import com.dallator.edf.editop.InsertionOperation2;
import com.dallator.edf.editop.ObjectFormatResolver;
import com.dallator.edf.editop.SelectionListModel;
import com.dallator.edf.format.AttributeFormat;
import com.dallator.edf.format.CssLengthStepper;
import com.dallator.edf.format.ElementRegistry;
import com.dallator.edf.format.FormatAttribute;
import com.dallator.edf.format.FormatBase;
import com.dallator.edf.format.FormatManager;
import com.dallator.edf.format.FormatMapper;
import com.dallator.edf.format.FormatRule;
import com.dallator.edf.format.FormatSet;
import com.dallator.edf.format.FormatTransition;
import com.dallator.edf.format.FormatValue;
import com.dallator.edf.format.ListFormat;
import com.dallator.edf.format.NamedFormat;
import com.dallator.edf.format.NodeNameMatcher;
import com.dallator.edf.format.PropertyFormat;
import com.dallator.edf.format.QualifiedNodeSelector;
import com.dallator.edf.inline.FormatFilter;
import com.dallator.edf.inline.InlineFormatSet;
import com.dallator.edf.inline.InlineToolkit;
import com.dallator.edf.lists.ListFormatRule;
import com.dallator.edf.lists.ListFormatRuleList;
import com.dallator.edf.lists.ListToolkit;
import com.dallator.edf.references.ReferenceToolkit;
import com.dallator.edf.misc.Placeholder;
import com.dallator.edf.rootblock.RootBlockToolkit;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.edf.transfer.ExportFlavor;
import com.dallator.edf.clipboard.ExportProcessor;
import com.dallator.edf.clipboard.FlavorHandler;
import com.dallator.edf.clipboard.FlavorHandlerRegistry;
import com.dallator.edf.clipboard.FormatHandler;
import com.dallator.util.CollectionUtil;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.urlhandler.UrlUtil;
import com.dallator.xml.core.model.dom.undo.UndoableEditManager;
import com.dallator.xml.load.XhtmlUtils;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.css.CSSStyleSheet;
import org.w3c.dom.html.HTMLDocument;

/**
 * XHTML specialisation of the XML editor kit. All configuration happens once, in the constructor,
 * so a subclass that overrides createImportFlavor or createExportFlavor is already called from
 * here, before the subclass's own field initialisers have run.
 */
public class XHTMLEditorKit
   extends XMLEditorKit
{
  /**
   * The CSS used to define actions displayed in context popups
   */
  public static final String                    contextActionCss                         = UrlUtil.findResource(Placeholder.class, "contextActionXhtml.css").toString();

  /* Format Groups: */
  public static final String                    formatGroupName                          = "format";
  /**
   * Group name strings are public constants for code outside this class; the methods shown here
   * never read them.
   */
  public static final String                    paragraphGroupName                       = "paragraph";
  public static final String                    insertGroupName                          = "insert";
  public static final String                    tableGroupName                           = "table";
  public static final String                    listGroupName                            = "list";
  public static final String                    replacedElementGroupName                 = "replaced-element";

  /* Base style actions */
  public static final NodeNameMatcher           boldElementDescriptor                    = new NodeNameMatcher("strong");
  /**
   * The three bold names map to three registrations in the constructor: the plain name becomes a
   * BoldAction, while the "default" and "enabled" names become BoldStyleActions whose values are
   * "[Default]" and "strong".
   */
  public static final String                    boldActionName                           = "bold";
  public static final String                    boldDefaultActionName                    = "bold-default";
  public static final String                    boldEnabledActionName                    = "bold-enabled";
  /**
   * Matches the "em" element. The HTML import registry also maps "i" onto "em", so imported
   * italics end up under this same descriptor.
   */
  public static final NodeNameMatcher           italicElementDescriptor                  = new NodeNameMatcher("em");
  public static final String                    italicActionName                         = "italic";
  public static final String                    italicDefaultActionName                  = "italic-default";
  public static final String                    italicEnabledActionName                  = "italic-enabled";
  /**
   * Underline is matched only by the "u" element name, with no alternate spellings mapped on
   * import.
   */
  public static final NodeNameMatcher           underlineElementDescriptor               = new NodeNameMatcher("u");
  public static final String                    underlineActionName                      = "underline";
  public static final String                    underlineDefaultActionName               = "underline-default";
  public static final String                    underlineEnabledActionName               = "underline-enabled";
  /**
   * Matches "strike". The HTML import registry maps "s" onto "strike", so both imported spellings
   * toggle through this descriptor.
   */
  public static final NodeNameMatcher           strikeThroughElementDescriptor           = new NodeNameMatcher("strike");
  public static final String                    strikeThroughActionName                  = "strikethrough";
  public static final String                    strikeThroughDefaultActionName           = "strikethrough-default";
  public static final String                    strikeThroughEnabledActionName           = "strikethrough-enabled";
  /**
   * A single descriptor names both "sup" and "sub" as space-separated element names. Superscript
   * and subscript therefore share one format value, scriptFormat, and differ only in the value
   * each style action picks through fromValue.
   */
  public static final NodeNameMatcher           scriptElementDescriptor                  = new NodeNameMatcher("sup sub");
  /**
   * The plain script name is registered as a ScriptAction with no gathered value. The other three
   * names are ScriptStyleActions carrying an element name.
   */
  public static final String                    scriptActionName                         = "script";
  public static final String                    scriptDefaultActionName                  = "script-default";
  public static final String                    scriptSuperActionName                    = "script-super";
  public static final String                    scriptSubActionName                      = "script-sub";

  /* Font family actions */
  public static final PropertyFormat            fontFamilyAttributeDescriptor            = new PropertyFormat("font-family");
  /**
   * Each font family name below is registered with the generic CSS family keyword as its value.
   * For example, fontFamilyMonospaceActionName is paired with "monospace".
   */
  public static final String                    fontFamilyActionName                     = "font-family";
  public static final String                    fontFamilyDefaultActionName              = "font-family-default";
  public static final String                    fontFamilySerifActionName                = "font-family-serif";
  public static final String                    fontFamilySansSerifActionName            = "font-family-sans-serif";
  public static final String                    fontFamilyCursiveActionName              = "font-family-cursive";
  public static final String                    fontFamilyFantasyActionName              = "font-family-fantasy";
  public static final String                    fontFamilyMonospaceActionName            = "font-family-monospace";

  /* Font size actions */
  public static final PropertyFormat            fontSizeAttributeDescriptor              = new PropertyFormat("font-size");
  /**
   * The number in each name is the size in points. The constructor passes it on as a CSS length:
   * fontSize14ActionName is paired with the value "14pt" and the label "14 pt".
   */
  public static final String                    fontSizeActionName                       = "font-size";
  public static final String                    fontSizeDefaultActionName                = "font-size-default";
  public static final String                    fontSize8ActionName                      = "font-size-8";
  public static final String                    fontSize9ActionName                      = "font-size-9";
  public static final String                    fontSize10ActionName                     = "font-size-10";
  public static final String                    fontSize11ActionName                     = "font-size-11";
  public static final String                    fontSize12ActionName                     = "font-size-12";
  public static final String                    fontSize14ActionName                     = "font-size-14";
  public static final String                    fontSize16ActionName                     = "font-size-16";
  public static final String                    fontSize18ActionName                     = "font-size-18";
  public static final String                    fontSize20ActionName                     = "font-size-20";
  public static final String                    fontSize22ActionName                     = "font-size-22";
  public static final String                    fontSize24ActionName                     = "font-size-24";
  public static final String                    fontSize26ActionName                     = "font-size-26";
  public static final String                    fontSize28ActionName                     = "font-size-28";
  public static final String                    fontSize36ActionName                     = "font-size-36";
  public static final String                    fontSize48ActionName                     = "font-size-48";
  public static final String                    fontSize72ActionName                     = "font-size-72";
  /**
   * These two names are bound to ApplyInlineFormatAction subclasses that step the current font
   * size through fontSizeIncIterator or fontSizeDecIterator instead of setting a fixed value.
   */
  public static final String                    increaseFontSizeActionName               = "increase-font-size";
  public static final String                    decreaseFontSizeActionName               = "decrease-font-size";

  /* Color actions */
  public static final PropertyFormat            colorAttributeDescriptor                 = new PropertyFormat("color");
  /**
   * Each color name is paired in the constructor with the CSS color keyword after its "color-"
   * prefix. For example, colorTealActionName is paired with "teal".
   */
  public static final String                    colorActionName                          = "color";
  public static final String                    colorDefaultActionName                   = "color-default";
  public static final String                    colorWhiteActionName                     = "color-white";
  public static final String                    colorSilverActionName                    = "color-silver";
  public static final String                    colorGrayActionName                      = "color-gray";
  public static final String                    colorBlackActionName                     = "color-black";
  public static final String                    colorNavyActionName                      = "color-navy";
  public static final String                    colorBlueActionName                      = "color-blue";
  public static final String                    colorAquaActionName                      = "color-aqua";
  public static final String                    colorTealActionName                      = "color-teal";
  public static final String                    colorPurpleActionName                    = "color-purple";
  public static final String                    colorFuchsiaActionName                   = "color-fuchsia";
  public static final String                    colorLimeActionName                      = "color-lime";
  public static final String                    colorGreenActionName                     = "color-green";
  public static final String                    colorMaroonActionName                    = "color-maroon";
  public static final String                    colorRedActionName                       = "color-red";
  public static final String                    colorOrangeActionName                    = "color-orange";
  public static final String                    colorYellowActionName                    = "color-yellow";
  public static final String                    colorOliveActionName                     = "color-olive";

  /* Background color actions */
  public static final PropertyFormat            backgroundColorAttributeDescriptor       = new PropertyFormat("background-color");
  /**
   * Same keyword scheme as the foreground colors, applied to the background-color property through
   * backgroundColorFormat.
   */
  public static final String                    backgroundColorActionName                = "background-color";
  public static final String                    backgroundColorDefaultActionName         = "background-color-default";
  public static final String                    backgroundColorWhiteActionName           = "background-color-white";
  public static final String                    backgroundColorGrayActionName            = "background-color-gray";
  public static final String                    backgroundColorSilverActionName          = "background-color-silver";
  public static final String                    backgroundColorBlackActionName           = "background-color-black";
  public static final String                    backgroundColorNavyActionName            = "background-color-navy";
  public static final String                    backgroundColorBlueActionName            = "background-color-blue";
  public static final String                    backgroundColorAquaActionName            = "background-color-aqua";
  public static final String                    backgroundColorTealActionName            = "background-color-teal";
  public static final String                    backgroundColorPurpleActionName          = "background-color-purple";
  public static final String                    backgroundColorFuchsiaActionName         = "background-color-fuchsia";
  public static final String                    backgroundColorLimeActionName            = "background-color-lime";
  public static final String                    backgroundColorGreenActionName           = "background-color-green";
  public static final String                    backgroundColorMaroonActionName          = "background-color-maroon";
  public static final String                    backgroundColorRedActionName             = "background-color-red";
  public static final String                    backgroundColorOrangeActionName          = "background-color-orange";
  public static final String                    backgroundColorYellowActionName          = "background-color-yellow";
  public static final String                    backgroundColorOliveActionName           = "background-color-olive";

  /* Block indent */
  public static final PropertyFormat            marginLeftAttributeDescriptor            = new PropertyFormat("margin-left");
  /**
   * blockIndentActionName sets margin-left directly. The increase and decrease names step it
   * through the block indent steppers configured in the constructor.
   */
  public static final String                    blockIndentActionName                    = "block-indent";
  public static final String                    increaseBlockIndentActionName            = "increase-block-indent";
  public static final String                    decreaseBlockIndentActionName            = "decrease-block-indent";

  /* Style templates */
  public static final String                    styleTemplateActionName                  = "style-template";
  /**
   * Each template name selects one block element name from the list "p h1 h2 h3 h4 h5 h6 pre" held
   * by styleTemplateFormat. The default entry carries "[Default]" instead of an element name.
   */
  public static final String                    styleTemplateDefaultActionName           = "style-template-default";
  public static final String                    styleTemplateParagraphActionName         = "style-template-paragraph";
  public static final String                    styleTemplateHeading1ActionName          = "style-template-heading1";
  public static final String                    styleTemplateHeading2ActionName          = "style-template-heading2";
  public static final String                    styleTemplateHeading3ActionName          = "style-template-heading3";
  public static final String                    styleTemplateHeading4ActionName          = "style-template-heading4";
  public static final String                    styleTemplateHeading5ActionName          = "style-template-heading5";
  public static final String                    styleTemplateHeading6ActionName          = "style-template-heading6";
  public static final String                    styleTemplateFormattedActionName         = "style-template-formatted";

  /* Text Alignment */
  public static final FormatBase                alignAttributeDescriptor                 = new AttributeFormat("align");
  /**
   * Unlike the CSS property descriptors above, alignment is an HTML attribute, created with
   * AttributeFormat("align"). The values used are left, center, right and justify, matching the
   * import rule that accepts the same four values.
   */
  public static final String                    alignActionName                          = "align";
  public static final String                    alignDefaultActionName                   = "align-default";
  public static final String                    alignLeftActionName                      = "align-left";
  public static final String                    alignCenterActionName                    = "align-center";
  public static final String                    alignRightActionName                     = "align-right";
  public static final String                    alignJustifyActionName                   = "align-justify";

  /* Block Containers */
  public static final String                    insertContainerActionName                = "insert-container";
  /**
   * The container names are registered with actions taken directly from ContainerToolkit, not with
   * the same-named subclasses declared further down in this class.
   */
  public static final String                    deleteContainerActionName                = "delete-container";
  public static final String                    splitContainerActionName                 = "split-container";
  public static final String                    mergeContainerActionName                 = "merge-container";
  public static final String                    selectContainerActionName                = "select-container";

  /* List Actions */
  public static final NodeNameMatcher           listElementDescriptor                    = new NodeNameMatcher("ol ul");
  /**
   * The list, list-default, list-ordered and list-unordered names are registered as ListAction and
   * ListTypeAction. The type actions carry "[Default]", "ol" and "ul" as their values.
   */
  public static final String                    listActionName                           = "list";
  public static final String                    listDefaultActionName                    = "list-default";
  public static final String                    listOrderedActionName                    = "list-ordered";
  public static final String                    listUnorderedActionName                  = "list-unordered";
  /**
   * This descriptor uses the same margin-left property as block indentation, but it is a separate
   * object so that list indentation and paragraph indentation are tracked independently.
   */
  public static final PropertyFormat            listIndentAttributeDescriptor            = new PropertyFormat("margin-left");
  public static final String                    increaseListIndentActionName             = "increase-list-indent";
  public static final String                    decreaseListIndentActionName             = "decrease-list-indent";
  /**
   * The increase and decrease list level names are registered as ListToolkit item-indent actions.
   * They are also the targets that the Tab, Shift+Tab, Return and indent handlers invoke when the
   * caret is in a list.
   */
  public static final String                    increaseListLevelActionName              = "increase-list-level";
  public static final String                    decreaseListLevelActionName              = "decrease-list-level";
  public static final String                    disableListLevelActionName               = "disable-list-level";

  /* Indent Actions */
  public static final String                    increaseIndentActionName                 = "increase-indent";
  /**
   * These two names drive the kit's increase and decrease indent handler lists. They do not drive
   * a single format.
   */
  public static final String                    decreaseIndentActionName                 = "decrease-indent";

  /** Table Insert actions */
  public static final String                    insertRowBeforeActionName                   = "insert-row-before";
  /**
   * The "before" and "after" variants differ only in the boolean passed to InsertRowsAction or
   * InsertColumnsAction: true for before, false for after.
   */
  public static final String                    insertRowAfterActionName                    = "insert-row-after";
  public static final String                    insertColumnBeforeActionName                = "insert-column-before";
  public static final String                    insertColumnAfterActionName                 = "insert-column-after";

  /** Table Delete actions */
  public static final String                    splitTableActionName                        = "split-table";
  /**
   * Each table structure name is registered with the matching TableToolkit action.
   */
  public static final String                    mergeTableActionName                        = "merge-table";
  public static final String                    deleteRowActionName                         = "delete-row";
  public static final String                    deleteColumnActionName                      = "delete-column";
  public static final String                    deleteTableActionName                       = "delete-table";
  public static final String                    deleteTableCaptionActionName                = "delete-table-caption";

  /** Table Utility Actions */
  public static final String                    convertTableActionName                      = "convert-table";
  /**
   * Registered with TableToolkit.ExtendedTableOperationAction, while convert-table uses the plain
   * TableOperationAction.
   */
  public static final String                    autoFitTableContentActionName               = "auto-fit-table-content";

  /** Table Cell VAlign Format */
  public static final String                    tableCellValignActionName                   = "table-cell-valign";
  /**
   * Vertical alignment is applied to table cells through the "valign" attribute, held in
   * tableCellValignAttribute, with the values top, middle, bottom and baseline.
   */
  public static final String                    tableCellValignDefaultActionName            = "table-cell-valign-default";
  public static final String                    tableCellValignTopActionName                = "table-cell-valign-top";
  public static final String                    tableCellValignMiddleActionName             = "table-cell-valign-middle";
  public static final String                    tableCellValignBottomActionName             = "table-cell-valign-bottom";
  public static final String                    tableCellValignBaselineActionName           = "table-cell-valign-baseline";

  /** Import/Export ids: */
  public static final String                    htmlImportFlavorId                       = "com.dallator.edf.xhtml.o";
  /**
   * createImportFlavor has no branch for this id or for the next one. A request for either falls
   * through to the superclass, and the constructor registers neither.
   */
  public static final String                    inlineStyleImportFlavorId                = "com.dallator.edf.xhtml.HTMLInlineStyleImportFlavor";
  public static final String                    purePlainImportFlavorId                  = "com.dallator.edf.xhtml.HTMLPureImportFlavor";
  /**
   * This id, the HTML id, the URL id and the rich text id are the four import flavors that the
   * constructor registers when an import handler exists.
   */
  public static final String                    plainTextImportFlavorId                  = "com.dallator.edf.xhtml.e";
  public static final String                    richTextImportFlavorId                   = "com.dallator.edf.xhtml.d";
  public static final String                    urlImportFlavorId                        = "com.dallator.edf.xhtml.h";

  /**
   * The four export ids below are all registered in the constructor and each is matched by a
   * branch of createExportFlavor.
   */
  public static final String                    roHtmlExportFlavorId                     = "com.dallator.edf.xhtml.RoHTMLExportFlavor";
  public static final String                    htmlExportFlavorId                       = "com.dallator.edf.xhtml.k";
  public static final String                    imageExportFlavorId                      = "com.dallator.edf.xhtml.i";
  public static final String                    clipboardExportFlavorId                  = "com.dallator.edf.xhtml.c";

  /**
   * Filled lazily by loadUserAgentStyleSheet. It stays null if loading throws, so the next call
   * tries again.
   */
  private CSSStyleSheet         userAgentStyleSheet;

  /**
   * Created on the first non-null addHTMLElementFormat call and bound to htmlRoot. It is null
   * until then, and removeHTMLElementFormat does nothing while it is null.
   */
  private FormatManager         htmlElementFormatList;

  /**
   * Selection model whose element list only ever contains the document's root element. It is the
   * target of ElementEditableAction and ElementEditableFormatAction, so formats applied through
   * them act on the root element.
   */
  private HTMLElementList       htmlRoot               = new HTMLElementList();
  /**
   * Read only in initDocument. Changing it after a document has been initialised has no effect
   * until the next initDocument call.
   */
  private boolean               filterDocument         = true;
  /**
   * Used by initDocument to fill empty elements of a freshly loaded document while undo recording
   * is switched off.
   */
  private EmptyElementFiller    documentFilter         = new EmptyElementFiller();

  /**
   * Each inline format value is created once from its descriptor. The constructor registers it
   * with the inline toolkit, and the action classes fetch it through getters, so all actions for
   * one style share the same instance.
   */
  private FormatValue           boldFormat             = boldElementDescriptor.createDefaultFormat();
  private FormatValue           italicFormat           = italicElementDescriptor.createDefaultFormat();
  private FormatValue           underlineFormat        = underlineElementDescriptor.createDefaultFormat();
  private FormatValue           strikeThroughFormat    = strikeThroughElementDescriptor.createDefaultFormat();
  private FormatValue           scriptFormat           = scriptElementDescriptor.createDefaultFormat();

  /**
   * Font family and font size are CSS property formats registered with the inline toolkit, like
   * the element-based formats above.
   */
  private FormatValue           fontFamilyFormat       = fontFamilyAttributeDescriptor.createDefaultFormat();
  private FormatValue           fontSizeFormat         = fontSizeAttributeDescriptor.createDefaultFormat();

  /**
   * Constructed in the constructor with only a direction mode. Unlike the block and list indent
   * steppers, they receive no step, base or lower-bound settings there.
   */
  private CssLengthStepper      fontSizeIncIterator;
  private CssLengthStepper      fontSizeDecIterator;

  /**
   * Foreground and background color are separate property formats, so setting one leaves the other
   * untouched.
   */
  private FormatValue           colorFormat            = colorAttributeDescriptor.createDefaultFormat();
  private FormatValue           backgroundColorFormat  = backgroundColorAttributeDescriptor.createDefaultFormat();

  /**
   * Paragraph-level margin-left value. It is registered as a paragraph format and is read at the
   * caret by the block-indent helpers before one of the two steppers maps it.
   */
  private FormatValue           blockIndentFormat      = marginLeftAttributeDescriptor.createDefaultFormat();
  private CssLengthStepper      blockIndentIncIterator;
  private CssLengthStepper      blockIndentDecIterator;

  /**
   * Assigned in the constructor as a ListFormat over block element names. It is registered as a
   * paragraph format and handed to every style template action.
   */
  private ListFormat            styleTemplateFormat;

  /**
   * Paragraph format for the align attribute, registered with the block toolkit and shared by
   * AlignAction and AlignStyleAction.
   */
  private FormatValue           alignFormat            = alignAttributeDescriptor.createDefaultFormat();

  /**
   * List element format for ol and ul. Most list handlers require listFormat.isValid() before
   * invoking a list action, so its state decides whether Tab, Shift+Tab, Return and Backspace take
   * the list path or the paragraph path.
   */
  private FormatValue           listFormat             = listElementDescriptor.createDefaultFormat();
  /**
   * The constructor assigns a new FormatAttribute("margin-left") to this field before registering
   * it with the list toolkit. The value built by this initializer is therefore not the one that
   * actions and helpers later read.
   */
  private FormatValue           listIndentFormat       = listIndentAttributeDescriptor.createDefaultFormat();

  /**
   * Both steppers are configured in the constructor with the same numbers as the block indent
   * steppers. They are read by the list indent actions and by getNextListIndentByCaret and
   * getPreviousListIndentByCaret.
   */
  private CssLengthStepper      listIndentIncIterator;
  private CssLengthStepper      listIndentDecIterator;

  // Indent Actions
  private BooleanCondition      increaseBlockIndentSelectionHandler  = new IncreaseBlockIndentSelectionHandler();
  /**
   * Handlers that fire only when the caret has a selection. Each one invokes the block indent
   * action by name and reports true.
   */
  private BooleanCondition      decreaseBlockIndentSelectionHandler  = new DecreaseBlockIndentSelectionHandler();
  /**
   * Handlers for a bare dot. They fire only when stepping the margin-left at the caret yields a
   * value, that is, when the format helper does not return null.
   */
  private BooleanCondition      increaseBlockIndentDotHandler        = new IncreaseBlockIndentDotHandler();
  private BooleanCondition      decreaseBlockIndentDotHandler        = new DecreaseBlockIndentDotHandler();
  /**
   * Variants that also require the dot to be at the start of a block or element. They are used on
   * Tab, Shift+Tab and Backspace, where an indent should only replace the key's normal effect at a
   * line start.
   */
  private BooleanCondition      increaseBlockIndentDotAtStartHandler = new IncreaseBlockIndentDotAtStartHandler();
  private BooleanCondition      decreaseBlockIndentDotAtStartHandler = new DecreaseBlockIndentDotAtStartHandler();

  // Lists
  private BooleanCondition      increaseListLevelSelectionHandler    = new IncreaseListLevelSelectionHandler();
  /**
   * The decrease counterpart on Shift+Tab and the decrease indent list, used only when a selection
   * exists and listFormat is valid.
   */
  private BooleanCondition      decreaseListLevelSelectionHandler    = new DecreaseListLevelSelectionHandler();
  private BooleanCondition      increaseListLevelDotHandler          = new IncreaseListLevelDotHandler();
  private BooleanCondition      decreaseListLevelDotHandler          = new DecreaseListLevelDotHandler();
  private BooleanCondition      increaseListLevelDotAtStartHandler   = new IncreaseListLevelDotAtStartHandler();
  private BooleanCondition      decreaseListLevelDotAtStartHandler   = new DecreaseListLevelDotAtStartHandler();
  /**
   * Return handler for an empty item in a nested list. It moves the item up one level instead of
   * inserting a new item.
   */
  private BooleanCondition      decreaseListLevelEmptyDotHandler     = new DecreaseListLevelEmptyDotHandler();
  /**
   * Increase and decrease list-indent handlers for a dot at the start of the first paragraph of a
   * list's first item. They change the whole list's margin rather than the item's level.
   */
  private BooleanCondition      increaseListIndentDotAtStartHandler  = new IncreaseListIndentDotAtStartHandler();
  private BooleanCondition      decreaseListIndentDotAtStartHandler  = new DecreaseListIndentDotAtStartHandler();
  /**
   * Remove-item handlers invoke list-default, which takes the list format off the current block.
   * The empty-dot variant acts only on top-level lists.
   */
  private BooleanCondition      removeListItemDotAtStartHandler      = new RemoveListItemDotAtStartHandler();
  private BooleanCondition      removeListItemEmptyDotHandler        = new RemoveListItemEmptyDotHandler();

  /**
   * Attribute-based cell format for vertical alignment. It is registered with the table toolkit
   * and read directly by the valign action classes through the outer instance.
   */
  private NamedFormat           tableCellValignAttribute = new NamedFormat("valign");

  /**
   * public Constructor
   */
  public XHTMLEditorKit ()
  {
    // General Settings
    //
    htmlRoot.setEditorKit(this);
    // The configuration objects installed here tell the generic toolkits which XHTML elements act
    // as markup, inline, block, container, list and table structures. The toolkit setup that
    // follows works through those toolkits.
    setMarkupLanguageConfig(new XhtmlElementSettings());
    setInlineConfig(new XhtmlInlineElement());
    setBlockConfig(new HtmlBlockStyleResolver());
    setContainerConfig(new BlockContainerTags());
    setListConfig(new ListTagDefinition());
    setTableConfig(new TableTagNames());
    // Element ids are read and written through the "id" attribute.
    getIdManager().setIdFormatDescriptor(new AttributeFormat("id"));
    // The six heading elements are declared together as one space-separated name set for the block
    // toolkit.
    getBlockToolkit().setHeadingDescriptor(new NodeNameMatcher("h1 h2 h3 h4 h5 h6"));

    // ListToolkit setup
    //
    ListFormatRuleList listFormattingRuleList = getListToolkit().getListFormattingRuleList();
    // Create rule for ordered list
    ListFormatRule orderedListRule = new ListFormatRule();
    // Ordered lists switch between "ol" and "ul" through a pair transition. The "start" attribute
    // belongs to the list element and "value" to each item, so both are carried by this rule.
    orderedListRule.setElementDescriptor(listElementDescriptor);
    orderedListRule.setTransition(new FormatTransition.PairTransition(listElementDescriptor.fromValue("ol"), listElementDescriptor.fromValue("ul")));
    orderedListRule.addListFormat(new AttributeFormat("start").createDefaultFormat());
    orderedListRule.addListItemFormat(new AttributeFormat("value").createDefaultFormat());
    listFormattingRuleList.addRule(orderedListRule);
    // Create rule for decimal list
    ListFormatRule decimalListRule = new ListFormatRule();
    // The decimal rule shares the ordered rule's descriptor and transition but is limited by a
    // filter on list-style-type. It applies only where that property has one of the numbering
    // keywords listed below.
    decimalListRule.setElementDescriptor(listElementDescriptor);
    decimalListRule.setTransition(new FormatTransition.PairTransition(listElementDescriptor.fromValue("ol"), listElementDescriptor.fromValue("ul")));
    // The filter pairs the keyword set with a list-style-type property format. The trailing true
    // is an option of FormatSet.ValueSet whose meaning is defined in that class.
    decimalListRule.setFilter(new FormatSetNodeFilter(new FormatSet.ValueSet(new String[] {
        "decimal", "decimal-leading-zero", "lower-roman", "upper-roman", "georgian", "armenian", "lower-latin", "lower-alpha", "upper-latin",
        "upper-alpha", "lower-greek" }, new PropertyFormat("list-style-type"), true)));
    // For this rule, list-style-type itself is carried as a list format, so a decimal list keeps
    // its numbering style through formatting operations.
    decimalListRule.addListFormat(new PropertyFormat("list-style-type").createDefaultFormat());
    listFormattingRuleList.addRule(decimalListRule);
    // Create rule for bullet list
    ListFormatRule bulletListRule = new ListFormatRule();
    // Bullet lists use the reverse pair, from "ul" to "ol", and a filter over the bullet shape
    // keywords instead of numbering keywords.
    bulletListRule.setElementDescriptor(listElementDescriptor);
    bulletListRule.setTransition(new FormatTransition.PairTransition(listElementDescriptor.fromValue("ul"), listElementDescriptor.fromValue("ol")));
    bulletListRule.setFilter(new FormatSetNodeFilter(new FormatSet.ValueSet(new String[] { "box", "check", "circle", "diamond", "disc", "hyphen",
      "square" }, new PropertyFormat("list-style-type"), true)));
    bulletListRule.addListFormat(new PropertyFormat("list-style-type").createDefaultFormat());
    listFormattingRuleList.addRule(bulletListRule);


    // ReferenceToolkit setup
    //
    ReferenceToolkit referenceToolkit = getReferenceToolkit();
    // Hyperlinks and bookmarks are both "a" elements. They are told apart only by the attribute
    // that identifies them: "href" for hyperlinks and "id" for bookmarks.
    referenceToolkit.setHyperlinkAnchorNodeName(new QualifiedNodeSelector("a"));
    referenceToolkit.setHyperlinkAnchorIdDescriptor(new AttributeFormat("a", "href", null, true));
    referenceToolkit.setBookmarkAnchorNodeName(new QualifiedNodeSelector("a"));
    referenceToolkit.setBookmarkAnchorIdDescriptor(new AttributeFormat("a", "id", null, true));

    // Hyperlink set: its format is the href descriptor, its spec is deletion, and it also carries
    // the plain "a" element format. The bookmark set below mirrors it with the roles swapped, and
    // each filters its fragments by the other descriptor's addition set.
    InlineFormatSet hyperlinkSet = new InlineFormatSet();
    hyperlinkSet.setFormat(referenceToolkit.getHyperlinkAnchorIdDescriptor());
    hyperlinkSet.setFormatSpec(FormatTransition.DELETION);
    hyperlinkSet.setFragments(new FormatFilter(getInlineToolkit(), referenceToolkit.getBookmarkAnchorIdDescriptor().getAdditionSet()));
    hyperlinkSet.addFormat(new NodeNameMatcher("a").createDefaultFormat());
    // Both anchor sets are added to the inline formatting manager, so inline formatting operations
    // take them into account alongside the other inline formats.
    getInlineToolkit().getInlineFormattingManager().addFormatSet(hyperlinkSet);

    InlineFormatSet bookmarkSet = new InlineFormatSet();
    bookmarkSet.setFormat(referenceToolkit.getBookmarkAnchorIdDescriptor());
    bookmarkSet.setFormatSpec(FormatTransition.DELETION);
    bookmarkSet.setFragments(new FormatFilter(getInlineToolkit(), referenceToolkit.getHyperlinkAnchorIdDescriptor().getAdditionSet()));
    bookmarkSet.addFormat(new NodeNameMatcher("a").createDefaultFormat());
    getInlineToolkit().getInlineFormattingManager().addFormatSet(bookmarkSet);

    // Indent & List Format Handler setup
    // (stepper mode 0 steps up, 1 steps down)
    fontSizeIncIterator = new CssLengthStepper(0);
    // Built with direction modes only, so any step length and bounds come from CssLengthStepper's
    // own defaults.
    fontSizeDecIterator = new CssLengthStepper(1);

    // Block indent steps by 30pt for absolute lengths and 10% for relative ones, with a 0pt base
    // font size and a 0% relative base. Lower bounds are 0pt and 0%. The decrease stepper repeats
    // every value, so changing the step means editing both.
    blockIndentIncIterator = new CssLengthStepper(0);
    blockIndentIncIterator.setStepLength("30pt");
    blockIndentIncIterator.setBaseFontSize("0pt");
    blockIndentIncIterator.setLowerAbsolute("0pt");
    blockIndentIncIterator.setRelativeStep("10%");
    blockIndentIncIterator.setRelativeBase("0%");
    blockIndentIncIterator.setLowerRelative("0%");
    // Same settings as the increase stepper, in the down direction, so an outdent undoes one
    // indent step.
    blockIndentDecIterator = new CssLengthStepper(1);
    blockIndentDecIterator.setStepLength("30pt");
    blockIndentDecIterator.setBaseFontSize("0pt");
    blockIndentDecIterator.setLowerAbsolute("0pt");
    blockIndentDecIterator.setRelativeStep("10%");
    blockIndentDecIterator.setRelativeBase("0%");
    blockIndentDecIterator.setLowerRelative("0%");

    // The order of names here is the set of values that style template actions can pass to
    // fromValue. An element name not in this list has no matching template.
    styleTemplateFormat = new ListFormat("p h1 h2 h3 h4 h5 h6 pre");
    // Replaces the margin-left format built by the field initializer. This FormatAttribute
    // instance is the one registered below and read by the list indent actions and helpers.
    listIndentFormat = new FormatAttribute("margin-left");
    // The list indent steppers use the same 30pt / 10% step and 0pt / 0% bounds as the block
    // indent pair, but they are separate objects so that either pair can be retuned alone.
    listIndentIncIterator = new CssLengthStepper(0);
    listIndentIncIterator.setStepLength("30pt");
    listIndentIncIterator.setBaseFontSize("0pt");
    listIndentIncIterator.setLowerAbsolute("0pt");
    listIndentIncIterator.setRelativeStep("10%");
    listIndentIncIterator.setRelativeBase("0%");
    listIndentIncIterator.setLowerRelative("0%");
    listIndentDecIterator = new CssLengthStepper(1);
    listIndentDecIterator.setStepLength("30pt");
    listIndentDecIterator.setBaseFontSize("0pt");
    listIndentDecIterator.setLowerAbsolute("0pt");
    listIndentDecIterator.setRelativeStep("10%");
    listIndentDecIterator.setRelativeBase("0%");
    listIndentDecIterator.setLowerRelative("0%");

    // Registering the nine inline formats with the inline toolkit lets it track and apply them.
    // The toggle actions built below work on these same instances.
    getInlineToolkit().addInlineFormat(boldFormat);
    getInlineToolkit().addInlineFormat(italicFormat);
    getInlineToolkit().addInlineFormat(underlineFormat);
    getInlineToolkit().addInlineFormat(strikeThroughFormat);
    getInlineToolkit().addInlineFormat(scriptFormat);
    getInlineToolkit().addInlineFormat(fontFamilyFormat);
    getInlineToolkit().addInlineFormat(fontSizeFormat);
    getInlineToolkit().addInlineFormat(colorFormat);
    getInlineToolkit().addInlineFormat(backgroundColorFormat);

    // Style template, block indent and alignment are the three paragraph-level formats handed to
    // the block toolkit.
    getBlockToolkit().addParagraphFormat(styleTemplateFormat);
    getBlockToolkit().addParagraphFormat(blockIndentFormat);
    getBlockToolkit().addParagraphFormat(alignFormat);

    // The list element format and the list indent format go to the list toolkit. This must follow
    // the reassignment of listIndentFormat above, so that the toolkit holds the replacement
    // instance.
    getListToolkit().addListFormat(listFormat);
    getListToolkit().addListFormat(listIndentFormat);

    // Cell vertical alignment is the only table cell format registered here.
    getTableToolkit().addTableCellFormat(tableCellValignAttribute);

    // Actions setup
    //
    // Bold
    //
    putAction(new BoldAction(boldActionName, this, "Bold"));
    // The "[Default]" entry and the "strong" entry are both BoldStyleActions over boldFormat, and
    // both are sticky. The label "[Default]" is also used as the value for the default entries of
    // the other style groups.
    putAction(new BoldStyleAction(boldDefaultActionName, true, this, "[Default]", "[Default]"));
    putAction(new BoldStyleAction(boldEnabledActionName, true, this, "Bold", "strong"));
    //
    // Italic
    //
    putAction(new ItalicAction(italicActionName, this, "Italic"));
    // Italic follows the bold pattern: a toggle under the plain name, then style actions for
    // "[Default]" and "em".
    putAction(new ItalicStyleAction(italicDefaultActionName, true, this, "[Default]", "[Default]"));
    putAction(new ItalicStyleAction(italicEnabledActionName, true, this, "Italic", "em"));
    //
    // Underline
    //
    putAction(new UnderlineAction(underlineActionName, this, "Underline"));
    // Underline style actions use the "u" element name as their value.
    putAction(new UnderlineStyleAction(underlineDefaultActionName, true, this, "[Default]", "[Default]"));
    putAction(new UnderlineStyleAction(underlineEnabledActionName, true, this, "Underline", "u"));
    //
    // Strike Through
    //
    putAction(new StrikeThroughAction(strikeThroughActionName, this, "Strike-Through"));
    // Strike-through style actions use the "strike" element name, which matches
    // strikeThroughElementDescriptor.
    putAction(new StrikeThroughStyleAction(strikeThroughDefaultActionName, true, this, "[Default]", "[Default]"));
    putAction(new StrikeThroughStyleAction(strikeThroughEnabledActionName, true, this, "Strike-Through", "strike"));
    //
    // Script
    //
    putAction(new ScriptAction(scriptActionName, true, this, "Script"));
    // The three script style actions carry element names from the shared "sup sub" descriptor. The
    // superscript and subscript entries pass "sup" and "sub" respectively.
    putAction(new ScriptStyleAction(scriptDefaultActionName, true, this, "Superscript", "sup"));
    putAction(new ScriptStyleAction(scriptSuperActionName, true, this, "Superscript", "sup"));
    putAction(new ScriptStyleAction(scriptSubActionName, true, this, "Subscript", "sub"));
    //
    // Font Family: 2 Flavours
    //
    putAction(new FontFamilyAction(fontFamilyActionName, false, this, "Font Family"));
    // The font family style actions are created sticky, while the FontFamilyAction registered just
    // above is not.
    putAction(new FontFamilyStyleAction(fontFamilyDefaultActionName, true, this, "[Default]", "[Default]"));
    putAction(new FontFamilyStyleAction(fontFamilySerifActionName, true, this, "Serif", "serif"));
    putAction(new FontFamilyStyleAction(fontFamilySansSerifActionName, true, this, "Sans Serif", "sans-serif"));
    putAction(new FontFamilyStyleAction(fontFamilyCursiveActionName, true, this, "Cursive", "cursive"));
    putAction(new FontFamilyStyleAction(fontFamilyFantasyActionName, true, this, "Fantasy", "fantasy"));
    putAction(new FontFamilyStyleAction(fontFamilyMonospaceActionName, true, this, "Monospace", "monospace"));
    //
    // Font Size: 2 Flavours
    //
    putAction(new FontSizeAction(fontSizeActionName, false, this, "Font Size"));
    // All font size actions, the toggle and each fixed size, are created non-sticky.
    putAction(new FontSizeStyleAction(fontSizeDefaultActionName, false, this, "[Default]", "[Default]"));
    putAction(new FontSizeStyleAction(fontSize8ActionName, false, this, "8 pt", "8pt"));
    putAction(new FontSizeStyleAction(fontSize9ActionName, false, this, "9 pt", "9pt"));
    putAction(new FontSizeStyleAction(fontSize10ActionName, false, this, "10 pt", "10pt"));
    putAction(new FontSizeStyleAction(fontSize11ActionName, false, this, "11 pt", "11pt"));
    putAction(new FontSizeStyleAction(fontSize12ActionName, false, this, "12 pt", "12pt"));
    putAction(new FontSizeStyleAction(fontSize14ActionName, false, this, "14 pt", "14pt"));
    putAction(new FontSizeStyleAction(fontSize16ActionName, false, this, "16 pt", "16pt"));
    putAction(new FontSizeStyleAction(fontSize18ActionName, false, this, "18 pt", "18pt"));
    putAction(new FontSizeStyleAction(fontSize20ActionName, false, this, "20 pt", "20pt"));
    putAction(new FontSizeStyleAction(fontSize22ActionName, false, this, "22 pt", "22pt"));
    putAction(new FontSizeStyleAction(fontSize24ActionName, false, this, "24 pt", "24pt"));
    putAction(new FontSizeStyleAction(fontSize26ActionName, false, this, "26 pt", "26pt"));
    putAction(new FontSizeStyleAction(fontSize28ActionName, false, this, "28 pt", "28pt"));
    putAction(new FontSizeStyleAction(fontSize36ActionName, false, this, "36 pt", "36pt"));
    putAction(new FontSizeStyleAction(fontSize48ActionName, false, this, "48 pt", "48pt"));
    putAction(new FontSizeStyleAction(fontSize72ActionName, false, this, "72 pt", "72pt"));
    //
    // Font Size Iterator
    //
    putAction(new IncreaseFontSizeAction(increaseFontSizeActionName, true, this, "Increase Font Size"));
    // The increase and decrease actions take their stepper from the kit's fields. Those fields are
    // assigned earlier in this constructor, so this call has to stay after that setup.
    putAction(new DecreaseFontSizeAction(decreaseFontSizeActionName, true, this, "Decrease Font Size"));
    //
    // Color: 2 Flavours
    //
    putAction(new ColorAction(colorActionName, false, this, "Color"));
    // Every color action is non-sticky and carries the CSS keyword as its action value.
    putAction(new ColorStyleAction(colorDefaultActionName, false, this, "[Default]", "[Default]"));
    putAction(new ColorStyleAction(colorWhiteActionName, false, this, "White", "white"));
    putAction(new ColorStyleAction(colorSilverActionName, false, this, "Silver", "silver"));
    putAction(new ColorStyleAction(colorGrayActionName, false, this, "Gray", "gray"));
    putAction(new ColorStyleAction(colorBlackActionName, false, this, "Black", "black"));
    putAction(new ColorStyleAction(colorNavyActionName, false, this, "Navy", "navy"));
    putAction(new ColorStyleAction(colorBlueActionName, false, this, "Blue", "blue"));
    putAction(new ColorStyleAction(colorAquaActionName, false, this, "Aqua", "aqua"));
    putAction(new ColorStyleAction(colorTealActionName, false, this, "Teal", "teal"));
    putAction(new ColorStyleAction(colorPurpleActionName, false, this, "Purple", "purple"));
    putAction(new ColorStyleAction(colorFuchsiaActionName, false, this, "Fuchsia", "fuchsia"));
    putAction(new ColorStyleAction(colorLimeActionName, false, this, "Lime", "lime"));
    putAction(new ColorStyleAction(colorGreenActionName, false, this, "Green", "green"));
    putAction(new ColorStyleAction(colorMaroonActionName, false, this, "Maroon", "maroon"));
    putAction(new ColorStyleAction(colorRedActionName, false, this, "Red", "red"));
    putAction(new ColorStyleAction(colorOrangeActionName, false, this, "Orange", "orange"));
    putAction(new ColorStyleAction(colorYellowActionName, false, this, "Yellow", "yellow"));
    putAction(new ColorStyleAction(colorOliveActionName, false, this, "Olive", "olive"));
    //
    // Background Color: 2 Flavours
    //
    putAction(new BackgroundColorAction(backgroundColorActionName, false, this, "Background color"));
    // Background color actions repeat the color list with the same keywords and labels, on
    // backgroundColorFormat.
    putAction(new BackgroundColorStyleAction(backgroundColorDefaultActionName, false, this, "[Default]", "[Default]"));
    putAction(new BackgroundColorStyleAction(backgroundColorWhiteActionName, false, this, "White", "white"));
    putAction(new BackgroundColorStyleAction(backgroundColorSilverActionName, false, this, "Silver", "silver"));
    putAction(new BackgroundColorStyleAction(backgroundColorGrayActionName, false, this, "Gray", "gray"));
    putAction(new BackgroundColorStyleAction(backgroundColorBlackActionName, false, this, "Black", "black"));
    putAction(new BackgroundColorStyleAction(backgroundColorNavyActionName, false, this, "Navy", "navy"));
    putAction(new BackgroundColorStyleAction(backgroundColorBlueActionName, false, this, "Blue", "blue"));
    putAction(new BackgroundColorStyleAction(backgroundColorAquaActionName, false, this, "Aqua", "aqua"));
    putAction(new BackgroundColorStyleAction(backgroundColorTealActionName, false, this, "Teal", "teal"));
    putAction(new BackgroundColorStyleAction(backgroundColorPurpleActionName, false, this, "Purple", "purple"));
    putAction(new BackgroundColorStyleAction(backgroundColorFuchsiaActionName, false, this, "Fuchsia", "fuchsia"));
    putAction(new BackgroundColorStyleAction(backgroundColorLimeActionName, false, this, "Lime", "lime"));
    putAction(new BackgroundColorStyleAction(backgroundColorGreenActionName, false, this, "Green", "green"));
    putAction(new BackgroundColorStyleAction(backgroundColorMaroonActionName, false, this, "Maroon", "maroon"));
    putAction(new BackgroundColorStyleAction(backgroundColorRedActionName, false, this, "Red", "red"));
    putAction(new BackgroundColorStyleAction(backgroundColorOrangeActionName, false, this, "Orange", "orange"));
    putAction(new BackgroundColorStyleAction(backgroundColorYellowActionName, false, this, "Yellow", "yellow"));
    putAction(new BackgroundColorStyleAction(backgroundColorOliveActionName, false, this, "Olive", "olive"));
    //
    // Block Indent
    //
    putAction(new BlockIndentAction(blockIndentActionName, true, this, "Block Indent"));
    // These two EditorActions take the caret's selection or dot, collect the elements and step
    // margin-left through the block indent steppers. The BlockIndentAction above sets the format
    // directly.
    putAction(new IncreaseBlockIndentAction(increaseBlockIndentActionName, true, this, "Increase Block Indent"));
    putAction(new DecreaseBlockIndentAction(decreaseBlockIndentActionName, true, this, "Decrease Block Indent"));
    //
    // Style Template
    //
    putAction(new StyleTemplateAction(styleTemplateActionName, this, "Style Template"));
    // Each template action applies one block element name through styleTemplateFormat. For
    // example, the "Heading 2" entry passes "h2".
    putAction(new StyleTemplateStyleAction(styleTemplateDefaultActionName, true, this, "[Default]", "[Default]"));
    putAction(new StyleTemplateStyleAction(styleTemplateParagraphActionName, true, this, "Paragraph", "p"));
    putAction(new StyleTemplateStyleAction(styleTemplateHeading1ActionName, true, this, "Heading 1", "h1"));
    putAction(new StyleTemplateStyleAction(styleTemplateHeading2ActionName, true, this, "Heading 2", "h2"));
    putAction(new StyleTemplateStyleAction(styleTemplateHeading3ActionName, true, this, "Heading 3", "h3"));
    putAction(new StyleTemplateStyleAction(styleTemplateHeading4ActionName, true, this, "Heading 4", "h4"));
    putAction(new StyleTemplateStyleAction(styleTemplateHeading5ActionName, true, this, "Heading 5", "h5"));
    putAction(new StyleTemplateStyleAction(styleTemplateHeading6ActionName, true, this, "Heading 6", "h6"));
    putAction(new StyleTemplateStyleAction(styleTemplateFormattedActionName, true, this, "Formatted", "pre"));
    // Text Alignment
    //
    putAction(new AlignAction(alignActionName, this, "Align"));
    // The alignment style actions each carry one align attribute value. The default entry carries
    // "[Default]".
    putAction(new AlignStyleAction(alignDefaultActionName, true, this, "Align Default", "[Default]"));
    putAction(new AlignStyleAction(alignLeftActionName, true, this, "Align Left", "left"));
    putAction(new AlignStyleAction(alignCenterActionName, true, this, "Align Center", "center"));
    putAction(new AlignStyleAction(alignRightActionName, true, this, "Align Right", "right"));
    putAction(new AlignStyleAction(alignJustifyActionName, true, this, "Align Justify", "justify"));
    // Block Containers
    //
    putAction(new ContainerToolkit.ContainerFormatAction(insertContainerActionName, true, this, "Insert Container", null));
    // The container actions come straight from ContainerToolkit. Insert container is constructed
    // with a null format value.
    putAction(new ContainerToolkit.ContainerListAction(deleteContainerActionName, true, this, "Delete Container"));
    putAction(new ContainerToolkit.SplitPositionAction(splitContainerActionName, true, this, "Split Container"));
    putAction(new ContainerToolkit.ContainerElementAction(mergeContainerActionName, true, this, "Merge Container"));
    putAction(new ContainerToolkit.SelectContainersAction(selectContainerActionName, true, this, "Select Container"));

    // List Format action
    //
    putAction(new ListAction(listActionName, this, "List"));
    // List Format Style, List Type
    //
    putAction(new ListTypeAction(listDefaultActionName, true, this, "List Default", "[Default]"));
    // List type actions toggle the list element between "ol" and "ul" through listFormat. The
    // default entry carries "[Default]".
    putAction(new ListTypeAction(listOrderedActionName, true, this, "List Ordered", "ol"));
    putAction(new ListTypeAction(listUnorderedActionName, true, this, "List Unordered", "ul"));

    // List Indent
    //
    putAction(new IncreaseListIndentAction(increaseListIndentActionName, true, this, "Increase List Indent"));
    // List indent actions act on every list returned by the list toolkit's getLists and step their
    // margin-left. They do not change item nesting.
    putAction(new DecreaseListIndentAction(decreaseListIndentActionName, true, this, "Decrease List Indent"));

    // List Level
    //
    putAction(new ListToolkit.IncreaseListItemIndentAction(increaseListLevelActionName, true, this, "Increase List Level"));
    // The list level names are bound to the ListToolkit item-indent actions. The handlers below
    // invoke them by these same names.
    putAction(new ListToolkit.DecreaseListItemIndentAction(decreaseListLevelActionName, true, this, "Decrease List Level"));
    putAction(new ListToolkit.DisableListAction(disableListLevelActionName, this, "Disable List"));

    // Table Manipulation
    //
    putAction(new TableToolkit.InsertRowsAction(insertRowBeforeActionName, this, "Insert Row Before", true));
    // The last constructor argument picks the insertion side: true inserts before the current row,
    // false after it.
    putAction(new TableToolkit.InsertRowsAction(insertRowAfterActionName, this, "Insert Row After", false));
    putAction(new TableToolkit.InsertColumnsAction(insertColumnBeforeActionName, this, "Insert Column Before", true));
    putAction(new TableToolkit.InsertColumnsAction(insertColumnAfterActionName, this, "Insert Column After", false));

    // Table deletion, split and merge are registered with TableToolkit actions under the table
    // constant names.
    putAction(new TableToolkit.DeleteTablesAction(deleteTableActionName, this, "Delete Table"));
    putAction(new TableToolkit.DeleteRowsAction(deleteRowActionName, this, "Delete Row"));
    putAction(new TableToolkit.DeleteColumnsAction(deleteColumnActionName, this, "Delete Column"));
    putAction(new TableToolkit.DeleteCaptionsAction(deleteTableCaptionActionName, this, "Delete Caption"));
    putAction(new TableToolkit.SplitTablesAction(splitTableActionName, this, "Split Table"));
    putAction(new TableToolkit.MergeTablesAction(mergeTableActionName, this, "Merge Table"));

    // Conversion and auto-fit use the generic and extended table operation actions.
    putAction(new TableToolkit.TableOperationAction(convertTableActionName, this, "Convert Table"));
    putAction(new TableToolkit.ExtendedTableOperationAction(autoFitTableContentActionName, this, "Auto Fit Table Content"));

    // The valign toggle and its four value entries all write tableCellValignAttribute, so cell
    // alignment shows as one exclusive choice.
    putAction(new TableCellValignAction(tableCellValignActionName, this, "Table Cell VAlign"));
    putAction(new TableCellValignStyleAction(tableCellValignDefaultActionName, this, "[Default]", "[Default]"));
    putAction(new TableCellValignStyleAction(tableCellValignTopActionName, this, "Top", "top"));
    putAction(new TableCellValignStyleAction(tableCellValignMiddleActionName, this, "Middle", "middle"));
    putAction(new TableCellValignStyleAction(tableCellValignBottomActionName, this, "Bottom", "bottom"));
    putAction(new TableCellValignStyleAction(tableCellValignBaselineActionName, this, "Baseline", "baseline"));

    // Indent
    //
    putAction(new IncreaseIndentAction(increaseIndentActionName, true, this, "Increase Indent"));
    // Increase and decrease indent run the kit's indent handler lists, which are filled at the end
    // of this constructor.
    putAction(new DecreaseIndentAction(decreaseIndentActionName, true, this, "Decrease Indent"));
    // Register Import- & Exportflavors
    //
    FlavorHandlerRegistry importHandler = getImportHandler();
    // With no import handler available, no import flavors are created at all. createImportFlavor
    // is called only inside this guard.
    if (importHandler != null)
    {
      // The order of registration is HTML, plain text, URL, then rich text.
      importHandler.addFlavor(createImportFlavor(htmlImportFlavorId));
      importHandler.addFlavor(createImportFlavor(plainTextImportFlavorId));
      importHandler.addFlavor(createImportFlavor(urlImportFlavorId));
      importHandler.addFlavor(createImportFlavor(richTextImportFlavorId));
    }
    // Export flavors are added only when an export handler exists, in the order internal HTML,
    // HTML, image, clipboard.
    ExportProcessor exportHandler = getExportHandler();
    if (exportHandler != null)
    {
      exportHandler.addFlavor(createExportFlavor(roHtmlExportFlavorId));
      exportHandler.addFlavor(createExportFlavor(htmlExportFlavorId));
      exportHandler.addFlavor(createExportFlavor(imageExportFlavorId));
      exportHandler.addFlavor(createExportFlavor(clipboardExportFlavorId));
    }
    // Register default key handlers

    // Return Handling
    //
    getReturnHandlerList().addHandler(decreaseListLevelEmptyDotHandler);
    // On Return, the nested-list handler comes first and the top-level remove handler second.
    // Their parent-list tests are opposite, so for an empty list item at most one of the two can
    // fire.
    getReturnHandlerList().addHandler(removeListItemEmptyDotHandler);

    // Backspace Handling
    //
    getBackspaceHandlerList().insertHandlerBefore(getDeletePreviousParagraphBreakDotHandler(), decreaseBlockIndentDotAtStartHandler);
    // Both Backspace handlers are inserted ahead of the handler that deletes the previous
    // paragraph break. At a block start, a Backspace therefore first tries to outdent the block or
    // drop the list format before it merges paragraphs.
    getBackspaceHandlerList().insertHandlerBefore(getDeletePreviousParagraphBreakDotHandler(), removeListItemDotAtStartHandler);

    // Tab Handling
    //
    getTabHandlerList().insertHandlerBefore(getInsertRowAfterDotHandler(), increaseListLevelSelectionHandler);
    // Selection-based Tab handlers go ahead of the insert-row-after handler, and the block-start
    // handlers go ahead of the insert-tab handler. Tab thus indents a selection or a line start
    // before falling back to table navigation or a literal tab.
    getTabHandlerList().insertHandlerBefore(getInsertRowAfterDotHandler(), increaseBlockIndentSelectionHandler);
    getTabHandlerList().insertHandlerBefore(getInsertTabDotHandler(), increaseListLevelDotAtStartHandler);
    getTabHandlerList().insertHandlerBefore(getInsertTabDotHandler(), increaseBlockIndentDotAtStartHandler);

    // Shift+Tab mirrors Tab. Selection handlers sit ahead of insert-row-before, and the
    // block-start outdent handlers are inserted after the move-to-previous-cell handler, so table
    // cell navigation keeps priority for a bare dot.
    getShiftTabHandlerList().insertHandlerBefore(getInsertRowBeforeDotHandler(), decreaseListLevelSelectionHandler);
    getShiftTabHandlerList().insertHandlerBefore(getInsertRowBeforeDotHandler(), decreaseBlockIndentSelectionHandler);
    getShiftTabHandlerList().insertHandlerAfter(getMovePreviousTableCellDotHandler(), decreaseBlockIndentDotAtStartHandler);
    getShiftTabHandlerList().insertHandlerAfter(getMovePreviousTableCellDotHandler(), decreaseListLevelDotAtStartHandler);

    // Increase Indent Handling
    //
    getIncreaseIndentList().appendHandler(increaseListLevelSelectionHandler);
    // Handlers are appended with list-level handling ahead of block indent, for a selection and
    // then for a bare dot. A list item is meant to be nested deeper before its paragraph margin is
    // touched.
    getIncreaseIndentList().appendHandler(increaseBlockIndentSelectionHandler);
    getIncreaseIndentList().appendHandler(increaseListLevelDotHandler);
    getIncreaseIndentList().appendHandler(increaseBlockIndentDotHandler);

    // Decrease Indent Handling
    //
    getDecreaseIndentList().appendHandler(decreaseListLevelSelectionHandler);
    // Same order as the increase list: list level first, then block outdent, selection before dot.
    getDecreaseIndentList().appendHandler(decreaseBlockIndentSelectionHandler);
    getDecreaseIndentList().appendHandler(decreaseListLevelDotHandler);
    getDecreaseIndentList().appendHandler(decreaseBlockIndentDotHandler);
  }

  /**
   * Sets the automatically filling of empty paragraphs for the document
   */
  public void setFilterDocument(boolean filterDocument)
  {
    // Takes effect on the next initDocument call. It controls whether empty elements are filled
    // and the html/body structure is ensured there.
    this.filterDocument = filterDocument;
  }

  /**
   * Returns true if empty paragraphs are built for document loading
   */
  public final boolean getFilterDocument()
  {
    // Mirrors the flag that initDocument checks before filling empty elements.
    return filterDocument;
  }

  /**
   * Returns the filter used to build empty paragraphs for document loading
   */
  public final EmptyElementFiller getDocumentFilter()
  {
    // The same filler instance is reused for every document this kit initialises.
    return documentFilter;
  }


  //---------------------------------------------------------------------------------------
  // Private helper methods
  //---------------------------------------------------------------------------------------

  /**
   * Loads the default user agent stylesheet
   * 
   * @return the loaded stylesheet
   */
  private CSSStyleSheet loadUserAgentStyleSheet()
  {
    // Lazy load. The field stays null on failure, so each later call retries the load until one
    // succeeds.
    if (userAgentStyleSheet == null)
    {
      try
      {
        // Loads a transitional HTML stylesheet provided by XhtmlUtils.
        userAgentStyleSheet = XhtmlUtils.getTransitionalStyleSheet();
      }
      catch (Throwable exception)
      {
        // Failures of any kind, including errors, are printed and swallowed. The method then
        // returns null and the caller still proceeds with a null stylesheet.
        exception.printStackTrace();
      }
    }
    return userAgentStyleSheet;
  }

  /**
   * Returns the element list holding the document element
   */
  public final SelectionListModel getHTMLRoot()
  {
    // Gives outside code the same element list that the element-editable actions and
    // htmlElementFormatList operate on.
    return htmlRoot;
  }

  /**
   * Adds a formatitem that can be used for formatting the elements of the document
   * 
   * @param format - the format that should be added
   */
  public void addHTMLElementFormat (FormatValue format)
  {
    // A null format is ignored. On the first real format, the manager is created, pointed at
    // htmlRoot and given an ObjectFormatResolver, so every added format resolves against the
    // document's root element.
    if (format != null)
    {
      if (htmlElementFormatList == null)
      {
        // Created here, not in the constructor, so a kit that never adds element formats never
        // builds the manager.
        htmlElementFormatList = new FormatManager();
        htmlElementFormatList.setSelection(htmlRoot);
        htmlElementFormatList.setResolver(new ObjectFormatResolver());
      }
      // The format is added after the manager's selection and resolver are in place.
      htmlElementFormatList.addFormat(format);
    }
  }

  /**
   * Removes a formatitem from the document
   * 
   * @param format - the format that should be removed
   */
  public void removeHTMLElementFormat (FormatValue format)
  {
    // Removing before any format has been added leaves nothing to do, because the manager does not
    // exist yet.
    if (htmlElementFormatList != null)
    {
      htmlElementFormatList.removeFormat(format);
    }
  }

  //-------------------------------------------------------------------------------------------------
  //Document handling methods
  //-------------------------------------------------------------------------------------------------

  @Override
  public void initDocument()
  {
    // The superclass initialises the document first, and then the stylesheet is attached. Filling
    // empty elements comes last so that it works on the prepared document.
    super.initDocument();
    initUserAgentStyleSheets();
    // Ensure that an appropriate document structure is available
    XMLDocumentView component = getComponent();
    // Filling runs only when the flag is set and this kit is the component's active kit. A kit
    // attached elsewhere does not alter the document.
    if (filterDocument && component.getEditorKit() == this)
    {
      UndoableEditManager undoableEditManager = getUndoableEditManager();
      // The prior enabled state is saved so the finally block restores exactly that state, rather
      // than always enabling undo.
      boolean wasEnabled = undoableEditManager.isEnabled();
      try
      {
        undoableEditManager.setEnabled(false);
        // Empty element filling and structure repair run with undo off, so the user cannot undo
        // the document back into an empty or body-less state.
        documentFilter.fillEmptyElements(getDocument(), getStyledDocument());
        ensureDocumentStructure();
      }
      finally
      {
        // Runs even if filling or structure repair throws, so undo recording is never left
        // switched off.
        undoableEditManager.setEnabled(wasEnabled);
      }
    }
  }

  /**
   * Handles three cases: no root element (build html, body and a paragraph), a root with no body
   * (append a body with a paragraph), or a body with no editable element (insert a paragraph at
   * offset 0). Non-HTMLDocument documents are left unchanged.
   */
  private final void ensureDocumentStructure ()
  {
    Document document = getDocument();
    // Only HTML DOM documents are repaired. Other XML documents pass through untouched.
    if (document instanceof HTMLDocument)
    {
      Node rootElement = document.getDocumentElement();
      if (rootElement == null)
      {
        // Both new elements are created in the XHTML namespace so they match elements produced by
        // an XHTML parser.
        Node htmlElement = document.createElementNS("http://www.w3.org/1999/xhtml", "html");
        Node bodyTag = document.createElementNS("http://www.w3.org/1999/xhtml", "body");
        // The paragraph is created relative to the body node and appended before the body is
        // attached to html, so the tree is complete when it enters the document.
        bodyTag.appendChild(createEmptyDefaultParagraph(bodyTag));
        htmlElement.appendChild(bodyTag);
        document.appendChild(htmlElement);
      }
      else
      {
        // XhtmlUtils locates the body under the existing root. A null result means there is no
        // body to reuse.
        Node bodyTag = XhtmlUtils.getBodyElement(document);
        if (bodyTag == null)
        {
          // A missing body is appended as the last child of the existing root, with a default
          // paragraph already inside it.
          Node newBodyTag = document.createElementNS("http://www.w3.org/1999/xhtml", "body");
          newBodyTag.appendChild(createEmptyDefaultParagraph(newBodyTag));
          rootElement.appendChild(newBodyTag);
        }
        else
        {
          // The body holds no editable element: insert a paragraph
          if (getEditableElementIterator().findNext(bodyTag, 0, ResizeFlags.STANDARD) == null)
          {
            // An existing body without an editable element gets a paragraph through an insertion
            // operation positioned at its first child offset. prepareParagraph must be called
            // before doEdit.
            InsertionOperation2 insertParagraph = new InsertionOperation2(this);
            insertParagraph.setPosition(bodyTag, 0);
            insertParagraph.prepareParagraph();
            insertParagraph.doEdit();
          }
        }
      }
    }
  }

  /**
   * Applies the user agent stylesheet to the component's document
   * if this kit is the component's editor kit.
   */
  protected void initUserAgentStyleSheets()
  {
    // Like the filter step, the stylesheet is applied only when this kit is the component's active
    // editor kit.
    XMLDocumentView component = getComponent();
    if (component.getEditorKit() == this)
    {
      // The loaded sheet is cast to CSSStyleSheetImpl because prepareDocument takes that type. If
      // loading failed, null is passed on.
      XhtmlUtils.prepareDocument(component.getStyledDocument(), component.getXMLContainer(), (CSSStyleSheetImpl) loadUserAgentStyleSheet());
    }
  }

  //-------------------------------------------------------------------------------------------------
  //Edit methods
  //-------------------------------------------------------------------------------------------------

  @Override
  protected FlavorHandler createImportFlavor(String id)
  {
    // Ids are compared without regard to case. An id that matches no branch, such as the
    // inline-style and pure-plain import ids, is passed to the superclass.
    if (id.equalsIgnoreCase(htmlImportFlavorId))
    {
      return createHtmlImportFlavor();
    }
    if (id.equalsIgnoreCase(plainTextImportFlavorId))
    {
      // The plain text importer is given the label "Plain Text". The rich text and URL importers
      // are constructed with their id alone.
      return new PlainTextImportFlavor(plainTextImportFlavorId, "Plain Text");
    }
    if (id.equalsIgnoreCase(richTextImportFlavorId))
    {
      return new RichTextImportFlavor(richTextImportFlavorId);
    }
    if (id.equalsIgnoreCase(urlImportFlavorId))
    {
      return new UrlImportFlavor(urlImportFlavorId);
    }
    return super.createImportFlavor(id);
  }

  /**
   * Builds the HTML importer together with a registry of which HTML elements and attributes it
   * keeps and how alternate element names are folded into the editor's own names.
   */
  private FlavorHandler createHtmlImportFlavor()
  {
    // The importer is labelled "HTML" and gets its format handler at the end of this method.
    XhtmlImport htmlImporter = new XhtmlImport(htmlImportFlavorId, "HTML");

    ElementRegistry elementRegistry = new ElementRegistry();
    elementRegistry.setDefault(3);
    elementRegistry.setValue(3, 2);
    // Alternate spellings are normalised on import: "b" becomes "strong", "i" becomes "em", and
    // "s" becomes "strike". This matches the descriptors used by the bold, italic and
    // strike-through actions.
    elementRegistry.addInlineRule(FormatRule.forNamesWithValue(new String[] { "strong", "b" }, "strong"));
    elementRegistry.addInlineRule(FormatRule.forNamesWithValue(new String[] { "em", "i" }, "em"));
    elementRegistry.addInlineRule(FormatRule.forName("u"));
    elementRegistry.addInlineRule(FormatRule.forNamesWithValue(new String[] { "strike", "s" }, "strike"));
    elementRegistry.addInlineRule(FormatRule.forName("sup sub"));
    // Both anchor kinds are kept on import, "a" with "href" and "a" with "id", matching the
    // hyperlink and bookmark descriptors of the reference toolkit.
    elementRegistry.addInlineRule(FormatRule.forPair("a", "href"));
    elementRegistry.addInlineRule(FormatRule.forPair("a", "id"));

    // Style attributes are kept through a pattern rule. Block alignment is accepted only for left,
    // right, center and justify, the same values the align actions write.
    elementRegistry.addStyleRule(FormatRule.forPattern("style"));
    elementRegistry.addBlockAttributeRule(FormatRule.forPairWithNames(null, "align", new String[] { "left", "right", "center", "justify" }));

    // Table-level attributes kept on import: border, width, height, cellspacing and cellpadding.
    elementRegistry.addTableAttributeRule(FormatRule.forPattern("border"));
    elementRegistry.addTableAttributeRule(FormatRule.forPattern("width"));
    elementRegistry.addTableAttributeRule(FormatRule.forPattern("height"));
    elementRegistry.addTableAttributeRule(FormatRule.forPattern("cellspacing"));
    elementRegistry.addTableAttributeRule(FormatRule.forPattern("cellpadding"));

    // Cell attributes kept on import include span counts, size and valign. The valign value is the
    // attribute that the cell valign actions edit.
    elementRegistry.addCellAttributeRule(FormatRule.forPattern("colspan"));
    elementRegistry.addCellAttributeRule(FormatRule.forPattern("rowspan"));
    elementRegistry.addCellAttributeRule(FormatRule.forPattern("width"));
    elementRegistry.addCellAttributeRule(FormatRule.forPattern("height"));
    elementRegistry.addCellAttributeRule(FormatRule.forPattern("valign"));

    // The registry reaches the importer through a FormatHandler, not directly.
    FormatHandler formatHandler = new FormatHandler();
    formatHandler.setFormat(elementRegistry);
    htmlImporter.setFormatHandler(formatHandler);
    return htmlImporter;
  }

  /**
   * Matches ids case-insensitively, like createImportFlavor, and hands any id not listed here to
   * the superclass.
   */
  @Override
  protected ExportFlavor createExportFlavor(String id)
  {
    if (id.equalsIgnoreCase(roHtmlExportFlavorId))
    {
      // Internal HTML export uses its own MIME type string with a Java String representation
      // class, and exports without the selection-only flag.
      return new HTMLExportFlavor(roHtmlExportFlavorId, "text/ro-html; class=java.lang.String", "HTML (intern)");
    }
    if (id.equalsIgnoreCase(htmlExportFlavorId))
    {
      // The public HTML flavor is limited to the selection, unlike the internal HTML flavor above.
      HTMLExportFlavor htmlExporter = new HTMLExportFlavor(htmlExportFlavorId, "text/html; class=java.lang.String", "HTML");
      htmlExporter.setSelectionOnly(true);
      return htmlExporter;
    }
    if (id.equalsIgnoreCase(imageExportFlavorId))
    {
      // Image and clipboard exporters are constructed from their ids alone.
      return new ImageExportFlavor(imageExportFlavorId);
    }
    if (id.equalsIgnoreCase(clipboardExportFlavorId))
    {
      return new ClipboardExportFlavor(clipboardExportFlavorId);
    }
    return super.createExportFlavor(id);
  }

  //-------------------------------------------------------------------------------------------------
  // Properties
  //-------------------------------------------------------------------------------------------------

  public FormatValue getBoldFormat()
  {
    return boldFormat;
  }

  public FormatValue getItalicFormat()
  {
    return italicFormat;
  }

  public FormatValue getUnderlineFormat()
  {
    return underlineFormat;
  }

  public FormatValue getStrikeThroughFormat()
  {
    return strikeThroughFormat;
  }

  public FormatValue getScriptFormat()
  {
    return scriptFormat;
  }

  public FormatValue getFontFamilyFormat()
  {
    return fontFamilyFormat;
  }

  public FormatValue getFontSizeFormat()
  {
    return fontSizeFormat;
  }

  public FormatValue getColorFormat()
  {
    return colorFormat;
  }

  public FormatValue getBackgroundColorFormat()
  {
    return backgroundColorFormat;
  }

  public FormatValue getBlockIndentFormat()
  {
    return blockIndentFormat;
  }

  /**
   * The same stepper instances are used by the indent actions and by the caret helpers, so a
   * change to one of them affects both.
   */
  public CssLengthStepper getBlockIndentIncIterator()
  {
    return blockIndentIncIterator;
  }

  public CssLengthStepper getBlockIndentDecIterator()
  {
    return blockIndentDecIterator;
  }

  public FormatValue getStyleTemplateFormat()
  {
    return styleTemplateFormat;
  }

  public FormatValue getAlignFormat()
  {
    return alignFormat;
  }

  /**
   * Reads margin-left for the element at the dot and maps it through the increase stepper. It
   * returns null when there is no caret, no dot or no dot element, and also when the stepper's map
   * gives null. The dot handlers treat null as "nothing to indent".
   */
  private FormatValue getIncreaseBlockIndentFormatAtCaret()
  {
    Caret caret = getCaret();
    if (caret != null && caret.hasDot())
    {
      BoundaryPoint dot = caret.getDot();
      CaretRange dotElement = caret.getDotElement();
      if (dot != null && dotElement != null)
      {
        // The current value is read from the dot's element, not from the block.
        FormatValue format = getFormatForElement(dotElement, blockIndentFormat);
        // Mapping the value through the increase stepper gives the value one step higher.
        return blockIndentIncIterator.map(format);
      }
    }
    return null;
  }

  /**
   * Same as the increase helper but maps through the decrease stepper. A null result, for example
   * when the stepper gives null at its lower bound, makes the outdent handlers decline.
   */
  final FormatValue getDecreaseBlockIndentFormatAtCaret()
  {
    Caret caret = getCaret();
    if (caret != null && caret.hasDot())
    {
      BoundaryPoint dot = caret.getDot();
      CaretRange dotElement = caret.getDotElement();
      if (dot != null && dotElement != null)
      {
        FormatValue format = getFormatForElement(dotElement, blockIndentFormat);
        return blockIndentDecIterator.map(format);
      }
    }
    return null;
  }

  /**
   * Finds the list containing the dot's list item and maps that list's margin-left through the
   * list indent increase stepper. The result is null when the dot is not inside a list item of a
   * known list.
   */
  public FormatValue getNextListIndentByCaret()
  {
    Caret caret = getCaret();
    if (caret != null && caret.hasDot())
    {
      BoundaryPoint dot = caret.getDot();
      BlockRange dotBlock = caret.getDotBlock();
      if (dot != null && dotBlock != null)
      {
        // The list item comes from the dot's block range, and the list toolkit resolves the list
        // element that holds it.
        Node listItem = dotBlock.getListItem();
        Node listNode = getListToolkit().getListForListItem(listItem);
        if (listItem != null && listNode != null)
        {
          FormatValue format = getFormatForNode(listNode, listIndentFormat);
          // The value is read from the list node, not from the item, because list indent applies
          // to the list element as a whole.
          return listIndentIncIterator.map(format);
        }
      }
    }
    return null;
  }

  /**
   * Counterpart of getNextListIndentByCaret using the decrease stepper.
   * DecreaseListIndentDotAtStartHandler declines when this returns null.
   */
  public FormatValue getPreviousListIndentByCaret()
  {
    Caret caret = getCaret();
    if (caret != null && caret.hasDot())
    {
      BoundaryPoint dot = caret.getDot();
      BlockRange dotBlock = caret.getDotBlock();
      if (dot != null && dotBlock != null)
      {
        Node listItem = dotBlock.getListItem();
        Node listNode = getListToolkit().getListForListItem(listItem);
        if (listItem != null && listNode != null)
        {
          FormatValue format = getFormatForNode(listNode, listIndentFormat);
          return listIndentDecIterator.map(format);
        }
      }
    }
    return null;
  }

  public FormatValue getListFormat()
  {
    return listFormat;
  }

  public FormatValue getListIndentFormat()
  {
    return listIndentFormat;
  }

  public CssLengthStepper getListIndentIncIterator()
  {
    return listIndentIncIterator;
  }

  public CssLengthStepper getListIndentDecIterator()
  {
    return listIndentDecIterator;
  }

  // Indent Action Instances
  //
  public BooleanCondition getIncreaseBlockIndentSelectionHandler()
  {
    return increaseBlockIndentSelectionHandler;
  }

  public BooleanCondition getDecreaseBlockIndentSelectionHandler()
  {
    return decreaseBlockIndentSelectionHandler;
  }

  public BooleanCondition getIncreaseBlockIndentDotHandler()
  {
    return increaseBlockIndentDotHandler;
  }

  public BooleanCondition getDecreaseBlockIndentDotHandler()
  {
    return decreaseBlockIndentDotHandler;
  }

  public BooleanCondition getIncreaseBlockIndentDotAtStartHandler()
  {
    return increaseBlockIndentDotAtStartHandler;
  }

  public BooleanCondition getDecreaseBlockIndentDotAtStartHandler()
  {
    return decreaseBlockIndentDotAtStartHandler;
  }

  // List Handler Instances
  //
  public BooleanCondition getIncreaseListLevelSelectionHandler()
  {
    return increaseListLevelSelectionHandler;
  }

  public BooleanCondition getDecreaseListLevelSelectionHandler()
  {
    return decreaseListLevelSelectionHandler;
  }

  public BooleanCondition getIncreaseListLevelDotHandler()
  {
    return increaseListLevelDotHandler;
  }

  public BooleanCondition getDecreaseListLevelDotHandler()
  {
    return decreaseListLevelDotHandler;
  }

  public BooleanCondition getIncreaseListLevelDotAtStartHandler()
  {
    return increaseListLevelDotAtStartHandler;
  }

  public BooleanCondition getDecreaseListLevelDotAtStartHandler()
  {
    return decreaseListLevelDotAtStartHandler;
  }

  public BooleanCondition getDecreaseListLevelEmptyDotHandler()
  {
    return decreaseListLevelEmptyDotHandler;
  }

  public BooleanCondition getIncreaseListIndentDotAtStartHandler()
  {
    return increaseListIndentDotAtStartHandler;
  }

  public BooleanCondition getDecreaseListIndentDotAtStartHandler()
  {
    return decreaseListIndentDotAtStartHandler;
  }

  public BooleanCondition getRemoveListItemDotAtStartHandler()
  {
    return removeListItemDotAtStartHandler;
  }

  public BooleanCondition getRemoveListItemEmptyDotHandler()
  {
    return removeListItemEmptyDotHandler;
  }

  //-------------------------------------------------------------------------------------------------
  // Action Classes
  //-------------------------------------------------------------------------------------------------

  public static class ElementEditableAction
     extends ListBackedAction
  {
    /**
     * Adds an editability check to the action's requirements. Between beginUpdate and endUpdate it
     * is pointed at the kit's root element list.
     */
    private ElementEditabilityRequirement editabilityRequirement = new ElementEditabilityRequirement();

    /**
     * The editor must be an XHTMLEditorKit, since it is cast to reach getHTMLRoot. The action
     * always uses an ElementFormattingOperation, so formats apply to the root element in the html
     * list.
     */
    public ElementEditableAction (String name, boolean sticky, XMLEditorKit editor, String text, FormatValue format, FormatValue gatheredFormat,
       boolean runIfNull)
    {
      super(name, sticky, editor, text, format, gatheredFormat, runIfNull, new ElementFormattingOperation(), ((XHTMLEditorKit) editor)
         .getHTMLRoot());
      editabilityRequirement.setEditorKit(editor);
      addRequirement(editabilityRequirement);
    }

    /**
     * The element list is set only for the duration of an update and cleared in endUpdate, so the
     * requirement holds no element list between updates.
     */
    @Override
    public void beginUpdate()
    {
      super.beginUpdate();
      editabilityRequirement.setElementList(((XHTMLEditorKit) getEditorKit2()).getHTMLRoot());
    }

    /**
     * Calls the superclass first and then clears the element list, the reverse of beginUpdate's
     * order.
     */
    @Override
    public void endUpdate()
    {
      super.endUpdate();
      editabilityRequirement.setElementList(null);
    }
  }

  /**
   * Same editability wiring as ElementEditableAction, but built on FormatAction with a
   * FormatMapper for the gathered value and no run-if-null flag.
   */
  public static class ElementEditableFormatAction
     extends FormatAction
  {
    private ElementEditabilityRequirement editabilityRequirement = new ElementEditabilityRequirement();

    /**
     * The editor is cast to XHTMLEditorKit. Passing any other kit type fails here with a class
     * cast.
     */
    public ElementEditableFormatAction (String name, boolean sticky, XMLEditorKit editor, String text, FormatValue format, FormatMapper gatheredFormat)
    {
      super(name, sticky, editor, text, format, gatheredFormat, new ElementFormattingOperation(), ((XHTMLEditorKit) editor).getHTMLRoot());
      editabilityRequirement.setEditorKit(editor);
      addRequirement(editabilityRequirement);
    }

    @Override
    public void beginUpdate()
    {
      super.beginUpdate();
      editabilityRequirement.setElementList(((XHTMLEditorKit) getEditorKit2()).getHTMLRoot());
    }

    @Override
    public void endUpdate()
    {
      super.endUpdate();
      editabilityRequirement.setElementList(null);
    }
  }

  //-------------------------------------------------------------------------------------------------
  // Inner Class
  //-------------------------------------------------------------------------------------------------

  final class HTMLElementList
     extends AbstractCaretElementList
  {
    /**
     * The selection and the dot give the same result: both collect only the document's root
     * element, whatever the caret covers.
     */
    @Override
    protected void collectForSelection(Caret caret, List elementList)
    {
      collectDocumentElement(elementList);
    }

    @Override
    protected void collectForDot(Caret caret, List elementList)
    {
      collectDocumentElement(elementList);
    }

    /**
     * Nothing in this list depends on changes to its contents, so the callback is left empty.
     */
    @Override
    protected void listChanged(List elementList)
    {
      // nothing to do
    }

    /**
     * Adds at most one element. With no document, or a document without a root element, the list
     * stays empty.
     */
    private void collectDocumentElement (List elementList)
    {
      Document document = XHTMLEditorKit.this.getDocument();
      if (document != null)
      {
        Element htmlElement = document.getDocumentElement();
        if (htmlElement != null)
        {
          elementList.add(htmlElement);
        }
      }
    }
  }

  /**
   * The gathered value is the descriptor's first name, "strong", and run-if-null is true, so the
   * toggle acts when the caret has no bold value yet.
   */
  public static class BoldAction
     extends InlineToolkit.ToggleInlineFormatAction
  {
    public BoldAction (String actionName, XHTMLEditorKit editorKit, String text)
    {
      super(actionName, true, editorKit, text, editorKit.getBoldFormat(), boldElementDescriptor.selectFirst(), true);
    }
  }

  public static class BoldStyleAction
     extends InlineToolkit.ToggleInlineFormatAction
  {
    public BoldStyleAction (String actionName, boolean sticky, XHTMLEditorKit editorKit, String text, String elementName)
    {
      super(actionName, sticky, editorKit, text, editorKit.getBoldFormat(), boldElementDescriptor.fromValue(elementName), true);
      // The action value is the element name or "[Default]". It is the value shown for this entry.
      setActionValue(elementName);
    }
  }

  public static class ItalicAction
     extends InlineToolkit.ToggleInlineFormatAction
  {
    public ItalicAction (String actionName, XHTMLEditorKit editorKit, String text)
    {
      // Italic toggle, built like BoldAction, with the first name "em" as its gathered value.
      super(actionName, true, editorKit, text, editorKit.getItalicFormat(), italicElementDescriptor.selectFirst(), true);
    }
  }

  public static class ItalicStyleAction
     extends InlineToolkit.ToggleInlineFormatAction
  {
    public ItalicStyleAction (String actionName, boolean sticky, XHTMLEditorKit editorKit, String text, String elementName)
    {
      // The element name is turned into a format value through the italic descriptor, and the same
      // name becomes the action value.
      super(actionName, sticky, editorKit, text, editorKit.getItalicFormat(), italicElementDescriptor.fromValue(elementName), true);
      setActionValue(elementName);
    }
  }

  public static class UnderlineAction
     extends InlineToolkit.ToggleInlineFormatAction
  {
    public UnderlineAction (String actionName, XHTMLEditorKit editorKit, String text)
    {
      // Underline toggle, built like BoldAction, with "u" as its only name.
      super(actionName, true, editorKit, text, editorKit.getUnderlineFormat(), underlineElementDescriptor.selectFirst(), true);
    }
  }

  public static class UnderlineStyleAction
     extends InlineToolkit.ToggleInlineFormatAction
  {
    public UnderlineStyleAction (String actionName, boolean sticky, XHTMLEditorKit editorKit, String text, String elementName)
    {
      super(actionName, sticky, editorKit, text, editorKit.getUnderlineFormat(), underlineElementDescriptor.fromValue(elementName), true);
      setActionValue(elementName);
    }
  }

  public static class StrikeThroughAction
     extends InlineToolkit.ToggleInlineFormatAction
  {
    public StrikeThroughAction (String actionName, XHTMLEditorKit editorKit, String text)
    {
      // Strike-through toggle, built like BoldAction, with "strike" as the gathered value.
      super(actionName, true, editorKit, text, editorKit.getStrikeThroughFormat(), strikeThroughElementDescriptor.selectFirst(), true);
    }
  }

  public static class StrikeThroughStyleAction
     extends InlineToolkit.ToggleInlineFormatAction
  {
    public StrikeThroughStyleAction (String actionName, boolean sticky, XHTMLEditorKit editorKit, String text, String elementName)
    {
      super(actionName, sticky, editorKit, text, editorKit.getStrikeThroughFormat(), strikeThroughElementDescriptor.fromValue(elementName), true);
      setActionValue(elementName);
    }
  }

  /**
   * No gathered value and run-if-null false: unlike the bold toggle, this entry has no specific
   * script value of its own to apply.
   */
  public static class ScriptAction
     extends InlineToolkit.ToggleInlineFormatAction
  {
    public ScriptAction (String actionName, boolean sticky, XHTMLEditorKit editorKit, String text)
    {
      super(actionName, sticky, editorKit, text, editorKit.getScriptFormat(), null, false);
    }
  }

  public static class ScriptStyleAction
     extends InlineToolkit.ToggleInlineFormatAction
  {
    public ScriptStyleAction (String actionName, boolean sticky, XHTMLEditorKit editorKit, String text, String elementname)
    {
      // The element name selects either "sup" or "sub" from the shared script descriptor.
      super(actionName, sticky, editorKit, text, editorKit.getScriptFormat(), scriptElementDescriptor.fromValue(elementname), true);
      setActionValue(elementname);
    }
  }

  /**
   * Private, unlike the other toggles. It is only instantiated from this kit's constructor.
   */
  private static class FontFamilyAction
     extends InlineToolkit.ToggleInlineFormatAction
  {
    public FontFamilyAction (String actionName, boolean sticky, XHTMLEditorKit editorKit, String text)
    {
      super(actionName, sticky, editorKit, text, editorKit.getFontFamilyFormat(), null, false);
    }
  }

  public static class FontFamilyStyleAction
     extends InlineToolkit.ToggleInlineFormatAction
  {
    public FontFamilyStyleAction (String actionName, boolean sticky, XHTMLEditorKit editorKit, String text, String propertyValue)
    {
      // Property style actions pass false for run-if-null, while the element style actions above
      // pass true.
      super(actionName, sticky, editorKit, text, editorKit.getFontFamilyFormat(), fontFamilyAttributeDescriptor.fromValue(propertyValue), false);
      setActionValue(propertyValue);
    }
  }

  private static class FontSizeAction
     extends InlineToolkit.ToggleInlineFormatAction
  {
    public FontSizeAction (String actionName, boolean sticky, XHTMLEditorKit editorKit, String text)
    {
      super(actionName, sticky, editorKit, text, editorKit.getFontSizeFormat(), null, false);
    }
  }

  public static class FontSizeStyleAction
     extends InlineToolkit.ToggleInlineFormatAction
  {
    public FontSizeStyleAction (String actionName, boolean sticky, XHTMLEditorKit editorKit, String text, String propertyValue)
    {
      // Values are CSS lengths such as "12pt", mapped through the font-size descriptor.
      super(actionName, sticky, editorKit, text, editorKit.getFontSizeFormat(), fontSizeAttributeDescriptor.fromValue(propertyValue), false);
      setActionValue(propertyValue);
    }
  }

  public static class IncreaseFontSizeAction
     extends InlineToolkit.ApplyInlineFormatAction
  {
    public IncreaseFontSizeAction (String actionName, boolean sticky, XHTMLEditorKit editorKit, String text)
    {
      // Reads the stepper field directly from the outer kit. The field must be assigned before the
      // constructor registers this action.
      super(actionName, sticky, editorKit, text, editorKit.getFontSizeFormat(), editorKit.fontSizeIncIterator);
    }
  }

  public static class DecreaseFontSizeAction
     extends InlineToolkit.ApplyInlineFormatAction
  {
    public DecreaseFontSizeAction (String actionName, boolean sticky, XHTMLEditorKit editorKit, String text)
    {
      // Same as the increase action, but with the down-stepping iterator created with mode 1.
      super(actionName, sticky, editorKit, text, editorKit.getFontSizeFormat(), editorKit.fontSizeDecIterator);
    }
  }

  public static class ColorAction
     extends InlineToolkit.ToggleInlineFormatAction
  {
    public ColorAction (String actionName, boolean sticky, XHTMLEditorKit editorKit, String text)
    {
      // Color toggle with no fixed value of its own.
      super(actionName, sticky, editorKit, text, editorKit.getColorFormat(), null, false);
    }
  }

  public static class ColorStyleAction
     extends InlineToolkit.ToggleInlineFormatAction
  {
    public ColorStyleAction (String actionName, boolean sticky, XHTMLEditorKit editorKit, String text, String propertyValue)
    {
      // Colors are CSS keywords mapped through the color property descriptor.
      super(actionName, sticky, editorKit, text, editorKit.getColorFormat(), colorAttributeDescriptor.fromValue(propertyValue), false);
      setActionValue(propertyValue);
    }
  }

  public static class BackgroundColorAction
     extends InlineToolkit.ToggleInlineFormatAction
  {
    public BackgroundColorAction (String actionName, boolean sticky, XHTMLEditorKit editorKit, String text)
    {
      super(actionName, sticky, editorKit, text, editorKit.getBackgroundColorFormat(), null, false);
    }
  }

  public static class BackgroundColorStyleAction
     extends InlineToolkit.ToggleInlineFormatAction
  {
    public BackgroundColorStyleAction (String actionName, boolean sticky, XHTMLEditorKit editorKit, String text, String propertyValue)
    {
      // Background keywords are mapped through the background-color descriptor onto the kit's
      // shared background format.
      super(actionName, sticky, editorKit, text, editorKit.getBackgroundColorFormat(), backgroundColorAttributeDescriptor.fromValue(propertyValue),
         false);
      setActionValue(propertyValue);
    }
  }

  public static class StyleTemplateAction
     extends BlockToolkit.ApplyParagraphFormatAction
  {
    public StyleTemplateAction (String actionName, XHTMLEditorKit editorKit, String text)
    {
      // Applies the style template paragraph format with no fixed value. The entries below each
      // supply one element name.
      super(actionName, true, editorKit, text, editorKit.getStyleTemplateFormat(), null, false);
    }
  }

  public static class StyleTemplateStyleAction
     extends BlockToolkit.ApplyParagraphFormatAction
  {
    public StyleTemplateStyleAction (String actionName, boolean sticky, XHTMLEditorKit editorKit, String text, String elementName)
    {
      // The element name is resolved through the style template ListFormat itself, so only names
      // from "p h1 h2 h3 h4 h5 h6 pre" map to a template.
      super(actionName, true, editorKit, text, editorKit.getStyleTemplateFormat(), editorKit.getStyleTemplateFormat().fromValue(elementName), false);
      setActionValue(elementName);
    }
  }

  public static class AlignAction
     extends BlockToolkit.ApplyParagraphFormatAction
  {
    public AlignAction (String actionName, XHTMLEditorKit editorKit, String text)
    {
      // Base alignment action with no fixed value.
      super(actionName, true, editorKit, text, editorKit.getAlignFormat(), null, false);
    }
  }

  public static class AlignStyleAction
     extends BlockToolkit.ApplyParagraphFormatAction
  {
    public AlignStyleAction (String actionName, boolean sticky, XHTMLEditorKit editorKit, String text, String attributeValue)
    {
      // Run-if-null is true here, unlike the style template entries, so the action still acts when
      // the current paragraphs carry no align value.
      super(actionName, true, editorKit, text, editorKit.getAlignFormat(), alignAttributeDescriptor.fromValue(attributeValue), true);
      setActionValue(attributeValue);
    }
  }

  public static class BlockIndentAction
     extends BlockToolkit.ApplyParagraphFormatAction
  {
    public BlockIndentAction (String actionName, boolean sticky, XHTMLEditorKit editorKit, String text)
    {
      // Applies margin-left as a paragraph format with no fixed value.
      super(actionName, sticky, editorKit, text, editorKit.getBlockIndentFormat(), null, false);
    }
  }

  public static class BlockIndentStyleAction
     extends BlockToolkit.ApplyParagraphFormatAction
  {
    public BlockIndentStyleAction (String actionName, boolean sticky, XHTMLEditorKit editorKit, String text, String propertyValue)
    {
      // A fixed margin-left value, mapped through the margin-left property descriptor, applied as
      // a paragraph format.
      super(actionName, sticky, editorKit, text, editorKit.getBlockIndentFormat(), marginLeftAttributeDescriptor.fromValue(propertyValue), false);
      setActionValue(propertyValue);
    }
  }

  public static class IncreaseBlockIndentAction
     extends EditorAction
  {
    /**
     * The incoming editor parameter is passed on. performAction later reads the kit back through
     * getEditorKit2 and casts it to XHTMLEditorKit.
     */
    public IncreaseBlockIndentAction (String name, boolean sticky, XHTMLEditorKit editor, String text)
    {
      super(name, sticky, editor, text, 39);
    }

    @Override
    protected void performAction(ActionEvent e)
    {
      XHTMLEditorKit editor = (XHTMLEditorKit) getEditorKit2();
      Caret caret = getCaret2();
      if (editor != null && caret != null)
      {
        // A selection takes priority over the dot. Every element touched by the selection ranges
        // is collected and stepped once.
        if (caret.hasSelection())
        {
          ArrayList selectedElements = new ArrayList();
          CaretRange[] selection = caret.getSelectionList();
          // The false flag is passed to collectElements, so its meaning comes from that method,
          // not from this action.
          editor.collectElements(selection, selectedElements, false);
          applyBlockIndent(selectedElements, editor);
          // The original selection ranges are reselected after formatting so the user keeps the
          // same selection.
          caret.select(selection);
        }
        else if (caret.hasDot())
        {
          // Without a selection, only the element under the dot is indented. No dot element means
          // nothing happens.
          CaretRange dotElement = caret.getDotElement();
          if (dotElement != null)
          {
            ArrayList selectedElements = new ArrayList();
            selectedElements.add(dotElement);
            applyBlockIndent(selectedElements, editor);
          }
        }
      }
    }

    /**
     * Builds a one-shot iteration that steps margin-left on each collected element through the
     * increase stepper. apply performs the change and commit finishes it, so the two calls must
     * stay in this order.
     */
    private void applyBlockIndent(ArrayList selectedElements, XHTMLEditorKit editor)
    {
      ElementIterationFormatting indentProcessor = new ElementIterationFormatting(getEditorKit2());
      indentProcessor.setItems((Collection) selectedElements);
      indentProcessor.setFormat(editor.getBlockIndentFormat());
      indentProcessor.setStepper(editor.getBlockIndentIncIterator());
      indentProcessor.apply();
      indentProcessor.commit();
    }
  }

  public static class DecreaseBlockIndentAction
     extends EditorAction
  {
    public DecreaseBlockIndentAction (String name, boolean sticky, XHTMLEditorKit editor, String text)
    {
      super(name, sticky, editor, text, 39);
    }

    @Override
    protected void performAction(ActionEvent e)
    {
      XHTMLEditorKit editor = (XHTMLEditorKit) getEditorKit2();
      Caret caret = getCaret2();
      if (editor != null && caret != null)
      {
        if (caret.hasSelection())
        {
          ArrayList selectedElements = new ArrayList();
          CaretRange[] selection = caret.getSelectionList();
          editor.collectElements(selection, selectedElements, false);
          applyBlockOutdent(selectedElements, editor);
          caret.select(selection);
        }
        else if (caret.hasDot())
        {
          CaretRange dotElement = caret.getDotElement();
          if (dotElement != null)
          {
            ArrayList selectedElements = new ArrayList();
            selectedElements.add(dotElement);
            applyBlockOutdent(selectedElements, editor);
          }
        }
      }
    }

    /**
     * Identical to the indent path except for the stepper: blockIndentDecIterator moves each
     * element's margin down one step.
     */
    private void applyBlockOutdent(ArrayList selectedElements, XHTMLEditorKit editor)
    {
      ElementIterationFormatting indentProcessor = new ElementIterationFormatting(getEditorKit2());
      indentProcessor.setItems((Collection) selectedElements);
      indentProcessor.setFormat(editor.getBlockIndentFormat());
      indentProcessor.setStepper(editor.getBlockIndentDecIterator());
      indentProcessor.apply();
      indentProcessor.commit();
    }
  }

  public static class ListAction
     extends ListToolkit.ListableFormatToggleAction
  {
    public ListAction (String actionName, XHTMLEditorKit editorKit, String text)
    {
      // List toggle over the kit's listFormat with no fixed element name.
      super(actionName, true, editorKit, text, editorKit.listFormat, null, false);
    }
  }

  public static class ListTypeAction
     extends ListToolkit.ListableFormatToggleAction
  {
    public ListTypeAction (String actionName, boolean sticky, XHTMLEditorKit editorKit, String text, String elementName)
    {
      // The element name is "ol", "ul" or "[Default]", resolved through the list descriptor.
      // RemoveListItem handlers invoke the "[Default]" entry by name.
      super(actionName, true, editorKit, text, editorKit.listFormat, listElementDescriptor.fromValue(elementName), true);
      setActionValue(elementName);
    }
  }

  public static class IncreaseListIndentAction
     extends EditorAction
  {
    public IncreaseListIndentAction (String name, boolean sticky, XHTMLEditorKit editor, String text)
    {
      super(name, sticky, editor, text, 39);
    }

    @Override
    protected void performAction(ActionEvent e)
    {
      // Works on every list the list toolkit returns from getLists, copied into a collection,
      // independent of where the caret is. With no lists, the iteration has no items.
      XHTMLEditorKit editor = (XHTMLEditorKit) getEditorKit2();
      if (editor != null)
      {
        ElementIterationFormatting listIndentFormatting = new ElementIterationFormatting(getEditorKit2());
        // Copying decouples the iteration from the toolkit's own list collection while formats are
        // applied.
        listIndentFormatting.setItems(CollectionUtil.copyToCollection(editor.getListToolkit().getLists(), null, false));
        listIndentFormatting.setFormat(editor.listIndentFormat);
        listIndentFormatting.setStepper(editor.listIndentIncIterator);
        // Applies one step of the list indent increase stepper to each list's margin-left and then
        // commits.
        listIndentFormatting.apply();
        listIndentFormatting.commit();
      }
    }
  }

  public static class DecreaseListIndentAction
     extends EditorAction
  {
    public DecreaseListIndentAction (String name, boolean sticky, XHTMLEditorKit editor, String text)
    {
      super(name, sticky, editor, text, 39);
    }

    @Override
    protected void performAction(ActionEvent e)
    {
      XHTMLEditorKit editor = (XHTMLEditorKit) getEditorKit2();
      if (editor != null)
      {
        ElementIterationFormatting listIndentFormatting = new ElementIterationFormatting(getEditorKit2());
        listIndentFormatting.setItems(CollectionUtil.copyToCollection(editor.getListToolkit().getLists(), null, false));
        listIndentFormatting.setFormat(editor.listIndentFormat);
        listIndentFormatting.setStepper(editor.listIndentDecIterator);
        // Same iteration as the increase action, with the down stepper, so each list's margin-left
        // drops by one step.
        listIndentFormatting.apply();
        listIndentFormatting.commit();
      }
    }
  }

  public static class DisableListLevelAction
     extends ListToolkit.DisableListAction
  {
    public DisableListLevelAction (String name, boolean sticky, XHTMLEditorKit editor, String text)
    {
      // The sticky argument is not forwarded, because the superclass constructor shown takes only
      // a name, editor and text.
      super(name, editor, text);
    }
  }

  public static class TableAvailabilityAction
     extends EditorAction
  {
    /**
     * The listener exists only between beginUpdate and endUpdate. hasTables caches the last table
     * count check for shouldBeEnabled.
     */
    private TablesChangeListener tablesListener;
    private boolean              hasTables;

    public TableAvailabilityAction (String actionName, boolean sticky, XHTMLEditorKit editorKit, String text)
    {
      super(actionName, sticky, editorKit, text, 39);
    }

    /**
     * The listener is registered before the first state update, so a change in the current tables
     * during the update re-evaluates the enabled state.
     */
    @Override
    public void beginUpdate()
    {
      super.beginUpdate();
      tablesListener = new TablesChangeListener();
      getTableToolkit2().addPropertyChangeListener(tablesPropertyName(), tablesListener);
      updateEnabledState();
    }

    /**
     * The listener is removed before super.endUpdate runs, and the enabled state is recomputed
     * afterwards with no listener attached.
     */
    @Override
    public void endUpdate()
    {
      getTableToolkit2().removePropertyChangeListener(tablesPropertyName(), tablesListener);
      tablesListener = null;
      super.endUpdate();
      updateEnabledState();
    }

    /**
     * Subclasses can override this to listen to a different table toolkit property. The default is
     * "currentTables".
     */
    protected String tablesPropertyName()
    {
      return "currentTables";
    }

    /**
     * Enabled only if at least one current table exists and the superclass rules also allow it.
     */
    @Override
    protected boolean shouldBeEnabled()
    {
      return hasTables && super.shouldBeEnabled();
    }

    protected boolean hasCurrentTables()
    {
      // A count of zero or less means there are no tables to act on.
      return getTableToolkit2().getCurrentTableCount() > 0;
    }

    /**
     * hasTables must be refreshed before shouldBeEnabled is called, since shouldBeEnabled reads
     * the cached value.
     */
    protected void updateEnabledState()
    {
      hasTables = hasCurrentTables();
      setEnabled(shouldBeEnabled());
    }

    /**
     * Any change to the watched property triggers a full re-evaluation. The event's old and new
     * values are not inspected.
     */
    class TablesChangeListener
       implements PropertyChangeListener
    {
      @Override
      public void propertyChange(PropertyChangeEvent evt)
      {
        updateEnabledState();
      }
    }
  }

  public static class TableCellValignAction
     extends TableToolkit.CellFormatAction
  {
    public TableCellValignAction (String actionName, XHTMLEditorKit editorKit, String text)
    {
      // Cell format toggle on the kit's valign attribute with no fixed value.
      super(actionName, true, editorKit, text, editorKit.tableCellValignAttribute, null, false);
    }
  }

  public static class TableCellValignStyleAction
     extends TableToolkit.CellFormatAction
  {
    public TableCellValignStyleAction (String actionName, XHTMLEditorKit editorKit, String text, String attribute)
    {
      // Each entry resolves its valign keyword through the same NamedFormat that the toggle uses.
      super(actionName, true, editorKit, text, editorKit.tableCellValignAttribute, editorKit.tableCellValignAttribute.fromValue(attribute), false);
      setActionValue(attribute);
    }
  }

  public static class IncreaseIndentAction
          extends EditorAction
  {
    public IncreaseIndentAction (String name, boolean sticky, XHTMLEditorKit editor, String text)
    {
      super(name, sticky, editor, text, 39);
    }

    @Override
    protected void performAction(ActionEvent e)
    {
      // Runs the increase indent handler list. The handlers installed by the constructor decide
      // between list level and block indent.
      XMLEditorKit editor = getEditorKit2();
      if (editor != null)
      {
        editor.getIncreaseIndentList().invokeHandlers();
      }
    }
  }

  // Increase Indent handler classes
  //
  final class IncreaseBlockIndentSelectionHandler
    extends BooleanCondition
  {
    /**
     * Handles any selection, whatever it covers, by invoking increase-block-indent. In the handler
     * lists it sits after the list-level selection handler, which already claims selections while
     * listFormat is valid.
     */
    @Override
    public boolean evaluate()
    {
      Caret caret = getCaret();
      if (caret != null && caret.hasSelection())
      {
        invokeAction(XHTMLEditorKit.increaseBlockIndentActionName);
        return true;
      }
      return false;
    }
  }

  public static class DecreaseIndentAction
          extends EditorAction
  {
    public DecreaseIndentAction (String name, boolean sticky, XHTMLEditorKit editor, String text)
    {
      super(name, sticky, editor, text, 39);
    }

    @Override
    protected void performAction(ActionEvent e)
    {
      // Runs the decrease indent handler list, filled in the constructor with list-level handlers
      // ahead of block handlers.
      XMLEditorKit editor = getEditorKit2();
      if (editor != null)
      {
        editor.getDecreaseIndentList().invokeHandlers();
      }
    }
  }

  final class DecreaseBlockIndentSelectionHandler
    extends BooleanCondition
  {
    /**
     * Any selection triggers decrease-block-indent. The action then steps each selected element
     * down through blockIndentDecIterator.
     */
    @Override
    public boolean evaluate()
    {
      Caret caret = getCaret();
      if (caret != null && caret.hasSelection())
      {
        invokeAction(XHTMLEditorKit.decreaseBlockIndentActionName);
        return true;
      }
      return false;
    }
  }

  final class IncreaseBlockIndentDotHandler
    extends BooleanCondition
  {
    /**
     * Only for a bare dot without a selection, and only when stepping the dot element's margin up
     * gives a value. If the helper returns null, the handler returns false.
     */
    @Override
    public boolean evaluate()
    {
      Caret caret = getCaret();
      if (caret != null && caret.hasDotOnly())
      {
        if (getIncreaseBlockIndentFormatAtCaret() != null)
        {
          invokeAction(XHTMLEditorKit.increaseBlockIndentActionName);
          return true;
        }
      }
      return false;
    }
  }

  final class DecreaseBlockIndentDotHandler
    extends BooleanCondition
  {
    /**
     * Declines when the decrease helper gives null, so a bare dot whose margin the down stepper
     * cannot map falls through to the next handler.
     */
    @Override
    public boolean evaluate()
    {
      Caret caret = getCaret();
      if (caret != null && caret.hasDotOnly())
      {
        if (getDecreaseBlockIndentFormatAtCaret() != null)
        {
          invokeAction(XHTMLEditorKit.decreaseBlockIndentActionName);
          return true;
        }
      }
      return false;
    }
  }

  final class IncreaseBlockIndentDotAtStartHandler
    extends BooleanCondition
  {
    /**
     * The dot must be at a block start or element start. For example, Tab pressed mid-line skips
     * this handler and reaches the insert-tab handler that follows it.
     */
    @Override
    public boolean evaluate()
    {
      Caret caret = getCaret();
      if (caret != null && caret.hasDotOnly())
      {
        if (caret.isDotAtBlockStart() || caret.isDotAtElementStart())
        {
          if (getIncreaseBlockIndentFormatAtCaret() != null)
          {
            invokeAction(XHTMLEditorKit.increaseBlockIndentActionName);
            return true;
          }
        }
      }
      return false;
    }
  }

  final class DecreaseBlockIndentDotAtStartHandler
    extends BooleanCondition
  {
    /**
     * Used on Backspace and Shift+Tab. At a line start it outdents the block when the decrease
     * helper gives a value, and otherwise returns false so the key keeps its normal effect.
     */
    @Override
    public boolean evaluate()
    {
      Caret caret = getCaret();
      if (caret != null && caret.hasDotOnly())
      {
        if (caret.isDotAtBlockStart() || caret.isDotAtElementStart())
        {
          if (getDecreaseBlockIndentFormatAtCaret() != null)
          {
            invokeAction(XHTMLEditorKit.decreaseBlockIndentActionName);
            return true;
          }
        }
      }
      return false;
    }
  }

  final class IncreaseListLevelSelectionHandler
    extends BooleanCondition
  {
    /**
     * A selection is treated as a list operation only while listFormat is valid. Otherwise it
     * returns false and the block indent selection handler gets the selection.
     */
    @Override
    public boolean evaluate()
    {
      Caret caret = getCaret();
      if (caret != null && caret.hasSelection())
      {
        if (listFormat.isValid())
        {
          invokeAction(XHTMLEditorKit.increaseListLevelActionName);
          return true;
        }
      }
      return false;
    }
  }

  final class DecreaseListLevelSelectionHandler
    extends BooleanCondition
  {
    /**
     * Decreases the list level for a selection whenever listFormat is valid. Unlike the dot
     * variants, it does not check for a parent list.
     */
    @Override
    public boolean evaluate()
    {
      Caret caret = getCaret();
      if (caret != null && caret.hasSelection())
      {
        if (listFormat.isValid())
        {
          invokeAction(XHTMLEditorKit.decreaseListLevelActionName);
          return true;
        }
      }
      return false;
    }
  }

  final class IncreaseListLevelDotHandler
    extends BooleanCondition
  {
    /**
     * For a bare dot, increases the list level whenever listFormat is valid, wherever in the block
     * the dot sits.
     */
    @Override
    public boolean evaluate()
    {
      Caret caret = getCaret();
      if (caret != null && caret.hasDotOnly())
      {
        if (listFormat.isValid())
        {
          invokeAction(XHTMLEditorKit.increaseListLevelActionName);
          return true;
        }
      }
      return false;
    }
  }

  final class DecreaseListLevelDotHandler
    extends BooleanCondition
  {
    /**
     * Returns true only if the dot's list has a parent list, which means it is nested. A top-level
     * list falls through to the block outdent handler.
     */
    @Override
    public boolean evaluate()
    {
      Caret caret = getCaret();
      if (caret != null && caret.hasDotOnly())
      {
        if (listFormat.isValid())
        {
          ListToolkit listToolkit = getListToolkit();
          // The dot block's list node is looked up directly. The parent test below decides whether
          // there is a level to go up to.
          Node listNode = caret.getDotBlock().getList();
          if (listToolkit.getParentListForList(listNode) != null)
          {
            invokeAction(XHTMLEditorKit.decreaseListLevelActionName);
            return true;
          }
        }
      }
      return false;
    }
  }

  final class IncreaseListLevelDotAtStartHandler
    extends BooleanCondition
  {
    /**
     * Tab at the start of a block inside a valid list nests the item one level deeper. Tab
     * elsewhere on the line reaches the insert-tab handler instead.
     */
    @Override
    public boolean evaluate()
    {
      Caret caret = getCaret();
      if (caret != null && caret.hasDotOnly())
      {
        if (caret.isDotAtBlockStart())
        {
          if (listFormat.isValid())
          {
            invokeAction(XHTMLEditorKit.increaseListLevelActionName);
            return true;
          }
        }
      }
      return false;
    }
  }

  final class DecreaseListLevelDotAtStartHandler
    extends BooleanCondition
  {
    /**
     * Shift+Tab at a block start lifts a nested item one level. For a top-level list it returns
     * false.
     */
    @Override
    public boolean evaluate()
    {
      Caret caret = getCaret();
      if (caret != null && caret.hasDotOnly())
      {
        if (caret.isDotAtBlockStart())
        {
          if (listFormat.isValid())
          {
            ListToolkit listToolkit = getListToolkit();
            Node listNode = caret.getDotBlock().getList();
            if (listToolkit.getParentListForList(listNode) != null)
            {
              invokeAction(XHTMLEditorKit.decreaseListLevelActionName);
              return true;
            }
          }
        }
      }
      return false;
    }
  }

  final class DecreaseListLevelEmptyDotHandler
     extends BooleanCondition
  {
    /**
     * Return in an item that is empty or whitespace-only, with the dot at its start, lifts the
     * item one level when its list is nested, instead of inserting another empty item.
     */
    @Override
    public boolean evaluate()
    {
      Caret caret = getCaret();
      if (caret != null && caret.hasDotOnly())
      {
        if (caret.isDotAtBlockStart())
        {
          if (caret.isDotBlockSpaceOnly())
          {
            if (listFormat.isValid())
            {
              ListToolkit listToolkit = getListToolkit();
              Node listNode = caret.getDotBlock().getList();
              if (listToolkit.getParentListForList(listNode) != null)
              {
                invokeAction(XHTMLEditorKit.decreaseListLevelActionName);
                return true;
              }
            }
          }
        }
      }
      return false;
    }
  }

  final class IncreaseListIndentDotAtStartHandler
     extends BooleanCondition
  {
    @Override
    public boolean evaluate()
    {
      // The dot must be a bare dot at block start, in the first paragraph of the first item of a
      // list. For example, Tab at the start of a list's second item returns false here.
      Caret caret = getCaret();
      if (caret == null || !caret.hasDotOnly())
      {
        return false;
      }
      if (caret.isDotAtBlockStart())
      {
        BoundaryPoint dot = caret.getDot();
        BlockRange dotBlockRange = caret.getDotBlock();
        if (dotBlockRange != null && dotBlockRange.isFirstParagraph())
        {
          Node listItem = dotBlockRange.getListItem();
          Node listNode = getListToolkit().getListForListItem(listItem);
          // Each of the three conditions fails to false: no list item, no list for the item, or
          // the item is not the first of its list.
          if (listItem == null || listNode == null || !getListToolkit().isFirstListItemOfList(listItem))
          {
            return false;
          }
          invokeAction(XHTMLEditorKit.increaseListIndentActionName);
          return true;
        }
      }
      return false;
    }
  }

  final class DecreaseListIndentDotAtStartHandler
    extends BooleanCondition
  {
    @Override
    public boolean evaluate()
    {
      // Accepts any caret with a dot, selection or not, unlike the other at-start handlers, which
      // require hasDotOnly. The dot must be at the first position of the first paragraph of the
      // first list item.
      Caret caret = getCaret();
      if (caret == null || !caret.hasDot())
      {
        return false;
      }
      BoundaryPoint dot = caret.getDot();
      BlockRange dotBlockRange = caret.getDotBlock();
      if (dot == null || dotBlockRange == null || !dotBlockRange.isAtFirstPosition(dot) || !dotBlockRange.isFirstParagraph())
      {
        return false;
      }
      ListToolkit listToolkit = getListToolkit();
      Node listItem = dotBlockRange.getListItem();
      Node listNode = listToolkit.getListForListItem(listItem);
      if (listItem == null || listNode == null || !listToolkit.isFirstListItemOfList(listItem))
      {
        return false;
      }
      // Declines when the list's margin-left cannot be stepped down, so the decrease action is
      // only invoked when there is something to remove.
      if (getPreviousListIndentByCaret() == null)
      {
        return false;
      }
      invokeAction(XHTMLEditorKit.decreaseListIndentActionName);
      return true;
    }
  }

  final class RemoveListItemDotAtStartHandler
    extends BooleanCondition
  {
    /**
     * Backspace at a block start in a valid list invokes list-default, which removes the list
     * format from that block. The block outdent handler is inserted ahead of it, so a block with
     * an indent to remove is outdented instead.
     */
    @Override
    public boolean evaluate()
    {
      Caret caret = getCaret();
      if (caret != null && caret.hasDotOnly())
      {
        if (caret.isDotAtBlockStart())
        {
          if (listFormat.isValid())
          {
            invokeAction(XHTMLEditorKit.listDefaultActionName);
            return true;
          }
        }
      }
      return false;
    }
  }

  final class RemoveListItemEmptyDotHandler
    extends BooleanCondition
  {
    /**
     * Return in an empty item of a top-level list, with the dot at its start, removes the list
     * format. This is the opposite parent test of DecreaseListLevelEmptyDotHandler, so between the
     * two handlers an empty item is either lifted or removed.
     */
    @Override
    public boolean evaluate()
    {
      Caret caret = getCaret();
      if (caret != null && caret.hasDotOnly())
      {
        if (caret.isDotAtBlockStart())
        {
          if (caret.isDotBlockSpaceOnly())
          {
            if (listFormat.isValid())
            {
              ListToolkit listToolkit = getListToolkit();
              // The caret is fetched again here instead of reusing the local variable. Both refer
              // to the same caret source.
              Node listNode = getCaret().getDotBlock().getList();
              if (listToolkit.getParentListForList(listNode) == null)
              {
                invokeAction(XHTMLEditorKit.listDefaultActionName);
                return true;
              }
            }
          }
        }
      }
      return false;
    }
  }

  public static class ListLevelIncreaseAction
     extends ListToolkit.IncreaseListItemIndentAction
  {
    /**
     * Thin subclass forwarding all arguments to the ListToolkit item indent action. The
     * constructor registers the ListToolkit class directly, not this one.
     */
    public ListLevelIncreaseAction (String actionName, boolean sticky, XHTMLEditorKit editorKit, String text)
    {
      super(actionName, sticky, editorKit, text);
    }
  }

  public static class ListLevelDecreaseAction
     extends ListToolkit.DecreaseListItemIndentAction
  {
    public ListLevelDecreaseAction (String actionName, boolean sticky, XHTMLEditorKit editorKit, String text)
    {
      super(actionName, sticky, editorKit, text);
    }
  }

  public static class InsertRowBeforeAction
     extends TableToolkit.InsertRowsAction
  {
    /**
     * Fixes the insertion side to before (true), so callers supply only the name, kit and label.
     */
    public InsertRowBeforeAction (String actionName, XHTMLEditorKit editorKit, String text)
    {
      super(actionName, editorKit, text, true);
    }
  }

  public static class InsertRowAfterAction
     extends TableToolkit.InsertRowsAction
  {
    /**
     * Fixes the insertion side to after (false).
     */
    public InsertRowAfterAction (String actionName, XHTMLEditorKit editorKit, String text)
    {
      super(actionName, editorKit, text, false);
    }
  }

  public static class InsertColumnBeforeAction
     extends TableToolkit.InsertColumnsAction
  {
    /**
     * Column counterpart of InsertRowBeforeAction, fixed to insert before.
     */
    public InsertColumnBeforeAction (String actionName, XHTMLEditorKit editorKit, String text)
    {
      super(actionName, editorKit, text, true);
    }
  }

  public static class InsertColumnAfterAction
     extends TableToolkit.InsertColumnsAction
  {
    /**
     * Column insertion fixed to the after side.
     */
    public InsertColumnAfterAction (String actionName, XHTMLEditorKit editorKit, String text)
    {
      super(actionName, editorKit, text, false);
    }
  }

  public static class DeleteTableAction
     extends TableToolkit.DeleteTablesAction
  {
    /**
     * The table deletion, split and merge subclasses below add nothing to their TableToolkit
     * parents. They only narrow the editor parameter to XHTMLEditorKit.
     */
    public DeleteTableAction (String actionName, XHTMLEditorKit editorKit, String text)
    {
      super(actionName, editorKit, text);
    }
  }

  public static class DeleteRowAction
     extends TableToolkit.DeleteRowsAction
  {
    public DeleteRowAction (String actionName, XHTMLEditorKit editorKit, String text)
    {
      super(actionName, editorKit, text);
    }
  }

  public static class DeleteColumnAction
     extends TableToolkit.DeleteColumnsAction
  {
    public DeleteColumnAction (String actionName, XHTMLEditorKit editorKit, String text)
    {
      super(actionName, editorKit, text);
    }
  }

  public static class DeleteTableCaptionAction
     extends TableToolkit.DeleteCaptionsAction
  {
    public DeleteTableCaptionAction (String actionName, XHTMLEditorKit editorKit, String text)
    {
      super(actionName, editorKit, text);
    }
  }

  public static class SplitTableAction
     extends TableToolkit.SplitTablesAction
  {
    public SplitTableAction (String actionName, XHTMLEditorKit editorKit, String text)
    {
      super(actionName, editorKit, text);
    }
  }

  public static class MergeTableAction
     extends TableToolkit.MergeTablesAction
  {
    public MergeTableAction (String actionName, XHTMLEditorKit editorKit, String text)
    {
      super(actionName, editorKit, text);
    }
  }

  public abstract static class AbstractTableCellAction
     extends TableToolkit.AbstractSpanAction
  {
    /**
     * Abstract base over TableToolkit.AbstractSpanAction, typed to this kit.
     */
    public AbstractTableCellAction (String actionName, XHTMLEditorKit editorKit, String text)
    {
      super(actionName, editorKit, text);
    }
  }

  public abstract static class AbstractTableRowAction
     extends TableToolkit.AbstractCellOperationAction
  {
    /**
     * Abstract base over TableToolkit.AbstractCellOperationAction, typed to this kit.
     */
    public AbstractTableRowAction (String actionName, XHTMLEditorKit editorKit, String text)
    {
      super(actionName, editorKit, text);
    }
  }

  public static class ConvertTableVariantAction
     extends TableToolkit.TableOperationAction
  {
    /**
     * Named variant of the table operation action registered for convert-table.
     */
    public ConvertTableVariantAction (String actionName, XHTMLEditorKit editorKit, String text)
    {
      super(actionName, editorKit, text);
    }
  }

  public static class AutoFitTableAction
     extends TableToolkit.ExtendedTableOperationAction
  {
    /**
     * Named variant of the extended table operation action used for auto-fit.
     */
    public AutoFitTableAction (String actionName, XHTMLEditorKit editorKit, String text)
    {
      super(actionName, editorKit, text);
    }
  }

  public static class InsertContainerAction
     extends ContainerToolkit.ContainerFormatAction
  {
    /**
     * The container subclasses forward their arguments unchanged and accept any XMLEditorKit, not
     * only XHTMLEditorKit.
     */
    public InsertContainerAction (String name, boolean sticky, XMLEditorKit editor, String text, FormatValue format)
    {
      super(name, sticky, editor, text, format);
    }
  }

  public static class DeleteContainerAction
     extends ContainerToolkit.ContainerListAction
  {
    public DeleteContainerAction (String name, boolean sticky, XMLEditorKit editor, String text)
    {
      super(name, sticky, editor, text);
    }
  }

  public static class SplitContainerAction
     extends ContainerToolkit.SplitPositionAction
  {
    public SplitContainerAction (String name, boolean sticky, XMLEditorKit editor, String text)
    {
      super(name, sticky, editor, text);
    }
  }

  public static class MergeContainerAction
     extends ContainerToolkit.ContainerElementAction
  {
    public MergeContainerAction (String name, boolean sticky, XMLEditorKit editor, String text)
    {
      super(name, sticky, editor, text);
    }
  }

  public static class SelectContainerAction
     extends ContainerToolkit.SelectContainersAction
  {
    public SelectContainerAction (String name, boolean sticky, XMLEditorKit editor, String text)
    {
      super(name, sticky, editor, text);
    }
  }

  public static class ListFormatAction
     extends ListToolkit.ListableFormatToggleAction
  {
    /**
     * General list format toggle taking its format, gathered value and gather flag from the
     * caller, unlike ListAction and ListTypeAction, which fix listFormat.
     */
    public ListFormatAction (String name, boolean sticky, XHTMLEditorKit editor, String text, FormatValue format, FormatValue incFormat,
       boolean gatherFormat)
    {
      super(name, sticky, editor, text, format, incFormat, gatherFormat);
    }
  }

  public static class RootBlockAction
     extends RootBlockToolkit.RootBlockEditAction
  {
    /**
     * Forwards all arguments to RootBlockToolkit.RootBlockEditAction, with a FormatValue as the
     * gathered value.
     */
    public RootBlockAction (String name, boolean sticky, XMLEditorKit editor, String text, FormatValue format, FormatValue incFormat, boolean gatherFormat)
    {
      super(name, sticky, editor, text, format, incFormat, gatherFormat);
    }
  }

  public static class RootBlockStyleAction
     extends RootBlockToolkit.RootBlockRemoveAction
  {
    /**
     * Root block removal variant whose gathered value is a FormatMapper rather than a FormatValue.
     */
    public RootBlockStyleAction (String name, boolean sticky, XMLEditorKit editor, String text, FormatValue format, FormatMapper incFormat)
    {
      super(name, sticky, editor, text, format, incFormat);
    }
  }

  public static class InlineStyleAction
     extends InlineToolkit.ToggleInlineFormatAction
  {
    /**
     * Generic inline toggle for formats not covered by the fixed style actions. The caller
     * supplies the format and gathered value.
     */
    public InlineStyleAction (String name, boolean sticky, XMLEditorKit editor, String text, FormatValue format, FormatValue incFormat, boolean gatherFormat)
    {
      super(name, sticky, editor, text, format, incFormat, gatherFormat);
    }
  }

  public static class InlineIncrementAction
     extends InlineToolkit.ApplyInlineFormatAction
  {
    /**
     * Generic inline stepping action. Any FormatMapper, such as a CssLengthStepper, can serve as
     * the increment.
     */
    public InlineIncrementAction (String name, boolean sticky, XMLEditorKit editor, String text, FormatValue format, FormatMapper incFormat)
    {
      super(name, sticky, editor, text, format, incFormat);
    }
  }

  public static class TableFormatVariantAction
     extends TableToolkit.TableFormatAction
  {
    /**
     * The table, row and cell variants forward a caller-supplied format to the matching
     * TableToolkit format action, with no kit-specific behaviour.
     */
    public TableFormatVariantAction (String name, boolean sticky, XHTMLEditorKit editor, String text, FormatValue format, FormatValue incFormat, boolean gatherFormat)
    {
      super(name, sticky, editor, text, format, incFormat, gatherFormat);
    }
  }

  public static class RowFormatVariantAction
     extends TableToolkit.RowFormatAction
  {
    public RowFormatVariantAction (String name, boolean sticky, XHTMLEditorKit editor, String text, FormatValue format, FormatValue incFormat, boolean gatherFormat)
    {
      super(name, sticky, editor, text, format, incFormat, gatherFormat);
    }
  }

  public static class CellFormatVariantAction
     extends TableToolkit.CellFormatAction
  {
    public CellFormatVariantAction (String name, boolean sticky, XHTMLEditorKit editor, String text, FormatValue format, FormatValue incFormat, boolean gatherFormat)
    {
      // Cell-level generic variant, the same superclass used by the valign actions but with a
      // caller-chosen format.
      super(name, sticky, editor, text, format, incFormat, gatherFormat);
    }
  }
}
