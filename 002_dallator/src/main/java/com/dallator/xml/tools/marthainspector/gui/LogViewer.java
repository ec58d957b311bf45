/*
 * Collects java.util.logging records from LogHelper sources and shows them in a frame: sources in
 * a list on the left, the selected source's records in a table above, and the selected record's
 * fields below. Each source gets a LogTableModel whose Handler joins the source's logger, so
 * records are kept from addSource on, whether or not the frame is built or shown. Choosing a
 * source installs its model in the table and selects the first record, which fills the detail
 * panel. buildLayout selects index 0, which JList ignores while the list is empty, so only a
 * source added before that call is preselected.
 */
package com.dallator.xml.tools.marthainspector.gui;

import com.dallator.util.awt.AwtUtils;
import com.dallator.xml.tools.marthainspector.Application;
import com.dallator.xml.tools.marthainspector.LogHelper;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.Vector;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

/**
 * The constructor only stores the application, and recordTable stays null until buildLayout runs;
 * updateRecordTable and the log handler check for that null before touching the UI.
 */
public class LogViewer
extends JFrame
{

  /**
   * Shared by every FieldPanel: bold for the labels and plain for the values, both monospaced at
   * 12 points.
   */
  private static final Font boldFont = new Font("Monospaced", Font.BOLD  , 12);
  private static final Font plainFont= new Font("Monospaced", Font.PLAIN , 12);
  
  /**
   * Reference to the application. 
   */
  private Application application = null;
  
  /**
   * List of table models, one for each source.
   */
  private Vector sources = new Vector();
  
  /**
   * The main panel.
   */
  private JPanel mainPanel = null;
  
  /**
   * The logger list.
   */
  private JList sourceList = null;

  /**
   * The record table.
   */
  private JTable recordTable = null;

  /**
   * The detail panel.
   */
  private RecordDetailPanel detailPanel = null;
  
  
  
  //------------------------------------------------------------------------
  // Constructor and initialization
  //------------------------------------------------------------------------
  
  /**
   * Creates the log viewer.
   */
  public LogViewer(Application application)
  { this.application = application;
  }
    
    
    
  /**
   * Builds the layout.
   */
  public void buildLayout()
  { 
    setTitle("Log Viewer");
    
    // Set icon of the browser.
    setIconImage(application.getMainIcon().getImage());

    // Create the main panel.
    mainPanel = new JPanel();
    mainPanel.setLayout(new BorderLayout());
    mainPanel.setBorder(new EmptyBorder(0, 3, 1, 3));
    getContentPane().add(mainPanel);
    
    // Create the menu
    JMenuBar menuBar = new JMenuBar();
    setJMenuBar(menuBar);
    
    JMenu actionMenu = new JMenu("Action");
    menuBar.add(actionMenu);

    JMenuItem clearItem = new JMenuItem("Clear");
    clearItem.addActionListener(new ClearListener());
    actionMenu.add(clearItem);
    
    // Create the content panel.
    JPanel contentPanel = new JPanel();
    contentPanel.setLayout(new BorderLayout());
    mainPanel.add(contentPanel, BorderLayout.CENTER);
    
    // Create the horizontal SplitPane
    JSplitPane horzSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
    horzSplitPane.setContinuousLayout(true);
    horzSplitPane.setDividerLocation(180);
    // A resize weight of 0.8 hands 80 percent of any extra width to the source list on the left;
    // the divider starts 180 pixels in.
    horzSplitPane.setResizeWeight(.8f);
    contentPanel.add(horzSplitPane, BorderLayout.CENTER);
    
    // Create the source list.
    sourceList = new JList(sources);
    // The list shows each LogTableModel through its toString, that is, the source's name, and
    // choosing one swaps the record table's model.
    sourceList.addListSelectionListener(new SourceSelectionListener());
    sourceList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    horzSplitPane.setLeftComponent(new JScrollPane(sourceList));
    

    // Create the vertical SplitPane
    JSplitPane vertSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
    vertSplitPane.setContinuousLayout(true);
    vertSplitPane.setDividerLocation(200);
    // Likewise, 80 percent of any extra height goes to the record table above the details.
    vertSplitPane.setResizeWeight(.8f);
    horzSplitPane.setRightComponent(vertSplitPane);
    
    // Create the record table
    recordTable = new JTable();
    recordTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // Any row selection, whether made by hand or by code in updateRecordTable and the log handler,
    // fills the detail panel.
    recordTable.getSelectionModel().addListSelectionListener(new RecordSelectionListener());
    vertSplitPane.setTopComponent(new JScrollPane(recordTable));
    
    JScrollPane detailScrollPane = new JScrollPane();
    vertSplitPane.setBottomComponent(detailScrollPane);
    
    // Set as the viewport view so its Scrollable methods govern scrolling; its parent is then the
    // JViewport that getScrollableTracksViewportWidth casts to.
    detailPanel = new RecordDetailPanel();
    detailScrollPane.setViewportView(detailPanel);
    
    // Create the button panel.
    JPanel statusPanel = new JPanel();
    mainPanel.add(statusPanel, BorderLayout.SOUTH);
    
    // Create the OK button.
    JButton okButton = new JButton("OK");
    // The button only hides the frame; the models and their handlers stay attached to the loggers
    // and keep collecting records.
    okButton.addActionListener(new HideListener());
    statusPanel.add(okButton);
    
    // Select the first source.
    sourceList.setSelectedIndex(0);
    
    // Center on parent
    AwtUtils.centerWindowRelativeTo(this, 800, 480, application.getMainFrame());
  }  
  
   

  //------------------------------------------------------------------------
  // Logger sources
  //------------------------------------------------------------------------
  
  /**
   * Adds a LogHelper to the viewer.
   */
  public void addSource(LogHelper source)
  { sources.add(new LogTableModel(source));
  }
  
  
  
  //------------------------------------------------------------------------
  // Record table
  //------------------------------------------------------------------------
  
  /**
   * Updates the record table.
   */
  private void updateRecordTable()
  { if (recordTable != null)
    { Object model = sourceList.getSelectedValue();
      // The selected value is null when nothing is selected, for example when no source was added,
      // and the table then keeps its current model.
      if (model != null)
      { recordTable.setModel((LogTableModel) model);
        // Selecting row 0 makes RecordSelectionListener show the first record; for a model with no
        // records nothing is selected and the detail panel is not updated.
        if (!((LogTableModel) model).getRecords().isEmpty())
        recordTable.getSelectionModel().setSelectionInterval(0, 0);
      }
    }
  }
  
	

	//------------------------------------------------------------------------
  // Inner class LogTableModel
  //------------------------------------------------------------------------
  
  private class LogTableModel
  extends AbstractTableModel
  {
  	
  	/**
  	 * Source for table model.
  	 */
  	private LogHelper source = null;
  	
  	/**
  	 * All logged record.
  	 */
  	private Vector records = new Vector();
  	  	

  	/**
  	 * Creates the table model.
  	 * @param source The logger to observe.
  	 */
  	public LogTableModel(LogHelper source)
  	{ this.source = source;
  	  // A new Handler starts at Level.ALL, so every record this logger lets through reaches
  	  // publish. The handler is added once per model and is not removed anywhere in this class.
  	  this.source.getLogger().addHandler(new LogHandler());
  	}
  	
  	
  	
  	/**
  	 * Returns the source.
  	 */
  	public LogHelper getSource()
  	{ return source;
  	}

  	
  	
  	/**
  	 * Returns the logged records.
  	 */
  	public Vector getRecords()
  	{ return records;
  	}
  	
  	
 
  	/**
  	 * Returns this datasource as String.
  	 */
  	public String toString()
  	{ return source.getName();
  	}
  	
  	
  	
  	/**
  	 * Clears records and fires an event for it.
  	 */
  	public void clearRecords()
  	{ int before = records.size();
  	  records.clear();
  	  // Rows 0 to before - 1 are reported deleted; for example, 5 records give rows 0 to 4. The
  	  // event fires on the calling thread, which for the Clear menu item is the event dispatch
  	  // thread.
  	  fireTableRowsDeleted(0, before - 1);
  	}
  	
    
    
    /**
     * Returns the column count.
     */
    public int getColumnCount()
    { return 3;
    }
    
    
    
    /**
     * Returns the column name for every column.
     */
    public String getColumnName(int column)
    { switch(column)
      { case 0 : return "Sequence Number";
        case 1 : return "Level";
        case 2 : return "Message";
        default : return "<ERROR>";
      }
    }
    
 
    
    /**
     * Returns the column classes.
     */
    public Class getColumnClass(int column)
    { switch (column)
      { case 0 : return String.class;
        // No renderer is registered for Level, so JTable falls back to its Object renderer, which
        // shows the level's toString.
        case 1 : return Level.class;
        case 2 : return String.class;
        default : return String.class;
      }
    }
    
    
    
    /**
     * Returns the row count.
     */
    public int getRowCount()
    { return records.size();
    }
    
    
    
    /**
     * Returns the value at the given cell.
     */
    public Object getValueAt(int row, int column)
    { switch (column)
      { case 0 : return Long.toString(((LogRecord) records.get(row)).getSequenceNumber());
        // The sequence number is turned into a string to match column 0's String class. The
        // message is the record's raw, unformatted message text.
        case 1 : return ((LogRecord) records.get(row)).getLevel();
        case 2 : return ((LogRecord) records.get(row)).getMessage();
        default : return null;
      }
    }
    
    

    /**
     * Returns true if the cell is editable.
     */
    public boolean isCellEditable(int x, int y)
    { return false;
    }

    
    
    
    
    
    
    // --------------------------------------------------------------------
    // Inner LogHandler class of LogTableModel
    // --------------------------------------------------------------------
    
    private class LogHandler
    extends Handler
    { 
    	public LogHandler()
    	{}
    	
    	/**
    	 * close and flush have nothing to do because publish puts each record straight into the
    	 * records vector.
    	 */
    	public void close()throws SecurityException
    	{}
    	
    	public void flush()
    	{}
    	
    	/**
    	 * Runs on whatever thread logs, and synchronized serialises concurrent publishers on this
    	 * handler. The record is stored first, so models not on display still collect records and
    	 * show them once selected.
    	 */
    	public synchronized void publish(final LogRecord record)
    	{ records.add(record);
    	  // The UI is touched only when the table exists and is showing this model; records for
    	  // other models appear when setModel later refreshes the table.
    	  if (recordTable != null && recordTable.getModel() == LogTableModel.this)
    	  { if (!SwingUtilities.isEventDispatchThread()) 
      		{ try
      		  { SwingUtilities.invokeLater(new Runnable()
      		 		{ public void run()
      		 		  { fireTableRowsInserted(records.size(), records.size());
      		 		  	// Selecting the last row makes RecordSelectionListener show the newest
      		 		  	// record, and the scroll brings that row into view.
      		 		  	recordTable.getSelectionModel().setSelectionInterval(recordTable.getRowCount() - 1, recordTable.getRowCount() - 1);
      		 		  	recordTable.scrollRectToVisible(recordTable.getCellRect(recordTable.getRowCount() - 1, 0, false));
      		 		  }
      		 		});
      		  }
      		  catch(Exception e)
      		  { e.printStackTrace();
      		  }
      		}
      		else
      		{ fireTableRowsInserted(records.size(), records.size());
      			// When already on the event dispatch thread, the same update runs at once instead
      			// of being queued.
      			recordTable.getSelectionModel().setSelectionInterval(recordTable.getRowCount() - 1, recordTable.getRowCount() - 1);
      			recordTable.scrollRectToVisible(recordTable.getCellRect(recordTable.getRowCount() - 1, 0, false));
      		}
    		}
    	}
    }
  }
  
  
  
          
	// ------------------------------------------------------------------------
  // Inner class RecordDetailPanel
	// ------------------------------------------------------------------------

  private class RecordDetailPanel
  extends JPanel
  implements Scrollable
	{
  	/**
  	 * Panels holding the field infos.
  	 */
  	private FieldPanel sequenceField = null;
  	/**
  	 * One FieldPanel per displayed LogRecord property, stacked top to bottom in this order.
  	 */
  	private FieldPanel levelField    = null;
  	private FieldPanel dateField     = null;
  	private FieldPanel threadField   = null;
  	private FieldPanel messageField  = null;
  	
  	
  	/**
  	 * Creates the detail panel.
  	 */
  	public RecordDetailPanel()
  	{ setLayout(new BorderLayout());
  	  setBorder(new EmptyBorder(2, 2, 2, 2));
  				
  	  // Create the infos panel.
  	  JPanel infoPanel = new JPanel();
  	  // The vertical box sits at NORTH, so the fields keep their preferred heights and any extra
  	  // space stays below them.
  	  infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.Y_AXIS));
  	  add(infoPanel, BorderLayout.NORTH);
  	  
  	  sequenceField = new FieldPanel("Sequence Number:");
  	  infoPanel.add(sequenceField);
  	  
  	  levelField = new FieldPanel("Level:");
  	  infoPanel.add(levelField);
  	  
    	dateField = new FieldPanel("Date:");
    	infoPanel.add(dateField);
    	
    	threadField = new FieldPanel("Thread Id:");
    	infoPanel.add(threadField);
    	
    	messageField = new FieldPanel("Message:");
    	infoPanel.add(messageField);        
  	}
  	

  	
  	/**
  	 * Displays the given record.
  	 * @param record The record to display.
  	 */
  	public void showRecord(LogRecord record)
  	{ if (record != null)
  		{ sequenceField.getValueArea().setText(Long.toString(record.getSequenceNumber()));
  		  levelField.getValueArea().setText(record.getLevel().toString());
  		  // The millisecond timestamp is shown through Date.toString, which uses the default time
  		  // zone.
  		  dateField.getValueArea().setText(new Date(record.getMillis()).toString());
  		  threadField.getValueArea().setText(Integer.toString(record.getThreadID()));
  		  messageField.getValueArea().setText(record.getMessage());
  		}
  		else
  		{ sequenceField.getValueArea().setText("");
  		  // A null record blanks every field.
  		  levelField.getValueArea().setText("");
  		  dateField.getValueArea().setText("");
  		  threadField.getValueArea().setText("");
  		  messageField.getValueArea().setText("");
  		}
  	}
  	
  	
  	
  	
  	
  	
  	//-------------------------------------------------------------------
  	// Inner class FieldPanel.
  	//-------------------------------------------------------------------
  	
  	private class FieldPanel
  	extends JPanel
  	{
  		/**
  		 * TextArea which shows the value.
  		 */
    	private WrappingTextArea valueArea = null;
  		
    	
    	
    	/**
    	 * Creates the panel.
    	 * @param label The label to display.
    	 */
    	public FieldPanel(String label)
    	{ setLayout(new BorderLayout());
    	  setBorder(new EmptyBorder(2, 2, 2, 2));
    	  
    	  // Create the label panel.
    	  JPanel labelArea = new JPanel();
    	  labelArea.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    	  labelArea.setBorder(new EmptyBorder(0, 0, 0, 6));
    	  // The 130-pixel preferred width lines up the value areas of all fields; the WEST slot of
    	  // BorderLayout uses only that width and stretches the height to the row.
    	  labelArea.setPreferredSize(new Dimension(130, 10));
    	  add(labelArea, BorderLayout.WEST);
    	  
    	  // Create the label.
    	  JLabel labelComponent = new JLabel(label);
    	  labelComponent.setFont(boldFont);
    	  labelArea.add(labelComponent);
    	  
      	// Create the value area.
      	valueArea = new WrappingTextArea();
      	valueArea.setFont(plainFont);
      	valueArea.setOpaque(false);
      	valueArea.setEditable(false);
      	// Wrapping at word boundaries lets long messages grow downward rather than widen the
      	// panel.
      	valueArea.setLineWrap(true);
      	valueArea.setWrapStyleWord(true);
      	add(valueArea, BorderLayout.CENTER);
    	}
    	
    	
    	
    	/**
    	 * Returns the value area.
    	 */
    	public JTextArea getValueArea()
    	{ return valueArea;
    	}
    	
    	
    	private class WrappingTextArea
    	extends JTextArea
      {
      	// Keeps the area transparent after a look and feel change.
      	public void updateUI()
      	{ super.updateUI();
      		setOpaque(true);
      		setOpaque(false);
      	}
      }
  	}






		/* (non-Javadoc)
		 * @see javax.swing.Scrollable#getPreferredScrollableViewportSize()
		 */
		public Dimension getPreferredScrollableViewportSize()
		{ return null;
		}





		/* (non-Javadoc)
		 * @see javax.swing.Scrollable#getScrollableBlockIncrement(java.awt.Rectangle, int, int)
		 */
		public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction)
		{ switch (orientation)
			{ case SwingConstants.HORIZONTAL : return visible.width;
				// A block step scrolls one full visible extent. The panel tracks the viewport
				// width only while that viewport is at least 200 pixels wide; below that it takes
				// its preferred width and the scroll pane scrolls sideways.
				case SwingConstants.VERTICAL   : return visible.height;
				default : throw new IllegalArgumentException("Invalid orientation: " + orientation);
			}
		}





		/* (non-Javadoc)
		 * @see javax.swing.Scrollable#getScrollableTracksViewportHeight()
		 */
		public boolean getScrollableTracksViewportHeight()
		{ return false;
		}





		/* (non-Javadoc)
		 * @see javax.swing.Scrollable#getScrollableTracksViewportWidth()
		 */
		public boolean getScrollableTracksViewportWidth()
		{ return ((JViewport) getParent()).getWidth() >= 200;
		}





		/* (non-Javadoc)
		 * @see javax.swing.Scrollable#getScrollableUnitIncrement(java.awt.Rectangle, int, int)
		 */
		public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction)
		{ switch (orientation)
			{ case SwingConstants.HORIZONTAL : return visible.width / 10; 
				// A unit step is a tenth of the visible extent, for example 15 pixels for a
				// 150-pixel-high view; integer division gives 0 below 10 pixels.
				case SwingConstants.VERTICAL   : return visible.height / 10;
				default : throw new IllegalArgumentException("Invalid orientation: " + orientation);
			}
		}
	}
  
  
  
  
  
    
  //------------------------------------------------------------------------
  // ClearListener
  //------------------------------------------------------------------------
  
  /**
   * Clears the current selected source.
   */
  private class ClearListener 
  implements ActionListener
  {
    /**
     * Clears only the source selected in the list. That model is also the one installed in the
     * record table, so the deleted-rows event empties the table.
     */
    public void actionPerformed(ActionEvent event)
    { 
    	LogTableModel model = (LogTableModel) sourceList.getSelectedValue();
      if (model != null)
      { model.clearRecords();
      }
    }
  }  
    
    
    
    
  
  //------------------------------------------------------------------------
  // HideListener
  //------------------------------------------------------------------------
 
  /**
   * Hides the dialog.
   */
  private class HideListener
  implements ActionListener
  { public void actionPerformed(ActionEvent event)
    { LogViewer.this.setVisible(false);
    }
  }
  
  
  
  
  
  //-----------------------------------------------------------------------
  // SourceSelectionListener
  //-----------------------------------------------------------------------
  
  /**
   * Updates the record table when a new source model is getting
   * selected.
   */
  private class SourceSelectionListener
  implements ListSelectionListener
  { public void valueChanged(ListSelectionEvent event)
    { updateRecordTable();
    }
  }
  
  
  
  
  
  
  //-----------------------------------------------------------------------
  // RecordSelectionListener
  //-----------------------------------------------------------------------
  
  /**
   * Shows the details of the record that is getting selected.
   */
  private class RecordSelectionListener
  implements ListSelectionListener
  { public void valueChanged(ListSelectionEvent event)
    { int selectedRow = recordTable.getSelectedRow();
      // -1 means no row is selected, as after clearing, and the detail panel is then left
      // unchanged.
      if (selectedRow != -1)
      { LogRecord record = (LogRecord) ((LogTableModel) recordTable.getModel()).getRecords().get(selectedRow);
      	// The view row serves directly as the record index; the table has no row sorter, so view
      	// and model rows coincide.
      	detailPanel.showRecord(record);
      }
    }
  }
  
  
  
  
  // ------------------------------------------------------------------------
  // Utility methods.
  // ------------------------------------------------------------------------
  
  private static Vector levelNames()
  { Vector names = new Vector();
    names.add("None");
    names.add("Severe");
    names.add("Warning");
    names.add("Info");
    names.add("Config");
    names.add("Fine");
    names.add("Finer");
    names.add("Finest");
    names.add("All");
    return names;
  }
  
  
  
  private static int levelToIndex(Level level)
  { if (level != null)
    { if (level.equals(Level.OFF))     return 0;
      if (level.equals(Level.SEVERE))  return 1;
      if (level.equals(Level.WARNING)) return 2;
      if (level.equals(Level.INFO))    return 3;
      if (level.equals(Level.CONFIG))  return 4;
      if (level.equals(Level.FINE))    return 5;
      if (level.equals(Level.FINER))   return 6;
      if (level.equals(Level.FINEST))  return 7;
      if (level.equals(Level.ALL))     return 8;
    }
    return 8;
  }
  
  
  
  private static Level indexToLevel(int index)
  { switch(index)
    { case 0 : return Level.OFF;
      case 1 : return Level.SEVERE;
      case 2 : return Level.WARNING;
      case 3 : return Level.INFO;
      case 4 : return Level.CONFIG;
      case 5 : return Level.FINE;
      case 6 : return Level.FINER;
      case 7 : return Level.FINEST;
      case 8 : return Level.ALL;
      default : return Level.ALL;
    }
  }  
}
