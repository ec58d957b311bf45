/*
 * Shows a ViewPanel in a scroll pane and keeps an optional caption above it. create must be called
 * to pass creation on to the view panel. setCaption builds the caption panel and label on first
 * use, reuses them when the text changes, removes them when the caption is set to null, and fires
 * a "caption" property change.
 */
package com.dallator.xml.tools.marthainspector.gui;

import com.dallator.util.beans.JavaBean;
import com.dallator.xml.tools.marthainspector.Application;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;

/**
 * An Edit panel shows a ViewPanel in a scroll pane, with an optional
 * caption above it.
 */

public class EditPanel extends JPanel implements JavaBean
    {

    private Application application = null;

    private JPanel contentPanel = null;

    /**
     * The page is shown in the scroll pane of the contentPanel.
     */

    private ViewPanel viewPanel = null;


    /**
     * The caption is a text above the contentPanel's content.
     */

    private String caption = null;

    private JScrollPane scrollPane = null;

    private JPanel captionPanel = null;

    JLabel captionLabel = null;

    public EditPanel(final Application application, final boolean isParameterPage)
        {
        this.application = application;

        setLayout(new BorderLayout());

        contentPanel = new JPanel();
        contentPanel.setLayout(new BorderLayout());
        // A zero minimum size lets enclosing layouts shrink this panel below its children's
        // preferred sizes.
        contentPanel.setMinimumSize(new Dimension(0, 0));
        add(contentPanel, BorderLayout.CENTER);

        viewPanel = new ViewPanel(this.application, isParameterPage);

        scrollPane = new JScrollPane(viewPanel);
        // The vertical bar is always shown, so the viewport width stays the same whether or not
        // the page overflows.
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        contentPanel.add(scrollPane, BorderLayout.CENTER);
        }

    public void create()
        {
        viewPanel.create();
        }

    public ViewPanel getViewPanel()
        {
        return viewPanel;
        }

    public void setCaption(final String text)
        {
        // This compares references, so an equal but distinct string still relays out the panel.
        if (text != caption)
            {
            String oldText = caption;
            caption = text;
            if ((oldText != null) && (text == null))
                {
                contentPanel.remove(captionPanel);
                captionPanel.removeAll();
                captionPanel = null;
                captionLabel = null;
                }

            // Reached only when going from no caption to a caption, because equal references,
            // including two nulls, were excluded above.
            if (oldText == null)
                {
                captionPanel = new JPanel();
                captionPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
                captionPanel.setBorder(new EmptyBorder(2, 2, 3, 2));
                contentPanel.add(captionPanel, BorderLayout.NORTH);

                captionLabel = new JLabel();
                captionLabel.setMinimumSize(new Dimension(0, 0));
                captionPanel.add(captionLabel);
                }

            if (text != null)
                {
                captionLabel.setText(text);
                }

            // Components may have been added or removed, so the layout is redone and repainted.
            contentPanel.revalidate();
            contentPanel.repaint();
            firePropertyChange("caption", oldText, text);
            }
        }

    public String getCaption()
        {
        return caption;
        }
    }
