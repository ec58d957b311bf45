/*
 * Shows a modal, non-resizable dialog listing Java, OS and host details, and copies a fuller
 * plain-text report to the system clipboard. The constructor first calls loadEnvironment to fill
 * the separator, host and license fields. It then lays out twelve labelled rows from those fields
 * and builds infoText once, so the rows and the report share the same values. The report adds a
 * build version, license details and the editor configuration as indented JSON. The dialog is its
 * own listener: OK hides it, Escape or closing the window disposes it, and the other button puts
 * infoText on the clipboard.
 */
package com.dallator.eong.dialog;

import com.b.d.r;
import com.dallator.eong.Editor;
import com.dallator.eong.license.LicenseKey;
import com.dallator.util.BuildVersion;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.json.JSONException;
import org.json.JSONObject;

public class SysInfoDialog extends JDialog implements ActionListener, ClipboardOwner, KeyListener {

	private static final long SERIAL_VERSION_UID = 1l;
	
	
	/**
	 * Set in the constructor and needed by loadEnvironment, buildInfoText and actionPerformed, so
	 * it must not be null.
	 */
	Editor editor;
	String infoText = "";
	String lineSeparator, documentBase, codeBase;
	/**
	 * These default to empty text so that buildInfoText leaves out the serial and type lines when
	 * no license file is configured.
	 */
	String licensee = "", serialNumber = "", licenseType = "";
	
	/**
	 * Shared by every ILabel row: bold for the title and plain for the value.
	 */
	private static final Font plainFont = new Font("Arial", Font.PLAIN, 12);
	private static final Font boldFont = new Font("Arial", Font.BOLD, 12);
	
	public SysInfoDialog(Container parent, Editor editor) {
		
		// The owner frame comes from the editor, and true makes the dialog modal.
		super(editor.getMainPanel().getFrame(editor.getApplet()), true);
		
		this.editor = editor;
		// This must run before the rows below are built, because they read lineSeparator,
		// documentBase and codeBase.
		loadEnvironment();
		
		setTitle("System Information");
		setResizable(false);

		// this box has all our sections in it
		JPanel contentBox = new JPanel();
		contentBox.setLayout(new BoxLayout(contentBox, BoxLayout.Y_AXIS));
		contentBox.setBorder(new EmptyBorder(6, 6, 6, 6));
		contentBox.setOpaque(true);
		getContentPane().add(contentBox);

		JPanel box;
		JPanel subbox;
		
		///////////////////////
		// ENVIRONMENT BLOCK //
		///////////////////////

		box = new JPanel();
		box.setLayout(new GridLayout(12, 1, 0, 0));
		box.setBorder(new EmptyBorder(0, 0, 0, 20));
		box.setLayout(new BorderLayout());
		contentBox.add(box);

		subbox = new JPanel();
		subbox.setOpaque(false);
		// Twelve rows match the twelve ILabels added below. A GridLayout with a fixed row count
		// places further components in new columns.
		subbox.setLayout(new GridLayout(12, 1, 0, 0));
		subbox.setBorder(new EmptyBorder(0, 0, 0, 0));
		// In the WEST slot the grid keeps its preferred width instead of stretching across the
		// box.
		box.add(subbox, BorderLayout.WEST);

		subbox.add(new ILabel("Java Version", getSystemProperty("java.version")));
		subbox.add(new ILabel("Java Vendor", getSystemProperty("java.vendor")));
	    	subbox.add(new ILabel("Java Version URL", getSystemProperty("java.vendor.url")));
	    	subbox.add(new ILabel("Java Class Version", getSystemProperty("java.class.version")));
	    	subbox.add(new ILabel("OS Name", getSystemProperty("os.name")));
	    	subbox.add(new ILabel("OS Version", getSystemProperty("os.version")));
	    	subbox.add(new ILabel("OS Arch", getSystemProperty("os.arch")));
	    	subbox.add(new ILabel("File Separator", getSystemProperty("file.separator")));
	    	subbox.add(new ILabel("Path Separator", getSystemProperty("path.separator")));
		// This shows the hex form produced by loadEnvironment, not the raw characters.
		subbox.add(new ILabel("Line Separator", lineSeparator));
		subbox.add(new ILabel("Document Base", documentBase));
		subbox.add(new ILabel("Code Base", codeBase));
		
		// Adds only a 6-pixel gap below the grid; Separator has no visible content.
		contentBox.add(new Separator(0, 0, 6, 0));

		// infoText must be initialized before buildInfoText() is called
		buildInfoText();
		
		///////////////////////////////////
		// OK / COPY TO CLIPBOARD BUTTON //
		///////////////////////////////////

		JPanel buttonPanel =  new JPanel(new FlowLayout(0x01));
    	buttonPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
		// 0x01 is the FlowLayout CENTER alignment, with a 10-pixel gap between the buttons.
		buttonPanel.setLayout(new FlowLayout(0x01, 10, 0));
		contentBox.add(buttonPanel);

		// The localized label is also the action command that actionPerformed compares against to
		// recognise OK.
		JButton okButton = new JButton(editor.getLocaleCodeFromString("L_OK_BUTTON"));
		// Key listeners sit on the buttons, so Escape only works while one of them has focus.
		okButton.addKeyListener(this);
		okButton.addActionListener(this);

		buttonPanel.add(okButton);
		


		JButton copyButton = new JButton(editor.getLocaleCodeFromString("L_COPY_TO_CLIPBOARD_BUTTON"));
		copyButton.addKeyListener(this);
		copyButton.addActionListener(this);

		buttonPanel.add(copyButton);
		
		///////////
		// FINAL //
		///////////

		pack();
		setLocationRelativeTo(parent);

	    	// Closing the window disposes the dialog, whereas OK only hides it.
	    	addWindowListener(new WindowAdapter() {
		    public void windowClosing(WindowEvent e) {
			dispose();
		    }
		});
	    }

	private void buildInfoText() {

		// Each entry is "Label : value" followed by a newline. Extra newlines after the version
		// and the code base make blank lines between sections.
		infoText = infoText.concat("EONG Version : ").concat(new BuildVersion().toString().concat("\n\n"));
		
		infoText = infoText.concat("Java Version : ").concat(getSystemProperty("java.version").concat("\n"));
		infoText = infoText.concat("Java Vendor : ").concat(getSystemProperty("java.vendor").concat("\n"));
    		infoText = infoText.concat("Java Vendor Url : ").concat(getSystemProperty("java.vendor.url").concat("\n"));
    		infoText = infoText.concat("Java Class Version : ").concat(getSystemProperty("java.class.version").concat("\n"));
    		infoText = infoText.concat("OS Name : ").concat(getSystemProperty("os.name").concat("\n"));
    		infoText = infoText.concat("OS Version : ").concat(getSystemProperty("os.version").concat("\n"));
    		infoText = infoText.concat("OS Architecture : ").concat(getSystemProperty("os.arch").concat("\n"));
    		infoText = infoText.concat("File Separator : ").concat(getSystemProperty("file.separator").concat("\n"));
    		infoText = infoText.concat("Path Separator : ").concat(getSystemProperty("path.separator").concat("\n"));
		infoText = infoText.concat("Line Separator : ").concat(lineSeparator.concat("\n"));
		infoText = infoText.concat("Document Base : ").concat(documentBase.concat("\n"));
		infoText = infoText.concat("Code Base : ").concat(codeBase.concat("\n\n"));
		// licensee may contain newlines (see loadEnvironment), so this entry can take several
		// lines.
		infoText = infoText.concat("Licensed for : ").concat(licensee.concat("\n"));
		if(!serialNumber.equals(""))
			infoText = infoText.concat("Serial Number : ").concat(serialNumber.concat("\n"));
		if(!licenseType.equals(""))
			infoText = infoText.concat("Type of License : ").concat(licenseType.concat("\n"));
		infoText = infoText.concat("\nWintertree Spelling Checker Version : ").concat(r.e()).concat("\n");
		// The configuration sections are appended as JSON with 2-space indentation.
		infoText = infoText.concat("================= Param Applet used : =================\n")
		.concat(formatJsonObject(editor.getEditorConfiguration().getSections()));
		
	}
	
	private String formatJson(String s) {
		if(s.startsWith("("))
			s = s.substring(1, s.length() - 1);
		
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(s);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return formatJsonObject(jsonObject);
		
	}
	
	/**
	 * Returns an empty string when the JSON cannot be serialized, so the report is still built.
	 */
	private String formatJsonObject(JSONObject jsonObject) {
		String rv = "";
		try {
			rv = jsonObject.toString(2);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return rv;
	}

	private void loadEnvironment() {

		// The separator is shown as hex codes joined with no delimiter. For example, "\r\n"
		// becomes "0xd0xa" and "\n" becomes "0xa".
		lineSeparator = getSystemProperty("line.separator");
		String s = "";
		// The literal "null" is what getSystemProperty returns when access is denied; it is left
		// unconverted.
		if (!lineSeparator.equals("null")) {
			for (int i = 0; i < lineSeparator.length(); i++)
				s += "0x" + Integer.toHexString(lineSeparator.charAt(i));
			lineSeparator = s;
		}
		
		if(null == editor.getEditorConfiguration().getLicenseFile()) {
			licensee = "No license key was set.";
		}

		else {
			// The key is read from the configured license file, and the editor is passed along
			// with it.
			LicenseKey licenseKey = new LicenseKey(editor.getEditorConfiguration().getLicenseFile(), editor);
			// The licensee spans four lines in the copied text: name, street, city and country.
			licensee = licenseKey.getLicensee() + "\n" + licenseKey.getStreet() + "\n" + licenseKey.getCity() + "\n" + licenseKey.getCountry();
			serialNumber = String.valueOf(licenseKey.getSerialNo());
			licenseType = licenseKey.getLicenseType();
		}
		
		// Only the host part of each base is kept for display and for the report.
		documentBase = editor.getDocumentBase().getHost();
		codeBase = editor.getCodeBase().getHost();		
	}

    /**
     * One row made of a bold title in a fixed 125 by 15 box, a colon, and a plain value, so the
     * values line up across the grid rows.
     */
    private class ILabel extends JPanel {

	public ILabel(String title, String text) {
	    setLayout(new FlowLayout(FlowLayout.LEFT, 0, 1));
	    setOpaque(false);

	    Dimension d = new Dimension();
	    d.setSize(125, 15);

	    JLabel label = new JLabel(title);
	    label.setFont(boldFont);
	    label.setPreferredSize(d);
	    add(label);

	    add(new JLabel(": "));

	    JLabel value = new JLabel(text);
	    value.setFont(plainFont);
	    add(value);
	}
    }

    private class InfoPanel extends JPanel {
	public InfoPanel() {
	    Properties props = System.getProperties();
	    Enumeration e = props.keys();
	    TreeSet ts = new TreeSet();
	    while (e.hasMoreElements()) {
		ts.add(e.nextElement());
	    }
	    setLayout(new GridLayout(ts.size(), 1));
	    setBorder(new EmptyBorder(1, 2, 1, 2));
	    Iterator i = ts.iterator();
	    while (i.hasNext()) {
		String key = (String) i.next();
		String value = (String) props.get(key);
		if (key.equals("line.separator"))
		    addInfo(key + ":", "\"" + getHex(value) + "\"");
		else
		    addInfo(key + ":", "\"" + value + "\"");
	    }
	    setBackground(Color.white);
	    setOpaque(true);
	}

	public void addInfo(String key, String value) {
	    JPanel panel = new JPanel();
	    panel.setOpaque(false);
	    panel.setLayout(new BorderLayout());
	    JLabel subtitle = new JLabel(key);
	    subtitle.setBackground(Color.white);
	    subtitle.setForeground(Color.black);
	    subtitle.setOpaque(true);
	    JLabel info = new JLabel(value);
	    info.setBorder(new EmptyBorder(0, 0, 6, 0));
	    info.setBackground(Color.white);
	    info.setForeground(Color.black);
	    info.setOpaque(true);
	    panel.add(subtitle, BorderLayout.NORTH);
	    panel.add(info, BorderLayout.SOUTH);
	    this.add(panel);
	}
	
	public String getHex(String s) {
	    String hex = "";
	    char[] chars = s.toCharArray();
	    int length = chars.length;
	    for (int i = 0; i < length; i++) {
		hex += "0x" + Integer.toHexString(chars[i]);
		if (i != length - 1)
		    hex += " + ";
	    }
	    return hex;
	}
    }

    /**
     * An empty, transparent panel whose size comes only from its border insets; it works as a
     * spacer.
     */
    private class Separator extends JPanel {
	public Separator(int top, int left, int bottom, int right) {
	    setOpaque(false);
	    setLayout(new BorderLayout());
	    setBorder(new EmptyBorder(top, left, bottom, right));
	}
    }

    /**
     * Returns the text "null" in place of throwing when a security manager denies access, so
     * callers can still concatenate the result.
     */
    protected String getSystemProperty(String value) {
	try {
	    return System.getProperty(value);
	} catch (SecurityException e) {
	    return "null";
	}
    }

    // KeyListener
    public void keyPressed(KeyEvent e) {
	// Escape disposes the dialog outright, unlike OK, which only hides it.
	if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
	    dispose();
    }

    public void keyReleased(KeyEvent e) {
      }

    public void keyTyped(KeyEvent e) {
      }

	/**
	 * Nothing needs to happen when the clipboard is taken over; the dialog registers as owner only
	 * because setContents requires one.
	 */
	public void lostOwnership(Clipboard clipboard, Transferable contents) {
      }

    public void actionPerformed(ActionEvent e) {
	// Any command other than the localized OK label is treated as the copy button.
	if (e.getActionCommand().equals(editor.getLocaleCodeFromString("L_OK_BUTTON")))
	    setVisible(false);
	else {
	    Clipboard clipboard = null;
			try {
		    		clipboard = Toolkit.getDefaultToolkit().getSystemClipboard(); 
		            // Copies infoText as it was built during construction. A failure is only
		            // printed, and the dialog stays open.
		            clipboard.setContents(new StringSelection(infoText), this);            
			}
			catch(SecurityException se) {
				se.printStackTrace();
		     }
			catch(Exception ex) {
				ex.printStackTrace();
		     }
		}
	
    }
}
