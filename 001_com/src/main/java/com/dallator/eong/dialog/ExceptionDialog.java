/*
 * Shows a modal error dialog for a Throwable: a header line, a read-only text area with the
 * exception's details, a Close button and a clickable support label. Titles and descriptions come
 * from an XML resource, which loadEntries reads into entries keyed by exception class name before
 * the header and details are built, because getTitleFor and getDescriptionFor only read that map.
 * The title argument only replaces the fallback header text; the window title is always "Error".
 * Every helper catches and prints its own exceptions and falls back to default text, so a missing
 * or unreadable resource still yields a dialog.
 */
package com.dallator.eong.dialog;

import com.dallator.apache.xerces.jaxp.DocumentBuilderFactoryImpl;
import com.dallator.eong.Editor;
import com.dallator.eong.resources.DiffStyles;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.url.URLToolkit;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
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

/**
* Custom exception dialog.
*/
public class ExceptionDialog extends JDialog {
	             private URL dialogResource            	= URLToolkit.getResource(DiffStyles.class, "exceptionDialog.xml");
	/**
	 * Header fallback when no entry matches; the constructor replaces it with a non-empty title
	 * argument.
	 */
	private String defaultDescription = "Generic error.";
	/**
	 * Maps the fully qualified class name, taken from each entry's name element, to its
	 * ExceptionInfo.
	 */
	private HashMap entries = new HashMap();
	
	private Editor editor = null;

	public ExceptionDialog(Editor editor, Throwable x, String title)
		{
			super(editor.getMainPanel().getFrame(editor.getApplet()), true);
		    this.editor = editor;
		    
			this.setModal(true);
			this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			
			this.setTitle("Error");
			
			// This must run before getTitleFor reads defaultDescription below.
			if (title != null && !title.equals(""))
				defaultDescription = title;
			
			this.setPreferredSize(new Dimension(500, 300));	          
			this.pack();
			
			//Load information about exceptions
			loadEntries(dialogResource);

			//First panel for holding all GUI elements.
			JPanel all = new JPanel();
			all.setLayout(new java.awt.BorderLayout());
			all.setBorder(new javax.swing.border.EmptyBorder(0,0,0,0));
			getContentPane().add(all);
			
			
			//Header
			JPanel header = new JPanel();
			header.setLayout(new java.awt.BorderLayout());
			header.setBorder(new javax.swing.border.EmptyBorder(4,0,0,0));
			all.add(header, java.awt.BorderLayout.NORTH);
			
			//Message
			JLabel message = new JLabel();
			// Bold 16-point header holding the configured title for the exception's class, or the
			// fallback.
			message.setText(getTitleFor(x));
			message.setFont(message.getFont().deriveFont(Font.BOLD, 16));
			message.setBorder(new javax.swing.border.EmptyBorder(1,4,4,4));
			header.add(message, java.awt.BorderLayout.NORTH);

			
			//Body panel for holding the exception details.
			JPanel body = new JPanel();
			body.setLayout(new java.awt.BorderLayout());
			body.setBorder(new javax.swing.border.EmptyBorder(4,4,4,4));                              
			all.add(body, java.awt.BorderLayout.CENTER);

			//Exception details presented in a TextArea.
			JTextArea text = new JTextArea();
			text.setText(buildDetails(x));
			text.setLineWrap(true);
			text.setWrapStyleWord(true);
			text.setEditable(false);
			// Moves the caret to the start so that the scroll pane opens at the top of the details
			// rather than at the end of the stack trace.
			text.setCaretPosition(0);
			JScrollPane scrollPane = new JScrollPane (text);                                                             
			body.add(scrollPane, java.awt.BorderLayout.CENTER);
			
			
			//Dialog button
			JPanel foot = new JPanel();
			foot.setLayout(new java.awt.BorderLayout());
			foot.setBorder(new javax.swing.border.EmptyBorder(0,4,4,4));
			all.add(foot, java.awt.BorderLayout.SOUTH);                    
			JPanel foot_panel = new JPanel();
		    foot_panel.setLayout(new java.awt.FlowLayout(FlowLayout.CENTER, 0, 0));
			foot.add(foot_panel, java.awt.BorderLayout.EAST);
			//Foot's Buttons
			JButton close_button = new JButton("Close");
			close_button.addActionListener(new ExceptionDialog.CloseListener());
			foot_panel.add(close_button);
            // Pressing Enter activates Close.
            getRootPane().setDefaultButton(close_button);
			
			
			//Foot's support muslink
			JPanel links_panel = new JPanel();
		    links_panel.setLayout(new java.awt.BorderLayout());
			foot.add(links_panel, java.awt.BorderLayout.WEST);                    
			JLabel support_muslink = new JLabel("Get help at: ");
			links_panel.add(support_muslink, java.awt.BorderLayout.WEST);
			//Mailto der Support
			JLabel muslink = new HyperlinkLabel("support@vendor.example");
			links_panel.add(muslink, java.awt.BorderLayout.CENTER);
			
			
            this.pack();
		    
		    this.setLocationRelativeTo(editor.getMainPanel());


	}

	/**
	 * Lookup uses the exact class name, so a subclass without its own entry gets the fallback even
	 * when its superclass is listed.
	 */
	private String getTitleFor(Throwable x)
    {
		try
		{
			if (x == null)
				return defaultDescription;

			ExceptionInfo info = (ExceptionInfo)entries.get(x.getClass().getName());
			if (info == null || info.title == null || info.title.equals(""))
				return defaultDescription;
			
			return info.title;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return defaultDescription;
    }
	
	
	/**
	 * Gives the fixed "no description" text for a null exception, an unlisted class, or an empty
	 * description.
	 */
	private String getDescriptionFor(Throwable x)
	{
		try
		{
			if (x == null)
				return "No description available (internal application error).";

			ExceptionInfo info = (ExceptionInfo)entries.get(x.getClass().getName());
			if (info == null || info.description == null || info.description.equals(""))
				return "No description available (internal application error).";
			
			return info.description;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return "No description available (internal application error).";
	}
	
	
	/**
	 * Builds four labelled sections (name, message, description, stack trace) separated by blank
	 * lines; a null message appears as "null", frames are joined by newlines with none after the
	 * last, and a null exception yields an empty string.
	 */
	private String buildDetails(Throwable x)
	{
		StringBuffer details = new StringBuffer();
		try
		{
			if (x == null)
				return details.toString();
			
			details.append("Exception name:\n");
			details.append(x.getClass().getName());
			details.append("\n\n");
			
			details.append("Exception message:\n");
			details.append(x.getMessage());
			details.append("\n\n");
			
			details.append("Exception description:\n");
			details.append(getDescriptionFor(x));
			details.append("\n\n");
			
			details.append("Exception stacktrace:\n");
			StackTraceElement[] stack = x.getStackTrace();
			for (int i=0; i<stack.length; i++)
			{
				details.append(stack[i].toString());
				if (i != (stack.length-1))
					details.append("\n");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return details.toString();
	}
	
	
	private String getSupportMailto()
    {
	    return ("mailto:" + "support@vendor.example");
    }

	
	/**
	 * A null URL leaves entries empty; a parse failure is printed and leaves whatever was stored
	 * before it.
	 */
	private void loadEntries(URL confURL)
	{
		try
		{
			if (confURL == null)
				return;
			
			DocumentBuilderFactory builderFactory = new DocumentBuilderFactoryImpl();
			// no external entities are resolved while reading the configuration
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder       builder         = builderFactory.newDocumentBuilder();
			Document              document        = builder.parse(confURL.toString());
			Element               builderElement  = document.getDocumentElement();
			NodeList              childList       = builderElement.getChildNodes();

			ExceptionInfo info = null;
							              
			int        child_len = childList.getLength();
			// Only element children of the root become entries; whitespace text and comments
			// between them are skipped.
			for (int i = 0; i < child_len; i++)
			{
				if (childList.item(i) instanceof Element)
				{
					parseEntry((Element)childList.item(i));
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Reads the name, title and description child elements, matching their tags
	 * case-insensitively; if a tag repeats, the last one wins, and a missing tag keeps its
	 * empty-string default.
	 */
	private void parseEntry(Element entry)
	{
		try
		{
			if (entry == null)
				return;
			
			NodeList children = entry.getChildNodes();
			int      children_len = children.getLength();
			String   content = "";
			ExceptionInfo info = new ExceptionInfo();
			
			for (int i = 0; i < children_len; i++)
			{
				Node item = children.item(i);
				String name = item.getNodeName();
				
				if (name.equalsIgnoreCase("name"))
					info.name = DOMToolkit.getTextContent(item);
				
				else
				if (name.equalsIgnoreCase("title"))
					info.title = DOMToolkit.getTextContent(item);
				
				else
				if (name.equalsIgnoreCase("description"))
					info.description = DOMToolkit.getTextContent(item);
			}
			
			// An entry without a name is stored under "", and a later entry with the same name
			// replaces an earlier one.
			entries.put(info.name, info);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	
	private static class ExceptionInfo
	{
		public String name = "";
		public String title = "";
		public String description = "";
	}
	
	
	/**
	 * A label that looks like a link: a hand cursor, underlined only while the pointer is over it,
	 * and a click opens the support mailto address.
	 */
	private class HyperlinkLabel extends JLabel {
		        private HashMap underline = new HashMap();

		        public HyperlinkLabel(String text)
		        {
			           super(text);
			           this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			           this.addMouseListener(new MouseListener());
			           underline.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
		        }

		private class MouseListener extends MouseAdapter {

		                       public void mouseEntered(MouseEvent e)
		                       {
		                              // Both handlers start from a fresh JLabel's default font, so
		                              // hovering never compounds attributes and leaving always
		                              // restores the plain font.
		                              HyperlinkLabel.this.setFont(new JLabel().getFont().deriveFont(underline));
		                       }

		                       public void mouseExited(MouseEvent e)
		                       {
		                              HyperlinkLabel.this.setFont(new JLabel().getFont());
		                       }

		                       public void mouseClicked(MouseEvent e)
		                       {
		                              SystemToolkit.open(ExceptionDialog.this.getSupportMailto());
		                       }

		               }

		        }
               
	private class CloseListener implements ActionListener
        {
		public void actionPerformed(ActionEvent e)
                   {
			ExceptionDialog.this.dispose();
                   }
    
        }

}
