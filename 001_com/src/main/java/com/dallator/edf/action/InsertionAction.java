package com.dallator.edf.action;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.Insertion;

import org.w3c.dom.Node;

/**
 * Action to insert toplevel nodes into the current document selection
 * safe of DTD.
 */
public class InsertionAction extends DefaultXMLAction {

	/**
	 * This is null until init() and again after release(); the insert methods rely on
	 * getEditorKit() being non-null as a sign that it exists.
	 */
	private Insertion insertion;





	/**
	 * Constructs an Action to insert an XML node per String or a Node.
	 * @param name      name of the Action.
	 * @param enabled   flag that the Action is enabled initial.
	 * @param kit       the XMLEditorKit to edit.
	 * @param commandKey the action command key for the Action.
	 */
	public InsertionAction(String name, boolean enabled, XMLEditorKit kit, String commandKey) {
		super(name, enabled, kit, commandKey, 39);
	}




	protected Insertion getInsertion() {
		return insertion;
	}



	/**
	 * Invoked, when this Action added to an XMLEditorKit. Creates an Insertion
	 * for the XMLEditorKit.
	 */
	protected void init() {

		super.init();

		// A fresh Insertion is made for each kit, so no state carries over from an earlier kit.
		insertion = new Insertion(getEditorKit());
		// Inline formats at the cursor are applied to the inserted content.
		insertion.setApplyInlineFormats(true);
		insertion.setRecorderByChangeToolkit();
	
	}

	/**
	 * Invoked, when this XMLAction removed from an XMLEditorKit. Discards the
	 * Insertion.
	 */
	protected void release() {
		insertion = null;
		super.release();
	}

	
	
	/**
	 * Inserts a Node at the current Position. The presentation name is set to
	 * "Insertion".
	 */
	public void insertNode(Node node) {
		insertNode(node, "Insertion");
	}

	/**
	 * Inserts a Node at the current Position.
	 * @param node  the Node to insert.
	 * @param presentationName  the presentation name of the undoable operation
	 *                          to create.
	 */
	public void insertNode(Node node, String presentationName) {
		// Without a kit nothing is inserted and no error is raised.
		if (getEditorKit() != null) {
			try {
				// set Node to insert
				insertion.setNode(node);

				// set Presentation Name
				insertion.setPresentationName(presentationName);
				insertion.perform();
			} catch (Throwable throwable) {
				// Errors are only printed to the console; callers get no sign that the insertion
				// failed.
				throwable.printStackTrace();
			}	
		}
	}

	/**
	 * Inserts a Node at the current Position. The position argument is
	 * ignored.
	 * @param node       the Node to insert.
	 * @param position   not used.
	 * @param presentationName  the presentation name of the insertion.
	 */
	public void insertNode(Node node, int position, String presentationName) {
		// The position is dropped; the insertion always happens at the current selection.
		insertNode(node, presentationName);
	}

	/**
	 * Inserts a xml string at the current text cursor position.The Node  
	 * will be determined automatically. The presentation name is set to
	 * "Insertion".
	 * @param text  the xml string to insert.
	 */
	public void insertString(String text) {
		insertString(text, "Insertion");
	}

	/**
	 * Inserts a xml string at the current text cursor position. The Node  
	 * will be determined automatically. 
	 * @param text  the xml string to insert.
	 * @param presentationName  the presentation name of the insertion.
	 */
	public void insertString(String text, String presentationName) {
		if (getEditorKit() != null) {
			try {
				
				// set xml string to insert
				insertion.setNodeByString(text);

				// set Presentation Name
				insertion.setPresentationName(presentationName);
				insertion.perform();
			} catch (Throwable throwable) {
				throwable.printStackTrace();
			}	
		}
	}
}
