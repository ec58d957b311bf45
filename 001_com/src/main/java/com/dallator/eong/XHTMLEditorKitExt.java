/*
 * Builds the editor kit for the XHTML editor and binds it to an Editor. The constructor registers
 * feature modules, a large set of named actions, style sheet policy, the find panel,
 * cross-reference settings, character count notifications and paste filters. initDocument runs per
 * loaded document: it converts anchors, copies style sheets, loads context menu, toolbar and icon
 * resources, and hooks caret updates. Many inner actions hand a Hashtable under EONG_DATA_KEY to
 * an external Swing Action stored under JAVA_CLASS_KEY, then write the returned attributes back
 * into the DOM. ComponentChangeListener installs and removes the auto-correct triggers as the
 * kit's component changes, and close undoes the listeners.
 */
package com.dallator.eong;

import com.dallator.css.dom.CSSStyleRuleImpl;
import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.dom.CSSStyleSheetListImpl;
import com.dallator.css.parser.CssParser;
import com.dallator.edf.ContextActionManager;
import com.dallator.edf.DocumentStatisticsToolkit;
import com.dallator.edf.EditorComponent;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.action.BooleanPropertyAction;
import com.dallator.edf.action.DefaultXMLAction;
import com.dallator.edf.action.FormattingAction;
import com.dallator.edf.action.InsertionAction;
import com.dallator.edf.autocorrect.listener.WordFinishedTriggerListener;
import com.dallator.edf.autocorrect.trigger.WordFinishedEvent;
import com.dallator.edf.block.BlockFragment;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.caret.CaretEvent;
import com.dallator.edf.caret.CaretListener;
import com.dallator.edf.editop.ChangeCaseReplacement;
import com.dallator.edf.editop.GenericFormatting;
import com.dallator.edf.editop.Replacement;
import com.dallator.edf.format.AttributeFormat;
import com.dallator.edf.format.AttributeFormatDescriptor;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatRule;
import com.dallator.edf.format.FormatRuleList;
import com.dallator.edf.format.NameFormat;
import com.dallator.edf.format.NameProperty;
import com.dallator.edf.format.StyleFormatDescriptor;
import com.dallator.edf.inline.InlineFormatting;
import com.dallator.edf.lists.ListConfig;
import com.dallator.edf.lists.ListToolkit;
import com.dallator.edf.references.ReferenceToolkit;
import com.dallator.edf.styletemplates.StyleTemplateProvider;
import com.dallator.edf.transfer.DefaultImportHandler;
import com.dallator.edf.transfer.ImportFlavor;
import com.dallator.edf.transfer.ImportHandler;
import com.dallator.edf.transfer.ImportParam;
import com.dallator.edf.transfer.ImportResult;
import com.dallator.edf.xhtml.FileListImportFlavor;
import com.dallator.edf.xhtml.ImageImportFlavor;
import com.dallator.edf.xhtml.PlainTextImportFlavor;
import com.dallator.edf.xhtml.XHTMLEditorKit;
import com.dallator.eong.autocorrect.AutoCorrectDialog;
import com.dallator.eong.autocorrect.AutoCorrectTriggers;
import com.dallator.eong.autocorrect.KeyTypedTrigger;
import com.dallator.eong.container.ExtendedContainerConfig;
import com.dallator.eong.html.ClipboardImportFilter;
import com.dallator.eong.html.HtmlImportFlavor;
import com.dallator.eong.dialog.InsertCharacterDialog;
import com.dallator.eong.dialog.ListPropertiesDialog;
import com.dallator.eong.dialog.PasteSpecialDialog;
import com.dallator.eong.dialog.search.SearchableText;
import com.dallator.eong.dialog.search.TextSearcher;
import com.dallator.eong.inplacetoolbar.InplaceToolbarStyles;
import com.dallator.eong.resources.DiffStyles;
import com.dallator.eong.modules.AnnotationModule;
import com.dallator.eong.modules.FormatsModule;
import com.dallator.eong.modules.HorizontalLineModule;
import com.dallator.eong.modules.InsertionsModule;
import com.dallator.eong.modules.LanguageModule;
import com.dallator.eong.modules.ReferenceModule;
import com.dallator.eong.modules.SemanticElementsModule;
import com.dallator.eong.modules.TableModule;
import com.dallator.eong.spellcheck.SpellCheckerDialog;
import com.dallator.eong.styles.StyleSheetManager;
import com.dallator.eong.thesaurus.Thesaurus;
import com.dallator.eong.thesaurus.ThesaurusDialog;
import com.dallator.eong.util.FileFilters;
import com.dallator.util.StringToolkit;
import com.dallator.util.SystemToolkit;
import com.dallator.util.UndoManager;
import com.dallator.util.beans.BeanProperty;
import com.dallator.util.breakiterator.BreakIteratorFactory;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.swing.FileNameExtensionFilter;
import com.dallator.util.swing.FindPanel;
import com.dallator.util.swing.SwingToolkit;
import com.dallator.util.text.Span;
import com.dallator.util.url.URLToolkit;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.dom.undo.UndoableEditManager;
import com.dallator.xml.core.view.css.text.AbstractViewCharSequence;
import com.dallator.xml.core.view.css.text.ViewCharSequence;
import com.dallator.xml.sourceloader.XHTMLToolkit;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.dallator.w3c.css.sac.InputSource;
import com.dallator.w3c.css.sac.SelectorList;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import com.dallator.w3c.dom.css.CSSRuleList;

/**
 * Extends {@link XHTMLEditorKit} with action implementations for the application,
 * caret tracking and find/replace support etc.
 */
public class XHTMLEditorKitExt
  extends XHTMLEditorKit
{
  /**
   * Value key under which the editor's API wrapper is put into a delegate Action just before it
   * runs, next to the window stored under "frame".
   */
  public static final String API_OBJECT_KEY = "apiObject";
  /**
   * Value key of the delegate Swing Action that the configurable actions forward to; CustomAction
   * fills it itself from a class name, the other configurable actions expect it to have been set
   * from outside.
   */
  public static final String JAVA_CLASS_KEY = "javaClass";
  /**
   * Value key of the Hashtable exchanged with a delegate Action: it is filled with the current
   * attributes before actionPerformed and read back afterwards, so the delegate either edits that
   * table in place or stores a new one under the same key.
   */
  public static final String EONG_DATA_KEY = "eongData";
  /**
   * Action ids used for registration in the constructor; the configurable link, image, table and
   * cell actions below are stored under these names.
   */
  public static final String LINK_ACTION = "LINK";
  public static final String LINK_PROPERTIES_ACTION = "LINKPROPERTIES";
  public static final String CELL_PROPERTIES_ACTION = "CELLPROPERTIES";
  public static final String INSERT_TABLE_DIALOG_ACTION = "INSERTTABLEDIALOG";
  public static final String TABLE_PROPERTIES_ACTION = "TABLEPROPERTIES";
  public static final String IMAGE_ACTION = "IMAGE";
  public static final String IMAGE_PROPERTIES_ACTION = "IMAGEPROPERTIES";
  public static final AttributeFormatDescriptor TARGET_ATTRIBUTE_DESCRIPTOR =
      new AttributeFormatDescriptor("a", "target", new String[]{""}, true);
  public static final AttributeFormatDescriptor TITLE_ATTRIBUTE_DESCRIPTOR =
      new AttributeFormatDescriptor("a", "title", new String[]{""}, true);
  public static final StyleFormatDescriptor WIDTH_STYLE_DESCRIPTOR =
      new StyleFormatDescriptor("width");
  /**
   * A {@link StyleFormatDescriptor} for establishing block text alignment.
   */
  public static final StyleFormatDescriptor ALIGN_DESCRIPTOR =
      new StyleFormatDescriptor("text-align");
  /**
   * An action name for inserting links to the WebDAV repository.
   */
  public static final String INSERT_WEBDAV_HYPERLINK_ACTION = "insert-webdav-hyperlink";
  /**
   * An action name for inserting images from the WebDAV repository.
   */
  public static final String INSERT_WEBDAV_IMAGE_ACTION = "insert-webdav-image";
  /**
   * Ids of the source view font actions; each fixed-size id is bound in the constructor to a
   * SetSourceViewFontSizeAction whose command key is the size digits, for example "14" for
   * SOURCE_VIEW_FONT_SIZE_14_ACTION.
   */
  public static final String TOGGLE_SOURCEVIEW_TOOLBAR_ACTION = "toggle-sourceview-toolbar";
  public static final String SOURCE_VIEW_FONT_FAMILY_ACTION = "source-view-font-family";
  public static final String SOURCE_VIEW_FONT_SIZE_10_ACTION = "source-view-font-size-10";
  public static final String SOURCE_VIEW_FONT_SIZE_11_ACTION = "source-view-font-size-11";
  public static final String SOURCE_VIEW_FONT_SIZE_12_ACTION = "source-view-font-size-12";
  public static final String SOURCE_VIEW_FONT_SIZE_14_ACTION = "source-view-font-size-14";
  public static final String SOURCE_VIEW_FONT_SIZE_16_ACTION = "source-view-font-size-16";
  public static final String SOURCE_VIEW_FONT_SIZE_18_ACTION = "source-view-font-size-18";
  public static final String SOURCE_VIEW_FONT_SIZE_20_ACTION = "source-view-font-size-20";
  public static final String SOURCE_VIEW_FONT_SIZE_22_ACTION = "source-view-font-size-22";
  public static final String SOURCE_VIEW_FONT_SIZE_24_ACTION = "source-view-font-size-24";
  public static final String SOURCE_VIEW_FONT_SIZE_26_ACTION = "source-view-font-size-26";
  public static final String SOURCE_VIEW_FONT_SIZE_28_ACTION = "source-view-font-size-28";
  public static final String SOURCE_VIEW_FONT_SIZE_36_ACTION = "source-view-font-size-36";
  public static final String SOURCE_VIEW_FONT_SIZE_48_ACTION = "source-view-font-size-48";
  public static final String SOURCE_VIEW_FONT_SIZE_72_ACTION = "source-view-font-size-72";
  public static final String SOURCE_VIEW_FONT_SIZE_8_ACTION = "source-view-font-size-8";
  public static final String SOURCE_VIEW_FONT_SIZE_9_ACTION = "source-view-font-size-9";
  /**
   * Id of the general size action whose string state SetSourceViewFontSizeAction updates, so a
   * size control bound to it shows the size last picked through a fixed-size action.
   */
  public static final String SOURCE_VIEW_FONT_SIZE_ACTION = "source-view-font-size";
  /**
   * Opens a file dialog and loads the chosen document.
   */
  public static final String LOAD_DOCUMENT_DIALOG_ACTION = "load-document-dialog";
  /**
   * Creates a new document.
   */
  public static final String NEW_DOCUMENT_ACTION = "new-document";
  /**
   * Opens a file dialog and passes the chosen file to a JavaScript callback or loads it.
   */
  public static final String OPEN_FILE_DIALOG_ACTION = "open-file-dialog";
  /**
   * Saves the main document under the given filename.
   */
  public static final String SAVE_DOCUMENT_AS_DIALOG_ACTION =
      "save-document-as-dialog";
  public static final String SPELLCHECK_DIALOG_ACTION =
      "spellcheck-dialog";
  public static final String THESAURUS_DIALOG_ACTION =
      "thesaurus-dialog";
  /**
   * Shows a dialog for configuring auto-correct settings.
   *
   * @see com.dallator.eong.autocorrect.AutoCorrectDialog
   */
  public static final String AUTO_CORRECT_DIALOG_ACTION = "auto-correct-dialog";
  /**
   * Value key a delegate Action sets to Boolean.TRUE to signal that the user cancelled; the
   * configurable actions then leave the document unchanged even if data came back.
   */
  public static final String CANCEL_ACTION = "cancelAction";
  public static final String CHANGE_CASE_ACTION = "change-case";
  public static final String FIND_REPLACE_DIALOG_ACTION =
      "find-replace-dialog";
  public static final String INSERT_DATE_ACTION = "insert-date";
  public static final String INSERT_LINE_BREAK_ACTION = "insert-line-break";
  public static final String INSERT_PAGE_BREAK_ACTION = "insert-page-break";
  public static final String INSERT_SPECIAL_CHARACTER_DIALOG_ACTION = "insert-special-character-dialog";
  public static final String LIST_PROPERTIES_DIALOG_ACTION = "list-properties-dialog";
  /**
   * Inline style given to the div that InsertPageBreakAction inserts: page-break-after forces a
   * printed page break after it, the vertical margins keep it apart from the text, and border none
   * removes any visible frame.
   */
  public static final String PAGE_BREAK_STYLE =
      "page-break-after: always;"
          + "margin-top: 0.5em;"
          + "margin-bottom: 0.5em;"
          + "border: none;";
  /**
   * Pastes a clipboard content, opening the {@link com.dallator.eong.dialog.PasteSpecialDialog}.
   */
  public static final String PASTE_SPECIAL_DIALOG_ACTION = "paste-special-dialog";
  public static final String CLEAR_FORMATTING_ACTION = "clear-formatting";
  /**
   * Toggles the display of semantic elements.
   */
  public static final String TOGGLE_SHOW_SEMANTIC_ELEMENTS_ACTION = "toggle-show-semantic-elements";
  public static final String CONVERT_IMAGE_TO_DATA_URI_ACTION = "convert-image-to-data-uri";
  /**
   * Created on the first initDocument that finds ONCARETUPDATE configured, then reused; close
   * detaches it from the caret and clears the field.
   */
  private CaretUpdateListener caretUpdateListener = null;
  private Editor editor = null;
  /**
   * Pushes statistics changes to the page; it exists only when the constructor found the character
   * counter enabled or ONCHARACTERCOUNTCHANGED configured.
   */
  private CharacterCountNotifier characterCountListener;
  private PropertyChangeListener characterCountPropertyListener = null;
  private SemanticElementsModule semanticElementsModule = null;
  private AnnotationModule annotationModule = null;
  private LanguageModule languageModule = null;
  private HorizontalLineModule horizontalLineModule = null;
  private ReferenceModule referenceModule = null;
  private TableModule tableModule = null;
  private FormatsModule formatsModule = null;
  private InsertionsModule insertionsModule = null;
  /**
   * Built on first use by AutoCorrectDialogAction and then reused, so it keeps the auto-correct
   * manager that was current when it was created.
   */
  private AutoCorrectDialog autoCorrectDialog = null;
  /**
   * Created by ComponentChangeListener when a component is attached and disabled and cleared when
   * one is detached.
   */
  private AutoCorrectTriggers autoCorrectManager;
  private ContextActionManager contextActionManager = null;
  private InplaceToolbarStyles inplaceToolbarManager = null;
  /**
   * Search helper set up in initFindPanel with a SpanStyleFormatter as its text.
   */
  private TextSearcher dialogPanelManager;
  private UndoManager undoManager = null;
  private KeyTypedTrigger characterFinishedTrigger = null;
  /**
   * Holder placed at the bottom of the editor; the find panel sits at its bottom edge and both are
   * removed again in close.
   */
  private JPanel findPanelContainer;
  /**
   * Contains cached info about the number of characters, words etc. of the current document
   */
  private DocumentStatisticsToolkit documentStatisticsToolkit = null;
  private FindPanel findPanel;
  /**
   * One Replacement shared by all find panel replace calls; FindPanelSequenceAdapter resets its
   * range, text, name and undo types for each call, so calls must not overlap.
   */
  private Replacement replacement;
  /**
   * Created on the first applyCommonDocumentFilter call and reused for later documents; its
   * walk-tree option is refreshed from configuration on each call.
   */
  private AnchorIdConverter commonDocumentFilter = null;
  /**
   * Stays null until loadCustomIcons reads an icon jar; afterwards maps each image entry's name
   * without extension to its icon.
   */
  private HashMap<String, Icon> customIcons = null;
  /**
   * The four import flavors are assigned by createImportFlavor. When ONPASTE is configured the
   * constructor attaches a clipboard filter to all of them, so they must have been created by
   * then.
   */
  private HtmlImportFlavor htmlImportFlavorExt;
  private ImageImportFlavor imageImportFlavor;
  private PlainTextImportFlavor plainTextImportFlavor;
  private FileListImportFlavor fileListImportFlavor;
  /**
   * Implements a dialog for inserting special characters.
   */
  private InsertCharacterDialog insertCharacterDialog = null;
  /**
   * The file chooser used by {@link LoadDocumentDialogJS}.
   */
  private JFileChooser loadDocumentFileChooser = null;
  /**
   * File choosers are built on first use and kept, so a later dialog opens in the directory and
   * with the filter of the previous one.
   */
  private JFileChooser openFileChooser = null;
  private JFileChooser saveFileChooser = null;
  private ThesaurusDialog thesaurusDialog = null;
  /**
   * Empty text-align format shared by AlignAction and all SetAlignAction instances; the
   * constructor adds this same object to the block-level format list, which ties the align actions
   * to the format the list reports. The field initializer runs before the constructor body, so it
   * is ready by then.
   */
  private Format alignFormat2 = XHTMLEditorKitExt.ALIGN_DESCRIPTOR.getEmptyFormat();

  /**
   * Wires the kit to the editor. The "component" listener is registered first so that any later
   * component assignment installs the auto-correct triggers. The editor must already provide its
   * repository manager, locale strings and configuration, because modules and action titles are
   * created from them here.
   */
  public XHTMLEditorKitExt(Editor editor) {
    this.editor = editor;
    addPropertyChangeListener("component", new ComponentChangeListener());

    // Lets the repository manager add its own actions to this kit before the modules and the kit's
    // actions are registered.
    this.editor.getRepositoryManager().registerActions(this, this.editor);
    insertionsModule = new InsertionsModule(this, this.editor);

    insertionsModule.registerActions();

    // Module setup pairs construction with a register call; each module receives this kit and adds
    // its actions or formats to it.
    formatsModule = new FormatsModule(this, this.editor.getLocaleCode());
    formatsModule.registerFormats();

    semanticElementsModule = new SemanticElementsModule(this);
    semanticElementsModule.registerActions();

    annotationModule = new AnnotationModule(this, this.editor.getLocaleCode());
    annotationModule.registerActions();

    horizontalLineModule = new HorizontalLineModule(this, this.editor.getLocaleCode(), this.editor);
    horizontalLineModule.registerActions();

    languageModule = new LanguageModule(this, this.editor.getLocaleCode());
    languageModule.registerActions();

    referenceModule = new ReferenceModule(this, this.editor.getLocaleCode());
    referenceModule.registerActions();

    tableModule = new TableModule(this, this.editor.getLocaleCode());
    tableModule.registerActions();

    // specific alignment action must use specific format
    getBlockLevelFormatList().addFormat(alignFormat2);

    // File dialog actions get the editor itself because they use its window, preferences and
    // document manager directly.
    putAction(new OpenFileDialogJS(this.editor, OPEN_FILE_DIALOG_ACTION, false, this,
        OPEN_FILE_DIALOG_ACTION));

    putAction(new LoadDocumentDialogJS(this.editor, LOAD_DOCUMENT_DIALOG_ACTION, false, this,
        LOAD_DOCUMENT_DIALOG_ACTION));

    putAction(new SpellCheckerDialogAction(SPELLCHECK_DIALOG_ACTION, SPELLCHECK_DIALOG_ACTION));
    putAction(new ThesaurusDialogAction(THESAURUS_DIALOG_ACTION, THESAURUS_DIALOG_ACTION));
    putAction(new SaveDocumentAsDialogJS(this.editor, SAVE_DOCUMENT_AS_DIALOG_ACTION, false,
        this, SAVE_DOCUMENT_AS_DIALOG_ACTION));
    // The repository actions and the configurable link, image, table and cell actions take their
    // titles from localized strings; the configurable ones only log a message when run without a
    // delegate under JAVA_CLASS_KEY.
    putAction(new InsertWebdavImageAction(INSERT_WEBDAV_IMAGE_ACTION, false, this, this.editor.getLocaleCodeFromString("L_INSERT_IMAGE_DIALOG")));
    putAction(new InsertWebdavHyperlinkAction(INSERT_WEBDAV_HYPERLINK_ACTION, false, this, this.editor.getLocaleCodeFromString("L_INSERT_HYPERLINK_DIALOG")));
    putAction(new CustomizeableInsertHyperlinkAction(LINK_ACTION, false, this, this.editor.getLocaleCodeFromString("L_INSERT_HYPERLINK_DIALOG")));
    putAction(new CustomizeableHyperlinkPropertiesAction(LINK_PROPERTIES_ACTION, this, this.editor.getLocaleCodeFromString("L_INSERT_HYPERLINK_DIALOG")));
    putAction(new CustomizeableInsertImageAction(IMAGE_ACTION, false, this,this.editor.getLocaleCodeFromString("L_INSERT_IMAGE_DIALOG")));
    putAction(new CustomizeableImagePropertiesAction(IMAGE_PROPERTIES_ACTION, this, this.editor.getLocaleCodeFromString("L_INSERT_IMAGE_DIALOG")));
    putAction(new CustomizeableInsertTableAction(INSERT_TABLE_DIALOG_ACTION, false, this, this.editor.getLocaleCodeFromString("L_INSERT_TABLE_DIALOG")));
    putAction(new CustomizeableTablePropertiesAction(TABLE_PROPERTIES_ACTION, this, this.editor.getLocaleCodeFromString("L_TABLE_PROPERTIES_DIALOG")));
    putAction(new CustomizeableCellPropertiesAction(CELL_PROPERTIES_ACTION, this, this.editor.getLocaleCodeFromString("L_CELL_PROPERTIES_DIALOG")));
    // Break and date insertions; their keyboard accelerators are set in their own constructors.
    putAction(new InsertLineBreakAction(
        XHTMLEditorKitExt.INSERT_LINE_BREAK_ACTION,
        this, this.editor.getLocaleCodeFromString("L_INSERT_LINE_BREAK")));
    putAction(new InsertPageBreakAction(INSERT_PAGE_BREAK_ACTION,
        this, this.editor.getLocaleCodeFromString("L_INSERT_PAGE_BREAK")));
    putAction(new InsertDateAction(INSERT_DATE_ACTION,
        this, this.editor.getLocaleCodeFromString("L_INSERT_DATE")));
    // Change case receives its case type as a JSON array in the action command.
    putAction(new ChangeCaseAction(
        XHTMLEditorKitExt.CHANGE_CASE_ACTION, false,
        this,
        this.editor.getLocaleCodeFromString("L_CHANGE_CASE_DIALOG")));
    // Find toggles the find panel created later in this constructor by initFindPanel; the panel
    // must exist before the action first runs.
    putAction(
        new FindAction(XHTMLEditorKitExt.FIND_REPLACE_DIALOG_ACTION,
            true,
            this, this.editor.getLocaleCodeFromString("L_FIND_REPLACE_DIALOG")));
    // Paste special only sets a flag; the dialog itself is opened by PasteSpecialImportHandler,
    // which createImportHandler supplies.
    putAction(
        new PasteSpecialAction(
            PASTE_SPECIAL_DIALOG_ACTION,
            this,
            this.editor.getLocaleCodeFromString("L_PASTE_SPECIAL_DIALOG")));
    putAction(new ListPropertiesAction(LIST_PROPERTIES_DIALOG_ACTION,
        this,
        this.editor.getLocaleCodeFromString("L_LIST_PROPERTIES_DIALOG")));

    putAction(
        new AutoCorrectDialogAction(
            XHTMLEditorKitExt.AUTO_CORRECT_DIALOG_ACTION,
            true,
            this,
            this.editor.getLocaleCodeFromString("L_AUTO_CORRECT_DIALOG")));

    putAction(new NewDocumentAction(NEW_DOCUMENT_ACTION, true, this, this.editor.getLocaleCodeFromString("L_NEW_DOCUMENT")));

    putAction(new InsertSpecialCharAction(INSERT_SPECIAL_CHARACTER_DIALOG_ACTION,
        this, this.editor.getLocaleCodeFromString("L_INSERT_SPECIAL_CHARACTER_DIALOG")));

    // Clear formatting uses a fixed, non-localized title and the rule list from
    // ClearFormattingActionExt.
    putAction(new ClearFormattingActionExt(CLEAR_FORMATTING_ACTION, true, this,
                                           "Clear Formatting"));


    // The general "align" action and the five SetAlignAction variants all use alignFormat2; each
    // variant's last argument is the text-align value turned into its target format, with
    // "[Default]" passed to the descriptor as it stands.
    putAction(
        new XHTMLEditorKitExt.AlignAction(
            "align",
            this,
            "Align"));
    putAction(
        new SetAlignAction(
            "align-default",
            true,
            this,
            "Align Default",
            "[Default]"));
    putAction(
        new SetAlignAction(
            "align-left",
            true,
            this,
            "Align Left",
            "left"));
    putAction(
        new SetAlignAction(
            "align-center",
            true,
            this,
            "Align Center",
            "center"));
    putAction(
        new SetAlignAction(
            "align-right",
            true,
            this,
            "Align Right",
            "right"));
    putAction(
        new SetAlignAction(
            "align-justify",
            true,
            this,
            "Align Justify",
            "justify"));

    // Source view font family action; its action command names the family to use.
    putAction(
        new SourceViewFontFamilyAction(
            this.editor,
            SOURCE_VIEW_FONT_FAMILY_ACTION,
            false,
            this,
            SOURCE_VIEW_FONT_FAMILY_ACTION,
            0));
    putAction(
        new SourceViewFontSizeAction(
            SOURCE_VIEW_FONT_SIZE_ACTION,
            false,
            this,
            SOURCE_VIEW_FONT_SIZE_ACTION));
    // Sixteen fixed sizes from 8 to 72; each passes its size twice, as title and as command key,
    // and the command key is what SetSourceViewFontSizeAction parses into a point size.
    putAction(
        new SetSourceViewFontSizeAction(
            SOURCE_VIEW_FONT_SIZE_8_ACTION,
            true,
            this,
            "8",
            "8"));
    putAction(
        new SetSourceViewFontSizeAction(
            SOURCE_VIEW_FONT_SIZE_9_ACTION,
            true,
            this,
            "9",
            "9"));
    putAction(
        new SetSourceViewFontSizeAction(
            SOURCE_VIEW_FONT_SIZE_10_ACTION,
            true,
            this,
            "10",
            "10"));
    putAction(
        new SetSourceViewFontSizeAction(
            SOURCE_VIEW_FONT_SIZE_11_ACTION,
            true,
            this,
            "11",
            "11"));
    putAction(
        new SetSourceViewFontSizeAction(
            SOURCE_VIEW_FONT_SIZE_12_ACTION,
            true,
            this,
            "12",
            "12"));
    putAction(
        new SetSourceViewFontSizeAction(
            SOURCE_VIEW_FONT_SIZE_14_ACTION,
            true,
            this,
            "14",
            "14"));
    putAction(
        new SetSourceViewFontSizeAction(
            SOURCE_VIEW_FONT_SIZE_16_ACTION,
            true,
            this,
            "16",
            "16"));
    putAction(
        new SetSourceViewFontSizeAction(
            SOURCE_VIEW_FONT_SIZE_18_ACTION,
            true,
            this,
            "18",
            "18"));
    putAction(
        new SetSourceViewFontSizeAction(
            SOURCE_VIEW_FONT_SIZE_20_ACTION,
            true,
            this,
            "20",
            "20"));
    putAction(
        new SetSourceViewFontSizeAction(
            SOURCE_VIEW_FONT_SIZE_22_ACTION,
            true,
            this,
            "22",
            "22"));
    putAction(
        new SetSourceViewFontSizeAction(
            SOURCE_VIEW_FONT_SIZE_24_ACTION,
            true,
            this,
            "24",
            "24"));
    putAction(
        new SetSourceViewFontSizeAction(
            SOURCE_VIEW_FONT_SIZE_26_ACTION,
            true,
            this,
            "26",
            "26"));
    putAction(
        new SetSourceViewFontSizeAction(
            SOURCE_VIEW_FONT_SIZE_28_ACTION,
            true,
            this,
            "28",
            "28"));
    putAction(
        new SetSourceViewFontSizeAction(
            SOURCE_VIEW_FONT_SIZE_36_ACTION,
            true,
            this,
            "36",
            "36"));
    putAction(
        new SetSourceViewFontSizeAction(
            SOURCE_VIEW_FONT_SIZE_48_ACTION,
            true,
            this,
            "48",
            "48"));
    putAction(
        new SetSourceViewFontSizeAction(
            SOURCE_VIEW_FONT_SIZE_72_ACTION,
            true,
            this,
            "72",
            "72"));
    // Bound to the kit's boolean property showSemanticElements.
    putAction(new ToggleShowSemanticElementsAction(
        XHTMLEditorKitExt.TOGGLE_SHOW_SEMANTIC_ELEMENTS_ACTION, this,
        XHTMLEditorKitExt.TOGGLE_SHOW_SEMANTIC_ELEMENTS_ACTION));


    // Registered even when image conversion is off; its isEnabled reports the configured flag,
    // which SaveDocumentAsDialogJS checks before invoking it.
    putAction(new ConvertImageToDataURIAction(CONVERT_IMAGE_TO_DATA_URI_ACTION, false, this, CONVERT_IMAGE_TO_DATA_URI_ACTION));

    // Style sheet policy: user agent sheets are used and observed in all cases, author sheets
    // follow the configuration, and user sheets are used and observed together under one
    // configuration flag. Nothing is set when the template manager has no provider.
    StyleTemplateProvider provider = getStyleTemplateManager().getProvider();
    if (provider != null) {
      provider.setUseUserAgentSheets(true);
      provider.setUseAuthorSheets(this.editor.getEditorConfiguration().isUseAuthorSheets());

      boolean useUserSheets = this.editor.getEditorConfiguration().isUseUserSheets();
      provider.setUseUserSheets(useUserSheets);
      provider.setObserveUserSheets(useUserSheets);

      boolean useUserAgentSheets = true;
      provider.setObserveUserAgentSheets(useUserAgentSheets);
    }

    // Builds the find panel and adds its container to the editor's bottom area, so the editor's
    // layout must accept BorderLayout.SOUTH constraints.
    initFindPanel();

    // Cross-reference anchors are namespaced crossref elements with prefix ro, and the anchor id
    // is read from their href attribute.
    ReferenceToolkit referenceToolkit = getReferenceToolkit();
    referenceToolkit.setCrossRefAnchorNodeName(new NameProperty("crossref", "http://www.dallator.com/review", "ro"));
    referenceToolkit.setCrossRefAnchorIdDescriptor(new AttributeFormatDescriptor("href"));

    // Statistics are tracked only when the counter is enabled or a JavaScript handler for
    // character count changes is configured; in the other case documentStatisticsToolkit stays
    // null, which close checks.
    if (this.editor.getEditorConfiguration().isCharacterCounterEnabled() ||
        this.editor.getEditorConfiguration().getProperty("ONCHARACTERCOUNTCHANGED") != null) {
      documentStatisticsToolkit = getDocumentStatisticsToolkit();
      documentStatisticsToolkit.addPropertyChangeListener("characterCount", characterCountPropertyListener);

      // The notifier is added without a property name, so it hears every statistics property
      // change, not only characterCount.
      characterCountListener = new CharacterCountNotifier(this.editor, documentStatisticsToolkit);
      documentStatisticsToolkit.addPropertyChangeListener(characterCountListener);
    }

    // One ClipboardImportFilter instance is shared by the HTML, image, plain text and file list
    // flavors, so the ONPASTE handler sees each kind of paste.
    if (this.editor.getEditorConfiguration().getProperty("ONPASTE") != null) {
      ClipboardImportFilter clipboardImportFilter = new ClipboardImportFilter(this.editor);
      htmlImportFlavorExt.addImportFilter(clipboardImportFilter);
      imageImportFlavor.addImportFilter(clipboardImportFilter);
      plainTextImportFlavor.addImportFilter(clipboardImportFilter);
      fileListImportFlavor.addImportFilter(clipboardImportFilter);
    }

    // A custom container configuration replaces the default only when at least one container
    // element name is configured.
    String[] containerElements = this.editor.getEditorConfiguration().getContainerElements();
    if (containerElements != null && containerElements.length > 0) {
      setContainerConfig(new ExtendedContainerConfig(containerElements));
    }
  }

  /**
   * Releases what the constructor and initDocument attached: the caret listener, the find panel
   * and its container, and the statistics listeners. Once it has run, the find panel and
   * statistics fields are null.
   */
  public void close()
  {
    // remove the listener from the caret
    if (caretUpdateListener != null)
    {
      // The caret listener is cleared as well, so a later initDocument creates a fresh one.
      getCaret().removeCaretListener(caretUpdateListener);
      caretUpdateListener = null;
    }

    // The find panel is removed from its container first; the container is then removed from the
    // editor if it still has a parent.
    if (findPanel != null) {
      findPanel.getParent().remove(findPanel);
      findPanel = null;
    }

    if (findPanelContainer != null) {
      if (findPanelContainer.getParent() != null) {
        findPanelContainer.getParent().remove(findPanelContainer);
      }
      findPanelContainer = null;
    }

    // Remove listeners
    if (documentStatisticsToolkit != null && characterCountPropertyListener != null) {
      // Both statistics listeners are detached under the property name characterCount; the
      // notifier gets a final refresh call before the reference is dropped.
      documentStatisticsToolkit.removePropertyChangeListener("characterCount", characterCountPropertyListener);
      characterCountPropertyListener = null;

      documentStatisticsToolkit.removePropertyChangeListener("characterCount", characterCountListener);
      characterCountListener.refresh();
      characterCountListener = null;
    }

    // Cleared even when no listeners were attached, so later code sees no statistics toolkit.
    documentStatisticsToolkit = null;
  }

  public HtmlImportFlavor getHtmlImportFlavorExt() {
    return htmlImportFlavorExt;
  }

  public AnnotationModule getAnnotationModule() {
    return annotationModule;
  }

  public AutoCorrectTriggers getAutoCorrectManager() {
    return autoCorrectManager;
  }

  public KeyTypedTrigger getCharacterFinishedTrigger() {
    return characterFinishedTrigger;
  }

  public ContextActionManager getContextActionManager() {
    return contextActionManager;
  }

  /**
   * Returns null when no icon jar was configured or loading it failed.
   */
  public HashMap<String, Icon> getCustomIcons() {
    return customIcons;
  }

  public Editor getEditor() {
    return editor;
  }

  /**
   * Decides whether an action bound to a list of element names may be enabled. It returns true at
   * the first name that matches: "*" in all cases, table, td, tr or th when the caret is in at
   * least one table, annotation when the current comment list is not empty, crossreference without
   * any check here, and any other name when the selected node or one of its ancestors has that
   * name. An empty array or a null kit gives false. For example ["p","table"] with the caret in a
   * table cell outside any p fails on "p" and succeeds on "table".
   */
  public boolean getElementEnabledState(JSONArray elements, XMLEditorKit editorKit) {
    if (editorKit != null) {
      Node currentNode = null;
      // Without an editor the selected node stays null, so only "*", the table names, annotation
      // and crossreference can match.
      if (editor != null)
        currentNode = editor.getAPIWrapper().getLegacyToolkit().getSelectedNode();
      for (int i = 0; i < elements.length(); i++) {
        try {
          if (elements.getString(i).equals("*")) {
            return true;
          }
          else if (elements.getString(i).equals("table") || elements.getString(i).equals("td")
            || elements.getString(i).equals("tr") || elements.getString(i).equals("th")) {
            // The table, annotation and crossreference checks do not look at the selected node, so
            // they can succeed even when nothing is selected.
            if (getTableToolkit().getCurrentTableCount() > 0) {
              return true;
            }
          }
          else if (elements.getString(i).equals("annotation")) {
            if (editorKit.getCommentToolkit().getCurrentCommentList().getSize() > 0) {
              return true;
            }
          }
          else if (elements.getString(i).equals("crossreference")) {
            // Crossreference passes unconditionally here; JavaScriptAction.init adds a separate
            // enabled-state requirement on the reference toolkit for that name.
            return true;
          }
          else if (currentNode != null) {
            // acquire ancestor for current path
            Node ancestor = DOMToolkit.getAncestorByName(currentNode, new String[]{elements.getString(i)}, true,
              true);
            // Matches either the selected node itself or an ancestor found by name, so "li"
            // enables the action anywhere inside a list item.
            if ((currentNode.getNodeName().equals(elements.getString(i))) || ancestor != null) {
              return true;
            }
          }
        } catch (JSONException e) {
          // A malformed entry ends the whole check with false, even if a later entry would have
          // matched.
          e.printStackTrace();
          return false;
        }
      }
    }
    return false;
  }

  public FindPanel getFindPanel() {
    return findPanel;
  }

  public InplaceToolbarStyles getInplaceToolbarActionManager() {
    return inplaceToolbarManager;
  }


  public InsertionsModule getInsertionsModule() {
    return insertionsModule;
  }

  public LanguageModule getLanguageModule() {
    return languageModule;
  }

  public ReferenceModule getReferenceModule() {
    return referenceModule;
  }

  public SemanticElementsModule getSemanticFormatsModule() {
    return semanticElementsModule;
  }

  public TableModule getTableModule() {
    return tableModule;
  }

  /**
   * Called when a document is set up; it must turn standard node conversion off before
   * super.initDocument, otherwise that conversion would run instead of the AnchorIdConverter
   * applied right after.
   */
  @Override
  public void initDocument() {
    // inhibit standard node conversion - that's the job for the AnchorIdConverter
    docFilter.setStandardNodeConversionEnabled(false);
    super.initDocument();

    JXMLComponentExt xmlComponent = editor.getXMLComponent();
    // Runs the anchor conversion on the editor's XML component, which only happens when that
    // component uses this kit and is editable.
    applyCommonDocumentFilter(xmlComponent);

    StyleSheetManager styleManager = editor.getStyleManager();
    // Style sheets added through the style manager are copied into the XML component's styled
    // document; the default paragraph, list template, configured and built-in styles are only
    // added when the manager has such a list.
    if (styleManager != null && styleManager.getAddedStyleSheets() != null) {
      CSSStyleSheetListImpl list = styleManager.getAddedStyleSheets();
      for (int i = 0; i < list.getLength(); i++) {
        CSSStyleSheetImpl sheet = (CSSStyleSheetImpl) list.item(i);
        XHTMLToolkit.addXHTMLStylesToStyledDocument(xmlComponent.getStyledDocument(), xmlComponent.getXMLContainer(), sheet);
      }

      if (editor.getEditorConfiguration().isDefaultParagraphStylesEnabled()) {
        styleManager.addDefaultParagraphStyles();
      }
      styleManager.addListTemplateStyles();
      styleManager.addConfiguredStyles();
      styleManager.addEongStyles();
    }

    // Runs on each initDocument and builds a new ContextActionManager each time.
    loadContextMenuStyleSheet();

    // The in-place toolbar is loaded only when configured; loadInplaceToolbarStyleSheet needs the
    // style manager to exist.
    if(editor.getEditorConfiguration().isInPlaceToolbarEnabled()) {
      loadInplaceToolbarStyleSheet();
    }
    // Icons come from a jar whose URL is resolved against the code base; a missing setting leaves
    // the icon map as it was.
    loadCustomIcons(editor.getEditorConfiguration().getCustomIconsUrl());

    if(editor.getEditorConfiguration().getProperty("ONCARETUPDATE") != null)
    {
      // The listener is created once and reused; it is attached only when an ONCARETUPDATE handler
      // is configured.
      if(caretUpdateListener == null)
      {
        caretUpdateListener = new CaretUpdateListener();
      }
      getCaret().addCaretListener(caretUpdateListener);
    }
  }

  /**
   * Rewrites anchor ids across the document with the AnchorIdConverter. It does nothing when the
   * component belongs to another kit or is read-only.
   */
  public void applyCommonDocumentFilter(EditorComponent component) {
    if (component.getEditorKit() != this || !component.isEditable()) {
      return;
    }

    // Undo recording is switched off during the conversion so the rewrite is not offered as a user
    // edit, and afterwards it goes back to its previous state rather than to enabled.
    UndoableEditManager undoable = getUndoableEditManager();
    boolean undoableState = undoable.isEnabled();
    undoable.setEnabled(false);
    if(commonDocumentFilter == null)
      commonDocumentFilter = new AnchorIdConverter();

    // Walking the tree follows the anchor-name configuration; character conversion is switched off
    // for this run.
    commonDocumentFilter.setWalkTree(editor.getEditorConfiguration().isAnchorName());
    commonDocumentFilter.setConvertCharacters(false);

    commonDocumentFilter.convertDocument(getDocument(), this);

    undoable.setEnabled(undoableState);
  }
  
  /**
   * Creates the Replacement and the find panel, localizes and styles the panel, connects it to the
   * document view, and adds it hidden at the bottom of the editor. It runs from the constructor,
   * so the editor and its locale strings must be available then.
   */
  private void initFindPanel() {
    replacement = new Replacement(this);

    findPanelContainer = new JPanel(new BorderLayout());
    findPanel = new FindPanel();
    // The panel may not provide each label or button, so each one is localized only when present.
    JLabel label = findPanel.getFindLabel();
    if (null != label) {
      label.setText(this.editor.getLocaleCodeFromString("L_FIND_PANEL_FIND_LABEL"));
    }
    label = findPanel.getReplaceWithLabel();
    if (null != label) {
      label.setText(this.editor.getLocaleCodeFromString("L_FIND_PANEL_REPLACE_LABEL"));
    }
    AbstractButton button = findPanel.getCaseSensitiveCheckBox();
    if (null != button) {
      button.setText(this.editor.getLocaleCodeFromString("L_FIND_PANEL_CASE_SENSITIVE"));
    }
    // Close, next and previous become icon-only buttons with localized tooltips; the icons are
    // loaded from resources beside DiffStyles.
    button = findPanel.getCloseButton();
    if (null != button) {
      button.setToolTipText(this.editor.getLocaleCodeFromString("L_FIND_PANEL_CLOSE_BUTTON"));
      button.setText(null);
      button.setIcon(new ImageIcon(URLToolkit.getResource(DiffStyles.class, "close.png")));
    }
    button = findPanel.getFindNextButton();
    if (null != button) {
      button.setToolTipText(this.editor.getLocaleCodeFromString("L_FIND_PANEL_FIND_NEXT_BUTTON"));
      button.setText(null);
      button.setIcon(new ImageIcon(URLToolkit.getResource(DiffStyles.class, "next.png")));
    }
    button = findPanel.getFindPreviousButton();
    if (null != button) {
      button.setToolTipText(this.editor.getLocaleCodeFromString("L_FIND_PANEL_FIND_PREVIOUS_BUTTON"));
      button.setText(null);
      button.setIcon(new ImageIcon(URLToolkit.getResource(DiffStyles.class, "prev.png")));
    }
    // Replace and replace-all keep their text and get the same string as tooltip.
    button = findPanel.getReplaceButton();
    if (null != button) {
      button.setToolTipText(this.editor.getLocaleCodeFromString("L_FIND_PANEL_REPLACE_BUTTON"));
      button.setText(this.editor.getLocaleCodeFromString("L_FIND_PANEL_REPLACE_BUTTON"));
    }
    button = findPanel.getReplaceAllButton();
    if (null != button) {
      button.setToolTipText(this.editor.getLocaleCodeFromString("L_FIND_PANEL_REPLACE_ALL_BUTTON"));
      button.setText(this.editor.getLocaleCodeFromString("L_FIND_PANEL_REPLACE_ALL_BUTTON"));
    }
    // The panel starts hidden; FindAction shows and hides it.
    findPanel.setVisible(false);
    findPanel.setBorder(new EmptyBorder(3, 3, 3, 3));
    // Search and replace work on the view character sequence through this adapter, not on the DOM
    // text.
    findPanel.setCharacterSequence(new FindPanelSequenceAdapter());

    // keep the text fields small
    findPanel.getFindTextField().setMinimumSize(
        new Dimension(10, findPanel.getFindTextField().getHeight()));
    // A minimum width of 10 lets the layout shrink both text fields; the height stays whatever the
    // field reports at this point.
    findPanel.getReplaceTextField().setMinimumSize(
        new Dimension(10, findPanel.getReplaceTextField().getHeight()));

    findPanelContainer.add(findPanel, BorderLayout.SOUTH);

    // The text searcher marks its hits through SpanStyleFormatter, which wraps found spans in span
    // elements.
    dialogPanelManager = new TextSearcher();
    dialogPanelManager.setText(new SpanStyleFormatter());

    // The container is added to the editor at its bottom edge.
    editor.add(findPanelContainer, BorderLayout.SOUTH);
  }

  /**
   * Adds the default font family rule after the superclass has set up the user agent sheets, so
   * the rule is in place once the standard sheets exist.
   */
  @Override
  protected void initUserAgentStyleSheets() {
    super.initUserAgentStyleSheets();
    applyFontFamilyStyle();
  }

  /**
   * Builds a new context action manager and plugs it into this kit with one style sheet: the
   * configured one resolved against the code base, or the built-in contextActionsUrl when the
   * setting is an empty string. The setting itself must not be null.
   */
  public void loadContextMenuStyleSheet() {
    this.contextActionManager = new ContextActionManager();

    String styleSheetUrl = this.editor.getEditorConfiguration().getContextMenuStyleSheet();

    if (!styleSheetUrl.equals("")) {
      try {
        // When resolution fails the exception is printed and the unresolved setting is used as it
        // stands.
        styleSheetUrl = new URL(editor.getCodeBase(), styleSheetUrl).toString();
      } catch (MalformedURLException e) {
        e.printStackTrace();
      }

      // Only a configured sheet is also registered with the style manager; the built-in one goes
      // to the action manager alone.
      if (this.editor.getStyleManager() != null) {
        this.editor.getStyleManager().addStyleSheetUrl(styleSheetUrl);
      }
      this.contextActionManager.addStyleSheet(styleSheetUrl);
      this.contextActionManager.plug(this);
    }
    else {
      this.contextActionManager.addStyleSheet(StyleSheetManager.contextActionsUrl);
      this.contextActionManager.plug(this);
    }
  }

  /**
   * Loads every image in a jar as an icon. The URL is resolved against the code base and wrapped
   * as a jar: URL ending in "!/" so the connection opens the archive root. Failure to open the
   * archive prints the error and returns, leaving customIcons unchanged; once the archive is open
   * a new map replaces the old one.
   */
  public void loadCustomIcons(String iconJarUrl) {
    if (iconJarUrl == null || iconJarUrl.equals("")) {
      return;
    }

    JarURLConnection conn = null;

    try {
      URL url = new URL(editor.getCodeBase(), iconJarUrl);
      // For a resolved jar URL u this builds "jar:" + u + "!/", the form JarURLConnection expects
      // for a whole archive.
      URL jarUrl = new URL("jar", "", url + "!/");
      conn = (JarURLConnection) jarUrl.openConnection();
    } catch (Exception e) {
      e.printStackTrace();
    }

    if (conn == null) {
      return;
    }

    JarFile jarFile = null;

    try {
      jarFile = conn.getJarFile();
    } catch (Exception e) {
      e.printStackTrace();
    }

    if (jarFile == null) {
      return;
    }

    customIcons = new HashMap<String, Icon>();

    // Entries that throw while being read or turned into an icon, such as directories or non-image
    // files, are skipped.
    Enumeration enumerator = jarFile.entries();
    JarEntry entry;
    while (enumerator.hasMoreElements()) {
      entry = (JarEntry) enumerator.nextElement();

      Icon ico = null;

      try {
        ico = new ImageIcon(ImageIO.read(jarFile.getInputStream(entry)));
      } catch (Exception e) {
        continue;
      }
      if(ico != null) {
        // icons are keyed by their file name without extension
        int i = entry.getName().lastIndexOf('.');
        // Entries without a dot in their name are ignored; for "icons/bold.png" the key is
        // "icons/bold". When two entries share the same stem, the one listed later in the jar
        // replaces the earlier.
        if (i > -1) {
          customIcons.put(
                  entry.getName().substring(0, i),
                  ico);
        }
      }
    }
  }

  /**
   * Sets up the in-place toolbar: it picks the configured or built-in style sheet, loads the
   * UICONFIG parameter as JSON configuration when present, resolves the sheet against the code
   * base and registers it with both the style manager and the toolbar before attaching the toolbar
   * to this kit.
   */
  public void loadInplaceToolbarStyleSheet() {
    String styleSheetUrl = this.editor.getEditorConfiguration().getInplaceToolbarStyleSheet();
    if (styleSheetUrl == null || styleSheetUrl.equals("")) {
      styleSheetUrl = StyleSheetManager.inplaceToolbarActionsUrl;
    }

    this.inplaceToolbarManager = new InplaceToolbarStyles(this);

    String uiconfig = this.editor.getParameter("UICONFIG");
    if(uiconfig != null && !uiconfig.equals("")) {
      try {
        // A malformed UICONFIG is printed and skipped; the toolbar still attaches with the style
        // sheet.
        this.inplaceToolbarManager.loadConfig(this.editor.getParameter("UICONFIG"));
      } catch (JSONException e) {
        e.printStackTrace();  
      }      
    }

    try {
      styleSheetUrl = new URL(editor.getCodeBase(), styleSheetUrl).toString();
    } catch (MalformedURLException e) {
      e.printStackTrace();
    }

    // Unlike the context menu, this needs the editor's style manager to be non-null.
    this.editor.getStyleManager().addStyleSheetUrl(styleSheetUrl);
    this.inplaceToolbarManager.addStyleSheet(styleSheetUrl);
    this.inplaceToolbarManager.attach(this);
  }

  /**
   * Parses the CSS at the URL and adds it to the styled document as an author sheet; parse and I/O
   * errors are printed and the sheet is skipped.
   */
  private void loadUserAgentSheet(URL url) {
    CssParser parser = new CssParser();
    String ua = url.toString();
    if (ua != null) {
      InputSource source = new InputSource(ua);
      try {
        CSSStyleSheetImpl styleSheet = (CSSStyleSheetImpl) parser.parseStyleSheet(source);
        getStyledDocument().addAuthorSheet(styleSheet);
      } catch (MalformedURLException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Must follow loadContextMenuStyleSheet, because the manager field is dereferenced without a
   * check.
   */
  public void removeContextMenuStyleSheet() {
    this.contextActionManager.unPlug();
    this.contextActionManager = null;
  }

  /**
   * Adds a user style setting the html font family to the configured default font, with
   * -ro-priority set to -1. For a default font of Arial the content is "html { font-family: Arial;
   * -ro-priority: -1;}". An empty setting adds nothing.
   */
  private void applyFontFamilyStyle() {
    if(!editor.getEditorConfiguration().getDefaultFont().equals("")) {
      JSONObject jsonObject = new JSONObject();
      try {
        jsonObject.put("content", "html { font-family: "+editor.getEditorConfiguration().getDefaultFont()+"; -ro-priority: -1;}");
      } catch (JSONException e) {
        e.printStackTrace();
      }
      editor.getAPIWrapper().addUserStyles(jsonObject.toString());

    }
  }

  /**
   * Opens the auto-correct dialog.
   *
   * @see com.dallator.eong.autocorrect.AutoCorrectDialog
   */
  private class AutoCorrectDialogAction
      extends DefaultXMLAction {

    /**
     * The content-sensitive argument is not used; the action is always created as content
     * sensitive in category 7.
     */
    public AutoCorrectDialogAction(String name,
                                   boolean contentSensitive,
                                   XMLEditorKit kit,
                                   String title) {
      super(name, true, kit, title,
            7);
    }

    @Override
    protected void actionPerformedImpl(ActionEvent evt) {
      // The dialog is built once with the auto-correct manager current at that moment and then
      // only shown again.
      if (autoCorrectDialog == null)
        autoCorrectDialog = new AutoCorrectDialog(getAutoCorrectManager(), editor);
      autoCorrectDialog.setVisible(true);
    }

  }

  /**
   * Word-finished listener whose handler does nothing and which reports that it does not consume
   * the event.
   */
  public class AutoHyperlinkCorrector
      extends WordFinishedTriggerListener {
    public AutoHyperlinkCorrector(XMLEditorKit kit) {
      super(kit);
    }

    @Override
    public void handleEvent(WordFinishedEvent evt) {
    }

    @Override
    public boolean isConsuming() {
      return false;
    }
  }

  /**
   * Changes the letter case of every selected range with a ChangeCaseReplacement.
   */
  private class ChangeCaseAction extends DefaultXMLAction {
    private XMLEditorKit kit;

    private ChangeCaseAction(String actionName,
        boolean listActionRequired,
        XMLEditorKit kit,
        String title) {
      // The list-action argument is ignored; the action is registered as content sensitive in
      // category 23.
      super(actionName, true, kit, title,
          23);
      this.kit = kit;
    }

    @Override
    protected void actionPerformedImpl(ActionEvent evt) {
      // The command is a JSON array whose first string names the case type; an empty or malformed
      // command leaves the type as an empty string.
      String command = evt.getActionCommand();
      JSONArray jsonArray = null;
      String caseString = "";
      if (command != null && !command.equals("")) {
        try {
          jsonArray = new JSONArray(command);
          caseString = jsonArray.getString(0);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }

      Caret caret = kit.getCaret();
      if ((caret != null) && caret.hasSelection()) {
        BoundaryContainer[] ranges = caret.getSelectionList();
        if (ranges != null) {
          // One replacement object is reused for every range, only its range changing between
          // runs.
          ChangeCaseReplacement replacement = new ChangeCaseReplacement(kit);
          replacement.setCaseType(caseString);
          for (BoundaryContainer range : ranges) {
            replacement.setRange(range);
            replacement.performEditOperation();
          }
          // The edits are committed as one undo group, so undo reverts all ranges together.
          kit.getUndoableEditManager().commitGroup();
        }
        // The original ranges are selected again after the edit.
        caret.select(ranges);
      }
    }
  }

  /**
   * Embeds images as data URIs. Its settings come from the file management configuration: maxsize
   * is the byte limit, convert enables the action, and onconvertfinished names a JavaScript
   * function told about each conversion.
   */
  private class ConvertImageToDataURIAction extends InsertionAction {

    int maxSize = 0;
    HashMap<String, String> config = null;
    String onConvertFinished = null;
    boolean enabled = false;

    final String MAX_SIZE_KEY = "maxsize";
    final String CONVERT_KEY = "convert";
    final String ON_CONVERT_FINISHED_KEY = "onconvertfinished";

    /**
     * A missing configuration, or a maxsize or convert value that fails to parse, leaves the
     * action disabled.
     */
    public ConvertImageToDataURIAction(String actionName,
                                       boolean listActionRequired,
                                       XMLEditorKit kit,
                                       String title) {
      super(actionName, listActionRequired, kit, title);

      config = editor.getEditorConfiguration().getFileManagementSettings();

      if(config != null) {
        try {
          maxSize = Integer.valueOf(config.get(MAX_SIZE_KEY));
          enabled = Boolean.valueOf(config.get(CONVERT_KEY));

          if(config.containsKey(ON_CONVERT_FINISHED_KEY))
            onConvertFinished = config.get(ON_CONVERT_FINISHED_KEY);
        }
        catch (Exception e)
        {
          e.printStackTrace();
          enabled = false;
        }
      }
      else
        enabled = false;
    }

    /**
     * Reports the configured flag instead of the usual enabled state, so the action's availability
     * depends on configuration alone.
     */
    @Override
    public boolean isEnabled() {
      return enabled;
    }

    @Override
    public void actionPerformedImpl(ActionEvent evt) {
      // With a command the action handles one image: the command is a JSON image description whose
      // imageSource is replaced by its data URI before the description is passed on to the
      // insert-image action.
      if(evt.getActionCommand() != null)
      {
        try {

          // the image description and all its properties
          JSONObject rawImage = new JSONObject(evt.getActionCommand());
          String imgURI = (String)rawImage.get("imageSource");
          String dataUri = fetchImageAsDataURI(imgURI);

          if(StringToolkit.hasContent(dataUri))
          {
            rawImage.remove("imageSource");
            rawImage.put("imageSource", dataUri);
            // The modified description goes through insert-image, so the image is inserted by that
            // action rather than here.
            XHTMLEditorKitExt.this.invokeAction("insert-image", rawImage.toString());

            // The callback receives the original URI and the data URI as two quoted JavaScript
            // string arguments.
            if(onConvertFinished != null)
            {
              editor.getJavaScriptManager().call(onConvertFinished, JSONObject.quote(imgURI) + "," + JSONObject.quote(dataUri));
            }
          }
        }
        catch (JSONException e)
        {
          e.printStackTrace();
        }
        return;
      }
      // Without a command it rewrites images already in the document: each img whose src starts
      // with "file:" has its src replaced in place by the data URI.
      NodeList imgeList = getDocument().getElementsByTagName("img");
      for(int i = 0; i < imgeList.getLength(); i++)
      {
        Node node = imgeList.item(i);
        if(!(node instanceof Element))
          break;
        Element imgElement = (Element)node;
        String imgURI = imgElement.getAttribute("src");
        if(imgURI.startsWith("file:")) {
          String dataUri = fetchImageAsDataURI(imgURI);
          if(StringToolkit.hasContent(dataUri))
          {
            imgElement.setAttribute("src", dataUri);

            if(onConvertFinished != null)
            {
              editor.getJavaScriptManager().call(onConvertFinished, JSONObject.quote(imgURI) + "," + JSONObject.quote(dataUri));
            }
          }

        }
      }
    }

    /**
     * Reads the image at the URI into a buffer of maxsize bytes and returns it as a data URI, or
     * null for data: URIs, images larger than the buffer, and read failures. The MIME type is
     * guessed from the URI's file name.
     */
    private String fetchImageAsDataURI(String imgURI)
    {
      BufferedInputStream bis = null;
      String mimeType = "";
      URL url = null;
      int bufferSize = maxSize;

      if(imgURI.startsWith("data:"))
        return null;

      try {
        url = new URL(imgURI);
        bis = new BufferedInputStream(url.openStream());
        mimeType = URLConnection.getFileNameMap().getContentTypeFor(imgURI);

        // For maxsize 1000 and a 600-byte image whose last byte is not zero, the first read fills
        // 600 bytes, the second read returns -1, the 400 trailing zeros are counted and a 600-byte
        // copy is encoded.
        byte[] buf = new byte[bufferSize];
        for(int i = 0; i < buf.length; i++)
          buf[i] = 0;
        bis.read(buf);

        // if more data remains, the image exceeds the maximum size
        if(bis.read(buf) != -1)
          return null;
        // strip trailing zero bytes
        int j = 0;
        // Counts zero bytes from the end of the buffer until the first non-zero byte.
        for(int i = buf.length - 1 ; i  >= 0; i-- )
        {
          if(buf[i] == 0)
            j++;
          else
            break;
        }

        if(j != 0)
        {
          int finalLength = buf.length - j;
          byte[] buf2 = new byte[finalLength];
          for(int i = 0; i < finalLength; i++)
            buf2[i] = buf[i];
          return URLToolkit.makeDataURI(buf2, mimeType);
        }
        else
          return URLToolkit.makeDataURI(buf, mimeType);
      } catch (MalformedURLException e) {
        e.printStackTrace();
        return null;
      } catch (IOException e) {
        e.printStackTrace();
        return null;
      } finally {
        // The stream is closed in every case, including the early returns.
        if (bis != null) {
          try {
            bis.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    }
  }

  /**
   * Action backed by a Swing Action class named in configuration, enabled according to a JSON list
   * of element names.
   */
  public class CustomAction extends DefaultXMLAction
  {
    private Editor editor;
    private CustomActionEnabledListener tableListener;
    private CustomActionListListener listListener;
    private CustomActionEnabledListener containerListener;
    private CustomActionEnabledListener inlineListener;
    private CustomActionEnabledListener selectionListener;
    private XMLEditorKit kit;
    private String actionId;
    private JSONArray enabledElements;
    
    /**
     * The delegate class is instantiated through its no-argument constructor; if that fails the
     * error is printed and JAVA_CLASS_KEY stays unset, so running the action only logs a message.
     */
    public CustomAction(Editor editor, String actionId, String enabledElements, boolean listAction, XMLEditorKit editorKit, String title, int category,
        String javaClass) {
      super(actionId, listAction, editorKit, title, category);
      kit = editorKit;
      this.actionId = actionId;
      this.editor = editor;
      try {
        this.enabledElements = new JSONArray(enabledElements);
      } catch (JSONException e) {
        e.printStackTrace();
      }
      Action javaClassAction;
      try {
        javaClassAction = (Action)Class.forName(javaClass).newInstance();
        this.putValue(JAVA_CLASS_KEY, javaClassAction);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    
    /**
     * Gives the delegate the editor window and API wrapper and then forwards the original event.
     */
    @Override
    protected void actionPerformedImpl(ActionEvent evt) {
      try {
        Action javaClassAction = (Action) this.getValue(JAVA_CLASS_KEY);
        if(javaClassAction != null) {
          javaClassAction.putValue("frame", editor.getWindow()); 
          javaClassAction.putValue(API_OBJECT_KEY, editor.getAPIWrapper());
          javaClassAction.actionPerformed(evt);
        } else {
          editor.getLogger().info("'"+JAVA_CLASS_KEY+"' attribute must be specified in the actionmap in order to use this action '"+getId()+"'.");          
        }
      } catch (Exception e) {
        e.printStackTrace();
        editor.getLogger().severe("The argument passed to link is not a JSONArray"+e);
      }
    }

    /**
     * Recomputes the enabled state whenever a watched toolkit property changes.
     */
    private class CustomActionEnabledListener implements PropertyChangeListener {
      @Override
      public void propertyChange(PropertyChangeEvent evt) {
        CustomAction.this.setEnabled(CustomAction.this.getEnabledState());
      }
    }

    /**
     * Recomputes the enabled state on every change to the current comment list, which the
     * annotation rule depends on.
     */
    private class CustomActionListListener implements ListDataListener {
      @Override
      public void contentsChanged(ListDataEvent e) {
        refreshEnabledState();
      }

      @Override
      public void intervalAdded(ListDataEvent e) {
        refreshEnabledState();
      }

      @Override
      public void intervalRemoved(ListDataEvent e) {
        refreshEnabledState();
      }

      private void refreshEnabledState() {
        CustomAction.this.setEnabled(CustomAction.this.getEnabledState());
      }
    }

    protected boolean isElementEnabled(JSONArray elements) {
      return XHTMLEditorKitExt.this.getElementEnabledState(elements, this.kit);
    }

    protected String getBlockPropertyName() {
      return "currentParagraphs";
    }

    protected String getContainerPropertyName() {
      return "currentContainers";
    }

    /**
     * Enabled only when the element list matches by getElementEnabledState and the base action is
     * enabled as well.
     */
    @Override
    public boolean getEnabledState() {
      return isElementEnabled(enabledElements) && super.getEnabledState();
    }

    protected String getInlinePropertyName() {
      return "config";
    }

    protected String getTablePropertyName() {
      return "currentTables";
    }

    /**
     * Registers listeners for the current tables, comment list, containers, inline configuration
     * and paragraphs, the values getElementEnabledState reads, so the enabled state follows the
     * caret.
     */
    @Override
    public void init() {
      super.init();

      tableListener = new CustomActionEnabledListener();
      getTableToolkit().addPropertyChangeListener(getTablePropertyName(), tableListener);

      listListener = new CustomActionListListener();
      getCommentToolkit().getCurrentCommentList().addListDataListener(listListener);

      containerListener = new CustomActionEnabledListener();
      getContainerToolkit().addPropertyChangeListener(getContainerPropertyName(), containerListener);

      inlineListener = new CustomActionEnabledListener();
      getInlineToolkit().addPropertyChangeListener(getInlinePropertyName(), inlineListener);

      selectionListener = new CustomActionEnabledListener();
      getBlockToolkit().addPropertyChangeListener(getBlockPropertyName(), selectionListener);
    }

    @Override
    public void setEnabled(boolean enabled) {
      super.setEnabled(enabled);
    }
  }

  /**
   * Edits the cell containing the caret through a delegate Action. It reads width, height, align
   * and valign, hands them over with empty customColor, headerCell, cellAttributes and
   * allowedAttributes entries, and writes back the attributes the delegate returns.
   */
  private class CustomizeableCellPropertiesAction extends DefaultXMLAction {

    public CustomizeableCellPropertiesAction(String actionId, XHTMLEditorKit editorKit, String title) {
      super(actionId, true, editorKit, title, 39);
    }

    @Override
    protected void actionPerformedImpl(ActionEvent evt) {
      Action javaClassAction = (Action) this.getValue(JAVA_CLASS_KEY);

      // The cell is the nearest td ancestor of the caret dot; a th cell is not found by this
      // lookup.
      Node cellNode = findCellNode(getCaret());
      if(javaClassAction != null && cellNode != null) {

        Hashtable eongData = new Hashtable();

        Hashtable attributes = new Hashtable();

        String value;

        value = null;
        // Null is passed as the third argument and reset before each lookup, and a null result
        // leaves that key out of the table.
        value = DOMToolkit.getAttribute(cellNode, "width", value, true);
        if (value != null) {
          attributes.put("width", value);
        }

        value = null;
        value = DOMToolkit.getAttribute(cellNode, "height", value, true);
        if (value != null) {
          attributes.put("height", value);
        }

        value = null;
        value = DOMToolkit.getAttribute(cellNode, "align", value, true);
        if (value != null) {
          attributes.put("align", value);
        }

        value = null;
        value = DOMToolkit.getAttribute(cellNode, "valign", value, true);
        if (value != null) {
          attributes.put("valign", value);
        }
        eongData.put("attributes", attributes);

        Vector customColor = new Vector();
        eongData.put("customColor", customColor);

        Vector headerCell = new Vector();
        eongData.put("headerCell", headerCell);

        Hashtable cellAttributes = new Hashtable();
        eongData.put("cellAttributes", cellAttributes);

        Hashtable allowedAttributes = new Hashtable();
        eongData.put("allowedAttributes", allowedAttributes);

        javaClassAction.putValue(EONG_DATA_KEY, eongData);

        javaClassAction.putValue("frame", editor.getWindow());
        javaClassAction.putValue(API_OBJECT_KEY, editor.getAPIWrapper());

        // The delegate runs synchronously; its result is read right after actionPerformed returns.
        javaClassAction.actionPerformed(evt);
        
        Hashtable result = (Hashtable)javaClassAction.getValue(EONG_DATA_KEY);
        
        // No change is made when the delegate leaves no data, sets the cancel flag, or returns no
        // attributes table.
        if(result == null)
          return;
        if(javaClassAction.getValue(CANCEL_ACTION) != null && javaClassAction.getValue(CANCEL_ACTION).equals(Boolean.TRUE))
          return;
        if(result.get("attributes") == null)
          return;
        Hashtable resultValues = (Hashtable)result.get("attributes");

        // Only returned keys are written, and each value must be a String; for {"width":"50%"} the
        // cell gets width 50% and its other attributes stay as they were.
        for(Object key : resultValues.keySet()) {
          DOMToolkit.setAttribute(cellNode, (String)key, (String)resultValues.get(key), true);
        }
      } else {
        // Both messages are logged whether the delegate or the cell was missing.
        editor.getLogger().info("'"+JAVA_CLASS_KEY+"' attribute must be specified in the actionmap in order to use this action '"+CELL_PROPERTIES_ACTION+"'.");
        editor.getLogger().info("An object must be selected in order to use this action '"+CELL_PROPERTIES_ACTION+"'.");                  
      }
    }
    
    /**
     * Returns null when there is no caret or no dot, or when no td encloses the dot.
     */
    private Node findCellNode(Caret caret) {
      BoundaryPoint boundary;
      Node node = null;

      if (caret != null && caret.hasDot()) {
        boundary = caret.getDot();
        if (boundary != null) {
          node = DOMToolkit.getAncestorByName(boundary.getContainer(), "td", true);
        }
      }
      return node;
    }
    
  }

  /**
   * Edits the link containing the caret through a delegate Action, passing href, target, accesskey
   * and id and writing back whatever attributes are returned.
   */
  private class CustomizeableHyperlinkPropertiesAction extends DefaultXMLAction {

    public CustomizeableHyperlinkPropertiesAction(String actionId,
                                     XHTMLEditorKit editorKit,
                                     String title) {
      super(actionId,
            true,
            editorKit,
            title,
            39);
    }

    @Override
    protected void actionPerformedImpl(ActionEvent evt) {
      Action javaClassAction = (Action) this.getValue(JAVA_CLASS_KEY);

      // The link is the nearest a ancestor of the caret dot, so the caret only needs to be inside
      // the link text.
      Node link = findLinkNode(getCaret());
      if(javaClassAction != null && link != null) {

        Hashtable eongData = new Hashtable();

        Hashtable hyperlinkAttributes = new Hashtable();

        String value;

        value = null;
        value = DOMToolkit.getAttribute(link, "href", value, true);
        if (value != null) {
          hyperlinkAttributes.put("href", value);
        }

        value = null;
        value = DOMToolkit.getAttribute(link, "target", value, true);
        if (value != null) {
          hyperlinkAttributes.put("target", value);
        }

        value = null;
        value = DOMToolkit.getAttribute(link, "accesskey", value, true);
        if (value != null) {
          hyperlinkAttributes.put("accesskey", value);
        }

        value = null;
        value = DOMToolkit.getAttribute(link, "id", value, true);
        if (value != null) {
          hyperlinkAttributes.put("id", value);
        }
        eongData.put("attributes", hyperlinkAttributes);

        Hashtable allowedAttributes = new Hashtable();
        eongData.put("allowedAttributes", allowedAttributes);

        javaClassAction.putValue(EONG_DATA_KEY, eongData);

        javaClassAction.putValue("frame", editor.getWindow());
        javaClassAction.putValue(API_OBJECT_KEY, editor.getAPIWrapper());

        javaClassAction.actionPerformed(evt);
        
        Hashtable result = (Hashtable)javaClassAction.getValue(EONG_DATA_KEY);
        
        if(result == null)
          return;
        if(javaClassAction.getValue(CANCEL_ACTION) != null && javaClassAction.getValue(CANCEL_ACTION).equals(Boolean.TRUE))
          return;
        if(result.get("attributes") == null)
          return;
        Hashtable resultValues = (Hashtable)result.get("attributes");

        // Returned values replace the link's attributes one by one; attributes missing from the
        // result are left unchanged.
        for(Object key : resultValues.keySet()) {
          DOMToolkit.setAttribute(link, (String)key, (String)resultValues.get(key), true);
        }
      } else {
        editor.getLogger().info("'"+JAVA_CLASS_KEY+"' attribute must be specified in the actionmap in order to use this action '"+LINK_PROPERTIES_ACTION+"'.");
        editor.getLogger().info("An object must be selected in order to use this action '"+LINK_PROPERTIES_ACTION+"'.");                  
      }
    }
    
    private Node findLinkNode(Caret caret) {
      BoundaryPoint boundary;
      Node node = null;

      if (caret != null && caret.hasDot()) {
        boundary = caret.getDot();
        if (boundary != null) {
          node = DOMToolkit.getAncestorByName(boundary.getContainer(), "a", true);
        }
      }
      return node;
    }
    
  }

  /**
   * Edits the selected image through a delegate Action, passing src, alt, height and width and
   * writing back the returned attributes.
   */
  private class CustomizeableImagePropertiesAction extends DefaultXMLAction {
    public CustomizeableImagePropertiesAction(String actionId,
                                     XHTMLEditorKit editorKit, String title) {
      super(actionId,true, editorKit, title, 39);
    }

    @Override
    protected void actionPerformedImpl(ActionEvent evt) {
      Action javaClassAction = (Action) this.getValue(JAVA_CLASS_KEY);

      // Unlike the link, cell and table variants, this needs a selection that is exactly one img
      // node, not just a caret position.
      Node imageNode = findSelectedImageNode(getCaret());
      if(javaClassAction != null && imageNode != null) {

        Hashtable eongData = new Hashtable();

        Hashtable attributes = new Hashtable();

        String value;

        value = null;
        value = DOMToolkit.getAttribute(imageNode, "src", value, true);
        if (value != null) {
          attributes.put("src", value);
        }

        value = null;
        value = DOMToolkit.getAttribute(imageNode, "alt", value, true);
        if (value != null) {
          attributes.put("alt", value);
        }

        value = null;
        value = DOMToolkit.getAttribute(imageNode, "height", value, true);
        if (value != null) {
          attributes.put("height", value);
        }

        value = null;
        value = DOMToolkit.getAttribute(imageNode, "width", value, true);
        if (value != null) {
          attributes.put("width", value);
        }
        eongData.put("attributes", attributes);

        Hashtable allowedAttributes = new Hashtable();
        eongData.put("allowedAttributes", allowedAttributes);

        javaClassAction.putValue(EONG_DATA_KEY, eongData);

        javaClassAction.putValue("frame", editor.getWindow());
        javaClassAction.putValue(API_OBJECT_KEY, editor.getAPIWrapper());

        javaClassAction.actionPerformed(evt);
        
        Hashtable result = (Hashtable)javaClassAction.getValue(EONG_DATA_KEY);
        
        if(result == null)
          return;
        if(javaClassAction.getValue(CANCEL_ACTION) != null && javaClassAction.getValue(CANCEL_ACTION).equals(Boolean.TRUE))
          return;
        if(result.get("attributes") == null)
          return;
        Hashtable resultValues = (Hashtable)result.get("attributes");

        for(Object key : resultValues.keySet()) {
          DOMToolkit.setAttribute(imageNode, (String)key, (String)resultValues.get(key), true);
        }
      } else {
        editor.getLogger().info("'"+JAVA_CLASS_KEY+"' attribute must be specified in the actionmap in order to use this action '"+IMAGE_PROPERTIES_ACTION+"'.");
        editor.getLogger().info("An object must be selected in order to use this action '"+IMAGE_PROPERTIES_ACTION+"'.");                  
      }
    }
    
    /**
     * Returns the single node of the selection when its name is img in any letter case, and null
     * in all other cases.
     */
    private Node findSelectedImageNode(Caret caret) {
      BoundaryContainer selection;
      Node node = null;
      if (caret != null && caret.hasSelection()) {
        selection = caret.getSelection();
        if (selection != null) {
          node = selection.getSingleNodeFragmentNode();
          if (node != null && !node.getNodeName().equalsIgnoreCase("img")) {
            node = null;
          }
        }
      }
      return node;
    }
    
  }

  /**
   * Inserts a link described by a delegate Action; the delegate starts with empty attributes and
   * allowedAttributes tables.
   */
  private class CustomizeableInsertHyperlinkAction
      extends ReferenceModule.InsertHyperlinkAction {

    public CustomizeableInsertHyperlinkAction(String actionId, boolean contentSensitive,
                                   XMLEditorKit editorKit, String title) {
      super(actionId,contentSensitive,editorKit,title);
    }

    @Override
    protected void actionPerformedImpl(ActionEvent evt) {
      try {
        Action javaClassAction = (Action) this.getValue(JAVA_CLASS_KEY);
        if(javaClassAction != null) {

          Hashtable eongData = new Hashtable();
          eongData.put("attributes", new Hashtable());

          Hashtable allowedAttributes = new Hashtable();
          eongData.put("allowedAttributes", allowedAttributes);

          javaClassAction.putValue(EONG_DATA_KEY, eongData);

          javaClassAction.putValue("frame", editor.getWindow());
          javaClassAction.putValue(API_OBJECT_KEY, editor.getAPIWrapper());

          javaClassAction.actionPerformed(evt);

          Hashtable result = (Hashtable)javaClassAction.getValue(EONG_DATA_KEY);

          if(result == null)
            return;
          if(javaClassAction.getValue(CANCEL_ACTION) != null && javaClassAction.getValue(CANCEL_ACTION).equals(Boolean.TRUE))
            return;
          if(result.get("attributes") == null)
            return;
          Hashtable resultValues = (Hashtable)result.get("attributes");
          // The returned attributes table is turned into a JSON object for the inherited
          // insertHyperLink, so its keys are those that method reads.
          JSONObject json = new JSONObject(resultValues);
          insertHyperLink(json);

        } else {
          editor.getLogger().info("'"+JAVA_CLASS_KEY+"' attribute must be specified in the actionmap in order to use this action '"+LINK_ACTION+"'.");          
        }
      } catch (Exception e) {
        // Any exception, including a failing delegate, is caught and logged; nothing is inserted.
        editor.getLogger().severe("The argument passed to link is not a JSONArray");
      }

    }
  }

  /**
   * Inserts an img element built from the attributes a delegate Action returns.
   */
  private class CustomizeableInsertImageAction
      extends InsertionAction {

    public CustomizeableInsertImageAction(String actionId, boolean contentSensitive,
                                   XMLEditorKit editorKit,
                                   String title) {
      super(actionId,
            contentSensitive,
            editorKit,
            title);
    }

    @Override
    protected void actionPerformedImpl(ActionEvent evt) {
      final Action javaClassAction = (Action) this.getValue(JAVA_CLASS_KEY);
      if(javaClassAction != null) {
        Hashtable eongData = new Hashtable();
        eongData.put("attributes", new Hashtable());

        Hashtable allowedAttributes = new Hashtable();
        eongData.put("allowedAttributes", allowedAttributes);

        javaClassAction.putValue(EONG_DATA_KEY, eongData);

        javaClassAction.putValue("frame", editor.getWindow());
        javaClassAction.putValue(API_OBJECT_KEY, editor.getAPIWrapper());

        javaClassAction.actionPerformed(evt);

        Hashtable result = (Hashtable)javaClassAction.getValue(EONG_DATA_KEY);
        
        if(result == null)
          return;
        if(javaClassAction.getValue(CANCEL_ACTION) != null && javaClassAction.getValue(CANCEL_ACTION).equals(Boolean.TRUE))
          return;
        if(result.get("attributes") == null)
          return;
        Hashtable resultValues = (Hashtable)result.get("attributes");

        // The new element is inserted with the undo name "Image Inserted".
        insertNode(createImageElement(resultValues), "Image Inserted");
      } else {
        editor.getLogger().info("'"+JAVA_CLASS_KEY+"' attribute must be specified in the actionmap in order to use this action '"+IMAGE_ACTION+"'.");          
      }
    }

    /**
     * Creates an img element from the attributes, normalizing src on the way; every other
     * attribute is copied as given. Returns null when there is no document.
     */
    protected Node createImageElement(Hashtable<String, String> attributes) {
      Document document = getDocument();
      Element imgElement;
      if (document != null) {
        imgElement = getEditorKit().createElement(document.getDocumentElement(), "img");
        String attValue = "";
        for (String key:attributes.keySet()) {
          if (key.equals("src")){
            attValue = attributes.get(key);
            if (attValue.startsWith("www")){
              attValue = "http://" + attValue;
            }else {
              if (!(attValue.startsWith("http://") || attValue.startsWith("https://") || attValue.startsWith("file:/"))){
                attValue = "file:/" + attValue;
              }
            }
            imgElement.setAttribute(key, cleanImageUrl(attValue));
          }else{
            imgElement.setAttribute(key, attributes.get(key));
          }
        }
      } else {
        imgElement = null;
      }
      return imgElement;
    }

    /**
     * Parses the URL with URLToolkit.getCleanURI and returns its string form when it has a scheme;
     * a parse error or a missing scheme gives null.
     */
    private String cleanImageUrl(String imageUrl) {
      if (imageUrl != null) {
        try {
          URI imageUri = URLToolkit.getCleanURI(imageUrl);
          if ((imageUri != null)
              && StringToolkit.hasContent(imageUri.getScheme())) {
            return imageUri.toString();
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      return null;
    }

  }

  /**
   * Inserts a table built from the tableAttributes a delegate Action returns; the delegate also
   * receives empty cell attribute tables and an empty allowed-attributes list.
   */
  private class CustomizeableInsertTableAction
      extends InsertionAction {

    public CustomizeableInsertTableAction(String actionId,
                                          boolean contentSensitive,
                                          XMLEditorKit editorKit,
                                          String title) {
      super(actionId,
            contentSensitive,
            editorKit,
            title);
    }

    @Override
    protected void actionPerformedImpl(ActionEvent evt) {
      try {
        Action javaClassAction = (Action) this.getValue(JAVA_CLASS_KEY);
        if(javaClassAction != null) {

          Hashtable eongData = new Hashtable();
          eongData.put("tableAttributes", new Hashtable());
          eongData.put("tableAllowedAttributes", Arrays.asList(new Object[0]));
          eongData.put("cellAttributes", new Hashtable());
          eongData.put("cellAllowedAttributes", new Hashtable());

          javaClassAction.putValue(EONG_DATA_KEY, eongData);

          javaClassAction.putValue("frame", editor.getWindow());
          javaClassAction.putValue(API_OBJECT_KEY, editor.getAPIWrapper());

          javaClassAction.actionPerformed(evt);

          Hashtable result = (Hashtable)javaClassAction.getValue(EONG_DATA_KEY);
          
          if(result == null)
            return;
          if(javaClassAction.getValue(CANCEL_ACTION) != null && javaClassAction.getValue(CANCEL_ACTION).equals(Boolean.TRUE))
            return;
          if(result.get("tableAttributes") == null)
            return;
          Hashtable resultValues = (Hashtable)result.get("tableAttributes");
          JSONObject json = new JSONObject(resultValues);
          // Any exception while building or inserting, including non-numeric rows or columns, is
          // caught in this method and logged, and nothing is inserted.
          insertNode(createTableElement(json));
        } else {
          editor.getLogger().info("'"+JAVA_CLASS_KEY+"' attribute must be specified in the actionmap in order to use this action '"+LINK_ACTION+"'.");          
        }
      } catch (Exception e) {
        editor.getLogger().severe("The argument passed to link is not a JSONArray");
      }

    }

    /**
     * Builds the table from JSON settings. rows and columns default to 2; columnWidth, rowHeight,
     * cellVAlign, caption and captionAlign are consumed as settings, and every other key becomes a
     * table attribute. For {"rows":"3","columns":"4","border":"1","caption":"Totals"} the result
     * is a table with border 1, a caption and three rows of four cells.
     */
    private Node createTableElement(JSONObject json)                                              {
      Document document = getDocument();
      Element tableElement;
      if (document != null) {
        String rows = "2",columns = "2",columnWidth = "",rowHeight = "",cellVAlign = "",caption = "",captionAlign = "";
        tableElement = getEditorKit().createElement(document.getDocumentElement(),
                                                 "table");
        try {
          Iterator iterator = json.keys();
          while (iterator.hasNext()) {
            String key = (String) iterator.next();
            if (key.equals("rows")) {
              rows = json.getString(key);
              continue;
            }
            if (key.equals("columns")) {
              columns = json.getString(key);
              continue;
            }
            if (key.equals("columnWidth")) {
              columnWidth = json.getString(key);
              continue;
            }
            if (key.equals("rowHeight")) {
              rowHeight = json.getString(key);
              continue;
            }
            if (key.equals("cellVAlign")) {
              cellVAlign = json.getString(key);
              continue;
            }
            if (key.equals("caption")) {
              caption = json.getString(key);
              continue;
            }
            if (key.equals("captionAlign")) {
              captionAlign = json.getString(key);
              continue;
            }
            // Keys not recognized as settings are copied as attributes on the table element.
            tableElement.setAttribute(key, json.getString(key));

          }

          // The caption is appended before the rows, so it is the table's first child.
          if (caption.length() > 0) {
            Element captionElement = getEditorKit().createElement(document.getDocumentElement(),"caption");
            if (captionAlign.length() > 0) {
              captionElement.setAttribute("align", captionAlign);
            }
            captionElement.setTextContent(caption);
            tableElement.appendChild(captionElement);
          }

          for (int i = 0; i < Integer.parseInt(rows); i++) {
            Element row = getEditorKit().createElement(document.getDocumentElement(),
                                                    "tr");
            tableElement.appendChild(row);
            for (int x = 0; x < Integer.parseInt(columns); x++) {
              Element cell = getEditorKit().createElement(document.getDocumentElement(),"td");
              // Width, height and valign are set on every cell even when empty, which yields empty
              // attribute values.
              cell.setAttribute("width", columnWidth);
              cell.setAttribute("height", rowHeight);
              cell.setAttribute("valign", cellVAlign);
              // Each cell gets a no-break space so it is not empty.
              cell.appendChild(document.createTextNode(StringToolkit.STRING_NBSP));
              row.appendChild(cell);
            }
          }

        } catch (JSONException e) {
          editor.getLogger().severe("The argument passed to InsertHyperLinkAction is not a JSONArray");
        }

      } else {
        tableElement = null;
      }
      return tableElement;
    }
  }

  /**
   * Edits the table containing the caret through a delegate Action, passing width, border, align,
   * cellpadding and cellspacing under tableAttributes and writing back what returns under that
   * same key.
   */
  private class CustomizeableTablePropertiesAction extends DefaultXMLAction {

    public CustomizeableTablePropertiesAction(String actionId,
                                              XHTMLEditorKit editorKit,
                                              String title) {
      super(actionId,
            true,
            editorKit,
            title,
            39);
    }

    @Override
    protected void actionPerformedImpl(ActionEvent evt) {
      Action javaClassAction = (Action) this.getValue(JAVA_CLASS_KEY);

      Node table = findTableNode(getCaret());
      if(javaClassAction != null && table != null) {

        Hashtable eongData = new Hashtable();

        Hashtable tableAttributes = new Hashtable();

        String value;

        value = null;
        value = DOMToolkit.getAttribute(table, "width", value, true);
        if (value != null) {
          tableAttributes.put("width", value);
        }

        value = null;
        value = DOMToolkit.getAttribute(table, "border", value, true);
        if (value != null) {
          tableAttributes.put("border", value);
        }

        value = null;
        value = DOMToolkit.getAttribute(table, "align", value, true);
        if (value != null) {
          tableAttributes.put("align", value);
        }

        value = null;
        value = DOMToolkit.getAttribute(table, "cellpadding", value, true);
        if (value != null) {
          tableAttributes.put("cellpadding", value);
        }

        value = null;
        value = DOMToolkit.getAttribute(table, "cellspacing", value, true);
        if (value != null) {
          tableAttributes.put("cellspacing", value);
        }
        eongData.put("tableAttributes", tableAttributes);

        Vector customColor = new Vector();
        eongData.put("customColor", customColor);

        Hashtable cellAttributes = new Hashtable();
        eongData.put("cellAttributes", cellAttributes);

        Hashtable allowedAttributes = new Hashtable();
        eongData.put("allowedAttributes", allowedAttributes);

        // The delegate also gets empty customColor, cellAttributes, allowedAttributes and
        // section508Info entries to fill if it needs them.
        HashMap section508Info = new HashMap();
        eongData.put("section508Info", section508Info);

        javaClassAction.putValue(EONG_DATA_KEY, eongData);

        javaClassAction.putValue("frame", editor.getWindow());
        javaClassAction.putValue(API_OBJECT_KEY, editor.getAPIWrapper());

        javaClassAction.actionPerformed(evt);

        Hashtable result = (Hashtable)javaClassAction.getValue(EONG_DATA_KEY);
        
        if(result == null)
          return;
        if(javaClassAction.getValue(CANCEL_ACTION) != null && javaClassAction.getValue(CANCEL_ACTION).equals(Boolean.TRUE))
          return;
        if(result.get("tableAttributes") == null)
          return;
        Hashtable resultValues = (Hashtable)result.get("tableAttributes");

        for(Object key : resultValues.keySet()) {
          DOMToolkit.setAttribute(table, (String)key, (String)resultValues.get(key), true);
        }
      } else {
        editor.getLogger().info("'"+JAVA_CLASS_KEY+"' attribute must be specified in the actionmap in order to use this action '"+TABLE_PROPERTIES_ACTION+"'.");
        editor.getLogger().info("An object must be selected in order to use this action '"+TABLE_PROPERTIES_ACTION+"'.");                 
      }
    }
    
    private Node findTableNode(Caret caret) {
      BoundaryPoint boundary;
      Node node = null;

      if (caret != null && caret.hasDot()) {
        boundary = caret.getDot();
        if (boundary != null) {
          node = DOMToolkit.getAncestorByName(boundary.getContainer(), "table", true);
        }
      }
      return node;
    }
    
  }

  /**
   * Import handler that shows the paste special dialog when the paste request asks for it and
   * otherwise falls back to the default import.
   */
  private class PasteSpecialImportHandler
      extends DefaultImportHandler {

    /**
     * Paste property that PasteSpecialAction sets to true to request the dialog.
     */
    public static final String SHOW_DIALOG_PROPERTY =
        "com.dallator.eong.XHTMLEditorKitExt.show-dialog";

    public PasteSpecialImportHandler() {
    }


    @Override
    public ImportResult importData(ImportParam param) {
      // Null parameters or a missing or false property fall through to the default handler.
      if (param != null && SystemToolkit.getBoolean(param.getProperties(),SHOW_DIALOG_PROPERTY, false)) {
        PasteSpecialDialog dialog = new PasteSpecialDialog(editor.getApplet(),
                                                           this,
                                                           param, editor);
        // The user picks an import flavor; cancelling returns null, so nothing is pasted.
        ImportFlavor importFlavor = dialog.showDialog();
        if (importFlavor != null) {
          ImportResult result;
          try {
            // A flavor that fails while transforming yields null, so the paste ends without
            // content.
            result = importFlavor.transformTransferData(param);
          } catch (Exception ex) {
            ex.printStackTrace();
            result = null;
          }
          return result;
        } else {
          return null;
        }
      } else {
        return super.importData(param);
      }
    }
  }

  /**
   * Shows or hides the find/replace panel.
   */
  private class FindAction
      extends DefaultXMLAction {

    /**
     * The panel's look is reset on each call, and the accelerator is bound to the F key.
     */
    public FindAction(String name,
                      boolean contentSensitive,
                      XMLEditorKit kit,
                      String title) {
      super(name, contentSensitive, kit, title, 3);
      setAccelerator(SwingToolkit.getKeyStroke(KeyEvent.VK_F,true,false,false));
    }

    /**
     * Overrides actionPerformed itself, so the panel toggles without going through
     * actionPerformedImpl.
     */
    @Override
    public void actionPerformed(ActionEvent evt) {

      FindPanel fp = getFindPanel();
      Border emptyBorder = new EmptyBorder(3, 8, 3, 8);

      Border border = BorderFactory.createLineBorder(new Color(170, 170, 170));

      // A gray line border with 3 pixels of vertical and 8 of horizontal padding.
      fp.setBorder(new CompoundBorder(border, emptyBorder));
      fp.setReplaceWidth();
      fp.setOpaque(true);
      fp.validate();

      boolean fpVisible = fp.isVisible();
      if (fpVisible == false) {
        // When the panel opens, searching starts at the caret's index and the find text field gets
        // focus; a second invocation just hides it.
        fp.setCurrentPosition(getCaret().getDotIndex());
        fp.setVisible(true);
        editor.getMainPanel().setFocusTarget(fp.getFindTextField(), true);
      }
      else {
        fp.setVisible(false);
      }
    }
  }

  /**
   * Inserts the current date as string.
   */
  private class InsertDateAction
      extends InsertionAction {

    /**
     * Inserts today's date formatted by DateFormat.getDateInstance, which uses the default date
     * style and the JVM's default locale.
     */
    public InsertDateAction(String name,
                            XMLEditorKit kit,
                            String title) {
      super(name, true, kit, title);
      // Bound to the D key through SwingToolkit.getKeyStroke.
      putValue(ACCELERATOR_KEY,
               SwingToolkit.getKeyStroke(KeyEvent.VK_D, true, true, false));
    }

    @Override
    protected void actionPerformedImpl(ActionEvent evt) {
      Date date = new Date(); // this is now
      DateFormat format = DateFormat.getDateInstance();
      insertString(format.format(date), "Date Inserted");
    }
  }

  /**
   * Inserts a br element at the caret with the undo name "Line Break Inserted".
   */
  private class InsertLineBreakAction
      extends InsertionAction {

    public InsertLineBreakAction(String name,
                                 XMLEditorKit kit,
                                 String title) {
      super(name, true, kit, title);
      // Bound to Enter with the modifier flags given to SwingToolkit.getKeyStroke; format updates
      // are switched off for this action.
      putValue(ACCELERATOR_KEY,
               SwingToolkit.getKeyStroke(KeyEvent.VK_ENTER, false, true, false));
      setFormatUpdateEnabled(false);
    }

    @Override
    protected void actionPerformedImpl(ActionEvent evt) {
      insertNode(createLineBreakNode(), "Line Break Inserted");
    }

    /**
     * Creates the br in the context of the document element; returns null when no document is
     * loaded.
     */
    private Node createLineBreakNode() {
      Document document = getDocument();
      Node lineBreak;
      if (document != null) {
        lineBreak = getEditorKit().createElement(document.getDocumentElement(),
                                                 "br");
      } else {
        lineBreak = null;
      }
      return lineBreak;
    }
  }

  /**
   * Inserts a page break: a styled div followed by a new block at the caret.
   */
  private class InsertPageBreakAction
      extends InsertionAction {

    public InsertPageBreakAction(String name,
                                 XMLEditorKit kit,
                                 String title) {
      super(name, true, kit, title);
      putValue(ACCELERATOR_KEY,
               SwingToolkit.getKeyStroke(KeyEvent.VK_ENTER, true, false, false));
    }

    @Override
    protected void actionPerformedImpl(ActionEvent evt) {
      insertNode(createPageBreakFragment(), "Page Break Inserted");
    }

    /**
     * Builds a fragment with the break div, styled by PAGE_BREAK_STYLE, followed by the block that
     * cloneParagraph makes from the caret's current block; inserting the fragment puts both at the
     * caret in that order.
     */
    private Node createPageBreakFragment() {
      Document document = getDocument();
      DocumentFragment fragment;
      if (document != null) {
        XMLEditorKit kit = getEditorKit();
        fragment = kit.createDocumentFragment();
        Element pageBreakElement = kit.createElement(document.getDocumentElement(),
                                                     "div");
        pageBreakElement.setAttribute("style", PAGE_BREAK_STYLE);
        fragment.appendChild(pageBreakElement);
        fragment.appendChild(kit.cloneParagraph(getCaret().getDotBlock(),
                                                null, false, true));
      } else {
        fragment = null;
      }
      return fragment;
    }
  }

  /**
   * Shows a panel for inserting special characters (see com.dallator.eong.dialog.InsertCharacterDialog).
   */
  private class InsertSpecialCharAction
      extends InsertionAction {

    /**
     * Uses the default InsertionAction setup; all the work happens in the dialog.
     */
    public InsertSpecialCharAction(String name,
                                   XMLEditorKit kit,
                                   String title) {
      super(name, true, kit, title);
    }

    @Override
    protected void actionPerformedImpl(ActionEvent evt) {
      // The dialog is built once, owned by the frame around the applet, and reused afterwards.
      if (insertCharacterDialog == null)
        insertCharacterDialog = new InsertCharacterDialog(editor.getMainPanel().
            getFrame(editor.getApplet()), editor);
      insertCharacterDialog.setVisible(true);
    }
  }

  /**
   * Displays the WebDAV link repository and inserts a link, if the repository
   * returns with a URL.
   */
  private class InsertWebdavHyperlinkAction extends ReferenceModule.InsertHyperlinkAction
  {
    /**
     * Repository action name used both to open the chooser and to test whether the repository
     * offers it.
     */
    private static final String GET_WEBDAV_HYPERLINK = "get-webdav-hyperlink";
    
    public InsertWebdavHyperlinkAction(String name,
                                       boolean contentSensitive,
                                       XMLEditorKit kit,
                                       String title) {
      super(name,contentSensitive,kit,title);
    }

    @Override
    protected void actionPerformedImpl(ActionEvent evt) {
      String url =
        editor.getRepositoryManager().chooseFromRepository(GET_WEBDAV_HYPERLINK, false);
      // A null or empty result means the user picked nothing; otherwise the URL becomes the href
      // of a new link.
      if (!StringToolkit.isEmpty(url)) {
        HashMap<String,String> params = new HashMap<String,String>();
        params.put("href",url);
        JSONObject json = new JSONObject(params);
        insertHyperLink(json);
      }   
    }
    
    /**
     * Enabled only while the repository manager offers the hyperlink chooser and the base action
     * is enabled.
     */
    @Override
    public boolean getEnabledState() {
      return editor.getRepositoryManager().isActionAvailable(GET_WEBDAV_HYPERLINK)
                 && super.getEnabledState();
    }
  }
  
  /**
   * Displays the WebDAV repository and inserts an image, if the
   * repository returns with a URL for it.
   */
  private class InsertWebdavImageAction extends DefaultXMLAction {
    private static final String GET_WEBDAV_IMAGE = "get-webdav-image";
    
    public InsertWebdavImageAction(String name,
                                   boolean contentSensitive,
                                   XMLEditorKit kit,String title) {
      super(name,contentSensitive,kit,title,39);
    }

    @Override
    protected void actionPerformedImpl(ActionEvent evt) {
      // The URL is placed into an img markup string and pasted as text/html, so the normal HTML
      // import handles the insertion.
      String url = editor.getRepositoryManager().chooseFromRepository(GET_WEBDAV_IMAGE,true);
      if (!StringToolkit.isEmpty(url)) {
        editor.getXMLComponent().pasteString("<img src=\""+url+"\" />",
            "text/html");
      }      
    }
    
    @Override
    public boolean getEnabledState() {
      return editor.getRepositoryManager().isActionAvailable(GET_WEBDAV_IMAGE)
                 && super.getEnabledState();
    }
  }

  /**
   * Action that calls a JavaScript function and computes its enabled state from a JSON list of
   * element names; instances come from createJavaScriptAction.
   */
  public class JavaScriptAction extends DefaultXMLAction
  {
    private Editor editor;
    private JavaScriptEnabledListener tableListener;
    private JavaScriptListListener listListener;
    private JavaScriptEnabledListener containerListener;
    private JavaScriptEnabledListener inlineListener;
    private JavaScriptEnabledListener blockListener;
    private XMLEditorKit kit;
    private String actionName;
    private String javaScriptName;
    private String functionName;
    /**
     * Element names checked by getElementEnabledState.
     */
    private JSONArray requiredElements;
    /**
     * Set in init when the list contains crossreference, so the action also requires a current
     * cross-reference anchor.
     */
    private BeanProperty crossRefRequirement = null;

    /**
     * Builds the function path from the object and function names: jsObject "myEditor" and
     * function "onSave" give "myEditor.onSave", while an empty object name leaves just "onSave".
     */
    private JavaScriptAction(Editor editor, String actionName, String jsObject, String enabledElements,
        String javaScriptFunction, boolean listAction, XMLEditorKit editorKit, String title, int category) {
      super(actionName, listAction, editorKit, title, category);
      this.editor = editor;
      this.actionName = actionName;
      this.javaScriptName = jsObject;
      this.kit = editorKit;
      this.functionName = javaScriptFunction;
      // create JSON array from enabledElements
      try {
        this.requiredElements = new JSONArray(enabledElements);
      } catch (JSONException e) {
        e.printStackTrace();
      }
      if (!this.javaScriptName.equals("") && !this.javaScriptName.equals(null)) {
        this.javaScriptName += ".";
      }
      this.javaScriptName += javaScriptFunction;
    }

    /**
     * Calls the function without arguments.
     */
    @Override
    protected void actionPerformedImpl(ActionEvent evt) {
      editor.getJavaScriptManager().performJavaScriptCall(javaScriptName, null);
    }

    /**
     * Reverses init: detaches every listener, removes the cross-reference requirement, and drops
     * the references. The action should not be run after this.
     */
    public void close() {
      // remove the listener from the toolkits
      getTableToolkit().removePropertyChangeListener(getTablePropertyName(), tableListener);
      // The same toolkits and property names as in init are used, so each listener is removed from
      // where it was added.
      getCommentToolkit().getCurrentCommentList().removeListDataListener(listListener);
      getContainerToolkit().removePropertyChangeListener(getContainerPropertyName(), containerListener);
      getInlineToolkit().removePropertyChangeListener(getInlinePropertyName(), inlineListener);
      getBlockToolkit().removePropertyChangeListener(getBlockPropertyName(), blockListener);

      for (int i=0; i<requiredElements.length(); i++) {
        try {
          if (requiredElements.get(i).equals("crossreference") && crossRefRequirement != null) {
            removeEnabledStateRequirement(crossRefRequirement);
            crossRefRequirement = null;
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }

      // release the listeners
      tableListener = null;
      // After close the fields are null, so getEnabledState and actionPerformedImpl would fail if
      // called again.
      listListener = null;
      containerListener = null;
      inlineListener = null;
      blockListener = null;
      editor = null;
      requiredElements = null;
      kit = null;
    }

    /**
     * Recomputes the enabled state when a watched toolkit property changes.
     */
    private class JavaScriptEnabledListener implements PropertyChangeListener {
      @Override
      public void propertyChange(PropertyChangeEvent evt) {
        JavaScriptAction.this.setEnabled(JavaScriptAction.this.getEnabledState());
      }
    }

    /**
     * Recomputes the enabled state on each change to the current comment list.
     */
    private class JavaScriptListListener implements ListDataListener {
      @Override
      public void contentsChanged(ListDataEvent e) {
        refreshEnabledState();
      }

      @Override
      public void intervalAdded(ListDataEvent e) {
        refreshEnabledState();
      }

      @Override
      public void intervalRemoved(ListDataEvent e) {
        refreshEnabledState();
      }

      private void refreshEnabledState() {
        JavaScriptAction.this.setEnabled(JavaScriptAction.this.getEnabledState());
      }
    }

    protected boolean isElementEnabled(JSONArray elements) {
      return XHTMLEditorKitExt.this.getElementEnabledState(elements, this.kit);
    }

    protected String getBlockPropertyName() {
      return "currentParagraphs";
    }

    protected String getContainerPropertyName() {
      return "currentContainers";
    }

    @Override
    public boolean getEnabledState() {
      // The compare-documents-dialog action also needs the main panel's version tracking module.
      if (actionName.equals("compare-documents-dialog")) {
        return editor.getMainPanel().getVersioTrackModule() != null && isElementEnabled(requiredElements) && super.getEnabledState();
      } else {
        return isElementEnabled(requiredElements) && super.getEnabledState();
      }
    }

    protected String getInlinePropertyName() {
      return "config";
    }

    protected String getTablePropertyName() {
      return "currentTables";
    }

    /**
     * Registers the same listeners as CustomAction and, for a crossreference entry, adds a
     * requirement bound to the reference toolkit's hasCurrentCrossRefAnchor property.
     */
    @Override
    public void init() {
      super.init();

      tableListener = new JavaScriptEnabledListener();
      getTableToolkit().addPropertyChangeListener(getTablePropertyName(), tableListener);

      listListener = new JavaScriptListListener();
      getCommentToolkit().getCurrentCommentList().addListDataListener(listListener);

      containerListener = new JavaScriptEnabledListener();
      getContainerToolkit().addPropertyChangeListener(getContainerPropertyName(), containerListener);

      inlineListener = new JavaScriptEnabledListener();
      getInlineToolkit().addPropertyChangeListener(getInlinePropertyName(), inlineListener);

      blockListener = new JavaScriptEnabledListener();
      getBlockToolkit().addPropertyChangeListener(getBlockPropertyName(), blockListener);

      for (int i=0; i<requiredElements.length(); i++) {
        try {
          // The null check adds the requirement once, even when crossreference appears several
          // times.
          if (requiredElements.get(i).equals("crossreference") && crossRefRequirement == null) {
            crossRefRequirement = new BeanProperty(getEditorKit().getReferenceToolkit(), "hasCurrentCrossRefAnchor");
            addEnabledStateRequirement(crossRefRequirement);
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }

    @Override
    public void setEnabled(boolean enabled) {
      super.setEnabled(enabled);
    }

  }

  /**
   * Connects the find panel to the character sequence of the document view.
   */
  private class FindPanelSequenceAdapter implements FindPanel.EditableCharSequence {
    /**
     * Each call reads the view character sequence anew, so reads reflect the current content after
     * earlier replacements.
     */
    @Override
    public char charAt(int index) {
      return editor.getXMLComponent().getViewCharSequence().charAt(index);
    }

    /**
     * Ends a replace-all: resets the undo types to 2 and sets the end undo point opened by
     * startMultiReplacement.
     */
    @Override
    public void endMultiReplacement() {
      replacement.setStartUndoType(2);
      replacement.setEndUndoType(2);
      replacement.performEndUndoPoint();
    }

    @Override
    public int length() {
      return editor.getXMLComponent().getViewCharSequence().length();
    }

    /**
     * Replaces one hit during a replace-all; view indexes are turned into a DOM range, and the
     * undo types and name come from startMultiReplacement.
     */
    @Override
    public void replaceMulti(int start, int end, String replaceWith) {
      BoundaryContainer range = editor.getXMLComponent()
          .getViewCharSequence().getBoundaryContainer(start, end);
      replacement.setRange(range);
      replacement.setNodeByString(replaceWith);
      replacement.perform();
    }

    /**
     * A single replace names its undo step after the search and replacement text and uses undo
     * type 2 at both ends.
     */
    @Override
    public void replaceSingle(int start, int end, String searchText, String replaceWith) {
      BoundaryContainer range = editor.getXMLComponent()
          .getViewCharSequence().getBoundaryContainer(start, end);
      replacement.setPresentationName("Replace \"" + searchText + "\" by \"" + replaceWith + "\"");
      replacement.setRange(range);
      replacement.setNodeByString(replaceWith);
      replacement.setStartUndoType(2);
      replacement.setEndUndoType(2);
      replacement.perform();
    }

    /**
     * Selects the hit by turning its view indexes into a DOM range for the caret.
     */
    @Override
    public void select(int start, int end) {
      editor.getXMLComponent().getCaret()
          .select(editor.getXMLComponent().getViewCharSequence()
          .getBoundaryContainer(start, end));
    }

    /**
     * Starts a replace-all: opens an undo point, names it, and sets undo types 0 for the
     * replaceMulti calls that follow. The panel must call this first and endMultiReplacement
     * afterwards.
     */
    @Override
    public void startMultiReplacement(String searchText, String replaceWith) {
      replacement.performStartUndoPoint();
      replacement.setPresentationName("Replace All \"" + searchText + "\" By \"" + replaceWith + "\"");
      replacement.setStartUndoType(0);
      replacement.setEndUndoType(0);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
      return editor.getXMLComponent().getViewCharSequence().subSequence(start, end);
    }
  }

  /**
   * Wraps text spans found by the text searcher in span elements.
   */
  private class SpanStyleFormatter extends FindPanelSequenceAdapter implements SearchableText {
    /**
     * Adds span marking on top of the view text access the find adapter already provides.
     */
    private SpanStyleFormatter() {
      super();
    }

    /**
     * Wraps the view range of a found span in span elements, one per block fragment it touches. A
     * span with index 10 and count 5 covers view indexes 10 to 15. Null arguments raise
     * IllegalArgumentException, and a range that yields no block fragments raises
     * RuntimeException.
     */
    @Override
    public void markSpan(Span span, Map styles) {
      if (span != null && styles != null) {
        int index = span.index;
        int count = span.count;
        NameFormat format = new NameFormat("span", "true");
        InlineFormatting formatting = new InlineFormatting(editor.getXHTMLEditorKitExt());
        formatting.setFormat(format);
        BoundaryContainer range = editor.getXMLComponent()
            .getViewCharSequence().getBoundaryContainer(index, index + count);
        ArrayList fragments = new ArrayList();
        editor.getXHTMLEditorKitExt().collectBlockFragments(range, fragments);
        if (fragments.isEmpty()) {
          throw new RuntimeException("unspecified error");
        }
        // Fragments are formatted from the last to the first, each with the span name format.
        for (int i = fragments.size() - 1; i >= 0; i--) {
          Object fragment = fragments.get(i);
          if (fragment instanceof BlockFragment) {
            formatting.setBlockAndRange((BlockFragment) fragment);
            formatting.setFormat(format);
            formatting.performEditOperation();
          }
        }
        return;
      }
      throw new IllegalArgumentException("argument can't be null");
    }

    /**
     * Joins the String entries of the map into one style attribute value, so {"color":"red"} gives
     * a style format "color:red;". Entries with non-String keys or values are skipped, and an
     * empty or null map gives an empty set.
     */
    private Set createStyleFormats(Map styles) {
      Set formats = new TreeSet();
      if (styles != null && styles.size() > 0) {
        Iterator iterator = styles.keySet().iterator();
        StringBuffer buffer = new StringBuffer();
        while (iterator.hasNext()) {
          Object key = iterator.next();
          Object value = styles.get(key);
          if (key instanceof String) {
            String name = (String) key;
            if (value instanceof String) {
              String text = (String) value;
              buffer.append(name);
              buffer.append(":");
              buffer.append(text);
              buffer.append(";");
            }
          }
        }
        if (buffer.toString().length() > 0) {
          formats.add(new AttributeFormat("style", buffer.toString()));
        }
        return formats;
      }
      return formats;
    }

    /**
     * Returns view information for the text between start and start + length.
     */
    @Override
    public Collection substring2(int start, int length) {
      return editor.getXMLComponent().getViewInfoForText(start, start + length);
    }
  }

  /**
   * Opens the list properties dialog for the list at the caret and refreshes the cached list style
   * rules.
   */
  private class ListPropertiesAction extends DefaultXMLAction {
    /**
     * Document root seen last; the cached rules are rebuilt only when this changes.
     */
    private Node lastDocumentRoot;
    /**
     * List style rules grouped by class name; replaced whenever the document root changes.
     */
    private HashMap listStyleRules;

    public ListPropertiesAction(String name, XHTMLEditorKit kit, String title) {
      super(name, true, kit, title, 39);
    }

    @Override
    protected void actionPerformedImpl(ActionEvent evt) {
      try {
        ListToolkit listToolkit = getListToolkit();
        Node listItem;
        Node list;
        // Finds the list item at the caret and then its list; without either, nothing happens.
        if (null != (listItem = listToolkit.getListItemForCaret(1))
            && null != (list = listToolkit.getListForListItem(listItem))) {
          String nodeName = list.getNodeName();
          ListConfig listConfig = getEditorKit().getListConfig();
          if (listConfig != null) {
            String[] listRootElements = listConfig.getListRootElements();
            boolean isListRoot = false;
            // The list counts as a root list when its node name equals one of the configured list
            // root elements.
            for (int i = 0; i < listRootElements.length; i++) {
              isListRoot = isListRoot || nodeName.equals(listRootElements[i]);
            }
            // The cache is refreshed even when the dialog is not shown.
            updateListStyles(getDocument(), getEditorKit().getDocumentRoot());
            if (isListRoot) {
              new ListPropertiesDialog(getEditorKit(), editor).setVisible(true);
            }
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    /**
     * Collects the style rules with "ol.name" selectors, grouped by the class name.
     */
    private Map collectListStyleRules(CSSStyleSheetImpl styleSheet) {
      // Pattern for the first compound selector: the first run of characters that are not
      // whitespace, '>' or '+'. The second pattern requires a class name free of '=', ':' and '#'.
      Pattern selectorPattern = Pattern.compile("[^\\s>+]+");
      Pattern namePattern = Pattern.compile("[^=:#]+");
      LinkedHashMap rules = new LinkedHashMap();
      CSSRuleList cssRules = styleSheet.getCssRules();
      int length = cssRules.getLength();
      for (int i = 0; i < length; i++) {
        if (cssRules.item(i) instanceof CSSStyleRuleImpl) {
          CSSStyleRuleImpl rule = (CSSStyleRuleImpl) cssRules.item(i);
          SelectorList selectorList = rule.getSelectorList();
          for (int j = 0; j < selectorList.getLength(); j++) {
            // For "ol.roman" the match is the whole selector and the class is "roman". "ol.roman >
            // li" also counts under "roman", while "ol.roman li:before" is dropped because it ends
            // in li:before, and "ol.a:hover" is dropped because its class part contains ':'.
            String selector = selectorList.item(j).toString().trim();
            Matcher matcher;
            String className;
            if (selector.startsWith("ol.") && ((matcher = selectorPattern.matcher(selector)).find()
                && "ol.".length() < matcher.end()
                && (selector.length() == matcher.end() || selector.endsWith("ol") || false == selector.endsWith("li:before"))
                && namePattern.matcher(className = selector.substring("ol.".length(), matcher.end())).matches())) {
              // Rules are grouped under their class name, and class names keep the order in which
              // they first appear.
              Object existing = rules.get(className);
              ArrayList ruleList;
              if (existing == null) {
                rules.put(className, ruleList = new ArrayList());
              } else {
                ruleList = (ArrayList) existing;
              }
              ruleList.add(rule);
            }
          }
        }
      }
      // No matching rule gives null instead of an empty map.
      if (rules.isEmpty()) {
        rules = null;
      }
      return rules;
    }

    /**
     * Rebuilds the rule cache only when the document root differs by identity from the one seen
     * last.
     */
    private void updateListStyles(PSVIDocumentImplExt document, Node documentRoot) {
      CSSStyleSheetListImpl styleSheets = (CSSStyleSheetListImpl) document.getStyleSheets();
      if (this.lastDocumentRoot == null || this.lastDocumentRoot != documentRoot) {
        listStyleRules = new HashMap();
        this.lastDocumentRoot = documentRoot;
        readListStyles(document, styleSheets);
      }
    }

    /**
     * Takes list rules from the first style sheet owned by a style element of this document. The
     * loop stops at that sheet even when it holds no list rules, so later style elements are not
     * examined.
     */
    private void readListStyles(PSVIDocumentImplExt document, CSSStyleSheetListImpl styleSheets) {
      int i = 0;
      while (i < styleSheets.getLength()) {
        CSSStyleSheetImpl styleSheet = (CSSStyleSheetImpl) styleSheets.item(i);
        Node ownerNode = styleSheet.getOwnerNode();
        // only style elements of this document are considered
        if (ownerNode == null || ownerNode.getNodeType() != Node.ELEMENT_NODE || !ownerNode.getNodeName().equals("style")
            || ownerNode.getOwnerDocument() != document) {
          i++;
          continue;
        }
        // A sheet without list rules leaves the freshly emptied cache in place.
        Map rules = collectListStyleRules(styleSheet);
        if (null != rules) {
          listStyleRules = new HashMap(rules);
        }
        break;
      }
    }
  }

  /**
   * Opens a document chosen in a file dialog and stores its directory in the user preferences.
   */
  private class LoadDocumentDialogJS extends DefaultXMLAction {
    private String fileFilterName;
    private Editor editor;
    private String lastLocation;

    public LoadDocumentDialogJS(Editor editor, String name,
        boolean contentSensitive, XMLEditorKit kit, String title) {
      super(name, contentSensitive, kit, title, 3);
      this.editor = editor;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
      // The chooser is set up once with the document filter, the editor's location and, when
      // stored, the last directory from the openfiledialog preference.
      if (loadDocumentFileChooser == null) {
        loadDocumentFileChooser = new JFileChooser();
        loadDocumentFileChooser.setDialogTitle(editor
            .getLocaleCodeFromString("L_OPEN_DIALOG"));
        loadDocumentFileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
        loadDocumentFileChooser
            .setFileSelectionMode(JFileChooser.FILES_ONLY);

        FileFilters fileFilters = new FileFilters(editor);

        loadDocumentFileChooser.setFileFilter(fileFilters.getDocumentFilter());

        loadDocumentFileChooser.setLocation(editor.getLocation());

        if (editor.getUserPreferences() != null && editor.getUserPreferences().has("openfiledialog")) {

          try {
            // An unreadable preference value is ignored and the chooser keeps its default
            // directory.
            loadDocumentFileChooser.setCurrentDirectory(new File(new URI(editor.getUserPreferences().getString("openfiledialog"))));
          } catch (Exception e) {

          }
        }
      }

      // Cancelling or closing the dialog ends the action without opening anything.
      if (loadDocumentFileChooser.showOpenDialog(editor.getMainPanel()) != JFileChooser.APPROVE_OPTION) {
        return;
      }
      final File file = loadDocumentFileChooser.getSelectedFile();
      if (loadDocumentFileChooser.getSelectedFile() != null) {
        try {
          editor.getDocumentManager().openLocation(file.toURI().toURL().toString());

          // The stored value is a JSON object whose openfiledialog key holds the parent directory
          // URI, which the next dialog opens in.
          editor.setUserPreferences("{\"" + "openfiledialog" + "\":\""
              + file.getParentFile().toURI().toString() + "\"}");

        } catch (MalformedURLException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Asks for confirmation and then replaces the document with a new one.
   */
  private class NewDocumentAction
      extends DefaultXMLAction {

    public NewDocumentAction(String name,
                             boolean contentSensitive,
                             XMLEditorKit kit, String title) {
      super(name, contentSensitive, kit, title, 2);
    }

    @Override
    public void actionPerformed(ActionEvent evt) {

      // Localized Yes and No buttons, with No as the default.
      Object[] options = {editor.getLocaleCodeFromString("L_YES_BUTTON"), editor.getLocaleCodeFromString("L_NO_BUTTON")};

      int resultCode = JOptionPane.showOptionDialog(editor.getMainPanel(),
          editor.getLocaleCodeFromString("L_NEW_DOCUMENT_DIALOG_PROMPT_TEXT"),
          "Document Editor",
          JOptionPane.YES_NO_OPTION,
          JOptionPane.WARNING_MESSAGE,
          null, //do not use a custom Icon
          options,  //the titles of buttons
          options[1]); //default button title

      // Only Yes creates the new document; No or closing the dialog leaves the current one.
      switch (resultCode) {
        case JOptionPane.YES_OPTION: {
          editor.getDocumentManager().newDocument();
        }
        break;
      }

    }
  }

  /**
   * Lets the user pick a file and either passes its URL to a JavaScript callback or opens it as a
   * document.
   */
  private class OpenFileDialogJS extends DefaultXMLAction {
    private String fileFilterKind;
    private Editor editor;
    private String defaultPath;

    public OpenFileDialogJS(Editor editor, String name,
        boolean contentSensitive, XMLEditorKit kit, String title) {
      super(name, contentSensitive, kit, title, 3);
      this.editor = editor;
    }

    /**
     * The command is a JSON array [callback, fileType]; fileType image, document or object selects
     * the file filter.
     */
    @Override
    public void actionPerformed(ActionEvent evt) {
      String command = evt.getActionCommand();
      JSONArray jsonArray = null;
      String fileType = "";
      String callbackFunctionName = "";
      if (command != null && !command.equals("")) {
        try {
          jsonArray = new JSONArray(command);
          callbackFunctionName = jsonArray.getString(0);
          if (jsonArray.length() > 1) {
            fileType = jsonArray.getString(1);
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
      // The chooser and its filter are set up once, so the file type of the first call stays in
      // effect for later calls.
      if (openFileChooser == null) {
        openFileChooser = new JFileChooser();
        openFileChooser.setDialogTitle(editor
            .getLocaleCodeFromString("L_OPEN_DIALOG"));
        openFileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
        openFileChooser
            .setFileSelectionMode(JFileChooser.FILES_ONLY);

        FileFilters fileFilters = new FileFilters(editor);

        if (fileType.equals("image")) {
          openFileChooser.setFileFilter(fileFilters.getImageFilter());
        }
        if (fileType.equals("document")) {
          openFileChooser.setFileFilter(fileFilters.getDocumentFilter());
        }
        if (fileType.equals("object")) {
          openFileChooser.setFileFilter(fileFilters.getMediaFilter());
        }

        openFileChooser.setLocation(editor.getLocation());

        // The last directory is taken from the openfiledialog preference; a bad value is ignored.
        if (editor.getUserPreferences() != null && editor.getUserPreferences().has("openfiledialog")) {

          try {
            openFileChooser.setCurrentDirectory(new File(new URI(editor.getUserPreferences().getString("openfiledialog"))));
          } catch (Exception e) {

          }
        }

      }

      if (openFileChooser.showOpenDialog(editor.getMainPanel()) != JFileChooser.APPROVE_OPTION) {
        return;
      }
      final File file = openFileChooser.getSelectedFile();
      if (openFileChooser.getSelectedFile() != null) {
        // Only the literal callback "null" opens the file as a document; any other value,
        // including the empty default, goes to the JavaScript path.
        if (callbackFunctionName != null && !callbackFunctionName.equals("null")) {
          JSONArray jsonArrayReturn = new JSONArray();
          jsonArrayReturn.put(callbackFunctionName);
          try {
            jsonArrayReturn.put(file.toURI().toURL().toString());
            editor.setUserPreferences("{\"" + "openfiledialog" + "\":\""
                + file.getParentFile().toURI().toString() + "\"}");

          } catch (MalformedURLException e) {
            e.printStackTrace();
          }
          // Calls updateFileChooserInput on the editor's JavaScript object with [callback,
          // fileURL], so the page decides what to do with the file.
          editor.getJavaScriptManager().performJavaScriptCall(editor.getJSObjectName() + ".updateFileChooserInput", jsonArrayReturn);
        } else {
          try {
            // Opening the file directly also stores its parent directory for the next dialog.
            editor.getDocumentManager().openLocation(file.toURI().toURL().toString());

            editor.setUserPreferences("{\"" + "openfiledialog" + "\":\""
              + file.getParentFile().toURI().toString() + "\"}");
          } catch (MalformedURLException e) {
            e.printStackTrace();
          }
        }
      }
    }
  }

  /**
   * Starts a paste that asks PasteSpecialImportHandler to show its dialog.
   */
  private class PasteSpecialAction
      extends DefaultXMLAction {

    public PasteSpecialAction(String actionName,
                              XMLEditorKit kit,
                              String title) {
      super(actionName,
            true,
            kit,
            title,
            39);
      // Bound to the V key with the modifier flags given to SwingToolkit.getKeyStroke.
      setAccelerator(SwingToolkit.getKeyStroke(KeyEvent.VK_V,
                                               true,
                                               true,
                                               false));
    }

    @Override
    protected void actionPerformedImpl(ActionEvent evt) {
      try {
        if (isEnabled()) {
          EditorComponent component = getComponent();
          if (component != null) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            // Putting SHOW_DIALOG_PROPERTY true into the paste parameters is what makes
            // PasteSpecialImportHandler open the dialog instead of pasting directly.
            params.put(PasteSpecialImportHandler.SHOW_DIALOG_PROPERTY,
                       new Boolean(true));
            component.paste(params);
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Saves the document under a file name chosen in a save dialog.
   */
  private class SaveDocumentAsDialogJS extends DefaultXMLAction {
    private Editor editor;

    private SaveDocumentAsDialogJS(Editor editor, String name, boolean contentSensitive, XMLEditorKit xmlEditorKit, String title) {
      super(name, contentSensitive, xmlEditorKit, title, 3);
      this.editor = editor;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
      File file = chooseSaveFile(null);
      if (file != null) {
        try {
          // When image conversion is enabled, file images are turned into data URIs before saving,
          // so the saved file contains them inline.
          if(XHTMLEditorKitExt.this.getAction(CONVERT_IMAGE_TO_DATA_URI_ACTION).isEnabled())
            XHTMLEditorKitExt.this.invokeAction(CONVERT_IMAGE_TO_DATA_URI_ACTION);
          editor.getDocumentManager().saveFile(file);
        }
        catch (Exception ex) {
          // Any failure while converting or saving is shown in an error dialog.
          editor.getMainPanel().showErrorDialog(ex, "Could not load document!");
        }
      }
    }

    /**
     * Shows the save dialog and returns the chosen file, storing its parent directory under the
     * savedocumentasdialog preference. The chooser is built once with an accept-all filter plus a
     * markup filter for xml, xhtml, html and htm.
     */
    private File chooseSaveFile(URL defaultFilePath)
    {
      if (saveFileChooser == null) {
        saveFileChooser = new JFileChooser();
        saveFileChooser.setDialogTitle(editor.getLocaleCodeFromString("L_SAVE_DOCUMENT_AS_DIALOG"));
        saveFileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
        saveFileChooser.setAcceptAllFileFilterUsed(true);
        saveFileChooser.setFileFilter(new FileNameExtensionFilter(new String[]{"xml", "xhtml", "html", "htm"}, "Markup Files (*.xml;*.xhtml;*html;*.htm)"));

        if (editor.getUserPreferences() != null && editor.getUserPreferences().has("savedocumentasdialog")) {
          try {
            saveFileChooser.setCurrentDirectory(new File(new URI(editor.getUserPreferences().getString("savedocumentasdialog"))));
          } catch (Exception e2) {
          }
        }
      }
      // Only an approved dialog returns a file; a cancelled dialog returns null.
      if (saveFileChooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) {
        return null;
      }
      File file = saveFileChooser.getSelectedFile();


      // The parent directory of the chosen file is stored as a JSON preference for the next save
      // dialog.
      if (file != null)
      {
        editor.setUserPreferences("{\"" + "savedocumentasdialog" + "\":\""
          + file.getParentFile().toURI().toString() + "\"}");
      }
      return file;
    }
  }

  /**
   * Sets the source view font to the size in its command key and marks itself as the selected
   * size.
   */
  private class SetSourceViewFontSizeAction extends DefaultXMLAction {
    public SetSourceViewFontSizeAction(String name, boolean contentSensitive, XHTMLEditorKit kit, String title, String size) {
      super(name, contentSensitive, kit, title, 0);
      // The command key is the size string that actionPerformedImpl parses, for example "12".
      setActionCommandKey(size);
    }

    @Override
    protected void actionPerformedImpl(ActionEvent evt) {
      // Clears the selected state of the sixteen fixed-size actions before selecting this one, so
      // one size at a time shows as selected.
      XHTMLEditorKitExt.this.getAction(SOURCE_VIEW_FONT_SIZE_8_ACTION).setSelectedState(false);
      XHTMLEditorKitExt.this.getAction(SOURCE_VIEW_FONT_SIZE_9_ACTION).setSelectedState(false);
      XHTMLEditorKitExt.this.getAction(SOURCE_VIEW_FONT_SIZE_10_ACTION).setSelectedState(false);
      XHTMLEditorKitExt.this.getAction(SOURCE_VIEW_FONT_SIZE_11_ACTION).setSelectedState(false);
      XHTMLEditorKitExt.this.getAction(SOURCE_VIEW_FONT_SIZE_12_ACTION).setSelectedState(false);
      XHTMLEditorKitExt.this.getAction(SOURCE_VIEW_FONT_SIZE_14_ACTION).setSelectedState(false);
      XHTMLEditorKitExt.this.getAction(SOURCE_VIEW_FONT_SIZE_16_ACTION).setSelectedState(false);
      XHTMLEditorKitExt.this.getAction(SOURCE_VIEW_FONT_SIZE_18_ACTION).setSelectedState(false);
      XHTMLEditorKitExt.this.getAction(SOURCE_VIEW_FONT_SIZE_20_ACTION).setSelectedState(false);
      XHTMLEditorKitExt.this.getAction(SOURCE_VIEW_FONT_SIZE_22_ACTION).setSelectedState(false);
      XHTMLEditorKitExt.this.getAction(SOURCE_VIEW_FONT_SIZE_24_ACTION).setSelectedState(false);
      XHTMLEditorKitExt.this.getAction(SOURCE_VIEW_FONT_SIZE_26_ACTION).setSelectedState(false);
      XHTMLEditorKitExt.this.getAction(SOURCE_VIEW_FONT_SIZE_28_ACTION).setSelectedState(false);
      XHTMLEditorKitExt.this.getAction(SOURCE_VIEW_FONT_SIZE_36_ACTION).setSelectedState(false);
      XHTMLEditorKitExt.this.getAction(SOURCE_VIEW_FONT_SIZE_48_ACTION).setSelectedState(false);
      XHTMLEditorKitExt.this.getAction(SOURCE_VIEW_FONT_SIZE_72_ACTION).setSelectedState(false);
      XHTMLEditorKitExt.this.getAction(getId()).setSelectedState(true);
      Font font = editor.getMainPanel().getSourceView().getFont();
      String size = evt.getActionCommand();
      // The general size action's string state is set to the same size.
      XHTMLEditorKitExt.this.getAction(SOURCE_VIEW_FONT_SIZE_ACTION).setStringState(size);
      // Keeps the family, sets the style to plain, and parses the command: "14" gives a 14-point
      // plain font.
      editor.getMainPanel().getSourceView()
          .setFont(new Font(font.getFamily(), Font.PLAIN, Integer.parseInt(size)));
    }
  }

  /**
   * Sets the source view font family from the action command and keeps the current size.
   */
  private class SourceViewFontFamilyAction extends DefaultXMLAction {
    public SourceViewFontFamilyAction(Editor editor, String name, boolean contentSensitive, XMLEditorKit kit, String title, int category) {
      super(name, contentSensitive, kit, title, category);
    }

    @Override
    protected void actionPerformedImpl(ActionEvent evt) {
      // The string state holds the family name, so a bound control can show it.
      setStringState(evt.getActionCommand());
      Font font = editor.getMainPanel().getSourceView().getFont();
      String family = evt.getActionCommand();
      // The style is reset to plain; only the size of the current font is kept.
      editor.getMainPanel().getSourceView().setFont(new Font(family, Font.PLAIN, font.getSize()));
    }
  }

  /**
   * Sets the source view font size from the action command; a non-numeric command throws
   * NumberFormatException.
   */
  private class SourceViewFontSizeAction extends DefaultXMLAction {
    public SourceViewFontSizeAction(String name, boolean contentSensitive, XHTMLEditorKit kit, String title) {
      super(name, contentSensitive, kit, title, 0);
    }

    @Override
    protected void actionPerformedImpl(ActionEvent evt) {
      Font font = editor.getMainPanel().getSourceView().getFont();
      String size = evt.getActionCommand();
      editor.getMainPanel().getSourceView()
          .setFont(new Font(font.getFamily(), Font.PLAIN, Integer.parseInt(size)));
    }
  }

  /**
   * Opens the spell checker dialog.
   *
   * @see SpellCheckerDialog
   */
  private class SpellCheckerDialogAction
      extends DefaultXMLAction {

    /**
     * Cached per action; cleared in releaseDocument.
     */
    private SpellCheckerDialog spellCheckerDialog = null;

    public SpellCheckerDialogAction(String name,
                                    String title) {
      super(name, true, XHTMLEditorKitExt.this, title,
            39);
    }

    @Override
    protected void actionPerformedImpl(ActionEvent evt) {
      try {
        // The dialog is built on first use and then reused until the document is released.
        if (spellCheckerDialog == null)
          spellCheckerDialog = new SpellCheckerDialog(editor,XHTMLEditorKitExt.this);
        spellCheckerDialog.setVisible(true);

      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }

    /**
     * The action is enabled only if a spell check engine is available.
     */
    @Override
    public void setEnabled(boolean contentSensitiveAction) {

      // An enable request only goes through when a spell check engine exists; in the other cases
      // the action is disabled.
      if (contentSensitiveAction && hasSpellCheckEngine()) {
        super.setEnabled(contentSensitiveAction);
      }
      else
        super.setEnabled(false);
    }

    /**
     * False when no component is attached or the component has no spell check engine.
     */
    private boolean hasSpellCheckEngine() {
      EditorComponent component = getComponent();
      if (component != null)
        return (component.getSpellCheckEngine() != null);
      else
        return false;
    }

    @Override
    protected void releaseDocument() {
      super.releaseDocument();
      // Clearing the dialog makes the next invocation build a new one for the next document.
      spellCheckerDialog = null;
    }
  }

  /**
   * Shows the thesaurus dialog for the selected text or the word at the caret.
   *
   * @see ThesaurusDialog
   */
  private class ThesaurusDialogAction
      extends DefaultXMLAction {

    public ThesaurusDialogAction(String name,
                                 String title) {
      super(name, true, XHTMLEditorKitExt.this, title,
            39);
    }

    @Override
    protected void actionPerformedImpl(ActionEvent evt) {
      ViewCharSequence content = editor.getXMLComponent().getViewCharSequence();
      // The caret is read from the thesaurus's editor kit, while the text comes from the main XML
      // component's view.
      Thesaurus thesaurus = editor.getXMLComponent().getThesaurus();
      Caret caret = thesaurus.getEditorKit().getCaret();
      String selectedText = null;
      // A selection supplies its text between the first view indexes of its two boundary points,
      // with whitespace cleaned up.
      if (caret != null && caret.hasSelection())
      {
        final BoundaryContainer selection = caret.getSelection();
        if (selection != null)
        {
          final BoundaryPoint start = selection.getStartBoundaryPoint();
          final BoundaryPoint end = selection.getEndBoundaryPoint();
          final int startIndex = content.getFirstIndexForBoundaryPoint(start);
          final int endIndex = content.getFirstIndexForBoundaryPoint(end);
          selectedText = StringToolkit.cleanWhitespaces(content.subSequence(startIndex, endIndex).toString(), true);
        }
      }
      else
      {
        // Without a selection the word start index is taken from the thesaurus view and the word
        // around that index is looked up in the main view's text.
        final int thesCaretIndex = ((AbstractViewCharSequence) thesaurus.getViewCharSequence()).getTools().getWordStartIndex(editor.getXMLComponent().getCaret().getDot());
        final Span span = StringToolkit.getCurrentWord(content, thesCaretIndex, BreakIteratorFactory.getWordInstance());
        if (span != null)
        {
          selectedText = content.subSequence(span.index, span.getEnd()).toString();
        }
      }

      try {
        // The text is passed only when the dialog is first created; later calls show the existing
        // dialog until releaseDocument clears it.
        if (thesaurusDialog == null)
          thesaurusDialog = new ThesaurusDialog(editor, (Frame)editor.getWindow(), selectedText);
        thesaurusDialog.setVisible(true);

      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }

    @Override
    protected void releaseDocument() {
      super.releaseDocument();
      thesaurusDialog = null;
    }
  }

  /**
   * Clear formatting with a rule list that names the attributes and elements to remove.
   */
  public static class ClearFormattingActionExt extends ClearFormattingAction {
    public ClearFormattingActionExt(String name, boolean contentSensitive,
                                 XMLEditorKit kit, String title) {
      super(name, contentSensitive, kit, title);
    }

    @Override
    protected FormatRuleList createFormatRuleList() {
      FormatRuleList list = new FormatRuleList();
      // Default mode 2 is passed to the rule list as it stands.
      list.setDefaultMode(2);
      // The style attribute is matched by a general rule, not one limited to a single kind of
      // element.
      list.addRule(FormatRule.forAttribute("style"));
      // These inline formatting elements are matched by name: b, i, u, s, strike, sup and sub.
      list.addInlineRule(FormatRule.forName("b"));
      list.addInlineRule(FormatRule.forName("i"));
      list.addInlineRule(FormatRule.forName("u"));
      list.addInlineRule(FormatRule.forName("s"));
      list.addInlineRule(FormatRule.forName("strike"));
      list.addInlineRule(FormatRule.forName("sup"));
      list.addInlineRule(FormatRule.forName("sub"));
      // Paragraph alignment, list numbering and list item type attributes are matched here.
      list.addParagraphRule(FormatRule.forAttribute("align"));
      list.addListRule(FormatRule.forAttribute("start"));
      list.addListRule(FormatRule.forAttribute("type"));
      list.addListItemRule(FormatRule.forAttribute("value"));
      list.addListItemRule(FormatRule.forAttribute("type"));
      // Table, row and cell layout attributes such as align, border, width, padding, spacing,
      // colors and vertical alignment.
      list.addTableRule(FormatRule.forAttribute("align"));
      list.addTableRule(FormatRule.forAttribute("border"));
      list.addTableRule(FormatRule.forAttribute("width"));
      list.addTableRule(FormatRule.forAttribute("cellpadding"));
      list.addTableRule(FormatRule.forAttribute("cellspacing"));
      list.addTableRule(FormatRule.forAttribute("bgcolor"));
      list.addTableRule(FormatRule.forAttribute("valign"));
      list.addTableRowRule(FormatRule.forAttribute("align"));
      list.addTableRowRule(FormatRule.forAttribute("valign"));
      list.addTableRowRule(FormatRule.forAttribute("bgcolor"));
      list.addTableCellRule(FormatRule.forAttribute("bgcolor"));
      list.addTableCellRule(FormatRule.forAttribute("width"));
      list.addTableCellRule(FormatRule.forAttribute("height"));
      list.addTableCellRule(FormatRule.forAttribute("align"));
      list.addTableCellRule(FormatRule.forAttribute("valign"));
      // Width and size on empty blocks, and width and height on inline elements.
      list.addEmptyBlockRule(FormatRule.forAttribute("width"));
      list.addEmptyBlockRule(FormatRule.forAttribute("size"));
      list.addInlineElementRule(FormatRule.forAttribute("width"));
      list.addInlineElementRule(FormatRule.forAttribute("height"));
      return list;
    }
  }

  /**
   * Block alignment action bound to the shared alignFormat2, so it reads and changes the same
   * format the align variants use.
   */
  public class AlignAction extends FormattingAction
  {
    /**
     * Creates an instance of this action to align text blocks.
     *
     * @param name the action name.
     * @param kit the XHTMLEditorKit.
     * @param title the action title.
     */
    public AlignAction(String name, XHTMLEditorKit kit, String title) {
      // Applies to the kit's block-level elements through a GenericFormatting edit.
      super(name,true,kit,title, XHTMLEditorKitExt.this.alignFormat2,null,false, new GenericFormatting(),kit.getBlockLevelElements());
    }
  }

  public class ToggleShowSemanticElementsAction extends BooleanPropertyAction
  {
    public ToggleShowSemanticElementsAction(String actionName,
                                            XMLEditorKit kit,
                                            String title) {
      // Bound to the boolean property showSemanticElements in category 3.
      super(actionName, true, kit, title,
            3, "showSemanticElements",
            false);
    }
  }

  /**
   * Sets one text-align value on the current blocks; five instances are registered, one per
   * alignment.
   */
  public class SetAlignAction extends FormattingAction {
    /**
     * Creates an instance of this action, which sets the given alignment
     * on the current blocks.
     *
     * @param name the name of the action.
     * @param kit the XHTMLEditorKit to handle.
     * @param title the action title.
     * @param align the align value of this action.
     */
    public SetAlignAction(String name,
                          boolean contentSensitive,
                          XHTMLEditorKit kit,
                          String title,
                          String align) {
      // The target format comes from ALIGN_DESCRIPTOR for the given value, and the shared
      // alignFormat2 is the format being changed.
      super(name, true, kit, title, XHTMLEditorKitExt.this.alignFormat2,
            XHTMLEditorKitExt.ALIGN_DESCRIPTOR.getFormat(align), true,
            new GenericFormatting(),kit.getBlockLevelElements());
      // The command key is the alignment value, for example "center".
      setActionCommandKey(align);
    }
  }

  /**
   * Keeps the auto-correct triggers tied to the current component: it tears them down for the old
   * one and creates them for the new one, in that order, so a swap replaces both.
   */
  final class ComponentChangeListener
      implements PropertyChangeListener {

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
      EditorComponent oldComponent = (EditorComponent) evt.getOldValue();
      EditorComponent newComponent = (EditorComponent) evt.getNewValue();
      // Detaching disables the auto-correct triggers and the key-typed trigger and drops both.
      if (oldComponent != null) {
        if (autoCorrectManager != null) {
          autoCorrectManager.disableAll();
          autoCorrectManager = null;
        }
        if (characterFinishedTrigger != null) {
          characterFinishedTrigger.setEnabled(false);
          characterFinishedTrigger = null;
        }
      }
      // Attaching creates each trigger when absent, enables the key-typed trigger and installs the
      // auto-correct triggers on this kit.
      if (newComponent != null) {
        if (characterFinishedTrigger == null) {
          characterFinishedTrigger = new KeyTypedTrigger(XHTMLEditorKitExt.this);
          characterFinishedTrigger.setEnabled(true);
        }
        if (autoCorrectManager == null) {
          autoCorrectManager = new AutoCorrectTriggers();
          autoCorrectManager.install(XHTMLEditorKitExt.this);
        }
      }
    }
  }

  /**
   * Creates a CustomAction whose title is its id, in category 39 and not as a list action; the
   * delegate class is loaded by name in the CustomAction constructor.
   */
  public CustomAction createCustomJavaAction(String actionId, String javaClass, String enabledElements) {
    editor.getLogger().finer("Creating action " + actionId + " using custom class " + javaClass);
    return new CustomAction(editor, actionId, enabledElements, false, this, actionId, 39, javaClass);
  }

  /**
   * Supplies the handler that can show the paste special dialog.
   */
  @Override
  protected ImportHandler createImportHandler() {
    return new PasteSpecialImportHandler();
  }

  /**
   * Creates the kit's own HTML, image, plain text and file list flavors and keeps references to
   * them for the paste filters. Names are compared ignoring case, and other names go to the
   * superclass.
   */
  @Override
  protected ImportFlavor createImportFlavor(String flavorName) {
    if (flavorName.equalsIgnoreCase("com.dallator.edf.xhtml.HTMLImportFlavor")) {
      htmlImportFlavorExt = new HtmlImportFlavor("com.dallator.edf.xhtml.HTMLImportFlavor", "HTML");
      return htmlImportFlavorExt;
    }
    if (flavorName.equalsIgnoreCase("com.dallator.edf.xhtml.ImageImportFlavor")) {
      imageImportFlavor = new ImageImportFlavor("com.dallator.edf.xhtml.ImageImportFlavor");
      return imageImportFlavor;
    }
    if (flavorName.equalsIgnoreCase("com.dallator.edf.xhtml.PlainTextImportFlavor")) {
      plainTextImportFlavor = new PlainTextImportFlavor("com.dallator.edf.xhtml.PlainTextImportFlavor", "Plain Text");
      return plainTextImportFlavor;
    }
    if (flavorName.equalsIgnoreCase("com.dallator.edf.xhtml.FileListImportFlavor")) {
      fileListImportFlavor = new FileListImportFlavor("com.dallator.edf.xhtml.FileListImportFlavor");
      return fileListImportFlavor;
    }
    return super.createImportFlavor(flavorName);
  }

  /**
   * Builds a JavaScriptAction for a configured action. The action must exist in the action
   * configuration, because its title string is read from that definition without a null check.
   */
  public JavaScriptAction createJavaScriptAction(String actionName, String jsObject, String enabledElements, String javaScriptFunction) {
    editor.getLogger().finer("Creating action " + actionName + " at location " + jsObject + ", enabled in " + enabledElements);
    JSONObject actionDefinition = editor.getEditorConfiguration().getActionConfig().optJSONObject(actionName);
    // The definition's title is a locale key, translated through the editor's locale strings.
    String title = editor.getLocaleCodeFromString(actionDefinition.optString("title"));
    return new JavaScriptAction(editor, actionName, jsObject, enabledElements, javaScriptFunction, false, this, title, 39);
  }

  /**
   * Reports caret moves to the ONCARETUPDATE JavaScript handler.
   */
  private class CaretUpdateListener implements CaretListener
  {
    @Override
    public void caretUpdate(CaretEvent e)
    {
      // Only a caret position in JSON array form is reported; any other string is ignored.
      String caretPosition = editor.getAPIWrapper().getCaretPosition();
      if(caretPosition != null) {
        if(caretPosition.startsWith("[")) {
          try {
            JSONArray caretInfoArray = new JSONArray(caretPosition);
            if(caretInfoArray.length() > 0) {
              // Arguments are the handler name, the first array entry, and the second entry or
              // null: ["A","B"] gives [handler, "A", "B"] and ["A",""] gives [handler, "A", null].
              Object[] arguments = new Object[3];
              arguments[0] = editor.getEditorConfiguration().getProperty("ONCARETUPDATE");
              arguments[1] = caretInfoArray.optString(0);
              if(!caretInfoArray.optString(1).equals(""))
                arguments[2] = caretInfoArray.getString(1);

              // The call goes through callEventHandler on the editor's JavaScript object, which
              // receives the handler name as its first argument.
              editor.getJavaScriptManager().call(editor.getJSObjectName()+".callEventHandler", arguments);
            }

          } catch (JSONException e1) {
            e1.printStackTrace();
          }

        }
      }
    }
  }

  }
