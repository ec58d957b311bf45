/*
 * Shows a modal dialog where the user picks how clipboard content is pasted and, for HTML, which
 * filter settings apply. The constructor fills the upper list with each flavor from the handler
 * that can import the param's transferable, giving it a localized name and description. It fills
 * the lower list with two settings objects from the editor's HTML import flavor. Selecting a
 * flavor shows its description and enables the filter list only for the HTML flavor id. showDialog
 * blocks until OK or Cancel disposes the dialog, then returns the chosen flavor, a new HTML flavor
 * carrying the chosen filter, or null.
 */
package com.dallator.eong.dialog;

import com.dallator.edf.transfer.ImportFlavor;
import com.dallator.edf.transfer.ImportHandler;
import com.dallator.edf.transfer.ImportParam;
import com.dallator.edf.xhtml.FileListImportFlavor;
import com.dallator.edf.xhtml.ImageImportFlavor;
import com.dallator.edf.xhtml.PlainTextImportFlavor;
import com.dallator.eong.Editor;
import com.dallator.eong.html.ClipboardImportFilter;
import com.dallator.eong.html.HtmlImportFlavor;
import com.dallator.eong.html.PasteFilterConfig;
import com.dallator.eong.host.LocaleStrings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class PasteSpecialDialog extends JDialog {

	/**
	 * Supplies the flavors that createFlavorModel tests against importParam's transferable; a null
	 * importParam leaves the flavor list empty.
	 */
	private ImportHandler importHandler = null;
	private ImportParam importParam = null;

	/**
	 * Set only by OkAction and reset at the start of showDialog, so Cancel and closing the window
	 * both leave it false.
	 */
	private boolean confirmed = false;

	/**
	 * Source of all localized labels; the panel builders read this field, so it is assigned before
	 * they are called.
	 */
	private LocaleStrings localeCode;
	private Editor editor;
	private JPanel contentPanel = null;

	private JList flavorList = null;
	private JTextArea flavorDescriptionArea = null;

	private JList filterList;
	private JTextArea filterDescriptionArea;

	private JButton okButton;
	private JButton cancelButton;

	private DefaultListModel filterModel;

	/**
	 * Used only to build the two filter settings offered in the lower list.
	 */
	private HtmlImportFlavor htmlImportFlavor;

	public PasteSpecialDialog(Component owner, ImportHandler importHandler, ImportParam importParam, Editor editor) {
		// The dialog is modal and owned by the editor's frame; the owner argument is used only to
		// position it.
		super(editor.getMainPanel().getFrame(editor.getApplet()), true);
		this.importHandler = importHandler;
		this.importParam = importParam;
		this.editor = editor;
		localeCode = editor.getLocaleCode();
		htmlImportFlavor = editor.getXHTMLEditorKitExt().getHtmlImportFlavorExt();

		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setTitle(localeCode.getLocaleCode("L_PASTE_SPECIAL_DIALOG"));

		setResizable(false);

		JPanel outerPanel = new JPanel();
		outerPanel.setLayout(new BorderLayout());
		outerPanel.setBorder(new EmptyBorder(4, 4, 4, 4));

		getContentPane().add(outerPanel);

		contentPanel = new JPanel();
		contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
		outerPanel.add(contentPanel, BorderLayout.CENTER);

		// The flavor panel is built first, but its selection listener reads filterList, so no
		// selection may be made until createFilterPanel has run.
		contentPanel.add(createFlavorPanel());
		contentPanel.add(createFilterPanel());
		outerPanel.add(createButtonPanel(), BorderLayout.SOUTH);

		pack();

		setLocationRelativeTo(owner);
		// Selecting the first rows only after both lists exist fires the selection listeners,
		// which fill both description areas and set the filter list's enabled state for the first
		// flavor.
		flavorList.setSelectedIndex(0);
		filterList.setSelectedIndex(0);
		okButton.requestFocus();
	}

	/**
	 * setVisible blocks because the dialog is modal and returns once OkAction or CancelAction
	 * disposes it or the window is closed. If OK is pressed with an empty flavor list,
	 * getSelectedValue gives null, the instanceof test fails and null is returned just as on
	 * cancel.
	 */
	public ImportFlavor showDialog() {
		confirmed = false;
		setVisible(true);

		if (confirmed) {
			ImportFlavor importFlavor = (ImportFlavor) flavorList.getSelectedValue();
			if (importFlavor instanceof HtmlImportFlavor) {
				// A new HTML flavor is built from the selected one's id and name plus the selected
				// filter config, so the clipboard filter below goes on this new instance, not on
				// the one shown in the list. If no filter row is selected, the config passed is
				// null.
				HtmlImportFlavor htmlFlavor = new HtmlImportFlavor(importFlavor.getId(),
						importFlavor.getHumanPresentableName(),
						(PasteFilterConfig) filterList.getSelectedValue());
				// Add the clipboard filter when an ONPASTE handler is configured
				if (editor.getEditorConfiguration().getProperty("ONPASTE") != null) {
					htmlFlavor.addImportFilter(new ClipboardImportFilter(editor));
				}
				return htmlFlavor;
			}
			return importFlavor;
		} else {
			return null;
		}
	}

	// Internal

	private JPanel createFlavorPanel() {
		JPanel flavorPanel = new JPanel();
		flavorPanel.setLayout(new BorderLayout(4, 4));
		flavorPanel.setBorder(BorderFactory.createTitledBorder(localeCode.getLocaleCode("L_PASTE_AS_TITLE")));

		JPanel flavorInnerPanel = new JPanel();
		flavorInnerPanel.setLayout(new BorderLayout(4, 4));
		flavorInnerPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		flavorPanel.add(flavorInnerPanel, BorderLayout.CENTER);

		flavorList = new JList();
		flavorList.setCellRenderer(new FlavorRenderer());
		flavorList.setModel(createFlavorModel());
		flavorList.setVisibleRowCount(6);
		flavorList.addListSelectionListener(new FlavorSelectionListener());

		JScrollPane listScrollPane = new JScrollPane(flavorList);
		// Fixes the width at 200 pixels while keeping the height Swing derived from the six
		// visible rows.
		listScrollPane.setPreferredSize(new Dimension(200, listScrollPane.getPreferredSize().height));
		listScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		flavorInnerPanel.add(listScrollPane, BorderLayout.CENTER);

		flavorDescriptionArea = new JTextArea();
		flavorDescriptionArea.setColumns(20);
		flavorDescriptionArea.setRows(6);
		flavorDescriptionArea.setEditable(false);
		// Uses the default label font instead of the text area's own.
		flavorDescriptionArea.setFont(new JLabel().getFont());
		flavorDescriptionArea.setLineWrap(true);
		flavorDescriptionArea.setWrapStyleWord(true);

		JScrollPane textScrollPane = new JScrollPane(flavorDescriptionArea);
		// With both scroll bars turned off, the area keeps its 20 by 6 size and text beyond the
		// visible rows has no scroll bar to reach it.
		textScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		textScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		flavorInnerPanel.add(textScrollPane, BorderLayout.EAST);

		return flavorPanel;
	}

	private JPanel createFilterPanel() {
		JPanel filterPanel = new JPanel();
		filterPanel.setLayout(new BorderLayout(4, 4));
		filterPanel.setBorder(BorderFactory.createTitledBorder(localeCode.getLocaleCode("L_HTML_FILTER_TITLE")));

		JPanel filterInnerPanel = new JPanel();
		filterInnerPanel.setLayout(new BorderLayout(4, 0));
		filterInnerPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		filterPanel.add(filterInnerPanel, BorderLayout.CENTER);

		filterModel = createFilterModel();
		filterList = new JList(filterModel);

		filterList.setCellRenderer(new FilterRenderer());
		filterList.setVisibleRowCount(4);
		filterList.addListSelectionListener(new FilterSelectionListener());

		JScrollPane listScrollPane = new JScrollPane(filterList);
		listScrollPane.setPreferredSize(new Dimension(200, listScrollPane.getPreferredSize().height));
		listScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		filterInnerPanel.add(listScrollPane, BorderLayout.CENTER);

		filterDescriptionArea = new JTextArea();
		filterDescriptionArea.setColumns(20);
		filterDescriptionArea.setRows(4);
		filterDescriptionArea.setEditable(false);
		filterDescriptionArea.setFont(new JLabel().getFont());
		filterDescriptionArea.setLineWrap(true);
		filterDescriptionArea.setWrapStyleWord(true);

		JScrollPane textScrollPane = new JScrollPane(filterDescriptionArea);
		textScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		textScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		filterInnerPanel.add(textScrollPane, BorderLayout.EAST);

		return filterPanel;
	}

	private JPanel createButtonPanel() {
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));

		JPanel groupPanel = new JPanel();
		groupPanel.setLayout(new GridLayout(1, 2, 4, 4));
		buttonPanel.add(groupPanel);

		okButton = new JButton(localeCode.getLocaleCode("L_OK_BUTTON"));
		okButton.addActionListener(new OkAction());
		groupPanel.add(okButton);

		cancelButton = new JButton(localeCode.getLocaleCode("L_CANCEL_BUTTON"));
		cancelButton.addActionListener(new CancelAction());
		groupPanel.add(cancelButton);

		return buttonPanel;
	}

	/**
	 * Walks the handler's flavors by index and keeps each one whose canImport accepts the
	 * transferable, so the list follows the handler's order. A null param or a null transferable
	 * yields an empty model.
	 */
	private ListModel createFlavorModel() {
		DefaultListModel listModel = new DefaultListModel();

		if (importParam != null) {
			Transferable transferable = importParam.getTransferable();

			if (transferable != null) {
				int flavorCount = importHandler.getImportFlavorCount();

				for (int i = 0; i < flavorCount; i++) {
					ImportFlavor importFlavor = importHandler.getImportFlavor(i);

					if (importFlavor.canImport(transferable)) {
						// The text is set before the flavor is added, so the renderer and the
						// description area read the localized strings.
						applyFlavorText(importFlavor);
						listModel.addElement(importFlavor);
					}
				}
			}
		}

		return listModel;
	}

	/**
	 * Picks the localized name and description by the flavor's class. A flavor of any other class
	 * keeps whatever name and description it already had, and a subclass matches the first listed
	 * type it extends.
	 */
	private void applyFlavorText(ImportFlavor importFlavor) {
		if (importFlavor instanceof PlainTextImportFlavor) {
			importFlavor.setHumanPresentableName(localeCode.getLocaleCode("L_PASTE_FLAVOR_NAME_PLAIN_TEXT"));
			importFlavor.setDescription(localeCode.getLocaleCode("L_PASTE_FLAVOR_DESCR_PLAIN_TEXT"));
		} else if (importFlavor instanceof HtmlImportFlavor) {
			importFlavor.setHumanPresentableName(localeCode.getLocaleCode("L_PASTE_FLAVOR_NAME_HTML"));
			importFlavor.setDescription(localeCode.getLocaleCode("L_PASTE_FLAVOR_DESCR_HTML"));
		} else if (importFlavor instanceof ImageImportFlavor) {
			importFlavor.setHumanPresentableName(localeCode.getLocaleCode("L_PASTE_FLAVOR_NAME_IMAGE"));
			importFlavor.setDescription(localeCode.getLocaleCode("L_PASTE_FLAVOR_DESCR_IMAGE"));
		} else if (importFlavor instanceof FileListImportFlavor) {
			importFlavor.setHumanPresentableName(localeCode.getLocaleCode("L_PASTE_FLAVOR_NAME_FILE_LIST"));
			importFlavor.setDescription(localeCode.getLocaleCode("L_PASTE_FLAVOR_DESCR_FILE_LIST"));
		}
	}

	/**
	 * Holds exactly two entries in this order, so index 0, selected in the constructor, is the one
	 * from createDefaultSettings.
	 */
	private DefaultListModel createFilterModel() {
		DefaultListModel listModel = new DefaultListModel();
		listModel.addElement(htmlImportFlavor.createDefaultSettings(localeCode));
		listModel.addElement(htmlImportFlavor.createStructureSettings(localeCode));
		return listModel;
	}

	/**
	 * Sets a config's localized name and description by mode: 1 standard, 2 structure, 3 custom.
	 * Any other mode leaves both unchanged.
	 */
	private void applyFilterText(PasteFilterConfig config) {
		switch (config.getMode()) {
		case 1:
			config.setName(localeCode.getLocaleCode("L_PASTE_FILTER_STANDARD_NAME"));
			config.setDescription(localeCode.getLocaleCode("L_PASTE_FILTER_STANDARD_DESCRIPTION"));
			break;
		case 2:
			config.setName(localeCode.getLocaleCode("L_PASTE_FILTER_STRUCTURE_NAME"));
			config.setDescription(localeCode.getLocaleCode("L_PASTE_FILTER_STRUCTURE_DESCRIPTION"));
			break;
		case 3:
			config.setName(localeCode.getLocaleCode("L_PASTE_FILTER_CUSTOM_NAME"));
			config.setDescription(localeCode.getLocaleCode("L_PASTE_FILTER_CUSTOM_DESCRIPTION"));
			break;
		}
	}

	// Renderer

	private class FlavorRenderer extends DefaultListCellRenderer {

		/**
		 * Shows the flavor's presentable name instead of its toString; the cast requires that the
		 * model hold only ImportFlavor objects.
		 */
		public Component getListCellRendererComponent(JList list, Object value, int index,
				boolean isSelected, boolean cellHasFocus) {
			ImportFlavor flavor = (ImportFlavor) value;
			return super.getListCellRendererComponent(list, flavor.getHumanPresentableName(), index, isSelected, cellHasFocus);
		}

	}

	private class FilterRenderer extends DefaultListCellRenderer {

		public Component getListCellRendererComponent(JList list, Object value, int index,
				boolean isSelected, boolean cellHasFocus) {
			// Shows the config's name; the cast requires that the model hold only
			// PasteFilterConfig objects.
			PasteFilterConfig config = (PasteFilterConfig) value;
			return super.getListCellRendererComponent(list, config.getName(), index, isSelected, cellHasFocus);
		}

	}

	// Listeners

	private class FlavorSelectionListener implements ListSelectionListener {

		/**
		 * Losing the selection leaves the description and the filter list state as they were. The
		 * filter list is enabled only when the id matches the HTML flavor id, ignoring case. For
		 * any other flavor it is disabled but keeps its selection, which showDialog reads only
		 * when the chosen flavor is an HtmlImportFlavor.
		 */
		public void valueChanged(ListSelectionEvent ev) {
			if (flavorList != null) {
				Object value = flavorList.getSelectedValue();
				if (value != null) {
					ImportFlavor importFlavor = (ImportFlavor) value;
					flavorDescriptionArea.setText(importFlavor.getDescription());
					setFilterEnabled(importFlavor.getId().equalsIgnoreCase("com.dallator.edf.xhtml.HTMLImportFlavor"));
				}
			}
		}

		private void setFilterEnabled(boolean enabled) {
			filterList.setEnabled(enabled);
			filterDescriptionArea.setEnabled(enabled);
		}

	}

	private class FilterSelectionListener implements ListSelectionListener {

		/**
		 * Clears the description when the selection is emptied, so no text from an earlier row
		 * remains.
		 */
		public void valueChanged(ListSelectionEvent event) {
			PasteFilterConfig config = (PasteFilterConfig) filterList.getSelectedValue();
			if (config == null) {
				filterDescriptionArea.setText(null);
			} else {
				filterDescriptionArea.setText(config.getDescription());
			}
		}

	}

	private class OkAction implements ActionListener {

		public void actionPerformed(ActionEvent ev) {
			// confirmed must be set before dispose, because dispose ends the modal wait in
			// showDialog, which then reads it.
			confirmed = true;
			dispose();
		}

	}

	private class CancelAction implements ActionListener {

		public void actionPerformed(ActionEvent ev) {
			// Leaves confirmed false, so showDialog returns null, the same as closing the window.
			dispose();
		}

	}

}
