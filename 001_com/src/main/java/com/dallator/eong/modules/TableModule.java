/*
 * Adds table editing to an XHTML editor kit and reports table properties back as JSON.
 * registerActions puts nine named actions into the kit and then builds the trait handlers that
 * read and write cell, row, column and table attributes. Each property action parses its
 * ActionEvent command string as a JSON object and hands it to a StyleEditOperation subclass, whose
 * applyEdit sends each key present through the matching handler. The get...Properties methods work
 * the other way: a new builder refreshes each handler, collects the current values into a JSON
 * object, and returns null when the caret touches no cell, column or table. The handler fields are
 * shared by editors and builders and stay null until registerActions has run, so it must be called
 * before any property read or performed property action.
 */
package com.dallator.eong.modules;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.action.DefaultXMLAction;
import com.dallator.edf.action.InsertionAction;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.editop.DefaultElementList;
import com.dallator.edf.editop.Insertion;
import com.dallator.edf.format.AttributeFormatDescriptor;
import com.dallator.edf.format.StyleFormatDescriptor;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.edf.util.ColorTraitHandler;
import com.dallator.edf.util.LengthTraitHandler;
import com.dallator.edf.util.StringTraitHandler;
import com.dallator.edf.xhtml.XHTMLEditorKit;
import com.dallator.eong.XHTMLEditorKitExt;
import com.dallator.eong.dialog.SplitCellsActionExt;
import com.dallator.eong.host.LocaleStrings;
import com.dallator.eong.modules.dialogs.StyleEditOperation;
import com.dallator.util.StringToolkit;
import com.dallator.util.dom.BoundaryPoint;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Holds the kit and locale strings passed in at construction, plus one trait handler per editable
 * property. The property actions, editors and builders are non-static inner classes so that they
 * can reach these shared handlers and the undefined label. The two static nested actions use no
 * module state.
 */
public class TableModule {

	 /**
	  * Action names passed to each action's constructor in registerActions; the delete-caption and
	  * split-cell names go to classes defined outside this class.
	  */
	 public static final String CELL_PROPERTIES_ACTION     = "cell-properties";
	    public static final String COLUMN_PROPERTIES_ACTION   = "column-properties";
	    public static final String INSERT_TABLE_CAPTION_ACTION   = "insert-table-caption";
	    public static final String INSERT_TABLE_ACTION        = "insert-table";
	    public static final String MERGE_CELLS_ACTION         = "merge-cells";
	    public static final String ROW_PROPERTIES_ACTION      = "row-properties";
	    public static final String SPLIT_CELL_ACTION          = "split-cell";
	    public static final String DELETE_TABLE_CAPTION_ACTION          = "delete-table-caption";
	    public static final String TABLE_PROPERTIES_ACTION    = "table-properties";
	    
	    /**
	     * JSON keys that CellPropertiesEditor reads and CellPropertiesBuilder writes. A length is
	     * a pair of keys, one for the value and one for the unit; the editor applies it only when
	     * both keys are present, and the builder writes the unit key only for a defined length.
	     */
	    public static final String CELL_WIDTH_ATTR        = "width";
	    public static final String CELL_WIDTH_UNIT_ATTR   = "widthUnit";
	    public static final String CELL_HEIGHT_ATTR       = "height";
	    public static final String CELL_HEIGHT_UNIT_ATTR  = "heightUnit";
	    public static final String CELL_ALIGN_ATTR        = "align";
	    public static final String CELL_VALIGN_ATTR       = "valign";
	    public static final String CELL_BGCOLOR_ATTR      = "bgcolor";

	    /**
	     * Row keys use the same strings as the cell keys. They never meet in one JSON object,
	     * because every builder creates its own object and every action parses its own command.
	     */
	    public static final String ROW_HEIGHT_ATTR        = "height";
	    public static final String ROW_HEIGHT_UNIT_ATTR   = "heightUnit";
	    public static final String ROW_ALIGN_ATTR         = "align";
	    public static final String ROW_VALIGN_ATTR        = "valign";
	    public static final String ROW_BGCOLOR_ATTR       = "bgcolor";

	    /**
	     * Column keys also reuse the cell strings for width, align, valign and bgcolor, and there
	     * is no height key.
	     */
	    public static final String COLUMN_WIDTH_ATTR      = "width";
	    public static final String COLUMN_WIDTH_UNIT_ATTR = "widthUnit";
	    public static final String COLUMN_ALIGN_ATTR      = "align";
	    public static final String COLUMN_VALIGN_ATTR     = "valign";
	    public static final String COLUMN_BGCOLOR_ATTR    = "bgcolor";

	    /**
	     * Table keys carry a table or cell prefix, unlike the cell, row and column keys, so a
	     * table command can use names such as tableWidth and cellPadding side by side.
	     */
	    public static final String TABLE_WIDTH_ATTR       = "tableWidth";
	    public static final String TABLE_WIDTH_UNIT_ATTR  = "tableWidthUnit";
	    public static final String TABLE_BORDER_WIDTH_ATTR       = "borderWidth";
	    public static final String TABLE_BORDER_WIDTH_UNIT_ATTR  = "borderWidthUnit";
	    public static final String TABLE_CELL_PADDING_ATTR       = "cellPadding";
	    public static final String TABLE_CELL_PADDING_UNIT_ATTR  = "cellPaddingUnit";
	    public static final String TABLE_CELL_SPACING_ATTR       = "cellSpacing";
	    public static final String TABLE_CELL_SPACING_UNIT_ATTR  = "cellSpacingUnit";
	    public static final String TABLE_VALIGN_ATTR      = "tableVerticalAlignment";
	    public static final String TABLE_ALIGN_ATTR       = "tableAlignment";
	    public static final String TABLE_BGCOLOR_ATTR     = "tableBGColor";
	    public static final String TABLE_BORDER_COLOR_ATTR    = "tableBorderColor";
	    
	    /**
	     * Set once by the constructor. It is used to build every handler in initHandlers and to
	     * fetch the TableToolkit that each builder gets.
	     */
	    private XHTMLEditorKit   editorKit      = null;
		private LocaleStrings strings = null;

	    /**
	     * Each handler is created in initHandlers, with the element kind number shown in its
	     * group's comment there. Editors and builders dereference these fields directly, so they
	     * must not run before registerActions.
	     */
	    private LengthTraitHandler cellHeightHandler = null;

	    private LengthTraitHandler cellWidthHandler = null;

	    private StringTraitHandler cellAlignHandler = null;

	    private StringTraitHandler cellValignHandler = null;

	    private ColorTraitHandler cellBgcolorHandler = null;

	    private LengthTraitHandler rowHeightHandler = null;

	    private StringTraitHandler rowAlignHandler = null;

	    private StringTraitHandler rowValignHandler = null;

	    private ColorTraitHandler rowBgcolorHandler = null;

	    private LengthTraitHandler columnWidthHandler = null;

	    private StringTraitHandler columnAlignHandler = null;

	    private StringTraitHandler columnValignHandler = null;

	    private ColorTraitHandler columnBgcolorHandler = null;

	    private LengthTraitHandler tableWidthHandler = null;

	    private LengthTraitHandler tableBorderWidthHandler = null;

	    private LengthTraitHandler tableCellPaddingHandler = null;

	    private LengthTraitHandler tableCellSpacingHandler = null;

	    private StringTraitHandler tableAlignHandler = null;

	    private ColorTraitHandler tableBgcolorHandler = null;

	    private ColorTraitHandler tableBorderColorHandler = null;
	    
	    /**
	     * Overwritten by the localized L_UNDEFINED_VALUE string in initHandlers. Every builder
	     * writes it under a trait's value key when the handler reports that value as undefined.
	     */
	    private String undefinedValue ="";
	    
	    /**
	     * Only stores its arguments; no action is registered and no handler exists until
	     * registerActions is called.
	     */
	    public TableModule(XHTMLEditorKit kit,LocaleStrings strings){
	    	editorKit = kit;
	    	this.strings = strings;
	    }

	    /**
	     * Registers the actions first and builds the handlers afterwards. This order works because
	     * an action touches handlers only when it is performed, which happens after this method
	     * returns. Calling it again builds new action and handler instances and re-reads the
	     * undefined label.
	     */
	    public void registerActions() {

	    	editorKit.putAction(new MergeCellsActionExt(MERGE_CELLS_ACTION, editorKit,strings.getLocaleCode("L_MERGE_CELLS")));

	    	editorKit.putAction(new InsertTableCaptionAction(INSERT_TABLE_CAPTION_ACTION, editorKit,strings.getLocaleCode("L_INSERT_TABLE_CAPTION")));

	    	editorKit.putAction(new RowPropertiesAction(ROW_PROPERTIES_ACTION, editorKit,strings.getLocaleCode("L_ROW_PROPERTIES")));

	    	editorKit.putAction(new ColumnPropertiesAction(COLUMN_PROPERTIES_ACTION, editorKit,strings.getLocaleCode("L_COLUMN_PROPERTIES")));

	    	editorKit.putAction(new CellPropertiesAction(CELL_PROPERTIES_ACTION, editorKit,strings.getLocaleCode("L_CELL_PROPERTIES")));

	    	// Split cell and delete caption come from other classes; the other seven actions are
	    	// defined in this file.
	    	editorKit.putAction(new SplitCellsActionExt(SPLIT_CELL_ACTION, editorKit,strings.getLocaleCode("L_SPLIT_CELL_DIALOG")));

	    	editorKit.putAction(new TableToolkit.DeleteCaptionAction(DELETE_TABLE_CAPTION_ACTION, editorKit,strings.getLocaleCode("L_DELETE_TABLE_CAPTION")));

	    	// Insert table and table properties are constructed with enabled false. Cell, row,
	    	// column and caption actions pass true, and the merge action passes no flag.
	    	editorKit.putAction(new InsertTableAction(INSERT_TABLE_ACTION, false, editorKit,strings.getLocaleCode("L_INSERT_TABLE")));

	    	editorKit.putAction(new TablePropertiesAction(TABLE_PROPERTIES_ACTION, false, editorKit,strings.getLocaleCode("L_TABLE_PROPERTIES")));

	    	initHandlers();
	    }

	    /**
	     * Builds the format descriptors first, because every cell, row and column string handler
	     * below shares the same descriptor instances. Then it creates one handler per property and
	     * finally reads the undefined label.
	     */
	    private void initHandlers() {
	    	// This list without justify is used only by tableAlignHandler, through
	    	// attributeAlignFormat. Cells, rows and columns take the four-value list that includes
	    	// justify.
	    	final String[] horizontalAlignValues = new String[] {
	    			"left",
	    			"right",
	    			"center"};
	    	AttributeFormatDescriptor attributeAlignFormat =
	    			new AttributeFormatDescriptor(null, "align", horizontalAlignValues);

	    	final String[] alignValuesWithJustify = new String[] {
	    			"left",
	    			"right",
	    			"center",
	    			"justify"};
	    	AttributeFormatDescriptor attributeAlignJustifyFormat =
	    			new AttributeFormatDescriptor(null, "align", alignValuesWithJustify);

	    	// Cell, row and column align handlers pair the align attribute format with this
	    	// text-align style format, and both formats are built from the same four values.
	    	StyleFormatDescriptor styleTextAlignFormat = new StyleFormatDescriptor(null, "text-align", alignValuesWithJustify);

	    	final String[] valignValues = new String[] {
	    			"top",
	    			"middle",
	    			"bottom",
	    			"baseline"};
	    	AttributeFormatDescriptor attributeValignFormat =
	    			new AttributeFormatDescriptor(null, "valign", valignValues);

	    	// Vertical alignment likewise pairs the valign attribute with the vertical-align
	    	// style, and both use the same four values, top through baseline.
	    	StyleFormatDescriptor styleVerticalAlignFormat = new StyleFormatDescriptor(null, "vertical-align", valignValues);

	    	// cell handlers (element kind 11)
	    	cellHeightHandler = new LengthTraitHandler(editorKit, "height", "height", (short) 11);
	    	cellWidthHandler = new LengthTraitHandler(editorKit, "width", "width", (short) 11);
	    	cellAlignHandler = new StringTraitHandler(editorKit, attributeAlignJustifyFormat, styleTextAlignFormat, (short) 11);
	    	cellValignHandler = new StringTraitHandler(editorKit, attributeValignFormat, styleVerticalAlignFormat, (short) 11);
	    	cellBgcolorHandler = new ColorTraitHandler(editorKit, "bgcolor", "background-color", (short) 11);
	    	// Every length handler in this method gets setValueSetMethod((short) 1), in the cell,
	    	// row, column and table groups alike. The string and color handlers are never given
	    	// one.
	    	cellHeightHandler.setValueSetMethod((short) 1);
	    	cellWidthHandler.setValueSetMethod((short) 1);

	    	// row handlers (element kind 9)
	    	rowHeightHandler = new LengthTraitHandler(editorKit, "height", "height", (short) 9);
	    	rowAlignHandler = new StringTraitHandler(editorKit, attributeAlignJustifyFormat, styleTextAlignFormat, (short) 9);
	    	rowValignHandler = new StringTraitHandler(editorKit, attributeValignFormat, styleVerticalAlignFormat, (short) 9);
	    	rowBgcolorHandler = new ColorTraitHandler(editorKit, "bgcolor", "background-color", (short) 9);
	    	rowHeightHandler.setValueSetMethod((short) 1);

	    	// column handlers (element kind 10)
	    	columnWidthHandler = new LengthTraitHandler(editorKit, "width", "width", (short) 10);
	    	columnAlignHandler = new StringTraitHandler(editorKit, attributeAlignJustifyFormat, styleTextAlignFormat, (short) 10);
	    	columnValignHandler = new StringTraitHandler(editorKit, attributeValignFormat, styleVerticalAlignFormat, (short) 10);
	    	columnBgcolorHandler = new ColorTraitHandler(editorKit, "bgcolor", "background-color", (short) 10);
	    	columnWidthHandler.setValueSetMethod((short) 1);

	    	// table handlers (element kind 8)
	    	tableWidthHandler = new LengthTraitHandler(editorKit, "width", "width", (short) 8);
	    	// Border, cellpadding and cellspacing pass null as the second name, where width passes
	    	// "width". tableAlignHandler passes null for its style format, so table align carries
	    	// only the attribute format, with the three values that exclude justify.
	    	tableBorderWidthHandler = new LengthTraitHandler(editorKit, "border", null, (short) 8);
	    	tableCellPaddingHandler = new LengthTraitHandler(editorKit, "cellpadding", null, (short) 8);
	    	tableCellSpacingHandler = new LengthTraitHandler(editorKit, "cellspacing", null, (short) 8);
	    	tableAlignHandler       = new StringTraitHandler(editorKit, attributeAlignFormat, null, (short) 8);
	    	tableBgcolorHandler     = new ColorTraitHandler(editorKit, "bgcolor", "background-color", (short) 8);
	    	// Border color is the only color handler that is not built from the bgcolor and
	    	// background-color pair.
	    	tableBorderColorHandler = new ColorTraitHandler(editorKit, "bordercolor", "border-color", (short) 8);
	    	tableWidthHandler.setValueSetMethod((short) 1);
	    	tableBorderWidthHandler.setValueSetMethod((short) 1);
	    	tableCellPaddingHandler.setValueSetMethod((short) 1);
	    	tableCellSpacingHandler.setValueSetMethod((short) 1);
	    	
	     	// Read last, after every handler exists, so the localized label is in place before any
	     	// builder can write it.
	     	undefinedValue = strings.getLocaleCode("L_UNDEFINED_VALUE");
	    }


		    /**
		     * Returns null when the caret has no cells; otherwise it returns the object built by
		     * CellPropertiesBuilder. A new builder is made on each call, so nothing carries over
		     * between reads.
		     */
		    public JSONObject getCellProperties() {
		    	CellPropertiesBuilder builder = new CellPropertiesBuilder(editorKit.getTableToolkit());
		    	return builder.buildCellProperties();
		    }
		    
		    /**
		     * Gated on the columns at the caret, not the cells, so it can return null even where
		     * getCellProperties returns an object.
		     */
		    public JSONObject getColumnProperties() {
		    	ColumnPropertiesBuilder builder = new ColumnPropertiesBuilder(editorKit.getTableToolkit());
		    	return builder.buildColumnProperties();
		    }
		    
		    /**
		     * Rows have no lookup of their own; the row builder checks the cells at the caret
		     * before it reads the row handlers.
		     */
		    public JSONObject getRowProperties() {
		    	RowPropertiesBuilder builder = new RowPropertiesBuilder(editorKit.getTableToolkit());
		    	return builder.buildRowProperties();
		    }
	   
		    /**
		     * Returns null when the toolkit reports no current tables.
		     */
		    public JSONObject getTableProperties(){
		    	TablePropertiesBuilder builder = new TablePropertiesBuilder(editorKit.getTableToolkit());
		    	return builder.buildTableProperties();
		    } 
		    
	    /**
	     * Turns a JSON command string into cell edits, for example
	     * {"align":"center","bgcolor":"..."}. One CellPropertiesEditor is created with the action
	     * and is reused on every run, given fresh params each time.
	     */
	    public class CellPropertiesAction extends DefaultXMLAction {

	        private JSONObject commandJson = null;

	        private CellPropertiesEditor cellEditor = null;

	        public CellPropertiesAction(final String name, final XMLEditorKit kit, String presentationName) {
	            super(name, true, kit, presentationName, 39);
	            cellEditor = new CellPropertiesEditor(kit);
	        }

	        @Override
	        protected void actionPerformedImpl(final ActionEvent event) {
	        	// If the command is not valid JSON, the JSONException is thrown before setParams,
	        	// so the editor does not run and the trace is only printed.
	        	try{
	        	commandJson = new JSONObject(event.getActionCommand());
	        	cellEditor.setParams(commandJson);
	        	cellEditor.perform();
	        	}catch(JSONException e){
	        		e.printStackTrace();
	        	}finally{
	        		// The field is cleared whether or not parsing succeeded, so the action keeps
	        		// no command between runs.
	        		commandJson = null;
	        	}
	        }
	    }

	    /**
	     * Private, and only used by CellPropertiesAction. applyEdit changes only the traits whose
	     * keys are present, and an absent key leaves that trait as it is.
	     */
	    private class CellPropertiesEditor extends StyleEditOperation {

	        public CellPropertiesEditor(final XMLEditorKit kit) {
	            super(kit);
	        }

	        @Override
	        public void applyEdit() {
	        	try{
	            // Null or empty params change nothing. For example, {"width":"50"} without
	            // widthUnit leaves the width untouched, while {"width":"50","widthUnit":...}
	            // applies it through cellWidthHandler.
	            if (params != null && params.length() > 0) {
	                if (params.has(CELL_WIDTH_ATTR) && params.has(CELL_WIDTH_UNIT_ATTR)) {
	                    applyLength(params.getString(CELL_WIDTH_ATTR), params.getString(CELL_WIDTH_UNIT_ATTR), cellWidthHandler);
	                }
	                if (params.has(CELL_HEIGHT_ATTR) && params.has(CELL_HEIGHT_UNIT_ATTR)) {
	                    applyLength(params.getString(CELL_HEIGHT_ATTR), params.getString(CELL_HEIGHT_UNIT_ATTR), cellHeightHandler);
	                }
	                if (params.has(CELL_ALIGN_ATTR)) {
	                    applyString(params.getString(CELL_ALIGN_ATTR), cellAlignHandler);
	                }
	                if (params.has(CELL_VALIGN_ATTR)) {
	                    applyString(params.getString(CELL_VALIGN_ATTR), cellValignHandler);
	                }
	                if (params.has(CELL_BGCOLOR_ATTR)) {
	                    applyColor(params.getString(CELL_BGCOLOR_ATTR), cellBgcolorHandler);
	                }
	            }
	        	}catch(JSONException e){
	        		// Keys are applied in the order width, height, align, valign, bgcolor. If
	        		// reading one of them throws, the remaining keys are skipped, but traits
	        		// already applied stay applied.
	        		e.printStackTrace();
	        	}
	        }
	    }
	    
	    /**
	     * Reads the current cell traits into one JSON object through the shared cell handlers.
	     */
	    private class CellPropertiesBuilder {

	        TableToolkit toolkit = null;

	        private CellPropertiesBuilder(TableToolkit tableToolkit) {
	            super();
	            toolkit = tableToolkit;
	        }

	        /**
	         * For each trait, the handler is refreshed with updateElementsByType and then read. A
	         * null value leaves its key out, an undefined value writes the localized label under
	         * the value key only, and a defined length writes both the value and the unit.
	         */
	        private JSONObject buildCellProperties() {
	        	JSONObject retValue = null;
	            if (!toolkit.getCellsByCaret().isEmpty()) {
	            	retValue = new JSONObject();
	            	try{
	            	cellWidthHandler.updateElementsByType();
	                LengthTraitHandler.LengthTraitValue widthValue = (LengthTraitHandler.LengthTraitValue)cellWidthHandler.getValue();
	                if (widthValue != null) {
	                    if (!widthValue.isUndefined()) {
	                    	retValue.put(CELL_WIDTH_ATTR, widthValue.getValue());
	                    	retValue.put(CELL_WIDTH_UNIT_ATTR, widthValue.getUnitString());
	                    }else{
	                    	retValue.put(CELL_WIDTH_ATTR, undefinedValue);
	                    }
	                }
	                
	                cellHeightHandler.updateElementsByType();
	                LengthTraitHandler.LengthTraitValue heightValue = (LengthTraitHandler.LengthTraitValue)cellHeightHandler.getValue();
	                if (heightValue != null) {
	                    if (!heightValue.isUndefined()) {
	                        retValue.put(CELL_HEIGHT_ATTR, heightValue.getValue());
	                    	retValue.put(CELL_HEIGHT_UNIT_ATTR, heightValue.getUnitString());
	                    }else{
	                    	retValue.put(CELL_HEIGHT_ATTR, undefinedValue);
	                    }
	                }
	                cellAlignHandler.updateElementsByType();
	                StringTraitHandler.StringTraitValue alignValue = (StringTraitHandler.StringTraitValue)cellAlignHandler.getValue();
	                if (alignValue != null) {
	                    if (!alignValue.isUndefined()) {
	                    	retValue.put(CELL_ALIGN_ATTR,alignValue.getValue());
	                    }else{
	                    	retValue.put(CELL_ALIGN_ATTR, undefinedValue);
	                    }
	                }
	                // The key is built by concatenation: "align" + "AllowedValues" gives
	                // "alignAllowedValues". The row, column and table builders use prefixed
	                // literal keys instead, such as "rowAlignAllowedValues". This entry is written
	                // even when the align value itself is null.
	                retValue.put(CELL_ALIGN_ATTR+"AllowedValues",cellAlignHandler.getAllowedValues());
	                
	                cellValignHandler.updateElementsByType();
	                StringTraitHandler.StringTraitValue valignValue = (StringTraitHandler.StringTraitValue)cellValignHandler.getValue();
	                if (valignValue != null) {
	                    if (!valignValue.isUndefined()) {
	                    	retValue.put(CELL_VALIGN_ATTR, valignValue.getValue());
	                    }else{
	                    	retValue.put(CELL_VALIGN_ATTR, undefinedValue);
	                    }
	                }
	                // This gives "valignAllowedValues"; like the align list, it is written
	                // whatever the valign value is.
	                retValue.put(CELL_VALIGN_ATTR+"AllowedValues",cellValignHandler.getAllowedValues());

	                cellBgcolorHandler.updateElementsByType();
	                ColorTraitHandler.ColorTraitValue bgColorValue = (ColorTraitHandler.ColorTraitValue)cellBgcolorHandler.getValue();
	                if (bgColorValue != null) {
	                    if (!bgColorValue.isUndefined()) {
	                    	retValue.put(CELL_BGCOLOR_ATTR, bgColorValue.getValue());
	                    }else{
	                    	retValue.put(CELL_BGCOLOR_ATTR, undefinedValue);
	                    }
	                }
	                // Null rather than an empty object is returned when no key was written.
	                if(retValue.length()<=0) return null;
	            	}catch(JSONException e){
	            		// Any JSON failure discards the partly built object and returns null, the
	            		// same result a caller gets when there are no cells.
	            		e.printStackTrace();
	            		return null;
	            	}
	            }
	            return retValue;
	        }
	    }
	    
	    /**
	     * Same flow as the cell action, but the constructor requires an XHTMLEditorKit rather than
	     * the more general XMLEditorKit.
	     */
	    public class ColumnPropertiesAction extends DefaultXMLAction {

	        private ColumnPropertiesEditor columnEditor = null;

	        private JSONObject commandJson = null;
	        public ColumnPropertiesAction(final String name, final XHTMLEditorKit kit, String presentationName) {
	            super(name, true, kit, presentationName, 39);
	            columnEditor = new ColumnPropertiesEditor(kit);
	        }

	        @Override
	        protected void actionPerformedImpl(final ActionEvent event) {
	        	try{
	        	commandJson = new JSONObject(event.getActionCommand());
	        	columnEditor.setParams(commandJson);
	        	columnEditor.perform();
	        	}catch(JSONException e){
	        		e.printStackTrace();
	        	}finally{
					commandJson = null;
				}
	        }
	    }
	    
	    /**
	     * Static because it uses no module state; it only changes the base merge action's
	     * ifNotMerged hook.
	     */
	    public static class MergeCellsActionExt extends TableToolkit.MergeCellsAction {

	        public MergeCellsActionExt(final String name, final XHTMLEditorKit kit,String presentationName) {
	            super(name, kit,presentationName);
	        }

	        /**
	         * The empty body means this subclass adds no handling when the action does not merge
	         * the cells.
	         */
	        @Override
	        public void ifNotMerged(ActionEvent event) {
	        }
	    }
	    
	    /**
	     * Same parse, setParams and perform flow as the other property actions, driving
	     * RowPropertiesEditor.
	     */
	    public class RowPropertiesAction extends DefaultXMLAction {

	        private RowPropertiesEditor rowEditor = null;

	        private JSONObject commandJson = null;

	        public RowPropertiesAction(final String name, final XHTMLEditorKit kit,String presentationName) {
	            super(name, true, kit, presentationName, 39);
	            rowEditor = new RowPropertiesEditor(kit);
	        }

	        @Override
	        protected void actionPerformedImpl(final ActionEvent event) {
	        	try{
	        	commandJson = new JSONObject(event.getActionCommand());
	        	rowEditor.setParams(commandJson);
	        	rowEditor.perform();
	        	}catch(JSONException e){
	        		e.printStackTrace();
	        	} finally {
	        		commandJson = null;
	        	}
	        }

	    }
	    
	    /**
	     * Unlike the cell editor it has no width: a height needs both height and heightUnit, while
	     * align, valign and bgcolor each apply on their own.
	     */
	    public class RowPropertiesEditor extends StyleEditOperation {

	        public RowPropertiesEditor(final XMLEditorKit kit) {
	            super(kit);
	        }

	        @Override
	        public void applyEdit() {
	        	try{
	            // Applied in the order height, align, valign, bgcolor. A JSONException stops the
	            // keys that come after the one that failed.
	            if (params != null && params.length() > 0) {
	                if (params.has(ROW_HEIGHT_ATTR) && params.has(ROW_HEIGHT_UNIT_ATTR)) {
	                    applyLength(params.getString(ROW_HEIGHT_ATTR), params.getString(ROW_HEIGHT_UNIT_ATTR), rowHeightHandler);
	                }
	                if (params.has(ROW_ALIGN_ATTR)) {
	                    applyString(params.getString(ROW_ALIGN_ATTR), rowAlignHandler);
	                }
	                if (params.has(ROW_VALIGN_ATTR)) {
	                    applyString(params.getString(ROW_VALIGN_ATTR), rowValignHandler);
	                }
	                if (params.has(ROW_BGCOLOR_ATTR)) {
	                    applyColor(params.getString(ROW_BGCOLOR_ATTR), rowBgcolorHandler);
	                }
	            }
	        	}catch(JSONException e){
	        		e.printStackTrace();
	        	}
	        }
	    }
	    
	    /**
	     * Drives TablePropertiesEditor. InsertTableEditor extends that editor, so both table
	     * commands share the same key handling.
	     */
	    public class TablePropertiesAction extends DefaultXMLAction {

	    	private JSONObject commandJson = null;
	    	private TablePropertiesEditor tableEditor = null;
	        public TablePropertiesAction(final String name, final boolean enabled, final XMLEditorKit kit, String presentationName) {
	            super(name, enabled, kit, presentationName,39);
	            tableEditor = new TablePropertiesEditor(kit);
	        }

	        @Override
	        protected void actionPerformedImpl(final ActionEvent event) {
	        	try{
	        	commandJson = new JSONObject(event.getActionCommand());
	        	tableEditor.setParams(commandJson);
	        	tableEditor.perform();
	        	}catch(JSONException e){
	        		e.printStackTrace();
	        	}finally{
	        		commandJson = null;
	        	}
	        }
	    }
	    
	    
	    /**
	     * Gated on the cells at the caret, as the cell builder is, then filled from the four row
	     * handlers, each refreshed before it is read.
	     */
	    public class RowPropertiesBuilder{

	    	TableToolkit toolkit = null;

	        public RowPropertiesBuilder(TableToolkit tableToolkit) {
	            toolkit = tableToolkit;
	        }

	        public JSONObject buildRowProperties() {
		    	JSONObject retValue = null;
	            if (!toolkit.getCellsByCaret().isEmpty()) {
	            	retValue = new JSONObject();
	            	try{
	                rowHeightHandler.updateElementsByType();
	                LengthTraitHandler.LengthTraitValue heightValue = (LengthTraitHandler.LengthTraitValue)rowHeightHandler.getValue();
	                if (heightValue != null) {
	                    if (!heightValue.isUndefined()) {
	                    	retValue.put(ROW_HEIGHT_ATTR, heightValue.getValue());
	                    	retValue.put(ROW_HEIGHT_UNIT_ATTR, heightValue.getUnitString());
	                    }else{
	                    	retValue.put(ROW_HEIGHT_ATTR,undefinedValue);
	                    }
	                }
	                rowAlignHandler.updateElementsByType();
	                StringTraitHandler.StringTraitValue alignValue = (StringTraitHandler.StringTraitValue)rowAlignHandler.getValue();
	                if (alignValue != null) {
	                    if (!alignValue.isUndefined()) {
	                    	retValue.put(ROW_ALIGN_ATTR,alignValue.getValue());
	                    }else{
	                    	retValue.put(ROW_ALIGN_ATTR,undefinedValue);
	                    }
	                }
	                // A literal key with a row prefix, unlike the cell builder's concatenated
	                // "alignAllowedValues".
	                retValue.put("rowAlignAllowedValues",rowAlignHandler.getAllowedValues());

	                rowValignHandler.updateElementsByType();
	                StringTraitHandler.StringTraitValue valignValue = (StringTraitHandler.StringTraitValue)rowValignHandler.getValue();
	                if (valignValue != null) {
	                    if (!valignValue.isUndefined()) {
	                        retValue.put(ROW_VALIGN_ATTR,valignValue.getValue());
	                    }else{
	                        retValue.put(ROW_VALIGN_ATTR,undefinedValue);
	                    }
	                }
	                retValue.put("rowValignAllowedValues",rowValignHandler.getAllowedValues());

	                rowBgcolorHandler.updateElementsByType();
	                ColorTraitHandler.ColorTraitValue bgColorValue = (ColorTraitHandler.ColorTraitValue)rowBgcolorHandler.getValue();
	                if (bgColorValue != null) {
	                    if (!bgColorValue.isUndefined()) {
	                    	retValue.put(ROW_BGCOLOR_ATTR,bgColorValue.getValue());
	                    }else{
	                    	retValue.put(ROW_BGCOLOR_ATTR,undefinedValue);
	                    }
	                }
	            	}catch(JSONException e){
	            		e.printStackTrace();
	            		return null;
	            	}
	                // Checked after the try here rather than inside it. A JSON failure has already
	                // returned null above, so the result matches the other builders.
	                if(retValue.length()<=0) return null;
	            }
	            return retValue;
	        }
	    }

	    /**
	     * Column edits cover width with widthUnit, align, valign and bgcolor. There is no height,
	     * because no column height handler exists.
	     */
	    public class ColumnPropertiesEditor extends StyleEditOperation {

	        public ColumnPropertiesEditor(final XMLEditorKit kit) {
	            super(kit);
	        }

	        @Override
	        public void applyEdit() {
	        	try{
	            if (params != null && params.length() > 0) {
	                if (params.has(COLUMN_WIDTH_ATTR) && params.has(COLUMN_WIDTH_UNIT_ATTR)) {
	                    applyLength(params.getString(COLUMN_WIDTH_ATTR), params.getString(COLUMN_WIDTH_UNIT_ATTR), columnWidthHandler);
	                }
	                if (params.has(COLUMN_ALIGN_ATTR)) {
	                    applyString(params.getString(COLUMN_ALIGN_ATTR), columnAlignHandler);
	                }
	                if (params.has(COLUMN_VALIGN_ATTR)) {
	                    applyString(params.getString(COLUMN_VALIGN_ATTR), columnValignHandler);
	                }
	                if (params.has(COLUMN_BGCOLOR_ATTR)) {
	                    applyColor(params.getString(COLUMN_BGCOLOR_ATTR), columnBgcolorHandler);
	                }
	            }
	        	}catch(JSONException e){
	        		e.printStackTrace();
	        	}
	        }
	    }
	    
	    /**
	     * The only builder gated on getColumnsByCaret. Its keys follow the column constants, plus
	     * the prefixed allowed-values keys.
	     */
	    public class ColumnPropertiesBuilder {

	        private TableToolkit toolkit = null;

	        private ColumnPropertiesBuilder(TableToolkit tableToolkit) {
	            toolkit = tableToolkit;
	        }

	        public JSONObject buildColumnProperties() {
	        	JSONObject retValue = null;
	            if (!toolkit.getColumnsByCaret().isEmpty()) {
	            	retValue = new JSONObject();
	            	try{
	            	columnWidthHandler.updateElementsByType();
	                LengthTraitHandler.LengthTraitValue widthValue = (LengthTraitHandler.LengthTraitValue)columnWidthHandler.getValue();
	                if (widthValue != null) {
	                    if (!widthValue.isUndefined()) {
	                    	retValue.put(COLUMN_WIDTH_ATTR,widthValue.getValue());
	                    	retValue.put(COLUMN_WIDTH_UNIT_ATTR, widthValue.getUnitString());
	                    }else{
	                    	retValue.put(COLUMN_WIDTH_ATTR, undefinedValue);
	                    }
	                }
	                columnAlignHandler.updateElementsByType();
	                StringTraitHandler.StringTraitValue alignValue = (StringTraitHandler.StringTraitValue)columnAlignHandler.getValue();
	                if (alignValue != null) {
	                    if (!alignValue.isUndefined()) {
	                    	retValue.put(COLUMN_ALIGN_ATTR,alignValue.getValue());
	                    }else{
	                    	retValue.put(COLUMN_ALIGN_ATTR, undefinedValue);
	                    }
	                }
	                retValue.put("columnAlignAllowedValues",columnAlignHandler.getAllowedValues());
	                
	                columnValignHandler.updateElementsByType();
	                StringTraitHandler.StringTraitValue valignValue = (StringTraitHandler.StringTraitValue)columnValignHandler.getValue();
	                if (valignValue != null) {
	                    if (!valignValue.isUndefined()) {
	                        retValue.put(COLUMN_VALIGN_ATTR,valignValue.getValue());
	                    }else{
	                        retValue.put(COLUMN_VALIGN_ATTR,undefinedValue);
	                    }
	                }
	              
	                retValue.put("columnValignAllowedValues",columnValignHandler.getAllowedValues());

	                columnBgcolorHandler.updateElementsByType();
	                ColorTraitHandler.ColorTraitValue bgColorValue = (ColorTraitHandler.ColorTraitValue)columnBgcolorHandler.getValue();
	                if (bgColorValue != null) {
	                    if (!bgColorValue.isUndefined()) {
	                    	retValue.put(COLUMN_BGCOLOR_ATTR,bgColorValue.getValue());
	                    }else{
	                    	retValue.put(COLUMN_BGCOLOR_ATTR,undefinedValue);
	                    }
	                }
	            
	            	}catch(JSONException e){
	            		e.printStackTrace();
	            		return null;
	            	}
	                if(retValue.length()<=0) return null;
	            }
	            return retValue;
	        }
	    }
	    
	    /**
	     * The command may carry tableRows and tableColumns together with any of the
	     * table-properties keys. InsertTableEditor uses the size keys to build the table and the
	     * others to style it.
	     */
	    public class InsertTableAction extends InsertionAction {

	        private JSONObject commandJson = null;

	        private InsertTableEditor insertEditor = null;

	        public InsertTableAction(final String name, final boolean enabled, final XMLEditorKit kit, String presentationName) {
	            super(name, enabled, kit, presentationName);
	            insertEditor = new InsertTableEditor(kit);
	        }

	        @Override
	        protected void actionPerformedImpl(final ActionEvent event) {
	        	try{
	        	commandJson = new JSONObject(event.getActionCommand());
	        	insertEditor.setParams(commandJson);
	        	insertEditor.perform();
	        	}catch(JSONException e){
	        		e.printStackTrace();
	        	}finally{
	        		commandJson = null;
	        	}
	        }
	    }
	    
	    /**
	     * Keys are applied in the order width, border width, align, bgcolor, border color, cell
	     * padding, cell spacing. Each length is applied only when both its value and unit keys are
	     * present.
	     */
	    public class TablePropertiesEditor extends StyleEditOperation {
	        public TablePropertiesEditor(final XMLEditorKit kit) {
	            super(kit);
	        }

	        @Override
	        public void applyEdit() {
	        	// This catch takes any Exception, not only JSONException, so a runtime failure in
	        	// any handler also stops the remaining keys and is only printed.
	        	try{
	            if (params != null && params.length() > 0) {
	                if (params.has(TABLE_WIDTH_ATTR) && params.has(TABLE_WIDTH_UNIT_ATTR)) {
	                    applyLength(params.getString(TABLE_WIDTH_ATTR), params.getString(TABLE_WIDTH_UNIT_ATTR), tableWidthHandler);
	                }
	                if (params.has(TABLE_BORDER_WIDTH_ATTR) && params.has(TABLE_BORDER_WIDTH_UNIT_ATTR)) {
	                    applyLength(params.getString(TABLE_BORDER_WIDTH_ATTR), params.getString(TABLE_BORDER_WIDTH_UNIT_ATTR), tableBorderWidthHandler);
	                }
	                if (params.has(TABLE_ALIGN_ATTR)) {
	                    applyString(params.getString(TABLE_ALIGN_ATTR), tableAlignHandler);
	                }
	                if (params.has(TABLE_BGCOLOR_ATTR)) {
	                    applyColor(params.getString(TABLE_BGCOLOR_ATTR), tableBgcolorHandler);
	                }
	                if (params.has(TABLE_BORDER_COLOR_ATTR)) {
	                    applyColor(params.getString(TABLE_BORDER_COLOR_ATTR), tableBorderColorHandler);
	                }
	                if (params.has(TABLE_CELL_PADDING_ATTR) && params.has(TABLE_CELL_PADDING_UNIT_ATTR)) {
	                    applyLength(params.getString(TABLE_CELL_PADDING_ATTR), params.getString(TABLE_CELL_PADDING_UNIT_ATTR), tableCellPaddingHandler);
	                }
	                if (params.has(TABLE_CELL_SPACING_ATTR) && params.has(TABLE_CELL_SPACING_UNIT_ATTR)) {
	                    applyLength(params.getString(TABLE_CELL_SPACING_ATTR), params.getString(TABLE_CELL_SPACING_UNIT_ATTR), tableCellSpacingHandler);
	                }
	            }
	        	}catch(Exception e){
	        		e.printStackTrace();
	        	}
	        }
	    }
	    
	    /**
	     * Reuses the inherited applyEdit, so a single JSON command both creates a table and sets
	     * its properties.
	     */
	    public  class InsertTableEditor extends TablePropertiesEditor {

	        public InsertTableEditor(final XMLEditorKit kit) {
	            super(kit);
	        }

	        @Override
	        public void performEditOperation() {
	            insertTable();
	            applyEdit();
	        }

	        private void insertTable() {
	        	try{
	            // Both default to 1, so a command without size keys inserts a one-by-one table.
	            int numberOfCols = 1;
	            int numberOfRows = 1;	
	            if (params.has("tableRows")) {
	                // A non-numeric value is logged at finer level and the default is kept; for
	                // example, tableRows "3" with tableColumns "x" gives 3 rows and 1 column. Zero
	                // or negative numbers parse without error and reach createDefaultTable
	                // unchanged. The logging path casts the kit to XHTMLEditorKitExt.
	                try {
	                    numberOfRows = Integer.parseInt(params.getString("tableRows"));
	                } catch (NumberFormatException ex) {
	                    ((XHTMLEditorKitExt)editorKit).getEditor().getLogger().finer(ex.toString());
	                }
	            }
	            if (params.has("tableColumns")) {
	                try {
	                    numberOfCols = Integer.parseInt(params.getString("tableColumns"));
	                } catch (NumberFormatException ex) {
	                    XHTMLEditorKitExt ed = (XHTMLEditorKitExt)editorKit;
	                    ed.getEditor().getLogger().finer(ex.toString());
	                }
	            }
	            // Columns are passed before rows, and each new cell is filled with a non-breaking
	            // space.
	            Element insertTable = getTableToolkit().createDefaultTable(numberOfCols, numberOfRows, StringToolkit.STRING_NBSP);
	            // When no table is created, nothing is inserted and the elements are not replaced,
	            // so the applyEdit that follows works on the operation's existing elements.
	            if (insertTable != null) {
	                Insertion insertion = new Insertion(getEditorKit());
	                insertion.setNode(insertTable);
	               insertion.setPresentationName("Table Insertion");
	                insertion.setApplyInlineFormats(true);
	                insertion.performEditOperation();
	                // The raw set holds only the table element, which becomes the sole target
	                // wrapped in the DefaultElementList.
	                HashSet list = new HashSet();
	                list.add(insertTable);
	                // select the cells of the newly inserted table so the table properties apply to it
	                setElements(new DefaultElementList(list, getTableToolkit().getCells().getSelectionDescriptor()));
	            }
	        	}catch(JSONException e){
	        		// A JSONException while reading the size keys skips the insertion.
	        		// performEditOperation still calls applyEdit afterwards.
	        		e.printStackTrace();
	        	}
	        }
	    }
	    
	    /**
	     * Static and stateless: it finds a table from the caret and inserts a default caption into
	     * it.
	     */
	    public static class InsertTableCaptionAction extends InsertionAction {

	        public InsertTableCaptionAction(final String name, final XMLEditorKit kit,String presentationName) {
	            super(name, true, kit, presentationName);
	        }

	        @Override
	        protected void actionPerformedImpl(final ActionEvent event) {
	            // With a selection, exactly one table must be covered, and the caption goes at
	            // offset 0 of that table's first cell; zero or several tables leave table null.
	            // Without a selection but with a dot, the table is looked up at the dot, and the
	            // dot becomes the insertion position.
	            final Caret caret = getCaret();
	            final TableToolkit tableToolkit = getTableToolkit();
	            Node table = null;
	            BoundaryPoint position = null;

	            if (caret.hasSelection()) {
	                ArrayList tables = new ArrayList();
	                tableToolkit.collectTables(caret.getSelectionList(), tables);
	                if (tables.size() == 1) {
	                    table = (Node)tables.get(0);
	                    position = new BoundaryPoint(tableToolkit.getFirstCellOfTable(table), 0);
	                }
	            } else if (caret.hasDot()) {
	                position = caret.getDot();
	                table = tableToolkit.getTable(position, 0);
	            }
	            // A null table inserts nothing, which covers a caret with neither a selection nor
	            // a dot.
	            if (table != null) {
	                // The caption starts with a non-breaking space and is inserted through an
	                // Insertion at the chosen position.
	                Element caption = tableToolkit.createDefaultTableCaption(StringToolkit.STRING_NBSP, table);
	                Insertion insertion = new Insertion(getEditorKit());
	                insertion.setNode(caption);
	                insertion.setPosition(position);
	                insertion.setCaretUpdate(2);
	                insertion.setApplyInlineFormats(true);
	                insertion.perform();
	            }
	        }
	    }
	    
	    /**
	     * Reads the current table traits into one JSON object through the table handlers.
	     */
	    public class TablePropertiesBuilder {

	        private TableToolkit toolkit = null;

	        private TablePropertiesBuilder(TableToolkit tableToolkit) {
	            toolkit = tableToolkit;
	        }

	        /**
	         * Returns null when there are no current tables. Keys are written in the order width,
	         * cell padding, cell spacing, align with tableAlignAllowedValues, bgcolor, border
	         * width, border color. Length traits add a unit key only when they are defined, and
	         * color traits never have one.
	         */
	        public JSONObject buildTableProperties() {

	            JSONObject retValue = null;
	            if (!toolkit.getCurrentTables().isEmpty()) {
	            	retValue = new JSONObject();
	            	try{
	                tableWidthHandler.updateElementsByType();
	                LengthTraitHandler.LengthTraitValue widthValue = (LengthTraitHandler.LengthTraitValue)tableWidthHandler.getValue();
	                if (widthValue != null) {
	                    if (!widthValue.isUndefined()) {
	                    	retValue.put(TABLE_WIDTH_ATTR, widthValue.getValue());
	                    	retValue.put(TABLE_WIDTH_UNIT_ATTR, widthValue.getUnitString());
	                    } else {
	                    	retValue.put(TABLE_WIDTH_ATTR, undefinedValue);
	                    }
	                }
	                tableCellPaddingHandler.updateElementsByType();
	                LengthTraitHandler.LengthTraitValue cellPaddingValue = (LengthTraitHandler.LengthTraitValue)tableCellPaddingHandler.getValue();
	                if (cellPaddingValue != null) {
	                    if (!cellPaddingValue.isUndefined()) {
	                    	retValue.put(TABLE_CELL_PADDING_ATTR, cellPaddingValue.getValue());
	                    	retValue.put(TABLE_CELL_PADDING_UNIT_ATTR, cellPaddingValue.getUnitString());
	                    } else {
	                    	retValue.put(TABLE_CELL_PADDING_ATTR, undefinedValue);
	                    }
	                }
	                tableCellSpacingHandler.updateElementsByType();
	                LengthTraitHandler.LengthTraitValue cellSpacingValue = (LengthTraitHandler.LengthTraitValue)tableCellSpacingHandler.getValue();
	                if (cellSpacingValue != null) {
	                    if (!cellSpacingValue.isUndefined()) {
	                    	retValue.put(TABLE_CELL_SPACING_ATTR, cellSpacingValue.getValue());
	                    	retValue.put(TABLE_CELL_SPACING_UNIT_ATTR, cellSpacingValue.getUnitString());
	                    } else {
	                    	retValue.put(TABLE_CELL_SPACING_ATTR, undefinedValue);
	                    }
	                }

	                tableAlignHandler.updateElementsByType();
	                StringTraitHandler.StringTraitValue alignValue = (StringTraitHandler.StringTraitValue)tableAlignHandler.getValue();
	                if (alignValue != null) {
	                    if (!alignValue.isUndefined()) {
	                    	retValue.put(TABLE_ALIGN_ATTR,alignValue.getValue());
	                    } else {
	                    	retValue.put(TABLE_ALIGN_ATTR, undefinedValue);
	                    }
	                }
	                // Written even when the align value is null. The handler behind it was built
	                // from the three-value list without justify.
	                retValue.put("tableAlignAllowedValues",tableAlignHandler.getAllowedValues());

	                tableBgcolorHandler.updateElementsByType();
	                ColorTraitHandler.ColorTraitValue colorValue = (ColorTraitHandler.ColorTraitValue)tableBgcolorHandler.getValue();
	                if (colorValue != null) {
	                    if (!colorValue.isUndefined()) {
	                    	retValue.put(TABLE_BGCOLOR_ATTR, colorValue.getValue());
	                    } else {
	                    	retValue.put(TABLE_BGCOLOR_ATTR, undefinedValue);
	                    }
	                }
	                tableBorderWidthHandler.updateElementsByType();
	                LengthTraitHandler.LengthTraitValue borderWidthValue = (LengthTraitHandler.LengthTraitValue)tableBorderWidthHandler.getValue();
	                if (borderWidthValue != null) {
	                    if (!borderWidthValue.isUndefined()) {
	                    	retValue.put(TABLE_BORDER_WIDTH_ATTR, borderWidthValue.getValue());
	                    	retValue.put(TABLE_BORDER_WIDTH_UNIT_ATTR, borderWidthValue.getUnitString());
	                    }else{
	                    	retValue.put(TABLE_BORDER_WIDTH_ATTR, undefinedValue);
	                    }
	                }
	                tableBorderColorHandler.updateElementsByType();
	                ColorTraitHandler.ColorTraitValue borderColorValue = (ColorTraitHandler.ColorTraitValue)tableBorderColorHandler.getValue();
	                if (borderColorValue != null) {
	                    if (!borderColorValue.isUndefined()) {
	                    	retValue.put(TABLE_BORDER_COLOR_ATTR, borderColorValue.getValue());
	                    } else {
	                    	retValue.put(TABLE_BORDER_COLOR_ATTR, undefinedValue);
	                    }
	                }
	                if(retValue.length()<=0) return null;
	            	}catch(JSONException e){
	            		// Any JSON failure discards the partial object and returns null, which a
	            		// caller cannot tell apart from having no current table.
	            		e.printStackTrace();
	            		return null;
	            	}
	            }
	            return retValue;
	        }
	    }
	    
}
