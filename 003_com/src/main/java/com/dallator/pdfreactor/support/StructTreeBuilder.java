/*
 * Builds a tagged-PDF structure tree while boxes are painted. For each box it resolves a tag once
 * and caches it on the box's first twin. It creates structure elements under a Document root and
 * wraps painted content in marked-content sequences linked to those elements, or in artifact
 * sequences for layout-only content. Annotations registered for a box are attached when its
 * foreground is painted, and footnote or page-float elements are moved under their owners. At the
 * end of each page box the tree is reordered by box order, heading jumps are logged, empty
 * elements are dropped and list kids are regrouped. Conformance errors are stored on the view root
 * instead of being thrown.
 */
package com.dallator.pdfreactor.support;

import com.dallator.pdfreactor.annotation.StructureElements;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.lowagie.text.pdf.PdfAnnotation;
import com.dallator.lowagie.text.pdf.PdfArray;
import com.dallator.lowagie.text.pdf.PdfContentByte;
import com.dallator.lowagie.text.pdf.PdfDictionary;
import com.dallator.lowagie.text.pdf.PdfFormField;
import com.dallator.lowagie.text.pdf.PdfGraphics2D;
import com.dallator.lowagie.text.pdf.PdfName;
import com.dallator.lowagie.text.pdf.PdfNumber;
import com.dallator.lowagie.text.pdf.PdfObject;
import com.dallator.lowagie.text.pdf.PdfString;
import com.dallator.lowagie.text.pdf.PdfStructureElement;
import com.dallator.lowagie.text.pdf.PdfXConformanceException;
import com.dallator.pdfreactor.Exceptions.PDFreactorPDFConformanceException;
import com.dallator.pdfreactor.annotation.PdfUtil;
import com.dallator.pdfreactor.annotation.conformance.ConformanceLevel;
import com.dallator.util.CollectionUtils;
import com.dallator.util.Log;
import com.dallator.util.ObjectUtils;
import com.dallator.util.StringUtils;
import com.dallator.util.css.CssValueUtil;
import com.dallator.util.dom.NodeUtils;
import com.dallator.w3c.dom.css.CSSValue;
import com.dallator.xml.core.ui.xhtml.ButtonElement;
import com.dallator.xml.core.ui.xhtml.ButtonFormatter;
import com.dallator.xml.core.ui.xhtml.CheckBoxElement;
import com.dallator.xml.core.ui.xhtml.EmptyInput;
import com.dallator.xml.core.ui.xhtml.FormElementFormatter;
import com.dallator.xml.core.ui.xhtml.FormElementRenderer;
import com.dallator.xml.core.ui.xhtml.RadioInput;
import com.dallator.xml.core.util.BoxPainter;
import com.dallator.xml.core.view.css.BoxLayoutInfo;
import com.dallator.xml.core.view.css.FloatBox;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.MarginBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.block.BlockFormatter;
import com.dallator.xml.core.view.css.boxes.MultiColumnFormatter;
import com.dallator.xml.core.view.css.floats.PageFloat;
import com.dallator.xml.core.view.css.paint.PaintGroupPainter;
import com.dallator.xml.core.view.css.p.TextModel;
import com.dallator.xml.core.view.css.table2.RowGroupBox;
import com.dallator.xml.core.view.css.table2.TableBox;
import com.dallator.xml.core.view.css.table2.TableCellBox;
import com.dallator.xml.replacedElements.AbstractReplacedElement;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Painting drives all of this. paintBackground and paintForeground come in pairs for each box.
 * drawMarker and drawPage open and close artifact sequences, and drawBox opens content sequences
 * for text or replaced boxes. markedDepth and activeBox track which kind of sequence is open, so
 * an artifact can interrupt a box's content and then let it resume.
 */
public class StructTreeBuilder implements BoxPainter, PaintGroupPainter, AnnotationWriter.AnnotationCallback {

	/**
	 * Fixed PDF names used as structure types, attribute owners, attribute keys and attribute
	 * values.
	 */
	private static final PdfName artifactName = new PdfName( "Artifact" );
	private static final PdfName attachedName = new PdfName( "Attached" );
	private static final PdfName beforeName = new PdfName( "Before" );
	private static final PdfName blockName = new PdfName( "Block" );
	private static final PdfName checkboxName = new PdfName( "cb" );
	private static final PdfName checkedName = new PdfName( "checked" );
	private static final PdfName colSpanName = new PdfName( "ColSpan" );
	private static final PdfName columnName = new PdfName( "Column" );
	private static final PdfName columnCountName = new PdfName( "ColumnCount" );
	private static final PdfName columnGapName = new PdfName( "ColumnGap" );
	private static final PdfName columnWidthsName = new PdfName( "ColumnWidths" );
	private static final PdfName onName = new PdfName( "on" );
	private static final PdfName offName = new PdfName( "off" );
	private static final PdfName descName = new PdfName( "desc" );
	private static final PdfName documentName = new PdfName( "Document" );
	private static final PdfName endName = new PdfName( "End" );
	private static final PdfName headersName = new PdfName( "Headers" );
	private static final PdfName inlineName = new PdfName( "Inline" );
	private static final PdfName layoutName = new PdfName( "Layout" );
	private static final PdfName listItemName = new PdfName( "LI" );
	private static final PdfName listName = new PdfName( "List" );
	private static final PdfName listNumberingName = new PdfName( "ListNumbering" );
	private static final PdfName pbName = new PdfName( "pb" );
	private static final PdfName placementName = new PdfName( "Placement" );
	private static final PdfName printFieldName = new PdfName( "PrintField" );
	private static final PdfName rbName = new PdfName( "rb" );
	private static final PdfName roleName = new PdfName( "Role" );
	private static final PdfName rowName = new PdfName( "Row" );
	private static final PdfName rowSpanName = new PdfName( "RowSpan" );
	private static final PdfName scopeName = new PdfName( "Scope" );
	private static final PdfName structElemName = new PdfName( "StructElem" );
	private static final PdfName startName = new PdfName( "Start" );
	private static final PdfName tableName = new PdfName( "Table" );
	private static final PdfName tvName = new PdfName( "tv" );

	// Byte forms of the /S names of list related structure types
	private static final byte[] listTagBytes = {
		'/',
		'L'
	};
	private static final byte[] listItemTagBytes = {
		'/',
		'L',
		'I'
	};
	private static final byte[] labelTagBytes = {
		'/',
		'L',
		'b',
		'l'
	};
	private static final byte[] listBodyTagBytes = {
		'/',
		'L',
		'B',
		'o',
		'd',
		'y'
	};
	private static final byte[] captionTagBytes = {
		'/',
		'C',
		'a',
		'p',
		't',
		'i',
		'o',
		'n'
	};

	/**
	 * The Document element that every other element descends from. resolveTag also returns it for
	 * page boxes and the view root, so tag lookups that climb parents stop there.
	 */
	private PdfStructureElement rootElement = null;
	/**
	 * Created lazily the first time an annotation arrives while an artifact is open. Such
	 * annotations get Link children here instead of under the box's own element.
	 */
	private PdfStructureElement privateElement = null;
	private ViewRoot viewRoot = null;
	/**
	 * Name of the artifact sequence currently open, or null while content is being tagged
	 * structurally.
	 */
	private String currentTag = null;
	/**
	 * Saves currentTag on entry to each paint-group root and restores it on exit, so a nested
	 * group starts outside any artifact.
	 */
	private LinkedList<String> tagStack = null;
	/**
	 * Set when paintBackground opened a content sequence for a text or replaced box, so that
	 * paintForeground closes it.
	 */
	private boolean textTagPending = false;
	/**
	 * Box whose content sequence is open. drawMarker and endMarkedContent use it to reopen that
	 * sequence after an artifact ends.
	 */
	private BlockBox activeBox = null;
	/**
	 * Count of open artifact sequences. While it is above zero, drawGenerated starts no structure
	 * content.
	 */
	private int markedDepth = 0;
	/**
	 * Cache from a box's first twin to its resolved tag, so every fragment of a box split over
	 * pages shares one element.
	 */
	private HashMap<BlockBox, TagInfo> tagByBox = new HashMap<BlockBox, TagInfo>();
	private ConformanceLevel options = null;
	private boolean semanticTags = false;
	/**
	 * Maps an owner box that had no tag yet to the footnote or page-float box whose element must
	 * be moved under it once the owner's foreground is painted.
	 */
	private HashMap<BlockBox, BlockBox> footnoteOwners = new HashMap<BlockBox, BlockBox>();
	/**
	 * Identity map from structure kids to the box they came from. fixHeadingLevels sorts kids by
	 * these boxes and checkHeadingJump reads page numbers from them. It is cleared at each page
	 * end.
	 */
	private IdentityHashMap<PdfObject, BlockBox> boxByElement = new IdentityHashMap<PdfObject, BlockBox>();
	/**
	 * For each element with an array of kids, the index from which the next page's sort starts, so
	 * kids ordered on earlier pages stay in place.
	 */
	private HashMap<PdfStructureElement, Integer> elementIndexMap = new HashMap<PdfStructureElement, Integer>();
	private HashMap<BlockBox, LinkedList<PdfAnnotation>> annotationsByBox = new HashMap<BlockBox, LinkedList<PdfAnnotation>>();
	/**
	 * Decremented before each use, which gives annotation references the values -1, -2, -3 and so
	 * on.
	 */
	private int objectRefCounter = 0;
	private int footnoteCounter = 0;
	/**
	 * Level of the last heading met in tree order. It persists across pages, so a jump that spans
	 * a page break is still caught.
	 */
	private int lastHeadingLevel = 0;
	/**
	 * Elements found empty during one fixHeadingStructure pass. They are removed only after the
	 * whole walk, so the kid lists being iterated don't change during it.
	 */
	private LinkedList<PdfStructureElement> emptyElements;
	private String documentLanguage = null;

	/**
	 * Puts the document language on the structure tree root and on the new Document element; with
	 * a null language neither gets /Lang. The element is typed StructElem like every other element
	 * this class creates.
	 */
	public StructTreeBuilder(BlockBox rootBox, PdfContentByte content, String documentLanguage, boolean setAltAttributes, ConformanceLevel rawOptions) {
		try {
			putLanguage(content.getPdfWriter().getStructureTreeRoot(), documentLanguage);
			this.rootElement = new PdfStructureElement(content.getPdfWriter().getStructureTreeRoot(), documentName);
			this.rootElement.put(PdfName.TYPE, structElemName);
			putLanguage(this.rootElement, documentLanguage);
			this.viewRoot = rootBox.getViewRoot();
			this.options = rawOptions;
			this.semanticTags = setAltAttributes;
			this.documentLanguage = documentLanguage;
		} catch (PdfXConformanceException e) {
			reportConformanceException(e);
		}
	}

	@Override
	public void paintBackground(BlockBox layoutBox, Graphics2D canvas) {
		// Only PDF output is tagged; every painter callback ignores other canvases.
		if (!(canvas instanceof PdfGraphics2D)) {
			return;
		}
		try {
			// A paint-group root saves the surrounding artifact name and starts with none;
			// paintForeground pops it back.
			if (layoutBox.isConstitutesPaintGroupRoot()) {
				if (this.tagStack == null) {
					this.tagStack = new LinkedList<String>();
				}
				this.tagStack.push(this.currentTag);
				this.currentTag = null;
			}
			// A non-null text means the box is an artifact of that name. A change of name closes
			// the previous artifact sequence and opens a new one, while the same name keeps a
			// single sequence across consecutive boxes.
			String tagName = getTagInfo(layoutBox, canvas).getText();
			if (!ObjectUtils.areEqual(this.currentTag, tagName)) {
				if (this.currentTag != null) {
					drawPage(canvas);
				}
				this.currentTag = tagName;
				if (this.currentTag != null) {
					drawMarker(this.currentTag, layoutBox, canvas);
				}
			}
			// Outside artifacts, only text formatting contexts and replaced elements get a
			// marked-content sequence here. Container boxes get structure elements but no sequence
			// of their own.
			if (this.currentTag == null && (layoutBox.isTextFormattingContext() || layoutBox.isReplacedElement())) {
				drawBox(layoutBox, canvas);
				this.textTagPending = true;
			}
		} catch (PdfXConformanceException e) {
			reportConformanceException(e);
		}
	}

	@Override
	public void paintForeground(BlockBox layoutBox, Graphics2D canvas) {
		if (!(canvas instanceof PdfGraphics2D)) {
			return;
		}
		try {
			// Closes the sequence opened for this box in paintBackground. It also closes an
			// artifact that would otherwise run past an undividable container or a paint-group
			// root.
			if (this.textTagPending || this.currentTag != null && (layoutBox.isUndividableContainerBox() || layoutBox.isConstitutesPaintGroupRoot())) {
				drawPage(canvas);
				this.currentTag = null;
				this.textTagPending = false;
			}
			// Annotations are consumed once. Removing them keeps a later paint of the same box
			// from attaching them twice.
			LinkedList<PdfAnnotation> annotations = this.annotationsByBox.remove(layoutBox);
			if (!CollectionUtils.isEmpty(annotations)) {
				PdfStructureElement annotElem;
				// Annotations painted inside an artifact cannot hang under a structure element of
				// the box, so each one gets a Link element under the shared Private element.
				if (this.currentTag != null) {
					if (this.privateElement == null) {
						this.privateElement = addChildElement(this.rootElement, new PdfName("Private"));
					}
					annotElem = addChildElement(this.privateElement, PdfName.LINK);
				} else {
					annotElem = getTagInfo(layoutBox, canvas).elementFor(false);
				}
				PdfStructureElement linkElem = annotElem;
				// Link annotations belong to the nearest ancestor whose /S is Link. When the climb
				// finds none, the box's own element is used instead.
				while (linkElem instanceof PdfStructureElement && !PdfName.LINK.equals(linkElem.get(PdfName.S))) {
					linkElem = (PdfStructureElement) linkElem.getParent();
				}
				if (!(linkElem instanceof PdfStructureElement)) {
					linkElem = annotElem;
				}
				if (annotElem != null) {
					for (PdfAnnotation annotation : annotations) {
						if (PdfName.LINK.equals(annotation.get(PdfName.SUBTYPE))) {
							// Each annotation is referenced with a new negative index from
							// objectRefCounter. The link element is mapped to the box so the
							// page-end sort can place it.
							StructureElements.addObjectReference(linkElem, annotation, --this.objectRefCounter);
							mapObjectToBox(linkElem, layoutBox);
						} else {
							StructureElements.addObjectReference(annotElem, annotation, --this.objectRefCounter);
							// When tooltips are required and a form field lacks a /TU string, the
							// trimmed title attribute is used. A blank title falls back to copying
							// the field's /T string. With neither, the field stays without /TU.
							if (this.options.isFormFieldTooltipRequired() && annotation instanceof PdfFormField && !(annotation.get(PdfName.TU) instanceof PdfString)) {
								String val = getAttributeValue(layoutBox.getNode(), "title");
								if (!StringUtils.isEmpty((CharSequence) val) && !val.trim().isEmpty()) {
									annotation.put(PdfName.TU, new PdfString(val.trim(), "UnicodeBig"));
								} else {
									if (annotation.get(PdfName.T) instanceof PdfString) {
										annotation.put(PdfName.TU, annotation.get(PdfName.T));
									}
								}
							}
						}
					}
					PdfStructureElement singleKid = null;
					// With nested alt text preferred, singleKid stays set only when the link has
					// exactly one structure-element kid; a second such kid resets it to null.
					if (this.options.isNestedAltTextPreferred()) {
						for (PdfObject kid : getKids(linkElem)) {
							if (kid instanceof PdfStructureElement) {
								if (singleKid == null) {
									singleKid = (PdfStructureElement) kid;
								} else {
									singleKid = null;
									break;
								}
							}
						}
					}
					// If that single kid carries its own /Alt, the link's /Alt is removed, so the
					// same text is not given twice.
					if (singleKid != null && singleKid.get(PdfName.ALT) != null) {
						linkElem.remove(PdfName.ALT);
					} else if (linkElem.get(PdfName.ALT) == null) {
						String altText = null;
						if (annotElem != linkElem) {
							PdfString altStr = annotElem.getAsString(PdfName.ALT);
							if (altStr != null) {
								altText = altStr.toString();
							}
						}
						if (layoutBox.getFirstChild() != null && layoutBox.getFirstChild() == layoutBox.getLastChild() && this.currentTag == null) {
							TagInfo linkContentTagInfo = getTagInfo(layoutBox.getFirstChild(), canvas);
							if (linkContentTagInfo != null) {
								PdfStructureElement linkContentElement = linkContentTagInfo.elementFor(false);
								if (linkContentElement != null) {
									PdfString altStr = linkContentElement.getAsString(PdfName.ALT);
									if (altStr != null) {
										altText = altStr.toString();
									}
								}
							}
						}
						if (StringUtils.isEmpty((CharSequence) altText)) {
							TextModel charSequence = layoutBox.getViewCharSequence();
							if (charSequence != null) {
								altText = charSequence.toString().replaceAll("[\\s\\u00A0]+", " ").trim();
							}
						}
						if (StringUtils.isEmpty((CharSequence) altText)) {
							// Generated text from all generated boxes is concatenated without
							// separators. If none has any, altText stays empty and no /Alt is
							// written.
							altText = "";
							List<BlockBox> childCols = layoutBox.getGeneratedBoxes();
							if (childCols != null) {
								for (BlockBox childCol : childCols) {
									if (childCol.hasGeneratedTextData()) {
										altText = altText + childCol.getGeneratedTextData().getText();
									}
								}
							}
						}
						if (!StringUtils.isEmpty((CharSequence) altText)) {
							linkElem.put(PdfName.ALT, new PdfString(altText, "UnicodeBig"));
						}
					}
					// The link's /Alt is copied into /Contents of every Link annotation that has
					// none.
					if (linkElem.get(PdfName.ALT) != null) {
						for (PdfAnnotation annotation : annotations) {
							if (PdfName.LINK.equals(annotation.get(PdfName.SUBTYPE))) {
								if (annotation.get(PdfName.CONTENTS) == null) {
									annotation.put(PdfName.CONTENTS, linkElem.get(PdfName.ALT));
								}
							}
						}
					}
				}
			}
			// The footnote or page float recorded in footnoteOwners for this box moves under the
			// element of the box's parent. If the parent has no element, it moves under the
			// grandparent's element instead.
			BlockBox footnoteContainer = this.footnoteOwners.remove(layoutBox);
			if (footnoteContainer != null) {
				TagInfo parentTagInfo = this.tagByBox.get(layoutBox.getParent());
				if (parentTagInfo == null || parentTagInfo.elementFor(false) == null) {
					parentTagInfo = this.tagByBox.get(layoutBox.getParent().getParent());
				}
				TagInfo footnoteTagInfo = this.tagByBox.get(footnoteContainer);
				if (parentTagInfo != null && footnoteTagInfo != null) {
					PdfStructureElement parentElement = parentTagInfo.elementFor(false);
					PdfStructureElement footnoteElement = footnoteTagInfo.elementFor(false);
					if (parentElement != null && footnoteElement != null) {
						StructureElements.move(footnoteElement, parentElement);
						// The moved element is retyped Note and placed Inline. If it has no ID it
						// gets a generated one such as FOOTNOTE_RO_1. Mapping it to this box makes
						// the page-end sort put it at the call position.
						footnoteElement.put(PdfName.S, new PdfName("Note"));
						if (footnoteElement.get(PdfName.ID) == null) {
							StructureElements.setId(footnoteElement, "FOOTNOTE_RO_" + ++this.footnoteCounter);
						}
						((PdfDictionary) footnoteElement.get(PdfName.A)).put(placementName, inlineName);
						this.boxByElement.put(footnoteElement, layoutBox);
					}
				}
			}
			// The foreground of a page box marks the end of a page, so the tree built so far is
			// reordered and checked here.
			if (layoutBox.isPageBox()) {
				fixHeadingStructure();
			}
			// Matches the push in paintBackground for the same paint-group root.
			if (layoutBox.isConstitutesPaintGroupRoot()) {
				this.currentTag = this.tagStack.pop();
			}
		} catch (PdfXConformanceException e) {
			reportConformanceException(e);
		}
	}

	/**
	 * Returns /K as a list. An absent /K gives an empty list, a single kid gives a one-item list,
	 * and an array gives a read-only view of the live array. That view reflects moves made while
	 * it is held.
	 */
	private List<PdfObject> getKids(PdfDictionary dictionary) {
		PdfObject kids = dictionary.get(PdfName.K);
		if (kids == null) {
			return Collections.emptyList();
		}
		if (kids.isArray()) {
			return Collections.unmodifiableList(((PdfArray) kids).getArrayList());
		} else {
			return Collections.singletonList(kids);
		}
	}

	/**
	 * Walks the whole tree from the root. fixHeadingLevels returns the number of jumps.
	 * checkHeadingJump already logs the first one on its own, so the summary counts only the rest:
	 * 2 jumps log "further heading", 4 jumps log "Found 3 further headings". The fresh kidIndices
	 * replace elementIndexMap, and clearing boxByElement leaves earlier kids boxless, so the
	 * comparator sorts them before boxed ones.
	 */
	public void fixHeadingStructure() {
		this.emptyElements = new LinkedList<PdfStructureElement>();
		HashMap<PdfStructureElement, Integer> kidIndices = new HashMap<PdfStructureElement, Integer>();
		int headingErrors = fixHeadingLevels(this.rootElement, kidIndices);
		this.elementIndexMap = kidIndices;
		if (headingErrors == 2) {
			this.viewRoot.getLog().warning("Found further heading skipping levels.");
		} else if (headingErrors > 2) {
			this.viewRoot.getLog().warning("Found " + (headingErrors - 1) + " further headings skipping levels.");
		}
		for (PdfStructureElement pdfStructureElement : this.emptyElements) {
			StructureElements.removeFromParent(pdfStructureElement);
		}
		this.boxByElement.clear();
	}

	/**
	 * Recursive pre-order walk. It checks the element itself for a heading jump, but only if the
	 * element has a box. It then recurses into the kids and queues empty elements. An element
	 * whose kids form an array records size - 1 in kidIndices as the next page's sort start.
	 */
	private int fixHeadingLevels(PdfStructureElement elem, HashMap<PdfStructureElement, Integer> kidIndices) {
		int headingErrors = 0;
		if (this.boxByElement.get(elem) != null && checkHeadingJump(elem, this.viewRoot.getLog())) {
			headingErrors++;
		}
		PdfObject kids = elem.get(PdfName.K);
		if (kids instanceof PdfStructureElement) {
			headingErrors += fixHeadingLevels((PdfStructureElement) kids, kidIndices);
		} else if (kids instanceof PdfArray) {
			kidIndices.put(elem, ((PdfArray) kids).size() - 1);
			List<PdfObject> kidCol = ((PdfArray) kids).getArrayList();
			// Only the tail from the stored index is sorted. With a stored index of 4 and 7 kids,
			// kids 4 to 6 are reordered.
			Integer fixIdx = this.elementIndexMap.get(elem);
			if (fixIdx != null && fixIdx != 0) {
				kidCol = kidCol.subList(fixIdx, kidCol.size());
			}
			// Kids without a box come first, the rest in box order
			CollectionUtils.sortInPlace(kidCol, new Comparator<PdfObject>() {

				@Override
				public int compare(PdfObject kid0, PdfObject kid1) {
					BlockBox box0 = boxByElement.get(kid0);
					BlockBox box1 = boxByElement.get(kid1);
					if (box0 == null) {
						return box1 != null ? -1 : 0;
					}
					if (box1 == null) {
						return 1;
					}
					return box0.compareTo(box1);
				}

			});
			// Recursion follows the sorted order, so heading checks see headings in box order.
			for (PdfObject kid : kidCol) {
				if (kid instanceof PdfStructureElement) {
					headingErrors += fixHeadingLevels((PdfStructureElement) kid, kidIndices);
				}
			}
		} else if (kids == null && elem.get(PdfName.ID) == null && (new PdfName("DIV").equals(elem.get(PdfName.S)) || new PdfName("P").equals(elem.get(PdfName.S)) || new PdfName("Span").equals(elem.get(PdfName.S)))) {
			// A DIV, P or Span element with no kids and no ID is queued for removal. Its parent's
			// stored sort index drops by one so it stays aligned with the shortened array.
			this.emptyElements.add(elem);
			Integer fixIdx2 = kidIndices.get(elem.getParent());
			if (fixIdx2 != null && fixIdx2 > 0) {
				kidIndices.put((PdfStructureElement) elem.getParent(), fixIdx2 - 1);
			}
		}
		// A list made only of Lbl, LBody and Caption kids gets its Lbl/LBody kids wrapped into LI elements
		if (tagMatches(elem, listTagBytes)) {
			// errorList stays true only if, after any leading LI kids, every kid is Lbl, LBody or
			// Caption. An LI that appears after the first Lbl clears it. An empty list also counts
			// as true, but the grouping loop then does nothing.
			boolean errorList = true;
			int introListItems = 0;
			boolean pastIntroItems = false;
			for (PdfObject elem2 : getKids(elem)) {
				if (!pastIntroItems && tagMatches(elem2, listItemTagBytes)) {
					introListItems++;
				} else if (!tagMatches(elem2, labelTagBytes) && !tagMatches(elem2, listBodyTagBytes) && !tagMatches(elem2, captionTagBytes)) {
					errorList = false;
					break;
				} else {
					pastIntroItems = true;
				}
			}
			if (errorList) {
				PdfStructureElement listItem = null;
				boolean prevWasLabel = false;
				List<PdfObject> subelements = getKids(elem);
				int l = subelements.size();
				// Trace for kids [Lbl, LBody, Lbl, LBody]. The first Lbl creates an LI at the end
				// and moves into it, and the LBody joins it. The next Lbl follows an LBody, so it
				// starts a second LI. Each move takes the kid out of the list, so i and l step
				// back to keep pointing at the next original kid. Captions stay at the list level.
				for (int i = introListItems; i < l; i++) {
					PdfObject subelem = subelements.get(i);
					if (!tagMatches(subelem, captionTagBytes)) {
						boolean isLabel = tagMatches(subelem, labelTagBytes);
						if (listItem == null || isLabel && !prevWasLabel) {
							listItem = createChildElement(elem, listItemName, null);
						} else {
							// Moving a kid into an existing LI shrinks the list by one, so its
							// stored sort index is reduced. Creating a new LI adds one kid back,
							// so that branch leaves the index unchanged.
							Integer fixIdx3 = kidIndices.get(elem);
							if (fixIdx3 != null) {
								kidIndices.put(elem, fixIdx3 - 1);
							}
						}
						StructureElements.move(((PdfStructureElement) subelem), listItem);
						i--;
						l--;
						prevWasLabel = isLabel;
					}
				}
			}
		}
		return headingErrors;
	}

	/**
	 * A positive level higher than lastHeadingLevel + 1 counts as a jump. After level 1, a level 3
	 * is reported, and lastHeadingLevel becomes 3 anyway, so a following level 4 is not. Levels 0
	 * and -1 leave the state unchanged. The warning reads the page from boxByElement, so callers
	 * check that the element has a box first.
	 */
	private boolean checkHeadingJump(PdfDictionary headingElem, Log log) {
		boolean skipped = false;
		int level = headingLevelOf(headingElem);
		if (level > 0) {
			skipped = level > this.lastHeadingLevel + 1;
			if (skipped) {
				log.warningNonRepeating("Illegal heading structure tagged: Heading level jumps from " + this.lastHeadingLevel + " to " + level + " on page " + this.boxByElement.get(headingElem).getPageBox().getPageNumber() + ", which results in a tagging structure unsuitable for some screen readers.", "HeadingLevelSkippedInTagging");
			}
			this.lastHeadingLevel = level;
		}
		return skipped;
	}

	/**
	 * Returns the third byte minus 48, a value from 0 to 9. This happens only when the /S name is
	 * exactly three bytes, the first two are 47 and 72, and the third lies in 48..57. Anything
	 * else, including a non-dictionary, gives -1.
	 */
	private static int headingLevelOf(PdfObject elem) {
		byte[] tag = getTagBytes(elem);
		if (tag != null && tag.length == 3 && tag[0] == 47 && tag[1] == 72 && tag[2] >= 48 && tag[2] <= 57) {
			return tag[2] - 48;
		}
		return -1;
	}

	/**
	 * Compares the raw bytes of /S, which start with the slash just as the byte tables do. A
	 * missing /S never matches.
	 */
	private static boolean tagMatches(PdfObject elem, byte[] tagBytes) {
		return Arrays.equals(getTagBytes(elem), tagBytes);
	}

	private static byte[] getTagBytes(PdfObject elem) {
		if (elem instanceof PdfDictionary) {
			PdfObject tag = ((PdfDictionary) elem).get(PdfName.S);
			if (tag != null) {
				return tag.getBytes();
			}
		}
		return null;
	}

	/**
	 * Drops the references to the tree and the box maps. Methods that use tagByBox,
	 * annotationsByBox or boxByElement would then find null fields, so this belongs after painting
	 * is done.
	 */
	public void release() {
		this.rootElement = null;
		this.viewRoot = null;
		this.tagByBox = null;
		this.annotationsByBox = null;
		this.boxByElement = null;
		this.elementIndexMap = null;
	}

	/**
	 * A child of an artifact box inherits the artifact name, which keeps whole artifact subtrees
	 * out of the structure tree. Resolving the parent first also creates ancestor elements before
	 * this one. Page boxes and the view root map to the Document element. For other boxes
	 * computeTagName decides: null gives an empty TagInfo, so callers keep climbing; an empty
	 * string gives a Layout artifact; any other name gets a new element.
	 */
	private TagInfo resolveTag(BlockBox layoutBox, Graphics2D canvas) {
		if (layoutBox.getParent() != null) {
			String parentTag = getTagInfo(layoutBox.getParent(), canvas).getText();
			if (parentTag != null) {
				return wrapTag(parentTag);
			}
		}
		if (layoutBox.isPageBox() || layoutBox.isViewRoot()) {
			return new TagInfo(this.rootElement, null, null);
		} else if (layoutBox.isPageMarginBox() && layoutBox.hasChildren()) {
			CSSValueImpl val = layoutBox.getCSSValue("-ro-pdf-tag-type");
			String tag = null;
			// In margin boxes, "auto", "artifact" and empty values fall back to a Pagination
			// artifact. A numerical-string value of 1 makes the property be ignored.
			if (val != null && (val.isString() || val.isIdentifier()) && val.getNumericalStringValue() != 1) {
				tag = val.getStringValue();
				if (StringUtils.isEmpty((CharSequence) tag) || tag.equalsIgnoreCase("auto") || tag.equalsIgnoreCase("artifact")) {
					tag = null;
				}
			}
			if (tag != null) {
				if (this.options.isPdfA1a() && !pdfaAllowedTags.contains(tag)) {
					reportError("The tag \"" + tag + "\" is not legal in PDF/A-1a");
				}
				return createTag(layoutBox, tag, canvas);
			}
			return wrapTag("Pagination");
		} else {
			String tagText = computeTagName(layoutBox, false);
			if (tagText == null) {
				return new TagInfo(null, null, null);
			} else if (tagText.length() == 0) {
				return wrapTag("Layout");
			} else {
				return createTag(layoutBox, tagText, canvas);
			}
		}
	}

	/**
	 * Picks the structure type name for a box. null means no element of its own, "" means an
	 * artifact, and any other value is the /S name. An explicit -ro-pdf-tag-type wins; after that
	 * the checks run in a fixed order, so earlier cases shadow later ones. For example, a table
	 * cell never reaches the element-name switch. inCaption lets captioned content be named when
	 * asked on behalf of its container.
	 */
	private String computeTagName(BlockBox layoutBox, boolean inCaption) {
		CSSValueImpl val = layoutBox.getCSSValue("-ro-pdf-tag-type");
		String tag = null;
		if (val != null && (val.isString() || val.isIdentifier())) {
			// A numerical-string value of 1 removes the box from the tree. "artifact" or
			// "artefact" make it an artifact. "auto" or an empty value defer to the automatic
			// rules.
			if (val.getNumericalStringValue() == 1) {
				return null;
			} else {
				tag = val.getStringValue();
				if (StringUtils.isEmpty((CharSequence) tag) || tag.equalsIgnoreCase("auto")) {
					tag = null;
				} else if (tag.equalsIgnoreCase("artifact") || tag.equalsIgnoreCase("artefact")) {
					return "";
				}
			}
		}
		if (tag != null) {
			if (this.options.isPdfA1a() && !pdfaAllowedTags.contains(tag)) {
				reportError("The tag \"" + tag + "\" is not legal in PDF/A-1a");
			}
			return tag;
		} else if (layoutBox.isDOMGeneratedFootnoteCallPseudoElement()) {
			return "";
		} else if (layoutBox.isDOMGeneratedFootnoteMarkerPseudoElement()) {
			return "";
		} else if (layoutBox.isFootnoteArea()) {
			return null;
		} else if (layoutBox.isPageFloatArea()) {
			return null;
		} else if (layoutBox.isRegionFormattingContext()) {
			return null;
		} else if (layoutBox.isPageFloatAnchor()) {
			return "NonStruct";
		} else if (!inCaption && layoutBox.isCaptionedContent() || layoutBox.isColumnBox() || NodeUtils.isRootElement(layoutBox.getNode()) || hasNodeName(layoutBox.getNode(), "body")) {
			return null;
		}
		// An anonymous caption container takes the tag of its captioned content, searched across
		// all twins. The wrapper then becomes, for example, Table, while the content itself is
		// left untagged by the rule above.
		if (layoutBox.isAnonymousCaptionContainer()) {
			BlockBox captioned;
			for (captioned = layoutBox.getFirstTwin().getFirstChild(); captioned != null && !captioned.isCaptionedContent(); captioned = nextSiblingBox(captioned)) {
			}
			if (captioned != null) {
				return computeTagName(captioned, true);
			}
		}
		// For replaced elements, form controls become Form, and elements whose node name contains
		// "math" in any case become Formula. All others become Figure.
		if (layoutBox.isReplacedElement()) {
			if (layoutBox.getReplacedElement() instanceof FormElementFormatter) {
				return "Form";
			}
			if (layoutBox.getElementNode() != null && layoutBox.getElementNode().getNodeName() != null && layoutBox.getElementNode().getNodeName().toLowerCase().indexOf("math") > -1) {
				return "Formula";
			}
			return "Figure";
		} else if (layoutBox.isFirstLetterPseudoElement()) {
			return null;
		} else if (layoutBox.isGeneratedContent() && !hasNodeName(layoutBox.getNode(), "br")) {
			if (layoutBox.isGeneratedTextFormattingContext()) {
				if (((BlockFormatter) layoutBox.getFormatter()).getFormatterState() != null) {
					return "";
				}
			}
			if (layoutBox.isInline()) {
				if (layoutBox.isInlineDelegateFormattingContext() || !hasNeighbourBox(layoutBox)) {
					return null;
				} else {
					return "Span";
				}
			} else if (layoutBox.isInlineFormattingContext()) {
				return "P";
			} else if (layoutBox.isBlock()) {
				return "NonStruct";
			}
		}
		// For repeated table parts, only the header group found first from the table's first twin
		// becomes THead. Likewise only the footer group found last from its last twin becomes
		// TFoot, and copies on other pages are artifacts. Under PDF/A-1a, row groups get no
		// element, so rows hang directly under the table.
		if (layoutBox.isFastTableWrapper()) {
			return "";
		} else if (layoutBox.isTableFormattingContext()) {
			return "Table";
		} else if (layoutBox.isTableRow()) {
			return "TR";
		} else if (layoutBox.isTableCell()) {
			// A cell is TH in a header group, or for a th element when semantic tags are on;
			// otherwise it is TD.
			if (!((TableCellBox) layoutBox).getRowBox().isHeaderGroup() && !hasNodeName(layoutBox.getNode(), "th")) {
				return "TD";
			}
			return "TH";
		} else if (layoutBox.getParent().isAnonymousCaptionContainer() && !layoutBox.isCaptionedContent()) {
			return "Caption";
		} else if (layoutBox.isTableRowGroup() && ((RowGroupBox) layoutBox).isHeaderGroup()) {
			RowGroupBox masterHeader;
			for (masterHeader = ((TableBox) ((RowGroupBox) layoutBox).getTable().getFirstTwin()).getFirstSection(); masterHeader != null
					&& !masterHeader.isHeaderGroup(); masterHeader = masterHeader.getNextGroup()) {
			}
			if (masterHeader == layoutBox) {
				if (this.options.isPdfA1a()) {
					return null;
				} else {
					return "THead";
				}
			} else {
				return "";
			}
		} else if (layoutBox.isTableRowGroup() && ((RowGroupBox) layoutBox).isFooterGroup()) {
			RowGroupBox masterFooter;
			for (masterFooter = ((TableBox) ((RowGroupBox) layoutBox).getTable().getLastTwin()).getLastSection(); masterFooter != null
					&& !masterFooter.isFooterGroup(); masterFooter = masterFooter.getPreviousGroup()) {
			}
			if (masterFooter == layoutBox) {
				if (this.options.isPdfA1a()) {
					return null;
				} else {
					return "TFoot";
				}
			} else {
				return "";
			}
		} else if (layoutBox.isTableRowGroup()) {
			if (this.options.isPdfA1a()) {
				return null;
			} else {
				return "TBody";
			}
		} else if (layoutBox.getListItemMarker() != null) {
			return "LI";
		} else if (layoutBox.getChildCount() > 0 && layoutBox.getFirstChild().getListItemMarker() != null) {
			return "L";
		} else {
			// A box whose -ro-link value is not a number and has non-empty text becomes a Link.
			CSSValueImpl val2 = layoutBox.getCSSValue(CssProperty.RO_LINK);
			if (CssValueUtil.isNotNumber((CSSValue) val2) && !StringUtils.isEmpty((CharSequence) val2.getCssText())) {
				return "Link";
			}
			// Element-name mapping applies only when semantic tags are enabled. Within it, br is
			// excluded from tagging.
			if (this.semanticTags && layoutBox.getNode() != null && layoutBox.getNode().getNodeType() == 1) {
				switch (layoutBox.getNode().getNodeName().toLowerCase()) {
				case "h1":
					return "H1";
				case "h2":
					return "H2";
				case "h3":
					return "H3";
				case "h4":
					return "H4";
				case "h5":
					return "H5";
				case "h6":
					return "H6";
				case "dl":
					return "L";
				case "dt":
					return "Lbl";
				case "dd":
					return "LBody";
				case "blockquote":
					return "BlockQuote";
				case "cite":
					return "BibEntry";
				case "q":
					return "Quote";
				case "code":
					return "Code";
				case "article":
					return "Art";
				case "section":
					return "Sect";
				case "ruby":
					return "Ruby";
				case "rp":
					return "RP";
				case "rt":
					return "RT";
				case "progress":
					return "Figure";
				case "figcaption":
					return "Caption";
				case "br":
					return null;
				}
			}
			// Named boxes with inline content, and anonymous block or inline-block boxes that have
			// a sibling, become P. Two exceptions apply: a float inside an inline context becomes
			// Span, and a box with a block-level child falls through to the block rules below.
			if (layoutBox.isInlineFormattingContext() && (!layoutBox.isAnonymous() || (layoutBox.isBlock() || layoutBox.isInlineBlock()) && hasNeighbourBox(layoutBox))) {
				if (layoutBox.isFloatedBox() && (((FloatBox) layoutBox).isFloatedRight(false) || ((FloatBox) layoutBox).isFloatedLeft(false))
						&& layoutBox.getParent().getInlineFormattingContext(true) != null) {
					return "Span";
				}
				// Paragraph only if no child is laid out as a block
				boolean blockChild = false;
				BlockBox child = layoutBox.getFirstTwin().getFirstChild();
				for (; child != null && !blockChild; child = nextSiblingBox(child)) {
					// A child counts as block-level unless it is inline and not a block formatting
					// context, or floated, or a page-float anchor. The loop walks the children of
					// all twins through nextSiblingBox.
					blockChild = !(child.isInline() && !child.isBlockFormattingContext() || child.isFloatedBox() || child.isPageFloatAnchor());
				}
				if (!blockChild) {
					return "P";
				}
			}
			// For blocks, floats inside an inline context become Span and named blocks become Div.
			// Anonymous blocks with a sibling become NonStruct, and a lone anonymous block gets no
			// element.
			if (layoutBox.isBlock() || layoutBox.isInlineBlock()) {
				if (layoutBox.isFloatedBox() && (((FloatBox) layoutBox).isFloatedRight(false) || ((FloatBox) layoutBox).isFloatedLeft(false))
						&& layoutBox.getParent().getInlineFormattingContext(true) != null) {
					return "Span";
				}
				if (!layoutBox.isAnonymous()) {
					return "Div";
				}
				if (hasNeighbourBox(layoutBox)) {
					return "NonStruct";
				}
				return null;
			} else if (layoutBox instanceof BoxLayoutInfo) {
				if (!layoutBox.isInlineDelegateFormattingContext() && layoutBox.getNode() != null && layoutBox.getNode().getNodeType() == 1 && !layoutBox.isEmptyFormattingContext()) {
					return "Span";
				}
				return null;
			} else {
				if (layoutBox.isFlexItem() || layoutBox.isGridItem() || layoutBox.isPageFloat()) {
					return "Div";
				}
				return null;
			}
		}
	}

	/**
	 * An artifact-only TagInfo: no element, just the name that paintBackground opens as an
	 * artifact sequence.
	 */
	private TagInfo wrapTag(String text) {
		return new TagInfo(null, null, text);
	}

	/**
	 * Starts at the box's first twin only if its tag is already cached, so a box being resolved
	 * does not recurse into its own createTag. It then climbs parents, resolving each one, until
	 * an element turns up. textForm picks the inner P where one exists. The climb ends at a page
	 * box or the view root, whose tag holds the Document element.
	 */
	private PdfStructureElement findStructElement(BlockBox layoutBox, Graphics2D canvas, boolean textForm) {
		BlockBox nextBox = layoutBox.getFirstTwin();
		PdfStructureElement stdElem = null;
		if (this.tagByBox.containsKey(nextBox)) {
			stdElem = getTagInfo(nextBox, canvas).elementFor(textForm);
		}
		while (stdElem == null) {
			nextBox = nextBox.getParent();
			stdElem = getTagInfo(nextBox, canvas).elementFor(textForm);
		}
		return stdElem;
	}

	/**
	 * Resolves lazily and caches the result. Keying on the first twin makes every page fragment of
	 * a split box share one TagInfo.
	 */
	private TagInfo getTagInfo(BlockBox layoutBox, Graphics2D canvas) {
		BlockBox refBox = layoutBox.getFirstTwin();
		if (!this.tagByBox.containsKey(refBox)) {
			TagInfo tagInfo = resolveTag(refBox, canvas);
			this.tagByBox.put(refBox, tagInfo);
			return tagInfo;
		}
		return this.tagByBox.get(refBox);
	}

	/**
	 * Creates the element for a box under the nearest tagged ancestor, using that ancestor's inner
	 * P for inline boxes. Tables, linked figures and footnotes get special parenting, and then
	 * attributes are filled in. Returns the element plus an optional inner P.
	 */
	private TagInfo createTag(BlockBox layoutBox, String tagName, Graphics2D canvas) {
		if (tagName == null) {
			return new TagInfo(null, null, null);
		}
		PdfStructureElement parentElement = findStructElement(layoutBox, canvas, layoutBox.isInline());
		// A TBody in a table with neither header nor footer gets no element, leaving its rows
		// under the table. With a footer but no header, the first body group first adds an empty
		// THead element to the parent.
		if (tagName.equals("TBody") && layoutBox.isTableRowGroup() && ((RowGroupBox) layoutBox).getTable().getFirstHeader() == null) {
			if (((RowGroupBox) layoutBox).getTable().getLastFooter() == null) {
				return new TagInfo(null, null, null);
			} else {
				if (((RowGroupBox) layoutBox).isFirstBodyGroup()) {
					createChildElement(parentElement, new PdfName("THead"), layoutBox);
				}
			}
		}
		com.dallator.lowagie.text.pdf.PdfName artifactPlacementName = null;
		// A linked figure is wrapped in a new Link element and placed Inline. An unlinked replaced
		// element gets Block placement when its parent is an inline context, the parent element is
		// not a text tag, and it has no inline sibling.
		if (tagName.equals("Figure")) {
			if (layoutBox.getReplacedElement() instanceof AbstractReplacedElement && !StringUtils.isEmpty((CharSequence) ((AbstractReplacedElement) layoutBox.getReplacedElement()).getLinkTarget())
					|| !StringUtils.isEmpty((CharSequence) this.viewRoot.getCSSStyledDocument().getLinkUrl(layoutBox.getComputedStyle()))) {
				parentElement = createTag(layoutBox, "Link", canvas).elementFor(false);
				artifactPlacementName = inlineName;
			} else if (layoutBox.isReplacedElement() && layoutBox.getParent().isInlineFormattingContext() && !textTagNames.contains(parentElement.getAsName(PdfName.S).toString().substring(1))) {
				BlockBox silbling = layoutBox.getParent().getFirstTwin().getFirstChild();
				boolean hasTextSibling = false;
				while (silbling != null && !hasTextSibling) {
					hasTextSibling = silbling != layoutBox && silbling.isInline();
					silbling = nextSiblingBox(silbling);
				}
				if (!hasTextSibling) {
					artifactPlacementName = blockName;
				}
			}
		}
		// Footnotes and page floats belong to the box that references them. If that owner is
		// already tagged, the element goes under the owner's element. Otherwise it is created
		// under the normal parent and recorded in footnoteOwners, so paintForeground can move it
		// later.
		BlockBox container = layoutBox.getFootnoteCall();
		if (container == null && layoutBox.isPageFloat()) {
			container = ((PageFloat) layoutBox).getContainer();
		}
		if (container != null) {
			TagInfo ownerTag = this.tagByBox.get(container);
			if (ownerTag != null) {
				PdfStructureElement ownerElement = ownerTag.elementFor(false);
				if (ownerElement != null) {
					parentElement = ownerElement;
				}
			} else {
				this.footnoteOwners.put(container, layoutBox);
			}
		}
		PdfStructureElement elem = createChildElement(parentElement, new PdfName(tagName), layoutBox);
		PdfStructureElement innerParaElem = null;
		// The inner P applies to non-text, non-list tags whose content has more than one child or
		// an element child. The loop below also requires every child to be an inline text,
		// delegate, replaced or empty box.
		if (layoutBox.isInlineFormattingContext() && !textTagNames.contains(tagName) && !tagName.equals("LI") && !tagName.equals("L")
				&& (layoutBox.getFirstChild() != layoutBox.getLastChild() || layoutBox.getFirstChild() != null && layoutBox.getFirstChild().getNode() != null && layoutBox.getFirstChild().getNode().getNodeType() == 1)) {
			// Inline-only content gets an inner paragraph
			boolean nonInlineChild = false;
			BlockBox child = layoutBox.getFirstTwin().getFirstChild();
			for (; child != null && !nonInlineChild; child = nextSiblingBox(child)) {
				nonInlineChild = !(child.isInline() && (child.isTextFormattingContext() || child.isInlineDelegateFormattingContext() || child.isReplacedElement() || child.isEmptyFormattingContext()));
			}
			if (!nonInlineChild) {
				// Text painted in the box goes into this P through elementFor(true), while nested
				// elements sit beside it under elem. The P is placed Block.
				innerParaElem = createChildElement(elem, new PdfName("P"), layoutBox);
				if (innerParaElem.get(PdfName.A) instanceof PdfDictionary) {
					((PdfDictionary) innerParaElem.get(PdfName.A)).put(placementName, blockName);
				}
			}
		}
		// The layout, list, form and table writers each append one owner-specific dictionary to /A
		// when they have entries. The placement override below touches /A only if it is still a
		// single dictionary.
		addLanguageAttribute((PdfDictionary) elem, layoutBox);
		assignId(elem, layoutBox);
		addAltText((PdfDictionary) elem, layoutBox);
		addActualText((PdfDictionary) elem, layoutBox);
		addLayoutAttributes(elem, layoutBox, canvas);
		addListAttributes(elem, layoutBox);
		addFormAttributes(elem, layoutBox);
		addTableAttributes(elem, layoutBox);
		setExpansion(elem, layoutBox);
		if (artifactPlacementName != null && elem.get(PdfName.A) instanceof PdfDictionary) {
			((PdfDictionary) elem.get(PdfName.A)).put(placementName, artifactPlacementName);
		}
		// A floated P or Div (Start or End placement) inside an inline formatting context is
		// retyped Span, matching the Span that computeTagName gives floats in inline contexts.
		if (layoutBox.isInlineFormattingContext() && (tagName.equals("P") || tagName.equals("Div")) && elem.get(PdfName.A) instanceof PdfDictionary
				&& (startName.equals(((PdfDictionary) elem.get(PdfName.A)).get(placementName)) || endName.equals(((PdfDictionary) elem.get(PdfName.A)).get(placementName)))
				&& layoutBox.getInlineFormattingContext() != null) {
			elem.put(PdfName.S, new PdfName("Span"));
		}
		return new TagInfo(elem, innerParaElem, null);
	}

	/**
	 * After creating the element, maps the parent's last /K kid, or its only kid, to the box.
	 * Passing a null box skips the mapping.
	 */
	private PdfStructureElement createChildElement(PdfStructureElement parentElement, PdfName tagName, BlockBox layoutBox) {
		PdfStructureElement elem = addChildElement(parentElement, tagName);
		mapObjectToBox(parentElement, layoutBox);
		return elem;
	}

	/**
	 * Creates the element under the parent and types it StructElem, without any box mapping.
	 */
	private PdfStructureElement addChildElement(PdfStructureElement parentElement, PdfName tagName) {
		PdfStructureElement elem = new PdfStructureElement(parentElement, tagName);
		elem.put(PdfName.TYPE, structElemName);
		return elem;
	}

	/**
	 * For inline formatting contexts the mapping uses the first child box that is not generated
	 * content, so sorting follows real content. When /K is an array, only its last entry is
	 * mapped.
	 */
	private void mapObjectToBox(PdfStructureElement elem, BlockBox layoutBox) {
		if (layoutBox != null) {
			PdfObject kid1 = elem.get(PdfName.K);
			if (kid1 != null) {
				if (layoutBox.isInlineFormattingContext()) {
					BlockBox child = layoutBox.getFirstChild();
					while (child != null && child.isGeneratedContent()) {
						child = nextSiblingBox(child);
					}
					if (child != null) {
						layoutBox = child;
					}
				}
				this.boxByElement.put(kid1.isArray() ? ((PdfArray) kid1).getPdfObject(((PdfArray) kid1).size() - 1) : kid1, layoutBox);
			}
		}
	}

	/**
	 * With semantic tags, abbr and acronym elements that have a title get it as the /E expansion.
	 */
	private void setExpansion(PdfStructureElement elem, BlockBox layoutBox) {
		if (this.semanticTags) {
			Node n = layoutBox.getNode();
			if (n != null && n.getNodeType() == 1 && (n.getNodeName().equalsIgnoreCase("abbr") || n.getNodeName().equalsIgnoreCase("acronym"))) {
				String title = ((Element) n).getAttribute("title");
				if (!StringUtils.isEmpty((CharSequence) title)) {
					elem.put(PdfName.E, new PdfString(title, "UnicodeBig"));
				}
			}
		}
	}

	/**
	 * Collects bounding box, column and placement entries into one Layout-owned dictionary.
	 * Nothing is added when all three are absent.
	 */
	private void addLayoutAttributes(PdfStructureElement elem, BlockBox layoutBox, Graphics2D canvas) {
		PdfDictionary attrs = new PdfDictionary();
		addBoundingBox(attrs, layoutBox, false, canvas);
		addColumnAttributes(attrs, layoutBox);
		addPlacementAttribute(attrs, layoutBox);
		if (attrs.size() > 0) {
			attrs.put(PdfName.O, layoutName);
			StructureElements.addToArray(elem, PdfName.A, attrs);
		}
	}

	private void addListAttributes(PdfStructureElement elem, BlockBox layoutBox) {
		PdfDictionary attrs = new PdfDictionary();
		addListNumbering(attrs, layoutBox);
		if (attrs.size() > 0) {
			attrs.put(PdfName.O, listName);
			StructureElements.addToArray(elem, PdfName.A, attrs);
		}
	}

	private void addFormAttributes(PdfStructureElement elem, BlockBox layoutBox) {
		PdfDictionary attrs = new PdfDictionary();
		addFormFieldAttributes(attrs, layoutBox);
		if (attrs.size() > 0) {
			attrs.put(PdfName.O, printFieldName);
			StructureElements.addToArray(elem, PdfName.A, attrs);
		}
	}

	/**
	 * The Summary is taken from the first of these that is non-empty: -ro-pdf-tag-table-summary on
	 * the caption container, on the table inside it, and on the caption, then the caption's text.
	 * A caption container with no table returns early with nothing added.
	 */
	private void addTableAttributes(PdfStructureElement elem, BlockBox layoutBox) {
		PdfDictionary attrs = new PdfDictionary();
		addTableCellAttributes(attrs, layoutBox);
		String summary = null;
		if (layoutBox.isAnonymousCaptionContainer()) {
			summary = StringUtils.toStringOrEmpty(CssValueUtil.getStringContent(layoutBox.getComputedStyle(), "-ro-pdf-tag-table-summary", new short[0])).trim();
			if (StringUtils.isEmpty((CharSequence) summary)) {
				BlockBox table;
				for (table = layoutBox.getFirstTwin().getFirstChild(); table != null && !table.isTableFormattingContext(); table = nextSiblingBox(table)) {
				}
				if (table == null) {
					return;
				}
				summary = StringUtils.toStringOrEmpty(CssValueUtil.getStringContent(table.getComputedStyle(), "-ro-pdf-tag-table-summary", new short[0])).trim();
			}
			if (StringUtils.isEmpty((CharSequence) summary)) {
				BlockBox caption;
				for (caption = layoutBox.getFirstTwin().getFirstChild(); caption != null && !caption.isTableCaption(); caption = nextSiblingBox(caption)) {
				}
				if (caption != null) {
					summary = StringUtils.toStringOrEmpty(CssValueUtil.getStringContent(caption.getComputedStyle(), "-ro-pdf-tag-table-summary", new short[0])).trim();
					if (StringUtils.isEmpty((CharSequence) summary)) {
						summary = StringUtils.toStringOrEmpty(caption.getViewCharSequence()).trim();
					}
				}
			}
		}
		if (StringUtils.isEmpty((CharSequence) summary) && (layoutBox.isTableFormattingContext() || layoutBox.isAnonymousCaptionContainer())) {
			// A heading right before the table serves as its summary
			BlockBox prevSibling = previousSiblingBox(layoutBox);
			// The previous sibling is looked up across parent twins. It counts only if it already
			// has a cached tag whose element has a heading level above 0; its trimmed text then
			// becomes the summary.
			if (prevSibling != null) {
				TagInfo siblingTag = this.tagByBox.get(prevSibling);
				if (siblingTag != null && headingLevelOf(siblingTag.elementFor(false)) > 0) {
					TextModel siblingContent = prevSibling.getViewCharSequence();
					if (!StringUtils.isEmpty(siblingContent)) {
						summary = siblingContent.toString().trim();
					}
				}
			}
		}
		if (!StringUtils.isEmpty((CharSequence) summary)) {
			attrs.put(new PdfName("Summary"), new PdfString(summary, "UnicodeBig"));
		}
		if (attrs.size() > 0) {
			attrs.put(PdfName.O, tableName);
			StructureElements.addToArray(elem, PdfName.A, attrs);
		}
	}

	/**
	 * A null language writes nothing.
	 */
	private void putLanguage(PdfDictionary elem, String langCode) {
		if (langCode != null) {
			elem.put(PdfName.LANG, new PdfString(langCode));
		}
	}

	/**
	 * Writes /Lang only when the box's language differs from the nearest inherited one. Ancestors
	 * are searched upward for a /Lang on their cached element; a page box, the view root or a null
	 * parent yields the document language. For example, with document language "en", a French
	 * paragraph gets Lang fr, and its French children get none.
	 */
	private void addLanguageAttribute(PdfDictionary elem, BlockBox layoutBox) {
		BlockBox actualBox = layoutBox.getFirstTwin();
		String langCode = actualBox.getViewRoot().getCSSStyledDocument().getLanguageOf(actualBox.getElementNode());
		if (langCode != null) {
			String parentLang = null;
			do {
				actualBox = actualBox.getParent();
				parentLang = findLanguage(actualBox);
			} while (parentLang == null && actualBox != null);
			if (!langCode.equals(parentLang)) {
				putLanguage(elem, langCode);
			}
		}
	}

	private String findLanguage(BlockBox layoutBox) {
		if (layoutBox == null || layoutBox.isPageBox() || layoutBox.isViewRoot()) {
			return this.documentLanguage;
		}
		TagInfo tagInfo = this.tagByBox.get(layoutBox.getFirstTwin());
		if (tagInfo != null) {
			PdfStructureElement elem = tagInfo.elementFor(false);
			if (elem != null) {
				PdfObject langVal = elem.get(PdfName.LANG);
				if (langVal != null) {
					return langVal.toString();
				}
			}
		}
		return null;
	}

	/**
	 * An id attribute (semantic tags only) becomes the element's ID.
	 */
	private void assignId(PdfStructureElement elem, BlockBox layoutBox) {
		String idVal = getAttributeValue(layoutBox.getNode(), "id");
		if (!StringUtils.isEmpty((CharSequence) idVal)) {
			StructureElements.setId(elem, idVal);
		}
	}

	/**
	 * Sources are tried in order. First the -ro-alt-text string: a numerical-string value of 1
	 * suppresses alt entirely, and 2 skips the property. Then the alt attribute, then the replaced
	 * element's own alt text. When that is null, a name derived from the class becomes the alt
	 * text and a warning is logged: FooReplacedElement gives "foo", and any other class gives
	 * "image".
	 */
	private void addAltText(PdfDictionary elem, BlockBox layoutBox) {
		String altText = null;
		CSSValueImpl val = layoutBox.getCSSValue("-ro-alt-text");
		if (val != null && val.isString()) {
			if (val.getNumericalStringValue() == 1) {
				return;
			} else if (val.getNumericalStringValue() != 2) {
				altText = val.getStringValue();
			}
		}
		if (StringUtils.isEmpty((CharSequence) altText)) {
			altText = getAttributeValue(layoutBox.getNode(), "alt");
		}
		if (StringUtils.isEmpty((CharSequence) altText) && layoutBox.isReplacedElement()) {
			altText = ((AbstractReplacedElement) layoutBox.getReplacedElement()).getAltText();
			if (altText == null) {
				String repElemName = layoutBox.getReplacedElement().getClass().getSimpleName();
				if (repElemName.endsWith("ReplacedElement")) {
					altText = repElemName.substring(0, repElemName.length() - "ReplacedElement".length()).toLowerCase();
				} else {
					altText = "image";
				}
				layoutBox.getViewRoot().getLog().warning("No alternative text for " + altText + " on page " + layoutBox.getPageBox().getPageNumber());
			}
		}
		if (!StringUtils.isEmpty((CharSequence) altText)) {
			elem.put(PdfName.ALT, new PdfString(altText, "UnicodeBig"));
		}
	}

	/**
	 * A -ro-pdf-tag-actual-text value that is not a number is written as /ActualText with its
	 * quotes stripped.
	 */
	private void addActualText(PdfDictionary elem, BlockBox layoutBox) {
		CSSValue val = layoutBox.getComputedStyle().getPropertyCSSValue("-ro-pdf-tag-actual-text");
		if (CssValueUtil.isNotNumber(val)) {
			String actualText = val.getCssText();
			if (actualText != null) {
				actualText = CssValueUtil.stripQuotes(actualText);
				elem.put(PdfName.ACTUALTEXT, new PdfString(actualText, "UnicodeBig"));
			}
		}
	}

	/**
	 * Final attributes are written only for boxes not split into twins and use the content box.
	 * Preliminary artifact boxes use the border box. The rectangle is mapped to page space and
	 * stored as [minX, maxY, maxX, minY]. Rectangles with zero width or height are skipped.
	 */
	private void addBoundingBox(PdfDictionary attrs, BlockBox layoutBox, boolean isPreliminary, Graphics2D canvas) {
		if (isPreliminary || !layoutBox.hasTwin()) {
			Rectangle2D bbBounds = isPreliminary ? layoutBox.getBorderBox() : layoutBox.getContentBox();
			if (bbBounds != null) {
				if (bbBounds.getWidth() > 0.0 && bbBounds.getHeight() > 0.0) {
					Rectangle2D bbox = PdfUtil.getPageTransform((PdfGraphics2D) canvas).createTransformedShape(bbBounds).getBounds2D();
					attrs.put(PdfName.BBOX, new PdfArray(new float[] { (float) bbox.getMinX(), (float) bbox.getMaxY(), (float) bbox.getMaxX(), (float) bbox.getMinY() }));
				}
			}
		}
	}

	/**
	 * Multi-column boxes get column count, width and gap, with CSS pixels converted to points by
	 * 72/96. A 192 px column width becomes 144.
	 */
	private void addColumnAttributes(PdfDictionary attrs, BlockBox layoutBox) {
		if (layoutBox.isMultiColumnFormattingContext()) {
			MultiColumnFormatter mcf = (MultiColumnFormatter) layoutBox.getFormatter();
			attrs.put(columnCountName, new PdfNumber(mcf.getColumnCount()));
			attrs.put(columnWidthsName, new PdfNumber(mcf.getColumnWidth() * 72.0f / 96.0f));
			attrs.put(columnGapName, new PdfNumber(mcf.getColumnGap() * 72.0f / 96.0f));
		}
	}

	/**
	 * Inline and first-letter boxes are placed Inline. A page float gets Before unless a later
	 * rule overwrites it. A right float with a left-to-right parent gives Start (true == true),
	 * and a left float in that parent gives End. Other normal-flow blocks are placed Block.
	 */
	private void addPlacementAttribute(PdfDictionary attrs, BlockBox layoutBox) {
		if (layoutBox.isInline() || layoutBox.isFirstLetterPseudoElement()) {
			attrs.put(placementName, inlineName);
		} else {
			if (layoutBox.isPageFloat()) {
				attrs.put(placementName, beforeName);
			}
			if (layoutBox.isFloatedBox() && (((FloatBox) layoutBox).isFloatedRight(false) || ((FloatBox) layoutBox).isFloatedLeft(false))) {
				attrs.put(placementName, (((FloatBox) layoutBox).isFloatedRight(false) == layoutBox.getParent().isLeftToRightDirection()) ? startName : endName);
			} else if (layoutBox.isBlock() && layoutBox.isNormalFlow()) {
				attrs.put(placementName, blockName);
			}
		}
	}

	/**
	 * Applies only to table cells. The headers attribute is split on single spaces into an array
	 * of ID strings.
	 */
	private void addTableCellAttributes(PdfDictionary attrs, BlockBox layoutBox) {
		if (layoutBox.isTableCell()) {
			String headersVal = getAttributeValue(layoutBox.getNode(), "headers");
			if (!StringUtils.isEmpty((CharSequence) headersVal)) {
				String[] headerIds = headersVal.split(" ");
				ArrayList<PdfString> idVals = new ArrayList<PdfString>();
				for (int i = 0; i < headerIds.length; i++) {
					idVals.add(new PdfString(headerIds[i], "UnicodeBig"));
				}
				attrs.put(headersName, new PdfArray(idVals));
			}
			// Without semantic tags the attribute is "", so only the table structure decides.
			// Scope Row comes from a scope starting "row", or from a th that is the first cell in
			// its row, provided getRow() or getRowBox() has a previous sibling. Scope Column comes
			// from a scope starting "col", from any header-group cell, or from a th where neither
			// has one. Other cells get no Scope.
			String scopeVal = getAttributeValue(layoutBox.getNode(), "scope").toLowerCase();
			if (scopeVal.startsWith("row")) {
				attrs.put(scopeName, rowName);
			} else if (!scopeVal.startsWith("col") && !((TableCellBox) layoutBox).getRowBox().isHeaderGroup()
					&& (!hasNodeName(layoutBox.getNode(), "th") || ((TableCellBox) layoutBox).getRow().getPreviousSibling() != null
					|| ((TableCellBox) layoutBox).getRowBox().getPreviousSibling() != null)) {
				if (hasNodeName(layoutBox.getNode(), "th") && layoutBox.getPreviousSibling() == null) {
					attrs.put(scopeName, rowName);
				}
			} else {
				attrs.put(scopeName, columnName);
			}
			// A span of 1 is the default and is not written.
			int mimspans = ((TableCellBox) layoutBox).getColumnSpan();
			if (mimspans > 1) {
				attrs.put(colSpanName, new PdfNumber(mimspans));
			}
			int mimrspans = ((TableCellBox) layoutBox).getSpecifiedRowSpan();
			if (mimrspans > 1) {
				attrs.put(rowSpanName, new PdfNumber(mimrspans));
			}
		}
	}

	/**
	 * Applies to list containers, whose first child has a marker. list-style-type values are
	 * grouped into Disc, Circle, Square, roman and alpha styles, and any value not listed maps to
	 * Decimal.
	 */
	private void addListNumbering(PdfDictionary attrs, BlockBox layoutBox) {
		if (layoutBox.getChildCount() > 0 && layoutBox.getFirstChild().getListItemMarker() != null) {
			String numberingStyle = "None";
			switch (layoutBox.getCSSNumericalStringValue(CssProperty.LIST_STYLE_TYPE)) {
			case 272:
			case 276:
			case 278:
				numberingStyle = "Disc";
				break;
			case 273:
				numberingStyle = "Circle";
				break;
			case 274:
			case 275:
			case 277:
				numberingStyle = "Square";
				break;
			case 279:
				numberingStyle = "LowerRoman";
				break;
			case 280:
				numberingStyle = "UpperRoman";
				break;
			case 281:
			case 311:
			case 313:
				numberingStyle = "LowerAlpha";
				break;
			case 282:
			case 312:
			case 314:
				numberingStyle = "UpperAlpha";
				break;
			default:
				numberingStyle = "Decimal";
				break;
			}
			attrs.put(listNumberingName, new PdfString(numberingStyle));
		}
	}

	/**
	 * Applies only to replaced form controls that PdfFormFieldWriter writes as form fields. Role
	 * defaults to tv; buttons get pb, checkboxes cb and radios rb, and the last two also get
	 * checked on or off. An EmptyInput gets no attributes at all. Label text, when found, becomes
	 * desc, even without a form element.
	 */
	private void addFormFieldAttributes(PdfDictionary attrs, BlockBox layoutBox) {
		if (layoutBox.getReplacedElement() instanceof FormElementFormatter && PdfFormFieldWriter.isFormFormat(layoutBox, false)) {
			FormElementRenderer formElement = ((FormElementFormatter) layoutBox.getReplacedElement()).getFormElement();
			boolean checked = false;
			boolean isCheckField = false;
			if (formElement != null) {
				PdfName role = tvName;
				if (formElement instanceof EmptyInput) {
					return;
				} else if (formElement instanceof CheckBoxElement) {
					role = checkboxName;
					isCheckField = true;
					checked = ((CheckBoxElement) formElement).isChecked();
				} else if (formElement instanceof RadioInput) {
					role = rbName;
					isCheckField = true;
					checked = ((RadioInput) formElement).isChecked();
				} else if (formElement instanceof ButtonElement || formElement instanceof ButtonFormatter) {
					role = pbName;
				}
				attrs.put(roleName, role);
			}
			if (isCheckField) {
				attrs.put(checkedName, checked ? onName : offName);
			}
			String formFieldDescription = PdfFormFieldWriter.getLabelText(layoutBox.getNodeOrAnonymousNode());
			if (!StringUtils.isEmpty((CharSequence) formFieldDescription)) {
				attrs.put(descName, new PdfString(formFieldDescription, "UnicodeBig"));
			}
		}
	}

	/**
	 * Conformance problems do not propagate. The exception is wrapped if needed and stored on the
	 * view root as its terminating exception.
	 */
	private void reportConformanceException(Throwable ex) {
		if (ex instanceof PDFreactorPDFConformanceException) {
			this.viewRoot.setTerminatingException((PDFreactorPDFConformanceException) ex);
		} else {
			this.viewRoot.setTerminatingException(new PDFreactorPDFConformanceException(ex));
		}
	}

	private void reportError(String msg) {
		reportConformanceException(new PDFreactorPDFConformanceException(msg));
	}

	/**
	 * This painter produces no bookmarks.
	 */
	@Override
	public BookmarkMode getBookmarkMode() {
		return BookmarkMode.NONE;
	}

	/**
	 * Creates an element for a generated tag, but only outside artifacts. The new TagInfo replaces
	 * the cached one when reuse is set; otherwise it is cached only if the box had none. Returns
	 * true only when a marked-content sequence was begun for its text-form element.
	 */
	@Override
	public boolean drawGenerated(String tagName, BlockBox layoutBox, boolean reuse, boolean beginMarkedContent, Graphics2D canvas) {
		if (canvas instanceof PdfGraphics2D && this.markedDepth <= 0) {
			BlockBox refBox = layoutBox.getFirstTwin();
			TagInfo tagInfo = createTag(refBox, tagName, canvas);
			if (reuse || !this.tagByBox.containsKey(refBox)) {
				this.tagByBox.put(refBox, tagInfo);
			}
			if (beginMarkedContent) {
				beginMarkedContent(tagInfo.elementFor(true), canvas, refBox);
				return true;
			}
		}
		return false;
	}

	/**
	 * Begins a sequence linked to the element, then maps the element's last /K kid to the box for
	 * page-end sorting.
	 */
	private void beginMarkedContent(PdfStructureElement elem, Graphics2D canvas, BlockBox layoutBox) {
		((PdfGraphics2D) canvas).getContent().beginMarkedContentSequence(elem);
		mapObjectToBox(elem, layoutBox);
	}

	/**
	 * Remembers the box so its sequence can be reopened after an artifact interrupts it. Content
	 * goes into the nearest element's text form.
	 */
	@Override
	public void drawBox(BlockBox layoutBox, Graphics2D canvas) {
		if (!(canvas instanceof PdfGraphics2D)) {
			return;
		}
		this.activeBox = layoutBox;
		beginMarkedContent(findStructElement(layoutBox, canvas, true), canvas, layoutBox);
	}

	@Override
	public void drawMarker(String tagName, BlockBox layoutBox, Graphics2D canvas) {
		if (!(canvas instanceof PdfGraphics2D)) {
			return;
		}
		// An open content sequence is closed first. activeBox is kept through continueWithBox, so
		// drawPage can reopen it when the artifact ends.
		if (this.activeBox != null) {
			endMarkedContent(canvas, true);
		}
		try {
			// Under PDF/A-1a, a Background artifact is written as Layout.
			if (this.options.isPdfA1a() && tagName.equals("Background")) {
				tagName = "Layout";
			}
			PdfDictionary artifactDict = new PdfDictionary(new com.dallator.lowagie.text.pdf.PdfName(tagName));
			if (layoutBox != null) {
				// The margin-box position is split on hyphens. "top-left-corner" gives Attached
				// [Top, Left] plus Subtype Header. "bottom-center" gives only [Bottom] plus
				// Subtype Footer, since the second part is added only for corners.
				if (layoutBox.isPageMarginBox() && tagName.equals("Pagination")) {
					String boxPos = ((MarginBox) layoutBox).getPosition();
					if (!StringUtils.isEmpty((CharSequence) boxPos)) {
						String[] posElems = boxPos.split("-");
						PdfArray attachedToArray = new PdfArray();
						attachedToArray.add(toTagName(posElems[0]));
						if (posElems.length > 2 && posElems[2].equalsIgnoreCase("corner")) {
							attachedToArray.add(toTagName(posElems[1]));
						}
						artifactDict.put(attachedName, attachedToArray);
						if (posElems[0].equalsIgnoreCase("top")) {
							artifactDict.put(PdfName.SUBTYPE, new PdfName("Header"));
						} else if (posElems[0].equalsIgnoreCase("bottom")) {
							artifactDict.put(PdfName.SUBTYPE, new PdfName("Footer"));
						}
					}
				}
				// Artifacts get a preliminary border-box bbox even when the box is split.
				addBoundingBox(artifactDict, layoutBox, true, canvas);
			}
			// Counts nesting, so endMarkedContent knows whether the sequence it closes was an
			// artifact.
			++this.markedDepth;
			((PdfGraphics2D) canvas).getContent().beginMarkedContentSequence(artifactName, artifactDict, true);
		} catch (PdfXConformanceException e) {
			reportConformanceException(e);
		}
	}

	/**
	 * Capitalizes the first letter and lowercases the rest, so "LEFT" becomes Left; null or empty
	 * input gives null.
	 */
	private static final com.dallator.lowagie.text.pdf.PdfName toTagName(String posElem) {
		return StringUtils.isEmpty((CharSequence) posElem) ? null : new com.dallator.lowagie.text.pdf.PdfName(posElem.substring(0, 1).toUpperCase() + posElem.substring(1).toLowerCase());
	}

	/**
	 * Closes the innermost sequence and, if it was an artifact, reopens the interrupted box
	 * content.
	 */
	@Override
	public void drawPage(Graphics2D canvas) {
		endMarkedContent(canvas, false);
	}

	/**
	 * With continueWithBox false, closing an artifact decrements markedDepth and calls drawBox for
	 * activeBox, so its content resumes in a new sequence. Closing a content sequence instead
	 * clears activeBox. With true, only the sequence ends, because drawMarker is about to open an
	 * artifact.
	 */
	private void endMarkedContent(Graphics2D canvas, boolean continueWithBox) {
		if (!(canvas instanceof PdfGraphics2D)) {
			return;
		}
		((PdfGraphics2D) canvas).getContent().endMarkedContentSequence();
		if (!continueWithBox) {
			if (this.markedDepth > 0) {
				--this.markedDepth;
				if (this.activeBox != null) {
					drawBox(this.activeBox, canvas);
				}
			} else {
				this.activeBox = null;
			}
		}
	}

	/**
	 * Annotations wait here per box until paintForeground for that box attaches them. Several
	 * annotations on one box keep their registration order.
	 */
	@Override
	public void registerAnnotation(BlockBox layoutBox, PdfAnnotation annotation) {
		LinkedList<PdfAnnotation> list = this.annotationsByBox.get(layoutBox);
		if (list == null) {
			list = new LinkedList<PdfAnnotation>();
			this.annotationsByBox.put(layoutBox, list);
		}
		list.add(annotation);
	}

	/**
	 * True when the nearest structure element for the box is an LI.
	 */
	@Override
	public boolean drawsBox(BlockBox layoutBox, Graphics2D canvas) {
		PdfStructureElement elem = findStructElement(layoutBox, canvas, layoutBox.isInline());
		return elem != null && tagMatches(elem, listItemTagBytes);
	}

	/**
	 * A sibling on any page fragment of the parent counts.
	 */
	private static boolean hasNeighbourBox(BlockBox layoutBox) {
		return nextSiblingBox(layoutBox) != null || previousSiblingBox(layoutBox) != null;
	}

	/**
	 * Looks past page breaks: it takes the last twin's next sibling or, failing that, the first
	 * child of the parent's next twin.
	 */
	private static BlockBox nextSiblingBox(BlockBox layoutBox) {
		BlockBox lt = layoutBox.getLastTwin();
		BlockBox nextDirectSibling = lt.getNextSibling();
		if (nextDirectSibling == null) {
			BlockBox parent = lt.getParent();
			if (parent != null) {
				BlockBox nextParentTwin = parent.getNextTwin();
				if (nextParentTwin != null) {
					nextDirectSibling = nextParentTwin.getFirstChild();
				}
			}
		}
		return nextDirectSibling;
	}

	/**
	 * Mirror of nextSiblingBox: the first twin's previous sibling, or else the last child of the
	 * parent's previous twin.
	 */
	private static BlockBox previousSiblingBox(BlockBox layoutBox) {
		BlockBox ft = layoutBox.getFirstTwin();
		BlockBox prevDirectSibling = ft.getPreviousSibling();
		if (prevDirectSibling == null) {
			BlockBox parent = ft.getParent();
			if (parent != null) {
				BlockBox prevParentTwin = parent.getPreviousTwin();
				if (prevParentTwin != null) {
					prevDirectSibling = prevParentTwin.getLastChild();
				}
			}
		}
		return prevDirectSibling;
	}

	/**
	 * Always false without semantic tags, so the th, body and br rules depend on that setting.
	 */
	private boolean hasNodeName(Node n, String name) {
		return this.semanticTags && n != null && n.getNodeType() == 1 && n.getNodeName().equalsIgnoreCase(name);
	}

	/**
	 * Returns "" without semantic tags or for non-element nodes. DOM getAttribute also returns ""
	 * for a missing attribute, so callers never see null.
	 */
	private String getAttributeValue(Node n, String attrName) {
		if (this.semanticTags && n != null && n.getNodeType() == 1) {
			return ((Element) n).getAttribute(attrName);
		}
		return "";
	}

	/**
	 * Records the first twins of the box's ancestors, then of the box and every box after it in
	 * box-view order, so the box appears in both parts. remapTags consumes the list in exactly
	 * this order.
	 */
	public List<BlockBox> collectTwinChain(BlockBox firstBox) {
		LinkedList<BlockBox> twinChain = new LinkedList<BlockBox>();
		for (BlockBox box = firstBox; box != null; box = box.getParent()) {
			twinChain.add(box.getFirstTwin());
		}
		for (BlockBox box = firstBox; box != null; box = box.iterateNextBoxView()) {
			twinChain.add(box.getFirstTwin());
		}
		return twinChain;
	}

	/**
	 * Pairs list entries by position with new boxes walked the same way: first reflowBox's
	 * ancestors, then reflowBox onward in box-view order. Each old entry's cached TagInfo moves to
	 * the new box's first twin, so the new boxes reuse existing elements. The first pass stops at
	 * the shorter of list and tree, so a depth difference shifts the second pass.
	 */
	public void remapTags(BlockBox reflowBox, List<BlockBox> twinChain) {
		Iterator<BlockBox> it = twinChain.iterator();
		if (!it.hasNext()) {
			return;
		}
		BlockBox box = reflowBox;
		while (it.hasNext() && box != null) {
			TagInfo adoptable = this.tagByBox.remove(it.next());
			if (adoptable != null) {
				this.tagByBox.put(box.getFirstTwin(), adoptable);
			}
			box = box.getParent();
		}
		for (box = reflowBox; it.hasNext() && box != null; box = box.iterateNextBoxView()) {
			TagInfo adoptable = this.tagByBox.remove(it.next());
			if (adoptable != null) {
				this.tagByBox.put(box.getFirstTwin(), adoptable);
			}
		}
		// Drops cache entries for boxes no longer attached to a view root.
		for (Iterator<BlockBox> boxIt = this.tagByBox.keySet().iterator(); boxIt.hasNext();) {
			if (boxIt.next().getViewRoot() == null) {
				boxIt.remove();
			}
		}
	}

	/**
	 * Result of tag resolution. Structural boxes get an element and an optional inner P for text,
	 * artifacts get only a name, and boxes merged into their parent get all nulls.
	 */
	private class TagInfo {

		private final PdfStructureElement element;
		private final PdfStructureElement pairedElement;
		private final String text;

		public TagInfo(PdfStructureElement element, PdfStructureElement pairedElement, String text) {
			this.element = element;
			this.pairedElement = pairedElement;
			this.text = text;
		}

		/**
		 * Text painting asks with textForm true and gets the inner P when one exists. Children and
		 * annotations use the outer element.
		 */
		public PdfStructureElement elementFor(boolean textForm) {
			return textForm && this.pairedElement != null ? this.pairedElement : this.element;
		}

		public String getText() {
			return this.text;
		}

		@Override
		public String toString() {
			return this.element != null ? this.element.get(PdfName.S) + "" : this.text;
		}

	}

	/**
	 * Tags that hold text directly. Boxes with these tags get no inner P, and a figure under one
	 * is not given Block placement.
	 */
	private static Set<String> textTagNames = CollectionUtils.setOf(new String[] { "P", "H", "H1", "H2", "H3", "H4", "H5", "H6", "LBody", "Lbl", "TD", "Reference" });
	/**
	 * Standard types accepted under PDF/A-1a for tags named through -ro-pdf-tag-type. Other names
	 * are reported as conformance errors but still used.
	 */
	private static Set<String> pdfaAllowedTags = CollectionUtils.setOf(new String[] { "Part", "Art", "Sect", "Div", "BlockQuote", "Caption", "TOC", "TOCI", "Index", "NonStruct", "Private", "H", "H1", "H2", "H3", "H4", "H5", "H6",
			"P", "L", "LI", "Lbl", "LBody", "Table", "TR", "TH", "TD", "Span", "Quote", "Note", "Reference", "BibEntry", "Code", "Link", "Figure", "Formula", "Form" });

}
