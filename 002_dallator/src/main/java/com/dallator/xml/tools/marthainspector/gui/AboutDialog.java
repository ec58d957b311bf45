package com.dallator.xml.tools.marthainspector.gui;

import com.dallator.pdfreactor.gui.support.Placeholder;
import com.dallator.pdfreactor.license.LicensedPDFreactor;
import com.dallator.util.awt.AwtUtils;
import com.dallator.util.urlhandler.UrlUtil;
import com.dallator.xml.tools.marthainspector.Application;
import com.dallator.xml.tools.marthainspector.ApplicationModule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;
import java.util.TreeSet;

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

public class AboutDialog extends JDialog {
	/**
	 * The logo is the preview GUI's, looked up relative to its Placeholder class.
	 */
	private static final URL logoUrl = UrlUtil.findResource(Placeholder.class, "pdfreactor.png");

	/**
	 * These fonts are shared: the plain font is used for the info text and the property values,
	 * and the bold font for the property names.
	 */
	private static final Font plainFont = new Font("Monospaced", Font.PLAIN, 12);
	private static final Font boldFont = new Font("Monospaced", Font.BOLD, 12);

	public AboutDialog(JFrame mainFrame, Application application) {
		// Passing true makes the dialog modal, so input to the main frame is blocked until it
		// closes; DISPOSE_ON_CLOSE frees it rather than just hiding it.
		super(mainFrame, true);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		ApplicationModule applicationModule = application.getApplicationModule();

		String name = applicationModule.getApplicationName();
		setTitle("About " + name);

		setResizable(false);

		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setBorder(new EmptyBorder(6, 6, 6, 6));
		// Only this base panel paints a background; every TransparentPanel inside it is
		// non-opaque, so the whole dialog reads as white.
		panel.setBackground(Color.WHITE);
		panel.setOpaque(true);
		getContentPane().add(panel);

		TransparentPanel headerPanel = new TransparentPanel();
		headerPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
		headerPanel.setLayout(new BorderLayout());
		panel.add(headerPanel);

		JLabel logoLabel = new JLabel(new ImageIcon(logoUrl));
		logoLabel.setOpaque(false);
		headerPanel.add(logoLabel, BorderLayout.WEST);

		TransparentPanel versionPanel = new TransparentPanel();
		versionPanel.setLayout(new BorderLayout());
		headerPanel.add(versionPanel, BorderLayout.EAST);

		// The version sits at SOUTH of a panel placed EAST of the logo, so it lines up with the
		// bottom-right of the header.
		JLabel versionLabel = new JLabel(applicationModule.getApplicationVersion());
		versionLabel.setOpaque(false);
		versionLabel.setForeground(Color.GRAY);
		versionPanel.add(versionLabel, BorderLayout.SOUTH);

		// A PaddingPanel has no content; its 6-pixel bottom border alone creates the vertical gap
		// between sections.
		panel.add(new PaddingPanel(0, 0, 6, 0));

		JTextArea infoArea = new JTextArea(buildInfoText());
		infoArea.setEditable(false);
		infoArea.setLineWrap(false);
		infoArea.setBackground(Color.WHITE);
		infoArea.setForeground(Color.BLACK);
		// Six rows by 52 columns set the preferred size of the text area, and with it the size of
		// its scroll pane, because the text itself is short.
		infoArea.setRows(6);
		infoArea.setColumns(52);
		infoArea.setFont(plainFont);

		JScrollPane infoScroll = new JScrollPane(infoArea);
		infoScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		infoScroll.setOpaque(false);
		panel.add(infoScroll);

		panel.add(new PaddingPanel(0, 0, 6, 0));

		TransparentPanel licensePanel = new TransparentPanel();
		licensePanel.setLayout(new BorderLayout());
		licensePanel.setBorder(new EmptyBorder(0, 0, 0, 0));
		licensePanel.setOpaque(false);
		panel.add(licensePanel);

		TransparentPanel licenseTextPanel = new TransparentPanel();
		licenseTextPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
		// A 2-by-1 grid gives each license sentence its own row of equal height.
		licenseTextPanel.setLayout(new GridLayout(2, 1, 0, 0));
		licenseTextPanel.setOpaque(false);
		licensePanel.add(licenseTextPanel, BorderLayout.CENTER);

		licenseTextPanel.add(new TextLinePanel(
			"By using this software you agree to the terms and conditions of the"));
		licenseTextPanel.add(new TextLinePanel(
			"Examplesoft PDFreactor(R) Software License Agreement."));

		panel.add(new PaddingPanel(0, 0, 6, 0));

		SystemPropertiesPanel propertiesPanel = new SystemPropertiesPanel();
		JScrollPane propertiesScroll = new JScrollPane(propertiesPanel);
		// Without this fixed 320x120 preferred size, the scroll pane would grow to fit every
		// property row and the dialog would become very tall.
		propertiesScroll.setPreferredSize(new Dimension(320, 120));
		propertiesScroll.setOpaque(true);
		propertiesScroll.setBackground(Color.WHITE);
		panel.add(propertiesScroll);

		panel.add(new PaddingPanel(0, 0, 6, 0));

		TransparentPanel copyrightPanel = new TransparentPanel();
		copyrightPanel.setOpaque(false);
		copyrightPanel.setLayout(new GridLayout(3, 1, 0, 0));
		copyrightPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
		panel.add(copyrightPanel);

		copyrightPanel.add(new TextLinePanel(
			"PDFreactor(R) is a registered trademark of Examplesoft Corp."));
		copyrightPanel.add(new TextLinePanel(
			"Copyright (C) Examplesoft Corp."));
		copyrightPanel.add(new TextLinePanel(
			"All rights reserved."));

		panel.add(new PaddingPanel(0, 0, 6, 0));

		TransparentPanel buttonPanel = new TransparentPanel();
		buttonPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
		buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
		panel.add(buttonPanel);

		JButton okButton = new JButton("OK");
		okButton.addActionListener(new CloseButtonListener());
		buttonPanel.add(okButton);

		// This must stay last: packing measures the preferred sizes of all the children added
		// above.
		AwtUtils.packAndCenter(this);
	}

	/**
	 * Creates a licensed PDFreactor for the PDF product and uses only its product name as the info
	 * text.
	 */
	private String buildInfoText() {
		LicensedPDFreactor pdfReactor = new LicensedPDFreactor(LicensedPDFreactor.Product.PDF);
		return pdfReactor.getProductName();
	}

	/**
	 * An empty, non-opaque panel whose size comes only from its border insets, used as a spacer.
	 */
	private class PaddingPanel extends JPanel {
		public PaddingPanel(int top, int left, int bottom, int right) {
			this.setOpaque(false);
			setLayout(new BorderLayout());
			this.setBorder(new EmptyBorder(top, left, bottom, right));
		}
	}

	private class TransparentPanel extends JPanel {
		public TransparentPanel() {
			this.setOpaque(false);
		}
	}

	/**
	 * One left-aligned label with a 1-pixel vertical gap; stacking several in a grid gives compact
	 * lines of text.
	 */
	private class TextLinePanel extends JPanel {
		public TextLinePanel(String text) {
			setLayout(new FlowLayout(FlowLayout.LEFT, 0, 1));
			this.setOpaque(false);

			JLabel label = new JLabel(text);
			label.setOpaque(false);
			label.setForeground(Color.BLACK);

			add(label);
		}
	}

	/**
	 * dispose() here acts on the enclosing dialog, the same as closing the window.
	 */
	private class CloseButtonListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent event) {
			dispose();
		}
	}

	/**
	 * Copies the keys of System.getProperties() into a TreeSet, so the rows come out sorted with
	 * no duplicates. The grid has one row per key, and each row shows the bold "key:" above the
	 * quoted value.
	 */
	private class SystemPropertiesPanel extends TransparentPanel {
		public SystemPropertiesPanel() {
			super();

			Properties properties = System.getProperties();
			Enumeration enumeration = properties.keys();

			TreeSet<String> set = new TreeSet<String>();

			while (enumeration.hasMoreElements()) {
				set.add((String) enumeration.nextElement());
			}

			setLayout(new GridLayout(set.size(), 1));
			setBorder(new EmptyBorder(1, 2, 1, 2));
			for (String key : set) {
				String value = (String) properties.get(key);
				// The line separator is made of control characters, so it is shown as character
				// codes; for "\r\n" the row reads "0xd + 0xa".
				if (key.equals("line.separator")) {
					addProperty(key + ":", "\"" + toHexLiteral(value) + "\"");
				}
				else {
					addProperty(key + ":", "\"" + value + "\"");
				}
			}

			setBackground(Color.WHITE);
			setOpaque(true);
		}

		/**
		 * Each property becomes a small panel with the name at NORTH and the value at SOUTH; the
		 * 6-pixel bottom border on the value separates it from the next entry.
		 */
		public void addProperty(String name, String value) {
			JPanel panel = new JPanel();
			panel.setOpaque(false);
			panel.setLayout(new BorderLayout());

			JLabel label = new JLabel(name);
			label.setBackground(Color.WHITE);
			label.setForeground(Color.BLACK);
			label.setOpaque(true);
			label.setFont(boldFont);

			JLabel label2 = new JLabel(value);
			label2.setBorder(new EmptyBorder(0, 0, 6, 0));
			label2.setBackground(Color.WHITE);
			label2.setForeground(Color.BLACK);
			label2.setOpaque(true);
			label2.setFont(plainFont);

			panel.add(label, BorderLayout.NORTH);
			panel.add(label2, BorderLayout.SOUTH);

			add(panel);
		}

		/**
		 * Writes each char as "0x" plus its hex code, joined by " + "; "\n" gives "0xa", and an
		 * empty string gives "".
		 */
		public String toHexLiteral(String value) {
			String result = "";
			char[] chars = value.toCharArray();
			int length = chars.length;
			for (int i = 0; i < length; i++) {
				result += "0x" + Integer.toHexString(chars[i]);
				if (i != length - 1) {
					result += " + ";
				}
			}
			return result;
		}
	}
}
