/*
 * A modal Swing dialog for the list around the caret or selection, with three tabs: a bullet
 * style, a numbering style with start and value numbers, or one of six outline templates. On OK
 * the editor kit's list operations rewrite the DOM. The constructor reads the current list item,
 * its list's start attribute and any inline list-style-type or template class, then picks the
 * matching tab and preselects a button. Selecting a button pushes its style name into two
 * MarkerField instances, which switch between decimal, alphabetic and roman input. The
 * currentGroup field follows the visible tab and decides in commit whether applyFormat or
 * applyOutline runs; each edit is bracketed by undo-group commits.
 */
package com.dallator.eong.dialog;

import com.dallator.edf.EditorComponent;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.lists.ListFormattingOperation;
import com.dallator.edf.lists.ListRootCleanup;
import com.dallator.edf.lists.ListToolkit;
import com.dallator.edf.lists.ListTotalSplit;
import com.dallator.eong.Editor;
import com.dallator.eong.XHTMLEditorKitExt;
import com.dallator.eong.host.LocaleStrings;
import com.dallator.eong.resources.DiffStyles;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.url.URLToolkit;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import com.dallator.w3c.dom.css.ElementCSSInlineStyle;
import org.w3c.dom.ranges.Range;

/**
 * Acts as its own listener for tab changes (stateChanged), OK and Cancel clicks (actionPerformed)
 * and style-button selection (itemStateChanged). Keyboard, mouse and focus handling on the buttons
 * goes through the handler fields further down.
 */
public class ListPropertiesDialog
	extends JDialog
	implements ChangeListener, ActionListener, ItemListener
{
	/**
	 * One button group per tab. Groups are compared by identity throughout to tell which tab's
	 * settings are in force.
	 */
	final ButtonGroup numberGroup = new ButtonGroup();
	final ButtonGroup bulletGroup = new ButtonGroup();
	final ButtonGroup templateGroup = new ButtonGroup();
	/**
	 * Reassigned in the constructor from the list at the caret and afterwards in stateChanged;
	 * numberGroup is only the starting value.
	 */
	ButtonGroup currentGroup = numberGroup;
	JTabbedPane tabs;
	JButton cancelButton;
	JButton okButton;
	GridBagConstraints layoutConstraints;

	/**
	 * Scratch list that createStyleButton fills while one panel is built. It is then copied into
	 * that panel's button array and cleared, so panels must be built one after another.
	 */
	ArrayList buttonList = new ArrayList();
	Dimension buttonSize = new Dimension(100, 108);
	JToggleButton defaultNumberButton;
	JToggleButton defaultBulletButton;

	/**
	 * Buttons in panel order. Arrow keys move through them by index (plus or minus 1 and 3), and
	 * the focus policy looks here for the selected button or an end button.
	 */
	JToggleButton[] templateButtons;
	JToggleButton[] bulletButtons;
	JToggleButton[] numberButtons;
	/**
	 * Read from the look and feel on the first selection and reused after that.
	 */
	Color selectionColor;

	/**
	 * The eight CSS list-style-type keywords that applyFormat accepts. Any other listType, such as
	 * a template name or the empty default, clears the inline property instead.
	 */
	private static final String decimalStyle = "decimal";
	private static final String lowerRomanStyle = "lower-roman";
	private static final String upperRomanStyle = "upper-roman";
	private static final String lowerAlphaStyle = "lower-alpha";
	private static final String upperAlphaStyle = "upper-alpha";
	private static final String circleStyle = "circle";
	private static final String discStyle = "disc";
	private static final String squareStyle = "square";

	/**
	 * Matches one class token with its trailing whitespace, or the last token up to the end of the
	 * string. applyClassStyle uses the match offsets as delete ranges.
	 */
	private final Pattern classPattern = Pattern.compile("\\S+(\\z|\\s+)");

	/**
	 * Reads the state of the caret's list item before building any panel. createStyleButton
	 * preselects buttons by comparing against startField.listType, and createNumberPanel adds both
	 * fields, so both must exist first.
	 */
	public ListPropertiesDialog(XMLEditorKit kit, Editor editor)
	{
		super(editor.getMainPanel().getFrame(editor.getApplet()), true);
		this.editor = editor;
		localizer = editor.getLocaleCode();
		setTitle(localizer.getLocaleCode("L_LIST_PROPERTIES_DIALOG"));
		setResizable(false);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		editorKit = kit;
		listToolkit = editorKit.getListToolkit();

		component = kit.getComponent();

		layoutConstraints = new GridBagConstraints();
		layoutConstraints.insets = new Insets(4, 4, 4, 4);
		layoutConstraints.fill = GridBagConstraints.HORIZONTAL;

		// This list item is kept for the dialog's whole life; applyFormat later writes its value
		// attribute and the start attribute of its list.
		listItem = listToolkit.getListItemForCaret(1);
		String attribute = DOMToolkit.getAttribute(listItem, "value", "", true);
		valueField = new MarkerField(attribute, 8);
		valueField.addKeyListener(keyHandler);

		Node listForListItem = listToolkit.getListForListItem(listItem);
		String startValue = DOMToolkit.getAttribute(listForListItem, "start", "", true);
		startField = new MarkerField(startValue, 8);
		startField.addKeyListener(keyHandler);

		boolean forceNumber = false;
		String styleType = null;
		// A ul selects the bullet tab. For any other list, an enclosing list with a template class
		// selects the outline tab and supplies that class as the style. Otherwise the numbered tab
		// is chosen, and forceNumber lets the fields convert their text to the style found.
		if ("ul".equals(listForListItem.getNodeName())) 
			currentGroup = bulletGroup;
		else {
			Node outerList;
			if (null != (outerList = findOuterList(listItem)) &&
					null != (styleType = findStyleClass(outerList)))
				currentGroup = templateGroup;
			else {
				currentGroup = numberGroup;
				forceNumber = true;
			}
		}

		// A template class found above wins over the inline list-style-type of the item's parent.
		// With neither, listType stays null and only the current tab's default button ends up
		// selected.
		if (null != styleType || null != (styleType = DOMToolkit.getCSSInlinePropertyValue(listItem.getParentNode(), "list-style-type"))) {
			startField.applyListType(styleType, forceNumber);
			valueField.applyListType(styleType, forceNumber);
		}

		// Each builder enables preselection only for the group in currentGroup, so this must run
		// after currentGroup is decided.
		JPanel numberPanel = createNumberPanel();
		JPanel bulletPanel = createBulletPanel();
		JPanel templatePanel = createTemplatePanel();
		tabs = new JTabbedPane();
		tabs.addTab(localizer.getLocaleCode("L_LIST_PROPERTIES_DIALOG_BULLETED"), bulletPanel);
		tabs.addTab(localizer.getLocaleCode("L_LIST_PROPERTIES_DIALOG_NUMBERED"), numberPanel);
		tabs.addTab(localizer.getLocaleCode("L_LIST_PROPERTIES_DIALOG_OUTLINED"), templatePanel);
		getContentPane().add(tabs, BorderLayout.CENTER);
		// Maps the group to a tab index (bullets 0, numbers 1, templates 2), matching the addTab
		// order above.
		switch (bulletGroup != currentGroup?
						(templateGroup != currentGroup? 1: 2): 0) {
			default:
				tabs.setSelectedIndex(0);
				break;
			case 1:
				tabs.setSelectedIndex(1);
				break;
			case 2:
				tabs.setSelectedIndex(2);
				break;
		}
		// The listener is added after the initial setSelectedIndex, so that call does not reach
		// stateChanged.
		tabs.addChangeListener(this);
		tabs.addKeyListener(keyHandler);

		JPanel buttonPanel = new JPanel();
		okButton = new JButton(localizer.getLocaleCode("L_OK_BUTTON"));
		okButton.addKeyListener(keyHandler);
		buttonPanel.add(okButton);
		cancelButton = new JButton(localizer.getLocaleCode("L_CANCEL_BUTTON"));
		cancelButton.addKeyListener(keyHandler);
		buttonPanel.add(cancelButton);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);

		pack();
		setLocationRelativeTo(editor.getApplet());

		// Tab from the tab strip goes into the selected style button of the visible tab. Tab out
		// of a style button goes to the start field on the numbered tab and to OK on the others.
		setFocusTraversalPolicy(new LayoutFocusTraversalPolicy()
		{
			// Components that keep the default layout-based traversal.
			final Component[] focusOrder = {
				tabs, cancelButton, okButton, valueField, startField
			};

			// Any component not in focusOrder is treated as a style button here.
			public Component getComponentAfter(Container focusCycleRoot, Component aComponent)
			{
				if (aComponent == tabs) 
					return findGroupButton(true);

				for (int ii = focusOrder.length - 1; 0 <= ii; ii--) {
					if (aComponent == focusOrder[ii])
						return super.getComponentAfter(focusCycleRoot, aComponent);
				}

				if (numberGroup != currentGroup)
					return okButton;

				return startField;
			}

			// Going back from the start field, or from OK when the number fields are not shown,
			// returns to the selected style button. Going back from a style button returns to the
			// tab strip.
			public Component getComponentBefore(Container focusCycleRoot, Component aComponent)
			{
				if (aComponent == startField ||
							(numberGroup != currentGroup &&
							aComponent == okButton))
						return findGroupButton(false);

				for (int ii = focusOrder.length - 1; 0 <= ii; ii--) {
					if (aComponent == focusOrder[ii])
						return super.getComponentBefore(focusCycleRoot, aComponent);
				}

				return tabs;
			}

			// Tab index 0 means bullets and 2 means templates; any other index uses the number
			// buttons. Returns the selected button, or else the first button when inReverse is
			// true and the last one otherwise.
			private Component findGroupButton(boolean inReverse)
			{
				JToggleButton[] buttons = numberButtons;
				ButtonGroup buttonGroup = numberGroup;
				int tabIndex = tabs.getSelectedIndex();
				switch (0 == tabIndex? 1: (2 == tabIndex? 2: 0)) {
					case 1:
						buttons = bulletButtons;
						buttonGroup = bulletGroup;
						break;
					case 2:
						buttons = templateButtons;
						buttonGroup = templateGroup;
						break;
				}

				for (int ii = buttons.length - 1; 0 <= ii; ii--) {
					if (buttonGroup.isSelected(buttons[ii].getModel()))
						return buttons[ii];
				}

				return inReverse? buttons[0]: buttons[buttons.length - 1];
			}
		});
	}

	/**
	 * Applies the bullet or numbered tab. It converts the items to ol or ul with a
	 * ListFormattingOperation and strips template class names from their lists. It then sets or
	 * clears the inline list-style-type and, on the numbered tab, writes start and value. An
	 * exception is printed and skips the remaining steps.
	 */
	private void applyFormat()
	{
		try {
			// Holds the selected button's style. For example, "lower-roman" is kept, while "" from
			// a default button becomes null and removes the property below.
			String newListType = startField.listType;
			if (!circleStyle.equals(newListType) &&
						!discStyle.equals(newListType) &&
						!squareStyle.equals(newListType) &&
						!decimalStyle.equals(newListType) &&
						!lowerRomanStyle.equals(newListType) &&
						!upperRomanStyle.equals(newListType) &&
						!lowerAlphaStyle.equals(newListType) &&
						!upperAlphaStyle.equals(newListType))
				newListType = null;

			// Captured before perform, so the same li nodes can be used afterwards to find their
			// lists.
			List listItems = selectedListItems((BoundaryContainer)null);
			boolean makeNumbered = numberGroup == currentGroup;
			ListFormattingOperation lfop = new ListFormattingOperation();
			lfop.setEditorKit(editorKit);
			lfop.setElementList(editorKit.getListToolkit().getListableElements());
			lfop.setFormat(XHTMLEditorKitExt.LIST_DESCRIPTOR.getFormat(makeNumbered? "ol": "ul"));
			lfop.setStartUndoType(0);
			lfop.setEndUndoType(0);
			lfop.perform();

			// Read after perform, so these are the lists the items sit in once the operation has
			// run.
			Collection parentLists = collectParentLists(listItems, null);
			// Template classes are removed from these lists and from every list enclosing them
			// that carries one.
			Collection numberedLists = filterNumberedLists(parentLists);

			Iterator i = numberedLists.iterator();
			while (i.hasNext())
				applyClassStyle((Node)i.next(), null);

			i = parentLists.iterator();
			while (i.hasNext()) {
				Node parentList = (Node)i.next();
				if (null != newListType)
					((ElementCSSInlineStyle)parentList).getStyle().setProperty("list-style-type", newListType, null);
				else ((ElementCSSInlineStyle)parentList).getStyle().removeProperty("list-style-type");
			}

			// Runs two passes: the first writes start on the caret item's list from startField,
			// the second writes value on the item itself from valueField. The number is stored in
			// decimal via valueText, so "iv" in a lower-roman field is stored as "4". An empty
			// field or a value of 0 removes the attribute.
			if (makeNumbered) {
				MarkerField markerField = startField;
				String listAttribute = "start";
				Node ancestor = listToolkit.getListForListItem(listItem);
				for (int jj = 2; 0 < jj--; ) {
					if (null != ancestor) {
						String startAt;
						String markerText;
						if (null != (startAt = markerField.getText()) && 0 < startAt.length() &&
								0 < (markerText = markerField.valueText()).length())
							DOMToolkit.setAttribute(ancestor, listAttribute, markerText, true);
						else DOMToolkit.removeAttribute(ancestor, listAttribute, true);
					}
					ancestor = listItem;
					markerField = valueField;
					listAttribute = "value";
				}
			}
		} catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * Applies the outline tab. With several selected items it brackets them with two temporary li
	 * markers and splits the lists there with ListTotalSplit. It then turns each ul from the items
	 * up to the outermost list into ol, clearing start and inline style on the way. Finally it
	 * puts the chosen template class on the outermost lists and runs ListRootCleanup on adjacent
	 * same-named lists between the markers.
	 */
	private void applyOutline()
	{
		// Slots 0 and 1 hold the markers before and after the selection; the finally block removes
		// any still attached.
		Node clones[] = new Node[3];
		try {
			component.getUndoableEditManager().setPresentationName("Outline List Change");
			PSVIDocumentImplExt document = editorKit.getDocument();
			List listItems = selectedListItems((BoundaryContainer)null);
			if (1 < listItems.size()) {
				ListTotalSplit op = new ListTotalSplit(editorKit);
				op.setStartUndoType(0);
				op.setEndUndoType(0);
				// ii takes 1, then 0. (size - 1) * ii picks the last item, then the first, and
				// index + ii puts a marker after the last and before the first. With items at
				// indexes 2 to 5 of one list, markers go in at 6 and then at 2.
				for (int ii = 2; 0 < ii--; ) {
					Node node = (Node)listItems.get((listItems.size() - 1) * ii);
					Element clone = document.createElement("li");
					clone.appendChild(
							document.createTextNode("cut"));
					DOMToolkit.insertChild(node.getParentNode(), DOMToolkit.indexOf(node) + ii, clone);
					clones[ii] = clone;
				}
				// Each split returns the marker's replacement element, which serves as the
				// boundary for the later range.
				for (int ii = 2; 0 < ii--; ) {
					op.setListItem(clones[ii]);
					op.perform();
					clones[ii] = op.getResultingElements()[0];
				}
				// After restructuring, commit does not restore the old selection.
				selectionRange = null;
			}

			// Receives the nodes where the climb stops, meaning nodes that are not in an li
			// directly held by a list: the outermost lists, or a selected node outside any list.
			Collection collectList = new ArrayList();
			Collection parentLists = null;
			Collection trueUnordered = listItems;
			// Each pass moves up one level, from items to their lists, then from lists to the
			// lists holding their parent li, until no node has a parent list.
			while ((parentLists = collectParentLists(trueUnordered, collectList)).isEmpty() == false) {
				Iterator i = parentLists.iterator();
				Collection currentItems = trueUnordered;
				trueUnordered = parentLists;
				while (i.hasNext()) {
					Node parentList = (Node)i.next();
					clearListAttributes(parentList);

					// Setting trueUnordered back to currentItems repeats this level. On that pass
					// the list is already an ol, so the climb then continues upward.
					if ("ul".equals(parentList.getNodeName())) {
						DOMToolkit.rename(parentList, "ol");
						// the renamed list is looked at again from the same items
						trueUnordered = currentItems;
					}
				}
			}

			// On the outline tab this is the selected template's name. applyClassStyle makes it
			// the only template name on each outermost list.
			String className = startField.listType;
			Iterator i = collectList.iterator();
			while (i.hasNext())
				applyClassStyle((Node)i.next(), className);

			// Records, per list, the first child the list had when ListRootCleanup last ran on it.
			Map parentsToGrandchildren = null;
			if (1 < listItems.size()) {
				parentsToGrandchildren = new HashMap();
				Map nestedParents;
				do {
					// The items strictly between the two markers, which is the original selection
					// after the splits.
					listItems = selectedListItems(new BoundaryContainer(clones[0].getParentNode(), DOMToolkit.indexOf(clones[0]) + 1, clones[1].getParentNode(), DOMToolkit.indexOf(clones[1])));
					// Lists among the items' ancestors whose previous sibling is a list of the
					// same name in that set, each mapped to its first child.
					nestedParents = nestedListParents(listItems);
					if (nestedParents.isEmpty())
						break;

					Iterator i2 = nestedParents.entrySet().iterator();
					while (i2.hasNext()) {
						Map.Entry entry = (Map.Entry)i2.next();
						Node parentList = (Node)entry.getKey();
						Node firstChild;
						// Skipped when an earlier cleanup in this pass changed the list's first
						// child or detached the list.
						if ((firstChild = parentList.getFirstChild()) != entry.getValue() ||
								parentList != firstChild.getParentNode() ||
								null == parentList.getParentNode())
							continue;

						Node oldGrandchild = (Node)parentsToGrandchildren.get(parentList);
						// A list already cleaned while it had this same first child is dropped
						// from the map. The loop ends only when a pass leaves the map empty.
						if (oldGrandchild == firstChild) {
							i2.remove();
							continue;
						}

						parentsToGrandchildren.put(parentList, firstChild);
						ListRootCleanup op = new ListRootCleanup(editorKit);
						op.setList(parentList);
						op.performEditOperation();
					}
				} while (false == nestedParents.isEmpty());
			}
		}
		catch (Exception e) { e.printStackTrace(); } finally {
			// Walks all slots from the top; clones[2] is never assigned and is skipped as null.
			for (int ii = clones.length; 0 < ii--; ) {
				if (null == clones[ii] ||
							null == clones[ii].getParentNode())
					continue;

				DOMToolkit.remove(clones[ii]);
			}
		}	
	}

	/**
	 * Returns lists from the items' ancestor lists in discovery order, each mapped to its current
	 * first child. A list is included only if its previous sibling is also in that set with the
	 * same element name; lists without children are left out.
	 */
	private Map nestedListParents(List listItems)
	{
		LinkedHashMap parents = new LinkedHashMap();
		Collection list = new LinkedHashSet();
		collectListAncestors(listItems, list);
		for (Iterator i = list.iterator(); i.hasNext(); ) {
			Node parent = (Node)i.next();
			Node prevNode = parent.getPreviousSibling();
			Node firstChild;
			if (null != prevNode &&
					list.contains(prevNode) &&
					prevNode.getNodeName().equals(parent.getNodeName()) &&
					null != (firstChild = parent.getFirstChild()))
				parents.put(parent, firstChild);
		}
		return parents;
	}

	/**
	 * Makes addStyle the only template name in the class attribute, deleting other template names
	 * while keeping other classes, and returns whether the attribute changed. For class "foo
	 * multilist-template2 bar" and addStyle "multilist-template5", the match at 4..24 is deleted
	 * to give "foo bar", then "foo bar multilist-template5". A null or blank addStyle only removes
	 * template names.
	 */
	private boolean applyClassStyle(Node list, String addStyle)
	{
		if (null != addStyle &&
				0 >= (addStyle = addStyle.trim()).length())
			addStyle = null;

		String classAttribute = DOMToolkit.getAttribute(list, "class", "", false);
		String trimmedAttribute;
		if (null != classAttribute && 0 < (trimmedAttribute = classAttribute.trim()).length()) {
			ArrayList deleteRanges = null;
			String foundStyle;
			Matcher matcher = classPattern.matcher(trimmedAttribute);
			while (null != (foundStyle = findTemplateName(matcher, trimmedAttribute))) {
				// The name is already there, so nothing is appended and this occurrence stays.
				if (foundStyle.equals(addStyle)) {
					addStyle = null;
					continue;
				}

				if (null == deleteRanges) {
					// If the first template name to delete spans the whole attribute, it is the
					// only class, and the attribute is replaced or removed at once.
					if (0 != matcher.start() ||
							matcher.end() != trimmedAttribute.length()) {
						deleteRanges = new ArrayList();
					} else {
						if (null == addStyle)
							DOMToolkit.removeAttribute(list, "class", false);
						else DOMToolkit.setAttribute(list, "class", addStyle, false);
						return true;
					}
				}

				deleteRanges.add(new int[]{
						matcher.start(), matcher.end()
				});
			}

			boolean changed = false;
			if (null != deleteRanges) {
				StringBuffer buffer = new StringBuffer(trimmedAttribute);
				// Deleting from the last range back keeps the offsets of earlier ranges valid.
				for (int ii = deleteRanges.size(); 0 < ii--; ) {
					int[] range = (int[])deleteRanges.remove(ii);
					buffer.delete(range[0], range[1]);
					changed = true;
				}
				trimmedAttribute = buffer.toString().trim();
			}

			if (null != addStyle) {
				changed = true;
				if (0 < (trimmedAttribute = trimmedAttribute.trim()).length())
					trimmedAttribute += ' ' + addStyle;
				else trimmedAttribute = addStyle;
			}

			if (changed)
				DOMToolkit.setAttribute(list, "class", trimmedAttribute, false);
			return changed;
		}

		boolean changed = null != addStyle;
		if (changed)
			DOMToolkit.setAttribute(list, "class", addStyle, false);
		return changed;
	}

	/**
	 * An exact, case-sensitive comparison against each template name.
	 */
	private boolean isTemplateName(String classNames)
	{
		boolean isTemplate = false;
		if (null != classNames) {
			for (int ii = templateNames.length; 0 < ii--; ) {
				if (!(isTemplate = 
							classNames.equals(templateNames[ii])))
					continue;

				break;
			}
		}
		return isTemplate;
	}

	/**
	 * Advances the shared matcher to the next token that is a template name and returns it
	 * trimmed, or null when tokens run out. On return, matcher.start() and end() still describe
	 * that token, which applyClassStyle relies on.
	 */
	private String findTemplateName(Matcher matcher, String trimmedAttribute)
	{
		while (matcher.find()) {
			String foundClassname;
			if (isTemplateName(foundClassname = trimmedAttribute.substring(
					matcher.start(), matcher.end()).trim()))
				return foundClassname;
		}
		return null;
	}

	/**
	 * Returns the first template name in the element's class attribute, or null when the attribute
	 * is empty or holds none.
	 */
	private String findStyleClass(Node forElement)
	{
		String classAttribute = DOMToolkit.getAttribute(forElement, "class", "", false);
		if (null == classAttribute || 0 >= classAttribute.length())
			return null;
		return findTemplateName(classPattern.matcher(classAttribute), classAttribute);
	}

	/**
	 * Climbs from an li (forChild itself or its parent) to the list directly holding it, then from
	 * that list to its parent li, and so on. Stops at the first ol with a template class, or else
	 * returns the outermost list reached; returns null when forChild is in no list.
	 */
	private Node findOuterList(Node forChild)
	{
		Node listItem;
		listItem = forChild;
		Node outerList;
		Node parentList = null;
		while (null != (listItem = findListItem(listItem, true)) &&
				null != (outerList = listToolkit.getListForListItem(listItem)) &&
				outerList == listItem.getParentNode()) {
			parentList = outerList;
			if ("ol".equals(outerList.getNodeName()) &&
					null != findStyleClass(outerList))
				break;

			listItem = outerList;
		}
		return parentList;
	}

	/**
	 * With strictLineage, the node itself or its direct parent must be an li. From a ul whose
	 * parent is an li, that li is returned, but from a ul inside a div inside an li the result is
	 * null. Without strictLineage, the walk passes any number of non-li ancestors.
	 */
	private Node findListItem(Node ascendantOf, boolean strictLineage)
	{
		Node listItem;
		int minDepth = strictLineage? 0: Integer.MAX_VALUE;
		listItem = ascendantOf;
		for (; null != listItem && !"li".equals(listItem.getNodeName()); listItem = listItem.getParentNode()) {
			// When strict, minDepth starts at 0, so exactly one non-li step is allowed.
			if (minDepth-- >= 0)
				continue;

			listItem = null;
			break;
		}
		return listItem;
	}

	/**
	 * Keeps, among the given lists and all lists enclosing them, only those whose class holds a
	 * template name.
	 */
	private Collection filterNumberedLists(Collection parentLists)
	{
		ArrayList numberedLists = new ArrayList();
		collectListAncestors(parentLists, numberedLists);
		Iterator i = numberedLists.iterator();
		while (i.hasNext()) {
			Node numberedList = (Node)i.next();
			String templateName;
			if (null != (templateName = findStyleClass(numberedList)))
				continue;

			i.remove();
		}
		return numberedLists;
	}

	/**
	 * Adds each node that is a list, then the chain of lists enclosing it. A chain stops at the
	 * first list already in destList, so no list is added twice.
	 */
	private void collectListAncestors(Collection nodesList, Collection destList)
	{
		for (Iterator i = nodesList.iterator(); i.hasNext(); ) {
			Node listItem, outerList;
			outerList = (Node)i.next();
			if (listToolkit.isList(outerList) &&
					!destList.contains(outerList))
				destList.add(outerList);

			while (null != (listItem = findListItem(outerList, true)) &&
					null != (outerList = listToolkit.getListForListItem(listItem)) &&
					outerList == listItem.getParentNode() &&
					!destList.contains(outerList)) {
				destList.add(outerList);
			}
		}
	}

	/**
	 * For each node, adds once the list that directly holds its li (the node itself or its
	 * parent). Nodes with no such list go to groundNodes when that collection is given.
	 */
	private Collection collectParentLists(Collection listItems, Collection groundNodes)
	{
		ArrayList parentLists = new ArrayList();
		for (Iterator i = listItems.iterator(); i.hasNext(); ) {
			Node node = (Node)i.next();
			Node listItem, parentList;
			if (null != (listItem = findListItem(node, true)) &&
					null != (parentList = listToolkit.getListForListItem(listItem)) &&
					parentList == listItem.getParentNode()) {
				if (!parentLists.contains(parentList))
					parentLists.add(parentList);
			} else {
				if (null != groundNodes && !groundNodes.contains(node))
					groundNodes.add(node);
			}
		}
		return parentLists;
	}

	/**
	 * Uses the given range, else the caret's selection. Falls back to the caret's list item when
	 * there is no range or the range holds no items; the result is empty if the caret is in no
	 * list item.
	 */
	private List selectedListItems(BoundaryContainer selectionRange)
	{
		ArrayList listItems = new ArrayList();
		if (null == selectionRange && component.getCaret().hasSelection())
			selectionRange = component.getCaret().getSelection();
		Node listItem;
		if ((null == selectionRange ||
				collectItemsInRange(selectionRange.getRange(), listItems).isEmpty()) &&
				null != (listItem = listToolkit.getListItemForCaret(1)))
			listItems.add(listItem);
		return listItems;
	}

	private ArrayList collectItemsInRange(Range range, ArrayList listItems)
	{
		listToolkit.collectListItems(range, listItems);
		return listItems;
	}

	/**
	 * Removes the start attribute and the inline list-style-type from a list that becomes an
	 * outline level.
	 */
	private void clearListAttributes(Node sourceItem)
	{
		NamedNodeMap attributes = sourceItem.getAttributes();
		if (attributes.getLength() == 0)
			return;

		Node removeNode;
		if (null != (removeNode = attributes.getNamedItem("start")))
			DOMToolkit.removeAttribute(sourceItem, removeNode.getNodeName(), false);

		String listStyle;
		if (null != (listStyle = DOMToolkit.getCSSInlinePropertyValue(sourceItem, "list-style-type")) &&
					0 != listStyle.length())
			DOMToolkit.removeCSSInlineProperty(sourceItem, "list-style-type");
	}

	/**
	 * When no Image is passed, the picture is loaded as a resource relative to DiffStyles. The
	 * style name becomes the action command, which stateChanged and itemStateChanged read back.
	 * The button is preselected only while selectionDone is false and its name equals
	 * startField.listType, so a build preselects at most one button.
	 */
	private JToggleButton createStyleButton(String imageFileName, Image image, String styleName, ButtonGroup buttonGroup)
	{
		if (null == image && null != imageFileName) {
			try {
				ImageIcon icon = new ImageIcon(URLToolkit.getResource(
						DiffStyles.class, imageFileName));
				image = icon.getImage();
			} catch (Exception ex) { ex.printStackTrace(); }
		}

		JToggleButton button = new StyleBox(new ImageIcon(image));
		button.setBorder(BorderFactory.createLineBorder(Color.black));
		button.setBackground(Color.white);
		button.setBorderPainted(true);
		button.setPreferredSize(buttonSize);
		button.setActionCommand(styleName);
		button.addKeyListener(keyHandler);
		button.addMouseListener(mouseHandler);
		button.addFocusListener(focusHandler);
		button.addItemListener(this);
		if (false == selectionDone)
			button.setSelected(selectionDone = (styleName.equals(startField.listType)));
		buttonGroup.add(button);
		buttonList.add(button);
		return button;
	}

	/**
	 * Adds template buttons three per row, and ii advances three times per pass. templateImages
	 * must therefore have a multiple of three entries and no more than templateNames.
	 */
	private JPanel createTemplatePanel()
	{
		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());

		// Preselection by listType is enabled only when the outline tab is current.
		selectionDone = templateGroup != currentGroup? true: false;
		buttonList.clear();
		for (int ii = 0; templateImages.length > ii; ii++) {
			layoutConstraints.gridwidth = 1;
			panel.add(createStyleButton(templateImages[ii], null, templateNames[ii], templateGroup), layoutConstraints);
			ii++;
			panel.add(createStyleButton(templateImages[ii], null, templateNames[ii], templateGroup), layoutConstraints);
			ii++;
			layoutConstraints.gridwidth = GridBagConstraints.REMAINDER;
			panel.add(createStyleButton(templateImages[ii], null, templateNames[ii], templateGroup), layoutConstraints);
		}

		templateButtons = new JToggleButton[buttonList.size()];
		buttonList.toArray(templateButtons);
		buttonList.clear();
		return panel;
	}

	private JPanel createBulletPanel()
	{
		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());

		// If the bullet tab is current and no button matched listType, the default button is
		// selected below; its empty style name stands for no list-style-type.
		boolean wasSelectionDoneFalse = bulletGroup == currentGroup;
		selectionDone = wasSelectionDoneFalse? false: true;
		buttonList.clear();
		layoutConstraints.gridwidth = 1;
		panel.add(defaultBulletButton = createStyleButton("oldefault.gif", null, "", bulletGroup), layoutConstraints);
		panel.add(createStyleButton("ulcircle.gif", null, circleStyle, bulletGroup), layoutConstraints);
		layoutConstraints.gridwidth = GridBagConstraints.REMAINDER;
		panel.add(createStyleButton("uldisc.gif", null, discStyle, bulletGroup), layoutConstraints);

		layoutConstraints.gridwidth = 1;
		panel.add(createStyleButton("ulsquare.gif", null, squareStyle, bulletGroup), layoutConstraints);

		if (false == selectionDone &&
					true == wasSelectionDoneFalse)
			defaultBulletButton.setSelected(true);

		bulletButtons = new JToggleButton[buttonList.size()];
		buttonList.toArray(bulletButtons);
		buttonList.clear();

		return panel;
	}

	private JPanel createNumberPanel()
	{
		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());

		JPanel numberListPanel = new JPanel();
		numberListPanel.setLayout(new GridBagLayout());

		// The same fallback to the default button as on the bullet panel, for the numbered tab.
		boolean wasSelectionDoneFalse = numberGroup == currentGroup;
		selectionDone = wasSelectionDoneFalse? false: true;
		buttonList.clear();
		layoutConstraints.gridwidth = 2;
		numberListPanel.add(defaultNumberButton = createStyleButton("oldefault.gif", null, "", numberGroup), layoutConstraints);
		numberListPanel.add(createStyleButton("oldecimal.gif", null, decimalStyle, numberGroup), layoutConstraints);
		layoutConstraints.gridwidth = GridBagConstraints.REMAINDER;
		numberListPanel.add(createStyleButton("olromanlower.gif", null, lowerRomanStyle, numberGroup), layoutConstraints);

		layoutConstraints.gridwidth = 2;
		numberListPanel.add(createStyleButton("olromanupper.gif", null, upperRomanStyle, numberGroup), layoutConstraints);
		numberListPanel.add(createStyleButton("olalphalower.gif", null, lowerAlphaStyle, numberGroup), layoutConstraints);
		layoutConstraints.gridwidth = GridBagConstraints.REMAINDER;
		numberListPanel.add(createStyleButton("olalphaupper.gif", null, upperAlphaStyle, numberGroup), layoutConstraints);

		if (false == selectionDone &&
					true == wasSelectionDoneFalse)
			defaultNumberButton.setSelected(true);

		numberButtons = new JToggleButton[buttonList.size()];
		buttonList.toArray(numberButtons);
		buttonList.clear();

		// The inner grid gets no extra insets; the shared constraints' insets are restored right
		// after.
		Insets insets = layoutConstraints.insets;
		layoutConstraints.insets = new Insets(0, 0, 0, 0);
		
		panel.add(numberListPanel, layoutConstraints);

		layoutConstraints.insets = insets;
		layoutConstraints.gridwidth = 1;
		panel.add(new JLabel(localizer.getLocaleCode("L_LIST_PROPERTIES_DIALOG_LISTNUMBERING")), layoutConstraints);
		layoutConstraints.gridwidth = GridBagConstraints.REMAINDER;
		panel.add(new JSeparator(), layoutConstraints);

		JPanel beginPanel = new JPanel();
		beginPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

		beginPanel.add(new JLabel(localizer.getLocaleCode("L_LIST_PROPERTIES_DIALOG_STARTAT") + ":"));
		beginPanel.add(startField);
		beginPanel.add(new JLabel(localizer.getLocaleCode("L_LIST_PROPERTIES_DIALOG_VALUE") + ":"));
		beginPanel.add(valueField);

		panel.add(beginPanel, layoutConstraints);
		return panel;
	}

	/**
	 * Keeps currentGroup in step with the visible tab. A group with nothing selected gets its
	 * default button selected, which fires itemStateChanged. Otherwise the selected button's style
	 * is pushed into both fields again, and their text is converted only on the numbered tab.
	 */
	public void stateChanged(ChangeEvent e)
	{
		JToggleButton defaultButton;
		switch (tabs.getSelectedIndex()) {
			default:
				defaultButton = defaultBulletButton;
				currentGroup = bulletGroup;
				break;
			case 0:
				defaultButton = defaultBulletButton;
				currentGroup = bulletGroup;
				break;
			case 1:
				defaultButton = defaultNumberButton;
				currentGroup = numberGroup;
				break;
			case 2:
				defaultButton = null;
				currentGroup = templateGroup;
				break;
		}
		ButtonModel selectedModel = currentGroup.getSelection();
		if (null == selectedModel) {
			if (null != defaultButton)
				defaultButton.getModel().setSelected(true);
		} else {
			boolean isNumbering = numberGroup == currentGroup;
			startField.applyListType(
					valueField.applyListType(
							selectedModel.getActionCommand(), 
							isNumbering), 
					isNumbering);
		}
		tabs.requestFocus();
	}

	/**
	 * Closes the current undo group first so the list change forms its own group, then closes it
	 * again after the edit. The outline tab with no template selected makes no edit.
	 */
	protected void commit()
	{
		component.getUndoableEditManager().commitGroup();
		boolean hasEdits = false;
		switch (templateGroup != currentGroup? 0: 
					(null != templateGroup.getSelection()? 1: 2)) {
			case 0:
				applyFormat();
				hasEdits = true;
				break;
			case 1:
				applyOutline();
				hasEdits = true;
				break;
			case 2:
		}
		if (hasEdits) {
			component.getUndoableEditManager().commitGroup();
			if (null != selectionRange)
				component.getCaret().select(selectionRange);
		}
	}

//events//

	private final FocusListener focusHandler = new FocusAdapter()
	{
		// Focusing a style button selects it, so moving focus with Tab or the arrow keys also
		// changes the chosen style.
		public void focusGained(FocusEvent e)
		{
			Object source = e.getSource();
			JToggleButton button;
			if (source instanceof JToggleButton &&
						false == (button = (JToggleButton)source).isSelected())
				button.setSelected(true);
		}
	};

	/**
	 * The newly selected button's style goes into both fields, which convert only if the button is
	 * in the number group, and the button gets a frame. A button losing selection goes back to
	 * white, which StyleBox treats as no frame.
	 */
	public void itemStateChanged(ItemEvent e)
	{
		JToggleButton button = (JToggleButton)e.getSource();
		if (button.isSelected()) {
			boolean isNumbering = numberGroup.isSelected(button.getModel());
			startField.applyListType(
					valueField.applyListType(
							button.getActionCommand(), 
							isNumbering), 
					isNumbering);
			if (null == selectionColor) {
				// The test below sums squared distances from 255 per channel. For (200, 220, 240)
				// that is 55*55 + 35*35 + 15*15 = 4475, under 9075, so the color is darkened once.
				selectionColor = UIManager.getColor("Tree.selectionBackground");
				// a color too close to white is darkened
				if (9075 > (selectionColor.getBlue() - 255) *
								 (selectionColor.getBlue() - 255) +
								 (selectionColor.getGreen() - 255) *
								 (selectionColor.getGreen() - 255) +
								 (selectionColor.getRed() - 255) *
								 (selectionColor.getRed() - 255))
					selectionColor = selectionColor.darker();
			}
			button.setBackground(selectionColor);
		} else {
			button.setBackground(Color.white);
		}
	}

	/**
	 * Both buttons close the dialog; only OK commits.
	 */
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource().equals(okButton))
			commit();
		dispose();
	}

	private final KeyListener keyHandler = new KeyAdapter()
	{
		// Enter anywhere but the tab strip commits and closes, except on Cancel, where it only
		// closes. Escape closes without committing.
		public void keyPressed(KeyEvent e)
		{
			int keyCode = e.getKeyCode();
			Object source = e.getSource();
			if (keyCode == KeyEvent.VK_ENTER &&
						tabs != source) {
				if (cancelButton != source) {
					e.consume();
					commit();
				}
				dispose();
			} else if (KeyEvent.VK_ESCAPE == keyCode) {
				dispose();
			}

			if (source instanceof JToggleButton) {
				// left/right move by one button, up/down by a row of three
				int offset = 0;
				// LEFT and RIGHT set offset to 2 and fall through, giving -(3-2) = -1 and 3-2 = 1;
				// UP and DOWN alone give -3 and 3. A move that would leave the array is ignored,
				// and the newly focused button selects itself through focusHandler.
				switch (e.getKeyCode()) {
					case KeyEvent.VK_LEFT:
						offset = 2;
					case KeyEvent.VK_UP:
						offset = 0 - (3 - offset);
						break;
					case KeyEvent.VK_RIGHT:
						offset = 2;
					case KeyEvent.VK_DOWN:
						offset = (3 - offset);
						break;
				}
				if (0 != offset) {
					JToggleButton[] buttons = numberButtons;
					if (bulletGroup == currentGroup) {
						buttons = bulletButtons;
					} else if (numberGroup == currentGroup) {
						buttons = numberButtons;
					} else {
						buttons = templateButtons;
					}
					// Searches the current tab's buttons for the source; ii ends at -1 if it is
					// not among them.
					int ii = buttons.length;
					for (; 0 < ii--; ) {
						if (buttons[ii] != source)
							continue;

						break;
					}
					if (0 <= ii &&
								0 <= (ii += offset) &&
								ii < buttons.length)
						buttons[ii].requestFocus();
				}
			}
		}
	};

	private final MouseListener mouseHandler = new MouseAdapter()
	{
		public void mouseClicked(MouseEvent e)
		{
			// A double click commits and closes as OK does; the first click has already selected
			// the button.
			if (1 >= e.getClickCount())
				return;

			e.consume();
			commit();
			dispose();
		}
	};

	/**
	 * A toggle button that draws a colored frame inside its border while its background is not
	 * white.
	 */
	private class StyleBox
		extends JToggleButton
	{
		Color backgroundColor;

		public StyleBox(Icon icon)
		{
			super(icon);
		}

		public void paint(Graphics g)
		{
			super.paint(g);

			if (null != backgroundColor) {
				Color holdColor = g.getColor();
				g.setColor(backgroundColor);
				// frames drawn inside the border of a selected box
				for (int ii = 6, subtract = 1 + 2 * ii, count = ii - 2; 0 < count--; ) {
					ii--;
					subtract -= 2;
					g.drawRect(ii, ii, getWidth() - subtract, getHeight() - subtract);
				}
				g.setColor(holdColor);
			}
		}

		public void setBackground(Color background)
		{
			// Color.WHITE and Color.white are the same object, so the white set in
			// itemStateChanged turns the frame off.
			backgroundColor = Color.WHITE == background? null: background;
			super.setBackground(background);
		}
	}

	/**
	 * A text field for a start or value number, shown in the current numbering style by swapping
	 * between three filtering documents. The text is read back as an int through getValue.
	 */
	protected class MarkerField
		extends JTextField
	{
		MarkerDocument numericDocument;
		MarkerDocument alphaDocument;
		MarkerDocument romanDocument;
		/**
		 * The last style applied; applyListType compares it by reference.
		 */
		String listType;

		protected MarkerField(String text, int columns)
		{
			// The numeric document keeps only digits.
			super(new MarkerDocument(false, "[^0-9]+", null), text, columns);
			numericDocument = (MarkerDocument)getDocument();
		}

		/**
		 * Records styleType as listType and returns it. Conversion happens only when isNumbering
		 * is set and the style differs. Switching documents reads the number through the old one
		 * and rewrites it, so "4" becomes "iv" for lower-roman. Staying in the letter or roman
		 * document only changes case, so "iv" becomes "IV" for upper-roman.
		 */
		protected String applyListType(String styleType, boolean isNumbering)
		{
			if (null == styleType)
				styleType = "";
			if (isNumbering &&
						listType != styleType) {
				String newValue = "";
				int value = -1;
				boolean lowerCase = false;
				// lowerCase is assigned only when the upper-case test fails, so it is true exactly
				// for the lower-case style.
				if (upperAlphaStyle.equals(styleType) ||
						(lowerCase = lowerAlphaStyle.equals(styleType))) {
					if (alphaDocument == getDocument())
						newValue = getText();
					else {
						value = getValue();
						if (null == alphaDocument)
							alphaDocument = new MarkerDocument(false, "[^A-Za-z]+", null);
						setDocument(alphaDocument);
					}
				} else if (upperRomanStyle.equals(styleType) ||
						(lowerCase = lowerRomanStyle.equals(styleType))) {
					if (romanDocument == getDocument())
						newValue = getText();
					else {
						value = getValue();
						if (null == romanDocument)
							romanDocument = new MarkerDocument(true, null, null);
						setDocument(romanDocument);
					}
				} else {
					if (numericDocument != getDocument()) {
						value = getValue();
						setDocument(numericDocument);
					}
				}
				// value stays -1 unless the document was switched, so only a switch goes through
				// setValue.
				if (0 <= value)
					setValue(value, lowerCase);
				else if (0 < newValue.length() &&
								numericDocument != getDocument())
					setText(lowerCase? newValue.toLowerCase(): newValue.toUpperCase());
			}
			return listType = styleType;
		}

		/**
		 * Parses the text in the current document's notation. Unparsable text, such as an empty
		 * field, and negative results such as fromRoman's -1 all give 0.
		 */
		public int getValue()
		{
			int value = 0;
			String stringValue = getText().trim();
			try {
				if (alphaDocument == getDocument())
					value = fromAlpha(stringValue);
				else if (romanDocument == getDocument())
					value = fromRoman(stringValue);
				else value = Integer.parseInt(stringValue);
			} catch (Exception e) {}
			if (0 > value)
				value = 0;
			return value;
		}

		/**
		 * Writes value in the current notation, in lower case if asked or if listType is a
		 * lower-case style. A value of 0 or less clears the field.
		 */
		public String setValue(int value, boolean lowerCase)
		{
			String string = null;
			if (0 >= value)
				string = "";
			else if (alphaDocument == getDocument())
				string = toAlpha(value, lowerCase || lowerAlphaStyle.equals(listType)).toString();
			else if (romanDocument == getDocument())
				string = toRoman(value, lowerCase || lowerRomanStyle.equals(listType)).toString();
			else string = Integer.toString(value);
			setText(string);
			return string;
		}

		/**
		 * Bijective base 26, where 1 is "A", 26 is "Z" and 27 is "AA". For 28, marker becomes 27,
		 * 27 % 26 = 1 gives "B", and 27 / 26 = 1; then marker becomes 0 and gives "A", so the
		 * result is "AB".
		 */
		private StringBuffer toAlpha(int marker, boolean toLowerCase)
		{
			StringBuffer buffer = new StringBuffer();
			for (; 0 < marker--; marker /= 26)
				buffer.insert(0, (char)((marker % 26) + (toLowerCase? 'a': 'A')));
			return buffer;
		}

		/**
		 * The inverse of toAlpha, folding lower case by subtracting 32, so "AB" is 2 + 26 * 1 =
		 * 28. A non-letter throws NumberFormatException, which getValue turns into 0.
		 */
		private int fromAlpha(CharSequence alpha)
		{
			int value = 0;
			for (int place = 1, ii = alpha.length() - 1; 0 <= ii; place *= 26, ii--) {
				char c = alpha.charAt(ii);
				if ('Z' < c)
					c -= 32;
				if ('A' > c || c > 'Z')
					throw new NumberFormatException();
				value += place * (c - 'A' + 1);
			}
			return value;
		}

		private StringBuffer toRoman(int marker, boolean toLowerCase)
		{
			return MarkerDocument.toRoman(marker, toLowerCase);
		}

		private int fromRoman(CharSequence roman)
		{
			return MarkerDocument.fromRoman(roman);
		}

		/**
		 * Returns the decimal form for the start or value attribute. 0 maps to "", which
		 * applyFormat treats as removing the attribute.
		 */
		public String valueText()
		{
			int value = getValue();
			return 0 == value? "": Integer.toString(value);
		}
	}

	/**
	 * A plain document that drops disallowed characters on insert. In roman mode it also refuses
	 * an insertion after which fromRoman does not read a positive number.
	 */
	protected static class MarkerDocument
		extends PlainDocument
	{
		final boolean romanMode;
		final Pattern pattern;
		/**
		 * Row 0 holds the one-symbols and row 1 the five-symbols, indexed by place from ones
		 * upward.
		 */
		static final char[][] romanDigits = {
				{'I', 'X', 'C', 'M'},
				{'V', 'L', 'D', '!'},
		};

		/**
		 * In roman mode regex is ignored, and the pattern strips everything but roman letters of
		 * either case.
		 */
		protected MarkerDocument(boolean romanMode, String regex, Boolean rtlLanguages)
		{
			this.romanMode = romanMode;
			if (romanMode)
				pattern = Pattern.compile("[^CDLMVXIcdlmvxi]+");
			else pattern = Pattern.compile(regex);
		}

		/**
		 * The pattern splits the inserted text at disallowed characters; only the pieces between
		 * them are kept.
		 */
		public void insertString(int offset, String value, AttributeSet attributes)
		{
			try {
				boolean insert = false;
				String[] parts = pattern.split(value);

				if (romanMode) {
					int maxParts = parts.length;
					if (0 < maxParts) {
						StringBuffer buffer = new StringBuffer();
						for (int ii = 0; maxParts > ii; ii++)
							buffer.append(parts[ii]);
						// The filtered text is checked as part of the whole field text. Typing "I"
						// after "X" gives "XI" = 11 and is accepted, while a fourth "I" after
						// "III" makes fromRoman return -1 and the insert is dropped.
						if (value.length() > buffer.length())
							value = buffer.toString();
						String currentText = getText(0, getLength());
						buffer.insert(0, currentText.substring(0, offset));
						if (0 < fromRoman(buffer.append(currentText.substring(offset)))) {
							insert = true;
						}
					}
					if (insert)
						super.insertString(offset, value, attributes);
				} else {
					// Inserting the pieces last to first at the same offset leaves them in their
					// original order, so "1a2" is stored as "12".
					for (int ii = parts.length - 1; 0 <= ii; ii--) {
						super.insertString(offset, parts[ii], attributes);
						insert = true;
					}
				}
			} catch (BadLocationException e) { e.printStackTrace(); }
		}

		/**
		 * Builds the numeral by place from thousands down. A digit 9 is a one plus the next one
		 * (90 is "XC"), 4 is a one plus a five (40 is "XL"), and others are an optional five and
		 * up to three ones. 1994 gives "MCMXCIV". Adding 32 gives lower case, and a non-positive
		 * marker gives an empty buffer.
		 */
		protected static StringBuffer toRoman(int marker, boolean toLowerCase)
		{
			StringBuffer buffer = new StringBuffer();
			if (0 < marker) {
				int value, place = 1000;
				int mode = toLowerCase? 32: 0;
				for (int ii = 3; 0 <= ii; place /= 10, ii--) {
					value = marker / place;
					if (0 < value) {
						if (9 == value) {
							buffer.append((char)(mode + romanDigits[0][ii])).append((char)(mode + romanDigits[0][ii + 1]));
						} else if (4 == value) {
							buffer.append((char)(mode + romanDigits[0][ii])).append((char)(mode + romanDigits[1][ii]));
						} else {
							if (5 <= value) {
								buffer.append((char)(mode + romanDigits[1][ii]));
								value -= 5;
							}
							for (; 0 < value; value--) {
								buffer.append((char)(mode + romanDigits[0][ii]));
							}
						}
					}
					marker %= place;
				}
			}
			return buffer;
		}

		/**
		 * Reads the numeral by place in either case: an optional five-symbol (except for
		 * thousands), then up to three ones. A single one followed by the next one adds 8 (IX),
		 * and followed by the five adds 3 (IV). More than three ones, or characters left after the
		 * ones place, give -1, and "" gives 0. "XIV" reads 10, then 1, then 3 more, giving 14.
		 */
		protected static int fromRoman(CharSequence roman)
		{
			int value = 0, place = 1000, digit = 3;
			int position = 0, numOnes = 0, numFives = 0;
			char symbol;
			for (int maxPositions = roman.length(); position < maxPositions; ) {
				if (0 > digit) {
					value = -1;
					break;
				}
				char one = romanDigits[0][digit];
				char five = romanDigits[1][digit];
				numFives = 0;
				if (3 > digit && 
						((five == (symbol = roman.charAt(position))) ||
						five == symbol - 32)) {
					value += 5 * place;
					position++;
					numFives++;
				}
				numOnes = 0;
				while (position < maxPositions &&
							((one == (symbol = roman.charAt(position))) ||
							one == symbol - 32)) {
					value += place;
					position++;
					numOnes++;
				}
				if (3 < numOnes) {
					value = -1;
					break;
				}
				if (0 == numFives && 1 == numOnes &&
							3 > digit && position < maxPositions) {
					if ('Z' < (symbol = roman.charAt(position)))
						symbol -= 32;
					if (symbol == romanDigits[0][1 + digit]) {
						value += 8 * place;
						position++;
					} else if (symbol == romanDigits[1][digit]) {
						value += 3 * place;
						position++;
					}
				}
				digit--;
				place /= 10;
			}
			return value;
		}
	}

	/**
	 * Set once in the constructor from the editor kit.
	 */
	private ListToolkit listToolkit;
	private EditorComponent component;
	/**
	 * The list item at the caret when the dialog opened; applyFormat writes its value attribute
	 * and the start attribute of its list.
	 */
	private final Node listItem;
	/**
	 * Shared with createStyleButton while panels are built; each panel builder resets it before
	 * making its buttons.
	 */
	private boolean selectionDone;
	private MarkerField startField;
	private MarkerField valueField;
	ArrayList pendingNodes = new ArrayList();
	private XMLEditorKit editorKit;

	private Editor editor;
	private LocaleStrings localizer;

	/**
	 * Restored as the caret selection by commit when not null; applyOutline sets it to null.
	 */
	private BoundaryContainer selectionRange = null;
	/**
	 * Picture for each template button, in the same order as templateNames.
	 */
	private final String[] templateImages = new String[]{
			"multilisttemplate1.gif",
			"multilisttemplate2.gif",
			"multilisttemplate3.gif",
			"multilisttemplate4.gif",
			"multilisttemplate5.gif",
			"multilisttemplate6.gif"
	};
	/**
	 * Class names an outline template puts on the outermost lists; only exact matches count as
	 * template names when class attributes are read.
	 */
	private final String[] templateNames = new String[]{
			"multilist-template1",
			"multilist-template2",
			"multilist-template3",
			"multilist-template4",
			"multilist-template5",
			"multilist-template6"
	};
}
