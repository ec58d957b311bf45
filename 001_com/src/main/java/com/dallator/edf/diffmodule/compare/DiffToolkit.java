package com.dallator.edf.diffmodule.compare;

import com.dallator.edf.EditorComponent;
import com.dallator.edf.UserAgentStyleSheet;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.action.DefaultXMLAction;
import com.dallator.edf.caret.Caret;
import com.dallator.util.dom.BoundaryPoint;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Holds the <code>DiffManager</code> of an editor kit and the actions that review the
 * differences of a comparison document: accept or reject the difference at the caret, all of
 * them, move to the next or previous one, and choose how changes are shown.
 */
public class DiffToolkit {

	/** Changes are shown inline. */
	public static final int DISPLAY_INLINE = 0;

	/** Insertions are shown as bubbles. */
	public static final int DISPLAY_INSERTION_BUBBLES = 1;

	/** Deletions are shown as bubbles. */
	public static final int DISPLAY_DELETION_BUBBLES = 2;

	private final XMLEditorKit editorKit;

	private final DiffManager diffManager;

	private UserAgentStyleSheet userAgentStyleSheet;

	private int changesDisplayMode = DISPLAY_INLINE;

	private final List<ShowChangesAction> showChangesActions = new ArrayList<ShowChangesAction>();

	public DiffToolkit(XMLEditorKit editorKit) {
		this.editorKit = editorKit;
		this.diffManager = new DiffManager(editorKit);
	}

	public XMLEditorKit getEditorKit() {
		return editorKit;
	}

	public DiffManager getDiffManager() {
		return diffManager;
	}

	/**
	 * Sets the style sheet that renders the difference elements. It attaches itself to the
	 * component's views.
	 */
	public void setUserAgentStyleSheet(UserAgentStyleSheet userAgentStyleSheet) {
		this.userAgentStyleSheet = userAgentStyleSheet;
	}

	public UserAgentStyleSheet getUserAgentStyleSheet() {
		return userAgentStyleSheet;
	}

	/**
	 * Sets how changes are shown: <code>DISPLAY_INLINE</code>, <code>DISPLAY_INSERTION_BUBBLES</code>
	 * or <code>DISPLAY_DELETION_BUBBLES</code>. The show-changes action of that mode becomes the
	 * selected one.
	 */
	public void setChangesDisplayMode(int mode) {
		changesDisplayMode = mode;
		for (int i = 0; i < showChangesActions.size(); i++) {
			ShowChangesAction action = showChangesActions.get(i);
			action.setSelectedState(action.mode == mode);
		}
	}

	public int getChangesDisplayMode() {
		return changesDisplayMode;
	}

	/**
	 * Returns the difference element that holds the caret, or null.
	 */
	public Element getCurrentDiff() {
		return diffManager.getEnclosingDiff(getCaretNode());
	}

	/**
	 * Selects the next (or, with <code>backward</code>, the previous) difference from the caret.
	 * Returns false if there is none.
	 */
	public boolean selectDiff(boolean backward) {
		Node node = getCaretNode();
		Element current = diffManager.getEnclosingDiff(node);
		Node from = current == null ? node : backward ? current : DiffManager.nextNodeAfter(current);
		Element diff = diffManager.findDiff(from, backward);
		if (diff != null) {
			diffManager.selectDiffNode(diff);
			return true;
		}
		return false;
	}

	/**
	 * Accepts or rejects the difference at the caret, and then selects the next one if
	 * <code>selectNext</code> is set.
	 */
	public void resolveCurrentDiff(boolean accept, boolean selectNext, String undoName) {
		Element current = getCurrentDiff();
		if (current != null) {
			diffManager.resolveDiff(current, accept, selectNext, undoName);
		} else if (selectNext) {
			selectDiff(false);
		}
	}

	private Node getCaretNode() {
		EditorComponent component = diffManager.getComponent();
		Caret caret = component == null ? null : component.getCaret();
		BoundaryPoint dot = caret == null ? null : caret.getDot();
		if (dot == null || dot.getContainer() == null) {
			return null;
		}
		Node container = dot.getContainer();
		if (container.getNodeType() == Node.ELEMENT_NODE && dot.getOffset() < container.getChildNodes().getLength()) {
			return container.getChildNodes().item(dot.getOffset());
		}
		return container;
	}

	/**
	 * Base of the difference actions.
	 */
	public static class DiffAction extends DefaultXMLAction {

		private final DiffToolkit diffToolkit;

		public DiffAction(String name, boolean enabled, DiffToolkit diffToolkit, String shortDescription) {
			super(name, enabled, diffToolkit.getEditorKit(), shortDescription, REQUIRES_DOCUMENT);
			this.diffToolkit = diffToolkit;
		}

		public DiffToolkit getDiffToolkit() {
			return diffToolkit;
		}

		public DiffManager getDiffManager() {
			return diffToolkit.getDiffManager();
		}
	}

	public static class AcceptDiffAction extends DiffAction {
		public AcceptDiffAction(String name, boolean requiresFocus, DiffToolkit diffToolkit, String localeEntryKey) {
			super(name, requiresFocus, diffToolkit, localeEntryKey);
		}

		protected void actionPerformedImpl(ActionEvent e) {
			getDiffToolkit().resolveCurrentDiff(true, false, getId());
		}
	}

	public static class RejectDiffAction extends DiffAction {
		public RejectDiffAction(String name, boolean requiresFocus, DiffToolkit diffToolkit, String localeEntryKey) {
			super(name, requiresFocus, diffToolkit, localeEntryKey);
		}

		protected void actionPerformedImpl(ActionEvent e) {
			getDiffToolkit().resolveCurrentDiff(false, false, getId());
		}
	}

	public static class AcceptDiffFindNextAction extends DiffAction {
		public AcceptDiffFindNextAction(String name, boolean requiresFocus, DiffToolkit diffToolkit, String localeEntryKey) {
			super(name, requiresFocus, diffToolkit, localeEntryKey);
		}

		protected void actionPerformedImpl(ActionEvent e) {
			getDiffToolkit().resolveCurrentDiff(true, true, getId());
		}
	}

	public static class RejectDiffFindNextAction extends DiffAction {
		public RejectDiffFindNextAction(String name, boolean requiresFocus, DiffToolkit diffToolkit, String localeEntryKey) {
			super(name, requiresFocus, diffToolkit, localeEntryKey);
		}

		protected void actionPerformedImpl(ActionEvent e) {
			getDiffToolkit().resolveCurrentDiff(false, true, getId());
		}
	}

	public static class AcceptAllDiffAction extends DiffAction {
		public AcceptAllDiffAction(String name, boolean requiresFocus, DiffToolkit diffToolkit, String localeEntryKey) {
			super(name, requiresFocus, diffToolkit, localeEntryKey);
		}

		protected void actionPerformedImpl(ActionEvent e) {
			getDiffManager().resolveAllDiff(true, getId());
		}
	}

	public static class RejectAllDiffAction extends DiffAction {
		public RejectAllDiffAction(String name, boolean requiresFocus, DiffToolkit diffToolkit, String localeEntryKey) {
			super(name, requiresFocus, diffToolkit, localeEntryKey);
		}

		protected void actionPerformedImpl(ActionEvent e) {
			getDiffManager().resolveAllDiff(false, getId());
		}
	}

	public static class GotoNextDiffAction extends DiffAction {
		public GotoNextDiffAction(String name, boolean requiresFocus, DiffToolkit diffToolkit, String localeEntryKey) {
			super(name, requiresFocus, diffToolkit, localeEntryKey);
		}

		protected void actionPerformedImpl(ActionEvent e) {
			getDiffToolkit().selectDiff(false);
		}
	}

	public static class GotoPrevDiffAction extends DiffAction {
		public GotoPrevDiffAction(String name, boolean requiresFocus, DiffToolkit diffToolkit, String localeEntryKey) {
			super(name, requiresFocus, diffToolkit, localeEntryKey);
		}

		protected void actionPerformedImpl(ActionEvent e) {
			getDiffToolkit().selectDiff(true);
		}
	}

	/**
	 * Switches the toolkit to one display mode of the changes; selected while that mode is on.
	 */
	public static class ShowChangesAction extends DiffAction {

		final int mode;

		public ShowChangesAction(String name, DiffToolkit diffToolkit, String localeEntryKey, int mode) {
			super(name, true, diffToolkit, localeEntryKey);
			this.mode = mode;
			diffToolkit.showChangesActions.add(this);
			setSelectedState(diffToolkit.getChangesDisplayMode() == mode);
		}

		protected void actionPerformedImpl(ActionEvent e) {
			getDiffToolkit().setChangesDisplayMode(mode);
		}
	}
}
