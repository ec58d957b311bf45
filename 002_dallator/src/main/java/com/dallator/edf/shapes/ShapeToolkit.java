package com.dallator.edf.shapes;

import com.dallator.edf.BaseToolkit;
import com.dallator.edf.EditInputHandler;
import com.dallator.edf.EditorPane;
import com.dallator.edf.InputHandler;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.action.EditorKitAction;
import com.dallator.edf.caret.AbstractCaretElementList;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.caret.SelectionResolver;
import com.dallator.edf.caret.SelectionResult;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.editop.TextEditOperation;
import com.dallator.edf.format.ActionWatcher;
import com.dallator.util.action.BeanPropertyRequirement;
import com.dallator.util.dom.DomPosition;
import com.dallator.util.dom.DomUtil;
import com.dallator.util.dom.NodeRange;
import com.dallator.util.dom.RangeUtil;
import com.dallator.util.StringUtil;
import com.dallator.util.SystemInfo;
import com.dallator.xml.core.view.css.CssBox;
import com.dallator.xml.core.view.css.SvgSupport;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import javax.swing.Action;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;
import org.w3c.dom.traversal.NodeFilter;

/**
 * Manages shape-related behaviour through a set of properties defining the
 * behaviour of shape modes, shape elements, and shape-related actions.
 * <p>
 * Also provides queries on shape types, shape elements and the current shapes.
 * </p>
 */
public class ShapeToolkit extends BaseToolkit {

	public static final String SHAPE_ROLE = "roShape";
	public static final String SHAPE_MODE_PROPERTY = "shapeMode";
	public static final String INSERTION_HANDLER_PROPERTY = "insertionHandlerId";

	public static final String SVG_NAMESPACE = "http://www.w3.org/2000/svg";

	private static final Object warmUpLock = new Object();
	private static boolean svgWarmedUp = false;

	private EditorPane component;
	private EscapeKeyListener escapeKeyListener;
	private ShapeCaretListener caretListener;
	private HashMap<String, ShapeHandler> handlersById;
	private String insertionHandlerId;
	private String defaultAddTextAction;
	private boolean shapeMode;
	/**
	 * Non-null exactly while shape mode is installed; setShapeMode checks it to avoid installing
	 * or uninstalling twice.
	 */
	private EditInputHandler overwrittenInputHandler; // also used as a flag for the shape mode
	final ShapeModeFormatAction formatAction;
	private ShapeMouseAdapter shapeMouseAdapter;
	/** List of selected shapes */
	private final ShapeElementList currentShapes = new ShapeElementList();
	/** Filter accepting only the current shape. */
	private CurrentShapeFilter shapeFilter;

	public ShapeToolkit(XMLEditorKit editorKit) {
		super(editorKit);
		refreshComponent();
		addPropertyChangeListener("component", new ComponentChangeListener());
		formatAction = new ShapeModeFormatAction(editorKit);
		currentShapes.setEditorKit(editorKit);
	}

	/**
	 * Listeners are detached from the old pane before attaching to the new one, so a pane never
	 * keeps callbacks into this toolkit after a switch; passing the same pane again does nothing.
	 */
	private void installComponent(EditorPane newComponent) {
		if (newComponent != component) {
			if (component != null) {
				component.getViewRoot().setShapeFilter(null);
				shapeFilter = null;
				component.removeKeyListener(escapeKeyListener);
				escapeKeyListener = null;
				component.getCaret().getSelectionManager().removeSelectionResolver(caretListener);
				caretListener = null;
			}
			component = newComponent;
			if (component != null) {
				shapeFilter = new CurrentShapeFilter();
				component.getViewRoot().setShapeFilter(shapeFilter);
				escapeKeyListener = new EscapeKeyListener();
				component.addKeyListener(escapeKeyListener);
				caretListener = new ShapeCaretListener();
				component.getCaret().getSelectionManager().addSelectionResolver(caretListener);
			}
		}
	}

	final void refreshComponent() {
		installComponent(getComponent());
	}

	/**
	 * Registers a new shape handler.
	 * @param handler Shape handler.
	 * @exception IllegalArgumentException Thrown if the handler was provided as <code>null</code> or its ID is already in use.
	 */
	public void registerShapeHandler(ShapeHandler handler) {
		if (handler == null)
			throw new IllegalArgumentException("handler may not be null");

		//for the first time initialize the map
		if (handlersById == null) {
			handlersById = new HashMap<String, ShapeHandler>();
		}

		//check that the ID isn't in use yet
		String id = handler.getId();
		if (handlersById.containsKey(id))
			throw new IllegalArgumentException("handler id already in use: " + id);

		//add handler to map with unique ID
		handlersById.put(id, handler);
	}

	/**
	 * Unregisters a shape handler.
	 * @param handler Shape handler.
	 * @exception IllegalArgumentException The provided handler was <code>null</code>, its ID isn't registered, or the provided handler instance wasn't the handler instance found with this ID.
	 */
	public void unregisterShapeHandler(ShapeHandler handler) {
		if (handler == null)
			throw new IllegalArgumentException("handler may not be null");

		//check if ID is registered
		String id = handler.getId();
		if (handlersById == null || handlersById.isEmpty() || !handlersById.containsKey(id))
			throw new IllegalArgumentException("unknown handler id: " + id);

		// Removal needs the same instance, not just an equal ID, so a stale handler cannot remove
		// its replacement.
		ShapeHandler registeredHandler = (ShapeHandler) handlersById.get(id);
		if (registeredHandler != handler)
			throw new IllegalArgumentException("invalid handler instance");

		//remove handler from map
		handlersById.remove(id);
	}

	/**
	 * Checks whether the provided handler identifier is used by one of the registered handlers.
	 * @param handlerId Shape handler ID.
	 */
	public boolean isRegisteredHandlerId(String handlerId) {
		return handlersById != null ? handlersById.containsKey(handlerId) : false;
	}

	/**
	 * Returns the shape handler for the provided identifier.
	 * @param handlerId Shape handler ID.
	 */
	public ShapeHandler getShapeHandlerById(String handlerId) {
		return handlersById != null ? (ShapeHandler) handlersById.get(handlerId) : null;
	}

	/**
	 * Returns the shape handler for the provided element.
	 */
	public ShapeHandler getShapeHandler(Element shapeElement) {
		// Iteration order of the HashMap is unspecified, so if several selectors match one
		// element, which handler wins is not fixed.
		if (handlersById != null) {
			for (ShapeHandler handler : handlersById.values()) {
				if (DomUtil.matches(shapeElement, handler.getShapeSelector()))
					return handler;
			}
		}
		return null;
	}

	/**
	 * Sets the handler to be used on insertion of a shape.
	 */
	public void setInsertionHandlerId(String handlerId) {
		// Fires only on a real change, which keeps requirement listeners from re-evaluating on
		// repeated identical calls.
		if (!SystemInfo.isEqual(insertionHandlerId, handlerId)) {
			String oldId = insertionHandlerId;
			insertionHandlerId = handlerId;
			firePropertyChange(INSERTION_HANDLER_PROPERTY, oldId, insertionHandlerId);
		}
	}

	public final String getInsertionHandlerId() {
		return insertionHandlerId;
	}

	public ShapeHandler getInsertionHandler() {
		return getShapeHandlerById(insertionHandlerId);
	}

	/**
	 * Sets the cached default AddText action identifier.
	 */
	public void setDefaultAddTextAction(String actionId) {
		defaultAddTextAction = actionId;
	}

	public final String getDefaultAddTextAction() {
		return defaultAddTextAction;
	}

	/**
	 * Turns the given shape mode on or off. If the insertion handler ID isn't registered or if the overwritten input handler is unknown, turning the shape mode on will be ignored.
	 * @param shapeMode Is shape mode on?
	 */
	public void setShapeMode(boolean shapeMode) {
		// Turning on requires both an EditInputHandler on the pane and a registered insertion
		// handler; otherwise the request is silently dropped and no event fires. Turning off is
		// always accepted.
		if (shapeMode != this.shapeMode) {
			EditInputHandler inputHandler = findEditInputHandler();
			if (!shapeMode || (inputHandler != null && isRegisteredHandlerId(insertionHandlerId))) {
				boolean oldShapeMode = this.shapeMode;
				this.shapeMode = shapeMode;
				if (shapeMode) {
					if (overwrittenInputHandler == null) {
						overwrittenInputHandler = inputHandler;
						// The crosshair cursor signals that clicks now create shapes instead of
						// placing the caret.
						overwrittenInputHandler.setDefaultCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
						//add mouse handling class
						if (shapeMouseAdapter == null) {
							shapeMouseAdapter = new ShapeMouseAdapter(this);
							overwrittenInputHandler.setOverwriteMouseAdapter(shapeMouseAdapter);
						}
						//add format action
						formatAction.install();
					}
				} else {
					if (overwrittenInputHandler != null) {
						//remove mouse handling class
						if (shapeMouseAdapter != null) {
							// Teardown mirrors setup in reverse: adapter out, cursor reset, format
							// action removed, so any other action no longer turns shape mode off.
							shapeMouseAdapter.uninstall();
							overwrittenInputHandler.setOverwriteMouseAdapter(null);
							shapeMouseAdapter = null;
						}
						overwrittenInputHandler.setDefaultCursor(null);
						overwrittenInputHandler = null;
						//remove format action
						formatAction.uninstall();
					}
				}
				firePropertyChange(SHAPE_MODE_PROPERTY, oldShapeMode, shapeMode);
			}
		}
	}

	public final boolean getShapeMode() {
		return shapeMode;
	}

	public boolean isShape(Range range) {
		Node ancestor = RangeUtil.getSelectedNode(range);
		return isShape(ancestor);
	}

	public boolean isShape(Node node) {
		return (
			node != null
		) && (
			node.getNodeType() == Node.ELEMENT_NODE
		) && (
			DomUtil.matches(node, SHAPE_ROLE)
		);
	}

	public ShapeType getShapeType(Node shapeNode) {
		ShapeType shapeType = null;
		String nodeLocalName = DomUtil.getLocalName(shapeNode);
		if (nodeLocalName != null) {
			if (nodeLocalName.equalsIgnoreCase("div"))
				shapeType = ShapeType.CSS;
			else if (nodeLocalName.equalsIgnoreCase("svg"))
				shapeType = ShapeType.SVG;
		}
		return shapeType;
	}

	public Element getShapeAt(DomPosition position) {
		return (position != null) ? getShapeForNode(position.getNode()) : null;
	}

	public Element getShapeForElement(Range element) {
		Node commonAncestor = getEditorKit().getBlockLevelIterator().getCommonAncestor(element);
		return getShapeForNode(commonAncestor);
	}

	public Element getShapeForNode(Node node) {
		Node currentNode = node;
		XMLEditorKit kit = getEditorKit();
		// The upward search stops at the document root element, so shapes outside the edited root
		// are never returned.
		while (currentNode != null) {
			if (isShape(currentNode)) {
				return (Element) currentNode;
			}
			if (kit.hasDocumentRootName(currentNode))
				break;
			currentNode = currentNode.getParentNode();
		}
		return null;
	}

	public boolean isEmptyCSSShape(Element shapeElement) {
		if (shapeElement != null && getShapeType(shapeElement) == ShapeType.CSS) {
			if (DomUtil.getChildCount(shapeElement) == 0) {
				return true;
			}
		}
		return false;
	}

	public final ElementList getCurrentShapes() {
		return currentShapes;
	}

	public final Element getCurrentShape() {
		// Only a single selected shape counts as current; with zero or several this is null.
		return (currentShapes.getSize() == 1) ? (Element) currentShapes.getElementAt(0) : null;
	}

	/**
	 * Finds the EditInputHandler of the component (if the installed input handler is of that type).
	 * @return The EditInputHandler instance, otherwise <code>null</code>.
	 */
	private EditInputHandler findEditInputHandler() {
		EditInputHandler inputHandler = null;
		EditorPane component = getComponent();
		if (component != null) {
			InputHandler anyInputHandler = component.getInputHandler();
			if (anyInputHandler instanceof EditInputHandler) {
				inputHandler = (EditInputHandler) anyInputHandler;
			}
		}
		return inputHandler;
	}

	//////////////////////////////////////////////////////////////////////////
	///// static methods
	//////////////////////////////////////////////////////////////////////////

	/**
	 * Starts the warm-up of the SVG support; only the first call has an effect.
	 */
	public static void warmUpSVG() {
		// The flag is set under the lock before the thread starts, so concurrent first calls start
		// at most one warm-up thread.
		synchronized (warmUpLock) {
			if (!svgWarmedUp) {
				svgWarmedUp = true;
				/*
				 * To reduce the perceived lag that usually comes with the first use of SVG, we
				 * warm up the SVG support in a background thread.
				 */
				new CssWarmUpThread().start();
			}
		}
	}

	//////////////////////////////////////////////////////////////////////////
	///// inner classes
	//////////////////////////////////////////////////////////////////////////

	final class ShapeElementList extends AbstractCaretElementList {
		/**
		 * With a collapsed caret, the nearest shape enclosing the caret position becomes the
		 * current shape.
		 */
		protected void collectForDot(Caret caret, List target) {
			DomPosition caretPos = caret.getDot();
			if (caretPos != null) {
				Element shapeElement = findShapeAncestor(caretPos.getNode());
				if (shapeElement != null) {
					target.add(shapeElement);
				}
			}
		}

		/**
		 * A shape may be added twice here when it is both the selected node and the common
		 * ancestor; getCurrentShape then sees a size of two and returns null.
		 */
		protected void collectForSelection(Caret caret, List target) {
			NodeRange selectionRange = ShapeToolkit.this.getCaret().getSelection();
			if (selectionRange != null) {
				Node ancestor = RangeUtil.getSelectedNode(selectionRange);
				if (isShape(ancestor)) {
					target.add(ancestor);
				}
				// Also select a shape if its contents are selected.
				Element shapeElement = findShapeAncestor(selectionRange.getCommonAncestorContainer());
				if (shapeElement != null) {
					target.add(shapeElement);
				}
			}
		}

		protected void listChanged(List elements) {
			if (component != null) {
				component.repaint();
			}
		}

		private Element findShapeAncestor(Node relativeRoot) {
			Node currentNode = relativeRoot;
			while (currentNode != null) {
				if (isShape(currentNode)) {
					return (Element) currentNode;
				}
				currentNode = currentNode.getParentNode();
			}
			return null;
		}
	}

	final class ComponentChangeListener implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent evt) {
			refreshComponent();
		}
	}

	final class ShapeModeFormatAction extends ActionWatcher {
		public ShapeModeFormatAction(XMLEditorKit editorKit) {
			super(editorKit);
		}
		@Override
		protected void onOtherAction() {
			setShapeMode(false);
		}
		@Override
		protected boolean isIgnoredAction(Action action) {
			// Insert actions are ignored so that choosing another shape type keeps shape mode on
			// instead of switching it off.
			return action instanceof ShapeInsertAction || super.isIgnoredAction(action);
		}
	}

	final class EscapeKeyListener extends KeyAdapter {
		public void keyPressed(KeyEvent evt) {
			// Already consumed escapes are left alone so other key handlers keep priority.
			if (getShapeMode() && !evt.isConsumed() && (evt.getKeyCode() == KeyEvent.VK_ESCAPE)) {
				evt.consume();
				setShapeMode(false);
			}
		}
	}

	final class CurrentShapeFilter implements NodeFilter {
		public short acceptNode(Node n) {
			// Compared by identity, so only the single current shape passes the view's filter.
			return getCurrentShape() == n ? FILTER_ACCEPT : FILTER_REJECT;
		}
	}

	static final class CssWarmUpThread extends Thread {
		public void run() {
			try {
				SvgSupport.DEFAULT.warmUp();
			} catch (IOException ioex) {
				ioex.printStackTrace();
			}
		}
	}

	final class ShapeCaretListener implements SelectionResolver {
		@Override
		public SelectionResult resolveSelection(int offset, int x, CssBox view) {
			//find empty shape
			if (view != null && view.getAnchorMarkerData() != null) {
				Node node = view.getNode();
				Element shape = (Element) node;
				// An empty CSS shape has no text position for the caret, so the whole element is
				// selected instead.
				if (isEmptyCSSShape(shape)) {
					//autoselect entire shape
					return getComponent().getCaret().getSelectionManager().createSelection(new NodeRange[] {new NodeRange(node)}, false);
				}
			}
			return null;
		}
	}

	//////////////////////////////////////////////////////////////////////////
	///// inner actions classes
	//////////////////////////////////////////////////////////////////////////

	public static class ShapeInsertAction extends EditorKitAction {
		private final String handlerId;
		private BeanPropertyRequirement modeRequirement;
		private BeanPropertyRequirement insertionHandlerRequirement;

		public ShapeInsertAction(String actionName, XMLEditorKit editorKit, String groupId, String handlerId) {
			super(actionName, true, editorKit, groupId, 39);
			this.handlerId = handlerId;
			modeRequirement = new BeanPropertyRequirement();
			addRequirement(modeRequirement);
			insertionHandlerRequirement = new BeanPropertyRequirement();
			addRequirement(insertionHandlerRequirement);
		}

		public final String getHandlerId() {
			return handlerId;
		}

		@Override
		protected void onActionEnabled() {
			super.onActionEnabled();
			// Enabled state tracks both shape mode being true and this action's handler being the
			// insertion handler, giving a toggle-like checked state.
			modeRequirement.init(getEditorKit().getShapeToolkit(), SHAPE_MODE_PROPERTY, Boolean.TRUE);
			insertionHandlerRequirement.init(getEditorKit().getShapeToolkit(), INSERTION_HANDLER_PROPERTY, handlerId);
		}

		@Override
		protected void onActionDisabled() {
			super.onActionDisabled();
			modeRequirement.release();
			insertionHandlerRequirement.release();
		}

		@Override
		protected void performAction(ActionEvent evt) {
			ShapeToolkit toolkit = getShapeToolkit();
			if (toolkit != null) {
				// The handler ID is set before turning the mode on, because setShapeMode ignores
				// the request unless the insertion handler is registered.
				toolkit.setInsertionHandlerId(handlerId);
				toolkit.setShapeMode(true);
			}
		}
	}

	public static class EmptyShapeDeleteAction extends EditorKitAction {
		public EmptyShapeDeleteAction(String actionName, XMLEditorKit editorKit, String groupId) {
			super(actionName, true, editorKit, groupId, 39);
		}

		@Override
		protected void performAction(ActionEvent evt) {
			ShapeToolkit toolkit = getShapeToolkit();
			Element shape = toolkit.getCurrentShape();
			// Deletes only when the current shape is an empty CSS shape; a null current shape
			// fails this check and nothing happens.
			if (toolkit.isEmptyCSSShape(shape)) {
				TextEditOperation edit = new TextEditOperation(getEditorKit());
				// Writes empty text at the start of the shape with selection enabled; prepare must
				// run before execute.
				edit.setPosition(shape, 0);
				edit.setText(StringUtil.EMPTY);
				edit.setSelect(true);
				edit.setOwner(getOwner());
				edit.prepare();
				edit.execute();
			}
		}
	}

	public static class ShapeDialogAction extends EditorKitAction {
		private final boolean flagOne;
		private final boolean flagTwo;

		public ShapeDialogAction(String actionName, XMLEditorKit editorKit, String groupId, boolean flagOne, boolean flagTwo) {
			super(actionName, false, editorKit, groupId, 39);
			this.flagOne = flagOne;
			this.flagTwo = flagTwo;
		}

		@Override
		protected void performAction(ActionEvent evt) {
			//get selected shape
			Element shape = getShapeToolkit().getCurrentShape();
			if (shape != null) {
				//show dialog
				ShapeDialog shapeDialog = new ShapeDialog(getEditorKit());
				shapeDialog.setShape(shape);
				shapeDialog.setFlagOne(flagOne);
				shapeDialog.setFlagTwo(flagTwo);
				shapeDialog.setOwner(getOwner());
				shapeDialog.open();
			}
		}
	}

	public static class PlainShapeDialogAction extends ShapeDialogAction {
		public PlainShapeDialogAction(String actionName, XMLEditorKit editorKit, String groupId) {
			super(actionName, editorKit, groupId, false, false);
		}
	}

	public static class ShapeSecondFlagDialogAction extends ShapeDialogAction {
		public ShapeSecondFlagDialogAction(String actionName, XMLEditorKit editorKit, String groupId) {
			super(actionName, editorKit, groupId, false, true);
		}
	}

	public static class ShapeFirstFlagDialogAction extends ShapeDialogAction {
		public ShapeFirstFlagDialogAction(String actionName, XMLEditorKit editorKit, String groupId) {
			super(actionName, editorKit, groupId, true, false);
		}
	}

	public static class ShapeBothFlagsDialogAction extends ShapeDialogAction {
		public ShapeBothFlagsDialogAction(String actionName, XMLEditorKit editorKit, String groupId) {
			super(actionName, editorKit, groupId, true, true);
		}
	}

}
