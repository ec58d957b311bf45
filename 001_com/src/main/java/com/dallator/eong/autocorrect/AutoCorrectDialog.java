/*
 * Shows a modal dialog that switches auto-correct trigger listeners on and off and edits the word
 * replacements of the expression corrector. Listeners are fetched by exact name from the
 * AutoCorrectTriggers object. The construction order matters: the code and name index maps come
 * first, then the panels and table, then pack. The table is filled from the corrector's nested map
 * of word, language code and replacement, with codes shown as display names. Add, Remove and every
 * checkbox change the corrector at once, so OK only disposes the dialog. Field edits recompute
 * whether Add is enabled, and a table selection copies its row into the fields and enables Remove.
 */
package com.dallator.eong.autocorrect;

import com.dallator.edf.autocorrect.listener.AbstractTriggerListener;
import com.dallator.edf.autocorrect.listener.ExpressionCorrector;
import com.dallator.eong.Editor;
import com.dallator.util.StringToolkit;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

/**
 * AutoCorrect Dialog.
 * 
 * This dialog configures the auto correction listeners and the
 * expression replacements.
 * 
 */
public class AutoCorrectDialog extends JDialog {
    
    /**
     * Parallel to LANGUAGE_NAMES: the code at index i belongs to the name at index i, and index 0
     * pairs the empty code with "All". Both arrays must keep the same length and order, because
     * the combo index and both lookup maps rely on it.
     */
    private static final String[] LANGUAGE_CODES = {"", "en-US", "en-US-x-legal", 
            "en-US-x-medical", "pt-BR", "en-GB", "en-GB-x-legal", "en-GB-x-medical", 
            "en-CA", "da-DK", "nl-NL", "fi-FI", "fr-FR", "de-DE", "it-IT", "no-NO", 
            "pt-PT", "es-ES", "sv-SE"};    
 
    /**
     * These names are the combo items and the language column's display values. They are also the
     * keys used to map a table row back to its code when removing.
     */
    private static final String[] LANGUAGE_NAMES = {"All", "American English", 
            "American Legal", "American Medical", "Brazilian Portuguese", 
            "British English", "British Legal", "British Medical", "Canadian English",
            "Danish", "Dutch", "Finnish", "French", "German", "Italian", "Norwegian", 
            "Portuguese", "Spanish", "Swedish"};

    /** 
     * Provides the correctors by name. 
     */
    private AutoCorrectTriggers autoCorrector;
    
    private JButton okButton;
    
    // from and to fields
    private JTextField wordField;

    private JTextField replacementField;

    private JComboBox languageCombo;
    
    private JButton addButton;

    private JButton removeButton;
    
    private JTable table;

    private Editor editor;

    /**
     * Each row holds the word, the language display name and the replacement.
     * removeSelectedEntries reads rows back from this model.
     */
    private DefaultTableModel tableModel;

    private String[] languageCodes;

    private String[] languageNames;

    /**
     * Maps each language code to its array index so a code can be shown as its name. If a code
     * appeared twice, the later index would win.
     */
    private HashMap<String, Integer> codeToIndex;

    /**
     * Reverse lookup from display name to array index, used when passing a removed row's language
     * back to the corrector as a code.
     */
    private HashMap<String, Integer> nameToIndex;
   
    public AutoCorrectDialog(AutoCorrectTriggers autoCorrector, Editor editor) {
        // The dialog is modal and owned by the frame that holds the applet, so it blocks that
        // frame until disposed.
        super(editor.getMainPanel().getFrame(editor.getApplet()), true);
        setTitle(editor.getLocaleCodeFromString("L_AUTO_CORRECT_DIALOG"));
        setResizable(false);
        
        this.autoCorrector = autoCorrector;
        this.editor = editor;
        
        // Both index maps must exist before layoutComponents, since createTableModel converts
        // codes to names through codeToIndex.
        initCodeIndex();
        initNameIndex();
        
        layoutComponents();
        // pack runs before setLocationRelativeTo so the final size is known when the dialog is
        // centered over the main panel.
        pack();
        setLocationRelativeTo(editor.getMainPanel());
    }

    private void initCodeIndex() {
        languageCodes = LANGUAGE_CODES;        
        languageNames = LANGUAGE_NAMES;
        codeToIndex = new HashMap<String, Integer>();    
        for (int i = 0; i < languageCodes.length; i++) {
            codeToIndex.put(languageCodes[i], new Integer(i));
        }
    }   
    
    private void initNameIndex() {
        languageCodes = LANGUAGE_CODES;        
        languageNames = LANGUAGE_NAMES;
        nameToIndex = new HashMap<String, Integer>();    
        for (int i = 0; i < languageNames.length; i++) {
            nameToIndex.put(languageNames[i], new Integer(i));
        }
    }  
    
    private void layoutComponents() {
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout(4, 4));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        mainPanel.add(createCorrectorPanel(), BorderLayout.CENTER);
        mainPanel.add(createButtonPanel(), BorderLayout.SOUTH);
        getContentPane().add(mainPanel);
    }
    
    /**
     * The general panel goes south only when createGeneralPanel returns non-null, which happens
     * when at least one of its listeners was found.
     */
    private JPanel createCorrectorPanel() {
        JPanel result = new JPanel();
        result.setLayout(new BorderLayout(4, 4));
        result.add(createExpressionPanel(), BorderLayout.CENTER);
        JPanel generalPanel = createGeneralPanel();
        if (generalPanel != null) {
            result.add(generalPanel, BorderLayout.SOUTH);
        }
        return result;
    }

    /**
     * The fixed strings are listener lookup keys and must match the registered names exactly as
     * written. If none of them resolves, no checkbox is added and null is returned.
     */
    private JPanel createGeneralPanel() {
        JPanel result = new JPanel();
        result.setLayout(new BoxLayout(result, BoxLayout.PAGE_AXIS));
        result.setBorder(BorderFactory.createTitledBorder(
                editor.getLocaleCodeFromString("L_AUTO_CORRECT_GENERAL")));
        addGeneralOption(result, 
                "Correct lower case words at sentence start.", 
                editor.getLocaleCodeFromString("L_SENTENCE_START_WORD_UPPER_CASE_CORRECTOR_DESCRIPTION"));
        addGeneralOption(result, 
                "Correct lower case words at cell start.", 
                editor.getLocaleCodeFromString("L_CELL_START_WORD_CORRECTOR_DESCRIPTION"));
        addGeneralOption(result, 
                "COrrect two UPpercase LEtters at word start.", 
                editor.getLocaleCodeFromString("L_WORD_START_CAPS_LOCK_CORRECTOR_DESCRIPTION"));
        addGeneralOption(result, 
                "Applies Auto Hyperlinking to typed hyperlinks", 
                editor.getLocaleCodeFromString("L_AUTO_HYPERLINK_CORRECTOR_DESCRIPTION"));
        return result.getComponentCount() > 0 ? result : null;
    }
    
    /**
     * Skips the option silently when the name is null or has no registered listener. setSelected
     * only mirrors the listener's current state; it fires no action event, so it does not call
     * back into setEnabled.
     */
    private void addGeneralOption(JPanel generalPanel, String correctorName, String displayName) {
        if (correctorName != null) {
            AbstractTriggerListener corrector = autoCorrector.getListener(correctorName);
            if (corrector != null) {
                JCheckBox checkBox = new JCheckBox(displayName);
                checkBox.addActionListener(new TriggerToggleListener(corrector));
                checkBox.setSelected(corrector.isEnabled());
                generalPanel.add(checkBox);
            }
        }
    }
    
    /**
     * The listener under this fixed name must be registered and must be an ExpressionCorrector.
     * isEnabled is called without a null check, and the cast is unconditional.
     */
    private JPanel createExpressionPanel() {
        String displayName = editor.getLocaleCodeFromString(
                "L_EXPRESSION_CORRECTOR_DESCRIPTION");
        String correctorName = "Replace expression by another.";
        JPanel expressionPanel = new JPanel();
        expressionPanel.setLayout(new BorderLayout(4, 4));
        expressionPanel.setBorder(BorderFactory.createTitledBorder(
                editor.getLocaleCodeFromString("L_EXPRESSION_REPLACEMENT")));
        AbstractTriggerListener corrector = autoCorrector.getListener(correctorName);
        expressionPanel.add(
                createToggleBox(displayName, corrector), BorderLayout.NORTH);
        expressionPanel.add(
                createReplacementPanel((ExpressionCorrector) corrector), BorderLayout.CENTER);
        // This must follow createReplacementPanel, which creates the table and fields being
        // toggled. Add and Remove start disabled until valid input or a row selection enables
        // them.
        setEditingEnabled(corrector.isEnabled());
        setAddEnabled(false);
        setRemoveEnabled(false);
        return expressionPanel;
    }
    
    private JComponent createToggleBox(String displayName, AbstractTriggerListener corrector) {
        JCheckBox checkBox = new JCheckBox(displayName);
        checkBox.addActionListener(new TriggerToggleListener(corrector));
        checkBox.setSelected(corrector.isEnabled());
        return checkBox;
    }

    /**
     * The input row is built before the table, and tableModel is assigned before the JTable wraps
     * it. The Add and Remove listeners capture the same corrector whose entries fill the table.
     */
    private JPanel createReplacementPanel(ExpressionCorrector expressionCorrector) {
        JPanel replacementPanel = new JPanel(new BorderLayout(4, 4));
        replacementPanel.add(createInputRow(), BorderLayout.NORTH);
        tableModel = createTableModel(expressionCorrector);
        table = new JTable(tableModel);
        table.setPreferredScrollableViewportSize(new Dimension(280, 100));
        table.setCellSelectionEnabled(false);
        table.setColumnSelectionAllowed(false);
        table.setRowSelectionAllowed(true);
        table.setDragEnabled(false);
        ListSelectionModel listSelectionModel = table.getSelectionModel();
        TableSelectionListener listener = new TableSelectionListener();
        listSelectionModel.addListSelectionListener(listener);
        replacementPanel.add(new JScrollPane(table), BorderLayout.CENTER);
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 4, 4));
        addButton = new JButton("add");
        addButton.addActionListener(new AddListener(expressionCorrector));
        buttonPanel.add(addButton);
        removeButton = new JButton("remove");
        removeButton.addActionListener(new RemoveListener(expressionCorrector));
        buttonPanel.add(removeButton);
        replacementPanel.add(buttonPanel, BorderLayout.SOUTH);
        return replacementPanel;
    }

    /**
     * One row per word and language pair. For example, an entry teh mapped to en-US gives the and
     * to the empty code gives the yields two rows: teh, American English, the and teh, All, the.
     * Inner values are cast to HashMap, so the corrector must supply that type.
     */
    private DefaultTableModel createTableModel(ExpressionCorrector expressionCorrector) {
        String[] columnNames = new String[] {
                editor.getLocaleCodeFromString("L_AUTO_CORRECT_COLUMN_WORD"),
                editor.getLocaleCodeFromString("L_AUTO_CORRECT_COLUMN_LANGUAGE"),
                editor.getLocaleCodeFromString("L_AUTO_CORRECT_COLUMN_REPLACEMENT")
        };
        DefaultTableModel tableModel = new DefaultTableModel(columnNames, 0) {
            @Override
            public boolean isCellEditable(int row, int col) {
                // Cells are read-only, so rows change only through the Add and Remove actions,
                // which keep table and corrector in step.
                return false;
            }
        };
        Map replacements = expressionCorrector.getReplacements();        
        for (Iterator i = replacements.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            String key = (String) entry.getKey();
            for (Iterator j = ((HashMap)entry.getValue()).entrySet().iterator(); j.hasNext();) {
                Map.Entry langSubentry = (Map.Entry) j.next();
                String[] s = new String[] {
                        key,
                        languageNameForCode((String) langSubentry.getKey()),
                        (String) langSubentry.getValue()
                };
                tableModel.addRow(s);
            }
        }
        return tableModel;
    }

    /**
     * An unknown code is returned unchanged as its own display name. Since languageCodeForName
     * falls back the same way, such a row passes its raw code back on removal.
     */
    private String languageNameForCode(String code) {
        String result = code;
        Integer index = codeToIndex.get(code);
        if (index != null) {
            result = languageNames[index.intValue()];
        }
        return result;
    }

    private String languageCodeForName(String name) {
        String result = name;
        Integer index = nameToIndex.get(name);
        if (index != null) {
            result = languageCodes[index.intValue()];
        }
        return result;
    }

    private JPanel createInputRow() {
        // With a non-zero row count GridLayout ignores the column argument, so the three
        // components share one row in three equal columns.
        JPanel panel = new JPanel(new GridLayout(1, 2, 0, 0));
        // One listener instance serves the caret events of both text fields and the item events of
        // the combo.
        FieldChangeListener listener = new FieldChangeListener();
        wordField = new JTextField();
        wordField.addCaretListener(listener);
        panel.add(wordField);
        languageCombo = new JComboBox(languageNames);
        languageCombo.addItemListener(listener);
        panel.add(languageCombo);
        replacementField = new JTextField();
        replacementField.addCaretListener(listener);
        panel.add(replacementField);
        return panel;
    }
    
    private JPanel createButtonPanel() {
        JPanel result = new JPanel();
        result.setLayout(new FlowLayout(FlowLayout.CENTER, 4, 4));
        okButton = new JButton(editor.getLocaleCodeFromString("L_OK_BUTTON"));
        okButton.addActionListener(new OkListener());
        result.add(okButton);
        return result;
    }

    /**
     * Affects only the table and input controls; the Add and Remove buttons keep their own state.
     */
    private void setEditingEnabled(boolean enabled) {
        table.setEnabled(enabled);
        wordField.setEnabled(enabled);
        languageCombo.setEnabled(enabled);
        replacementField.setEnabled(enabled);
    }

    private void setAddEnabled(boolean enabled) {
        addButton.setEnabled(enabled);
    }
    
    private void setRemoveEnabled(boolean enabled) {
        removeButton.setEnabled(enabled);
    }

    private class FieldChangeListener implements CaretListener, ItemListener {
        
        public void itemStateChanged(ItemEvent e) {
            updateOkState();
        }
        
        public void caretUpdate(CaretEvent e) {
            updateOkState();
        }

        /**
         * Despite its name, this sets the Add button. Add is enabled when the word is non-empty
         * without whitespace, the replacement is non-empty, and no row is selected or the word or
         * language differs from the selected row. Example: with row teh, American English, the
         * selected, typing then as replacement keeps Add disabled; choosing British English
         * enables it.
         */
        private void updateOkState() {
            String word = wordField.getText();
            String language = (String) languageCombo.getSelectedItem();
            String replacement = replacementField.getText();
            String[] selectedRow = getSelectedRowValues();
            boolean enabled = isValidField(word, false) && isValidField(replacement, true);
            if (enabled) {
                if (selectedRow == null || selectedRow.length != 3) {
                    setAddEnabled(enabled);
                    return;
                } else {
                    // Both sides are display names, since the combo holds names and the table
                    // shows names, so the comparison needs no code conversion.
                    if (!word.equals(selectedRow[0]) || !language.equals(selectedRow[1])) {
                        setAddEnabled(enabled);
                        return;
                    }
                }
            }
            setAddEnabled(false);
        }
        
        /**
         * The string must be non-empty. Whitespace matching the toolkit filter is rejected only
         * when whiteSpaceAllowed is false, which applies to the word field but not the replacement
         * field.
         */
        private boolean isValidField(String s, boolean whiteSpaceAllowed) {
            return (s != null && s.length() > 0) && 
                (whiteSpaceAllowed
                    || 
                 (!whiteSpaceAllowed 
                    && 
                 !StringToolkit.containsType(s, StringToolkit.WHITESPACE_OR_NBSP_FILTER)));
        }
        
        /**
         * Returns null when no row is selected; otherwise one toString value per table column.
         */
        private String[] getSelectedRowValues() {
            String[] result = null;
            int row = table.getSelectedRow();
            if (row >= 0) {
                int columns = table.getColumnCount();
                result = new String[columns];
                for (int i = 0; i < columns; i++) {
                    result[i] = table.getValueAt(row, i).toString(); 
                }
            }
            return result;
        }
    }
    
    private class TableSelectionListener implements ListSelectionListener {

        /**
         * Remove follows the selection state, and a selected row is copied into the input fields
         * for editing or comparison.
         */
        public void valueChanged(ListSelectionEvent event) {            
            int selectedRow = table.getSelectedRow();
            setRemoveEnabled(selectedRow > -1);
            if (selectedRow > -1) {
                wordField.setText(table.getValueAt(selectedRow, 0).toString());
                // The combo is not editable, so a raw code that is not among the names leaves the
                // current combo selection unchanged.
                languageCombo.setSelectedItem(table.getValueAt(selectedRow, 1).toString());
                replacementField.setText(table.getValueAt(selectedRow, 2).toString());
            }
        }
    }
    
    private class TriggerToggleListener implements ActionListener {
        
        private AbstractTriggerListener listener;
        
        public TriggerToggleListener(AbstractTriggerListener listener) {
            this.listener = listener;
        }
        
        /**
         * Applies the checkbox state to its listener immediately. Only the expression corrector's
         * toggle also enables or disables the replacement editing controls.
         */
        public void actionPerformed(ActionEvent event) {
            JCheckBox source = (JCheckBox) event.getSource();
            listener.setEnabled(source.isSelected());
            if (listener instanceof ExpressionCorrector) {
                setEditingEnabled(listener.isEnabled());
            }
        }
        
    }
    
    private class OkListener implements ActionListener {
        public void actionPerformed(ActionEvent event) {
            // Nothing is committed here; every change was already applied to the listeners when it
            // was made.
            dispose();
        }
    }

    /**
     * The row stores the display name, while the corrector receives the language code. The word
     * and replacement are checked again here, and a word containing whitespace is refused with a
     * message.
     */
    private void addEntry(ExpressionCorrector expressionCorrector, 
            String word, String replacement, String language, String languageCode) {
        if (word != null && word.length() > 0 && replacement != null && replacement.length() > 0) {
            if (StringToolkit.containsType(word, StringToolkit.WHITESPACE_OR_NBSP_FILTER)) {
                JOptionPane.showMessageDialog(this, 
                        editor.getLocaleCodeFromString("L_AUTO_CORRECT_NO_WHITESPACE"));
            } else {
                Object[] entry = {word, language, replacement};
                tableModel.addRow(entry);
                // The table row is added before the corrector call, and no duplicate check is made
                // here, so a repeated word and language adds another row.
                expressionCorrector.addReplacement(word, replacement, languageCode, 2);
                wordField.setText("");
                languageCombo.setSelectedItem("");
                replacementField.setText("");
            }
        }
        // The missing-input messages are checked after the add block. An empty word reports the
        // word first, and the replacement is reported only when the word is present.
        if (word == null || word.length() < 1) {
            JOptionPane.showMessageDialog(this, 
                    editor.getLocaleCodeFromString("L_AUTO_CORRECT_NO_WORD"));
        } else if (replacement == null || replacement.length() < 1) {
            JOptionPane.showMessageDialog(this, 
                    editor.getLocaleCodeFromString("L_AUTO_CORRECT_NO_REPLACEMENT"));
        }
    }

    private void removeSelectedEntries(ExpressionCorrector expressionCorrector) {
        int[] selectedRows = table.getSelectedRows();        
        if (selectedRows.length < 1) {
            JOptionPane.showMessageDialog(this, 
                    editor.getLocaleCodeFromString("L_AUTO_CORRECT_NO_TABLE_ENTRY"));
        } else {
            // Rows are removed from the highest index down so earlier removals do not shift rows
            // still pending. With rows 1 and 3 selected, 3 goes first; ascending order would
            // remove 1 and leave the old row 3 at index 2.
            for (int i = selectedRows.length - 1; i >= 0; i--) {
                if (selectedRows[i] > -1) {
                    String word = (String) tableModel.getValueAt(selectedRows[i], 0);
                    String language = (String) tableModel.getValueAt(selectedRows[i], 1);
                    String replacement = (String) tableModel.getValueAt(selectedRows[i], 2);
                    tableModel.removeRow(selectedRows[i]);
                    // The row's display name is mapped back to its code, matching the form used
                    // when the entry was added.
                    expressionCorrector.removeReplacement(
                            word, replacement, languageCodeForName(language), 
                            2);
                    wordField.setText("");
                    languageCombo.setSelectedItem("");
                    replacementField.setText("");
                }
            }
        }
    }
    
    private class AddListener implements ActionListener {
        
        private ExpressionCorrector corrector;
        
        public AddListener(ExpressionCorrector corrector) {
            this.corrector = corrector;
        }
        
        public void actionPerformed(ActionEvent event) {
            // The combo items are languageNames in array order, so the selected index picks the
            // matching entry from both parallel arrays.
            int selected = languageCombo.getSelectedIndex();
            String code = languageCodes[selected];
            String name = languageNames[selected];
            addEntry(corrector, 
                    wordField.getText(), 
                    replacementField.getText(), 
                name, code);
        }
    }
    
    private class RemoveListener implements ActionListener {

        private ExpressionCorrector corrector;
        
        public RemoveListener(ExpressionCorrector corrector) {
            this.corrector = corrector;
        }
        
        /**
         * Removes all currently selected rows from the table and the corrector, or shows a message
         * when none is selected.
         */
        public void actionPerformed(ActionEvent event) {
            removeSelectedEntries(corrector);
        }  
    }
}
