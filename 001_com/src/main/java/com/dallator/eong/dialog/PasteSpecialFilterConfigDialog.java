/*
 * Shows a modal dialog of check boxes for editing HTML paste filter options in three groups:
 * attributes, conversions and formatting. The constructor builds a new HtmlFormatOptions from the
 * given one with mode 3 and the localized custom description. Each check box starts from that
 * instance and writes back to it on every change. showDialog blocks until OK or Cancel disposes
 * the dialog, then returns the edited instance after OK and null otherwise.
 */
package com.dallator.eong.dialog;

import com.dallator.eong.Editor;
import com.dallator.eong.host.LocaleStrings;
import com.dallator.eong.html.HtmlFormatOptions;
import com.dallator.util.awt.AWTToolkit;
import com.dallator.util.swing.TableLayout;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class PasteSpecialFilterConfigDialog extends JDialog {

    private JButton okButton;
    private JButton cancelButton;
    /**
     * Replaced in the constructor by an instance built from the argument; the check boxes edit it
     * and showDialog returns it.
     */
    private HtmlFormatOptions filterConfig = null;
    /**
     * Set only by ConfigOkAction and reset at the start of each showDialog call.
     */
    private boolean confirmed = false;
    private LocaleStrings localeCode;

    /**
     * pasteSpecialDialog is used only to place this dialog; the owner is the editor's frame.
     */
    public PasteSpecialFilterConfigDialog(PasteSpecialDialog pasteSpecialDialog, HtmlFormatOptions filterConfig, LocaleStrings localeCode, Editor editor) {
        super(editor.getMainPanel().getFrame(editor.getApplet()), true);

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setTitle(localeCode.getLocaleCode("L_PASTE_FILTER_CONFIG_DIALOG"));
        setResizable(false);
        // Mode 3 is the one PasteSpecialDialog.applyFilterText names as custom; the custom
        // description is set here from the parameter localeCode.
        this.filterConfig = new HtmlFormatOptions((short) 3, filterConfig);
        this.filterConfig.setDescription(localeCode.getLocaleCode("L_PASTE_FILTER_CUSTOM_DESCRIPTION"));

        // Must be assigned before createOptionsPanel and createButtonPanel run, because both read
        // this field; the lines above use the parameter instead.
        this.localeCode = localeCode;

        JPanel outerPanel = new JPanel();
        outerPanel.setLayout(new BorderLayout());
        outerPanel.setBorder(new EmptyBorder(4, 4, 4, 4));

        getContentPane().add(outerPanel);

        JPanel contentPanel = new JPanel();
        contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
        outerPanel.add(contentPanel, BorderLayout.CENTER);

        // this.filterConfig is passed explicitly because the bare name here is the constructor
        // parameter, so the check boxes edit the new instance rather than the argument.
        contentPanel.add(createOptionsPanel(this.filterConfig));
        outerPanel.add(createButtonPanel(), BorderLayout.SOUTH);

        pack();

        setLocationRelativeTo(pasteSpecialDialog);
        okButton.requestFocus();

    }

    private void centerDialog() {
        pack();
        AWTToolkit.center(this);
    }

    /**
     * Check box changes are written at once, so Cancel returns null without undoing them on this
     * instance. A later showDialog call, or a caller holding the instance from an earlier OK, sees
     * those changes.
     */
    public HtmlFormatOptions showDialog() {
        confirmed = false;
        setVisible(true);

        if (confirmed) {
            return filterConfig;
        } else {
            return null;
        }
    }

    /**
     * The parameter is final so the anonymous listeners can capture it. Each box is set from the
     * options before its listener is added, so the initial setSelected writes nothing back.
     */
    private JPanel createOptionsPanel(final HtmlFormatOptions filterConfig) {
        JPanel optionsPanel = new JPanel();
        optionsPanel.setLayout(new BoxLayout(optionsPanel, BoxLayout.PAGE_AXIS));

        // Attributes

        JPanel attributesPanel = new JPanel(new TableLayout(1, 4, 4));
        attributesPanel.setBorder(BorderFactory.createTitledBorder(localeCode.getLocaleCode("L_ATTRIBUTES_TITLE")));

        final JCheckBox keepIDAttributesCheckBox = new JCheckBox(localeCode.getLocaleCode("L_PASTE_FILTER_KEEP_ID_ATTRIBUTES"));
        keepIDAttributesCheckBox.setSelected(filterConfig.isKeepId());
        // Writes the box's current state on every change, so each option always matches its box.
        keepIDAttributesCheckBox.getModel().addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent ev) {
                filterConfig.setKeepId(keepIDAttributesCheckBox.isSelected());
            }

        });
        attributesPanel.add(keepIDAttributesCheckBox);

        final JCheckBox keepClassAttributesCheckBox = new JCheckBox(localeCode.getLocaleCode("L_PASTE_FILTER_KEEP_CLASS_ATTRIBUTES"));
        keepClassAttributesCheckBox.setSelected(filterConfig.isKeepClass());
        keepClassAttributesCheckBox.getModel().addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent ev) {
                filterConfig.setKeepClass(keepClassAttributesCheckBox.isSelected());
            }

        });
        attributesPanel.add(keepClassAttributesCheckBox);

        final JCheckBox keepLanguageAttributesCheckBox = new JCheckBox(localeCode.getLocaleCode("L_PASTE_FILTER_KEEP_LANG_ATTRIBUTES"));
        keepLanguageAttributesCheckBox.setSelected(filterConfig.isKeepLang());
        keepLanguageAttributesCheckBox.getModel().addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent ev) {
                filterConfig.setKeepLang(keepLanguageAttributesCheckBox.isSelected());
            }

        });
        attributesPanel.add(keepLanguageAttributesCheckBox);

        optionsPanel.add(attributesPanel);

        // Conversions

        JPanel conversionsPanel = new JPanel(new TableLayout(1, 4, 4));
        conversionsPanel.setBorder(BorderFactory.createTitledBorder(localeCode.getLocaleCode("L_CONVERSIONS_TITLE")));

        final JCheckBox convertDeprecatedElementsCheckBox = new JCheckBox(localeCode.getLocaleCode("L_PASTE_FILTER_DEPRECATED_ELEMENTS"));
        convertDeprecatedElementsCheckBox.setSelected(filterConfig.isConvertDeprecated());
        convertDeprecatedElementsCheckBox.getModel().addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent ev) {
                filterConfig.setConvertDeprecated(convertDeprecatedElementsCheckBox.isSelected());
            }

        });
        conversionsPanel.add(convertDeprecatedElementsCheckBox);

        final JCheckBox convertStrongToBAndEmToICheckBox = new JCheckBox(localeCode.getLocaleCode("L_PASTE_FILTER_STRONG_TO_B_AND_EM_TO_I"));
        // Only the value 1 shows as ticked. Any other value, for example 2, shows unticked and is
        // kept until the box is toggled; after that only 1 or 0 can be written.
        convertStrongToBAndEmToICheckBox.setSelected(filterConfig.getConvertDiscrepancy() == 1);
        convertStrongToBAndEmToICheckBox.getModel().addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent ev) {
                if (convertStrongToBAndEmToICheckBox.isSelected()) {
                    filterConfig.setConvertDiscrepancy((short) 1);
                } else {
                    filterConfig.setConvertDiscrepancy((short) 0);
                }
            }

        });
        conversionsPanel.add(convertStrongToBAndEmToICheckBox);

        optionsPanel.add(conversionsPanel);

        // Formatting

        JPanel formattingPanel = new JPanel(new TableLayout(1, 4, 4));
        formattingPanel.setBorder(BorderFactory.createTitledBorder(localeCode.getLocaleCode("L_FORMATTING_TITLE")));

        final JCheckBox keepKnownCheckBox = new JCheckBox(localeCode.getLocaleCode("L_PASTE_FILTER_KEEP_KNOWN_FORMATS"));
        keepKnownCheckBox.setSelected(filterConfig.isKeepKnownFormats());
        keepKnownCheckBox.getModel().addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent ev) {
                filterConfig.setKeepKnownFormats(keepKnownCheckBox.isSelected());
            }

        });
        formattingPanel.add(keepKnownCheckBox);

        final JCheckBox keepFormattedTextElementsCheckBox = new JCheckBox(localeCode.getLocaleCode("L_PASTE_FILTER_KEEP_FORMATTED_TEXT"));
        keepFormattedTextElementsCheckBox.setSelected(filterConfig.isKeepFormattedTextElements());
        keepFormattedTextElementsCheckBox.getModel().addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent ev) {
                filterConfig.setKeepFormattedTextElements(keepFormattedTextElementsCheckBox.isSelected());
            }

        });
        formattingPanel.add(keepFormattedTextElementsCheckBox);

        final JCheckBox keepSemanticTextElementsCheckBox = new JCheckBox(localeCode.getLocaleCode("L_PASTE_FILTER_KEEP_SEMANTIC_TEXT"));
        keepSemanticTextElementsCheckBox.setSelected(filterConfig.isKeepSemanticTextElements());
        keepSemanticTextElementsCheckBox.getModel().addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent ev) {
                filterConfig.setKeepSemanticTextElements(keepSemanticTextElementsCheckBox.isSelected());
            }

        });
        formattingPanel.add(keepSemanticTextElementsCheckBox);

        final JCheckBox keepAnchorCheckBox = new JCheckBox(localeCode.getLocaleCode("L_PASTE_FILTER_KEEP_ANCHOR"));
        keepAnchorCheckBox.setSelected(filterConfig.isKeepAnchorElements());
        keepAnchorCheckBox.getModel().addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent ev) {
                filterConfig.setKeepAnchorElements(keepAnchorCheckBox.isSelected());
            }

        });
        formattingPanel.add(keepAnchorCheckBox);

        optionsPanel.add(formattingPanel);

        return optionsPanel;
    }

    private JPanel createButtonPanel() {
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));

        JPanel groupPanel = new JPanel();
        groupPanel.setLayout(new GridLayout(1, 2, 4, 4));
        buttonPanel.add(groupPanel);

        okButton = new JButton(localeCode.getLocaleCode("L_OK_BUTTON"));
        okButton.addActionListener(new ConfigOkAction());
        groupPanel.add(okButton);

        cancelButton = new JButton(localeCode.getLocaleCode("L_CANCEL_BUTTON"));
        cancelButton.addActionListener(new ConfigCancelAction());
        groupPanel.add(cancelButton);

        return buttonPanel;
    }

    private class ConfigOkAction implements ActionListener {

        public void actionPerformed(ActionEvent ev) {
            // confirmed must be set before dispose, because dispose ends the modal wait in
            // showDialog, which then reads it.
            confirmed = true;
            dispose();
        }

    }

    private class ConfigCancelAction implements ActionListener {

        public void actionPerformed(ActionEvent ev) {
            // Leaves confirmed false, so showDialog returns null even though edits already made
            // remain in filterConfig.
            dispose();
        }

    }

}
