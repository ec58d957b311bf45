/*
 * Adds language tagging to an XHTML editor: whole-document language, language on inline spans and
 * language on the current block. registerActions puts a document-language action and a generic
 * language action on the editor kit, then initFormats builds three parallel arrays of values,
 * localized labels and action names. From the shared values it derives an inline span format and a
 * block format, and registers one SetLanguageAction per value plus two "live" actions.
 * getBlockLanguage and getInlineLanguage read the current value text of those two formats, so
 * registerActions must run before either is called.
 */
package com.dallator.eong.modules;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.action.DefaultXMLAction;
import com.dallator.edf.format.AttributeFormat;
import com.dallator.edf.format.AttributeFormatDescriptor;
import com.dallator.edf.format.Format;
import com.dallator.edf.xhtml.XHTMLEditorKit;
import com.dallator.eong.host.LocaleStrings;
import com.dallator.util.dom.DOMToolkit;

import java.awt.event.ActionEvent;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LanguageModule {

  /**
   * Names under which the actions are stored in the editor kit. The LANG_* constants below are the
   * per-value action names, in the same order as the actionNames array built in initFormats.
   */
  public static final String DOCUMENT_LANGUAGE_ACTION = "document-language";
  public static final String LANGUAGE_ACTION = "language";

  /**
   * Fragment language attribute support.
   */
  public static final String LANG_DEFAULT = "language-default";
  public static final String LANG_AMERICAN_ENGLISH = "language-american-english";
  public static final String LANG_AMERICAN_LEGAL = "language-american-legal";
  public static final String LANG_AMERICAN_MEDICAL = "language-american-medical";
  public static final String LANG_BRAZILIAN_PORTUGUESE = "language-brazilian-portuguese";
  public static final String LANG_BRITISH_ENGLISH = "language-british-english";
  public static final String LANG_BRITISH_LEGAL = "language-british-legal";
  public static final String LANG_BRITISH_MEDICAL = "language-british-medical";
  public static final String LANG_CANADIAN_ENGLISH = "language-canadian-english";
  public static final String LANG_DANISH = "language-danish";
  public static final String LANG_DUTCH = "language-dutch";
  public static final String LANG_FINNISH = "language-finnish";
  public static final String LANG_FRENCH = "language-french";
  public static final String LANG_GERMAN = "language-german";
  public static final String LANG_ITALIAN = "language-italian";
  public static final String LANG_NORWEGIAN = "language-norwegian";
  public static final String LANG_PORTUGUESE = "language-portuguese";
  public static final String LANG_SPANISH = "language-spanish";
  public static final String LANG_SWEDISH = "language-swedish";
  public static final String LANG_NONE = "language-none";

  /**
   * Fragment language attribute format.
   */
  public static AttributeFormat LANG_ATTRIBUTE_FORMAT =
    new AttributeFormat("lang");

  private XHTMLEditorKit editorKit = null;
  private LocaleStrings resources = null;
  /**
   * Created in initFormats and null until registerActions has run. The inline format is registered
   * with the inline toolkit and the block format as an HTML element format.
   */
  private Format blockLanguageFormat = null;
  private Format inlineLanguageFormat = null;
  /**
   * defaultValue is the first entry of languageValues, so it is the value behind the LANG_DEFAULT
   * action.
   */
  private String defaultLabel = "[Default]";
  private String defaultValue = "[Default]";
  /**
   * These three arrays are parallel: index i in each describes the same choice. For example, index
   * 1 is action "language-american-english", value "en-US" and label L_LANGUAGE_AMERICAN_ENGLISH.
   * The last index pairs LANG_NONE with the empty string.
   */
  private String[] actionNames = null;
  private String[] languageValues = null;
  private String[] languageLabels = null;


  /**
   * Only stores its collaborators. No formats or actions exist until registerActions is called.
   */
  public LanguageModule(XHTMLEditorKit editorKit, LocaleStrings resources) {
    this.editorKit = editorKit;
    this.resources = resources;
  }

  /**
   * The document-language title is localized, while the generic language action uses the literal
   * title "Language".
   */
  public void registerActions() {
    this.editorKit.putAction(
        new DocumentLanguageAction(DOCUMENT_LANGUAGE_ACTION, this.editorKit,
          resources.getLocaleCode("L_DOCUMENT_LANGUAGE")));
    this.editorKit.putAction(
      new LanguageAction(LANGUAGE_ACTION, false, this.editorKit,
        "Language"));
    // Registers the formats and per-value actions last, after the two fixed actions, and fills the
    // fields the getters rely on.
    initFormats();
  }

  private void initFormats() {

    // Holds 20 entries, matching languageLabels and actionNames one for one. Adding a language
    // means inserting at the same index in all three arrays.
    languageValues = new String[] {
      defaultValue,
      "en-US",
      "en-US-x-legal",
      "en-US-x-medical",
      "pt-BR",
      "en-GB",
      "en-GB-x-legal",
      "en-GB-x-medical",
      "en-CA",
      "da-DK",
      "nl-NL",
      "fi-FI",
      "fr-FR",
      "de-DE",
      "it-IT",
      "no-NO",
      "pt-PT",
      "es-ES",
      "sv-SE",
      ""
    };
    languageLabels = new String[] {
      resources.getLocaleCode("L_LANGUAGE_DEFAULT"),
      resources.getLocaleCode("L_LANGUAGE_AMERICAN_ENGLISH"),
      resources.getLocaleCode("L_LANGUAGE_AMERICAN_LEGAL"),
      resources.getLocaleCode("L_LANGUAGE_AMERICAN_MEDICAL"),
      resources.getLocaleCode("L_LANGUAGE_BRAZILIAN_PORTUGUESE"),
      resources.getLocaleCode("L_LANGUAGE_BRITISH_ENGLISH"),
      resources.getLocaleCode("L_LANGUAGE_BRITISH_LEGAL"),
      resources.getLocaleCode("L_LANGUAGE_BRITISH_MEDICAL"),
      resources.getLocaleCode("L_LANGUAGE_CANADIAN_ENGLISH"),
      resources.getLocaleCode("L_LANGUAGE_DANISH"),
      resources.getLocaleCode("L_LANGUAGE_DUTCH"),
      resources.getLocaleCode("L_LANGUAGE_FINNISH"),
      resources.getLocaleCode("L_LANGUAGE_FRENCH"),
      resources.getLocaleCode("L_LANGUAGE_GERMAN"),
      resources.getLocaleCode("L_LANGUAGE_ITALIAN"),
      resources.getLocaleCode("L_LANGUAGE_NORWEGIAN"),
      resources.getLocaleCode("L_LANGUAGE_PORTUGUESE"),
      resources.getLocaleCode("L_LANGUAGE_SPANISH"),
      resources.getLocaleCode("L_LANGUAGE_SWEDISH"),
      resources.getLocaleCode("L_LANGUAGE_NONE")
    };
    actionNames = new String[] {
      LANG_DEFAULT,
      LANG_AMERICAN_ENGLISH,
      LANG_AMERICAN_LEGAL,
      LANG_AMERICAN_MEDICAL,
      LANG_BRAZILIAN_PORTUGUESE,
      LANG_BRITISH_ENGLISH,
      LANG_BRITISH_LEGAL,
      LANG_BRITISH_MEDICAL,
      LANG_CANADIAN_ENGLISH,
      LANG_DANISH,
      LANG_DUTCH,
      LANG_FINNISH,
      LANG_FRENCH,
      LANG_GERMAN,
      LANG_ITALIAN,
      LANG_NORWEGIAN,
      LANG_PORTUGUESE,
      LANG_SPANISH,
      LANG_SWEDISH,
      LANG_NONE
    };

    // Describes the lang attribute on span elements, with the allowed values taken from
    // languageValues.
    AttributeFormatDescriptor inlineAttrFormatDesc =
      new AttributeFormatDescriptor(
        "span",
        "lang",
        languageValues);
    // The inline format starts as the descriptor's empty format. It is shared by every
    // SetLanguageAction and the live fragment action below.
    inlineLanguageFormat = inlineAttrFormatDesc.getEmptyFormat();
    editorKit.getInlineToolkit().addInlineFormat(inlineLanguageFormat);

    // Passes null for the element name, unlike the span descriptor above, and then registers the
    // result as an HTML element format rather than an inline one.
    blockLanguageFormat = new AttributeFormatDescriptor(
        null,
        "lang",
        languageValues).getEmptyFormat();
    this.editorKit.addHTMLElementFormat(blockLanguageFormat);
    
    // Register individual actions for each supported attribute value.
    String[] attributeValues = inlineAttrFormatDesc.getAttributeValues();
    // Loops over the descriptor's values but indexes the three local arrays, so the descriptor
    // must return no more entries than they hold, in the same order. Otherwise the arrays throw
    // ArrayIndexOutOfBoundsException or pair labels with the wrong values.
    for (int i = 0; i < attributeValues.length; i++) {
      // For i = 1, this registers "language-american-english" with the localized American English
      // label. Its selector is the span format for "en-US", whose value text becomes the action
      // command key.
      editorKit.putAction(
        new SetLanguageAction(
          actionNames[i], true,
          this.editorKit, languageLabels[i],
          inlineLanguageFormat,
          inlineAttrFormatDesc.getFormat(languageValues[i])
        ));
    }

    // The selector is null, so this action is tied to the shared inline format as a whole rather
    // than to one language value.
    XHTMLEditorKit.InlineFormattingAction liveFragmentAction =
      new XHTMLEditorKit.InlineFormattingAction(
        "live-fragment-language",
        true,
        editorKit,
        resources.getLocaleCode("L_LIVE_FRAGMENT_LANGUAGE"),
        inlineLanguageFormat, null, false);
    editorKit.putAction(liveFragmentAction);

    // The block-level counterpart of the live fragment action, bound to blockLanguageFormat.
    XHTMLEditorKit.HTMLElementFormattingAction liveDocumentAction =
      new XHTMLEditorKit.HTMLElementFormattingAction(
        "live-document-language",
        true,
        editorKit,
        resources.getLocaleCode("L_LIVE_DOCUMENT_LANGUAGE"),
        blockLanguageFormat, null, false);
    editorKit.putAction(liveDocumentAction);

  }

  /**
   * Throws NullPointerException if called before registerActions, because the format is created in
   * initFormats.
   */
  public String getBlockLanguage() {
    return blockLanguageFormat.getValueText();
  }

  public String getInlineLanguage() {
    return inlineLanguageFormat.getValueText();
  }

  public String[] getLanguageValues() {
    return languageValues;
  }

  public String[] getLanguageLabels() {
    return languageLabels;
  }

  /**
   * Sets the xml:lang attribute of the document's first html element to the action command string.
   * For example, command "fr-FR" yields xml:lang="fr-FR".
   */
  public static class DocumentLanguageAction
    extends DefaultXMLAction {

    private XMLEditorKit editorKit = null;

    public DocumentLanguageAction(
      String name, XMLEditorKit editorKit, String title) {
      super(name, true, editorKit, title, 7);
      this.editorKit = editorKit;
    }

    protected void actionPerformedImpl(ActionEvent evt) {

      NodeList htmlNodeList =
        this.editorKit.getComponent().getDocument().getElementsByTagName("html");
      // When the document has no html element, item(0) on the empty list returns null, so the
      // action does nothing.
      if (htmlNodeList != null) {
        Node htmlNode = htmlNodeList.item(0);
        if (htmlNode != null) {
          DOMToolkit.setAttribute(
            htmlNode, "xml:lang",
            evt.getActionCommand(),
            false);
        }
      }

    }

  }

  /**
   * Inline formatting bound to the static LANG_ATTRIBUTE_FORMAT for "lang", with no value
   * selector.
   */
  public static class LanguageAction
      extends XHTMLEditorKit.InlineFormattingAction {

    public LanguageAction(
      String name, boolean isDisplayed, XMLEditorKit editorKit, String title) {
      super(name, isDisplayed, editorKit, title, LANG_ATTRIBUTE_FORMAT, null, false);
    }

  }

  /**
   * An inline formatting action for one language value, whose command key is that value's text.
   */
  public static class SetLanguageAction
      extends XHTMLEditorKit.InlineFormattingAction {

    public SetLanguageAction(
        String name, boolean isDisplayed, XHTMLEditorKit toolkit, String title,
        Format formatDescriptor, Format categorySelector) {
      super(name, isDisplayed, toolkit, title, formatDescriptor, categorySelector, false);
      // categorySelector must not be null, because its value text is read here.
      this.setActionCommandKey(categorySelector.getValueText());
    }

  }

}
