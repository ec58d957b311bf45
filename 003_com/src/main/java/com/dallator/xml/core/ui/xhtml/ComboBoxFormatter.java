package com.dallator.xml.core.ui.xhtml;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.ListModel;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

import org.w3c.dom.Node;

import com.dallator.util.dom.NodeUtils;
import com.dallator.xml.core.view.css.invalidation.EventListenerAttacher;

/**
 * The ComboBoxFormatter manages the presentation of a combo box.
 * It only shows the selected option.
 */
public class ComboBoxFormatter extends FormElementRenderer {

	/** The combo box holding the options. */
	private ComboBoxWidget combo;

	/** the model for options. */
	private DefaultComboBoxModel model;

	/** The actual selected option. */
	private int selectedIndex;

	/** The option before editing. */
	private int lastSelectedIndex;

	/** Text layout used when no Swing controls are created. */
	private TextLayout2 layout;

	/** Common element view styler. */
	private EventListenerAttacher styler;

	/**
	 * Create a new formatter.
	 *
	 * @param	formatter		The FormElementFormatter managing this renderer.
	 */
	public ComboBoxFormatter(FormElementFormatter formatter) {
		super(formatter);
	}

	/**
	 * Create the controls displayed, according to output format.
	 */
	@Override
	public void createControls() {
		super.createControls();

		model = new DefaultComboBoxModel();
		if (isXhtmlEnabled()) {
			combo = new ComboBoxWidget();
			combo.setModel(model);

			if (styler == null) {
				styler = new EventListenerAttacher();
				// The styler is attached only once per control set; release detaches it and sets
				// it back to null.
				styler.attach(combo, getBoxView().getViewRoot(), getNode());
			}
		}
		else {
			layout = new TextLayout2(getFormatter());
		}

		rebuildOptions();

		// The listener is added after options are loaded, so the setSelectedIndex calls made while
		// loading do not write to the DOM.
		if (isXhtmlEnabled()) {
			// Track list selection status
			combo.addActionListener(new SelectionActionListener());
		}

		// The initial selection is saved as the value that restoreValue returns to.
		lastSelectedIndex = selectedIndex;
	}

	/**
	 * Release allocated resources on a control/layout release.
	 */
	@Override
	public void release() {
		combo = null;
		model = null;
		selectedIndex = 0;
		lastSelectedIndex = 0;

		if (styler != null) {
			styler.detach();
			styler = null;
		}

		super.release();
	}

	/**
	 * Provide an appropriate data model for the option list.
	 *
	 * @return	The data model of the list.
	 */
	public ListModel getModel() {
		return model;
	}

	/**
	 * Returns the current (edited) selected index.
	 *
	 * @return	The selected option.
	 */
	public int getSelectedIndex() {
		return selectedIndex;
	}

	/**
	 * Returns the last selected index (render time).
	 *
	 * @return	The last selected option.
	 */
	public int getLastSelectedIndex() {
		return lastSelectedIndex;
	}

	/**
	 * Apply style information and initialize all values of this renderer.
	 */
	@Override
	public void applyStyle() {
		super.applyStyle();

		if (isXhtmlEnabled()) {
			// Update CSS style
			combo.setFont(getFont2().getFont());
			combo.setForeground(getColor());

			if (isDecorated()) {
				// Use Swing's standard look and feel (transparent background)
				combo.setOpaque(false);
				combo.setBackground(null);
				combo.setBorder(BorderFactory.createEmptyBorder());

				applyBorder(
					2,
					(short) 198,
					formatter.getSilver());
			}
			else {
				// Don't use transparent background
				ComboBoxWidget refcombo = new ComboBoxWidget();

				combo.setOpaque(true);
				combo.setBackground(refcombo.getBackground());
				combo.setBorder(buildBorder(refcombo));
			}

			Dimension prefSize = combo.getPreferredSize();
			setWidth(prefSize.width);
			setHeight(prefSize.height);
		}
		else {
			applyBorder(2, (short) 198, formatter.getSilver());

			layout.setModel(model);
			layout.setSelectionColor(getColor());
			layout.setFont(getFont2());
			layout.setRenderContext(getFontRenderContext2(), getTransform2());
			layout.setFixedWidth(getSpecifiedWidth());
			layout.setAutoWidth(true);
			layout.setAutoHeight(isRoHeightAuto());
			layout.setColumns(10);
			layout.setRows(1);
			layout.setWrapText(true);
			layout.setSelectedIndex(selectedIndex);
			layout.setPadding(0.0F);
			layout.setMargin(new Insets(0, 0, 0, 0));
			layout.setBackground(null);
			layout.layout();

			setWidth(layout.getContentWidth());

			// The text layout's height is raised to the CSS height when that is larger, but never
			// made smaller than the content.
			float height = layout.getContentHeight();
			if (getSpecifiedHeight() > height) {
				height = getSpecifiedHeight();
			}
			setHeight(height);
		}
	}

	/**
	 * Recalculate renderer size with new available width and height.
	 *
	 * @param	availableWidth		Effectively available width.
	 * @param	availableHeight	Effectively available height.
	 */
	@Override
	public void layoutContent(float availableWidth, float availableHeight) {
		if (isXhtmlEnabled()) {
			Dimension prefSize = combo.getPreferredSize();
			setWidth(prefSize.width);
			setHeight(prefSize.height);
		}
		else {
			layout.setFixedWidth(getSpecifiedWidth());
			layout.layout();

			setWidth(layout.getContentWidth());
			setHeight(layout.getContentHeight());

			// verticalOffset, set here, is used by paint to place the single line inside a
			// taller box.
			alignVertically(layout);
		}
	}

	/**
	 * Paint the content of this node. No contents, just the box specified in CSS.
	 *
	 * @param	g		The paint surface.
	 */
	@Override
	public void paint(Graphics2D g) {
		layout.paintAt(g, 0, verticalOffset);
	}

	/**
	 * Returns the current visual Swing component, if any.
	 *
	 * @return	The attached control.
	 */
	@Override
	public JComponent getComponent() {
		return combo;
	}

	/**
	 * Restore the last selected index.
	 */
	@Override
	public void restoreValue() {
		if (isXhtmlEnabled()) {
			combo.setSelectedIndex(lastSelectedIndex);
		}
	}

	/**
	 * Rebuild the options from the original DOM tree.
	 */
	public void rebuildOptions() {
		model.removeAllElements();
		// With no option marked selected, index 0 (the first option) counts as selected.
		selectedIndex = 0;

		addOptions(getNode());
	}

	/**
	 * Add all options contained by a DOM element.
	 *
	 * @param	selectNode		A select-like input element.
	 */
	private void addOptions(Node selectNode) {
		for (Node option = selectNode.getFirstChild(); option != null;
				option = option.getNextSibling()) {
			if (NodeUtils.getNodeLocalName(option).equalsIgnoreCase("option")) {
				model.addElement(applyTextTransform(NodeUtils.getTextContent(option).trim()));
				if (NodeUtils.getAttribute(option, "selected", null, true) != null) {
					// A later selected option replaces an earlier one, so the last option marked
					// selected wins.
					selectedIndex = model.getSize() - 1;
					if (isXhtmlEnabled()) {
						combo.setSelectedIndex(selectedIndex);
					}
				}
			}
			else if ( NodeUtils.getNodeLocalName( option ).equalsIgnoreCase( "optgroup" ) ) {
				addOptions(option);
			}
		}
	}

	/**
	 * Sync selected values to the DOM tree.
	 */
	void syncSelectedOption() {
		syncOptions(getNode(), 0);
	}

	/**
	 * Sync selected values of the options contained by a DOM element.
	 *
	 * @param	selectNode		A select-like input element or option group.
	 * @param	optionIndex		The model index of the first option contained.
	 * @return	The model index following the last option contained.
	 */
	private int syncOptions(Node selectNode, int optionIndex) {
		for (Node optionNode = selectNode.getFirstChild(); optionNode != null; optionNode = optionNode.getNextSibling()) {
			// Options are counted as addOptions counts them, optgroup children included, so
			// indices match the model.
			if (NodeUtils.getNodeLocalName(optionNode).equalsIgnoreCase("option")) {
				// With one selection, every option but the one chosen loses its selected
				// attribute.
				boolean currentSelectState = combo.getSelectedIndex() == optionIndex;
				boolean lastSelectState = NodeUtils.getAttribute(optionNode, "selected", null, true) != null;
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
	 * Build a compound border from the combo box's border and the authors padding.
	 *
	 * @param	box		A combo box.
	 * @return	A border.
	 */
	private Border buildBorder(ComboBoxWidget box) {
		Border border = box.getBorder();

		// Fall back to an empty border if the combo box has none.
		if (border == null) {
			border = BorderFactory.createEmptyBorder();
		}

		Insets padding = getPaddingInsets();

		// Use zero padding if none was specified.
		if (padding == null) {
			padding = new Insets(0,0,0,0);
		}

		Border result = new CompoundBorder(
			border,
			new EmptyBorder(padding.top, padding.left, padding.bottom, padding.right));

		return result;
	}

	/**
	 * A ComboBox that invokes a restyle() when the LAF changes.
	 */
	final class ComboBoxWidget extends JComboBox {
		/**
		 * Update the UI, notify our parent to restyle.
		 */
		@Override
		public void updateUI() {
			super.updateUI();
			getFormatter().restyle();
		}
	}

	/**
	 * Track changes and sync them back to the DOM tree.
	 */
	final class SelectionActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent ev) {
			syncSelectedOption();
		}
	}
}
