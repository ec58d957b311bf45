/*
 * Shows the system clipboard's contents in a frame, listing each data flavor on the left and the
 * selected flavor's data as text on the right. update() takes one snapshot of the clipboard into
 * the transferable field and rebuilds the flavor list. A selection change reads its data from that
 * snapshot, so the text always matches the listed flavors even if the clipboard has changed since.
 * The upload button parses a markup file, puts it on the system clipboard under a single HTML
 * flavor, and then runs update() again.
 */
package com.dallator.util.swing;

import com.dallator.util.awt.StringLoader;
import com.dallator.util.text.XMLLoader;
import com.dallator.util.text.XMLSource;
import com.dallator.util.url.URLToolkit;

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
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.ListModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.xml.sax.InputSource;

/**
 * A clipboard viewer.
 */
public class ClipboardViewer extends JFrame {
  /**
   * The model holds only DataFlavor objects from the last snapshot, and both the renderer and the
   * selection listener cast entries to DataFlavor.
   */
  private JList            list       = null;
  private JTextArea        textArea   = null;
  /**
   * Clipboard contents captured by loadFlavors; ListListener reads data from here instead of
   * querying the clipboard again.
   */
  private Transferable     transferable = null;
  /**
   * Turns raw transfer data plus its flavor into the string shown in the text area.
   */
  private StringLoader     stringLoader = new StringLoader();

  public ClipboardViewer() {
    super();
    setTitle("Clipboard Viewer");

    JPanel panel = new JPanel();

    panel.setLayout(new BorderLayout());
    getContentPane().add(panel);
    
    JSplitPane splitPane = new JSplitPane();
    
    // The divider starts 300 pixels from the left edge, giving the flavor list a usable width.
    splitPane.setDividerLocation(300);
    
    panel.add(splitPane, BorderLayout.CENTER);

    list = new JList();
    list.setCellRenderer(new ListCellRendererExt());
    list.addListSelectionListener(new ListListener());
    splitPane.setLeftComponent(new JScrollPane(list));
    
    textArea = new JTextArea();
    splitPane.setRightComponent(new JScrollPane(textArea));
    
    JPanel buttonPanel = new JPanel();
    buttonPanel.setLayout(new FlowLayout());
    panel.add(buttonPanel, BorderLayout.NORTH);
    
    JButton button = new JButton("Update");
    button.addActionListener(new UpdateListener());
    buttonPanel.add(button);
    
    button = new JButton("Upload HTML...");
    button.addActionListener(new UploadListener());
    buttonPanel.add(button);

    // Filled during construction so the window opens already showing the current clipboard.
    update();
  }
  
  /**
   * Clears the text, swaps in a fresh model and selects the first entry; selecting fires
   * ListListener, so the first flavor's data shows at once, while on an empty list JList ignores
   * index 0 and the text stays blank.
   */
  public void update() {
    textArea.setText("");
    list.setModel(loadFlavors());
    list.setSelectedIndex(0);
  }
  
  /**
   * Each missing step (no toolkit, no clipboard, no contents, no flavors) leaves the model empty;
   * transferable is only replaced once a clipboard was obtained.
   */
  private ListModel loadFlavors() {
    DefaultListModel result = new DefaultListModel();

    Toolkit toolkit = getToolkit();
    
    if (toolkit != null) {
      Clipboard clipboard = toolkit.getSystemClipboard();
      
      if (clipboard != null) {
        // The argument is the requesting object, which the Clipboard API allows to be null.
        transferable = clipboard.getContents(null);
        
        if (transferable != null) {
          DataFlavor[] flavors = transferable.getTransferDataFlavors();
          
          if (flavors != null) {
            for (int index = 0; index < flavors.length; index++) {
              result.addElement(flavors[index]);
            }
          }
        }
      }
    }
    
    return(result);
  }
  
  /**
   * Never throws: a null conversion result or any failure becomes a bracketed message that is
   * shown in place of the data.
   */
  private String loadTransferText(Object clipboardText, DataFlavor flavor) {
    try {
      String text = stringLoader.load(clipboardText, flavor);
      
      if (text != null) {
        return(text);
      }
      else {
        return("[Error - No transfer data object available]");
      }
    }
    catch (Throwable throwable) {
      return("[Error - " + throwable.toString() + "]");
    }
  }
    
  private class UpdateListener implements ActionListener {
    public void actionPerformed(ActionEvent event) {
      update();
    }
  }
  
  private class ListListener implements ListSelectionListener {
    public void valueChanged(ListSelectionEvent event) {
      Object selection = list.getSelectedValue();
      
      if (selection != null) {
        try {
          // The cast holds because the model is filled only from getTransferDataFlavors.
          DataFlavor flavor = (DataFlavor)selection;
          
          // If the clipboard owner no longer supplies this flavor, getTransferData throws; the
          // catch only prints it, and the text area keeps its previous content.
          textArea.setText(loadTransferText(transferable.getTransferData(flavor), flavor));
        }
        catch (Throwable throwable) {
          throwable.printStackTrace();
        }
      }
    }
  }
  
  /**
   * Shows a flavor by its MIME type string, parameters included, rather than DataFlavor's longer
   * toString; the super call first applies selection colors and border.
   */
  private static class ListCellRendererExt extends DefaultListCellRenderer {
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
      super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
      
      String mimeType = ((DataFlavor)value).getMimeType();
      
      if (mimeType != null) {
        setText(mimeType);
      }
      
      return(this);
    }    
  }
  
  /**
   * A flavor that carries its own payload, so TransferableImpl can hand back data per flavor
   * without a separate map.
   */
  private static class DataFlavorImpl extends DataFlavor {
    private Object data = null;
    
    public DataFlavorImpl(String mimeType, String humanPresentableName, Object data) {
      super(mimeType, humanPresentableName);
      this.data = data;
    }
    
    public Object getTransferData() {
      return(data);
    }
  }
  
  /**
   * Holds DataFlavorImpl entries in insertion order; lookups walk the list and match with
   * DataFlavor.equals.
   */
  private static class TransferableImpl implements Transferable {
    private ArrayList flavors = new ArrayList();
    
    public TransferableImpl() {
      super();
    }
    
    public void addFlavor(DataFlavorImpl flavor) {
      flavors.add(flavor);
    }
    
    /**
     * Returns clones rather than the stored flavors, and null instead of an empty array when
     * nothing was added; loadFlavors checks for that null.
     */
    public DataFlavor[] getTransferDataFlavors() {
      int size = flavors.size();
      
      if (size > 0) {
        DataFlavor[] result = new DataFlavor[size];
        
        for (int index = 0; index < size; index++) {
          try {
            result[index] = (DataFlavor)((DataFlavor)flavors.get(index)).clone();
          }
          catch (Throwable throwable) {
            throwable.printStackTrace();
          }
        }
        
        return(result);
      }
      else {
        return(null);
      }
    }
    
    /**
     * Because DataFlavor.equals compares flavor content, a clone handed out by
     * getTransferDataFlavors still matches its stored original here.
     */
    public boolean isDataFlavorSupported(DataFlavor flavor) {
      if (flavor != null) {
        int size = flavors.size();
      
        for (int index = 0; index < size; index++) {
          if (((DataFlavor)flavors.get(index)).equals(flavor)) {
            return(true);
          }
        }
      }
      
      return(false);
    }
    
    /**
     * The first matching entry's payload is returned; a null flavor, no match, or a failing entry
     * ends in UnsupportedFlavorException.
     */
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
      if (flavor != null) {
        int size = flavors.size();
      
        for (int index = 0; index < size; index++) {
          if (((DataFlavor)flavors.get(index)).equals(flavor)) {
            try {
              return(((DataFlavorImpl)flavors.get(index)).getTransferData());
            }
            catch (Throwable throwable) {
              throwable.printStackTrace();
              break;
            }
          }
        }
      }

      throw(new UnsupportedFlavorException(flavor));
    }
  }
  
  /**
   * Lets the user pick a markup file, parses it in XHTML mode, and places the parsed document on
   * the system clipboard as HTML.
   */
  private class UploadListener implements ActionListener {
    public void actionPerformed(ActionEvent event) {
      JFileChooser chooser = new JFileChooser();

      chooser.setDialogTitle("Upload");
      chooser.setAcceptAllFileFilterUsed(true);
            
      // Extensions are given without dots.
      String[] fileEndings = {"xhtml", "html", "htm"};
      
      chooser.setFileFilter(new FileNameExtensionFilter(fileEndings, "Markup Files (*.xhtml;*html;*.htm)"));
        
      int selected = chooser.showSaveDialog(ClipboardViewer.this);
          
      if (selected == JFileChooser.APPROVE_OPTION) {
        File file = chooser.getSelectedFile();
          
        if (file != null) {
          try {
            XMLLoader loader = new XMLLoader();
            
            loader.setXHTML(true);
            
            // The file path becomes a file URL string used as the InputSource system id, so the
            // parser reads straight from the file.
            XMLSource document = loader.load(new InputSource(URLToolkit.newFileURL(file.toString()).toString()));
            
            TransferableImpl transferable = new TransferableImpl();
            
            transferable.addFlavor(new DataFlavorImpl("text/html; class=java.lang.String", "text/html", document.getDocument()));
            
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            
            if (clipboard != null) {
              // No owner is registered, so nothing is notified when the contents are later
              // replaced; update() then lists the new flavor.
              clipboard.setContents(transferable, null);
              update();
            }
          }
          catch (Throwable throwable) {
            // A failure before setContents leaves the clipboard unchanged; errors are only
            // printed.
            throwable.printStackTrace();
          }
        }
      }
    }
  }
}
