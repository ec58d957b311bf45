/*
 * Shows a modal error dialog for a Throwable: a bold title, a scrollable read-only text with the
 * exception's class, message, description and stack trace, a Close button and a clickable support
 * link. Titles and descriptions come from an XML descriptor found beside the class, parsed in the
 * constructor into a map keyed by exception class name. getTitle and buildDetails read that map,
 * so loading has to run before they are called. Each lookup and parse step catches its own
 * exceptions, prints them and falls back to the default message or a fixed no-description text, so
 * a missing or unreadable descriptor still yields a working dialog.
 */
package com.dallator.util.swing;

import com.dallator.apache.xerces.jaxp.DocumentBuilderFactoryImpl;
import com.dallator.security.SecurityContext;
import com.dallator.util.SystemUtils;
import com.dallator.util.awt.AwtUtils;
import com.dallator.util.dom.NodeUtils;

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
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ExceptionDialog extends JDialog
{
    /**
     * Resolved once when the class loads; when it is null, loadDescriptors does nothing and every
     * exception gets the default texts.
     */
    private static final URL errorDescriptorUrl = SecurityContext.trusted()
            .getResource(ExceptionDialog.class, "exceptionDialog.xml");

    /**
     * Replaced by the constructor's message argument unless that is null or empty.
     */
    private String defaultMessage = "Generic error.";

    /**
     * Maps an exception class name to its ErrorInfo, filled by loadEntry.
     */
    private HashMap errorInfos = new HashMap();

    public ExceptionDialog(Frame parent, Throwable e, String message)
    {
        // true makes the dialog modal, so showing it blocks the caller until it is closed.
        super(parent, true);

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        setTitle("Error");

        if (message != null && !message.equals(""))
            defaultMessage = message;

        // Must run before getTitle and buildDetails below, which read the map it fills.
        loadDescriptors(errorDescriptorUrl);
        
        JPanel main = new JPanel();
        main.setLayout(new BorderLayout());
        main.setBorder(new EmptyBorder(0, 0, 0, 0));
        getContentPane().add(main);

        JPanel mainPane = new JPanel();
        mainPane.setLayout(new BorderLayout());
        mainPane.setBorder(new EmptyBorder(4, 0, 0, 0));
        main.add(mainPane, BorderLayout.NORTH);

        JLabel label = new JLabel();
        label.setText(getTitle(e));
        label.setFont(label.getFont().deriveFont(Font.BOLD, (float) 16));
        label.setBorder(new EmptyBorder(1, 4, 4, 4));
        mainPane.add(label, BorderLayout.NORTH);

        JPanel textPane = new JPanel();
        textPane.setLayout(new BorderLayout());
        textPane.setBorder(new EmptyBorder(4, 4, 4, 4));
        // The details text sits in the centre region so it takes whatever space the title and
        // button rows leave.
        main.add(textPane, BorderLayout.CENTER);

        JTextArea messageArea = new JTextArea();
        messageArea.setText(buildDetails(e));
        messageArea.setLineWrap(true);
        messageArea.setWrapStyleWord(true);
        messageArea.setEditable(false);
        // Caret at 0 keeps the scroll pane showing the start of the text rather than the end.
        messageArea.setCaretPosition(0);
        textPane.add(new JScrollPane(messageArea), BorderLayout.CENTER);

        JPanel buttonPane = new JPanel();
        buttonPane.setLayout(new BorderLayout());
        buttonPane.setBorder(new EmptyBorder(0, 4, 4, 4));
        main.add(buttonPane, BorderLayout.SOUTH);

        JPanel rightButtonPane = new JPanel();
        rightButtonPane.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
        buttonPane.add(rightButtonPane, BorderLayout.EAST);

        JButton okButton = new JButton("Close");
        okButton.addActionListener(new CloseAction());
        rightButtonPane.add(okButton);
        // Registering Close as the default button lets Enter dismiss the dialog.
        getRootPane().setDefaultButton(okButton);

        JPanel leftButtonPane = new JPanel();
        leftButtonPane.setLayout(new BorderLayout());
        buttonPane.add(leftButtonPane, BorderLayout.WEST);

        leftButtonPane.add(new JLabel("Get help at: "), BorderLayout.WEST);

        leftButtonPane.add(new SupportLink("support@helpdesk.example"), BorderLayout.CENTER);

        // Sizes the dialog to 500 by 220 and centres it over its owner through AwtUtils.
        AwtUtils.centerWindowOnOwner(this, 500, 220);
    }

    private String getTitle(Throwable e)
    {
        try
        {
            if (e != null)
            {
                // The lookup uses the exact runtime class name, so a subclass without its own
                // entry falls back to the default message.
                ErrorInfo info = (ErrorInfo) errorInfos.get(e.getClass().getName());

                if (info != null && info.title != null && !info.title.equals(""))
                    return info.title;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return defaultMessage;
    }

    private String getDescription(Throwable e)
    {
        try
        {
            if (e == null)
                return "No description available (internal application error).";

            ErrorInfo info = (ErrorInfo) errorInfos.get(e.getClass().getName());

            if (info != null && info.description != null && !info.description.equals(""))
                return info.description;
            return "No description available (internal application error).";
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return "No description available (internal application error).";
    }

    /**
     * Returns an empty string for a null Throwable; a null message is appended as the text "null",
     * and stack frames are joined with newlines but no trailing one.
     */
    private String buildDetails(Throwable e)
    {
        StringBuffer buffer = new StringBuffer();
        try
        {
            if (e != null)
            {
                buffer.append("Exception name:\n");
                buffer.append(e.getClass().getName());
                buffer.append("\n\nException message:\n");

                buffer.append(e.getMessage());
                buffer.append("\n\nException description:\n");

                buffer.append(getDescription(e));

                buffer.append("\n\nException stacktrace:\n");

                StackTraceElement[] trace = e.getStackTrace();
                for (int i = 0, max = trace.length; i < max; i++)
                {
                    buffer.append(trace[i].toString());
                    if (i != max - 1)
                        buffer.append("\n");
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return buffer.toString();
    }

    /**
     * Returns a mailto URL, opened by the support link's click handler.
     */
    private String getSupportUrl()
    {
        return "mailto:support@helpdesk.example";
    }

    /**
     * ***************************************************************************************************
     * IMPLEMENTATION
     * ***************************************************************************************************
     */

    private void loadDescriptors(URL uri)
    {
        try
        {
            if (uri != null)
            {
                DocumentBuilderFactory factory = new DocumentBuilderFactoryImpl();
                DocumentBuilder builder = factory.newDocumentBuilder();
                // Given a string, the builder parses it as a URI.
                Document document = builder.parse(uri.toString());
                Element root = document.getDocumentElement();
                NodeList entries = root.getChildNodes();

                ErrorInfo fileEntry = null;
                // Only element children of the root are treated as entries; text and comment nodes
                // between them are skipped.
                for (int i = 0, max = entries.getLength(); i < max; i++)
                    if (entries.item(i) instanceof Element)
                        loadEntry((Element) entries.item(i));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reads name, title and description children by case-insensitive tag name; a repeated tag
     * overwrites the earlier one, and an entry whose name matches an earlier entry replaces it in
     * the map.
     */
    private void loadEntry(Element element)
    {
        try
        {
            if (element != null)
            {
                NodeList tags = element.getChildNodes();
                int max = tags.getLength();

                String value = "";
                ErrorInfo entry = new ErrorInfo();

                for (int j = 0; j < max; j++)
                {
                    Node tag = tags.item(j);
                    String tagName = tag.getNodeName();

                    if (tagName.equalsIgnoreCase("name"))
                        entry.name = NodeUtils.getTextContent(tag);
                    else if (tagName.equalsIgnoreCase("title"))
                        entry.title = NodeUtils.getTextContent(tag);
                    else if (tagName.equalsIgnoreCase("description"))
                        entry.description = NodeUtils.getTextContent(tag);
                }

                errorInfos.put(entry.name, entry);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * ***************************************************************************************************
     * SUBCLASSES
     * ***************************************************************************************************
     */

    private static class ErrorInfo
    {
        /**
         * Empty defaults let getTitle and getDescription treat a missing tag the same as an empty
         * one.
         */
        public String name = "";
        public String title = "";
        public String description = "";
    }

    private class CloseAction implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            dispose();
        }
    }

    private class SupportLink extends JLabel
    {
        /**
         * Holds only the underline attribute, applied to a fresh default label font on hover.
         */
        private HashMap fontAttributes = new HashMap();

        public SupportLink(String url)
        {
            super(url);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addMouseListener(new LinkMouseListener());

            fontAttributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
        }

        private class LinkMouseListener extends MouseAdapter
        {
            public void mouseEntered(MouseEvent e)
            {
                // Derives from a new JLabel's font, not this label's own, so any font set
                // elsewhere on the link is replaced on hover and again on exit.
                setFont(new JLabel().getFont().deriveFont(fontAttributes));
            }

            public void mouseExited(MouseEvent e)
            {
                setFont(new JLabel().getFont());
            }

            public void mouseClicked(MouseEvent e)
            {
                // Opens the support address through SystemUtils.openPath.
                SystemUtils.openPath(getSupportUrl());
            }
        }
    }
}
