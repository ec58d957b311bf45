/*
 * Modal dialog that reports a Throwable with a bold title, a scrollable detail text and a close
 * button. At construction it parses an XML resource into a map from exception class name to a
 * title and description, then uses that map to choose the title and the description section of the
 * details. A clickable label beside the button opens a mailto link. Any failure while reading
 * definitions or building text is printed and the dialog falls back to fixed texts.
 */
package com.dallator.util.swing;

import com.dallator.apache.xerces.jaxp.DocumentBuilderFactoryImpl;
import com.dallator.util.GeneralUtils;
import com.dallator.util.awt.AwtUtils;
import com.dallator.util.dom.DomUtil;
import com.dallator.util.urlhandler.UrlUtil;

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
     * Fallback title, used when no definition with a non-empty title matches; the constructor
     * replaces it with a non-null, non-empty argument.
     */
    private String defaultMessage = "Generic error.";
    /**
     * Filled per instance from the definitions resource; keys are the text of each entry's name
     * child, and lookups use the runtime class name of the error.
     */
    private HashMap entries = new HashMap();

    /**
     * Resolved once when the class loads; loadDefinitions skips a null URL, which leaves entries
     * empty and every lookup on its fallback.
     */
    private static final URL DEFINITIONS_URL = UrlUtil.findResource(ExceptionDialog.class, "exceptionDialog.xml");

    public ExceptionDialog(Frame owner, Throwable error, String defaultMessage) {
        super(owner, true);

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setTitle("Error");

        if (defaultMessage != null && !defaultMessage.equals("")) {
            this.defaultMessage = defaultMessage;
        }

        // Must run before the title label and detail text are built, since both read entries.
        loadDefinitions(DEFINITIONS_URL);

        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.setBorder(new EmptyBorder(0, 0, 0, 0));
        getContentPane().add(panel);

        JPanel contentPanel = new JPanel();
        contentPanel.setLayout(new BorderLayout());
        contentPanel.setBorder(new EmptyBorder(4, 0, 0, 0));
        panel.add(contentPanel, BorderLayout.NORTH);

        JLabel title = new JLabel();
        title.setText(getErrorTitle(error));
        title.setFont(title.getFont().deriveFont(Font.BOLD, 16f));
        title.setBorder(new EmptyBorder(1, 4, 4, 4));
        contentPanel.add(title, BorderLayout.NORTH);

        JPanel textPanel = new JPanel();
        textPanel.setLayout(new BorderLayout());
        textPanel.setBorder(new EmptyBorder(4, 4, 4, 4));
        panel.add(textPanel, BorderLayout.CENTER);

        JTextArea textArea = new JTextArea();
        textArea.setText(buildDetailText(error));
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setEditable(false);
        // Moving the caret to 0 keeps the scroll pane showing the start of the text, the exception
        // name, rather than the end of the stack trace.
        textArea.setCaretPosition(0);

        JScrollPane textScroller = new JScrollPane(textArea);
        textPanel.add(textScroller, BorderLayout.CENTER);

        JPanel controlPanel = new JPanel();
        controlPanel.setLayout(new BorderLayout());
        controlPanel.setBorder(new EmptyBorder(0, 4, 4, 4));
        panel.add(controlPanel, BorderLayout.SOUTH);

        JPanel buttonsPanel = new JPanel();
        buttonsPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
        controlPanel.add(buttonsPanel, BorderLayout.EAST);

        JButton closeButton = new JButton("Close");
        closeButton.addActionListener(new CloseListener());
        buttonsPanel.add(closeButton);

        // Makes Enter close the dialog.
        getRootPane().setDefaultButton(closeButton);

        JPanel urlPanel = new JPanel();
        urlPanel.setLayout(new BorderLayout());
        controlPanel.add(urlPanel, BorderLayout.WEST);

        urlPanel.add(new JLabel("Get help at: "), BorderLayout.WEST);
        urlPanel.add(new MailtoLinkLabel("support@vendor.example"), BorderLayout.CENTER);

        AwtUtils.centerWindow(this, 500, 220);
    }

    /**
     * Matches only the exact runtime class: a FileNotFoundException finds only an entry named for
     * that class, never one for IOException. A null error, no entry, or a null or empty title all
     * yield defaultMessage.
     */
    private String getErrorTitle(Throwable error) {
        try {
            if (error != null) {
                ExceptionInfo info = (ExceptionInfo) entries.get(error.getClass().getName());
                if (info != null && info.title != null && !info.title.equals("")) {
                    return info.title;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultMessage;
    }

    /**
     * Same exact-class lookup as the title; a null error, a missing entry or an empty description
     * yields the fixed fallback sentence.
     */
    private String getErrorDescription(Throwable error) {
        try {
            if (error != null) {
                ExceptionInfo info = (ExceptionInfo) entries.get(error.getClass().getName());
                if (info != null && info.description != null && !info.description.equals("")) {
                    return info.description;
                }
            } else {
                return "No description available (internal application error).";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "No description available (internal application error).";
    }

    /**
     * Builds four sections separated by blank lines: class name, message, description and stack
     * trace. A null message is appended as the text "null", and stack frames are joined by
     * newlines with none after the last. A null error gives an empty string.
     */
    private String buildDetailText(Throwable error) {
        StringBuffer strBuf = new StringBuffer();
        try {
            if (error != null) {
                strBuf.append("Exception name:\n");
                strBuf.append(error.getClass().getName());

                strBuf.append("\n\nException message:\n");
                strBuf.append(error.getMessage());

                strBuf.append("\n\nException description:\n");
                strBuf.append(getErrorDescription(error));

                strBuf.append("\n\nException stacktrace:\n");
                StackTraceElement[] stacktrace = error.getStackTrace();
                for (int i = 0; i < stacktrace.length; i++) {
                    strBuf.append(stacktrace[i].toString());
                    if (i != (stacktrace.length - 1)) {
                        strBuf.append("\n");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strBuf.toString();
    }

    private String getSupportMailto() {
        return "mailto:support@vendor.example";
    }

    private class MailtoLinkLabel extends JLabel {
        private HashMap fontAttributes = new HashMap();

        public MailtoLinkLabel(String text) {
            super(text);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addMouseListener(new LinkMouseListener());
            // Attribute map for the hover state; deriveFont applies it to add an underline.
            fontAttributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
        }

        private class LinkMouseListener extends MouseAdapter {
            @Override
            public void mouseEntered(MouseEvent e) {
                // Both handlers start from a fresh JLabel's default font rather than this label's
                // current font, so hovering only toggles the underline on and off.
                MailtoLinkLabel.this.setFont(new JLabel().getFont().deriveFont(fontAttributes));
            }

            @Override
            public void mouseExited(MouseEvent e) {
                MailtoLinkLabel.this.setFont(new JLabel().getFont());
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                GeneralUtils.openPath(getSupportMailto());
            }
        }

    }

    /**
     * Only element children of the root become definitions; text and comment nodes between them
     * are skipped. Any parse exception is printed and leaves entries with whatever was stored
     * before it.
     */
    private void loadDefinitions(URL url) {
        try {
            if (url != null) {
                DocumentBuilderFactoryImpl domFactory = new DocumentBuilderFactoryImpl();
                DocumentBuilder domBuilder = domFactory.newDocumentBuilder();
                Document doc = domBuilder.parse(url.toString());

                Element root = doc.getDocumentElement();
                NodeList entryList = root.getChildNodes();
                int entryListLen = entryList.getLength();
                for (int i = 0; i < entryListLen; i++) {
                    if (entryList.item(i) instanceof Element) {
                        parseDefinition(((Element) entryList.item(i)));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Child nodes are matched case-insensitively as name, title or description; a repeated child
     * overwrites the earlier one. A later entry with the same name replaces an earlier one in the
     * map, and an entry without a name child is stored under the name field's default.
     */
    private void parseDefinition(Element entry) {
        try {
            if (entry != null) {
                NodeList entryInfos = entry.getChildNodes();
                int fieldsLen = entryInfos.getLength();
                String key = "";
                ExceptionInfo info = new ExceptionInfo();
                for (int i = 0; i < fieldsLen; i++) {
                    Node node = entryInfos.item(i);
                    String nodeName = node.getNodeName();
                    if (nodeName.equalsIgnoreCase("name")) {
                        info.name = DomUtil.getText(node);
                    } else if (nodeName.equalsIgnoreCase("title")) {
                        info.title = DomUtil.getText(node);
                    } else if (nodeName.equalsIgnoreCase("description")) {
                        info.description = DomUtil.getText(node);
                    }
                }
                entries.put(info.name, info);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fields start empty, and the lookups treat empty like absent, so a definition missing a title
     * or description falls back.
     */
    private static class ExceptionInfo {
        public String name = "";
        public String title = "";
        public String description = "";
    }

    private class CloseListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            ExceptionDialog.this.dispose();
        }
    }
}
