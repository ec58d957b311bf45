package com.dallator.xml.tools.marthainspector.editors;

import com.dallator.util.action.ActionPool;
import com.dallator.util.action.ActionProperties;
import com.dallator.util.action.TextComponentBinding;
import com.dallator.util.awt.AwtUtils;
import com.dallator.util.beans.BeanProperty;
import com.dallator.util.beans.BeanPropertyRegistry;
import com.dallator.util.beans.BeanUtil;
import com.dallator.util.beans.FloatFormat;
import com.dallator.util.beans.FloatNameTable;
import com.dallator.util.beans.IntFormat;
import com.dallator.util.beans.IndexedStrings;
import com.dallator.util.beans.ObjectNameMap;
import com.dallator.util.beans.ObservableListModel;
import com.dallator.util.beans.Formatter;
import com.dallator.util.dom.DomUtil;
import com.dallator.util.Strings;
import com.dallator.util.swing.ConstrainedGridLayout;
import com.dallator.util.swing.RolloverSynchronizer;
import com.dallator.util.swing.WrapFlowLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.HashMap;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.text.JTextComponent;

import org.w3c.dom.Node;

/**
 * Helper class for constructing UI elements (menus, toolbars, and property
 * editor panels) from XML definitions. {@link Action} instances are resolved
 * through an {@link ActionPool}, and property converters are looked up in a
 * {@link BeanPropertyRegistry}.
 */
public class XmlUiBuilder
{
	private static final String INVOKE_LOCAL_PREFIX = "invokelocal:";

	private static final int GAP = 6;

	private ActionPool actionManager;

	private HashMap converters = new HashMap();

	private BeanPropertyRegistry converterRegistry;

	private ComponentFactory defaultFactory = new ComponentFactory();

	private PropertyEditorFactory propertyEditors = new PropertyEditorFactory();

	/**
	 * Sets the ActionManager to use at resolving Action references.
	 */
	public void setActionManager(ActionPool actionManager)
	{
		this.actionManager = actionManager;
	}

	/**
	 * Returns the ActionManager to use at resolving Action references.
	 */
	public ActionPool getActionManager()
	{
		return actionManager;
	}

	/**
	 * Sets the registry to use at resolving property converter references.
	 */
	public void setConverterRegistry(BeanPropertyRegistry converterRegistry)
	{
		this.converterRegistry = converterRegistry;
	}

	/**
	 * Returns the registry to use at resolving property converter references.
	 */
	public BeanPropertyRegistry getConverterRegistry()
	{
		return converterRegistry;
	}

	/**
	 * Registers a custom component factory under the given type.
	 * @param type The type identifier that can be used to access this factory.
	 * @param factory The factory to register.
	 */
	public void registerFactory(String type, ComponentFactory factory)
	{
		// A null factory is ignored, so any factory already registered under this type stays in
		// place.
		if (factory != null)
		{
			// Registering again under the same type replaces the previous factory.
			converters.put(type, factory);
		}
	}

	/**
	 * Remove custom component factory for the given type.
	 * @param type The type identifier used for looking up the factory.
	 */
	public void unregisterFactory(String type)
	{
		converters.remove(type);
	}

	/**
	 * Constructs a menu bar based on the "menubar" element with the given id.
	 * If no such element is found, the method will answer <code>null</code>.
	 *
	 * @param rootNode The root node for building the menu bar.
	 * @param menuId The id of the "menubar" element to use.
	 */
	public JMenuBar buildMenuBar(Node rootNode, String menuId)
	{
		Node menuBarNode = DomUtil.findElement(rootNode, "menubar", "id",
			menuId, true);

		if (menuBarNode != null)
		{
			JMenuBar menuBar = new JMenuBar();
			populateMenuBar(menuBarNode, menuBar);
			return menuBar;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Adds any child "menu" elements to the given menu bar.
	 *
	 * @param menuBarNode The root node for building the menu bar.
	 * @param menuBar The menu bar to populate.
	 */
	private void populateMenuBar(Node menuBarNode, JMenuBar menuBar)
	{
		if (menuBarNode != null && menuBar != null)
		{
			for (Node menuNode = menuBarNode.getFirstChild(); menuNode != null;
				menuNode = menuNode.getNextSibling())
			{
				if (menuNode.getNodeName().equalsIgnoreCase("menu"))
				{
					JMenu menu = new JMenu(getMenuName(menuNode));
					menuBar.add(menu);
					populateMenu(menuNode, menu);
				}
			}
		}
	}

	/**
	 * Adds any child elements to the given menu or popup menu.
	 *
	 * @param menuNode The root node for building the menu structure.
	 * @param menu The menu or popup menu to populate.
	 */
	private void populateMenu(Node menuNode, JComponent menu)
	{
		if (menuNode != null && menu != null)
		{
			for (Node itemNode = menuNode.getFirstChild(); itemNode != null;
				 itemNode = itemNode.getNextSibling())
			{
				if (itemNode.getNodeType() == Node.ELEMENT_NODE)
				{
					String nodeName = itemNode.getNodeName();
					if (nodeName.equalsIgnoreCase("MenuItem"))
					{
						addMenuItem(menu, itemNode);
					}
					else if (nodeName.equalsIgnoreCase("CheckBoxMenuItem"))
					{
						addCheckBoxMenuItem(menu, itemNode);
					}
					else if (nodeName.equalsIgnoreCase("RadioButtonMenuItem"))
					{
						addRadioMenuItem(menu, itemNode);
					}
					else if (nodeName.equalsIgnoreCase("Separator"))
					{
						addMenuSeparator(menu, itemNode);
					}
					else if (itemNode.getNodeName().equalsIgnoreCase("Menu"))
					{
						JMenu subMenu = new JMenu(getMenuName(itemNode));
						menu.add(subMenu);
						populateMenu(itemNode, subMenu);
					}
				}
			}
		}
	}

	/**
	 * Adds a new menu item to the given menu using the given node
	 * configuration.
	 *
	 * @param menu The menu that will receive the new menu item.
	 * @param menuItemNode The configuration for the new menu item.
	 */
	private void addMenuItem(final JComponent menu, Node menuItemNode)
	{
		if (menu != null)
		{
			Action action = getAction(menuItemNode, "action");
			if (action != null)
			{
				menu.add(createMenuItem(action));
			}
		}
	}

	/**
	 * Creates a new menu item
	 *
	 * @param action The action to invoke
	 * @return a {@link JMenuItem} instance linked to the given action
	 */
	private JMenuItem createMenuItem(Action action)
	{
        return new ActionMenuItem(action);
	}

	/**
	 * Menu item whose programmatic click is performed without a press delay.
	 */
	public static class ActionMenuItem extends JMenuItem
	{
		public ActionMenuItem(Action action)
		{
			super(action);
		}

		public void doClick()
		{
			// Zero press time makes a programmatic click fire at once, without the default visible
			// pressed delay.
			doClick(0);
		}
	}

	/**
	 * Adds a new check box menu item to the given menu using the given node
	 * configuration.
	 *
	 * @param menu The menu that will receive the new check box menu item.
	 * @param checkBoxNode The configuration for the new check box menu item.
	 */
	private void addCheckBoxMenuItem(JComponent menu, Node checkBoxNode)
	{
		if (menu != null)
		{
			Action action = getAction(checkBoxNode, "action");
			if (action != null)
			{
				ActionCheckBoxMenuItem menuItem = createCheckBoxMenuItem(action);
				bindButtonAction(action, menuItem);
				menu.add(menuItem);
			}
		}
	}

	/**
	 * Creates a new check box menu item for the given action
	 *
	 * @param action The action to invoke
	 * @return a {@link JCheckBoxMenuItem} instance linked to the given action
	 */
	private ActionCheckBoxMenuItem createCheckBoxMenuItem(Action action)
	{
        return new ActionCheckBoxMenuItem(action);
	}

	/**
	 * Check box menu item whose programmatic click is performed without a
	 * press delay.
	 */
	private class ActionCheckBoxMenuItem extends JCheckBoxMenuItem
	{
		public ActionCheckBoxMenuItem(Action action)
		{
			super(action);
		}

		public void doClick()
		{
			doClick(0);
		}
	}

	/**
	 * Adds a new radio descriptor menu item to the given menu using the given
	 * node configuration.
	 *
	 * @param menu The menu that will receive the new radio descriptor menu
	 * item.
	 * @param radioNode The configuration for the new radio descriptor menu
	 * item.
	 */
	private void addRadioMenuItem(JComponent menu, Node radioNode)
	{
		if (menu != null)
		{
			Action action = getAction(radioNode, "action");
			if (action != null)
			{
				JRadioButtonMenuItem menuItem = createRadioMenuItem(action);
				bindButtonAction(action, menuItem);
				menu.add(menuItem);
			}
		}
	}

	/**
	 * Creates a new radio menu item for the given action
	 *
	 * @param action The action to invoke
	 * @return a {@link JRadioButtonMenuItem} instance linked to the given
	 * action
	 */
	private JRadioButtonMenuItem createRadioMenuItem(Action action)
	{
        return new ActionRadioMenuItem(action);
	}

	/**
	 * Radio button menu item whose programmatic click is performed without a
	 * press delay.
	 */
	private class ActionRadioMenuItem extends JRadioButtonMenuItem
	{
		public ActionRadioMenuItem(Action action)
		{
			super(action);
		}

		public void doClick()
		{
			doClick(0);
		}
	}

	/**
	 * Adds a menu separator to the given menu using the given node
	 * configuration.
	 *
	 * @param menu The menu to which the separator will be added.
	 * @param separatorNode The configuration for the separator.
	 */
	private void addMenuSeparator(JComponent menu, Node separatorNode)
	{
		// Separators are only supported in menus and popup menus; any other container throws.
		if (menu instanceof JMenu)
		{
			((JMenu) menu).addSeparator();
		}
		else if (menu instanceof JPopupMenu)
		{
			((JPopupMenu) menu).addSeparator();
		}
		else
		{
			throw new RuntimeException("Invalid menu component: " + menu);
		}
	}

	/**
	 * Constructs a toolbar based on the "toolbar" element with the given id. If
	 * no such element is found, the method will answer <code>null</code>.
	 *
	 * @param rootNode The root node for building the toolbar.
	 * @param toolBarId The id of the "toolbar" element to use.
	 */
	public JToolBar buildToolBar(Node rootNode, String toolBarId)
	{
		Node toolBarNode = DomUtil.findElement(rootNode, "toolbar", "id",
			toolBarId, true);

		if (toolBarNode != null)
		{
			JToolBar toolBar = createToolBar(toolBarNode);

			for (Node buttonNode = toolBarNode.getFirstChild(); buttonNode != null;
				 buttonNode = buttonNode.getNextSibling())
			{
				if (buttonNode.getNodeType() == Node.ELEMENT_NODE)
				{
					String nodeName = buttonNode.getNodeName();
					if (nodeName.equalsIgnoreCase("button"))
					{
						addToolBarButton(toolBar, buttonNode);
					}
					else if (nodeName.equalsIgnoreCase("togglebutton"))
					{
						addToggleButton(toolBar, buttonNode);
					}
					else if (nodeName.equalsIgnoreCase("textfield"))
					{
						addTextField(toolBar, buttonNode);
					}
					else if (nodeName.equalsIgnoreCase("separator"))
					{
						addToolBarSeparator(toolBar, buttonNode);
					}
				}
			}

			return toolBar;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Creates the initial toolbar object and performs init operations.
	 *
	 * @param toolBarNode The configuration node for the toolbar.
	 * @return The initialized toolbar instance.
	 */
	private JToolBar createToolBar(Node toolBarNode)
	{
		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);
		toolBar.setRollover(true);
		toolBar.setBorderPainted(false);
		toolBar.setAlignmentX(0);

		String layout = DomUtil.getStringAttribute(toolBarNode, "layout", "", true);
		if (layout.equalsIgnoreCase("flow"))
		{
			// Wrap flow layout lets toolbar items move onto further lines instead of being clipped
			// when the toolbar is narrow.
			toolBar.setLayout(new WrapFlowLayout(0, 0, 1));
		}

		return toolBar;
	}

	/**
	 * Adds a new button to the given toolbar using the given node
	 * configuration.
	 *
	 * @param toolBar The toolbar that will receive the new button.
	 * @param buttonNode The configuration for the new button.
	 */
	private void addToolBarButton(JToolBar toolBar, Node buttonNode)
	{
		JButton button = createButton(getAction(buttonNode, "action"),
			buttonNode);
		if (button != null)
		{
			toolBar.add(button);
		}
	}

	/**
	 * Creates a button for the given action.
	 *
	 * @param action The action to be invoked by the button.
	 * @param buttonNode The configuration for the button.
	 * @return A new JButton instance or null if the factory created no button.
	 */
	private JButton createButton(Action action, Node buttonNode)
	{
		ComponentFactory factory = getFactory(
			DomUtil.getStringAttribute(buttonNode, "type", null, true));
		if (factory != null)
		{
			JButton button = factory.createButton(buttonNode);
			if (button != null)
			{
				button.setAction(action);

				// Hide button text if icon exists
				if (button.getIcon() != null)
				{
					button.setText(null);
				}
				else if (!Strings.isNotEmpty(button.getText()))
				{
					button.setText("Button");
				}

				return button;
			}
		}
		return null;
	}

	/**
	 * Adds a new toggle button to the given toolbar using the given node
	 * configuration.
	 *
	 * @param toolBar The toolbar that will receive the new button.
	 * @param buttonNode The configuration for the new button.
	 */
	private void addToggleButton(JToolBar toolBar, Node buttonNode)
	{
		// Unlike the other builders, this always adds a toggle button, even when no action
		// resolves.
		toolBar.add(createToggleButton(buttonNode));
	}

	/**
	 * Creates toggle button for the given action.
	 *
	 * @param buttonNode The configuration for the button.
	 * @return A new JToggleButton instance.
	 */
	private JToggleButton createToggleButton(Node buttonNode)
	{
		JToggleButton button = new JToggleButton();
		Action action = getAction(buttonNode, "action");
		if (action != null)
		{
			button.setAction(action);
			bindButtonAction(action, button);
		}

		// Hide button text if icon exists
		if (button.getIcon() != null)
		{
			button.setText(null);
		}
		else if (!Strings.isNotEmpty(button.getText()))
		{
			button.setText("Button");
		}

		return button;
	}

	/**
	 * Adds a new text field to the given toolbar using the given node
	 * configuration.
	 *
	 * @param toolBar The toolbar that will receive the new text field.
	 * @param textFieldNode The configuration for the new text field.
	 */
	private void addTextField(JToolBar toolBar, Node textFieldNode)
	{
		JTextField field = createTextField(textFieldNode);
		if (field != null)
		{
			toolBar.add(field);
			// Side buttons are added after the field, so they appear to its right in the toolbar.
			addTextFieldButtons(textFieldNode, field, toolBar);
		}
	}

	/**
	 * Creates a text field using the given node configuration.
	 *
	 * @param textFieldNode The configuration for the new text field.
	 */
	private JTextField createTextField(Node textFieldNode)
	{
		ComponentFactory factory = getFactory(
			DomUtil.getStringAttribute(textFieldNode, "type", null, true));
		if (factory != null)
		{
			JTextField field = factory.createTextField(textFieldNode);
			if (field != null)
			{
				Action action = getAction(textFieldNode, "action");
				if (action != null)
				{
					// A text field fires its action when Enter is pressed; the string-state
					// binding keeps the field's text in step with the action.
					field.setAction(action);
					bindTextAction(action, field);
				}

				// Defaults to 5 columns, with a minimum of 1 given to the attribute reader.
				int numColumns = DomUtil.getIntAttribute(textFieldNode,
					"columns", 1, 5, true);
				field.setColumns(numColumns);

				/*
				 * Optional actions triggered by turning the mouse wheel
				 */
				Action upAction = getAction(textFieldNode, "upaction");
				Action downAction = getAction(textFieldNode, "downaction");
				if (upAction != null || downAction != null)
				{
					// The wheel listener is attached only when at least one wheel action is
					// configured.
					field.addMouseWheelListener(new MouseWheelDispatcher(
							upAction, downAction));
				}

				return field;
			}
		}
		return null;
	}

	/**
	 * Adds the buttons configured for the text field to the toolbar.
	 *
	 * @param textFieldNode The configuration for the new text field.
	 * @param field The text field the buttons belong to.
	 * @param toolBar The toolbar that receives the buttons.
	 */
	private void addTextFieldButtons(Node textFieldNode, JTextField field,
		JToolBar toolBar)
	{
		if (textFieldNode != null)
		{
			for (Node button = textFieldNode.getFirstChild(); button != null;
				 button = button.getNextSibling())
			{
				if (button.getNodeType() == Node.ELEMENT_NODE)
				{
					String nodeName = button.getNodeName();
					if (nodeName.equalsIgnoreCase("popupbutton"))
					{
						addPopupButton(button, field, toolBar);
					}
					else if (nodeName.equalsIgnoreCase("invokebutton"))
					{
						addInvokeButton(button, field, toolBar);
					}
				}
			}
		}
	}

	/**
	 * Adds a new button to the given toolbar using the provided DOM
	 * configuration.
	 *
	 * @param buttonNode The DOM node describing the button to be constructed.
	 * @param field The text field the button is attached to. Used at getting
	 * the parent component and for invoking the action.
	 * @param toolBar The toolbar to which the button should be added.
	 */
	private void addPopupButton(Node buttonNode, JTextField field,
		JToolBar toolBar)
	{
		JButton button = createActionButton(buttonNode, "action", field);
		if (button != null)
		{
			toolBar.add(button);
		}
	}

	/**
	 * Adds a new "invoke" button to the given toolbar using the provided DOM
	 * configuration.
	 *
	 * @param buttonNode The DOM node describing the button to be constructed.
	 * @param field The text field the button is attached to. Its text is
	 * passed to the action when it is invoked.
	 * @param toolBar The toolbar to which the button should be added.
	 */
	private void addInvokeButton(Node buttonNode, JTextField field,
		JToolBar toolBar)
	{
		JButton button = createTextActionButton(buttonNode, "action", field);
		if (button != null)
		{
			toolBar.add(button);
		}
	}

	/**
	 * Adds a separator to the given toolbar. The information from the DOM node
	 * is currently ignored.
	 *
	 * @see JToolBar#addSeparator()
	 */
	private void addToolBarSeparator(JToolBar toolBar, Node buttonNode)
	{
		toolBar.addSeparator();
	}

	/**
	 * Creates a button for controls with an associated action.
	 *
	 * @param definitionNode The node containing extended description parameters
	 * for the button.
	 * @param actionAttribute The name of the DOM attribute that defines the
	 * associated action.
	 * @param component The component to attach to the action. Used at getting
	 * the Action object and also possibly at defining the parent component for
	 * the associated popup menu.
	 */
	private JButton createActionButton(Node definitionNode,
		String actionAttribute, JComponent component)
	{
		// The cast needs a non-null component; a null component throws in the constructor when the
		// listener is attached.
		EnabledSyncButton button = new EnabledSyncButton(component);

		// Set up the rollover synchronization if applicable
		if (component instanceof AbstractButton)
		{
			new RolloverSynchronizer((AbstractButton) component, button);
		}

		String actionRef = DomUtil.getStringAttribute(definitionNode,
			actionAttribute, null, true);
		if (actionRef != null)
		{
			// The value "menu" builds a popup from this element's own children and opens it under
			// the component on every click.
			if (actionRef.equalsIgnoreCase("menu"))
			{
				JPopupMenu popupMenu = new JPopupMenu();
				populateMenu(definitionNode, popupMenu);
				button.addActionListener(
					new PopupMenuOpener(component, popupMenu));
			}
			else if (actionRef.startsWith(INVOKE_LOCAL_PREFIX))
			{
				button.addActionListener(new ActionInvoker(
					component,
					actionRef.substring(INVOKE_LOCAL_PREFIX.length())));
			}
			else
			{
				// Needs an action manager; an unknown reference leaves a button that does nothing
				// when clicked.
				Action action = actionManager.getAction(actionRef);
				if (action != null)
				{
					button.addActionListener(new ActionInvoker(
						component, action));
				}
			}
		}
		// Always returns a button, even when no action was resolved.
		return button;
	}

	/**
	 * Builds a popup menu from the given definition; no action is created.
	 */
	private Action createPopupMenuAction(Node definitionNode,
		JComponent component)
	{
		populateMenu(definitionNode, new JPopupMenu());
		return null;
	}

	/**
	 * Creates a button that invokes the referenced action with the text of
	 * the given text component, or <code>null</code> if no action is found.
	 */
	private JButton createTextActionButton(Node definitionNode,
		String actionAttribute, JTextComponent textComponent)
	{
		Action action = getAction(definitionNode, actionAttribute);
		if (action != null)
		{
			return new TextActionButton(textComponent, action);
		}
		return null;
	}

	/**
	 * An action delegate that dispatches to a given action or to a local
	 * action retrieved by name from the attached component.
	 */
	private static class ActionInvoker implements ActionListener
	{
		private JComponent component;
		private Action action;
		private String name;

		public ActionInvoker(JComponent component, String name)
		{
			this.component = component;
			this.name = name;
		}

		public ActionInvoker(JComponent component, Action action)
		{
			this.component = component;
			this.action = action;
		}

		public void actionPerformed(ActionEvent ev)
		{
			Action activeAction = resolveAction();
			if (activeAction != null)
			{
				activeAction.actionPerformed(AwtUtils.createActionEvent(
					(Object) component, (String) null));
			}
		}

		private Action resolveAction()
		{
			if (action != null)
			{
				return action;
			}
			else if (name != null)
			{
				return component.getActionMap().get(name);
			}
			return null;
		}
	}

	/**
	 * An action delegate that triggers a popup menu at the attached component
	 * when an action event is encountered.
	 */
	private static class PopupMenuOpener implements ActionListener
	{
		private JPopupMenu popup;
		private JComponent component;

		public PopupMenuOpener(JComponent component, JPopupMenu popup)
		{
			this.component = component;
			this.popup = popup;
		}

		public void actionPerformed(ActionEvent ev)
		{
			// Refresh the popup's UI before showing it below the component.
			SwingUtilities.updateComponentTreeUI(popup);

			// Opens the popup at the component's lower left corner, directly below it.
			popup.show(component, 0, component.getHeight());
		}
	}

	/**
	 * A button class that keeps its enable state synchronized with the
	 * attached component.
	 */
	public class EnabledSyncButton extends JButton
	{
		private JComponent component = null;

		public EnabledSyncButton(JComponent component)
		{
			this.component = component;
			setIcon(getButtonIcon());
			setText(null);

			// The listener stays registered for the component's lifetime and keeps enabling and
			// disabling this button along with it.
			component.addPropertyChangeListener(new ButtonEnabledListener());
			updateEnabled();
		}

		private void updateEnabled()
		{
			setEnabled(component.isEnabled());
		}

		private class ButtonEnabledListener implements PropertyChangeListener
		{
			public void propertyChange(PropertyChangeEvent ev)
			{
				// Assumes property change events always carry a name; an event without one would
				// throw here.
				if (ev.getPropertyName().equalsIgnoreCase("enabled"))
				{
					updateEnabled();
				}
			}
		}
	}

	/**
	 * A button that keeps its enable state synchronized with the attached
	 * text component and passes the component's text to its action.
	 */
	private class TextActionButton extends JButton
	{
		private JTextComponent textComponent;
		private Action action = null;

		public TextActionButton(JTextComponent textComponent, Action action)
		{
			this.textComponent = textComponent;
			this.action = action;
			setIcon(getTextButtonIcon());
			setText(null);

			addActionListener(new ActionDispatchListener());

			textComponent.addPropertyChangeListener(new TextEnabledListener());
			updateEnabled();
		}

		private void updateEnabled()
		{
			if (textComponent != null)
			{
				setEnabled(textComponent.isEnabled());
			}
		}

		private final class ActionDispatchListener implements ActionListener
		{
			public void actionPerformed(ActionEvent ev)
			{
				if (action != null)
				{
					// The action receives the text component as source and its current text as the
					// command string.
					action.actionPerformed(AwtUtils.createActionEvent(
						textComponent, textComponent.getText()));
				}
			}
		}

		private final class TextEnabledListener implements PropertyChangeListener
		{
			public void propertyChange(PropertyChangeEvent ev)
			{
				if (ev.getPropertyName().equalsIgnoreCase("enabled"))
				{
					updateEnabled();
				}
			}
		}
	}

	/**
	 * Resolve the currently applicable icon for buttons with actions. Default
	 * implementation answers <code>null</code>.
	 */
	protected Icon getButtonIcon()
	{
		return null;
	}

	/**
	 * Resolve the currently applicable icon for text-field side buttons.
	 * Default implementation answers <code>null</code>.
	 */
	protected Icon getTextButtonIcon()
	{
		return null;
	}

	/**
	 * Creates a property sheet panel based on the "panel" definition with
	 * the given id.
	 *
	 * @param rootNode The Document containing the definitions.
	 * @param propSheetId The id of the "panel" definition to use.
	 * @param editors Collection instance for storing the property editors.
	 */
	public FormPanel buildPanel(Node rootNode, String propSheetId,
		Collection editors)
	{
		Node propSheetNode = DomUtil.findElement(rootNode, "panel", "id",
			propSheetId, true);
		if (propSheetNode != null)
		{
			FormPanel formPanel = createPanel(propSheetNode, editors);
			if (formPanel != null)
			{
				populatePanel(formPanel, propSheetNode, editors);
				return formPanel;
			}
		}
		return null;
	}

	/**
	 * Creates a new property panel. The number of columns will be
	 * determined by the definition element.
	 *
	 * @param propSheetNode The definition to use for constructing the panel.
	 * @param editors Collection instance for storing the property editors.
	 */
	private FormPanel createPanel(Node propSheetNode, Collection editors)
	{
		if (propSheetNode != null)
		{
			FormPanel formPanel = new FormPanel();
			formPanel.setBorder(createBorder(propSheetNode));
			formPanel.setName(DomUtil.getStringAttribute(propSheetNode,
				"name", "Panel", true));
			// The column count defaults to 1, and the attribute reader is given a minimum of 1.
			int numColumns = DomUtil.getIntAttribute(propSheetNode, "cols", 1,
				1, true);
			formPanel.setLayout(new ConstrainedGridLayout(numColumns,
				GAP, GAP));
			return formPanel;
		}
		return null;
	}

	public class FormPanel extends JPanel
	{
		public void refresh()
		{
		}
	}

	/**
	 * Adds a sequence of objects to the given form panel using the provided
	 * definition for the panel's contents. This method will recursively add
	 * subpanels found in the definition.
	 *
	 * @param formPanel The panel to which elements should be added.
     * @param propSheetNode The definition of the elements to be added.
	 * @param editors Collection instance for storing the property editors.
	 */
	private void populatePanel(FormPanel formPanel, Node propSheetNode,
		Collection editors)
	{
		if (propSheetNode != null)
		{
			for (Node propNode = propSheetNode.getFirstChild(); propNode != null;
				propNode = propNode.getNextSibling())
			{
				if (propNode.getNodeType() == Node.ELEMENT_NODE)
				{
					String nodeName = propNode.getNodeName();
					if (nodeName.equalsIgnoreCase("panel"))
					{
						FormPanel subPanel = createPanel(propNode, editors);
						// The subpanel is added before it is populated, so its own children follow
						// it in the parent's order. A null subpanel cannot occur here because
						// propNode is never null inside the loop.
						formPanel.add(subPanel, "max");
						populatePanel(subPanel, propNode, editors);
					}
					else if (nodeName.equalsIgnoreCase("component"))
					{
						addComponent(formPanel, propNode, editors);
					}
					else if (nodeName.equalsIgnoreCase("label"))
					{
						addLabel(formPanel, propNode);
					}
				}
			}
		}
	}

	/**
	 * Adds a single control to the given panel based on the provided definition
	 * and collects the new editors in the given collection.
	 */
	private void addComponent(FormPanel panel, Node componentNode,
		Collection editors)
	{
		if (panel != null && componentNode != null)
		{
			// Check whether the component can map to the described property
			String propertyName = DomUtil.getStringAttribute(componentNode,
				"property", null, true);
			// Throws a NullPointerException if no converter registry was set; the registry must be
			// assigned before building panels. An unknown property name yields no editor and the
			// element is skipped.
			BeanProperty property = converterRegistry.getProperty(propertyName);
			if (property != null)
			{
				JComponent editor = createEditor(componentNode, property);
				if (editor != null)
				{
					if (editors != null)
					{
						editors.add(editor);
					}

					// Check box editors get no label, so they are added straight to the panel and
					// break any row sequence; the next labelled editor then starts a new row.
					String labelText = getComponentLabel(editor, componentNode);
					if (labelText != null)
					{
						RowPanel rowPanel = getOrCreateRow(panel);

						JLabel labelComponent = new JLabel(labelText + ": ");
						labelComponent.setLabelFor(editor);
						rowPanel.add(labelComponent);

						if (editor instanceof BeanTextArea ||
							editor instanceof TextEditor)
						{
							// Text areas and free text editors take the "xmax" constraint so they
							// stretch horizontally within the row.
							rowPanel.add(editor, "xmax");
						}
						else
						{
							rowPanel.add(editor);
						}
					}
					else
					{
						panel.add(editor);
					}
				}
			}
		}
	}

	private String getComponentLabel(JComponent component, Node componentNode)
	{
		// checkboxes have the text on the check box itself
		return (!(component instanceof JCheckBox)
			? DomUtil.getStringAttribute(componentNode, "name", null, true)
			: null);
	}

	/**
	 * Returns the last row in the given panel or adds a new one if there is not
	 * already such a row.
	 */
	private RowPanel getOrCreateRow(JPanel panel)
    {
		// Consecutive labelled editors share one two-column row panel (label, editor); any other
		// component added in between ends the row.
		Component lastPanel = (panel.getComponentCount() > 0
			? panel.getComponent(panel.getComponentCount() - 1) : null);
		if (lastPanel instanceof RowPanel)
		{
			return (RowPanel) lastPanel;
		}
		RowPanel newPanel = new RowPanel();
		newPanel.setLayout(new ConstrainedGridLayout(2, GAP, GAP));
		panel.add(newPanel, "xmax");
		return newPanel;
    }

	private static class RowPanel extends JPanel
	{
	}

	/**
	 * Adds a single text label to the given panel based on the provided
	 * definition.
	 */
	private void addLabel(FormPanel panel, Node nameNode)
	{
		if (panel != null && nameNode != null)
		{
			JPanel parent = panel;
			// The size attribute is clamped to 1..6 at the top; the lower bound comes from the
			// attribute reader's minimum of 1.
			int fontStep = Math.min(DomUtil.getIntAttribute(nameNode, "size",
				1, 1, true), 6);

			String type = DomUtil.getStringAttribute(nameNode, "type", "",
				true);
			boolean isMultiLine = type.equalsIgnoreCase("area");

			String prefix = DomUtil.getStringAttribute(nameNode, "prefix",
				null, true);
			if (prefix != null)
			{
				// With a prefix, the label and its text share a BorderLayout wrapper so the prefix
				// stays on the left (single line) or on top (area).
				parent = new JPanel();
				parent.setLayout(new BorderLayout(0, 0));
				panel.add(parent);

				JLabel prefixLabel = new JLabel(prefix);
				Font labelFont = prefixLabel.getFont();
				// Scales the base size by 0.75 + step/4, e.g. step 1 gives 1.0x and step 6 gives
				// 2.25x, so a 12 point font becomes 27 points.
				prefixLabel.setFont(labelFont.deriveFont(Font.BOLD,
					labelFont.getSize() * (0.75f + fontStep / 4f)));

				if (isMultiLine)
				{
					parent.add(prefixLabel, BorderLayout.NORTH);
				}
				else
				{
					parent.add(prefixLabel, BorderLayout.WEST);
				}
			}

			if (isMultiLine)
			{
				JTextArea descriptionArea = new DescriptionArea();
				descriptionArea.setEditable(false);
				// Disabling the area stops it from taking focus or showing a caret, so it reads as
				// a label.
				descriptionArea.setEnabled(false);
				descriptionArea.setWrapStyleWord(true);
				descriptionArea.setLineWrap(true);
				descriptionArea.setColumns(50);
				descriptionArea.setOpaque(false);
				descriptionArea.setBorder(new EmptyBorder(0, 0, 0, 0));
				Font descriptionFont = new JLabel().getFont();
				// Same scale as the prefix, but rounded to whole points, e.g. 12 * 1.25 = 15 for
				// step 2.
				descriptionArea.setFont(descriptionFont.deriveFont(Font.PLAIN,
					Math.round(descriptionFont.getSize() *
						(0.75f + fontStep / 4f))));
				descriptionArea.setText(DomUtil.getNodeText(nameNode));
				parent.add(descriptionArea);
			}
			else
			{
				JLabel descriptionLabel = new JLabel();
				descriptionLabel.setBorder(new EmptyBorder(0, 0, 0, 0));
				descriptionLabel.setOpaque(false);
				Font descriptionFont = descriptionLabel.getFont();
				descriptionLabel.setFont(descriptionFont.deriveFont(Font.PLAIN,
					Math.round(descriptionFont.getSize() *
						(0.75f + fontStep / 4f))));
				descriptionLabel.setText(DomUtil.getNodeText(nameNode));
				parent.add(descriptionLabel);
			}
		}
	}

	private static class DescriptionArea extends JTextArea
	{
		public void updateUI()
		{
			super.updateUI();
			// A disabled text area normally greys its text; reusing the foreground after every
			// look-and-feel change keeps the description readable while it still cannot be edited
			// or focused.
			setDisabledTextColor(getForeground());
		}
	}

	private static class MouseWheelDispatcher implements MouseWheelListener
	{
		private Action upAction;
		private Action downAction;

		public MouseWheelDispatcher(Action upAction, Action downAction)
		{
			this.upAction = upAction;
			this.downAction = downAction;
		}

		public void mouseWheelMoved(MouseWheelEvent ev)
		{
			// Negative rotation means the wheel turned away from the user (up); zero rotation
			// fires neither action.
			if (ev.getWheelRotation() < 0)
			{
				if (upAction != null)
				{
					upAction.actionPerformed(AwtUtils.createActionEvent(
						(Object) ev.getComponent(), (String) null));
				}
			}
			else if (ev.getWheelRotation() > 0)
			{
				if (downAction != null)
				{
					downAction.actionPerformed(AwtUtils.createActionEvent(
						(Object) ev.getComponent(), (String) null));
				}
			}
		}
	}

	private ComponentFactory getFactory(String type)
	{
		if (type != null)
		{
			Object factory = converters.get(type);
			if (factory != null)
			{
				return (ComponentFactory) factory;
			}
		}
		// Unknown or missing types fall back to the default factory, so a registered factory is
		// never required.
		return defaultFactory;
	}

	private String getMenuName(Node menuNode)
	{
		return DomUtil.getStringAttribute(menuNode, "name", "Menu", true);
	}

	private Action getAction(Node actionDescription, String actionAttribute)
	{
		String action = DomUtil.getStringAttribute(actionDescription,
			actionAttribute, null, true);
		// Needs an action manager whenever the attribute is present; a missing attribute yields
		// null without touching it.
		return (action != null ? actionManager.getAction(action) : null);
	}

	private void bindButtonAction(Action action, AbstractButton button)
	{
		// Only actions that have a selected-state key get their selection bound to the button; the
		// others act as plain buttons.
		String stateKey = actionManager.getSelectedPropertyName(action);
		if (stateKey != null)
		{
			ActionProperties.bindButton(action, stateKey, button);
		}
	}

	private void bindTextAction(Action action, JTextComponent textComponent)
	{
		String stateKey = actionManager.getTextPropertyName(action);
		if (stateKey != null)
		{
			new TextComponentBinding(action, stateKey, textComponent);
		}
	}

	private JComponent createEditor(Node componentNode, BeanProperty property)
	{
		return propertyEditors.createEditor(property, componentNode);
	}

	private Border createBorder(Node propSheetNode)
	{
		TitledBorder titledBorder = null;
		String label = DomUtil.getStringAttribute(propSheetNode, "border",
			null, true);
		if (label != null)
		{
			titledBorder = new TitledBorder(label);
		}
		// A titled border gets GAP padding inside it; without a title the border adds no space.
		return (titledBorder != null
			? new CompoundBorder(titledBorder,
				new EmptyBorder(GAP, GAP, GAP, GAP))
			: new EmptyBorder(0, 0, 0, 0));
	}

	private static String getLabelText(Node componentNode,
		String propertyName)
	{
		if (componentNode != null)
		{
			String labelText = DomUtil.getStringAttribute(componentNode,
				"name", null, true);
			return (labelText != null ? labelText :
				BeanUtil.splitCamelCase(propertyName));
		}
		return null;
	}

	/**
	 * Default factory for the buttons and text fields placed in toolbars.
	 * Subclasses can be registered under a type to supply specialized
	 * components.
	 */
	public static class ComponentFactory
	{
		/**
		 * Creates a button based on the given contextual element.
		 *
		 * @param context The element describing the desired button.
		 * @return A newly created {@link JButton} instance.
		 */
		public JButton createButton(Node context)
		{
			return new JButton();
		}

		/**
		 * Creates a text field based on the given contextual element.
		 *
		 * @param context The element describing the desired field.
		 * @return A newly created {@link JTextField} instance.
		 */
		public JTextField createTextField(Node context)
		{
			return new JTextField();
		}
	}

	/**
	 * Property editor factory used to create the various editor controls based
	 * on the property type.
	 */
	public class PropertyEditorFactory
	{
		public JComponent createEditor(BeanProperty property,
			Node componentNode)
		{
			JComponent editor = null;

			if (property != null)
			{
				Class propertyType = property.getPropertyType();
				if (propertyType.equals(boolean.class))
				{
					BooleanEditor checkBox = new BooleanEditor(property,
						componentNode);
					// The check box shows its own caption, taken from "name" or else from the
					// property name with camel case split into words.
					checkBox.setText(getLabelText(componentNode,
						property.getPropertyName()));
					editor = checkBox;
				}
				else if (propertyType.equals(int.class))
				{
					String type = DomUtil.getStringAttribute(componentNode,
						"type", "", true);
					if (type.equalsIgnoreCase("combobox"))
					{
						editor = new ComboEditor(property, componentNode,
							findConverter(componentNode));
					}
					else
					{
						int numColumns =
							DomUtil.getIntAttribute(componentNode, "cols", 1, 6, true);
						editor = new IndexedTextField(property, componentNode,
							findConverter(componentNode), numColumns);
					}
				}
				else if (propertyType.equals(float.class))
				{
					int numColumns =
						DomUtil.getIntAttribute(componentNode, "cols", 1, 6, true);
					BeanTextField textField = new BeanTextField(property,
						componentNode, findDisplayConverter(componentNode),
						numColumns);
					editor = textField;
				}
				else if (propertyType.equals(String.class))
				{
					String type = DomUtil.getStringAttribute(componentNode,
						"type", "", true);
					// Unlike the int branch, the String type names are matched case-sensitively.
					if (type.equals("textarea"))
					{
						editor = new BeanTextArea(property, componentNode);
					}
					else if (type.equals("combobox"))
					{
						BeanComboBox comboBox =
							new BeanComboBox(property, componentNode,
								findOptionsConverter(componentNode));
						editor = comboBox;
					}
					else
					{
						editor = new TextEditor(property, componentNode);
					}
				}
				else if (propertyType.equals(Color.class))
				{
					editor = new ColorButton(property, componentNode);
				}
				else if (propertyType.equals(ObservableListModel.class))
				{
					editor = new BeanListEditor(property);
				}
				else
				{
					// Any other property type is edited as a combo box; the options map is null
					// when no converter is found.
					editor = new BeanComboBox(property, componentNode,
						findOptionsConverter(componentNode));
				}
			}

			return editor;
		}

		/**
		 * Resolves a number converter for display/edit transformations based
		 * on the "converter" element in the given definition node.
		 */
		private IndexedStrings findConverter(Node componentNode)
		{
			Node converter = DomUtil.findChild(componentNode, "converter", true);
			if (converter != null)
			{
				String converterName = DomUtil.getStringAttribute(converter,
					"id", null, true);
				if (converterName != null)
				{
					Formatter converterInstance =
						converterRegistry.getConverter(converterName);
					if (converterInstance instanceof IndexedStrings)
					{
						return (IndexedStrings) converterInstance;
					}
				}
			}
			// A missing or mismatched converter falls back to a fresh default formatter, so
			// callers never receive null.
			return new IntFormat();
		}

		/**
		 * Resolves a number converter for display transformations based on the
		 * "converter" element in the given definition node.
		 */
		private FloatNameTable findDisplayConverter(Node componentNode)
		{
			Node converter = DomUtil.findChild(componentNode, "converter", true);
			if (converter != null)
			{
				String converterName = DomUtil.getStringAttribute(converter,
					"id", null, true);
				if (converterName != null)
				{
					Formatter converterInstance =
						converterRegistry.getConverter(converterName);
					if (converterInstance instanceof FloatNameTable)
					{
						return (FloatNameTable) converterInstance;
					}
				}
			}
			return new FloatFormat();
		}

		/**
		 * Resolves the converter for the options list, or <code>null</code>
		 * if none is configured.
		 */
		private ObjectNameMap findOptionsConverter(Node componentNode)
		{
			Node converter = DomUtil.findChild(componentNode, "converter", true);
			if (converter != null)
			{
				String converterName = DomUtil.getStringAttribute(converter,
					"id", null, true);
				if (converterName != null)
				{
					Formatter converterInstance =
						converterRegistry.getConverter(converterName);
					if (converterInstance instanceof ObjectNameMap)
					{
						return (ObjectNameMap) converterInstance;
					}
				}
			}
			return null;
		}
	}
}
