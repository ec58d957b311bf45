/*
 * Configures a generic XML editor kit for editing XHTML documents. The constructor installs XHTML
 * configs, list and inline formatting rules, anchor settings, shared Format and FloatStyleIterator
 * fields, named actions, import/export flavors and keyboard handler chains. Actions read those
 * shared fields when they are constructed, so every field must be set before its putAction call.
 * Key handlers are inner classes that test the caret and, when their condition holds, invoke a
 * named action and return true. initDocument attaches the user-agent style sheet, filters the
 * incoming document with undo recording off, and adds an empty paragraph if the body has nothing
 * editable.
 */
package com.dallator.edf.xhtml;

import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.edf.DocumentFilter;
import com.dallator.edf.EditableElementConfig;
import com.dallator.edf.EditorComponent;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.action.ContextHandler;
import com.dallator.edf.action.DefaultXMLAction;
import com.dallator.edf.action.ElementEditabilityRequirement;
import com.dallator.edf.action.FormatIterationAction;
import com.dallator.edf.action.FormattingAction;
import com.dallator.edf.block.Block;
import com.dallator.edf.block.BlockToolkit;
import com.dallator.edf.caret.AbstractCaretElementList;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.container.ContainerToolkit;
import com.dallator.edf.editop.ElementFormattingOperation;
import com.dallator.edf.editop.ElementIterationFormatting;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.editop.FormatSetNodeHandler;
import com.dallator.edf.editop.Insertion;
import com.dallator.edf.editop.NodeFormatProvider;
import com.dallator.edf.format.AttributeFormat;
import com.dallator.edf.format.AttributeFormatDescriptor;
import com.dallator.edf.format.FloatStyleIterator;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatDescriptor;
import com.dallator.edf.format.FormatIterator;
import com.dallator.edf.format.FormatList;
import com.dallator.edf.format.FormatRule;
import com.dallator.edf.format.FormatRuleList;
import com.dallator.edf.format.FormatSet;
import com.dallator.edf.format.FormatTransition;
import com.dallator.edf.format.NameFormat;
import com.dallator.edf.format.NameFormatDescriptor;
import com.dallator.edf.format.NameProperty;
import com.dallator.edf.format.StyleFormat;
import com.dallator.edf.format.StyleFormatDescriptor;
import com.dallator.edf.inline.FormatSetInlineFragmentHandler;
import com.dallator.edf.inline.InlineFormattingRule;
import com.dallator.edf.inline.InlineToolkit;
import com.dallator.edf.lists.ListFormattingOperation;
import com.dallator.edf.lists.ListFormattingRule;
import com.dallator.edf.lists.ListFormattingRuleList;
import com.dallator.edf.lists.ListToolkit;
import com.dallator.edf.references.ReferenceToolkit;
import com.dallator.edf.resources.EDFAnchor;
import com.dallator.edf.rootblock.RootBlockToolkit;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.edf.transfer.ExportFlavor;
import com.dallator.edf.transfer.ExportHandler;
import com.dallator.edf.transfer.FormatRuleImportFilter;
import com.dallator.edf.transfer.ImportFlavor;
import com.dallator.edf.transfer.ImportHandler;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.url.URLToolkit;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.dom.undo.UndoableEditManager;
import com.dallator.xml.sourceloader.XHTMLToolkit;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import com.dallator.w3c.dom.html.HTMLDocument;
import com.dallator.w3c.dom.html.HTMLElement;

/**
 * The public String constants are action names: putAction registers under them and the handlers
 * below invoke by them. The descriptors define which element names, CSS properties or attributes a
 * format covers, and each descriptor's getFormat(value) gives a value format for the Set*Action
 * classes.
 */
public class XHTMLEditorKit extends XMLEditorKit {

  /**
   * Resolved once when the class loads, by URLToolkit.getResource relative to the EDFAnchor class,
   * and stored as the URL's string form so it can be passed on as a plain string.
   */
  public static final String XHTML_CONTEXTACTION_STYLESHEET = URLToolkit.getResource(
      EDFAnchor.class, "contextActionXhtml.css")
      .toString();
  
  /**
   * Names of action groups; the six *_ACTIONGROUP constants are plain string keys and are not
   * passed to putAction.
   */
  public static final String FORMAT_ACTIONGROUP = "format";

  public static final String PARAGRAPH_ACTIONGROUP = "paragraph";

  public static final String INSERT_ACTIONGROUP = "insert";

  public static final String TABLE_ACTIONGROUP = "table";

  public static final String LIST_ACTIONGROUP = "list";
  
  public static final String REPLACED_ELEMENT_ACTIONGROUP = "replaced-element";
  
  /**
   * A name descriptor over the single element name "strong"; its empty format becomes boldFormat
   * and its first name format is the value BoldAction applies.
   */
  public static final NameFormatDescriptor BOLD_DESCRIPTOR = new NameFormatDescriptor("strong");

  /**
   * The three bold names follow the pattern used by most features: a toggle action, a "-default"
   * action built with the "[Default]" value string, and an action that sets one concrete value.
   */
  public static final String BOLD_ACTION = "bold";

  public static final String BOLD_DEFAULT_ACTION = "bold-default";
  
  public static final String BOLD_ENABLED_ACTION = "bold-enabled";
  
  public static final NameFormatDescriptor ITALIC_DESCRIPTOR = new NameFormatDescriptor("em");

  public static final String ITALIC_ACTION = "italic";

  public static final String ITALIC_DEFAULT_ACTION = "italic-default";
  
  public static final String ITALIC_ENABLED_ACTION = "italic-enabled";
  
  public static final NameFormatDescriptor UNDERLINE_DESCRIPTOR = new NameFormatDescriptor("u");

  public static final String UNDERLINE_ACTION = "underline";

  public static final String UNDERLINE_DEFAULT_ACTION = "underline-default";
  
  public static final String UNDERLINE_ENABLED_ACTION = "underline-enabled";

  public static final NameFormatDescriptor STRIKE_THROUGH_DESCRIPTOR = new NameFormatDescriptor("strike");
  
  public static final String STRIKETHROUGH_ACTION = "strikethrough";

  public static final String STRIKETHROUGH_DEFAULT_ACTION = "strikethrough-default";
  
  public static final String STRIKETHROUGH_ENABLED_ACTION = "strikethrough-enabled";

  /**
   * One descriptor lists both "sup" and "sub", so the SetScriptAction instances use them as two
   * values of the same script format, not as two separate formats.
   */
  public static final NameFormatDescriptor SCRIPT_DESCRIPTOR = new NameFormatDescriptor("sup sub");
  
  public static final String SCRIPT_ACTION = "script";

  /**
   * The constructor registers this name with the value "sup", the same value string as
   * SCRIPT_SUPER_ACTION, not with "[Default]".
   */
  public static final String SCRIPT_DEFAULT_ACTION = "script-default";
  
  public static final String SCRIPT_SUPER_ACTION = "script-super";
  
  public static final String SCRIPT_SUB_ACTION = "script-sub";
  
  /**
   * A CSS style format over the "font-family" property; the SetFontFamilyAction instances pass the
   * generic family keywords serif, sans-serif, cursive, fantasy and monospace as values.
   */
  public static final StyleFormatDescriptor FONT_FAMILY_DESCRIPTOR = new StyleFormatDescriptor("font-family");

  public static final String FONT_FAMILY_ACTION = "font-family";

  public static final String FONT_FAMILY_DEFAULT_ACTION = "font-family-default";

  public static final String FONT_FAMILY_SERIF_ACTION = "font-family-serif";
  
  public static final String FONT_FAMILY_SANS_SERIF_ACTION = "font-family-sans-serif";
  
  public static final String FONT_FAMILY_CURSIVE_ACTION = "font-family-cursive";
  
  public static final String FONT_FAMILY_FANTASY_ACTION = "font-family-fantasy";
  
  public static final String FONT_FAMILY_MONOSPACE_ACTION = "font-family-monospace";
  
  /**
   * A CSS style format over "font-size"; the fixed-size actions pass values such as "12pt", and
   * the increase/decrease actions step this same property through FloatStyleIterator instances.
   */
  public static final StyleFormatDescriptor FONT_SIZE_DESCRIPTOR = new StyleFormatDescriptor("font-size");

  public static final String FONT_SIZE_ACTION = "font-size";

  public static final String FONT_SIZE_DEFAULT_ACTION = "font-size-default";
  
  /**
   * Each FONT_SIZE_n_ACTION is paired in the constructor with the value string "npt", for example
   * FONT_SIZE_14_ACTION with "14pt".
   */
  public static final String FONT_SIZE_8_ACTION = "font-size-8";
  
  public static final String FONT_SIZE_9_ACTION = "font-size-9";
  
  public static final String FONT_SIZE_10_ACTION = "font-size-10";
  
  public static final String FONT_SIZE_11_ACTION = "font-size-11";
 
  public static final String FONT_SIZE_12_ACTION = "font-size-12";

  public static final String FONT_SIZE_14_ACTION = "font-size-14";
  
  public static final String FONT_SIZE_16_ACTION = "font-size-16";
  
  public static final String FONT_SIZE_18_ACTION = "font-size-18";
  
  public static final String FONT_SIZE_20_ACTION = "font-size-20";
  
  public static final String FONT_SIZE_22_ACTION = "font-size-22";
  
  public static final String FONT_SIZE_24_ACTION = "font-size-24";
  
  public static final String FONT_SIZE_26_ACTION = "font-size-26";
  
  public static final String FONT_SIZE_28_ACTION = "font-size-28";
  
  public static final String FONT_SIZE_36_ACTION = "font-size-36";
  
  public static final String FONT_SIZE_48_ACTION = "font-size-48";
  
  public static final String FONT_SIZE_72_ACTION = "font-size-72";
  
  /**
   * Unlike the fixed sizes, these two names are bound to iteration actions that compute the next
   * size from the current one instead of setting a literal value.
   */
  public static final String INCREASE_FONT_SIZE_ACTION = "increase-font-size";

  public static final String DECREASE_FONT_SIZE_ACTION = "decrease-font-size";
  
  /**
   * A CSS style format over "color"; the colour actions pass lower-case CSS colour keywords such
   * as "navy" or "teal" as values.
   */
  public static final StyleFormatDescriptor COLOR_DESCRIPTOR = new StyleFormatDescriptor("color");

  public static final String COLOR_ACTION = "color";

  public static final String COLOR_DEFAULT_ACTION = "color-default";
  
  public static final String COLOR_WHITE_ACTION = "color-white";
  
  public static final String COLOR_SILVER_ACTION = "color-silver";
  
  public static final String COLOR_GRAY_ACTION = "color-gray";
  
  public static final String COLOR_BLACK_ACTION = "color-black";
  
  public static final String COLOR_NAVY_ACTION = "color-navy";
  
  public static final String COLOR_BLUE_ACTION = "color-blue";
  
  public static final String COLOR_AQUA_ACTION = "color-aqua";
  
  public static final String COLOR_TEAL_ACTION = "color-teal";
  
  public static final String COLOR_PURPLE_ACTION = "color-purple";
   
  public static final String COLOR_FUCHSIA_ACTION = "color-fuchsia";
  
  public static final String COLOR_LIME_ACTION = "color-lime";
  
  public static final String COLOR_GREEN_ACTION = "color-green";
  
  public static final String COLOR_MAROON_ACTION = "color-maroon";
  
  public static final String COLOR_RED_ACTION = "color-red";
  
  public static final String COLOR_ORANGE_ACTION = "color-orange";
  
  public static final String COLOR_YELLOW_ACTION = "color-yellow";
  
  public static final String COLOR_OLIVE_ACTION = "color-olive";

  /**
   * Same palette as the text colour actions, applied to the "background-color" property through a
   * separate inline format, so both can be set on the same text.
   */
  public static final StyleFormatDescriptor BACKGROUND_COLOR_DESCRIPTOR = new StyleFormatDescriptor("background-color");

  public static final String BACKGROUND_COLOR_ACTION = "background-color";

  public static final String BACKGROUND_COLOR_DEFAULT_ACTION = "background-color-default";
   
  public static final String BACKGROUND_COLOR_WHITE_ACTION = "background-color-white";
    
  public static final String BACKGROUND_COLOR_GRAY_ACTION = "background-color-gray";
  
  public static final String BACKGROUND_COLOR_SILVER_ACTION = "background-color-silver";
  
  public static final String BACKGROUND_COLOR_BLACK_ACTION = "background-color-black";
  
  public static final String BACKGROUND_COLOR_NAVY_ACTION = "background-color-navy";
  
  public static final String BACKGROUND_COLOR_BLUE_ACTION = "background-color-blue";
  
  public static final String BACKGROUND_COLOR_AQUA_ACTION = "background-color-aqua";
  
  public static final String BACKGROUND_COLOR_TEAL_ACTION = "background-color-teal";
  
  public static final String BACKGROUND_COLOR_PURPLE_ACTION = "background-color-purple";
   
  public static final String BACKGROUND_COLOR_FUCHSIA_ACTION = "background-color-fuchsia";
  
  public static final String BACKGROUND_COLOR_LIME_ACTION = "background-color-lime";
  
  public static final String BACKGROUND_COLOR_GREEN_ACTION = "background-color-green";
  
  public static final String BACKGROUND_COLOR_MAROON_ACTION = "background-color-maroon";
  
  public static final String BACKGROUND_COLOR_RED_ACTION = "background-color-red";
  
  public static final String BACKGROUND_COLOR_ORANGE_ACTION = "background-color-orange";
  
  public static final String BACKGROUND_COLOR_YELLOW_ACTION = "background-color-yellow";
  
  public static final String BACKGROUND_COLOR_OLIVE_ACTION = "background-color-olive";
  
  /**
   * The block indent and LIST_INDENT_DESCRIPTOR both describe "margin-left"; they stay apart
   * because block indent is registered as a paragraph format and list indent as a list format.
   */
  public static final StyleFormatDescriptor BLOCK_INDENT_DESCRIPTOR = new StyleFormatDescriptor("margin-left");

  public static final String BLOCK_INDENT_ACTION = "block-indent";

  public static final String INCREASE_BLOCK_INDENT_ACTION = "increase-block-indent";

  public static final String DECREASE_BLOCK_INDENT_ACTION = "decrease-block-indent";

  /**
   * Style template actions switch the element name of a paragraph-level block among p, h1 to h6
   * and pre, using the name format built in the constructor.
   */
  public static final String STYLE_TEMPLATE_ACTION = "style-template";

  public static final String STYLE_TEMPLATE_DEFAULT_ACTION = "style-template-default";

  public static final String STYLE_TEMPLATE_PARAGRAPH_ACTION = "style-template-paragraph";

  public static final String STYLE_TEMPLATE_HEADING1_ACTION = "style-template-heading1";
  
  public static final String STYLE_TEMPLATE_HEADING2_ACTION = "style-template-heading2";
  
  public static final String STYLE_TEMPLATE_HEADING3_ACTION = "style-template-heading3";
  
  public static final String STYLE_TEMPLATE_HEADING4_ACTION = "style-template-heading4";
  
  public static final String STYLE_TEMPLATE_HEADING5_ACTION = "style-template-heading5";
  
  public static final String STYLE_TEMPLATE_HEADING6_ACTION = "style-template-heading6";
  
  public static final String STYLE_TEMPLATE_FORMATTED_ACTION = "style-template-formatted";

  /**
   * An attribute format over the HTML "align" attribute, not a CSS property; the alignment actions
   * pass left, center, right and justify as values.
   */
  public static final FormatDescriptor ALIGN_DESCRIPTOR = new AttributeFormatDescriptor("align");

  public static final String ALIGN_ACTION = "align";

  public static final String ALIGN_DEFAULT_ACTION = "align-default";

  public static final String ALIGN_LEFT_ACTION = "align-left";
  
  public static final String ALIGN_CENTER_ACTION = "align-center";
  
  public static final String ALIGN_RIGHT_ACTION = "align-right";

  public static final String ALIGN_JUSTIFY_ACTION = "align-justify";
  
  /**
   * These names are bound to the ContainerToolkit action classes directly, not to the same-named
   * nested subclasses declared further down.
   */
  public static final String INSERT_CONTAINER_ACTION = "insert-container";

  public static final String DELETE_CONTAINER_ACTION = "delete-container";
  
  public static final String SPLIT_CONTAINER_ACTION = "split-container";
  
  public static final String MERGE_CONTAINER_ACTION = "merge-container";
  
  public static final String SELECT_CONTAINER_ACTION = "select-container";
  
  /**
   * One descriptor covers both list element names, so switching between "ol" and "ul" is a change
   * of value of a single list format.
   */
  public static final NameFormatDescriptor LIST_DESCRIPTOR = new NameFormatDescriptor("ol ul");
  
  public static final String LIST_ACTION = "list";

  public static final String LIST_DEFAULT_ACTION = "list-default";

  public static final String LIST_ORDERED_ACTION = "list-ordered";
  
  public static final String LIST_UNORDERED_ACTION = "list-unordered";
  
  public static final StyleFormatDescriptor LIST_INDENT_DESCRIPTOR = new StyleFormatDescriptor("margin-left");

  public static final String INCREASE_LIST_INDENT_ACTION = "increase-list-indent";

  public static final String DECREASE_LIST_INDENT_ACTION = "decrease-list-indent";

  public static final String INCREASE_LIST_LEVEL_ACTION = "increase-list-level";

  public static final String DECREASE_LIST_LEVEL_ACTION = "decrease-list-level";

  /**
   * The string value is "disable-list-level", which differs from the constant's name; anything
   * that looks the action up must use the string value.
   */
  public static final String DISABLE_LIST_ACTION = "disable-list-level";
   
  /**
   * The two indent actions do no formatting themselves; they run the kit's increase or decrease
   * indent handler lists filled at the end of the constructor.
   */
  public static final String INCREASE_INDENT_ACTION = "increase-indent";

  public static final String DECREASE_INDENT_ACTION = "decrease-indent";
  
  /**
   * Table action names; the before/after variants of rows and columns share one toolkit action
   * class and differ only in the boolean passed at registration.
   */
  public static final String INSERT_ROW_BEFORE_ACTION = "insert-row-before";
  
  public static final String INSERT_ROW_AFTER_ACTION = "insert-row-after";

  public static final String INSERT_COLUMN_BEFORE_ACTION = "insert-column-before";
  
  public static final String INSERT_COLUMN_AFTER_ACTION = "insert-column-after";
  
  public static final String SPLIT_TABLE_ACTION = "split-table";
  
  public static final String MERGE_TABLE_ACTION = "merge-table";
  
  public static final String DELETE_ROW_ACTION = "delete-row";
  
  public static final String DELETE_COLUMN_ACTION = "delete-column";
  
  public static final String DELETE_TABLE_ACTION = "delete-table";
 
  public static final String DELETE_TABLE_CAPTION_ACTION = "delete-table-caption";
  
  public static final String CONVERT_TABLE_ACTION = "convert-table";
  
  public static final String AUTO_FIT_TABLE_CONTENT_ACTION = "auto-fit-table-content";
  
  /**
   * Vertical alignment of table cells is stored in the HTML "valign" attribute through
   * valignAttributeFormat, with top, middle, bottom and baseline as the values offered.
   */
  public static final String TABLE_CELL_VALIGN_ACTION = "table-cell-valign";
  
  public static final String TABLE_CELL_VALIGN_DEFAULT_ACTION = "table-cell-valign-default";
  
  public static final String TABLE_CELL_VALIGN_TOP_ACTION = "table-cell-valign-top";
  
  public static final String TABLE_CELL_VALIGN_MIDDLE_ACTION = "table-cell-valign-middle";
  
  public static final String TABLE_CELL_VALIGN_BOTTOM_ACTION = "table-cell-valign-bottom";
  
  public static final String TABLE_CELL_VALIGN_BASELINE_ACTION = "table-cell-valign-baseline";

  /**
   * Flavor IDs are compared with equalsIgnoreCase in createImportFlavor; the inline-style and pure
   * HTML IDs have no branch there and are handed to the superclass factory.
   */
  public static final String HTML_IMPORT_FLAVOR = "com.dallator.edf.xhtml.HTMLImportFlavor";

  public static final String HTML_INLINE_STYLE_IMPORT_FLAVOR = "com.dallator.edf.xhtml.HTMLInlineStyleImportFlavor";

  public static final String HTML_PURE_IMPORT_FLAVOR = "com.dallator.edf.xhtml.HTMLPureImportFlavor";

  public static final String PLAIN_TEXT_IMPORT_FLAVOR = "com.dallator.edf.xhtml.PlainTextImportFlavor";
  
  public static final String IMAGE_IMPORT_FLAVOR = "com.dallator.edf.xhtml.ImageImportFlavor";
  
  public static final String FILE_LIST_IMPORT_FLAVOR = "com.dallator.edf.xhtml.FileListImportFlavor";
  
  /**
   * Export flavor IDs, resolved by createExportFlavor; the read-only HTML flavor and the HTML
   * flavor share one class and differ in MIME type, label and fragment setting.
   */
  public static final String RO_HTML_EXPORT_FLAVOR = "com.dallator.edf.xhtml.RoHTMLExportFlavor";

  public static final String HTML_EXPORT_FLAVOR = "com.dallator.edf.xhtml.HTMLExportFlavor";
    
  public static final String PLAIN_TEXT_EXPORT_FLAVOR = "com.dallator.edf.xhtml.PlainTextExportFlavor";
  
  public static final String IMAGE_EXPORT_FLAVOR = "com.dallator.edf.xhtml.ImageExportFlavor";
  
  /**
   * The user-agent style sheet, loaded lazily; cast to CSSStyleSheetImpl where it is used.
   */
  private Object userAgentStyleSheet;
    
  /**
   * Stays null until addHTMLElementFormat receives its first non-null format, which creates the
   * list and binds it to htmlElementList.
   */
  private FormatList htmlElementFormats;
  
  /**
   * Supplies the document element as the single target of the HTML element formatting actions; its
   * owning kit is set in the constructor.
   */
  private HTMLElementList htmlElementList = new HTMLElementList();
  
  /**
   * Used by initDocument to filter the incoming document into the styled document when
   * filterDocument is true.
   */
  protected DocumentFilter docFilter = new DocumentFilter();

  /** Whether initDocument passes the incoming document through the document filter. */
  private boolean filterDocument = true;
  
  /**
   * Shared format instances: each is registered with a toolkit in the constructor and the same
   * object is handed to every action of its feature through the getters.
   */
  private Format boldFormat = BOLD_DESCRIPTOR.getEmptyFormat();
  
  private Format italicFormat = ITALIC_DESCRIPTOR.getEmptyFormat();
  
  private Format underlineFormat = UNDERLINE_DESCRIPTOR.getEmptyFormat();
  
  private Format strikeThroughFormat = STRIKE_THROUGH_DESCRIPTOR.getEmptyFormat();

  private Format scriptFormat = SCRIPT_DESCRIPTOR.getEmptyFormat();
  
  private Format fontFamilyFormat = FONT_FAMILY_DESCRIPTOR.getEmptyFormat();

  private Format fontSizeFormat = FONT_SIZE_DESCRIPTOR.getEmptyFormat();
 
  /**
   * Both font size iterators get only their direction in the constructor; no delta, default or
   * minimum values are set for them in this class.
   */
  private FloatStyleIterator increaseFontSizeIterator;
  
  private FloatStyleIterator decreaseFontSizeIterator;
  
  private Format colorFormat = COLOR_DESCRIPTOR.getEmptyFormat();
  
  private Format backgroundColorFormat = BACKGROUND_COLOR_DESCRIPTOR.getEmptyFormat();

  private Format blockIndentFormat = BLOCK_INDENT_DESCRIPTOR.getEmptyFormat();
  
  /**
   * The block indent iterators are fully configured in the constructor and are read by the indent
   * actions and by the caret-based getNext/getPrevious block indent helpers.
   */
  private FloatStyleIterator blockIndentIncIterator;

  private FloatStyleIterator blockIndentDecIterator;

  /**
   * Assigned in the constructor as a NameFormat over p, h1 to h6 and pre, and registered as a
   * paragraph format.
   */
  private NameFormat styleTemplateFormat;
  
  private Format alignFormat = ALIGN_DESCRIPTOR.getEmptyFormat();
  
  /**
   * Handler instances are created once per kit; the constructor places them in the return,
   * backspace, tab, shift-tab and indent handler lists, and one instance may sit in more than one
   * list.
   */
  private ContextHandler increaseBlockIndentSelectionHandler = new IncreaseBlockIndentSelectionHandler();

  private ContextHandler decreaseBlockIndentSelectionHandler = new DecreaseBlockIndentSelectionHandler();
  
  private ContextHandler increaseBlockIndentDotHandler = new IncreaseBlockIndentDotHandler();
  
  private ContextHandler decreaseBlockIndentDotHandler = new DecreaseBlockIndentDotHandler();

  private ContextHandler increaseBlockIndentDotAtStartHandler = new IncreaseBlockIndentDotAtStartHandler();
  
  private ContextHandler decreaseBlockIndentDotAtStartHandler = new DecreaseBlockIndentDotAtStartHandler();

  /**
   * listFormat.isValid() is the list test used by all list level and list item handlers before
   * they invoke a list action.
   */
  private Format listFormat = LIST_DESCRIPTOR.getEmptyFormat();

  /**
   * Replaced in the constructor by a plain StyleFormat over margin-left before it is registered as
   * a list format and read by the list indent actions.
   */
  private Format listIndentFormat = LIST_INDENT_DESCRIPTOR.getEmptyFormat();

  private FloatStyleIterator listIndentIncIterator;

  private FloatStyleIterator listIndentDecIterator;
  
  /**
   * List level handlers for selection, dot anywhere, dot at block start and empty block; each
   * invokes the list toolkit's increase or decrease level action by name.
   */
  private ContextHandler increaseListLevelSelectionHandler = new IncreaseListLevelSelectionHandler();
  
  private ContextHandler decreaseListLevelSelectionHandler = new DecreaseListLevelSelectionHandler();
  
  private ContextHandler increaseListLevelDotHandler = new IncreaseListLevelDotHandler();
  
  private ContextHandler decreaseListLevelDotHandler = new DecreaseListLevelDotHandler();
  
  private ContextHandler increaseListLevelDotAtStartHandler = new IncreaseListLevelDotAtStartHandler();
  
  private ContextHandler decreaseListLevelDotAtStartHandler = new DecreaseListLevelDotAtStartHandler();
  
  private ContextHandler decreaseListLevelEmptyDotHandler = new DecreaseListLevelEmptyDotHandler();

  /**
   * The list indent handlers act only when the caret is on the first item of a list whose block is
   * first in the edit root; they are reachable through their getters.
   */
  private ContextHandler increaseListIndentDotAtStartHandler = new IncreaseListIndentDotAtStartHandler();

  private ContextHandler decreaseListIndentDotAtStartHandler = new DecreaseListIndentDotAtStartHandler();
  
  private ContextHandler removeListItemDotAtStartHandler = new RemoveListItemDotAtStartHandler();
  
  private ContextHandler removeListItemEmptyDotHandler = new RemoveListItemEmptyDotHandler();
  
  /**
   * Built directly from the attribute name, registered as a table cell format, and read by the
   * vertical alignment actions through direct field access.
   */
  private AttributeFormat valignAttributeFormat = new AttributeFormat("valign");

  /**
   * Order matters here: configs first, then rules and formats, then actions that capture the
   * format and iterator fields, then flavors, then handler chains that reference handler fields
   * already set by the field initialisers.
   */
  public XHTMLEditorKit() {
    super();
    // Field initialisers run after super() returns, so htmlElementList exists here and is bound to
    // this kit before anything can ask it for elements.
    htmlElementList.setEditorKit(this);
    setMarkupLanguageConfig(new XHTMLConfig());
    setInlineConfig(new XHTMLInlineConfig());
    setBlockConfig(new XHTMLBlockConfig());
    setContainerConfig(new XHTMLContainerConfig());
    setListConfig(new XHTMLListConfig());
    setTableConfig(new XHTMLTableConfig());
    // Element ids managed by the kit's id manager are stored in the "id" attribute.
    getIdManager().setIdFormatDescriptor(new AttributeFormatDescriptor("id"));
    // Headings are recognised by element name, any of h1 to h6.
    getBlockToolkit().setHeadingDescriptor(new NameFormatDescriptor("h1 h2 h3 h4 h5 h6"));
    
    // List-Settings:
    ListFormattingRuleList lfrList = getListToolkit().getListFormattingRuleList();

    // Rule 1 has no list condition; its transition is built with the "ol" value first and "ul"
    // second, and it lists the "start" attribute on the list and the "value" attribute on list
    // items.
    ListFormattingRule lfr1 = new ListFormattingRule();
    lfr1.setListFormatDescriptor(LIST_DESCRIPTOR);
    lfr1.setListFormatTransition(new FormatTransition.ValueTransition(LIST_DESCRIPTOR.getFormat("ol"), 
                                                                      LIST_DESCRIPTOR.getFormat("ul")));
    lfr1.addListFormat(new AttributeFormatDescriptor("start").getEmptyFormat());
    lfr1.addListItemFormat(new AttributeFormatDescriptor("value").getEmptyFormat());
    lfrList.addRule(lfr1);
    
    // Rule 2 uses the same transition as rule 1 but applies only when the list-style-type value is
    // one of the numbering keywords listed below, and it carries list-style-type as a list format.
    ListFormattingRule lfr2 = new ListFormattingRule();
    lfr2.setListFormatDescriptor(LIST_DESCRIPTOR);
    lfr2.setListFormatTransition(new FormatTransition.ValueTransition(LIST_DESCRIPTOR.getFormat("ol"), 
                                                                      LIST_DESCRIPTOR.getFormat("ul")));
    // condition for list-rule 2:
    FormatSetNodeHandler handler2 = new FormatSetNodeHandler(new FormatSet.StringValueSet(
      new String[] {"decimal", "decimal-leading-zero", "lower-roman", 
                    "upper-roman", "georgian", "armenian", "lower-latin", 
                    "lower-alpha", "upper-latin", "upper-alpha", 
                    "lower-greek"}, 
      new StyleFormatDescriptor("list-style-type"), 
      true
    ));
    lfr2.setListCondition(handler2);
    lfr2.addListFormat(new StyleFormatDescriptor("list-style-type").getEmptyFormat());
    lfrList.addRule(lfr2);

    // Rule 3 reverses the transition, "ul" first and "ol" second, and applies to the bullet
    // keywords listed below, again carrying list-style-type.
    ListFormattingRule lfr3 = new ListFormattingRule();
    lfr3.setListFormatDescriptor(LIST_DESCRIPTOR);
    lfr3.setListFormatTransition(new FormatTransition.ValueTransition(LIST_DESCRIPTOR.getFormat("ul"), 
                                                                      LIST_DESCRIPTOR.getFormat("ol")));
    // condition for list-rule 3:
    FormatSetNodeHandler handler3 = new FormatSetNodeHandler(new FormatSet.StringValueSet(
      new String[] {"box", "check", "circle", "diamond", "disc", "hyphen", 
                    "square"}, 
      new StyleFormatDescriptor("list-style-type"), 
      true
    ));
    lfr3.setListCondition(handler3);
    lfr3.addListFormat(new StyleFormatDescriptor("list-style-type").getEmptyFormat());
    lfrList.addRule(lfr3);
    
    // Hyperlinks and bookmarks are both "a" elements; the href attribute identifies a hyperlink
    // anchor and the id attribute a bookmark anchor.
    ReferenceToolkit referenceToolkit = getReferenceToolkit();
    // hyperlink
    referenceToolkit.setHyperlinkAnchorNodeName(new NameProperty("a"));
    referenceToolkit.setHyperlinkAnchorIdDescriptor(new AttributeFormatDescriptor("a", "href", null, true));
    
    // bookmark
    referenceToolkit.setBookmarkAnchorNodeName(new NameProperty("a"));
    referenceToolkit.setBookmarkAnchorIdDescriptor(new AttributeFormatDescriptor("a", "id", null, true));

    // The two deletion rules mirror each other: each removes one anchor identifier, is conditioned
    // on the other identifier's empty set, and attaches the bare "a" name format.
    InlineFormattingRule deleteHyperlinkRule = new InlineFormattingRule();
    deleteHyperlinkRule.setFormatDescriptor(referenceToolkit.getHyperlinkAnchorIdDescriptor());
    deleteHyperlinkRule.setFormatTransition(FormatTransition.DELETION);
    deleteHyperlinkRule.setInlineFragmentCondition(new FormatSetInlineFragmentHandler(getInlineToolkit(), 
        referenceToolkit.getBookmarkAnchorIdDescriptor().getEmptySet()));
    deleteHyperlinkRule.addFormat(new NameFormatDescriptor("a").getEmptyFormat());
    getInlineToolkit().getInlineFormattingRuleList().addRule(deleteHyperlinkRule);
    
    InlineFormattingRule deleteBookmarkRule = new InlineFormattingRule();
    deleteBookmarkRule.setFormatDescriptor(referenceToolkit.getBookmarkAnchorIdDescriptor());
    deleteBookmarkRule.setFormatTransition(FormatTransition.DELETION);
    deleteBookmarkRule.setInlineFragmentCondition(new FormatSetInlineFragmentHandler(getInlineToolkit(), 
        referenceToolkit.getHyperlinkAnchorIdDescriptor().getEmptySet()));
    deleteBookmarkRule.addFormat(new NameFormatDescriptor("a").getEmptyFormat());
    getInlineToolkit().getInlineFormattingRuleList().addRule(deleteBookmarkRule);

    // iterator direction: 0 increases, 1 decreases
    increaseFontSizeIterator = new FloatStyleIterator(0);
    decreaseFontSizeIterator = new FloatStyleIterator(1);

    // The increment and decrement iterators for block indent carry identical values and differ
    // only in direction: a 30pt step for absolute lengths and 10% for relative ones, with 0pt and
    // 0% as default and minimum.
    blockIndentIncIterator = new FloatStyleIterator(0);
    blockIndentIncIterator.setAbsoluteDeltaValue("30pt");
    blockIndentIncIterator.setAbsoluteDefaultValue("0pt");
    blockIndentIncIterator.setAbsoluteMinValue("0pt");
    blockIndentIncIterator.setRelativeDeltaValue("10%");
    blockIndentIncIterator.setRelativeDefaultValue("0%");
    blockIndentIncIterator.setRelativeMinValue("0%");
    
    blockIndentDecIterator = new FloatStyleIterator(1);
    blockIndentDecIterator.setAbsoluteDeltaValue("30pt");
    blockIndentDecIterator.setAbsoluteDefaultValue("0pt");
    blockIndentDecIterator.setAbsoluteMinValue("0pt");
    blockIndentDecIterator.setRelativeDeltaValue("10%");
    blockIndentDecIterator.setRelativeDefaultValue("0%");
    blockIndentDecIterator.setRelativeMinValue("0%");

    // A name format over the listed element names, for example "h2" becomes one value of this
    // format.
    styleTemplateFormat = new NameFormat("p h1 h2 h3 h4 h5 h6 pre");
    
    listIndentFormat = new StyleFormat("margin-left");
    
    // The list indent iterators repeat the block indent settings, so list margins move in the same
    // 30pt or 10% steps with the same 0 floor.
    listIndentIncIterator = new FloatStyleIterator(0);
    listIndentIncIterator.setAbsoluteDeltaValue("30pt");
    listIndentIncIterator.setAbsoluteDefaultValue("0pt");
    listIndentIncIterator.setAbsoluteMinValue("0pt");
    listIndentIncIterator.setRelativeDeltaValue("10%");
    listIndentIncIterator.setRelativeDefaultValue("0%");
    listIndentIncIterator.setRelativeMinValue("0%");
    
    listIndentDecIterator = new FloatStyleIterator(1);
    listIndentDecIterator.setAbsoluteDeltaValue("30pt");
    listIndentDecIterator.setAbsoluteDefaultValue("0pt");
    listIndentDecIterator.setAbsoluteMinValue("0pt");
    listIndentDecIterator.setRelativeDeltaValue("10%");
    listIndentDecIterator.setRelativeDefaultValue("0%");
    listIndentDecIterator.setRelativeMinValue("0%");

    // Registration splits formats by scope: character-level formats go to the inline toolkit,
    // paragraph-level ones to the block toolkit, list ones to the list toolkit and valign to the
    // table toolkit.
    getInlineToolkit().addInlineFormat(boldFormat);
    getInlineToolkit().addInlineFormat(italicFormat);
    getInlineToolkit().addInlineFormat(underlineFormat);
    getInlineToolkit().addInlineFormat(strikeThroughFormat);
    getInlineToolkit().addInlineFormat(scriptFormat);
    getInlineToolkit().addInlineFormat(fontFamilyFormat);
    getInlineToolkit().addInlineFormat(fontSizeFormat);
    getInlineToolkit().addInlineFormat(colorFormat);
    getInlineToolkit().addInlineFormat(backgroundColorFormat);
    getBlockToolkit().addParagraphFormat(styleTemplateFormat);
    getBlockToolkit().addParagraphFormat(blockIndentFormat);
    getBlockToolkit().addParagraphFormat(alignFormat);
    getListToolkit().addListFormat(listFormat);
    getListToolkit().addListFormat(listIndentFormat);
    getTableToolkit().addTableCellFormat(valignAttributeFormat);
        
    // bold
    putAction(new BoldAction(BOLD_ACTION, this, "Bold"));
    putAction(new SetBoldAction(BOLD_DEFAULT_ACTION, true, this, "[Default]", "[Default]"));
    putAction(new SetBoldAction(BOLD_ENABLED_ACTION, true, this, "Bold", "strong"));

    // italic
    putAction(new ItalicAction(ITALIC_ACTION, this, "Italic"));
    putAction(new SetItalicAction(ITALIC_DEFAULT_ACTION, true, this, "[Default]", "[Default]"));
    putAction(new SetItalicAction(ITALIC_ENABLED_ACTION, true, this, "Italic", "em"));
    
    // underline
    putAction(new UnderlineAction(UNDERLINE_ACTION, this, "Underline"));
    putAction(new SetUnderlineAction(UNDERLINE_DEFAULT_ACTION, true, this, "[Default]", "[Default]"));
    putAction(new SetUnderlineAction(UNDERLINE_ENABLED_ACTION, true, this, "Underline", "u"));

    // strike-through
    putAction(new StrikeThroughAction(STRIKETHROUGH_ACTION, this, "Strike-Through"));
    putAction(new SetStrikeThroughAction(STRIKETHROUGH_DEFAULT_ACTION, true, this, "[Default]", "[Default]"));
    putAction(new SetStrikeThroughAction(STRIKETHROUGH_ENABLED_ACTION, true, this, "Strike-Through", "strike"));

    // superscript/subscript
    putAction(new ScriptAction(SCRIPT_ACTION, true, this, "Script"));
    // Unlike the other toggle features, the script "default" entry is given the value "sup", so it
    // applies superscript.
    putAction(new SetScriptAction(SCRIPT_DEFAULT_ACTION, true, this, "Superscript", "sup"));    
    putAction(new SetScriptAction(SCRIPT_SUPER_ACTION, true, this, "Superscript", "sup"));    
    putAction(new SetScriptAction(SCRIPT_SUB_ACTION, true, this, "Subscript", "sub"));    

    // font-family for example names
    putAction(new FontFamilyAction(FONT_FAMILY_ACTION, false, this, "Font Family"));
    putAction(new SetFontFamilyAction(FONT_FAMILY_DEFAULT_ACTION, true, this, "[Default]", "[Default]"));
    putAction(new SetFontFamilyAction(FONT_FAMILY_SERIF_ACTION, true, this, "Serif", "serif"));
    putAction(new SetFontFamilyAction(FONT_FAMILY_SANS_SERIF_ACTION, true, this, "Sans Serif", "sans-serif"));
    putAction(new SetFontFamilyAction(FONT_FAMILY_CURSIVE_ACTION, true, this, "Cursive", "cursive"));
    putAction(new SetFontFamilyAction(FONT_FAMILY_FANTASY_ACTION, true, this, "Fantasy", "fantasy"));
    putAction(new SetFontFamilyAction(FONT_FAMILY_MONOSPACE_ACTION, true, this, "Monospace", "monospace"));

    // font-size for example in points
    putAction(new FontSizeAction(FONT_SIZE_ACTION, false, this, "Font Size"));
    putAction(new SetFontSizeAction(FONT_SIZE_DEFAULT_ACTION, false, this, "[Default]", "[Default]"));
    putAction(new SetFontSizeAction(FONT_SIZE_8_ACTION, false, this, "8 pt", "8pt"));
    putAction(new SetFontSizeAction(FONT_SIZE_9_ACTION, false, this, "9 pt", "9pt"));
    putAction(new SetFontSizeAction(FONT_SIZE_10_ACTION, false, this, "10 pt", "10pt"));
    putAction(new SetFontSizeAction(FONT_SIZE_11_ACTION, false, this, "11 pt", "11pt"));
    putAction(new SetFontSizeAction(FONT_SIZE_12_ACTION, false, this, "12 pt", "12pt"));
    putAction(new SetFontSizeAction(FONT_SIZE_14_ACTION, false, this, "14 pt", "14pt"));
    putAction(new SetFontSizeAction(FONT_SIZE_16_ACTION, false, this, "16 pt", "16pt"));
    putAction(new SetFontSizeAction(FONT_SIZE_18_ACTION, false, this, "18 pt", "18pt"));
    putAction(new SetFontSizeAction(FONT_SIZE_20_ACTION, false, this, "20 pt", "20pt"));
    putAction(new SetFontSizeAction(FONT_SIZE_22_ACTION, false, this, "22 pt", "22pt"));
    putAction(new SetFontSizeAction(FONT_SIZE_24_ACTION, false, this, "24 pt", "24pt"));
    putAction(new SetFontSizeAction(FONT_SIZE_26_ACTION, false, this, "26 pt", "26pt"));
    putAction(new SetFontSizeAction(FONT_SIZE_28_ACTION, false, this, "28 pt", "28pt"));
    putAction(new SetFontSizeAction(FONT_SIZE_36_ACTION, false, this, "36 pt", "36pt"));
    putAction(new SetFontSizeAction(FONT_SIZE_48_ACTION, false, this, "48 pt", "48pt"));
    putAction(new SetFontSizeAction(FONT_SIZE_72_ACTION, false, this, "72 pt", "72pt"));
    // The font size iteration actions take their step from increaseFontSizeIterator and
    // decreaseFontSizeIterator, which must already exist when these constructors run.
    putAction(new IncreaseFontSizeAction(INCREASE_FONT_SIZE_ACTION, true, this, "Increase Font Size"));
    putAction(new DecreaseFontSizeAction(DECREASE_FONT_SIZE_ACTION, true, this, "Decrease Font Size"));

    // color
    putAction(new ColorAction(COLOR_ACTION, false, this, "Color"));
    putAction(new SetColorAction(COLOR_DEFAULT_ACTION, false, this, "[Default]", "[Default]"));
    putAction(new SetColorAction(COLOR_WHITE_ACTION, false, this, "White", "white"));
    putAction(new SetColorAction(COLOR_SILVER_ACTION, false, this, "Silver", "silver"));
    putAction(new SetColorAction(COLOR_GRAY_ACTION, false, this, "Gray", "gray"));
    putAction(new SetColorAction(COLOR_BLACK_ACTION, false, this, "Black", "black"));
    putAction(new SetColorAction(COLOR_NAVY_ACTION, false, this, "Navy", "navy"));
    putAction(new SetColorAction(COLOR_BLUE_ACTION, false, this, "Blue", "blue"));
    putAction(new SetColorAction(COLOR_AQUA_ACTION, false, this, "Aqua", "aqua"));
    putAction(new SetColorAction(COLOR_TEAL_ACTION, false, this, "Teal", "teal"));
    putAction(new SetColorAction(COLOR_PURPLE_ACTION, false, this, "Purple", "purple"));
    putAction(new SetColorAction(COLOR_FUCHSIA_ACTION, false, this, "Fuchsia", "fuchsia"));
    putAction(new SetColorAction(COLOR_LIME_ACTION, false, this, "Lime", "lime"));
    putAction(new SetColorAction(COLOR_GREEN_ACTION, false, this, "Green", "green"));
    putAction(new SetColorAction(COLOR_MAROON_ACTION, false, this, "Maroon", "maroon"));
    putAction(new SetColorAction(COLOR_RED_ACTION, false, this, "Red", "red"));
    putAction(new SetColorAction(COLOR_ORANGE_ACTION, false, this, "Orange", "orange"));
    putAction(new SetColorAction(COLOR_YELLOW_ACTION, false, this, "Yellow", "yellow"));
    putAction(new SetColorAction(COLOR_OLIVE_ACTION, false, this, "Olive", "olive"));

    // background color
    putAction(new BackgroundColorAction(BACKGROUND_COLOR_ACTION, false, this, "Background color"));
    putAction(new SetBackgroundColorAction(BACKGROUND_COLOR_DEFAULT_ACTION, false, this, "[Default]", "[Default]"));    
    putAction(new SetBackgroundColorAction(BACKGROUND_COLOR_WHITE_ACTION, false, this, "White", "white"));
    putAction(new SetBackgroundColorAction(BACKGROUND_COLOR_SILVER_ACTION, false, this, "Silver", "silver"));
    putAction(new SetBackgroundColorAction(BACKGROUND_COLOR_GRAY_ACTION, false, this, "Gray", "gray"));
    putAction(new SetBackgroundColorAction(BACKGROUND_COLOR_BLACK_ACTION, false, this, "Black", "black"));
    putAction(new SetBackgroundColorAction(BACKGROUND_COLOR_NAVY_ACTION, false, this, "Navy", "navy"));
    putAction(new SetBackgroundColorAction(BACKGROUND_COLOR_BLUE_ACTION, false, this, "Blue", "blue"));
    putAction(new SetBackgroundColorAction(BACKGROUND_COLOR_AQUA_ACTION, false, this, "Aqua", "aqua"));
    putAction(new SetBackgroundColorAction(BACKGROUND_COLOR_TEAL_ACTION, false, this, "Teal", "teal"));
    putAction(new SetBackgroundColorAction(BACKGROUND_COLOR_PURPLE_ACTION, false, this, "Purple", "purple"));
    putAction(new SetBackgroundColorAction(BACKGROUND_COLOR_FUCHSIA_ACTION, false, this, "Fuchsia", "fuchsia"));
    putAction(new SetBackgroundColorAction(BACKGROUND_COLOR_LIME_ACTION, false, this, "Lime", "lime"));
    putAction(new SetBackgroundColorAction(BACKGROUND_COLOR_GREEN_ACTION, false, this, "Green", "green"));
    putAction(new SetBackgroundColorAction(BACKGROUND_COLOR_MAROON_ACTION, false, this, "Maroon", "maroon"));
    putAction(new SetBackgroundColorAction(BACKGROUND_COLOR_RED_ACTION, false, this, "Red", "red"));
    putAction(new SetBackgroundColorAction(BACKGROUND_COLOR_ORANGE_ACTION, false, this, "Orange", "orange"));
    putAction(new SetBackgroundColorAction(BACKGROUND_COLOR_YELLOW_ACTION, false, this, "Yellow", "yellow"));
    putAction(new SetBackgroundColorAction(BACKGROUND_COLOR_OLIVE_ACTION, false, this, "Olive", "olive"));
    
    // block-indent
    putAction(new BlockIndentAction(BLOCK_INDENT_ACTION, true, this, "Block Indent"));
    putAction(new IncreaseBlockIndentAction(INCREASE_BLOCK_INDENT_ACTION, true, this, "Increase Block Indent"));
    putAction(new DecreaseBlockIndentAction(DECREASE_BLOCK_INDENT_ACTION, true, this, "Decrease Block Indent"));
    putAction(new StyleTemplateAction(STYLE_TEMPLATE_ACTION, this, "Style Template"));
    putAction(new SetStyleTemplateAction(STYLE_TEMPLATE_DEFAULT_ACTION, true, this, "[Default]", "[Default]"));
    putAction(new SetStyleTemplateAction(STYLE_TEMPLATE_PARAGRAPH_ACTION, true, this, "Paragraph", "p"));
    putAction(new SetStyleTemplateAction(STYLE_TEMPLATE_HEADING1_ACTION, true, this, "Heading 1", "h1"));
    putAction(new SetStyleTemplateAction(STYLE_TEMPLATE_HEADING2_ACTION, true, this, "Heading 2", "h2"));
    putAction(new SetStyleTemplateAction(STYLE_TEMPLATE_HEADING3_ACTION, true, this, "Heading 3", "h3"));
    putAction(new SetStyleTemplateAction(STYLE_TEMPLATE_HEADING4_ACTION, true, this, "Heading 4", "h4"));
    putAction(new SetStyleTemplateAction(STYLE_TEMPLATE_HEADING5_ACTION, true, this, "Heading 5", "h5"));
    putAction(new SetStyleTemplateAction(STYLE_TEMPLATE_HEADING6_ACTION, true, this, "Heading 6", "h6"));
    putAction(new SetStyleTemplateAction(STYLE_TEMPLATE_FORMATTED_ACTION, true, this, "Formatted", "pre"));
    
    // align
    putAction(new AlignAction(ALIGN_ACTION, this, "Align"));    
    putAction(new SetAlignAction(ALIGN_DEFAULT_ACTION, true, this, "Align Default", "[Default]"));
    putAction(new SetAlignAction(ALIGN_LEFT_ACTION, true, this, "Align Left", "left"));
    putAction(new SetAlignAction(ALIGN_CENTER_ACTION, true, this, "Align Center", "center"));
    putAction(new SetAlignAction(ALIGN_RIGHT_ACTION, true, this, "Align Right", "right"));
    putAction(new SetAlignAction(ALIGN_JUSTIFY_ACTION, true, this, "Align Justify", "justify"));

    // container
    putAction(new ContainerToolkit.InsertContainerAction(INSERT_CONTAINER_ACTION, true, this, "Insert Container", null));
    putAction(new ContainerToolkit.DeleteContainerAction(DELETE_CONTAINER_ACTION, true, this, "Delete Container"));
    putAction(new ContainerToolkit.SplitContainerAction(SPLIT_CONTAINER_ACTION, true, this, "Split Container"));
    putAction(new ContainerToolkit.MergeContainerAction(MERGE_CONTAINER_ACTION, true, this, "Merge Container"));
    putAction(new ContainerToolkit.SelectContainerAction(SELECT_CONTAINER_ACTION, true, this, "Select Container"));

    // list
    putAction(new ListAction(LIST_ACTION, this, "List"));
    putAction(new SetListAction(LIST_DEFAULT_ACTION, true, this, "List Default", "[Default]"));
    putAction(new SetListAction(LIST_ORDERED_ACTION, true, this, "List Ordered", "ol"));
    putAction(new SetListAction(LIST_UNORDERED_ACTION, true, this, "List Unordered", "ul"));
    
    // The list indent actions apply the list indent iterators to the lists reported by the list
    // toolkit; the list level actions come from ListToolkit.
    putAction(new IncreaseListIndentAction(INCREASE_LIST_INDENT_ACTION, true, this, "Increase List Indent"));
    putAction(new DecreaseListIndentAction(DECREASE_LIST_INDENT_ACTION, true, this, "Decrease List Indent"));
    putAction(new ListToolkit.IncreaseListLevelAction(INCREASE_LIST_LEVEL_ACTION, true, this, "Increase List Level"));
    putAction(new ListToolkit.DecreaseListLevelAction(DECREASE_LIST_LEVEL_ACTION, true, this, "Decrease List Level"));
    putAction(new DisableListAction(DISABLE_LIST_ACTION, true, this, "Disable List"));
    
    // tables
    putAction(new TableToolkit.InsertRowAction(INSERT_ROW_BEFORE_ACTION, this, "Insert Row Before", true));
    putAction(new TableToolkit.InsertRowAction(INSERT_ROW_AFTER_ACTION, this, "Insert Row After", false));
    putAction(new TableToolkit.InsertColumnAction(INSERT_COLUMN_BEFORE_ACTION, this, "Insert Column Before", true));
    putAction(new TableToolkit.InsertColumnAction(INSERT_COLUMN_AFTER_ACTION, this, "Insert Column After", false));
    putAction(new TableToolkit.DeleteTableAction(DELETE_TABLE_ACTION, this, "Delete Table"));
    putAction(new TableToolkit.DeleteRowAction(DELETE_ROW_ACTION, this, "Delete Row"));
    putAction(new TableToolkit.DeleteColumnAction(DELETE_COLUMN_ACTION, this, "Delete Column"));
    putAction(new TableToolkit.DeleteCaptionAction(DELETE_TABLE_CAPTION_ACTION, this, "Delete Caption"));
    putAction(new TableToolkit.SplitTableAction(SPLIT_TABLE_ACTION, this, "Split Table"));
    putAction(new TableToolkit.MergeTableAction(MERGE_TABLE_ACTION, this, "Merge Table"));
    putAction(new TableToolkit.ConvertTableAction(CONVERT_TABLE_ACTION, this, "Convert Table"));
    putAction(new TableToolkit.AutoFitTableContentAction(AUTO_FIT_TABLE_CONTENT_ACTION, this, "Auto Fit Table Content"));
    // The vertical alignment actions all use valignAttributeFormat; the generic one has no value,
    // each Set variant fixes one value.
    putAction(new TableCellVAlignAction(TABLE_CELL_VALIGN_ACTION, this, "Table Cell VAlign"));    
    putAction(new SetTableCellVAlignAction(TABLE_CELL_VALIGN_DEFAULT_ACTION, this, "[Default]", "[Default]"));
    putAction(new SetTableCellVAlignAction(TABLE_CELL_VALIGN_TOP_ACTION, this, "Top", "top"));
    putAction(new SetTableCellVAlignAction(TABLE_CELL_VALIGN_MIDDLE_ACTION, this, "Middle", "middle"));
    putAction(new SetTableCellVAlignAction(TABLE_CELL_VALIGN_BOTTOM_ACTION, this, "Bottom", "bottom"));
    putAction(new SetTableCellVAlignAction(TABLE_CELL_VALIGN_BASELINE_ACTION, this, "Baseline", "baseline"));

    // indent
    putAction(new IncreaseIndentAction(INCREASE_INDENT_ACTION, true, this, "Increase Indent"));
    putAction(new DecreaseIndentAction(DECREASE_INDENT_ACTION, true, this, "Decrease Indent"));
    
    // Flavors come from the overridable factory methods; because this runs inside the constructor,
    // an override in a subclass executes before that subclass's own fields are initialised.
    ImportHandler importHandler = getImportHandler();
    if(importHandler != null) {
      importHandler.addImportFlavor(createImportFlavor(HTML_IMPORT_FLAVOR));
      importHandler.addImportFlavor(createImportFlavor(PLAIN_TEXT_IMPORT_FLAVOR));
      importHandler.addImportFlavor(createImportFlavor(FILE_LIST_IMPORT_FLAVOR));
      importHandler.addImportFlavor(createImportFlavor(IMAGE_IMPORT_FLAVOR));
    }
    
    ExportHandler exportHandler = getExportHandler();
    if(exportHandler != null) {
      exportHandler.addExportFlavor(createExportFlavor(RO_HTML_EXPORT_FLAVOR));
      exportHandler.addExportFlavor(createExportFlavor(HTML_EXPORT_FLAVOR));
      exportHandler.addExportFlavor(createExportFlavor(PLAIN_TEXT_EXPORT_FLAVOR));
      exportHandler.addExportFlavor(createExportFlavor(IMAGE_EXPORT_FLAVOR));
    }
    
    // Both handlers go before the list item break handler. Return in an empty nested list item
    // decreases the level; in an empty top-level item the list is reset to default; otherwise the
    // item break runs.
    getReturnHandlerList().insertBefore(getInsertListItemBreakDotHandler(), decreaseListLevelEmptyDotHandler);
    getReturnHandlerList().insertBefore(getInsertListItemBreakDotHandler(), removeListItemEmptyDotHandler);
    
    // Backspace at a block start first tries to reduce block indent and then to reset list
    // formatting, ahead of joining with the previous paragraph.
    getBackspaceHandlerList().insertBefore(getDeletePreviousParagraphBreakDotHandler(), decreaseBlockIndentDotAtStartHandler);
    getBackspaceHandlerList().insertBefore(getDeletePreviousParagraphBreakDotHandler(), removeListItemDotAtStartHandler);
    
    // Tab with a selection changes list level or block indent before any table row is added; tab
    // at a block start does the same before a tab character is inserted.
    getTabHandlerList().insertBefore(getInsertRowAfterDotHandler(), increaseListLevelSelectionHandler);
    getTabHandlerList().insertBefore(getInsertRowAfterDotHandler(), increaseBlockIndentSelectionHandler);
    getTabHandlerList().insertBefore(getInsertTabDotHandler(), increaseListLevelDotAtStartHandler);
    getTabHandlerList().insertBefore(getInsertTabDotHandler(), increaseBlockIndentDotAtStartHandler);
    
    // Shift-tab selection handlers go before row insertion; the two dot-at-start handlers are
    // placed after the move-to-previous-cell handler, so moving between table cells is tried
    // first.
    getShiftTabHandlerList().insertBefore(getInsertRowBeforeDotHandler(), decreaseListLevelSelectionHandler);
    getShiftTabHandlerList().insertBefore(getInsertRowBeforeDotHandler(), decreaseBlockIndentSelectionHandler);
    getShiftTabHandlerList().insertAfter(getMovePreviousTableCellDotHandler(), decreaseBlockIndentDotAtStartHandler);
    getShiftTabHandlerList().insertAfter(getMovePreviousTableCellDotHandler(), decreaseListLevelDotAtStartHandler);
        
    // The increase and decrease indent lists try selection handlers before dot handlers and list
    // handlers before block handlers, so inside a valid list the level changes instead of the
    // margin.
    getIncreaseIndentList().addLast(increaseListLevelSelectionHandler);
    getIncreaseIndentList().addLast(increaseBlockIndentSelectionHandler);
    getIncreaseIndentList().addLast(increaseListLevelDotHandler);
    getIncreaseIndentList().addLast(increaseBlockIndentDotHandler);

    getDecreaseIndentList().addLast(decreaseListLevelSelectionHandler);
    getDecreaseIndentList().addLast(decreaseBlockIndentSelectionHandler);
    getDecreaseIndentList().addLast(decreaseListLevelDotHandler);
    getDecreaseIndentList().addLast(decreaseBlockIndentDotHandler);
  }
  
  /**
   * Lazily loads the XHTML transitional user-agent style sheet.
   */
  private Object getUserAgentStyleSheet() {
    // Loaded on first call only; if loading throws, the stack trace is printed, null is returned,
    // and the next call tries again because the field is still null.
    if (userAgentStyleSheet == null) {
      // init user-agent stylesheets
      try {
        userAgentStyleSheet = XHTMLToolkit.getXHTMLTransitionalStyleSheet();
      } catch(Throwable t) {
        t.printStackTrace();
      }
    }
    return userAgentStyleSheet;
  }
  
  /**
   * @return the element list holding the document element.
   */
  public final ElementList getHTMLRoot() {
    // Returns the same list object on every call; that list yields only the document element, so
    // formats applied through it land on the root element.
    return htmlElementList;
  }

  /**
   * @param format
   */
  public void addHTMLElementFormat(Format format) {
    // A null format is ignored. On the first real format the FormatList is created, bound to
    // htmlElementList and given a NodeFormatProvider, so later formats share that binding.
    if (format != null) {
      if (htmlElementFormats == null) {
        htmlElementFormats = new FormatList();
        htmlElementFormats.setElementList(htmlElementList);
        htmlElementFormats.setFormatProvider(new NodeFormatProvider());
      }
      htmlElementFormats.addFormat(format);
    }
  }

  /**
   * @param format
   */
  public void removeHTMLElementFormat(Format format) {
    // Does nothing until a format has been added, because the list is created lazily.
    if (htmlElementFormats != null) {
      htmlElementFormats.removeFormat(format);
    }
  }

  /**
   * Runs the base initialisation, attaches the user-agent styles, and only for an editable
   * component bound to this kit filters the document and ensures an editable body position.
   */
  public void initDocument() {
    super.initDocument();
    initUserAgentStyleSheets();
    EditorComponent component = getComponent();
    if (component.getEditorKit() == this) {
      if (component.isEditable()) {
        // Undo recording is switched off around the filter and paragraph insertion so loading
        // changes do not become undoable edits; the prior enabled state is restored, not forced to
        // true.
        UndoableEditManager undoableEditManager = getUndoableEditManager(); 
        boolean undoEnabled = undoableEditManager.isEnabled();
        undoableEditManager.setEnabled(false);
        if (filterDocument) {
          docFilter.filterIncoming(getDocument(), getStyledDocument());
        }
        ensureBodyParagraph();
        undoableEditManager.setEnabled(undoEnabled);
      }
    }
  }

  /**
   * Sets whether {@link #initDocument()} filters the incoming document.
   */
  public void setFilterDocument(boolean filterDocument) {
    // Takes effect at the next initDocument call; documents already loaded are not filtered again.
    this.filterDocument = filterDocument;
  }

  /**
   * Acts only on an HTMLDocument with a body. If the editable element iterator finds nothing from
   * offset 0 of the body, for example an empty body, it inserts an empty default paragraph at that
   * position.
   */
  private final void ensureBodyParagraph() {
    PSVIDocumentImplExt document = getDocument();
    if (document instanceof HTMLDocument) {
      HTMLElement body = ((HTMLDocument)document).getBody();
      if (body != null) {
        if (getEditableElementIterator().next(body, 0, EditableElementConfig.ALL) == null) {
          // body has no editable position
          Insertion insertion = new Insertion(this);
          insertion.setPosition(body, 0);
          insertion.setNodeToEmptyDefaultParagraph();
          insertion.performEditOperation();
        }
      }
    }
  }

  /**
   * Skipped when the component is bound to another kit. The lazily loaded sheet is cast to
   * CSSStyleSheetImpl; if loading failed, null is passed on.
   */
  protected void initUserAgentStyleSheets() {
    EditorComponent component = getComponent();
    if (component.getEditorKit() == this) {
      XHTMLToolkit.addXHTMLStylesToStyledDocument(component.getStyledDocument(), 
                                                  component.getXMLContainer(), 
                                                  (CSSStyleSheetImpl) getUserAgentStyleSheet());
    }
  }

  /**
   * @param flavorID
   * @return the concrete ImportFlavor instance
   */
  protected ImportFlavor createImportFlavor(String flavorID) {
    // IDs are matched case-insensitively; unmatched IDs, including the two other HTML import IDs,
    // fall through to the superclass factory.
    if (flavorID.equalsIgnoreCase(HTML_IMPORT_FLAVOR)) {
      return createHTMLImportFlavor();
    } else if(flavorID.equalsIgnoreCase(PLAIN_TEXT_IMPORT_FLAVOR)) {
      return new PlainTextImportFlavor(PLAIN_TEXT_IMPORT_FLAVOR, "Plain Text");
    } else if(flavorID.equalsIgnoreCase(IMAGE_IMPORT_FLAVOR)) {
      return new ImageImportFlavor(IMAGE_IMPORT_FLAVOR);
    } else if(flavorID.equalsIgnoreCase(FILE_LIST_IMPORT_FLAVOR)) {
      return new FileListImportFlavor(FILE_LIST_IMPORT_FLAVOR);
    }
    return super.createImportFlavor(flavorID);
  }

  /**
   * @return the concrete HTMLImportFlavor instance
   */
  private ImportFlavor createHTMLImportFlavor() {
    // The HTML import flavor gets one FormatRuleImportFilter whose rule list decides which markup
    // survives import: listed inline names, anchors with href or id, inline style attributes,
    // paragraph align values, and listed table and cell attributes.
    HTMLImportFlavor htmlImportFlavor = new HTMLImportFlavor(HTML_IMPORT_FLAVOR, "HTML");
    
    FormatRuleList formatRuleList = new FormatRuleList();
    formatRuleList.setDefaultMode(3);
    formatRuleList.setMode(3, 2);
    
    // Each rule pairs accepted source names with one target name, for example "strong" and "b"
    // with "strong", "em" and "i" with "em", "strike" and "s" with "strike".
    formatRuleList.addInlineRule(FormatRule.forName(new String[] {"strong", "b"}, "strong"));
    formatRuleList.addInlineRule(FormatRule.forName(new String[] {"em", "i"}, "em"));
    formatRuleList.addInlineRule(FormatRule.forName("u"));
    formatRuleList.addInlineRule(FormatRule.forName(new String[] {"strike", "s"}, "strike"));
    formatRuleList.addInlineRule(FormatRule.forName("sup sub"));
    formatRuleList.addInlineRule(FormatRule.forAttributeAndName("a", "href"));
    formatRuleList.addInlineRule(FormatRule.forAttributeAndName("a", "id"));

    formatRuleList.addInlineElementRule(FormatRule.forAttribute("style"));

    // Paragraph alignment is accepted on any element name, given as null, but only with the four
    // listed values.
    formatRuleList.addParagraphRule(FormatRule.forAttributeAndName(null, "align", 
        new String[] {"left", "right", "center", "justify"}));

    // Table
    formatRuleList.addTableRule(FormatRule.forAttribute("border"));
    formatRuleList.addTableRule(FormatRule.forAttribute("width"));
    formatRuleList.addTableRule(FormatRule.forAttribute("height"));
    formatRuleList.addTableRule(FormatRule.forAttribute("cellspacing"));
    formatRuleList.addTableRule(FormatRule.forAttribute("cellpadding"));
    
    formatRuleList.addTableCellRule(FormatRule.forAttribute("colspan"));
    formatRuleList.addTableCellRule(FormatRule.forAttribute("rowspan"));
    formatRuleList.addTableCellRule(FormatRule.forAttribute("width"));
    formatRuleList.addTableCellRule(FormatRule.forAttribute("height"));
    formatRuleList.addTableCellRule(FormatRule.forAttribute("valign"));

    FormatRuleImportFilter filter = new FormatRuleImportFilter(); 
    filter.setFormatRuleList(formatRuleList);
    
    htmlImportFlavor.addImportFilter(filter);
    return htmlImportFlavor;
  }

  /**
   * @param flavorID
   * @return the concrete ExportFlavor instance
   */
  protected ExportFlavor createExportFlavor(String flavorID) {
    // Unmatched IDs go to the superclass. The internal HTML flavor uses the MIME type
    // "text/ro-html"; the public HTML flavor uses "text/html" and is set to export fragments only.
    if (flavorID.equalsIgnoreCase(RO_HTML_EXPORT_FLAVOR)) {
      return new HTMLExportFlavor(RO_HTML_EXPORT_FLAVOR, "text/ro-html; class=java.lang.String", "HTML (intern)");
    } else if (flavorID.equalsIgnoreCase(HTML_EXPORT_FLAVOR)) {
      HTMLExportFlavor exportFlavor = new HTMLExportFlavor(HTML_EXPORT_FLAVOR, "text/html; class=java.lang.String", "HTML");
      exportFlavor.setFragmentOnly(true);
      return exportFlavor;
    } else if(flavorID.equalsIgnoreCase(PLAIN_TEXT_EXPORT_FLAVOR)) {
      return new PlainTextExportFlavor(PLAIN_TEXT_EXPORT_FLAVOR);
    } else if(flavorID.equalsIgnoreCase(IMAGE_EXPORT_FLAVOR)) {
      return new ImageExportFlavor(IMAGE_EXPORT_FLAVOR);
    }
    return super.createExportFlavor(flavorID);
  }

  /**
   * @return Returns the BOLD format.
   */
  public Format getBoldFormat() {
    // These getters return the shared instances created at field initialisation or in the
    // constructor, so actions and callers see the same objects the toolkits were given.
    return boldFormat;
  }

  /**
   * @return Returns the italicFormat.
   */
  public Format getItalicFormat() {
    return italicFormat;
  }

  /**
   * @return Returns the underlineFormat.
   */
  public Format getUnderlineFormat() {
    return underlineFormat;
  }

  /**
   * @return Returns the strikeThroughFormat.
   */
  public Format getStrikeThroughFormat() {
    return strikeThroughFormat;
  }

  /**
   * @return Returns the scriptFormat.
   */
  public Format getScriptFormat() {
    return scriptFormat;
  }

  /**
   * @return Returns the fontFamilyFormat.
   */
  public Format getFontFamilyFormat() {
    return fontFamilyFormat;
  }

  /**
   * @return Returns the fontSizeFormat.
   */
  public Format getFontSizeFormat() {
    return fontSizeFormat;
  }

  /**
   * @return Returns the colorFormat.
   */
  public Format getColorFormat() {
    return colorFormat;
  }

  /**
   * @return Returns the backgroundColorFormat.
   */
  public Format getBackgroundColorFormat() {
    return backgroundColorFormat;
  }

  /**
   * @return Returns the blockIndentFormat.
   */
  public Format getBlockIndentFormat() {
    return blockIndentFormat;
  }

  /**
   * @return Returns the blockIndentIncIterator.
   */
  public FloatStyleIterator getBlockIndentIncIterator() {
    return blockIndentIncIterator;
  }

  /**
   * @return Returns the blockIndentDecIterator.
   */
  public FloatStyleIterator getBlockIndentDecIterator() {
    return blockIndentDecIterator;
  }

  /**
   * @return Returns the styleTemplateFormat.
   */
  public Format getStyleTemplateFormat() {
    return styleTemplateFormat;
  }

  /**
   * @return Returns the alignFormat.
   */
  public Format getAlignFormat() {
    return alignFormat;
  }

  /**
   * Reads the current margin-left of the caret's dot element and asks the increase iterator for
   * the next value; returns null without a caret, dot or dot element. Handlers use the result only
   * as a null test.
   */
  private Format getNextBlockIndentByCaret() {
    Caret caret = getCaret();
    if (caret != null && caret.hasDot()) {
      BoundaryPoint dot = caret.getDot();
      BoundaryContainer dotElement = caret.getDotElement();
      if (dot != null && dotElement != null) {
        return blockIndentIncIterator.next(getFormatForElement(dotElement, blockIndentFormat));
      }
    }
    return null;
  }

  /**
   * Same lookup as the increase variant but through the decrement iterator; the at-start and dot
   * handlers treat a null result as "no decrease" and decline.
   */
  final Format getPreviousBlockIndentByCaret() {
    Caret caret = getCaret();
    if (caret != null && caret.hasDot()) {
      BoundaryPoint dot = caret.getDot();
      BoundaryContainer dotElement = caret.getDotElement();
      if (dot != null && dotElement != null) {
        return blockIndentDecIterator.next(getFormatForElement(dotElement, blockIndentFormat));
      }
    }
    return null;
  }

  /**
   * Walks from the caret's block to its list item and the enclosing list, then steps that list's
   * margin-left with the increase iterator; returns null if the block is not in a list.
   */
  public Format getNextListIndentByCaret() {
    Caret caret = getCaret();
    if (caret != null && caret.hasDot()) {
      BoundaryPoint dot = caret.getDot();
      Block block = caret.getDotBlock();
      if (dot != null && block != null) {
        Node listItem = block.getListItem();
        Node list = getListToolkit().getListForListItem(listItem);
        if (listItem != null && list != null) {
          return listIndentIncIterator.next(getFormatForNode(list, listIndentFormat));
        }
      }
    }
    return null;
  }

  /**
   * Mirror of the increase variant using the decrement iterator;
   * DecreaseListIndentDotAtStartHandler uses its null test as the last condition before acting.
   */
  public Format getPreviousListIndentByCaret() {
    Caret caret = getCaret();
    if (caret != null && caret.hasDot()) {
      BoundaryPoint dot = caret.getDot();
      Block block = caret.getDotBlock();
      if (dot != null && block != null) {
        Node listItem = block.getListItem();
        Node list = getListToolkit().getListForListItem(listItem);
        if (listItem != null && list != null) {
          return listIndentDecIterator.next(getFormatForNode(list, listIndentFormat));
        }
      }
    }
    return null;
  }

  /**
   * @return Returns the listFormat.
   */
  public Format getListFormat() {
    return listFormat;
  }

  /**
   * @return Returns the listIndentFormat.
   */
  public Format getListIndentFormat() {
    return listIndentFormat;
  }

  /**
   * @return Returns the listIndentIncIterator.
   */
  public FloatStyleIterator getListIndentIncIterator() {
    return listIndentIncIterator;
  }

  /**
   * @return Returns the listIndentDecIterator.
   */
  public FloatStyleIterator getListIndentDecIterator() {
    return listIndentDecIterator;
  }

  /**
   * @return Returns the increaseBlockIndentSelectionHandler.
   */
  public ContextHandler getIncreaseBlockIndentSelectionHandler() {
    return increaseBlockIndentSelectionHandler;
  }

  /**
   * @return Returns the decreaseBlockIndentSelectionHandler.
   */
  public ContextHandler getDecreaseBlockIndentSelectionHandler() {
    return decreaseBlockIndentSelectionHandler;
  }

  /**
   * @return Returns the increaseBlockIndentDotHandler.
   */
  public ContextHandler getIncreaseBlockIndentDotHandler() {
    return increaseBlockIndentDotHandler;
  }

  /**
   * @return Returns the decreaseBlockIndentDotHandler.
   */
  public ContextHandler getDecreaseBlockIndentDotHandler() {
    return decreaseBlockIndentDotHandler;
  }
  
  /**
   * @return Returns the increaseBlockIndentDotAtStartHandler.
   */
  public ContextHandler getIncreaseBlockIndentDotAtStartHandler() {
    return increaseBlockIndentDotAtStartHandler;
  }

  /**
   * @return Returns the decreaseBlockIndentDotAtStartHandler.
   */
  public ContextHandler getDecreaseBlockIndentDotAtStartHandler() {
    return decreaseBlockIndentDotAtStartHandler;
  }

  /**
   * @return Returns the increaseListLevelSelectionHandler.
   */
  public ContextHandler getIncreaseListLevelSelectionHandler() {
    return increaseListLevelSelectionHandler;
  }

  /**
   * @return Returns the decreaseListLevelSelectionHandler.
   */
  public ContextHandler getDecreaseListLevelSelectionHandler() {
    return decreaseListLevelSelectionHandler;
  }
  
  /**
   * @return Returns the increaseListLevelDotHandler.
   */
  public ContextHandler getIncreaseListLevelDotHandler() {
    return increaseListLevelDotHandler;
  }

  /**
   * @return Returns the decreaseListLevelDotHandler.
   */
  public ContextHandler getDecreaseListLevelDotHandler() {
    return decreaseListLevelDotHandler;
  }

  /**
   * @return Returns the increaseListLevelDotAtStartHandler.
   */
  public ContextHandler getIncreaseListLevelDotAtStartHandler() {
    return increaseListLevelDotAtStartHandler;
  }

  /**
   * @return Returns the decreaseListLevelDotAtStartHandler.
   */
  public ContextHandler getDecreaseListLevelDotAtStartHandler() {
    return decreaseListLevelDotAtStartHandler;
  }
  
  /**
   * @return Returns the decreaseListLevelEmptyDotHandler.
   */
  public ContextHandler getDecreaseListLevelEmptyDotHandler() {
    return decreaseListLevelEmptyDotHandler;
  }
  
  /**
   * @return Returns the increaseListIndentDotAtStartHandler.
   */
  public ContextHandler getIncreaseListIndentDotAtStartHandler() {
    return increaseListIndentDotAtStartHandler;
  }

  /**
   * @return Returns the decreaseListIndentDotAtStartHandler.
   */
  public ContextHandler getDecreaseListIndentDotAtStartHandler() {
    return decreaseListIndentDotAtStartHandler;
  }

  /**
   * @return Returns the removeListItemDotAtStartHandler.
   */
  public ContextHandler getRemoveListItemDotAtStartHandler() {
    return removeListItemDotAtStartHandler;
  }

  /**
   * @return Returns the removeListItemEmptyDotHandler.
   */
  public ContextHandler getRemoveListItemEmptyDotHandler() {
    return removeListItemEmptyDotHandler;
  }


  /**
   * This and the following nested action classes bind a toolkit base action to this kit with no
   * added behaviour; some narrow the kit parameter to XHTMLEditorKit.
   */
  public static class TableCellFormattingAction extends TableToolkit.TableCellFormattingAction {

    public TableCellFormattingAction(String name, boolean writable, XHTMLEditorKit editorKit, String text, Format tableCellAttributeFormat, Format tableCellAttributeValueFormat, boolean toggle) { 
      super(name, writable, editorKit, text, tableCellAttributeFormat, tableCellAttributeValueFormat, toggle);
    }

  }

  public static class TableRowFormattingAction extends TableToolkit.TableRowFormattingAction {

    public TableRowFormattingAction(String name, boolean writable, XHTMLEditorKit editorKit, String text, Format tableRowAttributeFormat, Format tableRowAttributeValueFormat, boolean toggle) { 
      super(name, writable, editorKit, text, tableRowAttributeFormat, tableRowAttributeValueFormat, toggle);
    }

  }

  public static class TableFormattingAction extends TableToolkit.TableFormattingAction {

    public TableFormattingAction(String name, boolean writable, XHTMLEditorKit editorKit, String text, Format tableAttributeFormat, Format tableAttributeValueFormat, boolean toggle) { 
      super(name, writable, editorKit, text, tableAttributeFormat, tableAttributeValueFormat, toggle);
    }

  }

  public static class InlineFormatIterationAction extends InlineToolkit.InlineFormatIterationAction {

    public InlineFormatIterationAction(String name, boolean writable, XMLEditorKit editorKit, String text, Format inlineFormat, FormatIterator iterator) { 
      super(name, writable, editorKit, text, inlineFormat, iterator);
    }

  }

  public static class InlineFormattingAction extends InlineToolkit.InlineFormattingAction {

    public InlineFormattingAction(String name, boolean writable, XMLEditorKit editorKit, String text, Format inlineFormat, Format inlineValueFormat, boolean toggle) { 
      super(name, writable, editorKit, text, inlineFormat, inlineValueFormat, toggle);
    }

  }

  public static class RootBlockFormatIterationAction extends RootBlockToolkit.RootBlockFormatIterationAction {

    public RootBlockFormatIterationAction(String name, boolean writable, XMLEditorKit editorKit, String text, Format rootBlockFormat, FormatIterator iterator) { 
      super(name, writable, editorKit, text, rootBlockFormat, iterator);
    }

  }

  public static class RootBlockFormattingAction extends RootBlockToolkit.RootBlockFormattingAction {

    public RootBlockFormattingAction(String name, boolean writable, XMLEditorKit editorKit, String text, Format rootBlockFormat, Format rootBlockValueFormat, boolean toggle) { 
      super(name, writable, editorKit, text, rootBlockFormat, rootBlockValueFormat, toggle);
    }

  }

  public static class ListFormattingAction extends ListToolkit.ListFormattingAction {

    public ListFormattingAction(String name, boolean writable, XHTMLEditorKit editorKit, String text, Format listFormat, Format listValueFormat, boolean toggle) { 
      super(name, writable, editorKit, text, listFormat, listValueFormat, toggle);
    }

  }

  public static class SelectContainerAction extends ContainerToolkit.SelectContainerAction {

    public SelectContainerAction(String name, boolean asHandler, XMLEditorKit editorKit, String text) { 
      super(name, asHandler, editorKit, text);
    }

  }

  public static class MergeContainerAction extends ContainerToolkit.MergeContainerAction {

    public MergeContainerAction(String name, boolean asHandler, XMLEditorKit editorKit, String text) { 
      super(name, asHandler, editorKit, text);
    }

  }

  public static class SplitContainerAction extends ContainerToolkit.SplitContainerAction {

    public SplitContainerAction(String name, boolean asHandler, XMLEditorKit editorKit, String text) { 
      super(name, asHandler, editorKit, text);
    }

  }

  public static class DeleteContainerAction extends ContainerToolkit.DeleteContainerAction {

    public DeleteContainerAction(String name, boolean asHandler, XMLEditorKit editorKit, String text) { 
      super(name, asHandler, editorKit, text);
    }

  }

  public static class InsertContainerAction extends ContainerToolkit.InsertContainerAction {

    public InsertContainerAction(String name, boolean asHandler, XMLEditorKit editorKit, String text, Format containerFormat) { 
      super(name, asHandler, editorKit, text, containerFormat);
    }

  }

  public static class AutoFitTableContentAction extends TableToolkit.AutoFitTableContentAction {

    public AutoFitTableContentAction(String name, XHTMLEditorKit editorKit, String text) { 
      super(name, editorKit, text);
    }

  }

  public static class ConvertTableAction extends TableToolkit.ConvertTableAction {

    public ConvertTableAction(String name, XHTMLEditorKit editorKit, String text) { 
      super(name, editorKit, text);
    }

  }

  public static abstract class MergeCellsAction extends TableToolkit.MergeCellsAction {

    public MergeCellsAction(String name, XHTMLEditorKit editorKit, String text) { 
      super(name, editorKit, text);
    }

  }

  public static abstract class SplitCellsAction extends TableToolkit.SplitCellsAction {

    public SplitCellsAction(String name, XHTMLEditorKit editorKit, String text) { 
      super(name, editorKit, text);
    }

  }

  public static class MergeTableAction extends TableToolkit.MergeTableAction {

    public MergeTableAction(String name, XHTMLEditorKit editorKit, String text) { 
      super(name, editorKit, text);
    }

  }

  public static class SplitTableAction extends TableToolkit.SplitTableAction {

    public SplitTableAction(String name, XHTMLEditorKit editorKit, String text) { 
      super(name, editorKit, text);
    }

  }

  public static class DeleteTableCaptionAction extends TableToolkit.DeleteCaptionAction {

    public DeleteTableCaptionAction(String name, XHTMLEditorKit editorKit, String text) { 
      super(name, editorKit, text);
    }

  }

  public static class DeleteColumnAction extends TableToolkit.DeleteColumnAction {

    public DeleteColumnAction(String name, XHTMLEditorKit editorKit, String text) { 
      super(name, editorKit, text);
    }

  }

  public static class DeleteRowAction extends TableToolkit.DeleteRowAction {

    public DeleteRowAction(String name, XHTMLEditorKit editorKit, String text) { 
      super(name, editorKit, text);
    }

  }

  public static class DeleteTableAction extends TableToolkit.DeleteTableAction {

    public DeleteTableAction(String name, XHTMLEditorKit editorKit, String text) { 
      super(name, editorKit, text);
    }

  }

  /**
   * The column and row before/after subclasses fix the side flag: true for before, false for
   * after.
   */
  public static class InsertColumnAfterAction extends TableToolkit.InsertColumnAction {

    public InsertColumnAfterAction(String name, XHTMLEditorKit editorKit, String text) { 
      super(name, editorKit, text, false);
    }

  }

  public static class InsertColumnBeforeAction extends TableToolkit.InsertColumnAction {

    public InsertColumnBeforeAction(String name, XHTMLEditorKit editorKit, String text) { 
      super(name, editorKit, text, true);
    }

  }

  public static class InsertRowAfterAction extends TableToolkit.InsertRowAction {

    public InsertRowAfterAction(String name, XHTMLEditorKit editorKit, String text) { 
      super(name, editorKit, text, false);
    }

  }

  public static class InsertRowBeforeAction extends TableToolkit.InsertRowAction {

    public InsertRowBeforeAction(String name, XHTMLEditorKit editorKit, String text) { 
      super(name, editorKit, text, true);
    }

  }

  public static class DecreaseListLevelAction extends ListToolkit.DecreaseListLevelAction {

    public DecreaseListLevelAction(String name, boolean writable, XHTMLEditorKit editorKit, String text) { 
      super(name, writable, editorKit, text);
    }
  
  }

  public static class IncreaseListLevelAction extends ListToolkit.IncreaseListLevelAction {

    public IncreaseListLevelAction(String name, boolean writable, XHTMLEditorKit editorKit, String text) { 
      super(name, writable, editorKit, text);
    }
  
  }

  /**
   * Fires for Return with a collapsed caret at the start of a whitespace-only block inside a valid
   * list whose list has no parent list, resetting the list format to its default.
   */
  final class RemoveListItemEmptyDotHandler extends ContextHandler {

    public boolean handle() {
      Caret caret = getCaret();
      if (caret != null && caret.hasDotOnly() && caret.isDotAtBlockStart() &&
          caret.isDotBlockSpaceOnly() && listFormat.isValid()) {
        Node listParent = getListToolkit().getParentListForList(getCaret().getDotBlock().getList());
        if (listParent == null) {
          invokeAction(LIST_DEFAULT_ACTION);
          return true;
        }
      }
      return false;
    }

  }

  /**
   * Fires for Backspace with a collapsed caret at a block start in a valid list, at any nesting
   * depth; in the backspace chain it comes after the block indent handler.
   */
  final class RemoveListItemDotAtStartHandler extends ContextHandler {

    public boolean handle() {
      Caret caret = getCaret();
      if (caret != null && caret.hasDotOnly() && caret.isDotAtBlockStart() && 
          listFormat.isValid()) {
        invokeAction(LIST_DEFAULT_ACTION);
        return true;
      }
      return false;
    }

  }

  /**
   * Acts only when all four nested checks pass: dot at the block's first position, block first in
   * the edit root, item first in its list, and a smaller list indent available.
   */
  final class DecreaseListIndentDotAtStartHandler extends ContextHandler {

    public boolean handle() {
      Caret caret = getCaret();
      if (caret != null && caret.hasDot()) {
        BoundaryPoint dot = caret.getDot();
        Block dotBlock = caret.getDotBlock();
        if (dot != null && dotBlock != null) {
          // first the position in block
          if (dotBlock.isFirstPosition(dot)) {
            // second the block in edit root
            if (dotBlock.isFirstInEditRoot()) {
              ListToolkit listToolkit = getListToolkit();
              Node listItem = dotBlock.getListItem();
              Node list = listToolkit.getListForListItem(listItem); 
              if (listItem != null && list != null) {
                // third the list item in list
                if (listToolkit.isFirstListItemOfList(listItem)) {
                  // forth the indent
                  if (getPreviousListIndentByCaret() != null) {
                    invokeAction(DECREASE_LIST_INDENT_ACTION);
                    return true;
                  }
                }
              }
            }
          }
        }
      }
      return false;
    }

  }


  /**
   * Like the decrease variant but without the indent check, since increasing has no lower bound to
   * test; requires a collapsed caret at a block start.
   */
  final class IncreaseListIndentDotAtStartHandler extends ContextHandler {

    public boolean handle() {
      Caret caret = getCaret();
      if (caret != null && caret.hasDotOnly()) {
        // first position
        if (caret.isDotAtBlockStart()) {
          caret.getDot();
          Block dotBlock = caret.getDotBlock();
          // second the block in edit root
          if (dotBlock != null && dotBlock.isFirstInEditRoot()) {
            Node listItem = dotBlock.getListItem();
            Node list = getListToolkit().getListForListItem(listItem); 
            if (listItem != null && list != null) {
              // third the list item in list
              if (getListToolkit().isFirstListItemOfList(listItem)) {
                invokeAction(INCREASE_LIST_INDENT_ACTION);
                return true;
              }
            }
          }
        }
      }
      return false;
    }

  }

  /**
   * The nested counterpart of RemoveListItemEmptyDotHandler: same caret conditions, but acts only
   * when the list has a parent list, so exactly one of the two can fire.
   */
  final class DecreaseListLevelEmptyDotHandler extends ContextHandler {

    public boolean handle() {
      Caret caret = getCaret();
      if (caret != null && caret.hasDotOnly() && caret.isDotAtBlockStart() &&
          caret.isDotBlockSpaceOnly() && listFormat.isValid()) {
        Node listParent = getListToolkit().getParentListForList(caret.getDotBlock().getList());
        if (listParent != null) {
          invokeAction(DECREASE_LIST_LEVEL_ACTION);
          return true;
        }
      }
      return false;
    }

  }

  /**
   * Used by shift-tab: at a block start inside a nested list it lowers the list level; for a
   * top-level list it declines.
   */
  final class DecreaseListLevelDotAtStartHandler extends ContextHandler {

    public boolean handle() {
      Caret caret = getCaret();
      if (caret != null && caret.hasDotOnly() && caret.isDotAtBlockStart() && 
          listFormat.isValid()) {
        Node listParent = getListToolkit().getParentListForList(caret.getDotBlock().getList());
        if (listParent != null) {
          invokeAction(DECREASE_LIST_LEVEL_ACTION);
          return true;
        }
      }
      return false;
    }

  }


  /**
   * No nesting check is made, so tab at the start of any block in a valid list raises its level.
   */
  final class IncreaseListLevelDotAtStartHandler extends ContextHandler {

    public boolean handle() {
      Caret caret = getCaret();
      if (caret != null && caret.hasDotOnly() && caret.isDotAtBlockStart() &&
          listFormat.isValid()) {
        invokeAction(INCREASE_LIST_LEVEL_ACTION);
        return true;
      }
      return false;
    }

  }

  /**
   * Used by the decrease indent list; the caret may be anywhere in the block, but the list must be
   * nested for the level to drop.
   */
  final class DecreaseListLevelDotHandler extends ContextHandler {

    public boolean handle() {
      Caret caret = getCaret();
      if (caret != null && caret.hasDotOnly() && listFormat.isValid()) {
        Node listParent = getListToolkit().getParentListForList(caret.getDotBlock().getList());
        if (listParent != null) {
          invokeAction(DECREASE_LIST_LEVEL_ACTION);
          return true;
        }
      }
      return false;
    }

  }

  /**
   * Raises the list level from any collapsed caret position in a valid list; it comes before the
   * block indent dot handler in the increase indent list.
   */
  final class IncreaseListLevelDotHandler extends ContextHandler {

    public boolean handle() {
      Caret caret = getCaret();
      if (caret != null && caret.hasDotOnly() && listFormat.isValid()) {
        invokeAction(INCREASE_LIST_LEVEL_ACTION);
        return true;
      }
      return false;
    }

  }

  /**
   * With a selection and a valid list format it lowers the list level; otherwise the chain moves
   * on to the block indent selection handler.
   */
  final class DecreaseListLevelSelectionHandler extends ContextHandler {

    public boolean handle() {
      Caret caret = getCaret();
      if (caret != null && caret.hasSelection() && listFormat.isValid()) {
        invokeAction(DECREASE_LIST_LEVEL_ACTION);
        return true;
      }
      return false;
    }

  }

  final class IncreaseListLevelSelectionHandler extends ContextHandler {

    public boolean handle() {
      Caret caret = getCaret();
      if (caret != null && caret.hasSelection() && listFormat.isValid()) {
        invokeAction(INCREASE_LIST_LEVEL_ACTION);
        return true;
      }
      return false;
    }

  }

  /**
   * Fires at a block or element start only when the decrease iterator yields a value; it is placed
   * in both the backspace and the shift-tab chains.
   */
  final class DecreaseBlockIndentDotAtStartHandler extends ContextHandler {

    public boolean handle() {
      Caret caret = getCaret();
      if (caret != null && caret.hasDotOnly() && 
          (caret.isDotAtBlockStart() || caret.isDotAtElementStart())) {
        if (getPreviousBlockIndentByCaret() != null) {
          invokeAction(DECREASE_BLOCK_INDENT_ACTION);
          return true;
        }
      }
      return false;
    }

  }

  /**
   * Tab at a block or element start increases block indent when the increase iterator yields a
   * next value for the current margin.
   */
  final class IncreaseBlockIndentDotAtStartHandler extends ContextHandler {

    public boolean handle() {
      Caret caret = getCaret();
      if (caret != null && caret.hasDotOnly() && 
          (caret.isDotAtBlockStart() || caret.isDotAtElementStart())) {
        if (getNextBlockIndentByCaret() != null) {
          invokeAction(INCREASE_BLOCK_INDENT_ACTION);
          return true;
        }
      }
      return false;
    }

  }

  /**
   * Decreases block indent from any collapsed caret position, provided a smaller indent is
   * available.
   */
  final class DecreaseBlockIndentDotHandler extends ContextHandler {

    public boolean handle() {
      Caret caret = getCaret();
      if (caret != null && caret.hasDotOnly()) {
        if (getPreviousBlockIndentByCaret() != null) {
          invokeAction(DECREASE_BLOCK_INDENT_ACTION);
          return true;
        }
      }
      return false;
    }

  }

  final class IncreaseBlockIndentDotHandler extends ContextHandler {

    public boolean handle() {
      Caret caret = getCaret();
      if (caret != null && caret.hasDotOnly()) {
        if (getNextBlockIndentByCaret() != null) {
          invokeAction(INCREASE_BLOCK_INDENT_ACTION);
          return true;
        }
      }
      return false;
    }

  }

  /**
   * Has no condition beyond a selection, so in the indent lists it takes any selection the list
   * selection handler declined, and later selection handlers never run.
   */
  final class DecreaseBlockIndentSelectionHandler extends ContextHandler {

    public boolean handle() {
      Caret caret = getCaret();
      if (caret != null && caret.hasSelection()) {
        invokeAction(DECREASE_BLOCK_INDENT_ACTION);
        return true;
      }
      return false;
    }

  }

  final class IncreaseBlockIndentSelectionHandler extends ContextHandler {
  
    public boolean handle() {
      Caret caret = getCaret();
      if (caret != null && caret.hasSelection()) {
        invokeAction(INCREASE_BLOCK_INDENT_ACTION);
        return true;
      }
      return false;
    }
  }

  /**
   * Does no formatting itself; it runs the kit's decrease indent list, in which the first handler
   * whose condition holds performs the change.
   */
  public static class DecreaseIndentAction extends DefaultXMLAction {

    /**
     * Creates a new action instance.
     */
    public DecreaseIndentAction(String name, boolean writable, XHTMLEditorKit editorKit, String text) {
      super(name, writable, editorKit, text, 39);
    }

    protected void actionPerformedImpl(ActionEvent event) {
      XMLEditorKit editorKit = getEditorKit();
      if(editorKit != null) {
        editorKit.getDecreaseIndentList().handle();
      }
    }

  }

  /**
   * Runs the increase indent list; the order built in the constructor decides whether list level
   * or block indent changes.
   */
  public static class IncreaseIndentAction extends DefaultXMLAction {

    /**
     * Creates a new action instance.
     */
    public IncreaseIndentAction(String name, boolean writable, XHTMLEditorKit editorKit, String text) {
      super(name, writable, editorKit, text, 39);
    }

    protected void actionPerformedImpl(ActionEvent event) {
      XMLEditorKit editorKit = getEditorKit();
      if(editorKit != null) {
        editorKit.getIncreaseIndentList().handle();
      }
    }

  }

  /**
   * Not a toggle: applying the same value again sets it again. The value format comes from
   * valignAttributeFormat.getFormat, and the value string doubles as command key.
   */
  public static class SetTableCellVAlignAction extends TableToolkit.TableCellFormattingAction {

    /**
     * Creates a new action instance.
     * 
     * @param name
     * @param editorKit
     * @param text
     * @param valueString 
     */
    public SetTableCellVAlignAction(String name, XHTMLEditorKit editorKit, String text, String valueString) {
      super(
        name, 
        true, 
        editorKit, 
        text, 
        editorKit.valignAttributeFormat, 
        editorKit.valignAttributeFormat.getFormat(valueString), 
        false
      );
      setActionCommandKey(valueString);
    }
  }

  /**
   * Passes a null value format, so this action only reflects the valign format of the current
   * cell.
   */
  public static class TableCellVAlignAction extends TableToolkit.TableCellFormattingAction {

    /**
     * Creates a new action instance.
     * 
     * @param name
     * @param editorKit
     * @param text
     */
    public TableCellVAlignAction(String name, XHTMLEditorKit editorKit, String text) {
      super(name, true, editorKit, text, editorKit.valignAttributeFormat, null, false);
    }
  }

  /**
   * Stays disabled unless the table toolkit reports at least one current table; init subscribes to
   * the "currentTables" property and release unsubscribes.
   */
  public static class TableAction extends DefaultXMLAction {

    private boolean tableEnabled;

    private SelectedContainerListener selectedContainerListener; 
    
    /**
     * Creates a new action instance.
     */
    public TableAction(String name, boolean writable, XHTMLEditorKit editorKit, String text) {
      super(name, writable, editorKit, text, 39);
    }

    public void init() {
      super.init();
      selectedContainerListener = new SelectedContainerListener();
      getTableToolkit().addPropertyChangeListener(getPropertyName(), selectedContainerListener);
      updateEnabledState();
    }

    public void release() {
      getTableToolkit().removePropertyChangeListener(getPropertyName(), selectedContainerListener);
      selectedContainerListener = null;
      super.release();
      updateEnabledState();
    }

    /**
     * @return the name of the table toolkit property this action listens to
     */
    protected String getPropertyName() {
      return "currentTables";
    }

    /**
     * Combines the tracked table state with the base enabled state; both must hold.
     */
    protected boolean getEnabledState() {
      return tableEnabled && super.getEnabledState();
    }
  
    /**
     * Subclasses can override this together with getPropertyName to listen to another toolkit
     * property and derive enabled state from it.
     */
    protected boolean determineEnabledState() {
      return getTableToolkit().getCurrentTableCount() > 0;
    }

    /**
     * Recomputes the table flag before calling setEnabled, so the combined state reflects the
     * latest table count.
     */
    protected void updateEnabledState() {
      tableEnabled = determineEnabledState();
      setEnabled(getEnabledState());
    }

    /**
     * Any change of the watched property triggers a recomputation, whatever its old or new value.
     */
    class SelectedContainerListener implements PropertyChangeListener {
      
      /*
       * (non-Javadoc)
       * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
       */
      public void propertyChange(PropertyChangeEvent event) {
        updateEnabledState();
      }
    }
    
    
  }

  /**
   * Uses the empty list format as value with toggle on and sets decreaseLevels on the list
   * formatting; the writable argument is not forwarded, true is passed instead.
   */
  public static class DisableListAction extends ListToolkit.ListFormattingAction {

    /**
     * Creates a new action instance.
     * 
     * @param name
     * @param editorKit
     * @param text
     */
    public DisableListAction(String name, boolean writable, XHTMLEditorKit editorKit, String text) {
      super(name, true, editorKit, text, editorKit.listFormat, LIST_DESCRIPTOR.getEmptyFormat(), true);
      setActionCommandKey("");
      ((ListFormattingOperation)getFormatting()).getListFormatting().setDecreaseLevels(true);
    }
  }

  /**
   * Steps margin-left down on every list the list toolkit currently reports, using the list indent
   * decrement iterator, with changes recorded through the change toolkit.
   */
  public static class DecreaseListIndentAction extends DefaultXMLAction {

    /**
     * Creates a new action to decrease the ListIndent
     */
    public DecreaseListIndentAction(String name, boolean writable, XHTMLEditorKit editorKit, String text) {
      super(name, writable, editorKit, text, 39);
    }

    protected void actionPerformedImpl(ActionEvent event) {
      XHTMLEditorKit editorKit = (XHTMLEditorKit)getEditorKit();
      if(editorKit != null) {
        ElementIterationFormatting formatting = new ElementIterationFormatting(getEditorKit());
        formatting.setElementCollection(SystemToolkit.listModelToCollection(editorKit.getListToolkit().getLists(), 
                                                                            null, 
                                                                            false));
        formatting.setFormat(editorKit.listIndentFormat);
        formatting.setFormatIterator(editorKit.listIndentDecIterator);
        formatting.setRecorderByChangeToolkit();
        formatting.perform();
      }
    }

  }

  /**
   * Same as the decrease action but with the increment iterator, so each reported list moves up
   * one step.
   */
  public static class IncreaseListIndentAction extends DefaultXMLAction {

    /**
     * Creates a new action to increase the ListIndent
     */
    public IncreaseListIndentAction(String name, boolean writable, XHTMLEditorKit editorKit, String text) {
      super(name, writable, editorKit, text, 39);
    }

    protected void actionPerformedImpl(ActionEvent event) {
      XHTMLEditorKit editorKit = (XHTMLEditorKit)getEditorKit();
      if(editorKit != null) {
        ElementIterationFormatting formatting = new ElementIterationFormatting(getEditorKit());
        formatting.setElementCollection(SystemToolkit.listModelToCollection(editorKit.getListToolkit().getLists(), 
                                                                            null, 
                                                                            false));
        formatting.setFormat(editorKit.listIndentFormat);
        formatting.setFormatIterator(editorKit.listIndentIncIterator);
        formatting.setRecorderByChangeToolkit();
        formatting.perform();
      }
    }

  }

  /**
   * A toggle for one list type, "ol" or "ul"; the writable argument is not forwarded, true is
   * passed, and the value string becomes the command key.
   */
  public static class SetListAction extends ListToolkit.ListFormattingAction {

    /**
     * Creates a new action instance.
     * 
     * @param name
     * @param editorKit
     * @param text
     * @param valueString 
     */
    public SetListAction(String name, boolean writable, XHTMLEditorKit editorKit, String text, String valueString) {
      super(
        name, 
        true, 
        editorKit, 
        text, 
        editorKit.listFormat, 
        LIST_DESCRIPTOR.getFormat(valueString), 
        true
      );
      setActionCommandKey(valueString);
    }
  }


  /**
   * Has a null value format, so it only reflects the list format at the caret.
   */
  public static class ListAction extends ListToolkit.ListFormattingAction {

    /**
     * Creates a new action instance.
     * 
     * @param name
     * @param editorKit
     * @param text
     */
    public ListAction(String name, XHTMLEditorKit editorKit, String text) {
      super(name, true, editorKit, text, editorKit.listFormat, null, false);
    }

  }


  /**
   * With a selection it collects elements from the selected root blocks, steps each down, then
   * reselects the same blocks so the selection survives the edit; with only a dot it steps the dot
   * element.
   */
  public static class DecreaseBlockIndentAction extends DefaultXMLAction {

    /**
     * Creates a new action instance.
     */
    public DecreaseBlockIndentAction(String name, boolean writable, XHTMLEditorKit editorKit, String text) {
      super(name, writable, editorKit, text, 39);
    }

    protected void actionPerformedImpl(ActionEvent event) {
      XHTMLEditorKit editorKit = (XHTMLEditorKit)getEditorKit();
      Caret caret = getCaret();
      if(editorKit != null && caret != null) {
        if (caret.hasSelection()) {
          ArrayList collectionToIterate = new ArrayList();
          BoundaryContainer[] rootBlocks = caret.getSelectionList();
          editorKit.collectElements(rootBlocks, collectionToIterate, false);
          applyDecreaseBlockIndent(collectionToIterate, editorKit);
          caret.select(rootBlocks);
        } else if (caret.hasDot()) {
          BoundaryContainer rootBlock = caret.getDotElement();
          if (rootBlock != null) {
            ArrayList collectionToIterate = new ArrayList();
            collectionToIterate.add(rootBlock);
            applyDecreaseBlockIndent(collectionToIterate, editorKit);
          }
        }
      }
    }

    /**
     * @param collectionToIterate
     */
    private void applyDecreaseBlockIndent(ArrayList collectionToIterate, XHTMLEditorKit editorKit) {
      ElementIterationFormatting formatting = new ElementIterationFormatting(getEditorKit());
      formatting.setElementCollection(collectionToIterate);
      formatting.setFormat(editorKit.getBlockIndentFormat());
      formatting.setFormatIterator(editorKit.getBlockIndentDecIterator());
      formatting.setRecorderByChangeToolkit();
      formatting.perform();
    }

  }

  /**
   * Mirror of the decrease action using the block indent increment iterator; with the
   * constructor's settings each element's margin-left moves up by the 30pt or 10% step.
   */
  public static class IncreaseBlockIndentAction extends DefaultXMLAction {

    /**
     * Creates a new action instance.
     */
    public IncreaseBlockIndentAction(String name, boolean writable, XHTMLEditorKit editorKit, String text) {
      super(name, writable, editorKit, text, 39);
    }

    protected void actionPerformedImpl(ActionEvent event) {
      XHTMLEditorKit editorKit = (XHTMLEditorKit)getEditorKit();
      Caret caret = getCaret();
      if(editorKit != null && caret != null) {
        if (caret.hasSelection()) {
          ArrayList collectionToIterate = new ArrayList();
          BoundaryContainer[] rootBlocks = caret.getSelectionList();
          editorKit.collectElements(rootBlocks, collectionToIterate, false);
          applyIncreaseBlockIndent(collectionToIterate, editorKit);
          caret.select(rootBlocks);
        } else if (caret.hasDot()) {
          BoundaryContainer rootBlock = caret.getDotElement();
          if (rootBlock != null) {
            ArrayList collectionToIterate = new ArrayList();
            collectionToIterate.add(rootBlock);
            applyIncreaseBlockIndent(collectionToIterate, editorKit);
          }
        }
      }
    }

    /**
     * @param collectionToIterate
     */
    private void applyIncreaseBlockIndent(ArrayList collectionToIterate, XHTMLEditorKit editorKit) {
      ElementIterationFormatting formatting = new ElementIterationFormatting(getEditorKit());
      formatting.setElementCollection(collectionToIterate);
      formatting.setFormat(editorKit.getBlockIndentFormat());
      formatting.setFormatIterator(editorKit.getBlockIndentIncIterator());
      formatting.setRecorderByChangeToolkit();
      formatting.perform();
    }

  }

  /**
   * Sets margin-left to a fixed value from BLOCK_INDENT_DESCRIPTOR; not a toggle, and the value
   * string becomes the command key.
   */
  public static class SetBlockIndentAction extends BlockToolkit.BlockFormattingAction {

    /**
     * Creates a new action instance.
     * 
     * @param name
     * @param editorKit
     * @param text
     * @param valueString 
     */
    public SetBlockIndentAction(String name, boolean writable, XHTMLEditorKit editorKit, String text, String valueString) {
      super(
        name, 
        writable, 
        editorKit, 
        text, 
        editorKit.getBlockIndentFormat(), 
        BLOCK_INDENT_DESCRIPTOR.getFormat(valueString), 
        false
      );
      setActionCommandKey(valueString);
    }
  }

  public static class BlockIndentAction extends BlockToolkit.BlockFormattingAction {

    /**
     * Creates a new action instance.
     * 
     * @param name
     * @param editorKit
     * @param text
     */
    public BlockIndentAction(String name, boolean writable, XHTMLEditorKit editorKit, String text) {
      super(name, writable, editorKit, text, editorKit.getBlockIndentFormat(), null, false);
    }

  }

  /**
   * A toggle over the align attribute; the writable argument is not forwarded, true is passed, and
   * the value becomes the command key.
   */
  public static class SetAlignAction extends BlockToolkit.BlockFormattingAction {

    /**
     * Creates a new action instance.
     * 
     * @param name
     * @param editorKit
     * @param text
     * @param valueString 
     */
    public SetAlignAction(String name, boolean writable, XHTMLEditorKit editorKit, String text, String valueString) {
      super(
        name, 
        true, 
        editorKit, 
        text, 
        editorKit.getAlignFormat(), 
        ALIGN_DESCRIPTOR.getFormat(valueString), 
        true
      );
      setActionCommandKey(valueString);
    }
  }

  public static class AlignAction extends BlockToolkit.BlockFormattingAction {

    /**
     * Creates a new action instance.
     * 
     * @param name
     * @param editorKit
     * @param text
     */
    public AlignAction(String name, XHTMLEditorKit editorKit, String text) { 
      super(name, true, editorKit, text, editorKit.getAlignFormat(), null, false);
    }

  }


  /**
   * Not a toggle: choosing "h1" again keeps h1. The value comes from the kit's style template
   * format; writable is forced to true.
   */
  public static class SetStyleTemplateAction extends BlockToolkit.BlockFormattingAction {

    /**
     * Creates a new action instance.
     * 
     * @param name
     * @param editorKit
     * @param text
     * @param valueString 
     */
    public SetStyleTemplateAction(String name, boolean writable, XHTMLEditorKit editorKit, String text, String valueString) {
      super(
        name, 
        true, 
        editorKit, 
        text, 
        editorKit.getStyleTemplateFormat(), 
        editorKit.getStyleTemplateFormat().getFormat(valueString), 
        false
      );
      setActionCommandKey(valueString);
    }
  }

  public static class StyleTemplateAction extends BlockToolkit.BlockFormattingAction {

    /**
     * Creates a new action instance.
     * 
     * @param name
     * @param editorKit
     * @param text
     */
    public StyleTemplateAction(String name, XHTMLEditorKit editorKit, String text) {
      super(name, true, editorKit, text, editorKit.getStyleTemplateFormat(), null, false);
    }

  }


  /**
   * Sets one background colour keyword as a non-toggling inline value; the value string becomes
   * the command key.
   */
  public static class SetBackgroundColorAction extends InlineToolkit.InlineFormattingAction {

    /**
     * Creates a new action instance.
     * 
     * @param name
     * @param editorKit
     * @param text
     * @param valueString 
     */
    public SetBackgroundColorAction (String name, boolean writable, XHTMLEditorKit editorKit, String text, String valueString) {
      super(
        name, 
        writable, 
        editorKit, 
        text, 
        editorKit.getBackgroundColorFormat(), 
        BACKGROUND_COLOR_DESCRIPTOR.getFormat(valueString), 
        false
      );
      setActionCommandKey(valueString);
    }
  }

  public static class BackgroundColorAction extends InlineToolkit.InlineFormattingAction {

    /**
     * Creates a new action instance.
     * 
     * @param name
     * @param editorKit
     * @param text
     */
    public BackgroundColorAction (String name, boolean writable, XHTMLEditorKit editorKit, String text) {
      super(name, writable, editorKit, text, editorKit.getBackgroundColorFormat(), null, false);
    }

  }


  /**
   * Sets one text colour keyword as a non-toggling inline value on the shared color format.
   */
  public static class SetColorAction extends InlineToolkit.InlineFormattingAction {

    /**
     * Creates a new action instance.
     * 
     * @param name
     * @param editorKit
     * @param text
     * @param valueString 
     */
    public SetColorAction(String name, boolean writable, XHTMLEditorKit editorKit, String text, String valueString) {
      super(
        name, 
        writable, 
        editorKit, 
        text, 
        editorKit.getColorFormat(), 
        COLOR_DESCRIPTOR.getFormat(valueString), 
        false
      );
      setActionCommandKey(valueString);
    }
  }

  public static class ColorAction extends InlineToolkit.InlineFormattingAction {

    /**
     * Creates a new action instance.
     * 
     * @param name
     * @param editorKit
     * @param text
     */
    public ColorAction(String name, boolean writable, XHTMLEditorKit editorKit, String text) {
      super(name, writable, editorKit, text, editorKit.getColorFormat(), null, false);
    }

  }


  /**
   * Steps font-size down from the current value using decreaseFontSizeIterator, read directly from
   * the kit's private field.
   */
  public static class DecreaseFontSizeAction extends InlineToolkit.InlineFormatIterationAction {

    /**
     * Creates a new action instance.
     * 
     * @param name
     * @param editorKit
     * @param text
     */
    public DecreaseFontSizeAction(String name, boolean writable, XHTMLEditorKit editorKit, String text) {
      super(name, writable, editorKit, text, editorKit.getFontSizeFormat(), editorKit.decreaseFontSizeIterator);
    }

  }

  public static class IncreaseFontSizeAction extends InlineToolkit.InlineFormatIterationAction {

    /**
     * Creates a new action instance.
     * 
     * @param name
     * @param editorKit
     * @param text
     */
    public IncreaseFontSizeAction(String name, boolean writable, XHTMLEditorKit editorKit, String text) {
      super(name, writable, editorKit, text, editorKit.getFontSizeFormat(), editorKit.increaseFontSizeIterator);
    }

  }

  /**
   * Applies one literal size such as "16pt" without toggling.
   */
  public static class SetFontSizeAction extends InlineToolkit.InlineFormattingAction {

    /**
     * Creates a new action instance.
     * 
     * @param name
     * @param editorKit
     * @param text
     * @param valueString 
     */
    public SetFontSizeAction(String name, boolean writable, XHTMLEditorKit editorKit, String text, String valueString) {
      super(
        name, 
        writable, 
        editorKit, 
        text, 
        editorKit.getFontSizeFormat(), 
        FONT_SIZE_DESCRIPTOR.getFormat(valueString), 
        false
      );
      setActionCommandKey(valueString);
    }
  }

  /**
   * Private, with a null value format; it only reflects the current font size.
   */
  private static class FontSizeAction extends InlineToolkit.InlineFormattingAction {

    /**
     * Creates a new action instance.
     * 
     * @param name
     * @param editorKit
     * @param text
     */
    public FontSizeAction(String name, boolean writable, XHTMLEditorKit editorKit, String text) {
      super(name, writable, editorKit, text, editorKit.getFontSizeFormat(), null, false);
    }

  }

  public static class SetFontFamilyAction extends InlineToolkit.InlineFormattingAction {

    /**
     * Creates a new action instance.
     * 
     * @param name
     * @param editorKit
     * @param text
     * @param valueString 
     */
    public SetFontFamilyAction(String name, boolean writable, XHTMLEditorKit editorKit, String text, String valueString) {
      super(
        name, 
        writable, 
        editorKit, 
        text, 
        editorKit.getFontFamilyFormat(), 
        FONT_FAMILY_DESCRIPTOR.getFormat(valueString), 
        false
      );
      setActionCommandKey(valueString);
    }
  }

  private static class FontFamilyAction extends InlineToolkit.InlineFormattingAction {

    /**
     * Creates a new action instance.
     * 
     * @param name
     * @param editorKit
     * @param text
     */
    public FontFamilyAction(String name, boolean writable, XHTMLEditorKit editorKit, String text) {
      super(name, writable, editorKit, text, editorKit.getFontFamilyFormat(), null, false);
    }

  }

  /**
   * A toggle over the script format with "sup" or "sub" as value, so the two share one format.
   */
  public static class SetScriptAction extends InlineToolkit.InlineFormattingAction {

    /**
     * Creates a new action instance.
     * 
     * @param name
     * @param editorKit
     * @param text
     * @param valueString 
     */
    public SetScriptAction(String name, boolean writable, XHTMLEditorKit editorKit, String text, String valueString) {
      super(
        name, 
        writable, 
        editorKit, 
        text, 
        editorKit.getScriptFormat(), 
        SCRIPT_DESCRIPTOR.getFormat(valueString), 
        true
      );
      setActionCommandKey(valueString);
    }
  }

  public static class ScriptAction extends InlineToolkit.InlineFormattingAction {

    /**
     * Creates a new action instance.
     * 
     * @param name
     * @param editorKit
     * @param text
     */
    public ScriptAction(String name, boolean writable, XHTMLEditorKit editorKit, String text) {
      super(name, writable, editorKit, text, editorKit.getScriptFormat(), null, false);
    }

  }

  public static class SetStrikeThroughAction extends InlineToolkit.InlineFormattingAction {

    /**
     * Creates a new action instance.
     * 
     * @param name
     * @param editorKit
     * @param text
     * @param valueString
     */
    public SetStrikeThroughAction(String name, boolean writable, XHTMLEditorKit editorKit, String text, String valueString) {
      super(
        name, 
        writable, 
        editorKit, 
        text, 
        editorKit.getStrikeThroughFormat(),
        STRIKE_THROUGH_DESCRIPTOR.getFormat(valueString),
        true
      );
      setActionCommandKey(valueString);
    }
  }

  public static class StrikeThroughAction extends InlineToolkit.InlineFormattingAction {

    /**
     * Creates a new action instance.
     * 
     * @param name
     * @param editorKit
     * @param text
     */
    public StrikeThroughAction(String name, XHTMLEditorKit editorKit, String text) {
      // Toggles the first name format of the strike descriptor, which lists only "strike".
      super(name, true, editorKit, text, editorKit.getStrikeThroughFormat(), STRIKE_THROUGH_DESCRIPTOR.getFirstNameFormat(), true);
    }

  }

  public static class SetUnderlineAction extends InlineToolkit.InlineFormattingAction {

    /**
     * Creates a new action instance.
     * 
     * @param name
     * @param editorKit
     * @param text
     * @param valueString
     */
    public SetUnderlineAction(String name, boolean writable, XHTMLEditorKit editorKit, String text, String valueString) {
      super(
        name, 
        writable, 
        editorKit, 
        text, 
        editorKit.getUnderlineFormat(), 
        UNDERLINE_DESCRIPTOR.getFormat(valueString), 
        true
      );
      setActionCommandKey(valueString);
    }
  }

  public static class UnderlineAction extends InlineToolkit.InlineFormattingAction {

    /**
     * Creates a new action instance.
     * 
     * @param name
     * @param editorKit
     * @param text
     */
    public UnderlineAction(String name, XHTMLEditorKit editorKit, String text) {
      // Toggles the "u" element through the descriptor's first name format.
      super(name, true, editorKit, text, editorKit.getUnderlineFormat(), UNDERLINE_DESCRIPTOR.getFirstNameFormat(), true);
    }

  }

  public static class SetItalicAction extends InlineToolkit.InlineFormattingAction {

    /**
     * Creates a new action instance.
     * 
     * @param name
     * @param editorKit
     * @param text
     * @param valueString
     */
    public SetItalicAction(String name, boolean writable, XHTMLEditorKit editorKit, String text, String valueString) {
      super(
        name, 
        writable, 
        editorKit, 
        text, 
        editorKit.getItalicFormat(), 
        ITALIC_DESCRIPTOR.getFormat(valueString), 
        true
      );
      setActionCommandKey(valueString);
    }
  }

  public static class ItalicAction extends InlineToolkit.InlineFormattingAction {

    /**
     * Creates a new action instance.
     * 
     * @param name
     * @param editorKit
     * @param text
     */
    public ItalicAction(String name, XHTMLEditorKit editorKit, String text) {
      // Toggles the "em" element; imports also map "i" to "em", so imported italics match this
      // format.
      super(name, true, editorKit, text, editorKit.getItalicFormat(), ITALIC_DESCRIPTOR.getFirstNameFormat(), true);
    }

  }

  public static class SetBoldAction extends InlineToolkit.InlineFormattingAction {

    /**
     * Creates a new action instance.
     * 
     * @param name
     * @param editorKit
     * @param text
     * @param valueString
     */
    public SetBoldAction(String name, boolean writable, XHTMLEditorKit editorKit, String text, String valueString) {
      super(
        name, 
        writable, 
        editorKit, 
        text, 
        editorKit.getBoldFormat(), 
        BOLD_DESCRIPTOR.getFormat(valueString), 
        true
      );
      setActionCommandKey(valueString);
    }
  }

  public static class BoldAction extends InlineToolkit.InlineFormattingAction {

    /**
     * Creates a new action instance.
     * 
     * @param name
     * @param editorKit
     * @param text
     */
    public BoldAction(String name, XHTMLEditorKit editorKit, String text) {
      // Toggles the "strong" element; the HTML import rules map "b" to "strong", so imported bold
      // text matches this format.
      super(name, true, editorKit, text, editorKit.getBoldFormat(), BOLD_DESCRIPTOR.getFirstNameFormat(), true);
    }

  }


  /**
   * Yields the same content for a selection and a dot: the document element alone, or nothing when
   * no document or document element exists.
   */
  final class HTMLElementList extends AbstractCaretElementList {

    protected void collectForSelection(Caret caret, List list) {
      collectDocumentElement(list);
    }

    protected void collectForDot(Caret caret, List list) {
      collectDocumentElement(list);
    }

    private void collectDocumentElement(List list) {
      Document document = XHTMLEditorKit.this.getDocument();
      if(document != null) {
        Element documentElement = document.getDocumentElement();
        if(documentElement != null) {
          list.add(documentElement);
        }
      }
    }

    protected void listChanged(List list) {
    }

  }




  /**
   * Targets the document element through the kit's HTML root list; the kit must be an
   * XHTMLEditorKit or the cast throws, and the editability requirement sees the element list only
   * between init and release.
   */
  public static class HTMLElementFormatIterationAction extends FormatIterationAction {

    private ElementEditabilityRequirement editabilityRequirement = new ElementEditabilityRequirement(); 
    
    /**
     * 
     * @param name
     * @param writable 
     * @param editorKit
     * @param text
     * @param format
     * @param iterator
     */
    public HTMLElementFormatIterationAction(String name, boolean writable, XMLEditorKit editorKit, String text,
        Format format, FormatIterator iterator) {
      super(name, writable, editorKit, text, format, iterator, new ElementFormattingOperation(), 
            ((XHTMLEditorKit)editorKit).getHTMLRoot());
      editabilityRequirement.setEditorKit(editorKit);
      addEnabledStateRequirement(editabilityRequirement);
    }

    public void init() {
      super.init();
      editabilityRequirement.setElementList(((XHTMLEditorKit)getEditorKit()).getHTMLRoot());
    }

    public void release() {
      super.release();
      editabilityRequirement.setElementList(null);
    }

  }

  /**
   * The formatting counterpart of the iteration action: it also targets the document element and
   * enables itself only while the editability requirement is met.
   */
  public static class HTMLElementFormattingAction extends FormattingAction {

    private ElementEditabilityRequirement editabilityRequirement = new ElementEditabilityRequirement(); 
    
    /**
     * @param name
     * @param writable 
     * @param editorKit
     * @param text
     * @param format
     * @param valueFormat
     * @param toggle
     */
    public HTMLElementFormattingAction(String name, boolean writable, XMLEditorKit editorKit, String text, Format format,
        Format valueFormat, boolean toggle) {
      super(name, writable, editorKit, text, format, valueFormat, toggle, new ElementFormattingOperation(), 
            ((XHTMLEditorKit)editorKit).getHTMLRoot());
      editabilityRequirement.setEditorKit(editorKit);
      addEnabledStateRequirement(editabilityRequirement);
    }

    public void init() {
      super.init();
      editabilityRequirement.setElementList(((XHTMLEditorKit)getEditorKit()).getHTMLRoot());
    }

    public void release() {
      super.release();
      editabilityRequirement.setElementList(null);
    }
    
  }
    
}
