/*
 * Provides insertion and editing of hr elements with configurable width, height and border width.
 * registerActions puts an insert action and a properties action into the kit, then builds three
 * LengthTraitHandlers that share one ElementFormattingOperation. Both actions parse a JSON command
 * and pass it as parameters to a StyleEditOperation subclass. The inserter first creates and
 * inserts an hr and then applies lengths to it, while the properties editor applies them to the
 * selected hr.
 */
package com.dallator.eong.modules;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.action.DefaultXMLAction;
import com.dallator.edf.action.InsertionAction;
import com.dallator.edf.editop.DefaultElementList;
import com.dallator.edf.editop.ElementFormattingOperation;
import com.dallator.edf.editop.Insertion;
import com.dallator.edf.util.LengthTraitHandler;
import com.dallator.eong.Editor;
import com.dallator.eong.host.LocaleStrings;
import com.dallator.eong.modules.dialogs.StyleEditOperation;

import java.awt.event.ActionEvent;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class HorizontalLineModule {

	/*
	 * horizontal line:
	 * specified by data for:
	 * width, height, borderWidth
	 */
	
	public static final String INSERT_ACTION = "insert-horizontal-line";

	public static final String PROPERTIES_ACTION = "horizontal-line-properties";
	
	/**
	 * Each length is given as a value key plus a unit key; applyEdit ignores a length unless both
	 * keys of its pair are present.
	 */
	public static final String WIDTH_KEY = "hrWidth";
	public static final String WIDTH_UNIT_KEY = "hrWidthUnit";

	public static final String HEIGHT_KEY = "hrHeight";
	public static final String HEIGHT_UNIT_KEY = "hrHeightUnit";

	public static final String BORDER_WIDTH_KEY = "hrBorderWidth";
	public static final String BORDER_WIDTH_UNIT_KEY = "hrBorderWidthUnit";

	XMLEditorKit editorKit = null;
	LocaleStrings localizer = null;
	/**
	 * Used only to find the selected node for the properties action.
	 */
	Editor editor = null;
	private String defaultValue = "";
	
	private LengthTraitHandler widthHandler = null;
	private LengthTraitHandler heightHandler = null;
	private LengthTraitHandler borderWidthHandler = null;

	public HorizontalLineModule(XMLEditorKit p_editorKit, LocaleStrings p_localizer, Editor p_editor) {
		editorKit = p_editorKit;
		localizer = p_localizer;
		editor = p_editor;
	}

	public void registerActions() {
		
		/*
		 * register EONG specific actions
		 */
		
		//insert horizontal line
		editorKit.putAction(new InsertHorizontalLineAction(INSERT_ACTION, editorKit, localizer.getLocaleCode("L_INSERT_HORIZONTAL_LINE")));
		//horizontal line properties
		editorKit.putAction(new HorizontalLinePropertiesAction(PROPERTIES_ACTION, editorKit, PROPERTIES_ACTION));

		// The edit classes read the handler fields when applyEdit runs, not when they are
		// constructed, so building the handlers after registering the actions still gives later
		// action events these handlers.
		initHandlers();
	}
	
	/**
	 * All three handlers write through one shared ElementFormattingOperation and use value-set
	 * method 1; each targets one CSS property: width, height or border-width.
	 */
	private void initHandlers() {
		ElementFormattingOperation op =
			new ElementFormattingOperation(editorKit);

		widthHandler =
			new LengthTraitHandler(
					editorKit,
					null,
					"width", (short) 0);
		heightHandler =
			new LengthTraitHandler(
					editorKit,
					null,
					"height", (short) 0);
		borderWidthHandler =
			new LengthTraitHandler(
					editorKit,
					null,
					"border-width", (short) 0);

		widthHandler.setFormatting(op);
		heightHandler.setFormatting(op);
		borderWidthHandler.setFormatting(op);

		widthHandler.setValueSetMethod((short) 1);
		heightHandler.setValueSetMethod((short) 1);
		borderWidthHandler.setValueSetMethod((short) 1);

	}
	
	public class InsertHorizontalLineAction extends InsertionAction {
		
		private JSONObject insertData = null;
		private HorizontalLineInserter inserter = null;

		public InsertHorizontalLineAction(String p_actionName, XMLEditorKit p_editorKit, String string) {
			super(p_actionName, true, p_editorKit, string);
			
			inserter = new HorizontalLineInserter(p_editorKit);
		}

		@Override
		protected void actionPerformedImpl(ActionEvent evt) {
			
			try {
				// A null or empty command leaves insertData null, so the inserter gets no params
				// and an hr is inserted without any length set.
				if (evt.getActionCommand() != null && !evt.getActionCommand().equals("")) {
					insertData = new JSONObject(evt.getActionCommand());
				}

				// Example: {"hrWidth":"50","hrWidthUnit":"px"} sets only the width, and height and
				// border width are skipped because their keys are missing; a malformed command
				// throws before perform, so nothing is inserted.
				inserter.setParams(insertData);
				inserter.perform();

			} catch (JSONException e) {
				e.printStackTrace();
			}
			finally {
				//must be null again to ensure new values for next call
				insertData = null;
			}
		}
		
	}

	public class HorizontalLinePropertiesAction extends DefaultXMLAction {

		private JSONObject propertiesData = null;
		private HorizontalLinePropertiesEditor propertiesEditor = null;

		public HorizontalLinePropertiesAction(String p_actionName, XMLEditorKit p_editorKit, String string) {
			// The label passed in is the action name string itself.
			super(p_actionName, true, p_editorKit, string, 39);
			
			propertiesEditor = new HorizontalLinePropertiesEditor(p_editorKit);
		}

		@Override
		protected void actionPerformedImpl(ActionEvent evt) {
			// Acts only when the selected node is named exactly hr; with any other selection the
			// action does nothing.
			Node hr = editor.getAPIWrapper().getLegacyToolkit().getSelectedNode();
			if(hr != null && hr.getNodeName().equals("hr")) {
				HashSet elements = new HashSet();
				elements.add(hr);
				DefaultElementList hrs = new DefaultElementList(elements, null);
				try {
					// Here the command must be JSON: an empty command throws JSONException, which
					// is printed, and the line's properties are left unchanged.
					propertiesData = new JSONObject(evt.getActionCommand());

					propertiesEditor.setElements(hrs);
					propertiesEditor.setParams(propertiesData);
					propertiesEditor.perform();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				finally {
					//must be null again to ensure new values for next call
					propertiesData = null;
				}
			}
		}
	}
	
    /**
     * Inserts a new hr and then runs the inherited applyEdit on it, so one edit operation both
     * creates the line and sets its lengths.
     */
    public class HorizontalLineInserter extends HorizontalLinePropertiesEditor {
      
      /**
       * @param p_editorKit
       */
      public HorizontalLineInserter(XMLEditorKit p_editorKit){
        super(p_editorKit);
      }

      @Override
      public void performEditOperation() {
        insertHorizontalLine();
        applyEdit();
      }

      private void insertHorizontalLine() {
    	  Document document = getEditorKit().getDocument();
          // If createElement returns null, nothing is inserted and the element list is not
          // replaced.
          Element element = getEditorKit().createElement(document.getDocumentElement(), "hr");

          if (element != null) {
            Insertion insertEO = new Insertion(getEditorKit());
            insertEO.setNode(element);
            insertEO.setPresentationName("Horizontal Line Insertion");
            insertEO.performEditOperation();

            // the following edit applies to the inserted element
            HashSet elms = new HashSet();
            elms.add(element);
            // Pointing the element list at the new hr is what makes applyEdit style this element.
            setElements(new DefaultElementList(elms, null));
          }
      }
    }

    /**
     * Applies the width, border-width and height params to the elements set on it; params and
     * applyLength are inherited from StyleEditOperation.
     */
    public class HorizontalLinePropertiesEditor extends StyleEditOperation {

        public HorizontalLinePropertiesEditor(XMLEditorKit p_editorKit) {
			super(p_editorKit);
		}

        @Override
        public void applyEdit() {

			//horizontal line specific attributes only
			try {
				// Null or empty params mean no change; a JSONException while reading a value is
				// printed and stops the lengths that follow, which are handled in the order width,
				// border width, height.
				if (params != null && params.length() > 0) {
					if (params.has(WIDTH_KEY) && params.has(WIDTH_UNIT_KEY)) {
						applyLength(params.getString(WIDTH_KEY), params.getString(WIDTH_UNIT_KEY), widthHandler);
					}
					if (params.has(BORDER_WIDTH_KEY) && params.has(BORDER_WIDTH_UNIT_KEY)) {
						applyLength(params.getString(BORDER_WIDTH_KEY), params.getString(BORDER_WIDTH_UNIT_KEY), borderWidthHandler);
					}
					if (params.has(HEIGHT_KEY) && params.has(HEIGHT_UNIT_KEY)) {
						applyLength(params.getString(HEIGHT_KEY), params.getString(HEIGHT_UNIT_KEY), heightHandler);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
      }
}
