/*
 * Adds bookmark and hyperlink editing to an XML editor kit and reports the bookmark or hyperlink
 * at the selection as JSON. Actions take their data from the action command: a bookmark name for
 * insert, change and move, or a JSON object with href, text, title and target for hyperlink
 * insertion. getBookmarkJson and getHyperlinkJson put in only non-empty fields and return null
 * when nothing is set. The BookmarkHelper is created lazily and kept, while a HyperlinkState is
 * rebuilt on each getHyperlinkJson call because its field is cleared afterwards. TITLE_FORMAT and
 * TARGET_FORMAT are shared by reading, inserting and removing links.
 */
package com.dallator.eong.modules;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.action.DefaultXMLAction;
import com.dallator.edf.action.InsertionAction;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.format.AttributeFormatDescriptor;
import com.dallator.edf.format.Format;
import com.dallator.edf.references.BookmarkInsertion;
import com.dallator.edf.references.HyperlinkDeletion;
import com.dallator.edf.references.HyperlinkInsertion;
import com.dallator.edf.references.ReferenceToolkit;
import com.dallator.eong.host.LocaleStrings;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Node;

public class ReferenceModule {

  public static final String ACTION_CHANGE_BOOKMARK = "change-bookmark";

  public final static String ACTION_INSERT_BOOKMARK =
      "insert-bookmark";

  public final static String ACTION_INSERT_HYPERLINK =
      "insert-hyperlink";

  public static final String ACTION_MOVE_TO_BOOKMARK = "move-to-bookmark";

  public static final String ACTION_REMOVE_HYPERLINK = "remove-hyperlink";

  public static final String ACTION_MOVE_TO_NEXT_BOOKMARK =
      "move-to-next-bookmark";

  public static final String ACTION_MOVE_TO_PREVIOUS_BOOKMARK =
      "move-to-previous-bookmark";

  public static final String ACTION_REMOVE_BOOKMARK =
      "remove-bookmark";

  /**
   * These names double as the JSON keys written by getHyperlinkJson and getBookmarkJson.
   * buildFormats reads the same strings as literals.
   */
  public static final String ATTR_TARGET = "target";
  public static final String ATTR_HREF = "href";
  public static final String ATTR_TITLE = "title";
  public static final String ATTR_TEXT = "text";
  public static final String ATTR_NAME = "name";

  /**
   * Descriptors for the target and title attributes of a elements, each given a single empty
   * value.
   */
  public static final AttributeFormatDescriptor TARGET_FORMAT =
      new AttributeFormatDescriptor("a", ATTR_TARGET, new String[]{""}, true);

  public static final AttributeFormatDescriptor TITLE_FORMAT =
      new AttributeFormatDescriptor("a", ATTR_TITLE, new String[]{""}, true);

  private XMLEditorKit editorKit = null;
  private LocaleStrings resources = null;
  /**
   * bookmarkHelper is created on first use and reused. hyperlinkState only lives for the duration
   * of one getHyperlinkJson call.
   */
  private BookmarkHelper bookmarkHelper = null;
  private HyperlinkState hyperlinkState = null;



  public ReferenceModule(XMLEditorKit editorKit, LocaleStrings resources) {
    this.editorKit = editorKit;
    this.resources = resources;
  }

  /**
   * Five of the actions are the subclasses defined below. The next, previous and remove bookmark
   * actions are used as ReferenceToolkit provides them.
   */
  public void registerActions() {
    this.editorKit.putAction(new InsertBookmarkActionImpl(ACTION_INSERT_BOOKMARK,
            this.editorKit, resources.getLocaleCode("L_INSERT_BOOKMARK")));
    this.editorKit.putAction(new MoveToBookmarkAction(ACTION_MOVE_TO_BOOKMARK, false, this.editorKit,
            resources.getLocaleCode("L_MOVE_TO_BOOKMARK")));
    this.editorKit.putAction(new RemoveHyperlinkActionImpl(ACTION_REMOVE_HYPERLINK, this.editorKit,
            resources.getLocaleCode("L_REMOVE_HYPERLINK")));
    this.editorKit.putAction(new ChangeBookmarkActionImpl(ACTION_CHANGE_BOOKMARK, this.editorKit,
            resources.getLocaleCode("L_CHANGE_BOOKMARK")));
    this.editorKit.putAction(new InsertHyperlinkAction(ACTION_INSERT_HYPERLINK, false, this.editorKit,
            resources.getLocaleCode("L_INSERT_HYPERLINK_DIALOG")));
    this.editorKit.putAction(new ReferenceToolkit.MoveToNextBookmarkAction(ACTION_MOVE_TO_NEXT_BOOKMARK, false, this.editorKit,
            resources.getLocaleCode("L_MOVE_TO_NEXT_BOOKMARK")));
    this.editorKit.putAction(new ReferenceToolkit.MoveToPreviousBookmarkAction(ACTION_MOVE_TO_PREVIOUS_BOOKMARK, false, this.editorKit,
            resources.getLocaleCode("L_MOVE_TO_PREVIOUS_BOOKMARK")));
    this.editorKit.putAction(new ReferenceToolkit.RemoveBookmarkAction(ACTION_REMOVE_BOOKMARK, false, this.editorKit,
            resources.getLocaleCode("L_REMOVE_BOOKMARK")));
  }

  /**
   * Creates the shared helper on first use and returns a new JSONArray of the names the toolkit's
   * collector gathers.
   */
  public JSONArray getBookmarkNames() {
    JSONArray names = null;
    if (null == bookmarkHelper) {
      bookmarkHelper = new BookmarkHelper(this.editorKit);
    }
    return bookmarkHelper.collectBookmarkNames();
  }

  /**
   * Returns {"name": n} only when exactly one bookmark is in the toolkit's bookmark list and a
   * caret exists; otherwise the name is "" and the result is null. If put throws JSONException,
   * the possibly empty object is returned instead of null.
   */
  public JSONObject getBookmarkJson() {
    JSONObject bookmark = new JSONObject();

    if (null == bookmarkHelper) {
      bookmarkHelper = new BookmarkHelper(this.editorKit);
    }

    try {
      if (!bookmarkHelper.getBookmarkName().equals("")) {
        bookmark.put(ATTR_NAME, bookmarkHelper.getBookmarkName());
      }

      return bookmark.length() > 0 ? bookmark : null;
    } catch (JSONException jse) {
      jse.printStackTrace();
    }
    return bookmark;
  }

  /**
   * Works because the finally block clears hyperlinkState, so each call builds a new state from
   * the current selection. For example, one selected link with href "#intro" and text "Intro" and
   * no title or target gives {"href":"#intro","text":"Intro"}. Plain selected text gives only
   * "text", and with nothing selected the result is null.
   */
  public JSONObject getHyperlinkJson() {
    JSONObject hyperlink = new JSONObject();
    
    if (null == hyperlinkState) {
      hyperlinkState = new HyperlinkState(editorKit.getReferenceToolkit());
    }

    try {
      if (!hyperlinkState.getTarget().equals("")) {
        hyperlink.put( ATTR_TARGET, hyperlinkState.getTarget() );
      }

      if (!hyperlinkState.getTitle().equals("")) {
        hyperlink.put(ATTR_TITLE, hyperlinkState.getTitle());
      }

      if (!hyperlinkState.getHref().equals("")) {
        hyperlink.put(ATTR_HREF, hyperlinkState.getHref());
      }

      if (!hyperlinkState.getText().equals("")) {
        hyperlink.put(ATTR_TEXT, hyperlinkState.getText());
      }

      return hyperlink.length() > 0 ? hyperlink : null;
    } catch (JSONException jse) {
      jse.printStackTrace();
      return null;
    } finally {
      // Runs after the return value has been computed, so the state is dropped whether the method
      // returns normally or through the catch block.
      hyperlinkState = null;
    }
  }

  public static class BookmarkHelper {
    
    private ReferenceToolkit toolkit = null;
    private XMLEditorKit kit = null;
    
    public BookmarkHelper(XMLEditorKit kit) {
      this.kit = kit;
      this.toolkit = kit.getReferenceToolkit();
    }

    public JSONArray collectBookmarkNames() {
      return new JSONArray(toolkit.createBookmarkNameCollector().collect());
    }

    /**
     * Yields the anchor id only when the toolkit reports exactly one bookmark and the kit has a
     * caret. Zero or several bookmarks give "".
     */
    public String getBookmarkName() {
      String bookmarkName = "";
      ElementList bookmarks = this.toolkit.getBookmarks();
      Caret caret = kit.getCaret();
      if (bookmarks != null && caret != null
          && bookmarks.getSize() == 1) {
        bookmarkName =
            toolkit.getBookmarkAnchorIdValue((Node) bookmarks.getElementAt(0));
      }
      return bookmarkName;
    }

  }

  public static class ChangeBookmarkActionImpl
    extends ReferenceToolkit.ChangeBookmarkAction {

    XMLEditorKit editorKit = null;

    public ChangeBookmarkActionImpl(
        String name, XMLEditorKit editorKit, String title) {
      super(name, true, editorKit, title);
      this.editorKit = editorKit;
    }

    /**
     * Rebuilds a bookmark over the current bookmark's element list, using the action command as
     * the new name. Without a current bookmark it does nothing.
     */
    protected void actionPerformedImpl(ActionEvent evt) {

      Node bookmarkNode = this.getCurrentBookmark();
      if (bookmarkNode != null) {
        ElementList bookmarkList =
          this.getReferenceToolkit().createBookmarkableElementList(bookmarkNode);
        BookmarkInsertion op = new BookmarkInsertion(editorKit);
        op.setElementList(bookmarkList);
        op.setName(evt.getActionCommand());
        op.setPresentationName("Bookmark Editing");
        op.perform();
      }

    }

  }

  /**
   * Takes a snapshot of the hyperlink at the selection in the constructor. Title and target keep
   * "" unless their format on the link is valid.
   */
  public static class HyperlinkState {
    private String target = "";
    private String text = "";
    private String title = "";
    private String href = "";

    public HyperlinkState(ReferenceToolkit toolkit) {

      Node curHyperlink = null;

      if (toolkit != null) {
        ElementList listHyperlink = toolkit.getHyperlinks();
        // Only a single hyperlink counts. Zero or several hyperlinks fall to the else branch,
        // which fills only text, taken from the current selection.
        if (listHyperlink != null && listHyperlink.getSize() == 1) {
          curHyperlink = (Node) listHyperlink.getElementAt(0);
        }
      }

      if (curHyperlink != null) {
        text = toolkit.getHyperlinkText(
          toolkit.createHyperlinkableElementList(curHyperlink));

        href = toolkit.getHyperlinkAnchorIdValue(curHyperlink);

        Format titleFormat = TITLE_FORMAT.getFormat(curHyperlink);
        if (titleFormat != null && titleFormat.isValid()) {
          title = titleFormat.getValueText();
        }

        Format targetFormat = TARGET_FORMAT.getFormat(curHyperlink);
        if (targetFormat != null && targetFormat.isValid()) {
          target = targetFormat.getValueText();
        }

      } else {
        String selectedText =
          toolkit.getHyperlinkText(toolkit.createHyperlinkableElementList());
        if (selectedText != null) {
          text = selectedText;
        }
      }
    }

    public String getTarget() {
      return target;
    }

    public String getTitle() {
      return title;
    }

    public String getHref() {
      return href;
    }

    public String getText() {
      return text;
    }
  }

  public static class InsertBookmarkActionImpl
    extends ReferenceToolkit.InsertBookmarkAction {

    XMLEditorKit editorKit = null;

    public InsertBookmarkActionImpl(
      String name, XMLEditorKit editorKit, String title) {
      super(name, true, editorKit, title);
      this.editorKit = editorKit;
    }

    /**
     * Wraps the toolkit's current bookmarkable element list in a bookmark named by the action
     * command, with inline formats applied.
     */
    protected void actionPerformedImpl(ActionEvent evt) {
      BookmarkInsertion op = new BookmarkInsertion(editorKit);
      op.setElementList(this.getReferenceToolkit().createBookmarkableElementList());
      op.setName(evt.getActionCommand());
      op.setApplyInlineFormats(true);
      op.perform();
    }

  }

  public static class InsertHyperlinkAction
    extends InsertionAction {

    private String defaultText = "";

    private XMLEditorKit editorKit = null;

    public InsertHyperlinkAction(
      String name, boolean isDisplayed, XMLEditorKit editorKit, String title) {
      super(name, isDisplayed, editorKit, title);
      this.editorKit = editorKit;
    }

    /**
     * The action command must be JSON object text. If parsing fails, the exception is printed and
     * nothing is inserted.
     */
    protected void actionPerformedImpl(ActionEvent evt) {
      try {
        insertHyperLink(new JSONObject(evt.getActionCommand()));
      } catch (JSONException jse) {
        jse.printStackTrace();
      }

    }

    /**
     * Returns null rather than an empty list when neither key is present. For example,
     * {"href":"#a","title":"T"} gives a list with one title format.
     */
    private List buildFormats(JSONObject cfg) throws JSONException {
      List formats = new ArrayList();

      if (cfg.has("title")) {
        formats.add(TITLE_FORMAT.getFormat(cfg.getString("title")));
      }

      if (cfg.has("target")) {
        formats.add(TARGET_FORMAT.getFormat(cfg.getString("target")));
      }

      return !formats.isEmpty() ? formats : null;
    }

    /**
     * href defaults to "" and text to null when absent, so {"href":"#a"} inserts a link to "#a"
     * over the current hyperlinkable elements with no explicit text. A non-string value under a
     * present key makes getString throw, and nothing is inserted.
     */
    public void insertHyperLink(JSONObject cfg) {

      try {

        String href = "";
        if (cfg.has("href")) {
          href = cfg.getString("href");
        }

        String text = null;
        if (cfg.has("text")) {
          text = cfg.getString("text");
        }

        ElementList createdHyperlinkList =
            this.getReferenceToolkit().createHyperlinkableElementList();

        HyperlinkInsertion op = new HyperlinkInsertion(editorKit);
        op.setElementList(createdHyperlinkList);
        op.setText(text);
        op.setURL(href);
        op.setFormatList(buildFormats(cfg));
        op.setApplyInlineFormats(true);
        op.perform();

      } catch (JSONException jse) {
        jse.printStackTrace();
      }
    }

  }

  public static class MoveToBookmarkAction
      extends DefaultXMLAction {

    public MoveToBookmarkAction(
        String name, boolean isDisplayed, XMLEditorKit editorKit, String title) {
      super(name, isDisplayed, editorKit, title,
          39);
    }

    /**
     * The action command is the bookmark name, and the caret selects whatever node findBookmark
     * returns for it.
     */
    protected void actionPerformedImpl(ActionEvent evt) {
      if (evt != null) {
        Caret caret = this.getCaret();
        ReferenceToolkit referenceToolkit = this.getReferenceToolkit();
        if (caret != null && referenceToolkit != null) {
          caret.selectNode(referenceToolkit.findBookmark(evt.getActionCommand()));
        }
      }
    }

  }

  public static class RemoveHyperlinkActionImpl
    extends ReferenceToolkit.RemoveHyperlinkAction {

    public RemoveHyperlinkActionImpl(
      String name, XMLEditorKit editorKit, String title) {
      super(name, true, editorKit, title);
    }

    /**
     * Removes the hyperlinks of the current selection and passes the title and target descriptors
     * to the deletion. When there are no hyperlinks, it does nothing.
     */
    protected void actionPerformedImpl(ActionEvent evt) {
      ElementList hyperlinks = this.getHyperlinks();
      if (hyperlinks != null) {
        HyperlinkDeletion op = new HyperlinkDeletion(this.getEditorKit());
        op.setHyperlinkList(hyperlinks);
        op.addFormatDescriptor(TITLE_FORMAT);
        op.addFormatDescriptor(TARGET_FORMAT);
        op.perform();
      }
    }

  }

}
