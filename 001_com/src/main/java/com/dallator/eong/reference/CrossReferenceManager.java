package com.dallator.eong.reference;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.ElementTable;
import com.dallator.edf.format.Format;
import com.dallator.edf.references.CrossReferenceChange;
import com.dallator.edf.references.CrossReferenceInsertion;
import com.dallator.edf.references.ReferenceToolkit;

import javax.swing.ListModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

public class CrossReferenceManager {
	//// KEYS ////
	
	private static final String KEY_REFERENCE_ELEMENT_INDEX = "referenceElementIndex";
	/**
	 * These keys make up the JSON contract with the client for both reading and applying a
	 * reference.
	 */
	private static final String KEY_ELEMENT_TYPE_INDEX = "elementTypeIndex";
	private static final String KEY_INSERT_AS_HYPERLINK = "insertAsHyperlink";
	private static final String KEY_INSERTED_CONTENT_TYPE = "insertedContentType";
	
	//// INSERTED FORMAT TYPES ////
	
	private static final short TYPE_NONE = -1;
	private static final short TYPE_PLAIN = 0;
	private static final short TYPE_LINK = 1;
	private static final short TYPE_HYPERLINK = 2;
	/**
	 * Index 0 is TYPE_NONE, so lookups that walk this array start at 1, and the last entry gives
	 * the highest valid type.
	 */
	private static final short[] TYPE_FORMATS = {TYPE_NONE, TYPE_PLAIN, TYPE_LINK, TYPE_HYPERLINK};
	
	//// VARIABLES ////
	
	private XMLEditorKit editorKit;
	private CollectionRegistry collectionRegistry;
	private ElementTable elementTable;

	//// INIT METHODS ////
	
	public void init(XMLEditorKit editorKit) {
		this.editorKit = editorKit;
		
		// Only the registry is created here; elementTable stays null until getCollectionsAsJson
		// runs, and until then apply and read requests do nothing.
		collectionRegistry = new CollectionRegistry(editorKit);
	}

	public void setErrorString(String errorString) {
		editorKit.getReferenceToolkit().setCrossRefErrorString(errorString);
	}
	
	/**
	 * After release, any call that reaches editorKit throws NullPointerException until init is
	 * called again.
	 */
	public void release() {
		editorKit = null;
		elementTable = null;
		collectionRegistry = null;
	}
	
	//// ELEMENT TABLE ////
	
	public JSONObject getCollectionsAsJson() {
		// This caches the table that later insert, update and read calls index into, so the
		// indices the client sends back refer to this snapshot.
		elementTable = collectionRegistry.getElementTable();
		
		// Refreshes the element table
		elementTable.update();
		
		JSONObject table = new JSONObject();
		JSONArray jsonArray;
		
		try {
			// Each group name becomes a JSON key, and its array position is the
			// referenceElementIndex the client returns later.
			for (int i = 0; i < elementTable.getSize(); i++) {
				ListModel list = (ListModel) elementTable.getElementAt(i);
				
				jsonArray = new JSONArray();
				
				// Adds all of the items belonging to that collection
				for (int j = 0; j < list.getSize(); j++) {
					jsonArray.put(list.getElementAt(j));
				}
				
				// Stores the items under the name of the collection
				table.put(elementTable.getGroupName(i), jsonArray);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return table;
	}
	
	//// REFERENCE INSERTION ////

	public void insertReference(JSONObject jsonAnswer) {
		applyReference(jsonAnswer, true);
	}
	
	/**
	* Insert as cross reference.
	*/
	private void insertAsCrossRef(Range elementRange, Format insertedFormat, int insertionType) {
	    CrossReferenceInsertion crossReferenceInsertion = new CrossReferenceInsertion(editorKit);
	    crossReferenceInsertion.setAnchorFormat(insertedFormat);
	    crossReferenceInsertion.setHyperlinkType(insertionType);
	    crossReferenceInsertion.setReferenceElement(elementRange);
	    crossReferenceInsertion.setApplyInlineFormats(true);
	    crossReferenceInsertion.perform();
	}
	
	//// REFERENCE UPDATES ////

	public void updateReference(JSONObject jsonAnswer) {
		applyReference(jsonAnswer, false);
	}
	
	public JSONObject getReferenceAsJson() {
		// This returns null if the collections were never fetched.
		if (elementTable != null) {
			ReferenceToolkit toolkit = editorKit.getReferenceToolkit();
			
			// Gets the current cross reference
			Node currentCrossRef = toolkit.getCurrentCrossRefAnchor();
			
			// Gets the range of the selected cross reference and finds its associated index values;
			// should return an array where [0] is the element type index and
			// [1] is the element index
			Range crossRefElement = getCrossRefRange(currentCrossRef);
			int[] ranges = elementTable.getElementIndices(crossRefElement);
			
			// Finds the insertion type of that particular reference
			int currentType = findFormatType(currentCrossRef);
			
			// Gets whether the reference is a hyperlink or not
			boolean hyperlink = isHyperlinkType(toolkit.getCrossRefHyperlinkType(currentCrossRef));
			
			// Null is returned when the target is not in the table or no known content format
			// matches the anchor.
			if (ranges != null && currentType != -1) {
				// Creates the JSON object
				JSONObject answer = new JSONObject();
				
				try {
					answer.put(KEY_ELEMENT_TYPE_INDEX, ranges[0]);
					answer.put(KEY_REFERENCE_ELEMENT_INDEX, ranges[1]);
					answer.put(KEY_INSERT_AS_HYPERLINK, hyperlink);
					answer.put(KEY_INSERTED_CONTENT_TYPE, currentType);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				return answer;
			}
		}
		
		return null;
	}
	
	/**
	* Change the cross reference.
	*/
	private void changeCrossRef(Range elementRange, Format insertedFormat, int hyperlinkType) {
		CrossReferenceChange crossReferenceChange = new CrossReferenceChange(editorKit);
		crossReferenceChange.setAnchorElement(editorKit.getReferenceToolkit().getCurrentCrossRefAnchor());
		crossReferenceChange.setAnchorFormat(insertedFormat);
		crossReferenceChange.setHyperlinkType(hyperlinkType);
		crossReferenceChange.setReferenceElement(elementRange);
		crossReferenceChange.perform();
	}

	//// PRIVATE METHODS ////

	/**
	 * Applies the given cross reference. Depending on the flag, either a new cross reference is inserted
	 * or the current one is changed; only one of the two is performed per call.
	 */
	private void applyReference(JSONObject jsonAnswer, boolean shouldInsert) {
		// Requests are silently ignored until getCollectionsAsJson has filled elementTable.
		if (jsonAnswer == null || elementTable == null) return;

		// Element type index values
		int elementTypeIndex = -1;
		int referenceElementIndex = -1;
		
		// The requested content type
		int insertedContentType = -1;
		
		// Whether to insert as a hyperlink or not
		boolean insertAsHyperlink = false;
		
		// Tries to get the data from the JSON answer
		try {
	        // The indices may arrive as JSON numbers or numeric strings; if one cannot be read, the -1
	        // defaults stay in place, and the checks below stop the operation.
	        elementTypeIndex = jsonAnswer.getInt(KEY_ELEMENT_TYPE_INDEX);
	        referenceElementIndex = jsonAnswer.getInt(KEY_REFERENCE_ELEMENT_INDEX);
	        insertedContentType = jsonAnswer.getInt(KEY_INSERTED_CONTENT_TYPE);
	        insertAsHyperlink = jsonAnswer.getBoolean(KEY_INSERT_AS_HYPERLINK);
        } catch (Exception e) {
	        e.printStackTrace();
        }
		
		// Finds the target range referencing the element index and the content type
		ListModel listModel = getListModel(elementTypeIndex);
		Range targetElement = getRangeElement(listModel, elementTypeIndex, referenceElementIndex);
		Format targetFormat = getFormatForType(insertedContentType);
		int targetFormatType = hyperlinkTypeFor(insertAsHyperlink);
		
		// Tests if all of the data was retrieved properly
		if (listModel == null || targetElement == null || targetFormat == null || targetFormatType == 0) {
			return;
		}
		
		// Determines whether to insert a new cross reference or update an existing one
		if (shouldInsert) {
			insertAsCrossRef(targetElement, targetFormat, targetFormatType);
		} else {
			changeCrossRef(targetElement, targetFormat, targetFormatType);
		}
	}
	
	/**
	 * Returns the list model for the given collection index.
	 * @return {@link ListModel}
	 */
	private ListModel getListModel(final int collectionIndex) {
		// The range check keeps a bad client index from reaching getElementAt.
		if (collectionIndex > -1 && collectionIndex < elementTable.getSize()) {
			// Retrieves the ListModel object
			return (ListModel) elementTable.getElementAt(collectionIndex);
		}
		
		return null;
	}
	
	/**
	 * Get's the range element from the ListModel that is associated with the given element index.
	 * @return {@link Range}
	 */
	private Range getRangeElement(ListModel listModel, final int collectionIndex, final int elementIndex) {
		if (listModel == null || elementIndex < 0 || elementIndex >= listModel.getSize()) {
			return null;
		}
		
		// Casts the element at the current index to a range element
		return (Range) elementTable.getElementAt(collectionIndex, elementIndex);
	}
	
	/**
	 * Returns the range element associated with the given node
	 * @param currentCrossReference Node to check
	 * @return {@link Range}
	 */
	private Range getCrossRefRange(Node currentCrossReference) {
		return editorKit.getReferenceToolkit().getCrossRefElement(currentCrossReference);
	}
	
	private Format getFormatForType(final int currentType) {
		// The valid range runs from 0 to 2, the last TYPE_FORMATS value; -1 and anything higher
		// give null.
		if (currentType > -1 && currentType <= TYPE_FORMATS[TYPE_FORMATS.length - 1]) {
			return ClassFormats.classFormat.getClassFormat(currentType);
		}
		
		return null;
	}
	
	private int findFormatType(Node currentCrossRef) {
		// Checks plain, then link, then hyperlink; the first format found on the anchor wins.
		for (int i = 1; i < TYPE_FORMATS.length; i++) {
			short currentType = TYPE_FORMATS[i];
			
			if (ClassFormats.classFormat.getClassFormat(currentType).isFormatted(currentCrossRef)) {
				return currentType;
			}
		}
		
		return -1;
	}
	
	/**
	 * Returns 2 for a hyperlink and 1 otherwise; isHyperlinkType reads the same codes back.
	 */
	private int hyperlinkTypeFor(boolean insertAsHyperlink) {
		int type = 0;
		
		if (insertAsHyperlink) {
			type = 2;
		} else {
			type = 1;
		}
		
		return type;
	}
	
	private boolean isHyperlinkType(int type) {
		switch (type) {
			case 2:
				return true;
			default:
				return false;
		}
	}
}
