/*
 * Lists the layout attributes of one BlockBox in a two-column table: its DOM node, its formatter,
 * the four rectangles from content to margin box, four flags and the replaced element class.
 * PropertyTableModel turns every value into a string when the row is added, so the table holds a
 * snapshot taken at construction. isCellEditable is not overridden, so AbstractTableModel keeps
 * every cell read-only.
 */
package com.dallator.xml.tools.marthainspector.gui;

import com.dallator.xml.core.view.css.BlockBox;

import java.awt.Rectangle;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

public class ViewAttributesPanel
extends JTable
{
  public ViewAttributesPanel()
  { setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    setModel(new PropertyTableModel());
  }
	
  
  
  /**
   * Creates the ViewAttributesPanel on the given Box.
   */
  public ViewAttributesPanel(BlockBox box)
  { setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
    PropertyTableModel model = new PropertyTableModel();
    // Filled before setModel because populate fires no events, and the JTable builds its two
    // columns only when the model is installed. A null box leaves zero columns.
    model.populate(box);
    setModel(model);
  }
	

  // --------------------------------------------------------------------------
  // UI classes
  // --------------------------------------------------------------------------
  
  private class PropertyTableModel
  extends AbstractTableModel
  {
    /**
     * columnCount stays 0 until populate receives a non-null box.
     */
    private int columnCount = 0;
    private int rowCount    = 0;
  	
  	private Vector names    = new Vector();
  	private Vector values   = new Vector();
  	  	
  	
    
    public PropertyTableModel()
    { super();
      
    }
    
    
    
  	public int getColumnCount()
  	{ return columnCount;
  	}

  	
  	
    public String getColumnName(int column)
    { switch(column)
      { case 0 : return "Property";
        case 1 : return "Value";
        default : return "Undefined";
      }
    }

    
    
  	public int getRowCount()
  	{ return rowCount;
  	}

  	
  	
    public Object getValueAt(int row, int column)
    { switch (column)
      { case 0 : return names.get(row);
        case 1 : return values.get(row);
        default : return "";
      }
    }

    
    
    
    /**
     * Only appends rows, so calling it twice lists every property twice.
     */
    public void populate(BlockBox box)
    { if (box != null)
      { columnCount = 2;
        addRow(box.getNode(), "DOM Node");
        addRow(box.getFormatter(), "Formatter");
        
        { BlockBox boxView = box;
          addRow(formatRectangle(boxView.getContentBox().toRectangle()), "Content");
          addRow(formatRectangle(boxView.getPaddingBox().toRectangle()), "Padding");
          addRow(formatRectangle(boxView.getBorderBox().toRectangle()), "Border");
          addRow(formatRectangle(boxView.getMarginBox().toRectangle()), "Margin");

          // Concatenation with an empty string turns each boolean into true or false.
          addRow(boxView.isAnonymous() + "", "isAnoynmous");
          addRow(boxView.isAnonymousReplacedElement() + "", "isAnoynmousReplacedElement");
          addRow(boxView.isAnonymousCaptionContainer() + "", "isAnonymousCaptionContainer");
          addRow(boxView.isGeneratedContent() + "", "isGenerated");

          
          // Concatenation also turns a null class into the text null.
          addRow(boxView.getReplacedElementClass() + "", "Replaced Element Class");



          
        }
      }
    }
    
    
    
    
    /**
     * The value comes first and the name second. rowCount grows by one with each call, and only
     * this method adds to names and values, so it always equals their size.
     */
    private void addRow(Object value, String name)
    { rowCount++;
      names.add(name);
      if (value != null)
      { values.add(value.toString());
      }
      else
      { values.add("null");
      }
    }
    
    
    
    
    
    /**
     * A rectangle at 10,20 sized 100 by 50 gives "x: 10, y: 20, width: 100, height: 50".
     */
    private String formatRectangle(Rectangle rectangle)
    { if (rectangle != null)
      { return "x: " + rectangle.x + ", y: " + rectangle.y +
               ", width: " + rectangle.width + ", height: " + rectangle.height;
      }
      else
      { return "null";
      }
    }
  }
}
