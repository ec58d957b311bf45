package com.dallator.eong.modules;

import com.dallator.edf.UserAgentStyleSheet;
import com.dallator.edf.XMLAction;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.diffmodule.compare.DiffManager;
import com.dallator.edf.diffmodule.compare.DiffToolkit;
import com.dallator.edf.xhtml.XHTMLEditorKit;
import com.dallator.eong.Editor;
import com.dallator.eong.XHTMLEditorKitExt;
import com.dallator.eong.host.LocaleStrings;
import com.dallator.eong.modules.dialogs.DiffDialogAction;
import com.dallator.eong.modules.requirements.VersioTrackRequirement;
import com.dallator.util.beans.BeanObject;
import com.dallator.util.text.XMLLoader;
import com.dallator.util.url.URLToolkit;

import java.awt.event.ActionEvent;
import java.io.StringReader;
import java.util.ArrayList;

import javax.swing.JOptionPane;

import org.xml.sax.InputSource;

/**
 * VersioTrackModule handles the VersioTrack feature of the editor. 
 * This includes showing comparison between two documents, 
 * and accepting and rejecting changes between two documents,
 * either a single change at a time or all changes at once.
 */
public class VersioTrackModule extends BeanObject {

	/**
	 * Unlike the constants below, this field is not final, so any code can reassign it.
	 */
	public static String REQUIRES_COMPARISON_MODE_DISABLED = "requires-comparison-mode-disabled";

	public static final String COMPARE_DOCUMENTS_DIALOG = "compare-documents-dialog";
	public static final String COMPARE_DOCUMENTS = "compare-documents";
	public static final String DIFF_LIST_DIALOG = "diff-list-dialog";
	public static final String ACCEPT_DIFF = "accept-diff";
	public static final String REJECT_DIFF = "reject-diff";
	public static final String ACCEPT_DIFF_GONEXT = "accept-diff-gonext";
	public static final String REJECT_DIFF_GONEXT = "reject-diff-gonext";
	public static final String GOTO_NEXT_DIFF = "goto-next-diff";
	public static final String GOTO_PREV_DIFF = "goto-prev-diff";
	public static final String ACCEPT_ALL_DIFF = "accept-all-diff";
	public static final String REJECT_ALL_DIFF = "reject-all-diff";
	public static final String SHOW_CHANGES_INLINE_DIFF = "show-changes-inline-diff";
	public static final String SHOW_CHANGES_INSERTIONS_DIFF = "show-changes-insertions-diff";
	public static final String SHOW_CHANGES_DELETIONS_DIFF = "show-changes-deletions-diff";

	public static final String END_COMPARISON_MODE = "end-comparison-mode";

	private XHTMLEditorKit xhtmlEditorKit = null;
	private LocaleStrings host = null;

	/**
	 * The <code>DiffToolkit</code> that will manage comparison and 
	 * accept/reject changes.
	 */
	private DiffToolkit diffToolkit = null;
	
	/**
	 * The <code>DiffManager</code> that manages document text comparisons.
	 */
	private DiffManager diffManager = null;

	private Editor editor = null;

	/**
	 * Set only while one of the compare methods is loading the diff document. It is false again
	 * once that load returns normally.
	 */
	private boolean inComparisonMode = false;

	/**
	 * Keeps a list of all actions that should be available in comparison mode
	 */
	private ArrayList<String> versioTrackActionList = new ArrayList<String>();

	DiffDialogAction diffListDialogAction = null;
	AcceptChangeAction acceptDiffAction = null;
	RejectChangeAction rejectDiffAction = null;
	AcceptChangeGoNextAction acceptDiffGoNextAction = null;
	RejectChangeGoNextAction rejectDiffGoNextAction = null;
	DiffToolkit.GotoNextDiffAction gotoNextDiffAction = null;
	DiffToolkit.GotoPrevDiffAction gotoPrevDiffAction = null;
	AcceptAllChangesAction acceptAllDiffAction = null;
	RejectAllChangesAction rejectAllDiffAction = null;
	DiffToolkit.ShowChangesAction showInlineDiffAction = null;
	DiffToolkit.ShowChangesAction showInsertionsDiffAction = null;
	DiffToolkit.ShowChangesAction showDeletionsDiffAction = null;
	
	DisableComparisonModeAction disableComparisonModeAction = null;

	/**
	 * These two requirements are always set to opposite values. Comparison actions depend on
	 * comparingRequirement, and getVersioTrackRequirement exposes the other one.
	 */
	private VersioTrackRequirement notComparingRequirement = new VersioTrackRequirement();
	private VersioTrackRequirement comparingRequirement = new VersioTrackRequirement();

	/*
	 * The following actions wrap the toolkit's diff actions and notify the
	 * host web page through the configured event handler once the change
	 * has been applied.
	 */
	class AcceptChangeAction extends DiffToolkit.AcceptDiffAction {
		/**
		 * Each wrapper runs the toolkit action first and then fires the event. That way the host
		 * handler sees the change already applied.
		 */
		public AcceptChangeAction(String name, boolean requiresFocus, DiffToolkit diffToolkit, String localeEntryKey) {
				super(name, requiresFocus, diffToolkit, localeEntryKey);
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			super.actionPerformed(event);
			fireEventHandler("ONCHANGEACCEPTED");
		}
	}

	class RejectChangeAction extends DiffToolkit.RejectDiffAction {
		public RejectChangeAction(String name, boolean requiresFocus, DiffToolkit diffToolkit, String localeEntryKey) {
				super(name, requiresFocus, diffToolkit, localeEntryKey);
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			super.actionPerformed(event);
			fireEventHandler("ONCHANGEREJECTED");
		}
	}

	class AcceptChangeGoNextAction extends DiffToolkit.AcceptDiffFindNextAction {
		public AcceptChangeGoNextAction(String name, boolean requiresFocus, DiffToolkit diffToolkit, String localeEntryKey) {
				super(name, requiresFocus, diffToolkit, localeEntryKey);
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			super.actionPerformed(event);
			fireEventHandler("ONCHANGEACCEPTED");
		}
	}

	class RejectChangeGoNextAction extends DiffToolkit.RejectDiffFindNextAction {
		public RejectChangeGoNextAction(String name, boolean requiresFocus, DiffToolkit diffToolkit, String localeEntryKey) {
				super(name, requiresFocus, diffToolkit, localeEntryKey);
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			super.actionPerformed(event);
			fireEventHandler("ONCHANGEREJECTED");
		}
	}

	class AcceptAllChangesAction extends DiffToolkit.AcceptAllDiffAction {
		public AcceptAllChangesAction(String name, boolean requiresFocus, DiffToolkit diffToolkit, String localeEntryKey) {
				super(name, requiresFocus, diffToolkit, localeEntryKey);
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			super.actionPerformed(event);
			fireEventHandler("ONALLCHANGESACCEPTED");
		}
	}

	class RejectAllChangesAction extends DiffToolkit.RejectAllDiffAction {
		public RejectAllChangesAction(String name, boolean requiresFocus, DiffToolkit diffToolkit, String localeEntryKey) {
				super(name, requiresFocus, diffToolkit, localeEntryKey);
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			super.actionPerformed(event);
			fireEventHandler("ONALLCHANGESREJECTED");
		}
	}

	/**
	 * Must run after the constructor has created diffToolkit, because every diff action is bound
	 * to it. Only init calls this method.
	 */
	private void registerActions() {

		diffListDialogAction = new DiffDialogAction(DIFF_LIST_DIALOG, true, "Diff Manager", diffToolkit, editor);
		acceptDiffAction = new AcceptChangeAction("accept-diff", true, diffToolkit, "Accept Change");
		rejectDiffAction = new RejectChangeAction("reject-diff", true, diffToolkit, "Reject Change");
		acceptDiffGoNextAction = new AcceptChangeGoNextAction("accept-diff-gonext", true, diffToolkit, "Accept and Move to Next Change");
		rejectDiffGoNextAction = new RejectChangeGoNextAction("reject-diff-gonext", true, diffToolkit, "Reject and Move to Next Change");
		gotoNextDiffAction = new DiffToolkit.GotoNextDiffAction(GOTO_NEXT_DIFF, true, diffToolkit, "Next Change");
		gotoPrevDiffAction = new DiffToolkit.GotoPrevDiffAction(GOTO_PREV_DIFF, true, diffToolkit, "Previous Change");
		acceptAllDiffAction = new AcceptAllChangesAction(ACCEPT_ALL_DIFF, true, diffToolkit, "Accept all Changes");
		rejectAllDiffAction = new RejectAllChangesAction(REJECT_ALL_DIFF, true, diffToolkit, "Reject all Changes");
		
		// The last argument selects the changes display mode: 0 inline, 1 insertion bubbles, 2
		// deletion bubbles. endComparisonMode resets to 0, the same mode as the inline action.
		showInlineDiffAction = new DiffToolkit.ShowChangesAction(SHOW_CHANGES_INLINE_DIFF, diffToolkit, "Inline", 0);
		showInsertionsDiffAction = new DiffToolkit.ShowChangesAction(SHOW_CHANGES_INSERTIONS_DIFF, diffToolkit, "Insertion Bubbles", 1);
		showDeletionsDiffAction = new DiffToolkit.ShowChangesAction(SHOW_CHANGES_DELETIONS_DIFF, diffToolkit, "Deletion Bubbles", 2);
		
		// Unlike the diff actions, this one is created with requiresFocus false.
		disableComparisonModeAction = new DisableComparisonModeAction(END_COMPARISON_MODE, false, xhtmlEditorKit, "End Comparison Mode", this);

		// Every action registered here is enabled only while comparingRequirement is true. That
		// requirement starts false in the constructor and is changed by startComparisonMode and
		// endComparisonMode.
		diffListDialogAction.addEnabledStateRequirement(comparingRequirement);
		acceptDiffAction.addEnabledStateRequirement(comparingRequirement);
		rejectDiffAction.addEnabledStateRequirement(comparingRequirement);
		acceptDiffGoNextAction.addEnabledStateRequirement(comparingRequirement);
		rejectDiffGoNextAction.addEnabledStateRequirement(comparingRequirement);
		gotoNextDiffAction.addEnabledStateRequirement(comparingRequirement);
		gotoPrevDiffAction.addEnabledStateRequirement(comparingRequirement);
		acceptAllDiffAction.addEnabledStateRequirement(comparingRequirement);
		rejectAllDiffAction.addEnabledStateRequirement(comparingRequirement);
		showInsertionsDiffAction.addEnabledStateRequirement(comparingRequirement);
		showDeletionsDiffAction.addEnabledStateRequirement(comparingRequirement);
		showInlineDiffAction.addEnabledStateRequirement(comparingRequirement);
		disableComparisonModeAction.addEnabledStateRequirement(comparingRequirement);

		xhtmlEditorKit.putAction(diffListDialogAction);
		xhtmlEditorKit.putAction(acceptDiffAction);
		xhtmlEditorKit.putAction(rejectDiffAction);
		xhtmlEditorKit.putAction(acceptDiffGoNextAction);
		xhtmlEditorKit.putAction(rejectDiffGoNextAction);
		xhtmlEditorKit.putAction(gotoNextDiffAction);
		xhtmlEditorKit.putAction(gotoPrevDiffAction);
		xhtmlEditorKit.putAction(acceptAllDiffAction);
		xhtmlEditorKit.putAction(rejectAllDiffAction);
		xhtmlEditorKit.putAction(showInlineDiffAction);
		xhtmlEditorKit.putAction(showInsertionsDiffAction);
		xhtmlEditorKit.putAction(showDeletionsDiffAction);
		xhtmlEditorKit.putAction(disableComparisonModeAction);

	}

	/*
	 *  Adds an action name to the list of actions available in comparison mode.
	 */
	private void addActionName(String actionName) {
		versioTrackActionList.add(actionName);
	}

	/**
	 * Looks up the handler configured for the named event and, if there is one,
	 * calls it in the host web page through the JavaScript manager.
	 *
	 * @param eventName is a String that identifies the event whose configured handler is called
	 */
	private void fireEventHandler(String eventName) {
		// If no handler is configured for the event, nothing is called in the host page.
		String handler = editor.getEditorConfiguration().getProperty(eventName);
		if (handler != null) {
			Object[] args = {handler};
			// The handler string is passed as the only argument to the page object's
			// callEventHandler function.
			editor.getJavaScriptManager().call(editor.getJSObjectName() + ".callEventHandler", args);
		}
	}

	/**
	 * Registers all the action names that should be available in
	 * Comparison Mode.
	 */
	private void registerActionNames() {

		// These are the action names exposed by getVersioTrackActionList as usable in comparison
		// mode. Some names are added twice.
		addActionName(COMPARE_DOCUMENTS_DIALOG);
		addActionName("load-url-dialog");
		addActionName("load-document-dialog");
		addActionName("information-dialog");

		addActionName("undo");
		addActionName("redo");
		addActionName("load-document-dialog");
		addActionName("open-file-dialog");
		addActionName("new-document");

		addActionName("increase-zoom");
		addActionName("decrease-zoom");
		addActionName("zoom");
		addActionName("zoom-100");
		addActionName("zoom-10");
		addActionName("zoom-125");
		addActionName("zoom-125");
		addActionName("zoom-150");
		addActionName("zoom-175");
		addActionName("zoom-200");
		addActionName("zoom-25");
		addActionName("zoom-300");
		addActionName("zoom-400");
		addActionName("zoom-500");
		addActionName("zoom-50");
		addActionName("zoom-75");
		addActionName("zoom-mode-window-height");
		addActionName("zoom-mode-window-width");

		addActionName("toggle-show-semantic-elements");

		addActionName("text-size");
		addActionName("text-size-large");
		addActionName("text-size-normal");
		addActionName("text-size-small");
		addActionName("increase-text-size");
		addActionName("decrease-text-size");

		addActionName("toggle-show-marks");
		addActionName("toggle-show-container-grid");
		addActionName("toggle-show-table-grid");

		addActionName("page-mode-continuous");
		addActionName("page-mode-double-sided");
		addActionName("page-mode-single-sided");

		addActionName(DIFF_LIST_DIALOG);
		addActionName(COMPARE_DOCUMENTS);
		addActionName(ACCEPT_DIFF);
		addActionName(REJECT_DIFF);
		addActionName(ACCEPT_DIFF_GONEXT);
		addActionName(REJECT_DIFF_GONEXT);
		addActionName(GOTO_NEXT_DIFF);
		addActionName(GOTO_PREV_DIFF);
		addActionName(ACCEPT_ALL_DIFF);
		addActionName(REJECT_ALL_DIFF);
		addActionName(SHOW_CHANGES_INLINE_DIFF);
		addActionName(SHOW_CHANGES_DELETIONS_DIFF);
		addActionName(SHOW_CHANGES_INSERTIONS_DIFF);

		addActionName(END_COMPARISON_MODE);

		addActionName("move-document-end");
		addActionName("move-document-start");
		addActionName("move-down");
		addActionName("move-left");
		addActionName("move-line-end");
		addActionName("move-line-start");
		addActionName("move-next-block");
		addActionName("move-next-page");
		addActionName("move-next-table-cell");
		addActionName("move-next-word");
		addActionName("move-page-down");
		addActionName("move-page-end");
		addActionName("move-page-start");
		addActionName("move-page-up");
		addActionName("move-previous-block");
		addActionName("move-previous-page");
		addActionName("move-previous-table-cell");
		addActionName("move-previous-word");
		addActionName("move-right");
		addActionName("move-up");
		addActionName("move-word-left");
		addActionName("move-word-right");
	}

	/**
	 * The module starts outside comparison mode. init must be called afterwards to register the
	 * actions and action names.
	 */
	public VersioTrackModule(XHTMLEditorKitExt editorKit, Editor editor, LocaleStrings host) {
		this.host = host;
		this.editor = editor;
		diffToolkit = new DiffToolkit(editorKit);
		diffManager = diffToolkit.getDiffManager();

		// The diff stylesheet is loaded as a class resource and attached to the toolkit that
		// renders the diff.
		UserAgentStyleSheet uaSS = new UserAgentStyleSheet(editorKit.getComponent(),
				URLToolkit.getResource(com.dallator.eong.resources.DiffStyles.class, "diffStyles.css"));

		diffToolkit.setUserAgentStyleSheet(uaSS);
		xhtmlEditorKit = editorKit;

		notComparingRequirement.updateBooleanValue(true);
		comparingRequirement.updateBooleanValue(false);

	}

	public void init() {
		registerActions();
		registerActionNames();
	}

	/**
	 * Returns the names of the actions in versioTrackActionList
	 * which can be executed while in comparison mode.
	 */
	public ArrayList<String> getVersioTrackActionList() {
		// The returned list is the live internal list, not a copy.
		return versioTrackActionList;
	}
	/**
	 * Get a version of the requirement that will return false when comparisson is taking place
	 */
	public VersioTrackRequirement getVersioTrackRequirement() {
		return notComparingRequirement;
	}

	/**
	 * Returns the DiffToolkit that is used to manage comparison
	 * and accept/reject changes
	 */
	public DiffToolkit getDiffToolkit() {
		return diffToolkit;
	}
	
	/**
	 * Compares two documents, given the URL of the
	 * first, or <b>source</b> document and the second, or 
	 * <b>destination</b> document. The source URL is used
	 * as the name of the loaded comparison document.
	 */
	public void compareDocumentsFromURL(String srcUrl, String destUrl) {
		// The source URL doubles as the document name, so the loaded diff is always named unless
		// srcUrl is empty.
		compareDocumentsFromURL(srcUrl, destUrl, srcUrl);
	}

	/**
	 * Compares two documents, given the URL of the
	 * first, or <b>source</b> document and the second, or 
	 * <b>destination</b> document. The <code>docName</code>
	 * provides the name under which the comparison document is loaded.
	 */
	public void compareDocumentsFromURL(String srcUrl, String destUrl, String docName) {
		try {
			// If either URL is null, nothing happens and no error is reported.
			if ((srcUrl != null) && (destUrl != null)) {
				// Relative URLs are resolved against the editor's code base.
				String completeSrcUrl = URLToolkit.newURL(editor.getCodeBase().toString(), srcUrl).toString();
				String completeDestUrl = URLToolkit.newURL(editor.getCodeBase().toString(), destUrl).toString();

				XMLLoader docLoader = new XMLLoader();
				docLoader.setXHTML(true);

				String originalDocument = docLoader.load(URLToolkit.makeInputSource(completeSrcUrl)).getDocument();
				String editedDocument = docLoader.load(URLToolkit.makeInputSource(completeDestUrl)).getDocument();

				// The base diff index is reset to 0 before every diff.
				diffManager.setBaseDiffIndex(0);
				String diffBody = diffManager.diff(originalDocument, editedDocument);

				//Now that we have a complete diff, load it in the editor
				InputSource inSrc = new InputSource(new StringReader(diffBody));
				// The system id makes the destination URL the base for relative references inside
				// the loaded diff.
				inSrc.setSystemId(completeDestUrl);

				inComparisonMode = true;

				//If docName is specified, set diff as named document.
				//Else, set diff as nameless document
				if ((docName == null) || (docName.equals(""))) {
					// An empty or null name loads the diff as a nameless document.
					editor.getDocumentManager().loadSource(inSrc, 0);
				} else {
					editor.getDocumentManager().loadNamedDocument(inSrc, 0, docName);
				}
				
				inComparisonMode = false;

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Compares two documents, given the content of the
	 * first, or <b>source</b> document and the second, or 
	 * <b>destination</b> document. The comparison document
	 * is loaded without a name.
	 */
	public void compareDocumentsFromContent(String srcContent, String desContent) {
		// A null name means the diff is always loaded without a name.
		compareDocumentsFromContent(srcContent, desContent, null);
	}
	
	/**
	 * Compares two documents, given the content of the
	 * first, or <b>source</b> document and the second, or 
	 * <b>destination</b> document. The <code>docName</code>
	 * provides the name under which the comparison document is loaded.
	 */
	public void compareDocumentsFromContent(String srcContent, String desContent, String docName) {
		try {
			// If either content is null, nothing happens. The content is passed to the diff as
			// given, without being parsed first.
			if ((srcContent != null) && (desContent != null)) {
				XMLLoader docLoader = new XMLLoader();
				docLoader.setXHTML(true);


				diffManager.setBaseDiffIndex(0);
				String diffBody = diffManager.diff(srcContent, desContent);

				inComparisonMode = true;

				//If docName is specified, set diff as named document.
				//Else, set diff as nameless document
				if ((docName == null) || (docName.equals(""))) {
					editor.getDocumentManager().openDocument(diffBody);
				} else {
					editor.getDocumentManager().loadNamedDocumentContent(diffBody, docName);
				}
				
				inComparisonMode = false;

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Compares the given <b>source</b> document and current document
	 * as found in the editor.
	 */
	public void compareDocumentURLToEditorContent(String srcUrl) {
		compareDocumentURLToEditorContent(srcUrl, srcUrl);
	}

	/**
	 * Compares the given <b>source</b> document and current document
	 * as found in the editor, naming the comparison view with
	 * a given name.
	 */
	public void compareDocumentURLToEditorContent(String srcUrl, String docName) {
		try {
			if (srcUrl != null) {
				String completeSrcUrl = URLToolkit.newURL(editor.getCodeBase().toString(), srcUrl).toString();

				XMLLoader docLoader = new XMLLoader();
				docLoader.setXHTML(true);

				String originalDocument = docLoader.load(URLToolkit.makeInputSource(completeSrcUrl)).getDocument();

				diffManager.setBaseDiffIndex(0);
				// The editor's current content is the destination side of the comparison, so the
				// diff compares the loaded source against the unsaved edits.
				String body = editor.getDocumentManager().getSerializedText();
				String diffBody = diffManager.diff(originalDocument, body);

				InputSource inSrc = new InputSource(new StringReader(diffBody));

				inComparisonMode = true;
				//If docName is specified, set diff as named document.
				//Else, set diff as nameless document
				if ((docName == null) || (docName.equals(""))) {
					editor.getDocumentManager().loadSource(inSrc, 0);
				} else {
					editor.getDocumentManager().loadNamedDocument(inSrc, 0, docName);
				}
				
				inComparisonMode = false;

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Compares the given <b>source</b> document content and current document
	 * as found in the editor, naming the comparison view with
	 * a given name.
	 */
	public void compareDocumentContentToEditorContent(String content, String docName) {
		try {

			XMLLoader docLoader = new XMLLoader();
			docLoader.setXHTML(true);

			// Unlike the other compare methods, there is no null check here. Content is passed
			// straight to the diff.
			String originalDocument = content;
			diffManager.setBaseDiffIndex(0);
			String body = editor.getDocumentManager().getSerializedText();
			String diffBody = diffManager.diff(originalDocument, body);

			InputSource inSrc = new InputSource(new StringReader(diffBody));

			inComparisonMode = true;
			//If docName is specified, set diff as named document.
			//Else, set diff as nameless document
			if ((docName == null) || (docName.equals(""))) {
				editor.getDocumentManager().loadSource(inSrc, 0);
			} else {
				editor.getDocumentManager().loadNamedDocument(inSrc, 0, docName);
			}
			inComparisonMode = false;

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Ends the Comparison mode. The comparison actions are disabled,
	 * ending the option of accepting/rejecting changes, as well as
	 * navigating between changes. The changes are shown inline again,
	 * the undo history is discarded and the host page is notified.
	 */
	public void endComparisonMode() {
		// Comparison actions are disabled, the display goes back to inline mode, and the undo
		// history is dropped. Undo therefore cannot step back into comparison edits.
		notComparingRequirement.updateBooleanValue(true);
		comparingRequirement.updateBooleanValue(false);
		diffToolkit.setChangesDisplayMode(0);
		editor.getDocumentManager().getUndoManager().discardAllEdits();
		fireEventHandler("ONCOMPARISONMODEENDED");
	}

	/**
	 * Begins the Comparison mode. The comparison actions are enabled,
	 * allowing the option of accepting/rejecting changes, as well as
	 * navigating between changes.
	 * <br><br>
	 * Here we also disable the source view and ask the host page to
	 * update its document palette, then discard the undo history and
	 * notify the host page.
	 */
	public void startComparisonMode() {
		// The requirement flip enables the comparison actions. The undo history is cleared before
		// the host is notified.
		notComparingRequirement.updateBooleanValue(false);
		comparingRequirement.updateBooleanValue(true);
		editor.getMainPanel().setSourceViewEnabled(false);
		editor.getJavaScriptManager().call( editor.getJSObjectName() + ".updateDocumentPalette", "");
		editor.getDocumentManager().getUndoManager().discardAllEdits();
		fireEventHandler("ONCOMPARISONMODESTARTED");
	}

	/**
	 * True only while a compare method is loading its diff, not for the whole time comparison
	 * actions are enabled.
	 */
	public boolean isComparisonMode() {
		return inComparisonMode;
	}

	public boolean hasChanges() {
		// A null or empty diff list both count as no changes.
		if ((diffToolkit.getDiffManager().getListDiff() != null) && (diffToolkit.getDiffManager().getListDiff().size() > 0)) {
			return true;
		} else {
			return false;
		}
	}

	class DisableComparisonModeAction extends XMLAction {

		VersioTrackModule owner;

		public DisableComparisonModeAction(String name, boolean requiresFocus, XMLEditorKit kit, String localeEntryKey,
				VersioTrackModule owner) {
			super(name, requiresFocus, kit, localeEntryKey);
			this.owner = owner;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// With no pending changes, comparison mode ends without asking.
			if (!hasChanges()) {
				endComparisonMode();
			} else {

				/*
				 * Before ending the comparison mode, if there are current changes
				 * ask whether to accept or reject them all
				 */
				Object[] options = {
					editor.getLocaleCodeFromString("L_ACCEPT_ALL_DIFF"),
					editor.getLocaleCodeFromString("L_REJECT_ALL_DIFF"),
					editor.getLocaleCodeFromString("L_CANCEL_BUTTON")
				};
				// The default button is Cancel (options[2]). The return value is the index of the
				// chosen option.
				int n = JOptionPane.showOptionDialog(editor.getMainPanel(),
						editor.getLocaleCodeFromString("L_END_COMPARISON_MODE_DIALOG_PROMPT"),
						editor.getLocaleCodeFromString("L_END_COMPARISON_MODE_DIALOG_TITLE"),
						JOptionPane.YES_NO_CANCEL_OPTION,
						JOptionPane.WARNING_MESSAGE, null, options, options[2]);
				// Closing the dialog returns JOptionPane.CLOSED_OPTION (-1). No case matches it,
				// so it behaves like Cancel.
				switch (n) {
					case 0:
						// All changes are accepted or rejected through the registered action
						// before comparison mode ends, so the host also receives the matching
						// all-changes event.
						editor.getAPIWrapper().invokeAction(ACCEPT_ALL_DIFF, null);
						endComparisonMode();
						break;
					case 1:
						editor.getAPIWrapper().invokeAction(REJECT_ALL_DIFF,null);
						endComparisonMode();
						break;
					case 2:
						break;
				}
			}

		}
	}
}
