/*
 * Shows a modal error dialog describing a Throwable. At construction it first loads title and
 * description texts from an XML resource beside the class into a map keyed by class name. It then
 * lays out a bold title at the top, a scrollable read-only text block in the middle, and a close
 * button plus a clickable help label along the bottom. Lookups use the exact runtime class name of
 * the Throwable, so a subclass without its own entry falls back to the default texts. Failures
 * while loading or building text are printed and swallowed, so the dialog still opens with
 * fallback texts.
 */
package com.dallator.util.swing;

import com.dallator.apache.xerces.jaxp.DocumentBuilderFactoryImpl;
import com.dallator.util.SystemToolkit;
import com.dallator.util.awt.AWTToolkit;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.url.URLToolkit;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.net.URL;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;
import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ExceptionDialog extends JDialog {

    /**
     * Resolved once when the class loads; if it is null, loadEntries does nothing and every lookup
     * falls back.
     */
    private static final URL dialogDefinition = URLToolkit.getResource(ExceptionDialog.class, "exceptionDialog.xml");

    /**
     * Replaced only by a non-null, non-empty constructor argument.
     */
    private String defaultMessage = "Generic error.";
    /**
     * Maps an entry's name text to its ExceptionEntry; a later entry with the same name replaces
     * an earlier one.
     */
    private HashMap entries = new HashMap();

    /**
     * A null Throwable is allowed: the title becomes the default message and the details area
     * stays empty.
     */
    public ExceptionDialog(Frame owner, Throwable e, String defaultMessage) {
        super(owner, true);

        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setTitle("Error");
        if (defaultMessage != null && !defaultMessage.equals(""))
            this.defaultMessage = defaultMessage;

        // Must run before titleFor and buildDetails below, or every lookup misses and only
        // fallbacks are shown.
        loadEntries(dialogDefinition);

        JPanel contentPanel;
        contentPanel = new JPanel();
        contentPanel.setLayout(new BorderLayout());
        contentPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
        getContentPane().add(contentPanel);

        JPanel titlePanel;
        titlePanel = new JPanel();
        titlePanel.setLayout(new BorderLayout());
        titlePanel.setBorder(new EmptyBorder(4, 0, 0, 0));
        contentPanel.add(titlePanel, BorderLayout.NORTH);

        JLabel titleLabel;
        titleLabel = new JLabel();
        titleLabel.setText(titleFor(e));
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, 16));
        titleLabel.setBorder(new EmptyBorder(1, 4, 4, 4));
        titlePanel.add(titleLabel, BorderLayout.NORTH);

        JPanel centerPanel;
        centerPanel = new JPanel();
        centerPanel.setLayout(new BorderLayout());
        centerPanel.setBorder(new EmptyBorder(4, 4, 4, 4));
        contentPanel.add(centerPanel, BorderLayout.CENTER);

        JTextArea ta;
        ta = new JTextArea();
        ta.setText(buildDetails(e));
        ta.setLineWrap(true);
        ta.setWrapStyleWord(true);
        ta.setEditable(false);
        // Moves the caret to the start so the scroll pane opens at the top of the text, not at the
        // end of the stack trace.
        ta.setCaretPosition(0);
        centerPanel.add(new JScrollPane(ta), BorderLayout.CENTER);

        JPanel southPanel;
        southPanel = new JPanel();
        southPanel.setLayout(new BorderLayout());
        southPanel.setBorder(new EmptyBorder(0, 4, 4, 4));
        contentPanel.add(southPanel, BorderLayout.SOUTH);

        JPanel buttonPanel;
        buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
        southPanel.add(buttonPanel, BorderLayout.EAST);

        JButton okButton;
        okButton = new JButton("Close");
        okButton.addActionListener(new OkButtonListener());
        buttonPanel.add(okButton);
        // Lets the Enter key close the dialog.
        getRootPane().setDefaultButton(okButton);

        JPanel supEmailPanel;
        supEmailPanel = new JPanel();
        supEmailPanel.setLayout(new BorderLayout());
        southPanel.add(supEmailPanel, BorderLayout.WEST);

        JLabel getHelpLabel;
        getHelpLabel = new JLabel("Get help at: ");
        supEmailPanel.add(getHelpLabel, BorderLayout.WEST);

        HyperlinkLabel supEmailLabel;
        supEmailLabel = new HyperlinkLabel("support@vendor.example");
        supEmailPanel.add(supEmailLabel, BorderLayout.CENTER);

        AWTToolkit.center(this, 500, 220);
    }

    /**
     * Uses the entry's title only when it is non-null and non-empty; for example, an entry with an
     * empty title element still shows the default message.
     */
    private String titleFor(Throwable e) {
        try {
            if (e != null) {
                ExceptionEntry ee = (ExceptionEntry) entries.get(e.getClass().getName());
                if (ee != null) {
                    if ((ee.title != null) && !ee.title.equals(""))
                        return ee.title;
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return defaultMessage;
    }

    /**
     * A null Throwable, a missing entry and an empty description all give the same fixed text.
     */
    private String descriptionFor(Throwable e) {
        try {
            if (e == null)
                return "No description available (internal application error).";
            ExceptionEntry ee = (ExceptionEntry) entries.get(e.getClass().getName());
            if (ee == null || (ee.description == null) ||
                    ee.description.equals(""))
                return "No description available (internal application error).";
            return ee.description;
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return "No description available (internal application error).";
    }

    /**
     * Joins name, message, description and stack trace, separated by blank lines; a null message
     * is appended as the text "null".
     */
    private String buildDetails(Throwable e) {
        StringBuffer sb;
        sb = new StringBuffer();
        try {
            if (e != null) {
                sb.append("Exception name:\n");
                sb.append(e.getClass().getName());

                sb.append("\n\nException message:\n");
                sb.append(e.getMessage());

                sb.append("\n\nException description:\n");
                sb.append(descriptionFor(e));

                sb.append("\n\nException stacktrace:\n");
                StackTraceElement[] stels = e.getStackTrace();
                // Frames are separated by newlines, with none after the last, so the text ends
                // without a trailing blank line.
                for (int i = 0; i < stels.length; i++) {
                    sb.append(stels[i].toString());
                    if (i != stels.length - 1)
                        sb.append("\n");
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Returns a mailto URI, which the help label passes to SystemToolkit.open when clicked.
     */
    private String supportAddress() {
        return "mailto:support@vendor.example";
    }

    /**
     * Only element children of the root are treated as entries, so whitespace text between them is
     * skipped. A parse failure is printed and leaves the entries that were added before it.
     */
    private void loadEntries(URL url) {
        try {
            if (url != null) {
                DocumentBuilderFactoryImpl dbf = new DocumentBuilderFactoryImpl();
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc = db.parse(url.toString());
                Element docEle = doc.getDocumentElement();
                NodeList nl = docEle.getChildNodes();
                Node tempEntry = null;
                for (int i = 0, s = nl.getLength(); i < s; i++) {
                    if (nl.item(i) instanceof Element)
                        parseEntry((Element) nl.item(i));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Child tags are matched ignoring case, and a repeated tag keeps its last value. An entry
     * without a name child is stored under its empty default name, which no class name matches.
     */
    private void parseEntry(Element entry) {
        try {
            if (entry != null) {
                NodeList nl = entry.getChildNodes();
                int length = nl.getLength();
                String name = "";
                Node child;
                String nodeName;
                ExceptionEntry ee = new ExceptionEntry();
                for (int i = 0; i < length; i++) {
                    child = nl.item(i);
                    nodeName = child.getNodeName();
                    if (nodeName.equalsIgnoreCase("name"))
                        ee.name = DOMToolkit.getTextContent(child);
                    else if (nodeName.equalsIgnoreCase("title"))
                        ee.title = DOMToolkit.getTextContent(child);
                    else if (nodeName.equalsIgnoreCase("description"))
                        ee.description = DOMToolkit.getTextContent(child);
                }
                entries.put(ee.name, ee);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fields start empty rather than null, so a missing child element reads as empty text.
     */
    private static class ExceptionEntry {
        public String name = "";
        public String title = "";
        public String description = "";

        public ExceptionEntry() {
        }
    }

    private class OkButtonListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // Closes the dialog the same way the window close button does.
            dispose();
        }
    }

    /**
     * Underlines the text while the mouse is over it and opens the support address when clicked.
     */
    private class HyperlinkLabel extends JLabel {
        private HashMap fontAttrs;
        public HyperlinkLabel(String text) {
            super(text);
            fontAttrs = new HashMap();
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addMouseListener(new MouseListenerExt());
            fontAttrs.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
        }

        private class MouseListenerExt extends MouseAdapter {
            public void mouseEntered(MouseEvent e) {
                // Starts from a fresh label's default font, so the underline is added to the
                // look-and-feel font and not to whatever font is currently set.
                setFont(new JLabel().getFont().deriveFont(fontAttrs));
            }
            public void mouseExited(MouseEvent e) {
                // Drops the underline by going back to the default font.
                setFont(new JLabel().getFont());
            }
            public void mouseClicked(MouseEvent e) {
                 SystemToolkit.open(supportAddress());
            }
        }
    }
}
