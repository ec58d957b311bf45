package com.dallator.edf;

import com.dallator.edf.action.ActionPerformedEvent;
import com.dallator.edf.block.BlockToolkit;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.changes.ChangeToolkit;
import com.dallator.edf.comments.CommentToolkit;
import com.dallator.edf.container.ContainerToolkit;
import com.dallator.edf.inline.InlineToolkit;
import com.dallator.edf.lists.ListToolkit;
import com.dallator.edf.references.ReferenceToolkit;
import com.dallator.edf.rootblock.RootBlockToolkit;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.util.SystemToolkit;
import com.dallator.util.action.DefaultAction;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

/**
 * XMLAction is the base class for all XML-Editor Framework actions.
 *
 * XMLActions provide a programmatic API for the highlevel functionality
 * available in the XML Editor Framework.  Therefore there is a set of actions
 * for the various families of Actions: inline actions, block actions, container
 * actions, etc.
 *
 *
 */
public abstract class XMLAction extends DefaultAction {

	/** Name of the editor kit property. */
	public static final String EDITOR_KIT_PROPERTY_NAME = "editorKit";
	
	/** Key under which the public name is stored. */
	public static final String PUBLIC_NAME = "PublicName";

	public static final String PUBLIC_NAME_BEAN_PROPERTY = "publicName";

	/**
	 * The action's id.
	 */
	private final String actionId;

	/**
	 * Indicates whether or not the action is made accessible to the user.
	 */
	private final boolean accessible;

	/**
	 * The editor kit that this action is associated with.
	 */
	private XMLEditorKit editorKit;
	
	/** <code>true</code> if this action was initialized. */
	private boolean initialized;

	/**
	 * Creates a new XMLAction with the id, accessible flag and editor kit.
	 *
	 * @param id The id for the action
	 * @param accessible Whether the action is accessible to the user
	 * @param kit The editor kit that the action is associated with
	 */
	public XMLAction(String id, boolean accessible, XMLEditorKit kit) {
		super();
		this.actionId = id;
		this.accessible = accessible;
		// setEditorKit is final, so this constructor call cannot reach a subclass override on a
		// partly built object. A change event fires only when SystemToolkit.objectEquals reports
		// the kit as different from the initial null.
		setEditorKit(kit);
	}

	/**
	 * Creates a new XMLAction with the id, accessible flag, editor kit and name.
	 *
	 * @param id The id for the action
	 * @param accessible Whether the action is accessible to the user
	 * @param kit The editor kit that the action is associated with
	 * @param name
	 */
	public XMLAction(String id, boolean accessible, XMLEditorKit kit, String name) {
		super(name);
		this.actionId = id;
		this.accessible = accessible;
		setEditorKit(kit);
	}

	/**
	 * Creates a new XMLAction with the id, accessible flag, editor kit, name
	 * and icon.
	 *
	 * @param id The id for the action
	 * @param accessible Whether the action is accessible to the user
	 * @param kit The editor kit that the action is associated with
	 * @param name
	 * @param icon
	 */
	public XMLAction(String id, boolean accessible, XMLEditorKit kit, String name, Icon icon) {
		super(name, icon);
		this.actionId = id;
		this.accessible = accessible;
		setEditorKit(kit);
	}

	/**
	 * Returns the action's id.
	 *
	 * @return The action's id
	 */
	public final String getId() {
		return actionId;
	}

	/**
	 * Returns whether the action is accessible to the user.
	 *
	 * @return Whether the action should be accessible to the user
	 */
	public final boolean isAccessible() {
		return accessible;
	}


	/**
	 * Returns the description for accessibility, that's the name or id if no name
	 * is specified.
	 */
	public String getAccessibleDescription() {
		// try user name
		Object publicName = getValue(PUBLIC_NAME);
		// The fallback order is public name, then NAME, then the id. A missing or non-String value
		// fails instanceof and falls through to the next.
		if (publicName instanceof String) {
			return (String)publicName;
		}
		// try default name
		Object name = getValue(NAME);
		if (name instanceof String) {
			return (String)name;
		}
		// finally return id
		return actionId;
	}


	/**
	 * Associates the specified editor kit with this action
	 *
	 * @param editorKit editor kit to associate with this action
	 */
	public final void setEditorKit(XMLEditorKit editorKit) {
		// No event is fired when the same kit is set again, as judged by
		// SystemToolkit.objectEquals.
		if (! SystemToolkit.objectEquals(editorKit, this.editorKit)) {
			// fire change event
			XMLEditorKit oldValue = this.editorKit;
			// Assigned before firing, so listeners that call getEditorKit already see the new kit.
			this.editorKit = editorKit;
			firePropertyChange(EDITOR_KIT_PROPERTY_NAME, oldValue, editorKit);
		}
	}

	/**
	 * Returns the editor kit that this action is associated with
	 *
	 * @return The editor kit that this action is associated with
	 */
	public final XMLEditorKit getEditorKit() {
		return editorKit;
	}


	/**
	 * Sets the user visible name, in opposite to the present name being the
	 * technical one being used internally to identify the action.
	 * @param name
	 */
	public void setPublicName(String name) {
		// A null name leaves hasPublicName false, since null is never a String.
		putValue(PUBLIC_NAME, name);
	}

	/**
	 * Returns <code>true</code> if this action has a public name being different to
	 * the technical one being used internally.
	 * @return <code>true</code> if this action has a public name being different to
	 * the technical one being used internally.
	 */
	public boolean hasPublicName() {
		// Any non-String value, including null, counts as no public name.
		return getValue(PUBLIC_NAME) instanceof String;
	}

	/**
	 * Returns the public name of this action.
	 * @return the public name of this action.
	 * @see #setPublicName
	 * @see #hasPublicName
	 */
	public String getPublicName() {
		Object name = getValue(PUBLIC_NAME);
		return ((name instanceof String) ? (String)name : null);
	}

	/**
	 * Initializes this action.
	 */
	protected void init() {
		// flag it as initialized
		initialized = true;
	}

	/**
	 * Releases this action.
	 */
	protected void release() {
		// flag it as uninitialized
		initialized = false;
	}

	/**
	 * Returns <code>true</code> if this action was initialized.
	 * This is generally the case the time between creation and release.
	 * @return <code>true</code> if this action was initialized.
	 */
	public final boolean isInitialized() {
		return initialized;
	}

	/**
	 * Initializes document specific data.
	 */
	protected void initDocument() {

	}

	/**
	 * Releases document specific data.
	 */
	protected void releaseDocument() {

	}


	/**
	 * Fires action to toolkit to filter it's behavior.
	 * @param action action that is to filter its behavior
	 * @param actionEvent event that was fired on action
	 * @return <code>true</code> only if action is to perform its actual behavior
	 */
	protected boolean fireFilterEvent(XMLAction action, ActionEvent actionEvent) {
		// Without a kit the filter answers false, so the action skips its behavior instead of
		// running unfiltered.
		if (editorKit != null) {
			return editorKit.filterAction(action, actionEvent);
		}
		else {
			return false;
		}
	}

	/**
	 * Fires action to toolkit that action was performed.
	 * @param actionPerformedEvent event that contains all necessary info about performed action
	 */
	protected void firePerformedEvent(ActionPerformedEvent actionPerformedEvent) {
		// Without a kit the performed event is dropped without notice.
		if (editorKit != null) {
			editorKit.fireActionPerformed(actionPerformedEvent);
		}
	}
	
	/**
	 * Convenient method to get component this action is registered to.
	 * @return the component this action is registered to.
	 */
	public final EditorComponent getComponent() {
		// This and the toolkit getters below return null while no kit is set, so callers must
		// check the result before use.
		if (editorKit != null) {
			return editorKit.getComponent();
		}
		else {
			return null;
		}
	}

	/**
	 * Convenient method to get the change toolkit.
	 * @return the change toolkit
	 */
	public final ChangeToolkit getChangeToolkit() {
		if (editorKit != null) {
			return editorKit.getChangeToolkit();
		}
		else {
			return null;
		}
	}

	/**
	 * Convenient method to get the inline toolkit.
	 * @return the inline toolkit
	 */
	public final InlineToolkit getInlineToolkit() {
		if (editorKit != null) {
			return editorKit.getInlineToolkit();
		}
		else {
			return null;
		}
	}

	/**
	 * Convenient method to get the block toolkit.
	 * @return the block toolkit
	 */
	public final BlockToolkit getBlockToolkit() {
		if (editorKit != null) {
			return editorKit.getBlockToolkit();
		}
		else {
			return null;
		}
	}

	/**
	 * Convenient method to get the container toolkit.
	 * @return the container toolkit
	 */
	public final ContainerToolkit getContainerToolkit() {
		if (editorKit != null) {
			return editorKit.getContainerToolkit();
		}
		else {
			return null;
		}
	}

	/**
	 * Convenient method to get the list toolkit.
	 * @return the list toolkit
	 */
	public final ListToolkit getListToolkit() {
		if (editorKit != null) {
			return editorKit.getListToolkit();
		}
		else {
			return null;
		}
	}

	/**
	 * Convenient method to get the table toolkit.
	 * @return the table toolkit
	 */
	public final TableToolkit getTableToolkit() {
		if (editorKit != null) {
			return editorKit.getTableToolkit();
		}
		else {
			return null;
		}
	}

	/**
	 * Convenient method to get the rootblock toolkit.
	 * @return the rootblock toolkit
	 */
	public final RootBlockToolkit getRootBlockToolkit() {
		if (editorKit != null) {
			return editorKit.getRootBlockToolkit();
		}
		else {
			return null;
		}
	}

	/**
	 * Convenient method to get the comments toolkit.
	 * @return the comments toolkit
	 */
	public final CommentToolkit getCommentToolkit() {
		if (editorKit != null) {
			return editorKit.getCommentToolkit();
		}
		else {
			return null;
		}
	}

	/**
	 * Convenient method to get the references toolkit.
	 * @return the references toolkit
	 */
	public final ReferenceToolkit getReferenceToolkit() {
		if (editorKit != null) {
			return editorKit.getReferenceToolkit();
		}
		else {
			return null;
		}
	}

	/**
	 * Convenient method to get the document.
	 * @return the document
	 */
	public final PSVIDocumentImplExt getDocument() {
		// Null when either the kit or its component is missing.
		if (editorKit != null) {
			EditorComponent component = editorKit.getComponent();
			if (component != null) {
				return component.getDocument();
			}
		}
		return null;
	}

	/**
	 * Convenient method to get caret of this action.
	 * @return caret
	 */
	public final Caret getCaret() {
		if (editorKit != null) {
			return editorKit.getCaret();
		}
		return null;
	}

}
