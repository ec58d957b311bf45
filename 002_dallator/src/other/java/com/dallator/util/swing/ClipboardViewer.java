/*
 * A frame that lists the data flavors on the system clipboard, shows the selected flavor's data as
 * text, and can put an HTML file's text onto the clipboard. refresh() reads the clipboard once
 * into the contents field, fills the list with its flavors and selects the first. That selection
 * triggers the listener, which fetches the flavor's data from the stored Transferable and formats
 * it through TransferDataFormatter. The upload action loads a chosen file with XMLSourceLoader,
 * wraps its document string in a ClipboardContents offering one text/html flavor, puts it on the
 * clipboard and refreshes. ClipboardContents holds ContentFlavor entries, each a DataFlavor that
 * carries its own data.
 */
package com.dallator.util.swing;

import com.dallator.util.awt.TransferDataFormatter;
import com.dallator.util.text.XMLSource;
import com.dallator.util.text.XMLSourceLoader;
import com.dallator.util.urlhandler.UrlUtil;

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

public class ClipboardViewer
  extends JFrame 
{
  
  private JList     flavorList    = null;
  private JTextArea contentArea   = null;
  
  /**
   * This is a snapshot from the last refresh. Selections read from it rather than from the live
   * clipboard, so the data shown matches the listed flavors until Update is pressed.
   */
  private Transferable contents   = null;

	private TransferDataFormatter converter = new TransferDataFormatter();
  
  
  public ClipboardViewer()
  {
    setTitle("Clipboard Viewer");
    
    JPanel mainPanel = new JPanel();
      mainPanel.setLayout(new BorderLayout());
      getContentPane().add(mainPanel);
    // main components
    JSplitPane mainSplit = new JSplitPane();
      mainSplit.setDividerLocation(300);
      mainPanel.add(mainSplit, BorderLayout.CENTER);
    // flavor list
    flavorList = new JList();
      flavorList.setCellRenderer(new FlavorCellRenderer());
      flavorList.addListSelectionListener(new FlavorSelectionListener());
      mainSplit.setLeftComponent(new JScrollPane(flavorList));
    // content area
    contentArea = new JTextArea();
      mainSplit.setRightComponent(new JScrollPane(contentArea));
    // button panel
    JPanel sidePanel = new JPanel();
      sidePanel.setLayout(new FlowLayout());
      mainPanel.add(sidePanel, BorderLayout.NORTH);
    // buttons
    JButton refreshButton = new JButton("Update");
      refreshButton.addActionListener(new RefreshListener());
      sidePanel.add(refreshButton);
    JButton uploadButton  = new JButton("Upload HTML...");
      uploadButton.addActionListener(new UploadListener());
      sidePanel.add(uploadButton);
    
    // Filling the list here means the frame shows the current clipboard from its first display.
    refresh();
  }
  
  
  public void refresh()
  {
    // The text is cleared first because an empty flavor list selects nothing, and the old text
    // would otherwise stay.
    contentArea.setText("");
    flavorList.setModel(buildFlavorModel());
    // Selecting a row fires valueChanged, which loads that flavor's text. On an empty model JList
    // ignores the index, so no event fires.
    flavorList.setSelectedIndex(0);
  }
  
  private ListModel buildFlavorModel()
  {
    DefaultListModel model = new DefaultListModel();
     Toolkit toolkit = getToolkit();
    if (toolkit != null)
    {
       Clipboard clipboard = toolkit.getSystemClipboard();
      if (clipboard != null)
      {
        // This is reassigned only when a toolkit and clipboard exist; otherwise the previous
        // snapshot stays in place.
        this.contents = clipboard.getContents(null);
        if (contents != null)
        {
           DataFlavor[] flavors = this.contents.getTransferDataFlavors();
          if (flavors != null)
          {
            for (int flavorIndex = 0; flavorIndex < flavors.length; flavorIndex++)
            {
              model.addElement(flavors[flavorIndex]);
            }
          }
        }
      }
    }
    return model;
  }
  
  /**
   * Any Throwable from the formatter becomes bracketed error text in the area instead of
   * propagating, and a null result gets its own message.
   */
  private String flavorText(Object o, DataFlavor flavor)
  {
    try
    {
       String text = converter.toText(o, flavor);
      if (text == null)
      {
        return "[Error - No transfer data object available]";
      }
      else
      {
        return text;
      }
    }
    catch (Throwable t)
    {
      return "[Error - " + t.toString() + "]";
    }
  }
  
  
  private class FlavorSelectionListener
    implements ListSelectionListener
  {
    public void valueChanged(ListSelectionEvent event)
    {
       // The selected value is null when the selection is cleared, for example while refresh()
       // swaps in a new model.
       Object selectedValue = flavorList.getSelectedValue();
      if (selectedValue != null)
      {
        try
        {
           DataFlavor selectedFlavor = (DataFlavor)selectedValue;
          // This can throw if the clipboard owner has changed since the snapshot. The stack trace
          // is printed and the area keeps its current text.
          Object o = contents.getTransferData(selectedFlavor);
          contentArea.setText(flavorText(o, selectedFlavor));
        }
        catch (Throwable t)
        {
          t.printStackTrace();
        }
      }
    }
		
  }
  
  private class RefreshListener
    implements ActionListener
  {
    public void actionPerformed(ActionEvent event)
    {
      refresh();
    }
  }
  
  private class UploadListener
    implements ActionListener
  {
    public void actionPerformed(ActionEvent event)
    {
       javax.swing.JFileChooser fileChooser = new javax.swing.JFileChooser();
        fileChooser.setDialogTitle("Upload");
        fileChooser.setAcceptAllFileFilterUsed(true);
        // Only the three markup extensions are filtered, but the accept-all filter stays available
        // in the chooser.
        fileChooser.setFileFilter(new ExtensionFileFilter(new String[] { "xhtml", "html", "htm" }
                                                           , "Markup Files (*.xhtml;*html;*.htm)"));
      if (fileChooser.showSaveDialog(ClipboardViewer.this) == JFileChooser.APPROVE_OPTION)
      {
        File selectedFile = fileChooser.getSelectedFile();
        if (selectedFile != null)
        {
          try
          {
            XMLSourceLoader loader = new XMLSourceLoader();
              loader.setDetectCharset(true);
             // The file path becomes a file URL string, used as the SAX InputSource system id,
             // with charset detection turned on.
             XMLSource xmlSource = loader.loadXml(new InputSource(UrlUtil.fileUrl(selectedFile.toString()).toString()));
           
             ClipboardContents contents = new ClipboardContents();
              // The loaded file text (getDocument() returns it as a String) is offered as the flavor's data,
              // under the MIME type text/html with String as its declared representation class.
              contents.addEntry(new ContentFlavor(  "text/html; class=java.lang.String", "text/html"
                                                  , xmlSource.getDocument()));
             Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            if (clipboard != null)
            {
              // With a null owner, no lostOwnership notice is delivered when another program
              // replaces these contents.
              clipboard.setContents(contents, null);
              // Refreshing re-reads the clipboard so the list shows the newly placed text/html
              // flavor.
              refresh();
            }
          }
          catch (Throwable t)
          {
            t.printStackTrace();
          }
        }
      }
    }
  }
  
  
  private static class FlavorCellRenderer
    extends DefaultListCellRenderer
  {
    public Component getListCellRendererComponent(  JList list, Object value, int index
                                                 , boolean isSelected, boolean cellHasFocus)
    {
      // super sets the selection colors and border; only the label text is then replaced by the
      // MIME type. The cast relies on buildFlavorModel adding only DataFlavor objects.
      super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
       DataFlavor flavor = (DataFlavor)value;
       String mimeType = flavor.getMimeType();
      if (mimeType != null)
      {
        setText(mimeType);
      }
      return this;
    }
  }
  
  
  private static class ClipboardContents
    implements Transferable
  {
    /**
     * The list holds ContentFlavor objects, each serving both as an offered flavor and as the
     * holder of its data.
     */
    private ArrayList entries = new ArrayList();
    
    
    public ClipboardContents()
    {
			super();
    }
    
    public void addEntry(ContentFlavor entry)
    {
      entries.add(entry);
    }
    
    
    /**
     * The method returns clones so callers cannot alter the stored entries, and returns null
     * rather than an empty array when nothing has been added.
     */
    public DataFlavor[] getTransferDataFlavors()
    {
       int listSize = entries.size();
      if (listSize > 0)
      {
         DataFlavor flavors[] = new DataFlavor[listSize];
        for (int index = 0; index < listSize; index++)
        {
          try
          {
            // If cloning fails, that array slot stays null while the other flavors are still
            // returned.
            flavors[index] = (DataFlavor)((DataFlavor)entries.get(index)).clone();
          }
          catch (Throwable t)
          {
            t.printStackTrace();
          }
        }
        return flavors;
      }
      else
      {
        return null;
      }
    }

    public boolean isDataFlavorSupported(DataFlavor flavor)
    {
      if (flavor != null)
      {
        int listSize = entries.size();
        for (int index = 0; index < listSize; index++)
        {
          // DataFlavor.equals compares MIME type and representation class, not identity, so a
          // plain DataFlavor built from the same type string matches.
          if (((DataFlavor)entries.get(index)).equals(flavor))
          {
            return true;
          }
        }
      }
      return false;
    }

    public Object getTransferData(DataFlavor flavor)
      throws UnsupportedFlavorException, IOException
    {
      if (flavor != null)
      {
        int listSize = entries.size();
        for (int index = 0; index < listSize; index++)
        {
          // The first matching entry wins. A failing getData breaks out of the loop and falls
          // through to the exception below.
          if (((DataFlavor)entries.get(index)).equals(flavor))
          {
            try 
            {
              return ((ContentFlavor)entries.get(index)).getData();
            }
            catch (Throwable t)
            {
              t.printStackTrace();
              break;
            }
          }
        }
      }
      // This is reached for a null flavor, for no match, or after a getData failure.
      throw new UnsupportedFlavorException(flavor);
    }
  }
  
  private static class ContentFlavor
    extends DataFlavor
  {
    private Object data;
    
    
    /**
     * The class parameter in the MIME type string sets the flavor's representation class, which
     * DataFlavor loads at construction.
     */
    public ContentFlavor(String mimeType, String presentableName, Object data)
    {
			super(mimeType, presentableName);
      this.data = data;
    }

    public Object getData()
    {
      return data;
    }
  }
  
}
