package com.dallator.eong.dialog;

import com.dallator.eong.Editor;
import com.dallator.eong.resources.DiffStyles;
import com.dallator.eong.license.LicenseKey;
import com.dallator.util.BuildVersion;
import com.dallator.util.ResourceToolkit;
import com.dallator.util.SystemToolkit;
import com.dallator.util.url.URLToolkit;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Properties;
import java.util.TreeSet;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

/**
 * Dialog with project-related information. This dialog does not return anything.
 */
public class InfoDialog extends JDialog implements KeyListener, ActionListener {
	private static final long SERIAL_VERSION_UID = 1L;
	
	/**
	 * Shared by every row: bodyFont for label and link rows, titleFont for the product and version
	 * headings and the property keys.
	 */
	private static final Font bodyFont = new Font("Arial", Font.PLAIN, 12);
	private static final Font titleFont = new Font("Arial", Font.BOLD, 14);
		
	/**
	 * Supplies the owner frame, the configuration, the timer and the localized button texts;
	 * actionPerformed compares against the same localized OK text.
	 */
	Editor editor;
	LicenseKey license;
	/**
	 * Rows added to detailsPanel through the heading labels and addLabel; it sets the number of
	 * GridLayout rows, so each counted label gets its own row.
	 */
	int rowCount = 0;

	/**
	 * addLabel adds straight into this panel, so it must be created before the first addLabel
	 * call.
	 */
	AboutPanel detailsPanel = null;

	/**
	 * Resolved once, relative to the DiffStyles class, and shared by all dialogs.
	 */
	private static final URL logoUrl = URLToolkit.getResource(
			DiffStyles.class, "eonglogo.png");

	/**
	 * Creates a new information dialog.
	 * 
	 * @param me
	 *            the editor
	 * @param showOK
	 *            whether an OK button is shown
	 * @param tiny
	 *            whether the notice text and the system info button are left out
	 */
	public InfoDialog(Editor me, boolean showOK, boolean tiny) {
		// A modal dialog owned by the frame the main panel finds for the applet, so
		// setVisible(true) blocks the caller until the dialog is hidden or disposed.
		super(me.getMainPanel().getFrame(me.getApplet()), true);
		setTitle("About");

		this.editor = me;

		this.setResizable(false);

		Dimension pmd = new Dimension();
		pmd.width = 600;
		pmd.height = 500;

		// The preferred size is fixed at 600x500; the second pack at the end of the constructor
		// sizes the dialog against it once all content is in place.
		setPreferredSize(pmd);
		pack();

		JPanel me_MainPanel = new JPanel();
		me_MainPanel.setLayout(new BoxLayout(me_MainPanel, BoxLayout.Y_AXIS));

		me_MainPanel.setBorder(new EmptyBorder(6, 8, 6, 8));

		me_MainPanel.setBackground(Color.WHITE);
		me_MainPanel.setOpaque(true);
		getContentPane().add(me_MainPanel);

		// Holds the logo on the EAST side and, once all rows have been counted, the details grid
		// on the WEST side.
		AboutPanel me_HeadingPanel = new AboutPanel();

		me_HeadingPanel.setBorder(new EmptyBorder(0, 0, 10, 20));
		me_HeadingPanel.setLayout(new BorderLayout());

		me_MainPanel.add(me_HeadingPanel);

		JLabel logoLabel = new JLabel(new ImageIcon(logoUrl));
		logoLabel.setOpaque(false);
		me_HeadingPanel.add(logoLabel, BorderLayout.EAST);

		detailsPanel = new AboutPanel();
		// The product and version labels count as the first two rows.
		rowCount = 0;
		JLabel productLabel = new JLabel("Example edit-on NG");
		productLabel.setFont(titleFont);
		detailsPanel.add(productLabel);
		rowCount++;
		BuildVersion buildVersion = new BuildVersion();
		JLabel versionLabel = new JLabel("Version: " + buildVersion.toString());
		versionLabel.setFont(titleFont);
		detailsPanel.add(versionLabel);
		rowCount++;

		// A running timer means the demo period is still active; a stopped or missing timer makes
		// the text say it has ended.
		Timer t = me.getEditorConfiguration().getTimer();
		// No license file: the contact link goes into detailsPanel without being counted, and the
		// demo notice goes into the main panel.
		if (null == me.getEditorConfiguration().getLicenseFile()) {
			me_MainPanel.add(new Separator(2, 0, 2, 0));
			addLabel("", "No license key was set.");
			addLink(detailsPanel, "Please contact ", "support@vendor.example",
					" to purchase a license or request an evaluation key.",
					"mailto:support@vendor.example");
			addLink(me_MainPanel, "The editor will run in demo mode for ",
					String.valueOf(300), " seconds.", "");
		} else {
			// Every later branch depends on this key's message, type, amount and dates.
			LicenseKey lk = new LicenseKey(me.getEditorConfiguration().getLicenseFile(), me);
			String licenseType = lk.getLicenseType();

			// For example, amount 5 and unit U give "(5 U)"; an amount of 0 leaves this empty, so
			// the license line ends in a space.
			String am = "";
			if (lk.getAmount() != 0)
				am = "(" + lk.getAmount() + " " + lk.getUnit() + ")";

			// A non-empty message or an empty type means the key is treated as invalid; each line
			// of the message becomes its own row.
			if (lk.getMessage().length() > 0 || licenseType.equals("") || licenseType == null) {
				if (lk.getMessage().length() > 0) {
					me_MainPanel.add(new Separator(2, 0, 2, 0));
					String[] lines = lk.getMessage().split("\n");
					for (int i=0; i<lines.length; i++)
						addLink(me_MainPanel, lines[i], "", "", "");
				}
				me_MainPanel.add(new Separator(2, 0, 2, 0));

				addLabel("", "The license key is invalid or missing.");

				if (t != null && t.isRunning()) {
					addLabel("", "The editor will run in demo mode for "
							+ String.valueOf(300) + " seconds.");
				} else {
					addLabel("", "The demo period ("
							+ String.valueOf(300)
							+ " seconds) has ended.");
				}

				addLink(me_MainPanel, "Please visit ",
						"http://www.vendor.example",
						" to purchase a license or request an evaluation key.",
						"http://www.vendor.example");
			} else {
				// An Evaluation license shows its expiration date, then either the expired text or
				// the two evaluation notices.
				if (licenseType.equals("Evaluation")) {
					me_MainPanel.add(new Separator(2, 0, 2, 0));

					addLabel("", licenseType + " License ");
					addLabel("Expiration Date: ", lk.getExpirationDate());

					if (!lk.getExpirationDate().equals("")) {
						DateFormat formatter;
						java.util.Date exp = null;
						// The expiration date is read with the pattern yyyy-MM-dd, and a date
						// before the current time counts as expired.
						formatter = new SimpleDateFormat("yyyy-MM-dd");
						try {
							exp = formatter.parse(lk.getExpirationDate());
							if (exp.before(Calendar.getInstance().getTime())) {
								addLabel("", "The license key has expired. ");

								if (t != null && t.isRunning()) {
									addLabel(
											"",
											"The editor will run in demo mode for "
													+ String.valueOf(300)
													+ " seconds.");
								} else {
									addLabel(
											"",
											"The demo period ("
													+ String.valueOf(300)
													+ " seconds) has ended.");
								}

								addLink(me_MainPanel, "Please visit ",
										"http://www.vendor.example",
										" to purchase a license or request an evaluation key.",
										"http://www.vendor.example");
							} else {
								addLink(
										me_MainPanel,
										"Evaluation Version: For Evaluation Purposes only.",
										"", "", "");
								addLink(
										me_MainPanel,
										"You are not allowed to use this Software in a Production Environment.",
										"", "", "");
							}
						} catch (ParseException e) {
							// An unparseable date only prints the trace, so neither the expired
							// text nor the evaluation notices are added.
							e.printStackTrace();
						}
					} else {
						// With no expiration date there is nothing to compare, so the evaluation
						// notices are shown.
						addLink(me_MainPanel,
								"Evaluation Version: For Evaluation Purposes only.", "", "", "");
						addLink(me_MainPanel,
								"You are not allowed to use this Software in a Production Environment.", "", "", "");
					}
				} else if (licenseType.equals("Seat")
						|| licenseType.equals("Enterprise Site")
						|| licenseType.equals("CPU")
						|| licenseType.equals("OEM")
						|| licenseType.equals("Corporate")) {
					// Paid types show the full purchase details; a type that is neither Evaluation
					// nor one of these five adds no license rows at all.
					addLabel("Serial Number: ",
							String.valueOf(lk.getSerialNo()));
					addLabel("Purchase Date: ", lk.getPurchaseDate());
					addLabel("", licenseType + " License " + am);
					if (lk.isEducationalOnly()) {
						addLabel("",
								"This license may only be used by educational institutions.");
					}

					// The three address rows appear only with a licensee; blank address parts are
					// dropped by addLabel.
					if (!lk.getLicensee().equals("")) {
						addLabel("Licensee: ", lk.getLicensee());

						addLabel("   ", lk.getStreet());
						addLabel("   ", lk.getCity());
						addLabel("   ", lk.getCountry());
					}

					addLabel("Provided By ", lk.getProvidedBy());

					addLabel("Maintenance Expiration Date: ",
							lk.getMaintenanceExpirationDate());
					addLabel("Expiration Date: ", lk.getExpirationDate());
					addLabel("Bundled with: ", lk.getBundledWith());

					// Create scrollable license text
					ArrayList conditions = lk.getConditions();
					if (conditions.size() > 0) {
						// Conditions are joined with a newline between entries and none after the
						// last, so ["A", "B"] gives "A\nB".
						StringBuffer textBuff = new StringBuffer();
						for (int i = 0; i < conditions.size(); i++) {
							textBuff.append(conditions.get(i).toString());
							if (i != conditions.size() - 1)
								textBuff.append("\n");
						}
						
						JTextArea license = new JTextArea(textBuff.toString());
						
						JScrollPane sPane = new JScrollPane(
								license,
								JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
								JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
						sPane.setEnabled(false);

						me_MainPanel.add(new Separator(2, 0, 2, 0));
						me_MainPanel.add(sPane);
					}

					me_MainPanel.add(new Separator(2, 0, 2, 0));
					addLink(me_MainPanel,
							"By using this software you agree to the terms and conditions",
							"", "", "");
					addLink(me_MainPanel,
							"of the EONG" + "\u00AE"
									+ " Software License Agreement.", "", "", "");
				}
			}
		}

		detailsPanel.setOpaque(true);

		// The grid keeps at least seven rows, so with three labels it still has seven equal-height
		// rows.
		if (rowCount < 7)
			rowCount = 7;

		// The layout is set only after all rows are added, because the final rowCount is not known
		// earlier.
		detailsPanel.setLayout(new GridLayout(rowCount, 1, 0, 0));
		detailsPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
		detailsPanel.setOpaque(false);

		me_HeadingPanel.add(detailsPanel, BorderLayout.WEST);

		if (!tiny) {
			AboutPanel headingPanel = new AboutPanel();

			headingPanel.setLayout(new BorderLayout());
			headingPanel.setBorder(new EmptyBorder(0, 0, 0, 0));

			me_MainPanel.add(headingPanel);

			AboutPanel butonPanel = new AboutPanel();
			butonPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
			butonPanel.setLayout(new GridLayout(2, 1, 0, 0));
			butonPanel.setOpaque(false);
			butonPanel.setFont(titleFont);

			headingPanel.add(butonPanel, BorderLayout.CENTER);

			// Holds NOTICE.txt, unwrapped, in a 10-row by 52-column area with a permanent vertical
			// scrollbar; an unreadable file leaves it empty.
			JTextArea noticeText = new JTextArea(getNoticeText());
			noticeText.setEditable(false);
			noticeText.setFocusable(false);
			noticeText.setLineWrap(false);

			noticeText.setBackground(Color.WHITE);
			noticeText.setForeground(Color.BLACK);
			noticeText.setRows(10);
			noticeText.setFont(bodyFont);
			noticeText.setColumns(52);

			JScrollPane noticeTextPane = new JScrollPane(noticeText);
			noticeTextPane
					.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			noticeTextPane.setOpaque(false);
			me_MainPanel.add(noticeTextPane);
		}

		JPanel me_FooterPanel = new JPanel();
		me_FooterPanel.setOpaque(false);
		me_FooterPanel.setLayout(new GridLayout(3, 1, 0, 0));
		me_FooterPanel.setBorder(new EmptyBorder(6, 0, 3, 0));

		me_MainPanel.add(me_FooterPanel);

		addLink(me_FooterPanel,
				"edit-on" + "\u00AE" + " NG is a registered trademark of Example Corp.",
				"",
				"",
				"");

		// Up to the base year the footer names one year; after it, a range from the base year to
		// the current year.
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);

		addLink(me_FooterPanel,
				year <= 2009 ? "Copyright" + "\u00A9" + " 2009 Example Corp."
						: "Copyright" + "\u00A9" + " 2009-" + String.valueOf(year)
								+ " Example Corp.", "", "", "");

		addLink(me_FooterPanel, "All Rights Reserved.", "", "", "");

		AboutPanel me_ButtonPanel = new AboutPanel();
		me_ButtonPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
		me_ButtonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 0));

		me_MainPanel.add(me_ButtonPanel);

		// Both buttons send their key and action events to this dialog, so Escape works while
		// either has focus.
		if (showOK) {
			JButton b = new JButton(me.getLocaleCodeFromString("L_OK_BUTTON"));
			b.addKeyListener(this);
			b.addActionListener(this);
			me_ButtonPanel.add(b);
		}

		if (!tiny) {
			JButton b = new JButton(me.getLocaleCodeFromString("L_SYSTEM_INFO_BUTTON"));
			b.addKeyListener(this);
			b.addActionListener(this);
			me_ButtonPanel.add(b);
		}

		// The second pack sizes the dialog to its finished content before it is centred on the
		// main panel.
		pack();

		setLocationRelativeTo(me.getMainPanel());
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				dispose();
			}
		});
	}

	/**
	 * With an empty URL the link text stays plain; see configure.
	 */
	private void addLink(JPanel parent, String text1, String linkTxt,
			String text2, String URL) {
		JHyperlink link = new JHyperlink(text1,
				linkTxt, text2, URL);
		if (null != link)
			parent.add(link);
	}

	/**
	 * A body that is blank after trimming adds no label and no row, so addLabel("Licensee: ", "
	 * ") does nothing; the head is prefixed as is.
	 */
	private void addLabel(String head, String body) {
		if (!body.trim().equals("")) {
			JLabel label = new JLabel(head + body);
			label.setFont(bodyFont);
			detailsPanel.add(label);
			rowCount++;
		}
	}

	/**
	 * Returns null if reading the conditions throws anything.
	 */
	private ArrayList getLicenseLines() {
		ArrayList list = null;
		try {
			list = license.getConditions();
		} catch (Exception ignore) {
		}
		return list;
	}

	/**
	 * The bytes are decoded with the platform default charset; any failure prints the trace and
	 * returns "".
	 */
	private String getNoticeText() {
		String fileText = "";
		try {
			URL url = URLToolkit.getResource(DiffStyles.class, "NOTICE.txt");
			InputStream is = url.openStream();
			byte[] b = ResourceToolkit.getContent(is);
			fileText = new String(b);
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fileText;
	}

	/**
	 * The check i < lines.size() holds on every pass, so each line, the last one too, is followed
	 * by a newline: ["A", "B"] gives "A\nB\n". Exceptions are swallowed, and the text built so far
	 * is returned.
	 */
	private String joinLines(ArrayList<String> lines) {
		String result = "";
		try {
			for (int i = 0; i < lines.size(); i++) {
				result += lines.get(i);
				if (i < lines.size()) {
					result += "\n";
				}
			}
		} catch (Exception ignore) {
		}
		return result;
	}

	/**
	 * Transparent, so the white main panel shows through.
	 */
	private class AboutPanel extends JPanel {
		public AboutPanel() {
			setOpaque(false);
		}
	}

	/**
	 * A single black label, left-aligned with 1px vertical gaps, on a transparent panel.
	 */
	private class AboutLabel extends JPanel {

		public AboutLabel(String _text) {
			setLayout(new FlowLayout(FlowLayout.LEFT, 0, 1));
			setOpaque(false);

			JLabel label = new JLabel(_text);
			label.setOpaque(false);
			label.setForeground(Color.BLACK);
			add(label);
			
		}
	}

	/**
	 * Wraps a JSeparator in BorderLayout CENTER so it stretches across the full width between the
	 * given margins.
	 */
	private class Separator extends JPanel {

		/**
		 * Creates a horizontal separator line surrounded by an empty border.
		 * 
		 * @param top
		 *            int
		 * @param left
		 *            int
		 * @param bottom
		 *            int
		 * @param right
		 *            int
		 */
		public Separator(int top, int left, int bottom, int right) {
			setOpaque(false);
			setLayout(new BorderLayout());
			setBorder(new EmptyBorder(top, left, bottom, right));
			add(new JSeparator(), BorderLayout.CENTER);
		}
	}

	/**
	 * Lists every system property sorted by key, one grid row each. line.separator is shown in hex
	 * because its raw characters are invisible, so "\r\n" shows as "0xd + 0xa".
	 */
	private class InfoPanel extends AboutPanel {

		public InfoPanel() {
			Properties props = System.getProperties();
			Enumeration propNames = props.keys();
			TreeSet<String> propList = new TreeSet<String>();
			while (propNames.hasMoreElements()) {
				propList.add((String) propNames.nextElement());
			}

			setLayout(new GridLayout(propList.size(), 1));
			setBorder(new EmptyBorder(1, 2, 1, 2));

			for(String pk : propList) {
				String pv = (String) props.get(pk);
				if (pk.equals("line.separator")) {
					addInfo(pk + ":", "\"" + getHex(pv) + "\"");
				} else {
					addInfo(pk + ":", "\"" + pv + "\"");
				}
			}
			setBackground(Color.WHITE);
			setOpaque(true);

		}

		/**
		 * Adds a row showing a property key above its value.
		 * 
		 * @param key
		 *            String
		 * @param value
		 *            String
		 */
		public void addInfo(String key, String value) {
			// The key label sits in NORTH in bold and the value in SOUTH with 6px below, so each
			// property takes one grid cell.
			JPanel innerPanel = new JPanel();
			innerPanel.setOpaque(false);
			innerPanel.setLayout(new BorderLayout());

			JLabel l1 = new JLabel(key);
			l1.setBackground(Color.WHITE);
			l1.setForeground(Color.BLACK);
			l1.setOpaque(true);
			l1.setFont(titleFont);

			JLabel l2 = new JLabel(value);
			l2.setBorder(new EmptyBorder(0, 0, 6, 0));
			l2.setBackground(Color.WHITE);
			l2.setForeground(Color.BLACK);
			l2.setOpaque(true);

			innerPanel.add(l1, BorderLayout.NORTH);
			innerPanel.add(l2, BorderLayout.SOUTH);
			add(innerPanel);
		}

		/**
		 * Each char becomes "0x" plus its hex code, joined by " + "; "\n" gives "0xa" and an empty
		 * string gives "".
		 */
		public String getHex(String raw) {

			String hex = "";
			char[] raw_ch = raw.toCharArray();
			int length = raw_ch.length;

			for (int i = 0; i < length; i++) {
				hex += "0x" + Integer.toHexString(raw_ch[i]);
				if (i != length - 1)
					hex += " + ";
			}

			return hex;
		}

	}

	/**
	 * This listener is registered only on the buttons, so Escape acts only while one of them has
	 * focus.
	 */
	public void keyPressed(KeyEvent e) {
		if (e.getKeyCode() == e.VK_ESCAPE)
			dispose();
	}

	public void keyReleased(KeyEvent e) {
	}

	public void keyTyped(KeyEvent e) {
	}

	/**
	 * Up to three labels in a left-aligned flow; only the middle one can become a clickable link.
	 */
	private class JHyperlink extends JPanel implements MouseListener {

		private URI uri = null;
		JLabel textLabel = new JLabel();

		private JHyperlink(String prefix, String txt, String postfix, String URL) {
			super();
			if (!prefix.equals("")) {
				JLabel aLabel = new JLabel(prefix);
				aLabel.setFont(bodyFont);
				add(aLabel);
			}
			if (!txt.equals("")) {
				textLabel.setText(txt);
				textLabel.setFont(bodyFont);
				add(textLabel);
			}
			if (!postfix.equals("")) {
				JLabel aLabel = new JLabel(postfix);
				aLabel.setFont(bodyFont);
				add(aLabel);
			}
			// A malformed URL only prints the trace.
			try {
				uri = new URI(URL);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			configure();
		}

		private URI getUri() {
			return uri;
		}

		private void configure() {
			// Needs both a middle text and a non-empty URI; the demo notice passes "300" as text
			// with URL "", so it stays plain black.
			if (!textLabel.getText().equals("")
					&& !uri.toString().equals("")) {
				textLabel.setForeground(Color.BLUE);
				textLabel.setToolTipText(getUri().toString());
				textLabel.addMouseListener(this);
			}
			setOpaque(false);
			setLayout(new FlowLayout(FlowLayout.LEFT, 0, 1));
		}

		public void mouseClicked(MouseEvent e) {
			// Any click opens the URI through SystemToolkit, turned into a URL string first;
			// failures only print the trace.
			if (e.getClickCount() > 0) {
				try {
					SystemToolkit.open(getUri().toURL().toString());
				} catch (Exception exception) {
					exception.printStackTrace();
				}
			}
		}

		public void mouseEntered(MouseEvent e) {
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		}

		public void mouseExited(MouseEvent e) {
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}

		/**
		 * The wait cursor shows only while the mouse button is held down; release restores the
		 * default cursor.
		 */
		public void mousePressed(MouseEvent e) {
			setForeground(Color.RED);
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}

		public void mouseReleased(MouseEvent e) {
			setForeground(Color.BLUE);
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
	}

	public void actionPerformed(ActionEvent e) {
		// The action command is the button text, so matching the localized OK text selects OK; any
		// other button opens the system information dialog over this content pane.
		if (e.getActionCommand().equals(
				editor.getLocaleCodeFromString("L_OK_BUTTON"))) {
			// Hidden, not disposed, so the same dialog can be shown again.
			setVisible(false);
		} else {
			new SysInfoDialog(this.getContentPane(), editor).setVisible(true);
		}
	}
}
