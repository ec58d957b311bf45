/*
 * Provides a two-row find-and-replace bar that searches an EditableText target and highlights
 * matches through the target's select method. The panel keeps its own record of the current match
 * (selectionStart, selectionEnd) and of the incremental-search start point (anchor). Typing in
 * either field or toggling case sensitivity re-runs an incremental search from anchor. Find Next
 * and Find Previous move the match and the anchor, wrapping around the text. Replace changes the
 * matched text and moves to the next match, and Replace All repeats replace-and-find as a chain of
 * queued event-thread tasks until the search wraps back to its starting point.
 */
package com.dallator.util.swing;

import com.dallator.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FocusTraversalPolicy;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class FindReplacePanel extends JPanel {
    /**
     * Read from the look and feel when the panel is built, and used only for the outline of the
     * status indicator.
     */
    private Color gridColor = UIManager.getColor("Table.gridColor");
    private JTextField findField = null;
    private JTextField replaceField = null;
    private StatusIndicator statusIndicator = null;
    private PairedLabel findLabel = null;
    private JButton findNextButton = null;
    private JButton findPrevButton = null;
    private JCheckBox caseSensitiveBox = null;
    private PairedLabel replaceLabel = null;
    private JButton replaceButton = null;
    private JToggleButton replaceAllButton = null;
    private JButton closeButton = null;
    private JPanel filler;
    private PairedToolBar findBar;
    private PairedToolBar replaceBar;
    
    /**
     * Offset where the incremental search triggered by typing begins; successful Find Next or Find
     * Previous calls move it to the new match.
     */
    private int anchor = 0;
    /**
     * selectionStart and selectionEnd hold the panel's own copy of the current match as a
     * half-open range, and matchesSelection and the replace steps rely on it.
     */
    private int selectionStart = 0;
    private int selectionEnd = 0;
    private EditableText target = null;
    /**
     * True only while selectRange is calling target.select, so that setAnchor calls made during
     * that select are ignored.
     */
    private boolean suppressUpdates = false;

    public FindReplacePanel() {
        super();

        this.setLayout(new BorderLayout(1, 1));
        this.setBorder(new EmptyBorder(3, 3, 3, 3));
        // With the panel as focus cycle root, Tab moves only among the find field, the replace
        // field and the case checkbox.
        this.setFocusTraversalPolicy(new FocusPolicy());
        this.setFocusCycleRoot(true);

        JPanel tempPanel = new JPanel();
        tempPanel.setLayout(new BorderLayout());
        this.add(tempPanel, BorderLayout.NORTH);

        findBar = new PairedToolBar();
        tempPanel.add(findBar, BorderLayout.NORTH);

        tempPanel = new JPanel();
        tempPanel.setLayout(new BorderLayout());
        this.add(tempPanel, BorderLayout.SOUTH);

        replaceBar = new PairedToolBar();
        tempPanel.add(replaceBar, BorderLayout.SOUTH);

        // Pairing both bars makes each report the taller of the two preferred heights, so the rows
        // match.
        findBar.setPairedBar(replaceBar);
        replaceBar.setPairedBar(findBar);

        // Find Text:
        findLabel = new PairedLabel("Find:");
        findLabel.setBorder(new EmptyBorder(0, 0, 0, 4));
        findBar.add(findLabel);

        // Find Text field
        findField = new JTextField();
        findField.setColumns(20);
        // Pinning the minimum, preferred and maximum sizes to the 20-column size stops BoxLayout
        // from stretching the field.
        findField.setPreferredSize(findField.getPreferredSize());
        findField.setMaximumSize(findField.getPreferredSize());
        findField.setMinimumSize(findField.getPreferredSize());
        findField.getDocument().addDocumentListener(new DocumentChangeListener());
        // Enter in the find field behaves like Find Next.
        findField.addActionListener(new FindNextAction());
        findField.addKeyListener(new EscapeKeyListener());
        findField.setAlignmentY(0.5f);
        findBar.add(findField);
        
        findBar.add(new Spacer());

        statusIndicator = new StatusIndicator();
        findBar.add(statusIndicator);

        findBar.addSeparator();

        // Find Next button
        findNextButton = new JButton("Find Next");
        findNextButton.setAlignmentY(0.5f);
        // Stays disabled until the find field has text, and updateButtons enables it.
        findNextButton.setEnabled(false);
        findNextButton.setToolTipText("Find Next");
        findNextButton.addActionListener(new FindNextAction());
        findBar.add(findNextButton);

        findBar.addSeparator();

        // Find Previous button
        findPrevButton = new JButton("Find Previous");
        findPrevButton.setAlignmentY(0.5f);
        findPrevButton.setEnabled(false);
        findPrevButton.setToolTipText("Find Previous");
        findPrevButton.addActionListener(new FindPrevAction());
        findBar.add(findPrevButton);

        findBar.addSeparator();

        // Case-sensitive checkbox
        caseSensitiveBox = new JCheckBox("Case Sensitive");
        caseSensitiveBox.setAlignmentY(0.5f);
        caseSensitiveBox.addActionListener(new CaseSensitiveAction());
        caseSensitiveBox.addKeyListener(new EscapeKeyListener());
        findBar.add(caseSensitiveBox);

        // Space
        tempPanel = new JPanel();
        tempPanel.setOpaque(true);
        findBar.add(tempPanel);

        // Search Close button
        closeButton = new JButton("Close");
        closeButton.setToolTipText("Close");
        closeButton.addActionListener(new CloseAction());
        findBar.add(closeButton);

        // Replace Text:
        replaceLabel = new PairedLabel("Replace:");
        replaceLabel.setBorder(new EmptyBorder(0, 0, 0, 4));
        replaceBar.add(replaceLabel);

        // Replace Text field
        replaceField = new JTextField();
        replaceField.setColumns(20);
        replaceField.getDocument().addDocumentListener(new DocumentChangeListener());
        replaceField.addActionListener(new ReplaceAction());
        replaceField.addKeyListener(new EscapeKeyListener());
        replaceField.setAlignmentY(0.5f);
        replaceField.setPreferredSize(replaceField.getPreferredSize());
        replaceField.setMaximumSize(replaceField.getPreferredSize());
        replaceBar.add(replaceField);
        
        replaceBar.add(new Spacer());

        // Replace button
        replaceButton = new JButton("Replace");
        replaceButton.setAlignmentY(0.5f);
        replaceButton.setEnabled(false);
        replaceButton.setToolTipText("Replace");
        replaceButton.addActionListener(new ReplaceAction());
        replaceBar.add(replaceButton);
        
        replaceBar.addSeparator();

        // Replace All button
        replaceAllButton = new JToggleButton("Replace All");
        replaceAllButton.setAlignmentY(0.5f);
        replaceAllButton.setEnabled(false);
        replaceAllButton.setToolTipText("Replace All");
        replaceAllButton.addActionListener(new ReplaceAllToggleAction());
        replaceBar.add(replaceAllButton);

        // Space
        filler = new JPanel();
        filler.setOpaque(true);
        replaceBar.add(filler);

        // Sync up the label sizes so they line up
        findLabel.setPairedLabel(replaceLabel);
        replaceLabel.setPairedLabel(findLabel);
        findLabel.setMinimumSize(findLabel.getPreferredSize());
        replaceLabel.setMinimumSize(replaceLabel.getPreferredSize());
    }
    
    /**
     * Sums the current widths of every find-bar component and every replace-bar component except
     * the last (the filler), then sizes the filler to the difference so the two rows match.
     * Example: find row 600, replace row without filler 420, filler 180 wide. The values come from
     * getWidth, so the bars must already have been laid out.
     */
    public void updateFillerSize() {
        Dimension size = new Dimension();
        
        int findSize = 0;
        for (int i=0; i< findBar.getComponentCount(); i++) {
            findSize += findBar.getComponentAtIndex(i).getWidth();
        }
        
        int replaceSize = 0;
        for (int i=0; i< replaceBar.getComponentCount()-1; i++) {
            replaceSize += replaceBar.getComponentAtIndex(i).getWidth();
        }
        size.width = findSize-replaceSize;
        filler.setMinimumSize(size);
        filler.setPreferredSize(size);
    }

    public JLabel getFindLabel() {
    	return findLabel;
    }
    
    public JLabel getReplaceLabel() {
    	return replaceLabel;
    }
    
    public JButton getReplaceButton() {
    	return replaceButton;
    }
    
    public JToggleButton getReplaceAllButton() {
    	return replaceAllButton;
    }
    
    public JTextField getReplaceField() {
    	return replaceField;
    }
    
    public JCheckBox getCaseSensitiveBox() {
    	return caseSensitiveBox;
    }

    public JTextField getFindField() {
        return findField;
    }

    public JButton getFindNextButton() {
        return findNextButton;
    }

    public JButton getFindPrevButton() {
        return findPrevButton;
    }

    public JButton getCloseButton() {
        return closeButton;
    }

    /**
     * Every search and replace works on this target, and with null they all do nothing. The
     * current match and anchor are kept as they are.
     */
    public void setTarget(EditableText target) {
        this.target = target;
    }

    public EditableText getTarget() {
        return target;
    }

    /**
     * Moves the anchor and collapses the recorded match to it. The call is ignored while
     * selectRange runs.
     */
    public void setAnchor(int anchor) {
    	if (!suppressUpdates) {
	        this.anchor = anchor;
	        this.selectionStart = anchor;
	        this.selectionEnd = anchor;
    	}
    }

    /**
     * Registered on both fields, so editing the replace text also re-runs the incremental search.
     */
    private class DocumentChangeListener implements DocumentListener {
        public void changedUpdate(DocumentEvent event) {
            updateButtons();
        }

        public void insertUpdate(DocumentEvent event) {
            updateButtons();
        }

        public void removeUpdate(DocumentEvent event) {
            updateButtons();
        }
    }

    /**
     * The buttons are enabled only when the find text is non-empty. The search then restarts from
     * the same anchor, so typing more characters refines the match in place. Example: with anchor
     * 10, typing "a" then "ab" each selects the first hit at or after 10.
     */
    private void updateButtons() {
        boolean filled = findField.getText().length() > 0;
        findNextButton.setEnabled(filled);
        findPrevButton.setEnabled(filled);
        replaceButton.setEnabled(filled);
        replaceAllButton.setEnabled(filled);
        
        selectNextMatch(true);
    }

    /**
     * Hides the panel on Escape in the find field, the replace field or the checkbox.
     */
    private class EscapeKeyListener implements KeyListener {
        public void keyTyped(KeyEvent event) {
        }

        public void keyReleased(KeyEvent event) {
        }

        public void keyPressed(KeyEvent event) {
            if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
                setVisible(false);
            }
        }
    }

    private class FindNextAction implements ActionListener {
        public void actionPerformed(ActionEvent event) {
            findNext();
        }
    }

    /**
     * With clobber true the search starts at anchor, and with false it starts at 0. Unlike
     * findFrom it never moves anchor, so repeated typing keeps searching from the same point. A
     * miss from a positive anchor retries once from 0. A second miss collapses the selection at
     * anchor and shows red.
     */
    private void selectNextMatch(boolean clobber) {
        if (target != null) {
            String match = findField.getText();
            int start = clobber ? anchor : 0;
            
            int index = StringUtils.indexOf(target, start, match, caseSensitiveBox.isSelected());
            
            if (index != -1) {
                selectionStart = index;
                selectionEnd = index + match.length();
                selectRange(selectionStart, selectionEnd);
                statusIndicator.markFound();
            } else if (0 < start) {
                // nothing found from previous anchor: try searching whole doc
                selectNextMatch(false);
            } else {
                // nothing found even when starting from top of doc
                this.selectionStart = anchor;
                this.selectionEnd = anchor;
                selectRange(anchor, anchor);
                statusIndicator.markNotFound();
            }
            // An empty pattern always ends with a cleared indicator, whatever the search above
            // reported.
            if (match.length() == 0) {
            	statusIndicator.clearMark();
            }
        	
        }
    }

    /**
     * The flag is reset after the try, so an exception from select is printed and does not leave
     * setAnchor blocked.
     */
    private void selectRange(int start, int end) {
    	suppressUpdates = true;
        try {
        	if (target != null) {
	            target.select(start, end);
        	}
        } catch (Exception e) {
            e.printStackTrace();
        }
        suppressUpdates = false;
    }

    /**
     * Returns true only when the recorded range is non-empty, has the search's length and holds
     * text equal to it under the current case setting. Example: range 5..8 and search "abc" give
     * length -3, which negates to 3 and passes the length test.
     */
    boolean matchesSelection(String search) {
        if (target == null) {
            return false;
        }
        boolean result = false;
        if (caseSensitiveBox.isSelected()) {
        	result = search.equals(target.subSequence(selectionStart, selectionEnd).toString());
        } else {
        	result = search.equalsIgnoreCase(target.subSequence(selectionStart, selectionEnd).toString());
        }
        int length = selectionStart - selectionEnd;
        return target != null && 0 > length && -length == search.length() && result;
    }

    /**
     * Returns the replacement text, or null when the current selection no longer matches the find
     * text. The recorded range is not updated after the change, so the caller must skip over the
     * inserted text.
     */
    private String takeReplacementIfMatch() {
        String replacement = null;
        String match = findField.getText();
        if (matchesSelection(match)) {
            replacement = replaceField.getText();
            target.replaceRange(selectionStart, selectionEnd, match, replacement);
        }
        return replacement;
    }

    public boolean findNext() {
        return findFrom(null, true);
    }

    /**
     * With wrap true the search starts at the recorded start. A non-empty match moves it forward
     * by the replacement's length, or by 1 when there is no replacement. Example: match 5..8
     * searches again from 6, and after replacing with "xy" it searches from 7. A miss from a
     * positive start retries from 0, and a second miss collapses the selection and shows red.
     */
    boolean findFrom(String replacement, boolean wrap) {
        if (target != null) {
            String match = findField.getText();
            int start = 0;

            // The assignment happens only when wrap is true, so an unwrapped search starts at 0.
            if (wrap && (start = selectionStart) != selectionEnd) {
                start += (null != replacement ? replacement.length() : 1);
            }

            int index = StringUtils.indexOf(target, start, match, caseSensitiveBox.isSelected());
            if (index != -1) {
                selectionStart = index;
                selectionEnd = index + match.length();
                // Moving anchor here means later typing refines the search from this match.
                anchor = index;
                selectRange(selectionStart, selectionEnd);
                statusIndicator.markFound();
                return true;
            } else if (0 < start) {
                // nothing found from previous anchor: try searching whole doc
                return findFrom(replacement, false);
            } else {
                // nothing found even when starting from top of doc
                anchor = selectionEnd = selectionStart;
                selectRange(anchor, anchor);
                statusIndicator.markNotFound();
                return false;
            }
        }
        return false;
    }

    private class FindPrevAction implements ActionListener {
        public void actionPerformed(ActionEvent event) {
            findPrevious();
        }
    }

    public boolean findPrevious() {
        return searchBackward(true);
    }

    /**
     * With wrap true the search starts at the current match start. If that is at or past the end
     * of the text, wrapping would search the same region again, so wrap is switched off. With wrap
     * false the search starts at the text length.
     */
    private boolean searchBackward(boolean wrap) {
        if (target != null) {
            String match = findField.getText();
            int backsearchStartPoint = match.length();
            int start;
            
            if (!wrap) {
                start = target.length();
            } else {
            	start = selectionStart;
                if (target.length() <= start) {
	                wrap = false;
	            }
            }
            
        	// The position passed is start minus the pattern length. Example: a match at 20 with
        	// "abc" searches from 17.
        	int index = StringUtils.lastIndexOf(target, start - backsearchStartPoint, match, caseSensitiveBox.isSelected());
            if (index != -1) {
                selectionStart = index;
                selectionEnd = index + match.length();
                anchor = index;
                selectRange(selectionStart, selectionEnd);
                statusIndicator.markFound();
                return true;
            } else if (wrap) {
                return searchBackward(false);
            } else {
                // nothing found even when starting from end of doc
                anchor = selectionEnd = selectionStart;
                selectRange(anchor, anchor);
                statusIndicator.markNotFound();
                return false;
            }
        }
        return false;
    }

    /**
     * Used by both the Replace button and Enter in the replace field. If the selection no longer
     * matches, nothing happens, not even a search.
     */
    private class ReplaceAction implements ActionListener {
        public void actionPerformed(ActionEvent event) {
            String replacement = takeReplacementIfMatch();
            if (null != replacement) {
                findFrom(replacement, true);
            }
        }
    }

    private class ReplaceAllToggleAction implements ActionListener {
        public void actionPerformed(ActionEvent event) {
            // Queued rather than run inline, so each replacement happens in its own event and the
            // UI stays responsive between steps.
            SwingUtilities.invokeLater(new ReplaceAllTask());
        }
    }

    /**
     * One instance per click, which requeues itself so firstPass and savedAnchor carry over
     * between steps. Each step replaces the current match and finds the next one. If the selection
     * does not match on the first pass, the step only moves to the first match, and the next step
     * begins replacing there.
     */
    private class ReplaceAllTask implements Runnable {
        private boolean firstPass = true;
        private int savedAnchor;

        public void run() {
            boolean finished = true; 
        	try {
        		if (replaceAllButton.isSelected()) {
                    boolean loop = false;
        			String replacement = replaceField.getText();
	                String match = findField.getText();                
	
	                // savedAnchor is the start of the first replaced match, which marks where the
	                // run began.
	                if (!firstPass || matchesSelection(match)) {
	                    if (firstPass) {
	                        firstPass = false;
	                        savedAnchor = selectionStart;
	                    }
	                    int oldLength = target.length();
	                    
	                    // A current match before savedAnchor means the search has wrapped. Edits
	                    // there shift savedAnchor by the length change. Example: savedAnchor 50,
	                    // "abc" at 10 replaced by "x", so savedAnchor becomes 48.
	                    loop = savedAnchor > selectionStart;
	                    target.replaceText(selectionStart, selectionEnd, replacement);
	                    if (loop) {
	                        savedAnchor -= oldLength - target.length();
	                    }
	                }
	                int oldSelectionStart = selectionStart;
	                if (findFrom(replacement, true)) {
	                	// The run has also wrapped if the new match starts at or before the
	                	// previous one.
	                	loop |= oldSelectionStart >= selectionStart;
	
	                	// The run stops once it has wrapped and the next match ends past
	                	// savedAnchor, meaning the text from the first replacement on has been
	                	// reached again. It then leaves a caret at savedAnchor.
	                	if (loop && savedAnchor < selectionEnd) {
	                        anchor = selectionEnd = savedAnchor;
	                        selectRange(anchor, anchor);
	                        statusIndicator.markNotFound();
	                        
	                	} else {
	                        // Requeues this same instance so its state survives. Clearing finished
	                        // keeps the toggle pressed and delays the commit.
	                        SwingUtilities.invokeLater(this); 
	                        finished = false;
	                	}
	                }
        		}
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
	            // Any exception above also ends the run here. commitEdits is called only if a
	            // replacement pass began, and then the toggle is released.
	            if (finished) {
	                try {
	                    if (!firstPass) {
		                    target.commitEdits();
	                    }
	                } catch (Exception e) {
	                    e.printStackTrace();
	                }
	                replaceAllButton.setSelected(false);
	            }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The searched text, seen as a CharSequence. replaceRange serves single replacements, while
     * Replace All uses replaceText for each step and then commitEdits once at the end.
     */
    public interface EditableText extends CharSequence {
        public void select(int start, int end);

        public void replaceRange(int start, int end, String match, String replacement);
        
        public void replaceAllOccurrences(String match, String replacement);

        public void replaceText(int start, int end, String replacement);

		public void commitEdits();
    }

    /**
     * Toggling the case setting re-runs the incremental search from anchor.
     */
    private class CaseSensitiveAction implements ActionListener {
        public void actionPerformed(ActionEvent event) {
            updateButtons();
        }
    }

    private class CloseAction implements ActionListener {
        public void actionPerformed(ActionEvent event) {
            setVisible(false);
        }
    }

    /**
     * A small 18 by 18 swatch: green after a hit and red after a miss. The cleared state has a
     * null background, so it shows its parent's colour. The maximum size is pinned to the
     * preferred size so BoxLayout does not stretch it.
     */
    private class StatusIndicator extends JPanel {
        private JPanel swatch = null;

        public StatusIndicator() {
            super();

            this.setLayout(new BorderLayout());
            this.setPreferredSize(new Dimension(18, 18));
            this.setBorder(new CompoundBorder(new EmptyBorder(3, 3, 3, 3), new LineBorder(gridColor, 1)));

            swatch = new JPanel();
            swatch.setBackground(null);
            this.add(swatch, BorderLayout.CENTER);
        }

        public void markFound() {
            swatch.setBackground(Color.GREEN);
        }

        public void markNotFound() {
            swatch.setBackground(Color.RED);
        }

        public void clearMark() {
            swatch.setBackground(null);
        }

        public Dimension getMaximumSize() {
            return getPreferredSize();
        }
    }

    private class PairedLabel extends JLabel {
        private PairedLabel pairedLabel = null;

        public PairedLabel(String text) {
            super(text);
        }

        public void setPairedLabel(PairedLabel pairedLabel) {
            this.pairedLabel = pairedLabel;
        }

        /**
         * Reads the label's own size, so two paired labels can ask each other without endless
         * mutual calls.
         */
        private Dimension getBasePreferredSize() {
            return super.getPreferredSize();
        }

        /**
         * Reports the larger width and height of this label and its pair.
         */
        public Dimension getPreferredSize() {
            if (pairedLabel != null) {
                Dimension prefSize = getBasePreferredSize();
                Dimension pairPrefSize = pairedLabel.getBasePreferredSize();
                return new Dimension(Math.max(prefSize.width, pairPrefSize.width), Math.max(prefSize.height, pairPrefSize.height));
            }
            return super.getPreferredSize();
        }
    }

    private class PairedToolBar extends JToolBar {
        private PairedToolBar pairedBar = null;

        public PairedToolBar() {
            super();
            setBorder(new EmptyBorder(0, 0, 0, 0));
            setOpaque(false);
            setRollover(true);
            setFloatable(false);
            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        }

        public void setPairedBar(PairedToolBar pairedBar) {
            this.pairedBar = pairedBar;
        }

        /**
         * Like PairedLabel, it reads the bar's own size so the pair does not query each other
         * endlessly. Only the height is shared, because the width stays the bar's own.
         */
        public Dimension getBasePreferredSize() {
            return super.getPreferredSize();
        }

        public Dimension getPreferredSize() {
            if (pairedBar != null) {
                Dimension prefSize = getBasePreferredSize();
                Dimension pairPrefSize = pairedBar.getBasePreferredSize();
                return new Dimension(prefSize.width, Math.max(prefSize.height, pairPrefSize.height));
            }
            return super.getPreferredSize();
        }
    }

    /**
     * A fixed 6 by 6 transparent gap.
     */
    private class Spacer extends JPanel {
        public Spacer() {
            super();
            this.setPreferredSize(new Dimension(6, 6));
            this.setMaximumSize(this.getPreferredSize());
            this.setMinimumSize(this.getPreferredSize());
            this.setOpaque(false);
        }
    }

    /**
     * Tab cycles find field, replace field, checkbox, then back to the find field, and Shift-Tab
     * reverses that order. No button is ever returned, so traversal skips the buttons. Any other
     * component moves forward to the find field or backward to the checkbox.
     */
    private class FocusPolicy extends FocusTraversalPolicy {
        public Component getComponentAfter(Container focusCycleRoot, Component aComponent) {
            if (aComponent.equals(findField)) {
                return replaceField;
            } else if (aComponent.equals(replaceField)) {
                return caseSensitiveBox;
            }
            return findField;
        }

        public Component getComponentBefore(Container focusCycleRoot, Component aComponent) {
            if (aComponent.equals(caseSensitiveBox)) {
                return replaceField;
            } else if (aComponent.equals(replaceField)) {
                return findField;
            }
            return caseSensitiveBox;
        }

        public Component getDefaultComponent(Container focusCycleRoot) {
            return findField;
        }

        public Component getFirstComponent(Container focusCycleRoot) {
            return findField;
        }

        public Component getLastComponent(Container focusCycleRoot) {
            return caseSensitiveBox;
        }
    }
}
