package com.dallator.pdfreactor.gui;

import com.dallator.pdfreactor.gui.support.Placeholder;
import com.dallator.pdfreactor.license.LicensedPDFreactor;
import com.dallator.util.StreamUtils;
import com.dallator.util.awt.AwtUtils;
import com.dallator.util.urlhandler.UrlUtil;
import com.dallator.xml.tools.marthainspector.Application;
import com.dallator.xml.tools.marthainspector.ApplicationModule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

/**
 * <code>AboutDialog</code>
 * 
 * 
 */
public class AboutDialog extends JDialog
{
    /**
     * Shared by both text areas, so their 52-column settings translate into the same width.
     */
    private final static Font monospacedFont = new Font("Monospaced", Font.PLAIN, 12);

    /**
     * Resource URLs are resolved once, when the class loads.
     */
    private final static URL logoUrl = UrlUtil.findResource(Placeholder.class, "pdfreactor.png");

    /**
     * If this lookup yields null, readNotice fails on openStream and the notice area is left
     * empty.
     */
    private final static URL noticeUrl = UrlUtil.findResource((Class<?>) null,"NOTICE.txt");

    /**
     * Creates an instance of <code>AboutDialog</code>.
     * @param owner The owning <code>Frame</code>.
     * @param application The <code>Application</code> in which this dialog is shown.
     */
    public AboutDialog(JFrame owner, Application application)
    {
        // Passing true makes the dialog modal, so setVisible blocks the caller until the dialog is
        // disposed.
        super(owner, true);
        // Closing through the window frame disposes the dialog, the same as pressing OK.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        ApplicationModule module = application.getApplicationModule();
        String appName = module.getApplicationName();
        setTitle("About " + appName);
        setResizable(false);

        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.setBorder(new EmptyBorder(6, 6, 6, 6));
        mainPanel.setBackground(Color.WHITE);
        mainPanel.setOpaque(true);
        getContentPane().add(mainPanel);

        // Create logo panel
        PlainPanel panel1 = new PlainPanel();
        panel1.setBorder(new EmptyBorder(0, 0, 0, 0));
        panel1.setLayout(new BorderLayout());
        mainPanel.add(panel1);
        // The logo sits at the left edge and the version at the bottom right of the same row,
        // through the nested BorderLayouts.
        JLabel logoLabel = new JLabel(new ImageIcon(logoUrl));
        logoLabel.setOpaque(false);
        panel1.add(logoLabel, BorderLayout.WEST);
        PlainPanel panel2 = new PlainPanel();
        panel2.setLayout(new BorderLayout());
        panel1.add(panel2, BorderLayout.EAST);
        JLabel versionLabel = new JLabel(module.getApplicationVersion());
        versionLabel.setOpaque(false);
        versionLabel.setForeground(Color.GRAY);
        panel2.add(versionLabel, BorderLayout.SOUTH);
        // Create empty spacer panel
        mainPanel.add(new SpacerPanel(0, 0, 6, 0));
        // Create text area panel
        JTextArea topTextArea = new JTextArea(getPdfSummary());
        topTextArea.setEditable(false);
        topTextArea.setLineWrap(false);
        topTextArea.setBackground(Color.WHITE);
        topTextArea.setForeground(Color.BLACK);
        // Rows and columns set the preferred size that pack uses; they do not limit the text.
        topTextArea.setRows(6);
        topTextArea.setColumns(52);
        topTextArea.setFont(monospacedFont);
        JScrollPane scrollPane = new JScrollPane(topTextArea);
        // Always showing the scroll bar keeps the preferred width the same whether or not the text
        // overflows.
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        scrollPane.setOpaque(false);
        mainPanel.add(scrollPane);
        // Create empty spacer panel
        mainPanel.add(new SpacerPanel(0, 0, 6, 0));
        // Create license text area panel
        PlainPanel panel0 = new PlainPanel();
        panel0.setLayout(new BorderLayout());
        panel0.setBorder(new EmptyBorder(0, 0, 0, 0));
        panel0.setOpaque(false);
        mainPanel.add(panel0);
        panel1 = new PlainPanel();
        panel1.setBorder(new EmptyBorder(0, 0, 0, 0));
        // Two equal rows, one for each license sentence.
        panel1.setLayout(new GridLayout(2, 1, 0, 0));
        panel1.setOpaque(false);
        panel0.add(panel1, BorderLayout.CENTER);
        panel1.add(new TextLinePanel("By using this software you agree to the terms and conditions of the"));
        panel1.add(new TextLinePanel("DallaTor PDFreactor(R) Software License Agreement."));
        // Create empty spacer panel
        mainPanel.add(new SpacerPanel(0, 0, 6, 0));
        // Reuses the variable for the notice; unlike the first area, this one wraps lines, so the
        // notice only scrolls vertically within its 52 columns.
        topTextArea = new JTextArea(readNotice());
        topTextArea.setEditable(false);
        topTextArea.setLineWrap(true);
        topTextArea.setBackground(Color.WHITE);
        topTextArea.setForeground(Color.BLACK);
        topTextArea.setRows(7);
        topTextArea.setColumns(52);
        topTextArea.setFont(monospacedFont);
        scrollPane = new JScrollPane(topTextArea);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        scrollPane.setOpaque(false);
        // The main panel's vertical BoxLayout places this below the previous rows in add order,
        // like the others.
        mainPanel.add(scrollPane, java.awt.BorderLayout.NORTH);
        // Create empty spacer panel
        mainPanel.add(new SpacerPanel(0, 0, 6, 0));
        // Create trademark panel
        final PlainPanel versionPanel = new PlainPanel();
        versionPanel.setOpaque(false);
        versionPanel.setLayout(new GridLayout(3, 1, 0, 0));
        versionPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
        mainPanel.add(versionPanel);

        // Create the trademark and copyright rows
        versionPanel.add(new TextLinePanel("PDFreactor(R) is a registered trademark of DallaTor GmbH."));
        versionPanel.add(new TextLinePanel("Copyright (C) DallaTor GmbH."));
        versionPanel.add(new TextLinePanel("All rights reserved."));

        // Create empty spacer panel
        mainPanel.add(new SpacerPanel(0, 0, 6, 0));
        // Create button panel
        PlainPanel buttonPanel = new PlainPanel();
        buttonPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
        // Centers the OK button with no gaps around it.
        buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
        mainPanel.add(buttonPanel);
        JButton okButton = new JButton("OK");
        okButton.addActionListener(new OkButtonListener());
        buttonPanel.add(okButton);

        // Must come last: pack sizes the dialog from the preferred sizes of every row added above.
        AwtUtils.packAndCenter(this);
    }

    /**
     * Creates a licensed PDF product instance only to read its product name, which fills the first
     * text area.
     */
    private String getPdfSummary() {
        LicensedPDFreactor reactor = new LicensedPDFreactor(
            LicensedPDFreactor.Product.PDF
        );
        return reactor.getProductName();
    }

    /**
     * Returns the notice text as StreamUtils reads it, or the empty string after printing the
     * stack trace of any failure, including a null noticeUrl.
     */
    private String readNotice() {
        try {
            Reader reader = new InputStreamReader(noticeUrl.openStream());
            return StreamUtils.readAllLines(reader);
        }
        catch (Exception x) {
            x.printStackTrace();
        }
        return "";
    }

    /**
     * A JPanel made transparent, so the dialog's white background shows through.
     */
    private class PlainPanel extends JPanel
    {
        public PlainPanel()
        {
            super();
            setOpaque(false);
        }
    }

    /**
     * An empty, transparent panel sized by its border: (0, 0, 6, 0) gives a 6-pixel gap below the
     * previous row.
     */
    private class SpacerPanel extends JPanel
    {
        public SpacerPanel(int top, int left, int bottom, int right)
        {
            setOpaque(false);
            setLayout(new BorderLayout());
            setBorder(new EmptyBorder(top, left, bottom, right));
        }
    }

    private class OkButtonListener implements ActionListener
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Releases the dialog; because it is modal, this also returns control to the code that
            // showed it.
            dispose();
        }
    }

    /**
     * One black label, left-aligned, with a 1-pixel vertical gap from FlowLayout.
     */
    private class TextLinePanel extends JPanel
    {
        public TextLinePanel(String text)
        {
            setLayout(new FlowLayout(FlowLayout.LEFT, 0, 1));
            setOpaque(false);
            JLabel label = new JLabel(text);
            label.setOpaque(false);
            label.setForeground(Color.BLACK);
            add(label);
        }
    }
}
