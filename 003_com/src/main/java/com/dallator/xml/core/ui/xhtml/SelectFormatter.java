package com.dallator.xml.core.ui.xhtml;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.w3c.dom.Node;

import com.dallator.util.dom.NodeUtils;

/**
 * SelectFormatter handles the presentation of a select element.
 */
public class SelectFormatter extends FormElementRenderer {

	/** default number of options to display. */
	private static final int DEFAULT_SIZE = 2;

	/** the scrollpane seems to be needed for XHTML. */
	private ScrollableListPane scrollPane = null;

	/** the Listbox displayed. Only for the XHTML. */
	private JList list = null;

	/** the complete list of all options. */
	private DefaultListModel items = new DefaultListModel();

	/** the actual selected options. */
	private DefaultListSelectionModel selection = new DefaultListSelectionModel();

	/** The selection before editing starts. */
	private DefaultListSelectionModel lastSelection =
		new DefaultListSelectionModel();

	/** Text layout used when no Swing controls are created. */
	private TextLayout2 layout = null;

	/**
	 * Create a new formatter.
	 * 
	 * @param	formatter		The FormElementFormatter managing this renderer.
	 */
	public SelectFormatter(FormElementFormatter formatter) {
		super(formatter);
	}

	/**
	 * Create the controls displayed, according to output format.
	 */
	@Override
	public void createControls() {
		super.createControls();
		if (isXhtmlEnabled()) {
			list = new JList();
			list.setModel(items);
			list.setSelectionModel(selection);
			scrollPane = new ScrollableListPane();
			scrollPane.setViewportView(list);
		}
		else {
			layout = new TextLayout2(getFormatter());
		}

		// Options must be loaded before the listener is attached, so filling the model from the
		// DOM does not write the same selection back to the DOM.
		rebuildOptions();

		// Edits in the Swing list are written back to the option elements' selected attributes as
		// they happen.
		if (isXhtmlEnabled()) {
			// Track list selection status
			selection.addListSelectionListener(new SelectionListener());
		}
	}

	/**
	 * Release allocated resources on a control/layout release.
	 */
	@Override
	public void release() {
		// The list is cleared and the models are replaced by empty ones, so createControls can
		// use them again.
		list = null;
		items = new DefaultListModel();
		selection = new DefaultListSelectionModel();
		lastSelection = new DefaultListSelectionModel();
		super.release();
	}

	/**
	 * Provide an approriate data model for the option list.
	 * 
	 * @return	The data model of the list.
	 */
	public ListModel getModel() {
		return items;
	}

	/**
	 * Returns the current (edited) selection state.
	 * 
	 * @return	The selection model.
	 */
	public ListSelectionModel getSelectionModel() {
		return selection;
	}

	/**
	 * Returns the last selection state (render time).
	 * 
	 * @return	The last selection model.
	 */
	public ListSelectionModel getLastSelectionModel() {
		return lastSelection;
	}

	/**
	 * Apply style information and initialize all values of this renderer.
	 */
	@Override
	public void applyStyle() {
		super.applyStyle();

		// The size attribute gives the visible row count; DEFAULT_SIZE (2) is the third argument
		// of the attribute lookup.
		int size = getFormatter().getIntAttribute("size", 1, DEFAULT_SIZE);

		if (isXhtmlEnabled()) {
			list.setVisibleRowCount(size);
			list.setFont(getFont2().getFont());
			list.setForeground(getColor());

			// Decorated mode clears the Swing borders and backgrounds so the CSS box border (width
			// 2, style 198, silver) is what shows around the list.
			if (isDecorated()) {
				// Use standard Swing look and feel with transparent background.
				list.setOpaque(false);
				list.setBorder(BorderFactory.createEmptyBorder());
				list.setBackground(null);
				list.setCellRenderer(new OptionCellRenderer());

				scrollPane.setOpaque(false);
				scrollPane.setBorder(BorderFactory.createEmptyBorder());
				scrollPane.setBackground(null);

				JViewport viewport = scrollPane.getViewport();
				viewport.setOpaque(false);
				viewport.setBackground(null);

				applyBorder(2, (short) 198, formatter.getSilver());
			}
			else {
				// Use as solid component for designer.
				JList defaultList = new JList();
				JScrollPane pane = new JScrollPane();

				list.setOpaque(true);
				list.setBorder(defaultList.getBorder());
				list.setBackground(defaultList.getBackground());
				list.setCellRenderer(defaultList.getCellRenderer());

				Border border = buildBorder(pane);
				scrollPane.setOpaque(true);
				scrollPane.setBorder(border);
				scrollPane.setBackground(pane.getBackground());

				JViewport viewport = scrollPane.getViewport();
				viewport.setOpaque(true);
				viewport.setBackground(pane.getViewport().getBackground());

				// The CSS box border is set to the Swing border's insets, so layout reserves the
				// same space the Swing border takes.
				Insets border_insets = border.getBorderInsets(scrollPane);

				applyBorder(
					border_insets.top,
					border_insets.right,
					border_insets.bottom,
					border_insets.left,
					(short) 1,
					formatter.getSilver());
			}

			// In Swing mode the size always comes from the scroll pane's preferred size, not from
			// CSS width or height.
			Dimension prefSize = scrollPane.getPreferredSize();
			setWidth(prefSize.width);
			setHeight(prefSize.height);
		}
		else {
			applyBorder(2, (short) 198, formatter.getSilver());

			layout.setModel(items);
			layout.setSelectionColor(getColor());
			layout.setFont(getFont2());
			layout.setRenderContext(getFontRenderContext2(), getTransform2());
			layout.setFixedWidth(getSpecifiedWidth());
			layout.setFixedHeight(getSpecifiedHeight());
			layout.setAutoWidth(true);
			layout.setAutoHeight(isRoHeightAuto());
			layout.setColumns(10);
			layout.setRows(size);
			layout.setWrapText(true);
			layout.setSelectionModel(selection);
			layout.setPadding(0.0F);
			layout.setMargin(new Insets(0,0,0,0));

			// When CSS sets a background, the layout paints none so the CSS background shows
			// through; otherwise white is used.
			if (hasBackground()) {
				layout.setBackground(null);
			}
			else {
				layout.setBackground(getWhiteColor());
			}

			layout.layout();

			setWidth(layout.getContentWidth());
			setHeight(layout.getContentHeight());
		}
	}

	/**
	 * Recalculate renderer size with new available width and height,
	 * either by CSS style or parent.
	 *
	 * @param	availableWidth		Effectively available width.
	 * @param	availableHeight	Effectively available height.
	 */
	@Override
	public void layoutContent(float availableWidth, float availableHeight) {
		if (isXhtmlEnabled()) {
			Dimension prefSize = scrollPane.getPreferredSize();
			setWidth(prefSize.width);
			setHeight(prefSize.height);
		}
		else {
			layout.setFixedWidth(getSpecifiedWidth());
			layout.setFixedHeight(getSpecifiedHeight());
			layout.layout();

			setWidth(layout.getContentWidth());
			setHeight(layout.getContentHeight());
		}
	}

	/**
	 * Paint the content of this node. No contents, just the box specified in CSS.
	 *
	 * @param	g2	The paint surface.
	 */
	@Override
	public void paint(Graphics2D g2) {
		// layout is only created when XHTML is off, so this paint path is for the text-layout
		// mode.
		layout.paint(g2);
	}

	/**
	 * Returns the current visual Swing component, if any.
	 *
	 * @return	The attached control.
	 */
	@Override
	public JComponent getComponent() {
		return scrollPane;
	}

	/**
	 * Restore transient value from original value.
	 */
	@Override
	public void restoreValue() {
		// Restore the selection state.
		list.clearSelection();

		// Both indices are -1 when nothing was selected, so the loop does not run and the list
		// stays cleared.
		int start = lastSelection.getMinSelectionIndex();
		int end = lastSelection.getMaxSelectionIndex();
		for (int i=start; i<=end; ++i) {
			if (lastSelection.isSelectedIndex(i)) {
				list.addSelectionInterval(i, i);
			}
		}
	}

	/**
	 * Construct the items element list from the original file.
	 */
	private void rebuildOptions() {
		// Both models are emptied first so a rebuild does not keep options or selection from an
		// earlier build.
		items.removeAllElements();
		selection.clearSelection();

		// We should accept both, multiple and multiple="multiple".
		boolean isMultiple = getAttribute("multiple", null) != null;

		if (isMultiple) {
			selection.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		}
		else {
			selection.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		}

		addOptions(getNode(), isMultiple);
	}

	/**
	 * Add all available options to a selection.
	 * 
	 * @param	selectNode		The currently examined select tag.
	 * @param	isMultiple		An indicator wether the user shall be able
	 * 						to select multiple options.
	 */
	private void addOptions(Node selectNode, boolean isMultiple) {
		for (Node option = selectNode.getFirstChild(); option != null;
				option = option.getNextSibling()) {
			// Options inside optgroup elements are flattened into one list in document order, so
			// list indices count options across all groups.
			if (NodeUtils.getNodeLocalName(option).equalsIgnoreCase("option")) {
				items.addElement(applyTextTransform(NodeUtils.getTextContent(option).trim()));
				if (NodeUtils.getAttribute(option, "selected", null, true) != null) {
					// In single mode each later selected option replaces earlier ones, so the last
					// option marked selected wins.
					if (!isMultiple) {
						selection.clearSelection();
						lastSelection.clearSelection();
					}

					// The option just added is the last element; for example, the third option
					// gets index 2.
					int selectedOption = items.getSize() - 1;
					selection.addSelectionInterval(selectedOption, selectedOption);
					lastSelection.addSelectionInterval(selectedOption, selectedOption);
				}
			}
			else if ( NodeUtils.getNodeLocalName( option ).equalsIgnoreCase( "optgroup" ) ) {
				addOptions(option, isMultiple);
			}
		}
	}

	/**
	 * Sync selected options from list to DOM.
	 */
	private void syncSelectedFromList() {
		syncOptions(getNode(), 0);
	}

	/**
	 * Sync selected options below a node from list to DOM.
	 *
	 * @param	selectNode		The currently examined select or optgroup tag.
	 * @param	optionIndex	The list index of the first option below the node.
	 * @return	The list index following the last option below the node.
	 */
	private int syncOptions(Node selectNode, int optionIndex) {
		for (Node optionNode = selectNode.getFirstChild(); optionNode != null; optionNode = optionNode.getNextSibling()) {
			// Options inside optgroups are counted in document order, as addOptions does, so
			// indices match the list.
			if (NodeUtils.getNodeLocalName(optionNode).equalsIgnoreCase("option")) {
				boolean currentSelectState = list.isSelectedIndex(optionIndex);
				boolean lastSelectState = NodeUtils.getAttribute(optionNode, "selected", null, true) != null;
				// The attribute is changed only when the state differs, so DOM changes happen only
				// for options whose state actually changed.
				if (currentSelectState && !lastSelectState) {
					NodeUtils.setAttribute(optionNode, "selected", "selected", true);
				}
				else if (!currentSelectState && lastSelectState) {
					NodeUtils.removeAttribute(optionNode, "selected", true);
				}
				++optionIndex;
			}
			else if (NodeUtils.getNodeLocalName(optionNode).equalsIgnoreCase("optgroup")) {
				optionIndex = syncOptions(optionNode, optionIndex);
			}
		}
		return optionIndex;
	}

	/**
	 * Build a compound border from Swing JScrollPane's border and the authors padding.
	 *
	 * @param	pane		A reference scrollpane.
	 * @return	A border.
	 */
	private Border buildBorder(JScrollPane pane) {
		Border border = pane.getBorder();

		// Fall back to an empty border if the pane has none.
		if (border == null) {
			border = BorderFactory.createEmptyBorder();
		}

		Insets padding = getPaddingInsets();

		// Use zero padding if none was specified.
		if (padding == null) {
			padding = new Insets(0,0,0,0);
		}

		// The outer border is the look and feel's border and the inner empty border adds CSS
		// padding; EmptyBorder takes top, left, bottom, right.
		Border result = new CompoundBorder(
			border,
			new EmptyBorder(padding.top, padding.left, padding.bottom, padding.right));

		return result;
	}

	/**
	 * A JScrollPane that invokes a restyle() when the LAF changes.
	 */
	private class ScrollableListPane extends JScrollPane {
		/**
		 * Creates a new ScrollableListPane.
		 */
		public ScrollableListPane() {
			super();
			// The vertical scroll bar is always shown so the preferred width stays the same
			// however many options there are.
			setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		}

		/**
		 * Update the UI, notify our parent to restyle.
		 */
		@Override
		public void updateUI() {
			super.updateUI();
			// A look and feel change replaces borders and colors, so the formatter restyles to
			// take the new defaults.
			getFormatter().restyle();
		}
	}

	/**
	 * A rendered that supports opaque selected cell backgrounds.
	 */
	private class OptionCellRenderer extends DefaultListCellRenderer {
		/**
		 * Creates a new OptionCellRenderer.
		 */
		public OptionCellRenderer() {
			super();
		}

		/**
		 * Returns the selected cell's render component.
		 *
		 * @param	list				The List.
		 * @param	value				The value.
		 * @param	index				The index of the value in the list.
		 * @param	isSelected	Signals if the cell is selected.
		 * @param	cellHasFocus	Whether or not the cell has focus.
		 * @return	The selected cell's render component.
		 */
		@Override
		public Component getListCellRendererComponent(
									JList list,
									Object value,
									int index,
									boolean isSelected,
									boolean cellHasFocus) {
			JLabel result = (JLabel)super.getListCellRendererComponent(
				list, value, index, isSelected, cellHasFocus);

			// Only selected cells are opaque; the others let the transparent list background show
			// through.
			result.setOpaque(isSelected);

			return result;
		}
	}

	/**
	 * Listen for changes in the actual selection.
	 */
	private class SelectionListener implements ListSelectionListener {
		/**
		 * Called whenever the value of the selection changes.
		 *
		 * @param	e		the event that characterizes the change
		 */
		@Override
		public void valueChanged(ListSelectionEvent e) {
			syncSelectedFromList();
		}
	}
}
