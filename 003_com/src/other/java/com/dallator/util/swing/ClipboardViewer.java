package com.dallator.util.swing;

import com.dallator.security.SecurityContext;
import com.dallator.util.awt.FlavorTextExtractor;
import com.dallator.util.text.DocumentSource;
import com.dallator.util.text.XMLSource;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.ListModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

import org.xml.sax.InputSource;

/**
 * A simple clipboard viewer.  Contains a list of the flavors of the system clipboard and an area showing the data
 * of the selected flavor as text.
 */
public class ClipboardViewer extends JFrame {
	
	/**
	 * List of clipboard flavors.
	 */
	private JList flavorList = null;
	
	/**
	 * Text viewer of clipboard contents for a selected flavor.
	 */
	private JTextArea contentArea = null;
	
	/**
	 * Current contents of system clipboard.
	 */
	private Transferable contents = null;
	
	/**
	 * Flavor text extractor to get different format types as text
	 */
	private FlavorTextExtractor converter = null;
	
	/**
	 * Create a new ClipboardViewer instance.
	 */
	public ClipboardViewer() {
		converter = new FlavorTextExtractor();
		setTitle("Clipboard Viewer");
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		this.getContentPane().add(panel);
		
		// Split pane
		JSplitPane split = new JSplitPane();
		split.setDividerLocation(300);
		panel.add(split, BorderLayout.CENTER);
		
		// Flavor list
		this.flavorList = new JList();
		this.flavorList.setCellRenderer(new FlavorCellRenderer());
		this.flavorList.addListSelectionListener(new SelectionListener());
		split.setLeftComponent(new JScrollPane(this.flavorList));
		
		// Content area
		this.contentArea = new JTextArea();
		split.setRightComponent(new JScrollPane(this.contentArea));
		
		// Button panel
		JPanel buttons = new JPanel();
		buttons.setLayout(new FlowLayout());
		panel.add(buttons, BorderLayout.NORTH);
		
		// Refresh button
		JButton update = new JButton("Update");
		update.addActionListener(new RefreshListener());
		buttons.add(update);
		
		// Upload button
		JButton upload = new JButton("Upload HTML...");
		upload.addActionListener(new UploadListener());
		buttons.add(upload);
		
		// The first load happens at construction, so the window opens already listing the current
		// clipboard flavors.
		this.reload();
	}
	
	/**
	 * Reload flavors from the system clipboard.
	 */
	public void reload() {
		// Clear text
		this.contentArea.setText("");
		
		// (Re)load flavors.
		this.flavorList.setModel(this.loadFlavors());
		
		// Default to the first location
		this.flavorList.setSelectedIndex(0);
	}
	
	/**
	 * Load a list of clipboard flavors from the current system clipboard.
	 */
	private ListModel loadFlavors() {
		DefaultListModel result = new DefaultListModel();
		Toolkit toolkit = this.getToolkit();
		if (toolkit != null) {
			Clipboard clipboard = toolkit.getSystemClipboard();
			if (clipboard != null) {
				// The Transferable is kept in a field so later selections read data from this
				// snapshot, not from whatever the clipboard holds now. A null requestor is passed.
				this.contents = clipboard.getContents(null);
				if (this.contents != null) {
					DataFlavor[] flavors = this.contents.getTransferDataFlavors();
					if (flavors != null) {
						for (int i = 0; i < flavors.length; i++) {
							result.addElement(flavors[i]);
						}
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Convert an object with a given data flavor to a String.  Automatically extracts text from flavors as needed.
	 */
	private String toText(Object data, DataFlavor flavor) {
		String result = converter.extractText(data, flavor);
		if (result != null) {
			return result;
		} else {
			// A null result from the extractor is shown as this message instead of as empty text.
			return "[Error - No transfer data object available]";
		}
	}
	
	/**
	 * Listener for refresh button.
	 */
	private class RefreshListener implements ActionListener {
		/**
		 * Reload flavors from clipboard.
		 */
		public void actionPerformed(ActionEvent evt) {
			reload();
		}
	}
	
	/**
	 * Listener for data flavor selection.
	 */
	private class SelectionListener implements ListSelectionListener {
		/**
		 * Update text area with data for currently selected flavor.
		 */
		public void valueChanged(ListSelectionEvent evt) {
			Object selection = flavorList.getSelectedValue();
			String text = null;
			if (selection != null) {
				DataFlavor flavor = (DataFlavor) selection;
				Object data = null;
				try {
					// contents is the snapshot taken at the last reload. A flavor listed there can
					// still fail here, and that failure is reported in the text area.
					data = contents.getTransferData(flavor);
					text = toText(data, flavor);
				} catch (UnsupportedFlavorException ufex) {
					text = "Error: " + ufex.getMessage();
				} catch (IOException ioex) {
					text = "Error: " + ioex.getMessage();
				}
				contentArea.setText((text == null) ? "" : text);
			}
		}
	}
	
	/**
	 * List cell renderer for data flavors. Simply renders the mime-type of the flavor.
	 */
	private static class FlavorCellRenderer extends DefaultListCellRenderer {
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			// The list model holds only DataFlavor elements, so this cast holds for every row.
			String mime = ((DataFlavor) value).getMimeType();
			if (mime != null) {
				setText(mime);
			}
			return this;
		}
	}
	
	/**
	 * Upload button listener.
	 */
	private class UploadListener implements ActionListener {
		public void actionPerformed(ActionEvent event) {
			JFileChooser fileChooser = new JFileChooser();
			fileChooser.setDialogTitle("Upload");
			fileChooser.setAcceptAllFileFilterUsed(true);
			FileFilter filter = new ExtensionFileFilter(new String[] {"xhtml", "html", "htm"}, "Markup Files (*.xhtml;*html;*.htm)");
			fileChooser.setFileFilter(filter);
			// A save dialog is used only to pick an existing file to read. Nothing is written to
			// that file.
			if (fileChooser.showSaveDialog(ClipboardViewer.this) == JFileChooser.APPROVE_OPTION) {
				File selectedFile = fileChooser.getSelectedFile();
				if (selectedFile != null) {
					DocumentSource source = new DocumentSource();
					source.setValidating(true);
					
					try {
						// Create an XML source using the given file
						InputSource is = new InputSource(SecurityContext.trusted().newFileURL(selectedFile.toString()).toString());
						XMLSource xmlSource = source.loadDocument(is);
						
						// Copy the xml document to the clipboard
						ClipboardPayload payload = new ClipboardPayload();
						// The flavor names java.lang.String as its representation class, but the
						// data stored is whatever getDocument() returns.
						payload.add(new DataFlavorEntry("text/html; class=java.lang.String", "text/html", xmlSource.getDocument()));
						Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
						if (clipboard != null) {
							clipboard.setContents(payload, null);
							// Reloading shows the flavors that were just placed on the clipboard.
							reload();
						}
					} catch (IOException ioex) {
						// Error
						String errorMsg = "Reason: " + ioex.getMessage();
						JOptionPane.showMessageDialog(ClipboardViewer.this, errorMsg, "Upload Error", JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		}
	}
	
	/**
	 * Transferable object for multi-flavor clipboard content.
	 */
	private static class ClipboardPayload implements Transferable {
		private ArrayList<DataFlavorEntry> entries = new ArrayList<DataFlavorEntry>();
		
		/**
		 * Create a new ClipboardPayload instance.
		 */
		public ClipboardPayload() {}
		
		/**
		 * Add a DataFlavorEntry to this clipboard.
		 */
		public void add(DataFlavorEntry toAdd) {
			entries.add(toAdd);
		}
		
		/**
		 * Return DataFlavors in this ClipboardPayload.
		 */
		public DataFlavor[] getTransferDataFlavors() {
			int size = this.entries.size();
			DataFlavor[] result = null;
			if (size > 0) {
				// Add flavors to list
				ArrayList<DataFlavor> flavors = new ArrayList<DataFlavor>();
				for (int index = 0; index < size; index++) {
					try {
						// Each entry is cloned before being handed out, so callers cannot alter
						// the stored entries.
						DataFlavor flavor = (DataFlavor) (this.entries.get(index)).clone();
						if (flavor != null) {
							flavors.add(flavor);
						}
					} catch (CloneNotSupportedException ex) {
						// ignore
					}
				}
				
				// If no flavors found, return null.
				if (!flavors.isEmpty()) {
					// An empty payload yields null here, not an empty array.
					result = (DataFlavor[]) flavors.toArray(new DataFlavor[0]);
				}
			}
			return result;
		}
		
		/**
		 * Check for a flavor in this ClipboardPayload
		 */
		public boolean isDataFlavorSupported(DataFlavor flavor) {
			boolean result = false;
			if (flavor != null) {
				int size = this.entries.size();
				for (int index = 0; index < size; index++) {
					DataFlavorEntry entry = (DataFlavorEntry) this.entries.get(index);
					// Matching relies on DataFlavor equality, which compares MIME types. The first
					// matching entry wins when entries are duplicated.
					if (entry.equals(flavor)) {
						result = true;
						break;
					}
				}
			}
			return result;
		}
		
		/**
		 * Get transfer data for a given DataFlavor.
		 */
		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
			if (flavor != null) {
				int size = this.entries.size();
				for (int index = 0; index < size; index++) {
					DataFlavorEntry entry = (DataFlavorEntry) this.entries.get(index);
					if (entry.equals(flavor)) {
						return entry.getData();
					}
				}
			}
			// Null or unmatched flavors always end in UnsupportedFlavorException.
			throw new UnsupportedFlavorException(flavor);
		}
	}
	
	/**
	 * DataFlavor with associated data. Used by ClipboardPayload.
	 */
	private static class DataFlavorEntry extends DataFlavor {
		private Object data;
		
		public DataFlavorEntry(String mime, String name, Object data) {
			super(mime, name);
			this.data = data;
		}
		
		public Object getData() {
			return this.data;
		}
	}
}
