/*
 * Shows a CSS computed style as a sorted two-column JTable of property name and value, filled once
 * from a ComputedStyleView and DOM node or from a BlockBox. ComputedStyleModel merges the property
 * names of the default initial style with those of the given style. For each row it stores a
 * Vector of display strings. For the six absolute length units that Vector holds the value in its
 * own unit first, then converted to the other five; any other value is a single string.
 * ValueRenderer shows the first string, and ValueEditor lists every string in a drop-down when a
 * row has more than one.
 */
package com.dallator.xml.tools.marthainspector.gui;

import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;
import com.dallator.xml.core.model.style.ComputedStyleView;
import com.dallator.xml.core.view.css.BlockBox;

import java.awt.Component;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import org.w3c.dom.Node;
import com.dallator.w3c.dom.css.CSSPrimitiveValue;

/**
 * The three constructors differ only in how the model gets its data; the no-argument constructor
 * leaves a model with no columns and no rows.
 */
public class ComputedStylePanel
extends JTable
{
  /**
   * Resolution in dots per inch used for unit conversion.
   */
  private static final int DPI = 96;
  
  
  /**
   * Creates an empty ComputedStylePanel.
   */
  public ComputedStylePanel()
  { super();
    // Column 1 reports Vector.class, so JTable picks these class-keyed defaults for the value
    // cells, while column 0 keeps the standard String handling.
    setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    setDefaultRenderer(Vector.class, new ValueRenderer());
    setDefaultEditor(Vector.class, new ValueEditor());
    // The model stays unloaded with a column count of 0, so the table shows no columns.
    setModel(new ComputedStyleModel());
  }
  
  
  
  
  /**
   * Creates a ComputedStylePanel with the given attributes.
   */
  public ComputedStylePanel(ComputedStyleView view, Node node)
  { super();
    setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    setDefaultRenderer(Vector.class, new ValueRenderer());
    setDefaultEditor(Vector.class, new ValueEditor());
    ComputedStyleModel model = new ComputedStyleModel();
    // The model is loaded before setModel because loadStyle fires no table events, and the JTable
    // builds its two columns only when the model is installed. A document node leaves the model
    // empty.
    model.load(view, node);
    setModel(model);
  }
	
 
  
  /**
   * Creates an ComputedStylePanel with the given Box.
   */
  public ComputedStylePanel(BlockBox box)
  { super();
    setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    setDefaultRenderer(Vector.class, new ValueRenderer());
    setDefaultEditor(Vector.class, new ValueEditor());
    ComputedStyleModel model = new ComputedStyleModel();
    // A null box leaves the model empty, with no columns and no rows.
    model.loadBox(box);
    setModel(model);
  }



  

  // --------------------------------------------------------------------------
  // UI classes
  // --------------------------------------------------------------------------

  /**
   * TableModel that can display computed values.
   */
  public class ComputedStyleModel
  extends AbstractTableModel
  {
    /**
     * Columns and rows.
     */
    private int columnCount = 0;
    /**
     * Both counts stay 0 until loadStyle sets them.
     */
    private int rowCount    = 0;
   
    /**
     * Data vectors.
     */ 
    private Vector propertyNames    = new Vector();
    /**
     * Entry i of values belongs to entry i of propertyNames. It is a Vector holding at least one
     * display string, which ValueRenderer relies on when it reads entry 0.
     */
    private Vector values           = new Vector();      
  	

    
    
    /**
     * Returns the column count.
     */
    public int getColumnCount()
    { return columnCount;
    }

  	
  	
    
    /**
     * Returns the name for every column.
     */
    public String getColumnName(int column)
    { switch(column)
      { case 0 : return "Property";
        case 1 : return "Computed value";
        default : return "Undefined";
      }
    }

    
    

    /**
     * Returns the column class for every column.
     */
    public Class getColumnClass(int column)
    { switch(column)
      { case 0 : return String.class;
        // Reporting Vector.class routes the value cells to the Vector renderer and editor
        // registered in the constructors.
        case 1 : return Vector.class;
        default : return String.class;
      }
    }


    
    
    /**
     * Returns the number of row. This is the number of properties.
     */
  	public int getRowCount()
  	{ return rowCount;
  	}

  	
  	
    
    /**
     * Returns the object associated with the given cell. 
     */
    public Object getValueAt(int row, int column)
    { switch (column)
      { case 0 : return propertyNames.get(row);
        // Column 1 returns the whole Vector, not a string, and ValueRenderer picks its first
        // entry.
        case 1 : return values.get(row);
        default : return "";
      }
    }

    
    
    
    
    /**
     * Returns true, if the given cell is editable.
     */
    public boolean isCellEditable(int row, int column)
    { switch (column)
      { case 1 : return ((Vector) values.get(row)).size() > 1;
        // Column 1 opens the drop-down only for rows with unit variants (more than one string).
        // setValueAt is not overridden, so AbstractTableModel discards the chosen entry and the
        // row keeps showing its first string.
        default : return false;
      }
    }

    
            
    
    /**
     * Loads the display with the given attributes.
     */
    public void load(ComputedStyleView view, Node node)
    { if (node.getNodeType() != Node.DOCUMENT_NODE)
      { loadStyle(view.getComputedStyle(node));  
      }
    }  
    
    
    
    
    /**
     * Loads the display with the given attributes.
     */
    public void loadBox(BlockBox box)
    { if (box != null)
      { loadStyle(box.getComputedStyle());
      }
    }
      
    
    
    
    /**
     * Loads the table model with the given style
     * @param style The style to load.
     */
    private void loadStyle(CSSStyleDeclarationImpl style)
    {
      // Sort and count the properties.
      CSSStyleDeclarationImpl defaultStyle = ComputedCSSStyleDeclarationStatics.DEFAULT_INITIALSTYLE;
      // A TreeSet keeps the names sorted and drops duplicates, so a property found in both the
      // default initial style and the given style yields one row. This local set hides the field
      // of the same name, which is reached below as this.propertyNames.
      TreeSet propertyNames = new TreeSet();
      for(int i = 0; i < defaultStyle.getLength(); i++)
      { propertyNames.add(defaultStyle.item(i));
      }
      for(int i = 0; i < style.getLength(); i++)
      { propertyNames.add(style.item(i));
      }
      
      Iterator iterator = propertyNames.iterator();
      // rowCount is taken from the merged set before any rows are added; the loop adds exactly one
      // name and one value per element, so the counts agree.
      columnCount = 2;
      rowCount    = propertyNames.size();
      
      while(iterator.hasNext())
      { String propertyName = (String) iterator.next();
        this.propertyNames.add(propertyName);

      	Vector value = new Vector();
      	
      	// The value is looked up in the given style only, so a name that comes solely from the
      	// default initial style gets the placeholder below.
      	CSSValueImpl cssValue =(CSSValueImpl) style.getPropertyCSSValue(propertyName);
      	if (cssValue != null)
      	{	short primitiveType = cssValue.getPrimitiveType();
      		
      		// Only these six absolute length types get converted variants. Any other type, such as
      		// percentages or ems, is shown once as the style's text value.
      		if ((primitiveType == CSSPrimitiveValue.CSS_CM) ||
      				(primitiveType == CSSPrimitiveValue.CSS_IN) || 
      				(primitiveType == CSSPrimitiveValue.CSS_MM) || 
      				(primitiveType == CSSPrimitiveValue.CSS_PC) ||
      				(primitiveType == CSSPrimitiveValue.CSS_PT) ||
      				(primitiveType == CSSPrimitiveValue.CSS_PX))
      		{ addUnitVariants(value, primitiveType, (CSSValueImpl) style.getPropertyCSSValue(propertyName));
      	  }
      		else
      		{ value.add(style.getPropertyValue(propertyName));
      		}
      	}
      	else
      	{ value.add("<NO STYLE DEFINED>");
      	}
      	// Added at the same index as the name, which keeps the two vectors parallel.
      	values.add(value);
      }
    }
    
    
    
    
    /**
     * Formats the given float value in respect of the type with a String.
     */
    private String formatValue(CSSValueImpl cssValue, short primitiveType)
    { float value = cssValue.getFloatValue(primitiveType, DPI);
    	// Float.toString gives text such as 2.54 or 1.0, so a one-inch value reads "1.0 inch".
    	String text = new Float(value).toString();
    	// Only the six length types reach this method, so each result gets a unit suffix.
    	switch(primitiveType)
    	{	case CSSPrimitiveValue.CSS_CM   : text += " cm";    break;
    		case CSSPrimitiveValue.CSS_IN   : text += " inch";  break;
    		case CSSPrimitiveValue.CSS_MM   : text += " mm";    break;
    		case CSSPrimitiveValue.CSS_PC   : text += " pc";    break;	
    		case CSSPrimitiveValue.CSS_PT   : text += " pt";    break;
    		case CSSPrimitiveValue.CSS_PX   : text += " px";    break;	
    	}
      return text;
    }
    
    
    
    
    /**
     * Adds all value variants to the given vector.
     */
    private void addUnitVariants(Vector vector, short primitiveType, CSSValueImpl cssValue)
    { vector.add(formatValue(cssValue, primitiveType));
    	// The first entry, in the value's own unit, is what the table shows. The other five follow
    	// in a fixed order per unit: CSS_IN, for example, gives inch, mm, cm, pt, pc, px, so every
    	// variant vector has six entries.
    	switch(primitiveType)
    	{	case CSSPrimitiveValue.CSS_CM : 
    			vector.add(formatValue(cssValue, CSSPrimitiveValue.CSS_MM));
    			vector.add(formatValue(cssValue, CSSPrimitiveValue.CSS_IN));
    			vector.add(formatValue(cssValue, CSSPrimitiveValue.CSS_PT));
    			vector.add(formatValue(cssValue, CSSPrimitiveValue.CSS_PC));
    			vector.add(formatValue(cssValue, CSSPrimitiveValue.CSS_PX));
    			break;	
    	
    		case CSSPrimitiveValue.CSS_IN : 
    			vector.add(formatValue(cssValue, CSSPrimitiveValue.CSS_MM));
    			vector.add(formatValue(cssValue, CSSPrimitiveValue.CSS_CM));
    			vector.add(formatValue(cssValue, CSSPrimitiveValue.CSS_PT));
    			vector.add(formatValue(cssValue, CSSPrimitiveValue.CSS_PC));
    			vector.add(formatValue(cssValue, CSSPrimitiveValue.CSS_PX));
    			break;	
    		
    		case CSSPrimitiveValue.CSS_MM : 
    			vector.add(formatValue(cssValue, CSSPrimitiveValue.CSS_CM));
    			vector.add(formatValue(cssValue, CSSPrimitiveValue.CSS_IN));
    			vector.add(formatValue(cssValue, CSSPrimitiveValue.CSS_PT));
    			vector.add(formatValue(cssValue, CSSPrimitiveValue.CSS_PC));
    			vector.add(formatValue(cssValue, CSSPrimitiveValue.CSS_PX));
    			break;	
    		
    		case CSSPrimitiveValue.CSS_PC : 
    			vector.add(formatValue(cssValue, CSSPrimitiveValue.CSS_CM));
    			vector.add(formatValue(cssValue, CSSPrimitiveValue.CSS_MM));
    			vector.add(formatValue(cssValue, CSSPrimitiveValue.CSS_IN));
    			vector.add(formatValue(cssValue, CSSPrimitiveValue.CSS_PT));
    			vector.add(formatValue(cssValue, CSSPrimitiveValue.CSS_PX));
    			break;	
				
    		case CSSPrimitiveValue.CSS_PT : 
    			vector.add(formatValue(cssValue, CSSPrimitiveValue.CSS_CM));
    			vector.add(formatValue(cssValue, CSSPrimitiveValue.CSS_MM));
    			vector.add(formatValue(cssValue, CSSPrimitiveValue.CSS_IN));
    			vector.add(formatValue(cssValue, CSSPrimitiveValue.CSS_PC));
    			vector.add(formatValue(cssValue, CSSPrimitiveValue.CSS_PX));
    			break;	
    		
    		case CSSPrimitiveValue.CSS_PX : 
    			vector.add(formatValue(cssValue, CSSPrimitiveValue.CSS_CM));
    			vector.add(formatValue(cssValue, CSSPrimitiveValue.CSS_MM));
    			vector.add(formatValue(cssValue, CSSPrimitiveValue.CSS_IN));
    			vector.add(formatValue(cssValue, CSSPrimitiveValue.CSS_PC));
    			vector.add(formatValue(cssValue, CSSPrimitiveValue.CSS_PT));
    			break;	
    	}
    }
  }
 
  
  
  /**
   * Renderer for a Vector of values. Only renders the first
   * entry. 
   */
  public 	class ValueRenderer
   extends DefaultTableCellRenderer
   {	
    /**
     * Renders the first entry of the value vector.
     */
    public Component getTableCellRendererComponent( JTable table, 
                                                    Object value,
                                                    boolean isSelected, 
                                                    boolean hasFocus,
                                                    int row, 
                                                    int column)
    { return super.getTableCellRendererComponent(table, ((Vector) value).get(0), isSelected, hasFocus, row, column);
    }

  }
  
	
	
	
  /**
   * Editor which displays the value vector within
   * a drop down list.
   */
  public 	class ValueEditor
   extends DefaultCellEditor
   {
    /**
     * Creates the ValueEditor.
     */
    public ValueEditor()
    { super(new JComboBox());
    }

    
    
    
   /**
    * Returns the editor for the given vector value.
    */
   public Component getTableCellEditorComponent(JTable table,
                                                Object value,
                                                boolean isSelected,
                                                int row,
                                                int column)
   { JComboBox editor = (JComboBox) getComponent();
     // getComponent returns the one JComboBox passed to the super constructor. Every edit reuses
     // it, so it must be emptied before it is refilled.
     Vector    values = (Vector) value;
     int       length = values.size();
     
   	 // Remove the last selected values.
     editor.removeAllItems();

   	 // Add the given values.
   	 for(int i = 0; i < length; i++)
   	 { editor.addItem(values.get(i));
   	 }
  	 // The combo lists the strings in vector order, with the own-unit value first.
  	 return editor;
   }		
  }
}
