/*
 * Shows one centred icon and a tooltip that report whether a cleanup step was applied. Callers set
 * the two icons first, then call enable with the outcome, or call disable to blank the label. The
 * icon fields are only read inside enable, so changing an icon later has no visible effect until
 * enable runs again.
 */
package com.dallator.xml.tools.marthainspector.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * <p/>
 * A simple panel to indicate if a cleanup was used.
 * </p>
 */
public class CleanupIndicator extends JPanel {
    private JLabel label = null;
    private Icon cleanupIcon = null;
    private Icon noCleanupIcon = null;

    public CleanupIndicator() {
        setLayout(new BorderLayout());
        JPanel containerPanel = new JPanel();
        containerPanel.setLayout(new BorderLayout());
        containerPanel.setBorder(new EmptyBorder(0, 2, 0, 2));
        // The fixed preferred size keeps the indicator the same width whether or not an icon is
        // showing.
        containerPanel.setPreferredSize(new Dimension(22, 10));
        add(containerPanel, BorderLayout.CENTER);
        label = new JLabel();
        label.setHorizontalAlignment(JLabel.CENTER);
        containerPanel.add(label, BorderLayout.CENTER);
    }

    public void setCleanupIcon(Icon icon) {
        cleanupIcon = icon;
    }

    public void setNoCleanupIcon(Icon icon) {
        noCleanupIcon = icon;
    }

    /**
     * This overrides the deprecated Component.enable(boolean), so any inherited caller of that
     * method also ends up here and swaps the icon instead of changing the enabled state.
     */
    public void enable(boolean cleanupUsed) {
        if (cleanupUsed) {
            label.setIcon(cleanupIcon);
            label.setToolTipText("Cleanup was used");
        } else {
            label.setIcon(noCleanupIcon);
            label.setToolTipText("No cleanup was used");
        }
    }

    /**
     * Overrides the inherited deprecated disable(); it leaves an empty label with an empty
     * tooltip.
     */
    public void disable() {
        label.setIcon(null);
        label.setToolTipText("");
    }
}
