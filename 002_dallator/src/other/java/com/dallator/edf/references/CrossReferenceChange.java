package com.dallator.edf.references;

import com.dallator.editor.IdManager;
import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.caret.CaretEditObserver;
import com.dallator.edf.caret.CaretSelectionOperation;
import com.dallator.edf.editop.ElementFormattingOperation2;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.ReplacementEditOp;
import com.dallator.edf.editop.RestrictionSets;
import com.dallator.edf.format.FormatBase;
import com.dallator.edf.format.FormatValue;
import com.dallator.edf.nodeedit.NodeCutting;
import com.dallator.util.GeneralUtils;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomUtil;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * This class implements the changing of a cross reference anchor.
 * The cross reference anchor can be embedded into a hyperlink.
 */
public class CrossReferenceChange extends EditOperation {

	private Node node;
	private int referenceType = 0;
	private FormatValue format;
	private Range range;

	private XMLEditorKit changeEditorKit;
	private IdManager idManager;
	private ReferenceToolkit referenceToolkit;
	private NodeCutting removeEdit;
	private ReplacementEditOp insertEdit;
	private ElementFormattingOperation2 rangeEdit;
	private ElementFormattingOperation2 wrapEdit;
	private ElementFormattingOperation2 nestedEdit;
	private CaretSelectionOperation caretMode;

	/**
	 * Default constructor.
	 */
	public CrossReferenceChange() {
		this (null);
	}

	/**
	 * Constructor
	 * @param editorKit The XMLEditorKit used.
	 */
	public CrossReferenceChange(XMLEditorKit editorKit) {
		super(editorKit, "Cross Reference Change");
	}

	/**
	 * Sets the node to change.
	 * @param node A Node not null.
	 */
	public void setNode(Node node) {
		this.node = node;
	}

	/**
	 * Returns the changed node.
	 * @return The changed node.
	 */
	public Node getNode() {
		return node;
	}

	/**
	 * Sets the operation type for the crosssreference to create.
	 * @param type The reference type.
	 */
	public void setReferenceType(int type) {
		referenceType = type;
	}

	/**
	 * Returns the operation type for the crosssreference to create.
	 * @return int
	 */
	public int getReferenceType() {
		return referenceType;
	}

	/**
	 * Sets the additional formatting desription.
	 * @param format The <CODE>FormatValue</CODE> to use or null.
	 */
	public void setFormat(FormatValue format) {
		this.format = format;
	}

	/**
	 * Returns the additional formatting description.
	 * @return FormatValue
	 */
	public FormatValue getFormat() {
		return format;
	}

	/**
	 * Sets the referenced range.
	 * @param range A Range not null.
	 */
	public void setRange(Range range) {
		this.range = range;
	}

	/**
	 * Returns the referenced range.
	 * @return The wrapped range.
	 */
	public Range getRange() {
		return range;
	}

	/**
	 * @see com.dallator.edf.editop.EditOperation#setEditorKit(com.dallator.editor.XMLEditorKit)
	 */
	@Override
	public void setEditorKit(XMLEditorKit kit) {
		super.setEditorKit(kit);

		if (removeEdit != null) {
			removeEdit.setEditorKit(kit);
		}
		if (insertEdit != null) {
			insertEdit.setEditorKit(kit);
		}
		if (rangeEdit != null) {
			rangeEdit.setEditorKit(kit);
		}
		if (wrapEdit != null) {
			wrapEdit.setEditorKit(kit);
		}
		if (nestedEdit != null) {
			nestedEdit.setEditorKit(kit);
		}
	}

	/**
	 * @see com.dallator.edf.editop.EditOperation#doEdit()
	 */
	@Override
	public void doEdit() {
		beginChange();
		try {
			if (node != null) {
				changeEditorKit = getEditorKit();
				idManager = changeEditorKit.getIdManager();
				referenceToolkit = changeEditorKit.getReferenceToolkit();

				// The order matters: each step may swap the element in node, and the next step
				// works on the new one.
				changeReferenceType();
				wrapNode();
				changeRange();
			}
		}
		finally {
			endChange();
		}
	}

	private void changeReferenceType() {
		// Skipped when the type is invalid or matches the current hyperlink type.
		if ( (ReferenceToolkit.isValidCrossRefHyperlinkType(referenceType)) &&
			 (referenceType != referenceToolkit.getCrossRefHyperlinkType(node)) ) {

			 ElementPair elements = referenceToolkit.createCrossRefNodes(referenceType,
					 referenceToolkit.getCrossRefAnchorId(node), node);

			 // The old hyperlink parent is looked up before any change, since the cut below
			 // removes it.
			 Node oldHyperlinkNode = referenceToolkit.findCrossRefHyperlinkParent(node);

			 if (elements != null) {
				 Element element = elements.getFirst(); 

				 if (format != null) {
					 format.applyToElement(element);
				 }

				 // The hyperlink parent may be null
				if ( ((oldHyperlinkNode == null) ||
					  (isSilent() ||
					   (!this.changeEditorKit.isRestrictedNode(oldHyperlinkNode, false,
					 		RestrictionSets.CHANGE)))) &&
					 (isSilent() ||
					  ( (!this.changeEditorKit.isRestrictedNode(node, false,
						RestrictionSets.WRAP)) &&
					 (!this.changeEditorKit.isRestrictedNode(node.getParentNode(), true,
																	RestrictionSets.INSERT)) )) ) {

					if (removeEdit == null) {
						removeEdit = new NodeCutting(changeEditorKit);
						removeEdit.setSilent(true);
					}
					removeEdit.setItems(getItems());
					// oldHyperlinkNode may be null here when the anchor had no hyperlink parent.
					removeEdit.setCutNode(oldHyperlinkNode);
					removeEdit.doEdit();

					if (insertEdit == null) {
						insertEdit = new ReplacementEditOp(changeEditorKit);
						insertEdit.setSilent(true);
					}
					insertEdit.setRecorder(getRecorder());
					insertEdit.setSilent(isSilent());
					insertEdit.setItems(getItems());
					// The old node is replaced by the new pair, and the first new element becomes
					// the anchor for the later steps.
					insertEdit.setSingleRange(new CaretRange(node));
					insertEdit.setReplacementNode(elements.getNonNullElement());
					insertEdit.doEdit();

					// Set the new node as current anchor node
					this.node = element;
				}
			 }
		}
	}

	private void wrapNode() {
		// Only elements are reformatted; the result element becomes the anchor.
		if ( (format != null) && (DomUtil.isElementNode(node)) ) {

			if (wrapEdit == null) {
				wrapEdit = new ElementFormattingOperation2(changeEditorKit);
			}
			wrapEdit.setSilent(isSilent());
			wrapEdit.setItems(getItems());
			wrapEdit.setElement((Element) node);
			wrapEdit.setFormat(format);
			wrapEdit.doEdit();

			// Set the new node as current anchor node
			this.node = wrapEdit.getElement();
		}
	}

	private void changeRange() {
		// Runs only when the range differs from the element the anchor already refers to.
		if ( (range != null) && (referenceToolkit.isCrossRefAnchor(node)) &&
			 (!GeneralUtils.isEqual(range, referenceToolkit.getCrossRefElement(node))) ) {

			String id = null;
			if (referenceToolkit.getCrossRefUniqueIdentifiesEnabled()) {
				id = this.idManager.createIdForElement(range, "00000000-0000-0000-0000-000000000000", null);
			}
			else {
				id = this.idManager.createIdForElement(range);
			}
			if (id != null) {

				FormatValue idFormat = idManager.createIdFormat(id);
				// The attribute value and the hyperlink format are both built from the new id
				// before any edit runs.
				FormatValue formatValue = referenceToolkit.getCrossRefAttribute(node, id);

				Node hyperlinkNode = referenceToolkit.findCrossRefHyperlinkParent(node);
				FormatValue hyperlinkAsset = createHyperlinkFormat(hyperlinkNode, id);

				// Unless silent, both the anchor and any hyperlink parent must allow change, or
				// nothing is done.
				if ( (isSilent() ||
					  (!this.changeEditorKit.isRestrictedNode(node, false,
						RestrictionSets.CHANGE))) &&
					 ( (hyperlinkNode == null) || (isSilent() ||
					 (!this.changeEditorKit.isRestrictedNode(hyperlinkNode, false,
						RestrictionSets.CHANGE))) ) ) {

					if (rangeEdit == null) {
						rangeEdit = new ElementFormattingOperation2(changeEditorKit);
						rangeEdit.setSilent(true);
					}
					rangeEdit.setItems(getItems());
					rangeEdit.setRange(range);
					rangeEdit.setFormat(idFormat);
					rangeEdit.doEdit();

					if (wrapEdit == null) {
						wrapEdit = new ElementFormattingOperation2(changeEditorKit);
					}
					wrapEdit.setSilent(isSilent());
					wrapEdit.setItems(getItems());
					wrapEdit.setElement((Element) node);
					wrapEdit.setFormat(formatValue);
					wrapEdit.doEdit();

					// Set the new node as current anchor node
					this.node = wrapEdit.getElement();

					if (nestedEdit == null) {
						nestedEdit = new ElementFormattingOperation2(changeEditorKit);
					}
					nestedEdit.setSilent(isSilent());
					nestedEdit.setItems(getItems());
					// hyperlinkNode may be null, and then hyperlinkAsset is also null.
					nestedEdit.setElement((Element) hyperlinkNode);
					nestedEdit.setFormat(hyperlinkAsset);
					nestedEdit.doEdit();
				}
			}
		}
	}

	private FormatValue createHyperlinkFormat(Node hyperlinkNode, String id) {
		if (hyperlinkNode != null) {
			FormatBase idDesc = referenceToolkit.getHyperlinkAnchorIdDescriptor();
			if (idDesc != null) { 
				// The hyperlink points at the hash form of the id given by toHashId.
				return idDesc.fromValue(referenceToolkit.toHashId(id));
			}
		}
		return null;
	}

	/**
	 * Sets the caret mode that will be used to adjust the caret after the modification.
	 *
	 * @param mode The caret mode value.
     */
	public void setCaretMode(int mode) {
		// The caret observer is created on demand here or in createCaretLink, so both share one
		// instance.
		if (caretMode == null) {
			caretMode = new CaretSelectionOperation();
		}
		caretMode.setState(mode);
	}

	/**
	 * Gets the caret mode, or 1 when no caret mode instance was created yet.
	 *
	 * @return The caret mode value.
	 */
	public int getCaretMode() {
		if (caretMode != null) {
			return caretMode.getState();
		}
		return 1;
	}

	/**
	 * Creates a caret observer instance used to keep the caret position when
	 * processing the edit operation.
	 *
     * @see com.dallator.edf.editop.EditOperation#createCaretLink()
	 * @see CaretSelectionOperation#setState(int)
	 */
	@Override
	protected CaretEditObserver createCaretLink() {
		if (caretMode == null) {
			caretMode = new CaretSelectionOperation();
		}
		return caretMode;
	}

	private void beginChange() {
	}

	private void endChange() {
		changeEditorKit = null;
		idManager = null;
		referenceToolkit = null;
	}


}
