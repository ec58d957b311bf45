/*
 * Wires annotation (review comment) support into an XMLEditorKit by registering insert, edit and
 * remove actions, plus three display-mode actions that replace the kit's generic comment display
 * actions. NewAnnotation captures the user name, initials and a timestamp for inserts, while
 * EditedAnnotation captures the current comment range, the user and a timestamp for edits. Both
 * take this snapshot in load() and reuse it until the next load. The action classes read JSON or
 * raw text from the ActionEvent command and hand it to these helpers, which run CommentInsertion,
 * CommentChange or CommentDeletion operations on the kit. The two get...Json methods report the
 * snapshots back as JSON, using the same keys the actions read.
 */
package com.dallator.eong.modules;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.comments.CommentChange;
import com.dallator.edf.comments.CommentConfig;
import com.dallator.edf.comments.CommentDeletion;
import com.dallator.edf.comments.CommentInsertion;
import com.dallator.edf.comments.CommentListStyleRange;
import com.dallator.edf.comments.CommentToolkit;
import com.dallator.eong.host.LocaleStrings;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.NodeRange;

import java.awt.event.ActionEvent;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AnnotationModule {

	/*
	 * edit-annotation: 
	 * changes the current annotation
	 * 
	 * remove-annotation: 
	 * removes an annotation
	 * 
	 * insert-annotation:   
	 * inserts a new annotation
	 * 
	 * show-annotations-disabled, show-annotations-inline, show-annotations-bubbles:
	 * set the display mode of the annotations
	 */
	
	//annotation namespace
	public static final CommentConfig commentConfig =
	    new CommentConfig("http://www.dallator.com/review", "ro", "annotationstart", "annotationend", "uid", 2, "author", "date", "text");
	/**
	 * Names under which registerActions stores the three annotation actions in the editor kit.
	 */
	public static final String EDIT_ANNOTATION = "edit-annotation";
	public static final String INSERT_ANNOTATION = "insert-annotation";
	public static final String REMOVE_ANNOTATION = "remove-annotation";

	
	/**
	 * Names of the display-mode actions; registerActions binds them to modes 0, 1 and 2 in this
	 * order.
	 */
	public static final String SHOW_DISABLED = "show-annotations-disabled";
	public static final String SHOW_INLINE = "show-annotations-inline";
	public static final String SHOW_BUBBLES = "show-annotations-bubbles";
	
	
	/**
	 * JSON keys shared by the actions that parse event commands and by the get...Json methods that
	 * build replies; UID_KEY carries the initials for new annotations and the uid value for edited
	 * ones.
	 */
	public static final String AUTHOR_KEY = "author";
	public static final String DATE_KEY = "date";
	public static final String TEXT_KEY = "text";
	public static final String UID_KEY = "uid";
	
	private XMLEditorKit editorKit = null;
	private LocaleStrings localizer = null;
	/**
	 * Stays null until startEditing runs; registerActions passes its current value, so if it is
	 * still null the edit action creates and keeps its own EditedAnnotation instead of this one.
	 */
	private EditedAnnotation editAnnotation = null;
	/**
	 * Set by registerActions or startInserting; the insert action shares this instance.
	 */
	private NewAnnotation insertAnnotation = null;

	public AnnotationModule(XMLEditorKit p_editorKit, LocaleStrings p_localizer) {
		editorKit = p_editorKit;
		localizer = p_localizer;
	}

	/**
	 * Creates insertAnnotation first if needed, so the insert action and getNewAnnotationJson work
	 * on the same NewAnnotation; labels come from the localizer given to the constructor.
	 */
	public void registerActions() {
		
		/*
		 * register EONG specific actions
		 */
		
		//insert annotation
		if (insertAnnotation == null) {
			insertAnnotation = new NewAnnotation(editorKit);
		}
		editorKit.putAction(new InsertAnnotationAction(INSERT_ANNOTATION, editorKit, localizer.getLocaleCode("L_INSERT_ANNOTATION_DIALOG"), insertAnnotation));
		//edit annotation
		editorKit.putAction(new EditAnnotationAction(EDIT_ANNOTATION, editorKit, localizer.getLocaleCode("L_EDIT_ANNOTATION_DIALOG"), editAnnotation));
		//remove annotation
		editorKit.putAction(new RemoveAnnotationAction(REMOVE_ANNOTATION, editorKit, localizer.getLocaleCode("L_REMOVE_ANNOTATION")));
		
		//change annotation style actions
		editorKit.removeAction(editorKit.getAction("show-comments-bubbles"));
		editorKit.removeAction(editorKit.getAction("show-comments-inline"));
		editorKit.removeAction(editorKit.getAction("show-comments-disabled"));
		editorKit.putAction(new CommentListStyleRange.SetDisplayModeAction(SHOW_DISABLED, editorKit, localizer.getLocaleCode("L_SHOW_ANNOTATIONS_DISABLED"), 0));
		editorKit.putAction(new CommentListStyleRange.SetDisplayModeAction(SHOW_INLINE, editorKit, localizer.getLocaleCode("L_SHOW_ANNOTATIONS_INLINE"), 1));
		editorKit.putAction(new CommentListStyleRange.SetDisplayModeAction(SHOW_BUBBLES, editorKit, localizer.getLocaleCode("L_SHOW_ANNOTATIONS_BUBBLES"), 2));
	}

	/**
	 * Creates the shared EditedAnnotation on first call, then reloads it so it points at the
	 * comment current at this moment, with a fresh user name and timestamp.
	 */
	public void startEditing() {
		if (editAnnotation == null) {
			editAnnotation = new EditedAnnotation(editorKit);
		}
		editAnnotation.load();		
	}

	/**
	 * Refreshes the user name, initials and timestamp that later inserts and getNewAnnotationJson
	 * will use.
	 */
	public void startInserting() {
		if (insertAnnotation == null) {
			insertAnnotation = new NewAnnotation(editorKit);
		}
		insertAnnotation.load();	
	}

	/**
	 * @return the data of the edited annotation, or null if there is none
	 */
	public JSONObject getEditedAnnotationJson() {
		
		// Builds the JSON from the edit snapshot and skips each empty value; for example, author
		// and date set but no text or uid gives an object with only author and date, while all
		// four empty yields null. A JSONException is printed and also ends in null.
		if (editAnnotation != null) {
			JSONObject data = new JSONObject();
			try {
				if (!editAnnotation.getAuthor().equals("")) {
					data.put(AUTHOR_KEY, editAnnotation.getAuthor());
				}
				if (!editAnnotation.getDate().equals("")) {
					data.put(DATE_KEY, editAnnotation.getDate());
				}
				if (!editAnnotation.getText().equals("")) {
					data.put(TEXT_KEY, editAnnotation.getText());
				}
				if (!editAnnotation.getUid().equals("")) {
					data.put(UID_KEY, editAnnotation.getUid());
				}
				if (data.length() > 0) {
					return data;
				}
				else {
					return null;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * @return the data of the new annotation, or null if there is none
	 */
	public JSONObject getNewAnnotationJson() {

		// Same pattern for the insert snapshot but with no text; the initials are stored under the
		// uid key, the same key InsertAnnotationAction reads them from.
		if (insertAnnotation != null) {
			JSONObject data = new JSONObject();
			try {
				if (!insertAnnotation.getAuthor().equals("")) {
					data.put(AUTHOR_KEY, insertAnnotation.getAuthor());
				}
				if (!insertAnnotation.getDate().equals("")) {
					data.put(DATE_KEY, insertAnnotation.getDate());
				}
				if (!insertAnnotation.getInitials().equals("")) {
					data.put(UID_KEY, insertAnnotation.getInitials());
				}
				if (data.length() > 0) {
					return data;
				}
				else {
					return null;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
		
	}
	
	/**
	 * Snapshot of the data stamped on a new annotation; the constructor already calls load, so the
	 * getters return values as soon as it is built.
	 */
	public static class NewAnnotation {
		
		private String author = null;
		private String initials = null;
		private String date = null;
		private XMLEditorKit editorKit = null;
		
		public NewAnnotation(XMLEditorKit p_editorKit) {
			editorKit = p_editorKit;
			load();
		}
		
		private void loadUserName() {
			author = SystemToolkit.getUserName();
		}

		/**
		 * Depends on author, which is why load sets the user name first.
		 */
		private void loadInitials() {
			initials = SystemToolkit.getUserInitials(author);
		}

		private void loadDate() {
			// Local time of the load call in year-month-day hour:minute:second form; a new
			// formatter is created on each call.
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			date = fmt.format(new Date());
		}

		/**
		 * @return the author
		 */
		public String getAuthor() {
			return author;
		}

		/**
		 * @return the initials
		 */
		public String getInitials() {
			return initials;
		}
		
		/**
		 * @return the date
		 */
		public String getDate() {
			return date;
		}

		/**
		 * Order matters: loadInitials derives the initials from the author set by loadUserName.
		 */
		public void load() {
			loadUserName();
			loadInitials();			
			loadDate();
		}

		/**
		 * @param text
		 * @param p_author 
		 * @param p_initials
		 */
		public void insertComment(String text, String p_author, String p_initials) {

        // Author and initials come from the caller, but the date is the one captured at the last
        // load, not the time of this call.
        CommentInsertion insertCommentOperation = new CommentInsertion(editorKit);
        insertCommentOperation.setPresentationName("Annotation Inserted");
        insertCommentOperation.setAuthor(p_author);
        insertCommentOperation.setInitials(p_initials);
        insertCommentOperation.setDate(date);
        insertCommentOperation.setText(text);
        insertCommentOperation.perform();

		}
		
	}

	/**
	 * Insert action whose event command is a JSON object with optional author, uid (initials) and
	 * text entries; absent entries fall back to the NewAnnotation snapshot, and absent text falls
	 * back to the empty string.
	 */
	public static class InsertAnnotationAction extends CommentToolkit.InsertCommentAction {

		private NewAnnotation insertAnnotation = null;
		private XMLEditorKit editorKit = null;
		
		public InsertAnnotationAction(String p_actionName, XMLEditorKit p_editorKit, String p_label, NewAnnotation p_insertAnnotation) {
			super(p_actionName, true, p_editorKit, p_label);
			insertAnnotation = p_insertAnnotation;
			editorKit = p_editorKit;
		}

		@Override
		protected void actionPerformedImpl(ActionEvent evt) {
			// Only null when built with a null NewAnnotation; the fallback snapshot is created
			// here and kept for later calls.
			if (insertAnnotation == null) {
				insertAnnotation = new NewAnnotation(editorKit);
			}
			String author = insertAnnotation.getAuthor();
			String initials = insertAnnotation.getInitials();
			String text = "";
			
			JSONObject data;
			try {
				// A command that is not a JSON object, including an empty one, throws
				// JSONException, and the method returns without inserting anything. For example,
				// {"text":"Check this"} inserts that text under the snapshot's author and
				// initials.
				data = new JSONObject(evt.getActionCommand());
				if (data.has(AUTHOR_KEY)) {
					author = data.getString(AUTHOR_KEY);
				}
				if (data.has(UID_KEY)) {
					initials = data.getString(UID_KEY);
				}
				if (data.has(TEXT_KEY)) {
					text = data.getString(TEXT_KEY);
				}
			} catch (JSONException e) {
				return;
			}
			insertAnnotation.insertComment(text, author, initials);
		}
	}

	/**
	 * Remove action that deletes whatever getCurrentCommentList returns, as one CommentDeletion
	 * operation.
	 */
	public static class RemoveAnnotationAction extends CommentToolkit.RemoveCommentAction {
		
		public RemoveAnnotationAction(String p_actionName, XMLEditorKit p_editorKit, String p_label) {
			super(p_actionName, true, p_editorKit, p_label);
		}

		@Override
		protected void actionPerformedImpl(ActionEvent evt) {

			CommentDeletion deleteCommentOperation = new CommentDeletion(getEditorKit());
			
			deleteCommentOperation.setPresentationName("Annotation Deleted");
			
			deleteCommentOperation.setCommentList(getCurrentCommentList());
	
			deleteCommentOperation.perform();
		}
		
	}
	
	
		/**
		 * Edit action whose event command is used verbatim as the new annotation text and is not
		 * parsed as JSON.
		 */
		public static class EditAnnotationAction extends CommentToolkit.EditCommentAction {
		
			private XMLEditorKit editorKit = null;
			private EditedAnnotation editAnnotation = null;
			
			public EditAnnotationAction(String p_actionName, XMLEditorKit p_editorKit, String p_label, EditedAnnotation p_editAnnotation) {
				super(p_actionName, true, p_editorKit, p_label);
				editorKit = p_editorKit;
				editAnnotation = p_editAnnotation;
			}

			@Override
			protected void actionPerformedImpl(ActionEvent evt) {

				if (editAnnotation == null) {
					editAnnotation = new EditedAnnotation(editorKit);
				}
				// Reloading right before the change picks up the comment current at this event and
				// restamps author and date, so the edit is recorded under the current user and
				// time.
				editAnnotation.load();
				editAnnotation.applyChange(evt.getActionCommand());
			}
			
		}
		
		/**
		 * Snapshot for an edit: the target comment range plus the user and time to record; author
		 * and date start empty and comment null until load, which the constructor calls.
		 */
		public static class EditedAnnotation {

			private String author = "";
			private NodeRange comment;
			private String date = "";
			private XMLEditorKit editorKit;
			
			public EditedAnnotation(XMLEditorKit p_editorKit) {
				editorKit = p_editorKit;
				load();
			}

			/**
			 * @param text
			 */
			public void applyChange(String text) {
				// Any exception from building or performing the change is printed and swallowed,
				// so the caller gets no signal of failure.
				try {
					CommentChange changeCommentOperation = new CommentChange(editorKit);
	
					changeCommentOperation.setPresentationName("Annotation Edited");
					
					// Uses the comment captured at the last load; if the selection has moved since
					// then, the earlier comment is the one changed.
					changeCommentOperation.setComment(comment);
					changeCommentOperation.setAuthor(author);
					changeCommentOperation.setDate(date);
					changeCommentOperation.setText(text);
					
					//performing modification
					changeCommentOperation.perform();
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}

			private void loadUserName() {
				author = SystemToolkit.getUserName();
			}

			/**
			 * Public, unlike the other loaders, so a caller can retarget the comment without
			 * restamping author and date.
			 */
			public void loadComment() {
				comment = editorKit.getCommentToolkit().getCurrentComment();
			}

			private void loadDate() {
				SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				date = fmt.format(new Date());
			}

			/**
			 * @return the author
			 */
			public String getAuthor() {
				return author;
			}

			/**
			 * @return the date
			 */
			public String getDate() {
				return date;
			}

			/**
			 * 
			 * @return the text
			 */
			public String getText() {
				// Reads the text of the loaded comment through the kit's current CommentConfig;
				// with no config it returns the empty string, which getEditedAnnotationJson then
				// leaves out.
				CommentConfig cc = editorKit.getCommentToolkit().getCommentConfig();
				if (cc != null) {
					return cc.getText(comment);
				}
				return "";
			}
			
			/**
			 * 
			 * @return the uid
			 */
			public String getUid() {
				CommentConfig cc = editorKit.getCommentToolkit().getCommentConfig();
				if (cc != null) {
					return cc.getUidValue(comment);
				}
				return "";
			}

			/**
			 * Loads the comment first, then the user and date; each call overwrites all three.
			 */
			public void load() {
				loadComment();
				loadUserName();
				loadDate();
			}
		
		}

}
